/*
 * Drives one open study document through a word-clickable reading view, a scripture pane and a
 * notes pane, and runs every file operation around that document. Slow work (loading the
 * dictionary, reading journal PDFs, indexing a Bible, backups, printing, update downloads) runs in
 * SwingWorkers, whose done() methods hand results back on the event thread and update the status
 * line and progress bar. The shared state is the current Doc, its file and the dirty flag. Edits
 * arriving through the WordView.Listener callbacks call markDirty, which restarts a three-second
 * auto-save timer, and setDoc switches all panes to a new document at once. start() has to run
 * first: until the dictionary is loaded, journals can't be opened and word joins or splits do
 * nothing.
 */
package jce.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import jce.Backup;
import jce.EnglishBible;
import jce.Library;
import jce.Settings;
import jce.Store;
import jce.Updater;
import jce.dict.Cedict;
import jce.dict.Pinyin;
import jce.model.BibleIndex;
import jce.model.Doc;
import jce.pdf.BibleParser;
import jce.pdf.EnglishParser;
import jce.pdf.JournalParser;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The main window: a reading pane (Chinese above its English), a scripture pane,
 * and a pane for notes.
 *
 *   • Click a word: it is marked and its English appears above it.
 *   • Click a scripture reference to read it in the scripture pane.
 *
 * Articles are saved: open them again and you keep your words, English and notes.
 * The Library lists every saved article.
 */
public class MainFrame extends JFrame implements WordView.Listener {

    /**
     * Used as the window title's suffix and as the first line of the About box; updateButtons puts
     * the article title and a dirty marker in front of it.
     */
    public static final String NAME = "Tallowbrook Chinese Journal Reader";

    /**
     * Its listener is this frame, so word, reference and note clicks come back through the
     * WordView.Listener methods further down.
     */
    private final WordView articleView = new WordView();
    /**
     * Its inner word view reports to this frame as well, so a word clicked in a verse is marked in
     * the current article.
     */
    private final ScripturePane scripture = new ScripturePane();
    /**
     * Starts as a single space rather than empty, so the label keeps one line's height before the
     * first message.
     */
    private final JLabel status = new JLabel(" ");
    /**
     * Has two modes: busy() makes it indeterminate, and steps() makes it show published values.
     */
    private final JProgressBar progress = new JProgressBar();

    /**
     * Kept as fields so updateButtons can enable or disable them, depending on whether a
     * dictionary and a document are loaded.
     */
    private JButton openPdf, save, delete, printBtn, bibleBtn;
    /**
     * These mirror doc.showAll and doc.showPinyin; updateButtons sets them again on every document
     * change.
     */
    private JToggleButton threeLine, pinyinBtn;

    private JSplitPane split;      // article | (scripture over notes)
    private JSplitPane rightSplit; // scripture over notes
    private JToolBar toolBar;
    /**
     * Created in the constructor because it needs the markDirty callback.
     */
    private NotesLayer notes;

    /**
     * Null until start() has loaded it; openJournal, joinNext and split do nothing while it is
     * null.
     */
    private Cedict dict;
    /**
     * Null until buildOrLoadBible finishes; restore and openDownloads only load a Bible when this
     * is still null.
     */
    private BibleIndex bible;
    /**
     * Null when no article is open, and every listener callback checks that first.
     */
    private Doc doc;
    /**
     * Can be null while a document is open (testLoad); save() then makes a new file name.
     */
    private File docFile;
    /**
     * True from the first edit until the next successful save; confirmDiscard uses it to decide
     * whether to save or ask.
     */
    private boolean dirty;

