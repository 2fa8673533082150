package jce.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Picks the best fonts actually installed, so the app looks right everywhere. */
public final class Fonts {
    private Fonts() {}

    /**
     * Installed family names are read once, when the class loads.
     */
    private static final Set<String> INSTALLED = new HashSet<>(Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));

    /** Chinese text; must show a Han character and a pinyin vowel. */
    public static final String CHINESE = pick(new String[]{
            "Microsoft YaHei UI", "Microsoft YaHei", "DengXian", "SimSun",
            "Noto Sans CJK SC", "Noto Sans SC", "Source Han Sans SC",
            "PingFang SC", "WenQuanYi Micro Hei", "Dialog"
    }, "\u6211\u01ce");

    /** Pinyin diacritics (ā á ǎ ǜ …). */
    public static final String PINYIN = pick(new String[]{
            "Segoe UI", "Microsoft YaHei UI", "Microsoft YaHei",
            "Noto Sans", "DejaVu Sans", "Noto Sans CJK SC", "Dialog"
    }, "\u01ce\u01dc\u0101");

    /** Small English labels and buttons. */
    public static final String ENGLISH = pick(new String[]{
            "Segoe UI", "Calibri", "Noto Sans", "DejaVu Sans", "Dialog"
    }, "Ab");

    /** The first preferred family that is installed AND covers the probe string. */
    private static String pick(String[] prefer, String probe) {
        for (String f : prefer) {
            // "Dialog" is a logical font, not an installed family, so it is tried even though it
            // is never in INSTALLED.
            if (INSTALLED.contains(f) || f.equals("Dialog")) {
                Font t = new Font(f, Font.PLAIN, 12);
                // -1 means every character of the probe can be shown.
                if (t.canDisplayUpTo(probe) == -1) return f;
            }
        }
        // Dialog is returned even when it failed the probe, so callers always get a usable family.
        return "Dialog";
    }
}
