/*
 * Plain record of source position, size, anchor and trim values.
 */
package unnamed;

final class Header2
{
    short srcY;
    short srcX;
    byte width;
    byte height;
    byte anchorX;
    byte anchorY;
    byte trimX;
    byte trimY;

    Header2(final MenuItem menuItem) {}
}
