package unnamed;

public final class BattleController {

	public FontRenderer engine;

	// ===== Fields =====
	public GlyphHinter state;
	Roster assets;
	private ThemePalette chunkBuffer;
	private ItemMenu channelState;
	private ColumnSelector cameraConfig;
	ProgressMeter bonusTimer;
	private BattleController2 combat;
	ClubScene hud;
	private boolean running;
	int[] buffer = new int[17];
	int animStep;
	boolean bonusPending;
	private boolean dirty2;
	private boolean firstChunk;
	int[] buffer2 = new int[4];
	int[] counts = new int[4];
	private int[] indices = new int[4];
	int activeTracks;
	int lastY;
	int[] channelVolumes = new int[4];
	private Unit[] backupSlots = new Unit[11];
	private Unit[] dialogs = new Unit[6];
	private int cursor2;
	private int dir;
	int entryIndex;
	int currentKey;
	private int keyState;
	private int lastSelection;
	int[] buttonStates = new int[4];
	int[] counts2 = new int[4];
	private int[] bufferIndices = new int[6];
	private byte[] buffer3 = new byte[13];
	private int cooldown;
	private int cursor3;
	private int elapsed;
	private int rotation;
	private int caseMode;
	private int charge;
	int accumulator = 0;
	private int flashTimer = 0;
	int currentIndex = 0;
	private int dropX;
	int phase;
	private int bonusCounter;
	private boolean animating;
	private int[] colorTable = new int[256];
	private int[] colorTable2 = new int[10];
	int[] cosTable = new int[256];
	int controlMask;
	private boolean levelAdvance;
	private int bonusRound;
	private byte[] buffer4 = new byte[100];
	// Flags
	private boolean inputLocked = false;
	private boolean exitRequested = false;

// ===== Engine loop =====
	public final boolean advanceFrame(int delta) {

		// Fold pending presses and releases into the key state, with key repeat
		FontRenderer engine = this.engine;
		int ticks = delta;
		{
			FontRenderer eng = engine;
			int prevFlags = eng.clipFlags;
			// Order matters: styleFlags becomes the presses queued since last frame, those join
			// the held set clipFlags, and only then are the releases queued in stateL removed. A
			// press and release in the same frame still shows in styleFlags for one frame.
			eng.styleFlags = eng.clipState;
			eng.clipFlags |= eng.styleFlags;
			eng.clipState = 0;
			eng.stateJ = eng.stateL;
			eng.stateL = 0;
			eng.clipFlags &= ~eng.stateJ;
			int changed;
			// Only keys in mask 0x2a8f repeat. The repeat clock restarts (stateM = -1) when none
			// of them is held or when the held set changed this frame, so each new combination
			// waits the full first delay.
			if ((changed = eng.clipFlags & 0x2a8f) == 0 || eng.clipFlags != prevFlags) {
				eng.stateM = -1;
			}
			// After a restart the first repeat fires once stateM reaches 500, later ones every
			// 125. With 50 ticks per frame stateM runs -1, 49, 99 ... and first fires at 549;
			// after that it fires every third frame (50, 100, 150).
			if (changed != 0) {
				if (eng.stateM == -1) {
					eng.stateN = 500;
				} else if (eng.stateM >= eng.stateN) {
					eng.styleFlags |= changed;
					eng.stateN = 125;
					eng.stateM = 0;
				}
				eng.stateM += ticks;
			}
		}

		// Handle exit requests
		if (exitRequested) {
			exitRequested = false;
			// Outside phases 4 and 5 the current phase is saved in savedValues[9] before stepping
			// to phase 9. In 4 and 5 the song restarts and a new bonus deadline is drawn from 7000
			// to 8000.
			if (state.phase != 4 && state.phase != 5) {
				state.savedValues[9] = state.phase;
				state.step(9);
			} else {
				writeSong(true);
				bonusCounter = engine.randomInRange(7000, 8000);
			}
			engine.resetState();
		}

		// Increment timers
		BattleController self = this;
		int step = delta;
		{
			// flashTimer and currentIndex keep the values from before this frame's step; the meter
			// scan compares entries against currentIndex, where animStep was a frame ago.
			self.flashTimer = self.accumulator;
			self.currentIndex = self.animStep;
			self.accumulator += step;
			self.animStep += step;

			// Special behavior for phase 5
			if (self.state.phase == 5) {
				if (self.bonusPending) {
					if (self.bonusCounter > 0) {
						if (self.animStep > self.bonusCounter) {
							self.bonusCounter = 0;
							self.levelAdvance = true;
							self.bonusRound = (self.bonusRound + 1) % 6;
						}
					} else {
						// Initialize slots
						int[] s = new int[]{32, 21, 32, 13, 33, 18, 33, 13, 10, 9, 13, 13, 27, 11, 33, 13};
// Choose one of the four groups, different from the current one
						int p;
						do {
							// p is 0, 4, 8 or 12, the start of a group of four. Only the group's
							// first value is compared with buffer2[0], so a group with the same
							// first value as the current one is drawn again.
							p = self.engine.randomBelow(4) << 2;
						} while (self.buffer2[0] == s[p]);
						for (int i = 0; i < 4; i++) {
							self.buffer2[i] = s[p++];
						}
						writeSong(true);
						bonusCounter = engine.randomInRange(7000, 8000);
					}
				}
			} else {
// Handle the point where the animation step reaches the target
				if (self.animStep >= self.bonusCounter && self.bonusCounter > 0) {
					if (self.bonusPending) {
// Bonus-pending handling
						if (self.animating) {
// If already animating, reset animation step to zero
							self.animStep = 0;
						} else {
// Otherwise clear the load state, disable pending mode, then reset animation
							self.engine.platform.loadState = 0;
							self.bonusPending = false;

							self.animStep = 0;
						}
					} else {

						self.engine.platform.loadState = 0;
					}
				}
			}
		}

		// Update the progress meter in phase 14
		if (self.state.phase != 10 && self.state.phase == 14 && self.bonusTimer.top == 2) {
			ProgressMeter bonusTimer = self.bonusTimer;
			FontRenderer engine1 = self.engine;
			int tick = step;
			{
				FontRenderer eng2 = engine1;
				BattleController self2 = self;
				{
					ProgressMeter meter = bonusTimer;
					// left is scaled from 0..300 onto 0..61 and then clamped to [2, 61]; left 150
					// gives 150*61/300 = 30.
					int scaled = bonusTimer.left * 61 / 300;
					meter.slotX[meter.selected] = FontRenderer.max(
							FontRenderer.min(scaled, 61), 2);
					meter.count = 294;
					meter.dirty = false;
					int from = meter.gap;
					int to = meter.hoverIndex;
					look:
					while (from < to) {
						meter.phase = from++;
						int x;
						if ((x = meter.xTable[meter.phase]) < 0) {
							continue;
						}
						// Until animStep reaches 1000 the scan stops at the first entry with a
						// non-negative x.
						if (self2.animStep < 1000) {
							break;
						}
						boolean hit = meter.yTable[meter.phase] >= 2;
						meter.locked = !meter.dirty && hit;
						meter.dirty = hit;
						int dist;
						// dist is in units of 20 and truncates toward zero, so x within 219 of
						// animStep on either side gives |dist| <= 10.
						if (FontRenderer.abs((dist = (x - self2.animStep) / 20)) <= 10) {
							meter.count = 297;
							break;
						}
						if (FontRenderer.abs(dist) <= 10) {
							meter.count = 296;
							break;
						}
						if (FontRenderer.abs(dist) <= 10) {
							meter.count = 295;
							break;
						}
						// The first entry still ahead of animStep ends the scan with count 294.
						if (x > self2.animStep) {
							meter.count = 294;
							break look;
						}
						if (meter.yTable[meter.phase] == 2 || x < meter.level || (dist = (x - self2.currentIndex)
								/ 20 + 10) < 0) {
							continue;
						}
						self2.activeTracks = 293;
					}
					// The meter stays active only while hasClipFlag(1024 | 16) holds and the last
					// scanned entry had yTable >= 2.
					if (!eng2.hasClipFlag(1024 | 16) || !meter.dirty) {
						meter.active = false;
					}
					eng2.buffer.advance(tick);
				}
			}
		}

		// Update the hinter while it is active
		{
			GlyphHinter hinter = this.state;
			int stepAmount = step;
			{
				GlyphHinter h = hinter;
				if (h.mode != 0) {
					// Long frames are capped at 100, so item animations and pendingTicks move by
					// at most 100 per frame.
					if (stepAmount > 100) {
						stepAmount = 100;
					}
					h.stepSize = stepAmount;
					// The first frame after mode 1 runs with a step of 0 and then moves to mode 2.
					if (h.mode == 1) {
						h.stepSize = 0;
						h.mode = 2;
					}
					GlyphHinter h2 = h;
					int fast = h.mode == 4 && h2.context.engine.styleFlags != 0 ? 1 : 0;
					int mask;
					// While dirty, mask stays 0 and no input bits reach applyFlags.
					if (h2.dirty) {
						mask = 0;
					} else {
						GlyphHinter h3 = h2;

						// Bits 1 to 32 come from presses this frame (styleFlags). Bits 256 and 512
						// come from held keys (clipFlags), so they are set on every frame the key
						// is down.
						int bits = 0;
						int engineFlags = h3.context.engine.styleFlags;
						int engineBits = h3.context.engine.clipFlags;
						if ((engineFlags & h3.scaleY) != 0) {
							bits = 1;
						}
						if ((engineFlags & h3.xOffset) != 0) {
							bits |= 2;
						}
						if ((engineFlags & h3.yOffset) != 0) {
							bits |= 4;
						}
						if ((engineFlags & h3.xLimit) != 0) {
							bits |= 8;
						}
						if ((engineFlags & h3.yLimit) != 0) {
							bits |= 16;
						}
						if ((engineFlags & h3.zLimit) != 0) {
							bits |= 32;
						}
						if ((engineBits & h3.yOffset) != 0) {
							bits |= 512;
						}
						if ((engineBits & h3.xLimit) != 0) {
							bits |= 256;
						}
						mask = bits;

					}
					int bitMask = mask;
					h2.moveCount = 0;
					for (int idx = 0; idx < h2.pointCount; idx++) {
						ShapeData item;

						if (((item = h2.items[idx]).minY & 6) != 6) {
							if (item.minX == 1 || item.minX == 2) {
								if (h2.dirty) {
									item.mode &= ~4;
								} else {
									item.mode |= 4;
								}
							}

							h2.context.handleEvent(h2.phase, idx, 1);

							if ((item.minY & 16) == 16) {
								item.minY &= ~16;
								h2.alignItem(item);

							}

							if (item.minX == 7) {
								if (h2.mode == 4 && h2.cursor > -1 && (item.minY & 2) == 0) {
									item.minY &= ~4;
								} else {
									item.minY |= 4;
								}
							}

							if ((item.mode & 4) == 4 && (h2.controlFlags & 4) == 0) {
								item.mode &= ~4;

							}

							if ((item.outline & 4) == 4) {
								item.dataSize += h2.stepSize;
								// The remainder carries over, so timing does not drift. pitch
								// moves at most one step per frame and wraps to 0 at tint. With
								// dataPos 120 and a step of 50, pitch advances on frames 3, 5 and
								// 8.
								if (item.dataSize > item.dataPos) {
									item.dataSize -= item.dataPos;
									item.pitch++;
									if (item.pitch >= item.tint) {
										item.pitch = 0;

									}
								}
							}

							if ((item.minY & 4) != 4) {
								if ((fast != 0 || (item.yOffset & 768) != 0) && item.yOffset != 0 && item.minX != 3) {
									h2.applyFlags(idx, bitMask, 0);

								}
								h2.processItem(idx);

							}
						}
					}

					ShapeData item;
					if (fast != 0 && h2.cursor > -1 && h2.mode != 8 && (item = h2.items[h2.cursor]).yOffset != 0) {
						h2.applyFlags(h2.cursor, bitMask, 0);

					}

					// pendingTicks counts down to 0. paint lifts cursor-anchored items by
					// pendingTicks*speed/250.
					h2.pendingTicks -= h2.stepSize;
					if (h2.pendingTicks < 0) {
						h2.pendingTicks = 0;

					}
					if (h.mode == 4) {
						h.context.handleEvent(h.phase, 0, 8);

					}
					// moveCount is reset before the item loop, so only a positive count from this
					// frame's processing keeps the current mode.
					if (h.moveCount <= 0) {
						if (h.mode == 2) {
							if ((h.controlFlags & 1) == 1) {
								h.beginPhase(h.fallback);

							} else {
								h.mode = 4;
								h.moveCursor(0);

							}
						} else if (h.mode == 8) {
							GlyphHinter h3 = h;
							{
								int result;
								if (h.mode != 0) {
									// On close, the pending item's code is stored at its repeat
									// index. Glyphs 0..129 (all tint frames) and entries 140..950
									// are then released unless outline bit 2 is set.
									if (h3.pendingIndex > -1) {
										ShapeData last = h3.items[h3.pendingIndex];
										h3.context.buffer[last.repeat] = last.code;

									}
									for (int slot = 0; slot < h3.pointCount; slot++) {
										ShapeData sh;
										if ((sh = h3.items[slot]).width >= 0 && sh.width <= 129) {
											if ((sh.outline & 2) == 0) {
												for (int part = 0; part < sh.tint; part++) {
													h3.context.engine.releaseGlyph(sh.width + part);

												}
											}
										} else if (sh.width >= 140 && sh.width < 951 && (sh.outline & 2) == 0) {
											h3.context.engine.releaseEntry(sh.width);

										}
									}
									h3.context.handleEvent(h3.phase, 0, 16);

									// With a negative fallback the hinter goes to mode 0 and no
									// layout pass runs.
									if (h3.fallback < 0 || h3.mode == 0) {
										h3.mode = 0;
										result = 0;
									} else {
										result = 1;
									}
								} else {
									result = 1;
								}
								if (result != 0) {
									h.layoutPass(h.fallback);

								}
							}
						}
					}
				}
			}
		}
		// From the frame buffer[15] is 1, advanceFrame returns false.
		if (buffer[15] == 1) {
			running = false;

		}
		return running;

	}

