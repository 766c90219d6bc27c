/*
 * Loads a screen description from a packed binary record, lays out its items, then animates them
 * and handles navigation. readProgram parses the record into the items array, applying type
 * defaults, templates and repeated groups, and appends soft keys. layoutPass then measures and
 * places each item while shrinking the left/top/right/bottom content bounds. processItem and
 * updateItem advance per-item timers and compute drawing positions for the current mode bit.
 * moveCursor, applyFlags and beginPhase react to input by moving the focused list entry, cycling
 * frames, writing settings and starting the exit phase toward another screen. All of these share
 * the items array, the bounds, the cursor and visibility indexes, and call context.onScreenEvent
 * at fixed points.
 */
package unnamed;

public final class GlyphHinter {
   // Resolves coordinates stored relative to the screen size (upper bits select the reference point).
   private static short roundCoordinate(short value, int extent, int index) {
      // Adding 256 before masking undoes the borrow caused by a negative low-byte offset. For
      // example, 0x2000 - 10 is stored as 8182 (0x1FF6), which becomes 0x20F6, masks to 8192 and
      // keeps -10 from its low byte, giving -10 + 239 = 229 for an extent of 240.
      int relation = value + 256 & 28672;
      // Zero, negative values and values whose masked bits are 0 pass through unchanged, so small
      // plain coordinates stay absolute.
      if (value > 0 && (relation & 28672) != 0) {
         // The offset is the signed low byte; relations 4096 and 28672 match no branch below and
         // keep only that offset.
         value = (short)((byte)value);
         if (relation == 8192) {
            value = (short)(value + (extent - 1));
         } else if (relation == 16384) {
            value = (short)(value + (extent >> 1));
         } else if (relation == 20480) {
            value = (short)(value + (extent >> 2));
         } else if (relation == 24576) {
            // Roughly three quarters of the extent: 240 gives (240 + 120) >> 1 = 180.
            value = (short)(value + (extent + (extent >> 1) >> 1));
         } else if (relation == 12288) {
            // With a zero offset, odd item indexes land at -1 and even ones at extent + 1, one
            // pixel beyond either edge, which positionItem then treats as an off-screen start.
            if ((index & 1) == 1) {
               --value;
            } else {
               value = (short)(value + (extent + 1));
            }
         }
      }

      return value;
   }

   /**
    * Clears the fields a record may leave unset, with param defaulting to -1. Type, resource,
    * index, image, width, height, savedAnchor and the fade fields are left as they were, so
    * readProgram sets the first three itself and measureItem sets the size.
    */
   private static void resetItem(ShapeData item) {
      item.x = 0;
      item.y = 0;
      item.action = 0;
      item.frame = 0;
      item.frameCount = 0;
      item.font = 0;
      item.color = 0;
      item.layout = 0;
      item.animMask = 0;
      item.duration = 0;
      item.delayIn = 0;
      item.delayOut = 0;
      item.behavior = 0;
      item.fromX = 0;
      item.fromY = 0;
      item.marginX = 0;
      item.marginY = 0;
      item.drawX = 0;
      item.drawY = 0;
      item.timer = 0;
      item.activeFont = 0;
      item.status = 0;
      item.state = 0;
      item.anchor = 0;
      item.variable = 0;
      item.value = 0;
      item.param = -1;
   }

   /**
    * -1 stands for the screen that opened the current one, as recorded in openedFrom by
    * applyFlags. Mode 0 runs the layout; any other mode starts the exit phase toward the given
    * screen.
    */
   final void step(int screen) {
      if (screen == -1) {
         screen = this.openedFrom[this.screenId];
      }

      // mode stays 0 until a layoutPass gets past readProgram, so before that a step loads the
      // screen instead of starting an exit.
      if (this.mode == 0) {
         this.layoutPass(screen);
      } else {
         this.beginPhase(screen);
      }

   }

