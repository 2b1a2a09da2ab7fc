package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * All game state is held in static fields. Script commands start work through these fields, and
 * many of them then wait on flags that other code clears.
 */
public final class GameCanvas extends Canvas implements Runnable, GameHandler {
    public static final int charWidth;
    public static boolean running;
    public static GameObject player;
    public static GameObject promptSprite;
    public static Main midlet;
    public static boolean suspended;
    public static boolean flying;
    public static boolean inShop;
    public static boolean busy;
    public static int cameraMode;
    public static GameObject selectedSprite;
    public static ItemList items;
    public static ItemList itemList;
    public static ItemList equipment;
    public static ItemList storage;
    public static ItemList fangTypes;
    public static int focusX;
    public static int focusY;
    public static int pendingFocus;
    public static int[] savedSpriteX;
    public static int[] savedSpriteY;
    public static boolean busy2;
    public static int cursorX;
    public static int cursorY;
    public int cameraX;
    public static byte musicVolume;
    public static int battleKind;
    public static int enemyGroup;
    public static int battleBackground;
    public static int enemyCount;
    public static int[] enemyIds;
    public static int[] enemyLevels;
    public static boolean inBattle2;
    public static boolean battleIsNpc;
    public static String guideText;
    public static int battleSpeaker1;
    public static String battleText2;
    public static String guideHint;
    public static int guideTargetId;
    public static String guideDoneHint;
    public static String guideWrongHint;
    public static byte battleForm;
    public static byte currentScreen2;
    public static boolean transitionActive;
    public static GameObject turningSprite;
    public static int turnTargetX;
    public static int turnTargetY;
    public static boolean turning;
    public static boolean storageEmpty;
    public static boolean menuOpen;
    /**
     * In the key prompt, index 8 receives index 1 on success and index 2 on failure.
     */
    public static final short[] eventValues;
    /**
     * This is true while the current script command has not yet been started; each command clears
     * it after its first call.
     */
    public static boolean firstStep;
    public static GameObject targetSprite;
    public static boolean actorMoving;
    public static int waitFrames;
    public static int tapCount;
    public static boolean dialogDone;
    public static boolean inSettings;
    public static boolean bannerHidden;
    public static boolean canRest;
    public static boolean transitionDone;
    public static int playerLevel;
    public static boolean canStatus;
    public static boolean canInventory;
    public static boolean canSleep;
    public static boolean canBuy;
    public static int fightStartFrame;
    public static GameObject focusSprite;
    public static boolean canTalk;
    public static boolean actionDone;
    public static boolean battleMode;
    public static short mapScrollX;
    public static short mapScrollY;
    public static short mapLayer;
    public static int frameTotal;
    public static int spriteCount;
    public static int barHeight;
    public static int barSpeed;
    public static boolean pulsing;
    public static GameObject pulseTarget;
    public static boolean barsVisible;
    public static GameObject[] sprites;
    /**
     * This is a bitmask of held keys, where zero means no key is down.
     */
    public static int keysPressed;

