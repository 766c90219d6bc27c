package unnamed;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;

public final class BattleController {
    public FontRenderer engine;
    Roster roster;
    private ThemePalette chunkBuffer;
    private ColumnSelector cameraConfig;
    ProgressMeter bonusTimer;
    private BattleController2 combat;
    ClubScene hud;
    int animStep,
     accumulator = 0;
    boolean bonusPending;
    private boolean dirty2;
    private int flashTimer = 0;
    int currentIndex = 0;
    int[] buffer2 = new int[4];
    private int[] indices = new int[4];
    int lastY,
     phase;
    private int[] colorTable = new int[256];
    int[] channelVolumes = new int[4];
    DataBlock[] audioBuffers = new DataBlock[1];
    Unit[] slots = new Unit[11];
    private Unit[] backupSlots = new Unit[11];
    private Unit[] dialogs = new Unit[6];
    private Offset cursor;
    int[] sinTable = new int[256],
     cosTable = new int[256];
    private int cursor2,
     cursor3,
     elapsed;
    private MenuCursor animator;
    int currentKey,
     controlMask;
    private int keyState,
     rotation,
     blinkTimer;
    private int[] pathLength = new int[4];
    private int lastIndex,
     dropX,
     baseY,
     cooldownTicks;
    int[] counts2 = new int[4];
    private byte[] buffer4 = new byte[100];
    int[][] costs = new int[4][40];
    private Placeholder[] effects = new Placeholder[11];
    private int[] bufferIndices = new int[6];
    private boolean paused = false,
     menuVisible = false,
     exitRequested = false;
    private int cooldown;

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

        // 64 steps make a quarter turn. Index 64 gives sin 65535 and cos 0, and index 32 gives
        // 46340, about 0.7071 of 65536.
        for (int angle = 0; angle < 256; angle++) {
            sinTable[angle] = sinValues[angle];
            cosTable[angle] = cosValues[angle];
        }
        animStep = 0;
        bonusPending = false;
        channelVolumes[0] = 70;
        channelVolumes[1] = 95;
        channelVolumes[2] = 115;
        channelVolumes[3] = 140;
        lastY = 2;
        cursor = this.engine.platform.createOffset();
        animator = this.engine.platform.createMenuCursor();
        int[] table = { 8, 9, 7, 5, 6, 5 };
        for (int bufferSize = 0; bufferSize < 6; bufferSize++) {
            // Running totals turn the group sizes {8, 9, 7, 5, 6, 5} into end bounds {8, 17, 24,
            // 29, 35, 40}. Group g covers entries bufferIndices[g-1] up to but not including
            // bufferIndices[g], so group 0 is 0..7 and group 1 is 8..16. The last bound, 40,
            // matches the second dimension of costs.
            bufferIndices[bufferSize] = table[bufferSize] + (bufferSize > 0 ? bufferIndices[bufferSize - 1] : 0);
        }

