package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, BattleListener {
	public static Font font;
	public static boolean demoMode;
	public static GameObject player;
	public static GameObject backgroundSprite;
	public static GameObject promptSprite;
	public static byte gameMode;
	public static Main midlet;
	public boolean paused;
	public boolean linkOpened;
	public static int uiOffsetX;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean flying;
	public static boolean inShop;
	public static boolean gameLoaded;
	public static BattleScreen battleScreen;
	public static GameObject dialogPanel;
	public static Hero2 player2;
	public static ItemList itemList;
	public static ItemList gemList;
	public static ItemList equipList;
	public static ItemList buildingList;
	public static ItemList bonusList;
	public static ItemList skillList;
	public static int score;
	public static int gold;
	public static byte[][] mapData;
	public static int mapWidth;
	public static boolean mapLoaded;
	public static int mapHeight;
	public static boolean animating;
	public static GameObject mapSprite;
	public int viewX;
	public int viewY;
	public static int tick;
	public static boolean inOptions;
	public static short maxQuantity;
	public static short quantity;
	public static byte pendingType;
	public static byte pendingParam;
	public static boolean inBuyDialog;
	public static boolean actionRequested;
	public static int pendingPrice;
	public static byte pendingAction;
	public static int battleKind;
	public static int battleBackground;
	public static int[] enemyIds;
	public static int[] enemyLevels;
	public static boolean battleIsNpc;
	public static boolean dialogOpen;
	public static Actor firstNpc;
	public static Actor armorItem;
	public static byte equipCursor;
	public static Attribute selectedEquip;
	public byte itemCursor;
	public static byte heroCursor;
	public static boolean confirmingHero;
	public static boolean inItemMenu;
	public static boolean inEquipMenu;
	public static Hero equipHero;
	public static String[] messageLines;
	public static byte menuCount;
	public static byte actionState;
	public static boolean inAction;
	public static byte filterC;
	public static Coord selectedItem2;
	public static boolean actionLocked;
	public static byte detailCursor;
	public static ItemList particles;
	public static byte detailMode;
	public static byte mapType;
	public boolean introActive;
	public static boolean dialogActive;
	public static GameObject npcSprite;
	public static boolean inSettings;
	public static boolean bannerOpen;
	public static boolean hasLines;
	public static boolean inTransition;
	public static int cameraX2;
	public static int cameraY2;
	public static GameObject effectSprite;
	public static boolean eventRunning;
	public static GameObject[] visibleSprites;
	public static GameObject[] sprites;
	public static boolean autoBattle;
	public static int currentTrack;
	public static int currentLoops;

	public static void upgradeLevel(int target, int amount) {
		if(target == 0) {
			player2.level += amount;
			player2.exp = 0;
			// This runs after the level has been raised, so the formula is evaluated against the
			// new level.
			player2.expToNext = computeStat(player2, 5, "(lv+6)*(lv+6)*2");

			try {
				// Each stat is base plus (level - 1) times growth, with bases in columns 0 to 3
				// and growth in columns 7 to 10. A base of 10 with growth 3 gives 22 at level 5.
				player2.attackBase = GameData.heroBase[0] + (player2.level - 1) * GameData.heroBase[7];
				player2.defenseBase = GameData.heroBase[1] + (player2.level - 1) * GameData.heroBase[8];
				player2.maxHp = GameData.heroBase[2] + (player2.level - 1) * GameData.heroBase[9];
				player2.maxMp = GameData.heroBase[3] + (player2.level - 1) * GameData.heroBase[10];
				player2.hp = player2.maxHp;
				player2.mp = player2.maxMp;
				swapEquipment(firstNpc, null, -1);
				swapEquipment(armorItem, null, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This sits outside the try, so HP and MP are refilled to their totals even if the
			// stat recalculation throws.
			player2.hp = player2.getMaxHp();
			player2.mp = player2.getMaxMp();
			// The message appears only when the level lands exactly on 99. An amount that jumps
			// past 99 shows nothing.
			if(player2.level == 99) {
				showInfo(player2.name + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
			}
		} else if(target == 1) {
			for(int i = 0; i < gemList.size; ++i) {
				Hero hero = (Hero)gemList.get(i);
				// Only active heroes gain levels. Inactive entries in gemList are left untouched.
				if(hero.deployed) {
					hero.level += amount;

					try {
						hero.baseHp = GameData.heroData[hero.typeId][1] + (hero.level - 1) * GameData.heroData[hero.typeId][8];
						hero.baseMp = GameData.heroData[hero.typeId][2] + (hero.level - 1) * GameData.heroData[hero.typeId][9];
						hero.baseAttack = GameData.heroData[hero.typeId][3] + (hero.level - 1) * GameData.heroData[hero.typeId][10];
						hero.baseDefense = GameData.heroData[hero.typeId][4] + (hero.level - 1) * GameData.heroData[hero.typeId][11];
						hero.hp = player2.maxHp;
						hero.mp = player2.maxMp;
						hero.expToNext = computeStat(hero, 6, GameData.heroNames[hero.typeId]);
						checkPetSkills(hero);
						// This refill to the total maximum depends on the stats set above, and it
						// is skipped if anything earlier in the try throws.
						hero.hp = hero.getMaxHp();
						hero.mp = hero.getMaxMp();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(hero.level == 99) {
						showInfo(Labels.entryNames[hero.typeId] + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
					}
				}
			}
		} else if(target == 2) {
			for(int i = 0; i < itemList.size; ++i) {
				ItemSlot slot = (ItemSlot)itemList.get(i);
				// Only unlocked slots are levelled.
				if(slot.selected) {
					slot.level += amount;
					int remaining = slot.level;

					// power doubles with every level above the first
					int power;
					// The slot power is 2 raised to the level, so level 1 gives 2 and level 3
					// gives 8, and slot.cost becomes 80.
					for(power = 2; remaining > 1; --remaining) {
						power = 2 * power;
					}

					slot.cost = 10 * power;
					if(slot.level == 99) {
						showInfo(Labels.slotNames[slot.id] + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
					}
				}
			}
		}
	}

	/**
	 * Drops map, NPC, effect and resource state before returning to the title screen. The
	 * reference to effectSprite is dropped only after its animation has been released.
	 */
	private static void resetGame() {
		eventRunning = false;
		mapLoaded = false;
		clearCachedImage(11);
		clearCachedImage(56);
		clearCachedImage(61);
		if(effectSprite != null) {
			releaseAnimation(effectSprite.type);
			effectSprite = null;
		}

		if(npcSprite != null) {
			if(npcSprite.effect != null) {
				npcSprite.effect.setFlag(16, true);
				npcSprite.effect = null;
				npcSprite = null;
			}
		}

		clearLevelData();
		clearScene();
		clearEffects();
		releaseTiles();
		clearSceneTables();
		stopScript();
		hideScrollText();
		// This asks the VM to reclaim the memory freed by the clears above.
		System.gc();
	}

	// Opens the purchase prompt of code 8 (10 golden hammers); handleInput's inOptions branch answers it.
	public static void showPurchasePrompt(String text) {
		messageLines = wrapText(text, font, 310, '~');
		inOptions = true;
	}

	// Drops the field's rising particles.
	private static void clearEffects() {
		particles.clear();
	}

	/**
	 * Releases the overworld sprites, builds one row per enemy and hands control to a new
	 * BattleScreen. footerItem, dialogPanel and player must be non-null on entry.
	 */
	private void startStage() {
		clearCachedImage(6);
		visibleSprites = null;
		sprites = null;
		releaseAnimation(promptSprite.type);
		promptSprite = null;
		releaseAnimation(dialogPanel.type);
		dialogPanel = null;
		releaseAnimation(player.type);
		player = null;
		Object placeholder = null;
		int[][] enemies;
		int i;
		Hero card;
		// The special stat table is used only when canEvolve is false and encounterType is
		// non-zero. Every other case reads enemyStats.
		if(!battleIsNpc) {
			if(battleKind == 0) {
				// Each row holds id, level, stat column 9 and card value. enemyIds and enemyLevels
				// must have the same length.
				enemies = new int[enemyIds.length][4];

				for(i = 0; i < enemies.length; ++i) {
					card = new Hero();
					card.typeId = (byte)enemyIds[i];
					card.level = enemyLevels[i];
					enemies[i][0] = card.typeId;
					enemies[i][1] = card.level;
					enemies[i][2] = GameData.enemyData[card.typeId][9];
					enemies[i][3] = card.exp;
				}
			} else {
				enemies = new int[enemyIds.length][4];

				for(i = 0; i < enemies.length; ++i) {
					card = new Hero();
					card.typeId = (byte)enemyIds[i];
					card.level = enemyLevels[i];
					enemies[i][0] = card.typeId;
					enemies[i][1] = card.level;
					enemies[i][2] = GameData.petData[card.typeId][9];
					enemies[i][3] = card.exp;
				}
			}
		} else {
			enemies = new int[enemyIds.length][4];

			for(i = 0; i < enemies.length; ++i) {
				card = new Hero();
				card.typeId = (byte)enemyIds[i];
				card.level = enemyLevels[i];
				enemies[i][0] = card.typeId;
				enemies[i][1] = card.level;
				enemies[i][2] = GameData.enemyData[card.typeId][9];
				enemies[i][3] = card.exp;
			}
		}

		cameraX2 = 0;
		cameraY2 = 0;
		battleScreen = new BattleScreen(battleIsNpc);
		battleScreen.enter(this, battleBackground, enemies, battleKind);
	}

	/**
	 * Overlay flags are checked in a fixed order and only the first one set handles the key. The
	 * detailMode dispatch runs only when no overlay is open.
	 */
	private void handleInput() {
		if(paused) {
			// Resuming restarts the track and loop count saved in currentTrack and currentLoops.
			if(isKeyPressed(64)) {
				paused = false;
				playMusic(currentTrack, currentLoops);
			}
		} else if(bannerOpen) {
			updateBanner();
		} else if(inSettings) {
			updateTextBox();
		} else if(dialogOpen) {
			onSaveConfirmed();
		} else if(hasLines) {
			autoDismissMessages();
		} else if(introActive) {
			;
		} else if(inTransition) {
			;
		} else if(dialogActive) {
			;
		} else if(inBuyDialog) {
			if(isKeyPressed(64)) {
				inBuyDialog = false;
			} else if(isKeyPressed(176)) {
				switch(pendingType) {
				case 0:
					switch(pendingParam) {
					case 0:
						// Buying costs unit price times quantity times 10, while selling below
						// pays price times quantity. A price of 5 and a quantity of 3 therefore
						// costs 150 to buy and returns 15 when sold.
						if(gold >= GameData.slotData[selectedItem2.id][0] * quantity * 10) {
							addMoney(-GameData.slotData[selectedItem2.id][0] * quantity * 10, false);
							addConsumable(selectedItem2.id, true, quantity);
						} else {
							showInfo("\u91d1\u94b1\u4e0d\u8db3");
						}
						break;
					case 1:
						if(gold >= GameData.prices[selectedItem2.id] * quantity * 10) {
							addMoney(-GameData.prices[selectedItem2.id] * quantity * 10, false);
							addMaterial(selectedItem2.id, true, quantity);
						} else {
							showInfo("\u91d1\u94b1\u4e0d\u8db3");
						}
					}
					break;
				case 1:
					switch(pendingParam) {
					case 0:
						addMoney(GameData.slotData[selectedItem2.id][0] * quantity, false);
						removeItem(selectedItem2.id, quantity);
						// After a sale the cursor is clamped to the shrunken list. If the list is
						// now empty, size - 1 is -1, so the next check resets it to 0.
						if(filterC >= buildingList.size) {
							filterC = (byte)(buildingList.size - 1);
						}

						if(filterC < 0) {
							filterC = 0;
						}
						break;
					case 1:
						addMoney(GameData.prices[selectedItem2.id] * quantity, false);
						removeMaterial(selectedItem2.id, quantity);
						if(filterC >= bonusList.size) {
							filterC = (byte)(bonusList.size - 1);
						}

						if(filterC < 0) {
							filterC = 0;
						}
					}
				}

				// The buy dialog closes after a confirm even when the gold check failed.
				inAction = false;
				inBuyDialog = false;
			} else if(isKeyPressed(513)) {
				// Quantity wraps within 1 to maxQuantity in both directions.
				--quantity;
				if(quantity < 1) {
					quantity = maxQuantity;
				}
			} else if(isKeyPressed(1026)) {
				++quantity;
				if(quantity > maxQuantity) {
					quantity = 1;
				}
			}
		} else if(pendingAction >= 1) {
			if(isKeyPressed(64)) {
				pendingAction = 0;
				pendingPrice = 0;
				actionLocked = false;
			} else if(isKeyPressed(176)) {
				// Action 1 buys an item for gold and action 2 grants one for free. Action 3
				// upgrades for material cost only, and action 4 charges both the cost and gold.
				if(pendingAction == 1) {
					if(gold >= pendingPrice) {
						addMoney(-pendingPrice, false);
						addConsumable(selectedItem2.id, true, 1);
						pendingAction = 0;
						pendingPrice = 0;
					} else {
						// When gold is short, pendingAction stays set, so the prompt remains open
						// until it is cancelled.
						showInfo("\u91d1\u94b1\u4e0d\u8db3");
					}
				} else if(pendingAction == 2) {
					addConsumable(selectedItem2.id, true, 1);
					pendingAction = 0;
					pendingPrice = 0;
				} else if(pendingAction == 3) {
					consumeCost(selectedEquip);
					++selectedEquip.level;
					pendingAction = 0;
					pendingPrice = 0;
					actionLocked = false;
				} else if(pendingAction == 4) {
					if(gold >= pendingPrice) {
						consumeCost(selectedEquip);
						addMoney(-pendingPrice, false);
						++selectedEquip.level;
						pendingAction = 0;
						pendingPrice = 0;
						actionLocked = false;
					} else {
						showInfo("\u91d1\u94b1\u4e0d\u8db3");
					}
				}
			}
		} else if(inItemMenu) {
			if(isKeyPressed(64)) {
				inItemMenu = false;
			} else if(isKeyPressed(32)) {
				if(detailMode == 27) {
					// The cursor is kept inside the list after removal. When the last entry goes,
					// it is parked at 0.
					equipList.removeAt(itemCursor);
					if(itemCursor >= equipList.size) {
						itemCursor = (byte)(equipList.size - 1);
					}

					if(itemCursor < 0) {
						itemCursor = 0;
					}

					inItemMenu = false;
					if(equipList.isEmpty()) {
						enterMainMenu();
					}
				} else if(detailMode == 18) {
					gemList.removeAt(heroCursor);
					if(heroCursor >= gemList.size) {
						heroCursor = (byte)(gemList.size - 1);
					}

					if(heroCursor < 0) {
						heroCursor = 0;
					}

					confirmingHero = false;
					inItemMenu = false;
					if(gemList.isEmpty()) {
						setState((byte)15, 2);
					}
				}

				// The key state is cleared so that this press is not seen again by the next
				// handler.
				clearKeyState();
			}
		} else if(inOptions) {
			if(isKeyPressed(64)) {
				inOptions = false;
			} else if(isKeyPressed(32)) {
				inOptions = false;
				// onMenuAction runs in both cases and receives the purchase result.
				if(confirmPurchase(8, Config.shopItemNames[8], 20)) {
					onMenuAction(true, 8);
				} else {
					onMenuAction(false, 8);
				}
			}
		} else if(inEquipMenu) {
			if(isKeyPressed(64)) {
				inEquipMenu = false;
			} else if(isKeyPressed(32)) {
				equipHero.equipment.removeAt(equipCursor);
				if(equipCursor >= equipHero.equipment.size) {
					equipCursor = (byte)(equipHero.equipment.size - 1);
				}

				if(equipCursor < 0) {
					equipCursor = 0;
				}

				actionLocked = false;
				detailCursor = 0;
				inEquipMenu = false;
			}
		} else if(actionRequested) {
			if(isKeyPressed(64)) {
				actionRequested = false;
			} else if(isKeyPressed(32)) {
				handleUnitAction(pendingType);
				actionRequested = false;
			}
		} else {
			switch(detailMode) {
			case 1:
				break;
			case 2:
				if(isKeyPressed(32)) {
					setState((byte)4, 7);
					autoBattle = true;
				} else if(isKeyPressed(64)) {
					setState((byte)4, 7);
					autoBattle = false;
				}
				break;
			case 3:
				break;
			case 4:
				handleInput3();
				break;
			case 5:
			case 6:
				if(isKeyPressed(64)) {
					setState(mapType, 2);
				} else if(isKeyPressed(513)) {
					--actionState;
					if(actionState < 0) {
						// actionState wraps within 0 to menuCount - 1. menuCount must be positive
						// for the modulo below.
						actionState = (byte)(menuCount - 1);
					}

					clearKeyState();
				} else if(isKeyPressed(1026)) {
					actionState = (byte)((actionState + 1) % menuCount);
					clearKeyState();
				}
				break;
			case 7:
				handleKeys();
				break;
			case 9:
				if(isKeyPressed(32)) {
					if(demoMode) {
						// In demo mode the flag is set but no platform request is made.
						linkOpened = true;
					} else {
						try {
							linkOpened = true;
							((MIDlet) midlet).platformRequest("http://games.example");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if(isKeyPressed(64)) {
					setState(mapType, 2);
				}
				break;
			case 10:
				handleActionKey();
				break;
			case 13:
			case 14:
				if(isKeyPressed(176)) {
					// The player and the session flags are cleared before resetGame releases the
					// map resources.
					player2 = null;
					flying = false;
					inShop = false;
					animating = false;
					setState((byte)4, 6);
					resetGame();
				}
				break;
			case 15:
				scrollMenuA();
				break;
			case 16:
				scrollMenuC();
				break;
			case 17:
				handleEquipInput();
				break;
			case 18:
				handlePetKey();
				break;
			case 19:
				handleItemInput();
				break;
			case 20:
				handleShopKeys();
				break;
			case 21:
				handleBattleKeys();
				break;
			case 22:
				handleMenuInput();
				break;
			case 23:
				handleInput2();
				break;
			case 24:
				if(!dialogActive) {
					battleScreen.handleInput();
				}
				break;
			case 25:
				handleDetailInput();
				break;
			case 26:
				scrollMenuB();
				break;
			case 27:
				handleListKeys();
				break;
			case 100:
				checkQuickAction();
				break;
			default:
				break;
			}
		}
	}
}
