package jce.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jce.model.Doc;

/**
 * The reading page. Lays the parallel text out token by token, with each
 * word's pinyin and English gloss centred above its Chinese characters.
 */
public class WordView extends JComponent implements Scrollable {

    public interface Listener {
        void wordClicked(String word);      // toggle one word
        void refClicked(int ref);           // open a scripture verse
        void editGloss(String word);        // edit the English gloss for every use of this word
        void resetGloss(String word);       // drop the edit, dictionary English again
        /** Join this word with the one following it (re-segment). */
        default void joinNext(Doc.Tok t) { }
        /** Split this word into one box per character. */
        default void split(Doc.Tok t) { }
        /** @return true to offer the word-editing commands above. */
        default boolean canEditWords() { return false; }
        /** Offer a translation of just this sentence. */
        default void sentence(Doc.Block b, Doc.Tok t) { }
        /** Let the paragraph whose number was right-clicked carry a note. */
        default void paragraphNote(Doc.Block b) { }
    }

    // Palette.
    static final Color INK       = new Color(0x1B2422);
    static final Color MUTED     = new Color(0x6A7672);
    static final Color JADE      = new Color(0x1D6B57);
    static final Color JADE_SOFT = new Color(0xE3F0EB);
    static final Color LINK      = new Color(0x1F5FA8);
    static final Color SEAL      = new Color(0xA8322B);
    static final Color RULE      = new Color(0xDFE4E1);
    static final Color Q_BG      = new Color(0xF1F4F8);   // Quote
    static final Color C_BG      = new Color(0xEEF6F1);   // Chorus
    static final Color HL        = new Color(0xFFF4C2);
    static final Color PAPER     = new Color(0xFCFCFA);
    static final Color NOTE_BG   = new Color(0xFFFBE8);   // the box behind a section note
    static final Color NOTE_EDGE = new Color(0xE2D08C);
    // The three ink colours, settable from Settings.
    static Color zhInk = new Color(jce.Settings.colorZh());
    static Color pyInk = new Color(jce.Settings.colorPy());
    static Color enInk = new Color(jce.Settings.colorEn());

    public static void setColors(Color zh, Color py, Color en) {
        zhInk = zh; pyInk = py; enInk = en;
    }

    private Doc doc;
    private List<Doc.Block> blocks = Collections.emptyList();
    private Set<Doc.Block> highlighted = new HashSet<>();
    private Listener listener;
    private int baseSize = 20;

    /** One placed token. r.y is the top of its English row; pinyin and Chinese follow below, centred on the same x. */
    private static final class Item {
        Doc.Tok tok;
        Rectangle r;          // hit area
        Font zh, py, en;
        int enY, pyY, zhY;
        Color zhColor;
        boolean showEn;
    }

