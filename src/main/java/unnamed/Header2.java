package unnamed;

/**
 * Plain record. The constructor leaves every field at zero.
 */
final class Header2
{
    short tileY;
    short tileX;
    byte type;
    byte red;
    byte green;
    byte blue;
    byte alpha2;
    byte style;

    Header2(final MenuItem menuItem) {}
}
