package unnamed;

/**
 * Each item handler takes one KEY_ value in keys and compares it with ==, so a value with two of
 * these bits set matches no branch.
 */
public final class BattleController {


    public Renderer engine;
    public GlyphHinter state;
    LevelData assets;
    private ThemePalette chunkBuffer;
    private BattleController2 combat;
    private boolean running;
    int[] buffer = new int[17];
    private boolean dirty2;
    int[] buffer2 = new int[4];
    int[] counts = new int[4];
    int lastY;
    private Unit[] backupSlots = new Unit[11];
    int entryIndex;
    int currentKey;
    int[] buttonStates = new int[4];
    int[] counts2 = new int[4];


    private static final int KEY_SPACE = 4;
    private static final int KEY_ESCAPE = 16;
    private static final int KEY_RIGHT = 8;
    private static final int KEY_LEFT = 256;
    private static final int KEY_DOWN = 1;
    private static final int KEY_UP = 1024;
    private static final int KEY_PAGE_UP = 2;
    private static final int KEY_PAGE_DOWN = 64;


    private static final int NPC_TRAJECTORY_FX = 184;
    private static final int NPC_TIER_COLOR = 334;
    private static final int NPC_TIER_RED = 335;
    private static final int NPC_TIER_BLUE = 337;
    private static final int NPC_TIER_ALPHA = 338;
    private static final int NPC_SHOP_BACKDROP = 723;


    static final int SIZE1 = 13;


    private byte[] buffer3 = new byte[SIZE1];
    private int charge;


    private int flashTimer = 0;
    int currentIndex = 0;


    private int activeIndex;


    private int[] colorTable = new int[256];
    private int[] colorTable2 = new int[10];


    private Offset cursor;
    private byte direction;
    private int fadeLevel;
    private int baseline;
    private int step;


    private int[] levels = new int[10];
    private int[] bestIndices = new int[40];


    /**
     * buffer[7], buffer[8] and buffer[9] hold three picks whose ranges are 0..5, 0..3 and 0..3.
     * SPACE copies them into colorTable2[0..2], and PAGE_DOWN on an item with minX 2 copies them
     * back.
     */
    private void handleAction(int index, int keys) {
        ShapeData item = state.items[index];


        if (keys == KEY_SPACE) {
            state.tracing = true;
            // -1 marks an unset first pick. It is turned into 0 before the copy and before show
            // receives it.
            if (buffer[7] == -1)
                buffer[7] = 0;
            colorTable2[0] = buffer[7];
            colorTable2[1] = buffer[8];
            colorTable2[2] = buffer[9];
            chunkBuffer.show(engine, buffer[7], buffer[8], buffer[9]);
            engine.ensureLoaded(335);
            return;
        }


        if (keys == KEY_ESCAPE) {
            state.tracing = false;
            chunkBuffer.hide(engine);
            engine.releaseLayer(335);
            // Only the first SIZE1 (13) of the 17 entries are handed to writeSeeds.
            engine.writeSeeds(buffer, SIZE1);
            return;
        }


        if (keys == KEY_RIGHT) {
            if (engine.hasStyle(65536)) {
                // These bounds match the wrap spans used under KEY_PAGE_DOWN, so random picks stay
                // inside the ranges the stepping code cycles through.
                buffer[7] = engine.randomBelow(6);
                buffer[8] = engine.randomBelow(4);
                buffer[9] = engine.randomBelow(4);
                chunkBuffer.update(engine, buffer[7], buffer[8], buffer[9]);
                return;
            }
        } else if (keys == KEY_LEFT) {
            if (item.width == 951) {
                byte[] src = engine.blocks[951], dest = assets.data;
                int sourceOffset = 0, destOffset = 0;
                ScreenRenderer.copyCString(src, sourceOffset, dest, destOffset);
                return;
            }
        } else if (keys == KEY_DOWN) {
            if (item.width == 124) {
                state.pendingDelta = 0;
                return;
            }
        } else if (keys == KEY_UP) {
            if (item.width == 124) {
                engine.clipRect(0, 0, 0, 0);
                // height and lineHeight follow the screen width. The sprite x and the clip below
                // are placed from lineHeight.
                item.height = (short) (engine.width - 103);
                item.lineHeight = item.height;
                engine.drawSprite(127, engine.width - 8,
                        item.baseline + 3, 33);
                engine.drawSprite(128, item.lineHeight + 12,
                        item.baseline + 17, 9);
                engine.clipRect(item.lineHeight, item.baseline, item.left2, item.right);
                return;
            }
        } else if (keys == KEY_PAGE_UP) {
            if (item.width == 125) {
                chunkBuffer.drawButtons(engine, item.lineHeight + 3, item.baseline + 86, 8);
                return;
            }
            if (item.width == NPC_TIER_COLOR) {
                if (state.mode == 4) {
                    int sel = buffer[7];
                    int px = engine.width - 53;
                    int py = item.baseline + engine.fontSize - 3;
                    engine.setFont(132);
                    engine.platform.writeIntField(engine.blocks[952],
                            engine.blocks[NPC_TIER_RED + sel / 3], sel % 3 + 1);
                    engine.drawSpriteColored(952, px, py, 0xFFFFFF, 17);
                    return;
                }
            } else if (item.width == NPC_TIER_BLUE) {
                if (state.mode == 4) {
                    int px = engine.width - 53 - 7;
                    int py = item.baseline + engine.fontSize - 3;
                    engine.fillBox(px, py, 15, 15, chunkBuffer.rowColors[chunkBuffer.selectedRow][chunkBuffer.selectedCol], 0x808080);
                    return;
                }
            } else if (item.width == NPC_TIER_ALPHA) {
                if (state.mode == 4) {
                    int px = engine.width - 53 - 7;
                    int py = item.baseline + engine.fontSize - 3;
                    engine.fillBox(px, py, 15, 15, chunkBuffer.colColors[chunkBuffer.selectedRow][chunkBuffer.selectedTheme], 0x808080);
                    return;
                }
            }
        } else if (keys == KEY_PAGE_DOWN) {
            if (item.width == NPC_TIER_COLOR || item.width == NPC_TIER_BLUE
                    || item.width == NPC_TIER_ALPHA) {
                if (engine.hasStyle(2572)) {
                    // delta is always +1 or -1, so one wrap check per side is enough. For example,
                    // slot 7 at 5 plus 1 becomes 0, and slot 8 at 0 minus 1 becomes 3.
                    int delta = engine.hasStyle(2052) ? 1 : -1;
                    int slotIndex = item.width == NPC_TIER_COLOR ? 7
                            : item.width == NPC_TIER_BLUE ? 8 : 9;
                    int span = item.width == NPC_TIER_COLOR ? 6 : 4;
                    buffer[slotIndex] += delta;
                    if (buffer[slotIndex] >= span)
                        buffer[slotIndex] = 0;
                    if (buffer[slotIndex] < 0)
                        buffer[slotIndex] = span - 1;
                    chunkBuffer.update(engine, buffer[7], buffer[8], buffer[9]);
                    return;
                }
            } else if (item.minX == 2) {
                buffer[7] = colorTable2[0];
                buffer[8] = colorTable2[1];
                buffer[9] = colorTable2[2];
            }
        }
    }