   private boolean readProgram(int index) {
      // When the loaded screen carried its own key or style section (flags 8 or 16), record 30 is
      // parsed first. The recursive call stops at the index == 30 check, and clearing screenFlags
      // beforehand keeps it from recursing again.
      if ((this.screenFlags & 24) != 0) {
         this.screenFlags = 0;
         this.readProgram(30);
      }

      int repeat = 0;
      // Returns false if the archive cannot be opened or its four-byte index entry cannot be read.
      if (!this.context.engine.reader.openResource(this.context.engine.blocks[894])) {
         return false;
      }

      // Each index entry is four bytes, so the entry for record 7 starts at byte 28.
      this.context.engine.reader.seekTo(index << 2);
      if (!this.context.engine.reader.readBytes(this.context.engine.fourBytes, 4)) {
         return false;
      }

      // the index entry packs the length in the upper and the offset in the lower 16 bits
      int entry = FontRenderer.littleEndianInt(this.context.engine.fourBytes);
      int length = entry >> 16;
      // The buffer is reused for every later program, and grows for a longer one.
      if (this.data == null || this.data.length < length) {
         this.data = new byte[length];
      }

      // An entry of 0x00400100 gives a length of 64 bytes read from offset 256.
      this.context.engine.reader.seekTo(entry & 65535);
      this.context.engine.reader.readBytes(this.data, length);
      this.context.engine.reader.close();
      // Five fixed header bytes come first: item count, template count, screen id, next screen and
      // flags.
      int pos = 0;
      this.itemCount = this.data[pos++];
      this.templateCount = this.data[pos++];
      this.screenId = this.data[pos++];
      this.nextScreen = this.data[pos++];
      this.screenFlags = this.data[pos++];
      // The key section is read at absolute positions because it can only start at byte 5: spacing
      // is byte 5, the seven little-endian ints fill bytes 6 to 33 and the three shorts fill bytes
      // 34 to 39. pos is advanced alongside so that it ends at 40.
      if ((this.screenFlags & 8) == 8) {
         this.spacing = this.data[pos++];
         this.clearColor = ((this.data[9] & 255) << 24) + ((this.data[8] & 255) << 16) + ((this.data[7] & 255) << 8) + (this.data[6] & 255);
         pos += 4;
         this.selectKeys = ((this.data[13] & 255) << 24) + ((this.data[12] & 255) << 16) + ((this.data[11] & 255) << 8) + (this.data[10] & 255);
         pos += 4;
         this.backKeys = ((this.data[17] & 255) << 24) + ((this.data[16] & 255) << 16) + ((this.data[15] & 255) << 8) + (this.data[14] & 255);
         pos += 4;
         this.downKeys = ((this.data[21] & 255) << 24) + ((this.data[20] & 255) << 16) + ((this.data[19] & 255) << 8) + (this.data[18] & 255);
         pos += 4;
         this.upKeys = ((this.data[25] & 255) << 24) + ((this.data[24] & 255) << 16) + ((this.data[23] & 255) << 8) + (this.data[22] & 255);
         pos += 4;
         this.rightKeys = ((this.data[29] & 255) << 24) + ((this.data[28] & 255) << 16) + ((this.data[27] & 255) << 8) + (this.data[26] & 255);
         pos += 4;
         this.leftKeys = ((this.data[33] & 255) << 24) + ((this.data[32] & 255) << 16) + ((this.data[31] & 255) << 8) + (this.data[30] & 255);
         pos += 4;
         this.softKeyResource = (short)(((this.data[35] & 255) << 8) + (this.data[34] & 255));
         pos += 2;
         this.leftIcon = (short)(((this.data[37] & 255) << 8) + (this.data[36] & 255));
         pos += 2;
         this.rightIcon = (short)(((this.data[39] & 255) << 8) + (this.data[38] & 255));
         pos += 2;
         this.selectKeys ^= 100663296;
         this.backKeys ^= 100663296;
      }

      // The style section holds five 6-byte pairs of a 16-bit font and a 32-bit colour, 30 bytes
      // in all. It is read relative to pos, so it follows the key section when that is present.
      if ((this.screenFlags & 16) == 16) {
         this.defaultFont = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.defaultColor = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
         pos += 4;
         this.titleFont = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.titleColor = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
         pos += 4;
         this.focusFont = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.focusColor = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
         pos += 4;
         this.disabledFont = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.disabledColor = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
         pos += 4;
         this.keyFont = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.keyColor = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
         pos += 4;
      }

      // Each template takes 12 bytes: a slot byte that must be 0 to 4 for the five-entry array,
      // the animation mask and five little-endian shorts.
      for(int t = 0; t < this.templateCount; ++t) {
         byte slot = this.data[pos++];
         this.templates[slot].animMask = this.data[pos++];
         this.templates[slot].fromX = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.templates[slot].fromY = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.templates[slot].duration = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.templates[slot].delayIn = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         this.templates[slot].delayOut = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
      }

      // Record 30 ends after its templates; its items are never parsed, and the current screen's
      // cursor and scroll state stay as they were.
      if (index == 30) {
         this.screenFlags = 0;
         return true;
      }

      // Navigation state is reset before any item is read, so the callbacks below see no cursor
      // and nothing chosen.
      this.scrollFlags = 0;
      this.mode = 0;
      this.chosenItem = -1;
      this.pending = 0;
      this.cursor = -1;
      this.scrollOffset = 0;
      this.scrollTime = 0;
      this.accepted = false;
      // The load-start callback may change screenId; if it no longer matches the requested index,
      // the read stops with false before any item is parsed.
      this.context.onScreenEvent(this.screenId, 0, 4);
      if (this.screenId != index) {
         return false;
      }

      boolean needsSoftKeys = false;
      short lastDelayIn = 0;
      short lastDelayOut = 0;

      // Each item record has five fixed bytes (type, state, little-endian resource, anchor),
      // followed by a field-mask byte when state bit 16 is set.
      for(int i = 0; i < this.itemCount; ++i) {
         ShapeData item;
         resetItem(item = this.items[i]);
         int start = pos;
         item.index = (short)i;
         item.type = this.data[pos++];
         item.state = this.data[pos++];
         item.resource = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
         pos += 2;
         item.anchor = this.data[pos++];
         if ((item.state & 16) == 16) {
            byte fields = this.data[pos++];
            // In the record, bit 16 only announces the mask byte; it is cleared so that in memory
            // it can carry the meaning copied from bit 8 below.
            item.state &= -17;
            // Optional groups are read in the order 2, 8, 32, 4, 1, 16, not in bit order, taking
            // 4, 2, 4, 6, 11 and 8 bytes.
            if ((fields & 2) == 2) {
               item.x = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.y = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.x = roundCoordinate(item.x, this.screenWidth, i);
               item.y = roundCoordinate(item.y, this.screenHeight, i);
            }

            if ((fields & 8) == 8) {
               item.marginX = this.data[pos++];
               item.marginY = this.data[pos++];
               item.marginX = (byte)roundCoordinate(item.marginX, this.screenWidth, i);
               item.marginY = (byte)roundCoordinate(item.marginY, this.screenHeight, i);
            }

            if ((fields & 32) == 32) {
               item.frame = this.data[pos++];
               item.frameCount = this.data[pos++];
               item.layout = this.data[pos++];
               item.param = this.data[pos++];
            }

            if ((fields & 4) == 4) {
               item.font = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.color = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
               pos += 4;
            }

            if ((fields & 1) == 1) {
               item.animMask = this.data[pos++];
               item.fromX = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.fromY = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.duration = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.delayIn = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.delayOut = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
            }

            if ((fields & 16) == 16) {
               item.behavior = (short)(((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255));
               pos += 2;
               item.action = this.data[pos++];
               item.variable = this.data[pos++];
               item.value = ((this.data[pos + 3] & 255) << 24) + ((this.data[pos + 2] & 255) << 16) + ((this.data[pos + 1] & 255) << 8) + (this.data[pos] & 255);
               pos += 4;
               // With behaviour bit 4096 the item is shown only while settings[variable] equals
               // value. Otherwise state bits 2 and 4 mark it disabled and hidden, which keeps it
               // out of layout and removes it from a list.
               if ((item.behavior & 4096) == 4096) {
                  if (this.context.settings[item.variable] != item.value) {
                     item.state |= 6;
                  }
               } else if ((item.behavior & 64) == 64 && (item.state & 32) != 32 && repeat == 0) {
                  byte current = (byte)this.context.settings[item.variable];
                  if ((item.behavior & 16384) == 16384) {
                     item.resource += current;
                  } else {
                     item.frame = current;
                  }
               }
            }
         }

         // A zero font or colour means none was given: types 0 and 4 take the title style, 1 and 2
         // the key style and every other type the default style.
         if (item.font == 0) {
            if (item.type == 4 || item.type == 0) {
               item.font = this.titleFont;
            } else if (item.type == 1 || item.type == 2) {
               item.font = this.keyFont;
            } else {
               item.font = this.defaultFont;
            }
         }

         item.activeFont = item.font;
         if (item.color == 0) {
            if (item.type == 4 || item.type == 0) {
               item.color = this.titleColor;
            } else if (item.type == 1 || item.type == 2) {
               item.color = this.keyColor;
            } else {
               item.color = this.defaultColor;
            }
         }

         if ((item.state & 8) != 0) {
            item.state |= 16;
         }

         if (item.type == 1 || item.type == 2) {
            item.status |= 4;
         }

         // Items without their own animation, with a resource and with a type below 5 borrow the
         // template whose slot equals their type. The type check keeps the index inside the five
         // templates.
         if (item.animMask == 0 && item.resource > -1 && item.type < 5) {
            byte type = item.type;
            if (this.templates[type].animMask != 0) {
               item.animMask = this.templates[type].animMask;
               item.fromX = this.templates[type].fromX;
               item.fromY = this.templates[type].fromY;
               item.duration = this.templates[type].duration;
               item.delayIn = this.templates[type].delayIn;
               item.delayOut = this.templates[type].delayOut;
            }
         }

         // animation delays accumulate from one animated item to the next
         if (item.animMask != 0) {
            // With delays of 100, 50 and 0 on three animated items in a row, they start at 100,
            // 150 and 150.
            item.delayIn += lastDelayIn;
            item.delayOut += lastDelayOut;
            lastDelayIn = item.delayIn;
            lastDelayOut = item.delayOut;
         }

         // Start points are resolved after templates are copied, so template coordinates can use
         // the same relative encoding.
         item.fromX = roundCoordinate(item.fromX, this.screenWidth, i);
         item.fromY = roundCoordinate(item.fromY, this.screenHeight, i);
         // repeated items re-read the same record once per frame
         if (repeat > 0) {
            // For a group with frameCount 3, the first pass sets repeat to 2 and adds 2 to
            // itemCount. The copies get resource + 1 and + 2 (and value likewise when variable is
            // positive), and pos rewinds to start until repeat reaches 0.
            item.resource += item.frameCount - repeat;
            if (item.variable > 0) {
               item.value += item.frameCount - repeat;
            }

            if (--repeat > 0) {
               pos = start;
            }
         } else if ((item.state & 32) == 32) {
            // A frameCount of 0 or 1 leaves a single item, and repeat is reset from -1 or 0 to 0.
            if ((repeat = item.frameCount - 1) > 0) {
               this.itemCount += repeat;
               pos = start;
            } else {
               repeat = 0;
            }
         }

         // A per-item callback runs; as at the start, a changed screenId abandons the read.
         this.context.onScreenEvent(this.screenId, i, 256);
         if (this.screenId != index) {
            return false;
         }

         // Visible list entries (type 3 without state bit 4) set the list range. The first sets
         // firstItem, firstVisible and cursor; each one extends lastItem and lastVisible.
         if (item.type == 3) {
            if ((item.state & 4) == 0) {
               if (this.cursor <= -1) {
                  this.firstItem = i;
                  this.firstVisible = i;
                  this.cursor = i;
               }

               this.lastVisible = i;
               this.lastItem = i;
            } else if ((item.state & 2) == 2) {
               --i;
               --this.itemCount;
            }
         }

         if (item.type == 3 || item.type == 10) {
            needsSoftKeys = true;
         }
      }

      // Screens with list entries or an input area get two soft-key items, types 8 and 9, appended
      // after the parsed ones. They share softKeyResource as frames 0 and 1; a negative
      // softKeyResource adds none.
      if (needsSoftKeys && this.softKeyResource > -1) {
         for(int side = 0; side < 2; ++side) {
            ShapeData key;
            resetItem(key = this.items[this.itemCount++]);
            key.type = (byte)(side + 8);
            key.resource = this.softKeyResource;
            key.frame = (byte)side;
            key.frameCount = 2;
         }
      }

      this.context.onScreenEvent(this.screenId, 0, 2048);
      return true;
   }

   private void measureItem(ShapeData item) {
      item.width = 0;
      item.height = 0;
      // State bit 1 marks a plain box whose size is stored in fromX and fromY as size minus one,
      // so fromX 99 gives width 100.
      if ((item.state & 1) == 1) {
         item.width = (short)(item.fromX + 1);
         item.height = (short)(item.fromY + 1);
      } else if (item.resource > -1) {
         int count = this.context.engine.getSlotCount(item.resource);
         // A frameCount of 0 takes the resource's slot count. For resources 0 to 129, more than
         // one slot means each frame is its own resource, marked by behaviour bit 16384.
         if (item.frameCount == 0) {
            item.frameCount = (byte)count;
            if (item.frameCount > 1 && item.resource >= 0 && item.resource <= 129) {
               item.behavior |= 16384;
            }
         }

         // Resources 0 to 129 are loaded as images; any other resource is a text block measured in
         // the item's font.
         if (item.resource >= 0 && item.resource <= 129) {
            this.context.engine.loadGlyph(item.resource, true);
            // Frames beyond the slot count are loaded as the following resource numbers.
            if (item.frameCount > count && (item.behavior & 16384) == 16384) {
               for(int f = count; f < item.frameCount; ++f) {
                  this.context.engine.loadGlyph(item.resource + f, true);
               }
            }

            byte offset = (item.behavior & 16384) == 16384 ? item.frame : (byte)0;
            ImageFrame image = this.context.engine.getGlyph(item.resource + offset);
            item.width = (short)image.frameWidth;
            item.height = (short)image.frameHeight;
            // Without bit 16384, a multi-frame image that is not part of a repeated group is a
            // horizontal strip. A 96-pixel-wide image with 4 frames gives width 24, and status is
            // assigned exactly 8.
            if (item.frameCount > 1 && (item.behavior & 16384) == 0 && (item.state & 32) == 0) {
               item.width /= item.frameCount;
               item.status = 8;
            }
         } else {
            this.context.engine.ensureLoaded(item.resource);
            if (item.frameCount > count && (item.behavior & 16384) == 16384) {
               for(int f = count; f < item.frameCount; ++f) {
                  this.context.engine.ensureLoaded(item.resource + f);
               }
            }

            // Type 10 input areas get their size in layoutPass, so no text is measured for them.
            if (item.type != 10) {
               this.context.engine.setFont(item.activeFont);
               // When the entry's slotInfo has bit 128, event 128 is fired for the item and block
               // 952 is measured instead of the item's own block.
               if ((this.context.engine.slotInfo[item.resource + item.frame] & 128) == 128) {
                  this.context.onScreenEvent(this.screenId, item.index, 128);
                  item.width = (short)this.context.engine.measureBytes(this.context.engine.blocks[952], 0);
               } else {
                  item.width = (short)this.context.engine.measureBytes(this.context.engine.blocks[item.resource + item.frame], 0);
               }

               // Height is a single line at the current font size; positionItem multiplies it when
               // the text wraps.
               item.height = (short)this.context.engine.fontSize;
            }
         }
      }
   }

   /**
    * A zero x or y and any empty anchor group in the item are filled from the arguments, so values
    * from the record win. Anchor bits 8, 16 and 32 choose left, centre or right, and bits 1, 2 and
    * 4 choose top, middle or bottom.
    */
   private void positionItem(ShapeData item, int x, int y, int anchor) {
      if (item.x == 0) {
         item.x = (short)x;
      }

      if (item.y == 0) {
         item.y = (short)y;
      }

      if ((item.anchor & 56) == 0) {
         item.anchor |= (byte)(anchor & 56);
      }

      if ((item.anchor & 7) == 0) {
         item.anchor |= (byte)(anchor & 7);
      }

      if (item.type != 10) {
         item.x += item.marginX;
         if ((item.anchor & 32) == 32) {
            // Right anchoring keeps x as the last column: width 40 at x 239 gives x 200, covering
            // columns 200 to 239.
            item.x -= item.width - 1;
         } else if ((item.anchor & 16) == 16) {
            item.x -= item.width >> 1;
         }

         item.y += item.marginY;
         if ((item.anchor & 4) == 4) {
            item.y -= item.height - 1;
         } else if ((item.anchor & 2) == 2) {
            item.y -= item.height >> 1;
         }

         // Bit 128 is recomputed on every call; alignItem later reads it to tell a wrapped item
         // from a single line.
         item.anchor &= -129;
         // text too wide for the screen is wrapped over several lines
         if (item.resource >= 140 && item.resource <= 954 && item.x + item.width > this.screenWidth - (item.marginX << 1) && item.type != 3) {
            // Wrapping undoes the horizontal anchor shift and spans the screen minus both margins.
            // Height becomes the line count times the single-line height, counting lines until
            // wrapChars returns a negative offset.
            item.anchor |= 128;
            if ((item.anchor & 16) == 16) {
               item.x += item.width >> 1;
            }

            if ((item.anchor & 32) == 32) {
               item.x += item.width - 1;
            }

            item.x -= item.marginX;
            int offset = 0;
            short lineHeight = item.height;
            item.width = (short)(this.screenWidth - (item.marginX << 1));
            item.height = 0;
            char[] charBuffer = new char[256];

            while(offset >= 0) {
               offset = this.context.engine.wrapChars(TextUtil.decodeUtf8(this.context.engine.blocks[item.resource + item.frame]), offset, charBuffer, item.width, this.context.engine.currentFont);
               item.height += lineHeight;
            }
         } else if ((item.anchor & 16) == 16) {
            // A centred item that does not wrap drops the margin added above, so the horizontal
            // margin only shifts left- and right-anchored items.
            item.x -= item.marginX;
         }

         // Start points are resolved against the final size. A negative start becomes just off the
         // leading edge (width 50 gives -50), one at or past the screen size becomes screen size
         // plus width, and 0 means no slide from the final position.
         if (item.fromX < 0) {
            item.fromX = (short)(-item.width);
         }

         if (item.fromY < 0) {
            item.fromY = (short)(-item.height);
         }

         if (item.fromX >= this.screenWidth) {
            item.fromX = (short)(this.screenWidth + item.width);
         }

         if (item.fromY >= this.screenHeight) {
            item.fromY = (short)(this.screenHeight + item.height);
         }

         if (item.fromX == 0) {
            item.fromX = item.x;
         }

         if (item.fromY == 0) {
            item.fromY = item.y;
         }

      }
   }

   /**
    * Undoes positionItem's anchor and margin shifts to recover the reference point, then measures
    * and places the item again. It assumes the item was placed by positionItem with its current
    * anchor and margins.
    */
   final void alignItem(ShapeData item) {
      // Wrapped items skip the horizontal undo because the wrap branch already returned x to its
      // reference point.
      if ((item.anchor & 128) == 0) {
         item.x -= item.marginX;
         if ((item.anchor & 32) == 32) {
            item.x += item.width - 1;
         }

         // For centred items positionItem had already taken the margin back out, so it is added
         // again before the half width.
         if ((item.anchor & 16) == 16) {
            item.x += item.marginX;
            item.x += item.width >> 1;
         }
      }

      if ((item.anchor & 4) == 4) {
         item.y += item.height - 1;
      }

      if ((item.anchor & 2) == 2) {
         item.y += item.height >> 1;
      }

      item.y -= item.marginY;
      // Start points inside the screen, including one equal to the old position, are zeroed so
      // that positionItem sets them to the new position. Off-screen starts are kept and rebuilt
      // from the new size.
      if (item.fromX >= 0 && item.fromX < this.screenWidth) {
         item.fromX = 0;
      }

      if (item.fromY >= 0 && item.fromY < this.screenHeight) {
         item.fromY = 0;
      }

      this.measureItem(item);
      this.positionItem(item, item.x, item.y, item.anchor);
   }

   /**
    * Centres a soft-key item on its icon image at the bottom edge and returns the y that content
    * must stay above. For a 320-pixel screen, a 20-pixel icon and marginY 2, that is 298. It
    * returns 0 if the icon cannot be loaded.
    */
   private int placeItem(ShapeData item, int x) {
      if (!this.context.engine.loadGlyph(item.image, true)) {
         return 0;
      } else {
         ImageFrame source = this.context.engine.getGlyph(item.image);
         int width = source.frameWidth;
         int height = source.frameHeight;
         int left;
         // For a 30-pixel icon, x 0 puts the icon centre at 15, and x 239 puts it at 224.
         if (x == 0) {
            left = width >> 1;
         } else {
            left = x - (width >> 1);
         }

         // Anchor 18 centres the item both ways on the icon centre, which sits half the icon
         // height above the bottom row.
         this.positionItem(item, left, this.screenHeight - (height >> 1) - 1, 18);
         // Off-screen starts are pushed further out by half the size difference plus one, so the
         // whole icon also starts outside: a 30-pixel icon around a 16-pixel item adds 8.
         if (item.fromX < 0) {
            item.fromX -= (width - item.width >> 1) + 1;
         }

         if (item.fromY < 0) {
            item.fromY -= (height - item.height >> 1) + 1;
         }

         if (item.fromX >= this.screenWidth) {
            item.fromX += (width - item.width >> 1) + 1;
         }

         if (item.fromY >= this.screenHeight) {
            item.fromY += (height - item.height >> 1) + 1;
         }

         return this.screenHeight - height - item.marginY;
      }
   }

   /**
    * Counts unfinished enter or exit movements in pending, and triggers run-mode results once
    * timer reaches duration. The timer advances only for items that animate in the current mode
    * and carry neither status bit 1 nor state bit 4. updateItem then recomputes the draw position
    * in every case.
    */
   final void processItem(int itemIndex) {
      ShapeData item = this.items[itemIndex];
      if ((item.animMask & this.mode) != 0 && (item.status & 1) != 1 && (item.state & 4) != 4) {
         // In modes 2 and 8 an item stays pending until it sits on its target and the time since
         // its delay has reached duration.
         if (this.mode == 2) {
            int elapsed = item.timer - item.delayIn;
            if (item.drawX != item.x || item.drawY != item.y || elapsed < item.duration) {
               ++this.pending;
            }
         } else if (this.mode == 8) {
            int elapsed = item.timer - item.delayOut;
            if (item.drawX != item.fromX || item.drawY != item.fromY || elapsed < item.duration) {
               ++this.pending;
            }
         } else if (this.mode == 4 && item.timer >= item.duration) {
            if ((item.behavior & 128) == 128) {
               this.chosenItem = (byte)itemIndex;
            }

            if (item.action != 0) {
               this.beginPhase(item.action);
            }
         }

         item.timer += this.timeStep;
         this.updateItem(itemIndex);
      } else {
         this.updateItem(itemIndex);
      }
   }

   /**
    * Loads screen index and places its items top to bottom. nextY is the running y for stacked
    * items, and each item may narrow the content bounds.
    */
   final void layoutPass(int index) {
      this.left = 0;
      this.top = 0;
      this.right = this.screenWidth;
      this.bottom = this.screenHeight;
      this.footerTop = this.bottom;
      // running is true only while loading and layout are in progress and is set false on both
      // exits.
      this.running = true;
      ScreenRenderer.sleep(10);
      if (!this.readProgram(index)) {
         this.running = false;
      } else {
         // measureItem may measure block 952, so the first bytes of blocks 952 and 953 are zeroed
         // before any item is measured.
         this.context.engine.blocks[952][0] = 0;
         this.context.engine.blocks[953][0] = 0;
         // In layout mode 1, updateItem draws items that animate in modes 2 or 4 at their start
         // points.
         this.mode = 1;
         int nextY = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            ShapeData item;
            // Items that are both hidden and disabled (state 6) are neither measured, placed nor
            // processed.
            if (((item = this.items[i]).state & 6) != 6) {
               this.measureItem(item);
               // Each case proposes new bounds in these locals; they are merged after the switch.
               int newTop = this.top;
               int newBottom = this.bottom;
               int newLeft = this.left;
               int newRight = this.right;
               switch(item.type) {
                  // Titles are centred on nextY. Unless layout bits 112 are set, the area below
                  // them becomes the new top: with marginY 2 and height 20 at nextY 0, y is 2 and
                  // nextY and top become 24.
                  case 0:
                     this.positionItem(item, this.screenWidth >> 1, nextY, 17);
                     if ((item.layout & 112) == 0) {
                        nextY = newTop = item.y + item.height + item.marginY;
                     }
                     break;
                  // With screen flag 4 the left soft key slides in from the left (fromX -1) and
                  // sits on leftIcon, or in the bottom-left corner when there is no icon; its top
                  // then limits the content bottom. Without the flag it gets no animation and no
                  // icon and keeps its record position.
                  case 1:
                     if ((this.screenFlags & 4) == 4) {
                        item.image = this.rightIcon;
                        item.fromX = -1;
                        item.image = this.leftIcon;
                        if (item.image <= -1) {
                           this.positionItem(item, 0, this.screenHeight - 1, 12);
                           newBottom = item.y - item.marginY;
                           break;
                        }

                        newBottom = this.placeItem(item, 0);
                        break;
                     }

                     item.animMask = 0;
                     item.image = -1;
                     break;
                  // The right soft key mirrors type 1 at the bottom-right corner and slides in
                  // from past the right edge.
                  case 2:
                     if ((this.screenFlags & 4) == 4) {
                        item.image = this.leftIcon;
                        int keyX = this.screenWidth - 1;
                        item.fromX = (short)(this.screenWidth + 1);
                        item.image = this.rightIcon;
                        if (item.image <= -1) {
                           this.positionItem(item, keyX, this.screenHeight - 1, 36);
                           newBottom = item.y - item.marginY;
                           break;
                        }

                        newBottom = this.placeItem(item, keyX);
                        break;
                     }

                     item.animMask = 0;
                     item.image = -1;
                     break;
                  // List entries after the first that have no explicit y get layout bit 16, so
                  // updateItem stacks them under the previous item. Each entry aligns to the
                  // current right or left bound.
                  case 3:
                     if (i != this.firstItem && item.y == 0) {
                        item.layout |= 16;
                     }

                     if ((item.anchor & 32) == 32) {
                        this.positionItem(item, this.right, nextY, 33);
                     } else {
                        this.positionItem(item, this.left, nextY, 9);
                     }

                     // The top of the first entry, minus its margin, becomes the content top.
                     if (i == this.firstItem) {
                        newTop = item.y - item.marginY;
                     }

                     if ((item.layout & 112) == 0) {
                        nextY = item.y + item.height + item.marginY;
                     }
                     break;
                  case 4:
                     this.positionItem(item, this.screenWidth >> 1, nextY, 17);
                     if ((item.layout & 112) == 0) {
                        nextY = newTop = item.y + item.height + item.marginY;
                     }
                     break;
                  // Plain blocks go to the left bound. A box item's height is recomputed so that
                  // fromY marks its bottom row: y 40 and fromY 99 give height 60.
                  case 5:
                     this.positionItem(item, this.left, nextY, 9);
                     if ((item.state & 1) == 1) {
                        item.height = (short)(item.fromY - item.y + 1);
                     }

                     if ((item.layout & 112) == 0) {
                        nextY = item.y + item.height + item.marginY;
                     }
                     break;
                  // Backgrounds are centred on the screen when they have no anchor; otherwise
                  // their own anchor applies at the origin, with empty anchor groups centred. A
                  // full-screen background clears screen flag 2, and one without a resource sets
                  // it.
                  case 6:
                     if (item.anchor == 0) {
                        this.positionItem(item, this.screenWidth >> 1, this.screenHeight >> 1, 18);
                     } else {
                        this.positionItem(item, 0, 0, 18);
                     }

                     if (item.width >= this.screenWidth && item.height >= this.screenHeight) {
                        this.screenFlags &= -3;
                        break;
                     }

                     if (item.resource <= -1) {
                        this.screenFlags |= 2;
                     }
                     break;
                  // Side panels keep their record anchor in savedAnchor, get anchor 9 and keep
                  // their record x, y. They are hidden (state 4) and set up to fade (layout 4).
                  case 7:
                     item.savedAnchor = item.anchor;
                     item.anchor = 9;
                     item.state |= 4;
                     item.layout |= 4;
                     if (item.fromX < 0) {
                        item.fromX = (short)(-item.width);
                     }

                     if (item.fromY < 0) {
                        item.fromY = (short)(-item.height);
                     }

                     // A left panel moves the left bound past itself: left 0, width 60 and marginX
                     // 4 give 68, or only the margin when bit 64 is set. A right panel does the
                     // same from the right bound.
                     if ((item.savedAnchor & 8) == 8) {
                        int edge = item.x == 0 ? this.left : item.x;
                        if ((item.savedAnchor & 64) == 64) {
                           newLeft = edge + item.marginX;
                           break;
                        }

                        newLeft = edge + item.marginX + item.width + item.marginX;
                        break;
                     }

                     if ((item.savedAnchor & 32) == 32) {
                        int edge = item.x == 0 ? this.right : item.x;
                        if ((item.savedAnchor & 64) == 64) {
                           newRight = edge - item.marginX;
                           break;
                        }

                        newRight = edge - (item.marginX + item.width + item.marginX);
                     }
                     break;
                  // The appended soft keys meet at the bottom centre, one pixel either side. Each
                  // sets footerTop to its top minus its margin, which updateItem uses to hide list
                  // entries behind them.
                  case 8:
                     this.positionItem(item, (this.screenWidth >> 1) - 1, this.screenHeight - 1, 36);
                     this.footerTop = item.y - item.marginY;
                     break;
                  case 9:
                     this.positionItem(item, (this.screenWidth >> 1) + 1, this.screenHeight - 1, 12);
                     this.footerTop = item.y - item.marginY;
                     break;
                  // The input area fills the space below nextY inside the bounds minus its
                  // margins. It lets flags 256 and 512 through in applyFlags and starts with an
                  // empty input buffer.
                  case 10:
                     this.positionItem(item, this.left, nextY, 9);
                     item.width = (short)(this.right - item.marginX - (this.left + item.marginX));
                     item.height = (short)(this.bottom - item.marginY - (nextY + item.marginY));
                     item.behavior |= 768;
                     this.inputLength = 0;
                     this.inputBuffer[this.inputLength] = 0;
                     break;
                  default:
                     break;
               }

               if ((item.layout & 4) == 4) {
                  item.fadeStep = 0;
                  item.fadeLevel = 100;
               }

               // After the per-item callback, state bit 64 makes the item's top the content
               // bottom, and bit 128 makes its bottom the content bottom.
               this.context.onScreenEvent(this.screenId, i, 512);
               if ((item.state & 64) == 64) {
                  newBottom = item.y - item.marginY;
               }

               if ((item.state & 128) == 128) {
                  newBottom = item.y + item.height;
               }

               // Merging with max and min means the bounds can only shrink during a layout.
               this.top = FontRenderer.max(this.top, newTop);
               this.bottom = FontRenderer.min(this.bottom, newBottom);
               this.left = FontRenderer.max(this.left, newLeft);
               this.right = FontRenderer.min(this.right, newRight);
               // processItem runs in mode 1, so each item's first draw position is computed as
               // soon as it is placed.
               this.processItem(i);
            }
         }

         this.context.onScreenEvent(this.screenId, 0, 4096);
         this.running = false;
      }
   }

