/*
 * Holds an animation mask, a start point and three timing values.
 */
package unnamed;

final class FrameData {
    byte animMask;
    short fromX;
    short fromY;
    short duration;
    short delayIn;
    short delayOut;

    FrameData(GlyphHinter layout) {
    }
}
