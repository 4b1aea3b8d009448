/*
 * Draws a string with a bitmap font taken from GameState.dialogFontImage, one 7-pixel-wide glyph
 * per character.
 */
package cymeRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final public class TextRenderer
{
	public String text = "";
	public int length = 0;
	public Image fontImage;
	
	public TextRenderer()
	{
		try
		{
			// ten anh font chu
			fontImage = GameState.dialogFontImage;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public final void setText(String text)
	{
		this.text = text;
		length = text.length();
	}
	
	private int getOffset(int n)
	{
		return text.charAt(n) - 33; // ascii 33 is ! -> 0
	}
	
	public final void drawText(Graphics canvas, int x, int y)
	{
		int n = 0;
		
		while(n < length)
		{
			if (text.charAt(n) != ' ')
			{
				// Glyphs sit side by side in one 13-pixel-tall strip starting at '!', so 'A' (65)
				// is cell 32 at x 224. A space draws nothing but still takes its 7 pixels.
				canvas.drawRegion(fontImage, getOffset(n) * 7, 0, 7, 13, Sprite.TRANS_NONE, x + n * 7, y, Graphics.TOP | Graphics.LEFT );
			}
			++n;
		}
	}
}
