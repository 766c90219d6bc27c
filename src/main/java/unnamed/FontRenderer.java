/*
 * Reads entries from archive blocks through a packed slot table and keeps them either as raw byte
 * blocks (ids 140..954) or as decoded images (ids below 140). It lays out, wraps, measures and
 * draws text from those blocks, through TextUtil's char path when it is ready and otherwise
 * through a byte path that uses bitmap layouts or the platform font. loadBlock is the one reader:
 * it finds an entry through the pointer table chosen by textColumn, unpacks it if needed and
 * leaves the result in data/dataLength, which callers copy before the next load. slotFlags pins
 * slots so that release calls skip them. The class also holds shared helpers for CRC,
 * pseudo-random numbers, key masks, clipping, box drawing, sound and vibration.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.MediaException;

final public class FontRenderer {
   public ScreenRenderer platform;
   AnimationPool animations;
   StoreReader reader = new StoreReader();
   StoreReader writer = new StoreReader();
   /**
    * Output of the last loadBlock. It may be the same array as defaultData, cachedData or a
    * caller's buffer, so it stays valid only until the next load.
    */
   byte[] data;
   int dataLength;
   /**
    * Trailing byte of the last entry in 965..1136, passed on to loadAndPrepare by playSound.
    */
   private int loopCount;
   /**
    * Value decoded by the last readVarint call. It acts as readVarint's second return value.
    */
   private int runLength;
   int width;
   int height;
   /**
    * Each slot packs three fields: bits 16..31 are the entry index inside its archive, bits 8..15
    * are the group's slot count, and bits 0..6 give the archive slot as 904 plus that value.
    * Example: 0x00050302 gives entry 5, count 3 and archive 906.
    */
   int[] slotInfo = new int[1197];
   /**
    * A nonzero flag pins a slot, so releaseGlyph and clearBlocks skip it. loadGroup sets these
    * flags.
    */
   byte[] slotFlags = new byte[1197];
   /**
    * Row archive-904 and column textColumn give the start of that archive's 4-byte pointer table.
    */
   int[][] blockRanges = new int[256][2];
   ImageFrame[] glyphs = new ImageFrame[141];
   /**
    * Raw copies of loaded entries. Slots from 904 upward also hold the archive bytes that
    * loadBlock opens, and saveSettings opens slot 893.
    */
   byte[][] blocks = new byte[956][];
   /**
    * Bitmap font layouts, indexed by font id minus 130 and filled by setFont.
    */
   MenuItem[] layouts = new MenuItem[11];
   private Drawer[] players = new Drawer[1];
   byte[] defaultData = null;
   private byte[] cachedData = null;
   byte[] tempData = null;
   private int dataPos = 0;
   /**
    * crc32 uses this as its 256-entry lookup table, indexed by the low byte of crc XOR input, so
    * it must be filled before any checksum is computed.
    */
   int[] crcTable = new int[256];
   int randomSeed;
   boolean soundEnabled;
   boolean vibrateOn;
   boolean soundSupported;
   boolean ringtoneEnabled;
   boolean moreGamesEnabled;
   byte[] version = new byte[20];
   int currentFont;
   int fontSize;
   private boolean bitmapFont;
   /**
    * Selects column 0 or 1 of blockRanges, so the same entry ids resolve to different data.
    * setTextColumn also copies it into TextUtil.column.
    */
   int textColumn;
   int pressedKeys;
   int heldKeys;
   int releasedKeys;
   int queuedPresses;
   int queuedReleases;
   int repeatTimer;
   int repeatDelay;
   /**
    * Scratch buffers that loadBlock reads the trailing byte and the little-endian ints into.
    */
   byte[] oneByte = new byte[1];
   byte[] fourBytes = new byte[4];
   /**
    * box and point are shared scratch objects that every glyph draw overwrites, so one draw has to
    * finish with them before the next one starts.
    */
   MenuCursor box;
   Offset point;
   boolean vibrationSupported;
   boolean suspended;
   // BattleController2 slides its messages in over delay = 2 * tickRate ms, the 240 ms its queued
   // messages take.
   int tickRate = 120;

   /**
    * Integer.MIN_VALUE comes back negative, because its negation overflows.
    */
   public static final int abs(int value) {
      return value >= 0?value:-value;
   }

   public static final int min(int a, int b) {
      return a <= b?a:b;
   }

   public static final int max(int a, int b) {
      return a >= b?a:b;
   }

   FontRenderer() {
      // platform must exist before box and point, since both are created by it.
      this.platform = new ScreenRenderer();
      this.animations = new AnimationPool();
      this.box = this.platform.createClipRect();
      this.point = this.platform.createPoint();
   }

   /**
    * Sets slotFlags for every slot id..id+count-1, which pins them, and then loads the group: ids
    * 0..129 as images, 140..954 as raw blocks. Other ids return false but stay flagged. When the
    * count is 0, nothing is pinned.
    */
   final boolean loadGroup(int id) {
      int count = this.getSlotCount(id);

      while(count-- > 0) {
         this.slotFlags[id + count] = 1;
      }

      if(id >= 0 && id <= 129) {
         return this.loadGlyph(id, true);
      } else {
         return id >= 140 && id <= 954?this.ensureLoaded(id):false;
      }
   }

   /**
    * Switches the text column and reloads the text blocks from it. Slot 464 goes first through
    * release and reload, and a pinned 464 stays as it was. Every other group from 140 to 903 is
    * then reloaded one slot at a time, and pinned slots are reloaded too.
    */
   final void setTextColumn(int column) {
      this.textColumn = column;
      TextUtil.column = this.textColumn;
      this.releaseSlot(464);
      this.loadGroupOrBlock(464);

      // The walk moves from group start to group start by each group's count. Example: at 140 with
      // count 3, slots 142, 141 and 140 are reloaded and the next group starts at 143. Each group
      // start reached must have a count of at least 1, or start never moves on.
      int start = 140;
      while(start < 904) {
         int group = start;
         int count = this.getSlotCount(group);
         start += count;
         if(group != 464) {
            while(count-- > 0) {
               int slot = group + count;
               if(this.blocks[slot] != null) {
                  this.blocks[slot] = null;
               }

               // The load goes into the shared buffer (no dest, no allocate), so its bytes are
               // copied out at once before the next loadBlock reuses that buffer.
               if(this.loadBlock(slot, null, false)) {
                  this.blocks[slot] = new byte[this.dataLength];

                  for(int i = 0; i < this.dataLength; ++i) {
                     this.blocks[slot][i] = this.data[i];
                  }
               }
            }
         }
      }

   }

   /**
    * Drops the oversized buffer from an earlier load so loadBlock can allocate a fresh one.
    */
   final void releaseCache() {
      if(this.cachedData != null) {
         this.cachedData = null;
      }

   }

   /**
    * Reads bits 8..15 of slotInfo. Ids outside 0..1196 give 0, so loops over the group do nothing
    * for them.
    */
   final int getSlotCount(int id) {
      return id > -1 && id < 1197?this.slotInfo[id] >> 8 & 255:0;
   }

   /**
    * Finds entry id through its archive's pointer table and reads it into dest, a new array,
    * defaultData or cachedData. It unpacks compressed entries and sets data and dataLength. Any
    * failure after the archive opens gives data null, dataLength 0 and false, except that the
    * early read failures return before data is touched.
    */
   final boolean loadBlock(int id, byte[] dest, boolean allocate) {
      if(id <= -1 || id >= 1197) {
         return false;
      } else {
         this.releaseCache();
         int entry = this.slotInfo[id] >> 16 & '\uffff';
         int archive = 904 + (this.slotInfo[id] & 127);
         // The archive bytes live in blocks[archive], so that archive slot has to be loaded before
         // any of its entries can be read.
         if(!this.reader.openResource(this.blocks[archive])) {
            return false;
         } else {
            // blockRanges has two columns, so textColumn must be 0 or 1. The offset table for
            // this archive starts at blockRanges[archive][textColumn], with 4 bytes per entry.
            // Example: a base of 100 and entry index 5 read the pointer at 120.
            int tablePos = this.blockRanges[archive - 904][this.textColumn] + (entry << 2);
            this.reader.seekTo(tablePos);
            if(!this.reader.readBytes(this.fourBytes, 4)) {
               return false;
            } else {
               // The pointer table holds little-endian absolute positions. The entry starts with
               // its size at the position read here.
               int entryPos = littleEndianInt(this.fourBytes);
               this.reader.seekTo(entryPos);
               if(!this.reader.readBytes(this.fourBytes, 4)) {
                  return false;
               } else {
                  int size = littleEndianInt(this.fourBytes);
                  byte[] target = dest;
                  int length = size;
                  // a negative size marks a compressed entry followed by its packed length
                  boolean compressed = size < 0;
                  if(compressed) {
                     length = -size;
                     if(!this.reader.readBytes(this.fourBytes, 4)) {
                        return false;
                     }

                     // size now holds the packed byte count and length holds the unpacked count.
                     // Example: a stored -300 followed by 120 reads 120 packed bytes and yields
                     // 300 bytes.
                     size = littleEndianInt(this.fourBytes);
                  }

                  // Buffer choice: a caller-supplied array is filled directly; with allocate a fresh
                  // array is made; sizes up to 39579 reuse defaultData, which must already exist
                  // and be big enough; larger sizes get cachedData. cachedData is dropped by the
                  // next loadBlock, so this.data is only valid until the next load.
                  if(target == null) {
                     if(allocate) {
                        target = new byte[length];
                     } else if(length <= 39579) {
                        target = this.defaultData;
                     } else {
                        this.cachedData = new byte[length];
                        target = this.cachedData;
                     }

                     // This early return has to close the reader itself, because it skips the
                     // close at the end.
                     if(target == null) {
                        this.reader.close();
                        return false;
                     }
                  }

                  boolean ok = false;
                  if(compressed) {
                     byte[] packed = new byte[size];
                     if(this.reader.readBytes(packed, size)) {
                        boolean unpacked;
                        // An empty packed body counts as a failure, since the marker byte is
                        // needed.
                        if(size < 1) {
                           unpacked = false;
                        } else {
                           // first byte is the escape marker; marker + 0 is a literal marker,
                           // otherwise marker + varint length + varint distance copies earlier output
                           byte marker = packed[0];
                           int pos = 1;
                           int outPos = 0;

                           do {
                              byte value;
                              if((value = packed[pos++]) == marker) {
                                 if(packed[pos] == 0) {
                                    target[outPos++] = marker;
                                    ++pos;
                                 } else {
                                    // readVarint returns how many bytes it consumed and leaves the
                                    // decoded value in runLength. That is why pos advances by the
                                    // return value and the value is read from the field.
                                    pos += this.readVarint(packed, pos);
                                    int copyLength = this.runLength;
                                    pos += this.readVarint(packed, pos);
                                    int distance = this.runLength;

                                    // The copy runs forward byte by byte, so a distance shorter
                                    // than the length repeats recent output. Example: after "ab",
                                    // length 4 and distance 2 give "ababab".
                                    for(int i = 0; i < copyLength; ++i) {
                                       target[outPos] = target[outPos++ - distance];
                                    }
                                 }
                              } else {
                                 target[outPos++] = value;
                              }
                           } while(pos < size);

                           // The output size is not checked against length. The packed stream has
                           // to produce exactly length bytes for dataLength to be right.
                           unpacked = true;
                        }

                        ok = unpacked;
                     }
                  } else {
                     ok = this.reader.readBytes(target, length);
                  }

                  // Entries 965..1136 carry one extra trailing byte, kept in loopCount for playSound.
                  // If it cannot be read, loopCount becomes 0.
                  if(id >= 965 && id <= 1136) {
                     if(this.reader.readBytes(this.oneByte, 1)) {
                        this.loopCount = this.oneByte[0];
                     } else {
                        this.loopCount = 0;
                     }
                  }

                  if(!ok) {
                     target = null;
                     length = 0;
                  }

                  this.reader.close();
                  // data is only valid until the next loadBlock, because the buffer chosen above
                  // may be shared.
                  this.data = target;
                  this.dataLength = length;
                  return ok;
               }
            }
         }
      }
   }

   /**
    * Same load dispatch as loadGroup, but without pinning any slots.
    */
   final boolean loadGroupOrBlock(int id) {
      if(id >= 0 && id <= 129) {
         return this.loadGlyph(id, true);
      } else {
         return id >= 140 && id <= 954?this.ensureLoaded(id):false;
      }
   }

   /**
    * Frees an image group (0..129) or a block group (140..954). Pinned slots in either group
    * survive.
    */
   final void releaseSlot(int id) {
      if(id >= 0 && id <= 129) {
         this.releaseGlyph(id);
      } else if(id >= 140 && id <= 954) {
         this.clearBlocks(id);
      }

   }

   /**
    * Returns true at once if slot id already holds data, even when other slots of its group are
    * missing. Otherwise it loads each missing slot of the group, and the result reports only slot
    * id.
    */
   final boolean ensureLoaded(int id) {
      if(id >= 140 && id <= 954) {
         if(this.blocks[id] != null) {
            return true;
         } else {
            int count = this.getSlotCount(id);

            while(count-- > 0) {
               int slot = id + count;
               if(this.blocks[slot] == null && this.loadBlock(slot, null, false)) {
                  this.blocks[slot] = new byte[this.dataLength];

                  for(int i = 0; i < this.dataLength; ++i) {
                     this.blocks[slot][i] = this.data[i];
                  }
               }
            }

            return this.blocks[id] != null;
         }
      } else {
         return false;
      }
   }

   final boolean loadTile(int id) {
      return this.loadGlyph(id, true);
   }

   /**
    * Makes sure a holder exists for id. If its image is missing, it decodes every slot of the
    * group again, including slots already decoded. It returns whether id's own image is now
    * present. The boolean parameter is not read.
    */
   final boolean loadGlyph(int id, boolean unused) {
      if(id >= 0 && id < 140) {
         if(this.glyphs[id] == null) {
            this.glyphs[id] = this.platform.createImageHolder();
         }

         if(this.glyphs[id].image == null) {
            int count = this.getSlotCount(id);

            while(count-- > 0) {
               int slot = id + count;
               if(this.glyphs[slot] == null) {
                  this.glyphs[slot] = this.platform.createImageHolder();
               }

               this.decodeGlyph(slot, this.glyphs[slot]);
            }
         }

         return this.glyphs[id].image != null;
      } else {
         return false;
      }
   }

   /**
    * Reads the entry into the shared buffer and passes those bytes to ScreenRenderer.loadImage,
    * which fills imgHolder. The result is false if either step fails.
    */
   final boolean decodeGlyph(int id, ImageFrame imgHolder) {
      boolean ok = false;
      if(this.loadBlock(id, null, false)) {
         ok = ScreenRenderer.loadImage(this.data, 0, this.dataLength, imgHolder);
      }

      return ok;
   }

   /**
    * Table-driven reflected CRC with an all-ones start value and a final inversion. The result
    * depends entirely on what crcTable holds.
    */
   final int crc32(byte[] bytes, int offset, int length) {
      int crc = -1;

      while(length-- > 0) {
         int value = bytes[offset++] & 255;
         crc = this.crcTable[(crc ^ value) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   /**
    * For each slot of the group whose image is not decoded yet, it loads the raw entry, overwrites
    * its colour table from source, recomputes the checksum and decodes the image. Slots that are
    * already decoded are left alone.
    */
   final boolean loadPalette(int id, int firstEntry, int lastEntry, byte[] source, int sourceOffset) {
      if(id >= 0 && id < 140) {
         int count = this.getSlotCount(id);

         while(count-- > 0) {
            int slot = id + count;
            if(this.glyphs[slot] == null) {
               this.glyphs[slot] = this.platform.createImageHolder();
            }

            if(this.glyphs[slot].image == null) {
               if(this.loadBlock(slot, null, false)) {
                  int src = 54;

                  // Copies 256 source entries of 4 bytes each, starting at source[54]. Each is
                  // written reversed into 3 bytes from data[41], and the fourth byte is dropped.
                  // source must hold at least 1078 bytes.
                  for(int entry = 0; entry <= 255; ++entry) {
                     int pos = entry * 3;
                     this.data[pos + 41 + 2] = source[src++];
                     this.data[pos + 41 + 1] = source[src++];
                     this.data[pos + 41 + 0] = source[src++];
                     ++src;
                  }

                  // recompute the CRC of the palette chunk
                  int paletteLength = (1 << this.data[24]) * 3;
                  int crc = this.crc32(this.data, 37, paletteLength + 4);
                  this.data[paletteLength + 41 + 3] = (byte)crc;
                  this.data[paletteLength + 41 + 2] = (byte)(crc >> 8);
                  this.data[paletteLength + 41 + 1] = (byte)(crc >> 16);
                  this.data[paletteLength + 41 + 0] = (byte)(crc >>> 24);
                  ScreenRenderer.loadImage(this.data, 0, this.dataLength, this.glyphs[slot]);
               }
            }
         }

         return this.glyphs[id].image != null;
      } else {
         return false;
      }
   }

   /**
    * Like loadPalette, it only touches slots that are not decoded yet. For entries 1..15 it reads
    * the first byte of the entry and writes that byte divided by divisors[k] into position k.
    * Entry 0 is left alone, and a divisor of 0 or less leaves its position unchanged. Example:
    * byte 200 with divisors {2,4,0} gives 100, 50, and the third byte is unchanged.
    */
   final boolean scalePalette(int id, int firstEntry, int lastEntry, byte[] divisors) {
      if(id >= 0 && id < 140) {
         int count = this.getSlotCount(id);

         while(count-- > 0) {
            int slot = id + count;
            if(this.glyphs[slot] == null) {
               this.glyphs[slot] = this.platform.createImageHolder();
            }

            if(this.glyphs[slot].image == null) {
               if(this.loadBlock(slot, null, false)) {
                  for(int entry = 1; entry <= 15; ++entry) {
                     int pos = entry * 3;
                     int value = this.data[pos + 41] & 255;
                     if(divisors[0] > 0) {
                        this.data[pos + 41 + 0] = (byte)(value / divisors[0]);
                     }

                     if(divisors[1] > 0) {
                        this.data[pos + 41 + 1] = (byte)(value / divisors[1]);
                     }

                     if(divisors[2] > 0) {
                        this.data[pos + 41 + 2] = (byte)(value / divisors[2]);
                     }
                  }

                  // recompute the CRC of the palette chunk
                  int paletteLength = (1 << this.data[24]) * 3;
                  int crc = this.crc32(this.data, 37, paletteLength + 4);
                  this.data[paletteLength + 41 + 3] = (byte)crc;
                  this.data[paletteLength + 41 + 2] = (byte)(crc >> 8);
                  this.data[paletteLength + 41 + 1] = (byte)(crc >> 16);
                  this.data[paletteLength + 41 + 0] = (byte)(crc >>> 24);
                  ScreenRenderer.loadImage(this.data, 0, this.dataLength, this.glyphs[slot]);
               }
            }
         }

         return this.glyphs[id].image != null;
      } else {
         return false;
      }
   }

   /**
    * Drops the holder and image of every unpinned slot in the group. The next loadGlyph for them
    * decodes again.
    */
   final void releaseGlyph(int id) {
      int count = this.getSlotCount(id);

      while(count-- > 0) {
         int slot = id + count;
         if(this.glyphs[slot] != null && this.slotFlags[slot] == 0) {
            if(this.glyphs[slot].image != null) {
               this.glyphs[slot].image = null;
            }

            this.glyphs[slot] = null;
         }
      }

   }

   /**
    * Returns the holder only once its image has been decoded, and null otherwise.
    */
   final ImageFrame getGlyph(int id) {
      return id >= 0 && id < 140?(this.glyphs[id] != null && this.glyphs[id].image != null?this.glyphs[id]:null):null;
   }

   /**
    * While TextUtil is ready and not on screen 7, ids 130..135 only change fontSize and leave
    * currentFont and bitmapFont alone. Otherwise ids 130..135 load bitmap layout id-130 and its
    * image holder at the same id. On failure fontSize becomes 0 and currentFont stays unchanged.
    */
   final void setFont(int id) {
      if(TextUtil.isReady() && TextUtil.screenId != 7) {
         if(id >= 130 && id <= 135) {
            this.fontSize = this.platform.applyFont(id);
            return;
         }

         this.bitmapFont = false;
         this.fontSize = this.platform.applyFont(id);
         this.currentFont = id;
         return;
      }

      if(id >= 130 && id <= 135) {
         int index = id - 130;
         if(this.layouts[index] == null) {
            this.layouts[index] = new MenuItem();
         }

         if(this.glyphs[id] == null) {
            this.glyphs[id] = this.platform.createImageHolder();
         }

         int size;
         if(!this.layouts[index].load(id, this, true)) {
            size = 0;
         } else {
            this.bitmapFont = true;
            this.currentFont = id;
            size = this.layouts[index].span;
         }

         this.fontSize = size;
         return;
      }

      this.bitmapFont = false;
      this.fontSize = this.platform.applyFont(id);
      this.currentFont = id;
   }

   /**
    * When TextUtil is not ready, font ids 130..135 read the span of their layout, so setFont must
    * already have created that layout.
    */
   final int getFontSize(int font) {
      if(TextUtil.isReady()) {
         return this.fontSize;
      } else {
         return font >= 130 && font <= 135?this.layouts[font - 130].span:this.fontSize;
      }
   }

   final int measureTextHeight(int id, int x, int y, int font, int anchor, int maxWidth) {
      // Draws nothing, because the draw flag is false. It returns the y reached after laying out
      // the block's text from y 0 with font 132 and wrap width maxWidth, which is the wrapped text
      // height.
      return this.blocks[id] == null && !this.ensureLoaded(id)?0:this.drawBytes(this.blocks[id], 0, 0, 132, 16777215, 255, anchor, maxWidth, false);
   }

   /**
    * Draws unwrapped text at full alpha 255 and returns the y below the text.
    */
   final int drawText(int id, int x, int y, int color, int anchor) {
      return this.drawTextWrapped(id, x, y, color, 255, anchor, 0);
   }

   /**
    * Returns y unchanged when the id is out of range or its block cannot be loaded. Otherwise it
    * returns the y below the last line drawn with currentFont.
    */
   final int drawTextWrapped(int id, int x, int y, int color, int alpha, int anchor, int maxWidth) {
      if(id >= 140 && id <= 954) {
         if(this.blocks[id] == null && !this.ensureLoaded(id)) {
            return y;
         } else {
            if(TextUtil.isReady()) {
               // These nudges apply only on the TextUtil path. Example: on screen 7, id 209 moves
               // up 6 in total, and other ids except 951 and 952 move down 2.
               y -= 2;
               if(id == 183) {
                  x -= 8;
                  y += 2;
               }

               if(TextUtil.screenId == 7) {
                  if(id != 951 && id != 952) {
                     if(id == 209) {
                        y -= 4;
                     } else {
                        y += 4;
                     }
                  } else {
                     y -= 4;
                  }
               } else if(TextUtil.screenId == 17) {
                  if(id == 952) {
                     x -= 4;
                     y -= 2;
                  } else if(id >= 356 && id < 363) {
                     x -= 4;
                     y -= 10;
                  }
               }
            }

            return this.drawBytes(this.blocks[id], x, y, this.currentFont, color, alpha, anchor, maxWidth, true);
         }
      } else {
         return y;
      }
   }

   /**
    * Anchor bits: 4 moves the text up by a full line and any other bit of 6 moves it up by half a
    * line; 32 right-aligns each line and any other bit of 48 centres it. The vertical shift is
    * undone after the loop, so the result is always y plus lines times lineHeight. Example: y 100,
    * line height 12, anchor 4 and two lines return 124.
    */
   final int drawBytes(byte[] text, int x, int y, int font, int color, int drawMode, int anchor, int maxWidth, boolean draw) {
      if(TextUtil.isReady()) {
         char[] chars = TextUtil.decodeUtf8(text);
         return drawChars(chars, x, y, font, color, anchor, maxWidth, draw);
      } else {
         int lineX = x;
         int lineY = y;
         int lineHeight = this.getFontSize(font);
         if((anchor & 6) != 0) {
            if((anchor & 4) == 4) {
               lineY -= lineHeight;
            } else {
               lineY -= lineHeight >> 1;
            }
         }

         int start = 0;
         // Each wrapped line has to fit in 256 bytes, including its zero terminator.
         byte[] line = new byte[256];

         while(start >= 0) {
            if(maxWidth > 0) {
               int next = this.wrapBytes(text, start, line, maxWidth, font);
               // If a wrap step makes no progress, the loop stops, so text too narrow to place
               // ends drawing rather than looping.
               if(next == start) {
                  break;
               }

               start = next;
               lineX = x;
            } else {
               // When maxWidth is 0 or less, the whole text becomes one line. Setting start to -1
               // ends the loop after this single pass.
               ScreenRenderer.copyCString(line, 0, text, 0);
               start = -1;
            }

            if((anchor & 48) != 0) {
               int lineWidth = this.measureBytesAt(line, 0, font);
               if((anchor & 32) == 32) {
                  lineX -= lineWidth;
               } else {
                  lineX -= lineWidth >> 1;
               }
            }

            if(draw) {
               if(this.bitmapFont) {
                  // bitmap font: draw each character from the font image
                  MenuItem layout = this.layouts[font - 130];
                  int penY = lineY;
                  layout.destBox.x = lineX;
                  layout.destBox.y = penY;
                  int pos = 0;

                  // Drawing stops at the terminator or once the pen passes the screen width.
                  while(line[pos] != 0 && layout.destBox.x < this.width) {
                     int c = line[pos++] & 255;
                     // Control characters draw nothing. A newline returns the pen to lineX and
                     // moves it down one span, and lineY below does not count that move.
                     if(c < 32) {
                        if(c == 10) {
                           layout.destBox.x = lineX;
                           penY += layout.span;
                        }
                        continue;
                     }

                     c -= 32;
                     int advance;
                     // Characters are indexed from space, so index 0 only advances by its width
                     // and gets no spacing. A nonzero fixedAdvance replaces every advance.
                     if(c == 0) {
                        advance = layout.chars[c].width & 255;
                     } else {
                        layout.destBox.y = penY + (layout.chars[c].trimY - layout.baseline);
                        layout.destBox.width = layout.chars[c].width & 255;
                        layout.destBox.height = layout.chars[c].height & 255;
                        layout.srcOffset.x = layout.chars[c].srcX;
                        layout.srcOffset.y = layout.chars[c].srcY;
                        this.drawGlyphBox(layout.imageIndex, layout.drawMode, layout.destBox, layout.srcOffset);
                        advance = layout.destBox.width + layout.spacing;
                     }

                     layout.destBox.x += layout.fixedAdvance == 0?advance:layout.fixedAdvance;
                  }
               } else {
                  int length = ScreenRenderer.cStringLength(line, 0);
                  ScreenRenderer screen = this.platform;
                  // toString decodes the bytes with the platform's default encoding. Anchor 20 is
                  // Graphics.TOP|Graphics.LEFT, because the alignment was already applied to lineX
                  // and lineY. The clip is reset to the whole screen first.
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
                  bytes.write(line, 0, length);
                  screen.g.setColor(color);
                  screen.g.setClip(0, 0, screen.width, screen.height);
                  screen.g.drawString(bytes.toString(), lineX, lineY, 20);
               }
            }

            lineY += lineHeight;
         }

         if((anchor & 6) != 0) {
            if((anchor & 4) == 4) {
               lineY += lineHeight;
            } else {
               lineY += lineHeight >> 1;
            }
         }

         return lineY;
      }
   }

   /**
    * The char counterpart of drawBytes, used while TextUtil is ready. It has the same anchor
    * handling and return rule, wraps through wrapChars and draws each line with platform.drawText.
    */
   final int drawChars(char[] text, int x, int y, int font, int color, int anchor, int maxWidth, boolean draw) {
      int lineX = x;
      int lineY = y;
      // Line height here adds TextUtil.lineGap to the font size.
      int lineHeight = this.getFontSize(font) + TextUtil.lineGap;
      if((anchor & 6) != 0) {
         if((anchor & 4) == 4) {
            lineY -= lineHeight;
         } else {
            lineY -= lineHeight >> 1;
         }
      }

      int start = 0;
      char[] line = new char[256];

      while(start >= 0) {
         if(maxWidth > 0) {
            int next = this.wrapChars(text, start, line, maxWidth, font);
            if(next == start) {
               break;
            }

            start = next;
            lineX = x;
         } else {
            ScreenRenderer.copyCharString(line, 0, text, 0);
            start = -1;
         }

         if((anchor & 48) != 0) {
            int lineWidth = this.measureChars(line, 0);
            if((anchor & 32) == 32) {
               lineX -= lineWidth;
            } else {
               lineX -= lineWidth >> 1;
            }
         }

         if(draw) {
            this.platform.drawText(lineX, lineY, line, color, maxWidth);
         }

         lineY += lineHeight;
      }

      if((anchor & 6) != 0) {
         if((anchor & 4) == 4) {
            lineY += lineHeight;
         } else {
            lineY += lineHeight >> 1;
         }
      }

      return lineY;
   }

   /**
    * Returns -1 after copying the whole rest when it fits and holds no newline. Otherwise it
    * copies one line into line and returns where the next line starts.
    */
   final int wrapBytes(byte[] text, int pos, byte[] line, int maxWidth, int font) {
      byte[] newline = new byte[]{(byte)10};
      if(this.measureBytesAt(text, pos, font) < maxWidth && ScreenRenderer.indexOfBytes(text, pos, newline) == -1) {
         ScreenRenderer.copyCString(line, 0, text, pos);
         return -1;
      } else {
         // text must be zero-terminated. Each pass adds one more word to the line candidate, and
         // when a candidate grows too wide it falls back to the last one that fit.
         int start = pos;
         int length = 0;
         boolean lineBreak = false;

         byte c;
         do {
            if(lineBreak) {
               return pos;
            }

            // Scans to the next space, terminator, newline or hyphen. A newline or hyphen is
            // consumed into the candidate, while a space is left for the check below.
            while(text[pos] != 32 && text[pos] != 0 && (c = text[pos++]) != 10 && c != 45) {
               ;
            }

            lineBreak = text[pos - 1] == 10;
            // fitLength is the length of the previous candidate, which measured narrower than
            // maxWidth. It is 0 on the first pass.
            int fitLength = length;
            length = pos - start;
            ScreenRenderer.copyBytes(line, 0, text, start, length);
            line[length] = 0;
            // Skipping the space here means the next candidate, which always starts from start,
            // includes that space between the words.
            if(text[pos] == 32) {
               ++pos;
            }

            int lineWidth = this.measureBytesAt(line, 0, font);
            // Example: "aa bb cc" where only "aa bb" fits. The third candidate, of length 8, is
            // too wide, so fitLength 5 is kept, pos becomes 5 and then 6 past the space, and the
            // function returns 6 with the line "aa bb".
            if(lineWidth >= maxWidth) {
               // A single word too wide on its own is cut one byte at a time until it fits, and
               // the rest goes to the next line. If nothing fits, pos stays at start and drawBytes
               // stops.
               if(fitLength == 0) {
                  while(lineWidth >= maxWidth) {
                     --length;
                     line[length] = 0;
                     lineWidth = this.measureBytesAt(line, 0, font);
                  }

                  fitLength = length;
                  pos = start + fitLength;
               } else if(pos == -1) {
                  ;
               } else {
                  pos = start + fitLength;
                  // After a hyphen the next line starts right after it. Otherwise the separating
                  // space is skipped.
                  if(text[pos - 1] != 45) {
                     ++pos;
                  }
               }

               ScreenRenderer.copyBytes(line, 0, text, start, fitLength);
               line[fitLength] = 0;
               return pos;
            }
         } while(true);
      }
   }

   /**
    * Mirrors wrapBytes for char text. Widths come from TextUtil through measureChars, so the font
    * parameter is not used for measuring.
    */
   final int wrapChars(char[] text, int pos, char[] line, int maxWidth, int font) {
      byte[] newline = new byte[]{(byte)10};
      if(this.measureChars(text, pos) < maxWidth && ScreenRenderer.indexOfChars(text, pos, newline) == -1) {
         ScreenRenderer.copyCharString(line, 0, text, pos);
         return -1;
      } else {
         int start = pos;
         int length = 0;
         boolean lineBreak = false;

         char c;
         do {
            if(lineBreak) {
               return pos;
            }

            while(text[pos] != 32 && text[pos] != 0 && (c = text[pos++]) != 10 && c != 45) {
               ;
            }

            lineBreak = text[pos - 1] == 10;
            int fitLength = length;
            length = pos - start;
            ScreenRenderer.copyChars(line, 0, text, start, length);
            line[length] = 0;
            if(text[pos] == 32) {
               ++pos;
            }

            int lineWidth = this.measureChars(line, 0);
            if(lineWidth >= maxWidth) {
               if(fitLength == 0) {
                  while(lineWidth >= maxWidth) {
                     --length;
                     line[length] = 0;
                     lineWidth = this.measureChars(line, 0);
                  }

                  fitLength = length;
                  pos = start + fitLength;
               } else if(pos == -1) {
                  ;
               } else {
                  pos = start + fitLength;
                  if(text[pos - 1] != 45) {
                     ++pos;
                  }
               }

               ScreenRenderer.copyChars(line, 0, text, start, fitLength);
               line[fitLength] = 0;
               return pos;
            }
         } while(true);
      }
   }

   /**
    * The second parameter is not read. The bitmap branch measures with the current font's layout,
    * and the platform branch measures up to the zero terminator.
    */
   final int measureBytes(byte[] text, int unused) {
      if(TextUtil.isReady()) {
         return this.measureBytesAt(text, 0, 0);
      } else {
         if(this.bitmapFont) {
            return this.layouts[this.currentFont - 130].measure(text, 0);
         } else {
            int length = ScreenRenderer.cStringLength(text, 0);
            return this.platform.measureText(text, 0, length);
         }
      }
   }

   final int measureBytesAt(byte[] text, int start, int font) {
      if(TextUtil.isReady()) {
         // The whole text is decoded first, so start counts decoded chars, not byte offsets.
         char[] chars = TextUtil.decodeUtf8(text);
         return measureChars(chars, start);
      } else {
         int layoutIndex;
         // Any font id of 130 or above needs a layout at id-130, and layouts has 11 slots. Below
         // 130, the platform's current font is used whatever font is.
         if((layoutIndex = font - 130) >= 0) {
            return this.layouts[layoutIndex].measure(text, start);
         } else {
            int length = ScreenRenderer.cStringLength(text, start);
            return this.platform.measureText(text, start, length);
         }
      }
   }

   /**
    * Measures one byte by wrapping it in a two-byte zero-terminated string.
    */
   final int measureByte(byte c, int font) {
      byte[] text = new byte[]{c, 0};
      return this.measureBytesAt(text, 0, font);
   }

   /**
    * Measures up to the first zero char, using TextUtil's widths.
    */
   private int measureChars(char[] text, int start) {
      int length = ScreenRenderer.charStringLength(text, start);
      return TextUtil.measureWidth(text, start, length);
   }

   /**
    * Draws one frame of glyph id at full alpha 255.
    */
   final void drawGlyphFrame(int id, int frame, int frameCount, int x, int y, int anchor) {
      this.drawGlyphAt(id, frame, frameCount, x, y, 255, anchor);
   }

   /**
    * Frames sit side by side along x, so source y is always 0. Horizontal anchoring uses the frame
    * width and vertical anchoring the full image height. Nothing is drawn if the glyph is not
    * decoded.
    */
   final void drawGlyphAt(int id, int frame, int frameCount, int x, int y, int drawMode, int anchor) {
      if(id >= 0 && id < 140) {
         ImageFrame glyph;
         if((glyph = this.glyphs[id]) != null && glyph.image != null) {
            // The image is a strip of frameCount equal frames, and frameCount must be nonzero. Example: width
            // 96 with frameCount 4 gives 24-pixel frames, and frame 2 starts at source x 48.
            int cellWidth = glyph.frameWidth / frameCount;
            if((anchor & 48) != 0) {
               if((anchor & 32) == 32) {
                  x -= cellWidth;
               } else {
                  x -= cellWidth >> 1;
               }
            }

            if((anchor & 6) != 0) {
               if((anchor & 4) == 4) {
                  y -= glyph.frameHeight;
               } else {
                  y -= glyph.frameHeight >> 1;
               }
            }

            this.box.x = x;
            this.box.y = y;
            this.box.width = cellWidth;
            this.box.height = glyph.frameHeight;
            this.point.x = frame * cellWidth;
            this.point.y = 0;
            this.drawGlyphBox(id, drawMode, this.box, this.point);
         }
      }
   }

   /**
    * Draws the dest-sized region of glyph id, starting at src in its image. It does nothing for
    * ids out of range or not decoded.
    */
   final void drawGlyphBox(int id, int drawMode, MenuCursor dest, Offset src) {
      if(id >= 0 && id < 140 && this.glyphs[id] != null && this.glyphs[id].image != null) {
         ImageFrame glyph = this.glyphs[id];
         this.platform.drawImageClipped(glyph, dest, src, false);
      }

   }

   final void drawGlyphSimple(int id, int x, int y, int anchor) {
      this.drawGlyphAligned(id, x, y, 255, anchor, false);
   }

   /**
    * Draws the whole image with the same anchor bits as drawGlyphAt, using the full frame width
    * and height.
    */
   final void drawGlyphAligned(int id, int x, int y, int drawMode, int anchor, boolean flipped) {
      if(id >= 0 && id < 140) {
         ImageFrame glyph;
         if((glyph = this.glyphs[id]) != null && glyph.image != null) {
            if((anchor & 48) != 0) {
               if((anchor & 32) == 32) {
                  x -= glyph.frameWidth;
               } else {
                  x -= glyph.frameWidth >> 1;
               }
            }

            if((anchor & 6) != 0) {
               if((anchor & 4) == 4) {
                  y -= glyph.frameHeight;
               } else {
                  y -= glyph.frameHeight >> 1;
               }
            }

            this.box.x = x;
            this.box.y = y;
            this.box.width = glyph.frameWidth;
            this.box.height = glyph.frameHeight;
            this.point.x = 0;
            this.point.y = 0;
            this.platform.drawImageClipped(glyph, this.box, this.point, false);
         }
      }
   }

   /**
    * Width and height read 0 until the glyph is decoded, so callers can lay out without checking
    * for null.
    */
   final int getGlyphWidth(int id) {
      if(id >= 0 && id < 140) {
         ImageFrame glyph;
         return (glyph = this.glyphs[id]) != null && glyph.image != null?glyph.frameWidth:0;
      } else {
         return 0;
      }
   }

   final int getGlyphHeight(int id) {
      if(id >= 0 && id < 140) {
         ImageFrame glyph;
         return (glyph = this.glyphs[id]) != null && glyph.image != null?glyph.frameHeight:0;
      } else {
         return 0;
      }
   }

   // reads a big-endian 7-bit varint into runLength and returns the number of bytes consumed
   private int readVarint(byte[] bytes, int pos) {
      int value = 0;
      int count = 0;

      byte b;
      do {
         b = bytes[pos++];
         // Example: bytes 0x81, 0x05 give (1 << 7) | 5 = 133, and the call returns 2.
         value = value << 7 | b & 127;
         ++count;
      } while((b & 128) != 0);

      this.runLength = value;
      return count;
   }

   /**
    * Nulls every unpinned block of the group, so the next ensureLoaded reads them again with the
    * current textColumn.
    */
   final void clearBlocks(int group) {
      int count = this.getSlotCount(group);

      while(count-- > 0) {
         int slot = group + count;
         if(this.slotFlags[slot] == 0) {
            this.blocks[slot] = null;
         }
      }

   }

   final void vibrate(int time) {
      if(this.vibrateOn) {
         try {
            // Display.vibrate takes milliseconds, so the duration is time * 2. Failures are
            // ignored.
            this.platform.midlet.display.vibrate(time << 1);
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * With tempData as the destination, the entry is written straight into it, so tempData must be
    * large enough. readData then sees the same array and copies nothing. The trailing byte read by
    * loadBlock goes to the player as loopCount.
    */
   final boolean playSound(int id) {
      if(this.soundEnabled && this.loadBlock(id, this.tempData, true)) {
         int length = this.readData(this.data, this.dataLength);
         this.platform.loadAndPrepare(this.tempData, length, this.loopCount);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Copies at most 15000 bytes into tempData unless source already is tempData. It returns the
    * usable length. Example: 20000 bytes from another array copy 15000 and return 15000.
    */
   final int readData(byte[] source, int length) {
      this.dataPos = length;
      if(source != this.tempData) {
         int count = min(length, 15000);

         for(this.dataPos = count; count-- > 0; this.tempData[count] = source[count]) {
            ;
         }
      }

      return this.dataPos;
   }

   final void stopSound() {
      ScreenRenderer screen;
      // Stopping is attempted only when a player exists. MediaException is swallowed.
      if((screen = this.platform).audio != null) {
         AudioPlayer loader = screen.audio;

         try {
            if(loader.player != null) {
               loader.player.getState();
               loader.player.stop();
            }
         } catch (MediaException e) {
            ;
         }
      }

      // loadState is reset even when no audio player exists or stopping fails.
      screen.loadState = 0;
   }

   /**
    * Packs 13 ints into one record of the store opened from block 893 and returns false only if
    * that store cannot be opened. count is not read.
    */
   final boolean saveSettings(int[] seeds, int count) {
      if(!this.writer.openResource(this.blocks[893])) {
         return false;
      } else {
         byte[] record = new byte[52];
         int length = 0;

         // seeds must hold at least 13 ints. The 52-byte buffer allows 4 bytes per writeInt.
         for(int i = 0; i < 13; ++i) {
            length += StoreReader.writeInt(record, length, seeds[i]);
         }

         this.writer.writeRecord(record, length);
         this.writer.close();
         return true;
      }
   }

   // linear congruential generator, returns 15 bits
   final int nextRandom() {
      // int arithmetic wraps modulo 2^32. The result keeps bits 16..30. Example: seed 1 becomes
      // 22695478, which returns 346.
      this.randomSeed = 22695477 * this.randomSeed + 1;
      return this.randomSeed >> 16 & 32767;
   }

   final int randomBelow(int bound) {
      // Gives 0..bound-1 for bound ≥ 1.
      return this.randomInRange(0, bound - 1);
   }

   final int randomInRange(int start, int end) {
      // The result always starts at start, spanning |end-start|+1 values. Example: (10, 5) gives
      // 10..15. Spans over 32768 never reach their top values.
      int span = abs(end - start) + 1;
      return this.nextRandom() % span + start;
   }

   /**
    * Each key is a bit in these masks. isPressed and pressedMask read pressedKeys, and isHeld
    * reads heldKeys.
    */
   final boolean isPressed(int mask) {
      return (this.pressedKeys & mask) != 0;
   }

   final boolean isHeld(int mask) {
      return (this.heldKeys & mask) != 0;
   }

   /**
    * Resets every key mask, including the queued ones. repeatTimer and repeatDelay are not
    * changed.
    */
   final void clearKeys() {
      this.pressedKeys = 0;
      this.heldKeys = 0;
      this.queuedPresses = 0;
      this.releasedKeys = 0;
      this.queuedReleases = 0;
   }

   final int pressedMask(int mask) {
      return this.pressedKeys & mask;
   }

   /**
    * A width or height of 0 means the whole screen. The box is trimmed to the screen and stored in
    * platform.clipRect, and the result says whether any of it lies on screen. Example: x 200, w 60
    * on a 240-wide screen gives w 40. Example: x -10, w 50 gives x 0, w 40.
    */
   final boolean clipRect(int x, int y, int w, int h) {
      if(w == 0) {
         w = this.width;
      }

      if(h == 0) {
         h = this.height;
      }

      if(x >= this.width) {
         w = 0;
      }

      if(y >= this.height) {
         h = 0;
      }

      if(x < 0) {
         w += x;
         x = 0;
      }

      if(y < 0) {
         h += y;
         y = 0;
      }

      if(x + w >= this.width) {
         w -= x + w - this.width;
      }

      if(y + h >= this.height) {
         h -= y + h - this.height;
      }

      this.platform.clipRect.x = x;
      this.platform.clipRect.y = y;
      this.platform.clipRect.width = w;
      this.platform.clipRect.height = h;
      return x < this.width && y < this.height && x + w >= 0 && y + h >= 0;
   }

   /**
    * Corners are inclusive, so the clip is one pixel larger than the differences. When x1 equals
    * x2 or y1 equals y2, a single line is drawn instead of four edges.
    */
   final void drawFrame(int x1, int y1, int x2, int y2, int color) {
      ScreenRenderer screen = this.platform;
      screen.g.setColor(color);
      screen.g.setClip(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
      if(x1 != x2 && y1 != y2) {
         screen.g.drawLine(x1, y1, x2, y1);
         screen.g.drawLine(x2, y1, x2, y2);
         screen.g.drawLine(x1, y2, x2, y2);
         screen.g.drawLine(x1, y1, x1, y2);
         return;
      }

      screen.g.drawLine(x1, y1, x2, y2);
   }

   final void fillBox(int x, int y, int w, int h, int innerColor, int borderColor) {
      ScreenRenderer screen = this.platform;
      screen.g.setColor(borderColor);
      // The clip is set to the box itself, so nothing is drawn outside it.
      screen.g.setClip(x, y, w, h);
      screen.g.fillRect(x, y, w, h);
      // A different inner colour innerColor is filled 1 pixel inside, leaving a borderColor border. This needs
      // a width and height of at least 2.
      if(innerColor != borderColor) {
         screen.g.setColor(innerColor);
         screen.g.fillRect(x + 1, y + 1, w - 2, h - 2);
      }

   }

   /**
    * Example: bytes {16,0,0,0} give 16. A top byte of 0x80 or more gives a negative value, which
    * loadBlock reads as the compressed marker.
    */
   static int littleEndianInt(byte[] bytes) {
      int value = 0;
      value |= (bytes[3] & 255) << 24;
      value |= (bytes[2] & 255) << 16;
      value |= (bytes[1] & 255) << 8;
      value |= bytes[0] & 255;
      return value;
   }

   /**
    * Tries columns 0 and 1 and returns the first whose block 140 starts with the same 2 bytes as
    * locale, or -1. If slot 140 is pinned, clearBlocks keeps it and both tries compare the same
    * data. textColumn is restored afterwards.
    */
   final int findLocaleColumn(byte[] locale) {
      int savedBlock = this.textColumn;
      int found = -1;

      for(int column = 0; column < 2; ++column) {
         this.textColumn = column;
         this.clearBlocks(140);
         this.ensureLoaded(140);
         // Only the first 2 bytes of block 140 are compared with locale.
         if(ScreenRenderer.compareBytes(this.blocks[140], locale, 2) == 0) {
            found = column;
            break;
         }
      }

      // Block 140 is dropped again, unless pinned, so the next access reloads it from the restored
      // column.
      this.clearBlocks(140);
      this.textColumn = savedBlock;
      return found;
   }
}