	public final void paint() {
		BattleController self = this;
		{
			// The hud draws under the hinter in phase 5, and in phase 10 unless combat is in phase
			// 3 with barA at or below 0.
			if (this.state.phase == 5 || self.state.phase == 10 && (self.combat.phase != 3 || self.combat.barA > 0)) {
				{
					self.hud.render(self.engine);

				}
			}
			GlyphHinter hinter;
			{
				GlyphHinter h = hinter = this.state;
				{
					h.changed = false;
					if (!h.running) {
						h.context.engine.clipRect(0, 0, 0, 0);

						// The clip is opened to the whole screen first, because fillRect paints
						// only inside the current clip.
						if ((h.controlFlags & 2) == 2) {
							FontRenderer engine = h.context.engine;
							int color = h.scaleX;

							{
								FontRenderer eng = engine;
								ScreenRenderer screen = engine.platform;
								int colorArg = color;
								screen.graphics.setColor(colorArg);
								ScreenRenderer screenCopy = screen;
								screenCopy.graphics.setClip(0, 0, screenCopy.width, screenCopy.height);
								screenCopy.graphics.fillRect(0, 0, screenCopy.width, screenCopy.height);
							}
						}
						{
							for (int index = 0; index < h.pointCount; index++) {
								ShapeData item = h.items[index];

								// An item drawn with mode bit 8 narrows the clip to its box, so
								// the next item resets it first.
								if (h.changed) {
									{
										h.context.engine.clipRect(0, 0, 0, 0);
										h.changed = false;
									}
								}
								// Items with minY bit 8 set and bit 16 clear are not drawn. Bit 16
								// is cleared here and remembered in flagged, so alignItem still
								// runs.
								if ((item.minY & 24) != 8) {
									{
										int flagged = (item.minY & 16) == 16 ? 1 : 0;
										item.minY &= ~16;
										// Kinds 8 and 9 show only while hintFlags bit 1 or bit 2
										// is set. A minX 10 item rewrites those bits later in this
										// pass: 1 when it starts past its first line, 2 when lines
										// were cut off. Items drawn before it therefore see last
										// frame's flags.
										if (item.minX == 8) {
											item.minY |= 4;
											if ((h.hintFlags & 1) == 1) {
												item.minY &= ~4;
											}
										} else if (item.minX == 9) {
											item.minY |= 4;
											if ((h.hintFlags & 2) == 2) {
												item.minY &= ~4;
											}
										}
										if (item.minX == 7) {
											// With no cursor, cursor-anchored items are neither
											// placed nor drawn.
											if (h.cursor <= -1) {
												continue;
											}
											ShapeData itemCopy = item;
											GlyphHinter hinter2 = h;
											{
												ShapeData ref;
												if (((ref = h.items[hinter2.cursor]).mode & 1) == 1) {
													itemCopy.minY |= 4;
												} else {
													if ((itemCopy.anchor & 8) == 8) {
														if ((itemCopy.anchor & 64) == 64) {
															itemCopy.height = (short) (ref.lineHeight - itemCopy.offsetX);
														} else {
															itemCopy.height = (short) (ref.lineHeight - (itemCopy.offsetX
																	+ itemCopy.boxWidth));
														}
													} else if ((itemCopy.anchor & 32) == 32) {
														if ((itemCopy.anchor & 64) == 64) {
															itemCopy.height = (short) (ref.lineHeight + itemCopy.offsetX
																	- itemCopy.boxWidth);
														} else {
															itemCopy.height = (short) (ref.lineHeight + ref.boxWidth + itemCopy.offsetX);
														}
													} else {
														// Centers on the cursor item: ref at 10 with width
														// 40 and item width 16 gives 10 + 20 - 8 = 22. The
														// short casts wrap outside -32768..32767.
														itemCopy.height = (short) (ref.lineHeight + (ref.boxWidth
																>> 1) - (itemCopy.boxWidth >> 1));
													}
													if ((itemCopy.anchor & 1) == 1) {
														itemCopy.advance = (short) (ref.baseline + itemCopy.offsetY);
													} else if ((itemCopy.anchor & 4) == 4) {
														itemCopy.advance = (short) (ref.baseline + ref.boxHeight + itemCopy.offsetY);
													} else {
														itemCopy.advance = (short) (ref.baseline + (ref.boxHeight
																>> 1) - ((itemCopy.boxHeight >> 1) - itemCopy.offsetY));
													}
													// Lifts the item while pendingTicks runs down;
													// pendingTicks 250 with speed 12 lifts it by 12.
													itemCopy.advance -= hinter2.pendingTicks * hinter2.speed / 250;
													// v0 follows advance only while right lies outside
													// [0, width).
													if (itemCopy.right < 0 || itemCopy.right >= hinter2.width) {
														itemCopy.v0 = itemCopy.advance;
													}
												}
											}
										}
										if ((item.minY & 4) != 4) {
											if ((item.minY & 1) == 1) {
												{
													h.context.handleEvent(h.phase, index, 1024);
													h.context.engine.drawFrame(item.height, item.advance, item.right - item.height + 1, item.v0 - item.advance + 1, 0, item.glyphIndex);
												}
											} else if (item.width >= 0 && item.width <= 129) {
												{
													if ((item.minX == 1 || item.minX == 2) && (item.mode & 4) == 0) {
														continue;
													}
													if (flagged != 0) {
														h.alignItem(item);

													}
													if ((item.mode & 1) == 1) {
														continue;
													}
													if ((item.mode & 8) == 8) {
														h.changed = true;
														if (item.boxWidth == 0 || item.boxHeight == 0 || !h.context.engine.clipRect(item.lineHeight, item.baseline, item.boxWidth, item.boxHeight)) {
															continue;
														}
													}
													h.context.handleEvent(h.phase, index, 1024);
													if ((item.minY & 16) == 16) {
														h.alignItem(item);
														item.minY &= ~16;
													}
													// Multi-frame items with yOffset bit 16384 clear
													// draw one sprite shifted left by pitch*boxWidth, so
													// frame pitch lines up with the box. Otherwise
													// sprite width+pitch is drawn.
													if (item.tint > 1 && (item.yOffset & 16384) == 0) {
														h.auxA = item.width;
														h.auxB = (short) (item.lineHeight - item.pitch * item.boxWidth);
														h.auxC = item.baseline;
													} else {
														h.auxA = (short) (item.width + item.pitch);
														h.auxB = item.lineHeight;
														h.auxC = item.baseline;
													}
													h.context.engine.drawSprite(h.auxA, h.auxB, h.auxC, item.blend, 9, false);
													if ((item.outline & 8) == 8 && (item.mode & 2) == 2) {
														h.context.engine.drawRect(item.lineHeight, item.baseline, item.lineHeight + item.boxWidth - 1, item.baseline + item.boxHeight - 1, h.defaultExtent);
														h.context.engine.drawRect(item.lineHeight + 1, item.baseline + 1, item.lineHeight + item.boxWidth - 2, item.baseline + item.boxHeight - 2, h.defaultExtent);
													}
													// Outline bit 1 draws the sprite once: it is
													// released and the item hidden right after.
													if ((item.outline & 1) == 1) {
														h.context.engine.releaseGlyph(item.width);
														item.minY |= 4;
													}
												}
											} else if (item.width >= 140 && item.width <= 140 + 814) {
												{
													if ((item.minX == 1 || item.minX == 2) && (item.mode & 4) == 0) {
														continue;
													}
													ShapeData itemCopy = item;
													GlyphHinter hinter2 = h;
													{
														// defaultY wins when minY bit 2 is set, then
														// defaultX when mode bit 2 is set. A changed font
														// forces alignItem.
														short oldOffset = itemCopy.ascent;
														if ((itemCopy.minY & 2) == 2) {
															itemCopy.ascent = hinter2.defaultY;
														} else if ((itemCopy.mode & 2) == 2) {
															itemCopy.ascent = hinter2.defaultX;
														} else {
															itemCopy.ascent = itemCopy.baseAscent;
														}
														hinter2.context.engine.setFont(itemCopy.ascent);
														int changedStyle;
														if ((changedStyle = flagged | (itemCopy.ascent != oldOffset ? 1 : 0)) != 0) {
															h.alignItem(item);
														}
													}
													if (item.minX == 10) {
														{
															h.auxA = 0;
															h.auxB = item.height;
															h.auxC = item.advance;
															h.auxG = h.effectiveExtent(item);
															int flagsOut = 0;
															if (item.pitch > 0) {
																flagsOut = 1;
															}
															int drawn = 0;
															int charPos = 0;
															short stepWidth = (short) (h.context.engine.fallback + item.offsetY);
															// Drawing starts pitch lines above the box, and only
															// lines at or below advance are drawn, so pitch acts
															// as a scroll offset. With a line step of 12 and
															// pitch 2, drawing starts 24 higher.
															h.auxC -= stepWidth * item.pitch;
															// bottomLimit is only ever lowered here, to
															// flowLimit.
															if (h.flowLimit < h.bottomLimit) {
																h.bottomLimit = h.flowLimit;
															}
															h.context.handleEvent(h.phase, index, 1024);
															if ((item.minY & 16) == 16) {
																h.alignItem(item);
																item.minY &= ~16;
															}
															for (; h.auxA < item.tint; ) {
																byte[] bytes = h.context.engine.blocks[item.width + h.auxA];
																// A block with slotInfo bit 128 is replaced by block
																// 952. First handleEvent 128 runs while pitch
																// temporarily holds the block's position in the
																// item.
																if ((h.context.engine.slotInfo[item.width + h.auxA] & 128) == 128) {
																	byte savedPitch = item.pitch;
																	item.pitch = (byte) h.auxA;
																	h.context.handleEvent(h.phase, index, 128);
																	item.pitch = savedPitch;
																	bytes = h.context.engine.blocks[951 + 1];
																}
																if (TextUtil.isReady()) {
																	char[] chars = new char[256];
																	charPos = h.context.engine.layoutText(TextUtil.decodeUtf8(bytes), charPos, chars, item.boxWidth, h.context.engine.currentFont);
																	if (h.auxC >= item.advance) {
																		if ((item.flags & 48) != 0) {
																			FontRenderer engine = h.context.engine;
																			int pos = 0;
																			{
																				char[] chars1 = chars;
																				FontRenderer eng = engine;
																				int charLen = ScreenRenderer.charStringLength(chars1, 0);
																				int zero2 = 0;
																				char[] chars2 = chars1;
																				int measured = TextUtil.measureWidth(chars1, zero2, charLen);
																				// Flag 32 right-aligns the line at height; otherwise
																				// flag 16 centers it on height.
																				if ((item.flags & 32) == 32) {
																					h.auxB = (short) (item.height - measured);
																				} else {
																					h.auxB = (short) (item.height - (measured
																							>> 1));
																				}
																			}
																		}
																		FontRenderer engine = h.context.engine;
																		short auxB = h.auxB;
																		short auxC = h.auxC;
																		int auxG = h.auxG;
																		byte blend = item.blend;
																		{
																			int zero2 = 0;
																			int mode9 = 9;
																			byte blendCopy = blend;
																			int yPos = auxG;
																			int yy = auxC;
																			short xx = auxB;
																			char[] chars1 = chars;
																			{
																				FontRenderer eng = engine;
																				if (TextUtil.mode == 20 || TextUtil.mode == 21) {
																					yy -= 10;
																				}
																				eng.drawChars(chars1, xx, yy, eng.currentFont, yPos, 9, 0, true);
																			}
																		}
																	}
																} else {
																	// Byte text is laid out into block 953, then
																	// measured and drawn from there.
																	charPos = h.context.engine.layoutBytes(bytes, charPos, h.context.engine.blocks[951 + 2], item.boxWidth, h.context.engine.currentFont);
																	if (h.auxC >= item.advance) {
																		if ((item.flags & 48) != 0) {
																			int measuredBytes = h.context.engine.measureBytes(h.context.engine.blocks[951 + 2], 0);
																			if ((item.flags & 32) == 32) {
																				h.auxB = (short) (item.height - measuredBytes);
																			} else {
																				h.auxB = (short) (item.height - (measuredBytes
																						>> 1));
																			}
																		}
																		h.context.engine.drawGlyphAt(951 + 2, h.auxB, h.auxC, h.auxG, item.blend, 9, 0);
																	}
																}
																h.auxC += stepWidth;
																drawn++;
																// Both layout calls return -1 once a block is used
																// up; drawing then moves to the next block from its
																// start.
																if (charPos == -1) {
																	h.auxA++;
																	charPos = 0;
																}
																// Stops before a line would reach bottomLimit; flag
																// 2 then records that blocks remained.
																if (h.auxC + stepWidth >= h.bottomLimit) {

																	if (h.auxA < item.tint) {
																		flagsOut |= 2;
																	}
																	break;
																}
															}
															// The line count is stored as a byte, so counts
															// above 127 wrap negative.
															h.stack[h.stackPointer + 1] = (byte) drawn;
															h.hintFlags = flagsOut;
														}
													} else {
														h.auxA = (short) (item.width + item.pitch);
														if ((h.context.engine.slotInfo[h.auxA] & 128) == 128) {
															h.context.handleEvent(h.phase, index, 128);
															h.alignItem(item);
															h.auxA = (short) (951 + 1);
														}
														if ((item.mode & 1) == 1) {
															continue;
														}
														h.context.handleEvent(h.phase, index, 1024);
														if ((item.minY & 16) == 16) {
															h.alignItem(item);
															item.minY &= ~16;
														}
														if ((item.minX == 1 || item.minX == 2) && item.spanY > -1) {
															ImageFrame glyph = h.context.engine.getGlyph(item.spanY);
															// Centers the background glyph on the box. >> binds
															// looser than -, so the difference is halved:
															// frameWidth 50 and boxWidth 40 give sx = lineHeight
															// - 5.
															int sx = item.lineHeight - (glyph.frameWidth - item.boxWidth >> 1);
															int sy = item.baseline - (glyph.frameHeight - item.boxHeight >> 1);
															h.context.engine.drawSprite(item.spanY, sx, sy + 1, item.blend, 9, false);
														}
														h.auxB = item.lineHeight;
														h.auxC = item.baseline;
														h.auxG = h.effectiveExtent(item);
														// Only with flags bit 128 are flags and boxWidth
														// passed on; otherwise the fixed mode 9 is used.
														if ((item.flags & 128) == 0) {
															h.context.engine.drawGlyphAt(h.auxA, h.auxB, h.auxC, h.auxG, item.blend, 9, 0);
														} else {
															h.context.engine.drawGlyphAt(h.auxA, h.auxB, h.auxC, h.auxG, item.blend, item.flags, item.boxWidth);
														}
													}
												}
											}
											h.context.handleEvent(h.phase, index, 2);
										}
									}
								}
							}
							h.context.handleEvent(h.phase, 0, 32);
						}
					}
				}
			}
		}
	}

