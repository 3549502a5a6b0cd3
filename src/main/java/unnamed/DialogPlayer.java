/*
 * Runs one scripted dialog: loads a whitespace-tokenized script from the dialog archive, then
 * reads and executes one command per update while readyForCommand is set. update() drives loading,
 * the typewriter text effect and command dispatch; paint() draws the loading bar or the dialog box
 * from the same fields; onKey() answers choices, dismisses finished text and forwards keys to an
 * open shop. Say, Switch and SetShop pause the script by clearing readyForCommand, and onKey or a
 * shop exit sets it again. Conditional tokens compare PartyData.storyFlags[eventId] with a number
 * and skip whole blocks when the test fails. Other commands write game, party, movie and scene
 * state on gameState and PartyData, and finished is set for the owner to notice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a dialog script split into whitespace tokens. It loads the script over several updates,
 * then runs one command per update while readyForCommand is set, pausing for text, choices and
 * shops.
 */
public final class DialogPlayer
{
    /**
     * Starts in loading state 0 with idle set, so onKey ignores keys until some command clears
     * idle; portraitIndex -1 means no portrait.
     */
    public DialogPlayer(GameState g, String s)
    {
        state = 0;
        finished = false;
        readyForCommand = false;
        idle = true;
        loadStep = 0;
        portraitIndex = -1;
        gameState = g;
        scriptName = s;
    }

    public final void paint(Graphics g)
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        try
        {
            switch(state)
            {
            case 0:
                // The outline is 50 wide at (39, 84), which centres it on a 128-wide screen; the
                // red fill is loadStep * 10 - 2 wide, so step 1 gives 8 pixels and step 4 gives
                // 38.
                g.setColor(0);
                g.drawRect(barX, barY, 50, 12);
                g.setColor(0x363636);
                g.fillRect(barX + 1, barY + 1, 49, 11);
                g.setColor(0xff0000);
                g.fillRect(barX + 1, barY + 1, loadStep * 10 - 2, 11);
                break;

            case 1:
                // The dialog frame is hidden while a shop is open, because the shop draws its own
                // screen last, over everything else.
                if(shop == null)
                    g.drawImage(dialogFrame, 0, 94, 20);
                if(choosing)
                {
                    g.setColor(0);
                    // Choices are stacked 20 pixels apart from y 106, and the cursor is drawn on
                    // the row of choiceIndex, so index 2 puts it at y 146.
                    for(int i = 0; i < choices.length; i++)
                        g.drawString(choices[i], 18, 106 + i * 20, 20);

                    DrawUtil.drawCursor(g, 4, 106 + choiceIndex * 20, 0);
                } else
                if(sayActive)
                {
                    if(hasPortrait)
                        DrawUtil.drawSprite(g, 0, 50, 40, 44, portraitIndex * 40, 0, headImage);
                    g.setColor(0);
                    if(sayLines != null)
                        if(lineCount >= 2)
                        {
                            for(int i = 0; i < 2; i++)
                                g.drawChars(sayLines[firstLine + i], 0, charCounts[firstLine + i], 10, 106 + i * 20, 20);

                        } else
                        {
                            for(int i = 0; i < lineCount; i++)
                                g.drawChars(sayLines[firstLine + i], 0, charCounts[firstLine + i], 10, 106 + i * 20, 20);

                        }
                    if(showKeyHint)
                        DrawUtil.drawSprite(g, 106, 119, 14, 22, 14 * keyFrame, 0, keyImage);
                }
                if(shop != null)
                    shop.drawScreen(g);
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println("\u7ED8\u5236\u5BF9\u8BDD\u6846\u5931\u8D25" + e.toString());
        }
    }

