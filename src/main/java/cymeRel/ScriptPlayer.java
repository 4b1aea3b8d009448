/*
 * Loads a map cutscene from scriptStream and plays it. The text holds an actor count, then a name,
 * x and y for each actor, then an event count and, for each event, an actor id, a command name and
 * an argument whose form depends on the command. The constructor spawns the actors relative to its
 * origin, builds the ScriptEvent list, and stops the hero and marks it inactive. update then walks
 * the list frame by frame, and finish clears the level's script state and shows hidden actors
 * again. openScript must open the stream before construction, and charsRead lets seek reopen the
 * stream and skip back to a position.
 */
package cymeRel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Chay script cua map
 */
 final public class ScriptPlayer
{
	/**
	 * Set by command 17 and cleared when that step times out.
	 */
	public static boolean keyPrompt = false;
	/**
	 * A Canvas KEY_NUM code chosen by command 17.
	 */
	public static int promptKey;
	public static InputStream scriptStream;
	public ScriptEvent firstEvent;
	public ScriptEvent currentEvent;
	/**
	 * Pixel origin of the script; actor positions and event targets are measured from it.
	 */
	private int baseX;
	private int baseY; // this attributes is used to calculate the relative position of an NPC to the stage where the script starts executing
	private Vector actors; // mảng actor của script
	/**
	 * While this is 0, command 7 shows its dialog; once it is positive, update raises it by one
	 * each frame.
	 */
	public int fastForwardFrames = 0;
	/**
	 * Characters taken from scriptStream by GameMIDlet.readToken and readLine.
	 */
	public static int charsRead;
	public static String scriptName;
	/**
	 * True until the first update that finds the hero on the ground.
	 */
	private boolean starting = true;	
	
	public ScriptPlayer(int left, int top)
	{
		// Arguments are in 16-pixel tiles, so left 5 gives baseX 80.
		this.baseX = left * 16; // lay vi tri goc
		baseY = top * 16;
		
		loadEvents();
		// The hero is frozen for the whole script, and the level runs the script until
		// finish().
		if (GameState.levelScene.hero.phase == 3)
		{
			GameState.levelScene.hero.target.velocity.setFromParts(0, 0);
		}
		else
		{
			GameState.levelScene.hero.setIdleFrames();
		}

		GameState.levelScene.hero.active = false;

		currentEvent = firstEvent; //chỉ con tro vao first event
		GameState.levelScene.scriptRunning = true;
	}
	
