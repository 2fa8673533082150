package jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class MainTest
{
    @Test
    void aSecondLaunchAsksTheFirstToShowItselfAndQuits() throws Exception
    {
        TestHome.delete(Library.home());
        // the first start: this JVM claims the running copy, as Main does, and makes the folders
        AtomicInteger shown = new AtomicInteger();
        assertTrue(SingleInstance.claim(shown::incrementAndGet));
        assertTrue(Main.ensureDataDir());
        assertTrue(Library.saved().isDirectory() && Library.bibles().isDirectory());

        // the second start, in its own JVM with the same data folder
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "jce.Main");
        pb.environment().put("LOCALAPPDATA", System.getenv("LOCALAPPDATA"));
        Process second = pb.inheritIO().start();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        assertEquals(1, shown.get());
    }
}