    // Runs one script command: the first call (firstStep) starts it, later calls poll
    // until it has finished and then advance to the next command.
    private static void runScriptCommand(short[] command) {
        // Commands run only while this canvas is the current screen, no menu is open, the game is
        // not paused and no events are queued. Otherwise nothing runs and firstStep and waitFrames
        // stay as they were, so the command resumes where it stopped.
        if (Display.getDisplay(midlet).getCurrent() == Main.canvas && !menuOpen && !inSettings && fangTypes.isEmpty()) {
            // The labelled switch sets the rule for every case: a plain break or "break dispatch"
            // falls through to the shared nextCommand() at the end, and return leaves the same
            // command to be polled again on the next call. A case that calls nextCommand() itself
            // must return afterwards, or it would advance twice.
            dispatch: switch (command[0]) {
                case 5:
                    {
                        // command[4] selects talk (0), choice (1) or popup (2). Talk uses
                        // command[1] to command[3], and the others use only command[2]. Any other
                        // kind starts nothing and never advances.
                        short kind = command[4];
                        if (firstStep) {
                            switch (kind) {
                                case 0:
                                    showMessage(getText(command[1]), getText(command[2]), command[3]);
                                    break;
                                case 1:
                                    showBanner(getText(command[2]));
                                    break;
                                case 2:
                                    showScrollText(getText(command[2]));
                                    break;
                                default:
                                    break;
                            }
                            firstStep = false;
                            return;
                        }
                        switch (kind) {
                            case 0:
                                if (dialogDone) {
                                    closeMessage();
                                    break dispatch;
                                }
                                break;
                            case 1:
                                if (bannerHidden) {
                                    hideBanner();
                                    break dispatch;
                                }
                                break;
                            case 2:
                                // The popup advances by itself and returns, while talk and choice
                                // go through the shared advance.
                                if (canRest) {
                                    hideScrollText();
                                    nextCommand();
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 6:
                    {
                        short mode = command[1];
                        short timeout = command[3];
                        short key = command[2];
                        // each key mask pairs a keypad key with its direction twin
                        if (timeout == -1) {
                            // A timeout of -1 makes the prompt a plain wait. Nothing is animated,
                            // and the command advances as soon as a matching key is down. Each key
                            // accepts either bit of a pair: key 0 gives mask 1 and is met by 513
                            // (1|512), key 1 by 1026, key 2 by 260, key 3 by 2056 and key 4 by
                            // 144. Keys 9, 10, 8, 11 and 7 reach the same pairs from the other
                            // bit. Any other key checks only its own bit.
                            switch (1 << key) {
                                case 1:
                                case 512:
                                    if (isKeyPressed(513)) {
                                        break;
                                    }
                                    return;
                                case 2:
                                case 1024:
                                    if (isKeyPressed(1026)) {
                                        break;
                                    }
                                    return;
                                case 4:
                                case 256:
                                    if (isKeyPressed(260)) {
                                        break;
                                    }
                                    return;
                                case 8:
                                case 2048:
                                    if (isKeyPressed(2056)) {
                                        break;
                                    }
                                    return;
                                case 16:
                                case 128:
                                    if (isKeyPressed(144)) {
                                        break;
                                    }
                                    return;
                                default:
                                    if (isKeyPressed(1 << key)) {
                                        break;
                                    }
                                    return;
                            }
                            break;
                        }
                        if (firstStep) {
                            // Flag 16 is cleared here so that setting it later marks the prompt's
                            // end. The sprite is first forced back to action 0, and the start is
                            // retried on later calls until that holds.
                            promptSprite.setFlag(16, false);
                            if (promptSprite.getAction() != 0) {
                                promptSprite.setAction(0, true);
                                return;
                            }
                            // The start waits for actionReady. Until then firstStep stays true and
                            // the whole start is retried.
                            if (promptSprite.finished) {
                                // Mode 0 shows actions 1 to 4 and sets actorMoving, while mode 1
                                // shows actions 5 to 8. The two non-directional key groups skip
                                // the prompt and advance at once.
                                switch (1 << key) {
                                    case 1:
                                    case 512:
                                        if (mode == 0) {
                                            actorMoving = true;
                                            promptSprite.setAction(3, true);
                                            break;
                                        }
                                        if (mode == 1) {
                                            promptSprite.setAction(7, true);
                                        }
                                        break;
                                    case 2:
                                    case 1024:
                                        if (mode == 0) {
                                            actorMoving = true;
                                            promptSprite.setAction(4, true);
                                            break;
                                        }
                                        if (mode == 1) {
                                            promptSprite.setAction(8, true);
                                        }
                                        break;
                                    case 4:
                                    case 256:
                                        if (mode == 0) {
                                            actorMoving = true;
                                            promptSprite.setAction(1, true);
                                            break;
                                        }
                                        if (mode == 1) {
                                            promptSprite.setAction(5, true);
                                        }
                                        break;
                                    case 8:
                                    case 2048:
                                        if (mode == 0) {
                                            actorMoving = true;
                                            promptSprite.setAction(2, true);
                                            break;
                                        }
                                        if (mode == 1) {
                                            promptSprite.setAction(6, true);
                                        }
                                        break;
                                    case 16:
                                    case 128:
                                        nextCommand();
                                        break;
                                    default:
                                        nextCommand();
                                        break;
                                }
                                // waitFrames restarts here, so the command[3] timeout counts only
                                // the polling calls after the prompt has appeared.
                                waitFrames = 0;
                                firstStep = false;
                                return;
                            }
                            return;
                        }
                        waitFrames++;
                        // Mode 0 is a single-press test, and the first key pressed decides it. A
                        // matching key copies scriptVars[1] into scriptVars[8] and shows action
                        // 10. Any other key copies scriptVars[2] and shows action 9. For the two
                        // non-directional groups a wrong key is ignored instead.
                        if (mode == 0) {
                            if (keysPressed != 0) {
                                switch (1 << key) {
                                    case 1:
                                    case 512:
                                        if (isKeyPressed(513)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            nextCommand();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        nextCommand();
                                        break;
                                    case 2:
                                    case 1024:
                                        if (isKeyPressed(1026)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            nextCommand();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        nextCommand();
                                        break;
                                    case 4:
                                    case 256:
                                        if (isKeyPressed(260)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            nextCommand();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        nextCommand();
                                        break;
                                    case 8:
                                    case 2048:
                                        if (isKeyPressed(2056)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            nextCommand();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        nextCommand();
                                        break;
                                    case 16:
                                    case 128:
                                        if (isKeyPressed(144)) {
                                            nextCommand();
                                        }
                                        break;
                                    default:
                                        if (isKeyPressed(1 << key)) {
                                            nextCommand();
                                        }
                                        break;
                                }
                            } else if (waitFrames >= command[3]) {
                                // With no key down, reaching command[3] frames counts as a
                                // failure, the same as a wrong key.
                                promptSprite.setAction(9, true);
                                eventValues[8] = eventValues[2];
                                nextCommand();
                            }
                            // actorMoving is dropped on every mode-0 poll, whether or not the
                            // prompt ended.
                            actorMoving = false;
                            return;
                        }
                        // Mode 1 counts taps. Each matching press calls onInputStep(), bumps
                        // tapCount and clears the keys. The prompt ends once waitFrames reaches
                        // command[3], with flag 16 set on the sprite, and a tap on that last call
                        // is still counted.
                        if (mode == 1) {
                            switch (1 << key) {
                                case 1:
                                case 512:
                                    if (isKeyPressed(513)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            nextCommand();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        clearKeyState();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        clearKeyState();
                                        break;
                                    }
                                    return;
                                case 2:
                                case 1024:
                                    if (isKeyPressed(1026)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            nextCommand();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        clearKeyState();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        clearKeyState();
                                        break;
                                    }
                                    return;
                                case 4:
                                case 256:
                                    if (isKeyPressed(260)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            nextCommand();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        clearKeyState();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        clearKeyState();
                                        break;
                                    }
                                    return;
                                case 8:
                                case 2048:
                                    if (isKeyPressed(2056)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            nextCommand();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        clearKeyState();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        clearKeyState();
                                        break;
                                    }
                                    return;
                                case 16:
                                case 128:
                                    if (isKeyPressed(144)) {
                                        break;
                                    }
                                    // For the non-directional groups, mode 1 only waits for a
                                    // press and counts nothing.
                                    return;
                                default:
                                    if (isKeyPressed(1 << key)) {
                                        break;
                                    }
                                    return;
                            }
                            break;
                        }
                        // Modes other than 0 and 1 never advance once started.
                        return;
                    }
                case 7:
                    if (firstStep) {
                        startTransition(command[1]);
                        if (command[1] == 0) {
                            showNotice(TextData.areaNames[cameraMode]);
                        }
                        firstStep = false;
                        return;
                    }
                    if (transitionDone) {
                        break;
                    }
                    return;
                case 8:
                    {
                        short effect = command[1];
                        if (firstStep) {
                            switch (effect) {
                                case 0:
                                    startShakeEffect(command[2]);
                                    break;
                                case 1:
                                    startFade(command[2]);
                                    break;
                                case 2:
                                    startSlide(command[2]);
                                    break;
                                case 3:
                                    barHeight = 0;
                                    barsVisible = true;
                                    // Bars grow toward a height of 60, and barSpeed is 60 /
                                    // command[2]: 4 gives 15 and 7 gives 8 after integer division.
                                    // A command[2] of 0 throws ArithmeticException.
                                    barSpeed = 60 / command[2];
                                    break;
                                case 4:
                                    barsVisible = false;
                                    break;
                                case 5:
                                    pulsing = true;
                                    pulseTarget = createSprite(command[2], 0, false);
                                    break;
                                case 6:
                                    pulsing = false;
                                    break;
                                default:
                                    break;
                            }
                            firstStep = false;
                            return;
                        }
                        switch (effect) {
                            case 0:
                                if (canStatus) {
                                    stopShakeEffect();
                                    break;
                                }
                                return;
                            case 1:
                                if (canSleep) {
                                    stopFade();
                                    break;
                                }
                                return;
                            case 2:
                                if (canInventory) {
                                    stopSlide();
                                    break;
                                }
                                return;
                            case 3:
                                // Opening finishes only with the bars visible and at height 60 or
                                // more. Closing finishes only with them hidden and at 0 or less.
                                if (barsVisible && barHeight >= 60) {
                                    break;
                                }
                                return;
                            case 4:
                                if (!barsVisible && barHeight <= 0) {
                                    break;
                                }
                                return;
                            // Pulse commands do not wait. Effect 5 advances on its second call,
                            // effect 6 goes through the advance below, and an unknown effect never
                            // advances.
                            case 5:
                                nextCommand();
                                return;
                            case 6:
                                break;
                            default:
                                return;
                        }
                        nextCommand();
                        return;
                    }
                case 9:
                    // The script blocks here until checkCondition() holds, and the condition is
                    // re-tested on every call.
                    if (showTaskTip(command[1])) {
                        break;
                    }
                    return;
                case 10:
                    cursorX = command[1];
                    cursorY = command[2];
                    break;
                case 11:
                    if (firstStep) {
                        busy2 = false;
                        startTransition(1);
                        firstStep = false;
                        return;
                    }
                    // The warp happens once the fade reaches step 8. This case itself never calls
                    // nextCommand().
                    if (playerLevel >= 8) {
                        warpTo(command[1], command[2], command[3], command[4]);
                        return;
                    }
                    return;
                case 12:
                    // Scene changes are skipped during battle, but the command still advances. A
                    // command[2] of 0 reloads scene command[1], and any other value only clears
                    // the scene.
                    if (!inBattle2) {
                        short scene = command[1];
                        if (command[2] == 0) {
                            clearScene();
                            loadScene(scene, -1);
                        } else {
                            clearScene();
                        }
                    }
                    nextCommand();
                    return;
                case 13:
                    targetSprite = findSprite(command[1]);
                    // These sprite commands never act on a sprite of type -1 or 4; the player is
                    // used in its place.
                    if (targetSprite.type == -1 || targetSprite.type == 4) {
                        targetSprite = player;
                    }
                    // Flag 8 is set when command[2] is non-zero, and flag 16 is set when
                    // command[3] is zero.
                    targetSprite.setFlag(8, command[2] != 0);
                    targetSprite.setFlag(16, command[3] == 0);
                    break;
                case 14:
                    if (firstStep) {
                        GameObject sprite;
                        if ((sprite = findSprite(command[1])).type == -1 || sprite.type == 4) {
                            sprite = player;
                        }
                        setFocus(sprite, command[2] == 1);
                        firstStep = false;
                        actionDone = true;
                        return;
                    }
                    if (canTalk) {
                        break;
                    }
                    return;
                case 15:
                    targetSprite = findSprite(command[1]);
                    if (targetSprite.type == -1 || targetSprite.type == 4) {
                        targetSprite = player;
                    }
                    if (firstStep) {
                        actorMoving = true;
                        // A command[3] of 0 passes true as the last playMotion argument, and any
                        // other value passes false.
                        if (command[3] == 0) {
                            targetSprite.setActionFull(command[2], true, true);
                        } else {
                            targetSprite.setActionFull(command[2], true, false);
                        }
                        firstStep = false;
                        return;
                    }
                    // The motion is not waited for: the next call clears actorMoving and advances.
                    actorMoving = false;
                    break;
                case 16:
                    {
                        GameObject sprite;
                        if ((sprite = findSprite(command[1])).type == -1 || sprite.type == 4) {
                            sprite = player;
                        }
                        if (firstStep) {
                            // baseY is set along with posY because battle snapshots read baseY, so
                            // the sprite keeps its new height across a battle. The move happens on
                            // the first call and the advance comes on the next.
                            sprite.posX = command[2];
                            sprite.posY = command[3];
                            sprite.baseWidth = sprite.posY;
                            firstStep = false;
                            return;
                        }
                        nextCommand();
                        return;
                    }
                case 17:
                    if (firstStep) {
                        turningSprite = findSprite(command[1]);
                        if (turningSprite.type == -1 || turningSprite.type == 4) {
                            turningSprite = player;
                        }
                        turnTargetX = command[2];
                        turnTargetY = command[3];
                        turningSprite.facing = getDirection(turnTargetX, turnTargetY, turningSprite);
                        // Type-32 sprites take action direction+1, and all others take
                        // direction+4.
                        if (turningSprite.type == 32) {
                            turningSprite.setAction(turningSprite.facing + 1, true);
                        } else {
                            turningSprite.setAction(turningSprite.facing + 4, true);
                        }
                        turning = true;
                        firstStep = false;
                        return;
                    }
                    // The turn ends only when turning is cleared elsewhere; turningSprite is then
                    // released.
                    if (!turning) {
                        turning = false;
                        turningSprite = null;
                        break;
                    }
                    return;
                case 18:
                    if (firstStep) {
                        actorMoving = true;
                        targetSprite = findSprite(command[1]);
                        if (targetSprite.type == -1 || targetSprite.type == 4) {
                            targetSprite = player;
                        }
                        // The action runs on the attached sprite, and its end is read from that
                        // sprite's flag 16. The flag is cleared here first so an old value cannot
                        // end the wait at once.
                        targetSprite.effect.setFlag(16, false);
                        targetSprite.effect.setAction(command[2], true);
                        firstStep = false;
                        return;
                    }
                    // Polling uses targetSprite from the first call; command[1] is not looked up
                    // again.
                    if (targetSprite.effect.hasFlag(16)) {
                        nextCommand();
                        actorMoving = false;
                        return;
                    }
                    return;
                case 19:
                    if (firstStep) {
                        switch (command[1]) {
                            case 0:
                                // modeChanging is raised only when the mode actually flips, so
                                // asking for the current mode advances on the next call.
                                if (flying) {
                                    flying = false;
                                    inShop = true;
                                }
                                break;
                            case 1:
                                if (!flying) {
                                    flying = true;
                                    inShop = true;
                                }
                                break;
                            default:
                                break;
                        }
                        firstStep = false;
                        return;
                    }
                    if (!inShop) {
                        break;
                    }
                    return;
                case 20:
                    if (firstStep) {
                        startTransition();
                        firstStep = false;
                        return;
                    }
                    if (animFrame == -1) {
                        break;
                    }
                    return;
                case 21:
                    // This command hands over to state 13 and never advances the script itself.
                    getUi().setState((byte) 13, 6);
                    return;
                case 22:
                    if (firstStep) {
                        if (command[1] == 0) {
                            applyMode(0);
                        } else if (command[1] == 1) {
                            applyMode(1);
                        }
                        firstStep = false;
                        return;
                    }
                    nextCommand();
                    return;
                case 23:
                    // Both battle commands snapshot the player position and action, plus each
                    // sprite's posX and baseY for the first spriteCount sprites, before the state
                    // change.
                    battleForm = currentScreen2;
                    battleIsNpc = false;
                    focusX = player.posX;
                    focusY = player.posY;
                    savedSpriteX = new int[spriteCount];
                    savedSpriteY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].posX;
                        savedSpriteY[i] = sprites[i].baseWidth;
                    }
                    pendingFocus = player.getAction();
                    battleBackground = command[1];
                    battleKind = command[2];
                    if (battleKind == 0) {
                        enemyGroup = command[3];
                        // Random encounters have one or two enemies, split on whether random(0, 0,
                        // 100) falls below 50.
                        if (randomInRange(0, 0, 100) < 50) {
                            enemyCount = 1;
                        } else {
                            enemyCount = 2;
                        }
                        enemyIds = new int[enemyCount];
                        enemyLevels = new int[enemyCount];
                        for (int i = 0; i < enemyIds.length; i++) {
                            int roll;
                            // One roll from random(0, 0, 99) is tested against the cumulative
                            // thresholds in encounterChances. For example, thresholds 40, 70, 90,
                            // 99 and a roll of 75 pick table entry 2. A roll above the fourth
                            // threshold leaves the enemy id at the array default of 0.
                            if ((roll = randomInRange(0, 0, 99)) <= GameData.encounterChances[0]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][0];
                            } else if (roll <= GameData.encounterChances[1]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][1];
                            } else if (roll <= GameData.encounterChances[2]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][2];
                            } else if (roll <= GameData.encounterChances[3]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][3];
                            }
                            // Levels spread around the base level in column 4 of the group's row.
                            // A base of 5 asks random for 4 to 6.
                            enemyLevels[i] = randomInRange(0, GameData.encounterTable[enemyGroup][4] - 1, GameData.encounterTable[enemyGroup][4] + 1);
                        }
                    } else if (battleKind == 1) {
                        // A fixed battle has one enemy whose id is command[4] and whose level is
                        // column 1 of that monster's monsterStats row.
                        enemyCount = 1;
                        enemyGroup = command[4];
                        enemyIds = new int[enemyCount];
                        enemyLevels = new int[enemyCount];
                        for (int i = 0; i < enemyIds.length; i++) {
                            enemyIds[i] = command[4];
                        }
                        for (int i = 0; i < enemyLevels.length; i++) {
                            enemyLevels[i] = GameData.petData[command[4]][1];
                        }
                    }
                    // Inside a battle the fight starts directly, and the command keeps returning
                    // without advancing.
                    if (inBattle2) {
                        if (firstStep) {
                            initBattle();
                            startBattle();
                            firstStep = false;
                            return;
                        }
                        return;
                    }
                    if (battleKind == 0) {
                        // The sprite the player collided with gets flag 16 before battle state 24
                        // is entered. With no such sprite, only a debug message is shown.
                        if (player.target != null) {
                            player.target.setFlag(16, true);
                        } else {
                            logMessage("\u65e0\u78b0\u649e\u7cbe\u7075");
                        }
                    }
                    Main.canvas.setState((byte) 24, 7);
                    return;
                case 24:
                    battleForm = currentScreen2;
                    // A scripted battle always draws exactly one enemy from the encounter table
                    // and does not set battleKind. It carries two speakers and five text lines
                    // taken from command[4] to command[10].
                    battleIsNpc = true;
                    focusX = player.posX;
                    focusY = player.posY;
                    savedSpriteX = new int[spriteCount];
                    savedSpriteY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].posX;
                        savedSpriteY[i] = sprites[i].baseWidth;
                    }
                    pendingFocus = player.getAction();
                    battleBackground = command[1];
                    enemyGroup = command[3];
                    enemyCount = 1;
                    enemyIds = new int[enemyCount];
                    enemyLevels = new int[enemyCount];
                    for (int i = 0; i < enemyIds.length; i++) {
                        int roll;
                        if ((roll = randomInRange(0, 0, 99)) <= GameData.encounterChances[0]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][0];
                        } else if (roll <= GameData.encounterChances[1]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][1];
                        } else if (roll <= GameData.encounterChances[2]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][2];
                        } else if (roll <= GameData.encounterChances[3]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][3];
                        }
                        enemyLevels[i] = randomInRange(0, GameData.encounterTable[enemyGroup][4] - 1, GameData.encounterTable[enemyGroup][4] + 1);
                    }
                    guideText = getText(command[4]);
                    battleSpeaker1 = command[5];
                    battleText2 = getText(command[6]);
                    guideHint = getText(command[7]);
                    guideTargetId = command[8];
                    guideDoneHint = getText(command[9]);
                    guideWrongHint = getText(command[10]);
                    Main.canvas.setState((byte) 24, 7);
                    return;
                case 25:
                    addExperience(command[1], true);
                    addMoney(command[2], true);
                    break;
                case 26:
                    addItem(command[1], true, command[2], command[3]);
                    break;
                case 27:
                    addSkill(command[1], true);
                    break;
                case 28:
                    if (firstStep) {
                        switch (command[1]) {
                            case 0:
                                // Selection 0 maps to form 4, which deselects the whole party.
                                // Selections 1 to 4 map to forms 20 to 23 and select each member
                                // whose memberForms row starts with that form. Any other value
                                // keeps the previous pendingForm.
                                currentScreen2 = 4;
                                break;
                            case 1:
                                currentScreen2 = 20;
                                break;
                            case 2:
                                currentScreen2 = 21;
                                break;
                            case 3:
                                currentScreen2 = 22;
                                break;
                            case 4:
                                currentScreen2 = 23;
                                break;
                            default:
                                break;
                        }
                        if (currentScreen2 != 4) {
                            for (int i = 0; i < itemList.size; i++) {
                                ItemSlot member;
                                if ((member = (ItemSlot) itemList.get(i)).selected) {
                                    member.selected = false;
                                }
                            }
                            for (int i = 0; i < itemList.size; i++) {
                                ItemSlot member = (ItemSlot) itemList.get(i);
                                if (currentScreen2 == (byte) GameData.slotTable[member.id][0]) {
                                    currentScreen2 = (byte) GameData.slotTable[member.id][0];
                                    member.selected = true;
                                }
                            }
                        } else {
                            for (int i = 0; i < itemList.size; i++) {
                                ItemSlot member;
                                if ((member = (ItemSlot) itemList.get(i)).selected) {
                                    member.selected = false;
                                }
                            }
                        }
                        // Forms are refreshed only when the requested form differs from the
                        // player's type. The command then waits until transforming is cleared.
                        if (currentScreen2 != player.type) {
                            GameObject.updateAll();
                        }
                        firstStep = false;
                        return;
                    }
                    if (!busy) {
                        break;
                    }
                    return;
                case 29:
                    if (firstStep) {
                        // Taking items, equipment or party members is retried on every call until
                        // it succeeds, so a take that keeps failing holds the script here. Member
                        // removal reads its id from command[2].
                        if (removeItem(command[1], command[2])) {
                            firstStep = false;
                            return;
                        }
                        return;
                    }
                    nextCommand();
                    return;
                case 30:
                    if (firstStep) {
                        if (takeEquipment(command[1], true, command[2])) {
                            firstStep = false;
                            return;
                        }
                        return;
                    }
                    nextCommand();
                    return;
                case 31:
                    if (firstStep) {
                        if (removePartyMember(command[2], true)) {
                            firstStep = false;
                            return;
                        }
                        return;
                    }
                    nextCommand();
                    return;
                case 32:
                    if (firstStep) {
                        getUi().openShop(command[1]);
                        firstStep = false;
                        return;
                    }
                    if (canBuy) {
                        break;
                    }
                    return;
                case 33:
                    if (firstStep) {
                        getUi().openTransfer();
                        firstStep = false;
                        return;
                    }
                    if (storageEmpty) {
                        break;
                    }
                    return;
                case 34:
                    if (firstStep) {
                        // storyProgress is a byte, so going past 127 wraps it to -128.
                        musicVolume++;
                        firstStep = false;
                        return;
                    }
                    break;
                case 35:
                    nextCommand();
                    return;
                case 36:
                    if (firstStep) {
                        if (command[1] == 0) {
                            // A value of 0 stops following. A value of 1 sets flag 64 on every
                            // type-35 sprite and allows following again. Other values change
                            // nothing.
                            focusSprite = null;
                            battleMode = true;
                        } else if (command[1] == 1) {
                            for (int i = 0; i < sprites.length; i++) {
                                if (sprites[i].type == 35) {
                                    sprites[i].setFlag(64, true);
                                }
                            }
                            battleMode = false;
                        }
                        firstStep = false;
                        return;
                    }
                    nextCommand();
                    return;
                case 37:
                    if (firstStep) {
                        mapLayer = command[1];
                        firstStep = false;
                        return;
                    }
                    nextCommand();
                    return;
                case 38:
                    if (firstStep) {
                        // fightStartFrame is dated 120 frames before the current frame total.
                        fightStartFrame = frameTotal - 120;
                        // The sprite of the current player type is flagged before player is
                        // reassigned below. Swapping the order would flag the new player's sprite
                        // instead.
                        findSpriteByType(player.type).setFlag(8, true);
                        findSpriteByType(player.type).setFlag(16, true);
                        for (int i = 0; i < sprites.length; i++) {
                            // The type-32 sprite becomes player, with level command[1] and zero
                            // experience. Types 33 and 34 take levels command[2] and command[3]
                            // and experience command[5] and command[6]. The map scroll comes from
                            // command[4] and command[7].
                            if (sprites[i].type == 32) {
                                sprites[i].hp = command[1];
                                player = sprites[i];
                                player.hp = sprites[i].hp;
                                player.flagsShort = 0;
                            }
                            if (sprites[i].type == 33) {
                                sprites[i].hp = command[2];
                                sprites[i].flagsShort = command[5];
                            }
                            if (sprites[i].type == 34) {
                                sprites[i].hp = command[3];
                                sprites[i].flagsShort = command[6];
                            }
                        }
                        mapScrollX = command[4];
                        mapScrollY = command[7];
                        firstStep = false;
                        return;
                    }
                    nextCommand();
                    return;
                default:
                    return;
            }
            // This is the shared advance for every case that breaks out of the dispatch.
            nextCommand();
            return;
        }
    }

    // Key-mash feedback: every counted tap restarts the prompt's current animation.
    private static void onInputStep() {
        promptSprite.setAction(promptSprite.getAction(), true);
    }

    // Opcode 12: the scene is reloaded through the same warp opcode 11 uses, at the scene's own
    // start position (-1) and with the given entry action.
    private static void loadScene(int scene, int entry) {
        warpTo(scene, -1, -1, entry);
    }

    // Opcode 20: starts one of paintTransition's clip wipes (9 to 14 open a 160 x 120 half-screen
    // step); animFrame turns back to -1 once the wipe has finished.
    private static void startTransition() {
        animFrame = randomInRange(0, 9, 15);
        animY = 160;
        animFrames = 120;
        animOffset = 0;
        animStep = 1;
        animTick3 = 0;
        transitionSpeedX = 1;
    }

    // Opcode 23 inside a battle: a new BattleScreen without startStage's overworld teardown.
    private static void initBattle() {
        cameraX2 = 0;
        cameraY2 = 0;
        battleScreen = new BattleScreen(battleIsNpc);
    }

    // Builds the enemy rows the way startStage does and hands them to the new BattleScreen.
    private static void startBattle() {
        int[][] enemies = new int[enemyIds.length][4];
        for (int i = 0; i < enemies.length; i++) {
            Hero card = new Hero();
            card.typeId = (byte) enemyIds[i];
            card.level = enemyLevels[i];
            enemies[i][0] = card.typeId;
            enemies[i][1] = card.level;
            if (!battleIsNpc && battleKind != 0) {
                enemies[i][2] = GameData.petData[card.typeId][9];
            } else {
                enemies[i][2] = GameData.enemyData[card.typeId][9];
            }
            enemies[i][3] = card.exp;
        }
        battleScreen.enter(Main.canvas, battleBackground, enemies, battleKind);
    }
}
