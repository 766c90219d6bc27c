/*
 * Holds an 11-card hand with each card's id, state and screen offsets, draws it, and prepares the
 * next ids for an action. applyAction fills nextIds and nextStates from cardIds and cardStates and
 * then sets isAnimating; action 6 sets isLocked instead. drawCards reads cardIds, flipped and the
 * three Offset arrays. Cards 0–6 and cards 7–10 form two groups: they use different glyph bases,
 * and clearHighlights resets only the second group.
 */
package unnamed;

final class CardHand
{
    int focusIndex;
    int hintCount;
    int pendingCount;
    int dealCount;
    int comboCount;
    int moveCount;
    int scoreDelta;
    int lastMove;
    boolean isAnimating;
    int[] scores;
    int[] pairIds;
    int x;
    int y;
    int turnCount;
    Offset[] cardPos;
    Offset[] cardShownPos;
    Offset[] cardOffsets;
    int[] nextStates;
    int[] cardIds;
    int[] cardStates;
    boolean isLocked;
    int[] flipped;
    int[] matched;
    int[] hidden;
    int[] nextIds;

    /**
     * Every per-card array gets 11 entries. The Offset arrays start with null elements, so
     * cardPos, cardShownPos and cardOffsets must be filled before drawCards runs.
     */
    CardHand(final BattleController2 controller2) {
        this.focusIndex = -1;
        this.scores = new int[6];
        this.pairIds = new int[2];
        this.turnCount = 0;
        this.nextStates = new int[11];
        this.cardIds = new int[11];
        this.cardStates = new int[11];
        this.flipped = new int[11];
        this.matched = new int[11];
        this.hidden = new int[11];
        this.nextIds = new int[11];
        this.cardPos = new Offset[11];
        this.cardShownPos = new Offset[11];
        this.cardOffsets = new Offset[11];
    }

    /**
     * Adds the six entries of scores; with scores {1, 2, 3, 0, 0, 4} it returns 10.
     */
    final int sumScores() {
        int sum = 0;
        for (int i = 0; i < 6; ++i) {
            sum += this.scores[i];
        }
        return sum;
    }

    final void drawCards(final FontRenderer fontRenderer, final int originX, final int originY) {
        // Two backing boxes are drawn first, anchored at the positions of card 0 and card 7: a
        // 12x109 column and a 90x21 row.
        fontRenderer.fillBox(originX + this.cardPos[0].x, 0 + this.cardPos[0].y, 12, 109, 2171970, 2171970);
        fontRenderer.fillBox(originX + this.cardPos[7].x, 0 + this.cardPos[7].y, 90, 21, 2171970, 2171970);
        for (int i = 0; i < 11; ++i) {
            // An id below zero marks an empty slot, which is skipped.
            if (this.cardIds[i] >= 0) {
                final int cardX = originX + this.cardShownPos[i].x + this.cardOffsets[i].x;
                // x adds the offset but y subtracts it, so a positive offset y draws the card
                // higher.
                final int cardY = this.cardShownPos[i].y - this.cardOffsets[i].y;
                // A card whose flipped value is 2 or more is not drawn.
                if (this.flipped[i] < 2) {
                    // The first seven cards use glyph base 86 and the rest use 80; id 3 at index 8
                    // draws glyph 83.
                    if (i < 7) {
                        fontRenderer.drawGlyphSimple(this.cardIds[i] + 86, cardX, cardY, 9);
                    }
                    else {
                        fontRenderer.drawGlyphSimple(this.cardIds[i] + 80, cardX, cardY, 9);
                    }
                }
            }
        }
    }

    final void clearHighlights() {
        for (int i = 7; i < 11; ++i) {
            this.flipped[i] = 0;
        }
    }
    
    /**
     * The default action copies ids and states, then turns up to three random cards that are
     * neither empty nor already newId into newId. Capping at the candidate count lets the random loop
     * finish. Action 5 picks one other id and turns every card with it into newId. Action 6 only
     * locks.
     */
    final void applyAction(final FontRenderer fontRenderer, final int newId, final int action) {
        int candidates = 0;
        switch (action) {
            default: {
                for (int i = 0; i < 11; ++i) {
                    this.nextIds[i] = this.cardIds[i];
                    this.nextStates[i] = this.cardStates[i];
                    if (this.nextIds[i] != -1 && this.nextIds[i] != newId) {
                        ++candidates;
                    }
                }
                int remaining = FontRenderer.min(candidates, 3);
            
                while (remaining > 0) {
                    // A slot can be drawn again, but once it holds newId it no longer qualifies,
                    // so no card is counted twice.
                    final int slot = fontRenderer.randomBelow(11);
                    if (this.nextIds[slot] != -1 && this.nextIds[slot] != newId) {
                        this.nextIds[slot] = newId;
                        --remaining;
                    }
                }
                break;
            }
            case 5: {
                for (int j = 0; j < 11; ++j) {
                    this.nextIds[j] = this.cardIds[j];
                    this.nextStates[j] = this.cardStates[j];
                    if (this.nextIds[j] != newId && this.nextIds[j] != -1) {
                        ++candidates;
                    }
                }
                // With no candidates the retry loop below could never find an id, so it is
                // skipped.
                if (candidates > 0) {
                    int oldId;
                    do {
                        oldId = fontRenderer.randomBelow(11);
                    } while ((oldId = this.nextIds[oldId]) == newId || oldId == -1);
                    for (int l = 0; l < 11; ++l) {
                        if (this.nextIds[l] == oldId) {
                            this.nextIds[l] = newId;
                        }
                    }
                    break;
                }
                break;
            }
            case 6: {
                this.isLocked = true;
                return;
            }
        }
        // Reached only by the default case and by case 5; case 6 has already returned.
        this.isAnimating = true;
    }
}
