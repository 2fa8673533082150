package jce;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Where everything lives: one AppData folder holding the articles, the Bibles
 * and the word list. Every window in the program finds them here.
 */
public final class Library
{
    private Library()
    {
    }

    /** The program's folder. Everything else is under here. */
    public static File home()
    {
        String local = System.getenv("LOCALAPPDATA");
        // A blank LOCALAPPDATA counts as unset.
        File base = local != null && !local.isBlank() ? new File(local)
                                                      : new File(System.getProperty("user.home"), "AppData\\Local");
        return new File(base, "Chinese Journal Reader");
    }

    /** The folder for journals. */
    public static File articles()
    {
        return new File(home(), "Articles");
    }

    /** Where articles saved from the app go — a folder of their own inside Articles. */
    public static File saved()
    {
        return new File(articles(), "jcr");
    }

    /** The folder for Bible PDFs and their indexes. */
    public static File bibles()
    {
        return new File(home(), "Bibles");
    }

    /** Your personal vocabulary list. */
    public static File myWords()
    {
        return new File(home(), "my-words.txt");
    }

    /**
     * Make the folders exist, and bring an older install across: what the program
     * used to keep elsewhere is copied in, never over a file that's already here.
     * Called before the main window is shown.
     */
    public static void prepare() throws IOException
    {
        for (File d : new File[]
        {
            home(), articles(), saved(), bibles()
        })
        {
            // isDirectory is checked first because mkdirs answers false for a folder that already
            // exists.
            if (!d.isDirectory() && !d.mkdirs())
            {
                throw new IOException("Couldn't create " + d);
            }
        }

        // ---- an older install that had its own data folder ----
        File old = Settings.oldDataDir();
        if (old != null && old.isDirectory())
        {
            File[] dataFiles = old.listFiles((d, n) -> n.toLowerCase().endsWith(Store.EXT));
            if (dataFiles != null)
            {
                for (File f : dataFiles)
                {
                    // copyIn never overwrites, so anything already in the library wins over the
                    // old install.
                    copyIn(f, new File(saved(), f.getName()));
                }
            }
            copyIn(new File(old, "my-words.txt"), myWords());
            File[] idx = new File(old, "bible").listFiles((d, n) -> n.endsWith(".index.gz"));
            if (idx != null)
            {
                for (File f : idx)
                {
                    copyIn(f, new File(bibles(), f.getName()));
                }
            }
        }

        // ---- studied articles that sat loose in Articles ----
        File[] loose = articles().listFiles((d, n) -> n.toLowerCase().endsWith(Store.EXT));
        if (loose != null)
        {
            for (File f : loose)
            {
                File to = new File(saved(), f.getName());
                // A loose file whose name is already taken in saved is left where it is.
                if (!to.exists())
                {
                    Files.move(f.toPath(), to.toPath());
                }
            }
        }

        String last = Settings.lastDoc();
        // A last document that was moved above is found again by its name alone, in saved.
        if (last != null && !new File(last).isFile() && new File(saved(), new File(last).getName()).isFile())
        {
            Settings.setLastDoc(new File(saved(), new File(last).getName()));
        }

        File bible = Settings.biblePdf();
        // A Bible kept outside the Bibles folder is copied in, and the setting is pointed at the
        // copy.
        if (bible != null && bible.isFile() && !bible.getParentFile().equals(bibles()))
        {
            File inside = new File(bibles(), bible.getName());
            copyIn(bible, inside);
            Settings.setBiblePdf(inside);
        }

        // This runs last, so a failure above throws before the old settings are forgotten, and the
        // move is tried again next start.
        Settings.forgetOldFolders();
    }

    /** Copy a Bible PDF into the Bibles folder, unless it's already there. */
    public static File addBible(File pdf) throws IOException
    {
        return addTo(bibles(), pdf);
    }

    /** Copy a journal into the Articles folder, unless it's already there. */
    public static File addJournal(File pdf) throws IOException
    {
        return addTo(articles(), pdf);
    }

    private static File addTo(File dir, File pdf) throws IOException
    {
        // A file already in the folder is returned as it is, with no copy made.
        if (pdf.getParentFile().equals(dir))
        {
            return pdf;
        }
        File inside = new File(dir, pdf.getName());
        // A different file of the same name already in the folder is overwritten.
        Files.copy(pdf.toPath(), inside.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return inside;
    }

    private static void copyIn(File from, File to) throws IOException
    {
        if (from.isFile() && !to.exists())
        {
            // Keeps the file times of the copied file.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
