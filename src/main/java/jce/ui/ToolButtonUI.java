/*
 * Paints a button itself, rather than through the look and feel's own drawing. apply installs a
 * fresh instance on one button and turns off the default fill and focus painting, so only paint
 * draws it. apply also enables rollover so the model reports hover. paint picks fill, border and
 * label colours from the model's state, then draws a rounded rectangle and centred text.
 */
package jce.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A turquoise, rounded-square button: white ground, turquoise label,
 * turquoise fill when selected or pressed (deeper on hover), a light fill on
 * hover, bold lettering. Painted from scratch, with rounded corners.
 */
public class ToolButtonUI extends BasicButtonUI {

    static final Color TURQUOISE = new Color(0x0A9396);
    static final Color TURQUOISE_DARK = new Color(0x08787A);
    static final Color HOVER = new Color(0xE3F6F5);
    static final Color BORDER = Color.BLACK;
    static final Color DISABLED = new Color(0xB0B6B4);

    /**
     * Use this rather than setUI alone: without rollover enabled the HOVER and darker fills never
     * appear.
     */
    public static void apply(AbstractButton b) {
        b.setUI(new ToolButtonUI());
        b.setOpaque(false);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        b.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));
        b.setFont(b.getFont().deriveFont(Font.BOLD));
    }

    @Override
    public void paint(Graphics g0, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        // Draws on a copy so the hints and colours don't leak to the caller; the copy is disposed
        // at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // One pixel is taken off width and height so the 1-pixel outline stays inside the
        // component.
        int w = c.getWidth() - 1, h = c.getHeight() - 1, inset = 2;
        // Filled while selected or being pressed
        boolean on = m.isEnabled() && (m.isSelected() || m.isArmed() && m.isPressed());
        Color fill = on ? (m.isRollover() ? TURQUOISE_DARK : TURQUOISE)
                : (m.isEnabled() && m.isRollover() ? HOVER : Color.WHITE);
        Color text = !m.isEnabled() ? DISABLED : on ? Color.WHITE : TURQUOISE;
        g.setColor(fill);
        g.fillRoundRect(inset, inset, w - 2 * inset, h - 2 * inset, 6, 6);
        g.setColor(m.isEnabled() ? BORDER : DISABLED);
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(inset, inset, w - 2 * inset, h - 2 * inset, 6, 6);
        g.setFont(b.getFont());
        g.setColor(text);
        FontMetrics fm = g.getFontMetrics();
        String s = b.getText();
        // Centres the label: x is half the spare width; the baseline is the top of the centred
        // line plus the ascent. Height 30, font height 16 and ascent 12 give 7 + 12 = 19.
        g.drawString(s, (c.getWidth() - fm.stringWidth(s)) / 2, (c.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
    }
}
