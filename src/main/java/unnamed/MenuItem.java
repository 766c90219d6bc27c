package unnamed;

/**
 * A bitmap font or sprite sheet, slots 130..139. The block holds, little-endian: count, span
 * (line height), baseline, spacing (signed) and fixedAdvance (0 = proportional) as bytes; then
 * count records of 10 bytes: srcX, srcY as shorts, width, height, anchorX, anchorY, trimX, trimY
 * as bytes; then the PNG holding the glyphs or frames, up to the end. Font records are the chars
 * 32..32+count-1.
 */
final class MenuItem {
    int count;
    int span;
    int baseline;
    int spacing;
    int fixedAdvance;
    int imageIndex;
    int drawMode;
    Header2[] chars;
    MenuCursor destBox;
    Offset srcOffset;

    MenuItem() {}

    /**
     * Reads slot id and decodes its image into fr.glyphs[id], which the caller has created. A
     * layout whose image is still there is kept as it is. count stays 0 on failure.
     */
    final boolean load(int id, FontRenderer fr, boolean opaque) {
        if (this.count > 0 && fr.glyphs[id].image != null) {
            return true;
        }
        this.count = 0;
        if (!fr.loadBlock(id, null, false)) {
            return false;
        }
        byte[] data = fr.data;
        int records = data[0] & 255;
        this.span = data[1] & 255;
        this.baseline = data[2] & 255;
        this.spacing = data[3];
        this.fixedAdvance = data[4] & 255;
        this.chars = new Header2[records];
        int pos = 5;
        for (int i = 0; i < records; i++) {
            Header2 record = new Header2(this);
            record.srcX = (short) (data[pos] & 255 | data[pos + 1] << 8);
            record.srcY = (short) (data[pos + 2] & 255 | data[pos + 3] << 8);
            record.width = data[pos + 4];
            record.height = data[pos + 5];
            record.anchorX = data[pos + 6];
            record.anchorY = data[pos + 7];
            record.trimX = data[pos + 8];
            record.trimY = data[pos + 9];
            this.chars[i] = record;
            pos += 10;
        }
        if (!ScreenRenderer.loadImage(data, pos, fr.dataLength - pos, fr.glyphs[id])) {
            return false;
        }
        this.imageIndex = id;
        this.drawMode = 255;
        if (this.destBox == null) {
            this.destBox = fr.platform.createClipRect();
            this.srcOffset = fr.platform.createPoint();
        }
        this.count = records;
        return true;
    }

    /**
     * Pixel width of the 0-terminated text from start, advancing as FontRenderer.drawBytes does:
     * a newline starts a new line, other codes below 32 take no room, a space takes its width,
     * other chars their width plus spacing, and fixedAdvance, when nonzero, replaces every
     * advance. The widest line is returned.
     */
    final int measure(byte[] text, int start) {
        int width = 0;
        int line = 0;
        int c;
        while ((c = text[start++] & 255) != 0) {
            if (c < 32) {
                if (c == 10) {
                    width = FontRenderer.max(width, line);
                    line = 0;
                }
                continue;
            }
            c -= 32;
            int advance = c == 0 ? this.chars[0].width & 255 : (this.chars[c].width & 255) + this.spacing;
            line += this.fixedAdvance == 0 ? advance : this.fixedAdvance;
        }
        return FontRenderer.max(width, line);
    }

    /**
     * Frees the image and the records; the next load reads them again.
     */
    final void release(FontRenderer fr) {
        if (this.count > 0 && fr.glyphs[this.imageIndex] != null) {
            fr.glyphs[this.imageIndex].image = null;
            fr.glyphs[this.imageIndex] = null;
        }
        this.chars = null;
        this.count = 0;
    }
}
