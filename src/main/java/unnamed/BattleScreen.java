/*
 * Runs one turn-based battle between the hero (actor slot 0), an optional leading pet (slot 1) and
 * one to three enemies (slots 2 and up). enter loads resources and builds the sprites and enemy
 * stats; after that draw, called each frame, both renders and advances the fight, while
 * handleBattleInput routes keys by the state field. An action's animation or selected effect
 * applies calcDamage and the status rolls on its first hit frame, and when it finishes a
 * three-frame lock hands control to nextActor or, for enemies, to the next fighter and endRound.
 * checkBattleEnd moves to the result screen or the revive prompt, and leave releases resources
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method after enter depends on the sprites, fighters and counts that enter creates, so
 * enter must run before draw or input; the constructor only stores the scripted flag.
 */
public final class BattleScreen implements UiConstants {
	/**
	 * Current screen of the battle: 0 command menu, 1 an action is animating, 4 picking an enemy
	 * target, 5 picking an ally, 6 capture item list, 7 item list, 8 result screen, 9 pet list, 10
	 * mount list, 11 skill list, 12 an enemy is about to act, 14 hint box, 15 revive prompt.
	 * handleBattleInput and draw both branch on it.
	 */
	public int state;
	/**
	 * State to go back to when a submenu or the hint box closes; each opener saves the current
	 * state here before switching.
	 */
	public int returnState;
	/**
	 * Selected hero command, an index into heroCommandNames. It starts at 3 and resetBattleState
	 * puts it back to 3; while it is 0, calcDamage replaces any player-side damage with 999999.
	 */
	public byte commandIndex = 3;
	/**
	 * Selected pet command, an index into petCommandNames. It starts at 3, but resetBattleState
	 * sets it to 1 at the start of every player turn; 0 also makes calcDamage deal 999999.
	 */
	public byte petCommandIndex = 3;
	/**
	 * Owner canvas, used here only for setState when the battle is left by fleeing or from the
	 * result screen.
	 */
	public GameCanvas game;
	/**
	 * Every live battle sprite. Members are found by their slot field, not by list position: slot
	 * 0 hero, slot 1 pet, and enemy i at slot i + 2. A removed member is gone from this list, so
	 * getActorInSlot returns null for it and countPlayerSide and countLivingFighters no longer
	 * count it.
	 */
	public ItemList actors = new ItemList();
	/**
	 * Effect sprites of the current action. draw plays them in state 1; a sprite with selected set
	 * triggers damage or status resolution on its hit frame, and each one leaves the queue once
	 * finished. nextActor and the idle branches of the actor updates clear it.
	 */
	public ItemList effectQueue = new ItemList();
	/**
	 * One sprite per learned hero or pet skill that has an effect animation; reloadSkillEffects
	 * rebuilds it.
	 */
	public ItemList skillEffectSprites = new ItemList();
	/**
	 * Pet skills offered in the skill list, leaving out skills whose skillTable column 16 is 5;
	 * openSkillList rebuilds it whenever the pet opens the list. Static, so every instance shares
	 * it.
	 */
	public static ItemList petSkillList = new ItemList();
	/**
	 * Shared flash sprite of type 123. showHitFlash with reuse moves this one object; area hits
	 * create fresh copies so each target shows its own flash.
	 */
	public GameObject hitFlash;
	/**
	 * One marker per enemy, type 85. removeActorInSlot restarts the marker for slot 2 or 3 when
	 * that enemy leaves, and checkBattleEnd waits for those markers to finish before declaring
	 * victory with one or two enemies.
	 */
	public GameObject[] defeatMarkers;
	/**
	 * Skill of the action being played. Enemy basic attacks use typeId 0 and castDefaultSkill uses
	 * 81; item use and capture set it to null. calcDamage reads curSkill.getPower(), so it must be
	 * non-null whenever damage is computed.
	 */
	public Attribute curSkill;
	/**
	 * Combat stats of each enemy; fighters[i] belongs to the sprite in slot i + 2. An entry stays
	 * after its sprite is removed, with hp at or below zero or captured set.
	 */
	public Enemy[] fighters;
	/**
	 * Rounds completed; endRound increments it.
	 */
	public byte roundCount;
	/**
	 * True when the chosen skill or item hits one target (skillTable column 0 is 0). Only then do
	 * the movement keys change the target, and draw shows one marker instead of one per target.
	 */
	public boolean singleTarget;
	/**
	 * Idle frames counted by updateHeroActor and updatePetActor while actionLocked is set; the
	 * turn passes once it exceeds 2.
	 */
	public int waitFrames;
	/**
	 * Idle frames counted by onActorTurn while turnEndLocked is set. Every enemy sprite in action
	 * 0 adds to it each frame, so with two idle enemies it rises by two per frame.
	 */
	public int enemyWaitFrames;
	/**
	 * Set when a player-side action ends. It blocks input, and the next idle frames of the hero or
	 * pet sprite hand the turn to the next member or to the enemy side.
	 */
	public boolean actionLocked;
	/**
	 * Set when an enemy action ends; it blocks input until onActorTurn picks the next living
	 * fighter or ends the round.
	 */
	public boolean turnEndLocked;
	/**
	 * Background image id for each battleType; battleType indexes it directly, so it must lie in 0
	 * to 4.
	 */
	public int[] backgroundIds = { 13, 62, 43, 24, 3 };
	public int battleType;
	/**
	 * True while the enemy side acts. It flips which side calcDamage treats as attacker, which
	 * target field applies, and which side draw renders on top.
	 */
	public boolean enemyTurn;
	/**
	 * Index into fighters of the enemy the player side aims at; its sprite is in slot targetEnemy
	 * + 2.
	 */
	public int targetEnemy;
	/**
	 * Player-side member an enemy attacks: 0 hero, 1 pet; pickPlayerTarget chooses it at the start
	 * of each enemy move.
	 */
	public int targetPlayer;
	/**
	 * Player-side member (0 hero, 1 pet) that a support skill or item is aimed at.
	 */
	public int allyTarget;
	/**
	 * Player-side member whose turn it is: 0 hero, 1 pet.
	 */
	public int actorIndex;
	/**
	 * Index into fighters of the enemy whose turn it is.
	 */
	public int fighterIndex;
	/**
	 * Level-up flags shown on result stage 3: index 0 hero, 1 pet, 2 the selected mount entry.
	 */
	public boolean[] levelUps;
	/**
	 * Number of player-side members, 1 or 2; recomputed from getLeader after any removal or pet
	 * switch.
	 */
	public int playerCount;
	public int enemyCount;
	/**
	 * Raw enemy ids from the rows passed to enter; they index enemyData or bossData and the name
	 * tables.
	 */
	public int[] fighterIds;
	/**
	 * Enemy levels from the same rows; experience and capture read them.
	 */
	public int[] fighterLevels;
	/**
	 * Horizontal draw position of the marquee text; drawStatusBar scrolls it and setMarqueeText
	 * resets it to 4 on a new text.
	 */
	public int marqueeX = 0;
	public int marqueeY = 4;
	public String marqueeText;
	/**
	 * Outcome of the battle: 0 still fighting, 2 won, 3 lost. draw picks the result title from it.
	 */
	public int phase;
	/**
	 * Set once an outcome is reached; it stops runEnemyTurn and the player-side turn logic in
	 * nextActor.
	 */
	public boolean battleOver;
	/**
	 * Battle kind chosen by enter: 0 regular enemies from enemyData scaled by level, 1 bosses with
	 * fixed bossData stats and no capture or fleeing, 2 a battle whose loss goes straight to the
	 * result screen without the revive prompt.
	 */
	public int battleMode;
	/**
	 * Frame counter of the command menu; checkBattleEnd runs on every third frame.
	 */
	public int menuTick;
	/**
	 * Seven hero command labels. Their count sizes the command menu, and the count minus one (6)
	 * divides the icon strip height in drawCommandMenu, so the icon image must hold six equal
	 * tiles.
	 */
	public String[] heroCommandNames = { "\u79d2\u6740", "\u5ba0\u7269", "\u6355\u6349", "\u653b\u51fb", "\u5750\u9a91",
			"\u9053\u5177", "\u9003\u8dd1" };
	/**
	 * Four pet command labels; cursor movement wraps by this length.
	 */
	public String[] petCommandNames = { "\u79d2\u6740", "\u653b\u51fb", "\u9053\u5177", "\u9003\u8dd1" };
	/**
	 * Cursor drawn on the selected command; its action is commandIndex - 1 for the hero and 2, 4
	 * or 5 for pet commands 1 to 3.
	 */
	public GameObject cursorSprite;
	/**
	 * Sprite drawn in place of an icon for command 0 in both menus.
	 */
	public GameObject killButtonSprite;
	/**
	 * Two target markers, indexed by targetEnemy or allyTarget. Actions 1, 2 and 0 show advantage,
	 * disadvantage and neutral for the pet's element; action 3 is used during ally selection.
	 */
	public GameObject[] targetMarkers = new GameObject[2];
	/**
	 * Overlay sprites played by drawMountSkillEffect; resetBattleState rewinds both to action 0.
	 */
	public GameObject healEffect;
	public GameObject buffEffect;
	/**
	 * Three egg sprites for the egg pick: the golden one, type 15, sits at index eggSlot and the
	 * rest are type 16. enter clears it.
	 */
	public ItemList eggSprites = new ItemList();
	/**
	 * Hammer animations of the egg pick: the swing must finish before the tap plays, and the tap
	 * before the hit, after which resultStage becomes 5.
	 */
	public GameObject hammerSprite;
	public GameObject hammerHitSprite;
	public GameObject hammerTapSprite;
	/**
	 * Icon strip for the commands; drawCommandMenu cuts it into six tiles of equal height.
	 */
	public Image commandIcons;
	/**
	 * Set by the constructor. When true the pet earns no experience, a captured pet always gets
	 * bracket 5, and the boss-mode marquee reads the enemy tables.
	 */
	public boolean scriptedBattle;
	/**
	 * Pet that fell in this battle; resetPets redeploys the party pet equal to it on revival.
	 */
	public Hero lastPet;
	/**
	 * Damage of the latest calcDamage call, raised to at least 5. Poison procs set statusDamage to
	 * lastDamage * ratioTable[1] / 100; with a ratio of 25, a 40 hit gives 10 per turn.
	 */
	public int lastDamage;
	/**
	 * When positive, draw fills the screen each frame, decrementing first and using black on even
	 * results and white on odd ones; from 4 the frames run white, black, white, black.
	 */
	public int flashFrames = 0;
	/**
	 * Static flag raised by spawnEffect when curSkill is the selected mount's skill. While it is
	 * set, draw plays drawMountSkillEffect and the hero's action 6 waits until that overlay
	 * finishes.
	 */
	public static boolean skillEffectActive = false;
	/**
	 * Wrapped lines of the hint box; showHint fills it and drawHint reads it.
	 */
	public static String[] hintLines;
	/**
	 * Raised by the pet list UI when an entry is chosen; updatePetSelect reads it after
	 * handlePetKey and clears it.
	 */
	public static boolean listPicked;
	/**
	 * True once a capture item has been picked, with the item in pickedCapture. Backing out of
	 * target selection clears the flag.
	 */
	public static boolean capturePicked;
	public static Coord pickedCapture;
	/**
	 * When true, draw renders the map instead of the battle background image.
	 */
	public boolean hasBackground;
	/**
	 * One-shot defense cut: when set, the next calcDamage lowers defense by piercePercent percent
	 * and then clears both fields.
	 */
	public boolean piercePending;
	public byte piercePercent;
	/**
	 * Cleared when the item list opens and when ally selection is cancelled.
	 */
	public static boolean bagCleared;
	/**
	 * Consumable chosen in the item list; its HP or MP column is applied when its effect sprite
	 * finishes.
	 */
	public static Coord pickedItem;
	/**
	 * Opening step of the command menu, 0 to 5. drawCommandMenu spreads the buttons by this step
	 * and raises it by one per frame; icons and confirmation only work at 5.
	 */
	public byte menuOpenStep;
	/**
	 * Floating numbers of the current action, newest first; nextActor clears them.
	 */
	public ItemList popups = new ItemList();
	/**
	 * Lines of the egg-screen caption, wrapped once in enter.
	 */
	public static String[] rewardLines;
	/**
	 * Step of the result screen: 1 leave after defeat, 2 egg pick, 3 level-up lines, 4 experience
	 * summary, 5 drops and gold; 0 waits.
	 */
	public int resultStage;
	/**
	 * Amounts shown and awarded on the result screen.
	 */
	public int heroExpGain;
	public int petExpGain;
	public int goldGain;
	/**
	 * Drops shown on stage 5, where -1 means nothing to show. Stage 4 resets them to -1 before any
	 * egg reward.
	 */
	public byte dropItem;
	public byte dropExtraItem;
	public byte dropMaterial;
	public byte dropEquip;
	public byte dropItemCount;
	public byte dropMaterialCount;
	/**
	 * Set when any level-up happened, so stage 4 goes to the level-up screen before the egg roll.
	 */
	public boolean leveledUp;
	/**
	 * Golden egg position 0 to 2, -1 when all eggs are ordinary, -2 when no egg appeared.
	 */
	public byte eggSlot;
	/**
	 * Egg under the hammer, 0 to 2, wrapping in both directions.
	 */
	public static byte eggCursor;
	/**
	 * Set once the hammer swing finishes; it starts the tap and hit animations.
	 */
	public boolean eggOpened;
	/**
	 * Blocks a second egg pick until stage 4 resets it.
	 */
	public boolean eggPicked;

	/**
	 * Stores only the scripted flag; everything else is set up in enter.
	 */
	public BattleScreen(boolean scriptedBattle) {
		this.scriptedBattle = scriptedBattle;
	}

	/**
	 * Sets up a battle. Each row of enemies is {id, level, sprite type}; type indexes
	 * backgroundIds and mode becomes battleMode. It preloads images, loads every animation the
	 * battle can show in one call, creates the hero and pet sprites, builds an Enemy and a sprite
	 * per row, then the skill effects, cursors, markers and hammer sprites. Example: one hero and
	 * three enemies give actors for the hero and for enemies at slots 2, 3 and 4, placed from
	 * enemySlotX[2].
	 */
	public final void enter(GameCanvas game, int type, int[][] enemies, int mode) {
		this.game = game;
		battleType = type;
		this.battleMode = mode;
		eggSprites.clear();
		roundCount = 0;
		enemyTurn = false;
		// Restart the canvas loading progress for this battle.
		game.progress = 0;
		game.transitionLoaded = false;
		// Fetch the images that draw and the HUD use, so they are ready for the first frame; leave
		// releases the background and four of these.
		GameCanvas.getImage(backgroundIds[battleType]);
		GameCanvas.getImage(16);
		GameCanvas.getImage(58);
		GameCanvas.getImage(34);
		GameCanvas.getImage(31);
		GameCanvas.getImage(5);
		GameCanvas.getImage(54);
		GameCanvas.getImage(35);
		GameCanvas.getImage(17);
		// A leading pet makes the pet the second player-side member.
		this.playerCount = 1;
		if (GameCanvas.getLeader() != null) {
			this.playerCount = 2;
		}
		enemyCount = enemies.length;
		levelUps = new boolean[3];
		int heroSlot = 0;
		// Animation type ids to load, kept as decimal strings in ascending numeric order;
		// duplicates are kept.
		ItemList spriteTypeIds = new ItemList();
		// Fixed animations created later in this method: hit flash 123, defeat marker 85, hammer
		// 17 to 19, target marker 165, cursor 162, command-0 button 163, overlays 14 and 84.
		insertSorted(spriteTypeIds, String.valueOf(123));
		insertSorted(spriteTypeIds, String.valueOf(85));
		insertSorted(spriteTypeIds, String.valueOf(17));
		insertSorted(spriteTypeIds, String.valueOf(165));
		insertSorted(spriteTypeIds, String.valueOf(162));
		insertSorted(spriteTypeIds, String.valueOf(163));
		insertSorted(spriteTypeIds, String.valueOf(14));
		insertSorted(spriteTypeIds, String.valueOf(84));
		insertSorted(spriteTypeIds, String.valueOf(18));
		insertSorted(spriteTypeIds, String.valueOf(19));
		insertSorted(spriteTypeIds, String.valueOf(GameCanvas.playerStats.battleSpriteType));
		for (int i = 0; i < GameCanvas.playerStats.skills.size; i++) {
			Attribute skill = (Attribute) GameCanvas.playerStats.skills.get(i);
			// skillTable column 1 is the skill's effect animation; -1 and 0 both mean it has none.
			if (GameData.skillTable[skill.typeId][1] != -1 && GameData.skillTable[skill.typeId][1] != 0) {
				insertSorted(spriteTypeIds, String.valueOf(GameData.skillTable[skill.typeId][1]));
			}
		}
		if (GameCanvas.getLeader() != null) {
			// petStats column 7 is the pet's battle sprite type.
			insertSorted(spriteTypeIds, String.valueOf(GameData.petStats[GameCanvas.getLeader().typeId][7]));
			for (int i = 0; i < GameCanvas.getLeader().skills.size; i++) {
				Attribute skill = (Attribute) GameCanvas.getLeader().skills.get(i);
				if (GameData.skillTable[skill.typeId][1] != -1 && GameData.skillTable[skill.typeId][1] != 0) {
					insertSorted(spriteTypeIds, String.valueOf(GameData.skillTable[skill.typeId][1]));
				}
			}
		}
		for (int i = 0; i < enemyCount; i++) {
			insertSorted(spriteTypeIds, String.valueOf(enemies[i][2]));
		}
		// Parse the sorted strings back to numbers for loadAnimations.
		short[] animIds = new short[spriteTypeIds.size];
		for (int i = 0; i < spriteTypeIds.size; i++) {
			animIds[i] = (short) Integer.parseInt((String) spriteTypeIds.get(i));
		}
		GameCanvas.loadAnimations(animIds);
		hitFlash = GameCanvas.createSprite(123, 0, false);
		defeatMarkers = new GameObject[enemyCount];
		for (int i = 0; i < defeatMarkers.length; i++) {
			defeatMarkers[i] = GameCanvas.createSprite(85, 0, false);
		}
		// Hero at slot 0 and pet at slot 1, placed at heroSlotX[slot][slot]; width and height come
		// from the body bounds as right minus left and bottom minus top.
		for (int i = 0; i < this.playerCount; i++) {
			GameObject obj;
			if (i == 0) {
				obj = GameCanvas.createSprite(GameCanvas.playerStats.battleSpriteType, 0, false);
			} else {
				obj = GameCanvas.createSprite(GameData.petStats[GameCanvas.getLeader().typeId][7], 0, false);
			}
			obj.slot = heroSlot;
			obj.posX = UiConstants.heroSlotX[heroSlot][heroSlot];
			obj.posY = UiConstants.heroSlotY[heroSlot][heroSlot];
			obj.width = obj.getBodyBounds(false)[2] - obj.getBodyBounds(false)[0];
			obj.height = obj.getBodyBounds(false)[3] - obj.getBodyBounds(false)[1];
			heroSlot++;
			actors.add(obj);
		}
		fighters = new Enemy[enemyCount];
		fighterIds = new int[enemyCount];
		fighterLevels = new int[enemyCount];
		// slotIndex starts past the player count, so slotIndex - playerCount is the row index; the
		// sprite slot is always row + 2, so enemy slots start at 2 even without a pet.
		for (int slotIndex = this.playerCount; slotIndex < this.playerCount + enemyCount; slotIndex++) {
			fighterIds[slotIndex - this.playerCount] = enemies[slotIndex - this.playerCount][0];
			fighterLevels[slotIndex - this.playerCount] = enemies[slotIndex - this.playerCount][1];
			GameObject obj;
			(obj = GameCanvas.createSprite(enemies[slotIndex - this.playerCount][2], 0, false)).setFlag(1, true);
			obj.type = enemies[slotIndex - this.playerCount][2];
			obj.width = obj.getBodyBounds(false)[2] - obj.getBodyBounds(false)[0];
			obj.height = obj.getBodyBounds(false)[3] - obj.getBodyBounds(false)[1];
			// The Enemy gets its id and level first because initFighter is passed that level.
			fighters[slotIndex - this.playerCount] = new Enemy();
			fighters[slotIndex - this.playerCount].monsterId = enemies[slotIndex - this.playerCount][0];
			fighters[slotIndex - this.playerCount].level = fighterLevels[slotIndex - this.playerCount];
			fighters[slotIndex - this.playerCount] = initFighter(fighters[slotIndex - this.playerCount],
					fighterIds[slotIndex - this.playerCount], fighters[slotIndex - this.playerCount].level);
			obj.slot = slotIndex - this.playerCount + 2;
			// Positions come from the row of the slot tables for this enemy count, so enemy i of a
			// two-enemy battle uses enemySlotX[1][i].
			obj.posX = UiConstants.enemySlotX[enemyCount - 1][slotIndex - this.playerCount];
			obj.posY = UiConstants.enemySlotY[enemyCount - 1][slotIndex - this.playerCount];
			actors.add(obj);
		}
		reloadSkillEffects();
		phase = 0;
		battleOver = false;
		cursorSprite = GameCanvas.createSprite(162, 2, false);
		killButtonSprite = GameCanvas.createSprite(163, 0, false);
		// Icon strip path: sprite name 12 with a leading slash and its .png suffix replaced by
		// .dat.
		String resPath = GameCanvas.replaceAll("/" + ImageResources.spriteNames[12], ".png", ".dat");
		commandIcons = GameCanvas.loadImage(resPath);
		healEffect = GameCanvas.createSprite(14, 0, false);
		buffEffect = GameCanvas.createSprite(84, 0, false);
		hammerSprite = GameCanvas.createSprite(17, 0, false);
		hammerHitSprite = GameCanvas.createSprite(18, 0, false);
		hammerTapSprite = GameCanvas.createSprite(19, 0, false);
		for (int i = 0; i < targetMarkers.length; i++) {
			targetMarkers[i] = GameCanvas.createSprite(165, 0, false);
		}
		// Egg-screen caption from message 19, wrapped by wrapText with width 220 and '^'.
		rewardLines = GameCanvas.wrapText(Config.messages[19], GameCanvas.font, 220, '^');
		GameCanvas.panStep = 0;
	}

	// Keeps the list in ascending numeric order.
	private static void insertSorted(ItemList list, String value) {
		if (list.isEmpty()) {
			list.add(value);
			return;
		}
		// Scans for the first entry numerically larger and inserts before it; equal values fall
		// through, so a duplicate lands after its equals. Example: inserting 85 into [14, 85, 123]
		// gives [14, 85, 85, 123].
		for (int j = 0; j < list.size; j++) {
			String current = (String) list.get(j);
			if (Integer.parseInt(value) < Integer.parseInt(current)) {
				list.insert(value, j);
				return;
			}
		}
		list.add(value);
	}

	/**
	 * Queues a hit flash at the vertical middle of the sprite in the given slot and plays that
	 * sprite's action 2. reuse true moves the one shared hitFlash, which serves single-target
	 * hits; false creates a new sprite so every target of an area hit gets its own flash.
	 */
	private void showHitFlash(int actor, boolean reuse) {
		if (reuse) {
			GameObject obj = hitFlash;
			obj.posX = getActorInSlot(actor).posX;
			obj.posY = getActorInSlot(actor).posY - getActorInSlot(actor).height / 2;
			obj.selected = true;
			this.effectQueue.add(obj);
		} else {
			GameObject obj = GameCanvas.createSprite(hitFlash.type, 0, false);
			obj.posX = getActorInSlot(actor).posX;
			obj.posY = getActorInSlot(actor).posY - getActorInSlot(actor).height / 2;
			obj.selected = true;
			this.effectQueue.add(obj);
		}
		// Action 2 returns to idle once finished in updateHeroActor, updatePetActor and
		// onActorTurn.
		getActorInSlot(actor).setAction(2, true);
	}

