/*
 * A single screen object serves several non-gameplay modes: start splash, guide pages, in-game
 * status panel, loading screen, world map and tutorial text. The constructor picks `mode` and
 * loads that mode's images, text and slot settings. After that, `paint`, `update` and `keyPressed`
 * each switch on the same `mode` and read and write the shared static `GameState`. Leaving a mode
 * calls `unload` and then replaces `GameState.screen.currentScreen`. The loading screen relies on
 * call order: `paint` must draw the loading text once, setting `index` to 1, before `update` calls
 * `openNextScreen` to build the screen chosen by `nextMode`.
 */
package cymeRel;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import cymeRel.menu.MenuScreen;

/**
 * Implements `GameObject` so it can be stored in `GameState.screen.currentScreen` next to
 * `MenuScreen` and `LevelScene`. Which fields are meaningful depends on `mode`, and several fields
 * have a different meaning in each mode.
 */
public final class InfoScreen implements GameObject {

    // ===== 常量定义 =====

public static final int SCREEN_WORLD_MAP   = 6;
    public static final int SCREEN_START       = 0;
    public static final int SCREEN_GUIDE       = 1;
    public static final int SCREEN_INFOGAME    = 4;
    public static final int SCREEN_LOADSCREEN  = 5;
    public static final int SCREEN_TUTORIAL    = 7;

    // ===== 成员变量 =====
    public int mode;                   // 当前场景模式（由 SCREEN_* 定义）
    public Image image = null;         // 场景图片资源
    public int width = 0;              // 图片宽度 或 界面宽度
    public int height = 0;             // 图片高度 或 界面高度
    public int x = 0;                  // 绘制或逻辑 X 坐标
    public int y = 0;                  // 绘制或逻辑 Y 坐标
    public long elapsed = 0L;          // 累计时间，用于开始画面动画与地图光标闪烁
    /**
     * Static, so a value set by one instance is seen by all of them. It starts at 1, and the
     * start-screen constructor raises it to 3.
     */
    public static byte progressStep = 1;
    int counter = 0;                // 开始画面动画的递减计数
    /**
     * The start-screen animation in `update` advances only while this is true. The constructor
     * sets it to false.
     */
    public boolean active = false;     // 开始画面动画是否激活
    public int progress = 0;           // 开始画面动画进度
    public boolean blink = false;      // 加载页边框重绘标志 或 地图光标闪烁状态
    /**
     * Uses `openNextScreen` numbering (0 menu, 1 world map, 2 level scene), which differs from the
     * `SCREEN_*` values. Assigning `SCREEN_START` (0) therefore means "go to the menu".
     */
    public int nextMode = 0;           // 加载完成后跳转的目标
    /**
     * In the loading screen, 0 means the text is not drawn yet and 1 means it has been drawn. On
     * the world map it is the index of the highlighted map in the `GameState.map*` arrays.
     */
    public int index = 0;              // 加载阶段 或 地图选中索引
    public Image sprites = null;       // 精灵图集（地图标记、装饰图标等）
    public String[] lines = null;      // 文本行集合（指南文本、剧情文本等）
    public int cameraX;                // 地图摄像机 X
    public int cameraY;                // 地图摄像机 Y
    public int scrollStep = 10;        // 摄像机移动步长
    /**
     * `keyPressed` acts only when the previously recorded key was 0. Because this starts at -1,
     * the first call after construction is ignored and only records its key. A 0 must arrive
     * between presses to re-arm the handler.
     */
    public int lastKey = -1;           // 上一次按键缓存（防抖用）
    public int entryCount = 0;         // 引导数据条目总数
    public int lineCount = 0;          // 引导数据总行数
    public int selected = 0;           // 当前选中条目索引
    /**
     * Parallel to `titles` and `lineStarts`. Entry i owns `lines[lineStarts[i]]` up to
     * `lines[lineStarts[i] + lineCounts[i] - 1]`.
     */
    public int[] lineCounts = null;    // 每条条目的行数
    public int[] lineStarts = null;    // 每条条目在 lines 中的起始索引
    public String[] titles = null;     // 每条条目的标题
    public TextRenderer font = null;   // 文字渲染器
    private int savedControls = 0;        // 保存的 controlsOption（离开指南屏幕时恢复）



    // ===== 构造函数 =====

