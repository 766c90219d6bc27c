/*
 * Runs one card-matching battle round for a single battle slot. enter sets up or resumes the
 * round. update runs the timers, the hand's dealing animation and the end-of-round state machine
 * each frame. onKey places queue entries and scores the timing game, and the draw methods render
 * text, cards and meters from the same fields. Placing an entry marks row cards through
 * beginAction, collectMatches lifts them and adds bonuses to pendingGain, and update later moves
 * that gain into progress. leave releases the glyphs and blocks that enter loads.
 */
package unnamed;

final class BattleController2 {

	int slot;
	int variant;
	/**
	 * Mode: 0 waits after endWith with the old mode kept in savedPhase, 1 is before the first
	 * placement, 2 follows a placement, 3 is the timing-bar game, 4 is the item menu and 5 follows
	 * using an item.
	 */
	int phase;
	int savedPhase;
	private int[] frameIds = new int[3];
	CardHand hand;
	boolean ready;
	private int placed;
	/**
	 * Nonzero for each queue entry index already placed; beginAction and onKey skip entries marked
	 * here.
	 */
	byte[] usedSlots = new byte[12];
	/**
	 * The low six bits are the item choices still on offer; selecting one in the menu clears its
	 * bit.
	 */
	private byte selectionMask;
	int total;
	/**
	 * End-of-round state: 0 playing, 2 limit reached, 3 limit reached with entries left, 4 all
	 * placed below the limit, 5 done; update returns false once it is 5 and delay is zero.
	 */
	int subState;
	/**
	 * Set when pendingGain should be moved into progress by the next update.
	 */
	private int changed;
	private int pendingBonus;
	private int pendingGain;
	private int points;
	int progress;
	/**
	 * trackValue follows progress and trackBase copies trackValue 250 ms after each change, giving
	 * a delayed copy of progress.
	 */
	private int trackValue;
	private int trackBase;
	private int trackTimer;
	private boolean flagged;
	/**
	 * Both arrays are indexed by bonus kind 0 to 9: counts records how often each was awarded, and
	 * bonuses holds the value, shown through message codes 237 to 246.
	 */
	int[] counts = new int[10];
	int[] bonuses = new int[10];
	int queueCount;
	/**
	 * Used as a stack: draw shows the last code pushed, and update drops one every 2000 ms.
	 */
	private int[] queue = new int[40];
	int tick;
	/**
	 * Signed countdown in ms that is both the slide-in time of queued messages and the scroll
	 * position of marquee text, drawn at baseline + delay / 25.
	 */
	int delay;
	/**
	 * Negated pixel width of the scrolling text, so x reaches baseline once the text has left the
	 * left edge.
	 */
	private int baseline;
	boolean usedThisTurn;
	boolean resuming;
	int limit;
	int count;
	int barA;
	private int barB;
	private int targetA;
	private int targetB;
	private int bonusValue;
	int statusMessage;
	private int statusArg;
	int statusTimer;
	private int holdTimer;
	/**
	 * Alternates between 1 and 16 by xor with 17, so a holdTimer copied from it is never zero.
	 */
	private int turnToken;
	int lastSlot;
	/**
	 * trackPos and lastPos are ms into the payout window of the last placed entry; targetPos is
	 * the window length and unitValue the payout rate.
	 */
	private int trackPos;
	private int lastPos;
	private int windowSize;
	private int unitValue;
	private int scaledValue;
	private int targetPos;
	private int[] rowIds = new int[4];
	int[] bonusTable = new int[6];
	private int pressTotal;
	int cursorIndex;
	int available;
	private int shiftX;
	int spin;
	int matchCount;
	private int groupCount;
	/**
	 * Card kinds lifted by the last collectMatches, at most one per row and so at most four.
	 */
	private int[] matches = new int[4];
	/**
	 * Countdown in ms to battle.writeSong(true); a value of 1 fires on the next update.
	 */
	private int pauseTimer;

