/*
 * Runs the quiz's menu screens: a main menu, a category editor with pop-up choice lists, a text
 * browser, a language list and a scoreboard. A single state field decides both how handleKey reads
 * a key and what paint draws. setState switches menus and picks the soft keys through the shared
 * MenuResources. The cursor holds the current row, and savedCursor brings back the main-menu row
 * on return. Starting a game writes a log, saves settings and either hands control to the game or
 * opens the category editor. finishGame reopens the language list after a game, with the screen
 * locked.
 */
package com.sonyericsson.musicquiz;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A class managing all the menu screens.
 * 
 */
public final class MenuScreen
{
    // Number of statistic groups on the scoreboard
    private static final int META_DETAILS = 4;

    // Main menu, categories, suboptions, scoreboard, language, popups (see below)
    static final int MAIN = 0;
    /**
     * Each value equals its main-menu row plus one, so handleKey can enter a submenu with
     * setState(cursor + 1); row 1 gives CATEGORIES (2), and row 4 gives SCOREBOARD (5).
     */
    private static final int CATEGORIES = 2;
    private static final int SUBOPTIONS = 3;
    private static final int SCOREBOARD = 5;
    private static final int LANGUAGE = 4;
    /**
     * The main menu cannot reach this value, because its highest submenu row is 4, giving 5; the
     * pop-up is entered only by Select in CATEGORIES.
     */
    private static final int POPUPS = 6;

    // Key codes
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    /**
     * Left and right are handled only in CATEGORIES and POPUPS; the other menus ignore them.
     */
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    static final int KEY_SELECT = -5;
    static final int KEY_BACK = -11;

    /**
     * Row of the category whose pop-up is open; POPUPS uses it to pick its items and layout, and
     * to put the cursor back on that row when leaving.
     */
    private int category;
    /**
     * Selected row of the current menu, so its range depends on state: 0..5 in MAIN and
     * CATEGORIES, 0..2 in the suboption list, 0..languageCount-1 in LANGUAGE, and 0..itemCount-1
     * in POPUPS.
     */
    private int cursor = 0;
    /**
     * Main-menu row remembered on entering a submenu and restored on Back, so the highlight
     * returns to the item that was chosen.
     */
    private int savedCursor = 0;
    private int state = MAIN;
    /**
     * True from finishGame until the language list is left with Select; while it is set, Back
     * exits the application, the soft keys differ and the progress counter is hidden.
     */
    private boolean resultsShown = false;
    /**
     * Cleared only by hideCounter; nothing in this class sets it back to true.
     */
    private boolean showCounter = true;
    /**
     * White bars whose transparency fades across their width; one is a base-font row tall and one
     * is a two-line category row tall. The constructor builds both.
     */
    private Image highlightImage, tallHighlightImage;
    /**
     * itemCount is the number of selectable pop-up rows and can be smaller than items.length; rows
     * at or past it are drawn gray and the cursor never wraps onto them. It stays -1 until the
     * first pop-up opens.
     */
    private int originX, itemCount = -1, iconOffsetY;
    private MenuResources resources;
    private QuizGame game;
    /**
     * Eight scoreboard numbers: 0 is the entry count, 1 counts entries with value 0, the even
     * slots 2, 4 and 6 count entries with values 1..3, and the odd slots 3, 5 and 7 count distinct
     * values among those.
     */
    private int[] stats;
    private String[] items;
    /**
     * selectedText 0 shows the three-item suboption list, and 1..3 show the matching wrapped text;
     * scrollOffset is the first visible line; visibleLines is how many small-font lines fit in the
     * text frame.
     */
    private int selectedText = 0, scrollOffset = 0, visibleLines;
    /**
     * Wrapped lines of the open text screen; handleKey rebuilds it each time a text is chosen.
     */
    private Vector lines;

    // Log file
    public static PrintStream logstream = null;

    /**
     * Constructs a menu screen.
     * @param game a game controlled by the menus
     * @param resources graphics resources
     */
    public MenuScreen(QuizGame game, MenuResources resources)
    {
        this.resources = resources;
        this.game = game;
        // Centers the frame in the 240-pixel width; for example, a 200-pixel frame gives
        // (240-200)/2 = 20.
        originX = (240 - resources.frameBottom.getWidth()) / 2;
        lines = new Vector();
        // Counts the small-font lines that fit in 297 pixels less the list frame; for example, a
        // 28-pixel frame and 15-pixel font give (298-28)/15 = 18 lines.
        visibleLines = (297 + 1 - resources.listFrame.getHeight()) / resources.smallFont.getHeight();
        // Vertical offset that centers a cursor icon on a small-font line; it is negative when the
        // icon is taller than the font.
        iconOffsetY = (resources.smallFont.getHeight() - resources.cursorRight.getHeight()) / 2;
        
        try {
            // The buffer is sized for the taller bar; both images are built from it, and the
            // shorter one uses only its first rows.
            int[] data = new int[resources.frameBottom.getWidth() * (resources.headerFont.getHeight() + resources.smallFont.getHeight())];
            for (int i = 0; i < data.length; i++) {
                // The alpha falls from the frame width at column 0 to 1 at the last column, on
                // white; a 200-pixel frame gives 200 at the left edge and 1 at the right.
                data[i] = (resources.frameBottom.getWidth() - (i % resources.frameBottom.getWidth())) << 24 | 0xffffff;
            }
            
            // One base-font row tall; MAIN, POPUPS, LANGUAGE and the suboption list use this bar.
            highlightImage = Image.createRGBImage(data, resources.frameBottom.getWidth(),
                                                  resources.baseFont.getHeight(), true);
            // As tall as a category row (header line plus choice line), for CATEGORIES.
            tallHighlightImage = Image.createRGBImage(data, resources.frameBottom.getWidth(),
                    resources.headerFont.getHeight() + resources.smallFont.getHeight(), true);
        }
        catch (Exception e) {
            // A failure here is only printed, and construction goes on.
            e.printStackTrace();
        }

        // Eight slots, one for each of the META_DETAILS * 2 values that computeStats fills and the
        // scoreboard prints.
        stats = new int[8];
    }

