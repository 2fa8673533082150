/*
 * Tests Updater's version comparison and, against a TestFeed on this machine, reading the feed and
 * downloading the Setup. The feed is kept in a field so that the AfterEach hook can stop the
 * server and clear jce.updateUrl even when an assertion fails.
 */
package jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpdaterTest
{
    private TestFeed feed;

    @AfterEach
    void stop()
    {
        if (feed != null)
        {
            feed.stop();
        }
    }

    @Test
    void comparesVersionsByTheirNumbers()
    {
        // Parts compare as numbers, 10 above 9, and a missing part counts as 0, so neither 1.2 nor
        // 1.2.0 is newer than the other.
        assertTrue(Updater.newer("1.10", "1.9"));
        assertFalse(Updater.newer("1.9", "1.10"));
        assertFalse(Updater.newer("1.2", "1.2"));
        assertFalse(Updater.newer("1.2", "1.2.0"));
        assertTrue(Updater.newer("1.2.1", "1.2"));
    }

    @Test
    void readsTheFeedAndDownloadsTheSetup() throws IOException
    {
        // 200 000 bytes takes at least four reads of Updater's 65 536-byte buffer, so progress is
        // reported more than once.
        byte[] setup = new byte[200_000];
        for (int i = 0; i < setup.length; i++)
        {
            // Bytes cycle through 0 to 255, so a chunk written in the wrong place would fail the
            // comparison.
            setup[i] = (byte) i;
        }
        feed = new TestFeed("1.1.0", setup);

        Updater.Info i = Updater.latest();
        assertEquals("1.1.0", i.version);
        assertEquals(List.of("Faster", "Nicer"), i.notes);
        assertEquals(setup.length, i.size);
        // 1.1.0 is newer than the build's VERSION, 1.0.0.
        assertTrue(Updater.newer(i.version, Updater.VERSION));

        List<Integer> progress = new ArrayList<>();
        File f = Updater.download(i, progress::add);
        assertArrayEquals(setup, Files.readAllBytes(f.toPath()));
        assertEquals("Setup.sh", f.getName());
        // download reports 100 after its loop, so the last value is 100 however the reads fell.
        assertEquals(100, progress.get(progress.size() - 1));

        // No context is registered for /missing.json, so the server answers 404 and connect
        // throws.
        System.setProperty("jce.updateUrl", System.getProperty("jce.updateUrl").replace("latest", "missing"));
        assertThrows(IOException.class, Updater::latest);
    }
}