	/**
	 * Sets up the round for slotIndex, or with resuming set restores scene state for a round
	 * already in progress.
	 */
	final void enter(BattleController battle, FontRenderer font, Roster roster, int slotIndex) {
		int index;
		// focusIndex is -1 only before the first setup, so the 33 point objects are created once
		// and reused.
		if (this.hand.focusIndex == -1) {
			for (index = 0; index < 11; ++index) {
				this.hand.cardPos[index] = font.platform.createPoint();
				this.hand.cardShownPos[index] = font.platform.createPoint();
				this.hand.cardOffsets[index] = font.platform.createPoint();
			}
		}

		font.loadGlyph(80, true);
		font.loadGlyph(99, true);
		font.loadGlyph(100, true);
		this.slot = slotIndex;
		// When bit 0 of hitPoints is set, the variant is forced to 64 and hitPoints is rewritten
		// to carry 64 instead of 128; otherwise the variant is hitPoints & 128, so 0 or 128.
		if ((battle.slots[this.slot].hitPoints & 1) == 1) {
			this.variant = 64;
			battle.slots[this.slot].hitPoints &= -129;
			battle.slots[this.slot].hitPoints |= 64;
		} else {
			this.variant = battle.slots[this.slot].hitPoints & 128;
		}

		// frameIds[0] is started at setup, frameIds[2] when the limit is reached and frameIds[1]
		// when every entry is placed below it; a slot outside 2 to 10 keeps the ids from the
		// previous call.
		switch (this.slot) {
			case 2:
			case 3:
				this.frameIds[0] = this.variant == 64 ? 596 : 535;
				this.frameIds[2] = this.variant == 64 ? 598 : 537;
				this.frameIds[1] = this.variant == 64 ? 599 : 542;
				break;
			case 4:
				this.frameIds[0] = this.variant == 64 ? 600 : 544;
				this.frameIds[2] = this.variant == 64 ? 602 : 547;
				this.frameIds[1] = this.variant == 64 ? 603 : 550;
				break;
			case 5:
				this.frameIds[0] = this.variant == 64 ? 604 : 552;
				this.frameIds[2] = this.variant == 64 ? 606 : 554;
				this.frameIds[1] = this.variant == 64 ? 607 : 556;
				break;
			case 6:
				this.frameIds[0] = this.variant == 64 ? 608 : 558;
				this.frameIds[2] = this.variant == 64 ? 610 : 560;
				this.frameIds[1] = this.variant == 64 ? 611 : 562;
				break;
			case 7:
				this.frameIds[0] = this.variant == 64 ? 612 : 564;
				this.frameIds[2] = this.variant == 64 ? 614 : 572;
				this.frameIds[1] = this.variant == 64 ? 615 : 574;
				break;
			case 8:
				this.frameIds[0] = this.variant == 64 ? 616 : 577;
				this.frameIds[2] = this.variant == 64 ? 617 : 579;
				this.frameIds[1] = this.variant == 64 ? 618 : 581;
				break;
			case 9:
				this.frameIds[0] = 583;
				this.frameIds[2] = 584;
				this.frameIds[1] = 587;
				break;
			case 10:
				this.frameIds[0] = 589;
				this.frameIds[2] = 593;
				this.frameIds[1] = 595;
		}

		font.ensureLoaded(this.frameIds[0]);
		font.ensureLoaded(this.frameIds[2]);
		font.ensureLoaded(this.frameIds[1]);
		font.ensureLoaded(184);
		font.ensureLoaded(222);
		font.loadGlyph(75, true);
		font.loadGlyph(96, true);
		// With resuming set, a battle already set up goes on; the other branch starts a fresh one.
		if (this.resuming) {
			if (this.phase == 2) {
				battle.writeSong(true);
			}

			this.resuming = false;

			for (index = 0; index < this.groupCount; ++index) {
				battle.clubScene.addDancer(this.matches[index]);
			}

			// Level step from the fraction reached: count 50 of limit 100 gives 50 percent and
			// level 1; count is capped at limit, so the level is at most 3.
			int percent = FontRenderer.min(this.count, this.limit) * 100 / this.limit;
			battle.clubScene.applyLevel(percent / 33);
			this.pauseTimer = 0;
			this.ready = false;
		} else {
			this.phase = 1;
			this.placed = 0;
			this.total = roster.activeCount;

			for (index = 0; index < 12; ++index) {
				this.usedSlots[index] = 0;
			}

			for (index = 0; index < 10; ++index) {
				this.counts[index] = 0;
			}

			this.selectionMask = roster.trailerByte;
			this.available = this.countAvailable(roster);
			this.cursorIndex = 0;
			// A step of 0 keeps the cursor at 0 when that choice is on offer and otherwise moves
			// forward to the first one that is.
			this.advanceCursor(roster, 0);
			this.flagged = false;
			this.changed = 0;
			this.points = 0;
			this.trackBase = 0;
			this.trackValue = 0;
			this.progress = 0;
			this.holdTimer = 0;
			this.turnToken = 1;
			this.pendingGain = 0;
			// In variant 128 the limit is counted in progress points, hence the factor 100.
			this.limit = battle.slots[this.slot].typeId;
			if (this.variant == 128) {
				this.limit *= 100;
			}

			this.count = 0;
			this.pressTotal = 0;
			this.lastSlot = -1;
			this.subState = 0;
			this.shiftX = 0;
			this.spin = 0;
			this.matchCount = 0;
			this.groupCount = 0;
			this.queueCount = 0;
			this.tick = 0;
			this.delay = 0;
			this.statusMessage = 0;
			this.statusTimer = 0;
			this.ready = false;
			this.pauseTimer = 0;
			battle.clubScene.applyLevel(0);
			CardHand hand = this.hand;
			byte[] initialScores = battle.slots[this.slot].moves;
			byte[] initialPairs = battle.slots[this.slot].options;
			hand.scoreDelta = this.slot;
			hand.pendingCount = 0;

			for (int i = 0; i < 6; ++i) {
				hand.scores[i] = initialScores[i];
			}

			hand.pairIds[0] = initialPairs[0];
			hand.pairIds[1] = initialPairs[1];
			// lastMove is the number of deals per pair marker. With scores summing to 30 and 3
			// pairs it is 10; if hintCount draws 4, moveCount is 5, so the first marker lands on
			// the fifth deal and 5 deals remain in that block.
			hand.comboCount = hand.pairIds[0] + hand.pairIds[1];
			if (hand.comboCount > 0) {
				hand.lastMove = hand.sumScores() / hand.comboCount;
				hand.hintCount = font.randomBelow(hand.lastMove);
				hand.moveCount = hand.lastMove - hand.hintCount - 1;
			}

			int advance = font.getGlyphWidth(80);
			int glyphHeight = font.getGlyphHeight(86);
			int rowStep = glyphHeight + 3;
			// x/y pairs for the 11 card positions
			int[] layout = new int[]{3, 179, 3, 179 - rowStep, 3, 179 - (rowStep << 1), 3, 179 - rowStep * 3, 3, 179 - (rowStep << 2), 3, 179 - rowStep * 5, 3, 179 - rowStep * 6, 76, 81, 76 + (advance + 2), 81, 76 + (advance + 2 << 1), 81, 76 + (advance + 2) * 3, 81};
			// focusIndex doubles as the hand's ms clock from here on, and leaving -1 stops enter
			// from recreating the points.
			hand.focusIndex = 0;
			hand.y = 0;
			hand.isAnimating = false;
			hand.isLocked = false;
			// Height a lifted card rises to before it starts fading.
			hand.x = font.getGlyphHeight(80);
			int cursor = 0;

			for (int i = 0; i < 11; ++i) {
				hand.cardIds[i] = -1;
				hand.cardStates[i] = -1;
				hand.cardPos[i].x = layout[cursor++];
				// Layout y values count up from the bottom, so positions 0 to 6 form a column
				// climbing from the bottom left and 7 to 10 a row.
				hand.cardPos[i].y = font.height - layout[cursor++];
				hand.cardOffsets[i].y = 0;
				hand.cardOffsets[i].x = 0;
				hand.flipped[i] = 0;
			}

			// Starts the opening animation and drops to phase 0, keeping phase 1 in savedPhase
			// until onKey restores it.
			this.endWith(battle, 0);
		}
	}

