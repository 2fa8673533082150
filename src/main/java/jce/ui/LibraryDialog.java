/*
 * Shows the saved study files as a modal, sortable table and hands the chosen file back to the
 * caller. The constructor builds the table and buttons, then starts a background SwingWorker. That
 * worker lists files ending in Store.EXT in the library folder and peeks each one into a Row. Back
 * on the event thread the rows are appended to the shared rows list that the table model reads.
 * Selection enables Open and Delete; opening disposes the dialog before calling onOpen, and
 * deleting drops a row only when onDelete reports success.
 */
package jce.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import jce.Library;
import jce.Store;
import jce.model.Doc;

/**
 * The library: every article the user has saved, in a sortable table.
 *
 * The table shows at a glance what is here, when it was last changed, and how
 * much work is in it (clicked words, notes). Double-click, or the Open button,
 * opens it.
 *
 * Each row is read straight from disk (peek), in the background.
 */
public class LibraryDialog extends JDialog {

    /** One row, read once from disk when the dialog opens. */
    private static final class Row {
        /**
         * The journal comes from the first "date" block and marked is the size of the document's
         * marked words. Notes counts only non-blank notes, and changed is the file's last-modified
         * time in milliseconds.
         */
        File file;
        String journal = "", title = "", edition = "";
        int marked, notes;
        long changed;
    }

    /**
     * The order here must match the switch in getValueAt, the column indices used in
     * getColumnClass and by the sorter, and the width array below.
     */
    private static final String[] COLUMNS =
            {"Journal", "Article", "Edition", "Clicked words", "Notes", "Last changed"};

    private final Consumer<File> onOpen;
    /**
     * Returns whether the file was really deleted; the row is removed from the table only on true.
     */
    private final Predicate<File> onDelete;

    /**
     * Touched only on the event thread: filled in done() and shrunk in deleteSelected. The
     * background thread builds its own list and never writes here.
     */
    private final List<Row> rows = new ArrayList<>();
    private final Model model = new Model();
    private final JTable table = new JTable(model);
    private final JLabel info = new JLabel("Reading your study files\u2026");
    private final JButton open = new JButton("Open");
    private final JButton delete = new JButton("Delete\u2026");

    public LibraryDialog(JFrame owner, Consumer<File> onOpen, Predicate<File> onDelete) {
        super(owner, "Library \u2014 your saved articles", true);
        this.onOpen = onOpen;
        this.onDelete = onDelete;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        table.setRowHeight(26);
        table.setFont(new Font(Fonts.CHINESE, Font.PLAIN, 14));
        table.getTableHeader().setFont(new Font(Fonts.ENGLISH, Font.BOLD, 13));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);

        // One preferred width per column, in COLUMNS order.
        int[] width = {150, 330, 70, 100, 60, 150};
        for (int i = 0; i < width.length; i++)
            table.getColumnModel().getColumn(i).setPreferredWidth(width[i]);

        // Sort the date column by its time rather than its text. Newest first by default.
        TableRowSorter<Model> sorter = new TableRowSorter<>(model);
        // Column 5 holds Stamp values, which are not Comparable, so without this comparator the
        // sorter would order them by their formatted text, which does not follow time.
        sorter.setComparator(5, (a, b) -> Long.compare(((Stamp) a).time, ((Stamp) b).time));
        sorter.setSortKeys(List.of(new RowSorter.SortKey(5, SortOrder.DESCENDING)));
        table.setRowSorter(sorter);

