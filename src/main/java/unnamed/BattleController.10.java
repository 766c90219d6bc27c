package unnamed;

public final class BattleController {

  public Renderer engine;
  public GlyphHinter state;
  Roster assets;
  private ThemePalette chunkBuffer;
  private ItemMenu channelState;
  private BattleController2 combat;
  private boolean running;
  int[] buffer = new int[17];
  int[] counts = new int[4];
  int[] channelVolumes = new int[4];
  Unit[] slots = new Unit[11];
  private Unit[] backupSlots = new Unit[11];
  private int keyState;
  private byte[] chars = new byte[13];
  private byte[] buffer3 = new byte[13];
  private int[] charWidths = new int[13];
  private int cooldown;
  private int cursor3;
  private int elapsed;
  private int rotation;
  private int caseMode;
  private int lastKeyCode;
  private int charge;
  private int blinkTimer;
  private MenuCursor animator;
  int currentIndex = 0;
  private int activeIndex;
  private int baseY;
  private int dropX;
  private int dropY;
  private int cursorColor;
  private int cursorX;
  private int advance;
  private int lastTouchX;
  private int lastTouchY;
  private int dragStartX;
  private int dragStartY;
  private int lastIndex;
  private boolean canScroll;
  int phase;
  int depth;
  int[] cosTable = new int[256];
  private byte direction;
  private int fadeLevel;
  private int baseline;
  private int step;
  private int[] levels = new int[10];
  private int[] bestIndices = new int[40];
  boolean dirty = false;

  private void updateScroll() {
    if (this.engine.hasClipFlag(129)) {
      if (this.dropY < -2) {
        this.dropY +=this.engine.getFontSize(132);
        if (TextUtil.isReady()) {
          this.dropY += TextUtil.lastIndex;
        }
      }
    } else if (this.engine.hasClipFlag(8194)) {
      if (this.canScroll) {
        this.dropY -=this.engine.getFontSize(132);
        if (TextUtil.isReady()) {
          this.dropY -= TextUtil.lastIndex;
        }
      }
    }
    // More content lies below while the scrolled end (dropY + advance) still passes the visible
    // height cursorX. dropY is 0 or negative, and scrolling up stops once it reaches -2.
    this.canScroll = (this.dropY + this.advance) > this.cursorX;
    if (this.lastIndex == 1) {
      this.lastIndex = -1;
    }
  }

