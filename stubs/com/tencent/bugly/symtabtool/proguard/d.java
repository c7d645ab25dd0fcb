// Stand-in for com.tencent.bugly.symtabtool.proguard.d, written from the calls in
// com.tencent.bugly.symtabtool.android.a: the tool's logger.
package com.tencent.bugly.symtabtool.proguard;

public class d {

    /** Info message. */
    public static void a(String msg) {
        System.out.println(msg);
    }

    /** A caught exception. */
    public static void a(Exception e) {
        System.err.println("Error: " + e);
    }

    /** Warning. */
    public static void b(String msg) {
        System.out.println("Warning: " + msg);
    }

    /** Error. */
    public static void c(String msg) {
        System.err.println("Error: " + msg);
    }
}
