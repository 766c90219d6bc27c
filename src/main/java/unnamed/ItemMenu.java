/*
 * Runs a three-tab purchase menu over a Roster's money. Tab 0 offers 7 entries tied to
 * roster.levels. Tab 1 offers 160 entries, read as 4 rows of 40 through controller.costs. Tab 2
 * offers raising savedCount by 1, up to 12 minus savedCount. setTab fills prices for the chosen
 * tab, with 0 marking an entry that cannot be bought, and moveCursor, draw and canAfford all rely
 * on that. open must run before update and draw. update turns input into tab switches, cursor
 * moves and a slide, draw renders tabs, option strip, description and price, and purchase pays,
 * applies the entry and rebuilds the tab.
 */
package unnamed;

final class ItemMenu {
    /**
     * Last cursor position in each tab, restored by setTab and saved by moveCursor.
     */
    private int upgradeIndex;
    private int tileIndex;
    private int levelIndex;
    private int selectedIndex;
    private int activeTab;
    private int optionCount;
    /**
     * Price for each option in the current tab, sized for tab 1's 160 entries; a price of 0 means
     * the option is not offered.
     */
    private int[] prices;
    /**
     * Number of nonzero prices; the left and right arrows are drawn only when it is above 1.
     */
    private int pricedEntries;
    private boolean empty;
    private boolean inputEnabled;
    private boolean previewPlayed;
    private boolean animating;
    /**
     * Slide offset of the option strip. A cursor move sets it to +200 or -200, and update eases it
     * to 0. draw shifts the strip by animProgress*25/200 pixels, which is one 25-pixel slot at
     * most.
     */
    private int animProgress;

    ItemMenu() {
        this.prices = new int[160];
    }

    final void open(BattleController controller, FontRenderer renderer, Roster roster) {
        // close releases the same three blocks.
        renderer.ensureLoaded(161);
        renderer.ensureLoaded(339);
        renderer.ensureLoaded(723);
        this.previewPlayed = false;
        this.animating = false;
        this.upgradeIndex = 0;
        this.tileIndex = 0;
        this.levelIndex = 0;
        this.setTab(controller, roster, 0);
    }

    static void close(FontRenderer renderer) {
        renderer.stopSound();
        renderer.clearBlocks(161);
        renderer.clearBlocks(339);
        renderer.clearBlocks(723);
    }

    /**
     * True only for an offered option (nonzero price) that the roster can pay for, and never on an
     * empty tab.
     */
    final boolean canAfford(Roster roster) {
        return this.prices[this.selectedIndex] <= roster.money
            && this.prices[this.selectedIndex] != 0
            && !this.empty;
    }

    final void update(BattleController controller, FontRenderer renderer, Roster roster, int elapsed, int input) {
        // While sliding, input is ignored. animProgress moves toward 0 by elapsed per call, so 200
        // with elapsed 50 takes four calls.
        if (this.animating) {
            if (this.animProgress > 0) {
                this.animProgress = FontRenderer.max(this.animProgress - elapsed, 0);
            } else {
                this.animProgress = FontRenderer.min(this.animProgress + elapsed, 0);
            }
            this.animating = this.animProgress != 0;
            input = 0;
        }

        // Tab changes wrap over 0, 1 and 2, and each change rebuilds prices through setTab.
        if (input == 2 || input == 8192) {
            this.activeTab++;
            if (this.activeTab == 3) {
                this.activeTab = 0;
            }
            this.setTab(controller, roster, this.activeTab);
            renderer.playSound(966);
        } else if (input == 1 || input == 128) {
            this.activeTab--;
            if (this.activeTab < 0) {
                this.activeTab = 2;
            }
            this.setTab(controller, roster, this.activeTab);
            renderer.playSound(966);
        } else if (input == 8 || input == 512) {
            this.moveCursor(-1);
            renderer.playSound(967);
        } else if (input == 4 || input == 2048) {
            this.moveCursor(1);
            renderer.playSound(967);
        }

        // Any input or slide clears previewPlayed, so the tab-1 preview sound plays once after the
        // cursor settles on an item.
        if (input != 0 || this.animating) {
            this.previewPlayed = false;
        } else if (this.activeTab == 1 && !this.previewPlayed && !this.animating && !this.empty) {
            int localIndex = this.selectedIndex % 40;
            int groupIndex = this.selectedIndex / 40;
            // groupIndex*40 + localIndex equals selectedIndex, so each of the 160 items has its
            // own sound id, counting from 977.
            renderer.playSound(977 + groupIndex * 40 + localIndex);
            this.previewPlayed = true;
        }
    }

