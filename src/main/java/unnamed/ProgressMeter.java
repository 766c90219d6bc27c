package unnamed;

/**
 * Meter whose position left is clamped to 0..300. The state field steps between 0, 1 and 2 as left
 * crosses thresholds.
 */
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
    int lastTrack;
    boolean dirty;
    int bonusTimer;
    int mood;

    boolean visible;
    boolean locked;
    boolean highlighted;
    boolean completed;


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

    final void initSlots(final FontRenderer fontRenderer) {
        final int[] array = { 30, -1, 38, 9, 44, 18, 55, 24 };
        final int[] array2 = { 80, 80, 110, 130 };
        final int[] array3 = { 88, 132, 176, 220 };
        final int[] array4 = { 30, 40, 48, 59 };
        final int[] array5 = { -5, 15, 15, 15 };
        final int[] array6 = { -10, -3, -10, -40 };
        final int[] array7 = { -1500, -2500, -3500, -4500 };
        final int[] array8 = { 3, 5, 4, 5 };
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            this.icons[i] = fontRenderer.platform.createPoint();
            // All four slots get the same values. Icons are at (114, 90), and each bar takes the
            // third entry of every table: left 110, top 176, width 48, height 15, color 4, shade
            // -10, limit -3500.
            this.icons[i].value = 70 + array[4];
            this.icons[i].offset = 72 + array[5];
            this.barLeft[i] = 100 * array2[0X2 & 0xFF] / 100;
            this.barTop[i] = array3[0X2 & 0xFF];
            this.barWidth[i] = array4[0X2 & 0xFF];
            this.barHeight[i] = array5[0X2 & 0xFF];
            this.barColor[i] = array8[0X2 & 0xFF];
            this.barShade[i] = array6[0X2 & 0xFF];
            this.barLimit[i] = array7[0X2 & 0xFF];
        }
        this.pattern[0] = 4521998;
        this.pattern[1] = 7209058;
        this.pattern[2] = 4587617;
        this.pattern[3] = 6701056;
        this.pattern[4] = 1402751;
        this.pattern[5] = 86784;
        final int[] array9 = { -15, 5, -15, 8, 2, 11, 5, 13, 5, 18 };
        int n2 = 0;
        // The table is read in pairs. This gives offsets -15, -15, 2, 5, 5 and rewards 5, 8, 11,
        // 13, 18.
        for (int j = 0; j < 5; ++j) {
            this.offsets[j] = array9[n2++];
            this.rewards[j] = array9[n2++];
        }
        this.visible = false;

    }

    /**
     * The average is the integer mean of the four weights: 100, 50, 0 and 30 give 45. The score
     * adds each slotY scaled by its weight as a percentage.
     */
    final void recomputeTotals() {
        this.average = (this.score = 0);
        for (int i = 0; i < 4; ++i) {
            this.average += this.slotWeight[i];
            this.score += this.slotY[i] * this.slotWeight[i] / 100;
        }
        this.average /= 4;
    }

    final void updateTrack(BattleController controller, int lastTrack) {
        final int left = this.left;
        // Track 0 moves left back by offsets[2] and is then handled as 293. Any other track must
        // be 293..297 to index offsets.
        if (lastTrack == 0) {
            this.left = FontRenderer.min(FontRenderer.max(this.left - this.offsets[2], 0), 300);
            lastTrack = 293;
        }
        else {
            this.left = FontRenderer.min(FontRenderer.max(this.left + this.offsets[lastTrack - 293], 0), 300);
        }
        // Track 297 extends the streak. A streak of 5, or any track up to 294, ends it.
        if (lastTrack == 297) {
            ++this.streak;
        }
        if (this.streak == 5 || lastTrack <= 294) {
            if (lastTrack <= 294) {
                // The decrement, floored at 1, happens before the bonus below uses offsets[4].
                this.offsets[4] = FontRenderer.max(this.offsets[4] - 1, 1);
            }
            if (this.streak >= 2) {
                this.delay = 2000;
                this.stage = this.streak - 2;
                // With offsets[4] at 5 and a streak of 3, n = 2*5*3/3 = 10. It becomes 30 when
                // slot 2 is selected and its buffer entry is 25.
                int n = 2 * this.offsets[4] * this.streak / 3;
                if (this.selected == 2 && controller.buffer2[this.selected] == 25) {
                    n *= 3;
                }
                this.left = FontRenderer.min(FontRenderer.max(this.left + n, 0), 300);
                this.offsets[4] = FontRenderer.min(this.offsets[4] + this.streak, 5);
            }
            this.streak = 0;
        }
        // Rising past 255 gives state 2, and rising past 135 from state 0 gives state 1. Below 67
        // resets to 0, and below 195 drops state 2 to 1. The gaps between thresholds keep the
        // state from flickering.
        if (left < 255 && this.left >= 255 && this.state <= 1) {
            this.state = 2;
            this.flashTimer = 2000;
        }
        else if (left < 135 && this.left >= 135 && this.state == 0) {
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

    final void applyBonus(final FontRenderer fontRenderer, final int n) {
        // rewards holds five entries, so the streak must stay at 6 or below here.
        if (this.streak >= 2) {
            this.left = FontRenderer.min(FontRenderer.max(this.left + this.rewards[this.streak - 2], 0), 300);
        }
        this.streak = 0;
        // The weight is left as a percentage plus n, capped at 100. With left 150 and n 20 it is
        // 70, and slotX is 150*61/300 = 30.
        final int n2 = this.left * 100 / 300 + n;
        this.slotWeight[this.selected] = ((n2 > 100) ? 100 : n2);
        final int n3 = this.left * 61 / 300;
        this.slotX[this.selected] = FontRenderer.max(FontRenderer.min(n3, 61), 0);
    }

    final boolean updateOffset(BattleController controller, final int n, final int n2) {
        // n2 is both the direction and the target. 128 moves offsetB down, anything else moves it
        // up, and the result is true once the mapped angle equals n2.
        if (n2 == 128) {
            this.offsetB = FontRenderer.max(this.offsetB - n, 0);
        }
        else {
            this.offsetB = FontRenderer.min(this.offsetB + n, 500);
        }
        // offsetB 0..500 maps to table index 128..192, so 250 gives 160.
        final int n3 = 64 * this.offsetB / 500 + 128;
        this.pointerX = 8 + (controller.cosTable[n3] * 141 >> 16 << 1);
        this.pointerY = controller.engine.getGlyphWidth(102) - 141;
        if (n3 == n2) {
            return true;
        }
        return false;
    }


    /**
     * offsetA moves one step toward n2 per 100 accumulated. With n = 30 it steps on the fourth
     * call, leaving 20 over.
     */
    final boolean advanceCounter(final int n, final int n2) {
        if (this.offsetA == n2) {
            this.repeatCount = 0;
            return true;
        }
        this.repeatCount += n;
        if (this.repeatCount > 100) {
            this.repeatCount -= 100;
            if (this.offsetA < n2) {
                ++this.offsetA;
            }
            else {
                --this.offsetA;
            }
        }
        return false;
    }

    final void drawIndicator(final BattleController controller, final FontRenderer fontRenderer, final int hoverIndex) {
        // The palette is only rebuilt when the bucket changes. The table has three bytes per
        // bucket for six buckets, so bucketIndex must return 0..5.
        if (this.lastTrack == controller.bucketIndex(controller.counts2[hoverIndex])) {
            return;
        }
        this.lastTrack = controller.bucketIndex(controller.counts2[hoverIndex]);
        fontRenderer.releaseGlyph(115);
        final byte[] array = new byte[3];
        final byte[] array2 = { 1, 0, 0, 1, 0, 1, 2, 0, 1, 1, 1, 0, 8, 1, 1, 8, 1, 0 };
        for (int i = 0; i < 3; ++i) {
            array[i] = array2[this.lastTrack * 3 + i];
        }
        fontRenderer.scalePalette(115, 1, 15, array);
        fontRenderer.scalePalette(116, 1, 15, array);
    }

    /**
     * Draws an arc around the centre (70,72) quadrant by quadrant, each piece clipped to the box
     * between its ends. If the end quadrant comes before the start quadrant, drawing stops at
     * quadrant 3 and does not wrap.
     */
    static void clockNumbers(final FontRenderer fontRenderer, int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        final int[] array = { 0, 2, 3, 4 };
        // quadrant of the start point
        int n8;
        if (n > 70) {
            if (n2 > 72) {
                n8 = 0;
            }
            else {
                n8 = 1;
            }
        }
        else if (n2 < 72) {
            n8 = 2;
        }
        else {
            n8 = 3;
        }
        // quadrant of the end point
        int lastQuadrant = n3 > 70 ? (n4 > 72 ? 0 : 1) : (n4 < 72 ? 2 : 3);
        if (lastQuadrant < n8) {
            lastQuadrant = 3;
        }
        for (int i = n8; i <= lastQuadrant; ++i) {
            int n9 = n3;
            int n10 = n4;
            if (i < lastQuadrant) {
                // Every quadrant except the last ends at its axis point at radius n7.
                n9 = ((i == 0) ? (n7 + 70) : ((i == 2) ? (70 - n7) : 70));
                n10 = ((i == 1) ? (72 - n7) : ((i == 3) ? (n7 + 72) : 72));
            }
            fontRenderer.clipRect(n5 + (FontRenderer.min(n, n9) - 3), n6 + (FontRenderer.min(n2, n10) - 3), FontRenderer.abs(n9 - n) + 6, FontRenderer.abs(n10 - n2) + 6 + array[2]);
            if (!b) {
                fontRenderer.drawGlyphAligned(115, n5 + 70, n6 + 72 + array[2], 229, 18, false);
            }
            else {
                fontRenderer.drawGlyphAligned(116, n5 + 70, n6 + 72 + array[2], 229, 18, false);
            }
            n = n9;
            n2 = n10;
        }
    }

}
