package com.sonyericsson.musicquiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One song: its file and its tag values (0 title, 1 artist, 2 album, 3 year).
 */
public final class ScoreEntry
{
    private final String url;
    private final String[] values;

    /**
     * Constructs a song entry.
     * @param url the song's file
     * @param values the four tag values, null where missing
     */
    public ScoreEntry(String url, String[] values)
    {
        this.url = url;
        this.values = values;
    }

    /**
     * Reads an entry from a record.
     * @param record the record's bytes
     * @return the entry
     * @throws IOException if the record is damaged
     */
    public static ScoreEntry fromBytes(byte[] record) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        String url = in.readUTF();
        String[] values = new String[4];
        for (int i = 0; i < values.length; i++) {
            String value = in.readUTF();
            values[i] = value.length() == 0 ? null : value;
        }
        return new ScoreEntry(url, values);
    }

    /**
     * Writes the entry as a record.
     * @return the record's bytes
     * @throws IOException never for a byte array
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(url);
        for (int i = 0; i < values.length; i++) {
            out.writeUTF(values[i] == null ? "" : values[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * The song's file.
     * @return a file URL
     */
    public final String getUrl()
    {
        return url;
    }

    /**
     * A tag value.
     * @param field 0 title, 1 artist, 2 album, 3 year
     * @return the value, or null when missing
     */
    public final String getValue(int field)
    {
        return values[field];
    }
}
