package unnamed;

/**
 * Starts not ready with zero frames. The slot points stay null until assigned.
 */
final class ActorState
{
    boolean ready;
    int frames;
    int xPos;
    int yPos;
    int speed;
    int lifeTime;
    boolean active2;
    Offset leftSlot;
    Offset rightSlot;
    Offset upSlot;
    Offset downSlot;

    ActorState(final AnimationPool pool) {
        this.ready = false;
        this.frames = 0;
    }
}
