/*
 * Builds and runs the game's menu system: lists of items whose ids pick lines from
 * ImageFont.texts, linked into a tree by parent pointers with mainMenu at the root. draw paints
 * currentMenu in one of three layouts. handleKeys turns game.lastKey into cursor moves or into
 * calls to activate and goBack, which switch currentMenu, turn pages and, together with the
 * left-key branch, write settings. State is spread across currentMenu, each list's index and
 * items, the items' selected and enabled flags, and GameScreen fields such as difficulty, soundOn,
 * vibrateOn, state, nextState and level. The constructor must run first, since it reads maxLevel
 * and the settings and sets currentMenu.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Owns every menu object and the cursor state; after construction only activate and goBack
 * reassign currentMenu, while draw and the key handlers read it.
 */
public final class MenuScreen
{
    /**
     * Shared game object: the source of images, key state (lastKey, keyDown), progress (maxLevel,
     * level) and the settings the menus read and write.
     */
    public GameScreen            game;
    
    /**
     * Menus link upward through parent into a tree rooted at mainMenu, whose parent stays null;
     * currentMenu is the one drawn and fed keys.
     */
    public MenuList              mainMenu, newGameMenu, storyMenu, configMenu, helpMenu, howToPlayMenu, itemsMenu,
                                 infoMenu, scoreMenu, aboutMenu, tryAgainMenu, quitMenu, resultMenu, endingMenu,
                                 currentMenu;
    
    /**
     * These are static, so building another MenuScreen replaces them for every instance.
     * backButton is one object in both newGameMenu and helpMenu, so its selected flag is shared.
     */
    public static MenuItem       playButton, newGameButton, configButton, scoreButton, helpButton, aboutButton, quitButton,
                                 storyButton, levelOneButton, levelTwoButton, levelThreeButton, levelFourButton, levelFiveButton,
                                 levelSixButton, levelSevenButton, levelEightButton, levelNineButton, levelTenButton, difficultyLow,
                                 difficultyMedium, difficultyHigh, soundEffectsOn, soundEffectsOff, vibrationOn, vibrationOff, resetButton,
                                 howToPlayButton, itemsButton, infoButton, storyPageOne, storyPageTwo, storyPageThree, storyPageFour, storyPageFive,
                                 howToPlayPageOne, howToPlayPageTwo, itemsPageOne, itemsPageTwo, infoEntry, aboutPage, backButton,
                                 tryAgainButton, quitConfirm, backToConfig, endingPageOne, endingPageTwo, endingPageThree, endingPageFour, scoreBack;
    
