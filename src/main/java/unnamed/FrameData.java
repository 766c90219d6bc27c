package unnamed;

/**
 * Plain frame record. The constructor argument is not used, and all fields start at 0.
 */
final class FrameData {
    byte kind;
    short srcX;
    short srcY;
    short width;
    short height;
    short pivotX;

    FrameData(GlyphHinter layout) {
    }
}
