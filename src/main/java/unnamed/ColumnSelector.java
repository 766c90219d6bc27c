package unnamed;

/**
 * The four-part mixer of screen 11. A mix is four parts, trackParts[0..3], each a track the player
 * owns for that part: the first groupSizes[part] ids of the roster's groupIds[part]. counts[part]
 * is the cursor into that list. Choosing a part stores its track in savedParts and its cursor in
 * buttonStates, which the recording screen reads.
 */
final class ColumnSelector {
    /**
     * 7 while the list opened by the screen's right soft key is shown; the list then takes the
     * keys.
     */
    int mode;
    /**
     * One bit per chosen part, so 15 once all four are chosen.
     */
    int activeMask;
    private int part;
    /**
     * Set when the mix must be heard again. It is rebuilt once delay has run out, so a key sound
     * is not cut off at once.
     */
    private boolean pending;
    private int delay;

    /**
     * A part counts as chosen when its track is already the chosen one, as for a mix being edited
     * or when coming back from recording.
     */
    final void start(BattleController battle, FontRenderer engine) {
        engine.ensureLoaded(723);
        engine.loadGlyph(49, false);
        this.mode = 0;
        this.part = 0;
        this.activeMask = 0;
        for (int p = 0; p < 4; p++) {
            battle.trackParts[p] = battle.roster.groupIds[p][battle.counts[p]];
            if (battle.savedParts[p] == battle.trackParts[p]) {
                this.activeMask |= 1 << p;
            }
        }
        this.pending = true;
        this.delay = 0;
    }

    final void reset(FontRenderer engine) {
        engine.stopSound();
        engine.clearBlocks(723);
        engine.releaseGlyph(49);
    }

    final void update(BattleController battle, FontRenderer engine, Roster roster, int elapsed) {
        if (this.mode == 7) {
            return;
        }

        int count = roster.groupSizes[this.part];
        if ((engine.isPressed(520) || engine.isPressed(2052)) && count > 1) {
            // LEFT/4 steps back and RIGHT/6 forward through the part's tracks, wrapping around. A
            // new track has to be chosen again.
            int index = battle.counts[this.part] + (engine.isPressed(520) ? count - 1 : 1);
            battle.counts[this.part] = index % count;
            battle.trackParts[this.part] = roster.groupIds[this.part][battle.counts[this.part]];
            this.activeMask &= ~(1 << this.part);
            engine.playSound(967);
            this.replay();
        } else if (engine.isPressed(129) || engine.isPressed(8194)) {
            // UP/2 and DOWN/8 change the part, wrapping around.
            this.part = (this.part + (engine.isPressed(129) ? 3 : 1)) & 3;
            engine.playSound(966);
            this.replay();
        } else if (engine.isPressed(1040)) {
            // 5/FIRE chooses the part's track and moves on to the next part.
            battle.savedParts[this.part] = battle.trackParts[this.part];
            battle.buttonStates[this.part] = battle.counts[this.part];
            this.activeMask |= 1 << this.part;
            if (this.part < 3) {
                this.part++;
            }
            engine.playSound(967);
            this.replay();
        }

        if (this.pending && (this.delay -= elapsed) <= 0) {
            this.pending = false;
            battle.writeSong(true);
        }
    }

    /**
     * Glyph 79, the screen's item, is the panel; its four rows hold the parts. Each row shows the
     * part name and its track's name, yellow once chosen; the current row is highlighted and has
     * arrows when the part has more than one track.
     */
    final void draw(BattleController battle, FontRenderer engine, Roster roster, int x, int y) {
        int width = engine.getGlyphWidth(79);
        int rowHeight = engine.getGlyphHeight(79) >> 2;

        for (int p = 0; p < 4; p++) {
            int top = y + p * rowHeight;
            int nameY = top + rowHeight * 3 / 4;
            if (p == this.part) {
                engine.fillBox(x, top, width, rowHeight, 47165, 1778262);
                if (roster.groupSizes[p] > 1) {
                    engine.drawGlyphFrame(49, 0, 2, x + 5, nameY, 18);
                    engine.drawGlyphFrame(49, 1, 2, x + width - 5, nameY, 18);
                }
            }

            engine.setFont(132);
            engine.drawText(369 + p, x + 10, top + rowHeight / 4, 16777215, 10);
            engine.setFont(p == this.part ? 131 : 132);
            engine.drawText(723 + (battle.trackParts[p] << 2) + p, x + width / 2, nameY,
                (this.activeMask & 1 << p) != 0 ? 16776960 : 16777215, 18);
        }
    }

    private void replay() {
        this.pending = true;
        this.delay = 500;
    }
}