    final void draw(BattleController controller, FontRenderer renderer, Roster roster, int x, int y) {
        int halfWidth = renderer.getGlyphWidth(47) / 2;
        int halfHeight = renderer.getGlyphHeight(47) / 2;

        for (int i = 0; i < 3; i++) {
            // Tab buttons sit 24 pixels apart, starting at y+13. The active one uses glyph 47 and
            // font 131, and the others use 48 and 132.
            renderer.drawGlyphSimple(i == this.activeTab ? 47 : 48, x, y + 13 + i * 24, 9);
            if (i == this.activeTab) {
                renderer.setFont(131);
            } else {
                renderer.setFont(132);
            }
            renderer.drawText(i + 340, x + halfWidth, y + 13 + i * 24 + halfHeight, 16777215, 18);
        }

        int optionAreaWidth = renderer.getGlyphWidth(44);
        // Midpoint of the span from x+49 to x+optionAreaWidth, less 5; an area 200 wide gives 119.
        int centerX = (optionAreaWidth + 49) / 2 - 5;

        if (this.empty) {
            renderer.setFont(131);
            renderer.drawText(348, x + centerX, y + 30, 16777215, 18);
        } else {
            renderer.clipRect(54, 0, optionAreaWidth - 59, 0);
            renderer.setFont(132);

            if (this.activeTab == 0) {
                // Glyph 50's width is divided by optionCount to get one frame's width, matching
                // the frame count passed below.
                int arrowWidth = renderer.getGlyphWidth(50) / this.optionCount;
                int textStartX = x + 49 + 5 + arrowWidth + 5;
                int availableWidth = optionAreaWidth - 49 - 20 - arrowWidth;

                int textBlock = 952;
                int templateBlock = 343;
                int anchor = 10;

                renderer.drawGlyphFrame(50, this.selectedIndex, this.optionCount, x + 49 + 5, y + 30, 10);

                renderer.platform.writeStringField(renderer.blocks[textBlock], renderer.blocks[templateBlock], renderer.blocks[349 + this.selectedIndex]);

                // Text wider than the area is moved up by half a line
                int textWidth = renderer.measureBytes(renderer.blocks[textBlock], 0);

                int yOffset = 0;
                if (textWidth > availableWidth) {
                    int fontHeight = renderer.fontSize;
                    // With fontSize 12, the text moves up 6 pixels.
                    yOffset = -(fontHeight / 2);
                }

                renderer.drawTextWrapped(
                    textBlock,
                    textStartX,
                    y + 30 + yOffset,
                    16777215,
                    255,
                    anchor,
                    availableWidth
                );

            } else if (this.activeTab == 1) {
                int visibleSlots = 0;
                // Neighbours are placed 25 pixels apart from baseX. Up to three priced items show
                // on each side, and unpriced ones are skipped without leaving a gap.
                int baseX = centerX + this.animProgress * 25 / 200;

                for (int i = this.selectedIndex - 1; i >= 0 && visibleSlots < 3; i--) {
                    if (this.prices[i] != 0) {
                        renderer.drawGlyphFrame(
                            52,
                            controller.bucketIndex(i % 40),
                            6,
                            x + baseX - (visibleSlots * 25 + 25),
                            y + 30,
                            18
                        );
                        visibleSlots++;
                    }
                }

                renderer.drawGlyphFrame(
                    51,
                    controller.bucketIndex(this.selectedIndex % 40),
                    6,
                    x + baseX,
                    y + 30,
                    18
                );
                int currentSlot = 0;

                for (int j = this.selectedIndex + 1; j < this.optionCount && currentSlot < 3; j++) {
                    if (this.prices[j] != 0) {
                        renderer.drawGlyphFrame(
                            52,
                            controller.bucketIndex(j % 40),
                            6,
                            x + baseX + (currentSlot * 25 + 25),
                            y + 30,
                            18
                        );
                        currentSlot++;
                    }
                }
            } else {
                // Shows the savedCount this purchase would reach: savedCount 6 with selection 1
                // gives 8.
                renderer.platform.writeIntField(
                    renderer.blocks[952],
                    renderer.blocks[375],
                    roster.savedCount + this.selectedIndex + 1
                );
                renderer.drawText(952, x + centerX, y + 30, 16777215, 18);
            }

            renderer.clipRect(0, 0, 0, 0);

            if (this.pricedEntries > 1) {
                renderer.drawGlyphFrame(49, 0, 2, x + 49, y + 30, 18);
                renderer.drawGlyphFrame(49, 1, 2, x + optionAreaWidth - 5, y + 30, 18);
            }

            // Description panel
            if (this.activeTab == 0) {
                int descWidth = optionAreaWidth - 54;
                // Wrapped text is centred on y+73. Three lines at fontSize 12 give a textHeight of
                // 12, so the text starts 12 pixels higher.
                int lineCount = renderer.measureTextHeight(356 + this.selectedIndex, 0, 0, 132, 10, descWidth) / renderer.fontSize;
                int textHeight = (lineCount - 1) * renderer.fontSize / 2;
                renderer.drawTextWrapped(356 + this.selectedIndex, x + 49 + 5, y + 73 - textHeight, 16777215, 255, 10, descWidth);
            } else if (this.activeTab == 1) {
                int item = this.selectedIndex % 40;
                int rarity = controller.bucketIndex(item);
                int tier = this.selectedIndex / 40;
                // Block indices follow the item's cost: a cost of 2 selects template 345. Block
                // 723 + item*4 + tier gives each item four texts, one per row.
                int tierIdx = controller.costs[tier][item] - 2;

                // Build description text from templates
                renderer.platform.writeStringField(
                    renderer.blocks[952],
                    renderer.blocks[345 + tierIdx],
                    renderer.blocks[723 + (item << 2) + tier]
                );
                // The template passes alternate between block 952 and the platform buffer, so each
                // pass reads the previous result.
                renderer.platform.writeStringField(
                    renderer.platform.buffer,
                    renderer.blocks[952],
                    renderer.blocks[363 + rarity]
                );
                renderer.platform.writeStringField(
                    renderer.blocks[952],
                    renderer.platform.buffer,
                    renderer.blocks[369 + tier]
                );

                renderer.drawText(952, x + 49 + 5, y + 73 - renderer.fontSize / 2, 16777215, 10);
            } else {
                renderer.platform.writeIntField(
                    renderer.blocks[952],
                    renderer.blocks[374],
                    roster.savedCount
                );
                renderer.drawText(952, x + 49 + 5, y + 73, 16777215, 10);
            }

            // Price display
            if (this.canAfford(roster)) {
                renderer.setFont(133);
            } else {
                renderer.setFont(134);
            }

            renderer.platform.writeIntField(
                renderer.blocks[952],
                renderer.blocks[344],
                this.prices[this.selectedIndex]
            );
            renderer.drawText(952, x + 49 + 5, y + 108, 16777215, 10);
        }
    }

