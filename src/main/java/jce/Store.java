package jce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jce.model.Doc;

/**
 * Saves and loads Marillion Chinese Journal Reader documents. A <em>.jce</em> file is a zip holding:
 * <ul>
 *   <li><b>format.txt</b> — a human-readable header;</li>
 *   <li><b>document.json</b> — everything about the doc (blocks, marks, glosses,
 *       references, English text and notes);</li>
 *   <li><b>images/</b> — the illustrations, as raw bytes.</li>
 * </ul>
 */
public final class Store
{
    public static final String EXT = ".jce";

    private Store()
    {
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Write the doc out. Writes to a temporary file and moves it into place, so a
     * failure never destroys a good document that was already there.
     */
    public static void save(Doc doc, File f) throws IOException
    {
        // The document is written beside its target. The move happens only after the whole zip
        // closed without an exception.
        File tmp = new File(f.getPath() + ".saving");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tmp.toPath())))
        {
            // readable header so a human knows this is one of ours
            z.putNextEntry(new ZipEntry("format.txt"));
            z.write("Chinese Journal Reader document, format 1\n".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();

            z.putNextEntry(new ZipEntry("document.json"));
            Writer w = new OutputStreamWriter(z, StandardCharsets.UTF_8);
            GSON.toJson(doc, w);
            w.flush();   // flush the writer, never close it: that would close the zip stream
            z.closeEntry();

            for (Map.Entry<String, byte[]> e : doc.images.entrySet())
            {
                // The image key becomes the entry name under images/. load strips the prefix
                // again, so keys come back unchanged.
                z.putNextEntry(new ZipEntry(IMAGES + e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The trailing slash is part of the prefix that both save and load use.
     */
    private static final String IMAGES = "images/";

    public static Doc load(File f) throws IOException
    {
        return load(f, true);
    }

    /** Read an article's words without its pictures, for putting it in a list. */
    public static Doc peek(File f) throws IOException
    {
        return load(f, false);
    }

    private static Doc load(File f, boolean pictures) throws IOException
    {
        Doc d = null;
        Map<String, byte[]> images = new LinkedHashMap<>();

        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(f.toPath())))
        {
            ZipEntry e;
            // For peek, reading stops at document.json. save writes it before the images, so their
            // bytes are never read.
            while ((e = z.getNextEntry()) != null && (pictures || d == null))
            {
                if (e.getName().equals("document.json"))
                {
                    // The reader is not closed, because closing it would close the zip stream.
                    Reader r = new InputStreamReader(z, StandardCharsets.UTF_8);
                    d = GSON.fromJson(r, Doc.class);
                    // An empty entry or one with no blocks is refused rather than loaded
                    // half-made.
                    if (d == null || d.blocks == null)
                    {
                        throw new IOException("The file has no document in it.");
                    }
                    // fill in any parts the saved document lacks
                    if (d.marked == null) { d.marked = new LinkedHashSet<>(); }
                    if (d.glossEdits == null) { d.glossEdits = new HashMap<>(); }
                    if (d.gloss == null) { d.gloss = new HashMap<>(); }
                    if (d.refs == null) { d.refs = new ArrayList<>(); }
                    if (d.english == null) { d.english = new HashMap<>(); }
                    if (d.englishSource == null) { d.englishSource = ""; }
                    if (d.notes == null) { d.notes = new LinkedHashMap<>(); }
                }
                else if (e.getName().startsWith(IMAGES))
                {
                    images.put(e.getName().substring(IMAGES.length()), z.readAllBytes());
                }
            }
        }
        // A zip without document.json ends here. So does a file that isn't a zip at all, since no
        // entries are found in it.
        if (d == null)
        {
            throw new IOException("This is not a Chinese Journal Reader (.jce) file.");
        }
        // With peek, the map stays empty.
        d.images = images;
        return d;
    }

    /** A free .jce file in dir named after the given title, numbered if the name is taken. */
    public static File newFileFor(File dir, String name)
    {
        String base = baseName(name);
        File f = new File(dir, base + EXT);
        // Tries "Title.jce", then "Title (2).jce", "Title (3).jce" and so on, until a name is
        // free.
        for (int i = 2; f.exists(); i++)
        {
            f = new File(dir, base + " (" + i + ")" + EXT);
        }
        return f;
    }

    /** The name made safe to use as a file name, at most 80 characters. */
    public static String baseName(String name)
    {
        // Characters Windows forbids in names, and control characters, become spaces. Runs of
        // spaces then collapse. For example, "A/B: C" becomes "A B C".
        String base = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        if (base.isEmpty())
        {
            base = "Article";
        }
        if (base.length() > 80)
        {
            // Cut to 80, then trimmed, so the result may be shorter. A " (n)" and ".jce" added
            // later can take the full name past 80.
            base = base.substring(0, 80).trim();
        }
        return base;
    }
}
