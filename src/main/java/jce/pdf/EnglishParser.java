package jce.pdf;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.model.Doc;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Extracts English articles from an English workbook PDF and pairs them with a
 * Chinese {@link Doc} through shared block keys (title / date / song / para N /
 * question N-M / heading N).
 *
 * <p>{@link #VERSION} is stored under {@link #VERSION_KEY} in every article map.
 *
 * <p>Structure is read from rendering alone: the English body runs in Mulberry;
 * the title is the oversized line on an article's first page, followed by a
 * "DATE-DATE" line; paragraph numbers are small DemiBold digits starting a line;
 * questions are Knoll lines opening with "NN." or an "NN-NN." range; uppercase
 * DemiBold lines slightly below body size are headings.
 */
public final class EnglishParser {
    public static final String VERSION_KEY = "_v";
    public static final String VERSION = "2";

    private EnglishParser() {}

    /** One English article: ordered page-flowed text under stable block keys. */
    public static final class Article {
        public int from, to;                        // PDF page span, 1-based
        public final Map<String, String> text = new LinkedHashMap<>();
        @Override public String toString() {
            return "pages " + from + "-" + to + " " + text.get("title");
        }
    }

    // 01-03.  |  01.
    private static final Pattern QUESTION = Pattern.compile("^(\\d+(?:-\\d+)?)\\.\\s*(.*)");
    private static final Pattern PARA_NUM = Pattern.compile("^(\\d+)\\s*(.*)");

    /**
     * The English workbook file name for a Chinese file name, or null. Prefers an
     * embedded yyyymm (20YYMM...), else derives it from a month abbreviation plus
     * a 2-digit year anywhere in the name, e.g.
     * {@code w_C_Nov_25.pdf} → {@code w_E_202511.pdf}.
     */
    public static String englishNameFor(String chineseName) {
        String zh = chineseName == null ? "" : chineseName;
        // Any six digits starting with 20 win; the month part is not checked here.
        Matcher m = Pattern.compile("(20\\d{4})").matcher(zh);
        if (m.find()) return "w_E_" + m.group(1) + ".pdf";
        // The lookahead rejects a four-digit year, so "Nov_2025" matches nothing here and the
        // method returns null.
        m = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*[ _-]?(\\d{2})(?!\\d)").matcher(zh);
        if (m.find()) {
            // Each abbreviation sits at a multiple of three in the string, e.g. "nov" at index 30
            // gives 30 / 3 + 1 = 11.
            int mm = "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(m.group(1).toLowerCase()) / 3 + 1;
            return String.format("w_E_20%s%02d.pdf", m.group(2), mm);
        }
        return null;
    }

    private static final String[] MONTHS = {"January","February","March","April","May","June","July","August","September","October","November","December"};

    /** English month heading for a filename with embedded yyyymm, e.g.
     *  {@code w_E_202511.pdf → "November 2025"}, or null. */
    public static String monthOf(String englishName) {
        Matcher m = Pattern.compile("(20\\d{2})(\\d{2})").matcher(englishName == null ? "" : englishName);
        if (!m.find()) return null;
        int mo = Integer.parseInt(m.group(2));
        // A month outside 1..12, e.g. "202513", yields null.
        return mo >= 1 && mo <= 12 ? MONTHS[mo - 1] + " " + m.group(1) : null;
    }

    /**
     * Scan every article in the PDF and pick the one that matches the Chinese
     * document by overlap: it must carry at least three quarters of the Chinese
     * paragraph/question keys and, when the Chinese cites three or more verses,
     * share at least two thirds of them. Among those the article with the most
     * shared keys and verses wins. Returns null when no article qualifies.
     */
    public static Article find(File pdf, Doc zh) throws IOException {
        // The score must exceed zero, so an article sharing no numbered block and no verse is
        // never picked.
        Article best = null; int bestSc = 0;
        // Only p: and q: keys count toward coverage; with none, the coverage test passes trivially
        // and the score alone decides.
        int zq = 0; for (Doc.Block b : zh.blocks) if (numbered(key(b, zh))) zq++;
        Set<String> zverse = new HashSet<>();
        for (Doc.Block b : zh.blocks) if ("p".equals(b.t)) zverse.addAll(verses(b.text()));
        for (Article a : read(pdf)) {
            int shared = 0; Set<String> everse = new HashSet<>();
            for (Doc.Block b : zh.blocks) {
                String k = key(b, zh);
                if (!numbered(k)) continue;
                String e = lookup(a.text, k); if (e == null) continue;
                shared++;
                if ("p".equals(b.t)) everse.addAll(verses(e));
            }
            Set<String> inter = new HashSet<>(zverse); inter.retainAll(everse);
            // verse agreement is only required when the Chinese cites at least three verses
            boolean verseOk = zverse.size() < 3 || inter.size() * 3 >= zverse.size() * 2;
            // A shared verse weighs twice a shared block.
            int sc = shared + 2 * inter.size();
            // e.g. 8 Chinese numbered blocks need 6 in the article (24 >= 24). A tie keeps the
            // earlier article because the comparison is strict.
            if (shared * 4 >= zq * 3 && verseOk && sc > bestSc) { bestSc = sc; best = a; }
        }
        return best;
    }

    private static boolean numbered(String k) { return k != null && (k.startsWith("p:") || k.startsWith("q:")); }

    private static final Pattern VERSE = Pattern.compile("(\\d+):(\\d+)");
    /**
     * Only chapter:verse pairs are kept, so "Titus 1:4" and "John 1:4" count as the same verse.
     */
    private static Set<String> verses(String s) {
        Set<String> out = new HashSet<>();
        Matcher m = VERSE.matcher(s);
        while (m.find()) out.add(m.group(1) + ":" + m.group(2));
        return out;
    }

    /**
     * English text for a Chinese block key. A bare {@code q:N} without an exact
     * match falls back to the first English question whose range starts at N
     * ("q:N-M").
     */
    public static String lookup(Map<String, String> en, String key) {
        if (key == null) return null;
        String t = en.get(key);
        if (t == null && key.startsWith("q:")) {
            for (Map.Entry<String, String> e : en.entrySet())
                if (e.getKey().startsWith(key + "-")) return e.getValue();
        }
        return t;
    }

    /**
     * Stable cross-language key per block so a paired English article lines up
     * with the Chinese article wherever both have that block.
     * null = no English counterpart expected.
     */
    public static String key(Doc.Block b, Doc d) {
        switch (b.t == null ? "" : b.t) {
            case "title": return "title";
            case "date":  return "date";
            case "theme": return "theme";
            case "label": {                              // song / focus labels
                // Whitespace is stripped first, so spaced-out labels still match.
                String s = b.text().replaceAll("\\s", "");
                if (s.matches("唱诗第\\d+首")) return "song";
                if (s.equals("中心思想")) return "focus:label";
                return null;                            // other labels: no EN part
            }
            case "summary": case "other": {               // title line right after its label
                int i = d.blocks.indexOf(b);
                // The previous block's key is computed recursively, so a title line is keyed only
                // when it directly follows its label.
                String prev = i > 0 ? key(d.blocks.get(i - 1), d) : null;
                if ("song".equals(prev)) return "song:title";
                if ("focus:label".equals(prev)) return "focus";
                return null;
            }
            case "p": return b.n != null && !b.n.isEmpty() ? "p:" + b.n : null;
            case "q": // "5、6", "5–6" and "5,6" all become "5-6"
                return b.n != null && !b.n.isEmpty()
                        ? "q:" + b.n.replace('–', '-').replace('、', '-').replace(',', '-') : null;
            case "h": {                                  // keyed by position among headings
                int n = 0;
                // Headings are numbered from 0 in document order, matching the h:N counter
                // assigned in fill.
                for (Doc.Block x : d.blocks) { if (x == b) return "h:" + n; if ("h".equals(x.t)) n++; }
                return null;
            }
            default:  return null;
        }
    }

    /** A rendered line: position, font and size of its first glyph, and its text. */
    private static final class Line {
        int page; float x, y; float size; String font; StringBuilder text = new StringBuilder();
        boolean numStart;   // first glyph is a digit (could be a paragraph number)
    }

    public static List<Article> read(File pdf) throws IOException {
        int pages;
        List<Glyph> all;
        try (PDDocument d = PDDocument.load(pdf)) {
            pages = d.getNumberOfPages();
            all = GlyphExtractor.extract(d, 1, pages);
        }
        float body = bodySize(all);
        List<Line> lines = lines(all, body);

        // title opener: the first line on a page clearly larger than body text
        Map<Integer, Line> openers = new HashMap<>();
        // e.g. an 11-point body needs a line above 19.8 points; only the first such line per page
        // is kept.
        for (Line l : lines)
            if (l.size > body * 1.8f && !openers.containsKey(l.page)) openers.put(l.page, l);

        List<Article> arts = new ArrayList<>();
        List<Integer> pageList = new ArrayList<>(openers.keySet());
        // HashMap keys come unordered, so pages are sorted before spans are built.
        pageList.sort(null);
        for (int i = 0; i < pageList.size(); i++) {
            Article a = new Article();
            a.from = pageList.get(i);
            // Each article ends on the page before the next opener; the last runs to the final
            // page.
            a.to = i + 1 < pageList.size() ? pageList.get(i + 1) - 1 : pages;
            fill(a, lines, body);
            // Articles without any question block are dropped.
            if (a.text.keySet().stream().anyMatch(k -> k.startsWith("q:"))) arts.add(a);
        }
        return arts;
    }

    private static void fill(Article a, List<Line> lines, float body) {
        StringBuilder title = new StringBuilder(), para = null, quest = null, theme = new StringBuilder();
        StringBuilder focus = null, head = null; String paraKey = null, questKey = null, focusKey = null;
        Line lastQ = null, lastSide = null, lastH = null;
        int h = 0;
        // The body column's left edge: the sidebar shares the body font but sits left of it.
        float first = Float.MAX_VALUE, bodyX = 0;
        // The body starts at the first body-size Mulberry line or paragraph-number line. If the
        // opening page has neither, bodyX stays 0 and first stays at MAX_VALUE: the sidebar test
        // is skipped and every other opening-page line goes to the theme.
        for (Line l : lines) if (l.page == a.from && (l.font.contains("Mulberry") && Math.abs(l.size - body) < 1.2f
                || l.numStart && l.size < body * 0.8f && l.font.contains("DemiBold"))) { first = l.y; bodyX = l.x; break; }
        for (Line l : lines) {
            if (l.page < a.from || l.page > a.to) continue;
            String s = l.text.toString().trim();
            if (s.isEmpty()) continue;
            boolean bodyLine = l.font.contains("Mulberry") && Math.abs(l.size - body) < 1.2f;
            // Opening page: oversized lines are the title, the date line is kept,
            // lines well left of the body column form the sidebar (song / focus),
            // and lines above the first body line form the theme.
            if (l.page == a.from && l.size > body * 1.8f) { append(title, s); continue; }
            if (l.page == a.from) {
                // putIfAbsent keeps the first date line.
                if (s.matches("[A-Z]+ \\d+\\s*[-–]\\s*(?:[A-Z]+ )?\\d+, \\d{4}")) { a.text.putIfAbsent("date", clean(s)); continue; }
                if (bodyX > 0 && l.x < bodyX - 40) {     // the sidebar column
                    // A new SONG or FOCUS label flushes the previous sidebar block before starting
                    // its own.
                    if (s.matches("SONG \\d+")) { put(a, focusKey, focus); a.text.put("song", s); focusKey = "song:title"; focus = new StringBuilder(); }
                    else if (s.equals("FOCUS")) { put(a, focusKey, focus); a.text.put("focus:label", s); focusKey = "focus"; focus = new StringBuilder(); }
                    else if (focus != null && lastSide != null && l.y > lastSide.y && l.y - lastSide.y < l.size * 2) append(focus, s);
                    else continue;
                    // Reached only for a label or a continuation; unrelated sidebar lines were
                    // skipped above without moving lastSide.
                    lastSide = l; continue;
                }
                // y grows downward, so a smaller y is higher on the page.
                if (l.y < first - 1) { append(theme, s); continue; }       // themed header above the body
            }
            // On later pages, running song, focus and date lines are skipped rather than read as
            // body.
            if (s.matches("SONG \\d+|FOCUS|[A-Z]+ \\d+\\s*[-–]\\s*(?:[A-Z]+ )?\\d+, \\d{4}")) continue;
            // e.g. with an 11-point body the number must be under 8.8 points; a new number flushes
            // the previous paragraph and ends any heading merge.
            if (l.numStart && l.size < body * 0.8f && l.font.contains("DemiBold")) {
                Matcher m = PARA_NUM.matcher(s);
                if (m.find()) { put(a, paraKey, para); paraKey = "p:" + m.group(1); para = new StringBuilder(m.group(2)); head = null; continue; }
            }
            if (bodyLine) {
                if (para == null) { paraKey = "p:1"; para = new StringBuilder(); }       // text before the first number folds into p:1
                append(para, s); head = null; continue;
            }
            // e.g. with an 11-point body, question lines run from 7.92 to 10.12 points.
            if (l.font.contains("Knoll") && l.size > body * 0.72f && l.size < body * 0.92f) {
                // A new question starts with "NN." or "NN-NN." in a medium or
                // demibold face; a line just below the last question line on the
                // same page continues it.
                Matcher q = QUESTION.matcher(s);
                // Regular-weight Knoll lines that start with digits do not open a question.
                if (q.find() && (l.font.contains("Medium") || l.font.contains("DemiBold"))) {
                    put(a, questKey, quest); questKey = "q:" + q.group(1); quest = new StringBuilder(q.group(2));
                    lastQ = l; continue;
                }
                // Continuation holds only within 1.6 line heights below the last question line,
                // e.g. under 14.4 units for a 9-point line.
                if (lastQ != null && l.page == lastQ.page && l.y > lastQ.y && l.y - lastQ.y < l.size * 1.6f)
                    { append(quest, s); lastQ = l; continue; }
            }
            // e.g. with an 11-point body, headings run 9.01 to 11.01 points, all capitals with at
            // least one letter, and only after the first paragraph has started.
            if (para != null && l.font.contains("DemiBold") && Math.abs(l.size - body * 0.91f) < 1.0f
                    && s.equals(s.toUpperCase()) && s.chars().anyMatch(Character::isLetter)) {
                // a heading can wrap onto a 2nd line: merge while the next line
                // follows closely on the same page, else start a new heading block
                if (head != null && lastH != null && l.page == lastH.page
                        && l.y - lastH.y < l.size * 1.6f) append(head, s);
                else { head = new StringBuilder(s); a.text.put("h:" + (h++), ""); }
                // Re-put on every wrapped line so the stored heading is always the merged text; a
                // LinkedHashMap keeps the key where it was first inserted.
                a.text.put("h:" + (h - 1), clean(head.toString())); lastH = l;
            }
        }
        // Paragraphs and questions are stored only when flushed, so the last open one of each is
        // stored here.
        put(a, paraKey, para); put(a, questKey, quest);
        // The title and theme are inserted last, after the body keys, in the map's order.
        if (title.length() > 0) a.text.put("title", clean(title.toString()));
        put(a, focusKey, focus); if (theme.length() > 0) a.text.put("theme", clean(theme.toString()));
        a.text.put(VERSION_KEY, VERSION);
    }

    /**
     * An existing key is never overwritten, so the first block flushed under a key is kept; a null
     * key or builder is ignored.
     */
    private static void put(Article a, String key, StringBuilder sb) {
        if (key != null && sb != null && !a.text.containsKey(key)) a.text.put(key, clean(sb.toString()));
    }

    private static void append(StringBuilder sb, String s) {
        int n = sb.length(); if (n == 0) { sb.append(s); return; }
        // s must be non-empty; every caller passes a trimmed non-empty line.
        char last = sb.charAt(n - 1), first = s.charAt(0);
        // A line-break hyphen between letters before a lowercase letter is removed;
        // lines ending or starting with an em dash are joined without a space.
        if (last == '-' && n > 1 && Character.isLetter(sb.charAt(n - 2)) && Character.isLowerCase(first)) sb.setLength(n - 1);
        else if (last != '—' && first != '—') sb.append(' ');
        sb.append(s);
    }

    private static String clean(String s) {
        // NFKC folds compatibility forms such as the "ﬁ" ligature into plain letters before
        // whitespace runs collapse to one space.
        return Normalizer.normalize(s, Normalizer.Form.NFKC).replaceAll("\\s+", " ").trim();
    }

    private static float bodySize(List<Glyph> glyphs) {
        Map<Float, Integer> freq = new HashMap<>();
        // Sizes are rounded to the nearest half point, e.g. 10.96 becomes 11.0, so tiny variations
        // pool together.
        for (Glyph g : glyphs) if (g.font.contains("Mulberry")) freq.merge(Math.round(g.size * 2f) / 2f, 1, Integer::sum);
        // Defaults to 11 when no Mulberry glyph exists.
        return freq.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(11f);
    }

    private static List<Line> lines(List<Glyph> glyphs, float body) {
        List<Line> out = new ArrayList<>();
        Line cur = null; Glyph prev = null;
        for (Glyph g : glyphs) {
            boolean ws = g.ch.isBlank();
            // A new line starts on a page change, a baseline shift over half the larger size, or a
            // jump back left by more than a glyph size; whitespace never breaks a line.
            if (cur != null && prev != null && !ws && (g.page != prev.page
                    || Math.abs(g.y - prev.y) > Math.max(prev.size, g.size) * 0.5f
                    || g.x < prev.x - prev.size)) cur = null;          // new line / column
            if (cur == null) {
                // Leading whitespace is dropped.
                if (ws) { prev = g; continue; }
                cur = new Line(); cur.page = g.page; cur.x = g.x; cur.y = g.y; cur.size = g.size; cur.font = g.font;
                cur.numStart = Character.isDigit(g.c()); out.add(cur);
            } else if (!ws && prev != null && !prev.ch.isBlank() && g.x - prev.right() > g.size * 0.120f)
                cur.text.append(' '); // wide glyph gap = word space
            if (ws) {
                // Runs of whitespace glyphs collapse to a single space.
                if (cur.text.length() > 0 && cur.text.charAt(cur.text.length() - 1) != ' ') cur.text.append(' ');
            } else cur.text.append(g.ch);
            prev = g;
        }
        return out;
    }


    /**
     * Aligns Chinese and English sentences by dynamic programming over 1-1, 1-2,
     * 2-1, 1-3, 3-1, 2-2, 1-0 and 0-1 beads; returns, per Chinese sentence, the
     * indices of the English sentences linked to it.
     */
    public static List<List<Integer>> align(List<String> zh, List<String> en) {
        int n = zh.size(), m = en.size();
        List<List<Integer>> links = new ArrayList<>();
        for (int i = 0; i < n; i++) links.add(new ArrayList<>());
        if (n == 0 || m == 0) return links;
        double zlen = 0, elen = 0;
        for (String s : zh) zlen += s.length();
        for (String s : en) elen += s.length();
        // English characters per Chinese character; Math.max guards an all-empty Chinese side.
        double avg = elen / Math.max(1, zlen);
        final int[][] moves = {{1,1},{1,2},{2,1},{1,3},{3,1},{2,2},{1,0},{0,1}};
        // A 1-1 bead is free; skipping a sentence costs most.
        final double[] pen   = {0,    .3,  .3,   1.2, 1.2,  2,    2.5, 2.5};
        double[][] best = new double[n + 1][m + 1];
        int[][] back = new int[n + 1][m + 1];
        // MAX_VALUE marks cells not yet reached.
        for (double[] b : best) Arrays.fill(b, Double.MAX_VALUE);
        best[0][0] = 0;
        // Every move advances i or j, so scanning cells in row-major order finalises each cell
        // before it is relaxed from.
        for (int i = 0; i <= n; i++)
            for (int j = 0; j <= m; j++) {
                if (best[i][j] == Double.MAX_VALUE) continue;
                for (int k = 0; k < moves.length; k++) {
                    int i2 = i + moves[k][0], j2 = j + moves[k][1];
                    if (i2 > n || j2 > m) continue;
                    double c = best[i][j] + pen[k]
                            + beadCost(String.join("", zh.subList(i, i2)),
                                       String.join(" ", en.subList(j, j2)), avg);
                    if (c < best[i2][j2]) { best[i2][j2] = c; back[i2][j2] = k; }
                }
            }
        // The 1-0 and 0-1 moves make every cell reachable, so backtracking from (n, m) always
        // reaches (0, 0).
        int i = n, j = m;
        while (i > 0 || j > 0) {
            int k = back[i][j], pi = i - moves[k][0], pj = j - moves[k][1];
            // A 1-0 or 0-1 bead leaves an empty range on one side, so an unmatched sentence gets
            // no links; a 2-2 bead links both Chinese sentences to both English ones.
            for (int a = pi; a < i; a++) for (int b = pj; b < j; b++) links.get(a).add(b);
            i = pi; j = pj;
        }
        return links;
    }

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private static double beadCost(String zh, String en, double avg) {
        // A bead with an empty side costs only its move penalty.
        if (zh.isEmpty() || en.isEmpty()) return 0;
        // e.g. 110 English characters against 40 Chinese at avg 2.5: expected 100, cost 3 ×
        // |ln(111/101)| ≈ 0.28.
        double c = 3 * Math.abs(Math.log((en.length() + 1) / (zh.length() * avg + 1)));
        Set<String> zn = new HashSet<>(), en2 = new HashSet<>();
        Matcher m = NUMBER.matcher(zh); while (m.find()) zn.add(m.group());
        m = NUMBER.matcher(en); while (m.find()) en2.add(m.group());
        if (!zn.isEmpty() && !en2.isEmpty()) {
            Set<String> both = new HashSet<>(zn); both.retainAll(en2);
            // A shared number lowers the cost by 1.5; numbers on both sides with none in common,
            // or on only one side, add 1.
            c += both.isEmpty() ? 1 : -1.5;
        } else if (!zn.isEmpty() || !en2.isEmpty()) c += 1;
        // A question mark on one side only, fullwidth or ASCII on the Chinese side, adds 0.8.
        if ((zh.contains("？") || zh.contains("?")) != en.contains("?")) c += .8;
        return c;
    }

    /**
     * Split English text into sentences, treating a source-citation parenthetical
     * — "(Read Titus 1:4)" — as part of the sentence it ends (taken together
     * with any closing period and quotes after it). Parens with no digit are not
     * citations and are left alone.
     */
    public static List<String> sentences(String t) {
        List<String> out = new ArrayList<>();
        int start = 0, n = t.length(), depth = 0;   // skip punctuation inside ( … ) — e.g. "(John 1.1)"
        for (int i = 0; i < n; i++) {
            char c = t.charAt(i);
            // An unmatched ')' never drives the depth below 0.
            if (c == '(') depth++; else if (c == ')') depth = Math.max(0, depth - 1);
            if (depth > 0) continue;
            if (c != '.' && c != '?' && c != '!') continue;
            int j = i + 1;
            while (j < n && "”’\")".indexOf(t.charAt(j)) >= 0) j++;        // closing quotes/bracket
            // A mark ends a sentence only at the end of the text or before a space followed by a
            // capital or an opening quote or bracket, so "3.5" and "e.g. the" do not split.
            if (j < n && (t.charAt(j) != ' '
                    || j + 1 < n && !Character.isUpperCase(t.charAt(j + 1)) && "(“‘\"".indexOf(t.charAt(j + 1)) < 0))
                continue; // no boundary inside a token or before a lowercase word
            int k = j;
            while (k < n && t.charAt(k) == ' ') k++;
            if (k < n && t.charAt(k) == '(') {                             // ( … digit … ) right after the mark
                int close = t.indexOf(')', k);
                // e.g. "…grace. (Read Titus 1:4) Next" keeps "(Read Titus 1:4)" with "…grace.";
                // the cite must close within 80 characters and hold a digit.
                if (close > 0 && close - k < 80 && t.substring(k, close).matches("\\((?:Read |See )?[^()]*\\d[^()]*")) {
                    j = close + 1;
                    while (j < n && ".”’".indexOf(t.charAt(j)) >= 0) j++;  // closing mark after the cite
                }
            }
            out.add(t.substring(start, j).trim());
            // Jumping past the cite means its parentheses are never seen by the depth counter.
            start = j; i = j - 1;                                          // continue scanning from after the mark
        }
        // Trailing text with no closing mark still forms a sentence.
        if (start < n && !t.substring(start).isBlank()) out.add(t.substring(start).trim());
        return out;
    }
}
