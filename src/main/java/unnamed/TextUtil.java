package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Text globals. Column 0 (Chinese) and the language screen are drawn in the Unicode text mode:
 * blocks are decoded from UTF-8 and drawn with a system font. Other columns, and the name entry
 * while paused, use the bitmap fonts, which hold only ASCII. The legal-notice agreement is kept in
 * a record store of its own.
 */
public final class TextUtil {
    // current text column, as FontRenderer.textColumn
    static int column;
    // set while the name-entry box forces the bitmap fonts
    static boolean paused;
    // current screen id
    static int screenId;
    // system font of the Unicode text mode
    static Font font;
    // newline advance of ScreenRenderer.drawText, the font height
    static int lineHeight;
    // extra advance after each character
    static int spacing = 0;
    // extra gap between lines, added to the font size
    static int lineGap = 2;
    // 2-letter locale stored by ScreenRenderer.readLocale; empty while none was read
    static String locale = "";
    // first run: the language screen preselects English once
    static boolean firstRun;
    // the legal notice has been agreed to
    public static boolean checked;
    // saved settings, mixes and career are read back from the record stores
    static boolean storageAvailable = true;

    private TextUtil() {}

    /**
     * True in the Unicode text mode: column 0 or the language screen (1, where each column's name
     * is in its own script), not paused, and once the first screen has had an event (screenId is its
     * id). Before that the bitmap fonts are set up, so they are there when the player picks another
     * column. The system font is made on first use.
     */
    static boolean isReady() {
        if (column != 0 && screenId != 1 || paused || screenId == 0) {
            return false;
        }
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font != null;
    }

    /**
     * Pixel width of len chars from start, advancing as ScreenRenderer.drawText does: a newline
     * starts a new line and other codes below 32 take no room. The widest line is returned.
     */
    static int measureWidth(char[] s, int start, int len) {
        int width = 0;
        int line = 0;
        for (int i = start; i < start + len; i++) {
            if (s[i] == '\n') {
                width = FontRenderer.max(width, line);
                line = 0;
            } else if (s[i] >= 32) {
                line += font.charWidth(s[i]) + spacing;
            }
        }
        return FontRenderer.max(width, line);
    }

    /**
     * Decodes a 0-terminated UTF-8 block into a 0-terminated char array. A character outside the
     * 16-bit range becomes '?'; a byte that starts no sequence is kept as it is.
     */
    static char[] decodeUtf8(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        char[] chars = new char[len + 1];
        int count = 0;
        int i = 0;
        while (i < len) {
            int c = data[i++] & 255;
            if (c >= 0xF0 && i + 2 < len) {
                i += 3;
                c = '?';
            } else if (c >= 0xE0 && i + 1 < len) {
                c = (c & 0x0F) << 12 | (data[i++] & 0x3F) << 6 | data[i++] & 0x3F;
            } else if (c >= 0xC0 && i < len) {
                c = (c & 0x1F) << 6 | data[i++] & 0x3F;
            }
            chars[count++] = (char) c;
        }
        chars[count] = 0;
        return chars;
    }

    /**
     * True when the agreement record exists.
     */
    public static boolean hasStoredRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("legal", false);
            boolean stored = store.getNumRecords() > 0;
            store.closeRecordStore();
            return stored;
        } catch (Exception e) {
            // no store yet, or none can be opened
            return false;
        }
    }

    /**
     * Writes the agreement record. If it cannot be written, the notice shows again next time.
     */
    static void saveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("legal", true);
            store.addRecord(new byte[] {1}, 0, 1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