    public final void update()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        try
        {
            // A shop that has asked to exit is dropped here, and the script resumes on this same
            // update.
            if(shop != null && shop.exitRequested)
            {
                shop = null;
                idle = true;
                readyForCommand = true;
            }
            switch(state)
            {
              case 0:
                // Loading takes five updates: step 0 reads the script, step 1 loads images, steps
                // 2 and 3 only advance the bar, and step 4 switches to running.
                if(4 == loadStep)
                {
                    state = 1;
                    readyForCommand = true;
                } else
                if(0 == loadStep)
                {
                    // The archive is opened only if no other code holds it open, and it is always
                    // closed and cleared after the read, so the next dialog reopens it.
                    if(gameState.resources == null)
                    {
                        gameState.resources = new ResourceArchive();
                        gameState.resources.open("/dialog.bin");
                    }
                    scriptContent = "dialog/" + scriptName;
                    System.out.println("\u5F53\u524D\u5BF9\u8BDD\u811A\u672C\uFF1A " + scriptContent);
                    scriptBytes = gameState.resources.readEntry(scriptContent);
                    gameState.resources.close();
                    gameState.resources = null;
                    scriptContent = new String(scriptBytes, "UTF-8");
                    // Tokens are split on whitespace only, so a quoted Say text is read with
                    // readUntil rather than with nextToken.
                    tokenizer = new ScriptTokenizer(scriptContent, " \t\n\r\f", "");
                    scriptContent = null;
                    // The first two tokens are read before any command runs, so the script's
                    // commands start at its third token.
                    tokenizer.nextToken();
                    System.out.println(tokenizer.nextToken());
                    System.gc();
                } else
                if(1 == loadStep)
                {
                    dialogFrame = DrawUtil.loadImage("/image/dialog.png");
                    headImage = DrawUtil.loadImage("/image/head.png");
                    keyImage = DrawUtil.loadImage("/image/key.png");
                }
                loadStep++;
                break;

            case 1:
                if(sayActive)
                {
                    // Each update reveals one more character of the current line. When the line is
                    // complete, the next update moves to the next line, and once the last line is
                    // complete the key hint appears and idle is cleared so a key can dismiss the
                    // text.
                    if(charCounts[currentLine] < sayLines[currentLine].length)
                        charCounts[currentLine]++;
                    else
                    if(currentLine < lineCount - 1)
                    {
                        currentLine++;
                        if(currentLine - firstLine >= 2 && firstLine < lineCount - 2)
                            firstLine++;
                    } else
                    {
                        showKeyHint = true;
                        idle = false;
                    }
                }
                if(showKeyHint)
                {
                    // blinkTimer runs 0 to 10 and then wraps, so keyFrame is 0 for five updates
                    // and 1 for six updates.
                    blinkTimer++;
                    if(blinkTimer > 10)
                        blinkTimer = 0;
                    if(blinkTimer < 5)
                        keyFrame = 0;
                    else
                        keyFrame = 1;
                }
                // Only one command is read per update, and only while readyForCommand is set. Say,
                // Switch and SetShop clear it, so the script waits for a key press or a shop exit
                // to set it again.
                if(!readyForCommand)
                    break;
                currentCommand = tokenizer.nextToken();
                // Tokens are tested with a substring match, so any token that contains "if" is
                // treated as a brace condition, and any token that contains "IF" as a bracket
                // condition. A token that matches no command is consumed and ignored.
                if(currentCommand.indexOf("if", 0) != -1)
                {
                    judgeIf();
                } else
                if(currentCommand.indexOf("IF", 0) != -1)
                {
                    judgeIfBracket();
                } else
                if(currentCommand.equals("SetEventId"))
                {
                    // eventId selects the storyFlags slot that later conditions read and that a
                    // Switch choice writes.
                    eventId = Byte.parseByte(tokenizer.nextToken());
                } else
                if(currentCommand.equals("Say"))
                {
                    setSay();
                } else
                if(currentCommand.equals("SetStory"))
                {
                    setStory();
                } else
                if(currentCommand.equals("SetShop"))
                {
                    setShop();
                } else
                if(currentCommand.equals("CleanView"))
                {
                    cleanView();
                } else
                if(currentCommand.equals("Switch"))
                {
                    setSwitch();
                } else
                if(currentCommand.equals("Sleep"))
                {
                    sleep();
                } else
                if(currentCommand.equals("SetItem"))
                {
                    setItem();
                } else
                if(currentCommand.equals("DelItem"))
                {
                    delItem();
                } else
                if(currentCommand.equals("SetPlayer"))
                {
                    setPlayer();
                } else
                if(currentCommand.equals("SetNpc"))
                {
                    setNpc();
                } else
                if(currentCommand.equals("SetFight"))
                {
                    setFight();
                } else
                if(currentCommand.equals("SetMovieBack"))
                {
                    setMovieBack();
                } else
                if(currentCommand.equals("SetMovieRole"))
                {
                    setMovieRole();
                } else
                if(currentCommand.equals("LoadMovieBack"))
                {
                    loadMovieBack();
                } else
                if(currentCommand.equals("LoadMovieRole"))
                {
                    loadMovieRole();
                } else
                if(currentCommand.equals("MovieStart"))
                {
                    movieStart();
                } else
                if(currentCommand.equals("ToScene"))
                {
                    toScene();
                } else
                if(currentCommand.equals("ToWorld"))
                {
                    toWorld();
                } else
                if(currentCommand.equals("ToMenu"))
                {
                    toMenu();
                } else
                if(currentCommand.equals("ToMovie"))
                {
                    toMovie();
                } else
                if(currentCommand.equals("NextScene"))
                {
                    nextScene();
                } else
                if(currentCommand.equals("NextMovie"))
                {
                    nextMovie();
                } else
                if(currentCommand.equals("NextWorld"))
                {
                    nextWorld();
                } else
                if(currentCommand.equals("SetWorld"))
                {
                    setWorld();
                } else
                if(currentCommand.equals("SkipScene"))
                {
                    skipScene();
                } else
                if(currentCommand.equals("MovieEnd"))
                {
                    // ending is set before finishMovie is called, so finishMovie already sees the
                    // movie marked as ending.
                    gameState.movie.ending = true;
                    gameState.movie.finishMovie();
                } else
                if(currentCommand.equals("End"))
                    end();
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println("\u66F4\u65B0\u5BF9\u8BDD\u7C7B\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Reads a slot index and then a value. There is no local catch, so a bad token ends this
     * update through update's catch.
     */
    private void setWorld()
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        System.out.println("SetWorld");
        int slot = Integer.parseInt(tokenizer.nextToken());
        PartyData.worldFlags[slot] = Byte.parseByte(tokenizer.nextToken());
    }

    private void setPlayer()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        try
        {
            System.out.println("SetPlayer");
            byte num = Byte.parseByte(tokenizer.nextToken());
            // Sets the level of party member num, then refreshParty applies the change to the
            // party.
            gameState.memberStats[num].level = Byte.parseByte(tokenizer.nextToken());
            gameState.refreshParty();
        }
        catch(Exception e)
        {
            System.out.print("\u8BBE\u7F6E\u89D2\u8272\u5931\u8D25" + e.toString());
        }
    }

    private void setNpc()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        try
        {
            System.out.println("SetNpc");
            byte i = Byte.parseByte(tokenizer.nextToken());
            // Reads an npc index and then a value into PartyData.npcFlags.
            PartyData.npcFlags[i] = Byte.parseByte(tokenizer.nextToken());
        }
        catch(Exception e)
        {
            System.out.println("\u8BBE\u7F6ENpc\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Parses a token such as one with 'y' at index 2 and '{' at index 7: the sign is the character
     * at index 3, and the id is the text from index 4 up to, but not including, index 6. The
     * character just before the brace is dropped. If the test fails, the block is skipped; if it
     * passes, the following tokens run as normal commands.
     */
    private void judgeIf()
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        try
        {
            System.out.println("\u89E3\u6790\u5206\u652F");
            int endNum = currentCommand.indexOf("{", 0);
            int numStart = currentCommand.indexOf("y", 0) + 2;
            String num = currentCommand.substring(numStart, endNum - 1);
            System.out.println("\u5F53\u524D\u89E3\u6790Id: " + num);
            int id = Integer.parseInt(num);
            String sym = currentCommand.substring(numStart - 1, numStart);
            // When the condition fails, skip the block up to its closing brace
            if(sym.equals("<"))
            {
                // With '<' the block runs only while the flag is below id; for example flag 3 and
                // id 5 runs it, while flag 5 skips it.
                if(PartyData.storyFlags[eventId] >= id)
                {
                    // Skipping stops at the first '}', so a brace block cannot hold another brace
                    // block. A sign other than <, = or > never skips.
                    tokenizer.readUntil("}");
                    tokenizer.readUntil(" \t\n\r\f");
                }
            } else
            if(sym.equals("="))
            {
                if(PartyData.storyFlags[eventId] != id)
                {
                    tokenizer.readUntil("}");
                    tokenizer.readUntil(" \t\n\r\f");
                }
            } else
            if(sym.equals(">") && PartyData.storyFlags[eventId] <= id)
            {
                tokenizer.readUntil("}");
                tokenizer.readUntil(" \t\n\r\f");
            }
        }
        catch(Exception e)
        {
            System.out.println("verdictUpdate" + e.toString());
        }
    }

    /**
     * Works the same way as judgeIf, but for tokens that contain "IF", and it skips to the first
     * ']' instead. This lets a bracket block sit inside a brace block.
     */
    private void judgeIfBracket()
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        try
        {
            System.out.println("\u89E3\u6790\u5206\u652F");
            int endNum = currentCommand.indexOf("[", 0);
            int numStart = currentCommand.indexOf("y", 0) + 2;
            String num = currentCommand.substring(numStart, endNum - 1);
            System.out.println("\u5F53\u524D\u89E3\u6790Id: " + num);
            int id = Integer.parseInt(num);
            String sym = currentCommand.substring(numStart - 1, numStart);
            if(sym.equals("<"))
            {
                if(PartyData.storyFlags[eventId] >= id)
                {
                    tokenizer.readUntil("]");
                    tokenizer.readUntil(" \t\n\r\f");
                }
            } else
            if(sym.equals("="))
            {
                if(PartyData.storyFlags[eventId] != id)
                {
                    tokenizer.readUntil("]");
                    tokenizer.readUntil(" \t\n\r\f");
                }
            } else
            if(sym.equals(">") && PartyData.storyFlags[eventId] <= id)
            {
                tokenizer.readUntil("]");
                tokenizer.readUntil(" \t\n\r\f");
            }
        }
        catch(Exception e)
        {
            System.out.println("\u89E3\u6790\u5185\u90E8\u5D4C\u5957\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Reads a portrait index, then the text between the next two double quotes, and splits the
     * text with DrawUtil.splitLines using 6. Clearing readyForCommand and setting idle holds the
     * script and ignores keys until update has typed out every line.
     */
    private void setSay()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        try
        {
            System.out.println("\u8BBE\u7F6E\u5BF9\u8BDD");
            readyForCommand = false;
            idle = true;
            portraitIndex = Byte.parseByte(tokenizer.nextToken());
            tokenizer.readUntil("\"");
            String text = tokenizer.readUntil("\"");
            sayTexts = DrawUtil.splitLines(text, 6);
            tokenizer.readUntil(" \t\n\r\f");
            lineCount = (byte)sayTexts.length;
            sayActive = true;
            // hasPortrait is never cleared here; it is reset only when onKey dismisses the text,
            // so -1 relies on that earlier reset.
            if(portraitIndex != -1)
                hasPortrait = true;
            currentLine = 0;
            firstLine = 0;
            // Each line gets a char array and a count that starts at 0, so the typewriter effect
            // begins from empty text.
            sayLines = new char[lineCount][];
            charCounts = new byte[lineCount];
            for(int i = 0; i < lineCount; i++)
            {
                sayLines[i] = sayTexts[i].toCharArray();
            }

            sayTexts = null;
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println("SetSay: " + e.toString());
        }
    }

    /**
     * Opens the shop given by the next token. Clearing idle routes keys to it, and clearing
     * readyForCommand holds the script until the shop sets exitRequested.
     */
    private void setShop()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        System.out.println("\u8BBE\u7F6E\u5546\u5E97");
        int shopId = Integer.parseInt(tokenizer.nextToken());
        shop = new ShopScreen(gameState, shopId);
        idle = false;
        readyForCommand = false;
    }

    /**
     * Reads a story slot and a value. Later conditions compare against the value in slot eventId.
     */
    private void setStory()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        System.out.println("SetStory");
        int id = Integer.parseInt(tokenizer.nextToken());
        PartyData.storyFlags[id] = Byte.parseByte(tokenizer.nextToken());
    }

    /**
     * Marks the dialog finished; acting on finished is left to the owner of this player.
     */
    private void end()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        finished = true;
        // When the field has NPCs, the one talked to gets its activeState back from its savedState.
        if(gameState.session.npcs != null)
            gameState.session.npcs[gameState.session.npcIndex].activeState = gameState.session.npcs[gameState.session.npcIndex].savedState;
    }