   /**
    * Restores a list position. It scrolls until entry firstEntry is first visible or the last entry
    * is shown, then places the cursor cursorEntry - firstEntry below the first visible entry, capped at
    * lastItem. With 4 and 6, the cursor lands 2 entries below entry 4.
    */
   final void advanceTo(int firstEntry, int cursorEntry) {
      int range = cursorEntry - firstEntry;

      int i;
      // Draw positions and lastVisible are refreshed before the first comparison and after every
      // step, because moveCursor only moves the first entry and updateItem restacks the rest from
      // it.
      for(i = 0; i < this.itemCount; ++i) {
         this.updateItem(i);
      }

      while(this.firstVisible != firstEntry && this.lastVisible != this.lastItem) {
         this.moveCursor(1);

         for(i = 0; i < this.itemCount; ++i) {
            this.updateItem(i);
         }
      }

      this.cursor = this.firstVisible + range;
      if (this.cursor > this.lastItem) {
         this.cursor = this.lastItem;
      }

   }

   /**
    * A direction of 0 reapplies focus to the current entry, or moves down when that entry is
    * disabled.
    */
   final void moveCursor(int direction) {
      if (this.cursor <= -1) {
         return;
      }

      int prevCursor = this.cursor;
      boolean scrolled = false;
      ShapeData cursorItem = this.items[this.cursor];
      // Status bit 2 is the focus mark; it is cleared here and set again on whichever entry ends
      // up selected.
      cursorItem.status &= -3;
      if (direction == 0 && (cursorItem.state & 2) == 2) {
         ++direction;
      }

      // The gap is used both for the scroll distance and for the highlight slide.
      int gap = this.spacing != 0 ? this.spacing : cursorItem.marginY << 1;

      // search the next selectable entry, wrapping around the list
      for(int i = this.cursor + direction; i != this.cursor; i += direction) {
         // Stepping past either end wraps to the other; the check at the bottom of the loop stops
         // a full circle that lands back on the cursor.
         if (i < this.firstItem) {
            i = this.lastItem;
         } else if (i > this.lastItem) {
            i = this.firstItem;
         }

         ShapeData candidate;
         // Only list entries with state bits 2 and 4 clear can take the cursor.
         if ((candidate = this.items[i]).type == 3 && (candidate.state & 6) == 0) {
            this.cursor = i;
            if (i > this.lastVisible || i < this.firstVisible) {
               int shift;
               if (i > this.lastVisible) {
                  shift = i - this.lastVisible;
               } else {
                  shift = i - this.firstVisible;
               }

               this.lastVisible += shift;
               this.firstVisible += shift;
               // With lastVisible 5, a new cursor at 6, height 20 and gap 4, the shift is 1 and
               // the first entry moves up by 24.
               int distance = shift * (candidate.height + gap);
               ShapeData first = this.items[this.firstItem];
               first.y -= distance;
               first.fromY -= distance;
               scrolled = true;
            }
            break;
         }

         if (i == this.cursor) {
            break;
         }
      }

      ShapeData selected;
      // If the entry under the cursor is still disabled after the search, no selectable entry
      // exists and the cursor becomes -1.
      if (((selected = this.items[this.cursor]).state & 2) == 0) {
         int step = selected.height + gap;
         selected.status |= 2;
         // A one-step slide in the move direction is set, with scrollTime 250. It is skipped when
         // the list scrolled, the cursor stayed, or the move wrapped between the first entry and
         // the last visible one.
         if (!scrolled && this.cursor != prevCursor && (prevCursor != this.firstItem || this.cursor != this.lastVisible || direction != -1) && (this.cursor != this.firstItem || prevCursor != this.lastVisible || direction != 1)) {
            this.scrollOffset = direction > 0 ? step : -step;
            this.scrollTime = 250;
            return;
         }

         this.scrollOffset = 0;
         this.scrollTime = 0;
      } else {
         this.cursor = -1;
      }
   }