    private void handleSpellMenu(int index, int keys) {
        ShapeData item = state.items[index];


        if (keys == KEY_SPACE) {
            state.tracing = true;
            engine.ensureLoaded(310);
            engine.ensureLoaded(NPC_TRAJECTORY_FX);
            engine.loadGlyph(29, true);
            chunkBuffer.show(engine, buffer[7], buffer[8], buffer[9]);
            // Entries 0..6 start at 0 and entries 7..9 at -1. RIGHT skips every entry that is not
            // above 0, so only the levels filled in below can become the current step.
            for (int idx = 0; idx < 10; idx++)
                levels[idx] = idx <= 6 ? 0 : -1;
            levels[0] = combat.limit;
            levels[5] = combat.progress;
            levels[6] = assets.baseBonus + levels[5];
            direction = 0;
            cursor.value = engine.width + 10;
            cursor.offset = 40;
            step = 0;
            fadeLevel = 30;
            baseline = engine.height - 18;
            return;
        }


        if (keys == KEY_ESCAPE) {
            state.tracing = false;
            chunkBuffer.hide(engine);
            engine.releaseGlyph(29);
            engine.releaseLayer(NPC_TRAJECTORY_FX);
            engine.releaseLayer(310);
            return;
        }


        if (keys == KEY_RIGHT) {
            if (state.mode == 4) {
                int threshold = engine.getGlyphAdvance(11) + 20;
                if (cursor.value <= threshold) {
                    // step never goes past 10. Once it reaches 10, neither the loop nor the cursor
                    // restart runs again.
                    do {
                        if (step >= 10)
                            break;
                        step++;
                    } while (step < 10 && levels[step] <= 0);
                    // the cursor only restarts while a further level remains
                    if (step < 10)
                        cursor.value = engine.width + 10;
                } else {
                    cursor.value = quantizeTick(cursor.value, threshold, 3);
                }
            }


            // The mask 8323 keeps bits 1, 2, 128 and 8192. Each test needs exactly one of those
            // bits. direction is 0 on open, so neither shift happens until its bits are set.
            int key = engine.styleFlags & 8323;
            if ((direction & 1) == 1
                    && (key == 1 || key == 128))
                cursor.offset += engine.fontSize;
            if ((direction & 2) == 2
                    && (key == 2 || key == 8192))
                cursor.offset -= engine.fontSize;


            return;
        }


        if (keys == KEY_DOWN) {
            if (item.minX == 10 && state.mode == 4) {
                item.minY &= ~4;
                return;
            }
        } else if (keys == KEY_PAGE_UP) {
            if (item.width == 8) {
                chunkBuffer.drawButtons(engine, 8, 107, 8);
                if (state.mode == 4 || state.mode == 8)
                    drawOptions(cursor.value, cursor.offset,
                            engine.getGlyphAdvance(11) + 20);


                if (assets.tier > 0) {
                    // The clip top moves up 7 per tier. For example, tier 9 gives baseline + 5 and
                    // tier 1 gives baseline + 61.
                    engine.clipRect(0, item.baseline + 5 + (9 - assets.tier) * 7, 0, 0);
                    engine.drawSprite(9, item.lineHeight + 13,
                            item.baseline + 6, 9);
                }


                state.changed = true;
            }
        }
    }


