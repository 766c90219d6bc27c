package unnamed;

/**
 * Four cursor fields, all starting at 0. The renderer argument is not stored.
 */
final class MenuCursor {
    int upgradeIndex;
    int tileIndex;
    int levelIndex;
    int scrollOffset;

    MenuCursor(ScreenRenderer renderer) {
        this.levelIndex = 0;
        this.scrollOffset = 0;
        this.tileIndex = 0;
        this.upgradeIndex = 0;
    }
}
