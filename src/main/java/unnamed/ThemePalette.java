/*
 * Keeps six pairs of button offsets and two 6x4 color tables, and loads one glyph and two palettes
 * for the selected row. show loads four row blocks and four column blocks for that row and builds
 * the palettes from the entries chosen by selectedCol and selectedTheme. update reloads only what
 * changed, and hide releases the three glyph ids that show loaded. loadColorTable must run before
 * drawButtons, because the button Offsets are created there.
 */
package unnamed;

final class ThemePalette
{
    private Offset[] rowButtons;
    private Offset[] colButtons;
    int[][] rowColors;
    int[][] colColors;
    private byte[][] rowData;
    private byte[][] colData;
    int selectedRow;
    int selectedCol;
    int selectedTheme;
    private final BattleController owner;

    /**
     * The row and column data slots start empty until show fills them.
     */
    ThemePalette(final BattleController owner) {
        super();
        this.owner = owner;
        this.rowButtons = new Offset[6];
        this.colButtons = new Offset[6];
        this.rowColors = new int[6][4];
        this.colColors = new int[6][4];
        this.rowData = new byte[4][];
        this.colData = new byte[4][];
        this.selectedRow = 0;
        for (int i = 0; i < 4; ++i) {
            this.rowData[i] = null;
        }
        for (int j = 0; j < 4; ++j) {
            this.colData[j] = null;
        }
    }

    final void loadColorTable() {
        // Four values per row: the row button's x and y, then the column button's x and y. Row 1
        // gets (5, 82) and (-6, 73).
        final int[] buttonTable = { 15, 83, 18, 77, 5, 82, -6, 73, 6, 90, 10, 60, 12, 82, 0, 77, 7, 80, -8, 63, 17, 82, 0, 67 };
        int buttonPos = 0;
        for (int i = 0; i < 6; ++i) {
            this.rowButtons[i] = this.owner.engine.platform.createPoint();
            this.colButtons[i] = this.owner.engine.platform.createPoint();
            this.rowButtons[i].x = buttonTable[buttonPos++];
            this.rowButtons[i].y = buttonTable[buttonPos++];
            this.colButtons[i].x = buttonTable[buttonPos++];
            this.colButtons[i].y = buttonTable[buttonPos++];
        }
        // Colors are read in row-major order, four per row.
        final int[] rowTable = { 6225920, 7500288, 7480320, 3421236, 16721703, 13265664, 4013373, 12171705, 16631954, 5681919, 16767314, 9772572, 16776081, 9263942, 16753464, 12788512, 7032832, 5374464, 10439680, 3815994, 6888220, 1782364, 1793336, 9175137 };
        int rowPos = 0;
        for (int j = 0; j < 6; ++j) {
            for (int k = 0; k < 4; ++k) {
                this.rowColors[j][k] = rowTable[rowPos++];
            }
        }
        final int[] colTable = { 16764456, 16724004, 4240383, 12069119, 11213600, 1419543, 1776555, 10775496, 11600643, 223409, 242019, 11636995, 6140619, 12283218, 6047660, 5421934, 5185820, 1527380, 1192281, 6160491, 14197673, 11381723, 13148021, 7327853 };
        int colPos = 0;
        for (int l = 0; l < 6; ++l) {
            for (int k = 0; k < 4; ++k) {
                this.colColors[l][k] = colTable[colPos++];
            }
        }
        this.selectedRow = 0;
    }

    final void show(final FontRenderer fontRenderer, final int selectedRow, final int selectedCol, final int selectedTheme) {
        // hide runs before the fields change, so it releases the previous row's glyphs.
        this.hide(fontRenderer);
        this.selectedRow = selectedRow;
        this.selectedCol = selectedCol;
        this.selectedTheme = selectedTheme;
        for (int i = 0; i < 4; ++i) {
            // Row blocks start at 1137 + row*4 and column blocks at 1161 + row*4, so row 2 loads
            // 1145..1148 and 1169..1172. Each load leaves its result in fontRenderer.data, which
            // is saved before the next load replaces it.
            fontRenderer.loadBlock(1137 + (this.selectedRow << 2) + i, null, true);
            this.rowData[i] = fontRenderer.data;
        }
        for (int j = 0; j < 4; ++j) {
            fontRenderer.loadBlock(1161 + (this.selectedRow << 2) + j, null, true);
            this.colData[j] = fontRenderer.data;
        }
        final int glyph = 65 + this.selectedRow;
        fontRenderer.loadGlyph(glyph, true);
        // selectedCol and selectedTheme index four-entry arrays, so they must be 0..3.
        fontRenderer.loadPalette(59 + this.selectedRow, 0, 255, this.rowData[this.selectedCol], 54);
        fontRenderer.loadPalette(53 + this.selectedRow, 0, 255, this.colData[this.selectedTheme], 54);
    }

    final void hide(final FontRenderer fontRenderer) {
        fontRenderer.releaseGlyph(65 + this.selectedRow);
        fontRenderer.releaseGlyph(59 + this.selectedRow);
        fontRenderer.releaseGlyph(53 + this.selectedRow);
        for (int i = 0; i < 4; ++i) {
            this.rowData[i] = null;
        }
        for (int j = 0; j < 4; ++j) {
            this.colData[j] = null;
        }
    }

    final void update(final FontRenderer fontRenderer, final int selectedRow, final int selectedCol, final int selectedTheme) {
        // A row change reloads everything.
        if (this.selectedRow != selectedRow) {
            this.hide(fontRenderer);
            this.show(fontRenderer, selectedRow, selectedCol, selectedTheme);
            return;
        }
        // Only one of column or theme is updated per call; if both change, the theme waits for a
        // later call.
        if (this.selectedCol != selectedCol) {
            this.selectedCol = selectedCol;
            fontRenderer.releaseGlyph(59 + this.selectedRow);
            fontRenderer.loadPalette(59 + this.selectedRow, 0, 255, this.rowData[this.selectedCol], 54);
        }
        else if (this.selectedTheme != selectedTheme) {
            this.selectedTheme = selectedTheme;
            fontRenderer.releaseGlyph(53 + this.selectedRow);
            fontRenderer.loadPalette(53 + this.selectedRow, 0, 255, this.colData[this.selectedTheme], 54);
        }
    }

    final void drawButtons(final FontRenderer fontRenderer, int x, final int y, final int anchor) {
        // With anchor 8 and a negative column button x, x is moved right by that amount.
        if (this.colButtons[this.selectedRow].x < 0 && anchor == 8) {
            x -= this.colButtons[this.selectedRow].x;
        }
        fontRenderer.drawGlyphSimple(53 + this.selectedRow, x, y, anchor + 4);
        if (anchor == 32) {
            // For anchors 32 and 16, x moves left by the full or half glyph width, so the button
            // offsets below are measured from the glyph's left edge.
            x -= fontRenderer.getGlyphWidth(53 + this.selectedRow);
        }
        else if (anchor == 16) {
            x -= fontRenderer.getGlyphWidth(53 + this.selectedRow) / 2;
        }
        // Button y offsets are subtracted, so a positive offset places the button higher.
        fontRenderer.drawGlyphSimple(59 + this.selectedRow, x + this.rowButtons[this.selectedRow].x, y - this.rowButtons[this.selectedRow].y, 9);
        fontRenderer.drawGlyphSimple(65 + this.selectedRow, x + this.colButtons[this.selectedRow].x, y - this.colButtons[this.selectedRow].y, 9);
    }
}
