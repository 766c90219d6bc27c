package unnamed;

/**
 * A copy of a data block: bytes holds size bytes, or is null when nothing was loaded.
 */
final class DataBlock {
    byte[] bytes;
    int size;

    DataBlock(BattleController controller) {}
}
