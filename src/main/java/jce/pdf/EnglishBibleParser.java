package jce.pdf;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jce.dict.BibleBooks;
import jce.model.BibleIndex;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Reads an English Bible PDF into a verse-level index. Body text is set in
 * WtClearText fonts, chapter and verse numbers in FixedNum fonts, and the book
 * of each page is taken from its running head.
 */
public final class EnglishBibleParser {
    private EnglishBibleParser() {}

    private static final float HEAD_Y = 35f; // bottom of the running-head band

    public static BibleIndex parse(File pdf) throws IOException {
        BibleIndex idx = new BibleIndex();
        idx.source = pdf.getName();
        idx.sourceSize = pdf.length();
        idx.sourceModified = pdf.lastModified();
        try (PDDocument doc = PDDocument.load(pdf)) {
            int pages = doc.getNumberOfPages();
            float body = 0;
            // current is the book the previous page ended in, and it carries across windows.
            int book = 0, chapter = 0, verse = 0, resume = 0, resumeVerse = 0, current = 0;
            StringBuilder cur = new StringBuilder();
            Glyph prev = null, mark = null;
            for (int from = 1; from <= pages; from += 20) {
                int to = Math.min(pages, from + 19);
                // Measured once, from five pages at the middle. Every size test below scales from
                // it.
                if (body == 0) body = bodySize(GlyphExtractor.extract(doc, pages / 2, Math.min(pages, pages / 2 + 4)));
                // Glyphs are grouped by page and put in reading order, each with its book.
                List<Glyph> gs = new ArrayList<>();
                List<Integer> bookOf = new ArrayList<>();
                Map<Integer, List<Glyph>> byPage = new TreeMap<>();
                for (Glyph g : GlyphExtractor.extract(doc, from, to))
                    byPage.computeIfAbsent(g.page, k -> new ArrayList<>()).add(g);
                // The TreeMap hands pages over in ascending order, so each page inherits its
                // predecessor's book.
                for (List<Glyph> pg : byPage.values()) current = order(pg, current, gs, bookOf);

                for (int i = 0; i < gs.size(); i++) {
                    Glyph g = gs.get(i);
                    int pb = bookOf.get(i);
                    // prev is cleared on a book change so spacing and hyphen joining never link
                    // glyphs across books.
                    if (pb != book) { flush(idx, book, chapter, verse, cur); book = pb; chapter = 0; verse = 0; resume = 0; prev = null; }

                    boolean num = g.font.contains("FixedNum") && Character.isDigit(g.c());
                    // Chapter digits after the first need not be FixedNum, only digits at least
                    // 1.8 times body.
                    if (num && g.size >= body * 1.8f) {
                        StringBuilder n = new StringBuilder(g.ch);
                        while (i + 1 < gs.size() && Character.isDigit(gs.get(i + 1).c())
                                && gs.get(i + 1).size >= body * 1.8f) n.append(gs.get(++i).ch);
                        flush(idx, book, chapter, verse, cur);
                        chapter = Integer.parseInt(n.toString()); verse = 1; resume = 0; prev = null;
                        continue;
                    } else if (num && Math.abs(g.size - body) <= body * 0.1f) {
                        StringBuilder n = new StringBuilder(g.ch);
                        int j = i + 1;
                        while (j < gs.size() && gs.get(j).font.contains("FixedNum")
                                && Character.isDigit(gs.get(j).c()) && gs.get(j).page == g.page)
                            n.append(gs.get(j++).ch);
                        if (j < gs.size() && isText(gs.get(j), body)) {
                            flush(idx, book, chapter, verse, cur);
                            if (chapter == 0) chapter = 1;
                            int v = Integer.parseInt(n.toString());
                            // A number that skips ahead but follows the previous chapter's last
                            // stored verse goes back to that chapter. It stays there until
                            // resumeVerse + 1 appears.
                            if (resume == 0 && chapter > 1 && v != verse + 1 && v == idx.lastVerse(book, chapter - 1) + 1) {
                                resume = chapter; resumeVerse = verse; chapter--;
                            } else if (resume != 0 && v == resumeVerse + 1 && v != verse + 1) {
                                chapter = resume; resume = 0;
                            }
                            // prev is cleared so the verse's first glyph gets no leading space.
                            verse = v; prev = null;
                            i = j - 1;
                            continue;
                        }
                    }
                    if (isText(g, body)) {
                        // Text before the first chapter digit (incl. single-chapter books,
                        // whose verse numbers carry no chapter) still belongs to a chapter.
                        if (chapter == 0) { chapter = 1; verse = 1; }
                        // A UtSerif glyph on the same line after the previous text glyph
                        // counts toward the line's right end when measuring the gap.
                        Glyph m = mark != null && prev != null && mark.page == g.page
                                && Math.abs(mark.y - g.y) < g.size && mark.x >= prev.x ? mark : null;
                        mark = null;
                        append(cur, prev, m, g);
                        prev = g;
                    } else if (g.font.contains("UtSerif")) {
                        // Only the latest UtSerif glyph is kept. The next text glyph consumes it
                        // whether or not it qualifies.
                        mark = g;
                    }
                }
            }
            flush(idx, book, chapter, verse, cur);
        }
        return idx;
    }

