/*
 * Runs a fixed-size pool of particles in one of four visual modes. setMode sizes the pool and sets
 * its timing, start resets the clock, update spawns and moves particles, and render draws the live
 * ones offset by the origin. Slots in the Particle array are reused. spawnParticles refills a dead
 * slot, and update ages and moves a live one until its lifetime runs out or it leaves its bounds.
 * Positions are kept relative to originX and originY, so setOrigin moves the whole effect without
 * touching any particle. Modes 2 and 3 have a duration of zero and never stop on their own.
 */
package cymeRel.effects;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import cymeRel.GameState;

/**
 * Modes: 0 and 1 are bursts spreading from the origin, 2 is falling diagonal
 * streaks over the whole screen, 3 is a few still specks in the upper part.
 */
public final class ParticleEmitter {

    /**
     * Pool size and the bound of every loop here; configure sets it and allocates the array of the
     * same length in one step, so the two stay equal.
     */
    public int count = 10;
    public Particle[] particles;
    public byte mode;
    public int originX = 0;
    public int originY = 0;
    public Random random = new Random();

    public boolean running = false;
    public long elapsed = 0L;
    /**
     * Milliseconds since the last simulation step; update zeroes it after each step, while elapsed
     * keeps counting from start.
     */
    public int timer = 0;

    public int duration = 500;
    /**
     * Only mode 3 writes this, so other modes keep whatever value it already holds, which is 100
     * on a fresh emitter.
     */
    public int particleLifetime = 100;
    public int spawnInterval = 40;

    public ParticleEmitter(int mode) {
        setMode(mode);
    }

    public final void setMode(int mode) {
        this.mode = (byte) mode;
        configure();
    }

    /**
     * Replaces the whole pool, so any particles alive before a mode change are dropped; an unknown
     * mode keeps the previous count and timing but still gets a fresh array.
     */
    private void configure() {
        switch (mode) {
            case 0:
            case 1:
                count = 20;
                duration = 500;
                spawnInterval = 40;
                break;
            case 2:
                count = 100;
                duration = 0;
                spawnInterval = 40;
                break;
            case 3:
                count = 5;
                duration = 0;
                particleLifetime = 3000;
                spawnInterval = 1000;
                break;
        }
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
        }
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void start() {
        running = true;
        elapsed = 0L;
    }

    private void stop() {
        running = false;
    }

    private void spawnParticles() {
        for (int i = 0; i < count; i++) {
            if (particles[i].alive) continue;
            // About one free slot in three is skipped on each step, so a burst fills in over
            // several intervals instead of all at once.
            if (Math.abs(random.nextInt()) % 3 <= 0) continue;

            particles[i].alive = true;
            particles[i].reset();

            switch (mode) {
                case 0:
                    particles[i].dirX = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                    particles[i].dirY = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                    // vx starts at 1 to 8 pixels in the dirX direction, and update adds dirX to vx
                    // on every step, so the particle speeds up outward: a vx of 3 moves it 3, then
                    // 4, then 5 pixels.
                    particles[i].vx = particles[i].dirX * (Math.abs(random.nextInt()) % 8 + 1);
                    particles[i].vy = particles[i].dirY * (Math.abs(random.nextInt()) % 6 + 1);
                    int s1 = Math.abs(random.nextInt() % 3);
                    if (s1 == 0) particles[i].color = 0xffffff;
                    if (s1 == 1) particles[i].color = 0x00ffff;
                    if (s1 == 2) particles[i].color = 0xd7f239;
                    break;
                case 1:
                    particles[i].dirX = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                    particles[i].dirY = Math.abs(random.nextInt()) % 2 > 0 ? 1 : -1;
                    // Mode 1 uses the same scheme with slower starting speeds, 1 to 4 pixels
                    // across and 1 to 3 down or up.
                    particles[i].vx = particles[i].dirX * (Math.abs(random.nextInt()) % 4 + 1);
                    particles[i].vy = particles[i].dirY * (Math.abs(random.nextInt()) % 3 + 1);
                    int s2 = Math.abs(random.nextInt() % 3);
                    if (s2 == 0) particles[i].color = 0xf7e95e;
                    if (s2 == 1) particles[i].color = 0xf8805c;
                    if (s2 == 2) particles[i].color = 0x00ff00;
                    break;
                case 2:
                    particles[i].color = 0xffffff;
                    particles[i].vx = -1;
                    particles[i].vy = 1;
                    // With dirX and dirY at zero the velocity stays at one pixel left and one
                    // down, which gives a steady diagonal drift.
                    particles[i].dirX = particles[i].dirY = 0;
                    particles[i].size = Math.abs(random.nextInt()) % 10;
                    particles[i].x = Math.abs(random.nextInt()) % GameState.screen.screenWidth;
                    particles[i].y = Math.abs(random.nextInt()) % GameState.playfieldHeight;
                    break;
                case 3:
                    particles[i].vx = particles[i].vy = 0;
                    particles[i].dirX = particles[i].dirY = 0;
                    particles[i].x = Math.abs(random.nextInt()) % GameState.screen.screenWidth;
                    // Mode 3 specks land only in the top quarter of the playfield height.
                    particles[i].y = Math.abs(random.nextInt()) % (GameState.playfieldHeight / 4);
                    int s4 = Math.abs(random.nextInt() % 3);
                    if (s4 == 0) particles[i].color = 0xffffff;
                    if (s4 == 1) particles[i].color = 0xdcdcdc;
                    if (s4 == 2) particles[i].color = 0xc0c0c0;
                    break;
            }
        }
    }