    /**
     * A non-word thing drawn on the page: a background, a rule, a picture or
     * a gutter number.
     */
    private static final class Deco {
        String kind;          // q, c, hl, rule, theme, note, fn, img, num
        Rectangle r;
        String text;          // number for "num", picture id for "img"
        Font font;
        Color color;
        Deco(String kind, Rectangle r, String text, Font f, Color c) {
            this.kind = kind; this.r = r; this.text = text; font = f; color = c;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final List<Deco> decos = new ArrayList<>();
    private int laidOutWidth = -1;
    private int prefHeight = 100;

    public WordView() {
        setOpaque(true);
        setBackground(PAPER);
        // A non-null tooltip text registers the component with the ToolTipManager, so
        // getToolTipText(MouseEvent) is consulted.
        setToolTipText("");
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Wrapping depends on width, so a resize forces a relayout.
                if (getWidth() != laidOutWidth) {
                    relayout();
                    revalidate();
                    repaint();
                }
            }
        });
        MouseAdapter m = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                Item it = itemAt(e.getX(), e.getY());
                if (it != hover) { hover = it; repaint(); }
                setCursor(it != null && (it.tok.word || it.tok.r >= 0)
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
            }
            @Override public void mouseExited(MouseEvent e) { hover = null; repaint(); }
            @Override public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms report
                // it at different moments.
                if (e.isPopupTrigger()) popup(e);
            }
            @Override public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) { popup(e); return; }
                if (!SwingUtilities.isLeftMouseButton(e) || listener == null) return;
                Item it = itemAt(e.getX(), e.getY());
                if (it == null) return;
                // A bare click on a scripture reference opens it; Ctrl+click
                // toggles the word's English instead.
                boolean ref = it.tok.r >= 0 && !e.isControlDown();
                if (ref) {
                    listener.refClicked(it.tok.r);
                } else if (it.tok.word) {
                    listener.wordClicked(it.tok.w);
                }
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    private Item hover;

    /** The context menu for a right-clicked paragraph number or word. */
    private void popup(MouseEvent e) {
        // A right-click on a paragraph number offers a note for that paragraph.
        if (listener != null) {
            // Paragraph number areas are checked before words, so a right-click there always
            // offers a paragraph note.
            for (Map.Entry<Doc.Block, Rectangle> n : numbers.entrySet()) {
                if (n.getValue().contains(e.getPoint())) {
                    listener.paragraphNote(n.getKey());
                    return;
                }
            }
        }
        Item it = itemAt(e.getX(), e.getY());
        if (it == null || !it.tok.word || listener == null || doc == null) return;
        String w = it.tok.w;
        JPopupMenu menu = new JPopupMenu();
        boolean marked = doc.marked.contains(w);
        JMenuItem toggle = new JMenuItem(marked ? "Hide English for " + w : "Show English for " + w);
        toggle.addActionListener(ev -> listener.wordClicked(w));
        JMenuItem edit = new JMenuItem("Edit English for " + w + "\u2026");
        edit.addActionListener(ev -> listener.editGloss(w));
        menu.add(toggle);
        menu.add(edit);
        if (doc.glossEdits.containsKey(w)) {
            JMenuItem reset = new JMenuItem("Use dictionary English again");
            reset.addActionListener(ev -> listener.resetGloss(w));
            menu.add(reset);
        }
        // A sentence to translate as a whole.
        if (owner.get(it.tok) != null) {
            JMenuItem sentence = new JMenuItem("Show English for this sentence\u2026");
            sentence.addActionListener(ev -> listener.sentence(owner.get(it.tok), it.tok));
            menu.add(sentence);
        }

        // Editing the segmentation; not offered in "v" blocks.
        if (listener.canEditWords() && owner.get(it.tok) != null
                && owner.get(it.tok).t != null && !owner.get(it.tok).t.equals("v")) {
            Doc.Block b = owner.get(it.tok);
            // The token is found by identity, so the clicked token is located even if an equal
            // token occurs elsewhere in the block.
            int i = indexOf(b.toks, it.tok);
            // Join is offered only when a word follows. Punctuation or the block end rules it out.
            if (i >= 0 && i + 1 < b.toks.size() && b.toks.get(i + 1).word) {
                JMenuItem join = new JMenuItem("Join with next word ("
                    + w + b.toks.get(i + 1).w + ")");
                join.addActionListener(ev -> listener.joinNext(it.tok));
                menu.addSeparator();
                menu.add(join);
            }
            if (w.length() > 1) {
                JMenuItem split = new JMenuItem("Split into single characters");
                split.addActionListener(ev -> listener.split(it.tok));
                // A separator is added here only when no join item has already added one.
                if (i < 0 || i + 1 >= b.toks.size() || !b.toks.get(i + 1).word) menu.addSeparator();
                menu.add(split);
            }
        }
        if (it.tok.r >= 0) {
            JMenuItem open = new JMenuItem("Show this scripture");
            open.addActionListener(ev -> listener.refClicked(it.tok.r));
            menu.addSeparator();
            menu.add(open);
        }
        menu.show(this, e.getX(), e.getY());
    }

    public void setListener(Listener l) { this.listener = l; }

    private static int indexOf(List<Doc.Tok> l, Doc.Tok t) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == t) return i;
        return -1;
    }

    /** What is shown, and which blocks are highlighted. */
    public void setContent(Doc doc, List<Doc.Block> blocks, Set<Doc.Block> highlighted) {
        // Both picture caches are keyed by id within one document, so they are emptied whenever a
        // different Doc instance is shown.
        if (doc != this.doc) { pictures.clear(); scaled.clear(); }   // new document
        this.doc = doc;
        this.blocks = blocks == null ? Collections.emptyList() : blocks;
        this.highlighted = highlighted == null ? new HashSet<>() : highlighted;
        hover = null;
        refresh();
    }

    private String emptyText = "";

    public void setEmptyText(String s) { emptyText = s; repaint(); }

    public void setBaseSize(int s) { baseSize = s; refresh(); }

    /** Re-lay-out after any change to fonts or what is marked. */
    public void refresh() {
        relayout();
        revalidate();
        repaint();
    }

    /** Where a block's first token sits on screen, for keeping it in view. */
    public Rectangle boundsOf(Doc.Block b) {
        // This returns the item's own rectangle, not a copy. Changing it moves the hit area.
        for (Item it : items) if (blockOf(it) == b) return it.r;
        return null;
    }

    /**
     * Where a single token sits, in this component's own coordinates.
     */
    public Rectangle rectOf(Doc.Tok t) {
        for (Item it : items) if (it.tok == t) return new Rectangle(it.r);
        return null;
    }

    // Right-click areas of paragraph numbers, and the block each placed token belongs to.
    private final Map<Doc.Block, Rectangle> numbers = new IdentityHashMap<>();
    private final IdentityHashMap<Doc.Tok, Doc.Block> owner = new IdentityHashMap<>();

    /** The block a word came from. */
    private Doc.Block blockOf(Item it) { return owner.get(it.tok); }

    /** Style for a block type: font scale, colour, indent, background, spacing. */
    private static final class Style {
        float scale = 1f;
        boolean bold;
        Color color = INK;
        int before = 6, after = 6;
        String bg; // theme, rule, q, note, c, fn
        int indent;   // extra left indent in px
        boolean gutter;
    }

    private Style style(Doc.Block b) {
        Style s = new Style();
        switch (b.t) {
            case "date": s.scale = 0.70f; s.color = MUTED; s.after = 2; break;
            case "label": s.scale = 0.72f; s.bold = true; s.color = SEAL; s.before = 10; s.after = 0; break;
            case "title": s.scale = 1.55f; s.bold = true; s.before = 10; s.after = 10; break;
            case "theme": s.scale = 0.90f; s.indent = 14; s.bg = "theme"; s.before = 4; s.after = 8; break;
            case "summary": s.scale = 0.85f; s.color = new Color(0x34403C); break;
            case "h": s.scale = 1.20f; s.bold = true; s.before = 22; s.after = 6; s.bg = "rule"; break;
            case "q": s.scale = 0.88f; s.bold = true; s.bg = "q"; s.before = 14; s.after = 4; s.gutter = false; break;
            case "p": s.gutter = true; s.before = 4; s.after = 10; break;
            // The note indent scales with the font. At baseSize 20 it is 32 px, the same as the
            // gutter width.
            case "noteh": s.scale = 0.62f; s.bold = true; s.color = JADE; s.bg = "note"; s.indent = Math.round(baseSize * 1.6f); s.before = 0; s.after = 0; break;
            // Contiguous notes join into one box, so only the last has room below.
            case "note": s.scale = 0.80f; s.bg = "note"; s.indent = Math.round(baseSize * 1.6f); s.before = 0; s.after = "last".equals(b.n) ? 12 : 0; break;
            case "c": s.scale = 0.82f; s.bg = "c"; s.before = 4; s.after = 12; break;
            case "fn": s.scale = 0.72f; s.color = MUTED; s.bg = "fn"; s.indent = Math.round(baseSize * 1.6f); s.before = 4; s.after = 12; break;
            case "v": s.gutter = true; s.before = 2; s.after = 8; break;
            default: s.scale = 0.88f; s.before = 6; s.after = 6; break;
        }
        return s;
    }

    private Font zhFont(Style s) {
        return new Font(Fonts.CHINESE, s.bold ? Font.BOLD : Font.PLAIN, Math.round(baseSize * s.scale));
    }

    private Font pyFont(Style s) {
        // Small styles hit the 9 px floor. For example, a label at size 20 gives 20 × 0.72 × 0.56
        // ≈ 8, which becomes 9.
        return new Font(Fonts.PINYIN, Font.PLAIN, Math.max(9, Math.round(baseSize * s.scale * 0.56f)));
    }

    private Font enFont(Style s) {
        return new Font(Fonts.ENGLISH, Font.PLAIN, Math.max(9, Math.round(baseSize * s.scale * 0.52f)));
    }

    private void relayout() {
        items.clear();
        decos.clear();
        owner.clear();
        numbers.clear();
        // Before the component has a size, layout uses 900 px. laidOutWidth still records the real
        // width (0), so the first real size differs from it and forces a relayout.
        int width = getWidth() > 0 ? getWidth() : 900;
        laidOutWidth = getWidth();
        if (doc == null || blocks.isEmpty()) {
            prefHeight = 200;
            return;
        }

        Graphics2D g = scratch();
        int margin = 18;
        int gutterW = Math.round(baseSize * 1.6f);
        int y = 12;
        for (Doc.Block b : blocks) {
            // A picture is laid out on its own, not as words.
            if ("img".equals(b.t)) { y = layoutPicture(b, y, width - 2 * margin, margin); continue; }
            Style s = style(b);
            Font zh = zhFont(s), py = pyFont(s), en = enFont(s);
            FontMetrics zm = g.getFontMetrics(zh), pm = g.getFontMetrics(py), em = g.getFontMetrics(en);
            // Notes get no English row and no pinyin row.
            boolean note = b.t.startsWith("note");
            int enH = note ? 0 : em.getHeight();
            int pyH = doc.showPinyin && !note ? pm.getHeight() : 0;
            int zhH = zm.getAscent() + zm.getDescent();
            // The lineH slack here is 0.35 × baseSize. At size 20 that adds 7 px below the Chinese
            // row.
            int lineH = enH + pyH + zhH + Math.round(baseSize * 0.35f);
            y += s.before;
            int left = margin + s.indent + (s.gutter ? gutterW : 0);
            int right = width - margin;
            // Quote and chorus boxes get 8 px of padding on every side.
            int boxPad = s.bg != null && (s.bg.equals("q") || s.bg.equals("c")) ? 8 : 0;
            left += boxPad;
            right -= boxPad;
            // A note is set in from both sides.
            if (note) { left += 10; right -= 10; }

            int top = y;
            y += boxPad;
            int x = left;
            boolean first = true;
            Doc.Tok prev = null;
            for (Doc.Tok t : b.toks) {
                boolean showEn = t.word && (doc.showAll || doc.marked.contains(t.w));
                String en1 = showEn ? doc.glossOf(t.w) : "";
                int w = zm.stringWidth(t.w);
                if (t.word) {
                    // A column is as wide as the widest of its three rows, so pinyin or a long
                    // gloss can push words apart.
                    if (doc.showPinyin) w = Math.max(w, pm.stringWidth(t.p));
                    if (showEn) w = Math.max(w, em.stringWidth(en1));
                }
                // Words are spaced apart, except right after opening punctuation;
                // opening punctuation gets a smaller gap before it.
                int gap = (!first && t.word && prev != null
                        && (prev.word || !isOpening(prev.w)))
                        ? Math.round(baseSize * 0.28f) : 0;
                // With baseSize 20, opening punctuation gets a 4 px gap before it (0.20 × 20).
                if (!first && !t.word && isOpening(t.w)) gap = Math.round(baseSize * 0.20f);
                // Break before a token that will not fit. Closing punctuation is
                // exempt, so it stays on the line of the word before it.
                if (x + gap + w > right && !first && !(t.word ? false : isClosing(t.w))) {
                    x = left;
                    y += lineH;
                    // A wrapped token starts flush at the left edge, so the gap it would have had
                    // is dropped.
                    gap = 0;
                }
                x += gap;

                Item it = new Item();
                it.tok = t;
                // The hit area is 0.20 × baseSize shorter than the line (4 px at size 20), leaving
                // a strip between rows that belongs to no item.
                it.r = new Rectangle(x, y, w, lineH - Math.round(baseSize * 0.20f));
                it.zh = zh; it.py = py; it.en = en;
                it.enY = y + em.getAscent();
                it.pyY = y + enH + pm.getAscent();
                it.zhY = y + enH + pyH + zm.getAscent();
                it.zhColor = s.color;
                it.showEn = showEn;
                items.add(it);
                owner.put(t, b);
                x += w;
                first = false; prev = t;
            }
            y += lineH + boxPad;

            // Block background and highlight.
            Rectangle area = new Rectangle(margin + s.indent, top, width - 2 * margin - s.indent, y - top);
            if (s.bg != null) decos.add(new Deco(s.bg, area, null, null, null));
            // The highlight reaches 6 px beyond the block on each side and 2 px above and below.
            if (highlighted.contains(b)) decos.add(new Deco("hl", new Rectangle(area.x - 6, area.y - 2, area.width + 12, area.height + 4), null, null, null));

            // Block numbers sit in the gutter, level with the block's first word.
            if (s.gutter && b.n != null && !b.n.isEmpty()) {
                Font nf = new Font(Fonts.ENGLISH, Font.BOLD, Math.round(baseSize * 0.75f));
                FontMetrics nm = g.getFontMetrics(nf);
                // Walk back over this block's items to find its first one.
                Item firstItem = null;
                // This walk relies on the current block's items being the last ones appended. It
                // stops at the first item owned by another block. A block with no tokens leaves
                // firstItem null and falls back to the block top.
                for (int k = items.size() - 1; k >= 0 && owner.get(items.get(k).tok) == b; k--)
                    firstItem = items.get(k);
                // The number's baseline matches the Chinese baseline of the block's first word. In
                // a "num" deco, r.y is that baseline and the height is 0.
                int ny = firstItem != null ? firstItem.zhY : top + nm.getAscent();
                // The width is gutterW − 6, so right-aligned numbers keep 6 px clear of the text.
                decos.add(new Deco("num", new Rectangle(margin, ny, gutterW - 6, 0), b.n, nf,
                        b.t.equals("v") ? SEAL : JADE));
                // A paragraph number is a right-click target for a paragraph note.
                if (b.t.equals("p"))
                    numbers.put(b, new Rectangle(margin - 6, ny - nm.getAscent() - 6,
                            gutterW + 6, nm.getHeight() + 12));
            }

            y += s.after;
        }
        g.dispose();
        // 24 px of blank space is left below the last block.
        prefHeight = y + 24;
    }

    /** Decoded pictures of the current document, by id. */
    private final Map<String, BufferedImage> pictures = new HashMap<>();

    private BufferedImage picture(String id) {
        if (id == null || doc == null) return null;
        // HashMap.computeIfAbsent records nothing when the function returns null. A missing or
        // undecodable picture is therefore looked up again on every call. ImageIO.read returns
        // null when no reader accepts the bytes.
        return pictures.computeIfAbsent(id, k -> {
            byte[] bytes = doc.images.get(k);
            if (bytes == null) return null;
            try { return ImageIO.read(new ByteArrayInputStream(bytes)); }
            catch (IOException e) { return null; }
        });
    }

    /** A scaled copy of each picture, remade when the size changes. */
    private final Map<String, BufferedImage> scaled = new HashMap<>();

    private BufferedImage scaledPicture(String id, int w, int h) {
        BufferedImage s = scaled.get(id);
        // Only one scaled copy is kept per id. A request at another size replaces it.
        if (s != null && s.getWidth() == w && s.getHeight() == h) return s;
        BufferedImage src = picture(id);
        if (src == null) return null;
        s = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = s.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        // Transparent parts of the picture show the paper colour.
        g.drawImage(src, 0, 0, w, h, getBackground(), null);
        g.dispose();
        scaled.put(id, s);
        return s;
    }

    /** Lay a picture out on its own, centred, and return the next y. */
    private int layoutPicture(Doc.Block b, int y, int avail, int margin) {
        BufferedImage img = picture(b.img);
        // A picture that cannot be shown takes no vertical space.
        if (img == null || avail <= 0) return y;
        int w = Math.min(avail, img.getWidth());
        // The height scales by the same factor as the width. For example, a 1200×800 picture in
        // 600 px of space becomes 600×400. Pictures are never enlarged beyond their own width.
        int h = Math.round(img.getHeight() * ((float) w / img.getWidth()));
        y += 10;
        Deco d = new Deco("img", new Rectangle(margin + (avail - w) / 2, y, w, h), b.img, null, null);
        decos.add(d);
        // There are 10 px above the picture and 6 px below it. pageBreaks() uses the same 10 px to
        // place a break above it.
        return y + h + 6;
    }

    /** Punctuation that opens before the word it introduces. */
    private static boolean isOpening(String s) {
        // String.contains tests for a substring. A token of several characters matches only if it
        // occurs as a run within this list.
        return "\uff08(\uff3b[\u201c\u2018\u300c\u300e\u300a\u3008\u3010".contains(s);
    }

    /** Punctuation that attaches to the word before it and must not start a line. */
    private static boolean isClosing(String s) {
        // Both full-width and ASCII forms are listed, so either kind stays on the line of the word
        // before it.
        return "\uff09)\uff3d]\u201d\u2019\u300d\u300f\u300b\u3009\u3011\uff0c\u3002\u3001\uff1b\uff1a\uff01\uff1f,.;:!?\u2014".contains(s);
    }

    /** A throwaway Graphics2D for measuring text during layout.
     * Its text hints match those paintComponent uses, so measured widths match drawn ones. */
    private Graphics2D scratch() {
        // Layout measures with fractional metrics and antialiasing, the same hints paintComponent
        // sets. Without them, centred text measured here could be wider than its column when
        // drawn.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g;
    }

    private Item itemAt(int x, int y) {
        for (Item it : items) if (it.r.contains(x, y)) return it;
        return null;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // A resize can be painted before componentResized arrives, so paint lays out again if the
        // width has changed.
        if (getWidth() != laidOutWidth) relayout();

        if (doc == null || blocks.isEmpty()) {
            g.setColor(MUTED);
            g.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 14));
            int y = 40;
            for (String line : emptyText.split("\n")) {
                g.drawString(line, 24, y);
                y += 22;
            }
            g.dispose();
            return;
        }
        Rectangle clip = g.getClipBounds();

        // Background panels, rules and pictures first, so text sits on top of them
        for (Deco d : decos) {
            switch (d.kind) {
                case "q":
                    g.setColor(Q_BG); g.fillRoundRect(d.r.x, d.r.y, d.r.width, d.r.height, 10, 10); break;
                case "c":
                    g.setColor(C_BG); g.fillRoundRect(d.r.x, d.r.y, d.r.width, d.r.height, 10, 10); break;
                case "hl":
                    g.setColor(HL); g.fillRoundRect(d.r.x, d.r.y, d.r.width, d.r.height, 10, 10); break;
                case "rule":
                    g.setColor(INK); g.setStroke(new BasicStroke(1.5f));
                    // The rule sits 8 px above the block, inside the space given by "before".
                    g.drawLine(d.r.x, d.r.y - 8, d.r.x + d.r.width, d.r.y - 8); break;
                case "theme":
                    // The theme bar is drawn 10 px left of the block, inside its 14 px indent.
                    g.setColor(SEAL); g.fillRect(d.r.x - 10, d.r.y, 3, d.r.height); break;
                case "note":
                    // A filled box with a darker left edge.
                    g.setColor(NOTE_BG); g.fillRect(d.r.x, d.r.y, d.r.width, d.r.height);
                    g.setColor(NOTE_EDGE); g.fillRect(d.r.x, d.r.y, 3, d.r.height); break;
                case "fn":
                    g.setColor(MUTED); g.setStroke(new BasicStroke(1f));
                    // A footnote gets only a short rule along its top, at most 120 px long.
                    g.drawLine(d.r.x, d.r.y, d.r.x + Math.min(120, d.r.width), d.r.y); break;
                case "img":
                    // Pictures outside the clip are skipped.
                    if (clip == null || clip.intersects(d.r)) {
                        // Printing uses the full-size image, so print resolution is not limited to
                        // the on-screen copy.
                        if (isPaintingForPrint()) {
                            // Printing draws the full picture, scaled by the printer graphics.
                            BufferedImage full = picture(d.text);
                            if (full != null) {
                                Graphics2D pg = (Graphics2D) g.create();
                                pg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                                pg.drawImage(full, d.r.x, d.r.y, d.r.width, d.r.height, null);
                                pg.dispose();
                            }
                        } else {
                            BufferedImage im = scaledPicture(d.text, d.r.width, d.r.height);
                            if (im != null) g.drawImage(im, d.r.x, d.r.y, null);
                        }
                    }
                    break;
            }
        }

        // Gutter numbers, right-aligned within the gutter.
        for (Deco d : decos) {
            if (!d.kind.equals("num")) continue;
            g.setFont(d.font);
            g.setColor(d.color);
            FontMetrics m = g.getFontMetrics();
            g.drawString(d.text, d.r.x + d.r.width - m.stringWidth(d.text), d.r.y);
        }

        // Then the words.
        for (Item it : items) {
            if (clip != null && !clip.intersects(it.r.x, it.r.y, it.r.width, it.r.height)) continue;
            boolean marked = it.tok.word && doc.marked.contains(it.tok.w);
            boolean ref = it.tok.r >= 0;
            // The hover shade appears only on items that respond to a click.
            if (it == hover && (it.tok.word || ref)) {
                g.setColor(JADE_SOFT);
                g.fillRoundRect(it.r.x - 2, it.r.y, it.r.width + 4, it.r.height, 6, 6);
            } else if (marked) {
                g.setColor(new Color(0xF0F7F3));
                g.fillRoundRect(it.r.x - 2, it.r.y, it.r.width + 4, it.r.height, 6, 6);
            }

            // Column centre; word tokens are centred, punctuation is not.
            int cx = it.r.x + it.r.width / 2;

            // English gloss
            if (it.showEn) {
                g.setFont(it.en);
                g.setColor(enInk);
                String en = doc.glossOf(it.tok.w);
                // The gloss is fetched again at paint time, but its width was measured in
                // relayout. A changed gloss needs refresh() first, or it may spill outside its
                // column.
                g.drawString(en, cx - g.getFontMetrics().stringWidth(en) / 2, it.enY);
            }

            // Pinyin
            if (doc.showPinyin && it.tok.word && !it.tok.p.isEmpty()) {
                g.setFont(it.py); g.setColor(ref ? LINK : pyInk);
                g.drawString(it.tok.p, cx - g.getFontMetrics().stringWidth(it.tok.p) / 2, it.pyY);
            }
            // Chinese characters
            g.setFont(it.zh);
            // Only the default INK colour is swapped for the user's Chinese ink. Styles with their
            // own colour, such as date, label or noteh, keep that colour. References always use
            // LINK.
            g.setColor(ref ? LINK : it.zhColor == INK ? zhInk : it.zhColor);
            int w = g.getFontMetrics().stringWidth(it.tok.w);
            // Words are centred in the column, punctuation starts at its left edge.
            int x = it.tok.word ? cx - w / 2 : it.r.x;
            g.drawString(it.tok.w, x, it.zhY);
            // Scripture references are underlined.
            if (ref) {
                g.setStroke(new BasicStroke(1f));
                int uy = it.zhY + 3;
                g.drawLine(x, uy, x + w, uy);
            }
        }
        g.dispose();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        Item it = itemAt(e.getX(), e.getY());
        if (it == null || doc == null) return null;
        // A reference index outside doc.refs gets no reference tooltip. The token is then treated
        // as a plain word or as nothing.
        if (it.tok.r >= 0 && it.tok.r < doc.refs.size()) {
            return "<html>" + esc(doc.refs.get(it.tok.r).label) + " \u2014 click to show the verse"
                    + (it.tok.word ? "<br>Ctrl+click: show English" : "") + "</html>";
        }
        if (!it.tok.word) return null;
        return "<html><b>" + esc(it.tok.w) + "</b> " + esc(it.tok.p)
                + "<br>" + esc(doc.glossOf(it.tok.w))
                + "<br><span style='color:#777'>Click: show/hide English \u00b7 Right-click: edit</span></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Where page breaks may fall: at the top of each token row, at the edges of
     * every picture, and at the end.
     */
    public TreeSet<Integer> pageBreaks() {
        TreeSet<Integer> s = new TreeSet<>();
        // Every row top is a break candidate. Items on the same row share y, and the TreeSet keeps
        // each value once, sorted.
        for (Item it : items) s.add(it.r.y);
        for (Deco d : decos) if (d.kind.equals("img")) {
            s.add(d.r.y - 10);
            s.add(d.r.y + d.r.height);
        }
        s.add(prefHeight);
        return s;
    }

    @Override
    public Dimension getPreferredSize() {
        // Relayout happens only for a real width, so the preferred height follows the current
        // wrapping. The width of 400 matters little because the view tracks the viewport width.
        if (getWidth() != laidOutWidth && getWidth() > 0) relayout();
        return new Dimension(400, prefHeight);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(700, 600);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return baseSize * 2;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves by one view less 3 × baseSize, so some lines from the previous view
        // stay visible.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height - baseSize * 3 : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width means there is never a horizontal scrollbar. Lines wrap to
        // whatever width the viewport gives.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
