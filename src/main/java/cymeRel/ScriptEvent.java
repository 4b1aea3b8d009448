/*
 * One step of a map cutscene, linked through next into the list that ScriptPlayer builds. When a
 * step becomes current, ScriptPlayer calls execute once. Then, every frame, it adds the elapsed
 * amount with addCount and asks isSatisfied, moving on once that returns true. command holds a
 * code from ScriptPlayer.commandType, and arg is an Integer for most codes, the dialog text for 7
 * and null otherwise. Positions are compared as offsets from the owner's baseX, and actor type 0
 * is treated as the hero.
 */
package cymeRel;

import javax.microedition.lcdui.Canvas;

final class ScriptEvent
{
	Actor actor;
	byte command;
    Object arg;
    /**
     * Amount added by addCount since construction or the last reset. The wait, death and
     * key-prompt checks compare it with their limits.
     */
    int counter;
    ScriptEvent next;
    private final ScriptPlayer owner;

    public ScriptEvent(ScriptPlayer owner, Actor actor, byte command, Object arg)
    {
        this.owner = owner;
        counter = 0;
        next = null;
        this.actor = actor;
        this.command = command;
        this.arg = arg;
        Actor actor2;
        // Stops the actor as soon as the step is created, while the script is still loading. Type
        // 0 stands for the level hero, whose target velocity is zeroed instead when hero.phase is
        // 3. Type 1 is idled directly, and other types are left as they are.
        if(actor.type == 0)
        {
            if(GameState.levelScene.hero.phase == 3)
            {
                GameState.levelScene.hero.target.velocity.setFromParts(0, 0);
                return;
            }
            actor2 = GameState.levelScene.hero;
        }
        else
        if(actor.type == 1)
        {
            actor2 = actor;
        }
        else
        {
            return;
        }
        actor2.setIdleFrames();
    }

    public final void execute()
    {
        switch(command)
        {
        default:
            break;

        case 3: // la di chuyen mot doan dc dinh truoc
            if(actor.type == 0)
            {
                // In phase 3 the hero is moved by setting its target's velocity to the walk speed
                // rather than by startWalk.
                if(actor.phase == 3)
                {
                    actor.target.velocity.assign(GameState.heroWalkSpeed);
                    break;
                }
                actor.state = 0;
                actor.startWalk();
                break;
            }
            // Not flipped, offset 50 and arg 80: 50 > 80 is false, so the actor is flipped before
            // walking, and isSatisfied then waits in its flipped branch for the offset to exceed
            // 80.
            boolean pastTarget;
            if(actor.flipped)
            {
                pastTarget = actor.posX.intPart - ScriptPlayer.getBaseX(owner) < ((Integer)arg).intValue();
            } else
            {
                pastTarget = actor.posX.intPart - ScriptPlayer.getBaseX(owner) > ((Integer)arg).intValue();
            }
            if(pastTarget)
            {
            	actor.state = 0;
            	actor.startWalk();
            } else
            {
            	actor.state = 0;
                actor.toggleFlipped();
                actor.startWalk();
            }
            break;

        case 8: // buoc 8 nhay xuong 
            actor.dropDown();
            break;

        case 9: // buoc 9 die
            actor.onDefeated();
            // Restarts the count so isSatisfied waits for more than 500 to be added after the
            // defeat begins.
            counter = 0;
            break;

        case 10: // buoc 10 la tan cong
            if(actor.type == 0)
            {
                actor.performAction(0);
            } else
            {
                // Other actors are only switched back on; isSatisfied then waits for their state
                // to return to 0.
                actor.active = true;
            }
            break;

        case 12: // buoc 12 la ruon toi
            actor.startDash();
            break;

        case 13: // truot
            actor.crouch();
            break;

        case 14:
            GameState.levelScene.scrollFrozen = true;
            break;

        case 15:
            // Points the camera at this actor and makes it catch up at snap speed 12.
            GameState.levelScene.cameraTarget = actor;
            GameState.levelScene.cameraSnap = true;
            GameState.levelScene.snapSpeed = 12;
            break;

        case 16:
            actor.active = false;
            break;

        case 17: // cho nhan phim
            ScriptPlayer.keyPrompt = true;
            // Only the last decimal digit picks the key, while isSatisfied uses the whole number
            // as a timeout: arg 3005 waits for key 5 and ends once counter reaches 301.
            ScriptPlayer.promptKey = ((Integer)arg).intValue() % 10;
            switch(ScriptPlayer.promptKey)
            {
            default:
                break;

            case 0:
                ScriptPlayer.promptKey = Canvas.KEY_NUM0;
                break;

            case 1:
                ScriptPlayer.promptKey = Canvas.KEY_NUM1;
                break;

            case 2:
                ScriptPlayer.promptKey = Canvas.KEY_NUM2;
                break;

            case 3:
                ScriptPlayer.promptKey = Canvas.KEY_NUM3;
                break;

            case 4:
                ScriptPlayer.promptKey = Canvas.KEY_NUM4;
                break;

            case 5:
                ScriptPlayer.promptKey = Canvas.KEY_NUM5;
                break;

            case 6:
                ScriptPlayer.promptKey = Canvas.KEY_NUM6;
                break;

            case 7:
                ScriptPlayer.promptKey = Canvas.KEY_NUM7;
                break;

            case 8:
                ScriptPlayer.promptKey = Canvas.KEY_NUM8;
                break;

            case 9:
                ScriptPlayer.promptKey = Canvas.KEY_NUM9;
                break;
            }
            break;

        case 7: // buoc 7 la ng noi chuyen, khong noi chuyen thi thoi
            // Shows the dialog only while fastForwardFrames is 0. The previous screen is saved so
            // the dialog can return to it.
            if(owner.fastForwardFrames == 0)
            {
                actor.stopHorizontal();
                GameState.screen.nextScreen = GameState.screen.currentScreen;
                // The dialog takes over currentScreen, so the level scene is not current until it
                // gives the screen back; isSatisfied for command 7 waits for that.
                MessageDialog dialog = new MessageDialog();
                dialog.setText(arg.toString());
                GameState.screen.currentScreen = dialog;
            }
            break;

        case 11: // nhay len
            actor.jump();
            break;
        // Same jump as command 11, but 4 ends when the actor lands and 11 ends after a wait of
        // arg.
        case 4: // nhay len
            actor.jump();
            break;
            
        case 50: // hieu ung troi mua 
       		GameState.levelScene.startRainEffect();
            break;
           
        case 51: // tat hieu ung troi mua
        	GameState.levelScene.stopEffect();
        	break;
        	
        case 52: // buoi sang
            // Commands 52, 53 and 54 set mapType to 0, 1 and 2; only 54 also starts an effect.
            GameState.levelScene.mapType=0;
            break;
            
        case 53: // buoi chieu
            GameState.levelScene.mapType=1;
            break;
            
        case 54:  // buoi toi
            GameState.levelScene.mapType=2;
            GameState.levelScene.startNightEffect();
            break;
        }
    }