	public final void setLayerBit(int layer, boolean on) {
		FontRenderer engine = this.engine;
		boolean setOn = on;
		int layerId = layer;
		{
			FontRenderer eng = engine;
			int bitValue = 0;
			for (int row = 0; row < eng.platform.pending; row++) {
				// Only the first pending rows are searched. A layer with no row leaves bitValue 0,
				// and the call has no effect.
				if (eng.platform.pairs[row][0] == layerId) {
					bitValue = eng.platform.pairs[row][1];

					break;
				}
			}
			// Presses go to clipState and releases to stateL; neither changes the held flags until
			// the next advanceFrame folds them in.
			if (setOn) {
				eng.clipState |= bitValue;

			} else {
				eng.stateL |= bitValue;

			}
		}
	}

	public final void suspend() {
		// Lock input unless in phase 9
		inputLocked = (bonusPending || engine.platform.loadState == 2) && state.phase != 9;

		// Reset state
		reset();
		engine.resetState();
	}

	public final void resume() {
		// Store current flags and reset state
		exitRequested = inputLocked;
		FontRenderer engine = this.engine;
		{
			engine.resetState();
		}
	}

	public final void resetElapsed() {
		// In phase 14 this waits until bonusTimer.top is 2; a negative animStep also blocks it.
		if ((state.phase != 14 || bonusTimer.top == 2) && animStep >= 0) {
			{
				FontRenderer engine = this.engine;
				{
					ScreenRenderer platform = engine.platform;
					{
						// When loading finishes, a deferred dirty2 becomes bonusPending and
						// animStep restarts from 0.
						if (platform.finishLoad()) {
							if (dirty2) {
								bonusPending = true;
								dirty2 = false;

							}
							animStep = 0;

						}
					}
				}
			}
		}
	}
}