    public InfoScreen(int mode) {
        // Asks for collection before this mode loads its images, giving memory released by the
        // previous screen's `unload` a chance to be reclaimed first.
        System.gc();
        this.mode = mode;

        switch (mode) {
            case SCREEN_START:
                GameScreen.setTopSlot(5);
                GameScreen.setBottomSlot(5);
                GameScreen.setMidSlot(3);
                this.image = GameScreen.loadImage(GameState.startImagePath);
                this.active = false;
                progressStep = 3;
                break;

            case SCREEN_GUIDE:
                // `controlsOption` is overwritten while the guide is open. `unload` writes the
                // saved value back, so every exit from the guide must go through `unload`.
                this.savedControls = GameState.controlsOption;
                GameState.controlsOption = 451;
                GameState.screen.clearScreen();
                GameScreen.setTopSlot(5);
                GameScreen.setMidSlot(3);
                GameScreen.setBottomSlot(6);
                // `loadGuide` fills `titles`, `lines`, `lineStarts` and `lineCounts` before
                // painting can read them. The renderer starts on the body font, and `paint`
                // switches it per line.
                loadGuide();
                this.font = new TextRenderer();
                this.font.fontImage = GameState.fontImage;
                break;

			case SCREEN_INFOGAME:
				// The status panel is inset 20 pixels on each side and 10 pixels at the top and
				// bottom. For example, a 176-wide screen gives a 136-wide panel at x 20. No image
				// is loaded here, so the centring step below leaves these values as they are.
				this.width = GameState.screen.screenWidth - 40;
                this.height = GameState.playfieldHeight - 20;
                this.x = 20;
                this.y = 10;
				break;
				
            case SCREEN_LOADSCREEN:
                this.index = 0;
                this.blink = true;
                // `SCREEN_START` is 0, which `openNextScreen` maps to a menu. Callers that need
                // another target overwrite `nextMode` after construction.
                this.nextMode = SCREEN_START;
                break;

            case SCREEN_WORLD_MAP:
                GameScreen.setTopSlot(1);
                GameScreen.setBottomSlot(5);
                GameScreen.setMidSlot(3);
                this.image = GameScreen.loadImage(GameState.worldMapPath);
                this.sprites = GameScreen.loadImage(GameState.addonPath);
                // The highlight resumes at `lastMapIndex` when it is non-negative. The camera
                // below is still centred on `mapIndex`, the current map.
                this.index = (GameState.lastMapIndex >= 0) ? GameState.lastMapIndex : GameState.mapIndex;
                this.nextMode = SCREEN_START;

                // The camera starts at the current map's position and then steps left by
                // `scrollStep` until the view fits inside a 176-pixel-wide map. For example, with
                // mapX 150 and screenWidth 128, it steps 150, 140, … 50 (178 is still over 176)
                // and stops at 40 (168). A screen wider than 176 goes negative, which the next
                // check clamps to 0.
                this.cameraX = GameState.mapX[GameState.mapIndex];
                this.cameraY = GameState.mapY[GameState.mapIndex];
                while (this.cameraX + GameState.screen.screenWidth > 176) {
                    this.cameraX -= this.scrollStep;
                }
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                // Same clamp vertically, using hudY as the view height against a map 220
                // pixels tall.
                while (this.cameraY + GameState.hudY > 220) {
                    this.cameraY -= this.scrollStep;
                }
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                }
                break;

        }