	/**
	 * Undoes enter in roughly reverse order, releasing glyphs, stopping animations and clearing
	 * the frame blocks chosen for this slot.
	 */
	final void leave(BattleController battle, FontRenderer font) {
		font.releaseGlyph(80);
		font.releaseGlyph(99);
		font.releaseGlyph(100);
		battle.reset();
		font.animations.stopAll();
		font.clearBlocks(222);
		font.clearBlocks(184);
		font.clearBlocks(this.frameIds[1]);
		font.clearBlocks(this.frameIds[2]);
		font.clearBlocks(this.frameIds[0]);
		font.releaseGlyph(75);
		font.releaseGlyph(96);
	}

	/**
	 * Advances the round by elapsed ms; returns false only when the round has finished.
	 */
	final boolean update(BattleController battle, FontRenderer font, Roster roster, int elapsed) {
		int targetShift;
		if (this.phase == 4) {
			targetShift = -10;
		} else {
			targetShift = 0;
		}

		// Slides the side arrows 10 pixels inward while the menu is open and back out otherwise.
		if (this.shiftX != targetShift) {
			this.shiftX = battle.quantizeTick(this.shiftX, targetShift, 25);
		}

		if (this.statusTimer > 0) {
			this.statusTimer = FontRenderer.max(this.statusTimer - elapsed, 0);
			if (this.statusTimer == 0) {
				this.nextStatusMessage(font);
			}
		}

		// Delay counts toward zero from either sign, so a negative delay also runs out.
		if (this.delay != 0) {
			if (this.delay > 0) {
				this.delay = FontRenderer.max(this.delay - elapsed, 0);
			} else {
				this.delay = FontRenderer.min(this.delay + elapsed, 0);
			}

			if (this.delay == 0) {
				// Restarts the menu marquee at the right edge: delay = 25 * (width - baseline)
				// puts x = baseline + delay / 25 at width. With width 176 and text 100 wide it
				// scrolls to -100 in 6900 ms.
				if (this.phase == 4) {
					this.delay = 25 * (font.width - this.baseline);
				} else if (this.statusMessage != 0) {
					this.nextStatusMessage(font);
				}
			}
		}

		// Each queued message stays for 2000 ms; popping one sets delay so the message beneath
		// slides in.
		if (this.queueCount > 0) {
			this.tick += elapsed;
			if (this.tick > 2000) {
				--this.queueCount;
				this.tick = 0;
				this.delay = 240;
			}
		}

		// Completes the round at once for any slot but 2: count reaches the limit, every entry
		// counts as placed and the scene goes to level 5.
		if (font.isPressed(battle.controlMask & 16384) && this.slot != 2) {
			this.count = this.limit;
			this.pressTotal += this.limit;
			this.placed = this.total;
			battle.clubScene.applyLevel(5);
		}

		// Both bars fill at 1 per ms. If either reaches its target before the key is pressed, the
		// turn is scored with no timing bonus.
		if (this.phase == 3) {
			if (this.holdTimer == 0) {
				this.barA = FontRenderer.min(this.barA + elapsed, this.targetA);
				this.barB = FontRenderer.min(this.barB + elapsed, this.targetB);
				if (this.barA == this.targetA || this.barB == this.targetB) {
					battle.reset();
					this.holdTimer = this.turnToken;
					this.turnToken ^= 17;
					this.collectMatches(battle, font, roster, battle.entryId);
					this.pauseTimer = 1;
					this.queueMessage(230);
				}
			} else if (battle.animStep > 250) {
				this.available = this.countAvailable(roster);
				this.phase = 2;
			}
		} else {
			if (this.phase == 4) {
				if (font.isPressed(520)) {
					this.advanceCursor(roster, -1);
					// Each menu move restarts the marquee with the item name centred: delay = 25 *
					// (width / 2 - baseline) gives x = width / 2.
					this.baseline = -font.measureBytes(font.blocks[256 + this.cursorIndex], 0);
					this.delay = 25 * (font.width / 2 - this.baseline);
				} else if (font.isPressed(2052)) {
					this.advanceCursor(roster, 1);
					this.baseline = -font.measureBytes(font.blocks[256 + this.cursorIndex], 0);
					this.delay = 25 * (font.width / 2 - this.baseline);
				} else if (font.isPressed(8194)) {
					this.phase = 5;
					this.delay = 2 * battle.engine.tickRate;
				} else if (font.isPressed(1040)) {
					// The cursor only rests on choices still on offer, so the xor clears that bit.
					this.hand.clearHighlights();
					if (this.cursorIndex < 6) {
						int bit = 1 << this.cursorIndex;
						this.selectionMask = (byte) (this.selectionMask ^ bit);
						int action = 0;

						// Counts the shifts down to bit 0, so action equals cursorIndex (0 to 5),
						// which picks the message and sound.
						for (int shifted = bit; shifted != 1; shifted >>= 1) {
							++action;
						}

						this.queueMessage(action + 247);
						this.hand.applyAction(font, action, 0);
						battle.reset();
						font.playSound(action + 969);
						if (this.savedPhase == 2) {
							this.pauseTimer = 1000;
						}
					} else {
						// Cursor 6 to 8 maps to roster.levels[4] to [6], each a count of uses
						// left.
						int levelIndex = 4 + (this.cursorIndex - 6);
						roster.levels[levelIndex]--;
						this.queueMessage(levelIndex - 4 + 253);
						// Builds a random permutation of the 11 cards in nextIds; update then
						// moves cards into it one per frame.
						if (levelIndex == 4) {
							CardHand hand = this.hand;

							for (int i = 0; i < 11; ++i) {
								hand.nextIds[i] = -2;
							}

							// Retries until it hits a position still marked -2, so each card gets
							// a distinct place.
							for (int i = 0; i < 11; ++i) {
								int target;
								do {
									target = font.randomBelow(11);
								} while (hand.nextIds[target] != -2);

								hand.nextIds[target] = hand.cardIds[i];
								hand.nextStates[target] = hand.cardStates[i];
							}

							hand.isAnimating = true;
						} else {
							this.hand.applyAction(font, battle.slots[this.slot].flags, levelIndex);
							if (levelIndex == 6) {
								this.beginAction(battle, roster, battle.entryIndex, 0);
							}
						}

						battle.reset();
						if (this.savedPhase == 2) {
							this.pauseTimer = 1;
						}
					}

					// Only one item per turn: usedThisTurn blocks reopening the menu, and phase 5
					// runs for two engine ticks' worth of delay.
					this.usedThisTurn = true;
					this.advanceCursor(roster, 0);
					this.phase = 5;
					this.delay = 2 * battle.engine.tickRate;
				}
			} else if (this.phase != 5 && this.phase != 0 && this.phase != 3 && (this.subState == 0 || this.subState == 3) && !this.usedThisTurn && battle.boardAtRest && this.queueCount == 0 && font.isPressed(129)) {
				this.savedPhase = this.phase;
				this.phase = 4;
				this.baseline = -font.measureBytes(font.blocks[256 + this.cursorIndex], 0);
				this.delay = 25 * (font.width / 2 - this.baseline);
				this.statusMessage = 0;
				this.statusTimer = 0;
			}

			// Steps the end-of-round state machine only once every queued message has been shown,
			// so each result message is seen before the next step.
			if (this.queueCount == 0 && this.phase != 0) {
				if (this.subState == 0) {
					if (this.count >= this.limit) {
						this.subState = 2;
						this.endWith(battle, 2);
					} else if (this.placed == this.total && !this.flagged) {
						this.subState = 4;
						this.queueMessage(235);
					}
				} else if (this.subState == 2) {
					if (this.placed < this.total) {
						this.subState = 3;
						this.queueMessage(236);
					} else {
						this.subState = 5;
						this.queueMessage(234);
					}
				} else if (this.subState == 3) {
					if (this.placed == this.total) {
						this.subState = 5;
						this.queueMessage(234);
					}
				} else if (this.subState == 4) {
					this.subState = 5;
					this.endWith(battle, 1);
					battle.reset();
				} else if (this.subState == 5 && this.delay == 0) {
					return false;
				}
			}
		}

		// Pays out over the window from 0 to targetPos ms; ramp is 1000 at both ends and 0 in the
		// middle, so payouts come more often near the middle.
		if (this.phase == 2) {
			this.trackPos += elapsed;
			if (this.lastPos < this.targetPos && this.trackPos >= this.targetPos) {
				this.trackPos = this.targetPos;
			}

			if (this.trackPos <= this.targetPos && this.targetPos > 0) {
				// Example: targetPos 3000, trackPos 1500 gives ramp 0 and the full unitValue rate;
				// at trackPos 300, ramp is 800, so a payout needs 800 ms since the last one and
				// pays at a fifth of the rate.
				int ramp = FontRenderer.abs(this.targetPos / 2 - this.trackPos) * 1000 / (this.targetPos / 2);
				if (this.trackPos - this.lastPos >= ramp || this.trackPos == this.targetPos) {
					int rate = this.unitValue * (1000 - ramp) / 1000;
					// Difference of two truncated totals, so remainders carry over instead of
					// being lost at each payout.
					this.pendingBonus = FontRenderer.max(this.trackPos * rate / 1000 - this.lastPos * rate / 1000, 0);
					this.lastPos = this.trackPos;
					this.changed = 1;
				}

				this.flagged = true;
				this.phase = 2;
			} else if ((this.trackPos - this.targetPos) / 1000 != (this.lastPos - this.targetPos) / 1000) {
				this.flagged = false;
				this.lastPos = this.trackPos;
			}
		}

		// Gains from matching reach progress only once changed is set, while track payouts in
		// pendingBonus are added every frame.
		if (this.changed != 0) {
			this.progress += this.pendingGain;
			this.pendingGain = 0;
			this.changed = 0;
		}

		this.progress += this.pendingBonus;
		this.pendingBonus = 0;
		// In variant 128 the counter follows progress upward, so the limit is met by points.
		if (this.variant == 128 && this.count < this.progress) {
			this.count = this.progress;
		}

		if (this.trackValue != this.trackBase) {
			if (this.trackTimer >= 250) {
				this.trackBase = this.trackValue;
			} else {
				this.trackTimer = FontRenderer.min(this.trackTimer + elapsed, 250);
			}
		} else if (this.trackValue != this.progress) {
			this.trackValue = this.progress;
			this.trackTimer = 0;
		}

		if (battle.entryIndex != -1) {
			CardHand hand = this.hand;
			// focusIndex is the hand clock; step is the pixels to move this frame at one per 4 ms,
			// e.g. 100 to 133 ms gives 33 - 25 = 8.
			int previous = hand.focusIndex;
			hand.focusIndex += elapsed;
			int step = hand.focusIndex / 4 - previous / 4;
			// Highlight animation frame 0 to 3, changing every 62 ms.
			hand.y = hand.focusIndex / 62 % 4;
			// turnCount keeps last frame's movement count; dealCount counts this frame's.
			hand.turnCount = hand.dealCount;
			hand.dealCount = 0;
			boolean settled;
			settle:
			{
				shuffle:
				{
					// During a shuffle, one card changes per frame and the break skips the rest,
					// leaving settled false; once all match, turnCount 11 forces the rest check
					// below.
					if (hand.isAnimating) {
						for (int i = 0; i < 11; ++i) {
							if (hand.cardIds[i] != hand.nextIds[i] || hand.cardStates[i] != hand.nextStates[i]) {
								hand.cardIds[i] = hand.nextIds[i];
								hand.cardStates[i] = hand.nextStates[i];
								break shuffle;
							}
						}

						hand.isAnimating = false;
						hand.turnCount = 11;
					}

					// Walks from the last position down so each card moves into the empty slot
					// ahead of it, letting cards flow along the chain from 0 to 10.
					for (int cardIndex = 10; cardIndex >= 0; --cardIndex) {
						if (hand.cardIds[cardIndex] == -1) {
							int prev = cardIndex - 1;
							if (prev == -1) {
								// deal a new card into the first position
								hand.cardIds[cardIndex] = -1;
								hand.cardStates[cardIndex] = -1;
								if (hand.sumScores() != 0) {
									// For slot 2 the first eight deals are fixed: kinds 0, 0, 0,
									// 0, 1, 0, 1, 0.
									if (hand.scoreDelta == 2 && hand.pendingCount < 8) {
										int kind = hand.pendingCount < 4 ? 0 : (hand.pendingCount & 1) == 1 ? 0 : 1;
										--hand.scores[kind];
										hand.cardIds[cardIndex] = kind;
										++hand.pendingCount;
									} else {
										int kind;
										do {
											kind = font.randomBelow(6);
										} while (hand.scores[kind] == 0);

										--hand.scores[kind];
										hand.cardIds[cardIndex] = kind;
										// Pair markers fall one per block of lastMove deals. With
										// lastMove 10 and 5 deals left in the block, hintCount
										// becomes 5 plus a draw of 0 to 9, and moveCount is what
										// then remains in that next block.
										if (hand.comboCount > 0 && hand.hintCount-- == 0) {
											int pair = font.randomBelow(hand.comboCount) < hand.pairIds[0] ? 0 : 1;
											hand.cardStates[cardIndex] = pair;
											--hand.pairIds[pair];
											--hand.comboCount;
											hand.hintCount = font.randomBelow(hand.lastMove) + hand.moveCount;
											hand.moveCount = hand.lastMove - (hand.hintCount - hand.moveCount) - 1;
										}
									}
								}

								// New cards start off screen to the left and slide in at the
								// height of position 0.
								hand.cardShownPos[cardIndex].x = -12;
								hand.cardShownPos[cardIndex].y = hand.cardPos[0].y;
								if (hand.cardIds[cardIndex] >= 0) {
									++hand.dealCount;
								}
							} else if (hand.cardIds[prev] >= 0 && hand.cardShownPos[prev].x == hand.cardPos[prev].x && hand.cardShownPos[prev].y == hand.cardPos[prev].y) {
								hand.cardIds[cardIndex] = hand.cardIds[prev];
								hand.cardStates[cardIndex] = hand.cardStates[prev];
								hand.cardShownPos[cardIndex].x = hand.cardShownPos[prev].x;
								hand.cardShownPos[cardIndex].y = hand.cardShownPos[prev].y;
								hand.cardIds[prev] = -1;
								hand.cardStates[prev] = -1;
								++hand.dealCount;
							}
						} else {
							// Positions only grow from the start, so moving toward them only needs
							// increases.
							if (hand.cardShownPos[cardIndex].x < hand.cardPos[cardIndex].x) {
								hand.cardShownPos[cardIndex].x = FontRenderer.min(hand.cardShownPos[cardIndex].x + step, hand.cardPos[cardIndex].x);
								++hand.dealCount;
							}

							if (hand.cardShownPos[cardIndex].y < hand.cardPos[cardIndex].y) {
								hand.cardShownPos[cardIndex].y = FontRenderer.min(hand.cardShownPos[cardIndex].y + step, hand.cardPos[cardIndex].y);
								++hand.dealCount;
							}

							// A lifted card rises to hand.x, records the time it arrived, then
							// fades in 62 ms frames and is removed at frame 5, about 310 ms later.
							if (hand.cardOffsets[cardIndex].y != 0) {
								if (hand.cardOffsets[cardIndex].y < hand.x) {
									hand.cardOffsets[cardIndex].y = FontRenderer.min(hand.cardOffsets[cardIndex].y + step / 2, hand.x);
								} else if (hand.flipped[cardIndex] == 1) {
									hand.flipped[cardIndex] = 2;
									hand.hidden[cardIndex] = 0;
									hand.matched[cardIndex] = hand.focusIndex;
								} else {
									hand.hidden[cardIndex] = (hand.focusIndex - hand.matched[cardIndex]) / 62;
									if (hand.hidden[cardIndex] >= 5) {
										hand.cardIds[cardIndex] = -1;
										hand.cardStates[cardIndex] = -1;
										hand.cardOffsets[cardIndex].y = 0;
										hand.cardOffsets[cardIndex].x = 0;
										hand.flipped[cardIndex] = 0;
									}
								}
							}
						}
					}

					// Settled means the hand moved last frame and not this one, so beginAction
					// runs once each time the board comes to rest.
					if (hand.turnCount > 0 && hand.dealCount == 0) {
						settled = true;
						break settle;
					}
				}

				settled = false;
			}

			if (settled) {
				this.beginAction(battle, roster, battle.entryIndex, 0);
			}
		}

		// The song restarts only after any lifted cards have had pauseTimer ms to clear.
		if (this.pauseTimer > 0) {
			this.pauseTimer -= elapsed;
			if (this.pauseTimer <= 0) {
				battle.writeSong(true);
				this.pauseTimer = 0;
			}
		}

		return true;
	}

