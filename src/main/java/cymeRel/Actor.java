package cymeRel;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

// 主角色类，包含玩家、怪物、投射物等精灵对象的逻辑
public final class Actor extends Sprite {
    public Actor target = null;
    public Actor next = null;
    public Actor owner = null;
    public int cooldown;
    public int width;
    public int height;
    public boolean active = false;
    public int stunTimer = 0;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public byte kind = 0;
    public Sprite body, attachment; // body: 身体子精灵; attachment: 武器或效果子精灵
    public Sprite auxSprite; // 第三个子精灵

    // AI type
    public byte type = 0;
    public byte state = 0;
    public byte phase = 0; // 0: affected by gravity, 1: free movement, 3: riding another actor
    public FixedPoint posX = new FixedPoint(0);
    public FixedPoint posY = new FixedPoint(0);
    public FixedPoint lastPos = new FixedPoint(0); // 下落开始时的Y坐标
    public FixedPoint impulse = new FixedPoint(0); // 垂直速度
    public FixedPoint savedPos = new FixedPoint(0);
    public int fallDistance = 0;
    public FixedPoint velocity = new FixedPoint(0);
    public int stateTimer = 0;
    public boolean grounded = true;
    public int[] frameSeq;
    public int[] frameDuration;
    public boolean flipped = false;
    public int frameCount = 0; // 帧序列总帧数
    public int frameIndex = 0; // 当前帧索引
    public int frameElapsed = 0; // 当前帧已经过的时间（ms）
    public int frameRemaining = 0;
    public int animAction = 0;
    public int animVariant = 0;
    private int drawOffsetX = 0;
    private int drawOffsetY = 0;
    public byte facing = 0;

    private Actor(Image params, int parentForm, int childFrameIdx) {
        super(params, parentForm, childFrameIdx);
    }

