package com.sonyericsson.musicquiz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the screen, the game and the menus, and starts the scan of the phone's music.
 */
public final class MusicQuiz extends MIDlet
{
    public static MusicQuiz midlet;

    public MenuResources resources;
    public QuizGame game;
    public MenuScreen menu;

    /**
     * Starts the program on its first call, showing the main menu.
     */
    protected void startApp()
    {
        if (resources == null) {
            midlet = this;
            Strings.localeSettings();
            resources = new MenuResources();
            game = new QuizGame(resources);
            menu = new MenuScreen(game, resources);
            menu.setState(MenuScreen.MAIN);
            Display.getDisplay(this).setCurrent(resources);
            QuizStorage.startParsing();
        }
    }

    /**
     * Nothing to release while paused.
     */
    protected void pauseApp()
    {
    }

    /**
     * Stops the scan and closes the game log.
     * @param unconditional ignored
     */
    protected void destroyApp(boolean unconditional)
    {
        QuizStorage.stopParsing();
        if (MenuScreen.logstream != null) {
            MenuScreen.logstream.close();
        }
    }
}
