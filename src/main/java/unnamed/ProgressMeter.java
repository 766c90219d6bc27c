/*
 * Tracks a meter value, left, kept between 0 and 300 by move and streak updates, and derives a
 * state from 0 to 2, per-slot weights and x positions from it. updateTrack and applyBonus both
 * change left and reset streak. recomputeTotals folds slotWeight and slotY into average and score.
 * initSlots must run before updateTrack or applyBonus, because the offsets and rewards tables they
 * read are only filled there. updateOffset and advanceCounter move offsetB and offsetA toward a
 * target one call at a time and report arrival, and drawArc draws ring pieces through clip
 * rectangles.
 */
package unnamed;

final class ProgressMeter
{
    Offset[] icons;
    int[] barLeft;
    int[] barTop;
    int[] barWidth;
    int[] barHeight;
    int[] barColor;
    int[] barShade;
    int[] barLimit;
    int focus;
    int[] pattern;
    int[] offsets;
    private int[] rewards;
    int[] xTable;
    int[] yTable;
    int gap;
    int count;
    int phase;
    int delay;
    int hoverIndex;
    int tick;
    int[] slotWeight;
    int[] slotX;
    int[] slotY;
    int score;
    int average;
    int offsetA;
    int repeatCount;
    int offsetB;
    int pointerX;
    int pointerY;
    int state;
    int total;
    int selected;
    int left;
    int top;
    int flashTimer;
    int stage;
    int level;
    int streak;
    boolean active;
    int paletteBucket;
    boolean dirty;
    int bonusTimer;
    int mood;

    boolean visible;
    boolean locked;
    boolean highlighted;
    boolean completed;


    /**
     * The arrays are only allocated here; the icons elements stay null until initSlots creates
     * them.
     */
    ProgressMeter() {
        this.xTable = new int[200];
        this.yTable = new int[200];
        this.icons = new Offset[4];
        this.barLeft = new int[4];
        this.barTop = new int[4];
        this.barWidth = new int[4];
        this.barHeight = new int[4];
        this.barColor = new int[4];
        this.barShade = new int[4];
        this.barLimit = new int[4];
        this.pattern = new int[6];
        this.offsets = new int[5];
        this.rewards = new int[5];
        this.streak = 0;
        this.slotX = new int[4];
        this.slotY = new int[4];
        this.slotWeight = new int[4];
    }

    /**
     * Each of the four slots takes element 2 of every local table. This gives each slot an icon at
     * (114, 90), barLeft 110, barTop 176, width 48, height 15, color 4, shade -10 and limit -3500.
     */
    final void initSlots(final FontRenderer fontRenderer) {
        final int[] iconPoints = { 30, -1, 38, 9, 44, 18, 55, 24 };
        final int[] lefts = { 80, 80, 110, 130 };
        final int[] tops = { 88, 132, 176, 220 };
        final int[] widths = { 30, 40, 48, 59 };
        final int[] heights = { -5, 15, 15, 15 };
        final int[] shades = { -10, -3, -10, -40 };
        final int[] limits = { -1500, -2500, -3500, -4500 };
        final int[] colors = { 3, 5, 4, 5 };
        for (int i = 0; i < 4; ++i) {
            this.icons[i] = fontRenderer.platform.createPoint();
            this.icons[i].x = 70 + iconPoints[4];
            this.icons[i].y = 72 + iconPoints[5];
            // Multiplying by 100 and then dividing by 100 leaves these values unchanged, so 110
            // stays 110.
            this.barLeft[i] = 100 * lefts[0X2 & 0xFF] / 100;
            this.barTop[i] = tops[0X2 & 0xFF];
            this.barWidth[i] = widths[0X2 & 0xFF];
            this.barHeight[i] = heights[0X2 & 0xFF];
            this.barColor[i] = colors[0X2 & 0xFF];
            this.barShade[i] = shades[0X2 & 0xFF];
            this.barLimit[i] = limits[0X2 & 0xFF];
        }
        this.pattern[0] = 4521998;
        this.pattern[1] = 7209058;
        this.pattern[2] = 4587617;
        this.pattern[3] = 6701056;
        this.pattern[4] = 1402751;
        this.pattern[5] = 86784;
        // The pairs are split alternately into the two tables: offsets become {-15, -15, 2, 5, 5}
        // and rewards become {5, 8, 11, 13, 18}.
        final int[] pairs = { -15, 5, -15, 8, 2, 11, 5, 13, 5, 18 };
        int pos = 0;
        for (int j = 0; j < 5; ++j) {
            this.offsets[j] = pairs[pos++];
            this.rewards[j] = pairs[pos++];
        }
        this.visible = false;

    }

