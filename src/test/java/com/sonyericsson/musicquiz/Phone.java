package com.sonyericsson.musicquiz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the emulator does, headless and in-process, on a file system folder
 * of its own, and presses its keys.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, BACK = -7;

    final File root;
    MusicQuiz midlet;

    Phone() throws IOException
    {
        File home = Files.createTempDirectory("phone").toFile();
        root = new File(home, ".microemulator/filesystem/c:");
        new File(root, "Other").mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet and waits for the scan to end. */
    Phone start() throws Exception
    {
        set(Strings.class, null, "settings", null);
        MusicQuiz before = MusicQuiz.midlet;
        Headless.main(new String[] {"--appclassloader", "system", "--impl",
            "org.microemu.cldc.file.FileSystem", MusicQuiz.class.getName()});
        for (int i = 0; i < 500 && MusicQuiz.midlet == before; i++) {
            Thread.sleep(10);
        }
        midlet = MusicQuiz.midlet;
        return awaitScan();
    }

    /** Waits for the scan to end. */
    Phone awaitScan() throws Exception
    {
        for (int i = 0; i < 500 && (Boolean)get(midlet.menu, "showCounter"); i++) {
            Thread.sleep(10);
        }
        return this;
    }

    /** Presses keys through the emulator's event queue, as the phone's keypad does, and waits for them. */
    Phone press(int... keys) throws InterruptedException
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
        }
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(2, TimeUnit.SECONDS);
        return this;
    }

    /** Tells whether the MIDlet has left the screen. */
    boolean closed()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Writes a file under the c: root. */
    File write(String name, byte[] data) throws IOException
    {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Writes n tagged songs: n titles and years, six artists, five albums. */
    Phone songs(int n) throws IOException
    {
        for (int i = 0; i < n; i++) {
            write("Music/song" + i + ".mp3", id3(3, 0, "Song " + i, "Artist " + i % 6, "Album " + i % 5,
                "" + (1990 + i)));
        }
        return this;
    }

    /** An MP3 file's start with an ID3v2 tag of the given version and text encoding. */
    static byte[] id3(int version, int encoding, String... values) throws IOException
    {
        String[] ids = {"TIT2", "TPE1", "TALB", version == 4 ? "TDRC" : "TYER"};
        String[] charsets = {"ISO-8859-1", "UTF-16LE", "UTF-16BE", "UTF-8"};
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i++) {
            byte[] text = values[i].getBytes(charsets[encoding]);
            tag.write(ids[i].getBytes("ISO-8859-1"));
            size(tag, text.length + (encoding == 1 ? 3 : 1), version == 4 ? 7 : 8);
            tag.write(new byte[] {0, 0, (byte)encoding});
            if (encoding == 1) {
                tag.write(new byte[] {(byte)0xff, (byte)0xfe});
            }
            tag.write(text);
        }
        tag.write(new byte[16]);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', (byte)version, 0, 0});
        size(file, tag.size(), 7);
        tag.writeTo(file);
        file.write(new byte[300]);
        return file.toByteArray();
    }

    private static void size(ByteArrayOutputStream out, int n, int bits)
    {
        for (int shift = 3 * bits; shift >= 0; shift -= bits) {
            out.write(n >> shift & (1 << bits) - 1);
        }
    }

    static Object get(Object owner, String name) throws Exception
    {
        Field field = (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