        // Open and Delete are re-checked on every selection change.
        table.getSelectionModel().addListSelectionListener(e -> buttons());
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // With fillsViewportHeight a double-click can land below the last row, so the
                // selection is checked before opening.
                if (e.getClickCount() == 2 && selected() != null) openSelected();
            }
        });

        open.addActionListener(e -> openSelected());
        delete.addActionListener(e -> deleteSelected());
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());

        JPanel south = new JPanel(new BorderLayout());
        south.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        info.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 12));
        info.setForeground(WordView.MUTED);
        JPanel bs = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bs.add(open); bs.add(delete); bs.add(close);
        south.add(info, BorderLayout.CENTER); south.add(bs, BorderLayout.EAST);

        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(880, 420));
        add(sp, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        // Enter presses Open.
        getRootPane().setDefaultButton(open);

        pack();
        setLocationRelativeTo(owner);
        // Runs before the rows arrive, so both buttons start disabled on the empty table.
        buttons();
        load();
    }

    /** Read the library off the disk without freezing the window. */
    private void load() {
        new SwingWorker<List<Row>, Void>() {
            protected List<Row> doInBackground() {
                List<Row> out = new ArrayList<>();
                // listFiles returns null when the folder is missing or cannot be listed; the
                // dialog then shows an empty library.
                File[] fs = Library.saved().listFiles((d, n) -> n.toLowerCase().endsWith(Store.EXT));
                if (fs == null) return out;
                for (File f : fs) {
                    Row r = new Row();
                    r.file = f;
                    // Taken from the file itself before parsing, so even an unreadable file still
                    // sorts by date.
                    r.changed = f.lastModified();
                    try {
                        Doc d = Store.peek(f);
                        r.title = d.title;
                        for (Doc.Block b : d.blocks)
                            if ("date".equals(b.t)) { r.journal = b.text(); break; }
                        r.edition = "pinyin".equals(d.edition) ? "Pinyin" : "Plain";
                        r.marked = d.marked.size();
                        for (String s : d.notes.values()) if (!s.trim().isEmpty()) r.notes++;
                    } catch (Exception ex) {
                        r.title = f.getName() + "  (couldn't be read)";
                    }
                    out.add(r);
                }
                return out;
            }
            protected void done() {
                // If the worker failed, rows stays empty and count() shows the empty-library
                // message.
                try { rows.addAll(get()); } catch (Exception ignored) {}
                model.fireTableDataChanged();
                count();
                // Because of the descending date sort, view row 0 is the most recently changed
                // article.
                if (table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
            }
        }.execute();
    }

    private void count() {
        info.setText(rows.isEmpty()
                ? "No saved articles yet. Use Open Journal PDF to read one."
                : rows.size() + (rows.size() == 1 ? " saved article" : " saved articles")
                        + ". Double-click one to open it.");
    }

    private Row selected() {
        int v = table.getSelectedRow();
        // The sorter reorders rows on screen, so the view index is mapped back to an index in
        // rows.
        return v < 0 ? null : rows.get(table.convertRowIndexToModel(v));
    }

    private void buttons() {
        boolean has = selected() != null;
        open.setEnabled(has);
        delete.setEnabled(has);
    }

    private void openSelected() {
        Row r = selected();
        if (r == null) return;
        // The modal dialog closes before the caller loads the file.
        dispose();
        onOpen.accept(r.file);
    }

    private void deleteSelected() {
        Row r = selected();
        if (r == null) return;
        int ok = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to delete \"" + r.title + "\"?\n\n"
                        + "Its clicked words, English and "
                        + (r.notes == 1 ? "1 note" : r.notes + " notes") + " will be lost.",
                "Delete article?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.YES_OPTION) return;
        if (onDelete.test(r.file)) {
            // Row does not override equals, so this removes this exact object.
            rows.remove(r);
            model.fireTableDataChanged();
            count();
            // Refreshes the buttons for whatever selection is left after the table reloads.
            buttons();
        }
    }

    /** The last-changed value, kept as a time so the table formats it but sorts it. */
    private static final class Stamp {
        final long time;
        Stamp(long t) { time = t; }
        public String toString() {
            // Formats in the local time zone as day, short month name, year, then 24-hour time; a
            // new formatter is made per call.
            return new SimpleDateFormat("d MMM yyyy  HH:mm").format(new Date(time));
        }
    }

    private final class Model extends AbstractTableModel {
        public int getRowCount() { return rows.size(); }
        public int getColumnCount() { return COLUMNS.length; }
        public String getColumnName(int c) { return COLUMNS[c]; }
        public Class<?> getColumnClass(int c) {
            // Numeric classes for the word and note counts make the sorter compare them as
            // numbers, not text.
            return c == 3 || c == 4 ? Integer.class : c == 5 ? Stamp.class : String.class;
        }
        public Object getValueAt(int i, int c) {
            Row r = rows.get(i);
            switch (c) {
                case 0: return r.journal;
                case 1: return r.title;
                case 2: return r.edition;
                case 3: return r.marked;
                case 4: return r.notes;
                // Column 5, the only one left, gets a fresh Stamp on each call.
                default: return new Stamp(r.changed);
            }
        }
    }
}
