package jce.dict;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A Chinese dictionary loaded from CC-CEDICT, with word segmentation,
 * pinyin readings and short English glosses.
 *
 * <p>Segmentation runs maximum matching forwards and backwards and keeps the
 * result with fewer words, or with fewer single characters on a tie. Words
 * added with a fixed reading count as known words and their reading always
 * wins.
 */
public final class Cedict {

    public static final class Entry {
        public final String pinyin;     // tone numbers, 5 = neutral
        public final String[] defs;
        Entry(String pinyin, String[] defs) { this.pinyin = pinyin; this.defs = defs; }
        /** Proper-noun entries have capitalised pinyin. */
        boolean isName() { return !pinyin.isEmpty() && Character.isUpperCase(pinyin.charAt(0)); }
    }

    /**
     * Sized for the full dictionary to avoid rehashing during load.
     */
    private final Map<String, List<Entry>> map = new HashMap<>(160_000);
    /**
     * Words with a fixed reading; they count as known in segment and override the dictionary
     * reading in pinyinFor.
     */
    private final Map<String, String> fixedPy = new HashMap<>();
    /**
     * English from the word list's third column, checked after plain glosses and Bible book names
     * but before the dictionary.
     */
    private final Map<String, String> extraEn = new HashMap<>();
    /**
     * Longest word length matching tries, between 1 and 12.
     */
    private int maxLen = 1;

    /** Preferred reading for single characters with several entries. */
    private static final Map<String, String> PREFER = new HashMap<>();
    /** Plain glosses for the vocabulary breakdown. */
    private static final Map<String, String> GLOSS = new HashMap<>();

