// Stand-in for com.tencent.bugly.symtabtool.proguard.N, written from the calls in
// com.tencent.bugly.symtabtool.android.a: the parameters of a symtab file (read by K).
package com.tencent.bugly.symtabtool.proguard;

import java.util.Vector;

public class N {

    String type;
    Vector symbols;
    String arch;
    String buildId;
    String file;
    String name;
    long baseAddress;
    I ranges;
    String version;

    public void e(String type) {
        this.type = type;
    }

    public void a(Vector symbols) {
        this.symbols = symbols;
    }

    public void b(String arch) {
        this.arch = arch;
    }

    public void d(String buildId) {
        this.buildId = buildId;
    }

    public void c(String file) {
        this.file = file;
    }

    public void a(String name) {
        this.name = name;
    }

    public void b(long baseAddress) {
        this.baseAddress = baseAddress;
    }

    public void a(I ranges) {
        this.ranges = ranges;
    }

    public void f(String version) {
        this.version = version;
    }
}