    /**
     * Builds every item and list from the game's current settings, so game.maxLevel, difficulty,
     * soundOn and vibrateOn must already hold their values. Items start with selected false, and
     * each selectItem call below highlights exactly one item per navigable list and moves its
     * index to match.
     */
    public MenuScreen(GameScreen g)
    {
        game = g;
        
        // Each id is the row of ImageFont.texts that MenuItem.draw prints, so the id decides the
        // label shown, not the field name; scoreButton takes id 4 and helpButton id 3.
        playButton = new MenuItem(0);
        newGameButton = new MenuItem(1);
        configButton = new MenuItem(2);
        scoreButton = new MenuItem(4);
        helpButton = new MenuItem(3);
        aboutButton = new MenuItem(5);
        quitButton = new MenuItem(6);
        storyButton = new MenuItem(7);
        levelOneButton = new MenuItem(8);
        levelTwoButton = new MenuItem(9);
        levelThreeButton = new MenuItem(10);
        levelFourButton = new MenuItem(11);
        levelFiveButton = new MenuItem(12);
        levelSixButton = new MenuItem(13);
        levelSevenButton = new MenuItem(14);
        levelEightButton = new MenuItem(15);
        levelNineButton = new MenuItem(16);
        levelTenButton = new MenuItem(17);
        
        // Levels above game.maxLevel start disabled: with maxLevel 4, levels five to ten draw in
        // font 1 and activate ignores them. Level one has no check and stays enabled.
        if (game.maxLevel < 2)
          levelTwoButton.enabled = false;
        if (game.maxLevel < 3)
          levelThreeButton.enabled = false;
        if (game.maxLevel < 4)
          levelFourButton.enabled = false;
        if (game.maxLevel < 5)
          levelFiveButton.enabled = false;
        if (game.maxLevel < 6)
          levelSixButton.enabled = false;
        if (game.maxLevel < 7)
          levelSevenButton.enabled = false;
        if (game.maxLevel < 8)
          levelEightButton.enabled = false;
        if (game.maxLevel < 9)
          levelNineButton.enabled = false;
        if (game.maxLevel < 10)
          levelTenButton.enabled = false;
        
        difficultyLow = new MenuItem(18);
        difficultyMedium = new MenuItem(19);
        difficultyHigh = new MenuItem(20);
        soundEffectsOn = new MenuItem(21);
        soundEffectsOff = new MenuItem(22);
        vibrationOn = new MenuItem(23);
        vibrationOff = new MenuItem(24);
        scoreButton = new MenuItem(4);
        resetButton = new MenuItem(25);
        howToPlayButton = new MenuItem(26);
        itemsButton = new MenuItem(27);
        infoButton = new MenuItem(28);
        storyPageOne = new MenuItem(29);
        storyPageTwo = new MenuItem(30);
        storyPageThree = new MenuItem(31);
        storyPageFour = new MenuItem(32);
        storyPageFive = new MenuItem(33);
        howToPlayPageOne = new MenuItem(34);
        howToPlayPageTwo = new MenuItem(35);
        itemsPageOne = new MenuItem(36);
        itemsPageTwo = new MenuItem(37);
        infoEntry = new MenuItem(38);
        aboutPage = new MenuItem(39);
        backButton = new MenuItem(42);
        tryAgainButton = new MenuItem(40);
        quitConfirm = new MenuItem(41);
        backToConfig = new MenuItem(56);
        endingPageOne = new MenuItem(57);
        endingPageTwo = new MenuItem(58);
        endingPageThree = new MenuItem(59);
        endingPageFour = new MenuItem(60);
        scoreBack = new MenuItem(61);
        
        // mainMenu is the root: its parent stays null, which the list layout in draw uses to hide
        // the right-hand label and handleKeys uses to ignore the right soft key.
        mainMenu = new MenuList();
        
        mainMenu.addItem(playButton);
        mainMenu.addItem(newGameButton);
        mainMenu.addItem(configButton);
        mainMenu.addItem(helpButton);
        mainMenu.addItem(scoreButton); 
        mainMenu.addItem(aboutButton);
        mainMenu.addItem(quitButton);
        
        // With only level one reached, Play is disabled and the cursor starts on
        // New game.
        if (game.maxLevel == 1)
        {
          playButton.enabled = false;
          mainMenu.selectItem(newGameButton);
        }
        else
          mainMenu.selectItem(playButton);
        
        
        configMenu = new MenuList();
        
        // Config slots are fixed: 0 difficulty, 1 sound effects, 2 vibrationOn/vibrationOff (driven by
        // vibrateOn), 3 reset. activate and the left key replace items at slots 0, 1 and 2 by
        // number, so difficulty must be 0, 1 or 2 for a difficulty item to fill slot 0.
        if (game.difficulty == 0)
          configMenu.addItem(difficultyLow);
        else if (game.difficulty == 1)
          configMenu.addItem(difficultyMedium);
        else if (game.difficulty == 2)
          configMenu.addItem(difficultyHigh);
        
        if (game.soundOn)
          configMenu.addItem(soundEffectsOn);
        else
          configMenu.addItem(soundEffectsOff);
        
        
        if (game.vibrateOn)
          configMenu.addItem(vibrationOn);
        else
          configMenu.addItem(vibrationOff);
        // resetButton sits in slot 3 and is excluded from both left and right, so only fire, '5'
        // or the left soft key trigger it.
        configMenu.addItem(resetButton);
        configMenu.parent = mainMenu;
        // Starts the cursor on slot 0, whatever item ended up there.
        configMenu.selectItem((MenuItem)configMenu.items.elementAt(0));
        
        // Twelve entries: the story, ten levels and the shared backButton, which leaves through
        // goBack.
        newGameMenu = new MenuList();
        newGameMenu.addItem(storyButton);
        newGameMenu.addItem(levelOneButton);
        newGameMenu.addItem(levelTwoButton);
        newGameMenu.addItem(levelThreeButton);
        newGameMenu.addItem(levelFourButton);
        newGameMenu.addItem(levelFiveButton);
        newGameMenu.addItem(levelSixButton);
        newGameMenu.addItem(levelSevenButton);
        newGameMenu.addItem(levelEightButton);
        newGameMenu.addItem(levelNineButton);
        newGameMenu.addItem(levelTenButton);
        newGameMenu.addItem(backButton);
        newGameMenu.parent = mainMenu;
        newGameMenu.selectItem(storyButton);
       
        helpMenu = new MenuList();
        helpMenu.addItem(howToPlayButton);
        helpMenu.addItem(itemsButton);
        helpMenu.addItem(infoButton);
        helpMenu.addItem(backButton);
        helpMenu.parent = mainMenu;
        helpMenu.selectItem(howToPlayButton);
        
        // Story, how-to-play, items and ending menus act as pages. Up and down never call selectNext or
        // selectPrevious for them, so index stays 0 and element 0 is the page shown. Turning a
        // page inserts the new page at the front; earlier entries stay behind it and are never
        // removed.
        storyMenu = new MenuList();
        storyMenu.addItem(storyPageOne);
        // Each page menu starts with one element and has a parent; on its first page, up or the
        // right soft key returns to that parent, except for endingMenu.
        storyMenu.parent = newGameMenu;
        
        howToPlayMenu = new MenuList();
        howToPlayMenu.addItem(howToPlayPageOne);
        howToPlayMenu.parent = helpMenu;
        
        itemsMenu = new MenuList();
        itemsMenu.addItem(itemsPageOne);
        itemsMenu.parent = helpMenu;
        
        // infoMenu, aboutMenu and scoreMenu hold a single entry; activating it or going back
        // returns to the parent.
        infoMenu = new MenuList();
        infoMenu.addItem(infoEntry);
        infoMenu.parent = helpMenu;
        
        aboutMenu = new MenuList();
        aboutMenu.addItem(aboutPage);
        aboutMenu.parent = mainMenu;
        
        // tryAgainMenu, quitMenu and resultMenu are one-item screens drawn in draw's confirmation
        // layout; down activates their item and up leaves to the parent.
        tryAgainMenu = new MenuList();
        tryAgainMenu.addItem(tryAgainButton);
        tryAgainMenu.parent = mainMenu;
        
        quitMenu = new MenuList();
        quitMenu.addItem(quitConfirm);
        quitMenu.parent = mainMenu;
        
        resultMenu = new MenuList();
        resultMenu.addItem(backToConfig);
        // resultMenu is the only list whose parent is configMenu, so both back and backToConfig
        // return to the settings list.
        resultMenu.parent = configMenu;
        
        // Although its parent is mainMenu, goBack never leaves endingMenu: back only pages
        // backwards, and the first page ignores back.
        endingMenu = new MenuList();
        endingMenu.addItem(endingPageOne);
        endingMenu.parent = mainMenu;
        
        
        scoreMenu = new MenuList();
        scoreMenu.addItem(scoreBack);
        scoreMenu.parent = mainMenu;
        
        // Starts on the root menu; draw and handleKeys dereference currentMenu without a null
        // check.
        currentMenu = mainMenu;
    }
    
