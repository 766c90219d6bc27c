package unnamed;

import com.ea.simsdj.main;

import javax.microedition.lcdui.Displayable;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;
import javax.microedition.midlet.MIDlet;

public final class BattleController {

    // ===== Fields =====
    public FontRenderer engine;
    /**
     * Screen and item engine. advanceFrame and paint read and write its mode, screenId, items and
     * cursor each frame, and it reaches the per-screen code here through its context field, which
     * initialize(main) points at this controller.
     */
    public GlyphHinter state;
    /**
     * Saved roster: the queue of active entries, the entry slots, career rank and money.
     * writeState and writeSlots persist it after most of the changes made in this class.
     */
    Roster roster;
    private ThemePalette palette;
    private ItemMenu itemMenu;
    private ColumnSelector columnSelector;
    PlayerController audioPlayer;
    /**
     * Meter for the recording round on screen 14. Its top field is the round state (1, 2 or 3)
     * that advanceFrame, handleRecording, handleTutorial and resetElapsed all test.
     */
    ProgressMeter bonusTimer;
    /**
     * Gig logic for screen 10. Its phase, counts, limit and progress drive the board item, the
     * tutorial's gig lessons and the results lists.
     */
    BattleController2 combat;
    /**
     * 3D scene drawn under the hinter on screens 5 and 10. initialize() gives it the renderer and
     * an offscreen Image2D background, and shutdown() drops every reference it holds.
     */
    ClubScene clubScene;

    /**
     * True from a successful initialize(main) until shutdown() or until settings[15] becomes 1.
     * advanceFrame returns it to the caller, and drawHeader draws its text only while it is set.
     */
    private boolean running;

    /**
     * Entries 10 to 12 hold the selected item code, firstVisible and cursor, and saveSettings is
     * given the first 13 entries.
     */
    int[] settings  = new int[17];
    /**
     * Time into the current song in ms, advanced by delta each frame and reset to 0 by writeSong
     * and reset(). handleRecording sets it to a slot's bar start, and the tutorial sets -2000 to
     * hold a round back.
     */
    int animStep;
    /**
     * Set when a song is ready: by writeSong when sound is off, or by resetElapsed once a deferred
     * load finishes. Cleared by reset(), by writeSong on entry and by advanceFrame at the
     * deadline.
     */
    boolean bonusPending;

    /**
     * Result of platform.beginLoad in writeSong. resetElapsed turns it into bonusPending once
     * finishLoad reports the load as done.
     */
    private boolean loadPending;
    /**
     * True until writeSong has copied the first source track once, so the parts after the first
     * skip their own copy of it.
     */
    private boolean firstChunk;
    /**
     * trackParts and indices are compared and copied position by position; indices uses -1 for a
     * cleared entry.
     */
    int[] trackParts = new int[4];
    /**
     * Per-column row positions. handleRecording copies them from buttonStates when the round opens
     * and uses them with roster.groupIds to pick the track name block.
     */
    int[] counts = new int[4];
    /**
     * Tutorial snapshot of trackParts. Phase 2 compares against it to notice a new combination,
     * and phase 4 restores trackParts from it.
     */
    private int[] indices = new int[4];
    /**
     * Code for the latest judged press (293 to 297). The resource-287 item consumes it, passes it
     * to updateTrack and resets it to 0.
     */
    int hitResult;
    /**
     * Index into tempos. writeSong turns tempos[tempoIndex] into microseconds per quarter note,
     * and saveSlot stores the index as the slot's flags byte.
     */
    int tempoIndex;
    /**
     * Tempo choices in beats per minute, set to 70, 95, 115 and 140 in initialize().
     */
    int[] tempos = new int[4];
    /**
     * slots is indexed by glyph.value, so codes must stay below 11.
     */
    Unit[] slots = new Unit[11];
    /**
     * Default unit values read from unitData in initialize(); copyDefaults copies them back into
     * slots whenever a career is rebuilt.
     */
    private Unit[] backupSlots = new Unit[11];
    /**
     * Six unit templates for slots 3 to 8, copied into the matching slot when its gig is won in
     * handleGigResults.
     */
    private Unit[] dialogs = new Unit[6];
    /**
     * Slot the player points at on screen 10. It wraps through 0..combat.total-1 and skips used
     * slots.
     */
    private int slotCursor;
    /**
     * Direction of the last cursor move, -1 or 1, handed to combat.beginAction.
     */
    private int slotDirection;
    /**
     * Position in roster.queue being edited. -1 leaves the queue alone, -2 appends when there is
     * room, and 0 or more overwrites that place when screen 24 saves.
     */
    int entryIndex;
    /**
     * Roster slot being viewed or edited; -1 stands for a new entry that is given the next count
     * when saved.
     */
    int entryId;
    /**
     * Cursor to restore on screen 16 after returning from an entry; -1 when nothing is waiting.
     */
    private int pendingSelection;
    /**
     * First visible row, saved together with pendingSelection.
     */
    private int pendingTop;

    /**
     * Row positions captured when an entry is opened for editing, copied back into counts when the
     * recording round opens.
     */
    int[] buttonStates = new int[4];
    /**
     * Part ids captured with buttonStates; handleRecording restores each slot's part from here
     * just before that slot's turn.
     */
    int[] savedParts = new int[4];
    /**
     * Exclusive end of each of the six part groups, built in initialize() as running totals 8, 17,
     * 24, 29, 35 and 40.
     */
    private int[] groupEnds = new int[6];

    /**
     * Cost of each of the 40 part entries per column, read from block 897. findCheapestSlot,
     * applyMask and the meter's slotY all read it.
     */
    int[][]   costs    = new int[4][40];
    /**
     * Name being typed: at most 12 characters, with index 12 kept at 0 as the terminator.
     */
    private byte[] chars       = new byte[13];
    /**
     * Name given to initTextInput as the starting text, filled from the roster when renaming or
     * cleared for a new entry.
     */
    private byte[] nameBuffer = new byte[13];
    /**
     * Pixel width of each typed character, including a one-pixel gap before every character but
     * the first, so the caret can step back by exact widths.
     */
    private int[] charWidths = new int[13];

    /**
     * Song deadline in ms of animStep. writeSong sets it to the last event time, screen code
     * overrides it, and advanceFrame acts once animStep passes it.
     */
    private int bonusCounter;
    /**
     * Font id used both to measure and to draw the text input.
     */
    private int inputFont;
    /**
     * Character cell the caret is in; a pending multi-tap letter sits in this cell until it is
     * committed.
     */
    private int caretIndex;

    /**
     * Pixel x where the caret starts; equal to caretEndX when no letter is pending.
     */
    private int caretStartX;
    /**
     * Pixel x just after the pending letter, or the caret position itself when nothing is pending.
     */
    private int caretEndX;

    /**
     * Input case mode 0 to 3, cycled by the 65536 key. Mode 3 types digits, 2 always shifts
     * letters, and 0 shifts only at the start or after a space.
     */
    private int caseMode;
    /**
     * Key mask of the previous handled press. Pressing the same mask again cycles the pending
     * letter.
     */
    private int lastKeyCode;
    /**
     * Last character entered, the starting point of the next multi-tap cycle.
     */
    private int lastChar;
    /**
     * Timer shared by text input, for the caret blink and the 2000 ms commit, and by the name
     * marquee on screens 12 and 16.
     */
    private int scrollTimer;
    /**
     * Rectangle of the text input box, set by initTextInput and read when drawing.
     */
    private MenuCursor inputBox;

    /**
     * Total time since initialize(), never reset later. quantizeTick and the blink timers read it.
     */
    int accumulator = 0;
    /**
     * accumulator as it was before this frame's delta; quantizeTick subtracts it to get this
     * frame's step.
     */
    private int flashTimer = 0;
    /**
     * animStep as it was before this frame's delta; the meter scan uses it to find notes passed
     * since the last frame.
     */
    int currentIndex = 0;

    /**
     * Block id of the message currently shown; equal to baseY once the sequence has finished.
     */
    private int activeIndex;
    /**
     * Block id one past the last message of the sequence started by start().
     */
    private int baseY;
    /**
     * Displayed scroll offset of the message text, eased toward dropY by drawSelectedOption.
     */
    private int dropX;
    /**
     * Target scroll offset of the message: 0 at the top and negative to show lower lines.
     * updateScroll and advance set it.
     */
    private int dropY;
    /**
     * Wrap width for messages, 104, given to measureTextHeight and drawTextWrapped.
     */
    private int textBoxWidth;
    /**
     * True while the message text reaches below the visible height cursorX.
     */
    private boolean canScroll;
    /**
     * Message display state: 0 after start, 1 once drawn, -1 after the next scroll update or when
     * the sequence ends.
     */
    private int lastIndex;
    /**
     * Visible height of the message text: three or four lines of font 132.
     */
    private int cursorX;
    /**
     * Measured height of the current message page.
     */
    private int textWidth;
    /**
     * x the speaker art slides from, eased toward its place by drawSelectedOption.
     */
    private int lastTouchX;
    /**
     * x of the player's buttons or the speaker glyph, eased into place by drawSelectedOption.
     */
    private int lastTouchY;
    /**
     * Side of the last drawn message; a change resets the slide-in start points.
     */
    private int dragStartX;
    /**
     * Tutorial phase; 0 means no tutorial, and handleTutorial then returns false at once. Mirrored
     * in settings[3].
     */
    int phase;
    /**
     * Step inside the tutorial phase, mirrored in settings[4].
     */
    int depth;
    private int dragStartY;
    /**
     * Argument of the last writeSong. True makes every note velocity 25 and lets advanceFrame
     * restart animStep when the deadline passes.
     */
    private boolean animating;
    /**
     * Notes left out of the timing table: entry 0 is the count, and entries from 1 on hold note
     * numbers parsed from the song's text event.
     */
    private int[] skippedNotes = new int[0x100];
    /**
     * Minimum gap in ms between timing table entries, parsed from the song's text event; 20 when
     * the text gives no value.
     */
    private int minNoteGap;
    /**
     * Copies of settings[7..9] taken when the look editor opens, restored when it is cancelled.
     */
    private int[] savedPicks = new int[10];

    /**
     * One buffer filled from block 965 when sound is supported; the recording round plays it on a
     * press with no note in reach.
     */
    DataBlock[] audioBuffers    = new DataBlock[1];
    /**
     * 16.16 fixed-point sine, 256 steps per turn, copied from the literal table in initialize().
     */
    int[] sinTable   = new int[0x100];
    /**
     * 16.16 fixed-point cosine with the same 256 steps.
     */
    int[] cosTable   = new int[0x100];

    /**
     * Scroll position of the results list: x slides each entry in, and y moves with the up and
     * down keys.
     */
    private Offset cursor;
    /**
     * Bits written by drawOptions: 1 when rows lie above the clip and 2 when rows lie below it.
     * The arrow items and the scroll keys read it.
     */
    private byte direction;
    /**
     * Top y of the results clip area.
     */
    private int fadeLevel;
    /**
     * Bottom y of the results clip area.
     */
    private int baseline;
    /**
     * Last results entry revealed; drawOptions shows entries 0..step.
     */
    private int step;
    /**
     * Values of the ten results entries. A negative value hides an entry, and 0 also hides entries
     * 0 to 6.
     */
    private int[] levels         = new int[10];

    /**
     * Packed part ids for the lists: the gig results store roster.lastPlaced values, and the
     * career ending stores row*40+col of the three most used parts.
     */
    private int[] bestIndices      = new int[0x28];
    /**
     * Part percentages of the entry shown on screen 12, drawn as three grades.
     */
    private int[]        levelsPreview   = new int[4];
    /**
     * Four input bits that must be pressed in order on screen 8 to open screen 29.
     */
    private int[]        cheatKeys   = new int[4];
    /**
     * How many of cheatKeys have been matched in a row.
     */
    private int cheatProgress;
    /**
     * Bits given to clubScene.setup; its 0x4000 bit also lets a press skip a recording slot.
     */
    int controlMask;
    /**
     * Group index of each part of the entry shown on screen 12, for its icons.
     */
    private int[]        valueBuckets = new int[4];

    private Placeholder[]         effects    = new Placeholder[11];

    /**
     * Set on screen 5 when the song deadline passes; the next walk step adds a dancer and clears
     * it.
     */
    private boolean                musicPending;
    /**
     * Dancer to add next on screens 3 and 5, cycling from 0 to 5.
     */
    private int                trackIndex;

    /**
     * Two 50-byte C strings, one per text column, filled from block 141 in initialize().
     */
    private byte[]       languageNames = new byte[0x64];

    // Flags
    private boolean levelUpPending = false;
    /**
     * Set on screen 22 when the download item is chosen on the WAP channel; screen 28 then opens
     * the download URL and quits.
     */
    private boolean syncPending = false;
    /**
     * Saved by suspend() and handed to exitRequested by resume().
     */
    private boolean inputLocked = false;
    /**
     * Set by resume(); the next advanceFrame opens screen 9 or rewrites the song, then clears it.
     */
    private boolean exitRequested = false;

    /**
     * True while the board item sits at its resting height; rewritten on each update of screen 10.
     */
    boolean boardAtRest = false;
    /**
     * Screen created on screen 3 while TextUtil.checked is false and dropped once it is set.
     */
    private DisclaimerScreen disclaimer;

    /**
     * Each item handler takes one EVENT_ value in event and compares it with ==, so a value with two of
     * these bits set matches no branch.
     */
    private static final int EVENT_OPEN = 4;
    /**
     * Sent by advanceFrame to item 0 when mode 8 finishes, after the screen's glyphs and blocks
     * have been released.
     */
    private static final int EVENT_CLOSE = 16;
    /**
     * Sent by advanceFrame to item 0 once per frame, and only in mode 4.
     */
    private static final int EVENT_FRAME = 8;
    private static final int EVENT_ITEM_INIT = 256;
    /**
     * Sent by advanceFrame to every item that is not removed with both bits 2 and 4, once per
     * frame.
     */
    private static final int EVENT_ITEM_UPDATE = 1;
    /**
     * Sent by paint just before an item is drawn.
     */
    private static final int EVENT_ITEM_DRAW = 1024;
    /**
     * Sent by paint right after an item is drawn.
     */
    private static final int EVENT_ITEM_DRAWN = 2;
    private static final int EVENT_ITEM_ACTION = 64;

    private static final int GIG_TEXTS = 184;
    private static final int LOOK_BODY = 334;
    private static final int LOOK_BODY_NAMES = 335;
    private static final int LOOK_HAIR = 337;
    private static final int LOOK_CLOTHES = 338;
    /**
     * First track name block; part p of column c is named by block TRACK_NAMES + p*4 + c.
     */
    private static final int TRACK_NAMES = 723;

    /**
     * Number of settings entries handed to saveSettings.
     */
    static final int SAVED_SETTINGS = 13;

    /**
     * Draws a bar along the screen bottom as high as the larger of glyph 2's height and font 132's
     * size, then frame value of glyph 2's four frames. While running with a text column set, text
     * block 464 is drawn at the centre x and the glyph moves right by half the text width: on a
     * 240-wide screen with 60-pixel text the glyph sits at 155.
     */
    public final void drawHeader(int value) {
        int centerX = engine.width / 2;
        int screenHeight = engine.height;
        int height = FontRenderer.max(engine.getGlyphHeight(2), engine.getFontSize(132));
        engine.fillBox(0, screenHeight - height, engine.width, height, 0, 0);
        int textY = screenHeight - height / 2;
        if (running && engine.textColumn != -1) {
            // The block is loaded on demand; when loading fails nothing is drawn.
            if (engine.blocks[464] != null || engine.loadGroupOrBlock(464)) {
                engine.drawBytes(engine.blocks[464], centerX, textY, 132, 0xFFFFFF, 255, 18, 0, true);
            }
            // The same load check guards the measurement, so a missing block shifts the glyph by
            // 0.
            centerX += (engine.blocks[464] == null && !engine.loadGroupOrBlock(464)
                    ? 0 : engine.measureBytesAt(engine.blocks[464], 0, 132)) / 2;
        }
        engine.drawGlyphFrame(2, value, 4, centerX + 5, textY, 10);
    }

