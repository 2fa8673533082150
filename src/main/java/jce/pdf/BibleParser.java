package jce.pdf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.model.BibleIndex;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Reads a Chinese Bible PDF into a verse-level index.
 *
 * Glyphs are read with positions, 20 pages at a time. Book, chapter and verse
 * numbers are taken from layout:
 *  - a book name in the running head at the top of a page gives that page's book,
 *  - a large digit run starts a new chapter,
 *  - a bold sans digit run at body size followed by body text is a verse number.
 */
public final class BibleParser {
    private BibleParser() {}

    private static final Pattern BOOK = Pattern.compile(BibleBooks.alternation());

    public static BibleIndex parse(File pdf, IntConsumer progress) throws IOException {
        BibleIndex idx = new BibleIndex();
        idx.source = pdf.getName();
        idx.sourceSize = pdf.length();
        idx.sourceModified = pdf.lastModified();
        try (PDDocument doc = PDDocument.load(pdf)) {
            int pages = doc.getNumberOfPages();
            float body = 0;

            int book = 0, chapter = 0, verse = 0;
            // Verse numbers that continue the previous chapter after a new chapter
            // digit are put back there until the new chapter's numbering resumes.
            int resume = 0, resumeVerse = 0;
            StringBuilder cur = new StringBuilder();
            // Pages are extracted 20 at a time, and the last window is capped at the page count:
            // 45 pages read as 1–20, 21–40 and 41–45.
            final int step = 20;
            for (int from = 1; from <= pages; from += step) {
                int to = Math.min(pages, from + step - 1);
                List<Glyph> gs = GlyphExtractor.extract(doc, from, to);
                // The body size is measured once, from the middle of the document, and every size
                // threshold scales from it. With body 8, chapter digits start at 14.4, verse
                // digits run from 6 to 8.4, and text from 7.04 to 8.96.
                if (body == 0) body = bodyGuess(doc, pages);
                Map<Integer, Integer> pageBook = pageBooks(gs);

                for (int i = 0; i < gs.size(); i++) {
                    Glyph g = gs.get(i);
                    if (g.y < 38) continue; // running head: already consumed as a page→book map
                    // Skip Bible-number glyphs below chapter-digit size.
                    if (g.bibleNum() && g.size < body * 1.8f) continue;
                    Integer pb = pageBook.get(g.page);
                    if (pb == null) continue; // page without a book in its running head

                    // The open verse is flushed under the old book before switching. Chapter,
                    // verse and the resume state then start over.
                    if (pb != book) { flush(idx, book, chapter, verse, cur); book = pb; chapter = 0; verse = 0; resume = 0; }

                    boolean digit = Character.isDigit(g.c());
                    if (digit && g.size >= body * 1.8f) {
                        StringBuilder n = new StringBuilder(g.ch);
                        while (i + 1 < gs.size() && Character.isDigit(gs.get(i + 1).c())
                                && gs.get(i + 1).size >= body * 1.8f) n.append(gs.get(++i).ch);
                        flush(idx, book, chapter, verse, cur);
                        chapter = Integer.parseInt(n.toString()); verse = 1; resume = 0;
                    } else if (digit && !g.serif() && g.bold() && g.size >= body * 0.75f && g.size <= body * 1.05f) {
                        StringBuilder n = new StringBuilder(g.ch);
                        int j = i + 1;
                        // Further digits join only at nearly the same size and on the same page.
                        while (j < gs.size() && Character.isDigit(gs.get(j).c()) && !gs.get(j).serif()
                                && gs.get(j).bold() && Math.abs(gs.get(j).size - g.size) < 0.3f
                                && gs.get(j).page == g.page) n.append(gs.get(j++).ch);
                        // A digit run not followed by body text is not a verse number and falls
                        // through. Being sans, it is not kept as text either.
                        if (j < gs.size() && isText(gs.get(j), body)) {
                            flush(idx, book, chapter, verse, cur);
                            if (chapter == 0) chapter = 1;
                            int v = Integer.parseInt(n.toString());
                            // Example: chapter 3 opens at verse 1, then 17 arrives while chapter 2
                            // ends at 16, so 17 is filed as 2:17. A later 2 equals resumeVerse + 1
                            // and returns to chapter 3. lastVerse sees only verses already
                            // flushed.
                            if (resume == 0 && chapter > 1 && v != verse + 1 && v == idx.lastVerse(book, chapter - 1) + 1) {
                                resume = chapter; resumeVerse = verse; chapter--;
                            } else if (resume != 0 && v == resumeVerse + 1 && v != verse + 1) {
                                chapter = resume; resume = 0;
                            }
                            verse = v;
                            // j - 1 so the loop's increment lands on the text glyph after the
                            // number.
                            i = j - 1;
                            continue;
                        }
                    }
                    // Body text continues the open verse; cur carries across page
                    // boundaries so a verse split by a page turn stays whole.
                    if (isText(g, body) && chapter > 0) cur.append(g.ch);
                    // Single-chapter books print no chapter digit: their text opens chapter 1.
                    else if (isText(g, body) && chapter == 0 && BibleBooks.singleChapter(book)) {
                        chapter = 1; verse = 1; cur.append(g.ch);
                    }
                }
                if (progress != null) progress.accept(to);
            }
            flush(idx, book, chapter, verse, cur);
        }
        return idx;
    }

    private static boolean isText(Glyph g, float body) {
        return g.serif() && Math.abs(g.size - body) <= body * 0.12f && !g.isLatin();
    }

    private static void flush(BibleIndex idx, int book, int chapter, int verse, StringBuilder cur) {
        // Text seen before a book, chapter and verse are all set is dropped, since cur is cleared
        // either way.
        if (book > 0 && chapter > 0 && verse > 0 && cur.length() > 0) {
            String key = book + ":" + chapter + ":" + verse;
            // Duplicates across page boundaries are continuations; concatenate.
            String prev = idx.verses.get(key);
            idx.verses.put(key, prev == null ? cur.toString() : prev + cur);
        }
        cur.setLength(0);
    }

    /** For each page, the book from the Chinese name printed in the running head. */
    private static Map<Integer, Integer> pageBooks(List<Glyph> gs) {
        Map<Integer, StringBuilder> head = new HashMap<>();
        Map<Integer, Float> rightmost = new HashMap<>();
        for (Glyph g : gs) {
            if (g.y >= 38 || !g.isHan()) continue;
            head.computeIfAbsent(g.page, k -> new StringBuilder()).append(g.ch);
        }
        Map<Integer, Integer> out = new HashMap<>();
        for (Map.Entry<Integer, StringBuilder> e : head.entrySet()) {
            Matcher m = BOOK.matcher(e.getValue());
            // Only the first match in a page's head text counts. Pages with no match are absent
            // from the map, and their glyphs are skipped.
            if (m.find()) out.put(e.getKey(), BibleBooks.number(m.group()));
        }
        return out;
    }

    /** Most common body-text size on the page window nearest the middle. */
    private static float bodyGuess(PDDocument doc, int pages) throws IOException {
        int mid = Math.max(1, pages / 2);
        List<Glyph> gs = GlyphExtractor.extract(doc, mid, Math.min(pages, mid + 4));
        Map<Float, Integer> c = new HashMap<>();
        for (Glyph g : gs) if (g.isHan() && g.serif())
            c.merge(Math.round(g.size * 10) / 10f, 1, Integer::sum);
        // Sizes are rounded to 0.1 so near-equal sizes count together. 8 is used when the sample
        // has no serif Han glyph.
        return c.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(8f);
    }

}
