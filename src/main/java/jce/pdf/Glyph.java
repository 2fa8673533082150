/*
 * Glyph holds one character placed on a PDF page, with its page, baseline position, advance width,
 * font size, font name and a sequence number. Its methods derive box edges, a single leading
 * character and coarse style classes from these fields. EnglishParser groups glyphs into lines
 * using page, y, size, x and right(), and finds body size from font and size.
 */
package jce.pdf;

import jce.dict.Cedict;

public final class Glyph {
    public final int page;
    public final String ch;
    /**
     * top() and bottom() estimate the glyph box from the baseline y, as 0.88 of size above it and
     * 0.12 below.
     */
    public final float x, y, w, size;   // y = baseline
    public final String font;
    public final int seq;

    public Glyph(int page, String ch, float x, float y, float w, float size, String font, int seq) {
        this.page = page; this.ch = ch; this.x = x; this.y = y; this.w = w;
        this.size = size; this.font = font; this.seq = seq;
    }

    public float top() { return y - size * 0.88f; }
    public float bottom() { return y + size * 0.12f; }
    public float right() { return x + w; }
    public float cx() { return x + w / 2; }
    /**
     * An empty ch yields a space, so callers can test c() without checking the string's length.
     */
    public char c() { return ch.isEmpty() ? ' ' : ch.charAt(0); }
    public boolean isHan() { return Cedict.isHan(c()); }
    public boolean isLatin() {
        char c = c();
        // Letters below U+2E80 count as Latin. Apostrophes and combining marks also count, so
        // accented words stay whole.
        return c == 'ʼ' || c == '’' || c == '\''                       // apostrophes
            || (Character.isLetter(c) && c < 0x2E80)
            || Character.getType(c) == Character.NON_SPACING_MARK;     // combining accents
    }
    public boolean bold() { String f = font.toLowerCase(); return f.contains("bold") || f.contains("heavy") || f.contains("black"); }
    public boolean medium() { return font.toLowerCase().contains("medium"); }
    public boolean serif() { String f = font.toLowerCase(); return f.contains("serif") || f.contains("song") || f.contains("ming"); }
    public boolean kai() { String f = font.toLowerCase(); return f.contains("kai"); }
    // figures set in a Bible-number font
    public boolean bibleNum() { return font.toLowerCase().contains("biblenum"); }
    /** An asterisk set in a footnote font. */
    public boolean footnoteMark() { return ch.equals("*") && GlyphExtractor.isFootnoteFont(font); }
    /**
     * Kai is tested before serif and bold before medium. For example, a font named "KaiBold" at
     * size 10.04 gives "kai/bold/10.0".
     */
    public String style() { return (kai() ? "kai" : serif() ? "serif" : "sans") + "/"
            + (bold() ? "bold" : medium() ? "medium" : "regular") + "/" + Math.round(size * 10) / 10f; }

    @Override public String toString() { return ch + "@" + page + "(" + x + "," + y + " " + size + " " + font + ")"; }
}