    private void handleShopMenu(int index, int keys) {
        ShapeData item = state.items[index];


        if (keys == KEY_SPACE) {
            state.tracing = true;
            engine.ensureLoaded(NPC_SHOP_BACKDROP);
            engine.loadGlyph(29, true);
            engine.loadGlyph(25, true);
            chunkBuffer.show(engine, buffer[7], buffer[8], buffer[9]);


            for (int idx = 0; idx < 10; idx++)
                levels[idx] = idx <= 6 ? 0 : -1;


            levels[7] = assets.capacity;

            // index of the record with the highest score
            int bestRecord = 0;
            // Starting at -1 lets a record with score 0 win. Ties keep the earlier record, and
            // with no records the result is 0.
            int bestScore = -1;
            for (int i = 0; i < assets.count; i++) {
                if (assets.records[i].score > bestScore) {
                    bestRecord = i;
                    bestScore = assets.records[i].score;
                }
            }
            levels[8] = bestRecord;

            // tally the choices of all records and keep the three most frequent
            int[][] tally = new int[4][40];
            for (int i = 0; i < assets.count; i++) {
                for (int k = 0; k < 4; k++) {
                    tally[k][assets.records[i].choices[k]]++;
                }
            }
            int first = 0;
            int second = 0;
            int third = 0;
            int found = 0;
            // Cells are encoded as row * 40 + col, so row 2, col 5 gives 85. The comparisons are
            // strict, so on a tie the earlier cell wins and empty cells are never taken. Slots
            // that no cell reaches keep the values from an earlier call.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 40; col++) {
                    if (tally[row][col] > first) {
                        third = second;
                        second = first;
                        first = tally[row][col];
                        bestIndices[2] = bestIndices[1];
                        bestIndices[1] = bestIndices[0];
                        bestIndices[0] = row * 40 + col;
                        found++;
                    } else if (tally[row][col] > second) {
                        third = second;
                        second = tally[row][col];
                        bestIndices[2] = bestIndices[1];
                        bestIndices[1] = row * 40 + col;
                        found++;
                    } else if (tally[row][col] > third) {
                        third = tally[row][col];
                        bestIndices[2] = row * 40 + col;
                        found++;
                    }
                }
            }
            // found counts every promotion into the top three, not distinct cells, so it can pass
            // 3.
            if (found > 3)
                found = 3;
            levels[9] = found;
            direction = 0;


            // cursor.value starts at the RIGHT threshold of 15, and step starts at 6. The first
            // RIGHT therefore moves straight to step 7.
            cursor.value = 15;
            cursor.offset = 70;
            fadeLevel = 65;
            baseline = engine.height - 18;
            step = 6;


