/*
 * Checks main menu navigation with wrapping rows and exit, the message shown when Start finds no
 * songs, help pages with scrolling and word breaking, and a language choice that lasts across
 * starts.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void startsToMainMenuWhoseRowsWrapAndExit() throws Exception
    {
        Phone phone = new Phone().start();
        assertEquals(0, phone.midlet.menu.getState());
        // Soft key labels are read through the resources' indexes into leftKeys and rightKeys.
        assertEquals("Select", Strings.leftKeys[(Integer)get(phone.midlet.resources, "leftKey")]);
        assertEquals("Exit", Strings.rightKeys[(Integer)get(phone.midlet.resources, "rightKey")]);
        // Up from Start wraps to Exit, the last of six rows; Back on the main menu also exits.
        phone.press(UP, SELECT);
        assertTrue(phone.closed());
        phone = new Phone().start().press(BACK);
        assertTrue(phone.closed());
    }

    @Test
    public void startWithoutSongsShowsOptionsAndAMessageThatTakesOneKey() throws Exception
    {
        // Six Downs wrap back to Start. Without songs, Start opens Options, state 2, with the
        // not-enough-songs message, and the scan is not suspended because no game began.
        Phone phone = new Phone().start().press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(2, phone.midlet.menu.getState());
        assertEquals(Strings.messages[2], get(phone.midlet.resources, "message"));
        assertFalse((Boolean)get(QuizStorage.class, "suspended"));
        // The first Back only dismisses the message and unlocks the resources; the second leaves
        // Options.
        phone.press(BACK);
        assertEquals(2, phone.midlet.menu.getState());
        assertNull(get(phone.midlet.resources, "message"));
        assertFalse(phone.midlet.resources.isLocked());
        phone.press(BACK);
        assertEquals(0, phone.midlet.menu.getState());
    }

    @Test
    public void helpOpensScrollsAndGoesBack() throws Exception
    {
        // Help, then The options: selectedText is 2 while that page shows and 0 after Back to the
        // help menu, state 3.
        Phone phone = new Phone().start().press(DOWN, DOWN, SELECT, DOWN, SELECT);
        MenuScreen menu = phone.midlet.menu;
        assertEquals(2, get(menu, "selectedText"));
        assertTrue(((java.util.Vector)get(menu, "lines")).contains("#Time limit"));
        // Down, Down, Up leaves the page scrolled by one row.
        phone.press(DOWN, DOWN, UP);
        assertEquals(1, get(menu, "scrollOffset"));
        phone.press(BACK);
        assertEquals(0, get(menu, "selectedText"));
        assertEquals(3, menu.getState());

        // A word wider than a row is broken across rows, and the rest follows it.
        String entry = "See file:///c:/Other/Music/Collection/Quiz/Clips/logs.txt for more";
        // Replaces the help text directly; Select reopens the same page, which wraps it again.
        Strings.secondaryList = new String[] { entry };
        phone.press(SELECT);
        java.util.Vector lines = (java.util.Vector)get(menu, "lines");
        assertTrue(lines.size() > 2);
        StringBuilder rows = new StringBuilder();
        for (Object row : lines) {
            int width = phone.midlet.resources.smallFont.stringWidth((String)row);
            // Each row must fit that width less the cursor image's height, and the rows joined
            // without spaces must give back the entry, so no character is lost or reordered.
            assertTrue(width <= 214 - phone.midlet.resources.cursorRight.getHeight());
            rows.append(row);
        }
        assertEquals(entry.replace(" ", ""), rows.toString().replace(" ", ""));
        phone.press(BACK, BACK);
        assertEquals(0, menu.getState());
    }

    @Test
    public void languageSwitchesEveryTextAndIsUsedNextTime() throws Exception
    {
        // Language, Down, Back: leaving without Select keeps English, and selecting English keeps
        // it too.
        Phone phone = new Phone().start().press(DOWN, DOWN, DOWN, SELECT, DOWN, BACK);
        assertEquals("Start", Strings.mainMenu[0]);
        phone.press(SELECT, SELECT);
        assertEquals("Start", Strings.mainMenu[0]);
        // Select, Down, Select picks Chinese, which also changes the soft keys and the option
        // choices.
        phone.press(SELECT, DOWN, SELECT);
        assertEquals("开始", Strings.mainMenu[0]);
        assertEquals("选择", Strings.leftKeys[1]);
        assertEquals("整首", QuizGame.itemsFor(4)[3]);
        set(Strings.class, null, "settings", null);
        assertEquals(1, Strings.localeSettings().localeIndex());
        assertEquals("开始", Strings.mainMenu[0]);

        // Each Phone has a fresh home folder, so nothing is stored and the locale property
        // decides; without the property, English is chosen.
        System.setProperty("microedition.locale", "zh-CN");
        try {
            new Phone().start();
            assertEquals(1, Strings.localeIndex());
        }
        finally {
            System.clearProperty("microedition.locale");
        }
        new Phone().start();
        assertEquals(0, Strings.localeIndex());
    }
}
