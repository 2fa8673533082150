/*
 * Checks that Library.prepare creates the library folders and brings in files from an older data
 * folder remembered in the user preferences, without overwriting what the library already holds.
 * It works on the program's real data folder and preferences node rather than a temporary one, so
 * it resets both before it starts.
 */
package jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest
{
    @TempDir
    Path old;

    @Test
    void prepareMakesTheFoldersAndBringsOldFilesIn() throws Exception
    {
        // TestHome.clear also runs prepare; deleting the home again afterwards makes the prepare
        // below start with no folders at all.
        TestHome.clear();
        TestHome.delete(Library.home());
        // an older install, remembered in the settings
        Files.writeString(old.resolve("a.jce"), "old a");
        Files.writeString(old.resolve("b.jce"), "old b");
        Files.writeString(old.resolve("my-words.txt"), "天天\ttiān tiān\n");
        Files.createDirectories(old.resolve("bible"));
        // Files under the old bible folder are expected to end up in Library.bibles().
        Files.writeString(old.resolve("bible/nwt_CHS.index.gz"), "index");
        // The old folder is remembered under dataDir in this node, and after prepare
        // Settings.oldDataDir is expected to be null, so prepare forgets it once its files are
        // brought in.
        Preferences.userRoot().node("jce/ChineseJournalReader").put("dataDir", old.toString());
        // what is already in the library, and a study file left loose in Articles
        Files.createDirectories(Library.saved().toPath());
        Files.writeString(new File(Library.saved(), "a.jce").toPath(), "mine");
        Files.writeString(new File(Library.articles(), "c.jce").toPath(), "loose");

        Library.prepare();

        assertTrue(Library.bibles().isDirectory());
        // a.jce exists in both places, and the library's own copy must win over the old one.
        assertEquals("mine", Files.readString(new File(Library.saved(), "a.jce").toPath()));
        assertEquals("old b", Files.readString(new File(Library.saved(), "b.jce").toPath()));
        assertEquals("天天\ttiān tiān\n", Files.readString(Library.myWords().toPath()));
        assertTrue(new File(Library.bibles(), "nwt_CHS.index.gz").isFile());
        assertEquals("loose", Files.readString(new File(Library.saved(), "c.jce").toPath()));
        // The loose c.jce is expected to be moved into saved, not copied, so Articles no longer
        // holds it.
        assertFalse(new File(Library.articles(), "c.jce").exists());
        assertNull(Settings.oldDataDir());
    }
}