    // draw: paints the current menu
    public final void draw(Graphics g)
    {
        // clear previous
        g.setClip(0, 0, 128, 160);
        // Each call repaints from image 22 over the full 128×160 area, then picks a layout by
        // current menu: page menus get a tall frame, confirmation screens one centred item, and
        // navigable lists three rows around the cursor.
        g.drawImage(game.images[22], 0, 0, g.TOP | g.LEFT);
       
        // draw border box
        if ((currentMenu == storyMenu) || (currentMenu == howToPlayMenu) || 
            (currentMenu == itemsMenu) || (currentMenu == infoMenu) || 
            (currentMenu == aboutMenu) || (currentMenu == endingMenu) ||
            (currentMenu == scoreMenu))
        {
            g.setColor(0);
            // Black band across the top 43 pixels, drawn before the frame pieces so they sit on
            // top of it.
            g.fillRect(0, 0, 128, 43);
            
            // draw ornate edge
            for (int x = 0; x < 68; ++x)
              g.drawImage(game.images[25], 5, 8 + (x * 2) + 0, g.TOP | g.LEFT);
            
            // The loop above stacks 68 copies of image 25 two pixels apart, from y 8 to 8 + 67 × 2
            // = 142; images 23 and 24 cap the column at y 2 and y 144.
            g.drawImage(game.images[23], 5, 2, g.TOP | g.LEFT);
            g.drawImage(game.images[24], 5, 144, g.TOP | g.LEFT);
            
            // Story pages other than the fifth, and every ending page, show a picture at (25, 9).
            if ((currentMenu == storyMenu && currentMenu.currentItem() != storyPageFive) || currentMenu == endingMenu)
            {
                // Stays 0 if the page matches no branch; each listed page maps to one picture,
                // with images 45 and 49 shared by a story page and an ending page.
                int pictureIndex = 0;
                
                if (currentMenu.currentItem() == storyPageOne)
                  pictureIndex = 46;
                else if (currentMenu.currentItem() == storyPageTwo)
                {
                    pictureIndex = 47;
                    g.setColor(0);
                    // Story page two clears a 78×45 black area at (25, 9) before its picture is
                    // drawn over it.
                    g.fillRect(25, 9, 78, 45);
                }
                else if (currentMenu.currentItem() == storyPageThree)
                  pictureIndex = 49;
                else if (currentMenu.currentItem() == storyPageFour)
                  pictureIndex = 45;
                else if (currentMenu.currentItem() == endingPageOne)
                  pictureIndex = 44;
                else if (currentMenu.currentItem() == endingPageTwo)
                  pictureIndex = 48;
                else if (currentMenu.currentItem() == endingPageThree)
                  pictureIndex = 49;
                else if (currentMenu.currentItem() == endingPageFour)
                  pictureIndex = 45;
                
                g.drawImage(game.images[pictureIndex], 25, 9, g.TOP | g.LEFT);
            }
            else if (currentMenu.currentItem() == itemsPageOne)
            {
                // draw single frames of the sprite sheet through clip windows
                g.setClip(10, 11, 22, 12);
                // Each clip is a 22×12 window at x 10, and the sheet is shifted left so one frame
                // lands in it: offset -100 shows sheet columns 110 to 131. Rows start at y 11 and
                // step 13, one pixel above the 13-pixel text lines that begin at y 12, so sprite k
                // sits beside text line k; skipped rows such as y 63 leave that line without a
                // sprite.
                g.drawImage(game.images[20], -100, 11, g.TOP | g.LEFT);
                g.setClip(10, 24, 22, 12);
                g.drawImage(game.images[20], -122, 24, g.TOP | g.LEFT);
                g.setClip(10, 37, 22, 12);
                g.drawImage(game.images[20], -144, 37, g.TOP | g.LEFT);
                g.setClip(10, 50, 22, 12);
                g.drawImage(game.images[20], -166, 50, g.TOP | g.LEFT);
                g.setClip(10, 76, 22, 12);
                g.drawImage(game.images[20], -12, 76, g.TOP | g.LEFT);
                g.setClip(10, 89, 22, 12);
                g.drawImage(game.images[20], -320, 89, g.TOP | g.LEFT);
                g.setClip(10, 102, 22, 12);
                g.drawImage(game.images[20], -34, 102, g.TOP | g.LEFT);
                g.setClip(10, 115, 22, 12);
                g.drawImage(game.images[20], -298, 115, g.TOP | g.LEFT);
                g.setClip(10, 128, 22, 12);
                g.drawImage(game.images[20], -342, 128, g.TOP | g.LEFT);
            } 
            else if (currentMenu.currentItem() == itemsPageTwo)
            {
                g.setClip(10, 24, 22, 12);
                // Offset +10 shows the sheet's first 22 columns, since sheet x 0 lands exactly on
                // the clip's left edge.
                g.drawImage(game.images[20], +10, 24, g.TOP | g.LEFT);
                g.setClip(10, 50, 22, 12);
                g.drawImage(game.images[20], -56, 50, g.TOP | g.LEFT);
                g.setClip(10, 63, 22, 12);
                g.drawImage(game.images[20], -78, 63, g.TOP | g.LEFT);
                g.setClip(10, 89, 22, 12);
                g.drawImage(game.images[20], -364, 89, g.TOP | g.LEFT);
                g.setClip(10, 102, 22, 12);
                g.drawImage(game.images[20], -386, 102, g.TOP | g.LEFT);
                g.setClip(10, 115, 22, 12);
                g.drawImage(game.images[20], -408, 115, g.TOP | g.LEFT);
            }
           
        }
        else if ((currentMenu == tryAgainMenu) || (currentMenu == quitMenu) ||
                 (currentMenu == resultMenu))
        {
           // Same frame as the list layout: 27 copies from y 91 to 91 + 26 × 2 = 143, capped by
           // images 23 and 24 at y 86 and y 144.
           for (int x = 0; x < 27; ++x)
             g.drawImage(game.images[25], 5, 91 + (x * 2) + 0, g.TOP | g.LEFT);
                    
           g.drawImage(game.images[23], 5, 86, g.TOP | g.LEFT);
           g.drawImage(game.images[24], 5, 144, g.TOP | g.LEFT);
           
           // Bottom labels sit at y 150: text 46 at the left edge and text 47 right-aligned by
           // measuring it, so x = 128 − width − 1.
           ImageFont.drawString(ImageFont.texts[46][0], 1, 150, 
                                 2, 0, 
                                 g);
               
           int labelWidth = ImageFont.stringWidth(ImageFont.texts[47][0], 0, 0);
                 
           ImageFont.drawString(ImageFont.texts[47][0], 
                                 128 - labelWidth - 1, 150, 2, 0, 
                                 g);
            
           // The single item is centred from y 99, the first row position of the list layout.
           g.translate(0, 99);
           
           // These screens hold one entry and their index is never moved, so element 0 is the
           // item.
           MenuItem cursor = (MenuItem)currentMenu.items.elementAt(0);
                
           cursor.draw(g, 0, true);
           return;
        }
        else 
        {
            for (int x = 0; x < 27; ++x)
              g.drawImage(game.images[25], 5, 91 + (x * 2) + 0, g.TOP | g.LEFT);
                    
            g.drawImage(game.images[23], 5, 86, g.TOP | g.LEFT);
            g.drawImage(game.images[24], 5, 144, g.TOP | g.LEFT);
            
            // Text 43 is drawn at the left on every list; text 44 joins it at the right only when
            // the menu has a parent, so mainMenu shows one label.
            ImageFont.drawString(ImageFont.texts[43][0], 1, 150, 
                                  2, 0, 
                                  g);
            
            if (currentMenu.parent != null)
            {
                int labelWidth = ImageFont.stringWidth(ImageFont.texts[44][0], 0, 0);
                  
                ImageFont.drawString(ImageFont.texts[44][0], 
                                      128 - labelWidth - 1, 150, 2, 0, 
                                      g);
            }
            
            // Rows start at y 99 and each translate below moves down 13, so the highlighted item
            // sits in the middle row at y 112.
            g.translate(0, 99);
            
            int rowPitch = 13,
                numItems = currentMenu.items.size();
             
            // draw the previous, current and next item, wrapping around the list
            for (int x = 0; x < 3; ++x)
            {
                // Wraps one step either side: with mainMenu's seven items and index 0, x = 0 gives
                // -1 → 6, so the rows show items 6, 0 and 1; with index 6, x = 2 gives 7 → 0.
                int index = currentMenu.index - 1 + x;
                
                if (index == numItems)
                  index -= numItems;
                else if (index == -1)
                  index += numItems;
                
                // Each item picks its own font from enabled and selected, and the selected flag
                // tracks index, so the middle row shows the highlight.
                MenuItem item = (MenuItem)currentMenu.items.elementAt(index);
                
                item.draw(g, 0, true);
                
                // Translations accumulate, so after three rows the origin is 39 pixels below where
                // the list began.
                g.translate(0, rowPitch);
            }
            return;
        }
    
        // Only the page menus (story, how to play, items, info, about, ending, score) reach here; the other
        // two layouts return early.
        g.setClip(0, 0, 128, 160);
        
        // draw orientation buttons
        if ((currentMenu != aboutMenu) && (currentMenu != infoMenu) && 
            (currentMenu != scoreMenu))
          ImageFont.drawString(ImageFont.texts[45][0], 1, 150, 2, 0, g);
        
        // The right label is hidden only on the first ending page, where back does nothing.
        if ((currentMenu != endingMenu) || 
            ((currentMenu == endingMenu) && (currentMenu.currentItem() != endingPageOne)))
        {
            // Width is measured so the label ends one pixel short of the right edge at x 128.
            int textLength = ImageFont.stringWidth(ImageFont.texts[44][0], 0, 0);
                  
            ImageFont.drawString(ImageFont.texts[44][0], 128 - textLength - 1, 150, 
                                  2, 0, g);
        }
               
        // Items text starts right of the 22-pixel sprite column at x 10. Story and ending text starts
        // at y 55, just under the picture area at y 9 (the area cleared for story page two ends at
        // 9 + 45 = 54).
        if (currentMenu == itemsMenu)
          g.translate(30, 12);
        else if ((currentMenu == storyMenu && currentMenu.currentItem() != storyPageFive) || currentMenu == endingMenu)
          g.translate(0, 55);
        else
          g.translate(0, 12);
        
        // Page menus keep index 0, so element 0 is the most recently inserted page, the one being
        // shown.
        MenuItem cursor = (MenuItem)currentMenu.items.elementAt(0);
        
        if ((currentMenu != storyMenu) && (currentMenu != endingMenu) && 
            (currentMenu != scoreMenu) && (currentMenu != infoMenu) && 
            (currentMenu != aboutMenu))
          cursor.draw(g, 0, false);
        else
          cursor.draw(g, -2, true);
        
        if (currentMenu == scoreMenu)
        {
            // One row per topScores entry, 14 pixels apart from y 46 below the origin already
            // moved 12 down; topNames needs at least as many rows, each at least
            // selectedName.length long.
            for (int x = 0; x < game.topScores.length; ++x)
            {
                // draw name
                String entry = new StringBuffer(Integer.toString(x + 1)).append(" ").toString();
                
                // Names are built character by character after a prefix such as "1 ": a NUL shows
                // as '_', a stored '_' shows as a space, anything else as itself.
                for (int y = 0; y < game.selectedName.length; ++y)
                {
                    if (game.topNames[x][y] == '\0')
                      entry = new StringBuffer(entry).append('_').toString();
                    else if (game.topNames[x][y] == '_')
                      entry = new StringBuffer(entry).append(' ').toString();
                    else
                      entry = new StringBuffer(entry).append(game.topNames[x][y]).toString();
                }
                
                ImageFont.drawString(entry, 15, 46 + (x * 14) + 0, 0, 0, g);
               
                // draw score
                String scoreText = "";
                
                // Left-pads the score with zeros to six digits: 42 falls in the <= 99 branch and
                // becomes "0000" + "42" = "000042"; values of 100000 and up get no padding.
                if (game.topScores[x] <= 9)
                  scoreText = new StringBuffer(scoreText).append("00000").toString();
                else if (game.topScores[x] <= 99)
                  scoreText = new StringBuffer(scoreText).append("0000").toString();
                else if (game.topScores[x] <= 999)
                  scoreText = new StringBuffer(scoreText).append("000").toString();
                else if (game.topScores[x] <= 9999)
                  scoreText = new StringBuffer(scoreText).append("00").toString();
                else if (game.topScores[x] <= 99999)
                  scoreText = new StringBuffer(scoreText).append("0").toString();
                
                scoreText = new StringBuffer(scoreText).append(Integer.toString(game.topScores[x])).toString();
                // Scores form a column at x 71, on the same row as the name.
                ImageFont.drawString(scoreText, 71, 46 + (x * 14) + 0, 0, 0, g);
            }
        }
    }
    
