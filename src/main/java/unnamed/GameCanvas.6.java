package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants
{
    public static Font font;
    public static final int lineHeight;
    public static boolean initialized;
    public static GameObject player;
    public static GameObject statusBar;
    public static GameObject promptSprite;
    public static Main midlet;
    public boolean linkOpened;
    public static boolean paused2;
    public static int uiOffsetX;
    public static boolean flying;
    public static int cameraMode;
    public static GameObject dialogPanel;
    public static Hero2 player2;
    public static ItemList gemList;
    public static ItemList fangTypes;
    public static int gold;
    public static int bonusPoints;
    public static boolean animating;
    public static int cursorX;
    public static int cursorY;
    public static int enemyCount;
    public static int[] enemyLevels;
    public static boolean inBattle2;
    public static byte levelUpStage;
    public static boolean levelUpDone;
    public static boolean levelUpPending;
    public static boolean[] levelUpFlags;
    public static GameObject fireEffect;
    public static GameObject turningSprite;
    public static int turnTargetX;
    public static int turnTargetY;
    public static boolean turning;
    public static ItemList particles;
    public static boolean autoPaging;
    public static boolean busy;
    public static byte detailMode;
    public static boolean dialogActive;
    public static boolean bannerOpen;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean battleMode;
    public static int barHeight;
    public static boolean barsVisible;
    public static GameObject[] sprites;
    public static GameObject[] visibleSprites;
    public static int visibleCount;
    public static int spriteCount;

    private void drawScene(Graphics g)
    {
        fillBackground(g, 16777215);
        
        // Sprites flagged 64 are removed before sorting, so they are neither sorted nor drawn this
        // frame.
        for (int i = 0; i < spriteCount; i++)
        {
            GameObject sp;
            if ((sp = sprites[i]).hasFlag(64))
            {
            	 removeSprite(sp.index);
            }
        }

        sortSprites(visibleSprites, visibleCount);
        
      
        // In camera mode 7 the camera stays put while fangTypes holds entries.
        if (cameraMode == 7)
        { 
            if (fangTypes.isEmpty()) {
            		updateCamera(false);
                }
        }
        else
        {
        	updateCamera(false);
        }
     
        drawMap(g);
       

        if (!battleMode)
        {
            if (!flying)
            {
                for (int i = 0; i < visibleCount; i++)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].paint(g);
                    }
                    else
                    {
                    	logError(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }
            else
            {
                for (int i = 0; i < visibleCount; i++)
                {
                    if (visibleSprites[i].type != 6)
                    {
                        if (visibleSprites[i].frames != null)
                        {
                            visibleSprites[i].paint(g);
                        }
                        else
                        {
                        	logError(visibleSprites[i].type + "精灵图片为空");
                        }
                    }
                }
            }

            // The drag step runs after the normal sprites are painted and before the type 6 ones.
            // Dragging ends once moveSpriteStep4 returns true.
            if (turning && turningSprite != null && moveSpriteStep4(turningSprite, turnTargetX, turnTargetY))
            {
                turning = false;
            }

            // while flying, type 6 sprites are drawn last so they stay on top
            if (flying)
            {
                for (int i = 0; i < visibleCount; i++)
                {
                    if (visibleSprites[i].type == 6)
                    {
                        if (visibleSprites[i].frames != null)
                        {
                            visibleSprites[i].paint(g);
                        }
                        else
                        {
                        	logError(visibleSprites[i].type + "精灵图片为空");
                        }
                    }
                }
            }
        }
        else
        {
            // In battle mode sprites are painted in passes by type: 34, 33, 13, 32 and 35, then
            // 36. Later types draw over earlier ones whatever the sort order, and other types are
            // not painted at all.
            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 34)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].paint(g);
                    }
                    else
                    {
                    	logError(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 33)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].paint(g);
                    }
                    else
                    {
                    	logError(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 13)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].paint(g);
                    }
                    else
                    {
                    	logError(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 32 || visibleSprites[i].type == 35)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].paint(g);
                    }
                    else
                    {
                    	logError(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 36)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].paint(g);
                    }
                    else
                    {
                    	logError(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            // Icons drawn with frame 1 are hits not yet taken, and a hitCount outside 0–3 draws no
            // icons. The icons are 18 px wide on a 16 px step, so they overlap by 2 px.
            if (player != null)
            {

                // three icons, one frame per hit taken
                switch (player.hp)
                {
                    case 0:
                        drawFrame(g, 1, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawFrame(g, 1, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawFrame(g, 1, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                    case 1:
                        drawFrame(g, 0, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawFrame(g, 1, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawFrame(g, 1, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                    case 2:
                        drawFrame(g, 0, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawFrame(g, 0, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawFrame(g, 1, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                    case 3:
                        drawFrame(g, 0, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawFrame(g, 0, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawFrame(g, 0, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                }
            }
        }

        // The displayed gold counts up by one per frame until it reaches bonusPoints, and it never
        // counts down.
        if (gold < bonusPoints) {
            gold++;
        }

        if (statusBar.finished)
        {
            statusBar.setAction(0, true);
        }

        // The icon and the digits shift left 10 px per digit so the number stays right-aligned to
        // 320. For 1234 gold the digits start at x 280 and the icon at 252.
        statusBar.draw(g, 292 - String.valueOf(gold).length() * 100 / 10, 20, false, false, false);
        statusBar.advanceFrame();
        drawDigits(g, getCachedImage(62),
                String.valueOf(gold), "0123456789", 320 - String.valueOf(gold).length() * 100 / 10, 14, 10, 11, 0, 0, String.valueOf(gold).length());

        for (int i = 0; i < visibleCount; i++)
        {
            if (visibleSprites[i].frames != null)
            {
                if (!visibleSprites[i].hasFlag(80))
                {
                    int j = visibleSprites[i].posX - cameraX2;
                    int k = visibleSprites[i].posY - cameraY2;

                    // Overlays and captions are skipped in detail mode 24 and for sprites flagged
                    // 80.
                    if (detailMode != 24)
                    {
                        if (visibleSprites[i].effect != null && !visibleSprites[i].effect.hasFlag(16))
                        {
                            visibleSprites[i].effect.advanceFrame();
                            visibleSprites[i].effect.draw(g, j, k - 45, false, false, false);
                        }

                        if (visibleSprites[i].label != null)
                        {
                            // Captions are centred on the 320 px width. The panel is 10 px wider
                            // on each side and 10 px taller than a line.
                            drawPanel(g, (320 - font.stringWidth(visibleSprites[i].label)) / 2 - 10, 0, font.stringWidth(visibleSprites[i].label) + 20, lineHeight + 10);
                            drawOutlinedString(g, visibleSprites[i].label, (320 - font.stringWidth(visibleSprites[i].label)) / 2, 5);
                        }
                    }
                }
                else
                {
                	logError(visibleSprites[i].type + "精灵图片为空");
                }
            }
        }

        if (!autoPaging && !barsVisible && detailMode == 10)
        {
            if (cameraMode != 2 && cameraMode != 7)
            {
                drawBigIconLeft(g, 320, 240);
                drawBigIconRight(g, 0, 240);
                g.drawImage(getCachedImage(6), 71,221, 0);
            }
            else
            {
                drawBigIconLeft(g, 320, 240);
            }
        }
        
        // The cursor marker appears only when no paging, banner, dialog, pause, animation, drag or
        // busy state is active and a cursor is set; -1 on either axis means none.
        if (!autoPaging && !bannerOpen && !dialogActive && !barsVisible && !animating && !turning && !busy && cursorX != -1 && cursorY != -1 )
        {
        		if (cursorX > cameraX2 && cursorX < cameraX2 + 320 && cursorY > cameraY2 && cursorY < cameraY2 + 240)
                {
                    int anim = getDirection(cursorX, cursorY, player);
                    if (dialogPanel.getAction() != anim) {
                        dialogPanel.setAction(anim, true);
                    }

                    // Within 50 px of the player on both axes the marker is not drawn, but its
                    // animation still advances.
                    if (Math.abs(player.posY - cursorY) < 50 && Math.abs(player.posX - cursorX) < 50) {
                    }else{
                    	dialogPanel.draw(g, cursorX - cameraX2, cursorY - cameraY2, false, false, false);
                    }
                    dialogPanel.advanceFrame();

                }else{
                    // cursor is off screen: pin the marker to the screen edge facing it
                    int cursorPt_x = 0;
                    int cursorPt_y = 0;

                    // This is the centre of the 320x240 view in world coordinates; the edge marker
                    // is aimed from here toward the cursor.
                    int centreX = Math.abs(cameraX2 + 160);
                    int centreY = Math.abs(cameraY2 + 120);

                    int anim = getDirection(cursorX, cursorY, player);

                    if (dialogPanel.getAction() != anim) {
                        dialogPanel.setAction(anim, true);
                    }

                    anim = getQuadrant(cursorX, cursorY, centreX, centreY);
                    switch (anim)
                    {
                        case 0:

                            // When the cursor is at the same x as the centre, the offset stays 0
                            // and the marker is drawn mid-edge.
                            if (cursorX - centreX != 0) {
                                // Along the top edge the offset is the horizontal distance scaled
                                // to a 120 px half-height. A cursor 200 px right of and 300 px
                                // above the centre gives 200*120/300 = 80, so the marker is drawn
                                // at x 240. The clamp keeps it within the 320 px width.
                                cursorPt_x = (cursorX - centreX) * 120 / (centreY - cursorY);
                            }
                            if (cursorPt_x < -160) {
                                cursorPt_x = -160;
                            }

                            if (cursorPt_x > 160) {
                                cursorPt_x = 160;
                            }
               				
                            dialogPanel.draw(g, 160 + cursorPt_x, 15, false, false, false);
                            break;

                        case 1:

                            if (cursorX - centreX != 0) {
                                cursorPt_x = -((cursorX - centreX) * 120) / (centreY - cursorY);
                            }
                            if (cursorPt_x < -160) {
                                cursorPt_x = -160;
                            }

                            if (cursorPt_x > 160) {
                                cursorPt_x = 160;
                            }

                            dialogPanel.draw(g, 160 + cursorPt_x, 225, false, false, false);
                            break;

                        case 2:

                            if (cursorX - centreX != 0) {
                                // For the side edges the vertical offset is scaled to a 160 px
                                // half-width and clamped to ±120. It is subtracted from 120
                                // because screen y grows downward.
                                cursorPt_y = -((centreY - cursorY) * 160) / (cursorX - centreX);
                            }

                            if (cursorPt_y > 120) {
                                cursorPt_y = 120;
                            }

                            if (cursorPt_y < -120) {
                                cursorPt_y = -120;
                            }

                            dialogPanel.draw(g, 15, 120 - cursorPt_y, false, false, false);
                            break;

                        case 3:

                            if (cursorX - centreX != 0) {
                                cursorPt_y = (160 * (centreY - cursorY)) / (cursorX - centreX);
                            }

                            if (cursorPt_y > 120) {
                                cursorPt_y = 120;
                            }

                            if (cursorPt_y < -120) {
                                cursorPt_y = -120;
                            }

                            dialogPanel.draw(g, 305, 120 - cursorPt_y, false, false, false);
                            break;

                        default:

                            break;
                    }

                    dialogPanel.advanceFrame();

                }
            }

        // The footer item floats 100 px above the player. It hides itself by setting flag 16 once
        // animation 9 or 10 finishes.
        if (promptSprite != null && !promptSprite.hasFlag(16))
        {
            int i = player.posX - cameraX2;
            int j = player.posY - cameraY2;
            promptSprite.draw(g, i, j - 100, false, false, false);
            promptSprite.advanceFrame();
            if ((promptSprite.getAction() == 9 || promptSprite.getAction() == 10) && promptSprite.finished)
            {
                promptSprite.setFlag(16, true);
            }
        }

        for (int i = 0; i < particles.size; i++)
        {
            Particle particle = (Particle) particles.get(i);
            Particle h = particle;
            // Particles rise by their speed each frame and are dropped once they pass above minY.
            particle.y -= h.speed;
            if (h.y < h.minY)
            {
            	particles.removeAt(i);
            }
        }

        // Drawing is a second pass, so only particles that survived this frame's update are drawn.
        for (int i = 0; i < particles.size; i++)
        {
            Particle particle = (Particle) particles.get(i);
            g.drawImage(getCachedImage(61), particle.x, particle.y, 0);
        }

        // Letterbox bars of barHeight cover the top and bottom. The fire effect is drawn after
        // them, so it shows over the bars.
        g.setColor(0);
        g.fillRect(0, 0, 320, barHeight);
        g.fillRect(0, 240 - barHeight, 320, barHeight);

        if (fireEffect != null)
        {
            fireEffect.draw(g, fireEffect.posX - cameraX2, fireEffect.posY - cameraY2, false, false, false);
            fireEffect.advanceFrame();
            // Animations 0–3 are the first phase; when one ends, the effect switches to the
            // animation 4 higher. When that one ends, the effect is removed and the field is
            // cleared.
            if (fireEffect.getAction() < 4)
            {
                if (fireEffect.finished)
                {
                    fireEffect.setAction(fireEffect.getAction() + 4, true);
                }
            }
            else
            {
                if (fireEffect.finished)
                {
                    removeItem(8, 1);
                    releaseAnimation(fireEffect.type);
                    fireEffect = null;
                }
            }
        }
    }
    
    private static int calcHeroExp()
    {
        int totalExp = 0;
        for (int i = 0; i < enemyCount; i++)
        {
            // Each enemy's formula value is scaled down by 20 percentage points per level the hero
            // is above it. A value of 20 against a hero two levels higher gives 20*60/100 = 12.
            // Five or more levels above makes the share zero or negative.
            totalExp += computeStat(String.valueOf(enemyLevels[i]), 8, "lv*2+10") * (100 - (player2.level - enemyLevels[i]) * 20) / 100;
            // The floor applies to the running total after each enemy, so a negative share can
            // pull the total down but never below 1. With enemyCount 0 the result is 0.
            if (totalExp <= 0)
            {
                totalExp = 1;
            }
        }

        return totalExp;
    }
    
    private static int calcPartyExp()
    {
        int totalExp = 0;
        for (int i = 0; i < enemyCount; i++)
        {
            totalExp += computeStat(String.valueOf(enemyLevels[i]), 8, "lv*2+10") * (100 - (getLeader().level - enemyLevels[i]) * 20) / 100;
            if (totalExp <= 0)
            {
                totalExp = 1;
            }
        }

        // Equipment stat 7 adds a percentage bonus on top, so 40 exp with a stat of 25 gives 40 +
        // 10 = 50. There is no null check here, so an active member must exist before this is
        // called.
        return totalExp + totalExp * getPetBonus(getLeader(), 7) / 100;
    }
    
  
    /**
     * Returns the first active hero in gemList, or null when none is active.
     */
    public static Hero getLeader()
    {
        for (int i = 0; i < gemList.size; i++)
        {
        	Hero d;
            if ((d = (Hero) gemList.get(i)).deployed)
            {
                return d;
            }
        }

        return null;
    }
    
    /**
     * Only the first equipped item whose column 6 matches modifierType counts. A null member or no
     * match gives 0.
     */
    public static int getPetBonus(Hero member, int modifierType)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][6] == modifierType)
                {
                    return computeStat(item, 7, GameData.paramTable[modifierType]);
                }
            }
        }

        return 0;
    }
    
    /**
     * Returns 11 when the member has an item whose column 16 is 5 and column 6 is 11, otherwise
     * -1. The other findSlot methods follow the same rule for their own number.
     */
    public static int getStunType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 11)
                {
                    return 11;
                }
            }
        }

        return -1;
    }
    
    public static int getPierceType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 12)
                {
                    return 12;
                }
            }
        }

        return -1;
    }
    
    public static int getPoisonType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 13)
                {
                    return 13;
                }
            }
        }

        return -1;
    }
    
    public static int getWeakType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 10)
                {
                    return 10;
                }
            }
        }

        return -1;
    }
    
    /**
     * Uses the same match as findSlot10 but returns the first matching item, or null.
     */
    public static Attribute getWeakGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 10)
                {
                    return item;
                }
            }
        }

        return null;
    }
    
    public static Attribute getPoisonGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 13)
                {
                    return item;
                }
            }
        }

        return null;
    }
    
    public static Attribute getPierceGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 12)
                {
                    return item;
                }
            }
        }

        return null;
    }
    
    public static Attribute getStunGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.equipment.size; i++)
            {
                Attribute item = (Attribute) member.equipment.get(i);
                if (GameData.itemData[item.typeId][16] == 5 && GameData.itemData[item.typeId][6] == 11)
                {
                    return item;
                }
            }
        }

        return null;
    }

    private static void checkLevelUps()
    {
        // The flags are rebuilt on every call, so the stage 2 panel lists only those who levelled
        // in this battle.
        levelUpFlags = new boolean[3];
        if (player2 != null)
        {
            if (player2.hp > 0 && player2.level < 99)
            {
                player2.exp += calcHeroExp();
            }
            // Exp left over after each level carries into the next, so one battle can give several
            // levels. The loop only ends while expToNext stays positive.
            while (player2.exp >= player2.expToNext)
            {
                player2.exp = player2.exp - player2.expToNext;
                upgradeLevel(0, 1);
                levelUpPending = true;
                levelUpFlags[0] = true;
            }
        }

        if (getLeader() != null)
        {
            // The active party member gains exp below level 99 whatever its hp, while the hero
            // also has to be alive.
            if (getLeader().level < 99)
            {
                getLeader().exp = (getLeader().exp + calcPartyExp());
            }

            while (getLeader().exp >= getLeader().expToNext)
            {
                getLeader().exp = getLeader().exp - getLeader().expToNext;
                upgradeLevel(1, 1);
                levelUpPending = true;
                levelUpFlags[1] = true;
            }
        }

        if (findSelectedEntry() != null)
        {
            if (findSelectedEntry().level < 10)
            {
                findSelectedEntry().exp += enemyCount;
            }

            // The companion gains one exp per enemy, stops gaining at level 10, and levels at most
            // once per call.
            if (findSelectedEntry().exp >= findSelectedEntry().cost)
            {
                findSelectedEntry().exp = findSelectedEntry().exp - findSelectedEntry().cost;
                upgradeLevel(2, 1);
                levelUpPending = true;
                levelUpFlags[2] = true;
            }
        }

        levelUpStage = 0;
        levelUpDone = true;
    }

    private static void updateLevelUp()
    {
        // A press moves stage 0 to stage 2 when a level-up is pending and otherwise closes the
        // panel; stage 2 always closes it.
        if (isKeyPressed(0xB0))
        {
            switch (levelUpStage)
            {
                case 0:
                    if (levelUpPending)
                    {
                        levelUpStage = 2;
                        levelUpPending = false;
                        break;
                    }
                    inBattle2 = false;
                    levelUpDone = false;
                // Stage 0 without a pending level-up falls through to here after closing the
                // panel.
                default:
                    break;
                case 2:
                    inBattle2 = false;
                    levelUpDone = false;
                    break;
            }

            // Clearing the keys makes one press advance exactly one stage.
            clearKeyState();
        }
    }

    /**
     * Rows are 30 px apart, starting 5 px right and 23 px below the given corner. Stage 0 lists
     * the exp gains and stage 2 the new levels.
     */
    private static void drawRewards(Graphics g, int x, int y)
    {
        g.setColor(0x333333);
        x += 5;
        y += 23;

        switch (levelUpStage)
        {
            case 0:
                if (player2 != null && player2.hp > 0)
                {
                    if (player2.level < 99)
                    {
                        drawOutlinedString(g, new StringBuffer().append(player2.name).append("：+").append(calcHeroExp()).append("经验").toString(), x, y + 0);
                    }
                    else
                    {
                        drawOutlinedString(g, new StringBuffer().append(player2.name).append("已到达最大等级").toString(), x, y + 0);
                    }
                }

                if (getLeader() != null)
                {
                    if (getLeader().level < 99)
                    {
                        drawOutlinedString(g, new StringBuffer().append(Labels.entryNames[getLeader().typeId]).append("：+").append(calcPartyExp()).append("经验").toString(), x, y + 30);
                    }
                    else
                    {
                        drawOutlinedString(g, new StringBuffer().append(Labels.entryNames[getLeader().typeId]).append("已到达最大等级").toString(), x, y + 30);
                    }
                }

                if (findSelectedEntry() != null)
                {
                    if (findSelectedEntry().level < 10)
                    {
                        drawOutlinedString(g, new StringBuffer().append(Labels.slotNames[findSelectedEntry().id]).append("：+").append(enemyCount).append("经验").toString(), x, y + 60);
                        break;
                    }
                    drawOutlinedString(g, new StringBuffer().append(Labels.slotNames[findSelectedEntry().id]).append("已到达最大等级").toString(), x, y + 60);
                }
                break;

            case 2:
                if (player2 != null && player2.hp > 0 && levelUpFlags[0])
                {
                    drawOutlinedString(g, new StringBuffer().append(player2.name).append("升级到").append(player2.level).toString(), x, y + 0);
                }

                if (getLeader() != null && levelUpFlags[1])
                {
                    drawOutlinedString(g, new StringBuffer().append(Labels.entryNames[getLeader().typeId]).append("升级到").append(getLeader().level).toString(), x, y + 30);
                }

                if (findSelectedEntry() != null && levelUpFlags[2])
                {
                    drawOutlinedString(g, new StringBuffer().append(Labels.slotNames[findSelectedEntry().id]).append("升级到").append(findSelectedEntry().level).toString(), x, y + 60);
                }
                break;
        }
    }
}
