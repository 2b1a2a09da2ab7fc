package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameCallback {
	public static Font font;
	public static GameObject player;
	public static boolean paused2;
	public static int uiOffsetX;
	public static boolean flying;
	public static boolean inShop;
	public static boolean busy;
	public static int cameraMode;
	public static GameObject dialogPanel;
	public static ItemList bag;
	public static ItemList itemList;
	public static ItemList gemList;
	public static ItemList buildingList;
	public static ItemList armors;
	public static byte frameTick;
	public static boolean levelUpDone;
	public static byte currentScreen2;
	public static byte lastType;
	public static GameObject fireEffect;
	public static boolean dialogOpen;
	public static int menuIndexA;
	public static int menuCountA;
	public static int menuIndexB;
	public static int rowA;
	public static byte filterKind;
	public static byte currentMap;
	public static byte heroCursor;
	public static GameObject petSprite;
	public static byte tabIndex;
	public static byte filterC;
	public static byte cursorIndex;
	public static final short[] eventValues;
	public static boolean autoPaging;
	public static byte detailMode;
	public static byte mapType;
	public static boolean inSettings;
	public static final int bannerBoxHeight;
	public static final int bannerBoxTop;
	public static final int bannerTextY;
	public static String currentTip;
	public static boolean barsVisible;
	public static GameObject[] sprites;
	public static int spriteCount;
	public static int freeIndex;
	public static int pendingSpawns;
	public static int[] flags2;

	// Activates queued sprites, runs the sprite updates and hands player
	// control over to another sprite type when a switch was requested.
	private static void updateSprites() {
		// Each queued sprite moves from freeIndex into the slot just past the live range, and the
		// sprite swapped out to freeIndex is reset. spriteCount grows only after the loop, so the
		// target is always spriteCount + i. Example: with spriteCount 5, two pending and freeIndex
		// 9, slots 9 and 10 land at 5 and 6, spriteCount becomes 7 and freeIndex 11.
		if (pendingSpawns > 0) {
			for (int i = 0; i < pendingSpawns; i++) {
				int index = i + spriteCount;
				swapSprites(sprites, index, freeIndex);
				sprites[index].index = index;
				sprites[freeIndex].reset2();
				addVisibleSprite(index);
				freeIndex++;
			}
			spriteCount += pendingSpawns;
			pendingSpawns = 0;
		}
		// Type-2 sprites in action 2 are updated here and again in the final pass, so they advance
		// twice per call.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].type == 2 && sprites[i].getAction() == 2 && sprites[i] != null) {
				try {
					if (sprites[i].index != -1) {
						sprites[i].updateTick();
					}
				} catch (Exception e) {
				}
			}
		}
		// Switches control to the type-6 sprite: currentScreen2 sprites are hidden with flags 8
		// and 16, and lastType remembers their type. inShop is cleared afterwards, so the switch
		// runs once per request.
		if (flying && inShop) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == currentScreen2) {
					lastType = (byte) sprites[i].type;
					sprites[i].setFlag(8, true);
					sprites[i].setFlag(16, true);
				}
				if (sprites[i].type == 6) {
					sprites[i].copyStateFrom(player);
					sprites[i].setFlag(8, false);
					sprites[i].setFlag(16, false);
					sprites[i].setAction(player.getAction(), true);
					// Focus follows the new player only while autoPaging is off.
					if (!autoPaging) {
						setFocus(sprites[i], true);
					}
					player = sprites[i];
				}
			}
			inShop = false;
		}
		// Reverse switch: the currentScreen2 sprite takes over from the type-6 sprite, which is
		// then hidden.
		if (inShop && !flying) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == currentScreen2) {
					if (sprites[i].type == currentScreen2) {
						sprites[i].setFlag(8, false);
						sprites[i].setFlag(16, false);
						// Relies on a type-6 sprite existing, because findSpriteByType returns
						// null otherwise.
						sprites[i].copyStateFrom(findSpriteByType(6));
						if (findSpriteByType(6).getAction() < 4) {
							sprites[i].setAction(findSpriteByType(6).getAction(), true);
						} else {
							// Actions of 4 and above fold onto the four facings. Example: action 9
							// becomes 1.
							sprites[i].setAction(findSpriteByType(6).getAction() % 4, true);
						}
					}
					if (sprites[i].type == currentScreen2) {
						player = sprites[i];
					}
				}
			}
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == 6) {
					sprites[i].setFlag(8, true);
					sprites[i].setFlag(16, true);
				}
			}
			if (!autoPaging) {
				setFocus(player, true);
			}
			inShop = false;
		}
		// Hides every sprite sharing the current player's type, releasing its animation unless the
		// type is 4, then hands control to the currentScreen2 sprite.
		if (busy) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == player.type) {
					sprites[i].setFlag(8, true);
					sprites[i].setFlag(16, true);
					if (sprites[i].type != 4) {
						releaseAnimation(sprites[i].type);
					}
				}
			}
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == currentScreen2) {
					if (sprites[i].type == currentScreen2) {
						sprites[i].setFlag(8, false);
						sprites[i].setFlag(16, false);
						// This copy reads the outgoing player, so it must run before player is
						// reassigned below.
						sprites[i].copyStateFrom(player);
						sprites[i].setAction(player.getAction(), true);
					}
					if (sprites[i].type == currentScreen2) {
						player = sprites[i];
					}
				}
			}
			if (!autoPaging) {
				setFocus(player, true);
			}
			busy = false;
		}
		// A sprite whose index is -1 is skipped. An exception from one update is swallowed, so the
		// rest of the list still updates this frame.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null) {
				try {
					if (sprites[i].index != -1) {
						sprites[i].updateTick();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Scans the whole array rather than spriteCount, so slots past the live range also match. The
	 * last match wins and null is returned when none match. Every slot must be non-null.
	 */
	public static GameObject findSpriteByType(int type) {
		GameObject found = null;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].type == type) {
				found = sprites[i];
			}
		}
		return found;
	}

	private void handleActionKey() {
		if (inSettings || barsVisible || autoPaging) {
			return;
		}
		if (levelUpDone) {
			updateLevelUp();
			return;
		}
		if (isKeyPressed(64)) {
			setState((byte) 21, 4);
		} else {
			if (autoPaging) {
				return;
			}
			if (isKeyPressed(32)) {
				if (cameraMode == 2 || cameraMode == 7) {
					showInfo(Config.messages[20]);
				} else {
					menuIndexA = 0;
					menuCountA = Labels.mainMenu.length;
					setState((byte) 15, 4);
				}
				return;
			}
			if (isKeyPressed(65536)) {
				if (currentTip == null || cameraMode == 2 || cameraMode == 7) {
					return;
				}
				showMessage("任务提示", currentTip, 0);
				return;
			}
			// A live fireEffect blocks a new one, so only one exists at a time.
			if (!isKeyPressed(4096) || fireEffect != null) {
				return;
			}
			if (cameraMode != 2 && cameraMode != 7) {
				if (!flying || inShop) {
					showInfo("按9键骑上飞龙时使用火龙果");
				} else if (hasItem(8, buildingList)) {
					// hasItem only shows an entry exists. The count check still gives the shortage
					// message when the count is 0.
					for (int i = 0; i < buildingList.size; i++) {
						Coord tmpSlot = (Coord) buildingList.get(i);
						if (tmpSlot.id == 8) {
							if (tmpSlot.count > 0) {
								fireEffect = createSprite(11,
										player.getAction() % 4, false);
								// The facing (action % 4) picks the effect offset and player
								// action 8 + facing. Example: facing 2 puts the effect at (x - 30,
								// y - 36) with action 10.
								switch (player.getAction() % 4) {
								case 0:
									fireEffect.posX = player.posX;
									fireEffect.posY = player.posY - 52;
									player.setAction(8, true);
									break;
								case 1:
									fireEffect.posX = player.posX;
									fireEffect.posY = player.posY;
									player.setAction(9, true);
									break;
								case 2:
									fireEffect.posX = player.posX - 30;
									fireEffect.posY = player.posY - 36;
									player.setAction(10, true);
									break;
								case 3:
									fireEffect.posX = player.posX + 30;
									fireEffect.posY = player.posY - 36;
									player.setAction(11, true);
									break;
								default:
									break;
								}
							} else {
								showInfo("火龙果数量不足，请在超级商店中购买");
							}
						}
					}
				} else {
					showInfo("火龙果数量不足，请在超级商店中购买");
				}
			}
		}
		// Reached only after key 64 or a fire attempt, because the other branches return before
		// clearing the key state.
		clearKeyState();
	}

	private static void enableDialog() {
		dialogOpen = true;
	}

	private static void disableDialog() {
		dialogOpen = false;
	}

	private void drawSaveDialog(Graphics g) {
		drawPanel(g, 0, bannerBoxTop, 320, bannerBoxHeight);
		final String question = "是否保存并替换原有存档？";
		// Centred on a 320-wide screen. Example: a text width of 180 gives x = 70.
		drawOutlinedString(g, question, (320 - font
				.stringWidth(question)) >> 1, bannerTextY);
		drawSoftKeys(g, true, true);
	}

	/**
	 * Only these two keys act, and any other leaves the dialog open. Saving happens before the
	 * dialog closes.
	 */
	private static void onSaveConfirmed() {
		if (isKeyPressed(176)) {
			save();
			disableDialog();
			showBanner("保存成功");
		} else if (isKeyPressed(64)) {
			disableDialog();
		}
	}

	/**
	 * Cases 1, 2 and 4 need eventValues[0] of at least 4, 32 and 10. Below that a message is shown
	 * and the state stays. Case 4 resets currentMap even when locked.
	 */
	private void handleMenuChoice(int choice) {//菜单选择后跳转
		switch (choice) {
		case 0:
			rowA = 0;
			filterKind = 0;
			setState((byte) 16, 4);
			break;
		case 1:
			heroCursor = 0;
			if (eventValues[0] >= 4) {
				if (gemList.isEmpty()) {
					showInfo("无宠物");
				} else {
					setState((byte) 18, 4);
				}
			} else {
				showInfo("此功能稍后开启");
			}
			break;
		case 2:
			if (eventValues[0] >= 32) {
				if (itemList.isEmpty()) {
					showInfo("无坐骑");
				} else {
					cursorIndex = 0;
					refreshPetList();
					setState((byte) 19, 4);
				}
			} else {
				showInfo("此功能稍后开启");
			}
			break;
		case 3:
			tabIndex = 0;
			filterC = 0;
			refreshItemList();
			setState((byte) 20, 4);
			break;
		case 4:
			currentMap = 0;
			if (eventValues[0] >= 10) {
				setState((byte) 25, 4);
			} else {
				showInfo("此功能稍后开启");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * armors is cleared first so a rebuild never duplicates. Equipped items are never listed. With
	 * mapType 16 only items whose itemInfo column 0 equals filterKind are kept.
	 */
	private static void refreshItemList() {
		armors.clear();//清空armors
		if (mapType == 16) {
			for (int j = 0; j < bag.size; j++) {
				Actor slot = (Actor) bag.get(j);
				if (GameData.skillData[slot.itemId][0] == filterKind && !slot.equipped) {
					armors.add(slot);//将筛选出的物品添加到armors列表
				}
			}
		} else {
			for (int k = 0; k < bag.size; k++) {
				Actor slot = (Actor) bag.get(k);
				if (!slot.equipped) {
					armors.add(slot);//将筛选出的物品添加到armors列表
				}
			}
		}
	}

	/**
	 * cursorIndex must be a valid index into itemList. detailMode 24 uses mountInfo column 1 with
	 * action 0; otherwise column 0 with action 1.
	 */
	public static void refreshPetList() {
		for (int i = 0; i < itemList.size; i++) {
			itemList.get(i);
		}
		if (detailMode == 24) {
			petSprite = createSprite(
					GameData.slotTable[((ItemSlot) itemList.get(cursorIndex)).id][1], 0, false);
		} else {
			petSprite = createSprite(
					GameData.slotTable[((ItemSlot) itemList.get(cursorIndex)).id][0], 1, false);
		}
	}

	private static void drawMainMenu(Graphics g) {
		drawBevel(1, g, 107, 36, 106, 168, skillColors[0], skillColors[0],
				skillColors[1], -1, -1);
		drawBevel(0, g, 112, 40, 96, 160, skillColors[2], skillColors[2],
				skillColors[2], -1, -1);
		drawBevel(0, g, 117, 44, 86, 152, skillColors[5], skillColors[3],
				skillColors[4], -1, -1);
		for (int i = 0; i < Labels.mainMenu.length; i++)

		{
			if (menuIndexA == i) {
				drawBevel(1, g, 123, 53 + i * 29, 74, 20, skillColors[3],
						skillColors[3], skillColors[9], skillColors[6], skillColors[7]);
				// Centring assumes 15 px per character plus 2. Example: 4 characters give x = 132.
				// The selected row sits one pixel lower.
				drawText(g, Labels.mainMenu[i], 2 + (320 - 15 * Labels.mainMenu[i]
						.length()) / 2, 57 + i * 29, 11, 0);
			} else {
				drawBevel(1, g, 123, 52 + i * 29, 74, 20, skillColors[3],
						skillColors[3], skillColors[8], skillColors[6], skillColors[7]);
				drawText(g, Labels.mainMenu[i], 2 + (320 - 15 * Labels.mainMenu[i]
						.length()) / 2, 56 + i * 29, 11, 0);
			}
			drawIcon(g, 183, 53 + menuIndexA * 29 + 13);
		}
	}

	private static void drawSubMenu(Graphics g) {
		drawBevel(1, g, 107, 36, 106, 168, skillColors[0], skillColors[0],
				skillColors[1], -1, -1);
		drawBevel(0, g, 112, 40, 96, 160, skillColors[2], skillColors[2],
				skillColors[2], -1, -1);
		drawBevel(0, g, 117, 44, 86, 152, skillColors[5], skillColors[3],
				skillColors[4], -1, -1);
		for (int i = 0; i < Labels.subMenu.length; i++)

		{
			if (menuIndexB == i) {
				drawBevel(1, g, 123, 53 + i * 29, 74, 20, skillColors[3],
						skillColors[3], skillColors[9], skillColors[6], skillColors[7]);
				drawText(g, Labels.subMenu[i], 2 + (320 - 15 * Labels.subMenu[i]
						.length()) / 2, 57 + i * 29, 11, 0);
			} else {
				drawBevel(1, g, 123, 52 + i * 29, 74, 20, skillColors[3],
						skillColors[3], skillColors[8], skillColors[6], skillColors[7]);
				drawText(g, Labels.subMenu[i], 2 + (320 - 15 * Labels.subMenu[i]
						.length()) / 2, 56 + i * 29, 11, 0);
			}
		}
		// frameTick cycles through 0 to 100, staying inside the byte range.
		frameTick++;
		if (frameTick > 100) {
			frameTick = 0;
		}
		drawBlinkingIcon(g, 193, 104);
		drawBlinkingIcon(g, 193, 133);
		drawIcon(g, 183, 53 + menuIndexB * 29 + 13);
	}

	/**
	 * i_styl sets the glyph advance: 15, 25 or 13. Any other value gives 0 and stacks every glyph.
	 * Each glyph is drawn twice, one pixel apart, and a missing glyph is logged and skipped.
	 */
	public static void drawText(Graphics g, String str_text, int x, int y,
			int fontName, int i_styl) {
		int i_square = 0;
		switch (i_styl) {
		case 0:
			i_square = 15;
			break;
		case 1:
			i_square = 25;
			break;
		case 2:
			i_square = 13;
			break;
		default:
			break;
		}
		for (int i = 0; i < str_text.length(); i++)

			try {
				GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
						12, x + 1 + i * i_square, y, fontName);
				GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
						12, x + i * i_square, y, fontName);
			} catch (Exception e) {
				e.printStackTrace();
				logError("字库中找不到：" + str_text.substring(i, i + 1));
			}
	}

	/**
	 * Lays text out downwards, with "0" and "A" drawn 3 px further right.
	 */
	private static void drawTextColored(Graphics g, String str_text, int x, int y, int fontName,
			int i_styl) {
		int i_square = 0;
		switch (i_styl) {
		case 0:
			i_square = 15;
			break;
		case 1:
			i_square = 25;
			break;
		case 2:
			i_square = 13;
			break;
		default:
			break;
		}
		for (int i = 0; i < str_text.length(); i++)

			try {
				if (str_text.substring(i, i + 1).equals("0")) {
					GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
							12, x + 3, y + 1 + i * i_square, fontName);
					GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
							12, x + 3, y + i * i_square, fontName);
				} else if (str_text.substring(i, i + 1).equals("A")) {
					GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
							12, x + 3, y + 1 + i * i_square, fontName);
					GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
							12, x + 3, y + i * i_square, fontName);
				} else {
					GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
							12, x, y + 1 + i * i_square, fontName);
					GlyphRenderer.drawGlyph(readBytes(str_text.substring(i, i + 1)), g,
							12, x, y + i * i_square, fontName);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logError("字库中找不到：" + str_text.substring(i, i + 1));
			}
	}

	/**
	 * Up from 0 wraps to the last entry and down wraps by modulo. menuCountA must be above 0, or
	 * the modulo throws ArithmeticException.
	 */
	private void scrollMenuA() {//大菜单
		if (isKeyPressed(260)) {
			menuIndexA--;
			if (menuIndexA < 0) {
				menuIndexA = menuCountA - 1;
			}
		} else if (isKeyPressed(2056)) {
			menuIndexA = (byte) (++menuIndexA % menuCountA);
		} else if (isKeyPressed(176)) {
			handleMenuChoice(menuIndexA);
		} else if (isKeyPressed(64)) {
			setState((byte) 10, 2);
		}
	}

	private void scrollMenuB() {
		if (isKeyPressed(260)) {
			menuIndexB--;
			if (menuIndexB < 0) {
				menuIndexB = Labels.subMenu.length - 1;
			}
		} else if (isKeyPressed(2056)) {
			menuIndexB = (byte) (++menuIndexB % Labels.subMenu.length);
		} else if (isKeyPressed(176)) {
			switch (menuIndexB) {
			case 0:
				if (confirmPurchase(2, Config.shopItemNames[2], 20)) {
					onMenuAction(true, 2);
				} else {
					onMenuAction(false, 2);
				}
				break;
			case 1:
				// Items 5 and 4 cannot be bought again once their flags2 entry is 1. Items 2, 8
				// and 7 can be bought repeatedly.
				if (eventValues[0] >= 7&&eventValues[0] <= 8) {
					showInfo("按9键切换飞行状态");
				} else if (flags2[5] == 1) {
					showInfo("此功能已购买。");
				} else if (confirmPurchase(5,
						Config.shopItemNames[5], 20)) {
					onMenuAction(true, 5);
				} else {
					onMenuAction(false, 5);
				}
				break;
			case 2:
				if (confirmPurchase(8, Config.shopItemNames[8], 20)) {
					onMenuAction(true, 8);
				} else {
					onMenuAction(false, 8);
				}
				break;
			case 3: 
				if (confirmPurchase(7, Config.shopItemNames[7], 20)) {
					onMenuAction(true, 7);
				} else {
					onMenuAction(false, 7);
				}
				break;
			case 4:
				if (flags2[4] == 1) {
					showInfo("此功能已购买。");
				} else if (confirmPurchase(4,
						Config.shopItemNames[4], 20)) {
					onMenuAction(true, 4);
				} else {
					onMenuAction(false, 4);
				}
				break;
			default:
				break;
			}
		} else if (isKeyPressed(64)) {
			setState((byte) 21, 2);
		}
	}

	/**
	 * Steps 4 px along the facing's axis and clamps at the target, so it never overshoots.
	 * Example: x 10 toward 12 ends at 12, not 14. The other axis snaps only when on the named
	 * side. Returns true on arrival.
	 */
	public static boolean moveSpriteStep4(GameObject sprite, int x, int y) {
		sprite.direction = (byte) sprite.facing;
		switch (sprite.direction) {
		case 0:
			if (sprite.posX > x) {
				sprite.posX -= 4;
				if (sprite.posX < x) {
					sprite.posX = x;
				}
			} else if (sprite.posX < x) {
				sprite.posX += 4;
				if (sprite.posX > x) {
					sprite.posX = x;
				}
			}
			if (sprite.posY < y) {
				sprite.posY = y;
				sprite.baseWidth = sprite.posY;
			}
			break;
		case 1:
			if (sprite.posX > x) {
				sprite.posX -= 4;
				if (sprite.posX < x) {
					sprite.posX = x;
				}
			} else if (sprite.posX < x) {
				sprite.posX += 4;
				if (sprite.posX > x) {
					sprite.posX = x;
				}
			}
			if (sprite.posY > y) {
				sprite.posY = y;
				sprite.baseWidth = sprite.posY;
			}
			break;
		case 2:
			if (sprite.posY > y) {
				sprite.posY -= 4;
				if (sprite.posY < y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 4;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			}
			if (sprite.posX < x) {
				sprite.posX = x;
			}
			break;
		case 3:
			if (sprite.posY > y) {
				sprite.posY -= 4;
				if (sprite.posY < y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 4;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			}
			if (sprite.posX > x) {
				sprite.posX = x;
			}
			break;
		}
		if (sprite.posX == x && sprite.posY == y) {
			sprite.baseWidth = sprite.posY;
			if (sprite.type == 32) {
				sprite.setAction(0, true);
			} else if (sprite.getAction() >= 4) {
				sprite.setAction(sprite.getAction() - 4, true);
			}
			return true;
		}
		return false;
	}
	/**
	 * Same as the 4 px step but with 2 px. On arrival, types other than 32 always lose 4 from
	 * their action.
	 */
	public static boolean moveSpriteStep2(GameObject sprite, int x, int y) {
		sprite.direction = (byte) sprite.facing;
		switch (sprite.direction) {
		case 0:
			if (sprite.posX > x) {
				sprite.posX -= 2;
				if (sprite.posX < x) {
					sprite.posX = x;
				}
			} else if (sprite.posX < x) {
				sprite.posX += 2;
				if (sprite.posX > x) {
					sprite.posX = x;
				}
			}
			if (sprite.posY < y) {
				sprite.posY = y;
				sprite.baseWidth = sprite.posY;
			}
			break;
		case 1:
			if (sprite.posX > x) {
				sprite.posX -= 2;
				if (sprite.posX < x) {
					sprite.posX = x;
				}
			} else if (sprite.posX < x) {
				sprite.posX += 2;
				if (sprite.posX > x) {
					sprite.posX = x;
				}
			}
			if (sprite.posY > y) {
				sprite.posY = y;
				sprite.baseWidth = sprite.posY;
			}
			break;
		case 2:
			if (sprite.posY > y) {
				sprite.posY -= 2;
				if (sprite.posY < y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 2;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			}
			if (sprite.posX < x) {
				sprite.posX = x;
			}
			break;
		case 3:
			if (sprite.posY > y) {
				sprite.posY -= 2;
				if (sprite.posY < y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 2;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.baseWidth = sprite.posY;
				}
			}
			if (sprite.posX > x) {
				sprite.posX = x;
			}
			break;
		}
		if (sprite.posX == x && sprite.posY == y) {
			sprite.baseWidth = sprite.posY;
			if (sprite.type == 32) {
				sprite.setAction(0, true);
			} else {
				sprite.setAction(sprite.getAction() - 4, true);
			}
			return true;
		}
		return false;
	}
}