	/**
	 * Selects queue entry entry as current and, if it is not placed yet, flags one card in
	 * positions 7 to 10 for each of its four rows; scale 0 gives no delay.
	 */
	final void beginAction(BattleController battle, Roster roster, int entry, int scale) {
		battle.entryIndex = entry;
		battle.entryId = roster.queue[battle.entryIndex];
		this.delay = 2 * battle.engine.tickRate * scale;
		this.statusMessage = 0;
		this.statusTimer = 0;
		this.hand.clearHighlights();

		for (int row = 0; row < 4; ++row) {
			this.rowIds[row] = battle.bucketIndex(roster.slots[battle.entryId].partIds[row]);
			// Placed entries get no flags, so their rows show frame 6 in drawMeters.
			if (this.usedSlots[battle.entryIndex] == 0) {
				CardHand hand = this.hand;
				int rowId = this.rowIds[row];
				byte chance = roster.slots[battle.entryId].partPercents[row];
				// marks the first fitting card, trying card state 1, then 0, then -1
				search:
				for (int state = 1; state >= -1; --state) {
					for (int cardIndex = 10; cardIndex >= 7; --cardIndex) {
						if (hand.isLocked) {
							if (hand.flipped[cardIndex] == 0) {
								hand.flipped[cardIndex] = 1;
								break search;
							}
						} else if (hand.cardIds[cardIndex] == rowId && hand.flipped[cardIndex] == 0 && hand.cardStates[cardIndex] == state && (state == -1 || chance >= (state == 0 ? 45 : 85))) {
							hand.flipped[cardIndex] = 1;
							break search;
						}
					}
				}
			}
		}

	}