   /**
    * Starts the exit phase (mode 8) toward screen: focus and scroll flags are cleared, and side
    * panels without an exit animation are hidden at once. Every item's timer restarts at 0 before
    * processItem computes its first exit position.
    */
   final void beginPhase(int screen) {
      this.nextScreen = (byte)screen;
      if (this.cursor > -1) {
         this.items[this.cursor].status &= -3;
      }

      this.scrollFlags = 0;
      this.mode = 8;

      for(int i = 0; i < this.itemCount; ++i) {
         ShapeData item;
         if ((item = this.items[i]).type == 7 && (item.animMask & 8) == 0) {
            item.state |= 4;
         }

         item.timer = 0;
         this.processItem(i);
      }

   }

   /**
    * Only flags also present in the item's behaviour take effect: 256 and 512 step the frame, 4
    * and 8 move the cursor forward or back, 16 and 32 cycle the frame, and 1 or 2 activate the
    * item.
    */
   final void applyFlags(int itemIndex, int flags, int actionFlags) {
      ShapeData item = this.items[itemIndex];
      if ((flags &= item.behavior) == 0) {
         return;
      }

      byte deltaX = 0;
      byte deltaFrame = 0;
      if ((flags & 512) == 512) {
         // Flag 512 steps the frame up only while scroll flag 2 is set, that is while list entries
         // lie below the visible window.
         if ((this.scrollFlags & 2) == 2) {
            ++item.frame;
         }
      } else if ((flags & 256) == 256 && item.frame > 0) {
         --item.frame;
      }

      if ((flags & 12) != 0) {
         deltaX = (byte)((flags & 4) == 4 ? 1 : -1);
      }

      if ((flags & 48) != 0 && (item.state & 2) == 0) {
         deltaFrame = (byte)((flags & 16) == 16 ? 1 : -1);
      }

      // Flag 1 on an item with behaviour bits 1 and 2048 cycles its frame forward instead of
      // activating it.
      if ((flags & 1) == 1 && (item.behavior & 2049) == 2049 && (item.state & 2) == 0) {
         deltaFrame = 1;
      } else if ((flags & 3) != 0 && (item.state & 2) == 0) {
         if ((item.behavior & 128) == 128) {
            this.chosenItem = (byte)itemIndex;
         }

         this.context.onScreenEvent(this.screenId, itemIndex, 64);
         if (this.soundEnabled && item.action != 0) {
            if ((flags & 1) == 1) {
               this.context.engine.playSound(967);
            } else {
               this.context.engine.playSound(968);
            }
         }

         // Action -1 returns to the screen recorded in openedFrom. A positive action first records
         // the current screen as its opener, which is how step resolves -1. Other negative actions
         // are passed to beginPhase as they are.
         if (item.action < 0) {
            this.beginPhase(item.action == -1 ? this.openedFrom[this.screenId] : item.action);
         } else if (item.action > 0) {
            this.openedFrom[item.action] = this.screenId;
            this.beginPhase(item.action);
         }
      }

      if (deltaX != 0) {
         this.moveCursor(deltaX);
      }

      if (deltaFrame != 0) {
         // Frames wrap within frameCount: with 3 frames, -1 becomes 2 and 3 becomes 0.
         item.frame += deltaFrame;
         if (item.frame < 0) {
            item.frame += item.frameCount;
         } else if (item.frame >= item.frameCount) {
            item.frame -= item.frameCount;
         }

         // Behaviour 128 stores the new frame in settings[variable], the value readProgram shows
         // through behaviour bit 64 when the screen is read again.
         if ((item.behavior & 128) == 128) {
            this.context.settings[item.variable] = item.frame;
         }

         // If the callback leaves soundEnabled true, the click plays; the earlier value is then
         // restored, so the callback's change lasts only for this check.
         boolean sound = this.soundEnabled;
         this.context.onScreenEvent(this.screenId, itemIndex, 64);
         if (this.soundEnabled) {
            this.context.engine.playSound(967);
         }

         this.soundEnabled = sound;
         // Behaviour 1024 switches to layout mode 1 and reprocesses every item; mode stays 1
         // afterwards.
         if ((item.behavior & 1024) == 1024) {
            this.mode = 1;

            for(int i = 0; i < this.itemCount; ++i) {
               this.processItem(i);
            }
         }
      }

   }

