package jce;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

/** Empties the program's data folder and remembered settings before a test. */
public final class TestHome
{
    private TestHome()
    {
    }

    public static File clear() throws Exception
    {
        delete(Library.home());
        Preferences.userRoot().node("jce/ChineseJournalReader").clear();
        Library.prepare();
        return Library.home();
    }

    public static void delete(File dir) throws IOException
    {
        if (!dir.exists())
        {
            return;
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath()))
        {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