        this.engine.reader.read(this.engine.blocks[897]);
        // The block stores four cost bytes per entry for 40 entries, interleaved, so costs[c][e]
        // is the cost of entry e in column c. Every later lookup indexes costs in that order.
        for (int column = 0; column < 40; column++) {
            for (int slot = 0; slot < 4; slot++) {
                costs[slot][column] = 0;
                this.engine.reader.read(this.engine.oneByte, 1);
                costs[slot][column] = this.engine.oneByte[0];
            }
        }
        this.engine.reader.close();
        for (int pos = 0; pos < buffer4.length; pos++) {
            buffer4[pos] = 0;
        }
        // currentBlock is set to 0 and then 1 so block 141 is loaded once per row. Each load is
        // copied into its own 50-byte half of buffer4, and the caller's block is restored
        // afterwards.
        int savedBlock = this.engine.currentBlock;
        for (int row = 0; row < 2; row++) {
            this.engine.currentBlock = row;
            this.engine.releaseSlot(141);
            this.engine.loadGroupOrBlock(141);
            ScreenRenderer.copyCString(buffer4, row * 50, this.engine.blocks[141], 0);
        }
        this.engine.currentBlock = savedBlock;
        this.engine.loadGroupOrBlock(902);
        this.engine.loadGroupOrBlock(464);
        this.engine.loadGroupOrBlock(2);
        this.engine.setFont(131);
        this.engine.setFont(132);
        AnimationPool pool = this.engine.buffer;
        FontRenderer renderer = this.engine;
        AnimationPool pool1 = pool;
        // The sprites and the 20 actor states are built only while the pool is empty. Later calls
        // skip that and only clear each state's ready flag.
        if (pool.count == 0) {
            table = new int[] {
                136, 100, 137, 100, 138, 100, 139, 100
            };
            
            int i1 = 0;
            for (int i = 0; i < 4; i++) {
                pool1.sprites[i] = null;
                // The table holds font id and percent pairs, and the percent becomes a 0..255
                // value, so 100 gives 100*255/100 = 255, which also marks the font opaque.
                int alpha = table[i1 + 1] * 255 / 100;
                int fontId = table[i1];
                boolean opaque = (alpha == 255);
                int index = fontId;
                FontRenderer fr = renderer;
                boolean flag = false;
                // Only ids 130..139 load, into layouts[id - 130]. If any sub-slot fails to load,
                // the block is left with flag false and the sprite stays null.
                load: {
                    if (index >= 130 && index <= 139) {
                        int idx = index - 130;
                        if (fr.layouts[idx] == null) {
                            fr.layouts[idx] = new MenuItem();
                        }

                        if (fr.layouts[idx].count == 0) {
                            int count = fr.getSlotCount(index);
                            for (int i2 = 0; i2 < count; i2++) {
                                if (fr.layouts[idx + i2] == null) {
                                    fr.layouts[idx + i2] = new MenuItem();
                                }

                                if (fr.glyphs[index + i2] == null) {
                                    fr.glyphs[index + i2] = fr.platform.createImageHolder();
                                }

                                if (!fr.layouts[idx + i2].load(index + i2, fr, opaque)) {
                                    flag = false;
                                    break load;
                                }
                            }
                        }

                        flag = true;
                    }
                }

                if (flag) {
                    pool1.sprites[i] = renderer.layouts[table[i1] - 130];
                }

                if (pool1.sprites[i] != null) {
                    pool1.sprites[i].width = alpha;
                }

                i1 += 2;
            }

            pool1.count = 20;
            for (int i = 0; i < pool1.count; i++) {
                pool1.animations[i] = new ActorState(pool1);
                pool1.animations[i].leftSlot = renderer.platform.createOffset();
                pool1.animations[i].rightSlot = renderer.platform.createOffset();
                pool1.animations[i].upSlot = renderer.platform.createOffset();
                pool1.animations[i].downSlot = renderer.platform.createOffset();
            }
        }

        for (int i = 0; i < pool1.count; i++) {
            pool1.animations[i].ready = false;
        }

        BattleController2 scoring = this.combat;
        scoring.playerState = new CardHand(scoring);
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
        scoring.firstFrame = false;
        ColumnSelector selector;
        (selector = this.cameraConfig).mode = 0;
        bonusTimer.initSlots(this.engine);
        Roster rosterRef = this.roster;
        for (int i = 0; i < 40; i++) {
            rosterRef.slots[i] = new Header(rosterRef);
        }
        ClubScene scene = this.hud;
        FontRenderer context = this.engine;
        ClubScene target = scene;
        target.context = context;
        target.totalRenderTime = 0;
        target.frameCount = 0;
        target.loadedMode = -1;
        // 99 is Image2D.RGB. The image matches the context's size and backs the background.
        target.offscreenTarget = new Image2D(99, target.context.width, target.context.height);
        target.background = new Background();
        target.background.setImage(target.offscreenTarget);
        accumulator = 0;
        flashTimer = 0;
        colorTable[0] = 0;
        keyState = -1;
        lastIndex = -1;
        paused = false;
        menuVisible = false;
        exitRequested = false;
        cooldownTicks = 0;
        controlMask = 0;
        int[] pathValues = new int[] {
            64, 256, 16384, 4096 };
        