    // Main constructor: picks image and configures by type
    public Actor(byte type) {
        // The image and frame size given here are placeholders. Each type case below calls
        // setImage again.
        this(Game.player.overlayImage, 24, 32);

        this.type = type;
        switch (this.type) {
            case 0:
                setImage(Game.player.overlayImage, 24, 32);
                width = 24;
                height = 32;
                state = 0;
                body = new Sprite(Game.player.overlayImage, 24, 32);
                body.setFrameSequence(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 26, 27, 28});
                attachment = new Sprite(Game.player.overlayImage, 48, 32);
                attachment.setFrameSequence(new int[]{10, 11, 12, 19});
                attachment.setVisible(false);
                phase = 0;
                kind = 1;
                cooldown = Game.player.maxHp;
                posX.setFromParts(0, 0);
                posY.setFromParts(0, 0);
                break;
            case 1:
            case 24:
                setImage(Game.player.overlayImage, 24, 16);
                width = 24;
                height = 32;
                body = new Sprite(Game.player.overlayImage, 24, 32);
                body.setImage(Game.player.overlayImage, 24, 32);
                body.setFrameSequence(Game.player.dialogSprite);
                body.setVisible(true);
                animAction = 0;
                attachment = new Sprite(Game.player.overlayImage, 40, 16);
                attachment.setFrameSequence(new int[]{39, 60, 45});
                attachment.setVisible(false);

                auxSprite = new Sprite(Game.player.overlayImage, 8, 16);
                auxSprite.setFrameSequence(new int[]{200, 305, 335, 230});
                // Roughly one soldier in three starts with aux frame 0. That frame changes its
                // idle behaviour and deflects hits (see checkCollisions).
                int frameNum = Math.abs(Game.player.random.nextInt()) % 3 == 0 ? 0 : 1;
                auxSprite.setFrame(frameNum);
                auxSprite.setVisible(true);
                phase = 0;
                kind = 0;
                cooldown = 3;
                state = 0;
                active = true;
                posY.setFromParts(-16, 0);
                // Type 24 is a soldier variant that turns into type 1 after setup. It picks a
                // random pose 0 or 1 instead of the standing pose 4.
                if (this.type == 24) {
                    this.type = 1;
                    animAction = Math.abs(Game.player.random.nextInt()) % 2;
                } else {
                    animAction = 4;
                }
                // Soldiers that do not start in pose 4 have 2 hit points instead of 3.
                if (animAction != 4) {
                    cooldown--;
                }

                int r = Math.abs(Game.player.random.nextInt()) % 10;
                if (r > 5) {
                    resetState();
                } else if (r > 1) {
                    setIdleFrames();
                } else {
                    turnAround();
                }
                break;
            case 2:
                setImage(Game.player.overlayImage, 30, 16);
                width = 30;
                height = 16;

                setFrameData(Game.player.crawlerWalkFrames, Game.player.crawlerWalkDurations);

                state = 0;
                grounded = true;
                phase = 0;
                posY.setFromParts(0, 0);
                velocity.assign(Game.restVelocity);
                kind = 0;
                active = true;
                hitOffsetX = 0;
                hitOffsetY = -1;
                hitWidth = 8;
                hitHeight = 16;
                cooldown = 2;
                break;
            case 3:
                setImage(Game.player.tileset, 8, 8);
                width = 8;
                height = 8;
                setFrameData(Game.player.grenadeFrames, Game.player.grenadeDurations);
                state = 0;
                phase = 0;
                grounded = false;
                kind = 3;
                break;
            case 4:
                setImage(Game.player.tileset, 8, 8);
                width = 8;
                height = 8;
                setFrameData(Game.player.shotFrames, Game.player.shotDurations);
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
                setImage(Game.player.tileset, 16, 16);
                setFrameData(Game.player.debrisFrames, Game.player.debrisDurations);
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
                velocity.assign(Game.debrisSpeedX);
                impulse.assign(Game.debrisSpeedY);
                // The starting offset is proportional to the launch speed relative to walk speed.
                // With -256 this spreads fragments away from the spawn point in the direction of
                // their velocity.
                posX.setFromParts((int) (-256L * Game.debrisSpeedX.value / Game.heroWalkSpeed.value), 0);
                posY.setFromParts((int) (-256L * Game.debrisSpeedY.value / Game.heroWalkSpeed.value), 0);
                cooldown = 1;
                kind = 0;
                break;
            case 6:
                setImage(Game.player.tileset, 16, 16);
                width = 16;
                height = 16;
                setFrameData(Game.player.explosionFrames, Game.player.explosionDurations);
                grounded = true;
                phase = 1;
                kind = 2;
                hitOffsetX = -2;
                hitOffsetY = -2;
                hitWidth = 20;
                hitHeight = 20;
                break;
            case 7:
                setImage(Game.player.tileset, 8, 8);
                width = 8;
                height = 8;
                setFrameData(Game.player.sparkFrames, Game.player.sparkDurations);
                phase = 1;
                grounded = true;
                kind = 3;
                break;
            case 8:
                setImage(Game.player.tileset, 8, 8);
                width = 8;
                height = 8;
                setFrameData(Game.player.dustFrames, Game.player.dustDurations);
                phase = 1;
                grounded = true;
                kind = 3;
                break;
            case 10:
                setImage(Game.player.tileset, 16, 16);
                setFrameData(Game.player.shellFrames, Game.player.shellDurations);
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
                velocity.assign(Game.debrisSpeedX);
                impulse.assign(Game.debrisSpeedY);
                posX.setFromParts((int) (-184L * Game.debrisSpeedX.value / Game.heroWalkSpeed.value), 0);
                posY.setFromParts((int) (-184L * Game.debrisSpeedY.value / Game.heroWalkSpeed.value), 0);
                cooldown = 1;
                kind = 0;
                break;
            case 13:
                setImage(Game.player.tileset, 16, 8);
                setFrameData(Game.player.flyerFrames, Game.player.flyerDurations);
                width = 11;
                height = 8;
                active = true;
                hitOffsetX = 2;
                hitOffsetY = 0;
                hitWidth = 7;
                hitHeight = 7;
                kind = 0;
                cooldown = 1;
                posX.setFromParts(3, 0);
                posY.setFromParts(height, 0);
                phase = 1;
                break;
            case 14:
                setImage(Game.player.tileset, 16, 16);
                setFrameData(Game.player.mineFrames, Game.player.mineDurations);
                width = 16;
                height = 16;
                active = false;
                kind = 0;
                phase = 1;
                cooldown = 1;
                break;
            case 17:
                setImage(Game.player.overlayImage, 24, 32);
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
                setFrameData(Game.player.respawnFrames, Game.player.respawnDelays);
                cooldown = 1;
                break;
            case 18:
                setImage(Game.player.tileset, 48, 16);
                width = 48;
                height = 16;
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
                setImage(Game.player.tileset, 32, 32);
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
                int tx = Game.cursorX / 16;
                int startTileY = Game.cursorY / 16 - 1;
                int searchY = startTileY;
                // Scans upward from the row above the cursor for a '%' cell. A '%' must exist
                // above in this column, or the index goes below 0 and throws.
                while (Game.player.mapCells[tx][--searchY] != '%') {

                }
                drawOffsetX = 4;
                // drawOffsetY holds the negative pixel distance up to the anchor row. For example,
                // an anchor 3 rows above the start gives -48.
                drawOffsetY = (byte) ((searchY - startTileY) * 16);
                body = new Sprite(Game.player.tileset, 8, 16);
                body.setFrameSequence(new int[]{172});
                // The number of tiles between the anchor and the start chooses how many chain
                // segments to draw: 16-tall or 32-tall pieces, up to 64 px in total. Lengths above
                // 4 draw no chain.
                int chainLen = startTileY - searchY - 1;
                switch (chainLen) {
                    case 1:
                        attachment = new Sprite(Game.player.tileset, 8, 16);
                        attachment.setFrameSequence(new int[]{184});
                        break;
                    case 2:
                        attachment = new Sprite(Game.player.tileset, 8, 32);
                        attachment.setFrameSequence(new int[]{89});
                        break;
                    case 3:
                        attachment = new Sprite(Game.player.tileset, 8, 32);
                        attachment.setFrameSequence(new int[]{89});
                        auxSprite = new Sprite(Game.player.tileset, 8, 16);
                        auxSprite.setFrameSequence(new int[]{184});
                        break;
                    case 4:
                        attachment = new Sprite(Game.player.tileset, 8, 32);
                        attachment.setFrameSequence(new int[]{89});
                        auxSprite = new Sprite(Game.player.tileset, 8, 32);
                        auxSprite.setFrameSequence(new int[]{89});
                        break;
                    default:
                        break;
                }
                posX.setFromParts(0, 0);
                posY.setFromParts(-16, 0);
                velocity.setFromParts(0, 300);
                break;
            }
            case 20: {
                setImage(Game.player.tileset, 32, 32);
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
                body = new Sprite(Game.player.tileset, 16, 16);
                body.setFrameSequence(new int[]{93});
                int colIdx = Game.cursorX / 16;
                int rowIdx = Game.cursorY / 16;
                // Row 0 of the map encodes lift data as digit characters. Column colIdx holds the
                // destination tile row, and the next two hold the counterweight's column offset
                // (digit - 5, so -5..4 tiles) and its tile row. Non-digit cells throw
                // NumberFormatException.
                drawOffsetY = Byte.parseByte(String.valueOf(Game.player.mapCells[colIdx][0]));
                int digit1 = Integer.parseInt(String.valueOf(Game.player.mapCells[colIdx + 1][0]));
                int digit2 = Integer.parseInt(String.valueOf(Game.player.mapCells[colIdx + 2][0]));
                // The counterweight piece keeps a reference back to this lift through target.
                Actor chainPiece = new Actor((byte) 21);
                Game.player.addSprite(chainPiece);
                chainPiece.posX.setFromParts(((digit1 - 5) + colIdx) * 16, 0);
                chainPiece.posY.setFromParts(digit2 * 16, 0);
                chainPiece.target = this;
                markTilesBlocked(Game.cursorX, Game.cursorY + 16);
                int tileRowStart;
                // Scans upward from the cursor row to a '%' cell, which must exist, then draws the
                // shaft tiles from there down to the first walkable row.
                for (tileRowStart = rowIdx; Game.player.mapCells[colIdx][tileRowStart] != '%'; tileRowStart--) {
                }
                Game.player.setTile(Game.player.frontLayers, colIdx, tileRowStart, 59);
                Game.player.setTile(Game.player.frontLayers, colIdx + 1, tileRowStart, 65);
                for (int row = tileRowStart + 1; !Game.player.isWalkable(colIdx, row); row++) {
                    Game.player.setTile(Game.player.frontLayers, colIdx, row, 105);
                    Game.player.setTile(Game.player.frontLayers, colIdx + 1, row, 106);
                }
                break;
            }
            case 21:
                setImage(Game.player.tileset, 16, 16);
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
                setImage(Game.player.tileset, 32, 32);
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
                markTilesOccupied(Game.cursorX, Game.cursorY - 16);
                posY.setFromParts(-16, 0);
                break;
            case 23:
                // Each vehicle raises the layer mode, and destroy lowers it again. All other
                // actors are inserted at layer 3 + mode*3, so vehicles and actors must be created
                // and destroyed in matching pairs.
                Game.player.mode++;
                setImage(Game.player.bgImage, 40, 32);
                width = 40;
                height = 32;
                setFrameData(new int[]{0, 1, 2, 3}, new int[]{5000, 5000, 5000, 5000});
                body = new Sprite(Game.player.bgImage, 24, 16);
                body.setFrameSequence(new int[]{9, 19});
                attachment = new Sprite(Game.player.bgImage, 12, 32);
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
                setImage(Game.player.tileset, 16, 8);
                width = 16;
                height = 32;
                state = 0;
                setFrameData(new int[]{26}, new int[]{5000});
                body = new Sprite(Game.player.tileset, 16, 16);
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
                attachment = new Sprite(Game.player.tileset, 16, 16);
                attachment.setFrameSequence(new int[]{7});
                attachment.setVisible(true);
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 3;
                break;
            case 53:
                setImage(Game.player.overlayImage, 24, 16);
                width = 24;
                height = 32;
                state = 0;
                body = new Sprite(Game.player.overlayImage, 24, 32);
                body.setFrameSequence(new int[]{62, 63, 64, 65, 60, 67});
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 0;
                setIdleFrames();
                cooldown = 5;
                break;
            case 54:
                setImage(Game.player.tileset, 16, 16);
                width = 16;
                height = 32;
                state = 0;
                setFrameData(new int[]{6}, new int[]{5000});
                body = new Sprite(Game.player.tileset, 16, 16);
                body.setFrameSequence(new int[]{0});
                body.setVisible(true);
                phase = 0;
                posY.setFromParts(-16, 0);
                setIdleFrames();
                kind = 3;
                break;
            case 55: {
                setImage(Game.player.overlayImage, 24, 16);
                width = 24;
                height = 32;
                state = 0;
                body = new Sprite(Game.player.overlayImage, 24, 32);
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
                setFlipped(Game.player.paused ? false : true);
                cooldown = 150;
                break;
            }
            case 56:
                setImage(Game.player.tileset, 16, 32);
                width = 16;
                height = 32;
                state = 0;
                setFrameData(new int[]{49}, new int[]{5000});
                body = new Sprite(Game.player.tileset, 16, 16);
                body.setFrameSequence(new int[]{102});
                body.setVisible(true);
                phase = 0;
                posY.setFromParts(-16, 0);
                kind = 3;
                break;

        }
    }

    /**
     * Returns early when nothing changes, so child transforms are only reset on an actual flip.
     */
    public final void setFlipped(boolean flipped) {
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

    public final void addToLayers(LayerManager layerManager) {
        switch (type) {
            case 0:
                layerManager.insert(this, 0);
                layerManager.insert(body, 0);
                layerManager.insert(attachment, 0);
                break;
            case 50:
            case 51:
            case 52:
                layerManager.insert(body, 3);
                layerManager.insert(attachment, 3);
                layerManager.insert(this, 3);
                break;
            case 23:
                layerManager.insert(this, 3);
                layerManager.insert(body, 3);
                layerManager.insert(attachment, 3);
                break;
            default:
                // The insert index depends on the current mode, so it goes stale if mode changes
                // after insertion.
                layerManager.insert(this, 3 + Game.player.mode * 3);
                if (body != null) {
                    layerManager.insert(body, 3 + Game.player.mode * 3);
                }
                if (attachment != null) {
                    layerManager.insert(attachment, 3 + Game.player.mode * 3);
                }
                if (auxSprite != null) {
                    layerManager.insert(auxSprite, 3 + Game.player.mode * 3);
                }
                break;

        }
    }

    public final void removeFromLayers() {
        Game.player.removeSprite(this);
        Game.player.layerManager.remove(this);
        if (body != null) {
            Game.player.layerManager.remove(body);
        }
        if (attachment != null) {
            Game.player.layerManager.remove(attachment);
        }
        if (auxSprite != null) {
            Game.player.layerManager.remove(auxSprite);
        }

    }

    public final void destroy() {
        removeFromLayers();
        switch (type) {
            case 20:
                clearTilesPlus(posX.intPart, posY.intPart + 32);
                break;

            case 22:
                clearTilesMarked(posX.intPart, posY.intPart);
                break;

            case 23:
                Game.player.mode--;
                break;
        }
    }

    /**
     * The arrays are stored as given, not copied, and shared tables must not be modified. The
     * animation restarts from frame 0.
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

    private void placeSprite(Sprite sprite, int x, int y) {
        if (flipped) {
            // Mirrors a child sprite around the actor's vertical centre line. With posX 100, width
            // 24, x 100 and a 48-wide sprite, the sprite is placed at 200 + 24 - 100 - 48 = 76.
            sprite.setPosition(2 * posX.intPart + width - x - sprite.getWidth(), y);
        } else {
            sprite.setPosition(x, y);
        }
    }

    /**
     * Marks the two cells a block covers as '$' unless they are walkable. 'V'/'v' cells below
     * become '.'/'-' and their front tile is cleared. clearTilesMarked reverts only '$' cells, so
     * other markings survive.
     */
    private static void markTilesOccupied(int x, int y) {
        Game.tileX = x / 16;
        Game.tileY = y / 16;
        if (!Game.player.isWalkable(Game.tileX, Game.tileY)) {
            Game.player.mapCells[Game.tileX][Game.tileY] = '$';
        }
        if (!Game.player.isWalkable(Game.tileX + 1, Game.tileY)) {
            Game.player.mapCells[Game.tileX + 1][Game.tileY] = '$';
        }
        if (Game.player.mapCells[Game.tileX][Game.tileY + 1] == '\u0056') {
            Game.player.mapCells[Game.tileX][Game.tileY + 1] = '.';
            Game.player.setTile(Game.player.frontLayers, Game.tileX, Game.tileY + 1, 0);
        }
        if (Game.player.mapCells[Game.tileX][Game.tileY + 1] == '\u0076') {
            Game.player.mapCells[Game.tileX][Game.tileY + 1] = '-';
            Game.player.setTile(Game.player.frontLayers, Game.tileX, Game.tileY + 1, 0);
        }
        if (Game.player.mapCells[Game.tileX + 1][Game.tileY + 1] == '\u0056') {
            Game.player.mapCells[Game.tileX + 1][Game.tileY + 1] = '.';
            Game.player.setTile(Game.player.frontLayers, Game.tileX + 1, Game.tileY + 1, 0);
        }
        if (Game.player.mapCells[Game.tileX + 1][Game.tileY + 1] == '\u0076') {
            Game.player.mapCells[Game.tileX + 1][Game.tileY + 1] = '-';
            Game.player.setTile(Game.player.frontLayers, Game.tileX + 1, Game.tileY + 1, 0);
        }
    }

    /**
     * Lifts mark their floor cells with '+', which clearTilesPlus later reverts to '.'.
     */
    private static void markTilesBlocked(int x, int y) {
        Game.tileX = x / 16;
        Game.tileY = y / 16;
        if (!Game.player.isWalkable(Game.tileX, Game.tileY)) {
            Game.player.mapCells[Game.tileX][Game.tileY] = '+';
        }
        if (!Game.player.isWalkable(Game.tileX + 1, Game.tileY)) {
            Game.player.mapCells[Game.tileX + 1][Game.tileY] = '+';
        }
    }

    private static void clearTilesMarked(int x, int y) {
        Game.tileX = x / 16;
        Game.tileY = y / 16;
        if (Game.player.mapCells[Game.tileX][Game.tileY] == '\u0024') {
            Game.player.mapCells[Game.tileX][Game.tileY] = '.';
        }
        if (Game.player.mapCells[Game.tileX + 1][Game.tileY] == '\u0024') {
            Game.player.mapCells[Game.tileX + 1][Game.tileY] = '.';
        }
    }

    private static void clearTilesPlus(int x, int y) {
        Game.tileX = x / 16;
        Game.tileY = y / 16;
        if (Game.player.mapCells[Game.tileX][Game.tileY] == '\u002b') {
            Game.player.mapCells[Game.tileX][Game.tileY] = '.';
        }
        if (Game.player.mapCells[Game.tileX + 1][Game.tileY] == '\u002b') {
            Game.player.mapCells[Game.tileX + 1][Game.tileY] = '.';
        }
    }

    public final void toggleFlipped() {
        setFlipped(!flipped);
    }

    private void resetMovement() {
        phase = 0;
        grounded = false;
        lastPos.assign(posY);
        fallDistance = 0;
    }

    private void updateBlocked() {
        switch (this.type) {
            case 0:
                if (state == 5) {
                    dropItem();
                    return;
                }
                resetMovement();
                if (state != 4 && state != 3 && state != 2) {
                    state = 0;
                    body.setVisible(true);
                }
                impulse.setFromParts(0, 0);
                setFrameData(Game.player.fallFrames, Game.player.fallDelays);
                setFrame(1);
                return;

            case 1:
                resetMovement();
                setImage(Game.player.overlayImage, 24, 16);
                state = 0;
                body.setVisible(true);
                attachment.setVisible(true);
                auxSprite.setVisible(true);
                setFrameData(Game.player.jumpFrames, Game.player.jumpDelays);
                if (state == 7) {
                    return;
                }
                try {
                    if (Game.player.isWalkable(tileXAt(0) - 3, Game.player.mapHeight - 1)) {
                        impulse.setFromParts(0, 0);
                    } else {
                        impulse.assign(Game.jumpVelocity);
                    }
                } catch (Exception ex) {
                }
                return;

            case 2:
                resetMovement();
                setFrameData(Game.player.crawlerJumpFrames, Game.player.crawlerJumpDurations);
                if (state == 7) {
                    return;
                }
                try {
                    if (Game.player.isWalkable(tileXAt(0) - 3, Game.player.mapHeight - 1)) {
                        impulse.setFromParts(0, 0);
                        setFrame(1);
                    } else {
                        impulse.assign(Game.jumpVelocity);
                    }
                } catch (Exception ex) {
                }
                return;
        }
        resetMovement();
    }

    public final void updateTurn() {
        if (!grounded) {
            return;
        }
        if (this.state == 7) {
            return;
        }
        if (tileYAt(2) >= Game.player.mapHeight - 1) {
            return;
        }
        resetMovement();
        impulse.setFromParts(0, 0);
        switch (this.type) {
            case 0:
                if (state != 4 && state != 3 && state != 2) {
                    state = 0;
                    body.setVisible(true);
                }
                setFrameData(Game.player.fallFrames, Game.player.fallDelays);
                setFrame(1);
                return;
        }
        state = 0;
    }

    /**
     * Jumps from the ground, or once per airtime after bossMapSeen is set, spawning a dust puff.
     * Landing clears doubleJumpUsed through the grounded branch.
     */
    public final void dropItem() {
        if (this.state == 7) {
            return;
        }
        if (this.state == 13) {
            return;
        }
        if (!grounded) {
            if (!Game.bossMapSeen) {
                return;
            }
            if (Game.player.doubleJumpUsed) {
                return;
            }
            Game.player.doubleJumpUsed = true;
            Actor actor = new Actor((byte) 8);
            actor.posX.setFromParts(posX.intPart + 12, 0);
            actor.posY.setFromParts(posY.intPart + 32, 0);
            Game.player.addSprite(actor);
        } else {
            Game.player.doubleJumpUsed = false;
        }
        resetMovement();
        if (this.type == 0 && state != 5) {
            if (flipped) {
                velocity.setFromParts(0, (int) -Game.heroJumpSpeed.value);
            } else {
                velocity.assign(Game.heroJumpSpeed);
            }
        }
        if (state == 5) {
            impulse.assign(Game.dashJumpVelocity);
        } else {
            impulse.assign(Game.jumpVelocity);
        }
        if (this.type == 0) {
            if (state == 11) {
                attachment.setVisible(false);
            }
            setFrameData(Game.player.fallFrames, Game.player.fallDelays);
            body.setFrame(3);
        }
        if (state != 4 && state != 3 && state != 2) {
            state = 0;
            body.setVisible(true);
        }
    }

    public final void turnAround() {
        if (this.state == 1) {
            if (phase == 3) {
                resetState();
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
                setFrameData(Game.player.crouchFrames, Game.player.crouchDurations);
                break;
            case 1:
                state = 1;
                setFrameData(Game.player.soldierCrouchFrames, Game.player.soldierCrouchDurations);
                body.setImage(Game.player.overlayImage, 24, 16);
                body.setFrameSequence(new int[]{118, 118, 118, 118, 108});
                break;
        }
    }

    public final void resetState() {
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
                if (flipped) {
                    velocity.setFromParts(0, (int) -Game.heroWalkSpeed.value);
                } else {
                    velocity.assign(Game.heroWalkSpeed);
                }
                setFrameData(Game.player.walkFrames, Game.player.walkDurations);
                break;
            case 1:
                setImage(Game.player.overlayImage, 24, 16);
                body.setImage(Game.player.overlayImage, 24, 32);
                body.setFrameSequence(Game.player.dialogSprite);
                state = 0;
                if (flipped) {
                    velocity.setFromParts(0, (int) -Game.soldierWalkSpeed.value);
                } else {
                    velocity.assign(Game.soldierWalkSpeed);
                }
                setFrameData(Game.player.soldierWalkFrames, Game.player.soldierWalkDurations);
                return;
            case 2:
                state = 0;
                velocity.assign(Game.restVelocity);
                setFrameData(Game.player.crawlerWalkFrames, Game.player.crawlerWalkDurations);
                return;
            case 17:
                state = 0;
                velocity.assign(Game.thrownSpeed);
                if (flipped) {
                    velocity.setFromParts(0, -(int) velocity.value);
                }

                setFrameData(Game.player.respawnFrames, Game.player.respawnDelays);
                return;
            case 53:
                state = 0;
                if (flipped) {
                    velocity.assign(Game.heroWalkSpeed);
                    body.setFrame(0);
                } else {
                    body.setFrame(0);
                    velocity.assign(Game.restVelocity);
                }
                setFrameData(Game.player.soldierWalkFrames, Game.player.soldierWalkDurations);
                impulse.setFromParts(0, 0);
                return;
            case 55:
                state = 0;
                if (flipped) {
                    velocity.assign(Game.guardWalkSpeed);
                    body.setFrame(0);
                } else {
                    body.setFrame(0);
                    velocity.assign(Game.restVelocity);
                }
                setFrameData(Game.player.soldierWalkFrames, Game.player.soldierWalkDurations);
                impulse.setFromParts(0, 0);
                return;
        }
    }

    /**
     * Needs target to be set, since the jump adds the ridden object's speed to the hero's own.
     */
    public final void updateAggro() {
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
                setFrameData(Game.player.fallFrames, Game.player.fallDelays);
                frameIndex = 1;
                setFrame(1);
                frameElapsed = 0;
                resetMovement();
                impulse.setFromParts(0, -1300);
                if (flipped) {
                    velocity.assign(target.velocity);
                    Game.tmpVelocity.setFromParts(0, (int) -Game.heroWalkSpeed.value);
                    velocity.add(Game.tmpVelocity);
                } else {
                    velocity.assign(target.velocity);
                    velocity.add(Game.heroWalkSpeed);
                }
                body.setVisible(true);
                attachment.setVisible(false);
            }
        }
    }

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
                frames = Game.player.idleFrames;
                timings = Game.player.idleDurations;
                break;
            case 1:
            case 53:
            case 55:
                state = 0;

                velocity.setFromParts(0, 0);
                frames = Game.player.soldierIdleFrames;
                timings = Game.player.soldierIdleDurations;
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

    public final void startFlee() {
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
            velocity.setFromParts(0, (int) -Game.dashSpeed.value);
        } else {
            velocity.assign(Game.dashSpeed);
        }
        setFrameData(Game.player.dashFrames, Game.player.dashDurations);
    }

    private void startRespawn() {
        impulse.setFromParts(8, 0);
        posY.setFromParts(target.posY.intPart + 15 - height, 0);
        setFrameData(Game.player.rideFrames, Game.player.rideDurations);
        grounded = true;
        setFlipped(target.flipped);
        velocity.setFromParts(0, 0);
    }

    /**
     * A push is refused when a 'V' cell is ahead of or behind the block, or when another block or
     * vehicle sits on top of it or directly beside it at the same height. A '$' cell under either
     * half narrows the range that is checked above.
     */
    private boolean canMoveForward() {
        if (this.phase == 3) {
            return false;
        }
        if (Character.toUpperCase(Game.player.mapCells[Game.player.focusSprite.posX.intPart / 16 + 2][Game.player.focusSprite.posY.intPart / 16 + 1]) == '\u0056'
                || Character.toUpperCase(Game.player.mapCells[Game.player.focusSprite.posX.intPart / 16 - 1][Game.player.focusSprite.posY.intPart / 16 + 1]) == '\u0056') {
            return false;
        }
        int x1 = Game.player.mapCells[Game.player.focusSprite.posX.intPart / 16][Game.player.focusSprite.posY.intPart / 16] != '\u0024' ? Game.player.focusSprite.posX.intPart + 16
                : Game.player.focusSprite.posX.intPart;
        int x2 = Game.player.mapCells[Game.player.focusSprite.posX.intPart / 16 + 1][Game.player.focusSprite.posY.intPart / 16] != '\u0024' ? Game.player.focusSprite.posX.intPart + 16
                : Game.player.focusSprite.posX.intPart + 32;
        if (x1 == x2) {
            return true;
        }
        for (Actor sprite = Game.player.spriteHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 22) {
                if (sprite.posX.intPart == Game.player.focusSprite.posX.intPart - 32 || sprite.posX.intPart == Game.player.focusSprite.posX.intPart + 32) {
                    if (sprite.posY.intPart == Game.player.focusSprite.posY.intPart) {
                        return false;
                    }
                }
                if (sprite.posX.intPart + 16 >= x1) {
                    if (sprite.posX.intPart + 16 <= x2 && sprite.posY.intPart == Game.player.focusSprite.posY.intPart - 32) {
                        return false;
                    }
                }
                continue;
            }
            if (sprite.type == 23) {
                if (sprite.posX.intPart + 32 >= x1) {
                    if (sprite.posX.intPart + 12 <= x2 && sprite.posY.intPart == Game.player.focusSprite.posY.intPart - 32) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public final void attackPlayer() {
        if (!canMoveForward()) {
            World.showMessageScreen(Game.blockedMessage);
            return;
        }
        Game.player.focusSprite.startLeap();
        resetState();
        state = 14;
        phase = 1;
        impulse.setFromParts(0, 0);
    }

    /**
     * fallDistance is reused here as the target X, one tile (16 px) in the hero's facing
     * direction. The push moves at half walk speed until it reaches that X (see updateAnimation
     * type 22).
     */
    private void startLeap() {
        clearTilesMarked(posX.intPart, posY.intPart);
        state = 1;
        if (Game.player.hero.flipped) {
            velocity.setFromParts(0, (int) -Game.heroWalkSpeed.value / 2);
            fallDistance = posX.intPart - 16;
        } else {
            velocity.setFromParts(0, (int) Game.heroWalkSpeed.value / 2);
            fallDistance = posX.intPart + 16;
        }
    }

    /**
     * Looks for a block (type 22) at exactly this lift's position, or a vehicle (type 23) that
     * spans it, and leaves it in Game.pickedActor. A block with another block or vehicle stacked
     * directly on top (32 px higher) is refused and Game.pickedActor is cleared. The vehicle is
     * also moved so it sits 12 px left of the lift.
     */
    private boolean findDoorTarget() {
        boolean blocked = false;
        Game.pickedActor = null;
        Actor sprite = Game.player.spriteHead;
        while (sprite != null) {
            Actor candidate = sprite;
            if (candidate.type == 22) {
                if (candidate.posX.intPart == posX.intPart && candidate.posY.intPart == posY.intPart) {
                    blocked = true;
                    Game.pickedActor = candidate;
                    break;
                }
            } else if (candidate.type == 23) {
                if (candidate.posX.intPart <= posX.intPart && candidate.posX.intPart + candidate.width >= posX.intPart + width) {
                    if (candidate.posY.intPart == posY.intPart) {
                        candidate.posX.setFromParts(posX.intPart - 12, 0);
                        Game.pickedActor = candidate;
                        break;
                    }
                }
            }
            sprite = candidate.next;
        }
        if (blocked) {
            Actor checker = Game.player.spriteHead;
            while (checker != null) {
                Actor candidate = checker;
                if (candidate.type == 22) {
                    if (candidate.posX.intPart + 16 >= Game.pickedActor.posX.intPart && candidate.posX.intPart <= Game.pickedActor.posX.intPart + 16 && candidate.posY.intPart == Game.pickedActor.posY.intPart - 32) {
                        Game.pickedActor = null;
                        return false;
                    }
                } else if (candidate.type == 23) {
                    if (candidate.posX.intPart + 32 >= Game.pickedActor.posX.intPart && candidate.posX.intPart + 12 <= Game.pickedActor.posX.intPart + 32 && candidate.posY.intPart == Game.pickedActor.posY.intPart - 32) {
                        Game.pickedActor = null;
                        return false;
                    }
                }
                checker = candidate.next;
            }
        }
        return true;
    }

    /**
     * The destination row is kept in drawOffsetY. The row to return to (current bottom row + 2)
     * goes into drawOffsetX, and the two swap on arrival, so each trip reverses the last.
     */
    public final void operateLift() {
        findDoorTarget();
        if (Game.pickedActor != null) {
            target = Game.pickedActor;
            Game.pickedActor = null;
            target.state = 5;
            if (target.type == 22) {
                clearTilesMarked(target.posX.intPart, target.posY.intPart);
            }
        }
        clearTilesPlus(posX.intPart, posY.intPart + 32);
        // The lift moves down when the destination is below its bottom edge and up otherwise. A
        // destination equal to the current row still counts as up.
        if (drawOffsetY * 16 > posY.intPart + 32) {
            state = 1;
            impulse.assign(Game.liftSpeed);
        } else {
            state = -1;
            impulse.setFromParts(0, (int) -Game.liftSpeed.value);
        }
        drawOffsetX = (byte) (posY.intPart / 16 + 2);
        Game.player.hero.setIdleFrames();
        Game.player.hero.state = 14;
    }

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
     * Weapon 1 spends heroHp and the others spend heroMp, one unit per shot. Nothing is fired at
     * zero. For dir, 0-2 match the facing values from findNearestEnemy and 3 is the crouch shot.
     */
    private void shootProjectile(int dir) {
        stateTimer = 0;
        if (this.state == 7) {
            return;
        }
        if (Game.player.weaponType == 1) {
            if (Game.player.heroHp <= 0) {
                return;
            }
            Game.player.heroHp -= 1;
        } else {
            if (Game.player.heroMp <= 0) {
                return;
            }
            Game.player.heroMp -= 1;
        }
        Actor ammo = null;
        switch (dir) {
            case 0:
                state = 8;
                animAction = 9;
                switch (Game.player.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.shotSpeed);
                        ammo.impulse.setFromParts(0, 0);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 8, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.grenadeSpeedX);
                        ammo.impulse.assign(Game.grenadeSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        ammo.lastPos.assign(ammo.posY);
                        ammo.savedPos.assign(ammo.posY);
                        ammo.fallDistance = 0;
                        break;
                }
                body.setVisible(true);
                body.setFrame(animAction);
                break;
            case 1:
                state = 9;
                animAction = 10;
                switch (Game.player.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.shotUpSpeedX);
                        ammo.impulse.assign(Game.shotUpSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.grenadeUpSpeedX);
                        ammo.impulse.assign(Game.grenadeUpSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        ammo.lastPos.assign(ammo.posY);
                        ammo.savedPos.assign(ammo.posY);
                        ammo.fallDistance = 0;
                        break;

                }
                body.setVisible(true);
                body.setFrame(animAction);
                break;
            case 2:
                state = 10;
                animAction = 8;
                switch (Game.player.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.shotDownSpeedX);
                        ammo.impulse.assign(Game.shotDownSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 10, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.grenadeDownSpeedX);
                        ammo.impulse.assign(Game.grenadeDownSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 18, 0);
                        ammo.savedPos.assign(ammo.posY);
                        ammo.lastPos.assign(ammo.posY);
                        ammo.fallDistance = 0;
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
                switch (Game.player.weaponType) {
                    case 1:
                        ammo = new Actor((byte) 4);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.crouchShotSpeedX);
                        ammo.impulse.assign(Game.crouchShotSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 18, 0);
                        break;
                    case 2:
                        ammo = new Actor((byte) 3);
                        Game.player.addSprite(ammo);
                        ammo.velocity.assign(Game.crouchGrenadeSpeedX);
                        ammo.impulse.assign(Game.crouchGrenadeSpeedY);
                        ammo.posX.setFromParts(posX.intPart + 5, 0);
                        ammo.posY.setFromParts(posY.intPart + 18, 0);
                        ammo.savedPos.assign(ammo.posY);
                        ammo.lastPos.assign(ammo.posY);
                        ammo.fallDistance = 0;
                        break;
                }

                break;
        }
        // Ammo velocities are defined facing right and are negated for a flipped shooter.
        if (flipped) {
            if (ammo != null) {
                ammo.velocity.setFromParts(0, (int) -ammo.velocity.value);
            }

        }
    }

    private void spawnBullet() {
        if (this.state == 13) {
            return;
        }
        if (posX.intPart - Game.player.hero.posX.intPart > Game.screen.width) {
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

    private void spawnProjectile() {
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

    private void spawnFlameShot() {
        if (Math.abs(Game.player.random.nextInt()) % 4 != 0) {
            Actor p = new Actor((byte) 4);
            p.kind = 0;
            Game.player.addSprite(p);
            p.velocity.assign(Game.shotSpeed);
            p.velocity.setFromParts(0, -(int) p.velocity.value);
            p.impulse.setFromParts(0, 0);
            p.posX.setFromParts(posX.intPart + 5, 0);
            p.posY.setFromParts(posY.intPart + 8, 0);
        } else {
            Actor p = new Actor((byte) 3);
            Game.player.addSprite(p);
            if (Game.player.hero.velocity.value > 0L) {
            }
            p.velocity.setFromParts(0, -2000);
            p.impulse.setFromParts(0, -2200);
            p.posX.setFromParts(posX.intPart + 5, 0);
            p.posY.setFromParts(posY.intPart + 10, 0);
            p.resetMovement();
        }
    }

    /**
     * Entering state 13 is idempotent; a second call returns at once. Afterwards, every defeat
     * updates the arena counter, clamps energy to 99 and adds to the score, which is capped at
     * 999.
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
                setFrameData(Game.player.deathFrames, Game.player.deathDurations);
                if (Game.player.scrollFrozen) {
                    Game.player.cameraSnap = true;
                    Game.player.scrollFrozen = false;
                    Game.player.snapDelay = 12;
                }

                break;
            case 1:
                Game.player.energy += 3;
                setImage(Game.player.overlayImage, 24, 32);
                state = 13;
                resetMovement();
                velocity.setFromParts(0, Game.knockbackX);
                impulse.setFromParts(0, Game.knockbackY);
                setFrameData(Game.player.soldierDeathFrames, Game.player.soldierDeathDurations);
                body.setVisible(false);
                attachment.setVisible(false);
                auxSprite.setVisible(false);
                break;
            case 2:
                Game.player.energy += 2;
                state = 13;
                resetMovement();
                velocity.setFromParts(0, Game.knockbackX);
                impulse.setFromParts(0, Game.knockbackY);
                setFrameData(Game.player.crawlerDeathFrames, Game.player.crawlerDeathDurations);
                break;
            case 4:
                state = 0;
                if (kind == 0) {
                    kind = 4;
                    posX.intPart = Game.player.hero.posX.intPart + 16;
                    active = true;
                    switch (Game.player.hero.facing) {
                        case 0:
                            velocity.assign(Game.shotSpeed);
                            break;
                        case 1:
                            velocity.assign(Game.shotUpSpeedX);
                            impulse.assign(Game.shotUpSpeedY);
                            break;
                        case 2:
                            velocity.assign(Game.shotDownSpeedX);
                            impulse.assign(Game.shotDownSpeedY);
                            break;
                    }

                }

                break;
            // Type 10 falls through into type 5, so it grants 2 + 1 energy.
            case 10:
                Game.player.energy += 2;
            case 5:
                Game.player.energy += 1;
                state = 13;
                setFrameData(Game.player.fragmentDeathFrames, Game.player.fragmentDeathDurations);
                resetMovement();
                velocity.setFromParts(0, Game.knockbackX);
                impulse.setFromParts(0, Game.knockbackY);
                phase = 0;
                this.kind = 3;
                break;
            case 13:
                Game.player.energy += 1;
                stunTimer = 10000;
                phase = 0;
                resetMovement();
                velocity.assign(Game.flyerFallSpeedX);
                impulse.assign(Game.flyerFallSpeedY);
                this.kind = 3;
                break;
            case 14:
                removeFromLayers();
                Actor actor22 = new Actor((byte) 6);
                actor22.posX.setFromParts(posX.intPart - 10, 0);
                actor22.posY.setFromParts(posY.intPart - 10, 0);
                Game.player.addSprite(actor22);
                Actor actor23 = new Actor((byte) 6);
                actor23.posX.setFromParts(posX.intPart - 10, 0);
                actor23.posY.setFromParts(posY.intPart + 10, 0);
                Game.player.addSprite(actor23);
                Actor actor24 = new Actor((byte) 6);
                actor24.posX.setFromParts(posX.intPart + 10, 0);
                actor24.posY.setFromParts(posY.intPart - 10, 0);
                Game.player.addSprite(actor24);
                Actor actor25 = new Actor((byte) 6);
                actor25.posX.setFromParts(posX.intPart + 10, 0);
                actor25.posY.setFromParts(posY.intPart + 10, 0);
                Game.player.addSprite(actor25);
                break;
            case 53:
                Game.player.energy += 10;
                setVisible(false);
                body.setVisible(true);
                state = 13;
                stunTimer = 10000;
                velocity.setFromParts(0, 0);
                setFrameData(new int[]{61, 61}, new int[]{1000, 5000});
                body.setFrameSequence(new int[]{61});
                if (Game.player.scrollFrozen) {
                    Game.player.cameraSnap = true;
                    Game.player.scrollFrozen = false;
                    Game.player.snapDelay = 12;
                }
                break;
            case 55:
                removeFromLayers();
                Game.player.cameraTarget = Game.player.hero;
                Game.player.cameraSnap = true;
                Game.player.snapDelay = 12;
                break;
            default:
                removeFromLayers();
                break;

        }
        // The arena ends when its last counted enemy (type 1, 2 or 53) falls, which unfreezes
        // scrolling.
        if (Game.player.arenaActive) {
            if (this.type == 2 || this.type == 1 || this.type == 53) {
                Game.player.arenaEnemiesLeft--;
                if (Game.player.arenaEnemiesLeft <= 0) {
                    Game.player.scrollFrozen = false;
                    Game.player.arenaActive = false;
                }
            }
        }
        if (this.type == 2 || this.type == 1 || this.type == 53 || this.type == 17) {
            Game.backEffect.setMode(0);
            Game.backEffect.setPosition(Game.tileX - Game.player.viewX, Game.screenOffsetY + Game.tileY - 12);
            Game.backEffect.start();
        }
        if (Game.player.energy > 99) {
            Game.player.energy = 99;
        }
        // setSoundLevel sets the score gained per kill for this type, and it must run before the
        // addition.
        if (Game.score < 999) {
            setSoundLevel();
            Game.score += Game.scoreRate;
            if (Game.score > 999) {
                Game.score = 999;
            }
            Game.player.advanceStage();
        }
    }

    /**
     * Applies the hit described by Game.hitDamage, Game.hitTarget and Game.tileX/tileY, which the
     * latest overlaps call on the attacker left behind. For enemies and the hero, cooldown serves
     * as remaining hit points.
     */
    private void collectItem() {
        if (Game.hitDamage == 0) {
            Actor effect = new Actor((byte) 8);
            effect.posX.setFromParts(Game.tileX, 0);
            effect.posY.setFromParts(Game.tileY, 0);
            Game.player.addSprite(effect);
            return;
        }
        // Negative damage means contact with an object. Type 0 may attach to a vehicle or
        // platform, or register a block to push. An airborne non-hero that touches a moving piece
        // takes 3 damage.
        if (Game.hitDamage < 0) {
            if (Game.hitDamage != -2) {
                if (Game.hitDamage == -3 && type == 0) {
                    // The hero boards the vehicle only while falling downward (posY past savedPos)
                    // with the contact point below its own middle.
                    if (!grounded && posY.intPart > savedPos.intPart && Game.tileY > posY.intPart + height / 2) {
                        phase = 3;
                        target = Game.player.hitTarget;
                        target.state = 1;
                        startRespawn();
                        posX.setFromParts(target.posX.intPart + impulse.intPart, 0);
                    }
                    return;
                }
                if (type != 0) {
                    return;
                }
                // 落在移动平台上时附着其上
                if (phase == 0 && savedPos.intPart + height <= Game.player.hitTarget.posY.intPart + Game.player.hitTarget.hitOffsetY && !grounded && fallDistance >= 100) {
                    posY.setFromParts(Game.player.hitTarget.posY.intPart + Game.player.hitTarget.hitOffsetY - height, 0);
                    // The horizontal offset from the platform is stored in impulse.intPart. The
                    // phase 3 branch of advance reads it back each tick.
                    impulse.intPart = posX.intPart - Game.player.hitTarget.posX.intPart;
                    grounded = true;
                    setIdleFrames();
                    phase = 3;
                    target = Game.player.hitTarget;
                    posX.setFromParts(target.posX.intPart + impulse.intPart, 0);
                    return;
                }
                return;
            }
            if (Game.player.hitTarget.type == 21) {
                if (type == 0) {
                    Game.player.pendingSprite = Game.player.hitTarget;
                }
                return;
            }
            if (this.type == 0) {
                Game.player.focusSprite = Game.player.hitTarget;
                return;
            }
            if (Game.player.hitTarget.grounded) {
                return;
            }
            Game.hitDamage = 3;
        }
        if (Game.hitDamage > 0) {
            Actor effect = new Actor((byte) 7);
            effect.posX.setFromParts(Game.tileX, 0);
            effect.posY.setFromParts(Game.tileY, 0);
            Game.player.addSprite(effect);
        }
        // If the hit does not finish the actor, it only stuns: state 7 with collisions off. A hit
        // equal to or above the remaining cooldown sets it to 0 and defeats the actor.
        if (cooldown > Game.hitDamage) {
            cooldown -= Game.hitDamage;
            active = false;
            state = 7;
            switch (type) {
                case 0:
                    stunTimer = 1400;
                    animAction = 7;
                    stateTimer = 0;
                    // While riding the vehicle (type 23), the hero keeps its motion and frames
                    // when hurt, so it is not dropped off.
                    if (phase != 3 || target.type != 23) {
                        velocity.setFromParts(0, 0);
                        setFrameData(Game.player.idleFrames, Game.player.idleDurations);
                    }
                    attachment.setVisible(false);
                    body.setVisible(true);
                    setVisible(true);
                    body.setFrame(animAction);
                    checkLevelClear();
                    break;

                case 1:
                    setImage(Game.player.overlayImage, 24, 32);
                    stunTimer = Game.player.soldierDeathDurations[1];
                    velocity.setFromParts(0, 640);
                    setFrameData(Game.player.soldierDeathFrames, Game.player.soldierDeathDurations);
                    // A soldier standing in place (animAction 4) shows a standing aux pose after
                    // the hit unless that pose was frame 0.
                    if (animAction == 4 && auxSprite.getFrame() != 0) {
                        auxSprite.setFrame(1);
                    }
                    body.setVisible(false);
                    attachment.setVisible(false);
                    auxSprite.setVisible(false);
                    break;
                case 2:
                    stunTimer = Game.player.crawlerDeathDurations[0];
                    velocity.setFromParts(0, 640);
                    setFrameData(Game.player.crawlerDeathFrames, Game.player.crawlerDeathDurations);
                    break;
                case 53:
                    stunTimer = 3000;
                    stateTimer = 0;
                    body.setFrame(5);
                    setIdleFrames();
                    state = 7;
                    break;
                case 55:
                    state = 0;
                    active = true;
                    break;
            }
            if (this.type == 2 || this.type == 1 || this.type == 53 || this.type == 17 || this.type == 55) {
                Game.backEffect.setMode(0);
                Game.backEffect.setPosition(Game.tileX - Game.player.viewX, Game.screenOffsetY + Game.tileY - 12);
                Game.backEffect.start();
            }
            return;
        }
        cooldown = 0;
        onDefeated();
    }

    public final void startFlashing() {
        switch (type) {
            case 50:
            case 51:
            case 52:
                setFrameData(new int[]{26, 32}, new int[]{500, 500});
                break;
        }
    }

    private void stopHorizontal() {
        state = 0;
        velocity.setFromParts(0, 0);
    }

    public final void launchFromHero() {
        Game.player.hero.performAction(2);
        state = 1;
        if (Game.player.hero.flipped) {
            Game.tmpVelocity.setFromParts(0, (int) -Game.heroWalkSpeed.value);
            velocity.add(Game.tmpVelocity);
        } else {
            velocity.add(Game.heroWalkSpeed);
        }
    }

    /**
     * key must be in 110..115 (or -1 for none), since key - 110 indexes skillEnabled and
     * skillCost. Energy is spent before the state checks, so a blocked use still costs energy.
     */
    public final void useItem(int key) {
        if (key == -1) {
            return;
        }
        if (!Game.skillEnabled[key - 110]) {
            return;
        }
        byte cost = Game.skillCost[key - 110];
        if (Game.player.energy >= cost) {
            Game.player.energy -= cost;
            switch (key) {
                case 110:
                    if (state == 1) {
                        return;
                    }
                    Game.backEffect.setMode(0);
                    Game.backEffect.setPosition((posX.intPart - Game.player.viewX) + 25, posY.intPart + 24);
                    Game.backEffect.start();
                    Game.player.specialEffect = 7;
                    Game.player.elapsedTime = 0L;
                    Game.effectManager = new cymeRel.effects.TransitionEffect(3);
                    Game.effectManager.active = true;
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
                    Actor actor7 = new Actor((byte) 6);
                    Game.player.addSprite(actor7);
                    if (Game.player.hero.flipped) {
                        actor7.posX.setFromParts(posX.intPart - actor7.hitWidth - 1, 0);
                        actor7.state = -10;
                    } else {
                        actor7.posX.setFromParts(posX.intPart + width + actor7.hitWidth + 1, 0);
                        actor7.state = 10;
                    }
                    actor7.posY.setFromParts(posY.intPart + height - 6, 0);
                    return;
                case 112:
                    if (state == 1) {
                        return;
                    }
                    if (!grounded) {
                        return;
                    }
                    Game.backEffect.setMode(1);
                    Game.backEffect.setPosition((posX.intPart - Game.player.viewX) + (flipped ? 0 : 25), posY.intPart + 24);
                    Game.backEffect.start();
                    cooldown += 2;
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
                    for (int stepSeq = 0; stepSeq < 10; stepSeq++) {
                        Actor actor9 = new Actor((byte) 4);
                        // nextInt() % 15 is not made positive, so the spread is -14..14 px around
                        // the hero.
                        actor9.posX.setFromParts(Game.player.hero.posX.intPart + Game.player.random.nextInt() % 15, 0);
                        actor9.posY.setFromParts(Game.player.hero.posY.intPart - 30 + stepSeq * 8, 0);
                        if (Game.player.hero.flipped) {
                            actor9.velocity.setFromParts(0, (int) -Game.shotSpeed.value);
                        } else {
                            actor9.velocity.assign(Game.shotSpeed);
                        }

                        Game.player.addSprite(actor9);
                    }
                    return;
                case 114:

                    Game.player.weaponType = 1;
                    switch (state) {
                        // A dashing hero first returns to walking, then falls through to shoot.
                        case 5:
                            resetState();
                        case 0:
                            shootProjectile(facing);
                            return;
                        case 1:
                            shootProjectile(3);
                            return;
                    }
                    return;
                case 115:

                    Game.player.weaponType = 2;
                    switch (state) {
                        case 5:
                            resetState();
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

    private void spawnDust() {
        removeFromLayers();
        Actor sub = new Actor((byte) 6);
        Game.player.addSprite(sub);
        sub.posX.assign(posX);
        sub.posY.setFromParts(posY.intPart - 4, 0);
    }

    /**
     * Screen 430 hands control to the midlet's show screen when the hero is hit.
     */
    private static void checkLevelClear() {
        if (Game.screenId == 430) {
            Game.midlet.show();
        }
    }

    private void updateAI() {
        switch (this.type) {
            case 0:
                switch (state) {
                    case 1:
                        if (frameIndex == 0 && phase == 3) {
                            frameIndex = 2;
                            frameElapsed = 0;
                        }
                        if (frameIndex == 1) {
                            if (flipped) {
                                velocity.setFromParts(0, (int) -Game.crouchWalkSpeed.value);
                            } else {
                                velocity.assign(Game.crouchWalkSpeed);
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
                            resetState();
                            return;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (stateTimer >= 400) {
                            attachment.setVisible(false);
                            state = 0;
                            active = false;
                            return;
                        }
                        break;
                    case 5:
                        if (stateTimer >= 400) {
                            resetState();
                            return;
                        }
                        break;
                    case 7:
                        if (stateTimer >= 500) {
                            if (phase != 3) {
                                resetState();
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
                            turnAround();
                            frameIndex = 2;
                            frameElapsed = 0;
                            return;
                        }
                        break;
                    case 12:
                        if (stateTimer >= 400) {
                            turnAround();
                            frameIndex = 2;
                            frameElapsed = 0;
                            return;
                        }
                        break;
                    case 13:
                        if (frameIndex == 1) {
                            // On the death frame the hero respawns if the screen reports ready.
                            // Otherwise the level is failed.
                            if (Game.screen.isReady()) {
                                resetState();
                                setIdleFrames();
                                phase = 0;
                                stunTimer = 0;
                                Game.effectManager.active = true;
                                return;
                            }
                            Game.player.failLevel();
                        }
                        break;
                }
                return;
            case 1:
                if (Game.player.arenaActive) {
                    if (!flipped && posX.intPart - 8 < Game.player.viewX) {
                        setFlipped(true);
                        velocity.assign(new FixedPoint(-velocity.value));
                    }
                    if (flipped && posX.intPart + 36 > Game.player.viewX + Game.screen.width) {
                        setFlipped(false);
                        velocity.assign(new FixedPoint(-velocity.value));
                    }
                } else if (posY.intPart > Game.deathY || posX.intPart < Game.player.viewX - 50) {
                    removeFromLayers();
                    return;
                }

                switch (state) {
                    case 0:
                        if (animAction != 4) {
                            if (animAction == 9) {
                                return;
                            }

                            int dx = posX.intPart - Game.player.hero.posX.intPart;
                            int dy = posY.intPart - Game.player.hero.posY.intPart;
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
                                        animAction = Game.player.paused ? 1 : Math.abs(Game.player.random.nextInt()) % 2;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        if (frameIndex == 2) {
                            active = true;
                            resetState();
                            return;
                        }
                        break;
                    case 13:
                        if (grounded && frameIndex == 1) {
                            removeFromLayers();
                            return;
                        }
                        break;
                }
                return;
            case 2:
                if (posX.intPart >= Game.player.viewX - 50 && posY.intPart <= Game.deathY) {
                    switch (state) {
                        case 7:
                            if (frameIndex == 1) {
                                active = true;
                                resetState();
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
                if (posY.intPart > Game.deathY) {
                    removeFromLayers();
                }
                return;
            case 4:
                if (velocity.value > 0L) {
                    if (posX.intPart - Game.player.viewX <= Game.screen.width && posY.intPart <= Game.deathY) {
                        return;
                    }
                    removeFromLayers();
                    return;
                }
                if (posX.intPart - 20 >= Game.player.viewX && posY.intPart <= Game.deathY) {
                    return;
                }
                removeFromLayers();
                return;
            case 6:
                // state counts the chain spreads still to come, and its sign gives the direction.
                // Each step spawns the next blast 13 px along, with |state| one lower, but only
                // over walkable ground below.
                if (state > 0 && frameIndex == 1) {
                    if (Game.player.isWalkable(tileXAt(1), tileYAt(2))) {
                        Actor actor1 = new Actor((byte) 6);
                        Game.player.addSprite(actor1);
                        actor1.posX.setFromParts(posX.intPart + 13, 0);
                        actor1.posY.assign(posY);
                        actor1.state = (byte) (state - 1);
                    }
                    state = 0;
                }
                if (state < 0 && frameIndex == 1) {
                    if (Game.player.isWalkable(tileXAt(1), tileYAt(2))) {
                        Actor actor2 = new Actor((byte) 6);
                        Game.player.addSprite(actor2);
                        actor2.posX.setFromParts(posX.intPart - 13, 0);
                        actor2.posY.assign(posY);
                        actor2.state = (byte) (state + 1);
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
                if (frameIndex == 1) {
                    removeFromLayers();
                    int x = (posX.intPart + 8) / 16;
                    int y = (posY.intPart + 8) / 16;
                    // A falling shell that lands turns its cell into a burning 'F' tile. The art
                    // differs between open ground and existing tiles 34 and 28.
                    if (y + 1 < Game.player.mapHeight && Game.player.isWalkable(x, y + 1)) {
                        if (Game.player.getTile(Game.player.frontLayers, x, y) != 34) {
                            Game.player.setTile(Game.player.frontLayers, x, y, Game.player.tileAnim1[0]);
                        } else {
                            Game.player.setTile(Game.player.frontLayers, x, y, Game.player.tileAnim1[3]);
                        }
                    } else if (Game.player.getTile(Game.player.frontLayers, x, y) == 28) {
                        Game.player.setTile(Game.player.frontLayers, x, y, Game.player.tileAnim2[0]);
                    } else {
                        Game.player.setTile(Game.player.frontLayers, x, y, Game.player.tileAnim2[3]);
                    }
                    Game.player.mapCells[x][y] = 'F';
                }
                return;
            case 13:
                if (posY.intPart <= Game.deathY && posX.intPart >= Game.player.viewX - 50) {
                    if (state == 7 && frameIndex == 1) {
                        setFrameData(Game.player.flyerFrames, Game.player.flyerDurations);
                        state = 0;
                    }
                    return;
                }
                removeFromLayers();
                return;
            case 17:
                if (posX.intPart >= Game.player.viewX - 30 && posX.intPart <= Game.player.viewX + 256 + 30) {
                    return;
                }
                removeFromLayers();
                return;
            case 18:
            case 19:
            case 21:
                if (posX.intPart < Game.player.viewX - 2 * Game.screen.width) {
                    removeFromLayers();
                }
                return;
            case 20:
                if (posX.intPart < Game.player.viewX - 2 * Game.screen.width) {
                    destroy();
                }
                return;
            case 22:
                if (posX.intPart < Game.player.viewX - 2 * Game.screen.width) {
                    destroy();
                    return;
                }
                if (posY.intPart > Game.deathY) {
                    Game.player.hero.state = 0;
                    destroy();
                    return;
                }
                return;
            case 23:
                if (posX.intPart < Game.player.viewX - 2 * Game.screen.width) {
                    destroy();
                }
                return;
            case 55:
                if (posY.intPart > Game.deathY) {
                    removeFromLayers();
                    Game.player.cameraTarget = Game.player.hero;
                    Game.player.cameraSnap = true;
                    Game.player.snapDelay = 12;
                }
                return;
            default:
                if (posX.intPart < Game.player.viewX - width) {
                    removeFromLayers();
                }
                return;
        }
    }

    private void updateAnimation() {
        setPosition(posX.intPart, posY.intPart);
        switch (this.type) {
            case 0:
                if (this.phase == 3 && this.target.type == 23) {
                    this.drawOffsetY = 3;
                }

                placeSprite(body, posX.intPart + this.drawOffsetX, posY.intPart + this.drawOffsetY);
                // When scrolling is frozen, the hero is held inside the screen. Otherwise the hero
                // is kept 24 px from either edge unless the hero is the camera target or riding.
                if (Game.player.scrollFrozen) {
                    if (this.posX.intPart + this.width > Game.player.viewX + Game.screen.width) {
                        this.posX.setFromParts(Game.player.viewX + Game.screen.width - this.width, 0);
                    }

                    if (this.posX.intPart < Game.player.viewX) {
                        this.posX.setFromParts(Game.player.viewX, 0);
                    }
                } else if (Game.player.cameraTarget.type != this.type && Game.player.hero.phase != 3) {
                    if (!Game.player.paused && posX.intPart < Game.player.viewX + 24) {
                        setIdleFrames();
                        posX.setFromParts(Game.player.viewX + 24, 0);
                    }

                    if (!Game.player.paused && posX.intPart + 24 > Game.player.viewX + Game.screen.width) {
                        setIdleFrames();
                        posX.setFromParts(Game.player.viewX + Game.screen.width - 24, 0);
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
            case 1:
                drawOffsetX = 0;
                drawOffsetY = 0;
                setPosition(posX.intPart, posY.intPart + 16);
                switch (state) {
                    case 0:
                        if (animAction == 4 && !Game.player.paused) {
                            int roll;
                            if (velocity.value == 0L) {
                                if (auxSprite.getFrame() != 0) {
                                    if (stateTimer > 1500) {
                                        stateTimer = 0;
                                        roll = Math.abs(Game.player.random.nextInt()) % 10;
                                        if (roll > 3) {
                                            spawnBullet();
                                        } else if (roll > 1) {
                                            turnAround();
                                        } else if (roll > 0) {
                                            resetState();
                                        }
                                    }
                                } else if (stateTimer > 2000) {
                                    stateTimer = 0;
                                    roll = Math.abs(Game.player.random.nextInt()) % 10;
                                    if (roll > 3) {
                                        turnAround();
                                    } else if (roll > 1) {
                                        resetState();
                                    }
                                }
                            } else if (Game.stageYAlt == 451) {
                                if (auxSprite.getFrame() != 0) {
                                    if (stateTimer > 1500) {
                                        stateTimer = 0;
                                        roll = Math.abs(Game.player.random.nextInt()) % 10;
                                        if (roll > 8) {
                                            spawnBullet();
                                        } else if (roll > 5) {
                                            setIdleFrames();
                                        }
                                    }
                                } else if (stateTimer > 2000) {
                                    stateTimer = 0;
                                    roll = Math.abs(Game.player.random.nextInt()) % 10;
                                    if (roll > 6) {
                                        setIdleFrames();
                                    }
                                }
                            }
                        }
                        drawOffsetY = (byte) (frameIndex % 2);
                        placeSprite(body, posX.intPart + drawOffsetX, posY.intPart + drawOffsetY);
                        if (auxSprite.getFrame() >= 1) {
                            placeSprite(auxSprite, posX.intPart, posY.intPart);
                        } else {
                            placeSprite(auxSprite, posX.intPart - 2, posY.intPart + 2);
                        }
                        auxSprite.setVisible(true);
                        drawOffsetX = (byte) (frameIndex % 2 > 0 ? 2 : 0);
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
                        if (stateTimer > 1500 && !Game.player.paused) {
                            stateTimer = 0;
                            int roll = Math.abs(Game.player.random.nextInt()) % 10;
                            if (roll > 4) {
                                resetState();
                            } else if (roll > 0) {
                                resetState();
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
                        if (stateTimer < 700) {
                            auxSprite.setFrame(2);
                            return;
                        }
                        if (stateTimer < 1000) {
                            stateTimer = 1000;
                            // stateTimer is moved to 1000 so the next tick lands in the < 1300
                            // branch. The shot fires exactly once per attack.
                            spawnFlameShot();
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
                setPosition(posX.intPart, posY.intPart + 5);
                placeSprite(body, posX.intPart + 8, posY.intPart - 16 + 5);
                if (state == 1) {
                    if (target != null) {
                        target.posY.assign(posY);
                    }
                    // On arrival the lift snaps exactly to the destination, swaps the stored rows,
                    // re-marks its cells as '+', and puts any carried block back on the grid as
                    // '$' before releasing it.
                    if (posY.intPart + 32 > drawOffsetY * 16) {
                        state = 0;
                        Game.player.hero.state = 0;
                        posY.setFromParts(drawOffsetY * 16 - 32, 0);
                        impulse.setFromParts(0, 0);
                        drawOffsetY = drawOffsetX;
                        markTilesBlocked(posX.intPart, posY.intPart + 32);
                        if (target != null) {
                            target.state = 0;
                            target.posY.assign(posY);
                            if (target.type == 22) {
                                markTilesOccupied(target.posX.intPart, target.posY.intPart);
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
                        Game.player.hero.state = 0;
                        posY.setFromParts(drawOffsetY * 16 - 32, 0);
                        impulse.setFromParts(0, 0);
                        drawOffsetY = drawOffsetX;
                        markTilesBlocked(posX.intPart, posY.intPart + 32);
                        if (target != null) {
                            target.state = 0;
                            target.posY.assign(posY);
                            if (target.type == 22) {
                                markTilesOccupied(target.posX.intPart, target.posY.intPart);
                            }
                            target = null;
                        }
                    }
                }
                return;
            case 22:
                if (state == 1) {
                    if (!Game.player.hero.flipped && posX.intPart >= fallDistance || Game.player.hero.flipped && posX.intPart <= fallDistance) {
                        posX.setFromParts(fallDistance, 0);
                        state = 0;
                        velocity.setFromParts(0, 0);
                        if (Game.player.hero.state != 13) {
                            Game.player.hero.resetState();
                            Game.player.hero.setIdleFrames();
                            Game.player.hero.phase = 0;
                            if (Game.player.hero.flipped) {
                                Game.player.hero.posX.setFromParts(posX.intPart + width - 1, 0);
                            } else {
                                Game.player.hero.posX.setFromParts(posX.intPart - Game.player.hero.width + 1, 0);
                            }
                        }
                        if (!Game.player.isWalkable(posX.intPart / 16, posY.intPart / 16 + 2) && !Game.player.isWalkable(posX.intPart / 16 + 1, posY.intPart / 16 + 2)) {
                            phase = 0;
                            Game.player.hero.state = 14;
                            return;
                        }
                        markTilesOccupied(posX.intPart, posY.intPart);
                        return;
                    }
                    if (Game.player.hero.state != 13) {
                        if (Game.player.hero.flipped) {
                            Game.player.hero.posX.setFromParts(posX.intPart + width - 1, 0);
                            return;
                        }
                        Game.player.hero.posX.setFromParts(posX.intPart - Game.player.hero.width + 1, 0);
                        return;
                    }
                }

                return;
            case 23:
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

                if (Game.player.scrollFrozen) {
                    kind = 0;
                    if (posX.intPart + width + 10 > Game.player.viewX + Game.screen.width) {
                        posX.intPart = Game.player.viewX + Game.screen.width - width - 15;
                        setFlipped(false);
                        resetState();

                    } else if (posX.intPart - 10 < Game.player.viewX) {
                        posX.intPart = Game.player.viewX + 15;
                        setFlipped(true);
                        resetState();

                    }
                }
                setPosition(posX.intPart, posY.intPart + 16);
                placeSprite(body, posX.intPart, posY.intPart);
                switch (state) {
                    case 0:
                        if (!Game.player.paused) {
                            if (stateTimer > (Game.player.scrollFrozen ? 1800 : 2500)) {
                                stateTimer = 0;
                                if (Game.player.hero.posX.intPart < posX.intPart) {
                                    if (flipped) {
                                        spawnBullet();
                                        return;
                                    }
                                    spawnProjectile();
                                    return;
                                }
                                if (flipped) {
                                    spawnProjectile();
                                    return;
                                }
                                spawnBullet();
                                return;
                            }
                            if (!Game.player.scrollFrozen) {
                                // Away from an arena, the guard dashes when the hero comes within
                                // 80 px behind it, slows beyond 120 px and stops beyond a screen
                                // width.
                                if (grounded && velocity.value < Game.dashSpeed.value && posX.intPart - 80 < Game.player.hero.posX.intPart) {
                                    velocity.assign(Game.dashSpeed);
                                    return;
                                }
                                if (grounded && velocity.value > Game.heroWalkSpeed.value && posX.intPart - 120 > Game.player.hero.posX.intPart) {
                                    resetState();
                                    return;
                                }
                                if (grounded && posX.intPart - Game.screen.width > Game.player.hero.posX.intPart) {
                                    setIdleFrames();
                                    return;
                                }
                                if (velocity.value == 0L && posX.intPart - Game.screen.width + 80 < Game.player.hero.posX.intPart) {
                                    resetState();
                                    return;
                                }
                            }
                        }
                        return;
                    case 7:
                        // A stunned guard (type 53) recovers after a third of the stun time it was
                        // given.
                        if (stateTimer > stunTimer / 3) {
                            resetState();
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
                            Actor actor17 = new Actor((byte) 4);
                            actor17.kind = 0;
                            Game.player.addSprite(actor17);
                            actor17.velocity.assign(Game.shotSpeed);
                            if (flipped) {
                                actor17.velocity.setFromParts(0, -(int) actor17.velocity.value);
                            }
                            actor17.impulse.setFromParts(0, 0);
                            actor17.posX.setFromParts(posX.intPart + 5, 0);
                            actor17.posY.setFromParts(posY.intPart + 8, 0);
                            return;
                        }
                        if (stateTimer < 1300) {
                            body.setFrame(3);
                            return;
                        }
                        resetState();
                        return;
                    case 2:
                        if (stateTimer < 700) {
                            body.setFrame(4);
                            return;
                        }
                        if (stateTimer < 1000) {
                            body.setFrame(0);
                            stateTimer = 1000;
                            Actor actor18 = new Actor((byte) 17);
                            if (flipped) {
                                actor18.setFlipped(true);
                            }
                            Game.player.addSprite(actor18);
                            actor18.posX.assign(posX);
                            actor18.posY.assign(posY);
                            actor18.resetState();

                            return;
                        }
                        if (stateTimer < 1300) {
                            body.setFrame(0);
                            return;
                        }
                        resetState();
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
                        if (Game.player.paused || !active) {
                            return;
                        }
                        if (!flipped) {
                            setFlipped(true);
                        }

                        if (Game.player.cameraSnap) {
                            setIdleFrames();
                            return;
                        }
                        if (!grounded) {
                            return;
                        }
                        // The ambusher (type 55) waits until the hero is at least 64 px ahead,
                        // then follows while the hero or the hero's ride moves. Every 2.5 s it may
                        // attack at under 64 px or fire at under 96 px.
                        if (Game.player.hero.posX.intPart - 64 < posX.intPart) {
                            setIdleFrames();
                        } else if ((Game.player.hero.velocity.value > 0L || Game.player.hero.target.velocity.value > 0L) && velocity.value == 0L) {
                            resetState();
                        }
                        if (stateTimer > 2500) {
                            System.out.println(Game.player.hero.posX.intPart - posX.intPart);
                            if (Game.player.hero.posX.intPart - posX.intPart < 64) {
                                if (Math.abs(Game.player.random.nextInt()) % 10 > 5) {
                                    spawnProjectile();
                                }
                                return;
                            }
                            if (Game.player.hero.posX.intPart - posX.intPart < 96 && Math.abs(Game.player.random.nextInt()) % 10 > 7) {
                                spawnBullet();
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
                            Actor actor21 = new Actor((byte) 4);
                            actor21.kind = 0;
                            Game.player.addSprite(actor21);
                            actor21.velocity.assign(Game.shotSpeed);
                            if (!flipped) {
                                actor21.velocity.setFromParts(0, -(int) actor21.velocity.value);
                            }
                            actor21.impulse.setFromParts(0, 0);
                            actor21.posX.setFromParts(posX.intPart + 5, 0);
                            actor21.posY.setFromParts(posY.intPart + 8, 0);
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
                            Actor actor18 = new Actor((byte) 17);
                            if (flipped) {
                                actor18.setFlipped(true);
                            }
                            Game.player.addSprite(actor18);
                            actor18.posX.assign(posX);
                            actor18.posY.assign(posY);
                            actor18.resetState();
                            return;
                        }
                        state = 0;
                        return;
                }
                return;

        }
    }

    private int tileXAt(int n) {
        // n picks a point across the body: 0 is the left edge, 1 the middle, 2 the right edge.
        // With width 24 and posX 100 the results are tiles 6, 7 and 7.
        return (posX.intPart + width / 2 * n) / 16;
    }

    private int tileYAt(int n) {
        return (posY.intPart + height / 2 * n) / 16;
    }

    /**
     * x scales width before halving and y halves height first, so odd sizes can round differently
     * on the two axes. Off-map cells read as '.'.
     */
    private char tileAt(int x, int y) {
        int tileX = (posX.intPart + width * x / 2) / 16;
        int tileY = (posY.intPart + height / 2 * y) / 16;
        if (tileX < 0 || tileX >= Game.player.mapWidth || tileY < 0 || tileY >= Game.player.mapHeight) {
            return '\056';
        }
        return (Game.player.mapCells[tileX][tileY]);
    }

    /**
     * Reaching a map's marker cell unlocks one skill per listed map, or sets bossMapSeen, and
     * shows its message. Other maps show a null message.
     */
    private static void loadMap() {
        String label = null;
        if (Game.currentMapName.equals("map0_06")) {
            Game.skillEnabled[1] = true;
            label = Game.messageA;
        } else if (Game.currentMapName.equals("map6_06")) {
            Game.skillEnabled[0] = true;
            label = Game.messageB;
        } else if (Game.currentMapName.equals("map0_07")) {
            Game.skillEnabled[3] = true;
            label = Game.messageC;
        } else if (Game.currentMapName.equals("map4_06")) {
            Game.skillEnabled[2] = true;
            label = Game.messageD;
        } else if (Game.currentMapName.equals("map3_06")) {
            Game.bossMapSeen = true;
            label = Game.messageE;
        }
        Game.player.setMessage(label);
    }

    private void shootFlame() {
        Game.tileX = posX.intPart + width;
        Game.tileY = posY.intPart + height / 2;
        Game.hitDamage = 1;
        collectItem();
    }

    private void triggerEvent() {
        onDefeated();
    }

    private void addCoin() {
        if (cooldown < Game.player.maxHp) {
            cooldown = (cooldown + 1);
        }
        Game.player.showNotice(1);
    }

    /**
     * Consumed pickup cells become '-' if they were lowercase and '.' otherwise, so the case of
     * the letter decides the cell left behind.
     */
    private static void toggleTileCase(int x, int y) {
        char cCh;
        if (Character.isLowerCase(Game.player.mapCells[x][y])) {
            cCh = '-';
        } else {
            cCh = '.';
        }
        Game.player.mapCells[x][y] = cCh;
    }

    public final void advance(int dt) {
        // stateTimer is compared against thresholds such as 400, 800 and 2500. Pulling it back by
        // 50000 once it passes 100000 keeps those thresholds satisfied while stopping the int from
        // growing without bound.
        stateTimer += dt;
        if (stateTimer > 100000) {
            stateTimer -= 50000;
        }
        // stunTimer counts down to zero and never goes negative, because many checks test it with
        // > 0 or == 0.
        if (stunTimer >= dt) {
            stunTimer -= dt;
        } else {
            stunTimer = 0;
        }
        frameElapsed += dt; // 增加当前帧的经过时间
        // Frame advance can skip several frames in one tick. With durations {100, 200} at index 0
        // and frameElapsed 90, a dt of 250 gives 340 - 100 = 240 left over. Index 1 takes 200 of
        // it, leaving 40, and index 0 then starts with frameElapsed 40. Every duration must be
        // positive, or a leftover of 0 or more never shrinks and this loop does not end.
        frameRemaining = frameElapsed - frameDuration[frameIndex];
        // 循环处理帧切换（可能一次切换多帧）
        while (frameRemaining > 0) {
            frameIndex = (frameIndex + 1) % frameCount;
            if (frameRemaining >= frameDuration[frameIndex]) {
                frameRemaining -= frameDuration[frameIndex];
            } else {
                frameElapsed = frameRemaining;
                frameRemaining = 0;
            }
        }
        setFrame(frameIndex); // 设置当前帧
        updateAI();
        Game.tmpVelocity.assign(velocity);
        Game.tmpVelocity.scale(dt);
        posX.add(Game.tmpVelocity);
        if (phase == 1) {
            Game.tmpVelocity.assign(impulse);
            Game.tmpVelocity.scale(dt);
            posY.add(Game.tmpVelocity);
            if (type == 19) {
                if (velocity.value > 0L) {
                    if (Game.player.mapCells[posX.intPart / 16 + 1][(posY.intPart + drawOffsetY) / 16] != '\u0025') {
                        velocity.setFromParts(0, (int) -velocity.value);
                    }
                } else if (Game.player.mapCells[(posX.intPart - 1) / 16][(posY.intPart + drawOffsetY) / 16] != '\u0025') {
                    velocity.setFromParts(0, (int) -velocity.value);
                }
            } else if (type == 23) {
                if (velocity.value <= 0L) {
                    // The vehicle stops at the first solid tile ahead, snapped so its edge sits 4
                    // px inside the tile boundary.
                    if (velocity.value < 0L && !Game.player.isWalkable((posX.intPart + 4) / 16, (posY.intPart + height + 1) / 16)) {
                        velocity.setFromParts(0, 0);
                        posX.setFromParts(((posX.intPart + 4) / 16 + 1) * 16 - 4, 0);
                    }
                } else if (!Game.player.isWalkable((posX.intPart + width - 4) / 16, (posY.intPart + height + 1) / 16)) {
                    velocity.setFromParts(0, 0);
                    posX.setFromParts((posX.intPart + width - 4) / 16 * 16 - width + 4, 0);
                }
            } else if (type == 18) {
                if (Game.player.cameraTarget.type != 0 && velocity.value != 0L) {
                    if (posX.intPart < Game.player.viewX) {
                        stopHorizontal();
                        posX.setFromParts(Game.player.viewX, 0);
                    }
                    if ((posX.intPart - Game.player.viewX + width) > Game.screen.width) {
                        stopHorizontal();
                        posX.setFromParts(Game.player.viewX + Game.screen.width - width, 0);
                    }
                }
                // A platform's horizontal speed is clamped to ±dashSpeed. In state 1 friction
                // takes dt/3 units off each tick until |velocity| < 20, and then the platform
                // stops.
                if (velocity.value > Game.dashSpeed.value) {
                    velocity.assign(Game.dashSpeed);
                } else if (velocity.value < -Game.dashSpeed.value) {
                    velocity.setFromParts(0, (int) -Game.dashSpeed.value);
                }
                if (state == 1) {
                    if (velocity.value < 20L && velocity.value > -20L) {
                        stopHorizontal();
                    } else {
                        Game.tmpVelocity.setFromParts(0, 1);
                        if (velocity.value > 0) {
                            Game.tmpVelocity.scale(-dt / 3);
                        } else {
                            Game.tmpVelocity.scale(dt / 3);
                        }

                        velocity.add(Game.tmpVelocity);
                    }
                    if (velocity.value > 0L) {
                        if (Game.player.isWalkable((posX.intPart + width) / 16, posY.intPart / 16)) {
                            stopHorizontal();
                            posX.setFromParts((posX.intPart + width) / 16 * 16 - width, 0);
                        }
                    } else {
                        if (Game.player.isWalkable(posX.intPart / 16, posY.intPart / 16)) {
                            stopHorizontal();
                            posX.setFromParts((posX.intPart / 16 + 1) * 16, 0);
                        }
                    }
                }
            }
        } else if (phase == 0) {
            // The airborne Y is recomputed in closed form each tick from the jump origin: lastPos
            // + impulse*t + gravity*5000*t*t, with t = fallDistance in ms. It is not integrated
            // step by step, so lastPos and fallDistance must be reset together (resetMovement does
            // this) before any new jump or fall.
            if (!grounded) {
                // savedPos keeps the previous tick's Y. The landing scan below starts from the old
                // bottom edge so that a fast fall cannot tunnel through a floor tile.
                savedPos.assign(posY);
                posY.assign(lastPos);
                Game.tmpVelocity.assign(impulse);
                Game.tmpVelocity.scale(fallDistance);
                posY.add(Game.tmpVelocity);
                Game.tmpVelocity.assign(Game.gravity);
                Game.tmpScale.setFromParts(0, 5000);
                Game.tmpVelocity.multiply(Game.tmpScale);
                Game.tmpVelocity.scale(fallDistance * fallDistance);
                posY.add(Game.tmpVelocity);
                fallDistance += dt;
                // Landing is only tested after the first 100 ms of a jump, so a jump that starts
                // on the ground does not land again at once. A stunned actor (state 7) is tested
                // immediately.
                if (fallDistance > 100 || state == 7) {
                    int headX = tileXAt(0);
                    int footX = tileXAt(2);
                    int headY = tileYAt(2);

                    // Scan downward from savedPos bottom to find first blocking tile
                    for (int footY = (savedPos.intPart + height) / 16 + 1; footY <= headY; footY++) {
                        if (footY >= 0 && footY < Game.player.mapHeight
                                && (Game.player.isWalkable(headX, footY) || Game.player.isWalkable(footX, footY))) {
                            posY.setFromParts(footY * 16 - height, 0);
                            switch (type) {
                                case 0:
                                    if (state == 7) {
                                        resetState();
                                    } else if (state == 13) {
                                        resetState();
                                        setIdleFrames();
                                        state = 13;
                                        body.setVisible(false);
                                        attachment.setVisible(false);
                                        velocity.setFromParts(0, 0);
                                        setFrameData(Game.player.deathFrames, Game.player.deathDurations);
                                    } else {
                                        resetState();
                                    }
                                    break;
                                case 1:
                                    if (state == 13) {
                                        setImage(Game.player.overlayImage, 24, 32);
                                        width = 24;
                                        height = 32;
                                        setFrameData(Game.player.soldierCorpseFrames, Game.player.soldierCorpseDurations);
                                        velocity.setFromParts(0, 0);
                                        grounded = true;
                                    } else {
                                        resetState();
                                    }
                                    break;
                                case 2:
                                    if (state == 13) {
                                        setFrameData(Game.player.crawlerCorpseFrames, Game.player.crawlerCorpseDurations);
                                        velocity.setFromParts(0, 0);
                                        grounded = true;
                                    } else {
                                        resetState();
                                    }
                                    break;
                                case 3:
                                    spawnDust();
                                    break;
                                case 4:
                                case 5:
                                case 10:
                                case 13:
                                    break;
                                case 22:
                                    markTilesOccupied(posX.intPart, posY.intPart);
                                    resetState();
                                    phase = 1;
                                    Game.player.hero.resetState();
                                    Game.player.hero.setIdleFrames();
                                    break;
                                default:
                                    resetState();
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
                if (footY >= 0 && footY < Game.player.mapHeight && footX >= 0 && footX < Game.player.mapWidth && headX >= 0 && headX < Game.player.mapWidth
                        && !Game.player.isWalkable(footX, footY) && !Game.player.isWalkable(headX, footY)) {
                    updateBlocked();
                }
            }
            if (this.type == 53 || this.type == 55) {
                boolean tileHandled = false;
                for (int column = 0; column < 1 && !tileHandled; column++) {
                    Game.charBuffer[column] = tileAt(column, 2);
                    switch (Game.charBuffer[column]) {
                        case '<':
                            Game.player.queueTile('<', tileXAt(column), tileYAt(2));
                            if (Math.abs(Game.player.random.nextInt()) % 2 > 0) {
                                updateTurn();
                            }
                            Game.player.mapCells[tileXAt(column)][tileYAt(2)] = '\055';
                            break;
                        case '>':
                            Game.player.queueTile('>', tileXAt(column), tileYAt(2));
                            dropItem();
                            Game.player.mapCells[tileXAt(column)][tileYAt(2)] = '\055';
                            impulse.assign(Game.springVelocity);
                            velocity.add(Game.springPush);
                            break;
                        case '^':
                            dropItem();
                            Game.player.queueTile('^', tileXAt(column), tileYAt(2));
                            Game.player.mapCells[tileXAt(column)][tileYAt(2)] = '\055';
                            break;
                        default:
                            continue;
                    }
                    tileHandled = true;
                }
            }
        } else {
            // Phase 3 rides another actor. X is the target's X plus the offset stored in
            // impulse.intPart, so impulse must not be used as a speed while riding.
            posX.setFromParts(target.posX.intPart + impulse.intPart, 0);
        }
        // Row 0 of each column holds level triggers that fire once as the hero's middle passes:
        // 'C' starts a level segment and 'X' freezes scrolling and spawns a wave. The cell becomes
        // '.' so it cannot fire again.
        if (type == 0 && stunTimer == 0) {
            int column = tileXAt(1);
            if (column < Game.player.mapWidth) {
                switch (Game.player.mapCells[column][0]) {
                    case 'C':
                        Game.player.mapCells[column][0] = '\056';
                        World.startLevel(column, Game.player.mapHeight - 1);
                        Game.player.queueTile('C', column, 0);
                        break;
                    case 'X':
                        Game.player.mapCells[column][0] = '\056';
                        Game.player.scrollFrozen = true;
                        Game.player.triggerSpawnWave();
                        Game.player.queueTile('X', column, 0);
                        break;
                    default:
                        break;
                }
            }

            // Only entries 1 and 4 of charBuffer (middle column, rows 0 and 1) are refreshed here.
            // The other entries keep whatever was last written, including index 0 from the type
            // 53/55 spring check.
            for (int pass = 1; pass < 2; ++pass) {
                for (int row = 0; row < 2; ++row) {
                    Game.charBuffer[row * 3 + 1] = Character.toUpperCase(tileAt(1, row));
                }
            }
            // While crouching in the first two frames, row 0 (the head cell) is skipped, so
            // pickups at head height are not taken.
            int start = state == 1 && frameIndex <= 1 ? 3 : 0;
            for (int i = start; i < 9; ++i) {
                int cellX;
                int cellY;
                switch (Game.charBuffer[i]) {
                    case '@':
                        // charBuffer is a 3x3 grid: i % 3 is the column index passed to tileXAt
                        // and i / 3 is the row index passed to tileYAt.
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        if (cellX >= 0 && cellX < Game.player.mapWidth && cellY >= 0 && cellY < Game.player.mapHeight) {
                            Game.player.setTile(Game.player.frontLayers, cellX, cellY, 0);
                            toggleTileCase(cellX, cellY);
                            Game.player.queueTile('@', cellX, cellY);
                            loadMap();
                            Game.player.energy = 99;
                        }
                        break;
                    case 'B':
                        if (!grounded) {
                            break;
                        }
                        toggleTileCase(tileXAt(i % 3), tileYAt(i / 3));
                        Game.player.saveGame(true);
                        Game.player.queuedCount = 0;
                        Game.player.levelDone = true;
                        break;
                    case 'F':
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3) + 1;
                        if (Game.player.isWalkable(cellX, cellY)) {
                            if (grounded && cellY - 1 > posY.intPart / 16 && phase != 3) {
                                shootFlame();
                            }
                            break;
                        }
                        shootFlame();
                        break;
                    case 'H':
                        Actor actor3 = new Actor((byte) 8);
                        actor3.posX.setFromParts(posX.intPart + width, 0);
                        actor3.posY.setFromParts(posY.intPart + height / 2, 0);
                        Game.player.addSprite(actor3);

                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        if (cellX >= 0 && cellX < Game.player.mapWidth && cellY >= 0 && cellY < Game.player.mapHeight) {
                            Game.player.setTile(Game.player.frontLayers, cellX, cellY, 0);
                            toggleTileCase(cellX, cellY);
                            Game.player.queueTile('H', cellX, cellY);
                            addCoin();
                        }
                        break;
                    case 'K':
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        Game.player.heroHp += 3;
                        Game.player.setTile(Game.player.frontLayers, cellX, cellY, 0);
                        toggleTileCase(cellX, cellY);
                        Game.player.queueTile('K', cellX, cellY);
                        break;
                    case 'N':
                        cellX = tileXAt(i % 3);
                        cellY = tileYAt(i / 3);
                        Game.player.heroMp += 2;
                        Game.player.setTile(Game.player.frontLayers, cellX, cellY, 0);
                        toggleTileCase(cellX, cellY);
                        Game.player.queueTile('N', cellX, cellY);
                        break;
                    case 'V':
                        cellY = tileYAt(i / 3);
                        if (grounded && cellY > posY.intPart / 16 && phase != 3) {
                            triggerEvent();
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
                if (posY.intPart > Game.deathY) {
                    phase = 1;
                    impulse.setFromParts(0, 0);
                    onDefeated();
                }
                break;
        }
        checkCollisions();
    }

    /**
     * Positive hitDamage is damage dealt and 0 only spawns a dust effect. Negative values mark
     * contact with an object rather than an attack: -1 is a riding platform (18/19/20), -2 is a
     * pushable piece (21/22) and -3 is the vehicle (23). Only the negative cases record hitTarget.
     */
    private void prepareHit() {
        int damage;
        switch (type) {
            case 0: {
                Game.hitDamage = 2;
                int knockY;
                switch (state) {
                    case 2:
                    case 11:
                        // The knockback direction follows the attacker's facing. A rising strike
                        // (state 3) lifts the target with -1400 and a downward one (state 4)
                        // pushes it down with +1400.
                        Game.knockbackX = flipped ? -900 : 900;
                        knockY = -700;
                        break;
                    case 3:
                        Game.knockbackX = flipped ? 500 : -500;
                        knockY = -1400;
                        break;
                    case 4:
                        Game.knockbackX = flipped ? 500 : -500;
                        knockY = 1400;
                        break;
                    default:
                        return;
                }
                Game.knockbackY = knockY;
                return;
            }
            case 1:
                Game.hitDamage = 2;
                Game.knockbackX = -10;
                return;
            case 2:
                Game.hitDamage = 2;
                Game.knockbackX = -10;
                return;
            case 4:
                Game.hitDamage = 1;
                Game.knockbackX = velocity.intPart;
                Game.knockbackY = impulse.intPart;
                return;
            case 5:
            case 10:
                Game.hitDamage = 1;
                return;
            case 6:
                Game.hitDamage = 3;
                return;
            case 13:
                Game.hitDamage = 1;
                return;
            case 14:
                Game.hitDamage = 0;
                return;
            case 17:
                Game.hitDamage = 2;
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
                Game.hitDamage = 2;
                return;
            default:
                return;
        }
        Game.hitDamage = damage;
        Game.player.hitTarget = this;
    }

    /**
     * prepareHit runs first so that Game.hitDamage and Game.hitTarget describe this actor.
     * Game.tileX/tileY are set to the midpoint between the hit box centre and the other actor's
     * centre, even when there is no overlap. Callers use that point to place hit effects.
     */
    private boolean overlaps(Actor other) {
        prepareHit();
        if (flipped) {
            // When flipped, the hit box is mirrored inside the actor's width: its right edge is
            // posX + width - hitOffsetX.
            Game.tileX = (posX.intPart + width - hitOffsetX - hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
            Game.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
            return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                    && posX.intPart + width - hitOffsetX >= other.posX.intPart && posX.intPart + width - hitOffsetX - hitWidth < other.posX.intPart + other.width;
        }
        Game.tileX = (posX.intPart + hitOffsetX + hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
        Game.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
        return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                && posX.intPart + hitOffsetX + hitWidth >= other.posX.intPart && posX.intPart + hitOffsetX < other.posX.intPart + other.width;
    }

    // 目标蹲下时只检测其下半身
    private boolean overlapsBody(Actor other) {
        if (other.state != 1 && other.state != 11 && other.state != 12) {
            return overlaps(other);
        }
        prepareHit();
        if (flipped) {
            Game.tileX = (posX.intPart + width - hitOffsetX - hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
            Game.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
            return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart + other.height / 2 && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                    && posX.intPart + width - hitOffsetX >= other.posX.intPart && posX.intPart + width - hitOffsetX - hitWidth < other.posX.intPart + other.width;
        }
        Game.tileX = (posX.intPart + hitOffsetX + hitWidth / 2 + other.posX.intPart + other.width / 2) / 2;
        Game.tileY = (posY.intPart + hitOffsetY + hitHeight / 2 + other.posY.intPart + other.height / 2) / 2;
        return posY.intPart + hitOffsetY + hitHeight >= other.posY.intPart + other.height / 2 && posY.intPart + hitOffsetY < other.posY.intPart + other.height
                && posX.intPart + hitOffsetX + hitWidth >= other.posX.intPart && posX.intPart + hitOffsetX < other.posX.intPart + other.width;
    }

    private void checkCollisions() {
        // kind 3 is a pure effect and never collides. kind 0/5 hit the hero, kind 1/4 hit kind 0
        // actors, and kind 2 hits kind 0 and kind 1.
        if (kind == 3) {
            return;
        }
        if (!active) {
            return;
        }
        switch (kind) {
            case 0:
            case 5:
                if (Game.player.hero.stunTimer == 0 && overlapsBody(Game.player.hero)) {
                    Game.player.hero.collectItem();
                    if (type == 13) {
                        setFrameData(Game.player.flyerHitFrames, Game.player.flyerDurations);
                        state = 7;
                        return;
                    }
                }
                break;
            case 1:
            case 4:
                for (Actor other = Game.player.spriteHead; other != null; other = other.next) {
                    if (other.kind == 0 && other.stunTimer <= 0) {
                        if (other.type == 1) {
                            if (overlapsBody(other)) {
                                // A shot that hits a soldier crouching, or above the soldier's top
                                // 16 px while the soldier shows aux frame 0, is deflected. It
                                // turns harmless (kind 3) and falls back at half speed, and the
                                // hit then passes 0 damage.
                                if (type == 4 && other.auxSprite.getFrame() == 0 && (other.state == 1 || Game.tileY < other.posY.intPart + 16)) {
                                    Game.hitDamage = 0;
                                    kind = 3;
                                    phase = 0;
                                    velocity.setFromParts(0, (int) -velocity.value / 2);
                                }
                                other.collectItem();
                            }
                        } else if (overlaps(other)) {
                            other.collectItem();
                        }
                    }
                }
                return;
            case 2:
                for (Actor other = Game.player.spriteHead; other != null; other = other.next) {
                    // Lifts and platforms (type 18) hit even stunned actors, so a riding actor
                    // stays attached through invulnerability.
                    if (other.kind <= 1 && (other.kind == 1 || other.kind == 0) && (other.stunTimer <= 0 || type == 18) && overlaps(other)) {
                        if (type == 6) {
                            // Explosion knockback keeps only the sign of the offset from the blast
                            // centre. A target down-right of centre gets (+800, +2300), and an
                            // offset of 0 on an axis gives no push on that axis.
                            Game.knockbackX = other.posX.intPart + other.width / 2 - Game.tileX;
                            Game.knockbackY = other.posY.intPart + other.height / 2 - Game.tileY;
                            if (Game.knockbackX != 0) {
                                Game.knockbackX = Game.knockbackX / Math.abs(Game.knockbackX) * 800;
                            }
                            if (Game.knockbackY != 0) {
                                Game.knockbackY = Game.knockbackY / Math.abs(Game.knockbackY) * 2300;
                            }
                        }
                        other.collectItem();
                    }
                }
                return;
            default:
                break;
        }
    }

    public final Actor findNearestEnemy() {
        facing = 0;
        int best = Integer.MAX_VALUE;
        Actor nearest = null;
        Actor candidate;
        // Iteration starts at the node after spriteHead, so the head itself is never a candidate,
        // and spriteHead must not be null. Only candidates at most 128 px right of the hero's
        // right edge count.
        for (Actor node = Game.player.spriteHead; (candidate = node.next) != null; node = candidate) {
            int dx;
            if ((candidate.type == 5 || candidate.type == 10 || candidate.type == 1 || candidate.type == 2 || candidate.type == 13 || candidate.type == 4 || candidate.type == 53)
                    && candidate.state != 13 && candidate.state != 7 && candidate.kind == 0
                    && (dx = candidate.getX() - (Game.player.hero.getX() + Game.player.hero.getWidth())) <= 128) {
                int dy = candidate.posY.intPart - Game.player.hero.posY.intPart;
                int distance = (dx * dx + dy * dy) * 100;
                if (distance < best) {
                    best = distance;
                    nearest = candidate;
                }
            }
        }
        if (nearest != null) {
            int heroMiddle = Game.player.hero.posY.intPart + Game.player.hero.height / 2;
            int heroTop = Game.player.hero.posY.intPart;
            int enemyTop = nearest.posY.intPart;
            int enemyBottom = nearest.posY.intPart + nearest.height;
            int margin = nearest.height / 2;
            // A crouching soldier presents only its lower half, with a quarter-height margin.
            if (nearest.type == 1 && nearest.state == 1) {
                enemyTop = nearest.posY.intPart + nearest.height / 2;
                margin = nearest.height / 4;
            }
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

    private void setSoundLevel() {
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
                rate = Game.player.paused ? 0 : 50;
                break;
            default:
                rate = 1;
                break;
        }
        Game.scoreRate = rate;
    }
}