	/**
	 * Rebuilds skillEffectSprites from the current hero and pet skill lists. If sprites already
	 * exist, the images of every current skill effect animation are released first; then one
	 * sprite is created per skill whose column 1 is neither -1 nor 0. The pet's skills are read
	 * only while playerCount is 2.
	 */
	private void reloadSkillEffects() {
		if (!skillEffectSprites.isEmpty()) {
			for (int i = 0; i < playerCount; i++) {
				if (i == 0) {
					for (int j = 0; j < GameCanvas.playerStats.skills.size; j++) {
						Attribute skill = (Attribute) GameCanvas.playerStats.skills.get(j);
						if (GameData.skillTable[skill.typeId][1] != -1 && GameData.skillTable[skill.typeId][1] != 0) {
							releaseEffectImages(GameData.skillTable[skill.typeId][1]);
						}
					}
				} else {
					for (int j = 0; j < GameCanvas.getLeader().skills.size; j++) {
						Attribute skill = (Attribute) GameCanvas.getLeader().skills.get(j);
						if (GameData.skillTable[skill.typeId][1] != -1 && GameData.skillTable[skill.typeId][1] != 0) {
							releaseEffectImages(GameData.skillTable[skill.typeId][1]);
						}
					}
				}
			}
		}
		// Cleared after the release pass, which only runs while the list still holds sprites.
		skillEffectSprites.clear();
		for (int i = 0; i < playerCount; i++) {
			if (i == 0) {
				for (int j = 0; j < GameCanvas.playerStats.skills.size; j++) {
					Attribute skill = (Attribute) GameCanvas.playerStats.skills.get(j);
					if (GameData.skillTable[skill.typeId][1] != -1 && GameData.skillTable[skill.typeId][1] != 0) {
						GameObject obj = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false);
						skillEffectSprites.add(obj);
					}
				}
			} else {
				for (int j = 0; j < GameCanvas.getLeader().skills.size; j++) {
					Attribute skill = (Attribute) GameCanvas.getLeader().skills.get(j);
					if (GameData.skillTable[skill.typeId][1] != -1 && GameData.skillTable[skill.typeId][1] != 0) {
						GameObject obj = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false);
						skillEffectSprites.add(obj);
					}
				}
			}
		}
	}

	/**
	 * Drops the cached images of one animation so they can be reclaimed: each image id that
	 * animation uses has its slot in animationImages set to null, then a collection is requested.
	 * Does nothing before animations are loaded.
	 */
	private static void releaseEffectImages(int animId) {
		if (GameCanvas.animations == null) {
			return;
		}
		AnimFrame sprite = GameCanvas.animations[animId];
		for (int j = 0; j < sprite.imageIds.length; j++) {
			int idx = sprite.imageIds[j];
			GameCanvas.animationImages[idx] = null;
		}
		System.gc();
	}

	/**
	 * Fills combat stats from the data tables and starts at full HP. Mode 0 grows attack, defense
	 * and max HP linearly with level: enemyData columns 2 to 4 plus (level - 1) times columns 10
	 * to 12, so base attack 20, growth 3 and level 5 give 20 + 4 * 3 = 32. Mode 1 copies fixed
	 * boss values and ignores level; other modes leave the stats untouched.
	 */
	private Enemy initFighter(Enemy f, int idx, int level) {
		if (battleMode == 0) {
			f.attack = GameData.enemyData[idx][2] + (level - 1) * GameData.enemyData[idx][10];
			f.defense = GameData.enemyData[idx][3] + (level - 1) * GameData.enemyData[idx][11];
			f.maxHp = GameData.enemyData[idx][4] + (level - 1) * GameData.enemyData[idx][12];
			f.critDamage = GameData.enemyData[idx][6];
			f.critRate = GameData.enemyData[idx][5];
			f.hp = f.maxHp;
		} else if (battleMode == 1) {
			f.attack = GameData.bossData[idx][2];
			f.defense = GameData.bossData[idx][3];
			f.maxHp = GameData.bossData[idx][4];
			f.critDamage = GameData.bossData[idx][6];
			f.critRate = GameData.bossData[idx][5];
			f.hp = f.maxHp;
		}
		return f;
	}

	/**
	 * Undoes enter's global effects: clears the NPC battle flag and guide target, empties the
	 * animation cache, releases the background and four of the preloaded images, and restores the
	 * canvas's normal images.
	 */
	public final void leave() {
		fighterIds = null;
		GameCanvas.battleIsNpc = false;
		GameCanvas.guideTargetId = -1;
		GameCanvas.clearAnimCache();
		GameCanvas.releaseImage(backgroundIds[battleType]);
		GameCanvas.releaseImage(16);
		GameCanvas.releaseImage(58);
		GameCanvas.releaseImage(34);
		GameCanvas.releaseImage(31);
		GameCanvas.preloadImages();
		System.gc();
	}

	/**
	 * Decides whether the battle is over. With no living enemy it clears player statuses and, for
	 * one or two enemies, returns until their defeat markers finish, so the result waits for that
	 * animation; then in phase 0 it grants victory experience and opens result stage 4. With no
	 * player-side sprite left it ends a mode 2 battle, ends as a defeat when skipRevivePrompt is
	 * set, or opens the revive prompt. Callers check state afterwards, because each exit sets it.
	 */
	private void checkBattleEnd() {
		if (countLivingFighters() == 0) {
			if (getActorInSlot(0) != null) {
				getActorInSlot(0).statusTurns = 0;
				getActorInSlot(0).status = -1;
			}
			if (getActorInSlot(1) != null) {
				getActorInSlot(1).statusTurns = 0;
				getActorInSlot(1).status = -1;
			}
			if (enemyCount == 1) {
				// Three-enemy battles do not wait for the markers.
				if (!defeatMarkers[0].finished) {
					return;
				}
			} else if (enemyCount == 2) {
				if (!defeatMarkers[0].finished) {
					return;
				}
				if (!defeatMarkers[1].finished) {
					return;
				}
			}
		}
		if (phase == 0) {
			if (countLivingFighters() == 0) {
				battleOver = true;
				phase = 2;
				if (battleOver) {
					if (phase == 2) {
						clearStatus(0);
						clearStatus(1);
						// Hero experience is granted only while the hero lives and is below level
						// 99.
						heroExpGain = calcExpGain();
						if (GameCanvas.playerStats != null) {
							if (GameCanvas.playerStats.hp > 0 && GameCanvas.playerStats.level < 99) {
								GameCanvas.playerStats.exp += heroExpGain;
							}
							// Repeats while exp still covers expToNext, subtracting the threshold
							// read on each pass; exp 130 against 100 leaves 30 after one level.
							while (GameCanvas.playerStats.exp >= GameCanvas.playerStats.expToNext) {
								GameCanvas.playerStats.exp = GameCanvas.playerStats.exp - GameCanvas.playerStats.expToNext;
								GameCanvas.upgradeLevel(0, 1);
								leveledUp = true;
								levelUps[0] = true;
							}
						}
						// The pet earns experience only outside scripted battles; calcPetExpGain
						// already includes the pet's own bonus.
						if (GameCanvas.getLeader() != null && !scriptedBattle) {
							petExpGain = calcPetExpGain();
							if (GameCanvas.getLeader().level < 99) {
								GameCanvas.getLeader().exp += petExpGain;
							}
							while (GameCanvas.getLeader().exp >= GameCanvas.getLeader().expToNext) {
								GameCanvas.getLeader().exp = GameCanvas.getLeader().exp - GameCanvas.getLeader().expToNext;
								GameCanvas.upgradeLevel(1, 1);
								leveledUp = true;
								levelUps[1] = true;
							}
						}
						// The selected mount entry gains one point per enemy while below level 10
						// and while the hero lives, and rises at most one level per battle since
						// this is a single check rather than a loop.
						if (GameCanvas.findSelectedEntry() != null && GameCanvas.playerStats.hp > 0) {
							if (GameCanvas.findSelectedEntry().level < 10) {
								GameCanvas.findSelectedEntry().exp += enemyCount;
							}
							if (GameCanvas.findSelectedEntry().exp >= GameCanvas.findSelectedEntry().expToNext) {
								GameCanvas.findSelectedEntry().exp = GameCanvas.findSelectedEntry().exp
										- GameCanvas.findSelectedEntry().expToNext;
								GameCanvas.upgradeLevel(2, 1);
								leveledUp = true;
								levelUps[2] = true;
							}
						}
						// Stage 4 shows the experience summary first.
						resultStage = 4;
					}
					state = 8;
					return;
				}
			}
			// The player side is empty once both members' sprites have been removed.
			if (countPlayerSide() == 0) {
				if (battleMode == 2) {
					resetBattleState();
					battleOver = true;
					resultStage = 1;
					phase = 3;
					state = 8;
					return;
				}
				// skipRevivePrompt goes straight to a defeat result.
				if (GameCanvas.skipRevivePrompt) {
					forceEndBattle();
					return;
				}
				state = 15;
				return;
			}
		} else if (!battleOver) {
			battleOver = true;
			if (battleOver) {
				state = 8;
				return;
			}
		}
	}

	/**
	 * Revives the whole player side from the revive prompt: refills hero HP and MP, recreates the
	 * hero sprite at slot 0 at the front of actors, refills every party pet, and redeploys the pet
	 * equal to lastPet through switchPet. resetAndContinue then resumes the turn flow.
	 */
	public final void resetPets() {
		GameCanvas.playerStats.fillHp();
		GameCanvas.playerStats.fillMp();
		GameObject obj;
		(obj = GameCanvas.createSprite(GameCanvas.playerStats.battleSpriteType, 0, false)).slot = 0;
		obj.posX = UiConstants.heroSlotX[obj.slot][obj.slot];
		obj.posY = UiConstants.heroSlotY[obj.slot][obj.slot];
		obj.width = obj.getBodyBounds(false)[2] - obj.getBodyBounds(false)[0];
		obj.height = obj.getBodyBounds(false)[3] - obj.getBodyBounds(false)[1];
		actors.insert(obj, 0);
		for (int i = 0; i < GameCanvas.partyPets.size; i++) {
			Hero pet;
			(pet = (Hero) GameCanvas.partyPets.get(i)).fillHp();
			pet.fillMp();
			if (pet.equals(lastPet)) {
				pet.deployed = true;
				switchPet(pet);
			}
		}
	}

	/**
	 * Hands the turn to the next player-side member or to the enemy side. It clears popups and
	 * effects, checks for the end, and returns if the result or revive screen opened. During the
	 * enemy turn it only sets state 12 so runEnemyTurn moves the next fighter. Otherwise it skips
	 * dead members, ticks the acting member's status, shifts its sprite and reopens the command
	 * menu. Each recursive call first advances actorIndex, and reaching the enemy side returns
	 * early, so the recursion ends.
	 */
	private void nextActor() {
		popups.clear();
		effectQueue.clear();
		checkBattleEnd();
		if (state != 8 && state != 15) {
			if (enemyTurn) {
				state = 12;
				return;
			}
			if (!battleOver && !enemyTurn) {
				// A dead member loses its turn; after the last member, actorIndex wraps to 0 and
				// the enemy side starts.
				if (getCurrentHp(actorIndex) <= 0) {
					checkBattleEnd();
					actorIndex++;
					if (actorIndex > playerCount - 1) {
						actorIndex = 0;
						enemyTurn = true;
					}
					nextActor();
					return;
				}
				GameObject actor;
				switch ((actor = getActorInSlot(actorIndex)).status) {
					// Statuses 10, 14 and 15 only count down here, returning to -1 when the count
					// reaches 0; their effect on damage lives in calcDamage.
					case 10:
						if (actor.statusTurns > 0) {
							actor.statusTurns--;
						}
						if (actor.statusTurns == 0) {
							actor.status = -1;
						}
						break;
					// Status 11 with turns left uses up this member's turn and moves on.
					case 11:
						if (actor.statusTurns > 0) {
							actor.statusTurns--;
							if (actor.statusTurns == 0) {
								actor.status = -1;
							}
							actorIndex++;
							if (actorIndex > playerCount - 1) {
								actorIndex = 0;
								enemyTurn = true;
							}
							nextActor();
							return;
						}
						break;
					// Status 13 costs statusDamage HP per turn. If that kills the hero its sprite
					// is removed; if it kills the pet, the pet is stored in lastPet, undeployed
					// and removed; either way the turn moves on.
					case 13:
						if (actor.statusTurns > 0) {
							actor.statusTurns--;
							changeHp(actorIndex, -actor.statusDamage);
						}
						if (actorIndex == 0) {
							if (getCurrentHp(actorIndex) <= 0) {
								removeActorInSlot(actorIndex);
								actorIndex++;
								if (actorIndex > playerCount - 1) {
									actorIndex = 0;
									enemyTurn = true;
								}
								nextActor();
								return;
							}
						} else if (GameCanvas.getLeader() != null && GameCanvas.getLeader().hp <= 0) {
							GameCanvas.battleIndex = -1;
							clearStatus(1);
							lastPet = GameCanvas.getLeader();
							GameCanvas.getLeader().deployed = false;
							removeActorInSlot(1);
							actorIndex++;
							if (actorIndex > playerCount - 1) {
								actorIndex = 0;
								enemyTurn = true;
							}
							nextActor();
							return;
						}
						if (actor.statusTurns == 0) {
							actor.status = -1;
						}
						break;
					case 14:
						if (actor.statusTurns > 0) {
							actor.statusTurns--;
						}
						if (actor.statusTurns == 0) {
							actor.status = -1;
						}
						break;
					case 15:
						if (actor.statusTurns > 0) {
							actor.statusTurns--;
						}
						if (actor.statusTurns == 0) {
							actor.status = -1;
						}
						break;
					default:
						break;
				}
				// Shift the acting sprite 15 pixels left; enemies shift 15 right in
				// updateFighterTurn, and finished attacks later put sprites back at their slot
				// coordinates.
				getActorInSlot(actorIndex).posX = getActorInSlot(actorIndex).posX - 15;
				resetBattleState();
			}
			return;
		}
	}

	/**
	 * Adds value to the HP of the hero (index 0) or the pet (any other index), but only while that
	 * member is alive, so healing never revives. Only losses, value at or below 0, show a popup
	 * here; heals show their own.
	 */
	private void changeHp(int index, int value) {
		if (index == 0) {
			if (GameCanvas.playerStats.hp > 0) {
				GameCanvas.playerStats.addHp(value);
				if (value <= 0) {
					showPopup(String.valueOf(value), getActorInSlot(index).posX, getActorInSlot(index).posY, true, 1);
					return;
				}
			}
		} else if (GameCanvas.getLeader() != null && GameCanvas.getLeader().hp > 0) {
			GameCanvas.getLeader().addHp(value);
			if (value <= 0) {
				showPopup(String.valueOf(value), getActorInSlot(index).posX, getActorInSlot(index).posY, true, 1);
			}
		}
	}

	/**
	 * Adds value to the MP of the hero or pet while that member is alive. Only gains show a popup,
	 * so spending MP is silent.
	 */
	private void changeMp(int index, int value) {
		if (index == 0) {
			if (GameCanvas.playerStats.hp > 0) {
				GameCanvas.playerStats.addMp(value);
				if (value > 0) {
					showPopup(String.valueOf(value), getActorInSlot(index).posX, getActorInSlot(index).posY, true, 1);
					return;
				}
			}
		} else if (GameCanvas.getLeader() != null && GameCanvas.getLeader().hp > 0) {
			GameCanvas.getLeader().addMp(value);
			if (value > 0) {
				showPopup(String.valueOf(value), getActorInSlot(index).posX, getActorInSlot(index).posY, true, 1);
			}
		}
	}

	/**
	 * Stat readers for the player side: index 0 reads the hero, any other index the leading pet.
	 */
	private static int getMaxHp(int index) {
		if (index == 0) {
			return GameCanvas.playerStats.getMaxHp();
		}
		return GameCanvas.getLeader().getMaxHp();
	}

	private static int getCurrentHp(int index) {
		if (index == 0) {
			return GameCanvas.playerStats.hp;
		}
		return GameCanvas.getLeader().hp;
	}

	private static int getCurrentMp(int index) {
		if (index == 0) {
			return GameCanvas.playerStats.mp;
		}
		return GameCanvas.getLeader().mp;
	}

	private static int getAttackPower(int index) {
		if (index == 0) {
			return GameCanvas.playerStats.getAttack();
		}
		return GameCanvas.getLeader().getAttack();
	}

	private static int getDefensePower(int index) {
		if (index == 0) {
			return GameCanvas.playerStats.getDefense();
		}
		return GameCanvas.getLeader().getDefense();
	}

	/**
	 * Sets the top marquee text. draw calls this every frame, so an unchanged text returns early
	 * and the scroll keeps going; a new text restarts the scroll delay and puts marqueeX back to
	 * 4.
	 */
	private void setMarqueeText(String text) {
		if (this.marqueeText != null) {
			if (this.marqueeText.equals(text)) {
				return;
			}
			GameCanvas.marqueeDelay = 0;
			marqueeX = 4;
		}
		this.marqueeText = text;
	}

	/**
	 * Called by draw each frame while no message is queued. Only in state 12 of an undecided
	 * battle does it start the current fighter's move, and that move sets state 1, so each fighter
	 * starts once per turn.
	 */
	private void runEnemyTurn() {
		if (!battleOver && phase == 0) {
			switch (state) {
				case 0:
					return;
				case 12:
					updateFighterTurn(fighterIndex);
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Starts the move of fighter index. A dead fighter is skipped and, after the last one, the
	 * round ends. Its status ticks as in nextActor, where 11 skips the fighter and 13 poison can
	 * kill it. Then it steps right 15 pixels, picks a living player-side target and chooses
	 * between its one skill (column 7 of its data row) and a basic attack, either moving next to
	 * the target and playing an animation or spawning lead-in effect 124. When it reaches the
	 * move, state becomes 1.
	 */
	private void updateFighterTurn(int index) {
		GameObject enemy = getActorInSlot(index + 2);
		if (fighters[index].hp <= 0) {
			fighterIndex++;
			if (fighterIndex > enemyCount - 1) {
				endRound();
				nextActor();
			}
			return;
		}
		switch (enemy.status) {
			case 10:
				if (enemy.statusTurns > 0) {
					enemy.statusTurns--;
				}
				if (enemy.statusTurns == 0) {
					enemy.status = -1;
				}
				break;
			case 11:
				if (enemy.statusTurns > 0) {
					enemy.statusTurns--;
					fighterIndex++;
					if (enemy.statusTurns == 0) {
						enemy.status = -1;
					}
					if (fighterIndex > enemyCount - 1) {
						endRound();
						nextActor();
						return;
					}
					updateFighterTurn(fighterIndex);
					return;
				}
				break;
			case 13:
				if (enemy.statusTurns > 0) {
					enemy.statusTurns--;
					if (fighters[fighterIndex].hp > 0) {
						fighters[fighterIndex].addHp(-enemy.statusDamage);
						showPopup(String.valueOf(enemy.statusDamage), getActorInSlot(fighterIndex + 2).posX,
								getActorInSlot(fighterIndex + 2).posY, true, 1);
					}
					// Poison kill: remove the sprite, move the player's target off it and continue
					// with the next fighter.
					if (fighters[fighterIndex].hp <= 0) {
						fighters[fighterIndex].hp = 0;
						removeActorInSlot(fighterIndex + 2);
						advanceTarget();
						fighterIndex++;
						if (fighterIndex > enemyCount - 1) {
							endRound();
							nextActor();
							return;
						}
						updateFighterTurn(fighterIndex);
						return;
					}
				}
				if (enemy.statusTurns == 0) {
					enemy.status = -1;
				}
				break;
			case 14:
				if (enemy.statusTurns > 0) {
					enemy.statusTurns--;
				}
				if (enemy.statusTurns == 0) {
					enemy.status = -1;
				}
				break;
			case 15:
				if (enemy.statusTurns > 0) {
					enemy.statusTurns--;
				}
				if (enemy.statusTurns == 0) {
					enemy.status = -1;
				}
				break;
			default:
				break;
		}
		enemy.posX += 15;
		if (enemyTurn) {
			targetPlayer = pickPlayerTarget();
			if (battleMode == 0) {
				int rand;
				// Skill chance is column 8 of the enemy row; a roll at or below it uses the skill.
				// The skill's kind, skillTable column 10, can force the roll to 99, which cancels
				// the skill unless the chance is 99 or more.
				if ((rand = GameCanvas.randomRange(0, 0, 100)) <= GameData.enemyData[fighterIds[fighterIndex]][8]) {
					// Below status 15, kinds 1 and 4 are always cancelled, a heal (kind 2) is
					// cancelled at full HP and a cleanse (kind 3) when no status is set. At status
					// 15 or above only kind 2 at full HP and kind 3 are cancelled.
					if (enemy.status < 15) {
						switch (GameData.skillTable[GameData.enemyData[fighterIds[fighterIndex]][7]][10]) {
							case 1:
								rand = 99;
								break;
							case 2:
								if (fighters[fighterIndex].hp == fighters[fighterIndex].maxHp) {
									rand = 99;
								}
								break;
							case 3:
								if (enemy.status == -1) {
									rand = 99;
								}
								break;
							case 4:
								rand = 99;
								break;
							default:
								break;
						}
					} else {
						switch (GameData.skillTable[GameData.enemyData[fighterIds[fighterIndex]][7]][10]) {
							case 2:
								if (fighters[fighterIndex].hp == fighters[fighterIndex].maxHp) {
									rand = 99;
								}
								break;
							case 3:
								rand = 99;
								break;
							default:
								break;
						}
					}
				}
				if (rand <= GameData.enemyData[fighterIds[fighterIndex]][8]) {
					curSkill = new Attribute();
					curSkill.typeId = (byte) GameData.enemyData[fighterIds[fighterIndex]][7];
					// Skills whose animation is action 3 first play lead-in effect 124 at the
					// fighter, and its finish in draw starts action 3. Column 15 is an approach
					// offset from the target, with -1 meaning the sprite's width.
					if (GameData.skillTable[curSkill.typeId][12] == 3) {
						if (GameData.skillTable[curSkill.typeId][15] == -1) {
							spawnEffect(124, enemy.posX, enemy.posY, enemy.height, 0);
						} else {
							enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - GameData.skillTable[curSkill.typeId][15];
							spawnEffect(124, enemy.posX, enemy.posY, enemy.height, 0);
						}
					} else {
						if (GameData.skillTable[curSkill.typeId][15] == -1) {
							enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - enemy.width;
							enemy.posY = UiConstants.heroSlotY[1][targetPlayer] + 1;
						} else {
							enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - GameData.skillTable[curSkill.typeId][15];
							enemy.posY = UiConstants.heroSlotY[1][targetPlayer] + 1;
						}
						enemy.setAction(GameData.skillTable[curSkill.typeId][12], true);
					}
					state = 1;
				} else {
					curSkill = new Attribute();
					curSkill.typeId = 0;
					enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - enemy.width;
					enemy.posY = UiConstants.heroSlotY[1][targetPlayer] + 1;
					enemy.setAction(1, true);
				}
			} else if (battleMode == 1) {
				int rand;
				if ((rand = GameCanvas.randomRange(0, 0, 100)) <= GameData.bossData[fighterIds[fighterIndex]][8]) {
					if (enemy.status < 15) {
						switch (GameData.skillTable[GameData.bossData[fighterIds[fighterIndex]][7]][10]) {
							case 1:
								rand = 99;
								break;
							case 2:
								if (fighters[fighterIndex].hp == fighters[fighterIndex].maxHp) {
									rand = 99;
								}
								break;
							case 3:
								if (enemy.status == -1) {
									rand = 99;
								}
								break;
							case 4:
								rand = 99;
								break;
							default:
								break;
						}
					} else {
						switch (GameData.skillTable[GameData.bossData[fighterIds[fighterIndex]][7]][10]) {
							case 2:
								if (fighters[fighterIndex].hp == fighters[fighterIndex].maxHp) {
									rand = 99;
								}
								break;
							case 3:
								rand = 99;
								break;
							default:
								break;
						}
					}
				}
				if (rand <= GameData.bossData[fighterIds[fighterIndex]][8]) {
					curSkill = new Attribute();
					curSkill.typeId = (byte) GameData.bossData[fighterIds[fighterIndex]][7];
					if (GameData.skillTable[curSkill.typeId][12] == 3) {
						if (GameData.skillTable[curSkill.typeId][15] == -1) {
							spawnEffect(124, enemy.posX, enemy.posY, enemy.height, 0);
						} else {
							enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - GameData.skillTable[curSkill.typeId][15];
							spawnEffect(124, enemy.posX, enemy.posY, enemy.height, 0);
						}
					} else {
						if (GameData.skillTable[curSkill.typeId][15] == -1) {
							enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - enemy.width;
							enemy.posY = UiConstants.heroSlotY[1][targetPlayer] + 1;
						} else {
							enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - GameData.skillTable[curSkill.typeId][15];
							enemy.posY = UiConstants.heroSlotY[1][targetPlayer] + 1;
						}
						enemy.setAction(GameData.skillTable[curSkill.typeId][12], true);
					}
					state = 1;
				} else {
					curSkill = new Attribute();
					curSkill.typeId = 0;
					enemy.posX = UiConstants.heroSlotX[1][targetPlayer] - enemy.width;
					enemy.posY = UiConstants.heroSlotY[1][targetPlayer] + 1;
					enemy.setAction(1, true);
				}
			}
			// Reached in every mode, so the enemy's move always runs in state 1.
			state = 1;
		}
	}

	/**
	 * Restores a percentage of maximum HP (effect 16) or MP (effect 17); kind 5 means the target
	 * is the hero's PlayerStats and kind 6 a Hero pet, and other effects do nothing. Example: 10
	 * percent of 350 max HP adds 35.
	 */
	private static void applyPercentRecovery(Object target, int kind, int effect, int percent) {
		switch (kind) {
			case 5:
				switch (effect) {
					case 16:
						((PlayerStats) target).addHp(percent * ((PlayerStats) target).getMaxHp() / 100);
						return;
					case 17:
						((PlayerStats) target).addMp(percent * ((PlayerStats) target).getMaxMp() / 100);
						break;
					default:
						break;
				}
				return;
			case 6:
				switch (effect) {
					case 16:
						((Hero) target).addHp(percent * ((Hero) target).getMaxHp() / 100);
						return;
					case 17:
						((Hero) target).addMp(percent * ((Hero) target).getMaxMp() / 100);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Closes a round after the last fighter: hands the turn back to the player side, counts the
	 * round and applies per-round recovery. A living hero gains its MP recovery, with a popup, and
	 * the worn armour's percent recovery (equipTable column 6 picks HP or MP, column 9 the
	 * percent); the pet gains its MP recovery and every skill with effect 16 or 17 restores the
	 * percent that computeStat derives.
	 */
	private void endRound() {
		enemyTurn = false;
		fighterIndex = 0;
		roundCount++;
		if (GameCanvas.playerStats.hp > 0) {
			if (GameCanvas.playerStats.getMpRecovery() != 0) {
				GameCanvas.playerStats.addMp(GameCanvas.playerStats.getMpRecovery());
				showPopup(String.valueOf(GameCanvas.playerStats.getMpRecovery()), getActorInSlot(0).posX, getActorInSlot(0).posY, true, 1);
			}
			if (GameCanvas.wornArmour != null) {
				applyPercentRecovery(GameCanvas.playerStats, 5, GameData.equipTable[GameCanvas.wornArmour.itemId][6],
						GameData.equipTable[GameCanvas.wornArmour.itemId][9]);
			}
		}
		if (GameCanvas.getLeader() != null) {
			if (GameCanvas.getLeader().getMpRecovery() != 0) {
				GameCanvas.getLeader().addMp(GameCanvas.getLeader().getMpRecovery());
				showPopup(String.valueOf(GameCanvas.getLeader().getMpRecovery()), getActorInSlot(1).posX, getActorInSlot(1).posY,
						true, 1);
			}
			for (int i = 0; i < GameCanvas.getLeader().skills.size; i++) {
				Attribute skill = (Attribute) GameCanvas.getLeader().skills.get(i);
				if (GameData.skillTable[skill.typeId][6] == 16) {
					applyPercentRecovery(GameCanvas.getLeader(), 6, 16, GameCanvas.computeStat(skill, 7, GameData.effectFormulas[16]));
				} else if (GameData.skillTable[skill.typeId][6] == 17) {
					applyPercentRecovery(GameCanvas.getLeader(), 6, 17, GameCanvas.computeStat(skill, 7, GameData.effectFormulas[17]));
				}
			}
		}
	}

	/**
	 * Picks a random player-side member, rerolling until the drawn one has HP left. It only
	 * returns on success, so it must run while at least one member is alive.
	 */
	private int pickPlayerTarget() {
		int valid = 0;
		int result = -1;
		while (valid == 0) {
			switch (playerCount) {
				case 1:
					result = GameCanvas.randomRange(0, 0, playerCount);
					if (GameCanvas.playerStats.hp > 0) {
						valid = 1;
					}
					continue;
				case 2:
					if ((result = GameCanvas.randomRange(0, 0, playerCount)) == 0) {
						if (GameCanvas.playerStats.hp > 0) {
							valid = 1;
						}
						continue;
					}
					if (GameCanvas.getLeader().hp > 0) {
						valid = 1;
					}
					continue;
				default:
					continue;
			}
		}
		return result;
	}

	/**
	 * Counts player-side sprites still in actors; fallen members are removed from actors, so 0
	 * means the whole side is down.
	 */
	private int countPlayerSide() {
		int count = 0;
		for (int i = 0; i < actors.size; i++) {
			GameObject obj;
			if ((obj = (GameObject) actors.get(i)).slot == 0 || obj.slot == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Per-frame logic for each enemy sprite, keyed by its current animation. Idle with
	 * turnEndLocked waits past two counted frames, then moves fighterIndex to the next living
	 * fighter or ends the round, and calls nextActor. Attack actions 1 and 6 apply damage on their
	 * hit frame and, when finished, return the fighter to its slot, remove fallen player members
	 * and set turnEndLocked. Action 3 queues the skill's effect sprites when finished.
	 */
	private void onActorTurn(GameObject actor) {
		switch (actor.getAction()) {
			case 0:
				if (turnEndLocked) {
					enemyWaitFrames++;
					if (enemyWaitFrames > 2) {
						turnEndLocked = false;
						enemyWaitFrames = 0;
						// Next living fighter by enemy count: with three enemies, at index 0 with
						// fighter 1 dead and fighter 2 alive it moves to 2, and with both dead it
						// ends the round.
						switch (enemyCount) {
							case 1:
								fighterIndex = 0;
								endRound();
								break;
							case 2:
								if (fighterIndex == 0) {
									if (fighters[1].hp > 0) {
										fighterIndex++;
										break;
									}
									fighterIndex = 0;
									endRound();
									break;
								}
								if (fighterIndex == 1) {
									fighterIndex = 0;
									endRound();
								}
								break;
							case 3:
								if (fighterIndex == 0) {
									if (fighters[1].hp > 0) {
										fighterIndex++;
										break;
									}
									if (fighters[2].hp > 0) {
										fighterIndex = 2;
										break;
									}
									fighterIndex = 0;
									endRound();
									break;
								}
								if (fighterIndex == 1) {
									if (fighters[2].hp > 0) {
										fighterIndex++;
										break;
									}
									fighterIndex = 0;
									endRound();
									break;
								}
								if (fighterIndex == 2) {
									if (fighters[0].hp > 0) {
										fighterIndex = 0;
										endRound();
										break;
									}
									if (fighters[1].hp > 0) {
										fighterIndex = 1;
									}
									endRound();
								}
								break;
							default:
								break;
						}
						nextActor();
						return;
					}
				}
				break;
			case 1:
			case 6:
				// Hit frame: the first tick of an animation frame whose hit box has any non-zero
				// edge, so damage lands once per such frame. A critical shows popup style 2,
				// otherwise style 1.
				if (actor.getTick() == 0 && (actor.getHitEdges(false)[0] != 0 || actor.getHitEdges(false)[1] != 0
						|| actor.getHitEdges(false)[2] != 0 || actor.getHitEdges(false)[3] != 0)) {
					if (rollCritical(fighterIndex)) {
						showPopup(String.valueOf(calcDamage(targetPlayer, fighterIndex, true)), getActorInSlot(targetPlayer).posX,
								getActorInSlot(targetPlayer).posY, true, 2);
					} else {
						showPopup(String.valueOf(calcDamage(targetPlayer, fighterIndex, false)), getActorInSlot(targetPlayer).posX,
								getActorInSlot(targetPlayer).posY, true, 1);
					}
					showHitFlash(targetPlayer, true);
				}
				// Back to its slot coordinates; a hero at 0 HP is removed, and a fallen pet is
				// stored in lastPet, undeployed and removed.
				if (actor.finished) {
					actor.posX = UiConstants.enemySlotX[enemyCount - 1][fighterIndex];
					actor.posY = UiConstants.enemySlotY[enemyCount - 1][fighterIndex];
					if (GameCanvas.playerStats.hp <= 0) {
						removeActorInSlot(0);
					}
					if (GameCanvas.getLeader() != null && GameCanvas.getLeader().hp <= 0) {
						GameCanvas.battleIndex = -1;
						clearStatus(1);
						lastPet = GameCanvas.getLeader();
						GameCanvas.getLeader().deployed = false;
						removeActorInSlot(1);
					}
					actor.setAction(0, true);
					turnEndLocked = true;
					return;
				}
				break;
			case 2:
				if (actor.finished) {
					actor.setAction(0, true);
					return;
				}
				break;
			case 3:
				if (actor.finished) {
					applySkill(curSkill);
					actor.setAction(0, true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a 13 by 13 tile from image 46 just above the actor's head for statuses 10, 11, 13, 14
	 * and 15; -1 and every other value draw nothing.
	 */
	private static void drawStatusIcon(GameObject actor, Graphics graphics) {
		switch (actor.status) {
			case -1:
				return;
			case 10:
				GameCanvas.drawTile(graphics, 1, GameCanvas.getCachedImage(46), actor.posX + 0, actor.posY - actor.height - 6, 0, 0, 13, 13);
				return;
			case 11:
				GameCanvas.drawTile(graphics, 2, GameCanvas.getCachedImage(46), actor.posX + 0, actor.posY - actor.height - 6, 0, 0, 13, 13);
				return;
			case 13:
				GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(46), actor.posX + 0, actor.posY - actor.height - 6, 0, 0, 13, 13);
				return;
			case 14:
				GameCanvas.drawTile(graphics, 5, GameCanvas.getCachedImage(46), actor.posX + 0, actor.posY - actor.height - 6, 0, 0, 13, 13);
				break;
			case 15:
				GameCanvas.drawTile(graphics, 4, GameCanvas.getCachedImage(46), actor.posX + 0, actor.posY - actor.height - 6, 0, 0, 13, 13);
				return;
			default:
				break;
		}
	}

	/**
	 * Per-frame logic of the pet sprite, which mirrors updateHeroActor for basic attacks but takes
	 * its procs from the pet's gear. Idle after an action waits past two counted frames, then
	 * passes the turn and calls nextActor. The hit frame may pierce and applies damage; when the
	 * attack finishes, stun, poison and weakness procs roll, a dead target is removed and
	 * actionLocked is set.
	 */
	private void updatePetActor(GameObject actor) {
		switch (actor.getAction()) {
			case 0:
				if (actionLocked) {
					effectQueue.clear();
					waitFrames++;
					if (waitFrames > 2) {
						actionLocked = false;
						waitFrames = 0;
						// With two members, the hero's lock passes the turn to the pet if it
						// lives; the pet's lock, or a dead pet, starts the enemy side.
						switch (playerCount) {
							case 1:
								enemyTurn = true;
								break;
							case 2:
								if (actorIndex == 0) {
									if (GameCanvas.getLeader().hp > 0) {
										actorIndex++;
										break;
									}
									actorIndex = 0;
									enemyTurn = true;
									break;
								}
								if (actorIndex == 1) {
									actorIndex = 0;
									enemyTurn = true;
								}
								break;
							default:
								break;
						}
						nextActor();
						return;
					}
				}
				break;
			case 1:
				if (actor.getTick() == 0 && (actor.getHitEdges(false)[0] != 0 || actor.getHitEdges(false)[1] != 0
						|| actor.getHitEdges(false)[2] != 0 || actor.getHitEdges(false)[3] != 0)) {
					// Pierce proc from the pet's gear: on a target with no status and a roll under
					// chanceTable[12][2], the target gets status 0 and the next calcDamage cuts
					// defense by the gear's percent. Status 0 also makes the later procs of this
					// hit, which need -1, skip the target.
					if (actorIndex == 1 && GameCanvas.getPierceType(GameCanvas.getLeader()) == 12
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
						getActorInSlot(targetEnemy + 2).status = 0;
						piercePercent = (byte) GameCanvas.computeStat(GameCanvas.getPierceGear(GameCanvas.getLeader()), 7,
								GameData.effectFormulas[12]);
						piercePending = true;
					}
					if (rollCritical(actorIndex)) {
						showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, true)), getActorInSlot(targetEnemy + 2).posX,
								getActorInSlot(targetEnemy + 2).posY, true, 2);
					} else {
						showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, false)), getActorInSlot(targetEnemy + 2).posX,
								getActorInSlot(targetEnemy + 2).posY, true, 1);
					}
					showHitFlash(targetEnemy + 2, true);
				}
				if (actor.finished) {
					actor.posX = UiConstants.heroSlotX[actorIndex][actorIndex];
					actor.posY = UiConstants.heroSlotY[actorIndex][actorIndex];
					// Each proc needs the target still at status -1, so at most one of these lands
					// per hit; turns come from the pet's gear through computeStat.
					if (actorIndex == 1 && GameCanvas.getStunType(GameCanvas.getLeader()) == 11
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
						getActorInSlot(targetEnemy + 2).status = 11;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas
								.computeStat(GameCanvas.getStunGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[11]);
					}
					if (actorIndex == 1 && GameCanvas.getPoisonType(GameCanvas.getLeader()) == 13
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
						getActorInSlot(targetEnemy + 2).status = 13;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas
								.computeStat(GameCanvas.getPoisonGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[13]);
						getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
					}
					if (actorIndex == 1 && GameCanvas.getWeakType(GameCanvas.getLeader()) == 10
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
						getActorInSlot(targetEnemy + 2).status = 10;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas
								.computeStat(GameCanvas.getWeakGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[10]);
					}
					// Killing blow: remove the sprite and move the target to a living enemy.
					if (fighters[targetEnemy].hp <= 0) {
						removeActorInSlot(targetEnemy + 2);
						advanceTarget();
					}
					actor.setAction(0, true);
					actionLocked = true;
					return;
				}
				break;
			case 2:
				if (actor.finished) {
					actor.setAction(0, true);
					return;
				}
				break;
			case 3:
				if (actor.finished) {
					applySkill(curSkill);
					actor.setAction(0, true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Per-frame logic of the hero sprite, keyed by its animation. Idle after an action waits past
	 * two counted frames and hands the turn on. Actions 1 and 5 are hits whose procs come from the
	 * worn weapon and roll at the hit frame; action 5 also rolls the skill's own status. Action 3
	 * applies the skill when its frame equals skillTable column 13, action 6 when it finishes.
	 * Finished actions 2, 3, 4 and 6 return to idle at the end.
	 */
	private void updateHeroActor(GameObject hero) {
		switch (hero.getAction()) {
			case 0:
				if (actionLocked) {
					effectQueue.clear();
					waitFrames++;
					if (waitFrames > 2) {
						actionLocked = false;
						waitFrames = 0;
						switch (playerCount) {
							case 1:
								enemyTurn = true;
								break;
							case 2:
								if (actorIndex == 0) {
									if (GameCanvas.getLeader().hp > 0) {
										actorIndex++;
										break;
									}
									actorIndex = 0;
									enemyTurn = true;
									break;
								}
								if (actorIndex == 1) {
									actorIndex = 0;
									enemyTurn = true;
								}
								break;
							default:
								break;
						}
						nextActor();
						return;
					}
				}
				return;
			case 1:
				if (hero.getTick() == 0 && (hero.getHitEdges(false)[0] != 0 || hero.getHitEdges(false)[1] != 0
						|| hero.getHitEdges(false)[2] != 0 || hero.getHitEdges(false)[3] != 0)) {
					// Weapon pierce proc: status 0 on the target and piercePercent from equipTable
					// column 9, consumed by the calcDamage just below.
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 12
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
						getActorInSlot(targetEnemy + 2).status = 0;
						piercePercent = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
						piercePending = true;
					}
					if (rollCritical(actorIndex)) {
						showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, true)), getActorInSlot(targetEnemy + 2).posX,
								getActorInSlot(targetEnemy + 2).posY, true, 2);
					} else {
						showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, false)), getActorInSlot(targetEnemy + 2).posX,
								getActorInSlot(targetEnemy + 2).posY, true, 1);
					}
					// Weapon stun, poison and weakness procs roll at the hit frame after damage,
					// each needing the target still without status; equipTable column 9 gives the
					// turns.
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 11
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
						getActorInSlot(targetEnemy + 2).status = 11;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
					}
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 13
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
						getActorInSlot(targetEnemy + 2).status = 13;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
						getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
					}
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 10
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
						getActorInSlot(targetEnemy + 2).status = 10;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
					}
					showHitFlash(targetEnemy + 2, true);
				}
				// Back to the home slot; a killed target is removed and the target moves on before
				// the turn lock starts.
				if (hero.finished) {
					hero.posX = UiConstants.heroSlotX[actorIndex][actorIndex];
					hero.posY = UiConstants.heroSlotY[actorIndex][actorIndex];
					if (fighters[targetEnemy].hp <= 0) {
						removeActorInSlot(targetEnemy + 2);
						advanceTarget();
					}
					hero.setAction(0, true);
					actionLocked = true;
					return;
				}
				return;
			case 2:
				if (hero.finished) {
					break;
				}
				return;
			case 3:
				// Skills can release their effect mid-animation at the frame given in column 13.
				if (curSkill != null && hero.getFrame() == GameData.skillTable[curSkill.typeId][13]) {
					applySkill(curSkill);
				}
				if (hero.finished) {
					break;
				}
				return;
			case 4:
				if (hero.finished) {
					break;
				}
				return;
			case 5:
				if (hero.getTick() == 0 && (hero.getHitEdges(false)[0] != 0 || hero.getHitEdges(false)[1] != 0
						|| hero.getHitEdges(false)[2] != 0 || hero.getHitEdges(false)[3] != 0)) {
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 12
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
						getActorInSlot(targetEnemy + 2).status = 0;
						piercePercent = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
						piercePending = true;
					}
					if (rollCritical(actorIndex)) {
						showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, true)), getActorInSlot(targetEnemy + 2).posX,
								getActorInSlot(targetEnemy + 2).posY, true, 2);
					} else {
						showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, false)), getActorInSlot(targetEnemy + 2).posX,
								getActorInSlot(targetEnemy + 2).posY, true, 1);
					}
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 11
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
						getActorInSlot(targetEnemy + 2).status = 11;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
					}
					// Action 5 also rolls the skill's own status between the weapon procs.
					tryStatusEffect();
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 13
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
						getActorInSlot(targetEnemy + 2).status = 13;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
						getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
					}
					if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 10
							&& getActorInSlot(targetEnemy + 2).status == -1
							&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
						getActorInSlot(targetEnemy + 2).status = 10;
						getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
					}
					showHitFlash(targetEnemy + 2, true);
				}
				if (hero.finished) {
					hero.posX = UiConstants.heroSlotX[actorIndex][actorIndex];
					hero.posY = UiConstants.heroSlotY[actorIndex][actorIndex];
					if (fighters[targetEnemy].hp <= 0) {
						removeActorInSlot(targetEnemy + 2);
						advanceTarget();
					}
					hero.setAction(0, true);
					actionLocked = true;
					return;
				}
				return;
			// Action 6 starts after lead-in effect 124 or the mount overlay finishes.
			case 6:
				if (hero.finished) {
					if (curSkill != null) {
						applySkill(curSkill);
					}
					break;
				}
				return;
			default:
				return;
		}
		hero.setAction(0, true);
	}

	/**
	 * Rolls the current skill's own status (skillTable column 6) on the target enemy: it needs a
	 * living target without status, an effect id of 17 or less and a roll under
	 * chanceTable[effect][2]. Only 10, 11 and 13 set a status, with turns from computeStat; 13
	 * also sets poison damage from lastDamage.
	 */
	private void tryStatusEffect() {
		if (curSkill != null && fighters[targetEnemy].hp > 0 && GameData.skillTable[curSkill.typeId][6] <= 17
				&& getActorInSlot(targetEnemy + 2).status == -1
				&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[GameData.skillTable[curSkill.typeId][6]][2]) {
			switch (GameData.skillTable[curSkill.typeId][6]) {
				case 10:
					getActorInSlot(targetEnemy + 2).status = 10;
					getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7, GameData.effectFormulas[10]);
					break;
				case 11:
					getActorInSlot(targetEnemy + 2).status = 11;
					getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7, GameData.effectFormulas[11]);
					return;
				case 13:
					getActorInSlot(targetEnemy + 2).status = 13;
					getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7, GameData.effectFormulas[13]);
					getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Computes and applies one hit and returns the number shown. Player turn: the attacker's
	 * attack against the fighter's defense, with the pet's element giving plus or minus half
	 * attack. Enemy turn: fighter attack against hero or pet defense, with the pet's matchup
	 * reversed. Then come pierce, skill power and critical percent, status multipliers, the mount
	 * entry's bonus, the command-0 override and a floor for non-positive results. Example: attack
	 * 120, defense 40, power 150 give 80 * 150 / 100 = 120, or 180 with critical damage 150.
	 */
	private int calcDamage(int target, int attacker, boolean critical) {
		int critDamage = 0;
		int attack;
		int defense;
		if (!enemyTurn) {
			if (actorIndex == 0) {
				attack = getAttackPower(attacker);
				defense = fighters[target].defense;
				if (critical) {
					try {
						critDamage = GameCanvas.playerStats.getCritDamage();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				attack = getAttackPower(attacker);
				defense = fighters[target].defense;
				if (critical) {
					try {
						critDamage = GameCanvas.getLeader().getCritDamage();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (battleMode == 0) {
					if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.enemyData[fighters[target].monsterId][0]) == 1) {
						// Pet element advantage turns attack 100 into 150; disadvantage turns it
						// into 50.
						attack += attack * 50 / 100;
					} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.enemyData[fighters[target].monsterId][0]) == 2) {
						attack -= attack * 50 / 100;
					}
				} else if (battleMode == 1) {
					if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.bossData[fighters[target].monsterId][0]) == 1) {
						attack += attack * 50 / 100;
					} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.bossData[fighters[target].monsterId][0]) == 2) {
						attack -= attack * 50 / 100;
					}
				}
			}
		} else {
			if (targetPlayer == 0) {
				attack = fighters[attacker].attack;
				defense = getDefensePower(target);
			} else {
				attack = fighters[attacker].attack;
				defense = getDefensePower(target);
				if (battleMode == 0) {
					if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.enemyData[fighters[attacker].monsterId][0]) == 1) {
						// Against the pet the effect flips: the pet's advantage halves the enemy's
						// attack.
						attack -= attack * 50 / 100;
					} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.enemyData[fighters[attacker].monsterId][0]) == 2) {
						attack += attack * 50 / 100;
					}
				} else if (battleMode == 1) {
					if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.bossData[fighters[attacker].monsterId][0]) == 1) {
						attack -= attack * 50 / 100;
					} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
							GameData.bossData[fighters[attacker].monsterId][0]) == 2) {
						attack += attack * 50 / 100;
					}
				}
			}
			// critDamage stays 0 without a critical, which selects the plain formula below.
			if (critical) {
				try {
					critDamage = fighters[attacker].critDamage;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Pierce is used up by this one hit: 30 percent against defense 50 removes 15.
		if (piercePending) {
			GameCanvas.debugLog("\u51fa\u73b0\u7a7f\u523a");
			defense -= piercePercent * defense / 100;
			piercePending = false;
			piercePercent = 0;
		}
		int skillMult = 0;
		int damage;
		if (critDamage != 0) {
			GameCanvas.debugLog("\u66b4\u51fb");
			// Integer division happens after each step, so a difference of 7 with power 110 gives
			// 7 before any critical factor.
			damage = (attack - defense) * curSkill.getPower() / 100 * critDamage / 100;
		} else {
			damage = (attack - defense) * curSkill.getPower() / 100;
		}
		// skillMult stays 0 when no status applies, and a nonzero value is a percentage applied to
		// the damage. A target with status 10 takes 100 + ratioTable[0] percent, and on the enemy
		// turn status 15 on the target sets ratioTable[3] percent.
		if (!enemyTurn) {
			switch (getActorInSlot(target + 2).status) {
				case 10:
					skillMult = 100 + GameData.ratioTable[0];
					GameCanvas.debugLog("\u654c\u4eba\u865a\u5f31");
					break;
				default:
					break;
			}
			switch (getActorInSlot(attacker).status) {
				case 10:
					if (skillMult != 0) {
						skillMult -= 100 - GameData.ratioTable[0];
					} else {
						skillMult = GameData.ratioTable[0];
					}
					GameCanvas.debugLog("\u4e3b\u89d2\u6216\u8005\u5ba0\u7269 \u865a\u5f31");
					break;
				case 14:
					skillMult += GameData.ratioTable[2];
					GameCanvas.debugLog("\u4e3b\u89d2\u6216\u8005\u5ba0\u7269 \u6709\u4f24\u5bb3\u63d0\u5347");
					break;
				default:
					break;
			}
		} else {
			switch (getActorInSlot(target).status) {
				case 10:
					skillMult = 100 + GameData.ratioTable[0];
					GameCanvas.debugLog("\u4e3b\u89d2\u6216\u8005\u5ba0\u7269 \u865a\u5f31");
					break;
				case 15:
					skillMult = GameData.ratioTable[3];
					GameCanvas.debugLog("\u4e3b\u89d2\u6216\u8005\u5ba0\u7269 \u6709\u4f24\u5bb3\u51cf\u514d");
					break;
				default:
					break;
			}
		}
		if (skillMult != 0) {
			damage = damage * skillMult / 100;
		}
		if (!enemyTurn) {
			// Mount entry 0 adds its computeStat percent to damage dealt; entry 3 removes its
			// percent from damage taken.
			if (GameCanvas.findSelectedEntry() != null && GameCanvas.findSelectedEntry().id == 0) {
				damage += damage * GameCanvas.computeStat(GameCanvas.findSelectedEntry(), 2, GameData.mountBonuses[0]) / 100;
			}
		} else if (GameCanvas.findSelectedEntry() != null && GameCanvas.findSelectedEntry().id == 3) {
			damage -= damage * GameCanvas.computeStat(GameCanvas.findSelectedEntry(), 2, GameData.mountBonuses[3]) / 100;
		}
		// The instant-kill command is selected.
		if (!enemyTurn && (petCommandIndex == 0 || commandIndex == 0)) {
			damage = 999999;
		}
		// A result of 0 or less still deals 5 percent of attack, for example 3 from attack 60, and
		// that is what the popup shows.
		if (!enemyTurn) {
			if (damage > 0) {
				fighters[target].addHp(-damage);
			} else {
				fighters[target].addHp(-attack * 5 / 100);
				damage = attack * 5 / 100;
			}
		} else if (damage > 0) {
			if (target == 0) {
				GameCanvas.playerStats.addHp(-damage);
			} else {
				GameCanvas.getLeader().addHp(-damage);
			}
		} else {
			if (target == 0) {
				GameCanvas.playerStats.addHp(-attack * 5 / 100);
			} else {
				GameCanvas.getLeader().addHp(-attack * 5 / 100);
			}
			damage = attack * 5 / 100;
		}
		// The stored value is at least 5, so poison built from it has a base of at least 5.
		lastDamage = damage;
		if (lastDamage < 5) {
			lastDamage = 5;
		}
		return damage;
	}

	/**
	 * Queues the effect sprites of a skill when its animation releases them. Kind 0 (skillTable
	 * column 10) is offensive, other kinds support; column 0 picks one target (0) or everyone on
	 * that side. Offensive singles use targetEnemy or targetPlayer, support singles allyTarget or
	 * the acting fighter, and area versions create one sprite per living member, centred on screen
	 * when column 14 is 1. Enemy-side sprites get flag 1, all get slot 0 so state 1 plays them,
	 * and selected marks the sprites that trigger resolution in draw.
	 */
	private void applySkill(Attribute skill) {
		if (GameData.skillTable[skill.typeId][10] == 0) {
			if (GameData.skillTable[skill.typeId][0] == 0) {
				if (GameData.skillTable[skill.typeId][1] != -1) {
					GameObject effect;
					(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
							.setAction(GameData.skillTable[skill.typeId][11], true);
					if (!enemyTurn) {
						effect.posX = getActorInSlot(targetEnemy + 2).posX;
						effect.posY = getActorInSlot(targetEnemy + 2).posY;
					} else {
						effect.setFlag(1, true);
						effect.posX = getActorInSlot(targetPlayer).posX;
						effect.posY = getActorInSlot(targetPlayer).posY;
					}
					effect.selected = true;
					effect.slot = 0;
					effectQueue.add(effect);
					return;
				}
			} else if (!enemyTurn) {
				for (int i = 0; i < fighters.length; i++) {
					if (fighters[i].hp > 0 && GameData.skillTable[skill.typeId][1] != -1) {
						GameObject effect;
						(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
								.setAction(GameData.skillTable[skill.typeId][11], true);
						if (GameData.skillTable[skill.typeId][14] == 1) {
							effect.posX = GameCanvas.uiOffsetX + 120;
						} else {
							effect.posX = getActorInSlot(i + 2).posX;
						}
						effect.posY = getActorInSlot(i + 2).posY;
						// With exactly two living enemies only a sprite for fighter 0 is marked
						// selected; otherwise every sprite is.
						if (countLivingFighters() != 2 || i == 0) {
							effect.selected = true;
						}
						effect.slot = 0;
						effectQueue.add(effect);
					}
				}
			} else {
				for (int i = 0; i < playerCount; i++) {
					GameObject effect;
					if (i == 0) {
						if (GameCanvas.playerStats.hp <= 0 || GameData.skillTable[skill.typeId][1] == -1) {
							continue;
						}
						(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
								.setAction(GameData.skillTable[skill.typeId][11], true);
						effect.setFlag(1, true);
						if (GameData.skillTable[skill.typeId][14] == 1) {
							effect.posX = GameCanvas.uiOffsetX + 120;
						} else {
							effect.posX = getActorInSlot(i).posX;
						}
						effect.posY = getActorInSlot(i).posY;
						effect.selected = true;
					} else {
						if (GameCanvas.getLeader().hp <= 0 || GameData.skillTable[skill.typeId][1] == -1) {
							continue;
						}
						(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
								.setAction(GameData.skillTable[skill.typeId][11], true);
						effect.setFlag(1, true);
						if (GameData.skillTable[skill.typeId][14] == 1) {
							effect.posX = GameCanvas.uiOffsetX + 120;
						} else {
							effect.posX = getActorInSlot(i).posX;
						}
						effect.posY = getActorInSlot(i).posY;
						// The pet's sprite is marked selected unless two members stand and the
						// hero is alive.
						if (playerCount != 2 || GameCanvas.playerStats.hp <= 0) {
							effect.selected = true;
						}
					}
					effect.slot = 0;
					effectQueue.add(effect);
				}
			}
		} else if (GameData.skillTable[skill.typeId][0] == 0) {
			if (GameData.skillTable[skill.typeId][1] != -1) {
				GameObject effect;
				(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
						.setAction(GameData.skillTable[skill.typeId][11], true);
				if (!enemyTurn) {
					effect.posX = getActorInSlot(allyTarget).posX;
					effect.posY = getActorInSlot(allyTarget).posY;
				} else {
					effect.setFlag(1, true);
					effect.posX = getActorInSlot(fighterIndex + 2).posX;
					effect.posY = getActorInSlot(fighterIndex + 2).posY;
				}
				effect.selected = true;
				effect.slot = 0;
				effectQueue.add(effect);
				return;
			}
		} else if (!enemyTurn) {
			for (int i = 0; i < playerCount; i++) {
				if (i == 0) {
					if (GameCanvas.playerStats.hp > 0 && GameData.skillTable[skill.typeId][1] != -1) {
						GameObject effect;
						(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
								.setAction(GameData.skillTable[skill.typeId][11], true);
						if (GameData.skillTable[skill.typeId][14] == 1) {
							effect.posX = GameCanvas.uiOffsetX + 120;
						} else {
							effect.posX = getActorInSlot(i).posX;
						}
						effect.posY = getActorInSlot(i).posY;
						if (playerCount == 2 && i == 0) {
							effect.selected = true;
						}
						effect.slot = 0;
						effectQueue.add(effect);
					}
				} else if (GameCanvas.getLeader().hp > 0 && GameData.skillTable[skill.typeId][1] != -1) {
					GameObject effect;
					(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
							.setAction(GameData.skillTable[skill.typeId][11], true);
					if (GameData.skillTable[skill.typeId][14] == 1) {
						effect.posX = GameCanvas.uiOffsetX + 120;
					} else {
						effect.posX = getActorInSlot(i).posX;
					}
					effect.posY = getActorInSlot(i).posY;
					if (playerCount == 2 && GameCanvas.playerStats.hp <= 0) {
						effect.selected = true;
					}
					effect.slot = 0;
					effectQueue.add(effect);
				}
			}
		} else {
			for (int i = 0; i < fighters.length; i++) {
				if (fighters[i].hp > 0 && GameData.skillTable[skill.typeId][1] != -1) {
					GameObject effect;
					(effect = GameCanvas.createSprite(GameData.skillTable[skill.typeId][1], 0, false))
							.setAction(GameData.skillTable[skill.typeId][11], true);
					if (enemyTurn) {
						effect.setFlag(1, true);
					}
					if (GameData.skillTable[skill.typeId][14] == 1) {
						effect.posX = GameCanvas.uiOffsetX + 120;
					} else {
						effect.posX = getActorInSlot(i + 2).posX;
					}
					effect.posY = getActorInSlot(i + 2).posY;
					if (countLivingFighters() == 2 && i == 0) {
						effect.selected = true;
					}
					effect.slot = 0;
					effectQueue.add(effect);
				}
			}
		}
	}

	/**
	 * Creates an effect sprite centred vertically on a sprite of the given height. Kind 124 is the
	 * skill lead-in and 123 the item and capture effect, with action picking the variant. When
	 * curSkill is the selected mount's skill (mountInfo column 2) it also starts the mount overlay
	 * by setting skillEffectActive.
	 */
	private void spawnEffect(int kind, int x, int y, int height, int action) {
		GameObject effect;
		(effect = GameCanvas.createSprite(kind, 0, false)).setAction(action, true);
		effect.posX = x;
		effect.posY = y - height / 2;
		effect.selected = true;
		if (GameCanvas.findSelectedEntry() != null && curSkill != null
				&& curSkill.typeId == GameData.mountInfo[GameCanvas.findSelectedEntry().id][2]) {
			GameCanvas.panStep = 0;
			skillEffectActive = true;
		}
		effectQueue.add(effect);
	}

	/**
	 * Starts the potion effect on a target: consumableData column 8 of 1 plays action 2, whose
	 * finish adds column 1 to HP, and 2 plays action 3, whose finish adds column 2 to MP; other
	 * types play nothing.
	 */
	private void applyItemEffect(Coord item, GameObject target) {
		if (GameData.consumableData[item.id][8] == 1) {
			spawnEffect(123, target.posX, target.posY, target.height, 2);
			return;
		}
		if (GameData.consumableData[item.id][8] == 2) {
			spawnEffect(123, target.posX, target.posY, target.height, 3);
		}
	}

	/**
	 * Routes one frame of keys by state. Nothing happens while a message is queued or an action
	 * lock is held. State 0 moves the command cursor and confirms a command; other listed states
	 * call their own handlers.
	 */
	public final void handleBattleInput() {
		if (GameCanvas.messageQueue.isEmpty() && !actionLocked && !turnEndLocked) {
			switch (state) {
				case 0:
					if (GameCanvas.isKeyPressed(64)) {
						return;
					}
					// Confirming needs the menu fully open (menuOpenStep 5). In NPC battles a
					// guideCommand restricts confirmation to that command and shows a hint for any
					// other.
					if (GameCanvas.isKeyPressed(176) && menuOpenStep == 5) {
						if (GameCanvas.battleIsNpc) {
							if (GameCanvas.guideCommand != -1) {
								if (GameCanvas.guideCommand == commandIndex) {
									if (actorIndex == 0) {
										handleCommand(commandIndex);
										return;
									}
									if (actorIndex == 1) {
										handlePetCommand(petCommandIndex);
										return;
									}
									break;
								}
								showHint(GameCanvas.guideCommandHint);
								return;
							}
							if (actorIndex == 0) {
								handleCommand(commandIndex);
								return;
							}
							if (actorIndex == 1) {
								handlePetCommand(petCommandIndex);
								return;
							}
							break;
						}
						if (actorIndex == 0) {
							handleCommand(commandIndex);
							return;
						}
						if (actorIndex == 1) {
							handlePetCommand(petCommandIndex);
							return;
						}
						break;
					}
					// Hero commands form the cross drawn by drawCommandMenu: 3 at the centre, 2
					// left, 4 right, 1 and 0 above, 5 and 6 below. This key moves from the centre
					// column to 4 and from 2 to the centre; the pet's four commands cycle forward.
					if (GameCanvas.isKeyPressed(1026)) {
						if (actorIndex == 0) {
							if (commandIndex != 0 && commandIndex != 3 && commandIndex != 1 && commandIndex != 5 && commandIndex != 6) {
								if (commandIndex == 2) {
									commandIndex = 3;
								}
							} else {
								commandIndex = 4;
							}
							// The cursor action is the index minus one; command 0 shows its own
							// sprite, so no action is set for it.
							if (commandIndex != 0) {
								cursorSprite.setAction(commandIndex - 1, true);
								return;
							}
							break;
						}
						if (actorIndex == 1) {
							petCommandIndex = (byte) ((petCommandIndex + 1) % petCommandNames.length);
							if (petCommandIndex == 1) {
								cursorSprite.setAction(2, true);
								return;
							}
							if (petCommandIndex == 2) {
								cursorSprite.setAction(4, true);
								return;
							}
							if (petCommandIndex == 3) {
								cursorSprite.setAction(5, true);
								return;
							}
						}
						break;
					}
					// Moves from the centre column to 2 and from 4 to the centre; the pet cycles
					// backward.
					if (GameCanvas.isKeyPressed(513)) {
						if (actorIndex == 0) {
							if (commandIndex != 0 && commandIndex != 3 && commandIndex != 1 && commandIndex != 5 && commandIndex != 6) {
								if (commandIndex == 4) {
									commandIndex = 3;
								}
							} else {
								commandIndex = 2;
							}
							if (commandIndex != 0) {
								cursorSprite.setAction(commandIndex - 1, true);
								return;
							}
							break;
						}
						if (actorIndex == 1) {
							if (--petCommandIndex < 0) {
								petCommandIndex = (byte) (petCommandNames.length - 1);
							}
							if (petCommandIndex == 1) {
								cursorSprite.setAction(2, true);
								return;
							}
							if (petCommandIndex == 2) {
								cursorSprite.setAction(4, true);
								return;
							}
							if (petCommandIndex == 3) {
								cursorSprite.setAction(5, true);
								return;
							}
						}
						break;
					}
					// Moves up the column: 1 to 0, the row items 2, 3 and 4 to 1, 5 to 3, 6 to 5.
					if (GameCanvas.isKeyPressed(260)) {
						if (actorIndex == 0) {
							if (commandIndex == 1) {
								commandIndex = 0;
							} else if (commandIndex != 2 && commandIndex != 4 && commandIndex != 3) {
								if (commandIndex == 5) {
									commandIndex = 3;
								} else if (commandIndex == 6) {
									commandIndex = 5;
								}
							} else {
								commandIndex = 1;
							}
							if (commandIndex != 0) {
								cursorSprite.setAction(commandIndex - 1, true);
								return;
							}
							break;
						}
						if (actorIndex == 1) {
							if (--petCommandIndex < 0) {
								petCommandIndex = (byte) (petCommandNames.length - 1);
							}
							if (petCommandIndex == 1) {
								cursorSprite.setAction(2, true);
								return;
							}
							if (petCommandIndex == 2) {
								cursorSprite.setAction(4, true);
								return;
							}
							if (petCommandIndex == 3) {
								cursorSprite.setAction(5, true);
								return;
							}
						}
						break;
					}
					// Moves down the column: 0 to 1, 1 to 3, the row items 2, 3 and 4 to 5, 5 to
					// 6.
					if (GameCanvas.isKeyPressed(2056)) {
						if (actorIndex == 0) {
							if (commandIndex == 0) {
								commandIndex = 1;
							} else if (commandIndex == 1) {
								commandIndex = 3;
							} else if (commandIndex == 5) {
								commandIndex = 6;
							} else if (commandIndex == 2 || commandIndex == 4 || commandIndex == 3) {
								commandIndex = 5;
							}
							if (commandIndex != 0) {
								cursorSprite.setAction(commandIndex - 1, true);
								return;
							}
							break;
						}
						if (actorIndex == 1) {
							petCommandIndex = (byte) ((petCommandIndex + 1) % petCommandNames.length);
							if (petCommandIndex == 1) {
								cursorSprite.setAction(2, true);
								return;
							}
							if (petCommandIndex == 2) {
								cursorSprite.setAction(4, true);
								return;
							}
							if (petCommandIndex == 3) {
								cursorSprite.setAction(5, true);
								return;
							}
						}
					}
					break;
				// Every other listed state hands the frame's keys to its own handler.
				case 4:
					updateTargetSelect();
					return;
				case 5:
					updateAllySelect();
					return;
				case 6:
					updateCaptureList();
					return;
				case 7:
					updateItemMenu();
					return;
				case 8:
					updateResultMenu();
					return;
				case 9:
					updatePetSelect();
					return;
				case 10:
					updateMountList();
					return;
				case 11:
					updateSkillList();
					return;
				case 14:
					updateHint();
					return;
				case 15:
					updateRevivePrompt();
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Returns to the command menu and lets nextActor pick the acting member; used after a revival.
	 */
	public final void resetAndContinue() {
		resetBattleState();
		nextActor();
	}

	/**
	 * Ends the battle as a defeat; result stage 1 leaves on the next result update.
	 */
	public final void forceEndBattle() {
		resetBattleState();
		battleOver = true;
		resultStage = 1;
		phase = 3;
		state = 8;
	}

	/**
	 * Revive prompt keys. Key 32 revives for free when flags2[1] is 0; otherwise it requests
	 * purchase 3 and reports the outcome to onPurchaseResult. Key 64 gives up and ends as a
	 * defeat.
	 */
	private void updateRevivePrompt() {
		if (GameCanvas.isKeyPressed(32)) {
			if (GameCanvas.flags2[1] == 0) {
				resetPets();
				resetAndContinue();
				return;
			}
			if (GameCanvas.getUi().requestPurchase(3, Texts.billingCodes[3], 20)) {
				GameCanvas.onPurchaseResult(true, 3);
				return;
			}
			GameCanvas.onPurchaseResult(false, 3);
			return;
		}
		if (GameCanvas.isKeyPressed(64)) {
			forceEndBattle();
		}
	}

	/**
	 * Opens the hint box with the text wrapped to width 230 using '~', remembering the state to
	 * restore.
	 */
	private void showHint(String text) {
		hintLines = GameCanvas.wrapText(text, GameCanvas.font, 230, '~');
		returnState = state;
		state = 14;
	}

	/**
	 * Draws the hint box centred on y 160 in the 240-pixel area: height is lines times lineHeight
	 * plus 10, so three lines of 16 give 58 and a top of 131. Each line is centred; the shift
	 * binds looser than the minus, so x is (240 - width) / 2.
	 */
	private static void drawHint(Graphics graphics) {
		int height = GameCanvas.lineHeight * hintLines.length + 10;
		int top = 160 - height / 2;
		graphics.translate(GameCanvas.uiOffsetX, GameCanvas.offsetY);
		GameCanvas.drawFrame(graphics, 0, top, 240, height);
		for (int i = 0; i < hintLines.length; i++) {
			int x = 240 - GameCanvas.font.stringWidth(hintLines[i]) >> 1;
			GameCanvas.drawOutlinedString(graphics, hintLines[i], x, top + 5 + i * GameCanvas.lineHeight);
		}
		graphics.translate(-GameCanvas.uiOffsetX, -GameCanvas.offsetY);
	}

	/**
	 * Key 176 closes the hint and restores returnState.
	 */
	private void updateHint() {
		if (GameCanvas.isKeyPressed(176)) {
			state = returnState;
		}
	}

	/**
	 * Casts skill 81 for the acting member along the same path as confirming an enemy target: MP
	 * check, single or area flag, then either lead-in effect 124 for animation 6 or moving next to
	 * targetEnemy and playing the skill's animation, followed by the MP deduction and state 1. A
	 * non-offensive kind stops after setting singleTarget. Too little MP clears curSkill and shows
	 * a message.
	 */
	public final void castDefaultSkill() {
		curSkill = new Attribute();
		curSkill.typeId = 81;
		if (curSkill.getManaCost() <= getCurrentMp(actorIndex)) {
			if (GameData.skillTable[curSkill.typeId][0] == 0) {
				singleTarget = true;
			} else {
				singleTarget = false;
			}
			if (GameData.skillTable[curSkill.typeId][10] == 0) {
				if (GameData.skillTable[curSkill.typeId][12] == 6) {
					if (GameData.skillTable[curSkill.typeId][15] == -1) {
						spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
								getActorInSlot(actorIndex).height, 0);
					} else {
						// Stand column 15 pixels right of the target, or one sprite width when
						// column 15 is -1.
						getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
								+ GameData.skillTable[curSkill.typeId][15];
						getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
						spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
								getActorInSlot(actorIndex).height, 0);
					}
				} else {
					if (GameData.skillTable[curSkill.typeId][15] == -1) {
						getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
								+ getActorInSlot(actorIndex).width;
						getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
					} else {
						getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
								+ GameData.skillTable[curSkill.typeId][15];
						getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
					}
					getActorInSlot(actorIndex).setAction(GameData.skillTable[curSkill.typeId][12], true);
				}
				changeMp(actorIndex, -curSkill.getManaCost());
				state = 1;
				return;
			}
		} else {
			curSkill = null;
			GameCanvas.showInfo("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
		}
	}

	/**
	 * Runs a confirmed hero command: 0 is gated by flags2[1] and a purchase, 1 opens capture items
	 * (refused in boss battles outside NPC battles), 2 pets and 4 mounts unlock by progress in
	 * eventValues[0], 3 opens skills, 5 items, and 6 tries to flee.
	 */
	private void handleCommand(int command) {
		switch (command) {
			case 0:
				if (GameCanvas.flags2[1] == 0) {
					GameCanvas.showInfo("\u6b64\u529f\u80fd\u7a0d\u540e\u5f00\u542f");
					return;
				}
				if (GameCanvas.getUi().requestPurchase(6, Texts.billingCodes[6], 20)) {
					GameCanvas.onPurchaseResult(true, 6);
					return;
				}
				GameCanvas.onPurchaseResult(false, 6);
				return;
			case 1:
				GameCanvas.listCursor = 0;
				GameCanvas.filteredEquipment.clear();
				if (GameCanvas.battleIsNpc) {
					openCaptureList();
					return;
				}
				if (battleMode == 1) {
					GameCanvas.showInfo("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u6355\u6349.");
					return;
				}
				openCaptureList();
				return;
			case 2:
				// Pets need eventValues[0] of at least 4; mounts, below, need 32.
				if (GameCanvas.eventValues[0] >= 4) {
					if (!GameCanvas.partyPets.isEmpty()) {
						openPetList();
						return;
					}
					GameCanvas.showInfo("\u65e0\u5ba0\u7269");
					return;
				}
				GameCanvas.showInfo("\u6b64\u529f\u80fd\u7a0d\u540e\u5f00\u542f");
				return;
			case 3:
				openSkillList();
				return;
			case 4:
				if (GameCanvas.eventValues[0] >= 32) {
					if (!GameCanvas.mountList.isEmpty()) {
						openMountList();
						return;
					}
					GameCanvas.showInfo("\u65e0\u5750\u9a91");
					return;
				}
				GameCanvas.showInfo("\u6b64\u529f\u80fd\u7a0d\u540e\u5f00\u542f");
				return;
			case 5:
				GameCanvas.listCursor = 0;
				GameCanvas.filteredEquipment.clear();
				openItemList();
				return;
			case 6:
				if (battleMode == 1) {
					GameCanvas.showInfo("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u9003\u8dd1.");
					return;
				}
				// Fleeing succeeds on a roll under 30: statuses are cleared, a fallen hero and
				// fallen pets get 1 HP, and the canvas switches to state 10. A failed flee puts
				// the sprite back and spends the turn; waitFrames 2 makes the next idle frame pass
				// the three-frame wait at once.
				if (GameCanvas.randomRange(0, 0, 100) < 30) {
					clearStatus(0);
					clearStatus(1);
					if (GameCanvas.playerStats.hp <= 0) {
						GameCanvas.playerStats.hp = 1;
					}
					for (int i = 0; i < GameCanvas.partyPets.size; i++) {
						Unit unit;
						if ((unit = (Hero) GameCanvas.partyPets.get(i)).hp <= 0) {
							unit.hp = 1;
						}
					}
					game.setState((byte) 10, 7);
					return;
				}
				getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
				getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
				waitFrames = 2;
				actionLocked = true;
				GameCanvas.showInfo("\u9003\u8dd1\u5931\u8d25.");
				break;
			default:
				break;
		}
	}

	/**
	 * Runs a confirmed pet command: 0 goes through confirmPurchase and onMenuAction, 1 opens
	 * skills, 2 items, and 3 tries to flee with the same roll under 30 as the hero.
	 */
	private void handlePetCommand(int command) {
		switch (command) {
			case 0:
				if (GameCanvas.flags2[1] == 0) {
					GameCanvas.showInfo("\u6b64\u529f\u80fd\u7a0d\u540e\u5f00\u542f");
					return;
				}
				if (GameCanvas.getUi().confirmPurchase(6, Config.shopItemNames[6], 20)) {
					GameCanvas.onMenuAction(true, 6);
					return;
				}
				GameCanvas.onMenuAction(false, 6);
				return;
			case 1:
				openSkillList();
				return;
			case 2:
				GameCanvas.listCursor = 0;
				GameCanvas.filteredEquipment.clear();
				openItemList();
				return;
			case 3:
				if (battleMode == 1) {
					GameCanvas.showInfo("\u672c\u573a\u6218\u6597\u65e0\u6cd5\u9003\u8dd1.");
					return;
				}
				if (GameCanvas.randomRange(0, 0, 100) < 30) {
					clearStatus(0);
					clearStatus(1);
					if (GameCanvas.playerStats.hp <= 0) {
						GameCanvas.playerStats.hp = 1;
					}
					for (int i = 0; i < GameCanvas.partyPets.size; i++) {
						Unit unit;
						if ((unit = (Hero) GameCanvas.partyPets.get(i)).hp <= 0) {
							unit.hp = 1;
						}
					}
					game.setState((byte) 10, 7);
					return;
				}
				getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
				getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
				waitFrames = 2;
				actionLocked = true;
				GameCanvas.showInfo("\u9003\u8dd1\u5931\u8d25.");
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the skill list at its first entry. For the pet it rebuilds petSkillList, leaving out
	 * skills whose column 16 is 5; the hero uses its full list. In NPC battles a pending guideHint
	 * is shown once and then emptied.
	 */
	private void openSkillList() {
		GameCanvas.equipCursor = 0;
		returnState = state;
		state = 11;
		if (actorIndex == 1) {
			petSkillList.clear();
			for (int i = 0; i < GameCanvas.getLeader().skills.size; i++) {
				Attribute skill = (Attribute) GameCanvas.getLeader().skills.get(i);
				if (GameData.skillTable[skill.typeId][16] != 5) {
					petSkillList.add(skill);
				}
			}
		}
		if (GameCanvas.battleIsNpc && !GameCanvas.guideHint.equals("")) {
			showHint(GameCanvas.guideHint);
			GameCanvas.guideHint = "";
		}
	}

	/**
	 * Opens the mount list after refreshing the canvas list, with the same one-time guide hint.
	 */
	private void openMountList() {
		returnState = state;
		GameCanvas.refreshPetList();
		state = 10;
		if (GameCanvas.battleIsNpc && !GameCanvas.guideHint.equals("")) {
			showHint(GameCanvas.guideHint);
			GameCanvas.guideHint = "";
		}
	}

	/**
	 * Mount list keys. In NPC battles with a guide target only that mount id is accepted, and
	 * taking it spends the turn and shows the done message. Outside NPC battles the UI handles the
	 * key first, then the mount under the cursor is switched in and the turn is spent. Key 64
	 * backs out, 3855 goes to the UI, and 65536 cycles actionState.
	 */
	private void updateMountList() {
		if (GameCanvas.isKeyPressed(176)) {
			if (GameCanvas.battleIsNpc) {
				if (GameCanvas.guideTargetId != -1) {
					if (GameCanvas.cursorIndex < GameCanvas.mountList.size) {
						if (GameCanvas.guideTargetId == ((ItemSlot) GameCanvas.mountList.get(GameCanvas.cursorIndex)).id) {
							actionLocked = true;
							switchMount((ItemSlot) GameCanvas.mountList.get(GameCanvas.cursorIndex));
							GameCanvas.showMessage("\u63d0\u793a", GameCanvas.guideDoneHint, 0);
							return;
						}
						showHint(GameCanvas.guideWrongHint);
						return;
					}
				} else if (GameCanvas.cursorIndex < GameCanvas.mountList.size) {
					switchMount((ItemSlot) GameCanvas.mountList.get(GameCanvas.cursorIndex));
					return;
				}
			} else {
				GameCanvas.getUi().handleMountInput();
				if (GameCanvas.cursorIndex < GameCanvas.mountList.size) {
					switchMount((ItemSlot) GameCanvas.mountList.get(GameCanvas.cursorIndex));
					actionLocked = true;
					return;
				}
			}
		} else {
			if (GameCanvas.isKeyPressed(64)) {
				state = returnState;
				return;
			}
			if (GameCanvas.isKeyPressed(3855)) {
				GameCanvas.getUi().handleMountInput();
				return;
			}
			if (GameCanvas.isKeyPressed(65536)) {
				GameCanvas.actionState = (byte) ((GameCanvas.actionState + 1) % GameCanvas.menuCount);
				GameCanvas.resetKeys();
			}
		}
	}

	/**
	 * Opens the pet list with the cursor on the first pet and any previous pick cleared.
	 */
	private void openPetList() {
		returnState = state;
		listPicked = false;
		GameCanvas.heroCursor = 0;
		state = 9;
		if (GameCanvas.battleIsNpc && !GameCanvas.guideHint.equals("")) {
			showHint(GameCanvas.guideHint);
			GameCanvas.guideHint = "";
		}
	}

	/**
	 * Replaces the hero sprite for a mount. If the hero already shows that mount's sprite
	 * (mountInfo column 1), it changes to sprite 79 and form 4; otherwise it takes the mount's
	 * sprite and the form from column 0. The old sprite's images are unloaded. This runs in state
	 * 10, where removeActorInSlot skips its end check, so the brief absence of slot 0 is not taken
	 * for defeat.
	 */
	private void switchMount(ItemSlot mount) {
		if (getActorInSlot(0) != null) {
			if (getActorInSlot(0).type == GameData.mountInfo[mount.id][1]) {
				GameCanvas.unloadAnimationImages(getActorInSlot(0).type);
				removeActorInSlot(0);
				GameObject obj;
				(obj = GameCanvas.createSprite(79, 0, false)).slot = 0;
				obj.posX = UiConstants.heroSlotX[obj.slot][obj.slot];
				obj.posY = UiConstants.heroSlotY[obj.slot][obj.slot];
				obj.width = obj.getBodyBounds(false)[2] - obj.getBodyBounds(false)[0];
				obj.height = obj.getBodyBounds(false)[3] - obj.getBodyBounds(false)[1];
				actors.insert(obj, 0);
				GameCanvas.setBattleSpriteType(4);
				GameCanvas.playerForm = 4;
				return;
			}
			GameCanvas.unloadAnimationImages(getActorInSlot(0).type);
			removeActorInSlot(0);
			if (mount != null) {
				GameObject obj;
				(obj = GameCanvas.createSprite(GameData.mountInfo[mount.id][1], 0, false)).slot = 0;
				obj.posX = UiConstants.heroSlotX[obj.slot][obj.slot];
				obj.posY = UiConstants.heroSlotY[obj.slot][obj.slot];
				obj.width = obj.getBodyBounds(false)[2] - obj.getBodyBounds(false)[0];
				obj.height = obj.getBodyBounds(false)[3] - obj.getBodyBounds(false)[1];
				actors.insert(obj, 0);
				GameCanvas.playerForm = (byte) GameData.mountInfo[mount.id][0];
				GameCanvas.setBattleSpriteType(GameCanvas.playerForm);
			}
		}
	}

	/**
	 * Replaces the pet sprite in slot 1 with one for pet, or leaves the slot empty for null,
	 * unloading the old sprite's images. The new sprite goes to list index 1, and playerCount
	 * follows whether getLeader now returns a pet.
	 */
	private void switchPet(Hero pet) {
		if (getActorInSlot(1) != null) {
			GameCanvas.unloadAnimationImages(getActorInSlot(1).type);
			removeActorInSlot(1);
		}
		if (pet != null) {
			GameObject obj;
			(obj = GameCanvas.createSprite(GameData.petStats[pet.typeId][7], 0, false)).slot = 1;
			obj.posX = UiConstants.heroSlotX[obj.slot][obj.slot];
			obj.posY = UiConstants.heroSlotY[obj.slot][obj.slot];
			obj.width = obj.getBodyBounds(false)[2] - obj.getBodyBounds(false)[0];
			obj.height = obj.getBodyBounds(false)[3] - obj.getBodyBounds(false)[1];
			actors.insert(obj, 1);
		}
		if (GameCanvas.getLeader() != null) {
			playerCount = 2;
			return;
		}
		playerCount = 1;
	}

	/**
	 * Pet list keys. NPC battles with a guide target accept only that pet type, then switch it in
	 * and spend the turn. Otherwise the UI handles the key; once it reports a pick, the picked pet
	 * enters and spends the turn if it is the one at battleIndex, else the pet slot is emptied.
	 * Key 64 backs out unless the UI is confirming.
	 */
	private void updatePetSelect() {
		if (GameCanvas.isKeyPressed(176)) {
			if (GameCanvas.battleIsNpc) {
				if (GameCanvas.guideTargetId != -1) {
					if (GameCanvas.guideTargetId == ((Hero) GameCanvas.partyPets.get(GameCanvas.heroCursor)).typeId) {
						getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
						getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
						actionLocked = true;
						switchPet((Hero) GameCanvas.partyPets.get(GameCanvas.heroCursor));
						GameCanvas.showMessage("\u63d0\u793a", GameCanvas.guideDoneHint, 0);
						return;
					}
					showHint(GameCanvas.guideWrongHint);
					return;
				}
				GameCanvas.getUi().handlePetKey();
				if (listPicked) {
					if (GameCanvas.battleIndex == GameCanvas.heroCursor) {
						getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
						getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
						actionLocked = true;
						switchPet((Hero) GameCanvas.partyPets.get(GameCanvas.heroCursor));
					} else {
						switchPet(null);
					}
					listPicked = false;
					return;
				}
			} else {
				GameCanvas.getUi().handlePetKey();
				if (listPicked) {
					if (GameCanvas.battleIndex == GameCanvas.heroCursor) {
						getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
						getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
						actionLocked = true;
						switchPet((Hero) GameCanvas.partyPets.get(GameCanvas.heroCursor));
					} else {
						switchPet(null);
					}
					listPicked = false;
					return;
				}
			}
		} else {
			if (GameCanvas.isKeyPressed(64)) {
				if (!GameCanvas.confirmingHero) {
					state = returnState;
					return;
				}
				GameCanvas.getUi().handlePetKey();
				return;
			}
			if (GameCanvas.isKeyPressed(3855)) {
				GameCanvas.getUi().handlePetKey();
			}
		}
	}

	/**
	 * Opens the capture list: consumables of type 0 (consumableData column 8) are copied into
	 * filteredEquipment. In NPC battles the pending hint goes out once as a message.
	 */
	private void openCaptureList() {
		GameCanvas.itemScroll = 0;
		returnState = state;
		capturePicked = false;
		GameCanvas.filteredEquipment.clear();
		for (int i = 0; i < GameCanvas.consumableList.size; i++) {
			Coord item = (Coord) GameCanvas.consumableList.get(i);
			if (GameData.consumableData[item.id][8] == 0) {
				GameCanvas.filteredEquipment.add(item);
			}
		}
		state = 6;
		if (GameCanvas.battleIsNpc && !GameCanvas.guideHint.equals("")) {
			GameCanvas.showMessage("\u63d0\u793a", GameCanvas.guideHint, 0);
			GameCanvas.guideHint = "";
		}
	}

	/**
	 * Capture list keys. Confirming on a non-empty list picks the item under the cursor once (only
	 * the guide's item when one is set) and opens single-target enemy selection. Key 64 backs out
	 * only without a guide target; 260 and 2056 move the cursor without wrapping.
	 */
	private void updateCaptureList() {
		if (GameCanvas.isKeyPressed(176) && !GameCanvas.filteredEquipment.isEmpty()) {
			if (GameCanvas.battleIsNpc) {
				if (GameCanvas.guideTargetId != -1) {
					if (GameCanvas.guideTargetId == ((Coord) GameCanvas.filteredEquipment.get(GameCanvas.listCursor)).id) {
						if (!capturePicked) {
							capturePicked = true;
							pickedCapture = (Coord) GameCanvas.filteredEquipment.get(GameCanvas.listCursor);
						}
					} else {
						showHint(GameCanvas.guideWrongHint);
					}
				} else if (!capturePicked) {
					capturePicked = true;
					pickedCapture = (Coord) GameCanvas.filteredEquipment.get(GameCanvas.listCursor);
				}
			} else if (!capturePicked) {
				capturePicked = true;
				pickedCapture = (Coord) GameCanvas.filteredEquipment.get(GameCanvas.listCursor);
			}
			if (capturePicked) {
				singleTarget = true;
				enterTargetSelect();
				return;
			}
		} else if (GameCanvas.isKeyPressed(64)) {
			if (GameCanvas.guideTargetId == -1) {
				state = returnState;
				return;
			}
		} else if (GameCanvas.isKeyPressed(260)) {
			if (GameCanvas.listCursor > 0) {
				GameCanvas.listCursor--;
				return;
			}
		} else if (GameCanvas.isKeyPressed(2056)) {
			if (GameCanvas.listCursor < GameCanvas.filteredEquipment.size - 1) {
				GameCanvas.listCursor++;
				return;
			}
		} else if (GameCanvas.isKeyPressed(65536)) {
			GameCanvas.actionState = (byte) ((GameCanvas.actionState + 1) % GameCanvas.menuCount);
			GameCanvas.resetKeys();
		}
	}

	// Moves the target cursor to the next living enemy.
	private void advanceTarget() {
		// Tries the other indices in order and keeps the current target when none lives: with
		// three enemies, from 1 it tries 2 then 0, and from 2 it tries 0 then 1.
		switch (enemyCount) {
			case 1:
				return;
			case 2:
				if (targetEnemy == 0) {
					if (fighters[1].hp > 0) {
						targetEnemy = 1;
						return;
					}
					break;
				}
				if (targetEnemy == 1 && fighters[0].hp > 0) {
					targetEnemy = 0;
					return;
				}
				break;
			case 3:
				if (targetEnemy == 0) {
					if (fighters[1].hp > 0) {
						targetEnemy = 1;
						return;
					}
					if (fighters[2].hp > 0) {
						targetEnemy = 2;
						return;
					}
					break;
				}
				if (targetEnemy == 1) {
					if (fighters[2].hp > 0) {
						targetEnemy = 2;
						return;
					}
					if (fighters[0].hp > 0) {
						targetEnemy = 0;
						return;
					}
					break;
				}
				if (fighters[0].hp > 0) {
					targetEnemy = 0;
					return;
				}
				if (fighters[1].hp > 0) {
					targetEnemy = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Switches to enemy target selection; singleTarget must already be set.
	 */
	private void enterTargetSelect() {
		state = 4;
	}

	/**
	 * Sets the status of every sprite in the slot to -1; statusTurns keeps its value.
	 */
	public final void clearStatus(int slot) {
		for (int i = 0; i < actors.size; i++) {
			GameObject obj;
			if ((obj = (GameObject) actors.get(i)).slot == slot) {
				switch (obj.status) {
					case 10:
						obj.status = -1;
						break;
					case 14:
						obj.status = -1;
						break;
					case 15:
						obj.status = -1;
						break;
					default:
						break;
				}
				obj.status = -1;
			}
		}
	}

	/**
	 * Removes every sprite in the slot from actors. Enemies in slots 2 and 3 restart their defeat
	 * marker, and player members have their status cleared first. playerCount is then recomputed
	 * from getLeader, and the end check runs unless the mount list is open.
	 */
	private void removeActorInSlot(int slot) {
		for (int i = 0; i < actors.size; i++) {
			GameObject obj;
			if ((obj = (GameObject) actors.get(i)).slot == slot) {
				if (slot == 2) {
					defeatMarkers[0].setAction(0, true, false);
				}
				if (slot == 3) {
					defeatMarkers[1].setAction(0, true, false);
				}
				if (slot == 0 || slot == 1) {
					getActorInSlot(slot).status = -1;
				}
				actors.remove(obj);
			}
		}
		if (GameCanvas.getLeader() != null) {
			playerCount = 2;
		} else {
			playerCount = 1;
		}
		if (state != 10) {
			checkBattleEnd();
		}
	}

	/**
	 * Enemy target selection keys. Key 64 cancels back to the command menu (unless a guide target
	 * is set) and drops a capture pick. Confirming starts the action: a hero skill (command 3) or
	 * pet skill (pet command 1) approaches the target or plays lead-in effect 124, deducts MP and
	 * enters state 1; a capture (command 1) throws effect 123 with action 1 at the target and uses
	 * up one capture item. Keys 260 and 2056 cycle targets only for single-target actions.
	 */
	private void updateTargetSelect() {
		if (GameCanvas.isKeyPressed(64)) {
			if (GameCanvas.guideTargetId == -1) {
				resetBattleState();
			}
			if (capturePicked) {
				capturePicked = false;
				return;
			}
		} else {
			if (GameCanvas.isKeyPressed(176)) {
				switch (actorIndex) {
					case 0:
						if (commandIndex == 3) {
							// The hero checks animation 6 and the pet 3 because the finish of
							// effect 124 starts exactly those actions.
							if (GameData.skillTable[curSkill.typeId][12] == 6) {
								if (GameData.skillTable[curSkill.typeId][15] == -1) {
									spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
											getActorInSlot(actorIndex).height, 0);
								} else {
									getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
											+ GameData.skillTable[curSkill.typeId][15];
									getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
									spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
											getActorInSlot(actorIndex).height, 0);
								}
							} else {
								if (GameData.skillTable[curSkill.typeId][15] == -1) {
									getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
											+ getActorInSlot(actorIndex).width;
									getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
								} else {
									getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
											+ GameData.skillTable[curSkill.typeId][15];
									getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
								}
								getActorInSlot(actorIndex).setAction(GameData.skillTable[curSkill.typeId][12], true);
							}
							changeMp(actorIndex, -curSkill.getManaCost());
							state = 1;
							return;
						}
						if (commandIndex == 1) {
							curSkill = null;
							spawnEffect(123, getActorInSlot(targetEnemy + 2).posX, getActorInSlot(targetEnemy + 2).posY,
									getActorInSlot(targetEnemy + 2).height, 1);
							if (GameCanvas.guideTargetId != -1) {
								GameCanvas.showMessage("\u63d0\u793a", GameCanvas.guideDoneHint, 0);
								GameCanvas.guideTargetId = -1;
							}
							GameCanvas.removeItem(pickedCapture.id, 1);
							state = 1;
							return;
						}
						if (commandIndex == 0) {
							return;
						}
						break;
					case 1:
						if (petCommandIndex == 1) {
							if (GameData.skillTable[curSkill.typeId][12] == 3) {
								if (GameData.skillTable[curSkill.typeId][15] == -1) {
									spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
											getActorInSlot(actorIndex).height, 0);
								} else {
									getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
											+ GameData.skillTable[curSkill.typeId][15];
									getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
									spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
											getActorInSlot(actorIndex).height, 0);
								}
							} else {
								if (GameData.skillTable[curSkill.typeId][15] == -1) {
									getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
											+ getActorInSlot(actorIndex).width;
									getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
								} else {
									getActorInSlot(actorIndex).posX = UiConstants.enemySlotX[enemyCount - 1][targetEnemy]
											+ GameData.skillTable[curSkill.typeId][15];
									getActorInSlot(actorIndex).posY = UiConstants.enemySlotY[enemyCount - 1][targetEnemy] + 1;
								}
								getActorInSlot(actorIndex).setAction(GameData.skillTable[curSkill.typeId][12], true);
							}
							changeMp(actorIndex, -curSkill.getManaCost());
							state = 1;
						}
						break;
					default:
						break;
				}
				return;
			}
			if (GameCanvas.isKeyPressed(260)) {
				if (singleTarget) {
					advanceTarget();
					return;
				}
			} else if (GameCanvas.isKeyPressed(2056) && singleTarget) {
				advanceTarget();
			}
		}
	}

	/**
	 * Rolls a critical hit: on the player turn the rate comes from the hero or pet, on the enemy
	 * turn from fighters[index]. A roll from randomRange(0, 0, 100) at or below the rate succeeds.
	 */
	private boolean rollCritical(int index) {
		int rate = 0;
		if (!enemyTurn) {
			if (index == 0) {
				rate = GameCanvas.playerStats.getCritRate();
			} else if (index == 1) {
				rate = GameCanvas.getLeader().getCritRate();
			}
		} else if (index == 0) {
			rate = fighters[0].critRate;
		} else if (index == 1) {
			rate = fighters[1].critRate;
		}
		if (GameCanvas.randomRange(0, 0, 100) <= rate) {
			return true;
		}
		return false;
	}

	/**
	 * Opens ally selection: both markers switch to action 3. With two members the target moves to
	 * the other member when that one lives; with one member a previous target of 1 returns to a
	 * living hero. If the chosen member is dead anyway, the end check runs and the target steps by
	 * one, wrapping once it passes playerCount.
	 */
	private void enterAllySelect() {
		returnState = state;
		for (int i = 0; i < targetMarkers.length; i++) {
			targetMarkers[i].setAction(3, true);
		}
		state = 5;
		switch (playerCount) {
			case 1:
				if (allyTarget == 1 && GameCanvas.playerStats.hp > 0) {
					allyTarget = 0;
				}
				break;
			case 2:
				if (allyTarget == 0) {
					if (GameCanvas.getLeader().hp > 0) {
						allyTarget++;
						break;
					}
					allyTarget = 0;
					break;
				}
				if (allyTarget == 1 && GameCanvas.playerStats.hp > 0) {
					allyTarget = 0;
				}
				break;
			default:
				break;
		}
		if (getCurrentHp(allyTarget) <= 0) {
			checkBattleEnd();
			allyTarget++;
			if (allyTarget > playerCount) {
				allyTarget = 0;
			}
		}
	}

	/**
	 * Ally selection keys. Key 64 cancels back to the command menu. Confirming casts the support
	 * skill from where the caster stands (lead-in effect 124 for animation 6 or 3, else the
	 * animation itself) and deducts MP, or uses the picked item on allyTarget and removes one from
	 * the bag; both enter state 1. Movement switches between hero and pet only towards a living
	 * member and only for single-target actions.
	 */
	private void updateAllySelect() {
		if (GameCanvas.isKeyPressed(64)) {
			if (bagCleared) {
				bagCleared = false;
			}
			resetBattleState();
			return;
		}
		if (GameCanvas.isKeyPressed(176)) {
			switch (actorIndex) {
				case 0:
					if (commandIndex == 3) {
						if (GameData.skillTable[curSkill.typeId][12] == 6) {
							if (GameData.skillTable[curSkill.typeId][15] == -1) {
								spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
										getActorInSlot(actorIndex).height, 0);
							} else {
								spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
										getActorInSlot(actorIndex).height, 0);
							}
						} else {
							getActorInSlot(actorIndex).setAction(GameData.skillTable[curSkill.typeId][12], true);
						}
						changeMp(actorIndex, -curSkill.getManaCost());
						state = 1;
						return;
					}
					if (commandIndex == 5) {
						curSkill = null;
						applyItemEffect(pickedItem, getActorInSlot(allyTarget));
						GameCanvas.removeItem(pickedItem.id, 1);
						state = 1;
						return;
					}
					break;
				case 1:
					if (petCommandIndex == 1) {
						if (GameData.skillTable[curSkill.typeId][12] == 3) {
							if (GameData.skillTable[curSkill.typeId][15] == -1) {
								spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
										getActorInSlot(actorIndex).height, 0);
							} else {
								spawnEffect(124, getActorInSlot(actorIndex).posX, getActorInSlot(actorIndex).posY,
										getActorInSlot(actorIndex).height, 0);
							}
						} else {
							getActorInSlot(actorIndex).setAction(GameData.skillTable[curSkill.typeId][12], true);
						}
						changeMp(actorIndex, -curSkill.getManaCost());
						state = 1;
						return;
					}
					if (petCommandIndex == 2) {
						curSkill = null;
						applyItemEffect(pickedItem, getActorInSlot(allyTarget));
						GameCanvas.removeItem(pickedItem.id, 1);
						state = 1;
					}
					break;
				default:
					break;
			}
			return;
		}
		if (GameCanvas.isKeyPressed(2056)) {
			if (singleTarget) {
				switch (playerCount) {
					case 1:
						return;
					case 2:
						if (allyTarget == 0) {
							if (GameCanvas.getLeader().hp > 0) {
								allyTarget++;
								return;
							}
							allyTarget = 0;
							return;
						}
						if (allyTarget == 1 && GameCanvas.playerStats.hp > 0) {
							allyTarget = 0;
						}
						break;
					default:
						break;
				}
				return;
			}
		} else if (GameCanvas.isKeyPressed(260) && singleTarget) {
			switch (playerCount) {
				case 1:
					return;
				case 2:
					if (allyTarget == 0) {
						if (GameCanvas.getLeader().hp > 0) {
							allyTarget++;
							return;
						}
						break;
					}
					if (allyTarget == 1 && GameCanvas.playerStats.hp > 0) {
						allyTarget = 0;
					}
					break;
				default:
					break;
			}
		}
	}

	private void closeSkillList() {
		state = returnState;
	}

	/**
	 * Skill list keys. Confirming takes the skill under the cursor. If MP suffices, singleTarget
	 * follows column 0 and kind 0 skills go to enemy selection, other kinds to ally selection;
	 * otherwise curSkill is cleared and a message shown. Keys 260 and 2056 move the cursor with
	 * wrapping over the hero's or pet's list.
	 */
	private void updateSkillList() {
		if (GameCanvas.isKeyPressed(64)) {
			closeSkillList();
			GameCanvas.resetKeys();
			return;
		}
		if (GameCanvas.isKeyPressed(176)) {
			if (actorIndex == 0) {
				curSkill = (Attribute) GameCanvas.playerStats.skills.get(GameCanvas.equipCursor);
			} else {
				curSkill = (Attribute) petSkillList.get(GameCanvas.equipCursor);
			}
			// Skills 4 to 7 belong to mounts.
			if (curSkill.typeId >= 4 && curSkill.typeId <= 7) {
				// Mount skills also need a selected mount whose skill (mountInfo column 2) is this
				// one.
				if (GameCanvas.findSelectedEntry() != null) {
					if (curSkill.typeId == GameData.mountInfo[GameCanvas.findSelectedEntry().id][2]) {
						if (curSkill.getManaCost() <= getCurrentMp(actorIndex)) {
							if (GameData.skillTable[curSkill.typeId][0] == 0) {
								singleTarget = true;
							} else {
								singleTarget = false;
							}
							if (GameData.skillTable[curSkill.typeId][10] == 0) {
								enterTargetSelect();
								return;
							}
							enterAllySelect();
							return;
						}
						curSkill = null;
						GameCanvas.showInfo("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
						return;
					}
					curSkill = null;
					GameCanvas.showInfo("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002");
					return;
				}
				curSkill = null;
				GameCanvas.showInfo("\u6b64\u6280\u80fd\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u5750\u9a91\u624d\u80fd\u4f7f\u7528\u3002");
				return;
			}
			if (curSkill.getManaCost() <= getCurrentMp(actorIndex)) {
				if (GameData.skillTable[curSkill.typeId][0] == 0) {
					singleTarget = true;
				} else {
					singleTarget = false;
				}
				if (GameData.skillTable[curSkill.typeId][10] == 0) {
					enterTargetSelect();
					return;
				}
				enterAllySelect();
				return;
			}
			curSkill = null;
			GameCanvas.showInfo("\u6cd5\u529b\u503c\u4e0d\u8db3\u3002");
			return;
		}
		if (GameCanvas.isKeyPressed(260)) {
			if (actorIndex == 0) {
				if (--GameCanvas.equipCursor < 0) {
					GameCanvas.equipCursor = (byte) (GameCanvas.playerStats.skills.size - 1);
					return;
				}
			} else if (--GameCanvas.equipCursor < 0) {
				GameCanvas.equipCursor = (byte) (petSkillList.size - 1);
				return;
			}
		} else {
			if (GameCanvas.isKeyPressed(2056)) {
				if (actorIndex == 0) {
					GameCanvas.equipCursor = (byte) ((GameCanvas.equipCursor + 1) % GameCanvas.playerStats.skills.size);
					return;
				}
				GameCanvas.equipCursor = (byte) ((GameCanvas.equipCursor + 1) % petSkillList.size);
				return;
			}
			if (GameCanvas.isKeyPressed(65536)) {
				GameCanvas.actionState = (byte) ((GameCanvas.actionState + 1) % GameCanvas.menuCount);
				GameCanvas.resetKeys();
			}
		}
	}

	/**
	 * Opens the item list on tab 0 with consumables of type 1, 2 or 6, and fills tab 1 with the
	 * shop entries of shopItemIds[0].
	 */
	private void openItemList() {
		bagCleared = false;
		GameCanvas.listCursor = 0;
		GameCanvas.itemScroll = 0;
		returnState = state;
		GameCanvas.filteredEquipment.clear();
		GameCanvas.shopConsumables.clear();
		GameCanvas.itemTab = 0;
		for (int i = 0; i < GameCanvas.consumableList.size; i++) {
			Coord item = (Coord) GameCanvas.consumableList.get(i);
			if (GameData.consumableData[item.id][8] == 1) {
				GameCanvas.filteredEquipment.add(item);
			} else if (GameData.consumableData[item.id][8] == 2) {
				GameCanvas.filteredEquipment.add(item);
			} else if (GameData.consumableData[item.id][8] == 6) {
				GameCanvas.filteredEquipment.add(item);
			}
		}
		for (int i = 0; i < GameData.shopItemIds[0].length; i++) {
			Coord shopItem;
			(shopItem = new Coord()).id = (short) GameData.shopItemIds[0][i];
			GameCanvas.shopConsumables.add(shopItem);
		}
		state = 7;
	}

	private static void drawItemMenu(Graphics graphics) {
		GameCanvas.getUi().drawItemList(graphics, 1);
		GameCanvas.drawSoftKeys(graphics, true, true);
	}

	/**
	 * Item list keys. Confirming on tab 0 picks the item: type 6 is refused, others open
	 * single-target ally selection. Tab 1 selects the shop entry and queues a canvas move. In NPC
	 * battles confirming does nothing. Key 64 returns straight to the command menu. Tab keys
	 * switch tabs, rebuilding tab 0's list and resetting the cursor.
	 */
	private void updateItemMenu() {
		if (GameCanvas.isKeyPressed(176)) {
			if (!GameCanvas.battleIsNpc) {
				switch (GameCanvas.itemTab) {
					case 0:
						if (!GameCanvas.filteredEquipment.isEmpty()) {
							pickedItem = (Coord) GameCanvas.filteredEquipment.get(GameCanvas.listCursor);
							if (GameData.consumableData[pickedItem.id][8] != 6) {
								singleTarget = true;
								enterAllySelect();
								return;
							}
							GameCanvas.showInfo("\u65e0\u6cd5\u4f7f\u7528\u8be5\u9053\u5177");
							return;
						}
						break;
					case 1:
						GameCanvas.selectedEntry = (Coord) GameCanvas.shopConsumables.get(GameCanvas.listCursor);
						GameCanvas.queueMove(0, 0);
						break;
					default:
						break;
				}
				return;
			}
			if (GameCanvas.guideTargetId != -1) {
				return;
			}
		} else {
			if (GameCanvas.isKeyPressed(64)) {
				state = 0;
				return;
			}
			if (GameCanvas.isKeyPressed(260)) {
				switch (GameCanvas.itemTab) {
					case 0:
						if (--GameCanvas.listCursor < 0) {
							GameCanvas.listCursor = (byte) (GameCanvas.filteredEquipment.size - 1);
							return;
						}
						break;
					case 1:
						if (--GameCanvas.listCursor < 0) {
							GameCanvas.listCursor = (byte) (GameCanvas.shopConsumables.size - 1);
						}
						break;
					default:
						break;
				}
				return;
			}
			if (GameCanvas.isKeyPressed(2056)) {
				switch (GameCanvas.itemTab) {
					case 0:
						// Math.max keeps the modulo off zero when the list is empty.
						GameCanvas.listCursor = (byte) ((GameCanvas.listCursor + 1) % Math.max(1, GameCanvas.filteredEquipment.size));
						return;
					case 1:
						GameCanvas.listCursor = (byte) ((GameCanvas.listCursor + 1) % GameCanvas.shopConsumables.size);
						break;
					default:
						break;
				}
				return;
			}
			if (GameCanvas.isKeyPressed(1026)) {
				GameCanvas.itemTab++;
				if (GameCanvas.itemTab > 1) {
					GameCanvas.itemTab = 0;
				}
				GameCanvas.listCursor = 0;
				if (GameCanvas.itemTab == 0) {
					GameCanvas.filteredEquipment.clear();
					for (int i = 0; i < GameCanvas.consumableList.size; i++) {
						Coord item = (Coord) GameCanvas.consumableList.get(i);
						if (GameData.consumableData[item.id][8] == 1) {
							GameCanvas.filteredEquipment.add(item);
						} else if (GameData.consumableData[item.id][8] == 2) {
							GameCanvas.filteredEquipment.add(item);
						} else if (GameData.consumableData[item.id][8] == 6) {
							GameCanvas.filteredEquipment.add(item);
						}
					}
				}
			} else {
				if (GameCanvas.isKeyPressed(513)) {
					GameCanvas.itemTab--;
					if (GameCanvas.itemTab < 0) {
						GameCanvas.itemTab = 1;
					}
					if (GameCanvas.itemTab == 0) {
						GameCanvas.filteredEquipment.clear();
						for (int i = 0; i < GameCanvas.consumableList.size; i++) {
							Coord item = (Coord) GameCanvas.consumableList.get(i);
							if (GameData.consumableData[item.id][8] == 1) {
								GameCanvas.filteredEquipment.add(item);
							} else if (GameData.consumableData[item.id][8] == 2) {
								GameCanvas.filteredEquipment.add(item);
							} else if (GameData.consumableData[item.id][8] == 6) {
								GameCanvas.filteredEquipment.add(item);
							}
						}
					}
					GameCanvas.listCursor = 0;
					return;
				}
				if (GameCanvas.isKeyPressed(65536)) {
					GameCanvas.actionState = (byte) ((GameCanvas.actionState + 1) % GameCanvas.menuCount);
					GameCanvas.resetKeys();
				}
			}
		}
	}

	/**
	 * Linear search by slot that returns null once a sprite is removed; most callers use the
	 * result directly, so they rely on the slot being occupied.
	 */
	private GameObject getActorInSlot(int slot) {
		for (int i = 0; i < actors.size; i++) {
			GameObject obj;
			if ((obj = (GameObject) actors.get(i)).slot == slot) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Counts enemy sprites still in actors and without flag 64.
	 */
	private int countLivingFighters() {
		int count = 0;
		for (int i = 2; i < 2 + enemyCount; i++) {
			GameObject obj;
			if ((obj = getActorInSlot(i)) != null && !obj.hasFlag(64)) {
				count++;
			}
		}
		return count;
	}

	// 1: attacker's element is strong against the defender's, 2: weak, 3: neutral.
	private static int getTypeAdvantage(int attackerType, int defenderType) {
		// Elements 0, 1, 3 and 2 form a cycle where each beats the next and 2 beats 0; the reverse
		// pairs return 2. Element 4 wins as attacker and loses as defender, with the attacker
		// checked first, so 4 against 4 returns 1. Equal elements and the pairs 0 with 3 or 1 with
		// 2 return 3.
		if (attackerType == 0 && defenderType == 1) {
			return 1;
		}
		if (attackerType == 1 && defenderType == 3) {
			return 1;
		}
		if (attackerType == 3 && defenderType == 2) {
			return 1;
		}
		if (attackerType == 2 && defenderType == 0) {
			return 1;
		}
		if (attackerType == 1 && defenderType == 0) {
			return 2;
		}
		if (attackerType == 3 && defenderType == 1) {
			return 2;
		}
		if (attackerType == 2 && defenderType == 3) {
			return 2;
		}
		if (attackerType == 0 && defenderType == 2) {
			return 2;
		}
		if (attackerType == 4) {
			return 1;
		}
		if (defenderType == 4) {
			return 2;
		}
		return 3;
	}

	/**
	 * Draws the HUD and the marquee. Text wider than 312 pixels waits 15 frames, then scrolls 3
	 * pixels per frame and jumps back to x 4 once fully off the left; shorter text stays at 4. The
	 * clip limits it to x 4 through 316 and is reset afterwards.
	 */
	private void drawStatusBar(Graphics graphics) {
		drawPlayerStatus(graphics);
		if (marqueeText != null) {
			if (GameCanvas.font.stringWidth(marqueeText) > 312) {
				if (marqueeX + GameCanvas.font.stringWidth(marqueeText) < 4) {
					marqueeX = 4;
				}
				if (GameCanvas.marqueeDelay < 15) {
					GameCanvas.marqueeDelay++;
				} else {
					marqueeX -= 3;
				}
			} else {
				marqueeX = 4;
			}
			graphics.setClip(4, 0, 312, 240);
			GameCanvas.drawOutlinedString(graphics, marqueeText, marqueeX, marqueeY);
			graphics.setClip(0, 0, 320, 240);
		}
	}

	/**
	 * Renders and advances one frame. Order: guide message, background, HUD, screen flash, slot 1
	 * effects, defeat markers, then the actor sprites, whose per-frame logic runs as they are
	 * drawn. During the enemy turn player sprites go first so enemies draw on top, otherwise the
	 * reverse. A queued message stops the frame there; otherwise runEnemyTurn runs and the current
	 * state's overlay is drawn, state 1 resolving effect hits.
	 */
	public final void draw(Graphics graphics) {
		graphics.setFont(GameCanvas.font);
		// A guide text is shown once and then emptied.
		if (GameCanvas.battleIsNpc && GameCanvas.guideText != null && !GameCanvas.guideText.equals("") && !GameCanvas.dialogActive) {
			GameCanvas.showMessage("\u63d0\u793a", GameCanvas.guideText, 0);
			GameCanvas.guideText = "";
		}
		if (hasBackground) {
			GameCanvas.drawMap(graphics);
		} else {
			graphics.drawImage(GameCanvas.getImage(backgroundIds[battleType]), 0, 30, 0);
			graphics.drawImage(GameCanvas.getImage(34), 0, 0, 0);
		}
		drawStatusBar(graphics);
		// The decrement comes first, so a flash of 4 draws exactly four frames.
		if (flashFrames > 0) {
			if (--flashFrames % 2 == 0) {
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			graphics.fillRect(0, 0, 320, 240);
		}
		// Only effects with slot 1 draw here, beneath the actors; applySkill and spawnEffect use
		// slot 0, which state 1 draws later.
		for (int i = 0; i < effectQueue.size; i++) {
			GameObject effect;
			if ((effect = (GameObject) effectQueue.get(i)).selected && effect.slot == 1) {
				effect.draw(graphics, effect.posX, effect.posY, effect.hasFlag(1), false, false);
				effect.advanceFrame();
			}
		}
		// A single-enemy battle shows its marker here once the enemy sprite is gone, unless the
		// enemy was captured.
		switch (enemyCount) {
			case 1:
				if (getActorInSlot(2) == null) {
					if (!fighters[0].captured) {
						defeatMarkers[0].draw(graphics, UiConstants.enemySlotX[0][0], UiConstants.enemySlotY[0][0], false, false, false);
					}
					defeatMarkers[0].advanceFrame();
				}
				break;
			default:
				break;
		}
		// Each sprite advances its frame before its logic runs, so hit and finish checks see the
		// new frame.
		if (enemyTurn) {
			for (int i = 0; i < actors.size; i++) {
				GameObject obj;
				if ((obj = (GameObject) actors.get(i)).slot < 2) {
					obj.advanceFrame();
					switch (obj.slot) {
						case 0:
							updateHeroActor(obj);
							break;
						case 1:
							updatePetActor(obj);
							break;
						default:
							break;
					}
					obj.render(graphics);
					drawStatusIcon(obj, graphics);
				}
			}
			for (int i = 0; i < actors.size; i++) {
				GameObject obj;
				if ((obj = (GameObject) actors.get(i)).slot >= 2) {
					// In two-enemy battles the markers of removed enemies are drawn when the other
					// enemy's sprite is reached, keeping their draw order.
					if (obj.slot == 3 && enemyCount == 2) {
						if (getActorInSlot(2) == null) {
							if (!fighters[0].captured) {
								defeatMarkers[0].draw(graphics, UiConstants.enemySlotX[1][0], UiConstants.enemySlotY[1][0], false, false, false);
							}
							defeatMarkers[0].advanceFrame();
						}
						if (getActorInSlot(3) == null) {
							if (!fighters[1].captured) {
								defeatMarkers[1].draw(graphics, UiConstants.enemySlotX[1][1], UiConstants.enemySlotY[1][1], false, false, false);
							}
							defeatMarkers[1].advanceFrame();
						}
					}
					obj.advanceFrame();
					onActorTurn(obj);
					obj.render(graphics);
					drawStatusIcon(obj, graphics);
					if (obj.slot == 2 && enemyCount == 2) {
						if (getActorInSlot(2) == null) {
							if (!fighters[0].captured) {
								defeatMarkers[0].draw(graphics, UiConstants.enemySlotX[1][0], UiConstants.enemySlotY[1][0], false, false, false);
							}
							defeatMarkers[0].advanceFrame();
						}
						if (getActorInSlot(3) == null) {
							if (!fighters[1].captured) {
								defeatMarkers[1].draw(graphics, UiConstants.enemySlotX[1][1], UiConstants.enemySlotY[1][1], false, false, false);
							}
							defeatMarkers[1].advanceFrame();
						}
					}
				}
			}
		} else {
			for (int i = 0; i < actors.size; i++) {
				GameObject obj;
				if ((obj = (GameObject) actors.get(i)).slot >= 2) {
					if (obj.slot == 3 && enemyCount == 2) {
						if (getActorInSlot(2) == null) {
							if (!fighters[0].captured) {
								defeatMarkers[0].draw(graphics, UiConstants.enemySlotX[1][0], UiConstants.enemySlotY[1][0], false, false, false);
							}
							defeatMarkers[0].advanceFrame();
						}
						if (getActorInSlot(3) == null) {
							if (!fighters[1].captured) {
								defeatMarkers[1].draw(graphics, UiConstants.enemySlotX[1][1], UiConstants.enemySlotY[1][1], false, false, false);
							}
							defeatMarkers[1].advanceFrame();
						}
					}
					obj.advanceFrame();
					onActorTurn(obj);
					obj.render(graphics);
					drawStatusIcon(obj, graphics);
					if (obj.slot == 2 && enemyCount == 2) {
						if (getActorInSlot(2) == null) {
							if (!fighters[0].captured) {
								defeatMarkers[0].draw(graphics, UiConstants.enemySlotX[1][0], UiConstants.enemySlotY[1][0], false, false, false);
							}
							defeatMarkers[0].advanceFrame();
						}
						if (getActorInSlot(3) == null) {
							if (!fighters[1].captured) {
								defeatMarkers[1].draw(graphics, UiConstants.enemySlotX[1][1], UiConstants.enemySlotY[1][1], false, false, false);
							}
							defeatMarkers[1].advanceFrame();
						}
					}
				}
			}
			for (int i = 0; i < actors.size; i++) {
				GameObject obj;
				if ((obj = (GameObject) actors.get(i)).slot < 2) {
					obj.advanceFrame();
					switch (obj.slot) {
						case 0:
							updateHeroActor(obj);
							break;
						case 1:
							updatePetActor(obj);
							break;
						default:
							break;
					}
					obj.render(graphics);
					drawStatusIcon(obj, graphics);
				}
			}
		}
		// With both of two enemies gone no enemy sprite is reached above, so both markers draw
		// here.
		if (enemyCount == 2 && getActorInSlot(2) == null && getActorInSlot(3) == null) {
			if (!fighters[0].captured) {
				defeatMarkers[0].draw(graphics, UiConstants.enemySlotX[1][0], UiConstants.enemySlotY[1][0], false, false, false);
			}
			defeatMarkers[0].advanceFrame();
			if (!fighters[1].captured) {
				defeatMarkers[1].draw(graphics, UiConstants.enemySlotX[1][1], UiConstants.enemySlotY[1][1], false, false, false);
			}
			defeatMarkers[1].advanceFrame();
		}
		// A queued message pauses all turn logic and overlays.
		if (!GameCanvas.messageQueue.isEmpty()) {
			return;
		}
		runEnemyTurn();
		if (state == 6) {
			drawCaptureList(graphics);
		} else if (state == 10) {
			drawMountList(graphics);
		} else if (state == 9) {
			drawPetList(graphics);
		} else if (state == 11) {
			if (actorIndex == 0) {
				drawSkillList(graphics, GameCanvas.playerStats.skills);
			} else {
				drawSkillList(graphics, petSkillList);
			}
		} else if (state == 4) {
			// Target selection: marker actions show the pet's element matchup (1 advantage, 2
			// disadvantage, 0 neutral or hero), and the marquee gives the target's level, element,
			// name and current HP. Single-target shows one marker, area shows one per living
			// enemy.
			if (singleTarget) {
				if (fighters[targetEnemy].hp > 0) {
					if (actorIndex == 1) {
						if (battleMode == 0) {
							if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
									GameData.enemyData[fighters[targetEnemy].monsterId][0]) == 1) {
								if (targetMarkers[targetEnemy].getAction() != 1) {
									targetMarkers[targetEnemy].setAction(1, true);
								}
							} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
									GameData.enemyData[fighters[targetEnemy].monsterId][0]) == 2) {
								if (targetMarkers[targetEnemy].getAction() != 2) {
									targetMarkers[targetEnemy].setAction(2, true);
								}
							} else if (targetMarkers[targetEnemy].getAction() != 0) {
								targetMarkers[targetEnemy].setAction(0, true);
							}
						} else if (battleMode == 1) {
							if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
									GameData.bossData[fighters[targetEnemy].monsterId][0]) == 1) {
								if (targetMarkers[targetEnemy].getAction() != 1) {
									targetMarkers[targetEnemy].setAction(1, true);
								}
							} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
									GameData.bossData[fighters[targetEnemy].monsterId][0]) == 2) {
								if (targetMarkers[targetEnemy].getAction() != 2) {
									targetMarkers[targetEnemy].setAction(2, true);
								}
							} else if (targetMarkers[targetEnemy].getAction() != 0) {
								targetMarkers[targetEnemy].setAction(0, true);
							}
						}
					} else if (targetMarkers[targetEnemy].getAction() != 0) {
						targetMarkers[targetEnemy].setAction(0, true);
					}
					// Marker sits 40 pixels right of the target at its vertical middle.
					targetMarkers[targetEnemy].draw(graphics, getActorInSlot(targetEnemy + 2).posX + 40,
							getActorInSlot(targetEnemy + 2).posY - getActorInSlot(targetEnemy + 2).height / 2, false, false, false);
					targetMarkers[targetEnemy].advanceFrame();
				}
				if (battleMode == 0) {
					setMarqueeText(new StringBuffer().append(fighters[targetEnemy].level).append("\u7ea7")
							.append(Labels.elementNames[GameData.enemyData[fighterIds[targetEnemy]][0]]).append("\u7cfb,")
							.append(Labels.petNames[fighterIds[targetEnemy]]).append("\u5f53\u524d\u751f\u547d\uff1a")
							.append(String.valueOf(fighters[targetEnemy].hp)).toString());
				} else if (battleMode == 1) {
					// Scripted boss battles read the enemy tables for the marquee; other boss
					// battles read the boss tables.
					if (scriptedBattle) {
						setMarqueeText(new StringBuffer().append(fighters[targetEnemy].level).append("\u7ea7")
								.append(Labels.elementNames[GameData.enemyData[fighterIds[targetEnemy]][0]]).append("\u7cfb,")
								.append(Labels.petNames[fighterIds[targetEnemy]]).append("\u5f53\u524d\u751f\u547d\uff1a")
								.append(String.valueOf(fighters[targetEnemy].hp)).toString());
					} else {
						setMarqueeText(new StringBuffer().append(fighters[targetEnemy].level).append("\u7ea7")
								.append(Labels.elementNames[GameData.bossData[fighterIds[targetEnemy]][0]]).append("\u7cfb,")
								.append(Labels.bossNames[fighterIds[targetEnemy]]).append("\u5f53\u524d\u751f\u547d\uff1a")
								.append(String.valueOf(fighters[targetEnemy].hp)).toString());
					}
				}
			} else {
				for (int i = 0; i < enemyCount; i++) {
					if (fighters[i].hp > 0) {
						if (actorIndex == 1) {
							if (battleMode == 0) {
								if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
										GameData.enemyData[fighters[i].monsterId][0]) == 1) {
									if (targetMarkers[i].getAction() != 1) {
										targetMarkers[i].setAction(1, true);
									}
								} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
										GameData.enemyData[fighters[i].monsterId][0]) == 2) {
									if (targetMarkers[i].getAction() != 2) {
										targetMarkers[i].setAction(2, true);
									}
								} else if (targetMarkers[i].getAction() != 0) {
									targetMarkers[i].setAction(0, true);
								}
							} else if (battleMode == 1) {
								if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
										GameData.bossData[fighters[i].monsterId][0]) == 1) {
									if (targetMarkers[i].getAction() != 1) {
										targetMarkers[i].setAction(1, true);
									}
								} else if (getTypeAdvantage(GameData.petStats[GameCanvas.getLeader().typeId][0],
										GameData.bossData[fighters[i].monsterId][0]) == 2) {
									if (targetMarkers[i].getAction() != 2) {
										targetMarkers[i].setAction(2, true);
									}
								} else if (targetMarkers[i].getAction() != 0) {
									targetMarkers[i].setAction(0, true);
								}
							}
						} else if (targetMarkers[i].getAction() != 0) {
							targetMarkers[i].setAction(0, true);
						}
						targetMarkers[i].draw(graphics, getActorInSlot(i + 2).posX + 40,
								getActorInSlot(i + 2).posY - getActorInSlot(i + 2).height / 2, false, false, false);
						targetMarkers[i].advanceFrame();
					}
				}
			}
			GameCanvas.drawSoftKeys(graphics, true, true);
		} else if (state == 5) {
			// Ally selection markers sit to the left of the hero or pet.
			if (singleTarget) {
				if (getActorInSlot(allyTarget) != null) {
					if (targetMarkers[allyTarget].getAction() != 3) {
						targetMarkers[allyTarget].setAction(3, true);
					}
					targetMarkers[allyTarget].draw(graphics, getActorInSlot(allyTarget).posX - 20 - 15,
							getActorInSlot(allyTarget).posY - getActorInSlot(allyTarget).height / 2, false, false, false);
					targetMarkers[allyTarget].advanceFrame();
				}
			} else {
				for (int i = 0; i < 2; i++) {
					if (getActorInSlot(i) != null) {
						if (targetMarkers[i].getAction() != 3) {
							targetMarkers[i].setAction(3, true);
						}
						targetMarkers[i].draw(graphics, getActorInSlot(i).posX - 40 - 15,
								getActorInSlot(i).posY - getActorInSlot(i).height / 2, false, false, false);
						targetMarkers[i].advanceFrame();
					}
				}
			}
			GameCanvas.drawSoftKeys(graphics, true, true);
		} else if (state == 7) {
			drawItemMenu(graphics);
		} else if (state == 1) {
			// State 1: keep the target's marquee current, then play the queued effects.
			if (singleTarget) {
				if (battleMode == 0) {
					setMarqueeText(new StringBuffer().append(fighters[targetEnemy].level).append("\u7ea7")
							.append(Labels.elementNames[GameData.enemyData[fighterIds[targetEnemy]][0]]).append("\u7cfb,")
							.append(Labels.petNames[fighterIds[targetEnemy]]).append("\u5f53\u524d\u751f\u547d\uff1a")
							.append(String.valueOf(fighters[targetEnemy].hp)).toString());
				} else if (battleMode == 1) {
					if (scriptedBattle) {
						setMarqueeText(new StringBuffer().append(fighters[targetEnemy].level).append("\u7ea7")
								.append(Labels.elementNames[GameData.enemyData[fighterIds[targetEnemy]][0]]).append("\u7cfb,")
								.append(Labels.petNames[fighterIds[targetEnemy]]).append("\u5f53\u524d\u751f\u547d\uff1a")
								.append(String.valueOf(fighters[targetEnemy].hp)).toString());
					} else {
						setMarqueeText(new StringBuffer().append(fighters[targetEnemy].level).append("\u7ea7")
								.append(Labels.elementNames[GameData.bossData[fighterIds[targetEnemy]][0]]).append("\u7cfb,")
								.append(Labels.bossNames[fighterIds[targetEnemy]]).append("\u5f53\u524d\u751f\u547d\uff1a")
								.append(String.valueOf(fighters[targetEnemy].hp)).toString());
					}
				}
			}
			for (int i = 0; i < effectQueue.size; i++) {
				GameObject effect;
				if ((effect = (GameObject) effectQueue.get(i)).slot != 1) {
					effect.draw(graphics, effect.posX, effect.posY, effect.hasFlag(1), false, false);
					effect.advanceFrame();
					// Hit frame of a selected effect with a skill. On the player turn an offensive
					// single-target skill runs pierce, damage, gear procs and the skill's status
					// on targetEnemy, and an area skill does the same for each living enemy with
					// its own flash; on the enemy turn the skill hits targetPlayer or each living
					// member. Support kinds resolve later, when the effect finishes.
					if (effect.selected && effect.getTick() == 0 && (effect.getHitEdges(false)[0] != 0
							|| effect.getHitEdges(false)[1] != 0 || effect.getHitEdges(false)[2] != 0
							|| effect.getHitEdges(false)[3] != 0) && curSkill != null) {
						if (!enemyTurn) {
							switch (GameData.skillTable[curSkill.typeId][10]) {
								case 0:
									switch (GameData.skillTable[curSkill.typeId][0]) {
										case 0:
											if (actorIndex == 1 && GameCanvas.getPierceType(GameCanvas.getLeader()) == 12
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
												getActorInSlot(targetEnemy + 2).status = 0;
												piercePercent = (byte) GameCanvas.computeStat(
														GameCanvas.getPierceGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[12]);
												piercePending = true;
											}
											if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 12
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
												getActorInSlot(targetEnemy + 2).status = 0;
												piercePercent = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
												piercePending = true;
											}
											if (rollCritical(actorIndex)) {
												showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, true)),
														getActorInSlot(targetEnemy + 2).posX, getActorInSlot(targetEnemy + 2).posY, true, 2);
											} else {
												showPopup(String.valueOf(calcDamage(targetEnemy, actorIndex, false)),
														getActorInSlot(targetEnemy + 2).posX, getActorInSlot(targetEnemy + 2).posY, true, 1);
											}
											if (actorIndex == 1 && GameCanvas.getStunType(GameCanvas.getLeader()) == 11
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
												getActorInSlot(targetEnemy + 2).status = 11;
												getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(
														GameCanvas.getStunGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[11]);
											}
											if (actorIndex == 1 && GameCanvas.getPoisonType(GameCanvas.getLeader()) == 13
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
												getActorInSlot(targetEnemy + 2).status = 13;
												getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(
														GameCanvas.getPoisonGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[13]);
												getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
											}
											if (actorIndex == 1 && GameCanvas.getWeakType(GameCanvas.getLeader()) == 10
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
												getActorInSlot(targetEnemy + 2).status = 10;
												getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(
														GameCanvas.getWeakGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[10]);
											}
											if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 11
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
												getActorInSlot(targetEnemy + 2).status = 11;
												getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
											}
											if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 13
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
												getActorInSlot(targetEnemy + 2).status = 13;
												getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
												getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
											}
											if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 10
													&& getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
												getActorInSlot(targetEnemy + 2).status = 10;
												getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
											}
											if (GameData.skillTable[curSkill.typeId][6] <= 17 && getActorInSlot(targetEnemy + 2).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[GameData.skillTable[curSkill.typeId][6]][2]) {
												switch (GameData.skillTable[curSkill.typeId][6]) {
													case 10:
														getActorInSlot(targetEnemy + 2).status = 10;
														getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																GameData.effectFormulas[10]);
														break;
													case 11:
														getActorInSlot(targetEnemy + 2).status = 11;
														getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																GameData.effectFormulas[11]);
														break;
													case 13:
														getActorInSlot(targetEnemy + 2).status = 13;
														getActorInSlot(targetEnemy + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																GameData.effectFormulas[13]);
														getActorInSlot(targetEnemy + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
														break;
													default:
														break;
												}
											}
											showHitFlash(targetEnemy + 2, true);
											break;
										case 1:
											for (int j = 0; j < fighters.length; j++) {
												if (fighters[j].hp > 0) {
													if (actorIndex == 1 && GameCanvas.getPierceType(GameCanvas.getLeader()) == 12
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
														getActorInSlot(j + 2).status = 0;
														piercePercent = (byte) GameCanvas.computeStat(
																GameCanvas.getPierceGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[12]);
														piercePending = true;
													}
													if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 12
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[12][2]) {
														getActorInSlot(j + 2).status = 0;
														piercePercent = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
														piercePending = true;
													}
													if (rollCritical(actorIndex)) {
														showPopup(String.valueOf(calcDamage(j, actorIndex, true)), getActorInSlot(j + 2).posX,
																getActorInSlot(j + 2).posY, true, 2);
													} else {
														showPopup(String.valueOf(calcDamage(j, actorIndex, false)), getActorInSlot(j + 2).posX,
																getActorInSlot(j + 2).posY, true, 1);
													}
													if (actorIndex == 1 && GameCanvas.getStunType(GameCanvas.getLeader()) == 11
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
														getActorInSlot(j + 2).status = 11;
														// The pet's stun on an area hit lasts one turn
														// instead of the gear's computed turns.
														getActorInSlot(j + 2).statusTurns = 1;
													}
													if (actorIndex == 1 && GameCanvas.getPoisonType(GameCanvas.getLeader()) == 13
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
														getActorInSlot(j + 2).status = 13;
														getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(
																GameCanvas.getPoisonGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[13]);
														getActorInSlot(j + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
													}
													if (actorIndex == 1 && GameCanvas.getWeakType(GameCanvas.getLeader()) == 10
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
														getActorInSlot(j + 2).status = 10;
														getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(
																GameCanvas.getWeakGear(GameCanvas.getLeader()), 7, GameData.effectFormulas[10]);
													}
													if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 11
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[11][2]) {
														getActorInSlot(j + 2).status = 11;
														getActorInSlot(j + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
													}
													if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 13
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[13][2]) {
														getActorInSlot(j + 2).status = 13;
														getActorInSlot(j + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
														getActorInSlot(j + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
													}
													if (actorIndex == 0 && GameCanvas.getSpecialKind(GameCanvas.wornWeapon) == 10
															&& getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[10][2]) {
														getActorInSlot(j + 2).status = 10;
														getActorInSlot(j + 2).statusTurns = (byte) GameData.equipTable[GameCanvas.wornWeapon.itemId][9];
													}
													if (GameData.skillTable[curSkill.typeId][6] <= 17 && getActorInSlot(j + 2).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[GameData.skillTable[curSkill.typeId][6]][2]) {
														switch (GameData.skillTable[curSkill.typeId][6]) {
															case 10:
																getActorInSlot(j + 2).status = 10;
																getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[10]);
																break;
															case 11:
																getActorInSlot(j + 2).status = 11;
																getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[11]);
																break;
															case 13:
																getActorInSlot(j + 2).status = 13;
																getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[13]);
																getActorInSlot(j + 2).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
																break;
															default:
																break;
														}
													}
													showHitFlash(j + 2, false);
												}
											}
											break;
										default:
											break;
									}
									break;
								default:
									break;
							}
						} else {
							switch (GameData.skillTable[curSkill.typeId][10]) {
								case 0:
									switch (GameData.skillTable[curSkill.typeId][0]) {
										case 0:
											if (rollCritical(fighterIndex)) {
												showPopup(String.valueOf(calcDamage(targetPlayer, fighterIndex, true)),
														getActorInSlot(targetPlayer).posX, getActorInSlot(targetPlayer).posY, true, 2);
											} else {
												showPopup(String.valueOf(calcDamage(targetPlayer, fighterIndex, false)),
														getActorInSlot(targetPlayer).posX, getActorInSlot(targetPlayer).posY, true, 1);
											}
											if (GameData.skillTable[curSkill.typeId][6] <= 17 && getActorInSlot(targetPlayer).status == -1
													&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[GameData.skillTable[curSkill.typeId][6]][2]) {
												switch (GameData.skillTable[curSkill.typeId][6]) {
													case 10:
														getActorInSlot(targetPlayer).status = 10;
														getActorInSlot(targetPlayer).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																GameData.effectFormulas[10]);
														break;
													case 11:
														getActorInSlot(targetPlayer).status = 11;
														getActorInSlot(targetPlayer).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																GameData.effectFormulas[11]);
														break;
													case 13:
														getActorInSlot(targetPlayer).status = 13;
														getActorInSlot(targetPlayer).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																GameData.effectFormulas[13]);
														getActorInSlot(targetPlayer).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
														break;
													default:
														break;
												}
											}
											showHitFlash(targetPlayer, true);
											break;
										case 1:
											for (int j = 0; j < playerCount; j++) {
												if (j == 0) {
													if (GameCanvas.playerStats.hp > 0) {
														if (rollCritical(fighterIndex)) {
															showPopup(String.valueOf(calcDamage(j, fighterIndex, true)), getActorInSlot(j).posX,
																	getActorInSlot(j).posY, true, 2);
														} else {
															showPopup(String.valueOf(calcDamage(j, fighterIndex, false)), getActorInSlot(j).posX,
																	getActorInSlot(j).posY, true, 1);
														}
														if (GameData.skillTable[curSkill.typeId][6] <= 17 && getActorInSlot(j).status == -1
																&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[GameData.skillTable[curSkill.typeId][6]][2]) {
															switch (GameData.skillTable[curSkill.typeId][6]) {
																case 10:
																	getActorInSlot(j).status = 10;
																	getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																			GameData.effectFormulas[10]);
																	break;
																case 11:
																	getActorInSlot(j).status = 11;
																	getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																			GameData.effectFormulas[11]);
																	break;
																case 13:
																	getActorInSlot(j).status = 13;
																	getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																			GameData.effectFormulas[13]);
																	getActorInSlot(j).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
																	break;
																default:
																	break;
															}
														}
														showHitFlash(j, false);
													}
												} else if (GameCanvas.getLeader().hp > 0) {
													if (rollCritical(fighterIndex)) {
														showPopup(String.valueOf(calcDamage(j, fighterIndex, true)), getActorInSlot(j).posX,
																getActorInSlot(j).posY, true, 2);
													} else {
														showPopup(String.valueOf(calcDamage(j, fighterIndex, false)), getActorInSlot(j).posX,
																getActorInSlot(j).posY, true, 1);
													}
													if (GameData.skillTable[curSkill.typeId][6] <= 17 && getActorInSlot(j).status == -1
															&& GameCanvas.randomRange(0, 1, 100) < GameData.chanceTable[GameData.skillTable[curSkill.typeId][6]][2]) {
														switch (GameData.skillTable[curSkill.typeId][6]) {
															case 10:
																getActorInSlot(j).status = 10;
																getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[10]);
																break;
															case 11:
																getActorInSlot(j).status = 11;
																getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[11]);
																break;
															case 13:
																getActorInSlot(j).status = 13;
																getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[13]);
																getActorInSlot(j).statusDamage = lastDamage * GameData.ratioTable[1] / 100;
																break;
															default:
																break;
														}
													}
													showHitFlash(j, false);
												}
											}
											break;
										default:
											break;
									}
									break;
								default:
									break;
							}
						}
					}
					// A finished effect ends its step. Lead-in 124 starts the attack animation:
					// hero action 6 unless the mount overlay is active and will start it later,
					// pet or fighter action 3. The skill's own effect applies the support kinds
					// and then ends the action. Effect 123 resolves a capture (action 1) or a
					// potion (2 HP, 3 MP).
					if (effect.finished) {
						if (curSkill != null) {
							if (effect.type == 124) {
								if (!enemyTurn) {
									if (actorIndex == 0) {
										if (!skillEffectActive) {
											getActorInSlot(actorIndex).setAction(6, true);
										}
									} else {
										getActorInSlot(actorIndex).setAction(3, true);
									}
								} else {
									getActorInSlot(fighterIndex + 2).setAction(3, true);
								}
							} else if (effect.type == GameData.skillTable[curSkill.typeId][1]) {
								if (!enemyTurn) {
									switch (GameData.skillTable[curSkill.typeId][10]) {
										// Support kinds on the player side: 1 sets status 15, 2
										// heals a percent of max HP, 3 clears any status below 15,
										// 4 sets status 14; column 0 picks allyTarget or every
										// living member.
										case 1:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0:
													getActorInSlot(allyTarget).status = 15;
													getActorInSlot(allyTarget).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
															GameData.effectFormulas[15]);
													break;
												case 1:
													for (int j = 0; j < playerCount; j++) {
														if (j == 0) {
															if (GameCanvas.playerStats.hp > 0) {
																getActorInSlot(j).status = 15;
																getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[15]);
															}
														} else if (GameCanvas.getLeader().hp > 0) {
															getActorInSlot(j).status = 15;
															getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																	GameData.effectFormulas[15]);
														}
													}
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0:
													// Heal example: max HP 400 and power 25 restore 100.
													// Area heals read the hero's maxHp and the pet's
													// baseHp fields instead of getMaxHp.
													showPopup(String.valueOf(getMaxHp(allyTarget) * curSkill.getPower() / 100),
															getActorInSlot(allyTarget).posX, getActorInSlot(allyTarget).posY, true, 1);
													changeHp(allyTarget, getMaxHp(allyTarget) * curSkill.getPower() / 100);
													break;
												case 1:
													for (int j = 0; j < playerCount; j++) {
														if (j == 0) {
															if (GameCanvas.playerStats.hp > 0) {
																showPopup(String.valueOf(GameCanvas.playerStats.maxHp * curSkill.getPower() / 100),
																		getActorInSlot(j).posX, getActorInSlot(j).posY, true, 1);
																GameCanvas.playerStats.addHp(GameCanvas.playerStats.maxHp * curSkill.getPower() / 100);
															}
														} else if (GameCanvas.getLeader().hp > 0) {
															showPopup(String.valueOf(GameCanvas.getLeader().baseHp * curSkill.getPower() / 100),
																	getActorInSlot(j).posX, getActorInSlot(j).posY, true, 1);
															GameCanvas.getLeader().addHp(GameCanvas.getLeader().baseHp * curSkill.getPower() / 100);
														}
													}
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0:
													if (getActorInSlot(allyTarget).status < 15) {
														getActorInSlot(allyTarget).status = -1;
													}
													break;
												case 1:
													for (int j = 0; j < playerCount; j++) {
														if (j == 0) {
															if (GameCanvas.playerStats.hp > 0 && getActorInSlot(j).status < 15) {
																getActorInSlot(j).status = -1;
															}
														} else if (GameCanvas.getLeader().hp > 0 && getActorInSlot(j).status < 15) {
															getActorInSlot(j).status = -1;
														}
													}
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0: {
													getActorInSlot(allyTarget).status = 14;
													getActorInSlot(allyTarget).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
															GameData.effectFormulas[14]);
													break;
												}
												case 1:
													for (int j = 0; j < playerCount; j++) {
														if (j == 0) {
															if (GameCanvas.playerStats.hp > 0) {
																getActorInSlot(j).status = 14;
																getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																		GameData.effectFormulas[14]);
															}
														} else if (GameCanvas.getLeader().hp > 0) {
															getActorInSlot(j).status = 14;
															getActorInSlot(j).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																	GameData.effectFormulas[14]);
														}
													}
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
								} else {
									// The same support kinds for the enemy side, aimed at the
									// acting fighter or every living fighter.
									switch (GameData.skillTable[curSkill.typeId][10]) {
										case 1:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0: {
													getActorInSlot(fighterIndex + 2).status = 15;
													getActorInSlot(fighterIndex + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
															GameData.effectFormulas[15]);
													break;
												}
												case 1:
													for (int j = 0; j < fighters.length; j++) {
														if (fighters[j].hp > 0) {
															getActorInSlot(j + 2).status = 15;
															getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																	GameData.effectFormulas[15]);
														}
													}
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0:
													showPopup(String.valueOf(fighters[fighterIndex].maxHp * curSkill.getPower() / 100),
															getActorInSlot(fighterIndex + 2).posX, getActorInSlot(fighterIndex + 2).posY, true, 1);
													fighters[fighterIndex].addHp(fighters[fighterIndex].maxHp * curSkill.getPower() / 100);
													break;
												case 1:
													for (int j = 0; j < fighters.length; j++) {
														if (fighters[j].hp > 0) {
															showPopup(String.valueOf(fighters[j].maxHp * curSkill.getPower() / 100),
																	getActorInSlot(j + 2).posX, getActorInSlot(j + 2).posY, true, 1);
															fighters[j].addHp(fighters[j].maxHp * curSkill.getPower() / 100);
														}
													}
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0:
													if (getActorInSlot(fighterIndex + 2).status < 15) {
														getActorInSlot(fighterIndex + 2).status = -1;
													}
													break;
												case 1:
													for (int j = 0; j < fighters.length; j++) {
														if (fighters[j].hp > 0 && getActorInSlot(j + 2).status < 15) {
															getActorInSlot(j + 2).status = -1;
														}
													}
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (GameData.skillTable[curSkill.typeId][0]) {
												case 0: {
													getActorInSlot(fighterIndex + 2).status = 14;
													getActorInSlot(fighterIndex + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
															GameData.effectFormulas[14]);
													break;
												}
												case 1:
													for (int j = 0; j < fighters.length; j++) {
														if (fighters[j].hp > 0) {
															getActorInSlot(j + 2).status = 14;
															getActorInSlot(j + 2).statusTurns = (byte) GameCanvas.computeStat(curSkill, 7,
																	GameData.effectFormulas[14]);
														}
													}
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
								}
								// A player action ends: the skill's status rolls again through
								// tryStatusEffect, fallen enemies are removed, the actor returns
								// to its slot and actionLocked starts the hand-off.
								if (!enemyTurn) {
									tryStatusEffect();
									for (int j = 0; j < fighters.length; j++) {
										if (fighters[j].hp <= 0) {
											removeActorInSlot(j + 2);
											advanceTarget();
										}
									}
									getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
									getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
									actionLocked = true;
								} else {
									// An enemy action ends: fallen player members are removed, the
									// fighter returns to its slot and turnEndLocked starts the
									// hand-off.
									for (int j = 0; j < playerCount; j++) {
										if (j == 0) {
											if (GameCanvas.playerStats.hp <= 0) {
												removeActorInSlot(j);
											}
										} else if (GameCanvas.getLeader().hp <= 0) {
											GameCanvas.battleIndex = -1;
											clearStatus(1);
											lastPet = GameCanvas.getLeader();
											GameCanvas.getLeader().deployed = false;
											removeActorInSlot(j);
										}
									}
									getActorInSlot(fighterIndex + 2).posX = UiConstants.enemySlotX[enemyCount - 1][fighterIndex];
									getActorInSlot(fighterIndex + 2).posY = UiConstants.enemySlotY[enemyCount - 1][fighterIndex];
									turnEndLocked = true;
								}
							}
						} else if (effect.type == 123) {
							if (effect.getAction() == 1) {
								try {
									// Capture chance is the item's column 3 plus the enemy's
									// column 1 minus the enemy's HP percent: 30 + 20 with the
									// enemy at 40 percent gives 10, met by a roll of 10 or less.
									int chance = GameData.consumableData[pickedCapture.id][3]
											+ GameData.enemyData[fighters[targetEnemy].monsterId][1]
											- fighters[targetEnemy].hp * 100 / fighters[targetEnemy].maxHp;
									if (GameCanvas.randomRange(0, 1, 100) <= chance) {
										fighters[targetEnemy].hp = 0;
										fighters[targetEnemy].captured = true;
										removeActorInSlot(targetEnemy + 2);
										// A second roll picks the new pet's bracket through
										// getLevelBracket; scripted battles always use 5.
										int roll = GameCanvas.randomRange(0, 1, 100);
										if (scriptedBattle) {
											GameCanvas.addPet(fighterIds[targetEnemy], true, fighterLevels[targetEnemy], 5);
										} else {
											GameCanvas.addPet(fighterIds[targetEnemy], true, fighterLevels[targetEnemy], getLevelBracket(roll));
										}
										advanceTarget();
									} else {
										GameCanvas.showInfo("\u6355\u6349\u5931\u8d25");
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
								getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
								actionLocked = true;
							} else if (effect.getAction() == 2) {
								changeHp(allyTarget, GameData.consumableData[pickedItem.id][1]);
								getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
								getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
								actionLocked = true;
							} else if (effect.getAction() == 3) {
								changeMp(allyTarget, GameData.consumableData[pickedItem.id][2]);
								getActorInSlot(actorIndex).posX = UiConstants.heroSlotX[actorIndex][actorIndex];
								getActorInSlot(actorIndex).posY = UiConstants.heroSlotY[actorIndex][actorIndex];
								actionLocked = true;
							}
						}
						effect.selected = false;
						effectQueue.remove(effect);
					}
				}
			}
			for (int i = 0; i < popups.size; i++) {
				((PopupMessage) popups.get(i)).render(graphics);
			}
			// The mount overlay draws on top while it is active.
			if (curSkill != null && GameCanvas.findSelectedEntry() != null && skillEffectActive) {
				drawMountSkillEffect(graphics);
			}
		} else if (state == 0) {
			// The command menu shows only while both sides have members, with the hint for the
			// selected command in the marquee.
			if (countLivingFighters() != 0 && countPlayerSide() != 0) {
				drawCommandMenu(graphics, GameCanvas.uiOffsetX + 100, GameCanvas.offsetY + 110);
				if (actorIndex == 0) {
					setMarqueeText(Texts.heroCommandHints[commandIndex]);
				} else {
					setMarqueeText(Texts.petCommandHints[petCommandIndex]);
				}
			}
			// Every third frame the end check runs, catching an outcome reached outside an action.
			menuTick++;
			if (menuTick > 2) {
				checkBattleEnd();
				menuTick = 0;
			}
			for (int i = 0; i < popups.size; i++) {
				((PopupMessage) popups.get(i)).render(graphics);
			}
		} else if (state == 8 && !GameCanvas.dialogActive) {
			setMarqueeText(" ");
			graphics.translate(GameCanvas.uiOffsetX, GameCanvas.offsetY);
			if (resultStage != 2) {
				GameCanvas.drawFrame(graphics, 0, 56, 240, 168);
			}
			if (phase == 3) {
				GameCanvas.drawOutlinedString(graphics, "\u6218\u6597\u5931\u8d25",
						(240 - GameCanvas.font.stringWidth("\u6218\u6597\u5931\u8d25")) / 2, 66);
				drawResult(graphics, 32, 66);
				GameCanvas.drawOutlinedString(graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
						(240 - GameCanvas.font.stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) / 2, 214 - GameCanvas.lineHeight);
			} else if (phase == 2) {
				if (resultStage == 5) {
					GameCanvas.drawOutlinedString(graphics, "\u7838\u86cb\u6210\u529f",
							(240 - GameCanvas.font.stringWidth("\u7838\u86cb\u6210\u529f")) / 2, 66);
				} else if (resultStage != 2) {
					GameCanvas.drawOutlinedString(graphics, "\u6218\u6597\u80dc\u5229",
							(240 - GameCanvas.font.stringWidth("\u6218\u6597\u80dc\u5229")) / 2, 66);
				}
				drawResult(graphics, 32, 66);
				if (resultStage != 2) {
					GameCanvas.drawOutlinedString(graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
							(240 - GameCanvas.font.stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) / 2,
							214 - GameCanvas.lineHeight);
				}
			}
			graphics.translate(-GameCanvas.uiOffsetX, -GameCanvas.offsetY);
		}
		if (state == 14) {
			drawHint(graphics);
		}
		// Revive prompt, listing reviveHints only when reviving is free (flags2[1] is 0).
		if (state == 15 && !GameCanvas.dialogActive) {
			setMarqueeText(" ");
			graphics.translate(GameCanvas.uiOffsetX, GameCanvas.offsetY);
			GameCanvas.drawFrame(graphics, 0, 56, 240, 168);
			GameCanvas.drawOutlinedString(graphics, "\u6218\u6597\u5931\u8d25",
					(240 - GameCanvas.font.stringWidth("\u6218\u6597\u5931\u8d25")) / 2, 66);
			GameCanvas.drawOutlinedString(graphics, "\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f",
					(240 - GameCanvas.font.stringWidth("\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f")) / 2, 96);
			if (GameCanvas.flags2[1] == 0) {
				for (int i = 0; i < Texts.reviveHints.length; i++) {
					graphics.setColor(16711680);
					graphics.drawString(Texts.reviveHints[i], (240 - GameCanvas.font.stringWidth(Texts.reviveHints[i])) / 2,
							96 + (i + 1) * GameCanvas.lineHeight, 0);
				}
			}
			GameCanvas.drawSmallIconRight(graphics, 5, 207);
			GameCanvas.drawSmallIconLeft(graphics, 237, 207);
			graphics.translate(-GameCanvas.uiOffsetX, -GameCanvas.offsetY);
		}
	}

	/**
	 * Returns the index of the first threshold above roll, or 0 when roll reaches them all; with
	 * thresholds 50 and 80, a roll of 65 gives 1.
	 */
	private static int getLevelBracket(int roll) {
		for (int j = 0; j < GameData.personalityThresholds.length; j++) {
			if (roll < GameData.personalityThresholds[j]) {
				return j;
			}
		}
		return 0;
	}

	/**
	 * Plays the mount skill overlay: shakes the screen by alternating pan offsets, dims it and
	 * draws the heal and buff overlays at the centre. Once buffEffect finishes it starts the
	 * hero's action 6, which applies the skill when finished, and clears skillEffectActive. The
	 * closing translate uses panStep - 1 because panStep was already incremented.
	 */
	private void drawMountSkillEffect(Graphics graphics) {
		if (!buffEffect.finished) {
			graphics.translate(GameCanvas.panOffsetX[GameCanvas.panStep % 2], GameCanvas.panOffsetY[GameCanvas.panStep % 2]);
			GameCanvas.panStep++;
			GameCanvas.fillRectAlpha(graphics, 0, 0, 320, 240, Integer.MIN_VALUE);
			healEffect.draw(graphics, 160, 120, false, false, false);
			healEffect.advanceFrame();
			buffEffect.draw(graphics, 160, 120, false, false, false);
			buffEffect.advanceFrame();
			graphics.translate(-GameCanvas.panOffsetX[(GameCanvas.panStep - 1) % 2], -GameCanvas.panOffsetY[(GameCanvas.panStep - 1) % 2]);
			return;
		}
		getActorInSlot(actorIndex).setAction(6, true);
		skillEffectActive = false;
	}

	/**
	 * List screens delegate drawing to the UI object and add the soft key labels.
	 */
	private static void drawCaptureList(Graphics graphics) {
		GameCanvas.getUi().drawItemList(graphics, 0);
		GameCanvas.drawSoftKeys(graphics, true, true);
	}

	private static void drawPetList(Graphics graphics) {
		GameCanvas.getUi().drawPetList(graphics);
		GameCanvas.drawSoftKeys(graphics, true, true);
	}

	private static void drawMountList(Graphics graphics) {
		GameCanvas.getUi().drawMountList(graphics);
		GameCanvas.drawSoftKeys(graphics, true, true);
	}

	private static void drawSkillList(Graphics graphics, ItemList skills) {
		GameCanvas.getUi().drawSkillList(graphics, skills);
		GameCanvas.drawSoftKeys(graphics, true, true);
	}

	/**
	 * Back to the command menu for a fresh choice: the menu replays its opening from step 0,
	 * cursor action 2 matches commandIndex 3, and both overlays rewind.
	 */
	private void resetBattleState() {
		commandIndex = 3;
		petCommandIndex = 1;
		curSkill = null;
		cursorSprite.setAction(2, true);
		menuOpenStep = 0;
		healEffect.setAction(0, true);
		buffEffect.setAction(0, true);
		state = 0;
	}

	/**
	 * Draws the command menu around (x, y). Hero buttons form a cross, 3 at the centre, 2 and 4
	 * left and right, 1 and 0 above, 5 and 6 below, with offsets scaled by menuOpenStep, so at
	 * step 5 the outer buttons are 50 pixels away and the inner vertical ones 25. Each frame below
	 * step 5 raises the step by one. Icons and cursor appear only at step 5; the selected button
	 * uses tile 0, the others tile 1. The pet's four buttons form one column.
	 */
	private void drawCommandMenu(Graphics graphics, int x, int y) {
		if (actorIndex == 0) {
			int[] xs = new int[heroCommandNames.length];
			int[] ys = new int[heroCommandNames.length];
			for (int i = 0; i < heroCommandNames.length; i++) {
				switch (i) {
					case 0:
						xs[i] = x;
						ys[i] = y - menuOpenStep * 10;
						break;
					case 1:
						xs[i] = x;
						ys[i] = y - menuOpenStep * 5;
						break;
					case 2:
						xs[i] = x - menuOpenStep * 10;
						ys[i] = y;
						break;
					case 3:
						xs[i] = x;
						ys[i] = y;
						break;
					case 4:
						xs[i] = x + menuOpenStep * 10;
						ys[i] = y;
						break;
					case 5:
						xs[i] = x;
						ys[i] = y + menuOpenStep * 5;
						break;
					case 6:
						xs[i] = x;
						ys[i] = y + menuOpenStep * 10;
						break;
					default:
						break;
				}
				if (commandIndex == i) {
					GameCanvas.drawTile(graphics, 0, GameCanvas.getImage(16), xs[i], ys[i], 0, 0, 47, 23);
					if (menuOpenStep == 5) {
						if (i == 0) {
							killButtonSprite.draw(graphics, xs[i] + 22, ys[i] + 12, false, false, false);
							killButtonSprite.advanceFrame();
						} else {
							cursorSprite.draw(graphics, xs[i] + 22, ys[i] + 12, false, false, false);
							cursorSprite.advanceFrame();
						}
					}
				} else {
					GameCanvas.drawTile(graphics, 1, GameCanvas.getImage(16), xs[i], ys[i], 0, 0, 47, 23);
					if (menuOpenStep == 5) {
						if (i == 0) {
							killButtonSprite.draw(graphics, xs[i] + 22, ys[i] + 12, false, false, false);
							killButtonSprite.advanceFrame();
						} else {
							// The icon of command i is tile i - 1 of the strip, whose height is
							// divided by six.
							GameCanvas.drawTile(graphics, i - 1, commandIcons, xs[i] + 5, ys[i] + 2, 0, 0, commandIcons.getWidth(),
									commandIcons.getHeight() / (heroCommandNames.length - 1));
						}
					}
				}
			}
			if (menuOpenStep < 5) {
				menuOpenStep++;
				return;
			}
		} else if (actorIndex == 1) {
			int[] xs = new int[petCommandNames.length];
			int[] ys = new int[petCommandNames.length];
			for (int i = 0; i < petCommandNames.length; i++) {
				switch (i) {
					case 0:
						xs[i] = x;
						ys[i] = y - menuOpenStep * 5;
						break;
					case 1:
						xs[i] = x;
						ys[i] = y;
						break;
					case 2:
						xs[i] = x;
						ys[i] = y + menuOpenStep * 5;
						break;
					case 3:
						xs[i] = x;
						ys[i] = y + menuOpenStep * 10;
						break;
					default:
						break;
				}
				if (petCommandIndex == i) {
					GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(43), xs[i], ys[i], 0, 0, 47, 23);
					if (menuOpenStep == 5) {
						if (i == 0) {
							killButtonSprite.draw(graphics, xs[i] + 22, ys[i] + 12, false, false, false);
							killButtonSprite.advanceFrame();
						} else {
							cursorSprite.draw(graphics, xs[i] + 22, ys[i] + 12, false, false, false);
							cursorSprite.advanceFrame();
						}
					}
				} else {
					GameCanvas.drawTile(graphics, 1, GameCanvas.getCachedImage(43), xs[i], ys[i], 0, 0, 47, 23);
					if (menuOpenStep == 5) {
						if (i == 0) {
							killButtonSprite.draw(graphics, xs[i] + 22, ys[i] + 12, false, false, false);
							killButtonSprite.advanceFrame();
						} else if (i == 1) {
							// Pet buttons reuse hero icons: tiles 2, 4 and 5 for skills, items and
							// fleeing.
							GameCanvas.drawTile(graphics, 2, commandIcons, xs[i] + 5, ys[i] + 2, 0, 0, commandIcons.getWidth(),
									commandIcons.getHeight() / (heroCommandNames.length - 1));
						} else if (i == 2) {
							GameCanvas.drawTile(graphics, 4, commandIcons, xs[i] + 5, ys[i] + 2, 0, 0, commandIcons.getWidth(),
									commandIcons.getHeight() / (heroCommandNames.length - 1));
						} else if (i == 3) {
							GameCanvas.drawTile(graphics, 5, commandIcons, xs[i] + 5, ys[i] + 2, 0, 0, commandIcons.getWidth(),
									commandIcons.getHeight() / (heroCommandNames.length - 1));
						}
					}
				}
			}
			if (menuOpenStep < 5) {
				menuOpenStep++;
			}
		}
	}

	/**
	 * Draws the HUD panel shifted down by hudOffsetY: HP and MP bars 68 pixels wide, filled by
	 * value * 68 / max, so 150 of 300 fills 34, with value/max text drawn from a 12-glyph digit
	 * strip. The pet panel sits 90 pixels to the right and appears only while the pet sprite
	 * exists.
	 */
	private void drawPlayerStatus(Graphics graphics) {
		graphics.translate(0, UiConstants.hudOffsetY);
		graphics.drawImage(GameCanvas.getImage(58), 0, 255, 0);
		graphics.drawImage(GameCanvas.getImage(31), GameCanvas.uiOffsetX + 0, 251, 0);
		GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(0), GameCanvas.uiOffsetX + 61, 280, 0, 0, 13, 13);
		GameCanvas.drawTile(graphics, 1, GameCanvas.getCachedImage(0), GameCanvas.uiOffsetX + 61, 295, 0, 0, 13, 13);
		graphics.setColor(6184542);
		graphics.fillRect(GameCanvas.uiOffsetX + 77, 284, 68, 6);
		graphics.fillRect(GameCanvas.uiOffsetX + 77, 299, 68, 6);
		graphics.setColor(0);
		graphics.drawRect(GameCanvas.uiOffsetX + 77, 284, 68, 6);
		graphics.setColor(16711937);
		graphics.fillRect(GameCanvas.uiOffsetX + 77, 284, GameCanvas.playerStats.hp * 68 / GameCanvas.playerStats.getMaxHp(), 6);
		graphics.setColor(0);
		graphics.drawRect(GameCanvas.uiOffsetX + 77, 299, 68, 6);
		graphics.setColor(37119);
		graphics.fillRect(GameCanvas.uiOffsetX + 77, 299, GameCanvas.playerStats.mp * 68 / GameCanvas.playerStats.getMaxMp(), 6);
		String mpText = new StringBuffer().append(String.valueOf(GameCanvas.playerStats.mp)).append("/")
				.append(String.valueOf(GameCanvas.playerStats.getMaxMp())).toString();
		String hpText = new StringBuffer().append(String.valueOf(GameCanvas.playerStats.hp)).append("/")
				.append(String.valueOf(GameCanvas.playerStats.getMaxHp())).toString();
		// Each glyph is 72 / 12 = 6 pixels wide, so text is centred by (68 - length * 6) / 2;
		// "150/300" starts 13 pixels in.
		GameCanvas.drawNumber(graphics, GameCanvas.getImage(5), hpText, "0123456789/X",
				GameCanvas.uiOffsetX + 77 + (68 - hpText.length() * (72 / "0123456789/X".length())) / 2, 280, 6, 9, 0, 0,
				hpText.length());
		GameCanvas.drawNumber(graphics, GameCanvas.getImage(5), mpText, "0123456789/X",
				GameCanvas.uiOffsetX + 77 + (68 - mpText.length() * (72 / "0123456789/X".length())) / 2, 295, 6, 9, 0, 0,
				mpText.length());
		GameCanvas.drawText(graphics, "\u72fc\u7259", GameCanvas.uiOffsetX + 90, 263, 11, 1);
		if (getActorInSlot(1) != null) {
			GameCanvas.drawTile(graphics, 0, GameCanvas.getCachedImage(0), GameCanvas.uiOffsetX + 152, 280, 0, 0, 13, 13);
			GameCanvas.drawTile(graphics, 1, GameCanvas.getCachedImage(0), GameCanvas.uiOffsetX + 152, 295, 0, 0, 13, 13);
			graphics.setColor(6184542);
			graphics.fillRect(GameCanvas.uiOffsetX + 167, 284, 68, 6);
			graphics.fillRect(GameCanvas.uiOffsetX + 167, 299, 68, 6);
			graphics.setColor(0);
			graphics.drawRect(GameCanvas.uiOffsetX + 167, 284, 68, 6);
			graphics.setColor(16711937);
			graphics.fillRect(GameCanvas.uiOffsetX + 167, 284, GameCanvas.getLeader().hp * 68 / GameCanvas.getLeader().getMaxHp(), 6);
			graphics.setColor(0);
			graphics.drawRect(GameCanvas.uiOffsetX + 167, 299, 68, 6);
			graphics.setColor(37119);
			graphics.fillRect(GameCanvas.uiOffsetX + 167, 299, GameCanvas.getLeader().mp * 68 / GameCanvas.getLeader().getMaxMp(), 6);
			String petMpText = new StringBuffer().append(String.valueOf(GameCanvas.getLeader().mp)).append("/")
					.append(String.valueOf(GameCanvas.getLeader().getMaxMp())).toString();
			String petHpText = new StringBuffer().append(String.valueOf(GameCanvas.getLeader().hp)).append("/")
					.append(String.valueOf(GameCanvas.getLeader().getMaxHp())).toString();
			GameCanvas.drawNumber(graphics, GameCanvas.getImage(5), petHpText, "0123456789/X",
					GameCanvas.uiOffsetX + 167 + (68 - petHpText.length() * (72 / "0123456789/X".length())) / 2, 280, 6, 9, 0, 0,
					petHpText.length());
			GameCanvas.drawNumber(graphics, GameCanvas.getImage(5), petMpText, "0123456789/X",
					GameCanvas.uiOffsetX + 167 + (68 - petMpText.length() * (72 / "0123456789/X".length())) / 2, 295, 6, 9, 0, 0,
					petMpText.length());
			GameCanvas.drawText(graphics, Labels.petNames[GameCanvas.getLeader().typeId], GameCanvas.uiOffsetX + 180, 263, 11, 0);
		}
		graphics.translate(0, -UiConstants.hudOffsetY);
	}

	/**
	 * Adds a floating number above a point, raised 5 more pixels for each popup already shown, and
	 * puts it first in the list; with two shown it appears at y - 55.
	 */
	private void showPopup(String text, int x, int y, boolean highlighted, int style) {
		PopupMessage popup = new PopupMessage(this, text, x - 5, y - 45 - popups.size * 5, highlighted, style);
		if (popups.isEmpty()) {
			popups.add(popup);
			return;
		}
		popups.insert(popup, 0);
	}

	/**
	 * Draws the body of the result screen for the current resultStage.
	 */
	private void drawResult(Graphics graphics, int x, int y) {
		graphics.setColor(0);
		int textX = x + 5;
		int textY = y + 23;
		switch (resultStage) {
			case 2: {
				// Egg panel: height 110 plus one lineHeight per extra caption line, centred in 320
				// pixels, with a border of twelve 20-pixel tiles.
				int height = 110 + (rewardLines.length - 1) * GameCanvas.lineHeight;
				int top = (320 - height) / 2;
				graphics.setColor(PaletteConstants.uiColors[4]);
				graphics.fillRect(0, top, 240, height);
				for (int i = 0; i < 12; i++) {
					GameCanvas.drawTile(graphics, 0, GameCanvas.getImage(14), i * 20, top, 0, 0, 20, 11);
					GameCanvas.drawTile(graphics, 1, GameCanvas.getImage(14), i * 20, top + height - 11, 0, 0, 20, 11);
				}
				// The egg under the cursor plays action 1 and animates; an egg with flag 16 is
				// hidden after the hammer hit.
				for (int i = 0; i < eggSprites.size; i++) {
					GameObject egg = (GameObject) eggSprites.get(i);
					if (i == eggCursor) {
						switch (egg.type) {
							case 15:
								if (egg.getAction() != 1) {
									egg.setAction(1, true);
								}
								break;
							case 16:
								if (egg.getAction() != 1) {
									egg.setAction(1, true);
								}
								break;
							default:
								break;
						}
					} else {
						switch (egg.type) {
							case 15:
								if (egg.getAction() != 0) {
									egg.setAction(0, true);
								}
								break;
							case 16:
								if (egg.getAction() != 0) {
									egg.setAction(0, true);
								}
								break;
							default:
								break;
						}
					}
					if (!egg.hasFlag(16)) {
						egg.draw(graphics, x + 10 + i * 70, top + 60, false, false, false);
					}
					if (egg.getAction() == 1) {
						egg.advanceFrame();
					}
				}
				// Hammer sequence: the swing set by a pick runs until finished, then the tap, then
				// the hit, which hides the chosen egg; when the hit finishes, stage 5 shows the
				// rewards.
				if (hammerSprite.getAction() == 1) {
					if (hammerSprite.finished) {
						eggOpened = true;
					} else {
						hammerSprite.draw(graphics, x + 25 + eggCursor * 70, top + 35, false, false, false);
						hammerSprite.advanceFrame();
					}
				} else {
					hammerSprite.draw(graphics, x + 25 + eggCursor * 70, top + 35, false, false, false);
				}
				if (eggOpened) {
					if (hammerTapSprite.finished) {
						if (hammerHitSprite.finished) {
							resultStage = 5;
						} else {
							((GameObject) eggSprites.get(eggCursor)).setFlag(16, true);
							hammerHitSprite.draw(graphics, x + 10 + eggCursor * 70, top + 30, false, false, false);
							hammerHitSprite.advanceFrame();
						}
					} else {
						hammerTapSprite.draw(graphics, x + 10 + eggCursor * 70, top + 30, false, false, false);
						hammerTapSprite.advanceFrame();
					}
				}
				for (int i = 0; i < rewardLines.length; i++) {
					GameCanvas.drawOutlinedString(graphics, rewardLines[i], (240 - GameCanvas.font.stringWidth(rewardLines[i])) / 2,
							top + height - rewardLines.length * GameCanvas.font.getHeight() - 11 + i * GameCanvas.font.getHeight());
				}
				break;
			}
			// Level-up lines, 30 pixels apart per member.
			case 3:
				if (GameCanvas.playerStats != null && GameCanvas.playerStats.hp > 0 && levelUps[0]) {
					GameCanvas.drawOutlinedString(graphics,
							new StringBuffer().append(GameCanvas.playerStats.name).append("\u5347\u7ea7\u5230").append(GameCanvas.playerStats.level)
									.toString(), textX, textY + 0);
				}
				if (GameCanvas.getLeader() != null && levelUps[1]) {
					GameCanvas.drawOutlinedString(graphics,
							new StringBuffer().append(Labels.petNames[GameCanvas.getLeader().typeId]).append("\u5347\u7ea7\u5230")
									.append(GameCanvas.getLeader().level).toString(), textX, textY + 30);
				}
				if (GameCanvas.findSelectedEntry() != null && levelUps[2]) {
					GameCanvas.drawOutlinedString(graphics,
							new StringBuffer().append(Labels.mountNames[GameCanvas.findSelectedEntry().id]).append("\u5347\u7ea7\u5230")
									.append(GameCanvas.findSelectedEntry().level).toString(), textX, textY + 60);
				}
				break;
			// Experience lines; the gains are recomputed by calcExpGain and calcPetExpGain for
			// display.
			case 4:
				if (GameCanvas.playerStats != null && GameCanvas.playerStats.hp > 0) {
					if (GameCanvas.playerStats.level < 99) {
						GameCanvas.drawOutlinedString(graphics,
								new StringBuffer().append(GameCanvas.playerStats.name).append("\uff1a+").append(calcExpGain())
										.append("\u7ecf\u9a8c").toString(), textX, textY + 0);
					} else {
						GameCanvas.drawOutlinedString(graphics,
								new StringBuffer().append(GameCanvas.playerStats.name).append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7")
										.toString(), textX, textY + 0);
					}
				}
				if (GameCanvas.getLeader() != null && !scriptedBattle) {
					if (GameCanvas.getLeader().level < 99) {
						GameCanvas.drawOutlinedString(graphics,
								new StringBuffer().append(Labels.petNames[GameCanvas.getLeader().typeId]).append("\uff1a+")
										.append(calcPetExpGain()).append("\u7ecf\u9a8c").toString(), textX, textY + 30);
					} else {
						GameCanvas.drawOutlinedString(graphics,
								new StringBuffer().append(Labels.petNames[GameCanvas.getLeader().typeId])
										.append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString(), textX, textY + 30);
					}
				}
				if (GameCanvas.findSelectedEntry() != null && GameCanvas.playerStats.hp > 0) {
					if (GameCanvas.findSelectedEntry().level < 10) {
						GameCanvas.drawOutlinedString(graphics,
								new StringBuffer().append(Labels.mountNames[GameCanvas.findSelectedEntry().id]).append("\uff1a+")
										.append(enemyCount).append("\u7ecf\u9a8c").toString(), textX, textY + 60);
						return;
					}
					GameCanvas.drawOutlinedString(graphics,
							new StringBuffer().append(Labels.mountNames[GameCanvas.findSelectedEntry().id])
									.append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString(), textX, textY + 60);
					return;
				}
				break;
			// Drop lines stack 30 pixels apart, skipping entries at -1, with the gold line last.
			case 5: {
				int row = 0;
				if (dropItem != -1) {
					GameCanvas.drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + 0);
					GameCanvas.drawOutlinedString(graphics, Labels.itemNames[dropItem], textX + GameCanvas.font.stringWidth("\u83b7\u5f97"), textY + 0);
					row++;
				}
				if (dropExtraItem != -1) {
					GameCanvas.drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + row * 30);
					GameCanvas.drawOutlinedString(graphics, Labels.itemNames[dropExtraItem], textX + GameCanvas.font.stringWidth("\u83b7\u5f97"),
							textY + row * 30);
					row++;
				}
				if (dropEquip != -1) {
					GameCanvas.drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + row * 30);
					GameCanvas.drawOutlinedString(graphics, Labels.equipmentNames[dropEquip], textX + GameCanvas.font.stringWidth("\u83b7\u5f97"),
							textY + row * 30);
					row++;
				}
				if (dropMaterial != -1) {
					GameCanvas.drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + row * 30);
					GameCanvas.drawOutlinedString(graphics,
							new StringBuffer().append(Labels.materialNames[dropMaterial]).append("X")
									.append(String.valueOf(dropMaterialCount)).toString(),
							textX + GameCanvas.font.stringWidth("\u83b7\u5f97"), textY + row * 30);
					row++;
				}
				GameCanvas.drawOutlinedString(graphics, "\u91d1\u94b1", textX, textY + row * 30);
				GameCanvas.drawOutlinedString(graphics, new StringBuffer().append("").append(goldGain).toString(),
						textX + GameCanvas.font.stringWidth("\u91d1\u94b1"), textY + row * 30);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Hero experience. Regular battles sum, per enemy, computeStat of the enemy level with the
	 * formula string, scaled by 100 minus 20 per level the hero stands above it; boss battles
	 * scale column 10 of the boss row the same way. Example: a base of 30 with the hero two levels
	 * above gives 30 * 60 / 100 = 18, and one level below gives 36. The total is at least 1.
	 */
	private int calcExpGain() {
		int total = 0;
		if (GameCanvas.battleKind == 0) {
			for (int i = 0; i < enemyCount; i++) {
				total += GameCanvas.computeStat(String.valueOf(fighterLevels[i]), 8, "lv*2+10")
						* (100 - (GameCanvas.playerStats.level - fighterLevels[i]) * 20) / 100;
			}
		} else if (GameCanvas.battleKind == 1) {
			total = GameData.bossData[fighterIds[0]][10] * (100 - (GameCanvas.playerStats.level - fighterLevels[0]) * 20) / 100;
		}
		if (total <= 0) {
			total = 1;
		}
		return total;
	}

	/**
	 * Pet experience uses the same sum against the pet's level, then adds getPetBonus(pet, 7)
	 * percent; at least 1.
	 */
	private int calcPetExpGain() {
		int total = 0;
		if (GameCanvas.battleKind == 0) {
			for (int i = 0; i < enemyCount; i++) {
				total += GameCanvas.computeStat(String.valueOf(fighterLevels[i]), 8, "lv*2+10")
						* (100 - (GameCanvas.getLeader().level - fighterLevels[i]) * 20) / 100;
			}
		} else if (GameCanvas.battleKind == 1) {
			total = GameData.bossData[fighterIds[0]][10] * (100 - (GameCanvas.getLeader().level - fighterLevels[0]) * 20) / 100;
		}
		int gain;
		if ((gain = total + total * GameCanvas.getPetBonus(GameCanvas.getLeader(), 7) / 100) <= 0) {
			gain = 1;
		}
		return gain;
	}

	/**
	 * Result screen keys per stage: 1 leaves after a defeat, 2 runs the egg pick, 3 rolls for eggs
	 * after the level-up screen, 4 clears the drops, gives fallen members 1 HP and goes to the
	 * level-up screen or the egg roll, and 5 leaves on key 176.
	 */
	private void updateResultMenu() {
		switch (resultStage) {
			case 0:
				return;
			case 1:
				// A mode 2 loss returns to state 10 with the hero at 1 HP or more; other defeats
				// go to state 13.
				if (battleMode == 2) {
					if (GameCanvas.playerStats != null && GameCanvas.playerStats.hp <= 0) {
						GameCanvas.playerStats.hp = 1;
					}
					game.setState((byte) 10, 7);
					return;
				}
				game.setState((byte) 13, 7);
				break;
			case 2:
				if (GameCanvas.isKeyPressed(176) && !eggPicked) {
					// Egg pick: a roll up to 60 gives eggTiers[0], up to 90 eggTiers[1], otherwise
					// eggTiers[2]; ordinary battles grant rewards 0 through that tier.
					int roll = GameCanvas.randomRange(0, 0, 100);
					short tier = 0;
					if (roll <= 60) {
						tier = GameData.eggTiers[0];
					} else if (roll <= 90) {
						tier = GameData.eggTiers[1];
					} else if (roll <= 100) {
						tier = GameData.eggTiers[2];
					}
					// The golden egg needs item 30, which is used up; without it a purchase prompt
					// opens and nothing is picked.
					if (eggSlot == eggCursor) {
						if (GameCanvas.hasItem(30, GameCanvas.consumableList)) {
							GameCanvas.debugLog("\u9009\u62e9\u4e86\u91d1\u86cb");
							GameCanvas.debugLog("\u5220\u9664\u4e00\u4e2a\u91d1\u9524");
							GameCanvas.removeItem(30, 1);
							// Boss golden eggs always grant gold, equipment and materials whatever
							// the tier.
							if (GameCanvas.battleKind == 1) {
								GameCanvas.debugLog("BOSS\u91d1\u86cb");
								for (int i = 0; i <= 3; i++) {
									switch (i) {
										case 0:
											goldGain = GameData.bossGoldenEggRewards[GameCanvas.mapIndex][0];
											// Gold gets the pet's bonus 9 percent and doubles when
											// flags2[4] is 1: 100 with a 20 bonus gives 120, then
											// 240.
											goldGain += goldGain * GameCanvas.getPetBonus(GameCanvas.getLeader(), 9) / 100;
											if (GameCanvas.flags2[4] == 1) {
												goldGain *= 2;
											}
											GameCanvas.addMoney(goldGain, false);
											break;
										case 1: {
											dropEquip = (byte) GameData.bossGoldenEggRewards[GameCanvas.mapIndex][1];
											GameCanvas.addItem(GameData.bossGoldenEggRewards[GameCanvas.mapIndex][1], false);
											break;
										}
										case 2: {
											dropMaterial = (byte) GameData.bossGoldenEggRewards[GameCanvas.mapIndex][2];
											dropMaterialCount = (byte) GameData.rewardCounts[2];
											GameCanvas.addMaterial(GameData.bossGoldenEggRewards[GameCanvas.mapIndex][2], false,
													dropMaterialCount);
											break;
										}
										default:
											break;
									}
								}
							} else {
								for (int i = 0; i <= tier; i++) {
									switch (i) {
										case 0:
											goldGain = GameData.goldenEggRewards[GameCanvas.mapIndex][0];
											goldGain += goldGain * GameCanvas.getPetBonus(GameCanvas.getLeader(), 9) / 100;
											if (GameCanvas.flags2[4] == 1) {
												goldGain *= 2;
											}
											GameCanvas.addMoney(goldGain, false);
											break;
										case 1: {
											dropMaterial = (byte) GameData.goldenEggRewards[GameCanvas.mapIndex][1];
											dropMaterialCount = (byte) GameData.rewardCounts[2];
											GameCanvas.addMaterial(GameData.goldenEggRewards[GameCanvas.mapIndex][1], false,
													dropMaterialCount);
											break;
										}
										case 2: {
											dropEquip = (byte) GameData.goldenEggRewards[GameCanvas.mapIndex][2];
											GameCanvas.addItem(GameData.goldenEggRewards[GameCanvas.mapIndex][2], false);
											break;
										}
										case 3: {
											dropItem = (byte) GameData.goldenEggRewards[GameCanvas.mapIndex][3];
											GameCanvas.addConsumable(GameData.goldenEggRewards[GameCanvas.mapIndex][3], false, 1);
											break;
										}
										default:
											break;
									}
								}
							}
							if (hammerSprite.getAction() != 1) {
								hammerSprite.setAction(1, true);
							}
							eggPicked = true;
						} else {
							GameCanvas.showPurchasePrompt(
									"\u91d1\u9524\u4e0d\u8db3\uff0c\u662f\u5426\u75286\u6298\u56e2\u8d2d\u4ef7\u5feb\u901f\u8d2d\u4e70\uff1f");
							GameCanvas.resetKeys();
						}
					} else {
						GameCanvas.debugLog(new StringBuffer().append(tier).append("\u9009\u62e9\u4e86\u666e\u901a\u86cb").toString());
						if (GameCanvas.battleKind == 1) {
							GameCanvas.debugLog("BOSS\u666e\u901a\u86cb");
							for (int i = 0; i <= 3; i++) {
								switch (i) {
									case 0:
										goldGain = GameData.bossEggRewards[GameCanvas.mapIndex][0];
										goldGain += goldGain * GameCanvas.getPetBonus(GameCanvas.getLeader(), 9) / 100;
										if (GameCanvas.flags2[4] == 1) {
											goldGain *= 2;
										}
										GameCanvas.addMoney(goldGain, false);
										break;
									case 1: {
										dropEquip = (byte) GameData.bossEggRewards[GameCanvas.mapIndex][1];
										GameCanvas.addItem(GameData.bossEggRewards[GameCanvas.mapIndex][1], false);
										break;
									}
									case 2: {
										dropMaterial = (byte) GameData.bossEggRewards[GameCanvas.mapIndex][2];
										dropMaterialCount = (byte) GameData.rewardCounts[0];
										GameCanvas.addMaterial(GameData.bossEggRewards[GameCanvas.mapIndex][2], false, dropMaterialCount);
										break;
									}
									default:
										break;
								}
							}
						} else {
							for (int i = 0; i <= tier; i++) {
								switch (i) {
									case 0:
										goldGain = GameData.eggRewards[GameCanvas.mapIndex][0];
										goldGain += goldGain * GameCanvas.getPetBonus(GameCanvas.getLeader(), 9) / 100;
										if (GameCanvas.flags2[4] == 1) {
											goldGain *= 2;
										}
										GameCanvas.addMoney(goldGain, false);
										break;
									case 1: {
										dropMaterial = (byte) GameData.eggRewards[GameCanvas.mapIndex][1];
										dropMaterialCount = (byte) GameData.rewardCounts[0];
										GameCanvas.addMaterial(GameData.eggRewards[GameCanvas.mapIndex][1], false, dropMaterialCount);
										break;
									}
									case 2: {
										dropItem = (byte) GameData.eggRewards[GameCanvas.mapIndex][2];
										dropItemCount = (byte) GameData.rewardCounts[1];
										GameCanvas.addConsumable(GameData.eggRewards[GameCanvas.mapIndex][2], false, dropItemCount);
										break;
									}
									case 3: {
										dropExtraItem = (byte) GameData.eggRewards[GameCanvas.mapIndex][3];
										GameCanvas.addConsumable(GameData.eggRewards[GameCanvas.mapIndex][3], false, 1);
										break;
									}
									default:
										break;
								}
							}
						}
						if (hammerSprite.getAction() != 1) {
							hammerSprite.setAction(1, true);
						}
						eggPicked = true;
					}
					GameCanvas.resetKeys();
					return;
				}
				if (GameCanvas.isKeyPressed(1026)) {
					eggCursor++;
					if (eggCursor > 2) {
						eggCursor = 0;
					}
					GameCanvas.resetKeys();
					return;
				}
				if (GameCanvas.isKeyPressed(513)) {
					eggCursor--;
					if (eggCursor < 0) {
						eggCursor = 2;
					}
					GameCanvas.resetKeys();
					return;
				}
				break;
			case 3:
				if (GameCanvas.isKeyPressed(176)) {
					// Egg roll: regular battles give an egg when the roll is at most 25 plus the
					// pet's bonus 8, and a golden one on a further roll up to 40; boss battles use
					// 100 for both. The golden egg's index comes from randomRange(0, 0, 3). No egg
					// leaves to state 10.
					int eggChance;
					int goldenChance;
					if (GameCanvas.battleKind == 1) {
						eggChance = 100;
						goldenChance = 100;
					} else {
						eggChance = 25 + GameCanvas.getPetBonus(GameCanvas.getLeader(), 8);
						goldenChance = 40;
					}
					if (GameCanvas.randomRange(0, 0, 100) <= eggChance) {
						eggSlot = -1;
						GameCanvas.debugLog("\u51fa\u86cb\u4e86");
						GameCanvas.showInfo(Config.messages[18]);
						if (GameCanvas.randomRange(0, 0, 100) <= goldenChance) {
							eggSlot = (byte) GameCanvas.randomRange(0, 0, 3);
							GameCanvas.debugLog(new StringBuffer().append("\u51fa\u91d1\u86cb\u4e86\u4f4d\u7f6e\u662f").append(eggSlot)
									.toString());
						}
						if (eggSlot == -1) {
							for (int i = 0; i < 3; i++) {
								GameObject egg;
								(egg = GameCanvas.createSprite(16, 0, false)).setFlag(16, false);
								egg.slot = i;
								eggSprites.add(egg);
							}
						} else if (eggSlot >= 0) {
							for (int i = 0; i < 3; i++) {
								if (i == eggSlot) {
									GameObject egg;
									(egg = GameCanvas.createSprite(15, 0, false)).setFlag(16, false);
									egg.slot = i;
									eggSprites.add(egg);
								} else {
									GameObject egg;
									(egg = GameCanvas.createSprite(16, 0, false)).setFlag(16, false);
									egg.slot = i;
									eggSprites.add(egg);
								}
							}
						}
						resultStage = 2;
					} else {
						eggSlot = -2;
						GameCanvas.debugLog("\u4ec0\u4e48\u86cb\u90fd\u6ca1\u51fa");
						game.setState((byte) 10, 7);
					}
					GameCanvas.resetKeys();
					return;
				}
				break;
			case 4:
				if (GameCanvas.isKeyPressed(176)) {
					// Boss wins are counted on leaving stage 4.
					if (GameCanvas.battleKind == 1) {
						GameCanvas.bossWins++;
					}
					eggOpened = false;
					eggPicked = false;
					dropItem = -1;
					dropMaterial = -1;
					dropEquip = -1;
					dropExtraItem = -1;
					if (GameCanvas.playerStats != null && GameCanvas.playerStats.hp <= 0) {
						GameCanvas.playerStats.hp = 1;
					}
					for (int i = 0; i < GameCanvas.partyPets.size; i++) {
						Unit unit;
						if ((unit = (Hero) GameCanvas.partyPets.get(i)).hp <= 0) {
							unit.hp = 1;
						}
					}
					if (leveledUp) {
						resultStage = 3;
						leveledUp = false;
					} else if (GameCanvas.battleKind == 1) {
						if (GameCanvas.randomRange(0, 0, 100) <= 100) {
							eggSlot = -1;
							GameCanvas.showInfo(Config.messages[18]);
							GameCanvas.debugLog("\u51fa\u86cb\u4e86");
							if (GameCanvas.randomRange(0, 0, 100) <= 100) {
								eggSlot = (byte) GameCanvas.randomRange(0, 0, 3);
								GameCanvas.debugLog(new StringBuffer().append("\u51fa\u91d1\u86cb\u4e86\u4f4d\u7f6e\u662f").append(eggSlot)
										.toString());
							}
							if (eggSlot == -1) {
								for (int i = 0; i < 3; i++) {
									GameObject egg;
									(egg = GameCanvas.createSprite(16, 0, false)).setFlag(16, false);
									egg.slot = i;
									eggSprites.add(egg);
								}
							} else if (eggSlot >= 0) {
								for (int i = 0; i < 3; i++) {
									if (i == eggSlot) {
										GameObject egg;
										(egg = GameCanvas.createSprite(15, 0, false)).setFlag(16, false);
										egg.slot = i;
										eggSprites.add(egg);
									} else {
										GameObject egg;
										(egg = GameCanvas.createSprite(16, 0, false)).setFlag(16, false);
										egg.slot = i;
										eggSprites.add(egg);
									}
								}
							}
							resultStage = 2;
						} else {
							eggSlot = -2;
							GameCanvas.debugLog("\u4ec0\u4e48\u86cb\u90fd\u6ca1\u51fa");
							game.setState((byte) 10, 7);
						}
					} else if (GameCanvas.randomRange(0, 0, 100) <= 25 + GameCanvas.getPetBonus(GameCanvas.getLeader(), 8)) {
						eggSlot = -1;
						GameCanvas.showInfo(Config.messages[18]);
						GameCanvas.debugLog("\u51fa\u86cb\u4e86");
						if (GameCanvas.randomRange(0, 0, 100) <= 40) {
							eggSlot = (byte) GameCanvas.randomRange(0, 0, 3);
							GameCanvas.debugLog(new StringBuffer().append("\u51fa\u91d1\u86cb\u4e86\u4f4d\u7f6e\u662f").append(eggSlot)
									.toString());
						}
						if (eggSlot == -1) {
							for (int i = 0; i < 3; i++) {
								GameObject egg;
								(egg = GameCanvas.createSprite(16, 0, false)).setFlag(16, false);
								egg.slot = i;
								eggSprites.add(egg);
							}
						} else if (eggSlot >= 0) {
							for (int i = 0; i < 3; i++) {
								if (i == eggSlot) {
									GameObject egg;
									(egg = GameCanvas.createSprite(15, 0, false)).setFlag(16, false);
									egg.slot = i;
									eggSprites.add(egg);
								} else {
									GameObject egg;
									(egg = GameCanvas.createSprite(16, 0, false)).setFlag(16, false);
									egg.slot = i;
									eggSprites.add(egg);
								}
							}
						}
						resultStage = 2;
					} else {
						eggSlot = -2;
						GameCanvas.debugLog("\u4ec0\u4e48\u86cb\u90fd\u6ca1\u51fa");
						game.setState((byte) 10, 7);
					}
					GameCanvas.resetKeys();
					return;
				}
				break;
			case 5:
				if (GameCanvas.isKeyPressed(176)) {
					GameCanvas.resetKeys();
					game.setState((byte) 10, 7);
					return;
				}
				break;
			default:
				break;
		}
	}
}
