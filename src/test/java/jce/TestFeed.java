/*
 * Serves an update feed over HTTP on the loopback address: /latest.json names the given version,
 * two notes, the Setup's size and a url pointing at /Setup.sh, which serves the given bytes. The
 * constructor starts the server and sets jce.updateUrl so that Updater.latest reads this feed;
 * stop clears that property and shuts the server down.
 */
package jce;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An update feed on this machine for the tests: one release and its Setup, at jce.updateUrl. */
public final class TestFeed
{
    private final HttpServer server;

    public TestFeed(String version, byte[] setup) throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back just below to build the
        // URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The JSON is put together by hand, so version must hold no quote or backslash.
        byte[] feed = ("{\"version\":\"" + version + "\",\"notes\":[\"Faster\",\"Nicer\"],\"size\":" + setup.length
            + ",\"url\":\"" + base + "/Setup.sh\"}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/latest.json", ex -> {
            // The length sent is the exact byte count, so Updater.download gets a content length
            // and does not fall back to the feed's size.
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        server.createContext("/Setup.sh", ex -> {
            ex.sendResponseHeaders(200, setup.length);
            ex.getResponseBody().write(setup);
            ex.close();
        });
        server.start();
        System.setProperty("jce.updateUrl", base + "/latest.json");
    }

    public void stop()
    {
        // Cleared first so that later tests read Updater's default feed again.
        System.clearProperty("jce.updateUrl");
        server.stop(0);
    }
}
