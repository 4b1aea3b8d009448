/*
 * Checks rules the game leans on, each in isolation: particle bursts and transition effects
 * reaching their end, FixedPoint's ten-thousandths arithmetic, and GameMIDlet's token and line
 * readers. The reader checks include the count kept for the script stream.
 */
package cymeRel;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import cymeRel.effects.Particle;
import cymeRel.effects.ParticleEmitter;
import cymeRel.effects.TransitionEffect;

/** Rules the game rests on: effects ending, fixed-point arithmetic and the token readers. */
public class RulesTest extends GameTest {

    @Test
    public void burstsStartAtTheOriginReuseSlotsFromItAndStopAfterTheirDuration() {
        for (int mode = 0; mode <= 1; mode++) {
            ParticleEmitter burst = new ParticleEmitter(mode);
            // The origin is halfway down the playfield, and both emitter modes are checked.
            burst.setOrigin(60, GameState.playfieldY + GameState.playfieldHeight / 2);
            burst.start();
            int[] starts = new int[burst.count];
            int reused = 0;
            // Eleven 50 ms ticks: the burst is running before each one and has stopped after the
            // last, 550 ms in all.
            for (int tick = 1; tick <= 11; tick++) {
                assertTrue(burst.running);
                burst.update(50);
                for (int i = 0; i < burst.count; i++) {
                    Particle p = burst.particles[i];
                    // An age of exactly 50 marks a particle born during this tick.
                    if (p.alive && p.age == 50) {
                        // Born this tick at the origin, then moved once: x is its first speed.
                        assertEquals(p.vx - p.dirX, p.x);
                        // The same check holds on the y axis.
                        assertEquals(p.vy - p.dirY, p.y);
                        // A second birth in the same slot counts as reuse, and at least one must
                        // occur.
                        if (++starts[i] > 1) {
                            reused++;
                        }
                    }
                }
            }
            assertTrue(reused > 0);
            assertFalse(burst.running);
        }
    }

    @Test
    public void transitionsEndThenFinishAfterTheirHold() {
        Image image = Image.createImage(40, 20);
        for (int mode = 0; mode <= 2; mode++) {
            TransitionEffect effect = new TransitionEffect(image, mode);
            effect.start();
            // Updates are capped at 100 so an effect that never ends fails instead of hanging.
            for (int i = 0; i < 100 && effect.active; i++) {
                effect.update(50);
            }
            assertFalse(effect.active);
            assertFalse(effect.finished);
            // After active ends, finished waits a further duration ms: one millisecond short is
            // not enough, and the last millisecond completes it and drops the image.
            effect.update(effect.duration - 1);
            assertFalse(effect.finished);
            effect.update(1);
            assertTrue(effect.finished);
            assertNull(effect.image);
        }
        // Item 110's flash: eleven flickers, then finished on the next update.
        TransitionEffect flash = new TransitionEffect(3);
        // Mode 3 is built without an image and started by setting active.
        flash.active = true;
        // Ten 50 ms updates, each painted, keep it active; the eleventh ends it and the twelfth
        // finishes it.
        for (int i = 0; i < 10; i++) {
            flash.update(50);
            flash.paint(screen.graphics);
        }
        assertTrue(flash.active);
        flash.update(50);
        assertFalse(flash.active);
        assertFalse(flash.finished);
        flash.update(50);
        assertTrue(flash.finished);
    }

    @Test
    public void fixedPointKeepsFourDecimalDigitsAndTruncatesTowardZero() {
        // value is the number times 10000, so 2 and 5000 is 2.5, stored as 25000.
        FixedPoint a = new FixedPoint(2, 5000);
        assertEquals(25000, a.value);
        assertEquals(2, a.intPart);
        assertEquals(5000, new FixedPoint(0, 5000).value);
        assertEquals(-5000, new FixedPoint(0, -5000).value);
        // The fraction is added to a negative whole: -2 + 0.5 = -1.5, stored as -15000, and
        // intPart truncates to -1, not -2.
        FixedPoint b = new FixedPoint(-2, 5000);
        assertEquals(-15000, b.value);
        assertEquals(-1, b.intPart);
        assertEquals(30000, new FixedPoint(3).value);

        // 2.5 + -1.5 = 1.0.
        a.add(b);
        assertEquals(10000, a.value);
        assertEquals(1, a.intPart);
        // The long constructor takes the raw scaled value.
        FixedPoint c = new FixedPoint(25000L);
        // 2.5 × -1.5 = -3.75, so -37500 with intPart -3 toward zero; doubling gives -7.5 with
        // intPart -7.
        c.multiply(new FixedPoint(-15000L));
        assertEquals(-37500, c.value);
        assertEquals(-3, c.intPart);
        c.scale(2);
        assertEquals(-75000, c.value);
        assertEquals(-7, c.intPart);
    }

    /**
     * The timeout fails a reader that loops at the end of the stream.
     */
    @Test(timeout = 10000)
    public void readersSkipLeadingBlanksAndStopAtDelimitersOrTheEndOfTheStream() {
        // The input has a leading CR and LF, spaces and a tab. readToken skips them and stops at
        // the next blank, while readLine keeps inner spaces and punctuation and drops the CR.
        InputStream in = new ByteArrayInputStream("\r\n\n  12\tabc  def\n\n   Hello there, hero.\r\nx\n".getBytes());
        assertEquals("12", GameMIDlet.readToken(in));
        assertEquals("abc", GameMIDlet.readToken(in));
        assertEquals("def", GameMIDlet.readToken(in));
        assertEquals("Hello there, hero.", GameMIDlet.readLine(in));
        assertEquals("x", GameMIDlet.readLine(in));
        in = new ByteArrayInputStream("last word".getBytes());
        // At the end of the stream a token ends without a delimiter, and a further read returns
        // the empty string.
        assertEquals("last", GameMIDlet.readToken(in));
        assertEquals("word", GameMIDlet.readLine(in));
        assertEquals("", GameMIDlet.readToken(in));

        // Reads from the open script are counted, delimiter included, for seek.
        ScriptPlayer.scriptStream = new ByteArrayInputStream(" ab cd\n".getBytes());
        ScriptPlayer.charsRead = 0;
        assertEquals("ab", GameMIDlet.readToken(ScriptPlayer.scriptStream));
        // The count of four covers the leading blank, a, b and the space after them.
        assertEquals(4, ScriptPlayer.charsRead);
        // The stream is cleared so later reads are not counted against it.
        ScriptPlayer.scriptStream = null;
    }
}