    /**
     * average is the integer mean of the four weights. score adds slotY*weight/100 for each slot,
     * so a slot with slotY 50 and weight 70 adds 35.
     */
    final void recomputeTotals() {
        this.average = (this.score = 0);
        for (int i = 0; i < 4; ++i) {
            this.average += this.slotWeight[i];
            this.score += this.slotY[i] * this.slotWeight[i] / 100;
        }
        this.average /= 4;
    }

    /**
     * track must be 0 or 293 to 297, since any other value indexes offsets out of range. Track 0
     * subtracts offsets[2] and is then treated as 293; otherwise offsets[track-293] is added, so
     * with left 100, track 296 gives 105 on the initial table.
     */
    final void updateTrack(BattleController controller, int track) {
        final int oldLeft = this.left;
        if (track == 0) {
            this.left = FontRenderer.min(FontRenderer.max(this.left - this.offsets[2], 0), 300);
            track = 293;
        }
        else {
            this.left = FontRenderer.min(FontRenderer.max(this.left + this.offsets[track - 293], 0), 300);
        }
        // Only track 297 extends the streak.
        if (track == 297) {
            ++this.streak;
        }
        // A streak is settled when it reaches five or when a low track (0, 293 or 294) arrives; a
        // low track also lowers offsets[4] by one, with a floor of 1.
        if (this.streak == 5 || track <= 294) {
            if (track <= 294) {
                this.offsets[4] = FontRenderer.max(this.offsets[4] - 1, 1);
            }
            // A settled streak of at least two sets delay and stage, adds a bonus to left, and
            // raises offsets[4] by the streak length, capped at 5.
            if (this.streak >= 2) {
                this.delay = 2000;
                this.stage = this.streak - 2;
                // With offsets[4] at 5 and a streak of 3, bonus = 2*5*3/3 = 10. It becomes 30 when
                // slot 2 is selected and its buffer entry is 25.
                int bonus = 2 * this.offsets[4] * this.streak / 3;
                if (this.selected == 2 && controller.trackParts[this.selected] == 25) {
                    bonus *= 3;
                }
                this.left = FontRenderer.min(FontRenderer.max(this.left + bonus, 0), 300);
                this.offsets[4] = FontRenderer.min(this.offsets[4] + this.streak, 5);
            }
            this.streak = 0;
        }
        // Rising past 255 enters state 2 from state 0 or 1, and rising past 135 enters state 1
        // from state 0; both start flashTimer at 2000. Falling below 67 resets the state to 0, and
        // falling below 195 drops state 2 to 1. Because this is an else-if chain, an upward
        // crossing is checked before any drop.
        if (oldLeft < 255 && this.left >= 255 && this.state <= 1) {
            this.state = 2;
            this.flashTimer = 2000;
        }
        else if (oldLeft < 135 && this.left >= 135 && this.state == 0) {
            this.state = 1;
            this.flashTimer = 2000;
        }
        else if (this.left < 67) {
            this.state = 0;
        }
        else if (this.left < 195 && this.state == 2) {
            this.state = 1;
        }
    }

    /**
     * For a streak of n, the reward added to left is rewards[n-2], for example 5 for a streak of
     * 2, so n must stay between 2 and 6.
     */
    final void applyBonus(final FontRenderer fontRenderer, final int extraWeight) {
        if (this.streak >= 2) {
            this.left = FontRenderer.min(FontRenderer.max(this.left + this.rewards[this.streak - 2], 0), 300);
        }
        this.streak = 0;
        // The weight is left as a percentage plus extraWeight, capped at 100. With left 150 and extraWeight 20 it is
        // 70, and slotX is 150*61/300 = 30.
        final int weight = this.left * 100 / 300 + extraWeight;
        this.slotWeight[this.selected] = ((weight > 100) ? 100 : weight);
        final int x = this.left * 61 / 300;
        // x is clamped to 0..61; left 300 gives exactly 61.
        this.slotX[this.selected] = FontRenderer.max(FontRenderer.min(x, 61), 0);
    }

    final boolean updateOffset(BattleController controller, final int step, final int target) {
        // target is both the direction and the target. 128 moves offsetB down, anything else moves it
        // up, and the result is true once the mapped angle equals target.
        if (target == 128) {
            this.offsetB = FontRenderer.max(this.offsetB - step, 0);
        }
        else {
            this.offsetB = FontRenderer.min(this.offsetB + step, 500);
        }
        // offsetB 0..500 maps to angles 128..192; offsetB 250 gives 160.
        final int angle = 64 * this.offsetB / 500 + 128;
        // The table value times 141 is shifted right by 16 bits and then doubled before 8 is
        // added.
        this.pointerX = 8 + (controller.cosTable[angle] * 141 >> 16 << 1);
        this.pointerY = controller.engine.getGlyphHeight(102) - 141;
        // Targets outside 128..192 never match. Target 128 matches once offsetB is below 8,
        // because 64*7/500 is 0.
        if (angle == target) {
            return true;
        }
        return false;
    }


