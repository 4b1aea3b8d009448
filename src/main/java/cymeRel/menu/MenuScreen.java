/*
 * A popup menu, built in one of four modes, paints a boxed list of rows over an optional
 * background or the level scene and turns key presses into selection moves or actions. The
 * constructor calls setup, which fills the row and sub-option tables for the mode, then
 * enterScreen, which sets the screen's slots. The menu reads and writes shared GameState fields to
 * start or reload levels, store settings and bind skills. Child menus hold this menu in
 * parentScreen, so going back can hand control, and slot setup, back to it.
 */
package cymeRel.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import cymeRel.GameObject;
import cymeRel.GameScreen;
import cymeRel.InfoScreen;
import cymeRel.GameState;
import cymeRel.LevelScene;

public final class MenuScreen implements GameObject {
	private Image background;
	private Image sprites;
	/**
	 * Chooses the row tables, position and actions; setup and activateItem handle 0 to 3, and any
	 * other value leaves labels null.
	 */
	public int mode;
	public String labels[];
	public int itemCount;
	/**
	 * One optional array of choices per row, or null when no row has choices; rows may share the
	 * same array.
	 */
	public String subLabels[][];
	/**
	 * Number of choices for the selected row; every path that changes selectedRow recomputes it,
	 * and 0 disables left/right and the arrow marker.
	 */
	public int subCount;
	public int selectedRow;
	public int selectedSub;
	private int originX;
	private int originY;
	/**
	 * Screen to return to on back; set by whichever menu opened this one and cleared once control
	 * has been handed back.
	 */
	public GameObject parentScreen;

	/**
	 * Shared by both loops in paint, so its value is only meaningful inside a loop.
	 */
	int drawRow;
	int drawColumn;
	int highlightOffset;
	int tileWidth;
	int rowHeight;
	/**
	 * Starts at -1 so key handling stays blocked until a key code of 0 arrives; activateItem and
	 * goBack reset it to -1 for the same reason.
	 */
	public int lastKey;

	public MenuScreen(int screenMode) {
		this.itemCount = 0;
		this.subCount = 0;
		this.selectedRow = 0;
		this.selectedSub = 0;
		this.originX = 40;
		this.originY = 24;
		this.highlightOffset = 0;
		this.tileWidth = 8;
		this.rowHeight = 18;
		this.lastKey = -1;
		this.mode = screenMode;
		// setup must run before enterScreen, because enterScreen reads subLabels for the selected
		// row.
		setup();
		enterScreen();
		sprites = GameScreen.loadImage(GameState.menuPath);
		if (GameState.levelScene != null) {
			GameState.levelScene.needRepaint = true;
		}
	}

	private void setup() {
		switch (mode) {
			case 0:
				GameState.currentTrackPath = GameState.trackPath;
				labels = new String[] {
						"", "", "",
						"", "", "", ""
				};
				subLabels = new String[labels.length][];
				subLabels[0] = null;
				subLabels[1] = null;
				subLabels[2] = new String[] {
						"", "", "", ""
				};
				subLabels[3] = null;
				subLabels[4] = null;
				subLabels[5] = null;
				subLabels[6] = null;
				background = GameScreen.loadImage(GameState.splashPath);
				// With 7 rows this is screenWidth minus 112, the box width, so the box sits
				// against the right edge; the top is hudY minus 133.
				originX = GameState.screen.screenWidth - 16 * labels.length;
				originY = GameState.hudY - 19 * labels.length;
				break;
			case 1:
				// Centres the 112-pixel box horizontally.
				originX = (GameState.screen.screenWidth - 112) / 2;
				originY = GameState.playfieldY + 8;
				if (GameState.deviceProfile == 2)
					originY += 16;
				GameState.currentTrackPath = GameState.battlePath;
				labels = new String[] {
						"", "", "",
						"", ""
				};
				subLabels = null;
				break;

			case 2:
				labels = new String[] {
						"", "", ""
				};
				subLabels = new String[labels.length][];
				subLabels[0] = new String[] { "", "" };
				// All three rows share one two-entry array, so each has the same two choices.
				subLabels[1] = subLabels[0];
				subLabels[2] = subLabels[0];
				originX = (GameState.screen.screenWidth - 112) / 2 + 3;
				originY = GameState.playfieldY + 11;
				break;
			case 3:
				originX = (GameState.screen.screenWidth - 112) / 2 + 3;
				originY = GameState.playfieldY + 11;
				labels = new String[GameState.skillCount];
				for (int j = 0; j < labels.length; j++)
					labels[j] = GameState.skillNames[GameState.skillIds[j] - 0x6e];

				subLabels = null;
				break;
		}
		itemCount = labels.length;
		selectedRow = 0;
		// For mode 0 with row 0 selected, subLabels[0] is null, so subCount becomes 0.
		subCount = subLabels == null || subLabels[selectedRow] == null ? 0
				: subLabels[selectedRow].length;
	}