            beginPhase(levels[8]);
            return;
        }


        if (keys == KEY_ESCAPE) {
            state.tracing = false;
            reset();
            engine.buffer.stopAll();


            engine.releaseLayer(NPC_SHOP_BACKDROP);
            engine.releaseGlyph(29);
            engine.releaseGlyph(25);


            chunkBuffer.hide(engine);
            return;
        }


        if (keys == KEY_RIGHT) {
            if (cursor.value >= 15) {
                // The next step waits until no effect in engine.buffer is still active. Steps 7, 8
                // and 9 each start one effect, and each following step slides the cursor in from
                // -width / 2.
                if (step < 10 && engine.buffer.countActive() == 0) {
                    step++;
                    if (step < 10) {
                        if (step == 7)
                            engine.buffer.play(150, 75, 3, 100, 1);
                        else if (step == 8)
                            engine.buffer.play(110, 100, 3, 100, 1);
                        else if (step == 9)
                            engine.buffer.play(100, 150, 3, 100, 1);
                        cursor.value = -engine.width / 2;
                    }
                }
            } else {
                cursor.value = quantizeTick(cursor.value, 15, 3);
            }


            // After the last step, each RIGHT has about a 10% chance to add an effect, up to 5
            // active at once. Positions keep 20 pixels off the sides, 60 off the top and 40 off
            // the bottom.
            if (step == 10 && engine.buffer.countActive() < 5
                    && engine.randomBelow(100) < 10) {
                engine.buffer.play(engine.randomInRange(20, engine.width - 20),
                        engine.randomInRange(60, engine.height - 40), 3, 100, 1);
            }


            engine.buffer.advance(state.stepSize);


            // This is the same mask test as in the spell menu, but the step uses the size of font
            // 132.
            int key = engine.styleFlags & 8323;
            if ((direction & 1) == 1
                    && (key == 1 || key == 128))
                cursor.offset += engine.getFontSize(132);
            if ((direction & 2) == 2
                    && (key == 2 || key == 8192))
                cursor.offset -= engine.getFontSize(132);


            return;
        }


        if (keys == KEY_DOWN) {
            // With direction 0 bit 4 of minY is set. Otherwise bit 4 is cleared with offset
            // zeroed, and kerning takes 1 for direction 2, 2 for direction 1, and 0 for any other
            // value.
            if (item.width == 17) {
                if (direction == 0) {
                    int yes = 4;
                    item.minY |= yes;
                } else {
                    int yes = 4;
                    if ((item.minY & yes) == yes) {
                        item.minY &= ~yes;
                        item.offset = 0;
                    }


                    if (direction == 2)
                        item.kerning = 1;
                    else if (direction == 1)
                        item.kerning = 2;
                    else
                        item.kerning = 0;
                }
                return;
            }
        } else if (keys == KEY_PAGE_UP) {
            if (item.width == 151) {
                engine.buffer.draw(engine);
                chunkBuffer.drawButtons(engine, engine.width - 8, engine.height - 19, 32);
                if (state.mode == 4 || state.mode == 8)
                    drawOptions(cursor.value, cursor.offset, 15);
            }
        }
    }


    /**
     * This returns the first position among the first slotCount ids that matches.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < assets.slotCount; i++) {
            if (assets.slotIds[i] == id) {
                return i;
            }
        }
        return -1;  // Not found
    }


    private void resetKeys() {
        // -1 and -2 are the empty markers for these fields.
        currentKey = -1;
        entryIndex = -2;
        for (int idx = 0; idx < 4; idx++) {
            counts[idx] = 0;
            buttonStates[idx] = -1;
            counts2[idx] = -1;
        }
        lastY = 2;
    }


    /**
     * A tier outside 3..10 leaves activeIndex unchanged, so the previous message is loaded and
     * started again. The same holds for ranks in showRankMessage.
     */
    private void showTierMessage(int tier) {
        switch (tier) {
            case 3:
                activeIndex = 619;
                break;
            case 4:
                activeIndex = 624;
                break;
            case 5:
                activeIndex = 630;
                break;
            case 6:
                activeIndex = 637;
                break;
            case 7:
                activeIndex = 642;
                break;
            case 8:
                activeIndex = 646;
                break;
            case 9:
                activeIndex = 651;
                break;
            case 10:
                activeIndex = 661;
                break;
        }
        engine.ensureLoaded(activeIndex);
        start(activeIndex, -1);
    }


    private void showRankMessage(int rank) {
        switch (rank) {
            case 3:
                activeIndex = 662;
                break;
            case 4:
                activeIndex = 666;
                break;
            case 5:
            case 6:
                // Ranks 5 and 6 pick their message from the current tier instead.
                if (assets.tier < 5)
                    activeIndex = 669;
                else
                    activeIndex = 672;
                break;
            case 7:
            case 8:
                activeIndex = 676;
                break;
            case 9:
                activeIndex = 695;
                break;
            case 10:
                activeIndex = 698;
                break;
        }
        engine.ensureLoaded(activeIndex);
        start(activeIndex, -1);
    }


    /**
     * colorTable[0] holds the entry count, and the entries sit at 1..count. A count of 0 or less
     * always gives false, and a count over 255 runs past the table.
     */
    private boolean isEnabled(int value) {
        for (int i = 1; i <= colorTable[0]; i++)
            if (value == colorTable[i])
                return true;
        return false;
    }
}