    /**
     * Token 0 shows the view and 1 hides it; any other number leaves viewHidden unchanged.
     */
    private void cleanView()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        System.out.println("CleanView");
        int i;
        if((i = Integer.parseInt(tokenizer.nextToken())) == 0)
            gameState.session.viewHidden = false;
        else
        if(i == 1)
            gameState.session.viewHidden = true;
    }

    /**
     * Reads a count, then count pairs of a value token and a one-token label. Clearing
     * readyForCommand and idle holds the script until onKey confirms a choice.
     */
    private void setSwitch()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        try
        {
            System.out.println("SetSwitch");
            int i = Integer.parseInt(tokenizer.nextToken());
            choices = new String[i];
            choiceValues = new byte[i];
            for(int j = 0; j < i; j++)
            {
                choiceValues[j] = Byte.parseByte(tokenizer.nextToken());
                choices[j] = tokenizer.nextToken();
                System.out.println(choices[j]);
            }

            readyForCommand = false;
            idle = false;
            choosing = true;
            choiceIndex = 0;
        }
        catch(Exception e)
        {
            System.out.println("\u8BBE\u7F6E\u5206\u652F\u9009\u62E9\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Calls recover on every party member in memberStats.
     */
    private void sleep()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        System.out.println("Sleep");
        for(int i = 0; i < gameState.memberStats.length; i++)
            gameState.memberStats[i].recover();

    }

    private void setItem()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        try
        {
            System.out.println("SetItem");
            byte type = Byte.parseByte(tokenizer.nextToken());
            byte id = Byte.parseByte(tokenizer.nextToken());
            byte num = Byte.parseByte(tokenizer.nextToken());
            // Type 0 is consumables, 1 weapons, 2 armors, 3 accessories and 5 key items; type 4 or
            // any other value changes nothing. Counts are added with no upper limit.
            switch(type)
            {
            case 0:
                gameState.consumables[id].count += num;
                break;

            case 1:
                gameState.weapons[id].count += num;
                break;

            case 5:
                gameState.keyItems[id].count += num;
                break;

            case 3:
                gameState.accessories[id].count += num;
                break;

            case 2:
                gameState.armors[id].count += num;
                break;

            case 4:
            default:
                return;
            }
        }
        catch(Exception e)
        {
            System.out.println("\u589E\u52A0\u9053\u5177\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Creates the battle with the given id, using the session's resources and battle image; the
     * battle is stored on gameState for other code to run.
     */
    private void setFight()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        try
        {
            System.out.println("SetFight");
            int id = Integer.parseInt(tokenizer.nextToken());
            gameState.battle = new BattleScene(gameState, id, gameState.session.resources, gameState.session.battleImage, true);
        }
        catch(Exception e)
        {
            System.out.println("\u8BBE\u7F6E\u6218\u6597\u5931\u8D25" + e.toString());
        }
    }

    private void delItem()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        try
        {
            System.out.println("DelItem");
            byte type = Byte.parseByte(tokenizer.nextToken());
            byte id = Byte.parseByte(tokenizer.nextToken());
            byte num = Byte.parseByte(tokenizer.nextToken());
            // Uses the same type numbers as setItem, and a count never goes below zero: a count of
            // 2 minus 5 gives -3, which is clamped to 0.
            switch(type)
            {
            case 0:
                gameState.consumables[id].count -= num;
                if(gameState.consumables[id].count < 0)
                    gameState.consumables[id].count = 0;
                break;

            case 1:
                gameState.weapons[id].count -= num;
                if(gameState.weapons[id].count < 0)
                    gameState.weapons[id].count = 0;
                break;

            case 5:
                gameState.keyItems[id].count -= num;
                if(gameState.keyItems[id].count < 0)
                    gameState.keyItems[id].count = 0;
                break;

            case 3:
                gameState.accessories[id].count -= num;
                if(gameState.accessories[id].count < 0)
                    gameState.accessories[id].count = 0;
                break;

            case 2:
                gameState.armors[id].count -= num;
                if(gameState.armors[id].count < 0)
                    gameState.armors[id].count = 0;
                break;

            case 4:
            default:
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println("\u5220\u9664\u9053\u5177\u5931\u8D25" + e.toString());
        }
    }

    /**
     * Token 0 hides the movie background; any other number shows it.
     */
    private void setMovieBack()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        try
        {
            System.out.println("SetMovieBack");
            if(Integer.parseInt(tokenizer.nextToken()) == 0)
            {
                gameState.movie.backVisible = false;
                return;
            }
            gameState.movie.backVisible = true;
        }
        catch(Exception e)
        {
            System.out.print("SetMovieBack: " + e.toString());
        }
    }

    private void movieStart()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        System.out.println("SetMovieStart");
        gameState.movie.movieStarted = true;
    }

    /**
     * Id -1 hides the role and reads no position token. Otherwise the role image at that id sets
     * the size, and a position token follows.
     */
    private void setMovieRole()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        try
        {
            System.out.println("SetMovieRole");
            byte id;
            if((id = Byte.parseByte(tokenizer.nextToken())) == -1)
            {
                gameState.movie.roleIndex = -1;
                gameState.movie.roleVisible = false;
                return;
            }
            gameState.movie.roleIndex = id;
            gameState.movie.roleWidth = (short)gameState.movie.roleImages[id].getWidth();
            gameState.movie.roleHeight = (short)gameState.movie.roleImages[id].getHeight();
            gameState.movie.roleVisible = true;
            String position;
            // Each position puts the image's bottom edge at y 94, where the dialog frame starts.
            // For a 40x60 image, y is 34, "right" gives x 72 and "midst" gives x 44. An unknown
            // word leaves the previous x and y.
            if((position = tokenizer.nextToken()).equals("left"))
            {
                gameState.movie.roleX = 16;
                gameState.movie.roleY = (short)(94 - gameState.movie.roleHeight);
            } else
            if(position.equals("right"))
            {
                gameState.movie.roleX = (short)(112 - gameState.movie.roleWidth);
                gameState.movie.roleY = (short)(94 - gameState.movie.roleHeight);
            } else
            if(position.equals("midst"))
            {
                gameState.movie.roleX = (short)((128 - gameState.movie.roleWidth) / 2);
                gameState.movie.roleY = (short)(94 - gameState.movie.roleHeight);
            }
        }
        catch(Exception e)
        {
            System.out.println("SetMovieRole: " + e.toString());
        }
    }

    private void loadMovieBack()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        try
        {
            System.out.println("LoadMovieBack");
            gameState.movie.backImage = DrawUtil.loadImage("/image/" + tokenizer.nextToken());
        }
        catch(Exception e)
        {
            System.out.println("LoadMovieBack  " + e.toString());
        }
    }

    /**
     * Reads a count, then count pairs of tokens. The first token of each pair is only printed, and
     * the second names a file under /image/.
     */
    private void loadMovieRole()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        try
        {
            System.out.println("LoadMovieRole");
            int max = Integer.parseInt(tokenizer.nextToken());
            gameState.movie.roleImages = new Image[max];
            for(int i = 0; i < max; i++)
            {
                System.out.println(tokenizer.nextToken());
                gameState.movie.roleImages[i] = DrawUtil.loadImage("/image/" + tokenizer.nextToken());
            }

        }
        catch(Exception e)
        {
            System.out.println("LoadMovieRole  " + e.toString());
        }
    }

    /**
     * These four commands only raise a flag on gameState.movie; acting on each flag is left to
     * other code.
     */
    private void toScene()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        System.out.println("ToScene");
        gameState.movie.toSceneFlag = true;
    }

    private void toMenu()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        gameState.movie.toMenuFlag = true;
    }

    private void toWorld()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        gameState.movie.toWorldFlag = true;
    }

    private void toMovie()
    {
        if(stateKeyB != GuardTable.values[15])
            return;
        gameState.movie.toMovieFlag = true;
    }

    /**
     * Ends this dialog and reads the same six scene tokens as NextScene. It then resets
     * stage.step, reactivates and reloads the session, and refreshes it. sceneId is copied into
     * the session after reload() and before refresh().
     */
    private void skipScene()
    {
        if(stateKeyA != GuardTable.values[14])
            return;
        try
        {
            System.out.println("SkipScene");
            finished = true;
            gameState.stage.scene.sceneId = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.startX = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.startY = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.endX = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.endY = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.direction = Byte.parseByte(tokenizer.nextToken());
            gameState.stage.step = 0;
            gameState.session.setActive(true);
            gameState.session.reload();
            gameState.session.sceneId = gameState.stage.scene.sceneId;
            gameState.session.partyChanged = true;
            gameState.session.refreshRequested = true;
            gameState.session.refresh();
        }
        catch(Exception e)
        {
            System.out.println("SkipScene Error:  " + e.toString());
        }
    }

    /**
     * Stores the target scene, start and end coordinates and direction without leaving the dialog.
     */
    private void nextScene()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        try
        {
            System.out.println("NextScene");
            gameState.stage.scene.sceneId = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.startX = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.startY = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.endX = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.endY = Short.parseShort(tokenizer.nextToken());
            gameState.stage.scene.direction = Byte.parseByte(tokenizer.nextToken());
        }
        catch(Exception e)
        {
            System.out.println("NextScene " + e.toString());
        }
    }

    /**
     * Reads a world id and then a region id.
     */
    private void nextWorld()
    {
        if(stateKeyC != GuardTable.values[16])
            return;
        try
        {
            gameState.stage.world.worldId = Byte.parseByte(tokenizer.nextToken());
            gameState.stage.world.regionId = Byte.parseByte(tokenizer.nextToken());
        }
        catch(Exception e)
        {
            System.out.println("NextWorld: " + e.toString());
        }
    }

    /**
     * Stores the next movie's name from a single token.
     */
    private void nextMovie()
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        System.out.print("NextMovie");
        gameState.movie.movieName = tokenizer.nextToken();
        System.out.println(":  " + gameState.movie.movieName);
    }

    /**
     * Drops images, script data, the tokenizer and the shop so they can be collected. The flags
     * and state are left as they are.
     */
    public final void dispose()
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        dialogFrame = null;
        headImage = null;
        keyImage = null;
        scriptBytes = null;
        scriptContent = null;
        tokenizer = null;
        currentCommand = null;
        sayTexts = null;
        shop = null;
    }

    /**
     * While idle, all keys are ignored. Choice keys are handled first; then, while text is shown,
     * only the confirm keys act, and otherwise keys go to an open shop.
     */
    public final void onKey(int key)
    {
        if(stateKeyD != GuardTable.values[17])
            return;
        if(idle)
            return;
        if(choosing)
            switch(key)
            {
            case -1: 
            case 50: // '2'
                // Moving up or down wraps around; with 3 choices, going up from index 0 gives
                // index 2.
                if(--choiceIndex < 0)
                    choiceIndex = (byte)(choices.length - 1);
                break;

            case -6: 
            case 56: // '8'
                if(++choiceIndex >= choices.length)
                    choiceIndex = 0;
                break;

            case -22: 
            case -20: 
            case 53: // '5'
                // Confirming writes the chosen value into storyFlags[eventId], so the conditions
                // that follow can branch on it.
                PartyData.storyFlags[eventId] = choiceValues[choiceIndex];
                readyForCommand = true;
                choosing = false;
                break;
            }
        if(sayActive)
        {
            if(showKeyHint)
            {
                // Text can be dismissed only once it is fully typed and the key hint shows;
                // dismissing resumes the script and sets idle again.
                switch(key)
                {
                default:
                    break;

                case -22: 
                case -20: 
                case 53: // '5'
                    sayTexts = null;
                    showKeyHint = false;
                    sayActive = false;
                    hasPortrait = false;
                    readyForCommand = true;
                    idle = true;
                    break;
                }
                // While the key hint shows, every key stops here, so none of them reaches a shop.
                return;
            }
        } else
        if(shop != null)
            shop.handleKey(key);
    }

    // Integrity keys; each method runs only when its key matches the GuardTable entry
    public static int stateKeyA = 52456;
    public static int stateKeyB = 5666;
    public static int stateKeyC = 59893;
    public static int stateKeyD = 17932;
    public GameState gameState;
    public String scriptName;
    /**
     * Set by End and SkipScene for the owner of this player to check.
     */
    public boolean finished;
    public boolean readyForCommand;
    /**
     * When true, onKey ignores every key.
     */
    public boolean idle;
    /**
     * 0 while loading, 1 while running commands.
     */
    public byte state;
    private byte loadStep;
    public String scriptContent;
    public byte scriptBytes[];
    public Image dialogFrame;
    public ScriptTokenizer tokenizer;
    public String currentCommand;
    private byte barX;
    private short barY;
    public boolean sayActive;
    /**
     * The typed lines of the current Say, with charCounts holding how many characters of each line
     * are visible.
     */
    public char sayLines[][];
    public String sayTexts[];
    public byte charCounts[];
    public byte currentLine;
    /**
     * The first of the two visible lines; currentLine is the line being typed.
     */
    public byte firstLine;
    public byte lineCount;
    public boolean hasPortrait;
    public Image headImage;
    public byte portraitIndex;
    public boolean showKeyHint;
    public Image keyImage;
    public byte keyFrame;
    private byte blinkTimer;
    /**
     * The storyFlags slot used by conditions and by Switch choices.
     */
    public byte eventId;
    public ShopScreen shop;
    private String choices[];
    /**
     * The value stored for each choice, matched by index to the labels in choices.
     */
    private byte choiceValues[];
    private boolean choosing;
    private byte choiceIndex;

    {
        // Sets the loading bar position before the constructor body runs.
        barX = 39;
        barY = 84;
    }
}
