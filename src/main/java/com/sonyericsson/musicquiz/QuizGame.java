package com.sonyericsson.musicquiz;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The quiz options and the game played with them.
 * <p>
 * The settings hold, by option row: 0 questions, 1 time limit, 2 choices, 3 the fields asked for
 * (a bit each), 4 clip length, 5 volume.
 */
public final class QuizGame
{
    private static final int ASKING = 0, ANSWERED = 1, OVER = 2;
    private static final int[] VOLUME = {
            30, 60, 100
    };

    private final MenuResources resources;
    private final Random random = new Random();
    private final byte[] settings = {
            1, 2, 2, 1, 0, 1
    };
    private int marks;
    private ScoreEntry[] songs;

    // The game under way
    private Vector pool;
    private Vector[] values;
    private String[] answers;
    private int phase, question, questions, rightAnswers, field, answer, choice, elapsed;
    private Timer timer;
    private Player player;
    private FileConnection clip;

    /**
     * Constructs a game with the stored settings.
     * @param resources graphics resources
     */
    public QuizGame(MenuResources resources)
    {
        this.resources = resources;
        byte[] stored = QuizStorage.loadSettings();
        if (stored != null) {
            System.arraycopy(stored, 1, settings, 0, settings.length);
        }
    }

    /**
     * The settings, as stored.
     * @return the live settings
     */
    public final byte[] getSettings()
    {
        return settings;
    }

    /**
     * The choices of an option row.
     * @param category the row
     * @return the choices' labels
     */
    public static String[] itemsFor(int category)
    {
        return Strings.choices[category];
    }

    /**
     * The choice a popup opens at.
     * @param category the row
     * @return the current choice
     */
    public final int firstIndex(int category)
    {
        return category == 3 ? 0 : settings[category];
    }

    /**
     * Moves a row to its next allowed choice.
     * @param i the row
     */
    public final void nextChoice(int i)
    {
        if (i != 3) {
            settings[i] = (byte)((settings[i] + 1) % choiceCount(i));
        }
    }

    /**
     * Moves a row to its previous allowed choice.
     * @param i the row
     */
    public final void previousChoice(int i)
    {
        if (i != 3) {
            int count = choiceCount(i);
            settings[i] = (byte)((settings[i] + count - 1) % count);
        }
    }

    /**
     * Keeps the question and answer counts within what the songs allow.
     */
    public final void limitChoices()
    {
        for (int i = 0; i < 3; i += 2) {
            settings[i] = (byte)Math.min(settings[i], choiceCount(i) - 1);
        }
    }

    /**
     * The label of a row's current choice.
     * @param i the row
     * @return the label; for row 3 the marked items
     */
    public final String choiceLabel(int i)
    {
        if (i != 3) {
            return Strings.choices[i][settings[i]];
        }
        StringBuffer label = new StringBuffer();
        for (int f = 0; f < 4; f++) {
            if (isSet(settings[3], f)) {
                label.append(label.length() > 0 ? ", " : "").append(Strings.choices[3][f]);
            }
        }
        return label.toString();
    }

    /**
     * The width of a row's current choice.
     * @param i the row
     * @return pixels in the small font
     */
    public final int labelWidth(int i)
    {
        return resources.smallFont.stringWidth(choiceLabel(i));
    }

    /**
     * Sets a row's choice; row 3 keeps the marks edited in its popup.
     * @param category the row
     * @param index the choice
     */
    public final void recordChoice(int category, int index)
    {
        settings[category] = (byte)(category == 3 ? marks : index);
    }

    /**
     * Starts editing the marks from the stored ones.
     */
    public final void beginMarkEdit()
    {
        marks = settings[3];
    }

    /**
     * Tells whether an item is marked in the edit.
     * @param i the item
     * @return true when marked
     */
    public final boolean isMarked(int i)
    {
        return isSet(marks, i);
    }

    /**
     * Marks or unmarks an item in the edit.
     * @param i the item
     */
    public final void toggleMark(int i)
    {
        marks ^= 1 << i;
    }

    /**
     * Drops the edit of the marks.
     */
    public final void cancelMarkEdit()
    {
        marks = settings[3];
    }