    public MainFrame() {
        super(NAME);
        // autoSave is a field initialised before this body runs. One-shot means each markDirty
        // restart pushes the save to three seconds after the last edit, not every three seconds.
        autoSave.setRepeats(false);

        // The window listener below decides instead: the frame closes only after confirmDiscard
        // has saved, or the user has agreed to lose the changes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // System.exit ends the process even while timers or background threads are still
                // running.
                if (confirmDiscard()) { dispose(); System.exit(0); }
            }
            @Override public void windowOpened(WindowEvent e) { // dividers need real sizes
                // Settings stores fractions, and a fraction only becomes a pixel position once the
                // pane has its on-screen size.
                split.setDividerLocation(Settings.splitMain());
                rightSplit.setDividerLocation(Settings.splitRight());
                // The listeners are added after the stored positions are restored, so restoring
                // doesn't write back. From then on every drag of either divider stores both ratios
                // through saveSplits.
                split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, ev -> saveSplits());
                rightSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, ev -> saveSplits());
                // Passing false applies the released-build and 20-hour gates in checkForUpdate and
                // keeps failures silent.
                Timer t = new Timer(5000, ev -> checkForUpdate(false));  // a quiet update check, a few seconds after start
                t.setRepeats(false); t.start();
            }
        });

        setLayout(new BorderLayout());
        toolBar = toolbar();
        JPanel north = new JPanel(new BorderLayout());
        north.add(toolBar, BorderLayout.NORTH);
        // Hidden until showUpdateBar finds a newer version; it sits under the toolbar inside the
        // north panel.
        updateBar.setVisible(false);
        north.add(updateBar, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        setJMenuBar(lookAndFeelMenu());

        articleView.setListener(this);
        // The same base size is given to the scripture view below, and zoom changes both together.
        articleView.setBaseSize(Settings.fontSize());
        articleView.setEmptyText("Open a journal PDF (\"Open Journal PDF\") or one you saved before (\"Library\").\n\n"
                + "Click any word to see its English above it. Click a blue scripture to read it on the right.");

        scripture.view().setListener(this);
        scripture.view().setBaseSize(Settings.fontSize());

        JScrollPane left = new JScrollPane(articleView);
        left.setBorder(null); left.getVerticalScrollBar().setUnitIncrement(24);

        // Note edits go through the same markDirty path, so they are auto-saved like word clicks.
        notes = new NotesLayer(this::markDirty);
        // small minimums, so dragging a divider can shrink a pane a long way
        Dimension small = new Dimension(120, 60);
        left.setMinimumSize(small);
        scripture.setMinimumSize(small);
        notes.setMinimumSize(small);

        rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scripture, notes);
        // Extra height goes 60% to the scripture and 40% to the notes. The outer split gives 70%
        // of extra width to the article.
        rightSplit.setResizeWeight(0.6);
        rightSplit.setMinimumSize(small);
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, rightSplit);
        split.setResizeWeight(0.7);
        // Both splits get the same wide divider and redraw while dragged, not only on release.
        for (JSplitPane sp : new JSplitPane[] { split, rightSplit }) {
            sp.setDividerSize(9);
            sp.setContinuousLayout(true);
            sp.setBorder(null);
        }
        add(split, BorderLayout.CENTER);

        JPanel bar = new JPanel(new BorderLayout(8, 0));
        // A one-pixel rule in WordView.RULE colour above the status bar, with padding inside it.
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, WordView.RULE),
                BorderFactory.createEmptyBorder(3, 10, 3, 10)));
        status.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 12));
        progress.setVisible(false);
        progress.setPreferredSize(new Dimension(220, 14));
        bar.add(status, BorderLayout.CENTER);
        bar.add(progress, BorderLayout.EAST);
        add(bar, BorderLayout.SOUTH);

        // updateButtons runs last, so Open Journal PDF starts disabled until the dictionary loads
        // and the title shows the name alone.
        keys();
        fitToScreen();
        updateButtons();
    }

    /**
     * Builds the toolbar and assigns the button fields that updateButtons switches on and off.
     */
    private JToolBar toolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        openPdf = button("Open Journal PDF", "Read an article from a Chinese journal PDF (plain or pinyin edition)",
                e -> openJournal());
        JButton library = button("Library", "See all your saved articles, with their clicked words and notes; open or delete one",
                e -> showLibrary());
        save = button("Save", "Save your marked words and English (Ctrl+S)", e -> save());
        delete = button("Delete", "Close this article and delete its saved file", e -> deleteDoc());
        printBtn = button("Print…", "Print the article as shown, with your notes "
                + "(choose \"Microsoft Print to PDF\" for a PDF)", e -> print());

        threeLine = new JToggleButton("3-line: all English");
        threeLine.setToolTipText("Show English above every word. Turn off to show only the words you clicked.");
        // The toggle writes straight into the document's flag, so the choice is saved with the
        // article and comes back through updateButtons when it is reopened.
        threeLine.addActionListener(e -> {
            if (doc == null) return;
            doc.showAll = threeLine.isSelected();
            markDirty(); refreshViews();
        });

        pinyinBtn = new JToggleButton("Pinyin", true);
        pinyinBtn.setToolTipText("Show or hide pinyin");
        // Same pattern as the 3-line toggle: the flag belongs to the document, so markDirty
        // persists it.
        pinyinBtn.addActionListener(e -> {
            if (doc == null) return;
            doc.showPinyin = pinyinBtn.isSelected();
            markDirty(); refreshViews();
        });

        JButton downloads = button("Open Downloads",
                "Put a journal or Bible you downloaded into the program's Articles or Bibles folder",
                e -> openDownloads());
        bibleBtn = button("Bible…", "See the Bibles in the program's Bibles folder "
                + "(add one with Open Downloads)", e -> showBibles());
        // The label uses a Unicode minus sign; each press changes the size by two points, within
        // zoom's range.
        JButton smaller = button("A\u2212", "Smaller text", e -> zoom(-2));
        JButton bigger = button("A+", "Larger text", e -> zoom(2));
        JButton colours = button("Colours…", "Choose the colours of the characters, pinyin and English",
                e -> chooseColours());

        JButton backUp = button("Back up",
                "Copy all your articles, notes, English and Bibles into one backup file (e.g. on a USB stick)",
                e -> backUp());
        JButton restore = button("Restore",
                "Put back your articles, notes, English and Bibles from a backup file", e -> restore());

        // Groups: document actions, display toggles, folders, text look, backup.
        for (JComponent c : new JComponent[] { openPdf, library, save, delete, printBtn }) tb.add(c);
        tb.addSeparator();
        tb.add(threeLine); tb.add(pinyinBtn);
        tb.addSeparator();
        tb.add(downloads); tb.add(bibleBtn);
        tb.addSeparator();
        tb.add(smaller); tb.add(bigger); tb.add(colours);
        tb.addSeparator();
        tb.add(backUp); tb.add(restore);

        // No button ever takes keyboard focus. ToolButtonUI.apply gives each one the toolbar look,
        // and setLookAndFeel applies it again after a switch.
        for (Component c : tb.getComponents())
            if (c instanceof AbstractButton)
                { ((AbstractButton) c).setFocusable(false); ToolButtonUI.apply((AbstractButton) c); }
        return tb;
    }

    // ---------------- printing and backups ----------------

    /** The current article, as the reader sees it, to paper or to a PDF printer. */
    private void print() {
        // Needs an open article; the page count and title are taken before the worker starts, so
        // the finishing message uses them even if another article is opened meanwhile.
        if (doc == null) return;
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(doc.title);
        ArticlePrinter ap = new ArticlePrinter(doc);
        // ArticlePrinter is both the Printable given to the job and the source of the page count
        // shown in the status line.
        job.setPrintable(ap);
        // printDialog returns false when the user cancels, and then nothing is printed.
        if (!job.printDialog()) return;
        String title = doc.title;
        // Pages are counted against the job's default page format.
        int pages = ap.pageCount(job.defaultPage());
        status("Printing \"" + title + "\" (" + pages + " pages)…");
        busy(true);
        new SwingWorker<Void, Void>() {
            // job.print() runs off the event thread, so the window keeps painting while pages are
            // produced.
            @Override protected Void doInBackground() throws Exception { job.print(); return null; }
            @Override protected void done() {
                busy(false);
                // get() rethrows any print failure wrapped in an ExecutionException, and error()
                // unwraps it to show the cause.
                try { get(); } catch (Exception e) { error("Couldn't print", e); return; }
                status("Sent \"" + title + "\" to the printer (" + pages + " pages).");
            }
        }.execute();
    }

    /**
     * Saves unsaved edits first, asks where the zip goes, then writes the whole program folder in
     * the background with stepped progress.
     */
    private void backUp() {
        if (doc != null && dirty) save();   // a backup should hold what is on screen
        JFileChooser fc = new JFileChooser(FileSystemView.getFileSystemView().getDefaultDirectory());
        fc.setDialogTitle("Back up — where should the backup file go? "
                + "(a USB stick is a good place)");
        fc.setFileFilter(new FileNameExtensionFilter("Backup files (*.zip)", "zip"));
        // The chooser starts in the system's default folder with a name from Backup.suggestedName
        // already filled in.
        fc.setSelectedFile(new File(fc.getCurrentDirectory(), Backup.suggestedName()));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File zip = fc.getSelectedFile();
        // Adds the extension when the user leaves it off: "mybackup" becomes "mybackup.zip". The
        // test is case-insensitive, so "X.ZIP" is kept as it is.
        if (!zip.getName().toLowerCase().endsWith(".zip")) zip = new File(zip.getPath() + ".zip");
        // A plain path-prefix comparison against Library.home(), the folder being backed up; a
        // target under it is refused.
        if (zip.getAbsolutePath().startsWith(Library.home().getAbsolutePath())) {
            JOptionPane.showMessageDialog(this,
                    "Please put the backup somewhere else (e.g. Documents or a USB stick),\n"
                    + "not inside the program's own folder.", "Back up", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // showConfirmDialog returns 0 for Yes, so No or closing the dialog both cancel.
        if (zip.exists() && JOptionPane.showConfirmDialog(this,
                zip.getName() + " is already there. Replace it?", "Back up",
                JOptionPane.YES_NO_OPTION) != 0) return;
        // A final copy is needed because zip may have been reassigned above, and the worker's
        // anonymous class can only capture an effectively final variable.
        File target = zip;
        status("Backing up to " + target + "…");
        steps(true);
        new SwingWorker<Backup.Result, Integer>() {
            @Override protected Backup.Result doInBackground() throws Exception {
                // Backup.write reports progress values; publish queues them for process() on the
                // event thread.
                return Backup.write(Library.home(), target, value -> publish(value));
            }
            // Values arrive in batches, and only the newest matters, so the bar jumps to the last
            // one.
            @Override protected void process(List<Integer> c) { progress.setValue(c.get(c.size() - 1)); }
            @Override protected void done() {
                steps(false);
                Backup.Result r;
                try { r = get(); } catch (Exception e) { error("Couldn't make the backup", e); return; }
                // studyFiles counts the study files; files and bytes count everything written.
                status("Backed up " + r.studyFiles + " study files to " + target + ".");
                JOptionPane.showMessageDialog(MainFrame.this,
                        "Backup made:\n" + target + "\n\n" + r.studyFiles + " study files (with your notes and English), "
                        + r.files + " files in all, " + mb(r.bytes) + ".",
                        "Back up", JOptionPane.INFORMATION_MESSAGE);
            }
        }.execute();
    }

    /**
     * Checks the zip, confirms, closes the current article, restores in the background, then
     * reloads words, the Bible and an article.
     */
    private void restore() {
        JFileChooser fc = new JFileChooser(FileSystemView.getFileSystemView().getDefaultDirectory());
        fc.setDialogTitle("Restore — choose the backup file");
        fc.setFileFilter(new FileNameExtensionFilter("Backup files (*.zip)", "zip"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File zip = fc.getSelectedFile();
        // The check comes before the confirmation, so a wrong file never reaches the question
        // about replacing files.
        if (!Backup.isBackup(zip)) {
            JOptionPane.showMessageDialog(this,
                    zip.getName() + " isn't a backup made with Back up.\n"
                    + "Please choose another file.", "Restore", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int ok = JOptionPane.showConfirmDialog(this,
                "Restore from " + zip.getName() + "?\n\n"
                + "Your articles, study files (with their notes and English), Bibles "
                + "and words are put back from the backup.\n"
                + "A file with the same name is replaced by the backup's copy; "
                + "files that aren't in the backup are kept.",
                "Restore", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // The user agrees to the restore first; confirmDiscard then saves the current article. If
        // that save fails and the user keeps the article, nothing is restored.
        if (ok != 0 || !confirmDiscard()) return;
        // Remembered before setDoc clears docFile, so the same article can be reopened afterwards.
        File reopen = docFile;
        setDoc(null, null);                  // nothing must be writing to a file we replace
        status("Restoring from " + zip + "…");
        steps(true);
        new SwingWorker<Backup.Result, Integer>() {
            @Override protected Backup.Result doInBackground() throws Exception {
                return Backup.restore(zip, Library.home(), value -> publish(value));
            }
            @Override protected void process(List<Integer> c) { progress.setValue(c.get(c.size() - 1)); }
            @Override protected void done() {
                steps(false);
                Backup.Result r;
                try { r = get(); } catch (Exception e) { error("Couldn't restore the backup", e); return; }
                loadMyWords();               // words are re-read from disk
                // Loads a Bible only if none was loaded before the restore; an already loaded
                // index is left in place.
                if (bible == null) loadBibleAtStart();   // bibles may have been restored
                // open the article that was open before, or the most recent one
                File again = (reopen != null && reopen.isFile()) ? reopen
                        : (Settings.lastDoc() != null && new File(Settings.lastDoc()).isFile()
                                ? new File(Settings.lastDoc()) : null);
                // openFile loads the restored copy, so the article shows what the backup held.
                if (again != null) openFile(again);
                status("Restored " + r.studyFiles + " study files from " + zip.getName() + ".");
                JOptionPane.showMessageDialog(MainFrame.this,
                        "Restored from " + zip.getName() + ":\n\n" + r.studyFiles
                        + " study files (with your notes and English), " + r.files + " files in all.\n"
                        + "Use Library to open any of them.", "Restore", JOptionPane.INFORMATION_MESSAGE);
            }
        }.execute();
    }

    /**
     * Unlike busy(), it leaves the bar determinate and resets it to 0, so a previous job's value
     * never shows at the start.
     */
    private void steps(boolean on) {   // a bar with steps + a busy cursor, for long jobs
        progress.setIndeterminate(false);
        progress.setValue(0);
        progress.setVisible(on);
        setCursor(on ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    /**
     * Divides by 1,048,576 (2^20): 5,242,880 bytes gives "5.0 MB". The default locale formats it,
     * so the decimal mark may be a comma.
     */
    private static String mb(long bytes) { return String.format("%.1f MB", bytes / 1048576.0); }

    /**
     * The usable area is the screen minus the taskbar insets; the window is at most 1360×860 and
     * is centred in that area.
     */
    private void fitToScreen() {   // so nothing is off-screen
        var gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle screen = gc.getBounds();
        Insets taskbar = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        int x = screen.x + taskbar.left, y = screen.y + taskbar.top;
        int w = screen.width - taskbar.left - taskbar.right;
        int h = screen.height - taskbar.top - taskbar.bottom;
        int fw = Math.min(1360, w), fh = Math.min(860, h);
        // For example, a 1920×1080 screen with a 40-pixel taskbar at the bottom gives w=1920,
        // h=1040 and a 1360×860 window at (280, 90).
        setBounds(x + (w - fw) / 2, y + (h - fh) / 2, fw, fh);
    }

    // ---------------- look and feel ----------------

    /**
     * The menu bar: a "LOOK AND FEEL" menu listing the DEFAULT look and every
     * installed look-and-feel, and a "HELP" menu.
     */
    private JMenuBar lookAndFeelMenu() {
        // Builds the menu bar; each look-and-feel item switches and stores the choice, and Help
        // runs an update check that always answers.
        JMenuBar bar = new JMenuBar();

        JMenu menu = new JMenu("LOOK AND FEEL");
        ButtonGroup group = new ButtonGroup();
        // Either "DEFAULT" or a look-and-feel class name, the same strings setLookAndFeel stores,
        // so plain equals finds the item to tick.
        String current = Settings.lookAndFeel();

        JRadioButtonMenuItem def = new JRadioButtonMenuItem("DEFAULT");
        def.setSelected(current.equals("DEFAULT"));
        // Choosing DEFAULT stores the word "DEFAULT" itself, not a class name.
        def.addActionListener(e -> setLookAndFeel("DEFAULT"));
        group.add(def);
        menu.add(def);

        // the installed look and feels
        for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
            String cls = laf.getClassName();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(laf.getName());
            item.setSelected(cls.equals(current));
            // Each item stores its class name; the ButtonGroup keeps exactly one item ticked.
            item.addActionListener(e -> setLookAndFeel(cls));
            group.add(item);
            menu.add(item);
        }
        bar.add(menu);

        JMenu help = new JMenu("HELP");
        JMenuItem check = new JMenuItem("Check for updates…");
        check.addActionListener(e -> checkForUpdate(true));
        JMenuItem about = new JMenuItem("About…");
        // The version shown is Updater.VERSION, the same value the update check compares against.
        about.addActionListener(e -> JOptionPane.showMessageDialog(this,
                NAME + "\nVersion " + Updater.VERSION + "\n\ntallowbrook.example",
                "About", JOptionPane.INFORMATION_MESSAGE));
        help.add(check);
        help.add(about);
        bar.add(help);
        return bar;
    }

    // ---------------- updates ----------------

    private final JPanel updateBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
    /**
     * Set only when checkForUpdate finds a newer version; showUpdateBar, offerUpdate and
     * downloadUpdate all read it.
     */
    private Updater.Info update;             // newer version found
    /**
     * True while a download runs, so no new check can start and replace update halfway through.
     */
    private boolean downloading;

    /**
     * @param asked true = the Help menu ("Check for updates…"): always answer,
     *              and installing is offered on demand
     */
    private void checkForUpdate(boolean asked) {
        // A running download ends any check, whether asked for or automatic.
        if (downloading) return;
        // An automatic check needs a released build; a check from the Help menu doesn't.
        if (!asked && !Updater.released()) return;        // nothing to check: not a released build
        // at most once every 20 hours when started automatically
        if (!asked && System.currentTimeMillis() - Settings.lastUpdateCheck() < 20 * 3600_000L) return;

        // Only a check from the menu shows the busy bar; the automatic one stays invisible.
        if (asked) busy(true);
        new SwingWorker<Updater.Info, Void>() {
            @Override protected Updater.Info doInBackground() throws Exception { return Updater.latest(); }
            @Override protected void done() {
                if (asked) busy(false);
                Updater.Info i;
                try { i = get(); } catch (Exception ex) {
                    // Automatic checks fail silently, and since the time isn't stored, the next
                    // start tries again.
                    if (asked) error("Couldn't check for updates (is the internet on?)", ex);
                    return;
                }
                // Stored only after an answer has arrived, so a failed check doesn't hold off the
                // next one.
                Settings.setLastUpdateCheck(System.currentTimeMillis());
                // Updater.newer compares the version found with the running one; an equal or older
                // version stops here.
                if (!Updater.newer(i.version, Updater.VERSION)) {
                    if (asked) JOptionPane.showMessageDialog(MainFrame.this,
                            "You have the newest version (" + Updater.VERSION + ").",
                            "Check for updates", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                update = i;
                // An asked check goes straight to the dialog; an automatic one stays quiet for a
                // version the user chose to skip.
                if (asked) offerUpdate();
                else if (!i.version.equals(Settings.skippedVersion())) showUpdateBar();
            }
        }.execute();
    }

    /** A quiet strip under the toolbar, with the update one click away. */
    private void showUpdateBar() {
        // Emptied first so repeated calls, for example after a failed download, don't pile up
        // labels and buttons.
        updateBar.removeAll();
        updateBar.setBackground(new Color(0xfff4c2));
        updateBar.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, new Color(0xe0c860)));
        JLabel l = new JLabel("A new version, " + update.version + ", is available.");
        l.setFont(new Font(Fonts.ENGLISH, Font.BOLD, 13));
        JButton see = new JButton("What's new and install…");
        see.addActionListener(e -> offerUpdate());
        JButton close = new JButton("Not now");
        // Only hides the strip for this session; nothing is stored, so a later automatic check
        // shows it again.
        close.addActionListener(e -> updateBar.setVisible(false));
        updateBar.add(l); updateBar.add(see); updateBar.add(close);
        updateBar.setVisible(true);
        updateBar.revalidate();
    }

    /**
     * Shows the version, the notes and the download size, and acts on the answer: 0 downloads, 2
     * skips, anything else waits.
     */
    private void offerUpdate() {
        StringBuilder msg = new StringBuilder();
        msg.append("Version ").append(update.version).append(" is available (you have ")
                .append(Updater.VERSION).append(").\n");
        if (!update.notes.isEmpty()) {
            msg.append("\nWhat's new:\n");
            for (String n : update.notes) msg.append("  •  ").append(n).append('\n');
        }
        // The size is shown in whole megabytes: 52,428,800 bytes reads "50 MB". %n gives the
        // platform's line break.
        msg.append(String.format("%nThe Setup (%.0f MB) is downloaded and started, "
                + "and this program closes.%nYour articles, notes and Bibles are kept.",
                update.size / 1048576.0));
        Object[] options = { "Download and install", "Later", "Skip this version" };
        // Closing the dialog returns -1 (CLOSED_OPTION) and is treated like "Later".
        int r = JOptionPane.showOptionDialog(this, msg.toString(), "Update available",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
        if (r == 2) {   // skip this version: no update bar for it again
            // The stored version is compared in checkForUpdate, so automatic checks never show the
            // strip for it again, though a Help menu check still offers it.
            Settings.setSkippedVersion(update.version);
            updateBar.setVisible(false);
        }
        if (r != 0) return;
        updateBar.setVisible(false);
        downloadUpdate();
    }

    /**
     * Downloads in the background with stepped progress, then, once the article is saved, starts
     * the Setup and exits.
     */
    private void downloadUpdate() {
        // A local copy, so the worker keeps the version it started with.
        Updater.Info i = update;
        downloading = true;
        steps(true);
        status("Downloading version " + i.version + "…");
        new SwingWorker<File, Integer>() {
            @Override protected File doInBackground() throws Exception {
                return Updater.download(i, value -> publish(value));
            }
            @Override protected void process(List<Integer> c) { progress.setValue(c.get(c.size() - 1)); }
            @Override protected void done() {
                steps(false);
                downloading = false;
                File setup;
                try { setup = get(); } catch (Exception ex) {
                    error("Couldn't download the update", ex);
                    // A failed download brings the strip back so the user can try again.
                    showUpdateBar();
                    return;
                }
                status("Downloaded version " + i.version + ".");
                if (!confirmDiscard()) return;       // the article's changes are saved first
                // The program exits only after the Setup has started; if starting it fails, the
                // program keeps running and names the folder the file is in.
                try { Updater.runSetup(setup); } catch (Exception ex) {
                    error("Couldn't start the Setup (it is in " + setup.getParent() + ")", ex);
                    return;
                }
                dispose();
                System.exit(0);
            }
        }.execute();
    }

    /**
     * The choice is stored before the switch is tried, so it stays stored even when the switch
     * fails.
     */
    private void setLookAndFeel(String choice) {
        Settings.setLookAndFeel(choice);
        try {
            UIManager.setLookAndFeel(Settings.lookAndFeelClass());
        } catch (Exception ex) {
            error("Couldn't switch to that look and feel", ex);
            return;
        }
        // every component takes on the new look
        SwingUtilities.invokeLater(() -> {
            SwingUtilities.updateComponentTreeUI(this);
            // The sentence box is its own window, outside the frame's component tree, so it needs
            // its own update.
            if (sentenceBox != null) SwingUtilities.updateComponentTreeUI(sentenceBox);
            for (Component c : toolBar.getComponents())       // the toolbar buttons keep their own look
                if (c instanceof AbstractButton) ToolButtonUI.apply((AbstractButton) c);
            // Lays the frame out again, because the new look can change component sizes.
            invalidate(); validate(); repaint();
        });
    }

    /**
     * Makes a toolbar button with its tooltip and action; the toolbar code adds it and styles it.
     */
    private JButton button(String text, String tip, ActionListener a) {
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        b.addActionListener(a);
        return b;
    }

    /**
     * Lets the user pick the three ink colours; nothing changes until OK or "Default colours" is
     * pressed.
     */
    private void chooseColours() {
        // the working copies; they are applied only on OK or "Default colours"
        Color[] c = { WordView.zhInk, WordView.pyInk, WordView.enInk };
        // These names are also used, lower-cased, in each colour dialog's title.
        String[] names = { "Characters", "Pinyin", "English" };
        JButton[] swatch = new JButton[3];
        JPanel p = new JPanel(new GridLayout(0, 2, 10, 8));
        for (int i = 0; i < 3; i++) {
            final int k = i;
            JLabel l = new JLabel(names[i]);
            l.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 14));
            swatch[i] = new JButton("Change…");
            swatch[i].setBackground(c[i]);
            swatch[i].setForeground(contrast(c[i]));
            // With the content area unfilled and the button opaque, the background paints as a
            // plain block in any look and feel.
            swatch[i].setContentAreaFilled(false);    // own blocks of colour
            swatch[i].setOpaque(true);
            swatch[i].setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.GRAY),
                    BorderFactory.createEmptyBorder(6, 16, 6, 16)));
            swatch[i].addActionListener(e -> {
                // showDialog returns null on Cancel, and the working colour then stays as it was.
                Color n = JColorChooser.showDialog(this, "Colour of the " + names[k].toLowerCase(), c[k]);
                if (n == null) return;
                c[k] = n;
                swatch[k].setBackground(n);       // show the new colour immediately
                swatch[k].setForeground(contrast(n));
            });
            p.add(l); p.add(swatch[i]);
        }
        Object[] options = { "OK", "Default colours", "Cancel" };
        int r = JOptionPane.showOptionDialog(this, p, "Colours",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // "Default colours" replaces all three with the defaults in Settings and then goes on to
        // apply them, as OK does; Cancel or closing the dialog leaves everything unchanged.
        if (r == 1) { c[0] = new Color(Settings.DEFAULT_ZH); c[1] = new Color(Settings.DEFAULT_PY); c[2] = new Color(Settings.DEFAULT_EN); }
        else if (r != 0) return;

        // The mask drops the alpha byte, so only the 24-bit RGB value is stored.
        Settings.setColors(c[0].getRGB() & 0xffffff, c[1].getRGB() & 0xffffff, c[2].getRGB() & 0xffffff);
        // The colours are static on WordView, so the reading view and the scripture view both use
        // them once refreshViews repaints.
        WordView.setColors(c[0], c[1], c[2]);
        refreshViews();
    }

    /** Black or white text, whichever is more readable on this background. */
    private static Color contrast(Color c) {
        // Weighted brightness with 0.30/0.59/0.11 weights; below 140 the text is white. Pure blue
        // (0,0,255) gives 28.05, so white; yellow (255,255,0) gives 226.95, so black.
        return c.getRed() * .3 + c.getGreen() * .59 + c.getBlue() * .11 < 140
                ? Color.WHITE : Color.BLACK;
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes both shortcuts work wherever the focus is inside the frame.
     */
    private void keys() {
        getRootPane().registerKeyboardAction(e -> save(),
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Goes through openJournal, which does nothing until the dictionary has loaded.
        getRootPane().registerKeyboardAction(e -> openJournal(),
                KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Keeps buttons, toggles and the window title in step with dict, doc and dirty; it is called
     * after every change to them.
     */
    private void updateButtons() {
        boolean has = doc != null;
        // Opening a journal needs the dictionary for word splitting, so the button waits for
        // start() to finish.
        openPdf.setEnabled(dict != null);
        save.setEnabled(has); delete.setEnabled(has); printBtn.setEnabled(has);
        threeLine.setEnabled(has); pinyinBtn.setEnabled(has);
        // With no document the toggles show 3-line off and pinyin on.
        threeLine.setSelected(has && doc.showAll);
        pinyinBtn.setSelected(!has || doc.showPinyin);
        // For example, with unsaved edits: "• <title> — " followed by NAME.
        setTitle((dirty ? "• " : "") + (has ? doc.title + " — " : "") + NAME);
    }

    // ---------------- start-up ----------------

    public void start() {
        status("Loading the dictionary…");
        busy(true);
        new SwingWorker<Cedict, Void>() {
            @Override protected Cedict doInBackground() throws Exception { return Cedict.load(); }
            @Override protected void done() {
                busy(false);
                try { dict = get(); } catch (Exception e) { error("Couldn't load the dictionary", e); return; }
                loadMyWords();       // your own words, over the dictionary's
                // The scripture pane gets the same dictionary, so verse words are split and
                // glossed like the article's.
                scripture.setDictionary(dict);
                updateButtons();
                status("Ready.");
                loadBibleAtStart();
                String last = Settings.lastDoc();
                // Opened after the dictionary is set, so openFile's gloss check can use it.
                if (last != null && new File(last).isFile()) openFile(new File(last));
            }
        }.execute();
    }

    /** Load the Bible used before, or, the first time, any CHS Bible found in the
        Bibles folder. With no Bible there, nothing is loaded. */
    private void loadBibleAtStart() {
        // Takes the stored Bible if it is still a file directly inside the Bibles folder;
        // otherwise it looks for a new one.
        File pdf = Settings.biblePdf();
        if (pdf == null || !pdf.isFile() || !pdf.getParentFile().equals(Library.bibles())) {
            // A candidate's name ends in ".pdf" and contains "nwt" (either case) and "CHS"
            // (case-insensitive, since it is upper-cased first).
            File[] chs = Library.bibles().listFiles((d, n) -> n.toLowerCase().endsWith(".pdf")
                    && n.toLowerCase().contains("nwt") && n.toUpperCase().contains("CHS"));
            // The first match in listFiles order, which no sort fixes here; listFiles gives null
            // for a missing or unreadable folder.
            pdf = (chs != null && chs.length > 0) ? chs[0] : null;
            if (pdf == null) return;
            // Stored, so the next start takes the first branch and skips the search.
            Settings.setBiblePdf(pdf);
        }
        buildOrLoadBible(pdf);
        // A daemon thread at lowest priority doesn't keep the program alive or compete with the
        // UI; any failure is ignored.
        Thread t = new Thread(() -> {             // the English Bible, loaded in the background
            try { EnglishBible.get(); } catch (Exception ignore) {}
        }, "english-bible");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // ---------------- opening ----------------

    private void openJournal() {
        // Saves or confirms first, then asks for a PDF from the Articles folder, reads its article
        // list in the background and hands the chosen pages to parseArticle.
        if (dict == null || !confirmDiscard()) return;
        File pdf = chooseJournal();
        if (pdf == null) return;
        status("Reading " + pdf.getName() + "…");
        busy(true);
        new SwingWorker<Object[], Void>() {
            @Override protected Object[] doInBackground() throws Exception {
                // The document stays open after this worker. It is closed here if reading the
                // articles fails, on Cancel below, or by parseArticle.
                PDDocument d = PDDocument.load(pdf);
                try {
                    JournalParser p = new JournalParser(d, dict);
                    // SwingWorker has one result type, so the document, the parser and the article
                    // list travel together in an Object[].
                    return new Object[] { d, p, p.articles() };
                } catch (Exception e) { close(d); throw e; }
            }
            @Override protected void done() {
                busy(false);
                Object[] r;
                try { r = get(); }
                catch (Exception e) { error("Couldn't read " + pdf.getName(), e); return; }
                PDDocument d = (PDDocument) r[0];
                JournalParser p = (JournalParser) r[1];
                @SuppressWarnings("unchecked") List<JournalParser.Article> arts
                        = (List<JournalParser.Article>) r[2];

                // The defaults read the whole PDF when the parser found no articles. One article
                // uses its own page range, and several ask the user to choose.
                int from = 1, to = p.pageCount();
                if (arts.size() > 1) {
                    JournalParser.Article a = chooseArticle(arts);
                    // Cancel is the one path here that closes the PDF itself.
                    if (a == null) { close(d); status("Cancelled."); return; }
                    from = a.page; to = a.lastPage;
                } else if (arts.size() == 1) {
                    from = arts.get(0).page; to = arts.get(0).lastPage;
                }
                // From here parseArticle owns d and closes it.
                parseArticle(d, p, from, to, pdf.getName());
            }
        }.execute();
    }

    /** A Chinese journal: a PDF whose name has _CHS in it and isn't a Bible (nwt). */
    static boolean isChineseJournal(File f) {
        // Upper-cased first, so ".pdf" and "_chs" match in any case. "w_CHS_x.pdf" is a journal,
        // and any name containing "nwt" is not.
        String n = f.getName().toUpperCase();
        return n.endsWith(".PDF") && n.contains("_CHS") && !n.contains("NWT");
    }

    /** The journals the user put in the program's Articles folder. */
    private File chooseJournal() {
        // Sorted by name; an empty or missing folder gives an empty array and the message below.
        File[] pdfs = pdfsIn(Library.articles());
        if (pdfs.length == 0) {
            JOptionPane.showMessageDialog(this,
                    "There are no journals yet. Add one with "
                    + "Open Downloads → Journal.", "Open Journal",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        String[] names = new String[pdfs.length];
        for (int i = 0; i < pdfs.length; i++) names[i] = pdfs[i].getName();
        JList<String> list = new JList<>(names);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 15));
        // The first Chinese journal in the sorted list is preselected.
        for (int i = 0; i < pdfs.length; i++)          // preselect a Chinese journal
            if (isChineseJournal(pdfs[i])) { list.setSelectedIndex(i); break; }
        JScrollPane sp = new JScrollPane(list);
        // 20 pixels plus 26 per file, capped at 300: five files give 150.
        sp.setPreferredSize(new Dimension(460, Math.min(300, 20 + pdfs.length * 26)));
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.add(new JLabel("Choose the Chinese journal to open:"), BorderLayout.NORTH);
        p.add(sp, BorderLayout.CENTER);
        Object[] buttons = { "Open", "Cancel" };
        while (true) {   // ends with a journal, or with Cancel
            int r = JOptionPane.showOptionDialog(this, p, "Open Journal",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null, buttons, buttons[0]);
            if (r != 0) return null;
            int i = list.getSelectedIndex();
            // With nothing selected, Open shows the same dialog again.
            if (i < 0) continue;
            // Only a file that passes isChineseJournal is returned; any other is explained and the
            // loop asks again.
            if (isChineseJournal(pdfs[i])) return pdfs[i];
            JOptionPane.showMessageDialog(this,
                    pdfs[i].getName() + " is not a Chinese journal.\n"
                    + "The English edition stays in the folder for the English "
                    + "sentence box; it can't be opened here.",
                    "Not a Chinese journal", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Lists the articles by page range and title; returns the selection, or null on Cancel or
     * close.
     */
    private JournalParser.Article chooseArticle(List<JournalParser.Article> arts) {
        JList<JournalParser.Article> list = new JList<>(arts.toArray(new JournalParser.Article[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first article is preselected, so OK always returns one.
        list.setSelectedIndex(0);
        list.setFont(new Font(Fonts.CHINESE, Font.PLAIN, 16));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                JournalParser.Article a = (JournalParser.Article) v;
                // Each row reads, for example, "Page 3–9" followed by the title.
                return super.getListCellRendererComponent(l, "Page " + a.page + "–" + a.lastPage + "    " + a.title, i, s, f);
            }
        });
        JScrollPane sp = new JScrollPane(list);
        // 40 pixels plus 30 per article, capped at 320.
        sp.setPreferredSize(new Dimension(560, Math.min(320, 40 + arts.size() * 30)));
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.add(new JLabel("This journal has several articles. Which one do you want?"), BorderLayout.NORTH);
        p.add(sp, BorderLayout.CENTER);
        int ok = JOptionPane.showConfirmDialog(this, p, "Choose an article", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return ok == JOptionPane.OK_OPTION ? list.getSelectedValue() : null;
    }

    /**
     * Parses the page range in the background, then either opens an earlier study file of the same
     * article or saves a new one and shows it.
     */
    private void parseArticle(PDDocument d, JournalParser p, int from, int to, String name) {
        status("Reading the article…");
        busy(true);
        new SwingWorker<Doc, Void>() {
            // The parser works on the document that is still open; close comes only in done().
            @Override protected Doc doInBackground() { return p.parse(from, to, name); }
            @Override protected void done() {
                busy(false);
                // Closed before the result is looked at, so the PDF is released whether parsing
                // worked or not.
                close(d);
                Doc nd;
                try { nd = get(); }
                catch (Exception e) { error("Couldn't read the article", e); return; }

                // Already studied before? Open the studies, not the PDF — the
                // notes, the clicked words and the English are waiting there.
                File dir = Library.saved();
                // A match is opened instead, and the article just parsed is thrown away.
                File old = savedCopyOf(dir, nd);
                if (old != null) {
                    openFile(old);
                    status("Opened your saved copy of \"" + nd.title + "\" ("
                            + old.getName() + "), with your words, English and notes.");
                    return;
                }
                // The study file's name starts with the date prefix, for example "<date> <title>",
                // and Store.newFileFor picks the final name inside the folder.
                File f = Store.newFileFor(dir, datePrefix(nd) + nd.title);
                // Saved at once, so the article appears in the Library even before the first edit.
                try { Store.save(nd, f); }
                catch (Exception e) { error("Couldn't create the study file in " + dir, e); return; }
                // Comes after the save, so the document starts clean with its file known.
                setDoc(nd, f);
                status("Read \"" + nd.title + "\" ("
                        + (nd.edition.equals("pinyin") ? "pinyin edition" : "characters only, pinyin added")
                        + ", " + nd.refs.size() + " scripture references). Saved as " + f.getName());
            }
        }.execute();
    }

    /** The newest study file already holding this article, if it was studied before:
        the same title and edition, and the same journal (the same source file, the
        same English counterpart, or the same date). */
    static File savedCopyOf(File dir, Doc nd) {
        // Only files ending in Store.EXT are considered; listFiles gives null for a missing or
        // unreadable folder.
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(Store.EXT));
        if (files == null) return null;
        File best = null;
        // A file that Store.peek can't read is skipped through the empty catch.
        for (File f : files) try {
            Doc d = Store.peek(f);
            // Among matches the newest by modification time wins; with equal times the earlier one
            // found is kept, since the test is strictly greater.
            if (same(d.title, nd.title) && Objects.equals(d.edition, nd.edition)
                    && sameJournal(d, nd)
                    && (best == null || f.lastModified() > best.lastModified()))
                best = f;
        } catch (Exception ignore) {}
        return best;
    }

    private static boolean same(String a, String b) {
        // All whitespace is removed before comparing, so "A B" matches "AB". A null on either side
        // never matches.
        return a != null && b != null
                && a.replaceAll("\\s+", "").equals(b.replaceAll("\\s+", ""));
    }

    private static boolean sameJournal(Doc a, Doc b) {
        // Three tests in order: the same source file name ignoring case, then the same English
        // counterpart name, then the same date.
        if (a.sourceFile != null && a.sourceFile.equalsIgnoreCase(b.sourceFile)) return true;
        String ma = EnglishParser.englishNameFor(a.sourceFile);
        String mb = EnglishParser.englishNameFor(b.sourceFile);
        // Two null counterpart names are not a match, because ma must be non-null.
        if (ma != null && ma.equals(mb)) return true;   // both have the same English counterpart
        String da = datePrefix(a).trim();
        // A document without a date never matches on date.
        return !da.isEmpty() && same(da, datePrefix(b));
    }

    /** The article's date and a space, or "" without a date; study file names start with it. */
    private static String datePrefix(Doc d) {
        // The first block of type "date" supplies the text; the trailing space separates it from
        // the title in file names.
        for (Doc.Block b : d.blocks) if (b.t.equals("date")) return b.text() + " ";
        return "";
    }

    /**
     * Errors while closing are ignored; callers have nothing left to do with the document.
     */
    private static void close(PDDocument d) { try { d.close(); } catch (Exception ignore) {} }

    // ---------------- library ----------------

    private void showLibrary() {
        // Saved first, so the list shows the current article as it is now.
        if (doc != null && dirty) save();     // what you are studying appears in the list
        new LibraryDialog(this,
                f -> {                         // open
                    // Choosing the article that is already open does nothing.
                    if (f.equals(docFile)) return;
                    if (confirmDiscard()) openFile(f);
                },
                f -> {                         // delete
                    if (f.equals(docFile)) {   // close the open one first: no save-on-close
                        // Stopping the timer before setDoc clears dirty ensures that no auto-save
                        // recreates the file about to be deleted.
                        autoSave.stop();
                        setDoc(null, null);
                    }
                    // A file that is already gone counts as deleted; false reports a failed delete
                    // to the dialog, and true reports success.
                    if (f.exists() && !f.delete()) {
                        JOptionPane.showMessageDialog(this, "Couldn't delete " + f + ".\nIs it open in another program?", "Delete", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    // Cleared, so the next start doesn't try to reopen a deleted file.
                    if (f.getAbsolutePath().equals(Settings.lastDoc())) Settings.setLastDoc(null);
                    status("Deleted " + f.getName() + ".");
                    return true;
                }).setVisible(true);
    }

    /**
     * Loads a study file, updates its automatic glosses, and makes it the current document; on
     * failure the panes keep what they showed.
     */
    private void openFile(File f) {
        try {
            Doc d = Store.load(f);
            // improve the saved glosses from the loaded dictionary; hand edits are kept
            int fixed = betterGlosses(d);
            // setDoc resets dirty, so markDirty must come after it for the improved glosses to be
            // written back.
            setDoc(d, f);
            if (fixed > 0) markDirty();       // write the nicer reading back to the file
            status("Opened " + f.getName() + " — " + d.marked.size() + " marked words.");
        } catch (Exception e) {
            error("Couldn't open " + f.getName(), e);
        }
    }

    // ---------------- saving (auto) ----------------

    private void save() {
        // Writes the document to its file, creating a name the first time, and clears dirty only
        // when the write succeeds.
        if (doc == null) return;
        try {
            // Only reached when a document was shown without a file (testLoad); the name is the
            // date prefix plus the title.
            if (docFile == null)
                docFile = Store.newFileFor(Library.saved(), datePrefix(doc) + doc.title);
            Store.save(doc, docFile);
            // Not reached when Store.save throws, so dirty stays true and confirmDiscard can see
            // the save failed.
            dirty = false;
            // The saved file becomes the one start() reopens next time.
            Settings.setLastDoc(docFile);
            updateButtons();
            status("Saved " + docFile.getName() + " (" + doc.marked.size() + " marked words).");
        } catch (Exception e) {
            error("Couldn't save", e);
        }
    }

    /**
     * Asks, deletes the study file, and closes the article; if the delete fails, the article stays
     * open.
     */
    private void deleteDoc() {
        if (doc == null) return;
        String where = docFile == null ? "(it has not been saved)" : docFile.getAbsolutePath();
        int ok = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to delete \"" + doc.title + "\"?\n\n"
                + "This closes it and permanently deletes its file:\n" + where + "\n\n"
                + "Your marked words and English for this article will be lost.",
                "Delete article?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.YES_OPTION) return;
        String name = doc.title;
        // A file that is already gone is not an error, and an unsaved document has no file to
        // delete.
        if (docFile != null && docFile.exists() && !docFile.delete()) {
            JOptionPane.showMessageDialog(this, "Couldn't delete " + docFile + ".\nIs it open in another program?", "Delete", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (docFile != null && docFile.getAbsolutePath().equals(Settings.lastDoc())) Settings.setLastDoc(null);
        // After this, a pending auto-save tick finds dirty false and does nothing.
        setDoc(null, null);
        status("Deleted \"" + name + "\".");
    }

    /**
     * Returns true when it is fine to leave the current article: nothing unsaved, a save that
     * worked, or the user agreeing to lose the edits.
     */
    private boolean confirmDiscard() {
        autoSave.stop();                 // the file we are leaving must not be rewritten
        if (doc != null && dirty) { save();
            // save() clears dirty only when it worked, so a dirty flag still set here means the
            // save failed.
            if (!dirty) return true;
            int r = JOptionPane.showConfirmDialog(this, "Your changes to \"" + doc.title + "\" couldn't be saved.\nClose it anyway and lose them?", "Not saved", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            return r == JOptionPane.YES_OPTION;
        }
        return true;
    }

    /**
     * A Swing timer fires on the event thread, so save() touches doc and the UI from the right
     * thread.
     */
    private final Timer autoSave = new Timer(3000, e -> { if (dirty) save(); });
    /**
     * At most one sentence window at a time; setDoc and sentence() dispose the old one.
     */
    private SentenceDialog sentenceBox;

    /**
     * Makes d the document of every pane at once; null closes the article.
     */
    private void setDoc(Doc d, File f) {
        // The sentence window belongs to the old document, so it goes before doc changes.
        if (sentenceBox != null) { sentenceBox.dispose(); sentenceBox = null; }
        doc = d; docFile = f; dirty = false;
        // A null file never clears the stored last document.
        if (f != null) Settings.setLastDoc(f);
        articleView.setContent(d, d == null ? null : d.blocks, null);
        // Scrolls to the top, so a new article doesn't open at the old scroll position.
        articleView.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        scripture.setDoc(d);
        notes.setDoc(d);
        updateButtons();
    }

    /** Patch the glosses of an open study file against the LOADED dictionary.
     *  Hand-edited readings are the reader's and are never touched. @return how
     *  many were improved — the caller marks the file dirty to persist the fix. */
    private int betterGlosses(Doc d) {
        // Without a dictionary nothing is compared, and 0 is returned.
        if (dict == null) return 0;
        int n = 0;
        for (Map.Entry<String, String> e : d.gloss.entrySet()) {
            // A word with a hand edit keeps its stored gloss untouched.
            if (d.glossEdits.containsKey(e.getKey())) continue;
            String better = dict.betterGloss(e.getKey(), e.getValue());
            // setValue changes the entry in place during the loop, which the map allows; the count
            // returned is the number of glosses replaced.
            if (better != null) { e.setValue(better); n++; }
        }
        return n;
    }

    /** Every change saves itself a few seconds after the last change; closing
     *  confirmation remains as the belt-and-braces behind it. */
    private void markDirty() {
        // Only the first change after a save updates the title with the "• " marker; later ones
        // just restart the timer.
        if (!dirty) { dirty = true; updateButtons(); }
        // restart() pushes the save to three seconds after the latest change.
        autoSave.restart();
    }

    /**
     * Both views are repainted because the same word can appear in the article and in a verse.
     */
    private void refreshViews() { articleView.refresh(); scripture.view().refresh(); }

    // ---------------- WordView.Listener ----------------

    @Override public void wordClicked(String w) {
        // Toggles the mark: remove returns false for an unmarked word, which is then added. A
        // first click marks it, a second unmarks it.
        if (doc == null) return;
        if (!doc.marked.remove(w)) doc.marked.add(w);
        markDirty();
        refreshViews();
    }

    private void saveSplits() {
        // Ratios are taken against the usable length, without the divider: a 1000-pixel split with
        // a 9-pixel divider at 700 stores 700/991 ≈ 0.706.
        int w = split.getWidth() - split.getDividerSize();
        int h = rightSplit.getHeight() - rightSplit.getDividerSize();
        // Before the panes have a size, nothing is stored.
        if (w <= 0 || h <= 0) return;
        // Each ratio is clamped to 0.10–0.95, so a pane dragged fully shut still opens a little at
        // the next start.
        Settings.setSplits(Math.max(.10, Math.min(.95, split.getDividerLocation() / (double) w)),
                           Math.max(.10, Math.min(.95, rightSplit.getDividerLocation() / (double) h)));
    }

    @Override public void paragraphNote(Doc.Block b) {
        if (doc == null) return;
        // bring the notes pane back into view if it was dragged shut
        if (split.getDividerLocation() > split.getWidth() - 80) split.setDividerLocation(0.7);
        // The same test for the notes below the scripture, returning to 60% of the height.
        if (rightSplit.getDividerLocation() > rightSplit.getHeight() - 80) rightSplit.setDividerLocation(0.6);
        // Opens the note for the block's number.
        notes.open(b.n);
    }

    @Override public void refClicked(int ref) {
        // only a reference this article has
        if (doc == null || ref < 0 || ref >= doc.refs.size()) return;
        // The index is a position in doc.refs, checked above.
        scripture.show(doc.refs.get(ref));
        // Brings the scripture pane back if it was dragged nearly shut.
        if (split.getDividerLocation() > split.getWidth() - 80) split.setDividerLocation(0.7);
    }

    @Override public void editGloss(String w) {
        if (doc == null) return;
        // Prefilled with the English currently shown, so pressing OK without changes keeps things
        // as they are.
        Object v = JOptionPane.showInputDialog(this, "English for " + w + ":",
                "Edit English", JOptionPane.PLAIN_MESSAGE, null, null, doc.glossOf(w));
        // Cancel returns null and nothing changes.
        if (v == null) return;
        String s = v.toString().trim();
        // Text that is blank or the same as the stored gloss removes the hand edit, so the word
        // shows its automatic English again.
        if (!s.isEmpty() && !s.equals(doc.gloss.get(w))) doc.glossEdits.put(w, s); else doc.glossEdits.remove(w);
        // Editing also marks the word, so the new English is visible above it.
        doc.marked.add(w);
        markDirty();
        refreshViews();
    }

    /**
     * Word editing is allowed only while an article is open.
     */
    @Override public boolean canEditWords() { return doc != null; }

    /** Join a word with the one that follows it, everywhere in the article.
        The pair becomes a new dictionary entry and is kept in your word list. */
    @Override public void joinNext(Doc.Tok tok) {
        // Without a dictionary the joined word couldn't be added, so nothing happens.
        if (doc == null || dict == null) return;
        Doc.Tok next = null;
        // Found by identity, not by text; a token at the end of a block has no next token.
        for (Doc.Block b : doc.blocks)
            for (int i = 0; i + 1 < b.toks.size(); i++)
                if (b.toks.get(i) == tok) next = b.toks.get(i + 1);
        // Only a word can be joined; punctuation after it stops the join.
        if (next == null || !next.word) return;

        String a = tok.w, bw = next.w, joined = a + bw;
        // The second pinyin is lower-cased so only the first syllable keeps a capital: "Ab" + "Cd"
        // gives "Abcd".
        String py = tok.p + next.p.toLowerCase(Locale.ROOT);
        int n = 0;
        for (Doc.Block b : doc.blocks)             // every adjacent occurrence, everywhere
            for (int i = 0; i + 1 < b.toks.size(); i++) {
                Doc.Tok x = b.toks.get(i), y = b.toks.get(i + 1);
                // Every adjacent pair with the same two word texts is joined, not only the clicked
                // pair.
                if (!x.word || !y.word || !x.w.equals(a) || !y.w.equals(bw)) continue;
                Doc.Tok j = new Doc.Tok(joined, x.p + y.p.toLowerCase(Locale.ROOT), true);
                // The first token's r is kept unless it is negative, and then the second's is
                // used.
                j.r = x.r >= 0 ? x.r : y.r;
                b.toks.set(i, j);
                // i isn't advanced after the removal, so the new token is compared with its new
                // neighbour; "a b a b" becomes two joined tokens, and n is 2.
                b.toks.remove(i + 1);
                n++;
            }
        dict.addWord(joined, py);
        // The joined word's gloss comes from the dictionary entry just added.
        doc.gloss.put(joined, dict.gloss(joined));
        // The joined word is marked if either part was marked.
        if (doc.marked.contains(a) || doc.marked.contains(bw)) doc.marked.add(joined);
        // Written to the word list, so later sessions and articles split text the same way.
        learnWord(joined, py, true);
        markDirty();
        refreshViews();
        status("Joined " + joined + " (" + n + (n == 1 ? " place" : " places")
                + "). It will be kept as one word from now on.");
    }

    /** Split a word into its single characters, everywhere in the article.
        The word is removed from the dictionary and your word list. */
    @Override public void split(Doc.Tok tok) {
        // A single character can't be split, and the dictionary provides the pinyin.
        if (doc == null || dict == null || tok.w.length() < 2) return;
        String w = tok.w;
        List<String> chars = new ArrayList<>();
        for (int k = 0; k < w.length(); k++) chars.add(String.valueOf(w.charAt(k)));
        // Pinyin for each character in order; pys.get(k) below matches chars.get(k).
        List<String> pys = dict.pinyinFor(chars);
        int n = 0;
        for (Doc.Block b : doc.blocks)
            for (int i = 0; i < b.toks.size(); i++) {
                Doc.Tok x = b.toks.get(i);
                if (!x.word || !x.w.equals(w)) continue;
                b.toks.remove(i);
                // Inserting from the last character back to the first, each at i, keeps the order:
                // for "ABC", C goes in, then B before it, then A.
                for (int k = chars.size() - 1; k >= 0; k--) {
                    String p = pys.get(k);
                    // A capital on the word's pinyin is kept on the first character's pinyin.
                    if (k == 0 && !x.p.isEmpty() && Character.isUpperCase(x.p.charAt(0)))
                        p = Pinyin.capitalize(p);
                    // every character keeps the word's r
                    Doc.Tok c = new Doc.Tok(chars.get(k), p, true);
                    c.r = x.r;
                    b.toks.add(i, c);
                }
                // Skips the new single characters, so the loop continues after them.
                i += chars.size() - 1;
                n++;
            }
        // Existing glosses for the characters are kept; only missing ones come from the
        // dictionary.
        for (String c : chars) doc.gloss.computeIfAbsent(c, dict::gloss);
        dict.removeWord(w);
        // Removes the word from the word list, so it isn't joined again when the list is loaded.
        learnWord(w, "", false);
        markDirty();
        refreshViews();
        status("Split " + w + " into single characters (" + n + (n == 1 ? " place" : " places")
                + ").");
    }

    // ---------------- your own words ----------------

    private File myWordsFile() {
        return Library.myWords();
    }

    /** Add a joined word to your word list, or remove a split one, so future sessions and articles know it. */
    private void learnWord(String w, String py, boolean add) {
        // Rewrites the whole word list: reads word<TAB>pinyin lines, applies the change, and
        // writes the file back in UTF-8.
        File f = myWordsFile();
        try {
            LinkedHashMap<String, String> words = new LinkedHashMap<>();
            if (f.isFile())
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    // Comment lines and blank lines are dropped and aren't written back; only the
                    // header line is written.
                    if (line.startsWith("#") || line.isBlank()) continue;
                    String[] kv = line.split("\t");
                    // Lines without a tab are dropped. If a word appears twice, the later line
                    // wins, and insertion order is kept.
                    if (kv.length >= 2) words.put(kv[0], kv[1]);
                }
            if (add) words.put(w, py); else words.remove(w);
            StringBuilder sb = new StringBuilder(
                    "# Words you joined in Chinese Journal Reader (word<TAB>pinyin)\n");
            for (var e : words.entrySet()) sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failure only shows in the status line; the join or split in the article still
            // stands.
            status("Couldn't save your word list: " + e.getMessage());
        }
    }

    private void loadMyWords() {
        File f = myWordsFile();
        // Does nothing before the dictionary exists or while the file is missing; read errors are
        // ignored.
        if (!f.isFile() || dict == null) return;
        try (InputStream in = new FileInputStream(f)) {
            dict.loadWords(in);
        } catch (Exception ignore) {}
    }

    @Override public void resetGloss(String w) {
        if (doc == null) return;
        // Removing the hand edit brings back the automatic gloss from doc.gloss.
        doc.glossEdits.remove(w);
        markDirty(); refreshViews();
    }

    @Override public void sentence(Doc.Block block, Doc.Tok tok) {
        if (doc == null) return;
        // Replaces any open sentence window, so only one exists at a time.
        if (sentenceBox != null) sentenceBox.dispose();
        sentenceBox = new SentenceDialog(this, doc, block,
                SentenceDialog.sentenceAround(block, tok), this::markDirty);
        sentenceBox.setVisible(true);
    }

    // ---------------- bibles ----------------

    /** Copy a downloaded journal or Bible into the program's Articles or Bibles folder. */
    private void openDownloads() {
        // Asks what was downloaded, then offers the user's Downloads folder until a file of the
        // right kind is copied or the chooser is cancelled.
        Object[] kinds = { "Journal", "Bible", "Cancel" };
        int k = JOptionPane.showOptionDialog(this, "What did you download?",
                "Open Downloads", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, kinds, kinds[0]);
        // Cancel or closing the dialog (-1) both stop here.
        if (k != 0 && k != 1) return;
        boolean bibleKind = (k == 1);

        JFileChooser fc = new JFileChooser(new File(System.getProperty("user.home"), "Downloads"));
        fc.setDialogTitle(bibleKind ? "Choose the Bible you downloaded (nwt_….pdf)"
                                    : "Choose the journal you downloaded (w_….pdf)");
        fc.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
        // Returning from the method ends the loop after one copy; a file of the wrong kind shows a
        // message and opens the chooser again.
        while (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {   // a wrong kind: show it and retry
            File pdf = fc.getSelectedFile();
            // A name containing "nwt" (any case) counts as a Bible, and anything else as a
            // journal.
            boolean nwt = pdf.getName().toLowerCase().contains("nwt");
            if (nwt == bibleKind) {
                File dir = bibleKind ? Library.bibles() : Library.articles();
                File inside;
                try {
                    // The copy inside the program's folder is returned, and that copy is what gets
                    // indexed below.
                    inside = bibleKind ? Library.addBible(pdf) : Library.addJournal(pdf);
                } catch (Exception e) {
                    error("Couldn't copy " + pdf.getName() + " into " + dir, e);
                    return;
                }
                status(pdf.getName() + " is now in the "
                        + (bibleKind ? "Bibles" : "Articles") + " folder.");
                // Used for the scriptures at once only when no Bible is loaded and the name
                // contains "CHS".
                if (bibleKind && bible == null && inside.getName().toUpperCase().contains("CHS")) {
                    Settings.setBiblePdf(inside);
                    buildOrLoadBible(inside);
                }
                return;                       // one book per button press
            }
            JOptionPane.showMessageDialog(this,
                    bibleKind
                        ? pdf.getName() + " isn't a Bible: a Bible's file name has \"nwt\" in it "
                          + "(for example nwt_CHS.pdf).\nPlease try again."
                        : pdf.getName() + " is a Bible, not a journal (its name has \"nwt\" in it).\n"
                          + "Please try again.",
                    "Not a " + (bibleKind ? "Bible" : "journal"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Shows the Bibles folder as a read-only list, with the Bible in use labelled.
     */
    private void showBibles() {
        File[] pdfs = pdfsIn(Library.bibles());
        File inUse = Settings.biblePdf();

        String[] names = new String[pdfs.length];
        for (int i = 0; i < pdfs.length; i++)
            names[i] = pdfs[i].getName()
                    + (pdfs[i].equals(inUse) ? "    (used for the scriptures)" : "");

        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.add(new JLabel(pdfs.length == 0
                ? "No Bibles yet. Add one with Open Downloads → Bible."
                : "The Bibles in the program's Bibles folder:"), BorderLayout.NORTH);
        if (pdfs.length > 0) {
            JList<String> list = new JList<>(names);   // deliberately NOT selectable
            list.setSelectionModel(new DefaultListSelectionModel() {
                // Both selection methods do nothing, so clicks and keys can't select a row.
                @Override public void setSelectionInterval(int a, int b) {}
                @Override public void addSelectionInterval(int a, int b) {}
            });
            list.setFocusable(false);
            list.setFont(new Font(Fonts.ENGLISH, Font.PLAIN, 15));
            JScrollPane sp = new JScrollPane(list);
            // 20 pixels plus 26 per file, capped at 260.
            sp.setPreferredSize(new Dimension(460, Math.min(260, 20 + pdfs.length * 26)));
            p.add(sp, BorderLayout.CENTER);
        }
        JOptionPane.showMessageDialog(this, p, "Bibles", JOptionPane.PLAIN_MESSAGE);
    }

    private static File[] pdfsIn(File dir) {
        // Names ending in ".pdf" in any case; null (missing or unreadable folder) becomes an empty
        // array.
        File[] f = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".pdf"));
        if (f == null) return new File[0];
        // Sorted by path, so lists show in the same order every time.
        Arrays.sort(f);
        return f;
    }

    private File indexFileFor(File pdf) {
        File dir = Library.bibles();        // keeps the index next to its Bible
        dir.mkdirs();
        // A trailing ".pdf" (lower case only) is replaced: "x.pdf" gives "x.index.gz" next to it.
        return new File(dir, pdf.getName().replaceAll("\\.pdf$", "") + ".index.gz");
    }

    /**
     * Reuses a saved index when it still matches the PDF; otherwise it parses the whole Bible with
     * page progress and saves the index.
     */
    private void buildOrLoadBible(File pdf) {
        File idx = indexFileFor(pdf);
        busy(true);
        // Stays indeterminate while a saved index is loading; process() switches to page steps
        // only if parsing starts.
        progress.setIndeterminate(true);
        status("Preparing the Bible…");
        new SwingWorker<BibleIndex, Integer>() {
            // Written in the background and read in process(); it stays 1 until the PDF's page
            // count is known.
            int pages = 1;
            @Override protected BibleIndex doInBackground() throws Exception {
                if (idx.isFile()) {
                    try {
                        BibleIndex b = BibleIndex.load(idx);
                        // Reused only when the recorded source size equals the PDF's length and it
                        // holds more than 1000 verses; anything else, including a read error,
                        // rebuilds it.
                        if (b.sourceSize == pdf.length() && b.verses.size() > 1000) return b;
                    } catch (Exception ignore) { /* rebuild */ }
                }
                // The page count is read first, so progress can show "page n of pages".
                try (PDDocument d = PDDocument.load(pdf)) { pages = d.getNumberOfPages(); }
                BibleIndex b = BibleParser.parse(pdf, p -> publish(p));
                // Saved for the next start, when the size check above lets it load instead of
                // parsing again.
                b.save(idx);
                return b;
            }
            @Override protected void process(List<Integer> chunks) {
                progress.setIndeterminate(false);
                progress.setMaximum(pages);
                // Only the newest page from each batch is shown.
                progress.setValue(chunks.get(chunks.size() - 1));
                status("Reading the Bible (first time only)… page "
                        + chunks.get(chunks.size() - 1) + " of " + pages);
            }
            @Override protected void done() {
                busy(false);
                // A failure leaves bible as it was, so the scripture pane keeps any earlier Bible.
                try { bible = get(); }
                catch (InterruptedException | ExecutionException e) {
                    error("Couldn't read the Bible from " + pdf.getName(), e);
                    return;
                }
                scripture.setBible(bible);
                // The verse count is formatted with grouping separators, for example "31,102" in
                // an English locale.
                status("Bible ready: " + pdf.getName() + " ("
                        + String.format("%,d", bible.verses.size()) + " verses).");
            }
        }.execute();
    }

    // ---------------- misc ----------------

    private void zoom(int d) {
        // Clamped to 12–40 points: at 40, A+ stays at 40, and at 12, A− stays at 12.
        int s = Math.max(12, Math.min(40, Settings.fontSize() + d));
        Settings.setFontSize(s);
        articleView.setBaseSize(s);
        scripture.view().setBaseSize(s);
    }

    private void status(String s) { status.setText(s); }
    /**
     * Shows an indeterminate bar and a wait cursor while on; off hides the bar and restores the
     * normal cursor.
     */
    private void busy(boolean b) {
        progress.setVisible(b);
        progress.setIndeterminate(b);
        setCursor(b ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }
    private void error(String what, Exception e) {
        // SwingWorker.get wraps a background failure in an ExecutionException, so the cause is
        // shown when there is one.
        Throwable t = (e instanceof ExecutionException && e.getCause() != null) ? e.getCause() : e;
        status(what + ".");
        JOptionPane.showMessageDialog(this, what + ":\n" + t, "Problem", JOptionPane.ERROR_MESSAGE);
    }

    // ---------------- tests ----------------

    public WordView articleView() { return articleView; }
    /**
     * Lets tests reach the scripture pane directly.
     */
    public ScripturePane scripturePane() { return scripture; }

    /**
     * Skips start(): the given dictionary and Bible are used as they are, and the document is
     * shown with no file, so a later save makes a new file name.
     */
    public void testLoad(Cedict dict, BibleIndex bible, Doc d) {
        this.dict = dict;
        this.bible = bible;
        scripture.setDictionary(dict);
        scripture.setBible(bible);
        setDoc(d, null);
    }
}