    static {
        // Character and reading, separated by a space.
        for (String s : new String[] {
                "的 de5", "了 le5", "着 zhe5", "得 de5", "还 hai2", "都 dou1", "会 hui4", "为 wei4",
                "和 he2", "只 zhi3", "种 zhong3", "重 zhong4", "便 bian4", "发 fa1", "觉 jue2",
                "看 kan4", "教 jiao4", "少 shao3", "好 hao3", "要 yao4", "难 nan2", "相 xiang1",
                "间 jian1", "处 chu4", "没 mei2", "上 shang4", "那 na4", "哪 na3", "长 chang2",
                "行 xing2", "乐 le4", "中 zhong1", "当 dang1", "数 shu4", "将 jiang1", "给 gei3",
                "么 me5", "们 men5", "一 yi1", "不 bu4", "头 tou2",
                "差 cha4", "曾 ceng2", "正 zheng4", "应 ying1", "分 fen1", "干 gan4", "传 chuan2",
                "量 liang4", "调 diao4", "空 kong1", "似 si4", "省 sheng3", "朝 chao2", "称 cheng1",
                "担 dan1", "倒 dao3", "度 du4", "恶 e4", "更 geng4", "合 he2", "几 ji3", "系 xi4",
                "降 jiang4", "解 jie3", "可 ke3", "累 lei4", "落 luo4", "宁 ning2", "强 qiang2",
                "切 qie4", "区 qu1", "散 san4", "色 se4", "什 shen2", "识 shi2", "属 shu3",
                "说 shuo1", "体 ti3", "鲜 xian1", "兴 xing4", "血 xue4", "压 ya1", "与 yu3",
                "载 zai4", "转 zhuan3", "作 zuo4",
                "他 ta1", "她 ta1", "它 ta1", "地 de5", "大 da4", "家 jia1", "过 guo4", "看 kan4",
                "把 ba3", "将 jiang1", "被 bei4",
                "啊 a5", "吗 ma5", "呢 ne5", "吧 ba5",
                "子 zi3", "儿 er2",
                "露 lu4", "参 can1", "藏 cang2", "冲 chong1", "弹 dan4", "供 gong1", "华 hua2",
                "角 jiao3", "卷 juan3", "率 lu:4", "模 mo2", "片 pian4", "仆 pu2", "亲 qin1",
                "舍 she3", "宿 su4", "吐 tu3", "校 xiao4", "叶 ye4", "扎 zha1", "着 zhe5", "否 fou3"
            }) {
            // Readings must match the entry's pinyin as written, hence "lu:4"; repeated characters
            // rewrite the same value.
            String[] kv = s.split(" ");
            PREFER.put(kv[0], kv[1]);
        }

        for (String s : new String[] {
                // Particles and structure words
                "的=('s / of)", "了=(completed)", "着=(-ing)", "得=(complement)", "地=(-ly)",
                "吗=(question)", "呢=(question)", "吧=(suggestion)", "们=(plural)", "个=(measure word)",
                "把=(object marker)", "被=(passive)", "所=(that which)", "之=of", "其=its / their",
                "于=at / in", "以=with / by", "而=and / but", "与=and / with", "和=and", "跟=with",
                "对=to / toward", "在=in / at", "是=is / are", "有=have / there is", "也=also",
                "都=all", "就=then", "还=still / also", "要=should / want", "会=will / can",
                "能=can", "这=this", "那=that", "我=I / me", "你=you", "他=he / him", "她=she / her",
                "它=it", "我们=we / us", "你们=you (pl.)", "他们=they / them", "她们=they / them",
                "不=not", "没=not", "没有=not have / did not", "很=very", "更=more", "最=most",
                "从=from", "到=to / arrive", "给=give / to", "为=for", "让=let / make", "使=cause",
                "向=toward", "比=than", "又=again / and", "再=again", "才=only then", "却=yet",
                "并=and also", "或=or", "如果=if", "因为=because", "所以=so", "但=but",
                "但是=but", "可是=but",
                // Numbers and measures
                "一=one / a", "二=two", "三=three", "第=(ordinal)",
                // Common words
                "上=on / up", "下=down / under", "里=in", "中=in / among",
                "时=when / time", "后=after", "前=before",
                "说=say", "做=do", "去=go", "来=come", "看=look", "想=think",
                "知道=know", "怎样=how", "怎么=how", "什么=what", "为什么=why",
                "谁=who", "哪=which", "多=many / much", "少=few", "好=good", "大=big",
                "小=small", "人=person", "事=matter", "话=words",
                // Meeting and Bible vocabulary
                "请=please", "请读=please read", "读=read", "见=see",
                "段=paragraph", "节=verse", "章=chapter",
                "耶和华=Jehovah", "上帝=God", "耶稣=Jesus", "基督=Christ", "圣经=Bible",
                "弟兄=brother(s)", "姐妹=sister(s)", "会众=congregation", "长老=elder", "王国=Kingdom",
                "撒但=Satan", "门徒=disciple", "使徒=apostle",
                "唱诗=song", "首=(measure: song)", "年=year", "月=month", "日=day", "天=day / heaven",
                "号=number", "岁=years old", "次=time(s)", "位=(measure: person)",
                "篇=(measure: article)", "件=(measure: matter)",
                "种=kind", "本=this / (measure: book)", "条=(measure)", "些=some",
                "每=each", "各=each",
                "该=should", "被=(passive)", "将=will",
                "曾=once",
                "已=already", "即=namely", "则=then", "乃=is", "亦=also",
                "皆=all", "其中=among them", "以及=and", "属于=belong to", "身上=on / from (someone)",
                "和睦=peace", "关于=about", "大家庭=big family", "什么事=what happened"
            }) {
            // Split at the first '=', so a gloss may contain '=' but a word may not.
            int i = s.indexOf('=');
            GLOSS.put(s.substring(0, i), s.substring(i + 1));
        }
    }

