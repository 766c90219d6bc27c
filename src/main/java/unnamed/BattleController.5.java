package unnamed;

public final class BattleController {

    public FontRenderer engine;
    public GlyphHinter state;
    Roster assets;
    private ThemePalette chunkBuffer;
    private ItemMenu channelState;
    private ColumnSelector cameraConfig;
    ProgressMeter bonusTimer;
    private BattleController2 combat;
    ClubScene hud;
    private boolean running;
    int animStep;
    boolean bonusPending;
    private boolean dirty2;
    int[] buffer2 = new int[4];
    int[] counts = new int[4];
    private int[] indices = new int[4];
    int activeTracks;
    int lastY;
    int[] channelVolumes = new int[4];
    private Unit[] backupSlots = new Unit[11];
    int entryIndex;
    int currentKey;
    private int keyState;
    private int lastSelection;
    int[] buttonStates = new int[4];
    int[] counts2 = new int[4];
    private int[] bufferIndices = new int[6];
    int[][] costs = new int[4][40];
    private int[] charWidths = new int[13];
    private int cooldown;
    private int cursor3;
    private int elapsed;
    private int rotation;
    private int caseMode;
    private int charge;
    private int blinkTimer;
    int accumulator = 0;
    private int flashTimer = 0;
    int currentIndex = 0;
    private int activeIndex;
    private int baseY;
    private int dropX;
    private boolean canScroll;
    int phase;
    int depth;
    private boolean animating;
    private int[] colorTable = new int[256];
    private int[] colorTable2 = new int[10];
    DataBlock[] audioBuffers = new DataBlock[1];
    /**
     * Indexed only with values masked to 0..255.
     */
    int[] sinTable = new int[256];
    int[] cosTable = new int[256];
    private int[] levels = new int[10];
    int controlMask;
    boolean dirty = false;

