/*
 * Plain rectangle holding a position and a size, all zero when created.
 */
package unnamed;

final class MenuCursor {
    int x;
    int y;
    int width;
    int height;

    MenuCursor(ScreenRenderer renderer) {
        this.width = 0;
        this.height = 0;
        this.y = 0;
        this.x = 0;
    }
}