    private static boolean isText(Glyph g, float body) {
        return g.font.startsWith("WtClearText") && Math.abs(g.size - body) <= body * 0.12f && !g.ch.isEmpty();
    }

    // Appends one glyph, inserting a space for a wide gap on the same line or a line
    // break, and joining a word hyphenated across lines.
    private static void append(StringBuilder sb, Glyph prev, Glyph mark, Glyph g) {
        // Blank glyphs add at most one space, and never a leading one.
        if (g.ch.isBlank()) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
            return;
        }
        if (prev != null && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
            // Same line means the same page, a vertical offset under half the size, and a position
            // further right.
            boolean sameLine = g.page == prev.page && Math.abs(g.y - prev.y) < g.size * 0.5f && g.x > prev.x;
            if (sameLine) {
                // Measure the gap from the rightmost ink of the previous glyph or the mark.
                float end = mark != null ? Math.max(prev.right(), mark.right()) : prev.right();
                // With size 10, a gap over 1.2 adds a space.
                if (g.x - end > g.size * 0.12f) sb.append(' ');
            } else {
                int n = sb.length();
                // A hyphen after a letter at a line end is dropped when the next line starts
                // lowercase, so recon- and cile give reconcile.
                if (sb.charAt(n - 1) == '-' && n > 1 && Character.isLetter(sb.charAt(n - 2))
                        && Character.isLowerCase(g.c())) sb.setLength(n - 1);
                // No space next to an em dash at a line break.
                else if (sb.charAt(n - 1) != '—' && g.c() != '—') sb.append(' ');
            }
        }
        sb.append(g.ch);
    }

    private static void flush(BibleIndex idx, int book, int chapter, int verse, StringBuilder cur) {
        // Pieces of one verse are joined with a space.
        String s = Normalizer.normalize(cur.toString(), Normalizer.Form.NFKC)
                .replace("·", "").replaceAll("\\s+", " ").trim();
        // Normalizing, removing · and collapsing whitespace happen before the emptiness check, so
        // whitespace-only pieces are not stored.
        if (book > 0 && chapter > 0 && verse > 0 && !s.isEmpty()) {
            String key = book + ":" + chapter + ":" + verse;
            String old = idx.verses.get(key);
            idx.verses.put(key, old == null ? s : old + " " + s);
        }
        cur.setLength(0);
    }

    // English book names as upper-case letters and digits with their book numbers,
    // longest first so a longer name wins over a name that is its prefix.
    private static final List<String[]> NAMES = new ArrayList<>();
    static {
        // Book numbers are the array position plus one. Names keep only letters and digits after
        // upper-casing.
        for (int i = 0; i < BibleBooks.EN.length; i++)
            NAMES.add(new String[]{BibleBooks.EN[i].toUpperCase().replaceAll("[^A-Z0-9]", ""),
                    String.valueOf(i + 1)});
        NAMES.sort(Comparator.comparingInt((String[] n) -> n[0].length()).reversed());
    }

    // Adds one page's glyphs below the head band in reading order, each with its book.
    // When the page has a large Display title, text above it belongs to the outgoing
    // book and text below it to the incoming one. Returns the book the page ends in.
    private static int order(List<Glyph> page, int current, List<Glyph> out, List<Integer> bookOf) {
        List<Integer> heads = headBooks(page);
        float titleY = Float.MAX_VALUE;
        for (Glyph g : page)
            if (g.font.contains("Display") && g.size >= 14 && g.y > HEAD_Y) titleY = Math.min(titleY, g.y);
        int below, above; // the last head is the incoming book, the first the outgoing
        // Without a title, the whole page goes to its first head book, or to current when the head
        // names none.
        if (titleY == Float.MAX_VALUE) { below = above = heads.isEmpty() ? current : heads.get(0); }
        else {
            // With a title but no head names, the incoming book is taken as current + 1, and 0
            // stays 0.
            below = heads.isEmpty() ? (current > 0 ? current + 1 : 0) : heads.get(heads.size() - 1);
            // With only one head name, that name is the incoming book and the text above the title
            // stays with current.
            above = heads.size() >= 2 ? heads.get(0) : current;
        }
        // Book 0 drops this page's glyphs. Because it is also returned, following pages without a
        // head are dropped too.
        if (below > 66) below = 0; // past the last book: no verse text
        // Two passes put all text above the title before all text below it, whatever the
        // extraction order.
        for (int pass = 0; pass < 2; pass++) // 0: above the title, 1: below it
            for (Glyph g : page) {
                if (g.y < HEAD_Y) continue;
                boolean isBelow = g.y > titleY;
                if (isBelow != (pass == 1)) continue;
                int b = isBelow ? below : above;
                if (b <= 0) continue;
                out.add(g);
                bookOf.add(b);
            }
        return below;
    }

    // One page's running-head books in reading order, from KnollTextBold text in the
    // head band; a name counts when a chapter number or "CONTENTS" follows it.
    private static List<Integer> headBooks(List<Glyph> page) {
        List<StringBuilder> parts = new ArrayList<>();
        Glyph last = null;
        for (Glyph g : page)
            if (g.y < HEAD_Y && !g.ch.isBlank() && g.font.contains("KnollTextBold") && !g.font.contains("FixedNum")) {
                // A new part starts at a gap over 2.5 sizes, or when x moves back left.
                if (last == null || g.x - last.right() > g.size * 2.5f || g.x < last.x) parts.add(new StringBuilder());
                parts.get(parts.size() - 1).append(g.ch);
                last = g;
            }
        List<Integer> out = new ArrayList<>();
        for (StringBuilder sb : parts) {
            // Only letters, digits, colon, hyphen and en dash survive, so spaces inside names
            // vanish to match NAMES.
            String s = sb.toString().toUpperCase().replaceAll("[^A-Z0-9:–-]", "");
            // A dash before the next name separates two books in one head part.
            for (String piece : s.split("[–-](?=[0-9]?[A-Z])"))
                for (String[] n : NAMES) {
                    // Names are tried longest first. A name must be followed by more text, and one
                    // followed by neither a digit nor CONTENTS lets shorter names try.
                    String rest = piece.startsWith(n[0]) ? piece.substring(n[0].length()) : null;
                    if (rest == null || rest.isEmpty()) continue;
                    if (!Character.isDigit(rest.charAt(0)) && !rest.startsWith("CONTENTS")) continue;
                    int b = Integer.parseInt(n[1]);
                    // A book named twice on one page is listed once, at its first position.
                    if (!out.contains(b)) out.add(b);
                    break;
                }
        }
        return out;
    }

    /** Most common WtClearText size, 7 if there is none. */
    private static float bodySize(List<Glyph> gs) {
        Map<Float, Integer> c = new HashMap<>();
        for (Glyph g : gs) if (g.font.startsWith("WtClearText")) c.merge(Math.round(g.size * 10) / 10f, 1, Integer::sum);
        return c.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(7f);
    }
}
