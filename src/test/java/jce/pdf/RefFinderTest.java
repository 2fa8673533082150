/*
 * Feeds RefFinder.link a hand-built token list and checks the references it adds to the Doc and
 * the index each token receives. The tokens hold a full reference, a second one after 、, a chapter
 * after ； that continues the book before it, a one-chapter book given only a verse, and a
 * reference to a chapter Jonah lacks.
 */
package jce.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jce.model.Doc;

class RefFinderTest {
    @Test void linksReferencesContinuationsAndOneChapterBooks() {
        Doc d = new Doc();
        List<Doc.Tok> toks = new ArrayList<>();
        for (String w : new String[] { "请", "读", "约翰福音", "3", ":", "16", "、", "马太福音", "24", ":", "14", "；",
                "28", ":", "19", "和", "犹大书", "9", "，", "约拿书", "5", ":", "1", "。" })
            toks.add(new Doc.Tok(w, "", Character.isLetter(w.charAt(0))));
        RefFinder.link(d, toks);

        // Four references: 约翰福音3:16, 马太福音24:14, its continuation 28:19, and 犹大书9.
        assertEquals(4, d.refs.size());
        assertRef(d.refs.get(0), 43, 3, List.of(16), "约翰福音3:16");
        assertRef(d.refs.get(1), 40, 24, List.of(14), "马太福音24:14");
        assertRef(d.refs.get(2), 40, 28, List.of(19), "马太福音28:19");
        assertRef(d.refs.get(3), 65, 1, List.of(9), "犹大书9");
        // every token of a reference points at it; Jonah has no fifth chapter
        assertEquals(0, toks.get(5).r);
        // Token 12 is the 28 of the continuation, tied to ref 2, while the ； before it at index 11
        // belongs to no reference.
        assertEquals(2, toks.get(12).r);
        assertEquals(-1, toks.get(11).r);
        // Tokens 19 and 20, 约拿书 and 5, are left at -1 because Jonah has only four chapters.
        assertEquals(-1, toks.get(19).r);
        assertEquals(-1, toks.get(20).r);
    }

    private static void assertRef(Doc.Ref r, int book, int chapter, List<Integer> verses, String label) {
        assertEquals(book, r.book);
        assertEquals(chapter, r.chapter);
        assertEquals(verses, r.verses);
        assertEquals(label, r.label);
    }
}
