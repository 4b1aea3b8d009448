/*
 * One Sprite subclass models the actors of a level, such as the hero, enemies, projectiles,
 * effects, lifts, pushable blocks and a rideable vehicle, and the type byte picks the branch each
 * method takes. Each tick advance(dt) steps timers and frames, runs updateAI, moves the actor by
 * phase, lets the hero react to map marker cells, then calls updateAnimation and checkCollisions.
 * Actors are chained through next from levelScene.spriteHead. A hit passes through static
 * GameState fields: overlaps calls the attacker's prepareHit and stores the hit point, and the
 * victim's takeHit reads them at once. Blocks and lifts also write marks into mapCells, and
 * destroy undoes them.
 */
package cymeRel;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

// 主角色类，包含玩家、怪物、投射物等精灵对象的逻辑
public final class Actor extends Sprite {
    /**
     * Actor this one is tied to. It is the carrier while riding in phase 3, where advance copies
     * its X plus an offset, the cargo a lift carries, or for a counterweight the lift that made
     * it. Riding code dereferences it without a null check, so it must be set whenever phase is 3.
     */
    public Actor target = null;
    /**
     * Successor in the actor list that starts at GameState.levelScene.spriteHead. The collision,
     * lift-cargo, push and enemy searches all walk this chain until they reach null.
     */
    public Actor next = null;
    public Actor prev = null;
    /**
     * Remaining hit points. takeHit subtracts GameState.hitDamage and calls onDefeated once a hit
     * is at least this large. The hero starts from levelScene.maxHp, and gainHp caps at that
     * value.
     */
    public int hp;
    /**
     * Logical size used for tile probes, for mirroring in placeSprite and as the target box in
     * overlaps. It may differ from the frame size: type 1 draws 24x16 frames but reports a height
     * of 32.
     */
    public int width;
    public int height;
    /**
     * Gates checkCollisions, so only an active actor tests its own hit box against others. The
     * hero turns it on only during attack windows, and takeHit clears it during a stun so a
     * stunned actor cannot hit back.
     */
    public boolean active = false;
    /**
     * Milliseconds of protection, counted down in advance. While it is above zero, hostile hit
     * tests skip the hero, attackers skip this actor as a target, and updateAnimation blinks the
     * sprite. onDefeated sets 10000 to keep a dying actor out of collisions.
     */
    public int stunTimer = 0;
    /**
     * Hit box offset from posX/posY. When flipped, overlaps measures hitOffsetX and hitWidth
     * leftward from the right edge (posX + width) instead of rightward from posX.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    /**
     * Collision class read by checkCollisions. Kinds 0 and 5 hurt the hero, 1 and 4 hit unstunned
     * kind 0 actors, 2 hits kinds 0 and 1, and 3 skips collisions entirely. findNearestEnemy only
     * targets kind 0.
     */
    public byte kind = 0;
    /**
     * The child sprites are separate layers. setFlipped, addToLayers and removeFromLayers must
     * handle each of them, and updateAnimation positions them every tick.
     */
    public Sprite body, attachment; // body: 身体子精灵; attachment: 武器或效果子精灵
    public Sprite auxSprite; // 第三个子精灵

    // AI type
    public byte type = 0;
    /**
     * Per-type state code. takeHit sets 7 for a stun and onDefeated sets 13 for defeat, and most
     * actions refuse to start in those two. Each type reads the other values on its own terms in
     * updateAI and updateAnimation.
     */
    public byte state = 0;
    /**
     * In phase 1, advance adds impulse*dt to Y each tick with no gravity. In phase 0 an airborne
     * actor's Y is recomputed from the jump formula. In phase 3 its own Y motion is skipped and X
     * is copied from target.
     */
    public byte phase = 0; // 0: affected by gravity, 1: free movement, 3: riding another actor
    /**
     * Positions are FixedPoint. Drawing and tile math use only intPart, and updateAnimation copies
     * that into the Sprite position every tick.
     */
    public FixedPoint posX = new FixedPoint(0);
    public FixedPoint posY = new FixedPoint(0);
    public FixedPoint jumpStartY = new FixedPoint(0); // 下落开始时的Y坐标
    /**
     * While riding (phase 3), impulse.intPart holds the X offset from target instead of a speed.
     * startRide and the platform landing in takeHit set it, and advance applies it.
     */
    public FixedPoint impulse = new FixedPoint(0); // 垂直速度
    public FixedPoint lastY = new FixedPoint(0);
    /**
     * Milliseconds since leaveGround. advance uses it as t in the closed-form arc and increases it
     * by dt after each position update.
     */
    public int airTime = 0;
    /**
     * Horizontal speed. advance adds velocity*dt to posX each tick, and the sign carries the
     * direction, so most movers negate a stored GameState speed when flipped.
     */
    public FixedPoint velocity = new FixedPoint(0);
    /**
     * Milliseconds since the current action began; timed sequences compare it with thresholds such
     * as 300, 400, 700, 1000 and 1300. advance subtracts 50000 once it passes 100000 so it stays
     * bounded.
     */
    public int stateTimer = 0;
    public boolean grounded = true;
    /**
     * Parallel arrays set together by setFrameData: the Sprite frame sequence and each frame's
     * duration in ms. They must have the same length, because advance indexes frameDuration with
     * frameIndex up to frameCount - 1.
     */
    public int[] frameSeq;
    public int[] frameDuration;
    public boolean flipped = false;
    public int frameCount = 0; // 帧序列总帧数
    public int frameIndex = 0; // 当前帧索引
    public int frameElapsed = 0; // 当前帧已经过的时间（ms）
    /**
     * Overshoot scratch for advance: how far frameElapsed has run past the current frame's
     * duration.
     */
    public int frameRemaining = 0;
    /**
     * For the hero, the body frame shown during attacks and stuns. For type 1, its pose: 4 keeps
     * the attachment hidden, and the other values pick aiming frames and hit boxes in
     * updateAnimation.
     */
    public int animAction = 0;
    /**
     * Frame chosen for attachment. Type 1 sets it to -1 for poses 4 and 9 so that the attachment
     * frame and visibility are left unchanged.
     */
    public int animVariant = 0;
    /**
     * Extra draw offset for child sprites. Type 19 stores the pixel distance to its '%' row in
     * drawOffsetY. The lift (type 20) reuses drawOffsetY as its destination tile row and
     * drawOffsetX as the row it came from.
     */
    private int drawOffsetX = 0;
    private int drawOffsetY = 0;
    /**
     * Aim direction set by findNearestEnemy: 0 level, 1 enemy above, 2 enemy below. useItem passes
     * it to shootProjectile, and onDefeated uses the hero's value to redirect a reflected shot.
     */
    public byte facing = 0;

    /**
     * Reached only through this(...) in the public constructor, which then replaces the image and
     * frame size per type.
     */
    private Actor(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    // Main constructor: picks image and configures by type
    public Actor(byte type) {
        // Java needs this(...) first, so every actor starts with the 24x32 overlay frames. The
        // switch replaces them, and a type with no case keeps them with all field defaults.
        this(GameState.levelScene.overlayImage, 24, 32);

        this.type = type;
        switch (this.type) {
            case 0:
                // Type 0 is the hero: kind 1 attacks enemies, phase 0 applies gravity, and hp
                // starts at the level's maxHp. body holds the upper body frames, and attachment is
                // the 48 px wide attack sprite, hidden until performAction shows it.
                setImage(GameState.levelScene.overlayImage, 24, 32);
                width = 24;
                height = 32;
                state = 0;
                body = new Sprite(GameState.levelScene.overlayImage, 24, 32);
                body.setFrameSequence(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 26, 27, 28});
                attachment = new Sprite(GameState.levelScene.overlayImage, 48, 32);
                attachment.setFrameSequence(new int[]{10, 11, 12, 19});
                attachment.setVisible(false);
                phase = 0;
                kind = 1;
                hp = GameState.levelScene.maxHp;
                posX.setFromParts(0, 0);
                posY.setFromParts(0, 0);
                break;
            // Types 1 and 24 build the same soldier. Type 24 is rewritten to 1 with a random pose
            // 0 or 1, while type 1 gets pose 4. A pose other than 4 costs one hit point, so those
            // soldiers start with 2 instead of 3.
            case 1:
            case 24:
                setImage(GameState.levelScene.overlayImage, 24, 16);
                width = 24;
                height = 32;
                body = new Sprite(GameState.levelScene.overlayImage, 24, 32);
                body.setImage(GameState.levelScene.overlayImage, 24, 32);
                body.setFrameSequence(GameState.levelScene.soldierBodyFrames);
                body.setVisible(true);
                animAction = 0;
                attachment = new Sprite(GameState.levelScene.overlayImage, 40, 16);
                attachment.setFrameSequence(new int[]{39, 60, 45});
                attachment.setVisible(false);

                auxSprite = new Sprite(GameState.levelScene.overlayImage, 8, 16);
                auxSprite.setFrameSequence(new int[]{200, 305, 335, 230});
                // About one soldier in three gets auxSprite frame 0 (abs(nextInt()) % 3 == 0).
                // That frame changes its idle choices in updateAnimation and lets it deflect hero
                // shots in checkCollisions.
                int frameNum = Math.abs(GameState.levelScene.random.nextInt()) % 3 == 0 ? 0 : 1;
                auxSprite.setFrame(frameNum);
                auxSprite.setVisible(true);
                phase = 0;
                kind = 0;
                hp = 3;
                state = 0;
                active = true;
                posY.setFromParts(-16, 0);
                if (this.type == 24) {
                    this.type = 1;
                    animAction = Math.abs(GameState.levelScene.random.nextInt()) % 2;
                } else {
                    animAction = 4;
                }
                if (animAction != 4) {
                    hp--;
                }

                // r runs from 0 to 9: 6 to 9 starts walking (4 in 10), 2 to 5 stands idle (4 in
                // 10), and 0 or 1 crouches (2 in 10).
                int r = Math.abs(GameState.levelScene.random.nextInt()) % 10;
                if (r > 5) {
                    startWalk();
                } else if (r > 1) {
                    setIdleFrames();
                } else {
                    crouch();
                }
                break;
            case 2:
                // Type 2 uses a 30x16 frame but only an 8x16 hit box starting one pixel above its
                // top. It starts moving at restVelocity and has two hit points.
                setImage(GameState.levelScene.overlayImage, 30, 16);
                width = 30;
                height = 16;

                setFrameData(GameState.levelScene.crawlerWalkFrames, GameState.levelScene.crawlerWalkDurations);

                state = 0;
                grounded = true;
                phase = 0;
                posY.setFromParts(0, 0);
                velocity.assign(GameState.restVelocity);
                kind = 0;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = -1;
                hitWidth = 8;
                hitHeight = 16;
                hp = 2;
                break;
            case 3:
                // Type 3 has kind 3, so it makes no hit test of its own. Phase 0 with grounded
                // false makes advance fly it on the jump arc until the landing scan calls explode.
                setImage(GameState.levelScene.tileset, 8, 8);
                width = 8;
                height = 8;
                setFrameData(GameState.levelScene.grenadeFrames, GameState.levelScene.grenadeDurations);
                state = 0;
                phase = 0;
                grounded = false;
                kind = 3;
                break;
            case 4:
                setImage(GameState.levelScene.tileset, 8, 8);
                width = 8;
                height = 8;
                // Type 4 flies in phase 1, moved by velocity and impulse with no gravity, and kind
                // 4 hits kind 0 actors. Enemies that fire it change its kind to 0, so it hurts the
                // hero instead.
                setFrameData(GameState.levelScene.shotFrames, GameState.levelScene.shotDurations);
                state = 0;
                phase = 1;
                grounded = true;
                kind = 4;
                active = true;
                hitOffsetX = 1;
                hitOffsetY = 1;
                hitWidth = 6;
                hitHeight = 6;
                break;
            case 5:
                setImage(GameState.levelScene.tileset, 16, 16);
                // Types 5 and 10 move in phase 1 with the GameState debris speeds and take one
                // hit. Their starting offset scales with their speed relative to heroWalkSpeed.
                setFrameData(GameState.levelScene.debrisFrames, GameState.levelScene.debrisDurations);
                width = 16;
                height = 16;
                grounded = true;
                state = 0;
                phase = 1;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = 12;
                hitWidth = 4;
                hitHeight = 4;
                velocity.assign(GameState.debrisSpeedX);
                impulse.assign(GameState.debrisSpeedY);
                // The 256L literal makes the product long, so multiplying a large speed value
                // cannot overflow int before the division. If debrisSpeedX.value were twice
                // heroWalkSpeed.value, posX would start at -512.
                posX.setFromParts((int) (-256L * GameState.debrisSpeedX.value / GameState.heroWalkSpeed.value), 0);
                posY.setFromParts((int) (-256L * GameState.debrisSpeedY.value / GameState.heroWalkSpeed.value), 0);
                hp = 1;
                kind = 0;
                break;
            case 6:
                setImage(GameState.levelScene.tileset, 16, 16);
                width = 16;
                height = 16;
                setFrameData(GameState.levelScene.explosionFrames, GameState.levelScene.explosionDurations);
                grounded = true;
                phase = 1;
                // Type 6 has kind 2, so it hits both the hero and enemies, with a 20x20 hit box
                // reaching 2 px past each side of the 16x16 frame. updateAI enables it on frame 1
                // and removes it from frame 6 on.
                kind = 2;
                hitOffsetX = -2;
                hitOffsetY = -2;
                hitWidth = 20;
                hitHeight = 20;
                break;
            case 7:
                setImage(GameState.levelScene.tileset, 8, 8);
                width = 8;
                height = 8;
                // Types 7 and 8 are short effects with no collisions (kind 3). updateAI removes
                // them once frameIndex reaches 2.
                setFrameData(GameState.levelScene.sparkFrames, GameState.levelScene.sparkDurations);
                phase = 1;
                grounded = true;
                kind = 3;
                break;
            case 8:
                setImage(GameState.levelScene.tileset, 8, 8);
                width = 8;
                height = 8;
                setFrameData(GameState.levelScene.dustFrames, GameState.levelScene.dustDurations);
                phase = 1;
                grounded = true;
                kind = 3;
                break;
            case 10:
                setImage(GameState.levelScene.tileset, 16, 16);
                setFrameData(GameState.levelScene.shellFrames, GameState.levelScene.shellDurations);
                width = 16;
                height = 16;
                grounded = false;
                state = 0;
                phase = 1;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = 12;
                hitWidth = 4;
                hitHeight = 4;
                velocity.assign(GameState.debrisSpeedX);
                impulse.assign(GameState.debrisSpeedY);
                // Same scaling as type 5, but with 184 in place of 256, so equal speeds give an
                // offset of -184.
                posX.setFromParts((int) (-184L * GameState.debrisSpeedX.value / GameState.heroWalkSpeed.value), 0);
                posY.setFromParts((int) (-184L * GameState.debrisSpeedY.value / GameState.heroWalkSpeed.value), 0);
                hp = 1;
                kind = 0;
                break;
            case 13:
                setImage(GameState.levelScene.tileset, 16, 8);
                setFrameData(GameState.levelScene.flyerFrames, GameState.levelScene.flyerDurations);
                // The frame is 16x8 but width is 11, so tile probes and mirroring use the narrower
                // value.
                width = 11;
                height = 8;
                active = true;
                hitOffsetX = 2;
                hitOffsetY = 0;
                hitWidth = 7;
                hitHeight = 7;
                kind = 0;
                hp = 1;
                posX.setFromParts(3, 0);
                posY.setFromParts(height, 0);
                phase = 1;
                break;
            case 14:
                setImage(GameState.levelScene.tileset, 16, 16);
                // Type 14 stays inactive, so it never tests its own box. A hero attack still hits
                // it as a kind 0 target, and onDefeated then removes it and spawns four explosions
                // around it.
                setFrameData(GameState.levelScene.mineFrames, GameState.levelScene.mineDurations);
                width = 16;
                height = 16;
                active = false;
                kind = 0;
                phase = 1;
                hp = 1;
                break;
            case 17:
                setImage(GameState.levelScene.overlayImage, 24, 32);
                width = 24;
                height = 32;
                state = 0;
                phase = 1;
                kind = 0;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = 0;
                hitWidth = 24;
                hitHeight = 32;
                // Type 17 is what types 53 and 55 throw: a 24x32 kind 0 box that hurts the hero.
                // startWalk moves it at thrownSpeed, and updateAI removes it 30 px outside a 256
                // px window from viewX.
                setFrameData(GameState.levelScene.thrownFrames, GameState.levelScene.thrownDurations);
                hp = 1;
                break;
            case 18:
                setImage(GameState.levelScene.tileset, 48, 16);
                width = 48;
                height = 16;
                // Type 18 is a 48x16 kind 5 box that tests only against the hero. prepareHit gives
                // it the contact code -1, so takeHit lets the hero land on its top 8 px rather
                // than taking damage.
                setFrameData(new int[]{29}, new int[]{5000});
                phase = 1;
                posY.setFromParts(0, 0);
                kind = 5;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = 8;
                hitWidth = 48;
                hitHeight = 8;
                break;
            case 19: {
                // Type 19 hangs from a '%' row above the spawn. The constructor measures how far
                // away that row is and builds body, attachment and auxSprite as pieces that fill
                // the gap. advance moves it sideways and reverses it when the '%' row ends.
                setImage(GameState.levelScene.tileset, 32, 32);
                width = 32;
                height = 16;
                setFrameData(new int[]{21}, new int[]{5000});
                phase = 1;
                kind = 2;
                active = true;
                hitOffsetX = -16;
                hitOffsetY = 24;
                hitWidth = 32;
                hitHeight = 8;
                state = 0;
                int tx = GameState.spawnPosX / 16;
                int startTileY = GameState.spawnPosY / 16 - 1;
                int searchY = startTileY;
                // Scans upward from the row above the spawn position for a '%' cell. A '%' must
                // exist above in this column, or the index goes below 0 and throws.
                while (GameState.levelScene.mapCells[tx][--searchY] != '%') {

                }
                drawOffsetX = 4;
                // Example: spawnPosY 160 gives startTileY 9. A '%' at row 6 leaves searchY 6,
                // drawOffsetY -48 and chainLen 2, so one 8x32 attachment is built. updateAnimation
                // draws body at posY - 48 and the attachment 16 px below it.
                drawOffsetY = (searchY - startTileY) * 16;
                body = new Sprite(GameState.levelScene.tileset, 8, 16);
                body.setFrameSequence(new int[]{172});
                int chainLen = startTileY - searchY - 1;
                // Only gaps of 1 to 4 rows get extra pieces. Any other length leaves attachment
                // and auxSprite null, which the draw code checks for.
                switch (chainLen) {
                    case 1:
                        attachment = new Sprite(GameState.levelScene.tileset, 8, 16);
                        attachment.setFrameSequence(new int[]{184});
                        break;
                    case 2:
                        attachment = new Sprite(GameState.levelScene.tileset, 8, 32);
                        attachment.setFrameSequence(new int[]{89});
                        break;
                    case 3:
                        attachment = new Sprite(GameState.levelScene.tileset, 8, 32);
                        attachment.setFrameSequence(new int[]{89});
                        auxSprite = new Sprite(GameState.levelScene.tileset, 8, 16);
                        auxSprite.setFrameSequence(new int[]{184});
                        break;
                    case 4:
                        attachment = new Sprite(GameState.levelScene.tileset, 8, 32);
                        attachment.setFrameSequence(new int[]{89});
                        auxSprite = new Sprite(GameState.levelScene.tileset, 8, 32);
                        auxSprite.setFrameSequence(new int[]{89});
                        break;
                    default:
                        break;
                }
                posX.setFromParts(0, 0);
                posY.setFromParts(-16, 0);
                // Starting speed built from the parts (0, 300); advance flips its sign where the
                // '%' row ends.
                velocity.setFromParts(0, 300);
                break;
            }
            case 20: {
                // Type 20 is a lift configured from three digit characters in map row 0, starting
                // at the spawn column: the destination row, the counterweight's column offset plus
                // 5, and the counterweight's row. A non-digit there makes the parse throw
                // NumberFormatException.
                setImage(GameState.levelScene.tileset, 32, 32);
                setFrameData(new int[]{21}, new int[]{5000});
                posX.setFromParts(0, 0);
                posY.setFromParts(-16, 0);
                velocity.setFromParts(0, 0);
                phase = 1;
                kind = 2;
                active = false;
                hitOffsetX = 0;
                hitOffsetY = 24;
                hitWidth = 32;
                hitHeight = 8;
                state = 0;
                body = new Sprite(GameState.levelScene.tileset, 16, 16);
                body.setFrameSequence(new int[]{93});
                int colIdx = GameState.spawnPosX / 16;
                int rowIdx = GameState.spawnPosY / 16;
                drawOffsetY = Byte.parseByte(String.valueOf(GameState.levelScene.mapCells[colIdx][0]));
                int digit1 = Integer.parseInt(String.valueOf(GameState.levelScene.mapCells[colIdx + 1][0]));
                int digit2 = Integer.parseInt(String.valueOf(GameState.levelScene.mapCells[colIdx + 2][0]));
                Actor counterweight = new Actor((byte) 21);
                GameState.levelScene.addSprite(counterweight);
                // Example: at spawn column 10 the digits 7, 6 and 3 give destination row 7 and a
                // counterweight at x (6 - 5 + 10) * 16 = 176 and y 3 * 16 = 48.
                counterweight.posX.setFromParts(((digit1 - 5) + colIdx) * 16, 0);
                counterweight.posY.setFromParts(digit2 * 16, 0);
                counterweight.target = this;
                // The row 16 px below the spawn is the lift's floor, which markLiftCells fills
                // with '+'. destroy and operateLift later clear the row at posY + 32.
                markLiftCells(GameState.spawnPosX, GameState.spawnPosY + 16);
                int tileRowStart;
                // Scans upward from the spawn row to a '%' cell, which must exist, then draws the
                // shaft tiles from there down to the first walkable row.
                for (tileRowStart = rowIdx; GameState.levelScene.mapCells[colIdx][tileRowStart] != '%'; tileRowStart--) {
                }
                GameState.levelScene.setTile(GameState.levelScene.frontLayers, colIdx, tileRowStart, 59);
                GameState.levelScene.setTile(GameState.levelScene.frontLayers, colIdx + 1, tileRowStart, 65);
                for (int row = tileRowStart + 1; !GameState.levelScene.isWalkable(colIdx, row); row++) {
                    GameState.levelScene.setTile(GameState.levelScene.frontLayers, colIdx, row, 105);
                    GameState.levelScene.setTile(GameState.levelScene.frontLayers, colIdx + 1, row, 106);
                }
                break;
            }
            case 21:
                // Type 21 is the counterweight made by a lift; its target is that lift. Its
                // contact code -2 makes takeHit store it in levelScene.pendingSprite when the hero
                // touches it, and other actors ignore it.
                setImage(GameState.levelScene.tileset, 16, 16);
                setFrameData(new int[]{94}, new int[]{5000});
                active = true;
                kind = 2;
                phase = 1;
                width = 16;
                height = 16;
                hitWidth = 16;
                hitHeight = 16;
                hitOffsetX = 0;
                hitOffsetY = 0;
                break;
            case 22:
                // Type 22 is a 32 px block whose cells are marked '$' in the row above the spawn
                // cell. Its contact code -2 makes the hero's touch select it as focusSprite, and
                // while not grounded it hits other actors for 3.
                setImage(GameState.levelScene.tileset, 32, 32);
                setFrameData(new int[]{26}, new int[]{5000});
                kind = 2;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = 0;
                hitWidth = 32;
                hitHeight = 31;
                width = 31;
                height = 32;
                phase = 1;
                markBlockCells(GameState.spawnPosX, GameState.spawnPosY - 16);
                posY.setFromParts(-16, 0);
                break;
            case 23:
                // Each vehicle raises vehicleCount, and destroy lowers it again. All other actors
                // are inserted at layer 3 + vehicleCount*3, so vehicles and actors must be created
                // and destroyed in matching pairs.
                GameState.levelScene.vehicleCount++;
                // The small 2x2 hit box at (19, 5) and the contact code -3 let the hero board only
                // through the falling check in takeHit.
                setImage(GameState.levelScene.horseImage, 40, 32);
                width = 40;
                height = 32;
                setFrameData(new int[]{0, 1, 2, 3}, new int[]{5000, 5000, 5000, 5000});
                body = new Sprite(GameState.levelScene.horseImage, 24, 16);
                body.setFrameSequence(new int[]{9, 19});
                attachment = new Sprite(GameState.levelScene.horseImage, 12, 32);
                attachment.setFrameSequence(new int[]{16, 17});
                phase = 1;
                state = 0;
                active = true;
                hitOffsetX = 19;
                hitOffsetY = 5;
                hitWidth = 2;
                hitHeight = 2;
                kind = 5;
                posY.setFromParts(-16, 0);
                break;
            case 50:
            case 51:
            case 52:
                // Types 50 to 52 share one layout and differ only in the body frame picked below.
                // Kind 3 means they never collide, and startFlashing alternates their main frame.
                setImage(GameState.levelScene.tileset, 16, 8);
                width = 16;
                height = 32;
                state = 0;
                setFrameData(new int[]{26}, new int[]{5000});
                body = new Sprite(GameState.levelScene.tileset, 16, 16);
                body.setFrameSequence(new int[]{1, 2, 8});
                body.setVisible(true);
                switch (this.type) {
                    case 50:
                        body.setFrame(1);
                        break;
                    case 51:
                        body.setFrame(2);
                        break;
                    case 52:
                        body.setFrame(0);
                        break;

                }
                attachment = new Sprite(GameState.levelScene.tileset, 16, 16);
                attachment.setFrameSequence(new int[]{7});
                attachment.setVisible(true);
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 3;
                break;
            case 53:
                // Type 53 shoots and throws type 17 objects on timers in updateAnimation. It has 5
                // hit points and gives 10 energy when defeated.
                setImage(GameState.levelScene.overlayImage, 24, 16);
                width = 24;
                height = 32;
                state = 0;
                body = new Sprite(GameState.levelScene.overlayImage, 24, 32);
                body.setFrameSequence(new int[]{62, 63, 64, 65, 60, 67});
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 0;
                setIdleFrames();
                hp = 5;
                break;
            case 54:
                setImage(GameState.levelScene.tileset, 16, 16);
                width = 16;
                height = 32;
                state = 0;
                setFrameData(new int[]{6}, new int[]{5000});
                body = new Sprite(GameState.levelScene.tileset, 16, 16);
                body.setFrameSequence(new int[]{0});
                body.setVisible(true);
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 3;
                break;
            case 55: {
                // Type 55 has 150 hit points, starts inactive and never stays stunned, because
                // takeHit puts it straight back to state 0. It is unflipped while a script runs
                // and flipped otherwise.
                setImage(GameState.levelScene.overlayImage, 24, 16);
                width = 24;
                height = 32;
                state = 0;
                body = new Sprite(GameState.levelScene.overlayImage, 24, 32);
                body.setFrameSequence(new int[]{0, 1, 2});
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 0;
                active = false;
                hitOffsetX = 0;
                hitOffsetY = 0;
                hitWidth = 16;
                hitHeight = 32;
                setFlipped(GameState.levelScene.scriptRunning ? false : true);
                hp = 150;
                break;
            }
            case 56:
                // Type 56 draws a 16x32 frame with a body piece 16 px above it and never collides
                // (kind 3).
                setImage(GameState.levelScene.tileset, 16, 32);
                width = 16;
                height = 32;
                state = 0;
                setFrameData(new int[]{49}, new int[]{5000});
                body = new Sprite(GameState.levelScene.tileset, 16, 16);
                body.setFrameSequence(new int[]{102});
                body.setVisible(true);
                phase = 0;
                posY.setFromParts(-16, 0);
                kind = 3;
                break;

        }
    }