        for (int pathLength1 = 0; pathLength1 < 4; pathLength1++) {
            pathLength[pathLength1] = pathValues[pathLength1];
        }

        // 20 values per unit, 11 units, 220 in all. typeId, rank, cost, six moves, two options and
        // speed go to backupSlots, while power, flags, the two handle fields and four stats go to
        // slots directly. Values of 255 become -1 as bytes. The handle fields are stored uncast.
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
        
        // 12 values per dialog, 6 dialogs: typeId, rank, cost, six moves, two options and speed.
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
            backupSlots[unit].handle = this.engine.platform.createOffset();
            slots[unit].handle = this.engine.platform.createOffset();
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
            slots[unit].handle.value = unitData[pos++];
            slots[unit].handle.offset = unitData[pos++];
            for (int idx = 0; idx < 4; idx++) {
                slots[unit].stats[idx] = (byte) unitData[pos++];
            }
        }

        // Runs after both arrays are filled so that slots pick up the default fields just read
        // into backupSlots.
        copyDefaults();
        pos = 0;
        for (int unit = 0; unit < 6; unit++) {
            dialogs[unit] = new Unit(this);
            dialogs[unit].handle = this.engine.platform.createOffset();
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
            // The bytes stay null unless boldFlag is set and block 965 loads.
            if (this.engine.boldFlag && this.engine.loadBlock(table[idx], null, true)) {
                audioBuffers[idx].bytes = this.engine.data;
                audioBuffers[idx].size = this.engine.dataLength;
            }
        }

        chunkBuffer.loadColorTable();
        for (int unit = 0; unit < 11; unit++) {
            effects[unit] = new Placeholder(this);
        }
        // If block 895 yields no slots, fresh picks are made. If the saved state cannot be read,
        // the whole roster is rebuilt and written back.
        if (this.roster.readSlots(this.engine, 895) == -1) {
            assignSlots();
        }
        if (!this.roster.readState(this.engine, slots)) {
            rebuild();
        }
    }

    /**
     * Places and returns the entry in the group with the lowest cost for this column. Only costs
     * below 4 count, and a tie keeps the earlier entry. If no entry qualifies, or every qualifying
     * entry equals exclude, entry 0 is placed and returned whatever the group.
     */
    private int findCheapestSlot(int group, int column, int exclude) {
        int bestCost = 4;
        int bestSlot = 0;
        int start = group > 0 ? bufferIndices[group - 1] : 0;
        for (int slot = start; slot < bufferIndices[group]; slot++) {
            if (costs[column][slot] < bestCost && slot != exclude) {
                bestCost = costs[column][slot];
                bestSlot = slot;
            }
        }
        roster.place(this, column, bestSlot);
        return bestSlot;
    }

    /**
     * Fills the tails of roster slots 0 and 1 with one pick per column from block 896. Columns 0
     * and 2 of slot 1 come from group 1 instead.
     */
    private void assignSlots() {
        roster.readSlots(this.engine, 896);
        roster.slots[0].tail[0] = (byte) findCheapestSlot(0, 0, -1);
        roster.slots[0].tail[1] = (byte) findCheapestSlot(0, 1, -1);
        roster.slots[0].tail[2] = (byte) findCheapestSlot(0, 2, -1);
        roster.slots[0].tail[3] = (byte) findCheapestSlot(0, 3, -1);
        roster.slots[1].tail[0] = (byte) findCheapestSlot(1, 0, -1);
        // The second roster slot takes columns 1 and 3 from group 0, like the first slot, and
        // excludes the first slot's pick so the two differ.
        roster.slots[1].tail[1] = (byte) findCheapestSlot(0, 1, roster.slots[0].tail[1]);
        roster.slots[1].tail[2] = (byte) findCheapestSlot(1, 2, -1);
        roster.slots[1].tail[3] = (byte) findCheapestSlot(0, 3, roster.slots[0].tail[3]);
        roster.clearFlags();
    }

    /**
     * Resets the roster to a default state and saves it. The order matters: defaults are copied
     * before applyMask and assignSlots place entries, and the queue is rebuilt only after
     * clearFlags.
     */
    private void rebuild() {
        Roster state;
        (state = this.roster).nameBytes[0] = (byte) 0;
        state.headerA = 0;
        state.flagByte = 0;
        state.headerB = 0;
        state.activeCount = 0;
        state.savedCount = 6;
        state.trailerByte = 0;
        state.eligibilityMask = 0;
        for (int i = 0; i < 12; i++) {
            // 255 is stored as byte -1 and fills every queue position before the first count
            // positions are set.
            state.queue[i] = (byte) 255;
        }

        for (int i = 0; i < 7; i++) {
            state.levels[i] = (byte) 0;
        }

        for (int i = 0; i < 4; i++) {
            state.slotCounts[i] = (byte) 0;
        }

        copyDefaults();
        // Mask 3 selects groups 0 and 1, entries 0..16, and places every entry costing at most 1
        // in each column.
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

    /**
     * Adds the mask to the roster's eligibility bits. Then, for every group whose bit is set, it
     * places each entry whose cost in a column is at most maxCost.
     */
    private void applyMask(int mask, int maxCost) {
        roster.eligibilityMask |= mask;
        for (int group = 0; group < 6; group++) {
            if ((1 << group & mask) != 0) {
                for (int column = 0; column < 4; column++) {
                    int start = group > 0 ? bufferIndices[group - 1] : 0;
                    for (int  slot = start; slot < bufferIndices[group]; slot++) {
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
            // Slots 4 and 7 start with 128, which is stored as -128 in a byte. All others start at
            // 0.
            slots[slot].hitPoints = (byte) (slot != 4 && slot != 7 ? 0 : 128);
        }
    }

    /**
     * Copies the tail, the timer weights, flags, average and score into the roster slot. It then
     * writes both the slots and the state.
     */
    private void saveSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            roster.slots[slot].tail[i] = (byte) buffer2[i];
            roster.slots[slot].headerBytes[i] = (byte) bonusTimer.slotWeight[i];
        }
        roster.slots[slot].flags = (byte) lastY;
        roster.slots[slot].length = bonusTimer.average;
        roster.slots[slot].offset = bonusTimer.score;
        roster.writeSlots(this.engine);
        roster.writeState(this.engine, slots);
    }

    /**
     * Removes the current key from the queue first. It then lowers queue values above slot so they
     * still point at the same entries once those entries shift down.
     */
    private void removeSlot(int slot) {
        int index;
        if ((index = indexOfId(this.currentKey)) != -1) {
            roster.removeAt(index);
        }

        for (int i = 0; i < this.roster.activeCount; i++) {
            if ((this.roster.queue[i]) > slot) {
                this.roster.queue[i]--;
            }
        }

        // Each later entry moves down one place. The last entry keeps its old contents, and only
        // count shrinks.
        for (int i = slot + 1; i < this.roster.count; i++) {
            this.roster.slots[i - 1].kind = this.roster.slots[i].kind;
            this.roster.slots[i - 1].flags = this.roster.slots[i].flags;
            this.roster.slots[i - 1].length = this.roster.slots[i].length;
            this.roster.slots[i - 1].offset = this.roster.slots[i].offset;
            this.roster.slots[i - 1].checksum = this.roster.slots[i].checksum;
            for (int k = 0; k < 4; k++) {
                this.roster.slots[i - 1].tail[k] = this.roster.slots[i].tail[k];
                this.roster.slots[i - 1].headerBytes[k] = this.roster.slots[i].headerBytes[k];
            }

            for (int k = 0; k < 13; k++) {
                this.roster.slots[i - 1].data[k] = this.roster.slots[i].data[k];
            }
        }

        this.roster.count--;
    }

    /**
     * Players stop before the bonus and animation state is cleared.
     */
    final void reset() {
        this.engine.stopPlayers();
        this.bonusPending = false;
        this.animStep = 0;
    }

    /**
     * Restores only the tail and flags that saveSlot stored.
     */
    private void loadSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            this.buffer2[i] = this.roster.slots[slot].tail[i];
        }
        this.lastY = this.roster.slots[slot].flags;
        this.writeSong(true);
    }

}
