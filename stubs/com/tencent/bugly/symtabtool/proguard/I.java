// Stand-in for com.tencent.bugly.symtabtool.proguard.I, written from the calls in
// com.tencent.bugly.symtabtool.android.a: a list of ranges (H).
package com.tencent.bugly.symtabtool.proguard;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;

public class I {

    private final LinkedList<H> ranges = new LinkedList<H>();

    /** Appends a range. */
    public void a(H range) {
        ranges.add(range);
    }

    /** Takes off and returns the first range, or null when none is left. */
    public H b() {
        return ranges.poll();
    }

    /** Sorts by start and joins neighbours that touch and share a name. */
    public void c() {
        ranges.sort(Comparator.comparingLong(H::b));
        LinkedList<H> joined = new LinkedList<H>();
        for (H range : ranges) {
            H last = joined.peekLast();
            if (last != null && last.c() == range.b() && Objects.equals(last.name, range.name)) {
                last.b(range.c());
            } else {
                joined.add(range);
            }
        }
        ranges.clear();
        ranges.addAll(joined);
    }
}
