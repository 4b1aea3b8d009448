/*
 * Runs the title sequence: the background image enters through a TransitionEffect, stays for 2000
 * time units after the effect ends, then gives way to the flash image with a blinking label. A key
 * press before that jumps straight to the flash image. A key press on the flash image releases the
 * title images and replaces the current screen with the music question dialog.
 */
package cymeRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cymeRel.effects.TransitionEffect;

final public class TitleScreen implements GameObject
{
	public int baseY = 0;
	
	public Image currentImage;
	public Image bgImage;
	public Image flashImage;
	
	public String label = GameState.titleLabel;
	int color = 0xffffff;
	public long timer = 0;
	private long animationTimer = 0;
	public int lastKey = -1;	

	public TitleScreen()
    {
		try
		{
			baseY = 10;
			
			bgImage = GameScreen.loadImage(GameState.titlePath);
			flashImage = GameScreen.loadImage(GameState.splashPath);

			currentImage = bgImage;

			GameScreen.setTopSlot(1);
			GameScreen.setMidSlot(5);
		}
		catch(Exception ex)
		{
		}

		// The label sits 10 pixels below the vertical centre of the screen.
		baseY += GameState.screen.screenHeight / 2;
		GameState.effectManager = new TransitionEffect(currentImage, 1);
		GameState.effectManager.start();
    }

	public final void paint(Graphics canvas)
    {
		if(!GameState.effectManager.active)
        {
            if(currentImage != flashImage)
            {
            	canvas.drawImage(currentImage, GameState.screen.screenWidth / 2, GameState.screen.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
            	// anh nhap nhay
            	canvas.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if(currentImage == flashImage)
            {
                canvas.setColor(color);
                if(color == 0xffffff)
                {
                    canvas.drawString(label, GameState.screen.screenWidth / 2, baseY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        else
        {
        	GameState.effectManager.paint(canvas);
        }
    }

    public final void update(int n)
    {
        if(GameState.effectManager.active)
        {
        	GameState.effectManager.update(n);
        }
        else
        {
        	if(timer == 0)
        	{
        		// timer is still 0 only on the first frame after the transition ends, so the
        		// screen is cleared once.
        		GameState.screen.clearScreen();
        	}
    		timer += n;
    		animationTimer += n;
        	// sau 2s thi chuyen sang flashImage
    		if(timer > 2000 && currentImage != flashImage)
    		{
    			currentImage = flashImage;
    		}
    		
    		// effect nhap nhay, nhap nhay theo time
    		if (currentImage == flashImage && animationTimer >= 100)
            {
                // color alternates between 0xffffff and 0xf000ff - 0xffffff. paint draws the label
                // only while it is 0xffffff, so it shows for about 100 units and hides for about
                // 100.
                color = 0xf000ff - color;// tang giam gia tri nay
                animationTimer = 0;
            }           
        }
        
    }

    public final void keyPressed(int keycode)
    {
    	// A press counts only when the previous call got keycode 0; lastKey starts at -1, so the
    	// first call only records the key.
    	if(lastKey == 0 && keycode != 0)
    	{
    		if(currentImage == flashImage)
    		{
    			releaseResources();
    			
                MessageDialog dialog = new MessageDialog();
                dialog.showDialog(42, GameState.soundQuestion, new String[] {GameState.musicOnText, GameState.musicOffText} );
    			GameState.screen.currentScreen = dialog;
    		}
    		else
    		{
    			currentImage = flashImage;
    			
    			// Moves timer past the 2000 threshold that update checks.
    			timer = 4001;
    		}
    	}
    	lastKey = keycode;    	
    }

    private void releaseResources()
    {
    	currentImage = null;
		bgImage = null;
		GameState.effectManager = null;
		System.gc();
    }
}
