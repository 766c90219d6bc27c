/*
 * Keeps a fixed pool of up to 20 sprite animations drawn from up to 4 sprite sheets. play claims
 * the first stopped slot among the first count entries. advance moves each playing animation's
 * clock and stops it once its cycles run out, and draw renders the current frame of each playing
 * one. Entries below count must be non-null, since every loop dereferences them.
 */
package unnamed;

final class AnimationPool {
    /**
     * Number of slots in use; every loop stops here, not at the array length.
     */
    int count;
    ActorState[] animations;
    MenuItem[] sprites;

    AnimationPool() {
        this.count = 0;
        this.animations = new ActorState[20];
        this.sprites = new MenuItem[4];
    }

    /**
     * elapsed accumulates time, and one cycle lasts frameCount*frameTime. A cycle that completes
     * uses up one lifeTime and carries the excess over. When lifeTime reaches 0 the slot is freed.
     */
    final void advance(int delta) {
        for (int i = 0; i < this.count; i++) {
            if (this.animations[i].playing) {
                this.animations[i].elapsed += delta;
                // Only one cycle is taken off per call, even if delta spans several. frameCount 4
                // and frameTime 50 give a 200 ms cycle, so elapsed 230 with lifeTime 2 leaves
                // lifeTime 1 and elapsed 30.
                if (this.animations[i].elapsed >= this.animations[i].frameCount * this.animations[i].frameTime) {
                    // A lifeTime of 0 or less at start goes negative and never equals 0, so that
                    // animation repeats until stopAll.
                    this.animations[i].lifeTime--;
                    if (this.animations[i].lifeTime == 0) {
                        this.animations[i].playing = false;
                    } else {
                        this.animations[i].elapsed -= this.animations[i].frameCount * this.animations[i].frameTime;
                    }
                }
            }
        }
    }

    final int countActive() {
        int active = 0;

        for (int i = 0; i < this.count; i++) {
            if (this.animations[i].playing) {
                active++;
            }
        }

        return active;
    }

    final void draw(FontRenderer renderer) {
        for (int i = 0; i < this.count; i++) {
            if (this.animations[i].playing) {
                int spriteIdx = this.animations[i].spriteIndex;
                // The frame index is elapsed time over per-frame time, wrapped by frame count.
                // elapsed 130 with frameTime 50 and frameCount 4 gives frame 2.
                int frame = this.animations[i].elapsed / this.animations[i].frameTime % this.animations[i].frameCount;
                MenuItem sprite = this.sprites[spriteIdx];
                int x = this.animations[i].position.x;
                int y = this.animations[i].position.y;
                // Place the frame rectangle relative to its anchor
                sprite.destBox.y = y - (sprite.chars[frame].anchorY - sprite.chars[frame].trimY);
                // Frame sizes are masked to the range 0 to 255, which reads the stored bytes as
                // unsigned.
                sprite.destBox.width = sprite.chars[frame].width & 0xff;
                sprite.destBox.height = sprite.chars[frame].height & 0xff;
                sprite.srcOffset.x = sprite.chars[frame].srcX;
                sprite.srcOffset.y = sprite.chars[frame].srcY;
                // With x at 100, anchorX at 20 and trimX at 5, the box starts at 85.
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

    final int play(int x, int y, int spriteIndex, int frameTime, int lifeTime) {
        // Returns -1 for a negative sprite index or when every slot in use is playing; otherwise
        // it returns the claimed slot.
        if (spriteIndex <= -1) {
            return -1;
        } else {
            int slot = -1;

            for (int i = 0; i < this.count; i++) {
                if (!this.animations[i].playing) {
                    slot = i;
                    break;
                }
            }

            if (slot == -1) {
                return slot;
            } else {
                this.animations[slot].position.x = x;
                this.animations[slot].position.y = y;
                // The three extra points are zeroed, so a reused slot carries nothing over from
                // its last animation.
                this.animations[slot].rightSlot.x = 0;
                this.animations[slot].rightSlot.y = 0;
                this.animations[slot].upSlot.x = 0;
                this.animations[slot].upSlot.y = 0;
                this.animations[slot].downSlot.x = 0;
                this.animations[slot].downSlot.y = 0;
                this.animations[slot].elapsed = 0;
                this.animations[slot].frameTime = frameTime;
                // lifeTime is the number of cycles played before advance frees the slot.
                this.animations[slot].lifeTime = lifeTime;
                this.animations[slot].spriteIndex = spriteIndex;
                // frameCount takes the sprite's frame count, and frameTime holds the caller's per-frame
                // time.
                this.animations[slot].frameCount = this.sprites[spriteIndex].count;
                this.animations[slot].active2 = false;
                this.animations[slot].playing = true;
                return slot;
            }
        }
    }

    final void stopAll() {
        for (int i = 0; i < this.count; i++) {
            this.animations[i].playing = false;
        }
    }
}
