/*
 * Round-trips a small data folder through Backup.write and Backup.restore, then checks that a zip
 * not made by Backup is not reported as a backup and that none of its entries can be written
 * outside the restore folder. Each test works only inside its own JUnit temporary directory, so
 * the program's real data folder is left alone.
 */
package jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupTest
{
    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void writeThenRestoreGivesTheSameFiles() throws IOException
    {
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("Articles/jcr"));
        Files.writeString(home.resolve("Articles/jcr/a.jce"), "study");
        Files.writeString(home.resolve("my-words.txt"), "天天\ttiān tiān\n");
        File zip = dir.resolve("backup.zip").toFile();

        Backup.Result made = Backup.write(home.toFile(), zip, p -> { });
        // The home holds two files, and the test expects only the .jce under Articles/jcr to count
        // as a study file.
        assertEquals(2, made.files);
        assertEquals(1, made.studyFiles);
        assertTrue(Backup.isBackup(zip));

        Path back = dir.resolve("restored");
        Backup.Result restored = Backup.restore(zip, back.toFile(), p -> { });
        assertEquals(2, restored.files);
        assertEquals(1, restored.studyFiles);
        assertEquals(made.bytes, restored.bytes);
        assertEquals("study", Files.readString(back.resolve("Articles/jcr/a.jce")));
        assertEquals("天天\ttiān tiān\n", Files.readString(back.resolve("my-words.txt")));
    }

    @Test
    void aPlainZipIsNoBackupAndNoEntryEscapesTheFolder() throws IOException
    {
        // Entry names become paths under the target folder; ../escaped.txt would land in dir
        // itself if restore followed it, which the last assertion checks.
        File zip = TestHome.zip(dir.resolve("plain.zip").toFile(), "../escaped.txt", "out", "inside.txt", "in");
        assertFalse(Backup.isBackup(zip));

        Path home = dir.resolve("home");
        Backup.Result r = Backup.restore(zip, home.toFile(), p -> { });
        // Only inside.txt is expected to be written and counted, so the escaping entry is skipped,
        // not merely misplaced.
        assertEquals(1, r.files);
        assertTrue(Files.isRegularFile(home.resolve("inside.txt")));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
    }
}
