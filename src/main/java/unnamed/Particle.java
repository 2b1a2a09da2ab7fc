package unnamed;

/**
 * A rising particle of the field screen: drawn at (x, y) in screen coordinates, moved up by speed
 * each frame and dropped once y passes above minY.
 */
public final class Particle {
    public int x;
    public int y;
    public int speed;
    public int minY;
}
