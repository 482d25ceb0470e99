/*
 * Checks the background scan that finds MP3 files under the file system root, reads their ID3 tags
 * into stored entries, rescans only what changed, and feeds the statistics screen.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class ScanTest
{
    private static Hashtable<String, ScoreEntry> songsByFile()
    {
        Hashtable<String, ScoreEntry> songs = new Hashtable<String, ScoreEntry>();
        for (ScoreEntry song : QuizStorage.loadScores()) {
            // Keys entries by file name after the last slash, so two files with the same name in
            // different folders would keep only one.
            songs.put(song.getUrl().substring(song.getUrl().lastIndexOf('/') + 1), song);
        }
        return songs;
    }

    private static void assertTags(ScoreEntry song, String... values)
    {
        for (int i = 0; i < 4; i++) {
            assertEquals(values[i], song.getValue(i));
        }
    }

    @Test
    public void readsTheTagsOfEveryMp3FileUnderTheRoots() throws Exception
    {
        Phone phone = new Phone();
        // A title of 150 x characters, to check that a long title is kept whole.
        String longTitle = new String(new char[150]).replace('\0', 'x');
        phone.write("a.mp3", id3(3, 0, "Café", "Artist", "Album", "1999"));
        // Version 4 with UTF-8, an upper-case extension in a nested folder, a blank album and a
        // full date as the year.
        phone.write("Music/Deep/b.MP3", id3(4, 3, longTitle, "Ünïcode ✓", "  ", "2001-05-06"));
        phone.write("Music/c.mp3", id3(3, 1, "Little", "Endian", "Album", "1987"));
        phone.write("Music/d.mp3", id3(4, 2, "Big", "Endian", "Album", "2010"));
        // A file with only a version 1 tag: "TAG" starts its last 128 bytes, at 400 - 128 = 272,
        // followed by the title, with the artist and year at offsets 33 and 93 into the tag.
        byte[] v1 = new byte[400];
        System.arraycopy("TAGOld title".getBytes("ISO-8859-1"), 0, v1, 272, 12);
        System.arraycopy("Old artist".getBytes("ISO-8859-1"), 0, v1, 305, 10);
        System.arraycopy("1975".getBytes("ISO-8859-1"), 0, v1, 365, 4);
        phone.write("e.mp3", v1);
        // An ID3 tag inside a .txt file is not scanned.
        phone.write("notes.txt", id3(3, 0, "Not", "A", "Song", "2000"));
        phone.start();

        assertEquals(5, QuizStorage.totalCount);
        assertEquals(5, QuizStorage.parsedCount);
        Hashtable<String, ScoreEntry> songs = songsByFile();
        assertEquals(5, songs.size());
        assertTags(songs.get("a.mp3"), "Café", "Artist", "Album", "1999");
        // Blank values become null, and the year keeps only its first four characters.
        assertTags(songs.get("b.MP3"), longTitle, "Ünïcode ✓", null, "2001");
        assertTags(songs.get("c.mp3"), "Little", "Endian", "Album", "1987");
        assertTags(songs.get("d.mp3"), "Big", "Endian", "Album", "2010");
        assertTags(songs.get("e.mp3"), "Old title", "Old artist", null, "1975");
    }

    @Test
    public void aNewScanReadsOnlyNewFilesAndForgetsGoneOnes() throws Exception
    {
        Phone phone = new Phone().songs(3).start();
        phone.write("Music/song0.mp3", id3(3, 0, "Changed", "A", "B", "2000"));
        new java.io.File(phone.root, "Music/song1.mp3").delete();
        phone.write("new.mp3", id3(3, 0, "New", "A", "B", "2000"));
        // Clearing the flag and showing the counter again makes awaitScan wait for the new scan.
        MenuResources.metadataAvailable = null;
        set(MenuScreen.class, phone.midlet.menu, "showCounter", true);
        QuizStorage.startParsing();
        phone.awaitScan();

        assertEquals(3, QuizStorage.loadScores().length);
        Hashtable<String, ScoreEntry> songs = songsByFile();
        // song0 was already known, so its changed tag is not read again; the deleted file is
        // dropped.
        assertEquals("Song 0", songs.get("song0.mp3").getValue(0));
        assertNull(songs.get("song1.mp3"));
        assertEquals("New", songs.get("new.mp3").getValue(0));
        assertNotNull(MenuResources.metadataAvailable);
    }

    @Test
    public void statisticsCountSongsTagsAndDistinctValues() throws Exception
    {
        Phone phone = new Phone();
        phone.write("1.mp3", id3(3, 0, "One", "Abc", "X", "2000"));
        phone.write("2.mp3", id3(3, 0, "Two", "ABC", " ", "2000"));
        phone.write("3.mp3", id3(3, 0, " ", "Def", "Y", "2001"));
        // Up, Up from Start wraps to Statistics, state 5.
        phone.start().press(UP, UP, SELECT);
        assertEquals(5, phone.midlet.menu.getState());
        // The eight counts follow statLabels. One title and one album are a single space, and two
        // of the artists differ only in case.
        assertArrayEquals(new int[] {3, 2, 3, 2, 2, 2, 3, 2}, (int[])get(phone.midlet.menu, "stats"));
        phone.press(BACK);
        assertEquals(0, phone.midlet.menu.getState());

        // With no songs, every count is zero.
        phone = new Phone().start().press(UP, UP, SELECT);
        assertArrayEquals(new int[8], (int[])get(phone.midlet.menu, "stats"));
    }
}