   /**
    * The disabled colour wins over the focus colour, which wins over the item's own colour.
    */
   final int itemColor(ShapeData item) {
      if ((item.state & 2) == 2) {
         return this.disabledColor;
      }

      if ((item.status & 2) == 2) {
         return this.focusColor;
      }

      return item.color;
   }

   private void updateItem(int itemIndex) {
      ShapeData item = this.items[itemIndex];
      short duration = item.duration;
      // A stacked item takes its y from the nearest earlier item that is neither hidden nor marked
      // layout 128. Bit 16 places it below that item: prev y 40, height 20, spacing 4 and marginY
      // 2 give 66. Bit 32 alone keeps prev y plus marginY. fromY is set equal so that stacked
      // items do not slide vertically.
      if ((item.layout & 48) != 0) {
         int offset = item.marginY;
         int i = itemIndex - 1;

         ShapeData prev;
         for(prev = this.items[i]; (prev.state & 4) == 4 || (prev.layout & 128) == 128; prev = this.items[--i]) {
         }

         if ((item.layout & 16) == 16) {
            if (prev.type == 3 && this.spacing != 0) {
               offset += prev.height + this.spacing;
            } else {
               offset += prev.height + prev.marginY;
            }
         }

         item.y = (short)(prev.y + offset);
         item.fromY = item.y;
      }

      if ((item.animMask & this.mode) == 0) {
         // Items that do not animate in this mode wait at their start point during layout (mode 1,
         // animMask 2 or 4) or during the enter phase (mode 2, animMask 4), and otherwise sit at
         // their final position.
         if ((this.mode != 1 || (item.animMask & 6) == 0) && (this.mode != 2 || (item.animMask & 4) == 0)) {
            item.drawX = item.x;
            item.drawY = item.y;
         } else {
            item.drawX = item.fromX;
            item.drawY = item.fromY;
         }
      } else if (this.mode == 2 || this.mode == 4) {
         int elapsed;
         if ((elapsed = item.timer - item.delayIn) < 0) {
            item.drawX = item.fromX;
            item.drawY = item.fromY;
         } else if (elapsed < duration) {
            item.drawX = (short)(item.fromX + (item.x - item.fromX) * elapsed / duration);
            item.drawY = (short)(item.fromY + (item.y - item.fromY) * elapsed / duration);
         } else {
            item.drawX = item.x;
            item.drawY = item.y;
         }
      } else if (this.mode == 8) {
         int elapsed;
         // The exit phase runs the same movement backwards, from x, y toward the start point,
         // timed by delayOut.
         if ((elapsed = item.timer - item.delayOut) < 0) {
            item.drawX = item.x;
            item.drawY = item.y;
         } else if (elapsed < duration) {
            item.drawX = (short)(item.x + (item.fromX - item.x) * elapsed / duration);
            item.drawY = (short)(item.y + (item.fromY - item.y) * elapsed / duration);
         } else {
            item.drawX = item.fromX;
            item.drawY = item.fromY;
         }
      }

      if (item.type == 3) {
         // An entry is visible only when it fits fully between top and bottom. An entry reaching
         // into the footer, other than the last, is hidden and pulls bottom up to footerTop, which
         // also hides the entries after it.
         if (item.drawY >= this.top && item.drawY + item.height < this.bottom) {
            if (item.drawY + item.height >= this.footerTop && itemIndex != this.lastItem) {
               item.status |= 1;
               this.bottom = this.footerTop;
            } else {
               item.status &= -2;
               this.lastVisible = itemIndex;
            }
         } else {
            item.status |= 1;
         }

         // The scroll flags are computed when the last entry is processed and are set only in mode
         // 4: bit 1 means entries lie above the window, bit 2 means entries lie below it.
         if (itemIndex == this.lastItem) {
            this.scrollFlags = 0;
            if (this.mode == 4) {
               if (this.firstVisible != this.firstItem) {
                  this.scrollFlags |= 1;
               }

               if (this.lastVisible != this.lastItem) {
                  this.scrollFlags |= 2;
               }
            }
         }
      }

   }