        // Only modes that loaded an image reach this step (start and world map). Their size comes
        // from the image, and `x`/`y` centre it. For example, a 100-wide image on a 176-wide
        // screen gives x 38. The start screen later compares `progress` against this `height`.
        if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            this.x = (GameState.screen.screenWidth - this.width) / 2;
            this.y = (GameState.screen.screenHeight - this.height) / 2;
        }
    }

    // ===== 绘制方法 =====

    private void drawStatus(Graphics g) {
        switch (mode) {
			case SCREEN_INFOGAME:
				g.setColor(8035395);
				g.fillRect(x, y, width, height);
				g.setColor(0);
				g.drawRect(x, y, width - 1, height - 1);
				g.drawRect(x + 2, y + 2, width - 5, height - 5);
				g.setColor(16777215);
				g.drawString(new StringBuffer().append("Level: ").append(GameState.playerLevel).toString(), x + 10, y + 10, Graphics.TOP | Graphics.LEFT);
				g.drawString(new StringBuffer().append("EXP: ").append(GameState.score).toString(), x + 10, y + 30, Graphics.TOP | Graphics.LEFT);
				g.drawString(new StringBuffer().append("HP: ").append(GameState.levelScene.hero.hp).toString(), x + 10, y + 50, Graphics.TOP | Graphics.LEFT);
				g.drawString(new StringBuffer().append("SP: ").append(GameState.levelScene.energy).toString(), x + 10, y + 70, Graphics.TOP | Graphics.LEFT);
				break;
            default:
                break;
        }
    }

    /**
     * Each mode draws its own full frame. The world map returns early from both of its branches,
     * so nothing after its case runs for it.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            /**
             * 初始画面：
             * - 填充背景为白色
             * - 绘制开始图像（居中）
             */
            case SCREEN_START:
                g.setColor(16777215);
                g.fillRect(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
                g.drawImage(this.image, GameState.screen.screenWidth / 2, GameState.screen.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            /**
             * 指南页：
             * - 在顶部绘制标题面板
             * - 在其下方绘制当前条目的所有文本行
             */
            case SCREEN_GUIDE:
                // Clips to the area above `hudY`, so guide text cannot spill into the area below
                // it.
                g.setClip(0, 0, GameState.screen.screenWidth, GameState.hudY);
                // Centres a 91-pixel-tall block in the area above hudY; the 13-pixel title
                // bar sits at the top of that block, and each text line below it takes a further
                // 13 pixels.
                int panelY = (GameState.hudY - 91) / 2;
                g.setColor(8628933);
                g.fillRect(0, panelY, GameState.screen.screenWidth, 13);
                g.setColor(9748445);
                g.drawRect(0, panelY, GameState.screen.screenWidth, 13);
                // The title is drawn with the dialog font at x 29. The font is then switched back
                // for the body, because the same renderer instance is reused for both.
                this.font.fontImage = GameState.dialogFontImage;
                this.font.setText(this.titles[this.selected]);
                this.font.drawText(g, 29, panelY);
                int textY = panelY + 13;
                this.font.fontImage = GameState.fontImage;
                for (int i = this.lineStarts[this.selected]; i < this.lineStarts[this.selected] + this.lineCounts[this.selected]; i++) {
                    this.font.setText(this.lines[i]);
                    this.font.drawText(g, 8, textY);
                    textY += 13;
                }
                break;
			case SCREEN_INFOGAME:
				drawStatus(g);
                break;
			/**
             * 加载页：
             * - 边框 + 提示文字
             */
            case SCREEN_LOADSCREEN:
                // The white box with its double border is drawn on the first paint only, then
                // `blink` is cleared. With screenHeight 208 the outer box spans y 91 to 117 and
                // the inner box starts at y 93.
                if (this.blink) {
                    g.setColor(16777215);
                    g.fillRect(4, (GameState.screen.screenHeight / 2) - 13, GameState.screen.screenWidth - 8, 26);
                    g.setColor(0);
                    g.drawRect(4, (GameState.screen.screenHeight / 2) - 13, GameState.screen.screenWidth - 8, 26);
                    g.drawRect(6, ((GameState.screen.screenHeight / 2) - 13) + 2, GameState.screen.screenWidth - 12, 22);
                    this.blink = false;
                }
                // 第一次绘制文字后切换到下一阶段
                if (this.index == 0) {
                    GameState.textRenderer.fontImage = GameState.fontImage;
                    GameState.textRenderer.setText(GameState.loadingText);
                    GameState.textRenderer.drawText(g, (GameState.screen.screenWidth / 2) - 56, (GameState.screen.screenHeight / 2) - 6);
                    // Setting `index` to 1 is the signal `update` waits for. This guarantees the
                    // loading message is on screen before the next screen's constructor runs.
                    this.index = 1;
                }
                break;

            /**
             * 世界地图：
             * - 清黑背景 + 绘制地图图像
             * - 特效管理器控制动画播放
             * - 地图图标（未访问/已访问/当前）
             */
            case SCREEN_WORLD_MAP:
                // While an effect manager exists it owns the whole frame and the map is not drawn.
                // A manager that has become inactive is dropped here (and in `update`), and the
                // map is drawn from the following frame.
                if (GameState.effectManager != null) {
                    if (GameState.effectManager.active) {
                        GameState.effectManager.paint(g);
                    } else {
                        GameState.effectManager = null;
                    }
                    return;
                } else {
                    g.setClip(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
                    if (GameState.screen.screenHeight >= this.image.getHeight()) {
                        g.setColor(0);
                        g.fillRect(0, this.image.getHeight(), GameState.screen.screenWidth, GameState.hudY - this.image.getHeight());
                    }
                    // When the map image is wider than the screen or taller than `hudY`, only the
                    // screenWidth × hudY window at the camera position is copied. Otherwise the
                    // whole image is drawn at the origin.
                    if (GameState.screen.screenWidth < this.image.getWidth() || GameState.hudY < this.image.getHeight()) {
                        g.drawRegion(this.image, this.cameraX, this.cameraY, GameState.screen.screenWidth, GameState.hudY, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // 选中关卡的闪烁光标
                    if (this.blink) {
                        // Both cursor states use the first 16×16 frame. One is drawn untransformed
                        // at offset (16, 16), the other mirrored and rotated and 2 pixels further
                        // right. The two alternate as `update` flips `blink`.
                        g.drawRegion(this.sprites, 0, 0, 16, 16, Sprite.TRANS_NONE, (GameState.mapX[this.index] + 16) - this.cameraX, (GameState.mapY[this.index] + 16) - this.cameraY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(this.sprites, 0, 0, 16, 16, Sprite.TRANS_MIRROR_ROT270, (GameState.mapX[this.index] + 18) - this.cameraX, (GameState.mapY[this.index] + 16) - this.cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Frame x 32 marks the current `mapIndex`. The −8 offsets centre a 16-pixel
                    // icon on the map point.
                    g.drawRegion(this.sprites, 32, 0, 16, 16, Sprite.TRANS_NONE, (GameState.mapX[GameState.mapIndex] - 8) - this.cameraX, (GameState.mapY[GameState.mapIndex] - 8) - this.cameraY, Graphics.TOP | Graphics.LEFT);
                    int i = 0;
                    // Each map gets one icon. Frame 16 is used when it is not open. Frame 48 is
                    // used when it is open and not done, except for the current map, which already
                    // shows frame 32. Frame 64 is used when it is done; for the current map it is
                    // shifted 16 pixels right so it sits beside the current-map marker.
                    while (i < GameState.mapCount) {
                        if (!GameState.mapOpen[i]) {
                            g.drawRegion(this.sprites, 16, 0, 16, 16, Sprite.TRANS_NONE, GameState.mapX[i] - 8 - this.cameraX, GameState.mapY[i] - 8 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                        } else if (!GameState.mapDone[i]) {
                            if (i != GameState.mapIndex) {
                                g.drawRegion(this.sprites, 48, 0, 16, 16, Sprite.TRANS_NONE, GameState.mapX[i] - 8 - this.cameraX, GameState.mapY[i] - 8 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (i == GameState.mapIndex) {
                            g.drawRegion(this.sprites, 64, 0, 16, 16, Sprite.TRANS_NONE, (GameState.mapX[i] - 8) - this.cameraX + 16, GameState.mapY[i] - 8 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawRegion(this.sprites, 64, 0, 16, 16, Sprite.TRANS_NONE, GameState.mapX[i] - 8 - this.cameraX, GameState.mapY[i] - 8 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                        i++;
                    }
                    return;
                }
            // Uses `lines` as given: `lines` must already be filled (for example by `loadStory`)
            // before this mode is painted, because the constructor loads no text for it.
            case SCREEN_TUTORIAL:
                g.setClip(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
                g.setColor(14965020);
                g.fillRect(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
                GameState.textRenderer.fontImage = GameState.dialogFontImage;
                for (int i2 = 0; i2 < this.lines.length; i2++) {
                    GameState.textRenderer.setText(this.lines[i2]);
                    GameState.textRenderer.drawText(g, 15, (i2 * 16) + 12);
                    if (i2 % 2 == 0) {
                        g.setColor(16503381);
                        g.fillRect(5, (i2 * 16) + 18, 5, 5);
                    }
                }
                break;
        }
    }

    // ===== 更新逻辑 =====

    public final void update(int delta) {
        // An active effect manager takes every update tick, so mode timers and transitions pause
        // until it ends.
        if (GameState.effectManager != null) {
            if (GameState.effectManager.active) {
                GameState.effectManager.update(delta);
            } else {
                GameState.effectManager = null;
            }
            return;
        }
        // `delta` accumulates across ticks. Modes with timers reset `elapsed` to zero when their
        // step fires.
        this.elapsed += delta;
        switch (mode) {
            case SCREEN_START:
                if (this.active) {
                    if (this.elapsed >= 100) {
                        // Every 100 ms, progress grows by progressStep (3 for the start screen),
                        // so the screen moves to the menu once progress reaches the image height.
                        // For example, a 90-pixel image takes 30 steps, about 3 seconds.
                        this.counter -= progressStep;
                        this.progress += progressStep;
                        this.elapsed = 0L;
                    }

                    // Runs on the tick that `progress` reaches the image height taken in the
                    // constructor. Music is stopped and resources released before the menu is
                    // created.
                    if (this.progress >= this.height) {
                        GameScreen.stopMusic();
                        unload();
                        GameState.screen.clearScreen();
                        GameState.screen.currentScreen = new MenuScreen(0);
                    }
                }
                break;

            case SCREEN_LOADSCREEN:
                // Waits for the first paint to set `index` to 1. This tick then frees this screen
                // and builds the target chosen by `nextMode`.
                if (this.index == 1) {
                    unload();
                    openNextScreen();
                }
                break;

            case SCREEN_WORLD_MAP:
                // The cursor flips once accumulated time exceeds 100 ms. For example, with delta
                // 40 the totals are 40, 80 and 120, so it flips on every third tick.
                if (this.elapsed > 100) {
                    this.blink = !this.blink;
                    this.elapsed = 0L;
                }
                break;
        }
    }

    // ===== 输入处理 =====
    public final void keyPressed(int key) {
        // Numeric keys use the `Canvas` constants. Soft keys, select and arrows are compared as
        // the raw negative codes listed here.
        final int KEY_1 = Canvas.KEY_NUM1, KEY_2 = Canvas.KEY_NUM2, KEY_3 = Canvas.KEY_NUM3,
                  KEY_4 = Canvas.KEY_NUM4, KEY_5 = Canvas.KEY_NUM5, KEY_6 = Canvas.KEY_NUM6,
                  KEY_7 = Canvas.KEY_NUM7, KEY_8 = Canvas.KEY_NUM8, KEY_9 = Canvas.KEY_NUM9,
                  KEY_LSK = -6, KEY_RSK = -7, KEY_ENTER = -5,
                  KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4;
        if (lastKey == 0 && key != 0) { //prevent key repetition
            switch (mode) {
                /**
                 * 开始界面：
                 * - LSK / RSK → 返回到请求界面
                 */
                case SCREEN_START:
                    // Only the two soft keys leave the start screen. They switch to whatever
                    // `nextScreen` the caller stored and then clear it.
                    if (key != KEY_RSK && key != KEY_LSK) {
                        break;
                    }
                    unload();
                    GameState.screen.clearScreen();
                    GameState.screen.currentScreen = GameState.screen.nextScreen;
                    GameState.screen.nextScreen = null;
                    break;
                /**
                 * 指南页：
                 * - LEFT / 4 → 上一条
                 * - RIGHT/ 6 → 下一条
                 * - LSK / RSK → 返回到请求界面
                 */
                case SCREEN_GUIDE:
                    // Selection wraps both ways. For example, with 5 entries, Left at entry 0 goes
                    // to entry 4 and Right at entry 4 goes to entry 0.
                    if (key == KEY_LEFT || key == KEY_4) {
                        this.selected--;
                        if (this.selected < 0) {
                            this.selected = this.entryCount - 1;
                        }
                        // Guide painting only fills the title bar, so clearing the screen is what
                        // removes the previous entry's body text.
                        GameState.screen.clearScreen();
                    }
                    if (key == KEY_RIGHT || key == KEY_6) {
                        this.selected++;
                        if (this.selected >= this.entryCount) {
                            this.selected = 0;
                        }
                        GameState.screen.clearScreen();
                    }
                    if (key == KEY_RSK || key == KEY_LSK) {
                        unload();
                        GameState.screen.clearScreen();
                        GameState.screen.currentScreen = GameState.screen.nextScreen;
                        GameState.screen.nextScreen = null;
                        // The restored screen is cast to `MenuScreen`. When it is a menu in mode
                        // 0, the mid slot is set to 5.
                        if (GameState.screen.currentScreen != null && ((MenuScreen) GameState.screen.currentScreen).mode == 0) {
                            GameScreen.setMidSlot(5);
                            break;
                        }
                    }
                    break;

                /**
                 * 信息页：
                 * - 任意键 → 返回游戏
                 */
                case SCREEN_INFOGAME:
					// Any key leaves the status panel.
					unload();
                    // Goes back to a stored screen if there is one; otherwise, once the level is
                    // cleared, hands control to the level scene and completes the level.
                    if (GameState.savedScreen != null) {
                        GameState.screen.clearScreen();
                        GameState.screen.currentScreen = GameState.savedScreen;
                        GameState.savedScreen = null;
                    } else if (GameState.levelCleared) {
                        GameState.screen.currentScreen = GameState.levelScene;
                        GameState.levelScene.completeLevel();
                    }
                    // Flags the level scene to redraw so the panel area is painted over.
                    if (GameState.levelScene != null) {
                        GameState.levelScene.needRepaint = true;
                    }
                    break;
                // Keys are ignored while loading; the switch happens in `update`.
                case SCREEN_LOADSCREEN:
                    break;
                /**
                 * 世界地图：
                 * - 数字键 1/3/7/9 移动摄像机
                 * - UP/LEFT/2/4 → 切换到上一可访问关卡
                 * - DOWN/RIGHT/8/6 → 切换到下一可访问关卡
                 * - LSK/FIRE/5 → 进入当前关卡
                 * - RSK → 返回菜单
                 */
                case SCREEN_WORLD_MAP:
                    // Keys 1, 3, 7 and 9 scroll diagonally by `scrollStep` on both axes, clamped
                    // to a 176×220 map seen through a screenWidth × hudY view. For example, key 3
                    // with screenWidth 128 and cameraX 45 gives 55, and 55+128=183 clamps to 48.
                    // Each of these keys returns at once.
                    if (key == KEY_1) {
                        this.cameraX -= this.scrollStep;
                        if (this.cameraX < 0) {
                            this.cameraX = 0;
                        }
                        this.cameraY -= this.scrollStep;
                        if (this.cameraY < 0) {
                            this.cameraY = 0;
                        }
                        return;
                    } else if (key == KEY_3) {
                        this.cameraX += this.scrollStep;
                        if (this.cameraX + GameState.screen.screenWidth > 176) {
                            this.cameraX = 176 - GameState.screen.screenWidth;
                        }
                        this.cameraY -= this.scrollStep;
                        if (this.cameraY < 0) {
                            this.cameraY = 0;
                        }
                        return;
                    } else if (key == KEY_7) {
                        this.cameraX -= this.scrollStep;
                        if (this.cameraX < 0) {
                            this.cameraX = 0;
                        }
                        this.cameraY += this.scrollStep;
                        if (this.cameraY + GameState.hudY > 220) {
                            this.cameraY = 220 - GameState.hudY;
                        }
                        return;
                    } else if (key == KEY_9) {
                        this.cameraX += this.scrollStep;
                        if (this.cameraX + GameState.screen.screenWidth > 176) {
                            this.cameraX = 176 - GameState.screen.screenWidth;
                        }
                        this.cameraY += this.scrollStep;
                        if (this.cameraY + GameState.hudY > 220) {
                            this.cameraY = 220 - GameState.hudY;
                        }
                        return;
                    }
                    // The do-while always moves at least once and stops at the first entry whose
                    // `mapOpen` is true, wrapping from 0 to `mapCount`−1. If only the current map
                    // is open, it comes back to itself.
                    if (key == KEY_UP || key == KEY_LEFT || key == KEY_2 || key == KEY_4) {
                        do {
                            this.index--;
                            if (this.index < 0) {
                                this.index = GameState.mapCount - 1;
                            }
                        } while (!GameState.mapOpen[this.index]);
                    }
                    // Same search forwards, wrapping from `mapCount`−1 to 0.
                    if (key == KEY_DOWN || key == KEY_RIGHT || key == KEY_8 || key == KEY_6) {
                        do {
                            this.index++;
                            if (this.index >= GameState.mapCount) {
                                this.index = 0;
                            }
                        } while (!GameState.mapOpen[this.index]);
                    }
                    // After any selection move, the camera is re-centred on the new map using the
                    // same step-back-and-clamp as the constructor.
                    if (key == KEY_UP || key == KEY_LEFT || key == KEY_2 || key == KEY_4 || key == KEY_DOWN || key == KEY_RIGHT || key == KEY_8 || key == KEY_6) {
                        this.cameraX = GameState.mapX[this.index];
                        this.cameraY = GameState.mapY[this.index];
                        while (this.cameraX + GameState.screen.screenWidth > 176) {
                            this.cameraX -= this.scrollStep;
                        }
                        if (this.cameraX < 0) {
                            this.cameraX = 0;
                        }
                        while (this.cameraY + GameState.hudY > 220) {
                            this.cameraY -= this.scrollStep;
                        }
                        if (this.cameraY < 0) {
                            this.cameraY = 0;
                        }
                    }
                    // Only maps whose mapDone entry is false can be entered.
                    if ((key == KEY_LSK || key == KEY_ENTER || key == KEY_5) && !GameState.mapDone[this.index]) {
                        // `mapIndex` takes the selection before the stage search, so the
                        // `currentStage`, `savedStage` and band arrays below are all indexed by
                        // the chosen map.
                        GameState.mapIndex = this.index;
                        // The current stage number is saved first so it can be restored if the
                        // entry is refused below, as happens for map 3 when map3Stage6Unlocked is
                        // false.
                        GameState.savedStage[GameState.mapIndex] = GameState.currentStage[GameState.mapIndex];
                        // 寻找下一个可进入的关卡编号
                        do {
                            GameState.currentStage[GameState.mapIndex]++;
                            // Stage numbers 1-5, 6-10 and 11-15 form three bands; firstBandStages,
                            // secondBandStages and thirdBandStages are the band sizes read by these
                            // range checks, and running past a band jumps currentStage to 6 or 11,
                            // or marks the map done and stops.
                            if (GameState.firstBandStages[GameState.mapIndex] < GameState.currentStage[GameState.mapIndex] && GameState.currentStage[GameState.mapIndex] <= 5) {
                                if (GameState.secondBandStages[GameState.mapIndex] > 0) {
                                    GameState.currentStage[GameState.mapIndex] = 6;
                                } else {
                                    if (GameState.thirdBandStages[GameState.mapIndex] <= 0) {
                                        GameState.mapDone[GameState.mapIndex] = true;
                                        break;
                                    }
                                    GameState.currentStage[GameState.mapIndex] = 11;
                                }
                            }
                            // For example, with bands of 3, 2 and 0 stages: stage 3 becomes 4,
                            // which is past the first band, so it jumps to 6. If playerLevel is
                            // below `secondBandLevels[map][0]` it tries 7. If the level is still
                            // too low it tries 8, which is past 5+2, and with no third band the
                            // map is marked done.
                            if (5 + GameState.secondBandStages[GameState.mapIndex] < GameState.currentStage[GameState.mapIndex] && GameState.currentStage[GameState.mapIndex] <= 10) {
                                if (GameState.thirdBandStages[GameState.mapIndex] <= 0) {
                                    GameState.mapDone[GameState.mapIndex] = true;
                                    break;
                                }
                                GameState.currentStage[GameState.mapIndex] = 11;
                            }
                            if (10 + GameState.thirdBandStages[GameState.mapIndex] < GameState.currentStage[GameState.mapIndex] && GameState.currentStage[GameState.mapIndex] <= 15) {
                                // Running past the third band wraps back to 6 when a second band
                                // exists, or otherwise to 11.
                                GameState.currentStage[GameState.mapIndex] = GameState.secondBandStages[GameState.mapIndex] > 0 ? 6 : 11;
                            }
                        } while (6 <= GameState.currentStage[GameState.mapIndex] && GameState.currentStage[GameState.mapIndex] <= 10
                                && GameState.playerLevel < GameState.secondBandLevels[GameState.mapIndex][GameState.currentStage[GameState.mapIndex] - 6]);
                        if (!GameState.mapDone[GameState.mapIndex]) {
                            // This `return` keeps the world map on screen. `mapIndex` has already
                            // changed to the selection.
                            if (GameState.mapIndex == 3 && GameState.currentStage[GameState.mapIndex] == 6 && !GameState.map3Stage6Unlocked) {
                                GameState.currentStage[GameState.mapIndex] = GameState.savedStage[GameState.mapIndex];
                                return;
                            }
                            // Builds the level name as "map", the map index, "_" and a two-digit
                            // stage. For example, map 2 stage 7 gives "map2_07" and stage 12 gives
                            // "map2_12".
                            StringBuffer prefix = new StringBuffer().append("map").append(GameState.mapIndex).append("_");
                            StringBuffer number = new StringBuffer().append(GameState.currentStage[GameState.mapIndex] > 9 ? "" : "0");
                            GameState.startMap = prefix.append(number.append(GameState.currentStage[GameState.mapIndex]).toString()).toString();
                            unload();
                            // nextMode 2 makes openNextScreen build a LevelScene once the loading
                            // text has been drawn.
                            InfoScreen loadScreen = new InfoScreen(SCREEN_LOADSCREEN);
                            loadScreen.nextMode = 2;
                            GameState.screen.currentScreen = loadScreen;
                        }
                    }
                    // Checked after the entry code. Right soft key is not among the entry keys, so
                    // it only leaves the map.
                    if (key == KEY_RSK) {
                        returnToMenu();
                    }
                    break;
                /**
                 * 教程：
                 * - 任意键 → 返回到请求界面
                 */
                case SCREEN_TUTORIAL:
                    // Any key returns to `nextScreen`. Unlike the start and guide modes,
                    // `nextScreen` is not cleared here.
                    unload();
                    GameState.screen.clearScreen();
                    GameState.screen.currentScreen = GameState.screen.nextScreen;
                    break;
                /**
                 * 默认：
                 * - 返回菜单
                 */
                default:
                    // Reached only by modes without their own case. It stops music and opens a
                    // fresh menu.
                    GameScreen.stopMusic();
                    unload();
                    GameState.screen.clearScreen();
                    GameState.screen.currentScreen = new MenuScreen(0);
                    break;

            }
        }
        // The key is recorded on every call, including calls the guard ignored, so the next call's
        // check sees this one.
        this.lastKey = key;
    }

    /**
     * Acts only in world-map mode. It returns through a loading screen whose `nextMode` is 0, so
     * `openNextScreen` builds `MenuScreen(0)`. In other modes it does nothing.
     */
    private void returnToMenu() {
        switch (mode) {
            case SCREEN_WORLD_MAP:
                unload();
                InfoScreen loadScreen = new InfoScreen(SCREEN_LOADSCREEN);
                loadScreen.nextMode = SCREEN_START;
                GameState.screen.currentScreen = loadScreen;
                break;
        }
    }

    // ===== 资源管理 =====

    private void unload() {
        this.image = null;
        this.sprites = null;
        this.lines = null;
		// Puts back the clip slots and the value in controlsOption that the guide changed when it
		// opened.
		if (this.mode == SCREEN_GUIDE) {
            GameScreen.setTopSlot(1);
            GameScreen.setBottomSlot(5);
            GameState.controlsOption = this.savedControls;
        }
        System.gc();
    }

    /**
     * `nextMode` 0 builds a menu, 1 the world map and 2 a level scene; any other value also builds
     * a menu. The new screen's constructor runs here, during the loading screen's `update`.
     */
    private void openNextScreen() {
        // 根据 nextMode 创建下一个界面
        GameObject newScreen;
        switch (nextMode) {
            case 0:
                newScreen = new MenuScreen(0);
                break;
            case 1:
                newScreen = new InfoScreen(SCREEN_WORLD_MAP);
                break;
            case 2:
                newScreen = new LevelScene();
                break;
            default:
                newScreen = new MenuScreen(0);
                break;
        }
        GameState.screen.currentScreen = newScreen;
    }

    // ===== 故事加载 =====

    /**
     * 指定数字加载故事文件（.txt 格式）：
     * - 第一行为行数
     * - 后续为文本内容
     */
    public final void loadStory(int index) {
        // Reads "/story/story" + index + ".txt": for example, index 3 reads "/story/story3.txt".
        // The first line gives the count and that many lines follow. Any exception, including a
        // non-numeric count, is printed and leaves `lines` null.
        try {
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/story/story").append(index).append(".txt").toString());
            int lineCount = Integer.parseInt(GameMIDlet.readLine(is));
            this.lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                this.lines[i] = GameMIDlet.readLine(is);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.lines = null;
        }
    }

    /**
     * 加载指南文件 /guide.txt，格式：
     * - 第一个 Token：条目总数
     * - 第二个 Token：总行数
     * - 每条条目：
     *   * 第一行：该条目的行数
     *   * 第二行：标题
     *   * 接下来行数行：文本内容
     */
    private void loadGuide() {
        try {
            InputStream is = getClass().getResourceAsStream("/guide.txt");
            this.entryCount = Integer.parseInt(GameMIDlet.readToken(is));
            this.lineCount = Integer.parseInt(GameMIDlet.readToken(is));
            this.lines = new String[this.lineCount];
            this.lineCounts = new int[this.entryCount];
            this.titles = new String[this.entryCount];
            this.lineStarts = new int[this.entryCount];

            // `lineIdx` is a running offset into `lines`. For example, entries of 2 and 3 lines
            // get lineStarts 0 and 2 and fill slots 0–1 and 2–4.
            int lineIdx = 0;
            for (int i = 0; i < this.entryCount; i++) {
                this.lineCounts[i] = Integer.parseInt(GameMIDlet.readLine(is));
                this.titles[i] = GameMIDlet.readLine(is);
                for (int k = 0; k < this.lineCounts[i]; k++) {
                    this.lines[lineIdx + k] = GameMIDlet.readLine(is);
                }
                // 记录当前条目在 lines 中的起始行索引
                this.lineStarts[i] = lineIdx;
                lineIdx += this.lineCounts[i];
            }
            is.close();

            this.lines[2] = new StringBuffer().append("   ").append(this.lines[2]).toString();
            this.lines[4] = new StringBuffer().append("   ").append(this.lines[4]).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
