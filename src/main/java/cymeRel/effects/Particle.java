package cymeRel.effects;

/**
 * One slot of a ParticleEmitter. Positions are relative to the emitter's origin.
 */
public final class Particle {

    /**
     * alive stays false until the emitter hands this slot out; reset below does not change it.
     */
    public boolean alive = false;
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int dirX;
    public int dirY;
    public int color;
    public int size;
    public int age;

    /**
     * A reused slot starts again at the emitter's origin with no age.
     */
    public final void reset() {
        // Only position and age are cleared; velocity, direction, colour and size keep their
        // previous values.
        x = 0;
        y = 0;
        age = 0;
    }
}
