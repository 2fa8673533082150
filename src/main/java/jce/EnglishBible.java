package jce;

import java.io.File;
import java.util.Arrays;

import jce.model.BibleIndex;
import jce.pdf.EnglishBibleParser;

/**
 * Finds the English Bible in the Bibles folder and brings it into use.
 */
public final class EnglishBible
{
    /**
     * The cached index is only read and written under the class lock, through get and ready.
     */
    private static BibleIndex index;

    private EnglishBible()
    {
    }

    /** The English Bible PDF in the Bibles folder, or null: a PDF named with NWT but not CHS. */
    public static File pdf()
    {
        // listFiles gives null when the Bibles folder is missing or can't be listed.
        File[] f = Library.bibles().listFiles((d, n) -> {
            String u = n.toUpperCase();
            return u.endsWith(".PDF") && u.contains("NWT") && !u.contains("CHS");
        });
        if (f == null || f.length == 0) { return null; }
        // Sorting makes the fallback choice the same on every call, whatever order the folder
        // lists.
        Arrays.sort(f);
        for (File x : f)   // prefer the plain NWT_E file
        {
            if (x.getName().toUpperCase().startsWith("NWT_E.")) { return x; }
        }
        return f[0];
    }

    /**
     * The English Bible, read from its PDF. Parsed the first time and the result
     * kept; a cached index is reused while the PDF is unchanged. May block.
     */
    public static synchronized BibleIndex get() throws Exception
    {
        File pdf = pdf();
        if (pdf == null) { return null; }
        // The cache is reused only while the file name and size both match the PDF now found.
        if (index != null && index.source.equals(pdf.getName()) && index.sourceSize == pdf.length())
        {
            return index;
        }

        // The index sits beside the PDF, named after it. For example, NWT_E.pdf gives
        // NWT_E.index.gz, and ".PDF" is stripped the same way.
        File idx = new File(Library.bibles(), pdf.getName().replaceAll("(?i)\\.pdf$", "") + ".index.gz");
        if (idx.isFile())
        {
            try
            {
                BibleIndex b = BibleIndex.load(idx);
                if (b.source.equals(pdf.getName()) && b.sourceSize == pdf.length())
                {
                    index = b;
                    return b;
                }
            }
            catch (Exception ignored)
            {
                // unreadable — parse again
            }
        }

        BibleIndex b = EnglishBibleParser.parse(pdf);
        try { b.save(idx); } catch (Exception ignored) { }   // rebuilt next run if it can't be kept
        index = b;
        return b;
    }

    /** True if the Bible is in hand without waiting. */
    public static synchronized boolean ready()
    {
        File pdf = pdf();
        return index != null && pdf != null && index.source.equals(pdf.getName())
               && index.sourceSize == pdf.length();
    }
}