    // handleKeys: handle input from keypad
    public final void handleKeys()
    {
        // switch on key code
        switch (game.lastKey)
        {
          // The switch acts on game.lastKey and the current menu; the right soft key goes back
          // only when a parent exists, so it does nothing on mainMenu.
          case -7:  // right soft key
            if (currentMenu.parent != null)
              goBack();
            
            break;
            
          case -2:  // down
          case 56:  // '8'
            // Lists with a cursor move it down; page and confirmation menus treat down as "next"
            // and activate their single visible item, e.g. turning the story page or restarting
            // the level on tryAgainMenu.
            if ((currentMenu != storyMenu) && (currentMenu != howToPlayMenu) && 
                (currentMenu != itemsMenu) && (currentMenu != infoMenu) && 
                (currentMenu != aboutMenu) && (currentMenu != tryAgainMenu) && 
                (currentMenu != quitMenu) && (currentMenu != resultMenu) &&
                (currentMenu != endingMenu) && (currentMenu != scoreMenu))
              currentMenu.selectNext();
            else
            {
                if (currentMenu.parent != null)
                  activate(currentMenu.currentItem());
            }
          
            break;
            
          case -1:  // up
          case 50:  // '2'
            // Up mirrors down: cursor lists step back with wrap-around, while page and
            // confirmation menus go to the previous page or to the parent through goBack.
            if ((currentMenu != storyMenu) && (currentMenu != howToPlayMenu) && 
                (currentMenu != itemsMenu) && (currentMenu != infoMenu) && 
                (currentMenu != aboutMenu) && (currentMenu != tryAgainMenu) && 
                (currentMenu != quitMenu) && (currentMenu != resultMenu) &&
                (currentMenu != endingMenu) && (currentMenu != scoreMenu))
              currentMenu.selectPrevious();
            else
              goBack();
            
            break;
            
          case -4:  // right
          case 54:  // '6'
            // Right acts only on the cycling settings in slots 0 to 2; activate swaps the item in
            // that slot, e.g. difficultyLow becomes difficultyMedium.
            if ((currentMenu == configMenu) && (currentMenu.currentItem() != resetButton))
            {
                if (currentMenu.currentItem().enabled)
                  activate(currentMenu.currentItem());
            }
            
            break;
            
          case -6:  // left soft key
          case -5:  // fire
          case 53:  // '5'
            // Fire or the left soft key on the quit screen closes the application. If destroyApp
            // throws, the trace is printed and the menu stays.
            if (currentMenu == quitMenu)
            {
                // close game app
                try
                {
                   game.midlet.destroyApp(true);
                }
                catch (Exception e)
                {
                   e.printStackTrace();
                }
                
                break;
            }
            
            // In the try-again menu only the left soft key activates; fire and '5' do nothing there.
            // Elsewhere a disabled item is never activated from these keys.
            if (((currentMenu != tryAgainMenu) && (currentMenu.currentItem().enabled)) ||
                ((currentMenu == tryAgainMenu) && (game.lastKey != 53) &&
                 (game.lastKey != -5)))
              activate(currentMenu.currentItem());
            
            break;
            
          case -3:  // left
          case 52:  // '4'
            // Sound and vibration have two states, so left toggles them through activate just as right
            // does.
            if (((currentMenu == configMenu) && (currentMenu.currentItem() != resetButton)) &&
                (currentMenu.currentItem().enabled))
            {
                // Left cycles difficulty the opposite way to activate: low → high (2), medium →
                // low (0), high → medium (1). Like activate, each change calls resetState and sets
                // nextState to 1.
                if ((currentMenu.currentItem() == difficultyLow) || 
                    (currentMenu.currentItem() == difficultyMedium) ||
                    (currentMenu.currentItem() == difficultyHigh))
                {
                    if (currentMenu.currentItem() == difficultyLow)
                    {
                        game.difficulty = 2;
                        difficultyMedium.selected = false;
                        // setElementAt keeps index at 0, so the new item stays under the cursor
                        // and carries the highlight.
                        currentMenu.items.setElementAt(difficultyHigh, 0);
                        difficultyHigh.selected = true;
                        game.resetState();
                        game.nextState = 1;
                    }
                    else if (currentMenu.currentItem() == difficultyMedium)
                    {
                        game.difficulty = 0;
                        difficultyHigh.selected = false;
                        currentMenu.items.setElementAt(difficultyLow, 0);
                        difficultyLow.selected = true;
                        game.resetState();
                        game.nextState = 1;
                    }
                    else if (currentMenu.currentItem() == difficultyHigh)
                    {
                        game.difficulty = 1;
                        difficultyLow.selected = false;
                        currentMenu.items.setElementAt(difficultyMedium, 0);
                        difficultyMedium.selected = true;
                        game.resetState();
                        game.nextState = 1;
                    }
                }
                else
                  activate(currentMenu.currentItem());
            }
            
            break;
        }
       
        // use key buffer
        game.keyPressed(0);
        
        // desensitize key
        if (!game.keyDown)
          game.lastKey = 0;
    }
    
