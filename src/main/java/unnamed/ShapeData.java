package unnamed;

/**
 * Holds glyph fields only. The constructor sets nothing, so every field starts at zero.
 */
final class ShapeData
{
    byte minX;
    byte minY;
    short width;
    short height;
    short advance;
    byte flags;
    byte kerning;
    byte tint;
    byte alpha;
    byte shadow;
    byte outline;
    byte blend;
    short pitch;
    int glyphIndex;
    byte frame;
    short u0;
    short v0;
    short u1;
    short v1;
    short xOffset;
    short yOffset;
    byte count;
    byte repeat;
    int code;
    short spanX;
    byte mode;
    short spanY;
    short lineHeight;

    short baseline;
    short ascent;
    int offset;
    short left2;
    short right;
    short top2;
    int dataSize;
    int dataPos;

    ShapeData(final GlyphHinter glyphHinter) {
    }
}
