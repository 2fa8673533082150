/*
 * Turns numbered pinyin into tone-marked pinyin. split breaks a whitespace-separated reading into
 * syllables, syllable marks one syllable, and word marks a list of syllables and joins them,
 * adding a separator before any later syllable that starts with a, e or o. tone reads the trailing
 * digit on its own, and capitalize upper-cases the first character.
 */
package jce.dict;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Utilities for numbered and tone-marked pinyin. */
public final class Pinyin {
    private Pinyin() {}

    /**
     * Each row starts with a base vowel, followed by its tone 1 to 4 forms; syllable indexes a row
     * directly by the tone number.
     */
    private static final String[] MARKS = {
        "a\u0101\u00e1\u01ce\u00e0a", "e\u0113\u00e9\u011b\u00e8e", "i\u012b\u00ed\u01d0\u00eci",
        "o\u014d\u00f3\u01d2\u00f2o", "u\u016b\u00fa\u01d4\u00f9u", "\u00fc\u01d6\u01d8\u01da\u01dc\u00fc",
        "A\u0100\u00c1\u01cd\u00c0A", "E\u0112\u00c9\u011a\u00c8E", "I\u012a\u00cd\u01cf\u00ccI",
        "O\u014c\u00d3\u01d1\u00d2O", "U\u016a\u00da\u01d3\u00d9U", "\u00dc\u01d5\u01d7\u01d9\u01db\u00dc"
    };

    /** Numbered syllable such as {@code zhong1} to a single tone-marked syllable. */
    public static String syllable(String s) {
        if (s.isEmpty()) return s;
        char last = s.charAt(s.length() - 1);
        // Without a trailing digit the syllable counts as tone 5, the neutral tone.
        int tone = Character.isDigit(last) ? last - '0' : 5;
        String base = Character.isDigit(last) ? s.substring(0, s.length() - 1) : s;
        // Both u: and v become ü, so lu:4 and lv4 give the same result.
        base = base.replace("u:", "\u00fc").replace("U:", "\u00dc")
                   .replace("v", "\u00fc").replace("V", "\u00dc");
        // Tone 5 and any digit outside 1 to 4 return the base with no mark.
        if (tone < 1 || tone > 4) return base;
        int idx = -1;
        String lower = base.toLowerCase(Locale.ROOT);
        // The mark goes on a, else on e, else on the o of ou, else on the last vowel. For example,
        // gui4 has none of the first three, so the loop picks i.
        if (lower.indexOf('a') >= 0) idx = lower.indexOf('a');
        else if (lower.indexOf('e') >= 0) idx = lower.indexOf('e');
        else if (lower.contains("ou")) idx = lower.indexOf('o');
        else {
            for (int i = lower.length() - 1; i >= 0; i--) {
                if ("aeiou\u00fc".indexOf(lower.charAt(i)) >= 0) { idx = i; break; }
            }
        }
        if (idx < 0) return base;
        char c = base.charAt(idx);
        for (String row : MARKS) {
            // For example, zhong1 puts the mark on o at index 2 and takes the row's index 1,
            // giving zhōng.
            if (row.charAt(0) == c) return base.substring(0, idx) + row.charAt(tone) + base.substring(idx + 1);
        }
        return base;
    }

    /** Numeric tone of a numbered syllable. */
    public static int tone(String numbered) {
        if (numbered.isEmpty()) return 5;
        char last = numbered.charAt(numbered.length() - 1);
        return Character.isDigit(last) ? last - '0' : 5;
    }

    /** Tone-marked reading of a multi-syllable word, with an apostrophe before a syllable starting with a, e or o. */
    public static String word(List<String> numbered) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbered.size(); i++) {
            String syl = syllable(numbered.get(i));
            if (syl.isEmpty()) continue;
            // The separator is U+02BC and is never added before the first syllable, so xi1 an1
            // becomes xīʼān.
            if (sb.length() > 0 && "aeo\u0101\u00e1\u01ce\u00e0\u0113\u00e9\u011b\u00e8\u014d\u00f3\u01d2\u00f2AEO".indexOf(syl.charAt(0)) >= 0) {
                sb.append('\u02bc');
            }
            sb.append(syl);
        }
        return sb.toString();
    }

    public static List<String> split(String numberedPinyin) {
        List<String> out = new ArrayList<>();
        for (String p : numberedPinyin.trim().split("\\s+"))
            if (!p.isEmpty()) out.add(p);
        return out;
    }

    public static String capitalize(String s) {
        return (s == null || s.isEmpty()) ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
