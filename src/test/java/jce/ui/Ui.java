package jce.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Drives the real window from a test: finds components, answers dialogs, waits. */
final class Ui {
    private Ui() {}

    static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static <T> T get(java.util.function.Supplier<T> s) throws Exception {
        AtomicReference<T> v = new AtomicReference<>();
        edt(() -> v.set(s.get()));
        return v.get();
    }

    /** Wait up to 30 s for the condition, checked on the event thread. */
    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (get(cond::getAsBoolean)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The showing dialog with this title, once it appears. */
    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> d = new AtomicReference<>();
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) d.set((JDialog) w);
            return d.get() != null;
        });
        return d.get();
    }

    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(all((Container) k, type));
        }
        return out;
    }

    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (T t : all(c, type)) if (p.test(t)) return t;
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    /** Press the button with this text; dialogs it opens are answered from the test thread. */
    static void press(Container c, String text) throws Exception {
        AbstractButton b = get(() -> find(c, AbstractButton.class, x -> text.equals(x.getText())));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Press a button of the dialog with this title, and wait for the dialog to close. */
    static void answer(String title, String button) throws Exception {
        JDialog d = dialog(title);
        press(d, button);
        waitFor(title + " to close", () -> !d.isShowing());
    }

    private static final Pattern WORD = Pattern.compile("<b>(.*?)</b>");

    /** The words a view shows, as its tooltips name them; read on the event thread. */
    static Set<String> words(WordView v) {
        Set<String> out = new LinkedHashSet<>();
        for (int y = 0; y < v.getHeight(); y += 4)
            for (int x = 0; x < v.getWidth(); x += 4) {
                String tip = v.getToolTipText(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
                Matcher m = WORD.matcher(tip == null ? "" : tip);
                if (m.find()) out.add(m.group(1));
            }
        return out;
    }
}
