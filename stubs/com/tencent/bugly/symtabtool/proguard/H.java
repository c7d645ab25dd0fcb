// Stand-in for com.tencent.bugly.symtabtool.proguard.H, written from the calls in
// com.tencent.bugly.symtabtool.android.a: an address range, named or not.
package com.tencent.bugly.symtabtool.proguard;

public class H {

    long start;
    long end;
    String name;

    public void a(long start) {
        this.start = start;
    }

    public void b(long end) {
        this.end = end;
    }

    public void a(String name) {
        this.name = name;
    }

    public long b() {
        return start;
    }

    public long c() {
        return end;
    }

    /** Whether the range has a name. */
    public boolean a() {
        return name != null;
    }
}
