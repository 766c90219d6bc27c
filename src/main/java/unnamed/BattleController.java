package unnamed;

import com.ea.simsdj.main;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class BattleController {

    public Renderer engine;
    public GlyphHinter state;
    LevelData assets;
    private ThemePalette chunkBuffer;
    private ItemMenu channelState;
    private ColumnSelector cameraConfig;
    PlayerController audioPlayer;
    private ProgressMeter bonusTimer;
    BattleController2 combat;
    private ClubScene hud;

    private boolean running;

    int[] buffer  = new int[17];
    int playerCount;
    boolean state2;

    /**
     * Draws a bottom bar as tall as the larger of glyph 2's width and font 132's size, then the
     * number centred in it. With a 240-wide screen centerX is 120. If sprite 464 measures 40, the
     * number shifts to centerX 140 and is drawn at 145.
     */
    public final void drawHeader(int value) {
        int centerX = engine.width / 2;
        int screenHeight = engine.height;
        int height = Renderer.max(engine.getGlyphWidth(2), engine.getFontSize(132));
        engine.fillBox(0, screenHeight - height, engine.width, height, 0, 0);
        int textY = screenHeight - height / 2;
        if (running && engine.currentBlock != -1) {
            if (engine.blocks[464] != null || engine.loadBlock(464)) {
                engine.drawSprite(engine.blocks[464], centerX, textY, 132, 0xFFFFFF, 255, 18, 0, true);
            }
            // If block 464 is still missing and loading fails again, the shift is 0 and the number
            // stays centred.
            centerX += (engine.blocks[464] == null && !engine.loadBlock(464)
                    ? 0 : engine.measureSprite(engine.blocks[464], 0, 132)) / 2;
        }
        engine.drawGlyphCentered(2, value, 4, centerX + 5, textY, 10);
    }

    private boolean dirty2;
    private boolean firstChunk;
    int[] buffer2 = new int[4];
    int[] counts = new int[4];
    private int[] indices = new int[4];
    int activeTracks;
    int movementState;
    int[] channelVolumes = new int[4];
    Unit[] slots = new Unit[11];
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

    int[][]   costs    = new int[4][40];
    private byte[] chars       = new byte[13];
    private byte[] buffer3 = new byte[13];
    private int[] charWidths = new int[13];

    private int bonusCounter;
    private int cooldown;
    private int cursor3;

    private int elapsed;
    private int rotation;

    private int caseMode;
    private int lastKeyCode;
    private int charge;
    private MenuCursor animator;

    int accumulator = 0;
    private int flashTimer = 0;
    int currentTransition = 0;

    private int activeIndex;
    private int velocity;
    private int landingState;
    private int baseY;
    private int dropX;
    private int dropY;
    private int cursorColor;
    private boolean canScroll;
    private int cursorX;
    private int advance;
    private int lastTouchX;
    private int lastTouchY;
    private int dragStartX;
    int phase;
    int depth;
    private int dragStartY;
    private boolean frameReady;
    private int[] lookupTable = new int[0x100];
    private int drawIndex;
    private int[] counters = new int[10];

    DataBlock[] audioBuffers    = new DataBlock[1];
    int[] sinTable   = new int[0x100];
    int[] cosTable   = new int[0x100];

    private Offset cursor;
    private byte direction;
    private int fadeLevel;
    private int baseline;
    private int step;
    private int[] levels         = new int[10];

    private int[] bestIndices      = new int[0x28];
    private int[]        pathY   = new int[4];
    private int[]        pathLength   = new int[4];
    private int cooldownTicks;
    int controlMask;
    private int[]        costs2 = new int[4];

    private Placeholder[]         effects    = new Placeholder[11];

    private boolean                levelAdvance;
    private int                bonusRound2;

    private byte[]       buffer4 = new byte[0x64];

    private boolean paused2 = false;
    private boolean menuVisible = false;
    private boolean inputLocked = false;
    private boolean exitRequested = false;

    boolean dirty = false;
    private DisclaimerScreen dialog;

    /**
     * Returns false when block 1196 cannot be read. In that case the objects above are already
     * built, but the hinter and settings are not set up.
     */
    public final boolean initialize(final main app) {
        engine   = new Renderer();
        state   = new GlyphHinter();

        assets   = new LevelData();
        chunkBuffer   = new ThemePalette(this);
        channelState   = new ItemMenu();
        cameraConfig   = new ColumnSelector();
        audioPlayer   = new PlayerController();
        bonusTimer   = new ProgressMeter();
        combat = new BattleController2();
        hud = new ClubScene();

        Device device = engine.device;
        device.midlet = app;
        device.screenWidth = ((Displayable) device.midlet.canvas).getWidth();
        device.screenHeight = ((Displayable) device.midlet.canvas).getHeight();
        device.keyState = 0;
        device.keyCodes[0] = 37;
        device.keyCodes[1] = 105;
        device.keyCodes[2] = 0;
        // key code to bit mask mapping
        device.keyMap[0][0] = 48;
        device.keyMap[0][1] = 32;
        device.keyMap[1][0] = 49;
        device.keyMap[1][1] = 64;
        device.keyMap[2][0] = 50;
        device.keyMap[2][1] = 128;
        device.keyMap[3][0] = 51;
        device.keyMap[3][1] = 256;
        device.keyMap[4][0] = 52;
        device.keyMap[4][1] = 512;
        device.keyMap[5][0] = 53;
        device.keyMap[5][1] = 1024;
        device.keyMap[6][0] = 54;
        device.keyMap[6][1] = 2048;
        device.keyMap[7][0] = 55;
        device.keyMap[7][1] = 4096;
        device.keyMap[8][0] = 56;
        device.keyMap[8][1] = 8192;
        device.keyMap[9][0] = 57;
        device.keyMap[9][1] = 16384;
        // Several codes share one mask (-100 and -1 both give 1, -5 appears twice with 16, -6 and
        // -21 both give 33554432), so they count as the same input.
        device.keyMap[10][0] = -100;
        device.keyMap[10][1] = 1;
        device.keyMap[11][0] = -110;
        device.keyMap[11][1] = 2;
        device.keyMap[12][0] = -120;
        device.keyMap[12][1] = 4;
        device.keyMap[13][0] = -130;
        device.keyMap[13][1] = 8;
        device.keyMap[14][0] = -5;
        device.keyMap[14][1] = 16;
        device.keyMap[15][0] = -6;
        device.keyMap[15][1] = 33554432;
        device.keyMap[16][0] = -7;
        device.keyMap[16][1] = 67108864;
        device.keyMap[17][0] = -1;
        device.keyMap[17][1] = 1;
        device.keyMap[18][0] = -2;
        device.keyMap[18][1] = 2;
        device.keyMap[19][0] = -4;
        device.keyMap[19][1] = 4;
        device.keyMap[20][0] = -3;
        device.keyMap[20][1] = 8;
        device.keyMap[21][0] = -5;
        device.keyMap[21][1] = 16;
        device.keyMap[22][0] = -8;
        device.keyMap[22][1] = 16777216;
        device.keyMap[23][0] = -1000;
        device.keyMap[23][1] = 262144;
        device.keyMap[24][0] = -21;
        device.keyMap[24][1] = 33554432;
        device.keyMap[25][0] = -22;
        device.keyMap[25][1] = 67108864;
        device.keyMap[26][0] = -14;
        device.keyMap[26][1] = 1048576;
        device.keyMap[27][0] = -51;
        device.keyMap[27][1] = 2097152;
        device.keyMap[28][0] = -52;
        device.keyMap[28][1] = 4194304;
        device.keyMap[29][0] = -53;
        device.keyMap[29][1] = 8388608;
        device.keyMap[30][0] = 42;
        device.keyMap[30][1] = 32768;
        device.keyMap[31][0] = 35;
        device.keyMap[31][1] = 65536;
        // Must equal the number of keyMap rows filled above (0 to 31).
        device.keyCount = 32;
        device.bufferSize = 140;
        device.initBuffer(device.bufferSize);

        // CRC-32 lookup table
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) == 1) {
                    // The reflected CRC-32 polynomial is applied LSB-first. >>> binds tighter than
                    // ^, so the shift happens before the XOR, and the unsigned shift keeps the top
                    // bit from sign-extending.
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            engine.crcTable[n] = crc;
        }
        engine.width = engine.device.screenWidth;
        engine.height = engine.device.screenHeight;
        engine.setClip(0, 0, 0, 0);
        engine.primaryStore.init(app, 1);
        engine.secondaryStore.init(app, 2);
        engine.soundSupported = engine.device.isSoundSupported();
        engine.vibrationSupported = engine.device.isVibrationSupported();
        // Clears every slot before any load. The indices used below (904 to 954, 893, 464) lie
        // inside the 955 block slots.
        for (int n = 0; n < 955; n++) {
            engine.blocks[n] = null;
        }
        for (int n = 0; n < 140; n++) {
            engine.images[n] = null;
        }
        for (int n = 0; n < 10; n++) {
            engine.players[n] = null;
        }
        for (int n = 0; n < 1197; n++) {
            engine.blockState[n] = 0;
        }
        for (int n = 0; n < 256; n++) {
            for (int k = 0; k < 2; k++) {
                engine.blockRanges[n][k] = 0;
            }
        }
        engine.workBuffer = new byte[39579];
        engine.scratchBuffer = new byte[15000];
        engine.blocks[904] = new byte[8];
        engine.blocks[904][0] = 105;
        engine.blocks[904][1] = 110;
        engine.blocks[904][2] = 105;
        engine.blocks[904][3] = 116;
        engine.blocks[904][4] = 46;
        engine.blocks[904][5] = 100;
        engine.blocks[904][6] = 97;
        engine.blocks[904][7] = 116;
        // Entry 1196 is zeroed before block 1196 is read, because the real index is only filled
        // from that read.
        engine.blockIndex[1196] = 0;
        boolean loaded;
        if (!engine.readBlock(1196, null, false)) {
            loaded = false;
        } else {
            // little-endian ints: block index followed by block ranges
            int offset = 0;
            for (int n = 0; n < 1197; n++) {
                // & 0xff stops sign extension of each byte. For example, bytes 0x10 0x00 0x00 0x00
                // give 16. Both loops consume 1197*4 + 47*2*4 = 5164 bytes of readBuffer.
                engine.blockIndex[n] = ((engine.readBuffer[offset + 3] & 0xff) << 24) + ((engine.readBuffer[offset + 2] & 0xff) << 16)
                        + ((engine.readBuffer[offset + 1] & 0xff) << 8) + (engine.readBuffer[offset] & 0xff);
                offset += 4;
            }
            // Only the first 47 of the 256 ranges come from the file. The rest keep the 0 written
            // by the clearing loop earlier.
            for (int n = 0; n < 47; n++) {
                for (int k = 0; k < 2; k++) {
                    engine.blockRanges[n][k] = ((engine.readBuffer[offset + 3] & 0xff) << 24) + ((engine.readBuffer[offset + 2] & 0xff) << 16)
                            + ((engine.readBuffer[offset + 1] & 0xff) << 8) + (engine.readBuffer[offset] & 0xff);
                    offset += 4;
                }
            }
            // Starts at 1 so block 904, filled in memory above, is not overwritten. The blocks
            // loaded here are 905 to 950.
            for (int n = 1; n < 47; n++) {
                engine.loadBlock(n + 904);
            }
            for (int n = 0; n < 4; n++) {
                engine.blocks[n + 951] = new byte[256];
                engine.blocks[n + 951][0] = 0;
            }
            // Seeded from the clock, truncated to int, so each launch differs.
            engine.randomSeed = (int) System.currentTimeMillis();
            engine.soundEnabled = false;
            engine.vibrationEnabled = false;
            engine.suspended = false;

            Device ringtoneDevice = engine.device;
            // Ringtone support is on only when Ringtone_Impl equals "true" (any case) and httpURL
            // is present.
            ringtoneDevice.ringtoneImpl = ((MIDlet) ringtoneDevice.midlet).getAppProperty("Ringtone_Impl");
            boolean ringtone;
            if (ringtoneDevice.ringtoneImpl != null) {
                ringtoneDevice.ringtoneImpl = ringtoneDevice.ringtoneImpl.toLowerCase();
                if (ringtoneDevice.ringtoneImpl.equals("true")) {
                    ringtoneDevice.httpUrl = ((MIDlet) ringtoneDevice.midlet).getAppProperty("httpURL");
                    if (ringtoneDevice.httpUrl != null) {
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

            Device gamesDevice = engine.device;
            // A missing or unknown MoreGames_Impl means "off". "wap" needs WAP support and a
            // non-blank URI, otherwise it becomes off. "wapstatic" becomes "wap" when that holds
            // and "static" when it does not.
            gamesDevice.moreGamesMode = ((MIDlet) gamesDevice.midlet).getAppProperty("MoreGames_Impl");
            if (gamesDevice.moreGamesMode == null) {
                gamesDevice.moreGamesMode = "off";
            } else {
                gamesDevice.moreGamesMode = gamesDevice.moreGamesMode.toLowerCase();
                if (!gamesDevice.moreGamesMode.equals("static") && !gamesDevice.moreGamesMode.equals("wap")
                        && !gamesDevice.moreGamesMode.equals("wapstatic")) {
                    gamesDevice.moreGamesMode = "off";
                } else {
                    gamesDevice.moreGamesUri = ((MIDlet) gamesDevice.midlet).getAppProperty("MoreGames_WAP_URI");
                    if (gamesDevice.moreGamesMode.equals("wap") && (!gamesDevice.wapSupported
                            || gamesDevice.moreGamesUri == null || gamesDevice.moreGamesUri.trim().equals(""))) {
                        gamesDevice.moreGamesMode = "off";
                    }
                    if (gamesDevice.moreGamesMode.equals("wapstatic")) {
                        gamesDevice.moreGamesMode = "wap";
                        if (!gamesDevice.wapSupported || gamesDevice.moreGamesUri == null
                                || gamesDevice.moreGamesUri.trim().equals("")) {
                            gamesDevice.moreGamesMode = "static";
                        }
                    }
                }
            }
            engine.moreGamesEnabled = !gamesDevice.moreGamesMode.equals("off");

            // The version is stored as bytes followed by a 0 terminator. With no MIDlet-Version
            // only the 0 is written at index 0.
            byte[] version = engine.versionBytes;
            int length = 0;
            String appVersion;
            if ((appVersion = ((MIDlet) engine.device.midlet).getAppProperty("MIDlet-Version")) != null) {
                byte[] bytes;
                length = (bytes = appVersion.getBytes()).length;
                System.arraycopy(bytes, 0, version, 0, length);
            }
            version[length] = 0;
            // Block 893 must be loaded here because the settings store is opened with it further
            // down.
            engine.loadBlock(893);
            loaded = true;
        }
        if (!loaded) {
            return false;
        }

        GlyphHinter hinter = state;
        hinter.controller = this;
        hinter.frameDelay = 24;
        hinter.stateId = 0;
        hinter.screenWidth = engine.width;
        hinter.screenHeight = engine.height;
        hinter.active = false;
        hinter.waiting = false;
        // Allocates 60 glyphs and 5 layers, each linked back to the hinter.
        for (int n = 0; n < 60; n++) {
            hinter.glyphs[n] = new Glyph(hinter);
        }
        for (int n = 0; n < 5; n++) {
            hinter.layers[n] = new GlyphLayer(hinter);
        }
        for (int i = 0; i < 16; i++) {
            buffer[i] = 0;
        }

        // saved settings: up to 13 ints
        if (engine.primaryStore.open(engine.blocks[893])) {
            int n = 0;
            while (true) {
                if (n >= 13) {
                    engine.primaryStore.close();
                    break;
                }
                if (!engine.primaryStore.read(engine.intBuffer, 4)) {
                    break;
                }
                buffer[n] = Renderer.bytesToInt(engine.intBuffer);
                n++;
            }
        }

        // Settings slots: 1 current block, 2 once-only flag, 3 phase, 4 depth, 5 sound, 6
        // vibration. A value of 1 means on.
        engine.soundEnabled = buffer[5] == 1;
        engine.vibrationEnabled = buffer[6] == 1;
        engine.currentBlock = buffer[1];
        phase = buffer[3];
        depth = buffer[4];

        // -1 means no locale matched. -2 means the stored locale equals menuTag. Any other value
        // is the slot chosen by findBestSlot.
        int i = -1;
        byte[] locale   = new byte[0x0a];

        if (engine.device.hasStoredLocale(locale, true)) {
            byte[] menuTag   = new byte[] {
                    109, 101, 110, 117
            };
            if (Device.compareBytes(menuTag, locale, 4) == 0) {
                i   = -2;
            }
            else {
                i = engine.findBestSlot(locale);
            }
        }
        // The second locale source is tried only when the first gave nothing.
        if (i == -1 && engine.device.hasStoredLocale(locale, false)) {
            i = engine.findBestSlot(locale);
        }
        // The -2 case is honoured once. The flag in buffer[2] is set and the block reset to -1, so
        // the selection path below runs, and later launches skip this branch.
        if (i == -2 && buffer[2] == 0) {
            buffer[2] = 1;
            engine.currentBlock = -1;
            i = -1;
        }

        // -1 means no saved block. It is replaced by the locale result, with 0 as the fallback
        // block when nothing matched.
        if (engine.currentBlock == -1) {
            buffer[1] = i;
            if (buffer[1] == -1) {
                engine.currentBlock = 0;
            }
            else {
                engine.currentBlock = buffer[1];
            }
        }

        TextUtil.phase = engine.currentBlock;

        initialize();

        // With no block chosen the hinter starts at step 1 and TextUtil is marked loaded.
        // Otherwise it starts at step 2.
        if (buffer[1] == -1) {
            TextUtil.loaded = true;
            state.step(1);
        }
        else {
            state.step(2);
        }

        running = true;
        return running;
    }

    /**
     * Settings are written first while everything is still alive. Players are then released before
     * images and blocks are freed, and the stores are closed after all frees.
     */
    public final void shutdown()
    {
        running = false;

        // Writes back the same 13 settings ints that initialize reads.
        engine.writeSeeds(buffer, 13);

        for (int i = 0; i < 1; i++) {
            if (audioBuffers[i] != null) {
                audioBuffers[i].bytes = null;
            }

            audioBuffers[i] = null;
        }

        chunkBuffer.hide(engine);

        BattleController2 scene = combat;
        scene.clear();
        for (int i = 0; i < 6; i++) {
            scene.frames[i] = null;
        }
        scene.tiles = null;
        scene.tileMap = null;
        scene.layout = null;
        scene.sprites = null;
        scene.spriteFrames = null;
        scene.palette = null;
        scene.background = null;
        scene.sprites = null;
        scene.spriteFrames = null;
        scene.header = null;
        scene.footer = null;
        scene.leftPanel = null;
        scene.rightPanel = null;
        scene.overlay = null;
        scene.cursorImage = null;
        scene.iconSet = null;
        scene.labels = null;
        scene.buffer = null;
        scene.extra = null;

        state.stateId = 0;
        state.screen = null;

        for (int i = 0; i < 1197; i++) {
            engine.blockState[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            if (engine.players[i] != null) {
                engine.players[i].release(engine);
                engine.players[i] = null;
            }
        }
        for (int i = 0; i < 140; i++) {
            engine.freeImage(i);
        }
        for (int i = 0; i < 955; i++) {
            engine.freeBlock(i);
        }
        engine.stopAudio();
        engine.clearCache();
        if (engine.workBuffer != null) {
            engine.workBuffer = null;
        }
        if (engine.scratchBuffer != null) {
            engine.scratchBuffer = null;
        }
        engine.primaryStore.close();
        engine.secondaryStore.close();
        SpriteCache cache = engine.spriteCache;
        for (int i = 0; i < 4; i++) {
            if (cache.entries[i] != null) {
                cache.entries[i].release(engine);
            }
            cache.entries[i] = null;
        }
        // The device's active player is closed last, after all engine players and cache entries
        // are released.
        if (engine.device.activePlayer != null) {
            engine.device.activePlayer.close();
        }
    }

}
