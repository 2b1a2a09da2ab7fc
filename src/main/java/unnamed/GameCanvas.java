package unnamed;

import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared by every instance; only a few view, menu and input fields
 * belong to the object. The class is itself the Runnable that drives its game thread.
 */
public final class GameCanvas extends Canvas implements Runnable, PaletteConstants {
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
    public static Sprite cursorSprite;
    public static PlayerStats playerStats;
    public static ItemList bag;
    public static ItemList mountList;
    public static ItemList partyPets;
    public static ItemList storedPets;
    public static ItemList consumableList;
    public static ItemList materialList;
    public static ItemList filteredEquipment;
    public static ItemList shopConsumables;
    public static ItemList shopEquipment;
    public static ItemList shopMaterials;
    public static ItemList messageQueue;
    public static int spawnX;
    public static int spawnY;
    public static int spawnAction;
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
    public static Sprite mapSprite;
    public static boolean hasMapEvent;
    public static int animLimit;
    public static int animTick;
    public static int targetCameraX;
    public static int targetCameraY;
    public static Sprite shadowSprite;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public GameObject secondaryWindow;
    public static boolean[] speciesObtained;
    public static byte moveDirection;
    public static byte faceDirection;
    public static byte walkStep;
    public static byte walkFrame;
    public static byte animationTick;
    public byte titleCursor;
    public boolean confirmPending;
    public short[] commonAnimIds;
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
    public static int guideCommand;
    public static String guideCommandHint;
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
    public static byte playerForm;
    public static byte worldLayer;
    public static Sprite transitionSprite;
    public static boolean transitionActive;
    public static boolean transitionIn;
    public static int transitionStep;
    public static boolean tipShown;
    public static int mainMenuCount;
    public static int tipIndex;
    public static Sprite tipSprite;
    public static int tipX;
    public static int tipY;
    public static boolean tipVisible;
    public static boolean tipBlink;
    public static int tipTimer;
    public static byte partyIndex;
    public static Actor wornArmour;
    public static Actor wornWeapon;
    public static byte captureState;
    public static byte captureRate;
    public static Attribute selectedSkill;
    public static int[] imageIds;
    public static String formattedText;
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
    public static Sprite shopSprite;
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
    public static Coord selectedEntry;
    public static Actor selectedEquipment;
    public static boolean popupVisible;
    public static byte popupType;
    public static byte popupResult;
    public byte popupOption;
    public static Sprite popupSprite;
    public static int popupTimer;
    public int menuSize;
    public boolean confirmSave;
    public boolean loadingShown;
    public static long lastFrameTime;
    public static long frameRate;
    public static ItemList particles;
    public static final short[] eventValues;
    public static final short[] scriptVars;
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
    public Sprite progressSprite;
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
    public static Sprite hintSprite;
    public static int[] chapterIds;
    public static int messageX;
    public static int messageY;
    public static int revealCells;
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
    public static Sprite focusSprite;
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
    public static Sprite scriptSprite;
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
    public static WaveStrip waveEffect;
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
    public static Sprite[] effectSprites;
    public static int visibleCount;
    public static int spriteCount;
    public static int spritePoolSize;
    public static int animationTimer;
    public static int animationFrame;
    public static byte[] soundData;
    public static int soundIndex;
    public static Player[] players;
    public static boolean soundOn;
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
        mountList = new ItemList();
        partyPets = new ItemList();
        storedPets = new ItemList();
        consumableList = new ItemList();
        materialList = new ItemList();
        filteredEquipment = new ItemList();
        shopConsumables = new ItemList();
        shopEquipment = new ItemList();
        shopMaterials = new ItemList();
        messageQueue = new ItemList();
        // These selections start at -1, which is outside every valid index from 0 up.
        spawnX = -1;
        spawnY = -1;
        spawnAction = -1;
        tileCount = 0;
        // Both key arrays hold 32 entries, so a key index must fall in 0 to 31.
        speciesObtained = new boolean[32];
        gameState = 0;
        guideCommand = -1;
        guideTargetId = -1;
        talkState = 0;
        levelUpFlags = new boolean[3];
        worldId = 79;
        playerForm = 4;
        worldLayer = 0;
        transitionSprite = null;
        transitionActive = false;
        transitionStep = 0;
        tipShown = false;
        // Read from Labels.mainMenu when this class is initialised. Entries added to that array later are
        // not counted.
        mainMenuCount = Labels.mainMenu.length;
        tipIndex = 0;
        captureRate = 0;
        imageIds = new int[]{8, 55, 38, 21, 66, 50};
        formattedText = "";
        battleIndex = -1;
        volumeLevel = 0;
        speedLevel = 0;
        brightnessLevel = 0;
        frameRate = 15L;
        particles = new ItemList();
        // Fixed capacity of 400 entries, allocated once because the field is final.
        eventValues = new short[400];
        scriptVars = eventValues;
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
    public static GameCanvas getInstance() {
        return Main.canvas;
    }

    public static GameCanvas getUi() {
        return getInstance();
    }

    public GameCanvas(Main main) {
        commonAnimIds = new short[]{6, 9, 161, 12, 5};
        lastText = "";
        font.stringWidth(Labels.loadingTexts[0]);
        menuSize = Labels.pauseMenuItems.length;
        progress = 0;
        progressStep = 1;
        midlet = main;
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
            debugLog(new StringBuffer().append(ex.toString()).append("12\u5b57\u5e93\u52a0\u8f7d\u9519\u8bef").append(path)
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
    private static byte[] getGlyph(String character) {
        return glyphData["()012345ABQos\u70b9\u6b64\u72fc\u7259\u7b49\u7ea7\u7ecf\u9a8c\u751f\u547d\u9b54\u529b\u653b\u51fb\u9632\u5fa1\u66f4\u6362\u53d6\u6d88\u5c5e\u76f8\u514b\u5236\u51fa\u6218\u4f11\u606f\u6280\u80fd\u5bc4\u5b58\u653e\u5347\u9053\u5177\u88c5\u5907\u6750\u6599\u4f7f\u7528\u5408\u6210\u4e70\u5165\u5356\u672a\u6355\u6349\u6027\u683c\u7ffb\u9875\u73b0\u6709\u6570\u91cf\u9057\u5fd8\u5de6\u53f3\u91d1\u9a7e\u9a6d\u98de\u9f99\u9524\u706b\u679c\u53cc\u500d\u94b1\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u5305\u56fe\u9274\u5f3a\u58ee\u6d3b\u52c7\u731b\u56de\u518d\u6655\u6bd2\u7a7f\u523a\u865a\u5f31\u795e\u65e0\u5730\u6c34\u98ce\u6697\u4fdd\u6e38\u620f\u5e2e\u52a9\u4e3b\u83dc\u5355\u8bbe\u7f6e\u8d85\u5546\u5e97\u8054\u7f51\u6311\u79ef\u5206\u5956\u52b1\u67e5\u8be2\u89c4\u5219\u793e\u533a\u6740\u5f00\u542f\u86cb\u666e\u901a\u6676\uff1f\u952e\u91cc\u810a\u8089\u5e26\u9aa8\u4e94\u82b1\u5c0f\u4e2d\u5927\u51b7\u9759\u5b9e\u70ed\u8840\u65ad\u6562\u5929\u8d50\u79cd\u5b50\u667a\u6167\u7834\u574f\u81f4\u5e78\u8fd0\u8d22\u5bcc\u7532\u836f\u7cbe\u7075\u5495\u565c\u725b\u7c73\u9e21\u89d2\u957f\u6bdb\u8c61\u9a6f\u9e7f\u9f9f\u80d6\u5934\u9c7c\u5438\u5b9d\u8c79\u70c8\u9e1f\u521a\u9762\u5377\u8759\u8760\u547c\u52b2\u7206\u6597\u72b8\u6885\u516b\u4ed9\u6bd4\u76ee\u6ce1\u5251\u9f7f\u864e\u6c14\u9f13\u841d\u535c\u5154\u6076\u901f\u594b\u4e00\u65a7\u5410\u73e0\u4e09\u8fde\u65a9\u7edd\u5bf9\u96f6\u5ea6\u6781\u66b4\u788e\u51b2\u708e\u63d0\u6cd5\u7387\u6389\u843d\u6dec\u94c1\u51c0\u5316\u6062\u590d\u58c1\u5168\u5723\u5149\u88c2\u96f7\u77f3\u51b0\u67f1\u96ea\u7403\u70b8\u5899\u65cb\u95ea\u7535\u573a\u9635\u7fa4\u96e8\u6ce2\u5217\u72f1\u9668\u9525\u7a81\u54ac\u805a\u55b7\u6c99\u57df\u706d\u5317\u72ee\u9e6b\u7ffc\u5973\u5e73\u5eb8\u80c6\u4efb\u987d\u56fa\u5192\u8fdb\u8001\u72e1\u733e\u81ea\u8d1f\u820d\u5b64\u50b2\u786c\u8d1d\u68d2\u6392\u5203\u6d77\u87ba\u9489\u7280\u6708\u5de8\u7425\u73c0\u722a\u53e4\u730e\u5e03\u515c\u76ae\u4e9a\u9ebb\u8863\u91ce\u732a\u85e4\u8c82\u9cde\u82ad\u8549\u5357\u74dc\u866b\u670d\u94e0\u54c8\u9c81\u517d\u5c16\u5229\u7fce\u7360\u7eff\u77ff\u84dd\u7ea2\u9ec4\u8db3\u8fdc"
                .indexOf(character)];
    }

	public static boolean flying;
    public static int mapIndex;
	public static int gold;
	public static int goldTarget;
	public static int fadeAlpha;
	public static int fadeDirection;
	public static GameObject mainWindowSprite;
	public int barFrames;
	public int introSlide;
	public int titleDrop;
	public int introTick;
	public static byte storyProgress;
	public static byte seenCount;
	public static byte difficulty;
	public static byte gameSpeed;
	public static byte language;

    public static boolean[] enabledFlags;
    public static byte catalogCursor;
    public static String[] messageLines;
    public static byte actionState;
    public static Sprite detailPanel;
	public static int menuCursor;
	public static boolean screenBlack;
    public static int itemSerial;

    private static boolean hasSaveRecord()
    {
        boolean exists = false;
        RecordStore store;
        try {
			store = RecordStore.openRecordStore("StoneAgeRPG2", false);

			if (store.getNumRecords() > 0)
				exists = true;
			else
				exists = false;
			store.closeRecordStore();
        } catch (Exception ex) {
            exists = false;
        }
        return exists;
    }
	private static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG2", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            // The load method reads fields back in exactly this order and with the same widths.
            // Any field added, removed or reordered here must change there too, or every later
            // value will be misread.
            out.writeInt(mapIndex);
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeInt(gold);
            out.writeByte(playerForm);

            out.writeBoolean(flying);
            out.writeInt(playerStats.battleSpriteType);
            out.writeInt(playerStats.level);
            out.writeInt(playerStats.exp);
            out.writeInt(playerStats.hp);
            out.writeInt(playerStats.mp);
            out.writeInt(playerStats.skills.size);
            for (int i = 0; i < playerStats.skills.size; ++i) {
                out.writeInt(((Attribute)playerStats.skills.get(i)).typeId);
            }

            // 背包
            out.writeShort(materialList.size);
            for (int i = 0; i < materialList.size; ++i) {
                Coord c = (Coord)materialList.get(i);
                out.writeShort(c.id);
                out.writeShort(c.count);
            }

            // 建造列表
            out.writeShort(consumableList.size);
            for (int i = 0; i < consumableList.size; ++i) {
                Coord c = (Coord)consumableList.get(i);
                out.writeShort(c.id);
                out.writeShort(c.count);
            }

            out.writeUTF(currentTip);
            out.writeInt(itemSerial);

            // bag
            out.writeInt(bag.size);
            for (int i = 0; i < bag.size; ++i) {
                Actor a = (Actor)bag.get(i);
                out.writeShort(a.itemId);
                out.writeBoolean(a.equipped);
                out.writeInt(a.serial);
            }

            // mountList
            out.writeInt(mountList.size);
            for (int i = 0; i < mountList.size; ++i) {
                ItemSlot s = (ItemSlot)mountList.get(i);
                out.writeInt(s.id);
                out.writeInt(s.level);
                out.writeInt(s.exp);
                out.writeBoolean(s.selected);
            }

            // partyPets
            out.writeInt(partyPets.size);
            for (int i = 0; i < partyPets.size; ++i) {
                Hero h = (Hero)partyPets.get(i);
                out.writeByte(h.typeId);
                out.writeInt(h.level);
                out.writeInt(h.exp);
                out.writeInt(h.hp);
                out.writeInt(h.baseHp);
                out.writeInt(h.baseMp);
                out.writeInt(h.baseAttack);
                out.writeInt(h.baseDefense);
                out.writeInt(h.baseCritRate);
                out.writeInt(h.baseCritDamage);
                out.writeByte(h.personality);
                out.writeInt(h.skills.size);
                for (int j = 0; j < h.skills.size; ++j) {
                    Attribute attr = (Attribute)h.skills.get(j);
                    // Attribute id and value are written as single bytes. Values outside -128..127
                    // come back changed after a load.
                    out.writeByte(attr.typeId);
                    out.writeByte(attr.level);
                }
                out.writeBoolean(h.deployed);
            }

            // storedPets
            out.writeInt(storedPets.size);
            for (int i = 0; i < storedPets.size; ++i) {
                Hero h = (Hero)storedPets.get(i);
                out.writeByte(h.typeId);
                out.writeInt(h.level);
                out.writeInt(h.exp);
                out.writeInt(h.hp);
                out.writeInt(h.baseHp);
                out.writeInt(h.baseMp);
                out.writeInt(h.baseAttack);
                out.writeInt(h.baseDefense);
                out.writeInt(h.baseCritRate);
                out.writeInt(h.baseCritDamage);
                out.writeByte(h.personality);
                out.writeInt(h.skills.size);
                for (int j = 0; j < h.skills.size; ++j) {
                    Attribute attr = (Attribute)h.skills.get(j);
                    out.writeByte(attr.typeId);
                    out.writeByte(attr.level);
                }
                out.writeBoolean(h.deployed);
            }

            // eventValues is the only fixed array saved with a count. enabledFlags and speciesObtained below
            // have no count, so load reads them back using the current array lengths.
            out.writeShort(eventValues.length);
            for (int i = 0; i < eventValues.length; ++i) {
                out.writeShort(eventValues[i]);
            }

            // 事件开关
            for (int i = 0; i < enabledFlags.length; ++i) {
                out.writeBoolean(enabledFlags[i]);
            }

            out.writeByte(storyProgress);
            out.writeByte(seenCount);
            out.writeByte(difficulty);
            out.writeByte(gameSpeed);
            out.writeByte(language);

            for (int i = 0; i < speciesObtained.length; ++i) {
                out.writeBoolean(speciesObtained[i]);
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
            debugLog("save");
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

            mapIndex = in.readInt();
            // These two values were written from player.posX and posY. On load they go to spawnX
            // and spawnY, not to the player.
            spawnX = in.readInt();
            spawnY = in.readInt();
            gold = in.readInt();
            // goldTarget is not saved. It is set to the loaded gold.
            goldTarget = gold;
            playerForm = in.readByte();

            flying = in.readBoolean();
            // The saved typeId is passed straight into openPopup instead of being stored on
            // playerStats.
            openPopup(in.readInt(), "狼牙", 1);
            int lv = in.readInt();
            setBattleSpriteType(playerForm);
            upgradeLevel(0, lv - 1);

            playerStats.exp = in.readInt();
            playerStats.hp = in.readInt();
            playerStats.mp = in.readInt();

            int fangCount = in.readInt();
            for (int i = 0; i < fangCount; i++) {
                addFang(in.readInt(), false);
            }

            // 背包
            materialList.clear();
            int maxFang = in.readShort();
            for (int i = 0; i < maxFang; i++) {
                short kind = in.readShort();
                short count = in.readShort();
                addMaterial(kind, false, count);
            }

            // 建造列表
            consumableList.clear();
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
                // the last one read replaces the earlier one in wornWeapon or wornArmour.
                if (a.equipped) {
                    if (GameData.equipTable[a.itemId][0] == 0) {
                        wornWeapon = a;
                        swapEquipment(wornWeapon, null, -1);
                    } else if (GameData.equipTable[a.itemId][0] == 1) {
                        wornArmour = a;
                        swapEquipment(wornArmour, null, -1);
                    }
                }
                bag.add(a);
            }

            // mountList
            int itemCount = in.readInt();
            for (int i = 0; i < itemCount; i++) {
                int slotIndex = in.readInt();
                ItemSlot slot = new ItemSlot();
                slot.id = slotIndex;
                slot.level = in.readInt();
                slot.exp = in.readInt();
                // expToNext is 20 at level 1 and doubles with each further level
                int lvl = slot.level;
                int pow = 2;
                while (lvl > 1) {
                    pow *= 2;
                    lvl--;
                }
                slot.expToNext = pow * 10;
                slot.selected = in.readBoolean();
                mountList.add(slot);
            }

            // partyPets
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
                h.baseCritRate = in.readInt();
                h.baseCritDamage = in.readInt();
                h.personality = in.readByte();

                // rating is not saved. It is recomputed for each hero as it is read.
                h.expToNext = computeStat(h, 6, GameData.petExpFormulas[h.typeId]);
                h.skills.clear();
                int attrCount = in.readInt();
                for (int j = 0; j < attrCount; j++) {
                    Attribute attr = new Attribute();
                    attr.typeId = in.readByte();
                    attr.level = in.readByte();
                    h.skills.add(attr);
                }
                h.deployed = in.readBoolean();
                partyPets.add(h);
            }

            // storedPets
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
                h.baseCritRate = in.readInt();
                h.baseCritDamage = in.readInt();
                h.personality = in.readByte();

                h.expToNext = computeStat(h, 6, GameData.petExpFormulas[h.typeId]);
                h.skills.clear();
                int attrCount = in.readInt();
                for (int j = 0; j < attrCount; j++) {
                    Attribute attr = new Attribute();
                    attr.typeId = in.readByte();
                    attr.level = in.readByte();
                    h.skills.add(attr);
                }
                h.deployed = in.readBoolean();
                storedPets.add(h);
            }

            // eventValues
            int evtSize = in.readShort();
            for (int i = 0; i < evtSize; i++) {
                eventValues[i] = in.readShort();
            }

            for (int i = 0; i < enabledFlags.length; i++) {
                enabledFlags[i] = in.readBoolean();
            }

            storyProgress = in.readByte();
            seenCount = in.readByte();
            difficulty = in.readByte();
            gameSpeed = in.readByte();
            language = in.readByte();

            for (int i = 0; i < speciesObtained.length; i++) {
                speciesObtained[i] = in.readBoolean();
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            debugLog("load");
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
			screenBlack = false;
			break;
		case 14:
			screenBlack = false;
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
				GameData.petStats[catalogCursor][7],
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
			clearImage(17);
			clearImage(41);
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
			clearImage(18);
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
			clearImage(33);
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
			unloadAnimationImages(GameData.petStats[catalogCursor][7]);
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
		clearImage(4);
		clearImage(31);
	}

	public static void preloadImages() {
		int i;
		for (i = 0; i < PaletteConstants.mountIconIds.length; i++) {
			clearImage(PaletteConstants.mountIconIds[i]);
		}
		clearImage(2);
		for (i = 0; i < imageIds.length; i++) {
			clearImage(imageIds[i]);
		}
		clearImage(1);
		clearImage(40);
		clearImage(25);
		clearImage(4);
		clearImage(53);
		clearImage(36);
		clearImage(48);
		clearImage(27);
		clearImage(52);
		clearImage(35);
		clearImage(19);
		clearImage(46);
		clearImage(31);
		clearImage(16);
		clearImage(62);
		clearImage(44);
		clearImage(11);
		clearImage(56);
		clearImage(61);
	}

	private void initMainWindow() {
        barFrames = 0;
        mainWindowSprite = createSprite(166, 0, false);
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
		fillScreen(g, 0);
		if (mainWindowSprite.getAction() != 3 && mainWindowSprite.getAction() != 4
				&& mainWindowSprite.getAction() != 5) {
			g.drawImage(getCachedImage(12), uiOffsetX + 5, offsetY + 38, 0);
		}
		int ix;
		for (ix = 0; ix < mainWindowSprite.frames.length; ix++) {
			if (mainWindowSprite.getAction() == 6 || mainWindowSprite.getAction() == 7
					|| mainWindowSprite.getAction() == 8 || mainWindowSprite.getAction() == 11
					|| mainWindowSprite.getAction() == 12
					|| mainWindowSprite.getAction() == 13 || mainWindowSprite.getAction() == 10
					|| mainWindowSprite.getAction() == 15) {
				// re-apply the current fade alpha to every pixel of the frame
				Image image = mainWindowSprite.frames[ix];
				int[] rgb = new int[image.getWidth() * image.getHeight()];
				image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
						image.getHeight());
				for (int pixel = 0; pixel < rgb.length; pixel++) {
					rgb[pixel] = (fadeAlpha << 24) | (rgb[pixel] & 0xffffff);
				}

				mainWindowSprite.frames[ix] = Image.createRGBImage(rgb, image
						.getWidth(), image.getHeight(), true);
			} else {
				if (mainWindowSprite.getAction() == 10) {
					mainWindowSprite.frames[ix] = animationImages[mainWindowSprite.renderer.imageIds[ix]];
				} else
				if (mainWindowSprite.getAction() == 15) {
					mainWindowSprite.frames[ix] = animationImages[mainWindowSprite.renderer.imageIds[ix]];
				} else
				if (mainWindowSprite.getAction() == 16) {
					mainWindowSprite.frames[ix] = animationImages[mainWindowSprite.renderer.imageIds[ix]];
				}
			}
		}
		// pulse the alpha between 0 and 250
		if (mainWindowSprite.getAction() == 6 || mainWindowSprite.getAction() == 7
				|| mainWindowSprite.getAction() == 8 || mainWindowSprite.getAction() == 11
				|| mainWindowSprite.getAction() == 12
				|| mainWindowSprite.getAction() == 13 || mainWindowSprite.getAction() == 10
				|| mainWindowSprite.getAction() == 15) {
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
		if (!mainWindowSprite.finished) {
			mainWindowSprite.draw(g, uiOffsetX + 5, offsetY + 38, false, false, false);
			mainWindowSprite.advanceFrame();
		}
        g.drawImage(getCachedImage(57), 284, 222, 0);
        if (mainWindowSprite.finished) {
            requestRedraw();
        }
	}

    private void openLastMenu() {
        barFrames = 0;
		playSound(0, -1);
	}

	/**
	 * mainWindowSprite is cleared to null, so a second call only releases the images again.
	 */
	private static void closeMainWindow() {
        clearImage(12);
        clearImage(57);
        if (mainWindowSprite != null) {
            unloadAnimationImages(mainWindowSprite.type);
            mainWindowSprite = null;
        }
	}

    private void paintBlackBar(Graphics g) {
        fillScreen(g, 0);

		g.setColor(0x000000);
		g.fillRect(0, 0, 320, 40 - 0);

        // barFrames counts the frames this bar has been shown. openLastMenu and initMainWindow reset
        // it to 0.
        barFrames++;
	}

    private void openTitleMenu() {
        barFrames = 0;
        introTick = 0;
        // titleCursor is 0 or 1 and is later used as the frame index for the title options. A save
        // record therefore changes which option frame is drawn.
        if(hasSaveRecord()) {
            titleCursor = 1;
        } else {
            titleCursor = 0;
        }
        titleDrop = 0;
        introSlide = 0;
        getCachedImage(13);
        getCachedImage(59);
        getCachedImage(3);
        getCachedImage(51);
        getCachedImage(34);
		secondaryWindow = createSprite(164, 1, false);
        closeAllSounds();
        playSound(0, -1);
    }

    private void closeTitleMenu() {
        clearImage(13);
        clearImage(59);
        clearImage(24);
        clearImage(3);
        clearImage(51);
        clearImage(34);
        clearImage(63);
        clearImage(45);
        clearImage(26);
        clearImage(9);
        if (secondaryWindow != null) {
            unloadAnimationImages(secondaryWindow.type);
            secondaryWindow = null;
        }
    }

	private void paintIntro(Graphics g) {
		int panelHeight;
		int panelY;
		int panelWidth;
		int line;
		int lineX;
		fillScreen(g, 0);
		// introTick counts intro ticks and stops at 23. Everything below is keyed to this tick
		// number.
		if (introTick <= 22) {
			introTick++;
		}
        g.drawImage(getCachedImage(59), 0, 0, 0);

		if (introTick >= 12) {
            g.drawImage(getCachedImage(9), 34, 166, 0);
		}

        g.drawImage(getCachedImage(24), 148 - introSlide, 90, 0);
		// During ticks 1 to 6 introSlide grows by 37 each tick, reaching 222. At tick 7 it drops to
		// 217, so the image settles at x = 148 - 217 = -69.
		if (introTick <= 6) {
			introSlide += 37;
		}
		if (introTick == 7) {
			introSlide -= 5;
		}
		// Tick 8 is a one-frame full-screen white flash.
		if (introTick == 8) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 320, 240);
        }
        if (introTick >= 10) {
            g.drawImage(getCachedImage(45), 243, 70, 0);
        }
        if (introTick >= 11) {
            g.drawImage(getCachedImage(63), 30, 76, 0);
        }
        if (introTick >= 13) {
            g.drawImage(getCachedImage(26), -100, -100, 0);
        }
		if (introTick >= 14) {
			// slide the logo in, then let it bounce
			if (introTick < 18) {
				titleDrop += 29;
			}
			if (introTick == 19) {
				titleDrop -= 5;
			}
			if (introTick == 20) {
				titleDrop += 5;
			}
			if (introTick == 21) {
				titleDrop -= 5;
			}
			if (introTick == 22) {
				titleDrop += 5;
			}
            g.drawImage(getCachedImage(13), 66, -114 + titleDrop + 0, 0);
            g.drawImage(getCachedImage(51), 97, 183, 0);
            drawTile(g, 0, getCachedImage(34), 152, 179, 0, 0, 16, 14);
            drawTile(g, 0, getCachedImage(34), 152, 226, 3, 0, 16, 14);
            // Each option frame is 96 / titleOptions.length pixels tall. With 2 options, that is
            // 48.
            drawTile(g, titleCursor, getCachedImage(3), 114, 200,
                        0, 0, 91, 96 / Config.titleOptions.length);

			if (introTick > 22) {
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
				drawFrame(g, 0, panelY, panelWidth, panelHeight);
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

    public static byte mode;
    public static boolean loaded;
    public static int[] savedSpriteX;
    public static int[] savedSpriteY;
    public static boolean animating;
    public static int cursorX;
    public static int cursorY;
    public static byte infoType;
    public static boolean textVisible;
    public static boolean pickingTarget;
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
    public static boolean inAction;
    public static byte bagCursor;
    public static byte cursor;
    public static byte mapType;
    public static boolean busy;
    public static short[] sceneAnimIds;
    public static int[] unitTargets;
    public static int[] unitTimers;

    private void handleTitleInput() {
        // Input is ignored until introTick reaches 22.
        if (this.introTick >= 22) {
            if (isKeyPressed(260)) {
                // titleCursor is the menu index and wraps in both directions. While a confirmation is
                // pending, the selection stays fixed.
                if (!this.confirmPending && --this.titleCursor < 0) {
                    this.titleCursor = (byte)(Config.titleOptions.length - 1);
                }
            } else if (isKeyPressed(2056)) {
                if (!this.confirmPending) {
                    this.titleCursor = (byte)((this.titleCursor + 1) % Config.titleOptions.length);
                }
            } else if (isKeyPressed(176)) {
                // A second confirm while the new-game prompt is showing starts the new game.
                if (this.confirmPending) {
                    this.confirmPending = false;
                    setState((byte)100, 7);
                } else {
                    switch(this.titleCursor) {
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
            partyPets.clear();
            storedPets.clear();
            mountList.clear();
            enabledFlags = new boolean[80];
            speciesObtained = new boolean[32];
            storyProgress = 0;
            seenCount = 0;
            difficulty = 0;
            gameSpeed = 0;
            language = 0;
            load();
        }

        // A new game resets the position, money, screen and every list to a fresh state.
        if (redrawNeeded) {
            mapIndex = 0;
            spawnX = -1;
            spawnY = -1;
            initFlags();
            addMoney(0, false);
            itemSerial = 0;
            currentTip = "";
            playerForm = 4;
            bag.clear();
            partyPets.clear();
            storedPets.clear();
            mountList.clear();
            materialList.clear();
            enabledFlags = new boolean[80];
            speciesObtained = new boolean[32];
            storyProgress = 0;
            seenCount = 0;
            difficulty = 0;
            gameSpeed = 0;
            language = 0;
        }

        initSpritePool();
        loadScene(mapIndex);
        parseScripts(readLayers(readSceneTable()));
        // sceneAnimIds come first and commonAnimIds follow. For example, 3 offsets and 2 base tiles
        // give tiles[0..2] from sceneAnimIds and tiles[3..4] from commonAnimIds[0..1].
        short[] tiles = new short[sceneAnimIds.length + commonAnimIds.length];

        for(int n = 0; n < tiles.length; ++n) {
            if (n < sceneAnimIds.length) {
                tiles[n] = sceneAnimIds[n];
            } else {
                tiles[n] = commonAnimIds[n - sceneAnimIds.length];
            }
        }

        // The cache is cleared before loading so that animations from the previous scene are not
        // reused.
        animations = null;
        loadAnimations(tiles);

        for(i = 0; i < tiles.length; ++i) {
            loadAnimationImages(tiles[i], false);
        }

        loadLevel(mapIndex);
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
            for(i = 0; i < partyPets.size; ++i) {
                Hero hero;
                // On this map a pet at 0 hp or below is brought back to 1 hp.
                if ((hero = (Hero)partyPets.get(i)).hp <= 0) {
                    hero.hp = 1;
                }
            }

            playerForm = battleForm;
        }

        for(i = 0; i < firstMovable; ++i) {
            sprites[i].loadRecord(i);
            sprites[i].setUpKind();
            if (unitTargets[i] != -1 && sprites[i].type != 2) {
                sprites[i].flags = unitTargets[i];
                sprites[i].posX = savedSpriteX[i];
                sprites[i].posY = savedSpriteY[i];
                sprites[i].groundY = sprites[i].posY;
            }

            addVisibleSprite(i);
            ++spriteCount;
        }

        createSprite(commonAnimIds[0], 0, true).copyStateFrom(player);
        if (playerForm != 4) {
            createSprite(playerForm, 0, true).copyStateFrom(player);
        }

        // When several sprites match playerForm, each earlier one follows the previous player,
        // and the last match becomes the player.
        for(i = 0; i < firstMovable; ++i) {
            // A spawn of -1, -1 means no saved position, so the player is placed on the matching
            // sprite.
            if (spawnX == -1 && spawnY == -1 && sprites[i].type == playerForm) {
                player.posX = sprites[i].posX;
                player.posY = sprites[i].posY;
                player.groundY = sprites[i].groundY;
            }

            if (sprites[i].type == playerForm && !sprites[i].hasFlag(8)) {
                sprites[i].copyStateFrom(player);
            }

            if (sprites[i].type == playerForm) {
                player = sprites[i];
            }
        }

        // When flying, the type-6 sprite becomes the player, and both the playerForm-type and
        // type-4 sprites get flags 8 and 16, as hideTriggeredSprites does. Otherwise the type-6
        // sprite gets those flags instead.
        for(i = 0; i < sprites.length; ++i) {
            if (flying) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyStateFrom(player);
                    player = sprites[i];
                } else if (sprites[i].type == playerForm) {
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

                if (playerForm != 4) {
                    if (sprites[i].type == playerForm) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        sprites[i].copyStateFrom(player);
                        player = sprites[i];
                    }

                    if (sprites[i].type == 4) {
                        sprites[i].setFlag(8, true);
                        sprites[i].setFlag(16, true);
                    }
                } else if (sprites[i].type == playerForm) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyStateFrom(player);
                    player = sprites[i];
                }
            }
        }

        if (spawnAction != -1) {
            player.setAction(spawnAction, true);
        }

        // A saved focus position overrides the position taken from the scene.
        if (spawnX != -1 && spawnY != -1) {
            player.posX = spawnX;
            player.posY = spawnY;
            player.groundY = player.posY;
        }

        // Only a new game gets the starting items, added in the order [1] then [0]. playerStats is set
        // up only when the player's type is one openPopup accepts.
        if (redrawNeeded) {
            bag.clear();
            partyPets.clear();
            mountList.clear();
            consumableList.clear();
            addItem(GameData.startItems[1], false);
            addItem(GameData.startItems[0], false);
            if (player != null) {
                openPopup(player.type, "狼牙", 1);
            }

            gold = 0;
            goldTarget = 0;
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
            if (sprites[i].type == 7 && isFlagSet(sprites[i].params[1])) {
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
        messageQueue.add(message);
    }

    public static ItemSlot findSelectedEntry() {
        for(int i = 0; i < mountList.size; ++i) {
            ItemSlot entry;
            if ((entry = (ItemSlot)mountList.get(i)).selected) {
                return entry;
            }
        }

        return null;
    }

    public static int getSpecialKind(Actor unit) {
        short icon = -1;
        // This returns -1 when unit is null.
        if (unit != null) {
            icon = GameData.equipTable[unit.itemId][6];
        }

        return icon;
    }

    /**
     * This maps 4 to 79 and 20–23 to 80–83. Any other value is stored unchanged.
     */
    public static void setBattleSpriteType(int i) {
        if (i == 4) {
            playerStats.battleSpriteType = 79;
        } else if (i == 23) {
            playerStats.battleSpriteType = 83;
        } else if (i == 21) {
            playerStats.battleSpriteType = 81;
        } else if (i == 20) {
            playerStats.battleSpriteType = 80;
        } else if (i == 22) {
            playerStats.battleSpriteType = 82;
        } else {
            playerStats.battleSpriteType = i;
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
                // playerStats is created only once, and the skills below are granted only on that
                // first creation. Later calls only reset the level and stats.
                if (playerStats == null) {
                    playerStats = new PlayerStats();
                    playerStats.poisoned = false;
                    addFang(0, false);
                    addFang(GameData.heroBase[11], false);
                    addFang(GameData.heroBase[12], false);
                    addFang(GameData.heroBase[13], false);
                }

                playerStats.level = time;
                playerStats.exp = 0;
                // The time argument is the level. At level 1 this gives (1 + 6) * (1 + 6) * 2 =
                // 98, and computeStat yields -1 if the expression fails.
                playerStats.expToNext = computeStat(playerStats, 5, "(lv+6)*(lv+6)*2");
                // This uses the same form-to-sprite mapping as setBattleSpriteType, so keep the two in
                // step.
                if (type == 4) {
                    playerStats.battleSpriteType = 79;
                } else if (type == 23) {
                    playerStats.battleSpriteType = 83;
                } else if (type == 21) {
                    playerStats.battleSpriteType = 81;
                } else if (type == 20) {
                    playerStats.battleSpriteType = 80;
                } else if (type == 22) {
                    playerStats.battleSpriteType = 82;
                } else {
                    playerStats.battleSpriteType = type;
                }

                playerStats.attackBase = GameData.heroBase[0];
                playerStats.defenseBase = GameData.heroBase[1];
                playerStats.maxHp = GameData.heroBase[2];
                playerStats.maxMp = GameData.heroBase[3];
                playerStats.critRateBase = GameData.heroBase[4];
                playerStats.critDamageBase = GameData.heroBase[5];
                playerStats.name = text;

                int i;
                Actor actor;
                // The last bag item with equipTable column 0 equal to 0 becomes wornWeapon, and the
                // last with 1 becomes wornArmour. Every match is marked equipped.
                for(i = 0; i < bag.size; ++i) {
                    if (GameData.equipTable[(actor = (Actor)bag.get(i)).itemId][0] == 0) {
                        actor.equipped = true;
                        wornWeapon = actor;
                    } else if (GameData.equipTable[actor.itemId][0] == 1) {
                        actor.equipped = true;
                        wornArmour = actor;
                    }
                }

                swapEquipment(wornArmour, null, -1);
                swapEquipment(wornWeapon, null, -1);
                // hp and mp are computed only after both equipItem calls.
                playerStats.hp = playerStats.getMaxHp();
                playerStats.mp = playerStats.getMaxMp();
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
                // Mode 0 allows one more entry than partyPets holds. Modes other than 0 and 1 leave
                // selectionLimit unchanged.
                selectionLimit = (byte)(1 + partyPets.size);
                break;
            case 1:
                selectionLimit = (byte)partyPets.size;
        }

        actionType = (byte)mode;
        selectionOffset = 0;
        pickingTarget = true;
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
                if (gold >= GameData.equipTable[selectedEquipment.itemId][5] * 10) {
                    addItem(selectedEquipment.itemId, true);
                    addMoney(-GameData.equipTable[selectedEquipment.itemId][5] * 10, false);
                }
                break;
            case 1:
                addMoney(GameData.equipTable[selectedEquipment.itemId][5], false);

                for(int n = 0; n < bag.size; ++n) {
                    // The item to remove is matched by serial rather than by itemId, so other
                    // items with the same itemId stay.
                    if (((Actor)bag.get(n)).serial == selectedEquipment.serial) {
                        bag.removeAt(n);
                    }
                }

                refreshItemList();
                // If the list shrinks below the cursor, the cursor is pulled back to the last
                // entry, or to 0 when the list is empty.
                if (bagCursor >= filteredEquipment.size) {
                    bagCursor = (byte)(filteredEquipment.size - 1);
                }

                if (bagCursor < 0) {
                    bagCursor = 0;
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
                maxQuantity = selectedEntry.count;
        }

        pendingType = (byte)action;
        pendingParam = (byte)value;
        quantity = 1;
        inBuyDialog = true;
    }

    /**
     * dir 0 targets playerStats and dir 1 targets partyPets[petIndex]. Column 8 of consumableData picks the
     * effect, and each success uses one item and clamps bagCursor.
     */
    private static void applyItemEffect(Coord item, int dir, int petIndex) {
        switch(dir) {
            case 0:
                switch(GameData.consumableData[item.id][8]) {
                    case 1:
                        playerStats.addHp(GameData.consumableData[item.id][1]);
                        removeItem(item.id, 1);
                        // After removing an item, bagCursor is kept within [0, size - 1]. An empty
                        // list gives -1, which becomes 0.
                        if (bagCursor >= consumableList.size) {
                            bagCursor = (byte)(consumableList.size - 1);
                        }

                        if (bagCursor < 0) {
                            bagCursor = 0;
                        }

                        inAction = false;
                        pickingTarget = false;
                        return;
                    case 2:
                        playerStats.addMp(GameData.consumableData[item.id][2]);
                        removeItem(item.id, 1);
                        if (bagCursor >= consumableList.size) {
                            bagCursor = (byte)(consumableList.size - 1);
                        }

                        if (bagCursor < 0) {
                            bagCursor = 0;
                        }

                        inAction = false;
                        pickingTarget = false;
                    default:
                        return;
                }
            case 1:
                Hero hero = (Hero)partyPets.get(petIndex);
                switch(GameData.consumableData[item.id][8]) {
                    case 1:
                        hero.addHp(GameData.consumableData[item.id][1]);
                        removeItem(item.id, 1);
                        if (bagCursor >= consumableList.size) {
                            bagCursor = (byte)(consumableList.size - 1);
                        }

                        if (bagCursor < 0) {
                            bagCursor = 0;
                        }

                        inAction = false;
                        pickingTarget = false;
                        return;
                    case 2:
                        hero.addMp(GameData.consumableData[item.id][2]);
                        removeItem(item.id, 1);
                        if (bagCursor >= consumableList.size) {
                            bagCursor = (byte)(consumableList.size - 1);
                        }

                        if (bagCursor < 0) {
                            bagCursor = 0;
                        }

                        inAction = false;
                        pickingTarget = false;
                        return;
                    case 3:
                        hero.setPersonality(GameData.consumableData[item.id][4]);
                        removeItem(item.id, 1);
                        if (bagCursor >= consumableList.size) {
                            bagCursor = (byte)(consumableList.size - 1);
                        }

                        if (bagCursor < 0) {
                            bagCursor = 0;
                        }

                        inAction = false;
                        pickingTarget = false;
                        return;
                    case 4:
                        // A skill item needs fewer than 3 unlocked skills and the skill must not
                        // already be present. At the limit the message is shown, but inAction and
                        // inOptions stay set.
                        if (countUnlockedFangs(hero) < 3) {
                            if (!hasEquipmentType(hero.skills, GameData.consumableData[item.id][5])) {
                                addFangToPet(GameData.consumableData[item.id][5], true, hero, -1);
                                removeItem(item.id, 1);
                                if (bagCursor >= consumableList.size) {
                                    bagCursor = (byte)(consumableList.size - 1);
                                }

                                if (bagCursor < 0) {
                                    bagCursor = 0;
                                }

                                inAction = false;
                                pickingTarget = false;
                            } else {
                                showInfo((new StringBuffer()).append(Labels.petNames[hero.typeId]).append("已经存在").append(Labels.skillNames[GameData.consumableData[item.id][5]]).toString());
                                inAction = false;
                                pickingTarget = false;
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
            return evalExpression(obj, i, expr);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static void promptSkillUpgrade(Attribute attr) {
        // 3 means both materials are on hand, and 4 means at least one is short. The message
        // chosen below depends on which value remains.
        pendingAction = 3;
        int n = computeStat(attr, 7, GameData.materialFormulas[0]);
        int m;
        if (!hasItem(m = GameData.skillTable[attr.typeId][8], materialList)) {
            // This adds to pendingPrice and never resets it, so the total shown includes whatever
            // pendingPrice held before the call. A missing material costs its full amount: n *
            // price * 10.
            pendingPrice += n * GameData.materialPrices[m] * 10;
            pendingAction = 4;
        } else {
            for(int k = 0; k < materialList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)materialList.get(k)).id == m && stack.count < n) {
                    // A partial stack is charged only for the shortfall. For example, needing 5
                    // with 3 held at price 2 adds (5 - 3) * 2 * 10 = 40.
                    pendingPrice += (n - stack.count) * GameData.materialPrices[stack.id] * 10;
                    pendingAction = 4;
                }
            }
        }

        n = computeStat(attr, 7, GameData.materialFormulas[1]);
        if (!hasItem(m = GameData.skillTable[attr.typeId][9], materialList)) {
            pendingPrice += n * GameData.materialPrices[m] * 10;
            pendingAction = 4;
        } else {
            for(int k = 0; k < materialList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)materialList.get(k)).id == m && stack.count < n) {
                    pendingPrice += (n - stack.count) * GameData.materialPrices[stack.id] * 10;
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
     * This deducts the two material amounts from materialList, using the same formulas and skillTable
     * columns 8 and 9 as promptSkillUpgrade. A stack holding less than the amount needed is zeroed
     * and removed rather than going negative.
     */
    private static void consumeCost(Attribute attr) {
        int n = computeStat(attr, 7, GameData.materialFormulas[0]);
        int m;
        if (hasItem(m = GameData.skillTable[attr.typeId][8], materialList)) {
            for(int k = 0; k < materialList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)materialList.get(k)).id == m) {
                    if (stack.count > n) {
                        stack.count -= n;
                    } else {
                        stack.count = 0;
                        materialList.removeAt(k);
                    }
                }
            }
        }

        n = computeStat(attr, 7, GameData.materialFormulas[1]);
        if (hasItem(m = GameData.skillTable[attr.typeId][9], materialList)) {
            for(int k = 0; k < materialList.size; ++k) {
                Coord stack;
                if ((stack = (Coord)materialList.get(k)).id == m) {
                    if (stack.count > n) {
                        stack.count -= n;
                    } else {
                        stack.count = 0;
                        materialList.removeAt(k);
                    }
                }
            }
        }

    }

    private static void levelUpUnits(int n) {
        for(int i = 0; i < partyPets.size; ++i) {
            Hero hero = (Hero)partyPets.get(i);
            hero.level += n;

            try {
                // Each stat is its base value plus growth for every level above 1. A base of 10
                // with growth 3 at level 5 gives 10 + 4 * 3 = 22.
                hero.baseHp = GameData.petStats[hero.typeId][1] + (hero.level - 1) * GameData.petStats[hero.typeId][8];
                hero.baseMp = GameData.petStats[hero.typeId][2] + (hero.level - 1) * GameData.petStats[hero.typeId][9];
                hero.baseAttack = GameData.petStats[hero.typeId][3] + (hero.level - 1) * GameData.petStats[hero.typeId][10];
                hero.baseDefense = GameData.petStats[hero.typeId][4] + (hero.level - 1) * GameData.petStats[hero.typeId][11];
                // hp and mp are set from playerStats's maximums before checkPetSkills and then
                // recomputed from the pet itself.
                hero.hp = playerStats.maxHp;
                hero.mp = playerStats.maxMp;
                hero.expToNext = computeStat(hero, 6, GameData.petExpFormulas[hero.typeId]);
                checkPetSkills(hero);
                hero.hp = hero.getMaxHp();
                hero.mp = hero.getMaxMp();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The message appears only when the level is exactly 99, and this method does not cap
            // the level.
            if (hero.level == 99) {
                showInfo((new StringBuffer()).append(Labels.petNames[hero.typeId]).append("已到达最大等级").toString());
            }
        }

    }

	public static Sprite backgroundSprite;
	public static byte gameMode;
	public static boolean soundEnabled;
	public static boolean gameLoaded;
	public static ItemList skillList;
	public static int score;
	public static byte[][] mapData;
	public static int tick;
	public static boolean inOptions;
	public static int battleKind;
	public static int battleBackground;
	public static int[] enemyIds;
	public static int[] enemyLevels;
	public static boolean dialogOpen;
	public static byte equipCursor;
	public byte itemCursor;
	public static boolean confirmingHero;
	public static boolean inItemMenu;
	public static boolean inEquipMenu;
	public static byte menuCount;
	public static boolean actionLocked;
	public static byte detailCursor;
	public static byte detailMode;
	public boolean introActive;
	public static boolean dialogActive;
	public static GameObject npcSprite;
	public static boolean inSettings;
	public static boolean bannerOpen;
	public static boolean hasLines;
	public static boolean inTransition;
	public static int cameraX;
	public static int cameraY;
	public static boolean eventRunning;
	public static GameObject[] visibleSprites;

	public static void upgradeLevel(int target, int amount) {
		if(target == 0) {
			playerStats.level += amount;
			// This runs after the level has been raised, so the formula is evaluated against the
			// new level.
			playerStats.expToNext = computeStat(playerStats, 5, "(lv+6)*(lv+6)*2");

			try {
				// Each stat is base plus (level - 1) times growth, with bases in columns 0 to 3
				// and growth in columns 7 to 10. A base of 10 with growth 3 gives 22 at level 5.
				playerStats.attackBase = GameData.heroBase[0] + (playerStats.level - 1) * GameData.heroBase[7];
				playerStats.defenseBase = GameData.heroBase[1] + (playerStats.level - 1) * GameData.heroBase[8];
				playerStats.maxHp = GameData.heroBase[2] + (playerStats.level - 1) * GameData.heroBase[9];
				playerStats.maxMp = GameData.heroBase[3] + (playerStats.level - 1) * GameData.heroBase[10];
				playerStats.hp = playerStats.maxHp;
				playerStats.mp = playerStats.maxMp;
				swapEquipment(wornArmour, null, -1);
				swapEquipment(wornWeapon, null, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This sits outside the try, so HP and MP are refilled to their totals even if the
			// stat recalculation throws.
			playerStats.hp = playerStats.getMaxHp();
			playerStats.mp = playerStats.getMaxMp();
			// The message appears only when the level lands exactly on 99. An amount that jumps
			// past 99 shows nothing.
			if(playerStats.level == 99) {
				showInfo(playerStats.name + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
			}
		} else if(target == 1) {
			for(int i = 0; i < partyPets.size; ++i) {
				Hero hero = (Hero)partyPets.get(i);
				// Only active heroes gain levels. Inactive entries in partyPets are left untouched.
				if(hero.deployed) {
					hero.level += amount;

					try {
						hero.baseHp = GameData.petStats[hero.typeId][1] + (hero.level - 1) * GameData.petStats[hero.typeId][8];
						hero.baseMp = GameData.petStats[hero.typeId][2] + (hero.level - 1) * GameData.petStats[hero.typeId][9];
						hero.baseAttack = GameData.petStats[hero.typeId][3] + (hero.level - 1) * GameData.petStats[hero.typeId][10];
						hero.baseDefense = GameData.petStats[hero.typeId][4] + (hero.level - 1) * GameData.petStats[hero.typeId][11];
						hero.hp = hero.getMaxHp();
						hero.mp = hero.getMaxMp();
						hero.expToNext = computeStat(hero, 6, GameData.petExpFormulas[hero.typeId]);
						checkPetSkills(hero);
						// This refill to the total maximum depends on the stats set above, and it
						// is skipped if anything earlier in the try throws.
						hero.hp = hero.getMaxHp();
						hero.mp = hero.getMaxMp();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(hero.level == 99) {
						showInfo(Labels.petNames[hero.typeId] + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
					}
				}
			}
		} else if(target == 2) {
			for(int i = 0; i < mountList.size; ++i) {
				ItemSlot slot = (ItemSlot)mountList.get(i);
				// Only unlocked slots are levelled.
				if(slot.selected) {
					slot.level += amount;
					int remaining = slot.level;

					// power doubles with every level above the first
					int power;
					// The slot power is 2 raised to the level, so level 1 gives 2 and level 3
					// gives 8, and slot.expToNext becomes 80.
					for(power = 2; remaining > 1; --remaining) {
						power = 2 * power;
					}

					slot.expToNext = 10 * power;
					if(slot.level == 99) {
						showInfo(Labels.mountNames[slot.id] + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7");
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
		clearImage(11);
		clearImage(56);
		clearImage(61);
		if(effectSprite != null) {
			unloadAnimationImages(effectSprite.type);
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
		// A battle drops the sprite pool (startStage), so a game lost in battle has none to reset.
		if (sprites != null) resetSpritePool();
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
		clearImage(6);
		visibleSprites = null;
		sprites = null;
		unloadAnimationImages(promptSprite.type);
		promptSprite = null;
		unloadAnimationImages(dialogPanel.type);
		dialogPanel = null;
		unloadAnimationImages(player.type);
		player = null;
		int[][] enemies;
		int i;
		Hero card;
		// The special stat table is used only when canEvolve is false and encounterType is
		// non-zero. Every other case reads enemyData.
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
					enemies[i][2] = GameData.bossData[card.typeId][9];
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

		cameraX = 0;
		cameraY = 0;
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
				playSound(currentTrack, currentLoops);
			}
		} else if(bannerOpen) {
			updateBanner();
		} else if(inSettings) {
			updateTextBox();
		} else if(dialogOpen) {
			onSaveConfirmed();
		} else if(hasLines) {
			autoDismissMessages();
		} else if(scrollOpen) {
			updateScrollText();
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
						if(gold >= GameData.consumableData[selectedEntry.id][0] * quantity * 10) {
							addMoney(-GameData.consumableData[selectedEntry.id][0] * quantity * 10, false);
							addConsumable(selectedEntry.id, true, quantity);
						} else {
							showInfo("\u91d1\u94b1\u4e0d\u8db3");
						}
						break;
					case 1:
						if(gold >= GameData.materialPrices[selectedEntry.id] * quantity * 10) {
							addMoney(-GameData.materialPrices[selectedEntry.id] * quantity * 10, false);
							addMaterial(selectedEntry.id, true, quantity);
						} else {
							showInfo("\u91d1\u94b1\u4e0d\u8db3");
						}
					}
					break;
				case 1:
					switch(pendingParam) {
					case 0:
						addMoney(GameData.consumableData[selectedEntry.id][0] * quantity, false);
						removeItem(selectedEntry.id, quantity);
						// After a sale the cursor is clamped to the shrunken list. If the list is
						// now empty, size - 1 is -1, so the next check resets it to 0.
						if(bagCursor >= consumableList.size) {
							bagCursor = (byte)(consumableList.size - 1);
						}

						if(bagCursor < 0) {
							bagCursor = 0;
						}
						break;
					case 1:
						addMoney(GameData.materialPrices[selectedEntry.id] * quantity, false);
						removeMaterial(selectedEntry.id, quantity);
						if(bagCursor >= materialList.size) {
							bagCursor = (byte)(materialList.size - 1);
						}

						if(bagCursor < 0) {
							bagCursor = 0;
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
						addConsumable(selectedEntry.id, true, 1);
						pendingAction = 0;
						pendingPrice = 0;
					} else {
						// When gold is short, pendingAction stays set, so the prompt remains open
						// until it is cancelled.
						showInfo("\u91d1\u94b1\u4e0d\u8db3");
					}
				} else if(pendingAction == 2) {
					addConsumable(selectedEntry.id, true, 1);
					pendingAction = 0;
					pendingPrice = 0;
				} else if(pendingAction == 3) {
					consumeCost(selectedSkill);
					++selectedSkill.level;
					pendingAction = 0;
					pendingPrice = 0;
					actionLocked = false;
				} else if(pendingAction == 4) {
					if(gold >= pendingPrice) {
						consumeCost(selectedSkill);
						addMoney(-pendingPrice, false);
						++selectedSkill.level;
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
					storedPets.removeAt(itemCursor);
					if(itemCursor >= storedPets.size) {
						itemCursor = (byte)(storedPets.size - 1);
					}

					if(itemCursor < 0) {
						itemCursor = 0;
					}

					inItemMenu = false;
					if(storedPets.isEmpty()) {
						enterMainMenu();
					}
				} else if(detailMode == 18) {
					partyPets.removeAt(heroCursor);
					if(heroCursor >= partyPets.size) {
						heroCursor = (byte)(partyPets.size - 1);
					}

					if(heroCursor < 0) {
						heroCursor = 0;
					}

					confirmingHero = false;
					inItemMenu = false;
					if(partyPets.isEmpty()) {
						setState((byte)15, 2);
					}
				}

				// The key state is cleared so that this press is not seen again by the next
				// handler.
				resetKeys();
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
				equipHero.skills.removeAt(equipCursor);
				if(equipCursor >= equipHero.skills.size) {
					equipCursor = (byte)(equipHero.skills.size - 1);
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
					soundOn = true;
				} else if(isKeyPressed(64)) {
					setState((byte)4, 7);
					soundOn = false;
				}
				break;
			case 3:
				break;
			case 4:
				handleTitleInput();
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

					resetKeys();
				} else if(isKeyPressed(1026)) {
					actionState = (byte)((actionState + 1) % menuCount);
					resetKeys();
				}
				break;
			case 7:
				handleSoundKeys();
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
					playerStats = null;
					flying = false;
					inShop = false;
					animating = false;
					setState((byte)4, 6);
					resetGame();
				}
				break;
			case 15:
				handleMainMenuKeys();
				break;
			case 16:
				handleCharacterKeys();
				break;
			case 17:
				handleSkillListInput();
				break;
			case 18:
				handlePetKey();
				break;
			case 19:
				handleMountInput();
				break;
			case 20:
				handleBagKeys();
				break;
			case 21:
				handlePauseMenuKeys();
				break;
			case 22:
				handleOptionsInput();
				break;
			case 23:
				handleShopInput();
				break;
			case 24:
				if(!dialogActive) {
					battleScreen.handleBattleInput();
				}
				break;
			case 25:
				handleCatalogInput();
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

	public static Sprite overlaySprite;
	public static Sprite markerSprite;
	public static ItemList bannerList;
	public static Image anchorImage;
	public static boolean fading;
	public static boolean effectPlaying;
	public static int effectDuration;
	public static int effectTimer;
	public int counter;
	public static int arrowBlink;
	public static boolean rewardShown;
	public static boolean sceneOverlay;
	public static boolean hideOverlays;
	public static int revealKind;
	public static boolean noticeOpen;
	public static boolean fadeRunning;
	public static boolean scrollOpen;
	public static boolean transitionRunning;
	public static boolean panRunning;
	public static int barHeight;
	public static int barSpeed;
	public static boolean pulsing;
	public static Sprite pulseTarget;
	public static boolean barsVisible;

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
				paintLoadingScreen(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (paused) {
			fillScreen(g, 0);
			drawFrame(g, 0, 0, 320, 240);
			g.setColor(0X000000);
			g.drawString("暂停", (320 - g.getFont().stringWidth("暂停")) >> 1, 120, Graphics.TOP | Graphics.LEFT);
			drawSmallIconLeft(g, 317, 235);
		} else if (sceneOverlay) {
			drawScene(g);
			drawHud(g);
		} else {
			// the next queued message is shown once nothing else is pending
			if (!messageQueue.isEmpty() && revealKind == -1 && !inSettings) {
				showWrappedText(((Message) messageQueue.get(0)).text);
			}
			switch (detailMode) {
			case 1:
				drawIntroSequence(g);
				break;
			case 2:
				fillScreen(g, 0);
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
				fillScreen(g, 0);
				g.setColor(0X000000);
				drawFrame(g, 0, 0, 320, 240);
				if (detailMode == 6) {
					drawTile(g, 3, getCachedImage(3), 114, 10, 0, 0, 91, 96 / Config.titleOptions.length);
				} else if (detailMode == 5) {
					drawTile(g, 4, getCachedImage(3), 114, 10, 0, 0, 91, 96 / Config.titleOptions.length);
				}
				g.setClip(0, 40, 320, 240);
				drawPagedText(g, 10, 40, 300, 180, "", true);
				g.setClip(0, 0, 320, 240);
				drawSmallIconLeft(g, 317, 235);
				break;
			case 7:
				drawSoundMenu(g);
				drawSmallIconRight(g, 3, 235);
				drawSmallIconLeft(g, 317, 235);
				break;
			case 9:
				drawQuitConfirm(g);
				break;
			case 10:
				// In camera mode 7 the scene only advances once the message queue is empty. It is
				// still drawn on every frame.
				if (mapIndex == 7) {
					if (messageQueue.isEmpty()) {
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
					drawFade(g);
				}
				if (rewardShown) {
					drawFrame(g, 40, 16, 240, 208);
					drawOutlinedString(g, "获得奖励", (320 - font.stringWidth("获得奖励")) / 2, 26);
					drawLevelUpPanel(g, 72, 26);
					drawOutlinedString(g, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 214 - lineHeight);
				}
				break;
			case 13:
				// Clearing blackout here stops the full-screen black fill further down from hiding
				// this image.
				screenBlack = false;
				fillScreen(g, 0);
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
				drawCharacterScreen(g);
				drawSoftKeys(g, true, true);
				break;
			case 17:
				drawScene(g);
				drawSkillList(g, equipHero.skills);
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
				drawBag(g);
				drawSoftKeys(g, true, true);
				break;
			case 21:
				drawScene(g);
				drawPauseMenu(g);
				drawSoftKeys(g, true, true);
				break;
			case 22:
				drawScene(g);
				drawOptions(g);
				break;
			case 23:
				drawScene(g);
				drawMainMenu(g);
				drawShopList(g);
				drawSoftKeys(g, true, true);
				break;
			case 24:
				if (battleScreen != null) {
					battleScreen.draw(g);
				}
				break;
			case 25:
				drawScene(g);
				drawItemPage(g, GameData.petStats.length);
				drawSoftKeys(g, true, true);
				break;
			case 26:
				drawScene(g);
				drawSubMenu(g);
				drawSoftKeys(g, true, true);
				break;
			case 27:
				drawScene(g);
				drawStorageScreen(g);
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
				if (screenBlack && !introActive) {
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
					updateDialog();
					drawDialog(g, false);
				}
				if (bannerOpen) {
					drawBanner(g);
					updateBanner();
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
				drawFrame(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawSmallIconRight(g, 2, boxTop + boxHeight - 3);
				drawSmallIconLeft(g, 320, boxTop + boxHeight - 2);
			}
			if (inOptions && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawFrame(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawSmallIconRight(g, 2, boxTop + boxHeight - 3);
				drawSmallIconLeft(g, 320, boxTop + boxHeight - 2);
			}
			if (pendingAction >= 1 && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawFrame(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawSmallIconRight(g, 2, boxTop + boxHeight - 3);
				drawSmallIconLeft(g, 320, boxTop + boxHeight - 2);
			}
			if (inEquipMenu && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawFrame(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawSmallIconRight(g, 2, boxTop + boxHeight - 3);
				drawSmallIconLeft(g, 320, boxTop + boxHeight - 2);
			}
			if (actionRequested && messageLines != null) {
				int boxHeight = lineHeight * (messageLines.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawFrame(g, 0, boxTop, 320, boxHeight);
				for (int line = 0; line < messageLines.length; line++) {
					int lineX = (320 - font.stringWidth(messageLines[line])) >> 1;
					drawOutlinedString(g, messageLines[line], lineX, boxTop + 5 + line * lineHeight);
				}
				drawSmallIconRight(g, 2, boxTop + boxHeight - 3);
				drawSmallIconLeft(g, 320, boxTop + boxHeight - 2);
			}
			if (inBuyDialog) {
				drawBevel(1, g, 100, 89, 120, 62, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0],
						PaletteConstants.uiColors[4], -1, -1);
				String quantityLabel = Labels.menuText[28];
				String quantityText = String.valueOf(quantity);
				// Each label character is 13 pixels wide. Each digit glyph is 72/12 = 6 pixels
				// wide. A 3-character label with quantity "12" gives 39+12 = 51, so it starts at x
				// = (320-51)/2 = 134.
				int quantityWidth = quantityLabel.length() * 13 + quantityText.length() * (72 / "0123456789/X".length());
				drawText(g, quantityLabel, (320 - quantityWidth) / 2, 93, 11, 2);
				drawNumber(g, getCachedImage(31), quantityText, "0123456789/X",
						(320 - quantityWidth) / 2 + quantityLabel.length() * 13, 94, 72 / "0123456789/X".length(), 9, 0,
						0, quantityText.length());
				String priceText = "";
				// Trade mode 0 shows unit price × quantity × 10. Trade mode 1 shows unit price ×
				// quantity. Category 0 reads consumableData[id][0] and category 1 reads
				// materialPrices[id]. Other values leave the text empty.
				switch (pendingType) {
				case 0:
					switch (pendingParam) {
					case 0:
						priceText = String.valueOf(GameData.consumableData[selectedEntry.id][0] * quantity * 10);
						break;
					case 1:
						priceText = String.valueOf(GameData.materialPrices[selectedEntry.id] * quantity * 10);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (pendingParam) {
					case 0:
						priceText = String.valueOf(GameData.consumableData[selectedEntry.id][0] * quantity);
						break;
					case 1:
						priceText = String.valueOf(GameData.materialPrices[selectedEntry.id] * quantity);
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
				drawNumber(g, getCachedImage(31), priceText, "0123456789/X", (320 - priceWidth) / 2 + 19, 113,
						72 / "0123456789/X".length(), 9, 0, 0, priceText.length());
				g.drawImage(getCachedImage(48), (320 - priceWidth) / 2, 111, 0);
				// blinking arrows while the quantity can still be changed
				if (maxQuantity > 1 && quantity <= maxQuantity) {
					arrowBlink++;
					if (arrowBlink > 128) {
						arrowBlink = 0;
					}
					if (arrowBlink % 6 < 3) {
						drawTile(g, 0, getCachedImage(19), 99, 115, 0, 0, 5, 7);
						drawTile(g, 0, getCachedImage(19), 217, 115, 2, 0, 5, 7);
					} else {
						drawTile(g, 0, getCachedImage(19), 100, 115, 0, 0, 5, 7);
						drawTile(g, 0, getCachedImage(19), 216, 115, 2, 0, 5, 7);
					}
				}
				String ownedLabel = Labels.menuText[27];
				String ownedText = "";
				// In trade mode 0 the owned count is read from consumableList or materialList,
				// depending on category. If several entries share the id, the last one wins. An
				// absent id shows "0". Trade mode 1 uses the traded entry's own count.
				switch (pendingType) {
				case 0:
					switch (pendingParam) {
					case 0:
						if (hasItem(selectedEntry.id, consumableList)) {
							for (int i = 0; i < consumableList.size; i++) {
								Coord entry = (Coord) consumableList.get(i);
								if (entry.id == selectedEntry.id) {
									ownedText = String.valueOf(entry.count);
								}
							}
							break;
						}
						ownedText = String.valueOf(0);
						break;
					case 1:
						if (hasItem(selectedEntry.id, materialList)) {
							for (int i = 0; i < materialList.size; i++) {
								Coord entry = (Coord) materialList.get(i);
								if (entry.id == selectedEntry.id) {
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
					ownedText = String.valueOf(selectedEntry.count);
					break;
				default:
					break;
				}
				int ownedWidth = ownedLabel.length() * 13 + ownedText.length() * (72 / "0123456789/X".length());
				drawText(g, ownedLabel, (320 - ownedWidth) / 2, 133, 11, 2);
				drawNumber(g, getCachedImage(31), ownedText, "0123456789/X",
						(320 - ownedWidth) / 2 + ownedLabel.length() * 13, 134, 72 / "0123456789/X".length(), 9, 0, 0,
						ownedText.length());
				drawSoftKeys(g, true, true);
			}
			if (inSettings) {
				drawTextBox(g);
			}
			if (noticeOpen) {
				drawNotice(g);
			}
			// The effect fills the background and paints over every earlier layer. It stops only
			// after the sprite has finished and effectTimer has passed effectDuration.
			if (effectPlaying) {
				fillScreen(g, 0);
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
		if (messageQueue.isEmpty() && !inItemMenu && !inEquipMenu && pendingAction == 0 && !actionRequested && !inOptions) {
			if (left) {
				drawSmallIconRight(g, 0, 240);
			}
			if (right) {
				drawSmallIconLeft(g, 320, 240);
			}
		}
	}

	public final void paint(Graphics g) {
		// Pre-drawing and pending updates must run before renderFrame, so that the frame reflects
		// them.
		if (panRunning) {
			drawPan(g);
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
		drawFrame(g,0, 0, 320, 240);
		// Config.titleOptions must not be empty, or this division throws. The result is the height of
		// one frame in the strip.
		int h = (96/Config.titleOptions.length);

		drawTile(g,2, getCachedImage(3), 114,10, 0, 0,  91, h);
		g.setColor(0X000000);
		g.drawString("声音:", (320 - g.getFont().stringWidth("声音:")) >> 1 , 120, Graphics.TOP | Graphics.LEFT);
		// soundOn is the flag shown here as sound on/off. The value text is placed directly
		// after the centred label.
		if (soundOn) { 
			g.drawString("开", ((320 - g.getFont().stringWidth("声音:")) >> 1 )+font.stringWidth("声音:"), 120, Graphics.TOP | Graphics.LEFT); 
		} else {
			g.drawString("关", ((320 - g.getFont().stringWidth("声音:")) >> 1 )+font.stringWidth("声音:"), 120, Graphics.TOP | Graphics.LEFT);
		}
	}
	private void handleSoundKeys(){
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
			soundOn = !soundOn;
			if (soundOn) {
				if (currentTrack == -1) {
					currentTrack = 0;
				}
				stopCurrentSound();
				playSound(currentTrack, currentLoops);
			} else {
				stopCurrentSound();
			}
		}
	}
	private void drawQuitConfirm(Graphics g) {
		fillScreen(g,0);
		drawFrame(g,0, 0, 320, 240);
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
		int[] rgb = new int[w * h];
		p.getRGB(rgb, 0, w, 0, 0, w, h);
		try {
			for (int i = 0; i < rgb.length; i++) {
				// A pixel matches when it contains every bit of color, and then becomes exactly
				// color; other pixels keep their value. For example, with color 0xFF000000 every
				// fully opaque pixel turns opaque black, while transparent pixels are left alone.
				if ((rgb[i]&color) == color) {
					rgb[i] = rgb[i]&color;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Alpha is kept (processAlpha is true), so transparent pixels stay transparent.
		anchorImage = Image.createRGBImage(rgb, w, h, true);
		return anchorImage;
	}


    public static boolean initialized;
    public static int enemyCount;
    public static boolean scriptInBattle;
    public static byte levelUpStage;
    public static boolean levelUpDone;
    public static boolean levelUpPending;
    public static GameObject fireEffect;
    public static GameObject turningSprite;
    public static int turnTargetX;
    public static int turnTargetY;
    public static boolean turning;
    public static boolean autoPaging;
    public static boolean battleMode;

    private void drawScene(Graphics g)
    {
        fillScreen(g, 16777215);
        
        // Sprites flagged 64 are removed before sorting, so they are neither sorted nor drawn this
        // frame.
        for (int i = 0; i < spriteCount; i++)
        {
            GameObject sp;
            if ((sp = sprites[i]).hasFlag(64))
            {
            	 removeSprite(sp.index);
            }
        }

        sortSprites(visibleSprites, visibleCount);
        
      
        // In camera mode 7 the camera stays put while messageQueue holds entries.
        if (mapIndex == 7)
        { 
            if (messageQueue.isEmpty()) {
            		updateCamera(false);
                }
        }
        else
        {
        	updateCamera(false);
        }
     
        drawMap(g);
       

        if (!battleMode)
        {
            if (!flying)
            {
                for (int i = 0; i < visibleCount; i++)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].render(g);
                    }
                    else
                    {
                    	debugLog(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }
            else
            {
                for (int i = 0; i < visibleCount; i++)
                {
                    if (visibleSprites[i].type != 6)
                    {
                        if (visibleSprites[i].frames != null)
                        {
                            visibleSprites[i].render(g);
                        }
                        else
                        {
                        	debugLog(visibleSprites[i].type + "精灵图片为空");
                        }
                    }
                }
            }

            // The drag step runs after the normal sprites are painted and before the type 6 ones.
            // Dragging ends once moveSpriteStep4 returns true.
            if (turning && turningSprite != null && moveSpriteStep4(turningSprite, turnTargetX, turnTargetY))
            {
                turning = false;
            }

            // while flying, type 6 sprites are drawn last so they stay on top
            if (flying)
            {
                for (int i = 0; i < visibleCount; i++)
                {
                    if (visibleSprites[i].type == 6)
                    {
                        if (visibleSprites[i].frames != null)
                        {
                            visibleSprites[i].render(g);
                        }
                        else
                        {
                        	debugLog(visibleSprites[i].type + "精灵图片为空");
                        }
                    }
                }
            }
        }
        else
        {
            // In battle mode sprites are painted in passes by type: 34, 33, 13, 32 and 35, then
            // 36. Later types draw over earlier ones whatever the sort order, and other types are
            // not painted at all.
            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 34)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].render(g);
                    }
                    else
                    {
                    	debugLog(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 33)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].render(g);
                    }
                    else
                    {
                    	debugLog(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 13)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].render(g);
                    }
                    else
                    {
                    	debugLog(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 32 || visibleSprites[i].type == 35)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].render(g);
                    }
                    else
                    {
                    	debugLog(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            for (int i = 0; i < visibleCount; i++)
            {
                if (visibleSprites[i].type == 36)
                {
                    if (visibleSprites[i].frames != null)
                    {
                        visibleSprites[i].render(g);
                    }
                    else
                    {
                    	debugLog(visibleSprites[i].type + "精灵图片为空");
                    }
                }
            }

            // Icons drawn with frame 1 are hits not yet taken, and a hitCount outside 0–3 draws no
            // icons. The icons are 18 px wide on a 16 px step, so they overlap by 2 px.
            if (player != null)
            {

                // three icons, one frame per hit taken
                switch (player.hp)
                {
                    case 0:
                        drawTile(g, 1, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawTile(g, 1, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawTile(g, 1, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                    case 1:
                        drawTile(g, 0, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawTile(g, 1, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawTile(g, 1, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                    case 2:
                        drawTile(g, 0, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawTile(g, 0, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawTile(g, 1, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                    case 3:
                        drawTile(g, 0, getCachedImage(11), 0, 10, 0, 0, 18, 17);
                        drawTile(g, 0, getCachedImage(11), 16, 10, 0, 0, 18, 17);
                        drawTile(g, 0, getCachedImage(11), 32, 10, 0, 0, 18, 17);
                        break;
                }
            }
        }

        // The displayed gold counts up by one per frame until it reaches goldTarget, and it never
        // counts down.
        if (gold < goldTarget) {
            gold++;
        }

        if (statusBar.finished)
        {
            statusBar.setAction(0, true);
        }

        // The icon and the digits shift left 10 px per digit so the number stays right-aligned to
        // 320. For 1234 gold the digits start at x 280 and the icon at 252.
        statusBar.draw(g, 292 - String.valueOf(gold).length() * 100 / 10, 20, false, false, false);
        statusBar.advanceFrame();
        drawNumber(g, getCachedImage(62),
                String.valueOf(gold), "0123456789", 320 - String.valueOf(gold).length() * 100 / 10, 14, 10, 11, 0, 0, String.valueOf(gold).length());

        for (int i = 0; i < visibleCount; i++)
        {
            if (visibleSprites[i].frames != null)
            {
                if (!visibleSprites[i].hasFlag(80))
                {
                    int j = visibleSprites[i].posX - cameraX;
                    int k = visibleSprites[i].posY - cameraY;

                    // Overlays and captions are skipped in detail mode 24 and for sprites flagged
                    // 80.
                    if (detailMode != 24)
                    {
                        if (visibleSprites[i].effect != null && !visibleSprites[i].effect.hasFlag(16))
                        {
                            visibleSprites[i].effect.advanceFrame();
                            visibleSprites[i].effect.draw(g, j, k - 45, false, false, false);
                        }

                        if (visibleSprites[i].label != null)
                        {
                            // Captions are centred on the 320 px width. The panel is 10 px wider
                            // on each side and 10 px taller than a line.
                            drawFrame(g, (320 - font.stringWidth(visibleSprites[i].label)) / 2 - 10, 0, font.stringWidth(visibleSprites[i].label) + 20, lineHeight + 10);
                            drawOutlinedString(g, visibleSprites[i].label, (320 - font.stringWidth(visibleSprites[i].label)) / 2, 5);
                        }
                    }
                }
                else
                {
                	debugLog(visibleSprites[i].type + "精灵图片为空");
                }
            }
        }

        if (!autoPaging && !barsVisible && detailMode == 10)
        {
            if (mapIndex != 2 && mapIndex != 7)
            {
                drawBigIconLeft(g, 320, 240);
                drawBigIconRight(g, 0, 240);
                g.drawImage(getCachedImage(6), 71,221, 0);
            }
            else
            {
                drawBigIconLeft(g, 320, 240);
            }
        }
        
        // The cursor marker appears only when no paging, banner, dialog, pause, animation, drag or
        // busy state is active and a cursor is set; -1 on either axis means none.
        if (!autoPaging && !bannerOpen && !dialogActive && !barsVisible && !animating && !turning && !busy && cursorX != -1 && cursorY != -1 )
        {
        		if (cursorX > cameraX && cursorX < cameraX + 320 && cursorY > cameraY && cursorY < cameraY + 240)
                {
                    int anim = getDirection(cursorX, cursorY, player);
                    if (dialogPanel.getAction() != anim) {
                        dialogPanel.setAction(anim, true);
                    }

                    // Within 50 px of the player on both axes the marker is not drawn, but its
                    // animation still advances.
                    if (Math.abs(player.posY - cursorY) < 50 && Math.abs(player.posX - cursorX) < 50) {
                    }else{
                    	dialogPanel.draw(g, cursorX - cameraX, cursorY - cameraY, false, false, false);
                    }
                    dialogPanel.advanceFrame();

                }else{
                    // cursor is off screen: pin the marker to the screen edge facing it
                    int cursorPt_x = 0;
                    int cursorPt_y = 0;

                    // This is the centre of the 320x240 view in world coordinates; the edge marker
                    // is aimed from here toward the cursor.
                    int centreX = Math.abs(cameraX + 160);
                    int centreY = Math.abs(cameraY + 120);

                    int anim = getDirection(cursorX, cursorY, player);

                    if (dialogPanel.getAction() != anim) {
                        dialogPanel.setAction(anim, true);
                    }

                    anim = directionToPoint(cursorX, cursorY, centreX, centreY);
                    switch (anim)
                    {
                        case 0:

                            // When the cursor is at the same x as the centre, the offset stays 0
                            // and the marker is drawn mid-edge.
                            if (cursorX - centreX != 0) {
                                // Along the top edge the offset is the horizontal distance scaled
                                // to a 120 px half-height. A cursor 200 px right of and 300 px
                                // above the centre gives 200*120/300 = 80, so the marker is drawn
                                // at x 240. The clamp keeps it within the 320 px width.
                                cursorPt_x = (cursorX - centreX) * 120 / (centreY - cursorY);
                            }
                            if (cursorPt_x < -160) {
                                cursorPt_x = -160;
                            }

                            if (cursorPt_x > 160) {
                                cursorPt_x = 160;
                            }
               				
                            dialogPanel.draw(g, 160 + cursorPt_x, 15, false, false, false);
                            break;

                        case 1:

                            if (cursorX - centreX != 0) {
                                cursorPt_x = -((cursorX - centreX) * 120) / (centreY - cursorY);
                            }
                            if (cursorPt_x < -160) {
                                cursorPt_x = -160;
                            }

                            if (cursorPt_x > 160) {
                                cursorPt_x = 160;
                            }

                            dialogPanel.draw(g, 160 + cursorPt_x, 225, false, false, false);
                            break;

                        case 2:

                            if (cursorX - centreX != 0) {
                                // For the side edges the vertical offset is scaled to a 160 px
                                // half-width and clamped to ±120. It is subtracted from 120
                                // because screen y grows downward.
                                cursorPt_y = -((centreY - cursorY) * 160) / (cursorX - centreX);
                            }

                            if (cursorPt_y > 120) {
                                cursorPt_y = 120;
                            }

                            if (cursorPt_y < -120) {
                                cursorPt_y = -120;
                            }

                            dialogPanel.draw(g, 15, 120 - cursorPt_y, false, false, false);
                            break;

                        case 3:

                            if (cursorX - centreX != 0) {
                                cursorPt_y = (160 * (centreY - cursorY)) / (cursorX - centreX);
                            }

                            if (cursorPt_y > 120) {
                                cursorPt_y = 120;
                            }

                            if (cursorPt_y < -120) {
                                cursorPt_y = -120;
                            }

                            dialogPanel.draw(g, 305, 120 - cursorPt_y, false, false, false);
                            break;

                        default:

                            break;
                    }

                    dialogPanel.advanceFrame();

                }
            }

        // The footer item floats 100 px above the player. It hides itself by setting flag 16 once
        // animation 9 or 10 finishes.
        if (promptSprite != null && !promptSprite.hasFlag(16))
        {
            int i = player.posX - cameraX;
            int j = player.posY - cameraY;
            promptSprite.draw(g, i, j - 100, false, false, false);
            promptSprite.advanceFrame();
            if ((promptSprite.getAction() == 9 || promptSprite.getAction() == 10) && promptSprite.finished)
            {
                promptSprite.setFlag(16, true);
            }
        }

        for (int i = 0; i < particles.size; i++)
        {
            Particle particle = (Particle) particles.get(i);
            // Particles rise by their speed each frame and are dropped once they pass above minY.
            particle.y -= particle.speed;
            if (particle.y < particle.minY)
            {
            	particles.removeAt(i);
            	i--;
            }
        }

        // Drawing is a second pass, so only particles that survived this frame's update are drawn.
        for (int i = 0; i < particles.size; i++)
        {
            Particle particle = (Particle) particles.get(i);
            g.drawImage(getCachedImage(61), particle.x, particle.y, 0);
        }

        // Letterbox bars of barHeight cover the top and bottom. The fire effect is drawn after
        // them, so it shows over the bars.
        g.setColor(0);
        g.fillRect(0, 0, 320, barHeight);
        g.fillRect(0, 240 - barHeight, 320, barHeight);

        if (fireEffect != null)
        {
            fireEffect.draw(g, fireEffect.posX - cameraX, fireEffect.posY - cameraY, false, false, false);
            fireEffect.advanceFrame();
            // Animations 0–3 are the first phase; when one ends, the effect switches to the
            // animation 4 higher. When that one ends, the effect is removed and the field is
            // cleared.
            if (fireEffect.getAction() < 4)
            {
                if (fireEffect.finished)
                {
                    fireEffect.setAction(fireEffect.getAction() + 4, true);
                }
            }
            else
            {
                if (fireEffect.finished)
                {
                    removeItem(8, 1);
                    unloadAnimationImages(fireEffect.type);
                    fireEffect = null;
                }
            }
        }
    }
    
    private static int calcHeroExp()
    {
        int totalExp = 0;
        for (int i = 0; i < enemyCount; i++)
        {
            // Each enemy's formula value is scaled down by 20 percentage points per level the hero
            // is above it. A value of 20 against a hero two levels higher gives 20*60/100 = 12.
            // Five or more levels above makes the share zero or negative.
            totalExp += computeStat(String.valueOf(enemyLevels[i]), 8, "lv*2+10") * (100 - (playerStats.level - enemyLevels[i]) * 20) / 100;
            // The floor applies to the running total after each enemy, so a negative share can
            // pull the total down but never below 1. With enemyCount 0 the result is 0.
            if (totalExp <= 0)
            {
                totalExp = 1;
            }
        }

        return totalExp;
    }
    
    private static int calcPartyExp()
    {
        int totalExp = 0;
        for (int i = 0; i < enemyCount; i++)
        {
            totalExp += computeStat(String.valueOf(enemyLevels[i]), 8, "lv*2+10") * (100 - (getLeader().level - enemyLevels[i]) * 20) / 100;
            if (totalExp <= 0)
            {
                totalExp = 1;
            }
        }

        // Equipment stat 7 adds a percentage bonus on top, so 40 exp with a stat of 25 gives 40 +
        // 10 = 50. There is no null check here, so an active member must exist before this is
        // called.
        return totalExp + totalExp * getPetBonus(getLeader(), 7) / 100;
    }
    
  
    /**
     * Returns the first active hero in partyPets, or null when none is active.
     */
    public static Hero getLeader()
    {
        for (int i = 0; i < partyPets.size; i++)
        {
        	Hero d;
            if ((d = (Hero) partyPets.get(i)).deployed)
            {
                return d;
            }
        }

        return null;
    }

    /**
     * Only the first equipped item whose column 6 matches modifierType counts. A null member or no
     * match gives 0.
     */
    public static int getPetBonus(Hero member, int modifierType)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][6] == modifierType)
                {
                    return computeStat(item, 7, GameData.effectFormulas[modifierType]);
                }
            }
        }

        return 0;
    }

    /**
     * Returns 11 when the member has an item whose column 16 is 5 and column 6 is 11, otherwise
     * -1. The other findSlot methods follow the same rule for their own number.
     */
    public static int getStunType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 11)
                {
                    return 11;
                }
            }
        }

        return -1;
    }

    public static int getPierceType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 12)
                {
                    return 12;
                }
            }
        }

        return -1;
    }

    public static int getPoisonType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 13)
                {
                    return 13;
                }
            }
        }

        return -1;
    }

    public static int getWeakType(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 10)
                {
                    return 10;
                }
            }
        }

        return -1;
    }

    /**
     * Uses the same match as getWeakType but returns the first matching item, or null.
     */
    public static Attribute getWeakGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 10)
                {
                    return item;
                }
            }
        }

        return null;
    }

    public static Attribute getPoisonGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 13)
                {
                    return item;
                }
            }
        }

        return null;
    }

    public static Attribute getPierceGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 12)
                {
                    return item;
                }
            }
        }

        return null;
    }

    public static Attribute getStunGear(Hero member)
    {
        if (member != null)
        {
            for (int i = 0; i < member.skills.size; i++)
            {
                Attribute item = (Attribute) member.skills.get(i);
                if (GameData.skillTable[item.typeId][16] == 5 && GameData.skillTable[item.typeId][6] == 11)
                {
                    return item;
                }
            }
        }

        return null;
    }

    private static void checkLevelUps()
    {
        // The flags are rebuilt on every call, so the stage 2 panel lists only those who levelled
        // in this battle.
        levelUpFlags = new boolean[3];
        if (playerStats != null)
        {
            if (playerStats.hp > 0 && playerStats.level < 99)
            {
                playerStats.exp += calcHeroExp();
            }
            // Exp left over after each level carries into the next, so one battle can give several
            // levels. The loop only ends while expToNext stays positive.
            while (playerStats.exp >= playerStats.expToNext)
            {
                playerStats.exp = playerStats.exp - playerStats.expToNext;
                upgradeLevel(0, 1);
                levelUpPending = true;
                levelUpFlags[0] = true;
            }
        }

        if (getLeader() != null)
        {
            // The active party member gains exp below level 99 whatever its hp, while the hero
            // also has to be alive.
            if (getLeader().level < 99)
            {
                getLeader().exp = (getLeader().exp + calcPartyExp());
            }

            while (getLeader().exp >= getLeader().expToNext)
            {
                getLeader().exp = getLeader().exp - getLeader().expToNext;
                upgradeLevel(1, 1);
                levelUpPending = true;
                levelUpFlags[1] = true;
            }
        }

        if (findSelectedEntry() != null)
        {
            if (findSelectedEntry().level < 10)
            {
                findSelectedEntry().exp += enemyCount;
            }

            // The companion gains one exp per enemy, stops gaining at level 10, and levels at most
            // once per call.
            if (findSelectedEntry().exp >= findSelectedEntry().expToNext)
            {
                findSelectedEntry().exp = findSelectedEntry().exp - findSelectedEntry().expToNext;
                upgradeLevel(2, 1);
                levelUpPending = true;
                levelUpFlags[2] = true;
            }
        }

        levelUpStage = 0;
        levelUpDone = true;
    }

    private static void updateLevelUp()
    {
        // A press moves stage 0 to stage 2 when a level-up is pending and otherwise closes the
        // panel; stage 2 always closes it.
        if (isKeyPressed(0xB0))
        {
            switch (levelUpStage)
            {
                case 0:
                    if (levelUpPending)
                    {
                        levelUpStage = 2;
                        levelUpPending = false;
                        break;
                    }
                    scriptInBattle = false;
                    levelUpDone = false;
                // Stage 0 without a pending level-up falls through to here after closing the
                // panel.
                default:
                    break;
                case 2:
                    scriptInBattle = false;
                    levelUpDone = false;
                    break;
            }

            // Clearing the keys makes one press advance exactly one stage.
            resetKeys();
        }
    }

    /**
     * Rows are 30 px apart, starting 5 px right and 23 px below the given corner. Stage 0 lists
     * the exp gains and stage 2 the new levels.
     */
    private static void drawLevelUpPanel(Graphics g, int x, int y)
    {
        g.setColor(0x333333);
        x += 5;
        y += 23;

        switch (levelUpStage)
        {
            case 0:
                if (playerStats != null && playerStats.hp > 0)
                {
                    if (playerStats.level < 99)
                    {
                        drawOutlinedString(g, new StringBuffer().append(playerStats.name).append("：+").append(calcHeroExp()).append("经验").toString(), x, y + 0);
                    }
                    else
                    {
                        drawOutlinedString(g, new StringBuffer().append(playerStats.name).append("已到达最大等级").toString(), x, y + 0);
                    }
                }

                if (getLeader() != null)
                {
                    if (getLeader().level < 99)
                    {
                        drawOutlinedString(g, new StringBuffer().append(Labels.petNames[getLeader().typeId]).append("：+").append(calcPartyExp()).append("经验").toString(), x, y + 30);
                    }
                    else
                    {
                        drawOutlinedString(g, new StringBuffer().append(Labels.petNames[getLeader().typeId]).append("已到达最大等级").toString(), x, y + 30);
                    }
                }

                if (findSelectedEntry() != null)
                {
                    if (findSelectedEntry().level < 10)
                    {
                        drawOutlinedString(g, new StringBuffer().append(Labels.mountNames[findSelectedEntry().id]).append("：+").append(enemyCount).append("经验").toString(), x, y + 60);
                        break;
                    }
                    drawOutlinedString(g, new StringBuffer().append(Labels.mountNames[findSelectedEntry().id]).append("已到达最大等级").toString(), x, y + 60);
                }
                break;

            case 2:
                if (playerStats != null && playerStats.hp > 0 && levelUpFlags[0])
                {
                    drawOutlinedString(g, new StringBuffer().append(playerStats.name).append("升级到").append(playerStats.level).toString(), x, y + 0);
                }

                if (getLeader() != null && levelUpFlags[1])
                {
                    drawOutlinedString(g, new StringBuffer().append(Labels.petNames[getLeader().typeId]).append("升级到").append(getLeader().level).toString(), x, y + 30);
                }

                if (findSelectedEntry() != null && levelUpFlags[2])
                {
                    drawOutlinedString(g, new StringBuffer().append(Labels.mountNames[findSelectedEntry().id]).append("升级到").append(findSelectedEntry().level).toString(), x, y + 60);
                }
                break;
        }
    }

	public static byte frameTick;
	public static byte lastType;
	public static int mainMenuCursor;
	public static int menuIndexB;
	public static int popupRow;
	public static byte filterKind;
	public static Sprite petSprite;
	public static byte tabIndex;
	public static byte cursorIndex;
	public static int freeIndex;
	public static int pendingSpawns;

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
				sprites[freeIndex].resetAll();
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
		// Switches control to the type-6 sprite: playerForm sprites are hidden with flags 8
		// and 16, and lastType remembers their type. inShop is cleared afterwards, so the switch
		// runs once per request.
		if (flying && inShop) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == playerForm) {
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
		// Reverse switch: the playerForm sprite takes over from the type-6 sprite, which is
		// then hidden.
		if (inShop && !flying) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == playerForm) {
					if (sprites[i].type == playerForm) {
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
					if (sprites[i].type == playerForm) {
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
		// type is 4, then hands control to the playerForm sprite.
		if (busy) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == player.type) {
					sprites[i].setFlag(8, true);
					sprites[i].setFlag(16, true);
					if (sprites[i].type != 4) {
						unloadAnimationImages(sprites[i].type);
					}
				}
			}
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].type == playerForm) {
					if (sprites[i].type == playerForm) {
						sprites[i].setFlag(8, false);
						sprites[i].setFlag(16, false);
						// This copy reads the outgoing player, so it must run before player is
						// reassigned below.
						sprites[i].copyStateFrom(player);
						sprites[i].setAction(player.getAction(), true);
					}
					if (sprites[i].type == playerForm) {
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
				if (mapIndex == 2 || mapIndex == 7) {
					showInfo(Config.messages[20]);
				} else {
					mainMenuCursor = 0;
					setState((byte) 15, 4);
				}
				return;
			}
			if (isKeyPressed(65536)) {
				if (currentTip == null || mapIndex == 2 || mapIndex == 7) {
					return;
				}
				showMessage("任务提示", currentTip, 0);
				return;
			}
			// A live fireEffect blocks a new one, so only one exists at a time.
			if (!isKeyPressed(4096) || fireEffect != null) {
				return;
			}
			if (mapIndex != 2 && mapIndex != 7) {
				if (!flying || inShop) {
					showInfo("按9键骑上飞龙时使用火龙果");
				} else if (hasItem(8, consumableList)) {
					// hasItem only shows an entry exists. The count check still gives the shortage
					// message when the count is 0.
					for (int i = 0; i < consumableList.size; i++) {
						Coord tmpSlot = (Coord) consumableList.get(i);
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
		resetKeys();
	}

	private static void enableDialog() {
		dialogOpen = true;
	}

	private static void disableDialog() {
		dialogOpen = false;
	}

	private void drawSaveDialog(Graphics g) {
		drawFrame(g, 0, bannerBoxTop, 320, bannerBoxHeight);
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
	 * and the state stays. Case 4 resets catalogCursor even when locked.
	 */
	private void handleMenuChoice(int choice) {//菜单选择后跳转
		switch (choice) {
		case 0:
			popupRow = 0;
			filterKind = 0;
			setState((byte) 16, 4);
			break;
		case 1:
			heroCursor = 0;
			if (eventValues[0] >= 4) {
				if (partyPets.isEmpty()) {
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
				if (mountList.isEmpty()) {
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
			bagCursor = 0;
			refreshItemList();
			setState((byte) 20, 4);
			break;
		case 4:
			catalogCursor = 0;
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
	 * filteredEquipment is cleared first so a rebuild never duplicates. Equipped items are never listed. With
	 * mapType 16 only items whose itemInfo column 0 equals filterKind are kept.
	 */
	private static void refreshItemList() {
		filteredEquipment.clear();//清空filteredEquipment
		if (mapType == 16) {
			for (int j = 0; j < bag.size; j++) {
				Actor slot = (Actor) bag.get(j);
				if (GameData.equipTable[slot.itemId][0] == filterKind && !slot.equipped) {
					filteredEquipment.add(slot);//将筛选出的物品添加到filteredEquipment列表
				}
			}
		} else {
			for (int k = 0; k < bag.size; k++) {
				Actor slot = (Actor) bag.get(k);
				if (!slot.equipped) {
					filteredEquipment.add(slot);//将筛选出的物品添加到filteredEquipment列表
				}
			}
		}
	}

	/**
	 * cursorIndex must be a valid index into mountList. detailMode 24 uses mountInfo column 1 with
	 * action 0; otherwise column 0 with action 1.
	 */
	public static void refreshPetList() {
		for (int i = 0; i < mountList.size; i++) {
			mountList.get(i);
		}
		if (detailMode == 24) {
			petSprite = createSprite(
					GameData.mountInfo[((ItemSlot) mountList.get(cursorIndex)).id][1], 0, false);
		} else {
			petSprite = createSprite(
					GameData.mountInfo[((ItemSlot) mountList.get(cursorIndex)).id][0], 1, false);
		}
	}

	private static void drawMainMenu(Graphics g) {
		drawBevel(1, g, 107, 36, 106, 168, uiColors[0], uiColors[0],
				uiColors[1], -1, -1);
		drawBevel(0, g, 112, 40, 96, 160, uiColors[2], uiColors[2],
				uiColors[2], -1, -1);
		drawBevel(0, g, 117, 44, 86, 152, uiColors[5], uiColors[3],
				uiColors[4], -1, -1);
		for (int i = 0; i < Labels.mainMenu.length; i++)

		{
			if (mainMenuCursor == i) {
				drawBevel(1, g, 123, 53 + i * 29, 74, 20, uiColors[3],
						uiColors[3], uiColors[9], uiColors[6], uiColors[7]);
				// Centring assumes 15 px per character plus 2. Example: 4 characters give x = 132.
				// The selected row sits one pixel lower.
				drawText(g, Labels.mainMenu[i], 2 + (320 - 15 * Labels.mainMenu[i]
						.length()) / 2, 57 + i * 29, 11, 0);
			} else {
				drawBevel(1, g, 123, 52 + i * 29, 74, 20, uiColors[3],
						uiColors[3], uiColors[8], uiColors[6], uiColors[7]);
				drawText(g, Labels.mainMenu[i], 2 + (320 - 15 * Labels.mainMenu[i]
						.length()) / 2, 56 + i * 29, 11, 0);
			}
			drawIcon(g, 183, 53 + mainMenuCursor * 29 + 13);
		}
	}

	private static void drawSubMenu(Graphics g) {
		drawBevel(1, g, 107, 36, 106, 168, uiColors[0], uiColors[0],
				uiColors[1], -1, -1);
		drawBevel(0, g, 112, 40, 96, 160, uiColors[2], uiColors[2],
				uiColors[2], -1, -1);
		drawBevel(0, g, 117, 44, 86, 152, uiColors[5], uiColors[3],
				uiColors[4], -1, -1);
		for (int i = 0; i < Labels.subMenu.length; i++)

		{
			if (menuIndexB == i) {
				drawBevel(1, g, 123, 53 + i * 29, 74, 20, uiColors[3],
						uiColors[3], uiColors[9], uiColors[6], uiColors[7]);
				drawText(g, Labels.subMenu[i], 2 + (320 - 15 * Labels.subMenu[i]
						.length()) / 2, 57 + i * 29, 11, 0);
			} else {
				drawBevel(1, g, 123, 52 + i * 29, 74, 20, uiColors[3],
						uiColors[3], uiColors[8], uiColors[6], uiColors[7]);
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
	 * spacingStyle sets the glyph advance: 15, 25 or 13. Any other value gives 0 and stacks every glyph.
	 * Each glyph is drawn twice, one pixel apart, and a missing glyph is logged and skipped.
	 */
	public static void drawText(Graphics g, String text, int x, int y,
			int colorId, int spacingStyle) {
		int advance = 0;
		switch (spacingStyle) {
		case 0:
			advance = 15;
			break;
		case 1:
			advance = 25;
			break;
		case 2:
			advance = 13;
			break;
		default:
			break;
		}
		for (int i = 0; i < text.length(); i++)

			try {
				GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
						12, x + 1 + i * advance, y, colorId);
				GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
						12, x + i * advance, y, colorId);
			} catch (Exception e) {
				e.printStackTrace();
				debugLog("字库中找不到：" + text.substring(i, i + 1));
			}
	}

	/**
	 * Lays text out downwards, with "0" and "A" drawn 3 px further right.
	 */
	private static void drawTextVertical(Graphics g, String text, int x, int y, int colorId,
			int spacingStyle) {
		int advance = 0;
		switch (spacingStyle) {
		case 0:
			advance = 15;
			break;
		case 1:
			advance = 25;
			break;
		case 2:
			advance = 13;
			break;
		default:
			break;
		}
		for (int i = 0; i < text.length(); i++)

			try {
				if (text.substring(i, i + 1).equals("0")) {
					GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
							12, x + 3, y + 1 + i * advance, colorId);
					GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
							12, x + 3, y + i * advance, colorId);
				} else if (text.substring(i, i + 1).equals("A")) {
					GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
							12, x + 3, y + 1 + i * advance, colorId);
					GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
							12, x + 3, y + i * advance, colorId);
				} else {
					GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
							12, x, y + 1 + i * advance, colorId);
					GlyphRenderer.drawGlyph(getGlyph(text.substring(i, i + 1)), g,
							12, x, y + i * advance, colorId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				debugLog("字库中找不到：" + text.substring(i, i + 1));
			}
	}

	/**
	 * Up from 0 wraps to the last entry and down wraps by modulo. mainMenuCount must be above 0, or
	 * the modulo throws ArithmeticException.
	 */
	private void handleMainMenuKeys() {//大菜单
		if (isKeyPressed(260)) {
			mainMenuCursor--;
			if (mainMenuCursor < 0) {
				mainMenuCursor = mainMenuCount - 1;
			}
		} else if (isKeyPressed(2056)) {
			mainMenuCursor = (byte) (++mainMenuCursor % mainMenuCount);
		} else if (isKeyPressed(176)) {
			handleMenuChoice(mainMenuCursor);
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
				sprite.groundY = sprite.posY;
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
				sprite.groundY = sprite.posY;
			}
			break;
		case 2:
			if (sprite.posY > y) {
				sprite.posY -= 4;
				if (sprite.posY < y) {
					sprite.posY = y;
					sprite.groundY = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 4;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.groundY = sprite.posY;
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
					sprite.groundY = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 4;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.groundY = sprite.posY;
				}
			}
			if (sprite.posX > x) {
				sprite.posX = x;
			}
			break;
		}
		if (sprite.posX == x && sprite.posY == y) {
			sprite.groundY = sprite.posY;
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
				sprite.groundY = sprite.posY;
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
				sprite.groundY = sprite.posY;
			}
			break;
		case 2:
			if (sprite.posY > y) {
				sprite.posY -= 2;
				if (sprite.posY < y) {
					sprite.posY = y;
					sprite.groundY = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 2;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.groundY = sprite.posY;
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
					sprite.groundY = sprite.posY;
				}
			} else if (sprite.posY < y) {
				sprite.posY += 2;
				if (sprite.posY > y) {
					sprite.posY = y;
					sprite.groundY = sprite.posY;
				}
			}
			if (sprite.posX > x) {
				sprite.posX = x;
			}
			break;
		}
		if (sprite.posX == x && sprite.posY == y) {
			sprite.groundY = sprite.posY;
			if (sprite.type == 32) {
				sprite.setAction(0, true);
			} else {
				sprite.setAction(sprite.getAction() - 4, true);
			}
			return true;
		}
		return false;
	}

    /**
    * Screen and shop state lives in static fields, so every GameCanvas instance reads and writes the
    * same values.
    */
    public static boolean submenuOpen;

    // Dominant direction of (x, y) seen from the sprite: 0 up, 1 down, 2 left, 3 right.
    public static int getDirection(int x, int y, GameObject target) {
        int dir = -1;
        // The four tests use >= and <=, so every point falls into some branch and -1 is never
        // returned. A tie in |dy| and |dx| goes to the horizontal direction. For example, with the
        // target at (10,10), the point (13,15) gives 1 because dy 5 > dx 3, while (15,15) gives 3.
        // The target's own position also gives 3.
        if (y >= target.posY && x >= target.posX) {
            if (y - target.posY > x - target.posX) dir = 1; else dir = 3;
        } else if (y <= target.posY && x <= target.posX) {
            if (target.posY - y > target.posX - x) dir = 0; else dir = 2;
        } else if (y <= target.posY && x >= target.posX) {
            if (target.posY - y > x - target.posX) dir = 0; else dir = 3;
        } else if (y >= target.posY && x <= target.posX) {
            if (y - target.posY > target.posX - x) dir = 1; else dir = 2;
        }
        return dir;
    }

    // Dominant direction of (x, y) seen from (targetX, targetY): 0 up, 1 down, 2 left, 3 right.
    public static int directionToPoint(int x, int y, int targetX, int targetY) {
        int dir = -1;
        // Same rules as directionToSprite: ties resolve horizontally, and the point equal to the
        // target yields 3.
        if (y >= targetY && x >= targetX) {
            if (y - targetY > x - targetX) dir = 1; else dir = 3;
        } else if (y <= targetY && x <= targetX) {
            if (targetY - y > targetX - x) dir = 0; else dir = 2;
        } else if (y <= targetY && x >= targetX) {
            if (targetY - y > x - targetX) dir = 0; else dir = 3;
        } else if (y >= targetY && x <= targetX) {
            if (y - targetY > targetX - x) dir = 1; else dir = 2;
        }
        return dir;
    }

    /**
     * Draws the status panel: level, two named slots, exp/hp/mp bars, attack, defense and gold.
     * When submenuOpen is set it also draws a two-row popup beside the row picked by filterKind.
     */
    private static void drawCharacterScreen(Graphics g) {
        drawBevel(1, g, 72, 16, 176, 208, uiColors[0], uiColors[0], uiColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, uiColors[2], uiColors[2], uiColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, uiColors[5], uiColors[3], uiColors[4], -1, -1);
        drawBevel(1, g, 88, 32, 73, 73, uiColors[1], uiColors[1], uiColors[5], -1, -1);
        drawBevel(5, g, 89, 33, 71, 71, uiColors[2], uiColors[2], uiColors[5], -1, -1);
        drawBevel(3, g, 88, 113, 144, 79, uiColors[3], uiColors[3], uiColors[8], uiColors[5], uiColors[5]);
        drawBevel(2, g, 88, 113, 143, 20, -1, -1, uiColors[9], uiColors[6], uiColors[7]);
        drawBevel(2, g, 171, 38, 60, 14, uiColors[6], uiColors[5], uiColors[9], -1, -1);
        g.drawImage(getCachedImage(1), 88, 32, 0);
        drawText(g, Labels.menuText[0], 185, 40, 11, 1);
        drawText(g, Labels.menuText[1], 175, 57, 11, 2);
        // The digit strip holds the 12 glyphs of "0123456789/X" across 72 px, so each glyph is 72
        // / 12 = 6 px wide. Only characters from that set can be drawn.
        drawNumber(g, getCachedImage(31), String.valueOf(playerStats.level), "0123456789/X", 209, 59, 72 / "0123456789/X".length(), 9, 0, 0, String.valueOf(playerStats.level).length());
        switch (filterKind) {
        case 0:
            // filterKind 0 highlights the upper row at y 70; filterKind 1 highlights the lower row
            // at y 87.
            drawBevel(2, g, 171, 70, 60, 14, uiColors[6], uiColors[5], uiColors[8], -1, -1);
            drawTile(g, 0, getCachedImage(22), 171, 70, 0, 0, 16, 15);
            // Names of length 2 or 3 get different last arguments to drawText. Names of any other
            // length are not drawn at all.
            if (wornWeapon != null) switch (Labels.equipmentNames[wornWeapon.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[wornWeapon.itemId], 190, 72, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[wornWeapon.itemId], 190, 72, 11, 2);
                break;
            default:
                break;
            }
            drawBevel(2, g, 171, 87, 60, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
            drawTile(g, 1, getCachedImage(22), 171, 87, 0, 0, 16, 15);
            if (wornArmour != null) switch (Labels.equipmentNames[wornArmour.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[wornArmour.itemId], 190, 89, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[wornArmour.itemId], 190, 89, 11, 2);
                break;
            default:
                break;
            }
            break;
        case 1:
            drawBevel(2, g, 171, 70, 60, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
            drawTile(g, 0, getCachedImage(22), 171, 70, 0, 0, 16, 15);
            if (wornWeapon != null) switch (Labels.equipmentNames[wornWeapon.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[wornWeapon.itemId], 190, 72, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[wornWeapon.itemId], 190, 72, 11, 2);
                break;
            default:
                break;
            }
            drawBevel(2, g, 171, 87, 60, 14, uiColors[6], uiColors[5], uiColors[8], -1, -1);
            drawTile(g, 1, getCachedImage(22), 171, 87, 0, 0, 16, 15);
            if (wornArmour != null) switch (Labels.equipmentNames[wornArmour.itemId].length()) {
            case 2:
                drawText(g, Labels.equipmentNames[wornArmour.itemId], 190, 89, 11, 1);
                break;
            case 3:
                drawText(g, Labels.equipmentNames[wornArmour.itemId], 190, 89, 11, 2);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        drawText(g, Labels.menuText[2], 89, 120, 11, 2);
        drawText(g, Labels.menuText[3], 88, 148, 11, 2);
        drawText(g, Labels.menuText[4], 88, 172, 11, 2);
        drawText(g, Labels.menuText[5], 182, 148, 11, 2);
        String life = String.valueOf(playerStats.getAttack());
        // This centres the number in a 24 px field: 207 + (24 - len * 6) / 2. For "150" that is
        // 207 + 3 = 210. Strings longer than four digits start left of 207.
        drawNumber(g, getCachedImage(31), life, "0123456789/X", 207 + (24 - life.length() * (72 / "0123456789/X".length())) / 2, 151, 72 / "0123456789/X".length(), 9, 0, 0, life.length());
        String mana = String.valueOf(playerStats.getDefense());
        drawNumber(g, getCachedImage(31), mana, "0123456789/X", 207 + (24 - mana.length() * (72 / "0123456789/X".length())) / 2, 173, 72 / "0123456789/X".length(), 9, 0, 0, mana.length());
        drawText(g, Labels.menuText[6], 182, 172, 11, 2);
        fillBox(g, 123, 124, 97, 5, uiColors[11]);
        // The bar is scaled to 97 px. For example, exp 50 of maxExp 200 gives 24 px. A maxExp of 0
        // throws ArithmeticException.
        drawBevel(2, g, 123, 124, playerStats.exp * 97 / playerStats.expToNext, 5, yellowPalette[0], yellowPalette[2], yellowPalette[1], -1, -1);
        String hp = new StringBuffer().append(String.valueOf(playerStats.exp)).append("/").append(String.valueOf(playerStats.expToNext)).toString();
        drawNumber(g, getCachedImage(31), hp, "0123456789/X", 123 + (97 - hp.length() * (72 / "0123456789/X".length())) / 2, 120, 72 / "0123456789/X".length(), 9, 0, 0, hp.length());
        fillBox(g, 114, 153, 66, 5, uiColors[3]);
        // hp 30 of maxHp 120 scales to 16 px of the 66 px bar. The same scaling applies to mp
        // below, and a zero maximum divides by zero.
        drawBevel(2, g, 114, 153, playerStats.hp * 66 / playerStats.getMaxHp(), 5, redPalette[0], redPalette[2], redPalette[1], -1, -1);
        String maxhp = new StringBuffer().append(String.valueOf(playerStats.hp)).append("/").append(String.valueOf(playerStats.getMaxHp())).toString();
        drawNumber(g, getCachedImage(31), maxhp, "0123456789/X", 114 + (66 - maxhp.length() * (72 / "0123456789/X".length())) / 2, 147, 72 / "0123456789/X".length(), 9, 0, 0, maxhp.length());
        fillBox(g, 114, 177, 66, 5, uiColors[3]);
        drawBevel(2, g, 114, 177, playerStats.mp * 66 / playerStats.getMaxMp(), 5, bluePalette[0], bluePalette[2], bluePalette[1], -1, -1);
        String maxmp = new StringBuffer().append(String.valueOf(playerStats.mp)).append("/").append(String.valueOf(playerStats.getMaxMp())).toString();
        drawNumber(g, getCachedImage(31), maxmp, "0123456789/X", 114 + (66 - maxmp.length() * (72 / "0123456789/X".length())) / 2, 171, 72 / "0123456789/X".length(), 9, 0, 0, maxmp.length());
        statusBar.draw(g, 148, 204, false, false, false);
        String goldstr = String.valueOf(gold);
        drawNumber(g, getCachedImage(31), goldstr, "0123456789/X", 175 + (42 - goldstr.length() * (72 / "0123456789/X".length())) / 2, 200, 72 / "0123456789/X".length(), 9, 0, 0, goldstr.length());
        if (submenuOpen) {
            // The popup is anchored 17 px lower for filterKind 1, so it sits next to the selected
            // row. Its two options sit 17 px apart.
            drawBevel(4, g, 200, 78 + filterKind * 17, 38, 38, uiColors[0], uiColors[0], uiColors[4], -1, -1);
            for (int i = 0; i < 2; i++) if (i == popupRow) {
                drawBevel(2, g, 203, 81 + filterKind * 17 + i * 17, 32, 14, uiColors[6], uiColors[5], uiColors[8], -1, -1);
            } else {
                drawBevel(2, g, 203, 81 + filterKind * 17 + i * 17, 32, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
            }
            drawText(g, Labels.menuText[7], 206, 82 + filterKind * 17 + 0, 11, 2);
            drawText(g, Labels.menuText[8], 206, 82 + filterKind * 17 + 16, 11, 2);
            drawIcon(g, 231, 90 + filterKind * 18 + popupRow * 18);
        } else {
            drawIcon(g, 224, 80 + filterKind * 18);
        }
    }

    /**
     * Labels are always drawn. Mode 5 shows playerStats's hp/mp bars, and mode 6 shows those of obj,
     * which must then be a Hero. Any other mode draws only the labels.
     */
    private static void drawStats(Graphics g, int mode, Object obj) {
        drawText(g, Labels.menuText[3], 89, 137, 11, 2);
        drawText(g, Labels.menuText[4], 89, 168, 11, 2);
        switch (mode) {
        case 5: {
            fillBox(g, 88, 158, 55, 5, uiColors[3]);
            drawBevel(2, g, 88, 158, playerStats.hp * 55 / playerStats.getMaxHp(), 5, redPalette[0], redPalette[2], redPalette[1], -1, -1);
            String hp = new StringBuffer().append(String.valueOf(playerStats.hp)).append("/").append(String.valueOf(playerStats.getMaxHp())).toString();
            drawNumber(g, getCachedImage(31), hp, "0123456789/X", 87 + (55 - hp.length() * (72 / "0123456789/X".length())) / 2, 152, 72 / "0123456789/X".length(), 9, 0, 0, hp.length());
            fillBox(g, 88, 187, 55, 5, uiColors[3]);
            drawBevel(2, g, 88, 187, playerStats.mp * 55 / playerStats.getMaxMp(), 5, bluePalette[0], bluePalette[2], bluePalette[1], -1, -1);
            String mp = new StringBuffer().append(String.valueOf(playerStats.mp)).append("/").append(String.valueOf(playerStats.getMaxMp())).toString();
            drawNumber(g, getCachedImage(31), mp, "0123456789/X", 87 + (55 - mp.length() * (72 / "0123456789/X".length())) / 2, 181, 72 / "0123456789/X".length(), 9, 0, 0, mp.length());
            break;
        }
        case 6: {
            fillBox(g, 88, 158, 55, 5, uiColors[3]);
            drawBevel(2, g, 88, 158, ((Hero) obj).hp * 55 / ((Hero) obj).getMaxHp(), 5, redPalette[0], redPalette[2], redPalette[1], -1, -1);
            String hp = new StringBuffer().append(String.valueOf(((Hero) obj).hp)).append("/").append(String.valueOf(((Hero) obj).getMaxHp())).toString();
            drawNumber(g, getCachedImage(31), hp, "0123456789/X", 87 + (55 - hp.length() * (72 / "0123456789/X".length())) / 2, 152, 72 / "0123456789/X".length(), 9, 0, 0, hp.length());
            fillBox(g, 88, 187, 55, 5, uiColors[3]);
            drawBevel(2, g, 88, 187, ((Hero) obj).mp * 55 / ((Hero) obj).getMaxMp(), 5, bluePalette[0], bluePalette[2], bluePalette[1], -1, -1);
            String mp = new StringBuffer().append(String.valueOf(((Hero) obj).mp)).append("/").append(String.valueOf(((Hero) obj).getMaxMp())).toString();
            drawNumber(g, getCachedImage(31), mp, "0123456789/X", 87 + (55 - mp.length() * (72 / "0123456789/X".length())) / 2, 181, 72 / "0123456789/X".length(), 9, 0, 0, mp.length());
            break;
        }
        default:
            break;
        }
    }

    private static void drawIcon(Graphics g, int x, int y) {
        g.drawImage(getCachedImage(40), x, y, 0);
    }

    private static void drawBlinkingIcon(Graphics g, int x, int y) {
        // The icon alternates between y - 2 and y - 1 every 4 ticks, giving a bob period of 8
        // frameTick steps.
        if (frameTick % 8 < 4) g.drawImage(getCachedImage(33), x, y - 2, 0); else g.drawImage(getCachedImage(33), x, y - 1, 0);
    }

    /**
     * Handles one key per call; the checks run in order and each matched branch returns.
     */
    private void handleCharacterKeys() {
        // Back closes the popup first. Only when no popup is open does it leave the shop for state
        // 15.
        if (isKeyPressed(64)) {
            if (submenuOpen) {
                submenuOpen = false;
                return;
            }
            setState((byte) 15, 2);
            return;
        }
        // There are only two positions, so this key and the next one both just toggle. Within the
        // popup they move popupRow, otherwise filterKind.
        if (isKeyPressed(260)) {
            if (submenuOpen) {
                if (popupRow == 1) popupRow = 0; else popupRow = 1;
            } else {
                if (filterKind == 1) filterKind = 0; else filterKind = 1;
            }
            return;
        }
        if (isKeyPressed(2056)) {
            if (submenuOpen) {
                if (popupRow == 0) popupRow = 1; else popupRow = 0;
            } else {
                if (filterKind == 0) filterKind = 1; else filterKind = 0;
            }
            return;
        }
        // Confirm opens the popup with its cursor on row 0. A second confirm acts on the chosen
        // row.
        if (isKeyPressed(176)) {
            if (submenuOpen) {
                switch (popupRow) {
                case 0: {
                    // The list is rebuilt on every confirm so entries from an earlier filter do
                    // not remain. Only unequipped bag items whose equipTable slot equals filterKind
                    // are collected.
                    filteredEquipment.clear();
                    for (int i = 0; i < bag.size; i++) {
                        Actor item = (Actor) bag.get(i);
                        if (GameData.equipTable[item.itemId][0] == filterKind && !item.equipped) filteredEquipment.add(item);
                    }
                    if (!filteredEquipment.isEmpty()) {
                        // Reset the cursor and close the popup before switching to state 20, so
                        // returning to the shop starts from a closed popup.
                        bagCursor = 0;
                        tabIndex = 1;
                        popupRow = 0;
                        submenuOpen = false;
                        setState((byte) 20, 4);
                    } else {
                        // With nothing to show, only a message appears and the popup stays open.
                        showInfo(Config.messages[0]);
                    }
                    break;
                }
                case 1:
                    popupRow = 0;
                    submenuOpen = false;
                    break;
                default:
                    break;
                }
                return;
            }
            popupRow = 0;
            submenuOpen = true;
        }
    }

    private static void fillBox(Graphics g, int x, int y, int w, int h, int c) {
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }

    /**
     * Shows a three-row window of entries plus the detail of entry catalogCursor. The page indicator
     * reads catalogCursor + 1 over totalPages.
     */
    private void drawItemPage(Graphics g, int totalPages) {
        drawBevel(1, g, 72, 16, 176, 208, uiColors[0], uiColors[0], uiColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, uiColors[2], uiColors[2], uiColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, uiColors[5], uiColors[3], uiColors[4], -1, -1);
        drawBevel(1, g, 88, 32, 73, 73, uiColors[1], uiColors[1], uiColors[5], -1, -1);
        drawBevel(5, g, 89, 33, 71, 71, uiColors[2], uiColors[2], uiColors[5], -1, -1);
        drawBevel(3, g, 88, 114, 144, 94, uiColors[3], uiColors[3], uiColors[8], uiColors[5], uiColors[5]);
        int selIdx = catalogCursor;
        // The highlight sits on row catalogCursor until row 2, then stays on the last row while the
        // window scrolls.
        if (selIdx > 2) selIdx = 2;
        for (int i = 0; i < 3; i++) if (i == selIdx) drawBevel(2, g, 169, 42 + i * 21, 60, 14, uiColors[6], uiColors[5], uiColors[9], -1, -1); else drawBevel(2, g, 169, 42 + i * 21, 60, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
        if (catalogCursor < 3) {
            for (int i = 0; i < 3; i++) {
                // Entries whose flag is false show the menuText[24] placeholder instead of their
                // name.
                if (speciesObtained[i]) {
                    switch (Labels.petNames[i].length()) {
                    case 2:
                        drawText(g, Labels.petNames[i], 176, 44 + i * 21, 11, 1);
                        break;
                    case 3:
                        drawText(g, Labels.petNames[i], 176, 44 + i * 21, 11, 0);
                        break;
                    case 4:
                        drawText(g, Labels.petNames[i], 174, 44 + i * 21, 11, 2);
                        break;
                    default:
                        break;
                    }
                } else drawText(g, Labels.menuText[24], 176, 44 + i * 21, 11, 0);
            }
            if (speciesObtained[catalogCursor]) {
                if (detailPanel.frames != null) {
                    detailPanel.draw(g, 126, 82, false, false, false);
                    // The frame advances once per draw, so animation speed follows the repaint
                    // rate.
                    detailPanel.advanceFrame();
                }
                drawPagedText(g, 90, 117, 120, 90, Config.petDescriptions[catalogCursor], false);
            } else {
                // An entry that is not flagged shows image 2 and messages[8] in place of its
                // animation and description.
                g.drawImage(getCachedImage(2), 110, 47, 0);
                drawPagedText(g, 90, 117, 120, 90, Config.messages[8], true);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                // The window ends at the selected entry. For example, catalogCursor 5 lists entries
                // 3, 4 and 5.
                int idx = catalogCursor - 2 + i;
                if (speciesObtained[idx]) {
                    switch (Labels.petNames[idx].length()) {
                    case 2:
                        drawText(g, Labels.petNames[idx], 176, 44 + i * 21, 11, 1);
                        break;
                    case 3:
                        drawText(g, Labels.petNames[idx], 176, 44 + i * 21, 11, 0);
                        break;
                    case 4:
                        drawText(g, Labels.petNames[idx], 174, 44 + i * 21, 11, 2);
                        break;
                    default:
                        break;
                    }
                } else drawText(g, Labels.menuText[24], 176, 44 + i * 21, 11, 0);
            }
            if (speciesObtained[catalogCursor]) {
                if (detailPanel.frames != null) {
                    detailPanel.draw(g, 126, 82, false, false, false);
                    detailPanel.advanceFrame();
                }
                drawPagedText(g, 90, 117, 120, 90, Config.petDescriptions[catalogCursor], false);
            } else {
                g.drawImage(getCachedImage(2), 110, 47, 0);
                drawPagedText(g, 90, 117, 120, 90, Config.messages[8], true);
            }
        }
        drawScrollBar(g, 231, 26, 76, catalogCursor, totalPages);
        // catalogCursor is 0-based, so the indicator shows catalogCursor + 1.
        String pageInfo = new StringBuffer().append(String.valueOf(catalogCursor + 1)).append("/").append(String.valueOf(totalPages)).toString();
        drawNumber(g, getCachedImage(31), pageInfo, "0123456789/X", 198, 102, 72 / "0123456789/X".length(), 9, 0, 0, pageInfo.length());
    }

    /**
     * Substitutes computed numbers for placeholder words in text. Type 2 expects an ItemSlot and
     * type 7 an Attribute. Other types return text unchanged. The result is also kept in
     * formattedText.
     */
    private static String formatText(String text, Object obj, int type) {
        // Seeding formattedText with text lets each later replacement work on the previous result. A
        // placeholder that is absent leaves it untouched.
        formattedText = text;
        switch (type) {
        case 2:
            if (text.indexOf("number03") != -1)
                formattedText = replaceAll(text, "number03", String.valueOf(computeStat((ItemSlot)obj, 2, GameData.mountBonuses[((ItemSlot)obj).id])));
            break;
        case 7:
            if (text.indexOf("Hit") != -1)
                formattedText = replaceAll(text, "Hit", String.valueOf(((Attribute)obj).getPower()));
            // The buff value is substituted only when skillTable column 6 is at most 17, because
            // that column indexes buffEffects. Otherwise "buff" stays in the text.
            if (text.indexOf("buff") != -1 && GameData.skillTable[((Attribute)obj).typeId][6] <= 17)
                formattedText = replaceAll(formattedText, "buff", String.valueOf(computeStat((Attribute)obj, 7, GameData.effectFormulas[GameData.skillTable[((Attribute)obj).typeId][6]])));
            // Presence is tested on the original text, but replacement chains on formattedText. That
            // way all placeholders found in text end up replaced in the one result.
            if (text.indexOf("number01") != -1)
                formattedText = replaceAll(formattedText, "number01", String.valueOf(computeStat((Attribute)obj, 7, GameData.shownMaterialFormulas[0])));
            if (text.indexOf("number02") != -1)
                formattedText = replaceAll(formattedText, "number02", String.valueOf(computeStat((Attribute)obj, 7, GameData.shownMaterialFormulas[1])));
            if (text.indexOf("mp") != -1)
                formattedText = replaceAll(formattedText, "mp", String.valueOf(((Attribute)obj).getManaCost()));
            break;
        default:
            break;
        }
        return formattedText;
    }

    /**
    * Menu canvas for the stored-item list and the hero roster. The hero roster is partyPets, holds at
    * most 3 heroes and is fed from storedPets. Cursors and flags are static, so their values persist
    * across redraws and key presses.
    */
    public static boolean storageEmpty;
    public static boolean inSubmenu;


    /**
     * Draws a four-row scrolling window over the list, the selected entry's description and, when
     * actionLocked is set, the action popup beside the highlighted row.
     */
    public final void drawSkillList(Graphics g, ItemList list)
    {
        drawBevel(1, g, 72, 16, 176, 208, uiColors[0], uiColors[0], uiColors[1], 0xffffffff, 0xffffffff);
        drawBevel(0, g, 77, 20, 166, 200, uiColors[2], uiColors[2], uiColors[2], 0xffffffff, 0xffffffff);
        drawBevel(0, g, 82, 24, 156, 192, uiColors[5], uiColors[3], uiColors[4], 0xffffffff, 0xffffffff);



        // Hero名, 简洁信息及是否锁住表
        selectedSkill = (Attribute)list.get(equipCursor);
        // Row of the highlight within the four-row window, capped at 3. Up to index 3 the window
        // starts at 0; past that the cursor stays on the bottom row.
        int printstart;
        if (equipCursor <= 3)
            printstart = equipCursor;
        else
            printstart = 3;

        // Backgrounds are drawn for all four rows even when the list holds fewer entries.
        int j = 0;
        // Hero条背景
        while (j < 4)
        {
            if (j == printstart)
            {
                drawBevel(2, g, 88, 37 + j * 18, 126, 14, uiColors[1], uiColors[5], uiColors[5], 0xffffffff, 0xffffffff);
                drawBevel(2, g, 103, 37 + j * 18, 112, 14, uiColors[6], uiColors[5], uiColors[9], 0xffffffff, 0xffffffff);
                g.setColor(uiColors[1]);
                g.drawLine(103, 37 + j * 18, 103, 37 + j * 18 + 14);
            }
            else
            {
                drawBevel(2, g, 88, 37 + j * 18, 126, 14, uiColors[1], uiColors[5], uiColors[5], 0xffffffff, 0xffffffff);
                g.setColor(uiColors[1]);
                g.drawLine(103, 37 + j * 18, 103, 37 + j * 18 + 14);
            }
            j++;
        }



        // Short lists are drawn from index 0 without scrolling.
        if (list.size < 4)
        {
            for (int i = 0; i < list.size; i++)
            {
                Attribute skill = (Attribute)list.get(i);
                // Column 16 of skillTable indexes imageIds for the icon; -1 means the entry has no
                // icon.
                if (GameData.skillTable[skill.typeId][16] != -1)
                    g.drawImage(getCachedImage(imageIds[GameData.skillTable[skill.typeId][16]]), 89, 38 + i * 18, 0);
                drawText(g, Labels.skillNames[skill.typeId], 104, 38 + i * 18, 11, 2);
                // Only types whose column 17 is 0 show their level after the name.
                if (GameData.skillTable[skill.typeId][17] == 0)
                    drawText(g, "(" + skill.level + "级)", 162, 38 + i * 18, 11, 2);
            }
        }
        else
        {
            if (equipCursor < 4)
            {
                for (int i = 0; i < 4; i++)
                {
                    Attribute skill = (Attribute)list.get(i);

                    if (GameData.skillTable[skill.typeId][16] != -1)
                        g.drawImage(getCachedImage(imageIds[GameData.skillTable[skill.typeId][16]]), 89, 38 + i * 18, 0);
                    drawText(g, Labels.skillNames[skill.typeId], 104, 38 + i * 18, 11, 2);
                    if (GameData.skillTable[skill.typeId][17] == 0)
                        drawText(g, "(" + skill.level + "级)", 162, 38 + i * 18, 11, 2);


                }
            }
            else
            {
                // Window start is equipCursor - 3, so the cursor entry is the fourth row. For
                // example, equipCursor = 6 shows entries 3 to 6 and highlights row 3.
                for (int i = 0; i < 4; i++)
                {
                    Attribute skill = (Attribute)list.get(equipCursor - 3 + i);

                    if (GameData.skillTable[skill.typeId][16] != -1)
                        g.drawImage(getCachedImage(imageIds[GameData.skillTable[skill.typeId][16]]), 89, 38 + i * 18, 0);
                    drawText(g, Labels.skillNames[skill.typeId], 104, 38 + i * 18, 11, 2);
                    if (GameData.skillTable[skill.typeId][17] == 0)
                        drawText(g, "(" + skill.level + "级)", 162, 38 + i * 18, 11, 2);

                }
            }
        }



        drawBevel(3, g, 88, 119, 144, 90, uiColors[3], uiColors[3], uiColors[8], uiColors[5], uiColors[5]);
        // 绘制滚动条
        drawScrollBar(g,  231,  26, 78, equipCursor, list.size);
        // Hero页数
        String pageStr = String.valueOf(equipCursor + 1) + "/" + String.valueOf(list.size);
        // Each glyph cell is 72 / 12 = 6 pixels wide, one cell per character of "0123456789/X".
        // The page string is 1-based, so cursor 0 of 5 shows "1/5".
        drawNumber(g, getCachedImage(31),  pageStr, "0123456789/X", 207, 106, 72 / "0123456789/X".length(), 9, 0, 0, pageStr.length());

        // 绘制Hero描述
        drawPagedText(g, 90, 121, 120, 80, formatText(Config.skillDescriptions[selectedSkill.typeId], selectedSkill, 7), false);

        if (actionLocked)
        {
            // Column 7 of skillTable picks how many actions the popup offers: 0 gives three, 1
            // gives two, 2 gives one, and anything else draws no popup.
            switch (GameData.skillTable[selectedSkill.typeId][7])
            {
                case 0   :
                    // Popup height is 17 per option: 51 for three, 34 for two, 17 for one.
                    // detailCursor must stay below the option count for a highlight to appear.
                    drawBevel(4, g, 144, (46 + printstart * 17), 38,  51, uiColors[0], uiColors[0], uiColors[4], 0xffffffff, 0xffffffff);
                    for (int i = 0; i < 3; i++)
                    {
                        if (i == detailCursor)
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, uiColors[6], uiColors[5], uiColors[8], 0xffffffff, 0xffffffff);
                        else
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, uiColors[1], uiColors[5], uiColors[5], 0xffffffff, 0xffffffff);
                    }
                    drawText(g, Labels.menuText[16], 149, 50 + printstart * 17, 11, 2);
                    drawText(g, Labels.menuText[29], 149, 50 + 16 + printstart * 17, 11, 2);
                    drawText(g, Labels.menuText[8], 149, 50 + 16 + 16 + printstart * 17, 11, 2);
                    break;
                case 1:
                    drawBevel(4, g, 144, (46 + printstart * 17), 38,  34, uiColors[0], uiColors[0], uiColors[4], 0xffffffff, 0xffffffff);
                    for (int i = 0; i < 2; i++)
                    {
                        if (i == detailCursor)
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, uiColors[6], uiColors[5], uiColors[8], 0xffffffff, 0xffffffff);
                        else
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, uiColors[1], uiColors[5], uiColors[5], 0xffffffff, 0xffffffff);
                    }

                    drawText(g, Labels.menuText[16], 149, 50 + printstart * 17, 11, 2);
                    drawText(g, Labels.menuText[8], 149, 50 + 16 + printstart * 17, 11, 2);
                    break;
                case 2   :
                    drawBevel(4, g, 144, (46 + printstart * 17), 38,  17, uiColors[0], uiColors[0], uiColors[4], 0xffffffff, 0xffffffff);
                    for (int i = 0; i < 1; i++)
                    {
                        if (i == detailCursor)
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, uiColors[6], uiColors[5], uiColors[8], 0xffffffff, 0xffffffff);
                        else
                            drawBevel(2, g, 144 + 2, 49 + i * 16 + printstart * 17, 32,  14, uiColors[1], uiColors[5], uiColors[5], 0xffffffff, 0xffffffff);
                    }


                    drawText(g, Labels.menuText[8], 149, 50 + printstart * 17, 11, 2);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Opens the transfer screen (state 27) only when storage holds something; otherwise it flags
     * storageEmpty and shows a message instead.
     */
    private void openTransfer()
    {
        if (storedPets.isEmpty())
        {
            markEmpty();
            showInfo("仓库无宠物.");
            return;
        }
        storageEmpty = false;
        setState((byte) 27, 4);
        resetKeys();
    }

    /**
     * Resets the submenu so the list opens in browsing mode next time, then switches to state 10.
     */
    private void enterMainMenu()
    {
        subCursor = 0;
        inSubmenu = false;
        markEmpty();
        setState((byte) 10, 2);
        resetKeys();
    }

    private static void markEmpty()
    {
        storageEmpty = true;
    }



    /**
     * Keys for the storage list. Outside the submenu they move itemCursor; inside they move
     * subCursor over four options (0 to 3).
     */
    private void handleListKeys()
    {
        // Key 64 leaves to the main menu only from browsing. Inside the submenu it falls through
        // to the reset at the end.
        if (isKeyPressed(64))
        {
            if (!inSubmenu)
            {
                enterMainMenu();
                return;
            }
        }
        else if ((isKeyPressed(260) ))
        {
            if (!inSubmenu)
            {
                // Moving up from the first entry wraps to the last.
                if (--itemCursor < 0)
                {
                    itemCursor = (byte)(storedPets.size - 1);
                }

            } else
            {
                // The submenu cursor is clamped to 0..3 and does not wrap.
                if (subCursor > 0){
                    subCursor--;
                }
            }
            return;
        }
        else if ((isKeyPressed(2056) ))
        {
            if (!inSubmenu)
            {
                // Moving down from the last entry wraps to the first.
                itemCursor = (byte)((itemCursor + 1) % storedPets.size);
            } else
            {
                if (subCursor < 3)
                {
                    subCursor++;
                }

            }
            return;
        }
        // 确认键
        else if ((isKeyPressed(176) ))
        {
            if (!inSubmenu)
            {
                // The submenu opens only when there is an entry to act on.
                if (!storedPets.isEmpty())
                {
                    subCursor = 0;
                    inSubmenu = true;
                }
            } else
            {

                if (subCursor == 0)
                {
                    // 编制
                    if (partyPets.size < 3 )
                    {
                        // Moves the selected hero from storage into the roster, which is capped at
                        // 3.
                        final Hero pet = (Hero)storedPets.get(itemCursor);
                        partyPets.add(pet);

                        storedPets.removeAt(itemCursor);
                        // After removal the cursor is clamped to the new last entry, then to 0.
                        // Once storage is empty the list closes to the main menu.
                        if(itemCursor>=storedPets.size){
                            itemCursor=(byte)(storedPets.size-1);}

                        if(itemCursor<0){
                            itemCursor=0;
                        }
                        if(storedPets.isEmpty()){
                            enterMainMenu();return;
                        }
                    }
                    else
                        showInfo(Config.messages[15]);
                }
                else if (subCursor == 1)
                {
                    final Hero pet = (Hero)storedPets.get(itemCursor);

                    showHelp(pet.personality);
                }
                else if (subCursor == 2)
                {
                    // inItemMenu makes the wrapped text the active view; the text is wrapped at
                    // width 310, with '~' as the split character.
                    inItemMenu = true;
                    messageLines = wrapText(Config.messages[3], font, 310, '~');
                    return;
                }else if (subCursor == 3)
                {

                    // The fourth option closes the submenu without leaving the list.
                    subCursor =0;
                    inSubmenu=false;

                }
            }
            return;
        }
        else
        {
            return;
        }
        // Reached only by key 64 while the submenu is open; it closes the submenu.
        subCursor = 0;
        inSubmenu = false;
    }




    /**
     * Keys for the roster. In browsing mode they move heroCursor; while confirmingHero is set they
     * move detailRow over the action rows and run the chosen action.
     */
    public final void handlePetKey()
    {

        if (confirmingHero)
        {
            if (isKeyPressed(64))
            {
                confirmingHero = false;
                detailRow=0;
                return;
            }

            if (isKeyPressed(260))
            {
                // Mode 24 offers three action rows (0 to 2), other modes offer six (0 to 5). Both
                // directions wrap around.
                if (detailMode == 24)
                {
                    if (--detailRow < 0)
                    {
                        detailRow = 2;
                        return;
                    }
                }
                else if (--detailRow < 0)
                {
                    detailRow = 5;
                    return;
                }
                return;
            }

            if (isKeyPressed(2056))
            {
                if (detailMode == 24)
                {
                    if (++detailRow > 2)
                    {
                        detailRow = 0;
                        return;
                    }
                }
                else if (++detailRow > 5)
                {
                    detailRow = 0;
                    return;
                }
                return;
            }

            if (isKeyPressed(176))
            {
                // Which action set applies depends on whether the hero under the cursor is already
                // deployed.
                if (!((Hero)partyPets.get(heroCursor)).deployed)//true为出战
                {
                    switch (detailRow)
                    {
                        case 0: // enter battle
                            if (detailMode == 24)
                            {
                                // The battle screen mode is set before the hp check, so it changes
                                // even when the hero is refused.
                                battleScreen.clearStatus(1);

                                Hero pet = (Hero)partyPets.get(heroCursor);
                                if (pet.hp > 0)
                                {
                                    // All deployed flags are cleared before the chosen hero is
                                    // set, so at most one hero is deployed. battleIndex records
                                    // that hero's roster index.
                                    for (int i = 0; i < partyPets.size; i++)
                                    {
                                        if (((Hero)partyPets.get(i)).deployed)
                                        {
                                            ((Hero)partyPets.get(i)).deployed = false;
                                        }
                                    }
                                    ((Hero)partyPets.get(heroCursor)).deployed = true;
                                    // Marks the battle screen so it picks up the new active hero.
                                    BattleScreen.listPicked = true;
                                    battleIndex = heroCursor;
                                }
                                else
                                    showInfo("血量不足无法出战。");
                            }
                            else
                            {
                                for (int i = 0; i < partyPets.size; i++)
                                {
                                    if (((Hero)partyPets.get(i)).deployed)
                                    {
                                        ((Hero)partyPets.get(i)).deployed = false;
                                    }
                                }
                                ((Hero)partyPets.get(heroCursor)).deployed = true;
                                battleIndex = heroCursor;
                            }
                            confirmingHero = false;
                            detailRow=0;
                            break;
                        case 1: // utilities
                            if (detailMode == 24)
                            {
                                showHelp(equipHero.personality);
                            }
                            else
                            {

                                equipCursor =0;
                                setState((byte) 17, 2);

                            }
                            // Returns without clearing confirmingHero, so the action rows are
                            // still open afterwards.
                            return;

                        case 2: // deregister
                            if (detailMode == 24)
                            {
                                confirmingHero = false;
                            }
                            else
                            {
                                // Removing a hero clears its deployed flag and returns it to
                                // storage. heroCursor is then clamped to the shorter roster, and
                                // an empty roster switches to state 15.
                                equipHero.deployed = false;
                                storedPets.add(equipHero);
                                partyPets.removeAt(heroCursor);
                                if (heroCursor >= partyPets.size)
                                    heroCursor = (byte)(partyPets.size - 1);
                                if (heroCursor < 0)
                                    heroCursor = 0;
                                confirmingHero = false;
                                if (partyPets.isEmpty())
                                {
                                    setState((byte) 15, 2);
                                }
                                showInfo(Config.messages[2]);
                                return;
                            }
                            break;
                        case 3: // show info text
                            inItemMenu = true;
                            messageLines = wrapText(Config.messages[3], font, 310, '~');
                            return;
                        case 4: // help
                            showHelp(equipHero.personality);
                            break;
                        case 5: // back
                            confirmingHero = false;
                            break;
                    }
                }
                else
                {
                    switch (detailRow)
                    {
                        case 0: // leave battle
                            if (detailMode == 24)
                            {
                                battleScreen.clearStatus(1);
                                for (int i = 0; i < partyPets.size; i++)
                                {
                                    if (((Hero)partyPets.get(i)).deployed)
                                    {
                                        ((Hero)partyPets.get(i)).deployed = false;
                                    }
                                }
                                BattleScreen.listPicked = true;
                            }
                            else
                            {
                                for (int i = 0; i < partyPets.size; i++)
                                {
                                    if (((Hero)partyPets.get(i)).deployed)
                                    {
                                        ((Hero)partyPets.get(i)).deployed = false;
                                    }
                                }
                            }
                            // -1 means no roster hero is deployed.
                            battleIndex = -1;
                            confirmingHero = false;
                            detailRow=0;
                            break;

                        case 1: // utilities
                            if (detailMode == 24)
                            {
                                showHelp(equipHero.personality);
                            }
                            else
                            {

                                equipCursor =0;
                                setState((byte) 17, 2);

                            }
                            return;

                        case 2: // deregister
                            if (detailMode == 24)
                            {
                                confirmingHero = false;
                            }
                            else
                            {
                                equipHero.deployed = false;
                                storedPets.add(equipHero);
                                partyPets.removeAt(heroCursor);
                                if (heroCursor >= partyPets.size)
                                    heroCursor = (byte)(partyPets.size - 1);
                                if (heroCursor < 0)
                                    heroCursor = 0;
                                confirmingHero = false;
                                if (partyPets.isEmpty())
                                {
                                    setState((byte) 15, 2);
                                }
                                showInfo(Config.messages[2]);
                                return;
                            }
                            break;
                        case 3: // show info text
                            inItemMenu = true;
                            messageLines = wrapText(Config.messages[3], font, 310, '~');
                            return;
                        case 4: // help
                            showHelp(equipHero.personality);
                            break;
                        case 5: // back
                            confirmingHero = false;
                            break;
                    }
                }
                return;
            }
            return;
        }
        else
        {
            // Hero list browsing mode
            if (isKeyPressed(64))
            {
                // In mode 24, key 64 does nothing in browsing mode, so the roster cannot be left
                // from there.
                if (detailMode != 24)
                    setState((byte) 15, 2);
                return;
            }

            // Roster browsing clamps at both ends rather than wrapping.
            if (isKeyPressed(260))
            {
                if (heroCursor > 0)
                 heroCursor--;
                return;
            }

            if (isKeyPressed(2056))
            {   if (heroCursor < partyPets.size - 1)
                    heroCursor++;
                return;
            }

            if (isKeyPressed(176))
            {
                // Guards against an empty roster; heroCursor 0 is not below size 0, so the action
                // rows stay closed.
                if (heroCursor < partyPets.size)
                {
                    detailRow = 0;
                    confirmingHero = true;
                }
                return;
            }

            return;
        }
    }

    /**
     * Shows contextual help for a Hero item.
     */
    private static void showHelp(final int equipType)
    {
        // equipType indexes Config.personalityTexts directly.
        showInfo(Config.personalityTexts[equipType]);
    }

    public byte selectionTick;

    private void drawStorageScreen(Graphics graphics)
    {
        // The nested bevels are drawn before any text, so the labels and values end up on top of
        // the panel.
        drawBevel(1, graphics, 72, 16, 176, 208, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[1], -1, -1);
        drawBevel(0, graphics, 77, 20, 166, 200, PaletteConstants.uiColors[2], PaletteConstants.uiColors[2], PaletteConstants.uiColors[2], -1, -1);
        drawBevel(0, graphics, 82, 24, 156, 192, PaletteConstants.uiColors[5], PaletteConstants.uiColors[3], PaletteConstants.uiColors[4], -1, -1);
        drawBevel(3, graphics, 88, 113, 144, 79, PaletteConstants.uiColors[3], PaletteConstants.uiColors[3], PaletteConstants.uiColors[8], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5]);
        drawBevel(2, graphics, 88, 113, 143, 20, -1, -1, PaletteConstants.uiColors[9], PaletteConstants.uiColors[6], PaletteConstants.uiColors[7]);
        drawText(graphics, Labels.menuText[1], 98, 37, 11, 2);
        drawText(graphics, Labels.menuText[9], 98, 55, 11, 2);
        drawText(graphics, Labels.menuText[25], 98, 73, 11, 2);
        drawText(graphics, Labels.menuText[10], 98, 91, 11, 2);
        drawText(graphics, Labels.menuText[2], 89, 120, 11, 2);
        drawText(graphics, Labels.menuText[3], 89, 148, 11, 2);
        drawText(graphics, Labels.menuText[4], 89, 172, 11, 2);
        drawText(graphics, Labels.menuText[5], 176, 148, 11, 2);
        drawText(graphics, Labels.menuText[6], 176, 172, 11, 2);
        // Row of the cursor inside the three visible list slots
        byte visibleRow = itemCursor;
        // The list shows three rows. When the cursor is past row 2, the list scrolls and the
        // highlight stays on the bottom row. The submenu and cursor icon are placed with this
        // clamped row, not with itemCursor.
        if (visibleRow > 2)
        {
            visibleRow = 2;
        }
        // With an empty list, or a cursor at or past the end, the detail fields stay blank.
        // equipHero then keeps whatever value it last held.
        if (itemCursor < storedPets.size)
        {
            // equipHero is static and is reassigned on every paint, so it always tracks the entry
            // under the cursor as last drawn.
            equipHero = (Hero)storedPets.get(itemCursor);
            String string = String.valueOf(equipHero.level);
            // Digits come from image 31 with the symbol set "0123456789/X". Each glyph is 72 / 12
            // = 6 pixels wide, and this width is used in every centering sum below.
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 127, 38, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            drawText(graphics, Labels.elementNames[GameData.petStats[equipHero.typeId][0]], 127, 55, PaletteConstants.elementColors[GameData.petStats[equipHero.typeId][0]], 2);
            drawText(graphics, Labels.personalityNames[equipHero.personality], 127, 73, 11, 2);
            drawText(graphics, Labels.elementNames[counterElement(GameData.petStats[equipHero.typeId][0])], 127, 91, PaletteConstants.elementColors[counterElement(GameData.petStats[equipHero.typeId][0])], 2);
            string = String.valueOf(equipHero.getAttack());
            // Centres the number in a 24-pixel field starting at x 206. For example, "150" is 18
            // pixels wide, so it starts at 206 + 3 = 209. Five or more digits give a negative
            // offset and spill left of the field.
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 206 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 151, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            string = String.valueOf(equipHero.getDefense());
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 206 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 173, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 123, 124, 97, 5, PaletteConstants.uiColors[11]);
            // The bar length is scaled to 97 pixels. For example, exp 30 of maxExp 120 draws 24
            // pixels. maxExp must not be zero, or the integer division throws ArithmeticException.
            drawBevel(2, graphics, 123, 124, equipHero.exp * 97 / equipHero.expToNext, 5, PaletteConstants.yellowPalette[0], PaletteConstants.yellowPalette[2], PaletteConstants.yellowPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.exp)).append("/").append(String.valueOf(equipHero.expToNext)).toString();
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 123 + (97 - string.length() * (72 / "0123456789/X".length())) / 2, 120, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 118, 153, 55, 5, PaletteConstants.uiColors[3]);
            // The HP bar is scaled to 55 pixels, so getMaxHp must not return zero. The MP bar
            // below has the same rule for getMaxMp.
            drawBevel(2, graphics, 118, 153, equipHero.hp * 55 / equipHero.getMaxHp(), 5, PaletteConstants.redPalette[0], PaletteConstants.redPalette[2], PaletteConstants.redPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.hp)).append("/").append(String.valueOf(equipHero.getMaxHp())).toString();
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 116 + (55 - string.length() * (72 / "0123456789/X".length())) / 2, 147, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 118, 177, 55, 5, PaletteConstants.uiColors[3]);
            drawBevel(2, graphics, 118, 177, equipHero.mp * 55 / equipHero.getMaxMp(), 5, PaletteConstants.bluePalette[0], PaletteConstants.bluePalette[2], PaletteConstants.bluePalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.mp)).append("/").append(String.valueOf(equipHero.getMaxMp())).toString();
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 116 + (55 - string.length() * (72 / "0123456789/X".length())) / 2, 171, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        }
        statusBar.draw(graphics, 148, 204, false, false, false);
        String string = String.valueOf(gold);
        // Gold is centred in a 42-pixel field starting at x 175, using the same 6-pixel glyph
        // width.
        drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 175 + (42 - string.length() * (72 / "0123456789/X".length())) / 2, 200, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        for (int row = 0; 3 > row; row++)
        {
            if (row == visibleRow)
            {
                drawBevel(2, graphics, 169, 42 + row * 21, 60, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[9], -1, -1);
            }
            else
            {
                drawBevel(2, graphics, 169, 42 + row * 21, 60, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
            }
        }
        // With an empty list there are no names, scroll bar, counter or cursor icon. Only the
        // three empty slot frames drawn above remain.
        if (!storedPets.isEmpty())
        {
            // While the cursor is in the first three slots, the first items are shown unscrolled.
            // Slots past the end of a short list are left empty.
            if (itemCursor < 3)
            {
                for (int row = 0; row < 3; row++)
                {
                    if (row < storedPets.size)
                    {
                        Hero card = (Hero) storedPets.get(row);
                        // The name's length picks the x offset and the last drawText argument.
                        // Names that are not 2, 3 or 4 characters long are not drawn at all.
                        switch (Labels.petNames[card.typeId].length())
                        {
                            case 2:
                                drawText(graphics, Labels.petNames[card.typeId], 180, 45 + row * 21, 11, 1);
                                break;
                            case 3:
                                drawText(graphics, Labels.petNames[card.typeId], 178, 45 + row * 21, 11, 0);
                                break;
                            case 4:
                                drawText(graphics, Labels.petNames[card.typeId], 172, 45 + row * 21, 11, 2);
                                break;
                        }
                    }
                }

            }
            else
            {
                // List is scrolled so that the cursor stays on the last visible row
                for (int row = 0; row < 3; row++)
                {
                    // Once the cursor passes the third slot, the window shows items itemCursor-2
                    // to itemCursor. For example, cursor 5 shows items 3, 4 and 5. This relies on
                    // itemCursor being below storedPets.size, or get is asked for an entry past the
                    // end.
                    Hero card = (Hero) storedPets.get(itemCursor - 2 + row);
                    switch (Labels.petNames[card.typeId].length())
                    {
                        case 2:
                            drawText(graphics, Labels.petNames[card.typeId], 180, 45 + row * 21, 11, 1);
                            break;
                        case 3:
                            drawText(graphics, Labels.petNames[card.typeId], 178, 45 + row * 21, 11, 0);
                            break;
                        case 4:
                            drawText(graphics, Labels.petNames[card.typeId], 172, 45 + row * 21, 11, 2);
                            break;
                    }
                }

            }
            drawScrollBar(graphics, 231, 26, 76, itemCursor, storedPets.size);
            // The counter is 1-based. For example, cursor 3 in a list of 10 reads "4/10".
            String countText = new StringBuffer().append(String.valueOf(itemCursor + 1)).append("/").append(String.valueOf(storedPets.size)).toString();
            drawNumber(graphics, getCachedImage(31), countText, "0123456789/X", 198, 102, 72 / "0123456789/X".length(), 9, 0, 0, countText.length());
            if (inSubmenu)
            {
                // The submenu box moves down 17 pixels per visible row, so it opens next to the
                // highlighted entry.
                drawBevel(4, graphics, 205, 56 + visibleRow * 17, 38, 69, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[4], -1, -1);
                for (int option = 0; option < 4; option++)
                {
                    if (option == subCursor)
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + visibleRow * 17, 32, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
                    }
                    else
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + visibleRow * 17, 32, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                    }
                }

                drawText(graphics, Labels.menuText[30], 211, 60 + visibleRow * 16 + 0, 11, 0);
                drawText(graphics, Labels.menuText[25], 211, 60 + visibleRow * 16 + 17, 11, 0);
                drawText(graphics, Labels.menuText[15], 211, 60 + visibleRow * 16 + 34, 11, 0);
                drawText(graphics, Labels.menuText[8], 211, 60 + visibleRow * 16 + 51, 11, 0);
                // The icon moves 16 pixels per option, starting from the same row-dependent base
                // as the labels.
                drawIcon(graphics, 236, 67 + visibleRow * 16 + subCursor * 16);
            }
            else
            {
                // Without the submenu, the icon sits at the right end of the highlighted row, 21
                // pixels apart per row.
                drawIcon(graphics, 220, 49 + visibleRow * 21);
            }
        }
    }

    // Maps an attribute index to its counterpart attribute
    private static int counterElement(int attribute)
    {
        if (attribute == 0)
            return 1;
        else if (attribute == 1)
            return 3;
        else if (attribute == 2)
            return 0;
        else if (attribute == 3)
            return 2;
        else
        {
            return -1;
        }
    }

    /**
     * Like the deck screen, but for partyPets with heroCursor. There is no scrolling: heroCursor is
     * used directly as the screen row, so only the first three entries can be shown or
     * highlighted.
     */
    public final void drawPetList(Graphics graphics)
    {
        drawBevel(1, graphics, 72, 16, 176, 208, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[1], -1, -1);
        drawBevel(0, graphics, 77, 20, 166, 200, PaletteConstants.uiColors[2], PaletteConstants.uiColors[2], PaletteConstants.uiColors[2], -1, -1);
        drawBevel(0, graphics, 82, 24, 156, 192, PaletteConstants.uiColors[5], PaletteConstants.uiColors[3], PaletteConstants.uiColors[4], -1, -1);
        drawBevel(3, graphics, 88, 113, 144, 79, PaletteConstants.uiColors[3], PaletteConstants.uiColors[3], PaletteConstants.uiColors[8], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5]);
        drawBevel(2, graphics, 88, 113, 143, 20, -1, -1, PaletteConstants.uiColors[9], PaletteConstants.uiColors[6], PaletteConstants.uiColors[7]);
        drawText(graphics, Labels.menuText[1], 98, 37, 11, 2);
        drawText(graphics, Labels.menuText[9], 98, 55, 11, 2);
        drawText(graphics, Labels.menuText[25], 98, 73, 11, 2);
        drawText(graphics, Labels.menuText[10], 98, 91, 11, 2);
        drawText(graphics, Labels.menuText[2], 88, 120, 11, 2);
        drawText(graphics, Labels.menuText[3], 88, 148, 11, 2);
        drawText(graphics, Labels.menuText[4], 88, 172, 11, 2);
        drawText(graphics, Labels.menuText[5], 182, 148, 11, 2);
        drawText(graphics, Labels.menuText[6], 182, 172, 11, 2);
        if (heroCursor < partyPets.size)
        {
            equipHero = (Hero)partyPets.get(heroCursor);
            String string = String.valueOf(equipHero.level);
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 127, 38, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            drawText(graphics, Labels.elementNames[GameData.petStats[equipHero.typeId][0]], 127, 55, PaletteConstants.elementColors[GameData.petStats[equipHero.typeId][0]], 2);
            drawText(graphics, Labels.personalityNames[equipHero.personality], 127, 73, 11, 2);
            drawText(graphics, Labels.elementNames[counterElement(GameData.petStats[equipHero.typeId][0])], 127, 91, PaletteConstants.elementColors[counterElement(GameData.petStats[equipHero.typeId][0])], 2);
            string = String.valueOf(equipHero.getAttack());
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 207 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 151, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            string = String.valueOf(equipHero.getDefense());
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 207 + (24 - string.length() * (72 / "0123456789/X".length())) / 2, 173, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 123, 124, 97, 5, PaletteConstants.uiColors[11]);
            // This screen uses a 97-pixel EXP bar and 66-pixel HP and MP bars. maxExp, getMaxHp
            // and getMaxMp must all be non-zero here too.
            drawBevel(2, graphics, 123, 124, equipHero.exp * 97 / equipHero.expToNext, 5, PaletteConstants.yellowPalette[0], PaletteConstants.yellowPalette[2], PaletteConstants.yellowPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.exp)).append("/").append(String.valueOf(equipHero.expToNext)).toString();
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 123 + (97 - string.length() * (72 / "0123456789/X".length())) / 2, 120, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 114, 153, 66, 5, PaletteConstants.uiColors[3]);
            drawBevel(2, graphics, 114, 153, equipHero.hp * 66 / equipHero.getMaxHp(), 5, PaletteConstants.redPalette[0], PaletteConstants.redPalette[2], PaletteConstants.redPalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.hp)).append("/").append(String.valueOf(equipHero.getMaxHp())).toString();
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 114 + (66 - string.length() * (72 / "0123456789/X".length())) / 2, 147, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
            fillBox(graphics, 114, 177, 66, 5, PaletteConstants.uiColors[3]);
            drawBevel(2, graphics, 114, 177, equipHero.mp * 66 / equipHero.getMaxMp(), 5, PaletteConstants.bluePalette[0], PaletteConstants.bluePalette[2], PaletteConstants.bluePalette[1], -1, -1);
            string = new StringBuffer().append(String.valueOf(equipHero.mp)).append("/").append(String.valueOf(equipHero.getMaxMp())).toString();
            drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 114 + (66 - string.length() * (72 / "0123456789/X".length())) / 2, 171, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        }
        statusBar.draw(graphics, 148, 204, false, false, false);
        String string = String.valueOf(gold);
        drawNumber(graphics, getCachedImage(31), string, "0123456789/X", 175 + (42 - string.length() * (72 / "0123456789/X".length())) / 2, 200, 72 / "0123456789/X".length(), 9, 0, 0, string.length());
        for (int row = 0; 3 > row; row++)
        {
            if (row == heroCursor)
            {
                drawBevel(2, graphics, 171, 44 + row * 21, 52, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
            }
            else
            {
                drawBevel(2, graphics, 171, 44 + row * 21, 52, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
            }
            if (row < partyPets.size)
            {
                Hero hero = (Hero) partyPets.get(row);
                // Marked entries get image 36 drawn first, so the name text lies on top of it.
                if (hero.deployed)
                {
                    graphics.drawImage(getCachedImage(36), 171, 46 + row * 21, 0);
                }
                switch (Labels.petNames[hero.typeId].length())
                {
                    case 2:
                        drawText(graphics, Labels.petNames[hero.typeId], 180, 45 + row * 21, 11, 1);
                        break;
                    case 3:
                        drawText(graphics, Labels.petNames[hero.typeId], 178, 45 + row * 21, 11, 0);
                        break;
                    case 4:
                        drawText(graphics, Labels.petNames[hero.typeId], 172, 45 + row * 21, 11, 2);
                        break;
                }
            }
        }

        if (confirmingHero)
        {
            // detailMode 24 gives a three-option menu 52 pixels tall. Any other mode gives the
            // six-option menu 103 pixels tall. detailRow must stay inside the chosen count, or no
            // row is highlighted.
            if (detailMode == 24)
            {
                drawBevel(4, graphics, 205, 56 + heroCursor * 17, 38, 52, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[4], -1, -1);
                for (int option = 0; option < 3; option++)
                {
                    if (option == detailRow)
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
                    }
                    else
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                    }
                }

                // Only the first label depends on the marked flag: menuText[12] when marked,
                // menuText[11] when not. The remaining options are the same either way.
                if (equipHero.deployed)
                {
                    drawText(graphics, Labels.menuText[12], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 34, 11, 0);
                }
                else
                {
                    drawText(graphics, Labels.menuText[11], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 34, 11, 0);
                }
                // The icon moves 16 pixels per option, while the option frames are 17 pixels
                // apart.
                drawIcon(graphics, 236, 67 + heroCursor * 17 + detailRow * 16);
            }
            else
            {
                drawBevel(4, graphics, 205, 56 + heroCursor * 17, 38, 103, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[4], -1, -1);
                for (int option = 0; option < 6; option++)
                {
                    if (option == detailRow)
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
                    }
                    else
                    {
                        drawBevel(2, graphics, 208, 59 + option * 17 + heroCursor * 17, 32, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                    }
                }

                if (equipHero.deployed)
                {
                    drawText(graphics, Labels.menuText[12], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[13], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[14], 211, 61 + heroCursor * 17 + 34, 11, 0);
                    drawText(graphics, Labels.menuText[15], 211, 61 + heroCursor * 17 + 51, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 68, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 85, 11, 0);
                }
                else
                {
                    drawText(graphics, Labels.menuText[11], 211, 61 + heroCursor * 17 + 0, 11, 0);
                    drawText(graphics, Labels.menuText[13], 211, 61 + heroCursor * 17 + 17, 11, 0);
                    drawText(graphics, Labels.menuText[14], 211, 61 + heroCursor * 17 + 34, 11, 0);
                    drawText(graphics, Labels.menuText[15], 211, 61 + heroCursor * 17 + 51, 11, 0);
                    drawText(graphics, Labels.menuText[25], 211, 61 + heroCursor * 17 + 68, 11, 0);
                    drawText(graphics, Labels.menuText[8], 211, 61 + heroCursor * 17 + 85, 11, 0);
                }
                drawIcon(graphics, 236, 67 + heroCursor * 17 + detailRow * 16);
            }
        }
        else
        {
            drawIcon(graphics, 220, 49 + heroCursor * 21);
        }
    }

    // Blinking frame around the selected cell of a five-column grid
    private void drawSelectionBox(Graphics graphics, int x, int y, int index, int cellWidth, int cellHeight)
    {
        // The tick cycles through 0 to 11. At 11 it resets to 0, giving a 12-call period.
        if (selectionTick > 10)
        {
            selectionTick = 0;
        }
        else
        {
            selectionTick++;
        }
        // Cells are laid out five per row: the column is index % 5 and the row is index / 5. For
        // index 0 to 4 the else branch gives the same positions without the division.
        if (index / 5 > 0)
        {
            // Ticks with tick % 4 below 2 draw the larger pair of frames, and the others draw the
            // smaller pair. The box therefore pulses every two calls.
            if (selectionTick % 4 < 2)
            {
                // setColor takes 0xRRGGBB. 16773120 is 0xFFF000 and 16753152 is 0xFFA000. The
                // inner rectangle gets the first colour and the outer one the second.
                graphics.setColor(16773120);
                graphics.drawRect(x - 2 + index % 5 * cellWidth, y - 2 + index / 5 * cellHeight, 21, 21);
                graphics.setColor(16753152);
                graphics.drawRect(x - 3 + index % 5 * cellWidth, y - 3 + index / 5 * cellHeight, 23, 23);
            }
            else
            {
                graphics.setColor(16773120);
                graphics.drawRect(x - 1 + index % 5 * cellWidth, y - 1 + index / 5 * cellHeight, 19, 19);
                graphics.setColor(16753152);
                graphics.drawRect(x - 2 + index % 5 * cellWidth, y - 2 + index / 5 * cellHeight, 21, 21);
            }
        }
        else if (selectionTick % 4 < 2)
        {
            graphics.setColor(16773120);
            graphics.drawRect(x - 2 + index * cellWidth, y - 2, 21, 21);
            graphics.setColor(16753152);
            graphics.drawRect(x - 3 + index * cellWidth, y - 3, 23, 23);
        }
        else
        {
            graphics.setColor(16773120);
            graphics.drawRect(x - 1 + index * cellWidth, y - 1, 19, 19);
            graphics.setColor(16753152);
            graphics.drawRect(x - 2 + index * cellWidth, y - 2, 21, 21);
        }
    }

    /**
    * Canvas that paints the pet item panel and the shop or inventory lists. The cursor and selection
    * state lives in static fields that the paint methods read and also assign.
    */
    public static ItemSlot selectedItem;
    public static byte listCursor;
    public static byte itemTab;

    /**
     * Paints the pet item panel. Up to four equipped-style slots are drawn at a 30 px pitch, and
     * the slot under cursorIndex shows its level, exp bar, animated sprite and description.
     */
    public final void drawMountList(Graphics g) {
        drawBevel(1, g, 72, 16, 176, 208, uiColors[0], uiColors[0], uiColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, uiColors[2], uiColors[2], uiColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, uiColors[5], uiColors[3], uiColors[4], -1, -1);
        drawBevel(1, g, 88, 32, 73, 73, uiColors[1], uiColors[1], uiColors[5], -1, -1);
        drawBevel(5, g, 89, 33, 71, 71, uiColors[2], uiColors[2], uiColors[5], -1, -1);
        drawBevel(3, g, 86, 141, 146, 68, uiColors[3], uiColors[3], uiColors[8], uiColors[5], uiColors[5]);
        drawBevel(2, g, 171, 38, 60, 14, uiColors[6], uiColors[5], uiColors[9], -1, -1);
        drawText(g, Labels.menuText[1], 173, 58, 11, 2);
        drawText(g, Labels.menuText[2], 173, 74, 11, 2);
        fillBox(g, 170, 96, 62, 5, uiColors[11]);
        for (int i = 0; i < 4; i++)
            g.drawImage(getCachedImage(25), 102 + i * 30, 117, 0);
        for (int i = 0; i < mountList.size; i++) {
            ItemSlot item = (ItemSlot) mountList.get(i);
            // Icons sit 2 px right of and 1 px below each slot frame. The icon id comes from
            // mountIconIds by item id.
            g.drawImage(getCachedImage(mountIconIds[item.id]), 104 + i * 30, 118, 0);
            if (item.selected)
                g.drawImage(getCachedImage(36), 104 + i * 30, 124, 0);
        }
        drawTile(g, 0, getCachedImage(4), 218, 121, 0, 0, 7, 11);
        drawTile(g, 0, getCachedImage(4), 89, 121, 2, 0, 7, 11);
        selectedItem = (ItemSlot) mountList.get(cursorIndex);
        // Everything below depends on a slot being under the cursor. When get returns null, only
        // the slot row and the selection box are painted.
        if (selectedItem != null) {
            // name layout depends on its length
            switch (Labels.mountNames[selectedItem.id].length()) {
                case 2:
                    drawText(g, Labels.mountNames[selectedItem.id], 178, 40, 11, 1);
                    break;
                case 3:
                    drawText(g, Labels.mountNames[selectedItem.id], 178, 40, 11, 0);
                    break;
                case 4:
                    drawText(g, Labels.mountNames[selectedItem.id], 178, 40, 11, 2);
                    break;
            }
            String lvStr = String.valueOf(selectedItem.level);
            // Digit glyphs are 72 / 12 = 6 px wide, one cell for each character of "0123456789/X".
            // Every numeric draw here assumes the strings hold only those characters.
            drawNumber(g, getCachedImage(31), lvStr, "0123456789/X", 203, 59, 72 / "0123456789/X".length(), 9, 0, 0, lvStr.length());
            // Fill width is scaled to the 62 px track drawn above. For example, 20 / 40 gives 31
            // px. maxExp must be nonzero, and exp is multiplied before dividing so integer
            // division does not truncate the width to 0.
            drawBevel(2, g, 170, 96, selectedItem.exp * 62 / selectedItem.expToNext, 5, yellowPalette[0], yellowPalette[2], yellowPalette[1], -1, -1);
            String expStr = new StringBuffer().append(String.valueOf(selectedItem.exp)).append("/").append(String.valueOf(selectedItem.expToNext)).toString();
            // Centres the "exp/max" text in the 62 px bar that starts at x 170. For example,
            // "15/40" is 5 * 6 = 30 px, so it starts at 170 + (62 - 30) / 2 = 186.
            drawNumber(g, getCachedImage(31), expStr, "0123456789/X", 170 + (62 - expStr.length() * (72 / "0123456789/X".length())) / 2, 92, 72 / "0123456789/X".length(), 9, 0, 0, expStr.length());
            petSprite.draw(g, 125, 91, false, false, false);
            // Advances the pet animation once per paint, so its speed follows the repaint rate.
            petSprite.advanceFrame();
            drawPagedText(g, 90, 146, 120, 64, formatText(Config.mountDescriptions[selectedItem.id], selectedItem, 2), false);
        }
        // Uses the same 30 px pitch as the slot row, so cursorIndex maps directly to a slot.
        drawSelectionBox(g, 103, 117, cursorIndex, 30, 25);
    }

    /**
     * Paints a scrollable list of four visible rows. Tab 0 shows only filteredEquipment. Tab 1 has sub-tabs
     * chosen by selectedTab: 0 is filteredEquipment with counts, 1 is shopConsumables with prices. Any other
     * tab value paints only the status bar and gold.
     */
    public final void drawItemList(Graphics g, int tab)
    {
        drawBevel(1, g, 72, 16, 176, 208, uiColors[0], uiColors[0], uiColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, uiColors[2], uiColors[2], uiColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, uiColors[5], uiColors[3], uiColors[4], -1, -1);
        drawBevel(3, g, 86, 133, 146, 67, uiColors[3], uiColors[3], uiColors[8], uiColors[5], uiColors[5]);
        drawBevel(1, g, 88, 48, 138, 74, uiColors[3], uiColors[3], uiColors[4], -1, -1);
        // highlighted row stays on the last visible row once the list scrolls
        byte cursorRow;
        // Keeps the highlight on row 3 once the cursor passes the fourth entry. The list window
        // then starts at selectedSlot - 3, so the selected entry is always drawn on the
        // highlighted row. For example, selectedSlot 6 shows entries 3 to 6 with row 3 lit.
        if((cursorRow = listCursor) > 3)
            cursorRow = 3;
        switch(tab) {
            case 0:
                if(!filteredEquipment.isEmpty()) {
                    // Read before any rows are drawn because the description below uses it.
                    // selectedSlot must index an existing entry.
                    selectedEntry = (Coord)filteredEquipment.get(listCursor);
                    for(int i = 0; i < 4; i++)
                    {
                        if(i == cursorRow)
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[6], uiColors[5], uiColors[8], -1, -1);
                        else
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
                    }
                    // Lists shorter than four draw only their own entries. The remaining row
                    // bevels stay empty.
                    if(filteredEquipment.size < 4)
                    {
                        for(int i = 0; i < filteredEquipment.size; i++)
                        {
                            Coord weapon = (Coord)filteredEquipment.get(i);
                            drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                            String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                            // Right-aligns "X<count>" against x 223. For example, "X12" is 3 * 6 =
                            // 18 px wide and starts at 205.
                            drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else
                    if(listCursor < 4)
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            Coord weapon = (Coord)filteredEquipment.get(i);
                            drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                            String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                            drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }

                    } else
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            // This branch is reached only when the list has at least four entries
                            // and selectedSlot is 4 or more. With selectedSlot below the list
                            // size, indices selectedSlot-3 to selectedSlot stay in range.
                            Coord weapon = (Coord)filteredEquipment.get(listCursor - 3 + i);
                            drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                            String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                            drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedEntry.id], true);
                    // The scroll bar covers the 76 px list height and is driven by the absolute
                    // selectedSlot, not the row.
                    drawScrollBar(g, 231, 48, 76, listCursor, filteredEquipment.size);
                } else
                {
                    for(int i = 0; i < 4; i++)
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);

                    // An empty list still draws four plain row bevels and shows a fixed message in
                    // the description box.
                    drawPagedText(g, 90, 137, 120, 54, "\u65E0\u7269\u54C1", true);
                }
                drawBevel(2, g, 88, 31, 30, 15, uiColors[6], uiColors[5], uiColors[8], -1, -1);
                drawText(g, Labels.menuText[17], 90, 33, 11, 2);
                break;

            case 1:
                switch (itemTab){
                    case 0:
                        if (!filteredEquipment.isEmpty()) {
                            selectedEntry = (Coord)filteredEquipment.get(listCursor);

                            for(int i = 0; i < 4; i++)
                            {
                                if(i == cursorRow)
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[6], uiColors[5], uiColors[8], -1, -1);
                                else
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
                            }

                            if(filteredEquipment.size < 4)
                            {
                                for(int i = 0; i < filteredEquipment.size; i++)
                                {
                                    Coord weapon = (Coord)filteredEquipment.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                                    drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }
                            } else
                            if(listCursor < 4)
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)filteredEquipment.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                                    drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            } else
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)filteredEquipment.get(listCursor - 3 + i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = new StringBuffer().append("X").append(String.valueOf(weapon.count)).toString();
                                    drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }
                            }
                            drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedEntry.id], true);
                            drawScrollBar(g, 231, 48, 76, listCursor, filteredEquipment.size);
                        } else {
                            for (int i = 0; i < 4; i++)
                                drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
                            drawPagedText(g, 90, 137, 120, 54, "\u65E0\u7269\u54C1", true);
                        }
                        break;
                    case 1:
                        if (!shopConsumables.isEmpty()) {
                            selectedEntry = (Coord)shopConsumables.get(listCursor);
                            for(int i = 0; i < 4; i++)
                            {
                                if(i == cursorRow)
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[6], uiColors[5], uiColors[8], -1, -1);
                                else
                                    drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
                            }
                            if(shopConsumables.size < 4)
                            {
                                for(int i = 0; i < shopConsumables.size; i++)
                                {
                                    Coord weapon = (Coord)shopConsumables.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    // The shown price is the item's first stat times 10, not a
                                    // stored price.
                                    String price = String.valueOf(GameData.consumableData[weapon.id][0] * 10);
                                    // The coin icon sits at a fixed x of 223 - (19 + 24) = 180,
                                    // whatever the digit count. Prices wider than about 7 glyphs
                                    // would overlap it.
                                    int pos = 19 + 4 * (72 / "0123456789/X".length());
                                    g.drawImage(getCachedImage(48), 223 - pos,53 + i * 17,0);
                                    drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            } else
                            if(listCursor < 4)
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)shopConsumables.get(i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = String.valueOf(GameData.consumableData[weapon.id][0] * 10);
                                    int pos = 19 + 4 * (72 / "0123456789/X".length());
                                    g.drawImage(getCachedImage(48), 223 - pos,53 + i * 17,0);
                                    drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            } else
                            {
                                for(int i = 0; i < 4; i++)
                                {
                                    Coord weapon = (Coord)shopConsumables.get(listCursor - 3 + i);
                                    drawText(g, Labels.itemNames[weapon.id], 97, 53 + i * 17, 11, 2);
                                    String price = String.valueOf(GameData.consumableData[weapon.id][0] * 10);
                                    int pos = 19 + 4 * (72 / "0123456789/X".length());
                                    g.drawImage(getCachedImage(48), 223 - pos,53 + i * 17,0);
                                    drawNumber(g, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()), 53 + i * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                                }

                            }
                            drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedEntry.id], true);
                            drawScrollBar(g, 231, 48, 76, listCursor, shopConsumables.size);
                        } else {
                            for (int i = 0; i < 4; i++)
                                drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5], uiColors[5], -1, -1);
                            drawPagedText(g, 90, 137, 120, 54, "\u65E0\u7269\u54C1", true);
                        }
                        break;
                }

                // Both sub-tab headers are drawn, and the one matching selectedTab is highlighted.
                // A selectedTab outside 0 and 1 highlights neither and draws no list.
                for(int i = 0; i < 2; i++)
                {
                    if(i == itemTab)
                        drawBevel(2, g, 88 + i * 30, 31, 30, 15, uiColors[6], uiColors[5], uiColors[8], -1, -1);
                    else
                        drawBevel(2, g, 88 + i * 30, 31, 30, 15, uiColors[1], uiColors[5], uiColors[5], -1, -1);
                }
                drawText(g, Labels.menuText[17], 90, 33, 11, 2);
                drawText(g, "\u5546\u5E97", 120, 33, 14, 2);
                break;
        }
        statusBar.draw(g, 148, 208, false, false, false);
        String goldStr = String.valueOf(gold);
        // Centres gold in a 42 px field at x 175. For example, 1234 is 24 px wide and starts at
        // 184.
        drawNumber(g, getCachedImage(31), goldStr, "0123456789/X", 175 + (42 - goldStr.length() * (72 / "0123456789/X".length())) / 2, 204, 72 / "0123456789/X".length(), 9, 0, 0, goldStr.length());
    }

    /**
    * Game canvas; the menu part draws a three-tab list (tab 0 consumableList, 1 filteredEquipment, 2 materialList)
    * with a description box, option popups, a tab bar and the gold total.
    */
    public static boolean stateFlag;
    public String[] lines;
    /**
     * Number of pages of the current paged text, recomputed on each draw.
     */
    public byte linesPerPage;
    /**
     * Current page of the text shown by drawPagedText; reset to 0 whenever new text is wrapped.
     */
    /**
     * Highlighted row in the item option popup.
     */

    /**
     * Draws the inventory menu for the tab in tabIndex. It keeps bagCursor as the selected entry
     * and, while inAction, overlays either the hero picker (pickingTarget) or the option popup
     * for the selection.
     */
    private void drawBag(Graphics g) {
        drawBevel(1, g, 72, 16, 176, 208, uiColors[0], uiColors[0], uiColors[1], -1, -1);
        drawBevel(0, g, 77, 20, 166, 200, uiColors[2], uiColors[2], uiColors[2], -1, -1);
        drawBevel(0, g, 82, 24, 156, 192, uiColors[5], uiColors[3], uiColors[4], -1, -1);
        drawBevel(3, g, 86, 133, 146, 67, uiColors[3], uiColors[3], uiColors[8], uiColors[5],
                uiColors[5]);
        drawBevel(1, g, 88, 48, 138, 74, uiColors[3], uiColors[3], uiColors[4], -1, -1);
        // Row of the highlighted entry among the four visible rows
        byte index;
        // bagCursor indexes the whole list; index is the row it lands on among the four visible
        // rows. Once bagCursor passes 3 the window scrolls so the selection stays on the last row,
        // e.g. bagCursor 6 shows entries 3..6 with row 3 highlighted.
        if ((index = bagCursor) > 3) {
            index = 3;
        }
        switch (tabIndex) {
            case 0:
                if (!consumableList.isEmpty()) {
                    // Recorded on every paint from bagCursor, so bagCursor must stay below
                    // consumableList.size or get throws.
                    selectedEntry = (Coord) consumableList.get(bagCursor);
                    for (int i = 0; i < 4; i++) {
                        if (i == index) {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[6], uiColors[5],
                                    uiColors[8], -1, -1);
                        } else {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5],
                                    uiColors[5], -1, -1);
                        }
                    }
                    // With fewer than four entries every entry is drawn from the top; rows left
                    // over stay as empty bevels.
                    if (consumableList.size < 4) {
                        for (int i = 0; i < consumableList.size; i++) {
                            Coord item = (Coord) consumableList.get(i);
                            drawText(g, Labels.itemNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            // Glyph width is 72 / 12 = 6 px, one per character of the digit strip,
                            // so counts are right-aligned to x 223; "X12" starts at 223 - 3 * 6 =
                            // 205.
                            drawNumber(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else if (bagCursor < 4) {
                        for (int i = 0; i < 4; i++) {
                            Coord item = (Coord) consumableList.get(i);
                            drawText(g, Labels.itemNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawNumber(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Scrolled window ending at bagCursor, e.g. bagCursor 5 draws entries 2,
                            // 3, 4, 5.
                            Coord item = (Coord) consumableList.get(bagCursor - 3 + i);
                            drawText(g, Labels.itemNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawNumber(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    }
                    drawScrollBar(g, 231, 48, 78, bagCursor, consumableList.size);
                    // The description is hidden while a hero is being chosen, because the stats
                    // panel uses the same area.
                    if (!pickingTarget) {
                        drawPagedText(g, 90, 137, 120, 54, Config.itemDescriptions[selectedEntry.id],
                                false);
                    }
                    if (inAction) {
                        if (pickingTarget) {
                            switch (actionType) {
                                case 0:
                                    // For actionType 0 the picker's first row is playerStats and gem
                                    // heroes follow, so offset 1..3 maps to partyPets index offset -
                                    // 1.
                                    switch (selectionOffset) {
                                        case 0:
                                            drawStats(g, 5, playerStats);
                                            break;
                                        case 1:
                                        case 2:
                                        case 3:
                                            drawStats(g, 6,
                                                    (Hero) partyPets.get(selectionOffset - 1));
                                            break;
                                    }
                                    break;
                                case 1:
                                    // For actionType 1 there is no playerStats row, so selectionOffset
                                    // indexes partyPets directly.
                                    switch (selectionOffset) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            drawStats(g, 6,
                                                    (Hero) partyPets.get(selectionOffset));
                                            break;
                                    }
                                    break;
                            }
                            // The picker is anchored beside the highlighted row and sized to
                            // selectionLimit rows at 17 px each plus a 1 px border.
                            drawBevel(4, g, 143, 57 + index * 17, 45,
                                    selectionLimit * 17 + 1, uiColors[0],
                                    uiColors[0], uiColors[4], -1, -1);
                            for (int i = 0; i < selectionLimit; i++) {
                                if (i == selectionOffset) {
                                    drawBevel(2, g, 146, 60 + i * 16 + index * 17, 39, 14,
                                            uiColors[6], uiColors[5],
                                            uiColors[8], -1, -1);
                                } else {
                                    drawBevel(2, g, 146, 60 + i * 16 + index * 17, 39, 14,
                                            uiColors[1], uiColors[5],
                                            uiColors[5], -1, -1);
                                }
                            }
                            switch (actionType) {
                                case 0:
                                    drawText(g, Labels.menuText[0], 146, 62 + index * 17, 11,
                                            1);
                                    for (int i = 0; i < partyPets.size; i++) {
                                        Hero hero = (Hero) partyPets.get(i);
                                        drawText(g, Labels.petNames[hero.typeId], 146,
                                                62 + (i + 1) * 16 + index * 17, 11, 2);
                                    }
                                    break;
                                case 1:
                                    for (int i = 0; i < partyPets.size; i++) {
                                        Hero hero = (Hero) partyPets.get(i);
                                        drawText(g, Labels.petNames[hero.typeId], 146,
                                                62 + i * 16 + index * 17, 11, 2);
                                    }
                                    break;
                            }
                            // This break leaves the tab switch, so while the hero picker is open
                            // the item option popup below is never drawn. The tab bar and gold are
                            // still drawn after the switch.
                            break;
                        }
                        // Column 7 of the item's table row sets how many options the popup offers:
                        // 0 gives three, 1 gives two, 2 gives only the last. Box heights 52, 35
                        // and 18 follow the row count.
                        switch (GameData.consumableData[selectedEntry.id][7]) {
                            case 0:
                                drawBevel(4, g, 143, 57 + index * 17, 38, 52, uiColors[0],
                                        uiColors[0], uiColors[4], -1, -1);
                                for (int i = 0; i < 3; i++) {
                                    if (i == cursor) {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                uiColors[6], uiColors[5],
                                                uiColors[8], -1, -1);
                                    } else {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                uiColors[1], uiColors[5],
                                                uiColors[5], -1, -1);
                                    }
                                }
                                drawText(g, Labels.menuText[20], 149, 63 + index * 17, 11, 2);
                                drawText(g, Labels.menuText[23], 149, 79 + index * 17, 11, 2);
                                drawText(g, Labels.menuText[8], 149, 95 + index * 17, 11, 2);
                                break;
                            case 1:
                                drawBevel(4, g, 143, 57 + index * 17, 38, 35, uiColors[0],
                                        uiColors[0], uiColors[4], -1, -1);
                                for (int i = 0; i < 2; i++) {
                                    if (i == cursor) {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                uiColors[6], uiColors[5],
                                                uiColors[8], -1, -1);
                                    } else {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                uiColors[1], uiColors[5],
                                                uiColors[5], -1, -1);
                                    }
                                }
                                drawText(g, Labels.menuText[23], 149, 63 + index * 17, 11, 2);
                                drawText(g, Labels.menuText[8], 149, 79 + index * 17, 11, 2);
                                break;
                            case 2:
                                drawBevel(4, g, 143, 57 + index * 17, 38, 18, uiColors[0],
                                        uiColors[0], uiColors[4], -1, -1);
                                for (int i = 0; i < 1; i++) {
                                    if (i == cursor) {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                uiColors[6], uiColors[5],
                                                uiColors[8], -1, -1);
                                    } else {
                                        drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14,
                                                uiColors[1], uiColors[5],
                                                uiColors[5], -1, -1);
                                    }
                                }
                                drawText(g, Labels.menuText[8], 149, 63 + index * 17, 11, 2);
                                break;
                        }
                    }
                    break;
                } else {
                    // Empty list: four blank rows and a centred placeholder message; no scroll bar
                    // is drawn.
                    for (int i = 0; i < 4; i++) {
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5],
                                uiColors[5], -1, -1);
                    }
                    drawPagedText(g, 90, 137, 120, 54, "无物品", true);
                }
                break;
            case 1:
                if (!filteredEquipment.isEmpty()) {
                    // Same rule as the item tab: bagCursor must be a valid index into filteredEquipment.
                    selectedEquipment = (Actor) filteredEquipment.get(bagCursor);
                    for (int i = 0; i < 4; i++) {
                        if (i == index) {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[6], uiColors[5],
                                    uiColors[8], -1, -1);
                        } else {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5],
                                    uiColors[5], -1, -1);
                        }
                    }
                    // Armor rows carry no count, only the name.
                    if (filteredEquipment.size < 4) {
                        for (int i = 0; i < filteredEquipment.size; i++) {
                            Actor armor = (Actor) filteredEquipment.get(i);
                            drawText(g, Labels.equipmentNames[armor.itemId], 100, 53 + i * 17, 11, 2);
                        }
                    } else if (bagCursor < 4) {
                        for (int i = 0; i < 4; i++) {
                            Actor armor = (Actor) filteredEquipment.get(i);
                            drawText(g, Labels.equipmentNames[armor.itemId], 100, 53 + i * 17, 11, 2);
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Same scrolled window as the item tab.
                            Actor armor = (Actor) filteredEquipment.get(bagCursor - 3 + i);
                            drawText(g, Labels.equipmentNames[armor.itemId], 100, 53 + i * 17, 11, 2);
                        }
                    }
                    drawScrollBar(g, 231, 48, 78, bagCursor, filteredEquipment.size);
                    drawPagedText(g, 90, 137, 120, 54, Config.equipDescriptions[selectedEquipment.itemId],
                            false);
                    // Armors always get the three-option popup; no table lookup decides the count.
                    if (inAction) {
                        drawBevel(4, g, 143, 57 + index * 17, 38, 52, uiColors[0], uiColors[0],
                                uiColors[4], -1, -1);
                        for (int i = 0; i < 3; i++) {
                            if (i == cursor) {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, uiColors[6], uiColors[5],
                                        uiColors[8], -1, -1);
                            } else {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, uiColors[1], uiColors[5],
                                        uiColors[5], -1, -1);
                            }
                        }
                        drawText(g, Labels.menuText[20], 149, 63 + index * 17, 11, 2);
                        drawText(g, Labels.menuText[23], 149, 79 + index * 17, 11, 2);
                        drawText(g, Labels.menuText[8], 149, 95 + index * 17, 11, 2);
                    }
                    break;
                } else {
                    for (int i = 0; i < 4; i++) {
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5],
                                uiColors[5], -1, -1);
                    }
                    drawPagedText(g, 90, 137, 120, 54, "无装备", true);
                }
                break;
            case 2:
                if (!materialList.isEmpty()) {
                    // bagCursor must be a valid index into materialList.
                    selectedEntry = (Coord) materialList.get(bagCursor);
                    for (int i = 0; i < 4; i++) {
                        if (i == index) {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[6], uiColors[5],
                                    uiColors[8], -1, -1);
                        } else {
                            drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5],
                                    uiColors[5], -1, -1);
                        }
                    }
                    if (materialList.size < 4) {
                        for (int i = 0; i < materialList.size; i++) {
                            Coord item = (Coord) materialList.get(i);
                            drawText(g, Labels.materialNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawNumber(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else if (bagCursor < 4) {
                        for (int i = 0; i < 4; i++) {
                            Coord item = (Coord) materialList.get(i);
                            drawText(g, Labels.materialNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawNumber(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            Coord item = (Coord) materialList.get(bagCursor - 3 + i);
                            drawText(g, Labels.materialNames[item.id], 100, 53 + i * 17, 11, 2);
                            String countText = new StringBuffer().append("X")
                                    .append(String.valueOf(item.count)).toString();
                            drawNumber(g, getCachedImage(31), countText,
                                    "0123456789/X",
                                    223 - countText.length()
                                            * (72 / "0123456789/X".length()),
                                    53 + i * 17, 72 / "0123456789/X".length(),
                                    9, 0, 0, countText.length());
                        }
                    }
                    drawScrollBar(g, 231, 48, 78, bagCursor, materialList.size);
                    drawPagedText(g, 90, 137, 120, 54, Config.materialDescriptions[selectedEntry.id],
                            false);
                    // Materials always get the two-option popup.
                    if (inAction) {
                        drawBevel(4, g, 143, 57 + index * 17, 38, 34, uiColors[0], uiColors[0],
                                uiColors[4], -1, -1);
                        for (int i = 0; i < 2; i++) {
                            if (i == cursor) {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, uiColors[6], uiColors[5],
                                        uiColors[8], -1, -1);
                            } else {
                                drawBevel(2, g, 146, 60 + i * 16 + index * 17, 32, 14, uiColors[1], uiColors[5],
                                        uiColors[5], -1, -1);
                            }
                        }
                        drawText(g, Labels.menuText[23], 149, 63 + index * 17, 11, 2);
                        drawText(g, Labels.menuText[8], 149, 79 + index * 17, 11, 2);
                        break;
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        drawBevel(2, g, 91, 50 + i * 17, 132, 14, uiColors[1], uiColors[5],
                                uiColors[5], -1, -1);
                    }
                    drawPagedText(g, 90, 137, 120, 54, "无材料", true);
                }
                break;
            default:
        }
        // Tab headers are 30 px wide side by side from x 88; the one in tabIndex is highlighted.
        for (int i = 0; i < 3; i++) {
            if (i == tabIndex) {
                drawBevel(2, g, 88 + i * 30, 31, 30, 15, uiColors[6], uiColors[5],
                        uiColors[8], -1, -1);
            } else {
                drawBevel(2, g, 88 + i * 30, 31, 30, 15, uiColors[1], uiColors[5],
                        uiColors[5], -1, -1);
            }
        }
        drawText(g, Labels.menuText[17], 90, 33, 11, 2);
        drawText(g, Labels.menuText[18], 120, 33, 11, 2);
        drawText(g, Labels.menuText[19], 150, 33, 11, 2);

        statusBar.draw(g, 148, 208, false, false, false);
        String goldText=String.valueOf(gold);
        // Centres the gold digits in a 42 px slot starting at x 175, e.g. gold 1500 gives 175 +
        // (42 - 24) / 2 = 184.
        drawNumber(g, getCachedImage(31), goldText, "0123456789/X", 175+(42-goldText.length()*(72/"0123456789/X".length()))/2, 204, 72/"0123456789/X".length(), 9, 0, 0, goldText.length());

    }

    // Draws wrapped text one page at a time, with a page counter or scroll arrows when it spans several pages
    private void drawPagedText(Graphics g, int x, int y, int width, int height, String text, boolean center) {
        // Modes 6 and 5 show fixed text and bypass the cache, so lastText and the current page are
        // left as they were. Otherwise the text is rewrapped only when it changes, and the page is
        // reset to the first. lastText must be non-null before the first call.
        if (detailMode == 6) {
            this.lines = Config.helpPage;
        } else if (detailMode == 5) {
            this.lines = Config.aboutPage;
        } else if (!this.lastText.equals(text)) {
            this.lastText = text;
            this.lines = wrapText(text, font, width, '^');
            actionState = 0;
        }
        g.setColor(8866340);
        // Lines per page is how many font lines fit in height, rounded down.
        this.linesPerPage = (byte) (height / font.getHeight());
        // Page count is the ceiling of lines / linesPerPage, e.g. 7 lines at 3 per page give 3
        // pages.
        menuCount = (byte) (this.lines.length / this.linesPerPage);
        if (this.lines.length % this.linesPerPage != 0) {
            menuCount = (byte) (menuCount + 1);
        }
        // Draws only the lines of page actionState; line % linesPerPage gives the row within the
        // box.
        for (int line = actionState * this.linesPerPage; line < (actionState + 1) * this.linesPerPage; line++) {
            if (line < this.lines.length) {
                if (center) {
                    g.drawString(this.lines[line], x + (width - font.stringWidth(this.lines[line])) / 2, y + (line % this.linesPerPage) * font.getHeight(), 0);
                } else {
                    g.drawString(this.lines[line], x, y + (line % this.linesPerPage) * font.getHeight(), 0);
                }
            }
        }
        // Resets the clip to the full 320x240 screen before the page indicators are drawn.
        g.setClip(0, 0, 320, 240);
        // Page indicators only appear when the text spans more than one page.
        if (menuCount > 1) {
            if (detailMode == 6 || detailMode == 5) {
                String pageText = new StringBuffer().append(String.valueOf(actionState + 1)).append("/").append(String.valueOf(menuCount)).toString();
                // Centres the "page/total" counter on the 320 px screen, e.g. "2/3" gives (320 -
                // 18) / 2 = 151.
                int pageX = (320 - (72 / "0123456789/X".length()) * pageText.length()) / 2;
                drawNumber(g, getCachedImage(31), pageText, "0123456789/X", pageX, y + height, 72 / "0123456789/X".length(), 9, 0, 0, pageText.length());
                // frameTick wraps after 100. With frameTick % 6 the arrows alternate every three
                // frames between 8 px and 4 px from the counter, so they pulse.
                frameTick = (byte) (frameTick + 1);
                if (frameTick > 100) {
                    frameTick = 0;
                }
                if (frameTick % 6 < 3) {
                    drawTile(g, 0, getCachedImage(4), (pageX - 8) - 7, y + height, 2, 0, 7, 11);
                    drawTile(g, 0, getCachedImage(4), pageX + 8 + (72 / "0123456789/X".length()) * pageText.length(), y + height, 0, 0, 7, 11);
                    // Ends the method here so only the wide arrow pair is drawn this frame.
                    return;
                }
                drawTile(g, 0, getCachedImage(4), (pageX - 4) - 7, y + height, 2, 0, 7, 11);
                drawTile(g, 0, getCachedImage(4), pageX + 4 + (72 / "0123456789/X".length()) * pageText.length(), y + height, 0, 0, 7, 11);
            } else if (height > 64) {
                // Taller boxes place the label (height - 48) / 2 below the top, e.g. height 80
                // gives 16.
                int arrowOffset = (height - 48) / 2;
                g.drawImage(getCachedImage(35), x + width + 10, y - 2, 0);
                drawTextVertical(g, Labels.menuText[26], (x + width) + 8, y + arrowOffset, 11, 2);
                drawTile(g, 0, getCachedImage(35), x + width + 10, (y + height) + 2, 3, 0, 9, 6);
            } else {
                // Short boxes place the label at a fixed offset and the lower arrow 48 px below
                // it.
                g.drawImage(getCachedImage(35), x + width + 10, y - 2, 0);
                drawTextVertical(g, Labels.menuText[26], (x + width) + 8, (y + 6) - 2, 11, 2);
                drawTile(g, 0, getCachedImage(35), x + width + 10, ((y + 6) + 48) + 2, 3, 0, 9, 6);
            }
        }
    }

    /**
     * Draws a vertical scroll bar: end caps 6 px tall at top and bottom and a track between them,
     * with a thumb whose position follows offset. total must be at least 1; the callers only draw
     * it for a non-empty list.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int h, int offset, int total) {
        int midH = h - 12;
        // Thumb height is the track length divided by the entry count, rounded down, e.g. h 78
        // leaves a 66 px track, and 10 entries give a 6 px thumb.
        int scrollY = midH / total;
        g.drawImage(getCachedImage(53), x, y, 0);
        g.setColor(uiColors[6]);
        g.drawLine(x + 2, y + 6, x + 2, (y + 6) + midH);
        g.drawImage(getCachedImage(53), x, (y + 6) + midH, 0);
        g.setColor(16750935);
        // The thumb for entry offset starts offset thumb-heights below the top cap, e.g. offset 9
        // with a 6 px thumb starts at y + 60.
        g.fillRect(x, y + 6 + offset * scrollY, 5, scrollY);
    }

    public final void run() {
        while ( !linkOpened ) {
            try {
                // This check runs at the top of every frame, before keys are read. The busy flag
                // keeps the dialog from being reopened while one is in progress. Whichever way it
                // is answered, onMenuAction gets the result for entry 1.
                if ( eventValues[3] == eventValues[1] && flags2[1] == 0 && !busy ) {
                    if ( confirmPurchase( 1, Config.purchaseTexts[1], 40 ) ) {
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
                long now = 0;
                now = System.currentTimeMillis();
                long elapsed = now - frameStart;
                if ( elapsed < 1000 / frameRate ) {
                    try {
                        Thread.sleep( 1000 / frameRate - elapsed );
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

    
    
    private static void addParticle() {
        Particle particle = new Particle();
        // The particle is stored in screen coordinates (world position minus camera), while the
        // sprite below uses world coordinates. For example, focus y 300 with cameraY 100 gives
        // particle y 87 and targetY 47: the target is always 40 px above the start.
        particle.x = ( GameCanvas.player.posX - cameraX );
        particle.y = ( GameCanvas.player.posY - cameraY - 100 ) - 13;
        particle.speed = ( 4 );
        particle.minY = ( GameCanvas.player.posY - cameraY - 100 ) - 13 - 40;
        GameObject sprite = createSprite( 13, 1, true );
        Sprite base = sprite;
        sprite.selected = true;
        base.posX = GameCanvas.player.posX;
        base.posY = GameCanvas.player.posY - 60;
        base.groundY = GameCanvas.player.posY - 60;
        // Only the Bounds record goes into the particles list; the sprite is not added to it here.
        particles.add( particle );
    }

    public static byte currentState;
    public static int scrollOffset;
    public static Sprite auxSprite;
    public boolean confirmExit;
    public static long frameStart;
    public static int phase;
    // vertical strip reveal of an image
    public static int revealCellHeight;
    public static int revealHeight;

    private void handleBagKeys() {
        if ( isKeyPressed( 0x40 )/* back */ ) {
            if ( !inAction ) {
                setState( mapType, 4 );
            } else {
                if ( pickingTarget ) {
                    pickingTarget = false;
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
                bagCursor = 0;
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
                bagCursor = 0;
                if ( tabIndex == 1 ) {
                    refreshItemList();
                    return;
                }
            }
        } else if ( isKeyPressed( 0x104 )/* UP */ ) {
            if ( !inAction ) {
                switch ( tabIndex ) {
                    case 0:
                        --bagCursor;
                        if ( bagCursor < 0 ) {
                            // When the list is empty, this wrap leaves bagCursor at -1.
                            bagCursor = (byte) ( consumableList.size - 1 );
                        }
                        return;

                    case 1:
                        --bagCursor;
                        if ( bagCursor < 0 ) {
                            bagCursor = (byte) ( filteredEquipment.size - 1 );
                        }
                        return;

                    case 2:
                        --bagCursor;
                        if ( bagCursor < 0 ) {
                            bagCursor = (byte) ( materialList.size - 1 );
                        }
                        break;
                }
            } else {
                // While a sub-selection is pending, UP and DOWN move selectionOffset within
                // 0..selectionLimit-1 and do not wrap.
                if ( pickingTarget ) {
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
                        bagCursor = (byte) ( ( bagCursor + 1 ) % Math.max( 1, consumableList.size ) );
                        return;

                    case 1:
                        bagCursor = (byte) ( ( bagCursor + 1 ) % Math.max( 1, filteredEquipment.size ) );
                        return;

                    case 2:
                        bagCursor = (byte) ( ( bagCursor + 1 ) % Math.max( 1, materialList.size ) );
                        break;
                }
            } else if ( !pickingTarget ) {
                switch ( tabIndex ) {
                    case 0:
                        selectedEntry = (Coord) consumableList.get( bagCursor );
                        // Column 7 of the building table sets how many action rows exist. Value 0
                        // gives three rows (0..2), value 1 gives two rows (0..1), and value 2
                        // gives a single row, so the cursor never moves.
                        switch ( GameData.consumableData[selectedEntry.id][7] ) {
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
                if ( pickingTarget ) {
                    switch ( actionType ) {
                        case 0:
                            // For action type 0, row 0 is a separate option and the remaining rows
                            // are zero-based indexes offset by one. For example, selectionOffset 3
                            // calls applyItemEffect with index 2. Action type 1 uses the row
                            // number directly.
                            if ( selectionOffset == 0 ) {
                                applyItemEffect( selectedEntry, 0, 0 );
                            } else {
                                applyItemEffect( selectedEntry, 1, selectionOffset - 1 );
                            }
                            break;

                        case 1:
                            applyItemEffect( selectedEntry, 1, selectionOffset );
                            break;
                    }
                    pickingTarget = false;
                    return;
                }
                // execute action
                switch ( tabIndex ) {

                    case 0:
                        selectedEntry = (Coord) consumableList.get( bagCursor );
                        // These cursor cases follow the same row counts as the DOWN handling. The
                        // last row of each layout only closes the action menu.
                        switch ( GameData.consumableData[selectedEntry.id][7] ) {
                            case 0:
                                switch ( cursor ) {
                                    case 0:
                                        setSelectionMode( GameData.consumableData[selectedEntry.id][6] );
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
                                // item: 0 uses wornWeapon, 1 uses wornArmour. Any other value only
                                // closes the action menu.
                                if ( GameData.equipTable[selectedEquipment.itemId][0] == 0 ) {
                                    // The swap must run before the slot field is reassigned,
                                    // because it needs the old item to put it back into the filteredEquipment
                                    // list.
                                    swapEquipment( selectedEquipment, wornWeapon, bagCursor );
                                    wornWeapon = selectedEquipment;
                                } else if ( GameData.equipTable[selectedEquipment.itemId][0] == 1 ) {
                                    swapEquipment( selectedEquipment, wornArmour, bagCursor );
                                    wornArmour = selectedEquipment;
                                }
                                cursor = 0;
                                inAction = false;
                                return;
                                
                            case 1://sell
                                queueAction( 1, 2 );
                                // The confirmation text is wrapped to 310 px at '^' markers, and
                                // the price from column 5 of the equip table is appended after the
                                // second segment.
                                messageLines = wrapText( new StringBuffer().append( "\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a" ).append( GameData.equipTable[selectedEquipment.itemId][5] ).toString(), font, 310, '^' );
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
                    if ( !consumableList.isEmpty() ) {
                        cursor = 0;
                        inAction = true;
                    }
                    break;

                case 1:
                    if ( !filteredEquipment.isEmpty() ) {
                        cursor = 0;
                        inAction = true;
                    }
                    break;

                case 2:
                    if ( !materialList.isEmpty() ) {
                        cursor = 0;
                        inAction = true;
                    }
                    break;
            }
        } else if ( isKeyPressed( 0x10000 ) ) {
            // Cycles the screen buttons, wrapping at menuCount. Clearing the key state stops the
            // same press from being handled again on the next frame.
            actionState = (byte) ( ( actionState + 1 ) % menuCount );
            resetKeys();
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
                    // that index. When called with the filteredEquipment index of the item being equipped,
                    // the returned item lands in that slot first, shifting the new item one place
                    // down. The removal below then takes the new item out, so the returned item
                    // ends up exactly where the new one was.
                    if ( position != -1 ) {
                        filteredEquipment.insert( entry, position );
                    } else {
                        filteredEquipment.add( entry );
                    }
                }
            }
        }
        if ( equipping != null ) {
            for ( int i = 0; i < bag.size; i++ ) {
                Actor entry = (Actor) bag.get( i );
                if ( equipping.itemId == entry.itemId ) {
                    entry.equipped = true;
                    filteredEquipment.remove( entry );
                }
            }
        }
    }

    private void handleSkillListInput() {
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
                    switch ( GameData.skillTable[selectedSkill.typeId][7] ) {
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
                if ( equipCursor > equipHero.skills.size - 1 ) {
                    equipCursor = 0;
                    return;
                }
            } else if ( isKeyPressed( 0x104 ) ) {
                if ( actionLocked ) {
                    switch ( GameData.skillTable[selectedSkill.typeId][7] ) {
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
                    equipCursor = (byte) ( equipHero.skills.size - 1 );
                    return;
                }
            } else if ( isKeyPressed( 0xb0 ) ) {
                if ( actionLocked ) {
                    switch ( GameData.skillTable[selectedSkill.typeId][7] ) {
                        case 0:
                            switch ( detailCursor ) {
                                case 0:
                                    // Items below level 5 go to promptSkillUpgrade. At level 5 or
                                    // higher, only message 4 is shown.
                                    if ( selectedSkill.level < 5 ) {
                                        promptSkillUpgrade( selectedSkill );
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
                                    if ( selectedSkill.level < 5 ) {
                                        promptSkillUpgrade( selectedSkill );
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
                    resetKeys();
                }
            }
        }
    }

    public final void handleMountInput() {
        if ( isKeyPressed( 0x40 ) ) {
            setState( (byte) 15, 2 );
        } else if ( isKeyPressed( 0x201 ) ) {
            --cursorIndex;
            if ( cursorIndex < 0 ) {
                cursorIndex = (byte) ( mountList.size - 1 );
            }
            // Detail mode 24 builds the preview from column 1 of the slot table with argument 0.
            // Other modes use column 0 with argument 1.
            if ( detailMode == 24 ) {
                petSprite = createSprite( GameData.mountInfo[( (ItemSlot) mountList.get( cursorIndex ) ).id][1], 0, false );
                return;
            } else {
                petSprite = createSprite( GameData.mountInfo[( (ItemSlot) mountList.get( cursorIndex ) ).id][0], 1, false );
                return;
            }
        } else if ( isKeyPressed( 0x402 ) ) {
            cursorIndex = (byte) ( ( cursorIndex + 1 ) % mountList.size );
            if ( detailMode == 24 ) {
                petSprite = createSprite( GameData.mountInfo[( (ItemSlot) mountList.get( cursorIndex ) ).id][1], 0, false );
                return;
            } else {
                petSprite = createSprite( GameData.mountInfo[( (ItemSlot) mountList.get( cursorIndex ) ).id][0], 1, false );
                return;
            }
        } else if ( isKeyPressed( 0xb0 ) ) {
            if ( cursorIndex < mountList.size ) {
                ItemSlot selectedItem = (ItemSlot) mountList.get( cursorIndex );
                // Confirming an entry whose column-0 value differs from playerForm makes it
                // the only selected entry. Confirming the same value again clears the selection
                // and sets playerForm to 4, the same value the exit path resets it to.
                if ( playerForm != (byte) GameData.mountInfo[selectedItem.id][0] ) {
                    playerForm = (byte) GameData.mountInfo[selectedItem.id][0];
                    for ( int i = 0; i < mountList.size; ++i ) {
                        ItemSlot slot = (ItemSlot) mountList.get( i );
                        if ( slot.selected ) {
                            slot.selected = false;
                        }
                    }
                    selectedItem.selected = true;
                } else {
                    playerForm = 4;
                    selectedItem.selected = false;
                }
                // Sprites are rebuilt only outside mode 24 and only when the focus sprite's form
                // no longer matches the chosen value.
                if ( detailMode != 24 && playerForm != player.type ) {
                    GameObject.loadPlayerForm();
                    updateSprites();
                }
            }
        } else if ( isKeyPressed( 0x10000 ) ) {
            actionState = (byte) ( ( actionState + 1 ) % menuCount );
            resetKeys();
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

    private void handleCatalogInput() {
        if ( isKeyPressed( 0x40 ) ) {
            setState( (byte) 15, 2 );
        } else if ( isKeyPressed( 0x104 )/* UP */ ) {
            if ( detailPanel != null ) {
                // The frames are released before catalogCursor changes, because the group index is
                // read from the current map's entry. Moving first would release the wrong group.
                releaseAnimFrames( GameData.petStats[catalogCursor][7] );
            }
            --catalogCursor;
            if ( catalogCursor < 0 ) {
                catalogCursor = (byte) ( GameData.petStats.length - 1 );
            }
            detailPanel = createSprite( GameData.petStats[catalogCursor][7], 0, false );
        } else if ( isKeyPressed( 0x808 )/* DOWN */ ) {
            if ( detailPanel != null ) {
                releaseAnimFrames( GameData.petStats[catalogCursor][7] );
            }
            // catalogCursor wraps over the species table in both directions.
            catalogCursor = (byte) ( ( catalogCursor + 1 ) % GameData.petStats.length );
            detailPanel = createSprite( GameData.petStats[catalogCursor][7], 0, false );
        } else if ( isKeyPressed( 0x10000 ) ) {
            actionState = (byte) ( ( actionState + 1 ) % menuCount );
            resetKeys();
            return;
        }
    }

    private void handlePauseMenuKeys() {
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
                    GameCanvas.playerStats = null;
                    GameCanvas.wornArmour = null;
                    GameCanvas.wornWeapon = null;
                    GameCanvas.inShop = false;
                    GameCanvas.flying = false;
                    GameCanvas.animating = false;
                    GameCanvas.playerForm = 4;
                    GameCanvas.spawnAction = -1;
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
                    // is always exit. Saving is refused with message 21 while mapIndex is 2 or
                    // 7.
                    switch ( menuCursor ) {
                        case 0:
                            if ( mapIndex == 2 || mapIndex == 7 ) {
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
                        if ( mapIndex == 2 || mapIndex == 7 ) {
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
                        if ( mapIndex == 2 || mapIndex == 7 ) {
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
                    if ( mapIndex == 2 || mapIndex == 7 ) {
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

    private void drawPauseMenu(Graphics g) {
        int panelHeight;
        // The panel is centred vertically on the 240 px screen: 170 px tall gives a top of 35, and
        // 142 px gives a top of 49. The three nested bevels share a centre x of 160 and step
        // inward by 5 px horizontally and 4 px vertically.
        if (extendedMenu) {
            panelHeight = 170;
        } else {
            panelHeight = 142;
        }
        this.drawBevel(1, g, 107, (240 - panelHeight) / 2, 106, panelHeight, GameCanvas.uiColors[0], GameCanvas.uiColors[0], GameCanvas.uiColors[1], -1, -1);
        this.drawBevel(0, g, 112, (240 - panelHeight) / 2 + 4, 96, panelHeight - 8, GameCanvas.uiColors[2], GameCanvas.uiColors[2], GameCanvas.uiColors[2], -1, -1);
        this.drawBevel(0, g, 117, (240 - panelHeight) / 2 + 8, 86, panelHeight - 16, GameCanvas.uiColors[5], GameCanvas.uiColors[3], GameCanvas.uiColors[4], -1, -1);
        for (int i = 0; i < Labels.pauseMenuItems.length; ++i) {
            if (demoMode) {
                if (GameCanvas.menuCursor == i) {
                    // The text x assumes 15 px per character: (320 - length * 15) / 2 + 2. For
                    // example, 4 characters give x = 132. Rows are spaced 29 px apart.
                    this.drawText(g, Labels.pauseMenuItems[i], (320 - Labels.pauseMenuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 21 + i * 29, 11, 0);
                } else {
                    this.drawBevel(1, g, 123, (240 - panelHeight) / 2 + 16 + i * 29, 74, 20, GameCanvas.uiColors[3], GameCanvas.uiColors[3], GameCanvas.uiColors[8], GameCanvas.uiColors[6], GameCanvas.uiColors[7]);
                    this.drawText(g, Labels.pauseMenuItems[i], (320 - Labels.pauseMenuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 20 + i * 29, 11, 0);
                }
            } else if (GameCanvas.menuCursor == i) {
                // The selected row is drawn one pixel lower than the others (17 and 21 instead of
                // 16 and 20). In demo mode the selected row gets no bevel at all.
                this.drawBevel(1, g, 123, (240 - panelHeight) / 2 + 17 + i * 29, 74, 20, GameCanvas.uiColors[3], GameCanvas.uiColors[3], GameCanvas.uiColors[9], GameCanvas.uiColors[6], GameCanvas.uiColors[7]);
                // The entry equal to menu item 1 is drawn with argument 12 instead of 11.
                if (Labels.pauseMenuItems[i].equals(Labels.pauseMenuItems[1])) {
                    this.drawText(g, Labels.pauseMenuItems[i], (320 - Labels.pauseMenuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 21 + i * 29, 12, 0);
                } else {
                    this.drawText(g, Labels.pauseMenuItems[i], (320 - Labels.pauseMenuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 21 + i * 29, 11, 0);
                }
            } else {
                this.drawBevel(1, g, 123, (240 - panelHeight) / 2 + 16 + i * 29, 74, 20, GameCanvas.uiColors[3], GameCanvas.uiColors[3], GameCanvas.uiColors[8], GameCanvas.uiColors[6], GameCanvas.uiColors[7]);
                if (Labels.pauseMenuItems[i].equals(Labels.pauseMenuItems[1])) {
                    this.drawText(g, Labels.pauseMenuItems[i], (320 - Labels.pauseMenuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 20 + i * 29, 12, 0);
                } else {
                    this.drawText(g, Labels.pauseMenuItems[i], (320 - Labels.pauseMenuItems[i].length() * 15) / 2 + 2, (240 - panelHeight) / 2 + 20 + i * 29, 11, 0);
                }
            }
            // The icon always follows menuCursor, not the loop row.
            this.drawIcon(g, 183, (240 - panelHeight) / 2 + 17 + GameCanvas.menuCursor * 29 + 13);
        }
        // The prompts are drawn after the list so they cover it.
        if (this.confirmSave) {
            this.drawFrame(g, 0, GameCanvas.bannerBoxTop, 320, GameCanvas.bannerBoxHeight);
            this.drawOutlinedString(g, "\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f", (320 - GameCanvas.font.stringWidth("\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f")) / 2, GameCanvas.bannerTextY);
        }
        if (this.confirmExit) {
            this.drawFrame(g, 0, GameCanvas.bannerBoxTop, 320, GameCanvas.bannerBoxHeight);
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
        this.fillScreen(g, 16777215);
        if (phase < 30) {
            g.drawImage(GameCanvas.getCachedImage(17), 160, 120, 3);
        } else if (phase < 60) {
            this.fillScreen(g, 0);
            this.fillScreen(g, 16777215);
            g.drawImage(GameCanvas.getCachedImage(41), 160, 120, 3);
        } else {
            this.fillScreen(g, 0);
        }
    }

    // reveals the image strip by strip, one more row per call, then draws it whole
    private static void drawReveal(Graphics graphics, Image image, int x, int y) {
        // Each call grows the drawn height by one row. For example, with a strip height of 10 and
        // a progress of 3, each drawn strip shows its top 3 rows. Once the progress reaches the
        // strip height, the image is drawn whole and the effect is marked finished with -1.
        if (revealHeight < revealCellHeight) {
            revealHeight++;
            int strip = revealCells;
            while (--strip >= 0) {
                drawClipped(graphics, image, x, y + strip * revealCellHeight, 0, strip * revealCellHeight, image.getWidth(), revealHeight);
            }
        } else {
            revealKind = -1;
            graphics.drawImage(image, x, y, 0);
        }
    }

    /**
    * All game state is held in static fields. Script commands start work through these fields, and
    * many of them then wait on flags that other code clears.
    */
    public static boolean running;
    public static boolean suspended;
    public static Sprite selectedSprite;
    public static ItemList items;
    public static ItemList equipment;
    public static ItemList storage;
    public static int enemyGroup;
    public static boolean menuOpen;
    /**
     * In the key prompt, index 8 receives index 1 on success and index 2 on failure.
     */
    /**
     * This is true while the current script command has not yet been started; each command clears
     * it after its first call.
     */
    public static boolean firstStep;
    public static GameObject targetSprite;
    public static boolean actorMoving;
    public static int waitFrames;
    public static int tapCount;
    public static boolean bannerHidden;
    public static boolean canRest;
    public static boolean transitionDone;
    public static int transitionLevel;
    public static boolean canStatus;
    public static boolean canInventory;
    public static boolean canSleep;
    public static boolean canBuy;
    public static int fightStartFrame;
    public static boolean canTalk;
    public static boolean actionDone;
    public static short mapScrollX;
    public static short mapScrollY;
    public static short mapLayer;
    public static int frameTotal;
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
        if (Display.getDisplay(midlet).getCurrent() == Main.canvas && !menuOpen && !inSettings && messageQueue.isEmpty()) {
            // The labelled switch sets the rule for every case: a plain break or "break dispatch"
            // falls through to the shared advanceStep() at the end, and return leaves the same
            // command to be polled again on the next call. A case that calls advanceStep() itself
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
                                    showMessage(readString(command[1]), readString(command[2]), command[3]);
                                    break;
                                case 1:
                                    showBanner(readString(command[2]));
                                    break;
                                case 2:
                                    showScrollText(readString(command[2]));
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
                                    advanceStep();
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
                                        advanceStep();
                                        break;
                                    default:
                                        advanceStep();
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
                                            scriptVars[8] = scriptVars[1];
                                            promptSprite.setAction(10, true);
                                            advanceStep();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        scriptVars[8] = scriptVars[2];
                                        advanceStep();
                                        break;
                                    case 2:
                                    case 1024:
                                        if (isKeyPressed(1026)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            advanceStep();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        advanceStep();
                                        break;
                                    case 4:
                                    case 256:
                                        if (isKeyPressed(260)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            advanceStep();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        advanceStep();
                                        break;
                                    case 8:
                                    case 2048:
                                        if (isKeyPressed(2056)) {
                                            eventValues[8] = eventValues[1];
                                            promptSprite.setAction(10, true);
                                            advanceStep();
                                            break;
                                        }
                                        promptSprite.setAction(9, true);
                                        eventValues[8] = eventValues[2];
                                        advanceStep();
                                        break;
                                    case 16:
                                    case 128:
                                        if (isKeyPressed(144)) {
                                            advanceStep();
                                        }
                                        break;
                                    default:
                                        if (isKeyPressed(1 << key)) {
                                            advanceStep();
                                        }
                                        break;
                                }
                            } else if (waitFrames >= command[3]) {
                                // With no key down, reaching command[3] frames counts as a
                                // failure, the same as a wrong key.
                                promptSprite.setAction(9, true);
                                eventValues[8] = eventValues[2];
                                advanceStep();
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
                                            advanceStep();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        resetKeys();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        resetKeys();
                                        break;
                                    }
                                    return;
                                case 2:
                                case 1024:
                                    if (isKeyPressed(1026)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            advanceStep();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        resetKeys();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        resetKeys();
                                        break;
                                    }
                                    return;
                                case 4:
                                case 256:
                                    if (isKeyPressed(260)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            advanceStep();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        resetKeys();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        resetKeys();
                                        break;
                                    }
                                    return;
                                case 8:
                                case 2048:
                                    if (isKeyPressed(2056)) {
                                        if (waitFrames >= command[3]) {
                                            promptSprite.setFlag(16, true);
                                            advanceStep();
                                        }
                                        onInputStep();
                                        tapCount++;
                                        resetKeys();
                                        return;
                                    }
                                    if (waitFrames >= command[3]) {
                                        promptSprite.setFlag(16, true);
                                        resetKeys();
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
                            showNotice(TextData.areaNames[mapIndex]);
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
                                    startShake(command[2]);
                                    break;
                                case 1:
                                    startFade(command[2]);
                                    break;
                                case 2:
                                    startPan(command[2]);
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
                                    stopShake();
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
                                    stopPan();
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
                                advanceStep();
                                return;
                            case 6:
                                break;
                            default:
                                return;
                        }
                        advanceStep();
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
                        screenBlack = false;
                        startTransition(1);
                        firstStep = false;
                        return;
                    }
                    // The warp happens once the fade reaches step 8. This case itself never calls
                    // advanceStep().
                    if (transitionLevel >= 8) {
                        warpTo(command[1], command[2], command[3], command[4]);
                        return;
                    }
                    return;
                case 12:
                    // Scene changes are skipped during battle, but the command still advances. A
                    // command[2] of 0 reloads scene command[1], and any other value only clears
                    // the scene.
                    if (!scriptInBattle) {
                        short scene = command[1];
                        if (command[2] == 0) {
                            clearScene();
                            warpToStart(scene, -1);
                        } else {
                            clearScene();
                        }
                    }
                    advanceStep();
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
                        // A command[3] of 0 passes true as the last setActionFull argument, and any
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
                            // groundY is set along with posY because battle snapshots read groundY, so
                            // the sprite keeps its new height across a battle. The move happens on
                            // the first call and the advance comes on the next.
                            sprite.posX = command[2];
                            sprite.posY = command[3];
                            sprite.groundY = sprite.posY;
                            firstStep = false;
                            return;
                        }
                        advanceStep();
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
                    // During a script nothing else moves the walker (the racer, type 24, moves itself).
                    if (turning && turningSprite.type != 24) {
                        turningSprite.updatePosition();
                    }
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
                        advanceStep();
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
                        startWipe();
                        firstStep = false;
                        return;
                    }
                    if (revealKind == -1) {
                        break;
                    }
                    return;
                case 21:
                    // This command hands over to state 13 and never advances the script itself.
                    getInstance().setState((byte) 13, 6);
                    return;
                case 22:
                    if (firstStep) {
                        if (command[1] == 0) {
                            setAutoMode(0);
                        } else if (command[1] == 1) {
                            setAutoMode(1);
                        }
                        firstStep = false;
                        return;
                    }
                    advanceStep();
                    return;
                case 23:
                    // Both battle commands snapshot the player position and action, plus each
                    // sprite's posX and groundY for the first spriteCount sprites, before the state
                    // change.
                    battleForm = playerForm;
                    battleIsNpc = false;
                    spawnX = player.posX;
                    spawnY = player.posY;
                    savedSpriteX = new int[spriteCount];
                    savedSpriteY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].posX;
                        savedSpriteY[i] = sprites[i].groundY;
                    }
                    spawnAction = player.getAction();
                    battleBackground = command[1];
                    battleKind = command[2];
                    if (battleKind == 0) {
                        enemyGroup = command[3];
                        // Random encounters have one or two enemies, split on whether randomRange(0, 0,
                        // 100) falls below 50.
                        if (randomRange(0, 0, 100) < 50) {
                            enemyCount = 1;
                        } else {
                            enemyCount = 2;
                        }
                        enemyIds = new int[enemyCount];
                        enemyLevels = new int[enemyCount];
                        for (int i = 0; i < enemyIds.length; i++) {
                            int roll;
                            // One roll from randomRange(0, 0, 99) is tested against the cumulative
                            // thresholds in encounterChances. For example, thresholds 40, 70, 90,
                            // 99 and a roll of 75 pick table entry 2. A roll above the fourth
                            // threshold leaves the enemy id at the array default of 0.
                            if ((roll = randomRange(0, 0, 99)) <= GameData.encounterChances[0]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][0];
                            } else if (roll <= GameData.encounterChances[1]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][1];
                            } else if (roll <= GameData.encounterChances[2]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][2];
                            } else if (roll <= GameData.encounterChances[3]) {
                                enemyIds[i] = GameData.encounterTable[enemyGroup][3];
                            }
                            // Levels spread around the base level in column 4 of the group's row.
                            // A base of 5 asks randomRange for 4 to 6.
                            enemyLevels[i] = randomRange(0, GameData.encounterTable[enemyGroup][4] - 1, GameData.encounterTable[enemyGroup][4] + 1);
                        }
                    } else if (battleKind == 1) {
                        // A fixed battle has one enemy whose id is command[4] and whose level is
                        // column 1 of that monster's bossData row.
                        enemyCount = 1;
                        enemyGroup = command[4];
                        enemyIds = new int[enemyCount];
                        enemyLevels = new int[enemyCount];
                        for (int i = 0; i < enemyIds.length; i++) {
                            enemyIds[i] = command[4];
                        }
                        for (int i = 0; i < enemyLevels.length; i++) {
                            enemyLevels[i] = GameData.bossData[command[4]][1];
                        }
                    }
                    // Inside a battle the fight starts directly, and the command keeps returning
                    // without advancing.
                    if (scriptInBattle) {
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
                            debugLog("\u65e0\u78b0\u649e\u7cbe\u7075");
                        }
                    }
                    Main.canvas.setState((byte) 24, 7);
                    return;
                case 24:
                    battleForm = playerForm;
                    // A scripted battle always draws exactly one enemy from the encounter table
                    // and does not set battleKind. It carries two speakers and five text lines
                    // taken from command[4] to command[10].
                    battleIsNpc = true;
                    battleKind = 0; // its wild enemy would otherwise fight with boss stats after a boss battle
                    spawnX = player.posX;
                    spawnY = player.posY;
                    savedSpriteX = new int[spriteCount];
                    savedSpriteY = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        savedSpriteX[i] = sprites[i].posX;
                        savedSpriteY[i] = sprites[i].groundY;
                    }
                    spawnAction = player.getAction();
                    battleBackground = command[1];
                    enemyGroup = command[3];
                    enemyCount = 1;
                    enemyIds = new int[enemyCount];
                    enemyLevels = new int[enemyCount];
                    for (int i = 0; i < enemyIds.length; i++) {
                        int roll;
                        if ((roll = randomRange(0, 0, 99)) <= GameData.encounterChances[0]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][0];
                        } else if (roll <= GameData.encounterChances[1]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][1];
                        } else if (roll <= GameData.encounterChances[2]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][2];
                        } else if (roll <= GameData.encounterChances[3]) {
                            enemyIds[i] = GameData.encounterTable[enemyGroup][3];
                        }
                        enemyLevels[i] = randomRange(0, GameData.encounterTable[enemyGroup][4] - 1, GameData.encounterTable[enemyGroup][4] + 1);
                    }
                    guideText = readString(command[4]);
                    guideCommand = command[5];
                    guideCommandHint = readString(command[6]);
                    guideHint = readString(command[7]);
                    guideTargetId = command[8];
                    guideDoneHint = readString(command[9]);
                    guideWrongHint = readString(command[10]);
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
                    addMount(command[1], true);
                    break;
                case 28:
                    if (firstStep) {
                        switch (command[1]) {
                            case 0:
                                // Selection 0 maps to form 4, which deselects the whole party.
                                // Selections 1 to 4 map to forms 20 to 23 and select each member
                                // whose mountInfo row starts with that form. Any other value
                                // keeps the previous playerForm.
                                playerForm = 4;
                                break;
                            case 1:
                                playerForm = 20;
                                break;
                            case 2:
                                playerForm = 21;
                                break;
                            case 3:
                                playerForm = 22;
                                break;
                            case 4:
                                playerForm = 23;
                                break;
                            default:
                                break;
                        }
                        if (playerForm != 4) {
                            for (int i = 0; i < mountList.size; i++) {
                                ItemSlot member;
                                if ((member = (ItemSlot) mountList.get(i)).selected) {
                                    member.selected = false;
                                }
                            }
                            for (int i = 0; i < mountList.size; i++) {
                                ItemSlot member = (ItemSlot) mountList.get(i);
                                if (playerForm == (byte) GameData.mountInfo[member.id][0]) {
                                    playerForm = (byte) GameData.mountInfo[member.id][0];
                                    member.selected = true;
                                }
                            }
                        } else {
                            for (int i = 0; i < mountList.size; i++) {
                                ItemSlot member;
                                if ((member = (ItemSlot) mountList.get(i)).selected) {
                                    member.selected = false;
                                }
                            }
                        }
                        // Forms are refreshed only when the requested form differs from the
                        // player's type. The command then waits until transforming is cleared.
                        if (playerForm != player.type) {
                            GameObject.loadPlayerForm();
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
                    advanceStep();
                    return;
                case 30:
                    if (firstStep) {
                        if (takeEquipment(command[1], true, command[2])) {
                            firstStep = false;
                            return;
                        }
                        return;
                    }
                    advanceStep();
                    return;
                case 31:
                    if (firstStep) {
                        if (removeMount(command[2], true)) {
                            firstStep = false;
                            return;
                        }
                        return;
                    }
                    advanceStep();
                    return;
                case 32:
                    if (firstStep) {
                        getInstance().openShop(command[1]);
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
                        storyProgress++;
                        firstStep = false;
                        return;
                    }
                    break;
                case 35:
                    advanceStep();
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
                    advanceStep();
                    return;
                case 37:
                    if (firstStep) {
                        mapLayer = command[1];
                        firstStep = false;
                        return;
                    }
                    advanceStep();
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
                                player.rewardPoints = 0;
                            }
                            if (sprites[i].type == 33) {
                                sprites[i].hp = command[2];
                                sprites[i].rewardPoints = command[5];
                            }
                            if (sprites[i].type == 34) {
                                sprites[i].hp = command[3];
                                sprites[i].rewardPoints = command[6];
                            }
                        }
                        mapScrollX = command[4];
                        mapScrollY = command[7];
                        firstStep = false;
                        return;
                    }
                    advanceStep();
                    return;
                default:
                    return;
            }
            // This is the shared advance for every case that breaks out of the dispatch.
            advanceStep();
            return;
        }
    }

    // Key-mash feedback: every counted tap restarts the prompt's current animation.
    private static void onInputStep() {
        promptSprite.setAction(promptSprite.getAction(), true);
    }

    // Opcode 12: the scene is reloaded through the same warp opcode 11 uses, at the scene's own
    // start position (-1) and with the given entry action.
    private static void warpToStart(int scene, int entry) {
        warpTo(scene, -1, -1, entry);
    }

    // Opcode 20: starts one of paintTransition's clip wipes (9 to 14 open a 160 x 120 half-screen
    // step); revealKind turns back to -1 once the wipe has finished.
    private static void startWipe() {
        revealKind = randomRange(0, 9, 15);
        revealCellWidth = 160;
        revealCellHeight = 120;
        revealHeight = 0;
        revealStep = 1;
        revealWidth = 0;
        transitionSpeedX = 1;
    }

    // Opcode 23 inside a battle: a new BattleScreen without startStage's overworld teardown.
    private static void initBattle() {
        cameraX = 0;
        cameraY = 0;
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
                enemies[i][2] = GameData.bossData[card.typeId][9];
            } else {
                enemies[i][2] = GameData.enemyData[card.typeId][9];
            }
            enemies[i][3] = card.exp;
        }
        battleScreen.enter(Main.canvas, battleBackground, enemies, battleKind);
    }

    public static int scriptCount;
    public static short[][][] scripts;
    public static short[] scriptIds;
    public static int scriptArg;
    public static boolean hidden;
    public static byte nextState;
    public boolean transitionLoaded;
    public boolean hasIntro;
    public GameObject introSprite;
    public String[] wrappedLines;
    public static String speakerName;
    public static int dialogIconId;
    public static String colorCodes;
    public static int pageStart;
    public static int pageEnd;
    public static int textLength;
    public static boolean pagesFinished;
    public static int slideOffset;
    public static int slideDirection;
    public static boolean slideDone;
    public static int[] colorPalette;
    public static int dialogTitleX;
    public static Image iconImage;
    public static GameObject messagePanel;
    public static int revealCellWidth;
    public static int revealWidth;
    public static int revealStep;
    public static byte[] sceneData;

    /**
     * Offset 0 means the scene has no script block; the method then returns 1. Block layout: a
     * count byte, then per script a short id and a short step count, then per step a type byte, a
     * length byte and that many shorts. The return value is the offset just past the block.
     */
    private static int parseScripts(int offset) {
        if (offset == 0) {
            return offset + 1;
        } else {
            scriptCount = readByte(sceneData, offset++);
            scripts = new short[scriptCount][][];
            scriptIds = new short[scriptCount];

            for (int i = 0; i < scripts.length; ++i) {
                scriptIds[i] = readShort(sceneData, offset);
                offset += 2;
                short stepCount = readShort(sceneData, offset);
                offset += 2;
                scripts[i] = new short[stepCount][];

                for (int j = 0; j < stepCount; ++j) {
                    byte type = readByte(sceneData, offset++);
                    // The +1 reserves slot 0 for the type, so a length byte of n reads n shorts.
                    // For example, type 2 with length 1 gives {2, target} and consumes 4 bytes.
                    int length = readByte(sceneData, offset++) + 1;
                    scripts[i][j] = new short[length];
                    scripts[i][j][0] = (short) type;

                    for (int k = 1; k < length; ++k) {
                        scripts[i][j][k] = readShort(sceneData, offset);
                        offset += 2;
                    }
                }
            }

            return offset;
        }
    }

    /**
     * Only arms the script; runScript performs the first step.
     */
    public static void startScript(int index, int arg) {
        autoPaging = true;
        scriptIndex = index;
        stepIndex = 0;
        firstStep = true;
        scriptArg = arg;
    }

    /**
     * The -1 indices mean no script is running. runScript checks autoPaging first, so they are
     * never used as indexes.
     */
    private static void stopScript() {
        autoPaging = false;
        stepIndex = -1;
        scriptIndex = -1;
        firstStep = false;
        scriptArg = -1;
    }

    public static void runScript() {
        if (autoPaging) {
            executeCommand(scripts[scriptIndex][stepIndex]);
        }

    }

    // command[0] is the opcode: 0 assigns a variable, 1 tests one, 2 jumps, 4 sets the sprite's action
    private static void executeCommand(short[] command) {
        switch (command[0]) {
            case -1:
                advanceStep();
                return;
            case 0: {
                short index = command[1];
                short op = command[2];
                // command[3] picks the operand source: 0 uses the literal command[4], 1 uses the
                // variable indexed by command[5]. Any other value leaves the variable unchanged
                // but still advances.
                switch (command[3]) {
                    case 0:
                        eventValues[index] = applyOperation(eventValues[index], op, command[4]);
                        break;
                    case 1:
                        eventValues[index] = applyOperation(eventValues[index], op, eventValues[command[5]]);
                        break;
                    default:
                        break;
                }
                advanceStep();
                return;
            }
            case 1: {
                boolean passed = false;
                short index = command[1];
                short test = command[2];
                switch (command[3]) {
                    case 0:
                        // variable 9 is rolled anew before each test
                        if (index == 9) {
                            eventValues[index] = (short) randomRange(0, 0, 99);
                        }
                        passed = compare(eventValues[index], test, command[4]);
                        break;
                    case 1:
                        passed = compare(eventValues[index], test, eventValues[command[5]]);
                        break;
                    default:
                        break;
                }
                if (passed) {
                    advanceStep();
                    return;
                }
                // failed test jumps to the step stored last
                stepIndex = command[command.length - 1];
                advanceStep();
                return;
            }
            case 2:
                // Same rule as the failed test: the target plus one is the step that runs next.
                stepIndex = command[1];
                advanceStep();
                return;
            case 3:
                advanceStep();
                return;
            case 4:
                // Sets the action of the sprite that started the script, then advances.
                findSprite(scriptArg).setAction(command[1], false);
                advanceStep();
                return;
            default:
                runScriptCommand(command);
                return;
        }
    }

    private static void advanceStep() {
        firstStep = true;
        ++stepIndex;
        // A script's final entry is never executed: the run stops once stepIndex reaches length -
        // 1. For example, a script with 4 steps runs steps 0 to 2 and then calls stopScript.
        if (stepIndex < scripts[scriptIndex].length - 1) {
            // Steps that advance call straight back in here, so a chain of them runs inside a
            // single runScript call and nests one stack frame per step. Only a step that returns
            // without advancing ends the chain.
            executeCommand(scripts[scriptIndex][stepIndex]);
        } else {
            stopScript();
        }

    }

    /**
     * Test codes 0 to 5 are <, <=, >, >=, == and !=. An unknown code returns false, which sends
     * opcode 1 to its jump target.
     */
    private static boolean compare(int left, int test, int right) {
        switch (test) {
            case 0:
                if (left < right) {
                    return true;
                }
                break;
            case 1:
                if (left <= right) {
                    return true;
                }
                break;
            case 2:
                if (left > right) {
                    return true;
                }
                break;
            case 3:
                if (left >= right) {
                    return true;
                }
                break;
            case 4:
                if (left == right) {
                    return true;
                }
                break;
            case 5:
                if (left != right) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Ops 7 and 11 ignore the current value, and op 6 adds just as op 1 does. Ops 4 and 5 throw
     * ArithmeticException when the operand is 0. Shifts use only the low 5 bits of the operand.
     */
    private static short applyOperation(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                result = value + operand;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
        }

        // Only the upper bound is checked. A result below -32768 wraps in the cast; for example,
        // -40000 becomes 25536.
        if (result > 32767) {
            throw new NumberFormatException("数据溢出");
        } else {
            return (short) result;
        }
    }

    /**
     * paused and the key clearing are set only on the first hide. The music is stopped every time,
     * and showNotify clears only hidden, leaving paused set.
     */
    public final void hideNotify() {
        hidden = true;
        if (!this.paused) {
            this.paused = true;
            resetKeys();
        }

        stopSound(currentTrack, false);
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Flag bits: 8 stops the music now, 1 shows the intro, and 2, 4 and 16 are applied in
     * finishTransition. mapType records the mode being left before detailMode changes.
     */
    public final void setState(byte state, int flags) {
        resetKeys();
        this.transitionFlags = flags;
        if ((flags & 8) != 0) {
            stopCurrentSound();
        }

        phase = 0;
        nextState = state;
        mapType = detailMode;
        this.hasIntro = (flags & 1) != 0;
        this.startIntro();
    }

    private void startIntro() {
        this.transitionLoaded = false;
        this.introActive = true;
        this.progress = 0;
        this.progressStep = 1;
        if (this.hasIntro) {
            this.introSprite = createSprite(playerForm, 0, false);
            this.introSprite.setFlag(7, true);
            this.loadText(Labels.loadingTexts[randomRange(0, 0, Labels.loadingTexts.length)]);
            (new Thread() {
                public final void run() {
                    // The intro sprite is drawn at x = progress, so this thread slides it to 336
                    // and repaints every 30 ms. Before loading is done it moves 1 per tick;
                    // afterwards it moves 10 per tick, because 1 + 10 is clamped to 10.
                    while (progress != 336) {
                        progress += progressStep;
                        if (transitionLoaded) {
                            if (hasIntro) {
                                progressStep += 10;
                                if (progressStep > 10) {
                                    progressStep = 10;
                                }
                            } else {
                                // Reached only if hasIntro turns false while the thread runs,
                                // since the thread is started only when an intro is shown.
                                progress = 336;
                            }
                        }

                        // The clamp lets the != 336 test end the loop even when a step of 10 would
                        // overshoot.
                        if (progress > 336) {
                            progress = 336;
                        }

                        try {
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        }

    }

    private void loadText(String text) {
        pageTexts = null;
        pageChars = null;
        pageTexts = new String[4];
        pageChars = new char[2][];
        pageStart = 0;
        pageEnd = 0;
        pagesFinished = false;
        // Lines wrap at 310 pixels, with '^' as the break character passed to wrapText.
        this.wrappedLines = wrapText(text, font, 310, '^');
        lineCount = this.wrappedLines.length;
        parseDialogText(text);
        loadDialogPage();
        if (!pageTexts[2].equals("")) {
            // pageTexts[2] holds the palette as 8-character chunks, and a trailing partial chunk
            // is dropped. Each entry parses the chunk's last six characters as hex; for example,
            // FF0000 becomes 0xFF0000.
            colorPalette = new int[pageTexts[2].length() / 8];

            for (int i = 0; i < colorPalette.length; ++i) {
                colorPalette[i] = Integer.parseInt(pageTexts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }

        textLength = pageChars[0].length;
    }

    private void clearIntro() {
        this.introSprite = null;
    }

    /**
     * The loading work runs once, guarded by transitionLoaded. Bit 2 runs the action for the mode
     * being left, and bit 4 enters the next state.
     */
    private void finishTransition() {
        if (!this.transitionLoaded) {
            if ((this.transitionFlags & 2) != 0) {
                runAction(mapType);
            }

            if ((this.transitionFlags & 4) != 0) {
                runCommand(nextState);
            }

            if (!this.hasIntro) {
                this.progress = 334;
            }

            this.transitionLoaded = true;
        }

        // This reads as (transitionLoaded && progress >= 336) || !hasIntro, so a transition without an
        // intro completes on its first call.
        if (this.transitionLoaded && this.progress >= 336 || !this.hasIntro) {
            this.introActive = false;
            resetKeys();
            detailMode = nextState;
            this.progress = 336;
            resetTransition();
            clearIntro();
            if ((this.transitionFlags & 16) != 0) {
                playSound(currentTrack, currentLoops);
            }
        }

    }

    private void paintLoadingScreen(Graphics g) {
        if (this.hasIntro) {
            this.fillScreen(g, 0);
            this.introSprite.draw(g, this.progress, 190, false, false, false);
            this.introSprite.advanceFrame();

            for (int i = 0; i < textLength; ++i) {
                // An '&' in the first layer means the second layer's character is drawn in the
                // palette colour chosen by the base-36 digit at the same position in colorCodes. A
                // single digit can address at most 36 palette entries. All other characters are
                // drawn in white.
                if (pageChars[0][i] == '&') {
                    // Characters sit on a grid columnCount wide, starting at (10, 7). For example,
                    // i = columnCount + 3 is drawn at column 3 of row 1.
                    drawColoredChar(g, pageChars[1][i], 10 + i % columnCount * charWidth, 5 + i / columnCount * lineHeight + 2, colorPalette[Integer.parseInt(colorCodes.substring(i, i + 1), 36)]);
                } else {
                    drawColoredChar(g, pageChars[0][i], 10 + i % columnCount * charWidth, 5 + i / columnCount * lineHeight + 2, 16777215);
                }
            }

        }
    }

    private static void disposeImage() {
        releaseImage(backBuffer);
        backBuffer = null;
    }

    public static void showMessage(String title, String text, int iconId) {
        // iconId is 1-based into chapterIds, and 0 means no icon. closeMessage releases the image
        // through the same index.
        if (iconId != 0) {
            iconImage = getCachedImage(chapterIds[iconId - 1]);
        }

        // The guard keeps the flag index getAction() - 4 from going negative.
        if (player != null && player.getAction() >= 4) {
            player.setAction(player.getAction() - 4, true);
        }

        lineCount = 2;
        slideOffset = 0;
        slideDirection = randomRange(0, 1, 2);
        slideDone = false;
        if (iconImage != null) {
            revealKind = 1;
            revealCellHeight = 6;
            // The icon image holds 6 frames stacked vertically.
            revealCells = iconImage.getHeight() / 6;
            revealHeight = 0;
            revealWidth = 0;
            revealCellWidth = 0;
            revealStep = 1;
        }

        dialogActive = true;
        dialogDone = false;
        // The sprite lookup is skipped in mode 24 and for the two generic titles listed here.
        if (detailMode != 24 && !title.equals("提示") && !title.equals("？？？")) {
            try {
                if (findSprite(title) != null) {
                    messagePanel = findSprite(title);
                    // Flag 16 is swapped for flag 0 while the message shows. closeMessage sets bit
                    // 16 again.
                    if (messagePanel.effect.hasFlag(16)) {
                        messagePanel.effect.setAction(0, true);
                        messagePanel.effect.setFlag(16, false);
                    }
                }
            } catch (Exception e) {
                debugLog(e.toString() + "无" + title + "标识");
                e.printStackTrace();
            }
        }

        speakerName = title;
        dialogIconId = iconId;
        // The panel is 20 pixels wider than the title's character cells, and the title is centred
        // inside it.
        messageWidth = charWidth * title.length() + 20;
        dialogTitleX = 5 + (messageWidth - font.stringWidth(title)) / 2;
        pageTexts = new String[4];
        pageChars = new char[2][];
        pageStart = 0;
        pageEnd = 0;
        pagesFinished = false;
        parseDialogText(text);
        loadDialogPage();
        if (!pageTexts[2].equals("")) {
            colorPalette = new int[pageTexts[2].length() / 8];

            for (int i = 0; i < colorPalette.length; ++i) {
                colorPalette[i] = Integer.parseInt(pageTexts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }

        resetKeys();
    }

    /**
     * Player kinds 6 and 20 to 23 match by params[0]. Other sprites match by params[2] when their
     * kind is in KindTable.speakerKinds, or by params[0] for kinds 4, 24 and 32. Returns null when nothing
     * matches.
     */
    private static GameObject findSprite(String name) {
        switch (player.type) {
            case 6:
            case 20:
            case 21:
            case 22:
            case 23:
                if (GameText.names[player.params[0]].equals(name)) {
                    return findSpriteByType(player.type);
                }
                break;
            default:
                break;
        }

        for (int i = 0; i < sprites.length; ++i) {
            try {
                if (isSpeakerKind(sprites[i].type)) {
                    if (GameText.names[sprites[i].params[2]].equals(name)) {
                        return sprites[i];
                    }
                    continue;
                }

                switch (sprites[i].type) {
                    case 4:
                    case 24:
                    case 32:
                        if (GameText.names[sprites[i].params[0]].equals(name)) {
                            return sprites[i];
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A sprite whose lookup throws, for example on an index out of range, is reported
                // and the search moves on to the next sprite.
                e.printStackTrace();
            }
        }

        return null;
    }

    public static boolean isSpeakerKind(int id) {
        for (int i = 0; i < KindTable.speakerKinds.length; ++i) {
            if (KindTable.speakerKinds[i] == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Must run while dialogIconId still holds the id used in showMessage, so the same cached image
     * is released.
     */
    private static void closeMessage() {
        dialogActive = false;
        dialogDone = true;
        speakerName = null;
        iconImage = null;
        if (dialogIconId != 0) {
            clearImage(chapterIds[dialogIconId - 1]);
        }

        if (messagePanel != null && messagePanel.effect != null) {
            messagePanel.effect.setFlag(16, true);
        }

        pageTexts = null;
        pageChars = null;
        colorCodes = null;
    }

    public static final void fillRectAlpha(Graphics g, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) {
            // Alpha 0xFF uses a plain fillRect, alpha 0 draws nothing, and any other alpha is
            // blended through drawRGB.
            if ((color & -16777216) == -16777216) {
                g.setColor(color);
                g.fillRect(x, y, w, h);
            } else if ((color & -16777216) != 0) {
                int[] pixels = new int[w * h];
                pixels[0] = color;

                int count;
                // Fills the buffer by doubling the copied run: 1, 2, 4 and so on. For example, 10
                // pixels take copies of 1, 2, 4 and then 3.
                for (int filled = 1; filled < pixels.length; filled += count) {
                    count = filled;
                    if (filled + count > pixels.length) {
                        count = pixels.length - filled;
                    }

                    System.arraycopy(pixels, 0, pixels, filled, count);
                }

                g.drawRGB(pixels, 0, w, x, y, w, h, true);
            }
        }

    }

    /**
     * A colour of -1 for shadeColor or innerShadeColor skips that line. Each fill covers w + 1 by h + 1 because
     * drawLine endpoints are inclusive. The outline lines at x - 1 and x + w + 1 therefore sit
     * just outside the fill.
     */
    private static void drawBevel(int style, Graphics g, int x, int y, int w, int h, int topLeftColor, int bottomRightColor, int bgColor, int shadeColor, int innerShadeColor) {
        switch (style) {
            case 0:
                g.setColor(topLeftColor);
                g.drawLine(x, y - 1, x + w, y - 1);
                g.drawLine(x - 1, y, x - 1, y + h);
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(bottomRightColor);
                g.drawLine(x + w + 1, y, x + w + 1, y + h);
                g.drawLine(x, y + h + 1, x + w, y + h + 1);
                if (shadeColor != -1) {
                    g.setColor(shadeColor);
                    g.drawLine(x, y + h, x + w, y + h);
                }

                if (innerShadeColor != -1) {
                    g.setColor(innerShadeColor);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
                break;
            case 1:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(topLeftColor);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y + 1, x - 1, y + h - 1);
                g.drawLine(x + 1, y - 1, x + w - 1, y - 1);
                g.setColor(bottomRightColor);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
                g.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
                if (shadeColor != -1) {
                    g.setColor(shadeColor);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }

                if (innerShadeColor != -1) {
                    g.setColor(innerShadeColor);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
                break;
            case 2:
                // Style 2 draws nothing at zero width or height.
                if (w == 0 || h == 0) {
                    return;
                }

                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                if (topLeftColor != -1) {
                    g.setColor(topLeftColor);
                    g.drawLine(x, y, x, y + h);
                    g.drawLine(x, y, x + w, y);
                }

                if (bottomRightColor != -1) {
                    g.setColor(bottomRightColor);
                    g.drawLine(x, y + h, x + w, y + h);
                    g.drawLine(x + w, y, x + w, y + h);
                }

                if (shadeColor != -1) {
                    g.setColor(shadeColor);
                    g.drawLine(x, y + h, x + w, y + h);
                }

                if (innerShadeColor != -1) {
                    g.setColor(innerShadeColor);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
                break;
            case 3:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(topLeftColor);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y + 1, x - 1, y + h - 1);
                g.drawLine(x + 1, y - 1, x + w - 1, y - 1);
                g.setColor(bottomRightColor);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
                g.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
                if (shadeColor != -1) {
                    g.setColor(shadeColor);
                    g.drawLine(x + w, y + 1, x + w, y + h - 1);
                }

                if (innerShadeColor != -1) {
                    g.setColor(innerShadeColor);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }
                break;
            case 4:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(topLeftColor);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y, x - 1, y + h);
                g.drawLine(x, y - 1, x + w, y - 1);
                g.setColor(bottomRightColor);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x, y + h + 1, x + w, y + h + 1);
                g.drawLine(x + w + 1, y, x + w + 1, y + h);
                if (shadeColor != -1) {
                    g.setColor(shadeColor);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }

                if (innerShadeColor != -1) {
                    g.setColor(innerShadeColor);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }

                // Only style 4 adds this inner rectangle.
                g.setColor(PaletteConstants.uiColors[1]);
                g.drawRect(x + 1, y + 1, w - 2, h - 2);
                break;
            case 5:
                g.setColor(bgColor);
                g.fillRect(x, y, w + 1, h + 1);
                g.setColor(topLeftColor);
                g.drawLine(x, y, x, y);
                g.drawLine(x + w, y, x + w, y);
                g.drawLine(x - 1, y, x - 1, y + h);
                g.drawLine(x, y - 1, x + w, y - 1);
                g.setColor(bottomRightColor);
                g.drawLine(x, y + h, x, y + h);
                g.drawLine(x + w, y + h, x + w, y + h);
                g.drawLine(x, y + h + 1, x + w, y + h + 1);
                g.drawLine(x + w + 1, y, x + w + 1, y + h);
                if (shadeColor != -1) {
                    g.setColor(shadeColor);
                    g.drawLine(x + 1, y + h, x + w - 1, y + h);
                }

                if (innerShadeColor != -1) {
                    g.setColor(innerShadeColor);
                    g.drawLine(x, y + h - 1, x + w, y + h - 1);
                }
        }

    }

    /**
    * A single canvas with static state shared by all screens. Every layout assumes a fixed 320x240
    * screen.
    */
    public static String dialogTitle;
















    public static int charTimer;


    public static int dialogSlideMode;

    public static int dialogSlideSize;

    public static boolean dialogSlideDone;



















    public static int stripeCountV;

    public static int stripeCountH;

    public static String titleText;

    public static int titleTextX;



    public static String[] textBoxLines;


    public static String bannerText;

    public static int bannerTimer;


    public static int bannerX;







    public static int noticeX;



    public static int scrollPosition;

    public static String[] scrollLines;

    public static int scrollLineCount;

    public static int scrollHeight;

    public static int scrollTop;


    // Outlined box: one rectangle per border color, then the last color fills the inside
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        for (int i = 0; i < PaletteConstants.frameColors.length - 1; i++) {
            graphics.setColor(PaletteConstants.frameColors[i]);
            graphics.drawRect(x + i, y + i, width - i * 2, height - i * 2);
        }
        graphics.setColor(PaletteConstants.frameColors[PaletteConstants.frameColors.length - 1]);
        // The +1 matches drawRect, which covers width + 1 pixels, so the fill reaches the
        // innermost border without covering it.
        graphics.fillRect(x + PaletteConstants.frameColors.length - 1, y + PaletteConstants.frameColors.length - 1,
                width - (PaletteConstants.frameColors.length - 1) * 2 + 1,
                height - (PaletteConstants.frameColors.length - 1) * 2 + 1);
    }

    private static void drawDialog(Graphics graphics, boolean slideIn) {
        if (dialogActive) {
            if (slideIn) {
                // Mode 0 widens the band 40 px per frame from the left and mode 1 raises it 10 px
                // per frame from the bottom. Text starts only once dialogSlideDone is set, and nothing
                // here clears it again.
                if (dialogSlideMode == 0) {
                    fillRectAlpha(graphics, 0, dialogTop, dialogSlideSize, dialogHeight, 1342987002);
                    if (dialogSlideSize < 320) {
                        dialogSlideSize += 40;
                    } else if (dialogSlideSize >= 320) {
                        dialogSlideDone = true;
                    }
                } else if (dialogSlideMode == 1) {
                    fillRectAlpha(graphics, 0, 240 - dialogSlideSize, 320, dialogSlideSize, 1342987002);
                    if (dialogSlideSize < dialogHeight) {
                        dialogSlideSize += 10;
                    } else if (dialogSlideSize >= dialogHeight) {
                        dialogSlideDone = true;
                    }
                }
                if (dialogSlideDone) {
                    if (dialogIconId != 0) {
                        drawReveal(graphics, iconImage, 320 - iconImage.getWidth(),
                                dialogTop - iconImage.getHeight() + 5);
                    }
                    drawOutlinedString(graphics, speakerName, dialogTitleX, dialogTitleY);
                    for (int j = 0; j < textLength; j++) {
                        // '&' in the first row marks a colored char: the glyph comes from the
                        // second row and the palette index from the digit at the same position in
                        // colorCodes.
                        if (pageChars[0][j] == '&') {
                            drawColoredChar(graphics, pageChars[1][j],
                                    10 + j % columnCount * charWidth,
                                    textStartY + j / columnCount * lineHeight + 2,
                                    colorPalette[Integer.parseInt(colorCodes.substring(j, j + 1), 36)]);
                        } else {
                            drawColoredChar(graphics, pageChars[0][j], 10 + j % columnCount * charWidth,
                                    textStartY + j / columnCount * lineHeight + 2, 16777215);
                        }
                    }
                    // Post-increment means a char is revealed once every charDelay + 2 frames.
                    // With charDelay 2 the timer runs 0, 1, 2, 3 and the fourth frame adds a char.
                    if (charTimer++ > charDelay && textLength < (pageChars[0]).length) {
                        textLength++;
                        charTimer = 0;
                        return;
                    }
                }
            } else {
                if (dialogIconId != 0)
                    drawReveal(graphics, iconImage, 320 - iconImage.getWidth(),
                            dialogTop - iconImage.getHeight() + 5);
                drawFrame(graphics, 0, dialogTop, 320, dialogHeight);
                // The dialog with this fixed title is drawn without a title box.
                if (!speakerName.equals("提示")) {
                    drawFrame(graphics, 5, titleBoxTop, messageWidth, titleBoxHeight);
                    drawOutlinedString(graphics, speakerName, dialogTitleX, dialogTitleY + 2);
                }
                for (int j = 0; j < textLength; j++) {
                    if (pageChars[0][j] == '&') {
                        drawColoredChar(graphics, pageChars[1][j],
                                10 + j % columnCount * charWidth,
                                textStartY + j / columnCount * lineHeight + 2,
                                colorPalette[Integer.parseInt(colorCodes.substring(j, j + 1), 36)]);
                    } else {
                        drawColoredChar(graphics, pageChars[0][j], 10 + j % columnCount * charWidth,
                                textStartY + j / columnCount * lineHeight + 2, 0);
                    }
                }
                if (charTimer++ > charDelay && textLength < (pageChars[0]).length) {
                    textLength++;
                    charTimer = 0;
                }
            }
        }
    }

    // Reveals the scene through the clip pattern chosen by revealKind; -1 paints it directly
    private void paintTransition(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        switch (revealKind) {
            case -1:
                paintState(graphics);
                break;
            case 1:
                // While a dialog is open this transition is held in place and the scene is painted
                // unclipped.
                if (!dialogActive) {
                    if (revealHeight < revealCellHeight) {
                        // The step grows by one each frame, so the reveal accelerates. With
                        // revealStep starting at 1, revealHeight runs 1, 3, 6, 10 and so on.
                        revealHeight += revealStep++;
                        int j;
                        for (j = revealCells; --j >= 0;) {
                            graphics.setClip(0, j * revealCellHeight, 320, revealHeight);
                            paintState(graphics);
                            graphics.setClip(0, 0, 320, 240);
                        }
                    } else {
                        // The frame that ends a transition only switches to -1 and paints nothing;
                        // the plain scene is drawn from the next call.
                        revealKind = -1;
                    }
                } else {
                    paintState(graphics);
                }
                break;
            case 2:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    int j;
                    for (j = revealCells; --j >= 0;) {
                        int k = revealCells;
                        for (; --k >= 0;) {
                            graphics.setClip(k * revealCellWidth, j * revealCellHeight, revealWidth, revealHeight);
                            paintState(graphics);
                            graphics.setClip(0, 0, 320, 240);
                        }
                    }
                } else {
                    revealKind = -1;
                }
                break;
            case 3:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    // The box is centered on (160, 120) and grows in both directions, so its width
                    // and height are twice the offsets.
                    graphics.setClip(160 - revealWidth, 120 - revealHeight, revealWidth << 1,
                            revealHeight << 1);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 4:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, 0, 320, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(0, 240 - revealHeight, 320, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    // The four strips close in from every edge toward the center at the same time.
                    graphics.setClip(0, revealHeight, revealWidth, (120 - revealHeight) << 1);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(320 - revealWidth, revealHeight, revealWidth, (120 - revealHeight) << 1);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 7:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    graphics.setClip(0, 0, 320, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 8:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    graphics.setClip(0, 240 - revealHeight, 320, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 9:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    graphics.setClip(0, 0, 320, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(0, 240 - revealHeight, 320, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 10:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    graphics.setClip(0, revealCellHeight - revealHeight, 320, revealHeight << 1);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 0:
                if (revealWidth < revealCellWidth) {
                    revealWidth += transitionSpeedX++;
                    int j;
                    for (j = revealCells; --j >= 0;) {
                        graphics.setClip(j * revealCellWidth, 0, revealWidth, 240);
                        paintState(graphics);
                        graphics.setClip(0, 0, 320, 240);
                    }
                } else {
                    revealKind = -1;
                }
                break;
            case 5:
                if (revealWidth < revealCellWidth) {
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, 0, revealWidth, 240);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 6:
                if (revealWidth < revealCellWidth) {
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(320 - revealWidth, 0, revealWidth, 240);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 11:
                if (revealWidth < revealCellWidth) {
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, 0, revealWidth, 240);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(320 - revealWidth, 0, revealWidth, 240);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 12:
                if (revealWidth < revealCellWidth) {
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(revealCellWidth - revealWidth, 0, revealWidth << 1, 240);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 13:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, revealCellHeight - revealHeight, 320, revealHeight << 1);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(revealCellWidth - revealWidth, 0, revealWidth << 1, revealCellHeight - revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(revealCellWidth - revealWidth, revealCellHeight + revealHeight, revealWidth << 1,
                            revealCellHeight - revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 14:
                if (revealWidth < revealCellWidth) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, 0, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(0, 240 - revealHeight, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setClip(320 - revealWidth, 0, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 320);
                    graphics.setClip(320 - revealWidth, 240 - revealHeight, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 15:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, 240 - revealHeight, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 16:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(revealCellWidth - revealWidth, revealCellHeight - revealHeight, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 17:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(0, 0, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 18:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    revealWidth += transitionSpeedX++;
                    graphics.setClip(320 - revealWidth, 0, revealWidth, revealHeight);
                    paintState(graphics);
                    graphics.setClip(0, 0, 320, 240);
                } else {
                    revealKind = -1;
                }
                break;
            case 19:
                if (revealWidth < revealCellWidth) {
                    revealWidth += transitionSpeedX++;
                    int j;
                    for (j = stripeCountV; --j >= 0;) {
                        // Even rows grow from the left and odd rows from the right.
                        if ((j & 0x1) == 0) {
                            graphics.setClip(0, j * revealCellHeight, revealWidth, revealCellHeight);
                        } else {
                            graphics.setClip(320 - revealWidth, j * revealCellHeight, revealWidth, revealCellHeight);
                        }
                        paintState(graphics);
                        graphics.setClip(0, 0, 320, 240);
                    }
                } else {
                    revealKind = -1;
                }
                break;
            case 20:
                if (revealHeight < revealCellHeight) {
                    revealHeight += revealStep++;
                    int j;
                    for (j = stripeCountH; --j >= 0;) {
                        // Even columns open downward from the top and odd columns upward from
                        // revealCellHeight.
                        if ((j & 0x1) == 0) {
                            graphics.setClip(j * revealCellWidth, 0, revealCellWidth, revealHeight);
                        } else {
                            graphics.setClip(j * revealCellWidth, revealCellHeight - revealHeight, revealCellWidth, revealHeight);
                        }
                        paintState(graphics);
                        graphics.setClip(0, 0, 320, 240);
                    }
                } else {
                    revealKind = -1;
                }
                break;
        }
    }

    private static void updateDialog() {
        // The first confirm press completes the current page. Only a press on a fully shown page
        // advances or ends the dialog.
        if (isKeyPressed(144)) {
            if (revealKind != -1)
                revealKind = -1;
            if (textLength < (pageChars[0]).length) {
                textLength = (pageChars[0]).length;
            } else if (pagesFinished) {
                dialogDone = true;
                // Mode 24 closes and drops the title even when autoPaging would otherwise keep the
                // message open.
                if (detailMode == 24) {
                    closeMessage();
                    dialogTitle = null;
                }
                if (!autoPaging)
                    closeMessage();
            } else {
                loadDialogPage();
            }
            // Clearing the key state keeps the same press from being read again on the next
            // update.
            resetKeys();
        }
    }

    // Text between '@' marks is colored: it becomes '&' placeholders plus a color index per char
    private static void parseDialogText(String text) {
        StringBuffer source = new StringBuffer(text);
        StringBuffer plainText = new StringBuffer();
        StringBuffer charText = new StringBuffer();
        StringBuffer colorText = new StringBuffer();
        StringBuffer colorIndexText = new StringBuffer();
        boolean colorSet = false;
        boolean inTag = false;
        int tagIndex = 0;
        for (int k = 0; k < source.length(); k++) {
            char c = source.charAt(k);
            if (inTag) {
                if (c == '@') {
                    inTag = false;
                    colorSet = false;
                    tagIndex++;
                    continue;
                }
            } else if (c == '@') {
                inTag = true;
                continue;
            }
            // Only the first char inside a tag decides the color: a leading '0' starts an explicit
            // 8-char color. Any other first char appends the default 8 chars and is itself shown
            // colored.
            if (inTag) {
                if (c == '0')
                    colorSet = true;
                if (colorSet) {
                    // colorText holds exactly 8 chars per tag, so length/8 equals tagIndex only
                    // while this tag's color code is still being copied.
                    if (colorText.length() / 8 == tagIndex) {
                        colorText.append(c);
                    } else {
                        // tagIndex is appended as one base-36 digit, so every colored char
                        // keeps one position. drawDialog reads one digit per char.
                        colorIndexText.append(Character.forDigit(tagIndex, 36));
                        plainText.append('&');
                        charText.append(c);
                    }
                } else {
                    colorText.append("0xff0000");
                    colorIndexText.append(Character.forDigit(tagIndex, 36));
                    plainText.append('&');
                    charText.append(c);
                    colorSet = true;
                }
                continue;
            }
            plainText.append(c);
            // Plain chars copy themselves here only to keep positions aligned. They are never
            // parsed, because only '&' positions are read as color digits. A literal '&' outside a
            // tag would be parsed as one.
            colorIndexText.append(c);
            charText.append('我');
        }
        pageTexts[0] = plainText.toString();
        pageTexts[1] = charText.toString();
        pageTexts[2] = colorText.toString();
        pageTexts[3] = colorIndexText.toString();
    }

    private static void loadDialogPage() {
        textLength = 0;
        (pageChars[0]) = new char[columnCount * lineCount];
        pageStart = pageEnd;
        pageEnd += (pageChars[0]).length;
        // The last page is clamped to the text end and marks pagesFinished, so the next confirm
        // closes the dialog instead of loading another page.
        if (pageEnd >= pageTexts[0].length()) {
            pageEnd = pageTexts[0].length();
            pagesFinished = true;
        }
        (pageChars[0]) = pageTexts[0].substring(pageStart, pageEnd).toCharArray();
        (pageChars[1]) = pageTexts[1].substring(pageStart, pageEnd).toCharArray();
        colorCodes = pageTexts[3].substring(pageStart, pageEnd);
    }

    private static void drawColoredChar(Graphics graphics, char ch, int x, int y,
            int color) {
        graphics.setColor(color);
        // Anchor 20 is TOP | LEFT, so (x, y) is the glyph's top-left corner.
        graphics.drawChar(ch, x, y, 20);
    }

    /**
     * The white copies offset by one pixel form a halo. The black text must be drawn last so it
     * sits on top of it.
     */
    public static void drawOutlinedString(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0);
        graphics.drawString(text, x, y, 20);
    }

    private static void drawTitle(Graphics graphics) {
        drawOutlinedString(graphics, titleText, titleTextX, bannerTextY);
    }

    private static void showWrappedText(String text) {
        inSettings = true;
        textBoxLines = wrapText(text, font, 310, '~');
        resetKeys();
    }

    public final boolean confirmPurchase(int code, String text, int amount) {
        String str = null;
        // Single-digit codes are zero-padded to two chars: 2 becomes "02", while 12 stays "12".
        if (String.valueOf(code).length() == 1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("0");
            stringBuffer.append(String.valueOf(code));
            str = stringBuffer.toString();
        } else {
            str = String.valueOf(code);
        }
        return Network.submit(midlet, this, text, "204", "05", str, "01", amount);
    }

    private static void handleServerCode(int code) {
        String str = null;
        if (String.valueOf(code).length() == 1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("0");
            stringBuffer.append(String.valueOf(code));
            str = stringBuffer.toString();
        } else {
            str = String.valueOf(code);
        }
        // Only codes 2, 3, 6, 7 and 8 are recorded; 1 and 5 are accepted and ignored.
        switch (code) {
            case 2:
                Network.record(str, 0);
                break;
            case 3:
                Network.record(str, 0);
                break;
            case 5:
                break;
            case 6:
                Network.record(str, 0);
                break;
            case 7:
                Network.record(str, 0);
                break;
            case 1:
                break;
            case 8:
                Network.record(str, 0);
                break;
        }
    }

    private static void dismissTextBox() {
        inSettings = false;
        // A one-line box with this exact text, with flags2[1] set to 1, turns into a purchase
        // offer for code 2. Its result goes to onMenuAction.
        if (textBoxLines.length == 1
                && textBoxLines[0].equals("金钱不足")
                && flags2[1] == 1)
            if (getInstance().confirmPurchase(2, Config.purchaseTexts[2], 20)) {
                onMenuAction(true, 2);
            } else {
                onMenuAction(false, 2);
            }
        textBoxLines = null;
        // Leaves messageQueue with a selection, defaulting to the first entry.
        if (!messageQueue.isEmpty())
            messageQueue.removeAt(0);
    }

    private static void drawTextBox(Graphics graphics) {
        // One extra line is reserved for the prompt, plus 10 px of padding. With lineHeight 16 and
        // two lines the box is 58 px high, and it is centered at y = 91.
        int boxHeight = lineHeight * (textBoxLines.length + 1) + 10;
        int boxTop = 120 - boxHeight / 2;
        if (infoType == 1) {
            graphics.setColor(PaletteConstants.uiColors[4]);
            // Info type 1 uses a fixed band from y 65 to 175. Its edges are 16 tiles of 20 px,
            // exactly 320 px.
            graphics.fillRect(0, 65, 320, 110);
            for (int k = 0; k < 16; k++){
                drawTile(graphics, 0, getCachedImage(27), k * 20, 65, 0, 0, 20, 11);
                drawTile(graphics, 1, getCachedImage(27), k * 20, 164, 0, 0, 20, 11);
            }
        } else {
            drawFrame(graphics, 0, boxTop, 320, boxHeight);
        }
        for (int k = 0; k < textBoxLines.length; k++) {
            // Subtraction binds tighter than the shift, so this is (320 - width) / 2.
            int lineX = 320 - font.stringWidth(textBoxLines[k]) >> 1;
            drawOutlinedString(graphics, textBoxLines[k], lineX, boxTop + 5 + k * lineHeight);
        }
        drawOutlinedString(graphics, "按确认键继续",
                320 - font.stringWidth("按确认键继续") >> 1,
                boxTop + 5 + textBoxLines.length * lineHeight);
    }

    private static void updateTextBox() {
        if (isKeyPressed(144)) {
            dismissTextBox();
            resetKeys();
        }
    }

    public static void showBanner(String text) {
        bannerOpen = true;
        bannerText = text;
        bannerHidden = false;
        bannerTimer = 0;
        bannerX = (320 - font.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideBanner() {
        bannerOpen = false;
        bannerText = null;
        bannerHidden = true;
        bannerTimer = 0;
    }

    private static void drawBanner(Graphics graphics) {
        drawFrame(graphics, 0, bannerBoxTop, 320, bannerBoxHeight);
        drawOutlinedString(graphics, bannerText, bannerX, bannerTextY);
    }

    private static void updateBanner() {
        if (isKeyPressed(144)) {
            resetKeys();
            hideBanner();
            return;
        }
        // Without a key press the banner hides on its 32nd update.
        if (bannerTimer++ > 30)
            hideBanner();
    }

    public static void showNotice(String text) {
        noticeOpen = true;
        noticeText = text;
        noticeTimer = 0;
        noticeX = (320 - font.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideNotice() {
        noticeOpen = false;
        noticeText = null;
        noticeTimer = 0;
    }

    private static void drawNotice(Graphics graphics) {
        drawFrame(graphics, noticeX - 10, 0, font.stringWidth(noticeText) + 20, titleBoxHeight);
        drawOutlinedString(graphics, noticeText, noticeX, 5);
        // The notice timer advances on paint, not on update, so the notice hides after its 47th
        // painted frame.
        if (noticeTimer++ > 45)
            hideNotice();
    }

    private static void showScrollText(String text) {
        scrollLines = wrapText(text, font, 294, '^');
        // Centers the block vertically. Text taller than 240 px gives a negative top.
        scrollTop = 240 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollHeight = scrollLines.length * (lineHeight + 2);
        scrollLineCount = scrollLines.length;
        scrollPosition = 0;
        scrollOpen = true;
        canRest = false;
        resetKeys();
    }

    private static void hideScrollText() {
        scrollOpen = false;
        canRest = true;
        scrollPosition = 0;
        scrollLines = null;
        scrollTop = 0;
    }

    private static void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        // The clip height is the revealed part, so lines appear top-down as scrollPosition grows
        // by one pixel per update.
        graphics.setClip(0, scrollTop, 320, scrollPosition);
        for (int j = 0; j < scrollLineCount; j++)
            graphics.drawString(scrollLines[j], 12, scrollTop + (lineHeight + 2) * j, 0);
        graphics.setClip(0, 0, 320, 240);
    }

    private static void updateScrollText() {
        if (isKeyPressed(144)) {
            // The first press shows everything at once. A press on fully shown text only sets
            // canRest and leaves the text open.
            if (scrollPosition < scrollHeight) {
                scrollPosition = scrollHeight;
            } else {
                canRest = true;
            }
            resetKeys();
            return;
        }
        if (scrollPosition < scrollHeight)
            scrollPosition++;
    }

    /**
    * All game state is static and shared by every method. Drawing assumes a 320x240 screen.
    */
    // Font and rendering
    public static Graphics backGraphics;

    // Screen state


    // Item lists
    public static int selectedRow;

    // Sprite references

    // Focus and camera

    // Player attributes

    // Message system
    public static boolean showMessage;
    public static int imageX;
    public static int imageY;
    public static String[] screenMessageLines;
    public static Image messageImage;

    // Transition effects
    public static int transitionType;


    // Fade effect
    public static int fadeStep, fadeEnd;

    // Shake effect
    public static int shakeStep, shakeEnd;

    // Pan effect
    public static int panStep, panEnd;

    // Misc
    public static boolean autoSwitch;

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    private static void resetMessageState() {
        // A level of 10 or more here is dropped back to 0. This field is shared with the
        // transition counter.
        if (transitionLevel >= 10) {
            transitionLevel = 0;
        }
        messageImage = null;
        messageY = 0;
        imageX = 0;
        imageY = 0;
        screenMessageLines = null;
        hasLines = false;
        // Mode 14 also drops playerStats, clears flight, shop and animation flags, then switches
        // state.
        if (detailMode == 14) {
            playerStats = null;
            flying = false;
            inShop = false;
            animating = false;
            getInstance().setState((byte) 4, 6);
        }
    }

    private static void drawMessages(Graphics graphics) {
        fillScreen(graphics, 0);
        if (messageImage != null) {
            graphics.drawImage(messageImage, imageX, imageY, 20);
        }
        if (showMessage) {
            graphics.setColor(16777215);
            for (int index = 0; index < screenMessageLines.length; ++index) {
                // Lines start at messageY, stepping lineHeight+2 pixels. Anchor 20 is TOP|LEFT.
                graphics.drawString(screenMessageLines[index], 10, messageY + (lineHeight + 2) * index, 20);
            }
        }
        // messageTimer counts drawn frames. Past 60 the message clears itself.
        ++messageTimer;
        if (messageTimer > 60) {
            resetMessageState();
        }
    }

    private static void autoDismissMessages() {
        // Key 144 only dismisses once more than 20 frames have been drawn.
        if (messageTimer > 20 && isKeyPressed(144)) {
            resetMessageState();
        }
    }

    /**
     * Type -1 makes drawTransition draw nothing. The transition still runs, taking the even
     * branch, and finishes on the next update because transitionLevel drops from 0 to -1.
     */
    private static void resetTransition() {
        transitionType = -1;
        transitionLevel = 0;
        transitionRunning = true;
        transitionDone = false;
    }

    /**
     * Odd types start at level 0 and even types at 10, matching the direction updateTransition
     * counts. Only type 0 clears screenBlack.
     */
    private static void startTransition(int type) {
        if (type == 0) {
            screenBlack = false;
        }
        transitionType = type;
        transitionLevel = 10;
        if (type % 2 == 1) {
            transitionLevel = 0;
        }
        transitionRunning = true;
        transitionDone = false;
    }

    private static void updateTransition() {
        if (transitionRunning) {
            // Odd types count transitionLevel up from 0 and stop at 10, which also sets screenBlack. Even
            // types count down from 10 and finish only after passing below 0, then clamp back to
            // 0. In Java -1 % 2 is -1, so type -1 takes the counting-down branch.
            if (transitionType % 2 == 1) {
                ++transitionLevel;
                if (transitionLevel >= 10) {
                    transitionDone = true;
                    transitionRunning = false;
                    transitionLevel = 10;
                    screenBlack = true;
                    return;
                }
            } else {
                --transitionLevel;
                if (transitionLevel < 0) {
                    transitionDone = true;
                    transitionRunning = false;
                    transitionLevel = 0;
                }
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        if (transitionType == -1) {
            return;
        }
        graphics.setColor(0);
        // transitionLevel 0..10 is scaled to 16.16 fixed point, where 65536 means full size. For
        // example, level 5 gives 32768, so every cell starts half filled. The min caps a level
        // left above 10.
        final int min = Math.min(transitionLevel * 65536 / 10, 65536);
        // After finishing, odd types leave the screen solid black. Even types draw nothing once
        // done.
        if (!transitionDone) {
            for (int row = 0; row < 20; ++row) {
                for (int col = 0; col < 15; ++col) {
                    // Edges come from (col+1)*320/15 minus col*320/15 rather than a fixed width,
                    // so the 15 columns tile all 320 pixels without gaps. Widths run 21, 21, 22
                    // and repeat. Rows are an exact 12 pixels.
                    final int x0 = col * 320 / 15;
                    final int y0 = row * 240 / 20;
                    final int width = (col + 1) * 320 / 15 - x0;
                    final int height = (row + 1) * 240 / 20 - y0;
                    // Cells further right and down grow faster because the 2*min*(row*col)/64 term
                    // grows with row*col. For example, with min 32768 at row 10, col 8, the sum is
                    // 32768+81920, capped at 65536 (full cell). Cell (0,0) stays at min.
                    final int blend = Math.min(min + 2 * min * (row * col) / 64, 65536);
                    graphics.fillRect(x0 + 0, y0 + 0, width * blend / 65536, height * blend / 65536);
                }
            }
        } else if (transitionType % 2 == 1) {
            graphics.fillRect(0, 0, 320, 240);
        }
    }

    private static void startFade(int end) {
        fadeRunning = true;
        canSleep = false;
        fadeStep = 0;
        fadeEnd = end;
    }

    private static void stopFade() {
        fadeRunning = false;
        canSleep = true;
        fadeStep = -1;
        fadeEnd = -1;
    }

    private static void drawFade(Graphics graphics) {
        // Odd steps fill the screen white and even steps draw nothing, so the screen flashes every
        // other frame.
        if (fadeStep % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        }
        // Post-increment compares the old step, so with fadeEnd 4 canSleep turns true on the sixth
        // call. fadeRunning stays set until stopFade.
        if (fadeStep++ > fadeEnd) {
            canSleep = true;
        }
    }

    private static void startShake(int end) {
        inTransition = true;
        canStatus = false;
        shakeStep = 0;
        shakeEnd = end;
    }

    private static void stopShake() {
        inTransition = false;
        canStatus = true;
        shakeStep = -1;
        shakeEnd = -1;
    }

    private static void updateShake() {
        // Same counting rule as drawFade: canStatus turns true once the old step exceeds shakeEnd.
        if (shakeStep++ > shakeEnd) {
            canStatus = true;
        }
    }

    public static void startPan(int end) {
        panRunning = true;
        canInventory = false;
        panStep = 0;
        panEnd = end;
    }

    public static void stopPan() {
        panRunning = false;
        canInventory = true;
        panStep = -1;
        panEnd = -1;
    }

    private static void drawPan(Graphics graphics) {
        // The offset alternates between entries 0 and 1 each frame, so panStep must be zero or
        // more and both offset arrays need two entries.
        graphics.translate(panOffsetX[panStep % 2], panOffsetY[panStep % 2]);
        if (panStep++ > panEnd) {
            canInventory = true;
            graphics.translate(0, 0);
        }
    }

    private static boolean showTaskTip(int index) {
        // Stores the tip text and always returns true.
        currentTip = Config.taskTexts[index];
        showBanner("\u4efb\u52a1\u66f4\u65b0,0\u952e\u67e5\u770b\u3002");
        return true;
    }

    public static void warpTo(int newMapIndex, int newSpawnX, int newSpawnY, int newSpawnAction) {
        mapIndex = newMapIndex;
        spawnX = newSpawnX;
        spawnY = newSpawnY;
        spawnAction = newSpawnAction;
        Main.canvas.setState((byte)10, 7);
    }

    public static boolean addItem(int itemId, boolean show) {
        boolean success = false;
        int counter = 0;
        try {
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.equipmentNames[itemId]).toString());
            }
            Actor actor;
            (actor = new Actor()).itemId = (short)itemId;
            // Serials are pre-incremented, so each new equipment gets one more than the last. A
            // bad itemId throws from the name lookup only when show is true; failure is logged and
            // false returned.
            ++itemSerial;
            actor.serial = itemSerial;
            bag.add(actor);
            success = true;
        } catch (Exception ex) {
            debugLog("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    public static boolean addConsumable(int itemId, boolean show, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.itemNames[itemId]).append("\u00d7").append(String.valueOf(amount)).toString());
            }
            // An empty list or an absent id appends a new stack. A present id adds amount to every
            // entry with that id.
            if (consumableList.isEmpty()) {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                consumableList.add(coord);
            } else if (hasItem(itemId, consumableList)) {
                for (int index = 0; index < consumableList.size; ++index) {
                    Coord coord;
                    if ((coord = (Coord)consumableList.get(index)).id == itemId) {
                        coord.count += amount;
                    }
                }
            } else {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                consumableList.add(coord);
            }
            success = true;
        } catch (Exception ex) {
            debugLog("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    public static boolean addMaterial(int itemId, boolean show, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.materialNames[itemId]).append("\u00d7").append(String.valueOf(amount)).toString());
            }
            if (materialList.isEmpty()) {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                materialList.add(coord);
            } else if (hasItem(itemId, materialList)) {
                for (int index = 0; index < materialList.size; ++index) {
                    Coord coord;
                    if ((coord = (Coord)materialList.get(index)).id == itemId) {
                        coord.count += amount;
                    }
                }
            } else {
                Coord coord;
                (coord = new Coord()).id = (short)itemId;
                coord.count += amount;
                materialList.add(coord);
            }
            success = true;
        } catch (Exception ex) {
            debugLog("\u8be5\u6750\u6599\u4e0d\u5b58\u5728");
        }
        return success;
    }

    /**
     * Script reward by kind: 0 equipment (count pieces), 1 consumable, 2 material, 3 pet at level count.
     */
    public static boolean addItem(int kind, boolean show, int id, int count) {
        switch (kind) {
            case 0:
                for (int index = 0; index < count; ++index) {
                    addItem(id, show);
                }
                return true;
            case 1:
                return addConsumable(id, show, count);
            case 2:
                return addMaterial(id, show, count);
            case 3:
                addPet(id, show, count, 0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Removes count unequipped pieces of itemId from the bag; with fewer present nothing is taken.
     */
    public static boolean takeEquipment(int itemId, boolean show, int count) {
        int found = 0;
        for (int index = 0; index < bag.size; ++index) {
            Actor actor = (Actor)bag.get(index);
            if (actor.itemId == itemId && !actor.equipped) {
                ++found;
            }
        }
        if (found < count) {
            return false;
        }
        for (int index = bag.size - 1; index >= 0 && count > 0; --index) {
            Actor actor = (Actor)bag.get(index);
            if (actor.itemId == itemId && !actor.equipped) {
                bag.removeAt(index);
                --count;
            }
        }
        return true;
    }

    /**
     * Takes the mount id out of mountList; losing the mount in use puts the player back in form 4.
     */
    public static boolean removeMount(int id, boolean show) {
        for (int index = 0; index < mountList.size; ++index) {
            ItemSlot slot = (ItemSlot)mountList.get(index);
            if (slot.id == id) {
                mountList.removeAt(index);
                if (slot.selected) {
                    playerForm = 4;
                    if (player != null && player.type != 4) {
                        GameObject.loadPlayerForm();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every entry is cast to Coord, so the list must hold only Coord.
     */
    public static boolean hasItem(int itemId, ItemList list) {
        for (int index = 0; index < list.size; ++index) {
            if (((Coord)list.get(index)).id == itemId) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasEquipmentType(ItemList list, int type) {
        for (int index = 0; index < list.size; ++index) {
            // Every entry is cast to Attribute.
            if (((Attribute)list.get(index)).typeId == type) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMount(ItemList list, int type) {
        for (int index = 0; index < list.size; ++index) {
            // Every entry is cast to ItemSlot.
            if (((ItemSlot)list.get(index)).id == type) {
                return true;
            }
        }
        return false;
    }

    public static boolean removeItem(int itemId, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            for (int index = 0; index < consumableList.size; ++index) {
                Coord coord;
                // Only stacks with count above 0 are reduced. An entry is removed only when it
                // lands exactly on 0. Returns true even when no stack matches.
                if ((coord = (Coord)consumableList.get(index)).id == itemId && coord.count > 0) {
                    coord.count -= amount;
                    if (coord.count == 0) {
                        consumableList.removeAt(index);
                    }
                }
            }
            success = true;
        } catch (Exception ex) {
            debugLog("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    private static void setAutoMode(int mode) {
        // Mode 0 clears flags 8 and 16 on type-10 sprites only if autoSwitch was on. Mode 1 always
        // sets them. Other modes do nothing.
        if (mode == 0) {
            if (autoSwitch) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].type == 10) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                    }
                }
                autoSwitch = false;
                return;
            }
        } else if (mode == 1) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].type == 10) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            }
            autoSwitch = true;
        }
    }

    private static boolean removeMaterial(int itemId, int amount) {
        boolean success = false;
        int counter = 0;
        try {
            for (int index = 0; index < materialList.size; ++index) {
                Coord coord;
                // Same rules as removeItem, applied to materials.
                if ((coord = (Coord)materialList.get(index)).id == itemId && coord.count > 0) {
                    coord.count -= amount;
                    if (coord.count == 0) {
                        materialList.removeAt(index);
                    }
                }
            }
            success = true;
        } catch (Exception ex) {
            debugLog("\u8be5\u6750\u6599\u4e0d\u5b58\u5728");
        }
        return success;
    }

    /**
     * Each while loop lets one gain cross several levels, carrying the remainder. expToNext is
     * re-read after each upgradeLevel call. For example, with expToNext 100, going from 90 exp
     * plus 150 gives two levels and 40 left over.
     */
    private static void addExperience(int amount, boolean show) {
        if (show && amount != 0) {
            showInfo(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(amount).toString());
        }
        int heroLevelUp = 0;
        int petLevelUp = 0;
        if (playerStats != null) {
            playerStats.exp += amount;
            while (playerStats.exp >= playerStats.expToNext) {
                playerStats.exp -= playerStats.expToNext;
                upgradeLevel(0, 1);
                heroLevelUp = 1;
            }
        }
        if (getLeader() != null) {
            getLeader().exp += amount;
            while (getLeader().exp >= getLeader().expToNext) {
                getLeader().exp = getLeader().exp - getLeader().expToNext;
                upgradeLevel(1, 1);
                petLevelUp = 1;
            }
        }
        // The hero level message is shown once, after all level-ups, not per level.
        if (heroLevelUp != 0 && playerStats.exp < playerStats.expToNext) {
            showInfo(new StringBuffer().append("\u72fc\u7259\u7b49\u7ea7\u63d0\u5347\u5230").append(playerStats.level).toString());
        }
        if (petLevelUp != 0) {
            showInfo(new StringBuffer().append(Labels.petNames[getLeader().typeId]).append("\u7b49\u7ea7\u63d0\u5347\u5230").append(getLeader().level).toString());
        }
    }

    /**
     * gold and goldTarget move together and are each clamped to 0..9999999. A negative amount
     * spends, so gold 50 with -80 ends at 0.
     */
    public static void addMoney(int amount, boolean show) {
        gold += amount;
        goldTarget += amount;
        if (goldTarget > 9999999) {
            goldTarget = 9999999;
        }
        if (gold > 9999999) {
            gold = 9999999;
        }
        if (goldTarget < 0) {
            goldTarget = 0;
        }
        if (gold < 0) {
            gold = 0;
        }
        if (show && amount != 0) {
            showInfo(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(amount).toString());
        }
    }

    private static void addMount(int mountId, boolean show) {
        final ItemSlot slot = new ItemSlot();
        slot.id = mountId;
        if (mountList.size == 0) {
            int level = slot.level;
            int power = 2;
            while (level > 1) {
                power *= 2;
                --level;
            }
            // expToNext is 10 * 2^level, with any level of 1 or less treated as 1. Level 1 gives 20 and
            // level 3 gives 80.
            slot.expToNext = 10 * power;
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.mountNames[slot.id]).toString());
            }
            // Gaining a slot also grants its fang to playerStats, so playerStats must be non-null. Slot
            // ids are unique in mountList; a repeat only shows a message.
            addFang(GameData.mountInfo[slot.id][2], true);
            mountList.add(slot);
        } else if (!hasMount(mountList, mountId)) {
            int level = slot.level;
            int power = 2;
            while (level > 1) {
                power *= 2;
                --level;
            }
            slot.expToNext = 10 * power;
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.mountNames[slot.id]).toString());
            }
            addFang(GameData.mountInfo[slot.id][2], true);
            mountList.add(slot);
        } else if (show) {
            showInfo(new StringBuffer().append("\u5df2\u7ecf\u5b58\u5728").append(Labels.mountNames[slot.id]).toString());
        }
    }

    private static void addFang(int fangType, boolean show) {
        final Attribute attr = new Attribute();
        attr.typeId = (byte)fangType;
        // playerStats must be non-null. Fang types are unique within playerStats.skills.
        if (playerStats.skills.size == 0) {
            playerStats.skills.add(attr);
            if (show) {
                showInfo(new StringBuffer().append("\u72fc\u7259").append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
            }
        } else if (!hasEquipmentType(playerStats.skills, fangType)) {
            playerStats.skills.add(attr);
            if (show) {
                showInfo(new StringBuffer().append("\u72fc\u7259").append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
            }
        } else if (show) {
            showInfo(new StringBuffer().append("\u72fc\u7259\u5df2\u7ecf\u5b58\u5728").append(Labels.skillNames[attr.typeId]).toString());
        }
    }

    private static void addFangToPet(int fangType, boolean show, Hero pet, int slotIndex) {
        // slotIndex -1 appends, and only while fewer than 3 counted fangs exist. Any other index
        // inserts at that position with no cap. An empty skill list always appends.
        if (slotIndex == -1) {
            if (countUnlockedFangs(pet) >= 3) {
                showInfo(Config.messages[13]);
                return;
            }
            final Attribute attr = new Attribute();
            attr.typeId = (byte)fangType;
            if (pet.skills.size == 0) {
                pet.skills.add(attr);
                if (show) {
                    showInfo(new StringBuffer().append(Labels.petNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (!hasEquipmentType(pet.skills, fangType)) {
                if (slotIndex != -1) {
                    pet.skills.insert(attr, slotIndex);
                } else {
                    pet.skills.add(attr);
                }
                if (show) {
                    showInfo(new StringBuffer().append(Labels.petNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (show) {
                showInfo(new StringBuffer().append(Labels.petNames[pet.typeId]).append("\u5df2\u7ecf\u5b58\u5728").append(Labels.skillNames[attr.typeId]).toString());
            }
        } else {
            final Attribute attr = new Attribute();
            attr.typeId = (byte)fangType;
            if (pet.skills.size == 0) {
                pet.skills.add(attr);
                if (show) {
                    showInfo(new StringBuffer().append(Labels.petNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (!hasEquipmentType(pet.skills, fangType)) {
                if (slotIndex != -1) {
                    pet.skills.insert(attr, slotIndex);
                } else {
                    pet.skills.add(attr);
                }
                if (show) {
                    showInfo(new StringBuffer().append(Labels.petNames[pet.typeId]).append(Config.messages[12]).append(Labels.skillNames[attr.typeId]).toString());
                }
            } else if (show) {
                showInfo(new StringBuffer().append(Labels.petNames[pet.typeId]).append("\u5df2\u7ecf\u5b58\u5728").append(Labels.skillNames[attr.typeId]).toString());
            }
        }
    }

    /**
     * Builds a pet from petStats columns 1-6. Only hp, mp, attack and defense grow per level, from
     * columns 8-11. For example, at level 4, hp is column 1 plus 3 times column 8.
     */
    public static void addPet(int petId, boolean show, int level, int variant) {
        try {
            final Hero pet = new Hero();
            pet.level = level;
            pet.typeId = (byte)petId;
            pet.personality = (byte)variant;
            pet.baseHp = GameData.petStats[pet.typeId][1];
            pet.baseMp = GameData.petStats[pet.typeId][2];
            pet.baseAttack = GameData.petStats[pet.typeId][3];
            pet.baseDefense = GameData.petStats[pet.typeId][4];
            pet.baseCritRate = GameData.petStats[pet.typeId][5];
            pet.baseCritDamage = GameData.petStats[pet.typeId][6];
            pet.expToNext = computeStat(pet, 6, GameData.petExpFormulas[pet.typeId]);
            pet.skills.clear();
            // partyIndex is the party size before adding, so a pet sent to storedPets gets 3.
            pet.partyIndex = partyPets.size;
            if (partyPets.isEmpty() && battleIsNpc) {
                pet.deployed = true;
            }
            // Skill 0 goes first, the two base skills are appended under the cap, and the level 5
            // and 10 skills are inserted at index 1 and 2.
            addFangToPet(0, false, pet, 0);
            addFangToPet(GameData.petSkills[petId][0], false, pet, -1);
            addFangToPet(GameData.petSkills[petId][1], false, pet, -1);
            if (pet.level >= 5 && !hasEquipmentType(pet.skills, GameData.petSkills[pet.typeId][2])) {
                addFangToPet(GameData.petSkills[pet.typeId][2], true, pet, 1);
            }
            if (pet.level >= 10 && !hasEquipmentType(pet.skills, GameData.petSkills[pet.typeId][3])) {
                addFangToPet(GameData.petSkills[pet.typeId][3], true, pet, 2);
            }
            if (pet.level > 1) {
                pet.baseHp = GameData.petStats[pet.typeId][1] + (pet.level - 1) * GameData.petStats[pet.typeId][8];
                pet.baseMp = GameData.petStats[pet.typeId][2] + (pet.level - 1) * GameData.petStats[pet.typeId][9];
                pet.baseAttack = GameData.petStats[pet.typeId][3] + (pet.level - 1) * GameData.petStats[pet.typeId][10];
                pet.baseDefense = GameData.petStats[pet.typeId][4] + (pet.level - 1) * GameData.petStats[pet.typeId][11];
            }
            pet.hp = pet.getMaxHp();
            pet.mp = pet.getMaxMp();
            if (show) {
                showInfo(new StringBuffer().append("\u83b7\u5f97").append(Labels.petNames[pet.typeId]).toString());
                // Size 3 means the party is already full, so this pet goes to storedPets.
                if (partyPets.size == 3) {
                    showInfo(Config.messages[16]);
                }
            }
            // speciesObtained marks species already obtained, so seenCount rises once per petId.
            if (!speciesObtained[petId]) {
                speciesObtained[petId] = true;
                ++seenCount;
            }
            if (partyPets.size == 3) {
                storedPets.add(pet);
            } else {
                partyPets.add(pet);
            }
        } catch (Exception ex) {
            debugLog(new StringBuffer().append(ex.toString()).append("\u6dfb\u52a0\u5ba0\u7269").toString());
        }
    }

    private static void checkPetSkills(Hero pet) {
        // Same level 5 and 10 thresholds as addPet, so calling this again adds nothing twice.
        if (pet.level >= 5 && !hasEquipmentType(pet.skills, GameData.petSkills[pet.typeId][2])) {
            addFangToPet(GameData.petSkills[pet.typeId][2], true, pet, 1);
        }
        if (pet.level >= 10 && !hasEquipmentType(pet.skills, GameData.petSkills[pet.typeId][3])) {
            addFangToPet(GameData.petSkills[pet.typeId][3], true, pet, 2);
        }
    }

    private static int countUnlockedFangs(Hero pet) {
        int count = 0;
        for (int index = 0; index < pet.skills.size; ++index) {
            final Attribute attr = (Attribute)pet.skills.get(index);
            // Only skills whose skillTable column 7 is 0 count toward the cap of three in
            // addFangToPet.
            if (GameData.skillTable[attr.typeId][7] == 0) {
                ++count;
            }
        }
        return count;
    }

    private static void markShopClosed() {
        canBuy = true;
    }

    /**
     * Rebuilds the three shop lists from this stage's tables, so stage must index all three.
     * canBuy stays false until closeShop.
     */
    private void openShop(int stage) {
        shopEquipment.clear();
        shopConsumables.clear();
        shopMaterials.clear();
        for (int index = 0; index < GameData.shopConsumableTable[stage].length; ++index) {
            Coord coord;
            (coord = new Coord()).id = (short)GameData.shopConsumableTable[stage][index];
            shopConsumables.add(coord);
        }
        for (int index = 0; index < GameData.shopEquipmentTable[stage].length; ++index) {
            Actor actor;
            (actor = new Actor()).itemId = (short)GameData.shopEquipmentTable[stage][index];
            shopEquipment.add(actor);
        }
        for (int index = 0; index < GameData.shopMaterialTable[stage].length; ++index) {
            Coord coord;
            (coord = new Coord()).id = (short)GameData.shopMaterialTable[stage][index];
            shopMaterials.add(coord);
        }
        selectedRow = 0;
        canBuy = false;
        setState((byte)23, 4);
        resetKeys();
    }

    private void closeShop() {
        // markShopClosed sets canBuy back to true before the state switch.
        markShopClosed();
        setState((byte)10, 2);
        resetKeys();
    }

    // ── class fields ──
    public static byte[][] frameData;
    public static boolean loadingDone;

    public int optionCount;
    public String[] optionLabels;
    public int optionIndex;
    public static int cameraFocusX;
    public static int cameraFocusY;
    public static int shakeFrames; // remaining screen-shake frames
    public static short[][][] tileLayers;
    public static byte[] levelData;
    public static short[] layerWidths;
    public static byte[] layerScrollX;
    public static byte[] layerScrollY;
    public static byte[] layerFlags;
    public static int mapPixelWidth;
    public static int mapPixelHeight;

    // ── menu rendering ──
    private void drawShopList(Graphics graphics) {
        drawBevel(1, graphics, 72, 16, 176, 208, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[1], -1, -1);
        drawBevel(0, graphics, 77, 20, 166, 200, PaletteConstants.uiColors[2], PaletteConstants.uiColors[2], PaletteConstants.uiColors[2], -1, -1);
        drawBevel(0, graphics, 82, 24, 156, 192, PaletteConstants.uiColors[5], PaletteConstants.uiColors[3], PaletteConstants.uiColors[4], -1, -1);
        drawBevel(3, graphics, 86, 133, 146, 67, PaletteConstants.uiColors[3], PaletteConstants.uiColors[3], PaletteConstants.uiColors[8], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5]);
        drawBevel(1, graphics, 88, 48, 138, 74, PaletteConstants.uiColors[3], PaletteConstants.uiColors[3], PaletteConstants.uiColors[4], -1, -1);
        // highlighted slot among the four visible rows
        int highlightRow;
        // Past the fourth entry the highlight stays on the bottom slot while the list scrolls
        // under it.
        if ((highlightRow = selectedRow) > 3) {
            highlightRow = 3;
        }
        switch (tabIndex) {
            case 0:
                if (!shopConsumables.isEmpty()) {
                    selectedEntry = (Coord) shopConsumables.get(selectedRow);
                    // All four slot frames are drawn even when the list holds fewer entries.
                    for (int row = 0; row < 4; row++) {
                        if (row == highlightRow) {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
                        } else {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                        }
                    }
                    // With fewer than four entries only the existing ones are listed, since
                    // fetching rows up to 3 would run past the list.
                    if (shopConsumables.size < 4) {
                        for (int row = 0; row < shopConsumables.size; row++) {
                            Coord item = (Coord) shopConsumables.get(row);
                            drawText(graphics, Labels.itemNames[item.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.consumableData[item.id][0] * 10);
                            // Digits are 72 / 12 = 6 pixels wide, so the icon sits 19 + 4 * 6 = 43
                            // pixels left of 223. The price is right-aligned at 223: "150" starts
                            // at 223 - 18 = 205.
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else if (selectedRow < 4) {
                        for (int row = 0; row < 4; row++) {
                            Coord item = (Coord) shopConsumables.get(row);
                            drawText(graphics, Labels.itemNames[item.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.consumableData[item.id][0] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else {
                        // Once the selection passes the fourth entry the window scrolls: the rows
                        // show entries selectedRow - 3 to selectedRow. For example, selectedRow 6
                        // shows entries 3 to 6 with the highlight on the bottom row.
                        for (int row = 0; row < 4; row++) {
                            Coord item = (Coord) shopConsumables.get(selectedRow - 3 + row);
                            drawText(graphics, Labels.itemNames[item.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.consumableData[item.id][0] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, Config.itemDescriptions[selectedEntry.id], true);
                    drawScrollBar(graphics, 231, 48, 76, selectedRow, shopConsumables.size);
                } else {
                    for (int row = 0; row < 4; row++) {
                        drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, "无物品", true);
                }
                break;
            case 1:
                if (!shopEquipment.isEmpty()) {
                    // handleShopInput reads selectedEquipment for the purchase check, so the check
                    // uses the entry set by the last drawn frame.
                    selectedEquipment = (Actor) shopEquipment.get(selectedRow);
                    for (int row = 0; row < 4; row++) {
                        if (row == highlightRow) {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
                        } else {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                        }
                    }
                    if (shopEquipment.size < 4) {
                        for (int row = 0; row < shopEquipment.size; row++) {
                            Actor armor = (Actor) shopEquipment.get(row);
                            drawText(graphics, Labels.equipmentNames[armor.itemId], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.equipTable[armor.itemId][5] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else if (selectedRow < 4) {
                        for (int row = 0; row < 4; row++) {
                            Actor armor = (Actor) shopEquipment.get(row);
                            drawText(graphics, Labels.equipmentNames[armor.itemId], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.equipTable[armor.itemId][5] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else {
                        for (int row = 0; row < 4; row++) {
                            Actor armor = (Actor) shopEquipment.get(selectedRow - 3 + row);
                            drawText(graphics, Labels.equipmentNames[armor.itemId], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.equipTable[armor.itemId][5] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, Config.equipDescriptions[selectedEquipment.itemId], true);
                    drawScrollBar(graphics, 231, 48, 76, selectedRow, shopEquipment.size);
                } else {
                    for (int row = 0; row < 4; row++) {
                        drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, "无装备", true);
                }
                break;
            case 2:
                if (!shopMaterials.isEmpty()) {
                    selectedEntry = (Coord) shopMaterials.get(selectedRow);
                    for (int row = 0; row < 4; row++) {
                        if (row == highlightRow) {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
                        } else {
                            drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                        }
                    }
                    if (shopMaterials.size < 4) {
                        for (int row = 0; row < shopMaterials.size; row++) {
                            Coord material = (Coord) shopMaterials.get(row);
                            drawText(graphics, Labels.materialNames[material.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.materialPrices[material.id] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else if (selectedRow < 4) {
                        for (int row = 0; row < 4; row++) {
                            Coord material = (Coord) shopMaterials.get(row);
                            drawText(graphics, Labels.materialNames[material.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.materialPrices[material.id] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    } else {
                        for (int row = 0; row < 4; row++) {
                            Coord material = (Coord) shopMaterials.get(selectedRow - 3 + row);
                            drawText(graphics, Labels.materialNames[material.id], 100, 53 + row * 17, 11, 2);
                            String price = String.valueOf(GameData.materialPrices[material.id] * 10);
                            int iconOffset = 19 + 4 * (72 / "0123456789/X".length());
                            graphics.drawImage(getCachedImage(48), 223 - iconOffset, 51 + row * 17, 0);
                            drawNumber(graphics, getCachedImage(31), price, "0123456789/X", 223 - price.length() * (72 / "0123456789/X".length()),
                                    53 + row * 17, 72 / "0123456789/X".length(), 9, 0, 0, price.length());
                        }
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, Config.materialDescriptions[selectedEntry.id], true);
                    drawScrollBar(graphics, 231, 48, 76, selectedRow, shopMaterials.size);
                } else {
                    for (int row = 0; row < 4; row++) {
                        drawBevel(2, graphics, 91, 50 + row * 17, 132, 14, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
                    }
                    drawPagedText(graphics, 90, 137, 120, 54, "无材料", true);
                }
                break;
            default:
                break;
        }

        // tab headers
        for (int tab = 0; tab < 3; tab++) {
            // Tab frames sit 30 pixels apart from x 88, lining up with the header labels at 90,
            // 120 and 150.
            if (tab == tabIndex) {
                drawBevel(2, graphics, 88 + tab * 30, 31, 30, 15, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
            } else {
                drawBevel(2, graphics, 88 + tab * 30, 31, 30, 15, PaletteConstants.uiColors[1], PaletteConstants.uiColors[5], PaletteConstants.uiColors[5], -1, -1);
            }
        }

        drawText(graphics, Labels.menuText[17], 90, 33, 11, 2);
        drawText(graphics, Labels.menuText[18], 120, 33, 11, 2);
        drawText(graphics, Labels.menuText[19], 150, 33, 11, 2);
        statusBar.draw(graphics, 148, 208, false, false, false);
        String goldText = String.valueOf(gold);
        // Gold is centred in a 42-pixel box starting at 175. For example, 4 digits take 24 pixels,
        // so drawing starts at 175 + 9 = 184.
        drawNumber(graphics, getCachedImage(31), goldText, "0123456789/X", 175 + (42 - goldText.length() * (72 / "0123456789/X".length())) / 2, 204,
                72 / "0123456789/X".length(), 9, 0, 0, goldText.length());
    }

    // shop menu input handler
    private void handleShopInput() {
        if (isKeyPressed(64)) {
            closeShop();
            resetKeys();
        } else if (isKeyPressed(513)) {
            if (tabIndex > 0) {
                --tabIndex;
                // Changing tab resets the row so it cannot point past a shorter list.
                selectedRow = 0;
            }

        } else if (isKeyPressed(1026)) {
            if (tabIndex < 2) {
                ++tabIndex;
                selectedRow = 0;
            }
        } else if (isKeyPressed(260)) {
            switch (tabIndex) {
                case 0:
                    --selectedRow;
                    if (selectedRow >= 0) {
                        return;
                    }

                    // Moving up from the first row wraps to the last entry of the current tab.
                    selectedRow = (byte) (shopConsumables.size - 1);
                    return;
                case 1:
                    --selectedRow;
                    if (selectedRow >= 0) {
                        return;
                    }

                    selectedRow = (byte) (shopEquipment.size - 1);
                    return;
                case 2:
                    --selectedRow;
                    if (selectedRow >= 0) {
                        return;
                    }

                    selectedRow = (byte) (shopMaterials.size - 1);
            }
        } else if (isKeyPressed(2056)) {
            switch (tabIndex) {
                case 0:
                    // Moving down past the last entry wraps to row 0.
                    selectedRow = (byte) ((selectedRow + 1) % shopConsumables.size);
                    return;
                case 1:
                    selectedRow = (byte) ((selectedRow + 1) % shopEquipment.size);
                    return;
                case 2:
                    selectedRow = (byte) ((selectedRow + 1) % shopMaterials.size);
            }
        } else if (isKeyPressed(176)) {
            switch (tabIndex) {
                case 0:
                    queueMove(0, 0);
                    return;
                case 1:
                    // The amount checked is the same equipTable[...][5] * 10 price shown in the
                    // list.
                    if (gold >= GameData.equipTable[selectedEquipment.itemId][5] * 10) {
                        queueAction(0, 2);
                        // The '^' in the text is the line separator passed to wrapText, and 310
                        // is the wrap width.
                        messageLines = wrapText("确认买入？^买入价：" + GameData.equipTable[selectedEquipment.itemId][5] * 10, font, 310, '^');
                    } else {
                        showInfo("金钱不足");
                    }
                    break;
                case 2:
                    queueMove(0, 1);
                    return;
            }

        } else if (isKeyPressed(65536)) {
            // Cycles actionState through 0 to menuCount - 1.
            actionState = (byte) ((actionState + 1) % menuCount);
            resetKeys();
        }
    }

    // show an option menu with up to four labels
    public final void showOptions(int count, String label1, String label2, String label3, String label4) {
        optionCount = count;
        // The array is sized by count, and a label is stored only when its index is below count.
        // Extra labels are ignored, and any slots past the fourth stay null.
        optionLabels = new String[optionCount];
        if ((!label1.equals("") || label1 != null) && count >= 1) {
            optionLabels[0] = label1;
        }

        if ((!label2.equals("") || label2 != null) && count >= 2) {
            optionLabels[1] = label2;
        }

        if ((!label3.equals("") || label3 != null) && count >= 3) {
            optionLabels[2] = label3;
        }

        if ((!label4.equals("") || label4 != null) && count >= 4) {
            optionLabels[3] = label4;
        }

        // Opening always starts on the first option.
        optionIndex = 0;
        menuOpen = true;
        setState((byte) 22, 4);
    }

    // close the option menu
    private void closeOptions() {
        // Labels are dropped on close; the next showOptions builds a new array.
        optionLabels = null;
        menuOpen = false;
        setState((byte) 10, 2);
    }

    // option menu painter (state 22): one 20-pixel row per label, centred, the selected row framed
    private void drawOptions(Graphics graphics) {
        int height = optionCount * 20 + 16;
        int top = (240 - height) / 2;
        drawBevel(1, graphics, 107, top, 106, height, PaletteConstants.uiColors[0], PaletteConstants.uiColors[0], PaletteConstants.uiColors[1], -1, -1);
        drawBevel(0, graphics, 112, top + 4, 96, height - 8, PaletteConstants.uiColors[5], PaletteConstants.uiColors[3], PaletteConstants.uiColors[4], -1, -1);
        for (int row = 0; row < optionCount; row++) {
            if (row == optionIndex) {
                drawBevel(2, graphics, 117, top + 8 + row * 20, 86, 16, PaletteConstants.uiColors[6], PaletteConstants.uiColors[5], PaletteConstants.uiColors[8], -1, -1);
            }
            if (optionLabels[row] != null) {
                drawText(graphics, optionLabels[row], 160 - optionLabels[row].length() * 13 / 2, top + 10 + row * 20, 11, 2);
            }
        }
    }

    // option menu input handler
    private void handleOptionsInput() {
        if (isKeyPressed(176)) {
            this.closeOptions();
        } else if (isKeyPressed(260)) {
            // Up and down wrap around the option list in both directions.
            --this.optionIndex;
            if (this.optionIndex < 0) {
                this.optionIndex = this.optionCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            ++this.optionIndex;
            if (this.optionIndex > this.optionCount - 1) {
                this.optionIndex = 0;
            }
        }

    }

    // evaluate an expression with a ScriptEvaluator
    private static int evalExpression(Object context, int index, String expression) throws ScriptException {
        // The evaluator's result is narrowed by the int cast.
        return (int) new ScriptEvaluator(context, index).evaluate(expression);
    }

    // reset camera to origin
    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        // With focusSprite null, updateCamera works from cameraFocusX and cameraFocusY as they stand unless
        // its battle branch applies.
        focusSprite = null;
    }

    // set camera focus
    public static void setFocus(GameObject sprite, boolean immediate) {
        // In battle mode the focus sprite is left unchanged, but the flags and the camera update
        // still apply.
        if (!battleMode) {
            focusSprite = sprite;
        }

        // A smooth move clears actionDone and canTalk. updateCamera sets canTalk again once the
        // camera is within range of its target.
        actionDone = immediate;
        canTalk = immediate;
        updateCamera(immediate);
    }

    // move the camera toward the focus point, or jump there when immediate is set
    private static void updateCamera(boolean immediate) {
        if (focusSprite != null) {
            cameraFocusX = focusSprite.posX;
            cameraFocusY = focusSprite.posY;
        } else if (battleMode && detailMode == 10 && player.hp > 0) {
            cameraFocusX = player.posX;
            if (cameraFocusY > 120) {
                cameraFocusY -= mapLayer;
                if (player.posY > cameraFocusY + 120) {
                    player.posY = cameraFocusY + 120;
                } else {
                    player.posY -= mapLayer;
                }

                if (player.posY < cameraFocusY - 120) {
                    player.posY = cameraFocusY - 120;
                }

                // groundY is set to the clamped y so both fields agree.
                player.groundY = player.posY;
            } else if (cameraFocusY == 120) {
                if (player.posY > cameraFocusY + 120) {
                    player.posY = cameraFocusY + 120;
                }

                if (player.posY < cameraFocusY - 120) {
                    player.posY = cameraFocusY - 120;
                }

                player.groundY = player.posY;
            }
        }

        // The target is the top-left corner that puts the focus at the centre of a 320 by 240
        // view, hence 160 and 120.
        int targetX = cameraFocusX - 160;
        short minX = hasCameraBounds ? cameraBounds[0] : 0;
        // The upper limit is exclusive. With no bounds and a map 800 pixels wide, maxX is 480 and
        // targetX stops at 479.
        int maxX = hasCameraBounds ? cameraBounds[2] : mapPixelWidth - 320;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }

        int targetY = cameraFocusY - 120;
        short minY = hasCameraBounds ? cameraBounds[1] : 0;
        int maxY = hasCameraBounds ? cameraBounds[3] : mapPixelHeight - 240;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY) {
            targetY = maxY - 1;
            // Keeps a map shorter than 240 pixels from giving a negative targetY.
            if (targetY < 0) {
                targetY = 0;
            }
        }

        // Shake alternates 4 pixels per frame. Starting from 4 frames it applies -4, +4, -4, +4
        // and nets zero; an odd count leaves a 4-pixel offset for the smoothing to pull back. It
        // runs before the immediate jump, which overwrites cameraY, so only smooth moves show it.
        if (shakeFrames > 0) {
            cameraY += shakeFrames % 2 == 1 ? 4 : -4;
            --shakeFrames;
        }

        if (immediate) {
            cameraX = targetX;
            cameraY = targetY;
            // Focus is rewritten from the clamped target so the next call starts from the position
            // actually shown.
            cameraFocusX = targetX + 160;
            cameraFocusY = targetY + 120;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            // limit the larger axis to 30 pixels, scaling the other one in 8.8 fixed point
            if (absDx > absDy) {
                if (absDx > 30) {
                    // Worked example: dx 100 and dy 50 give slope (50 << 8) / 100 = 128, so dx is
                    // capped to 30 and dy becomes 30 * 128 >> 8 = 15.
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absDx <= absDy && absDy > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }

            // Only half of the capped step is applied each frame, so the camera moves at most 15
            // pixels per axis. In battle mode with mapIndex 7 the horizontal position stays
            // fixed.
            if (mapIndex != 7 || !battleMode) {
                cameraX += dx / 2;
            }

            cameraY += dy / 2;
        }

        // Positions are compared in 4-pixel units, allowing one unit either way. The halved step
        // below stops short once the gap is 1 pixel (1 / 2 == 0), so without this tolerance
        // canTalk would never become true after a smooth move.
        if ((targetX >> 2 == cameraX >> 2 || (targetX >> 2) - 1 == cameraX >> 2 || targetX >> 2 == (cameraX >> 2) - 1)
                && (targetY >> 2 == cameraY >> 2 || (targetY >> 2) - 1 == cameraY >> 2 || targetY >> 2 == (cameraY >> 2) - 1)) {
            canTalk = true;
        }

    }

    // release all tile layer data
    private static void clearLevelData() {
        // layerFlags and layerCount are not reset here.
        levelData = null;
        layerWidths = null;
        colCounts = null;
        layerScrollX = null;
        layerScrollY = null;
        tileLayers = null;
    }

    // load the tile layers of the given resource entry; the last layer stores bytes, the others shorts
    private static void loadLevel(int entry) {
        DataInputStream stream = null;

        try {
            // Entry layout is a layer count byte, then for each layer a flags byte, two shorts,
            // two scroll bytes and the cells. Reads must stay in this order to keep the stream
            // aligned.
            layerCount = (stream = openEntry(ImagePaths.imagePaths[68], entry)).readUnsignedByte();
            layerFlags = new byte[layerCount];
            layerWidths = new short[layerCount];
            colCounts = new short[layerCount];
            layerScrollX = new byte[layerCount];
            layerScrollY = new byte[layerCount];
            tileLayers = new short[layerCount][][];

            for (int layer = 0; layer < layerCount; ++layer) {
                layerFlags[layer] = stream.readByte();
                colCounts[layer] = stream.readShort();
                layerWidths[layer] = stream.readShort();
                layerScrollX[layer] = stream.readByte();
                layerScrollY[layer] = stream.readByte();
                // Cells are indexed [layerWidths][colCounts], matching the outer and inner read
                // loops.
                tileLayers[layer] = new short[layerWidths[layer]][colCounts[layer]];
                if (layer + 1 == layerCount) {
                    for (int outer = 0; outer < layerWidths[layer]; ++outer) {
                        for (int inner = 0; inner < colCounts[layer]; ++inner) {
                            // The last layer stores one signed byte per cell, so stored values
                            // above 127 come back negative after widening to short.
                            tileLayers[layer][outer][inner] = stream.readByte();
                        }
                    }
                } else {
                    for (int outer = 0; outer < layerWidths[layer]; ++outer) {
                        for (int inner = 0; inner < colCounts[layer]; ++inner) {
                            tileLayers[layer][outer][inner] = stream.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On a read error only the message is logged. Arrays stay as far as they were filled,
            // so later layers can be null.
            debugLog("plfd");
        } finally {
            // close sits in finally so the stream is released on both success and failure; a
            // failing close is ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
    * Map, scene, string and animation state lives in static fields, so every canvas instance shares
    * one copy, and the release methods below reset it for the whole program.
    */
  public static Sprite animSprite;

  public static boolean animating2;





  public static int tileShiftX;
  public static int tileShiftY;


  // Packed tiles per layer: low 12 bits are the tile index plus one, high 4 bits the transform.


  public static boolean sortByDepth;







  public static Image offscreenImage;

  public static Graphics offscreenGraphics;
  public static int offscreenW;
  public static int offscreenH;
  public static int tileW;
  public static int tileH;
  public static int offRows;
  public static int offCols;
  public static int clipX0;
  public static int clipX1;
  public static int clipY0;
  public static int clipY1;
  public static int isoRows;
  public static int isoCols;
  public static int isoTileW;
  public static int isoTileH;
  public static String[] strings;
  public static int paletteCount;

  public static byte[] palette;


  public static int sceneAnimCount;
  public static int[] spriteOffsets;
  public static short[] spriteBoxA;
  public static short[] spriteBoxB;
  public static int trackCount;

  public static short[] trackLengths;
  public static short[] trackMemberCounts;
  public static short[][] trackMembers;

  public static byte[][][] trackPaths;



  public static int animationCount;

  public static int[] animationFlags;

  public static byte[] indexTable;

  private static void loadTileImages(boolean fromArchive) {
    // Images load only once, until releaseTiles nulls them. layerScrollX must already be filled.
    if (tileImages == null) {
      tileImages = new Image[SpriteNames.layerImageIds[mapIndex].length];

      levelData = new byte[tileImages.length];
      for (int i = 0; i < tileImages.length; i++) {
        try {
          int assetIndex = SpriteNames.layerImageIds[mapIndex][i];
          // Only consecutive layers with the same asset share one image.
          if (i > 0 && SpriteNames.layerImageIds[mapIndex][i - 1] == assetIndex) {
            // Same asset as the previous layer: share the image.
            tileImages[i] = tileImages[i - 1];
          } else if (fromArchive) {
            DataInputStream is = null;
            try {
              is = openEntry(ImagePaths.imagePaths[72], assetIndex);
              // An archive entry is an unsigned short byte count followed by the encoded image.
              byte[] buf = new byte[is.readUnsignedShort()];
              is.readFully(buf);
              tileImages[i] = Image.createImage(buf, 0, buf.length);
            } catch (Exception e) {
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException e) {
                }
              }
            }
          } else if (mapIndex >= 43 && mapIndex <= 47
              || mapIndex == 50
              || mapIndex == 51
              || mapIndex == 53
              || mapIndex == 59
              || mapIndex == 62
              || mapIndex == 68) {
            tileImages[i] =
                invertImage(
                    Image.createImage(
                        new StringBuffer()
                            .append("/")
                            .append(SpriteNames.mapNames[assetIndex])
                            .toString()));
          } else {
            tileImages[i] =
                Image.createImage(
                    new StringBuffer()
                        .append("/")
                        .append(SpriteNames.mapNames[assetIndex])
                        .toString());
          }
        } catch (IOException e) {
          debugLog(
              new StringBuffer()
                  .append("!!! /")
                  .append(SpriteNames.mapNames[SpriteNames.layerImageIds[mapIndex][i]])
                  .toString());
        }
        // Number of tiles per row in this layer's image. For example, a 256 px image with 16 px
        // tiles gives 16. The byte cast caps this at 127.
        levelData[i] = (byte) (tileImages[i].getWidth() / layerScrollX[i]);
      }
    }
  }

  private static void setupViewport() {
    // The last layer's flag selects depth sorting and the 8-pixel row shift.
    sortByDepth = layerFlags[layerCount - 1] == 1;
    // layerWidths holds row counts and colCounts column counts per layer. Index 2 is the diamond
    // grid.
    mapHeight = layerWidths[0];
    mapWidth = colCounts[0];
    tileW = layerScrollX[0];
    tileH = layerScrollY[0];
    mapPixelWidth = mapWidth * tileW;
    mapPixelHeight = mapHeight * tileH;
    isoRows = layerWidths[2];
    isoCols = colCounts[2];
    isoTileW = layerScrollX[2];
    isoTileH = layerScrollY[2];
    // Buffer size is a whole number of tiles and larger than the screen. For tileW 16, 320 stays
    // 320 and then becomes 336 (21 columns). For tileH 8, 240 becomes 248 (31 rows).
    offscreenW = 320 + 320 % tileW;
    offscreenW = offscreenW / tileW * tileW + tileW;
    offscreenH = 240 + 240 % tileH;
    offscreenH = offscreenH / tileH * tileH + tileH;
    offRows = offscreenH / tileH;
    offCols = offscreenW / tileW;
    if (useOffscreen) {
      offscreenImage = Image.createImage(offscreenW, offscreenH);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    loadTileImages(true);
    // drawMap and drawTileRange use these shifts in place of tileW and tileH. Tiles only land
    // correctly when tileW is 16 and tileH is 8 (depth-sorted) or 16.
    if (sortByDepth) {
      tileShiftX = 4;
      tileShiftY = 3;
    } else {
      tileShiftX = 4;
      tileShiftY = 4;
    }

    // Makes the next drawMap repaint the whole offscreen buffer.
    actionDone = true;
  }

  private static void releaseTiles() {
    tileLayers = null;
    tileImages = null;
    layerWidths = null;
    colCounts = null;
    layerScrollX = null;
    layerScrollY = null;
    offscreenImage = null;
    offscreenGraphics = null;
    System.gc();
  }

  // Draws the two tile layers, through the wrapping offscreen buffer when it is enabled.
  static void drawMap(Graphics g) {
    if (tileImages == null) {
      return;
    }
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int camX = cameraX;
    int camY;
    // A camera coordinate of -1 is drawn as 0.
    if ((camY = cameraY) == -1) {
      camY = 0;
    }
    if (camX == -1) {
      camX = 0;
    }

    int col0 = camX >> tileShiftX;
    int col1 = (camX + 320) >> tileShiftX;
    int row0 = camY / tileH;
    int row1 = (camY + 240) >> tileShiftY;
    if (row0 < 0) {
      row0 = 0;
    }
    if (row1 >= mapHeight) {
      row1 = mapHeight - 1;
    }
    if (col0 < 0) {
      col0 = 0;
    }
    if (col1 >= mapWidth) {
      col1 = mapWidth - 1;
    }
    if (useOffscreen) {
      // Set by setupViewport, this forces one full redraw of the visible range into the buffer.
      if (actionDone) {
        clipX0 = col0;
        clipX1 = col1;
        clipY0 = row0;
        clipY1 = row1;
        drawTileRange(offscreenGraphics, clipX0, clipY0, clipX1, clipY1, true, 0, 0);
        actionDone = false;
      } else {
        // Only the newly exposed columns and rows are redrawn into the buffer.
        if (col0 != clipX0 || col1 != clipX1) {
          if (col1 > clipX1) {
            drawTileRange(offscreenGraphics, clipX1 + 1, row0, col1, row1, true, 0, 0);
          } else {
            drawTileRange(offscreenGraphics, col0, row0, clipX0 - 1, row1, true, 0, 0);
          }
          clipX0 = col0;
          clipX1 = col1;
        }
        if (row0 != clipY0 || row1 != clipY1) {
          if (row1 > clipY1) {
            drawTileRange(offscreenGraphics, col0, clipY1 + 1, col1, row1, true, 0, 0);
          } else {
            drawTileRange(offscreenGraphics, col0, row0, col1, clipY0 - 1, true, 0, 0);
          }
          clipY0 = row0;
          clipY1 = row1;
        }
      }
      // The buffer wraps, and the 320x240 window may cross its right or bottom edge. When srcRight <=
      // srcX the window is split in two columns. For example, with offscreenW 336 and camX 100,
      // srcX is 100 and srcRight is 84. Source x 100..335 (236 px, which is 320 - 84) goes to x 0,
      // and source x 0..83 goes to x 236.
      int srcX = camX % offscreenW;
      int srcY = camY % offscreenH;
      int srcRight = (camX + 320) % offscreenW;
      int srcBottom = (camY + 240) % offscreenH;
      if (srcRight > srcX) {
        if (srcBottom > srcY) {
          g.drawRegion(
              offscreenImage, srcX, srcY, 320, 240, 0, 0, 0, 0);
        } else {
          g.drawRegion(
              offscreenImage,
              srcX,
              srcY,
              320,
              240 - srcBottom,
              0,
              0,
              0,
              0);
          g.drawRegion(
              offscreenImage,
              srcX,
              0,
              320,
              srcBottom,
              0,
              0,
              240 - srcBottom,
              0);
        }
      } else if (srcBottom > srcY) {
        g.drawRegion(
            offscreenImage,
            srcX,
            srcY,
            320 - srcRight,
            240,
            0,
            0,
            0,
            0);
        g.drawRegion(
            offscreenImage,
            0,
            srcY,
            srcRight,
            240,
            0,
            320 - srcRight,
            0,
            0);
      } else {
        g.drawRegion(
            offscreenImage,
            srcX,
            srcY,
            320 - srcRight,
            240 - srcBottom,
            0,
            0,
            0,
            0);
        g.drawRegion(
            offscreenImage,
            srcX,
            0,
            320 - srcRight,
            srcBottom,
            0,
            0,
            240 - srcBottom,
            0);
        g.drawRegion(
            offscreenImage,
            0,
            srcY,
            srcRight,
            240 - srcBottom,
            0,
            320 - srcRight,
            0,
            0);
        g.drawRegion(
            offscreenImage, 0, 0, srcRight, srcBottom, 0, 320 - srcRight, 240 - srcBottom, 0);
      }
    } else {
      drawTileRange(g, col0, row0, col1, row1, false, camX, camY);
    }
    // Restores the clip size read on entry, anchored at the origin.
    g.setClip(0, 0, clipWidth, clipHeight);
  }

  private static void drawTileRange(
      Graphics g, int col0, int row0, int col1, int row1, boolean wrap, int offX, int offY) {
    int row;
    int col;
    if (wrap) {
      for (row = row0; row <= row1; row++) {
        for (col = col0; col <= col1; col++) {
          int cell;
          // Zero means an empty cell, so idx0 is -1 and nothing is drawn. The high 4 bits pass
          // straight through as the drawRegion transform.
          int idx0 = ((cell = tileLayers[0][row][col]) & 0xfff) - 1;
          int flip0 = (cell & 0xf000) >> 12;
          // In wrap mode a cell lands at its position modulo the buffer. For example, column 25
          // with offCols 21 is drawn at x 64.
          int dx0 = col % offCols << tileShiftX;
          int dy0 = row % offRows << tileShiftY;
          // Source tile position in the image, using tiles per row from levelData.
          int sx0 = (idx0 % levelData[0]) << tileShiftX;
          int sy0 = (idx0 / levelData[0]) << tileShiftY;
          if (idx0 >= 0) {
            g.drawRegion(tileImages[0], sx0, sy0, tileW, tileH, flip0, dx0, dy0, 0);
          }
          int idx1 = ((cell = tileLayers[1][row][col]) & 0xfff) - 1;
          int flip1 = (cell & 0xf000) >> 12;
          int dx1 = col % offCols << tileShiftX;
          int dy1 = row % offRows << tileShiftY;
          int sx1 = (idx1 % levelData[1]) << tileShiftX;
          int sy1 = (idx1 / levelData[1]) << tileShiftY;
          if (idx1 >= 0) {
            g.drawRegion(tileImages[1], sx1, sy1, tileW, tileH, flip1, dx1, dy1, 0);
          }
        }
      }
    } else {
      for (row = row0; row <= row1; row++) {
        for (col = col0; col <= col1; col++) {
          int cell;
          int idx0 = ((cell = tileLayers[0][row][col]) & 0xfff) - 1;
          int flip0 = (cell & 0xf000) >> 12;
          int dx0 = col * tileW - offX;
          int dy0 = row * tileH - offY;
          int sx0 = (idx0 % levelData[0]) << tileShiftX;
          int sy0 = (idx0 / levelData[0]) << tileShiftY;
          if (idx0 >= 0) {
            g.drawRegion(tileImages[0], sx0, sy0, tileW, tileH, flip0, dx0, dy0, 0);
          }
          int idx1 = ((cell = tileLayers[1][row][col]) & 0xfff) - 1;
          int flip1 = (cell & 0xf000) >> 12;
          int dx1 = (col << tileShiftX) - offX;
          int dy1 = (row << tileShiftY) - offY;
          int sx1 = (idx1 % levelData[1]) << tileShiftX;
          int sy1 = (idx1 / levelData[1]) << tileShiftY;
          if (idx1 >= 0) {
            g.drawRegion(tileImages[1], sx1, sy1, tileW, tileH, flip1, dx1, dy1, 0);
          }
        }
      }
    }
  }

  // Diamond cell under a point: column in the high 16 bits, row in the low 16 bits.
  private static int packDiamondCell(int x, int y) {
    int col = 0;
    int row = 0;
    // Centre of the rectangular cell holding the point.
    int cx = x / isoTileW * isoTileW + isoTileW / 2;
    int cy = y / isoTileH * isoTileH + isoTileH / 2;
    // Both offsets are scaled so that |dx|+|dy| <= W*H/4 is the test for the diamond inscribed in
    // that cell.
    int dx = ((x - cx) * isoTileH) / 2;
    int dy = ((y - cy) * isoTileW) / 2;
    // Inside the diamond gives an even row. Otherwise the point is in the half-tile-offset odd
    // row. For example, with W 32 and H 16, (32,16) gives 128+128 > 128, so it falls in column 0,
    // row 1.
    if (Math.abs(dx) + Math.abs(dy) <= isoTileW * isoTileH / 4) {
      col = x / isoTileW;
      row = y / isoTileH * 2;
    } else {
      int ax = x - isoTileW / 2;
      int ay = y - isoTileH / 2;
      col = ax / isoTileW;
      row = ay / isoTileH * 2 + 1;
    }
    // The row must fit in 16 bits. getTileAt reads the column as a signed high half and the row as
    // an unsigned low half.
    return col << 16 | row;
  }

  private static int packIsoCell(int x, int y) {
    int px = x + mapPixelWidth;
    int py = y + (mapPixelHeight + (isoTileH >> 1));
    int half = isoTileW >> 1;
    int halfX = px >> 1;
    return ((py + halfX) / half << 16) + ((py - halfX) / half);
  }

  private static int packScreenCell(int x, int y) {
    return (x / tileW) << 16 | (y / tileH);
  }

  public static int getTileAt(int x, int y, int layer, boolean iso, boolean assetsMode) {
    if (assetsMode) {
      if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
        // Here x and y are cell indices. The stored value is returned minus one with the transform
        // bits still included. -1 means empty or outside the map.
        return tileLayers[layer][y][x] - 1;
      }
      return -1;
    }
    // Layer 2 is bounded by the diamond grid size. In iso mode the rectangular cell computed first
    // is replaced.
    if (layer == 2) {
      int packed = packScreenCell(x, y);
      if (iso) {
        packed = packDiamondCell(x, y);
      }
      int col = (packed & 0xffff0000) >> 16;
      int row = packed & 0xffff;
      if (col >= 0 && row >= 0 && col < isoCols && row < isoRows) {
        return tileLayers[layer][row][col] - 1;
      }
      return -1;
    }
    int packed;
    int col = ((packed = packScreenCell(x, y)) & 0xffff0000) >> 16;
    int row = packed & 0xffff;
    if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
      return tileLayers[layer][row][col] - 1;
    }
    return -1;
  }

  // Draws digits and a few symbols from a strip image of equally wide glyphs.
  public static void drawDigitText(Graphics g, Image img, String text, int x, int y, int w, int gap) {
    for (int i = 0; i < text.length(); i++) {
      // A one-character string hashes to its character code, so glyph is the char value, for example
      // '7' gives 55.
      int glyph = text.substring(i, i + 1).hashCode();
      int glyphX = i * (w + gap) + x;

      // Glyph order in the strip is '0' to '9', then '/', '+', '-', '%'. After subtracting 48, '/'
      // maps to 10 and '%' to 13.
      if (glyph == 47) glyph = 58;
      else if (glyph == 43) glyph = 59;
      else if (glyph == 45) glyph = 60;
      else if (glyph == 37) glyph = 61;

      glyph -= 48;

      g.setClip(glyphX, y, w, img.getHeight());
      // The clip exposes one glyph, and the strip is shifted left by glyph times w. Anchor 20 is
      // TOP|LEFT.
      g.drawImage(img, glyphX - glyph * w, y, 20);
    }

    // The clip is reset to the full 320x240 screen, not to the clip the caller had.
    g.setClip(0, 0, 320, 240);
  }

  public static int randomRange(int mode, int start, int end) {
    // Both values are always evaluated, and only returns 0 when both are <= 0. Otherwise end
    // must exceed start, since end equal to start divides by zero.
    if (start <= 0 & end <= 0) {
      return 0;
    }
    int num = 0;
    int positive = rng.nextInt() >>> 1;

    switch (mode) {
      case 0:
        // Mode 0 gives [start, end). Mode 1 gives the mirror (-end, -start]. For example, with
        // start 2 and end 10, these are 2..9 and -9..-2. Modes 2 and 3 pick the side at random,
        // and other modes return 0.
        num = positive % (end - start) + start;
        break;

      case 1:
        num = -positive % (end - start) - start;
        break;

      case 2:
        if ((num = rng.nextInt()) < 0) num = num % (end - start) - start;
        else num = num % (end - start) + start;

        break;

      case 3:
        if (rng.nextInt() < 0) num = rng.nextInt() % (end - start) - start;
        else num = rng.nextInt() % (end - start) + start;

        break;
    }

    return num;
  }

  public static String readString(int id) {
    // Without the cache, each call scans the string file from the start, so cost grows with id. On
    // any failure, including an id past the end, the result is "".
    if (strings != null) return strings[id];

    String str = "";

    DataInputStream is =
        new DataInputStream("".getClass().getResourceAsStream(ImagePaths.imagePaths[67]));

    try {
      is.readUnsignedShort();

      for (int i = 0; i < id; i++) is.readUTF();

      str = is.readUTF();
    } catch (Exception e) {
      debugLog("s");
    } finally {
      try {
        is.close();

        indexTable = null;
        System.gc();
      } catch (IOException e) {
      }
    }

    return str;
  }

  private static void loadStrings() {
    DataInputStream is =
        new DataInputStream("".getClass().getResourceAsStream(ImagePaths.imagePaths[67]));

    try {
      // The file is an unsigned short count followed by that many UTF strings.
      strings = new String[is.readUnsignedShort()];

      for (int i = 0; i < strings.length; i++) strings[i] = is.readUTF();
    } catch (Exception e) {
      debugLog("s");
    } finally {
      try {
        is.close();

        indexTable = null;
        System.gc();
      } catch (IOException e) {
      }
    }
  }

  private static void loadScene(int sceneIndex) {
    DataInputStream is = null;

    try {
      is = openEntry(ImagePaths.imagePaths[69], sceneIndex);

      sceneData = new byte[entrySize(sceneIndex)];

      is.readFully(sceneData, 0, sceneData.length);
    } catch (Exception e) {
      debugLog("scene");
    } finally {
      if (is != null) {
        try {
          is.close();

          indexTable = null;
          System.gc();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Layout: a 1-byte palette count and palette bytes, then a 2-byte frame count and 2-byte frame
   * offsets, then a 2-byte sprite count and sprite records. Returns the offset just after the last
   * record.
   */
  private static int readSceneTable() {
    int off = 0;

    paletteCount = readByte(sceneData, 0);
    off++;

    palette = new byte[paletteCount];
    for (int i = 0; i < paletteCount; i++) {
      palette[i] = readByte(sceneData, off);
      off++;
    }

    sceneAnimCount = readBigEndian(sceneData, off, 2);
    off += 2;

    sceneAnimIds = new short[sceneAnimCount];
    for (int i = 0; i < sceneAnimCount; i++) {
      sceneAnimIds[i] = (short) readBigEndian(sceneData, off, 2);
      off += 2;
    }

    firstMovable = readBigEndian(sceneData, off, 2);
    off += 2;

    spriteOffsets = new int[firstMovable];
    spriteBoxA = new short[firstMovable * 4];
    spriteBoxB = new short[firstMovable * 4];

    for (int i = 0; i < firstMovable; i++) {
      spriteOffsets[i] = off;

      // Box A is read from bytes 16..23 of each record and box B from bytes 24..31. Values above
      // 32767 turn negative in the short cast.
      spriteBoxA[i * 4] = (short) readBigEndian(sceneData, off + 12 + 3 + 1, 2);
      spriteBoxA[i * 4 + 1] = (short) readBigEndian(sceneData, off + 14 + 3 + 1, 2);
      spriteBoxA[i * 4 + 2] = (short) readBigEndian(sceneData, off + 16 + 3 + 1, 2);
      spriteBoxA[i * 4 + 3] = (short) readBigEndian(sceneData, off + 18 + 3 + 1, 2);

      spriteBoxB[i * 4] = (short) readBigEndian(sceneData, off + 20 + 3 + 1, 2);
      spriteBoxB[i * 4 + 1] = (short) readBigEndian(sceneData, off + 22 + 3 + 1, 2);
      spriteBoxB[i * 4 + 2] = (short) readBigEndian(sceneData, off + 24 + 3 + 1, 2);
      spriteBoxB[i * 4 + 3] = (short) readBigEndian(sceneData, off + 26 + 3 + 1, 2);

      // Each record starts with the length of its body after a 16-byte header.
      off += 16 + readBigEndian(sceneData, off, 2);
    }

    spriteCount = firstMovable;

    return off;
  }

  private static void clearScene() {
    // The player survives the scene change unless the next state is 10.
    if (nextState == 10) {
      player = null;
    }

    palette = null;
    paletteCount = 0;

    sceneAnimIds = null;
    sceneAnimCount = firstMovable = 0;

    spriteOffsets = null;
    spriteBoxA = null;
  }

  private static void clearSceneTables() {
    trackCount = 0;

    trackLengths = null;
    trackMemberCounts = null;

    trackPaths = null;
    trackMembers = null;
  }

  private static int readLayers(int off) {

    // Counts are signed bytes, so values above 127 give negative array sizes. A zero count leaves
    // the tables from the previous scene in place until clearSceneTables runs.
    trackCount = readByte(sceneData, off);
    if (trackCount == 0) {
      return off + 1;
    }
    off++;
    trackLengths = new short[trackCount];
    trackMemberCounts = new short[trackCount];
    trackMembers = new short[trackCount][];
    trackPaths = new byte[trackCount][][];

    for (int i = 0; i < trackCount; i++) {
      trackLengths[i] = readShort(sceneData, off);
      off += 2;

      byte frames = readByte(sceneData, off);
      off++;

      trackMemberCounts[i] = frames;

      trackMembers[i] = new short[frames];
      trackPaths[i] = new byte[frames][];

      for (int frame = 0; frame < frames; frame++) {
        trackMembers[i][frame] = readShort(sceneData, off);
        off += 2;

        byte layers = readByte(sceneData, off);
        off++;

        // Each frame holds layers records of 10 bytes each.
        trackPaths[i][frame] = new byte[layers * 10];
        copyBytes(sceneData, off, trackPaths[i][frame]);
        off += trackPaths[i][frame].length;
      }
    }

    return off;
  }

  public static void clearAnimCache() {
    animationImages = null;
    animations = null;
    animationCount = 0;
    animationFlags = null;
  }

  private static AnimFrame getAnim(int index) {
    DataInputStream is = null;

    if (animations == null) {
      try {
        is = openResource(ImagePaths.imagePaths[71]);

        // The first call reads the entry count from the archive header and sizes the cache.
        // clearAnimCache makes the next call read it again.
        animationCount = is.readShort();
        animations = new AnimFrame[animationCount];
        animationFlags = new int[animationCount];
      } catch (Exception e) {
      } finally {
        if (is != null) {
          try {
            is.close();
            is = null;

            indexTable = null;
            System.gc();
          } catch (IOException e) {
          }
        }
      }
    }

    try {
      if (animations[index] == null) {
        is = openEntry(ImagePaths.imagePaths[71], index);

        // Each entry starts with an unsigned short that is skipped before the animation body.
        is.readUnsignedShort();

        AnimFrame anim = new AnimFrame();
        anim.load(is);

        animations[index] = anim;
        animationFlags[index] = anim.attributes;
      }
    } catch (Exception e) {
      debugLog("anim");
    } finally {
      if (is != null) {
        try {
          is.close();

          indexTable = null;
          System.gc();
        } catch (IOException e) {
        }
      }
    }

    return animations[index];
  }

    /**
    * Canvas that keeps the shared sprite, animation, image, sound and key state in static fields.
    */
    public boolean primaryFlag;
    public boolean secondaryFlag;
    public static boolean globalFlag;
    public static int globalValue;
    public static Sprite mainSprite;
    public static int auxValue;
    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public static int indexCount;
    public static long lastSoundTime;
    public static int keysHeld;
    public static int keysReleased;
    public static int keysDoubleTapped;
    public static int lastPressedKeys;
    public static int framesSincePress;
    public static int rawKeyState;

    public static AnimFrame[] loadAnimations(short[] ids) {
        DataInputStream stream = null;
        int last = ids.length - 1;
        // sort the requested ids ascending
        for (int i = 0; i < ids.length - 1; i++) {
            for (int j = 0; j < last - i; j++) {
                if (ids[j] > ids[j + 1]) {
                    short temp = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = temp;
                }
            }
        }
        // number of entries to skip before each requested id
        int[] gaps = new int[ids.length];
        // Gaps count the entries to skip from the current stream position: sorted ids 2, 3, 5 give
        // gaps 2, 0, 1. A repeated id gives -1 and is not loaded again.
        gaps[0] = ids[0];
        for (int i = 0; i < gaps.length - 1; i++) {
            gaps[i + 1] = ids[i + 1] - ids[i] - 1;
        }
        try {
            stream = openResource(ImagePaths.imagePaths[71]);
            animationCount = stream.readShort();
            if (animations == null) {
                animations = new AnimFrame[animationCount];
                animationFlags = new int[animationCount];
            }
            indexCount = animationCount;
            indexTable = new byte[indexCount * 6];
            stream.readFully(indexTable, 0, indexCount * 6);
            for (int i = 0; i < gaps.length; i++) {
                if (gaps[i] == 0) {
                    if (animations[ids[i]] == null) {
                        // entry length
                        stream.readUnsignedShort();
                        AnimFrame frame = new AnimFrame();
                        frame.load(stream);
                        animations[ids[i]] = frame;
                        animationFlags[ids[i]] = frame.attributes;
                    } else {
                        stream.skip(stream.readUnsignedShort());
                    }
                } else if (gaps[i] > 0) {
                    for (int j = 0; j < gaps[i]; j++) {
                        stream.skip(stream.readUnsignedShort());
                    }
                    // entry length
                    stream.readUnsignedShort();
                    AnimFrame frame = new AnimFrame();
                    frame.load(stream);
                    animations[ids[i]] = frame;
                    animationFlags[ids[i]] = frame.attributes;
                }
            }
        } catch (Exception e) {
            debugLog(new StringBuffer().append(e.toString()).append("anim").toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    // The index table is needed only while the stream is open and is dropped to
                    // free memory.
                    indexTable = null;
                    System.gc();
                } catch (IOException ignored) {}
            }
        }
        return animations;
    }

    public static void loadAnimationImages(int animId, boolean fromPack) {
        if (animationImages == null) {
            animationImages = new Image[SpriteNames.spriteNames.length];
        }
        AnimFrame frame = animations[animId];
        // Animations with flag bit 1 set have no images to load, and their sprites keep their
        // frames.
        if ((frame.attributes & 1) == 0) {
            for (int i = 0; i < frame.imageIds.length; i++) {
                int imageId = frame.imageIds[i];
                if (animationImages[imageId] == null) {
                    if (fromPack) {
                        DataInputStream stream = null;
                        try {
                            stream = openEntry("/ai.bin", imageId);
                            // Each pack entry holds an unsigned 16-bit byte count followed by the
                            // encoded image.
                            int length = stream.readUnsignedShort();
                            byte[] data = new byte[length];
                            stream.readFully(data);
                            animationImages[imageId] = Image.createImage(data, 0, length);
                        } catch (Exception ignored) {} finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                    indexTable = null;
                                    System.gc();
                                } catch (IOException ignored) {}
                            }
                        }
                    } else {
                        try {
                            animationImages[imageId] = loadImage(replaceAll(
                                    new StringBuffer().append("/").append(SpriteNames.spriteNames[imageId]).toString(),
                                    ".png", ".dat"));
                        } catch (Exception e) {
                            debugLog("   error animation image");
                        }
                    }
                }
            }
            // Sprites already created for this animation get new frames arrays that point at the
            // shared images. An image that failed to load stays null in them.
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].renderer != null && sprites[i].type == animId) {
                    sprites[i].frames = new Image[frame.imageIds.length];
                    for (int j = 0; j < frame.imageIds.length; j++) {
                        sprites[i].frames[j] = animationImages[frame.imageIds[j]];
                    }
                }
            }
            for (int i = 0; i < visibleCount; i++) {
                if (visibleSprites[i] != null && visibleSprites[i].renderer != null
                        && visibleSprites[i].type == animId) {
                    visibleSprites[i].frames = new Image[frame.imageIds.length];
                    for (int j = 0; j < frame.imageIds.length; j++) {
                        visibleSprites[i].frames[j] = animationImages[frame.imageIds[j]];
                    }
                }
            }
        }
    }

    public static String replaceAll(String text, String target, String replacement) {
        ItemList parts = split(text, target);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.size; i++) {
            buffer.append(parts.get(i));
            if (i != parts.size - 1) {
                buffer.append(replacement);
            }
        }
        return buffer.toString();
    }

    private static ItemList split(String text, String separator) {
        ItemList parts = new ItemList();
        String rest = text;
        while (rest.indexOf(separator) != -1) {
            // "a.png" split at ".png" gives "a" and an empty last part, so replaceAll returns
            // "a.dat". Text without the target comes back unchanged.
            String part = rest.substring(0, rest.indexOf(separator));
            rest = rest.substring(rest.indexOf(separator) + separator.length());
            parts.add(part);
        }
        parts.add(rest);
        return parts;
    }

    public static Image loadImage(String path) {
        byte[] data = null;
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // Each resource starts with a 4-byte big-endian length, and the image bytes that
            // follow lack the shared header.
            int length = stream.readInt();
            // stored data lacks the common header, which is prepended here
            data = new byte[length + PaletteConstants.pngSignature.length];
            for (int i = 0; i < PaletteConstants.pngSignature.length; i++) {
                data[i] = PaletteConstants.pngSignature[i];
            }
            for (int i = 0; i < length; i++) {
                data[i + PaletteConstants.pngSignature.length] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            debugLog(new StringBuffer().append(e.toString()).append("\u56fe\u7247\u52a0\u8f7d\u9519\u8bef").append(path)
                    .toString());
        }
        return Image.createImage(data, 0, data.length);
    }

    public static void unloadAnimationImages(int animId) {
        if (animations == null) {
            return;
        }
        AnimFrame frame = animations[animId];
        // Clearing these images affects every animation that shares the same image ids. Sprites of
        // this animation are flagged 16 and lose their frames.
        for (int i = 0; i < frame.imageIds.length; i++) {
            int imageId = frame.imageIds[i];
            animationImages[imageId] = null;
            for (int j = 0; j < spriteCount; j++) {
                if (sprites[j].type == animId) {
                    sprites[j].setFlag(16, true);
                    sprites[j].frames = null;
                }
            }
        }
        System.gc();
    }

    public static Image getCachedImage(int index) {
        // A failed load leaves the entry null, so this returns null and tries again on the next
        // call.
        if (imageCache[index] == null) {
            try {
                imageCache[index] = loadImage(replaceAll(ImagePaths.imagePaths[index], ".png", ".dat"));
            } catch (Exception e) {
                debugLog(new StringBuffer().append("!!! ").append(ImagePaths.imagePaths[index]).toString());
            }
        }
        return (Image) imageCache[index];
    }

    /** BattleScreen and PopupChar name their images by ResourcePaths index; the cache follows ImagePaths. */
    public static Image getImage(int index) {
        return getCachedImage(imageIndex(index));
    }

    public static void releaseImage(int index) {
        clearImage(imageIndex(index));
    }

    private static int imageIndex(int resourceIndex) {
        for (int i = 0; i < ImagePaths.imagePaths.length; i++) {
            if (ImagePaths.imagePaths[i].equals(ResourcePaths.paths[resourceIndex])) {
                return i;
            }
        }
        return resourceIndex;
    }

    public static void onPurchaseResult(boolean purchased, int itemId) {
        onMenuAction(purchased, itemId);
    }

    public final boolean requestPurchase(int code, String text, int amount) {
        return confirmPurchase(code, text, amount);
    }

    private static void releaseImage(Image image) {
        if (image != null) {
            for (int i = 0; i < imageCache.length; i++) {
                // Only the first cache slot holding this image is cleared.
                if (image.equals(imageCache[i])) {
                    imageCache[i] = null;
                    return;
                }
            }
        }
    }

    public static void clearImage(int index) {
        imageCache[index] = null;
    }

    private static void resetSpritePool() {
        visibleCount = 0;
        spriteCount = 0;
        for (int i = 0; i < spritePoolSize; i++) {
            sprites[i].resetAll();
            sprites[i].frames = null;
            sprites[i].index = -1;
        }
    }

    private static void initSpritePool() {
        visibleCount = 0;
        spriteCount = 0;
        sprites = new GameObject[spritePoolSize];
        visibleSprites = new GameObject[spritePoolSize];
        for (int i = 0; i < spritePoolSize; i++) {
            sprites[i] = new GameObject();
            sprites[i].index = -1;
        }
        freeIndex = spritePoolSize;
        pendingSpawns = 0;
    }

    public static GameObject createSprite(int animId, int param, boolean fromPool) {
        getAnim(animId);
        loadAnimationImages(animId, false);
        GameObject sprite;
        if (fromPool) {
            // pooled sprites are taken from the top of the pool downwards
            freeIndex--;
            sprite = sprites[freeIndex].spawn(freeIndex, animId, param);
            sprites[freeIndex].setUpKind();
            pendingSpawns++;
        } else {
            sprite = new GameObject();
            sprite.spawn(freeIndex, animId, param);
        }
        return sprite;
    }

    private static void swapSprites(GameObject[] sprites, int first, int second) {
        GameObject temp = sprites[second];
        sprites[second] = sprites[first];
        sprites[first] = temp;
    }

    public static GameObject findSprite(int id) {
        for (int i = 0; i < sprites.length; i++) {
            if (id == sprites[i].typeId) {
                return sprites[i];
            }
        }
        return null;
    }

    private static void removeSprite(int index) {
        // Sprites below firstMovable keep their position and slot and are only reset and
        // flagged. Others are bubbled to the end of the active range by swapping, and each
        // following sprite's slot is decremented so slots stay equal to indices.
        if (index < firstMovable) {
            sprites[index].resetAll();
            sprites[index].index = index;
            sprites[index].setFlag(28, true);
        } else {
            // move the removed sprite past the end of the active range
            for (int i = index; i < spriteCount && index < spriteCount; i++) {
                if (sprites[i].index > -1) {
                    sprites[i + 1].index--;
                    sprites[i].index = -1;
                    sprites[i].resetAll();
                    GameObject next = sprites[i + 1];
                    sprites[i + 1] = sprites[i];
                    sprites[i] = next;
                }
            }
            spriteCount--;
        }
        rebuildVisibleSprites();
    }

    private static void addVisibleSprite(int index) {
        GameObject sprite = sprites[index];
        // A sprite is drawn only if it holds a slot, lacks flag 80, and its animation is loaded
        // with flag bit 1 clear.
        if (sprite.index > -1 && !sprite.hasFlag(80) && sprite.renderer != null
                && (sprite.renderer.attributes & 1) == 0) {
            visibleSprites[visibleCount] = sprite;
            visibleCount++;
        }
    }

    public static void rebuildVisibleSprites() {
        visibleCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            addVisibleSprite(i);
        }
    }

    public static void debugLog(String message) {
        System.out.println(message);
    }

    private static DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    private static DataInputStream openEntry(String path, int index) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // The file starts with an unsigned 16-bit entry count, followed by the 6-byte index
        // entries and then the entry data. indexTable and indexCount stay set for entrySize and
        // for sizing the players array.
        indexCount = stream.readUnsignedShort();
        indexTable = new byte[indexCount * 6];
        stream.readFully(indexTable, 0, indexCount * 6);
        int offset;
        // each 6-byte index entry holds a 4-byte end offset and a 2-byte redirect index (-1 for none)
        short redirect = (short) readBigEndian(indexTable, index * 6 + 4, 2);
        if (redirect == -1) {
            // An entry starts at the end offset of the nearest earlier entry whose end is not -1,
            // counted from just after the index table. With end offsets 10, 25 and -1 for entries
            // 0 to 2, entry 3 starts at byte 25.
            offset = index > 0 ? readBigEndian(indexTable, (index - 1) * 6, 4) : 0;
            int previous = index - 1;
            while (offset == -1) {
                offset = readBigEndian(indexTable, previous * 6, 4);
                previous--;
            }
        } else {
            // A redirected entry reads the bytes of the entry it points to, found by the same walk
            // back from that entry.
            offset = redirect > 0 ? readBigEndian(indexTable, (redirect - 1) * 6, 4) : 0;
            int previous = redirect - 1;
            while (offset == -1) {
                offset = readBigEndian(indexTable, previous * 6, 4);
                previous--;
            }
        }
        stream.skip(offset);
        return stream;
    }

    private static int entrySize(int index) {
        int start = 0;
        if (index > 0) {
            start = readBigEndian(indexTable, (index - 1) * 6, 4);
        }
        // Uses only the previous entry's end, with no walk past -1 ends or redirects. It reads
        // indexTable, so it must run after openEntry and before indexTable is cleared.
        return readBigEndian(indexTable, index * 6, 4) - start;
    }

    public static final int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // With length 4, the bytes FF FF FF FF give -1, the marker for an entry without its
            // own end. With length 2 the result is unsigned, and callers cast it to short.
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
        System.arraycopy(source, offset, target, 0, target.length);
        return target;
    }

    private static void loadPlayer(int index) {
        if (players[index] == null) {
            DataInputStream stream = null;
            try {
                stream = openEntry(ImagePaths.imagePaths[70], index);
                // entrySize depends on the index table that openEntry just loaded. The finally
                // block clears that table, so the size has to be taken here.
                byte[] data = new byte[entrySize(index)];
                stream.readFully(data);
                InputStream midiStream = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(midiStream, "audio/midi");
                players[index].realize();
                midiStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        indexTable = null;
                        System.gc();
                    } catch (IOException ignored) {}
                }
            }
            // Set even when loading failed, so the next playSound still keeps the 100 ms spacing.
            lastSoundTime = System.currentTimeMillis();
        }
    }

    private static void playSound(int sound, int loopCount) {
        if (sound < 0) {
            return;
        }
        currentLoops = loopCount;
        currentTrack = sound;
        if (soundOn && !hidden) {
            if (players == null) {
                try {
                    // Opening entry 0 reads only the header, which gives indexCount and so the
                    // number of players.
                    DataInputStream stream = openEntry(ImagePaths.imagePaths[70], 0);
                    stream.close();
                    players = new Player[indexCount];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            loadPlayer(sound);
            if (players[sound] == null || players[sound].getState() == Player.STARTED) {
                // currentTrack was set to sound just above. So this stops the requested player
                // itself when it is already playing, before start() is called on it again.
                stopCurrentSound();
            }
            try {
                // Sound operations less than 100 ms apart are separated by a fixed 100 ms pause.
                if (System.currentTimeMillis() - lastSoundTime < 100L) {
                    Thread.sleep(100L);
                }
                currentLoops = loopCount;
                currentTrack = sound;
                players[sound].setLoopCount(loopCount);
                players[sound].start();
            } catch (Exception e) {
                debugLog("pSd");
            }
        }
    }

    private static void stopSound(int index, boolean close) {
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                if (close) {
                    players[index].close();
                    players[index] = null;
                    // Closing drops the player so it is loaded again on the next play, and clears
                    // the current sound.
                    currentTrack = -1;
                    currentLoops = -1;
                    System.gc();
                }
                lastSoundTime = System.currentTimeMillis();
            } catch (Exception e) {
                debugLog("sSd");
            }
        }
    }

    private static void stopCurrentSound() {
        stopSound(currentTrack, false);
    }

    private static void closeAllSounds() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            stopSound(i, true);
        }
    }

    public static void resetKeys() {
        // Keys pressed in the current update are reported as released, so code reacting to
        // releases sees them end. keyCounters must have at least 32 entries.
        keysReleased |= keysPressed;
        lastPressedKeys = 0;
        keysDoubleTapped = 0;
        keysPressed = 0;
        keysHeld = 0;
        framesSincePress = 0;
        rawKeyState = 0;
        for (int i = 0; i < 32; i++) {
            keyCounters[i] = 0;
        }
    }

    private static int readKeyState() {
        return rawKeyState;
    }

    private static void updateKeys() {
        int state = readKeyState();
        // Pressed and released hold only the edges since the previous update. A key pressed and
        // released between two updates never shows up.
        keysPressed = ~keysHeld & state;
        keysReleased = keysHeld & ~state;
        keysHeld = state;
        framesSincePress++;
        if (keysPressed != 0) {
            // the same keys pressed again within 4 frames count as a double tap
            if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == keysPressed) {
                keysDoubleTapped = keysPressed;
                lastPressedKeys = 0;
                return;
            }
            framesSincePress = 0;
            keysDoubleTapped = 0;
            lastPressedKeys = keysPressed;
            return;
        }
        // A double tap is reported for one update only; the next update without a new press clears
        // it.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public final void keyPressed(int keyCode) {
        pressKey(mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKey(mapKey(keyCode));
    }

    private static void pressKey(int mask) {
        // Key events change only rawKeyState; the per-frame masks change only when updateKeys
        // runs.
        rawKeyState |= mask;
    }

    private static void releaseKey(int mask) {
        rawKeyState &= ~mask;
    }

    /**
     * Returns a single key bit, or 0 for keys it does not know. Digit keys and their letter keys
     * share bits with the directions: '2' and 't' both give 4, as does UP.
     */
    private int mapKey(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 5:
            case 20:
                return 16;
            case 6:
            case 22:
                return 32;
            case 7:
            case 21:
                return 64;
            default:
                switch (keyCode) {
                    case 35:
                        return 1048576;
                    case 42:
                        return 524288;
                    case 48:
                    case 109:
                        return 65536;
                    case 49:
                    case 114:
                        return 4096;
                    case 50:
                    case 116:
                        return 4;
                    case 51:
                    case 121:
                        return 8192;
                    case 52:
                    case 102:
                        return 1;
                    case 53:
                    case 103:
                        return 16;
                    case 54:
                    case 104:
                        return 2;
                    case 55:
                    case 118:
                        return 16384;
                    case 56:
                    case 98:
                        return 8;
                    case 57:
                    case 110:
                        return 32768;
                    default:
                        try {
                            // Canvas game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. If
                            // getGameAction throws for a code the device does not know, the method
                            // ends with 0.
                            switch (getGameAction(keyCode)) {
                                case UP:
                                case 50:
                                    return 4;
                                case LEFT:
                                case 52:
                                    return 1;
                                case RIGHT:
                                case 54:
                                    return 2;
                                case DOWN:
                                case 56:
                                    return 8;
                                case FIRE:
                                case 53:
                                    return 16;
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {}
                        switch (Math.abs(keyCode)) {
                            case 5:
                            case 20:
                                return 16;
                            case 6:
                            case 22:
                                return 32;
                            case 7:
                            case 21:
                                return 64;
                            default:
                                return 0;
                        }
                }
        }
    }

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor, boolean toBuffer, int offsetX, int offsetY) {
        int offset = anchorOffset(anchor, transform, width, height);
        int left = x - (offset >> 16 & 0xffff);
        int top = y - (short) (offset & 0xffff);
        if (toBuffer) {
            // In buffer mode, the point (offsetX, offsetY) maps to the middle of the buffer's
            // bottom edge.
            bufferGraphics.drawRegion(image, srcX, srcY, width, height, transform,
                    left - offsetX + backBuffer.getWidth() / 2, top - offsetY + backBuffer.getHeight(), 20);
            return;
        }
        // The anchor is already applied to left and top, so drawing always uses TOP|LEFT (20).
        graphics.drawRegion(image, srcX, srcY, width, height, transform, left, top, 20);
    }

    public static void drawTile(Graphics graphics, int tile, Image image, int x, int y, int transform, int anchor,
            int tileWidth, int tileHeight) {
        if (tile == -1) {
            return;
        }
        // Tiles are numbered row by row. A 64-pixel-wide image with 16-pixel tiles has 4 columns,
        // so tile 6 comes from column 2, row 1. A tile of -1 draws nothing.
        int columns = image.getWidth() / tileWidth;
        drawRegion(graphics, image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight,
                transform, x, y, anchor, false, x, y);
    }

    public static void drawNumber(Graphics graphics, Image image, String text, String digits, int x, int y,
            int digitWidth, int digitHeight, int anchor, int spacing, int minLength) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(text);
        // pad with leading zeros up to the minimum length
        for (int padLength = buffer.length(); padLength < minLength; padLength++) {
            buffer.insert(0, "0");
        }
        String padded = buffer.toString();
        int length = padded.length();
        // The width for the anchor counts spacing only once, not once per digit.
        int offset = anchorOffset(anchor, 0, length * digitWidth + spacing, digitHeight);
        int drawX = x - ((offset & ~0xffff) >> 16);
        int drawY = y - (offset & 0xffff);
        int i = 0;
        while (i < length) {
            int digitIndex = digits.indexOf(padded.charAt(i));
            // Characters missing from digits draw nothing but still take up a cell.
            if (digitIndex != -1) {
                drawRegion(graphics, image, digitIndex * digitWidth, 0, digitWidth, digitHeight, 0, drawX, drawY, 0,
                        false, 0, 0);
            }
            i++;
            drawX += digitWidth + spacing;
        }
    }

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        // Fills a fixed 320 by 240 area whatever the canvas size.
        graphics.fillRect(0, 0, 320, 240);
    }

    // returns the anchor's x offset in the high 16 bits and its y offset in the low 16 bits
    private static int anchorOffset(int anchor, int transform, int width, int height) {
        int dx = 0;
        int dy = 0;
        // Transforms with bit 4 set, the 90 and 270 degree rotations, swap the drawn width and
        // height.
        if ((transform & 4) != 0) {
            int temp = width;
            width = height;
            height = temp;
        }
        // BASELINE has no meaning for an image region and is rejected.
        if ((anchor & 0x40) != 0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 1) != 0) {
            dx = width >> 1;
        } else if ((anchor & 8) != 0) {
            dx = width;
        }
        if ((anchor & 2) != 0) {
            dy = height >> 1;
        } else if ((anchor & 0x20) != 0) {
            dy = height;
        }
        // Example: HCENTER|BOTTOM with width 20 and height 10 gives dx 10 and dy 10, packed as
        // 0x000A000A.
        return dx << 16 | dy;
    }

    public static String[] wrapText(String text, Font font, int width, char separator) {
        Vector vector = new Vector();
        try {
            // Appending the separator makes the final line end at a separator, so the loop also
            // emits it.
            String source = text + separator;
            int breakAt = 0;
            int lineStart = 0;

            for (int i = 0; i < source.length(); i++) {
                char ch = source.charAt(i);
                boolean atSeparator = ch == separator;
                // a line may break at a space or comma, at the separator or at any wide character
                if ((ch == ' ' || ch == ',') && isSingleByte(ch) || atSeparator || !isSingleByte(ch)) {
                    breakAt = i;
                }

                boolean tooWide = font.stringWidth(source.substring(lineStart, i + 1)) > width;
                if (tooWide || atSeparator) {
                    if (tooWide) {
                        // When the line overflows, it is cut just before the current character,
                        // not at the earlier space or comma.
                        breakAt = i;
                    }

                    vector.addElement(source.substring(lineStart, breakAt));
                    if (atSeparator) {
                        // Skip the separator itself; after an overflow the cut character opens the
                        // next line instead.
                        lineStart = breakAt + 1;
                    } else {
                        lineStart = breakAt;
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the lines collected so far are still returned.
            debugLog("subS");
        }

        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    private static boolean isSingleByte(char ch) {
        return (short) ch < 255;
    }

    public static void drawSmallIconRight(Graphics graphics, int x, int y) {
        drawTile(graphics, 0, getCachedImage(64), x, y - 17, 0, 20, 17, 17);
    }

    private static void drawBigIconLeft(Graphics graphics, int x, int y) {
        drawTile(graphics, 1, getCachedImage(47), x - 28, y - 25, 0, 20, 28, 25);
    }

    private static void drawBigIconRight(Graphics graphics, int x, int y) {
        drawTile(graphics, 0, getCachedImage(47), x, y - 25, 0, 20, 28, 25);
    }

    public static void drawSmallIconLeft(Graphics graphics, int x, int y) {
        drawTile(graphics, 1, getCachedImage(64), x - 17, y - 17, 0, 20, 17, 17);
    }

    /**
     * Sorts the first count sprites: by overlapping screen cells when sorting by depth,
     * otherwise by merge sort.
     */
    private void sortSprites(GameObject[] sprites, int count) {
        if (count > 1) {
            // An odd count puts the extra sprite in the second half, e.g. count 5 gives halves of
            // 2 and 3.
            GameObject[] firstHalf = new GameObject[count >> 1];
            GameObject[] secondHalf = new GameObject[count - (count >> 1)];
            for (int i = 0; i < count >> 1; ++i) {
                firstHalf[i] = sprites[i];
            }

            for (int i = count >> 1; i < count; ++i) {
                secondHalf[i - (count >> 1)] = sprites[i];
            }

            sortSprites(firstHalf, count >> 1);
            sortSprites(secondHalf, count - (count >> 1));
            // In this mode the sorted halves are not merged back; the pairwise pass reorders the
            // first count entries of sprites in place.
            if (sortByDepth) {
                for (int i = 0; i < count; ++i) {
                    for (int j = i + 1; j < count; ++j) {
                        // packed cell: column in the high 16 bits, row in the low 16 bits
                        int cell1 = packIsoCell(sprites[i].posX, sprites[i].groundY * sprites[i].level);
                        short row1 = (short) (cell1 & 0xffff);
                        short column1 = (short) (cell1 >> 16 & 0xffff);
                        int right1 = column1 + sprites[i].footprint[2];
                        int bottom1 = row1 + sprites[i].footprint[3];
                        int cell2 = packIsoCell(sprites[j].posX, sprites[j].groundY * sprites[j].level);
                        short row2 = (short) (cell2 & 0xffff);
                        short column2 = (short) (cell2 >> 16 & 0xffff);
                        int right2 = column2 + sprites[j].footprint[2];
                        int bottom2 = row2 + sprites[j].footprint[3];
                        // Swap only when the boxes reach past each other's near edges and sprite i
                        // starts at or beyond sprite j's far edge on one axis, so j moves ahead of
                        // i and is drawn first.
                        if (bottom1 > row2 && right1 > column2 && (row1 >= bottom2 || column1 >= right2)) {
                            GameObject swap = sprites[j];
                            sprites[j] = sprites[i];
                            sprites[i] = swap;
                        }
                    }
                }
            } else {
                mergeSprites(sprites, firstHalf, secondHalf, count >> 1, count - (count >> 1));
            }
        }
    }

    private static void mergeSprites(GameObject[] target, GameObject[] first, GameObject[] second, int firstCount, int secondCount) {
        int secondIndex = 0;
        int firstIndex = 0;

        for (int i = 0; i < firstCount + secondCount; ++i) {
            // drawsBefore returns true on a tie, so equal sprites keep their order and the
            // first half wins.
            if (firstIndex < firstCount && secondIndex < secondCount && drawsBefore(first[firstIndex], second[secondIndex])) {
                target[i] = first[firstIndex++];
            } else if (firstIndex < firstCount && secondIndex < secondCount && !drawsBefore(first[firstIndex], second[secondIndex])) {
                target[i] = second[secondIndex++];
            } else if (firstIndex >= firstCount) {
                target[i] = second[secondIndex++];
            } else if (secondIndex >= secondCount) {
                target[i] = first[firstIndex++];
            }
        }

    }

    private static int[] getPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Image createImage(int[] pixels, int width, int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static Image invertImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = getPixels(image);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // opaque white becomes fully transparent
                if (pixels[row * width + column] == -1) {
                    // 0xFFFFFFFF becomes 0x00FFFFFF, which the inversion below turns into
                    // 0x00000000.
                    pixels[row * width + column] = 16777215;
                }
                int pixel = pixels[row * width + column];
                // keep alpha, invert red, green and blue
                pixels[row * width + column] = (pixel & ~0xffffff) >> 24 << 24
                        | 255 - ((pixel & 0xff0000) >> 16) << 16 | 255 - ((pixel & 0xff00) >> 8) << 8 | 255 - (pixel & 0xff);
            }
        }
        return createImage(pixels, width, height);
    }

    private static boolean drawsBefore(GameObject first, GameObject second) {
        // Order is by groundY scaled by each sprite's scale; a tie counts as first before second.
        return first.groundY * first.level <= second.groundY * second.level;
    }

    private static void saveRecords() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("StoneAgeRPG2_SMS", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            // The record is always exactly 8 ints (32 bytes), so flags2 needs at least 8 entries.
            for (int i = 0; i < 8; ++i) {
                output.writeInt(flags2[i]);
            }

            byte[] data = bytes.toByteArray();
            // Record 1 is overwritten once it exists, so every save replaces the previous one.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            output.close();
        } catch (Exception e) {
            // Any failure to save is dropped silently and flags2 stays only in memory.
            return;
        }

    }

    private static void loadRecords() {
        DataInputStream input = null;

        try {
            // Opening without create fails when no store exists; the catch below then leaves
            // flags2 as it was.
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG2_SMS", false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                input = new DataInputStream(bytes);

                // A record shorter than 32 bytes stops at the first missing int, leaving earlier
                // entries already replaced.
                for (int i = 0; i < 8; ++i) {
                    flags2[i] = input.readInt();
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
            debugLog("\u65e0\u77ed\u4fe1\u5b58\u6863");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e2) {
                    debugLog("\u65e0\u77ed\u4fe1\u5b58\u6863");
                }
            }

        }

    }

    public static void onMenuAction(boolean purchased, int itemId) {
        if (!purchased) {
            switch (itemId) {
                case 1:
                    paused2 = false;
                    eventValues[3] = eventValues[2];
                    break;
                case 2:
                case 4:
                default:
                    break;
                case 3:
                    battleScreen.forceEndBattle();
            }
        } else {
            switch (itemId) {
                case 1:
                    flags2[1] = 1;
                    break;
                case 2:
                    addMoney(5000, false);
                    break;
                case 3:
                    upgradeLevel(0, 3);
                    levelUpUnits(3);
                    battleScreen.resetPets();
                    battleScreen.resetAndContinue();
                    flags2[1] = 1;
                    break;
                case 4:
                    // Cases 4 and 5 pay out once only; the flag set here is saved below so the
                    // grant is not repeated after a restart.
                    if (flags2[4] == 0) {
                        addMoney(1000, false);
                        flags2[4] = 1;
                    }
                    break;
                case 5:
                    if (flags2[5] == 0) {
                        addConsumable(8, false, 10);
                        flags2[5] = 1;
                    }
                    break;
                case 6:
                    battleScreen.castDefaultSkill();
                    addMoney(500, false);
                    break;
                case 7:
                    addConsumable(8, false, 20);
                    addMoney(500, false);
                    break;
                case 8:
                    addConsumable(30, false, 10);
                    addMoney(500, false);
            }

            // Every purchase is saved right away, so the flags2 changes from the switch above
            // persist.
            saveRecords();
            if (purchased) {
                showInfo("\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002");
            }

            handleServerCode(itemId);
        }

        // Key state is cleared on both the purchased and the cancelled path.
        resetKeys();
    }
}
