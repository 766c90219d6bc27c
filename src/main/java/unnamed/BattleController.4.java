package unnamed;

public final class BattleController {
    public Renderer engine;
    public GlyphHinter state;
    LevelData assets;
    private ThemePalette chunkBuffer;
    private BattleController2 combat;
    private boolean running;

    int[] buffer = new int[17];
    boolean bonusPending;
    int[] buffer2 = new int[4];
    int activeTracks;

    Unit[] slots = new Unit[11];
    private Unit[] dialogs = new Unit[6];
    private int charge;
    int currentIndex = 0;
    private int activeIndex;
    private int baseY;
    private int dropX;
    private int dropY;
    private int cursorColor;
    private int cursorX;
    private int textWidth;
    private boolean canScroll;
    private int lastIndex;
    int phase;
    private Offset cursor;
    private byte direction;
    private int fadeLevel;
    private int baseline;
    private int step;
    private int[] levels = new int[10];
    private int[] bestIndices = new int[40];
    private int cooldownTicks;
    private int[] pathLength = new int[4];

    final void start(int startIndex, int endIndex) {
        this.engine.ensureLoaded(172);
        this.activeIndex = startIndex;
        if (endIndex == -1) {
            // With -1 the range covers the engine's slots; e.g. start 5 with 3 slots ends at 8.
            this.baseY = this.activeIndex + this.engine.getSlotCount(this.activeIndex);
        } else {
            this.baseY = endIndex;
        }
        this.dropX = 0;
        this.dropY = 0;
        this.lastIndex = 0;
        this.cursorColor = 104;
        if (TextUtil.isReady()) {
            // The width limit is three font sizes when TextUtil is ready and four otherwise; e.g.
            // font size 10 gives 30 or 40.
            this.cursorX = this.engine.getFontSize(132) * 3;
        } else {
            this.cursorX = this.engine.getFontSize(132) << 2;
        }
        int icon = this.resolveIcon(this.activeIndex);
        this.textWidth = this.engine.drawGlyphCentered(icon, 0, 0, 132, 9, this.cursorColor);
        this.canScroll = this.textWidth > this.cursorX;
        this.state.dirty = true;
    }

    final boolean advance() {
        int icon;
        // Text wider than the limit does not advance; dropY gets the negative overflow, e.g. limit
        // 40 and width 60 give -20 (-28 when TextUtil is ready).
        if (this.canScroll) {
            if (TextUtil.isReady()) {
                this.dropY = this.cursorX - this.textWidth - 8;
            } else {
                this.dropY = this.cursorX - this.textWidth;
            }
            return false;
        }
        if (!this.bonusPending && this.state.phase != 14) {
            this.engine.stopPlayers();
        }
        // Past the last index, activeIndex is pinned to baseY and flag 172 from start is cleared;
        // only this path returns true.
        if (this.activeIndex + 1 >= this.baseY) {
            this.activeIndex = this.baseY;
            this.lastIndex = -1;
            this.state.dirty = false;
            this.engine.clearFlag(172);
            return true;
        }
        this.activeIndex += 1;
        this.dropX = 0;
        this.dropY = 0;
        this.lastIndex = 0;
        icon = this.resolveIcon(this.activeIndex);
        this.textWidth = this.engine.drawGlyphCentered(icon, 0, 0, 132, 9, this.cursorColor);
        this.canScroll = this.textWidth > this.cursorX;
        return false;
    }

    private boolean drain() {
        // cooldownTicks is read before the increment and reset at 4, so it only indexes pathLength
        // at 0..3; four hits in a row step state 29, and any miss starts the count over.
        if (this.engine.hasStyle(this.pathLength[this.cooldownTicks++])) {
            if (this.cooldownTicks == 4) {
                this.cooldownTicks = 0;
                this.state.step(29);
            }
            return true;
        }
        this.cooldownTicks = 0;
        return false;
    }

