/*
 * Holds verse text under "book:chapter:verse" keys, together with the source file's name, size and
 * modification time, and saves and loads it as gzip-compressed JSON through Gson.
 */
package jce.model;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A verse-level Bible parsed out of a PDF. Keys are "book:chapter:verse". */
public class BibleIndex {
    public int formatVersion = 1;
    public String source = "";
    public long sourceSize;
    public long sourceModified;
    public Map<String, String> verses = new HashMap<>();

    public String verse(int book, int chapter, int verse) {
        // Returns null when the verse is absent.
        return verses.get(book + ":" + chapter + ":" + verse);
    }

    public int lastVerse(int book, int chapter) {
        int last = 0;
        // Keeps the highest present verse from 1 to 200, so gaps do not stop the scan. A verse
        // above 200 is never seen, and 0 means the chapter has no verses.
        for (int v = 1; v <= 200; v++) if (verses.containsKey(book + ":" + chapter + ":" + v)) last = v;
        return last;
    }

    public void save(File f) throws IOException {
        // The data is written to a sibling .tmp file first. If writing throws, the move never runs
        // and the existing file stays as it was.
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(tmp.toPath())),
                StandardCharsets.UTF_8)) {
            new Gson().toJson(this, w);
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static BibleIndex load(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath());
             Reader r = new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, BibleIndex.class);
        }
    }
}