    /**
     * Returns false, with the tables left unbuilt, when index block 1196 cannot be loaded.
     * Otherwise it sets up the platform, the engine tables, the settings and the text column, runs
     * initialize() and opens the first screen. The helper objects are created first because
     * ThemePalette and the hinter keep references back to this controller.
     */
    public final boolean initialize(final main app) {
        engine   = new FontRenderer();
        state   = new GlyphHinter();

        roster   = new Roster();
        palette   = new ThemePalette(this);
        itemMenu   = new ItemMenu();
        columnSelector   = new ColumnSelector();
        audioPlayer   = new PlayerController();
        bonusTimer   = new ProgressMeter();
        combat = new BattleController2();
        clubScene = new ClubScene();

        // The screen size comes from the MIDlet's canvas, which must already exist.
        ScreenRenderer device = engine.platform;
        device.midlet = app;
        device.width = ((Displayable) device.midlet.canvas).getWidth();
        device.height = ((Displayable) device.midlet.canvas).getHeight();
        device.keyState = 0;
        device.tagBuffer[0] = 37;
        device.tagBuffer[1] = 105;
        device.tagBuffer[2] = 0;
        // key code to bit mask mapping
        device.pairs[0][0] = 48;
        device.pairs[0][1] = 32;
        device.pairs[1][0] = 49;
        device.pairs[1][1] = 64;
        device.pairs[2][0] = 50;
        device.pairs[2][1] = 128;
        device.pairs[3][0] = 51;
        device.pairs[3][1] = 256;
        device.pairs[4][0] = 52;
        device.pairs[4][1] = 512;
        device.pairs[5][0] = 53;
        device.pairs[5][1] = 1024;
        device.pairs[6][0] = 54;
        device.pairs[6][1] = 2048;
        device.pairs[7][0] = 55;
        device.pairs[7][1] = 4096;
        device.pairs[8][0] = 56;
        device.pairs[8][1] = 8192;
        device.pairs[9][0] = 57;
        device.pairs[9][1] = 16384;
        // Rows 10 to 13 and 17 to 20 give two codes each for bits 1, 2, 4 and 8, and bits 16,
        // 33554432 and 67108864 also appear twice, so either code of such a pair raises the same
        // bit.
        device.pairs[10][0] = -100;
        device.pairs[10][1] = 1;
        device.pairs[11][0] = -110;
        device.pairs[11][1] = 2;
        device.pairs[12][0] = -120;
        device.pairs[12][1] = 4;
        device.pairs[13][0] = -130;
        device.pairs[13][1] = 8;
        // Code -5 appears again in row 21 with the same bit; setLayerBit stops at the first match,
        // so this row is the one used.
        device.pairs[14][0] = -5;
        device.pairs[14][1] = 16;
        device.pairs[15][0] = -6;
        device.pairs[15][1] = 33554432;
        device.pairs[16][0] = -7;
        device.pairs[16][1] = 67108864;
        device.pairs[17][0] = -1;
        device.pairs[17][1] = 1;
        device.pairs[18][0] = -2;
        device.pairs[18][1] = 2;
        device.pairs[19][0] = -4;
        device.pairs[19][1] = 4;
        device.pairs[20][0] = -3;
        device.pairs[20][1] = 8;
        device.pairs[21][0] = -5;
        device.pairs[21][1] = 16;
        device.pairs[22][0] = -8;
        device.pairs[22][1] = 16777216;
        device.pairs[23][0] = -1000;
        device.pairs[23][1] = 262144;
        device.pairs[24][0] = -21;
        device.pairs[24][1] = 33554432;
        device.pairs[25][0] = -22;
        device.pairs[25][1] = 67108864;
        device.pairs[26][0] = -14;
        device.pairs[26][1] = 1048576;
        device.pairs[27][0] = -51;
        device.pairs[27][1] = 2097152;
        device.pairs[28][0] = -52;
        device.pairs[28][1] = 4194304;
        device.pairs[29][0] = -53;
        device.pairs[29][1] = 8388608;
        device.pairs[30][0] = 42;
        device.pairs[30][1] = 32768;
        device.pairs[31][0] = 35;
        device.pairs[31][1] = 65536;
        // pending is the number of rows setLayerBit scans, so only these 32 rows are ever
        // consulted.
        device.pending = 32;
        device.bufferSize = 140;
        // initBuffer gets the same 140 stored in bufferSize.
        device.initBuffer(device.bufferSize);

        // CRC-32 lookup table
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) == 1) {
                    // >>> binds tighter than ^, so this is the polynomial XOR the value shifted
                    // right by one; >>> keeps the top bit from being copied in as the value
                    // shifts.
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            // Entry n is the CRC of the single byte n, so a byte-wise CRC needs one table lookup
            // per input byte.
            engine.crcTable[n] = crc;
        }
        engine.width = engine.platform.width;
        engine.height = engine.platform.height;
        // clipRect(0, 0, 0, 0) is the call this class uses everywhere to drop a narrowed clip.
        engine.clipRect(0, 0, 0, 0);
        engine.reader.configure(app, 1);
        engine.writer.configure(app, 2);
        // Sound and vibration support are probed once here; later code tests these flags before
        // playing or vibrating.
        engine.soundSupported = engine.platform.isSoundSupported();
        engine.vibrationSupported = engine.platform.isVibrationSupported();
        // 955 blocks, 140 glyphs, 10 layouts, 1197 slot flags and 256 range rows are cleared so
        // every later load starts from null or zero.
        for (int n = 0; n < 955; n++) {
            engine.blocks[n] = null;
        }
        for (int n = 0; n < 140; n++) {
            engine.glyphs[n] = null;
        }
        for (int n = 0; n < 10; n++) {
            engine.layouts[n] = null;
        }
        for (int n = 0; n < 1197; n++) {
            engine.slotFlags[n] = 0;
        }
        for (int n = 0; n < 256; n++) {
            for (int k = 0; k < 2; k++) {
                engine.blockRanges[n][k] = 0;
            }
        }
        // Both buffers are allocated once here. writeSong builds each song in tempData, so a song
        // must fit in 15000 bytes.
        engine.defaultData = new byte[39579];
        engine.tempData = new byte[15000];
        // Block 904 is filled from literal bytes rather than loaded; the group loop below starts
        // at 905 and leaves it as set here.
        engine.blocks[904] = new byte[8];
        engine.blocks[904][0] = 105;
        engine.blocks[904][1] = 110;
        engine.blocks[904][2] = 105;
        engine.blocks[904][3] = 116;
        engine.blocks[904][4] = 46;
        engine.blocks[904][5] = 100;
        engine.blocks[904][6] = 97;
        engine.blocks[904][7] = 116;
        // Entry 1196 is zeroed before block 1196 itself is loaded; the parse below then overwrites
        // every entry, 1196 included.
        engine.slotInfo[1196] = 0;
        boolean loaded;
        // Only a failed index load leaves loaded false, which makes initialize(main) return false.
        if (!engine.loadBlock(1196, null, false)) {
            loaded = false;
        } else {
            // little-endian ints: block index followed by block ranges
            int offset = 0;
            for (int n = 0; n < 1197; n++) {
                // & 0xff stops sign extension of each byte. For example, bytes 0x10 0x00 0x00 0x00
                // give 16. Both loops consume 1197*4 + 47*2*4 = 5164 bytes of data.
                engine.slotInfo[n] = ((engine.data[offset + 3] & 0xff) << 24) + ((engine.data[offset + 2] & 0xff) << 16)
                        + ((engine.data[offset + 1] & 0xff) << 8) + (engine.data[offset] & 0xff);
                offset += 4;
            }
            // Only the first 47 rows of blockRanges come from the index; rows 47 to 255 keep the
            // zeros set above.
            for (int n = 0; n < 47; n++) {
                for (int k = 0; k < 2; k++) {
                    engine.blockRanges[n][k] = ((engine.data[offset + 3] & 0xff) << 24) + ((engine.data[offset + 2] & 0xff) << 16)
                            + ((engine.data[offset + 1] & 0xff) << 8) + (engine.data[offset] & 0xff);
                    offset += 4;
                }
            }
            // Loads blocks 905 to 950, one for each range row 1 to 46.
            for (int n = 1; n < 47; n++) {
                engine.loadGroupOrBlock(n + 904);
            }
            // Blocks 951 to 954 become 256-byte scratch buffers, each starting as an empty C
            // string. The handlers format text into 951 and 952, wrap lines into 953 and keep a
            // name in 954.
            for (int n = 0; n < 4; n++) {
                engine.blocks[n + 951] = new byte[256];
                engine.blocks[n + 951][0] = 0;
            }
            // The seed is the clock in ms truncated to an int, so it can be negative.
            engine.randomSeed = (int) System.currentTimeMillis();
            // Sound and vibration start off; the saved settings read below turn them on.
            engine.soundEnabled = false;
            engine.vibrateOn = false;
            engine.suspended = false;

            ScreenRenderer ringtoneDevice = engine.platform;
            // Ringtone support needs Ringtone_Impl equal to true in any letter case and an httpURL
            // property; any other combination turns it off.
            ringtoneDevice.text = ((MIDlet) ringtoneDevice.midlet).getAppProperty("Ringtone_Impl");
            boolean ringtone;
            if (ringtoneDevice.text != null) {
                ringtoneDevice.text = ringtoneDevice.text.toLowerCase();
                if (ringtoneDevice.text.equals("true")) {
                    ringtoneDevice.baseUrl = ((MIDlet) ringtoneDevice.midlet).getAppProperty("httpURL");
                    if (ringtoneDevice.baseUrl != null) {
                        ringtone = true;
                    } else {
                        ringtone = false;
                    }
                } else {
                    ringtone = false;
                }
            } else {
                ringtone = false;
            }
            engine.ringtoneEnabled = ringtone;

            ScreenRenderer gamesDevice = engine.platform;
            // The channel ends as off, static or wap. static passes unchanged; wap needs the
            // platform's enabled flag and a non-blank URL or becomes off; wapstatic becomes wap
            // when those hold and static when they do not.
            gamesDevice.channel = ((MIDlet) gamesDevice.midlet).getAppProperty("MoreGames_Impl");
            if (gamesDevice.channel == null) {
                gamesDevice.channel = "off";
            } else {
                gamesDevice.channel = gamesDevice.channel.toLowerCase();
                if (!gamesDevice.channel.equals("static") && !gamesDevice.channel.equals("wap")
                        && !gamesDevice.channel.equals("wapstatic")) {
                    gamesDevice.channel = "off";
                } else {
                    gamesDevice.url = ((MIDlet) gamesDevice.midlet).getAppProperty("MoreGames_WAP_URI");
                    if (gamesDevice.channel.equals("wap") && (!gamesDevice.enabled
                            || gamesDevice.url == null || gamesDevice.url.trim().equals(""))) {
                        gamesDevice.channel = "off";
                    }
                    if (gamesDevice.channel.equals("wapstatic")) {
                        gamesDevice.channel = "wap";
                        if (!gamesDevice.enabled || gamesDevice.url == null
                                || gamesDevice.url.trim().equals("")) {
                            gamesDevice.channel = "static";
                        }
                    }
                }
            }
            // The more-games item is offered for every channel except off.
            engine.moreGamesEnabled = !gamesDevice.channel.equals("off");

            byte[] version = engine.version;
            int length = 0;
            String appVersion;
            // MIDlet-Version is copied byte for byte into version and terminated with 0; without
            // the property length stays 0 and version[0] is the terminator.
            if ((appVersion = ((MIDlet) engine.platform.midlet).getAppProperty("MIDlet-Version")) != null) {
                byte[] bytes;
                length = (bytes = appVersion.getBytes()).length;
                System.arraycopy(bytes, 0, version, 0, length);
            }
            version[length] = 0;
            // Block 893 is loaded here because the settings reader below opens the resource named
            // by its bytes.
            engine.loadGroupOrBlock(893);
            loaded = true;
        }
        if (!loaded) {
            return false;
        }

        GlyphHinter hinter = state;
        // context is what lets the hinter call onScreenEvent and read settings on this controller.
        hinter.context = this;
        hinter.frameDelay = 24;
        hinter.mode = 0;
        hinter.screenWidth = engine.width;
        hinter.screenHeight = engine.height;
        hinter.initialized = false;
        hinter.waiting = false;
        // 60 item records and 5 frame templates are created once and reused by every screen.
        for (int n = 0; n < 60; n++) {
            hinter.items[n] = new ShapeData(hinter);
        }
        for (int n = 0; n < 5; n++) {
            hinter.templates[n] = new FrameData(hinter);
        }
        // Entries 0 to 15 are zeroed so any entry a short save file lacks reads as 0.
        for (int i = 0; i < 16; i++) {
            settings[i] = 0;
        }

        // saved settings: up to 13 ints
        if (engine.reader.openResource(engine.blocks[893])) {
            int n = 0;
            while (true) {
                if (n >= 13) {
                    engine.reader.close();
                    break;
                }
                // A short read ends the loop and keeps the entries already read.
                if (!engine.reader.readBytes(engine.fourBytes, 4)) {
                    break;
                }
                settings[n] = FontRenderer.littleEndianInt(engine.fourBytes);
                n++;
            }
        }

        // settings[5] and settings[6] are the sound and vibration switches, settings[1] the text
        // column, and settings[3] and settings[4] the tutorial phase and depth.
        engine.soundEnabled = settings[5] == 1;
        engine.vibrateOn = settings[6] == 1;
        engine.textColumn = settings[1];
        phase = settings[3];
        depth = settings[4];

        // -1 means no locale matched. -2 means the stored locale equals menuTag. Any other value
        // is the slot chosen by findLocaleColumn.
        int slot = -1;
        byte[] locale   = new byte[0x0a];

        // The readLocale call with true is tried first; the fallback with false runs only when the
        // first found no column.
        if (engine.platform.readLocale(locale, true)) {
            byte[] menuTag   = new byte[] {
                    109, 101, 110, 117
            };
            // A match on menuTag's four bytes is marked -2 instead of being looked up as a column.
            if (ScreenRenderer.compareBytes(menuTag, locale, 4) == 0) {
                slot   = -2;
            }
            else {
                slot = engine.findLocaleColumn(locale);
            }
        }
        if (slot == -1 && engine.platform.readLocale(locale, false)) {
            slot = engine.findLocaleColumn(locale);
        }
        // The -2 case is honoured once. The flag in settings[2] is set and the block reset to -1, so
        // the selection path below runs, and later launches skip this branch.
        if (slot == -2 && settings[2] == 0) {
            settings[2] = 1;
            engine.textColumn = -1;
            slot = -1;
        }

        // With no column stored, the detected slot goes into settings[1]. A -1 still shows column
        // 0 but keeps settings[1] at -1, which sends the first screen to the column choice below.
        if (engine.textColumn == -1) {
            settings[1] = slot;
            if (settings[1] == -1) {
                engine.textColumn = 0;
            }
            else {
                engine.textColumn = settings[1];
            }
        }

        // TextUtil keeps the column in its own static field, so it is set to match here.
        TextUtil.column = engine.textColumn;

        // initialize() builds the tables and loads the roster; it needs the text column set above
        // because it loads text blocks.
        initialize();

        // Without a chosen column the hinter opens screen 1, and TextUtil.firstRun lets that
        // screen preselect a row; otherwise it opens screen 2, whose open event jumps to
        // settings[0].
        if (settings[1] == -1) {
            TextUtil.firstRun = true;
            state.step(1);
        }
        else {
            state.step(2);
        }

        running = true;
        return running;
    }

    /**
     * Saves the settings before anything is released, then drops the audio buffer, the palette,
     * the scene and the engine's layouts, glyphs, blocks, buffers, streams and sprites.
     */
    public final void shutdown()
    {
        // running is cleared first, so drawHeader stops drawing its text and advanceFrame returns
        // false from now on.
        running = false;

        // Only the first 13 settings are written.
        engine.saveSettings(settings, SAVED_SETTINGS);

        for (int i = 0; i < 1; i++) {
            if (audioBuffers[i] != null) {
                audioBuffers[i].bytes = null;
            }

            audioBuffers[i] = null;
        }

        palette.hide(engine);

        ClubScene scene = clubScene;
        // The scene is stopped before its references are dropped.
        scene.stop();
        for (int i = 0; i < 6; i++) {
            scene.dancerTemplates[i] = null;
        }
        scene.world = null;
        scene.clubGroup = null;
        scene.dancerGroup = null;
        scene.spotLight = null;
        scene.ambientLight = null;
        scene.loadedObjects = null;
        scene.camera = null;
        scene.spotLight = null;
        scene.ambientLight = null;
        scene.position = null;
        scene.target = null;
        scene.velocity = null;
        scene.heading = null;
        scene.normal = null;
        scene.initialTransform = null;
        scene.scratchTransform = null;
        scene.sceneTransform = null;
        scene.offscreenTarget = null;
        scene.background = null;

        // Mode 0 keeps advanceFrame's hinter update from touching items whose resources are
        // released below.
        state.mode = 0;
        state.data = null;

        for (int i = 0; i < 1197; i++) {
            engine.slotFlags[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            if (engine.layouts[i] != null) {
                // Each non-null layout is released before its reference is cleared.
                engine.layouts[i].release(engine);
                engine.layouts[i] = null;
            }
        }
        // All 140 glyph ids and all 955 block ids are released, whether loaded or not.
        for (int i = 0; i < 140; i++) {
            engine.releaseGlyph(i);
        }
        for (int i = 0; i < 955; i++) {
            engine.clearBlocks(i);
        }
        engine.stopSound();
        engine.releaseCache();
        if (engine.defaultData != null) {
            engine.defaultData = null;
        }
        if (engine.tempData != null) {
            engine.tempData = null;
        }
        engine.reader.close();
        engine.writer.close();
        AnimationPool cache = engine.animations;
        for (int i = 0; i < 4; i++) {
            if (cache.sprites[i] != null) {
                cache.sprites[i].release(engine);
            }
            cache.sprites[i] = null;
        }
        // The platform's audio object is closed last, when one exists.
        if (engine.platform.audio != null) {
            engine.platform.audio.close();
        }
    }

// ===== Engine loop =====
	public final boolean advanceFrame(int delta) {

		// Fold pending presses and releases into the key state, with key repeat
		{
			// advanceFrame(delta) is the per-frame update, with delta the frame time in ms. Keys
			// are folded first so every later step sees this frame's presses, and the result is
			// running, which turns false once settings[15] is 1. prevFlags keeps the held set from
			// before the fold to detect a change.
			FontRenderer eng = engine;
			int prevFlags = eng.heldKeys;
			// Order matters: pressedKeys becomes the presses queued since last frame, those join
			// the held set heldKeys, and only then are the releases queued in queuedReleases removed. A
			// press and release in the same frame still shows in pressedKeys for one frame.
			eng.pressedKeys = eng.queuedPresses;
			eng.heldKeys |= eng.pressedKeys;
			eng.queuedPresses = 0;
			eng.releasedKeys = eng.queuedReleases;
			eng.queuedReleases = 0;
			eng.heldKeys &= ~eng.releasedKeys;
			int changed;
			// Only keys in mask 0x2a8f repeat. The repeat clock restarts (repeatTimer = -1) when none
			// of them is held or when the held set changed this frame, so each new combination
			// waits the full first delay.
			if ((changed = eng.heldKeys & 0x2a8f) == 0 || eng.heldKeys != prevFlags) {
				eng.repeatTimer = -1;
			}
			// After a restart the first repeat fires once repeatTimer reaches 500, later ones every
			// 125. With 50 ticks per frame repeatTimer runs -1, 49, 99 ... and first fires at 549;
			// after that it fires every third frame (50, 100, 150).
			if (changed != 0) {
				if (eng.repeatTimer == -1) {
					eng.repeatDelay = 500;
				} else if (eng.repeatTimer >= eng.repeatDelay) {
					eng.pressedKeys |= changed;
					eng.repeatDelay = 125;
					eng.repeatTimer = 0;
				}
				// repeatTimer advances only while a repeating key is held, and restarts from 0 at
				// each repeat.
				eng.repeatTimer += delta;
			}
		}

		// Handle exit requests
		if (exitRequested) {
			// exitRequested comes from resume() and is acted on once.
			exitRequested = false;
			// Outside phases 4 and 5 the current phase is saved in openedFrom[9] before stepping
			// to phase 9. In 4 and 5 the song restarts and a new bonus deadline is drawn from 7000
			// to 8000.
			if (state.screenId != 4 && state.screenId != 5) {
				state.openedFrom[9] = state.screenId;
				state.step(9);
			} else {
				writeSong(true);
				// writeSong has just stored the song's last event time in bonusCounter, and this
				// line replaces it with a random 7000 to 8000 ms deadline.
				bonusCounter = engine.randomInRange(7000, 8000);
			}
			// Keys are cleared so the press around the interruption does not carry into the next
			// screen.
			engine.clearKeys();
		}

		// Increment timers
		{
			// flashTimer and currentIndex keep the values from before this frame's delta;
			// quantizeTick and the meter scan read both to get the change over one frame.
			this.flashTimer = this.accumulator;
			this.currentIndex = this.animStep;
			this.accumulator += delta;
			this.animStep += delta;

			// Special behavior for phase 5
			if (this.state.screenId == 5) {
				// On screen 5 the song loops through random part groups. Once animStep passes a
				// set deadline, the deadline is cleared and a dancer is queued; with the deadline
				// at 0, a new group is chosen and written.
				if (this.bonusPending) {
					if (this.bonusCounter > 0) {
						if (this.animStep > this.bonusCounter) {
							this.bonusCounter = 0;
							// musicPending is picked up by screen 5's item update, which adds a
							// dancer at the next walk step.
							this.musicPending = true;
							// trackIndex cycles through 0 to 5.
							this.trackIndex = (this.trackIndex + 1) % 6;
						}
					} else {
						// Initialize slots
						int[] groups = new int[]{32, 21, 32, 13, 33, 18, 33, 13, 10, 9, 13, 13, 27, 11, 33, 13};
// Choose one of the four groups, different from the current one
						int start;
						// groups holds four groups of four part ids, one id per column, with group
						// g at indexes 4g to 4g+3.
						do {
							// start is 0, 4, 8 or 12, the start of a group of four. Only the group's
							// first value is compared with trackParts[0], so a group with the same
							// first value as the current one is drawn again.
							start = this.engine.randomBelow(4) << 2;
						} while (this.trackParts[0] == groups[start]);
						// start runs through the chosen group, so trackParts[i] = groups[4g + i].
						for (int i = 0; i < 4; i++) {
							this.trackParts[i] = groups[start++];
						}
						writeSong(true);
						// This replaces the end time writeSong stored, so the next group starts 7
						// to 8 seconds later.
						bonusCounter = engine.randomInRange(7000, 8000);
					}
				}
			} else {
// Handle the point where the animation step reaches the target
				if (this.animStep >= this.bonusCounter && this.bonusCounter > 0) {
					if (this.bonusPending) {
// Bonus-pending handling
						if (this.animating) {
// If already animating, reset animation step to zero
							this.animStep = 0;
						} else {
// Otherwise clear the load state, disable pending mode, then reset animation
							this.engine.platform.loadState = 0;
							this.bonusPending = false;

							this.animStep = 0;
						}
					} else {

						this.engine.platform.loadState = 0;
					}
				}
			}
		}

		// Update the progress meter in phase 14
		if (this.state.screenId != 10 && this.state.screenId == 14 && this.bonusTimer.top == 2) {
			ProgressMeter meter = this.bonusTimer;
			FontRenderer eng = this.engine;
			{
				{
					// slotX[selected] is left scaled from 0..300 to 0..61 and kept within 2..61:
					// left 150 gives 30 and left 0 gives 2.
					int scaled = meter.left * 61 / 300;
					meter.slotX[meter.selected] = FontRenderer.max(
							FontRenderer.min(scaled, 61), 2);
					// count starts each frame at 294, the value meaning no note is in reach; the
					// scan below raises it when a note is close.
					meter.count = 294;
					meter.dirty = false;
					// Entries from gap to hoverIndex are the note times in ms that writeSong
					// built; entries already hit are negative.
					int from = meter.gap;
					int to = meter.hoverIndex;
					look:
					while (from < to) {
						meter.phase = from++;
						int x;
						if ((x = meter.xTable[meter.phase]) < 0) {
							continue;
						}
						// No judging happens during the first 1000 ms of animStep.
						if (this.animStep < 1000) {
							break;
						}
						// yTable of 2 or more marks the middle or last entry of a held note, so
						// dirty means the scan stopped inside a hold.
						boolean hit = meter.yTable[meter.phase] >= 2;
						meter.locked = !meter.dirty && hit;
						meter.dirty = hit;
						int dist;
						// dist is the distance to the note in 20 ms units. Within 10 means the
						// note lies less than 220 ms from animStep and count becomes 297; a note
						// at 1100 with animStep 1000 gives dist 5.
						if (FontRenderer.abs((dist = (x - this.animStep) / 20)) <= 10) {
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
						// A note still ahead and out of reach ends the scan with count 294.
						if (x > this.animStep) {
							meter.count = 294;
							break look;
						}
						// A passed note is skipped when it is a hold middle, lies below level, or
						// lies further back than the window before last frame's animStep;
						// otherwise it was missed and hitResult becomes 293. With currentIndex
						// 800, a note at 500 gives -15 + 10 = -5 and is skipped, while one at 700
						// gives 5.
						if (meter.yTable[meter.phase] == 2 || x < meter.level || (dist = (x - this.currentIndex)
								/ 20 + 10) < 0) {
							continue;
						}
						this.hitResult = 293;
					}
					// The meter stays active only while isHeld(1024 | 16) holds and the last
					// scanned entry had yTable >= 2.
					if (!eng.isHeld(1024 | 16) || !meter.dirty) {
						meter.active = false;
					}
					// The meter's animations advance only while this state-2 update runs.
					eng.animations.advance(delta);
				}
			}
		}

		// Update the hinter while it is active
		{
			GlyphHinter h = this.state;
			int stepAmount = delta;
			{
				// Mode 0 leaves the hinter idle; modes 1 and 2 run a screen's opening, mode 4
				// accepts input and mode 8 closes the screen.
				if (h.mode != 0) {
					// Long frames are capped at 100, so item animations and scrollTime move by
					// at most 100 per frame.
					if (stepAmount > 100) {
						stepAmount = 100;
					}
					h.timeStep = stepAmount;
					// Mode 1 becomes 2 with a zero time step, so the first frame of a screen moves
					// no item timers.
					if (h.mode == 1) {
						h.timeStep = 0;
						h.mode = 2;
					}
					// fast is 1 in mode 4 on a frame with any new press, and then every item with
					// a behaviour sees the input bits.
					int fast = h.mode == 4 && h.context.engine.pressedKeys != 0 ? 1 : 0;
					int mask;
					// While accepted, mask stays 0 and no input bits reach applyFlags.
					if (h.accepted) {
						mask = 0;
					} else {

						// Bits 1 to 32 come from presses this frame (pressedKeys). Bits 256 and 512
						// come from held keys (heldKeys), so they are set on every frame the key
						// is down.
						int bits = 0;
						int engineFlags = h.context.engine.pressedKeys;
						int engineBits = h.context.engine.heldKeys;
						if ((engineFlags & h.selectKeys) != 0) {
							bits = 1;
						}
						if ((engineFlags & h.backKeys) != 0) {
							bits |= 2;
						}
						if ((engineFlags & h.downKeys) != 0) {
							bits |= 4;
						}
						if ((engineFlags & h.upKeys) != 0) {
							bits |= 8;
						}
						if ((engineFlags & h.rightKeys) != 0) {
							bits |= 16;
						}
						if ((engineFlags & h.leftKeys) != 0) {
							bits |= 32;
						}
						if ((engineBits & h.downKeys) != 0) {
							bits |= 512;
						}
						if ((engineBits & h.upKeys) != 0) {
							bits |= 256;
						}
						mask = bits;

					}
					// pending is counted again from zero over this frame's item pass.
					h.pending = 0;
					for (int idx = 0; idx < h.itemCount; idx++) {
						ShapeData item;

						// Items with both bits 2 and 4 set are skipped entirely; the handlers use
						// state |= 6 to remove an item for the whole screen.
						if (((item = h.items[idx]).state & 6) != 6) {
							// Buttons of types 1 and 2 carry status bit 4 only while input is not
							// held by accepted, and only on screens with screenFlags bit 4; paint
							// requires that bit to draw them.
							if (item.type == 1 || item.type == 2) {
								if (h.accepted) {
									item.status &= ~4;
								} else {
									item.status |= 4;
								}
							}

							// EVENT_ITEM_UPDATE reaches each remaining item before its own
							// processing, so a handler can hide it or change its frame first.
							h.context.onScreenEvent(h.screenId, idx, 1);

							// State bit 16, set by handlers after changing a frame or resource,
							// asks for one alignItem call.
							if ((item.state & 16) == 16) {
								item.state &= ~16;
								h.alignItem(item);

							}

							// The type 7 marker follows the cursor: it shows only in mode 4 with a
							// cursor, and only while state bit 2 is clear.
							if (item.type == 7) {
								if (h.mode == 4 && h.cursor > -1 && (item.state & 2) == 0) {
									item.state &= ~4;
								} else {
									item.state |= 4;
								}
							}

							if ((item.status & 4) == 4 && (h.screenFlags & 4) == 0) {
								item.status &= ~4;

							}

							if ((item.layout & 4) == 4) {
								item.fadeStep += h.timeStep;
								// The remainder carries over, so timing does not drift. frame
								// moves at most one step per frame and wraps to 0 at frameCount. With
								// fadeLevel 120 and a step of 50, frame advances on frames 3, 5 and
								// 8.
								if (item.fadeStep > item.fadeLevel) {
									item.fadeStep -= item.fadeLevel;
									item.frame++;
									if (item.frame >= item.frameCount) {
										item.frame = 0;

									}
								}
							}

							// Only visible items are processed, and type 3 items never get the
							// input bits.
							if ((item.state & 4) != 4) {
								if ((fast != 0 || (item.behavior & 768) != 0) && item.behavior != 0 && item.type != 3) {
									h.applyFlags(idx, mask, 0);

								}
								h.processItem(idx);

							}
						}
					}

					ShapeData item;
					// The cursor item gets the input bits once more after the loop when a key was
					// pressed in mode 4.
					if (fast != 0 && h.cursor > -1 && h.mode != 8 && (item = h.items[h.cursor]).behavior != 0) {
						h.applyFlags(h.cursor, mask, 0);

					}

					// scrollTime counts down to 0. paint lifts cursor-anchored items by
					// scrollTime*scrollOffset/250.
					h.scrollTime -= h.timeStep;
					if (h.scrollTime < 0) {
						h.scrollTime = 0;

					}
					// EVENT_FRAME reaches item 0 only in mode 4, so the screens' frame logic
					// pauses while a screen opens or closes.
					if (h.mode == 4) {
						h.context.onScreenEvent(h.screenId, 0, 8);

					}
					// pending is reset before the item loop, so only a positive count from this
					// frame's processing keeps the current mode.
					if (h.pending <= 0) {
						// With nothing pending after an opening, screens with screenFlags bit 1
						// pass straight to nextScreen; the others enter mode 4 with the cursor at
						// 0.
						if (h.mode == 2) {
							if ((h.screenFlags & 1) == 1) {
								h.beginPhase(h.nextScreen);

							} else {
								h.mode = 4;
								h.moveCursor(0);

							}
						} else if (h.mode == 8) {
							{
								int result;
								if (h.mode != 0) {
									// On close, the pending item's value is stored at its variable
									// index. Glyphs 0..129 (all frameCount frames) and entries 140..950
									// are then released unless layout bit 2 is set.
									if (h.chosenItem > -1) {
										ShapeData last = h.items[h.chosenItem];
										h.context.settings[last.variable] = last.value;

									}
									for (int slot = 0; slot < h.itemCount; slot++) {
										ShapeData sh;
										if ((sh = h.items[slot]).resource >= 0 && sh.resource <= 129) {
											if ((sh.layout & 2) == 0) {
												for (int part = 0; part < sh.frameCount; part++) {
													h.context.engine.releaseGlyph(sh.resource + part);

												}
											}
										} else if (sh.resource >= 140 && sh.resource < 951 && (sh.layout & 2) == 0) {
											h.context.engine.clearBlocks(sh.resource);

										}
									}
									// EVENT_CLOSE reaches item 0 after the items' glyphs and
									// blocks have been released.
									h.context.onScreenEvent(h.screenId, 0, 16);

									// With a negative nextScreen the hinter goes to mode 0 and no
									// layout pass runs.
									if (h.nextScreen < 0 || h.mode == 0) {
										h.mode = 0;
										result = 0;
									} else {
										result = 1;
									}
								} else {
									result = 1;
								}
								if (result != 0) {
									// layoutPass is given nextScreen to build the next screen's
									// items.
									h.layoutPass(h.nextScreen);

								}
							}
						}
					}
				}
			}
		}
		// From the frame settings[15] is 1, advanceFrame returns false.
		if (settings[15] == 1) {
			running = false;

		}
		return running;

	}

	/**
	 * Draws one frame: the club scene when the screen uses it, then every hinter item in index
	 * order with its draw events, then event 32 to item 0. An item's kind decides its drawing:
	 * state bit 1 fills a box, resources 0 to 129 are sprites, resources 140 to 954 are text
	 * blocks, and type 10 is a paragraph spread over several blocks.
	 */
	public final void paint() {
		{
			// The clubScene draws under the hinter in phase 5, and in phase 10 unless combat is in phase
			// 3 with barA at or below 0.
			if (this.state.screenId == 5 || this.state.screenId == 10 && (this.combat.phase != 3 || this.combat.barA > 0)) {
				{
					this.clubScene.render(this.engine);

				}
			}
			{
				GlyphHinter h = this.state;
				{
					// clipNarrowed starts clear on each paint; handlers set it after clipping so
					// the next item resets the clip.
					h.clipNarrowed = false;
					// state.running is set only while screen 1 switches the text column, and
					// nothing below is drawn while it is true.
					if (!h.running) {
						// The clip is reset before the screen is cleared.
						h.context.engine.clipRect(0, 0, 0, 0);

						// screenFlags bit 2 clears the whole screen to clearColor through the
						// platform's Graphics directly.
						if ((h.screenFlags & 2) == 2) {
							FontRenderer eng = h.context.engine;
							int color = h.clearColor;

							{
								ScreenRenderer screen = eng.platform;
								screen.g.setColor(color);
								screen.g.setClip(0, 0, screen.width, screen.height);
								screen.g.fillRect(0, 0, screen.width, screen.height);
							}
						}
						{
							for (int index = 0; index < h.itemCount; index++) {
								ShapeData item = h.items[index];

								// An item drawn with status bit 8 narrows the clip to its box, so
								// the next item resets it first.
								if (h.clipNarrowed) {
									{
										h.context.engine.clipRect(0, 0, 0, 0);
										h.clipNarrowed = false;
									}
								}
								// Items with state bit 8 set and bit 16 clear are not drawn. Bit 16
								// is cleared here and remembered in flagged, so alignItem still
								// runs.
								if ((item.state & 24) != 8) {
									{
										int flagged = (item.state & 16) == 16 ? 1 : 0;
										item.state &= ~16;
										// Kinds 8 and 9 show only while scrollFlags bit 1 or bit 2
										// is set. A type 10 item rewrites those bits later in this
										// pass: 1 when it starts past its first line, 2 when lines
										// were cut off. Items drawn before it therefore see last
										// frame's flags.
										if (item.type == 8) {
											item.state |= 4;
											if ((h.scrollFlags & 1) == 1) {
												item.state &= ~4;
											}
										} else if (item.type == 9) {
											item.state |= 4;
											if ((h.scrollFlags & 2) == 2) {
												item.state &= ~4;
											}
										}
										// Type 7 items are placed around the cursor item on each
										// paint; with no cursor they are not drawn.
										if (item.type == 7) {
											if (h.cursor <= -1) {
												continue;
											}
											{
												ShapeData ref;
												// A cursor item with status bit 1 hides the marker.
												if (((ref = h.items[h.cursor]).status & 1) == 1) {
													item.state |= 4;
												} else {
													// savedAnchor bit 8 places the marker left of the
													// cursor item and bit 32 right of it, with bit 64
													// moving it inside that edge; otherwise it is
													// centred. With the cursor at drawX 50 and width
													// 100, a centred 20-wide marker gets x 90.
													if ((item.savedAnchor & 8) == 8) {
														if ((item.savedAnchor & 64) == 64) {
															item.x = (short) (ref.drawX - item.marginX);
														} else {
															item.x = (short) (ref.drawX - (item.marginX
																	+ item.width));
														}
													} else if ((item.savedAnchor & 32) == 32) {
														if ((item.savedAnchor & 64) == 64) {
															item.x = (short) (ref.drawX + item.marginX
																	- item.width);
														} else {
															item.x = (short) (ref.drawX + ref.width + item.marginX);
														}
													} else {
														item.x = (short) (ref.drawX + (ref.width
																>> 1) - (item.width >> 1));
													}
													// Vertically, bit 1 aligns with the top plus
													// marginY, bit 4 goes below the item, and otherwise
													// the centres line up, shifted by marginY.
													if ((item.savedAnchor & 1) == 1) {
														item.y = (short) (ref.drawY + item.marginY);
													} else if ((item.savedAnchor & 4) == 4) {
														item.y = (short) (ref.drawY + ref.height + item.marginY);
													} else {
														item.y = (short) (ref.drawY + (ref.height
																>> 1) - ((item.height >> 1) - item.marginY));
													}
													// Lifts the item while scrollTime runs down;
													// scrollTime 250 with scrollOffset 12 lifts it by 12.
													item.y -= h.scrollTime * h.scrollOffset / 250;
													// fromY follows y only while fromX lies outside
													// [0, screenWidth).
													if (item.fromX < 0 || item.fromX >= h.screenWidth) {
														item.fromY = item.y;
													}
												}
											}
										}
										if ((item.state & 4) != 4) {
											// State bit 1 draws a filled box spanning x..fromX and
											// y..fromY inclusive, so x 10 with fromX 19 is 10
											// wide.
											if ((item.state & 1) == 1) {
												{
													h.context.onScreenEvent(h.screenId, index, 1024);
													h.context.engine.fillBox(item.x, item.y, item.fromX - item.x + 1, item.fromY - item.y + 1, 0, item.color);
												}
											} else if (item.resource >= 0 && item.resource <= 129) {
												{
													// Buttons without status bit 4 are not drawn;
													// advanceFrame sets that bit only while input is not
													// accepted.
													if ((item.type == 1 || item.type == 2) && (item.status & 4) == 0) {
														continue;
													}
													if (flagged != 0) {
														h.alignItem(item);

													}
													// Status bit 1 hides the sprite after it has been
													// aligned.
													if ((item.status & 1) == 1) {
														continue;
													}
													// Status bit 8 clips drawing to the item box; an
													// empty box or a rejected clip skips the item.
													if ((item.status & 8) == 8) {
														h.clipNarrowed = true;
														if (item.width == 0 || item.height == 0 || !h.context.engine.clipRect(item.drawX, item.drawY, item.width, item.height)) {
															continue;
														}
													}
													// EVENT_ITEM_DRAW lets a handler move drawX or
													// narrow the clip just before the sprite is drawn.
													h.context.onScreenEvent(h.screenId, index, 1024);
													if ((item.state & 16) == 16) {
														h.alignItem(item);
														item.state &= ~16;
													}
													// Multi-frame items with behavior bit 16384 clear
													// draw one sprite shifted left by frame*width, so
													// frame `frame` lines up with the box. Otherwise
													// sprite resource+frame is drawn.
													if (item.frameCount > 1 && (item.behavior & 16384) == 0) {
														h.auxValue0 = item.resource;
														h.auxValue1 = (short) (item.drawX - item.frame * item.width);
														h.auxValue2 = item.drawY;
													} else {
														h.auxValue0 = (short) (item.resource + item.frame);
														h.auxValue1 = item.drawX;
														h.auxValue2 = item.drawY;
													}
													h.context.engine.drawGlyphAligned(h.auxValue0, h.auxValue1, h.auxValue2, item.param, 9, false);
													// Layout bit 8 with status bit 2 outlines the item
													// twice in focusColor, the second frame one pixel
													// inside the first.
													if ((item.layout & 8) == 8 && (item.status & 2) == 2) {
														h.context.engine.drawFrame(item.drawX, item.drawY, item.drawX + item.width - 1, item.drawY + item.height - 1, h.focusColor);
														h.context.engine.drawFrame(item.drawX + 1, item.drawY + 1, item.drawX + item.width - 2, item.drawY + item.height - 2, h.focusColor);
													}
													// Layout bit 1 draws the sprite once: it is
													// released and the item hidden right after.
													if ((item.layout & 1) == 1) {
														h.context.engine.releaseGlyph(item.resource);
														item.state |= 4;
													}
												}
											} else if (item.resource >= 140 && item.resource <= 140 + 814) {
												{
													// Resources 140 to 954 are text blocks, and buttons
													// follow the same status bit 4 rule as sprites.
													if ((item.type == 1 || item.type == 2) && (item.status & 4) == 0) {
														continue;
													}
													{
														// disabledFont wins when state bit 2 is set, then
														// focusFont when status bit 2 is set. A changed font
														// forces alignItem.
														short oldFont = item.activeFont;
														if ((item.state & 2) == 2) {
															item.activeFont = h.disabledFont;
														} else if ((item.status & 2) == 2) {
															item.activeFont = h.focusFont;
														} else {
															item.activeFont = item.font;
														}
														h.context.engine.setFont(item.activeFont);
														int changedStyle;
														if ((changedStyle = flagged | (item.activeFont != oldFont ? 1 : 0)) != 0) {
															h.alignItem(item);
														}
													}
													if (item.type == 10) {
														{
															// auxValue0 counts the paragraph's blocks from 0 to
															// frameCount - 1, auxValue1 and auxValue2 hold the
															// pen position, and auxInt the colour.
															h.auxValue0 = 0;
															h.auxValue1 = item.x;
															h.auxValue2 = item.y;
															h.auxInt = h.itemColor(item);
															int flagsOut = 0;
															// flagsOut bit 1 records that the paragraph is
															// scrolled past its first line.
															if (item.frame > 0) {
																flagsOut = 1;
															}
															int drawn = 0;
															int charPos = 0;
															// Each line advances by the font size plus marginY.
															short lineHeight = (short) (h.context.engine.fontSize + item.marginY);
															// Drawing starts frame lines above the box, and only
															// lines at or below y are drawn, so frame acts
															// as a scroll offset. With a line step of 12 and
															// frame 2, drawing starts 24 higher.
															h.auxValue2 -= lineHeight * item.frame;
															// bottom is only ever lowered here, to
															// footerTop.
															if (h.footerTop < h.bottom) {
																h.bottom = h.footerTop;
															}
															h.context.onScreenEvent(h.screenId, index, 1024);
															if ((item.state & 16) == 16) {
																h.alignItem(item);
																item.state &= ~16;
															}
															// Each pass draws one wrapped line. The wrap calls
															// return where the next line starts, or -1 when the
															// block is used up, and the next block then starts
															// at position 0.
															for (; h.auxValue0 < item.frameCount; ) {
																byte[] bytes = h.context.engine.blocks[item.resource + h.auxValue0];
																// A block with slotInfo bit 128 is replaced by block
																// 952. First onScreenEvent 128 runs while frame
																// temporarily holds the block's position in the
																// item.
																if ((h.context.engine.slotInfo[item.resource + h.auxValue0] & 128) == 128) {
																	byte savedFrame = item.frame;
																	item.frame = (byte) h.auxValue0;
																	h.context.onScreenEvent(h.screenId, index, 128);
																	item.frame = savedFrame;
																	bytes = h.context.engine.blocks[951 + 1];
																}
																// TextUtil.isReady selects the Unicode path, which
																// decodes the block as UTF-8 and wraps chars;
																// otherwise bytes are wrapped into scratch block
																// 953.
																if (TextUtil.isReady()) {
																	char[] lineChars = new char[256];
																	charPos = h.context.engine.wrapChars(TextUtil.decodeUtf8(bytes), charPos, lineChars, item.width, h.context.engine.currentFont);
																	// Lines above the box top are wrapped but not drawn,
																	// so scrolled lines still consume their text.
																	if (h.auxValue2 >= item.y) {
																		if ((item.anchor & 48) != 0) {
																			{
																				int charLen = ScreenRenderer.charStringLength(lineChars, 0);
																				int measured = TextUtil.measureWidth(lineChars, 0, charLen);
																				// Flag 32 right-aligns the line at x; otherwise
																				// flag 16 centers it on x.
																				if ((item.anchor & 32) == 32) {
																					h.auxValue1 = (short) (item.x - measured);
																				} else {
																					h.auxValue1 = (short) (item.x - (measured
																							>> 1));
																				}
																			}
																		}
																		FontRenderer eng = h.context.engine;
																		short x = h.auxValue1;
																		int extent = h.auxInt;
																		{
																			int y = h.auxValue2;
																			{
																				if (TextUtil.screenId == 20 || TextUtil.screenId == 21) {
																					y -= 10;
																				}
																				eng.drawChars(lineChars, x, y, eng.currentFont, extent, 9, 0, true);
																			}
																		}
																	}
																} else {
																	charPos = h.context.engine.wrapBytes(bytes, charPos, h.context.engine.blocks[951 + 2], item.width, h.context.engine.currentFont);
																	if (h.auxValue2 >= item.y) {
																		if ((item.anchor & 48) != 0) {
																			int measuredBytes = h.context.engine.measureBytes(h.context.engine.blocks[951 + 2], 0);
																			if ((item.anchor & 32) == 32) {
																				h.auxValue1 = (short) (item.x - measuredBytes);
																			} else {
																				h.auxValue1 = (short) (item.x - (measuredBytes
																						>> 1));
																			}
																		}
																		h.context.engine.drawTextWrapped(951 + 2, h.auxValue1, h.auxValue2, h.auxInt, item.param, 9, 0);
																	}
																}
																h.auxValue2 += lineHeight;
																drawn++;
																if (charPos == -1) {
																	h.auxValue0++;
																	charPos = 0;
																}
																// Stops before a line would reach bottom; flag
																// 2 then records that blocks remained.
																if (h.auxValue2 + lineHeight >= h.bottom) {

																	if (h.auxValue0 < item.frameCount) {
																		flagsOut |= 2;
																	}
																	break;
																}
															}
															// The number of lines drawn this pass is stored just
															// past inputLength in the hinter's inputBuffer.
															h.inputBuffer[h.inputLength + 1] = (byte) drawn;
															h.scrollFlags = flagsOut;
														}
													} else {
														// Other text items draw the single block resource +
														// frame.
														h.auxValue0 = (short) (item.resource + item.frame);
														// A block flagged with slotInfo bit 128 is formatted
														// into block 952 by the handler's event 128, and
														// block 952 is drawn in its place.
														if ((h.context.engine.slotInfo[h.auxValue0] & 128) == 128) {
															h.context.onScreenEvent(h.screenId, index, 128);
															h.alignItem(item);
															h.auxValue0 = (short) (951 + 1);
														}
														// Status bit 1 hides the text after it has been
														// formatted.
														if ((item.status & 1) == 1) {
															continue;
														}
														h.context.onScreenEvent(h.screenId, index, 1024);
														if ((item.state & 16) == 16) {
															h.alignItem(item);
															item.state &= ~16;
														}
														if ((item.type == 1 || item.type == 2) && item.image > -1) {
															ImageFrame glyph = h.context.engine.getGlyph(item.image);
															// Centers the background glyph on the box. >> binds
															// looser than -, so the difference is halved:
															// frameWidth 50 and width 40 give sx = drawX
															// - 5.
															int sx = item.drawX - (glyph.frameWidth - item.width >> 1);
															int sy = item.drawY - (glyph.frameHeight - item.height >> 1);
															h.context.engine.drawGlyphAligned(item.image, sx, sy + 1, item.param, 9, false);
														}
														// Text is drawn at the aligned position in the
														// item's colour.
														h.auxValue1 = item.drawX;
														h.auxValue2 = item.drawY;
														h.auxInt = h.itemColor(item);
														// Only with anchor bit 128 are anchor and width
														// passed on; otherwise the fixed mode 9 is used.
														if ((item.anchor & 128) == 0) {
															h.context.engine.drawTextWrapped(h.auxValue0, h.auxValue1, h.auxValue2, h.auxInt, item.param, 9, 0);
														} else {
															h.context.engine.drawTextWrapped(h.auxValue0, h.auxValue1, h.auxValue2, h.auxInt, item.param, item.anchor, item.width);
														}
													}
												}
											}
											// EVENT_ITEM_DRAWN lets handlers draw overlays on top
											// of the item.
											h.context.onScreenEvent(h.screenId, index, 2);
										}
									}
								}
							}
							// Event 32 reaches item 0 once, after every item is drawn.
							h.context.onScreenEvent(h.screenId, 0, 32);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a key code into its input bit by the first matching row of the pairs table and queues
	 * it as a press or a release; a code with no row queues nothing. For example, code 50 maps to
	 * bit 128.
	 */
	public final void setLayerBit(int layer, boolean on) {
		FontRenderer eng = this.engine;
		{
			int bitValue = 0;
			// Only the first pending rows are searched, 32 as set in initialize(main).
			for (int row = 0; row < eng.platform.pending; row++) {
				if (eng.platform.pairs[row][0] == layer) {
					bitValue = eng.platform.pairs[row][1];

					break;
				}
			}
			// Presses go to queuedPresses and releases to queuedReleases; neither changes the held flags until
			// the next advanceFrame folds them in.
			if (on) {
				eng.queuedPresses |= bitValue;

			} else {
				eng.queuedReleases |= bitValue;

			}
		}
	}

	/**
	 * Records whether a song was pending or loading, except on screen 9, then stops the song and
	 * clears keys. resume() hands the recorded flag to advanceFrame as exitRequested.
	 */
	public final void suspend() {
		// Lock input unless in phase 9
		inputLocked = (bonusPending || engine.platform.loadState == 2) && state.screenId != 9;

		// Reset state
		reset();
		// Keys are cleared so nothing held before the suspension stays held.
		engine.clearKeys();
	}

	/**
	 * Copies inputLocked into exitRequested; the next advanceFrame then opens screen 9 or, on
	 * screens 4 and 5, rewrites the song.
	 */
	public final void resume() {
		// Store current flags and reset state
		exitRequested = inputLocked;
		{
			engine.clearKeys();
		}
	}

	/**
	 * Polls the platform's load. Outside screen 14, or while its meter is in state 2, and only
	 * with animStep not negative, a finished load restarts animStep and promotes a deferred load
	 * to bonusPending. A negative animStep, as the tutorial sets, holds the song back.
	 */
	public final void resetElapsed() {
		if ((state.screenId != 14 || bonusTimer.top == 2) && animStep >= 0) {
			{
				{
					ScreenRenderer platform = engine.platform;
					{
						// When loading finishes, a deferred loadPending becomes bonusPending and
						// animStep restarts from 0.
						if (platform.finishLoad()) {
							if (loadPending) {
								bonusPending = true;
								loadPending = false;

							}
							animStep = 0;

						}
					}
				}
			}
		}
	}

	/** Dispatches an event of the given type to the item at the given index on the given screen. */
	final void onScreenEvent(int screen, int index, int event) {
        // The item is fetched before the switch, so index must be valid in state.items for every
        // screen and event.
        ShapeData item = this.state.items[index];
        // TextUtil.screenId is set before dispatch, so every handler sees the current screen.
        TextUtil.screenId = screen;
        // Each case is one screen. Most use EVENT_OPEN and EVENT_CLOSE to load and release their
        // resources and to switch the hinter's soundEnabled.
        switch (screen) {
        case 1:
            // Screen 1 chooses the text column kept in settings[1]; template 3's animMask is 0
            // while it is open and 10 once it closes.
            if (event == EVENT_OPEN) {
                this.state.templates[3].animMask = 0;
            } else if (event == EVENT_CLOSE) {
                // setTextColumn runs only when the chosen locale differs, and state.running is true
                // only for the length of that call.
                if (this.engine.textColumn != this.settings[1]) {
                    this.state.running = true;
                    this.engine.setTextColumn(this.settings[1]);
                    this.state.running = false;
                }
                this.state.templates[3].animMask = 10;
                // The chosen column is saved at once.
                this.engine.saveSettings(this.settings, SAVED_SETTINGS);
            } else if (event == EVENT_ITEM_INIT) {
                // The type 3 item shows scratch block 951, refilled from languageNames on each
                // draw.
                if (item.type == 3) {
                    item.resource = 951;
                    // settings[1] of -1 means no locale has been chosen yet, and it gives this
                    // item action 2 instead of -1.
                    if (this.settings[1] == -1) {
                        item.action = 2;
                    } else {
                        item.action = -1;
                    }
                } else if (item.type == 2 && this.settings[1] == -1) {
                    // Before any column is chosen, the type 2 item is removed.
                    item.state |= 6;
                }
            } else if (event == EVENT_ITEM_DRAW && item.resource == 951) {
                // Each value reserves 50 bytes in the 100-byte languageNames, so only values 0 and 1
                // fit.
                int textOffset = item.value * 50;
                // Copies the C string for item.value out of languageNames into block 951, then
                // asks for realignment because the text changed.
                ScreenRenderer.copyCString(this.engine.blocks[951], 0, this.languageNames, textOffset);
                item.state |= 16;
                // Clearing TextUtil.firstRun makes this preselection happen only once.
                if (TextUtil.locale.equals("en") && TextUtil.firstRun) {
                    this.state.cursor = 1;
                    TextUtil.firstRun = false;
                }
            }
            break;
        case 2:
            // Screen 2 jumps at once to the screen stored in settings[0].
            if (event == EVENT_OPEN) {
                this.state.step(this.settings[0]);
            }
            break;
        case 3:
            // The DisclaimerScreen is created on the first screen 3 event while TextUtil.checked
            // is false, and dropped once that flag is set.
            if (!TextUtil.checked && this.disclaimer == null) {
                this.disclaimer = new DisclaimerScreen(this.engine.textColumn, this.engine.platform.midlet.display,
                        new DisplayRestorer(this));
            } else if (TextUtil.checked) {
                this.disclaimer = null;
            }
            // Opening screen 3 sets up the scene with one dancer; delay becomes 1000 times tempo,
            // 60000.
            if (event == EVENT_OPEN) {
                this.trackIndex = 0;
                this.clubScene.setup(this.engine, 2, 0);
                this.clubScene.tempo = 60;
                this.clubScene.delay = 1000 * this.clubScene.tempo;
                this.clubScene.addDancer(this.trackIndex);
            } else if (event == EVENT_CLOSE) {
                // Sound follows settings[5] again when screen 3 closes.
                this.engine.soundEnabled = this.settings[5] == 1;
            }
            break;
        case 4:
            if (event == EVENT_OPEN) {
                // Screen 4 plays part 13 in all four columns; the fixed 15000 ms deadline replaces
                // the end time writeSong computed.
                for (int slot = 0; slot < 4; slot++) {
                    this.trackParts[slot] = 13;
                }
                this.writeSong(true);
                this.bonusCounter = 15000;
            } else if (event == EVENT_ITEM_INIT) {
                // Item resource 4 is given no frames.
                if (item.resource == 4) {
                    item.frameCount = 0;
                }
            }
            break;
        case 5:
            // Screen 5 starts with the deadline at 0, so advanceFrame picks a new random group as
            // soon as bonusPending is set.
            if (event == EVENT_OPEN) {
                this.bonusCounter = 0;
                this.musicPending = false;
            } else if (event == EVENT_CLOSE) {
                // Closing stops the song and the scene.
                this.reset();
                this.clubScene.stop();
            } else if (event == EVENT_ITEM_UPDATE) {
                // Resource 143 also drives the scene on each update, so the scene runs only while
                // that item is on screen.
                if (item.resource == 143) {
                    if (this.state.mode == 4) {
                        // For the first 1000 of accumulator, the item neither blinks nor accepts the
                        // key. Any mode other than 4 restarts that wait.
                        if (this.accumulator > 1000) {
                            // blink every half second
                            if (this.accumulator / 500 % 2 == 0) {
                                item.state &= ~4;
                            } else {
                                item.state |= 4;
                            }
                            // Any new press leaves for screen 6.
                            if (this.engine.isPressed(-1)) {
                                this.reset();
                                this.state.step(6);
                            }
                        }
                    } else {
                        this.accumulator = 0;
                    }
                    this.clubScene.advance(this.state.timeStep);
                    // A queued dancer is added only when stepWalk reports true; the scene then
                    // gets a random level 0..5 and a zero-time advance.
                    if (this.musicPending && this.clubScene.stepWalk()) {
                        for (int remaining = 1; remaining-- > 0;) {
                            this.clubScene.addDancer(this.trackIndex);
                        }
                        this.clubScene.applyLevel(this.engine.randomBelow(6));
                        this.clubScene.advance(0);
                        this.musicPending = false;
                    }
                }
            }
            break;
        case 6:
            if (event == EVENT_OPEN) {
                // Screen 6 preloads text groups.
                this.engine.loadGroup(10);
                this.engine.loadGroup(12);
                this.engine.loadGroup(102);
                this.engine.loadGroup(222);
                this.engine.loadGroup(TRACK_NAMES);
            }
            break;
        case 7:
            // Screen 7 is the look editor.
            this.handleLookEditor(index, event);
            break;
        case 8:
            // A true result from handleTutorial means the event was handled, and the
            // screen-specific code is skipped.
            if (!this.handleTutorial(screen, index, event)) {
                // Screen 8 shows units as type 3 items whose value is the unit index; settings[10]
                // holds the unit under the cursor.
                if (event == EVENT_OPEN) {
                    this.state.soundEnabled = true;
                    this.cheatProgress = 0;
                    if (this.settings[10] == -1) {
                        this.settings[10] = 0;
                    }
                    if (this.settings[11] <= -1) {
                        this.settings[10] = 0;
                    }
                    // Tile 24 holds the icon drawn beside units that are open and still have a
                    // cost.
                    this.engine.loadTile(24);
                    this.palette.show(this.engine, this.settings[7], this.settings[8], this.settings[9]);
                } else if (event == EVENT_CLOSE) {
                    this.engine.releaseGlyph(24);
                    this.state.soundEnabled = false;
                    this.palette.hide(this.engine);
                } else if (event == EVENT_ITEM_INIT) {
                    // A unit whose rank is above careerRank shows resource 158, and one marked
                    // done (hitPoints bit 2) shows 157.
                    if (item.type == 3) {
                        int unit = item.value;
                        if (this.roster.careerRank < this.slots[unit].rank) {
                            item.resource = 158;
                        } else if ((this.slots[unit].hitPoints & 2) == 2) {
                            item.resource = 157;
                        }
                    }
                } else if (event == 4096) {
                    // Event 4096 restores the saved first row and cursor when a cursor was saved.
                    if (this.settings[12] > -1) {
                        this.state.advanceTo(this.settings[11], this.settings[12]);
                    }
                } else if (event == EVENT_FRAME) {
                    // The frame handler keeps settings[10] in step with the cursor item's value,
                    // and every press is also offered to the key sequence in drain().
                    ShapeData selected = this.state.items[this.state.cursor];
                    this.settings[10] = selected.value;
                    if (this.engine.isPressed(-1)) {
                        this.drain();
                    }
                } else if (event == EVENT_ITEM_UPDATE) {
                    int unit;
                    // The type 1 button hides for locked or done units.
                    if (item.type == 1) {
                        unit = this.settings[10];
                        if (this.roster.careerRank >= this.slots[unit].rank
                                && (this.slots[unit].hitPoints & 2) != 2) {
                            item.state &= ~4;
                        } else {
                            item.state |= 4;
                        }
                    } else if (item.resource == 12) {
                        // Units 0 and 1 never show a message here.
                        if ((unit = this.settings[10]) == 0 || unit == 1) {
                            item.state |= 4;
                        } else if (this.roster.activeCount == 0) {
                            if ((this.slots[unit].hitPoints & 4) == 4) {
                                if ((item.state & 4) == 4) {
                                    item.timer = 0;
                                    this.engine.ensureLoaded(885);
                                    this.start(885, -1);
                                    item.state &= ~4;
                                } else if (!this.engine.isPressed(1040)) {
                                    this.updateScroll();
                                } else if (this.advance()) {
                                    // XOR with 4 clears the request once the message is read.
                                    this.slots[unit].hitPoints ^= 4;
                                    item.state |= 4;
                                    this.engine.clearBlocks(885);
                                }
                            }
                        } else if ((this.slots[unit].hitPoints & 4) == 4) {
                            if ((item.state & 4) == 4) {
                                item.timer = 0;
                                this.showTierMessage(unit);
                                // The item keeps baseY in value and the gap down to activeIndex
                                // in variable as a byte, so the release below can rebuild activeIndex
                                // as value - variable. For example, value 900 and activeIndex 885 give
                                // variable 15 and a release of 885. The gap must stay within
                                // -128..127, or the cast wraps and the rebuilt id is wrong.
                                item.value = this.baseY;
                                item.variable = (byte) (item.value - this.activeIndex);
                                item.state &= ~4;
                            } else if (!this.engine.isPressed(1040)) {
                                this.updateScroll();
                            } else if (this.advance()) {
                                // XOR 12 clears bit 4 and sets bit 8 when bit 8 was clear: 4
                                // becomes 8, marking the message as seen.
                                this.slots[unit].hitPoints ^= 12;
                                item.state |= 4;
                                // This rebuilds the id stored at 298/299. The message shown there
                                // was loaded under activeIndex, so that is the id released here.
                                this.engine.clearBlocks(item.value
                                        - item.variable);
                                this.roster.writeState(this.engine, this.slots);
                            }
                        } else if ((this.slots[unit].hitPoints & 16) == 16) {
                            if ((item.state & 4) == 4) {
                                item.timer = 0;
                                item.state &= ~4;
                                this.showRankMessage(unit);
                                item.value = this.baseY;
                                // Same value/variable pairing as 298/299, so the release at 322 can
                                // recover activeIndex.
                                item.variable = (byte) (item.value - this.activeIndex);
                            } else if (!this.engine.isPressed(1040)) {
                                this.updateScroll();
                            } else if (this.advance()) {
                                // XOR 48 likewise turns bit 16 into bit 32.
                                this.slots[unit].hitPoints ^= 48;
                                item.state |= 4;
                                this.engine.clearBlocks(item.value
                                        - item.variable);
                                // Unit 10 moves the request to unit 0's bits; other units move the
                                // cursor on, back two when the next unit is locked or one further
                                // when it is done. From unit 5, a locked unit 6 gives 4 and a done
                                // unit 6 gives 7.
                                if (unit == 10) {
                                    this.slots[0].hitPoints &= ~20;
                                    this.slots[0].hitPoints |= 40;
                                } else {
                                    unit++;
                                    if (this.roster.careerRank < this.slots[unit].rank) {
                                        unit -= 2;
                                    } else if ((this.slots[unit].hitPoints & 3) != 0) {
                                        unit++;
                                    }
                                    this.settings[10] = unit;
                                }
                                this.roster.writeState(this.engine, this.slots);
                            }
                        } else {
                            item.state |= 4;
                        }
                    }
                } else if (event == 128) {
                    // Event 128 fills block 952 from the item's template with the selected unit's
                    // typeId.
                    this.engine.platform.writeIntField(this.engine.blocks[952], this.engine.blocks[item.resource],
                            this.slots[this.settings[10]].typeId);
                } else if (event == EVENT_ITEM_DRAWN) {
                    if (item.type == 3) {
                        int unit = item.value;
                        // The icon shows only in mode 4 for units that are open, not done and
                        // still have a cost.
                        if (this.state.mode == 4
                                && (this.slots[unit].hitPoints & 3) == 0
                                && this.roster.careerRank >= this.slots[unit].rank
                                && this.slots[unit].cost > 0) {
                            int iconX = item.drawX
                                    + item.width + 3;
                            this.engine.drawGlyphFrame(24, 1, 2, iconX,
                                    item.drawY, 9);
                        }
                    }
                    if (item.resource == 12) {
                        this.drawSelectedOption(item.drawX, item.drawY,
                                item.x);
                    }
                } else if (event == EVENT_ITEM_ACTION) {
                    // Choosing the button saves the cursor and sets item.action: 16 for unit 0, 17
                    // for unit 1, 0 to stay and show a message, and 10 to go on.
                    if (item.type == 1) {
                        this.settings[12] = this.state.cursor;
                        this.settings[11] = this.state.firstVisible;
                        this.engine.saveSettings(this.settings, SAVED_SETTINGS);
                        int unit;
                        if ((unit = this.settings[10]) == 0) {
                            item.action = 16;
                            // Unit 0 requests a rank message from careerRank 8 until it was seen
                            // (bit 32), or else a tier message from careerRank 3 until seen (bit
                            // 8).
                            if (this.roster.careerRank >= 8 && (this.slots[unit].hitPoints & 32) == 0) {
                                this.slots[unit].hitPoints |= 16;
                            } else if (this.roster.careerRank >= 3
                                    && (this.slots[unit].hitPoints & 8) == 0) {
                                this.slots[unit].hitPoints |= 4;
                            }
                        } else if (unit == 1) {
                            item.action = 17;
                            if (this.roster.money > 0
                                    && (this.slots[unit].hitPoints & 8) == 0) {
                                this.slots[unit].hitPoints |= 4;
                            }
                        } else if (this.roster.careerRank < this.slots[unit].rank
                                || (this.slots[unit].hitPoints & 18) != 0) {
                            item.action = 0;
                        } else {
                            // With an empty queue, or the first time a unit other than 2 is
                            // chosen, a tier message is requested and the screen stays.
                            if (this.roster.activeCount == 0) {
                                this.slots[unit].hitPoints |= 4;
                                item.action = 0;
                            } else if ((this.slots[unit].hitPoints & 8) != 8
                                    && unit != 2) {
                                this.slots[unit].hitPoints |= 4;
                                item.action = 0;
                            } else {
                                // Only this path persists the units before leaving, and it is the
                                // one that sets action to 10.
                                this.roster.writeState(this.engine, this.slots);
                                item.action = 10;
                            }
                        }
                    }
                }
            }
            break;
        case 9:
            if (event == EVENT_OPEN) {
                // Screen 9 is the menu advanceFrame opens on exitRequested; openedFrom[9] holds
                // the screen it came from.
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
                // Setting resuming when returning to screen 10 or 14 makes screen 10 keep its
                // selection and cursor at 450 instead of resetting them.
                if (this.state.nextScreen == 10) {
                    this.combat.resuming = true;
                } else if (this.state.nextScreen == 14) {
                    this.bonusTimer.visible = true;
                }
            } else if (event == EVENT_ITEM_INIT) {
                // Items are removed by where the menu came from: 195 needs more games enabled, 210
                // needs screen 11 and phase not 2, 384 needs screen 10, 11 or 14, 199 needs screen
                // 10 and no phase 4 tutorial below depth 8, 197 needs screen 10 and 198 needs
                // screen 14.
                if (item.resource == 195) {
                    if (!this.engine.moreGamesEnabled) {
                        item.state |= 6;
                    }
                } else if (item.resource == 210) {
                    if (this.phase == 2
                            || this.state.openedFrom[this.state.screenId] != 11) {
                        item.state |= 6;
                    }
                } else if (item.resource == 384) {
                    if (this.state.openedFrom[this.state.screenId] != 11
                            && this.state.openedFrom[this.state.screenId] != 10
                            && this.state.openedFrom[this.state.screenId] != 14) {
                        item.state |= 6;
                    }
                } else if (item.resource == 199) {
                    if (this.phase == 4 && this.depth < 8
                            || this.state.openedFrom[this.state.screenId] != 10) {
                        item.state |= 6;
                    }
                } else if (item.resource == 197) {
                    if (this.state.openedFrom[this.state.screenId] != 10) {
                        item.state |= 6;
                    }
                } else if (item.resource == 198
                        && this.state.openedFrom[this.state.screenId] != 14) {
                    item.state |= 6;
                }
            } else if (event == EVENT_ITEM_ACTION) {
                // Action 8 clears the roster flags before the screen moves on.
                if (item.action == 8) {
                    this.roster.clearFlags();
                }
            }
            break;
        case 10:
            if (!this.handleTutorial(screen, index, event)) {
                // Screen 10 runs the gig through combat, and the tutorial sees each event first.
                if (event == EVENT_OPEN) {
                    // resuming is set at 408 on return from the overlay. Only a fresh entry
                    // clears entryIndex to -1 and the cursor to 0.
                    if (!this.combat.resuming) {
                        this.entryIndex = -1;
                        this.slotCursor = 0;
                    }
                    // settings[10] is the unit played and controlMask gives the scene extra bits.
                    this.clubScene.setup(this.engine, this.settings[10], this.controlMask);
                    this.palette.show(this.engine, this.settings[7], this.settings[8], this.settings[9]);
                    this.combat.enter(this, this.engine, this.roster, this.settings[10]);
                } else if (event == EVENT_CLOSE) {
                    this.palette.hide(this.engine);
                    this.clubScene.stop();
                    this.combat.leave(this, this.engine);
                } else if (event == EVENT_FRAME) {
                    // combat.update returning false ends the gig and opens results screen 25.
                    if (!this.combat.update(this, this.engine, this.roster, this.state.timeStep)) {
                        this.state.step(25);
                    } else if (this.combat.matchCount > 0) {
                        // Matches are handed to clubScene only once stepWalk reports it ready. matchCount is
                        // left unchanged until then, so nothing is dropped.
                        if (this.clubScene.stepWalk()) {
                            this.combat.resetSlotFlag();
                            for (int match = 0; match < this.combat.matchCount; match++) {
                                int track = this.combat.pickMatch(this, match);
                                this.clubScene.addDancer(track);
                            }
                            this.combat.matchCount = 0;
                            // The scene's level is progress toward limit in steps of 21 percent:
                            // count 30 of limit 40 gives 75 and level 3.
                            int percent = FontRenderer.min(this.combat.count, this.combat.limit)
                                    * 100 / this.combat.limit;
                            this.clubScene.applyLevel(percent / 21);
                        }
                    } else if (this.entryIndex != this.slotCursor) {
                        this.combat.beginAction(this, this.roster, this.slotCursor,
                                this.slotDirection);
                    } else if (this.combat.phase != 4
                            && this.combat.phase != 0) {
                        // isPressed(2572) clears the combat queue and its timers.
                        if (this.engine.isPressed(2572)) {
                            this.combat.queueCount = 0;
                            this.combat.tick = 0;
                            this.combat.delay = 0;
                        }
                        // move the cursor until it reaches the last slot or a free one
                        do {
                            if (this.engine.isPressed(520)) {
                                this.slotCursor--;
                                this.slotDirection = -1;
                                if (this.slotCursor < 0) {
                                    this.slotCursor = this.combat.total - 1;
                                }
                            } else if (this.engine.isPressed(2052)) {
                                this.slotCursor++;
                                this.slotDirection = 1;
                                if (this.slotCursor >= this.combat.total) {
                                    this.slotCursor = 0;
                                }
                            }
                        } while (this.slotCursor != this.combat.lastSlot
                                && this.combat.usedSlots[this.slotCursor] != 0);
                    }
                } else if (event == EVENT_ITEM_INIT) {
                    if (item.resource == 12) {
                        if (this.phase == 0) {
                            this.dropX = 0;
                            this.dropY = 0;
                            item.state &= ~4;
                        }
                    }
                } else if (event == EVENT_ITEM_UPDATE) {
                    // Buttons hide while combat is in phase 4.
                    if (item.type == 2) {
                        if (this.combat.phase == 4) {
                            item.state |= 4;
                        } else {
                            item.state &= ~4;
                        }
                    } else if (item.type == 1) {
                        if (this.combat.phase == 4 || this.combat.queueCount > 0
                                || this.entryIndex == this.combat.lastSlot
                                && this.combat.phase != 3) {
                            item.state |= 4;
                        } else {
                            item.state &= ~4;
                        }
                    } else if (item.resource == 71) {
                        if (this.combat.phase != 3) {
                            this.clubScene.advance(this.state.timeStep);
                        }
                        // glyphWidth is glyph 71's height, which sets how far the board rises.
                        int glyphWidth = this.engine.getGlyphHeight(71);
                        boolean reached;
                        // The target y depends on the phase. Phase 5 targets height -
                        // glyphWidth, and phase 4 targets height - 11. When the board is hidden
                        // with no queue and phase is not 3, the target is exactly height;
                        // otherwise anything above height counts.
                        if (this.combat.phase == 5) {
                            reached = item.y == this.engine.height - glyphWidth;
                        } else if (this.combat.phase == 4) {
                            reached = item.y == this.engine.height - 1 - 10;
                            item.state &= ~4;
                        } else if (!this.combat.usedThisTurn) {
                            if (this.combat.phase != 3 && this.combat.queueCount <= 0) {
                                reached = item.y == this.engine.height;
                            } else {
                                reached = item.y < this.engine.height;
                            }
                            item.state &= ~4;
                        } else {
                            reached = item.y < this.engine.height;
                        }
                        // boardAtRest is true only when y sits at height - 11, the resting place
                        // of phase 4.
                        this.boardAtRest = item.y == this.engine.height - 1
                                - 10;
                        // On arrival, y jumps to the next position and fromY keeps the old one.
                        // Phase 5 also returns to savedPhase at this point.
                        if (reached) {
                            item.timer = 0;
                            if (this.combat.phase == 5) {
                                item.fromY = item.y;
                                item.y = (short) (this.engine.height - 1 - 10);
                                this.combat.phase = this.combat.savedPhase;
                            } else if (this.combat.phase == 4) {
                                item.fromY = item.y;
                                item.y = (short) (this.engine.height - glyphWidth);
                            } else if (!this.combat.usedThisTurn && this.combat.phase != 3
                                    && this.combat.queueCount <= 0) {
                                item.fromY = item.y;
                                item.y = (short) (this.engine.height - 1 - 10);
                            } else {
                                item.fromY = item.y;
                                item.y = (short) this.engine.height;
                            }
                        }
                        // spin is held at -10 unless the phase is 4, more than one is available,
                        // and drawY has reached height - glyphWidth. Only then does it ease
                        // toward 5.
                        if (this.combat.phase != 4
                                || this.combat.available <= 1
                                || item.drawY != this.engine.height
                                        - glyphWidth) {
                            this.combat.spin = -10;
                        } else if (this.combat.spin < 5) {
                            // spin eases from -10 toward 5 at one unit per 25 ms.
                            this.combat.spin = this.quantizeTick(this.combat.spin, 5, 25);
                        }
                    } else if (item.resource == 12) {
                        // With no tutorial (phase 0) the message box shows combat messages while
                        // combat.phase is 0, sliding in from the right.
                        if (this.phase == 0) {
                            if (this.combat.phase == 0) {
                                if ((item.state & 4) == 4) {
                                    this.dropX = 0;
                                    this.dropY = 0;
                                    item.timer = 0;
                                    item.state &= ~4;
                                }
                                if (this.engine.isPressed(1040)) {
                                    this.combat.onKey(this, this.engine, this.roster, 1);
                                }
                                this.updateScroll();
                                // value eases toward 0 only once drawX equals x. Until
                                // then it is reset to the screen width each event.
                                if (item.drawX == item.x) {
                                    // value eases to 0 by one per 3 ms of frame time.
                                    item.value = this.quantizeTick(item.value, 0, 3);
                                } else {
                                    item.value = this.engine.width;
                                }
                            } else {
                                item.state |= 4;
                            }
                        }
                    } else if (item.resource == 117) {
                        if (this.combat.phase != 0) {
                            item.state &= ~4;
                        }
                    }
                } else if (event == EVENT_ITEM_ACTION) {
                    // Any button passes its type to combat.onKey.
                    this.combat.onKey(this, this.engine, this.roster,
                            item.type);
                } else if (event == EVENT_ITEM_DRAW) {
                    if (item.resource == 117) {
                        // The cards are drawn before the item itself.
                        this.combat.hand.drawCards(this.engine, item.drawX,
                                0);
                    }
                } else if (event == EVENT_ITEM_DRAWN) {
                    if (item.resource == 71) {
                        if (this.combat.phase == 4) {
                            int glyphWidth = this.engine.getGlyphHeight(71);
                            int centerX = this.engine.width / 2;
                            int centerY = item.drawY + glyphWidth / 2;
                            // stage is frame 0 below progress 6 and frame 1 from 6 on.
                            int stage = this.combat.progress < 6 ? 0 : 1;
                            this.engine.setFont(132);
                            this.engine.drawGlyphFrame(73, stage, 2, centerX - 50,
                                    centerY + 1, 34);
                            // Text block 247 + progress names the progress level.
                            this.engine.drawText(247 + this.combat.progress, centerX, centerY + 3,
                                    16777215, 18);
                            this.engine.drawGlyphFrame(72, 1, 6, centerX,
                                    item.drawY, 17);
                            // Frames 4 and 5 of glyph 72 sit spin pixels in from each edge,
                            // mirrored.
                            this.engine.drawGlyphFrame(72, 4, 6, this.combat.spin, centerY + 3,
                                    10);
                            this.engine.drawGlyphFrame(72, 5, 6,
                                    this.engine.width - this.combat.spin, centerY + 3, 34);
                        } else {
                            this.engine.drawGlyphFrame(72, 0, 6, this.engine.width / 2,
                                    item.drawY, 17);
                        }
                    } else if (item.resource == 122) {
                        // The meters item draws the meters, glyph 123 sixty pixels below its top,
                        // then the board.
                        this.combat.drawMeters(this, this.engine, this.roster,
                                item.drawX, item.drawY);
                        this.engine.drawGlyphSimple(123, item.drawX,
                                item.drawY + 58 + 2, 12);
                        this.combat.draw(this, this.engine, this.roster,
                                item.drawX, item.drawY);
                    } else if (item.resource == 117) {
                        this.engine.drawGlyphSimple(118, item.drawX,
                                item.drawY + 16, 12);
                        // variant 128 draws glyphs 119 and 120 at drawX; other variants draw 119
                        // sixty pixels left and 121 at drawX.
                        if (this.combat.variant == 128) {
                            this.engine.drawGlyphSimple(119, item.drawX, 0, 9);
                            this.engine.drawGlyphSimple(120, item.drawX, 0, 9);
                        } else {
                            this.engine.drawGlyphSimple(119, item.drawX - 60, 0, 9);
                            this.engine.drawGlyphSimple(121, item.drawX, 0, 9);
                        }
                        this.combat.drawSlots(this.engine, item.drawX,
                                item.drawY);
                    } else if (item.resource == 12) {
                        if (this.phase == 0) {
                            this.drawSelectedOption(item.drawX,
                                    item.drawY, item.x);
                        }
                    }
                }
            }
            break;
        case 11:
            if (!this.handleTutorial(screen, index, event)) {
                if (event == EVENT_OPEN) {
                    // Screen 11 hands its life cycle to the column selector.
                    this.columnSelector.start(this, this.engine);
                } else if (event == EVENT_CLOSE) {
                    this.columnSelector.reset(this.engine);
                } else if (event == EVENT_FRAME) {
                    this.columnSelector.update(this, this.engine, this.roster, this.state.timeStep);
                } else if (event == EVENT_ITEM_DRAWN) {
                    if (item.resource == 79) {
                        this.columnSelector.draw(this, this.engine, this.roster,
                                item.drawX, item.drawY);
                    }
                } else if (event == EVENT_ITEM_UPDATE) {
                    if (item.type == 3) {
                        // The type 3 item shows only in selector mode 7, realigned the first time
                        // it appears.
                        if (this.columnSelector.mode != 7) {
                            item.state |= 4;
                        } else if ((item.state & 4) == 4) {
                            item.state &= ~4;
                            item.timer = 0;
                            item.state |= 16;
                        }
                    } else if (item.type == 1) {
                        // The button is enabled only when all four low bits of activeMask are set.
                        // Its frame then alternates 0/1 every 1000 of accumulator.
                        if (this.columnSelector.activeMask != 15) {
                            item.state |= 4;
                        } else {
                            item.state &= ~4;
                            item.frame = (byte) (this.accumulator / 1000 & 1);
                        }
                    }
                } else if (event == EVENT_ITEM_ACTION) {
                    // Every action stops the song first.
                    this.reset();
                    if (item.type == 2) {
                        this.engine.playSound(968);
                        // Without a selected unit (settings[10] == -1), action 8 is set instead of
                        // switching the column selector to mode 7.
                        if (this.settings[10] == -1) {
                            item.action = 8;
                        } else {
                            this.columnSelector.mode = 7;
                        }
                    }
                }
            }
            break;
        case 12:
            if (event == EVENT_OPEN) {
                // Screen 12 shows one entry and plays its song on open.
                this.engine.loadTile(25);
                this.loadSlot(this.entryId);
            } else if (event == EVENT_CLOSE) {
                this.reset();
                this.engine.releaseGlyph(25);
            } else if (event == EVENT_ITEM_INIT) {
                // Starting scrollTimer at -1000 holds the name still until 1000 of accumulated
                // timeStep have passed, because scrolling needs the timer to be 0 or more.
                this.scrollTimer = -1000;
                // Resource 216 toggles queue membership: frame 1 when queued, and removed when not
                // queued and the queue is full.
                if (item.resource == 216) {
                    if (this.indexOfId(this.entryId) != -1) {
                        item.frame = 1;
                    } else if (this.roster.activeCount == this.roster.savedCount) {
                        item.state |= 6;
                    }
                } else if (item.resource == 214) {
                    // The queue count is kept for the count text, and the entry's four part
                    // percentages for the grade icons.
                    item.value = this.roster.activeCount;
                    for (int slot = 0; slot < 4; slot++) {
                        this.levelsPreview[slot] = this.roster.slots[this.entryId].partPercents[slot];
                    }
                } else if (item.resource == 456) {
                    // value is the entry's queue position, -1 when not queued; the name goes into
                    // block 954 for measuring, and the part groups into valueBuckets.
                    item.value = this.indexOfId(this.entryId);
                    this.engine.platform.copyString(this.engine.blocks[954],
                            this.roster.getSlotName(this.entryId));
                    for (int slot = 0; slot < 4; slot++) {
                        this.valueBuckets[slot] = this.bucketIndex(this.roster.slots[this.entryId].partIds[slot]);
                    }
                } else if (item.resource == 220) {
                    // The ringtone item is removed when the feature is off.
                    if (!this.engine.ringtoneEnabled) {
                        item.state |= 6;
                    }
                }
            } else if (event == EVENT_FRAME) {
                // scrollTimer drives the name marquee.
                this.scrollTimer += this.state.timeStep;
            } else if (event == 128) {
                if (item.resource == 214) {
                    // Resource 214 formats activeCount and savedCount into block 952.
                    this.engine.platform.writeIntPair(this.engine.blocks[952],
                            this.engine.blocks[item.resource],
                            item.value, this.roster.savedCount);
                } else if (item.resource == 456) {
                    this.engine.platform.copyString(this.engine.blocks[952], this.engine.blocks[954]);
                }
            } else if (event == EVENT_ITEM_UPDATE) {
                // Without an entry (entryId -1), types 3 and 7 are removed and item 17 hidden,
                // while item 221 shows only then.
                if (item.type == 3 || item.type == 7) {
                    if (this.entryId == -1) {
                        item.state |= 6;
                    }
                } else if (item.resource == 221) {
                    if (this.entryId != -1) {
                        item.state |= 4;
                    } else {
                        item.state &= ~4;
                    }
                } else if (item.resource == 17) {
                    if (this.entryId == -1) {
                        item.state |= 4;
                    }
                }
            } else if (event == EVENT_ITEM_DRAW) {
                if (item.resource == 456) {
                    // For example, drawY 100, marginY 10 and fontSize 12 give top 95 and
                    // bottom 117, so the filled height is 23.
                    int top = item.drawY - item.marginY / 2;
                    int bottom = top + this.engine.fontSize + item.marginY;
                    this.engine.fillBox(8, top, this.engine.width - 16, bottom
                            - top + 1, 47165, 1778262);
                    int columnX = 0;
                    // columnWidth is one frame of the six-frame glyph 26 plus a pixel; four
                    // separators are drawn in from the right edge, and the last one bounds the
                    // name column.
                    int columnWidth = this.engine.getGlyphWidth(26) / 6 + 1;
                    this.engine.drawFrame(30, top, 30, bottom, 1778262);
                    for (int column = 1; column <= 4; column++) {
                        columnX = this.engine.width - 9 - columnWidth * column;
                        this.engine.drawFrame(columnX, top, columnX, bottom, 1778262);
                    }
                    // clipWidth is the space from x 31 to the leftmost separator.
                    int clipWidth = columnX - 31;
                    int nameWidth;
                    // scroll names that do not fit into the first column
                    if (this.scrollTimer >= 0 && (nameWidth = this.engine.measureBytesAt(
                            this.engine.blocks[954], 0,
                            item.activeFont)) >= clipWidth) {
                        int shift;
                        // The shift grows by 1 for every 25 of scrollTimer. With nameWidth 100,
                        // the timer restarts once shift passes 200, but this frame still uses the
                        // old value: 201 becomes 1 through the next step.
                        if ((shift = this.scrollTimer / 25) > nameWidth << 1) {
                            this.scrollTimer = 0;
                        }
                        // Past one text width, the shift turns negative so the name slides back in
                        // from the right. For example, with nameWidth 100, shift 150 becomes -50.
                        if (shift > nameWidth) {
                            shift -= nameWidth << 1;
                        }
                        item.drawX -= shift;
                    }
                    // The clip keeps the name inside its column, and the after-draw handler resets
                    // it.
                    this.engine.clipRect(31, 0, clipWidth, 0);
                }
            } else if (event == EVENT_ITEM_DRAWN) {
                if (item.resource == 214) {
                    // advance is one of glyph 25's three frames plus a pixel; grades are drawn
                    // right to left from the right edge.
                    int advance = this.engine.getGlyphWidth(25) / 3 + 1;
                    this.engine.drawText(215, this.engine.width / 4, item.drawY,
                            16776960, 17);
                    for (int slot = 0; slot < 4; slot++) {
                        int level = this.levelsPreview[3 - slot];
                        // Percentages below 45 give grade 0, 45 to 84 grade 1 and 85 up grade 2.
                        int grade = level < 45 ? 0 : level < 85 ? 1 : 2;
                        this.engine.drawGlyphFrame(25, grade, 3, this.engine.width - 9 - advance
                                * slot, item.drawY
                                + this.engine.fontSize, 36);
                    }
                } else if (item.resource == 456) {
                    this.engine.clipRect(0, 0, 0, 0);
                    // item.value was set at 725 from indexOfId, so -1 selects frame 0, meaning the
                    // entry is not queued.
                    int mark = item.value == -1 ? 0 : 1;
                    // Glyph 27 frame 1 marks a queued entry.
                    this.engine.drawGlyphFrame(27, mark, 2, 13, item.drawY
                            + this.engine.fontSize / 2, 10);
                    int advance = this.engine.getGlyphWidth(26) / 6 + 1;
                    for (int slot = 0; slot < 4; slot++) {
                        int bucket = this.valueBuckets[3 - slot];
                        this.engine.drawGlyphFrame(26, bucket, 6, this.engine.width - 9 - advance * slot,
                                item.drawY + this.engine.fontSize / 2, 34);
                    }
                }
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.type == 2) {
                    this.engine.playSound(968);
                } else if (item.resource == 216) {
                    int found;
                    if ((found = this.indexOfId(this.entryId)) == -1) {
                        // An entry not in the queue is appended at activeCount; a queued one is
                        // removed from its place.
                        this.roster.queue[this.roster.activeCount++] = (byte) this.entryId;
                    } else {
                        this.roster.removeAt(found);
                    }
                } else if (item.resource == 270) {
                    // The current indices and values are copied into buttonStates and
                    // savedParts so they can be compared or restored later.
                    this.entryIndex = this.indexOfId(this.entryId);
                    for (int slot = 0; slot < 4; slot++) {
                        this.counts[slot] = this.roster.indexOf(this.entryId, slot);
                        this.buttonStates[slot] = this.counts[slot];
                        this.savedParts[slot] = this.roster.slots[this.entryId].partIds[slot];
                    }
                    // The entry's tempo choice comes from its flags byte, as saveSlot stores it.
                    this.tempoIndex = this.roster.slots[this.entryId].flags;
                } else if (item.resource == 218) {
                    // Deletes the entry; removeSlot also fixes the queue.
                    this.removeSlot(this.entryId);
                } else if (item.resource == 219) {
                    // Renaming keeps the queue position and starts the input from the current
                    // name.
                    this.entryIndex = this.indexOfId(this.entryId);
                    this.engine.platform.copyString(this.nameBuffer,
                            this.roster.getSlotName(this.entryId));
                } else if (item.resource == 220) {
                    for (int slot = 0; slot < 4; slot++) {
                        // The song parts are copied and levelUpPending set, which screen 28 uses
                        // to build a URL.
                        this.trackParts[slot] = this.roster.slots[this.entryId].partIds[slot];
                    }
                    this.tempoIndex = this.roster.slots[this.entryId].flags;
                    this.levelUpPending = true;
                }
            }
            break;
        case 13:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.type == 1) {
                    // Screen 13's type 1 action wipes the career with rebuild() and puts the
                    // tutorial back to phase 1, depth 0.
                    this.rebuild();
                    this.setMenuPosition(1, 0);
                }
            }
            break;
        case 14:
            if (!this.handleTutorial(screen, index, event)) {
                // Screen 14 is the recording round.
                this.handleRecording(index, event);
            }
            break;
        case 15:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
                // Screen 15 follows the recording round and replays the song.
                this.engine.ensureLoaded(287);
                this.engine.ensureLoaded(274);
                this.writeSong(true);
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
                this.reset();
                this.engine.clearBlocks(287);
                this.engine.clearBlocks(274);
            } else if (event == EVENT_ITEM_INIT) {
                if (item.resource == 28 || item.resource == 274
                        || item.resource == 277) {
                    // Items 28, 274 and 277 show the grade of the average: frame 0 below 45, 1
                    // from 45 to 84, 2 from 85.
                    item.frame = (byte) (this.bonusTimer.average < 45 ? 0
                            : this.bonusTimer.average < 85 ? 1 : 2);
                    item.state |= 16;
                }
            } else if (event == 4096) {
                // Event 4096 measures each row 280..283 with its percent and rating text and
                // left-aligns all four at a common x that centres the widest: width 240 with
                // widest 100 gives 70.
                int widest = 0;
                for (int position = 0; position < this.state.itemCount; position++) {
                    ShapeData entry;
                    if ((entry = this.state.items[position]).resource >= 280
                            && entry.resource <= 283) {
                        // Text block 287 + weight / 17 rates the weight; 85 selects 292.
                        int textId = 287 + this.bonusTimer.slotWeight[entry.resource
                                - 280] / 17;
                        this.engine.platform.writeMixedPair(this.engine.blocks[952],
                                this.engine.blocks[entry.resource],
                                position,
                                this.engine.blocks[textId]);
                        int rowWidth;
                        if ((rowWidth = this.engine.measureBytesAt(
                                this.engine.blocks[952], 0,
                                entry.activeFont)) > widest) {
                            widest = rowWidth;
                        }
                    }
                }
                int left = this.engine.width / 2 - widest / 2;
                for (int position = 0; position < this.state.itemCount; position++) {
                    ShapeData entry;
                    if ((entry = this.state.items[position]).resource >= 280 && entry.resource <= 283) {
                        entry.value = left;
                    }
                }
            } else if (event == 128) {
                // item.resource must be 280..283 to index slotWeight.
                int weight = this.bonusTimer.slotWeight[item.resource - 280];
                int textId = 287 + weight / 17;
                this.engine.platform.writeMixedPair(this.engine.blocks[952],
                        this.engine.blocks[item.resource], weight, this.engine.blocks[textId]);
            } else if (event == EVENT_ITEM_DRAW) {
                if (item.resource >= 280 && item.resource <= 283) {
                    // The common x from event 4096 is applied just before drawing.
                    item.drawX = (short) item.value;
                }
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.type == 1) {
                    if (this.entryId == -1) {
                        // A zero first byte leaves nameBuffer as an empty string when there is no
                        // entry.
                        this.nameBuffer[0] = 0;
                    } else {
                        this.engine.platform.copyString(this.nameBuffer,
                                this.roster.getSlotName(this.entryId));
                    }
                }
            }
            break;
        case 16:
            // Screen 16 lists saved entries as rows, with item 273 to start a new one.
            if (!this.handleTutorial(screen, index, event)) {
                if (event == EVENT_OPEN) {
                    this.state.soundEnabled = true;
                    this.engine.loadTile(25);
                } else if (event == EVENT_CLOSE) {
                    this.state.soundEnabled = false;
                    this.engine.releaseGlyph(25);
                } else if (event == EVENT_ITEM_INIT) {
                    if (item.type == 3) {
                        if (item.resource == 273) {
                            // No new entry is offered once the roster holds 40.
                            if (this.roster.count == 40) {
                                item.state |= 6;
                            }
                        } else {
                            // Row items are numbered 456 + entry. For example, resource 459 becomes
                            // entry 3 with resource reset to 456, and rows at or beyond count
                            // are hidden with bits 2 and 4.
                            item.resource -= 456;
                            if (item.resource < this.roster.count) {
                                item.value = item.resource;
                                item.resource = 456;
                            } else {
                                item.state |= 6;
                            }
                        }
                        // The hinter's bottom limit is set 20 pixels above the screen edge.
                        this.state.bottom = this.engine.height - 20;
                    }
                } else if (event == 4096) {
                    // Returning from an entry restores the saved row and cursor once.
                    if (this.pendingSelection != -1) {
                        this.state.advanceTo(this.pendingTop, this.pendingSelection);
                        this.pendingSelection = -1;
                    }
                    this.scrollTimer = -1000;
                } else if (event == EVENT_FRAME) {
                    this.scrollTimer += this.state.timeStep;
                    // isPressed(8323) restarts the marquee delay.
                    if (this.engine.isPressed(8323)) {
                        this.scrollTimer = -1000;
                    }
                } else if (event == EVENT_ITEM_UPDATE) {
                    // pending is unit 0's request bits: 4 selects message 706 and 16 selects 718.
                    int pending = this.slots[0].hitPoints & 20;
                    if (item.resource == 12) {
                        if (this.state.mode == 4 && pending != 0) {
                            if ((item.state & 4) == 4) {
                                item.timer = 0;
                                this.start(pending == 4 ? 706 : 718,
                                        -1);
                                this.palette.show(this.engine, this.settings[7], this.settings[8], this.settings[9]);
                                this.engine.ensureLoaded(this.activeIndex);
                                this.engine.loadTile(14);
                                // Message 718 also keeps only bit 4 of unit 10 and sets bit 8.
                                if (this.activeIndex == 718) {
                                    this.slots[10].hitPoints &= 4;
                                    this.slots[10].hitPoints |= 8;
                                }
                                item.state &= ~4;
                            } else if (!this.engine.isPressed(1040)) {
                                this.updateScroll();
                            } else if (this.advance()) {
                                // Reading the message clears the request and marks it seen, as on
                                // screen 8.
                                if (pending == 4) {
                                    this.slots[0].hitPoints ^= 12;
                                } else {
                                    this.slots[0].hitPoints ^= 48;
                                }
                                item.state |= 4;
                                this.palette.hide(this.engine);
                                this.engine.clearBlocks(706);
                                this.engine.clearBlocks(718);
                                this.engine.releaseGlyph(14);
                                this.roster.writeState(this.engine, this.slots);
                            }
                        }
                    } else if (item.type == 1 || item.type == 2) {
                        // Buttons hide while a message is shown.
                        if (this.state.mode == 4 && pending != 0) {
                            item.state |= 4;
                        } else {
                            item.state &= ~4;
                        }
                    }
                } else if (event == 128) {
                    if (item.resource == 214) {
                        this.engine.platform.writeIntPair(this.engine.blocks[952],
                                this.engine.blocks[item.resource],
                                this.roster.activeCount, this.roster.savedCount);
                    } else if (item.resource == 456) {
                        this.engine.platform.copyString(this.engine.blocks[952],
                                this.roster.getSlotName(item.value));
                    }
                } else if (event == EVENT_ITEM_DRAW) {
                    if (item.type == 3) {
                        int top = item.drawY - item.marginY / 2;
                        int bottom = top + this.engine.fontSize + item.marginY;
                        if (index == this.state.cursor
                                || item.resource == 456) {
                            // The cursor row is filled with 47165, and other rows alternate by
                            // entry parity between 21657 and 6715842.
                            int color = index == this.state.cursor ? 47165
                                    : (item.value & 1) == 0 ? 21657
                                            : 6715842;
                            this.engine.fillBox(8, top, this.engine.width - 16, bottom
                                    - top + 1, color, 1778262);
                        }
                        if (item.resource == 456) {
                            int columnX = 0;
                            int columnWidth = this.engine.getGlyphWidth(26) / 6 + 1;
                            this.engine.drawFrame(30, top, 30, bottom, 1778262);
                            for (int column = 1; column <= 4; column++) {
                                columnX = this.engine.width - 9 - columnWidth * column;
                                this.engine.drawFrame(columnX, top, columnX, bottom, 1778262);
                            }
                            int clipWidth = columnX - 31;
                            int nameWidth;
                            // scroll the selected name when it does not fit into the first column
                            if (index == this.state.cursor && this.scrollTimer >= 0
                                    && (nameWidth = this.engine.measureBytesAt(this.roster.getSlotName(item.value),
                                            0, item.activeFont)) >= clipWidth) {
                                int shift;
                                // Same wrap as 782–786. The timer resets once shift exceeds twice
                                // nameWidth, and shift values above nameWidth become negative.
                                if ((shift = this.scrollTimer / 25) > nameWidth << 1) {
                                    this.scrollTimer = 0;
                                }
                                if (shift > nameWidth) {
                                    shift -= nameWidth << 1;
                                }
                                item.drawX -= shift;
                            }
                            this.engine.clipRect(31, 0, clipWidth, 0);
                        }
                    }
                } else if (event == EVENT_ITEM_DRAWN) {
                    if (item.resource == 214) {
                        ShapeData selected = this.state.items[this.state.cursor];
                        int entry = selected.value;
                        int advance = this.engine.getGlyphWidth(25) / 3 + 1;
                        this.engine.drawText(215, this.engine.width / 4, item.drawY,
                                16776960, 17);
                        // Grades are skipped while the cursor is on the row right after this item.
                        if (this.state.cursor != index + 1) {
                            for (int slot = 0; slot < 4; slot++) {
                                byte level = this.roster.slots[entry].partPercents[3 - slot];
                                int grade = level < 45 ? 0
                                        : level < 85 ? 1 : 2;
                                this.engine.drawGlyphFrame(25, grade, 3, this.engine.width - 9 - advance
                                        * slot, item.drawY
                                        + this.engine.fontSize, 36);
                            }
                        }
                    } else if (item.resource == 456) {
                        this.engine.clipRect(0, 0, 0, 0);
                        // mark is frame 1 for queued entries.
                        int mark = this.indexOfId(item.value) == -1 ? 0 : 1;
                        this.engine.drawGlyphFrame(27, mark, 2, 13, item.drawY
                                + this.engine.fontSize / 2, 10);
                        int entry = item.value;
                        int advance = this.engine.getGlyphWidth(26) / 6 + 1;
                        for (int slot = 0; slot < 4; slot++) {
                            int bucket = this.bucketIndex(this.roster.slots[entry].partIds[3 - slot]);
                            this.engine.drawGlyphFrame(26, bucket, 6, this.engine.width - 9 - advance
                                    * slot, item.drawY
                                    + this.engine.fontSize / 2, 34);
                        }
                    } else if (item.resource == 12) {
                        this.drawSelectedOption(item.drawX, item.drawY,
                                item.x);
                    }
                } else if (event == EVENT_ITEM_ACTION) {
                    if (item.type == 3) {
                        if (item.resource == 273) {
                            // Item 273 starts a new entry with resetKeys.
                            this.resetKeys();
                        } else if (item.resource == 456) {
                            // Choosing a row remembers it and where the list was, to be restored
                            // by event 4096.
                            this.entryId = item.value;
                            this.pendingSelection = this.state.cursor;
                            this.pendingTop = this.state.firstVisible;
                        }
                    } else if (item.type == 2) {
                        // The type 2 button saves both files.
                        this.roster.writeSlots(this.engine);
                        this.roster.writeState(this.engine, this.slots);
                    }
                }
            }
            break;
        case 17:
            if (event == EVENT_OPEN) {
                // Screen 17 is run by itemMenu; message 376 shows while unit 1 has request bit 4.
                this.itemMenu.open(this, this.engine, this.roster);
            } else if (event == EVENT_CLOSE) {
                ItemMenu.close(this.engine);
                this.roster.writeState(this.engine, this.slots);
            } else if (event == EVENT_ITEM_UPDATE) {
                if (item.type == 1) {
                    // The type 1 button is enabled only when the current item is affordable.
                    if (this.itemMenu.canAfford(this.roster)) {
                        item.state &= ~4;
                    } else {
                        item.state |= 4;
                    }
                } else if (item.type == 2) {
                    if ((this.slots[1].hitPoints & 4) == 0) {
                        item.state &= ~4;
                    } else {
                        item.state |= 4;
                    }
                } else if (item.resource == 45) {
                    if ((this.slots[1].hitPoints & 4) == 0) {
                        if ((item.state & 4) == 4) {
                            item.timer = 0;
                            item.state &= ~4;
                        }
                    } else {
                        item.state |= 4;
                    }
                } else if (item.resource == 12 && this.state.mode == 4
                        && (this.slots[1].hitPoints & 4) == 4) {
                    if ((item.state & 4) == 4) {
                        item.timer = 0;
                        this.start(376, -1);
                        this.palette.show(this.engine, this.settings[7], this.settings[8], this.settings[9]);
                        item.state &= ~4;
                    } else if (!this.engine.isPressed(1040)) {
                        this.updateScroll();
                    } else if (this.advance()) {
                        this.slots[1].hitPoints ^= 12;
                        item.state |= 4;
                        this.palette.hide(this.engine);
                        this.roster.writeState(this.engine, this.slots);
                    }
                }
            } else if (event == EVENT_FRAME) {
                if ((this.slots[1].hitPoints & 4) == 0) {
                    // The menu gets the presses within mask 10895, and only while no message is
                    // shown.
                    int keyState = this.engine.pressedMask(10895);
                    this.itemMenu.update(this, this.engine, this.roster, this.state.timeStep,
                            keyState);
                }
            } else if (event == EVENT_ITEM_DRAWN) {
                if (item.resource == 44) {
                    if ((this.slots[1].hitPoints & 4) == 0) {
                        this.itemMenu.draw(this, this.engine, this.roster,
                                item.drawX, item.drawY);
                    }
                } else if (item.resource == 46) {
                    // advance is glyph 46's width; the label and money are placed from its right
                    // edge.
                    int advance = this.engine.getGlyphWidth(46);
                    this.engine.setFont(130);
                    this.engine.drawText(161, item.drawX + advance - 65,
                            item.drawY + 15, 16777215, 18);
                    // Money is formatted into block 952 with template 347.
                    this.engine.platform.writeIntField(this.engine.blocks[952],
                            this.engine.blocks[347], this.roster.money);
                    this.engine.drawText(952, item.drawX + advance - 14,
                            item.drawY + 36, 16777215, 34);
                } else if (item.resource == 12) {
                    this.drawSelectedOption(item.drawX, item.drawY,
                            item.x);
                }
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.type == 1) {
                    if ((this.slots[1].hitPoints & 4) == 0) {
                        this.itemMenu.purchase(this, this.roster);
                    }
                } else if (item.type == 2) {
                    this.engine.playSound(968);
                }
            }
            break;
        case 18:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
                this.engine.saveSettings(this.settings, SAVED_SETTINGS);
            } else if (event == EVENT_ITEM_ACTION) {
                // Screen 18 applies its toggles: 201 the sound setting, and 203 the vibration
                // setting with a 200 ms vibration.
                if (item.resource == 201) {
                    this.engine.soundEnabled = this.settings[5] == 1;
                } else if (item.resource == 203) {
                    this.engine.vibrateOn = this.settings[6] == 1;
                    this.engine.vibrate(200);
                    this.state.soundEnabled = false;
                }
            }
            break;
        case 19:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            }
            break;
        case 20:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            } else if (event == EVENT_ITEM_INIT) {
                // Screen 20's paragraph is chosen by settings[14].
                if (item.type == 10) {
                    // Only settings[14] values 0..5 choose a text. Any other value leaves
                    // item.resource unchanged.
                    if (this.settings[14] == 0) {
                        item.resource = 390;
                    }
                    if (this.settings[14] == 1) {
                        item.resource = 396;
                    }
                    if (this.settings[14] == 2) {
                        item.resource = 401;
                    }
                    if (this.settings[14] == 3) {
                        item.resource = 410;
                    }
                    if (this.settings[14] == 4) {
                        item.resource = 418;
                    }
                    if (this.settings[14] == 5) {
                        item.resource = 425;
                    }
                }
            } else if (event == EVENT_ITEM_UPDATE) {
                // Arrow item 17 reflects scrollFlags: hidden with neither bit, frame 1 for lines
                // cut off below, frame 2 for lines above, frame 0 for both.
                if (item.resource == 17) {
                    item.state &= ~4;
                    int arrow;
                    if ((arrow = this.state.scrollFlags & 3) == 0) {
                        item.state |= 4;
                    } else if (arrow == 2) {
                        item.frame = 1;
                    } else if (arrow == 1) {
                        item.frame = 2;
                    } else {
                        item.frame = 0;
                    }
                }
            }
            break;
        case 21:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            } else if (event == EVENT_ITEM_UPDATE) {
                if (item.resource == 17) {
                    item.state &= ~4;
                    int arrow;
                    if ((arrow = this.state.scrollFlags & 3) == 0) {
                        item.state |= 4;
                    } else if (arrow == 2) {
                        item.frame = 1;
                    } else if (arrow == 1) {
                        item.frame = 2;
                    } else {
                        item.frame = 0;
                    }
                }
            } else if (event == 128) {
                // Event 128 fills block 952 with the version string.
                this.engine.platform.writeStringField(this.engine.blocks[952],
                        this.engine.blocks[item.resource],
                        this.engine.version);
            }
            break;
        case 22:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
                // Screen 22 resets the choice to 0; left and right cycle it through 0..2.
                this.settings[14] = 0;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            } else if (event == EVENT_FRAME) {
                int choice = this.settings[14];
                if (this.engine.isPressed(520)) {
                    if (--choice < 0) {
                        choice = 2;
                    }
                } else if (this.engine.isPressed(2052) && ++choice >= 3) {
                    choice = 0;
                }
                this.settings[14] = choice;
            } else if (event == EVENT_ITEM_INIT) {
                // Item 890 gets style 1.
                if (item.resource == 890) {
                    item.style = 1;
                }
            } else if (event == EVENT_ITEM_UPDATE) {
                int choice = this.settings[14];
                if (item.resource == 887) {
                    // Items 887 and 890 show the choice as their frame and realign when it
                    // changes.
                    if (item.frame != choice) {
                        item.frame = (byte) choice;
                        item.state |= 16;
                    }
                } else if (item.resource == 890
                        && item.frame != choice) {
                    item.frame = (byte) choice;
                    item.state |= 16;
                }
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.resource == 886) {
                    // Action 28 is set only on the WAP channel.
                    this.syncPending = this.engine.platform.isWapChannel();
                    if (this.syncPending) {
                        item.action = 28;
                    }
                }
            }
            break;
        case 23:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            }
            break;
        case 24:
            if (event == EVENT_OPEN) {
                this.state.soundEnabled = true;
            } else if (event == EVENT_CLOSE) {
                this.state.soundEnabled = false;
            } else if (event == EVENT_ITEM_INIT) {
                // Screen 24 opens the name input over the box item (state bit 1), sized from its
                // corners in font 130.
                if ((item.state & 1) == 1) {
                    int spanX = item.fromX - item.x;
                    int spanY = item.fromY - item.y;
                    this.initTextInput(item.x, item.y,
                            spanX, spanY, 130);
                }
            } else if (event == EVENT_ITEM_UPDATE) {
                if (item.type == 1) {
                    // The OK button is usable only with a non-empty name, and action 16 then leads
                    // on.
                    if (this.engine.platform.lengthOfBytes(this.chars) > 0) {
                        item.state &= ~4;
                        item.action = 16;
                    } else {
                        item.state |= 4;
                        item.action = 0;
                    }
                } else if (item.resource == 446) {
                    // Item 446 runs the input each update and shows caseMode as its frame.
                    this.handleKeyInput(this.state.timeStep);
                    item.frame = (byte) this.caseMode;
                }
            } else if (event == EVENT_ITEM_DRAWN) {
                if ((item.state & 1) == 1) {
                    this.drawInputText();
                }
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.type == 1) {
                    if (this.engine.platform.lengthOfBytes(this.chars) > 0) {
                        if (this.entryId == -1) {
                            // entryId -1 means a new entry, which takes the next count. The
                            // count is capped at 40 because item 273 is hidden at 942 once
                            // count reaches 40.
                            this.entryId = this.roster.count++;
                        }
                        // entryIndex -2 asks for the entry to be appended to the queue when
                        // there is room. -1 leaves the queue untouched, and any value of 0 or more
                        // overwrites that queue position.
                        if (this.entryIndex == -2 && this.roster.activeCount < this.roster.savedCount) {
                            this.entryIndex = this.roster.activeCount++;
                        }
                        if (this.entryIndex > -1) {
                            this.roster.queue[this.entryIndex] = (byte) this.entryId;
                        }
                        // The name is stored before saving; roster.count has already grown for a
                        // new entry.
                        this.roster.setSlotName(this.engine, this.entryId, this.chars);
                        // When openedFrom[24] is 12, the whole slot table is written. Otherwise
                        // only this entry's slot is saved.
                        if (this.state.openedFrom[24] == 12) {
                            this.roster.writeSlots(this.engine);
                        } else {
                            this.saveSlot(this.entryId);
                        }
                        this.reset();
                    }
                }
            }
            break;
        case 25:
            if (!this.handleTutorial(screen, index, event)) {
                this.handleGigResults(index, event);
            }
            break;
        case 26:
            // Screens 26 and 27 go to their handlers without the tutorial.
            this.handleGigSummary(index, event);
            break;
        case 27:
            this.handleCareerEnding(index, event);
            break;
        case 28:
            if (event == EVENT_OPEN) {
                // Screen 28 acts on levelUpPending or syncPending; item 147 shows frame 1 when
                // either is set.
                this.state.soundEnabled = true;
                this.engine.loadTile(25);
            } else if (event == EVENT_CLOSE) {
                this.levelUpPending = false;
                this.syncPending = false;
                this.state.soundEnabled = false;
            } else if (event == EVENT_ITEM_INIT) {
                if (item.resource == 147) {
                    if (this.levelUpPending || this.syncPending) {
                        item.frame = 1;
                    }
                }
            } else if (event == EVENT_ITEM_ACTION) {
                if (item.type == 1) {
                    if (this.levelUpPending) {
                        item.action = 0;
                        this.levelUpPending = false;
                        // The entry's score grade, 0 to 2, is passed on as 1 to 3.
                        int score = this.roster.slots[this.entryId].offset;
                        int grade = score < 45 ? 0 : score < 85 ? 1 : 2;
                        // The MIDlet quits right after the request that uses it.
                        this.engine.platform.buildCodeUrl(this.roster.getSlotName(this.entryId),
                                this.trackParts, grade + 1);
                        this.engine.platform.midlet.quit();
                    } else if (this.syncPending) {
                        item.action = 0;
                        this.syncPending = false;
                        this.engine.platform.openDownloadUrl();
                        this.engine.platform.midlet.quit();
                    }
                }
            }
            break;
        case 29:
            if (event == EVENT_ITEM_ACTION) {
                // Screen 29's items: 450 applies everything below at once, 451 resets rank and
                // tutorial, 452 sets controlMask, 453 sets money, 454 unlocks units, 455
                // reinitializes the roster defaults.
                if (item.resource == 450) {
                    this.roster.money = 1000000;
                    this.roster.headerB = this.roster.money;
                    this.unlockAll();
                    // careerRank 9 is the cap that handleGigResults also uses.
                    this.roster.careerRank = 9;
                    this.applyMask(63, 3);
                    for (int level = 0; level < 7; level++) {
                        this.roster.setLevel(level);
                    }
                    this.roster.trailerByte |= 63;
                    // savedCount 12 matches the twelve queue places that rebuild() clears.
                    this.roster.savedCount = 12;
                    this.roster.initDefaults(this.engine);
                    this.roster.writeSlots(this.engine);
                    // 32704 is the value assigned to controlMask here and at 1448.
                    this.controlMask = 32704;
                    this.phase = 0;
                    this.settings[3] = this.phase;
                    this.engine.saveSettings(this.settings, SAVED_SETTINGS);
                    this.slots[0].hitPoints &= ~20;
                    this.slots[0].hitPoints |= 40;
                    this.roster.writeState(this.engine, this.slots);
                } else if (item.resource == 451) {
                    this.roster.careerRank = 1;
                    this.slots[2].rank = 0;
                    this.phase = 0;
                    this.settings[3] = this.phase;
                    this.engine.saveSettings(this.settings, SAVED_SETTINGS);
                    this.slots[0].hitPoints &= ~20;
                    this.slots[0].hitPoints |= 40;
                    this.roster.writeState(this.engine, this.slots);
                } else if (item.resource == 452) {
                    this.controlMask = 32704;
                } else if (item.resource == 453) {
                    this.roster.money = 1000000;
                    this.roster.headerB = this.roster.money;
                    this.roster.writeState(this.engine, this.slots);
                } else if (item.resource == 454) {
                    this.unlockAll();
                    this.roster.careerRank = 9;
                    this.applyMask(63, 3);
                    for (int level = 0; level < 7; level++) {
                        this.roster.setLevel(level);
                    }
                    this.roster.trailerByte |= 63;
                    this.roster.savedCount = 12;
                    this.roster.writeState(this.engine, this.slots);
                } else if (item.resource == 455) {
                    this.roster.initDefaults(this.engine);
                    this.roster.writeSlots(this.engine);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Cheat of screen 29: opens every venue by dropping each unit's rank requirement to 0 (as the
     * tutorial does for unit 2), and sets all six gig action bits and all six track bucket bits.
     */
    private void unlockAll() {
        // Eleven units, as in slots.
        for (int unit = 0; unit < 11; unit++) {
            this.slots[unit].rank = 0;
        }
        this.roster.trailerByte |= 63;
        this.roster.eligibilityMask |= 63;
    }

    /**
     * Begins a message sequence from block startIndex up to, not including, endIndex; endIndex -1
     * means every block in startIndex's slot count. It measures the first page and sets
     * state.accepted, which keeps input bits from reaching the items while the message shows.
     */
    final void start(int startIndex, int endIndex) {
        // Block 172 is the first of the text blocks drawSelectedOption draws as 172 + side.
        this.engine.ensureLoaded(172);
        this.activeIndex = startIndex;
        if (endIndex == -1) {
            this.baseY = this.activeIndex + this.engine.getSlotCount(this.activeIndex);
        } else {
            this.baseY = endIndex;
        }
        this.dropX = 0;
        this.dropY = 0;
        this.lastIndex = 0;
        this.textBoxWidth = 104;
        if (TextUtil.isReady()) {
            // The visible height is three lines of font 132 on the Unicode text path and four
            // otherwise.
            this.cursorX = this.engine.getFontSize(132) * 3;
        } else {
            this.cursorX = this.engine.getFontSize(132) << 2;
        }
        int icon = this.resolveIcon(this.activeIndex);
        // measureTextHeight gives the height of the page wrapped at 104 pixels.
        this.textWidth = this.engine.measureTextHeight(icon, 0, 0, 132, 9, this.textBoxWidth);
        this.canScroll = this.textWidth > this.cursorX;
        this.state.accepted = true;
    }

    /**
     * Called on a confirm press. A page taller than the box first jumps to its end and returns
     * false; later presses move to the next block, and the press after the last block returns true
     * with the sequence closed. start(465, 467) shows 465, the first press moves to 466 and the
     * second returns true.
     */
    final boolean advance() {
        int icon;
        if (this.canScroll) {
            if (TextUtil.isReady()) {
                // dropY is set so the text end meets the box bottom, with an 8-pixel allowance on
                // the Unicode path.
                this.dropY = this.cursorX - this.textWidth - 8;
            } else {
                this.dropY = this.cursorX - this.textWidth;
            }
            return false;
        }
        // A page turn stops the sound, except while a song is pending or on screen 14.
        if (!this.bonusPending && this.state.screenId != 14) {
            this.engine.stopSound();
        }
        if (this.activeIndex + 1 >= this.baseY) {
            // activeIndex equal to baseY is what drawSelectedOption treats as no message.
            this.activeIndex = this.baseY;
            this.lastIndex = -1;
            this.state.accepted = false;
            this.engine.clearBlocks(172);
            return true;
        }
        this.activeIndex += 1;
        this.dropX = 0;
        this.dropY = 0;
        this.lastIndex = 0;
        icon = this.resolveIcon(this.activeIndex);
        this.textWidth = this.engine.measureTextHeight(icon, 0, 0, 132, 9, this.textBoxWidth);
        this.canScroll = this.textWidth > this.cursorX;
        return false;
    }

    private boolean drain() {
        // cheatProgress is read before the increment and reset at 4, so it only indexes cheatKeys
        // at 0..3; four hits in a row step state 29, and any miss starts the count over.
        if (this.engine.isPressed(this.cheatKeys[this.cheatProgress++])) {
            if (this.cheatProgress == 4) {
                this.cheatProgress = 0;
                this.state.step(29);
            }
            return true;
        }
        this.cheatProgress = 0;
        return false;
    }

    /**
     * Results after a gig (screen 25). Opening turns combat counts into new parts, money and
     * unlocks, writes the roster and fills levels for drawOptions; each frame reveals the next
     * entry and scrolls; drawing shows the list and a rank bar.
     */
    private void handleGigResults(int index, int event) {
        ShapeData item = this.state.items[index];
        if (event == EVENT_OPEN) {
            this.state.soundEnabled = true;
            this.engine.ensureLoaded(TRACK_NAMES);
            this.engine.ensureLoaded(326);
            this.engine.ensureLoaded(GIG_TEXTS);
            this.engine.loadGlyph(29, true);
            this.palette.show(this.engine, this.settings[7], this.settings[8], this.settings[9]);
            for (int i = 0; i < 10; ++i) {
                // Entries 0 to 6 start at 0 and entries 7 to 9 at -1, hidden.
                this.levels[i] = i <= 6 ? 0 : -1;
            }
            for (int i = 0; i < 10; ++i) {
                // levels[3] adds up counts 4 to 6.
                if (i >= 4 && i <= 6) {
                    levels[3] += this.combat.counts[i];
                }
                // Counts 1 to 3 each try placeAny with 10, count 6 with 5 and count 9 with -1;
                // every success appends roster.lastPlaced to bestIndices and raises levels[4], the
                // number of new parts.
                switch (i) {
                    case 1: 
                    case 2: 
                    case 3: {
                        for (int j = 0; j < this.combat.counts[i]; ++j) {
                            if (!this.roster.placeAny(this, 10)) continue;
                            this.bestIndices[levels[4]++] = this.roster.lastPlaced;
                        }
                        break;
                    }
                    case 6: {
                        for (int j = 0; j < this.combat.counts[i]; ++j) {
                            if (!this.roster.placeAny(this, 5)) continue;
                            this.bestIndices[levels[4]++] = this.roster.lastPlaced;
                        }
                        break;
                    }
                    case 9: {
                        for (int j = 0; j < this.combat.counts[i]; ++j) {
                            if (!this.roster.placeAny(this, -1)) continue;
                            this.bestIndices[levels[4]++] = this.roster.lastPlaced;
                        }
                        break;
                    }
                }
            }
            // Progress is paid out as money.
            this.roster.money += this.combat.progress;
            this.roster.headerB += this.combat.progress;
            // levels holds the list lines: 0 target, 1 rank gain, 2 the unit's flags + 1 when its
            // template is copied, 3 the bonus total, 4 new parts, 5 earnings, 6 money.
            this.levels[0] = this.combat.limit;
            this.levels[1] = this.roster.careerRank;
            this.levels[5] = this.combat.progress;
            this.levels[6] = this.roster.money;
            // settings[10] indexes slots here, so it must stay within 0..10.
            int unit = this.settings[10];
            // The gig counts as won when count reached limit.
            if (this.combat.count >= this.combat.limit) {
                // Units 4, 5, 6 and 10 open further part groups: mask 40 is groups 3 and 5, 4 is
                // group 2, 16 is group 4, and 63 is all six with costs up to 3.
                if (unit == 4) {
                    this.applyMask(40, 1);
                }
                if (unit == 5) {
                    this.applyMask(4, 1);
                }
                if (unit == 6) {
                    this.applyMask(16, 1);
                }
                if (unit == 10) {
                    this.applyMask(63, 3);
                }
                // The unit's cost is added to careerRank, capped at 9, then zeroed so a later win
                // adds nothing.
                this.roster.careerRank = (byte) FontRenderer.min(this.roster.careerRank + this.slots[unit].cost, 9);
                this.slots[unit].cost = 0;
                // Only a unit with neither bit 1 nor bit 2 set advances; the others keep their
                // state.
                if ((this.slots[unit].hitPoints & 3) == 0) {
                    if (unit == 2) {
                        this.slots[unit].hitPoints |= 2;
                        // Winning with unit 2 moves the selection to unit 3.
                        this.settings[10]++;
                    } else if (unit == 9 || unit == 10) {
                        this.slots[unit].hitPoints |= 2;
                        this.slots[unit].hitPoints |= 16;
                    } else {
                        if ((this.slots[unit].hitPoints & 32) == 0) {
                            if (unit == 7 || unit == 8) {
                                if (this.roster.careerRank == 7) {
                                    this.slots[unit].hitPoints |= 16;
                                } else {
                                    // XOR with 15 swaps 7 and 8, so settings[10] turns to the other
                                    // of the two slots.
                                    this.settings[10] ^= 15;
                                }
                                this.slots[unit].hitPoints |= 1;
                            } else if (unit == 5 || unit == 6) {
                                // Units 5 and 6 mark themselves done below careerRank 5; from 5
                                // on, units 3 to 6 all switch to bit 1.
                                if (this.roster.careerRank < 5) {
                                    this.slots[unit].hitPoints |= 2;
                                } else {
                                    // At careerRank 5 or more, slots 3..6 all get bit 1 in place of
                                    // bit 2.
                                    for (int j = 3; j <= 6; ++j) {
                                        this.slots[j].hitPoints &= ~2;
                                        this.slots[j].hitPoints |= 1;
                                    }
                                }
                                this.slots[unit].hitPoints |= 16;
                            } else {
                                this.slots[unit].hitPoints |= 16;
                                this.slots[unit].hitPoints |= 2;
                            }
                        }
                        // Slots 3..8 take their stats from the matching template
                        int template = unit - 3;
                        this.slots[unit].typeId = this.dialogs[template].typeId;
                        this.slots[unit].rank = this.dialogs[template].rank;
                        this.slots[unit].cost = this.dialogs[template].cost;
                        for (int j = 0; j < 6; ++j) {
                            this.slots[unit].moves[j] = this.dialogs[template].moves[j];
                        }
                        this.slots[unit].options[0] = this.dialogs[template].options[0];
                        this.slots[unit].options[1] = this.dialogs[template].options[1];
                        this.slots[unit].speed = this.dialogs[template].speed;
                        this.levels[2] = this.slots[unit].flags + 1;
                    }
                }
            }
            // Each unit 3 to 8 with bit 1 or 2 adds its flags bit to trailerByte.
            for (int j = 3; j <= 8; ++j) {
                if ((this.slots[j].hitPoints & 3) == 0) continue;
                this.roster.trailerByte |= 1 << this.slots[j].flags;
            }
            this.roster.writeState(this.engine, this.slots);
            this.direction = 0;
            Offset offset = this.cursor;
            // The list starts 10 pixels past the right edge.
            offset.x = this.engine.width + 10;
            this.cursor.y = 40;
            // levels[1] still holds careerRank from before the capped addition, so this turns it
            // into the gain; e.g. 3 raised to 7 leaves 4.
            this.levels[1] = this.roster.careerRank - this.levels[1];
            // step -1 makes the first frame play the win or loss sound and then start at entry 0.
            this.step = -1;
            // drawOptions clips rows between fadeLevel and baseline.
            this.fadeLevel = 30;
            this.baseline = this.engine.height - 18;
        } else if (event == EVENT_CLOSE) {
            this.state.soundEnabled = false;
            this.palette.hide(this.engine);
            this.engine.releaseGlyph(29);
            this.engine.clearBlocks(GIG_TEXTS);
            this.engine.clearBlocks(TRACK_NAMES);
            this.engine.clearBlocks(326);
        } else if (event == EVENT_ITEM_INIT) {
            // Winning with unit 10 gives the button action 27.
            if (item.type == 1 && this.settings[10] == 10 && this.combat.count >= this.combat.limit) {
                item.action = 27;
            }
        } else if (event == EVENT_FRAME) {
            if (this.state.mode == 4) {
                if (this.step < 0) {
                    if (this.combat.count >= this.combat.limit) {
                        this.engine.playSound(976);
                    } else {
                        this.engine.playSound(975);
                    }
                    this.step = 0;
                }
                // target is the x where entries come to rest, 20 right of glyph 11's width.
                int target = this.engine.getGlyphWidth(11) + 20;
                scroll: {
                    if (this.cursor.x <= target) {
                        // Move on to the next non-empty entry and restart the scroll from the right edge
                        do {
                            // Once step reaches 10 the slide stops for good.
                            if (this.step >= 10) {
                                break scroll;
                            }
                            this.step++;
                        } while (this.step >= 10 || this.levels[this.step] <= 0);
                        this.cursor.x = this.engine.width + 10;
                    } else {
                        // The cursor moves left one pixel per 3 ms.
                        this.cursor.x = this.quantizeTick(this.cursor.x, target, 3);
                    }
                }
                if (this.phase == 0) {
                    // keys keeps only mask 0x2083. A press of 1 or 128 moves rows down a line when
                    // some are hidden above, and 2 or 8192 moves them up when some are hidden
                    // below.
                    int keys = this.engine.pressedKeys & 0x2083;
                    if ((this.direction & 1) == 1 && (keys == 1 || keys == 128)) {
                        this.cursor.y += this.engine.fontSize;
                    }
                    if ((this.direction & 2) == 2 && (keys == 2 || keys == 8192)) {
                        this.cursor.y -= this.engine.fontSize;
                    }
                    return;
                }
            }
        } else if (event == EVENT_ITEM_UPDATE) {
            if (item.type == 10) {
                if (this.state.mode == 4) {
                    item.state &= ~4;
                    return;
                }
            } else if (item.resource == 8) {
                // value fills to 1000 over one second and drives the bar drawn below.
                item.value = FontRenderer.min(item.value + this.state.timeStep, 1000);
            } else if (item.resource == 17) {
                if (this.direction == 0) {
                    item.state |= 4;
                    return;
                }
                if ((item.state & 4) == 4) {
                    item.state &= ~4;
                    item.timer = 0;
                }
                if (this.direction == 2) {
                    // Direction 2 maps to frame 1 and direction 1 maps to frame 2.
                    item.frame = 1;
                } else if (this.direction == 1) {
                    item.frame = 2;
                } else {
                    item.frame = 0;
                }
            }
        } else if (event == EVENT_ITEM_DRAWN) {
            if (item.resource == 8) {
                // The palette buttons are drawn at 8, 107.
                this.palette.drawButtons(this.engine, 8, 107, 8);
                if (this.state.mode == 4 || this.state.mode == 8) {
                    this.drawOptions(this.cursor.x, this.cursor.y, this.engine.getGlyphWidth(11) + 20);
                }
                if (this.roster.careerRank > 0 && item.drawX == item.x) {
                    // careerRank 1 gives 61 and careerRank 9 gives 5, so a higher careerRank narrows the
                    // bar.
                    int barWidth = (9 - this.roster.careerRank) * 7 + 5;
                    // Interpolates from 68 at code 0 to barWidth at code 1000; e.g. careerRank 9
                    // (barWidth 5) with code 500 gives (5 - 68) * 500 / 1000 + 68 = 37.
                    int barOffset = (barWidth - 68) * item.value / 1000 + 68;
                    this.engine.clipRect(0, item.drawY + barOffset, 0, 0);
                    this.engine.drawGlyphSimple(9, item.drawX + 13, item.drawY + 6, 9);
                }
                // The clip is left narrowed for the next item to reset.
                this.state.clipNarrowed = true;
            }
        }
    }

    // Handles an event for the item at the given index: sets up, advances or ends
    // the bonus round, draws the item and updates its button state.
    private void handleRecording(int itemIndex, int event) {
        // The item is read before the event is checked, so state.items must hold itemIndex for
        // every event.
        ShapeData item = state.items[itemIndex];

        // Opening sets up the meter and writes the song without animation; a return from screen 9
        // keeps the round where it was.
        if(event == EVENT_OPEN) {
            state.soundEnabled = true;
            ProgressMeter meter = bonusTimer;
            FontRenderer gfx = engine;

            gfx.ensureLoaded(TRACK_NAMES);

            gfx.loadGlyph(28, true);

            gfx.loadGlyph(113, false);

            // visible is set by screen 9 when it returns here, so the slots are not reset; it is
            // cleared at once.
            if(meter.visible == true)
                meter.visible = false;
            else {
                meter.bonusTimer = 0;
                meter.left = 0;
                meter.focus = 0;
                // Only part 0 plays at first; parts 1 to 3 are -1, which writeSong leaves out.
                for (int a = 0; a < 4; a++) {
                    if (a == 0) {
                        this.trackParts[0] = this.savedParts[0];
                    } else {
                        this.trackParts[a] = -1;
                    }

                    // Each slot's row comes from buttonStates, and its cost from the part id saved
                    // for it.
                    this.counts[a] = this.buttonStates[a];
                    int cost = this.costs[a][this.savedParts[a]];
                    cost--;
                    // slotY is (cost - 1) * 50 + 100, so a cost of 3 gives 200, and focus sums
                    // this over the four slots. Rows of costs hold 40 entries, so savedParts values
                    // must stay below 40.
                    meter.slotY[a] = cost * 50 + 100;
                    meter.slotWeight[a] = 0;
                    meter.focus += meter.slotY[a];
                    meter.slotX[a] = 0;
                }

                // selected and total start at 0, the first slot.
                meter.average = 0;
                meter.selected = 0;
                meter.total = meter.selected;

                if (this.roster.levels[3] > 0) {
                    meter.offsets[0] = -15 * this.roster.levels[3] / 100;
                    meter.offsets[1] = -15 * this.roster.levels[3] / 100;
                }

            }

            meter.active = false;
            meter.dirty = false;
            meter.locked = false;
            meter.offsetA = 0;
            meter.repeatCount = 0;
            meter.offsetB = 0;
            meter.streak = 0;
            meter.delay = 0;
            meter.flashTimer = 0;
            meter.state = 0;
            meter.updateOffset(this, 0, 128);
            meter.top = 1;
            meter.level = this.phase == 3 && this.depth <= 1 ? 0 : 1000;
            meter.paletteBucket = -1;
            this.writeSong(false);
            meter.tintIndicator(this, gfx, meter.selected);
            hitResult = 0;
        } else if(event == EVENT_CLOSE) {
            state.soundEnabled = false;
            reset();
            ProgressMeter timer = bonusTimer;
            FontRenderer gfx = engine;
            timer.recomputeTotals();
            gfx.animations.stopAll();
            gfx.clearBlocks(TRACK_NAMES);
            gfx.releaseGlyph(28);
            gfx.releaseGlyph(113);
            gfx.releaseGlyph(115);
        } else if(event == EVENT_FRAME) {
            ProgressMeter meter = bonusTimer;
            FontRenderer gfx = engine;
            int diff = state.timeStep;
            meter.delay = FontRenderer.max(meter.delay - diff, 0);
            meter.flashTimer = FontRenderer.max(meter.flashTimer - diff, 0);
            boolean goOn = true;
            boolean done;

            // meter.top runs 1, then 2, then 3, then back to 1 for the next slot. State 3 ends the
            // round once total reaches 4.
            switch(meter.top) {
            case 1:
                done = meter.updateOffset(this, diff, 192);
                if(done) {
                    done = meter.advanceCounter(diff, 2);
                    if(done) {
                        meter.left = 0;
                        this.hitResult = 0;
                        meter.bonusTimer |= (1<<meter.selected);

                        meter.top = 2;
                        this.animStep = meter.barLimit[meter.selected];
                        meter.offsets[4] = 5;
                        gfx.animations.stopAll();
                    }
                }
                break;

            case 2:
                if(gfx.isPressed(1040) == true) {
                    this.hitResult = meter.count;

                    if(this.hitResult == 294) {
                        // Reached only when hitResult is 294. The chunk is written only when
                        // both soundSupported and soundEnabled are set.
                        gfx.vibrate(200);

                        if(gfx.soundSupported == true) {
                            byte[] data = this.audioBuffers[0].bytes;
                            int size = this.audioBuffers[0].size;
                            int chan = 1;

                            if(gfx.soundEnabled == true)
                                gfx.platform.loadAndPrepare(data, size, chan);
                        }
                        gfx.animations.play(meter.tick+meter.icons[meter.selected].x, meter.mood+meter.icons[meter.selected].y, 1, 50, 1);
                    }
                    else {
                        if(meter.dirty == true && meter.locked == false)
                            this.hitResult = 295;

                        meter.active=true;
                        int[] xtable = meter.xTable;
                        int phaseIdx = meter.phase;
                        xtable[phaseIdx] = -xtable[phaseIdx];
                        if (meter.xTable[meter.phase] == 0)
                            meter.xTable[meter.phase] = -1;

                        gfx.animations.play(meter.tick+meter.icons[meter.selected].x, meter.mood+meter.icons[meter.selected].y, 0, 50, 1);
                        gfx.animations.play(meter.tick+meter.icons[meter.selected].x, meter.mood+meter.icons[meter.selected].y, 2, 50, 1);
                    }
                }

                if (this.animStep > 1000 && this.bonusPending == false) {
                    meter.applyBonus(gfx, this.roster.levels[0]);
                    this.reset();
                    meter.total = meter.selected+1;
                    meter.top = 3;
                }
                else if(meter.dirty == true) {
                    if(meter.active == true) {
                        if(meter.count >= 296) {
                            meter.updateTrack(this, 295);
                            int[] xtable = meter.xTable;
                            int phaseIdx = meter.phase;
                            xtable[phaseIdx] = -xtable[phaseIdx];
                            gfx.animations.play(meter.tick+meter.icons[meter.selected].x, meter.mood+meter.icons[meter.selected].y, 0, 25, 1);
                        }
                    }
                    else {
                        meter.updateTrack(this, 0);
                        gfx.vibrate(50);
                        gfx.animations.play(meter.tick+meter.icons[meter.selected].x, meter.mood+meter.icons[meter.selected].y, 1, 50, 1);
                    }
                }
                else {
                    // Acts only when isPressed reports the 0x4000 bit of controlMask; the if branch
                    // itself is empty.
                    if(gfx.isPressed(this.controlMask & 0x4000) == false);
                    else {
                        meter.streak = 0;
                        meter.bonusTimer |= (1<<meter.selected);

                        meter.left = gfx.randomInRange(0,300);
                        meter.applyBonus(gfx, this.roster.levels[0]);
                        this.reset();
                        meter.total = meter.selected+1;
                        meter.top = 3;
                        this.animStep = 0;
                    }
                }

                if (this.bonusPending == true) {
                    if(meter.left >= 255)
                        if(meter.flashTimer == 0) {
                            meter.applyBonus(gfx, this.roster.levels[0]);
                            this.reset();
                            meter.total = meter.selected+1;
                            meter.top = 3;
                        }
                }

                break;

            case 3:
                done = meter.advanceCounter(diff, 0);
                if(done) {
                    done = meter.updateOffset(this, diff, 128);
                    if(done) {
                        if (this.animStep > 1000) {
                            // total is selected + 1, so 4 means the last of the four slots is
                            // done. goOn false then leads to state.step(15).
                            if(meter.total == 4)
                                goOn = false;
                            else {
                                // The next slot follows the last finished one, and its trackParts
                                // entry is refreshed from savedParts before the song is rewritten.
                                meter.selected = meter.total;
                                meter.tintIndicator(this, gfx, meter.selected);
                                meter.top = 1;
                                this.trackParts[meter.selected] = this.savedParts[meter.selected];
                                this.writeSong(false);
                            }
                        }
                    }
                }
                break;

            default:
                break;
            }

            if(goOn == false)
                state.step(15);
        }
        else if(event == EVENT_ITEM_DRAWN) {
            if(item.resource == 102) {
                ProgressMeter meter = bonusTimer;
                FontRenderer gfx = engine;
                short sx = item.drawX;
                short sy = item.drawY;
                // The dial origin is kept on the meter. The event-8 sprites and the item-109 flash
                // are placed relative to it.
                meter.tick = sx;
                meter.mood = sy;
                if(meter.top == 2) {
                    int endX = 0, endY = 0;
                    int startX = 0, startY = 147;
                    int index = 0;
                    int startValue = 0;

                    gfx.fillBox(sx + meter.pointerX + 39, sy + meter.pointerY + 35, 46, 46, meter.pattern[meter.paletteBucket], meter.pattern[meter.paletteBucket]);
                    // blink alternates between 0 and 1 every barLeft[selected] units of
                    // animStep. A period of 250 with animStep 600 gives 2 % 2 = 0. The period must
                    // be nonzero.
                    int blink = FontRenderer.abs(animStep) / meter.barLeft[meter.selected] % 2;
                    gfx.drawGlyphSimple(103, sx + meter.pointerX, sy + meter.pointerY, 9);
                    gfx.drawGlyphFrame(104, blink, 2, sx + 70-70, sy + 72-60, 9);

                    int[] entries = meter.xTable;
                    final int low = 20;

                    int select = meter.selected;
                    final int maxOffset = meter.barTop[select];
                    final int radius = meter.barWidth[select];
                    final int taper = meter.barColor[select];
                    final int angleShift = meter.barHeight[select];
                    final int minOffset = meter.barShade[select];

                    int next = meter.gap;
                    final int end = meter.hoverIndex;
                    // pairs of marked entries form the ends of a selection box
                    while(next < end) {
                        int offset = low + (FontRenderer.abs(entries[next++]) - animStep) / low;
                        if(offset < maxOffset) {
                            if(offset - low >= 0 && entries[next-1] > 0) {
                                if(meter.yTable[next-1] >= 2) {
                                    if((index & 1) == 0) {
                                        int value = entries[next-2];
                                        if(FontRenderer.abs(value) < 1000) {
                                            meter.yTable[next-2] = 0;
                                            continue;
                                        }
                                        startValue = value;
                                        int pos = low + (FontRenderer.abs(value) - animStep) / low;
                                        pos -= low;
                                        int span = maxOffset - low;
                                        int half = span / 2;
                                        // Angle index into the 256-entry tables is pos * 192 /
                                        // span minus angleShift, masked to 0..255 so negative values
                                        // wrap. With pos 40 and span 80 that is 96 - angleShift.
                                        int angle = (pos * 192 / span - angleShift) & 0xff;
                                        // The radius shrinks toward both ends of the span: at pos
                                        // equal to half, amp is the full radius, and at pos 0 it
                                        // is radius - 5. Start points use a fixed 5 where end
                                        // points and notes use taper.
                                        int amp = radius - (half - FontRenderer.abs(pos - half)) * 5 / half;
                                        if(pos >= 0) {
                                            startX = 70 + (cosTable[angle] * amp >> 16);
                                            startY = 72 - (sinTable[angle] * amp >> 16);
                                        } else {
                                            startX = meter.icons[meter.selected].x;
                                            startY = meter.icons[meter.selected].y;
                                        }
                                        index++;
                                    }
                                    int pos = low + (FontRenderer.abs(entries[next-1]) - animStep) / low;
                                    pos -= low;
                                    int span = maxOffset - low;
                                    int half = span / 2;
                                    int angle = (pos * 192 / span - angleShift) & 0xff;
                                    int amp = radius - (half - FontRenderer.abs(pos - half)) * taper / half;
                                    endX = 70 + (cosTable[angle] * amp >> 16);
                                    endY = 72 - (sinTable[angle] * amp >> 16);
                                    continue;
                                }
                                if((index & 1) == 1) {
                                    ProgressMeter.drawArc(
                                        gfx,
                                        startX,
                                        startY,
                                        endX,
                                        endY,
                                        sx,
                                        sy,
                                        radius,
                                        meter.dirty == true && meter.active == true && startValue - animStep <= 200
                                    );
                                    index++;
                                }
                            }
                            continue;
                        }
                        // The first entry past maxOffset ends the pass. If it closes a box, the end
                        // is pinned at the dial bottom (70, radius + 72), and the start is still
                        // computed and marked with yTable 1.
                        if(meter.yTable[next-1] >= 2) {
                            endX = 70;
                            endY = radius + 72;
                            if((index & 1) == 0 && next - 1 != meter.gap) {
                                int value = entries[next-2];
                                if(FontRenderer.abs(value) < 1000) {
                                    meter.yTable[next-2] = 0;
                                } else {
                                    startValue = value;
                                    int pos = low + (FontRenderer.abs(value) - animStep) / low;
                                    pos -= low;
                                    int span = maxOffset - low;
                                    int half = span / 2;
                                    int angle = (pos * 192 / span - angleShift) & 0xff;
                                    int amp = radius - (half - FontRenderer.abs(pos - half)) * 5 / half;
                                    if(pos >= 0) {
                                        startX = 70 + (cosTable[angle] * amp >> 16);
                                        startY = 72 - (sinTable[angle] * amp >> 16);
                                    } else {
                                        startX = meter.icons[meter.selected].x;
                                        startY = meter.icons[meter.selected].y;
                                    }
                                    index++;
                                    meter.yTable[next-2] = 1;
                                }
                            }
                        }
                        break;
                    }
                    if((index & 1) == 1) {
                        ProgressMeter.drawArc(
                            gfx,
                            startX,
                            startY,
                            endX,
                            endY,
                            sx,
                            sy,
                            radius,
                            meter.dirty == true && meter.active == true && startValue - animStep <= 200
                        );

                    }
                    gfx.clipRect(0, 0, 0, 0);

                    next = meter.gap;
                    while(next < end) {
                        int value = entries[next++];
                        int offset = low + (FontRenderer.abs(value) - animStep) / low;
                        // The walk stops at the first entry past maxOffset, so entries are expected
                        // in ascending order of magnitude.
                        if(offset >= maxOffset)
                            break;
                        if(offset < minOffset) {
                            // Entries below minOffset are dropped for good by moving gap forward, so
                            // later passes start after them.
                            meter.gap++;
                            continue;
                        }
                        if(meter.xTable[next-1] >= 0
                                && (meter.yTable[next-1] != 2 && (FontRenderer.abs(value) >= meter.level || meter.yTable[next-1] == 1))) {
                            offset -= low;
                            int span = maxOffset - low;
                            int half = span / 2;
                            int angle = (offset * 192 / span - angleShift) & 0xff;
                            int amp = radius - (half - FontRenderer.abs(offset - half)) * taper / half;
                            int frame = offset >= -10 && value >= 0 ? 0 : 1;
                            int gx = 70 + (cosTable[angle] * amp >> 16);
                            int gy = 72 - (sinTable[angle] * amp >> 16);
                            gfx.drawGlyphAt(frame + 113, meter.paletteBucket, 6, sx + gx, sy + gy, frame, 18);
                        }
                    }

                    gfx.animations.draw(gfx);

                    gfx.drawGlyphSimple(105, sx + 70-29, sy + 72+23, 9);

                    gfx.drawGlyphFrame(106, meter.offsetA, 3, sx + 70+36, sy + 72-69, 9);
                    int dialFrame = animStep;
                    dialFrame = FontRenderer.abs(dialFrame);
                    dialFrame = (dialFrame/100)%12;
                    gfx.drawGlyphFrame(112, dialFrame, 12, sx + meter.icons[meter.selected].x, sy + meter.icons[meter.selected].y, 18);

                    gfx.clipRect(0, 0, 0, 0);
                }
                else {
                    gfx.drawGlyphFrame(104, 0, 2, sx + 70-70, sy + 72-60, 9);

                    gfx.fillBox(sx + meter.pointerX + 39, sy + meter.pointerY + 35, 46, 46, meter.pattern[meter.paletteBucket], meter.pattern[meter.paletteBucket]);

                    gfx.drawGlyphSimple(103, sx + meter.pointerX, sy + meter.pointerY, 9);

                    gfx.drawGlyphFrame(106, meter.offsetA, 3, sx + 70+36, sy + 72-69, 9);

                    gfx.drawGlyphSimple(105, sx + 70-29, sy + 72+23, 9);
                }
            }
            else if(item.resource == 109) {
                ProgressMeter meter = bonusTimer;
                FontRenderer gfx = engine;
                short sx = item.drawX;
                short sy = item.drawY;
                int offsetY = sy + 9;
                if (meter.total < 4)
                {
                    int glyphFrame = 6;
                    if (meter.flashTimer > 0)
                    {
                        if (meter.flashTimer / 200 % 2 == 0)
                            glyphFrame += + meter.state;
                    }
                    gfx.drawGlyphFrame(108, glyphFrame, 9, sx + 6 + meter.total*6, offsetY, 9);
                }

                // tempos[tempoIndex] must be nonzero. A value of 120 gives 500, and aux then
                // counts from 10 down to 1 over each 500 units: a remainder of 250 gives 5.
                int period = 60000/tempos[tempoIndex];
                int pulse = animStep % period;
                pulse = 10 - (pulse*10/period);

                for (int i = 0; i < 4; i++) {
                    if (meter.top != 2)
                        pulse = 10;

                    int offset = 61 - (meter.slotX[i]+pulse);

                    if (61 - offset > 0) {
                        int bucket = bucketIndex(savedParts[i]);
                        int frame = 107+((i == meter.total) ? 1 : 0);
                        gfx.clipRect(0, offsetY+10 + offset, gfx.width, 61 - offset);
                        gfx.drawGlyphFrame(frame, bucket, 9, sx + 6 + i * 6, offsetY, 9);
                    }
                }

                gfx.clipRect(0, 0, 0, 0);

                if (meter.streak >= 2) {
                    gfx.setFont(132);
                    gfx.drawText(299+meter.streak-2, sx + 17, sy + 108, 0xFFFFFF, 18);
                }

                if (meter.delay > 0) {

                    int textY = 70 + 30 * meter.delay / 2000;

                    gfx.setFont(130);
                    gfx.drawText(299+meter.stage, sx + 17, sy + textY, 0xFFFFFF, 18);
                }

                if (meter.flashTimer > 0) {
                    if (meter.flashTimer / 200 % 2 == 0)
                        gfx.drawGlyphFrame(28, meter.state, 3, meter.tick + 70, meter.mood + 72+2, 18);
                }
            }
            else if(item.resource == 111) {
                ProgressMeter meter = bonusTimer;
                FontRenderer gfx = engine;
                short sy = item.drawY;
                if (meter.top == 2) {
                    int slot = meter.selected;
                    gfx.setFont(132);
                    int entry = roster.groupIds[slot][counts[slot]]<<2;
                    entry += slot;

                    gfx.platform.writeStringField(gfx.blocks[952], gfx.blocks[883], gfx.blocks[entry + TRACK_NAMES]);
                    gfx.drawText(952, gfx.width/2-17, sy + 14, 0xFFFFFF, 18);
                }
            }
        }
        else if(event == EVENT_ITEM_UPDATE) {
            if (item.resource == 305) {
                switch(bonusTimer.top)
                {
                default:
                    item.animMask = 0;
                    break;
                case 1:
                    return;
                }
            }
            else if (item.resource == 287) {
                switch(bonusTimer.top)
                {
                default:
                    item.frame = 0;
                    break;
                case 1:
                    int target = 305 + bonusTimer.selected;
                    if (item.frame != target - item.resource) {
                        // frame holds the target id minus item.resource as a byte, so resource 287
                        // with selected 2 gives 20. state and timer change only when the target
                        // changes.
                        item.frame = (byte)(target - item.resource);
                        item.timer = 0;
                        item.state &= ~4;
                        item.state |= 0x10;
                        return;
                    }

                    return;
                case 2:
                    if (hitResult != 0) {
                        // hitResult is consumed and reset to 0 here, so each value reaches
                        // updateTrack once. A value of 295 gives frame 8.
                        item.frame = (byte)(hitResult - item.resource);
                        bonusTimer.updateTrack(this, hitResult);
                        item.animMask = 0;
                        item.timer = 500;
                        item.state &= ~4;
                        item.state |= 0x10;
                        hitResult = 0;
                        return;
                    }

                    // The 500 timer set above counts down by timeStep. Reaching 0 breaks out of
                    // the switch and sets state bit 4 below.
                    if(item.timer != 0 && item.animMask == 0) {
                        item.timer -= state.timeStep;
                        if (item.timer <= 0) {
                            item.timer = 0;
                            break;
                        }
                    }
                    return;
                case 3:
                    // For resource 287 this is 6.
                    int frame = 293 - item.resource;

                    if (item.frame >= frame) {
                        item.frame = (byte)((bonusTimer.left * 100 / 300) / 17);
                        item.animMask = 4;
                        item.timer = 0;
                        item.state &= ~4;
                        item.state |= 0x10;
                        return;
                    }

                    return;
                }
            }
            else if (item.type != 1)
                return;
            else if (bonusTimer.top == 1 && bonusTimer.bonusTimer == 15) {
                item.state &= ~4;
                return;
            }

            // Reached when a 305 or 287 switch breaks out (an unlisted state, or the state-2
            // countdown hitting zero), and for type 1 items not caught above.
            item.state |= 4;
        }
    }

    /**
     * settings[7], settings[8] and settings[9] hold three picks whose ranges are 0..5, 0..3 and 0..3.
     * EVENT_OPEN copies them into savedPicks[0..2], and EVENT_ITEM_ACTION on an item with type 2 copies them
     * back.
     */
    private void handleLookEditor(int index, int event) {
        ShapeData item = state.items[index];


        if (event == EVENT_OPEN) {
            state.soundEnabled = true;
            if (settings[7] == -1)
                settings[7] = 0;
            savedPicks[0] = settings[7];
            savedPicks[1] = settings[8];
            savedPicks[2] = settings[9];
            palette.show(engine, settings[7], settings[8], settings[9]);
            engine.ensureLoaded(LOOK_BODY_NAMES);
            return;
        }


        if (event == EVENT_CLOSE) {
            state.soundEnabled = false;
            palette.hide(engine);
            engine.clearBlocks(LOOK_BODY_NAMES);
            // Only the first SAVED_SETTINGS (13) of the 17 entries are handed to saveSettings.
            engine.saveSettings(settings, SAVED_SETTINGS);
            return;
        }


        if (event == EVENT_FRAME) {
            if (engine.isPressed(65536)) {
                // These bounds match the wrap spans used under EVENT_ITEM_ACTION, so random picks stay
                // inside the ranges the stepping code cycles through.
                settings[7] = engine.randomBelow(6);
                settings[8] = engine.randomBelow(4);
                settings[9] = engine.randomBelow(4);
                palette.update(engine, settings[7], settings[8], settings[9]);
                return;
            }
        } else if (event == EVENT_ITEM_INIT) {
            if (item.resource == 951) {
                ScreenRenderer.copyCString(engine.blocks[951], 0, roster.nameBytes, 0);
                return;
            }
        } else if (event == EVENT_ITEM_UPDATE) {
            if (item.resource == 124) {
                state.scrollOffset = 0;
                return;
            }
        } else if (event == EVENT_ITEM_DRAW) {
            if (item.resource == 124) {
                engine.clipRect(0, 0, 0, 0);
                // x and drawX follow the screen width. The sprite x and the clip below
                // are placed from drawX.
                item.x = (short) (engine.width - 103);
                item.drawX = item.x;
                engine.drawGlyphSimple(127, engine.width - 8,
                        item.drawY + 3, 33);
                engine.drawGlyphSimple(128, item.drawX + 12,
                        item.drawY + 17, 9);
                engine.clipRect(item.drawX, item.drawY, item.width, item.height);
                state.clipNarrowed = true;
                return;
            }
        } else if (event == EVENT_ITEM_DRAWN) {
            if (item.resource == 125) {
                palette.drawButtons(engine, item.drawX + 3, item.drawY + 86, 8);
                return;
            }
            if (item.resource == LOOK_BODY) {
                if (state.mode == 4) {
                    int pick = settings[7];
                    int px = engine.width - 53;
                    int py = item.drawY + engine.fontSize - 3;
                    engine.setFont(132);
                    engine.platform.writeIntField(engine.blocks[952],
                            engine.blocks[LOOK_BODY_NAMES + pick / 3], pick % 3 + 1);
                    engine.drawText(952, px, py, 0xFFFFFF, 17);
                    return;
                }
            } else if (item.resource == LOOK_HAIR) {
                if (state.mode == 4) {
                    int px = engine.width - 53 - 7;
                    int py = item.drawY + engine.fontSize - 3;
                    engine.fillBox(px, py, 15, 15, palette.rowColors[palette.selectedRow][palette.selectedCol], 0x808080);
                    return;
                }
            } else if (item.resource == LOOK_CLOTHES) {
                if (state.mode == 4) {
                    int px = engine.width - 53 - 7;
                    int py = item.drawY + engine.fontSize - 3;
                    engine.fillBox(px, py, 15, 15, palette.colColors[palette.selectedRow][palette.selectedTheme], 0x808080);
                    return;
                }
            }
        } else if (event == EVENT_ITEM_ACTION) {
            if (item.resource == LOOK_BODY || item.resource == LOOK_HAIR
                    || item.resource == LOOK_CLOTHES) {
                if (engine.isPressed(2572)) {
                    int delta = engine.isPressed(2052) ? 1 : -1;
                    int slotIndex = item.resource == LOOK_BODY ? 7
                            : item.resource == LOOK_HAIR ? 8 : 9;
                    int span = item.resource == LOOK_BODY ? 6 : 4;
                    settings[slotIndex] += delta;
                    if (settings[slotIndex] >= span)
                        settings[slotIndex] = 0;
                    if (settings[slotIndex] < 0)
                        settings[slotIndex] = span - 1;
                    palette.update(engine, settings[7], settings[8], settings[9]);
                    return;
                }
            } else if (item.type == 2) {
                settings[7] = savedPicks[0];
                settings[8] = savedPicks[1];
                settings[9] = savedPicks[2];
            }
        }
    }


    private void handleGigSummary(int index, int event) {
        ShapeData item = state.items[index];


        if (event == EVENT_OPEN) {
            state.soundEnabled = true;
            engine.ensureLoaded(310);
            engine.ensureLoaded(GIG_TEXTS);
            engine.loadGlyph(29, true);
            palette.show(engine, settings[7], settings[8], settings[9]);
            // Entries 0..6 start at 0 and entries 7..9 at -1. EVENT_FRAME skips every entry that is not
            // above 0, so only the levels filled in below can become the current step.
            for (int idx = 0; idx < 10; idx++)
                levels[idx] = idx <= 6 ? 0 : -1;
            levels[0] = combat.limit;
            levels[5] = combat.progress;
            levels[6] = roster.money + levels[5];
            direction = 0;
            cursor.x = engine.width + 10;
            cursor.y = 40;
            step = 0;
            fadeLevel = 30;
            baseline = engine.height - 18;
            return;
        }


        if (event == EVENT_CLOSE) {
            state.soundEnabled = false;
            palette.hide(engine);
            engine.releaseGlyph(29);
            engine.clearBlocks(GIG_TEXTS);
            engine.clearBlocks(310);
            return;
        }


        if (event == EVENT_FRAME) {
            if (state.mode == 4) {
                int threshold = engine.getGlyphWidth(11) + 20;
                if (cursor.x <= threshold) {
                    do {
                        if (step >= 10)
                            break;
                        step++;
                    } while (step < 10 && levels[step] <= 0);
                    // the cursor only restarts while a further level remains
                    if (step < 10)
                        cursor.x = engine.width + 10;
                } else {
                    cursor.x = quantizeTick(cursor.x, threshold, 3);
                }
            }


            int key = engine.pressedKeys & 8323;
            if ((direction & 1) == 1
                    && (key == 1 || key == 128))
                cursor.y += engine.fontSize;
            if ((direction & 2) == 2
                    && (key == 2 || key == 8192))
                cursor.y -= engine.fontSize;


            return;
        }


        if (event == EVENT_ITEM_UPDATE) {
            if (item.type == 10 && state.mode == 4) {
                item.state &= ~4;
                return;
            }
        } else if (event == EVENT_ITEM_DRAWN) {
            if (item.resource == 8) {
                palette.drawButtons(engine, 8, 107, 8);
                if (state.mode == 4 || state.mode == 8)
                    drawOptions(cursor.x, cursor.y,
                            engine.getGlyphWidth(11) + 20);


                if (roster.careerRank > 0) {
                    // The clip top moves up 7 per tier. For example, tier 9 gives drawY + 5 and
                    // tier 1 gives drawY + 61.
                    engine.clipRect(0, item.drawY + 5 + (9 - roster.careerRank) * 7, 0, 0);
                    engine.drawGlyphSimple(9, item.drawX + 13,
                            item.drawY + 6, 9);
                }


                state.clipNarrowed = true;
            }
        }
    }


    private void handleCareerEnding(int index, int event) {
        ShapeData item = state.items[index];


        if (event == EVENT_OPEN) {
            state.soundEnabled = true;
            engine.ensureLoaded(TRACK_NAMES);
            engine.loadGlyph(29, true);
            engine.loadGlyph(25, true);
            palette.show(engine, settings[7], settings[8], settings[9]);


            for (int idx = 0; idx < 10; idx++)
                levels[idx] = idx <= 6 ? 0 : -1;


            levels[7] = roster.savedCount;

            // index of the record with the highest score
            int bestRecord = 0;
            int bestScore = -1;
            for (int i = 0; i < roster.count; i++) {
                if (roster.slots[i].offset > bestScore) {
                    bestRecord = i;
                    bestScore = roster.slots[i].offset;
                }
            }
            levels[8] = bestRecord;

            // tally the choices of all records and keep the three most frequent
            int[][] tally = new int[4][40];
            for (int i = 0; i < roster.count; i++) {
                for (int k = 0; k < 4; k++) {
                    tally[k][roster.slots[i].partIds[k]]++;
                }
            }
            int first = 0;
            int second = 0;
            int third = 0;
            int found = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 40; col++) {
                    if (tally[row][col] > first) {
                        third = second;
                        second = first;
                        first = tally[row][col];
                        bestIndices[2] = bestIndices[1];
                        bestIndices[1] = bestIndices[0];
                        bestIndices[0] = row * 40 + col;
                        found++;
                    } else if (tally[row][col] > second) {
                        third = second;
                        second = tally[row][col];
                        bestIndices[2] = bestIndices[1];
                        bestIndices[1] = row * 40 + col;
                        found++;
                    } else if (tally[row][col] > third) {
                        third = tally[row][col];
                        bestIndices[2] = row * 40 + col;
                        found++;
                    }
                }
            }
            if (found > 3)
                found = 3;
            levels[9] = found;
            direction = 0;


            // cursor.x starts at the EVENT_FRAME threshold of 15, and step starts at 6. The first
            // EVENT_FRAME therefore moves straight to step 7.
            cursor.x = 15;
            cursor.y = 70;
            fadeLevel = 65;
            baseline = engine.height - 18;
            step = 6;


            loadSlot(levels[8]);
            return;
        }


        if (event == EVENT_CLOSE) {
            state.soundEnabled = false;
            reset();
            engine.animations.stopAll();


            engine.clearBlocks(TRACK_NAMES);
            engine.releaseGlyph(29);
            engine.releaseGlyph(25);


            palette.hide(engine);
            return;
        }


        if (event == EVENT_FRAME) {
            if (cursor.x >= 15) {
                // The next step waits until no effect in engine.animations is still active. Steps 7, 8
                // and 9 each start one effect, and each following step slides the cursor in from
                // -width / 2.
                if (step < 10 && engine.animations.countActive() == 0) {
                    step++;
                    if (step < 10) {
                        if (step == 7)
                            engine.animations.play(150, 75, 3, 100, 1);
                        else if (step == 8)
                            engine.animations.play(110, 100, 3, 100, 1);
                        else if (step == 9)
                            engine.animations.play(100, 150, 3, 100, 1);
                        cursor.x = -engine.width / 2;
                    }
                }
            } else {
                cursor.x = quantizeTick(cursor.x, 15, 3);
            }


            // After the last step, each EVENT_FRAME has about a 10% chance to add an effect, up to 5
            // active at once. Positions keep 20 pixels off the sides, 60 off the top and 40 off
            // the bottom.
            if (step == 10 && engine.animations.countActive() < 5
                    && engine.randomBelow(100) < 10) {
                engine.animations.play(engine.randomInRange(20, engine.width - 20),
                        engine.randomInRange(60, engine.height - 40), 3, 100, 1);
            }


            engine.animations.advance(state.timeStep);


            int key = engine.pressedKeys & 8323;
            if ((direction & 1) == 1
                    && (key == 1 || key == 128))
                cursor.y += engine.getFontSize(132);
            if ((direction & 2) == 2
                    && (key == 2 || key == 8192))
                cursor.y -= engine.getFontSize(132);


            return;
        }


        if (event == EVENT_ITEM_UPDATE) {
            // With direction 0 bit 4 of state is set. Otherwise bit 4 is cleared with timer
            // zeroed, and frame takes 1 for direction 2, 2 for direction 1, and 0 for any other
            // value.
            if (item.resource == 17) {
                if (direction == 0) {
                    item.state |= 4;
                } else {
                    if ((item.state & 4) == 4) {
                        item.state &= ~4;
                        item.timer = 0;
                    }


                    if (direction == 2)
                        item.frame = 1;
                    else if (direction == 1)
                        item.frame = 2;
                    else
                        item.frame = 0;
                }
                return;
            }
        } else if (event == EVENT_ITEM_DRAWN) {
            if (item.resource == 151) {
                engine.animations.draw(engine);
                palette.drawButtons(engine, engine.width - 8, engine.height - 19, 32);
                if (state.mode == 4 || state.mode == 8)
                    drawOptions(cursor.x, cursor.y, 15);
            }
        }
    }


    private int indexOfId(int id) {
        for (int i = 0; i < roster.activeCount; i++) {
            if (roster.queue[i] == id) {
                return i;
            }
        }
        return -1;  // Not found
    }


    private void resetKeys() {
        entryId = -1;
        entryIndex = -2;
        for (int idx = 0; idx < 4; idx++) {
            counts[idx] = 0;
            buttonStates[idx] = -1;
            savedParts[idx] = -1;
        }
        tempoIndex = 2;
    }


    private void showTierMessage(int tier) {
        switch (tier) {
            case 3:
                activeIndex = 619;
                break;
            case 4:
                activeIndex = 624;
                break;
            case 5:
                activeIndex = 630;
                break;
            case 6:
                activeIndex = 637;
                break;
            case 7:
                activeIndex = 642;
                break;
            case 8:
                activeIndex = 646;
                break;
            case 9:
                activeIndex = 651;
                break;
            case 10:
                activeIndex = 661;
                break;
        }
        engine.ensureLoaded(activeIndex);
        start(activeIndex, -1);
    }


    private void showRankMessage(int rank) {
        switch (rank) {
            case 3:
                activeIndex = 662;
                break;
            case 4:
                activeIndex = 666;
                break;
            case 5:
            case 6:
                if (roster.careerRank < 5)
                    activeIndex = 669;
                else
                    activeIndex = 672;
                break;
            case 7:
            case 8:
                activeIndex = 676;
                break;
            case 9:
                activeIndex = 695;
                break;
            case 10:
                activeIndex = 698;
                break;
        }
        engine.ensureLoaded(activeIndex);
        start(activeIndex, -1);
    }


    /**
     * skippedNotes[0] holds the entry count, and the entries sit at 1..count. A count of 0 or less
     * always gives false, and a count over 255 runs past the table.
     */
    private boolean isEnabled(int value) {
        for (int i = 1; i <= skippedNotes[0]; i++)
            if (value == skippedNotes[i])
                return true;
        return false;
    }

    private void initialize() {
        // 16.16 fixed-point sine and cosine, 256 steps per full turn
        int[] sinValues = {
            0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586,
            25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189,
            46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913,
            60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516,
            65535, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144,
            60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464,
            46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557,
            25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608,
            0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586,
            -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189,
            -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913,
            -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516,
            -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144,
            -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464,
            -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557,
            -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608 };

        int[] cosValues = {
            65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144,
            60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464,
            46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557,
            25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608,
            0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586,
            -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189,
            -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913,
            -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516,
            -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144,
            -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464,
            -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557,
            -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608,
            0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586,
            25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189,
            46340, 47464, 48558, 49624, 50660, 51665, 52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913,
            60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516 };

        for (int angle = 0; angle < 256; angle++) {
            sinTable[angle] = sinValues[angle];
            cosTable[angle] = cosValues[angle];
        }
        animStep = 0;
        bonusPending = false;
        tempos[0] = 70;
        tempos[1] = 95;
        tempos[2] = 115;
        tempos[3] = 140;
        tempoIndex = 2;
        cursor = this.engine.platform.createPoint();
        inputBox = this.engine.platform.createClipRect();
        int[] table = { 8, 9, 7, 5, 6, 5 };
        for (int group = 0; group < 6; group++) {
            // Running totals turn the group sizes {8, 9, 7, 5, 6, 5} into end bounds {8, 17, 24,
            // 29, 35, 40}. Group g covers entries groupEnds[g-1] up to but not including
            // groupEnds[g], so group 0 is 0..7 and group 1 is 8..16. The last bound, 40,
            // matches the second dimension of costs.
            groupEnds[group] = table[group] + (group > 0 ? groupEnds[group - 1] : 0);
        }

        this.engine.reader.openResource(this.engine.blocks[897]);
        for (int entry = 0; entry < 40; entry++) {
            for (int column = 0; column < 4; column++) {
                costs[column][entry] = 0;
                this.engine.reader.readBytes(this.engine.oneByte, 1);
                costs[column][entry] = this.engine.oneByte[0];
            }
        }
        this.engine.reader.close();
        for (int pos = 0; pos < languageNames.length; pos++) {
            languageNames[pos] = 0;
        }
        // textColumn is set to 0 and then 1 so block 141 is loaded once per row. Each load is
        // copied into its own 50-byte half of languageNames, and the caller's block is restored
        // afterwards.
        int savedBlock = this.engine.textColumn;
        for (int row = 0; row < 2; row++) {
            this.engine.textColumn = row;
            this.engine.releaseSlot(141);
            this.engine.loadGroupOrBlock(141);
            ScreenRenderer.copyCString(languageNames, row * 50, this.engine.blocks[141], 0);
        }
        this.engine.textColumn = savedBlock;
        this.engine.loadGroupOrBlock(902);
        this.engine.loadGroupOrBlock(464);
        this.engine.loadGroupOrBlock(2);
        this.engine.setFont(131);
        this.engine.setFont(132);
        AnimationPool pool = this.engine.animations;
        FontRenderer renderer = this.engine;
        // The sprites and the 20 actor states are built only while the pool is empty. Later calls
        // skip that and only clear each state's playing flag.
        if (pool.count == 0) {
            table = new int[] {
                136, 100, 137, 100, 138, 100, 139, 100
            };
            
            int tableIndex = 0;
            for (int i = 0; i < 4; i++) {
                pool.sprites[i] = null;
                int alpha = table[tableIndex + 1] * 255 / 100;
                int fontId = table[tableIndex];
                boolean opaque = (alpha == 255);
                boolean loaded = false;
                // Only ids 130..139 load, into layouts[id - 130]. If any sub-slot fails to load,
                // the block is left with loaded false and the sprite stays null.
                load: {
                    if (fontId >= 130 && fontId <= 139) {
                        int idx = fontId - 130;
                        if (renderer.layouts[idx] == null) {
                            renderer.layouts[idx] = new MenuItem();
                        }

                        if (renderer.layouts[idx].count == 0) {
                            int count = renderer.getSlotCount(fontId);
                            for (int part = 0; part < count; part++) {
                                if (renderer.layouts[idx + part] == null) {
                                    renderer.layouts[idx + part] = new MenuItem();
                                }

                                if (renderer.glyphs[fontId + part] == null) {
                                    renderer.glyphs[fontId + part] = renderer.platform.createImageHolder();
                                }

                                if (!renderer.layouts[idx + part].load(fontId + part, renderer, opaque)) {
                                    loaded = false;
                                    break load;
                                }
                            }
                        }

                        loaded = true;
                    }
                }

                if (loaded) {
                    pool.sprites[i] = renderer.layouts[table[tableIndex] - 130];
                }

                if (pool.sprites[i] != null) {
                    pool.sprites[i].drawMode = alpha;
                }

                tableIndex += 2;
            }

            pool.count = 20;
            for (int i = 0; i < pool.count; i++) {
                pool.animations[i] = new ActorState(pool);
                pool.animations[i].position = renderer.platform.createPoint();
                pool.animations[i].rightSlot = renderer.platform.createPoint();
                pool.animations[i].upSlot = renderer.platform.createPoint();
                pool.animations[i].downSlot = renderer.platform.createPoint();
            }
        }

        for (int i = 0; i < pool.count; i++) {
            pool.animations[i].playing = false;
        }

        BattleController2 scoring = this.combat;
        scoring.hand = new CardHand(scoring);
        scoring.bonusTable[0] = 200;
        scoring.bonusTable[1] = 300;
        scoring.bonusTable[2] = 200;
        scoring.bonusTable[3] = 300;
        scoring.bonusTable[4] = 300;
        scoring.bonusTable[5] = 200;
        scoring.bonuses[0] = 100;
        scoring.bonuses[1] = 250;
        scoring.bonuses[2] = 1000;
        scoring.bonuses[3] = 500;
        scoring.bonuses[4] = 50;
        scoring.bonuses[5] = 100;
        scoring.bonuses[6] = 250;
        scoring.bonuses[7] = 50;
        scoring.bonuses[8] = 200;
        scoring.bonuses[9] = 500;
        scoring.resuming = false;
        this.columnSelector.mode = 0;
        bonusTimer.initSlots(this.engine);
        Roster rosterRef = this.roster;
        for (int i = 0; i < 40; i++) {
            rosterRef.slots[i] = new Header(rosterRef);
        }
        ClubScene scene = this.clubScene;
        FontRenderer context = this.engine;
        scene.renderer = context;
        scene.totalRenderTime = 0;
        scene.frameCount = 0;
        scene.loadedResource = -1;
        scene.offscreenTarget = new Image2D(99, scene.renderer.width, scene.renderer.height);
        scene.background = new Background();
        scene.background.setImage(scene.offscreenTarget);
        accumulator = 0;
        flashTimer = 0;
        skippedNotes[0] = 0;
        pendingSelection = -1;
        lastIndex = -1;
        levelUpPending = false;
        syncPending = false;
        exitRequested = false;
        cheatProgress = 0;
        controlMask = 0;
        int[] pathValues = new int[] {
            64, 256, 16384, 4096 };
        
        for (int i = 0; i < 4; i++) {
            cheatKeys[i] = pathValues[i];
        }

        int[] unitData = new int[] {
            0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 75, 214,
            7, 1, 255, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0,
            63, 0, 144, 288, 0, 255, 2, 3, 8, 0, 1, 7, 15, 15, 0, 0,
            0, 0, 0, 0, 63, 0, 36, 347, 255, 255, 255, 1, 12, 1, 1, 11,
            20, 10, 0, 0, 0, 0, 0, 0, 63, 0, 215, 333, 4, 255, 1, 10,
            25, 2, 1, 17, 10, 20, 0, 0, 0, 0, 0, 0, 63, 1, 235, 225,
            6, 3, 0, 255, 15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5, 0,
            63, 5, 155, 10, 255, 6, 9, 8, 15, 3, 1, 12, 5, 5, 0, 20,
            0, 5, 5, 0, 63, 3, 247, 116, 5, 4, 7, 8, 30, 5, 1, 19,
            5, 5, 20, 5, 5, 5, 7, 3, 63, 2, 70, 114, 9, 0, 255, 6,
            18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7, 3, 63, 4, 325, 21,
            255, 6, 5, 255, 22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10,
            63, 0, 33, 18, 255, 7, 255, 5, 26, 8, 1, 6, 10, 10, 10, 10,
            10, 10, 20, 20, 63, 0, 321, 361, 255, 255, 3, 255 };
        
        int[] dialogData = new int[] {
            16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 0, 21, 12, 2, 0, 5,
            20, 5, 5, 5, 5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 10, 5,
            10, 5, 0, 42, 12, 3, 0, 5, 5, 5, 20, 5, 5, 5, 0, 8,
            15, 5, 0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 15, 5, 0, 5,
            5, 5, 5, 22, 5, 5, 5, 16 };
        
        int pos = 0;
        for (int unit = 0; unit < 11; unit++) {
            backupSlots[unit] = new Unit(this);
            slots[unit] = new Unit(this);
            backupSlots[unit].handle = this.engine.platform.createPoint();
            slots[unit].handle = this.engine.platform.createPoint();
            backupSlots[unit].typeId = (byte) unitData[pos++];
            backupSlots[unit].rank = (byte) unitData[pos++];
            backupSlots[unit].cost = (byte) unitData[pos++];
            slots[unit].power = (byte) unitData[pos++];
            for (int idx = 0; idx < 6; idx++) {
                backupSlots[unit].moves[idx] = (byte) unitData[pos++];
            }
            backupSlots[unit].options[0] = (byte) unitData[pos++];
            backupSlots[unit].options[1] = (byte) unitData[pos++];
            backupSlots[unit].speed = (byte) unitData[pos++];
            slots[unit].flags = (byte) unitData[pos++];
            slots[unit].handle.x = unitData[pos++];
            slots[unit].handle.y = unitData[pos++];
            for (int idx = 0; idx < 4; idx++) {
                slots[unit].stats[idx] = (byte) unitData[pos++];
            }
        }

        copyDefaults();
        pos = 0;
        for (int unit = 0; unit < 6; unit++) {
            dialogs[unit] = new Unit(this);
            dialogs[unit].handle = this.engine.platform.createPoint();
            dialogs[unit].typeId = (byte) dialogData[pos++];
            dialogs[unit].rank = (byte) dialogData[pos++];
            dialogs[unit].cost = (byte) dialogData[pos++];
            for (int idx = 0; idx < 6; idx++) {
                dialogs[unit].moves[idx] = (byte) dialogData[pos++];
            }
            dialogs[unit].options[0] = (byte) dialogData[pos++];
            dialogs[unit].options[1] = (byte) dialogData[pos++];
            dialogs[unit].speed = (byte) dialogData[pos++];
        }

        table = new int[] {
            965 };
        for (int idx = 0; idx < 1; idx++) {
            audioBuffers[idx] = new DataBlock(this);
            audioBuffers[idx].bytes = null;
            // The bytes stay null unless soundSupported is set and block 965 loads.
            if (this.engine.soundSupported && this.engine.loadBlock(table[idx], null, true)) {
                audioBuffers[idx].bytes = this.engine.data;
                audioBuffers[idx].size = this.engine.dataLength;
            }
        }

        palette.loadColorTable();
        for (int unit = 0; unit < 11; unit++) {
            effects[unit] = new Placeholder(this);
        }
        if (this.roster.readSlots(this.engine, 895) == -1) {
            assignSlots();
        }
        if (!this.roster.readState(this.engine, slots)) {
            rebuild();
        }
    }

    private int findCheapestSlot(int group, int column, int exclude) {
        int bestCost = 4;
        int bestSlot = 0;
        int start = group > 0 ? groupEnds[group - 1] : 0;
        for (int slot = start; slot < groupEnds[group]; slot++) {
            if (costs[column][slot] < bestCost && slot != exclude) {
                bestCost = costs[column][slot];
                bestSlot = slot;
            }
        }
        roster.place(this, column, bestSlot);
        return bestSlot;
    }

    private void assignSlots() {
        roster.readSlots(this.engine, 896);
        roster.slots[0].partIds[0] = (byte) findCheapestSlot(0, 0, -1);
        roster.slots[0].partIds[1] = (byte) findCheapestSlot(0, 1, -1);
        roster.slots[0].partIds[2] = (byte) findCheapestSlot(0, 2, -1);
        roster.slots[0].partIds[3] = (byte) findCheapestSlot(0, 3, -1);
        roster.slots[1].partIds[0] = (byte) findCheapestSlot(1, 0, -1);
        roster.slots[1].partIds[1] = (byte) findCheapestSlot(0, 1, roster.slots[0].partIds[1]);
        roster.slots[1].partIds[2] = (byte) findCheapestSlot(1, 2, -1);
        roster.slots[1].partIds[3] = (byte) findCheapestSlot(0, 3, roster.slots[0].partIds[3]);
        roster.clearFlags();
    }

    private void rebuild() {
        this.roster.nameBytes[0] = (byte) 0;
        this.roster.money = 0;
        this.roster.careerRank = 0;
        this.roster.headerB = 0;
        this.roster.activeCount = 0;
        this.roster.savedCount = 6;
        this.roster.trailerByte = 0;
        this.roster.eligibilityMask = 0;
        for (int i = 0; i < 12; i++) {
            this.roster.queue[i] = (byte) 255;
        }

        for (int i = 0; i < 7; i++) {
            this.roster.levels[i] = (byte) 0;
        }

        for (int i = 0; i < 4; i++) {
            this.roster.groupSizes[i] = (byte) 0;
        }

        copyDefaults();
        applyMask(3, 1);
        assignSlots();
        this.roster.clearFlags();
        for (int i = 0; i < this.roster.count; i++) {
            this.roster.queue[i] = (byte) i;
        }

        this.roster.activeCount = (byte) this.roster.count;
        this.roster.writeState(this.engine, slots);
        this.roster.writeSlots(this.engine);
    }

    private void applyMask(int mask, int maxCost) {
        roster.eligibilityMask |= mask;
        for (int group = 0; group < 6; group++) {
            if ((1 << group & mask) != 0) {
                for (int column = 0; column < 4; column++) {
                    int start = group > 0 ? groupEnds[group - 1] : 0;
                    for (int  slot = start; slot < groupEnds[group]; slot++) {
                        if (costs[column][slot] <= maxCost) {
                            roster.place(this, column, slot);
                        }
                    }
                }
            }
        }
    }

    private void copyDefaults() {
        for (int slot = 0; slot < 11; slot++) {
            slots[slot].typeId = backupSlots[slot].typeId;
            slots[slot].rank = backupSlots[slot].rank;
            slots[slot].cost = backupSlots[slot].cost;
            for (int move = 0; move < 6; move++) {
                slots[slot].moves[move] = backupSlots[slot].moves[move];
            }
            slots[slot].options[0] = backupSlots[slot].options[0];
            slots[slot].options[1] = backupSlots[slot].options[1];
            slots[slot].speed = backupSlots[slot].speed;
            slots[slot].hitPoints = (byte) (slot != 4 && slot != 7 ? 0 : 128);
        }
    }

    private void saveSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            roster.slots[slot].partIds[i] = (byte) trackParts[i];
            roster.slots[slot].partPercents[i] = (byte) bonusTimer.slotWeight[i];
        }
        roster.slots[slot].flags = (byte) tempoIndex;
        roster.slots[slot].length = bonusTimer.average;
        roster.slots[slot].offset = bonusTimer.score;
        roster.writeSlots(this.engine);
        roster.writeState(this.engine, slots);
    }

    private void removeSlot(int slot) {
        int index;
        if ((index = indexOfId(this.entryId)) != -1) {
            roster.removeAt(index);
        }

        for (int i = 0; i < this.roster.activeCount; i++) {
            if ((this.roster.queue[i]) > slot) {
                this.roster.queue[i]--;
            }
        }

        for (int i = slot + 1; i < this.roster.count; i++) {
            this.roster.slots[i - 1].nameLength = this.roster.slots[i].nameLength;
            this.roster.slots[i - 1].flags = this.roster.slots[i].flags;
            this.roster.slots[i - 1].length = this.roster.slots[i].length;
            this.roster.slots[i - 1].offset = this.roster.slots[i].offset;
            this.roster.slots[i - 1].checksum = this.roster.slots[i].checksum;
            for (int k = 0; k < 4; k++) {
                this.roster.slots[i - 1].partIds[k] = this.roster.slots[i].partIds[k];
                this.roster.slots[i - 1].partPercents[k] = this.roster.slots[i].partPercents[k];
            }

            for (int k = 0; k < 13; k++) {
                this.roster.slots[i - 1].name[k] = this.roster.slots[i].name[k];
            }
        }

        this.roster.count--;
    }

    final void reset() {
        this.engine.stopSound();
        this.bonusPending = false;
        this.animStep = 0;
    }

    private void loadSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            this.trackParts[i] = this.roster.slots[slot].partIds[i];
        }
        this.tempoIndex = this.roster.slots[slot].flags;
        this.writeSong(true);
    }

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
        writeBigEndian(out, 4, 6, 4);
        writeBigEndian(out, 8, 1, 2);
        writeBigEndian(out, 10, 0, 2);
        writeBigEndian(out, 12, 100, 2);
        length += 14;
        int tempo = 60000000 / this.tempos[this.tempoIndex];
        this.firstChunk = true;
        trackCount++;
        for (int track = 0; track < 4; track++) {
            if (this.trackParts[track] != -1) {
                int blockId = 977 + track * 40 + this.trackParts[track];
                int trackStart = length;
                int outPos = length;
                int trackLength;
                if (this.engine.loadBlock(blockId, null, false)) {
                    int pos = 0;
                    int sourceTracks = readBigEndian(this.engine.data, 10, 2);
                    int division = readBigEndian(this.engine.data, 12, 2);
                    if (sourceTracks != 3) {
                        trackLength = 0;
                    } else {
                        pos += 14;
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
                        this.skippedNotes[0] = 0;
                        this.minNoteGap = 20;

                        // second source track: read the settings stored in its text event
                        int scanStatus = 0;
                        int scanPos = pos;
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
                                    int textPos = ScreenRenderer.indexOfBytes(this.engine.data, metaData, this.engine.blocks[902])
                                            + ScreenRenderer.cStringLength(this.engine.blocks[902], 0);
                                    this.skippedNotes[0] = parseDecimal(this.engine.data, textPos);
                                    for (int n = 0; n < this.skippedNotes[0]; n++) {
                                        for (; this.engine.data[textPos] != 44; textPos++) {}
                                        int note = parseDecimal(this.engine.data, ++textPos);
                                        if (!isEnabled(note)) {
                                            this.skippedNotes[n + 1] = note;
                                        }
                                    }
                                    int gapPos = ScreenRenderer.indexOfBytes(this.engine.data, metaData, this.engine.blocks[903])
                                            + ScreenRenderer.cStringLength(this.engine.blocks[903], 0);
                                    this.minNoteGap = parseDecimal(this.engine.data, gapPos);
                                }
                                scanPos = metaData + scanValue[0];
                                continue;
                            }
                            if (eventType >= 240) {
                                scanPos = scanPos + readVarLength(this.engine.data, scanPos, scanValue) + scanValue[0];
                                scanStatus = 0;
                                continue;
                            }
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
                            int lastMark = -10000;
                            this.bonusTimer.hoverIndex = 0;
                            this.bonusTimer.gap = 0;
                            int notePos = pos;
                            int noteEnd = readBigEndian(this.engine.data, notePos + 4, 4) + notePos + 8;
                            notePos += 8;
                            int[] noteValue = new int[1];
                            while (notePos < noteEnd) {
                                notePos += readVarLength(this.engine.data, notePos, noteValue);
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
                                if ((noteStatus & 0xf0) == 144 && noteValue[0] > 0 && !isEnabled(note)) {
                                    if (heldNote != -1) {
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
                                    int count = this.bonusTimer.hoverIndex;
                                    int slot = count;
                                    // Notes closer than minNoteGap ms to the previous mark are
                                    // ignored, and a new entry needs more than 50 ms as well.
                                    if (time - lastMark >= this.minNoteGap) {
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
                                    if (count != slot) {
                                        this.bonusTimer.hoverIndex++;
                                        if (this.bonusTimer.hoverIndex >= 200) {
                                            break;
                                        }
                                    }
                                } else if (((noteStatus & 0xf0) == 144 && noteValue[0] == 0 || (noteStatus & 0xf0) == 128)
                                        && !isEnabled(note) && note == heldNote) {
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
                        for (int k = 0; k < 8; k++) {
                            out[writePos++] = this.engine.data[copyPos++];
                        }
                        int copyStatus = 0;
                        int copyTick = 0;
                        int lastScaled = 0;
                        int[] copyValue = new int[1];
                        while (copyPos < copyEnd) {
                            copyPos += readVarLength(this.engine.data, copyPos, copyValue);
                            int scaled = (copyTick += copyValue[0]) * 100 / division;
                            int time = ((scaled / 400 << 2) * tempo + scaled / 100 % 4 * tempo
                                    + scaled % 100 * tempo / 100) / 1000;
                            if (time > this.bonusCounter) {
                                this.bonusCounter = time;
                            }
                            // delta time as a variable-length quantity
                            int delta = scaled - lastScaled;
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
                                if (metaType == 81) {
                                    // the tempo event is replaced by the current tempo
                                    while (remaining-- > 0) {
                                        copyPos++;
                                    }
                                    int songTempo = 60000000 / this.tempos[this.tempoIndex];
                                    out[writePos++] = 3;
                                    writePos += writeBigEndian(out, writePos, songTempo, 3);
                                } else {
                                    while (remaining-- > 0) {
                                        out[writePos++] = this.engine.data[copyPos++];
                                    }
                                }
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
        writeBigEndian(out, 10, trackCount, 2);
        // Playback only starts here when soundEnabled is set. Otherwise bonusPending records
        // that the song is ready.
        if (trackCount > 1) {
            if (this.engine.soundEnabled) {
                this.engine.stopSound();
                int size = this.engine.readData(out, length);
                loadPending = this.engine.platform.beginLoad(this.engine.tempData, size, this.animating, 1);
            } else {
                this.bonusPending = true;
            }
        } else {
            reset();
        }
        this.animStep = 0;
    }

    private static int readBigEndian(byte[] data, int offset, int size) {
        int index = 0;
        int value = 0;
        while (size-- > 0) {
            value |= (data[offset + index++] & 0xff) << size * 8;
        }
        return value;
    }

    private static int writeBigEndian(byte[] data, int offset, int value, int size) {
        int index = 0;
        while (size-- > 0) {
            data[offset + index++] = (byte) (value >> size * 8);
        }
        return index;
    }

    private static int readVarLength(byte[] data, int offset, int[] value) {
        int count = 0 + 1;
        value[0] = data[offset + 0] & 255;
        if ((value[0] & 128) != 0) {
            value[0] = value[0] & 127;
            while (true) {
                byte b = data[offset + count];
                count++;
                value[0] = (value[0] << 7) + (b & 127);
                if ((b & 128) == 0) {
                    break;
                }
            }
        }
        return count;
    }

    private static int parseDecimal(byte[] data, int offset) {
        int value = 0;
        while (data[offset] >= (byte) 48 && data[offset] <= (byte) 57) {
            value = (value * 10) + (data[offset] - 48);
            offset++;
        }
        return value;
    }

    final int quantizeTick(int value, int target, int divisor) {
        int safeDivisor = FontRenderer.max(divisor, 1);
        int delta = this.accumulator / safeDivisor - this.flashTimer / safeDivisor;
        if (value < target) {
            value = FontRenderer.min(value + delta, target);
        } else if (value > target) {
            value = FontRenderer.max(value - delta, target);
        }
        return value;
    }

    final int bucketIndex(int value) {
        for (int index = 0; index < 6; index++) {
            if (value < this.groupEnds[index]) {
                return index;
            }
        }
        return 5;
    }

    private boolean handleTutorial(int kind, int index, int action) {
        if (phase == 0) {
            return false;
        }
        // This check runs before state.items is indexed. drain() is called only when kind and
        // action are both 8 and isPressed(-1) holds.
        if (kind == 8
                && action == 8
                && engine.isPressed(-1)
                && drain()) {
            return true;
        }
        // For every nonzero phase, index must be a valid position in state.items. The action 8
        // branches replace item with the one under state.cursor.
        ShapeData item = state.items[index];
        int k;
        switch (phase) {
            case 1 -> {
                if (kind != 8) {
                    return false;
                }
                switch (depth) {
                    case 0 -> {
                        if (action == 4) {
                            nameBuffer[0] = 0;
                            assignSlots();
                            engine.ensureLoaded(446);
                            engine.ensureLoaded(465);
                            slots[2].rank = 1;
                            return false;
                        } else if (action == 256) {
                            if (item.type == 1 || item.type == 2) {
                                item.state |= 4;
                            } else if (item.resource == 171) {
                                item.state &= ~4;
                            } else if (item.type == 3) {
                                int code = item.value;
                                // item.value indexes slots, so it must be 0 to 10. When both
                                // apply, the careerRank check wins over the hitPoints bit.
                                if (roster.careerRank < slots[code].rank) {
                                    item.resource = 158;
                                } else if ((slots[code].hitPoints & 2) == 2) {
                                    item.resource = 157;
                                }
                            }
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            // settings[10] keeps the code of the item under the cursor. Depth 7 of
                            // phase 1 maps codes 0 and 1 to counts 11 and 17, and phase 4 depth 0
                            // advances only when the code is 2.
                            settings[10] = item.value;
                            depth++;
                        } else if (action == 1024 && item.resource == 171) {
                            // With a font size of 20, half is 10, so the box starts at drawY -
                            // 15 with height 51 and ends at drawY + 36. The band is not centred
                            // on drawY.
                            int half = engine.getFontSize(item.activeFont) / 2;
                            engine.fillBox(0, item.drawY - half - 5, engine.width, (half << 2) + 11, 0, 0);
                        }
                        return true;
                    }
                    case 1 -> {
                        if (action == 1) {
                            if (item.resource == 171) {
                                item.state |= 4;
                            } else if (item.resource == 12) {
                                // Bit 4 of state alternates the step. When set, action 1 starts the
                                // next cue pair and clears the bit. When clear, action 1 waits for
                                // isPressed(1040) and advance() before depth moves on.
                                if ((item.state & 4) == 4) {
                                    start(465, 467);
                                    item.state &= ~4;
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        start(467, 468);
                                        if (TextUtil.isReady()) {
                                            // Both branches place the input 59 to the right of
                                            // drawX; only the vertical gap differs. With a
                                            // font size of 16 for 131, y is drawY + 41 here and
                                            // drawY + 57 below.
                                            initTextInput(item.drawX + 34 + 25, item.drawY + 25 + engine.getFontSize(131), 100, 20, 131);
                                        } else {
                                            initTextInput(item.drawX + 34 + 25, item.drawY + 25 + (engine.getFontSize(131) << 1), 100, 20, 131);
                                        }
                                        depth++;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            settings[10] = item.value;
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return true;
                    }
                    case 2 -> {
                        if (action == 1) {
                            if (item.resource == 12) {
                                handleKeyInput(state.timeStep);
                                if (engine.isPressed(1040)) {
                                    if (ScreenRenderer.cStringLength(chars, 0) > 0 && advance()) {
                                        // The copy into roster.nameBytes runs only after
                                        // advance() succeeds, so a refused step leaves nameBytes as
                                        // it was.
                                        engine.platform.copyCString(roster.nameBytes, 0, chars, 0);
                                        roster.writeState(engine, slots);
                                        depth++;
                                        start(468, 471);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            settings[10] = item.value;
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                            TextUtil.paused = true;
                            engine.drawText(446 + caseMode, inputBox.x + inputBox.width, inputBox.y, 16776960, 36);
                            engine.fillBox(inputBox.x, inputBox.y, inputBox.width, inputBox.height, 0, 16777215);
                            drawInputText();
                        }
                        return true;
                    }
                    case 3 -> {
                        if (action == 1) {
                            if (item.resource == 12) {
                                if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        depth++;
                                        state.step(7);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            settings[10] = item.value;
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return true;
                    }
                    case 4 -> {
                        if (action == 16) {
                            engine.clearBlocks(446);
                            engine.clearBlocks(465);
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
                            if (item.type == 1 || item.type == 2) {
                                item.state |= 4;
                            } else if (item.type == 3) {
                                int code = item.value;
                                if (roster.careerRank < slots[code].rank) {
                                    item.resource = 158;
                                } else if ((slots[code].hitPoints & 2) == 2) {
                                    item.resource = 157;
                                }
                            }
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            settings[10] = item.value;
                        } else if (action == 1) {
                            if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    start(471, 474);
                                    item.state &= ~4;
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        start(474, -1);
                                        depth++;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return true;
                    }
                    case 6 -> {
                        if (action == 16) {
                            engine.clearBlocks(446);
                            engine.clearBlocks(465);
                            return false;
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            settings[10] = item.value;
                        } else if (action == 1) {
                            if (item.resource == 12) {
                                if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        item.state |= 4;
                                        depth++;
                                        setMenuPosition(phase, depth);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return true;
                    }
                    case 7 -> {
                        if (action == 16) {
                            engine.clearBlocks(446);
                            engine.clearBlocks(465);
                            // Only a nextScreen of 11 moves on to phase 2. Any other value leaves
                            // phase and depth as they are.
                            if (state.nextScreen == 11) {
                                setMenuPosition(2, 0);
                            }
                            return false;
                        } else if (action == 1) {
                            if (item.type == 2) {
                                item.state &= ~4;
                            }
                            return false;
                        } else if (action == 64 && item.type == 1) {
                            // settings[11] and settings[12] must be filled before saveSettings, which is
                            // given the first 13 entries. Entries 13 to 16 are not passed.
                            settings[12] = state.cursor;
                            settings[11] = state.firstVisible;
                            engine.saveSettings(settings, SAVED_SETTINGS);
                            // Codes other than 0 and 1 leave item.action unchanged.
                            if (settings[10] == 0) {
                                item.action = 11;
                            } else if (settings[10] == 1) {
                                item.action = 17;
                            }
                            return true;
                        }
                    }
                }
            }
            case 2 -> {
                if (kind != 11) {
                    if (kind == 8) {
                        setMenuPosition(1, 7);
                    }
                    return false;
                }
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
                    engine.clearBlocks(475);
                    if (state.nextScreen == 14) {
                        setMenuPosition(3, 0);
                    }
                } else if (action == 8) {
                    if (depth != 2) {
                        engine.clearKeys();
                    }
                } else if (action == 1) {
                    if (item.type == 1 || item.type == 2) {
                        if (depth != 2) {
                            item.state |= 4;
                            return true;
                        } else if (item.type == 2) {
                            item.state &= ~4;
                        }
                        return false;
                    } else if (item.resource == 12) {
                        if ((item.state & 4) == 4) {
                            if (depth == 0) {
                                start(475, 477);
                                item.state &= ~4;
                                return false;
                            } else if (depth == 2) {
                                if (columnSelector.activeMask == 15) {
                                    // stops at the first slot whose value equals the stored one
                                    k = 0;
                                    for (int l = 0; l < 4 && k == 0; l++) {
                                        k = trackParts[l] != indices[l] ? 0 : 1;
                                    }
                                    if (k == 0) {
                                        for (k = 0; k < 4; k++) {
                                            indices[k] = trackParts[k];
                                        }
                                        item.state &= ~4;
                                        if (baseY != 484) {
                                            activeIndex = 489;
                                        }
                                        start(activeIndex, -1);
                                        item.timer = 0;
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
                        } else if (engine.isPressed(1040)) {
                            if (advance()) {
                                if (baseY == 477) {
                                    columnSelector.update(this, engine, roster, state.timeStep);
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
                                    item.state |= 4;
                                    engine.clearKeys();
                                    depth++;
                                    return false;
                                } else {
                                    item.state |= 4;
                                    engine.clearKeys();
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
                } else if (action == 2 && item.resource == 12) {
                    drawSelectedOption(item.drawX, item.drawY, item.x);
                }
            }
            case 3 -> {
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
                    switch (depth) {
                        case 1:
                            depth = 0;
                            break;
                        case 2:
                        case 3: {
                            roster.writeState(engine, slots);
                            engine.saveSettings(settings, SAVED_SETTINGS);
                            break;
                        }
                    }
                    return false;
                } else if (action == 16) {
                    engine.clearBlocks(490);
                    if (depth == 3) {
                        setMenuPosition(4, 0);
                    }
                    return false;
                } else if (action == 8) {
                    if (depth == 0) {
                        return true;
                    }
                    if (depth == 1 && bonusTimer.bonusTimer != 0 && animStep > -2000) {
                        animStep = -2000;
                        state.accepted = true;
                        return true;
                    }
                    return false;
                } else if (action == 1) {
                    if (item.type == 1 || item.type == 2) {
                        if (!state.accepted) {
                            if (depth >= 2) {
                                item.state &= ~4;
                            }
                            // Java binds && tighter than ||, so this returns early unless kind is
                            // 16, type is 1 and the cursor is 8 or 9. Only that case falls through
                            // and sets bit 4 while state.accepted is false.
                            if (kind != 16 || item.type != 1 || state.cursor != 8 && state.cursor != 9) {
                                return true;
                            }
                        }
                        item.state |= 4;
                        return true;
                    } else if (item.resource == 12) {
                        if ((item.state & 4) == 4) {
                            if (depth == 0) {
                                start(490, 493);
                                item.state &= ~4;
                                return false;
                            } else if (depth == 1) {
                                if (state.accepted) {
                                    item.state &= ~4;
                                    start(493, 502);
                                    item.timer = 0;
                                }
                                return false;
                            } else if (depth == 2) {
                                if (kind == 16) {
                                    item.state &= ~4;
                                    start(504, -1);
                                }
                                return false;
                            } else {
                                return false;
                            }
                        } else if (engine.isPressed(1040)) {
                            if (advance()) {
                                item.state |= 4;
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
                    if (item.resource == 12) {
                        drawSelectedOption(item.drawX, item.drawY, item.x);
                    }
                    return false;
                } else if (action == 64 && kind == 16
                        && item.type == 3 && (state.cursor == 8 || state.cursor == 9)) {
                    item.action = 0;
                    return true;
                }
            }
            case 4 -> {
                if (kind != 8 && kind != 10 && kind != 25) {
                    if (kind == 16) {
                        setMenuPosition(3, 3);
                    }
                    return false;
                }
                if (action == 4) {
                    if (kind == 8) {
                        if (depth == 9) {
                            setMenuPosition(0, 0);
                            return false;
                        }
                        depth = 0;
                        slots[2].rank = 0;
                    } else if (kind == 10) {
                        // Kind 10 rewinds depth 3 to 2, and depth 6 restores trackParts from the
                        // stored indices. Depths 5 to 7 set combat.phase to 2, and depth 5 also
                        // raises an activeIndex below 523 to 519.
                        switch (depth) {
                            case 3:
                                depth = 2;
                                break;
                            case 5:
                                if (activeIndex < 523) {
                                    activeIndex = 519;
                                    state.accepted = true;
                                }
                                combat.phase = 2;
                                break;
                            case 6:
                                for (k = 0; k < 4; k++) {
                                    trackParts[k] = indices[k];
                                }
                                combat.phase = 2;
                                break;
                            case 7:
                                combat.phase = 2;
                                break;
                        }
                    }
                    if (kind == 8) {
                        engine.ensureLoaded(506);
                    } else if (kind == 10) {
                        engine.ensureLoaded(508);
                    } else {
                        engine.ensureLoaded(532);
                    }
                } else if (action == 16) {
                    if (kind == 8) {
                        engine.clearBlocks(506);
                    } else if (kind == 10) {
                        engine.clearBlocks(508);
                    } else {
                        engine.clearBlocks(532);
                    }
                } else {
                    if (depth == 0) {
                        // Depth 0 moves on only for a type 1 item chosen while settings[10] is 2.
                        if (action == 64 && item.type == 1 && settings[10] == 2) {
                            depth++;
                            return true;
                        }
                        return false;
                    } else if (depth == 1) {
                        if (action == 1) {
                            if (item.type == 1 || item.type == 2) {
                                item.state |= 4;
                                return true;
                            } else if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    start(506, 508);
                                    item.state &= ~4;
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        item.state |= 4;
                                        depth++;
                                        state.step(10);
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2) {
                            if (item.resource == 12) {
                                drawSelectedOption(item.drawX, item.drawY, item.x);
                            }
                        } else if (action == 8) {
                            item = state.items[state.cursor];
                            settings[10] = item.value;
                        }
                        return true;
                    } else if (depth == 2) {
                        if (action == 1) {
                            if (item.type == 1 || item.type == 2) {
                                item.state |= 4;
                                return true;
                            } else if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    start(508, 515);
                                    combat.phase = 0;
                                    combat.statusMessage = 0;
                                    combat.statusTimer = 0;
                                    item.state &= ~4;
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        item.state |= 4;
                                        depth++;
                                        combat.phase = 1;
                                        state.accepted = true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return false;
                    } else if (depth == 3) {
                        if (action == 1) {
                            if (item.type == 1 || item.type == 2) {
                                item.state |= 4;
                                return true;
                            } else if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    if (combat.ready) {
                                        item.timer = 0;
                                        start(515, 518);
                                        combat.phase = 0;
                                        combat.statusMessage = 0;
                                        combat.statusTimer = 0;
                                        item.state &= ~4;
                                    }
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        item.state |= 4;
                                        depth++;
                                        combat.phase = 1;
                                        engine.clearKeys();
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return false;
                    } else if (depth == 4) {
                        if (action == 1) {
                            if (item.type == 1 || item.type == 2) {
                                // At depths 4 and 5, bit 4 on type 1 and 2 items follows
                                // state.accepted.
                                if (state.accepted) {
                                    item.state |= 4;
                                } else {
                                    item.state &= ~4;
                                }
                            } else if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    // Both state.accepted and combat.ready are needed.
                                    // state.accepted is set by the action 64 branch below.
                                    if (state.accepted && combat.ready) {
                                        item.timer = 0;
                                        start(518, 519);
                                        combat.phase = 0;
                                        combat.statusMessage = 0;
                                        combat.statusTimer = 0;
                                        item.state &= ~4;
                                    }
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        item.state |= 4;
                                        combat.phase = 1;
                                        engine.clearKeys();
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2) {
                            if (item.resource == 12) {
                                drawSelectedOption(item.drawX, item.drawY, item.x);
                            }
                        } else if (action == 64 && item.type == 1) {
                            state.accepted = true;
                            // entryIndex must be a valid index into roster.queue, and the
                            // counts are written into trackParts.
                            entryId = roster.queue[entryIndex];
                            roster.copyPartIds(entryId, trackParts);
                            for (k = 0; k < 4; k++) {
                                if (bucketIndex(trackParts[k]) != 0) {
                                    return true;
                                }
                            }
                            for (k = 0; k < 4; k++) {
                                indices[k] = trackParts[k];
                            }
                            depth++;
                        }
                        return false;
                    } else if (depth == 5) {
                        if (action == 1) {
                            if (item.type == 1 || item.type == 2) {
                                if (state.accepted) {
                                    item.state |= 4;
                                } else {
                                    item.state &= ~4;
                                }
                            } else if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    if (state.accepted && combat.ready) {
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
                                        item.timer = 0;
                                        combat.phase = 0;
                                        combat.statusMessage = 0;
                                        combat.statusTimer = 0;
                                        item.state &= ~4;
                                    }
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        if (baseY == 524) {
                                            baseY = 523;
                                        }
                                        start(baseY, -1);
                                        state.accepted = false;
                                        item.state |= 4;
                                        combat.phase = 2;
                                        engine.clearKeys();
                                        return true;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2) {
                            if (item.resource == 12) {
                                drawSelectedOption(item.drawX, item.drawY, item.x);
                            }
                        } else if (action == 64 && item.type == 1 && combat.usedSlots[entryIndex] == 0) {
                            // two slots must fall in bucket 0 and two in bucket 1
                            int zerosLeft = 2;
                            int onesLeft = 2;
                            state.accepted = true;
                            entryId = roster.queue[entryIndex];
                            roster.copyPartIds(entryId, trackParts);
                            for (int n = 0; n < 4; n++) {
                                int bucket;
                                if ((bucket = bucketIndex(trackParts[n])) == 0) {
                                    zerosLeft--;
                                }
                                if (bucket == 1) {
                                    onesLeft--;
                                }
                            }
                            if (zerosLeft == 0 && onesLeft == 0) {
                                depth++;
                            }
                            return true;
                        }
                        return false;
                    } else if (depth == 6) {
                        if (action == 1) {
                            if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    if (combat.ready) {
                                        start(524, 527);
                                        item.timer = 0;
                                        combat.phase = 0;
                                        combat.subState = 1;
                                        combat.statusMessage = 0;
                                        combat.statusTimer = 0;
                                        item.state &= ~4;
                                    }
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        depth++;
                                        item.state |= 4;
                                        combat.phase = 2;
                                        combat.onKey(this, engine, roster, 1);
                                        return false;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return false;
                    } else if (depth == 7) {
                        if (action == 1) {
                            if (item.resource == 12) {
                                if ((item.state & 4) == 4) {
                                    if (combat.phase == 2 && combat.queueCount == 0 && combat.ready) {
                                        start(528, 532);
                                        item.timer = 0;
                                        combat.phase = 0;
                                        combat.subState = 2;
                                        combat.statusMessage = 0;
                                        combat.statusTimer = 0;
                                        item.state &= ~4;
                                    }
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        depth++;
                                        setMenuPosition(phase, depth);
                                        item.state |= 4;
                                        combat.phase = 2;
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return false;
                    } else if (depth >= 8 && kind == 25) {
                        if (action == 1) {
                            if (item.resource == 12) {
                                // state.accepted is set on every action 1 on a resource-12 item
                                // here, before bit 4 is tested.
                                state.accepted = true;
                                if ((item.state & 4) == 4) {
                                    if (step == 10) {
                                        start(532, -1);
                                        item.state &= ~4;
                                        depth = 9;
                                        setMenuPosition(phase, depth);
                                    }
                                } else if (engine.isPressed(1040)) {
                                    if (advance()) {
                                        item.state |= 4;
                                        setMenuPosition(0, 0);
                                    }
                                } else {
                                    updateScroll();
                                }
                            }
                        } else if (action == 2 && item.resource == 12) {
                            drawSelectedOption(item.drawX, item.drawY, item.x);
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

  private void updateScroll() {
    if (this.engine.isHeld(129)) {
      if (this.dropY < -2) {
        this.dropY +=this.engine.getFontSize(132);
        if (TextUtil.isReady()) {
          this.dropY += TextUtil.lineGap;
        }
      }
    } else if (this.engine.isHeld(8194)) {
      if (this.canScroll) {
        this.dropY -=this.engine.getFontSize(132);
        if (TextUtil.isReady()) {
          this.dropY -= TextUtil.lineGap;
        }
      }
    }
    // More content lies below while the scrolled end (dropY + textWidth) still passes the visible
    // height cursorX. dropY is 0 or negative, and scrolling up stops once it reaches -2.
    this.canScroll = (this.dropY + this.textWidth) > this.cursorX;
    if (this.lastIndex == 1) {
      this.lastIndex = -1;
    }
  }

  private int resolveIcon(int icon) {
    if (icon == 468 || icon == 538 || icon == 539 || icon == 625 || icon == 544 || icon == 549 || icon == 633
        || icon == 552
        || icon == 556 || icon == 558 || icon == 561 || icon == 673 || icon == 675 || icon == 646 || icon == 577
        || icon == 582 || icon == 659 || icon == 586 || icon == 702 || icon == 596) {
      this.engine.platform.writeStringField(this.engine.blocks[951], this.engine.blocks[icon],this.roster.nameBytes);
      icon = 951;
    }
    if (icon == 536 || icon == 597 || icon == 601 || icon == 545 || icon == 609 || icon == 559 || icon == 553
        || icon == 605
        || icon == 570 || icon == 613 || icon == 578 || icon == 616 || icon == 583 || icon == 592) {
      final int slot = this.settings[10];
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
    int side = this.engine.blocks[this.activeIndex][0] - 11;
    this.dragStartY = this.engine.blocks[this.activeIndex][1] - 11;
    int iconIndex = side + 172;
    int itemX = baseX;
    this.engine.setFont(131);
    if (side == 0) {
      this.engine.platform.copyCString(this.engine.blocks[951], 0, this.roster.nameBytes, 0);
      iconIndex = 951;
    }
    this.engine.clipRect(baseX + 3, 0, this.engine.getGlyphWidth(12) - 6, 0);
    this.engine.drawText(iconIndex, itemX + 6, rowY + 9, 16776960, 10);
    if (itemX != selectedX || side != this.dragStartX) {
      if (side == 0) {
        this.lastTouchX = -this.engine.getGlyphWidth(13);
        this.lastTouchY = this.engine.width + this.engine.getGlyphWidth(13);
      } else {
        this.lastTouchX = this.engine.width;
        this.lastTouchY = -this.engine.getGlyphWidth(13);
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
        this.engine.drawText(183, itemX + 10, rowY + 71, 16776960, 10);
      } else {
        itemX += 47;
        this.engine.drawText(183, itemX + 25, rowY + 71, 16776960, 10);
      }
      if (side == 0) {
        this.lastTouchY = quantizeTick(this.lastTouchY,selectedX + this.engine.getGlyphWidth(12) - 28, 1);
        this.palette.drawButtons(this.engine, this.lastTouchY, rowY + 76 + 8, 16);
      } else {
        this.lastTouchY = quantizeTick(this.lastTouchY,selectedX + 3, 1);
        this.engine.drawGlyphFrame(14, side - 1, 10, this.lastTouchY, rowY + 76 + 8, 12);
      }
      this.lastTouchX = quantizeTick(this.lastTouchX,itemX, 1);
      this.dropX = quantizeTick(this.dropX,dropY, 6);
      this.engine.drawGlyphSimple(13, this.lastTouchX, rowY, 9);
      this.engine.setFont(132);
      this.engine.clipRect((baseX + 3), rowY + 3, this.engine.getGlyphWidth(12) - 6, this.cursorX - 2);
      rowY -= 2;
      this.engine.drawTextWrapped(icon, this.lastTouchX + (side == 0 ? 6 : 8), rowY + 3 + this.dropX, 16777215, 255,9, this.textBoxWidth);
      if (this.dropX < -2) {
        this.engine.drawGlyphFrame(15,0, 2, this.lastTouchX + 121, rowY + 5, 33);
      }
      if (this.canScroll) {
        if (TextUtil.isReady()) {
          this.engine.drawGlyphFrame(15, 1, 2,this.lastTouchX + 121, rowY + 2 + this.cursorX - 10, 36);
        } else {
          this.engine.drawGlyphFrame(15, 1, 2, this.lastTouchX + 121, rowY + 2 + this.cursorX, 36);
        }
      }
      this.engine.clipRect(0, 0, 0, 0);
    }
  }

  private void setMenuPosition(int newPhase, int newDepth) {
    this.phase = newPhase;
    this.depth = newDepth;
    this.settings[3] = this.phase;
    this.settings[4] = this.depth;
    // settings[3] and settings[4] mirror phase and depth, so the array passed to saveSettings carries
    // the new position.
    this.engine.saveSettings(this.settings, SAVED_SETTINGS);
  }

  private void drawOptions(int selectedX, int rowY, int normalX) {
    int curY = rowY;
    this.engine.clipRect(0, this.fadeLevel, 0, this.baseline - this.fadeLevel);
    byte flags = 0;
    if (rowY < this.fadeLevel) {
      flags = 1;
    }
    for (int index = 0; index <= this.step && index != 10; index++) {
      if (this.levels[index] >= 0) {
        if (this.levels[index] != 0 || index > 6) {
          int itemX = index == this.step ? selectedX : normalX;
          this.engine.drawGlyphSimple(29, itemX, curY, 18);
          if (index < this.step) {
            if (index == 0 && this.combat.count < this.levels[index]) {
              this.engine.drawGlyphSimple(31, itemX, curY, 18);
            } else {
              this.engine.drawGlyphSimple(30, itemX + 2, curY - 4, 18);
            }
          }
          itemX += 10;
          int valueX =
              itemX < this.engine.getGlyphWidth(11) ? (this.engine.width / 2) - itemX : this.engine.width - normalX - 10 - 10;
          switch (index) {
            case 0: {
              int iconId = 184;
              if ((this.slots[this.combat.slot].hitPoints & 0x80) == 128) {
                iconId++;
              } else if ((this.slots[this.combat.slot].hitPoints & 0x40) == 64) {
                iconId += (this.combat.slot - 2 + 1);
              }
              this.engine.setFont(132);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[iconId], this.levels[index]);
              curY = this.engine.drawTextWrapped(951, itemX, curY, 16777215, 255,10,valueX);
              break;
            }
            case 1:
              this.engine.setFont(133);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[311], this.levels[index]);
              curY= this.engine.drawTextWrapped(951, itemX, curY, 65280, 255, 10, valueX);
              break;
            case 2: {
              this.engine.setFont(133);
              int endY = this.engine.drawTextWrapped(312, itemX, curY, 65280, 255,10,valueX);
              this.engine.setFont(132);
              curY = this.engine.drawTextWrapped(312 + this.levels[index], itemX, endY, 16777215, 255,10,valueX);
              break;
            }
            case 3:
              this.engine.setFont(133);
              curY = this.engine.drawTextWrapped(319, itemX, curY, 65280, 255, 10,valueX);
              this.engine.setFont(132);
              for (int k = 4; k <= 6; k++) {
                if (this.combat.counts[k] > 0) {
                  curY = this.engine.drawTextWrapped(k + 319 - 4 + 1, itemX, curY, 16777215, 255, 10, valueX);
                }
              }
              break;
            case 4:
              this.engine.setFont(133);
              curY = this.engine.drawTextWrapped(323, itemX, curY, 65280, 255, 10, valueX);
              this.engine.setFont(132);
              for (int k = 0; k < this.levels[index]; k++) {
                final int row = this.bestIndices[k] / 40;
                final int col;
                final int packed = ((col = this.bestIndices[k] % 40) << 2) + row;
                final int bucket = bucketIndex(col);
                this.engine.platform.writeStringField(this.engine.blocks[951],this.engine.blocks[883], this.engine.blocks[packed + TRACK_NAMES]);
                this.engine.platform.writeStringPair(this.engine.blocks[952],this.engine.blocks[332], this.engine.blocks[951], this.engine.blocks[bucket + 326]);
                curY =this.engine.drawTextWrapped(952, itemX, curY, 16777215, 255,10,valueX);
              }
              break;
            case 5:
              this.engine.setFont(132);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[324], this.levels[index]);
              curY= this.engine.drawTextWrapped(951, itemX, curY, 16777215, 255,10,valueX);
              break;
            case 6:
              this.engine.setFont(132);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[325], this.levels[index]);
              curY=this.engine.drawTextWrapped(951, itemX, curY, 16777215, 255,10,valueX);
              break;
            case 7:
              this.engine.setFont(131);
              this.engine.platform.writeIntField(this.engine.blocks[951],this.engine.blocks[153], this.levels[index]);
              curY=this.engine.drawText(951, itemX, curY, 16776960, 10);
              break;
            case 8: {
              this.engine.setFont(131);
              int endY =this.engine.drawText(154, itemX, curY, 16776960, 10);
              int score;
              // A score below 45 gives tier 0, 45–84 tier 1, and 85 or more tier 2.
              int tier = (score = this.roster.slots[this.levels[index]].offset) < 45 ? 0 : (score < 85 ? 1
                  : 2);
              this.engine.drawGlyphFrame(25, tier, 3, itemX, endY, 10);
              int textX = itemX + ((this.engine.getGlyphWidth(25) / 3 + 5));
              this.engine.setFont(132);
              this.engine.platform.writeStringField(this.engine.blocks[951],this.engine.blocks[883], this.roster.getSlotName(this.levels[index]));
              curY=this.engine.drawText(951, textX, endY, 16777215, 10);
              break;
            }
            case 9: {
              this.engine.setFont(131);
              int endY =this.engine.drawText(155, itemX, curY, 16776960, 10);
              this.engine.setFont(132);
              for (int k = 0; k < this.levels[index]; k++) {
                final int row = this.bestIndices[k] / 40;
                final int col;
                final int packed = ((col = this.bestIndices[k] % 40) << 2) + row;
                final int bucket = bucketIndex(col);
                this.engine.drawGlyphFrame(26, bucket, 6, itemX, endY, 10);
                this.engine.platform.writeStringField(this.engine.blocks[951],this.engine.blocks[883], this.engine.blocks[packed + TRACK_NAMES]);
                this.engine.drawText(951, itemX + (this.engine.getGlyphWidth(26) / 6) + 5, endY, 16777215, 10);
                endY += this.engine.getGlyphHeight(26) + 2;
              }
              curY = endY - (this.engine.getGlyphHeight(26) + 2);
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
    this.state.clipNarrowed = true;
  }

  private void initTextInput(int x, int y, int width, int height, int font) {
    this.engine.setFont(font); // loads the font the name is measured in
    for (int i = 0; i < 13; i++) {
      this.chars[i] = 0;
    }
    int i = 0;
    while (i < this.engine.platform.cStringLength(this.nameBuffer, 0)) {
      byte code;
      this.chars[i] = (code = this.nameBuffer[i]);
      // Each width is the measured glyph plus 1 pixel of spacing for every character after the
      // first. inputFont is later passed to setFont, so it names the font used for both measuring
      // and drawing.
      this.charWidths[i] = this.engine.measureByte(code, font) + (i > 0 ? 1 : 0);
      i++;
    }
    this.inputFont = font;
    this.caretIndex = 0;
    this.caretStartX = 0;
    this.caretEndX = 0;
    this.caseMode = 0;
    this.lastKeyCode = 0;
    this.lastChar = 0;
    this.scrollTimer = 0;
    this.inputBox.x = x;
    this.inputBox.y = y;
    this.inputBox.width = width;
    this.inputBox.height = height;
  }

  private void handleKeyInput(int deltaTime) {
    TextUtil.paused = true;
    this.engine.repeatTimer = -1;
    if (this.engine.isPressed(-1)) {
      boolean keyChanged;
      if ((keyChanged = this.lastKeyCode != this.engine.pressedKeys
          && this.caretStartX != this.caretEndX)) {
        this.caretIndex++;
        this.lastKeyCode = 0;
        this.caretStartX = this.caretEndX;
      }
      if ((this.engine.pressedKeys >= 32 && this.engine.pressedKeys <= 16384)
          || this.engine.pressedKeys == 32768) {
        final int key = this.engine.pressedKeys;
        int code = 0;
        if ((key & 0x20) == 32) {
          code = 48;
        } else if ((key & 0x40) == 64) {
          code = 49;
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
            code = 32;
          }
          if (digit != 0) {
            if (this.caseMode == 3) {
              code = digit;
            } else {
              // lastChar is the last character typed. Letters are folded to lower case (OR 0x20) so
              // the cycle compares against the lower-case range, while digits and space (57 or
              // below) pass unchanged. On key 0x80 repeated presses give a, b, c, '2', then a
              // again.
              code = this.lastChar <= 57 ? this.lastChar : this.lastChar | 0x20;
              boolean same;
              if ((same = (key == this.lastKeyCode)) && code == rangeEnd) {
                code = digit;
              } else if (same && code != digit) {
                code++;
              } else {
                code = rangeStart;
              }
              if (code != digit) {
                if (this.caseMode == 2 || (this.caseMode == 0 && (this.caretIndex == 0
                    || this.chars[this.caretIndex - 1] == 32))) {
                  code -= 32;
                }
              }
            }
          }
        }
        final byte ch = (byte) code;
        if (ch == 0) {
          return;
        }
        if (this.caretIndex < 12) {
          final int pos = this.caretIndex;
          // Shift the tail right only when no letter is pending (caretStartX == caretEndX). A
          // pending letter already owns this cell and is overwritten in place. The shift starts at
          // 11, so index 12 always stays 0 and keeps the buffer terminated.
          if (pos < this.engine.platform.cStringLength(this.chars, 0) && this.caretStartX == this.caretEndX) {
            for (int k = 11; k > this.caretIndex; k--) {
              this.chars[k] = this.chars[k - 1];
              this.charWidths[k] = this.charWidths[k - 1];
            }
          }
          // A multi-tap letter stays pending: the cursor does not move, and caretEndX - caretStartX
          // is its width. It is committed by a different key, by the 2000 ms timeout, or by a
          // cursor key. Other keys (0, 1, space, digits in mode 3) commit at once.
          if (this.caseMode != 3 && this.engine.pressedKeys >= 128 && this.engine.pressedKeys <= 16384) {
            this.chars[this.caretIndex] = ch;
            final int charW = this.engine.measureByte(ch, this.inputFont) + (this.caretIndex > 0 ? 1 : 0);
            this.charWidths[this.caretIndex] = charW;
            this.caretEndX = this.caretStartX + charW;
          } else {
            this.chars[this.caretIndex] = ch;
            final int charW = this.engine.measureByte(ch, this.inputFont) + (this.caretIndex > 0 ? 1 : 0);
            this.charWidths[this.caretIndex++] = charW;
            this.caretEndX = this.caretStartX + charW;
            this.caretStartX = this.caretEndX;
            this.lastKeyCode = 0;
          }
        }
        this.lastChar = ch;
      } else if (this.engine.pressedKeys == 65536) {
        this.caseMode++;
        this.caseMode %= 4;
      } else if (this.engine.pressedKeys == 8) {
        if (this.caretIndex > 0) {
          this.caretEndX -= this.charWidths[--this.caretIndex];
          this.caretStartX = this.caretEndX;
          this.lastKeyCode = 0;
        }
      } else if (this.engine.pressedKeys == 4) {
        int pos = this.caretIndex;
        int charW;
        if (pos < this.engine.platform.cStringLength(this.chars, 0)) {
          this.caretEndX += this.charWidths[this.caretIndex++];
          this.caretStartX = this.caretEndX;
          this.lastKeyCode = 0;
        } else if (this.caretIndex < 12 && !keyChanged && (this.caretIndex == 0
            || this.chars[this.caretIndex - 1] != 32)) {
          this.chars[this.caretIndex] = 32;
          charW = this.engine.measureByte((byte) 32, this.inputFont) + (this.caretIndex > 0 ? 1 : 0);
          this.charWidths[this.caretIndex++] = charW;
          this.caretEndX = this.caretStartX + charW;
          this.caretStartX = this.caretEndX;
          this.lastKeyCode = 0;
        }
      } else if (this.engine.pressedKeys == 16777216) {
        if (this.caretIndex > 0) {
          this.caretEndX -= this.charWidths[--this.caretIndex];
          this.caretStartX = this.caretEndX;
          this.lastKeyCode = 0;
        }
        for (int pos = this.caretIndex; pos < 12; pos++) {
          this.chars[pos] = this.chars[pos + 1];
          this.charWidths[pos] = this.charWidths[pos + 1];
        }
      }
      this.scrollTimer = 0;
      this.lastKeyCode = this.engine.pressedKeys;
      if (this.engine.pressedKeys >= 128 && this.engine.pressedKeys <= 16384) {
        this.engine.pressedKeys = 0;
      }
    }
    this.scrollTimer += deltaTime;
    // A pending letter commits on its own after 2000 ms with no key press. Every handled press
    // resets scrollTimer.
    if (this.scrollTimer >= 2000 && this.caretStartX != this.caretEndX) {
      this.caretIndex++;
      this.lastKeyCode = 0;
      this.caretStartX = this.caretEndX;
    }
    TextUtil.paused = false;
    this.engine.setFont(this.inputFont);
  }

  private void drawInputText() {
    TextUtil.paused = true;
    this.engine.setFont(this.inputFont);
    int startX = this.inputBox.x + 3;
    int startY = this.inputBox.y + 1;
    this.engine.clipRect(startX, startY, this.inputBox.width - 6, this.inputBox.height - 2);
    while (startX + this.caretEndX >= this.inputBox.x + 3 + this.inputBox.width - 6) {
      startX -= this.inputBox.width / 2;
    }
    int textY = startY + ((this.inputBox.height - 2) - this.engine.fontSize) / 2;
    this.engine.platform.copyCString(this.engine.blocks[951], 0, this.chars, 0);
    this.engine.drawText(951, startX, textY, 16776960, 9);
    // The caret blinks with a 1000 ms period: shown for scrollTimer 0–499, hidden for 500–999. It
    // spans the pending letter, or is zero-width when nothing is pending.
    if (((this.scrollTimer / 500) & 1) == 0) {
      this.engine.drawFrame(startX + this.caretStartX, textY, startX + this.caretEndX, textY + this.engine.fontSize,
          16777215);
    }
    TextUtil.paused = false;
    this.engine.setFont(this.inputFont);
    this.state.clipNarrowed = true;
  }
}