    private void handleEvent(int index, int event) {
        ShapeData item = this.state.items[index];
        if (event == 4) {
            this.state.tracing = true;
            this.engine.ensureLoaded(723);
            this.engine.ensureLoaded(326);
            this.engine.ensureLoaded(184);
            this.engine.loadGlyph(29, true);
            this.chunkBuffer.show(this.engine, this.buffer[7], this.buffer[8], this.buffer[9]);
            for (int i = 0; i < 10; ++i) {
                // Entries 0..6 start at 0 and entries 7..9 start at -1.
                this.levels[i] = i <= 6 ? 0 : -1;
            }
            for (int i = 0; i < 10; ++i) {
                if (i >= 4 && i <= 6) {
                    levels[3] += this.combat.counts[i];
                }
                switch (i) {
                    case 1: 
                    case 2: 
                    case 3: {
                        for (int j = 0; j < this.combat.counts[i]; ++j) {
                            if (!this.assets.placeAny(this, 10)) continue;
                            // levels[4] is the write cursor into bestIndices and counts up from 0,
                            // so successful placements over counts 1, 2, 3, 6 and 9 must total at
                            // most 40.
                            this.bestIndices[levels[4]++] = this.assets.lastPosition;
                        }
                        break;
                    }
                    case 6: {
                        for (int j = 0; j < this.combat.counts[i]; ++j) {
                            if (!this.assets.placeAny(this, 5)) continue;
                            this.bestIndices[levels[4]++] = this.assets.lastPosition;
                        }
                        break;
                    }
                    case 9: {
                        for (int j = 0; j < this.combat.counts[i]; ++j) {
                            if (!this.assets.placeAny(this, -1)) continue;
                            this.bestIndices[levels[4]++] = this.assets.lastPosition;
                        }
                        break;
                    }
                }
            }
            this.assets.headerA += this.combat.progress;
            this.assets.headerB += this.combat.progress;
            this.levels[0] = this.combat.limit;
            this.levels[1] = this.assets.flagByte;
            this.levels[5] = this.combat.progress;
            this.levels[6] = this.assets.headerA;
            // buffer[10] indexes slots here, so it must stay within 0..10.
            int i = this.buffer[10];
            if (this.combat.count >= this.combat.limit) {
                if (i == 4) {
                    this.applyMask(40, 1);
                }
                if (i == 5) {
                    this.applyMask(4, 1);
                }
                if (i == 6) {
                    this.applyMask(16, 1);
                }
                if (i == 10) {
                    this.applyMask(63, 3);
                }
                // Adds the slot's cost, capped at 9, then zeroes it so the cost is consumed.
                this.assets.flagByte = (byte) Renderer.min(this.assets.flagByte + this.slots[i].cost, 9);
                this.slots[i].cost = 0;
                // Slots with either low hitPoints bit set are left unchanged; bit 32 skips the bit
                // changes, but the template copy below still runs.
                if ((this.slots[i].hitPoints & 3) == 0) {
                    if (i == 2) {
                        this.slots[i].hitPoints |= 2;
                        this.buffer[10]++;
                    } else if (i == 9 || i == 10) {
                        this.slots[i].hitPoints |= 2;
                        this.slots[i].hitPoints |= 16;
                    } else {
                        if ((this.slots[i].hitPoints & 32) == 0) {
                            if (i == 7 || i == 8) {
                                if (this.assets.flagByte == 7) {
                                    this.slots[i].hitPoints |= 16;
                                } else {
                                    // XOR with 15 swaps 7 and 8, so buffer[10] turns to the other
                                    // of the two slots.
                                    this.buffer[10] ^= 15;
                                }
                                this.slots[i].hitPoints |= 1;
                            } else if (i == 5 || i == 6) {
                                if (this.assets.flagByte < 5) {
                                    this.slots[i].hitPoints |= 2;
                                } else {
                                    // At flagByte 5 or more, slots 3..6 all get bit 1 in place of
                                    // bit 2.
                                    for (int j = 3; j <= 6; ++j) {
                                        this.slots[j].hitPoints &= ~2;
                                        this.slots[j].hitPoints |= 1;
                                    }
                                }
                                this.slots[i].hitPoints |= 16;
                            } else {
                                this.slots[i].hitPoints |= 16;
                                this.slots[i].hitPoints |= 2;
                            }
                        }
                        // Slots 3..8 take their stats from the matching template
                        int template = i - 3;
                        this.slots[i].options = this.dialogs[template].options;
                        this.slots[i].rank = this.dialogs[template].rank;
                        this.slots[i].cost = this.dialogs[template].cost;
                        for (int j = 0; j < 6; ++j) {
                            this.slots[i].moves[j] = this.dialogs[template].moves[j];
                        }
                        this.slots[i].bounds[0] = this.dialogs[template].bounds[0];
                        this.slots[i].bounds[1] = this.dialogs[template].bounds[1];
                        this.slots[i].speed = this.dialogs[template].speed;
                        this.levels[2] = this.slots[i].flags + 1;
                    }
                }
            }
            for (int j = 3; j <= 8; ++j) {
                if ((this.slots[j].hitPoints & 3) == 0) continue;
                // Each slot 3..8 that still has a low hitPoints bit set sets the trailerByte bit
                // at its flags value.
                this.assets.trailerByte |= 1 << this.slots[j].flags;
            }
            this.assets.writeState(this.engine, this.slots);
            this.direction = 0;
            Offset offset = this.cursor;
            // The cursor starts 10 pixels past the right edge and scrolls left toward the target.
            offset.value = this.engine.width + 10;
            this.cursor.offset = 40;
            // levels[1] still holds flagByte from before the capped addition, so this turns it
            // into the gain; e.g. 3 raised to 7 leaves 4.
            this.levels[1] = this.assets.flagByte - this.levels[1];
            this.step = -1;
            this.fadeLevel = 30;
            this.baseline = this.engine.height - 18;
        } else if (event == 16) {
            // Undoes event 4 by releasing glyph 29 and clearing the three flags it loaded.
            this.state.tracing = false;
            this.chunkBuffer.hide(this.engine);
            this.engine.releaseGlyph(29);
            this.engine.clearFlag(184);
            this.engine.clearFlag(723);
            this.engine.clearFlag(326);
        } else if (event == 256) {
            if (item.minX == 1 && this.buffer[10] == 10 && this.combat.count >= this.combat.limit) {
                item.count = 27;
            }
        } else if (event == 8) {
            if (this.state.mode == 4) {
                // step is -1 only after event 4, so the result sound plays once per showing.
                if (this.step < 0) {
                    if (this.combat.count >= this.combat.limit) {
                        this.engine.playSound(976);
                    } else {
                        this.engine.playSound(975);
                    }
                    this.step = 0;
                }
                int target = this.engine.getGlyphAdvance(11) + 20;
                scroll: {
                    if (this.cursor.value <= target) {
                        // Move on to the next non-empty entry and restart the scroll from the right edge
                        do {
                            // Entries 7..9 start at -1 and any entry at 0 or below is skipped;
                            // once step reaches 10 the scroll stops and the cursor stays where it
                            // is.
                            if (this.step >= 10) {
                                break scroll;
                            }
                            this.step++;
                        } while (this.step >= 10 || this.levels[this.step] <= 0);
                        this.cursor.value = this.engine.width + 10;
                    } else {
                        this.cursor.value = this.quantizeTick(this.cursor.value, target, 3);
                    }
                }
                if (this.phase == 0) {
                    // 0x2083 keeps key bits 1, 2, 128 and 8192; the equality tests act only when
                    // exactly one of the bits for a direction is held.
                    int keys = this.engine.styleFlags & 0x2083;
                    if ((this.direction & 1) == 1 && (keys == 1 || keys == 128)) {
                        this.cursor.offset += this.engine.fontSize;
                    }
                    if ((this.direction & 2) == 2 && (keys == 2 || keys == 8192)) {
                        this.cursor.offset -= this.engine.fontSize;
                    }
                    return;
                }
            }
        } else if (event == 1) {
            if (item.minX == 10) {
                if (this.state.mode == 4) {
                    item.minY &= ~4;
                    return;
                }
            } else if (item.width == 8) {
                // code is capped at 1000, the full scale the bar in event 2 expects.
                item.code = Renderer.min(item.code + this.state.stepSize, 1000);
            } else if (item.width == 17) {
                // With no direction the item is only marked with bit 4; the next event with a
                // direction clears the mark and resets offset.
                if (this.direction == 0) {
                    item.minY |= 4;
                    return;
                }
                if ((item.minY & 4) == 4) {
                    item.minY &= ~4;
                    item.offset = 0;
                }
                if (this.direction == 2) {
                    // Direction 2 maps to kerning 1 and direction 1 maps to kerning 2.
                    item.kerning = 1;
                } else if (this.direction == 1) {
                    item.kerning = 2;
                } else {
                    item.kerning = 0;
                }
            }
        } else if (event == 2) {
            if (item.width == 8) {
                this.chunkBuffer.drawButtons(this.engine, 8, 107, 8);
                if (this.state.mode == 4 || this.state.mode == 8) {
                    this.drawOptions(this.cursor.value, this.cursor.offset, this.engine.getGlyphAdvance(11) + 20);
                }
                if (this.assets.flagByte > 0 && item.lineHeight == item.height) {
                    // flagByte 1 gives 61 and flagByte 9 gives 5, so a higher flagByte narrows the
                    // bar.
                    int barWidth = (9 - this.assets.flagByte) * 7 + 5;
                    // Interpolates from 68 at code 0 to barWidth at code 1000; e.g. flagByte 9
                    // (barWidth 5) with code 500 gives (5 - 68) * 500 / 1000 + 68 = 37.
                    int barOffset = (barWidth - 68) * item.code / 1000 + 68;
                    this.engine.clipRect(0, item.baseline + barOffset, 0, 0);
                    this.engine.drawIcon(9, item.lineHeight + 13, item.baseline + 6, 9);
                }
                this.state.changed = true;
            }
        }
    }

}
