/*
 * Holds one shape's type, position, animation, font, image, timer, fade and size values as bytes,
 * shorts and ints, with no logic. The constructor assigns nothing, so every field starts at zero.
 */
package unnamed;

final class ShapeData
{
    byte type;
    byte state;
    short resource;
    short x;
    short y;
    byte anchor;
    byte frame;
    byte frameCount;
    byte marginX;
    byte marginY;
    byte layout;
    byte param;
    short savedAnchor;
    int color;
    byte animMask;
    short fromX;
    short fromY;
    short font;
    short duration;
    short delayIn;
    short behavior;
    byte action;
    byte variable;
    int value;
    short delayOut;
    byte status;
    short image;
    short drawX;

    short drawY;
    short activeFont;
    int timer;
    short width;
    short height;
    short index;
    int fadeStep;
    int fadeLevel;
    byte style;

    ShapeData(final GlyphHinter glyphHinter) {
    }
}
