/*
 * Checks the dictionary loaded by Cedict.load: segmenting a sentence into words, pinyin with the
 * tone changes of 不 and 一, glosses and their fallbacks, words added and removed at run time, and
 * Pinyin's tone marks and syllable separator.
 */
package jce.dict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CedictTest {
    static Cedict dict;

    /**
     * Loaded once for the class; only aFixedReadingWins changes it, and that test removes the word
     * it adds.
     */
    @BeforeAll static void load() throws Exception { dict = Cedict.load(); }

    @Test void segmentsASentenceIntoWords() {
        assertEquals(List.of("我们", "天天", "都", "能", "喜乐"), dict.segment("我们天天都能喜乐"));
    }

    @Test void pinyinChangesTheToneOfBuAndYi() {
        // 不 before a fourth tone rises; 一 rises before a fourth tone and falls before the others,
        // but not as an ordinal
        assertEquals(List.of("búshì", "yíyàng", "yìtiān", "dìyī", "tiān"),
            dict.pinyinFor(List.of("不是", "一样", "一天", "第一", "天")));
    }

    @Test void theParticleDiReadsAsItIsGlossed() {
        assertEquals("(-ly)", dict.gloss("地"));
        assertEquals(List.of("de"), dict.pinyinFor(List.of("地")));
    }

    @Test void glossesFallBackFromPlainGlossesToTheDictionaryToParts() {
        assertEquals("we / us", dict.gloss("我们"));
        assertEquals("Matthew", dict.gloss("马太福音"));
        assertEquals("joy", dict.gloss("喜乐"));
        // a word the dictionary lacks reads as its parts, or else as its pinyin
        assertEquals("we all", dict.gloss("我们都"));
        assertEquals("Mǐjiā", dict.gloss("米迦"));
    }

    @Test void aFixedReadingWins() {
        Cedict c = dict;
        // c is the shared dictionary, not a copy, so the word is removed at the end to leave the
        // other tests' segmentation as it was.
        c.addWord("喜乐歌", "xi3 le4 ge1");
        assertEquals(List.of("喜乐歌"), c.segment("喜乐歌"));
        // An added word keeps its reading just as given, numbered syllables with spaces, with no
        // tone marks put on.
        assertEquals(List.of("xi3 le4 ge1"), c.pinyinFor(List.of("喜乐歌")));
        c.removeWord("喜乐歌");
        assertNotEquals(List.of("喜乐歌"), c.segment("喜乐歌"));
    }

    @Test void pinyinMarksTonesAndSeparatesSyllables() {
        assertEquals("zhōng", Pinyin.syllable("zhong1"));
        assertEquals("liú", Pinyin.syllable("liu2"));
        // u: stands for ü, so nu:3 gives nǚ.
        assertEquals("nǚ", Pinyin.syllable("nu:3"));
        assertEquals("de", Pinyin.syllable("de5"));
        assertEquals("Xī\u02bcān", Pinyin.word(List.of("Xi1", "an1")));
        assertEquals("tiān\u02bcé", Pinyin.word(List.of("tian1", "e2")));
    }
}
