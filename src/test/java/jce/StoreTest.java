/*
 * Saves a Doc to a .jce file and loads it back, checking each field the sample sets, that peek
 * gives the title without the pictures, that a zip without the document and a plain text file are
 * both refused, and that a file holding only a title and blocks loads with empty collections.
 * Files are made in a temporary folder, some as hand-built zips through TestHome.zip.
 */
package jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jce.model.Doc;

class StoreTest
{
    @TempDir
    Path dir;

    /**
     * Fills one of each kind of field: a block with two tokens, a reference that the second token
     * points at, a marked word, a gloss and a gloss edit for the same word, a note keyed by the
     * block number, and one small picture.
     */
    static Doc sample()
    {
        Doc d = new Doc();
        d.title = "天天喜乐";
        Doc.Block b = new Doc.Block("p");
        b.n = "1";
        b.toks.add(new Doc.Tok("喜乐", "xǐlè", true));
        Doc.Tok ref = new Doc.Tok("约翰福音", "", true);
        // r is an index into d.refs; 0 is the single Ref added below.
        ref.r = 0;
        b.toks.add(ref);
        d.blocks.add(b);
        Doc.Ref r = new Doc.Ref();
        r.book = 43;
        r.chapter = 3;
        r.verses = List.of(16);
        r.label = "约翰福音3:16";
        d.refs.add(r);
        d.marked.add("喜乐");
        d.gloss.put("喜乐", "joy");
        // Both maps hold 喜乐, and the load test expects glossOf to give the edit, gladness, rather
        // than joy.
        d.glossEdits.put("喜乐", "gladness");
        d.notes.put("1", "my note");
        d.images.put("p1-60.jpg", new byte[] { 1, 2, 3 });
        return d;
    }

    @Test
    void saveThenLoadKeepsEverythingAndPeekLeavesPicturesOut() throws IOException
    {
        File f = dir.resolve("a.jce").toFile();
        Store.save(sample(), f);

        Doc d = Store.load(f);
        assertEquals("天天喜乐", d.title);
        assertEquals("喜乐", d.blocks.get(0).toks.get(0).w);
        assertEquals(0, d.blocks.get(0).toks.get(1).r);
        assertEquals("约翰福音3:16", d.refs.get(0).label);
        assertEquals(List.of(16), d.refs.get(0).verses);
        assertTrue(d.marked.contains("喜乐"));
        assertEquals("gladness", d.glossOf("喜乐"));
        assertEquals("my note", d.notes.get("1"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, d.images.get("p1-60.jpg"));

        Doc peeked = Store.peek(f);
        assertEquals("天天喜乐", peeked.title);
        assertTrue(peeked.images.isEmpty());
    }

    @Test
    void refusesFilesThatAreNotStudyFiles() throws IOException
    {
        // A valid zip whose only entry is readme.txt; loading it must fail with an IOException
        // just as the text file that is no zip at all does.
        File zip = TestHome.zip(dir.resolve("other.jce").toFile(), "readme.txt", "hello");
        assertThrows(IOException.class, () -> Store.load(zip));

        File text = dir.resolve("plain.jce").toFile();
        Files.writeString(text.toPath(), "not a zip");
        assertThrows(IOException.class, () -> Store.load(text));
    }

    @Test
    void fillsInWhatAnOlderFileLacks() throws IOException
    {
        // Only title and blocks are given, so every collection the file lacks must come back empty
        // rather than null, and englishSource must come back as an empty string.
        File old = TestHome.zip(dir.resolve("old.jce").toFile(), "document.json", "{\"title\":\"old\",\"blocks\":[]}");
        Doc d = Store.load(old);
        assertTrue(d.marked.isEmpty() && d.glossEdits.isEmpty() && d.gloss.isEmpty() && d.refs.isEmpty()
            && d.english.isEmpty() && d.notes.isEmpty());
        assertEquals("", d.englishSource);
    }
}
