package jce.pdf;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequence;
import org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequenceWithProperties;
import org.apache.pdfbox.contentstream.operator.markedcontent.EndMarkedContentSequence;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Per-character text + position extracted with PDFBox.
 *
 * Marked-content runs are buffered until {@code EMC}. A run carrying "/ActualText" is emitted
 * from that text instead of the glyphs' own Unicode, unless an enclosing run also carries
 * ActualText. Glyphs in the footnote-mark font are emitted as "*" at their position.
 */
public final class GlyphExtractor extends PDFTextStripper {

    static {
        // These loggers are JVM-wide, so loading this class also hides PDFBox and FontBox warnings
        // for every other caller.
        Logger.getLogger("org.apache.pdfbox").setLevel(Level.SEVERE);
        Logger.getLogger("org.apache.fontbox").setLevel(Level.SEVERE);
    }

    /** A marked-content frame: the ActualText it carries (if any) and the glyphs seen while open. */
    private static final class Span {
        String actual;                                     // /ActualText, null if none
        List<TextPosition> pos = new ArrayList<>();
    }

    private final List<Glyph> out = new ArrayList<>();
    private int page;
    private int seq;

    private final Deque<Span> spans = new ArrayDeque<>();

    private GlyphExtractor() throws IOException {
        setSortByPosition(false);                 // preserve content-stream order
        // Both the BMC and the BDC (with properties) forms open a span.
        addOperator(new BeginMarkedContentSequence());
        addOperator(new BeginMarkedContentSequenceWithProperties());
        addOperator(new EndMarkedContentSequence());
    }

    /**
     * Page numbers are 1-based and inclusive. Each call uses a fresh extractor, so glyph sequence
     * numbers start again at 0.
     */
    public static List<Glyph> extract(PDDocument doc, int from, int to) throws IOException {
        GlyphExtractor g = new GlyphExtractor();
        g.setStartPage(from);
        g.setEndPage(to);
        g.getText(doc);
        return g.out;
    }

    @Override
    protected void startPage(PDPage p) throws IOException {
        page = getCurrentPageNo();
        // Glyphs still buffered in spans left open on the previous page are discarded here and
        // never emitted.
        spans.clear();
        super.startPage(p);
    }

    @Override
    public void beginMarkedContentSequence(COSName tag, COSDictionary props) {
        Span s = new Span();
        if (props != null) {
            String actual = props.getString(COSName.getPDFName("ActualText"));
            // An empty ActualText still replaces the glyphs, so the run then yields only its
            // footnote marks.
            if (actual != null) s.actual = actual;
        }
        spans.push(s);
    }

    @Override
    public void endMarkedContentSequence() {
        // An EMC with no matching BMC or BDC is ignored.
        if (spans.isEmpty()) return;
        Span s = spans.pop();
        if (s.actual == null) {
            // No ActualText: nested spans roll their glyphs up into the enclosing one;
            // the outermost emits them.
            if (!spans.isEmpty()) {
                spans.peek().pos.addAll(s.pos);
            } else {
                for (TextPosition t : s.pos) emit(t, t.getUnicode());
            }
        } else {
            // Skip a run if any enclosing run also carries ActualText.
            // Otherwise this is the outermost: emit from ActualText.
            Span outer = actualOwner();
            // These glyphs are not added to the enclosing span either, so the enclosing ActualText
            // is spread over its other glyphs only.
            if (outer != null) return;
            emitActual(s.actual, s.pos);
        }
    }

    private Span actualOwner() {
        // push() adds at the head of the deque, and iteration starts from the head.
        for (Span s : spans) if (s.actual != null) return s;   // top..base: innermost first
        return null;
    }

    @Override
    protected void processTextPosition(TextPosition t) {
        if (!spans.isEmpty()) { spans.peek().pos.add(t); return; }   // buffered; emitted at EMC
        emit(t, t.getUnicode());
    }

    /** Footnote reference-mark font. */
    static boolean isFootnoteFont(String font) {
        // Substring match on the name after the subset prefix has been removed.
        return font.contains("WtOiFo");
    }

    private static boolean isFootnoteMark(TextPosition t) {
        return isFootnoteFont(fontName(t));
    }

    /**
     * Splits footnote-mark glyphs off the run: the remaining glyphs take the ActualText, each
     * mark is emitted as "*".
     */
    private void emitActual(String actual, List<TextPosition> pos) {
        List<TextPosition> text = new ArrayList<>();
        List<TextPosition> marks = new ArrayList<>();
        for (TextPosition t : pos) (isFootnoteMark(t) ? marks : text).add(t);
        emitActualText(actual, text);
        // Marks are added after the ActualText characters, so they get later sequence numbers than
        // the run's text.
        for (TextPosition t : marks) emitOne(t, "*", 0, 1);
    }

