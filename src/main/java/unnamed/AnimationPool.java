package unnamed;

/**
 * Pool of up to 20 animation slots over 4 sprites. Only the first count slots are used.
 */
final class AnimationPool {
    int count;
    ActorState[] animations;
    MenuItem[] sprites;

    AnimationPool() {
        this.count = 0;
        this.animations = new ActorState[20];
        this.sprites = new MenuItem[4];
    }

    /**
     * frames accumulates time, and one cycle lasts speed*xPos. A cycle that completes uses up one
     * lifeTime and carries the excess over. When lifeTime reaches 0 the slot is freed.
     */
    final void advance(int delta) {
        for (int i = 0; i < this.count; i++) {
            if (this.animations[i].ready) {
                this.animations[i].frames += delta;
                if (this.animations[i].frames >= this.animations[i].speed * this.animations[i].xPos) {
                    this.animations[i].lifeTime--;
                    if (this.animations[i].lifeTime == 0) {
                        this.animations[i].ready = false;
                    } else {
                        this.animations[i].frames -= this.animations[i].speed * this.animations[i].xPos;
                    }
                }
            }
        }
    }

    final int countActive() {
        int active = 0;

        for (int i = 0; i < this.count; i++) {
            if (this.animations[i].ready) {
                active++;
            }
        }

        return active;
    }

    final void draw(FontRenderer renderer) {
        for (int i = 0; i < this.count; i++) {
            if (this.animations[i].ready) {
                int spriteIdx = this.animations[i].yPos;
                // The frame index is elapsed time over per-frame time, wrapped by frame count.
                // frames 130 with xPos 50 and 4 frames gives frame 2.
                int frame = this.animations[i].frames / this.animations[i].xPos % this.animations[i].speed;
                MenuItem sprite = this.sprites[spriteIdx];
                int x = this.animations[i].leftSlot.x;
                int y = this.animations[i].leftSlot.y;
                // Place the frame rectangle relative to its anchor
                sprite.destBox.y = y - (sprite.chars[frame].anchorY - sprite.chars[frame].trimY);
                // Width and height are read as unsigned bytes, 0 to 255.
                sprite.destBox.width = sprite.chars[frame].width & 0xff;
                sprite.destBox.height = sprite.chars[frame].height & 0xff;
                sprite.srcOffset.x = sprite.chars[frame].srcX;
                sprite.srcOffset.y = sprite.chars[frame].srcY;
                sprite.destBox.x = x - (sprite.chars[frame].anchorX - sprite.chars[frame].trimX);
                renderer.drawGlyphBox(
                    sprite.imageIndex,
                    sprite.drawMode,
                    sprite.destBox,
                    sprite.srcOffset
                );
            }
        }
    }

    /**
     * Returns the slot used, or -1 when spriteIndex is negative or every slot is busy. Running
     * animations are never replaced.
     */
    final int play(int x, int y, int spriteIndex, int frameTime, int lifeTime) {
        if (spriteIndex <= -1) {
            return -1;
        } else {
            int slot = -1;

            for (int i = 0; i < this.count; i++) {
                if (!this.animations[i].ready) {
                    slot = i;
                    break;
                }
            }

            if (slot == -1) {
                return slot;
            } else {
                this.animations[slot].leftSlot.x = x;
                this.animations[slot].leftSlot.y = y;
                this.animations[slot].rightSlot.x = 0;
                this.animations[slot].rightSlot.y = 0;
                this.animations[slot].upSlot.x = 0;
                this.animations[slot].upSlot.y = 0;
                this.animations[slot].downSlot.x = 0;
                this.animations[slot].downSlot.y = 0;
                this.animations[slot].frames = 0;
                this.animations[slot].xPos = frameTime;
                // lifeTime is the number of cycles played before advance frees the slot.
                this.animations[slot].lifeTime = lifeTime;
                this.animations[slot].yPos = spriteIndex;
                // speed takes the sprite's frame count, and xPos holds the caller's per-frame
                // time.
                this.animations[slot].speed = this.sprites[spriteIndex].count;
                this.animations[slot].active2 = false;
                this.animations[slot].ready = true;
                return slot;
            }
        }
    }

    final void stopAll() {
        for (int i = 0; i < this.count; i++) {
            this.animations[i].ready = false;
        }
    }
}
