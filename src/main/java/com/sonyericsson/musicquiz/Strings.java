/*
 * Holds every visible text as public static arrays that select swaps in, one language at a time,
 * from the nested TEXTS table, where each language block lists its sixteen arrays in the same slot
 * order. localeSettings creates the single instance on first use, picks a language from the stored
 * settings or the phone's locale, and loads it. localeIndex then reports that choice and relies on
 * localeSettings having run first. locales, languageMenu, languageCount and TEXTS must stay in
 * step, one entry per language.
 */
package com.sonyericsson.musicquiz;

/**
 * The texts of the program, in each language.
 */
public final class Strings
{
    /**
     * Prefixes matched against the phone's microedition.locale; entry i pairs with languageMenu[i]
     * and TEXTS[i].
     */
    public static final String[] locales = {
            "en", "zh"
    };
    public static final String[] languageMenu = {
            "English", "中文"
    };
    /**
     * Bounds the locale search, so it must equal the lengths of locales, languageMenu and TEXTS,
     * or a language is skipped or an index runs past an array.
     */
    public static final int languageCount = 2;

    /**
     * Reassigned together by select, so a reference kept from before a language switch still holds
     * the old texts.
     */
    public static String[] mainMenu, categories, subMenu, primaryList, secondaryList, defaultList,
            statLabels, messages, leftKeys, rightKeys;
    // The choices of the six options
    public static String[][] choices;

    // Choices alike in every language: the question and answer counts
    private static final String[] QUESTIONS = {
            "5", "10", "15", "20"
    };
    private static final String[] ANSWERS = {
            "2", "3", "4", "5"
    };

    // Per language: the menus, the help texts, the labels, the messages, the soft keys, then the
    // choices of the six options.
    private static final String[][][] TEXTS = {
        {
            { "Start", "Options", "Help", "Language", "Statistics", "Exit" },
            { "Questions", "Time limit", "Choices", "Ask for", "Clip length", "Volume", "Marked",
              "Not marked" },
            { "How to play", "The options", "About" },
            { "#How to play", "The quiz plays a clip of a song found on the phone and asks for its "
              + "title, artist, album or year.", "", "Choose an answer with Up and Down and press "
              + "Select. Each right answer scores a point.", "", "Then any key goes on to the next "
              + "question. Back ends the game." },
            { "Left and Right change an option, Select lists its choices and Back keeps them.",
              "", "#Questions", "How many songs a game asks about. Choices that the songs found "
              + "can't fill are grey.", "", "#Time limit", "The time to answer each question. When "
              + "it runs out, the answer counts as wrong.", "", "#Choices", "How many answers to "
              + "choose from. Each needs another value of what is asked for.", "", "#Ask for",
              "What the questions ask for: title, artist, album or year. Right marks an item, Left "
              + "unmarks it, Save keeps the marks.", "", "#Clip length", "How long each clip plays.",
              "", "#Volume", "How loud the clips play." },
            { "#Music Quiz", "The quiz uses the MP3 files on the phone. They are found and read "
              + "in the background; the counter below the menus shows how far.", "",
              "Only songs whose tags hold what is asked for take part." },
            { "Songs", "With title", "With artist", "With album", "With year", "Artists",
              "Albums", "Years" },
            { "Question ", "Right!", "Not enough songs\nfor these options.", "Wrong! It is:",
              "Time is up! It is:", "Loading...", "Right answers: ", " of ", "Time left: ",
              "Which title?", "Which artist?", "Which album?", "Which year?" },
            { "", "Select", "Save" },
            { "", "Back", "Exit", "", "Exit" },
            QUESTIONS,
            { "Off", "10 s", "20 s", "30 s" },
            ANSWERS,
            { "Title", "Artist", "Album", "Year" },
            { "10 s", "20 s", "30 s", "Whole song" },
            { "Low", "Medium", "High" }
        },
        {
            { "开始", "选项", "帮助", "语言", "统计", "退出" },
            { "题数", "时限", "答案数", "提问内容", "片段长度", "音量", "已选", "未选" },
            { "玩法", "选项说明", "关于" },
            { "#玩法", "游戏播放手机中一首歌曲的片段，并询问它的歌名、歌手、专辑或年份。", "",
              "用上、下键选择答案，再按选择键。每答对一题得一分。", "",
              "然后按任意键进入下一题。返回键结束游戏。" },
            { "左、右键更改选项，选择键列出它的选择，返回键保存。", "", "#题数",
              "一局游戏所问的歌曲数。已找到的歌曲不够的选择显示为灰色。", "", "#时限",
              "每题的答题时间。时间用完时，答案算作答错。", "", "#答案数",
              "可供选择的答案数。每个答案需要所问内容的不同值。", "", "#提问内容",
              "问题所问的内容：歌名、歌手、专辑或年份。右键选中一项，左键取消，保存键保留所选。", "",
              "#片段长度", "每个片段播放的时间。", "", "#音量", "片段播放的音量。" },
            { "#音乐竞猜", "游戏使用手机中的MP3文件。它们在后台被查找和读取；菜单下方的计数显示进度。",
              "", "只有标签中含有所问内容的歌曲才会参与。" },
            { "歌曲", "有歌名", "有歌手", "有专辑", "有年份", "歌手", "专辑", "年份" },
            { "题目 ", "答对了！", "歌曲不足，\n无法使用这些选项。", "答错了！答案是：",
              "时间到！答案是：", "载入中...", "答对：", " / ", "剩余时间：", "歌名是？", "歌手是？",
              "专辑是？", "年份是？" },
            { "", "选择", "保存" },
            { "", "返回", "退出", "", "退出" },
            QUESTIONS,
            { "关", "10秒", "20秒", "30秒" },
            ANSWERS,
            { "歌名", "歌手", "专辑", "年份" },
            { "10秒", "20秒", "30秒", "整首" },
            { "低", "中", "高" }
        }
    };