    /**
     * Processes a key.
     * <p>
     * Handling depends on the menu screen currently visible.
     * 
     * @param keyCode a key
     */
    public final void handleKey(int keyCode)
    {
        // Cleared by each state's default case so unused keys skip the refresh; POPUPS and
        // SCOREBOARD have no default case, so every key repaints there.
        boolean needsRepaint = true;
        
        switch (state) {
        case MAIN:
            switch (keyCode) {
            case KEY_UP:
                // The six main rows wrap in both directions: up from 0 goes to 5, and down from 5
                // goes to 0.
                if (--cursor < 0) {
                    cursor = 5;
                }
                break;
            case KEY_DOWN:
                if (++cursor > 5) {
                    cursor = 0;
                }
                break;
            case KEY_SELECT:
                // The last row exits the application, the same as Back on this menu.
                if (cursor == 5) {
                    MusicQuiz.midlet.destroyApp(true);
                    MusicQuiz.midlet.notifyDestroyed();
                }
                else if (cursor == 0) {
                    // Start game
                    try {
                        // The log is reopened on every game start, the previous one closed first.
                        // If opening fails, logstream is null, and every log call below checks for
                        // that.
                        if (logstream != null) {
                            // Closing the previous stream first keeps a game restart from leaving
                            // the earlier log open.
                            logstream.close();
                        }
                        FileConnection fconn = (FileConnection)Connector.open("file:///c:/Other/logs.txt");
                        if (!fconn.exists()) {
                            fconn.create();
                        }
                        // The stream is opened before the connection is closed; with
                        // FileConnection, an open stream stays usable after close() until the
                        // stream itself is closed.
                        OutputStream os = fconn.openOutputStream();
                        fconn.close();
                        logstream = new PrintStream(os);
                    }
                    catch (IOException ioex) {
                        ioex.printStackTrace();
                        logstream = null;
                    }
                    // The message is shown before the slower steps of saving settings, pausing
                    // parsing and checking metadata.
                    resources.showMessage(Strings.messages[5], false);
                    if (logstream != null) {
                        logstream.println("Saving settings");
                    }
                    // Store settings when starting a new game
                    QuizStorage.saveSettings(game.getSettings());
                    if (logstream != null) {
                        logstream.println("Suspending background parsing");
                    }
                    // Background parsing is paused so it does not run during the game setup that
                    // follows.
                    QuizStorage.suspendParsing();
                    // The metadata check runs only when MenuResources.metadataAvailable has been
                    // set.
                    if (MenuResources.metadataAvailable != null) {
                        if (logstream != null) {
                            logstream.println("Checking metadata availability");
                        }
                        game.checkMetadata();
                    }
                    // When a game can start, control passes to the game panel and the menu goes
                    // inactive; otherwise the category editor opens at row 0 with a message, and
                    // parsing resumes.
                    if (game.hasGame()) {
                        if (logstream != null) {
                            logstream.println("Starting game");
                        }
                        game.startGame();
                        resources.setPanel(2);
                        QuizStorage.suspendParsing();
                        resources.setActive(false);
                    }
                    else {
                        setState(CATEGORIES);
                        savedCursor = cursor = 0;
                        resources.showMessage(Strings.messages[2], true);
                        QuizStorage.resumeParsing();
                    }
                    // Both branches leave the screen locked; paint then hides the main-menu
                    // labels.
                    resources.setLocked(true);
                }
                else {
                    // Open the menu screen following the selected item
                    savedCursor = cursor;
                    // Rows 1..4 map to states 2..5; for example, row 2 opens SUBOPTIONS (3). The
                    // cursor is reset because each submenu has its own rows.
                    setState(cursor + 1);
                    cursor = 0;
                    // localeSettings is called before each localeIndex read, here with its result
                    // unused, so the list opens on the current language.
                    if (state == LANGUAGE) {
                        // Language menu starts at the current locale
                        Strings.localeSettings();
                        cursor = Strings.localeIndex();
                    }
                }
                break;
            // Back on the main menu ends the application.
            case KEY_BACK:
                MusicQuiz.midlet.destroyApp(true);
                MusicQuiz.midlet.notifyDestroyed();
                break;
            default:
                needsRepaint = false;
            }
            break;
        case CATEGORIES:
            switch (keyCode) {
            case KEY_UP:
                if (--cursor < 0) {
                    cursor = 5;
                }
                break;
            case KEY_DOWN:
                if (++cursor > 5) {
                    cursor = 0;
                }
                break;
            case KEY_SELECT:
                // Row 3 starts a mark edit before its pop-up opens; Back in the pop-up cancels it
                // and Select records it.
                if (cursor == 3) {
                    game.beginMarkEdit();
                }
                category = cursor;
                // Show the choices of the selected category
                setState(POPUPS);
                // itemCount starts as the full list length, but rows 0 and 2 are limited by the
                // game's question and answer counts, so their extra entries show gray and cannot
                // be selected.
                items = QuizGame.itemsFor(category);
                itemCount = items.length;
                if (cursor == 0) {
                    itemCount = game.questionCount();
                }
                else if (cursor == 2) {
                    itemCount = game.answerCount();
                }
                // The pop-up opens on the game's first index for this category, not on row 0.
                cursor = game.firstIndex(category);
                break;
            case KEY_BACK:
                // Leaving the editor saves the settings and puts the highlight back on the
                // main-menu row.
                cursor = savedCursor;
                QuizStorage.saveSettings(game.getSettings());
                setState(MAIN);
                break;
            case KEY_RIGHT:
                // Left and right change the row's choice in place, without the pop-up;
                // limitChoices runs after each step.
                game.nextChoice(cursor);
                game.limitChoices();
                break;
            case KEY_LEFT:
                game.previousChoice(cursor);
                game.limitChoices();
                break;
            default:
                needsRepaint = false;
            }
            break;
        case POPUPS:
            switch (keyCode) {
            case KEY_SELECT:
                // The chosen row is recorded for the category, and the editor reopens on that
                // category's row.
                game.recordChoice(category, cursor);
                setState(CATEGORIES);
                cursor = category;
                break;
            case KEY_BACK:
                if (category == 3) {
                    game.cancelMarkEdit();
                }
                setState(CATEGORIES);
                cursor = category;
                // Soft keys are set here as well, because setState(CATEGORIES) returns before
                // setting them while the screen is locked.
                resources.setSoftKeys(1, 1);
                break;
            case KEY_UP:
                if (--cursor < 0) {
                    // Wrapping uses itemCount rather than items.length, so the cursor never lands
                    // on a gray row.
                    cursor = itemCount - 1;
                }
                break;
            case KEY_DOWN:
                if (++cursor == itemCount) {
                    cursor = 0;
                }
                break;
            case KEY_RIGHT:
                // Right only marks an unmarked row and left only unmarks a marked one, which moves
                // the item between the two columns that paint draws at x 80 and x 160.
                if (category == 3 && !game.isMarked(cursor)) {
                    game.toggleMark(cursor);
                }
                break;
            case KEY_LEFT:
                if (category == 3 && game.isMarked(cursor)) {
                    game.toggleMark(cursor);
                }
                break;
            }
            break;
        case SUBOPTIONS:
            switch (keyCode) {
            case KEY_UP:
                // In the list, up and down cycle the three items; in a text, they scroll one line.
                if (selectedText == 0) {
                    if (--cursor < 0) {
                        cursor = 2;
                    }
                }
                else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case KEY_DOWN:
                if (selectedText == 0) {
                    if (++cursor > 2) {
                        cursor = 0;
                    }
                }
                else if (scrollOffset < lines.size() - visibleLines) {
                    scrollOffset++;
                }
                break;
            case KEY_SELECT:
                if (selectedText == 0) {
                    // List row 0 opens text 1 (primaryList), row 1 opens text 2 (secondaryList),
                    // and row 2 opens text 3 (defaultList).
                    selectedText = cursor + 1;
                    scrollOffset = 0;
                    lines = null;
                    resources.setSoftKeys(0, 1);
                    if (selectedText == 1) {
                        // The wrap width leaves room for the scroll arrows; they are drawn rotated
                        // a quarter turn, so the icon's height becomes their horizontal width.
                        lines = wrapText(Strings.primaryList, resources.smallFont,
                                         214 - resources.cursorRight.getHeight());
                    }
                    else if (selectedText == 2) {
                        lines = wrapText(Strings.secondaryList, resources.smallFont,
                                         214 - resources.cursorRight.getHeight());
                    }
                    else {
                        lines = wrapText(Strings.defaultList, resources.smallFont,
                                         214 - resources.cursorRight.getHeight());
                    }
                }
                break;
            case KEY_BACK:
                // Back goes from a text to the list, and from the list to the main menu.
                if (selectedText == 0) {
                    cursor = savedCursor;
                    setState(MAIN);
                }
                else {
                    selectedText = 0;
                    resources.setSoftKeys(1, 1);
                }
                break;
            default:
                needsRepaint = false;
            }
            break;
        case LANGUAGE:
            switch (keyCode) {
            case KEY_UP:
                if (--cursor < 0) {
                    cursor = Strings.languageCount - 1;
                }
                break;
            case KEY_DOWN:
                // Down from the last language wraps to the first.
                if (++cursor >= Strings.languageCount) {
                    cursor = 0;
                }
                break;
            case KEY_SELECT:
                // The chosen row is kept, because the locale is compared against it before
                // anything changes.
                int chosenLocale = cursor;
                // Update locale if user changed the value
                Strings.localeSettings();
                // A new language is selected, applied and saved. An unchanged language after a
                // game still runs applyChanges, and this is the only path out of the results
                // state.
                if (chosenLocale != Strings.localeIndex()) {
                    Strings.localeSettings().select(cursor);
                    QuizStorage.applyChanges();
                    game.saveSettings();
                }
                else if (resultsShown) {
                    QuizStorage.applyChanges();
                }
                setState(MAIN);
                cursor = savedCursor;
                // Leaving the results unlocks the screen, clears the flag and switches back to
                // panel 1.
                if (resultsShown) {
                    resources.setLocked(false);
                    resultsShown = false;
                    resources.setPanel(1);
                }
                break;
            case KEY_BACK:
                // After a game, Back on the language list exits the application instead of opening
                // the main menu.
                if (resultsShown) {
                    MusicQuiz.midlet.destroyApp(true);
                    MusicQuiz.midlet.notifyDestroyed();
                }
                else {
                    // Restore cursor if going back to main menu
                    cursor = savedCursor;
                    setState(MAIN);
                }
                break;
            default:
                needsRepaint = false;
            }
            break;
        case SCOREBOARD:
            switch (keyCode) {
            case KEY_BACK:
                setState(MAIN);
                // Restore cursor if going back to main menu
                cursor = savedCursor;
                break;
            }
            break;
        }
        if (needsRepaint) {
            // Every handled key ends with one refresh, after the state and the cursor have both
            // been updated.
            resources.refresh();
        }
    }

