package cymeRel;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{			 			
	GameScreen canvas;
	boolean started = false;
	Display display;
	
	public GameMIDlet()
	{
	}

	public void startApp()
	{
		// The MIDlet's startApp runs again after every pause, so setup happens only on the first
		// call and later calls just resume the canvas.
		if(started)
		{
			canvas.resume();
		}
		else
		{
			// Must run before the screen is built, because it appends the audio extension to the
			// track paths the game later loads.
			selectAudioFormat();
			started = true;
			// Set before GameScreen is created, since script loading reads resources through
			// GameState.midlet.
			GameState.midlet = this;
			
			display = Display.getDisplay(this);
			canvas = new GameScreen();
			canvas.init();
			display.setCurrent(canvas);
		}
	}

	public void pauseApp()
	{
		canvas.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		// Level state is only copied back when a level is in progress; both save calls below run
		// either way.
		if(GameState.levelScene != null)
        {
			GameState.currentStage[GameState.mapIndex] = GameState.savedStage[GameState.mapIndex];
			
			// luu thong tin player
            GameState.playerLevel = GameState.playerLevelAtStart;
            GameState.score = GameState.scoreAtStart;
            GameState.levelScene.restoreFlagsSnapshot();
        }
		GameScreen.saveProgress();
		GameScreen.saveMapState();
		
		// Clears the shared static references so nothing keeps the screen, level or buffers alive
		// after exit.
		GameState.screen.active = false;
		GameState.screen = null;
		GameState.levelScene = null;
		GameState.backEffect = null;
		GameState.nearbyCells = null;
		GameState.midlet = null;
		System.gc();
		
	}
	
	public final void vibrate()
	{
		display.vibrate(300);
	}

	/**
	 * Skips leading characters up to '\024' and spaces, then reads until the next such character
	 * or space. At end of stream read() returns -1, which the char cast turns into 0xFFFF, so the
	 * token also ends there.
	 */
	public static String readToken(InputStream stream)
	{
		StringBuffer str = new StringBuffer("");
		char c;

		try
		{
			do
            {
                c = (char)stream.read();
                // Reads from the script stream are counted so that seek() can later reopen the
                // file at the same offset.
                if (stream == ScriptPlayer.scriptStream)
                {
                    ScriptPlayer.charsRead++;
                }
            }
            while(c <= '\024' || c == ' ');
            while(c > '\024' && c != ' ' && c != '\uffff')
            {
                str.append(c);
                c = (char)stream.read();
                if(stream == ScriptPlayer.scriptStream)
                    ScriptPlayer.charsRead++;
            }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return str.toString();
	}
	
	/**
	 * Same as readToken, except spaces inside the line are kept and only a control character up to
	 * '\024' ends it.
	 */
	public static String readLine(InputStream stream)
	{
		StringBuffer str = new StringBuffer("");
		char c;
		try
		{
			do
            {
                c = (char)stream.read();
                if(stream == ScriptPlayer.scriptStream)
                    ScriptPlayer.charsRead++;
            }
            while(c <= '\024' || c == ' ');
            while(c > '\024' && c != '\uffff')
            {
                str.append(c);
                c = (char)stream.read();
                if(stream == ScriptPlayer.scriptStream)
                    ScriptPlayer.charsRead++;
            }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return str.toString();
	}
	
	public static void selectAudioFormat()
    {
		switch(GameState.deviceProfile)
       	{
       	case 0: // Nokia
       		GameState.deviceName = "nokia";
       		GameState.hudLayout = 0;
       		break;
       	case 1: // Samsung
       		GameState.deviceName = "samsung";
       		GameState.hudLayout = 0;
       		break;
       	case 2:
       		GameState.deviceName = "nokia";
       		GameState.hudLayout = 1;
       		break;
       	}
		
		// Any device name other than "samsung" gets ".mid".
		String audioFormat = ".mid"; // format file am thanh cho nokia
		if(GameState.deviceName.equals("nokia") || GameState.deviceName.equals("unknown"))
		{
			audioFormat = ".mid";
		}
		else if(GameState.deviceName.equals("samsung"))
		{
			audioFormat = ".mmf";
		}
		
		// Đoạn này để đảm bảo audio match đúng định dạng của device
		GameState.trackPath = GameState.trackPath + audioFormat;
		GameState.battlePath = GameState.battlePath + audioFormat;
		GameState.trackPathAlt = GameState.trackPathAlt + audioFormat;
    }
}
