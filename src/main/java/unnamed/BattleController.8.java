package unnamed;

public final class BattleController {
    public FontRenderer engine;
    Roster assets;
    private ThemePalette chunkBuffer;
    private ItemMenu channelState;
    ProgressMeter bonusTimer;
    ClubScene hud;
    private boolean running;
    int animStep;
    boolean bonusPending;
    private boolean dirty2;
    private boolean firstChunk;
    int[] buffer2 = new int[4];
    int activeTracks;
    int lastY;
    int[] channelVolumes = new int[4];
    int[] counts2 = new int[4];
    private int[] bufferIndices = new int[6];
    private byte[] buffer3 = new byte[13];
    int accumulator = 0;
    private int flashTimer = 0;
    int currentIndex = 0;
    private int dropX;
    private int bonusCounter;
    private boolean animating;
    private int[] colorTable = new int[256];
    private int frameIndex;

    final void writeSong(boolean animating) {
        int length = 0;
        int trackCount = 0;
        byte[] out = this.engine.tempData;
        this.bonusPending = false;
        this.bonusCounter = 0;
        this.animating = animating;
        // "MThd" header chunk
        out[0] = 77;
        out[1] = 84;
        out[2] = 104;
        out[3] = 100;
        // Header chunk length 6, format 1 and 100 ticks per quarter note; the track count at
        // offset 10 starts at 0 and is patched once all parts are known.
        writeBigEndian(out, 4, 6, 4);
        writeBigEndian(out, 8, 1, 2);
        writeBigEndian(out, 10, 0, 2);
        writeBigEndian(out, 12, 100, 2);
        length += 14;
        // Microseconds per quarter note from the beats-per-minute value, e.g. 120 gives 500000. A
        // zero entry would throw here.
        int tempo = 60000000 / this.channelVolumes[this.lastY];
        this.firstChunk = true;
        // This counts the first source track, which is shared by every part and written at most
        // once.
        trackCount++;
        for (int track = 0; track < 4; track++) {
            if (this.buffer2[track] != -1) {
                int blockId = 977 + track * 40 + this.buffer2[track];
                int trackStart = length;
                int outPos = length;
                int trackLength;
                if (this.engine.loadBlock(blockId, null, false)) {
                    int pos = 0;
                    int sourceTracks = readBigEndian(this.engine.data, 10, 2);
                    int division = readBigEndian(this.engine.data, 12, 2);
                    // Only three-track sources are used: a shared first track, a settings track
                    // and a note track. Anything else contributes no bytes.
                    if (sourceTracks != 3) {
                        trackLength = 0;
                    } else {
                        pos += 14;
                        // End of the first source track: its stored length plus the 14-byte file
                        // header and its own 8-byte chunk header.
                        int firstTrackEnd = readBigEndian(this.engine.data, 18, 4) + 14 + 8;
                        // the first source track is copied only once
                        if (this.firstChunk) {
                            while (pos < firstTrackEnd) {
                                out[outPos++] = this.engine.data[pos++];
                            }
                            this.firstChunk = false;
                        } else {
                            pos = firstTrackEnd;
                        }
                        // Defaults for when the settings track has no matching text event: no
                        // entries and a 20 ms minimum gap.
                        this.colorTable[0] = 0;
                        this.frameIndex = 20;

                        // second source track: read the settings stored in its text event
                        int scanStatus = 0;
                        int scanPos = pos;
                        // A chunk's end is its stored length plus the 8-byte "MTrk" header.
                        int scanEnd = readBigEndian(this.engine.data, scanPos + 4, 4) + scanPos + 8;
                        scanPos += 8;
                        int[] scanValue = new int[1];
                        while (scanPos < scanEnd) {
                            scanPos += readVarLength(this.engine.data, scanPos, scanValue);
                            int eventType = readBigEndian(this.engine.data, scanPos++, 1);
                            if (eventType == 255) {
                                int metaType = readBigEndian(this.engine.data, scanPos++, 1);
                                int metaData = scanPos + readVarLength(this.engine.data, scanPos, scanValue);
                                if (metaType == 1) {
                                    // The number parsed after the pattern in blocks[902] is the
                                    // count of comma-separated notes that follow.
                                    int textPos = ScreenRenderer.indexOfBytes(this.engine.data, metaData, this.engine.blocks[902])
                                            + ScreenRenderer.cStringLength(this.engine.blocks[902], 0);
                                    this.colorTable[0] = parseDecimal(this.engine.data, textPos);
                                    for (int n = 0; n < this.colorTable[0]; n++) {
                                        // Skip to the next comma, then step past it to parse the
                                        // note. Entries for notes that isEnabled accepts are not
                                        // written.
                                        for (; this.engine.data[textPos] != 44; textPos++) {}
                                        int note = parseDecimal(this.engine.data, ++textPos);
                                        if (!isEnabled(note)) {
                                            this.colorTable[n + 1] = note;
                                        }
                                    }
                                    int gapPos = ScreenRenderer.indexOfBytes(this.engine.data, metaData, this.engine.blocks[903])
                                            + ScreenRenderer.cStringLength(this.engine.blocks[903], 0);
                                    this.frameIndex = parseDecimal(this.engine.data, gapPos);
                                }
                                scanPos = metaData + scanValue[0];
                                continue;
                            }
                            if (eventType >= 240) {
                                // Sysex events are skipped by their length, and they cancel
                                // running status.
                                scanPos = scanPos + readVarLength(this.engine.data, scanPos, scanValue) + scanValue[0];
                                scanStatus = 0;
                                continue;
                            }
                            // A new status byte is stored for running status. Its first data byte
                            // is skipped, and channel events of status 192 to 223 carry no second
                            // byte.
                            if (eventType >= 128) {
                                scanStatus = eventType;
                                scanPos++;
                            }
                            if (scanStatus >= 192 && scanStatus < 224 || scanStatus == 0) {
                                continue;
                            }
                            scanValue[0] = readBigEndian(this.engine.data, scanPos++, 1);
                        }
                        pos = scanEnd;

                        // third source track of the selected part: build the timing table
                        if (track == this.bonusTimer.selected) {
                            int noteStatus = 0;
                            int tick = 0;
                            int heldNote = -1;
                            int holdStart = 0;
                            // This starts far in the past so the first note is never filtered by
                            // the minimum gap.
                            int lastMark = -10000;
                            this.bonusTimer.hoverIndex = 0;
                            this.bonusTimer.gap = 0;
                            int notePos = pos;
                            int noteEnd = readBigEndian(this.engine.data, notePos + 4, 4) + notePos + 8;
                            notePos += 8;
                            int[] noteValue = new int[1];
                            while (notePos < noteEnd) {
                                notePos += readVarLength(this.engine.data, notePos, noteValue);
                                // Ticks are rescaled to 100 per quarter note, then turned into
                                // milliseconds. The split avoids forming scaled * tempo in one
                                // product; e.g. scaled 250 at tempo 500000 gives 2*500000 +
                                // 50*500000/100 = 1250000, so 1250 ms.
                                int scaled = (tick += noteValue[0]) * 100 / division;
                                int time = ((scaled / 400 << 2) * tempo + scaled / 100 % 4 * tempo
                                        + scaled % 100 * tempo / 100) / 1000;
                                int eventType = readBigEndian(this.engine.data, notePos++, 1);
                                if (eventType == 255) {
                                    notePos++;
                                    notePos = notePos + readVarLength(this.engine.data, notePos, noteValue) + noteValue[0];
                                    continue;
                                }
                                if (eventType >= 240) {
                                    notePos = notePos + readVarLength(this.engine.data, notePos, noteValue) + noteValue[0];
                                    noteStatus = 0;
                                    continue;
                                }
                                int note = eventType;
                                if (eventType >= 128) {
                                    noteStatus = eventType;
                                    note = readBigEndian(this.engine.data, notePos++, 1);
                                }
                                if (noteStatus >= 192 && noteStatus < 224 || noteStatus == 0) {
                                    continue;
                                }
                                noteValue[0] = readBigEndian(this.engine.data, notePos++, 1);
                                // A new note-on while another note is held first closes that hold,
                                // the same way a note-off does.
                                if ((noteStatus & 0xf0) == 144 && noteValue[0] > 0 && !isEnabled(note)) {
                                    if (heldNote != -1) {
                                        heldNote = -1;
                                        int filled = this.bonusTimer.hoverIndex;
                                        // Only holds of at least 600 ms become hold entries. The
                                        // start is marked 1, ticks marked 2 follow every 200 ms,
                                        // and the last entry becomes 3. With no ticks, the start
                                        // itself is overwritten with 3.
                                        if (time - holdStart >= 600) {
                                            this.bonusTimer.yTable[filled - 1] = 1;
                                            for (holdStart = this.bonusTimer.xTable[filled - 1] + 200; holdStart < time - 200
                                                    && this.bonusTimer.hoverIndex < 200; holdStart += 200) {
                                                this.bonusTimer.xTable[filled] = holdStart;
                                                this.bonusTimer.yTable[filled++] = 2;
                                                this.bonusTimer.hoverIndex++;
                                            }
                                            this.bonusTimer.yTable[filled - 1] = 3;
                                            lastMark = time - 200;
                                            if (this.bonusTimer.hoverIndex >= 200) {
                                                break;
                                            }
                                        }
                                    }
                                    int count = this.bonusTimer.hoverIndex;
                                    int slot = count;
                                    // Notes closer than frameIndex ms to the previous mark are
                                    // ignored, and a new entry needs more than 50 ms as well.
                                    if (time - lastMark >= this.frameIndex) {
                                        if (time - lastMark > 50) {
                                            this.bonusTimer.xTable[slot] = time;
                                            this.bonusTimer.yTable[slot++] = 0;
                                            lastMark = time;
                                        }
                                        if (heldNote == -1) {
                                            heldNote = note;
                                            holdStart = lastMark;
                                        }
                                    }
                                    // The table holds at most 200 entries, and building stops once
                                    // it is full.
                                    if (count != slot) {
                                        this.bonusTimer.hoverIndex++;
                                        if (this.bonusTimer.hoverIndex >= 200) {
                                            break;
                                        }
                                    }
                                } else if (((noteStatus & 0xf0) == 144 && noteValue[0] == 0 || (noteStatus & 0xf0) == 128)
                                        && !isEnabled(note) && note == heldNote) {
                                    // A note-off, or a note-on with velocity 0, ends a hold only
                                    // for the note that started it.
                                    heldNote = -1;
                                    int filled = this.bonusTimer.hoverIndex;
                                    if (time - holdStart >= 600) {
                                        this.bonusTimer.yTable[filled - 1] = 1;
                                        for (holdStart = this.bonusTimer.xTable[filled - 1] + 200; holdStart < time - 200
                                                && this.bonusTimer.hoverIndex < 200; holdStart += 200) {
                                            this.bonusTimer.xTable[filled] = holdStart;
                                            this.bonusTimer.yTable[filled++] = 2;
                                            this.bonusTimer.hoverIndex++;
                                        }
                                        this.bonusTimer.yTable[filled - 1] = 3;
                                        lastMark = holdStart - 200;
                                        if (this.bonusTimer.hoverIndex >= 200) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // third source track: copy it with rescaled delta times and velocities
                        int copyPos = pos;
                        int copyEnd = readBigEndian(this.engine.data, copyPos + 4, 4) + copyPos + 8;
                        int writePos = outPos;
                        // The 8-byte chunk header is copied as is. Its length is patched after the
                        // events are rewritten.
                        for (int k = 0; k < 8; k++) {
                            out[writePos++] = this.engine.data[copyPos++];
                        }
                        int copyStatus = 0;
                        int copyTick = 0;
                        int lastScaled = 0;
                        int[] copyValue = new int[1];
                        while (copyPos < copyEnd) {
                            copyPos += readVarLength(this.engine.data, copyPos, copyValue);
                            // Delta times are re-encoded in the rescaled units, matching the
                            // 100-ticks header division.
                            int scaled = (copyTick += copyValue[0]) * 100 / division;
                            int time = ((scaled / 400 << 2) * tempo + scaled / 100 % 4 * tempo
                                    + scaled % 100 * tempo / 100) / 1000;
                            // Tracks the latest event time in ms across all copied parts.
                            if (time > this.bonusCounter) {
                                this.bonusCounter = time;
                            }
                            // delta time as a variable-length quantity
                            int delta = scaled - lastScaled;
                            // packed keeps the VLQ bytes with the most significant byte lowest, so
                            // it is written low byte first. E.g. 200 packs to 0x4881 and is
                            // written as 0x81 0x48. Four bytes fit, so deltas up to 2^28-1.
                            int packed = delta & 0x7f;
                            while ((delta >>= 7) != 0) {
                                packed = packed << 8 | (delta & 0x7f | 0x80);
                            }
                            int written = 0;
                            while (true) {
                                out[writePos + written++] = (byte) packed;
                                if ((packed & 0x80) == 0) {
                                    break;
                                }
                                packed >>= 8;
                            }
                            writePos += written;
                            lastScaled = scaled;
                            int eventType = readBigEndian(this.engine.data, copyPos, 1);
                            out[writePos++] = this.engine.data[copyPos++];
                            if (eventType == 255) {
                                int metaType = readBigEndian(this.engine.data, copyPos, 1);
                                out[writePos++] = this.engine.data[copyPos++];
                                int remaining = readVarLength(this.engine.data, copyPos, copyValue) + copyValue[0];
                                // Meta type 81 is the tempo event. Its old length byte and data
                                // are skipped.
                                if (metaType == 81) {
                                    // the tempo event is replaced by the current tempo
                                    while (remaining-- > 0) {
                                        copyPos++;
                                    }
                                    int songTempo = 60000000 / this.channelVolumes[this.lastY];
                                    out[writePos++] = 3;
                                    writePos += writeBigEndian(out, writePos, songTempo, 3);
                                } else {
                                    while (remaining-- > 0) {
                                        out[writePos++] = this.engine.data[copyPos++];
                                    }
                                }
                                // Meta events cancel running status.
                                copyStatus = 0;
                            } else {
                                if (eventType >= 240) {
                                    int remaining = readVarLength(this.engine.data, copyPos, copyValue) + copyValue[0];
                                    while (remaining-- > 0) {
                                        out[writePos++] = this.engine.data[copyPos++];
                                    }
                                    copyStatus = 0;
                                    continue;
                                }
                                if (eventType >= 128) {
                                    copyStatus = eventType;
                                    out[writePos++] = this.engine.data[copyPos++];
                                }
                                if (copyStatus >= 192 && copyStatus < 224 || copyStatus == 0) {
                                    continue;
                                }
                                copyValue[0] = readBigEndian(this.engine.data, copyPos++, 1);
                                // Every note-on with a nonzero velocity gets velocity 25 in the
                                // selected part or while animating, and 12 otherwise. Velocity 0
                                // is kept so it still ends the note.
                                if ((copyStatus & 0xf0) == 144 && copyValue[0] > 0) {
                                    if (!animating && track != this.bonusTimer.selected) {
                                        copyValue[0] = 12;
                                    } else {
                                        copyValue[0] = 25;
                                    }
                                }
                                writePos += writeBigEndian(out, writePos, copyValue[0], 1);
                            }
                        }
                        // end of track event
                        out[writePos++] = 0;
                        out[writePos++] = -1;
                        out[writePos++] = 47;
                        out[writePos++] = 0;
                        // The chunk length excludes the 8-byte header. trackLength also covers the
                        // shared first track if it was written in this pass.
                        writeBigEndian(out, outPos + 4, writePos - outPos - 8, 4);
                        trackLength = writePos - trackStart;
                    }
                } else {
                    trackLength = 0;
                }
                if (trackLength > 0) {
                    length += trackLength;
                    trackCount++;
                }
            }
        }
        // trackCount of 1 means no part was written, only the initial count.
        writeBigEndian(out, 10, trackCount, 2);
        // Playback only starts here when vibrationEnabled is set. Otherwise bonusPending records
        // that the song is ready.
        if (trackCount > 1) {
            if (this.engine.vibrationEnabled) {
                this.engine.stopPlayers();
                int size = this.engine.readData(out, length);
                dirty2 = this.engine.platform.beginLoad(this.engine.tempData, size, this.animating, 1);
            } else {
                this.bonusPending = true;
            }
        } else {
            reset();
        }
        this.animStep = 0;
    }

    /**
     * Reads size bytes as an unsigned big-endian value. With size 4 and the top bit set, the
     * result is negative.
     */
    private static int readBigEndian(byte[] data, int offset, int size) {
        int index = 0;
        int value = 0;
        while (size-- > 0) {
            value |= (data[offset + index++] & 0xff) << size * 8;
        }
        return value;
    }

    /**
     * Writes the low size bytes of value big-endian and returns size, so callers can advance their
     * write position.
     */
    private static int writeBigEndian(byte[] data, int offset, int value, int size) {
        int index = 0;
        while (size-- > 0) {
            data[offset + index++] = (byte) (value >> size * 8);
        }
        return index;
    }

    /**
     * Reads a MIDI variable-length quantity into value[0] and returns how many bytes it used. The
     * byte count has no limit.
     */
    private static int readVarLength(byte[] data, int offset, int[] value) {
        int count = 0 + 1;
        value[0] = data[offset + 0] & 255;
        if ((value[0] & 128) != 0) {
            value[0] = value[0] & 127;
            while (true) {
                byte b = (byte) data[offset + count];
                count++;
                value[0] = (value[0] << 7) + (b & 127);
                if ((b & 128) == 0) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Reads ASCII decimal digits up to the first non-digit. It returns 0 when offset is not on a
     * digit.
     */
    private static int parseDecimal(byte[] data, int offset) {
        int value = 0;
        while (data[offset] >= (byte) 48 && data[offset] <= (byte) 57) {
            value = (value * 10) + (data[offset] - 48);
            offset++;
        }
        return value;
    }

    /**
     * Moves value toward target by a step count without passing it. divisor below 1 is treated as
     * 1. E.g. accumulator 250, flashTimer 100 and divisor 50 give a step of 5 - 2 = 3.
     */
    final int quantizeTick(int value, int target, int divisor) {
        int step = FontRenderer.max(divisor, 1);
        int delta = this.accumulator / step - this.flashTimer / step;
        if (value < target) {
            value = FontRenderer.min(value + delta, target);
        } else if (value > target) {
            value = FontRenderer.max(value - delta, target);
        }
        return value;
    }

    /**
     * Returns the first bucket whose threshold is above value. Values at or above every threshold
     * also land in bucket 5.
     */
    final int bucketIndex(int value) {
        for (int index = 0; index < 6; index++) {
            if (value < this.bufferIndices[index]) {
                return index;
            }
        }
        return 5;
    }
}
