package jce.pdf;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.dict.BibleBooks;
import jce.dict.Cedict;
import jce.dict.Pinyin;
import jce.model.Doc;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Turns the glyphs of a journal PDF into a {@link Doc}.
 *
 * The pipeline per page range is:
 *   1. drop footers and page numbers
 *   2. split the glyphs into the pinyin line (pinyin editions only) and the Chinese text
 *   3. tokenise: segment Chinese into words and give each word its pinyin, printed or from the dictionary
 *   4. classify each token into a role (body / title / theme / question number / label / footnote …)
 *   5. group into runs, then into blocks, placing questions, captions, footnotes and pictures
 */
public final class JournalParser {

    /** A detected article: its first and last page and its title. */
    public static final class Article {
        public final int page;
        public int lastPage;
        public final String title;
        Article(int page, String title) { this.page = page; this.title = title; }
        @Override public String toString() { return "p." + page + "  " + title; }
    }

    private final PDDocument pdf;
    private final List<Glyph> all;
    private final Cedict dict;
    private final Map<Integer, Float> pageHeight = new HashMap<>();

    public JournalParser(PDDocument pdf, Cedict dict) throws IOException {
        this.pdf = pdf; this.dict = dict;
        // All pages are extracted once; articles() and parse() filter this list by page.
        this.all = GlyphExtractor.extract(pdf, 1, pdf.getNumberOfPages());
        for (int i = 0; i < pdf.getNumberOfPages(); i++)
            pageHeight.put(i + 1, pdf.getPage(i).getMediaBox().getHeight());
    }

    public int pageCount() { return pdf.getNumberOfPages(); }

    /** Detect articles in the whole file: a page whose title-sized (at least 1.7 times body size)
     *  Chinese glyphs and punctuation make up two or more characters starts an article. */
    public List<Article> articles() {
        float body = bodySize(all);
        List<Article> out = new ArrayList<>();
        Map<Integer, StringBuilder> titles = new LinkedHashMap<>();
        for (Glyph g : all) {
            if (g.size < body * 1.7f || g.isLatin()) continue;
            if (!g.isHan() && !"！？，、：".contains(g.ch)) continue;
            titles.computeIfAbsent(g.page, k -> new StringBuilder()).append(g.ch);
        }
        // Pages with fewer than two title glyphs start no article; order follows the first title
        // glyph met for each page.
        for (var e : titles.entrySet()) if (e.getValue().length() >= 2)
            out.add(new Article(e.getKey(), e.getValue().toString()));
        for (int i = 0; i < out.size(); i++) {
            Article a = out.get(i);
            // With articles on pages 3 and 9, the first ends on page 8; the last runs to the final
            // page.
            a.lastPage = i + 1 < out.size() ? out.get(i + 1).page - 1 : pageCount();
            // an article also ends before a page that opens another feature
            for (int p = a.page + 1; p <= a.lastPage; p++) if (startsFeature(p)) { a.lastPage = p - 1; break; }
        }
        return out;
    }

    /** True when the page carries an ISSN line or a bold Chinese heading near its top. */
    private boolean startsFeature(int page) {
        // 648pt is used when a page's height is unknown; the top band is its first 8.5%, about
        // 55pt.
        float h = pageHeight.getOrDefault(page, 648f);
        StringBuilder text = new StringBuilder(), top = new StringBuilder();
        for (Glyph g : all) {
            if (g.page != page) continue;
            text.append(g.ch);
            if (g.isHan() && g.bold() && g.y < h * 0.085f) top.append(g.ch);
        }
        return text.indexOf("ISSN") >= 0 || top.length() >= 2;
    }

    // Footers: "12守望台19" | "守望台12" | "警醒！19" | "2010年11月5"
    private static final Pattern FOOTER = Pattern.compile(
        "^(\\d{1,3})?(守望台|警醒！|\\d{4}年\\d{1,2}月)?(\\d{1,3})?$");
    // A heading that reads as an issue date becomes a date block (see assemble()).
    private static final Pattern DATE = Pattern.compile("^\\d{4}年\\d{1,2}月[\\d\\-–—~～]+日?.*$");

    /** A token: a Chinese word or a single other glyph, with its pinyin. */
    private static final class Token {
        String w; String py = ""; boolean han; Glyph g; String style; int pw = -1;
        Token(String w, boolean han, Glyph g) { this.w = w; this.han = han; this.g = g; style = g.style(); }
    }