    /**
     * offsetA moves one step toward target per 100 accumulated. With step = 30 it steps on the fourth
     * call, leaving 20 over.
     */
    final boolean advanceCounter(final int step, final int target) {
        // Arrival clears the accumulator, so the next target starts counting from zero.
        if (this.offsetA == target) {
            this.repeatCount = 0;
            return true;
        }
        this.repeatCount += step;
        // The test is strict, so a total of exactly 100 waits for the next call; with step 50 the
        // move comes on the third call.
        if (this.repeatCount > 100) {
            this.repeatCount -= 100;
            if (this.offsetA < target) {
                ++this.offsetA;
            }
            else {
                --this.offsetA;
            }
        }
        return false;
    }

    /**
     * Nothing is done when the bucket for the saved part is unchanged. Otherwise glyph 115 is
     * released, three scale bytes are taken from row bucket*3 of an 18-byte table (so buckets 0 to
     * 5), and the palettes of glyphs 115 and 116 are rescaled.
     */
    final void tintIndicator(final BattleController controller, final FontRenderer fontRenderer, final int slot) {
        if (this.paletteBucket == controller.bucketIndex(controller.savedParts[slot])) {
            return;
        }
        this.paletteBucket = controller.bucketIndex(controller.savedParts[slot]);
        fontRenderer.releaseGlyph(115);
        final byte[] scales = new byte[3];
        final byte[] table = { 1, 0, 0, 1, 0, 1, 2, 0, 1, 1, 1, 0, 8, 1, 1, 8, 1, 0 };
        for (int i = 0; i < 3; ++i) {
            scales[i] = table[this.paletteBucket * 3 + i];
        }
        fontRenderer.scalePalette(115, 1, 15, scales);
        fontRenderer.scalePalette(116, 1, 15, scales);
    }

    /**
     * Splits an arc around the center (70, 72) into pieces, one for each quadrant it crosses.
     * Quadrant 0 is right-below, 1 right-above, 2 left-above and 3 left-below. Each piece clips to
     * its padded bounding box and draws the whole ring glyph (115 when unlit, 116 when lit), so
     * only the clipped part shows. A point with x equal to 70 counts as left, and y equal to 72
     * counts as above on the right and below on the left.
     */
    static void drawArc(final FontRenderer fontRenderer, int x, int y, final int endX, final int endY, final int originX, final int originY, final int radius, final boolean lit) {
        final int[] yOffsets = { 0, 2, 3, 4 };
        // quadrant of the start point
        int firstQuadrant;
        if (x > 70) {
            if (y > 72) {
                firstQuadrant = 0;
            }
            else {
                firstQuadrant = 1;
            }
        }
        else if (y < 72) {
            firstQuadrant = 2;
        }
        else {
            firstQuadrant = 3;
        }
        // quadrant of the end point
        int lastQuadrant = endX > 70 ? (endY > 72 ? 0 : 1) : (endY < 72 ? 2 : 3);
        // When the end quadrant comes before the start, the pieces run up to quadrant 3, and that
        // last piece ends at the end point itself.
        if (lastQuadrant < firstQuadrant) {
            lastQuadrant = 3;
        }
        for (int i = firstQuadrant; i <= lastQuadrant; ++i) {
            int toX = endX;
            int toY = endY;
            if (i < lastQuadrant) {
                // Every quadrant except the last ends at its axis point at radius radius.
                toX = ((i == 0) ? (radius + 70) : ((i == 2) ? (70 - radius) : 70));
                toY = ((i == 1) ? (72 - radius) : ((i == 3) ? (radius + 72) : 72));
            }
            // The box is padded by 3 on each side, and its height gets 3 more from yOffsets[2]. A
            // piece from (100, 80) to (90, 72) with a zero origin clips at (87, 69), size 16x17.
            fontRenderer.clipRect(originX + (FontRenderer.min(x, toX) - 3), originY + (FontRenderer.min(y, toY) - 3), FontRenderer.abs(toX - x) + 6, FontRenderer.abs(toY - y) + 6 + yOffsets[2]);
            if (!lit) {
                fontRenderer.drawGlyphAligned(115, originX + 70, originY + 72 + yOffsets[2], 229, 18, false);
            }
            else {
                fontRenderer.drawGlyphAligned(116, originX + 70, originY + 72 + yOffsets[2], 229, 18, false);
            }
            // The next piece starts where this one ended.
            x = toX;
            y = toY;
        }
    }

}
