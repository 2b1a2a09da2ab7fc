package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {

	public static Font font;
	public static final int charWidth;
	public static final int lineHeight;
	public static boolean active;
	public static GameObject player;
	public static GameObject overlaySprite;
	public static GameObject markerSprite;
	public static byte currentScreen;
	public static Main midlet;
	public boolean paused;
	public static int cameraMode;
	public static BattleScreen battleScreen;
	public static GameObject dialogPanel;
	public static ItemList bannerList;
	public static ItemList buildingList;
	public static ItemList bonusList;
	public static ItemList fangList;
	public static ItemList fangTypes;
	public static int pendingFocus;
	public static int gold;
	public static Image anchorImage;
	public static int fadeAlpha;
	public static boolean fading;
	public static int fadeDirection;
	public static GameObject effectSprite;
	public static boolean effectPlaying;
	public static int effectDuration;
	public static int effectTimer;
	public int counter;
	public static boolean inOptions;
	public static short maxQuantity;
	public static short quantity;
	public static byte pendingType;
	public static byte pendingParam;
	public static boolean inBuyDialog;
	public static boolean actionRequested;
	public static byte pendingAction;
	public static byte arrowBlink;
	public static boolean rewardShown;
	public static boolean sceneOverlay;
	public static boolean hideOverlays;
	public static boolean inItemMenu;
	public static boolean inEquipMenu;
	public static Hero equipHero;
	public static String[] messageLines;
	public static Coord selectedItem2;
	public static byte detailMode;
	public static byte mapType;
	public boolean introActive;
	public static boolean dialogActive;
	public static int animFrame;
	public static boolean noticeOpen;
	public static boolean inSettings;
	public static boolean hasLines;
	public static boolean fadeRunning;
	public static boolean bannerOpen;
	public static boolean scrollOpen;
	public static boolean transitionRunning;
	public static boolean busy2;
	public static boolean dialogOpen;
	public static boolean inTransition;
	public static boolean panRunning;
	public static int barHeight;
	public static int barSpeed;
	public static boolean pulsing;
	public static GameObject pulseTarget;
	public static boolean barsVisible;
	public static boolean autoBattle;
	public static int currentTrack;
	public static int currentLoops;

	/**
	 * Layers are drawn in a fixed order: the screen body first, then overlays, then modal boxes,
	 * and the effect sprite last. Anything drawn later covers what came before.
	 */
	private void paintState(Graphics g) {
		g.setFont(font);
		if (introActive) {
			// If the script screen throws, the error is only printed, so the overlays below are
			// still drawn this frame.
			try {
				paintIntro2(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (paused) {
			fillBackground(g, 0);
			drawPanel(g, 0, 0, 320, 240);
			g.setColor(0X000000);
			g.drawString("暂停", (320 - g.getFont().stringWidth("暂停")) >> 1, 120, Graphics.TOP | Graphics.LEFT);
			drawRightSoftKey(g, 317, 235);
		} else if (sceneOverlay) {
			drawScene(g);
			drawHud(g);
		} else {
			// the next queued message is shown once nothing else is pending
			if (!fangTypes.isEmpty() && animFrame == -1 && !inSettings) {
				showWrappedText(((Message) fangTypes.get(0)).text);
			}
			switch (detailMode) {
			case 1:
				drawIntroSequence(g);
				break;
			case 2:
				fillBackground(g, 0);
				g.setColor(0XFFFFFF);
				g.drawString("是否开启声音？", (320 - g.getFont().stringWidth("是否开启声音？")) >> 1, 120,
						Graphics.TOP | Graphics.LEFT);
				drawSoftKeys(g, true, true);
				break;
			case 3:
				paintBlackBar(g);
				break;
			case 4:
				try {
					paintIntro(g);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
			case 6:
				fillBackground(g, 0);
				g.setColor(0X000000);
				drawPanel(g, 0, 0, 320, 240);
				if (detailMode == 6) {
					drawFrame(g, 3, getCachedImage(3), 114, 10, 0, 0, 91, 96 / Config.options.length);
				} else if (detailMode == 5) {
					drawFrame(g, 4, getCachedImage(3), 114, 10, 0, 0, 91, 96 / Config.options.length);
				}
				g.setClip(0, 40, 320, 240);
				drawPagedText(g, 10, 40, 300, 180, "", true);
				g.setClip(0, 0, 320, 240);
				drawRightSoftKey(g, 317, 235);
				break;
			case 7:
				drawSoundMenu(g);
				drawLeftSoftKey(g, 3, 235);
				drawRightSoftKey(g, 317, 235);
				break;
			case 9:
				drawQuitConfirm(g);
				break;
			case 10:
				// In camera mode 7 the scene only advances once the message queue is empty. It is
				// still drawn on every frame.
				if (cameraMode == 7) {
					if (fangTypes.isEmpty()) {
						updateSprites();
					}
				} else {
					updateSprites();
				}
				drawScene(g);
				if (fading) {
					int baseColor = 0;
					// The fade alpha goes into the top byte of an ARGB black, so fadeAlpha 100
					// gives 0x64000000. It moves by 10 per frame in the current direction.
					fillRectAlpha(g, 0, 0, 320, 240, 0 | fadeAlpha << 24);
					if (fadeDirection == 0) {
						fadeAlpha += 10;
					} else if (fadeDirection == 1) {
						fadeAlpha -= 10;
					}
				}
				if (fadeRunning) {
					drawSceneEffect(g);
				}
				if (rewardShown) {
					drawPanel(g, 40, 16, 240, 208);
					drawOutlinedString(g, "获得奖励", (320 - font.stringWidth("获得奖励")) / 2, 26);
					drawRewards(g, 72, 26);
					drawOutlinedString(g, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 214 - lineHeight);
				}
				break;
			case 13:
				// Clearing blackout here stops the full-screen black fill further down from hiding
				// this image.
				busy2 = false;
				fillBackground(g, 0);
				g.drawImage(getCachedImage(18), 160, 120, Graphics.HCENTER | Graphics.VCENTER);
				drawOutlinedString(g, "按确认键继续", (320 - g.getFont().stringWidth("按确认键继续")) >> 1,
						240 - 2 * lineHeight);
				drawSoftKeys(g, true, false);
				break;
			case 15:
				drawScene(g);
				drawMainMenu(g);
				drawSoftKeys(g, true, true);
				break;
			case 16:
				drawScene(g);
				drawShop(g);
				drawSoftKeys(g, true, true);
				break;
			case 17:
				drawScene(g);
				drawSkillList(g, equipHero.equipment);
				drawSoftKeys(g, true, true);
				break;
			case 18:
				drawScene(g);
				drawPetList(g);
				drawSoftKeys(g, true, true);
				break;
			case 19:
				drawScene(g);
				drawMountList(g);
				drawSoftKeys(g, true, true);
				break;
			case 20:
				drawScene(g);
				drawMenu2(g);
				drawSoftKeys(g, true, true);
				break;
			case 21:
				drawScene(g);
				drawOptionList(g);
				drawSoftKeys(g, true, true);
				break;
			case 22:
				drawScene(g);
				drawOptions(g);
				break;
			case 23:
				drawScene(g);
				drawMainMenu(g);
				drawMenu(g);
				drawSoftKeys(g, true, true);
				break;
			case 24:
				if (battleScreen != null) {
					battleScreen.draw(g);
				}
				break;
			case 25:
				drawScene(g);
				drawItemPage(g, GameData.heroData.length);
				drawSoftKeys(g, true, true);
				break;
			case 26:
				drawScene(g);
				drawSubMenu(g);
				drawSoftKeys(g, true, true);
				break;
			case 27:
				drawScene(g);
				drawDeckScreen(g);
				drawSoftKeys(g, true, true);
				break;
			case 100:
				paintMainWindow(g);
				break;
			default:
				break;
			}
		}
		// Overlays run only when not paused. hideOverlays suppresses the animation, blackout,
		// letterbox, popup, banner, hint and tip, but not the modal boxes after it.
		if (!paused) {
			if (!hideOverlays) {
				if (transitionRunning) {
					updateTransition();
					drawTransition(g);
				}
				// Blackout is skipped while the script screen is shown.
				if (busy2 && !introActive) {
					g.setColor(0X000000);
					g.fillRect(0, 0, 320, 240);
				}
				if (barsVisible) {
					// The bars grow by letterboxSpeed per frame while the height is below 60, and
					// shrink while it is above 0. The same height is used for the top and bottom
					// bars.
					if (barHeight < 60) {
						barHeight += barSpeed;
					}
				} else if (barHeight > 0) {
					barHeight -= barSpeed;
				}
				g.setColor(0X000000);
				g.fillRect(0, 0, 320, barHeight);
				g.fillRect(0, 240 - barHeight, 320, barHeight);
				if (pulsing) {
					pulseTarget.draw(g, 160, 120, false, false, false);
					pulseTarget.advanceFrame();
				}
				if (dialogActive) {
					updatePopup();
					drawPopup(g, false);
				}
				if (bannerOpen) {
					updateBanner();
					drawBanner(g);
				}
				if (scrollOpen) {
					drawScrollText(g);
				}
				if (dialogOpen) {
					drawSaveDialog(g);
				}
			}
			if (hasLines) {
				drawMessages(g);
			}
			// All five message boxes share one layout. With lineHeight 16 and two lines, boxHeight
			// = 16*3+10 = 58 and boxTop = 120-29 = 91, centred on the 240-pixel screen. If several
			// flags are set, later boxes cover earlier ones.
			if (inItemMenu && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawPanel(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawLeftSoftKey(g, 2, boxTop + boxHeight - 3);
				drawRightSoftKey(g, 320, boxTop + boxHeight - 2);
			}
			if (inOptions && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawPanel(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawLeftSoftKey(g, 2, boxTop + boxHeight - 3);
				drawRightSoftKey(g, 320, boxTop + boxHeight - 2);
			}
			if (pendingAction >= 1 && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawPanel(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawLeftSoftKey(g, 2, boxTop + boxHeight - 3);
				drawRightSoftKey(g, 320, boxTop + boxHeight - 2);
			}
			if (inEquipMenu && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawPanel(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawLeftSoftKey(g, 2, boxTop + boxHeight - 3);
				drawRightSoftKey(g, 320, boxTop + boxHeight - 2);
			}
			if (actionRequested && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawPanel(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawLeftSoftKey(g, 2, boxTop + boxHeight - 3);
				drawRightSoftKey(g, 320, boxTop + boxHeight - 2);
			}
			if (inBuyDialog) {
				drawBevel(1, g, 100, 89, 120, 62, PaletteConstants.skillColors[0], PaletteConstants.skillColors[0],
						PaletteConstants.skillColors[4], -1, -1);
				String quantityLabel = Labels.menuText[28];
				String quantityText = String.valueOf(quantity);
				// Each label character is 13 pixels wide. Each digit glyph is 72/12 = 6 pixels
				// wide. A 3-character label with quantity "12" gives 39+12 = 51, so it starts at x
				// = (320-51)/2 = 134.
				int quantityWidth = quantityLabel.length() * 13 + quantityText.length() * (72 / "0123456789/X".length());
				drawText(g, quantityLabel, (320 - quantityWidth) / 2, 93, 11, 2);
				drawDigits(g, getCachedImage(31), quantityText, "0123456789/X",
						(320 - quantityWidth) / 2 + quantityLabel.length() * 13, 94, 72 / "0123456789/X".length(), 9, 0,
						0, quantityText.length());
				String priceText = "";
				// Trade mode 0 shows unit price × quantity × 10. Trade mode 1 shows unit price ×
				// quantity. Category 0 reads itemPrices[id][0] and category 1 reads
				// equipmentPrices[id]. Other values leave the text empty.
				switch (pendingType) {
				case 0:
					switch (pendingParam) {
					case 0:
						priceText = String.valueOf(GameData.slotData[selectedItem2.id][0] * quantity * 10);
						break;
					case 1:
						priceText = String.valueOf(GameData.prices[selectedItem2.id] * quantity * 10);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (pendingParam) {
					case 0:
						priceText = String.valueOf(GameData.slotData[selectedItem2.id][0] * quantity);
						break;
					case 1:
						priceText = String.valueOf(GameData.prices[selectedItem2.id] * quantity);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// The first 19 pixels hold the image from cache slot 48, and the digits start
				// after it.
				int priceWidth = 19 + priceText.length() * (72 / "0123456789/X".length());
				g.drawImage(getCachedImage(48), (320 - priceWidth) / 2, 111, 0);
				drawDigits(g, getCachedImage(31), priceText, "0123456789/X", (320 - priceWidth) / 2 + 19, 113,
						72 / "0123456789/X".length(), 9, 0, 0, priceText.length());
				g.drawImage(getCachedImage(48), (320 - priceWidth) / 2, 111, 0);
				// blinking arrows while the quantity can still be changed
				if (maxQuantity > 1 && quantity <= maxQuantity) {
					arrowBlink++;
					if (arrowBlink > 128) {
						arrowBlink = 0;
					}
					if (arrowBlink % 6 < 3) {
						drawFrame(g, 0, getCachedImage(19), 99, 115, 0, 0, 5, 7);
						drawFrame(g, 0, getCachedImage(19), 217, 115, 2, 0, 5, 7);
					} else {
						drawFrame(g, 0, getCachedImage(19), 100, 115, 0, 0, 5, 7);
						drawFrame(g, 0, getCachedImage(19), 216, 115, 2, 0, 5, 7);
					}
				}
				String ownedLabel = Labels.menuText[27];
				String ownedText = "";
				// In trade mode 0 the owned count is read from buildingList or bonusList,
				// depending on category. If several entries share the id, the last one wins. An
				// absent id shows "0". Trade mode 1 uses the traded entry's own count.
				switch (pendingType) {
				case 0:
					switch (pendingParam) {
					case 0:
						if (hasItem(selectedItem2.id, buildingList)) {
							for (int i = 0; i < buildingList.size; i++) {
								Coord entry = (Coord) buildingList.get(i);
								if (entry.id == selectedItem2.id) {
									ownedText = String.valueOf(entry.count);
								}
							}
							break;
						}
						ownedText = String.valueOf(0);
						break;
					case 1:
						if (hasItem(selectedItem2.id, bonusList)) {
							for (int i = 0; i < bonusList.size; i++) {
								Coord entry = (Coord) bonusList.get(i);
								if (entry.id == selectedItem2.id) {
									ownedText = String.valueOf(entry.count);
								}
							}
							break;
						}
						ownedText = String.valueOf(0);
						break;
					default:
						break;
					}
					break;
				case 1:
					ownedText = String.valueOf(selectedItem2.count);
					break;
				default:
					break;
				}
				int ownedWidth = ownedLabel.length() * 13 + ownedText.length() * (72 / "0123456789/X".length());
				drawText(g, ownedLabel, (320 - ownedWidth) / 2, 133, 11, 2);
				drawDigits(g, getCachedImage(31), ownedText, "0123456789/X",
						(320 - ownedWidth) / 2 + ownedLabel.length() * 13, 134, 72 / "0123456789/X".length(), 9, 0, 0,
						ownedText.length());
				drawSoftKeys(g, true, true);
			}
			if (inSettings) {
				drawTextBox(g);
			}
			if (noticeOpen) {
				drawToast(g);
			}
			// The effect fills the background and paints over every earlier layer. It stops only
			// after the sprite has finished and effectTimer has passed effectDuration.
			if (effectPlaying) {
				fillBackground(g, 0);
				effectSprite.draw(g, effectSprite.posX, effectSprite.posY, false, false, false);
				effectSprite.advanceFrame();
				effectTimer++;
				if (effectSprite.finished && effectTimer > effectDuration) {
					effectPlaying = false;
				}
			}
		}
	}

	/**
	 * Soft-key labels are hidden while any message is queued or any modal box is open, so they
	 * never overlap those boxes.
	 */
	public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
		if (fangTypes.isEmpty() && !inItemMenu && !inEquipMenu && pendingAction == 0 && !actionRequested && !inOptions) {
			if (left) {
				drawLeftSoftKey(g, 0, 240);
			}
			if (right) {
				drawRightSoftKey(g, 320, 240);
			}
		}
	}

	public final void paint(Graphics g) {
		// Pre-drawing and pending updates must run before renderFrame, so that the frame reflects
		// them.
		if (panRunning) {
			preDraw(g);
		}
		if (inTransition) {
			updateShake();
		}
		paintTransition(g);
	}

	// The field under an overlay: the scene's soft keys.
	private static void drawHud(Graphics g) {
		drawSoftKeys(g, true, true);
	}

	private static void drawSoundMenu(Graphics g) {
		drawPanel(g,0, 0, 320, 240);
		// Config.options must not be empty, or this division throws. The result is the height of
		// one frame in the strip.
		int h = (96/Config.options.length);

		drawFrame(g,2, getCachedImage(3), 114,10, 0, 0,  91, h);
		g.setColor(0X000000);
		g.drawString("声音:", (320 - g.getFont().stringWidth("声音:")) >> 1 , 120, Graphics.TOP | Graphics.LEFT);
		// autoBattle is the flag shown here as sound on/off. The value text is placed directly
		// after the centred label.
		if (autoBattle) { 
			g.drawString("开", ((320 - g.getFont().stringWidth("声音:")) >> 1 )+font.stringWidth("声音:"), 120, Graphics.TOP | Graphics.LEFT); 
		} else {
			g.drawString("关", ((320 - g.getFont().stringWidth("声音:")) >> 1 )+font.stringWidth("声音:"), 120, Graphics.TOP | Graphics.LEFT);
		}
	}
	private void handleKeys(){
		// These key masks are consumed with no action, so nothing below reacts to them.
		if(isKeyPressed(260))  return;
		if(isKeyPressed(2056))  return;
		if(isKeyPressed(513))     return;
		if(isKeyPressed(1026))     return;
		// Returns to the screen stored in returnState.
		if(isKeyPressed(64))     {setState(mapType, 2);return;}
		if(isKeyPressed(176) ) {
			// A track of -1 means none is chosen yet, so track 0 is used. The current music is
			// always stopped first, so two tracks never play at once.
			autoBattle = !autoBattle;
			if (autoBattle) {
				if (currentTrack == -1) {
					currentTrack = 0;
				}
				stopCurrentMusic();
				playMusic(currentTrack, currentLoops);
			} else {
				stopCurrentMusic();
			}
		}
	}
	private void drawQuitConfirm(Graphics g) {
		fillBackground(g,0);
		drawPanel(g,0, 0, 320, 240);
		g.setColor(0X000000);
		g.drawString("确认退出？", (320 - g.getFont().stringWidth("确认退出？")) >> 1 , 120, Graphics.TOP | Graphics.LEFT);
		drawSoftKeys(g, true, true);
	}
	/**
	 * 整图蒙一个颜色
	 * 
	 * @param p 原图片
	 * @param color 蒙上的颜色
	 * @return 效果图片
	 */
	public static Image tintImage(Image p, int color) {
		int w = p.getWidth();
		int h = p.getHeight();
		int[] rgb_data = new int[w * h];
		p.getRGB(rgb_data, 0, w, 0, 0, w, h);
		try {
			for (int i = 0; i < rgb_data.length; i++) {
				// A pixel matches when it contains every bit of color, and then becomes exactly
				// color; other pixels keep their value. For example, with color 0xFF000000 every
				// fully opaque pixel turns opaque black, while transparent pixels are left alone.
				if ((rgb_data[i]&color) == color) {
					rgb_data[i] = rgb_data[i]&color;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Alpha is kept (processAlpha is true), so transparent pixels stay transparent.
		anchorImage = Image.createRGBImage(rgb_data, w, h, true);
		return anchorImage;
	}

}