    /**
     * Stores the settings.
     */
    public final void saveSettings()
    {
        QuizStorage.saveSettings(settings);
    }

    /**
     * Reads the stored songs.
     */
    public final void checkMetadata()
    {
        MenuResources.metadataAvailable = null;
        songs = QuizStorage.loadScores();
    }

    /**
     * Tells whether the songs allow a game with these settings.
     * @return true when a game can start
     */
    public final boolean hasGame()
    {
        Vector usable = usableSongs();
        return settings[3] != 0 && usable.size() >= (settings[0] + 1) * 5
                && fewestValues(usable) >= settings[2] + 2;
    }

    /**
     * How many of the question counts the songs allow.
     * @return at least 1
     */
    public final int questionCount()
    {
        return Math.max(1, Math.min(4, usableSongs().size() / 5));
    }

    /**
     * How many of the answer counts the songs allow.
     * @return at least 1
     */
    public final int answerCount()
    {
        return Math.max(1, Math.min(4, fewestValues(usableSongs()) - 1));
    }

    /**
     * Starts a game and asks the first question.
     */
    public final synchronized void startGame()
    {
        resources.setSoftKeys(1, 1);
        pool = usableSongs();
        values = new Vector[4];
        for (int f = 0; f < 4; f++) {
            values[f] = distinctValues(pool, f);
        }
        questions = (settings[0] + 1) * 5;
        question = rightAnswers = 0;
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                tick();
            }
        }, 1000, 1000);
        ask();
    }

    /**
     * Handles a key in the game: Up and Down choose, Select answers, any key goes on after an
     * answer, Back ends the game.
     * @param keyCode a key
     */
    public final synchronized void handleKey(int keyCode)
    {
        if (keyCode == MenuScreen.KEY_BACK) {
            finish();
        }
        else if (phase == ANSWERED) {
            if (++question < questions) {
                ask();
            }
            else {
                finish();
            }
        }
        else if (keyCode == MenuScreen.KEY_UP || keyCode == MenuScreen.KEY_DOWN) {
            choice = (choice + answers.length + (keyCode == MenuScreen.KEY_UP ? -1 : 1)) % answers.length;
        }
        else if (keyCode == MenuScreen.KEY_SELECT) {
            choose(choice);
        }
        resources.refresh();
    }

    /**
     * Draws the question, the choices and the time left, or the result.
     * @param g graphics context
     */
    public final void paint(Graphics g)
    {
        String[] answers = this.answers;
        int h = resources.baseFont.getHeight();
        int x = (240 - MenuResources.frameWidth) / 2;
        int rows = phase == OVER ? 1 : answers.length + 5;
        int top = (297 - rows * h) / 2;
        g.drawImage(resources.background, 0, 0, 0);
        g.drawImage(resources.frameTop, x, top, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(resources.frameBottom, x, top + rows * h, 0);
        g.setColor(0xfb9300);
        g.fillRect(x, top, MenuResources.frameWidth, rows * h);
        g.setColor(0);
        g.setFont(resources.baseFont);
        if (phase == OVER) {
            g.drawString(Strings.messages[6] + rightAnswers + Strings.messages[7] + questions, 120,
                    top, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawString(Strings.messages[0] + (question + 1) + "/" + questions, 120, top,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString(Strings.messages[9 + field], 120, top + h, Graphics.TOP | Graphics.HCENTER);
        if (choice >= 0) {
            g.setColor(0xffffff);
            g.fillRect(x, top + (choice + 2) * h, MenuResources.frameWidth, h);
            g.setColor(0);
        }
        g.setFont(resources.largeFont);
        for (int i = 0; i < answers.length; i++) {
            g.drawString(answers[i], 120, top + (i + 2) * h, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(resources.baseFont);
        top += (answers.length + 2) * h;
        if (phase == ANSWERED) {
            boolean right = choice == answer;
            g.drawString(Strings.messages[right ? 1 : choice < 0 ? 4 : 3], 120, top,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString(right ? "" : answers[answer], 120, top + h, Graphics.TOP | Graphics.HCENTER);
        }
        else if (settings[1] > 0) {
            g.drawString(Strings.messages[8] + (settings[1] * 10 - elapsed), 120, top + 2 * h,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A second of the game: stops the clip at its length, and answers wrong when the time is up.
     */
    private synchronized void tick()
    {
        if (phase == ASKING) {
            elapsed++;
            if (settings[4] < 3 && elapsed == (settings[4] + 1) * 10) {
                stopClip();
            }
            if (settings[1] > 0 && elapsed >= settings[1] * 10) {
                choose(-1);
            }
            resources.refresh();
        }
    }

    /**
     * Asks about a song not asked before, playing its clip.
     */
    private void ask()
    {
        ScoreEntry song = (ScoreEntry)pool.elementAt(random.nextInt(pool.size()));
        pool.removeElement(song);
        do {
            field = random.nextInt(4);
        }
        while (!isSet(settings[3], field));
        String right = song.getValue(field);
        Vector wrong = new Vector();
        for (int i = 0; i < values[field].size(); i++) {
            if (!right.equalsIgnoreCase((String)values[field].elementAt(i))) {
                wrong.addElement(values[field].elementAt(i));
            }
        }
        answers = new String[settings[2] + 2];
        answer = random.nextInt(answers.length);
        for (int i = 0; i < answers.length; i++) {
            if (i == answer) {
                answers[i] = right;
            }
            else {
                answers[i] = (String)wrong.elementAt(random.nextInt(wrong.size()));
                wrong.removeElement(answers[i]);
            }
        }
        choice = elapsed = 0;
        phase = ASKING;
        try {
            clip = (FileConnection)Connector.open(song.getUrl(), Connector.READ);
            player = Manager.createPlayer(clip.openInputStream(), "audio/mpeg");
            player.realize();
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(VOLUME[settings[5]]);
            }
            player.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        resources.refresh();
    }

    /**
     * Answers the question.
     * @param index the choice, -1 when the time is up
     */
    private void choose(int index)
    {
        stopClip();
        choice = index;
        if (choice == answer) {
            rightAnswers++;
        }
        phase = ANSWERED;
    }

    /**
     * Stops the clip playing.
     */
    private void stopClip()
    {
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            if (clip != null) {
                clip.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        clip = null;
    }

    /**
     * Ends the game: shows the result and hands the keys back to the menus.
     */
    private void finish()
    {
        stopClip();
        timer.cancel();
        phase = OVER;
        MusicQuiz.midlet.menu.finishGame();
        resources.setActive(true);
        QuizStorage.resumeParsing();
    }

    /**
     * How many of a row's choices are allowed.
     */
    private int choiceCount(int i)
    {
        return i == 0 ? questionCount() : i == 2 ? answerCount() : Strings.choices[i].length;
    }

    /**
     * The songs with a value in every marked field, read again when the store has changed.
     */
    private Vector usableSongs()
    {
        if (MenuResources.metadataAvailable != null) {
            checkMetadata();
        }
        ScoreEntry[] songs = this.songs;
        Vector usable = new Vector();
        for (int i = 0; songs != null && i < songs.length; i++) {
            boolean complete = songs[i] != null;
            for (int f = 0; complete && f < 4; f++) {
                complete = !isSet(settings[3], f) || songs[i].getValue(f) != null;
            }
            if (complete) {
                usable.addElement(songs[i]);
            }
        }
        return usable;
    }

    /**
     * The fewest distinct values that a marked field has among some songs.
     */
    private int fewestValues(Vector usable)
    {
        int fewest = Integer.MAX_VALUE;
        for (int f = 0; f < 4; f++) {
            if (isSet(settings[3], f)) {
                fewest = Math.min(fewest, distinctValues(usable, f).size());
            }
        }
        return fewest;
    }

    /**
     * A field's values among some songs, each once, ignoring case.
     */
    private static Vector distinctValues(Vector songs, int field)
    {
        Vector found = new Vector();
        for (int i = 0; i < songs.size(); i++) {
            String value = ((ScoreEntry)songs.elementAt(i)).getValue(field);
            boolean known = value == null;
            for (int j = 0; !known && j < found.size(); j++) {
                known = value.equalsIgnoreCase((String)found.elementAt(j));
            }
            if (!known) {
                found.addElement(value);
            }
        }
        return found;
    }

    private static boolean isSet(int bits, int i)
    {
        return (bits >> i & 1) != 0;
    }
}