	/**
	 * Lifts the flagged card that fits each row and turns the result into bonus gains; rowIds must
	 * come from the beginAction call for key.
	 */
	private void collectMatches(BattleController battle, FontRenderer font, Roster roster, int key) {
		int[] kindCounts = new int[6];

		for (int i = 0; i < 6; ++i) {
			kindCounts[i] = 0;
		}

		// Code 233 is used when exactly one entry is left.
		if (this.placed < this.total) {
			this.queueMessage(this.placed == this.total - 1 ? 233 : 232);
		}

		int matched = 0;
		int fullChances = 0;

		for (int row = 0; row < 4; ++row) {
			if (roster.slots[key].partPercents[row] >= 100) {
				++fullChances;
			}

			int rowId = this.rowIds[row];

			for (int cardIndex = 10; cardIndex >= 7; --cardIndex) {
				CardHand hand = this.hand;
				int cardId;
				// A card fits if it is flagged, not already lifted and of the row's kind, or if
				// the hand is locked; an offset of 1 starts the lift in update.
				if ((hand.cardIds[cardIndex] != rowId && !hand.isLocked) || hand.cardOffsets[cardIndex].y != 0 || hand.flipped[cardIndex] != 1) {
					cardId = -1;
				} else {
					hand.cardOffsets[cardIndex].x = 0;
					hand.cardOffsets[cardIndex].y = 1;
					cardId = hand.cardIds[cardIndex];
				}

				if (cardId != -1) {
					this.matches[matched++] = cardId;
					++kindCounts[cardId];
					break;
				}
			}
		}

		// Bonus indices stay within 0 to 9: kinds 0 to 2 for two to four of a kind, 3 for four
		// different kinds, 4 to 6 for two to four matches and 7 to 9 for two to four full-chance
		// rows.
		if (fullChances >= 2) {
			this.pendingGain += this.rollBonus(font, fullChances + 7 - 2);
		}

		if (matched >= 2) {
			this.pendingGain += this.rollBonus(font, matched + 4 - 2);
			this.pendingGain += roster.levels[2];
		}

		int singles = 0;

		for (int kind = 0; kind < 6; ++kind) {
			if (kindCounts[kind] >= 2) {
				this.pendingGain += this.rollBonus(font, 0 + kindCounts[kind] - 2);
			} else if (kindCounts[kind] == 1) {
				++singles;
			}
		}

		if (singles == 4) {
			this.pendingGain += this.rollBonus(font, 3);
		}

		// About one call in ten adds the low byte of roster.levels[1].
		if (font.randomBelow(100) < 10) {
			this.pendingGain += roster.levels[1] & 255;
		}

		if (this.pendingGain > 0) {
			this.points += this.pendingGain;
			this.changed = 1;
		}

		this.matchCount = matched;
		this.groupCount = 0;
		// With nothing matched, animStep restarts at 0 instead of waiting for cards to clear.
		if (this.matchCount == 0) {
			battle.animStep = 0;
		}

	}

