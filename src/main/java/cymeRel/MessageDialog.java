/*
 * Shows a modal text box over the running level scene, wrapping its message into 16-pixel lines
 * drawn into an off-screen image one page at a time, with an optional bar offering two numbered
 * choices. Build it first, optionally call setExpanded to pick a two-line or five-line page, then
 * call setText or showDialog. paint, update and keyPressed then drive it each frame, and update
 * also keeps the level scene updating underneath it. A confirmed choice blinks its highlight for a
 * few ticks before applyChoice acts on callbackCode. Closing the last page routes GameState.screen
 * to the next screen based on the GameState level flags.
 */
package cymeRel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import cymeRel.menu.MenuScreen;

public final class MessageDialog implements GameObject {
	/**
	 * Holds the part of the message not yet handed to the text renderer. It is set to the ""
	 * literal once fully consumed and to null by clearText.
	 */
	public String text = "";

	public Image frameImage = null;
	public Image textImage = null;

	public boolean hasOptions = false;

	public int selectedOption = 0;
	/**
	 * paint always indexes entries 0 and 1, so any array passed to showDialog needs at least two
	 * entries.
	 */
	public String optionText[] = {"", "Cancel"};
	/**
	 * applyChoice only acts on 42, the music prompt. Any other code confirms without doing
	 * anything.
	 */
	public int callbackCode = 0;
	public boolean isBlinking = false;
	/**
	 * Colour of the selected option's label. Blinking alternates it between black and red.
	 */
	public int hlColor = 0xff0000;
	public int blinkTimer = 0;
	public int blinkInterval = 0;
	public boolean isExpanded = false;

	/**
	 * Static, so each new dialog's constructor overwrites the width used by every instance's
	 * wrapText.
	 */
	public static int textWidth = 156;
	/**
	 * Source x of the animated top piece in frameImage. update cycles it through 80, 112 and 144.
	 */
	public int animFrameX = 80;
	public int animDelayTimer = 0;

	public int frameY = 0;
	/**
	 * Offset from frameY to the option bar: 32 for the top rows, plus 16 per text row, plus 12 for
	 * the bottom edge. Two rows give 76 and five give 124.
	 */
	public int optionsY = 76;

	public int frameWidth = 0;

	public int frameX = 0;
	// last key code; a key is handled only after a release (code 0)
	public int lastKey = -1;

	/**
	 * Worked sizes: with a 240-wide screen, frameWidth 224 is clamped to 160, textWidth = 160 + 16
	 * - 20 = 156 and frameX = (240 - 176) / 2 = 32. With a 128-wide screen, frameWidth is 112,
	 * textWidth 108 and frameX 0.
	 */
	public MessageDialog() {
		this.frameImage = GameScreen.loadImage(GameState.dialogPath);
		GameState.textRenderer.fontImage = GameState.dialogFontImage;
		this.optionsY = 76;
		this.frameY = GameState.screen.hudY - this.optionsY;
		this.frameWidth = GameState.screen.screenWidth - 16;
		if (this.frameWidth >= 176) {
			this.frameWidth = 160;
		}
		textWidth = this.frameWidth + 16 - 20;
		this.textImage = Image.createImage(textWidth, 32);
		this.frameX = (GameState.screen.screenWidth - (this.frameWidth + 16)) / 2;
	}

	/**
	 * Setting frameY to hudY - optionsY puts the bottom of the frame exactly at hudY for either
	 * page size. It is recomputed only here and in the constructor.
	 */
	public final void setExpanded(boolean expanded) {
		this.isExpanded = expanded;
		if (this.isExpanded) {
			this.textImage = Image.createImage(textWidth, 80);
			this.optionsY = 124;
		} else {
			this.textImage = Image.createImage(textWidth, 32);
			this.optionsY = 76;
		}

		this.frameY = GameState.screen.hudY - this.optionsY;
		System.gc();
	}

