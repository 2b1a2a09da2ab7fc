package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Almost all state is static and shared by every instance; only a few view, menu and input fields
 * belong to the object. The class is itself the Runnable that drives its game thread.
 */
public final class GameCanvas extends Canvas implements Runnable, GameCallback {
    /**
     * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;

    public static final int charWidth;
    public static final int lineHeight;

    public static boolean active;
    public static boolean demoMode;

    public static boolean extendedMenu;

    public static GameObject player;
    public static GameObject statusBar;
    public static GameObject promptSprite;
    public static byte currentScreen;
    public static Main midlet;
    public boolean paused;
    public boolean linkOpened;
    public static boolean paused2;

    public static int uiOffsetX;
    public static int offsetY;

    public static boolean hasPendingSave;
    public static GameObject selectedActor;
    public static boolean cameraLocked;

    public static boolean redrawNeeded;
    public static boolean menuVisible;
    public static boolean inBattle;
    public static boolean inShop;
    public static int shopIndex;
    public static BattleScreen battleScreen;
    public static GameObject dialogPanel;
    public static GameObject cursorSprite;
    public static Hero2 player2;
    public static ItemList bag;
    public static ItemList itemList;
    public static ItemList gemList;
    public static ItemList equipList;
    public static ItemList buildingList;
    public static ItemList bonusList;
    public static ItemList armors;
    public static ItemList equipmentList;
    public static ItemList equipList2;
    public static ItemList fangList;
    public static ItemList fangTypes;
    public static int focusX;
    public static int focusY;
    public static int pendingFocus;
    public static int[] tileIds;
    public static int[] tileFlags;
    public static int tileCount;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static byte[][] glyphData;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapLoaded;
    public static int mapId;
    public static boolean mapScrolling;
    public static GameObject mapSprite;
    public static boolean hasMapEvent;
    public static int animLimit;
    public static int animTick;
    public static int targetCameraX;
    public static int targetCameraY;
    public static GameObject shadowSprite;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public GameObject secondaryWindow;
    public static boolean[] flags;
    public static byte moveDirection;
    public static byte faceDirection;
    public static byte walkStep;
    public static byte walkFrame;
    public static byte animationTick;
    public byte hasSave;
    public boolean confirmPending;
    public short[] baseTiles;
    public static boolean[] unlockedFlags;
    public static byte gameState;
    public static boolean stateChanged;
    public static boolean stateLocked;
    public static byte menuIndex;
    public static byte menuPage;
    public static byte menuTab;
    public static short hpValue;
    public static short mpValue;
    public static byte battleTurn;
    public static byte battleAction;
    public static boolean battleOver;
    public static boolean battleWon;
    public static int bagPage;
    public static byte bagColumn;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int pointerEndX;
    public static int pointerEndY;
    public static int[] pathX;
    public static int[] pathY;
    public static boolean pathFound;
    public static boolean battleIsNpc;
    public static String guideText;
    public static int battleSpeaker1;
    public static String battleText2;
    public static String guideHint;
    public static int guideTargetId;
    public static String guideDoneHint;
    public static String guideWrongHint;
    public static byte talkState;
    public static byte talkIndex;
    public static boolean talkWaiting;
    public static boolean talkFinished;
    public static boolean[] levelUpFlags;
    public static byte worldId;
    public static byte currentScreen2;
    public static byte worldLayer;
    public static GameObject transitionSprite;
    public static boolean transitionActive;
    public static boolean transitionIn;
    public static int transitionStep;
    public static boolean tipShown;
    public static int menuCountA;
    public static int tipIndex;
    public static GameObject tipSprite;
    public static int tipX;
    public static int tipY;
    public static boolean tipVisible;
    public static boolean tipBlink;
    public static int tipTimer;
    public static byte partyIndex;
    public static Actor firstNpc;
    public static Actor armorItem;
    public static byte captureState;
    public static byte captureRate;
    public static Attribute selectedEquip;
    public static int[] imageIds;
    public static String lastText2;
    public byte inputMode;
    public static boolean inputActive;
    public static boolean inputConfirmed;
    public static byte subCursor;
    public static byte heroCursor;
    public static boolean cursorBlink;
    public byte detailRow;
    public static byte battleIndex;
    public static boolean shopConfirm;
    public static boolean shopBuying;
    public static Hero equipHero;
    public static String[] shopLines;
    public static GameObject shopSprite;
    public static Sprite activeMenu;
    public static byte menuRow;
    public static byte menuColumn;
    public String[] menuItems;
    public String lastText;
    public static byte systemMenuIndex;
    public byte confirmIndex;
    public static byte settingIndex;
    public static boolean settingChanged;
    public static byte volumeLevel;
    public static byte speedLevel;
    public static byte brightnessLevel;
    public static Coord selectedItem2;
    public static Actor selectedArmor;
    public static boolean popupVisible;
    public static byte popupType;
    public static byte popupResult;
    public byte popupOption;
    public static GameObject popupSprite;
    public static int popupTimer;
    public int menuSize;
    public boolean confirmSave;
    public boolean loadingShown;
    public static long lastFrameTime;
    public static long frameRate;
    public static ItemList particles;
    public static final short[] eventValues;
    public static int pathLength;
    public static int scriptIndex;
    public static int stepIndex;
    public static short[][][] animationFrames;
    public static short[] animationSequence;
    public static boolean animationLooping;
    public static boolean animationFinished;
    public static GameObject effectSprite;
    public static boolean effectActive;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static boolean shakeActive;
    public static byte shakeX;
    public static byte shakeY;
    public static byte shakeTime;
    public static int shakeAmount;
    public int transitionFlags;
    public boolean scrollUp;
    public boolean scrollDown;
    public boolean scrollEnabled;
    public int progress;
    public int progressStep;
    public GameObject progressSprite;
    public String[] helpLines;
    public static Image logoImage;
    public static boolean logoShown;
    public static String dialogText;
    public static int dialogLine;
    public static boolean dialogDone;
    public static String[] pageTexts;
    public static char[][] pageChars;
    public static String dialogSpeaker;
    public static int lineCount;
    public static final int columnCount;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int charDelay;
    public static int dialogPageCount;
    public static boolean dialogMore;
    public static int dialogCursor;
    public static int dialogPage;
    public static boolean boxVisible;
    public static int[] boxColors;
    public static final int dialogHeight;
    public static final int dialogTop;
    public static int messageWidth;
    public static final int titleBoxHeight;
    public static final int titleBoxTop;
    public static final int dialogTitleY;
    public static final int textStartY;
    public static int hintIndex;
    public static Image hintImage;
    public static GameObject hintSprite;
    public static int[] chapterIds;
    public static int messageX;
    public static int messageY;
    public static int animFrameHeight;
    public static int messageHeight;
    public static int messageTimer;
    public static int messageColor;
    public static int transitionSpeedX;
    public static int messageScroll;
    public static int messageSpeed;
    public static int messageFrame;
    public static boolean messageVisible;
    public static String messageText;
    public static int messageType;
    public static final int bannerBoxHeight;
    public static final int bannerBoxTop;
    public static final int bannerTextY;
    public static boolean choiceVisible;
    public static String[] choiceTexts;
    public static final int choiceHeight;
    public static boolean choiceMade;
    public static String choiceTitle;
    public static int choiceIndex;
    public static boolean confirmVisible;
    public static int confirmResult;
    public static final int confirmHeight;
    public static final int confirmY;
    public static final int confirmTextY;
    public static boolean noticeVisible;
    public static String noticeText;
    public static int noticeTimer;
    public static int noticeWidth;
    public static boolean listVisible;
    public static boolean listScrollable;
    public static int listIndex;
    public static String[] listItems;
    public static int listTop;
    public static int listCount;
    public static int listRowHeight;
    public static boolean rankVisible;
    public static String[] rankEntries;
    public static int rankIndex;
    public static boolean splashVisible;
    public static Image splashImage;
    public static int splashX;
    public static int splashY;
    public static int splashTimer;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    public static int musicIndex;
    public static int musicLevel;
    public static boolean requestBusy;
    public static boolean requestDone;
    public static boolean requestFailed;
    public static int requestType;
    public static int requestResult;
    public static int requestCode;
    public static int requestTimer;
    public static boolean purchaseConfirmed;
    public static boolean purchaseDone;
    public static boolean purchaseFailed;
    public static boolean purchaseVisible;
    public static int purchaseIndex;
    public static int purchasePrice;
    public static final int[] panOffsetX;
    public static final int[] panOffsetY;
    public static final int[] centerOffsets;
    public static final int[] rightOffsets;
    public static String currentTip;
    public static int statusTimer;
    public static boolean statusVisible;
    public static boolean statusBlink;
    public static int statusColor;
    public static boolean statusPinned;
    public int pageIndex;
    public String[] pageLines;
    public int pageCount;
    public static boolean hasCameraBounds;
    public static short[] cameraBounds;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int mapTileX;
    public static int mapTileY;
    public static int mapTileCount;
    public static GameObject focusSprite;
    public static boolean mapCursorVisible;
    public static int mapCursorX;
    public static int mapCursorY;
    public static boolean useOffscreen;
    public static short[][][] tileFrames;
    public static Image[] tileImages;
    public static byte[] tileTypes;
    public static boolean tilesLoaded;
    public static boolean tilesAnimated;
    public static boolean tilesCached;
    public static short tileWidth;
    public static short tileHeight;
    public static short tileColumns;
    public static int tileRows;
    public static short[] layerData;
    public static short[] colCounts;
    public static byte[] collisionData;
    public static byte[] eventData;
    public static byte[] objectData;
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static int mapImageX;
    public static int mapImageY;
    public static int mapImageWidth;
    public static int mapImageHeight;
    public static int drawStartX;
    public static int drawStartY;
    public static int drawEndX;
    public static int drawEndY;
    public static int scrollX;
    public static int scrollY;
    public static int lastScrollX;
    public static int lastScrollY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int viewportX;
    public static int viewportY;
    public static int viewportWidth;
    public static int viewportHeight;
    public static Random rng;
    public static String[] npcNames;
    public static byte[] npcTypes;
    public static int npcCount;
    public static byte[] npcStates;
    public static int firstMovable;
    public static int npcTimer;
    public static short[] npcPositions;
    public static int[] npcX;
    public static int[] npcY;
    public static int[] npcDirection;
    public static short[] eventIds;
    public static short[] eventArgs;
    public static int eventCount;
    public static short[] triggerX;
    public static short[] triggerY;
    public static short[][] scriptData;
    public static byte[][][] scriptFrames;
    public static int scriptSlot;
    public static int scriptLine;
    public static int scriptTimer;
    public static int scriptState;
    public static boolean scriptRunning;
    public static GameObject scriptSprite;
    public static boolean scriptWaiting;
    public static boolean scriptPaused;
    public static boolean scriptSkipped;
    public static boolean scriptDone;
    public static int currentZone;
    public static int zoneStep;
    public static boolean zoneLocked;
    public static boolean zoneBatchMode;
    public static int controlMode;
    public static int smashCount;
    public static boolean debugDraw;
    public static WaveStrip menu;
    public static int marqueeDelay;
    public static int bossWins;
    public static boolean skipRevivePrompt;
    public static byte itemScroll;
    public static Image[] animationImages;
    public static AnimFrame[] animations;
    public static int layerCount;
    public static int[] layerOrder;
    // one slot per resource path
    public static final Object[] imageCache;
    public static GameObject[] sprites;
    public static GameObject[] effectSprites;
    public static int visibleCount;
    public static int spriteCount;
    public static int spritePoolSize;
    public static int animationTimer;
    public static int animationFrame;
    public static byte[] soundData;
    public static int soundIndex;
    public static Player[] players;
    public static boolean autoBattle;
    public static int currentTrack;
    public static int currentLoops;
    public static long soundStartTime;
    public static int fpsCounter;
    public static int fpsValue;
    public static int frameTime;
    public static int sleepTime;
    public static int loopCount;
    public static int idleTime;
    public static int updateCount;
    public static int[] keyCounters;
    public static int[] flags2;

    static {
        Font.getDefaultFont();
        // charWidth and lineHeight below are measured from this font once, in this initializer.
        // Assigning another font later updates neither them nor any layout value built from them.
        font = smallFont;
        charWidth = font.charWidth('\u4e2d');
        font.charWidth('A');
        // When a character is as tall as it is wide, 2 pixels of line spacing are added; otherwise
        // the font height is used as it is. A font 12 wide and 12 high gives 14, and one 12 wide
        // and 13 high gives 13.
        lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
        active = false;
        demoMode = false;
        extendedMenu = true;
        paused2 = false;
        uiOffsetX = 40;
        offsetY = -40;
        bag = new ItemList();
        itemList = new ItemList();
        gemList = new ItemList();
        equipList = new ItemList();
        new ItemList();
        buildingList = new ItemList();
        bonusList = new ItemList();
        armors = new ItemList();
        equipmentList = new ItemList();
        equipList2 = new ItemList();
        fangList = new ItemList();
        fangTypes = new ItemList();
        // These selections start at -1, which is outside every valid index from 0 up.
        focusX = -1;
        focusY = -1;
        pendingFocus = -1;
        tileCount = 0;
        // Both key arrays hold 32 entries, so a key index must fall in 0 to 31.
        flags = new boolean[32];
        gameState = 0;
        battleSpeaker1 = -1;
        guideTargetId = -1;
        talkState = 0;
        levelUpFlags = new boolean[3];
        worldId = 79;
        currentScreen2 = 4;
        worldLayer = 0;
        transitionSprite = null;
        transitionActive = false;
        transitionStep = 0;
        tipShown = false;
        // Read from Labels.tips when this class is initialised. Tips added to that array later are
        // not counted.
        menuCountA = Labels.loadingTexts.length;
        tipIndex = 0;
        captureRate = 0;
        imageIds = new int[]{8, 55, 38, 21, 66, 50};
        lastText2 = "";
        battleIndex = -1;
        volumeLevel = 0;
        speedLevel = 0;
        brightnessLevel = 0;
        frameRate = 15L;
        particles = new ItemList();
        // Fixed capacity of 400 entries, allocated once because the field is final.
        eventValues = new short[400];
        scriptIndex = -1;
        stepIndex = -1;
        animationLooping = false;
        dialogDone = true;
        pageTexts = new String[4];
        pageChars = new char[2][];
        lineCount = 2;
        // characters per dialog line
        columnCount = 305 / charWidth;
        charDelay = 0;
        // This layout assumes a screen 240 pixels tall. Each final here depends on the ones set
        // before it, so their order matters. With lineHeight 14 the bar height is 40, bar y 200,
        // title bar height 24, title bar y 240 - 40 - 3 - 24 = 173, title text y 173 + (24 - 14) /
        // 2 = 178, and bottom text y 205.
        dialogHeight = lineHeight * 2 + 12;
        dialogTop = 240 - dialogHeight;
        // Four characters wide plus 20 pixels of padding, so a charWidth of 12 gives 68.
        messageWidth = charWidth * 4 + 20;
        titleBoxHeight = lineHeight + 10;
        titleBoxTop = 240 - dialogHeight - 3 - titleBoxHeight;
        dialogTitleY = titleBoxTop + (titleBoxHeight - lineHeight) / 2;
        textStartY = dialogTop + 5;
        // Each entry is the matching starterIds entry minus one, so the two arrays must keep the
        // same order and length.
        chapterIds = new int[]{7, 54, 37, 20, 65, 49};
        new Random();
        // Popup and confirm boxes are centred on y = 120, half of the assumed 240-pixel height.
        // With lineHeight 14 a box is 24 high, starts at y 108, and its text starts at y 113.
        bannerBoxHeight = lineHeight + 10;
        bannerBoxTop = 120 - bannerBoxHeight / 2;
        bannerTextY = bannerBoxTop + 5;
        choiceHeight = lineHeight + 10;
        confirmHeight = lineHeight + 10;
        confirmY = 120 - confirmHeight / 2;
        confirmTextY = confirmY + 5;
        vibrationEnabled = true;
        musicIndex = -1;
        panOffsetX = new int[]{3, 0};
        panOffsetY = new int[]{3, 0};
        centerOffsets = new int[]{1, 0};
        rightOffsets = new int[]{3, 0};
        System.currentTimeMillis();
        currentTip = "";
        statusVisible = false;
        statusPinned = false;
        hasCameraBounds = false;
        cameraBounds = new short[4];
        useOffscreen = true;
        tilesCached = false;
        // Seeded from the clock, so each run gives a different sequence.
        rng = new Random(System.currentTimeMillis());
        scriptState = 0;
        // Sized from the path table, so adding a path grows the cache with it.
        imageCache = new Object[ImagePaths.imagePaths.length];
        spritePoolSize = 150;
        currentTrack = 0;
        currentLoops = -1;
        keyCounters = new int[32];
        flags2 = new int[9];
    }

    /**
     * The instance is held in Main.canvas, not in this class. This returns whatever Main has
     * stored there.
     */
    public static GameCanvas getUi() {
        return Main.canvas;
    }

