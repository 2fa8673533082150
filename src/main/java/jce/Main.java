package jce;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jce.ui.MainFrame;

/**
 * Entry point. Makes sure it's not running twice, prepares the app's AppData
 * folder and opens the window.
 */
public final class Main
{
    public static void main(String[] args)
    {
        // second start: ask the running copy to show itself, and quit
        if (!SingleInstance.claim(() -> SwingUtilities.invokeLater(Main::bringToFront)))
        {
            // The running copy has been asked to come forward. This launch builds nothing.
            System.exit(0);
            return;
        }

        // make Swing UI look pretty
        System.setProperty("awt.useSystemAAFontSettings", "on");

        // All window work from here runs on the event thread.
        SwingUtilities.invokeLater(() -> {
            try
            {
                UIManager.setLookAndFeel(Settings.lookAndFeelClass());
            }
            catch (Exception e)
            {
                try
                {
                    // If the remembered look can't be set, fall back to the system look. If that
                    // fails too, Swing's own default stays.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                catch (Exception ignored)
                {
                }
            }

            // The folders must exist and old data be moved across before MainFrame reads them.
            if (!ensureDataDir())
            {
                System.exit(0);
                return;
            }

            MainFrame f = new MainFrame();
            // Until frame is set, a duplicate launch's request does nothing.
            frame = f;
            f.setVisible(true);
            f.start();
        });
    }

    /** The running window — held here so a duplicate launch can bring it forward. */
    private static volatile MainFrame frame;

    /** Bring the running window to the front; runs on the event thread. */
    private static void bringToFront()
    {
        MainFrame f = frame;
        if (f == null)
        {
            return;
        }
        if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
        {
            // Clears only the minimised bit, so a maximised window comes back maximised.
            f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
        }
        f.setVisible(true);
        // a window raised from the background is politely refused unless it claims the front for a moment
        f.setAlwaysOnTop(true);
        f.toFront();
        f.requestFocus();
        // Dropped straight away so the window doesn't stay above every other window.
        f.setAlwaysOnTop(false);
    }

    /**
     * Make sure the folders exist, and move an older install across, before anything
     * reads them. Shows an error and returns false if that fails.
     */
    static boolean ensureDataDir()
    {
        try
        {
            Library.prepare();
            return true;
        }
        catch (Exception e)
        {
            // There is no window yet, so the message has no parent.
            JOptionPane.showMessageDialog(null,
                "Marillion Chinese Journal Reader couldn't prepare its folder:\n" + Library.home()
                + "\n\n" + e.getMessage(), "Marillion Chinese Journal Reader", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
