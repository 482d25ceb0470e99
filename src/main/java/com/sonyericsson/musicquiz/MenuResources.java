package com.sonyericsson.musicquiz;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen: graphics resources, the panel shown, messages and soft keys, and where keys go.
 */
public final class MenuResources extends Canvas
{
    // Width of the menu frames
    public static int frameWidth;
    // Non-null while the song store has changes the game has not read
    public static Object metadataAvailable;

    public Image background, frameTop, frameBottom, listFrame, cursorLeft, cursorRight;
    public Font smallFont, headerFont, baseFont, largeFont;

    private int panel = 1, leftKey, rightKey;
    private boolean active = true, locked, waiting;
    private String message;

    /**
     * Loads the images and fonts.
     */
    public MenuResources()
    {
        setFullScreenMode(true);
        try {
            background = Image.createImage("/background.png");
            frameTop = Image.createImage("/frameTop.png");
            frameBottom = Image.createImage("/frameBottom.png");
            listFrame = Image.createImage("/listFrame.png");
            cursorLeft = Image.createImage("/cursorLeft.png");
            cursorRight = Image.createImage("/cursorRight.png");
        }
        catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        frameWidth = frameBottom.getWidth();
        // The game has read no songs yet
        metadataAvailable = Boolean.TRUE;
    }

    /**
     * Draws the panel shown, the soft-key labels and any message.
     * @param g graphics context
     */
    protected void paint(Graphics g)
    {
        if (panel == 2) {
            MusicQuiz.midlet.game.paint(g);
        }
        else {
            MusicQuiz.midlet.menu.paint(g);
        }
        g.setColor(0xffffff);
        g.setFont(baseFont);
        g.drawString(Strings.leftKeys[leftKey], 4, 319, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Strings.rightKeys[rightKey], 236, 319, Graphics.BOTTOM | Graphics.RIGHT);
        if (message != null) {
            int lines = 1;
            for (int i = message.indexOf('\n'); i >= 0; i = message.indexOf('\n', i + 1)) {
                lines++;
            }
            int top = (297 - lines * baseFont.getHeight()) / 2;
            g.fillRect(16, top - 4, 208, lines * baseFont.getHeight() + 8);
            g.setColor(0);
            g.drawRect(16, top - 4, 207, lines * baseFont.getHeight() + 7);
            for (int start = 0, end; start <= message.length(); start = end + 1, top += baseFont.getHeight()) {
                end = message.indexOf('\n', start);
                if (end < 0) {
                    end = message.length();
                }
                g.drawString(message.substring(start, end), 120, top, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Passes a key to a waiting message, else to the menus or the game. The soft keys act as
     * select and back.
     * @param keyCode a key
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode == -6) {
            keyCode = MenuScreen.KEY_SELECT;
        }
        else if (keyCode == -7) {
            keyCode = MenuScreen.KEY_BACK;
        }
        if (waiting) {
            message = null;
            waiting = false;
            setLocked(false);
            repaint();
        }
        else if (active) {
            MusicQuiz.midlet.menu.handleKey(keyCode);
        }
        else {
            MusicQuiz.midlet.game.handleKey(keyCode);
        }
    }

    /**
     * Shows a message over the panel.
     * @param text the message, a line per '\n'
     * @param wait true to keep it until a key, false for a note shown while loading
     */
    public final void showMessage(String text, boolean wait)
    {
        message = text;
        waiting = wait;
        repaint();
    }

    /**
     * Tells whether a loading note is shown.
     * @return true while loading
     */
    public final boolean isLoading()
    {
        return message != null && !waiting;
    }

    /**
     * Chooses the panel drawn: 1 the menus, 2 the game. A loading note ends.
     * @param panel the panel
     */
    public final void setPanel(int panel)
    {
        this.panel = panel;
        if (!waiting) {
            message = null;
        }
        repaint();
    }

    /**
     * Sends keys to the menus or to the game.
     * @param active true for the menus
     */
    public final void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Locks or unlocks the menus.
     * @param locked the new state
     */
    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Tells whether the menus are locked.
     * @return the state
     */
    public final boolean isLocked()
    {
        return locked;
    }

    /**
     * Sets the soft-key labels.
     * @param left 0 none, 1 Select, 2 Save
     * @param right 0 none, 1 Back, 2 or 4 Exit
     */
    public final void setSoftKeys(int left, int right)
    {
        leftKey = left;
        rightKey = right;
        repaint();
    }

    /**
     * Redraws the screen.
     */
    public final void refresh()
    {
        repaint();
    }
}