   BattleController context = null;
   /**
    * Record buffer, reused and grown by readProgram; it can be longer than the current record.
    */
   byte[] data = null;
   /**
    * Current phase bit, tested against each item's animMask; readProgram sets 0, layoutPass 1 and
    * beginPhase 8.
    */
   byte mode;
   /**
    * Item chosen through behaviour bit 128, or -1 after a read.
    */
   byte chosenItem;
   /**
    * Amount added to an animating item's timer per processItem call, in the same units as duration
    * and the delays.
    */
   int timeStep;
   /**
    * List range and visible window, all item indexes; cursor is -1 when no entry can be focused.
    */
   private int firstItem;
   int firstVisible;
   int cursor;
   private int lastVisible;
   private int lastItem;
   /**
    * Items still moving in the enter or exit phase; processItem increments it, and readProgram is
    * the only place in this class that resets it.
    */
   int pending;
   /**
    * Content bounds, reset to the full screen by layoutPass and only narrowed after that.
    */
   private int left;
   private int right;
   private int top;
   int bottom;
   int scrollFlags;
   short auxValue0;
   short auxValue1;
   short auxValue2;
   int auxInt;
   /**
    * Top of the soft-key row, or the screen height when there is none.
    */
   int footerTop;
   boolean initialized = false;
   boolean waiting;
   int frameDelay;
   int inputLength;
   byte[] inputBuffer = new byte[50];
   /**
    * Opener of each screen, indexed by screen id, so screen ids must stay below 30.
    */
   byte[] openedFrom = new byte[30];
   /**
    * Highlight slide set by moveCursor: one entry step with time 250, or both 0.
    */
   int scrollOffset;
   int scrollTime;
   int screenWidth;
   int screenHeight;
   boolean accepted;
   boolean soundEnabled;
   byte itemCount;
   private byte templateCount;
   byte screenId;
   byte nextScreen;
   byte screenFlags;
   boolean clipNarrowed;
   public boolean running = false;
   /**
    * Gap between list entries from the key section; 0 falls back to twice the entry's marginY.
    */
   private byte spacing;
   int clearColor;
   int selectKeys;
   int backKeys;
   int downKeys;
   int upKeys;
   int rightKeys;
   int leftKeys;
   private short softKeyResource;
   private short leftIcon;
   private short rightIcon;
   /**
    * Fallback fonts and colours chosen by item type in readProgram; focus and disabled colours are
    * returned by itemColor.
    */
   private short defaultFont;
   private int defaultColor;
   private short titleFont;
   private int titleColor;
   short focusFont;
   int focusColor;
   short disabledFont;
   private int disabledColor;
   private short keyFont;
   private int keyColor;
   /**
    * Fixed item storage: parsed records, repeated copies and the two appended soft keys must fit
    * in 60 slots.
    */
   ShapeData[] items = new ShapeData[60];
   /**
    * Animation templates for slots 0 to 4, matched to item types below 5; entries persist across
    * reads unless a record overwrites them.
    */
   FrameData[] templates = new FrameData[5];
}
