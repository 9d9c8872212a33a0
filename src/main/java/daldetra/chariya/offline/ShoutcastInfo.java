/*
 * Turns the text of a Shoutcast status page into an immutable value. parse isolates the body,
 * strips any remaining tags, and splits the text into at most seven comma-separated fields. It
 * reads the first six fields as integers and decodes HTML entities in the title through unescape
 * and entity. One shared EMPTY instance stands for no information.
 */
package daldetra.chariya.offline;

import java.util.Locale;

/**
 * Status of a Shoutcast v1 server, as its page 7.html reports it:
 * {@code <body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}.
 * The song title is the rest of the line, so it may contain commas.
 */
public class ShoutcastInfo {
    /**
     * All counts are zero, the status is 0 (offline) and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the station's source is connected (online), 0 when not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no info" value; callers compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server sends no title. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html answer. Returns null when it is not one (fewer than six numbers, or a
     * field that is not a number). A page without body tags is read with its tags stripped.
     */
    public static ShoutcastInfo parse(String html) {
        String text = html;
        // Tags are searched case-insensitively in a lower-cased copy, while the text is cut from
        // html so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            // start moves to the '>' that closes the body tag, so attributes such as '<body
            // bgcolor=x>' are skipped.
            start = lower.indexOf('>', start);
            int end = lower.indexOf("</body", start + 1);
            // A body tag without '>' yields empty text. Without '</body', everything to the end is
            // kept.
            text = start < 0 ? "" : html.substring(start + 1, end >= 0 ? end : html.length());
        }
        // Strips tags left inside the body, such as '<b>' around a number.
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: '5,1,9,100,5,128,A, B' gives the title 'A,
        // B'.
        String[] fields = text.split(",", 7);
        // Six fields are enough. A page that ends after the bitrate gets an empty title.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are allowed, but an empty or decimal field makes the
                // whole page unreadable.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields.length > 6 ? unescape(fields[6].trim()) : "";
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], title);
    }

    // Some servers escape the title as HTML: decode the named and numeric entities they use.
    private static String unescape(String s) {
        // Without '&' there is nothing to decode, and the same string is returned.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Only names of at most nine characters between '&' and ';' are tried (semi - i <=
            // 10). So a stray '&' far from any ';' is copied as it is, and an unknown name also
            // stays literal.
            String decoded = semi > i && semi - i <= 10 ? entity(s.substring(i + 1, semi)) : null;
            if (decoded != null) {
                out.append(decoded);
                // Continues after the ';' of the decoded entity.
                i = semi + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Decodes the five XML named entities and decimal or hexadecimal character references, so
     * '#39' gives an apostrophe and '#x41' gives 'A'. Anything else returns null.
     */
    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                try {
                    if (name.startsWith("#x") || name.startsWith("#X")) {
                        // parseInt throws NumberFormatException and toChars throws
                        // IllegalArgumentException for a value outside the code point range. Both
                        // are IllegalArgumentExceptions, so both end in the catch below.
                        return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                    } else if (name.startsWith("#")) {
                        return new String(Character.toChars(Integer.parseInt(name.substring(1))));
                    }
                } catch (IllegalArgumentException e) {
                    // Not a valid code point: keep the text as it is.
                }
                return null;
        }
    }
}
