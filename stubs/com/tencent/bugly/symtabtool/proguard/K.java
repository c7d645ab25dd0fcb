// Stand-in for com.tencent.bugly.symtabtool.proguard.K, written from the calls in
// com.tencent.bugly.symtabtool.android.a: the symtab text file made from N's parameters.
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.a;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public class K {

    private final File file;

    private K(File file) {
        this.file = file;
    }

    /**
     * Merges the symbols into the ranges and writes a header with the parameters, then one
     * "start end name" line a range (hex). Null on failure.
     */
    public static K a(N params) {
        I ranges = a.a(params.symbols, params.ranges, params.type);
        if (ranges == null) {
            return null;
        }
        File file = a.a("symtab", ".txt");
        if (file == null) {
            return null;
        }
        BufferedWriter writer = a.b(file);
        if (writer == null) {
            return null;
        }
        try {
            writer.write("Tool version: " + params.version + "\n");
            writer.write("File type: " + params.type + "\n");
            writer.write("Arch: " + params.arch + "\n");
            writer.write("Build id: " + params.buildId + "\n");
            writer.write("File: " + params.file + "\n");
            writer.write("Name: " + params.name + "\n");
            writer.write("Base address: " + Long.toHexString(params.baseAddress) + "\n");
            H range;
            while ((range = ranges.b()) != null) {
                writer.write(Long.toHexString(range.b()) + " " + Long.toHexString(range.c())
                        + (range.a() ? " " + range.name : "") + "\n");
            }
        } catch (IOException e) {
            d.a(e);
            a.a(writer);
            return null;
        }
        if (!a.a(writer)) {
            return null;
        }
        return new K(file);
    }

    /** The file's path. */
    public String a() {
        return file.getPath();
    }

    /** Deletes the file. */
    public void b() {
        file.delete();
    }
}