	private void enterScreen() {
		switch (mode) {
			case 0:
			case 1:
				// Modes 3 always end with bottom slot 7, because the generic bottom-slot choice
				// below skips mode 3 when there are no choices.
				GameScreen.setTopSlot(1);
				break;
			case 2:
				GameScreen.setTopSlot(5);
				break;
			case 3:
				GameScreen.setTopSlot(5);
				GameScreen.setBottomSlot(7);
				break;
		}
		subCount = subLabels == null || subLabels[selectedRow] == null ? 0
				: subLabels[selectedRow].length;
		if (subCount > 0) {
			GameScreen.setBottomSlot(6);
		} else if (mode != 3) {
			GameScreen.setBottomSlot(5);
		}
		GameScreen.setMidSlot(mode == 0 ? 5 : 3);
	}

	public final void paint(Graphics graphics) {
		// The in-game menu draws the level first so the box appears over it.
		if (mode == 1 && GameState.levelScene != null)
			GameState.levelScene.paint(graphics);
		graphics.setClip(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
		if (background != null)
			graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		// The multiply then divide by 16 leaves itemCount*18, so 7 rows give a 128-pixel-high box
		// including the 2-pixel top margin.
		graphics.fillRect(originX, originY - 2, 112, itemCount * 18 * 16 / 16 + 2);
		graphics.setColor(0);
		graphics.drawRect(originX, originY - 2, 111, itemCount * 18 * 16 / 16 + 1);
		for (drawRow = 0; drawRow < itemCount; drawRow++) {
			highlightOffset = 0;
			GameState.textRenderer.fontImage = GameState.fontImage;
			if (drawRow == selectedRow) {
				// Moves the source region 24 pixels right in the sprite sheet to take the
				// highlighted frames, and the selected row's label uses the dialog font.
				highlightOffset = 24;
				GameState.textRenderer.fontImage = GameState.dialogFontImage;
			}
			graphics.drawRegion(sprites, highlightOffset, 0, tileWidth, 16, Sprite.TRANS_NONE, originX,
					originY + drawRow * rowHeight, Graphics.TOP | Graphics.LEFT);
			// Left cap at column 0, twelve body tiles at columns 1 to 12, then a mirrored cap at
			// column 13, giving 14 tiles of 8 pixels, the 112-pixel box width.
			for (drawColumn = 1; drawColumn <= 12; drawColumn++)
				graphics.drawRegion(sprites, highlightOffset + tileWidth - 1, 0, tileWidth, 16, Sprite.TRANS_NONE,
						originX + drawColumn * tileWidth, originY + drawRow * rowHeight, Graphics.TOP | Graphics.LEFT);

			graphics.drawRegion(sprites, highlightOffset, 0, tileWidth, 16, Sprite.TRANS_MIRROR, originX + drawColumn
					* tileWidth, originY + drawRow * rowHeight, Graphics.TOP | Graphics.LEFT);
			drawColumn++;
			GameState.textRenderer.setText(labels[drawRow]);
			GameState.textRenderer.drawText(graphics, originX + tileWidth, originY + drawRow * rowHeight
					+ 1);
		}

		// Restores the normal font so the choice text and later drawing are not in the highlight
		// font.
		GameState.textRenderer.fontImage = GameState.fontImage;
		label0: switch (mode) {
			case 0:
				switch (selectedRow) {
					case 2:
						// Only row 2 of mode 0 has choices; its current choice is drawn 72 pixels
						// into the row.
						GameState.textRenderer.setText(subLabels[selectedRow][selectedSub]);
						GameState.textRenderer.drawText(graphics, originX + 72, originY + selectedRow
								* rowHeight + 1);
						break label0;

				}
				break;
			case 2:
				switch (selectedRow) {
					case 0:
						// selectedSub is derived from the stored option on every paint, so the
						// shown choice always mirrors GameState, whatever left/right last set.
						selectedSub = GameState.musicOption == 420 ? 0 : 1;
						break;
					case 1:
						selectedSub = GameState.vibrationOption != 430 ? 1 : 0;
						break;
					case 2:
						selectedSub = GameState.controlsOption != 450 ? 1 : 0;
						break;
				}
				GameState.textRenderer.setText(subLabels[selectedRow][selectedSub]);
				GameState.textRenderer
						.drawText(graphics, originX + 72, originY + selectedRow * rowHeight + 1);
				break;
			case 3:
				for (drawRow = 0; drawRow < itemCount; drawRow++) {
					if (!GameState.skillEnabled[drawRow]) {
						graphics.setColor(0x555555);
						graphics.setStrokeStyle(Graphics.DOTTED);
						graphics.drawLine(originX, originY + drawRow * rowHeight + rowHeight / 2,
								originX + 96, originY + drawRow * rowHeight + rowHeight / 2);
					}
					// Subtracting 0x6e turns a bound skill id back into a row; an unbound slot
					// holds -1, giving -111, which matches no row.
					if (drawRow == GameState.starSkill - 0x6e)
						graphics.drawRegion(sprites, 39, 0, 7, 16, Sprite.TRANS_NONE, originX + 96, originY
								+ drawRow * rowHeight, Graphics.TOP | Graphics.LEFT);
					else if (drawRow == GameState.zeroSkill - 0x6e)
						graphics.drawRegion(sprites, 47, 0, 7, 16, Sprite.TRANS_NONE, originX + 96, originY
								+ drawRow * rowHeight, Graphics.TOP | Graphics.LEFT);
					else if (drawRow == GameState.poundSkill - 0x6e)
						graphics.drawRegion(sprites, 55, 0, 8, 16, Sprite.TRANS_NONE, originX + 96, originY
								+ drawRow * rowHeight, Graphics.TOP | Graphics.LEFT);
				}

				graphics.setStrokeStyle(Graphics.SOLID);
				break;
		}
		// Arrow marker at x+96 on the selected row when it has choices.
		if (subCount > 0)
			graphics
					.drawRegion(sprites, 16, 0, 8, 16, Sprite.TRANS_NONE, originX + 96,
							originY + selectedRow * rowHeight, Graphics.TOP | Graphics.LEFT);
	}

	public final void update(int i) {
	}

	public final void keyPressed(int keyCode) {
		// A press is handled only when the previous code was 0; any other code, and a 0 itself,
		// are just recorded, so each action needs a 0 between presses.
		if (lastKey != 0 || keyCode == 0) {
			lastKey = keyCode;
			return;
		}
		label0: switch (keyCode) {

			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				activateItem();
				break;

			case -1:
			case Canvas.KEY_NUM2:
				// Up wraps from the first row to the last; down below wraps from last to first.
				selectedRow = selectedRow <= 0 ? itemCount - 1 : selectedRow - 1;
				subCount = subLabels == null || subLabels[selectedRow] == null ? 0
						: subLabels[selectedRow].length;
				break;

			case -2:
			case Canvas.KEY_NUM8:
				selectedRow = selectedRow >= itemCount - 1 ? 0 : selectedRow + 1;
				subCount = subLabels == null || subLabels[selectedRow] == null ? 0
						: subLabels[selectedRow].length;
				break;

			case -3:
			case Canvas.KEY_NUM4:
				if (subCount > 0) {
					// Left and right cycle through the row's choices; outside mode 0 the choice is
					// applied at once, while mode 0 waits for a select key.
					selectedSub = selectedSub <= 0 ? subCount - 1 : selectedSub - 1;
					if (mode != 0)
						activateItem();
				}
				break;

			case -4:
			case Canvas.KEY_NUM6:
				if (subCount > 0) {
					selectedSub = selectedSub < subCount - 1 ? selectedSub + 1 : 0;
					if (mode != 0)
						activateItem();
				}
				break;

			default:
				// Any unlisted key other than back does something only in the skill menu.
				if (keyCode == -7)
					goBack();
				else if (mode == 3)
					// assign the selected row to one of three slots, clearing it from the others
					if (keyCode == Canvas.KEY_STAR) {
						// Storing row plus 110 keeps the 0x6e offset used when painting; row 2
						// stores 112. Clearing equal values keeps each skill on at most one of the
						// three keys.
						GameState.starSkill = selectedRow + 110;
						if (GameState.poundSkill == GameState.starSkill)
							GameState.poundSkill = -1;
						if (GameState.zeroSkill == GameState.starSkill)
							GameState.zeroSkill = -1;
					} else if (keyCode == Canvas.KEY_POUND) {
						GameState.poundSkill = selectedRow + 110;
						if (GameState.zeroSkill == GameState.poundSkill)
							GameState.zeroSkill = -1;
						if (GameState.starSkill == GameState.poundSkill)
							GameState.starSkill = -1;
					} else if (keyCode == Canvas.KEY_NUM0) {
						GameState.zeroSkill = selectedRow + 110;
						if (GameState.poundSkill == GameState.zeroSkill)
							GameState.poundSkill = -1;
						if (GameState.starSkill == GameState.zeroSkill)
							GameState.starSkill = -1;
					}
				break label0;
		}
		// Navigation keys can change subCount, so the bottom and middle slots are set again the
		// same way enterScreen sets them.
		if (keyCode == -4 || keyCode == Canvas.KEY_NUM6 || keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == -2
				|| keyCode == Canvas.KEY_NUM8 || keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
			if (subCount > 0)
				GameScreen.setBottomSlot(6);
			else if (mode != 3)
				GameScreen.setBottomSlot(5);
			GameScreen.setMidSlot(mode == 0 ? 5 : 3);
		}
		lastKey = keyCode;
	}

	private void activateItem() {
		// Blocks key handling until a 0 key code arrives, so the press that triggered this action
		// is not repeated on the new screen.
		lastKey = -1;
		label0: switch (mode) {
			case 0:
				switch (selectedRow) {
					case 0:
						GameState.practiceMode = false;
						GameScreen.resetMapState();
						InfoScreen levelScreen = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
						levelScreen.nextMode = 1;
						GameState.screen.currentScreen = levelScreen;
						break label0;

					case 1:
						GameState.practiceMode = false;
						GameScreen.loadMapState();
						InfoScreen levelScreen1 = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
						levelScreen1.nextMode = 1;
						GameState.screen.currentScreen = levelScreen1;
						break label0;

					case 2:
						GameState.practiceMode = true;
						// Builds the start map name from the chosen choice; choice 3 gives "4".
						GameState.startMap = (new StringBuffer()).append("").append(selectedSub + 1)
								.toString();
						InfoScreen levelScreen2 = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
						levelScreen2.nextMode = 2;
						GameState.screen.currentScreen = levelScreen2;
						break label0;

					case 3:
						MenuScreen menu = new MenuScreen(2);
						// Overrides the position setup chose so the settings box sits 5 pixels
						// down and right of this one.
						menu.originX = originX + 5;
						menu.originY = originY + 5;
						menu.parentScreen = this;
						GameState.screen.currentScreen = menu;
						break label0;

					case 4:
						InfoScreen screen = new InfoScreen(InfoScreen.SCREEN_GUIDE);
						// Stores the current screen as nextScreen before switching, so that screen
						// can be shown again afterwards.
						GameState.screen.nextScreen = GameState.screen.currentScreen;
						GameState.screen.currentScreen = screen;
						break label0;

					case 5:
						InfoScreen screen1 = new InfoScreen(InfoScreen.SCREEN_START);
						GameState.screen.nextScreen = GameState.screen.currentScreen;
						GameState.screen.currentScreen = screen1;
						break label0;

					case 6:
						GameState.midlet.notifyDestroyed();
						GameState.midlet.destroyApp(false);
						break;
				}
				break;

			case 1:
				GameObject next = null;
				switch (selectedRow) {
					case 0:
						MenuScreen skillMenu = new MenuScreen(3);
						skillMenu.parentScreen = this;
						next = skillMenu;
						break;

					case 1:
						MenuScreen settings = new MenuScreen(2);
						settings.originX = originX + 5;
						settings.originY = originY + 5;
						settings.parentScreen = this;
						next = settings;
						break;

					case 2:
						InfoScreen screen = new InfoScreen(InfoScreen.SCREEN_GUIDE);
						GameState.screen.nextScreen = this;
						next = screen;
						break;

					case 3:
						// release hands control to the parent and clears this menu's images and
						// tables; the lines after it then roll back stage, level, score and flags
						// to their saved start values before the load screen replaces the current
						// screen.
						release();

						GameState.currentStage[GameState.mapIndex] = GameState.savedStage[GameState.mapIndex];
						GameState.playerLevel = GameState.playerLevelAtStart;
						GameState.score = GameState.scoreAtStart;
						GameState.levelScene.restoreFlagsSnapshot();
						LevelScene.releaseResources();
						InfoScreen levelScreen2 = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
						levelScreen2.nextMode = 1;
						GameState.screen.currentScreen = levelScreen2;
						break label0;

					case 4:
						release();
						GameState.currentStage[GameState.mapIndex] = GameState.savedStage[GameState.mapIndex];
						GameState.playerLevel = GameState.playerLevelAtStart;
						GameState.score = GameState.scoreAtStart;
						GameState.levelScene.restoreFlagsSnapshot();
						LevelScene.releaseResources();
						InfoScreen levelScreen3 = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
						// Same rollback as row 3 but the load screen gets nextMode 0 instead of 1.
						levelScreen3.nextMode = 0;
						GameState.screen.currentScreen = levelScreen3;
						break label0;

				}
				if (next != null)
					GameState.screen.currentScreen = next;
				break;

			case 2:
				switch (selectedRow) {
					case 0:
						if (selectedSub == 0) {
							// Each setting is written right after a left/right change, since modes
							// other than 0 call activateItem from those keys.
							GameState.musicOption = 420;
							GameState.screen.toggleMusic(false);
						} else {
							GameState.musicOption = 421;
							GameState.screen.toggleMusic(true);
						}
						break;

					case 1:
						if (selectedSub == 0) {
							GameState.vibrationOption = 430;
							// Vibrates once when vibration is chosen.
							GameState.midlet.vibrate();
						} else {
							GameState.vibrationOption = 431;
						}
						break;

					case 2:
						GameState.controlsOption = selectedSub == 0 ? 450 : 451;
						break;
				}
				break;

			case 3: break;
		}
	}

	private void goBack() {
		lastKey = -1;
		if (parentScreen != null) {
			// Restore state if going back to another MenuScreen
			if (GameState.levelScene != parentScreen) {
				((MenuScreen) parentScreen).enterScreen();
			}
			// Clears the screen's stored key code so the back press is not handled again by the
			// parent.
			GameState.screen.keyCode = 0;
			GameState.screen.currentScreen = parentScreen;
			parentScreen = null;
		}
		// Back in the level scene, it is marked for repaint and the top and middle slots are set
		// for play.
		if (GameState.levelScene != null && GameState.screen.currentScreen == GameState.levelScene) {
			GameState.levelScene.needRepaint = true;
			GameScreen.setTopSlot(0);
			GameScreen.setMidSlot(4);
		}

	}

	private void release() {
		background = null;
		sprites = null;
		labels = null;
		subLabels = null;
		if (parentScreen != null) {
			GameState.screen.keyCode = 0;
			GameState.screen.currentScreen = parentScreen;
			parentScreen = null;
		}
		// Requests collection after dropping the references to the images and tables.
		System.gc();
	}
}
