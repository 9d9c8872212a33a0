/*
 * Plain mutable holder filled by a tag reader; year is kept as text.
 */
package daldetra.chariya.offline;

/**
 * Tags read from an audio file. A field is null when the file has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
