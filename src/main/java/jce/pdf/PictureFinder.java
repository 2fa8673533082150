/*
 * Finds the embedded images drawn on each page in a range and returns each covered area as a JPEG
 * cropped from a render of the page. For each page, find builds a fresh engine and runs the
 * content stream. processOperator records a box in user space for every image painted. join merges
 * boxes that lie close together. find then clips each box to the crop box, drops small ones and
 * maps the rest to pixels on a 150 DPI render. The renderer is created only once some page yields
 * an area.
 */
package jce.pdf;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/** Finds areas covered by embedded images and crops them from a page render as JPEG. */
public final class PictureFinder extends PDFStreamEngine {
    /**
     * The page number is 1-based. The edges are in points, measured from the crop box's left and
     * top edges with y growing downward, and they ignore page rotation.
     */
    public static final class Picture {
        public int page;
        public float top, bottom, left, right;
        public byte[] jpeg;
    }

    /**
     * The render resolution: 150 / 72 ≈ 2.08 pixels per point.
     */
    private static final float DPI = 150f;
    /**
     * Clipped areas narrower or shorter than 40 pt are dropped.
     */
    private static final float MIN_SIDE = 40f;
    private final List<Rectangle2D> rects = new ArrayList<>();
    /**
     * Only these operators are registered: cm, Do, q, Q and Tm, which are enough to track the
     * transformation matrix when an image is drawn.
     */
    private PictureFinder() {
        addOperator(new Concatenate());
        addOperator(new DrawObject());
        addOperator(new Save()); addOperator(new Restore()); addOperator(new SetMatrix());
    }
    @Override protected void processOperator(Operator op, List<COSBase> args) throws IOException {
        // An image fills the unit square mapped by the matrix, so the box spans from the origin to
        // the mapped corner (1,1). For the matrix [200 0 0 100 50 300], that gives x 50..250 and y
        // 300..400. Returning here skips the default handling for image draws.
        if ("Do".equals(op.getName()) && !args.isEmpty() && args.get(0) instanceof COSName
                && getResources().getXObject((COSName) args.get(0)) instanceof PDImageXObject) {
            Matrix m = getGraphicsState().getCurrentTransformationMatrix();
            float x0 = m.getTranslateX(), y0 = m.getTranslateY();
            float x1 = x0 + m.getScaleX() + m.getShearX(), y1 = y0 + m.getShearY() + m.getScaleY();
            rects.add(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
            return;
        }
        super.processOperator(op, args);
    }
    public static List<Picture> find(PDDocument pdf, int from, int to) throws IOException {
        List<Picture> out = new ArrayList<>(); PDFRenderer renderer = null;
        for (int pageNo = from; pageNo <= to; pageNo++) {
            PictureFinder finder = new PictureFinder();
            // from and to are 1-based and inclusive, while getPage counts from zero.
            finder.processPage(pdf.getPage(pageNo - 1));
            if (finder.rects.isEmpty()) continue;
            PDRectangle cb = pdf.getPage(pageNo - 1).getCropBox();
            Rectangle2D page = new Rectangle2D.Float(cb.getLowerLeftX(), cb.getLowerLeftY(), cb.getWidth(), cb.getHeight());
            List<Rectangle2D> areas = new ArrayList<>();
            // Boxes are merged first and clipped to the crop box afterwards.
            for (Rectangle2D r : join(finder.rects)) {
                Rectangle2D c = r.createIntersection(page);
                if (c.getWidth() >= MIN_SIDE && c.getHeight() >= MIN_SIDE) areas.add(c);
            }
            if (areas.isEmpty()) continue;
            if (renderer == null) renderer = new PDFRenderer(pdf);
            BufferedImage img = renderer.renderImageWithDPI(pageNo - 1, DPI);
            // s converts points to pixels.
            float s = DPI / 72f;
            // The renderer turns a rotated page clockwise, so the crop is measured on the turned page.
            int rot = pdf.getPage(pageNo - 1).getRotation();
            for (Rectangle2D c : areas) {
                // The area's distance from each edge of the crop box. PDF y grows upward while image
                // rows grow downward: with a crop top of 792 and an area top of 700, top = 92 pt.
                double left = c.getMinX() - cb.getLowerLeftX(), right = cb.getUpperRightX() - c.getMaxX();
                double top = cb.getUpperRightY() - c.getMaxY(), bottom = c.getMinY() - cb.getLowerLeftY();
                // On a page rotated by 90, the render's left column comes from the crop box's
                // bottom edge. The other rotations pick the matching edge in the same way.
                int x = Math.max(0, Math.round((float) (rot == 90 ? bottom : rot == 180 ? right : rot == 270 ? top : left) * s));
                // An unrotated page with an area top of 92 pt gives y ≈ 192 px.
                int y = Math.max(0, Math.round((float) (rot == 90 ? left : rot == 180 ? bottom : rot == 270 ? right : top) * s));
                boolean turned = rot == 90 || rot == 270;
                // Width and height swap on pages turned a quarter. Both are capped at the image
                // bounds so getSubimage stays inside the render.
                int w = Math.min(img.getWidth() - x, Math.round((float) (turned ? c.getHeight() : c.getWidth()) * s));
                int h = Math.min(img.getHeight() - y, Math.round((float) (turned ? c.getWidth() : c.getHeight()) * s));
                if (w <= 0 || h <= 0) continue;
                Picture pic = new Picture();
                pic.page = pageNo;
                // These edges use the unrotated crop box, whatever the pixel crop was.
                pic.top = (float) (cb.getUpperRightY() - c.getMaxY());
                pic.bottom = (float) (cb.getUpperRightY() - c.getMinY());
                pic.left = (float) (c.getMinX() - cb.getLowerLeftX());
                pic.right = (float) (c.getMaxX() - cb.getLowerLeftX());
                pic.jpeg = jpeg(img.getSubimage(x, y, w, h));
                out.add(pic);
            }
        }
        return out;
    }
    /**
     * Merges any pair where one box comes within 6 pt of another, then restarts the scan, until a
     * full pass merges nothing. For example, boxes at x 0..100 and x 104..200 become a single box
     * at 0..200.
     */
    private static List<Rectangle2D> join(List<Rectangle2D> in) {
        List<Rectangle2D> r = new ArrayList<>(in); boolean merged = true;
        while (merged) { merged = false;
            for (int i = 0; i < r.size() && !merged; i++) for (int j = i + 1; j < r.size(); j++) {
                Rectangle2D a = r.get(i), b = r.get(j);
                Rectangle2D grown = new Rectangle2D.Double(a.getX() - 6, a.getY() - 6, a.getWidth() + 12, a.getHeight() + 12);
                if (grown.intersects(b)) { r.set(i, a.createUnion(b)); r.remove(j); merged = true; break; }
            }
        }
        return r;
    }
    private static byte[] jpeg(BufferedImage src) throws IOException {
        // Redraws the crop onto an RGB image with no alpha channel, which the JPEG writer cannot
        // encode.
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(src, 0, 0, null);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out); ImageWriteParam param = writer.getDefaultWriteParam();
            // Quality is fixed at 0.85. The finally block disposes the writer even if writing
            // fails.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); param.setCompressionQuality(.85f);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally { writer.dispose(); }
        return bytes.toByteArray();
    }
}
