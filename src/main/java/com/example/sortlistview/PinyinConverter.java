package com.example.sortlistview;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Turns Chinese names into lower-case pinyin without tones for sorting and index letters, e.g.
 * "张三" gives "zhangsan" and the short form "zs". Characters that are not Chinese are kept as
 * they are (letters in lower case). Polyphonic characters get their most common reading.
 */
public class PinyinConverter {
    /**
     * Created on first use; getInstance is synchronized so only one is built.
     */
    private static PinyinConverter instance = null;
    private final Transliterator transliterator;

    private PinyinConverter() {
        transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
    }

    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    /**
     * Works on code points, so Han characters outside the Basic Multilingual Plane count too.
     */
    private static boolean isChinese(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }

    /**
     * Pinyin of one character; the character itself in lower case when it is not Chinese.
     */
    private synchronized String convert(int codePoint) {
        String text = new String(Character.toChars(codePoint));
        if (isChinese(codePoint)) {
            // trim drops any spaces around the transliterated syllable, so syllables join with no
            // gaps.
            return transliterator.transliterate(text).trim();
        }
        // Locale.US keeps lower-casing independent of the device language, e.g. no dotless i under
        // a Turkish locale.
        return text.toLowerCase(Locale.US);
    }

    public String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            sb.append(convert(codePoint));
            // charCount steps over surrogate pairs, so a supplementary character is converted
            // whole, not split.
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    /**
     * The first letter of each Chinese character's pinyin, other characters as they are.
     */
    public String toShortPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String pinyin = convert(codePoint);
            // The length check keeps an empty transliteration from throwing in charAt.
            if (isChinese(codePoint) && pinyin.length() > 0) {
                sb.append(pinyin.charAt(0));
            } else {
                sb.append(pinyin);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }
}
