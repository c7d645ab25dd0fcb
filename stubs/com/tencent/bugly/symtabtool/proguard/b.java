// Stand-in for com.tencent.bugly.symtabtool.proguard.b, written from the calls in
// com.tencent.bugly.symtabtool.android.a: a symbol with its address range.
package com.tencent.bugly.symtabtool.proguard;

public class b {

    private final long start;
    private long end;
    private String name;

    b(long start, long end, String name) {
        this.start = start;
        this.end = end;
        this.name = name;
    }

    public long b() {
        return start;
    }

    public long c() {
        return end;
    }

    public String a() {
        return name;
    }

    public void a(String name) {
        this.name = name;
    }

    public void b(long end) {
        this.end = end;
    }

    /** Same start and end. */
    public boolean a(b other) {
        return start == other.start && end == other.end;
    }

    /** Ends at or before x. */
    public boolean d(long x) {
        return end <= x;
    }

    /** Starts at or before x. */
    public boolean e(long x) {
        return start <= x;
    }

    /** Starts after x. */
    public boolean c(long x) {
        return start > x;
    }
}