    // Handles an event for the item at the given index: sets up, advances or ends
    // the bonus round, draws the item and updates its button state.
    private void handleEvent2(int itemIndex, int event) {
        // The tag is read before the event is checked, so state.items must hold itemIndex for
        // every event.
        ShapeData tag = state.items[itemIndex];

        if(event == 4) {
            state.tracing = true;
            ProgressMeter tr = bonusTimer;
            FontRenderer gfx = engine;
            BattleController manager = this;

            gfx.ensureLoaded(723);

            gfx.loadGlyph(28, true);

            gfx.loadGlyph(113, false);

            // A visible meter is only hidden, keeping the per-slot values from the last round.
            // Otherwise all four slots are rebuilt.
            if(tr.visible == true)
                tr.visible = false;
            else {
                tr.bonusTimer = 0;
                tr.left = 0;
                tr.focus = 0;
                for (int a = 0; a < 4; a++) {
                    if (a == 0) {
                        manager.buffer2[0] = manager.counts2[0];
                    } else {
                        manager.buffer2[a] = -1;
                    }

                    manager.counts[a] = manager.buttonStates[a];
                    int wins = manager.costs[a][manager.counts2[a]];
                    wins--;
                    // slotY is (cost - 1) * 50 + 100, so a cost of 3 gives 200, and focus sums
                    // this over the four slots. Rows of costs hold 40 entries, so counts2 values
                    // must stay below 40.
                    tr.slotY[a] = wins * 50 + 100;
                    tr.slotWeight[a] = 0;
                    tr.focus += tr.slotY[a];
                    tr.slotX[a] = 0;
                }

                tr.average = 0;
                tr.selected = 0;
                tr.total = tr.selected;

                if (manager.assets.levels[3] > 0) {
                    // Both offsets take -15 percent of levels[3], truncated toward zero: 40 gives
                    // -6, and 50 gives -7.
                    tr.offsets[0] = -15 * manager.assets.levels[3] / 100;
                    tr.offsets[1] = -15 * manager.assets.levels[3] / 100;
                }

            }

            tr.active = false;
            tr.dirty = false;
            tr.locked = false;
            tr.offsetA = 0;
            tr.repeatCount = 0;
            tr.offsetB = 0;
            tr.streak = 0;
            tr.delay = 0;
            tr.flashTimer = 0;
            tr.state = 0;
            tr.updateOffset(manager, 0, 128);
            tr.top = 1;
            // With level 0 every entry passes the magnitude test when notes are drawn. With 1000,
            // only entries of magnitude 1000 or more, or with yTable 1, are shown.
            tr.level = manager.phase == 3 && manager.depth <= 1 ? 0 : 1000;
            tr.lastTrack = -1;
            manager.writeSong(false);
            tr.drawIndicator(manager, gfx, tr.selected);
            activeTracks = 0;
        } else if(event == 16) {
            state.tracing = false;
            reset();
            ProgressMeter timer = bonusTimer;
            FontRenderer gfx = engine;
            timer.recomputeTotals();
            gfx.buffer.flush();
            // Undoes the loads made for event 4, and also releases glyph 115.
            gfx.unloadGlyph(723);
            gfx.releaseGlyph(28);
            gfx.releaseGlyph(113);
            gfx.releaseGlyph(115);
        } else if(event == 8) {
            ProgressMeter slot = bonusTimer;
            FontRenderer gfx = engine;
            int diff = state.stepSize;
            BattleController manager = this;
            // Both timers drop by the step size, passed through FontRenderer.max with 0.
            slot.delay = FontRenderer.max(slot.delay - diff, 0);
            slot.flashTimer = FontRenderer.max(slot.flashTimer - diff, 0);
            boolean goon = true;
            boolean done;

            // slot.top runs 1, then 2, then 3, then back to 1 for the next slot. State 3 ends the
            // round once total reaches 4.
            switch(slot.top) {
            case 1:
                done = slot.updateOffset(manager, diff, 192);
                if(done) {
                    done = slot.advanceCounter(diff, 2);
                    if(done) {
                        slot.left = 0;
                        manager.activeTracks = 0;
                        // Marks the selected slot as played; selected 2 sets the bit of value 4.
                        slot.bonusTimer |= (1<<slot.selected);

                        slot.top = 2;
                        // animStep restarts from this slot's barLimit, and states 2 and 3 both
                        // test it against 1000.
                        manager.animStep = slot.barLimit[slot.selected];
                        slot.offsets[4] = 5;
                        gfx.buffer.flush();
                    }
                }
                break;

            case 2:
                if(gfx.hasStyle(1040) == true) {
                    manager.activeTracks = slot.count;

                    if(manager.activeTracks == 294) {
                        // Reached only when activeTracks is 294. The chunk is written only when
                        // both boldFlag and vibrationEnabled are set.
                        gfx.vibrate(200);

                        BattleController self = this;
                        FontRenderer g2 = gfx;
                        if(g2.boldFlag == true) {
                            byte[] data = self.audioBuffers[0].bytes;
                            int size = self.audioBuffers[0].size;
                            int chan = 1;

                            FontRenderer g3 = g2;

                            if(g3.vibrationEnabled == true)
                                g3.platform.writeChunk(data, size, chan);
                        }
                        gfx.buffer.addSprite(slot.tick+slot.icons[slot.selected].value, slot.mood+slot.icons[slot.selected].offset, 1, 50, 1);
                    }
                    else {
                        if(slot.dirty == true && slot.locked == false)
                            manager.activeTracks = 295;

                        slot.active=true;
                        int[] xtable = slot.xTable;
                        int phaseIdx = slot.phase;
                        xtable[phaseIdx] = -xtable[phaseIdx];
                        // Negating 0 leaves 0, so the entry is forced to -1 to make it negative.
                        // Negative entries fail the xTable check when notes are drawn.
                        if (slot.xTable[slot.phase] == 0)
                            slot.xTable[slot.phase] = -1;

                        gfx.buffer.addSprite(slot.tick+slot.icons[slot.selected].value, slot.mood+slot.icons[slot.selected].offset, 0, 50, 1);
                        gfx.buffer.addSprite(slot.tick+slot.icons[slot.selected].value, slot.mood+slot.icons[slot.selected].offset, 2, 50, 1);
                    }
                }

                // State 2 reaches state 3 in three ways: animStep above 1000 with no pending
                // bonus, the 0x4000 control input below, or a pending bonus once left is at least
                // 255 and flashTimer is 0. Each path applies the bonus with levels[0] and sets
                // total to selected + 1.
                if (manager.animStep > 1000 && manager.bonusPending == false) {
                    slot.applyBonus(gfx, manager.assets.levels[0]);
                    manager.reset();
                    slot.total = slot.selected+1;
                    slot.top = 3;
                }
                else if(slot.dirty == true) {
                    if(slot.active == true) {
                        if(slot.count >= 296) {
                            slot.updateTrack(manager, 295);
                            int[] xtable = slot.xTable;
                            int phaseIdx = slot.phase;
                            xtable[phaseIdx] = -xtable[phaseIdx];
                            gfx.buffer.addSprite(slot.tick+slot.icons[slot.selected].value, slot.mood+slot.icons[slot.selected].offset, 0, 25, 1);
                        }
                    }
                    else {
                        slot.updateTrack(manager, 0);
                        gfx.vibrate(50);
                        gfx.buffer.addSprite(slot.tick+slot.icons[slot.selected].value, slot.mood+slot.icons[slot.selected].offset, 1, 50, 1);
                    }
                }
                else {
                    // Acts only when hasStyle reports the 0x4000 bit of controlMask; the if branch
                    // itself is empty.
                    if(gfx.hasStyle(manager.controlMask & 0x4000) == false);
                    else {
                        slot.streak = 0;
                        slot.bonusTimer |= (1<<slot.selected);

                        slot.left = gfx.randomInRange(0,300);
                        slot.applyBonus(gfx, manager.assets.levels[0]);
                        manager.reset();
                        slot.total = slot.selected+1;
                        slot.top = 3;
                        // Zeroing animStep makes state 3 wait until animStep is above 1000 again.
                        manager.animStep = 0;
                    }
                }

                if (manager.bonusPending == true) {
                    if(slot.left >= 255)
                        if(slot.flashTimer == 0) {
                            slot.applyBonus(gfx, manager.assets.levels[0]);
                            manager.reset();
                            slot.total = slot.selected+1;
                            slot.top = 3;
                        }
                }

                break;

            case 3:
                done = slot.advanceCounter(diff, 0);
                if(done) {
                    done = slot.updateOffset(manager, diff, 128);
                    if(done) {
                        if (manager.animStep > 1000) {
                            // total is selected + 1, so 4 means the last of the four slots is
                            // done. goon false then leads to state.step(15).
                            if(slot.total == 4)
                                goon = false;
                            else {
                                // The next slot follows the last finished one, and its buffer2
                                // entry is refreshed from counts2 before the song is rewritten.
                                slot.selected = slot.total;
                                slot.drawIndicator(manager, gfx, slot.selected);
                                slot.top = 1;
                                manager.buffer2[slot.selected] = manager.counts2[slot.selected];
                                manager.writeSong(false);
                            }
                        }
                    }
                }
                break;

            default:
                break;
            }

            if(goon == false)
                state.step(15);
        }
        else if(event == 2) {
            if(tag.width == 102) {
                ProgressMeter slot = bonusTimer;
                FontRenderer gfx = engine;
                short sx = tag.lineHeight;
                short sy = tag.baseline;
                // The dial origin is kept on the meter. The event-8 sprites and the tag-109 flash
                // are placed relative to it.
                slot.tick = sx;
                slot.mood = sy;
                if(slot.top == 2) {
                    int bx = 0, by = 0;
                    int x2 = 0, y2 = 147;
                    int index = 0;
                    int sa2 = 0;

                    gfx.fillBox(sx + slot.pointerX + 39, sy + slot.pointerY + 35, 46, 46, slot.pattern[slot.lastTrack], slot.pattern[slot.lastTrack]);
                    // blink alternates between 0 and 1 every blinkPeriods[selected] units of
                    // animStep. A period of 250 with animStep 600 gives 2 % 2 = 0. The period must
                    // be nonzero.
                    int blink = FontRenderer.abs(animStep) / slot.blinkPeriods[slot.selected] % 2;
                    gfx.drawImage(103, sx + slot.pointerX, sy + slot.pointerY, 9);
                    gfx.drawGlyphCentered(104, blink, 2, sx + 70-70, sy + 72-60, 9);

                    int[] somepos = slot.xTable;
                    final int low = 20;

                    int select = slot.selected;
                    final int othermax = slot.barTop[select];
                    final int radius = slot.barWidth[select];
                    final int frames = slot.barColor[select];
                    final int othermin = slot.barHeight[select];
                    final int speed = slot.barShade[select];

                    int ii = slot.gap;
                    final int end = slot.hoverIndex;
                    // pairs of marked entries form the ends of a selection box
                    while(ii < end) {
                        // Position along the dial is 20 + (entry - animStep) / 20, so an entry of
                        // 1400 at animStep 1000 lands at 40. Entries within 19 of animStep all
                        // give 20, since integer division truncates toward zero.
                        int offset = low + (FontRenderer.abs(somepos[ii++]) - animStep) / low;
                        if(offset < othermax) {
                            if(offset - low >= 0 && somepos[ii-1] > 0) {
                                if(slot.yTable[ii-1] >= 2) {
                                    if((index & 1) == 0) {
                                        int value = somepos[ii-2];
                                        // A start entry below 1000 in magnitude cannot open a box,
                                        // so its yTable mark is cleared and the loop moves on.
                                        if(FontRenderer.abs(value) < 1000) {
                                            slot.yTable[ii-2] = 0;
                                            continue;
                                        }
                                        sa2 = value;
                                        int pos = low + (FontRenderer.abs(value) - animStep) / low;
                                        pos -= low;
                                        int span = othermax - low;
                                        int half = span / 2;
                                        // Angle index into the 256-entry tables is pos * 192 /
                                        // span minus othermin, masked to 0..255 so negative values
                                        // wrap. With pos 40 and span 80 that is 96 - othermin.
                                        int sa = (pos * 192 / span - othermin) & 0xff;
                                        // The radius shrinks toward both ends of the span: at pos
                                        // equal to half, amp is the full radius, and at pos 0 it
                                        // is radius - 5. Start points use a fixed 5 where end
                                        // points and notes use frames.
                                        int amp = radius - (half - FontRenderer.abs(pos - half)) * 5 / half;
                                        if(pos >= 0) {
                                            // The table product is shifted right 16 bits, so table
                                            // entries act as fractions of 65536. (70, 72) is the
                                            // dial centre relative to sx, sy.
                                            x2 = 70 + (cosTable[sa] * amp >> 16);
                                            y2 = 72 - (sinTable[sa] * amp >> 16);
                                        } else {
                                            x2 = slot.icons[slot.selected].value;
                                            y2 = slot.icons[slot.selected].offset;
                                        }
                                        index++;
                                    }
                                    int pos = low + (FontRenderer.abs(somepos[ii-1]) - animStep) / low;
                                    pos -= low;
                                    int span = othermax - low;
                                    int half = span / 2;
                                    int sa = (pos * 192 / span - othermin) & 0xff;
                                    int amp = radius - (half - FontRenderer.abs(pos - half)) * frames / half;
                                    bx = 70 + (cosTable[sa] * amp >> 16);
                                    by = 72 - (sinTable[sa] * amp >> 16);
                                    continue;
                                }
                                if((index & 1) == 1) {
                                    ProgressMeter.drawSelectionBox(
                                        gfx,
                                        x2,
                                        y2,
                                        bx,
                                        by,
                                        sx,
                                        sy,
                                        radius,
                                        slot.dirty == true && slot.active == true && sa2 - animStep <= 200
                                    );
                                    index++;
                                }
                            }
                            continue;
                        }
                        // The first entry past othermax ends the pass. If it closes a box, the end
                        // is pinned at the dial bottom (70, radius + 72), and the start is still
                        // computed and marked with yTable 1.
                        if(slot.yTable[ii-1] >= 2) {
                            bx = 70;
                            by = radius + 72;
                            if((index & 1) == 0 && ii - 1 != slot.gap) {
                                int value = somepos[ii-2];
                                if(FontRenderer.abs(value) < 1000) {
                                    slot.yTable[ii-2] = 0;
                                } else {
                                    sa2 = value;
                                    int pos = low + (FontRenderer.abs(value) - animStep) / low;
                                    pos -= low;
                                    int span = othermax - low;
                                    int half = span / 2;
                                    int sa = (pos * 192 / span - othermin) & 0xff;
                                    int amp = radius - (half - FontRenderer.abs(pos - half)) * 5 / half;
                                    if(pos >= 0) {
                                        x2 = 70 + (cosTable[sa] * amp >> 16);
                                        y2 = 72 - (sinTable[sa] * amp >> 16);
                                    } else {
                                        x2 = slot.icons[slot.selected].value;
                                        y2 = slot.icons[slot.selected].offset;
                                    }
                                    index++;
                                    slot.yTable[ii-2] = 1;
                                }
                            }
                        }
                        break;
                    }
                    // A box still open when the loop stops is drawn here.
                    if((index & 1) == 1) {
                        ProgressMeter.drawSelectionBox(
                            gfx,
                            x2,
                            y2,
                            bx,
                            by,
                            sx,
                            sy,
                            radius,
                            slot.dirty == true && slot.active == true && sa2 - animStep <= 200
                        );

                    }
                    gfx.clipRect(0, 0, 0, 0);

                    ii = slot.gap;
                    while(ii < end) {
                        int value = somepos[ii++];
                        int offset = low + (FontRenderer.abs(value) - animStep) / low;
                        // The walk stops at the first entry past othermax, so entries are expected
                        // in ascending order of magnitude.
                        if(offset >= othermax)
                            break;
                        if(offset < speed) {
                            // Entries below speed are dropped for good by moving gap forward, so
                            // later passes start after them.
                            slot.gap++;
                            continue;
                        }
                        if(slot.xTable[ii-1] >= 0
                                && (slot.yTable[ii-1] != 2 && (FontRenderer.abs(value) >= slot.level || slot.yTable[ii-1] == 1))) {
                            offset -= low;
                            int span = othermax - low;
                            int half = span / 2;
                            int sa = (offset * 192 / span - othermin) & 0xff;
                            int amp = radius - (half - FontRenderer.abs(offset - half)) * frames / half;
                            // Negative entries, and those more than 10 past the line, use frame 1
                            // and are drawn with glyph 114 instead of 113.
                            int frame = offset >= -10 && value >= 0 ? 0 : 1;
                            int gx = 70 + (cosTable[sa] * amp >> 16);
                            int gy = 72 - (sinTable[sa] * amp >> 16);
                            gfx.drawGlyphAt(frame + 113, slot.lastTrack, 6, sx + gx, sy + gy, frame, 18);
                        }
                    }

                    gfx.buffer.render(gfx);

                    gfx.drawImage(105, sx + 70-29, sy + 72+23, 9);

                    gfx.drawGlyphCentered(106, slot.offsetA, 3, sx + 70+36, sy + 72-69, 9);
                    y2 = animStep;
                    y2 = FontRenderer.abs(y2);
                    // Cycles through 12 frames, one per 100 units of animStep: 2350 gives 23 % 12
                    // = 11.
                    y2 = (y2/100)%12;
                    gfx.drawGlyphCentered(112, y2, 12, sx + slot.icons[slot.selected].value, sy + slot.icons[slot.selected].offset, 18);

                    gfx.clipRect(0, 0, 0, 0);
                }
                else {
                    gfx.drawGlyphCentered(104, 0, 2, sx + 70-70, sy + 72-60, 9);

                    gfx.fillBox(sx + slot.pointerX + 39, sy + slot.pointerY + 35, 46, 46, slot.pattern[slot.lastTrack], slot.pattern[slot.lastTrack]);

                    gfx.drawImage(103, sx + slot.pointerX, sy + slot.pointerY, 9);

                    gfx.drawGlyphCentered(106, slot.offsetA, 3, sx + 70+36, sy + 72-69, 9);

                    gfx.drawImage(105, sx + 70-29, sy + 72+23, 9);
                }
            }
            else if(tag.width == 109) {
                ProgressMeter meter = bonusTimer;
                FontRenderer gfx = engine;
                short sx = tag.lineHeight;
                short sy = tag.baseline;
                int offsetY = sy + 9;
                if (meter.total < 4)
                {
                    int k = 6;
                    if (meter.flashTimer > 0)
                    {
                        // Shown for the first 200 units of each 400 while flashTimer counts down.
                        if (meter.flashTimer / 200 % 2 == 0)
                            k += + meter.state;
                    }
                    gfx.drawGlyphCentered(108, k, 9, sx + 6 + meter.total*6, offsetY, 9);
                }

                // channelVolumes[lastY] must be nonzero. A value of 120 gives 500, and aux then
                // counts from 10 down to 1 over each 500 units: a remainder of 250 gives 5.
                int bpm = 60000/channelVolumes[lastY];
                int aux = animStep % bpm;
                aux = 10 - (aux*10/bpm);

                for (int i = 0; i < 4; i++) {
                    // Outside state 2 the bars use a fixed 10 and do not pulse.
                    if (meter.top != 2)
                        aux = 10;

                    int offset = 61 - (meter.slotX[i]+aux);

                    // A bar is drawn only when slotX + aux is above 0, and it is clipped to that
                    // height.
                    if (61 - offset > 0) {
                        int jk = bucketIndex(counts2[i]);
                        // The slot at index total uses glyph 108, the others 107.
                        int frame = 107+((i == meter.total) ? 1 : 0);
                        gfx.clipRect(0, offsetY+10 + offset, gfx.width, 61 - offset);
                        gfx.drawGlyphCentered(frame, jk, 9, sx + 6 + i * 6, offsetY, 9);
                    }
                }

                gfx.clipRect(0, 0, 0, 0);

                if (meter.streak >= 2) {
                    gfx.setFont(132);
                    // The text id is 299 for a streak of 2.
                    gfx.drawText(299+meter.streak-2, sx + 17, sy + 108, 0xFFFFFF, 18);
                }

                if (meter.delay > 0) {

                    // The text rises as delay runs down: 2000 puts it at 100, 1000 at 85.
                    int sa = 70 + 30 * meter.delay / 2000;

                    gfx.setFont(130);
                    gfx.drawText(299+meter.stage, sx + 17, sy + sa, 0xFFFFFF, 18);
                }

                if (meter.flashTimer > 0) {
                    if (meter.flashTimer / 200 % 2 == 0)
                        gfx.drawGlyphCentered(28, meter.state, 3, meter.tick + 70, meter.mood + 72+2, 18);
                }
            }
            else if(tag.width == 111) {
                ProgressMeter meter = bonusTimer;
                FontRenderer gfx = engine;
                Roster sets = assets;
                short sy = tag.baseline;
                if (meter.top == 2) {
                    int tag2 = meter.selected;
                    gfx.setFont(132);
                    // There are four block entries per group id, one per slot: group 3 in slot 1
                    // gives 13, read at block 736.
                    int fr = sets.groupIds[tag2][counts[tag2]]<<2;
                    fr += tag2;

                    gfx.platform.setColors(gfx.blocks[952], gfx.blocks[883], gfx.blocks[fr + 723]);
                    gfx.drawText(952, gfx.width/2-17, sy + 14, 0xFFFFFF, 18);
                }
            }
        }
        else if(event == 1) {
            if (tag.width == 305) {
                switch(bonusTimer.top)
                {
                default:
                    tag.frame = 0;
                    break;
                case 1:
                    return;
                }
            }
            else if (tag.width == 287) {
                switch(bonusTimer.top)
                {
                default:
                    tag.kerning = 0;
                    break;
                case 1:
                    int auxx = 305 + bonusTimer.selected;
                    if (tag.kerning != auxx - tag.width) {
                        // kerning holds the target id minus tag.width as a byte, so width 287 with
                        // selected 2 gives 20. minY and offset change only when the target
                        // changes.
                        tag.kerning = (byte)(auxx - tag.width);
                        tag.offset = 0;
                        tag.minY &= ~4;
                        tag.minY |= 0x10;
                        return;
                    }

                    return;
                case 2:
                    if (activeTracks != 0) {
                        // activeTracks is consumed and reset to 0 here, so each value reaches
                        // updateTrack once. A value of 295 gives kerning 8.
                        tag.kerning = (byte)(activeTracks - tag.width);
                        bonusTimer.updateTrack(this, activeTracks);
                        tag.frame = 0;
                        tag.offset = 500;
                        tag.minY &= ~4;
                        tag.minY |= 0x10;
                        activeTracks = 0;
                        return;
                    }

                    // The 500 offset set above counts down by stepSize. Reaching 0 breaks out of
                    // the switch and sets minY bit 4 below.
                    if(tag.offset != 0 && tag.frame == 0) {
                        tag.offset -= state.stepSize;
                        if (tag.offset <= 0) {
                            tag.offset = 0;
                            break;
                        }
                    }
                    return;
                case 3:
                    // For width 287 this is 6.
                    int frame = 293 - tag.width;

                    if (tag.kerning >= frame) {
                        // left, up to 300, maps to 0..5: 300 gives 100 / 17 = 5, and 150 gives 2.
                        tag.kerning = (byte)((bonusTimer.left * 100 / 300) / 17);
                        tag.frame = 4;
                        tag.offset = 0;
                        tag.minY &= ~4;
                        tag.minY |= 0x10;
                        return;
                    }

                    return;
                }
            }
            else if (tag.minX != 1)
                return;
            else if (bonusTimer.top == 1 && bonusTimer.bonusTimer == 15) {
                tag.minY &= ~4;
                return;
            }

            // Reached when a 305 or 287 switch breaks out (an unlisted state, or the state-2
            // countdown hitting zero), and for minX 1 tags not caught above.
            tag.minY |= 4;
        }
    }
}
