/*
 * Helpers shared by the tests: clear deletes the program's data folder, empties its preferences
 * node and prepares the folders again; zip writes a zip from name and text pairs; delete removes a
 * folder tree.
 */
package jce;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Empties the program's data folder and remembered settings before a test. */
public final class TestHome
{
    private TestHome()
    {
    }

    public static File clear() throws Exception
    {
        delete(Library.home());
        // This is the node LibraryTest writes dataDir into, so clearing it drops any remembered
        // older folder.
        Preferences.userRoot().node("jce/ChineseJournalReader").clear();
        // Run after the deletes so that tests start with the library folders present.
        Library.prepare();
        return Library.home();
    }

    /** A zip holding the given entries: a name, then its text, for each. */
    public static File zip(File f, String... entries) throws IOException
    {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath())))
        {
            // Entries come in pairs, so an odd count throws ArrayIndexOutOfBoundsException when it
            // reaches the last name.
            for (int i = 0; i < entries.length; i += 2)
            {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    public static void delete(File dir) throws IOException
    {
        if (!dir.exists())
        {
            return;
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath()))
        {
            // Reverse order puts each path after everything beneath it, so files and subfolders go
            // before the folder holding them; a delete that fails is ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
