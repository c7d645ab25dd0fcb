/*
 * Passes the arguments to a.a and, if that is non-null, passes its result to the other a.a
 * overload, printing the returned string only when it is not null.
 */
package com.tencent.bugly.symtabtool.android;

/**
 * Start of the symbol table tool: java com.tencent.bugly.symtabtool.android.Main -i <so> -a <arch> [-o <zip>]
 */
public class Main
{
    public static void main(String[] args)
    {
        a config = a.a(args);
        if (config != null)
        {
            String zipFile = a.a(config);
            if (zipFile != null)
            {
                System.out.println(zipFile);
            }
        }
    }
}