  private int resolveIcon(int icon) {
    // These ids are formatted into scratch block 951 with the roster name. The caller then draws
    // 951 instead of the template.
    if (icon == 468 || icon == 538 || icon == 539 || icon == 625 || icon == 544 || icon == 549 || icon == 633
        || icon == 552
        || icon == 556 || icon == 558 || icon == 561 || icon == 673 || icon == 675 || icon == 646 || icon == 577
        || icon == 582 || icon == 659 || icon == 586 || icon == 702 || icon == 596) {
      this.engine.platform.writeStringField(this.engine.blocks[951], this.engine.blocks[icon],this.assets.nameBytes);
      icon = 951;
    }
    if (icon == 536 || icon == 597 || icon == 601 || icon == 545 || icon == 609 || icon == 559 || icon == 553
        || icon == 605
        || icon == 570 || icon == 613 || icon == 578 || icon == 616 || icon == 583 || icon == 592) {
      final int slot = this.buffer[10];
      // Bit 0x80 of hitPoints shows typeId scaled by 100, so typeId 7 prints as 700.
      if ((this.slots[slot].hitPoints & 0x80) == 128) {
        this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[icon], this.slots[slot].typeId * 100);
      } else {
        this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[icon], this.slots[slot].typeId);
      }
      icon = 951;
    }
    return icon;
  }

  private void drawSelectedOption(int baseX, int rowY, int selectedX) {
    if (this.activeIndex == this.baseY) {
      return;
    }
    // side 0 and other sides slide in from opposite screen edges. quantizeTick moves the positions
    // toward their targets each frame, 1 unit at a time, or 6 for the scroll offset.
    int side = this.engine.blocks[this.activeIndex][0] - 11;
    this.dragStartY = this.engine.blocks[this.activeIndex][1] - 11;
    int iconIndex = side + 172;
    int itemX = baseX;
    this.engine.setFont(131);
    if (side == 0) {
      this.engine.platform.copyCString(this.engine.blocks[951], 0, this.assets.nameBytes, 0);
      iconIndex = 951;
    }
    this.engine.clipRect(baseX + 3, 0, this.engine.getGlyphAdvance(12) - 6, 0);
    this.engine.drawLabel(iconIndex, itemX + 6, rowY + 9, 16776960, 10);
    if (itemX != selectedX || side != this.dragStartX) {
      if (side == 0) {
        this.lastTouchX = -this.engine.getGlyphAdvance(13);
        this.lastTouchY = this.engine.width + this.engine.getGlyphAdvance(13);
      } else {
        this.lastTouchX = this.engine.width;
        this.lastTouchY = -this.engine.getGlyphAdvance(13);
      }
      this.dragStartX = side;
    }
    if (itemX == selectedX) {
      int icon = resolveIcon(this.activeIndex);
      if (this.lastIndex == 0) {
        this.lastIndex = 1;
      }
      rowY += 20;
      this.engine.setFont(131);
      if (side == 0) {
        itemX += 5;
        this.engine.drawLabel(183, itemX + 10, rowY + 71, 16776960, 10);
      } else {
        itemX += 47;
        this.engine.drawLabel(183, itemX + 25, rowY + 71, 16776960, 10);
      }
      if (side == 0) {
        this.lastTouchY = quantizeTick(this.lastTouchY,selectedX + this.engine.getGlyphAdvance(12) - 28, 1);
        this.chunkBuffer.drawButtons(this.engine, (int) this.lastTouchY, (int) rowY + 76 + 8, 16);
      } else {
        this.lastTouchY = quantizeTick(this.lastTouchY,selectedX + 3, 1);
        this.engine.drawGlyphCentered(14, side - 1, 10, (int) this.lastTouchY, (int) rowY + 76 + 8, 12);
      }
      this.lastTouchX = quantizeTick(this.lastTouchX,itemX, 1);
      this.dropX = quantizeTick(this.dropX,dropY, 6);
      this.engine.drawIcon(13, (int) this.lastTouchX, (int) rowY, 9);
      this.engine.setFont(132);
      this.engine.clipRect((baseX + 3), rowY + 3, this.engine.getGlyphAdvance(12) - 6, this.cursorX - 2);
      rowY -= 2;
      this.engine.drawValue(icon, (int) this.lastTouchX + (side == 0 ? 6 : 8), rowY + 3 + this.dropX, 16777215, 255,9, this.cursorColor);
      if (this.dropX < -2) {
        this.engine.drawGlyphCentered(15,0, 2, (int) this.lastTouchX + 121, rowY + 5, 33);
      }
      if (this.canScroll) {
        if (TextUtil.isReady()) {
          this.engine.drawGlyphCentered(15, 1, 2,this.lastTouchX + 121, rowY + 2 + this.cursorX - 10, 36);
        } else {
          this.engine.drawGlyphCentered(15, 1, 2, this.lastTouchX + 121, rowY + 2 + this.cursorX, 36);
        }
      }
      this.engine.clipRect(0, 0, 0, 0);
    }
  }

  private void setMenuPosition(int newPhase, int newDepth) {
    this.phase = newPhase;
    this.depth = newDepth;
    this.buffer[3] = this.phase;
    this.buffer[4] = this.depth;
    // buffer[3] and buffer[4] mirror phase and depth, so the array passed to writeSeeds carries
    // the new position.
    this.engine.writeSeeds(this.buffer,13);
  }

  private void drawOptions(int selectedX, int rowY, int normalX) {
    int curY = rowY;
    this.engine.clipRect(0, this.fadeLevel, 0, this.baseline - this.fadeLevel);
    // Bit 1 marks content starting above the fade line, bit 2 content running past baseline. The
    // result is kept in direction.
    byte flags = 0;
    if (rowY < this.fadeLevel) {
      flags = 1;
    }
    // The loop stops at step, and never goes past 9 because levels has 10 entries. A negative
    // level hides its row. Zero also hides rows 0–6, but rows 7–9 still show at zero.
    for (int index = 0; index <= this.step && index != 10; index++) {
      if (this.levels[index] >= 0) {
        if (this.levels[index] != 0 || index > 6) {
          int itemX = index == this.step ? selectedX : normalX;
          this.engine.drawIcon(29, itemX, curY, 18);
          if (index < this.step) {
            // Row 0 gets a different marker when combat.count is below the row's value.
            if (index == 0 && this.combat.count < this.levels[index]) {
              this.engine.drawIcon(31, itemX, curY, 18);
            } else {
              this.engine.drawIcon(30, itemX + 2, curY - 4, 18);
            }
          }
          itemX += 10;
          int valueX =
              itemX < this.engine.getGlyphAdvance(11) ? (this.engine.width / 2) - itemX : this.engine.width - normalX - 10 - 10;
          switch (index) {
            case 0: {
              int iconId = 184;
              if ((this.slots[this.combat.slot].hitPoints & 0x80) == 128) {
                // Bit 0x80 selects template 185. Otherwise bit 0x40 selects 184 + slot - 1, so
                // slot 2 gives 185 as well.
                iconId++;
              } else if ((this.slots[this.combat.slot].hitPoints & 0x40) == 64) {
                iconId += (this.combat.slot - 2 + 1);
              }
              this.engine.setFont(132);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[iconId], this.levels[index]);
              curY = this.engine.drawValue(951, (int) itemX, (int) curY, 16777215, 255,10,valueX);
              break;
            }
            case 1:
              this.engine.setFont(133);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[311], this.levels[index]);
              curY= this.engine.drawValue(951, itemX, curY, 65280, 255, 10, valueX);
              break;
            case 2: {
              this.engine.setFont(133);
              int endX = this.engine.drawValue(312, itemX, curY, 65280, 255,10,valueX);
              this.engine.setFont(132);
              curY = this.engine.drawValue(312 + this.levels[index], itemX, endX, 16777215, 255,10,valueX);
              break;
            }
            case 3:
              this.engine.setFont(133);
              curY = this.engine.drawValue(319, itemX, curY, 65280, 255, 10,valueX);
              this.engine.setFont(132);
              for (int k = 4; k <= 6; k++) {
                if (this.combat.counts[k] > 0) {
                  // counts[4..6] map to labels 320..322, and only nonzero ones are listed.
                  curY = this.engine.drawValue(k + 319 - 4 + 1, (int) itemX, (int) curY, 16777215, 255, 10, valueX);
                }
              }
              break;
            case 4:
              this.engine.setFont(133);
              curY = this.engine.drawValue(323, (int) itemX, (int) curY, 65280, 255, 10, valueX);
              this.engine.setFont(132);
              for (int k = 0; k < this.levels[index]; k++) {
                final int row = this.bestIndices[k] / 40;
                final int col;
                // An entry is stored as row * 40 + col and repacked as col * 4 + row. For example,
                // 83 gives row 2, col 3, packed 14, block 737. This packing stays distinct only
                // while row is below 4.
                final int packed = ((col = this.bestIndices[k] % 40) << 2) + row;
                final int bucket = bucketIndex(col);
                this.engine.platform.writeStringField(this.engine.blocks[951],this.engine.blocks[883], this.engine.blocks[packed + 723]);
                this.engine.platform.writeStringPair(this.engine.blocks[952],this.engine.blocks[332], this.engine.blocks[951], this.engine.blocks[bucket + 326]);
                curY =this.engine.drawValue(952, itemX, curY, 16777215, 255,10,valueX);
              }
              break;
            case 5:
              this.engine.setFont(132);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[324], this.levels[index]);
              curY= this.engine.drawValue(951, itemX, curY, 16777215, 255,10,valueX);
              break;
            case 6:
              this.engine.setFont(132);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[325], this.levels[index]);
              curY=this.engine.drawValue(951, itemX, curY, 16777215, 255,10,valueX);
              break;
            case 7:
              this.engine.setFont(131);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[153], this.levels[index]);
              curY=this.engine.drawLabel(951, itemX, curY, 16776960, 10);
              break;
            case 8: {
              this.engine.setFont(131);
              int endY =this.engine.drawLabel(154, itemX, curY, 16776960, 10);
              int handle;
              // A handle below 45 gives tier 0, 45–84 tier 1, and 85 or more tier 2.
              int tier = (handle = this.assets.slots[this.levels[index]].handle) < 45 ? 0 : (handle < 85 ? 1
                  : 2);
              this.engine.drawGlyphCentered(25, tier, 3, itemX, endY, 10);
              int textX = itemX + ((this.engine.getGlyphAdvance(25) / 3 + 5));
              this.engine.setFont(132);
              this.engine.platform.writeStringField(this.engine.blocks[951],this.engine.blocks[883], this.assets.getSlotBytes(this.levels[index]));
              curY=this.engine.drawLabel(951, textX, endY, 16777215, 10);
              break;
            }
            case 9: {
              this.engine.setFont(131);
              int endY =this.engine.drawLabel(155, itemX, curY, 16776960, 10);
              this.engine.setFont(132);
              for (int k = 0; k < this.levels[index]; k++) {
                final int row = this.bestIndices[k] / 40;
                final int col;
                final int packed = ((col = this.bestIndices[k] % 40) << 2) + row;
                final int bucket = bucketIndex(col);
                this.engine.drawGlyphCentered(26, bucket, 6, itemX, endY, 10);
                this.engine.platform.writeStringField(this.engine.blocks[951],this.engine.blocks[883], this.engine.blocks[packed + 723]);
                this.engine.drawLabel(951, itemX + (this.engine.getGlyphAdvance(26) / 6) + 5, endY, 16777215, 10);
                endY += this.engine.getGlyphWidth(26) + 2;
              }
              // Undo the last line step so the shared fontSize advance below adds the only gap
              // after this row.
              curY = endY - (this.engine.getGlyphWidth(26) + 2);
              break;
            }
          }
          if (curY > this.baseline) {
            flags |= 2;
          }
          curY += this.engine.fontSize;
        }
      }
    }
    this.direction = flags;
    this.state.changed = true;
  }

  private void initTextInput(int upgradeIndex, int tileIndex, int levelIndex, int scrollOffset, int cooldownValue) {
    for (int i = 0; i < 13; i++) {
      this.chars[i] = 0;
    }
    int i = 0;
    while (i < this.engine.platform.cStringLength(this.buffer3, 0)) {
      byte code;
      this.chars[i] = (code = this.buffer3[i]);
      // Each width is the measured glyph plus 1 pixel of spacing for every character after the
      // first. cooldown is later passed to setFont, so it names the font used for both measuring
      // and drawing.
      this.charWidths[i] = this.engine.min(code, cooldownValue) + (i > 0 ? 1 : 0);
      i++;
    }
    this.cooldown = cooldownValue;
    this.cursor3 = 0;
    this.elapsed = 0;
    this.rotation = 0;
    this.caseMode = 0;
    this.lastKeyCode = 0;
    this.charge = 0;
    this.blinkTimer = 0;
    this.animator.upgradeIndex = upgradeIndex;
    this.animator.tileIndex = tileIndex;
    this.animator.levelIndex = levelIndex;
    this.animator.scrollOffset = scrollOffset;
  }

  private void handleKeyInput(int deltaTime) {
    TextUtil.paused = true;
    this.engine.stateM = -1;
    if (this.engine.hasStyle(-1)) {
      // A press of a different key while a letter is pending commits that letter before the new
      // key is handled.
      boolean keyChanged;
      if ((keyChanged = this.lastKeyCode != this.engine.styleFlags
          && this.elapsed != this.rotation)) {
        this.cursor3++;
        this.lastKeyCode = 0;
        this.elapsed = this.rotation;
      }
      if ((this.engine.styleFlags >= 32 && this.engine.styleFlags <= 16384)
          || this.engine.styleFlags == 32768) {
        final int key = this.engine.styleFlags;
        int c = 0;
        if ((key & 0x20) == 32) {
          c = 48;
        } else if ((key & 0x40) == 64) {
          c = 49;
        } else {
          // Multi-tap keypad: repeated presses of a key cycle through its letters, then its digit
          int digit = 0;
          int rangeStart = 0;
          int rangeEnd = 0;
          if ((key & 0x80) == 128) {
            rangeStart = 97;
            rangeEnd = 99;
            digit = 50;
          } else if ((key & 0x100) == 256) {
            rangeStart = 100;
            rangeEnd = 102;
            digit = 51;
          } else if ((key & 0x200) == 512) {
            rangeStart = 103;
            rangeEnd = 105;
            digit = 52;
          } else if ((key & 0x400) == 1024) {
            rangeStart = 106;
            rangeEnd = 108;
            digit = 53;
          } else if ((key & 0x800) == 2048) {
            rangeStart = 109;
            rangeEnd = 111;
            digit = 54;
          } else if ((key & 0x1000) == 4096) {
            rangeStart = 112;
            rangeEnd = 115;
            digit = 55;
          } else if ((key & 0x2000) == 8192) {
            rangeStart = 116;
            rangeEnd = 118;
            digit = 56;
          } else if ((key & 0x4000) == 16384) {
            rangeStart = 119;
            rangeEnd = 122;
            digit = 57;
          } else if ((key & 0x8000) == 32768) {
            c = 32;
          }
          if (digit != 0) {
            if (this.caseMode == 3) {
              c = digit;
            } else {
              // charge is the last character typed. Letters are folded to lower case (OR 0x20) so
              // the cycle compares against the lower-case range, while digits and space (57 or
              // below) pass unchanged. On key 0x80 repeated presses give a, b, c, '2', then a
              // again.
              c = this.charge <= 57 ? this.charge : this.charge | 0x20;
              boolean same;
              if ((same = (key == this.lastKeyCode)) && c == rangeEnd) {
                c = digit;
              } else if (same && c != digit) {
                c++;
              } else {
                c = rangeStart;
              }
              if (c != digit) {
                // caseMode 2 capitalises every letter, mode 0 only the first letter and letters
                // after a space, mode 1 never; mode 3 enters the bare digit. Digits are never
                // shifted down by 32.
                if (this.caseMode == 2 || (this.caseMode == 0 && (this.cursor3 == 0
                    || this.chars[this.cursor3 - 1] == 32))) {
                  c -= 32;
                }
              }
            }
          }
        }
        final byte ch = (byte) c;
        if (ch == 0) {
          return;
        }
        if (this.cursor3 < 12) {
          final int pos = this.cursor3;
          // Shift the tail right only when no letter is pending (elapsed == rotation). A pending
          // letter already owns this cell and is overwritten in place. The shift starts at 11, so
          // index 12 always stays 0 and keeps the buffer terminated.
          if (pos < this.engine.platform.cStringLength(this.chars, 0) && this.elapsed == this.rotation) {
            for (int k = 11; k > this.cursor3; k--) {
              this.chars[k] = this.chars[k - 1];
              this.charWidths[k] = this.charWidths[k - 1];
            }
          }
          // A multi-tap letter stays pending: the cursor does not move, and rotation - elapsed is
          // its width. It is committed by a different key, by the 2000 ms timeout, or by a cursor
          // key. Other keys (0, 1, space, digits in mode 3) commit at once.
          if (this.caseMode != 3 && this.engine.styleFlags >= 128 && this.engine.styleFlags <= 16384) {
            this.chars[this.cursor3] = ch;
            final int charW = this.engine.min(ch, this.cooldown) + (this.cursor3 > 0 ? 1 : 0);
            this.charWidths[this.cursor3] = charW;
            this.rotation = this.elapsed + charW;
          } else {
            this.chars[this.cursor3] = ch;
            final int charW = this.engine.min(ch, this.cooldown) + (this.cursor3 > 0 ? 1 : 0);
            this.charWidths[this.cursor3++] = charW;
            this.rotation = this.elapsed + charW;
            this.elapsed = this.rotation;
            this.lastKeyCode = 0;
          }
        }
        this.charge = ch;
      } else if (this.engine.styleFlags == 65536) {
        // Cycles the entry mode 0, 1, 2, 3, 0.
        this.caseMode++;
        this.caseMode %= 4;
      } else if (this.engine.styleFlags == 8) {
        // Moves the cursor left over one character without deleting it.
        if (this.cursor3 > 0) {
          this.rotation -= this.charWidths[--this.cursor3];
          this.elapsed = this.rotation;
          this.lastKeyCode = 0;
        }
      } else if (this.engine.styleFlags == 4) {
        int pos = this.cursor3;
        int charW;
        if (pos < this.engine.platform.cStringLength(this.chars, 0)) {
          this.rotation += this.charWidths[this.cursor3++];
          this.elapsed = this.rotation;
          this.lastKeyCode = 0;
        } else if (this.cursor3 < 12 && !keyChanged && (this.cursor3 == 0
            || this.chars[this.cursor3 - 1] != 32)) {
          this.chars[this.cursor3] = 32;
          charW =
              this.charWidths[this.cursor3++] =
                  this.engine.min((byte) 32, this.cooldown);
          this.rotation = this.elapsed + charW;
          this.elapsed = this.rotation;
          this.lastKeyCode = 0;
        }
      } else if (this.engine.styleFlags == 16777216) {
        // Deletes the character before the cursor: step left, then pull the tail left. Reading pos
        // + 1 up to index 12 depends on index 12 staying 0.
        if (this.cursor3 > 0) {
          this.rotation -= this.charWidths[--this.cursor3];
          this.elapsed = this.rotation;
          this.lastKeyCode = 0;
        }
        for (int pos = this.cursor3; pos < 12; pos++) {
          this.chars[pos] = this.chars[pos + 1];
          this.charWidths[pos] = this.charWidths[pos + 1];
        }
      }
      this.blinkTimer = 0;
      this.lastKeyCode = this.engine.styleFlags;
      if (this.engine.styleFlags >= 128 && this.engine.styleFlags <= 16384) {
        this.engine.styleFlags = 0;
      }
    }
    this.blinkTimer += deltaTime;
    // A pending letter commits on its own after 2000 ms with no key press. Every handled press
    // resets blinkTimer.
    if (this.blinkTimer >= 2000 && this.elapsed != this.rotation) {
      this.cursor3++;
      this.lastKeyCode = 0;
      this.elapsed = this.rotation;
    }
    TextUtil.paused = false;
    this.engine.setFont(this.cooldown);
  }

  private void drawInputText() {
    TextUtil.paused = true;
    this.engine.setFont(this.cooldown);
    int startX = this.animator.upgradeIndex + 3;
    int startY = this.animator.tileIndex + 1;
    this.engine.clipRect(startX, startY, this.animator.levelIndex - 6, this.animator.scrollOffset - 2);
    // Scroll left by half the box width until the end of the pending span fits inside the inner
    // width (box width minus 6, inset 3).
    while (startX + this.rotation >= this.animator.upgradeIndex + 3 + this.animator.levelIndex - 6) {
      startX -= this.animator.levelIndex / 2;
    }
    int textY = startY + ((this.animator.scrollOffset - 2) - this.engine.fontSize) / 2;
    this.engine.platform.copyCString(this.engine.blocks[951], 0, this.chars, 0);
    this.engine.drawLabel(951, startX, textY, 16776960, 9);
    // The caret blinks with a 1000 ms period: shown for blinkTimer 0–499, hidden for 500–999. It
    // spans the pending letter, or is zero-width when nothing is pending.
    if (((this.blinkTimer / 500) & 1) == 0) {
      this.engine.drawFrame(startX + this.elapsed, textY, startX + this.rotation, textY + this.engine.fontSize,
          16777215);
    }
    TextUtil.paused = false;
    this.engine.setFont(this.cooldown);
    this.state.changed = true;
  }

}
