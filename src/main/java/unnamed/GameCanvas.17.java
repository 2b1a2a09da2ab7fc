package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared by every method. Drawing assumes a 320x240 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {

    // Font and rendering
    public static Font font;
    public static final int lineHeight;
    public static boolean active;
    public static Image anchorImage;
    public static Graphics backGraphics;

    // Screen state
    public static int cameraMode;
    public static byte detailMode;
    public static byte currentScreen2;

    public static boolean flying;
    public static Hero2 player2;
    public static GameObject player;
    public static boolean inTransition;

    // Item lists
    public static ItemList bag;
    public static ItemList itemList;
    public static ItemList gemList;
    public static ItemList equipList;
    public static ItemList buildingList;
    public static ItemList bonusList;
    public static ItemList equipmentList;
    public static ItemList equipList2;
    public static ItemList fangList;
    public static int selectedRow;

    // Sprite references
    public static GameObject[] sprites;
    public static GameObject dialogPanel;
    public static GameObject statusBar;
    public static GameObject promptSprite;

    // Focus and camera
    public static int focusX;
    public static int focusY;
    public static int pendingFocus;
    public static int[] savedSpriteX;
    public static int[] savedSpriteY;

    // Player attributes
    public static int gold;
    public static int bonusPoints;
    public static int itemSerial;
    public static boolean inShop;

    // Message system
    public static boolean hasLines;
    public static boolean showMessage;
    public static int messageTimer;
    public static int messageY;
    public static int imageX;
    public static int imageY;
    public static String[] messageLines2;
    public static Image messageImage;

    // Transition effects
    public static int playerLevel;
    public static boolean transitionRunning;
    public static boolean transitionDone;
    public static int transitionType;

    public static boolean[] flags;
    public static byte seenCount;
    public static boolean battleIsNpc;
    public static boolean canBuy;

    // Fade effect
    public static boolean busy2;
    public static boolean fadeRunning;
    public static boolean canSleep;
    public static int fadeStep, fadeEnd;

    // Shake effect
    public static int shakeStep, shakeEnd;
    public static boolean canStatus;

    // Pan effect
    public static boolean panRunning;
    public static boolean canInventory;
    public static int panStep, panEnd;
    public static final int[] panOffsetX;
    public static final int[] panOffsetY;

    // Misc
    public static boolean animating;
    public static String currentTip;
    public static boolean autoSwitch;

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    private static void resetMessageState() {
        // A level of 10 or more here is dropped back to 0. This field is shared with the
        // transition counter.
        if (playerLevel >= 10) {
            playerLevel = 0;
        }
        messageImage = null;
        messageY = 0;
        imageX = 0;
        imageY = 0;
        messageLines2 = null;
        hasLines = false;
        // Mode 14 also drops player2, clears flight, shop and animation flags, then switches
        // state.
        if (detailMode == 14) {
            player2 = null;
            flying = false;
            inShop = false;
            animating = false;
            getUi().setState((byte) 4, 6);
        }
    }

    private static void drawMessages(Graphics graphics) {
        fillBackground(graphics, 0);
        if (messageImage != null) {
            graphics.drawImage(messageImage, imageX, imageY, 20);
        }
        if (showMessage) {
            graphics.setColor(16777215);
            for (int index = 0; index < messageLines2.length; ++index) {
                // Lines start at messageY, stepping lineHeight+2 pixels. Anchor 20 is TOP|LEFT.
                graphics.drawString(messageLines2[index], 10, messageY + (lineHeight + 2) * index, 20);
            }
        }
        // messageTimer counts drawn frames. Past 60 the message clears itself.
        ++messageTimer;
        if (messageTimer > 60) {
            resetMessageState();
        }
    }

    private static void autoDismissMessages() {
        // Key 144 only dismisses once more than 20 frames have been drawn.
        if (messageTimer > 20 && isKeyPressed(144)) {
            resetMessageState();
        }
    }

    /**
     * Type -1 makes drawTransition draw nothing. The transition still runs, taking the even
     * branch, and finishes on the next update because playerLevel drops from 0 to -1.
     */
    private static void resetTransition() {
        transitionType = -1;
        playerLevel = 0;
        transitionRunning = true;
        transitionDone = false;
    }

    /**
     * Odd types start at level 0 and even types at 10, matching the direction updateTransition
     * counts. Only type 0 clears busy2.
     */
    private static void startTransition(int type) {
        if (type == 0) {
            busy2 = false;
        }
        transitionType = type;
        playerLevel = 10;
        if (type % 2 == 1) {
            playerLevel = 0;
        }
        transitionRunning = true;
        transitionDone = false;
    }

    private static void updateTransition() {
        if (transitionRunning) {
            // Odd types count playerLevel up from 0 and stop at 10, which also sets busy2. Even
            // types count down from 10 and finish only after passing below 0, then clamp back to
            // 0. In Java -1 % 2 is -1, so type -1 takes the counting-down branch.
            if (transitionType % 2 == 1) {
                ++playerLevel;
                if (playerLevel >= 10) {
                    transitionDone = true;
                    transitionRunning = false;
                    playerLevel = 10;
                    busy2 = true;
                    return;
                }
            } else {
                --playerLevel;
                if (playerLevel < 0) {
                    transitionDone = true;
                    transitionRunning = false;
                    playerLevel = 0;
                }
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        if (transitionType == -1) {
            return;
        }
        graphics.setColor(0);
        // playerLevel 0..10 is scaled to 16.16 fixed point, where 65536 means full size. For
        // example, level 5 gives 32768, so every cell starts half filled. The min caps a level
        // left above 10.
        final int min = Math.min(playerLevel * 65536 / 10, 65536);
        // After finishing, odd types leave the screen solid black. Even types draw nothing once
        // done.
        if (!transitionDone) {
            for (int row = 0; row < 20; ++row) {
                for (int col = 0; col < 15; ++col) {
                    // Edges come from (col+1)*320/15 minus col*320/15 rather than a fixed width,
                    // so the 15 columns tile all 320 pixels without gaps. Widths run 21, 21, 22
                    // and repeat. Rows are an exact 12 pixels.
                    final int x0 = col * 320 / 15;
                    final int y0 = row * 240 / 20;
                    final int width = (col + 1) * 320 / 15 - x0;
                    final int height = (row + 1) * 240 / 20 - y0;
                    // Cells further right and down grow faster because the 2*min*(row*col)/64 term
                    // grows with row*col. For example, with min 32768 at row 10, col 8, the sum is
                    // 32768+81920, capped at 65536 (full cell). Cell (0,0) stays at min.
                    final int blend = Math.min(min + 2 * min * (row * col) / 64, 65536);
                    graphics.fillRect(x0 + 0, y0 + 0, width * blend / 65536, height * blend / 65536);
                }
            }
        } else if (transitionType % 2 == 1) {
            graphics.fillRect(0, 0, 320, 240);
        }
    }

    private static void startFade(int end) {
        fadeRunning = true;
        canSleep = false;
        fadeStep = 0;
        fadeEnd = end;
    }

    private static void stopFade() {
        fadeRunning = false;
        canSleep = true;
        fadeStep = -1;
        fadeEnd = -1;
    }

    private static void drawSceneEffect(Graphics graphics) {
        // Odd steps fill the screen white and even steps draw nothing, so the screen flashes every
        // other frame.
        if (fadeStep % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        }
        // Post-increment compares the old step, so with fadeEnd 4 canSleep turns true on the sixth
        // call. fadeRunning stays set until stopFade.
        if (fadeStep++ > fadeEnd) {
            canSleep = true;
        }
    }

    private static void startShakeEffect(int end) {
        inTransition = true;
        canStatus = false;
        shakeStep = 0;
        shakeEnd = end;
    }

    private static void stopShakeEffect() {
        inTransition = false;
        canStatus = true;
        shakeStep = -1;
        shakeEnd = -1;
    }

    private static void updateShake() {
        // Same counting rule as drawFade: canStatus turns true once the old step exceeds shakeEnd.
        if (shakeStep++ > shakeEnd) {
            canStatus = true;
        }
    }

    public static void startSlide(int end) {
        panRunning = true;
        canInventory = false;
        panStep = 0;
        panEnd = end;
    }

    public static void stopSlide() {
        panRunning = false;
        canInventory = true;
        panStep = -1;
        panEnd = -1;
    }

    private static void preDraw(Graphics graphics) {
        // The offset alternates between entries 0 and 1 each frame, so panStep must be zero or
        // more and both offset arrays need two entries.
        graphics.translate(panOffsetX[panStep % 2], panOffsetY[panStep % 2]);
        if (panStep++ > panEnd) {
            canInventory = true;
            graphics.translate(0, 0);
        }
    }

    private static boolean showTaskTip(int index) {
        // Stores the tip text and always returns true.
        currentTip = Config.taskTexts[index];
        showBanner("\u4efb\u52a1\u66f4\u65b0,0\u952e\u67e5\u770b\u3002");
        return true;
    }

    public static void warpTo(int newCameraMode, int newFocusX, int newFocusY, int newPendingFocus) {
        cameraMode = newCameraMode;
        focusX = newFocusX;
        focusY = newFocusY;
        pendingFocus = newPendingFocus;
        Main.canvas.setState((byte)10, 7);
    }

    public static boolean addItem(int itemId, boolean show) {
        boolean success = false;
        int counter = 0;
        try {
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.equipmentNames[itemId]).toString());
            }
            Actor actor;
            (actor = new Actor()).itemId = (short)itemId;
            // Serials are pre-incremented, so each new equipment gets one more than the last. A
            // bad itemId throws from the name lookup only when show is true; failure is logged and
            // false returned.
            ++itemSerial;
            actor.serial = itemSerial;
            bag.add(actor);
            success = true;
        } catch (Exception ex) {
            logError("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    public static boolean addConsumable(int itemId, boolean show, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.itemNames[itemId]).append("\u00d7").append(String.valueOf(amount)).toString());
            }
            // An empty list or an absent id appends a new stack. A present id adds amount to every
            // entry with that id.
            if (buildingList.isEmpty()) {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                buildingList.add(coord);
            } else if (hasItem(itemId, buildingList)) {
                for (int index = 0; index < buildingList.size; ++index) {
                    Coord coord;
                    if ((coord = (Coord)buildingList.get(index)).id == itemId) {
                        coord.count += amount;
                    }
                }
            } else {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                buildingList.add(coord);
            }
            success = true;
        } catch (Exception ex) {
            logError("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    public static boolean addMaterial(int itemId, boolean show, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.materialNames[itemId]).append("\u00d7").append(String.valueOf(amount)).toString());
            }
            if (bonusList.isEmpty()) {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                bonusList.add(coord);
            } else if (hasItem(itemId, bonusList)) {
                for (int index = 0; index < bonusList.size; ++index) {
                    Coord coord;
                    if ((coord = (Coord)bonusList.get(index)).id == itemId) {
                        coord.count += amount;
                    }
                }
            } else {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                bonusList.add(coord);
            }
            success = true;
        } catch (Exception ex) {
            logError("\u8be5\u6750\u6599\u4e0d\u5b58\u5728");
        }
        return success;
    }

    /**
     * Script reward by kind: 0 equipment (count pieces), 1 consumable, 2 material, 3 pet at level count.
     */
    public static boolean addItem(int kind, boolean show, int id, int count) {
        switch (kind) {
            case 0:
                for (int index = 0; index < count; ++index) {
                    addItem(id, show);
                }
                return true;
            case 1:
                return addConsumable(id, show, count);
            case 2:
                return addMaterial(id, show, count);
            case 3:
                addPet(id, show, count, 0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Removes count unequipped pieces of itemId from the bag; with fewer present nothing is taken.
     */
    public static boolean takeEquipment(int itemId, boolean show, int count) {
        int found = 0;
        for (int index = 0; index < bag.size; ++index) {
            Actor actor = (Actor)bag.get(index);
            if (actor.itemId == itemId && !actor.equipped) {
                ++found;
            }
        }
        if (found < count) {
            return false;
        }
        for (int index = bag.size - 1; index >= 0 && count > 0; --index) {
            Actor actor = (Actor)bag.get(index);
            if (actor.itemId == itemId && !actor.equipped) {
                bag.removeAt(index);
                --count;
            }
        }
        return true;
    }

    /**
     * Takes the mount id out of itemList; losing the mount in use puts the player back in form 4.
     */
    public static boolean removePartyMember(int id, boolean show) {
        for (int index = 0; index < itemList.size; ++index) {
            ItemSlot slot = (ItemSlot)itemList.get(index);
            if (slot.id == id) {
                itemList.removeAt(index);
                if (slot.selected) {
                    currentScreen2 = 4;
                    if (player != null && player.type != 4) {
                        GameObject.updateAll();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every entry is cast to Coord, so the list must hold only Coord.
     */
    public static boolean hasItem(int itemId, ItemList list) {
        for (int index = 0; index < list.size; ++index) {
            if (((Coord)list.get(index)).id == itemId) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasEquipmentType(ItemList list, int type) {
        for (int index = 0; index < list.size; ++index) {
            // Every entry is cast to Attribute.
            if (((Attribute)list.get(index)).typeId == type) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSkillType(ItemList list, int type) {
        for (int index = 0; index < list.size; ++index) {
            // Every entry is cast to ItemSlot.
            if (((ItemSlot)list.get(index)).id == type) {
                return true;
            }
        }
        return false;
    }

    public static boolean removeItem(int itemId, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            for (int index = 0; index < buildingList.size; ++index) {
                Coord coord;
                // Only stacks with count above 0 are reduced. An entry is removed only when it
                // lands exactly on 0. Returns true even when no stack matches.
                if ((coord = (Coord)buildingList.get(index)).id == itemId && coord.count > 0) {
                    coord.count -= amount;
                    if (coord.count == 0) {
                        buildingList.removeAt(index);
                    }
                }
            }
            success = true;
        } catch (Exception ex) {
            logError("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    private static void applyMode(int mode) {
        // Mode 0 clears flags 8 and 16 on type-10 sprites only if autoSwitch was on. Mode 1 always
        // sets them. Other modes do nothing.
        if (mode == 0) {
            if (autoSwitch) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].type == 10) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                    }
                }
                autoSwitch = false;
                return;
            }
        } else if (mode == 1) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].type == 10) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            }
            autoSwitch = true;
        }
    }

    private static boolean removeMaterial(int itemId, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            for (int index = 0; index < bonusList.size; ++index) {
                Coord coord;
                // Same rules as removeItem, applied to materials.
                if ((coord = (Coord)bonusList.get(index)).id == itemId && coord.count > 0) {
                    coord.count -= amount;
                    if (coord.count == 0) {
                        bonusList.removeAt(index);
                    }
                }
            }
            success = true;
        } catch (Exception ex) {
            logError("\u8be5\u6750\u6599\u4e0d\u5b58\u5728");
        }
        return success;
    }

    /**
     * Each while loop lets one gain cross several levels, carrying the remainder. expToNext is
     * re-read after each upgradeLevel call. For example, with expToNext 100, going from 90 exp
     * plus 150 gives two levels and 40 left over.
     */
    private static void addExperience(int amount, boolean show) {
        if (show && amount != 0) {
            showInfo(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(amount).toString());
        }
        int heroLevelUp = 0;
        int petLevelUp = 0;
        if (player2 != null) {
            player2.exp += amount;
            while (player2.exp >= player2.expToNext) {
                player2.exp -= player2.expToNext;
                upgradeLevel(0, 1);
                heroLevelUp = 1;
            }
        }
        if (getLeader() != null) {
            getLeader().exp += amount;
            while (getLeader().exp >= getLeader().expToNext) {
                getLeader().exp = getLeader().exp - getLeader().expToNext;
                upgradeLevel(1, 1);
                petLevelUp = 1;
            }
        }
        // The hero level message is shown once, after all level-ups, not per level.
        if (heroLevelUp != 0 && player2.exp < player2.expToNext) {
            showInfo(new StringBuffer().append("\u72fc\u7259\u7b49\u7ea7\u63d0\u5347\u5230").append(player2.level).toString());
        }
        if (petLevelUp != 0) {
            showInfo(new StringBuffer().append(Labels.entryNames[getLeader().typeId]).append("\u7b49\u7ea7\u63d0\u5347\u5230").append(getLeader().level).toString());
        }
    }

    /**
     * gold and bonusPoints move together and are each clamped to 0..9999999. A negative amount
     * spends, so gold 50 with -80 ends at 0.
     */
    public static void addMoney(int amount, boolean show) {
        gold += amount;
        bonusPoints += amount;
        if (bonusPoints > 9999999) {
            bonusPoints = 9999999;
        }
        if (gold > 9999999) {
            gold = 9999999;
        }
        if (bonusPoints < 0) {
            bonusPoints = 0;
        }
        if (gold < 0) {
            gold = 0;
        }
        if (show && amount != 0) {
            showInfo(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(amount).toString());
        }
    }

    private static void addSkill(int skillId, boolean show) {
        final ItemSlot slot = new ItemSlot();
        slot.id = skillId;
        if (itemList.size == 0) {
            int level = slot.level;
            int power = 2;
            while (level > 1) {
                power *= 2;
                --level;
            }
            // cost is 10 * 2^level, with any level of 1 or less treated as 1. Level 1 gives 20 and
            // level 3 gives 80.
            slot.cost = 10 * power;
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.slotNames[slot.id]).toString());
            }
            // Gaining a slot also grants its fang to player2, so player2 must be non-null. Slot
            // ids are unique in itemList; a repeat only shows a message.
            addFang(GameData.slotTable[slot.id][2], true);
            itemList.add(slot);
        } else if (!hasSkillType(itemList, skillId)) {
            int level = slot.level;
            int power = 2;
            while (level > 1) {
                power *= 2;
                --level;
            }
            slot.cost = 10 * power;
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.slotNames[slot.id]).toString());
            }
            addFang(GameData.slotTable[slot.id][2], true);
            itemList.add(slot);
        } else if (show) {
            showInfo(new StringBuffer().append("\u5df2\u7ecf\u5b58\u5728").append(Labels.slotNames[slot.id]).toString());
        }
    }

    private static void addFang(int fangType, boolean show) {
        final Attribute attr = new Attribute();
        attr.typeId = (byte)fangType;
        // player2 must be non-null. Fang types are unique within player2.skills.
        if (player2.skills.size == 0) {
            player2.skills.add(attr);
            if (show) {
                showInfo(new StringBuffer().append("\u72fc\u7259").append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
            }
        } else if (!hasEquipmentType(player2.skills, fangType)) {
            player2.skills.add(attr);
            if (show) {
                showInfo(new StringBuffer().append("\u72fc\u7259").append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
            }
        } else if (show) {
            showInfo(new StringBuffer().append("\u72fc\u7259\u5df2\u7ecf\u5b58\u5728").append(Labels.skillNames[attr.typeId]).toString());
        }
    }

    private static void addFangToPet(int fangType, boolean show, Hero pet, int slotIndex) {
        // slotIndex -1 appends, and only while fewer than 3 counted fangs exist. Any other index
        // inserts at that position with no cap. An empty skill list always appends.
        if (slotIndex == -1) {
            if (countUnlockedFangs(pet) >= 3) {
                showInfo(Config.messages[13]);
                return;
            }
            final Attribute attr = new Attribute();
            attr.typeId = (byte)fangType;
            if (pet.equipment.size == 0) {
                pet.equipment.add(attr);
                if (show) {
                    showInfo(new StringBuffer().append(Labels.entryNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (!hasEquipmentType(pet.equipment, fangType)) {
                if (slotIndex != -1) {
                    pet.equipment.insert(attr, slotIndex);
                } else {
                    pet.equipment.add(attr);
                }
                if (show) {
                    showInfo(new StringBuffer().append(Labels.entryNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (show) {
                showInfo(new StringBuffer().append(Labels.entryNames[pet.typeId]).append("\u5df2\u7ecf\u5b58\u5728").append(Labels.skillNames[attr.typeId]).toString());
            }
        } else {
            final Attribute attr = new Attribute();
            attr.typeId = (byte)fangType;
            if (pet.equipment.size == 0) {
                pet.equipment.add(attr);
                if (show) {
                    showInfo(new StringBuffer().append(Labels.entryNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (!hasEquipmentType(pet.equipment, fangType)) {
                if (slotIndex != -1) {
                    pet.equipment.insert(attr, slotIndex);
                } else {
                    pet.equipment.add(attr);
                }
                if (show) {
                    showInfo(new StringBuffer().append(Labels.entryNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (show) {
                showInfo(new StringBuffer().append(Labels.entryNames[pet.typeId]).append("\u5df2\u7ecf\u5b58\u5728").append(Labels.skillNames[attr.typeId]).toString());
            }
        }
    }

    /**
     * Builds a pet from petStats columns 1-6. Only hp, mp, attack and defense grow per level, from
     * columns 8-11. For example, at level 4, hp is column 1 plus 3 times column 8.
     */
    public static void addPet(int petId, boolean show, int level, int variant) {
        try {
            final Hero pet = new Hero();
            pet.level = level;
            pet.typeId = (byte)petId;
            pet.star = (byte)variant;
            pet.baseHp = GameData.heroData[pet.typeId][1];
            pet.baseMp = GameData.heroData[pet.typeId][2];
            pet.baseAttack = GameData.heroData[pet.typeId][3];
            pet.baseDefense = GameData.heroData[pet.typeId][4];
            pet.baseSpeed = GameData.heroData[pet.typeId][5];
            pet.baseLuck = GameData.heroData[pet.typeId][6];
            pet.expToNext = computeStat(pet, 6, GameData.heroNames[pet.typeId]);
            pet.equipment.clear();
            // partyIndex is the party size before adding, so a pet sent to equipList gets 3.
            pet.partyIndex = gemList.size;
            if (gemList.isEmpty() && battleIsNpc) {
                pet.deployed = true;
            }
            // Skill 0 goes first, the two base skills are appended under the cap, and the level 5
            // and 10 skills are inserted at index 1 and 2.
            addFangToPet(0, false, pet, 0);
            addFangToPet(GameData.petSkills[petId][0], false, pet, -1);
            addFangToPet(GameData.petSkills[petId][1], false, pet, -1);
            if (pet.level >= 5 && !hasEquipmentType(pet.equipment, GameData.petSkills[pet.typeId][2])) {
                addFangToPet(GameData.petSkills[pet.typeId][2], true, pet, 1);
            }
            if (pet.level >= 10 && !hasEquipmentType(pet.equipment, GameData.petSkills[pet.typeId][3])) {
                addFangToPet(GameData.petSkills[pet.typeId][3], true, pet, 2);
            }
            if (pet.level > 1) {
                pet.baseHp = GameData.heroData[pet.typeId][1] + (pet.level - 1) * GameData.heroData[pet.typeId][8];
                pet.baseMp = GameData.heroData[pet.typeId][2] + (pet.level - 1) * GameData.heroData[pet.typeId][9];
                pet.baseAttack = GameData.heroData[pet.typeId][3] + (pet.level - 1) * GameData.heroData[pet.typeId][10];
                pet.baseDefense = GameData.heroData[pet.typeId][4] + (pet.level - 1) * GameData.heroData[pet.typeId][11];
            }
            pet.hp = pet.getMaxHp();
            pet.mp = pet.getMaxMp();
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.entryNames[pet.typeId]).toString());
                // Size 3 means the party is already full, so this pet goes to equipList.
                if (gemList.size == 3) {
                    showInfo(Config.messages[16]);
                }
            }
            // flags marks species already obtained, so seenCount rises once per petId.
            if (!flags[petId]) {
                flags[petId] = true;
                ++seenCount;
            }
            if (gemList.size == 3) {
                equipList.add(pet);
            } else {
                gemList.add(pet);
            }
        } catch (Exception ex) {
            logError(new StringBuffer().append(ex.toString()).append("\u6dfb\u52a0\u5ba0\u7269").toString());
        }
    }

    private static void checkPetSkills(Hero pet) {
        // Same level 5 and 10 thresholds as addPet, so calling this again adds nothing twice.
        if (pet.level >= 5 && !hasEquipmentType(pet.equipment, GameData.petSkills[pet.typeId][2])) {
            addFangToPet(GameData.petSkills[pet.typeId][2], true, pet, 1);
        }
        if (pet.level >= 10 && !hasEquipmentType(pet.equipment, GameData.petSkills[pet.typeId][3])) {
            addFangToPet(GameData.petSkills[pet.typeId][3], true, pet, 2);
        }
    }

    private static int countUnlockedFangs(Hero pet) {
        int count = 0;
        for (int index = 0; index < pet.equipment.size; ++index) {
            final Attribute attr = (Attribute)pet.equipment.get(index);
            // Only skills whose skillData column 7 is 0 count toward the cap of three in
            // addFangToPet.
            if (GameData.itemData[attr.typeId][7] == 0) {
                ++count;
            }
        }
        return count;
    }

    private static void markShopClosed() {
        canBuy = true;
    }

    /**
     * Rebuilds the three shop lists from this stage's tables, so stage must index all three.
     * canBuy stays false until finishStage.
     */
    private void openShop(int stage) {
        equipList2.clear();
        equipmentList.clear();
        fangList.clear();
        for (int index = 0; index < GameData.shopConsumableTable[stage].length; ++index) {
            Coord coord;
            (coord = new Coord()).id = (short)GameData.shopConsumableTable[stage][index];
            equipmentList.add(coord);
        }
        for (int index = 0; index < GameData.shopEquipmentTable[stage].length; ++index) {
            Actor actor;
            (actor = new Actor()).itemId = (short)GameData.shopEquipmentTable[stage][index];
            equipList2.add(actor);
        }
        for (int index = 0; index < GameData.shopMaterialTable[stage].length; ++index) {
            Coord coord;
            (coord = new Coord()).id = (short)GameData.shopMaterialTable[stage][index];
            fangList.add(coord);
        }
        selectedRow = 0;
        canBuy = false;
        setState((byte)23, 4);
        clearKeyState();
    }

    private void finishStage() {
        // markShopClosed sets canBuy back to true before the state switch.
        markShopClosed();
        setState((byte)10, 2);
        clearKeyState();
    }
}
