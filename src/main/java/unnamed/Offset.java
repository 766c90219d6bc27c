/*
 * Mutable integer x, y pair; the constructor zeroes both.
 */
package unnamed;

final class Offset
{
    int x;
    int y;

    Offset(final ScreenRenderer screenRenderer) {
        this.y = 0;
        this.x = 0;
    }
}
