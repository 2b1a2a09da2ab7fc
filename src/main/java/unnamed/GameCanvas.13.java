package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {

    public final void run() {
        while ( !linkOpened ) {
            try {
                // This check runs at the top of every frame, before keys are read. The busy flag
                // keeps the dialog from being reopened while one is in progress. Whichever way it
                // is answered, onMenuAction gets the result for entry 1.
                if ( eventValues[3] == eventValues[1] && flags2[1] == 0 && !busy ) {
                    if ( confirmPurchase( 1, Config.shopItemNames[1], 40 ) ) {
                        onMenuAction( true, 1 );
                    } else {
                        onMenuAction( false, 1 );
                    }
                }
                updateKeys();
                handleInput();
                // The timestamp is taken after input handling, so only repaint time counts against
                // the frame budget. For example, at frameRate 20 the budget is 50 ms; a 30 ms
                // repaint leaves a 20 ms sleep, and a frame of 50 ms or more does not sleep at
                // all.
                frameStart = System.currentTimeMillis();

                // While the intro runs, the loop skips both repaint and the frame sleep and moves
                // straight to the next iteration.
                if ( introActive ) {
                    finishTransition();
                    continue;
                }
                repaint();
                serviceRepaints();
                long nt = 0;
                nt = System.currentTimeMillis();
                long x = nt - frameStart;
                if ( x < 1000 / frameRate ) {
                    try {
                        Thread.sleep( 1000 / frameRate - x );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        // Music is stopped before the MIDlet exits, so playback does not outlive the loop.
        stopSound( currentTrack, true );
        midlet.quit();
    }

    public static final short[] eventValues;
    public static Main midlet;
    public boolean linkOpened;
    public static boolean busy;
    
    public int cameraOffsetY;
    public static int cameraX2;
    public static int cameraY2;
    
    private static void addParticle() {
        Particle particle = new Particle();
        // The particle is stored in screen coordinates (world position minus camera), while the
        // sprite below uses world coordinates. For example, focus y 300 with cameraY2 100 gives
        // particle y 87 and targetY 47: the target is always 40 px above the start.
        particle.x = ( GameCanvas.player.posX - cameraX2 );
        particle.y = ( GameCanvas.player.posY - cameraY2 - 100 ) - 13;
        particle.speed = ( 4 );
        particle.minY = ( GameCanvas.player.posY - cameraY2 - 100 ) - 13 - 40;
        GameObject sprite = createSprite( 13, 1, true );
        Sprite base = sprite;
        sprite.selected = true;
        base.posX = GameCanvas.player.posX;
        base.posY = GameCanvas.player.posY - 60;
        base.baseWidth = GameCanvas.player.posY - 60;
        // Only the Bounds record goes into the particles list; the sprite is not added to it here.
        particles.add( particle );
    }

    public static Font font;
    public static final int charWidth;
    public static boolean demoMode;
    public static boolean extendedMenu;
    public static GameObject player;
    public static GameObject dialogPanel;
    public static byte currentState;
    public static int scrollOffset;
    public static boolean redrawNeeded;
    public static boolean hasPendingSave;
    public static boolean inShop;
    public static boolean flying;
    public static int cameraMode;
    public static GameObject auxSprite;
    public static Hero2 player2;
    public static ItemList bag;
    public static ItemList itemList;
    public static ItemList buildingList;
    public static ItemList bonusList;
    public static ItemList armors;
    public static int pendingFocus;
    public static boolean animating;
    public static boolean pendingAction2;
    public static byte selectionLimit;
    public static byte selectionOffset;
    public static byte actionType;
    public static byte currentScreen2;
    public static int menuIndexB;
    public static Actor firstNpc;
    public static Actor armorItem;
    public static byte currentMap;
    public static byte equipCursor;
    public static Attribute selectedEquip;
    public static boolean inEquipMenu;
    public static Hero equipHero;
    public static String[] messageLines;
    public static GameObject petSprite;
    public static byte menuCount;
    public static byte actionState;
    public static boolean inAction;
    public static byte tabIndex;
    public static byte filterC;
    public static byte cursor;
    public static Coord selectedItem2;
    public static Actor selectedArmor;
    public static boolean actionLocked;
    public static byte detailCursor;
    public static byte cursorIndex;
    public static GameObject detailPanel;
    public static int menuCursor;
    public int menuSize;
    public boolean confirmSave;
    public boolean confirmExit;
    public static long frameStart;
    public static long frameRate;
    public static ItemList particles;
    public static byte detailMode;
    public static byte mapType;
    public static int phase;
    public boolean introActive;
    // vertical strip reveal of an image
    public static int animFrame;
    public static int animFrameHeight;
    public static int animFrames;
    public static int animOffset;
    public static final int bannerBoxHeight;
    public static final int bannerBoxTop;
    public static final int bannerTextY;
    public static boolean battleMode;
    public static Image[] animationImages;
    public static AnimFrame[] animations;
    public static int currentTrack;
    public static int[] flags2;

    private void handleShopKeys() {
        if ( isKeyPressed( 0x40 )/* back */ ) {
            if ( !inAction ) {
                setState( mapType, 4 );
            } else {
                if ( pendingAction2 ) {
                    pendingAction2 = false;
                    return;
                }
                inAction = false;
            }
        } else if ( isKeyPressed( 0x201 )/* LEFT */ ) {
            if ( !inAction ) {
                --tabIndex;
                if ( tabIndex < 0 ) {
                    tabIndex = 2;
                }
                // The filter index is reset whenever the tab changes, so it never points past the
                // end of the newly shown list.
                filterC = 0;
                if ( tabIndex == 1 ) {
                    refreshItemList();
                    return;
                }
            }
        } else if ( isKeyPressed( 0x402 )/* RIGHT */ ) {
            if ( !inAction ) {
                // The cast back to byte keeps tabIndex in 0..2. LEFT mirrors this by wrapping from
                // -1 to 2.
                tabIndex = (byte) ( ( tabIndex + 1 ) % 3 );
                filterC = 0;
                if ( tabIndex == 1 ) {
                    refreshItemList();
                    return;
                }
            }
        } else if ( isKeyPressed( 0x104 )/* UP */ ) {
            if ( !inAction ) {
                switch ( tabIndex ) {
                    case 0:
                        --filterC;
                        if ( filterC < 0 ) {
                            // When the list is empty, this wrap leaves filterC at -1.
                            filterC = (byte) ( buildingList.size - 1 );
                        }
                        return;

                    case 1:
                        --filterC;
                        if ( filterC < 0 ) {
                            filterC = (byte) ( armors.size - 1 );
                        }
                        return;

                    case 2:
                        --filterC;
                        if ( filterC < 0 ) {
                            filterC = (byte) ( bonusList.size - 1 );
                        }
                        break;
                }
            } else {
                // While a sub-selection is pending, UP and DOWN move selectionOffset within
                // 0..selectionLimit-1 and do not wrap.
                if ( pendingAction2 ) {
                    if ( selectionOffset > 0 ) {
                        --selectionOffset;
                    }
                } else if ( cursor > 0 ) {
                    --cursor;
                }
            }
        } else if ( isKeyPressed( 0x808 )/* DOWN */ ) {
            if ( !inAction ) {
                switch ( tabIndex ) {
                    case 0:
                        filterC = (byte) ( ( filterC + 1 ) % buildingList.size );
                        return;

                    case 1:
                        filterC = (byte) ( ( filterC + 1 ) % armors.size );
                        return;

                    case 2:
                        filterC = (byte) ( ( filterC + 1 ) % bonusList.size );
                        break;
                }
            } else if ( !pendingAction2 ) {
                switch ( tabIndex ) {
                    case 0:
                        selectedItem2 = (Coord) buildingList.get( filterC );
                        // Column 7 of the building table sets how many action rows exist. Value 0
                        // gives three rows (0..2), value 1 gives two rows (0..1), and value 2
                        // gives a single row, so the cursor never moves.
                        switch ( GameData.slotData[selectedItem2.id][7] ) {
                            case 0:
                                if ( cursor < 2 ) {
                                    cursor = (byte) ( cursor + 1 );
                                }
                                return;

                            case 1:
                                if ( cursor < 1 ) {
                                    cursor = (byte) ( cursor + 1 );
                                    return;
                                }
                                break;

                            case 2:
                                break;
                        }
                        return;

                    case 1:
                        // The armor tab has three rows (0 equip, 1 sell, 2 close), and the bonus
                        // tab below has two rows.
                        if ( cursor < 2 ) {
                            cursor = (byte) ( cursor + 1 );
                        }
                        return;

                    case 2:
                        if ( cursor < 1 ) {
                            cursor = (byte) ( cursor + 1 );
                        }
                        break;
                }
            } else if ( selectionOffset < selectionLimit - 1 ) {
                ++selectionOffset;
                return;
            }
        } else if ( isKeyPressed( 0xb0 )/* confirm */ ) {
            if ( inAction ) {
                if ( pendingAction2 ) {
                    switch ( actionType ) {
                        case 0:
                            // For action type 0, row 0 is a separate option and the remaining rows
                            // are zero-based indexes offset by one. For example, selectionOffset 3
                            // calls applyItemEffect with index 2. Action type 1 uses the row
                            // number directly.
                            if ( selectionOffset == 0 ) {
                                applyItemEffect( selectedItem2, 0, 0 );
                            } else {
                                applyItemEffect( selectedItem2, 1, selectionOffset - 1 );
                            }
                            break;

                        case 1:
                            applyItemEffect( selectedItem2, 1, selectionOffset );
                            break;
                    }
                    pendingAction2 = false;
                    return;
                }
                // execute action
                switch ( tabIndex ) {

                    case 0:
                        selectedItem2 = (Coord) buildingList.get( filterC );
                        // These cursor cases follow the same row counts as the DOWN handling. The
                        // last row of each layout only closes the action menu.
                        switch ( GameData.slotData[selectedItem2.id][7] ) {
                            case 0:
                                switch ( cursor ) {
                                    case 0:
                                        setSelectionMode( GameData.slotData[selectedItem2.id][6] );
                                        break;
                                    case 1:
                                        queueMove( 1, 0 );
                                        break;
                                    case 2:
                                        cursor = 0;
                                        inAction = false;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch ( cursor ) {
                                    case 0:
                                        queueMove( 1, 0 );
                                        return;
                                    case 1:
                                        cursor = 0;
                                        inAction = false;
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 2:
                                switch ( cursor ) {
                                    case 0:
                                        cursor = 0;
                                        inAction = false;
                                        break;
                                }
                                break;
                        }
                        return;

                    case 1:
                        switch ( cursor ) {

                            case 0: // equip
                                // Column 0 of the equip table picks which slot field holds the
                                // item: 0 uses firstSlot, 1 uses firstNpc. Any other value only
                                // closes the action menu.
                                if ( GameData.skillData[selectedArmor.itemId][0] == 0 ) {
                                    // The swap must run before the slot field is reassigned,
                                    // because it needs the old item to put it back into the armors
                                    // list.
                                    swapEquipment( selectedArmor, armorItem, filterC );
                                    armorItem = selectedArmor;
                                } else if ( GameData.skillData[selectedArmor.itemId][0] == 1 ) {
                                    swapEquipment( selectedArmor, firstNpc, filterC );
                                    firstNpc = selectedArmor;
                                }
                                cursor = 0;
                                inAction = false;
                                return;
                                
                            case 1://sell
                                queueAction( 1, 2 );
                                // The confirmation text is wrapped to 310 px at '^' markers, and
                                // the price from column 5 of the equip table is appended after the
                                // second segment.
                                messageLines = wrapText( new StringBuffer().append( "\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a" ).append( GameData.skillData[selectedArmor.itemId][5] ).toString(), font, 310, '^' );
                                return;
                            case 2:
                                cursor = 0;
                                inAction = false;
                                break;
                        }
                        break;

                    case 2:
                        switch ( cursor ) {
                            case 0:
                                queueMove( 1, 1 );
                                return;
                            case 1:
                                cursor = 0;
                                inAction = false;                            
                            break;
                        }
                        break;
                }
                return;
            }

            // activate
            switch ( tabIndex ) {
                case 0:
                    if ( !buildingList.isEmpty() ) {
                        cursor = 0;
                        inAction = true;
                    }
                    break;

                case 1:
                    if ( !armors.isEmpty() ) {
                        cursor = 0;
                        inAction = true;
                    }
                    break;

                case 2:
                    if ( !bonusList.isEmpty() ) {
                        cursor = 0;
                        inAction = true;
                    }
                    break;
            }
        } else if ( isKeyPressed( 0x10000 ) ) {
            // Cycles the screen buttons, wrapping at menuCount. Clearing the key state stops the
            // same press from being handled again on the next frame.
            actionState = (byte) ( ( actionState + 1 ) % menuCount );
            clearKeyState();
        }
    }

    /**
     * Entries are matched by id, not by reference, so every bag entry that shares the id is
     * flagged and moved. A null argument skips its half of the swap.
     */
    private static void swapEquipment( Actor equipping, Actor previous, int position ) {
        if ( previous != null ) {
            for ( int i = 0; i < bag.size; i++ ) {
                Actor entry = (Actor) bag.get( i );
                if ( previous.itemId == entry.itemId ) {
                    entry.equipped = false;
                    // A position of -1 appends the returned item. Any other value inserts it at
                    // that index. When called with the armors index of the item being equipped,
                    // the returned item lands in that slot first, shifting the new item one place
                    // down. The removal below then takes the new item out, so the returned item
                    // ends up exactly where the new one was.
                    if ( position != -1 ) {
                        armors.insert( entry, position );
                    } else {
                        armors.add( entry );
                    }
                }
            }
        }
        if ( equipping != null ) {
            for ( int i = 0; i < bag.size; i++ ) {
                Actor entry = (Actor) bag.get( i );
                if ( equipping.itemId == entry.itemId ) {
                    entry.equipped = true;
                    armors.remove( entry );
                }
            }
        }
    }

    private void handleEquipInput() {
        if ( isKeyPressed( 0x40 ) ) {
            // Back first closes the detail rows and only leaves the screen when they are already
            // closed.
            if ( actionLocked ) {
                actionLocked = false;
                detailCursor = 0;
            }
            else {
                setState( (byte) 18, 2 );
            }
        } else {
            // down
            if ( isKeyPressed( 0x808 ) ) {
                if ( actionLocked ) {
                    // Column 7 of the attribute table sets the number of detail rows: 0 gives
                    // three rows (0..2), 1 gives two rows (0..1), and 2 gives none, so confirm
                    // only unlocks.
                    switch ( GameData.itemData[selectedEquip.typeId][7] ) {
                        case 0:
                            detailCursor++;
                            if ( detailCursor > 2 ) {
                                detailCursor = 0;
                            }
                            break;
                        case 1:
                            detailCursor++;
                            if ( detailCursor > 1 ) {
                                detailCursor = 0;
                            }
                            break;
                    }
                    return;
                }

                equipCursor++;
                // The equip cursor wraps over the hero's attribute list in both directions.
                if ( equipCursor > equipHero.equipment.size - 1 ) {
                    equipCursor = 0;
                    return;
                }
            } else if ( isKeyPressed( 0x104 ) ) {
                if ( actionLocked ) {
                    switch ( GameData.itemData[selectedEquip.typeId][7] ) {
                        case 0:
                            detailCursor--;
                            if ( detailCursor < 0 ) {
                                detailCursor = 2;
                            }
                            break;
                        case 1:
                            detailCursor--;
                            if ( detailCursor < 0 ) {
                                detailCursor = 1;
                            }
                            break;
                    }
                    return;
                }

                equipCursor--;
                if ( equipCursor < 0 ) {
                    equipCursor = (byte) ( equipHero.equipment.size - 1 );
                    return;
                }
            } else if ( isKeyPressed( 0xb0 ) ) {
                if ( actionLocked ) {
                    switch ( GameData.itemData[selectedEquip.typeId][7] ) {
                        case 0:
                            switch ( detailCursor ) {
                                case 0:
                                    // Items below level 5 go to showBattleResult. At level 5 or
                                    // higher, only message 4 is shown.
                                    if ( selectedEquip.level < 5 ) {
                                        showBattleResult( selectedEquip );
                                    } else {
                                        showInfo( Config.messages[4] );
                                    }
                                    return;
                                case 1:
                                    inEquipMenu = true;
                                    messageLines = wrapText( Config.messages[14], font, 310, '~' );
                                    return;
                                case 2:
                                    actionLocked = false;
                                    detailCursor = 0;
                                    return;
                            }
                            return;
                        case 1:
                            switch ( detailCursor ) {
                                case 0:
                                    if ( selectedEquip.level < 5 ) {
                                        showBattleResult( selectedEquip );
                                    } else {
                                        showInfo( Config.messages[4] );
                                    }
                                    return;
                                case 1:
                                    actionLocked = false;
                                    detailCursor = 0;
                                    return;
                            }
                            return;
                        case 2:
                            actionLocked = false;
                            detailCursor = 0;
                            return;
                    }
                    return;
                }

                actionLocked = true;
                detailCursor = 0;
            } else {
                if ( isKeyPressed( 0x10000 ) ) {
                    // cycle equip screen buttons
                    actionState = (byte) ( ( actionState + 1 ) % menuCount );
                    clearKeyState();
                }
            }
        }
    }

    public final void handleItemInput() {
        if ( isKeyPressed( 0x40 ) ) {
            setState( (byte) 15, 2 );
        } else if ( isKeyPressed( 0x201 ) ) {
            --cursorIndex;
            if ( cursorIndex < 0 ) {
                cursorIndex = (byte) ( itemList.size - 1 );
            }
            // Detail mode 24 builds the preview from column 1 of the slot table with argument 0.
            // Other modes use column 0 with argument 1.
            if ( detailMode == 24 ) {
                petSprite = createSprite( GameData.slotTable[( (ItemSlot) itemList.get( cursorIndex ) ).id][1], 0, false );
                return;
            } else {
                petSprite = createSprite( GameData.slotTable[( (ItemSlot) itemList.get( cursorIndex ) ).id][0], 1, false );
                return;
            }
        } else if ( isKeyPressed( 0x402 ) ) {
            cursorIndex = (byte) ( ( cursorIndex + 1 ) % itemList.size );
            if ( detailMode == 24 ) {
                petSprite = createSprite( GameData.slotTable[( (ItemSlot) itemList.get( cursorIndex ) ).id][1], 0, false );
                return;
            } else {
                petSprite = createSprite( GameData.slotTable[( (ItemSlot) itemList.get( cursorIndex ) ).id][0], 1, false );
                return;
            }
        } else if ( isKeyPressed( 0xb0 ) ) {
            if ( cursorIndex < itemList.size ) {
                ItemSlot selectedItem = (ItemSlot) itemList.get( cursorIndex );
                // Confirming an entry whose column-0 value differs from currentScreen2 makes it
                // the only selected entry. Confirming the same value again clears the selection
                // and sets currentScreen2 to 4, the same value the exit path resets it to.
                if ( currentScreen2 != (byte) GameData.slotTable[selectedItem.id][0] ) {
                    currentScreen2 = (byte) GameData.slotTable[selectedItem.id][0];
                    for ( int i = 0; i < itemList.size; ++i ) {
                        ItemSlot slot = (ItemSlot) itemList.get( i );
                        if ( slot.selected ) {
                            slot.selected = false;
                        }
                    }
                    selectedItem.selected = true;
                } else {
                    currentScreen2 = 4;
                    selectedItem.selected = false;
                }
                // Sprites are rebuilt only outside mode 24 and only when the focus sprite's form
                // no longer matches the chosen value.
                if ( detailMode != 24 && currentScreen2 != player.type ) {
                    GameObject.updateAll();
                    updateSprites();
                }
            }
        } else if ( isKeyPressed( 0x10000 ) ) {
            actionState = (byte) ( ( actionState + 1 ) % menuCount );
            clearKeyState();
            return;
        }
    }

    /**
     * Clearing the cache entries drops the references to the group's images so the collector can
     * reclaim them. If the groups were never loaded, there is nothing to release.
     */
    private static void releaseAnimFrames( int groupIndex ) {
        if ( animations == null ) {
            return;
        }
        AnimFrame group = animations[groupIndex];
        for ( int i = 0; i < group.imageIds.length; i++ ) {
            int imageId = group.imageIds[i];
            animationImages[imageId] = null;
        }
        System.gc();
    }

    private void handleDetailInput() {
        if ( isKeyPressed( 0x40 ) ) {
            setState( (byte) 15, 2 );
        } else if ( isKeyPressed( 0x104 )/* UP */ ) {
            if ( detailPanel != null ) {
                // The frames are released before currentMap changes, because the group index is
                // read from the current map's entry. Moving first would release the wrong group.
                releaseAnimFrames( GameData.heroData[currentMap][7] );
            }
            --currentMap;
            if ( currentMap < 0 ) {
                currentMap = (byte) ( GameData.heroData.length - 1 );
            }
            detailPanel = createSprite( GameData.heroData[currentMap][7], 0, false );
        } else if ( isKeyPressed( 0x808 )/* DOWN */ ) {
            if ( detailPanel != null ) {
                releaseAnimFrames( GameData.heroData[currentMap][7] );
            }
            // currentMap wraps over the map table in both directions.
            currentMap = (byte) ( ( currentMap + 1 ) % GameData.heroData.length );
            detailPanel = createSprite( GameData.heroData[currentMap][7], 0, false );
        } else if ( isKeyPressed( 0x10000 ) ) {
            actionState = (byte) ( ( actionState + 1 ) % menuCount );
            clearKeyState();
            return;
        }
    }

    private void handleBattleKeys() {
        // While a save or exit prompt is open, it takes all input: back cancels both prompts, and
        // confirm acts on whichever one is set.
        if ( confirmSave || confirmExit ) {
            if ( isKeyPressed( 0x40 ) ) {
                confirmSave = false;
                confirmExit = false;
                return;
            }
            if ( isKeyPressed( 0xb0/* confirm */ ) ) {
                if ( confirmExit ) {
                    // All of this shared state is reset before the state change and resetGame, so
                    // nothing from the previous session carries into the menu.
                    GameCanvas.player2 = null;
                    GameCanvas.firstNpc = null;
                    GameCanvas.armorItem = null;
                    GameCanvas.inShop = false;
                    GameCanvas.flying = false;
                    GameCanvas.animating = false;
                    GameCanvas.currentScreen2 = 4;
                    GameCanvas.pendingFocus = -1;
                    confirmExit = false;
                    battleMode = false;
                    setState( (byte) 4, 7 );
                    resetGame();
                }
                if ( confirmSave ) {
                    // After saving, a banner is shown, the prompt is closed, and the game returns
                    // to state 10.
                    save();
                    showBanner( "保存成功" );
                    confirmSave = false;
                    setState( (byte) 10, 2 );
                    return;
                }
            }
            return;
        }

        // up
        if ( isKeyPressed( 0x104 ) ) {
            --menuCursor;
            if ( menuCursor < 0 ) {
                menuCursor = menuSize - 1;
                return;
            }
        } else if ( isKeyPressed( 0x808 ) ) {
            // menuCursor wraps over menuSize in both directions.
            menuCursor = (byte) ( ( menuCursor + 1 ) % menuSize );
            return;
        } else if ( isKeyPressed( 0xb0 ) ) {
            if ( demoMode ) {
                if ( extendedMenu ) {
                    // Four menu layouts exist, depending on demoMode and extendedMenu, and each
                    // maps cursor rows to different actions. Row 0 is always save and the last row
                    // is always exit. Saving is refused with message 21 while cameraMode is 2 or
                    // 7.
                    switch ( menuCursor ) {
                        case 0:
                            if ( cameraMode == 2 || cameraMode == 7 ) {
                                showInfo( Config.messages[21] );
                                return;
                            } else {
                                confirmSave = true;
                                return;
                            }
                        case 1:
                            setState( (byte) 7, 4 );
                            return;
                        case 2:
                            setState( (byte) 6, 4 );
                            return;
                        case 3:
                            confirmExit = true;
                            return;
                    }
                    return;
                }
                switch ( menuCursor ) {
                    case 0:
                        if ( cameraMode == 2 || cameraMode == 7 ) {
                            showInfo( Config.messages[21] );
                            return;
                        } else {
                            confirmSave = true;
                            return;
                        }
                    case 1:
                        setState( (byte) 6, 4 );
                        return;
                    case 2:
                        confirmExit = true;
                        return;
                }
                return;
            }

            if ( extendedMenu ) {
                switch ( menuCursor ) {
                    case 0:
                        if ( cameraMode == 2 || cameraMode == 7 ) {
                            showInfo( Config.messages[21] );
                            return;
                        } else {
                            confirmSave = true;
                            return;
                        }
                    case 1:
                        menuIndexB = 0;
                        setState( (byte) 26, 4 );
                        return;
                    case 2:
                        setState( (byte) 7, 4 );
                        return;
                    case 3:
                        setState( (byte) 6, 4 );
                        return;
                    case 4:
                        confirmExit = true;
                        return;
                }
                return;
            }
            switch ( menuCursor ) {
                case 0:
                    if ( cameraMode == 2 || cameraMode == 7 ) {
                        showInfo( Config.messages[21] );
                        return;
                    } else {
                        confirmSave = true;
                        return;
                    }
                case 1:
                    menuIndexB = 0;
                    setState( (byte) 26, 4 );
                    return;
                case 2:
                    setState( (byte) 6, 4 );
                    return;
                case 3:
                    confirmExit = true;
                    return;
            }
            return;
        } else if ( isKeyPressed( 0x40 ) ) {
            setState( (byte) 10, 2 );
            return;
        }
    }

    private void drawOptionList(Graphics g) {
        int panelHeight;
        // The panel is centred vertically on the 240 px screen: 170 px tall gives a top of 35, and
        // 142 px gives a top of 49. The three nested bevels share a centre x of 160 and step
        // inward by 5 px horizontally and 4 px vertically.
        if (extendedMenu) {
            panelHeight = 170;
        } else {
            panelHeight = 142;
        }
        this.drawBevel(1, g, 107, (240 - panelHeight) / 2, 106, panelHeight, GameCanvas.skillColors[0], GameCanvas.skillColors[0], GameCanvas.skillColors[1], -1, -1);
        this.drawBevel(0, g, 112, (240 - panelHeight) / 2 + 4, 96, panelHeight - 8, GameCanvas.skillColors[2], GameCanvas.skillColors[2], GameCanvas.skillColors[2], -1, -1);
        this.drawBevel(0, g, 117, (240 - panelHeight) / 2 + 8, 86, panelHeight - 16, GameCanvas.skillColors[5], GameCanvas.skillColors[3], GameCanvas.skillColors[4], -1, -1);
        for (int i = 0; i < Labels.menuItems.length; ++i) {
            if (demoMode) {
                if (GameCanvas.menuCursor == i) {
                    // The text x assumes 15 px per character: (320 - length * 15) / 2 + 2. For
                    // example, 4 characters give x = 132. Rows are spaced 29 px apart.
                    this.drawText(g, Labels.menuItems[i], (320 - Labels.menuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 21 + i * 29, 11, 0);
                } else {
                    this.drawBevel(1, g, 123, (240 - panelHeight) / 2 + 16 + i * 29, 74, 20, GameCanvas.skillColors[3], GameCanvas.skillColors[3], GameCanvas.skillColors[8], GameCanvas.skillColors[6], GameCanvas.skillColors[7]);
                    this.drawText(g, Labels.menuItems[i], (320 - Labels.menuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 20 + i * 29, 11, 0);
                }
            } else if (GameCanvas.menuCursor == i) {
                // The selected row is drawn one pixel lower than the others (17 and 21 instead of
                // 16 and 20). In demo mode the selected row gets no bevel at all.
                this.drawBevel(1, g, 123, (240 - panelHeight) / 2 + 17 + i * 29, 74, 20, GameCanvas.skillColors[3], GameCanvas.skillColors[3], GameCanvas.skillColors[9], GameCanvas.skillColors[6], GameCanvas.skillColors[7]);
                // The entry equal to menu item 1 is drawn with argument 12 instead of 11.
                if (Labels.menuItems[i].equals(Labels.menuItems[1])) {
                    this.drawText(g, Labels.menuItems[i], (320 - Labels.menuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 21 + i * 29, 12, 0);
                } else {
                    this.drawText(g, Labels.menuItems[i], (320 - Labels.menuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 21 + i * 29, 11, 0);
                }
            } else {
                this.drawBevel(1, g, 123, (240 - panelHeight) / 2 + 16 + i * 29, 74, 20, GameCanvas.skillColors[3], GameCanvas.skillColors[3], GameCanvas.skillColors[8], GameCanvas.skillColors[6], GameCanvas.skillColors[7]);
                if (Labels.menuItems[i].equals(Labels.menuItems[1])) {
                    this.drawText(g, Labels.menuItems[i], (320 - Labels.menuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 20 + i * 29, 12, 0);
                } else {
                    this.drawText(g, Labels.menuItems[i], (320 - Labels.menuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 20 + i * 29, 11, 0);
                }
            }
            // The icon always follows menuCursor, not the loop row.
            this.drawIcon(g, 183, (240 - panelHeight) / 2 + 17 + GameCanvas.menuCursor * 29 + 13);
        }
        // The prompts are drawn after the list so they cover it.
        if (this.confirmSave) {
            this.drawPanel(g, 0, GameCanvas.bannerBoxTop, 320, GameCanvas.bannerBoxHeight);
            this.drawOutlinedString(g, "\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f", (320 - GameCanvas.font.stringWidth("\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f")) / 2, GameCanvas.bannerTextY);
        }
        if (this.confirmExit) {
            this.drawPanel(g, 0, GameCanvas.bannerBoxTop, 320, GameCanvas.bannerBoxHeight);
            this.drawOutlinedString(g, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", (320 - GameCanvas.font.stringWidth("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?")) / 2, GameCanvas.bannerTextY);
        }
    }

    // draws the part of the image starting at (srcX, srcY) at (x, y), clipped to width x height
    private static void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        // The clip is restored to the full 320x240 screen, so later drawing is not limited to this
        // rectangle.
        graphics.setClip(0, 0, 320, 240);
    }
    
    private void drawIntroSequence(Graphics g) {
        // phase counts frames. Frames 1..29 show image 17, 30..59 show image 41, frame 60 falls to
        // the black fill, and the next call switches to state 2.
        ++phase; 
        if (phase > 60) {
            this.setState((byte)2, 6);
            return;
        }
        this.fillBackground(g, 16777215);
        if (phase < 30) {
            g.drawImage(GameCanvas.getCachedImage(17), 160, 120, 3);
        } else if (phase < 60) {
            this.fillBackground(g, 0);
            this.fillBackground(g, 16777215);
            g.drawImage(GameCanvas.getCachedImage(41), 160, 120, 3);
        } else {
            this.fillBackground(g, 0);
        }
    }

    // reveals the image strip by strip, one more row per call, then draws it whole
    private static void drawReveal(Graphics graphics, Image image, int x, int y) {
        // Each call grows the drawn height by one row. For example, with a strip height of 10 and
        // a progress of 3, each drawn strip shows its top 3 rows. Once the progress reaches the
        // strip height, the image is drawn whole and the effect is marked finished with -1.
        if (animOffset < animFrames) {
            animOffset++;
            int strip = animFrameHeight - 1;
            while (--strip >= 0) {
                drawClipped(graphics, image, x, y + strip * animFrames, 0, strip * animFrames, image.getWidth(), animOffset);
            }
        } else {
            animFrame = -1;
            graphics.drawImage(image, x, y, 0);
        }
    }
}
