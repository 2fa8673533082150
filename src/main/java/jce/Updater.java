package jce;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Checks the update feed for a newer release, downloads its Setup and starts it.
 * The feed is a small JSON document; the system property jce.updateUrl points
 * the program at another feed.
 */
public final class Updater
{
    /** This build's version, the same as the pom's. */
    public static final String VERSION = "1.0.0";

    private static final String FEED = "https://tallowbrook.example/chinese-journal-reader/latest.json";

    private Updater()
    {
    }

    /** One release, as the feed describes it. */
    public static final class Info
    {
        public String version;
        /** What's new, one line each. */
        public List<String> notes = new ArrayList<>();
        /** The Setup's size in bytes. */
        public long size;
        /** Where the Setup is downloaded from. */
        public String url;
    }

    /** True for the packaged jar; false when the classes run from a development tree. */
    public static boolean released()
    {
        URL self = Updater.class.getResource("Updater.class");
        return self != null && self.getProtocol().equals("jar");
    }

    /** The newest release the feed offers. Throws when the feed can't be read. */
    public static Info latest() throws IOException
    {
        HttpURLConnection c = connect(System.getProperty("jce.updateUrl", FEED));
        try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
        {
            Info i = new Gson().fromJson(r, Info.class);
            if (i == null || i.version == null || i.url == null)
            {
                throw new IOException("The update feed names no release.");
            }
            if (i.notes == null)
            {
                i.notes = new ArrayList<>();
            }
            return i;
        }
        finally
        {
            c.disconnect();
        }
    }

    /** True when version a is newer than b, comparing the dotted numbers as numbers: 1.10 is newer than 1.9. */
    public static boolean newer(String a, String b)
    {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        // A missing part counts as 0, so 1.2 and 1.2.0 are the same version.
        for (int k = 0; k < Math.max(x.length, y.length); k++)
        {
            int p = k < x.length ? number(x[k]) : 0;
            int q = k < y.length ? number(y[k]) : 0;
            if (p != q)
            {
                return p > q;
            }
        }
        return false;
    }

    /** The leading digits of a version part: "3-beta" gives 3, and no digits give 0. */
    private static int number(String part)
    {
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Download the release's Setup into a temporary file, reporting 0 to 100 percent as it goes. */
    public static File download(Info i, IntConsumer progress) throws IOException
    {
        HttpURLConnection c = connect(i.url);
        String name = new File(new URL(i.url).getPath()).getName();
        File setup = new File(Files.createTempDirectory("cjr-update").toFile(), name.isEmpty() ? "Setup" : name);
        // The feed's size is used when the server doesn't say how long the file is.
        long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : i.size;
        try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(setup.toPath()))
        {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            progress.accept(0);
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
                done += n;
                if (total > 0)
                {
                    progress.accept((int) Math.min(100, done * 100 / total));
                }
            }
        }
        finally
        {
            c.disconnect();
        }
        progress.accept(100);
        return setup;
    }

    /** Start the downloaded Setup as its own process, and return. */
    public static void runSetup(File setup) throws IOException
    {
        // On Linux and macOS a downloaded file must be made executable before it can run.
        setup.setExecutable(true);
        new ProcessBuilder(setup.getAbsolutePath()).directory(setup.getParentFile()).start();
    }

    private static HttpURLConnection connect(String url) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        // A failed request is an error, not a page to read.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            throw new IOException(url + " answered " + c.getResponseCode());
        }
        return c;
    }
}