    public final void setFlipped(boolean flipped) {
        // The early return avoids resetting transforms when nothing changes. The child sprites are
        // separate layers, so each one is mirrored too, and placeSprite mirrors their positions.
        if (this.flipped == flipped) {
            return;
        }
        this.flipped = flipped;
        if (flipped) {
            setTransform(Sprite.TRANS_MIRROR);
            if (body != null) {
                body.setTransform(Sprite.TRANS_MIRROR);
            }
            if (attachment != null) {
                attachment.setTransform(Sprite.TRANS_MIRROR);
            }
            if (auxSprite != null) {
                auxSprite.setTransform(Sprite.TRANS_MIRROR);
            }
        } else {
            setTransform(Sprite.TRANS_NONE);
            if (body != null) {
                body.setTransform(Sprite.TRANS_NONE);
            }
            if (attachment != null) {
                attachment.setTransform(Sprite.TRANS_NONE);
            }
            if (auxSprite != null) {
                auxSprite.setTransform(Sprite.TRANS_NONE);
            }
        }
    }

    /**
     * In a LayerManager the layer at index 0 is drawn on top, and each insert at the same index
     * pushes earlier layers behind it. The hero's attachment therefore ends up in front of its
     * body, and the body in front of the main sprite.
     */
    public final void addToLayers(LayerManager layerManager) {
        switch (type) {
            case 0:
                layerManager.insert(this, 0);
                layerManager.insert(body, 0);
                layerManager.insert(attachment, 0);
                break;
            // For types 50 to 52 this order leaves the main sprite in front of the attachment and
            // the body.
            case 50:
            case 51:
            case 52:
                layerManager.insert(body, 3);
                layerManager.insert(attachment, 3);
                layerManager.insert(this, 3);
                break;
            // A vehicle's three layers go to index 3, and the default case skips them using
            // vehicleCount * 3.
            case 23:
                layerManager.insert(this, 3);
                layerManager.insert(body, 3);
                layerManager.insert(attachment, 3);
                break;
            default:
                // The insert index depends on the current vehicleCount, so it goes stale if that
                // changes after insertion.
                layerManager.insert(this, 3 + GameState.levelScene.vehicleCount * 3);
                if (body != null) {
                    layerManager.insert(body, 3 + GameState.levelScene.vehicleCount * 3);
                }
                if (attachment != null) {
                    layerManager.insert(attachment, 3 + GameState.levelScene.vehicleCount * 3);
                }
                if (auxSprite != null) {
                    layerManager.insert(auxSprite, 3 + GameState.levelScene.vehicleCount * 3);
                }
                break;

        }
    }

    /**
     * Takes the actor out of the scene's list and the LayerManager, but leaves map marks and
     * vehicleCount alone. updateAI removes lifts, blocks and vehicles through destroy so that
     * those are reverted too.
     */
    public final void removeFromLayers() {
        GameState.levelScene.removeSprite(this);
        GameState.levelScene.layerManager.remove(this);
        if (body != null) {
            GameState.levelScene.layerManager.remove(body);
        }
        if (attachment != null) {
            GameState.levelScene.layerManager.remove(attachment);
        }
        if (auxSprite != null) {
            GameState.levelScene.layerManager.remove(auxSprite);
        }

    }

    /**
     * Lift marks sit on the floor row 32 px below posY, and block marks on the row at posY,
     * matching where the lift and block code set them.
     */
    public final void destroy() {
        removeFromLayers();
        switch (type) {
            case 20:
                clearLiftCells(posX.intPart, posY.intPart + 32);
                break;

            case 22:
                clearBlockCells(posX.intPart, posY.intPart);
                break;

            case 23:
                GameState.levelScene.vehicleCount--;
                break;
        }
    }

    /**
     * Replacing the sequence always restarts at frame 0 with no elapsed time, so calling it every
     * tick would hold the animation on its first frame. An empty array leaves frameCount 0, and
     * the modulo in advance would then divide by zero.
     */
    private void setFrameData(int[] frameSeq, int[] frameDuration) {
        this.frameSeq = frameSeq;
        this.frameDuration = frameDuration;
        this.frameCount = this.frameSeq.length;
        setFrameSequence(this.frameSeq);
        frameIndex = 0;
        frameRemaining = 0;
        frameElapsed = 0;
    }

    /**
     * When flipped, x is mirrored around the actor box as 2*posX + width - x - spriteWidth.
     * Example: with posX 100 and width 24, a 48 px attachment placed at 100 lands at 76, so its
     * right edge meets the actor's right edge at 124.
     */
    private void placeSprite(Sprite sprite, int x, int y) {
        if (flipped) {
            sprite.setPosition(2 * posX.intPart + width - x - sprite.getWidth(), y);
        } else {
            sprite.setPosition(x, y);
        }
    }

