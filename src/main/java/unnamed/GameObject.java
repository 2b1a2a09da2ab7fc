/*
 * Runs the objects of the game world. Each object is loaded from a scene record or spawned at run
 * time, then updated once per tick by updateTick, which dispatches on type to event, movement,
 * input, AI and battle handlers, and drawn by render. Event objects form chains through params.
 * activate wakes an object and starts its handler; when that handler finishes, it puts itself back
 * to sleep with flag 8 and activates the next object by sprite index. Coordination runs mainly
 * through static state on GameCanvas, and all movement funnels into updatePosition, which tests
 * candidate positions against tiles, other visible sprites and the map bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits position, animation and box data from Sprite (posX, posY, groundY, renderer, frames,
 * flashing). groundY is the line the object stands on and posY is where it is drawn, so a posY
 * smaller than groundY means the object is raised above its ground line.
 */
public final class GameObject extends Sprite implements Constants {
    /**
     * Scene-wide id read from the record. It is matched against track member ids, script ids and
     * the selected actor's typeId, and passed to startScript.
     */
    public int typeId;
    /**
     * Kind index, read as an unsigned byte. It selects the animation set in GameCanvas.animations
     * and the branch taken in activate, updateTick, setUpKind and render.
     */
    public int type;
    public int level = 1;
    /**
     * Home ground line from the record; roamArea's y limits are offsets from it, and a hidden
     * kind-10 object is put back on it.
     */
    public int homeGroundY;
    public int homeY;
    /**
     * Home position from the record; roamArea's x limits are offsets from homeX, and AI objects
     * walk back to homeX and homeY while enRoute.
     */
    public int homeX;
    /**
     * Trigger rectangle as left, top, right, bottom offsets from posX and groundY; triggerBox
     * converts it to world coordinates.
     */
    public short[] triggerArea = new short[4];
    /**
     * Direction index. In sortByDepth mode its bit 0 is ORed into every action set through
     * setAction; kind 13 and the AI code store direction results here.
     */
    public int facing;
    public int velocityX;
    public int velocityY;
    /**
     * fallSpeed moves posY but not groundY, so it changes the height above the ground line;
     * fallAccel is added to it on each updatePosition.
     */
    public int fallSpeed;
    /**
     * Added to the candidate x and then accumulated into velocityX on each updatePosition, so it
     * acts as horizontal acceleration.
     */
    public int accelX;
    public int fallAccel;
    /**
     * Enters only the candidate y used for the collision tests in updatePosition; the final move
     * uses velocityY alone.
     */
    public int dragX;
    public byte direction;
    /**
     * -1 while free. Event handlers store here the index of the object they started (or, for
     * trigger action 3, the action number) so they do not fire again until freed, often through
     * flag 32.
     */
    public int occupiedBy = -1;
    /**
     * Bit set. Bit 8 stops behaviour in updateTick, bits 16 and 64 stop both updating and drawing,
     * bits 1 and 2 are passed to draw, bit 1 also negates stored velocityX, bits 4 and 16 leave an
     * object out of collision checks, bit 32 lets a trigger re-arm, and bit 128 freezes animation.
     */
    public int flags = 0;
    /**
     * Credited to goldTarget when a kind 33 or 34 object finishes its last action, doubled while
     * flags2[4] is 1.
     */
    public short rewardPoints = 0;
    /**
     * Record index. It also indexes GameCanvas.unitTimers and unitTargets, and it is the value
     * other objects store in occupiedBy.
     */
    public int index;
    public int stateTimer;
    /**
     * Number of the current 10-byte record in this object's track path; stepPath advances it and
     * startPath zeroes it.
     */
    public int pathRecord = 0;
    /**
     * Set on the player to the object that last started an interaction with it.
     */
    public GameObject target;
    /**
     * Text shown for the object; it is set while the player is close and cleared to null when the
     * player moves away.
     */
    public String label;
    public int animTick;
    /**
     * Per-record values. Most slots hold sprite indices read by getChild, where a negative value
     * means none; other slots hold modes, bit numbers or text ids, depending on the kind.
     */
    public short[] params;
    /**
     * Companion sprite of kind 5 created by setUpKind; flag 16 on it shows or hides it.
     */
    public GameObject effect;
    /**
     * Set to 0, 0, 1, 1 for renderers with attribute bit 2, and cleared by resetAll.
     */
    public short[] footprint = new short[4];
    /**
     * Scratch array reused by facingBodyBox. Each call overwrites it, so the returned array must
     * be used before the next call on the same object.
     */
    public short[] bodyBoxBuffer = new short[4];
    /**
     * Movement limits as offsets from homeX and homeGroundY, copied from spriteBoxB; four zeros
     * turn the limit off in updatePosition.
     */
    public short[] roamArea = new short[4];
    /**
     * Scratch array reused by triggerBox, with the same overwrite rule as bodyBoxBuffer.
     */
    public short[] triggerBoxBuffer = new short[4];
    /**
     * True while an AI object walks back home or chases the player; it is cleared when the move
     * helper reports arrival.
     */
    public boolean enRoute;
    /**
     * Set once a kind 13 object has been touched by the player and is flying to the top of the
     * screen.
     */
    public boolean selected;
    /**
     * Hit points for the battle kinds. Kinds 33 and 34 lose one per shot, and the player loses one
     * per contact made while phase is 0.
     */
    public short hp;
    public int lastSlot = -1;
    public int slot;
    public int status = -1;
    public int statusTurns;
    public int statusDamage;
    public int width;
    public int height;

    /**
     * Fills the object from its scene record in sceneData, starting at spriteOffsets[recordIndex].
     * After two skipped bytes the record holds a kind byte, an action byte, four flag bytes, one
     * skipped byte, a byte whose half is the param count, then x, y and typeId in two bytes each,
     * 16 skipped bytes, and the params in two bytes each, so params begin 32 bytes in. The
     * animation tables and the box tables must already be loaded.
     */
    public final void loadRecord(int recordIndex) {
        this.index = recordIndex;
        byte[] sceneData = GameCanvas.sceneData;
        int pos = GameCanvas.spriteOffsets[recordIndex];
        pos += 2;
        this.type = sceneData[pos++];
        // Java bytes are signed; adding 256 recovers the unsigned kind, for example -56 becomes
        // 200.
        if (this.type < 0) {
            this.type = this.type + 128 + 128;
        }
        this.renderer = GameCanvas.animations[this.type];
        // frames is rebuilt as a parallel array holding the images that the animation references
        // by id.
        this.frames = new Image[this.renderer.imageIds.length];
        for (int i = 0; i < this.renderer.imageIds.length; ++i) {
            this.frames[i] = GameCanvas.animationImages[this.renderer.imageIds[i]];
        }
        byte action = sceneData[pos++];
        this.flags = GameCanvas.readBigEndian(sceneData, pos, 4);
        pos += 4;
        pos++;
        // The stored byte is halved, so a byte of 8 gives four params.
        int paramCount = sceneData[pos++] >> 1;
        this.posX = GameCanvas.readBigEndian(sceneData, pos, 2);
        this.homeX = this.posX;
        pos += 2;
        this.groundY = GameCanvas.readBigEndian(sceneData, pos, 2);
        this.homeY = this.groundY;
        pos += 2;
        // The object starts standing on its ground line, with posY equal to groundY.
        this.posY = this.groundY;
        this.homeGroundY = this.posY;
        this.typeId = GameCanvas.readBigEndian(sceneData, pos, 2);
        pos += 2;
        pos += 16;
        this.params = new short[paramCount];
        for (int i = 0; i < paramCount; ++i) {
            this.params[i] = (short) GameCanvas.readBigEndian(sceneData, pos, 2);
            pos += 2;
        }
        // Each record owns four shorts in each shared box table, so record 3 reads from offset 12.
        System.arraycopy(GameCanvas.spriteBoxA, recordIndex << 2, this.triggerArea, 0, 4);
        System.arraycopy(GameCanvas.spriteBoxB, recordIndex << 2, this.roamArea, 0, 4);
        this.occupiedBy = -1;
        // Calling the base class directly starts the stored action forced and looping without
        // running this class's applyActionMotion.
        super.setAction(action, true, true);
        if ((this.renderer.attributes & 2) != 0) {
            this.footprint[0] = 0;
            this.footprint[1] = 0;
            this.footprint[2] = 1;
            this.footprint[3] = 1;
        }
        // Width of the first hit box, its right edge minus its left edge.
        this.hitBoxWidth = this.renderer.hitBoxes[0][2] - this.renderer.hitBoxes[0][0];
    }

    /**
     * Sets up an object created at run time with no scene record. Kind and action come from the
     * caller, and params, triggerArea and roamArea are filled with -1, so every getChild slot
     * returns null. Position is left to the caller, for example through copyStateFrom. Returns
     * this so the call can be chained.
     */
    public final GameObject spawn(int index, int kind, int action) {
        this.index = index;
        this.type = kind;
        this.renderer = GameCanvas.animations[kind];
        this.frames = new Image[this.renderer.imageIds.length];
        for (int i = 0; i < this.renderer.imageIds.length; ++i) {
            this.frames[i] = GameCanvas.animationImages[this.renderer.imageIds[i]];
        }
        this.params = new short[]{-1, -1, -1, -1};
        this.triggerArea = new short[]{-1, -1, -1, -1};
        this.roamArea = new short[]{-1, -1, -1, -1};
        this.occupiedBy = -1;
        super.setAction(action, true, true);
        if ((this.renderer.attributes & 2) != 0) {
            this.footprint[0] = 0;
            this.footprint[1] = 0;
            this.footprint[2] = 1;
            this.footprint[3] = 1;
        }
        return this;
    }

    /**
     * Clears the object for reuse. The loop bound comes from triggerArea.length; the loop clears
     * the other four-short buffers but leaves triggerArea's values in place. renderer and frames
     * become null, so loadRecord or spawn must run again before the object is updated or drawn.
     */
    public final void resetAll() {
        this.target = null;
        int i = 0;
        while (i < this.triggerArea.length) {
            this.roamArea[i] = 0;
            this.triggerBoxBuffer[i] = 0;
            this.footprint[i] = 0;
            this.bodyBoxBuffer[i] = 0;
            ++i;
        }
        this.index = 0;
        this.accelX = 0;
        this.fallAccel = 0;
        this.dragX = 0;
        this.pathRecord = 0;
        this.facing = 0;
        this.flags = 0;
        this.level = 1;
        this.homeX = 0;
        this.homeY = 0;
        this.homeGroundY = 0;
        this.params = null;
        this.occupiedBy = 0;
        this.finished = false;
        this.reset();
        this.renderer = null;
        this.frames = null;
        this.loopAnimation = true;
        this.disabled = false;
        this.posX = 0;
        this.groundY = 0;
        this.posY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.fallSpeed = 0;
    }