    public final void addCount(int n)
    {
        counter += n;
    }

    /**
     * Codes without a case, such as 14, 15 and 50 to 54, fall to default and finish on their first
     * check, at the next update after execute.
     */
    public final boolean isSatisfied()
    {
        switch(command)
        {
        case 0: // cho doi
        case 11: // nhay len
            // With arg 1000 this ends once more than 1000 has been added.
            if(counter > ((Integer)arg).intValue())
            {
                return true;
            }
            break;

        case 3: // di chuyen den vi tri dich
            if(actor.type == 0)
            {
                // Multiplying by 16 and dividing by 16 leaves arg as it is. The hero finishes once
                // its offset from baseX is greater than arg, whichever way it faces, and is then
                // stopped.
                if(actor.posX.intPart - ScriptPlayer.getBaseX(owner) > ((Integer)arg).intValue() * 16 / 16)
                {
                    if(actor.phase == 3)
                    {
                        actor.target.velocity.setFromParts(0, 0);
                    } else
                    {
                        actor.setIdleFrames();
                    }
                    return true;
                }
                break;
            }
            // Other actors test the side that matches their facing: greater than arg when flipped,
            // less than arg otherwise.
            if(actor.flipped)
            {
                if(actor.posX.intPart - ScriptPlayer.getBaseX(owner) > ((Integer)arg).intValue() * 16 / 16)
                {
                    actor.setIdleFrames();
                    return true;
                }
                break;
            }
            if(actor.posX.intPart - ScriptPlayer.getBaseX(owner) < ((Integer)arg).intValue() * 16 / 16)
            {
                actor.setIdleFrames();
                return true;
            }
            break;

        case 8: // nhay xuong
        case 4: // nhay len: cho den khi cham dat
            if(actor.grounded)
            {
                actor.setIdleFrames();
                return true;
            }
            break;

        case 7: // buoc 7 showmessage
            // Ends once the dialog has given the screen back to the level, then stops the actor
            // the same way the constructor does.
            if(GameState.screen.currentScreen == GameState.levelScene)
            {
                Actor actor2;
                if(actor.type == 0)
                {
                    if(GameState.levelScene.hero.phase == 3)
                    {
                        GameState.levelScene.hero.target.velocity.setFromParts(0, 0);
                        return true;
                    }
                    actor2 = GameState.levelScene.hero;
                } else
                {
                    actor2 = actor;
                }
                actor2.setIdleFrames();
                return true;
            }
            break;

        default:
            return true;

        case 9: // buoc 9 die
            if(counter > 500)
            {
                return true;
            }
            break;

        case 10: // tan cong / ngung tan cong
        case 16:
            // Both wait for the actor's state to drop back to 0.
            if(actor.state == 0)
            {
                return true;
            }
            break;

        case 12:
        case 13:
            // Same position test as command 3, but the actor is not stopped when it arrives.
            if(actor.type == 0)
            {
                if(actor.posX.intPart - ScriptPlayer.getBaseX(owner) > ((Integer)arg).intValue() * 16 / 16)
                {
                    return true;
                }
                break;
            }
            if(actor.flipped)
            {
                if(actor.posX.intPart - ScriptPlayer.getBaseX(owner) > ((Integer)arg).intValue() * 16 / 16)
                {
                    return true;
                }
                break;
            }
            if(actor.posX.intPart - ScriptPlayer.getBaseX(owner) < ((Integer)arg).intValue() * 16 / 16)
            {
                return true;
            }
            break;

        case 17: // cho nhan phim
            // counter is multiplied by 10 before the compare, and the key prompt flag is cleared
            // when the step ends by timeout.
            if(counter * 10 > ((Integer)arg).intValue())
            {
                ScriptPlayer.keyPrompt = false;
                return true;
            }
            break;
        }
        return false;
    }
}
