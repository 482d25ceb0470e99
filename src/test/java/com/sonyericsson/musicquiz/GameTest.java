/*
 * Drives the quiz through Phone, the headless emulator harness, pressing keys and reading private
 * fields by reflection. It checks option editing and saving, ask-for marks, which games the songs
 * found allow, and a full game from start to exit.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;

import org.junit.Test;

public class GameTest
{
    @Test
    public void optionsChangeWithArrowsAndListsAndAreKept() throws Exception
    {
        // Twelve songs, then Down and Select open Options. getSettings returns the game's live
        // array, so settings reflects every later change.
        Phone phone = new Phone().songs(12).start().press(DOWN, SELECT);
        QuizGame game = phone.midlet.game;
        MenuScreen menu = phone.midlet.menu;
        byte[] settings = game.getSettings();
        phone.press(RIGHT);
        assertEquals("5", game.choiceLabel(0));
        // Two more Rights and a Left leave Questions one step past 5; Down moves to Time limit,
        // where Right reaches 30 s.
        phone.press(RIGHT, RIGHT, LEFT, DOWN, RIGHT);
        assertEquals("30 s", game.choiceLabel(1));
        phone.press(SELECT);
        // State 6 is the choice list, opened with its cursor on the current choice, index 3.
        assertEquals(6, menu.getState());
        assertEquals(3, get(menu, "cursor"));
        // Down wraps from the last row to Off; Select takes it and returns to the options screen,
        // state 2.
        phone.press(DOWN, SELECT);
        assertEquals("Off", game.choiceLabel(1));
        assertEquals(2, menu.getState());

        phone.press(UP, SELECT);
        // Only two question counts are listed, since twelve songs fill 5 and 10 but not 15 or 20;
        // the cursor starts on 10.
        assertEquals(2, get(menu, "itemCount"));
        assertEquals(1, get(menu, "cursor"));
        // With two rows both keys wrap: Up goes 1 to 0 to 1, then Down goes 1 to 0.
        phone.press(UP, UP);
        assertEquals(1, get(menu, "cursor"));
        phone.press(DOWN);
        assertEquals(0, get(menu, "cursor"));
        // Select takes 5 and Back returns to the main menu, keeping the options.
        phone.press(SELECT, BACK);
        assertEquals(0, menu.getState());
        assertArrayEquals(new byte[] {0, 0, 2, 1, 0, 1}, settings);
        // A new QuizGame on the same resources reads the same bytes, so the options were stored.
        assertArrayEquals(settings, new QuizGame(phone.midlet.resources).getSettings());
    }

    @Test
    public void askForMarksAreSavedOrDropped() throws Exception
    {
        Phone phone = new Phone().start().press(DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
        QuizGame game = phone.midlet.game;
        // Left soft key index 2 is Save while the Ask for list is open.
        assertEquals(2, get(phone.midlet.resources, "leftKey"));
        // Marks Artist and unmarks Title, then Save keeps the marks.
        phone.press(DOWN, RIGHT, UP, LEFT, SOFT_LEFT);
        assertEquals("Artist", game.choiceLabel(3));
        // Marking Album and then leaving with Back drops that mark.
        phone.press(SELECT, DOWN, DOWN, RIGHT, BACK);
        assertEquals("Artist", game.choiceLabel(3));
        phone.press(SELECT);
        assertFalse(game.isMarked(2));
    }

    @Test
    public void theSongsFoundDecideWhichGamesCanBePlayed() throws Exception
    {
        Phone phone = new Phone();
        String[] artists = {"Abc", "ABC", "Def"};
        for (int i = 0; i < 10; i++) {
            // Ten songs with three artist spellings; only the first four carry a year, the rest a
            // single space.
            phone.write(i + ".mp3", id3(3, 0, "Song " + i, artists[i % 3], "Album", i < 4 ? "2000" : " "));
        }
        QuizGame game = phone.start().midlet.game;
        byte[] settings = game.getSettings();
        assertEquals(2, game.questionCount());
        assertEquals(4, game.answerCount());
        assertTrue(game.hasGame());

        // settings[3] is Ask for; writing into the live array changes the options directly.
        settings[3] = 3;
        assertEquals(1, game.answerCount());
        assertFalse(game.hasGame());
        // limitChoices lowers Choices, settings[2], to its first choice, and the game becomes
        // playable again.
        game.limitChoices();
        assertEquals(0, settings[2]);
        assertTrue(game.hasGame());

        settings[3] = 8;
        assertEquals(1, game.questionCount());
        game.limitChoices();
        assertFalse(game.hasGame());

        settings[3] = 0;
        assertFalse(game.hasGame());
    }

    @Test
    public void aGameAsksEachSongOnceCountsRightAnswersAndKeepsTheLanguage() throws Exception
    {
        // Language, then Down and Select switch to Chinese before the game starts.
        Phone phone = new Phone().songs(12).start().press(DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
        QuizGame game = phone.midlet.game;
        // Time limit 10 s, so ten ticks end a question.
        game.getSettings()[1] = 1;
        phone.press(UP, UP, UP, SELECT);
        // While a game runs, the menu resources are inactive and the scan is suspended.
        assertFalse((Boolean)get(phone.midlet.resources, "active"));
        assertTrue((Boolean)get(QuizStorage.class, "suspended"));

        Method tick = QuizGame.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        HashSet<String> asked = new HashSet<String>();
        for (int i = 0; i < 10; i++) {
            String[] answers = (String[])get(game, "answers");
            asked.add(answers[(Integer)get(game, "answer")]);
            if (i == 0) {
                // The first question runs out of time, so it counts as wrong.
                for (int second = 0; second < 10; second++) {
                    tick.invoke(game);
                }
            }
            else {
                // Moves the cursor down until it rests on the right answer.
                while (get(game, "choice") != get(game, "answer")) {
                    phone.press(DOWN);
                }
                phone.press(SELECT);
            }
            // Phase 1 shows the result; Select moves on to the next question.
            assertEquals(1, get(game, "phase"));
            phone.press(SELECT);
        }
        // Ten distinct answers mean each song was asked once; nine are right because the first
        // timed out.
        assertEquals(10, asked.size());
        assertEquals(2, get(game, "phase"));
        assertEquals(9, get(game, "rightAnswers"));
        assertFalse((Boolean)get(QuizStorage.class, "suspended"));

        phone.press(SELECT);
        // Select after the final score returns to the main menu, still in Chinese.
        assertEquals(0, phone.midlet.menu.getState());
        assertEquals(1, Strings.localeIndex());
        assertEquals(1, get(phone.midlet.resources, "panel"));

        // The phase stays 2 through these keys, and a further Back closes the MIDlet.
        phone.press(UP, UP, UP, SELECT, BACK);
        assertEquals(2, get(game, "phase"));
        phone.press(BACK);
        assertTrue(phone.closed());
    }
}