    // handleKeyRelease: switches state and plays a sound on a menu key
    public final void handleKeyRelease()
    {
        // Only fire, '5' and the four direction keys count here; the soft keys and the digits 2,
        // 4, 6 and 8 leave state unchanged. Sound 3 plays on the score menu, sound 0 elsewhere.
        if ((game.lastKey == 53) ||
            (game.lastKey == -5) ||
            (game.lastKey == -4) ||
            (game.lastKey == -3) ||
            (game.lastKey == -1) ||
            (game.lastKey == -2))
        {
            game.state = 1;
            
            if (currentMenu == scoreMenu)
              SoundController.play(3);
            else
              SoundController.play(0);
        }
        
        // use key buffer
        game.keyPressed(0);
        
        // desensitize key
        if (!game.keyDown)
          game.lastKey = 0;
    }
    
    // goBack: go back to menu's parent
    public final void goBack()
    {
        // Paging back inserts the previous page at the front, the reverse of activate; from the
        // first page it leaves to newGameMenu.
        if (currentMenu == storyMenu)
        {
            // Each branch returns at once, so a call turns at most one page or leaves one level.
            // Example: story pages [3, 2, 1] after two turns; back inserts page two, giving [2, 3,
            // 2, 1], and element 0 is the page shown.
            if (currentMenu.currentItem() == storyPageOne)
            {
                // Leaving through goBack happens only from page one, so the next visit to the
                // story opens on page one again.
                currentMenu = currentMenu.parent;
                return;
            }
            else if (currentMenu.currentItem() == storyPageTwo)
            {
                currentMenu.items.insertElementAt(storyPageOne, 0);
                return;
            }
            else if (currentMenu.currentItem() == storyPageThree)
            {
                currentMenu.items.insertElementAt(storyPageTwo, 0);
                return;
            }
            else if (currentMenu.currentItem() == storyPageFour)
            {
                currentMenu.items.insertElementAt(storyPageThree, 0);
                return;
            }
            else if (currentMenu.currentItem() == storyPageFive)
            {
                currentMenu.items.insertElementAt(storyPageFour, 0);
                return;
            }
        }
        else if (currentMenu == howToPlayMenu)
        {
            if (currentMenu.currentItem() == howToPlayPageOne)
            {
                currentMenu = currentMenu.parent;
                return;
            }
            else if (currentMenu.currentItem() == howToPlayPageTwo)
            {
                // Going back from page two inserts page one; activating page two also inserts page
                // one but then leaves to helpMenu.
                currentMenu.items.insertElementAt(howToPlayPageOne, 0);
                return;
            }
        }
        else if (currentMenu == itemsMenu)
        {
            if (currentMenu.currentItem() == itemsPageOne)
            {
                currentMenu = currentMenu.parent;
                return;
            }
            else if (currentMenu.currentItem() == itemsPageTwo)
            {
                currentMenu.items.insertElementAt(itemsPageOne, 0);
                return;
            }
        }
        else if ((currentMenu == aboutMenu) || (currentMenu == quitMenu) ||
                 (currentMenu == resultMenu) || (currentMenu == scoreMenu) ||
                 (currentMenu == tryAgainMenu) || (currentMenu == infoMenu))
        {
            // Leaving scores plays sound 0, as scoreBack does in activate. Leaving the try-again menu
            // sets nextState to 1, so Play restarts the level.
            if (currentMenu == scoreMenu)
              SoundController.play(0);
            else if (currentMenu == tryAgainMenu)
              game.nextState = 1;
            
            // Returns to the parent without resetting the parent's cursor, unlike the final branch
            // below.
            currentMenu = currentMenu.parent;
            return;
        }
        else if (currentMenu == endingMenu)
        {
            // On the first ending page back does nothing. Paging on from endingPageFour returns to
            // endingPageOne and sets game.state to 5.
            if (currentMenu.currentItem() == endingPageOne)
              return;
            else if (currentMenu.currentItem() == endingPageTwo)
            {
                currentMenu.items.insertElementAt(endingPageOne, 0);
                return;
            }
            else if (currentMenu.currentItem() == endingPageThree)
            {
                currentMenu.items.insertElementAt(endingPageTwo, 0);
                return;
            }
            else if (currentMenu.currentItem() == endingPageFour)
            {
                currentMenu.items.insertElementAt(endingPageThree, 0);
                return;
            }   
        }
        else if ((currentMenu != infoMenu) && (currentMenu != tryAgainMenu))
        {
            // reset cursor to be top item
            currentMenu.selectItem((MenuItem)currentMenu.items.elementAt(0));
            
            // Reached for configMenu, newGameMenu and helpMenu. Resetting to element 0 first means
            // re-entering starts on the top item, which for configMenu is the difficulty slot. The
            // right soft key calls goBack only when parent is non-null, since mainMenu has none.
            currentMenu = currentMenu.parent;
        }
    }
    
