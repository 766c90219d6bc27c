package unnamed;

/**
 * A pair of ints used as a point. Both fields start at zero.
 */
final class Offset
{
    int value;
    int offset;

    Offset(final ScreenRenderer screenRenderer) {
        this.offset = 0;
        this.value = 0;
    }
}
