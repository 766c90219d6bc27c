package unnamed;

/**
 * Routes screen events to per-screen handlers and holds their shared state: 17 settings, 11 units
 * whose hitPoints bits drive one-time prompts, 4-slot value and index arrays, and the queue cursor
 * and selection fields.
 */
public final class BattleController {
	public FontRenderer renderer;

	public GlyphHinter hinter;

	Roster roster;

	private ThemePalette palette;

	private ItemMenu itemMenu;

	private ColumnSelector columnSelector;

	ProgressMeter progressMeter;

	private BattleController2 subController;

	ClubScene clubScene;

	private boolean ready;

	int[] settings = new int[17];

	private boolean started;

	int[] values = new int[4];

	int[] slotIndices = new int[4];

	int baseValue;

	int totalValue;

	Unit[] units = new Unit[11];

	private Unit[] unitBackup = new Unit[11];

	private int slotCursor;

	private int slotDirection;

	int selectedIndex;

	int entryId;

	private int pendingSelection;

	private int pendingTop;

	int[] savedIndices = new int[4];

	int[] originalValues = new int[4];

	private byte[] nameBuffer = new byte[13];

	private byte[] nameCopy = new byte[13];

	private int animFrame;

	private int auxCounter;

	private int scrollTimer;

	int elapsed = 0;

	int frameCount = 0;

	private int messageId;

	private int messageCode;

	private int cursorX;

	private int cursorY;

	int tutorialStep;

	int tutorialProgress;

	private int introTimer;

	private boolean toggled;

	private int[] levelsPreview = new int[4];

	private int[] valueBuckets = new int[4];

	private int unitScroll;

	int credits;

	private boolean musicPending;

	private int trackIndex;

	private byte[] textBuffer = new byte[100];

	private boolean levelUpPending = false;

	private boolean syncPending = false;

	boolean atBottom = false;

	private DisclaimerScreen disclaimer;