    /**
     * The single instance, created lazily by localeSettings; setting it back to null makes the
     * next call choose the language again.
     */
    private static Strings settings;
    /**
     * Index into locales of the language last passed to select.
     */
    private int index;

    /**
     * Gives the language settings, choosing the language on the first call: the stored one, else
     * the phone's when it is listed, else English.
     * @return the language settings
     */
    public static Strings localeSettings()
    {
        // Only the first call chooses and loads a language; later calls return the same instance
        // even if the locale property has changed.
        if (settings == null) {
            settings = new Strings();
            // Byte 0 of the stored settings is the language index, and when present it wins over
            // the phone's locale.
            byte[] stored = QuizStorage.loadSettings();
            String phone = System.getProperty("microedition.locale");
            // English, index 0, is the fallback when the property is missing or matches no prefix.
            int chosen = 0;
            for (int i = 0; i < languageCount; i++) {
                // A prefix match, so "zh-CN" gives 1 and "en-US" gives 0; the loop does not stop
                // at a match, so a later match overrides an earlier one.
                if (phone != null && phone.startsWith(locales[i])) {
                    chosen = i;
                }
            }
            // stored[0] widens from byte to int and is used directly as the index into TEXTS.
            settings.select(stored != null ? stored[0] : chosen);
        }
        return settings;
    }

    /**
     * The index of the language in use.
     * @return an index to locales
     */
    public static int localeIndex()
    {
        // Reads the instance's field, so localeSettings must have run first; before that settings
        // is null and this throws a NullPointerException.
        return settings.index;
    }

    /**
     * Loads the texts of a language.
     * @param index an index to locales
     */
    public final void select(int index)
    {
        this.index = index;
        // The assignments below depend on the fixed slot order of each language block.
        String[][] texts = TEXTS[index];
        mainMenu = texts[0];
        categories = texts[1];
        subMenu = texts[2];
        primaryList = texts[3];
        secondaryList = texts[4];
        defaultList = texts[5];
        statLabels = texts[6];
        messages = texts[7];
        leftKeys = texts[8];
        rightKeys = texts[9];
        // A fresh outer array on each call, filled from slots 10 to 15 in the order Questions,
        // Time limit, Choices, Ask for, Clip length, Volume. arraycopy copies references, so the
        // inner arrays are the TEXTS rows themselves, and QUESTIONS and ANSWERS are shared by both
        // languages.
        choices = new String[6][];
        System.arraycopy(texts, 10, choices, 0, 6);
    }
}
