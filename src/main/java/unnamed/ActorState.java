package unnamed;

/**
 * Starts not playing, with no time elapsed. The slot points stay null until assigned.
 */
final class ActorState
{
    boolean playing;
    int elapsed;
    int frameTime;
    int spriteIndex;
    int frameCount;
    int lifeTime;
    boolean active2;
    Offset position;
    Offset rightSlot;
    Offset upSlot;
    Offset downSlot;

    ActorState(final AnimationPool pool) {
        this.playing = false;
        this.elapsed = 0;
    }
}
