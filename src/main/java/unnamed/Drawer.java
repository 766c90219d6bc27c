package unnamed;

/**
 * Holds nothing; FontRenderer only declares an array of it.
 */
final class Drawer {
}