    /**
     * Renders menus.
     * 
     * @param g graphics context
     */
    public final void paint(Graphics g)
    {
        // Draw background
        g.drawImage(resources.background, 0, 0, 0);
        // Base font is the default; branches that change fonts set their own before drawing.
        g.setFont(resources.baseFont);
        switch (state) {
        case MAIN:
        {
            // Centers six base-font rows in 297 pixels; a 20-pixel font gives (297-120)/2 = 88.
            int top = (297 - 6 * resources.baseFont.getHeight()) / 2;
            // frameTop is anchored at its bottom, so it sits just above the filled area;
            // frameBottom starts right after the last row.
            g.drawImage(resources.frameTop, originX, top,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(resources.frameBottom, originX,
                    top + 6 * resources.baseFont.getHeight(), 0);
            g.setColor(0xfb9300);
            g.fillRect(originX, top, MenuResources.frameWidth, 6 * resources.baseFont
                    .getHeight());

            // The highlight is drawn before the text, so the labels appear on top of it.
            g.drawImage(highlightImage, originX, top + cursor * resources.baseFont.getHeight(), 0);

            g.setColor(0);
            // Labels are left out while locked, for example during a game start.
            if (!resources.isLocked()) {
                for (int i = 0; i < 6; i++) {
                    g.drawString(Strings.mainMenu[i], 120, top + i * resources.baseFont.getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            break;
        }
        case CATEGORIES:
        {
            // Each category row is two lines tall: the category name in the header font and its
            // current choice in the small font.
            int top = (297 - 6 * (resources.headerFont.getHeight() + resources.smallFont.getHeight())) / 2;
            g.drawImage(resources.frameTop, originX, top, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(resources.frameBottom, originX, top + 6
                    * (resources.headerFont.getHeight() + resources.smallFont.getHeight()), 0);
            g.setColor(0xfb9300);
            g.fillRect(originX, top, MenuResources.frameWidth, 6
                    * (resources.headerFont.getHeight() + resources.smallFont.getHeight()));
            g.drawImage(tallHighlightImage, originX, top + cursor
                    * (resources.headerFont.getHeight() + resources.smallFont.getHeight()), 0);
            g.setColor(0);
            for (int i = 0; i < 6; i++) {
                g.setFont(resources.headerFont);
                g.drawString(Strings.categories[i], 120, top + i
                        * (resources.headerFont.getHeight() + resources.smallFont.getHeight()), Graphics.TOP
                        | Graphics.HCENTER);
                g.setFont(resources.smallFont);
                String label = game.choiceLabel(i);
                if (i == cursor) {
                    // Arrows on both sides of the current choice
                    int arrowOffset = game.labelWidth(i) / 2;
                    arrowOffset += 10;
                    // top + (i+1)*header + i*small is the y of the choice line in row i, below
                    // that row's header line.
                    g.drawImage(resources.cursorLeft, 120 - arrowOffset, top + (i + 1)
                            * resources.headerFont.getHeight() + i * resources.smallFont.getHeight()
                            + iconOffsetY, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(resources.cursorRight, arrowOffset + 120, top + (i + 1)
                            * resources.headerFont.getHeight() + i * resources.smallFont.getHeight()
                            + iconOffsetY, 0);
                }
                g.drawString(label, 120, top + (i + 1) * resources.headerFont.getHeight() + i
                        * resources.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            break;
        }
        case POPUPS:
        {
            boolean wideTitle = false;
            int centeredX = 0;
            // The title takes one extra row; the mark category adds one more for its column
            // headings.
            int menuItems = items.length + 1; // One extra row for the title
            if (category == 3) {
                menuItems++;
            }
            int panelWidth;
            // A title (plus 6 pixels) wider than the frame widens the panel around the center; for
            // example, a 210-pixel title gives centeredX = (240-216)/2 = 12 and a width of 216.
            if (resources.baseFont.stringWidth(Strings.categories[category]) + 6 > MenuResources.frameWidth) {
                wideTitle = true;
                centeredX = (240 - (resources.baseFont.stringWidth(Strings.categories[category]) + 6))
                        / 2;
                panelWidth = 240 - centeredX * 2;
            }
            else {
                panelWidth = MenuResources.frameWidth;
            }
            int top = (297 - menuItems * resources.baseFont.getHeight()) / 2;
            if (wideTitle) {
                // The frame art is drawn twice, left-anchored at centeredX and right-anchored at
                // 240 - centeredX, so together the pieces span the wider panel.
                g.drawImage(resources.frameTop, centeredX, top, Graphics.BOTTOM
                        | Graphics.LEFT);
                g.drawImage(resources.frameBottom, centeredX, top + menuItems
                        * resources.baseFont.getHeight(), 0);
                g.drawImage(resources.frameTop, 240 - centeredX, top, Graphics.BOTTOM
                        | Graphics.RIGHT);
                g.drawImage(resources.frameBottom, 240 - centeredX, top + menuItems
                        * resources.baseFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xfb9300);
                g.fillRect(centeredX, top, panelWidth, menuItems * resources.baseFont.getHeight());
            }
            else {
                g.drawImage(resources.frameTop, originX, top, Graphics.BOTTOM
                        | Graphics.LEFT);
                g.drawImage(resources.frameBottom, originX, top + menuItems
                        * resources.baseFont.getHeight(), 0);
                g.setColor(0xfb9300);
                g.fillRect(originX, top, MenuResources.frameWidth, menuItems * resources.baseFont
                        .getHeight());
            }
            g.setColor(0);
            g.setFont(resources.baseFont);
            g.drawString(Strings.categories[category], 120, top, Graphics.TOP
                    | Graphics.HCENTER);
            top += resources.baseFont.getHeight();
            // Column headings for the mark pop-up: categories[7] over the left column at x 75, and
            // categories[6] over the right column at x 165.
            if (category == 3) {
                g.setFont(resources.smallFont);
                g.drawString(Strings.categories[7], 75, top + 2, Graphics.TOP
                        | Graphics.HCENTER);
                g.drawString(Strings.categories[6], 165, top + 2, Graphics.TOP
                        | Graphics.HCENTER);
                top += resources.baseFont.getHeight();
            }
            // Highlight rows and item rows both step by the large font's height, while the panel
            // size is worked out from the base font.
            g.drawImage(highlightImage, wideTitle ? centeredX : originX, top + resources.largeFont.getHeight()
                    * cursor, 0);
            g.setFont(resources.largeFont);
            for (int i = 0; i < items.length; i++) {
                if (category != 3) {
                    // Rows are drawn in order and the color is never reset, so once a row turns
                    // gray every later row stays gray too.
                    if (i >= itemCount) {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(items[i], 120, top + i * resources.largeFont.getHeight(), Graphics.TOP
                            | Graphics.HCENTER);
                }
                else {
                    // Unmarked items are centered at x 80 with a right arrow on the cursor row;
                    // marked items are at x 160 with a left arrow. Both arrow offsets use
                    // labelWidth(3).
                    if (!game.isMarked(i)) {
                        g.drawString(items[i], 80, top + i * resources.largeFont.getHeight(), Graphics.TOP
                                | Graphics.HCENTER);
                        if (cursor == i) {
                            g.drawImage(resources.cursorRight, 80 + game.labelWidth(3) / 2 + 10, top
                                    + i * resources.largeFont.getHeight() + iconOffsetY, Graphics.TOP
                                    | Graphics.HCENTER);
                        }
                    }
                    else {
                        g.drawString(items[i], 160, top + i * resources.largeFont.getHeight(), Graphics.TOP
                                | Graphics.HCENTER);
                        if (cursor == i) {
                            g.drawImage(resources.cursorLeft, 160 - game.labelWidth(3) / 2 - 10, top
                                    + i * resources.largeFont.getHeight() + iconOffsetY, Graphics.TOP
                                    | Graphics.HCENTER);
                        }
                    }
                }
            }
            break;
        }
        case LANGUAGE:
        {
            // One base-font row per language, centered in 297 pixels like the main menu.
            int top = (297 - Strings.languageCount * resources.baseFont.getHeight()) / 2;
            g.drawImage(resources.frameTop, originX, top, Graphics.BOTTOM
                    | Graphics.LEFT);
            g.drawImage(resources.frameBottom, originX, top + Strings.languageCount
                    * resources.baseFont.getHeight(), 0);
            g.setColor(0xfb9300);
            g.fillRect(originX, top, MenuResources.frameWidth, Strings.languageCount
                    * resources.baseFont.getHeight());

            g.drawImage(highlightImage, originX, top + cursor * resources.baseFont.getHeight(), 0);

            g.setColor(0);
            for (int i = 0; i < Strings.languageCount; i++) {
                g.drawString(Strings.languageMenu[i], 120, top + i * resources.baseFont.getHeight(), 
                        Graphics.TOP | Graphics.HCENTER);
            }
            break;
        }
        case SUBOPTIONS:
        {
            // A suboption wider than the frame less 4 pixels is split at its first space into two
            // lines, and narrowCount adds one row for each split.
            if (selectedText == 0) {
                Font baseFont = resources.baseFont;
                // Items too wide for the frame are split on two lines
                boolean[] narrowText = {
                        false, false, false
                };
                int narrowCount = 0;
                for (int i = 0; i < 3; i++) {
                    if (baseFont.stringWidth(Strings.subMenu[i]) > MenuResources.frameWidth - 4) {
                        narrowText[i] = true;
                        narrowCount++;
                    }
                }
                int top = (297 - (narrowCount + 3) * baseFont.getHeight()) / 2;

                g.drawImage(resources.frameTop, originX, top, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(resources.frameBottom, originX, top
                        + (narrowCount + 3) * baseFont.getHeight(), 0);
                g.setColor(0xfb9300);
                g.fillRect(originX, top, MenuResources.frameWidth, (narrowCount + 3)
                        * baseFont.getHeight());
                int offset = 0;
                // Walks the items to find the cursor's display row, counting two rows for each
                // split item; if item 0 is split, cursor 1 starts at row 2. A split cursor item
                // gets two highlight bars.
                for (int i = 0; i < 3 + narrowCount; i++) {
                    if (i == cursor) {
                        g.drawImage(highlightImage, originX, top + offset * baseFont.getHeight(), 0);
                        if (narrowText[i]) {
                            g.drawImage(highlightImage, originX, top + (offset + 1) * baseFont.getHeight(), 0);
                        }
                        break;
                    }
                    else {
                        if (narrowText[i]) {
                            offset++;
                        }
                        offset++;
                    }
                }
                g.setColor(0);
                offset = 0;
                // Text positions follow the same row counting as the highlight loop, so each
                // highlight bar lines up with its item.
                for (int i = 0; i < 3; i++) {
                    if (narrowText[i]) {
                        int space = Strings.subMenu[i].indexOf(" ");
                        g.drawString(Strings.subMenu[i].substring(0, space), 120, top + offset
                                * baseFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        offset++;
                        g.drawString(Strings.subMenu[i].substring(space + 1), 120, top + offset
                                * baseFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        offset++;
                    }
                    else {
                        g.drawString(Strings.subMenu[i], 120, top + offset * baseFont.getHeight(), Graphics.TOP
                                | Graphics.HCENTER);
                        offset++;
                    }
                }
            }
            else {
                // Draw scrollable text screen
                Font smallFont = resources.smallFont;
                // The text frame runs from x 6 to 234 (228 wide) and is visibleLines small-font
                // rows tall.
                int top = 11;
                g.drawImage(resources.frameTop, 6, top, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(resources.frameTop, 240 - 6, top, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(resources.frameBottom, 6, top + visibleLines * smallFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(resources.frameBottom, 240 - 6, top + visibleLines
                        * smallFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xfb9300);
                g.fillRect(6, top, 228, visibleLines * smallFont.getHeight());
                // A down arrow shows while more lines lie below, and an up arrow once the text has
                // scrolled; both are cursorLeft rotated a quarter turn.
                if (scrollOffset < lines.size() - visibleLines) {
                    g.drawRegion(resources.cursorLeft, 0, 0, resources.cursorLeft.getWidth(),
                            resources.cursorLeft.getHeight(), Sprite.TRANS_ROT270, 240 - 8, top + visibleLines
                                    * smallFont.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (scrollOffset > 0) {
                    g.drawRegion(resources.cursorLeft, 0, 0, resources.cursorLeft.getWidth(),
                            resources.cursorLeft.getHeight(), Sprite.TRANS_ROT90, 240 - 8, top,
                            Graphics.TOP | Graphics.RIGHT);
                }
                g.setColor(0);
                g.setFont(resources.smallFont);
                // i indexes the lines from scrollOffset and j counts screen rows; the bound stops
                // at the end of a short text.
                for (int i = scrollOffset, j = 0; i < Math.min(lines.size(), scrollOffset + visibleLines); i++, j++) {
                    // A leading '#' marks a heading: the '#' is dropped and the header font is
                    // used, but row spacing stays at the small font's height.
                    if (((String)lines.elementAt(i)).startsWith("#")) {
                        g.setFont(resources.headerFont);
                        g.drawString(((String)lines.elementAt(i)).substring(1), 15, top + j
                                * smallFont.getHeight(), 0);
                    }
                    else {
                        g.setFont(resources.smallFont);
                        g.drawString((String)lines.elementAt(i), 15, top + j * smallFont.getHeight(), 0);
                    }
                }
                // The base font is restored after the small and header fonts used for the text.
                g.setFont(resources.baseFont);
            }
            break;
        }
        case SCOREBOARD:
        {
            Font bigFont = resources.largeFont;
            Font baseFont = resources.baseFont;
            // Nine rows: one title row plus two rows for each of the META_DETAILS groups.
            int top = (297 - (1 + META_DETAILS * 2) * baseFont.getHeight()) / 2;
            g.drawImage(resources.frameTop, 5, top, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(resources.frameTop, 235, top, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(resources.frameBottom, 5, top + (1 + META_DETAILS * 2)
                    * baseFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(resources.frameBottom, 235, top + (1 + META_DETAILS * 2)
                    * baseFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xfb9300);
            g.fillRect(5, top, 240 - 10, (1 + META_DETAILS * 2) * resources.baseFont.getHeight());
            g.setColor(0);
            g.setFont(baseFont);
            g.drawString(Strings.mainMenu[4], 120, top, Graphics.TOP
                    | Graphics.HCENTER);
            top += baseFont.getHeight();
            g.drawString(Strings.statLabels[0], 8, top, 0);
            top += baseFont.getHeight();
            // Details are shown only when there are entries
            if (stats[0] > 0) {
                // Label 1 takes one row, and labels 2..4 each leave a free row below them, where
                // the large-font labels 5..7 are drawn.
                for (int i = 1; i < META_DETAILS + 1; i++) {
                    g.drawString(Strings.statLabels[i], 13, top, 0);
                    top += baseFont.getHeight();
                    if (i == 1) {
                        continue;
                    }
                    else {
                        top += baseFont.getHeight();
                    }
                }
                g.setFont(bigFont);
                // Labels 5..7 start at the middle row and fall every second row, in the large
                // font.
                top = (297 - baseFont.getHeight()) / 2;
                for (int i = 1 + META_DETAILS; i < META_DETAILS * 2; i++) {
                    g.drawString(Strings.statLabels[i], 18, top, 0);
                    top += baseFont.getHeight() * 2;
                }

                // Values 0..7 are right-aligned at x 232, one per row, starting seven rows above
                // the layout's center.
                top = (297 - 7 * baseFont.getHeight()) / 2;
                for (int i = 0; i < META_DETAILS * 2; i++) {
                    String str = Integer.toString(stats[i]);
                    // Counts 1, 2, 4 and 6 also show their share of all entries; with 8 entries
                    // and stats[2] = 6, the text is "(75%) 6".
                    if ((i == 1 || i == 2 || i == 4 || i == 6) && stats[0] != 0) {
                        // Write percentages as well
                        str = "(" + Integer.toString(stats[i] * 100 / stats[0]) + "%) " + str;
                    }
                    g.drawString(str, 232, top, Graphics.TOP | Graphics.RIGHT);
                    top += baseFont.getHeight();
                }
            }
            else {
                g.setFont(bigFont);
                g.drawString("0", 120, 5, 0);
            }
            break;
        }
        }

        // Parsing progress is shown as parsed/total at the bottom center unless the counter is
        // hidden, results are showing or resources are still loading.
        if (showCounter) {
            if (!resultsShown && !resources.isLoading()) {
                g.setColor(0xffffff);
                g.setFont(resources.smallFont);
                g.drawString(Integer.toString(QuizStorage.parsedCount) + "/"
                        + Integer.toString(QuizStorage.totalCount),
                        120, 297, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Locks the screen and shows the language menu after a game.
     */
    public final void finishGame()
    {
        // resultsShown must be set before setState, so the LANGUAGE case picks the after-game soft
        // keys and returns.
        resources.setSoftKeys(1, 0);
        resources.setLocked(true);
        resultsShown = true;
        // Select on the results keeps the language in use.
        cursor = Strings.localeIndex();
        setState(LANGUAGE);
    }

    /**
     * Sets new menu and updates the soft keys.
     * @param state new menu index
     */
    public final void setState(int state)
    {
        // The state is stored first and each case only sets soft keys; a return skips the default
        // pair (1, 1) set at the end.
        this.state = state;
        switch (state) {
        case MAIN:
            resources.setSoftKeys(1, 4);
            return;
        case CATEGORIES:
            // limitChoices runs on every entry to the editor; while the screen is locked the soft
            // keys are left as they are.
            game.limitChoices();
            if (resources.isLocked()) {
                return;
            }
            break;
        case SUBOPTIONS:
            // Entering the suboptions always opens the item list, not a text.
            selectedText = 0;
            scrollOffset = 0;
            break;
        case LANGUAGE:
            if (resultsShown) {
                resources.setSoftKeys(1, 2);
                return;
            }
            break;
        case SCOREBOARD:
            // Stats are computed only while the entry count is 0, so a filled scoreboard is reused
            // and an empty one is counted again each time.
            if (stats[0] == 0) {
                computeStats();
            }
            resources.setSoftKeys(0, 1);
            return;
        case POPUPS:
            if (category == 3) {
                // The mark pop-up has its own soft-key pair.
                resources.setSoftKeys(2, 1);
                return;
            }
            break;
        default:
            // A value that matches no case changes only the state field.
            return;
        }
        resources.setSoftKeys(1, 1);
    }

    /**
     * Prevents drawing of game progress text.
     * @param dummy filler parameter
     */
    public final void hideCounter(boolean dummy)
    {
        // The argument is ignored; the counter stays hidden from then on.
        showCounter = false;
    }

    /**
     * The index of menu currently being drawn.
     * 
     * @return menu index
     */
    public final int getState()
    {
        return state;
    }

    /**
     * Called when suboption properties change.
     * <p>
     * Updates the number of available items in the open popup.
     */
    public final void refreshItemCount()
    {
        // Only pop-ups 0 and 2 have counts that depend on the game, and nothing happens outside a
        // pop-up.
        if (state != POPUPS) {
            return;
        }
        if (category == 0) {
            itemCount = game.questionCount();
        }
        else if (category == 2) {
            itemCount = game.answerCount();
        }
    }

    /**
     * Computes statistics for the scoreboard.
     */
    public final void computeStats()
    {
        // Every slot is reset, so a null score list leaves all counts at 0.
        for (int i = 0; i < META_DETAILS * 2; i++) {
            stats[i] = 0;
        }
        ScoreEntry[] scores;
        if ((scores = QuizStorage.loadScores()) != null) {
            // Each of values 1..3 gets its own list of distinct strings, sized to the number of
            // scores so it cannot overflow.
            String[][] distinctValues = new String[3][scores.length];
            int[] distinctCounts = new int[3];
            for (int i = 0; i < distinctCounts.length; i++) {
                distinctCounts[i] = 0;
            }
            for (int i = 0; i < scores.length; i++) {
                // Null entries are skipped and do not count toward stats[0].
                if (scores[i] != null) {
                    stats[0]++;
                    if (scores[i].getValue(0) != null) {
                        stats[1]++;
                    }
                    // For values 1..3, the presence count goes to slot j*2, and the value is added
                    // to the distinct list if no case-insensitive match exists; "Rock", "rock" and
                    // "Jazz" give stats[2] = 3 and stats[3] = 2.
                    for (int j = 1; j < META_DETAILS; j++) {
                        String str;
                        if ((str = scores[i].getValue(j)) != null) {
                            stats[j * 2]++;
                            boolean isNew = true;
                            for (int k = 0; k < distinctCounts[j - 1]; k++) {
                                if (str.equalsIgnoreCase(distinctValues[j - 1][k])) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) {
                                distinctValues[j - 1][distinctCounts[j - 1]] = str;
                                distinctCounts[j - 1]++;
                            }
                        }
                    }
                }
            }
            // The distinct counts go into the odd slots, after each presence count.
            stats[3] = distinctCounts[0];
            stats[5] = distinctCounts[1];
            stats[7] = distinctCounts[2];
        }
        // A garbage collection is requested after the temporary arrays are dropped.
        System.gc();
    }

    /**
     * Splits a string list to include at most the specified number of pixels
     * on each line.
     * @param list a linear list of string columns
     * @param font font to be used
     * @param maxLength maximum pixels on horizontal length
     * @return a list of lines from the list given
     */
    private static Vector wrapText(String[] list, Font font, int maxLength)
    {
        Vector wrapped = new Vector();
        Strings.localeSettings();
        // A locale starting with "zh" is wrapped character by character, since its text has no
        // spaces between words; other locales break at spaces.
        if (Strings.locales[Strings.localeIndex()].startsWith("zh")) {
            for (int i = 0; i < list.length; i++) {
                // Empty strings become blank lines, which keeps the spacing between paragraphs.
                if (list[i].compareTo("") == 0) {
                    // Paragraph spacing - preserve empty line
                    wrapped.addElement("");
                }
                else {
                    // Cannot go by word, go by character in Chinese
                    String line = list[i];
                    String seg = "";
                    for (int j = 0; j < line.length(); j++) {
                        String c = line.substring(j, j + 1);
                        // The line is emitted when adding the next character would pass maxLength,
                        // and that character starts the next line.
                        if (font.stringWidth(seg) + font.stringWidth(c) > maxLength) {
                            wrapped.addElement(seg);
                            seg = "";
                        }
                        seg += c;
                    }
                    // The leftover characters become the last line of the entry.
                    if (seg.length() != 0) {
                        wrapped.addElement(seg);
                    }
                }
            }
        }
        else {
            for (int i = 0; i < list.length; i++) {
                if (list[i].compareTo("") == 0) {
                    // Paragraph spacing - preserve empty line
                    wrapped.addElement("");
                }
                else {
                    String line = list[i];
                    // Each pass takes one display line off the front of line, until line is empty.
                    while (line.length() > 0) {
                        String seg = "";
                        int prevStop = -1;
                        int startLength = line.length();
                        // Whole words, each with its trailing space, are added while seg fits.
                        // prevStop is the space's index, and line is moved past the last word only
                        // on the next pass, so after an overflow line still starts with the word
                        // that did not fit.
                        while (font.stringWidth(seg) <= maxLength) {
                            if (prevStop != -1) {
                                line = line.substring(prevStop + 1);
                            }
                            if ((prevStop = line.indexOf(" ")) == -1) {
                                seg += line;
                                break;
                            }
                            else {
                                seg += line.substring(0, prevStop + 1);
                            }
                        }
                        // If line still has its starting length and seg overflows, seg is taken out
                        // of line, cut back by characters, and the cut tail is put back in front.
                        if (startLength == line.length() && font.stringWidth(seg) > maxLength) {
                            // Break words too long for one line
                            line = line.substring(seg.length());
                            while (font.stringWidth(seg) > maxLength) {
                                String last = seg.substring(seg.length() - 1);
                                seg = seg.substring(0, seg.length() - 1);
                                line = last + line;
                            }
                        }
                        else {
                            // After an overflow at a space, the last prevStop+1 characters are
                            // removed from seg; if seg holds "one two three " and line holds
                            // "three four", seg becomes "one two ".
                            if (prevStop == -1) {
                                // With no space left, the rest of line either fits and line is
                                // finished, or it is taken back out of seg and kept for the next
                                // pass.
                                if (font.stringWidth(seg) <= maxLength) {
                                    line = "";
                                }
                                else {
                                    seg = seg.substring(0, seg.length() - line.length());
                                }
                            }
                            else {
                                seg = seg.substring(0, seg.length() - prevStop - 1);
                            }
                        }
                        // Leading and trailing spaces are trimmed, but at least one character is
                        // kept, so "one two " is stored as "one two".
                        while (seg.length() > 1 && seg.substring(0, 1).equals(" ")) {
                            seg = seg.substring(1);
                        }
                        while (seg.length() > 1 && seg.substring(seg.length() - 1).equals(" ")) {
                            seg = seg.substring(0, seg.length() - 1);
                        }
                        wrapped.addElement(seg);
                    }
                }
            }
        }
        // A garbage collection is requested after the many temporary strings made while wrapping.
        System.gc();
        return wrapped;
    }
}
