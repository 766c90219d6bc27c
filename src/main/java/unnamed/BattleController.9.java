package unnamed;

public final class BattleController {

    public Renderer engine;
    public GlyphHinter state;
    LevelData assets;
    private ItemMenu channelState;
    private ColumnSelector cameraConfig;
    ProgressMeter bonusTimer;
    private BattleController2 combat;
    /**
     * Entries 10 to 12 hold the selected item code, minIndex and cursor, and writeSeeds is given
     * the first 13 entries.
     */
    int[] buffer = new int[17];
    int animStep;
    /**
     * buffer2 and indices are compared and copied position by position; indices uses -1 for a
     * cleared entry.
     */
    int[] buffer2 = new int[4];
    private int[] indices = new int[4];
    int activeTracks;
    /**
     * slots is indexed by glyph.code, so codes must stay below 11.
     */
    Unit[] slots = new Unit[11];
    private Unit[] backupSlots = new Unit[11];
    int entryIndex;
    int currentKey;
    private int keyState;
    private byte[] chars = new byte[13];
    private byte[] buffer3 = new byte[13];
    private int caseMode;
    private int charge;
    private MenuCursor animator;
    int currentIndex = 0;
    private int activeIndex;
    private int baseY;
    private int dropX;
    private int dropY;
    int phase;
    int depth;
    private int step;
    boolean dirty = false;

