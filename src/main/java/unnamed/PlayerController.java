package unnamed;

/**
 * Holds nothing; the controller only creates it.
 */
final class PlayerController {
    PlayerController() {}
}
