/*
 * Sorts Person objects on their sort letter alone; equal letters compare as 0, so a stable sort
 * keeps their input order.
 */
package com.brireria.walletapp.utils;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Person> {

    /*
     *   比较方法：
     *       - "@"排在最前，"#"排在最后
     *       - 其余按首字母升序排列
     */
    @Override
    public int compare(Person first, Person second) {
        if (first.getSortletter().equals(second.getSortletter())) {
            return 0;
        } else if (first.getSortletter().equals("@") || second.getSortletter().equals("#")) {
            return -1;
        } else if (first.getSortletter().equals("#") || second.getSortletter().equals("@")) {
            return 1;
        } else {
            // compareTo orders by UTF-16 code units, so "A" (65) precedes "B" (66) and uppercase
            // letters precede lowercase.
            return first.getSortletter().compareTo(second.getSortletter());//比较首字母，直接返回比较的结果（int）
        }
    }

}