    /** Loads the bundled dictionary and, if present, the extra word list. */
    public static Cedict load() throws IOException {
        Cedict c = new Cedict();
        try (InputStream in = Cedict.class.getResourceAsStream("/jce/cedict.txt.gz")) {
            // The dictionary is required, while the word list below is optional.
            if (in == null) throw new IOException("Dictionary resource /jce/cedict.txt.gz is missing");
            BufferedReader r = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                // CC-CEDICT lines read "traditional simplified [pinyin] /def/def/"; only the
                // simplified form becomes the key.
                int sp1 = line.indexOf(' ');
                int sp2 = line.indexOf(' ', sp1 + 1);
                int lb = line.indexOf('[', sp2);
                int rb = line.indexOf(']', lb);
                // indexOf with a negative start searches from the beginning, so checking all four
                // here is enough before any substring.
                if (sp1 < 0 || sp2 < 0 || lb < 0 || rb < 0) continue;
                String simp = line.substring(sp1 + 1, sp2);
                String py = line.substring(lb + 1, rb);
                String rest = line.substring(rb + 1).trim();
                // Removing the outer slashes keeps split from producing an empty first definition:
                // "/a/b/" gives ["a", "b"].
                if (rest.startsWith("/")) rest = rest.substring(1);
                if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
                // Most headwords have one entry; several readings of a character share one list.
                c.map.computeIfAbsent(simp, k -> new ArrayList<>(1))
                    .add(new Entry(py, rest.split("/")));
                // Matching never tries more than 12 characters, so longer headwords are stored and
                // can be looked up whole but are never found by segmentation.
                if (simp.length() > c.maxLen) c.maxLen = Math.min(simp.length(), 12);
            }
        }
        try (InputStream in = Cedict.class.getResourceAsStream("/jce/jw-words.txt")) {
            // Loaded after the dictionary, so its words can raise maxLen beyond the dictionary's
            // longest word.
            if (in != null) c.loadWords(in);
        }
        return c;
    }

    /** Adds words with fixed readings.
     *
     *  <p>Format: word TAB pinyin [TAB english]. Lines starting with '#'
     *  and blank lines are skipped. */
    public void loadWords(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(
            new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] kv = line.split("\t");
            // Fields are trimmed; a line holding only a word is ignored.
            if (kv.length >= 2) addWord(kv[0].trim(), kv[1].trim());
            if (kv.length >= 3 && !kv[2].isBlank())
                extraEn.put(kv[0].trim(), kv[2].trim());
        }
    }

    public void addWord(String w, String py) {
        // An empty word is ignored; adding a word again replaces its reading.
        if (w.isEmpty()) return;
        fixedPy.put(w, py);
        // Fixed words longer than any dictionary word raise maxLen so segmentation can reach them,
        // still capped at 12.
        if (w.length() > maxLen) maxLen = Math.min(w.length(), 12);
    }

    /** Forget a fixed reading. */
    public void removeWord(String w) { fixedPy.remove(w); }

    /**
     * Fixed-reading words are not counted here, unlike in segmentation.
     */
    public boolean contains(String w) { return map.containsKey(w); }

    private boolean known(String w) { return map.containsKey(w) || fixedPy.containsKey(w); }

    /** CJK Extension A, the unified ideographs block and the compatibility
     *  ideographs. */
    public static boolean isHan(char ch) {
        // Only single chars are tested, so ideographs stored as surrogate pairs are never Han.
        return (ch >= '\u3400' && ch <= '\u9FFF')
            || (ch >= '\uF900' && ch <= '\uFAFF');
    }

    /** Split a run of Chinese ideographs into words. */
    public List<String> segment(String run) {
        List<String> fwd = new ArrayList<>(), bwd = new ArrayList<>();
        for (int i = 0; i < run.length();) {
            int len = Math.min(maxLen, run.length() - i);
            while (len > 1 && !known(run.substring(i, i + len))) len--;
            fwd.add(run.substring(i, i + len));
            i += len;
        }
        for (int j = run.length(); j > 0;) {
            int len = Math.min(maxLen, j);
            while (len > 1 && !known(run.substring(j - len, j))) len--;
            // Inserting at the front keeps the backward result in reading order.
            bwd.add(0, run.substring(j - len, j));
            j -= len;
        }
        // Fewer words wins, then fewer single characters, and forward wins a full tie. For ABC
        // with AB and BC known, forward gives AB|C and backward A|BC, so forward is kept.
        if (fwd.size() != bwd.size()) return fwd.size() < bwd.size() ? fwd : bwd;
        return singles(fwd) <= singles(bwd) ? fwd : bwd;
    }

    private static int singles(List<String> l) {
        int n = 0;
        for (String s : l) if (s.length() == 1) n++;
        return n;
    }

    /** The dictionary entry to use for a word, or null if it has none. */
    private Entry pick(String w) {
        List<Entry> es = map.get(w);
        if (es == null || es.isEmpty()) return null;
        String pref = w.length() == 1 ? PREFER.get(w) : null;
        // The preferred reading wins only if one of the entries has it; otherwise scoring decides.
        if (pref != null)
            for (Entry e : es)
                if (e.pinyin.equalsIgnoreCase(pref)) return e;
        Entry best = null;
        int bestScore = Integer.MIN_VALUE;
        // Example: a single character whose entry has three definitions, the first starting
        // "surname", and capitalised pinyin scores 3 - 20 - 10 = -27.
        for (Entry e : es) {
            // Entries with more definitions score higher; surnames, variants,
            // cross-references and archaic senses are penalised.
            int score = e.defs.length;
            String d0 = e.defs[0].toLowerCase();
            if (d0.startsWith("surname") || d0.startsWith("variant of")
                || d0.startsWith("old variant") || d0.startsWith("used in")
                || d0.startsWith("see ") || d0.startsWith("archaic")) score -= 20;
            // Names are penalised less for single characters.
            if (e.isName()) score -= w.length() == 1 ? 10 : 30;
            // The strict comparison keeps the earliest entry on a tie, so file order breaks ties.
            if (score > bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Per-syllable numbered pinyin for a word, or null if unknown. */
    public List<String> numbered(String w) {
        Entry e = pick(w);
        if (e != null) return Pinyin.split(e.pinyin);
        // A word the dictionary doesn't know may still be two that it does.
        List<String> out = new ArrayList<>();
        // Only dictionary words are used here; if any part has no entry the whole word has no
        // pinyin.
        for (String part : segmentDict(w)) {
            Entry pe = pick(part);
            if (pe == null) return null;
            out.addAll(Pinyin.split(pe.pinyin));
        }
        return out;
    }

    /** Pinyin for each word, with the tone sandhi of 不 and 一 applied across
     *  neighbouring syllables. Unknown words get an empty string. */
    public List<String> pinyinFor(List<String> words) {
        List<List<String>> syl = new ArrayList<>();
        for (String w : words) syl.add(numbered(w));
        // Flatten, remembering which word each syllable came from.
        List<String> flat = new ArrayList<>();
        List<int[]> pos = new ArrayList<>(); // {wordIndex, syllableIndex}
        for (int i = 0; i < words.size(); i++) {
            List<String> s = syl.get(i);
            if (s == null) continue;
            for (int k = 0; k < s.size(); k++) {
                flat.add(s.get(k));
                pos.add(new int[] {i, k});
            }
        }
        // Tone sandhi: 不 before a fourth tone becomes bu2; 一 becomes yi2
        // before a fourth tone and yi4 before the others, except as an ordinal.
        for (int f = 0; f < flat.size(); f++) {
            int wi = pos.get(f)[0], k = pos.get(f)[1];
            String w = words.get(wi);
            // Syllables are matched to characters by position, so a word with more syllables than
            // characters has no character for the extra ones.
            if (k >= w.length()) continue;
            char ch = w.charAt(k);
            String cur = flat.get(f).toLowerCase();
            // Words without pinyin leave no syllables in flat, so the next syllable may come from
            // two words on; the adjacency test keeps sandhi from reaching across such a gap.
            boolean nextSameRun = f + 1 < flat.size() && adjacent(words, pos.get(f), pos.get(f + 1));
            // Sandhi runs left to right and rewrites only the current syllable, so this reads the
            // following syllable's dictionary tone; 0 means there is no adjacent syllable.
            int nextTone = nextSameRun ? Pinyin.tone(flat.get(f + 1)) : 0;
            if (ch == '不' && cur.startsWith("bu") && nextTone == 4) flat.set(f, "bu2");
            if (ch == '一' && cur.startsWith("yi") && nextSameRun) {
                // 第一 keeps its tone whether 第 is in the same word or ends the previous one.
                boolean ordinal = (k > 0 && w.charAt(k - 1) == '第')
                    || (wi > 0 && k == 0 && words.get(wi - 1).endsWith("第"));
                // Before a neutral tone the syllable is left as it was.
                if (!ordinal) flat.set(f, nextTone == 4 ? "yi2"
                    : nextTone >= 1 && nextTone <= 3 ? "yi4"
                    : flat.get(f));
            }
        }
        List<String> out = new ArrayList<>();
        int f = 0;
        for (int i = 0; i < words.size(); i++) {
            List<String> s = syl.get(i);
            // A fixed reading replaces the computed one, but f must still skip this word's
            // syllables, or every later word would take the wrong slice of flat.
            String fixed = fixedPy.get(words.get(i));
            if (fixed != null) {
                if (s != null) f += s.size();
                // Fixed readings keep their capitals only for names.
                out.add(looksLikeName(words.get(i)) ? fixed : fixed.toLowerCase(Locale.ROOT));
            }
            else if (s == null) out.add("");
            else {
                List<String> mine = new ArrayList<>(flat.subList(f, f + s.size()));
                f += s.size();
                out.add(Pinyin.word(mine));
            }
        }
        return out;
    }

    /** Is this word a name? Dictionary words are judged by their chosen
     *  entry; other words count as names when they contain a single
     *  character that has no plain gloss, unless their fixed reading is
     *  lower case. */
    private boolean looksLikeName(String w) {
        // For a dictionary word the chosen entry decides, so a capitalised fixed reading is still
        // lower-cased when that entry is not a name.
        if (map.containsKey(w)) {
            Entry e = pick(w);
            return e != null && e.isName();
        }
        String fixed = fixedPy.get(w);
        if (fixed != null && !fixed.isEmpty() && Character.isLowerCase(fixed.charAt((0))))
            return false;
        for (String p : segmentDict(w))
            if (p.length() == 1 && !GLOSS.containsKey(p)) return true;
        return false;
    }

    /** Forward segmentation using the dictionary alone. */
    private List<String> segmentDict(String run) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < run.length();) {
            int len = Math.min(maxLen, run.length() - i);
            while (len > 1 && !map.containsKey(run.substring(i, i + len))) len--;
            out.add(run.substring(i, i + len));
            i += len;
        }
        return out;
    }

    /** Two syllables are adjacent if they are in the same word or in
     *  consecutive words. */
    private static boolean adjacent(List<String> words, int[] a, int[] b) {
        return a[0] == b[0] || b[0] == a[0] + 1;
    }

    /** The word's English gloss: a plain gloss, Bible book name or extra
     *  gloss where there is one, otherwise the dictionary's, the parts'
     *  glosses, or the pinyin as a last resort. */
    public String gloss(String w) {
        String g = GLOSS.get(w);
        if (g != null) return g;
        // Book numbers start at 1 and the EN array at 0.
        int book = BibleBooks.number(w);
        if (book > 0) return BibleBooks.EN[book - 1];
        String extra = extraEn.get(w);
        if (extra != null) return extra;
        Entry e = pick(w);
        if (e != null) return clean(e);
        // Words the dictionary lacks read as their own parts.
        List<String> parts = segmentDict(w);
        // Parts are combined only when there are two or three of them and every single-character
        // part has a plain gloss.
        boolean allWords = parts.size() > 1 && parts.size() <= 3;
        for (String p : parts) if (p.length() == 1 && !GLOSS.containsKey(p)) allWords = false;
        if (allWords) {
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                Entry pe = pick(p);
                // A plain gloss takes precedence over the dictionary for each part; parts with no
                // gloss at all are dropped.
                String pg = GLOSS.containsKey(p) ? GLOSS.get(p) : pe != null ? clean(pe) : "";
                if (pg.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                // Only the first alternative of each part's gloss.
                sb.append(pg.split(" / ")[0]);
            }
            if (sb.length() > 0) return sb.toString();
        }
        // A word with a lower-case fixed reading is not a name, so gloss its
        // parts as well.
        String fixed = fixedPy.get(w);
        // Unlike the path above, this combines any number of parts and allows unglossed single
        // characters.
        if (fixed != null && !fixed.isEmpty() && Character.isLowerCase(fixed.charAt(0))) {
            StringBuilder sb = new StringBuilder();
            for (String p : segmentDict(w)) {
                String pg = GLOSS.containsKey(p)
                    ? GLOSS.get(p)
                    : (pick(p) != null ? clean(pick(p)) : "");
                if (pg.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(pg.split(" / ")[0]);
            }
            if (sb.length() > 0) return sb.toString();
        }
        return pinyinGloss(w);
    }

    private String pinyinGloss(String w) {
        String fixed = fixedPy.get(w);
        // A fixed reading is shown as given, capitalised; a word with no pinyin gives an empty
        // string.
        if (fixed != null) return Pinyin.capitalize(fixed);
        List<String> py = numbered(w);
        return py == null ? "" : Pinyin.capitalize(Pinyin.word(py));
    }

    /** An improved gloss for a saved one, or {@code null} to leave it
     *  alone. Only a saved pinyin fallback is replaced, and only when the
     *  current gloss differs from it. */
    public String betterGloss(String w, String saved) {
        // Only a saved gloss equal to the current pinyin fallback is replaceable; any other saved
        // gloss is kept.
        if (saved == null || !saved.equals(pinyinGloss(w))) return null;
        String now = gloss(w);
        return now.equals(saved) ? null : now;
    }

    /** Drops a leading "to", "a", "an" or "the". */
    private static String clip(String s) {
        // Only one leading word is removed, and only when followed by a space: "to the" becomes
        // "the".
        return s.trim().replaceFirst("^(to |a |an |the )", "").trim();
    }

    /** The first usable definition of an entry, trimmed for a gloss line:
     *  parentheticals dropped, a shorter sense preferred when the first is
     *  long, and the result cut to about 28 characters. */
    private static String clean(Entry e) {
        for (String d : e.defs) {
            String s = d.trim();
            String l = s.toLowerCase();
            // Definitions that only point elsewhere, list measure words or mark old usage make no
            // useful gloss.
            if (l.startsWith("surname") || l.startsWith("variant of")
                || l.startsWith("old variant") || l.startsWith("cl:")
                || l.startsWith("used in") || l.startsWith("see ")
                || l.startsWith("(old)") || l.startsWith("archaic")
                || l.startsWith("abbr. for")) continue;
            s = s.replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim();
            String[] senses = s.split(";", -1);
            String best = clip(senses[0]);
            // A first sense over 14 characters gives way to a shorter one among the next two
            // senses.
            if (best.length() > 14) {
                for (int k = 1; k < Math.min(3, senses.length); k++) {
                    String c = clip(senses[k]);
                    if (!c.isEmpty() && c.length() < best.length()) best = c;
                }
            }
            s = best;

            // Example: "person who travels around the world a lot" is cut to 28 characters, the
            // partial word "th" is dropped, giving "person who travels around…".
            if (s.length() > 28) {
                int comma = s.indexOf(',');
                // A comma after the fourth character gives the cut; an earlier one would leave too
                // short a stub.
                if (comma > 3 && comma < 28) s = s.substring(0, comma);
                else s = s.substring(0, 28).replaceAll("\\s+\\S*$", "") + "…";
            }
            if (!s.isEmpty()) return s;
        }
        // Reached when every definition was skipped or emptied; the first is used anyway, cut hard
        // at 28 characters, and may be empty.
        String s = e.defs[0].replaceAll("\\([^)]*\\)", "").trim();

        return s.length() > 28 ? s.substring(0, 28) + "…" : s;
    }

}
