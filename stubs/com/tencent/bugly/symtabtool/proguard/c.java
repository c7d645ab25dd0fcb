// Stand-in for com.tencent.bugly.symtabtool.proguard.c, written from the calls in
// com.tencent.bugly.symtabtool.android.a: a byte reader for a's LEB128 readers.
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;

public class c {

    private final byte[] data;
    private int pos = 0;

    public c(byte[] data) {
        this.data = data;
    }

    /** The next byte; IOException when none is left. */
    public byte e() throws IOException {
        if (pos >= data.length) {
            throw new IOException("End of data");
        }
        return data[pos++];
    }
}
