package jce.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** A whole reading text: ordered blocks plus the pinyin gloss dictionary. */
public class Doc {
    public int formatVersion = 1;
    public String title = "";
    public String sourceFile = "";
    public String edition = "plain";
    public int pageFrom, pageTo;
    public List<Block> blocks = new ArrayList<>();
    /** Bible citations used by the text. */
    public List<Ref> refs = new ArrayList<>();
    /** word -> numbered pinyin. */
    public Map<String, String> gloss = new HashMap<>();
    /** Optional manual override of the displayed pinyin per word. */
    public Map<String, String> glossEdits = new HashMap<>();
    /** Words manually marked as vocabulary. */
    public LinkedHashSet<String> marked = new LinkedHashSet<>();
    /** Optional English glosses per word. */
    public Map<String, String> english = new HashMap<>();
    public String englishSource = "";
    /** View toggle: annotate every word vs. {@link #marked} only. */
    public boolean showAll = false;
    /** View toggle. */
    public boolean showPinyin = true;
    /** Editor notes. */
    public Map<String, String> notes = new LinkedHashMap<>();
    /** Embedded PDF images, name -> bytes. Not persisted with the JSON. */
    public transient Map<String, byte[]> images = new LinkedHashMap<>();

    /** Effective reading for a word. Manual edit wins over the parsed candidate. */
    public String glossOf(String w) {
        // An edit stored as an empty string still wins and blanks the reading.
        String e = glossEdits.get(w);
        if (e != null) return e;
        String g = gloss.get(w);
        // A word with neither an edit nor a parsed reading gives "" rather than null.
        return g == null ? "" : g;
    }

    /** One paragraph of the text. */
    public static class Block {
        public String t;
        /** Paragraph/verse number, empty when the line carries none. */
        public String n = "";
        /** Key into Doc.images when this block is embedded artwork. */
        public String img;
        public List<Tok> toks = new ArrayList<>();
        // layout geometry, not persisted
        public transient int page;
        public transient float y0, y1, x0, size;
        public transient int book, chapter; // where this paragraph starts

        public Block() {}
        public Block(String t) { this.t = t; }

        /**
         * Tokens are joined in order with no separator. No tokens give "".
         */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Tok k : toks) sb.append(k.w);
            return sb.toString();
        }
    }

    /** One displayed token. */
    public static class Tok {
        public String w, p = "";
        public boolean word;
        /** -1 when unset. */
        public int r = -1;
        public Tok() {}
        /**
         * The no-arg form leaves the first string null and the second empty.
         */
        public Tok(String w, String p, boolean word) { this.w = w; this.p = p; this.word = word; }
    }

    /** A Bible citation. */
    public static class Ref {
        public int book, chapter;
        public List<Integer> verses = new ArrayList<>();
        public String label;
    }
}