    /**
     * Positions are stored relative to the origin, so the bounds test adds it back. Bursts are
     * tested against a band starting at GameState.playfieldY, while modes 2 and 3 use a band
     * starting at zero.
     */
    private boolean isOutside(int i) {
        int px = particles[i].x + originX;
        int py = particles[i].y + originY;
        switch (mode) {
            case 2:
            case 3:
                return !(px >= 0 && px <= GameState.screen.screenWidth && py >= 0 && py <= GameState.playfieldHeight);
            default:
                return !(px >= 0 && px <= GameState.screen.screenWidth
                        && py >= GameState.playfieldY
                        && py <= GameState.playfieldY + GameState.playfieldHeight);
        }
    }

    public final void update(int dt) {
        elapsed += dt;
        timer += dt;

        // The simulation steps only once more than spawnInterval ms have built up: with 40 and 16
        // ms frames it runs on every third call, at 48 ms. Age then grows by that call's dt only,
        // not by the accumulated timer.
        if (timer > spawnInterval) {
            spawnParticles();

            for (int i = 0; i < count; i++) {
                if (!particles[i].alive) continue;

                particles[i].age += dt;
                if (particles[i].age > particleLifetime || isOutside(i)) {
                    particles[i].alive = false;
                } else {
                    particles[i].x += particles[i].vx;
                    particles[i].y += particles[i].vy;
                    particles[i].vx += particles[i].dirX;
                    particles[i].vy += particles[i].dirY;
                }
            }
            timer = 0;
        }

        // A duration of zero turns off the automatic stop; modes 0 and 1 stop once elapsed passes
        // 500 ms, which clears running but leaves live particles as they are.
        if (duration > 0 && elapsed > duration) {
            stop();
        }
    }

    public final void render(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (!particles[i].alive) continue;

            g.setColor(particles[i].color);
            switch (mode) {
                case 0:
                case 1:
                    g.fillArc(originX + particles[i].x, originY + particles[i].y, 3, 3, 0, 360);
                    break;
                case 2:
                    // Each streak runs down and to the left from its point, size pixels across and
                    // size*12/10 down: size 5 draws a line to (x-5, y+6).
                    g.drawLine(originX + particles[i].x, originY + particles[i].y,
                            originX + particles[i].x - particles[i].size,
                            originY + particles[i].y + particles[i].size * 12 / 10);
                    break;
                case 3:
                    g.fillArc(originX + particles[i].x, originY + particles[i].y, 1, 1, 0, 360);
                    break;
            }
        }
    }
}