    public Doc parse(int from, int to, String sourceName) {
        List<Glyph> gs = new ArrayList<>();
        for (Glyph g : all) if (g.page >= from && g.page <= to) gs.add(g);
        gs.removeIf(g -> "◌_＿‗".contains(g.ch) || g.ch.equals("◌"));
        removeFooters(gs);

        // Edition: pinyin editions print the pinyin line in Latin script, so many Latin glyphs mark
        // one; fonts carrying more than 20 Latin glyphs are then taken as pinyin fonts.
        Map<String, Integer> fontLatin = new HashMap<>();
        int han = 0, latin = 0;
        for (Glyph g : gs) { if (g.isLatin()) { latin++; fontLatin.merge(g.font, 1, Integer::sum); } else if (g.isHan()) han++; }
        // For example, 1000 Han glyphs and more than 300 Latin ones make a pinyin edition.
        boolean pinyinEd = latin > han * 0.3;
        Set<String> pinyinFonts = new HashSet<>();
        if (pinyinEd) fontLatin.forEach((f, n) -> { if (n > 20) pinyinFonts.add(f); });
        // split the glyphs into the pinyin line and the Chinese text
        List<Glyph> py = new ArrayList<>(), zh = new ArrayList<>();
        for (Glyph g : gs) {
            // Digits stay with the Chinese text even in pinyin fonts; in plain editions every
            // glyph goes to zh, since py is only filled when pinyinEd.
            boolean isPy = g.isLatin() || (pinyinEd && pinyinFonts.contains(g.font) && !g.isHan() && !Character.isDigit(g.c()));
            (isPy && pinyinEd ? py : zh).add(g);
        }

        float body = bodySize(zh);
        // is the body text set in a sans face rather than a serif one?
        int serif = 0, sans = 0;
        for (Glyph g : zh) if (g.isHan() && atBodySize(g, body)) {
            if (g.serif()) serif++; else if (!g.bold() && !g.medium()) sans++;
        }
        // role() reads sansBody and runs() reads indentStarts, so both must be set before runs()
        // is called.
        this.sansBody = sans > serif;
        List<PWord> pwords = pinyinEd ? pinyinWords(py) : List.of();
        List<Token> toks = tokens(zh, pwords, pinyinEd);
        this.indentStarts = indentStarts(toks, body);
        List<Run> runs = runs(toks, body);
        // Pictures, capitalisation and glosses work on assembled blocks, so they come after
        // assemble().
        Doc doc = assemble(runs);

        doc.edition = pinyinEd ? "pinyin" : "plain";
        doc.sourceFile = sourceName; doc.pageFrom = from; doc.pageTo = to;
        for (var b : doc.blocks) if (b.t.equals("title")) { doc.title = b.text(); break; }
        if (doc.title.isEmpty()) doc.title = sourceName.replaceAll("\\.pdf$", "");

        addPictures(doc, from, to);
        if (!pinyinEd) capitalizeSentences(doc);
        // look up a gloss for every word
        for (var b : doc.blocks) for (var t : b.toks)
            if (t.word) doc.gloss.computeIfAbsent(t.w, dict::gloss);
        RefFinder.link(doc);
        return doc;
    }

    /** Capitalises the pinyin of the first word of each sentence. */
    public static void capitalizeSentences(Doc doc) {
        for (var b : doc.blocks) {
            boolean start = true;
            for (var t : b.toks) {
                // The first word after a sentence end clears the flag even when it has no pinyin,
                // so the next word is not capitalised.
                if (t.word) { if (start && !t.p.isEmpty()) t.p = Pinyin.capitalize(t.p); start = false; }
                else if ("。！？!?".contains(t.w)) start = true;
            }
        }
    }

    /** Body text size: the most common Chinese glyph size, to a tenth of a point. */
    static float bodySize(List<Glyph> gs) {
        Map<Float, Integer> c = new HashMap<>();
        // Rounding merges near sizes: 10.96 and 11.04 both count as 11.0; with no Chinese glyphs
        // the size is 11.
        for (Glyph g : gs) if (g.isHan()) c.merge(Math.round(g.size * 10) / 10f, 1, Integer::sum);
        return c.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(11f);
    }

    // --- footers ---

    private void removeFooters(List<Glyph> gs) {
        // glyphs in the bottom 55pt of the page, grouped by page and line band
        Map<String, List<Glyph>> lines = new LinkedHashMap<>();
        for (Glyph g : gs) {
            float h = pageHeight.getOrDefault(g.page, 648f);
            // y grows downward, so on a 648pt page only glyphs at y 593 or more are checked.
            if (g.y < h - 55) continue;
            // Glyphs are banded in 3pt steps of y to form footer lines.
            lines.computeIfAbsent(g.page + ":" + Math.round(g.y / 3), k -> new ArrayList<>()).add(g);
        }
        Set<Glyph> drop = new HashSet<>();
        for (var line : lines.values()) {
            line.sort(Comparator.comparingDouble(g -> g.x));
            StringBuilder sb = new StringBuilder(); for (var g : line) sb.append(g.ch);
            String s = sb.toString();
            if (FOOTER.matcher(s).matches()) drop.addAll(line);
            else { // side-by-side footers: left + right halves matching independently
                List<Glyph> left = new ArrayList<>(), right = new ArrayList<>();
                float mid = (line.get(0).x + line.get(line.size() - 1).right()) / 2;
                for (var g : line) (g.cx() < mid ? left : right).add(g);
                for (var part : List.of(left, right)) {
                    StringBuilder p = new StringBuilder(); for (var g : part) p.append(g.ch);
                    // FOOTER's groups are all optional and would match an empty half, so empty
                    // halves are skipped.
                    if (p.length() > 0 && FOOTER.matcher(p).matches()) drop.addAll(part);
                }
            }
        }
        gs.removeAll(drop);
    }

    private static final class PWord { String text; float x0, x1, y, size; int page; }

    /** Groups pinyin glyphs into words: per page and line, split where the gap between glyphs
     *  exceeds 0.22 of the glyph size. */
    private static List<PWord> pinyinWords(List<Glyph> py) {
        List<PWord> out = new ArrayList<>();
        Map<String, List<Glyph>> lines = new LinkedHashMap<>();
        // Pinyin lines use half-point bands, tighter than the footer bands.
        for (Glyph g : py) lines.computeIfAbsent(g.page + ":" + Math.round(g.y * 2), k -> new ArrayList<>()).add(g);
        for (var line : lines.values()) {
            line.sort(Comparator.comparingDouble(g -> g.x));
            PWord cur = null;
            for (Glyph g : line) {
                // At size 8 a gap of more than 1.76pt starts a new word.
                if (cur == null || g.x - cur.x1 > g.size * 0.22f) {
                    cur = new PWord(); cur.text = ""; cur.x0 = g.x; cur.y = g.y; cur.size = g.size; cur.page = g.page;
                    out.add(cur);
                }
                cur.text += g.ch;
                cur.x1 = Math.max(cur.x1, g.right());
            }
        }
        return out;
    }