	/**
	 * Records the award, queues its message code 237 + index and returns its value.
	 */
	private int rollBonus(FontRenderer font, int index) {
		++this.counts[index];
		this.queueMessage(index + 237);
		return this.bonuses[index];
	}

	/**
	 * Draws one text line by priority: the menu marquee, then the newest queued message, then
	 * timing-game or status text for the current entry.
	 */
	final void draw(BattleController battle, FontRenderer font, Roster roster, int x, int y) {
		int text;
		if (this.phase == 4) {
			font.setFont(132);
			int textX = this.baseline + this.delay / 25;
			font.drawText(256 + this.cursorIndex, textX, y + 8, 16777215, 10);
		} else if (this.queueCount > 0) {
			font.setFont(133);
			// Message codes get their number filled into block 952 before drawing: bonus values,
			// entries left, or the timing bonus.
			if ((text = this.queue[this.queueCount - 1]) >= 237 && text < 247) {
				font.platform.writeIntField(font.blocks[952], font.blocks[text], this.bonuses[text - 237]);
				text = 952;
			} else if (text == 232 || text == 233) {
				font.platform.writeIntField(font.blocks[952], font.blocks[text], this.total - this.placed);
				text = 952;
			} else if (text == 228) {
				if (this.bonusValue == 100) {
					text = 229;
				}

				font.platform.writeIntField(font.blocks[952], font.blocks[text], this.bonusValue);
				text = 952;
			}

			// delay / 12 drops the text 20 pixels at delay 240 and slides it up as delay runs out.
			font.drawText(text, font.width / 2, y + (8 + this.delay / 12), 16777215, 18);
		} else if (y < font.height && battle.entryIndex != -1) {
			if (this.phase == 3) {
				font.setFont(131);
				font.drawText(227, font.width / 2, y + 8, 16777215, 18);
			} else if (this.statusMessage != 0) {
				font.setFont(132);
				int textX = this.baseline + this.delay / 25;
				font.platform.writeIntField(font.blocks[952], font.blocks[this.statusMessage], this.statusArg);
				font.drawText(952, textX, y + 8, 16777215, 10);
			} else if (this.subState != 5) {
				// Starting the 5000 ms timer here makes update begin the status marquee after the
				// prompt has shown for that long.
				if (this.statusTimer == 0 && this.phase != 0) {
					this.statusTimer = 5000;
				}

				font.setFont(132);
				text = this.usedSlots[battle.entryIndex] == 0 ? 225 : 226;
				font.platform.writeStringField(font.blocks[952], font.blocks[text], roster.getSlotName(battle.entryId));
				font.drawText(952, font.width / 2 + this.delay / 2, y + 8, 16777215, 18);
			}

			// Side arrows appear while entries remain to be placed.
			if (this.placed < this.total && this.phase != 0) {
				font.drawGlyphFrame(72, 2, 6, this.shiftX, y + 8, 10);
				font.drawGlyphFrame(72, 3, 6, font.width - this.shiftX, y + 8, 34);
			}
		}

	}

