package jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpdaterTest
{
    private HttpServer server;

    @AfterEach
    void stop()
    {
        System.clearProperty("jce.updateUrl");
        if (server != null)
        {
            server.stop(0);
        }
    }

    @Test
    void comparesVersionsByTheirNumbers()
    {
        assertTrue(Updater.newer("1.10", "1.9"));
        assertFalse(Updater.newer("1.9", "1.10"));
        assertFalse(Updater.newer("1.2", "1.2"));
        assertFalse(Updater.newer("1.2", "1.2.0"));
        assertTrue(Updater.newer("1.2.1", "1.2"));
    }

    @Test
    void readsTheFeedAndDownloadsTheSetup() throws IOException
    {
        byte[] setup = new byte[200_000];
        for (int i = 0; i < setup.length; i++)
        {
            setup[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        String feed = "{\"version\":\"1.1.0\",\"notes\":[\"Faster\",\"Nicer\"],\"size\":" + setup.length
            + ",\"url\":\"http://127.0.0.1:" + port + "/Setup.sh\"}";
        server.createContext("/latest.json", ex -> {
            byte[] b = feed.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/Setup.sh", ex -> {
            ex.sendResponseHeaders(200, setup.length);
            ex.getResponseBody().write(setup);
            ex.close();
        });
        server.start();
        System.setProperty("jce.updateUrl", "http://127.0.0.1:" + port + "/latest.json");

        Updater.Info i = Updater.latest();
        assertEquals("1.1.0", i.version);
        assertEquals(List.of("Faster", "Nicer"), i.notes);
        assertEquals(setup.length, i.size);
        assertTrue(Updater.newer(i.version, Updater.VERSION));

        List<Integer> progress = new ArrayList<>();
        File f = Updater.download(i, progress::add);
        assertArrayEquals(setup, Files.readAllBytes(f.toPath()));
        assertEquals("Setup.sh", f.getName());
        assertEquals(100, progress.get(progress.size() - 1));

        System.setProperty("jce.updateUrl", "http://127.0.0.1:" + port + "/missing.json");
        assertThrows(IOException.class, Updater::latest);
    }
}
