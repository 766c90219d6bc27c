package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.MediaException;

/**
 * Slots 0..1196 are indexed through slotInfo. Ids 0..139 hold images and 140..954 hold byte
 * blocks; both are read from archive blocks at 904 + n.
 */
final public class FontRenderer {
   public ScreenRenderer platform;
   AnimationPool buffer;
   StoreReader reader = new StoreReader();
   StoreReader writer = new StoreReader();
   byte[] data;
   int dataLength;
   private int volume;
   private int runLength;
   int width;
   int height;
   int[] slotInfo = new int[1197];
   byte[] slotFlags = new byte[1197];
   int[][] huffmanTable = new int[256][2];
   ImageFrame[] glyphs = new ImageFrame[141];
   byte[][] blocks = new byte[956][];
   MenuItem[] layouts = new MenuItem[11];
   private Drawer[] players = new Drawer[1];
   byte[] defaultData = null;
   private byte[] cachedData = null;
   byte[] tempData = null;
   private int dataPos = 0;
   int[] crcTable = new int[256];
   int randomSeed;
   boolean vibrationEnabled;
   boolean vibrateOn;
   boolean boldFlag;
   boolean italicFlag;
   boolean underlineFlag;
   byte[] tmpBuf = new byte[20];
   int currentFont;
   int fontSize;
   private boolean layoutMode;
   int currentBlock;
   int styleFlags;
   int clipFlags;
   int stateJ;
   int clipState;
   int stateL;
   int stateM;
   int stateN;
   byte[] oneByte = new byte[1];
   byte[] fourBytes = new byte[4];
   MenuCursor box;
   Offset point;
   boolean vibrationSupported;
   boolean suspended;
   // BattleController2 slides its messages in over delay = 2 * tickRate ms, the 240 ms its queued
   // messages take.
   int tickRate = 120;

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
      this.platform = new ScreenRenderer();
      this.buffer = new AnimationPool();
      this.box = this.platform.createClipRect();
      this.point = this.platform.createPoint();
   }

   /**
    * Marks every slot in the group as pinned: releaseGlyph and clearBlocks only free slots whose
    * flag is 0. It then loads the group: ids 0..129 as images, 140..954 as byte blocks, and
    * anything else returns false without loading.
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
    * Switches the active column for every archive lookup. Block 464 is released and reloaded
    * first; then every other group in 140..903 is reloaded from the new column. Pinned blocks are
    * replaced too.
    */
   final void loadBlockIndex(int column) {
      this.currentBlock = column;
      TextUtil.phase = this.currentBlock;
      this.releaseSlot(464);
      this.loadGroupOrBlock(464);

      int start = 140;
      // Steps from one group start to the next by that group's slot count. The counts must tile
      // 140..903 exactly, and a count of 0 at a group start would stop the loop from advancing.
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

               if(this.loadBlock(slot, null, false)) {
                  // this.data may be the shared defaultData or cachedData buffer, which the next
                  // loadBlock overwrites, so each block keeps its own copy.
                  this.blocks[slot] = new byte[this.dataLength];

                  for(int i = 0; i < this.dataLength; ++i) {
                     this.blocks[slot][i] = this.data[i];
                  }
               }
            }
         }
      }

   }

   final void releaseCache() {
      if(this.cachedData != null) {
         this.cachedData = null;
      }

   }

   /**
    * Bits 8..15 of slotInfo hold the number of consecutive slots in the group starting at this id.
    * Out-of-range ids give 0. Example: 0x00020300 gives 3.
    */
   final int getSlotCount(int id) {
      return id > -1 && id < 1197?this.slotInfo[id] >> 8 & 255:0;
   }

   final boolean loadBlock(int id, byte[] dest, boolean allocate) {
      if(id <= -1 || id >= 1197) {
         return false;
      } else {
         this.releaseCache();
         // Bits 16..31 of slotInfo are the entry index within the archive. The low 7 bits pick the
         // archive block, which is 904 + that value.
         int entry = this.slotInfo[id] >> 16 & '\uffff';
         int archive = 904 + (this.slotInfo[id] & 127);
         if(!this.reader.openResource(this.blocks[archive])) {
            return false;
         } else {
            // huffmanTable has two columns, so currentBlock must be 0 or 1. The offset table for
            // this archive starts at huffmanTable[archive][currentBlock], with 4 bytes per entry.
            // Example: a base of 100 and entry index 5 read the pointer at 120.
            int tablePos = this.huffmanTable[archive - 904][this.currentBlock] + (entry << 2);
            this.reader.seekTo(tablePos);
            if(!this.reader.readBytes(this.fourBytes, 4)) {
               return false;
            } else {
               // The first int is a pointer to the entry. At the entry, a plain size follows. A
               // negative size is the unpacked length and is followed by the packed length.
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
                                    pos += this.readVarint(packed, pos);
                                    int copyLength = this.runLength;
                                    pos += this.readVarint(packed, pos);
                                    int distance = this.runLength;

                                    // The copy is byte by byte on purpose: when the distance is
                                    // shorter than the length, it re-reads bytes this same loop
                                    // just wrote. Example: distance 1, length 4 repeats the last
                                    // output byte four times.
                                    for(int i = 0; i < copyLength; ++i) {
                                       target[outPos] = target[outPos++ - distance];
                                    }
                                 }
                              } else {
                                 target[outPos++] = value;
                              }
                           } while(pos < size);

                           unpacked = true;
                        }

                        ok = unpacked;
                     }
                  } else {
                     ok = this.reader.readBytes(target, length);
                  }

                  // Entries 965..1136 carry one extra trailing byte, kept in volume for playSound.
                  // If it cannot be read, volume becomes 0.
                  if(id >= 965 && id <= 1136) {
                     if(this.reader.readBytes(this.oneByte, 1)) {
                        this.volume = this.oneByte[0];
                     } else {
                        this.volume = 0;
                     }
                  }

                  // On any read or unpack failure, data is null and dataLength is 0.
                  if(!ok) {
                     target = null;
                     length = 0;
                  }

                  this.reader.close();
                  this.data = target;
                  this.dataLength = length;
                  return ok;
               }
            }
         }
      }
   }

   final boolean loadGroupOrBlock(int id) {
      if(id >= 0 && id <= 129) {
         return this.loadGlyph(id, true);
      } else {
         return id >= 140 && id <= 954?this.ensureLoaded(id):false;
      }
   }

   final void releaseSlot(int id) {
      if(id >= 0 && id <= 129) {
         this.releaseGlyph(id);
      } else if(id >= 140 && id <= 954) {
         this.clearBlocks(id);
      }

   }

   /**
    * Only the missing members of the group are loaded. The result depends only on whether the
    * group's first block is now present.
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
    * Valid for ids 0..139. When the first image of the group is missing, every member of the group
    * is decoded again, including members that already had an image.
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

   final boolean decodeGlyph(int id, ImageFrame imgHolder) {
      boolean ok = false;
      if(this.loadBlock(id, null, false)) {
         ok = ScreenRenderer.loadImage(this.data, 0, this.dataLength, imgHolder);
      }

      return ok;
   }

   final int crc32(byte[] bytes, int offset, int length) {
      int crc = -1;

      while(length-- > 0) {
         int value = bytes[offset++] & 255;
         crc = this.crcTable[(crc ^ value) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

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
                  // The CRC covers the 4 bytes at 37 plus the palette bytes from 41, and is stored
                  // big-endian right after them. Example: data[24] = 4 gives 16 entries, 48 bytes,
                  // a CRC over 52 bytes, and storage at 89..92.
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
                  // Entries 1..15 are rewritten and entry 0 is left as is. All three channels are
                  // derived from the entry's first byte. Example: a first byte of 200 with
                  // divisors {2, 4, 0} gives 100, 50, and leaves the third channel unchanged.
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

   final void releaseGlyph(int id) {
      int count = this.getSlotCount(id);

      while(count-- > 0) {
         int slot = id + count;
         // Pinned slots, with a flag of 1, are kept.
         if(this.glyphs[slot] != null && this.slotFlags[slot] == 0) {
            if(this.glyphs[slot].image != null) {
               this.glyphs[slot].image = null;
            }

            this.glyphs[slot] = null;
         }
      }

   }

   final ImageFrame getGlyph(int id) {
      return id >= 0 && id < 140?(this.glyphs[id] != null && this.glyphs[id].image != null?this.glyphs[id]:null):null;
   }

   /**
    * While TextUtil is ready and not in mode 7, ids 130..135 only change fontSize and leave
    * currentFont and layoutMode alone. Otherwise ids 130..135 load bitmap layout id-130 and its
    * image holder at the same id. On failure fontSize becomes 0 and currentFont stays unchanged.
    */
   final void setFont(int id) {
      if(TextUtil.isReady() && TextUtil.mode != 7) {
         if(id >= 130 && id <= 135) {
            this.fontSize = this.platform.applyFont(id);
            return;
         }

         this.layoutMode = false;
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
            this.layoutMode = true;
            this.currentFont = id;
            size = this.layouts[index].span;
         }

         this.fontSize = size;
         return;
      }

      this.layoutMode = false;
      this.fontSize = this.platform.applyFont(id);
      this.currentFont = id;
   }

   final int getFontSize(int font) {
      if(TextUtil.isReady()) {
         return this.fontSize;
      } else {
         // For ids 130..135 the layout must already exist; setFont creates it.
         return font >= 130 && font <= 135?this.layouts[font - 130].span:this.fontSize;
      }
   }

   final int drawGlyphWidth(int id, int x, int y, int font, int anchor, int maxWidth) {
      // Draws nothing, because the draw flag is false. It returns the y reached after laying out
      // the block's text from y 0 with font 132 and wrap width maxWidth, which is the wrapped text
      // height.
      return this.blocks[id] == null && !this.ensureLoaded(id)?0:this.drawBytes(this.blocks[id], 0, 0, 132, 16777215, 255, anchor, maxWidth, false);
   }

   final int drawGlyph(int id, int x, int y, int color, int anchor) {
      return this.drawGlyphWithOffset(id, x, y, color, 255, anchor, 0);
   }

   final int drawGlyphWithOffset(int id, int x, int y, int color, int alpha, int anchor, int maxWidth) {
      if(id >= 140 && id <= 954) {
         if(this.blocks[id] == null && !this.ensureLoaded(id)) {
            return y;
         } else {
            if(TextUtil.isReady()) {
               y -= 2;
               if(id == 183) {
                  x -= 8;
                  y += 2;
               }

               if(TextUtil.mode == 7) {
                  if(id != 951 && id != 952) {
                     if(id == 209) {
                        y -= 4;
                     } else {
                        y += 4;
                     }
                  } else {
                     y -= 4;
                  }
               } else if(TextUtil.mode == 17) {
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

   final int drawBytes(byte[] var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8, boolean var9) {
      if(TextUtil.isReady()) {
         char[] var10 = TextUtil.decodeUtf8(var1);
         return drawChars(var10, var2, var3, var4, var5, var7, var8, var9);
      } else {
         int var11 = var2;
         int var12 = var3;
         int var13 = this.getFontSize(var4);
         // Flag 4 raises the start by one full line height and flag 2 by half, counted from one
         // line, not the whole text. The end of the method adds the same amount back. Example: y
         // 100, size 12, flag 4, two lines: start at 88, return 124.
         if((var7 & 6) != 0) {
            if((var7 & 4) == 4) {
               var12 -= var13;
            } else {
               var12 -= var13 >> 1;
            }
         }

         int var14 = 0;
         byte[] var15 = new byte[256];

         // Each line must fit the 256-byte buffer including its terminating 0. wrapBytes returns
         // -1 when the rest fits, which ends the loop after drawing. If it returns the same start,
         // no progress is possible and the loop stops.
         while(var14 >= 0) {
            if(var8 > 0) {
               int var16 = this.wrapBytes(var1, var14, var15, var8, var4);
               if(var16 == var14) {
                  break;
               }

               var14 = var16;
               var11 = var2;
            } else {
               ScreenRenderer.copyCString(var15, 0, var1, 0);
               var14 = -1;
            }

            // Horizontal alignment applies per line: flag 32 shifts left by the full line width,
            // flag 16 by half.
            if((var7 & 48) != 0) {
               int var17 = this.measureBytesAt(var15, 0, var4);
               if((var7 & 32) == 32) {
                  var11 -= var17;
               } else {
                  var11 -= var17 >> 1;
               }
            }

            if(var9) {
               if(this.layoutMode) {
                  // bitmap font: draw each character from the font image
                  MenuItem var22 = this.layouts[var4 - 130];
                  int var20 = var12;
                  var22.destBox.upgradeIndex = var11;
                  var22.destBox.tileIndex = var20;
                  int var18 = 0;

                  // Stops at the terminator or once x reaches the screen width. Codes below 32 are
                  // skipped, and 10 returns to the start x one span lower. A space only advances
                  // by its width. fixedAdvance, when nonzero, replaces every advance.
                  while(var15[var18] != 0 && var22.destBox.upgradeIndex < this.width) {
                     int var19 = var15[var18++] & 255;
                     if(var19 < 32) {
                        if(var19 == 10) {
                           var22.destBox.upgradeIndex = var11;
                           var20 += var22.span;
                        }
                        continue;
                     }

                     var19 -= 32;
                     int var21;
                     if(var19 == 0) {
                        var21 = var22.chars[var19].width & 255;
                     } else {
                        var22.destBox.tileIndex = var20 + (var22.chars[var19].trimY - var22.baseline);
                        var22.destBox.levelIndex = var22.chars[var19].width & 255;
                        var22.destBox.scrollOffset = var22.chars[var19].height & 255;
                        var22.srcOffset.value = var22.chars[var19].srcX;
                        var22.srcOffset.offset = var22.chars[var19].srcY;
                        this.drawGlyphBox(var22.imageIndex, var22.drawMode, var22.destBox, var22.srcOffset);
                        var21 = var22.destBox.levelIndex + var22.spacing;
                     }

                     var22.destBox.upgradeIndex += var22.fixedAdvance == 0?var21:var22.fixedAdvance;
                  }
               } else {
                  int var23 = ScreenRenderer.cStringLength(var15, 0);
                  ScreenRenderer var24 = this.platform;
                  ByteArrayOutputStream var25 = new ByteArrayOutputStream(var23);
                  var25.write(var15, 0, var23);
                  var24.g.setColor(var5);
                  // The clip is reset to the full screen before each line. Anchor 20 is TOP|LEFT
                  // in MIDP Graphics.
                  var24.g.setClip(0, 0, var24.width, var24.height);
                  var24.g.drawString(var25.toString(), var11, var12, 20);
               }
            }

            var12 += var13;
         }

         if((var7 & 6) != 0) {
            if((var7 & 4) == 4) {
               var12 += var13;
            } else {
               var12 += var13 >> 1;
            }
         }

         return var12;
      }
   }

   final int drawChars(char[] var0, int var1, int var2, int var3, int var4, int var5, int var6, boolean var7) {
      int var8 = var1;
      int var9 = var2;
      // Line height here adds TextUtil.lastIndex to the font size.
      int var10 = this.getFontSize(var3) + TextUtil.lastIndex;
      if((var5 & 6) != 0) {
         if((var5 & 4) == 4) {
            var9 -= var10;
         } else {
            var9 -= var10 >> 1;
         }
      }

      int var11 = 0;
      char[] var12 = new char[256];

      while(var11 >= 0) {
         if(var6 > 0) {
            int var13 = this.wrapChars(var0, var11, var12, var6, var3);
            if(var13 == var11) {
               break;
            }

            var11 = var13;
            var8 = var1;
         } else {
            ScreenRenderer.copyCharString(var12, 0, var0, 0);
            var11 = -1;
         }

         if((var5 & 48) != 0) {
            int var14 = this.measureChars(var12, 0);
            if((var5 & 32) == 32) {
               var8 -= var14;
            } else {
               var8 -= var14 >> 1;
            }
         }

         if(var7) {
            boolean var15 = this.layoutMode;
            FontRenderer var16 = this;
            char[] var17 = var12;
            int var18 = var9;
            int var19 = var8;
            var16.platform.drawText(var19, var18, var17, var4, var6);
         }

         var9 += var10;
      }

      if((var5 & 6) != 0) {
         if((var5 & 4) == 4) {
            var9 += var10;
         } else {
            var9 += var10 >> 1;
         }
      }

      return var9;
   }

   /**
    * Returns -1 after copying the whole rest when it fits and holds no newline. Otherwise it
    * copies one line into var3 and returns where the next line starts.
    */
   final int wrapBytes(byte[] var1, int var2, byte[] var3, int var4, int var5) {
      byte[] var6 = new byte[]{(byte)10};
      if(this.measureBytesAt(var1, var2, var5) < var4 && ScreenRenderer.indexOfBytes(var1, var2, var6) == -1) {
         ScreenRenderer.copyCString(var3, 0, var1, var2);
         return -1;
      } else {
         int var7 = var2;
         int var8 = 0;
         boolean var9 = false;

         byte var12;
         do {
            if(var9) {
               return var2;
            }

            // A word ends before a space or 0, or just after a newline or hyphen, so those two
            // stay in the line.
            while(var1[var2] != 32 && var1[var2] != 0 && (var12 = var1[var2++]) != 10 && var12 != 45) {
               ;
            }

            var9 = var1[var2 - 1] == 10;
            int var10 = var8;
            var8 = var2 - var7;
            ScreenRenderer.copyBytes(var3, 0, var1, var7, var8);
            var3[var8] = 0;
            if(var1[var2] == 32) {
               ++var2;
            }

            int var11 = this.measureBytesAt(var3, 0, var5);
            if(var11 >= var4) {
               // A single word wider than the limit is cut one byte at a time until it fits. If
               // not even one byte fits, the start index is returned and callers stop.
               if(var10 == 0) {
                  while(var11 >= var4) {
                     --var8;
                     var3[var8] = 0;
                     var11 = this.measureBytesAt(var3, 0, var5);
                  }

                  var10 = var8;
                  var2 = var7 + var10;
               } else if(var2 == -1) {
                  ;
               } else {
                  // Backs off to the last word that fitted, and skips one separating space unless
                  // the line ended on a hyphen.
                  var2 = var7 + var10;
                  if(var1[var2 - 1] != 45) {
                     ++var2;
                  }
               }

               ScreenRenderer.copyBytes(var3, 0, var1, var7, var10);
               var3[var10] = 0;
               return var2;
            }
         } while(true);
      }
   }

   final int wrapChars(char[] var1, int var2, char[] var3, int var4, int var5) {
      byte[] var6 = new byte[]{(byte)10};
      if(this.measureChars(var1, var2) < var4 && ScreenRenderer.indexOfChars(var1, var2, var6) == -1) {
         ScreenRenderer.copyCharString(var3, 0, var1, var2);
         return -1;
      } else {
         int var7 = var2;
         int var8 = 0;
         boolean var9 = false;

         char var12;
         do {
            if(var9) {
               return var2;
            }

            while(var1[var2] != 32 && var1[var2] != 0 && (var12 = var1[var2++]) != 10 && var12 != 45) {
               ;
            }

            var9 = var1[var2 - 1] == 10;
            int var10 = var8;
            var8 = var2 - var7;
            ScreenRenderer.copyChars(var3, 0, var1, var7, var8);
            var3[var8] = 0;
            if(var1[var2] == 32) {
               ++var2;
            }

            int var11 = this.measureChars(var3, 0);
            if(var11 >= var4) {
               if(var10 == 0) {
                  while(var11 >= var4) {
                     --var8;
                     var3[var8] = 0;
                     var11 = this.measureChars(var3, 0);
                  }

                  var10 = var8;
                  var2 = var7 + var10;
               } else if(var2 == -1) {
                  ;
               } else {
                  var2 = var7 + var10;
                  if(var1[var2 - 1] != 45) {
                     ++var2;
                  }
               }

               ScreenRenderer.copyChars(var3, 0, var1, var7, var10);
               var3[var10] = 0;
               return var2;
            }
         } while(true);
      }
   }

   final int measureBytes(byte[] var1, int var2) {
      if(TextUtil.isReady()) {
         return this.measureBytesAt(var1, 0, 0);
      } else {
         if(this.layoutMode) {
            return this.layouts[this.currentFont - 130].measure(var1, 0);
         } else {
            int var3 = ScreenRenderer.cStringLength(var1, 0);
            return this.platform.measureText(var1, 0, var3);
         }
      }
   }

   final int measureBytesAt(byte[] var1, int var2, int var3) {
      if(TextUtil.isReady()) {
         char[] var4 = TextUtil.decodeUtf8(var1);
         return measureChars(var4, var2);
      } else {
         int var5;
         // Any font id of 130 or above needs a layout at id-130, and layouts has 11 slots. Below
         // 130, the platform's current font is used whatever var3 is.
         if((var5 = var3 - 130) >= 0) {
            return this.layouts[var5].measure(var1, var2);
         } else {
            int var6 = ScreenRenderer.cStringLength(var1, var2);
            return this.platform.measureText(var1, var2, var6);
         }
      }
   }

   final int measureByte(byte var1, int var2) {
      byte[] var3 = new byte[]{var1, 0};
      return this.measureBytesAt(var3, 0, var2);
   }

   private int measureChars(char[] var1, int var2) {
      int var3 = ScreenRenderer.charStringLength(var1, var2);
      return TextUtil.measureWidth(var1, var2, var3);
   }

   final void drawGlyphCentered(int var1, int var2, int var3, int var4, int var5, int var6) {
      this.drawGlyphAt(var1, var2, var3, var4, var5, 255, var6);
   }

   final void drawGlyphAt(int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      if(var1 >= 0 && var1 < 140) {
         ImageFrame var8;
         if((var8 = this.glyphs[var1]) != null && var8.image != null) {
            // The image is a strip of var3 equal frames, and var3 must be nonzero. Example: width
            // 96 with var3 4 gives 24-pixel frames, and frame 2 starts at source x 48.
            int var9 = var8.frameWidth / var3;
            if((var7 & 48) != 0) {
               if((var7 & 32) == 32) {
                  var4 -= var9;
               } else {
                  var4 -= var9 >> 1;
               }
            }

            if((var7 & 6) != 0) {
               if((var7 & 4) == 4) {
                  var5 -= var8.frameHeight;
               } else {
                  var5 -= var8.frameHeight >> 1;
               }
            }

            MenuCursor var10 = this.box;
            var10.upgradeIndex = var4;
            var10.tileIndex = var5;
            var10.levelIndex = var9;
            var10.scrollOffset = var8.frameHeight;
            Offset var11 = this.point;
            var11.value = var2 * var9;
            var11.offset = 0;
            MenuCursor var14 = this.box;
            Offset var15 = this.point;
            this.drawGlyphBox(var1, var6, var14, var15);
         }
      }
   }

   final void drawGlyphBox(int var1, int var2, MenuCursor var3, Offset var4) {
      if(var1 >= 0 && var1 < 140 && this.glyphs[var1] != null && this.glyphs[var1].image != null) {
         ImageFrame var5 = this.glyphs[var1];
         this.platform.drawImageClipped(var5, var3, var4, false);
      }

   }

   final void drawGlyphSimple(int var1, int var2, int var3, int var4) {
      this.drawGlyphAligned(var1, var2, var3, 255, var4, false);
   }

   final void drawGlyphAligned(int var1, int var2, int var3, int var4, int var5, boolean var6) {
      if(var1 >= 0 && var1 < 140) {
         ImageFrame var7;
         if((var7 = this.glyphs[var1]) != null && var7.image != null) {
            if((var5 & 48) != 0) {
               if((var5 & 32) == 32) {
                  var2 -= var7.frameWidth;
               } else {
                  var2 -= var7.frameWidth >> 1;
               }
            }

            if((var5 & 6) != 0) {
               if((var5 & 4) == 4) {
                  var3 -= var7.frameHeight;
               } else {
                  var3 -= var7.frameHeight >> 1;
               }
            }

            MenuCursor var8 = this.box;
            var8.upgradeIndex = var2;
            var8.tileIndex = var3;
            var8.levelIndex = var7.frameWidth;
            var8.scrollOffset = var7.frameHeight;
            Offset var9 = this.point;
            var9.value = 0;
            var9.offset = 0;
            this.platform.drawImageClipped(var7, this.box, this.point, false);
         }
      }
   }

   final int getGlyphAdvance(int var1) {
      if(var1 >= 0 && var1 < 140) {
         ImageFrame var2;
         return (var2 = this.glyphs[var1]) != null && var2.image != null?var2.frameWidth:0;
      } else {
         return 0;
      }
   }

   final int getGlyphWidth(int var1) {
      if(var1 >= 0 && var1 < 140) {
         ImageFrame var2;
         return (var2 = this.glyphs[var1]) != null && var2.image != null?var2.frameHeight:0;
      } else {
         return 0;
      }
   }

   // reads a big-endian 7-bit varint into runLength and returns the number of bytes consumed
   private int readVarint(byte[] var1, int var2) {
      int var3 = 0;
      int var4 = 0;

      byte var5;
      do {
         var5 = var1[var2++];
         // Example: bytes 0x81 0x05 give 1*128+5 = 133 and consume 2 bytes.
         var3 = var3 << 7 | var5 & 127;
         ++var4;
      } while((var5 & 128) != 0);

      this.runLength = var3;
      return var4;
   }

   final void clearBlocks(int var1) {
      int var2 = this.getSlotCount(var1);

      while(var2-- > 0) {
         int var3 = var1 + var2;
         // Only unpinned blocks are dropped.
         if(this.slotFlags[var3] == 0) {
            this.blocks[var3] = null;
         }
      }

   }

   final void vibrate(int var1) {
      if(this.vibrateOn) {
         ScreenRenderer var2 = this.platform;
         int var3 = var1;

         try {
            // Display.vibrate takes milliseconds, so the duration is var1 * 2. Failures are
            // ignored.
            var2.midlet.display.vibrate(var3 << 1);
         } catch (Exception var13) {
            ;
         }

      }
   }

   final boolean playSound(int var1) {
      if(this.vibrationEnabled && this.loadBlock(var1, this.tempData, true)) {
         // loadBlock was given tempData as its target, so readData skips the copy here.
         int var2 = this.readData(this.data, this.dataLength);
         this.platform.loadAndPrepare(this.tempData, var2, this.volume);
         return true;
      } else {
         return false;
      }
   }

   final int readData(byte[] var1, int var2) {
      this.dataPos = var2;
      if(var1 != this.tempData) {
         byte[] var3 = var1;
         byte[] var4 = this.tempData;
         // At most 15000 bytes are copied into tempData. Example: 20000 becomes 15000. When the
         // source is already tempData, the length is returned uncapped.
         int var5 = min(var2, 15000);

         for(this.dataPos = var5; var5-- > 0; var4[var5] = var3[var5]) {
            ;
         }
      }

      return this.dataPos;
   }

   final void stopPlayers() {
      ScreenRenderer var1;
      if((var1 = this.platform).loader != null) {
         AudioPlayer var2 = var1.loader;
         int var3 = 0;
         int var4 = 0;
         Object var5 = null;

         AudioPlayer var6 = var2;

         try {
            if(var6.player != null) {
               var6.player.getState();
               var6.player.stop();
            }
         } catch (MediaException var11) {
            ;
         }
      }

      // loadState is reset even when no loader exists or stopping fails.
      var1.loadState = 0;
   }

   final boolean writeSeeds(int[] var1, int var2) {
      // Block 893 must be loaded; it names the store to open.
      if(!this.writer.openResource(this.blocks[893])) {
         return false;
      } else {
         byte[] var4 = new byte[52];
         int var5 = 0;

         // var1 must hold at least 13 ints. The 52-byte buffer allows 4 bytes per writeInt.
         for(int var6 = 0; var6 < 13; ++var6) {
            var5 += StoreReader.writeInt(var4, var5, var1[var6]);
         }

         this.writer.writeRecord(var4, var5);
         this.writer.close();
         return true;
      }
   }

   // linear congruential generator, returns 15 bits
   final int nextRandom() {
      // The seed wraps modulo 2^32, and the result takes bits 16..30, so it lies in 0..32767.
      this.randomSeed = 22695477 * this.randomSeed + 1;
      return this.randomSeed >> 16 & 32767;
   }

   final int randomBelow(int var1) {
      // Gives 0..var1-1 for var1 ≥ 1.
      return this.randomInRange(0, var1 - 1);
   }

   final int randomInRange(int var1, int var2) {
      // The result always starts at var1, spanning |var2-var1|+1 values. Example: (10, 5) gives
      // 10..15. Spans over 32768 never reach their top values.
      int var3 = abs(var2 - var1) + 1;
      return this.nextRandom() % var3 + var1;
   }

   final boolean hasStyle(int var1) {
      return (this.styleFlags & var1) != 0;
   }

   final boolean hasClipFlag(int var1) {
      return (this.clipFlags & var1) != 0;
   }

   final void resetState() {
      this.styleFlags = 0;
      this.clipFlags = 0;
      this.clipState = 0;
      this.stateJ = 0;
      this.stateL = 0;
   }

   final int maskStyle(int var1) {
      return this.styleFlags & var1;
   }

   final boolean clipRect(int var1, int var2, int var3, int var4) {
      // A width or height of 0 means the full screen size. Example: x -10, w 50 on a 176-wide
      // screen becomes x 0, w 40. platform.clipRect is written even when the result is off screen.
      if(var3 == 0) {
         var3 = this.width;
      }

      if(var4 == 0) {
         var4 = this.height;
      }

      if(var1 >= this.width) {
         var3 = 0;
      }

      if(var2 >= this.height) {
         var4 = 0;
      }

      if(var1 < 0) {
         var3 += var1;
         var1 = 0;
      }

      if(var2 < 0) {
         var4 += var2;
         var2 = 0;
      }

      if(var1 + var3 >= this.width) {
         var3 -= var1 + var3 - this.width;
      }

      if(var2 + var4 >= this.height) {
         var4 -= var2 + var4 - this.height;
      }

      this.platform.clipRect.upgradeIndex = var1;
      this.platform.clipRect.tileIndex = var2;
      this.platform.clipRect.levelIndex = var3;
      this.platform.clipRect.scrollOffset = var4;
      return var1 < this.width && var2 < this.height && var1 + var3 >= 0 && var2 + var4 >= 0;
   }

   final void drawFrame(int var1, int var2, int var3, int var4, int var5) {
      ScreenRenderer var6 = this.platform;
      var6.g.setColor(var5);
      // The corners are inclusive. When the points share an x or a y, a single line is drawn
      // instead of four.
      var6.g.setClip(var1, var2, var3 - var1 + 1, var4 - var2 + 1);
      if(var1 != var3 && var2 != var4) {
         var6.g.drawLine(var1, var2, var3, var2);
         var6.g.drawLine(var3, var2, var3, var4);
         var6.g.drawLine(var1, var4, var3, var4);
         var6.g.drawLine(var1, var2, var1, var4);
         return;
      }

      var6.g.drawLine(var1, var2, var3, var4);
   }

   final void fillBox(int var1, int var2, int var3, int var4, int var5, int var6) {
      ScreenRenderer var7 = this.platform;
      var7.g.setColor(var6);
      var7.g.setClip(var1, var2, var3, var4);
      var7.g.fillRect(var1, var2, var3, var4);
      // A different inner colour var5 is filled 1 pixel inside, leaving a var6 border. This needs
      // a width and height of at least 2.
      if(var5 != var6) {
         var7.g.setColor(var5);
         var7.g.fillRect(var1 + 1, var2 + 1, var3 - 2, var4 - 2);
      }

   }

   /**
    * Byte 0 is least significant. Example: 01 00 00 80 gives 0x80000001, a negative value, which
    * loadBlock treats as a compressed entry.
    */
   static int littleEndianInt(byte[] var0) {
      int var1 = 0;
      var1 |= (var0[3] & 255) << 24;
      var1 |= (var0[2] & 255) << 16;
      var1 |= (var0[1] & 255) << 8;
      var1 |= var0[0] & 255;
      return var1;
   }

   /**
    * Tries columns 0 and 1 and returns the first whose block 140 starts with the same 2 bytes as
    * var1, or -1. If slot 140 is pinned, clearBlocks keeps it and both tries compare the same
    * data. currentBlock is restored afterwards.
    */
   final int findBestSlot(byte[] var1) {
      int var2 = this.currentBlock;
      int var3 = -1;

      for(int var4 = 0; var4 < 2; ++var4) {
         this.currentBlock = var4;
         this.clearBlocks(140);
         this.ensureLoaded(140);
         if(ScreenRenderer.compareBytes(this.blocks[140], var1, 2) == 0) {
            var3 = var4;
            break;
         }
      }

      this.clearBlocks(140);
      this.currentBlock = var2;
      return var3;
   }
}