	/**
	 * Draws the count / limit line and every dealt card, with flag and fade frames on positions 7
	 * to 10.
	 */
	final void drawSlots(FontRenderer font, int x, int y) {
		font.setFont(132);
		font.platform.writeIntPair(font.blocks[952], font.blocks[224], this.count, this.limit);
		if (this.variant == 128) {
			font.drawText(952, x + 64, 12, 16777215, 18);
		} else {
			font.drawText(952, x + 32, 12, 16777215, 18);
		}

		CardHand hand = this.hand;
		int advance = font.getGlyphWidth(86);

		for (int cardIndex = 0; cardIndex < 11; ++cardIndex) {
			if (hand.cardIds[cardIndex] >= 0) {
				int cardX = x + hand.cardShownPos[cardIndex].x + hand.cardOffsets[cardIndex].x;
				int cardY = hand.cardShownPos[cardIndex].y - hand.cardOffsets[cardIndex].y;
				// State markers show only on cards not lifted; column and row cards place them
				// differently.
				if (hand.cardStates[cardIndex] != -1 && hand.cardOffsets[cardIndex].y == 0) {
					if (cardIndex < 7) {
						font.drawGlyphSimple(94 + hand.cardStates[cardIndex], cardX + advance + 5, cardY, 9);
					} else {
						font.drawGlyphSimple(92 + hand.cardStates[cardIndex], cardX, cardY - 3, 12);
					}
				}

				if (cardIndex >= 7 && hand.flipped[cardIndex] > 0) {
					font.drawGlyphFrame(99, hand.y, 4, cardX, cardY, 9);
					if (hand.flipped[cardIndex] == 2) {
						font.drawGlyphFrame(100, hand.hidden[cardIndex], 5, cardX + 10, cardY + 5, 18);
					}
				}
			}
		}

		// onKey places entries only after the hand was last drawn at x offset 0.
		this.ready = x == 0;
	}

	/**
	 * Draws four row meters for the current entry, pulsing with its tempo, and in phase 3 the two
	 * timing bars.
	 */
	final void drawMeters(BattleController battle, FontRenderer font, Roster roster, int x, int y) {
		if (y < font.height && battle.entryIndex != -1) {
			// period is ms per beat; tempo 120 gives 500, and animStep 250 gives pulse 10 - 250 *
			// 10 / 500 = 5.
			int period = 60000 / battle.tempos[roster.slots[battle.entryId].flags];
			int top = 10;
			int pulse = 10 - battle.animStep % period * 10 / period;
			int barHeight = font.getGlyphHeight(75) - 10;
			int left = x + (font.getGlyphWidth(123) / 2 - 16);
			// A newly selected entry or the timing game shows full-height bars without pulsing.
			if (battle.entryIndex != this.lastSlot || this.phase == 3) {
				barHeight += 10;
				pulse = 5;
				top = 0;
			}

			for (int row = 0; row < 4; ++row) {
				// Each bar is clipped from the top so that filled pixels of barHeight show, minus
				// the pulse.
				int filled = roster.slots[battle.entryId].partPercents[row] * barHeight / 100;
				int columnWidth = font.getGlyphWidth(row + 75) / 7;
				int gap = barHeight - (filled + pulse);
				font.clipRect(left, y + 19 + top + gap, columnWidth, barHeight - gap);
				font.drawGlyphFrame(row + 75, this.usedSlots[battle.entryIndex] == 0 ? this.rowIds[row] : 6, 7, left, y + 18, 9);
				left += columnWidth;
			}

			font.clipRect(0, 0, 0, 0);
		}

		if (this.phase == 3) {
			int centerX = font.width / 2;
			int centerY = font.height / 2 - 40;
			int fillA = 100 * this.barA / this.targetA;
			int fillB = 100 * this.barB / this.targetB;
			font.drawGlyphSimple(96, centerX, centerY, 18);
			font.clipRect(centerX - 50, 0, fillA, 0);
			font.drawGlyphSimple(97, centerX, centerY - 3, 18);
			// The second bar is clipped to 100 - fillB, so its marker moves from the right end
			// leftward.
			font.clipRect(centerX - 50, 0, 100 - fillB, 0);
			font.drawGlyphSimple(97, centerX, centerY + 3, 18);
			font.clipRect(0, 0, 0, 0);
			font.drawGlyphSimple(98, centerX - 50 + fillA, centerY - 3, 18);
			font.drawGlyphSimple(98, centerX + 50 - fillB, centerY + 3, 18);
		}

	}

	/**
	 * Key 1 advances whatever waits in the current phase; key 2 only plays a sound.
	 */
	final void onKey(BattleController battle, FontRenderer font, Roster roster, int keyCode) {
		if (keyCode == 1) {
			if (this.phase == 0) {
				// Phase 0 resumes the saved mode only when the battle animation allows it to
				// advance.
				if (battle.phase == 0 && battle.advance()) {
					this.phase = this.savedPhase;
				}
			} else if (this.phase != 1 && this.phase != 2) {
				if (this.phase == 3) {
					if (this.holdTimer != 0) {
						return;
					}

					// Equals |fillA + fillB - 100|, zero when both markers are at the same x.
					// fillA 60 and fillB 43 give 3 and a bonus of 50.
					int score = FontRenderer.abs(100 * this.barA / this.targetA - 50 - (50 - 100 * this.barB / this.targetB));
					this.bonusValue = 0;
					if (score == 0) {
						this.bonusValue = 100;
					} else if (score < 5) {
						this.bonusValue = 50;
					} else if (score < 10) {
						this.bonusValue = 25;
					}

					this.pendingGain += this.bonusValue;
					this.changed = 1;
					this.collectMatches(battle, font, roster, battle.entryId);
					battle.reset();
					// holdTimer becomes nonzero, so later presses are ignored until the next
					// placement.
					this.holdTimer = this.turnToken;
					this.turnToken ^= 17;
					this.pauseTimer = 1;
					if (this.bonusValue <= 0) {
						this.queueMessage(230);
						return;
					}

					this.queueMessage(228);
				}

				return;
			}

			// While subState is 2 and either the limit is not met or every entry is placed, the
			// key calls battle.state.step(25) instead of placing.
			if (this.subState == 2 && (this.count < this.limit || this.placed == this.total)) {
				battle.state.step(25);
				return;
			}

			// Needs an unplaced entry and a hand drawn at rest position.
			if (this.usedSlots[battle.entryIndex] != 0 || !this.ready) {
				return;
			}

			this.holdTimer = 0;
			battle.entryId = roster.queue[battle.entryIndex];
			roster.copyPartIds(battle.entryId, battle.trackParts);
			battle.tempoIndex = roster.slots[battle.entryId].flags;
			this.usedSlots[battle.entryIndex] = 1;
			++this.placed;
			this.lastSlot = battle.entryIndex;
			int entryId = battle.entryId;
			this.trackPos = 0;
			this.lastPos = -1;
			this.windowSize = 30;
			// Entry length split over the 30 windows; payouts in update are scaled from it.
			this.unitValue = roster.slots[entryId].length / this.windowSize;
			// scaledValue is 30 percent of offset, ×1000 and capped at 3000. For example, offset
			// 50 gives 15, then 15000, capped to 3000. An offset under 4 gives 0, so there is no
			// payout window.
			this.scaledValue = roster.slots[entryId].offset * this.windowSize / 100;
			this.targetPos = this.scaledValue * 1000;
			this.targetPos = FontRenderer.min(this.targetPos, 3000);
			// The first placement scores at once and goes to phase 2; later ones start the timing
			// game with targets of 2000 to 3000 ms.
			if (this.phase == 1) {
				this.collectMatches(battle, font, roster, battle.entryId);
				this.holdTimer = this.turnToken;
				this.turnToken ^= 17;
				this.available = this.countAvailable(roster);
				battle.writeSong(true);
				battle.animStep = -1000;
				this.phase = 2;
			} else {
				this.barB = 0;
				this.barA = 0;
				this.targetA = font.randomInRange(2000, 3000);
				this.targetB = font.randomInRange(2000, 3000);
				this.phase = 3;
				this.statusMessage = 0;
				this.statusTimer = 0;
			}
		} else if (keyCode == 2) {
			font.playSound(968);
		}

	}

