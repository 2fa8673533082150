// Stand-in for the maker's update server, for trying "Check for updates" on this machine.
// It serves the update feed and the Setup worked out from a release folder:
//   DIR/version.txt  the release's version, e.g. 1.1.0
//   DIR/notes.txt    what's new, one line each (may be left out)
//   DIR/<Setup>      the one other file in DIR, downloaded and run by "Download and install"
// Start it with: java stubs/UpdateServer.java DIR PORT
// and the program with: java -Djce.updateUrl=http://127.0.0.1:PORT/latest.json -jar ...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateServer
{
    public static void main(String[] args) throws IOException
    {
        File dir = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/latest.json", ex -> {
            File setup = setup(dir);
            String version = Files.readString(new File(dir, "version.txt").toPath()).trim();
            File notesFile = new File(dir, "notes.txt");
            List<String> notes = notesFile.isFile() ? Files.readAllLines(notesFile.toPath()) : List.of();
            StringBuilder json = new StringBuilder("{\"version\":").append(quote(version)).append(",\"notes\":[");
            for (int i = 0; i < notes.size(); i++)
            {
                json.append(i > 0 ? "," : "").append(quote(notes.get(i)));
            }
            json.append("],\"size\":").append(setup.length())
                .append(",\"url\":").append(quote("http://127.0.0.1:" + port + "/download/" + setup.getName()))
                .append("}");
            send(ex, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/", ex -> send(ex, "application/octet-stream",
            Files.readAllBytes(setup(dir).toPath())));
        server.start();
        System.out.println("Update feed: http://127.0.0.1:" + port + "/latest.json");
    }

    /** The one file in the release folder that is not version.txt or notes.txt. */
    private static File setup(File dir) throws IOException
    {
        List<File> found = new ArrayList<>();
        for (File f : dir.listFiles())
        {
            if (f.isFile() && !f.getName().equals("version.txt") && !f.getName().equals("notes.txt"))
            {
                found.add(f);
            }
        }
        if (found.size() != 1)
        {
            throw new IOException(dir + " must hold exactly one Setup file beside version.txt and notes.txt");
        }
        return found.get(0);
    }

    private static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
