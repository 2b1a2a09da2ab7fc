package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable, GameCallback {
    public static Font font;
    public static boolean active;
    public static GameObject player;
    public static GameObject statusBar;
    public static GameObject promptSprite;
    public static byte mode;
    public static Main midlet;
    public boolean paused;
    public static boolean hasPendingSave;
    public static boolean redrawNeeded;
    public static boolean flying;
    public static boolean loaded;
    public static int cameraMode;
    public static GameObject dialogPanel;
    public static Hero2 player2;
    public static ItemList bag;
    public static ItemList itemList;
    public static ItemList gemList;
    public static ItemList equipList;
    public static ItemList buildingList;
    public static ItemList bonusList;
    public static ItemList armors;
    public static ItemList fangTypes;
    public static int focusX;
    public static int focusY;
    public static int pendingFocus;
    public static int[] savedSpriteX;
    public static int[] savedSpriteY;
    public static int gold;
    public static int bonusPoints;
    public static boolean animating;
    public static int animLimit;
    public static int cursorX;
    public static int cursorY;
    public static GameObject focusSprite;
    public int cameraOffsetY;
    public static boolean[] flags;
    public static byte musicVolume;
    public static byte seenCount;
    public static byte difficulty;
    public static byte gameSpeed;
    public static byte language;
    public byte hasSave;
    public boolean confirmPending;
    public short[] baseTiles;
    public static boolean[] enabledFlags;
    public static byte infoType;
    public static boolean textVisible;
    public static boolean pendingAction2;
    public static byte selectionLimit;
    public static byte selectionOffset;
    public static byte actionType;
    public static short maxQuantity;
    public static short quantity;
    public static byte pendingType;
    public static byte pendingParam;
    public static boolean inBuyDialog;
    public static boolean actionRequested;
    public static int pendingPrice;
    public static byte pendingAction;
    public static byte battleForm;
    public static byte currentScreen2;
    public static Actor firstNpc;
    public static Actor armorItem;
    public static String[] messageLines;
    public static boolean inAction;
    public static byte filterC;
    public static byte cursor;
    public static Coord selectedItem2;
    public static Actor selectedArmor;
    public static byte mapType;
    public static boolean busy;
    public static int itemSerial;
    public static int firstMovable;
    public static short[] frameOffsets;
    public static int[] unitTargets;
    public static int[] unitTimers;
    public static AnimFrame[] animations;
    public static GameObject[] sprites;
    public static int visibleCount;
    public static int spriteCount;

    private void handleInput3() {
        // Input is ignored until cameraOffsetY reaches 22.
        if (this.cameraOffsetY >= 22) {
            if (isKeyPressed(260)) {
                // hasSave is the menu index and wraps in both directions. While a confirmation is
                // pending, the selection stays fixed.
                if (!this.confirmPending && --this.hasSave < 0) {
                    this.hasSave = (byte)(Config.options.length - 1);
                }
            } else if (isKeyPressed(2056)) {
                if (!this.confirmPending) {
                    this.hasSave = (byte)((this.hasSave + 1) % Config.options.length);
                }
            } else if (isKeyPressed(176)) {
                // A second confirm while the new-game prompt is showing starts the new game.
                if (this.confirmPending) {
                    this.confirmPending = false;
                    setState((byte)100, 7);
                } else {
                    switch(this.hasSave) {
                        case 0:
                            // refuses to start under known emulators
                            if (active) {
                                try {
                                    Class.forName("java.lang.RuntimePermission");
                                    showWrappedText("不能在KE模拟器上运行");
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                        showWrappedText("不能在手机顽童模拟器上运行");
                                    } else if (hasSaveRecord()) {
                                        messageLines = wrapText("选择新游戏会清除已有存档，是否继续？", font, 310, '~');
                                        this.confirmPending = true;
                                    } else {
                                        setState((byte)100, 7);
                                    }
                                }
                            } else if (hasSaveRecord()) {
                                messageLines = wrapText("选择新游戏会清除已有存档，是否继续？", font, 310, '~');
                                this.confirmPending = true;
                            } else {
                                setState((byte)100, 7);
                            }
                            break;
                        case 1:
                            if (active) {
                                try {
                                    Class.forName("java.lang.RuntimePermission");
                                    showWrappedText("不能在KE模拟器上运行");
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                        showWrappedText("不能在手机顽童模拟器上运行");
                                    } else {
                                        if (hasSaveRecord()) {
                                            hasPendingSave = true;
                                        } else {
                                            redrawNeeded = true;
                                        }

                                        setState((byte)10, 7);
                                    }
                                }
                            } else if (hasSaveRecord()) {
                                hasPendingSave = true;
                                setState((byte)10, 7);
                            } else {
                                showWrappedText("当前无可用进度");
                            }
                            break;
                        case 2:
                            setState((byte)7, 4);
                            break;
                        case 3:
                            setState((byte)6, 4);
                            break;
                        case 4:
                            setState((byte)5, 4);
                            break;
                        case 5:
                            setState((byte)9, 4);
                    }
                }
            } else if (isKeyPressed(64) && this.confirmPending) {
                this.confirmPending = false;
            }

        }
    }

    private void rebuildLevel() {
        int i;
        // Continuing clears the inventories and settings before load() fills them in.
        if (hasPendingSave) {
            bag.clear();
            gemList.clear();
            equipList.clear();
            itemList.clear();
            enabledFlags = new boolean[80];
            flags = new boolean[32];
            musicVolume = 0;
            seenCount = 0;
            difficulty = 0;
            gameSpeed = 0;
            language = 0;
            load();
        }

        // A new game resets the position, money, screen and every list to a fresh state.
        if (redrawNeeded) {
            cameraMode = 0;
            focusX = -1;
            focusY = -1;
            initFlags();
            addMoney(0, false);
            itemSerial = 0;
            currentScreen2 = 4;
            bag.clear();
            gemList.clear();
            equipList.clear();
            itemList.clear();
            bonusList.clear();
            enabledFlags = new boolean[80];
            flags = new boolean[32];
            musicVolume = 0;
            seenCount = 0;
            difficulty = 0;
            gameSpeed = 0;
            language = 0;
        }

        initSprites();
        loadScene(cameraMode);
        parseScripts(readLayers(readSceneTable()));
        // frameOffsets come first and baseTiles follow. For example, 3 offsets and 2 base tiles
        // give tiles[0..2] from frameOffsets and tiles[3..4] from baseTiles[0..1].
        short[] tiles = new short[frameOffsets.length + baseTiles.length];

        for(int n = 0; n < tiles.length; ++n) {
            if (n < frameOffsets.length) {
                tiles[n] = frameOffsets[n];
            } else {
                tiles[n] = baseTiles[n - frameOffsets.length];
            }
        }

        // The cache is cleared before loading so that animations from the previous scene are not
        // reused.
        animations = null;
        loadAnimations(tiles);

        for(i = 0; i < tiles.length; ++i) {
            loadAnimationImages(tiles[i], false);
        }

        loadLevel(cameraMode);
        setupViewport();
        visibleCount = 0;
        spriteCount = 0;
        // On map type 24 the unitTargets saved earlier are kept, so they must hold at least
        // firstMovable entries. On other maps every target is reset to -1, so the loop below
        // restores no saved positions.
        if (mapType != 24) {
            unitTargets = new int[firstMovable];
            unitTimers = new int[firstMovable];

            for(i = 0; i < firstMovable; ++i) {
                unitTargets[i] = -1;
                unitTimers[i] = 0;
            }
        } else {
            for(i = 0; i < gemList.size; ++i) {
                Hero hero;
                // On this map a pet at 0 hp or below is brought back to 1 hp.
                if ((hero = (Hero)gemList.get(i)).hp <= 0) {
                    hero.hp = 1;
                }
            }

            currentScreen2 = battleForm;
        }

        for(i = 0; i < firstMovable; ++i) {
            sprites[i].loadRecord(i);
            sprites[i].checkItemPickup();
            if (unitTargets[i] != -1 && sprites[i].type != 2) {
                sprites[i].flags = unitTargets[i];
                sprites[i].posX = savedSpriteX[i];
                sprites[i].posY = savedSpriteY[i];
                sprites[i].baseWidth = sprites[i].posY;
            }

            addVisibleSprite(i);
            ++spriteCount;
        }

        createSprite(baseTiles[0], 0, true).copyStateFrom(player);
        if (currentScreen2 != 4) {
            createSprite(currentScreen2, 0, true).copyStateFrom(player);
        }

        // When several sprites match currentScreen, each earlier one follows the previous player,
        // and the last match becomes the player.
        for(i = 0; i < firstMovable; ++i) {
            // A focus of -1, -1 means no saved position, so the player is placed on the matching
            // sprite.
            if (focusX == -1 && focusY == -1 && sprites[i].type == currentScreen2) {
                player.posX = sprites[i].posX;
                player.posY = sprites[i].posY;
                player.baseWidth = sprites[i].baseWidth;
            }

            if (sprites[i].type == currentScreen2 && !sprites[i].hasFlag(8)) {
                sprites[i].copyStateFrom(player);
            }

            if (sprites[i].type == currentScreen2) {
                player = sprites[i];
            }
        }

        // When flying, the type-6 sprite becomes the player, and both the currentScreen-type and
        // type-4 sprites get flags 8 and 16, as hideTriggeredSprites does. Otherwise the type-6
        // sprite gets those flags instead.
        for(i = 0; i < sprites.length; ++i) {
            if (flying) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyStateFrom(player);
                    player = sprites[i];
                } else if (sprites[i].type == currentScreen2) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }

                if (sprites[i].type == 4) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            } else {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }

                if (currentScreen2 != 4) {
                    if (sprites[i].type == currentScreen2) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        sprites[i].copyStateFrom(player);
                        player = sprites[i];
                    }

                    if (sprites[i].type == 4) {
                        sprites[i].setFlag(8, true);
                        sprites[i].setFlag(16, true);
                    }
                } else if (sprites[i].type == currentScreen2) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyStateFrom(player);
                    player = sprites[i];
                }
            }
        }

        if (pendingFocus != -1) {
            player.setAction(pendingFocus, true);
        }

        // A saved focus position overrides the position taken from the scene.
        if (focusX != -1 && focusY != -1) {
            player.posX = focusX;
            player.posY = focusY;
            player.baseWidth = player.posY;
        }

        // Only a new game gets the starting items, added in the order [1] then [0]. player2 is set
        // up only when the player's type is one openPopup accepts.
        if (redrawNeeded) {
            bag.clear();
            gemList.clear();
            itemList.clear();
            buildingList.clear();
            addItem(GameData.startItems[1], false);
            addItem(GameData.startItems[0], false);
            if (player != null) {
                openPopup(player.type, "狼牙", 1);
            }

            gold = 0;
            bonusPoints = 0;
        }

        dialogPanel = createSprite(9, 0, false);
        statusBar = createSprite(161, 0, false);
        promptSprite = createSprite(12, 0, false);
        promptSprite.setFlag(16, true);
        cursorX = cursorY = -1;
        setFocus(player, true);
        busy = true;
        // Both flags are cleared last so the next rebuild neither reloads nor resets again.
        redrawNeeded = false;
        hasPendingSave = false;
        findSelectedEntry();
        hideTriggeredSprites();
    }

    // Hides type-7 sprites whose trigger flag is already set.
    private static void hideTriggeredSprites() {
        for(int i = 0; i < sprites.length; ++i) {
            if (sprites[i].type == 7 && isFlagSet(sprites[i].hitBox[1])) {
                sprites[i].setFlag(8, true);
                sprites[i].setFlag(16, true);
            }
        }
    }

    /**
     * This returns false for a negative index or one at or beyond enabledFlags.length instead of
     * throwing.
     */
    private static boolean isFlagSet(int flag) {
        for(int i = 0; i < enabledFlags.length; ++i) {
            if (flag == i && enabledFlags[i]) {
                return true;
            }
        }

        return false;
    }

    public static void showInfo(String text) {
        Message message = new Message();
        // Comparing with equals means text must not be null.
        if (text.equals(Config.messages[18])) {
            infoType = 1;
        } else {
            infoType = 0;
        }

        message.text = text;
        fangTypes.add(message);
    }

    public static ItemSlot findSelectedEntry() {
        for(int i = 0; i < itemList.size; ++i) {
            ItemSlot entry;
            if ((entry = (ItemSlot)itemList.get(i)).selected) {
                return entry;
            }
        }

        return null;
    }

    public static int getItemSlot(Actor unit) {
        short icon = -1;
        // This returns -1 when unit is null.
        if (unit != null) {
            icon = GameData.skillData[unit.itemId][6];
        }

        return icon;
    }

    /**
     * This maps 4 to 79 and 20–23 to 80–83. Any other value is stored unchanged.
     */
    public static void setCursorType(int i) {
        if (i == 4) {
            player2.cursorType = 79;
        } else if (i == 23) {
            player2.cursorType = 83;
        } else if (i == 21) {
            player2.cursorType = 81;
        } else if (i == 20) {
            player2.cursorType = 80;
        } else if (i == 22) {
            player2.cursorType = 82;
        } else {
            player2.cursorType = i;
        }

    }

    private static void openPopup(int type, String text, int time) {
        switch(type) {
            case 4:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 32:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                // player2 is created only once, and the skills below are granted only on that
                // first creation. Later calls only reset the level and stats.
                if (player2 == null) {
                    player2 = new Hero2();
                    player2.poisoned = false;
                    addFang(0, false);
                    addFang(GameData.heroBase[11], false);
                    addFang(GameData.heroBase[12], false);
                    addFang(GameData.heroBase[13], false);
                }

                player2.level = time;
                player2.exp = 0;
                // The time argument is the level. At level 1 this gives (1 + 6) * (1 + 6) * 2 =
                // 98, and tryCompute yields -1 if the expression fails.
                player2.expToNext = computeStat(player2, 5, "(lv+6)*(lv+6)*2");
                // This uses the same type-to-cursor mapping as setCursorType, so keep the two in
                // step.
                if (type == 4) {
                    player2.cursorType = 79;
                } else if (type == 23) {
                    player2.cursorType = 83;
                } else if (type == 21) {
                    player2.cursorType = 81;
                } else if (type == 20) {
                    player2.cursorType = 80;
                } else if (type == 22) {
                    player2.cursorType = 82;
                } else {
                    player2.cursorType = type;
                }

                player2.attackBase = GameData.heroBase[0];
                player2.defenseBase = GameData.heroBase[1];
                player2.maxHp = GameData.heroBase[2];
                player2.maxMp = GameData.heroBase[3];
                player2.weaponBonus = GameData.heroBase[4];
                player2.armorBonus = GameData.heroBase[5];
                player2.name = text;

                int i;
                Actor actor;
                // The last bag item with equipTable column 0 equal to 0 becomes firstSlot, and the
                // last with 1 becomes firstNpc. Every match is marked equipped.
                for(i = 0; i < bag.size; ++i) {
                    if (GameData.skillData[(actor = (Actor)bag.get(i)).itemId][0] == 0) {
                        actor.equipped = true;
                        armorItem = actor;
                    } else if (GameData.skillData[actor.itemId][0] == 1) {
                        actor.equipped = true;
                        firstNpc = actor;
                    }
                }

                swapEquipment(firstNpc, null, -1);
                swapEquipment(armorItem, null, -1);
                // hp and mp are computed only after both equipItem calls.
                player2.hp = player2.getMaxHp();
                player2.mp = player2.getMaxMp();
                break;
            default:
                break;
        }

    }

    public static void showText(String text) {
        messageLines = wrapText(text, font, 310, '~');
        textVisible = true;
    }

    private static void setSelectionMode(int mode) {
        switch(mode) {
            case 0:
                // Mode 0 allows one more entry than gemList holds. Modes other than 0 and 1 leave
                // selectionLimit unchanged.
                selectionLimit = (byte)(1 + gemList.size);
                break;
            case 1:
                selectionLimit = (byte)gemList.size;
        }

        actionType = (byte)mode;
        selectionOffset = 0;
        pendingAction2 = true;
    }

    private static void queueAction(int action, int value) {
        pendingType = (byte)action;
        pendingParam = (byte)value;
        actionRequested = true;
    }

    private static void handleUnitAction(int i) {
        switch(i) {
            case 0:
                // Buying costs ten times column 5 of equipTable, while selling below pays column 5
                // once. A price of 12 buys for 120 and sells for 12.
                if (gold >= GameData.skillData[selectedArmor.itemId][5] * 10) {
                    addItem(selectedArmor.itemId, true);
                    addMoney(-GameData.skillData[selectedArmor.itemId][5] * 10, false);
                }
                break;
            case 1:
                addMoney(GameData.skillData[selectedArmor.itemId][5], false);

                for(int n = 0; n < bag.size; ++n) {
                    // The item to remove is matched by serial rather than by itemId, so other
                    // items with the same itemId stay.
                    if (((Actor)bag.get(n)).serial == selectedArmor.serial) {
                        bag.removeAt(n);
                    }
                }

                refreshItemList();
                // If the list shrinks below the cursor, the cursor is pulled back to the last
                // entry, or to 0 when the list is empty.
                if (filterC >= armors.size) {
                    filterC = (byte)(armors.size - 1);
                }

                if (filterC < 0) {
                    filterC = 0;
                }

                cursor = 0;
                inAction = false;
        }

    }

    public static void queueMove(int action, int value) {
        switch(action) {
            case 0:
                // The count for case 0 is fixed at 9, and case 1 uses the selected stack's count.
                maxQuantity = 9;
                break;
            case 1:
                maxQuantity = selectedItem2.count;
        }

        pendingType = (byte)action;
        pendingParam = (byte)value;
        quantity = 1;
        inBuyDialog = true;
    }

    /**
     * dir 0 targets player2 and dir 1 targets gemList[petIndex]. Column 8 of itemTable picks the
     * effect, and each success uses one item and clamps filterC.
     */
    private static void applyItemEffect(Coord item, int dir, int petIndex) {
        switch(dir) {
            case 0:
                switch(GameData.slotData[item.id][8]) {
                    case 1:
                        player2.addHp(GameData.slotData[item.id][1]);
                        removeItem(item.id, 1);
                        // After removing an item, filterC is kept within [0, size - 1]. An empty
                        // list gives -1, which becomes 0.
                        if (filterC >= buildingList.size) {
                            filterC = (byte)(buildingList.size - 1);
                        }

                        if (filterC < 0) {
                            filterC = 0;
                        }

                        inAction = false;
                        pendingAction2 = false;
                        return;
                    case 2:
                        player2.addMp(GameData.slotData[item.id][2]);
                        removeItem(item.id, 1);
                        if (filterC >= buildingList.size) {
                            filterC = (byte)(buildingList.size - 1);
                        }

                        if (filterC < 0) {
                            filterC = 0;
                        }

                        inAction = false;
                        pendingAction2 = false;
                    default:
                        return;
                }
            case 1:
                Hero hero = (Hero)gemList.get(petIndex);
                switch(GameData.slotData[item.id][8]) {
                    case 1:
                        hero.addHp(GameData.slotData[item.id][1]);
                        removeItem(item.id, 1);
                        if (filterC >= buildingList.size) {
                            filterC = (byte)(buildingList.size - 1);
                        }

                        if (filterC < 0) {
                            filterC = 0;
                        }

                        inAction = false;
                        pendingAction2 = false;
                        return;
                    case 2:
                        hero.addMp(GameData.slotData[item.id][2]);
                        removeItem(item.id, 1);
                        if (filterC >= buildingList.size) {
                            filterC = (byte)(buildingList.size - 1);
                        }

                        if (filterC < 0) {
                            filterC = 0;
                        }

                        inAction = false;
                        pendingAction2 = false;
                        return;
                    case 3:
                        hero.setStar(GameData.slotData[item.id][4]);
                        removeItem(item.id, 1);
                        if (filterC >= buildingList.size) {
                            filterC = (byte)(buildingList.size - 1);
                        }

                        if (filterC < 0) {
                            filterC = 0;
                        }

                        inAction = false;
                        pendingAction2 = false;
                        return;
                    case 4:
                        // A skill item needs fewer than 3 unlocked skills and the skill must not
                        // already be present. At the limit the message is shown, but inAction and
                        // inOptions stay set.
                        if (countUnlockedFangs(hero) < 3) {
                            if (!hasEquipmentType(hero.equipment, GameData.slotData[item.id][5])) {
                                addFangToPet(GameData.slotData[item.id][5], true, hero, -1);
                                removeItem(item.id, 1);
                                if (filterC >= buildingList.size) {
                                    filterC = (byte)(buildingList.size - 1);
                                }

                                if (filterC < 0) {
                                    filterC = 0;
                                }

                                inAction = false;
                                pendingAction2 = false;
                            } else {
                                showInfo((new StringBuffer()).append(Labels.entryNames[hero.typeId]).append("已经存在").append(Labels.skillNames[GameData.slotData[item.id][5]]).toString());
                                inAction = false;
                                pendingAction2 = false;
                            }
                        } else {
                            showInfo(Config.messages[13]);
                        }
                    default:
                }
            default:
        }
    }

    /**
     * Any exception from evaluate is printed and turned into -1, so callers receive -1 instead of
     * an error.
     */
    public static int computeStat(Object obj, int i, String expr) {
        try {
            return evaluate(obj, i, expr);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static void showBattleResult(Attribute attr) {
        // 3 means both materials are on hand, and 4 means at least one is short. The message
        // chosen below depends on which value remains.
        pendingAction = 3;
        int n = computeStat(attr, 7, GameData.materialFormulas[0]);
        int m;
        if (!hasItem(m = GameData.itemData[attr.typeId][8], bonusList)) {
            // This adds to pendingPrice and never resets it, so the total shown includes whatever
            // pendingPrice held before the call. A missing material costs its full amount: n *
            // price * 10.
            pendingPrice += n * GameData.prices[m] * 10;
            pendingAction = 4;
        } else {
            for(int k = 0; k < bonusList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)bonusList.get(k)).id == m && stack.count < n) {
                    // A partial stack is charged only for the shortfall. For example, needing 5
                    // with 3 held at price 2 adds (5 - 3) * 2 * 10 = 40.
                    pendingPrice += (n - stack.count) * GameData.prices[stack.id] * 10;
                    pendingAction = 4;
                }
            }
        }

        n = computeStat(attr, 7, GameData.materialFormulas[1]);
        if (!hasItem(m = GameData.itemData[attr.typeId][9], bonusList)) {
            pendingPrice += n * GameData.prices[m] * 10;
            pendingAction = 4;
        } else {
            for(int k = 0; k < bonusList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)bonusList.get(k)).id == m && stack.count < n) {
                    pendingPrice += (n - stack.count) * GameData.prices[stack.id] * 10;
                    pendingAction = 4;
                }
            }
        }

        if (pendingAction == 4) {
            messageLines = wrapText((new StringBuffer()).append(Config.messages[11]).append(String.valueOf(pendingPrice)).toString(), font, 310, '~');
        } else if (pendingAction == 3) {
            messageLines = wrapText(Config.messages[5], font, 310, '~');
        }

    }

    /**
     * This deducts the two material amounts from bonusList, using the same formulas and enemy
     * columns 8 and 9 as showBattleResult. A stack holding less than the amount needed is zeroed
     * and removed rather than going negative.
     */
    private static void consumeCost(Attribute attr) {
        int n = computeStat(attr, 7, GameData.materialFormulas[0]);
        int m;
        if (hasItem(m = GameData.itemData[attr.typeId][8], bonusList)) {
            for(int k = 0; k < bonusList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)bonusList.get(k)).id == m) {
                    if (stack.count >= n) {
                        stack.count -= n;
                    } else {
                        stack.count = 0;
                        bonusList.removeAt(k);
                    }
                }
            }
        }

        n = computeStat(attr, 7, GameData.materialFormulas[1]);
        if (hasItem(m = GameData.itemData[attr.typeId][9], bonusList)) {
            for(int k = 0; k < bonusList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)bonusList.get(k)).id == m) {
                    if (stack.count >= n) {
                        stack.count -= n;
                    } else {
                        stack.count = 0;
                        bonusList.removeAt(k);
                    }
                }
            }
        }

    }

    private static void levelUpUnits(int n) {
        for(int i = 0; i < gemList.size; ++i) {
            Hero hero = (Hero)gemList.get(i);
            Hero hero1 = hero;
            hero.level += n;

            try {
                // Each stat is its base value plus growth for every level above 1. A base of 10
                // with growth 3 at level 5 gives 10 + 4 * 3 = 22.
                hero1.baseHp = GameData.heroData[hero1.typeId][1] + (hero1.level - 1) * GameData.heroData[hero1.typeId][8];
                hero1.baseMp = GameData.heroData[hero1.typeId][2] + (hero1.level - 1) * GameData.heroData[hero1.typeId][9];
                hero1.baseAttack = GameData.heroData[hero1.typeId][3] + (hero1.level - 1) * GameData.heroData[hero1.typeId][10];
                hero1.baseDefense = GameData.heroData[hero1.typeId][4] + (hero1.level - 1) * GameData.heroData[hero1.typeId][11];
                // hp and mp are set from player2's maximums before checkPetSkills and then
                // recomputed from the pet itself.
                hero1.hp = player2.maxHp;
                hero1.mp = player2.maxMp;
                hero1.expToNext = computeStat(hero1, 6, GameData.heroNames[hero1.typeId]);
                checkPetSkills(hero1);
                hero1.hp = hero1.getMaxHp();
                hero1.mp = hero1.getMaxMp();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The message appears only when the level is exactly 99, and this method does not cap
            // the level.
            if (hero1.level == 99) {
                showInfo((new StringBuffer()).append(Labels.entryNames[hero1.typeId]).append("已到达最大等级").toString());
            }
        }

    }
}