	/** Dispatches an event of the given type to the item at the given index on the given screen. */
	final void onScreenEvent(int screen, int index, int event) {
        ShapeData item = this.hinter.items[index];
        // TextUtil.mode is set before dispatch, so every handler sees the current screen.
        TextUtil.mode = screen;
        switch (screen) {
        case 1:
            if (event == 4) {
                this.hinter.panels[3].state = 0;
            } else if (event == 16) {
                // setLocale runs only when the chosen locale differs, and hinter.running is true
                // only for the length of that call.
                if (this.renderer.localeId != this.settings[1]) {
                    this.hinter.running = true;
                    this.renderer.setLocale(this.settings[1]);
                    this.hinter.running = false;
                }
                this.hinter.panels[3].state = 10;
                this.renderer.saveSettings(this.settings, 13);
            } else if (event == 256) {
                if (item.minX == 3) {
                    item.width = 951;
                    // settings[1] of -1 means no locale has been chosen yet, and it gives this
                    // item count 2 instead of -1.
                    if (this.settings[1] == -1) {
                        item.count = 2;
                    } else {
                        item.count = -1;
                    }
                } else if (item.minX == 2 && this.settings[1] == -1) {
                    item.minY |= 6;
                }
            } else if (event == 1024 && item.width == 951) {
                // Each code reserves 50 bytes in the 100-byte textBuffer, so only codes 0 and 1
                // fit.
                int textOffset = item.code * 50;
                ScreenRenderer.copyCString(this.renderer.texts[951], 0, this.textBuffer, textOffset);
                item.minY |= 16;
                // Clearing TextUtil.loaded makes this preselection happen only once.
                if (TextUtil.text.equals("en") && TextUtil.loaded) {
                    this.hinter.selectedIndex = 1;
                    TextUtil.loaded = false;
                }
            }
            break;
        case 2:
            if (event == 4) {
                this.hinter.step(this.settings[0]);
            }
            break;
        case 3:
            // The disclaimer is created once while TextUtil.checked is false, and dropped once it
            // becomes true.
            if (!TextUtil.checked && this.disclaimer == null) {
                this.disclaimer = new DisclaimerScreen(this.renderer.localeId, this.renderer.formatter.client.displayHandle,
                        new DisplayRestorer(this));
            } else if (TextUtil.checked) {
                this.disclaimer = null;
            }
            if (event == 4) {
                this.trackIndex = 0;
                this.clubScene.start(this.renderer, 2, 0);
                this.clubScene.tempo = 60;
                // With tempo 60, delay is 60000.
                this.clubScene.delay = 1000 * this.clubScene.tempo;
                this.clubScene.queueTrack(this.trackIndex);
            } else if (event == 16) {
                this.renderer.soundEnabled = this.settings[5] == 1;
            }
            break;
        case 4:
            if (event == 4) {
                for (int slot = 0; slot < 4; slot++) {
                    this.values[slot] = 13;
                }
                this.writeSong(true);
                this.introTimer = 15000;
            } else if (event == 256) {
                if (item.width == 4) {
                    item.counter = 0;
                }
            }
            break;
        case 5:
            if (event == 4) {
                this.introTimer = 0;
                this.musicPending = false;
            } else if (event == 16) {
                this.reset();
                this.clubScene.stop();
            } else if (event == 1) {
                if (item.width == 143) {
                    if (this.hinter.mode == 4) {
                        // For the first 1000 of elapsed, the item neither blinks nor accepts the
                        // key. Any mode other than 4 restarts that wait.
                        if (this.elapsed > 1000) {
                            // blink every half second
                            if (this.elapsed / 500 % 2 == 0) {
                                item.minY &= ~4;
                            } else {
                                item.minY |= 4;
                            }
                            if (this.renderer.isKeyPressed(-1)) {
                                this.reset();
                                this.hinter.step(6);
                            }
                        }
                    } else {
                        this.elapsed = 0;
                    }
                    this.clubScene.update(this.hinter.stepSize);
                    if (this.musicPending && this.clubScene.isReady()) {
                        // This loop body runs exactly once, because remaining goes from 1 to 0.
                        for (int remaining = 1; remaining-- > 0;) {
                            this.clubScene.queueTrack(this.trackIndex);
                        }
                        // The track is queued first, then the intensity is set, then update is
                        // called with a step of 0.
                        this.clubScene.setIntensity(this.renderer.getStat(6));
                        this.clubScene.update(0);
                        // Clearing musicPending keeps the track from being queued again on later
                        // events.
                        this.musicPending = false;
                    }
                }
            }
            break;
        case 6:
            if (event == 4) {
                this.renderer.loadImage(10);
                this.renderer.loadImage(12);
                this.renderer.loadImage(102);
                this.renderer.loadImage(222);
                this.renderer.loadImage(723);
            }
            break;
        case 7:
            this.handleDetailEvent(index, event);
            break;
        case 8:
            // A true result from handleCommonEvent means the event was handled, and the
            // screen-specific code is skipped.
            if (!this.handleCommonEvent(screen, index, event)) {
                if (event == 4) {
                    this.hinter.overlayActive = true;
                    this.unitScroll = 0;
                    if (this.settings[10] == -1) {
                        this.settings[10] = 0;
                    }
                    if (this.settings[11] <= -1) {
                        this.settings[10] = 0;
                    }
                    // Sprite 24 and the palette are taken on event 4 and given back on event 16,
                    // so the two must stay paired.
                    this.renderer.loadSprite(24);
                    this.palette.apply(this.renderer, this.settings[7], this.settings[8], this.settings[9]);
                } else if (event == 16) {
                    this.renderer.unloadSprite(24);
                    this.hinter.overlayActive = false;
                    this.palette.restore(this.renderer);
                } else if (event == 256) {
                    if (item.minX == 3) {
                        int unit = item.code;
                        // The rank check comes first, so a locked unit shows 158 even when bit 2
                        // is set.
                        if (this.roster.playerRank < this.units[unit].rank) {
                            item.width = 158;
                        } else if ((this.units[unit].hitPoints & 2) == 2) {
                            item.width = 157;
                        }
                    }
                } else if (event == 4096) {
                    if (this.settings[12] > -1) {
                        // settings[11] and [12] were saved at 364/365.
                        this.hinter.advanceTo(this.settings[11], this.settings[12]);
                    }
                } else if (event == 8) {
                    ShapeData selected = this.hinter.items[this.hinter.selectedIndex];
                    this.settings[10] = selected.code;
                    if (this.renderer.isKeyPressed(-1)) {
                        this.drain();
                    }
                } else if (event == 1) {
                    int unit;
                    if (item.minX == 1) {
                        unit = this.settings[10];
                        if (this.roster.playerRank >= this.units[unit].rank
                                && (this.units[unit].hitPoints & 2) != 2) {
                            item.minY &= ~4;
                        } else {
                            item.minY |= 4;
                        }
                    } else if (item.width == 12) {
                        // Units 0 and 1 never get this prompt here. Their bit-4 and bit-16 prompts
                        // are handled on screens 16 and 17.
                        if ((unit = this.settings[10]) == 0 || unit == 1) {
                            item.minY |= 4;
                        } else if (this.roster.queueSize == 0) {
                            if ((this.units[unit].hitPoints & 4) == 4) {
                                if ((item.minY & 4) == 4) {
                                    item.offset = 0;
                                    this.renderer.loadResource(885);
                                    this.showMessage(885, -1);
                                    item.minY &= ~4;
                                } else if (!this.renderer.isKeyPressed(1040)) {
                                    this.updateSelection();
                                } else if (this.tryConfirm()) {
                                    // In this branch only bit 4 is cleared, and bit 8 stays as it
                                    // was. Contrast 304, which flips 4 off and 8 on together.
                                    this.units[unit].hitPoints ^= 4;
                                    item.minY |= 4;
                                    this.renderer.releaseResource(885);
                                }
                            }
                        } else if ((this.units[unit].hitPoints & 4) == 4) {
                            if ((item.minY & 4) == 4) {
                                item.offset = 0;
                                this.showTierMessage(unit);
                                // The item keeps messageCode in code and the gap down to messageId
                                // in moves as a byte, so the release below can rebuild messageId
                                // as code - moves. For example, code 900 and messageId 885 give
                                // moves 15 and a release of 885. The gap must stay within
                                // -128..127, or the cast wraps and the rebuilt id is wrong.
                                item.code = this.messageCode;
                                item.moves = (byte) (item.code - this.messageId);
                                item.minY &= ~4;
                            } else if (!this.renderer.isKeyPressed(1040)) {
                                this.updateSelection();
                            } else if (this.tryConfirm()) {
                                // XOR with 12 flips bits 4 and 8. Bit 4 is set here, so it turns
                                // off, and bit 8 turns on when it was clear. That bit 8 is what
                                // stops 374, 380 and 391 from setting bit 4 again.
                                this.units[unit].hitPoints ^= 12;
                                item.minY |= 4;
                                // This rebuilds the id stored at 298/299. The message shown there
                                // was loaded under messageId, so that is the id released here.
                                this.renderer.releaseResource(item.code
                                        - item.moves);
                                this.roster.writeState(this.renderer, this.units);
                            }
                        } else if ((this.units[unit].hitPoints & 16) == 16) {
                            if ((item.minY & 4) == 4) {
                                item.offset = 0;
                                item.minY &= ~4;
                                this.showRankMessage(unit);
                                item.code = this.messageCode;
                                // Same code/moves pairing as 298/299, so the release at 322 can
                                // recover messageId.
                                item.moves = (byte) (item.code - this.messageId);
                            } else if (!this.renderer.isKeyPressed(1040)) {
                                this.updateSelection();
                            } else if (this.tryConfirm()) {
                                // XOR with 48 moves the unit from bit 16 to bit 32 in the same
                                // way. Line 370 sets bit 16 only while bit 32 is clear.
                                this.units[unit].hitPoints ^= 48;
                                item.minY |= 4;
                                this.renderer.releaseResource(item.code
                                        - item.moves);
                                // Unit 10 is the last of the 11 units, so the cursor does not
                                // advance. Unit 0 instead gets bits 4 and 16 cleared and bits 8
                                // and 32 set, which closes both of its prompts.
                                if (unit == 10) {
                                    this.units[0].hitPoints &= ~20;
                                    this.units[0].hitPoints |= 40;
                                } else {
                                    // Moves to the next unit. If that unit is locked by rank, unit
                                    // -= 2 lands on the unit before the confirmed one. If the next
                                    // unit has bit 1 or 2 set, it is skipped by one more step.
                                    unit++;
                                    if (this.roster.playerRank < this.units[unit].rank) {
                                        unit -= 2;
                                    } else if ((this.units[unit].hitPoints & 3) != 0) {
                                        unit++;
                                    }
                                    this.settings[10] = unit;
                                }
                                this.roster.writeState(this.renderer, this.units);
                            }
                        } else {
                            item.minY |= 4;
                        }
                    }
                } else if (event == 128) {
                    this.renderer.formatter.format(this.renderer.texts[952], this.renderer.texts[item.width],
                            this.units[this.settings[10]].typeId);
                } else if (event == 2) {
                    if (item.minX == 3) {
                        int unit = item.code;
                        if (this.hinter.mode == 4
                                && (this.units[unit].hitPoints & 3) == 0
                                && this.roster.playerRank >= this.units[unit].rank
                                && this.units[unit].cost > 0) {
                            int iconX = item.lineHeight
                                    + item.left2 + 3;
                            this.renderer.drawSpriteFrame(24, 1, 2, iconX,
                                    item.baseline, 9);
                        }
                    }
                    if (item.width == 12) {
                        this.drawActionButton(item.lineHeight, item.baseline,
                                item.height);
                    }
                } else if (event == 64) {
                    if (item.minX == 1) {
                        // The list position is stored in settings[12] and [11] and saved, so that
                        // event 4096 at 257 can return to the same row. A settings[12] of -1 means
                        // there is nothing to restore.
                        this.settings[12] = this.hinter.selectedIndex;
                        this.settings[11] = this.hinter.minIndex;
                        this.renderer.saveSettings(this.settings, 13);
                        int unit;
                        if ((unit = this.settings[10]) == 0) {
                            item.count = 16;
                            // Unit 0 gets the rank-8 prompt (bit 16) while bit 32 is clear.
                            // Otherwise, from rank 3, it gets the bit-4 prompt, but only while bit
                            // 8 is clear, so each prompt is raised at most once.
                            if (this.roster.playerRank >= 8 && (this.units[unit].hitPoints & 32) == 0) {
                                this.units[unit].hitPoints |= 16;
                            } else if (this.roster.playerRank >= 3
                                    && (this.units[unit].hitPoints & 8) == 0) {
                                this.units[unit].hitPoints |= 4;
                            }
                        } else if (unit == 1) {
                            item.count = 17;
                            if (this.roster.money > 0
                                    && (this.units[unit].hitPoints & 8) == 0) {
                                this.units[unit].hitPoints |= 4;
                            }
                        } else if (this.roster.playerRank < this.units[unit].rank
                                || (this.units[unit].hitPoints & 18) != 0) {
                            item.count = 0;
                        } else {
                            // With an empty queue, any unlocked unit gets the bit-4 prompt. With a
                            // non-empty queue, the prompt is raised only if bit 8 is still clear
                            // and the unit is not unit 2.
                            if (this.roster.queueSize == 0) {
                                this.units[unit].hitPoints |= 4;
                                item.count = 0;
                            } else if ((this.units[unit].hitPoints & 8) != 8
                                    && unit != 2) {
                                this.units[unit].hitPoints |= 4;
                                item.count = 0;
                            } else {
                                // Only this path persists the units before leaving, and it is the
                                // one that sets count to 10.
                                this.roster.writeState(this.renderer, this.units);
                                item.count = 10;
                            }
                        }
                    }
                }
            }
            break;
        case 9:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
                // Setting firstFrame when returning to screen 10 or 14 makes screen 10 keep its
                // selection and cursor at 450 instead of resetting them.
                if (this.hinter.fallback == 10) {
                    this.subController.firstFrame = true;
                } else if (this.hinter.fallback == 14) {
                    this.progressMeter.firstFrame = true;
                }
            } else if (event == 256) {
                if (item.width == 195) {
                    if (!this.renderer.underlineFlag) {
                        item.minY |= 6;
                    }
                } else if (item.width == 210) {
                    if (this.tutorialStep == 2
                            || this.hinter.savedValues[this.hinter.pendingIndex] != 11) {
                        item.minY |= 6;
                    }
                } else if (item.width == 384) {
                    if (this.hinter.savedValues[this.hinter.pendingIndex] != 11
                            && this.hinter.savedValues[this.hinter.pendingIndex] != 10
                            && this.hinter.savedValues[this.hinter.pendingIndex] != 14) {
                        item.minY |= 6;
                    }
                } else if (item.width == 199) {
                    if (this.tutorialStep == 4 && this.tutorialProgress < 8
                            || this.hinter.savedValues[this.hinter.pendingIndex] != 10) {
                        item.minY |= 6;
                    }
                } else if (item.width == 197) {
                    if (this.hinter.savedValues[this.hinter.pendingIndex] != 10) {
                        item.minY |= 6;
                    }
                } else if (item.width == 198
                        && this.hinter.savedValues[this.hinter.pendingIndex] != 14) {
                    item.minY |= 6;
                }
            } else if (event == 64) {
                // Count 8 clears the roster flags before the screen moves on.
                if (item.count == 8) {
                    this.roster.clearFlags();
                }
            }
            break;
        case 10:
            if (!this.handleCommonEvent(screen, index, event)) {
                if (event == 4) {
                    // firstFrame is set at 408 on return from the overlay. Only a fresh entry
                    // clears selectedIndex to -1 and the cursor to 0.
                    if (!this.subController.firstFrame) {
                        this.selectedIndex = -1;
                        this.slotCursor = 0;
                    }
                    this.clubScene.start(this.renderer, this.settings[10], this.credits);
                    this.palette.apply(this.renderer, this.settings[7], this.settings[8], this.settings[9]);
                    this.subController.enter(this, this.renderer, this.roster, this.settings[10]);
                } else if (event == 16) {
                    this.palette.restore(this.renderer);
                    this.clubScene.stop();
                    this.subController.leave(this, this.renderer);
                } else if (event == 8) {
                    // A false result from update sends the hinter to step 25.
                    if (!this.subController.update(this, this.renderer, this.roster, this.hinter.stepSize)) {
                        this.hinter.step(25);
                    } else if (this.subController.matchCount > 0) {
                        // Matches are handed to clubScene only once it is ready. matchCount is
                        // left unchanged until then, so nothing is dropped.
                        if (this.clubScene.isReady()) {
                            this.subController.resetSlotFlag();
                            for (int match = 0; match < this.subController.matchCount; match++) {
                                int track = this.subController.pickMatch(this, match);
                                this.clubScene.queueTrack(track);
                            }
                            this.subController.matchCount = 0;
                            // The percentage is capped at 100 by min, so dividing by 21 gives
                            // intensity 0..4. For example, count 30 with limit 60 gives 50, which
                            // becomes 2.
                            int percent = FontRenderer.min(this.subController.count, this.subController.limit)
                                    * 100 / this.subController.limit;
                            this.clubScene.setIntensity(percent / 21);
                        }
                    } else if (this.selectedIndex != this.slotCursor) {
                        this.subController.beginAction(this, this.roster, this.slotCursor,
                                this.slotDirection);
                    } else if (this.subController.phase != 4
                            && this.subController.phase != 0) {
                        // This key empties the sub-controller's queue and zeroes its tick and
                        // delay.
                        if (this.renderer.isKeyPressed(2572)) {
                            this.subController.queueCount = 0;
                            this.subController.tick = 0;
                            this.subController.delay = 0;
                        }
                        // move the cursor until it reaches the last slot or a free one
                        do {
                            // The cursor wraps at both ends, from 0 to total - 1 and back.
                            // slotDirection records the last move as -1 or 1.
                            if (this.renderer.isKeyPressed(520)) {
                                this.slotCursor--;
                                this.slotDirection = -1;
                                if (this.slotCursor < 0) {
                                    this.slotCursor = this.subController.total - 1;
                                }
                            } else if (this.renderer.isKeyPressed(2052)) {
                                this.slotCursor++;
                                this.slotDirection = 1;
                                if (this.slotCursor >= this.subController.total) {
                                    this.slotCursor = 0;
                                }
                            }
                        } while (this.slotCursor != this.subController.lastSlot
                                && this.subController.usedSlots[this.slotCursor] != 0);
                    }
                } else if (event == 256) {
                    if (item.width == 12) {
                        if (this.tutorialStep == 0) {
                            this.cursorX = 0;
                            this.cursorY = 0;
                            item.minY &= ~4;
                        }
                    }
                } else if (event == 1) {
                    if (item.minX == 2) {
                        if (this.subController.phase == 4) {
                            item.minY |= 4;
                        } else {
                            item.minY &= ~4;
                        }
                    } else if (item.minX == 1) {
                        if (this.subController.phase == 4 || this.subController.queueCount > 0
                                || this.selectedIndex == this.subController.lastSlot
                                && this.subController.phase != 3) {
                            item.minY |= 4;
                        } else {
                            item.minY &= ~4;
                        }
                    } else if (item.width == 71) {
                        if (this.subController.phase != 3) {
                            this.clubScene.update(this.hinter.stepSize);
                        }
                        int glyphWidth = this.renderer.getGlyphWidth(71);
                        boolean reached;
                        // The target posY depends on the phase. Phase 5 targets height -
                        // glyphWidth, and phase 4 targets height - 11. When the board is hidden
                        // with no queue and phase is not 3, the target is exactly height;
                        // otherwise anything above height counts.
                        if (this.subController.phase == 5) {
                            reached = item.posY == this.renderer.height - glyphWidth;
                        } else if (this.subController.phase == 4) {
                            reached = item.posY == this.renderer.height - 1 - 10;
                            item.minY &= ~4;
                        } else if (!this.subController.visible) {
                            if (this.subController.phase != 3 && this.subController.queueCount <= 0) {
                                reached = item.posY == this.renderer.height;
                            } else {
                                reached = item.posY < this.renderer.height;
                            }
                            item.minY &= ~4;
                        } else {
                            reached = item.posY < this.renderer.height;
                        }
                        // atBottom is true only when posY sits at height - 11, the resting place
                        // of phase 4.
                        this.atBottom = item.posY == this.renderer.height - 1
                                - 10;
                        // On arrival, posY jumps to the next position and prevY keeps the old one.
                        // Phase 5 also returns to savedPhase at this point.
                        if (reached) {
                            item.offset = 0;
                            if (this.subController.phase == 5) {
                                item.prevY = item.posY;
                                item.posY = (short) (this.renderer.height - 1 - 10);
                                this.subController.phase = this.subController.savedPhase;
                            } else if (this.subController.phase == 4) {
                                item.prevY = item.posY;
                                item.posY = (short) (this.renderer.height - glyphWidth);
                            } else if (!this.subController.visible && this.subController.phase != 3
                                    && this.subController.queueCount <= 0) {
                                item.prevY = item.posY;
                                item.posY = (short) (this.renderer.height - 1 - 10);
                            } else {
                                item.prevY = item.posY;
                                item.posY = (short) this.renderer.height;
                            }
                        }
                        // spin is held at -10 unless the phase is 4, more than one is available,
                        // and the baseline has reached height - glyphWidth. Only then does it ease
                        // toward 5.
                        if (this.subController.phase != 4
                                || this.subController.available <= 1
                                || item.baseline != this.renderer.height
                                        - glyphWidth) {
                            this.subController.spin = -10;
                        } else if (this.subController.spin < 5) {
                            this.subController.spin = this.stepToward(this.subController.spin, 5, 25);
                        }
                    } else if (item.width == 12) {
                        if (this.tutorialStep == 0) {
                            if (this.subController.phase == 0) {
                                if ((item.minY & 4) == 4) {
                                    this.cursorX = 0;
                                    this.cursorY = 0;
                                    item.offset = 0;
                                    item.minY &= ~4;
                                }
                                if (this.renderer.isKeyPressed(1040)) {
                                    this.subController.select(this, this.renderer, this.roster, 1);
                                }
                                this.updateSelection();
                                // code eases toward 0 only once lineHeight equals height. Until
                                // then it is reset to the screen width each event.
                                if (item.lineHeight == item.height) {
                                    item.code = this.stepToward(item.code, 0, 3);
                                } else {
                                    item.code = this.renderer.width;
                                }
                            } else {
                                item.minY |= 4;
                            }
                        }
                    } else if (item.width == 117) {
                        if (this.subController.phase != 0) {
                            item.minY &= ~4;
                        }
                    }
                } else if (event == 64) {
                    this.subController.select(this, this.renderer, this.roster,
                            item.minX);
                } else if (event == 1024) {
                    if (item.width == 117) {
                        this.subController.scroller.draw(this.renderer, item.lineHeight,
                                0);
                    }
                } else if (event == 2) {
                    if (item.width == 71) {
                        if (this.subController.phase == 4) {
                            int glyphWidth = this.renderer.getGlyphWidth(71);
                            int centerX = this.renderer.width / 2;
                            int centerY = item.baseline + glyphWidth / 2;
                            // Frame 0 is used while progress is below 6, and frame 1 from 6
                            // onward. The text id is 247 + progress.
                            int stage = this.subController.progress < 6 ? 0 : 1;
                            this.renderer.setFont(132);
                            this.renderer.drawSpriteFrame(73, stage, 2, centerX - 50,
                                    centerY + 1, 34);
                            this.renderer.drawText(247 + this.subController.progress, centerX, centerY + 3,
                                    16777215, 18);
                            this.renderer.drawSpriteFrame(72, 1, 6, centerX,
                                    item.baseline, 17);
                            this.renderer.drawSpriteFrame(72, 4, 6, this.subController.spin, centerY + 3,
                                    10);
                            // The right sprite sits at width - spin, mirroring the left one at x =
                            // spin.
                            this.renderer.drawSpriteFrame(72, 5, 6,
                                    this.renderer.width - this.subController.spin, centerY + 3, 34);
                        } else {
                            this.renderer.drawSpriteFrame(72, 0, 6, this.renderer.width / 2,
                                    item.baseline, 17);
                        }
                    } else if (item.width == 122) {
                        this.subController.drawBoard(this, this.renderer, this.roster,
                                item.lineHeight, item.baseline);
                        this.renderer.drawImage(123, item.lineHeight,
                                item.baseline + 58 + 2, 12);
                        this.subController.drawOverlay(this, this.renderer, this.roster,
                                item.lineHeight, item.baseline);
                    } else if (item.width == 117) {
                        this.renderer.drawImage(118, item.lineHeight,
                                item.baseline + 16, 12);
                        if (this.subController.layout == 128) {
                            this.renderer.drawImage(119, item.lineHeight, 0, 9);
                            this.renderer.drawImage(120, item.lineHeight, 0, 9);
                        } else {
                            this.renderer.drawImage(119, item.lineHeight - 60, 0, 9);
                            this.renderer.drawImage(121, item.lineHeight, 0, 9);
                        }
                        this.subController.drawReels(this.renderer, item.lineHeight,
                                item.baseline);
                    } else if (item.width == 12) {
                        if (this.tutorialStep == 0) {
                            this.drawActionButton(item.lineHeight,
                                    item.baseline, item.height);
                        }
                    }
                }
            }
            break;
        case 11:
            if (!this.handleCommonEvent(screen, index, event)) {
                if (event == 4) {
                    this.columnSelector.start(this, this.renderer);
                } else if (event == 16) {
                    this.columnSelector.reset(this.renderer);
                } else if (event == 8) {
                    this.columnSelector.update(this, this.renderer, this.roster, this.hinter.stepSize);
                } else if (event == 2) {
                    if (item.width == 79) {
                        this.columnSelector.draw(this, this.renderer, this.roster,
                                item.lineHeight, item.baseline);
                    }
                } else if (event == 1) {
                    if (item.minX == 3) {
                        if (this.columnSelector.mode != 7) {
                            item.minY |= 4;
                        } else if ((item.minY & 4) == 4) {
                            item.minY &= ~4;
                            item.offset = 0;
                            item.minY |= 16;
                        }
                    } else if (item.minX == 1) {
                        // The button is enabled only when all four low bits of activeMask are set.
                        // Its frame then alternates 0/1 every 1000 of elapsed.
                        if (this.columnSelector.activeMask != 15) {
                            item.minY |= 4;
                        } else {
                            item.minY &= ~4;
                            item.frame = (byte) (this.elapsed / 1000 & 1);
                        }
                    }
                } else if (event == 64) {
                    this.reset();
                    if (item.minX == 2) {
                        this.renderer.playSound(968);
                        // Without a selected unit (settings[10] == -1), count 8 is set instead of
                        // switching the column selector to mode 7.
                        if (this.settings[10] == -1) {
                            item.count = 8;
                        } else {
                            this.columnSelector.mode = 7;
                        }
                    }
                }
            }
            break;
        case 12:
            if (event == 4) {
                this.renderer.loadTile(25);
                this.loadSlot(this.entryId);
            } else if (event == 16) {
                this.reset();
                this.renderer.releaseGlyph(25);
            } else if (event == 256) {
                // Starting scrollTimer at -1000 holds the name still until 1000 of accumulated
                // stepSize have passed, because scrolling needs the timer to be 0 or more.
                this.scrollTimer = -1000;
                if (item.width == 216) {
                    // Item 216 shows frame 1 when the entry is already queued, and is hidden only
                    // when it is not queued and the queue is full.
                    if (this.indexOfId(this.entryId) != -1) {
                        item.frame = 1;
                    } else if (this.roster.queueSize == this.roster.queueCapacity) {
                        item.minY |= 6;
                    }
                } else if (item.width == 214) {
                    item.code = this.roster.queueSize;
                    for (int slot = 0; slot < 4; slot++) {
                        // Levels are copied when the screen prepares item 214, so event 2 draws
                        // from levelsPreview rather than rereading the roster on every draw.
                        this.levelsPreview[slot] = this.roster.entries[this.entryId].levels[slot];
                    }
                } else if (item.width == 456) {
                    item.code = this.indexOfId(this.entryId);
                    this.renderer.formatter.format(this.renderer.texts[954],
                            this.roster.getSlotBytes(this.entryId));
                    for (int slot = 0; slot < 4; slot++) {
                        this.valueBuckets[slot] = this.bucketIndex(this.roster.entries[this.entryId].values[slot]);
                    }
                } else if (item.width == 220) {
                    if (!this.renderer.italicFlag) {
                        item.minY |= 6;
                    }
                }
            } else if (event == 8) {
                this.scrollTimer += this.hinter.stepSize;
            } else if (event == 128) {
                if (item.width == 214) {
                    this.renderer.formatter.format(this.renderer.texts[952],
                            this.renderer.texts[item.width],
                            item.code, this.roster.queueCapacity);
                } else if (item.width == 456) {
                    this.renderer.formatter.format(this.renderer.texts[952], this.renderer.texts[954]);
                }
            } else if (event == 1) {
                if (item.minX == 3 || item.minX == 7) {
                    if (this.entryId == -1) {
                        item.minY |= 6;
                    }
                } else if (item.width == 221) {
                    if (this.entryId != -1) {
                        item.minY |= 4;
                    } else {
                        item.minY &= ~4;
                    }
                } else if (item.width == 17) {
                    if (this.entryId == -1) {
                        item.minY |= 4;
                    }
                }
            } else if (event == 1024) {
                if (item.width == 456) {
                    // For example, baseline 100, rowHeight 10 and fontHeight 12 give top 95 and
                    // bottom 117, so the filled height is 23.
                    int top = item.baseline - item.rowHeight / 2;
                    int bottom = top + this.renderer.fontHeight + item.rowHeight;
                    this.renderer.fillGradient(8, top, this.renderer.width - 16, bottom
                            - top + 1, 47165, 1778262);
                    int columnX = 0;
                    // Four separators are drawn leftward from width - 9, so the last columnX is
                    // the leftmost one. For example, width 240 and advance 60 give columnWidth 11,
                    // lines at 220, 209, 198 and 187, and clipWidth 156.
                    int columnWidth = this.renderer.getGlyphAdvance(26) / 6 + 1;
                    this.renderer.drawLine(30, top, 30, bottom, 1778262);
                    for (int column = 1; column <= 4; column++) {
                        columnX = this.renderer.width - 9 - columnWidth * column;
                        this.renderer.drawLine(columnX, top, columnX, bottom, 1778262);
                    }
                    int clipWidth = columnX - 31;
                    int textWidth;
                    // scroll names that do not fit into the first column
                    if (this.scrollTimer >= 0 && (textWidth = this.renderer.measureBlock(
                            this.renderer.texts[954], 0,
                            item.ascent)) >= clipWidth) {
                        int shift;
                        // The shift grows by 1 for every 25 of scrollTimer. With textWidth 100,
                        // the timer restarts once shift passes 200, but this frame still uses the
                        // old value: 201 becomes 1 through the next step.
                        if ((shift = this.scrollTimer / 25) > textWidth << 1) {
                            this.scrollTimer = 0;
                        }
                        // Past one text width, the shift turns negative so the name slides back in
                        // from the right. For example, with textWidth 100, shift 150 becomes -50.
                        if (shift > textWidth) {
                            shift -= textWidth << 1;
                        }
                        item.lineHeight -= shift;
                    }
                    // This clip, set during event 1024, must be cleared by setClip(0, 0, 0, 0) at
                    // event 2 before the sprites are drawn, or the sprites would be cut to the
                    // name column.
                    this.renderer.setClip(31, 0, clipWidth, 0);
                }
            } else if (event == 2) {
                if (item.width == 214) {
                    int advance = this.renderer.getGlyphAdvance(25) / 3 + 1;
                    this.renderer.drawText(215, this.renderer.width / 4, item.baseline,
                            16776960, 17);
                    for (int slot = 0; slot < 4; slot++) {
                        // Slots are drawn from the right edge inward with index 3 - slot, so
                        // levels[3] sits at width - 9 and levels[0] ends up leftmost.
                        int level = this.levelsPreview[3 - slot];
                        // Grades are 0 below 45, 1 below 85, and 2 otherwise. The same thresholds
                        // are used at 880, 1063 and 1403.
                        int grade = level < 45 ? 0 : level < 85 ? 1 : 2;
                        this.renderer.drawSpriteFrame(25, grade, 3, this.renderer.width - 9 - advance
                                * slot, item.baseline
                                + this.renderer.fontHeight, 36);
                    }
                } else if (item.width == 456) {
                    this.renderer.setClip(0, 0, 0, 0);
                    // item.code was set at 725 from indexOfId, so -1 selects frame 0, meaning the
                    // entry is not queued.
                    int mark = item.code == -1 ? 0 : 1;
                    this.renderer.drawSpriteFrame(27, mark, 2, 13, item.baseline
                            + this.renderer.fontHeight / 2, 10);
                    int advance = this.renderer.getGlyphAdvance(26) / 6 + 1;
                    for (int slot = 0; slot < 4; slot++) {
                        int bucket = this.valueBuckets[3 - slot];
                        this.renderer.drawSpriteFrame(26, bucket, 6, this.renderer.width - 9 - advance * slot,
                                item.baseline + this.renderer.fontHeight / 2, 34);
                    }
                }
            } else if (event == 64) {
                if (item.minX == 2) {
                    this.renderer.playSound(968);
                } else if (item.width == 216) {
                    int found;
                    if ((found = this.indexOfId(this.entryId)) == -1) {
                        // Appending relies on a free queue slot. Item 216 is hidden at 717 when
                        // the queue is full and this entry is not already in it, and if the entry
                        // is already queued this branch removes it instead.
                        this.roster.queue[this.roster.queueSize++] = (byte) this.entryId;
                    } else {
                        this.roster.removeAt(found);
                    }
                } else if (item.width == 270) {
                    // The current indices and values are copied into savedIndices and
                    // originalValues so they can be compared or restored later.
                    this.selectedIndex = this.indexOfId(this.entryId);
                    for (int slot = 0; slot < 4; slot++) {
                        this.slotIndices[slot] = this.roster.indexOf(this.entryId, slot);
                        this.savedIndices[slot] = this.slotIndices[slot];
                        this.originalValues[slot] = this.roster.entries[this.entryId].values[slot];
                    }
                    this.totalValue = this.roster.entries[this.entryId].total;
                } else if (item.width == 218) {
                    this.removeSlot(this.entryId);
                } else if (item.width == 219) {
                    this.selectedIndex = this.indexOfId(this.entryId);
                    this.renderer.formatter.format(this.nameCopy,
                            this.roster.getSlotBytes(this.entryId));
                } else if (item.width == 220) {
                    for (int slot = 0; slot < 4; slot++) {
                        this.values[slot] = this.roster.entries[this.entryId].values[slot];
                    }
                    this.totalValue = this.roster.entries[this.entryId].total;
                    this.levelUpPending = true;
                }
            }
            break;
        case 13:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            } else if (event == 64) {
                if (item.minX == 1) {
                    this.rebuild();
                    this.setMenuPosition(1, 0);
                }
            }
            break;
        case 14:
            if (!this.handleCommonEvent(screen, index, event)) {
                this.handleListEvent(index, event);
            }
            break;
        case 15:
            if (event == 4) {
                this.hinter.overlayActive = true;
                this.renderer.loadResource(287);
                this.renderer.loadResource(274);
                this.writeSong(true);
            } else if (event == 16) {
                this.hinter.overlayActive = false;
                this.reset();
                this.renderer.releaseResource(287);
                this.renderer.releaseResource(274);
            } else if (event == 256) {
                if (item.width == 28 || item.width == 274
                        || item.width == 277) {
                    item.frame = (byte) (this.progressMeter.count < 45 ? 0
                            : this.progressMeter.count < 85 ? 1 : 2);
                    item.minY |= 16;
                }
            } else if (event == 4096) {
                int widest = 0;
                for (int position = 0; position < this.hinter.pointCount; position++) {
                    ShapeData entry;
                    if ((entry = this.hinter.items[position]).width >= 280
                            && entry.width <= 283) {
                        int textId = 287 + this.progressMeter.slotWeight[entry.width
                                - 280] / 17;
                        this.renderer.formatter.format(this.renderer.texts[952],
                                this.renderer.texts[entry.width],
                                position,
                                this.renderer.texts[textId]);
                        int textWidth;
                        if ((textWidth = this.renderer.measureBlock(
                                this.renderer.texts[952], 0,
                                entry.ascent)) > widest) {
                            widest = textWidth;
                        }
                    }
                }
                // All four rows share one left edge, which centres the widest row. For example,
                // width 240 and widest 100 give 70.
                int left = this.renderer.width / 2 - widest / 2;
                for (int position = 0; position < this.hinter.pointCount; position++) {
                    ShapeData entry;
                    if ((entry = this.hinter.items[position]).width >= 280 && entry.width <= 283) {
                        entry.code = left;
                    }
                }
            } else if (event == 128) {
                // item.width must be 280..283 to index slotWeight.
                int weight = this.progressMeter.slotWeight[item.width - 280];
                int textId = 287 + weight / 17;
                this.renderer.formatter.format(this.renderer.texts[952],
                        this.renderer.texts[item.width], weight, this.renderer.texts[textId]);
            } else if (event == 1024) {
                if (item.width >= 280 && item.width <= 283) {
                    // This applies the shared left edge computed at event 4096.
                    item.lineHeight = (short) item.code;
                }
            } else if (event == 64) {
                if (item.minX == 1) {
                    if (this.entryId == -1) {
                        // A zero first byte leaves nameCopy as an empty string when there is no
                        // entry.
                        this.nameCopy[0] = 0;
                    } else {
                        this.renderer.formatter.format(this.nameCopy,
                                this.roster.getSlotBytes(this.entryId));
                    }
                }
            }
            break;
        case 16:
            if (!this.handleCommonEvent(screen, index, event)) {
                if (event == 4) {
                    this.hinter.overlayActive = true;
                    this.renderer.loadTile(25);
                } else if (event == 16) {
                    this.hinter.overlayActive = false;
                    this.renderer.releaseGlyph(25);
                } else if (event == 256) {
                    if (item.minX == 3) {
                        if (item.width == 273) {
                            if (this.roster.entryCount == 40) {
                                item.minY |= 6;
                            }
                        } else {
                            // Row items are numbered 456 + entry. For example, width 459 becomes
                            // entry 3 with width reset to 456, and rows at or beyond entryCount
                            // are hidden with bits 2 and 4.
                            item.width -= 456;
                            if (item.width < this.roster.entryCount) {
                                item.code = item.width;
                                item.width = 456;
                            } else {
                                item.minY |= 6;
                            }
                        }
                        this.hinter.bottomLimit = this.renderer.height - 20;
                    }
                } else if (event == 4096) {
                    // The position saved at 1093–1094 is restored only once, and pendingSelection
                    // returns to -1 afterwards.
                    if (this.pendingSelection != -1) {
                        this.hinter.advanceTo(this.pendingTop, this.pendingSelection);
                        this.pendingSelection = -1;
                    }
                    this.scrollTimer = -1000;
                } else if (event == 8) {
                    this.scrollTimer += this.hinter.stepSize;
                    if (this.renderer.isKeyPressed(8323)) {
                        this.scrollTimer = -1000;
                    }
                } else if (event == 1) {
                    // pending is 4, 16 or 20. Any value other than exactly 4, including 20, takes
                    // message 718 and the 48 flip. So when both prompts are pending, the bit-16
                    // prompt is handled first.
                    int pending = this.units[0].hitPoints & 20;
                    if (item.width == 12) {
                        if (this.hinter.mode == 4 && pending != 0) {
                            if ((item.minY & 4) == 4) {
                                item.offset = 0;
                                this.showMessage(pending == 4 ? 706 : 718,
                                        -1);
                                this.palette.apply(this.renderer, this.settings[7], this.settings[8], this.settings[9]);
                                this.renderer.loadResource(this.messageId);
                                this.renderer.loadTile(14);
                                if (this.messageId == 718) {
                                    // Masking with 4 keeps only bit 4 of unit 10 and drops every
                                    // other bit. Bit 8 is then set.
                                    this.units[10].hitPoints &= 4;
                                    this.units[10].hitPoints |= 8;
                                }
                                item.minY &= ~4;
                            } else if (!this.renderer.isKeyPressed(1040)) {
                                this.updateSelection();
                            } else if (this.tryConfirm()) {
                                if (pending == 4) {
                                    this.units[0].hitPoints ^= 12;
                                } else {
                                    this.units[0].hitPoints ^= 48;
                                }
                                item.minY |= 4;
                                this.palette.restore(this.renderer);
                                this.renderer.releaseResource(706);
                                this.renderer.releaseResource(718);
                                this.renderer.releaseGlyph(14);
                                this.roster.writeState(this.renderer, this.units);
                            }
                        }
                    } else if (item.minX == 1 || item.minX == 2) {
                        if (this.hinter.mode == 4 && pending != 0) {
                            item.minY |= 4;
                        } else {
                            item.minY &= ~4;
                        }
                    }
                } else if (event == 128) {
                    if (item.width == 214) {
                        this.renderer.formatter.format(this.renderer.texts[952],
                                this.renderer.texts[item.width],
                                this.roster.queueSize, this.roster.queueCapacity);
                    } else if (item.width == 456) {
                        this.renderer.formatter.format(this.renderer.texts[952],
                                this.roster.getSlotBytes(item.code));
                    }
                } else if (event == 1024) {
                    if (item.minX == 3) {
                        int top = item.baseline - item.rowHeight / 2;
                        int bottom = top + this.renderer.fontHeight + item.rowHeight;
                        if (index == this.hinter.selectedIndex
                                || item.width == 456) {
                            // The selected row uses the first color. Other entry rows alternate
                            // between two colors by the parity of their entry index.
                            int color = index == this.hinter.selectedIndex ? 47165
                                    : (item.code & 1) == 0 ? 21657
                                            : 6715842;
                            this.renderer.fillGradient(8, top, this.renderer.width - 16, bottom
                                    - top + 1, color, 1778262);
                        }
                        if (item.width == 456) {
                            int columnX = 0;
                            int columnWidth = this.renderer.getGlyphAdvance(26) / 6 + 1;
                            this.renderer.drawLine(30, top, 30, bottom, 1778262);
                            for (int column = 1; column <= 4; column++) {
                                columnX = this.renderer.width - 9 - columnWidth * column;
                                this.renderer.drawLine(columnX, top, columnX, bottom, 1778262);
                            }
                            int clipWidth = columnX - 31;
                            int textWidth;
                            // scroll the selected name when it does not fit into the first column
                            if (index == this.hinter.selectedIndex && this.scrollTimer >= 0
                                    && (textWidth = this.renderer.measureBlock(this.roster.getSlotBytes(item.code),
                                            0, item.ascent)) >= clipWidth) {
                                int shift;
                                // Same wrap as 782–786. The timer resets once shift exceeds twice
                                // textWidth, and shift values above textWidth become negative.
                                if ((shift = this.scrollTimer / 25) > textWidth << 1) {
                                    this.scrollTimer = 0;
                                }
                                if (shift > textWidth) {
                                    shift -= textWidth << 1;
                                }
                                item.lineHeight -= shift;
                            }
                            this.renderer.setClip(31, 0, clipWidth, 0);
                        }
                    }
                } else if (event == 2) {
                    if (item.width == 214) {
                        ShapeData selected = this.hinter.items[this.hinter.selectedIndex];
                        int entry = selected.code;
                        int advance = this.renderer.getGlyphAdvance(25) / 3 + 1;
                        this.renderer.drawText(215, this.renderer.width / 4, item.baseline,
                                16776960, 17);
                        // The level sprites are skipped when the item right after this one is the
                        // selected item.
                        if (this.hinter.selectedIndex != index + 1) {
                            for (int slot = 0; slot < 4; slot++) {
                                byte level = this.roster.entries[entry].levels[3 - slot];
                                int grade = level < 45 ? 0
                                        : level < 85 ? 1 : 2;
                                this.renderer.drawSpriteFrame(25, grade, 3, this.renderer.width - 9 - advance
                                        * slot, item.baseline
                                        + this.renderer.fontHeight, 36);
                            }
                        }
                    } else if (item.width == 456) {
                        this.renderer.setClip(0, 0, 0, 0);
                        int mark = this.indexOfId(item.code) == -1 ? 0 : 1;
                        this.renderer.drawSpriteFrame(27, mark, 2, 13, item.baseline
                                + this.renderer.fontHeight / 2, 10);
                        int entry = item.code;
                        int advance = this.renderer.getGlyphAdvance(26) / 6 + 1;
                        for (int slot = 0; slot < 4; slot++) {
                            int bucket = this.bucketIndex(this.roster.entries[entry].values[3 - slot]);
                            this.renderer.drawSpriteFrame(26, bucket, 6, this.renderer.width - 9 - advance
                                    * slot, item.baseline
                                    + this.renderer.fontHeight / 2, 34);
                        }
                    } else if (item.width == 12) {
                        this.drawActionButton(item.lineHeight, item.baseline,
                                item.height);
                    }
                } else if (event == 64) {
                    if (item.minX == 3) {
                        if (item.width == 273) {
                            this.createEntry();
                        } else if (item.width == 456) {
                            this.entryId = item.code;
                            this.pendingSelection = this.hinter.selectedIndex;
                            this.pendingTop = this.hinter.minIndex;
                        }
                    } else if (item.minX == 2) {
                        this.roster.writeSlots(this.renderer);
                        this.roster.writeState(this.renderer, this.units);
                    }
                }
            }
            break;
        case 17:
            if (event == 4) {
                this.itemMenu.open(this, this.renderer, this.roster);
            } else if (event == 16) {
                ItemMenu.releaseKeys(this.renderer);
                this.roster.writeState(this.renderer, this.units);
            } else if (event == 1) {
                if (item.minX == 1) {
                    if (this.itemMenu.canAfford(this.roster)) {
                        item.minY &= ~4;
                    } else {
                        item.minY |= 4;
                    }
                } else if (item.minX == 2) {
                    // Bit 4 on unit 1 blocks buying, the menu update and its drawing until the
                    // prompt at 1132 is confirmed.
                    if ((this.units[1].hitPoints & 4) == 0) {
                        item.minY &= ~4;
                    } else {
                        item.minY |= 4;
                    }
                } else if (item.width == 45) {
                    if ((this.units[1].hitPoints & 4) == 0) {
                        if ((item.minY & 4) == 4) {
                            item.offset = 0;
                            item.minY &= ~4;
                        }
                    } else {
                        item.minY |= 4;
                    }
                } else if (item.width == 12 && this.hinter.mode == 4
                        && (this.units[1].hitPoints & 4) == 4) {
                    if ((item.minY & 4) == 4) {
                        item.offset = 0;
                        this.showMessage(376, -1);
                        this.palette.apply(this.renderer, this.settings[7], this.settings[8], this.settings[9]);
                        item.minY &= ~4;
                    } else if (!this.renderer.isKeyPressed(1040)) {
                        this.updateSelection();
                    } else if (this.tryConfirm()) {
                        // Flipping 12 clears the unit-1 prompt and sets bit 8. The change is then
                        // persisted.
                        this.units[1].hitPoints ^= 12;
                        item.minY |= 4;
                        this.palette.restore(this.renderer);
                        this.roster.writeState(this.renderer, this.units);
                    }
                }
            } else if (event == 8) {
                if ((this.units[1].hitPoints & 4) == 0) {
                    int keyState = this.renderer.getKeyState(10895);
                    this.itemMenu.update(this, this.renderer, this.roster, this.hinter.stepSize,
                            keyState);
                }
            } else if (event == 2) {
                if (item.width == 44) {
                    if ((this.units[1].hitPoints & 4) == 0) {
                        this.itemMenu.draw(this, this.renderer, this.roster,
                                item.lineHeight, item.baseline);
                    }
                } else if (item.width == 46) {
                    int advance = this.renderer.getGlyphAdvance(46);
                    this.renderer.setFont(130);
                    this.renderer.drawText(161, item.lineHeight + advance - 65,
                            item.baseline + 15, 16777215, 18);
                    this.renderer.formatter.format(this.renderer.texts[952],
                            this.renderer.texts[347], this.roster.money);
                    this.renderer.drawText(952, item.lineHeight + advance - 14,
                            item.baseline + 36, 16777215, 34);
                } else if (item.width == 12) {
                    this.drawActionButton(item.lineHeight, item.baseline,
                            item.height);
                }
            } else if (event == 64) {
                if (item.minX == 1) {
                    if ((this.units[1].hitPoints & 4) == 0) {
                        this.itemMenu.purchase(this, this.roster);
                    }
                } else if (item.minX == 2) {
                    this.renderer.playSound(968);
                }
            }
            break;
        case 18:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
                this.renderer.saveSettings(this.settings, 13);
            } else if (event == 64) {
                if (item.width == 201) {
                    this.renderer.soundEnabled = this.settings[5] == 1;
                } else if (item.width == 203) {
                    this.renderer.vibrationEnabled = this.settings[6] == 1;
                    this.renderer.vibrate(200);
                    this.hinter.overlayActive = false;
                }
            }
            break;
        case 19:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            }
            break;
        case 20:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            } else if (event == 256) {
                if (item.minX == 10) {
                    // Only settings[14] values 0..5 choose a text. Any other value leaves
                    // item.width unchanged.
                    if (this.settings[14] == 0) {
                        item.width = 390;
                    }
                    if (this.settings[14] == 1) {
                        item.width = 396;
                    }
                    if (this.settings[14] == 2) {
                        item.width = 401;
                    }
                    if (this.settings[14] == 3) {
                        item.width = 410;
                    }
                    if (this.settings[14] == 4) {
                        item.width = 418;
                    }
                    if (this.settings[14] == 5) {
                        item.width = 425;
                    }
                }
            } else if (event == 1) {
                if (item.width == 17) {
                    item.minY &= ~4;
                    int direction;
                    // The low two flag bits choose the arrow. 0 hides it, 2 gives frame 1, 1 gives
                    // frame 2, and 3 gives frame 0.
                    if ((direction = this.hinter.flags & 3) == 0) {
                        item.minY |= 4;
                    } else if (direction == 2) {
                        item.frame = 1;
                    } else if (direction == 1) {
                        item.frame = 2;
                    } else {
                        item.frame = 0;
                    }
                }
            }
            break;
        case 21:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            } else if (event == 1) {
                if (item.width == 17) {
                    item.minY &= ~4;
                    int direction;
                    if ((direction = this.hinter.flags & 3) == 0) {
                        item.minY |= 4;
                    } else if (direction == 2) {
                        item.frame = 1;
                    } else if (direction == 1) {
                        item.frame = 2;
                    } else {
                        item.frame = 0;
                    }
                }
            } else if (event == 128) {
                this.renderer.formatter.format(this.renderer.texts[952],
                        this.renderer.texts[item.width],
                        this.renderer.counterValue);
            }
            break;
        case 22:
            if (event == 4) {
                this.hinter.overlayActive = true;
                this.settings[14] = 0;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            } else if (event == 8) {
                // The choice cycles through 0..2 and wraps at both ends.
                int choice = this.settings[14];
                if (this.renderer.isKeyPressed(520)) {
                    if (--choice < 0) {
                        choice = 2;
                    }
                } else if (this.renderer.isKeyPressed(2052) && ++choice >= 3) {
                    choice = 0;
                }
                this.settings[14] = choice;
            } else if (event == 256) {
                if (item.width == 890) {
                    item.style = 1;
                }
            } else if (event == 1) {
                int choice = this.settings[14];
                if (item.width == 887) {
                    if (item.frame != choice) {
                        item.frame = (byte) choice;
                        // Bit 16 is set only when the shown frame actually changes.
                        item.minY |= 16;
                    }
                } else if (item.width == 890
                        && item.frame != choice) {
                    item.frame = (byte) choice;
                    item.minY |= 16;
                }
            } else if (event == 64) {
                if (item.width == 886) {
                    // Count 28 is set only when the formatter reports pending data.
                    this.syncPending = this.renderer.formatter.hasPending();
                    if (this.syncPending) {
                        item.count = 28;
                    }
                }
            }
            break;
        case 23:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            }
            break;
        case 24:
            if (event == 4) {
                this.hinter.overlayActive = true;
            } else if (event == 16) {
                this.hinter.overlayActive = false;
            } else if (event == 256) {
                if ((item.minY & 1) == 1) {
                    int spanX = item.extent - item.height;
                    int spanY = item.prevY - item.posY;
                    this.drawFrame(item.height, item.posY,
                            spanX, spanY, 130);
                }
            } else if (event == 1) {
                if (item.minX == 1) {
                    // The confirm button is enabled only for a non-empty name.
                    if (this.renderer.formatter.length(this.nameBuffer) > 0) {
                        item.minY &= ~4;
                        item.count = 16;
                    } else {
                        item.minY |= 4;
                        item.count = 0;
                    }
                } else if (item.width == 446) {
                    this.animate(this.hinter.stepSize);
                    item.frame = (byte) this.animFrame;
                }
            } else if (event == 2) {
                if ((item.minY & 1) == 1) {
                    this.drawNameEntry();
                }
            } else if (event == 64) {
                if (item.minX == 1) {
                    if (this.renderer.formatter.length(this.nameBuffer) > 0) {
                        if (this.entryId == -1) {
                            // entryId -1 means a new entry, which takes the next entryCount. The
                            // count is capped at 40 because item 273 is hidden at 942 once
                            // entryCount reaches 40.
                            this.entryId = this.roster.entryCount++;
                        }
                        // selectedIndex -2 asks for the entry to be appended to the queue when
                        // there is room. -1 leaves the queue untouched, and any value of 0 or more
                        // overwrites that queue position.
                        if (this.selectedIndex == -2 && this.roster.queueSize < this.roster.queueCapacity) {
                            this.selectedIndex = this.roster.queueSize++;
                        }
                        if (this.selectedIndex > -1) {
                            this.roster.queue[this.selectedIndex] = (byte) this.entryId;
                        }
                        this.roster.loadSlotBytes(this.renderer, this.entryId, this.nameBuffer);
                        // When savedValues[24] is 12, the whole slot table is written. Otherwise
                        // only this entry's slot is saved.
                        if (this.hinter.savedValues[24] == 12) {
                            this.roster.writeSlots(this.renderer);
                        } else {
                            this.saveSlot(this.entryId);
                        }
                        this.reset();
                    }
                }
            }
            break;
        case 25:
            if (!this.handleCommonEvent(screen, index, event)) {
                this.handleEvent(index, event);
            }
            break;
        case 26:
            this.handleSpellMenu(index, event);
            break;
        case 27:
            this.handleShopMenu(index, event);
            break;
        case 28:
            if (event == 4) {
                this.hinter.overlayActive = true;
                this.renderer.loadTile(25);
            } else if (event == 16) {
                // Both flags are cleared on leaving, so a later visit does not show stale state.
                this.levelUpPending = false;
                this.syncPending = false;
                this.hinter.overlayActive = false;
            } else if (event == 256) {
                if (item.width == 147) {
                    if (this.levelUpPending || this.syncPending) {
                        item.frame = 1;
                    }
                }
            } else if (event == 64) {
                if (item.minX == 1) {
                    if (this.levelUpPending) {
                        item.count = 0;
                        this.levelUpPending = false;
                        int score = this.roster.entries[this.entryId].score;
                        // The grade is sent as 1..3, one above the 0..2 thresholds.
                        int grade = score < 45 ? 0 : score < 85 ? 1 : 2;
                        // The client is closed right after the submit or flush that uses it.
                        this.renderer.formatter.submit(this.roster.getSlotBytes(this.entryId),
                                this.values, grade + 1);
                        this.renderer.formatter.client.close();
                    } else if (this.syncPending) {
                        item.count = 0;
                        this.syncPending = false;
                        this.renderer.formatter.flush();
                        this.renderer.formatter.client.close();
                    }
                }
            }
            break;
        case 29:
            if (event == 64) {
                if (item.width == 450) {
                    // Every change is made in memory first. The slots, settings and units are then
                    // written, with writeState last so it includes the changed unit bits.
                    this.roster.money = 1000000;
                    this.roster.displayedMoney = this.roster.money;
                    this.unlockAll();
                    this.roster.playerRank = 9;
                    this.applyMask(63, 3);
                    for (int level = 0; level < 7; level++) {
                        this.roster.setLevel(level);
                    }
                    this.roster.trailerByte |= 63;
                    this.roster.queueCapacity = 12;
                    this.roster.initDefaults(this.renderer);
                    this.roster.writeSlots(this.renderer);
                    // 32704 is the value assigned to credits here and at 1448.
                    this.credits = 32704;
                    this.tutorialStep = 0;
                    this.settings[3] = this.tutorialStep;
                    this.renderer.saveSettings(this.settings, 13);
                    // As at 325/326, bits 4 and 16 of unit 0 are cleared and bits 8 and 32 set,
                    // which closes both prompts.
                    this.units[0].hitPoints &= ~20;
                    this.units[0].hitPoints |= 40;
                    this.roster.writeState(this.renderer, this.units);
                } else if (item.width == 451) {
                    this.roster.playerRank = 1;
                    this.units[2].rank = 0;
                    this.tutorialStep = 0;
                    this.settings[3] = this.tutorialStep;
                    this.renderer.saveSettings(this.settings, 13);
                    this.units[0].hitPoints &= ~20;
                    this.units[0].hitPoints |= 40;
                    this.roster.writeState(this.renderer, this.units);
                } else if (item.width == 452) {
                    this.credits = 32704;
                } else if (item.width == 453) {
                    this.roster.money = 1000000;
                    this.roster.displayedMoney = this.roster.money;
                    this.roster.writeState(this.renderer, this.units);
                } else if (item.width == 454) {
                    this.unlockAll();
                    this.roster.playerRank = 9;
                    this.applyMask(63, 3);
                    for (int level = 0; level < 7; level++) {
                        this.roster.setLevel(level);
                    }
                    this.roster.trailerByte |= 63;
                    this.roster.queueCapacity = 12;
                    this.roster.writeState(this.renderer, this.units);
                } else if (item.width == 455) {
                    this.roster.initDefaults(this.renderer);
                    this.roster.writeSlots(this.renderer);
                }
            }
            break;
        default:
            break;
        }
    }
}