    public GameCanvas(Main midlet2) {
        new ItemList();
        baseTiles = new short[]{6, 9, 161, 12, 5};
        lastText = "";
        font.stringWidth(Labels.loadingTexts[0]);
        menuSize = Labels.loadingTexts.length;
        progress = 0;
        progressStep = 1;
        midlet = midlet2;
        setState((byte) 1, 6);
        setFullScreenMode(true);
        initFlags();
        loadStrings();
        // The glyph table is the resource at index 10 of ImagePaths.imagePaths.
        loadGlyphTable(ImagePaths.imagePaths[10]);
        loadRecords();
        // The thread is started last, after every loader has run. Thread.start makes all writes
        // done before it visible to run(), so the loop never sees half-loaded strings, glyphs or
        // records. Moving any load after this line loses that guarantee.
        new Thread(this).start();
    }

    // Reads 24 bytes of bitmap data per character, in the order of the character table string.
    private static void loadGlyphTable(String path) {
        try {
            // Class.getResourceAsStream resolves a path without a leading slash relative to
            // java/lang, the package of String. Paths passed here should therefore be absolute. A
            // missing resource gives null. Wrapping null still succeeds, so the first readByte
            // throws NullPointerException and the catch below reports it.
            InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The row count comes from the length of the character table string, and a glyph's row
            // is its position in that string. The same string appears in getGlyph. The two must
            // stay identical, character for character, or every lookup lands on the wrong bitmap.
            glyphData = new byte["()012345ABQos\u70b9\u6b64\u72fc\u7259\u7b49\u7ea7\u7ecf\u9a8c\u751f\u547d\u9b54\u529b\u653b\u51fb\u9632\u5fa1\u66f4\u6362\u53d6\u6d88\u5c5e\u76f8\u514b\u5236\u51fa\u6218\u4f11\u606f\u6280\u80fd\u5bc4\u5b58\u653e\u5347\u9053\u5177\u88c5\u5907\u6750\u6599\u4f7f\u7528\u5408\u6210\u4e70\u5165\u5356\u672a\u6355\u6349\u6027\u683c\u7ffb\u9875\u73b0\u6709\u6570\u91cf\u9057\u5fd8\u5de6\u53f3\u91d1\u9a7e\u9a6d\u98de\u9f99\u9524\u706b\u679c\u53cc\u500d\u94b1\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u5305\u56fe\u9274\u5f3a\u58ee\u6d3b\u52c7\u731b\u56de\u518d\u6655\u6bd2\u7a7f\u523a\u865a\u5f31\u795e\u65e0\u5730\u6c34\u98ce\u6697\u4fdd\u6e38\u620f\u5e2e\u52a9\u4e3b\u83dc\u5355\u8bbe\u7f6e\u8d85\u5546\u5e97\u8054\u7f51\u6311\u79ef\u5206\u5956\u52b1\u67e5\u8be2\u89c4\u5219\u793e\u533a\u6740\u5f00\u542f\u86cb\u666e\u901a\u6676\uff1f\u952e\u91cc\u810a\u8089\u5e26\u9aa8\u4e94\u82b1\u5c0f\u4e2d\u5927\u51b7\u9759\u5b9e\u70ed\u8840\u65ad\u6562\u5929\u8d50\u79cd\u5b50\u667a\u6167\u7834\u574f\u81f4\u5e78\u8fd0\u8d22\u5bcc\u7532\u836f\u7cbe\u7075\u5495\u565c\u725b\u7c73\u9e21\u89d2\u957f\u6bdb\u8c61\u9a6f\u9e7f\u9f9f\u80d6\u5934\u9c7c\u5438\u5b9d\u8c79\u70c8\u9e1f\u521a\u9762\u5377\u8759\u8760\u547c\u52b2\u7206\u6597\u72b8\u6885\u516b\u4ed9\u6bd4\u76ee\u6ce1\u5251\u9f7f\u864e\u6c14\u9f13\u841d\u535c\u5154\u6076\u901f\u594b\u4e00\u65a7\u5410\u73e0\u4e09\u8fde\u65a9\u7edd\u5bf9\u96f6\u5ea6\u6781\u66b4\u788e\u51b2\u708e\u63d0\u6cd5\u7387\u6389\u843d\u6dec\u94c1\u51c0\u5316\u6062\u590d\u58c1\u5168\u5723\u5149\u88c2\u96f7\u77f3\u51b0\u67f1\u96ea\u7403\u70b8\u5899\u65cb\u95ea\u7535\u573a\u9635\u7fa4\u96e8\u6ce2\u5217\u72f1\u9668\u9525\u7a81\u54ac\u805a\u55b7\u6c99\u57df\u706d\u5317\u72ee\u9e6b\u7ffc\u5973\u5e73\u5eb8\u80c6\u4efb\u987d\u56fa\u5192\u8fdb\u8001\u72e1\u733e\u81ea\u8d1f\u820d\u5b64\u50b2\u786c\u8d1d\u68d2\u6392\u5203\u6d77\u87ba\u9489\u7280\u6708\u5de8\u7425\u73c0\u722a\u53e4\u730e\u5e03\u515c\u76ae\u4e9a\u9ebb\u8863\u91ce\u732a\u85e4\u8c82\u9cde\u82ad\u8549\u5357\u74dc\u866b\u670d\u94e0\u54c8\u9c81\u517d\u5c16\u5229\u7fce\u7360\u7eff\u77ff\u84dd\u7ea2\u9ec4\u8db3\u8fdc"
                    .length()][24];
            for (int glyph = 0; glyph < glyphData.length; glyph++) {
                for (int offset = 0; offset < glyphData[0].length; offset++) {
                    // A file shorter than the row count times 24 bytes throws EOFException here.
                    // glyphData was already assigned above, so any rows not yet reached stay all
                    // zero.
                    glyphData[glyph][offset] = stream.readByte();
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            // The exception is reported and swallowed, not rethrown. The constructor then goes on
            // to loadRecords and starts the thread even when no glyphs were read.
            logError(new StringBuffer().append(ex.toString()).append("12\u5b57\u5e93\u52a0\u8f7d\u9519\u8bef").append(path)
                    .toString());
            return;
        }
    }

    /**
     * Returns the row held in glyphData itself, so a caller that writes into it changes that glyph
     * for every later draw. A character missing from the table makes indexOf return -1, which
     * throws ArrayIndexOutOfBoundsException. A null argument throws NullPointerException. Only
     * one-character strings are meaningful, since a longer one is matched as a substring.
     */
    private static byte[] readBytes(String character) {
        return glyphData["()012345ABQos\u70b9\u6b64\u72fc\u7259\u7b49\u7ea7\u7ecf\u9a8c\u751f\u547d\u9b54\u529b\u653b\u51fb\u9632\u5fa1\u66f4\u6362\u53d6\u6d88\u5c5e\u76f8\u514b\u5236\u51fa\u6218\u4f11\u606f\u6280\u80fd\u5bc4\u5b58\u653e\u5347\u9053\u5177\u88c5\u5907\u6750\u6599\u4f7f\u7528\u5408\u6210\u4e70\u5165\u5356\u672a\u6355\u6349\u6027\u683c\u7ffb\u9875\u73b0\u6709\u6570\u91cf\u9057\u5fd8\u5de6\u53f3\u91d1\u9a7e\u9a6d\u98de\u9f99\u9524\u706b\u679c\u53cc\u500d\u94b1\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u5305\u56fe\u9274\u5f3a\u58ee\u6d3b\u52c7\u731b\u56de\u518d\u6655\u6bd2\u7a7f\u523a\u865a\u5f31\u795e\u65e0\u5730\u6c34\u98ce\u6697\u4fdd\u6e38\u620f\u5e2e\u52a9\u4e3b\u83dc\u5355\u8bbe\u7f6e\u8d85\u5546\u5e97\u8054\u7f51\u6311\u79ef\u5206\u5956\u52b1\u67e5\u8be2\u89c4\u5219\u793e\u533a\u6740\u5f00\u542f\u86cb\u666e\u901a\u6676\uff1f\u952e\u91cc\u810a\u8089\u5e26\u9aa8\u4e94\u82b1\u5c0f\u4e2d\u5927\u51b7\u9759\u5b9e\u70ed\u8840\u65ad\u6562\u5929\u8d50\u79cd\u5b50\u667a\u6167\u7834\u574f\u81f4\u5e78\u8fd0\u8d22\u5bcc\u7532\u836f\u7cbe\u7075\u5495\u565c\u725b\u7c73\u9e21\u89d2\u957f\u6bdb\u8c61\u9a6f\u9e7f\u9f9f\u80d6\u5934\u9c7c\u5438\u5b9d\u8c79\u70c8\u9e1f\u521a\u9762\u5377\u8759\u8760\u547c\u52b2\u7206\u6597\u72b8\u6885\u516b\u4ed9\u6bd4\u76ee\u6ce1\u5251\u9f7f\u864e\u6c14\u9f13\u841d\u535c\u5154\u6076\u901f\u594b\u4e00\u65a7\u5410\u73e0\u4e09\u8fde\u65a9\u7edd\u5bf9\u96f6\u5ea6\u6781\u66b4\u788e\u51b2\u708e\u63d0\u6cd5\u7387\u6389\u843d\u6dec\u94c1\u51c0\u5316\u6062\u590d\u58c1\u5168\u5723\u5149\u88c2\u96f7\u77f3\u51b0\u67f1\u96ea\u7403\u70b8\u5899\u65cb\u95ea\u7535\u573a\u9635\u7fa4\u96e8\u6ce2\u5217\u72f1\u9668\u9525\u7a81\u54ac\u805a\u55b7\u6c99\u57df\u706d\u5317\u72ee\u9e6b\u7ffc\u5973\u5e73\u5eb8\u80c6\u4efb\u987d\u56fa\u5192\u8fdb\u8001\u72e1\u733e\u81ea\u8d1f\u820d\u5b64\u50b2\u786c\u8d1d\u68d2\u6392\u5203\u6d77\u87ba\u9489\u7280\u6708\u5de8\u7425\u73c0\u722a\u53e4\u730e\u5e03\u515c\u76ae\u4e9a\u9ebb\u8863\u91ce\u732a\u85e4\u8c82\u9cde\u82ad\u8549\u5357\u74dc\u866b\u670d\u94e0\u54c8\u9c81\u517d\u5c16\u5229\u7fce\u7360\u7eff\u77ff\u84dd\u7ea2\u9ec4\u8db3\u8fdc"
                .indexOf(character)];
    }
}