	/**
	 * Hands out matches[matchIndex] to the caller and counts it for resuming.
	 */
	final int pickMatch(BattleController battle, int matchIndex) {
		++this.groupCount;
		// Variant 128 counts progress points instead. In other variants, only kinds set in
		// speed count toward the limit.
		if (this.variant != 128) {
			int bitmask = 1 << this.matches[matchIndex];
			if ((battle.slots[this.slot].speed & bitmask) == bitmask) {
				++this.count;
			}
		}

		return this.matches[matchIndex];
	}

	/**
	 * Counts item uses left: each set bit of the low six bits plus levels[4] to [6]; none left
	 * also marks the turn's item as used.
	 */
	private int countAvailable(Roster roster) {
		int available = 0;

		for (int i = 0; i < 9; ++i) {
			if (i < 6) {
				if ((this.selectionMask & 1 << i) != 0) {
					++available;
				}
			} else {
				available += roster.levels[4 + (i - 6)];
			}
		}

		this.usedThisTurn = available == 0;
		return available;
	}

	/**
	 * Clears the hand lock so matching checks card kinds again; returns true.
	 */
	final boolean resetSlotFlag() {
		this.hand.isLocked = false;
		return true;
	}

	/**
	 * Moves the cursor by step, wrapping over 0 to 8, until it rests on a choice on offer; with
	 * step 0 the current place is tried first. Example: cursor 2, bits 0 and 5, step 1 gives 3, 4,
	 * then 5. Returns unchanged when nothing is on offer.
	 */
	private void advanceCursor(Roster roster, int step) {
		while (true) {
			if (this.selectionMask == 0) {
				boolean hasItems = false;

				for (int i = 4; i < 7; ++i) {
					if (roster.levels[i] != 0) {
						hasItems = true;
						break;
					}
				}

				if (!hasItems) {
					return;
				}
			}

			this.cursorIndex += step;
			if (step == 0) {
				step = 1;
			}

			if (this.cursorIndex < 0) {
				this.cursorIndex = 8;
			}

			if (this.cursorIndex >= 9) {
				this.cursorIndex = 0;
			}

			if (this.cursorIndex < 6) {
				int bit = 1 << this.cursorIndex;
				if ((this.selectionMask & bit) == 0) {
					continue;
				}
			} else {
				int levelIndex = 4 + (this.cursorIndex - 6);
				if (roster.levels[levelIndex] == 0) {
					continue;
				}
			}

			return;
		}
	}

	/**
	 * Plays the chosen frame and waits in phase 0 until onKey restores the saved mode.
	 */
	private void endWith(BattleController battle, int frameIndex) {
		battle.start(this.frameIds[frameIndex], -1);
		this.savedPhase = this.phase;
		this.phase = 0;
		this.statusMessage = 0;
		this.statusTimer = 0;
	}

	/**
	 * Pushes with no bound check beyond the array's 40 entries.
	 */
	private void queueMessage(int code) {
		this.queue[this.queueCount++] = code;
		this.delay = 240;
	}

	/**
	 * Cycles status text 231, then 184 to 191, then 232 or 233, skipping 231 in phase 1, 184 once
	 * subState is set and 232 when all are placed, then restarts the marquee at the right edge.
	 */
	private void nextStatusMessage(FontRenderer font) {
		int next;
		if ((next = this.statusMessage) != 0) {
			if (this.statusMessage == 231) {
				next = 184;
			} else if (this.statusMessage >= 184 && this.statusMessage <= 191) {
				next = 232;
			} else if (this.statusMessage == 232 || this.statusMessage == 233) {
				next = 231;
			}
		} else {
			next = 231;
		}

		if (next == 231 && this.phase == 1) {
			next = 184;
		}

		if (next == 184 && this.subState != 0) {
			next = 232;
		}

		if (next == 232 && this.placed == this.total) {
			next = 231;
		}

		this.statusArg = 0;
		this.statusMessage = next;
		// Variant 128 uses 185, variant 64 uses 184 + slot - 1 and variant 0 keeps 184.
		if (this.statusMessage == 231) {
			this.statusArg = this.progress;
		} else if (this.statusMessage == 184) {
			if (this.variant == 128) {
				++this.statusMessage;
			} else if (this.variant == 64) {
				this.statusMessage += this.slot - 2 + 1;
			}

			this.statusArg = this.limit;
		} else if (this.statusMessage == 232) {
			if (this.placed == this.total - 1) {
				this.statusMessage = 233;
			}

			this.statusArg = this.total - this.placed;
		}

		font.platform.writeIntField(font.blocks[952], font.blocks[this.statusMessage], this.statusArg);
		this.baseline = -font.measureBytes(font.blocks[952], 0);
		this.delay = 25 * (font.width - this.baseline);
	}
}
