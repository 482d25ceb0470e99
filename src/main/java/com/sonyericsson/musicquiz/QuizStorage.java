package com.sonyericsson.musicquiz;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record store of the settings and the songs, and the background scan that reads the tags of
 * the phone's MP3 files into it.
 */
public final class QuizStorage implements Runnable
{
    private static final String SETTINGS = "settings";
    private static final String SONGS = "songs";
    // ID3v2 frames read, five characters apart: title, artist, album, year, recording date
    private static final String FRAMES = "TIT2 TPE1 TALB TYER TDRC";

    // Files read so far and MP3 files found
    public static int parsedCount, totalCount;

    private static final Object lock = new Object();
    private static boolean suspended, stopped;

    /**
     * Starts the background scan.
     */
    public static void startParsing()
    {
        parsedCount = totalCount = 0;
        suspended = stopped = false;
        new Thread(new QuizStorage()).start();
    }

    /**
     * Ends the background scan.
     */
    public static void stopParsing()
    {
        stopped = true;
        resumeParsing();
    }

    /**
     * Makes the scan wait before its next file.
     */
    public static void suspendParsing()
    {
        suspended = true;
    }

    /**
     * Lets a waiting scan go on.
     */
    public static void resumeParsing()
    {
        synchronized (lock) {
            suspended = false;
            lock.notifyAll();
        }
    }

    /**
     * Stores the game's settings, after the chosen language.
     * @param settings the game's settings
     */
    public static void saveSettings(byte[] settings)
    {
        byte[] data = new byte[settings.length + 1];
        data[0] = (byte)Strings.localeIndex();
        System.arraycopy(settings, 0, data, 1, settings.length);
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored settings.
     * @return the language index followed by the game's settings, or null when none are stored
     */
    public static byte[] loadSettings()
    {
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Stores the chosen language.
     */
    public static void applyChanges()
    {
        saveSettings(MusicQuiz.midlet.game.getSettings());
    }

    /**
     * Reads every stored song.
     * @return the songs, or null when there are none
     */
    public static ScoreEntry[] loadScores()
    {
        try {
            RecordStore store = RecordStore.openRecordStore(SONGS, true);
            ScoreEntry[] scores = new ScoreEntry[store.getNumRecords()];
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            for (int i = 0; i < scores.length && records.hasNextElement(); i++) {
                scores[i] = ScoreEntry.fromBytes(records.nextRecord());
            }
            store.closeRecordStore();
            return scores.length == 0 ? null : scores;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans every root for MP3 files, stores the tags of new ones and drops the songs whose files
     * are gone.
     */
    public void run()
    {
        try {
            Vector files = new Vector();
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                list("file:///" + roots.nextElement(), files);
            }
            RecordStore store = RecordStore.openRecordStore(SONGS, true);
            Hashtable stored = new Hashtable();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                String url = ScoreEntry.fromBytes(store.getRecord(id)).getUrl();
                if (files.contains(url)) {
                    stored.put(url, url);
                }
                else {
                    store.deleteRecord(id);
                    MenuResources.metadataAvailable = Boolean.TRUE;
                }
            }
            for (int i = 0; i < files.size() && !stopped; i++) {
                synchronized (lock) {
                    while (suspended && !stopped) {
                        lock.wait();
                    }
                }
                String url = (String)files.elementAt(i);
                if (stored.get(url) == null) {
                    String[] values = new String[4];
                    try {
                        readTags(url, values);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    byte[] record = new ScoreEntry(url, values).toBytes();
                    store.addRecord(record, 0, record.length);
                    MenuResources.metadataAvailable = Boolean.TRUE;
                }
                parsedCount++;
                MusicQuiz.midlet.menu.refreshItemCount();
                MusicQuiz.midlet.resources.refresh();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        MusicQuiz.midlet.menu.hideCounter(true);
        MusicQuiz.midlet.resources.refresh();
    }

    /**
     * Adds the MP3 files under a folder, and under its folders, to a list.
     */
    private static void list(String url, Vector files) throws IOException
    {
        FileConnection folder = (FileConnection)Connector.open(url, Connector.READ);
        Enumeration names = folder.list();
        folder.close();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            if (name.endsWith("/")) {
                list(url + name, files);
            }
            else if (name.toLowerCase().endsWith(".mp3")) {
                files.addElement(url + name);
                totalCount++;
            }
        }
    }

    /**
     * Reads a file's title, artist, album and year from its ID3v2 tag, or else its ID3v1 tag.
     */
    private static void readTags(String url, String[] values) throws IOException
    {
        FileConnection file = (FileConnection)Connector.open(url, Connector.READ);
        DataInputStream in = file.openDataInputStream();
        try {
            byte[] header = new byte[10];
            in.readFully(header);
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                byte[] tag = new byte[number(header, 6, 7)];
                in.readFully(tag);
                for (int p = 0; p + 10 <= tag.length && tag[p] != 0;) {
                    int frame = FRAMES.indexOf(new String(tag, p, 4));
                    int size = number(tag, p + 4, header[3] == 4 ? 7 : 8);
                    p += 10;
                    if (frame >= 0 && frame % 5 == 0 && size > 0 && p + size <= tag.length) {
                        values[Math.min(frame / 5, 3)] = text(tag, p + 1, size - 1, tag[p]);
                    }
                    p += size;
                }
            }
            else {
                long skip = file.fileSize() - 128 - header.length;
                while (skip > 0) {
                    skip -= in.skip(skip);
                }
                byte[] tag = new byte[128];
                in.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = text(tag, 3 + i * 30, i == 3 ? 4 : 30, 0);
                    }
                }
            }
        }
        finally {
            in.close();
            file.close();
        }
        if (values[3] != null && values[3].length() > 4) {
            values[3] = values[3].substring(0, 4);
        }
    }

    /**
     * A big-endian number of four bytes with 7 (sync-safe) or 8 bits each.
     */
    private static int number(byte[] data, int offset, int bits)
    {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n = n << bits | data[offset + i] & 0xff;
        }
        return n;
    }

    /**
     * Decodes a tag's text: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8.
     * @return the text up to its first null, trimmed, or null when blank
     */
    private static String text(byte[] data, int offset, int length, int encoding) throws IOException
    {
        String s;
        if (encoding == 3) {
            s = new String(data, offset, length, "UTF-8");
        }
        else {
            int step = encoding == 0 ? 1 : 2;
            int low = step - 1;
            if (encoding == 1 && length >= 2) {
                // FF FE starts a little-endian text, FE FF a big-endian one
                low = (data[offset] & 0xff) == 0xff ? 0 : 1;
                offset += 2;
                length -= 2;
            }
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i + step <= length; i += step) {
                int c = data[offset + i + low] & 0xff;
                if (step == 2) {
                    c |= (data[offset + i + 1 - low] & 0xff) << 8;
                }
                buffer.append((char)c);
            }
            s = buffer.toString();
        }
        if (s.indexOf('\0') >= 0) {
            s = s.substring(0, s.indexOf('\0'));
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}
