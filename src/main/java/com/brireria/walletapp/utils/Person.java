/*
 * Holds a contact's name and number and works out, once in the constructor, the letter the contact
 * is listed under. pinyin4j turns a leading Chinese character into its romanised reading, so
 * Chinese and Latin names sort together under A to Z.
 */
package com.brireria.walletapp.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * An address-book entry: display name, phone number and the letter it is listed under.
 */
public class Person {
    private String name;
    private String number;
    private String sortletter;

    public Person(String name, String number) {
        this.name = name;
        this.number = number;
        this.sortletter = toSortletter(name);
    }

    /**
     * The upper-case first letter of the name's pinyin ("张三" → "Z", "alice" → "A"), or "#" when
     * that is not a letter A to Z.
     */
    private static String toSortletter(String name) {
        if (name == null || name.length() == 0) {
            return "#";
        }
        char c = name.charAt(0);
        // PinyinHelper gives no array for a character without a Chinese reading, so a Latin first
        // character is kept as it is; for a character with several readings only the first is
        // used.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null && pinyin.length > 0) {
            c = pinyin[0].charAt(0);
        }
        String letter = String.valueOf(c).toUpperCase();
        // A first character that is a digit, a symbol or any other non-Latin letter falls to "#".
        if (letter.matches("[A-Z]")) {
            return letter;
        }
        return "#";
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getSortletter() {
        return sortletter;
    }
}