    /**
     * Routes a menu event first by phase, then by depth within the phase. kind limits which events
     * a phase accepts, and action picks the branch. Phase 0 ignores every event.
     */
    private boolean handleEvent2(int kind, int index, int action) {
        // Phase 0 returns before state.items[index] is read, so index is not used in that phase.
        if (phase == 0) {
            return false;
        }
        // This check runs before state.items is indexed. drain() is called only when kind and
        // action are both 8 and hasStyle(-1) holds.
        if (kind == 8
                && action == 8
                && engine.hasStyle(-1)
                && drain()) {
            return true;
        }
        // For every nonzero phase, index must be a valid position in state.items. The action 8
        // branches replace glyph with the item under state.cursor.
        ShapeData glyph = state.items[index];
        int k;
        switch (phase) {
            case 1 -> {
                if (kind != 8) {
                    return false;
                }
                switch (depth) {
                    case 0 -> {
                        if (action == 4) {
                            buffer3[0] = 0;
                            assignSlots();
                            engine.ensureLoaded(446);
                            engine.ensureLoaded(465);
                            // slots[2].rank is set to 1 here. Phase 3 and phase 4 reset it to 0 on
                            // their kind 8 paths.
                            slots[2].rank = 1;
                            return false;
                        } else if (action == 256) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                glyph.minY |= 4;
                            } else if (glyph.width == 171) {
                                glyph.minY &= ~4;
                            } else if (glyph.minX == 3) {
                                int code = glyph.code;
                                // glyph.code indexes slots, so it must be 0 to 10. When both
                                // apply, the gold check wins over the hitPoints bit.
                                if (assets.gold < slots[code].rank) {
                                    glyph.width = 158;
                                } else if ((slots[code].hitPoints & 2) == 2) {
                                    glyph.width = 157;
                                }
                            }
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            // buffer[10] keeps the code of the item under the cursor. Depth 7 of
                            // phase 1 maps codes 0 and 1 to counts 11 and 17, and phase 4 depth 0
                            // advances only when the code is 2.
                            buffer[10] = glyph.code;
                            depth++;
                        } else if (action == 1024 && glyph.width == 171) {
                            // With a font size of 20, half is 10, so the box starts at baseline -
                            // 15 with height 51 and ends at baseline + 36. The band is not centred
                            // on the baseline.
                            int half = engine.getFontSize(glyph.ascent) / 2;
                            engine.fillBox(0, glyph.baseline - half - 5, engine.width, (half << 2) + 11, 0, 0);
                        }
                        return true;
                    }
                    case 1 -> {
                        if (action == 1) {
                            if (glyph.width == 171) {
                                glyph.minY |= 4;
                            } else if (glyph.width == 12) {
                                // Bit 4 of minY alternates the step. When set, action 1 starts the
                                // next cue pair and clears the bit. When clear, action 1 waits for
                                // hasStyle(1040) and advance() before depth moves on.
                                if ((glyph.minY & 4) == 4) {
                                    start(465, 467);
                                    glyph.minY &= ~4;
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        start(467, 468);
                                        if (textUtil.isReady()) {
                                            // Both branches place the input 59 to the right of
                                            // lineHeight; only the vertical gap differs. With a
                                            // font size of 16 for 131, y is baseline + 41 here and
                                            // baseline + 57 below.
                                            initTextInput(glyph.lineHeight + 34 + 25, glyph.baseline + 25 + engine.getFontSize(131), 100, 20, 131);
                                        } else {
                                            initTextInput(glyph.lineHeight + 34 + 25, glyph.baseline + 25 + (engine.getFontSize(131) << 1), 100, 20, 131);
                                        }
                                        depth++;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            buffer[10] = glyph.code;
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return true;
                    }
                    case 2 -> {
                        if (action == 1) {
                            if (glyph.width == 12) {
                                handleKeyInput(state.stepSize);
                                if (engine.hasStyle(1040)) {
                                    // The name is committed only when chars holds a non-empty C
                                    // string. Because of the &&, advance() is not called for an
                                    // empty name.
                                    if (ScreenRenderer.cStringLength(chars, 0) > 0 && advance()) {
                                        // The copy into assets.nameBuf runs only after advance()
                                        // succeeds, so a refused step leaves nameBuf as it was.
                                        engine.platform.copyCString(assets.nameBuf, 0, chars, 0);
                                        assets.applyLevel(engine, slots);
                                        depth++;
                                        start(468, 471);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            buffer[10] = glyph.code;
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                            textUtil.paused = true;
                            engine.drawLabel(446 + caseMode, animator.upgradeIndex + animator.levelIndex, animator.tileIndex, 16776960, 36);
                            engine.fillBox(animator.upgradeIndex, animator.tileIndex, animator.levelIndex, animator.scrollOffset, 0, 16777215);
                            drawInputText();
                        }
                        return true;
                    }
                    case 3 -> {
                        if (action == 1) {
                            if (glyph.width == 12) {
                                if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        depth++;
                                        state.step(7);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            buffer[10] = glyph.code;
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return true;
                    }
                    // The arrow-form switch never falls through. An action other than 16 here does
                    // not reach case 5 and ends at the final return false.
                    case 4 -> {
                        if (action == 16) {
                            // These releases pair with the ensureLoaded calls for 446 and 465 made
                            // on action 4 at depths 0 and 5.
                            engine.releaseLock(446);
                            engine.releaseLock(465);
                            depth++;
                            setMenuPosition(phase, depth);
                            return false;
                        }
                    }
                    case 5 -> {
                        if (action == 4) {
                            engine.ensureLoaded(446);
                            engine.ensureLoaded(465);
                            return false;
                        } else if (action == 256) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                glyph.minY |= 4;
                            } else if (glyph.minX == 3) {
                                int code = glyph.code;
                                if (assets.gold < slots[code].rank) {
                                    glyph.width = 158;
                                } else if ((slots[code].hitPoints & 2) == 2) {
                                    glyph.width = 157;
                                }
                            }
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            buffer[10] = glyph.code;
                        } else if (action == 1) {
                            if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    start(471, 474);
                                    glyph.minY &= ~4;
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        start(474, -1);
                                        depth++;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return true;
                    }
                    case 6 -> {
                        if (action == 16) {
                            engine.releaseLock(446);
                            engine.releaseLock(465);
                            return false;
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            buffer[10] = glyph.code;
                        } else if (action == 1) {
                            if (glyph.width == 12) {
                                if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        glyph.minY |= 4;
                                        depth++;
                                        setMenuPosition(phase, depth);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return true;
                    }
                    // Actions other than 16, 1 and 64 leave both the inner and outer switch and
                    // end at the final return false.
                    case 7 -> {
                        if (action == 16) {
                            engine.releaseLock(446);
                            engine.releaseLock(465);
                            // Only a fallback of 11 moves on to phase 2. Any other value leaves
                            // phase and depth as they are.
                            if (state.fallback == 11) {
                                setMenuPosition(2, 0);
                            }
                            return false;
                        } else if (action == 1) {
                            if (glyph.minX == 2) {
                                glyph.minY &= ~4;
                            }
                            return false;
                        } else if (action == 64 && glyph.minX == 1) {
                            // buffer[11] and buffer[12] must be filled before writeSeeds, which is
                            // given the first 13 entries. Entries 13 to 16 are not passed.
                            buffer[12] = state.cursor;
                            buffer[11] = state.minIndex;
                            engine.writeSeeds(buffer, 13);
                            // Codes other than 0 and 1 leave glyph.count unchanged.
                            if (buffer[10] == 0) {
                                glyph.count = 11;
                            } else if (buffer[10] == 1) {
                                glyph.count = 17;
                            }
                            return true;
                        }
                    }
                }
            }
            case 2 -> {
                // Phase 2 handles only kind 11. A kind 8 event sends the menu back to phase 1,
                // depth 7.
                if (kind != 11) {
                    if (kind == 8) {
                        setMenuPosition(1, 7);
                    }
                    return false;
                }
                // Re-entering rewinds an unfinished step. Depth 1 returns to 0 with keys reset,
                // and depth 3 returns to 2 with the stored indices cleared to -1. Depth 0 also
                // resets keys, and depth 2 is kept.
                if (action == 4) {
                    engine.ensureLoaded(475);
                    if (depth == 0) {
                        resetKeys();
                    }
                    switch (depth) {
                        case 1 -> {
                            depth = 0;
                            resetKeys();
                        }
                        case 3 -> {
                            depth = 2;
                            for (k = 0; k < 4; k++) {
                                indices[k] = -1;
                            }
                        }
                    }
                } else if (action == 16) {
                    engine.releaseLock(475);
                    if (state.fallback == 14) {
                        setMenuPosition(3, 0);
                    }
                } else if (action == 8) {
                    if (depth != 2) {
                        engine.resetState();
                    }
                } else if (action == 1) {
                    if (glyph.minX == 1 || glyph.minX == 2) {
                        if (depth != 2) {
                            glyph.minY |= 4;
                            return true;
                        } else if (glyph.minX == 2) {
                            glyph.minY &= ~4;
                        }
                        return false;
                    } else if (glyph.width == 12) {
                        if ((glyph.minY & 4) == 4) {
                            if (depth == 0) {
                                start(475, 477);
                                glyph.minY &= ~4;
                                return false;
                            } else if (depth == 2) {
                                // The comparison runs only when activeMask is exactly 15. Any
                                // other mask returns without change.
                                if (cameraConfig.activeMask == 15) {
                                    // stops at the first slot whose value equals the stored one
                                    k = 0;
                                    for (int l = 0; l < 4 && k == 0; l++) {
                                        k = buffer2[l] != indices[l] ? 0 : 1;
                                    }
                                    // k is still 0 only when all four positions differed from the
                                    // stored indices; one equal pair ends the loop with k = 1.
                                    // After indices are cleared to -1, any four non-negative
                                    // values pass.
                                    if (k == 0) {
                                        for (k = 0; k < 4; k++) {
                                            indices[k] = buffer2[k];
                                        }
                                        glyph.minY &= ~4;
                                        // activeIndex is forced to 489 unless baseY is 484, and
                                        // that value is what start receives.
                                        if (baseY != 484) {
                                            activeIndex = 489;
                                        }
                                        start(activeIndex, -1);
                                        glyph.offset = 0;
                                        depth++;
                                        return false;
                                    } else {
                                        return false;
                                    }
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else if (engine.hasStyle(1040)) {
                            if (advance()) {
                                // The first two tests read baseY and the third reads activeIndex.
                                // baseY 478 starts the next cue without changing depth, and the
                                // last branch steps depth back by one.
                                if (baseY == 477) {
                                    cameraConfig.update(this, engine, assets, state.stepSize);
                                    start(477, 478);
                                    depth++;
                                    return false;
                                } else if (baseY == 478) {
                                    start(478, 484);
                                    return false;
                                } else if (activeIndex == 484) {
                                    for (k = 0; k < 4; k++) {
                                        indices[k] = -1;
                                    }
                                    glyph.minY |= 4;
                                    engine.resetState();
                                    depth++;
                                    return false;
                                } else {
                                    glyph.minY |= 4;
                                    engine.resetState();
                                    depth--;
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            updateScroll();
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (action == 2 && glyph.width == 12) {
                    drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                }
            }
            case 3 -> {
                // Phase 3 handles kinds 14 and 16. Kind 8 leads to phase 4 from depth 3 and back
                // to phase 1, depth 7 from any other depth.
                if (kind != 14 && kind != 16) {
                    if (kind == 8) {
                        if (depth == 3) {
                            setMenuPosition(4, 0);
                            slots[2].rank = 0;
                        } else {
                            setMenuPosition(1, 7);
                        }
                    }
                    return false;
                }
                if (action == 4) {
                    engine.ensureLoaded(490);
                    // Depth 1 rewinds to 0. Depths 2 and 3 reapply the level and rewrite the
                    // seeds, and depth 0 does nothing extra.
                    switch (depth) {
                        case 1:
                            depth = 0;
                            break;
                        case 2:
                        case 3: {
                            assets.applyLevel(engine, slots);
                            engine.writeSeeds(buffer, 13);
                            break;
                        }
                    }
                    return false;
                } else if (action == 16) {
                    engine.releaseLock(490);
                    if (depth == 3) {
                        setMenuPosition(4, 0);
                    }
                    return false;
                } else if (action == 8) {
                    if (depth == 0) {
                        return true;
                    }
                    // Setting animStep to -2000 makes this a one-time skip. A second action 8 sees
                    // animStep at -2000 and returns false.
                    if (depth == 1 && bonusTimer.bonusTimer != 0 && animStep > -2000) {
                        animStep = -2000;
                        state.dirty = true;
                        return true;
                    }
                    return false;
                } else if (action == 1) {
                    if (glyph.minX == 1 || glyph.minX == 2) {
                        if (!state.dirty) {
                            if (depth >= 2) {
                                glyph.minY &= ~4;
                            }
                            // Java binds && tighter than ||, so this returns early unless kind is
                            // 16, minX is 1 and the cursor is 8 or 9. Only that case falls through
                            // and sets bit 4 while state.dirty is false.
                            if (kind != 16 || glyph.minX != 1 || state.cursor != 8 && state.cursor != 9) {
                                return true;
                            }
                        }
                        glyph.minY |= 4;
                        return true;
                    } else if (glyph.width == 12) {
                        if ((glyph.minY & 4) == 4) {
                            if (depth == 0) {
                                start(490, 493);
                                glyph.minY &= ~4;
                                return false;
                            } else if (depth == 1) {
                                if (state.dirty) {
                                    glyph.minY &= ~4;
                                    start(493, 502);
                                    glyph.offset = 0;
                                }
                                return false;
                            } else if (depth == 2) {
                                if (kind == 16) {
                                    glyph.minY &= ~4;
                                    start(504, -1);
                                }
                                return false;
                            } else {
                                return false;
                            }
                        } else if (engine.hasStyle(1040)) {
                            if (advance()) {
                                glyph.minY |= 4;
                                // Only the step from depth 1 sets up bonusTimer and writes the
                                // song. Reaching depth 3 also moves the menu to that position.
                                if (depth == 1) {
                                    bonusTimer.level = 1000;
                                    bonusTimer.top = 1;
                                    writeSong(false);
                                }
                                depth++;
                                if (depth == 3) {
                                    setMenuPosition(phase, depth);
                                }
                            }
                            return false;
                        } else {
                            updateScroll();
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (action == 2) {
                    if (glyph.width == 12) {
                        drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                    }
                    return false;
                } else if (action == 64 && kind == 16
                        && glyph.minX == 3 && (state.cursor == 8 || state.cursor == 9)) {
                    glyph.count = 0;
                    return true;
                }
            }
            case 4 -> {
                // Phase 4 handles kinds 8, 10 and 25. Kind 16 returns to phase 3, depth 3.
                if (kind != 8 && kind != 10 && kind != 25) {
                    if (kind == 16) {
                        setMenuPosition(3, 3);
                    }
                    return false;
                }
                if (action == 4) {
                    if (kind == 8) {
                        // At depth 9, kind 8 moves to phase 0 and returns before the load below,
                        // so this path makes no ensureLoaded(506).
                        if (depth == 9) {
                            setMenuPosition(0, 0);
                            return false;
                        }
                        depth = 0;
                        slots[2].rank = 0;
                    } else if (kind == 10) {
                        // Kind 10 rewinds depth 3 to 2, and depth 6 restores buffer2 from the
                        // stored indices. Depths 5 to 7 set combat.phase to 2, and depth 5 also
                        // raises an activeIndex below 523 to 519.
                        switch (depth) {
                            case 3:
                                depth = 2;
                                break;
                            case 5:
                                if (activeIndex < 523) {
                                    activeIndex = 519;
                                    state.dirty = true;
                                }
                                combat.phase = 2;
                                break;
                            case 6:
                                for (k = 0; k < 4; k++) {
                                    buffer2[k] = indices[k];
                                }
                                combat.phase = 2;
                                break;
                            case 7:
                                combat.phase = 2;
                                break;
                        }
                    }
                    // Each kind holds its own resource (506, 508 or 532), and action 16 releases
                    // the same one.
                    if (kind == 8) {
                        engine.ensureLoaded(506);
                    } else if (kind == 10) {
                        engine.ensureLoaded(508);
                    } else {
                        engine.ensureLoaded(532);
                    }
                } else if (action == 16) {
                    if (kind == 8) {
                        engine.releaseLock(506);
                    } else if (kind == 10) {
                        engine.releaseLock(508);
                    } else {
                        engine.releaseLock(532);
                    }
                } else {
                    if (depth == 0) {
                        // Depth 0 moves on only for a minX 1 item chosen while buffer[10] is 2.
                        if (action == 64 && glyph.minX == 1 && buffer[10] == 2) {
                            depth++;
                            return true;
                        }
                        return false;
                    } else if (depth == 1) {
                        if (action == 1) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                glyph.minY |= 4;
                                return true;
                            } else if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    start(506, 508);
                                    glyph.minY &= ~4;
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        glyph.minY |= 4;
                                        depth++;
                                        state.step(10);
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2) {
                            if (glyph.width == 12) {
                                drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                            }
                        } else if (action == 8) {
                            glyph = state.items[state.cursor];
                            buffer[10] = glyph.code;
                        }
                        return true;
                    } else if (depth == 2) {
                        if (action == 1) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                glyph.minY |= 4;
                                return true;
                            } else if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    start(508, 515);
                                    combat.phase = 0;
                                    combat.pendingCmd = 0;
                                    combat.commandTimer = 0;
                                    glyph.minY &= ~4;
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        glyph.minY |= 4;
                                        depth++;
                                        combat.phase = 1;
                                        state.dirty = true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return false;
                    } else if (depth == 3) {
                        if (action == 1) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                glyph.minY |= 4;
                                return true;
                            } else if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    // This cue starts only once combat.ready is set; until then
                                    // bit 4 stays set.
                                    if (combat.ready) {
                                        glyph.offset = 0;
                                        start(515, 518);
                                        combat.phase = 0;
                                        combat.pendingCmd = 0;
                                        combat.commandTimer = 0;
                                        glyph.minY &= ~4;
                                    }
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        glyph.minY |= 4;
                                        depth++;
                                        combat.phase = 1;
                                        engine.resetState();
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return false;
                    } else if (depth == 4) {
                        if (action == 1) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                // At depths 4 and 5, bit 4 on minX 1 and 2 items follows
                                // state.dirty.
                                if (state.dirty) {
                                    glyph.minY |= 4;
                                } else {
                                    glyph.minY &= ~4;
                                }
                            } else if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    // Both state.dirty and combat.ready are needed. state.dirty is
                                    // set by the action 64 branch below.
                                    if (state.dirty && combat.ready) {
                                        glyph.offset = 0;
                                        start(518, 519);
                                        combat.phase = 0;
                                        combat.pendingCmd = 0;
                                        combat.commandTimer = 0;
                                        glyph.minY &= ~4;
                                    }
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        glyph.minY |= 4;
                                        combat.phase = 1;
                                        engine.resetState();
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2) {
                            if (glyph.width == 12) {
                                drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                            }
                        } else if (action == 64 && glyph.minX == 1) {
                            state.dirty = true;
                            // entryIndex must be a valid index into assets.levelIds, and the
                            // counts are written into buffer2.
                            currentKey = assets.levelIds[entryIndex];
                            assets.loadLevelCounts(currentKey, buffer2);
                            // Any count outside bucket 0 returns at once without advancing. Only
                            // when all four are in bucket 0 are they copied into indices, and
                            // depth moves on with a return of false.
                            for (k = 0; k < 4; k++) {
                                if (bucketIndex(buffer2[k]) != 0) {
                                    return true;
                                }
                            }
                            for (k = 0; k < 4; k++) {
                                indices[k] = buffer2[k];
                            }
                            depth++;
                        }
                        return false;
                    } else if (depth == 5) {
                        if (action == 1) {
                            if (glyph.minX == 1 || glyph.minX == 2) {
                                if (state.dirty) {
                                    glyph.minY |= 4;
                                } else {
                                    glyph.minY &= ~4;
                                }
                            } else if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    if (state.dirty && combat.ready) {
                                        // While activeIndex is at most 519, this step cannot start
                                        // with entries still queued in combat.
                                        if (activeIndex <= 519 && combat.queueCount > 0) {
                                            return false;
                                        }
                                        if (activeIndex <= 519) {
                                            start(519, 523);
                                        } else {
                                            start(523, 524);
                                        }
                                        dropX = 0;
                                        dropY = 0;
                                        glyph.offset = 0;
                                        combat.phase = 0;
                                        combat.pendingCmd = 0;
                                        combat.commandTimer = 0;
                                        glyph.minY &= ~4;
                                    }
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        // A baseY of 524 becomes 523, so start receives 523.
                                        if (baseY == 524) {
                                            baseY = 523;
                                        }
                                        start(baseY, -1);
                                        state.dirty = false;
                                        glyph.minY |= 4;
                                        combat.phase = 2;
                                        engine.resetState();
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2) {
                            if (glyph.width == 12) {
                                drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                            }
                        } else if (action == 64 && glyph.minX == 1 && combat.usedSlots[entryIndex] == 0) {
                            // two slots must fall in bucket 0 and two in bucket 1
                            int zerosLeft = 2;
                            int onesLeft = 2;
                            state.dirty = true;
                            currentKey = assets.levelIds[entryIndex];
                            assets.loadLevelCounts(currentKey, buffer2);
                            for (int n = 0; n < 4; n++) {
                                int bucket;
                                if ((bucket = bucketIndex(buffer2[n])) == 0) {
                                    zerosLeft--;
                                }
                                if (bucket == 1) {
                                    onesLeft--;
                                }
                            }
                            // With four entries, both counters at zero means exactly two of each.
                            // Any other mix still returns true but keeps depth.
                            if (zerosLeft == 0 && onesLeft == 0) {
                                depth++;
                            }
                            return true;
                        }
                        return false;
                    } else if (depth == 6) {
                        if (action == 1) {
                            if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    if (combat.ready) {
                                        start(524, 527);
                                        glyph.offset = 0;
                                        combat.phase = 0;
                                        combat.subState = 1;
                                        combat.pendingCmd = 0;
                                        combat.commandTimer = 0;
                                        glyph.minY &= ~4;
                                    }
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        depth++;
                                        glyph.minY |= 4;
                                        combat.phase = 2;
                                        // combat.phase is set to 2 before onKey is called.
                                        combat.onKey(this, engine, assets, 1);
                                        return false;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return false;
                    } else if (depth == 7) {
                        if (action == 1) {
                            if (glyph.width == 12) {
                                if ((glyph.minY & 4) == 4) {
                                    // Starting this step needs combat.phase 2, an empty queue and
                                    // combat.ready, all at once.
                                    if (combat.phase == 2 && combat.queueCount == 0 && combat.ready) {
                                        start(528, 532);
                                        glyph.offset = 0;
                                        combat.phase = 0;
                                        combat.subState = 2;
                                        combat.pendingCmd = 0;
                                        combat.commandTimer = 0;
                                        glyph.minY &= ~4;
                                    }
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        depth++;
                                        setMenuPosition(phase, depth);
                                        glyph.minY |= 4;
                                        combat.phase = 2;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return false;
                    } else if (depth >= 8 && kind == 25) {
                        if (action == 1) {
                            if (glyph.width == 12) {
                                // state.dirty is set on every action 1 on a width-12 item here,
                                // before bit 4 is tested.
                                state.dirty = true;
                                if ((glyph.minY & 4) == 4) {
                                    // The cue starts only when step is 10. Otherwise bit 4 stays
                                    // set and nothing else changes.
                                    if (step == 10) {
                                        start(532, -1);
                                        glyph.minY &= ~4;
                                        depth = 9;
                                        setMenuPosition(phase, depth);
                                    }
                                } else if (engine.hasStyle(1040)) {
                                    if (advance()) {
                                        glyph.minY |= 4;
                                        setMenuPosition(0, 0);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && glyph.width == 12) {
                            drawSelectedOption(glyph.lineHeight, glyph.baseline, glyph.height);
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
