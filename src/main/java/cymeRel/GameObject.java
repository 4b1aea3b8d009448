package cymeRel;

import javax.microedition.lcdui.Graphics;

// Object that is painted, updated each frame and receives key input
public interface GameObject
{
	/**
	 * n is the elapsed time, added to millisecond timers by implementers.
	 */
	void update(int n);
	void paint(Graphics graphics);
	void keyPressed(int keycode);
}
