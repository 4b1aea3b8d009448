/*
 * Animates one image onto the screen, or flashes a filled area, and then holds the result until a
 * timeout. start sets active. Each update then advances the chosen mode by a fixed amount per call
 * until the mode reaches its end state and clears active. After that, update adds dt to elapsed,
 * and when elapsed reaches duration it sets finished and drops the image. speed and step are
 * static, so every instance shares them, and configure or a mode 2 update in one instance changes
 * them for all the others.
 */
package cymeRel.effects;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import cymeRel.GameObject;
import cymeRel.GameState;

/**
 * Modes: 0 reveals the image from its top-left corner, 1 opens it from the
 * middle row outward, 2 slides its two halves in from the screen sides,
 * 3 flashes a filled area.
 */
public final class TransitionEffect implements GameObject {

    public Image image;
    public int imageWidth, imageHeight;
    /**
     * The top-left corner that centers the image on the full screen; setImage computes it.
     */
    public int destX, destY;

    public boolean active = false;
    public boolean finished = false;

    public byte mode = 0;
    /**
     * These four mean different things per mode: the revealed source rectangle in modes 0 and 1,
     * and the slide distance and vertical position in mode 2.
     */
    public int regionWidth = 0;
    public int regionHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public static byte speed = 3;
    public static byte step = 1;

    public int duration = 500;
    public long elapsed = 0;
    public int color;
    public int frame = 0;

    public TransitionEffect(int mode) {
        this.mode = (byte) mode;
        configure();
    }

    /**
     * setImage already calls configure, but while the mode is still the default, so configure runs
     * again once the real mode is set.
     */
    public TransitionEffect(Image image, int mode) {
        setImage(image);
        this.mode = (byte) mode;
        configure();
    }

    private void setImage(Image image) {
        this.image = image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        destX = (GameState.screen.screenWidth - imageWidth) / 2;
        destY = (GameState.screen.screenHeight - imageHeight) / 2;
        configure();
    }

    private void configure() {
        switch (mode) {
            case 0:
                offsetX = 0;
                speed = 3;
                offsetY = 0;
                regionWidth = regionHeight = 0;
                break;
            case 1:
                offsetX = 0;
                speed = 3;
                regionWidth = imageWidth;
                offsetY = imageHeight / 2;
                regionHeight = 1;
                break;
            case 2:
                offsetX = 0;
                // Mode 2 centers the image vertically within the playfield that starts at
                // GameState.playfieldY.
                offsetY = GameState.playfieldY + GameState.playfieldHeight / 2 - imageHeight / 2;
                speed = 2;
                break;
        }
    }

    public final void paint(Graphics g) {
        // After the animation ends, paint keeps drawing the final frame until elapsed reaches
        // duration; the same test also stops drawing once the image has been released.
        if (!active && elapsed >= duration) return;

        switch (mode) {
            case 0:
                g.drawRegion(image, offsetX, offsetY, regionWidth, regionHeight, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                // The strip is drawn at destY+offsetY, so its rows sit where they belong in the
                // full image while it opens above and below the middle.
                g.drawRegion(image, offsetX, offsetY, regionWidth, regionHeight, Sprite.TRANS_NONE, destX, destY + offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawRegion(image, 0, 0, imageWidth / 2, imageHeight, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                // The right half is placed from the right screen edge, so both halves move inward
                // by offsetX and meet at the center.
                g.drawRegion(image, imageWidth / 2, 0, imageWidth / 2, imageHeight, Sprite.TRANS_NONE, GameState.screen.screenWidth - offsetX - imageWidth / 2, offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                // frame counts update calls rather than time, and filling only on even frames
                // makes the area blink.
                if (frame % 2 == 0) {
                    g.setColor(color);
                    g.fillRect(0, GameState.playfieldY, GameState.screen.screenWidth, GameState.playfieldHeight);
                }
                break;
        }
    }

    public final void update(int dt) {
        if (active) {
            switch (mode) {
                case 0:
                    // Width and height grow together: for a 30x60 image at speed 3, the width
                    // reaches 30 after ten updates, and the clamp then shows the full height at
                    // once.
                    regionWidth += speed;
                    regionHeight += speed;
                    if (regionWidth >= imageWidth || regionHeight >= imageHeight) {
                        regionWidth = imageWidth;
                        regionHeight = imageHeight;
                        active = false;
                    }
                    break;
                case 1:
                    // For a 40-pixel-high image at speed 3, the strip goes from row 20 with height
                    // 1 to row 17 with height 7, then to row 14 with height 13.
                    offsetY -= speed;
                    regionHeight += 2 * speed;
                    if (offsetY <= 0 || regionHeight >= imageHeight) {
                        offsetY = 0;
                        regionHeight = imageHeight;
                        active = false;
                    }
                    break;
                case 2:
                    offsetX += speed;
                    speed += step;
                    // With a 240-pixel screen and a 100-pixel image the target is 70; speed starts
                    // at 2 and step is 1, so offsetX goes 2, 5, 9, 14 and is clamped on the update
                    // that reaches 70.
                    if (offsetX >= GameState.screen.screenWidth / 2 - imageWidth / 2) {
                        offsetX = GameState.screen.screenWidth / 2 - imageWidth / 2;
                        active = false;
                    }
                    break;
                case 3:
                    frame++;
                    color = 0xffffff;
                    if (frame > 10) {
                        active = false;
                        frame = 0;
                        // Setting elapsed to duration makes the next update finish at once and
                        // stops paint from drawing, so this mode skips the hold the other modes
                        // get.
                        elapsed = duration;
                    }
                    break;
            }
        } else {
            // dt is used only here; while active, each animation advances once per call, whatever
            // the elapsed time.
            elapsed += dt;
            if (elapsed >= duration) {
                finished = true;
                releaseImage();
            }
        }
    }

    public final void keyPressed(int keyCode) {
    }

    public final void start() {
        active = true;
        finished = false;
        elapsed = 0;
    }

    /**
     * Drops the reference so the image can be collected, then asks the VM to run a collection.
     */
    private void releaseImage() {
        image = null;
        System.gc();
    }
}
