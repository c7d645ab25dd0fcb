/*
 * Tests the symbol-table tool in four ways: argument checks that should print usage, a real shared
 * object built with gcc whose zip output is compared with nm, the LEB128 readers on known bytes,
 * and range merging through symtabLines. The gcc test needs gcc and nm on the PATH. Both are run
 * through run, which fails the test on a nonzero exit. All files go into the TemporaryFolder, so
 * every test starts from an empty root.
 */
package com.tencent.bugly.symtabtool.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.proguard.H;
import com.tencent.bugly.symtabtool.proguard.I;
import com.tencent.bugly.symtabtool.proguard.K;
import com.tencent.bugly.symtabtool.proguard.N;
import com.tencent.bugly.symtabtool.proguard.b;
import com.tencent.bugly.symtabtool.proguard.c;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymtabToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Merging stderr into stdout lets a compiler error appear in the assertion message. Reading
     * all output before waitFor keeps the child from blocking on a full pipe.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void missingArchPrintsUsageAndGivesNull() throws Exception {
        // The file is empty because only its path is passed; the test expects null because -a is
        // missing.
        File so = folder.newFile("libx.so");
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so that the usage text reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            assertNull(a.a(new String[] {"-i", so.getPath()}));
        } finally {
            // Restored in finally so that later tests print normally even when the call throws.
            System.setOut(stdout);
        }
        assertTrue(out.toString("UTF-8").contains("-i <input> -a <arch> [-o <output>]"));
    }

    @Test
    public void sharedObjectBecomesZipWithNmAddresses() throws Exception {
        File src = new File(folder.getRoot(), "demo.c");
        // gcc optimizes nothing without -O, so the static helper keeps its own body and shows up
        // in nm as a local t symbol.
        Files.write(src.toPath(), ("int add(int a, int b) { return a + b; }\n"
                + "int mul(int a, int b) { return a * b; }\n"
                + "static int helper(int a) { return a * 3; }\n"
                + "int useHelper(int a) { return helper(a) + add(a, 1); }\n").getBytes(StandardCharsets.UTF_8));
        File so = new File(folder.getRoot(), "libdemo.so");
        run("gcc", "-shared", "-fPIC", "-o", so.getPath(), src.getPath());

        // The test expects the zip to be named buglySymbol_<arch>_<library name without .so>.zip
        // and placed in the input's folder; for libdemo.so and armeabi that is
        // buglySymbol_armeabi_libdemo.zip, given as a canonical path.
        String zip = a.a(a.a(new String[] {"-i", so.getPath(), "-a", "armeabi"}));
        assertEquals(new File(folder.getRoot(), "buglySymbol_armeabi_libdemo.zip").getCanonicalPath(), zip);

        Map<String, Long> starts = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(1, zipFile.size());
            String text = new String(zipFile.getInputStream(zipFile.entries().nextElement()).readAllBytes(),
                    StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                // Only lines that start with two hex numbers are checked; header lines are
                // skipped.
                if (line.matches("[0-9a-f]+ [0-9a-f]+.*")) {
                    String[] parts = line.split(" ");
                    // A line with a start and an end but no name has two fields and fails here, so
                    // every such line must be named.
                    assertEquals(line, 3, parts.length);
                    assertTrue(line, Long.parseLong(parts[0], 16) < Long.parseLong(parts[1], 16));
                    // put returns null only for a new key, so a name that appears twice fails.
                    assertNull(line, starts.put(parts[2], Long.parseLong(parts[0], 16)));
                }
            }
        }
        // The named lines are exactly the sized functions, at the addresses nm gives.
        Map<String, Long> sized = new HashMap<>();
        // nm -S prints value, size, type and name; symbols with no size give three fields and are
        // skipped by the length check.
        for (String line : run("nm", "-S", "--defined-only", so.getPath()).split("\n")) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 4 && parts[2].matches("[tT]")) {
                sized.put(parts[3], Long.parseLong(parts[0], 16));
            }
        }
        // Makes sure gcc really emitted the four functions, so the comparison below is not
        // trivially true.
        assertTrue(sized.keySet().containsAll(Arrays.asList("add", "mul", "helper", "useHelper")));
        assertEquals(sized, starts);
    }

    @Test
    public void leb128ReadersDecodeUnsignedAndSigned() throws Exception {
        // Unsigned: 0x65 + (0x0E << 7) + (0x26 << 14) = 101 + 1792 + 622592 = 624485. Signed: 0x40
        // + (0x3B << 7) + (0x78 << 14) = 1973696; bit 6 of the last byte is set, so 1 << 21 is
        // subtracted, giving -123456.
        assertEquals(624485L, a.a(new c(new byte[] {(byte) 0xE5, (byte) 0x8E, 0x26})));
        assertEquals(-123456L, a.b(new c(new byte[] {(byte) 0xC0, (byte) 0xBB, 0x78})));
    }

    /** The range lines K writes for these ranges ({start, end}) and symbols ({start, end, name}). */
    private static String symtabLines(long[][] ranges, Object[][] symbols) throws Exception {
        I sections = new I();
        for (long[] r : ranges) {
            H range = new H();
            range.a(r[0]);
            range.b(r[1]);
            sections.a(range);
        }
        // setAccessible lets the test call this constructor even when it is not public.
        Constructor<b> symbol = b.class.getDeclaredConstructor(long.class, long.class, String.class);
        symbol.setAccessible(true);
        Vector<b> symbolList = new Vector<>();
        for (Object[] s : symbols) {
            // The casts need Long values, which is why the callers write 0x100L; an Integer in the
            // array would throw ClassCastException.
            symbolList.add(symbol.newInstance((Long) s[0], (Long) s[1], (String) s[2]));
        }
        N params = new N();
        params.e("ELF");
        params.a(symbolList);
        params.a(sections);
        // The returned string is treated as a file path, and the whole file is read.
        String text = new String(Files.readAllBytes(new File(K.a(params).a()).toPath()), StandardCharsets.UTF_8);
        // The header line is 16 characters long, so the result starts right after it, at the first
        // range line.
        return text.substring(text.indexOf("Base address: 0\n") + 16);
    }

    /**
     * The expected text is compared exactly, so any change in line order, hex case or spacing
     * fails.
     */
    @Test
    public void mergeKeepsGapSymbolsAndSymbolsBeforeTheFirstRange() throws Exception {
        // g starts in the gap between the two ranges: its gap part joins its part in the second.
        assertEquals("100 200 f\n250 34f g\n", symtabLines(new long[][] {{0x100, 0x200}, {0x300, 0x400}},
                new Object[][] {{0x100L, 0x200L, "f"}, {0x250L, 0x350L, "g"}}));
        // Every symbol lies before the first range: the symbols, then the ranges.
        assertEquals("100 200 f\n300 400\n", symtabLines(new long[][] {{0x300, 0x400}},
                new Object[][] {{0x100L, 0x200L, "f"}}));
    }
}