    private void emitActualText(String actual, List<TextPosition> pos) {
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < actual.length(); i++) {
            char c = actual.charAt(i);
            // This is the same character set as skip(). If the two differ, the
            // one-glyph-per-character test below changes outcome.
            if (c == '\u200B' || c == '\u200C' || c == '\uFEFF' || c == '\u00AD'
                    || Character.isWhitespace(c) || c == '\u00A0' || c == '\u3000') continue;
            chars.append(c);
        }
        if (chars.length() == 0 || pos.isEmpty()) return;

        // One glyph per character: each character takes its glyph's position.
        if (pos.size() == chars.length()) {
            for (int i = 0; i < pos.size(); i++) {
                emitOne(pos.get(i), String.valueOf(chars.charAt(i)), 0, 1);
            }
            return;
        }

        // Otherwise spread the characters evenly over the run's extent when it lies on one line.
        TextPosition first = pos.get(0);
        TextPosition last = pos.get(pos.size() - 1);
        float x0 = first.getXDirAdj();
        float x1 = last.getXDirAdj() + last.getWidthDirAdj();
        // Baselines must agree within 30% of the font size. For a 10 pt font that is 3 pt.
        boolean sameLine = Math.abs(first.getYDirAdj() - last.getYDirAdj()) < first.getFontSizeInPt() * 0.3f;
        // x1 <= x0 covers runs that end left of where they start, and runs with zero width.
        if (!sameLine || x1 <= x0) {
            // Not a single line: place each character on the glyph at the same index (or the last one).
            for (int i = 0; i < chars.length(); i++) {
                // Characters beyond the glyph count all stack on the last glyph. Surplus glyphs
                // get no character.
                emitOne(pos.get(Math.min(i, pos.size() - 1)), String.valueOf(chars.charAt(i)), 0, 1);
            }
            return;
        }
        // For a run spanning x = 100..130 with three characters, w = 10, and the characters go at
        // 100, 110 and 120.
        float w = (x1 - x0) / chars.length();
        for (int i = 0; i < chars.length(); i++)
            add(String.valueOf(chars.charAt(i)), x0 + i * w, first.getYDirAdj(), w,
                    size(first), fontName(first));
    }

    private void emit(TextPosition t, String text) {
        // This is checked before the null/empty test, so a mark glyph with no Unicode still yields
        // "*".
        if (isFootnoteMark(t)) { emitOne(t, "*", 0, 1); return; }
        if (text == null || text.isEmpty()) return;
        int n = 0;
        // The glyph width is split among the kept characters only. A 6-unit glyph mapping to two
        // characters gives two 3-unit cells at x and x + 3.
        for (int i = 0; i < text.length(); i++) if (!skip(text.charAt(i))) n++;
        int k = 0;
        for (int i = 0; i < text.length(); i++) {
            if (skip(text.charAt(i))) continue;
            emitOne(t, String.valueOf(text.charAt(i)), k++, n);
        }
    }

    /** Drop zero-width characters, soft hyphens and whitespace from emitted glyphs. */
    private static boolean skip(char c) {
        return c == '\u200B' || c == '\u200C' || c == '\uFEFF' || c == '\u00AD'
                || Character.isWhitespace(c) || c == '\u00A0' || c == '\u3000';
    }

    private void emitOne(TextPosition t, String ch, int k, int n) {
        // Math.max keeps n = 0 from dividing by zero.
        float w = t.getWidthDirAdj() / Math.max(1, n);
        add(ch, t.getXDirAdj() + k * w, t.getYDirAdj(), w, size(t), fontName(t));
    }

    private static float size(TextPosition t) {
        // The text rendering matrix already holds the font size, so its y scale is the size. The
        // first fallback applies when that is 0.5 or less. The height fallback assumes glyph
        // height is 70% of the size.
        float result = t.getTextMatrix().getScalingFactorY();
        if (result <= 0.5f) result = t.getFontSizeInPt();
        if (result <= 0.5f) result = t.getHeightDir() / 0.7f;
        return result;
    }

    /** Font name with any subset prefix ("KYWWZP+") removed. */
    private static String fontName(TextPosition t) {
        String font = t.getFont() != null && t.getFont().getName() != null ? t.getFont().getName() : "";
        int plus = font.indexOf('+');
        // The prefix is stripped only when '+' is among the first 8 characters: "ABCDEF+Times"
        // becomes "Times".
        if (plus >= 0 && plus < 8) font = font.substring(plus + 1);
        return font;
    }

    private void add(String ch, float x, float y, float w, float size, String font) {
        // seq is taken before the duplicate test, so dropped glyphs leave gaps in the sequence.
        Glyph g = new Glyph(page, ch, x, y, w, size, font, seq++);
        // Drop a glyph that repeats one of the last few glyphs at nearly the same position.
        for (int k = out.size() - 1; k >= 0 && k >= out.size() - 4; k--) {
            Glyph other = out.get(k);
            if (other.page == g.page && other.ch.equals(g.ch)
                    && Math.abs(other.x - g.x) < g.size * .15f
                    && Math.abs(other.y - g.y) < g.size * .15f) return;
        }
        out.add(g);
    }
}