	/**
	 * Names not listed give 0, which ScriptEvent treats as the hero; TieuPhu picks 51 or 52 at
	 * random.
	 */
	private static byte actorType(String actorName)
	{
		byte type = 0;
		if (actorName.compareTo("LinhCuop") == 0)
		{
			type = 1;
		}
		else
		{
			if (actorName.compareTo("LinhCuopGiao") == 0)
			{
				type = 24;
			}
			else
			{
				if (actorName.compareTo("SuPhu") == 0)
				{
					type = 50;
				}
				else
				{
					if (actorName.compareTo("TieuPhu") == 0)
					{
						type = (byte)(51 + Math.abs(GameState.levelScene.random.nextInt()) % 2 );
					}
					else
					{
						if (actorName.compareTo("PhongLai") == 0)
						{
							type = 53;
						}
						else
						{
							if (actorName.compareTo("KNN") == 0)
							{
								type = 54;
							}
							else
							{
								if (actorName.compareTo("OngLao") == 0)
								{
									type = 51;
								}
								else
								{
									if (actorName.compareTo("BaLao") == 0)
									{
										type = 52;
									}
									else
									{								
										if (actorName.compareTo("TrinhHam") == 0)
										{
											type = 55;
										}
										else
										{
											if (actorName.compareTo("Vua") == 0)
											{
												type = 56;
											}
											else													
											{
												type = 0;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * Names not listed give 0, the same as ChoDoi, so loadEvents reads an Integer argument for
	 * them and they run as waits.
	 */
	private static byte commandType(String commandName)
	{
		byte command = 0;
		if (commandName.compareTo("DiChuyen") == 0)
		{
			command = 3;
		}
		else
		{
			if (commandName.compareTo("NoiChuyen") == 0)
			{
				command = 7;
			}
			else
			{
				if (commandName.compareTo("NhanPhim") == 0)
				{
					command = 17;
				}
				else
				{
					if (commandName.compareTo("ChoDoi") == 0)
					{
						command = 0;
					}
					else
					{
						if (commandName.compareTo("NhayLen") == 0)
						{
							command = 4;
						}
						else
						{
							if (commandName.compareTo("NhayXuong") == 0)
							{
								command = 8;
							}
							else
							{
								if (commandName.compareTo("Chet") == 0)
								{
									command = 9;
								}
								else
								{
									if (commandName.compareTo("TanCong") == 0)
									{
										command = 10;
									}
									else
									{
										if (commandName.compareTo("T_NhayLen") == 0)
										{
											command = 11;
										}
										else
										{
											if (commandName.compareTo("RuonToi") == 0)
											{
												command = 12;
											}
											else
											{
												if (commandName.compareTo("Truot") == 0)
												{
													command = 13;
												}
												else
												{
													if (commandName.compareTo("ChienDau") == 0)
													{
														command = 14;
													}
													else
													{
														if (commandName.compareTo("Camera") == 0)
														{
															command = 15;
														}
														else
														{
															if (commandName.compareTo("NgungTanCong") == 0)
															{
																command = 16;
															}
															else
															{
																if (commandName.compareTo("TroiMua") == 0)
																{
																	command = 50;
																}
																else
																{
																	if (commandName.compareTo("TroiNang") == 0)
																	{
																		command = 51;
																	}
																	else
																	{
																		if (commandName.compareTo("BuoiSang") == 0)
																		{
																			command = 52;
																		}
																		else
																		{
																			if (commandName.compareTo("BuoiChieu") == 0)
																			{
																				command = 53;
																			}
																			else
																			{
																				if (commandName.compareTo("BuoiToi") == 0)
																				{
																					command = 54;
																				}
																				else
																				{	
																					command = 0;
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return command;
	}

	public static void openScript(String scriptName)
	{
		try
        {
			charsRead = 0;
			ScriptPlayer.scriptName = scriptName;
			// A scriptName of m1 opens the resource /map/m1_script.txt.
			scriptStream = GameState.midlet.getClass().getResourceAsStream("/map/" + scriptName + "_script.txt");
        }
        catch (Exception ex)
        {
        	scriptStream = null;
        }
	}
	
	public static void closeScript()
	{
		try
		{
			// Does nothing when no stream is open, leaving charsRead as it is.
			if (scriptStream != null)
			{
				scriptStream.close();
				charsRead = 0;
				scriptStream = null;
			}
		}
		catch(Exception ex)
		{
			System.out.println("close common reader error");
		}
	}
	
	public static void seek(int pos)
	{
		if (scriptStream != null)
		{
			// The resource stream is reopened from the start and skipped forward pos characters;
			// charsRead is set to pos even if skip moved fewer.
			closeScript();
			openScript(scriptName);
			try
			{
				scriptStream.skip(pos);
			}
			catch (IOException e)
			{
			}
			charsRead = pos;
		}
	}
	
	private void loadEvents() 
	{
		Actor actor;
		try
		{
			// Every value is a token separated by spaces or control characters and read in order,
			// so one missing token shifts all that follow.
			int nActors = Integer.parseInt(GameMIDlet.readToken(scriptStream)); // lay so actor trong map
			
			actors = new Vector(); // tao mang actor
			
			for (int i = 0; i < nActors; ++i)
			{
				// ID boss
				byte actorType = ScriptPlayer.actorType(GameMIDlet.readToken(scriptStream));
				// toa do quai
				int x = Integer.parseInt(GameMIDlet.readToken(scriptStream)) * 16 / 16;
				int y = 16 * Integer.parseInt(GameMIDlet.readToken(scriptStream));			
				
				// khoi tao actor
				actor = new Actor(actorType);
				GameState.levelScene.addSprite(actor);
				actor.posX.setFromParts(actor.posX.intPart + baseX + x, 0);
				actor.posY.setFromParts(actor.posY.intPart + baseY - y, 0);
				
				// Type 1 actors stay inactive and idle until finish turns them on again;
				// animAction 4 is kept, and any other value becomes 1.
				if(actorType == 1)
				{
					actor.active = false;
					actor.setIdleFrames();
					if(actor.animAction != 4)
					{
						actor.animAction = 1;
					}
				}
				if (actorType == 53)
				{
					actor.kind = 3;
					actor.hp = 25;
				}
				actors.addElement(actor);
			}
			int nEvents = Integer.parseInt(GameMIDlet.readToken(scriptStream));
			for (int i = 0; i < nEvents; ++i)
			{
				byte actorID = Byte.parseByte(GameMIDlet.readToken(scriptStream));
				byte commandType = ScriptPlayer.commandType(GameMIDlet.readToken(scriptStream));
				Object commandParam = null;
				// Command 7 reads the rest of the line as text. 4, 8, 9, 10, 14, 15 and 16 take no
				// argument, and neither do codes 50 and above. Every other code reads one integer.
				if (commandType == 7 )
				{
					commandParam = GameMIDlet.readLine(scriptStream);
				}
				else
				{
					if (commandType == 8 || commandType == 4 || commandType == 9 || commandType == 10 || commandType == 16 || commandType == 14 || commandType == 15)
					{
					}
					else
					{
						if(commandType < 50)
						{
							commandParam = new Integer(Integer.parseInt(GameMIDlet.readToken(scriptStream)));
						}						
					}
				}
				
				ScriptEvent event;
				// -1 is the hero, -2 and -3 are the first level sprites of type 53 and 55, and any
				// other id is an index into this script's actors in file order.
				if (actorID == -1)
				{
					event = new ScriptEvent(this, GameState.levelScene.hero, commandType, commandParam);
				}
				else
				{
					if (actorID == -2)
					{
						Actor phongLai = GameState.levelScene.spriteHead;
						while (phongLai != null && phongLai.type != 53)
						{
							phongLai = phongLai.next;
						}
						event = new ScriptEvent(this, phongLai, commandType, commandParam);
					}
					else
					{
						if (actorID == -3)
						{
							Actor trinhHam = GameState.levelScene.spriteHead;
							while (trinhHam != null && trinhHam.type != 55)
							{
								trinhHam = trinhHam.next;
							}
							event = new ScriptEvent(this, trinhHam, commandType, commandParam);
						}
						else
						{
							event = new ScriptEvent(this, (Actor)actors.elementAt(actorID), commandType, commandParam);
						}
					}
				}
				
				// currentEvent serves as the list tail while loading; the constructor later points
				// it back at firstEvent.
				if (firstEvent == null)
				{
					firstEvent = event;
				}
				else
				{
					currentEvent.next = event;
				}
				currentEvent = event;
			}
		}
		catch(Exception ex)
		{
		}
		
	}

	/**
	 * The first calls wait for the hero to land, then stop it and run the first event. Later calls
	 * add n to the current event and, once it is satisfied, move to the next one and execute it,
	 * finishing when the list runs out.
	 */
	public final void update(int n)
	{
		if (starting)
		{
			if (!GameState.levelScene.hero.grounded)
			{
				return;
			}

			if (GameState.levelScene.hero.phase == 3)
			{
				GameState.levelScene.hero.target.velocity.setFromParts(0, 0);
			}
			else
			{
				GameState.levelScene.hero.startWalk();
				GameState.levelScene.hero.setIdleFrames();
			}

			starting = false;
		}
		else
		{
			// Once an event has made fastForwardFrames nonzero, it keeps counting frames upward.
			if (fastForwardFrames > 0)
			{
				fastForwardFrames++;
			}

			currentEvent.addCount(n);
			if (!currentEvent.isSatisfied())
			{
				return;
			}
			currentEvent = currentEvent.next;
			if (currentEvent == null)
			{
				finish();
				return;
			}
		}
		
		currentEvent.execute();
	}

	private void finish()
	{
		GameScreen.setTopSlot(0);
		GameScreen.setMidSlot(4);
		GameState.levelScene.scriptPlayer = null;
		GameState.levelScene.scriptRunning = false;	
		
		// hien lai quai da xuat hien sau dialog
		Actor actor;
		// Type 1 actors were hidden while loading, and are shown again only if their hp is
		// not zero.
		for (int i = 0; i < actors.size(); ++i)
		{
			actor = (Actor)(actors.elementAt(i));
			if (actor.type == 1)
			{
				if (actor.hp != 0)
				{
					actor.active = true;
				}
			}
		}
		GameState.levelScene.needRepaint = true;
	}	

	// vi tri goc theo x, dung cho ScriptEvent
	static int getBaseX(ScriptPlayer player)
	{
		// ScriptEvent reads the origin through this accessor because baseX is private.
		return player.baseX;
	}
}
