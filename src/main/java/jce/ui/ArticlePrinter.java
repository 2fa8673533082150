package jce.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jce.model.Doc;

/**
 * Prints a study file.
 *
 * The article is laid out once as a tall strip on {@link WordView}, so its
 * wrapping, fonts and pinyin spacing are what is on screen. Printing then cuts
 * that strip into page-height slices and scales it to the printable width.
 *
 * Where possible a page ends at the last break the view reports
 * ({@link WordView#pageBreaks()}) inside the page, so cuts fall between lines.
 */
public class ArticlePrinter implements Printable {

    /** Width of the laid-out strip, in points, before scaling to paper. */
    static final int WIDTH = 720;

    /** Room reserved at the foot of each page for the page number. */
    private static final int FOOTER = 26;

    private final Doc doc;
    private final WordView view = new WordView();
    private List<int[]> pages;                 // {from, to} slices in strip space
    private double pagesFor = -1;

    public ArticlePrinter(Doc doc) {
        this.doc = doc;
        view.setBackground(Color.WHITE);
        view.setBaseSize(20);
        // The width is fixed before the content goes in; the height of 10 is only a placeholder
        // until the preferred height is read just below.
        view.setSize(WIDTH, 10);
        view.setContent(doc, withNotes(doc), null);
        view.setSize(WIDTH, view.getPreferredSize().height);
    }

    /**
     * The article as it should print: the saved blocks with every non-empty note
     * inserted after its numbered paragraph, and any note whose paragraph isn't
     * found appended at the end.
     */
    static List<Doc.Block> withNotes(Doc d) {
        Map<String, String> left = new LinkedHashMap<>();
        // Blank notes are dropped here, so a note box that was opened but never filled in prints
        // nothing. The linked map keeps leftover notes in saved order.
        for (Map.Entry<String, String> e : d.notes.entrySet())
            if (!e.getValue().trim().isEmpty()) left.put(e.getKey(), e.getValue());
        List<Doc.Block> out = new ArrayList<>();
        for (Doc.Block b : d.blocks) {
            out.add(b);
            // The note is removed once placed, so it follows only the first "p" block with that
            // number. Whatever is still in the map afterwards had no matching paragraph.
            if ("p".equals(b.t) && left.containsKey(b.n)) addNote(out, b.n, left.remove(b.n));
        }
        for (Map.Entry<String, String> e : left.entrySet()) addNote(out, e.getKey(), e.getValue());
        return out;
    }

    /**
     * Each Han character is its own piece. A run of other non-space characters takes its trailing
     * spaces with it. Any remaining run of whitespace is a piece of its own. For example "我 am ok"
     * gives "我", " ", "am ", "ok".
     */
    private static final Pattern PIECE = Pattern.compile(
            "\\p{IsHan}|[^\\p{IsHan}\\s]+\\s*|\\s+");

    /**
     * Add a note heading followed by one block per non-blank line of the note;
     * the last line block is tagged "last".
     */
    private static void addNote(List<Doc.Block> out, String n, String text) {
        Doc.Block h = new Doc.Block("noteh");
        h.toks.add(new Doc.Tok("Note \u2014 paragraph " + n, "", false));
        out.add(h);
        List<Doc.Block> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            Doc.Block b = new Doc.Block("note");
            Matcher m = PIECE.matcher(line.trim());
            while (m.find()) b.toks.add(new Doc.Tok(m.group(), "", false));
            lines.add(b);
        }
        // The heading is added before this check, so a text with no non-blank line leaves a
        // heading with nothing under it.
        if (lines.isEmpty()) return;
        lines.get(lines.size() - 1).n = "last";
        out.addAll(lines);
    }

    public int pageCount(PageFormat format) {
        return pages(format).size();
    }

    /** Slices of the strip that fit one sheet, recomputed when the paper changes. */
    private List<int[]> pages(PageFormat format) {
        double scale = format.getImageableWidth() / WIDTH;
        // The cache key is the page height in strip units. Paper of another shape, turned paper
        // included, misses the cache and re-slices; the same shape at another size slices alike.
        if (pages != null && pagesFor == format.getImageableHeight() / scale) return pages;

        // This is the page height in strip units, less the footer band. For example, a 468 by 648
        // imageable area gives a scale of 0.65, then 648 / 0.65 = 996.9, truncated to 996, minus
        // 26 = 970.
        int pageH = (int) (format.getImageableHeight() / scale) - FOOTER;
        TreeSet<Integer> breaks = view.pageBreaks();
        int total = view.getHeight();

        pages = new ArrayList<>();
        for (int from = 0; from < total; ) {
            int limit = from + pageH;
            int to;
            if (limit >= total) {
                to = total;
            } else {
                Integer b = breaks.floor(limit);
                // With no reported break after `from`, the cut falls hard at the limit, so every
                // slice still moves forward.
                to = (b == null || b <= from) ? limit : b;
            }
            pages.add(new int[]{from, to});
            from = to;
        }
        pagesFor = format.getImageableHeight() / scale;
        return pages;
    }

    @Override
    public int print(Graphics graphics, PageFormat format, int page) {
        List<int[]> sheets = pages(format);
        if (page >= sheets.size()) return Printable.NO_SUCH_PAGE;

        double scale = format.getImageableWidth() / WIDTH;
        // This must match the pageH computed in pages(), or the footer would drift from the slice
        // edge.
        int pageH = (int) (format.getImageableHeight() / scale) - FOOTER;
        Graphics2D g = (Graphics2D) graphics.create();
        g.translate(format.getImageableX(), format.getImageableY());
        g.scale(scale, scale);

        int[] slice = sheets.get(page);
        Graphics2D clip = (Graphics2D) g.create();
        // Clip to the slice height first, then shift the strip up, so only this slice lands at the
        // top of the sheet.
        clip.clipRect(0, 0, WIDTH, slice[1] - slice[0]);
        clip.translate(0, -slice[0]);
        view.print(clip);
        clip.dispose();

        // A quiet footer, so a saved or printed page is still identifiable.
        g.setFont(new Font(Fonts.CHINESE, Font.PLAIN, 11));
        g.setColor(WordView.MUTED);
        String foot = doc.title + "     " + (page + 1) + " / " + sheets.size();
        // The footer is right-aligned 18 units from the strip edge. Its baseline sits 6 units
        // above the bottom of the FOOTER band under the slice area.
        g.drawString(foot, WIDTH - 18 - g.getFontMetrics().stringWidth(foot), pageH + FOOTER - 6);

        g.dispose();
        return Printable.PAGE_EXISTS;
    }
}