    /**
     * True when any bit of mask is set; hasFlag(80), for example, is true if either bit 16 or bit
     * 64 is set.
     */
    public final boolean hasFlag(int mask) {
        if ((this.flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears every bit in mask together.
     */
    public final void setFlag(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
        // Objects loaded from scene records, those with an index below firstMovable, mirror their
        // flags into unitTargets, except while detailMode is 24.
        if (this.index >= 0 && this.index < GameCanvas.firstMovable && GameCanvas.detailMode != 24) {
            GameCanvas.unitTargets[this.index] = this.flags;
        }
        // Bits 16 and 64 decide membership in the visible-sprite list that the collision loops
        // scan, so changing either one rebuilds it; activate's mask of 92 includes both bits.
        if ((mask & 16) != 0 || (mask & 64) != 0) {
            GameCanvas.rebuildVisibleSprites();
        }
    }

    /**
     * Opens a menu for a kind 3 object. params[0] is passed as the option value, and params 2, 4,
     * 6 and 8 are the text ids of the four entries; the slot after each text holds the object that
     * followChoice starts for that entry.
     */
    private void showChoice() {
        GameCanvas gameCanvas = GameCanvas.getInstance();
        short option = this.params[0];
        GameCanvas.readString(this.params[1]);
        gameCanvas.showOptions(option, GameCanvas.readString(this.params[2]), GameCanvas.readString(this.params[4]),
                GameCanvas.readString(this.params[6]), GameCanvas.readString(this.params[8]));
    }

    /**
     * Runs on each tick after showChoice. It waits until the menu closes, then activates the
     * object paired with the chosen entry: entry 0 uses params[3], entry 1 uses params[5], entry 2
     * uses params[7] and entry 3 uses params[9]. Any other index, or a negative slot, activates
     * nothing.
     */
    private void followChoice() {
        if (GameCanvas.menuOpen) return;
        GameObject child = null;
        // Sleeping first means updateTick stops calling this once the choice has been taken, so it
        // acts only once.
        this.setFlag(8, true);
        switch (GameCanvas.getInstance().optionIndex) {
            case 0: {
                child = this.getChild(3);
                break;
            }
            case 1: {
                child = this.getChild(5);
                break;
            }
            case 2: {
                child = this.getChild(7);
                break;
            }
            case 3: {
                child = this.getChild(9);
                break;
            }
        }
        if (child == null) return;
        child.activate();
    }

    /**
     * Entry point from activate for kind 2. It does nothing while the player has flag 4; otherwise
     * it runs one check at once instead of waiting for the next tick.
     */
    private void activateTrigger() {
        if (GameCanvas.player.hasFlag(4)) return;
        this.checkTrigger();
    }

    /**
     * Trigger logic chosen by the current action. Action 0 fires on touch, action 1 on touch plus
     * key 144, action 2 at once, and action 3 when a chosen flag bit of a watched object is set.
     * Firing activates the object in params[1] and records it in occupiedBy, so the trigger stays
     * quiet until it is freed; flag 32 lets it free itself again.
     */
    private void checkTrigger() {
        GameObject source;
        switch (this.getAction()) {
            case 0: {
                // params[0] names the object whose trigger box is watched; when there is none, the
                // player is watched.
                source = this.getChild(0);
                if (source == null) {
                    source = GameCanvas.player;
                }
                if (this.occupiedBy == -1) {
                    GameObject child;
                    // Fires only when the target in slot 1 is asleep with flag 8, meaning it is
                    // not already running.
                    if (this.overlaps(this.triggerBox(), source.triggerBox()) && (child = this.getChild(1)).hasFlag(8) && this.occupiedBy == -1) {
                        // A target raised above its ground line is dropped onto this trigger's
                        // ground line, and its horizontal motion is stopped before it starts.
                        if (child.posY != child.groundY) {
                            child.posY = this.groundY;
                            child.velocityX = 0;
                        }
                        child.activate();
                        this.occupiedBy = child.index;
                        return;
                    }
                    break;
                }
                // With flag 32 set, leaving the box re-arms the trigger, so the next touch fires
                // again.
                if (this.hasFlag(32) && !this.overlaps(this.triggerBox(), source.triggerBox())) {
                    this.occupiedBy = -1;
                    return;
                }
                break;
            }
            case 1: {
                source = this.getChild(0);
                if (source == null) {
                    source = GameCanvas.player;
                }
                // Key-based variant, ignored while flying; here the target is activated before it
                // is snapped to the ground line.
                if (!GameCanvas.flying && this.overlaps(this.triggerBox(), source.triggerBox()) && GameCanvas.isKeyPressed(144)) {
                    GameObject child = this.getChild(1);
                    if (child.hasFlag(8) && this.occupiedBy == -1) {
                        child.activate();
                        if (child.posY != child.groundY) {
                            child.posY = this.groundY;
                            child.velocityX = 0;
                        }
                        this.occupiedBy = child.index;
                        GameCanvas.resetKeys();
                        return;
                    }
                    if (this.hasFlag(32)) {
                        this.occupiedBy = -1;
                        return;
                    }
                }
                break;
            }
            case 2: {
                // Action 2 fires whenever it runs: it puts itself to sleep, so updateTick will not
                // run it again, and starts slot 1.
                if (this.occupiedBy != this.getAction()) {
                    this.setFlag(8, true);
                    GameObject child = this.getChild(1);
                    child.activate();
                    this.occupiedBy = -1;
                    return;
                }
                break;
            }
            case 3: {
                source = this.getChild(0);
                if (source != null) {
                    if (this.occupiedBy != this.getAction()) {
                        GameObject child;
                        // params[3] is a bit number in the watched object's flags, so a value of 5
                        // tests mask 32. occupiedBy then holds 3, so the trigger fires once until
                        // flag 32 resets it.
                        if ((source.flags & 1 << this.params[3]) != 0 && (child = this.getChild(1)) != null) {
                            if (child.posY != child.groundY) {
                                child.posY = this.groundY;
                                child.velocityX = 0;
                            }
                            child.activate();
                            this.occupiedBy = this.getAction();
                            return;
                        }
                        break;
                    }
                    if (this.hasFlag(32)) {
                        this.occupiedBy = -1;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Begins a kind 0 path event. It wakes itself, sets the global animating state that many
     * updateTick branches check, clears the step counter and makes currentZone the track whose
     * member list contains this typeId. Every member of every track has its pathRecord and motion
     * zeroed, so stepPath starts each member from record 0. The object in params[0], if any, takes
     * the camera focus.
     */
    private void startPath() {
        this.setFlag(8, false);
        GameCanvas.animating = true;
        GameCanvas.zoneLocked = false;
        GameCanvas.zoneBatchMode = false;
        GameCanvas.zoneStep = 0;
        for (int i = 0; i < GameCanvas.trackCount; ++i) {
            for (int j = 0; j < GameCanvas.trackMemberCounts[i]; ++j) {
                GameObject member;
                // When several tracks list this id, the last one found wins.
                if (GameCanvas.trackMembers[i][j] == this.typeId && GameCanvas.currentZone != i) {
                    GameCanvas.currentZone = i;
                }
                this.fallAccel = 0;
                this.fallSpeed = 0;
                this.velocityY = 0;
                this.velocityX = 0;
                // An entry whose sprite is of kind -1 or 4 is handled through the player object
                // instead.
                if ((member = GameCanvas.findSprite(GameCanvas.trackMembers[i][j])).type == -1 || member.type == 4) {
                    member = GameCanvas.player;
                }
                member.pathRecord = 0;
                member.fallAccel = 0;
                member.fallSpeed = 0;
                member.velocityY = 0;
                member.velocityX = 0;
            }
        }
        GameObject focus = this.getChild(0);
        if (focus != null) {
            GameCanvas.setFocus(focus, true);
        }
    }

    /**
     * Per-tick driver for a kind 0 path event. Nothing happens while zoneLocked is set. In batch
     * mode every remaining step runs in one tick; otherwise one step runs per tick, so a track of
     * length 30 takes 30 ticks. When zoneStep reaches the track length, the object sleeps, clears
     * animating and batch mode, stops moving and activates params[1].
     */
    private void advancePath() {
        if (GameCanvas.zoneLocked) return;
        if (GameCanvas.zoneBatchMode) {
            while (GameCanvas.zoneStep < GameCanvas.trackLengths[GameCanvas.currentZone]) {
                this.stepPath(GameCanvas.zoneStep);
                GameCanvas.zoneStep++;
            }
            // After a batch, the camera is refocused on this object.
            GameCanvas.setFocus(this, true);
        } else if (GameCanvas.zoneStep < GameCanvas.trackLengths[GameCanvas.currentZone]) {
            this.stepPath(GameCanvas.zoneStep);
            GameCanvas.zoneStep++;
        }
        if (GameCanvas.zoneStep < GameCanvas.trackLengths[GameCanvas.currentZone]) return;
        this.setFlag(8, true);
        GameCanvas.animating = false;
        GameCanvas.zoneBatchMode = false;
        this.velocityY = 0;
        this.velocityX = 0;
        GameObject next = this.getChild(1);
        if (next != null) {
            next.activate();
            this.setFlag(8, true);
        }
    }

    // Each path record is 10 bytes: step (0), action (2), x (5), y (7), flags (9).
    private void stepPath(int stepIndex) {
        // Plays one step of the current track for every member. The camera follows this object,
        // action 1 keeps a pan running and action 0 stops it. Records are scanned from each
        // member's pathRecord. The record whose step equals stepIndex supplies flags, action and
        // position. Records whose successor's step has already been reached are skipped. Between
        // two records the member moves by the per-step share of the distance.
        if (GameCanvas.focusSprite == null) {
            GameCanvas.setFocus(this, true);
        } else if (!GameCanvas.focusSprite.equals(this)) {
            GameCanvas.setFocus(this, true);
        }
        if (this.getAction() == 1) {
            if (!GameCanvas.panRunning) {
                GameCanvas.startPan(1);
            }
        } else if (this.getAction() == 0) {
            GameCanvas.stopPan();
        }
        for (int i = 0; i < GameCanvas.trackMemberCounts[GameCanvas.currentZone]; ++i) {
            GameObject member;
            if ((member = GameCanvas.findSprite(GameCanvas.trackMembers[GameCanvas.currentZone][i])).type == -1 || member.type == 4) {
                member = GameCanvas.player;
            }
            if (member == null) continue;
            // Members of kind 0 get an extra animation frame on each step here.
            if (member != null && member.type == 0) {
                member.advanceFrame();
            }
            byte[] path = GameCanvas.trackPaths[GameCanvas.currentZone][i];
            // Records are 10 bytes each, so a 40-byte path holds 4 records.
            int recordCount = path.length / 10;
            while (true) {
                int record = member.pathRecord * 10;
                // On an exact match, bit 0 of the record's flag byte sets flag 1 and bit 1 sets
                // flag 16, then action, position and ground line are applied; control still falls
                // through to the interpolation toward the next record.
                if (stepIndex == GameCanvas.readShort(path, record + 0)) {
                    byte recordFlags = GameCanvas.readByte(path, record + 9);
                    member.setFlag(1, (recordFlags & 1) != 0);
                    member.setFlag(16, (recordFlags & 2) != 0);
                    member.setAction(GameCanvas.readShort(path, record + 2), true, true);
                    member.posX = GameCanvas.readShort(path, record + 5);
                    member.posY = GameCanvas.readShort(path, record + 7);
                    member.groundY = member.posY;
                } else if (stepIndex <= GameCanvas.readShort(path, path.length - 10 + 0)
                        && (stepIndex <= GameCanvas.readShort(path, record + 0) || stepIndex >= GameCanvas.readShort(path, record + 0 + 10))) {
                    // If stepIndex has reached the next record's step, the member moves on and
                    // tests again; otherwise stepIndex lies before the current record, and the
                    // member waits.
                    if (stepIndex >= GameCanvas.readShort(path, record + 0 + 10)) {
                        member.pathRecord++;
                        continue;
                    }
                    break;
                }
                // Per-step delta is the distance to the next record divided by the step gap, using
                // integer division. For example, x 100 at step 10 and x 135 at step 20 give 3 per
                // step, so x is 103 after step 10 and 130 after step 19, and the exact record at
                // step 20 sets 135.
                if (member.pathRecord < recordCount - 1) {
                    short nextX = GameCanvas.readShort(path, record + 5 + 10);
                    short nextY = GameCanvas.readShort(path, record + 7 + 10);
                    int span = GameCanvas.readShort(path, record + 0 + 10) - GameCanvas.readShort(path, record + 0);
                    short currentX = GameCanvas.readShort(path, record + 5);
                    short currentY = GameCanvas.readShort(path, record + 7);
                    int deltaX = (nextX - currentX) / span;
                    int deltaY = (nextY - currentY) / span;
                    member.posX += deltaX;
                    member.posY += deltaY;
                    // groundY takes the record's y, not the interpolated value, so between records
                    // posY drifts away from groundY by the interpolated amount.
                    member.groundY = currentY;
                    // Only the event object itself records the step as its velocity.
                    if (member == this) {
                        this.velocityX = deltaX;
                        this.velocityY = deltaY;
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts a kind 1 script event unless a script is already paging. It wakes itself, turns on
     * autoPaging, resets stepIndex and selects the script whose id equals typeId;
     * continueOwnScript then runs it on each tick.
     */
    private void startOwnScript() {
        if (GameCanvas.autoPaging) return;
        this.setFlag(8, false);
        GameCanvas.autoPaging = true;
        GameCanvas.stepIndex = 0;
        for (int i = 0; i < GameCanvas.scriptIds.length; ++i) {
            if (GameCanvas.scriptIds[i] != this.typeId) continue;
            GameCanvas.scriptIndex = i;
            break;
        }
        // A negative scriptIndex means there is no script to start.
        if (GameCanvas.scriptIndex < 0) return;
        GameCanvas.startScript(GameCanvas.scriptIndex, this.typeId);
    }

    /**
     * Runs the active script for one tick. While autoPaging stays on, the event keeps waiting.
     * Once it turns off, the object in params[0] is activated and the event frees itself and goes
     * back to sleep. With no params[0] object the player is chosen, and the player is not
     * activated, so the chain simply ends.
     */
    private void continueOwnScript() {
        GameCanvas.runScript();
        if (GameCanvas.autoPaging) return;
        GameObject next = this.getChild(0);
        if (next == null) {
            next = GameCanvas.player;
        }
        if (next == null) {
            return;
        }
        if (next != GameCanvas.player) {
            next.activate();
        }
        this.occupiedBy = -1;
        this.setFlag(8, true);
    }

    /**
     * Starts the script registered for another object's id. This object sleeps, the object with
     * sourceId is activated and recorded in occupiedBy, and paging is turned on before startScript
     * is called with this object's typeId. findSprite must return an object for sourceId, since
     * its index is read.
     */
    public final void startScriptOf(int sourceId) {
        this.setFlag(8, true);
        for (int i = 0; i < GameCanvas.scriptIds.length; ++i) {
            if (GameCanvas.scriptIds[i] != sourceId) continue;
            GameCanvas.scriptIndex = i;
            break;
        }
        GameObject source = GameCanvas.findSprite(sourceId);
        source.activate();
        GameCanvas.autoPaging = true;
        GameCanvas.stepIndex = 0;
        this.occupiedBy = source.index;
        if (GameCanvas.scriptIndex < 0) return;
        GameCanvas.startScript(GameCanvas.scriptIndex, this.typeId);
    }

    /**
     * World rectangle of triggerArea, anchored at posX and groundY rather than posY, so a raised
     * object keeps its trigger on its ground line; the result is the shared triggerBoxBuffer.
     */
    private short[] triggerBox() {
        this.triggerBoxBuffer[0] = (short) (this.triggerArea[0] + this.posX);
        this.triggerBoxBuffer[1] = (short) (this.triggerArea[1] + this.groundY);
        this.triggerBoxBuffer[2] = (short) (this.triggerArea[2] + this.posX);
        this.triggerBoxBuffer[3] = (short) (this.triggerArea[3] + this.groundY);
        return this.triggerBoxBuffer;
    }

    /**
     * World rectangle of the current frame's body box, anchored at posX and posY and using
     * mirrored edges while flag 1 is set; the result is the shared bodyBoxBuffer.
     */
    private short[] facingBodyBox() {
        boolean flipped = this.hasFlag(1);
        this.bodyBoxBuffer[0] = (short) (this.getBodyEdge(0, flipped) + this.posX);
        this.bodyBoxBuffer[1] = (short) (this.getBodyEdge(1, flipped) + this.posY);
        this.bodyBoxBuffer[2] = (short) (this.getBodyEdge(2, flipped) + this.posX);
        this.bodyBoxBuffer[3] = (short) (this.getBodyEdge(3, flipped) + this.posY);
        return this.bodyBoxBuffer;
    }

    /**
     * Tests two left, top, right, bottom rectangles with the base class's canHit. The arrays must
     * belong to different objects' buffers; otherwise the second box call would overwrite the
     * first before the test.
     */
    private boolean overlaps(short[] first, short[] second) {
        return this.canHit(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Tile value on layer 2 at a world point. isBlocked treats 0 as solid, and landing in
     * updateTick requires -1; sortByDepth selects the fourth argument passed to getTileAt.
     */
    private static int collisionTile(int x, int y) {
        if (GameCanvas.sortByDepth) {
            return GameCanvas.getTileAt(x, y, 2, true, false);
        }
        return GameCanvas.getTileAt(x, y, 2, false, false);
    }

    /**
     * Copies position and home from source. params and triggerArea are shared by reference, not
     * copied, so later writes to either array show on both objects.
     */
    public final void copyStateFrom(GameObject source) {
        this.posX = source.posX;
        this.groundY = source.groundY;
        this.posY = source.posY;
        this.homeX = source.homeX;
        this.homeY = source.homeY;
        this.homeGroundY = source.homeGroundY;
        this.params = source.params;
        this.triggerArea = source.triggerArea;
    }

    /**
     * Changes the action through the base class, then loads the new action's motion from the
     * renderer. In sortByDepth mode bit 0 of facing is ORed in, so action 4 with an odd facing
     * becomes 5, and motion is loaded only when facing is non-zero. An unforced call returns
     * without loading motion when getAction() then equals the requested action.
     */
    public final void setAction(int action, boolean force) {
        if (GameCanvas.sortByDepth) {
            if ((this.facing & 1) != 0) {
                action |= 1;
            }
            super.setAction(action, force, true);
            if (!force && this.getAction() == action || this.facing == 0) {
                return;
            }
        } else {
            super.setAction(action, force, true);
            if (!force && this.getAction() == action) {
                return;
            }
        }
        this.applyActionMotion();
    }

    /**
     * Same as setAction, but passes loop to the base class instead of always looping.
     */
    public final void setActionFull(int action, boolean force, boolean loop) {
        if (GameCanvas.sortByDepth) {
            if ((this.facing & 1) != 0) {
                action |= 1;
            }
            super.setAction(action, force, loop);
            if (!force && this.getAction() == action || this.facing == 0) {
                return;
            }
        } else {
            super.setAction(action, force, loop);
            if (!force && this.getAction() == action) {
                return;
            }
        }
        this.applyActionMotion();
    }

    // Each action has 5 bytes of motion data: mask, velocityX, velocityY, fallSpeed, fallAccel.
    private void applyActionMotion() {
        // The mask byte picks which of the four values replace the current ones; the others keep
        // their values. For example, action 3 reads bytes 15 to 19, and a mask of 5 sets only
        // velocityX and fallSpeed. A loaded velocityX is negated while flag 1 is set, so the same
        // data moves a mirrored object the other way.
        byte[] motion = this.renderer.actionMotion;
        int base = this.getAction() * 5;
        byte mask = motion[0 + base];
        if ((mask & 1) != 0) {
            this.velocityX = motion[1 + base];
            if (this.hasFlag(1)) {
                this.velocityX = -this.velocityX;
            }
        }
        if ((mask & 2) != 0) {
            this.velocityY = motion[2 + base];
        }
        if ((mask & 4) != 0) {
            this.fallSpeed = motion[3 + base];
        }
        if ((mask & 8) != 0) {
            this.fallAccel = motion[4 + base];
        }
        if (!GameCanvas.sortByDepth && (this.facing & 0) != 0) {
            if ((mask & 2) != 0) {
                this.velocityY = -this.velocityY;
            }
            if ((mask & 8) != 0) {
                this.fallAccel = -this.fallAccel;
            }
        }
    }

    /**
     * Returns the object whose sprite index is stored in params[slot], or null when params is
     * missing, the slot lies past its end, or the stored index is negative (spawn fills the slots
     * with -1).
     */
    private GameObject getChild(int slot) {
        if (this.params != null && slot < this.params.length) {
            short spriteIndex = this.params[slot];
            if (spriteIndex >= 0) {
                return GameCanvas.sprites[spriteIndex];
            }
            return null;
        }
        return null;
    }

    /**
     * Applies one tick of motion with collision. The candidate position is posX plus velocityX and
     * accelX, and groundY plus velocityY and dragX. When that candidate is blocked, the x and y
     * steps are zeroed or replaced by a sidestep. Then accelX accumulates into velocityX and
     * fallAccel into fallSpeed; posX and groundY move by the accepted steps, and posY moves by the
     * accepted y step plus fallSpeed.
     */
    public final void updatePosition() {
        int moveX = this.velocityX;
        int fallSpeedBefore = this.fallSpeed;
        int moveY = this.velocityY;
        int pushX = this.accelX;
        int pushY = this.dragX;
        int accelStep = this.fallAccel;
        int nextX = this.posX + moveX + pushX;
        int nextY = this.groundY + moveY + pushY;
        // keep roaming objects inside their home area
        if ((this.renderer.attributes & 4) != 0
                && (this.roamArea[0] != this.roamArea[1] || this.roamArea[2] != this.roamArea[3]
                        || this.roamArea[1] != this.roamArea[2] || this.roamArea[0] != 0)
                && this.type == 10 && !this.overlaps(GameCanvas.player.getBodyBounds(false), this.getHitBounds(false))) {
            // The limit applies only to kind 10 with renderer attribute bit 4, is off when all
            // four roamArea values are 0, and is also off while the player's body touches this hit
            // box. Leaving the range stops motion on that axis instead of pushing back: with homeX
            // 100 and limits -20 to 20, a candidate x of 125 zeroes moveX and accelX for this
            // tick.
            if (nextX < this.roamArea[0] + this.homeX) {
                pushX = 0;
                moveX = 0;
            } else if (nextX > this.roamArea[2] + this.homeX) {
                pushX = 0;
                moveX = 0;
            }
            // On the y axis, leaving the range also drops this tick's fallAccel.
            if (nextY < this.roamArea[1] + this.homeGroundY) {
                accelStep = 0;
                moveY = 0;
            } else if (nextY > this.roamArea[3] + this.homeGroundY) {
                accelStep = 0;
                moveY = 0;
            }
        }
        // Kinds 6, 32, 33 and 36 skip the tile and sprite tests; the only check they face is the
        // map-bounds check further down.
        boolean blocked = false;
        if (this.type != 6 && this.type != 32 && this.type != 33 && this.type != 36) {
            // All three tests must pass: no solid tile under the body edges, no overlap with
            // another solid visible sprite, and the body lying fully inside the map.
            if (!this.isBlocked(nextX, nextY) && !this.overlapsOther(nextX, nextY) && !this.isOutOfBounds(nextX, nextY)) {
                blocked = false;
            } else if (GameCanvas.selectedActor != null) {
                if (GameCanvas.selectedActor.typeId != this.typeId) {
                    // try to slide around the obstacle
                    if (this.getAction() == 4) {
                        // Action 4 probes sideways by 6 pixels, with diagonal probes at y -6;
                        // actions 5, 6 and 7 use diagonals at y +6, x -6 and x +6, and 6 and 7
                        // sidestep along y. When both sides have an opening, the nearer one wins,
                        // and ties go to +6. The object then sidesteps 6 pixels instead of making
                        // its normal move, provided that cell is clear; no opening on either side
                        // marks the move as blocked.
                        if (this.findFreeCell(9, -6, -6, 0) != -1 && this.findFreeCell(9, 6, -6, 0) != -1) {
                            if (this.findFreeCell(9, -6, -6, 0) < this.findFreeCell(9, 6, -6, 0)) {
                                if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                                    moveX = -6;
                                    moveY = 0;
                                }
                            } else if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                                moveX = 6;
                                moveY = 0;
                            }
                        } else if (this.findFreeCell(9, -6, -6, 0) != -1) {
                            if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                                moveX = -6;
                                moveY = 0;
                            }
                        } else if (this.findFreeCell(9, 6, -6, 0) != -1) {
                            if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                                moveX = 6;
                                moveY = 0;
                            }
                        } else {
                            blocked = true;
                        }
                    } else if (this.getAction() == 5) {
                        if (this.findFreeCell(9, -6, 6, 1) != -1 && this.findFreeCell(9, 6, 6, 1) != -1) {
                            if (this.findFreeCell(9, -6, 6, 1) < this.findFreeCell(9, 6, 6, 1)) {
                                if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                                    moveX = -6;
                                    moveY = 0;
                                }
                            } else if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                                moveX = 6;
                                moveY = 0;
                            }
                        } else if (this.findFreeCell(9, -6, 6, 1) != -1) {
                            if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                                moveX = -6;
                                moveY = 0;
                            }
                        } else if (this.findFreeCell(9, 6, 6, 1) != -1) {
                            if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                                moveX = 6;
                                moveY = 0;
                            }
                        } else {
                            blocked = true;
                        }
                    } else if (this.getAction() == 6) {
                        if (this.findFreeCell(9, -6, -6, 2) != -1 && this.findFreeCell(9, -6, 6, 2) != -1) {
                            if (this.findFreeCell(9, -6, -6, 2) < this.findFreeCell(9, -6, 6, 2)) {
                                if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                                    moveX = 0;
                                    moveY = -6;
                                }
                            } else if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                                moveX = 0;
                                moveY = 6;
                            }
                        } else if (this.findFreeCell(9, -6, -6, 2) != -1) {
                            if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                                moveX = 0;
                                moveY = -6;
                            }
                        } else if (this.findFreeCell(9, -6, 6, 2) != -1) {
                            if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                                moveX = 0;
                                moveY = 6;
                            }
                        } else {
                            blocked = true;
                        }
                    } else if (this.getAction() == 7) {
                        if (this.findFreeCell(9, 6, -6, 3) != -1 && this.findFreeCell(9, 6, 6, 3) != -1) {
                            if (this.findFreeCell(9, 6, -6, 3) < this.findFreeCell(9, 6, 6, 3)) {
                                if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                                    moveX = 0;
                                    moveY = -6;
                                }
                            } else if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                                moveX = 0;
                                moveY = 6;
                            }
                        } else if (this.findFreeCell(9, 6, -6, 3) != -1) {
                            if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                                moveX = 0;
                                moveY = -6;
                            }
                        } else if (this.findFreeCell(9, 6, 6, 3) != -1) {
                            if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                                moveX = 0;
                                moveY = 6;
                            }
                        } else {
                            blocked = true;
                        }
                    }
                }
            } else if (this.type != 24) {
                // With no selected actor, every kind except 24 slides by the same rules as above.
                if (this.getAction() == 4) {
                    if (this.findFreeCell(9, -6, -6, 0) != -1 && this.findFreeCell(9, 6, -6, 0) != -1) {
                        if (this.findFreeCell(9, -6, -6, 0) < this.findFreeCell(9, 6, -6, 0)) {
                            if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                                moveX = -6;
                                moveY = 0;
                            }
                        } else if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                            moveX = 6;
                            moveY = 0;
                        }
                    } else if (this.findFreeCell(9, -6, -6, 0) != -1) {
                        if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                            moveX = -6;
                            moveY = 0;
                        }
                    } else if (this.findFreeCell(9, 6, -6, 0) != -1) {
                        if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                            moveX = 6;
                            moveY = 0;
                        }
                    } else {
                        blocked = true;
                    }
                } else if (this.getAction() == 5) {
                    if (this.findFreeCell(9, -6, 6, 1) != -1 && this.findFreeCell(9, 6, 6, 1) != -1) {
                        if (this.findFreeCell(9, -6, 6, 1) < this.findFreeCell(9, 6, 6, 1)) {
                            if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                                moveX = -6;
                                moveY = 0;
                            }
                        } else if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                            moveX = 6;
                            moveY = 0;
                        }
                    } else if (this.findFreeCell(9, -6, 6, 1) != -1) {
                        if (!this.isBlocked(this.posX - 6, this.posY) && !this.overlapsOther(this.posX - 6, this.posY) && !this.isOutOfBounds(this.posX - 6, this.posY)) {
                            moveX = -6;
                            moveY = 0;
                        }
                    } else if (this.findFreeCell(9, 6, 6, 1) != -1) {
                        if (!this.isBlocked(this.posX + 6, this.posY) && !this.overlapsOther(this.posX + 6, this.posY) && !this.isOutOfBounds(this.posX + 6, this.posY)) {
                            moveX = 6;
                            moveY = 0;
                        }
                    } else {
                        blocked = true;
                    }
                } else if (this.getAction() == 6) {
                    if (this.findFreeCell(9, -6, -6, 2) != -1 && this.findFreeCell(9, -6, 6, 2) != -1) {
                        if (this.findFreeCell(9, -6, -6, 2) < this.findFreeCell(9, -6, 6, 2)) {
                            if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                                moveX = 0;
                                moveY = -6;
                            }
                        } else if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                            moveX = 0;
                            moveY = 6;
                        }
                    } else if (this.findFreeCell(9, -6, -6, 2) != -1) {
                        if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                            moveX = 0;
                            moveY = -6;
                        }
                    } else if (this.findFreeCell(9, -6, 6, 2) != -1) {
                        if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                            moveX = 0;
                            moveY = 6;
                        }
                    } else {
                        blocked = true;
                    }
                } else if (this.getAction() == 7) {
                    if (this.findFreeCell(9, 6, -6, 3) != -1 && this.findFreeCell(9, 6, 6, 3) != -1) {
                        if (this.findFreeCell(9, 6, -6, 3) < this.findFreeCell(9, 6, 6, 3)) {
                            if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                                moveX = 0;
                                moveY = -6;
                            }
                        } else if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                            moveX = 0;
                            moveY = 6;
                        }
                    } else if (this.findFreeCell(9, 6, -6, 3) != -1) {
                        if (!this.isBlocked(this.posX, this.posY - 6) && !this.overlapsOther(this.posX, this.posY - 6) && !this.isOutOfBounds(this.posX, this.posY - 6)) {
                            moveX = 0;
                            moveY = -6;
                        }
                    } else if (this.findFreeCell(9, 6, 6, 3) != -1) {
                        if (!this.isBlocked(this.posX, this.posY + 6) && !this.overlapsOther(this.posX, this.posY + 6) && !this.isOutOfBounds(this.posX, this.posY + 6)) {
                            moveX = 0;
                            moveY = 6;
                        }
                    } else {
                        blocked = true;
                    }
                }
            } else if (!this.isBlocked(nextX, nextY) && !this.isOutOfBounds(nextX, nextY)) {
                // Kind 24 ignores other sprites and is stopped only by solid tiles or the map
                // edge.
                blocked = false;
            } else {
                blocked = true;
            }
        }
        // A blocked move zeroes this tick's x step, its accelX contribution and the y step;
        // fallSpeed still applies, so a raised object keeps falling.
        if (blocked) {
            if (GameCanvas.selectedActor != null) {
                if (GameCanvas.selectedActor.typeId != this.typeId) {
                    if (moveX != 0 || pushX != 0) {
                        pushX = 0;
                        moveX = 0;
                    }
                    if (moveY != 0 || pushY != 0) {
                        moveY = 0;
                    }
                }
            } else {
                if (moveX != 0 || pushX != 0) {
                    pushX = 0;
                    moveX = 0;
                }
                if (moveY != 0 || pushY != 0) {
                    moveY = 0;
                }
            }
        } else if ((this.type == 6 || this.type == 32 || this.type == 33 || this.type == 36) && this.isOutOfBounds(nextX, nextY)) {
            // Kinds that skip the collision tests are still stopped at the map edge by the same
            // zeroing.
            if (GameCanvas.selectedActor != null) {
                if (GameCanvas.selectedActor.typeId != this.typeId) {
                    if (moveX != 0 || pushX != 0) {
                        pushX = 0;
                        moveX = 0;
                    }
                    if (moveY != 0 || pushY != 0) {
                        moveY = 0;
                    }
                }
            } else {
                if (moveX != 0 || pushX != 0) {
                    pushX = 0;
                    moveX = 0;
                }
                if (moveY != 0 || pushY != 0) {
                    moveY = 0;
                }
            }
        }
        // accelX is added to velocityX, so it speeds the object up over later ticks rather than
        // moving it on this one.
        this.velocityX += pushX;
        this.posX += moveX;
        this.fallSpeed += accelStep;
        // posY moves by fallSpeed plus the y step while groundY moves by the y step only, so
        // fallSpeed alone changes the height above the ground line.
        this.posY += this.fallSpeed + moveY;
        this.groundY += moveY;
        // land on the ground line while falling
        if (this.posY >= this.groundY && fallSpeedBefore > 0) {
            // Only an object already moving down before this tick lands. For example, groundY 200,
            // posY 195 and fallSpeed 8 put posY at 203, which is snapped back to 200.
            this.posY = this.groundY;
        }
    }

    // Even steps probe straight ahead, odd steps probe diagonally; returns the first free diagonal step.
    private int findFreeCell(int maxSteps, int stepX, int stepY, int heading) {
        // Heading 0 or 1 walks sideways along x by stepX, and heading 2 or 3 walks along y by
        // stepY. With maxSteps 9 and a step of 6, even steps 0 to 8 probe sideways at 6, 12, 18,
        // 24 and 30 pixels, and odd steps 1 to 7 probe the diagonal at 6 to 24. A solid sideways
        // probe ends the search with -1, so an opening behind a wall is never reported; a smaller
        // result means a nearer opening.
        switch (heading) {
            case 0:
            case 1:
                for (int step = 0; step < maxSteps; step++) {
                    if (step % 2 == 0) {
                        if (this.isBlocked(this.posX + (step / 2 + 1) * stepX, this.posY)
                                || this.overlapsOther(this.posX + (step / 2 + 1) * stepX, this.posY)
                                || this.isOutOfBounds(this.posX + (step / 2 + 1) * stepX, this.posY)) {
                            return -1;
                        }
                    } else if (!this.isBlocked(this.posX + (step / 2 + 1) * stepX, this.posY + (step / 2 + 1) * stepY)
                            && !this.overlapsOther(this.posX + (step / 2 + 1) * stepX, this.posY + (step / 2 + 1) * stepY)
                            && !this.isOutOfBounds(this.posX + (step / 2 + 1) * stepX, this.posY + (step / 2 + 1) * stepY)) {
                        return step;
                    }
                }
                break;
            case 2:
            case 3:
                for (int step = 0; step < maxSteps; step++) {
                    if (step % 2 == 0) {
                        if (this.isBlocked(this.posX, this.posY + (step / 2 + 1) * stepY)
                                || this.overlapsOther(this.posX, this.posY + (step / 2 + 1) * stepY)
                                || this.isOutOfBounds(this.posX, this.posY + (step / 2 + 1) * stepY)) {
                            return -1;
                        }
                    } else if (!this.isBlocked(this.posX + (step / 2 + 1) * stepX, this.posY + (step / 2 + 1) * stepY)
                            && !this.overlapsOther(this.posX + (step / 2 + 1) * stepX, this.posY + (step / 2 + 1) * stepY)
                            && !this.isOutOfBounds(this.posX + (step / 2 + 1) * stepX, this.posY + (step / 2 + 1) * stepY)) {
                        return step;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Samples four tiles for the current frame's unmirrored body box: the left and right edges on
     * the row of testY, and the top and bottom edges in the column of testX. Any sample equal to 0
     * blocks the position.
     */
    private boolean isBlocked(int testX, int testY) {
        boolean blocked = false;
        int left = GameObject.collisionTile(testX + this.renderer.bodyBoxes[this.getFrame()][0], testY);
        int right = GameObject.collisionTile(testX + this.renderer.bodyBoxes[this.getFrame()][2], testY);
        int top = GameObject.collisionTile(testX, testY + this.renderer.bodyBoxes[this.getFrame()][1]);
        int bottom = GameObject.collisionTile(testX, testY + this.renderer.bodyBoxes[this.getFrame()][3]);
        if (left == 0 || right == 0 || top == 0 || bottom == 0) {
            blocked = true;
        }
        return blocked;
    }

    /**
     * Tests the body box at a candidate position against every visible sprite, and only for
     * renderers with attribute bit 2. The object is moved to the candidate so that facingBodyBox
     * reflects it, then posX, posY and groundY are restored. No hit counts while this object has
     * flag 8, 16 or 4, against kinds 13 and 10, against a negative index, or when both renderers
     * have attribute bit 4.
     */
    private boolean overlapsOther(int testX, int testY) {
        boolean hit = false;
        int savedX = this.posX;
        int savedY = this.posY;
        int savedGroundY = this.groundY;
        if ((this.renderer.attributes & 2) != 0) {
            this.posX = testX;
            this.posY = testY;
            for (int i = 0; i < GameCanvas.visibleCount; ++i) {
                GameObject other;
                if ((other = GameCanvas.visibleSprites[i]) != this && other.index > -1 && !this.hasFlag(8)
                        && ((this.renderer.attributes & 4) == 0 || (other.renderer.attributes & 4) == 0)
                        && this.overlaps(this.facingBodyBox(), other.facingBodyBox()) && !this.hasFlag(16) && !this.hasFlag(4)
                        && other.type != 13 && other.type != 10) {
                    hit = true;
                }
            }
            this.posX = savedX;
            this.posY = savedY;
            this.groundY = savedGroundY;
        }
        return hit;
    }

    /**
     * True unless all four body edges lie strictly inside the map, so an edge at 0, or at exactly
     * mapPixelWidth or mapPixelHeight, counts as outside. For example, a left body offset of -8 at
     * testX 8 gives an edge at 0 and fails.
     */
    private boolean isOutOfBounds(int testX, int testY) {
        int left = testX + this.renderer.bodyBoxes[this.getFrame()][0];
        int right = testX + this.renderer.bodyBoxes[this.getFrame()][2];
        int top = testY + this.renderer.bodyBoxes[this.getFrame()][1];
        int bottom = testY + this.renderer.bodyBoxes[this.getFrame()][3];
        boolean outside;
        if (left > 0 && left < GameCanvas.mapPixelWidth && top > 0 && top < GameCanvas.mapPixelHeight
                && right > 0 && right < GameCanvas.mapPixelWidth && bottom > 0 && bottom < GameCanvas.mapPixelHeight) {
            outside = false;
        } else {
            outside = true;
        }
        return outside;
    }

    /**
     * Moves gameObject onto the player, setting both its posY and groundY to the player's posY,
     * then reports whether its body box is clear of visible sprites other than kind 6 or those
     * with flag 16 or 4. The move is kept whatever the result, and renderers without attribute bit
     * 2 always count as clear.
     */
    private boolean canPlaceAt(GameObject gameObject) {
        gameObject.posX = GameCanvas.player.posX;
        gameObject.posY = GameCanvas.player.posY;
        gameObject.groundY = GameCanvas.player.posY;
        boolean free = true;
        if ((gameObject.renderer.attributes & 2) != 0) {
            for (int i = 0; i < GameCanvas.visibleCount; ++i) {
                GameObject visibleSprite = GameCanvas.visibleSprites[i];
                if (visibleSprite.type == 6) continue;
                if (!this.overlaps(gameObject.facingBodyBox(), visibleSprite.facingBodyBox())) continue;
                if (visibleSprite.hasFlag(16)) continue;
                if (visibleSprite.hasFlag(4)) continue;
                free = false;
            }
        }
        return free;
    }

    /**
     * Kind-specific setup after loading. Kinds 4, 32, 24, 6 and 20 to 23, and any kind accepted by
     * isSpeakerKind, get a hidden companion effect sprite of kind 5, except while nextState is 24.
     * Kinds 4, 32 and 24 also become GameCanvas.player, so the last one set up wins.
     */
    public final void setUpKind() {
        switch (this.type) {
            case 4:
            case 32: {
                if (GameCanvas.nextState != 24) {
                    this.effect = GameCanvas.createSprite(5, 0, false);
                    this.effect.setFlag(16, true);
                }
                GameCanvas.player = this;
                break;
            }
            case 6:
            case 20:
            case 21:
            case 22:
            case 23: {
                if (GameCanvas.nextState != 24) {
                    this.effect = GameCanvas.createSprite(5, 0, false);
                    this.effect.setFlag(16, true);
                }
                break;
            }
            case 24: {
                if (GameCanvas.nextState != 24) {
                    this.effect = GameCanvas.createSprite(5, 0, false);
                    this.effect.setFlag(16, true);
                }
                GameCanvas.player = this;
                break;
            }
            default:
                break;
        }
        if (GameCanvas.isSpeakerKind(this.type) && GameCanvas.nextState != 24) {
            this.effect = GameCanvas.createSprite(5, 0, false);
            this.effect.setFlag(16, true);
        }
    }

    /**
     * Starts an object as the next link of an event chain. Mask 92 clears flags 4, 8, 16 and 64,
     * so the object wakes and reappears; kinds 0 to 3 also begin their event at once, and other
     * kinds resume their updateTick behaviour.
     */
    private void activate() {
        this.setFlag(92, false);
        switch (this.type) {
            case 0: {
                this.startPath();
                return;
            }
            case 1: {
                this.startOwnScript();
                return;
            }
            case 2: {
                this.activateTrigger();
                return;
            }
            case 3: {
                this.showChoice();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Makes sure a sprite of kind playerForm exists and its images are loaded; one created while
     * flying is put to sleep and hidden. Outside flight busy is set, and the battle sprite type is
     * set to playerForm either way.
     */
    public static void loadPlayerForm() {
        if (GameCanvas.findSpriteByType(GameCanvas.playerForm) == null) {
            GameCanvas.createSprite(GameCanvas.playerForm, 0, true);
            GameCanvas.loadAnimationImages(GameCanvas.playerForm, false);
            if (GameCanvas.flying) {
                GameCanvas.findSpriteByType(GameCanvas.playerForm).setFlag(8, true);
                GameCanvas.findSpriteByType(GameCanvas.playerForm).setFlag(16, true);
            }
        } else {
            GameCanvas.loadAnimationImages(GameCanvas.playerForm, false);
        }
        if (!GameCanvas.flying) {
            GameCanvas.busy = true;
        }
        GameCanvas.setBattleSpriteType(GameCanvas.playerForm);
    }

    /**
     * Per-tick behaviour. After the global early exits it runs the return timer for hidden kind-10
     * objects, skips objects with flag 16 or 64, and advances animation unless flag 128 is set or
     * the object is flashing. Sleeping objects stop there. The rest dispatch on kind: event kinds
     * 0 to 3, key-driven walking kinds, kinds 32 to 36 that act only in battleMode, kind 13, kind
     * 7 through handleEgg, kind 10 through handleAiBehavior and, by default, speaker kinds.
     */
    public final void updateTick() {
        if (GameCanvas.detailMode == 19) {
            return;
        }
        if (GameCanvas.levelUpDone) {
            return;
        }
        if (GameCanvas.hidden) {
            return;
        }
        if (GameCanvas.cameraLocked && this.type != 1) {
            return;
        }
        // an idle hidden enemy returns home after a while
        if (GameCanvas.detailMode != 24 && !this.overlaps(this.triggerBox(), GameCanvas.player.triggerBox()) && this.hasFlag(16)
                && this.type == 10 && !this.hasFlag(8) && !GameCanvas.autoPaging && !GameCanvas.inSettings && !GameCanvas.dialogActive
                && !GameCanvas.animating && !this.flashing && !GameCanvas.eventRunning && !GameCanvas.screenBlack
                && GameCanvas.unitTimers[this.index]++ > 500) {
            // The unitTimers counter advances only on ticks where every other condition holds,
            // since it is the last test. It passes when its old value exceeds 500, on the 502nd
            // such tick, and the object is then moved home and shown again.
            this.posX = this.homeX;
            this.groundY = this.homeGroundY;
            this.posY = this.homeY;
            GameCanvas.unitTimers[this.index] = 0;
            this.setFlag(16, false);
        }
        // Flags 16 and 64 stop all behaviour, including animation.
        if (this.hasFlag(80)) {
            return;
        }
        if (!this.hasFlag(128) && !this.flashing) {
            this.advanceFrame();
        }
        // Sleeping objects keep animating but run no behaviour.
        if (this.hasFlag(8)) {
            return;
        }
        switch (this.type) {
            case 0: {
                this.advancePath();
                return;
            }
            case 1: {
                this.continueOwnScript();
                return;
            }
            case 2: {
                if (GameCanvas.animating) {
                    return;
                }
                this.checkTrigger();
                return;
            }
            case 3: {
                this.followChoice();
                return;
            }
            case 4:
            case 20:
            case 21:
            case 22:
            case 23: {
                // While the screen is black, effects whose animation has finished are hidden.
                if (GameCanvas.screenBlack) {
                    if (GameCanvas.player.effect.finished) {
                        GameCanvas.player.effect.setFlag(16, true);
                    }
                    if (this.effect.finished) {
                        this.effect.setFlag(16, true);
                    }
                }
                // Input is read only when no level-up, fire effect, banner, event, black screen,
                // script paging, settings, dialog, animation or flashing is in the way.
                if (!GameCanvas.levelUpDone && GameCanvas.fireEffect == null && !GameCanvas.bannerOpen && !GameCanvas.eventRunning
                        && !GameCanvas.screenBlack && !GameCanvas.autoPaging) {
                    if (!GameCanvas.inSettings && !GameCanvas.dialogActive && !GameCanvas.animating && !this.flashing) {
                        this.walkByKeys();
                        // Key 32768 starts flight, except on maps 2 and 7 or when already flying.
                        // While flags2[5] is 0, eventValues[0] must also lie between 24 and 32;
                        // otherwise a notice is shown instead.
                        if (GameCanvas.isKeyPressed(32768)) {
                            if (GameCanvas.flags2[5] == 0) {
                                if (GameCanvas.eventValues[0] >= 24 && GameCanvas.eventValues[0] <= 32) {
                                    if (!GameCanvas.flying && GameCanvas.mapIndex != 2 && GameCanvas.mapIndex != 7) {
                                        GameCanvas.flying = true;
                                        GameCanvas.inShop = true;
                                    }
                                } else {
                                    GameCanvas.showNotice("\u8bf7\u5728\u8d85\u7ea7\u5546\u5e97\u4e2d\u8d2d\u4e70\u98de\u9f99");
                                }
                            } else if (!GameCanvas.flying && GameCanvas.mapIndex != 2 && GameCanvas.mapIndex != 7) {
                                GameCanvas.flying = true;
                                GameCanvas.inShop = true;
                            }
                            GameCanvas.resetKeys();
                            return;
                        }
                        break;
                    }
                    return;
                }
                return;
            }
            case 6: {
                if (GameCanvas.screenBlack && this.effect.finished) {
                    this.effect.setFlag(16, true);
                }
                if (!GameCanvas.levelUpDone && GameCanvas.fireEffect == null && !GameCanvas.bannerOpen && !GameCanvas.eventRunning
                        && !GameCanvas.screenBlack && !GameCanvas.autoPaging) {
                    if (!GameCanvas.inSettings && !GameCanvas.dialogActive && !GameCanvas.animating && !this.flashing) {
                        this.walkByKeys();
                        if (GameCanvas.isKeyPressed(32768)) {
                            // Key 32768 lands only from flight and over a tile whose collision
                            // value is -1. A playerForm sprite is made from the player's state if
                            // none exists, asleep and hidden, and the last kind's images are
                            // unloaded unless that kind is 4. Landing then needs canPlaceAt to
                            // find its body clear; otherwise a banner is shown.
                            if (GameCanvas.flying) {
                                if (GameObject.collisionTile(this.posX, this.posY) == -1) {
                                    if (GameCanvas.findSpriteByType(GameCanvas.playerForm) == null) {
                                        GameObject mount = GameCanvas.createSprite(GameCanvas.playerForm, this.getAction(), true);
                                        mount.copyStateFrom(GameCanvas.player);
                                        mount.setFlag(8, true);
                                        mount.setFlag(16, true);
                                        if (GameCanvas.lastType != 4) {
                                            GameCanvas.unloadAnimationImages(GameCanvas.lastType);
                                        }
                                    }
                                    if (this.canPlaceAt(GameCanvas.findSpriteByType(GameCanvas.playerForm))) {
                                        GameCanvas.flying = false;
                                        GameCanvas.inShop = true;
                                    } else {
                                        GameCanvas.showBanner("\u8be5\u5730\u70b9\u65e0\u6cd5\u964d\u843d.");
                                    }
                                } else {
                                    GameCanvas.showBanner("\u8be5\u5730\u70b9\u65e0\u6cd5\u964d\u843d.");
                                }
                            }
                            GameCanvas.resetKeys();
                            return;
                        }
                        break;
                    }
                    return;
                }
                return;
            }
            case 7: {
                // The label is set only while the player's trigger box overlaps this object's
                // trigger box.
                if (this.overlaps(this.triggerBox(), GameCanvas.player.triggerBox())) {
                    this.label = "\u5ba0\u7269\u86cb";
                } else {
                    this.label = null;
                }
                this.handleEgg();
                return;
            }
            case 10: {
                if (!GameCanvas.eventRunning && !GameCanvas.screenBlack && !GameCanvas.autoPaging) {
                    if (!GameCanvas.dialogActive && !GameCanvas.animating) {
                        // A fire effect hitting this object acts only once, because battleWon
                        // blocks repeats. The effect is moved onto this object and set to action
                        // 8, this object is hidden, and params[0] is activated.
                        if (GameCanvas.fireEffect != null && this.overlaps(GameCanvas.fireEffect.getHitBounds(false), this.getBodyBounds(false))
                                && !GameCanvas.battleWon) {
                            GameCanvas.battleWon = true;
                            GameCanvas.fireEffect.copyStateFrom(this);
                            GameCanvas.fireEffect.setAction(8, true);
                            this.setFlag(16, true);
                            GameObject child = this.getChild(0);
                            child.activate();
                        }
                        this.handleAiBehavior();
                        return;
                    }
                    return;
                }
                return;
            }
            case 13: {
                // Kind 13 waits until its body touches the player's, then switches to action 1 and
                // starts flying.
                if (!this.selected) {
                    if (this.overlaps(this.facingBodyBox(), GameCanvas.player.facingBodyBox())) {
                        this.selected = true;
                        this.setAction(1, true);
                        return;
                    }
                    break;
                }
                // move toward a fixed screen position near the top
                int targetX = 212 - String.valueOf(GameCanvas.gold).length() * 100 / 10;
                this.facing = GameCanvas.directionToPoint(targetX, 16, this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY);
                // Directions 0 and 1 step 16 pixels on y and up to 8 toward the target on x;
                // directions 2 and 3 step 16 on x and up to 8 on y. The clamps snap coordinates
                // onto the target so arrival can be tested by exact equality below.
                switch (this.facing) {
                    case 0:
                        this.posY -= 16;
                        if (this.posX > targetX + GameCanvas.cameraX) {
                            this.posX -= 8;
                            if (this.posX < targetX + GameCanvas.cameraX) {
                                this.posX = targetX + GameCanvas.cameraX;
                            }
                        } else if (this.posX < targetX + GameCanvas.cameraX) {
                            this.posX += 8;
                            if (this.posX > targetX + GameCanvas.cameraX) {
                                this.posX = targetX + GameCanvas.cameraX;
                            }
                        }
                        if (this.posY < 16 + GameCanvas.cameraY) {
                            this.posY = 16 + GameCanvas.cameraY;
                        }
                        break;
                    case 1:
                        this.posY += 16;
                        if (this.posX > targetX + GameCanvas.cameraX) {
                            this.posX -= 8;
                            if (this.posX < targetX + GameCanvas.cameraX) {
                                this.posX = targetX + GameCanvas.cameraX;
                            }
                        } else if (this.posX < targetX + GameCanvas.cameraX) {
                            this.posX += 8;
                            if (this.posX > targetX + GameCanvas.cameraX) {
                                this.posX = targetX + GameCanvas.cameraX;
                            }
                        }
                        if (this.posY < 16 + GameCanvas.cameraY) {
                            this.posY = 16 + GameCanvas.cameraY;
                        }
                        break;
                    case 2:
                        this.posX -= 16;
                        if (this.posY > 16 + GameCanvas.cameraY) {
                            this.posY -= 8;
                            if (this.posY < 16 + GameCanvas.cameraY) {
                                this.posY = 16 + GameCanvas.cameraY;
                            }
                        } else if (this.posY < 16 + GameCanvas.cameraY) {
                            this.posY += 8;
                            if (this.posY > 16 + GameCanvas.cameraY) {
                                this.posY = 16 + GameCanvas.cameraY;
                            }
                        }
                        if (this.posX > targetX + GameCanvas.cameraX) {
                            this.posX = targetX + GameCanvas.cameraX;
                        }
                        break;
                    case 3:
                        this.posX += 16;
                        if (this.posY > 16 + GameCanvas.cameraY) {
                            this.posY -= 8;
                            if (this.posY < 16 + GameCanvas.cameraY) {
                                this.posY = 16 + GameCanvas.cameraY;
                            }
                        } else if (this.posY < 16 + GameCanvas.cameraY) {
                            this.posY += 8;
                            if (this.posY > 16 + GameCanvas.cameraY) {
                                this.posY = 16 + GameCanvas.cameraY;
                            }
                        }
                        if (this.posX > targetX + GameCanvas.cameraX) {
                            this.posX = targetX + GameCanvas.cameraX;
                        }
                        break;
                    default:
                        break;
                }
                // On arrival, goldTarget rises by 2 while flags2[4] is 1 and by 1 otherwise, the
                // status bar plays action 1, and the object is removed with flag 64.
                if (this.posX == targetX + GameCanvas.cameraX && this.posY == 16 + GameCanvas.cameraY) {
                    if (GameCanvas.flags2[4] == 1) {
                        GameCanvas.goldTarget += 2;
                    } else {
                        GameCanvas.goldTarget++;
                    }
                    GameCanvas.statusBar.setAction(1, true);
                    this.setFlag(64, true);
                    this.selected = false;
                    return;
                }
                break;
            }
            case 24: {
                if (GameCanvas.screenBlack) {
                    if (GameCanvas.player.effect.finished) {
                        GameCanvas.player.effect.setFlag(16, true);
                    }
                    if (this.effect.finished) {
                        this.effect.setFlag(16, true);
                    }
                }
                // Kind 24 moves before reading input, and its keys only switch it into action 2 or
                // 3; in action 3, holding key 1026 keeps it unchanged.
                this.updatePosition();
                if (!GameCanvas.levelUpDone && GameCanvas.fireEffect == null && !GameCanvas.bannerOpen && !GameCanvas.eventRunning
                        && !GameCanvas.screenBlack && !GameCanvas.autoPaging) {
                    if (!GameCanvas.inSettings && !GameCanvas.dialogActive && !GameCanvas.animating && !this.flashing) {
                        switch (this.getAction()) {
                            case 0:
                            case 1:
                                if (GameCanvas.isKeyHeld(1026)) {
                                    this.setAction(3, true);
                                    return;
                                }
                                if (GameCanvas.isKeyHeld(513)) {
                                    this.setAction(2, true);
                                    return;
                                }
                                break;
                            case 2:
                                if (GameCanvas.isKeyHeld(1026)) {
                                    this.setAction(3, true);
                                }
                                break;
                            case 3:
                                if (GameCanvas.isKeyHeld(1026)) {
                                    return;
                                }
                                if (GameCanvas.isKeyHeld(513)) {
                                    this.setAction(2, true);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 32: {
                if (GameCanvas.battleMode) {
                    if (GameCanvas.screenBlack && this.effect.finished) {
                        this.effect.setFlag(16, true);
                    }
                    // With hp gone, phase keeps counting from the last hit, and once it passes
                    // mapScrollY the battle ends with warpTo(8, -1, -1, -1).
                    if (GameCanvas.player.hp <= 0) {
                        GameCanvas.mapLayer = 0;
                        if (GameCanvas.phase >= 1) {
                            GameCanvas.phase++;
                            if (GameCanvas.phase > GameCanvas.mapScrollY && GameCanvas.battleMode) {
                                GameCanvas.warpTo(8, -1, -1, -1);
                                GameCanvas.battleMode = false;
                                GameCanvas.phase = 0;
                                return;
                            }
                        }
                        break;
                    }
                    // phase is the window after a hit. Kinds 33 and 34 deal contact damage only
                    // while it is 0 and then set it to 1; here it counts up each tick and returns
                    // to 0 after passing mapScrollY, and render blinks the player while it is
                    // non-zero.
                    if (GameCanvas.phase >= 1) {
                        GameCanvas.phase++;
                        if (GameCanvas.phase > GameCanvas.mapScrollY) {
                            GameCanvas.phase = 0;
                        }
                    }
                    // Keys 260, 2056, 513 and 1026 select actions 1 to 4, a held key matching the
                    // current action keeps it, and no key returns to action 0. The checks run in
                    // that fixed order, so from action 0 the first held key wins.
                    switch (this.getAction()) {
                        case 0:
                            if (GameCanvas.isKeyHeld(260)) {
                                this.setAction(1, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(2056)) {
                                this.setAction(2, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(513)) {
                                this.setAction(3, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(1026)) {
                                this.setAction(4, true);
                            }
                            break;
                        case 1:
                            if (GameCanvas.isKeyHeld(260)) {
                                break;
                            }
                            if (GameCanvas.isKeyHeld(2056)) {
                                this.setAction(2, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(513)) {
                                this.setAction(3, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(1026)) {
                                this.setAction(4, true);
                                break;
                            }
                            this.setAction(0, true);
                            break;
                        case 2:
                            if (GameCanvas.isKeyHeld(260)) {
                                this.setAction(1, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(2056)) {
                                break;
                            }
                            if (GameCanvas.isKeyHeld(513)) {
                                this.setAction(3, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(1026)) {
                                this.setAction(4, true);
                                break;
                            }
                            this.setAction(0, true);
                            break;
                        case 3:
                            if (GameCanvas.isKeyHeld(260)) {
                                this.setAction(1, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(2056)) {
                                this.setAction(2, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(513)) {
                                break;
                            }
                            if (GameCanvas.isKeyHeld(1026)) {
                                this.setAction(4, true);
                                break;
                            }
                            this.setAction(0, true);
                            break;
                        case 4:
                            if (GameCanvas.isKeyHeld(260)) {
                                this.setAction(1, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(2056)) {
                                this.setAction(2, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(513)) {
                                this.setAction(3, true);
                                break;
                            }
                            if (GameCanvas.isKeyHeld(1026)) {
                                break;
                            }
                            this.setAction(0, true);
                            break;
                        default:
                            break;
                    }
                    this.updatePosition();
                    // unitTimers doubles as this object's shot clock; with mapScrollX 10, a shot
                    // leaves on every tenth tick.
                    GameCanvas.unitTimers[this.index]++;
                    // fire a shot at a fixed interval
                    if (GameCanvas.unitTimers[this.index] % GameCanvas.mapScrollX == 0) {
                        // The shot is a kind 35 sprite placed 20 pixels above the player, with its
                        // ground line raised to match, and started in action 1.
                        GameObject shot = GameCanvas.createSprite(35, 0, true);
                        shot.copyStateFrom(this);
                        shot.posY = this.posY - 20;
                        shot.groundY = shot.posY;
                        shot.setAction(1, true);
                        return;
                    }
                }
                break;
            }
            case 33: {
                if (GameCanvas.battleMode) {
                    switch (this.getAction()) {
                        case 0:
                            // Contact with the player costs the player one hp only while phase is
                            // 0, which then opens the hit window.
                            if (this.overlaps(this.facingBodyBox(), GameCanvas.player.facingBodyBox()) && !this.hasFlag(16) && !this.hasFlag(4)
                                    && GameCanvas.phase == 0) {
                                GameCanvas.phase = 1;
                                GameCanvas.player.hp--;
                            }
                            // Each kind 35 shot whose hit box touches this body is moved onto this
                            // object and set to action 2, while this object plays action 1 and
                            // loses one hp; several shots in one tick each count.
                            for (int i = 0; i < GameCanvas.visibleCount; i++) {
                                GameObject other;
                                if ((other = GameCanvas.visibleSprites[i]) != this && other.type == 35
                                        && this.overlaps(other.getHitBounds(false), this.facingBodyBox()) && !this.hasFlag(16) && !this.hasFlag(4)) {
                                    other.copyStateFrom(this);
                                    other.setAction(2, true);
                                    this.setAction(1, true);
                                    this.hp--;
                                }
                            }
                            break;
                        case 1:
                            // When the action 1 animation ends, hp at or below 0 moves on to
                            // action 2; otherwise the object goes back to action 0.
                            if (this.finished) {
                                if (this.hp <= 0) {
                                    this.setAction(2, true);
                                    break;
                                }
                                this.setAction(0, true);
                            }
                            break;
                        case 2:
                            // When action 2 ends, rewardPoints are credited, doubled while
                            // flags2[4] is 1, and the object is removed with flag 64.
                            if (this.finished) {
                                if (GameCanvas.flags2[4] == 1) {
                                    GameCanvas.goldTarget += 2 * this.rewardPoints;
                                } else {
                                    GameCanvas.goldTarget += this.rewardPoints;
                                }
                                this.setFlag(64, true);
                            }
                            break;
                        default:
                            break;
                    }
                    // Restarting a finished action and moving happen only while the object's
                    // screen y lies between 0 and 410.
                    if (this.posY - GameCanvas.cameraY > 0 && this.posY - GameCanvas.cameraY < 410) {
                        if (this.finished) {
                            this.setAction(this.getAction(), true);
                        }
                        this.updatePosition();
                        return;
                    }
                }
                break;
            }
            case 34: {
                if (GameCanvas.battleMode) {
                    // Kind 34 follows the same contact and shot rules as kind 33, but has an extra
                    // action 3 before the reward and never moves.
                    switch (this.getAction()) {
                        case 0:
                            if (this.overlaps(this.facingBodyBox(), GameCanvas.player.facingBodyBox()) && !this.hasFlag(16) && !this.hasFlag(4)
                                    && GameCanvas.phase == 0) {
                                GameCanvas.phase = 1;
                                GameCanvas.player.hp--;
                            }
                            for (int i = 0; i < GameCanvas.visibleCount; i++) {
                                GameObject other;
                                if ((other = GameCanvas.visibleSprites[i]) != this && other.type == 35
                                        && this.overlaps(other.getHitBounds(false), this.facingBodyBox()) && !this.hasFlag(16) && !this.hasFlag(4)) {
                                    other.copyStateFrom(this);
                                    other.setAction(2, true);
                                    this.setAction(1, true);
                                    this.hp--;
                                }
                            }
                            break;
                        case 1:
                            if (this.finished) {
                                if (this.hp <= 0) {
                                    this.setAction(2, true);
                                    return;
                                }
                                this.setAction(0, true);
                                return;
                            }
                            break;
                        case 2:
                            if (this.finished) {
                                this.setAction(3, true);
                                return;
                            }
                            break;
                        case 3:
                            if (this.finished) {
                                if (GameCanvas.flags2[4] == 1) {
                                    GameCanvas.goldTarget += 2 * this.rewardPoints;
                                } else {
                                    GameCanvas.goldTarget += this.rewardPoints;
                                }
                                this.setFlag(64, true);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 35: {
                if (GameCanvas.battleMode) {
                    // A shot is removed once it is more than 160 pixels above cameraFocusY, or
                    // when its action 2 animation has finished.
                    if (this.posY < GameCanvas.cameraFocusY - 160) {
                        this.setFlag(64, true);
                    }
                    switch (this.getAction()) {
                        case 2:
                            if (this.finished) {
                                this.setFlag(64, true);
                            }
                            break;
                        default:
                            break;
                    }
                    this.updatePosition();
                    return;
                }
                break;
            }
            case 36: {
                // Like kind 33, restarts finished actions and moves only inside the 0 to 410
                // screen band.
                if (GameCanvas.battleMode && this.posY - GameCanvas.cameraY > 0 && this.posY - GameCanvas.cameraY < 410) {
                    if (this.finished) {
                        this.setAction(this.getAction(), true);
                    }
                    this.updatePosition();
                    return;
                }
                break;
            }
            default: {
                // Speaker objects respond while the player's trigger box overlaps theirs.
                // params[0] is the object to start, params[1] the mode, and params[2] a name index
                // for the label, where 0 leaves the label unchanged.
                if (GameCanvas.isSpeakerKind(this.type)) {
                    if (!GameCanvas.eventRunning && !GameCanvas.inSettings && !GameCanvas.dialogActive && !GameCanvas.animating && !this.flashing) {
                        if (this.overlaps(this.triggerBox(), GameCanvas.player.triggerBox())) {
                            GameObject child = this.getChild(0);
                            short mode = this.params[1];
                            short nameIndex = this.params[2];
                            switch (mode) {
                                case 0:
                                    // Mode 0 starts as soon as the player enters, and only while
                                    // occupiedBy is free.
                                    if (this.occupiedBy == -1 && this.overlaps(this.triggerBox(), GameCanvas.player.triggerBox())) {
                                        if (this.params[2] != 0) {
                                            this.label = GameText.names[nameIndex];
                                        }
                                        child.activate();
                                        GameCanvas.player.target = this;
                                        this.occupiedBy = child.index;
                                        GameCanvas.resetKeys();
                                        return;
                                    }
                                    break;
                                case 1:
                                    // Mode 1 shows the effect sprite as a prompt, starts on key
                                    // 144, and hides the prompt again.
                                    if (this.params[2] != 0) {
                                        this.label = GameText.names[nameIndex];
                                    }
                                    if (this.effect.hasFlag(16)) {
                                        this.effect.setAction(0, true);
                                        this.effect.setFlag(16, false);
                                    }
                                    // OK belongs to a running script (e.g. its wait for the key), not to a new talk
                                    if (!GameCanvas.autoPaging && GameCanvas.isKeyPressed(144)) {
                                        child.activate();
                                        GameCanvas.player.target = this;
                                        this.occupiedBy = child.index;
                                        GameCanvas.resetKeys();
                                        this.effect.setFlag(16, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Out of range, the label is cleared and the prompt hidden, though while a
                        // script is paging the prompt stays until its animation finishes; flag 32
                        // re-arms the speaker.
                        this.label = null;
                        if (!GameCanvas.autoPaging) {
                            this.effect.setFlag(16, true);
                        } else if (this.effect.finished) {
                            this.effect.setFlag(16, true);
                        }
                        if (this.hasFlag(32)) {
                            this.occupiedBy = -1;
                        }
                        break;
                    }
                    return;
                }
                break;
            }
        }
    }

    /**
     * Logic driven by the action. Action 0 becomes 1 when the player is close and presses key 144,
     * and action 2 needs one item 30 to move on to 3, otherwise a text is shown. Actions 1 and 3
     * then fire params[0] once it is asleep and occupiedBy is free, setting
     * enabledFlags[params[1]] and raising controlMode or smashCount respectively.
     */
    private void handleEgg() {
        GameObject player = GameCanvas.player;
        if (this.overlaps(this.triggerBox(), player.triggerBox()) && GameCanvas.isKeyPressed(144) && this.getAction() == 0) {
            this.setAction(1, true);
            return;
        }
        if (this.getAction() == 1) {
            GameObject child;
            if ((child = this.getChild(0)).hasFlag(8) && this.occupiedBy == -1) {
                GameCanvas.enabledFlags[this.params[1]] = true;
                GameCanvas.controlMode++;
                child.activate();
                if (child.posY != child.groundY) {
                    child.posY = this.groundY;
                    child.velocityX = 0;
                }
                this.occupiedBy = child.index;
                GameCanvas.resetKeys();
                return;
            }
            if (this.hasFlag(32)) {
                this.occupiedBy = -1;
                return;
            }
        } else {
            if (this.overlaps(this.triggerBox(), player.triggerBox()) && GameCanvas.isKeyPressed(144) && this.getAction() == 2) {
                if (GameCanvas.hasItem(30, GameCanvas.storedPets)) {
                    GameCanvas.debugLog("\u5220\u9664\u4e00\u4e2a\u91d1\u9524");
                    GameCanvas.removeItem(30, 1);
                    this.setAction(3, true);
                    return;
                }
                GameCanvas.showText("\u91d1\u9524\u4e0d\u8db3\uff0c\u662f\u5426\u75286\u6298\u56e2\u8d2d\u4ef7\u5feb\u901f\u8d2d\u4e70\uff1f");
                GameCanvas.resetKeys();
                return;
            }
            if (this.getAction() == 3) {
                GameObject child;
                if ((child = this.getChild(0)).hasFlag(8) && this.occupiedBy == -1) {
                    GameCanvas.enabledFlags[this.params[1]] = true;
                    GameCanvas.smashCount++;
                    child.activate();
                    if (child.posY != child.groundY) {
                        child.posY = this.groundY;
                        child.velocityX = 0;
                    }
                    this.occupiedBy = child.index;
                    GameCanvas.resetKeys();
                    return;
                }
                if (this.hasFlag(32)) {
                    this.occupiedBy = -1;
                }
            }
        }
    }

    /**
     * Maps held keys to actions, then moves. Keys 260, 2056, 513 and 1026 select walking actions 4
     * to 7, and releasing all of them returns to the idle action four lower (4 or 8 to 0, 5 or 9
     * to 1, 6 or 10 to 2, 7 or 11 to 3). Key 260 is tested first in every state, then the key
     * matching the current direction, so a held direction keeps its action unless 260 is also
     * held.
     */
    private void walkByKeys() {
        switch (this.getAction()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setAction(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setAction(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setAction(6, true);
                    break;
                }
                if (!GameCanvas.isKeyHeld(1026)) break;
                this.setAction(7, true);
                break;
            }
            case 4:
            case 8: {
                if (GameCanvas.isKeyHeld(260)) break;
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setAction(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setAction(6, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setAction(7, true);
                    break;
                }
                this.setAction(0, true);
                break;
            }
            case 5:
            case 9: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setAction(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) break;
                if (GameCanvas.isKeyHeld(513)) {
                    this.setAction(6, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setAction(7, true);
                    break;
                }
                this.setAction(1, true);
                break;
            }
            case 6:
            case 10: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setAction(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) break;
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setAction(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setAction(7, true);
                    break;
                }
                this.setAction(2, true);
                break;
            }
            case 7:
            case 11: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setAction(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) break;
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setAction(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setAction(6, true);
                    break;
                }
                this.setAction(3, true);
                break;
            }
            default:
                break;
        }
        this.updatePosition();
    }

    /**
     * AI grouped by action: 0 to 3 idle, 4 to 7 walking, 8 to 11 facing or chasing the player. An
     * object flagged enRoute in the first two groups walks home through moveSpriteStep4 until that
     * reports arrival. Touching the player on foot faces the player and runs triggerByPlayer,
     * while a flying player is ignored. Every path ends in updatePosition.
     */
    private void handleAiBehavior() {
        switch (this.getAction()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.enRoute) {
                    if (GameCanvas.moveSpriteStep4(this, this.homeX, this.homeY)) {
                        this.enRoute = false;
                    }
                    break;
                }
                if (this.overlaps(GameCanvas.player.getBodyBounds(false), this.getHitBounds(false))) {
                    if (!GameCanvas.flying) {
                        this.faceTowardPlayer();
                        this.triggerByPlayer();
                        break;
                    }
                    this.wander();
                    break;
                }
                this.wander();
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                if (this.enRoute) {
                    if (GameCanvas.moveSpriteStep4(this, this.homeX, this.homeY)) {
                        this.enRoute = false;
                    }
                    break;
                }
                if (this.overlaps(GameCanvas.player.getBodyBounds(false), this.getHitBounds(false))) {
                    if (!GameCanvas.flying) {
                        this.faceTowardPlayer();
                        this.triggerByPlayer();
                        break;
                    }
                    // Walking objects change course on a draw below 20: a second draw above 50
                    // picks a random idle facing, and otherwise the object stops in the idle
                    // action four lower.
                    if (GameCanvas.randomRange(0, 0, 100) < 20) {
                        if (GameCanvas.randomRange(0, 0, 100) > 50) {
                            this.faceRandomDirection();
                            break;
                        }
                        this.setAction(this.getAction() - 4, true);
                    }
                    break;
                }
                if (GameCanvas.randomRange(0, 0, 100) < 20) {
                    if (GameCanvas.randomRange(0, 0, 100) > 50) {
                        this.faceRandomDirection();
                        break;
                    }
                    this.setAction(this.getAction() - 4, true);
                }
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                if (this.overlaps(GameCanvas.player.getBodyBounds(false), this.getHitBounds(false))) {
                    if (!GameCanvas.flying) {
                        // The direction is chosen once, when the chase starts; moveSpriteStep2
                        // then steps toward the player each tick until it reports arrival.
                        if (!this.enRoute) {
                            this.facing = GameCanvas.getDirection(GameCanvas.player.posX, GameCanvas.player.posY, this);
                            this.setAction(this.facing + 8, true);
                        }
                        this.enRoute = true;
                        if (this.enRoute && GameCanvas.moveSpriteStep2(this, GameCanvas.player.posX, GameCanvas.player.posY)) {
                            this.enRoute = false;
                        }
                        this.triggerByPlayer();
                        break;
                    }
                    // A flying player sends the object walking in the direction of its home.
                    this.facing = GameCanvas.getDirection(this.homeX, this.homeY, this);
                    this.setAction(this.facing + 4, true);
                    break;
                }
                if (GameCanvas.randomRange(0, 0, 100) < 20 && GameCanvas.randomRange(0, 0, 100) > 50) {
                    this.faceRandomDirection();
                }
                break;
            }
            default:
                break;
        }
        this.updatePosition();
    }

    /**
     * Starts params[0] for an AI object. In mode 0 (params[1]) it fires when this trigger box
     * touches the player's body and the target is asleep; in mode 1 it needs key 144, an asleep
     * target and a free occupiedBy. The player's target becomes this object either way.
     */
    private void triggerByPlayer() {
        GameObject child = this.getChild(0);
        switch (this.params[1]) {
            case 0: {
                if (this.overlaps(this.triggerBox(), GameCanvas.player.getBodyBounds(false)) && child.hasFlag(8)) {
                    child.activate();
                    GameCanvas.player.target = this;
                    this.occupiedBy = child.index;
                    GameCanvas.resetKeys();
                    return;
                }
                break;
            }
            case 1: {
                if (GameCanvas.isKeyPressed(144)) {
                    if (child.hasFlag(8) && this.occupiedBy == -1) {
                        child.activate();
                        GameCanvas.player.target = this;
                        this.occupiedBy = child.index;
                        GameCanvas.resetKeys();
                        return;
                    }
                    if (this.hasFlag(32)) {
                        this.occupiedBy = -1;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * On a draw below 20, a second draw above 50 turns to a random idle facing; otherwise the
     * object starts walking in the action four higher.
     */
    private void wander() {
        if (GameCanvas.randomRange(0, 0, 100) < 20) {
            if (GameCanvas.randomRange(0, 0, 100) > 50) {
                this.faceRandomDirection();
                return;
            }
            this.setAction(this.getAction() + 4, true);
        }
    }

    /**
     * Dividing the draw by 100 picks the idle action, so a draw of 250 gives action 2.
     */
    private void faceRandomDirection() {
        this.setAction(GameCanvas.randomRange(0, 0, 399) / 100, true);
    }

    /**
     * Faces the player along the axis with the larger distance, with ties going to x: action 10 or
     * 11 when the player is to the left or right, 8 or 9 when it is above or below. At zero
     * distance the action is left as it is.
     */
    private void faceTowardPlayer() {
        int distanceX = Math.abs(this.posX - GameCanvas.player.posX);
        int distanceY = Math.abs(this.posY - GameCanvas.player.posY);
        if (distanceX >= distanceY) {
            if (distanceX > 0) {
                if (this.posX > GameCanvas.player.posX) {
                    this.setAction(10, true);
                    return;
                }
                this.setAction(11, true);
            }
        } else if (distanceY > 0) {
            if (this.posY > GameCanvas.player.posY) {
                this.setAction(8, true);
                return;
            }
            this.setAction(9, true);
        }
    }

    /**
     * Draws the object relative to the camera unless flag 16 or 64 is set. While flashing,
     * flashTick counts draws. When flashTick modulo flashPeriod is below flashLength, a tinted
     * copy of backBuffer is drawn centred on x with its bottom at the anchor; otherwise the wave
     * effect is drawn and advanced. For example, a period of 6 and a length of 2 give the tinted
     * copy on ticks 6, 7, 12 and 13.
     */
    public final void render(Graphics graphics) {
        if (this.hasFlag(80)) {
            return;
        }
        int screenX = this.posX - GameCanvas.cameraX;
        int screenY = this.posY - GameCanvas.cameraY;
        switch (this.type) {
            case 4: {
                if (this.flashing) {
                    this.flashTick++;
                    if (this.flashTick % this.flashPeriod < this.flashLength) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                        graphics.drawRegion(GameCanvas.tintImage(GameCanvas.backBuffer, 16777215), 0, 0, GameCanvas.backBuffer.getWidth(),
                                GameCanvas.backBuffer.getHeight(), 0, screenX - GameCanvas.backBuffer.getWidth() / 2,
                                screenY - GameCanvas.backBuffer.getHeight(), 0);
                        break;
                    }
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                    GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.backBuffer, 16777215),
                            screenX - GameCanvas.waveEffect.width / 2, screenY - GameCanvas.waveEffect.height);
                    GameCanvas.waveEffect.update();
                    break;
                }
                this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                break;
            }
            case 24: {
                if (this.flashing) {
                    this.flashTick++;
                    if (this.flashTick % this.flashPeriod < this.flashLength) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                        graphics.drawRegion(GameCanvas.tintImage(GameCanvas.backBuffer, 16777215), 0, 0, GameCanvas.backBuffer.getWidth(),
                                GameCanvas.backBuffer.getHeight(), 0, screenX - GameCanvas.backBuffer.getWidth() / 2,
                                screenY - GameCanvas.backBuffer.getHeight(), 0);
                        break;
                    }
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                    GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.backBuffer, 16777215),
                            screenX - GameCanvas.waveEffect.width / 2, screenY - GameCanvas.waveEffect.height);
                    GameCanvas.waveEffect.update();
                    break;
                }
                this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                break;
            }
            case 32: {
                // During the hit window, the player is drawn only when phase modulo 4 is below 2,
                // so it is shown for two ticks and hidden for two.
                if (GameCanvas.phase >= 1) {
                    // blink while hurt
                    if (GameCanvas.phase % 4 < 2) {
                        if (this.flashing) {
                            this.flashTick++;
                            if (this.flashTick % this.flashPeriod < this.flashLength) {
                                this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                                graphics.drawRegion(GameCanvas.tintImage(GameCanvas.backBuffer, 16777215), 0, 0, GameCanvas.backBuffer.getWidth(),
                                        GameCanvas.backBuffer.getHeight(), 0, screenX - GameCanvas.backBuffer.getWidth() / 2,
                                        screenY - GameCanvas.backBuffer.getHeight(), 0);
                                break;
                            }
                            this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                            GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.backBuffer, 16777215),
                                    screenX - GameCanvas.waveEffect.width / 2, screenY - GameCanvas.waveEffect.height);
                            GameCanvas.waveEffect.update();
                            break;
                        }
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                    }
                    break;
                }
                if (this.flashing) {
                    this.flashTick++;
                    if (this.flashTick % this.flashPeriod < this.flashLength) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                        graphics.drawRegion(GameCanvas.tintImage(GameCanvas.backBuffer, 16777215), 0, 0, GameCanvas.backBuffer.getWidth(),
                                GameCanvas.backBuffer.getHeight(), 0, screenX - GameCanvas.backBuffer.getWidth() / 2,
                                screenY - GameCanvas.backBuffer.getHeight(), 0);
                        break;
                    }
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                    GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.backBuffer, 16777215),
                            screenX - GameCanvas.waveEffect.width / 2, screenY - GameCanvas.waveEffect.height);
                    GameCanvas.waveEffect.update();
                    break;
                }
                this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                break;
            }
            default: {
                if (this.flashing) {
                    this.flashTick++;
                    if (this.flashTick % this.flashPeriod < this.flashLength) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                        graphics.drawRegion(GameCanvas.tintImage(GameCanvas.backBuffer, 16777215), 0, 0, GameCanvas.backBuffer.getWidth(),
                                GameCanvas.backBuffer.getHeight(), 0, screenX - GameCanvas.backBuffer.getWidth() / 2,
                                screenY - GameCanvas.backBuffer.getHeight(), 0);
                        break;
                    }
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                    GameCanvas.waveEffect.draw(graphics, GameCanvas.tintImage(GameCanvas.backBuffer, 16777215),
                            screenX - GameCanvas.waveEffect.width / 2, screenY - GameCanvas.waveEffect.height);
                    GameCanvas.waveEffect.update();
                    break;
                }
                this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.flashing);
                break;
            }
        }
        // debug outlines of the three collision boxes
        if (GameCanvas.debugDraw && this.renderer != null) {
            // The trigger box is anchored on the ground line, and the body and hit boxes on posY,
            // mirrored by flag 1. The clip is reset to 240 by 320 before each rectangle so that
            // earlier clipping does not cut the outlines; each width and height reduces to right
            // minus left and bottom minus top.
            short left = this.triggerBox()[0];
            short top = this.triggerBox()[1];
            short right = this.triggerBox()[2];
            short bottom = this.triggerBox()[3];
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawRect(left - GameCanvas.cameraX, top - GameCanvas.cameraY,
                    right - GameCanvas.cameraX - (left - GameCanvas.cameraX), bottom - GameCanvas.cameraY - (top - GameCanvas.cameraY));
            int bodyLeft = this.getBodyEdge(0, this.hasFlag(1)) + this.posX;
            int bodyTop = this.getBodyEdge(1, this.hasFlag(1)) + this.posY;
            int bodyRight = this.getBodyEdge(2, this.hasFlag(1)) + this.posX;
            int bodyBottom = this.getBodyEdge(3, this.hasFlag(1)) + this.posY;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(65280);
            graphics.drawRect(bodyLeft - GameCanvas.cameraX, bodyTop - GameCanvas.cameraY,
                    bodyRight - GameCanvas.cameraX - (bodyLeft - GameCanvas.cameraX), bodyBottom - GameCanvas.cameraY - (bodyTop - GameCanvas.cameraY));
            int hitLeft = this.getHitEdge(0, this.hasFlag(1)) + this.posX;
            int hitTop = this.getHitEdge(1, this.hasFlag(1)) + this.posY;
            int hitRight = this.getHitEdge(2, this.hasFlag(1)) + this.posX;
            int hitBottom = this.getHitEdge(3, this.hasFlag(1)) + this.posY;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(255);
            graphics.drawRect(hitLeft - GameCanvas.cameraX, hitTop - GameCanvas.cameraY,
                    hitRight - GameCanvas.cameraX - (hitLeft - GameCanvas.cameraX), hitBottom - GameCanvas.cameraY - (hitTop - GameCanvas.cameraY));
        }
    }
}
