package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameCallback {
    public static Font font;

    public static final int charWidth;

    public static final int lineHeight;
    public static boolean active;
    public static boolean demoMode;
	public static GameObject player;
	public static GameObject statusBar;
	public static GameObject promptSprite;
	public static int uiOffsetX;
	public static int offsetY;
	public static boolean redrawNeeded;
	public static boolean flying;
    public static int cameraMode;
    public static BattleScreen battleScreen;
	public static GameObject dialogPanel;
	public static Hero2 player2;
	public static ItemList bag;
	public static ItemList itemList;
	public static ItemList gemList;
	public static ItemList equipList;
	public static ItemList buildingList;
	public static ItemList bonusList;
	public static int focusX;
	public static int focusY;
	public static int gold;
	public static int bonusPoints;
	public static int fadeAlpha;
	public static int fadeDirection;
	public static GameObject lastItem;
	public int cameraX;
	public int cameraY;
	public int cameraOffsetX;
	public int cameraOffsetY;
	public GameObject secondaryWindow;
	public static boolean[] flags;
	public static byte musicVolume;
	public static byte seenCount;
	public static byte difficulty;
	public static byte gameSpeed;
	public static byte language;

    public byte hasSave; // 存档是否存在：0=不存在 1=存在
    public boolean confirmPending;
    public static boolean[] enabledFlags;
    public static byte currentScreen2;
	public static Actor firstNpc;
    public static Actor armorItem;
    public static byte currentMap;
    public static int[] imageIds;
    public static String[] messageLines;
    public static byte actionState;
    public static GameObject detailPanel;
	public static int menuCursor;
    public static final short[] eventValues;
	public static boolean busy2;
    public static String currentTip;
    public static int itemSerial;
    public static Image[] animationImages;
    public static int currentTrack;

    private static boolean hasSaveRecord()
    {
        boolean rc = false;
        RecordStore store;
        try {
			store = RecordStore.openRecordStore("StoneAgeRPG2", false);

			if (store.getNumRecords() > 0)
				rc = true;
			else
				rc = false;
        } catch (Exception ex) {
            rc = false;
        }
        return rc;
    }
	private static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG2", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            // The load method reads fields back in exactly this order and with the same widths.
            // Any field added, removed or reordered here must change there too, or every later
            // value will be misread.
            out.writeInt(cameraMode);
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeInt(gold);
            out.writeByte(currentScreen2);

            out.writeBoolean(flying);
            out.writeInt(player2.cursorType);
            out.writeInt(player2.level);
            out.writeInt(player2.exp);
            out.writeInt(player2.hp);
            out.writeInt(player2.mp);
            out.writeInt(player2.skills.size);
            for (int i1 = 0; i1 < player2.skills.size; ++i1) {
                out.writeInt(((Attribute)player2.skills.get(i1)).typeId);
            }

            // 背包
            out.writeShort(bonusList.size);
            for (int i1 = 0; i1 < bonusList.size; ++i1) {
                Coord c = (Coord)bonusList.get(i1);
                out.writeShort(c.id);
                out.writeShort(c.count);
            }

            // 建造列表
            out.writeShort(buildingList.size);
            for (int i1 = 0; i1 < buildingList.size; ++i1) {
                Coord c = (Coord)buildingList.get(i1);
                out.writeShort(c.id);
                out.writeShort(c.count);
            }

            out.writeUTF(currentTip);
            out.writeInt(itemSerial);

            // bag
            out.writeInt(bag.size);
            for (int i1 = 0; i1 < bag.size; ++i1) {
                Actor a = (Actor)bag.get(i1);
                out.writeShort(a.itemId);
                out.writeBoolean(a.equipped);
                out.writeInt(a.serial);
            }

            // itemList
            out.writeInt(itemList.size);
            for (int i1 = 0; i1 < itemList.size; ++i1) {
                ItemSlot s = (ItemSlot)itemList.get(i1);
                out.writeInt(s.id);
                out.writeInt(s.level);
                out.writeInt(s.exp);
                out.writeBoolean(s.selected);
            }

            // gemList
            out.writeInt(gemList.size);
            for (int i1 = 0; i1 < gemList.size; ++i1) {
                Hero h = (Hero)gemList.get(i1);
                out.writeByte(h.typeId);
                out.writeInt(h.level);
                out.writeInt(h.exp);
                out.writeInt(h.hp);
                out.writeInt(h.baseHp);
                out.writeInt(h.baseMp);
                out.writeInt(h.baseAttack);
                out.writeInt(h.baseDefense);
                out.writeInt(h.baseSpeed);
                out.writeInt(h.baseLuck);
                out.writeByte(h.star);
                out.writeInt(h.equipment.size);
                for (int i2 = 0; i2 < h.equipment.size; ++i2) {
                    Attribute attr = (Attribute)h.equipment.get(i2);
                    // Attribute id and value are written as single bytes. Values outside -128..127
                    // come back changed after a load.
                    out.writeByte(attr.typeId);
                    out.writeByte(attr.level);
                }
                out.writeBoolean(h.deployed);
            }

            // equipList
            out.writeInt(equipList.size);
            for (int i1 = 0; i1 < equipList.size; ++i1) {
                Hero h = (Hero)equipList.get(i1);
                out.writeByte(h.typeId);
                out.writeInt(h.level);
                out.writeInt(h.exp);
                out.writeInt(h.hp);
                out.writeInt(h.baseHp);
                out.writeInt(h.baseMp);
                out.writeInt(h.baseAttack);
                out.writeInt(h.baseDefense);
                out.writeInt(h.baseSpeed);
                out.writeInt(h.baseLuck);
                out.writeByte(h.star);
                out.writeInt(h.equipment.size);
                for (int i2 = 0; i2 < h.equipment.size; ++i2) {
                    Attribute attr = (Attribute)h.equipment.get(i2);
                    out.writeByte(attr.typeId);
                    out.writeByte(attr.level);
                }
                out.writeBoolean(h.deployed);
            }

            // eventValues is the only fixed array saved with a count. enabledFlags and flags below
            // have no count, so load reads them back using the current array lengths.
            out.writeShort(eventValues.length);
            for (int i1 = 0; i1 < eventValues.length; ++i1) {
                out.writeShort(eventValues[i1]);
            }

            // 事件开关
            for (int i1 = 0; i1 < enabledFlags.length; ++i1) {
                out.writeBoolean(enabledFlags[i1]);
            }

            out.writeByte(musicVolume);
            out.writeByte(seenCount);
            out.writeByte(difficulty);
            out.writeByte(gameSpeed);
            out.writeByte(language);

            for (int i1 = 0; i1 < flags.length; ++i1) {
                out.writeBoolean(flags[i1]);
            }

            // the save always occupies the most recently created record
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() > 0) {
                // The save lives in the record just below the next free ID. When the next ID is
                // still 1, record 1 is used.
                if (store.getNextRecordID() == 1) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
                }
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            out.close();
        } catch (Exception ex) {
			ex.printStackTrace();
            logError("save");
        }
	}

    private static void load()
    {
        DataInputStream in = null;
        try {
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG2", false);
            // This selects the record the same way save does, so both methods touch the same
            // record.
            byte[] data;
            if (store.getNextRecordID() == 1) {
                data = store.getRecord(1);
            } else {
                data = store.getRecord(store.getNextRecordID() - 1);
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            in = new DataInputStream(bis);

            cameraMode = in.readInt();
            // These two values were written from player.posX and posY. On load they go to focusX
            // and focusY, not to the player.
            focusX = in.readInt();
            focusY = in.readInt();
            gold = in.readInt();
            // bonusPoints is not saved. It is set to the loaded gold.
            bonusPoints = gold;
            currentScreen2 = in.readByte();

            flying = in.readBoolean();
            // The saved typeId is passed straight into openPopup instead of being stored on
            // player2.
            openPopup(in.readInt(), "狼牙", 1);
            int lv = in.readInt();
            setCursorType(currentScreen2);
            upgradeLevel(0, lv - 1);

            player2.exp = in.readInt();
            player2.hp = in.readInt();
            player2.mp = in.readInt();

            int fangCount = in.readInt();
            for (int i = 0; i < fangCount; i++) {
                addFang(in.readInt(), false);
            }

            // 背包
            bonusList.clear();
            int maxFang = in.readShort();
            for (int i = 0; i < maxFang; i++) {
                short kind = in.readShort();
                short count = in.readShort();
                addMaterial(kind, false, count);
            }

            // 建造列表
            buildingList.clear();
            int maxWeapon = in.readShort();
            for (int i = 0; i < maxWeapon; i++) {
                short cid = in.readShort();
                short count = in.readShort();
                addConsumable(cid, false, count);
            }

            // currentTip
            currentTip = in.readUTF();
            itemSerial = in.readInt();

            // bag
            int bagSize = in.readInt();
            for (int i = 0; i < bagSize; i++) {
                Actor a = new Actor();
                a.itemId = in.readShort();
                a.equipped = in.readBoolean();
                a.serial = in.readInt();
                // Only equipped items are placed. If several equipped items share the same type,
                // the last one read replaces the earlier one in firstSlot or firstNpc.
                if (a.equipped) {
                    if (GameData.skillData[a.itemId][0] == 0) {
                        armorItem = a;
                        swapEquipment(armorItem, null, -1);
                    } else if (GameData.skillData[a.itemId][0] == 1) {
                        firstNpc = a;
                        swapEquipment(firstNpc, null, -1);
                    }
                }
                bag.add(a);
            }

            // itemList
            int itemCount = in.readInt();
            for (int i = 0; i < itemCount; i++) {
                int slotIndex = in.readInt();
                ItemSlot slot = new ItemSlot();
                slot.id = slotIndex;
                slot.level = in.readInt();
                slot.exp = in.readInt();
                // cost is 20 at level 1 and doubles with each further level
                int lvl = slot.level;
                int pow = 2;
                while (lvl > 1) {
                    pow *= 2;
                    lvl--;
                }
                slot.cost = pow * 10;
                slot.selected = in.readBoolean();
                itemList.add(slot);
            }

            // gemList
            int gmSize = in.readInt();
            for (int i = 0; i < gmSize; i++) {
                Hero h = new Hero();
                h.typeId = in.readByte();
                h.level = in.readInt();
                h.exp = in.readInt();
                h.hp = in.readInt();
                h.baseHp = in.readInt();
                h.baseMp = in.readInt();
                h.baseAttack = in.readInt();
                h.baseDefense = in.readInt();
                h.baseSpeed = in.readInt();
                h.baseLuck = in.readInt();
                h.star = in.readByte();

                // rating is not saved. It is recomputed for each hero as it is read.
                h.expToNext = computeStat(h, 6, GameData.heroNames[h.typeId]);
                h.equipment.clear();
                int attrCount = in.readInt();
                for (int j = 0; j < attrCount; j++) {
                    Attribute attr = new Attribute();
                    attr.typeId = in.readByte();
                    attr.level = in.readByte();
                    h.equipment.add(attr);
                }
                h.deployed = in.readBoolean();
                gemList.add(h);
            }

            // equipList
            int eqSize = in.readInt();
            for (int i = 0; i < eqSize; i++) {
                Hero h = new Hero();
                h.typeId = in.readByte();
                h.level = in.readInt();
                h.exp = in.readInt();
                h.hp = in.readInt();
                h.baseHp = in.readInt();
                h.baseMp = in.readInt();
                h.baseAttack = in.readInt();
                h.baseDefense = in.readInt();
                h.baseSpeed = in.readInt();
                h.baseLuck = in.readInt();
                h.star = in.readByte();

                h.expToNext = computeStat(h, 6, GameData.heroNames[h.typeId]);
                h.equipment.clear();
                int attrCount = in.readInt();
                for (int j = 0; j < attrCount; j++) {
                    Attribute attr = new Attribute();
                    attr.typeId = in.readByte();
                    attr.level = in.readByte();
                    h.equipment.add(attr);
                }
                h.deployed = in.readBoolean();
                equipList.add(h);
            }

            // eventValues
            int evtSize = in.readShort();
            for (int i = 0; i < evtSize; i++) {
                eventValues[i] = in.readShort();
            }

            for (int i = 0; i < enabledFlags.length; i++) {
                enabledFlags[i] = in.readBoolean();
            }

            musicVolume = in.readByte();
            seenCount = in.readByte();
            difficulty = in.readByte();
            gameSpeed = in.readByte();
            language = in.readByte();

            for (int i = 0; i < flags.length; i++) {
                flags[i] = in.readBoolean();
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            logError("load");
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { /* ignore */ }
            }
        }
	}
	private static void initFlags() {
		eventValues[0] = 0;
		eventValues[1] = 1;
		eventValues[2] = 0;
		// demoMode only changes index 4. It starts at 0 instead of 1.
		if (demoMode) {
			eventValues[3] = 0;
			eventValues[4] = 0;
			eventValues[5] = 0;
		} else {
			eventValues[3] = 0;
			eventValues[4] = 1;
			eventValues[5] = 0;
		}
		eventValues[6] = 1;
		eventValues[7] = 0;
		eventValues[8] = 0;
		eventValues[9] = 0;
		// Every entry from index 10 on is cleared, whatever the array length.
		for (int i = 10; i < eventValues.length; i++)
        {
            eventValues[i] = 0;
        }
	}

	private void runCommand(byte command) {
		switch (command) {
		case 1:
			getCachedImage(17);
			getCachedImage(41);
			break;
		case 3:
			openLastMenu();
			break;
		case 4:
			openTitleMenu();
			break;
		case 5:
			actionState = 0;
			break;
		case 6:
			actionState = 0;
			break;
		case 10:
			rebuildLevel();
			break;
		case 13:
			stopSound(currentTrack, false);
			busy2 = false;
			break;
		case 14:
			busy2 = false;
			break;
		// This case falls through into default, which does nothing, so only menuCursor is reset.
		case 21:
			menuCursor = 0;
		default:
			break;
		case 24:
			startStage();
			break;
		case 25:
			detailPanel = createSprite(
				GameData.heroData[currentMap][7],
				0, false);
			break;
        case 100:
            initMainWindow();
			break;
		}
	}

	/**
	 * Several cases undo what the matching runCommand case set up. Action 1 releases images 17 and
	 * 41, which command 1 loads.
	 */
	private void runAction(int action) {
		switch (action) {
		case 1:
			clearCachedImage(17);
			clearCachedImage(41);
			break;
		case 3:
			closeMainWindow();
			break;
		case 4:
			closeTitleMenu();
			break;
		case 5:
		case 6:
			clearSelection();
			break;
		case 10:
			resetGame();
			break;
		case 13:
			clearCachedImage(18);
			break;
		case 14:
			preloadImages();
			break;
		case 15:
			preloadImages();
			break;
		case 16:
			preloadImages();
			break;
		case 18:
			preloadImages();
			break;
		case 19:
			preloadImages();
			break;
		case 20:
			preloadImages();
			break;
		case 21:
			clearCachedImage(33);
			break;
		case 24:
			// Both checks let this run when the battle screen or player was never created.
			if (battleScreen != null) {
				battleScreen.leave();
				battleScreen = null;
			}
			if (player != null) {
				setFocus(player, true);
			}
			break;
		case 25:
			releaseAnimation(GameData.heroData[currentMap][7]);
			break;
		case 27:
			markEmpty();
			break;
		case 100:
			returnToTitle();
			break;
		default:
			break;
		}
	}

	// Undoes entering states 5 and 6: drops the paged text and releases its arrow and digit images.
	private void clearSelection() {
		lines = null;
		lastText = "";
		actionState = 0;
		menuCount = 0;
		clearCachedImage(4);
		clearCachedImage(31);
	}

	public static void preloadImages() {
		int i;
		for (i = 0; i < PaletteConstants.frameSizes.length; i++) {
			clearCachedImage(PaletteConstants.frameSizes[i]);
		}
		clearCachedImage(2);
		for (i = 0; i < imageIds.length; i++) {
			clearCachedImage(imageIds[i]);
		}
		clearCachedImage(1);
		clearCachedImage(40);
		clearCachedImage(25);
		clearCachedImage(4);
		clearCachedImage(53);
		clearCachedImage(36);
		clearCachedImage(48);
		clearCachedImage(27);
		clearCachedImage(52);
		clearCachedImage(35);
		clearCachedImage(19);
		clearCachedImage(46);
		clearCachedImage(31);
		clearCachedImage(16);
		clearCachedImage(62);
		clearCachedImage(44);
		clearCachedImage(11);
		clearCachedImage(56);
		clearCachedImage(61);
	}

	private void initMainWindow() {
        cameraX = 0;
        lastItem = createSprite(166, 0, false);
		fadeDirection = 0;
		fadeAlpha = 0;
	}

	private static void returnToTitle() {
		closeMainWindow();
		clearAnimCache();
	}

	private void checkQuickAction() {
		if (isKeyPressed(64)) {
			requestRedraw();
		}
	}

	private void paintMainWindow(Graphics g) {
		fillBackground(g, 0);
		if (lastItem.getAction() != 3 && lastItem.getAction() != 4
				&& lastItem.getAction() != 5) {
			g.drawImage(getCachedImage(12), uiOffsetX + 5, offsetY + 38, 0);
		}
		int ix;
		for (ix = 0; ix < lastItem.frames.length; ix++) {
			if (lastItem.getAction() == 6 || lastItem.getAction() == 7
					|| lastItem.getAction() == 8 || lastItem.getAction() == 11
					|| lastItem.getAction() == 12
					|| lastItem.getAction() == 13 || lastItem.getAction() == 10
					|| lastItem.getAction() == 15) {
				// re-apply the current fade alpha to every pixel of the frame
				Image image = lastItem.frames[ix];
				int[] rgb = new int[image.getWidth() * image.getHeight()];
				image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
						image.getHeight());
				for (int i2 = 0; i2 < rgb.length; i2++) {
					rgb[i2] = (fadeAlpha << 24) | (rgb[i2] & 0xffffff);
				}

				lastItem.frames[ix] = Image.createRGBImage(rgb, image
						.getWidth(), image.getHeight(), true);
			} else {
				if (lastItem.getAction() == 10) {
					lastItem.frames[ix] = animationImages[lastItem.renderer.imageIds[ix]];
				} else
				if (lastItem.getAction() == 15) {
					lastItem.frames[ix] = animationImages[lastItem.renderer.imageIds[ix]];
				} else
				if (lastItem.getAction() == 16) {
					lastItem.frames[ix] = animationImages[lastItem.renderer.imageIds[ix]];
				}
			}
		}
		// pulse the alpha between 0 and 250
		if (lastItem.getAction() == 6 || lastItem.getAction() == 7
				|| lastItem.getAction() == 8 || lastItem.getAction() == 11
				|| lastItem.getAction() == 12
				|| lastItem.getAction() == 13 || lastItem.getAction() == 10
				|| lastItem.getAction() == 15) {
			if (fadeDirection == 0) {
				fadeAlpha += 25;
				if (fadeAlpha >= 250) {
					fadeDirection = 1;
				}
			} else if (fadeDirection == 1) {
				fadeAlpha -= 25;
				if (fadeAlpha <= 0) {
					fadeDirection = 0;
				}
			}
		}
		// The sprite only paints and advances while unfinished. Once finished, a redraw is
		// requested on each paint.
		if (!lastItem.finished) {
			lastItem.draw(g, uiOffsetX + 5, offsetY + 38, false, false, false);
			lastItem.advanceFrame();
		}
        g.drawImage(getCachedImage(57), 284, 222, 0);
        if (lastItem.finished) {
            requestRedraw();
        }
	}

    private void openLastMenu() {
        cameraX = 0;
		playMusic(0, -1);
	}

	/**
	 * lastItem is cleared to null, so a second call only releases the images again.
	 */
	private static void closeMainWindow() {
        clearCachedImage(12);
        clearCachedImage(57);
        if (lastItem != null) {
            releaseAnimation(lastItem.type);
            lastItem = null;
        }
	}

    private void paintBlackBar(Graphics g) {
        fillBackground(g, 0);

		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 40 - 0);

        // cameraX counts the frames this bar has been shown. openLastMenu and initMainWindow reset
        // it to 0.
        cameraX++;
	}

    private void openTitleMenu() {
        cameraX = 0;
        cameraOffsetY = 0;
        // hasSave is 0 or 1 and is later used as the frame index for the title options. A save
        // record therefore changes which option frame is drawn.
        if(hasSaveRecord()) {
            hasSave = 1;
        } else {
            hasSave = 0;
        }
        cameraOffsetX = 0;
        cameraY = 0;
        getCachedImage(13);
        getCachedImage(59);
        getCachedImage(3);
        getCachedImage(51);
        getCachedImage(34);
		secondaryWindow = createSprite(164, 1, false);
        stopAllMusic();
        playMusic(0, -1);
    }

    private void closeTitleMenu() {
        clearCachedImage(13);
        clearCachedImage(59);
        clearCachedImage(24);
        clearCachedImage(3);
        clearCachedImage(51);
        clearCachedImage(34);
        clearCachedImage(63);
        clearCachedImage(45);
        clearCachedImage(26);
        clearCachedImage(9);
        if (secondaryWindow != null) {
            releaseAnimation(secondaryWindow.type);
            secondaryWindow = null;
        }
    }

	private void paintIntro(Graphics g) {
		int panelHeight;
		int panelY;
		int panelWidth;
		int line;
		int lineX;
		fillBackground(g, 0);
		// cameraOffsetY counts intro ticks and stops at 23. Everything below is keyed to this tick
		// number.
		if (cameraOffsetY <= 22) {
			cameraOffsetY++;
		}
        g.drawImage(getCachedImage(59), 0, 0, 0);

		if (cameraOffsetY >= 12) {
            g.drawImage(getCachedImage(9), 34, 166, 0);
		}

        g.drawImage(getCachedImage(24), 148 - cameraY, 90, 0);
		// During ticks 1 to 6 cameraY grows by 37 each tick, reaching 222. At tick 7 it drops to
		// 217, so the image settles at x = 148 - 217 = -69.
		if (cameraOffsetY <= 6) {
			cameraY += 37;
		}
		if (cameraOffsetY == 7) {
			cameraY -= 5;
		}
		// Tick 8 is a one-frame full-screen white flash.
		if (cameraOffsetY == 8) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 320, 240);
        }
        if (cameraOffsetY >= 10) {
            g.drawImage(getCachedImage(45), 243, 70, 0);
        }
        if (cameraOffsetY >= 11) {
            g.drawImage(getCachedImage(63), 30, 76, 0);
        }
        if (cameraOffsetY >= 13) {
            g.drawImage(getCachedImage(26), -100, -100, 0);
        }
		if (cameraOffsetY >= 14) {
			// slide the logo in, then let it bounce
			if (cameraOffsetY < 18) {
				cameraOffsetX += 29;
			}
			if (cameraOffsetY == 19) {
				cameraOffsetX -= 5;
			}
			if (cameraOffsetY == 20) {
				cameraOffsetX += 5;
			}
			if (cameraOffsetY == 21) {
				cameraOffsetX -= 5;
			}
			if (cameraOffsetY == 22) {
				cameraOffsetX += 5;
			}
            g.drawImage(getCachedImage(13), 66, -114 + cameraOffsetX + 0, 0);
            g.drawImage(getCachedImage(51), 97, 183, 0);
            drawFrame(g, 0, getCachedImage(34), 152, 179, 0, 0, 16, 14);
            drawFrame(g, 0, getCachedImage(34), 152, 226, 3, 0, 16, 14);
            // Each option frame is 96 / titleOptions.length pixels tall. With 2 options, that is
            // 48.
            drawFrame(g, hasSave, getCachedImage(3), 114, 200,
                        0, 0, 91, 96 / Config.options.length);

			if (cameraOffsetY > 22) {
				if (secondaryWindow != null) {
					secondaryWindow.draw(g, 160, 100, false, false, false);
					secondaryWindow.advanceFrame();
				}
			}

			if (confirmPending) {
				// If there are no lines, nothing is painted for the confirmation, including the
				// soft keys.
				if (messageLines == null) {
					return;
				}
				// Each line gets lineHeight pixels, plus 5 pixels of padding above and below. The
				// panel is centred on y = 120 on a 240-pixel-tall screen.
				panelHeight = lineHeight * messageLines.length + 10;
				panelY = 120 - (panelHeight / 2);
				panelWidth = 320;
				drawPanel(g, 0, panelY, panelWidth, panelHeight);
				for (line = 0; line < messageLines.length; line++) {
					// Subtraction binds tighter than the shift, so this is (320 - width) / 2,
					// centring each line horizontally.
					lineX = (320 - font.stringWidth(messageLines[line]) >> 1);
					drawOutlinedString(g, messageLines[line],
									   lineX, panelY + 5 + line * lineHeight);
				}

				drawSoftKeys(g, true, true);
			}
		}
	}

    private void requestRedraw() {
        redrawNeeded = true;
        setState((byte) 10, 7);
    }
}