	/**
	 * Leaves frameY raised by one font line plus 5 pixels, which leaves room for the option bar.
	 * Only setExpanded or a new dialog resets it.
	 */
	public final void showDialog(int code, String message, String[] options) {
		this.hasOptions = true;
		this.isBlinking = false;
		this.blinkTimer = 0;
		this.callbackCode = code;
		this.selectedOption = 0;

		this.setText(message);
		this.optionText = options;

		// top position of textImage
		this.frameY -= GameState.smallFont.getHeight() + 5;
	}

	/**
	 * wrapText passes the first line to the renderer, then layoutText draws it and any following
	 * lines into textImage.
	 */
	public final void setText(String newText) {
		this.text = newText;
		this.wrapText();
		this.layoutText();
	}

	public final void paint(Graphics gfx) {
		if (GameState.levelScene != null) {
			GameState.levelScene.paint(gfx);
		}

		// Resets the clip to the full screen so the frame is not cut by whatever clip the scene's
		// paint left on the shared Graphics.
		gfx.setClip(0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);

		int y;
		if (isExpanded) {
			gfx.drawRegion(this.frameImage, this.animFrameX, 0, 22, 16, Sprite.TRANS_NONE, GameState.screen.screenWidth - 10, this.frameY, Graphics.TOP | Graphics.RIGHT);
			gfx.drawRegion(this.frameImage, 0, 16, this.frameWidth, 16, Sprite.TRANS_NONE, this.frameX, this.frameY + 16, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(this.frameImage, 160, 16, 16, 16, Sprite.TRANS_NONE, this.frameX + this.frameWidth, this.frameY + 16, Graphics.TOP | Graphics.LEFT);

			// Draws one middle strip per 16-pixel text row: 2 for a 32-high image, 5 for 80. The
			// final y positions the 12-pixel bottom edge.
			for (y = 0; y < this.textImage.getHeight() / 16; ++y) {
				gfx.drawRegion(this.frameImage, 0, 32, this.frameWidth, 16, Sprite.TRANS_NONE, this.frameX, y * 16 + this.frameY + 32, Graphics.TOP | Graphics.LEFT);
				gfx.drawRegion(this.frameImage, 160, 32, 16, 16, Sprite.TRANS_NONE, this.frameX + this.frameWidth, y * 16 + this.frameY + 32, Graphics.TOP | Graphics.LEFT);
			}

			gfx.drawRegion(this.frameImage, 0, 48, this.frameWidth, 12, Sprite.TRANS_NONE, this.frameX, y * 16 + this.frameY + 32, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(this.frameImage, 160, 48, 16, 12, Sprite.TRANS_NONE, this.frameX + this.frameWidth, y * 16 + this.frameY + 32, Graphics.TOP | Graphics.LEFT);
		} else {
			gfx.drawRegion(this.frameImage, this.animFrameX, 0, 22, 16, Sprite.TRANS_NONE, GameState.screen.screenWidth - 10, this.frameY, Graphics.TOP | Graphics.RIGHT);
			gfx.drawRegion(this.frameImage, 0, 16, this.frameWidth, 16, Sprite.TRANS_NONE, this.frameX, this.frameY + 16, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(this.frameImage, 160, 16, 16, 16, Sprite.TRANS_NONE, this.frameX + this.frameWidth, this.frameY + 16, Graphics.TOP | Graphics.LEFT);

			for (y = 0; y < this.textImage.getHeight() / 16; ++y) {
				gfx.drawRegion(this.frameImage, 0, 32, this.frameWidth, 16, Sprite.TRANS_NONE, this.frameX, this.frameY + y * 16 + 32, Graphics.TOP | Graphics.LEFT);
				gfx.drawRegion(this.frameImage, 160, 32, 16, 16, Sprite.TRANS_NONE, this.frameX + this.frameWidth, this.frameY + y * 16 + 32, Graphics.TOP | Graphics.LEFT);
			}

			gfx.drawRegion(this.frameImage, 0, 48, this.frameWidth, 12, Sprite.TRANS_NONE, this.frameX, this.frameY + y * 16 + 32, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(this.frameImage, 160, 48, 16, 12, Sprite.TRANS_NONE, this.frameX + this.frameWidth, this.frameY + y * 16 + 32, Graphics.TOP | Graphics.LEFT);
		}

		gfx.drawImage(this.textImage, this.frameX + 10, this.frameY + 32, Graphics.TOP | Graphics.LEFT);
		if (this.hasOptions) {
			gfx.setColor(0xffffff);
			// The bar spans the screen less 5 pixels on each side, and its height is the small
			// font height plus 3.
			gfx.fillRect(5, this.frameY + this.optionsY, GameState.screen.screenWidth - 10, GameState.smallFont.getHeight() + 3);
			gfx.setColor(0);
			gfx.drawRect(5, this.frameY + this.optionsY, GameState.screen.screenWidth - 10, GameState.smallFont.getHeight() + 3);
			gfx.setColor(this.hlColor);
			// draw numbered options, the selected one first in the highlight color
			if (this.selectedOption == 0) {
				gfx.drawString("1. " + this.optionText[0], 10, this.frameY + this.optionsY + 4, Graphics.TOP | Graphics.LEFT);
				gfx.setColor(0);
				gfx.drawString("2. " + this.optionText[1], GameState.screen.screenWidth - 10, this.frameY + this.optionsY + 4, Graphics.TOP | Graphics.RIGHT);
			} else {
				gfx.drawString("2. " + this.optionText[1], GameState.screen.screenWidth - 10, this.frameY + this.optionsY + 4, Graphics.TOP | Graphics.RIGHT);
				gfx.setColor(0);
				gfx.drawString("1. " + this.optionText[0], 10, this.frameY + this.optionsY + 4, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Measures each character as a fixed 7 pixels. With textWidth 156, the loop stops after 23
	 * characters, once lineWidth reaches 161.
	 */
	private void wrapText() {
		int lineWidth = 0;
		int lastSpace = 0;
		int offsetIndex = 0;
		int end = this.text.length();

		while (lineWidth < textWidth && offsetIndex < end) {
			if (this.text.charAt(offsetIndex) == ' ') {
				lastSpace = offsetIndex;
			}
			lineWidth += 7;
			++offsetIndex;
		}

		if (offsetIndex >= end) {
			GameState.textRenderer.setText(this.text);
			this.text = "";
		} else if (lastSpace == 0) {
			GameState.textRenderer.setText(this.text.substring(0, offsetIndex));
			this.text = this.text.substring(offsetIndex);
		} else {
			GameState.textRenderer.setText(this.text.substring(0, lastSpace));
			this.text = this.text.substring(lastSpace + 1);
		}
	}

	/**
	 * The first line is already in the renderer from wrapText. One more line is drawn at y 16, and
	 * the expanded page keeps wrapping lines until the text runs out.
	 */
	private void layoutText() {
		Graphics gfx = this.textImage.getGraphics();
		gfx.setColor(8035395);
		gfx.fillRect(0, 0, this.textImage.getWidth(), this.textImage.getHeight());
		if (GameState.levelScene != null && GameState.levelScene.scriptRunning) {
			GameState.textRenderer.fontImage = GameState.dialogFontImage;
		}

		GameState.textRenderer.drawText(gfx, 0, 0);

		int y = 0;
		do {
			++y;
			// The reference comparison depends on wrapText assigning the "" literal when the text
			// is used up.
			if (this.text != "") {
				this.wrapText();
				GameState.textRenderer.drawText(gfx, 0, 16 * y);
			}
		} while (this.isExpanded && this.text != "");
	}

	/**
	 * Each 250-plus ms advances the top piece 32 pixels: 80, then 112, then 144, and then 176
	 * exceeds 144 and wraps back to 80.
	 */
	public final void update(int delta) {
		if (GameState.levelScene != null) {
			GameState.levelScene.update(delta);
		}
		this.animDelayTimer += delta;
		if (this.animDelayTimer > 250) {
			this.animDelayTimer = 0;
			this.animFrameX += 32;
			if (this.animFrameX > 144) {
				this.animFrameX = 80;
			}
		}

		if (this.isBlinking) {
			this.blinkInterval += delta;
			// Every 50-plus ms toggles the highlight. When blinkTimer passes 5, at the sixth tick,
			// the choice is applied and blinking resets.
			if (this.blinkInterval > 50) {
				++this.blinkTimer;
				this.hlColor = this.blinkTimer % 2 == 0 ? 0 : 0xff0000;
				if (this.blinkTimer > 5) {
					this.applyChoice();
					this.resetBlink();
				}

				this.blinkInterval = 0;
			}

		}
	}

	public final void keyPressed(int key) {
		// Acts only on a press that follows a reported release (code 0). Since lastKey starts at
		// -1, the first press is ignored until a 0 has been seen.
		if (this.lastKey == 0 && key != 0) {
			if (key == -7) { // right soft key
				if (GameState.levelScene != null && GameState.levelScene.scriptRunning) {
					clearText();
					GameState.screen.keyCode = 0;
					GameState.screen.currentScreen = GameState.screen.nextScreen;
					GameState.screen.nextScreen = null;
					GameState.levelScene.scriptPlayer.fastForwardFrames = 1;
				}
			} else if (key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
				if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == -3 || key == -4) {
					this.selectedOption = 1 - this.selectedOption;
				} else if (key == Canvas.KEY_NUM1) {
					this.selectedOption = 0;
					this.isBlinking = true;
				} else if (key == Canvas.KEY_NUM2) {
					this.selectedOption = 1;
					this.isBlinking = true;
				}
			} else if (!this.hasOptions) {
				if (this.text != null && this.text != "") {
					this.wrapText();
					this.layoutText();
				} else {
					clearText();
					GameState.screen.clearScreen();
					if (GameState.levelCleared) {
						if (!GameState.practiceMode) {
							GameState.screen.nextMap();
						} else {
							InfoScreen screen = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
							screen.nextMode = 0;
							GameState.screen.currentScreen = screen;
						}
					} else if (GameState.levelScene != null) {
						GameState.screen.currentScreen = GameState.screen.nextScreen;
						GameState.screen.nextScreen = null;
					} else if (!GameState.practiceMode) {
						GameState.screen.currentScreen = new InfoScreen(InfoScreen.SCREEN_WORLD_MAP);
					} else {
						InfoScreen screen = new InfoScreen(InfoScreen.SCREEN_LOADSCREEN);
						screen.nextMode = 0;
						GameState.screen.currentScreen = screen;
					}
				}
			} else {
				// With options shown, confirming starts the blink, and update then calls
				// applyChoice.
				this.isBlinking = true;
			}
		}
		this.lastKey = key;
	}

	private void resetBlink() {
		this.isBlinking = false;
		this.blinkTimer = 0;
		this.hlColor = 0xff0000;
	}

	/**
	 * For the music prompt, the first option resets the track and starts music, and the second
	 * stores 421 and calls toggleMusic(true). Either way the main menu opens.
	 */
	private void applyChoice() {
		switch (this.callbackCode) {
			case 42:
				if (this.selectedOption == 0) {
					GameState.musicOption = 420;
					GameState.currentTrackPath = GameState.trackPath;
					GameState.screen.startMusic();
				} else {
					GameState.musicOption = 421;
					GameState.screen.toggleMusic(true);
				}

				clearText();
				GameState.screen.currentScreen = new MenuScreen(0);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets text to null rather than "", which keyPressed checks separately, and flags the level
	 * scene for a repaint so the box disappears.
	 */
	private void clearText() {
		this.text = null;
		if (GameState.levelScene != null) {
			GameState.levelScene.needRepaint = true;
		}

		System.gc();
	}
}
