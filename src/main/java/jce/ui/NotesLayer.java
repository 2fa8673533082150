/*
 * Edits the notes of the current document, one per paragraph number string. setDoc seeds one Note
 * panel per entry of doc.notes into boxes. open adds an empty entry to both maps, and delete
 * removes it from both. Every keystroke writes the text area's content straight into doc.notes,
 * and the changed callback runs after each of these edits. After any change, rebuild re-stacks the
 * panels in numeric paragraph order inside ListPanel, which follows the viewport width so notes
 * wrap to the column.
 */
package jce.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jce.model.Doc;

/**
 * The notes column. It lists one note per numbered paragraph, sorted by
 * paragraph number, and writes each edit straight into the document's notes.
 *
 * The notes are stacked in a panel that tracks the viewport width, so each note
 * is as wide as the column.
 */
public class NotesLayer extends JPanel {

    private static final Color NOTE_BG = new Color(0xFFFBE8);
    private static final Color NOTE_EDGE = new Color(0xE2D08C);

    /**
     * Run after a note is reserved or deleted, and on each insertion or removal of text.
     */
    private final Runnable changed;                    // content changed -> host may enable Save
    /**
     * Keyed the same as doc.notes. Insertion order doesn't matter, because rebuild sorts before
     * display.
     */
    private final Map<String, Note> boxes = new LinkedHashMap<>();

    private final ListPanel list = new ListPanel();
    private final JScrollPane scroll = new JScrollPane(list);
    /** Short instruction shown while there are no notes yet. */
    private final JLabel empty = new JLabel(
            "Right-click a paragraph number in the article to make a note.", SwingConstants.CENTER);

    /**
     * Null until setDoc; open and typed do nothing while it is null.
     */
    private Doc doc;