    // activate: activates the selected 'item'
    public final void activate(MenuItem item)
    {
        // Dispatches on item identity, so at most one branch runs, and an item with no branch
        // changes nothing. handleKeys always passes currentMenu.currentItem(); the only other
        // caller is the recursive call from storyPageFive.
        if (item == newGameButton)
          currentMenu = newGameMenu;
        else if (item == configButton)
          currentMenu = configMenu;
        else if (item == difficultyLow)
        {
            // Forward cycle low → medium → high → low stores 1, 2, 0. resetState together with
            // nextState 1 makes the next Play start game.level afresh under the new difficulty.
            game.difficulty = 1;
            difficultyLow.selected = false;
            currentMenu.items.setElementAt(difficultyMedium, 0);
            difficultyMedium.selected = true;
            game.resetState();
            game.nextState = 1;
        }
        else if (item == difficultyMedium)
        {
            game.difficulty = 2;
            difficultyMedium.selected = false;
            currentMenu.items.setElementAt(difficultyHigh, 0);
            difficultyHigh.selected = true;
            game.resetState();
            game.nextState = 1;
        }
        else if (item == difficultyHigh)
        {
            game.difficulty = 0;
            difficultyHigh.selected = false;
            currentMenu.items.setElementAt(difficultyLow, 0);
            difficultyLow.selected = true;
            game.resetState();
            game.nextState = 1;
        }
        else if (item == soundEffectsOn)
        {
            game.soundOn = false;
            SoundController.play();
            soundEffectsOn.selected = false;
            // Slot 1 holds sound; slot 2 holds the vibrationOn/vibrationOff pair, which tracks
            // game.vibrateOn.
            currentMenu.items.setElementAt(soundEffectsOff, 1);
            soundEffectsOff.selected = true;
        }
        else if (item == soundEffectsOff)
        {
            game.soundOn = true;
            SoundController.play(0);
            soundEffectsOff.selected = false;
            currentMenu.items.setElementAt(soundEffectsOn, 1);
            soundEffectsOn.selected = true;
        }
        else if (item == vibrationOn)
        {
            // Vibration changes only game.vibrateOn and the slot-2 item, with no sound played.
            game.vibrateOn = false;
            vibrationOn.selected = false;
            currentMenu.items.setElementAt(vibrationOff, 2);
            vibrationOff.selected = true;
        }
        else if (item == vibrationOff)
        {
            game.vibrateOn = true;
            vibrationOff.selected = false;
            currentMenu.items.setElementAt(vibrationOn, 2);
            vibrationOn.selected = true;
        }
        else if (item == levelOneButton)
        {
            // Level one is always enabled, so unlike levels two to ten it needs no enabled check.
            // Each level branch resets state, sets state 3 and starts that level number.
            game.resetState();
            game.state = 3;
            game.startLevel(1);
        }
        else if ((item == levelTwoButton) && item.enabled)
        {
            // The enabled check repeats the caller's, so a locked level falls through every branch
            // and nothing happens.
            game.resetState();
            game.state = 3;
            game.startLevel(2);
        }
        else if ((item == levelThreeButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(3);
        }
        else if ((item == levelFourButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(4);
        }
        else if ((item == levelFiveButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(5);
        }
        else if ((item == levelSixButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(6);
        }
        else if ((item == levelSevenButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(7);
        }
        else if ((item == levelEightButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(8);
        }
        else if ((item == levelNineButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(9);
        }
        else if ((item == levelTenButton) && item.enabled)
        {
            game.resetState();
            game.state = 3;
            game.startLevel(10);
        }
        else if (item == helpButton)
          currentMenu = helpMenu;
        else if (item == storyButton)
          currentMenu = storyMenu;
        else if (item == storyPageOne)
          storyMenu.items.insertElementAt(storyPageTwo, 0);
        else if (item == storyPageTwo)
          storyMenu.items.insertElementAt(storyPageThree, 0);
        else if (item == storyPageThree)
          storyMenu.items.insertElementAt(storyPageFour, 0);
        else if (item == storyPageFour)
          storyMenu.items.insertElementAt(storyPageFive, 0);
        else if (item == storyPageFive)
        {
            // Going past the last story page rewinds to page one and starts level one; currentMenu
            // stays storyMenu.
            storyMenu.items.insertElementAt(storyPageOne, 0);
            // The recursion runs the levelOneButton branch: resetState, state 3, startLevel(1).
            activate(levelOneButton);
        }
        else if (item == howToPlayButton)
          currentMenu = howToPlayMenu;
        else if (item == howToPlayPageOne)
          howToPlayMenu.items.insertElementAt(howToPlayPageTwo, 0);
        else if (item == howToPlayPageTwo)
        {
            // Page one goes back in front, so the next visit to how-to-play opens on the first
            // page.
            howToPlayMenu.items.insertElementAt(howToPlayPageOne, 0);
            currentMenu = howToPlayMenu.parent;
        }
        else if (item == itemsButton)
          currentMenu = itemsMenu;
        else if (item == itemsPageOne)
          itemsMenu.items.insertElementAt(itemsPageTwo, 0);
        else if (item == itemsPageTwo)
        {
            itemsMenu.items.insertElementAt(itemsPageOne, 0);
            // howToPlayMenu.parent and itemsMenu.parent are both helpMenu, so this leaves to helpMenu.
            currentMenu = howToPlayMenu.parent;
        }
        else if (item == infoButton)
          currentMenu = infoMenu;
        else if (item == aboutButton)
          currentMenu = aboutMenu;
        else if (item == playButton)
        {
            SoundController.play();
            
            // nextState 3, 4, 6 or 8 resumes that state directly. Any other value, such as the 1
            // set after a difficulty change or after leaving the try-again menu, starts game.level
            // afresh.
            switch (game.nextState)
            {
              case 3:
                game.state = 3;
                SoundController.play();
                break;
                
              case 4:
                game.state = 4;
                SoundController.play();
                break;
                
              case 6:
                game.state = 6;
                SoundController.play();
                break;
                
              case 8:
                game.state = 8;
                SoundController.play();
                break;
                
              default:
                game.state = 3;
                game.startLevel(game.level);
                SoundController.play();
            }
        }
        else if (item == tryAgainButton)
        {
            // Restarts the current game.level directly, without calling resetState first.
            game.state = 3;
            game.startLevel(game.level);
        }
        else if (item == quitButton)
          currentMenu = quitMenu;
        else if (item == resetButton)
        {
            // The result screen becomes current before game.resetGame runs; backToConfig or back
            // then returns to configMenu.
            currentMenu = resultMenu;
            game.resetGame();
        }
        else if (item == backToConfig)
          currentMenu = configMenu;
        else if (item == endingPageOne)
        {
            // Sound 3 plays on leaving the first ending page, the same sound used for the score
            // screen.
            SoundController.play(3);
            endingMenu.items.insertElementAt(endingPageTwo, 0);
        }
        else if (item == endingPageTwo)
          endingMenu.items.insertElementAt(endingPageThree, 0);
        else if (item == endingPageThree)
          endingMenu.items.insertElementAt(endingPageFour, 0);
        else if (item == endingPageFour)
        {
            // Rewind to endingPageOne before switching to state 5.
            endingMenu.items.insertElementAt(endingPageOne, 0);
            game.state = 5;
        }
        else if (item == scoreButton)
        {
            // Sound 3 marks the score screen both on entry here and on each counted key release
            // while it is shown.
            currentMenu = scoreMenu;
            SoundController.play(3);
        }
        else if (item == backButton)
          goBack();
        else if ((item == aboutPage) || (item == scoreBack) || (item == infoEntry))
        {
            if (currentMenu == scoreMenu)
              SoundController.play(0);
            
            currentMenu = currentMenu.parent;
        }
    }
    
    // MenuList: a list of menu items with a selection cursor
    public final class MenuList
    {
        /**
         * Null only for mainMenu; goBack and the leave branches of activate move currentMenu to
         * this list.
         */
        public MenuList parent;
        /**
         * Holds only MenuItem objects; every reader casts elements to MenuItem, and selectItem
         * skips anything else.
         */
        public Vector   items = new Vector();
        /**
         * Cursor position into items; selectNext and selectPrevious keep it within 0..size − 1 and
         * keep the selected flags in step with it.
         */
        public int      index = 0;
        
        public final void addItem(MenuItem item)
        {
            // Appends without touching index or any selected flag, so a list built with addItem
            // alone has no highlighted item until selectItem runs.
            items.addElement(item);
        }
        
        /**
         * Moves the highlight one step down with wrap-around: from the last index it returns to 0.
         * Needs a non-empty list, since Vector.elementAt throws on an empty one.
         */
        public final void selectNext()
        {
            // deselect current item
            MenuItem item = (MenuItem)items.elementAt(index);
            item.selected = false;
            
            // increment index
            if (index + 1 == items.size())
              index = 0;
            else
              index++;
            
            // select next item
            item = (MenuItem)items.elementAt(index);
            item.selected = true;
        }
        
        /**
         * Mirror of selectNext: from index 0 it wraps to size − 1, which is 3 in the four-item
         * config list.
         */
        public final void selectPrevious()
        {
            // deselect current item
            MenuItem item = (MenuItem)items.elementAt(index);
            item.selected = false;
            
            // decrement index
            if (index - 1 == -1)
              index = items.size() - 1;
            else
              index--;
            
            // select previous item
            item = (MenuItem)items.elementAt(index);
            item.selected = true;
        }
        
        /**
         * Returns the item under the cursor; for page menus this is element 0.
         */
        public final MenuItem currentItem()
        {
            return (MenuItem)items.elementAt(index);
        }
        
        /**
         * Walks every element, sets index to the item's position and marks only that item
         * selected, clearing every other flag. MenuItem does not override equals, so matching is
         * by identity and indexOf finds the first occurrence. If item is absent, index stays
         * unchanged but every flag is cleared.
         */
        public final void selectItem(MenuItem item)
        {
            Enumeration enumeration = items.elements();
            
            while (enumeration.hasMoreElements())
            {
               Object obj = enumeration.nextElement();
               
               if (obj instanceof MenuItem)
               {
                   if (obj.equals(item))
                   {
                      index = items.indexOf(item);
                      ((MenuItem)obj).selected = true;
                   }
                   else
                     ((MenuItem)obj).selected = false;
               }
            }
        }
    }
    
    // MenuItem: one entry of a menu, drawn from its lines in the text table
    public final class MenuItem
    {
        /**
         * Row of ImageFont.texts to print; each row is an array of lines.
         */
        public int     id;
        /**
         * Disabled items draw in font 1 and fail the enabled checks in handleKeys and activate.
         */
        public boolean enabled = true;
        /**
         * Set by the MenuList selection methods and by the config swaps; chooses font 2 while the
         * item is enabled.
         */
        public boolean selected = false;
        
        public MenuItem(int id)
        {
            this.id = id;
        }
        
        /**
         * Draws the lines of text entry id from the current origin, 13 + spacing pixels apart:
         * centred on the 128 width, or from x 10.
         */
        public final void draw(Graphics g, int spacing, boolean centered)
        {
            // Disabled gives font 1 whatever selected is; enabled and selected gives font 2;
            // otherwise font 0.
            int font = enabled ? (selected ? 2 : 0) : 1;
            
            for (int line = 0; line < ImageFont.texts[id].length; ++line)
            {
                String text = ImageFont.texts[id][line];
                // Centring uses the width in the chosen font: a 50-pixel line gets x = (128 − 50)
                // / 2 = 39, with integer division rounding down.
                int x = centered ? (128 - ImageFont.stringWidth(text, font, 0)) / 2 : 10;
                
                // Lines stack from y 0 of the current origin; with spacing -2 the second line
                // starts at y 11.
                ImageFont.drawString(text, x, line * (13 + spacing), font, 0, g);
            }
        }
    }
}
