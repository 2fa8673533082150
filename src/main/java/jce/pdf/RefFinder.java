package jce.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.model.Doc;

/**
 * Scripture-reference parser for Chinese Bible references: a book name followed by
 * chapter:verses, or by a bare number, plus further pieces of the same book after "；".
 * <b>For single-chapter books a bare number is verses, never a chapter.</b>
 * Numbers are capped at three digits.
 *
 * mark() locates each match in the block's token stream by the owning Tok of each match char,
 * linking every Tok the match touches to the ref.
 */
public final class RefFinder {

    private RefFinder() {}

    // Chapter/verse separator: ASCII colon, full-width colon or ratio sign.
    private static final String COLON = "\\s*[:\uff1a\u2236]\\s*";
    /**
     * The lookahead stops "1234" from matching as "123" followed by a stray digit.
     */
    private static final String NUMBER = "\\d{1,3}(?!\\d)";           // at most three digits
    private static final String VERSE_LIST = NUMBER + "(?:\\s*[-\u2013\u2014\u2011]\\s*" + NUMBER + ")?"
            + "(?:\\s*[,\uff0c]\\s*" + NUMBER + "(?:\\s*[-\u2013\u2014\u2011]\\s*" + NUMBER + ")?)*";

    // group1 book; group2/3 = chapter:verses; group4 = bare number(s)
    private static final Pattern REF = Pattern.compile(
            "(" + BibleBooks.alternation() + ")\\s*"
                    + "(?:(" + NUMBER + ")" + COLON + "(" + VERSE_LIST + ")"
                    + "|(" + VERSE_LIST + "))");

    // continuation after \uff1b: later pieces of the same book
    private static final Pattern CONT = Pattern.compile(
            "\\s*\uff1b\\s*(?:(" + NUMBER + ")" + COLON + "(" + VERSE_LIST + ")"
                    + "|(" + VERSE_LIST + "))");

    /** Mark refs inside every block of a document. */
    public static void link(Doc doc) {
        for (Doc.Block b : doc.blocks) link(doc, b.toks);
    }

    /** Mark refs inside one token list. */
    public static void link(Doc doc, List<Doc.Tok> toks) {
        StringBuilder sb = new StringBuilder();
        // Maps each character index of the concatenated text to its Tok. Tokens are joined without
        // separators, so a match may span several Toks.
        List<Integer> owner = new ArrayList<>();
        for (int i = 0; i < toks.size(); i++) {
            String w = toks.get(i).w;
            sb.append(w);
            for (int k = 0; k < w.length(); k++) owner.add(i);
        }
        String text = sb.toString();
        Matcher m = REF.matcher(text);
        int pos = 0;
        while (m.find(pos)) {
            int book = BibleBooks.number(m.group(1));
            int end = m.end();
            Doc.Ref r = makeRef(book, m.group(2), m.group(3), m.group(4), m.group());
            // A rejected match, such as an unknown book or an out-of-range chapter, is skipped
            // whole.
            if (r == null) { pos = m.end(); continue; }
            mark(doc, toks, owner, m.start(), m.end(), r);
            // continuation pieces share the book
            Matcher cont = CONT.matcher(text);
            // A continuation must begin exactly where the previous piece ended. find(end) resets
            // the matcher before searching.
            while (cont.find(end) && cont.start() == end) {
                Doc.Ref r2 = makeRef(book, cont.group(1), cont.group(2), cont.group(3),
                        BibleBooks.ZH[book - 1] + text.substring(cont.start(), cont.end())
                                .replaceFirst("^\\s*\uff1b\\s*", ""));
                // The first invalid piece ends the chain. Scanning resumes after the last accepted
                // piece.
                if (r2 == null) break;
                // the marked range starts after the leading separator and whitespace
                int s2 = cont.start();
                // The separator and whitespace are left unmarked.
                while (s2 < cont.end() && (text.charAt(s2) == '\uff1b' || Character.isWhitespace(text.charAt(s2))))
                    s2++;
                mark(doc, toks, owner, s2, cont.end(), r2);
                end = cont.end();
            }
            pos = end;
        }
    }

    private static Doc.Ref makeRef(int book, String ch, String chVerses, String bare, String label) {
        if (book < 1) return null;
        Doc.Ref r = new Doc.Ref();
        r.book = book;
        r.label = label.replaceAll("\\s+", "");
        if (ch != null) {
            // NUMBER allows at most three digits, so parseInt cannot overflow.
            r.chapter = Integer.parseInt(ch);
            r.verses = verses(chVerses);
        } else if (BibleBooks.singleChapter(book)) {
            r.chapter = 1;
            r.verses = verses(bare);
        } else {
            // Only the leading digits are kept: "5-7" gives chapter 5 and the rest is ignored.
            String n = bare.replaceAll("[^0-9].*$", "");
            r.chapter = Integer.parseInt(n);     // bare chapter ref
        }
        // Verse numbers are not range-checked.
        if (r.chapter < 1 || r.chapter > BibleBooks.CHAPTERS[book - 1]) return null;
        return r;
    }

    /** "3, 5-7" → [3, 5, 6, 7]; a range yields at most 200 verses. */
    static List<Integer> verses(String s) {
        List<Integer> out = new ArrayList<>();
        for (String part : s.replaceAll("\\s+", "").split("[,\uff0c]")) {
            if (part.isEmpty()) continue;
            String[] ab = part.split("[-\u2013\u2014\u2011]");
            int a = Integer.parseInt(ab[0]);
            int b = ab.length > 1 ? Integer.parseInt(ab[1]) : a;
            // "5-7" gives 5, 6, 7. A reversed range such as "7-5" yields nothing.
            for (int v = a; v <= b && v - a < 200; v++) out.add(v);
        }
        return out;
    }

    private static void mark(Doc doc, List<Doc.Tok> toks, List<Integer> owner,
                             int start, int end, Doc.Ref r) {
        // The ref's index in doc.refs is what each Tok stores.
        int rid = doc.refs.size();
        doc.refs.add(r);
        int lastTok = -1;
        for (int i = start; i < end; i++) {
            int ti = owner.get(i);
            if (ti != lastTok) {          // set each Tok once per run of its chars
                toks.get(ti).r = rid;     // a later ref overwrites an earlier one on a shared Tok
                lastTok = ti;
            }
        }
    }
}