    public NotesLayer(Runnable changed) {
        super(new BorderLayout());
        this.changed = changed;
        setBackground(WordView.PAPER);

        JLabel title = new JLabel("Notes");
        title.setFont(new Font(Fonts.ENGLISH, Font.BOLD, 15));
        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(new Color(0xF3F5F2));
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, WordView.RULE),
                BorderFactory.createEmptyBorder(6, 12, 6, 8)));
        head.add(title, BorderLayout.WEST);
        add(head, BorderLayout.NORTH);

        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(WordView.PAPER);
        list.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        empty.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 12));
        empty.setForeground(WordView.MUTED);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(WordView.PAPER);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);

        // Re-lay the notes when the viewport is resized.
        scroll.getViewport().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Deferred so revalidation sees the viewport's new size and the text areas rewrap
                // to it.
                SwingUtilities.invokeLater(list::revalidate);
            }
        });
        rebuild();
    }

    /** Seed the panel from a document's saved notes. */
    public void setDoc(Doc d) {
        // Cleared first so a previous document's notes don't carry over. Saved empty notes get a
        // box too.
        boxes.clear();
        this.doc = d;
        if (d != null) for (Map.Entry<String, String> en : d.notes.entrySet()) boxes.put(en.getKey(), new Note(en.getKey(), en.getValue()));
        rebuild();
        scroll.getVerticalScrollBar().setValue(0);
    }

    /** Open (or focus) the note box for paragraph n, creating it if needed. */
    public void open(String n) {
        if (doc == null || n == null || n.isEmpty()) return;
        Note b = boxes.get(n);
        if (b == null) {
            // The empty entry makes the note part of the document before anything is typed.
            // ArticlePrinter.withNotes still skips blank notes when printing.
            doc.notes.put(n, "");                       // reserve it
            b = new Note(n, "");
            boxes.put(n, b);
            rebuild();
            changed.run();
        }
        final Note nb = b;
        // Deferred so the new box has its laid-out bounds before scrolling and focusing.
        SwingUtilities.invokeLater(() -> { list.scrollRectToVisible(nb.getBounds()); nb.text.requestFocusInWindow(); });
    }

    /** Remove a note from the panel and the document, confirming if it has text. */
    private void delete(Note note) {
        // A blank note is deleted without asking.
        if (!note.text.getText().trim().isEmpty()) {
            int c = JOptionPane.showConfirmDialog(this,
                    "Delete your note for paragraph " + note.n + "?", "Delete note",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (c != JOptionPane.YES_OPTION) return;
        }
        doc.notes.remove(note.n);
        boxes.remove(note.n);
        rebuild();
        changed.run();
    }

    private void rebuild() {
        list.removeAll();
        List<Note> order = new ArrayList<>(boxes.values());
        // Ties keep map order, since List.sort is stable.
        order.sort((a, b) -> Integer.compare(num(a.n), num(b.n)));
        // With no document the label shows a single space rather than the instruction.
        if (order.isEmpty()) { empty.setText(doc == null ? " " : "Right-click a paragraph number in the article to make a note."); empty.setAlignmentX(LEFT_ALIGNMENT); list.add(empty); }
        for (Note nb : order) { nb.setAlignmentX(LEFT_ALIGNMENT); list.add(nb); list.add(Box.createVerticalStrut(8)); }
        list.revalidate(); list.repaint();
        // A second pass after pending events settles the wrapped text-area heights.
        SwingUtilities.invokeLater(list::revalidate);
    }

    private static int num(String n) {
        // Keeps the digits before the first non-digit: "21a" gives 21, while "x3" leaves "" and an
        // out-of-range number fails too. Both give MAX_VALUE and sort last.
        try { return Integer.parseInt(n.replaceAll("\\D.*", "")); } catch (NumberFormatException e) { return Integer.MAX_VALUE; }
    }

    /** The stacking panel: full width, natural height, scrolls vertically only. */
    private static final class ListPanel extends JPanel implements Scrollable {
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 24; }
        /**
         * A page scroll is the viewport height less 24 pixels of overlap, and at least 24.
         */
        public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return Math.max(24, v.height - 24); }
        /**
         * Following the width removes horizontal scrolling; not following the height lets the list
         * scroll vertically.
         */
        public boolean getScrollableTracksViewportWidth() { return true; }
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** One note: a header reading "Paragraph 21" and a small text area. */
    private final class Note extends JPanel {
        final String n;
        final JTextArea text = new JTextArea();

        Note(String n, String content) {
            super(new BorderLayout(0, 4));
            this.n = n;
            setBackground(NOTE_BG);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(NOTE_EDGE),
                    BorderFactory.createEmptyBorder(5, 8, 8, 8)));

            JLabel label = new JLabel("Paragraph " + n);
            label.setFont(new Font(Fonts.ENGLISH, Font.BOLD, 13));
            label.setForeground(WordView.JADE);
            JButton del = new JButton("Delete");
            del.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 11));
            del.setMargin(new Insets(1, 6, 1, 6));
            del.setFocusable(false);
            del.setToolTipText("Delete this note");
            // This is the Note, so the button deletes its own panel.
            del.addActionListener(e -> delete(this));
            JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            head.setOpaque(false);
            head.add(label); head.add(Box.createHorizontalStrut(10)); head.add(del);

            text.setFont(new Font(Fonts.CHINESE, Font.PLAIN, 15));
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            // Two rows minimum; line wrapping adds height as text grows.
            text.setRows(2);
            text.setText(content);
            text.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(WordView.RULE),
                    BorderFactory.createEmptyBorder(4, 6, 4, 6)));
            text.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { typed(); }
                public void removeUpdate(DocumentEvent e) { typed(); }
                // Attribute changes don't alter the text, so they are ignored.
                public void changedUpdate(DocumentEvent e) {}
            });

            add(head, BorderLayout.NORTH);
            add(text, BorderLayout.CENTER);
        }

        private void typed() {
            // A note that has already been deleted must not put its entry back into the document.
            if (doc == null || !boxes.containsKey(n)) return;
            // save as typed -- an empty note is kept until deleted
            doc.notes.put(n, text.getText());
            changed.run();
            // Lets the panel grow or shrink with the text area's wrapped height.
            revalidate();
        }

        @Override public Dimension getMaximumSize() {
            // Caps the height at the preferred height so BoxLayout doesn't stretch a note
            // vertically, while leaving the width free to fill the column.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }
}