    final void purchase(BattleController controller, Roster roster) {
        // Nothing happens unless the option is offered and affordable; money is taken before the
        // tab-specific effect.
        if (this.canAfford(roster)) {
            controller.engine.playSound(967);
            roster.money -= this.prices[this.selectedIndex];
            switch (this.activeTab) {
                case 0:
                    roster.setLevel(this.selectedIndex);
                    break;
                case 1:
                    roster.place(controller, this.selectedIndex / 40, this.selectedIndex % 40);
                    controller.engine.stopSound();
                    this.previewPlayed = false;
                    break;
                case 2:
                    roster.savedCount += this.selectedIndex + 1;
                    // Buying on tab 2 raises savedCount, which shifts every tab-2 option, so the
                    // cursor for that tab restarts at 0.
                    this.levelIndex = 0;
            }

            // Rebuilding the tab re-prices after the purchase and moves the cursor off any entry
            // whose price became 0.
            this.setTab(controller, roster, this.activeTab);
        }
    }

    private void setTab(BattleController controller, Roster roster, int tab) {
        this.activeTab = tab;
        switch (tab) {
            case 0:
                this.pricedEntries = 0;
                this.empty = true;
                this.selectedIndex = this.upgradeIndex;
                this.optionCount = 7;
                // Only entries whose roster level is still 0 get a price; the rest are priced 0
                // and skipped.
                int[] upgradeBasePrices = new int[]{500, 1500, 4000, 4000, 500, 500, 1500};

                for (int i = 0; i < this.optionCount; i++) {
                    if (roster.levels[i] == 0) {
                        this.prices[i] = upgradeBasePrices[i];
                        this.empty = false;
                        this.pricedEntries++;
                    } else {
                        this.prices[i] = 0;
                    }
                }
                break;
            case 1:
                this.pricedEntries = 0;
                this.empty = true;
                this.selectedIndex = this.tileIndex;
                this.optionCount = 160;

                for (int i = 0; i < this.optionCount; i++) {
                    int col = i % 40;
                    int row = i / 40;
                    if (roster.canPlace(controller, row, col)) {
                        // An item with a cost value of 3 is priced at 1000 * 2 = 2000.
                        this.prices[i] = 1000 * (controller.costs[row][col] - 1);
                        this.empty = false;
                        this.pricedEntries++;
                    } else {
                        this.prices[i] = 0;
                    }
                }
                break;
            case 2:
                this.pricedEntries = 0;
                this.empty = true;
                this.selectedIndex = this.levelIndex;
                // With savedCount at 12 or more there are no options, and the tab is empty.
                this.optionCount = FontRenderer.max(12 - roster.savedCount, 0);
                int[] levelBasePrices = new int[]{500, 1000, 2000, 3000, 4000, 5000};
                int cumulative = 0;

                for (int i = 0; i < this.optionCount; i++) {
                    // level indexes the table from savedCount - 6, so the lookup needs savedCount
                    // of at least 6; levels past 5 reuse 5000.
                    int level = roster.savedCount - 6 + i;
                    int price = level < 6 ? levelBasePrices[level] : levelBasePrices[5];
                    cumulative += price;
                    // Prices add up because option i raises savedCount by i+1. With savedCount at
                    // 6, the options cost 500, 1500, 3500 and so on.
                    this.prices[i] = cumulative;
                    this.empty = false;
                    this.pricedEntries++;
                }
        }

        // If the remembered entry is no longer offered, the cursor steps right to the next priced
        // one. On an empty tab moveCursor does nothing, and the index stays where it was.
        if (this.prices[this.selectedIndex] == 0) {
            this.moveCursor(1);
        }
    }

    private void moveCursor(int delta) {
        if (!this.empty) {
            int original = this.selectedIndex;

            // The loop always steps at least once and wraps at both ends. It ends because a
            // non-empty tab has a nonzero price. With only one priced entry it comes back to the
            // start, and no slide begins.
            do {
                this.selectedIndex += delta;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.optionCount - 1;
                } else if (this.selectedIndex >= this.optionCount) {
                    this.selectedIndex = 0;
                }
            } while (this.prices[this.selectedIndex] == 0);

            if (this.activeTab == 0) {
                this.upgradeIndex = this.selectedIndex;
            }
            if (this.activeTab == 1) {
                this.tileIndex = this.selectedIndex;
            }
            if (this.activeTab == 2) {
                this.levelIndex = this.selectedIndex;
            }

            this.animating = this.selectedIndex != original;
            if (this.animating) {
                // Moving right sets +200 and moving left sets -200, so the strip starts one slot
                // off and slides back.
                this.animProgress = delta * 200;
            }
        }
    }
}
