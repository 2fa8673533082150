package jce;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

/**
 * Remembered choices, kept in the user's preferences. Where files live is
 * decided by the {@link Library}.
 */
public final class Settings
{
    /**
     * Changing this node path loses every remembered choice.
     */
    private static final Preferences P = Preferences.userRoot().node("jce/ChineseJournalReader");

    // default colours for Chinese, pinyin and English text
    public static final int DEFAULT_ZH = 0x1B2422, DEFAULT_PY = 0x6A7672, DEFAULT_EN = 0x1D6B57;

    private Settings()
    {
    }

    // ---------- storage: one AppData folder, with a record of an older move ----------

    /**
     * The data folder an older build was pointed at, if any — copied into the
     * library by {@link Library#prepare()}, then forgotten.
     */
    static File oldDataDir()
    {
        // Null when no older build stored a data folder.
        String s = P.get("dataDir", null);
        return s == null ? null : new File(s);
    }

    /** Forget the folder settings of older builds. */
    static void forgetOldFolders()
    {
        // Once these keys are removed, oldDataDir returns null, so the old-install copy in
        // Library.prepare runs only once.
        P.remove("dataDir");
        P.remove("bibleDir");
        P.remove("englishDir");
        flush();
    }

    /** The remembered Bible PDF, or null. */
    public static File biblePdf()
    {
        String s = P.get("biblePdf", null);
        return s == null ? null : new File(s);
    }

    public static void setBiblePdf(File f)
    {
        if (f == null)
        {
            P.remove("biblePdf");
        }
        else
        {
            // Stored as an absolute path, so a relative File is pinned to the working folder at
            // the time of saving.
            P.put("biblePdf", f.getAbsolutePath());
        }
        flush();
    }

    // ---------- appearance ----------

    public static int fontSize()
    {
        // The default is 20. Any value given is stored as is, with no range check.
        return P.getInt("fontSize", 20);
    }

    public static void setFontSize(int s)
    {
        P.putInt("fontSize", s);
        flush();
    }

    public static int colorZh()
    {
        // Colours are stored as the ints given. The defaults are the DEFAULT_ constants, such as
        // 0x1B2422.
        return P.getInt("colorZh", DEFAULT_ZH);
    }

    public static int colorPy()
    {
        return P.getInt("colorPy", DEFAULT_PY);
    }

    public static int colorEn()
    {
        return P.getInt("colorEn", DEFAULT_EN);
    }

    public static void setColors(int zh, int py, int en)
    {
        P.putInt("colorZh", zh);
        P.putInt("colorPy", py);
        P.putInt("colorEn", en);
        flush();
    }

    // ---------- layout ----------

    public static double splitMain()
    {
        return P.getDouble("splitMain", 0.7);
    }

    public static double splitRight()
    {
        return P.getDouble("splitRight", 0.6);
    }

    public static void setSplits(double main, double right)
    {
        // These two are not flushed here. They reach the store when Preferences syncs or another
        // setter flushes.
        P.putDouble("splitMain", main);
        P.putDouble("splitRight", right);
    }

    // ---------- updates ----------

    public static long lastUpdateCheck()
    {
        return P.getLong("lastUpdateCheck", 0);
    }

    public static void setLastUpdateCheck(long t)
    {
        P.putLong("lastUpdateCheck", t);
        flush();
    }

    public static String skippedVersion()
    {
        // An empty string means no version has been skipped.
        return P.get("skippedVersion", "");
    }

    public static void setSkippedVersion(String v)
    {
        P.put("skippedVersion", v);
        flush();
    }

    // ---------- look and feel ----------

    /** "DEFAULT", or a Swing L&F class name. */
    public static String lookAndFeel()
    {
        return P.get("lookAndFeel", "DEFAULT");
    }

    public static void setLookAndFeel(String s)
    {
        P.put("lookAndFeel", s);
        flush();
    }

    public static String lookAndFeelClass()
    {
        String s = lookAndFeel();
        // "DEFAULT" stands for the platform's own look.
        return s.equals("DEFAULT") ? UIManager.getSystemLookAndFeelClassName() : s;
    }

    public static String lastDoc()
    {
        return P.get("lastDoc", null);
    }

    /** Remember the last opened document, or forget it when null. */
    public static void setLastDoc(File f)
    {
        if (f == null)
        {
            P.remove("lastDoc");
        }
        else
        {
            P.put("lastDoc", f.getAbsolutePath());
        }
        flush();
    }

    private static void flush()
    {
        try
        {
            // A failed flush is ignored. The value still holds for this run.
            P.flush();
        }
        catch (Exception ignored)
        {
        }
    }
}