    /** Syllable count of a pinyin word: its vowel groups, tone marks ignored. */
    public static int syllables(String py) {
        // NFD splits tone marks and the umlaut off their vowels so that \p{M} can strip them:
        // "Shàngdì" becomes "shangdi", with the groups "a" and "i", which makes 2.
        String s = Normalizer.normalize(py.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        Matcher m = Pattern.compile("[aeiouv]+").matcher(s);
        int n = 0; while (m.find()) n++;
        return n;
    }

    /** Pairs the Chinese glyphs of each line with the pinyin words printed above it, by syllable
     *  count in reading order. A line whose syllable total differs from its glyph count is left out. */
    private static Map<Glyph, Integer> assignPinyin(List<Glyph> zh, List<PWord> pws) {
        Map<Glyph, Integer> out = new IdentityHashMap<>();
        Map<String, List<Glyph>> lines = new LinkedHashMap<>();
        for (Glyph g : zh) if (g.isHan())
            lines.computeIfAbsent(g.page + ":" + Math.round(g.y / 2) + ":" + Math.round(g.size), k -> new ArrayList<>()).add(g);
        for (var line : lines.values()) {
            line.sort(Comparator.comparingDouble(g -> g.x));
            Glyph f = line.get(0), l = line.get(line.size() - 1);
            List<Integer> cand = new ArrayList<>();
            for (int i = 0; i < pws.size(); i++) {
                PWord p = pws.get(i);
                float dy = f.y - p.y;
                // The pinyin must sit 0.6 to 1.9 glyph sizes above the line: 6 to 19pt for 10pt
                // text.
                if (p.page != f.page || dy < f.size * 0.6f || dy > f.size * 1.9f) continue;
                // The word must overlap the line's span, with one glyph size of slack on either
                // side.
                if (p.x1 < f.x - f.size || p.x0 > l.right() + f.size) continue;
                cand.add(i);
            }
            cand.sort(Comparator.comparingDouble(i -> pws.get(i).x0));  // reading order
            // A word with no vowel group still counts as one syllable, so every candidate takes at
            // least one glyph.
            int total = 0; for (int i : cand) total += Math.max(1, syllables(pws.get(i).text));
            // One stray or missing syllable makes the totals differ, and then no glyph of the line
            // is paired here; tokens() falls back to pinyinFor for each of them.
            if (total != line.size()) continue;
            int k = 0;
            for (int i : cand) {
                int n = Math.max(1, syllables(pws.get(i).text));
                // k stays within the line because the syllable total equals the glyph count,
                // checked just above.
                for (; n > 0; n--) out.put(line.get(k++), i);
            }
        }
        return out;
    }

    private static int pinyinFor(Glyph g, List<PWord> pws) {
        int best = -1; float bestD = Float.MAX_VALUE;
        for (int i = 0; i < pws.size(); i++) {
            PWord p = pws.get(i);
            if (p.page != g.page) continue;
            float dy = g.y - p.y;
            if (dy < g.size * 0.6f || dy > g.size * 1.9f) continue;   // pinyin sits just above its word
            float cx = g.cx();
            float d = cx < p.x0 ? p.x0 - cx : (cx > p.x1 ? cx - p.x1 : 0);
            // Beyond horizontal distance, a small penalty for straying from 1.15 glyph sizes
            // above: at size 10 a word 14pt up adds 0.125.
            d += Math.abs(dy - g.size * 1.15f) * 0.05f;
            if (d < bestD) { bestD = d; best = i; }
        }
        // At size 10 the best word must lie within 7 units, or the glyph gets no printed pinyin
        // (-1).
        return bestD <= g.size * 0.7f ? best : -1;
    }

    // --- tokenisation ---

    private List<Token> tokens(List<Glyph> zh, List<PWord> pws, boolean pinyinEd) {
        List<Token> out = new ArrayList<>();
        if (pinyinEd) {
            Map<Glyph, Integer> assigned = assignPinyin(zh, pws);
            Token cur = null;
            for (Glyph g : zh) {
                if (g.isHan()) {
                    Integer a = assigned.get(g);
                    int pw = a != null ? a : pinyinFor(g, pws);
                    // In pinyin editions a multi-character word forms here: consecutive Han glyphs
                    // on one page that map to the same printed pinyin word join one token.
                    if (cur != null && cur.han && pw >= 0 && pw == cur.pw && cur.g.page == g.page) {
                        cur.w += g.ch;
                    } else {
                        cur = new Token(g.ch, true, g); cur.pw = pw;
                        cur.py = pw >= 0 ? pws.get(pw).text : "";
                        out.add(cur);
                    }
                } else { cur = new Token(g.ch, false, g); out.add(cur); }
            }
            // tokens without printed pinyin take it from the dictionary
            for (Token t : out) if (t.han && t.py.isEmpty()) {
                var p = dict.numbered(t.w);
                if (p != null) t.py = Pinyin.word(p);
            }
            return out;
        }
        // Plain edition: segment each maximal Chinese run, keeping Bible-book + chapter together.
        for (int i = 0; i < zh.size(); ) {
            Glyph g = zh.get(i);
            if (!g.isHan()) { out.add(new Token(g.ch, false, g)); i++; continue; }
            int j = i; StringBuilder run = new StringBuilder();
            while (j < zh.size() && zh.get(j).isHan()) run.append(zh.get(j++).ch);
            // a run followed by a digit may end in a Bible book name, which stays one word
            boolean digitAfter = j < zh.size() && Character.isDigit(zh.get(j).c());
            List<String> words = segmentKeepingBooks(run.toString(), digitAfter);
            int k = i;
            // Each token takes the glyph of its first character; k advances by the word's length
            // through the run.
            for (String w : words) { Token t = new Token(w, true, zh.get(k)); out.add(t); k += w.length(); }
            i = j;
        }
        // the dictionary assigns pinyin for the plain edition, one stretch of Chinese words at a time
        List<Token> stretch = new ArrayList<>();
        // The extra pass with k == out.size() flushes a stretch that runs to the end of the list.
        for (int k = 0; k <= out.size(); k++) {
            if (k < out.size() && out.get(k).han) stretch.add(out.get(k));
            else if (!stretch.isEmpty()) {
                List<String> ws = new ArrayList<>();
                for (var s : stretch) ws.add(s.w);
                List<String> pys = dict.pinyinFor(ws);
                // Expects one pinyin per word, in the same order as ws.
                for (int r = 0; r < stretch.size(); r++) stretch.get(r).py = pys.get(r);
                stretch.clear();
            }
        }
        return out;
    }

    // Bible book names, so a book name right before chapter digits is kept whole.
    private static final Pattern BOOK = Pattern.compile(BibleBooks.alternation());

    private boolean sansBody;

    /** Segments a Chinese run with the dictionary; when a digit follows and the run ends in a Bible
     *  book name, that name is kept as one word. */
    private List<String> segmentKeepingBooks(String run, boolean digitAfter) {
        List<String> out = new ArrayList<>();
        // book name may trail preceding text
        if (digitAfter) {
            Matcher m = BOOK.matcher(run); int lastStart = -1, lastEnd = -1;
            // Only the last book match is used, and it must end exactly at the end of the run;
            // when nothing matches, lastEnd stays -1 and the run is segmented whole.
            while (m.find()) { lastStart = m.start(); lastEnd = m.end(); }
            if (lastEnd == run.length()) {
                if (lastStart > 0) out.addAll(dict.segment(run.substring(0, lastStart)));
                out.add(run.substring(lastStart));
                return out;
            }
        }
        out.addAll(dict.segment(run));
        return out;
    }

    private static boolean digitsOnly(String s) {
        // A lone hyphen or en dash also passes, and non-Chinese tokens are single glyphs, so the
        // "-" in "3-5" counts as a number token wherever digitsOnly is asked.
        return !s.isEmpty() && s.matches("[0-9\\-–]+");
    }

    // --- roles ---

    private Set<Token> indentStarts = new HashSet<>();

    /** Body-size tokens that start a line and sit 1.5 to 3.2 glyph sizes right of another line
     *  start on the same page: first-line indents, which open a new paragraph. */
    private Set<Token> indentStarts(List<Token> toks, float body) {
        List<Token> starts = new ArrayList<>();
        Token prev = null;
        for (Token t : toks) {
            // A new line starts on a page change or when y moves more than half a glyph size.
            boolean newLine = prev == null || prev.g.page != t.g.page
                    || Math.abs(prev.g.y - t.g.y) > t.g.size * 0.5f;
            if (newLine && atBodySize(t.g, body)) starts.add(t);
            prev = t;
        }
        Set<Token> out = new HashSet<>();
        for (Token t : starts) for (Token o : starts) {
            if (o.g.page != t.g.page) continue;
            float d = t.g.x - o.g.x;
            // At size 10, another line start 15 to 32pt further left on the same page marks this
            // one as indented.
            if (d > t.g.size * 1.5f && d < t.g.size * 3.2f) { out.add(t); break; }
        }
        return out;
    }

    private static final String OPENING = "（(［[“‘「『《〈【";

    private static boolean atBodySize(Glyph g, float body) {
        // within 0.45pt or 4% of the body size
        return Math.abs(g.size - body) <= Math.max(0.45f, body * 0.04f);
    }

    private String role(Token t, float body) {
        Glyph g = t.g;
        // Checked in order: the date test, then title size, then the kai face, before any body
        // test.
        if (g.bibleNum()) return "date";
        if (g.size >= body * 1.7f) return "title";
        if (g.kai()) return "theme";
        // body text is serif at body size, or plain sans where the body is set in sans
        boolean bodyFont = g.serif() || (sansBody && !g.bold() && !g.medium());
        if (bodyFont && atBodySize(g, body)) return "body";
        // bold or medium sans: a heading when a little above body size, otherwise a label
        if (!g.serif() && (g.bold() || g.medium()) && g.size >= body * 1.04f) return "h";
        if (!g.serif() && (g.bold() || g.medium())) return "label";
        return "small";
    }

    private List<Run> runs(List<Token> toks, float body) {
        List<Run> runs = new ArrayList<>();
        Run cur = null;
        Glyph fnLast = null;   // last glyph of the footnote being collected
        for (int i = 0; i < toks.size(); i++) {
            Token t = toks.get(i);
            // A mark at or above 0.9 of body size is not taken as a footnote mark here.
            if (t.g.footnoteMark() && t.g.size < body * 0.9f) {   // a small footnote mark opens a note
                cur = new Run("fn"); runs.add(cur); cur.toks.add(t); fnLast = t.g; continue;
            }
            if (fnLast != null) {
                Glyph g = t.g;
                // a number followed by a full stop is a question number, not part of the note
                String next = i + 1 < toks.size() ? toks.get(i + 1).w : "";
                boolean question = digitsOnly(t.w) && (next.equals("．") || next.equals("."));
                // The note continues on the same page with small glyphs no higher than 0.6 sizes
                // above its last glyph and at most 2.2 sizes below: up to 15.4pt for 7pt type.
                if (g.page == fnLast.page && g.size < body * 0.9f && !question
                        && g.y >= fnLast.y - fnLast.size * 0.6f && g.y - fnLast.y <= fnLast.size * 2.2f) {
                    cur.toks.add(t); fnLast = g;
                    continue;
                }
                // The token that ends the note goes on to be classified like any other.
                fnLast = null; cur = null;   // the note has ended
            }
            String r = role(t, body);
            // a bold or medium Latin letter inside body text labels a picture
            boolean pictureLetter = !t.han && t.g.isLatin() && (t.g.bold() || t.g.medium())
                    && cur != null && cur.role.equals("body");
            // a full stop hanging off body text that does not end in a number
            boolean strayDot = t.w.equals("．") && cur != null && cur.role.equals("body")
                    && !cur.toks.isEmpty() && !digitsOnly(cur.toks.get(cur.toks.size() - 1).w);
            // such a dot is only dropped where the body is set in sans
            if (strayDot && !sansBody) strayDot = false;
            if (strayDot) continue;
            if (pictureLetter) r = "label";
            else if (!t.han && !r.equals("date") && !r.equals("title")) {
                // numbers: group the whole digit run first
                if (digitsOnly(t.w)) {
                    // k ends on the first token after the digit run.
                    int k = i; while (k < toks.size() && digitsOnly(toks.get(k).w)) k++;
                    String next = k < toks.size() ? toks.get(k).w : "";
                    boolean afterNumber = cur != null && (cur.role.equals("qnum") || cur.role.equals("pnum"))
                            && digitsOnly(cur.toks.get(cur.toks.size() - 1).w);
                    // a number right after a separator that follows another number ("3:16", "1-2")
                    // continues that reference rather than opening a question or paragraph
                    String prev1 = i > 0 ? toks.get(i - 1).w : "";
                    String prev2 = i > 1 ? toks.get(i - 2).w : "";
                    // False only when the previous token is a separator that itself follows a
                    // number: for "3", ":", "16" the 16 gets false and cannot open a question or
                    // paragraph number.
                    boolean prevIsSep = prev1.matches("[:：∶,，\\-–—]") ? !digitsOnly(prev2) : true;
                    if (afterNumber) r = cur.role;   // keep the whole number together
                    else if ((next.equals("．") || next.equals(".")) && !t.g.serif() && prevIsSep) {
                        // a non-serif number followed by a full stop is a question number
                        r = "qnum";
                    } else if (!t.g.serif() && t.g.size < body * 0.95f
                            && k < toks.size() && toks.get(k).han
                            && role(toks.get(k), body).equals("body")
                            && prevIsSep) {
                        // a smaller non-serif number followed by body text is a paragraph number
                        r = "pnum";
                    } else if (k < toks.size() && toks.get(k).han
                            && role(toks.get(k), body).equals(r) && !r.equals("small")) {
                        // Left as it is: the Chinese word that follows has this same role.
                        r = r;             // the following Chinese word has this same role
                    } else if (cur != null) {
                        r = cur.role;
                    }
                } else if ((t.w.equals("．") || t.w.equals(".")) && cur != null && cur.role.equals("qnum")) {
                    r = "qnum";
                } else if ("（(［[“‘「『《〈【".contains(t.w)) {
                    // an opening bracket takes the role of the Chinese it opens; after a question
                    // number it belongs to the question text
                    int k = i + 1; while (k < toks.size() && !toks.get(k).han && !digitsOnly(toks.get(k).w)) k++;
                    if (k < toks.size() && toks.get(k).han) r = role(toks.get(k), body);
                    else if (cur != null) r = cur.role;
                    // After a question number, the bracket belongs to the question text, which is
                    // "small".
                    if (cur != null && cur.role.equals("qnum")) r = "small";
                } else if (cur != null) {
                    // After a question or paragraph number the token keeps its own role; otherwise
                    // it joins the current run.
                    r = cur.role.equals("qnum") || cur.role.equals("pnum") ? r : cur.role;
                }
            }
            // Glyphs within 4pt vertically of the theme run's last glyph, on the page where the
            // run began, stay in the theme.
            if (cur != null && cur.role.equals("theme") && t.g.page == cur.first().page
                    && Math.abs(t.g.y - cur.toks.get(cur.toks.size() - 1).g.y) < 4) r = "theme";
            // an indented line start opens a new paragraph even inside a body run
            boolean indented = r.equals("body") && indentStarts.contains(t);
            // A role change or an indented line start opens a new run.
            if (cur == null || !cur.role.equals(r) || indented) { cur = new Run(r); cur.indent = indented; runs.add(cur); }
            cur.toks.add(t);
        }
        return runs;
    }

    private static final class Run {
        String role; List<Token> toks = new ArrayList<>(); String n = ""; boolean indent;
        Run(String role) { this.role = role; }
        String text() { StringBuilder sb = new StringBuilder(); for (var t : toks) sb.append(t.w); return sb.toString(); }
        Glyph first() { return toks.get(0).g; }
    }

    // --- assembly ---

    private Doc assemble(List<Run> runs) {
        Doc doc = new Doc();
        List<Doc.Block> seq = new ArrayList<>();            // document order of content blocks
        Map<String, Doc.Block> paras = new LinkedHashMap<>();
        List<Doc.Block> questions = new ArrayList<>(), captions = new ArrayList<>(), footnotes = new ArrayList<>();
        marks.clear();

        ArrayDeque<Run> pendingQ = new ArrayDeque<>();
        Doc.Block para = null;
        boolean broken = true;                 // a heading or title interrupts the current paragraph
        String pendingNum = null;

        // Articles with paragraph numbers break paragraphs at each number; without them paragraphs
        // get running numbers ("#k" internally for unnumbered ones in a numbered article).
        int unnumbered = 0;
        boolean numbered = runs.stream().anyMatch(r -> r.role.equals("pnum"));

        for (Run r : runs) {
            String text = r.text();
            switch (r.role) {
                case "pnum" -> pendingNum = text;
                case "body" -> {
                    // Numbered articles start a paragraph at a number or after a break. Unnumbered ones
                    // start one after a break or at an indent, but only once the previous paragraph
                    // ends a sentence.
                    boolean start = numbered ? pendingNum != null || para == null || broken
                            : para == null || ((r.indent || broken) && endsSentence(para));
                    if (start) {
                        para = new Doc.Block("p");
                        // Unnumbered articles count 1, 2, 3…; in numbered ones the printed number
                        // is used, the first paragraph gets "1" if it has none, and later
                        // unnumbered ones get "#1", "#2"….
                        para.n = pendingNum != null ? pendingNum
                                : (!numbered ? String.valueOf(paras.size() + 1) : paras.isEmpty() ? "1" : "");
                        if (para.n.isEmpty()) { para.n = "#" + (++unnumbered); }
                        // A repeated number replaces the earlier entry, so lookups by number find
                        // the latest paragraph.
                        paras.put(para.n, para);
                        seq.add(para);
                        pendingNum = null; broken = false;
                    }
                    addToks(para, r.toks);
                }
                case "qnum" -> pendingQ.add(r);
                case "fn" -> { var b = new Doc.Block("fn"); addToks(b, r.toks); footnotes.add(b); seq.add(b); }
                case "small" -> {
                    // A pending question number is not taken by small text that ends in a
                    // paragraph reference.
                    if (!pendingQ.isEmpty() && !text.matches("(?s).*见第\\s*\\d+\\s*段）?$")) {
                        // a pending question number followed by its question text
                        Run num = pendingQ.poll();
                        Doc.Block q = new Doc.Block("q");
                        // Only the leading digits key the question: "3-4．" gives "3".
                        Matcher m = Pattern.compile("^(\\d+)").matcher(num.text());
                        q.n = m.find() ? m.group(1) : "";
                        addToks(q, num.toks); addToks(q, r.toks);
                        questions.add(q); seq.add(q);
                    } else if (QNUM.matcher(text).find() && text.matches("(?s)^\\s*\\d+(?:[-–]\\d+)?[．.].*")) {
                        // several questions in one small block: split at each "N．"
                        for (var q : split(r.toks, true)) { questions.add(q); seq.add(q); }
                    } else if (text.matches("(?s).*见第\\s*\\d+\\s*段.*")) {
                        // small text referring to a paragraph is a caption
                        for (var c : split(r.toks, false)) { captions.add(c); seq.add(c); }
                    } else {
                        // Small text before any paragraph becomes the summary.
                        var b = new Doc.Block(seq.isEmpty() || paras.isEmpty() ? "summary" : "other");
                        addToks(b, r.toks); seq.add(b);
                    }
                }
                case "label" -> {
                    if (text.matches("^\\d+(?:[-–]\\d+)?[．.]$")) {
                        // a bare question number
                        pendingNum = null; r.role = "small";
                    }
                    var b = new Doc.Block(text.matches("(?s).*见第\\s*\\d+\\s*段.*") ? "c" : "label");
                    addToks(b, r.toks);
                    if (b.t.equals("c")) captions.add(b);
                    seq.add(b);
                }
                default -> {
                    String t = r.role;
                    if (t.equals("h") && DATE.matcher(text).matches()) t = "date";
                    var b = new Doc.Block(t); addToks(b, r.toks); seq.add(b);
                    // Only headings and titles break the paragraph; a date does not.
                    if (t.equals("h") || t.equals("title")) broken = true;
                }
            }
        }

        // merge a bare question-number label with the block that follows it
        mergeQuestionNumbers(seq, questions);

        // join a lone "见第N段" with the label just above it
        joinCaptions(seq, captions);

        // each question goes right before the paragraph with its number
        List<Doc.Block> ordered = new ArrayList<>(seq);
        for (var q : questions) {
            Doc.Block para2 = paras.get(q.n);
            if (para2 == null) continue;
            // Removed before indexOf, so the question lands directly before its paragraph.
            ordered.remove(q);
            ordered.add(ordered.indexOf(para2), q);
        }

        // captions follow their paragraph ("见第N段"); those with nothing to attach to keep flow
        for (var c : captions) {
            Matcher m = Pattern.compile("见第\\s*(\\d+)\\s*段").matcher(c.text());
            if (m.find()) {
                Doc.Block para2 = paras.get(m.group(1));
                // Each caption is inserted directly after its paragraph, so several captions for
                // one paragraph end up in reverse of their list order.
                if (para2 != null) { ordered.remove(c); ordered.add(ordered.indexOf(para2) + 1, c); }
            }
        }

        // footnotes stack beneath the block that carries their mark
        placeFootnotes(ordered, footnotes);

        // unnumbered paragraphs carry no number of their own ('#k' is internal)
        for (var b : ordered) if (b.n.startsWith("#")) b.n = "";

        // the article heading (date, title, theme) goes first
        if (!ordered.isEmpty()) hoistHeader(ordered,
                ordered.stream().mapToInt(b -> b.page).filter(pg -> pg > 0).min().orElse(0));
        // Empty blocks are dropped last.
        ordered.removeIf(b -> b.toks.isEmpty());
        doc.blocks = ordered;
        return doc;
    }

    /** True when the block is empty or its text ends in sentence-final punctuation. */
    private static boolean endsSentence(Doc.Block b) {
        String t = b.text().trim();
        // An empty block counts as ending a sentence, so the next indent or break may start a
        // paragraph.
        return t.isEmpty() || "。！？!?”」』）)…".indexOf(t.charAt(t.length() - 1)) >= 0;
    }

    private static final Pattern QNUM = Pattern.compile("(\\d+(?:[-–]\\d+)?)[．.]");

    private static void mergeQuestionNumbers(List<Doc.Block> seq, List<Doc.Block> questions) {
        // After a merge the following block is removed, so the loop goes on with the block after
        // it.
        for (int i = 0; i + 1 < seq.size(); i++) {
            var a = seq.get(i);
            if (!a.t.equals("label") || !a.text().matches("^\\d+(?:[-–]\\d+)?[．.]$")) continue;
            var b = seq.get(i + 1);
            // A label followed by a question already holding its text is not merged.
            if (b.t.equals("q")) continue;
            a.t = "q";
            Matcher m = Pattern.compile("^(\\d+)").matcher(a.text());
            a.n = m.find() ? m.group(1) : "";
            a.toks.addAll(b.toks);
            seq.remove(i + 1);
            questions.add(a);
        }
    }

    /** Split a block into questions (keyed by their number) or captions at each 见第N段）. */
    private List<Doc.Block> split(List<Token> toks, boolean asQuestions) {
        List<Doc.Block> out = new ArrayList<>();
        Doc.Block cur = null;
        for (int i = 0; i < toks.size(); i++) {
            Token t = toks.get(i);
            boolean start = false;
            if (asQuestions && digitsOnly(t.w)) {
                // a question number with its full stop opens the block or follows a question mark,
                // closing bracket or closing quote
                String prev = cur == null || cur.toks.isEmpty() ? "" : cur.toks.get(cur.toks.size()-1).w;
                StringBuilder num = new StringBuilder(); int k = i;
                while (k < toks.size() && (digitsOnly(toks.get(k).w) || toks.get(k).w.equals("-"))) num.append(toks.get(k++).w);
                boolean dot = k < toks.size() && (toks.get(k).w.equals("．") || toks.get(k).w.equals("."));
                // A question starts at the first number with a full stop, or at one after a
                // question mark, closing bracket or closing quote.
                if (dot && (cur == null || prev.matches("[？?）)」”]"))) start = true;
                if (start) {
                    cur = new Doc.Block("q");
                    Matcher m = Pattern.compile("^(\\d+)").matcher(num);
                    cur.n = m.find() ? m.group(1) : "";
                    out.add(cur);
                }
            }
            // Tokens before any question number still get a block.
            if (cur == null) { cur = new Doc.Block(asQuestions ? "q" : "c"); out.add(cur); }
            addTok(cur, t);
            // A caption closes at "段）"; the next token opens a new one.
            if (!asQuestions && t.w.equals("）") && cur.text().matches("(?s).*段）$")) cur = null;
        }
        return out;
    }

    /** A footnote mark and the block it was added to. */
    private static final class Mark { final Doc.Block block; final Glyph g;
        Mark(Doc.Block b, Glyph g) { block = b; this.g = g; } }
    private final List<Mark> marks = new ArrayList<>();

    /** Within each page, footnotes and marks are paired one by one in order, and each footnote is
     *  moved after the block holding its mark (after any footnotes already there). */
    private void placeFootnotes(List<Doc.Block> ordered, List<Doc.Block> footnotes) {
        Map<Integer, List<Doc.Block>> fnByPage = new LinkedHashMap<>();
        for (var f : footnotes) fnByPage.computeIfAbsent(f.page, k -> new ArrayList<>()).add(f);
        Map<Integer, List<Mark>> marksByPage = new HashMap<>();
        for (var m : marks) marksByPage.computeIfAbsent(m.g.page, k -> new ArrayList<>()).add(m);

        for (var e : fnByPage.entrySet()) {
            List<Mark> ms = marksByPage.getOrDefault(e.getKey(), new ArrayList<>());
            // extraction order
            ms.sort((a, b) -> Integer.compare(a.g.seq, b.g.seq));
            List<Doc.Block> fs = e.getValue();
            // Surplus footnotes or marks on a page stay unpaired.
            for (int i = 0; i < fs.size() && i < ms.size(); i++) {
                var fn = fs.get(i); var owner = ms.get(i).block;
                // A footnote whose mark's block is no longer in the list stays where it was.
                if (!ordered.contains(owner)) continue;
                ordered.remove(fn);
                int at = ordered.indexOf(owner) + 1;
                while (at < ordered.size() && ordered.get(at).t.equals("fn")) at++;
                ordered.add(at, fn);
            }
        }
    }

    private void addToks(Doc.Block b, List<Token> toks) { for (var t : toks) addTok(b, t); }

    private void addTok(Doc.Block b, Token t) {
        // Marks are recorded for every non-footnote block, including ones later merged or removed.
        if (t.g.footnoteMark() && !b.t.equals("fn")) marks.add(new Mark(b, t.g));
        // The first token sets the block's page, position and size; y1 follows the last token.
        if (b.toks.isEmpty()) { b.page = t.g.page; b.y0 = t.g.y; b.x0 = t.g.x; b.size = t.g.size; }
        b.y1 = t.g.y;
        // Non-Chinese tokens never carry pinyin.
        b.toks.add(new Doc.Tok(t.w, t.han ? t.py : "", t.han));
    }

    /** A caption that is only "（见第N段）" is joined to the nearest label just above it on the same
     *  page, which becomes the caption. */
    private static void joinCaptions(List<Doc.Block> seq, List<Doc.Block> captions) {
        for (var c : new ArrayList<>(captions)) {
            // Only a bare reference, brackets optional, looks for a label above it.
            if (!c.text().matches("^[（(]?见第\\s*\\d+\\s*段[）)]?$")) continue;   // already a whole caption
            Doc.Block best = null; float bestD = Float.MAX_VALUE;
            for (var b : seq) {
                if (b == c || !b.t.equals("label") || b.page != c.page) continue;
                float d = c.y0 - b.y1;                          // label above the 见第N段
                // The label may end up to 1pt below the reference's top and at most 3.5 sizes
                // above: 28pt for 8pt type.
                if (d < -1 || d > c.size * 3.5f) continue;
                if (d < bestD) { bestD = d; best = b; }
            }
            if (best == null) continue;
            best.t = "c";
            best.toks.addAll(c.toks);            // description  见第N段）
            best.y1 = c.y1;                      // its bounds extend through the caption
            seq.remove(c); captions.remove(c); captions.add(best);
        }
    }

    /** Moves the article heading to the front, ordered by rank(): the date, title and theme of the
     *  first page, biography headings, and short labels, summaries and other small blocks of the
     *  first page. */
    private static void hoistHeader(List<Doc.Block> ordered, int firstPage) {
        List<Doc.Block> head = new ArrayList<>();
        for (var b : ordered) {
            if (b.page != firstPage) continue;
            if (b.t.equals("date") || b.t.equals("title") || b.t.equals("theme")) head.add(b);
            if (b.t.equals("h") && LIFE_HEAD.matcher(b.text()).matches()) head.add(b);
        }
        // small blocks before the body joins the heading; after it only short ones do
        boolean seenBody = false;
        for (var b : ordered) {
            if (b.t.equals("p") || b.t.equals("h")) seenBody = true;
            if (b.page == firstPage && (b.t.equals("label") || b.t.equals("summary") || b.t.equals("other"))
                    && !head.contains(b))
                if (!seenBody || b.text().length() < 80) head.add(b);
        }
        // List.sort is stable, so blocks of equal rank keep document order.
        head.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        ordered.removeAll(head);
        ordered.addAll(0, head);
    }

    /** Biography section headings: "人物故事" or "… 自述" / "… 口述". */
    private static final Pattern LIFE_HEAD = Pattern.compile("^(人物故事|.{2,30}(自述|口述))$");
    private static int rank(Doc.Block b) {
        if (b.t.equals("h") && b.text().equals("人物故事")) return 0;     // section opener
        if (b.t.equals("h") && LIFE_HEAD.matcher(b.text()).matches()) return 2;
        return switch (b.t) { case "date" -> 0; case "title" -> 1; case "theme" -> 2; default -> 3; };
    }

    /** Adds the pictures of the page range as image blocks, each next to its caption, or else at the
     *  head of the article or of its page. */
    private void addPictures(Doc doc, int from, int to) {
        List<PictureFinder.Picture> pics;
        try { pics = PictureFinder.find(pdf, from, to); } catch (IOException | RuntimeException e) { return; }
        pics.sort((a, b) -> a.page != b.page ? Integer.compare(a.page, b.page) : Float.compare(a.top, b.top));
        List<Doc.Block> blocks = doc.blocks;
        for (PictureFinder.Picture pic : pics) {
            Doc.Block img = new Doc.Block("img");
            img.img = "p" + pic.page + "-" + Math.round(pic.top) + ".jpg";
            img.page = pic.page; img.y0 = pic.top; img.y1 = pic.bottom; img.x0 = pic.left;
            doc.images.put(img.img, pic.jpeg);
            Doc.Block caption = null; float best = Float.MAX_VALUE;
            for (var b : blocks) {
                // a caption or label in the picture's column, just below or just above it
                if (!(b.t.equals("c") || b.t.equals("label"))) continue;
                if (b.page != pic.page || b.x0 < pic.left - 20 || b.x0 > pic.right) continue;
                // y0 is the first glyph's y, so the block's size is subtracted to approximate its
                // top.
                float below = b.y0 - b.size - pic.bottom;   // gap when the block sits below the picture
                float above = pic.top - b.y1;               // gap when it sits above
                float gap = Math.min(Math.abs(below), Math.abs(above));
                // Overlap of up to 6pt is allowed, and the nearest block under 60pt away wins.
                if (!(below > -6 || above > -6) || !(gap < 60) || !(gap < best)) continue;
                best = gap; caption = b;
            }
            int at;
            if (caption != null) at = blocks.indexOf(caption);
            else if (pic.page == from) {
                // a captionless picture on the first page goes right after the heading
                at = 0;
                while (at < blocks.size() && List.of("date","title","theme","img").contains(blocks.get(at).t)) at++;
            } else {
                // otherwise before the first block of its page that starts below the picture's top
                at = -1;
                for (int i = 0; i < blocks.size() && at < 0; i++) {
                    var b = blocks.get(i);
                    if (b.page == pic.page && !b.t.equals("img") && b.y0 > pic.top) at = i;
                }
                if (at < 0) {   // nothing below it: after the last block of its page or an earlier one
                    at = blocks.size();
                    for (int i = 0; i < blocks.size(); i++) if (blocks.get(i).page > 0 && blocks.get(i).page <= pic.page) at = i + 1;
                }
            }
            // blocks is doc.blocks, so each image shifts later positions; pictures are sorted by
            // page and top so they stay in that order.
            blocks.add(at, img);
        }
        addCoverPicture(doc, from);
    }

    /** When the text mentions the cover (封面), the largest picture of page 1 is added before the
     *  block describing it, or at the end. */
    private void addCoverPicture(Doc doc, int from) {
        // A range starting at page 1 has already had page 1's pictures added by addPictures.
        if (from <= 1) return;
        // the description is the first non-question block mentioning the cover, preferring one that
        // contains "图片描述"
        Doc.Block description = null;
        boolean mentioned = false;
        for (var b : doc.blocks) {
            String t = b.text();
            if (!t.contains("封面")) continue;
            mentioned = true;
            // The first non-question block mentioning the cover is taken, unless a later one
            // contains "图片描述".
            if (!b.t.equals("q") && (description == null || t.contains("图片描述"))) description = b;
        }
        if (!mentioned) return;
        List<PictureFinder.Picture> pics;
        try { pics = PictureFinder.find(pdf, 1, 1); } catch (IOException | RuntimeException e) { return; }
        PictureFinder.Picture cover = null;
        for (var p : pics) if (cover == null
                || (p.bottom - p.top) * (p.right - p.left) > (cover.bottom - cover.top) * (cover.right - cover.left))
            cover = p;   // the largest picture on page 1
        if (cover == null) return;
        Doc.Block img = new Doc.Block("img");
        img.img = "cover.jpg"; img.page = 1;
        doc.images.put(img.img, cover.jpeg);
        int at = description != null ? doc.blocks.indexOf(description) : doc.blocks.size();
        doc.blocks.add(at, img);
    }

    public static Doc parseFile(File f, int from, int to, Cedict dict) throws IOException {
        try (var d = PDDocument.load(f)) {
            var p = new JournalParser(d, dict);
            // The end page is capped at the page count; the start page is used as given.
            return p.parse(from, Math.min(to, p.pageCount()), f.getName());
        }
    }
}
