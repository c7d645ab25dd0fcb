// Stand-in for com.tencent.bugly.symtabtool.proguard.A, written from the calls in
// com.tencent.bugly.symtabtool.android.a: a parsed 32/64-bit little-endian ELF file.
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;

public class A {

    private static final int STT_FUNC = 2;

    private final Vector<b> symbols = new Vector<b>();
    private String buildId = "";
    private final I extents = new I();

    private A() {
    }

    /** Parses the ELF file at path; null when it cannot be read or is no little-endian ELF. */
    public static A a(String path) {
        ByteBuffer buf;
        try {
            buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            d.a(e);
            return null;
        }
        if (buf.limit() < 0x34 || buf.getInt(0) != 0x464c457f || buf.get(5) != 1) {
            return null;
        }
        boolean is64;
        if (buf.get(4) == 1) {
            is64 = false;
        } else if (buf.get(4) == 2) {
            is64 = true;
        } else {
            return null;
        }
        try {
            return new A().parse(buf, is64);
        } catch (RuntimeException e) {
            d.a(e);
            return null;
        }
    }

    private A parse(ByteBuffer buf, boolean is64) {
        long shoff = is64 ? buf.getLong(0x28) : buf.getInt(0x20) & 0xffffffffL;
        int shentsize = buf.getShort(is64 ? 0x3a : 0x2e) & 0xffff;
        int shnum = buf.getShort(is64 ? 0x3c : 0x30) & 0xffff;
        int shstrndx = buf.getShort(is64 ? 0x3e : 0x32) & 0xffff;

        // Section headers: name, type, flags, addr, offset, size, link
        long[][] sh = new long[shnum][];
        for (int i = 0; i < shnum; i++) {
            int p = (int) (shoff + (long) i * shentsize);
            if (is64) {
                sh[i] = new long[] {buf.getInt(p) & 0xffffffffL, buf.getInt(p + 4), buf.getLong(p + 8),
                        buf.getLong(p + 16), buf.getLong(p + 24), buf.getLong(p + 32), buf.getInt(p + 40)};
            } else {
                sh[i] = new long[] {buf.getInt(p) & 0xffffffffL, buf.getInt(p + 4), buf.getInt(p + 8) & 0xffffffffL,
                        buf.getInt(p + 12) & 0xffffffffL, buf.getInt(p + 16) & 0xffffffffL,
                        buf.getInt(p + 20) & 0xffffffffL, buf.getInt(p + 24)};
            }
        }
        int symtab = -1;
        int dynsym = -1;
        for (int i = 0; i < shnum; i++) {
            String name = string(buf, sh[shstrndx][4] + sh[i][0]);
            if (name.equals(".symtab")) {
                symtab = i;
            } else if (name.equals(".dynsym")) {
                dynsym = i;
            } else if (name.equals(".note.gnu.build-id")) {
                buildId = noteDesc(buf, (int) sh[i][4]);
            }
        }

        int table = symtab >= 0 ? symtab : dynsym;
        if (table >= 0) {
            long strtab = sh[(int) sh[table][6]][4];
            int entsize = is64 ? 24 : 16;
            for (long p = sh[table][4]; p + entsize <= sh[table][4] + sh[table][5]; p += entsize) {
                int q = (int) p;
                int info = buf.get(q + (is64 ? 4 : 12)) & 0xff;
                long value = is64 ? buf.getLong(q + 8) : buf.getInt(q + 4) & 0xffffffffL;
                long size = is64 ? buf.getLong(q + 16) : buf.getInt(q + 8) & 0xffffffffL;
                if ((info & 0xf) == STT_FUNC && value != 0 && size != 0) {
                    symbols.add(new b(value, value + size, string(buf, strtab + (buf.getInt(q) & 0xffffffffL))));
                }
            }
            symbols.sort(Comparator.comparingLong((b s) -> s.b()).thenComparingLong(s -> s.c()));
            b previous = null;
            for (b symbol : symbols) {
                if (previous == null || !previous.a(symbol)) {
                    H range = new H();
                    range.a(symbol.b());
                    range.b(symbol.c());
                    extents.a(range);
                }
                previous = symbol;
            }
        }
        return this;
    }

    /** The hex of a note's descriptor at offset. */
    private static String noteDesc(ByteBuffer buf, int offset) {
        int namesz = buf.getInt(offset);
        int descsz = buf.getInt(offset + 4);
        int desc = offset + 12 + ((namesz + 3) & ~3);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < descsz; i++) {
            hex.append(String.format("%02x", buf.get(desc + i) & 0xff));
        }
        return hex.toString();
    }

    /** The NUL-terminated string at offset. */
    private static String string(ByteBuffer buf, long offset) {
        int start = (int) offset;
        int end = start;
        while (buf.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - start];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buf.get(start + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The function symbols that have a size, sorted by address. */
    public Vector a() {
        return symbols;
    }

    /** The GNU build id in hex, "" when none. */
    public String b() {
        return buildId;
    }

    /** One unnamed range a function extent (aliases share one), in address order. */
    public I c() {
        return extents;
    }
}