    /**
     * Marks the two cells a block covers as '$' unless they are walkable. 'V'/'v' cells below
     * become '.'/'-' and their front tile is cleared. clearBlockCells reverts only '$' cells, so
     * other markings survive.
     */
    private static void markBlockCells(int x, int y) {
        // These helpers use GameState.tileX/tileY as scratch. overlaps fills the same fields with
        // a pixel hit point, so they hold tile indices only until the next overlaps call.
        GameState.tileX = x / 16;
        GameState.tileY = y / 16;
        if (!GameState.levelScene.isWalkable(GameState.tileX, GameState.tileY)) {
            GameState.levelScene.mapCells[GameState.tileX][GameState.tileY] = '$';
        }
        if (!GameState.levelScene.isWalkable(GameState.tileX + 1, GameState.tileY)) {
            GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY] = '$';
        }
        if (GameState.levelScene.mapCells[GameState.tileX][GameState.tileY + 1] == 'V') {
            GameState.levelScene.mapCells[GameState.tileX][GameState.tileY + 1] = '.';
            GameState.levelScene.setTile(GameState.levelScene.frontLayers, GameState.tileX, GameState.tileY + 1, 0);
        }
        if (GameState.levelScene.mapCells[GameState.tileX][GameState.tileY + 1] == 'v') {
            GameState.levelScene.mapCells[GameState.tileX][GameState.tileY + 1] = '-';
            GameState.levelScene.setTile(GameState.levelScene.frontLayers, GameState.tileX, GameState.tileY + 1, 0);
        }
        if (GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY + 1] == 'V') {
            GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY + 1] = '.';
            GameState.levelScene.setTile(GameState.levelScene.frontLayers, GameState.tileX + 1, GameState.tileY + 1, 0);
        }
        if (GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY + 1] == 'v') {
            GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY + 1] = '-';
            GameState.levelScene.setTile(GameState.levelScene.frontLayers, GameState.tileX + 1, GameState.tileY + 1, 0);
        }
    }

    /**
     * Lifts mark their floor cells with '+', which clearLiftCells later reverts to '.'.
     */
    private static void markLiftCells(int x, int y) {
        // As in markBlockCells, walkable cells are left alone, so clearLiftCells reverts only what
        // was written here.
        GameState.tileX = x / 16;
        GameState.tileY = y / 16;
        if (!GameState.levelScene.isWalkable(GameState.tileX, GameState.tileY)) {
            GameState.levelScene.mapCells[GameState.tileX][GameState.tileY] = '+';
        }
        if (!GameState.levelScene.isWalkable(GameState.tileX + 1, GameState.tileY)) {
            GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY] = '+';
        }
    }

    /**
     * Only '$' cells go back to '.', so a cell that was walkable when the block arrived keeps its
     * value.
     */
    private static void clearBlockCells(int x, int y) {
        GameState.tileX = x / 16;
        GameState.tileY = y / 16;
        if (GameState.levelScene.mapCells[GameState.tileX][GameState.tileY] == '$') {
            GameState.levelScene.mapCells[GameState.tileX][GameState.tileY] = '.';
        }
        if (GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY] == '$') {
            GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY] = '.';
        }
    }

    /**
     * Counterpart of markLiftCells: '+' goes back to '.' on both columns of the lift floor.
     */
    private static void clearLiftCells(int x, int y) {
        GameState.tileX = x / 16;
        GameState.tileY = y / 16;
        if (GameState.levelScene.mapCells[GameState.tileX][GameState.tileY] == '+') {
            GameState.levelScene.mapCells[GameState.tileX][GameState.tileY] = '.';
        }
        if (GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY] == '+') {
            GameState.levelScene.mapCells[GameState.tileX + 1][GameState.tileY] = '.';
        }
    }

    public final void toggleFlipped() {
        setFlipped(!flipped);
    }

    /**
     * Resets the origin of the closed-form arc: Y at takeoff and t = 0. Phase 0 makes advance
     * apply the arc, and grounded false keeps the standing floor check from running.
     */
    private void leaveGround() {
        phase = 0;
        grounded = false;
        jumpStartY.assign(posY);
        airTime = 0;
    }

    /**
     * Called from advance when neither foot column has walkable floor below. The hero falls from
     * rest with impulse 0, but a dashing hero jumps instead so the dash carries into the air.
     * Attack states 2 to 4 are kept so a swing can finish in the air.
     */
    private void startFall() {
        switch (this.type) {
            case 0:
                if (state == 5) {
                    jump();
                    return;
                }
                leaveGround();
                if (state != 4 && state != 3 && state != 2) {
                    state = 0;
                    body.setVisible(true);
                }
                impulse.setFromParts(0, 0);
                setFrameData(GameState.levelScene.fallFrames, GameState.levelScene.fallDelays);
                setFrame(1);
                return;

            case 1:
                leaveGround();
                setImage(GameState.levelScene.overlayImage, 24, 16);
                state = 0;
                body.setVisible(true);
                attachment.setVisible(true);
                auxSprite.setVisible(true);
                setFrameData(GameState.levelScene.soldierJumpFrames, GameState.levelScene.soldierJumpDurations);
                if (state == 7) {
                    return;
                }
                try {
                    // The soldier and crawler probe the bottom map row three columns left of their
                    // left edge. If it is walkable they drop straight down, otherwise they hop
                    // with jumpVelocity. Any exception from the probe is ignored, and impulse
                    // keeps its previous value.
                    if (GameState.levelScene.isWalkable(tileXAt(0) - 3, GameState.levelScene.mapHeight - 1)) {
                        impulse.setFromParts(0, 0);
                    } else {
                        impulse.assign(GameState.jumpVelocity);
                    }
                } catch (Exception ex) {
                }
                return;

            case 2:
                leaveGround();
                setFrameData(GameState.levelScene.crawlerJumpFrames, GameState.levelScene.crawlerJumpDurations);
                if (state == 7) {
                    return;
                }
                try {
                    if (GameState.levelScene.isWalkable(tileXAt(0) - 3, GameState.levelScene.mapHeight - 1)) {
                        impulse.setFromParts(0, 0);
                        setFrame(1);
                    } else {
                        impulse.assign(GameState.jumpVelocity);
                    }
                } catch (Exception ex) {
                }
                return;
        }
        // Types without a case begin falling with whatever impulse they already had.
        leaveGround();
    }

    /**
     * Lets a grounded, unstunned actor fall from rest. It refuses on the bottom map row (foot row
     * >= mapHeight - 1). The landing scan in advance starts one row below the old bottom edge, so
     * the row the actor stood on is not picked as the landing row.
     */
    public final void dropDown() {
        if (!grounded) {
            return;
        }
        if (this.state == 7) {
            return;
        }
        if (tileYAt(2) >= GameState.levelScene.mapHeight - 1) {
            return;
        }
        leaveGround();
        impulse.setFromParts(0, 0);
        switch (this.type) {
            case 0:
                if (state != 4 && state != 3 && state != 2) {
                    state = 0;
                    body.setVisible(true);
                }
                setFrameData(GameState.levelScene.fallFrames, GameState.levelScene.fallDelays);
                setFrame(1);
                return;
        }
        state = 0;
    }

    /**
     * Jumps from the ground, or once per airtime after doubleJumpUnlocked is set, spawning a dust
     * puff. Landing clears doubleJumpUsed through the grounded branch.
     */
    public final void jump() {
        if (this.state == 7) {
            return;
        }
        if (this.state == 13) {
            return;
        }
        if (!grounded) {
            if (!GameState.doubleJumpUnlocked) {
                return;
            }
            if (GameState.levelScene.doubleJumpUsed) {
                return;
            }
            GameState.levelScene.doubleJumpUsed = true;
            Actor actor = new Actor((byte) 8);
            actor.posX.setFromParts(posX.intPart + 12, 0);
            actor.posY.setFromParts(posY.intPart + 32, 0);
            GameState.levelScene.addSprite(actor);
        } else {
            GameState.levelScene.doubleJumpUsed = false;
        }
        leaveGround();
        // The hero gets a horizontal jump speed in its facing direction unless dashing, in which
        // case the dash velocity is kept. Other types keep their velocity.
        if (this.type == 0 && state != 5) {
            if (flipped) {
                velocity.setFromParts(0, (int) -GameState.heroJumpSpeed.value);
            } else {
                velocity.assign(GameState.heroJumpSpeed);
            }
        }
        // A dash jump uses dashJumpVelocity in place of jumpVelocity.
        if (state == 5) {
            impulse.assign(GameState.dashJumpVelocity);
        } else {
            impulse.assign(GameState.jumpVelocity);
        }
        if (this.type == 0) {
            if (state == 11) {
                attachment.setVisible(false);
            }
            setFrameData(GameState.levelScene.fallFrames, GameState.levelScene.fallDelays);
            body.setFrame(3);
        }
        // Attack states 2 to 4 survive the jump, so the swing continues in the air.
        if (state != 4 && state != 3 && state != 2) {
            state = 0;
            body.setVisible(true);
        }
    }

    /**
     * Works in one direction only: while already crouched (state 1), a second call only stands up
     * a riding hero. The hero's crouch frames are on the main sprite, so body and attachment are
     * hidden, and active is cleared so no attack box stays live.
     */
    public final void crouch() {
        if (this.state == 1) {
            if (phase == 3) {
                startWalk();
                setIdleFrames();
            }
            return;
        }
        if (!grounded || this.state == 7) {
            return;
        }
        switch (type) {
            case 0:
                attachment.setVisible(false);
                active = false;
                body.setVisible(false);
                state = 1;
                setFrameData(GameState.levelScene.crouchFrames, GameState.levelScene.crouchDurations);
                break;
            case 1:
                state = 1;
                setFrameData(GameState.levelScene.soldierCrouchFrames, GameState.levelScene.soldierCrouchDurations);
                // The crouching soldier swaps its body to 16 px tall frames, and startWalk
                // restores the 32 px body.
                body.setImage(GameState.levelScene.overlayImage, 24, 16);
                body.setFrameSequence(new int[]{118, 118, 118, 118, 108});
                break;
        }
    }

    /**
     * Sets grounded even when called in mid-air, and the landing code uses it to finish a fall.
     * The hero keeps attack states 2 to 4, the other listed types reset state to 0, and unlisted
     * types only become grounded.
     */
    public final void startWalk() {
        grounded = true;
        switch (type) {
            case 0:
                if (state == 11) {
                    attachment.setVisible(false);
                }
                if (state != 4 && state != 3 && state != 2) {
                    state = 0;
                    body.setVisible(true);
                }
                // The sign of the walk speed follows flipped.
                if (flipped) {
                    velocity.setFromParts(0, (int) -GameState.heroWalkSpeed.value);
                } else {
                    velocity.assign(GameState.heroWalkSpeed);
                }
                setFrameData(GameState.levelScene.walkFrames, GameState.levelScene.walkDurations);
                break;
            case 1:
                setImage(GameState.levelScene.overlayImage, 24, 16);
                body.setImage(GameState.levelScene.overlayImage, 24, 32);
                body.setFrameSequence(GameState.levelScene.soldierBodyFrames);
                state = 0;
                if (flipped) {
                    velocity.setFromParts(0, (int) -GameState.soldierWalkSpeed.value);
                } else {
                    velocity.assign(GameState.soldierWalkSpeed);
                }
                setFrameData(GameState.levelScene.soldierWalkFrames, GameState.levelScene.soldierWalkDurations);
                return;
            case 2:
                state = 0;
                velocity.assign(GameState.restVelocity);
                setFrameData(GameState.levelScene.crawlerWalkFrames, GameState.levelScene.crawlerWalkDurations);
                return;
            case 17:
                state = 0;
                velocity.assign(GameState.thrownSpeed);
                if (flipped) {
                    velocity.setFromParts(0, -(int) velocity.value);
                }

                setFrameData(GameState.levelScene.thrownFrames, GameState.levelScene.thrownDurations);
                return;
            case 53:
                state = 0;
                // Type 53 moves only when flipped and stays at restVelocity otherwise. Type 55
                // does the same with guardWalkSpeed.
                if (flipped) {
                    velocity.assign(GameState.heroWalkSpeed);
                    body.setFrame(0);
                } else {
                    body.setFrame(0);
                    velocity.assign(GameState.restVelocity);
                }
                setFrameData(GameState.levelScene.soldierWalkFrames, GameState.levelScene.soldierWalkDurations);
                impulse.setFromParts(0, 0);
                return;
            case 55:
                state = 0;
                if (flipped) {
                    velocity.assign(GameState.guardWalkSpeed);
                    body.setFrame(0);
                } else {
                    body.setFrame(0);
                    velocity.assign(GameState.restVelocity);
                }
                setFrameData(GameState.levelScene.soldierWalkFrames, GameState.levelScene.soldierWalkDurations);
                impulse.setFromParts(0, 0);
                return;
        }
    }

    /**
     * Leaves a carrier only when the hero's own velocity is 0 and it is grounded, and not while
     * crouched, crouch-attacking or dashing. target must be set, because the new speed is
     * target.velocity plus the walk speed in the facing direction, so the carrier's motion carries
     * into the jump.
     */
    public final void jumpFromRide() {
        if (this.velocity.value == 0L) {
            if (grounded) {
                if (state == 1) {
                    return;
                }
                if (state == 11) {
                    return;
                }
                if (state == 12) {
                    return;
                }
                if (state == 5) {
                    return;
                }
                setFrameData(GameState.levelScene.fallFrames, GameState.levelScene.fallDelays);
                frameIndex = 1;
                setFrame(1);
                frameElapsed = 0;
                leaveGround();
                // The upward launch is built from the parts (0, -1300) rather than taken from
                // jumpVelocity.
                impulse.setFromParts(0, -1300);
                if (flipped) {
                    velocity.assign(target.velocity);
                    GameState.tmpVelocity.setFromParts(0, (int) -GameState.heroWalkSpeed.value);
                    velocity.add(GameState.tmpVelocity);
                } else {
                    velocity.assign(target.velocity);
                    velocity.add(GameState.heroWalkSpeed);
                }
                body.setVisible(true);
                attachment.setVisible(false);
            }
        }
    }

    /**
     * Does nothing while crouched or airborne, and types without a case keep their animation. The
     * hero and types 1, 53 and 55 also stop horizontally.
     */
    public final void setIdleFrames() {
        if (state == 1) {
            return;
        }
        if (!grounded) {
            return;
        }
        int[] frames;
        int[] timings;
        switch (type) {
            case 0:
                body.setVisible(true);
                velocity.setFromParts(0, 0);
                frames = GameState.levelScene.idleFrames;
                timings = GameState.levelScene.idleDurations;
                break;
            case 1:
            case 53:
            case 55:
                state = 0;

                velocity.setFromParts(0, 0);
                frames = GameState.levelScene.soldierIdleFrames;
                timings = GameState.levelScene.soldierIdleDurations;
                break;

            case 50:
            case 51:
            case 52:
                frames = new int[]{26};
                timings = new int[]{5000};
                break;
            default:
                return;
        }
        setFrameData(frames, timings);
    }

    /**
     * Refused while riding, airborne or stunned. The dash frames are on the main sprite, so body
     * and attachment are hidden. updateAI ends the dash with startWalk after 400 ms.
     */
    public final void startDash() {
        if (this.phase == 3) {
            return;
        }
        if (!grounded) {
            return;
        }

        if (this.state == 7) {
            return;
        }
        stateTimer = 0;
        attachment.setVisible(false);
        active = false;
        body.setVisible(false);
        state = 5;
        if (flipped) {
            velocity.setFromParts(0, (int) -GameState.dashSpeed.value);
        } else {
            velocity.assign(GameState.dashSpeed);
        }
        setFrameData(GameState.levelScene.dashFrames, GameState.levelScene.dashDurations);
    }

    /**
     * Called from takeHit when the hero boards the vehicle. impulse.intPart 8 becomes the X offset
     * that advance adds to target.posX. posY puts the hero's feet 15 px below the carrier's top,
     * so a 32 px hero on a carrier at y 100 gets posY 83.
     */
    private void startRide() {
        impulse.setFromParts(8, 0);
        posY.setFromParts(target.posY.intPart + 15 - height, 0);
        setFrameData(GameState.levelScene.rideFrames, GameState.levelScene.rideDurations);
        grounded = true;
        setFlipped(target.flipped);
        velocity.setFromParts(0, 0);
    }

    /**
     * Decides whether the block in levelScene.focusSprite may be pushed. A 'V' or 'v' in the row
     * below, just outside either side of the 32 px block, refuses. x1..x2 is the span checked for
     * stacked actors: with both cells marked '$' it is posX to posX + 32, and with neither marked
     * x1 == x2 and the push is allowed at once.
     */
    private boolean canPushBlock() {
        if (this.phase == 3) {
            return false;
        }
        if (Character.toUpperCase(GameState.levelScene.mapCells[GameState.levelScene.focusSprite.posX.intPart / 16 + 2][GameState.levelScene.focusSprite.posY.intPart / 16 + 1]) == 'V'
                || Character.toUpperCase(GameState.levelScene.mapCells[GameState.levelScene.focusSprite.posX.intPart / 16 - 1][GameState.levelScene.focusSprite.posY.intPart / 16 + 1]) == 'V') {
            return false;
        }
        int x1 = GameState.levelScene.mapCells[GameState.levelScene.focusSprite.posX.intPart / 16][GameState.levelScene.focusSprite.posY.intPart / 16] != '$' ? GameState.levelScene.focusSprite.posX.intPart + 16
                : GameState.levelScene.focusSprite.posX.intPart;
        int x2 = GameState.levelScene.mapCells[GameState.levelScene.focusSprite.posX.intPart / 16 + 1][GameState.levelScene.focusSprite.posY.intPart / 16] != '$' ? GameState.levelScene.focusSprite.posX.intPart + 16
                : GameState.levelScene.focusSprite.posX.intPart + 32;
        if (x1 == x2) {
            return true;
        }
        // A block directly beside the focus block (32 px to either side at the same Y) refuses the
        // push. So does a block whose middle lies in x1..x2, or a vehicle whose +12..+32 span
        // reaches into it, resting 32 px above.
        for (Actor sprite = GameState.levelScene.spriteHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 22) {
                if (sprite.posX.intPart == GameState.levelScene.focusSprite.posX.intPart - 32 || sprite.posX.intPart == GameState.levelScene.focusSprite.posX.intPart + 32) {
                    if (sprite.posY.intPart == GameState.levelScene.focusSprite.posY.intPart) {
                        return false;
                    }
                }
                if (sprite.posX.intPart + 16 >= x1) {
                    if (sprite.posX.intPart + 16 <= x2 && sprite.posY.intPart == GameState.levelScene.focusSprite.posY.intPart - 32) {
                        return false;
                    }
                }
                continue;
            }
            if (sprite.type == 23) {
                if (sprite.posX.intPart + 32 >= x1) {
                    if (sprite.posX.intPart + 12 <= x2 && sprite.posY.intPart == GameState.levelScene.focusSprite.posY.intPart - 32) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * On success the block moves, and the hero walks behind it with state 14 and phase 1. Phase 1
     * with zero impulse holds the hero's Y fixed, and updateAnimation for the block keeps the hero
     * pressed against it until it stops.
     */
    public final void pushBlock() {
        if (!canPushBlock()) {
            LevelScene.showMessageScreen(GameState.blockedMessage);
            return;
        }
        GameState.levelScene.focusSprite.startPush();
        startWalk();
        state = 14;
        phase = 1;
        impulse.setFromParts(0, 0);
    }

    /**
     * airTime is reused here as the target X, one tile (16 px) in the hero's facing
     * direction. The push moves at half walk speed until it reaches that X (see updateAnimation
     * type 22).
     */
    private void startPush() {
        // The block's '$' marks are cleared first so its cells stop counting while it moves.
        // updateAnimation marks them again at the stop X or lets the block fall.
        clearBlockCells(posX.intPart, posY.intPart);
        state = 1;
        if (GameState.levelScene.hero.flipped) {
            velocity.setFromParts(0, (int) -GameState.heroWalkSpeed.value / 2);
            airTime = posX.intPart - 16;
        } else {
            velocity.setFromParts(0, (int) GameState.heroWalkSpeed.value / 2);
            airTime = posX.intPart + 16;
        }
    }

    /**
     * Looks for a block (type 22) at exactly this lift's position, or a vehicle (type 23) that
     * spans it, and leaves it in GameState.pickedActor. A block with another block or vehicle stacked
     * directly on top (32 px higher) is refused and GameState.pickedActor is cleared. The vehicle is
     * also moved so it sits 12 px left of the lift.
     */
    private boolean findLiftCargo() {
        // blocked becomes true only when a block is found; vehicles skip the stacking check below.
        boolean blocked = false;
        GameState.pickedActor = null;
        Actor sprite = GameState.levelScene.spriteHead;
        while (sprite != null) {
            Actor candidate = sprite;
            if (candidate.type == 22) {
                if (candidate.posX.intPart == posX.intPart && candidate.posY.intPart == posY.intPart) {
                    blocked = true;
                    GameState.pickedActor = candidate;
                    break;
                }
            } else if (candidate.type == 23) {
                if (candidate.posX.intPart <= posX.intPart && candidate.posX.intPart + candidate.width >= posX.intPart + width) {
                    if (candidate.posY.intPart == posY.intPart) {
                        candidate.posX.setFromParts(posX.intPart - 12, 0);
                        GameState.pickedActor = candidate;
                        break;
                    }
                }
            }
            sprite = candidate.next;
        }
        if (blocked) {
            Actor checker = GameState.levelScene.spriteHead;
            while (checker != null) {
                Actor candidate = checker;
                if (candidate.type == 22) {
                    // Another block whose middle range overlaps the cargo, resting exactly 32 px
                    // higher, means something is stacked on it.
                    if (candidate.posX.intPart + 16 >= GameState.pickedActor.posX.intPart && candidate.posX.intPart <= GameState.pickedActor.posX.intPart + 16 && candidate.posY.intPart == GameState.pickedActor.posY.intPart - 32) {
                        GameState.pickedActor = null;
                        return false;
                    }
                } else if (candidate.type == 23) {
                    if (candidate.posX.intPart + 32 >= GameState.pickedActor.posX.intPart && candidate.posX.intPart + 12 <= GameState.pickedActor.posX.intPart + 32 && candidate.posY.intPart == GameState.pickedActor.posY.intPart - 32) {
                        GameState.pickedActor = null;
                        return false;
                    }
                }
                checker = candidate.next;
            }
        }
        return true;
    }

    /**
     * Starts the lift toward drawOffsetY, its destination row. Cargo found on the lift becomes
     * target and is set to state 5, and a block's '$' marks are cleared so they can be set again
     * on arrival. The hero is held in state 14 until updateAnimation ends the trip.
     */
    public final void operateLift() {
        findLiftCargo();
        if (GameState.pickedActor != null) {
            target = GameState.pickedActor;
            GameState.pickedActor = null;
            target.state = 5;
            if (target.type == 22) {
                clearBlockCells(target.posX.intPart, target.posY.intPart);
            }
        }
        clearLiftCells(posX.intPart, posY.intPart + 32);
        // State 1 is chosen when the destination row lies below the current floor row (larger y),
        // with impulse liftSpeed. Otherwise state is -1, with the negated speed.
        if (drawOffsetY * 16 > posY.intPart + 32) {
            state = 1;
            impulse.assign(GameState.liftSpeed);
        } else {
            state = -1;
            impulse.setFromParts(0, (int) -GameState.liftSpeed.value);
        }
        // Saves the current floor row so that arrival can swap it into drawOffsetY. Example: floor
        // row 10 (posY 128) with destination 4 stores 10, the lift rises to posY 32, and the next
        // trip goes back to row 10.
        drawOffsetX = (byte) (posY.intPart / 16 + 2);
        GameState.levelScene.hero.setIdleFrames();
        GameState.levelScene.hero.state = 14;
    }

    /**
     * Starts a hero attack. Actions 0, 1 and 2 set states 2, 3 and 4 with their own hit boxes, and
     * updateAnimation shows the attachment and turns active on for the first 300 ms. Action 3 is
     * the crouch attack, state 11, shown at once. Any other value only resets the timers and shows
     * the body.
     */
    public final void performAction(int action) {
        if (this.state == 7) {
            return;
        }
        animAction = 0;
        stateTimer = 0;
        body.setVisible(true);
        switch (action) {
            case 0:

                animAction = 4;
                animVariant = 0;
                state = 2;
                hitOffsetX = 0;
                hitOffsetY = 0;
                hitWidth = 48;
                hitHeight = 15;
                return;
            case 1:
                animAction = 5;
                animVariant = 1;
                state = 3;
                hitOffsetX = 0;
                hitOffsetY = -16;
                hitWidth = 36;
                hitHeight = 24;
                return;
            case 2:
                animAction = 6;
                animVariant = 2;
                state = 4;
                hitOffsetX = 0;
                hitOffsetY = 16;
                hitWidth = 36;
                hitHeight = 29;
                return;
            case 3:
                active = true;
                body.setVisible(false);
                state = 11;
                velocity.setFromParts(0, 0);
                animVariant = 3;
                hitOffsetX = 0;
                hitOffsetY = 16;
                hitWidth = 36;
                hitHeight = 16;
                frameIndex = 3;
                frameElapsed = 0;
                attachment.setVisible(true);
                attachment.setFrame(animVariant);
                placeSprite(attachment, posX.intPart, posY.intPart);
                return;
        }
    }

    /**
     * Weapon 1 spends shotAmmo and the others spend grenadeAmmo, one unit per shot. Nothing is
     * fired at zero. For dir, 0-2 match the facing values from findNearestEnemy and 3 is the crouch
     * shot.
     */
    private void shootProjectile(int dir) {
        stateTimer = 0;
        if (this.state == 7) {
            return;
        }
        if (GameState.levelScene.weaponType == 1) {
            if (GameState.levelScene.shotAmmo <= 0) {
                return;
            }
            GameState.levelScene.shotAmmo -= 1;
        } else {
            if (GameState.levelScene.grenadeAmmo <= 0) {
                return;
            }
            GameState.levelScene.grenadeAmmo -= 1;
        }
        // Grenades (type 3) fly on the closed-form arc, so their jumpStartY, lastY and airTime are
        // set at the launch point. Shots (type 4) move in phase 1 and need only speeds.
        Actor ammo = null;
        switch (dir) {
            case 0:
                state = 8;
                animAction = 9;
                switch (GameState.levelScene.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.shotSpeed);
                        ammo.impulse.setFromParts(0, 0);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 8, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.grenadeSpeedX);
                        ammo.impulse.assign(GameState.grenadeSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        ammo.jumpStartY.assign(ammo.posY);
                        ammo.lastY.assign(ammo.posY);
                        ammo.airTime = 0;
                        break;
                }
                body.setVisible(true);
                body.setFrame(animAction);
                break;
            case 1:
                state = 9;
                animAction = 10;
                switch (GameState.levelScene.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.shotUpSpeedX);
                        ammo.impulse.assign(GameState.shotUpSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.grenadeUpSpeedX);
                        ammo.impulse.assign(GameState.grenadeUpSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        ammo.jumpStartY.assign(ammo.posY);
                        ammo.lastY.assign(ammo.posY);
                        ammo.airTime = 0;
                        break;

                }
                body.setVisible(true);
                body.setFrame(animAction);
                break;
            case 2:
                state = 10;
                animAction = 8;
                switch (GameState.levelScene.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.shotDownSpeedX);
                        ammo.impulse.assign(GameState.shotDownSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.grenadeDownSpeedX);
                        ammo.impulse.assign(GameState.grenadeDownSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 18, 0);
                        ammo.lastY.assign(ammo.posY);
                        ammo.jumpStartY.assign(ammo.posY);
                        ammo.airTime = 0;
                        break;
                }
                body.setVisible(true);
                body.setFrame(animAction);
                break;
            case 3:
                state = 12;
                velocity.setFromParts(0, 0);
                body.setVisible(false);
                frameIndex = 4;
                frameElapsed = 0;
                switch (GameState.levelScene.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.crouchShotSpeedX);
                        ammo.impulse.assign(GameState.crouchShotSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 18, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        GameState.levelScene.addSprite(ammo);
                        ammo.velocity.assign(GameState.crouchGrenadeSpeedX);
                        ammo.impulse.assign(GameState.crouchGrenadeSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 18, 0);
                        ammo.lastY.assign(ammo.posY);
                        ammo.jumpStartY.assign(ammo.posY);
                        ammo.airTime = 0;
                        break;
                }

                break;
        }
        // GameState speeds are stored for the unflipped direction, so a flipped shooter negates
        // the projectile's horizontal speed.
        if (flipped) {
            if (ammo != null) {
                ammo.velocity.setFromParts(0, (int) -ammo.velocity.value);
            }

        }
    }

    /**
     * Starts the 700/1000/1300 ms fire sequence that updateAnimation runs for types 1, 53 and 55.
     * It does nothing while defeated, or when the actor is more than a screen width to the right
     * of the hero.
     */
    private void startShooting() {
        if (this.state == 13) {
            return;
        }
        if (posX.intPart - GameState.levelScene.hero.posX.intPart > GameState.screen.screenWidth) {
            return;
        }
        switch (this.type) {
            case 1:
                state = 8;
                stateTimer = 0;
                break;
            case 53:
                state = 8;
                stateTimer = 0;
                break;
            case 55:
                state = 8;
                stateTimer = 0;
                break;
        }
    }

    /**
     * Type 53 returns to idle frames and then falls through to the same setup as type 55: state 2,
     * whose timed sequence in updateAnimation spawns a type 17 object.
     */
    private void startThrowing() {
        if (this.state == 13) {
            return;
        }
        switch (type) {
            case 53:
                setIdleFrames();
            case 55:
                state = 2;
                stateTimer = 0;
                break;
        }
    }

    /**
     * Three times in four a type 4 shot is fired with shotSpeed negated whatever flipped says, and
     * kind 0 turns it against the hero. Otherwise a grenade is thrown with fixed speeds, and
     * leaveGround starts its arc.
     */
    private void fireShotOrGrenade() {
        if (Math.abs(GameState.levelScene.random.nextInt()) % 4 != 0) {
            Actor shot = new Actor((byte) 4);
            shot.kind = 0;
            GameState.levelScene.addSprite(shot);
            shot.velocity.assign(GameState.shotSpeed);
            shot.velocity.setFromParts(0, -(int) shot.velocity.value);
            shot.impulse.setFromParts(0, 0);
            shot.posX.setFromParts(posX.intPart + 5, 0);
            shot.posY.setFromParts(posY.intPart + 8, 0);
        } else {
            Actor grenade = new Actor((byte) 3);
            GameState.levelScene.addSprite(grenade);
            grenade.velocity.setFromParts(0, -2000);
            grenade.impulse.setFromParts(0, -2200);
            grenade.posX.setFromParts(posX.intPart + 5, 0);
            grenade.posY.setFromParts(posY.intPart + 10, 0);
            grenade.leaveGround();
        }
    }

    /**
     * Runs once per actor, because the state 13 guard stops a second call. stunTimer 10000 and
     * active false keep it out of hit tests while it dies. Kills add energy, may close a spawn
     * wave, and add the per-type score from setKillScore.
     */
    public final void onDefeated() {
        if (this.state == 13) {
            return;
        }
        stunTimer = 10000;
        active = false;
        switch (this.type) {
            case 0:
                state = 13;
                body.setVisible(false);
                attachment.setVisible(false);
                velocity.setFromParts(0, 0);
                setFrameData(GameState.levelScene.deathFrames, GameState.levelScene.deathDurations);
                // If the view was locked for a fight, it is unlocked and the camera snaps back at
                // speed 12.
                if (GameState.levelScene.scrollFrozen) {
                    GameState.levelScene.cameraSnap = true;
                    GameState.levelScene.scrollFrozen = false;
                    GameState.levelScene.snapSpeed = 12;
                }

                break;
            case 1:
                GameState.levelScene.energy += 3;
                setImage(GameState.levelScene.overlayImage, 24, 32);
                state = 13;
                leaveGround();
                // The knockback was written into GameState by the attacker's prepareHit, so the
                // soldier flies in the direction of the blow.
                velocity.setFromParts(0, GameState.knockbackX);
                impulse.setFromParts(0, GameState.knockbackY);
                setFrameData(GameState.levelScene.soldierDeathFrames, GameState.levelScene.soldierDeathDurations);
                body.setVisible(false);
                attachment.setVisible(false);
                auxSprite.setVisible(false);
                break;
            case 2:
                GameState.levelScene.energy += 2;
                state = 13;
                leaveGround();
                velocity.setFromParts(0, GameState.knockbackX);
                impulse.setFromParts(0, GameState.knockbackY);
                setFrameData(GameState.levelScene.crawlerDeathFrames, GameState.levelScene.crawlerDeathDurations);
                break;
            // A kind 0 shot, one fired at the hero, is reflected. It becomes kind 4, moves 16 px
            // right of the hero and takes the speeds for the hero's facing: 1 for up, 2 for down.
            // A kind 4 shot only returns to state 0.
            case 4:
                state = 0;
                if (kind == 0) {
                    kind = 4;
                    posX.intPart = GameState.levelScene.hero.posX.intPart + 16;
                    active = true;
                    switch (GameState.levelScene.hero.facing) {
                        case 0:
                            velocity.assign(GameState.shotSpeed);
                            break;
                        case 1:
                            velocity.assign(GameState.shotUpSpeedX);
                            impulse.assign(GameState.shotUpSpeedY);
                            break;
                        case 2:
                            velocity.assign(GameState.shotDownSpeedX);
                            impulse.assign(GameState.shotDownSpeedY);
                            break;
                    }

                }

                break;
            // Type 10 falls through to type 5, so it adds 3 energy in total and type 5 adds 1.
            case 10:
                GameState.levelScene.energy += 2;
            case 5:
                GameState.levelScene.energy += 1;
                state = 13;
                setFrameData(GameState.levelScene.fragmentDeathFrames, GameState.levelScene.fragmentDeathDurations);
                leaveGround();
                velocity.setFromParts(0, GameState.knockbackX);
                impulse.setFromParts(0, GameState.knockbackY);
                phase = 0;
                this.kind = 3;
                break;
            case 13:
                GameState.levelScene.energy += 1;
                stunTimer = 10000;
                phase = 0;
                leaveGround();
                velocity.assign(GameState.flyerFallSpeedX);
                impulse.assign(GameState.flyerFallSpeedY);
                this.kind = 3;
                break;
            // The type 14 actor leaves, and four explosions appear at the corners of a square
            // reaching 10 px from its position.
            case 14:
                removeFromLayers();
                Actor upperLeft = new Actor((byte) 6);
                upperLeft.posX.setFromParts(posX.intPart - 10, 0);
                upperLeft.posY.setFromParts(posY.intPart - 10, 0);
                GameState.levelScene.addSprite(upperLeft);
                Actor lowerLeft = new Actor((byte) 6);
                lowerLeft.posX.setFromParts(posX.intPart - 10, 0);
                lowerLeft.posY.setFromParts(posY.intPart + 10, 0);
                GameState.levelScene.addSprite(lowerLeft);
                Actor upperRight = new Actor((byte) 6);
                upperRight.posX.setFromParts(posX.intPart + 10, 0);
                upperRight.posY.setFromParts(posY.intPart - 10, 0);
                GameState.levelScene.addSprite(upperRight);
                Actor lowerRight = new Actor((byte) 6);
                lowerRight.posX.setFromParts(posX.intPart + 10, 0);
                lowerRight.posY.setFromParts(posY.intPart + 10, 0);
                GameState.levelScene.addSprite(lowerRight);
                break;
            case 53:
                GameState.levelScene.energy += 10;
                setVisible(false);
                body.setVisible(true);
                state = 13;
                stunTimer = 10000;
                velocity.setFromParts(0, 0);
                setFrameData(new int[]{61, 61}, new int[]{1000, 5000});
                body.setFrameSequence(new int[]{61});
                if (GameState.levelScene.scrollFrozen) {
                    GameState.levelScene.cameraSnap = true;
                    GameState.levelScene.scrollFrozen = false;
                    GameState.levelScene.snapSpeed = 12;
                }
                break;
            case 55:
                removeFromLayers();
                GameState.levelScene.cameraTarget = GameState.levelScene.hero;
                GameState.levelScene.cameraSnap = true;
                GameState.levelScene.snapSpeed = 12;
                break;
            default:
                removeFromLayers();
                break;

        }
        // During a spawn wave, each defeated type 1, 2 or 53 actor lowers the count. At zero the
        // view unlocks and the wave ends.
        if (GameState.levelScene.spawnActive) {
            if (this.type == 2 || this.type == 1 || this.type == 53) {
                GameState.levelScene.spawnWave--;
                if (GameState.levelScene.spawnWave <= 0) {
                    GameState.levelScene.scrollFrozen = false;
                    GameState.levelScene.spawnActive = false;
                }
            }
        }
        if (this.type == 2 || this.type == 1 || this.type == 53 || this.type == 17) {
            GameState.backEffect.setMode(0);
            // GameState.tileX/tileY still hold the hit point from the last overlaps call, turned
            // into screen x here by subtracting viewX.
            GameState.backEffect.setOrigin(GameState.tileX - GameState.levelScene.viewX, GameState.playfieldY + GameState.tileY - 12);
            GameState.backEffect.start();
        }
        // Example: energy 97 plus 3 from a type 1 kill gives 100, clamped to 99.
        if (GameState.levelScene.energy > 99) {
            GameState.levelScene.energy = 99;
        }
        // setKillScore sets the score gained per kill for this type, and it must run before the
        // addition.
        if (GameState.score < 999) {
            setKillScore();
            GameState.score += GameState.killScore;
            if (GameState.score > 999) {
                GameState.score = 999;
            }
            GameState.levelScene.checkLevelUp();
        }
    }

    /**
     * Applies the hit described by GameState.hitDamage, levelScene.hitTarget and
     * GameState.tileX/tileY, which the latest overlaps call on the attacker left behind. For
     * enemies and the hero, hp serves as remaining hit points.
     */
    private void takeHit() {
        // Damage 0 only puts a dust puff at the hit point; a deflected shot in checkCollisions
        // arrives here this way.
        if (GameState.hitDamage == 0) {
            Actor effect = new Actor((byte) 8);
            effect.posX.setFromParts(GameState.tileX, 0);
            effect.posY.setFromParts(GameState.tileY, 0);
            GameState.levelScene.addSprite(effect);
            return;
        }
        // Negative damage is a contact code from prepareHit: -1 for types 18 to 20, -2 for types
        // 21 and 22, and -3 for the vehicle. Only -2 can turn into real damage, when a block that
        // is not grounded falls on an actor other than the hero and deals 3.
        if (GameState.hitDamage < 0) {
            if (GameState.hitDamage != -2) {
                if (GameState.hitDamage == -3 && type == 0) {
                    // The hero boards the vehicle only while falling downward (posY past lastY)
                    // with the contact point below its own middle.
                    if (!grounded && posY.intPart > lastY.intPart && GameState.tileY > posY.intPart + height / 2) {
                        phase = 3;
                        target = GameState.levelScene.hitTarget;
                        target.state = 1;
                        startRide();
                        posX.setFromParts(target.posX.intPart + impulse.intPart, 0);
                    }
                    return;
                }
                if (type != 0) {
                    return;
                }
                // 落在移动平台上时附着其上
                if (phase == 0 && lastY.intPart + height <= GameState.levelScene.hitTarget.posY.intPart + GameState.levelScene.hitTarget.hitOffsetY && !grounded && airTime >= 100) {
                    posY.setFromParts(GameState.levelScene.hitTarget.posY.intPart + GameState.levelScene.hitTarget.hitOffsetY - height, 0);
                    impulse.intPart = posX.intPart - GameState.levelScene.hitTarget.posX.intPart;
                    grounded = true;
                    setIdleFrames();
                    phase = 3;
                    target = GameState.levelScene.hitTarget;
                    posX.setFromParts(target.posX.intPart + impulse.intPart, 0);
                    return;
                }
                return;
            }
            // The hero touching a counterweight records it as levelScene.pendingSprite, and
            // touching a block records it as focusSprite for pushBlock.
            if (GameState.levelScene.hitTarget.type == 21) {
                if (type == 0) {
                    GameState.levelScene.pendingSprite = GameState.levelScene.hitTarget;
                }
                return;
            }
            if (this.type == 0) {
                GameState.levelScene.focusSprite = GameState.levelScene.hitTarget;
                return;
            }
            if (GameState.levelScene.hitTarget.grounded) {
                return;
            }
            GameState.hitDamage = 3;
        }
        // A real hit leaves a spark at the hit point.
        if (GameState.hitDamage > 0) {
            Actor effect = new Actor((byte) 7);
            effect.posX.setFromParts(GameState.tileX, 0);
            effect.posY.setFromParts(GameState.tileY, 0);
            GameState.levelScene.addSprite(effect);
        }
        // If the hit does not finish the actor, it only stuns: state 7 with collisions off. A hit
        // equal to or above the remaining hp sets it to 0 and defeats the actor.
        if (hp > GameState.hitDamage) {
            // Example: hp 3 and damage 2 leave 1 hp and a stun. A second hit of 2 then sets hp to
            // 0 and calls onDefeated.
            hp -= GameState.hitDamage;
            active = false;
            state = 7;
            switch (type) {
                case 0:
                    stunTimer = 1400;
                    animAction = 7;
                    stateTimer = 0;
                    // A hero riding the vehicle keeps its velocity and frames so it stays on the
                    // carrier. Otherwise it stops and shows idle frames with the hurt body frame.
                    if (phase != 3 || target.type != 23) {
                        velocity.setFromParts(0, 0);
                        setFrameData(GameState.levelScene.idleFrames, GameState.levelScene.idleDurations);
                    }
                    attachment.setVisible(false);
                    body.setVisible(true);
                    setVisible(true);
                    body.setFrame(animAction);
                    vibrateOnHit();
                    break;

                case 1:
                    setImage(GameState.levelScene.overlayImage, 24, 32);
                    stunTimer = GameState.levelScene.soldierDeathDurations[1];
                    velocity.setFromParts(0, 640);
                    setFrameData(GameState.levelScene.soldierDeathFrames, GameState.levelScene.soldierDeathDurations);
                    if (animAction == 4 && auxSprite.getFrame() != 0) {
                        auxSprite.setFrame(1);
                    }
                    body.setVisible(false);
                    attachment.setVisible(false);
                    auxSprite.setVisible(false);
                    break;
                case 2:
                    stunTimer = GameState.levelScene.crawlerDeathDurations[0];
                    velocity.setFromParts(0, 640);
                    setFrameData(GameState.levelScene.crawlerDeathFrames, GameState.levelScene.crawlerDeathDurations);
                    break;
                case 53:
                    stunTimer = 3000;
                    stateTimer = 0;
                    body.setFrame(5);
                    setIdleFrames();
                    state = 7;
                    break;
                // Type 55 loses hp but goes straight back to state 0 and active, so it is never
                // left stunned.
                case 55:
                    state = 0;
                    active = true;
                    break;
            }
            // Feedback effect for these types, placed at the hit point.
            if (this.type == 2 || this.type == 1 || this.type == 53 || this.type == 17 || this.type == 55) {
                GameState.backEffect.setMode(0);
                GameState.backEffect.setOrigin(GameState.tileX - GameState.levelScene.viewX, GameState.playfieldY + GameState.tileY - 12);
                GameState.backEffect.start();
            }
            return;
        }
        hp = 0;
        onDefeated();
    }

    /**
     * Only types 50 to 52 respond, switching their main sprite between two frames every 500 ms.
     */
    public final void startFlashing() {
        switch (type) {
            case 50:
            case 51:
            case 52:
                setFrameData(new int[]{26, 32}, new int[]{500, 500});
                break;
        }
    }

    public final void stopHorizontal() {
        state = 0;
        velocity.setFromParts(0, 0);
    }

    /**
     * The hero plays action 2, and this actor adds the hero's walk speed in the hero's facing
     * direction. For type 18, state 1 then makes advance slow it down until it stops.
     */
    public final void launchFromHero() {
        GameState.levelScene.hero.performAction(2);
        state = 1;
        if (GameState.levelScene.hero.flipped) {
            GameState.tmpVelocity.setFromParts(0, (int) -GameState.heroWalkSpeed.value);
            velocity.add(GameState.tmpVelocity);
        } else {
            velocity.add(GameState.heroWalkSpeed);
        }
    }

    /**
     * key is -1 for none, or a skill code from 110 up, and key - 110 indexes skillEnabled and
     * skillCost, so other codes must stay within those arrays. The cost is taken only when energy
     * covers it; otherwise nothing happens.
     */
    public final void useItem(int key) {
        if (key == -1) {
            return;
        }
        if (!GameState.skillEnabled[key - 110]) {
            return;
        }
        byte cost = GameState.skillCost[key - 110];
        if (GameState.levelScene.energy >= cost) {
            GameState.levelScene.energy -= cost;
            switch (key) {
                case 110:
                    if (state == 1) {
                        return;
                    }
                    GameState.backEffect.setMode(0);
                    GameState.backEffect.setOrigin((posX.intPart - GameState.levelScene.viewX) + 25, posY.intPart + 24);
                    GameState.backEffect.start();
                    // Skill 110 sets speedScale to 7, restarts elapsedTime and switches on a new
                    // TransitionEffect(3) as GameState.effectManager.
                    GameState.levelScene.speedScale = 7;
                    GameState.levelScene.elapsedTime = 0L;
                    GameState.effectManager = new cymeRel.effects.TransitionEffect(3);
                    GameState.effectManager.active = true;
                    return;
                case 111:
                    if (state == 1) {
                        return;
                    }

                    if (!grounded) {
                        return;
                    }
                    if (phase != 0) {
                        return;
                    }
                    setIdleFrames();
                    performAction(2);
                    // Skill 111 needs the hero grounded and in phase 0. The blast's state, 10 or
                    // -10, sets a chain length: updateAI spawns the next blast 13 px further while
                    // floor lies under it, counting toward 0. Up to ten more blasts follow,
                    // covering about 130 px.
                    Actor blast = new Actor((byte) 6);
                    GameState.levelScene.addSprite(blast);
                    if (GameState.levelScene.hero.flipped) {
                        blast.posX.setFromParts(posX.intPart - blast.hitWidth - 1, 0);
                        blast.state = -10;
                    } else {
                        blast.posX.setFromParts(posX.intPart + width + blast.hitWidth + 1, 0);
                        blast.state = 10;
                    }
                    blast.posY.setFromParts(posY.intPart + height - 6, 0);
                    return;
                case 112:
                    if (state == 1) {
                        return;
                    }
                    if (!grounded) {
                        return;
                    }
                    GameState.backEffect.setMode(1);
                    GameState.backEffect.setOrigin((posX.intPart - GameState.levelScene.viewX) + (flipped ? 0 : 25), posY.intPart + 24);
                    GameState.backEffect.start();
                    // Skill 112 adds 2 hp and plays a short pose through state 8.
                    hp += 2;
                    if (phase == 0) {
                        setIdleFrames();
                    }
                    state = 8;
                    body.setVisible(true);
                    body.setFrame(10);
                    stateTimer = 0;
                    return;
                case 113:
                    if (state == 1) {
                        return;
                    }
                    if (phase == 0) {
                        setIdleFrames();
                    }
                    state = 8;
                    body.setVisible(true);
                    body.setFrame(9);
                    stateTimer = 0;
                    // Skill 113 fires ten shots starting 30 px above the hero and going down in 8
                    // px steps. Each has an x jitter of nextInt() % 15, which lies between -14 and
                    // 14.
                    for (int stepSeq = 0; stepSeq < 10; stepSeq++) {
                        Actor shot = new Actor((byte) 4);
                        shot.posX.setFromParts(GameState.levelScene.hero.posX.intPart + GameState.levelScene.random.nextInt() % 15, 0);
                        shot.posY.setFromParts(GameState.levelScene.hero.posY.intPart - 30 + stepSeq * 8, 0);
                        if (GameState.levelScene.hero.flipped) {
                            shot.velocity.setFromParts(0, (int) -GameState.shotSpeed.value);
                        } else {
                            shot.velocity.assign(GameState.shotSpeed);
                        }

                        GameState.levelScene.addSprite(shot);
                    }
                    return;
                case 114:

                    GameState.levelScene.weaponType = 1;
                    // State 5 falls through to state 0, so startWalk ends a dash before the shot.
                    // A crouched hero (state 1) fires the crouch shot, and other states fire
                    // nothing.
                    switch (state) {
                        case 5:
                            startWalk();
                        case 0:
                            shootProjectile(facing);
                            return;
                        case 1:
                            shootProjectile(3);
                            return;
                    }
                    return;
                case 115:

                    GameState.levelScene.weaponType = 2;
                    switch (state) {
                        case 5:
                            startWalk();
                        case 0:
                            shootProjectile(facing);
                            return;
                        case 1:
                            shootProjectile(3);
                            return;
                    }
                    return;
            }
        }
    }

    /**
     * The grenade is replaced by an explosion at the same x, 4 px higher.
     */
    private void explode() {
        removeFromLayers();
        Actor blast = new Actor((byte) 6);
        GameState.levelScene.addSprite(blast);
        blast.posX.assign(posX);
        blast.posY.setFromParts(posY.intPart - 4, 0);
    }

    /**
     * With vibration on (option 430) the phone vibrates when the hero is hit.
     */
    private static void vibrateOnHit() {
        if (GameState.vibrationOption == 430) {
            GameState.midlet.vibrate();
        }
    }

    /**
     * Per-type state checks and cleanup, run each tick after the frame step and before movement.
     * Many branches remove the actor, and the rest of advance still runs for this tick.
     */
    private void updateAI() {
        switch (this.type) {
            case 0:
                switch (state) {
                    case 1:
                        // Crouch animation. A riding hero skips straight to frame 2. Frame 1
                        // creeps at crouchWalkSpeed and frame 2 stops. Frame 3 stands the hero up,
                        // except when riding, where it returns to frame 2.
                        if (frameIndex == 0 && phase == 3) {
                            frameIndex = 2;
                            frameElapsed = 0;
                        }
                        if (frameIndex == 1) {
                            if (flipped) {
                                velocity.setFromParts(0, (int) -GameState.crouchWalkSpeed.value);
                            } else {
                                velocity.assign(GameState.crouchWalkSpeed);
                            }
                        }
                        if (frameIndex == 2) {
                            velocity.setFromParts(0, 0);
                        }
                        if (frameIndex == 3) {
                            if (phase == 3) {
                                frameIndex = 2;
                                frameElapsed = 0;
                                return;
                            }
                            startWalk();
                            return;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Attacks end after 400 ms, and the hero's hit box turns off.
                        if (stateTimer >= 400) {
                            attachment.setVisible(false);
                            state = 0;
                            active = false;
                            return;
                        }
                        break;
                    case 5:
                        if (stateTimer >= 400) {
                            startWalk();
                            return;
                        }
                        break;
                    case 7:
                        // The hero leaves the stun state after 500 ms. stunTimer runs on to 1400
                        // ms, and back in state 0 the hero blinks for the rest of it.
                        if (stateTimer >= 500) {
                            if (phase != 3) {
                                startWalk();
                                return;
                            }
                            state = 0;
                            return;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                        if (stateTimer >= 400) {
                            state = 0;
                            return;
                        }
                        break;
                    case 11:
                        if (stateTimer >= 400) {
                            attachment.setVisible(false);
                            active = false;
                            crouch();
                            frameIndex = 2;
                            frameElapsed = 0;
                            return;
                        }
                        break;
                    case 12:
                        if (stateTimer >= 400) {
                            crouch();
                            frameIndex = 2;
                            frameElapsed = 0;
                            return;
                        }
                        break;
                    case 13:
                        if (frameIndex == 1) {
                            // On the death frame the hero respawns if a checkpoint can be loaded.
                            // Otherwise the level is failed.
                            if (GameState.screen.loadGame()) {
                                startWalk();
                                setIdleFrames();
                                phase = 0;
                                stunTimer = 0;
                                GameState.effectManager.active = true;
                                return;
                            }
                            GameState.levelScene.failLevel();
                        }
                        break;
                }
                return;
            // During a spawn wave, a soldier turns around when it comes within 8 px of the left
            // view edge, or when posX + 36 passes the right edge. Outside a wave it is removed
            // below the playfield or 50 px behind the view.
            case 1:
                if (GameState.levelScene.spawnActive) {
                    if (!flipped && posX.intPart - 8 < GameState.levelScene.viewX) {
                        setFlipped(true);
                        velocity.assign(new FixedPoint(-velocity.value));
                    }
                    if (flipped && posX.intPart + 36 > GameState.levelScene.viewX + GameState.screen.screenWidth) {
                        setFlipped(false);
                        velocity.assign(new FixedPoint(-velocity.value));
                    }
                } else if (posY.intPart > GameState.playfieldHeight || posX.intPart < GameState.levelScene.viewX - 50) {
                    removeFromLayers();
                    return;
                }

                switch (state) {
                    case 0:
                        if (animAction != 4) {
                            if (animAction == 9) {
                                return;
                            }

                            // Aiming applies only to soldiers more than 32 px right of the hero.
                            // After 800 ms in a pose it switches: dy > 16 (soldier lower) picks 3,
                            // and dy < -16 picks 2. A level soldier not in pose 0 or 1 picks 1
                            // during scripts, or a random 0 or 1 otherwise.
                            int dx = posX.intPart - GameState.levelScene.hero.posX.intPart;
                            int dy = posY.intPart - GameState.levelScene.hero.posY.intPart;
                            if (dx > 32) {
                                if (dy > 16 && animAction < 5) {
                                    if (animAction == 3) {
                                        stateTimer = 0;
                                    } else if (stateTimer > 800) {
                                        animAction = 3;
                                    }
                                }
                                if (dy < -16 && animAction < 5) {
                                    if (animAction == 2) {
                                        stateTimer = 0;
                                    } else if (stateTimer > 800) {
                                        animAction = 2;
                                    }
                                }
                                if (-16 <= dy && dy <= 16 && animAction < 5) {
                                    if (animAction < 2) {
                                        stateTimer = 0;
                                        return;
                                    }
                                    if (stateTimer > 800) {
                                        animAction = GameState.levelScene.scriptRunning ? 1 : Math.abs(GameState.levelScene.random.nextInt()) % 2;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        // A stunned soldier walks again and becomes hittable on frame 2 of its
                        // stagger frames.
                        if (frameIndex == 2) {
                            active = true;
                            startWalk();
                            return;
                        }
                        break;
                    case 13:
                        // A defeated soldier stays as a corpse until it is grounded on frame 1.
                        if (grounded && frameIndex == 1) {
                            removeFromLayers();
                            return;
                        }
                        break;
                }
                return;
            case 2:
                if (posX.intPart >= GameState.levelScene.viewX - 50 && posY.intPart <= GameState.playfieldHeight) {
                    switch (state) {
                        case 7:
                            if (frameIndex == 1) {
                                active = true;
                                startWalk();
                                return;
                            }
                            break;
                        case 13:
                            if (frameIndex >= 2) {
                                removeFromLayers();
                            }
                            break;
                    }
                    return;
                }
                removeFromLayers();
                return;
            case 3:
            case 5:
            case 53:
                if (posY.intPart > GameState.playfieldHeight) {
                    removeFromLayers();
                }
                return;
            case 4:
                // Shots with positive velocity are removed once past the screen's right side,
                // others once 20 px left of the view, and both when below the playfield.
                if (velocity.value > 0L) {
                    if (posX.intPart - GameState.levelScene.viewX <= GameState.screen.screenWidth && posY.intPart <= GameState.playfieldHeight) {
                        return;
                    }
                    removeFromLayers();
                    return;
                }
                if (posX.intPart - 20 >= GameState.levelScene.viewX && posY.intPart <= GameState.playfieldHeight) {
                    return;
                }
                removeFromLayers();
                return;
            case 6:
                // Chain blasts. On frame 1 a blast with positive state spawns the next one 13 px
                // right, and a negative state 13 px left, passing a state one step closer to 0,
                // but only while the cell below is walkable. Its own state then becomes 0, so it
                // spawns only once.
                if (state > 0 && frameIndex == 1) {
                    if (GameState.levelScene.isWalkable(tileXAt(1), tileYAt(2))) {
                        Actor blast = new Actor((byte) 6);
                        GameState.levelScene.addSprite(blast);
                        blast.posX.setFromParts(posX.intPart + 13, 0);
                        blast.posY.assign(posY);
                        blast.state = (byte) (state - 1);
                    }
                    state = 0;
                }
                if (state < 0 && frameIndex == 1) {
                    if (GameState.levelScene.isWalkable(tileXAt(1), tileYAt(2))) {
                        Actor blast = new Actor((byte) 6);
                        GameState.levelScene.addSprite(blast);
                        blast.posX.setFromParts(posX.intPart - 13, 0);
                        blast.posY.assign(posY);
                        blast.state = (byte) (state + 1);
                    }
                    state = 0;
                }
                if (frameIndex == 1) {
                    active = true;
                    return;
                }
                if (frameIndex >= 6) {
                    removeFromLayers();
                    return;
                }
                return;
            case 7:
            case 8:
                if (frameIndex >= 2) {
                    removeFromLayers();
                    return;
                }
                return;
            case 10:
                // The type 10 actor leaves on frame 1 and turns its cell into 'F', which burns the
                // hero in advance. The tile drawn depends on whether there is floor below and on
                // the tile already there.
                if (frameIndex == 1) {
                    removeFromLayers();
                    int x = (posX.intPart + 8) / 16;
                    int y = (posY.intPart + 8) / 16;
                    if (y + 1 < GameState.levelScene.mapHeight && GameState.levelScene.isWalkable(x, y + 1)) {
                        if (GameState.levelScene.getTile(GameState.levelScene.frontLayers, x, y) != 34) {
                            GameState.levelScene.setTile(GameState.levelScene.frontLayers, x, y, GameState.levelScene.tileAnim1[0]);
                        } else {
                            GameState.levelScene.setTile(GameState.levelScene.frontLayers, x, y, GameState.levelScene.tileAnim1[3]);
                        }
                    } else if (GameState.levelScene.getTile(GameState.levelScene.frontLayers, x, y) == 28) {
                        GameState.levelScene.setTile(GameState.levelScene.frontLayers, x, y, GameState.levelScene.tileAnim2[0]);
                    } else {
                        GameState.levelScene.setTile(GameState.levelScene.frontLayers, x, y, GameState.levelScene.tileAnim2[3]);
                    }
                    GameState.levelScene.mapCells[x][y] = 'F';
                }
                return;
            case 13:
                if (posY.intPart <= GameState.playfieldHeight && posX.intPart >= GameState.levelScene.viewX - 50) {
                    if (state == 7 && frameIndex == 1) {
                        setFrameData(GameState.levelScene.flyerFrames, GameState.levelScene.flyerDurations);
                        state = 0;
                    }
                    return;
                }
                removeFromLayers();
                return;
            case 17:
                // Type 17 lives only within 30 px outside a 256 px window that starts at viewX.
                if (posX.intPart >= GameState.levelScene.viewX - 30 && posX.intPart <= GameState.levelScene.viewX + 256 + 30) {
                    return;
                }
                removeFromLayers();
                return;
            case 18:
            case 19:
            case 21:
                // These large fixtures stay alive until they are two screen widths behind the
                // view.
                if (posX.intPart < GameState.levelScene.viewX - 2 * GameState.screen.screenWidth) {
                    removeFromLayers();
                }
                return;
            case 20:
                if (posX.intPart < GameState.levelScene.viewX - 2 * GameState.screen.screenWidth) {
                    destroy();
                }
                return;
            case 22:
                if (posX.intPart < GameState.levelScene.viewX - 2 * GameState.screen.screenWidth) {
                    destroy();
                    return;
                }
                // A block that fell out of the playfield releases the hero from the push lock
                // (state 14).
                if (posY.intPart > GameState.playfieldHeight) {
                    GameState.levelScene.hero.state = 0;
                    destroy();
                    return;
                }
                return;
            case 23:
                if (posX.intPart < GameState.levelScene.viewX - 2 * GameState.screen.screenWidth) {
                    destroy();
                }
                return;
            case 55:
                if (posY.intPart > GameState.playfieldHeight) {
                    removeFromLayers();
                    GameState.levelScene.cameraTarget = GameState.levelScene.hero;
                    GameState.levelScene.cameraSnap = true;
                    GameState.levelScene.snapSpeed = 12;
                }
                return;
            default:
                if (posX.intPart < GameState.levelScene.viewX - width) {
                    removeFromLayers();
                }
                return;
        }
    }

    /**
     * Copies the position into the Sprite, then places the child sprites and runs the timed action
     * sequences that depend on stateTimer. It runs after movement and tile triggers, so the
     * positions set here are the ones checkCollisions uses.
     */
    private void updateAnimation() {
        setPosition(posX.intPart, posY.intPart);
        switch (this.type) {
            case 0:
                if (this.phase == 3 && this.target.type == 23) {
                    this.drawOffsetY = 3;
                }

                placeSprite(body, posX.intPart + this.drawOffsetX, posY.intPart + this.drawOffsetY);
                // While the view is locked, the hero is clamped fully inside it. Otherwise, when
                // the camera follows an actor of another type and the hero is not riding, the hero
                // is kept 24 px inside each edge and shown idle when pushed back.
                if (GameState.levelScene.scrollFrozen) {
                    if (this.posX.intPart + this.width > GameState.levelScene.viewX + GameState.screen.screenWidth) {
                        this.posX.setFromParts(GameState.levelScene.viewX + GameState.screen.screenWidth - this.width, 0);
                    }

                    if (this.posX.intPart < GameState.levelScene.viewX) {
                        this.posX.setFromParts(GameState.levelScene.viewX, 0);
                    }
                } else if (GameState.levelScene.cameraTarget.type != this.type && GameState.levelScene.hero.phase != 3) {
                    if (!GameState.levelScene.scriptRunning && posX.intPart < GameState.levelScene.viewX + 24) {
                        setIdleFrames();
                        posX.setFromParts(GameState.levelScene.viewX + 24, 0);
                    }

                    if (!GameState.levelScene.scriptRunning && posX.intPart + 24 > GameState.levelScene.viewX + GameState.screen.screenWidth) {
                        setIdleFrames();
                        posX.setFromParts(GameState.levelScene.viewX + GameState.screen.screenWidth - 24, 0);
                    }

                } else if (posX.intPart < 0) {
                    setIdleFrames();
                    posX.setFromParts(0, 0);
                }
                if (this.phase == 3 && this.target.type == 23) {
                    setPosition(this.posX.intPart, this.posY.intPart + 5);
                }
                switch (state) {
                    case 0:
                        // A hero with stunTimer running flips visibility every tick, which makes
                        // the blink.
                        if (stunTimer > 0 && this.state != 13) {
                            body.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            body.setVisible(true);
                            setVisible(true);
                        }
                        if (phase == 3) {
                            if (this.target.type == 23) {
                                body.setFrame(0);
                                return;
                            }
                            body.setFrame(3);
                            this.drawOffsetY = 0;
                            placeSprite(this.body, this.posX.intPart + this.drawOffsetX, this.posY.intPart + this.drawOffsetY);
                            return;
                        }
                        if (grounded) {
                            body.setFrame(3);
                            this.drawOffsetY = 0;
                            placeSprite(this.body, this.posX.intPart + this.drawOffsetX, this.posY.intPart + this.drawOffsetY);
                            return;
                        }

                        placeSprite(body, posX.intPart, posY.intPart);
                        switch (frameIndex) {
                            case 0:
                            case 1:
                            case 2:
                                body.setFrame(frameIndex);
                                return;
                            default:
                                return;
                        }
                    case 1:
                    case 5:
                        if (stunTimer > 0) {
                            setVisible(!isVisible());
                            return;
                        }
                        setVisible(true);
                        return;
                    case 2:
                        if (stunTimer > 0) {
                            body.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            body.setVisible(true);
                            setVisible(true);
                        }
                        // The first 300 ms of an attack show the weapon and enable the hit box.
                        // Sequence frames 3 and 5 raise the body by 2 px.
                        if (stateTimer <= 300) {
                            attachment.setVisible(true);
                            body.setFrame(animAction);
                            attachment.setFrame(animVariant);
                            active = true;

                            placeSprite(attachment, posX.intPart, posY.intPart);
                            if (frameSeq[frameIndex] == 3 || frameSeq[frameIndex] == 5) {
                                this.drawOffsetY = -2;
                                return;
                            }
                            this.drawOffsetY = 0;
                            return;
                        }
                        body.setFrame(3);
                        attachment.setVisible(false);
                        return;
                    case 3:
                        if (stunTimer > 0) {
                            body.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            body.setVisible(true);
                            setVisible(true);
                        }
                        if (stateTimer <= 300) {
                            active = true;
                            attachment.setVisible(true);
                            body.setFrame(animAction);
                            attachment.setFrame(animVariant);
                            placeSprite(attachment, posX.intPart - 5, posY.intPart - 16);
                            if (frameSeq[frameIndex] == 3 || frameSeq[frameIndex] == 5) {
                                this.drawOffsetY = -2;
                                return;
                            }
                            this.drawOffsetY = 0;
                            return;
                        }
                        body.setFrame(3);
                        attachment.setVisible(false);
                        return;
                    case 4:
                        if (stunTimer > 0) {
                            body.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            body.setVisible(true);
                            setVisible(true);
                        }
                        if (stateTimer <= 300) {
                            active = true;
                            attachment.setVisible(true);
                            body.setFrame(animAction);
                            attachment.setFrame(animVariant);
                            placeSprite(attachment, posX.intPart - 8, posY.intPart + 16);
                            if (frameSeq[frameIndex] == 3 || frameSeq[frameIndex] == 5) {
                                this.drawOffsetY = -2;
                                return;
                            }
                            this.drawOffsetY = 0;
                            return;
                        }
                        body.setFrame(3);
                        attachment.setVisible(false);
                        return;
                    case 8:
                    case 9:
                    case 10:
                        if (stunTimer > 0) {
                            body.setVisible(!isVisible());
                            setVisible(!isVisible());
                        } else {
                            body.setVisible(true);
                            setVisible(true);
                        }
                        switch (this.frameSeq[frameIndex]) {
                            default:
                                this.drawOffsetY = 0;
                                break;
                            case 3:
                            case 5:
                                this.drawOffsetY = -2;
                                break;
                        }
                        return;
                    case 11:
                    case 12:
                        placeSprite(attachment, posX.intPart, posY.intPart);
                        if (stunTimer > 0) {
                            setVisible(!isVisible());
                            return;
                        }
                        setVisible(true);
                        return;
                    default:
                        return;
                }
            // The main sprite holds 16 px frames for the lower half of the 32 px soldier, so it is
            // drawn 16 px down. body, auxSprite and attachment are placed from the soldier's top.
            case 1:
                drawOffsetX = 0;
                drawOffsetY = 0;
                setPosition(posX.intPart, posY.intPart + 16);
                switch (state) {
                    case 0:
                        // Standing pose 4 soldiers decide every 1.5 or 2 s. If auxSprite frame is
                        // not 0: roll 4-9 shoots, 2-3 crouches, 1 walks, 0 does nothing. With
                        // frame 0: 4-9 crouches, 2-3 walks. Moving soldiers decide only when
                        // controlsOption is 451: 9 shoots, 6-8 stops, or for frame 0, 7-9 stops.
                        if (animAction == 4 && !GameState.levelScene.scriptRunning) {
                            int roll;
                            if (velocity.value == 0L) {
                                if (auxSprite.getFrame() != 0) {
                                    if (stateTimer > 1500) {
                                        stateTimer = 0;
                                        roll = Math.abs(GameState.levelScene.random.nextInt()) % 10;
                                        if (roll > 3) {
                                            startShooting();
                                        } else if (roll > 1) {
                                            crouch();
                                        } else if (roll > 0) {
                                            startWalk();
                                        }
                                    }
                                } else if (stateTimer > 2000) {
                                    stateTimer = 0;
                                    roll = Math.abs(GameState.levelScene.random.nextInt()) % 10;
                                    if (roll > 3) {
                                        crouch();
                                    } else if (roll > 1) {
                                        startWalk();
                                    }
                                }
                            } else if (GameState.controlsOption == 451) {
                                if (auxSprite.getFrame() != 0) {
                                    if (stateTimer > 1500) {
                                        stateTimer = 0;
                                        roll = Math.abs(GameState.levelScene.random.nextInt()) % 10;
                                        if (roll > 8) {
                                            startShooting();
                                        } else if (roll > 5) {
                                            setIdleFrames();
                                        }
                                    }
                                } else if (stateTimer > 2000) {
                                    stateTimer = 0;
                                    roll = Math.abs(GameState.levelScene.random.nextInt()) % 10;
                                    if (roll > 6) {
                                        setIdleFrames();
                                    }
                                }
                            }
                        }
                        // The body bobs 1 px and the weapon 2 px on odd frames.
                        drawOffsetY = (byte) (frameIndex % 2);
                        placeSprite(body, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY);
                        if (auxSprite.getFrame() >= 1) {
                            placeSprite(auxSprite, posX.intPart, posY.intPart);
                        } else {
                            placeSprite(auxSprite, posX.intPart - 2, posY.intPart + 2);
                        }
                        auxSprite.setVisible(true);
                        drawOffsetX = (byte) (frameIndex % 2 > 0 ? 2 : 0);
                        // Each pose places the attachment and sets a 10 px wide hit box relative
                        // to the soldier.
                        switch (animAction) {
                            case 0:
                            case 5:
                                animVariant = 0;
                                placeSprite(attachment, posX.intPart - 40 + drawOffsetX, posY.intPart - 5 + 16 + drawOffsetY);
                                hitOffsetX = -40;
                                hitOffsetY = 17;
                                hitWidth = 10;
                                hitHeight = 8;
                                break;
                            case 1:
                            case 6:
                                animVariant = 0;
                                placeSprite(attachment, posX.intPart - 40 + drawOffsetX, posY.intPart - 19 + 16 + drawOffsetY);
                                hitOffsetX = -40;
                                hitOffsetY = 1;
                                hitWidth = 10;
                                hitHeight = 8;
                                break;
                            case 2:
                            case 7:
                                animVariant = 2;
                                placeSprite(attachment, posX.intPart - 40 + drawOffsetX, posY.intPart + 16 + 16 + drawOffsetY);
                                hitOffsetX = -24;
                                hitOffsetY = 33;
                                hitWidth = 10;
                                hitHeight = 14;
                                break;
                            case 3:
                            case 8:
                                animVariant = 1;
                                placeSprite(attachment, posX.intPart - 40 + drawOffsetX, posY.intPart - 32 + 16 + drawOffsetY);
                                hitOffsetX = -24;
                                hitOffsetY = -16;
                                hitWidth = 10;
                                hitHeight = 8;
                                break;
                            case 4:
                            case 9:
                                animVariant = -1;
                                hitOffsetX = 0;
                                hitOffsetY = 8;
                                hitWidth = 10;
                                hitHeight = 16;
                                break;
                        }
                        body.setVisible(true);
                        body.setFrame(animAction);
                        if (animVariant >= 0) {
                            attachment.setFrame(animVariant);
                            attachment.setVisible(true);
                        }
                        return;
                    case 1:
                        // A crouched soldier reconsiders after 1.5 s: a roll of 5-9 walks on, 1-4
                        // stops in idle frames, and 0 stays crouched.
                        if (stateTimer > 1500 && !GameState.levelScene.scriptRunning) {
                            stateTimer = 0;
                            int roll = Math.abs(GameState.levelScene.random.nextInt()) % 10;
                            if (roll > 4) {
                                startWalk();
                            } else if (roll > 0) {
                                startWalk();
                                setIdleFrames();
                            }
                        }
                        drawOffsetY = 16;
                        placeSprite(body, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY);
                        if (auxSprite.getFrame() >= 1) {
                            placeSprite(auxSprite, posX.intPart, posY.intPart + 16);
                        } else {
                            placeSprite(auxSprite, posX.intPart - 2, posY.intPart + 2 + 16);
                        }
                        auxSprite.setVisible(true);
                        drawOffsetX = (byte) (frameIndex % 2 > 0 ? 2 : 0);
                        switch (animAction) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                animVariant = 1;
                                placeSprite(attachment, posX.intPart - 40 + drawOffsetX, posY.intPart - 32 + 16 + drawOffsetY);
                                hitOffsetX = -24;
                                hitOffsetY = 0;
                                hitWidth = 10;
                                hitHeight = 8;
                                break;
                            case 4:
                                animVariant = -1;
                                hitOffsetX = 0;
                                hitOffsetY = 16;
                                hitWidth = 10;
                                hitHeight = 16;
                                break;
                        }
                        body.setVisible(true);
                        body.setFrame(animAction);
                        if (animVariant >= 0) {
                            attachment.setFrame(animVariant);
                            attachment.setVisible(true);
                        }
                        return;
                    case 7:
                    case 13:
                        setPosition(posX.intPart, posY.intPart);
                        placeSprite(body, posX.intPart + drawOffsetX, posY.intPart - 16 + drawOffsetY);
                        return;
                    case 8:
                        placeSprite(body, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY);
                        placeSprite(auxSprite, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY);
                        // Fire sequence: aim until 700 ms, then fire once between 700 and 1000.
                        // stateTimer jumps to 1000 so the shot is not repeated on the next tick.
                        // Hold until 1300, then return to idle.
                        if (stateTimer < 700) {
                            auxSprite.setFrame(2);
                            return;
                        }
                        if (stateTimer < 1000) {
                            stateTimer = 1000;
                            fireShotOrGrenade();
                            auxSprite.setFrame(3);
                            return;
                        }
                        if (stateTimer < 1300) {
                            auxSprite.setFrame(3);
                            return;
                        }
                        auxSprite.setFrame(1);
                        setIdleFrames();
                        return;
                }
                return;
            case 2:
                // While walking, frames 3, 4 and 5 lift the sprite by 2, 3 and 2 px.
                if (state == 0) {
                    switch (frameIndex) {
                        case 3:
                            setPosition(posX.intPart, posY.intPart - 2);
                            return;
                        case 0:
                        case 1:
                        case 2:
                            return;
                        case 4:
                            setPosition(posX.intPart, posY.intPart - 3);
                            return;
                        case 5:
                            setPosition(posX.intPart, posY.intPart - 2);
                            return;
                    }
                    return;
                }
                return;
            case 17:
                setPosition(posX.intPart, posY.intPart);
                return;
            case 19:
                // The hanging pieces start drawOffsetY above the platform: body at the '%' row,
                // attachment 16 px lower and auxSprite 48 px lower.
                setPosition(posX.intPart - 8, posY.intPart);
                placeSprite(body, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY);
                if (attachment != null) {
                    placeSprite(attachment, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY + 16);
                }

                if (auxSprite != null) {
                    placeSprite(auxSprite, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY + 48);
                }
                return;
            case 20:
                // End of a lift trip. Once the floor row (posY + 32) passes drawOffsetY * 16, the
                // lift snaps to it, swaps in the saved row, marks its floor and its cargo again,
                // and frees the hero from state 14. Cargo Y follows the lift on every tick of the
                // trip.
                setPosition(posX.intPart, posY.intPart + 5);
                placeSprite(body, posX.intPart + 8, posY.intPart - 16 + 5);
                if (state == 1) {
                    if (target != null) {
                        target.posY.assign(posY);
                    }
                    if (posY.intPart + 32 > drawOffsetY * 16) {
                        state = 0;
                        GameState.levelScene.hero.state = 0;
                        posY.setFromParts(drawOffsetY * 16 - 32, 0);
                        impulse.setFromParts(0, 0);
                        drawOffsetY = drawOffsetX;
                        markLiftCells(posX.intPart, posY.intPart + 32);
                        if (target != null) {
                            target.state = 0;
                            target.posY.assign(posY);
                            if (target.type == 22) {
                                markBlockCells(target.posX.intPart, target.posY.intPart);
                            }
                            target = null;
                        }
                    }
                }
                if (state == -1) {
                    if (target != null) {
                        target.posY.assign(posY);
                    }
                    if (posY.intPart + 32 < drawOffsetY * 16) {
                        state = 0;
                        GameState.levelScene.hero.state = 0;
                        posY.setFromParts(drawOffsetY * 16 - 32, 0);
                        impulse.setFromParts(0, 0);
                        drawOffsetY = drawOffsetX;
                        markLiftCells(posX.intPart, posY.intPart + 32);
                        if (target != null) {
                            target.state = 0;
                            target.posY.assign(posY);
                            if (target.type == 22) {
                                markBlockCells(target.posX.intPart, target.posY.intPart);
                            }
                            target = null;
                        }
                    }
                }
                return;
            case 22:
                if (state == 1) {
                    // The push stops when the block reaches its saved stop X in the hero's facing
                    // direction. The hero is then placed overlapping the block's edge by 1 px and
                    // released.
                    if (!GameState.levelScene.hero.flipped && posX.intPart >= airTime || GameState.levelScene.hero.flipped && posX.intPart <= airTime) {
                        posX.setFromParts(airTime, 0);
                        state = 0;
                        velocity.setFromParts(0, 0);
                        if (GameState.levelScene.hero.state != 13) {
                            GameState.levelScene.hero.startWalk();
                            GameState.levelScene.hero.setIdleFrames();
                            GameState.levelScene.hero.phase = 0;
                            if (GameState.levelScene.hero.flipped) {
                                GameState.levelScene.hero.posX.setFromParts(posX.intPart + width - 1, 0);
                            } else {
                                GameState.levelScene.hero.posX.setFromParts(posX.intPart - GameState.levelScene.hero.width + 1, 0);
                            }
                        }
                        // With no floor under either column at the new spot, the block drops in
                        // phase 0. The hero stays locked until the landing code in advance
                        // releases it.
                        if (!GameState.levelScene.isWalkable(posX.intPart / 16, posY.intPart / 16 + 2) && !GameState.levelScene.isWalkable(posX.intPart / 16 + 1, posY.intPart / 16 + 2)) {
                            phase = 0;
                            GameState.levelScene.hero.state = 14;
                            return;
                        }
                        markBlockCells(posX.intPart, posY.intPart);
                        return;
                    }
                    if (GameState.levelScene.hero.state != 13) {
                        if (GameState.levelScene.hero.flipped) {
                            GameState.levelScene.hero.posX.setFromParts(posX.intPart + width - 1, 0);
                            return;
                        }
                        GameState.levelScene.hero.posX.setFromParts(posX.intPart - GameState.levelScene.hero.width + 1, 0);
                        return;
                    }
                }

                return;
            case 23:
                // The vehicle's two side pieces alternate with frameIndex.
                placeSprite(body, posX.intPart + 26, posY.intPart - 4);
                body.setFrame(frameIndex % 2);
                placeSprite(attachment, posX.intPart - 5, posY.intPart + 3);
                attachment.setFrame(frameIndex % 2);
                switch (state) {
                    case 0:
                        frameIndex = 0;
                        frameElapsed = 0;
                        if (stateTimer > 500) {
                            active = true;
                            stateTimer = 500;
                        }
                        return;
                    case 1:
                        // While ridden, the frame follows distance and changes every 15 px through
                        // four frames, and collisions stay off. Once parked, active returns after
                        // 500 ms, and stateTimer is held at that value.
                        frameIndex = posX.intPart / 15 % 4;
                        frameElapsed = 0;
                        active = false;
                        return;
                }
                return;
            case 50:
            case 51:
            case 52:
                setPosition(posX.intPart, posY.intPart + 8);
                placeSprite(body, posX.intPart, posY.intPart);
                placeSprite(attachment, posX.intPart, posY.intPart + 16);
                return;
            case 53:
                if (stunTimer > 0) {
                    setVisible(!isVisible());
                } else {
                    setVisible(true);
                }

                // While the view is locked, type 53 becomes kind 0 and turns at the view edges.
                // Within 10 px of an edge it is moved 15 px inside and walks back.
                if (GameState.levelScene.scrollFrozen) {
                    kind = 0;
                    if (posX.intPart + width + 10 > GameState.levelScene.viewX + GameState.screen.screenWidth) {
                        posX.intPart = GameState.levelScene.viewX + GameState.screen.screenWidth - width - 15;
                        setFlipped(false);
                        startWalk();

                    } else if (posX.intPart - 10 < GameState.levelScene.viewX) {
                        posX.intPart = GameState.levelScene.viewX + 15;
                        setFlipped(true);
                        startWalk();

                    }
                }
                setPosition(posX.intPart, posY.intPart + 16);
                placeSprite(body, posX.intPart, posY.intPart);
                switch (state) {
                    case 0:
                        if (!GameState.levelScene.scriptRunning) {
                            // Every 1.8 s in a locked view, or 2.5 s otherwise, type 53 attacks.
                            // It shoots when flipped with the hero to its left, or unflipped with
                            // the hero to its right, and throws in the other two cases.
                            if (stateTimer > (GameState.levelScene.scrollFrozen ? 1800 : 2500)) {
                                stateTimer = 0;
                                if (GameState.levelScene.hero.posX.intPart < posX.intPart) {
                                    if (flipped) {
                                        startShooting();
                                        return;
                                    }
                                    startThrowing();
                                    return;
                                }
                                if (flipped) {
                                    startThrowing();
                                    return;
                                }
                                startShooting();
                                return;
                            }
                            if (!GameState.levelScene.scrollFrozen) {
                                // Outside a locked view it chases the hero. It dashes when posX -
                                // 80 < hero x, walks when posX - 120 > hero x, idles when more
                                // than a screen width ahead, and a stopped one walks again once
                                // posX - screenWidth + 80 < hero x.
                                if (grounded && velocity.value < GameState.dashSpeed.value && posX.intPart - 80 < GameState.levelScene.hero.posX.intPart) {
                                    velocity.assign(GameState.dashSpeed);
                                    return;
                                }
                                if (grounded && velocity.value > GameState.heroWalkSpeed.value && posX.intPart - 120 > GameState.levelScene.hero.posX.intPart) {
                                    startWalk();
                                    return;
                                }
                                if (grounded && posX.intPart - GameState.screen.screenWidth > GameState.levelScene.hero.posX.intPart) {
                                    setIdleFrames();
                                    return;
                                }
                                if (velocity.value == 0L && posX.intPart - GameState.screen.screenWidth + 80 < GameState.levelScene.hero.posX.intPart) {
                                    startWalk();
                                    return;
                                }
                            }
                        }
                        return;
                    case 7:
                        // stunTimer counts down while stateTimer counts up. With the 3000 ms stun
                        // from takeHit this test passes after about 750 ms, when 750 > 2250 / 3.
                        if (stateTimer > stunTimer / 3) {
                            startWalk();
                            stateTimer = 0;
                            return;
                        }
                        break;
                    case 8:
                        if (stateTimer < 700) {
                            body.setFrame(2);
                            return;
                        }
                        if (stateTimer < 1000) {
                            stateTimer = 1000;
                            Actor shot = new Actor((byte) 4);
                            shot.kind = 0;
                            GameState.levelScene.addSprite(shot);
                            shot.velocity.assign(GameState.shotSpeed);
                            if (flipped) {
                                shot.velocity.setFromParts(0, -(int) shot.velocity.value);
                            }
                            shot.impulse.setFromParts(0, 0);
                            shot.posX.setFromParts(posX.intPart + 5, 0);
                            shot.posY.setFromParts(posY.intPart + 8, 0);
                            return;
                        }
                        if (stateTimer < 1300) {
                            body.setFrame(3);
                            return;
                        }
                        startWalk();
                        return;
                    case 2:
                        // Throw: wind up until 700 ms, then spawn one type 17 at this position
                        // between 700 and 1000, where stateTimer jumps to 1000. Walk on after
                        // 1300.
                        if (stateTimer < 700) {
                            body.setFrame(4);
                            return;
                        }
                        if (stateTimer < 1000) {
                            body.setFrame(0);
                            stateTimer = 1000;
                            Actor thrown = new Actor((byte) 17);
                            if (flipped) {
                                thrown.setFlipped(true);
                            }
                            GameState.levelScene.addSprite(thrown);
                            thrown.posX.assign(posX);
                            thrown.posY.assign(posY);
                            thrown.startWalk();

                            return;
                        }
                        if (stateTimer < 1300) {
                            body.setFrame(0);
                            return;
                        }
                        startWalk();
                        return;
                    case 13:
                        if (frameIndex == 1) {
                            removeFromLayers();
                            return;
                        }
                        break;
                }
                return;
            case 54:
                setPosition(posX.intPart, posY.intPart + 16);
                placeSprite(body, posX.intPart, posY.intPart);
                return;
            case 56:
                setPosition(posX.intPart, posY.intPart);
                placeSprite(body, posX.intPart, posY.intPart - 16);
                return;
            case 55:
                setPosition(posX.intPart, posY.intPart + 16);
                placeSprite(body, posX.intPart, posY.intPart);
                switch (state) {
                    case 0:
                        body.setFrame(0);
                        // Type 55 waits while a script runs or while it is inactive; once active
                        // it is forced to flipped.
                        if (GameState.levelScene.scriptRunning || !active) {
                            return;
                        }
                        if (!flipped) {
                            setFlipped(true);
                        }

                        if (GameState.levelScene.cameraSnap) {
                            setIdleFrames();
                            return;
                        }
                        if (!grounded) {
                            return;
                        }
                        // It idles when the hero is less than 64 px to its right, or to its left.
                        // It starts walking when the hero, or the hero's carrier, moves in the
                        // positive direction.
                        if (GameState.levelScene.hero.posX.intPart - 64 < posX.intPart) {
                            setIdleFrames();
                        } else if ((GameState.levelScene.hero.velocity.value > 0L || GameState.levelScene.hero.target != null && GameState.levelScene.hero.target.velocity.value > 0L) && velocity.value == 0L) {
                            startWalk();
                        }
                        // Once stateTimer passes 2.5 s it rolls on every tick. Within 64 px it
                        // throws with chance 4 in 10; within 96 px it shoots with chance 2 in 10.
                        if (stateTimer > 2500) {
                            System.out.println(GameState.levelScene.hero.posX.intPart - posX.intPart);
                            if (GameState.levelScene.hero.posX.intPart - posX.intPart < 64) {
                                if (Math.abs(GameState.levelScene.random.nextInt()) % 10 > 5) {
                                    startThrowing();
                                }
                                return;
                            }
                            if (GameState.levelScene.hero.posX.intPart - posX.intPart < 96 && Math.abs(GameState.levelScene.random.nextInt()) % 10 > 7) {
                                startShooting();
                            }
                            return;
                        }
                        return;
                    case 8:
                        if (stateTimer < 700) {
                            body.setFrame(2);
                            return;
                        }
                        if (stateTimer < 1000) {
                            stateTimer = 1000;
                            Actor shot = new Actor((byte) 4);
                            shot.kind = 0;
                            GameState.levelScene.addSprite(shot);
                            shot.velocity.assign(GameState.shotSpeed);
                            // Type 55 negates the shot speed when not flipped, the opposite of
                            // type 53.
                            if (!flipped) {
                                shot.velocity.setFromParts(0, -(int) shot.velocity.value);
                            }
                            shot.impulse.setFromParts(0, 0);
                            shot.posX.setFromParts(posX.intPart + 5, 0);
                            shot.posY.setFromParts(posY.intPart + 8, 0);
                            return;
                        }
                        state = 0;
                        return;
                    case 2:
                        if (stateTimer < 700) {
                            body.setFrame(1);
                            return;
                        }
                        if (stateTimer < 1000) {
                            body.setFrame(0);
                            stateTimer = 1000;
                            Actor thrown = new Actor((byte) 17);
                            if (flipped) {
                                thrown.setFlipped(true);
                            }
                            GameState.levelScene.addSprite(thrown);
                            thrown.posX.assign(posX);
                            thrown.posY.assign(posY);
                            thrown.startWalk();
                            return;
                        }
                        state = 0;
                        return;
                }
                return;

        }
    }

    /**
     * Tile column of a point across the actor: n 0 is the left edge, 1 the middle and 2 the right
     * edge. Example: posX 100 and width 24 give columns 6, 7 and 7.
     */
    private int tileXAt(int n) {
        return (posX.intPart + width / 2 * n) / 16;
    }

    /**
     * Tile row of the top (n 0), middle (1) or bottom edge (2) of the actor.
     */
    private int tileYAt(int n) {
        return (posY.intPart + height / 2 * n) / 16;
    }

    /**
     * Returns '.' outside the map. The x term is width*x/2, not width/2*x as in tileXAt, so odd
     * widths round differently: width 11 with x 2 gives 11 here and 10 there.
     */
    private char tileAt(int x, int y) {
        int tileX = (posX.intPart + width * x / 2) / 16;
        int tileY = (posY.intPart + height / 2 * y) / 16;
        if (tileX < 0 || tileX >= GameState.levelScene.mapWidth || tileY < 0 || tileY >= GameState.levelScene.mapHeight) {
            return '.';
        }
        return GameState.levelScene.mapCells[tileX][tileY];
    }

    /**
     * Reaching a map's marker cell unlocks one skill per listed map, or sets doubleJumpUnlocked,
     * and shows its message. Other maps show a null message.
     */
    private static void unlockMarkerSkill() {
        String label = null;
        if (GameState.startMap.equals("map0_06")) {
            GameState.skillEnabled[1] = true;
            label = GameState.messageA;
        } else if (GameState.startMap.equals("map6_06")) {
            GameState.skillEnabled[0] = true;
            label = GameState.messageB;
        } else if (GameState.startMap.equals("map0_07")) {
            GameState.skillEnabled[3] = true;
            label = GameState.messageC;
        } else if (GameState.startMap.equals("map4_06")) {
            GameState.skillEnabled[2] = true;
            label = GameState.messageD;
        } else if (GameState.startMap.equals("map3_06")) {
            GameState.doubleJumpUnlocked = true;
            label = GameState.messageE;
        }
        GameState.levelScene.setMessage(label);
    }

    /**
     * Burn contact deals 1 damage through the normal hit path, with the spark at the hero's right
     * edge halfway down.
     */
    private void burn() {
        GameState.tileX = posX.intPart + width;
        GameState.tileY = posY.intPart + height / 2;
        GameState.hitDamage = 1;
        takeHit();
    }

    /**
     * Defeats the actor outright, whatever hp remains.
     */
    private void touchHazard() {
        onDefeated();
    }

    /**
     * Capped at maxHp; the notice is shown even at full health.
     */
    private void gainHp() {
        if (hp < GameState.levelScene.maxHp) {
            hp = hp + 1;
        }
        GameState.levelScene.showNotice(1);
    }

    /**
     * Lowercase cells become '-' and others '.', matching how markBlockCells clears 'V' to '.' and
     * 'v' to '-'.
     */
    private static void clearPickupCell(int x, int y) {
        char cCh;
        if (Character.isLowerCase(GameState.levelScene.mapCells[x][y])) {
            cCh = '-';
        } else {
            cCh = '.';
        }
        GameState.levelScene.mapCells[x][y] = cCh;
    }

    /**
     * One simulation tick of dt ms. The order matters: timers and frames first, then updateAI,
     * movement by phase, hero tile triggers, updateAnimation and finally checkCollisions, so hits
     * use this tick's positions.
     */
    public final void advance(int dt) {
        stateTimer += dt;
        // Keeps stateTimer bounded: 100010 becomes 50010, which is still above every threshold the
        // actions use.
        if (stateTimer > 100000) {
            stateTimer -= 50000;
        }
        // stunTimer never goes below 0, so other code can test it against 0.
        if (stunTimer >= dt) {
            stunTimer -= dt;
        } else {
            stunTimer = 0;
        }
        frameElapsed += dt; // 增加当前帧的经过时间
        // Example: durations 100, 100, 100 at frameIndex 0 with 90 ms elapsed and dt 150. Elapsed
        // becomes 240 with overshoot 140; frame 1 takes 100, and the remaining 40 fits frame 2.
        // The result is frameIndex 2 with 40 ms elapsed.
        frameRemaining = frameElapsed - frameDuration[frameIndex];
        // 循环处理帧切换（可能一次切换多帧）
        while (frameRemaining > 0) {
            frameIndex = (frameIndex + 1) % frameCount;
            if (frameRemaining > frameDuration[frameIndex]) {
                frameRemaining -= frameDuration[frameIndex];
            } else {
                frameElapsed = frameRemaining;
                frameRemaining = 0;
            }
        }
        setFrame(frameIndex); // 设置当前帧
        // updateAI may replace the frame data or remove the actor, and movement below still runs
        // this tick.
        updateAI();
        // tmpVelocity is shared scratch, reused for each product below.
        GameState.tmpVelocity.assign(velocity);
        GameState.tmpVelocity.scale(dt);
        posX.add(GameState.tmpVelocity);
        if (phase == 1) {
            GameState.tmpVelocity.assign(impulse);
            GameState.tmpVelocity.scale(dt);
            posY.add(GameState.tmpVelocity);
            // The hanging platform turns around when the cell ahead on its '%' row holds anything
            // other than '%'.
            if (type == 19) {
                if (velocity.value > 0L) {
                    if (GameState.levelScene.mapCells[posX.intPart / 16 + 1][(posY.intPart + drawOffsetY) / 16] != '%') {
                        velocity.setFromParts(0, (int) -velocity.value);
                    }
                } else if (GameState.levelScene.mapCells[(posX.intPart - 1) / 16][(posY.intPart + drawOffsetY) / 16] != '%') {
                    velocity.setFromParts(0, (int) -velocity.value);
                }
            } else if (type == 23) {
                // The vehicle stops at the edge of walkable ground, probing 4 px in from its
                // leading side, one pixel below its bottom. Example: moving right with posX 100
                // and width 40, it probes column 8; without floor there, posX snaps to 8*16 - 40 +
                // 4 = 92.
                if (velocity.value <= 0L) {
                    if (velocity.value < 0L && !GameState.levelScene.isWalkable((posX.intPart + 4) / 16, (posY.intPart + height + 1) / 16)) {
                        velocity.setFromParts(0, 0);
                        posX.setFromParts(((posX.intPart + 4) / 16 + 1) * 16 - 4, 0);
                    }
                } else if (!GameState.levelScene.isWalkable((posX.intPart + width - 4) / 16, (posY.intPart + height + 1) / 16)) {
                    velocity.setFromParts(0, 0);
                    posX.setFromParts((posX.intPart + width - 4) / 16 * 16 - width + 4, 0);
                }
            } else if (type == 18) {
                // When the camera follows a type other than the hero's, the moving platform is
                // kept inside the view.
                if (GameState.levelScene.cameraTarget.type != 0 && velocity.value != 0L) {
                    if (posX.intPart < GameState.levelScene.viewX) {
                        stopHorizontal();
                        posX.setFromParts(GameState.levelScene.viewX, 0);
                    }
                    if ((posX.intPart - GameState.levelScene.viewX + width) > GameState.screen.screenWidth) {
                        stopHorizontal();
                        posX.setFromParts(GameState.levelScene.viewX + GameState.screen.screenWidth - width, 0);
                    }
                }
                // Speed is clamped to plus or minus dashSpeed.
                if (velocity.value > GameState.dashSpeed.value) {
                    velocity.assign(GameState.dashSpeed);
                } else if (velocity.value < -GameState.dashSpeed.value) {
                    velocity.setFromParts(0, (int) -GameState.dashSpeed.value);
                }
                if (state == 1) {
                    // In state 1 it slows toward zero by dt/3 fractional units per tick; integer
                    // division means a dt below 3 slows nothing. It stops below 20, and a walkable
                    // cell ahead stops it flush against that tile.
                    if (velocity.value < 20L && velocity.value > -20L) {
                        stopHorizontal();
                    } else {
                        GameState.tmpVelocity.setFromParts(0, 1);
                        if (velocity.value > 0) {
                            GameState.tmpVelocity.scale(-dt / 3);
                        } else {
                            GameState.tmpVelocity.scale(dt / 3);
                        }

                        velocity.add(GameState.tmpVelocity);
                    }
                    if (velocity.value > 0L) {
                        if (GameState.levelScene.isWalkable((posX.intPart + width) / 16, posY.intPart / 16)) {
                            stopHorizontal();
                            posX.setFromParts((posX.intPart + width) / 16 * 16 - width, 0);
                        }
                    } else {
                        if (GameState.levelScene.isWalkable(posX.intPart / 16, posY.intPart / 16)) {
                            stopHorizontal();
                            posX.setFromParts((posX.intPart / 16 + 1) * 16, 0);
                        }
                    }
                }
            }
        } else if (phase == 0) {
            // The airborne Y is recomputed in closed form each tick from the jump origin: jumpStartY
            // + impulse*t + gravity*5000*t*t, with t = airTime in ms. It is not integrated
            // step by step, so jumpStartY and airTime must be reset together (leaveGround does
            // this) before any new jump or fall.
            if (!grounded) {
                // lastY keeps the previous tick's Y. The landing scan below starts from the old
                // bottom edge so that a fast fall cannot tunnel through a floor tile.
                lastY.assign(posY);
                posY.assign(jumpStartY);
                GameState.tmpVelocity.assign(impulse);
                GameState.tmpVelocity.scale(airTime);
                posY.add(GameState.tmpVelocity);
                GameState.tmpVelocity.assign(GameState.gravity);
                GameState.tmpScale.setFromParts(0, 5000);
                GameState.tmpVelocity.multiply(GameState.tmpScale);
                GameState.tmpVelocity.scale(airTime * airTime);
                posY.add(GameState.tmpVelocity);
                // airTime grows after the position is computed, so the first tick of a jump leaves
                // Y at jumpStartY.
                airTime += dt;
                // The landing scan waits 100 ms so a jump is not caught by the floor it leaves; a
                // stunned actor is checked at once.
                if (airTime > 100 || state == 7) {
                    int headX = tileXAt(0);
                    int footX = tileXAt(2);
                    int headY = tileYAt(2);

                    // Scan downward from lastY bottom to find first blocking tile
                    for (int footY = (lastY.intPart + height) / 16 + 1; footY <= headY; footY++) {
                        if (footY >= 0 && footY < GameState.levelScene.mapHeight
                                && (GameState.levelScene.isWalkable(headX, footY) || GameState.levelScene.isWalkable(footX, footY))) {
                            // The feet snap to the top of the first solid row found.
                            posY.setFromParts(footY * 16 - height, 0);
                            switch (type) {
                                case 0:
                                    // A hero who died in the air keeps its death frames after
                                    // landing.
                                    if (state == 7) {
                                        startWalk();
                                    } else if (state == 13) {
                                        startWalk();
                                        setIdleFrames();
                                        state = 13;
                                        body.setVisible(false);
                                        attachment.setVisible(false);
                                        velocity.setFromParts(0, 0);
                                        setFrameData(GameState.levelScene.deathFrames, GameState.levelScene.deathDurations);
                                    } else {
                                        startWalk();
                                    }
                                    break;
                                case 1:
                                    if (state == 13) {
                                        setImage(GameState.levelScene.overlayImage, 24, 32);
                                        width = 24;
                                        height = 32;
                                        setFrameData(GameState.levelScene.soldierCorpseFrames, GameState.levelScene.soldierCorpseDurations);
                                        velocity.setFromParts(0, 0);
                                        grounded = true;
                                    } else {
                                        startWalk();
                                    }
                                    break;
                                case 2:
                                    if (state == 13) {
                                        setFrameData(GameState.levelScene.crawlerCorpseFrames, GameState.levelScene.crawlerCorpseDurations);
                                        velocity.setFromParts(0, 0);
                                        grounded = true;
                                    } else {
                                        startWalk();
                                    }
                                    break;
                                case 3:
                                    explode();
                                    break;
                                // These types do not land: Y is snapped but grounded stays false,
                                // so the next tick recomputes Y from the arc.
                                case 4:
                                case 5:
                                case 10:
                                case 13:
                                    break;
                                case 22:
                                    // A fallen block lands, marks its cells again, returns to
                                    // phase 1 and releases the hero.
                                    markBlockCells(posX.intPart, posY.intPart);
                                    startWalk();
                                    phase = 1;
                                    GameState.levelScene.hero.startWalk();
                                    GameState.levelScene.hero.setIdleFrames();
                                    break;
                                default:
                                    startWalk();
                                    break;
                            }
                            break;
                        }
                    }
                }

            } else {
                int headX = tileXAt(0);
                int footX = tileXAt(2);
                int footY = tileYAt(2);
                // A standing actor begins to fall when neither foot column has walkable floor in
                // the foot row. Probes outside the map skip the check.
                if (footY >= 0 && footY < GameState.levelScene.mapHeight && footX >= 0 && footX < GameState.levelScene.mapWidth && headX >= 0 && headX < GameState.levelScene.mapWidth
                        && !GameState.levelScene.isWalkable(footX, footY) && !GameState.levelScene.isWalkable(headX, footY)) {
                    startFall();
                }
            }
            if (this.type == 53 || this.type == 55) {
                boolean tileHandled = false;
                // Only column 0 is examined. Each trigger cell is rewritten to '-' and queued with
                // queueTile, so it fires once. '<' drops with chance 1 in 2, '>' jumps with spring
                // speeds, and '^' jumps.
                for (int column = 0; column < 1 && !tileHandled; column++) {
                    GameState.nearbyCells[column] = tileAt(column, 2);
                    switch (GameState.nearbyCells[column]) {
                        case '<':
                            GameState.levelScene.queueTile('<', tileXAt(column), tileYAt(2));
                            if (Math.abs(GameState.levelScene.random.nextInt()) % 2 > 0) {
                                dropDown();
                            }
                            GameState.levelScene.mapCells[tileXAt(column)][tileYAt(2)] = '-';
                            break;
                        case '>':
                            GameState.levelScene.queueTile('>', tileXAt(column), tileYAt(2));
                            jump();
                            GameState.levelScene.mapCells[tileXAt(column)][tileYAt(2)] = '-';
                            // The spring values replace the jump impulse and add a push to
                            // velocity.
                            impulse.assign(GameState.springVelocity);
                            velocity.add(GameState.springPush);
                            break;
                        case '^':
                            jump();
                            GameState.levelScene.queueTile('^', tileXAt(column), tileYAt(2));
                            GameState.levelScene.mapCells[tileXAt(column)][tileYAt(2)] = '-';
                            break;
                        default:
                            continue;
                    }
                    tileHandled = true;
                }
            }
        } else {
            // Phase 3: X follows the carrier plus the offset held in impulse.intPart.
            posX.setFromParts(target.posX.intPart + impulse.intPart, 0);
        }
        // Hero-only triggers, skipped while stunTimer runs after a hit.
        if (type == 0 && stunTimer == 0) {
            int column = tileXAt(1);
            if (column < GameState.levelScene.mapWidth) {
                // Row 0 holds one-shot triggers: 'C' starts a script, and 'X' locks the view and
                // starts a spawn wave. Each is cleared to '.' and queued.
                switch (GameState.levelScene.mapCells[column][0]) {
                    case 'C':
                        GameState.levelScene.mapCells[column][0] = '.';
                        LevelScene.startScript(column, GameState.levelScene.mapHeight - 1);
                        GameState.levelScene.queueTile('C', column, 0);
                        break;
                    case 'X':
                        GameState.levelScene.mapCells[column][0] = '.';
                        GameState.levelScene.scrollFrozen = true;
                        GameState.levelScene.triggerSpawnWave();
                        GameState.levelScene.queueTile('X', column, 0);
                        break;
                    default:
                        break;
                }
            }

            // Only entries 1 and 4 of nearbyCells (middle column, rows 0 and 1) are refreshed here.
            // The other entries keep whatever was last written, including index 0 from the type
            // 53/55 spring check.
            for (int pass = 1; pass < 2; ++pass) {
                for (int row = 0; row < 2; ++row) {
                    GameState.nearbyCells[row * 3 + 1] = Character.toUpperCase(tileAt(1, row));
                }
            }
            // While crouching on frames 0 and 1, the scan starts at index 3 and skips the top row.
            int start = state == 1 && frameIndex <= 1 ? 3 : 0;
            for (int i = start; i < 9; ++i) {
                int cellX;
                int cellY;
                switch (GameState.nearbyCells[i]) {
                    case '@':
                        // nearbyCells is a 3x3 grid: i % 3 is the column index passed to tileXAt
                        // and i / 3 is the row index passed to tileYAt.
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        // '@' clears its cell, unlocks the skill for the current map through
                        // unlockMarkerSkill and fills energy to 99.
                        if (cellX >= 0 && cellX < GameState.levelScene.mapWidth && cellY >= 0 && cellY < GameState.levelScene.mapHeight) {
                            GameState.levelScene.setTile(GameState.levelScene.frontLayers, cellX, cellY, 0);
                            clearPickupCell(cellX, cellY);
                            GameState.levelScene.queueTile('@', cellX, cellY);
                            unlockMarkerSkill();
                            GameState.levelScene.energy = 99;
                        }
                        break;
                    // The checkpoint saves only when the hero is grounded, and it resets
                    // queuedCount.
                    case 'B':
                        if (!grounded) {
                            break;
                        }
                        clearPickupCell(tileXAt(i % 3), tileYAt(i / 3));
                        GameState.levelScene.saveGame(true);
                        GameState.levelScene.queuedCount = 0;
                        GameState.levelScene.checkpointReached = true;
                        break;
                    // With floor under it, 'F' burns a grounded, non-riding hero only when its row
                    // is below the hero's top row. An 'F' with no floor under it burns on any
                    // contact.
                    case 'F':
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3) + 1;
                        if (GameState.levelScene.isWalkable(cellX, cellY)) {
                            if (grounded && cellY - 1 > posY.intPart / 16 && phase != 3) {
                                burn();
                            }
                            break;
                        }
                        burn();
                        break;
                    // 'H' heals one point through gainHp and puts a dust puff at the hero's right
                    // edge.
                    case 'H':
                        Actor dust = new Actor((byte) 8);
                        dust.posX.setFromParts(posX.intPart + width, 0);
                        dust.posY.setFromParts(posY.intPart + height / 2, 0);
                        GameState.levelScene.addSprite(dust);

                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        if (cellX >= 0 && cellX < GameState.levelScene.mapWidth && cellY >= 0 && cellY < GameState.levelScene.mapHeight) {
                            GameState.levelScene.setTile(GameState.levelScene.frontLayers, cellX, cellY, 0);
                            clearPickupCell(cellX, cellY);
                            GameState.levelScene.queueTile('H', cellX, cellY);
                            gainHp();
                        }
                        break;
                    // 'K' and 'N' give 3 shots or 2 grenades, and are cleared and queued like the
                    // other pickups.
                    case 'K':
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        GameState.levelScene.shotAmmo += 3;
                        GameState.levelScene.setTile(GameState.levelScene.frontLayers, cellX, cellY, 0);
                        clearPickupCell(cellX, cellY);
                        GameState.levelScene.queueTile('K', cellX, cellY);
                        break;
                    case 'N':
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        GameState.levelScene.grenadeAmmo += 2;
                        GameState.levelScene.setTile(GameState.levelScene.frontLayers, cellX, cellY, 0);
                        clearPickupCell(cellX, cellY);
                        GameState.levelScene.queueTile('N', cellX, cellY);
                        break;
                    // 'V' defeats a grounded, non-riding hero when its row is below the hero's top
                    // row.
                    case 'V':
                        cellY = tileYAt(i / 3);
                        if (grounded && cellY > posY.intPart / 16 && phase != 3) {
                            touchHazard();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        updateAnimation();
        switch (type) {
            case 0:
                // Falling out of the playfield defeats the hero, and phase 1 with zero impulse
                // stops the arc.
                if (posY.intPart > GameState.playfieldHeight) {
                    phase = 1;
                    impulse.setFromParts(0, 0);
                    onDefeated();
                }
                break;
        }
        // Collisions run last so they see this tick's final position.
        checkCollisions();
    }

    /**
     * Writes this attacker's hit into shared GameState fields. The hero deals 2 and sets knockback
     * only in attack states 2/11, 3 and 4, leaving older knockback otherwise. Contact types set a
     * negative code and hitTarget, and types not listed leave hitDamage unchanged.
     */
    private void prepareHit() {
        int damage;
        switch (type) {
            case 0: {
                GameState.hitDamage = 2;
                int knockY;
                switch (state) {
                    case 2:
                    case 11:
                        GameState.knockbackX = flipped ? -900 : 900;
                        knockY = -700;
                        break;
                    case 3:
                        GameState.knockbackX = flipped ? 500 : -500;
                        knockY = -1400;
                        break;
                    case 4:
                        GameState.knockbackX = flipped ? 500 : -500;
                        knockY = 1400;
                        break;
                    default:
                        return;
                }
                GameState.knockbackY = knockY;
                return;
            }
            case 1:
                GameState.hitDamage = 2;
                GameState.knockbackX = -10;
                return;
            case 2:
                GameState.hitDamage = 2;
                GameState.knockbackX = -10;
                return;
            case 4:
                GameState.hitDamage = 1;
                // A shot pushes its victim by the int parts of its own velocity and impulse.
                GameState.knockbackX = velocity.intPart;
                GameState.knockbackY = impulse.intPart;
                return;
            case 5:
            case 10:
                GameState.hitDamage = 1;
                return;
            case 6:
                GameState.hitDamage = 3;
                return;
            case 13:
                GameState.hitDamage = 1;
                return;
            case 14:
                GameState.hitDamage = 0;
                return;
            case 17:
                GameState.hitDamage = 2;
                return;
            case 18:
            case 19:
            case 20:
                damage = -1;
                break;
            case 21:
            case 22:
                damage = -2;
                break;
            case 23:
                damage = -3;
                break;
            case 55:
                GameState.hitDamage = 2;
                return;
            default:
                return;
        }
        GameState.hitDamage = damage;
        GameState.levelScene.hitTarget = this;
    }

    /**
     * prepareHit runs first so that GameState.hitDamage and GameState.hitTarget describe this actor.
     * GameState.tileX/tileY are set to the midpoint between the hit box centre and the other actor's
     * centre, even when there is no overlap. Callers use that point to place hit effects.
     */
    private boolean overlaps(Actor other) {
        prepareHit();
        if (flipped) {
            // Flipped boxes run leftward from the right edge: posX 100, width 24, hitOffsetX 0 and
            // hitWidth 48 span x 76 to 124.
            GameState.tileX = (posX.intPart + width - hitOffsetX - hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
            GameState.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
            return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                    && posX.intPart + width - hitOffsetX >= other.posX.intPart && posX.intPart + width - hitOffsetX - hitWidth < other.posX.intPart + other.width;
        }
        GameState.tileX = (posX.intPart + hitOffsetX + hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
        GameState.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
        return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                && posX.intPart + hitOffsetX + hitWidth >= other.posX.intPart && posX.intPart + hitOffsetX < other.posX.intPart + other.width;
    }

    // 目标蹲下时只检测其下半身
    private boolean overlapsBody(Actor other) {
        // Targets in states 1, 11 and 12 count only from their middle down: for a 32 px target at
        // posY 100, the box must reach y 116.
        if (other.state != 1 && other.state != 11 && other.state != 12) {
            return overlaps(other);
        }
        prepareHit();
        if (flipped) {
            GameState.tileX = (posX.intPart + width - hitOffsetX - hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
            GameState.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
            return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart + other.height / 2 && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                    && posX.intPart + width - hitOffsetX >= other.posX.intPart && posX.intPart + width - hitOffsetX - hitWidth < other.posX.intPart + other.width;
        }
        GameState.tileX = (posX.intPart + hitOffsetX + hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
        GameState.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
        return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart + other.height / 2 && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                && posX.intPart + hitOffsetX + hitWidth >= other.posX.intPart && posX.intPart + hitOffsetX < other.posX.intPart + other.width;
    }

    private void checkCollisions() {
        // Only active actors of kinds 0, 1, 2, 4 and 5 test anything. Each hit is applied right
        // after its test, while GameState still holds this actor's values.
        if (kind == 3) {
            return;
        }
        if (!active) {
            return;
        }
        switch (kind) {
            case 0:
            case 5:
                // Kinds 0 and 5 test only the hero, and only while it is not stunned. A type 13
                // that hits switches to its hit frames and state 7 until updateAI restores it on
                // frame 1.
                if (GameState.levelScene.hero.stunTimer == 0 && overlapsBody(GameState.levelScene.hero)) {
                    GameState.levelScene.hero.takeHit();
                    if (type == 13) {
                        setFrameData(GameState.levelScene.flyerHitFrames, GameState.levelScene.flyerDurations);
                        state = 7;
                        return;
                    }
                }
                break;
            case 1:
            case 4:
                for (Actor other = GameState.levelScene.spriteHead; other != null; other = other.next) {
                    if (other.kind == 0 && other.stunTimer <= 0) {
                        if (other.type == 1) {
                            if (overlapsBody(other)) {
                                // A shot against a soldier with auxSprite frame 0 is blocked when
                                // the soldier crouches or the hit point is in its top 16 px.
                                // Damage 0 makes takeHit show only dust, and the shot becomes kind
                                // 3, starts falling and moves back at half speed.
                                if (type == 4 && other.auxSprite.getFrame() == 0 && (other.state == 1 || GameState.tileY < other.posY.intPart + 16)) {
                                    GameState.hitDamage = 0;
                                    kind = 3;
                                    phase = 0;
                                    velocity.setFromParts(0, (int) -velocity.value / 2);
                                }
                                other.takeHit();
                            }
                        } else if (overlaps(other)) {
                            other.takeHit();
                        }
                    }
                }
                return;
            case 2:
                for (Actor other = GameState.levelScene.spriteHead; other != null; other = other.next) {
                    // Kind 2 hits unstunned kinds 0 and 1; type 18 hits stunned ones as well.
                    if (other.kind <= 1 && (other.kind == 1 || other.kind == 0) && (other.stunTimer <= 0 || type == 18) && overlaps(other)) {
                        if (type == 6) {
                            // An explosion pushes away from the hit point, keeping only the sign
                            // of each offset, times 800 sideways and 2300 vertically. Example: a
                            // target centre 10 px to the right gives knockbackX 800.
                            GameState.knockbackX = other.posX.intPart + other.width / 2 - GameState.tileX;
                            GameState.knockbackY = other.posY.intPart + other.height / 2 - GameState.tileY;
                            if (GameState.knockbackX != 0) {
                                GameState.knockbackX = GameState.knockbackX / Math.abs(GameState.knockbackX) * 800;
                            }
                            if (GameState.knockbackY != 0) {
                                GameState.knockbackY = GameState.knockbackY / Math.abs(GameState.knockbackY) * 2300;
                            }
                        }
                        other.takeHit();
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Picks the closest kind 0 enemy no more than 128 px past the hero's right edge and sets
     * facing from their vertical relation. The walk starts at spriteHead.next, so spriteHead
     * itself is never a candidate, and spriteHead must not be null.
     */
    public final Actor findNearestEnemy() {
        facing = 0;
        int best = Integer.MAX_VALUE;
        Actor nearest = null;
        Actor candidate;
        for (Actor node = GameState.levelScene.spriteHead; (candidate = node.next) != null; node = candidate) {
            int dx;
            if ((candidate.type == 5 || candidate.type == 10 || candidate.type == 1 || candidate.type == 2 || candidate.type == 13 || candidate.type == 4 || candidate.type == 53)
                    && candidate.state != 13 && candidate.state != 7 && candidate.kind == 0
                    && (dx = candidate.getX() - (GameState.levelScene.hero.getX() + GameState.levelScene.hero.getWidth())) <= 128) {
                int dy = candidate.posY.intPart - GameState.levelScene.hero.posY.intPart;
                // Squared distance is enough for the comparison, and the factor 100 does not
                // change the order.
                int distance = (dx * dx + dy * dy) * 100;
                if (distance < best) {
                    best = distance;
                    nearest = candidate;
                }
            }
        }
        if (nearest != null) {
            int heroMiddle = GameState.levelScene.hero.posY.intPart + GameState.levelScene.hero.height / 2;
            int heroTop = GameState.levelScene.hero.posY.intPart;
            int enemyTop = nearest.posY.intPart;
            int enemyBottom = nearest.posY.intPart + nearest.height;
            int margin = nearest.height / 2;
            // A crouched soldier is measured from its middle, with a quarter-height margin.
            if (nearest.type == 1 && nearest.state == 1) {
                enemyTop = nearest.posY.intPart + nearest.height / 2;
                margin = nearest.height / 4;
            }
            // Example: a hero at posY 100 with height 32 (middle 116) and a 32 px enemy at posY 60
            // with margin 16: the enemy bottom 92 < 116 gives facing 1.
            if (enemyBottom < heroTop + margin) {
                facing = 1;
            } else if (enemyTop > heroMiddle - margin) {
                facing = 2;
            } else {
                if (heroTop + margin >= enemyBottom && heroMiddle - margin <= enemyTop) {
                    return nearest;
                }
                facing = 0;
            }
        }
        return nearest;
    }

    /**
     * Score per kill: hero 0, type 1 5, type 2 3, types 5 and 10 2, type 53 50 outside scripts and
     * 0 during them, and 1 for anything else.
     */
    private void setKillScore() {
        int rate;
        switch (type) {
            case 0:
                rate = 0;
                break;
            case 1:
                rate = 5;
                break;
            case 2:
                rate = 3;
                break;
            case 5:
            case 10:
                rate = 2;
                break;
            case 53:
                rate = GameState.levelScene.scriptRunning ? 0 : 50;
                break;
            default:
                rate = 1;
                break;
        }
        GameState.killScore = rate;
    }
}
