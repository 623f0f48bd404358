/*
 * Runs the game's single full-screen canvas: a loop thread repaints every 50 ms, and paint() both
 * updates and draws whichever scene nextSceneId names, from splash images, intro, main menu and
 * loading through map play, dialogue, choices, quests, pause and ending. setScene is the only way
 * to change scene; it runs the leave hook of the current scene, then the enter hook of the new
 * one, and keeps the old id in sceneId so a screen can return to it. During map play up to 80
 * Sprite shells in static arrays are linked into an active list and a free list, and updateActors
 * spawns and releases table actors as they come into and leave the camera view. Per-actor data
 * lives in ItemTable.actorData records, and map loading runs as numbered steps on a second thread
 * while the paint thread shows progress. Actor state that must survive a map change is stored in
 * actorOverrides under packed integer keys, and because nearly every field is static, all methods
 * share one set of game state.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends Nokia's FullCanvas to use the whole screen, and is itself the Runnable whose run()
 * drives the frame loop on the thread started by the constructor.
 */
public final class GameCanvas
extends FullCanvas
implements Runnable {
    /**
     * The hero sprite. resetActors creates it once and keeps it across maps, placing it in actor
     * slot 0 each time a map is entered.
     */
    public static PlayerSprite player;
    /**
     * Scene that paint() currently updates and draws. Only setScene assigns it.
     */
    public static int nextSceneId;
    /**
     * Scene that was active before the latest setScene call. Help, pause, music and confirm
     * screens pass it back to setScene to return where they came from.
     */
    public static int sceneId;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean ready = false;
    /**
     * Frame counter cleared on every scene change. The splash images and the intro story use it as
     * their clock.
     */
    public static int sceneTimer;
    public static SaveStore dataStore = SaveStore.getInstance();
    public static ItemTable itemTable = ItemTable.getInstance();
    public static TileMap map;
    public static int configCount;
    /**
     * Signed bytes read from configPath. Index 0 and index 1 decide whether each splash image
     * loads, and index 2 equal to 1 turns on extraMode.
     */
    public static int[] configValues;
    /**
     * When set, the constructor opens ServiceScreen and goes straight to the main menu, and the
     * last main menu item opens ServiceScreen instead of the exit prompt.
     */
    public static boolean extraMode;
    public static String configPath = "/bin/80.bin";
    /**
     * Built by loadConfig from the config strings. It stays null when reading fails, and the
     * constructor checks that to stop early.
     */
    private static String aboutText = null;
    public static boolean paused = false;
    /**
     * Countdown in milliseconds shown while showTimer is set. paintGame subtracts 50 per frame,
     * which matches the 50 ms frame of run().
     */
    public static int timerMillis = 0;
    public static boolean showTimer = false;
    public static boolean timerPaused = false;
    private static Image sceneImage;
    private static Image firstImage;
    private static Image secondImage;
    private static String introStoryPart1 = "\u5728\u6f2b\u753b\u4e16\u754c\u91cc\uff0c&\u6709\u4e00\u4e2a\u751c\u7f8e\u7684\u5c0f\u6751\u5e84\u3002&\u4f46\u7f8e\u4e3d\u80cc\u540e\u6df1\u85cf\u9634\u6697\uff01&\u6751\u5e84\u7684\u56db\u5468\u5371\u673a\u91cd\u91cd\u3002&\u6076\u9b54\u4e5f\u770b\u4e0a\u8fd9\u7247\u4e50\u571f\uff01";
    private static String introStoryPart2 = "\u80c6\u5c0f\u7684\u4eba\u9003\u51fa\u4e86\u6751\u5b50\uff0c&\u4f46\u88ab\u6076\u9b54\u53d8\u6210\u4e86\u602a\u7269\uff01&\u540e\u6765\uff0c\u6709\u4e2a\u52c7\u58eb\u51fa\u73b0\uff0c&\u52c7\u6562\u7684\u4e0e\u6076\u9b54\u6218\u6597\uff01&\u4ed6\u7684\u5229\u5203\u5c06\u6076\u9b54\u6495\u788e\uff01";
    private static String introStoryPart3 = "\u8fd9\u4f4d\u82f1\u96c4\u91cd\u5efa\u4e86\u6751\u5e84\uff0c&\u4ed6\u4e5f\u6210\u4e3a\u65b0\u6751\u957f\u3002&\u5229\u5203\u88ab\u5949\u4e3a\u52c7\u8005\u4e4b\u5203\u3002&\u51e0\u5341\u5e74\u540e\uff0c&\u6751\u5b50\u91cc\u4e3e\u884c\u52c7\u8005\u5927\u8d5b\uff01";
    private static Image storyImage;
    private static Image cg1Image;
    private static Image cg2Image;
    private static Image cg3Image;
    /**
     * Set during the second half of an intro page. It makes the page clock advance 3 per frame and
     * fades the page out.
     */
    private static boolean fastScroll;
    private static int[] pixelBuffer;
    public static MenuRect[] menuRectsA = null;
    public static MenuRect[] menuRectsB = null;
    public static MenuRect[] menuRectsC = null;
    private static Image menuBackground;
    public static String[] mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    public static final String[] pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Cursor shared by the main menu and the pause menu. Each menu resets or restores it when it
     * opens.
     */
    public static int menuCursor;
    /**
     * The three main-menu prompt flags are checked in this order by handleMenuInput, so at most
     * one prompt reacts to a key in a frame.
     */
    public static boolean showNotice;
    public static String noSaveMessage = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
    public static boolean showDeleteConfirm;
    public static String deleteWarningText = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863\uff01";
    public static boolean showContinueConfirm;
    public static String continueQuestionText = "\u7ee7\u7eed\u6e38\u620f?";
    /**
     * Step counter advanced by the loading thread. loadStep does real work only at 1, 15, 25, 59
     * and 80, and loading counts as finished at 100.
     */
    private static int loadingProgress;
    /**
     * Displayed percentage. It rises by one per frame on the paint thread up to 100, independently
     * of loadingProgress.
     */
    private static int loadPercent;
    /**
     * Camera pan speed in 1/256 pixel per frame; 1280 >> 8 is 5 pixels per frame.
     */
    public static int moveSpeed = 1280;
    /**
     * Pan state in 1/256-pixel fixed point: per-frame step, target, current position and the
     * number of frames left.
     */
    public static int stepX;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    public static int curX;
    public static int curY;
    public static int stepCount;
    /**
     * Chooses how updateMapTransition sets up a freshly loaded map: 0 after resetGame, 1 after a
     * save record has been read, 2 when beginLoad moves between maps.
     */
    public static byte loadMode;
    /**
     * Table actor id of the hero. enterMap spawns it first, so it takes slot 0 from the fresh free
     * list.
     */
    private static int heroActorId = 0;
    /**
     * Cycles 0 to 4 on the loading screen. It is advanced once per frame by tickLoading.
     */
    private static int animFrameIndex;
    private static final String[] tips = new String[]{"\u52c7\u6c14\u7ed3\u6676\u53ef\u63d0\u9ad8\u7279\u6b8a\u653b\u51fb\u7684\u6982\u7387\u548c\u7206\u53d1\u529b", "\u5728\u53d8\u8eab\u65f6\u4f7f\u7528\u5f3a\u6548\u836f\u5242\u53ef\u5ef6\u957f\u53d8\u8eab\u65f6\u95f4", "\u5408\u6210\u88c5\u5907\u53ef\u63d0\u5347\u4eba\u7269\u80fd\u529b", "\u5df2\u5408\u6210\u7684\u88c5\u5907\u53ef\u7528\u6750\u6599\u7ee7\u7eed\u63d0\u5347\u7b49\u7ea7", "\u751f\u547d\u4f4e\u4e8e30%\u65f6\u81ea\u52a8\u4f7f\u7528\u80cc\u5305\u91cc\u73b0\u6709\u7684\u751f\u547d\u836f\u5242", "\u5728\u68ee\u6797\u9ad8\u5904\u53ef\u5bfb\u627e\u5230\u85cf\u6709\u52c7\u6c14\u7ed3\u6676\u7684\u5f69\u86cb", "\u62e5\u6709\u7fc5\u8180\u540e\u53ef\u98de\u5230\u66f4\u9ad8\u7684\u5730\u65b9", "\u6bdb\u6bdb\u866b\u548c\u86c7\u53ef\u901a\u8fc7\u72ed\u9698\u7684\u7f1d\u9699", "\u8df3\u7684\u6700\u9ad8\u7684\u662f\u6c34\u7075\uff0c\u8df3\u7684\u6700\u8fdc\u7684\u662f\u9752\u86d9", "\u653b\u51fb\u6700\u9ad8\u7684\u662f\u72fc\uff0c\u6700\u53ef\u6015\u7684\u602a\u7269\u662f\u96f7\u517d"};
    private static int tipIndex = 0;
    private static short[] tipRect = new short[]{60, 55, 120, 160};
    /**
     * Wrapped text lines shared by the intro, help, about and ending screens. Each enter hook
     * replaces them, and leave hooks clear them.
     */
    public static String[] pageLines;
    /**
     * Computed while drawing a page from the length of pageLines. Input handlers use the value
     * from the previous draw.
     */
    private static int pageCount;
    public static int pageIndex = 0;
    private static int menuX;
    private static int menuY;
    /**
     * Frames left in the game-over fade: 10 at start, -1 when no fade is running.
     */
    public static int effectTimer = -1;
    /**
     * ARGB fill for the game-over fade. It starts at 0x10000000 (black at alpha 16) and grows by
     * 16 alpha per frame.
     */
    private static int fadeAlpha = 268435456;
    /**
     * Table actor index drawn above the fade, or -1 for none.
     */
    private static int effectActorSlot = -1;
    /**
     * Either 0 or 100, set by the music prompt and reapplied after pause.
     */
    public static int musicVolume = 0;
    /**
     * Dialog parameters that setupMessage reads when scene 15 starts: kind selects the box layout,
     * slot the speaking actor, variant the portrait side, target the portrait id and id the text
     * entry.
     */
    public static short dialogKind;
    public static short dialogSlot;
    public static short dialogVariant;
    public static short dialogTarget;
    public static short dialogId;
    public static Sprite speaker;
    private static String dialogText;
    /**
     * Markup for dialogText as triples of character index, sign type and value.
     */
    private static short[] dialogSigns;
    /**
     * Colour used when a dialog page starts. savedColor holds the colour in force at the last
     * drawn character, so a new page continues with it.
     */
    private static int dialogColor;
    private static int savedColor;
    /**
     * Range of characters drawn on the current dialog or choice page. The drawing code moves
     * textEnd forward and cuts it where a page ends.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Text boxes here are int arrays laid out as {0, x, y, width, height}.
     */
    private static int[] dialogBox;
    private static int[] choiceBox;
    public static int spareX;
    /**
     * Highlighted option of the choice scene, from 0 to the option count minus one.
     */
    public static int choiceIndex;
    private static String[] choiceTexts;
    private static String choiceText;
    public static byte choiceGroup;
    private static short[] choiceSigns;
    /**
     * Number of option rows visible at once (2 or 3), total option count, and index of the top
     * visible option.
     */
    private static byte choiceFirst;
    private static byte choiceLast;
    private static byte choiceScroll;
    /**
     * Portrait animation beside the dialog box. showPopup creates it, and clearPopup releases it.
     */
    public static CraftDialog popup;
    private static boolean popupDone = false;
    /**
     * Slide-in counter for the portrait. It starts at 8 and drops by one per frame, and each unit
     * moves the portrait 10 pixels.
     */
    private static int bounceTimer;
    /**
     * True once the current dialog page is full. The next confirm key then turns the page or ends
     * the dialog.
     */
    private static boolean waitingForKey = false;
    /**
     * When set, keyPressed and keyReleased drop all key events.
     */
    public static boolean inputLocked;
    /**
     * Clearing this ends the loop in run(), which then exits the application.
     */
    public static boolean running = true;
    /**
     * Animation ids needed by the map being loaded, and ids that may be released from the previous
     * map.
     */
    private static int[] animBuffer;
    private static int[] oldAnimBuffer;
    public static int previousMapId = -1;
    public static int mapId = 0;
    /**
     * Two doubly linked lists over the 80 actor slots, where -1 ends a list. firstActor heads the
     * list of spawned actors, and freeActor heads the list of unused slots.
     */
    public static int[] nextActor = new int[80];
    public static int[] prevActor = new int[80];
    public static int firstActor;
    public static int freeActor;
    /**
     * Per-slot link of the layer-sorted draw list that paintActors rebuilds every frame.
     */
    public static int[] drawNext = new int[80];
    /**
     * Next slot, saved before an actor runs, so that the actor's own update can release it without
     * breaking the walk. paintActors also uses it as its walk pointer.
     */
    public static int drawCursor;
    /**
     * Maps a table actor id to its slot, or -1 while the actor is not spawned.
     */
    public static short[] actorSlot;
    /**
     * Per table actor, the map cells its bounds touch, as built by buildMask.
     */
    public static long[] actorMasks;
    public static Sprite[] actors = new Sprite[80];

    static {
        // Runs once when the class loads, before the first instance is built.
        TileMap.init();
    }

    /**
     * Class id used when an actor is spawned with a negative id. prepareActor sets it back to -1
     * once a shell is made.
     */
    public static int pendingClass = -1;
    /**
     * Tells map.update to redraw everything. It is set on map entry and cleared after each update.
     */
    public static boolean mapDirty = true;
    /**
     * Scripted region state: index of the running region or -1, step within it (-1 before
     * enterRegion runs), and a sub-counter in thirds for slow motion.
     */
    public static int regionIndex;
    public static int regionStep;
    public static int regionSubStep;
    /**
     * Table actor id and sprite the region camera centres on.
     */
    public static int focusSlot;
    public static Sprite focusActor;
    /**
     * Arrival data stored by beginLoad and used by loadMode 2 after the new map loads.
     */
    public static int startX;
    public static int startY;
    private static int startIndex;
    private static boolean startFlag;
    /**
     * Saved actor values keyed by the decimal string of makeActorKey. saveActors fills it,
     * restoreActors applies it, and resetGame empties it.
     */
    public static Hashtable actorOverrides = new Hashtable();
    public static Image background;
    public static Image[] numberImages;
    public static Image[] chooseImages;
    /**
     * Quest group to show, counted from 1.
     */
    public static int groupIndex;
    public static QuestGroup group;
    /**
     * First quest shown in the list and the highlighted row among the three visible ones. The
     * selected quest is scrollOffset + cursorOffset.
     */
    public static int scrollOffset;
    public static int cursorOffset;
    /**
     * Modal states of the quest screen. updateQuestInput checks them in a fixed order and handles
     * only the first one that is set.
     */
    public static boolean askAccept;
    public static int confirmChoice;
    public static boolean acceptedShown;
    public static boolean completedShown;
    public static boolean rewardDetail;
    public static boolean rewardPending;
    public static boolean rewardList;
    public static int[] detailBox = new int[]{0, 45, 125, 150, 70};
    public static int[] questInfoBox = new int[]{0, 10, 230, 220, 80};
    /**
     * Centred quest list box 12 characters wide. With Camera.WIDTH 240 and charWidth 12, x is (240
     * - 144) / 2 = 48 and the width is 144. The height is three lines plus 8, but at least 64, and
     * is centred on y 160.
     */
    public static int[] questListBox = new int[]{0, (Camera.WIDTH - 12 * Fonts.charWidth) / 2, 160 - Math.max(Fonts.lineHeight * 3 + 8, 64) / 2, Camera.WIDTH - (Camera.WIDTH - 12 * Fonts.charWidth), Math.max(Fonts.lineHeight * 3 + 8, 64)};
    /**
     * Vertical offset of the quest info text. It starts at the box height and drops by 2 per frame
     * so the text scrolls up.
     */
    public static int infoScroll;
    public static String acceptPrompt = "\u63a5\u53d7\u6b64\u4efb\u52a1\u5417\uff1f";
    /**
     * A modal message box that paint() shows over everything except pause and the service screen,
     * until any key is pressed.
     */
    public static boolean messageVisible = false;
    public static String messageText = null;
    private static Font smallFont;
    private static String endingText = "\u4e00\u573a\u6076\u6218\u540e\uff0c&\u865a\u7a7a\u7834\u788e&\u4e00\u5207\u53c8\u6062\u590d\u4e86&\u708e\u548c\u831c\u5a05\u8d70\u5411\u5e78\u798f\u7684\u5a5a\u793c";
    /**
     * Typewriter state of the ending: frame tick, hold frames on the last line, current line,
     * characters shown on it, and a flag that sends updateEnding back to the menu.
     */
    private static int endingTick;
    private static int endingHold;
    private static int endingLine;
    private static int endingChar;
    private static boolean endingDone;

    public GameCanvas() {
        // On failure loadConfig exits the application and leaves aboutText null, so construction
        // stops here.
        this.loadConfig();
        if (aboutText == null) return;
        this.setFullScreenMode(true);
        // Tables and save slots load before Sprites and InitialData; resetGame later reads
        // InitialData.values to equip the hero.
        itemTable.loadBase();
        SaveSlots.init();
        itemTable.loadStrings();
        itemTable.loadTables();
        if (background == null) {
            background = DrawUtil.loadImage("beijing");
        }
        new Sprites();
        InitialData.load();
        // In extraMode the splash is skipped: ServiceScreen opens at once, and scene 2 gives the
        // main menu behind it.
        if (extraMode) {
            ServiceScreen.init(CMIDlet.instance);
            ServiceScreen.open((short)3);
            GameCanvas.setScene(2);
        } else {
            GameCanvas.setScene(0);
        }
        // The frame thread starts last, so no frame is painted before the tables and the first
        // scene are ready.
        new Thread(this).start();
    }

    public final void loadConfig() {
        // Config layout: one byte count, that many signed value bytes, one byte string count, then
        // that many UTF strings.
        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(configPath));
        try {
            configCount = is.readByte();
            configValues = new int[configCount];
            for (int i = 0; i < configCount; ++i) {
                GameCanvas.configValues[i] = is.readByte();
            }
            // Needs at least three values. Fewer makes this index throw, which goes to the catch
            // and exits.
            if (configValues[2] == 1) {
                extraMode = true;
            }
            byte count = is.readByte();
            // The about text begins with a fixed heading and joins every config string with '&',
            // the same separator the story strings use for wrapText.
            StringBuffer text = new StringBuffer("\u5173\u4e8e&");
            for (int i = 0; i < count; ++i) {
                text.append(is.readUTF());
                text.append("&");
            }
            is.close();
            aboutText = text.toString();
        }
        catch (Exception e) {
            // Any read failure ends the application instead of running with partial config.
            GameCanvas.exitApp();
            System.out.println(new StringBuffer().append("\u975e\u6cd5\u64cd\u4f5c->>").append(e.getMessage()).toString());
        }
    }

    public static final void setScene(int nextScene) {
        // Reads nextSceneId before it is overwritten, so sceneId ends up holding the scene being
        // left. For example, going from the menu (2) to help (9) leaves sceneId 2, and help
        // returns with setScene(sceneId).
        sceneId = nextSceneId;
        sceneTimer = 0;
        // Leave hook of the scene being left. Scenes without a case keep their resources.
        switch (sceneId) {
            case 0: {
                GameCanvas.clearSceneImages();
                break;
            }
            case 1: {
                GameCanvas.releaseIntro();
                break;
            }
            case 2: {
                GameCanvas.releaseMenu();
                break;
            }
            case 3: {
                GameCanvas.releaseLoading();
                break;
            }
            case 6: {
                GameCanvas.exitEnding();
                break;
            }
            case 7: {
                GameCanvas.hidePauseMenu();
                break;
            }
            case 10: {
                GameCanvas.clearPageLines();
                break;
            }
            case 14: {
                GameCanvas.exitQuests();
                break;
            }
            case 15: {
                GameCanvas.clearPopup();
                break;
            }
            case 16: {
                GameCanvas.clearScriptRunning();
                break;
            }
            case 18: {
                GameCanvas.clearKeys();
                break;
            }
            case 20: {
                GameCanvas.runGc();
                break;
            }
            case 23: {
                GameCanvas.stopEffect();
                break;
            }
        }
        // Enter hook of the new scene. It runs after the leave hook, so a resource freed on leave
        // can be loaded again on entry, as initMenu does with the intro animation.
        nextSceneId = nextScene;
        switch (nextScene) {
            case 0: {
                GameCanvas.loadSceneImages();
                break;
            }
            case 1: {
                GameCanvas.initIntro();
                break;
            }
            case 2: {
                GameCanvas.initMenu();
                break;
            }
            case 3: {
                GameCanvas.enterLoading();
                break;
            }
            case 4: {
                GameCanvas.loadMapSprites();
                break;
            }
            case 6: {
                GameCanvas.enterEnding();
                break;
            }
            case 7: {
                GameCanvas.initPauseMenu();
                break;
            }
            case 9: {
                GameCanvas.loadHelpPages();
                break;
            }
            case 10: {
                GameCanvas.loadAboutPages();
                break;
            }
            case 14: {
                GameCanvas.enterQuests();
                break;
            }
            case 15: {
                GameCanvas.setupMessage();
                break;
            }
            case 16: {
                GameCanvas.reloadSprites();
                break;
            }
            case 17: {
                GameCanvas.prepareScroll();
                break;
            }
            case 18: {
                GameCanvas.setupChoice();
                break;
            }
            case 21: {
                GameCanvas.resetMusic();
                break;
            }
            case 23: {
                GameCanvas.startEffect();
                break;
            }
            case 24: {
                GameCanvas.openAbout();
            }
        }
        // Every scene change forces the tile map to be drawn again.
        TileMap.needsRedraw = true;
    }

    private static void loadSceneImages() {
        // The splash clock starts here, and animateSceneImage advances it.
        sceneTimer = 0;
        if (configValues[0] == 1) {
            firstImage = DrawUtil.loadImage("sp");
        } else {
            firstImage = null;
        }
        if (configValues[1] == 1) {
            secondImage = DrawUtil.loadImage("cp");
        } else {
            secondImage = null;
        }
    }

    private static void clearSceneImages() {
        firstImage = null;
        secondImage = null;
        sceneImage = null;
    }

    /**
     * Shows the first splash image on frames 1 to 19 and the second on frames 20 to 39, then opens
     * the music prompt. A missing image is skipped, so with neither configured the prompt opens on
     * the first frame.
     */
    private static void animateSceneImage() {
        ++sceneTimer;
        if (firstImage != null && sceneTimer < 20) {
            if (firstImage != sceneImage) {
                sceneImage = firstImage;
            }
        } else if (secondImage != null && sceneTimer < 40) {
            if (secondImage != sceneImage) {
                sceneImage = secondImage;
            }
        } else {
            GameCanvas.setScene(21);
        }
    }

    private static void drawSceneImage(Graphics g) {
        GameCanvas.fillBackground(g, 16777215);
        if (sceneImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on (120, 160).
            g.drawImage(sceneImage, 120, 160, 3);
        }
    }

    private static void releaseIntro() {
        // Frees UI animation group 3, which holds the intro animation that the menu shares.
        ResourceLoader.unload(new int[]{3}, Sprites.uiAnimations, Sprites.uiImages);
        Sprites.introAnim = null;
        cg1Image = null;
        cg2Image = null;
        cg3Image = null;
        storyImage = null;
        pageLines = null;
    }

    private static void initIntro() {
        // The menu may have left the animation loaded; it is reloaded only when missing.
        if (Sprites.introAnim == null) {
            ResourceLoader.load("uires.bin", new int[]{3}, Sprites.uiAnimations, Sprites.uiImages);
            Sprites.introAnim = new CraftDialog(Sprites.uiAnimations[3], 0, 0, 0);
        }
        Sprites.introAnim.setAnimation(10);
        cg1Image = DrawUtil.loadImage("cg1");
        cg2Image = DrawUtil.loadImage("cg2");
        cg3Image = DrawUtil.loadImage("cg3");
        storyImage = GameCanvas.cg1Image;
        pageLines = null;
        // Each story page is wrapped to 220 pixels. The next two parts load when this page ends.
        pageLines = DrawUtil.wrapText(introStoryPart1, Fonts.plain, 220);
        sceneTimer = 0;
        fastScroll = false;
    }

    /**
     * Plays one story page per image. The image fades in with the page clock, text lines are
     * revealed as the clip grows, and in the second half of the page the clock runs three times
     * faster while both image and text fade out. After the third page, or on key mask 8192, a new
     * game starts on map 0.
     */
    private static void paintIntro(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        Sprites.introAnim.setPosition(120, 80);
        if (Sprites.introAnim.animation != 10) {
            Sprites.introAnim.setAnimation(10);
            Sprites.introAnim.setFlag(8);
        }
        g.setColor(0xFFFFFF);
        // Fast mode triples the clock, so the second half of a page takes about a third of the
        // frames.
        sceneTimer += fastScroll ? 3 : 1;
        // Anchor 40 is BOTTOM | RIGHT, which puts the label in the bottom-right corner.
        g.drawString("\u8df3\u8fc7", Camera.WIDTH, Camera.HEIGHT, 40);
        if (storyImage != null) {
            if (!fastScroll) {
                GameCanvas.drawFadedImage(g, storyImage, -1865502101, sceneTimer, 120, 72);
            } else {
                // In fast mode the fade level counts down from lines*20 + 160. With 5 lines the
                // image fades from level 260 toward 0 as the clock approaches 260.
                GameCanvas.drawFadedImage(g, storyImage, -1865502101, pageLines.length * 20 + 160 - sceneTimer, 120, 72);
            }
        }
        if (pageLines != null) {
            // The clip height grows with the clock, uncovering the text from y 140 downward, 20
            // frames after the page starts.
            g.setClip(0, 140, Camera.WIDTH, sceneTimer - 20);
            g.setColor(240895);
            DrawUtil.drawLines(pageLines, 120, 140, 0xFFFFFF, -1, 33);
            if (fastScroll) {
                if (storyImage == cg3Image) {
                    g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
                    // On the last page the black overlay covers the whole screen. Otherwise it
                    // covers only the text area from y 140, so the next image can fade in above
                    // it. Its alpha is the clock value, capped at 255.
                    DrawUtil.fillAlpha(g, 0, 0, Camera.WIDTH, Camera.HEIGHT, (sceneTimer > 255 ? 255 : sceneTimer) << 24 | 0);
                } else {
                    DrawUtil.fillAlpha(g, 0, 140, Camera.WIDTH, Camera.HEIGHT, (sceneTimer > 255 ? 255 : sceneTimer) << 24 | 0);
                }
            }
        }
        // Page end. With 5 lines (100 pixels) fast mode starts at clock 130, where 2*130 - 160 =
        // 100, and the page ends at 260.
        if (sceneTimer - 160 >= pageLines.length * 20) {
            fastScroll = false;
            sceneTimer = 0;
            if (storyImage == cg1Image) {
                storyImage = cg2Image;
                pageLines = null;
                pageLines = DrawUtil.wrapText(introStoryPart2, Fonts.plain, 220);
            } else if (storyImage == cg2Image) {
                storyImage = cg3Image;
                pageLines = null;
                pageLines = DrawUtil.wrapText(introStoryPart3, Fonts.plain, 220);
            } else if (storyImage == cg3Image) {
                GameCanvas.fillBackground(g, 0);
                // After the last page the game resets and map 0 loads in mode 0.
                GameCanvas.resetGame();
                GameCanvas.loadMode = 0;
                GameCanvas.changeMap(0);
            }
        } else if (sceneTimer * 2 - 160 >= pageLines.length * 20) {
            fastScroll = true;
        }
        // Key mask 8192 skips the rest of the intro the same way.
        if (KeyInput.isPressed(8192)) {
            GameCanvas.fillBackground(g, 0);
            GameCanvas.resetGame();
            GameCanvas.loadMode = 0;
            GameCanvas.changeMap(0);
        }
    }

    /**
     * Draws crossfadeImage centred on (centerX, centerY) with one alpha for all pixels:
     * fadeLevel * 3, clamped to 1..254. Pixels whose ARGB value is exactly 0 stay transparent.
     * Example: fadeLevel 40 gives alpha 120; 100 gives 254. A full pixel buffer is allocated on
     * every call.
     */
    public static final Image drawFadedImage(Graphics g, Image crossfadeImage, int sourceStart, int fadeLevel, int centerX, int centerY) {
        int alpha = fadeLevel * 3;
        int w = crossfadeImage.getWidth();
        int h = crossfadeImage.getHeight();
        // The fade is applied to a copy, so the source image keeps its own alpha.
        pixelBuffer = new int[w * h];
        Image tmpImg = Image.createImage(w, h);
        tmpImg.getGraphics();
        crossfadeImage.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
        int i = 0;
        while (i < pixelBuffer.length) {
            // only non-empty pixels get the new alpha
            if (pixelBuffer[i] != 0) {
                if (alpha <= 1) {
                    alpha = 1;
                } else if (alpha >= 254) {
                    alpha = 254;
                }
                // Keeps the RGB bits and replaces the alpha byte. For example, 0xFF336699 at alpha
                // 120 becomes 0x78336699.
                pixelBuffer[i] = alpha << 24 | pixelBuffer[i] & 0xFFFFFF;
            }
            ++i;
        }
        // drawRGB with processAlpha true blends the buffer, placed with its top-left corner at the
        // centre minus half the image size.
        g.drawRGB(pixelBuffer, 0, tmpImg.getWidth(), centerX - (tmpImg.getWidth() >> 1), centerY - (tmpImg.getHeight() >> 1), tmpImg.getWidth(), tmpImg.getHeight(), true);
        return tmpImg;
    }

    /**
     * Builds the three MenuRect groups (3, 6 and 5 entries); every entry in a group is built from
     * that group's one rect array. rectB starts at x 0, because new short arrays are zero-filled.
     */
    private static void initMenuRects() {
        short[] rectA = new short[4];
        rectA[0] = 188;
        rectA[1] = 45;
        rectA[2] = 50;
        rectA[3] = 60;
        short[] rectB = new short[4];
        rectB[1] = 176;
        rectB[2] = 62;
        rectB[3] = 100;
        short[] rectC = new short[4];
        rectC[0] = 176;
        rectC[1] = 244;
        rectC[2] = 64;
        rectC[3] = 56;
        menuRectsA = new MenuRect[3];
        menuRectsB = new MenuRect[6];
        menuRectsC = new MenuRect[5];
        int i = 0;
        while (i < 3) {
            menuRectsA[i] = new MenuRect(rectA);
            ++i;
        }
        i = 0;
        while (i < 6) {
            menuRectsB[i] = new MenuRect(rectB);
            ++i;
        }
        i = 0;
        while (i < 5) {
            menuRectsC[i] = new MenuRect(rectC);
            ++i;
        }
    }

    private static void releaseMenuRects() {
        menuRectsA = null;
        menuRectsB = null;
        menuRectsC = null;
    }

    private static void initMenu() {
        if (chooseImages == null) {
            chooseImages = new Image[2];
        }
        // The second choose image is the first one transformed with code 3, which in MIDP's Sprite
        // transforms is TRANS_ROT180. drawMenu places the two on either side of the item name.
        if (chooseImages[0] == null) {
            chooseImages[0] = DrawUtil.loadImage("choose");
            int w = chooseImages[0].getWidth();
            int h = chooseImages[0].getHeight();
            chooseImages[1] = Image.createImage(chooseImages[0], 0, 0, w, h, 3);
        }
        menuBackground = DrawUtil.loadImage("fengmian");
        // sceneId is the scene being left here, so the cursor resets only when arriving from the
        // music prompt, the ending or the back-to-menu prompt.
        if (sceneId == 21 || sceneId == 6 || sceneId == 5) {
            menuCursor = 0;
        }
        // loadRecord is the left operand, so it runs on every menu entry, even when the scene test
        // fails. A readable SAII record moves the cursor to the continue item.
        if (SaveStore.loadRecord("SAII", 1) && (sceneId == 21 || sceneId == 6 || sceneId == 5)) {
            menuCursor = 1;
        }
        if (Sprites.introAnim == null) {
            ResourceLoader.load("uires.bin", new int[]{3}, Sprites.uiAnimations, Sprites.uiImages);
            Sprites.introAnim = new CraftDialog(Sprites.uiAnimations[3], 0, 0, 0);
        }
        // The intro animation object is reused on the menu with animation 0.
        Sprites.introAnim.setAnimation(0);
        GameCanvas.initMenuRects();
    }

    private static void releaseMenu() {
        menuBackground = null;
        // The intro animation is freed only when the cursor is on item 0 or 1, the items that lead
        // into the intro or a loaded game. Other menu exits keep it for the return.
        if (GameCanvas.menuCursor == 0 || GameCanvas.menuCursor == 1) {
            ResourceLoader.unload(new int[]{3}, Sprites.uiAnimations, Sprites.uiImages);
            Sprites.introAnim = null;
        }
        chooseImages = null;
        GameCanvas.releaseMenuRects();
    }

    private static void updateMainMenu() {
        // While a prompt is open, up and down keys are not used to move the cursor.
        if (!(showDeleteConfirm | showNotice | showContinueConfirm)) {
            GameCanvas.moveMenuCursor(mainMenuItems.length);
        }
        GameCanvas.handleMenuInput(menuCursor);
    }

    private static void drawMenu(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        if (menuBackground != null) {
            g.drawImage(menuBackground, 120, 160, 3);
        }
        // Anchor 33 is HCENTER | BOTTOM. The two arrows sit 50 pixels left and right of the item
        // name at y 315.
        g.drawImage(chooseImages[0], 70, 315, 33);
        g.drawImage(chooseImages[1], 170, 315, 33);
        // Item 3 is drawn in red and the others in yellow.
        if (menuCursor == 3) {
            DrawUtil.drawOutlined(g, mainMenuItems[menuCursor], 120, 315, 33, 0xFF0000, 0);
        } else {
            DrawUtil.drawOutlined(g, mainMenuItems[menuCursor], 120, 315, 33, 0xFFFF00, 0);
        }
        if (showNotice) {
            DrawUtil.drawPrompt(g, noSaveMessage, null, null, 8729094, 0);
        }
        if (showDeleteConfirm) {
            DrawUtil.drawPrompt(g, deleteWarningText, "\u786e\u5b9a", "\u53d6\u6d88", 13686171, 0);
        }
        if (showContinueConfirm) {
            DrawUtil.drawPrompt(g, continueQuestionText, "\u786e\u5b9a", "\u53d6\u6d88", 13686171, 0);
        }
    }

    /**
     * Moves the cursor with wrap-around: mask 5 moves up and mask 10 moves down. With 7 items, up
     * from 0 gives 6 and down from 6 gives 0. Only an up move returns true.
     */
    public static final boolean moveMenuCursor(int itemCount) {
        if (KeyInput.isPressed(5)) {
            menuCursor = menuCursor == 0 ? itemCount - 1 : --menuCursor;
            return true;
        }
        if (KeyInput.isPressed(10)) {
            menuCursor = menuCursor == itemCount - 1 ? 0 : ++menuCursor;
            return false;
        }
        return false;
    }

    public static final void handleMenuInput(int option) {
        // The notice closes on any key and blocks everything else for that frame.
        if (showNotice) {
            if (KeyInput.anyPressed()) {
                showNotice = false;
            }
            return;
        }
        if (showDeleteConfirm) {
            // Confirming deletes both record stores before starting the intro. If a store is
            // missing, the exception is printed and the new game still starts.
            if (KeyInput.isPressed(20480)) {
                try {
                    RecordStore.deleteRecordStore("SAII");
                    RecordStore.deleteRecordStore("SZWW");
                }
                catch (RecordStoreNotFoundException e) {
                    e.printStackTrace();
                }
                catch (RecordStoreException e) {
                    e.printStackTrace();
                }
                GameCanvas.resetGame();
                GameCanvas.loadMode = 0;
                GameCanvas.setScene(1);
                showDeleteConfirm = false;
                KeyInput.clear();
            } else if (KeyInput.isPressed(8192)) {
                showDeleteConfirm = false;
                KeyInput.clear();
            }
            return;
        }
        if (showContinueConfirm) {
            if (KeyInput.isPressed(20480)) {
                // Reads the SZWW record and loads mapId in mode 1. That record load comes before
                // changeMap reads mapId.
                SaveStore.loadRecord("SZWW", 1);
                GameCanvas.loadMode = 1;
                GameCanvas.changeMap(mapId);
                showContinueConfirm = false;
                KeyInput.clear();
            } else if (KeyInput.isPressed(8192)) {
                showContinueConfirm = false;
                KeyInput.clear();
            }
            return;
        }
        if (KeyInput.isPressed(20480)) {
            switch (option) {
                case 0: {
                    KeyInput.clear();
                    // A new game asks for confirmation first when a save exists, so an existing
                    // save is not lost by accident.
                    if (!GameCanvas.canProceed()) {
                        return;
                    }
                    if (SaveStore.hasSave()) {
                        showDeleteConfirm = true;
                        return;
                    }
                    GameCanvas.resetGame();
                    GameCanvas.loadMode = 0;
                    GameCanvas.setScene(1);
                    return;
                }
                case 1: {
                    KeyInput.clear();
                    // Continue opens the confirm prompt only if the SAII record loads. Otherwise
                    // it shows the no-save notice.
                    if (SaveStore.loadRecord("SAII", 1)) {
                        showContinueConfirm = true;
                        return;
                    }
                    showNotice = true;
                    return;
                }
                case 2: {
                    GameCanvas.setScene(21);
                    break;
                }
                case 3: {
                    ServiceScreen.open((short)11);
                    break;
                }
                case 4: {
                    GameCanvas.setScene(9);
                    break;
                }
                case 5: {
                    GameCanvas.setScene(10);
                    break;
                }
                case 6: {
                    // The exit item opens ServiceScreen in extraMode and the exit prompt (scene 8)
                    // otherwise.
                    if (extraMode) {
                        ServiceScreen.open((short)7);
                        break;
                    }
                    GameCanvas.setScene(8);
                }
            }
            // Clears keys after the switch so the same press is not handled again by the next
            // scene.
            KeyInput.clear();
        }
    }

    /**
     * Exit prompt of scene 8. Confirm stops the frame loop, which then exits, and first releases
     * the world if it was opened from the pause menu (scene 7). Cancel returns to the scene it
     * came from.
     */
    private static void updateConfirmPrompt() {
        if (KeyInput.isPressed(20480)) {
            if (sceneId == 7) {
                GameCanvas.resetWorld(true);
            }
            running = false;
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(sceneId);
        }
    }

    private static void drawExitConfirm(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        DrawUtil.drawOutlined(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, 160, 33, 0xFFFFFF, -1);
        g.drawString("\u786e\u5b9a", 0, 295, 0);
        g.drawString("\u8fd4\u56de", Camera.WIDTH - "\u8fd4\u56de".length() * Fonts.charWidth, 295, 0);
    }

    private static void startLoadingThread() {
        // Runs every load step on its own thread, so the paint thread keeps drawing the loading
        // screen. Each advanceLoading call performs one step of loadStep.
        new Thread(){
            public final void run() {
                try {
                    while (GameCanvas.getLoadingProgress() < 100) {
                        GameCanvas.advanceLoading();
                    }
                    return;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void prepareScroll() {
        // Start from the view centre in 1/256-pixel units: (Camera.x + 120) << 8, because + binds
        // tighter than <<.
        curX = Camera.x + 120 << 8;
        curY = Camera.y + 160 << 8;
        int angle = DrawUtil.angle(targetX - curX, targetY - curY);
        stepX = DrawUtil.cos(moveSpeed, angle);
        stepY = DrawUtil.sin(moveSpeed, angle);
        // A non-positive speed is replaced before it is used as a divisor, although the step
        // vector above was already computed with the old value.
        if (moveSpeed <= 0) {
            moveSpeed = 1280;
        }
        // Frames needed is the distance in pixels divided by the whole pixels moved per frame, 5
        // at the default 1280. A 100-pixel pan therefore takes 20 frames.
        stepCount = DrawUtil.distance(Math.abs(curX - targetX) >> 8, Math.abs(curY - targetY) >> 8) / (moveSpeed >> 8);
    }

    /**
     * Moves the pan one step per frame. When the steps run out, it puts the camera on (targetX,
     * targetY) and goes to scene 16.
     */
    private void updateScroll() {
        if (stepCount == 0) {
            Camera.targetX = targetX >> 8;
            Camera.targetY = targetY >> 8;
            // On the last frame the camera snaps to the exact target, so rounding in stepX and
            // stepY cannot leave it off.
            Camera.x = (targetX >> 8) - 120;
            Camera.moveTo(Camera.targetX, Camera.targetY);
            GameCanvas.setScene(16);
            return;
        }
        --stepCount;
        curX = curX + stepX;
        curY = curY + stepY;
        Camera.moveTo(curX >> 8, curY >> 8);
        // Actors keep running during the pan, but updateCamera sees scene 17 and stops the camera
        // from following anyone.
        GameCanvas.updateCamera();
    }

    private void paintCurrentScene(Graphics g) {
        GameCanvas.paintGame(g);
    }

    /**
     * Sets up a loaded map: fresh shells and free list, every table actor marked unspawned with
     * its cell mask precomputed, then the hero spawned into slot 0. actorSlot and actorMasks must
     * already hold ItemTable.actorCount entries, and map must be loaded.
     */
    public static final void enterMap() {
        GameCanvas.resetActors();
        GameCanvas.initActorList();
        int i = 0;
        while (i < ItemTable.actorCount) {
            actorSlot[i] = -1;
            GameCanvas.copyActorBounds(i, Sprite.tempBounds);
            actorMasks[i] = GameCanvas.buildMask(Sprite.tempBounds);
            ++i;
        }
        Sprite.counter = 0;
        Sprite.lockedExit = false;
        Camera.locked = false;
        Effects.reset();
        // The free list starts at slot 0, where resetActors put the player, so the hero always
        // gets slot 0.
        GameCanvas.spawnActor(heroActorId, true);
        player.reset();
        SaveSlots.running = false;
        player.trackCamera();
        Camera.follow(false);
        SaveSlots.cutsceneTimer = 0;
        SaveSlots.eventTimer = 0;
        mapDirty = true;
        CraftScreen.menuCursor = 0;
        Effects.offsetX = 0;
        Effects.offsetY = 0;
        KeyInput.clear();
        // Draws the map at the new camera position before the first actor pass, with mapDirty
        // forcing a full redraw.
        map.update(Camera.x, Camera.y, mapDirty);
        System.gc();
        PlayerSprite.activeRows = -1;
        GameCanvas.updateActors();
        GameCanvas.updateMapMusic();
    }

    /**
     * Called once both loading counters reach 100. It enters the map according to loadMode, then
     * clears flags of type 2 and reloads the common animation.
     */
    public static final void updateMapTransition() {
        if (player != null && player.stats[37] != 0) {
            // A non-zero stat 37 puts the player back to phase 0 before the map is entered.
            player.setPhase(0, false);
        }
        switch (loadMode) {
            case 0: {
                // Mode 0 switches scene before enterMap, so the map-sprites hook runs first. The
                // player's state is cleared for a new game.
                GameCanvas.setScene(4);
                GameCanvas.enterMap();
                player.clearState();
                break;
            }
            case 1: {
                Overlay.clear();
                GameCanvas.enterMap();
                // Mode 1 restores the player from the save copy, then reapplies stored actor
                // values for this map before play starts.
                player.copyStateFrom(SaveStore.savedPlayer);
                player.posX = SaveStore.savedPlayer.posX;
                player.posY = SaveStore.savedPlayer.posY;
                player.trackCamera();
                Camera.follow(false);
                GameCanvas.restoreActors(mapId);
                GameCanvas.setScene(4);
                // With Companion.state 1, each companion is placed 40 pixels left of and 80 pixels
                // above the player (10240 and 20480 in 1/256 units).
                if (Companion.state != 1) break;
                int i = firstActor;
                while (i >= 0) {
                    Sprite sprite = actors[i];
                    if (sprite instanceof Companion) {
                        sprite.posX = player.posX - 10240;
                        sprite.posY = player.posY - 20480;
                    }
                    i = nextActor[i];
                }
                break;
            }
            case 2: {
                System.out.println("\u8f93\u51fa\uff1aLOAD_TYPE_COMMON_LOAD");
                Overlay.clear();
                GameCanvas.enterMap();
                // Mode 2 places the player at the arrival point, then at the spawn point chosen by
                // startIndex, and runs actor visibility once so restoreActors finds the actors now
                // in view.
                player.setPosition(startX, startY);
                player.placeAt(player.spawnPoint(startIndex));
                player.performAction(0, -1, true);
                GameCanvas.updateActors();
                GameCanvas.restoreActors(mapId);
                player.trackCamera();
                Camera.follow(false);
                // startFlag sends the game into the script scene on arrival instead of direct
                // play.
                if (startFlag) {
                    GameCanvas.setScene(16);
                } else {
                    GameCanvas.setScene(4);
                }
                // Flag 54 enables companions, and flags 56, 57 and 58 select classes 60, 61 and
                // 62. Each enabled companion is placed at the same offset from the player as in
                // mode 1.
                if (SaveSlots.flags[54] <= 0) break;
                int i = firstActor;
                while (i >= 0) {
                    Sprite sprite = actors[i];
                    if (sprite instanceof Companion) {
                        if (SaveSlots.flags[56] == 1 && ItemTable.classIds[sprite.typeId] == 60) {
                            sprite.posX = player.posX - 10240;
                            sprite.posY = player.posY - 20480;
                        } else if (SaveSlots.flags[57] == 1 && ItemTable.classIds[sprite.typeId] == 61) {
                            sprite.posX = player.posX - 10240;
                            sprite.posY = player.posY - 20480;
                        } else if (SaveSlots.flags[58] == 1 && ItemTable.classIds[sprite.typeId] == 62) {
                            sprite.posX = player.posX - 10240;
                            sprite.posY = player.posY - 20480;
                        }
                    }
                    i = nextActor[i];
                }
            }
        }
        // Flags of type 2 last only for one map; they are cleared on every arrival.
        int i = 0;
        while (i < SaveSlots.flags.length) {
            if (SaveSlots.flagTypes[i] == 2) {
                SaveSlots.flags[i] = 0;
            }
            ++i;
        }
        KeyInput.clear();
        Camera.follow(false);
        Effects.setMode((byte)0);
        ResourceLoader.load("amn.bin", new int[]{ItemTable.commonAnim}, ItemTable.animations, ItemTable.animImages);
    }

    private static void enterLoading() {
        GameCanvas.loadNumberImages();
        loadingProgress = 0;
        loadPercent = 0;
        // Picks a random tip. The bounds 0 and tips.length - 1 are passed to DrawUtil.random.
        tipIndex = DrawUtil.random(0, tips.length - 1);
        // The loading thread starts before this frame ends, so steps may already run while the
        // loading animation is being set up.
        GameCanvas.startLoadingThread();
        animFrameIndex = 0;
        if (Sprites.loadingAnim == null) {
            ResourceLoader.load("uires.bin", new int[]{4}, Sprites.uiAnimations, Sprites.uiImages);
            Sprites.loadingAnim = new CraftDialog(Sprites.uiAnimations[4], 0, 0, 0);
        }
        Sprites.loadingAnim.setAnimation(0);
    }

    private static void releaseLoading() {
        pageLines = null;
        animFrameIndex = 0;
        Effects.clearAll();
        Effects.clearWindows();
        if (Sprites.loadingAnim != null) {
            ResourceLoader.unload(new int[]{4}, Sprites.uiAnimations, Sprites.uiImages);
            Sprites.loadingAnim = null;
        }
    }

    /**
     * The bar moves one percent per frame whatever the loader does, so a load takes at least 100
     * frames, about 5 seconds at 50 ms per frame. The map is entered only when both counters have
     * reached 100.
     */
    private static void tickLoading() {
        if (++animFrameIndex > 4) {
            animFrameIndex = 0;
        }
        ++loadPercent;
        loadPercent = Math.min(100, loadPercent);
        if (loadPercent >= 100 && loadingProgress >= 100) {
            // Reset so the transition fires once, since updateMapTransition changes the scene on
            // most paths.
            loadPercent = 0;
            GameCanvas.updateMapTransition();
        }
    }

    private static void drawLoading(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        // Anchor 17 is TOP | HCENTER.
        DrawUtil.drawTextInRect(g, tips[tipIndex], 1, tipRect, 17, 16510261, -1);
        DrawUtil.drawOutlined(g, new StringBuffer().append("\u52a0\u8f7d\u4e2d").append(loadPercent).append("%").toString(), 120, 260, 17, 16510261, -1);
        Sprites.loadingAnim.setPosition(120, 150);
        ResourceLoader.bind(Sprites.uiImages);
        Sprites.loadingAnim.paint(g);
        Sprites.loadingAnim.nextFrame();
    }

    private static void paintLoading(Graphics g) {
        GameCanvas.drawLoading(g);
    }

    public static final void loadHelpPages() {
        pageLines = null;
        pageIndex = 0;
        pageLines = DrawUtil.wrapText(Fonts.helpText, Fonts.plain, 220);
    }

    public static final void updatePageInput() {
        // Key mask 8192 returns to the scene that opened help. Key masks 8 and 4 turn the page
        // forward and back within pageCount.
        if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(sceneId);
        }
        if (KeyInput.isPressed(8)) {
            if (pageIndex < pageCount - 1) {
                ++pageIndex;
            }
        } else if (KeyInput.isPressed(4) && pageIndex > 0) {
            --pageIndex;
        }
    }

    public static final void drawHelpScreen(Graphics g) {
        GameCanvas.fillBackground(g, 15393183);
        Sprites.drawFrameAt(g, 13, 0, 120, 160, false);
        GameCanvas.drawPageLines(g);
    }

    private static void drawPageLines(Graphics g) {
        // Eight lines per page: 17 lines give (17 - 1) / 8 + 1 = 3 pages. An out-of-range page
        // index wraps, so -1 with 3 pages becomes 2.
        pageCount = (pageLines.length - 1) / 8 + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int c = pageIndex * 8;
        int i = 0;
        while (i < 8 && c + i < pageLines.length) {
            // Lines start at y 80, spaced lineHeight + 5 apart. Anchor 20 is TOP | LEFT.
            DrawUtil.drawOutlined(g, pageLines[c + i], 10, 80 + (Fonts.lineHeight + 5) * i, 20, 0, -1);
            ++i;
        }
        // The left and right markers appear only when there is a page in that direction.
        if (pageIndex != 0) {
            DrawUtil.drawOutlined(g, "<<", 105, 295, 17, 8729094, -1);
        }
        if (pageIndex != pageCount - 1) {
            DrawUtil.drawOutlined(g, ">>", 135, 295, 17, 8729094, -1);
        }
    }

    public static final void loadAboutPages() {
        pageLines = null;
        pageIndex = 0;
        pageLines = DrawUtil.wrapText(aboutText, Fonts.plain, 220);
    }

    public static final void clearPageLines() {
        pageLines = null;
    }

    public static final void updateScrollPage() {
        sceneTimer += 2;
        if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(sceneId);
        }
        if (KeyInput.isPressed(8)) {
            if (pageIndex < pageCount - 1) {
                ++pageIndex;
            }
        } else if (KeyInput.isPressed(4) && pageIndex > 0) {
            --pageIndex;
        }
    }

    public static final void drawScrollPage(Graphics g) {
        GameCanvas.fillBackground(g, 15393183);
        // The clip keeps the top 40 pixels free of text.
        g.setClip(0, 40, Camera.WIDTH, Camera.HEIGHT);
        pageCount = (pageLines.length - 1) / 8 + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int c = pageIndex * 8;
        int i = 0;
        while (i < 8 && c + i < pageLines.length) {
            DrawUtil.drawOutlined(g, pageLines[c + i], 10, 80 + (Fonts.lineHeight + 5) * i, 20, 0, -1);
            ++i;
        }
        if (pageIndex != 0) {
            DrawUtil.drawOutlined(g, "<<", 105, 295, 17, 8729094, -1);
        }
        if (pageIndex != pageCount - 1) {
            DrawUtil.drawOutlined(g, ">>", 135, 295, 17, 8729094, -1);
        }
        // The return label is right-aligned 5 pixels from the edge, using the fixed character
        // width.
        g.drawString("\u8fd4\u56de", Camera.WIDTH - "\u8fd4\u56de".length() * Fonts.charWidth - 5, 295, 0);
    }

    /**
     * Centres the pause window vertically. With lineHeight 16, four items give (320 - 84 - 20) / 2
     * = 108. hidePauseMenu hides the window when scene 7 is left.
     */
    public static final void initPauseMenu() {
        menuCursor = 0;
        menuX = 60;
        menuY = (Camera.HEIGHT - pauseMenuItems.length * (Fonts.lineHeight + 5) - 20) / 2;
        // The window is tall enough for every item plus 10 pixels, at x 60 with width 120.
        Effects.mainWindow = Effects.createWindow(menuX, menuY, 120, pauseMenuItems.length * (Fonts.lineHeight + 5) + 10, 1, -1879048192, 3);
    }

    public static final void hidePauseMenu() {
        Effects.hideWindow(Effects.mainWindow);
    }

    public static final void updatePauseMenu() {
        int n = pauseMenuItems.length;
        GameCanvas.moveMenuCursor(n);
        if (KeyInput.isPressed(20480)) {
            switch (menuCursor) {
                case 0: {
                    // Resume returns to play or to the running script if the game was paused from
                    // scene 4 or 16, and to play otherwise.
                    if (sceneId == 4 || sceneId == 16) {
                        GameCanvas.setScene(sceneId);
                        break;
                    }
                    GameCanvas.setScene(4);
                    break;
                }
                case 1: {
                    GameCanvas.setScene(21);
                    break;
                }
                case 2: {
                    GameCanvas.setScene(9);
                    break;
                }
                case 3: {
                    // Quitting to the menu releases all map data and assets first.
                    GameCanvas.resetWorld(true);
                    GameCanvas.setScene(2);
                }
            }
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(4);
        }
    }

    public static final void drawPauseMenu(Graphics g) {
        GameCanvas.paintGame(g);
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        // Items are drawn only once the pause window reports ready, so text does not appear before
        // the window.
        if (!Effects.windowsReady) {
            return;
        }
        int i = 0;
        while (i < pauseMenuItems.length) {
            int textColor;
            if (menuCursor == i) {
                textColor = 16711692;
            } else {
                textColor = 16764672;
            }
            // Each item row is lineHeight + 5 high, starting 6 pixels inside the window. The
            // highlighted item uses its own colour.
            DrawUtil.drawOutlined(g, pauseMenuItems[i], 120, menuY + 6 + (Fonts.lineHeight + 5) * i, 17, textColor, 9262607);
            ++i;
        }
    }

    private static void startEffect() {
        int i = 0;
        // Searches the spawned table actors for the first one of class 2005. That actor stays
        // drawn above the fade.
        while (i < ItemTable.actorCount) {
            if (actorSlot[i] != -1 && ItemTable.classIds[actors[actorSlot[i]].typeId] == 2005) {
                GameCanvas.effectActorSlot = i;
                break;
            }
            ++i;
        }
        effectTimer = 10;
        fadeAlpha = 268435456;
    }

    private static void stopEffect() {
        effectActorSlot = -1;
        effectTimer = -1;
    }

    private static void updateContinuePrompt() {
        if (KeyInput.isPressed(20480)) {
            if (!SaveStore.loadRecord("SAII", 1)) {
                // Without an SAII record, the player's stat 0 is set back to stat 1 and a new game
                // starts on map 0.
                player.stats[0] = player.stats[1];
                GameCanvas.resetGame();
                GameCanvas.loadMode = 0;
                GameCanvas.changeMap(0);
            } else {
                // With a save, the world is released, the SZWW record is read and its map is
                // loaded in mode 1.
                GameCanvas.resetWorld(true);
                SaveStore.loadRecord("SZWW", 1);
                GameCanvas.loadMode = 1;
                GameCanvas.changeMap(mapId);
            }
        }
        if (KeyInput.isPressed(8192)) {
            GameCanvas.resetWorld(true);
            GameCanvas.setScene(2);
        }
    }

    private static void paintFade(Graphics g) {
        GameCanvas.paintGame(g);
        DrawUtil.fillAlpha(g, 0, 0, Camera.WIDTH, Camera.HEIGHT, fadeAlpha);
        // Alpha grows by 16 per frame from 16 until 0xF0000000 (alpha 240) and then stays there,
        // 14 steps later.
        if (fadeAlpha != -268435456) {
            fadeAlpha += 268435456;
        }
        // The chosen actor is animated and drawn after the overlay, so it stays visible above the
        // darkening.
        if (effectActorSlot >= 0) {
            actors[actorSlot[effectActorSlot]].animate();
            actors[actorSlot[effectActorSlot]].draw(g);
        }
        if (effectTimer > 0) {
            --effectTimer;
        }
    }

    private static void resetMusic() {
        musicVolume = 0;
    }

    private static void updateMusicPrompt() {
        // Confirm turns music fully on and cancel turns it off. Either returns to the craft screen
        // when opened from it (scene 20), otherwise to the main menu.
        if (KeyInput.isPressed(20480)) {
            musicVolume = 100;
            Music.setVolume(musicVolume);
            GameCanvas.updateMapMusic();
            if (sceneId == 20) {
                GameCanvas.setScene(sceneId);
            } else {
                GameCanvas.setScene(2);
            }
        } else if (KeyInput.isPressed(8192)) {
            musicVolume = 0;
            Music.setVolume(musicVolume);
            GameCanvas.updateMapMusic();
            if (sceneId == 20) {
                GameCanvas.setScene(sceneId);
            } else {
                GameCanvas.setScene(2);
            }
        }
    }

    private static void paintMusicPrompt(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        DrawUtil.drawOutlined(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 140, 17, 0, 0xFFFFFF);
        DrawUtil.drawOutlined(g, "\u662f", 8, 295, 20, 0, 0xFFFFFF);
        DrawUtil.drawOutlined(g, "\u5426", 215, 295, 20, 0, 0xFFFFFF);
    }

    private static void loadMapSprites() {
        // Rebinds the map animation images that the scene just left may have switched away from.
        ResourceLoader.bind(ItemTable.animImages);
        Overlay.clear();
    }

    private static void updateWorldStep() {
        // Captured before updateCamera, which may end the region during this frame.
        boolean hasRegion = regionIndex >= 0;
        GameCanvas.updateCamera();
        // A game over goes to the continue prompt (scene 23) before any region input is handled.
        if (PlayerSprite.gameOver) {
            player.setState(0);
            PlayerSprite.gameOver = false;
            GameCanvas.setScene(23);
            KeyInput.clear();
            return;
        }
        GameCanvas.handleRegionInput(hasRegion);
    }

    private static void updateMainLoop() {
        // Play beyond map 0 needs Activation's record 1 to be unlocked. Otherwise scene 24 opens
        // Activation.
        if (!Activation.isUnlocked(Activation.record, 1) && mapId != 0) {
            GameCanvas.setScene(24);
            return;
        }
        GameCanvas.updateWorldStep();
        // While the player is alive, key masks 4096 and 8192 open the craft screen in states 3 and
        // 6.
        if (KeyInput.isPressed(4096) && player.stats[0] > 0) {
            GameCanvas.setScene(20);
            CraftScreen.pushState(3);
            KeyInput.clear();
        } else if (KeyInput.isPressed(8192) && player.stats[0] > 0) {
            GameCanvas.setScene(20);
            CraftScreen.pushState(6);
            KeyInput.clear();
        }
        // Uses a bag item of type 8 when life drops below 30 percent of its maximum, with integer
        // maths: a maximum of 250 gives a threshold of 75, so the item is used at 74.
        if (player.stats[0] < player.stats[1] * 3 / 10) {
            player.useBagItem(player.findItemOfType(8));
        }
    }

    private static void paintMap(Graphics g) {
        if (player != null && nextSceneId != 20 && nextSceneId != 6) {
            // Moving drains energy by one per frame. At zero the player drops to phase 0.
            if (PlayerSprite.moving && --player.energy <= 0) {
                player.energy = 0;
                if (PlayerSprite.moving) {
                    player.setPhase(0, false);
                }
            }
            if (player.powered && player.power < 2) {
                player.power = 2;
            }
        }
        GameCanvas.paintGame(g);
    }

    /**
     * Formats milliseconds with hours and minutes only when non-zero and seconds always, each
     * followed by its unit text. For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds,
     * and 3605000 ms gives 1 hour and 5 seconds with no minutes part.
     */
    private static String formatTime(long timeMs) {
        String timeDescription = "";
        long seconds = timeMs / 1000;
        if (seconds / 3600 > 0) {
            timeDescription = new StringBuffer().append(timeDescription).append(seconds / 3600).append("\u5c0f\u65f6").toString();
            seconds %= 3600;
        }
        if (seconds / 60 > 0) {
            timeDescription = new StringBuffer().append(timeDescription).append(seconds / 60).append("\u5206").toString();
            seconds %= 60;
        }
        timeDescription = new StringBuffer().append(timeDescription).append(seconds).append("\u79d2").toString();
        return timeDescription;
    }

    /**
     * Draws one world frame in layer order: map and actors, foreground effects, overlay, windows,
     * then the countdown and weather on top.
     */
    public static final void paintGame(Graphics g) {
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        GameCanvas.fillBackground(g, 0);
        Effects.update();
        GameCanvas.paintScene(g);
        Effects.paintForeground(g);
        Overlay.paint(g);
        Effects.paintWindows(g);
        if (showTimer) {
            g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
            g.setColor(0xFFFFFF);
            // Anchor 24 is TOP | RIGHT, at x 235.
            g.drawString(formatTime((long)timerMillis), 235, 10, 24);
            // One frame takes 50 ms off the timer. When it drops below zero, the continue prompt
            // opens.
            if (!GameCanvas.timerPaused) {
                timerMillis -= 50;
            }
            if (timerMillis < 0) {
                showTimer = false;
                GameCanvas.setScene(23);
            }
        }
        // Weather is drawn only on maps 0, 2, 3, 7 and 12.
        if (mapId == 0 || mapId == 2 || mapId == 3 || mapId == 7 || mapId == 12) {
            Effects.paintWeather(g);
        }
    }

    private void updateMapStep() {
        GameCanvas.updateActors();
        GameCanvas.stepRegion();
        map.update(Camera.x, Camera.y, mapDirty);
        // Only the first update after map entry is a full redraw.
        mapDirty = false;
    }

    private void paintMapStep(Graphics g) {
        GameCanvas.paintGame(g);
    }

    private static void setupChoice() {
        choiceText = ItemTable.choicePrompts[choiceGroup];
        GameCanvas.choiceSigns = ItemTable.choiceSigns[choiceGroup];
        GameCanvas.choiceTexts = ItemTable.choiceOptions[choiceGroup];
        textStart = 0;
        textEnd = GameCanvas.choiceText.length();
        // Three option rows are shown when there are at least three options, otherwise two.
        // setChoiceRange resets the selection to the top.
        if (choiceTexts.length >= 3) {
            GameCanvas.setChoiceRange((byte)3, (byte)choiceTexts.length);
        } else {
            GameCanvas.setChoiceRange((byte)2, (byte)choiceTexts.length);
        }
        dialogBox = new int[]{0, 30, 145, 220, 80};
        // The option box is three font lines plus 8 pixels, but at least 64, and is centred on y
        // 160 then moved down 10. A 16-pixel font gives 56, so 64, with the top at 128 + 10 = 138.
        int boxHeight = Math.max(graphics.getFont().getHeight() * 3 + 8, 64);
        int boxTop = 160 - boxHeight / 2;
        choiceBox = new int[]{0, 145, boxTop + 10, 140, boxHeight};
        KeyInput.clear();
        CraftScreen.resetDisplay();
    }

    private static void clearKeys() {
        KeyInput.clear();
    }

    private static void setChoiceRange(byte start, byte end) {
        choiceFirst = start;
        choiceLast = end;
        choiceIndex = 0;
        choiceScroll = 0;
    }

    /**
     * Moves the highlighted option with wrap-around, keeping it inside the visible rows. With 5
     * options and 3 rows, down from 2 to 3 scrolls to rows 1-3, down to 4 scrolls to rows 2-4, and
     * down from 4 returns to 0 with no scroll. Up from 0 jumps to 4 with the scroll at 5 - 3 = 2.
     */
    private static void updateChoice() {
        // Actors keep updating behind the choice window.
        GameCanvas.tickActors();
        // Input waits until the craft screen layer has finished setting up.
        if (!CraftScreen.initialized) {
            return;
        }
        if (KeyInput.isPressed(1)) {
            --choiceIndex;
            if (choiceIndex < choiceScroll) {
                --choiceScroll;
            }
            if (choiceIndex == -1) {
                choiceIndex = choiceTexts.length - 1;
                choiceScroll = (byte)(choiceLast - choiceFirst);
            }
            KeyInput.clear();
        } else if (KeyInput.isPressed(2)) {
            ++choiceIndex;
            if (choiceIndex >= choiceFirst && choiceIndex <= choiceLast && choiceScroll + choiceFirst < choiceLast) {
                ++choiceScroll;
            }
            if (choiceIndex == choiceTexts.length) {
                choiceIndex = 0;
                choiceScroll = 0;
            }
            KeyInput.clear();
        }
        // Key mask 8 moves the prompt text on to the part after the last drawn character, or back
        // to the start once all of it has been shown.
        if (KeyInput.isPressed(8)) {
            if (textEnd == choiceText.length()) {
                textStart = 0;
                textEnd = choiceText.length();
            } else {
                textStart = textEnd;
                textEnd = choiceText.length();
            }
            KeyInput.clear();
        }
        // Confirm stores the chosen index for this choice group and returns to the running script.
        if (KeyInput.isPressed(16384) && choiceIndex != -1) {
            ItemTable.choiceResults[choiceGroup] = choiceIndex;
            GameCanvas.setScene(16);
            KeyInput.clear();
        }
    }

    private static void paintChoice(Graphics g) {
        GameCanvas.paintGame(g);
        CraftScreen.drawLayer(g, 0);
        if (CraftScreen.initialized) {
            GameCanvas.drawSignedText(g, choiceText, choiceSigns, 4, dialogBox, 65535);
            GameCanvas.drawChoiceText(g, choiceBox, 0xFFFFFF, 0);
        }
    }

    private static void drawChoiceText(Graphics g, int[] choiceBox, int col, int shadowCol) {
        int x = choiceBox[1];
        int y = choiceBox[2] + 3;
        int width = choiceBox[3];
        int height = Fonts.lineHeight;
        // Draws choiceFirst options, the visible row count, starting at the top visible option.
        // The highlighted option uses 65535, the others col.
        int i = choiceScroll;
        while (i < GameCanvas.choiceFirst + choiceScroll) {
            if (choiceIndex == i) {
                DrawUtil.drawTextBox(g, choiceTexts[i], x, y + height * (i - choiceScroll), width, Fonts.lineHeight, 65535, shadowCol);
            } else {
                DrawUtil.drawTextBox(g, choiceTexts[i], x, y + height * (i - choiceScroll), width, Fonts.lineHeight, col, shadowCol);
            }
            ++i;
        }
    }

    /**
     * Draws text[textStart..textEnd) inside box, applying the sign markup and wrapping by pixel
     * width, and stops after lineCount lines by cutting textEnd there. With col >= 0 each
     * character gets a four-way outline in col first.
     */
    private static void drawSignedText(Graphics g, String text, short[] signs, int lineCount, int[] box, int col) {
        int x = box[1];
        int y = box[2] + 3;
        int lines = 0;
        g.setColor(dialogColor);
        g.setFont(Fonts.plain);
        int i = textStart;
        while (i < textEnd) {
            boolean newPage = false;
            int cursor = 0;
            int j = 0;
            // signs are triples: character index, sign type, value
            while (j < signs.length / 3) {
                if (i != signs[0 + cursor]) {
                    cursor += 3;
                    ++j;
                    continue;
                }
                // Type 0 starts a new line, type 2 switches to the style numbered by the value,
                // and type 3 returns to style 0. Only the first sign matching this character is
                // applied.
                switch (signs[cursor + 1]) {
                    case 0: {
                        newPage = true;
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        short value = signs[cursor + 2];
                        g.setColor(GameCanvas.colorFor(value));
                        g.setFont(GameCanvas.fontFor(value));
                        break;
                    }
                    case 3: {
                        g.setColor(GameCanvas.colorFor(0));
                        g.setFont(GameCanvas.fontFor(0));
                        break;
                    }
                    default: {
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(signs[j + 1]).toString());
                    }
                }
                break;
            }
            char ch = text.charAt(i);
            // A line is full when a forced break comes or the next character would cross the right
            // edge.
            if (newPage || x + g.getFont().charWidth(ch) > box[1] + box[3]) {
                ++lines;
                x = box[1];
                y += Fonts.lineHeight;
                if (lines >= lineCount) {
                    // textEnd moves back to this character and i moves past it, so the loop
                    // condition ends drawing. The next page starts at this character.
                    textEnd = i;
                    ++i;
                    continue;
                }
            }
            GameCanvas.savedColor = g.getColor();
            if (col >= 0) {
                g.setColor(col);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(savedColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            // Reaching the last character marks the whole text as shown.
            if (i == text.length() - 1) {
                textEnd = text.length();
            }
            ++i;
        }
    }

    public static final void showPopup(int id) {
        // No portrait is shown for id -1 or when the item table has no portrait animation.
        if (id == -1 || ItemTable.portraitAnim < 0) {
            return;
        }
        short anim = ItemTable.portraitAnim;
        int x = 30;
        // Variant 1 puts the portrait on the right side at x 200. It is otherwise at x 30.
        if (dialogVariant == 1) {
            x = 200;
        }
        if (popup == null) {
            popup = new CraftDialog(ItemTable.animations[anim], x, 242, id);
        }
        // drawPopup sets flag 8 while the portrait is on frame 0. Seeing it here records that, so
        // clearPopup clears it on the way out.
        if (popup != null && popup.hasFlag(8)) {
            popupDone = true;
        }
    }

    private static void setupMessage() {
        waitingForKey = false;
        Effects.clearWindows();
        speaker = SaveSlots.findActor(dialogSlot);
        dialogText = SaveSlots.dialogTexts[dialogId];
        dialogSigns = SaveSlots.dialogSigns[dialogId];
        // dialogTarget is the portrait id passed to showPopup.
        GameCanvas.showPopup(dialogTarget);
        bounceTimer = 8;
        textStart = 0;
        // An empty range makes drawDialogLines reveal the text one character per frame from the
        // start.
        textEnd = textStart;
        dialogColor = 6362122;
        switch (dialogKind) {
            case 0: 
            case 1: 
            case 2: {
                short[] signParams;
                // Kinds 0 to 2 take their box from UI slot 7 when there is no portrait, and from
                // slot 5 or 6 for the left or right portrait. Kind 3 uses slot 8, moved down 8
                // pixels.
                if (dialogTarget == -1) {
                    signParams = Sprites.slotRect(4, 7);
                } else if (dialogVariant == 0) {
                    signParams = Sprites.slotRect(4, 5);
                } else {
                    signParams = Sprites.slotRect(4, 6);
                }
                dialogBox = new int[]{0, signParams[0] - Sprites.offsetX, signParams[1] - Sprites.offsetY, signParams[2], signParams[3]};
                break;
            }
            case 3: {
                short[] signParams = Sprites.slotRect(4, 8);
                dialogBox = new int[]{0, signParams[0] - Sprites.offsetX, signParams[1] - Sprites.offsetY + 8, signParams[2], signParams[3]};
            }
        }
        CraftScreen.resetDisplay();
    }

    private static void clearPopup() {
        speaker = null;
        dialogText = null;
        dialogSigns = null;
        dialogBox = null;
        if (popupDone && popup != null) {
            popup.clearFlag(8);
        }
        if (popup != null) {
            popup.release();
            popup = null;
        }
        bounceTimer = -1;
    }

    public static final void tickActors() {
        int slot = firstActor;
        while (slot >= 0) {
            // The next slot is saved first because an update may release the current actor, which
            // rewrites its nextActor link to point into the free list.
            drawCursor = nextActor[slot];
            Sprite actor = actors[slot];
            actor.update();
            slot = drawCursor;
        }
    }

    /**
     * Confirm key handling: mid-page it shows the rest of the page at once; on a full last page it
     * returns to the script; on any other full page it starts the next one at the cut point.
     */
    private static void updateDialogText() {
        GameCanvas.tickActors();
        if (!CraftScreen.initialized) {
            return;
        }
        if (KeyInput.isPressed(16384)) {
            if (!waitingForKey) {
                // textEnd jumps to the end, and drawDialogLines will cut it back to the page break
                // in the same frame it draws.
                textEnd = dialogText.length();
            } else if (textEnd == dialogText.length()) {
                GameCanvas.setScene(16);
            } else {
                textStart = textEnd;
                waitingForKey = false;
                // The page starts one past the cut point, and the colour in force at the cut
                // carries over to the new page.
                ++textEnd;
                dialogColor = savedColor;
            }
            KeyInput.clear();
        }
    }

    private static void paintDialogBox(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        // The dialog draws over the world, with map animation images bound first.
        ResourceLoader.bind(ItemTable.animImages);
        GameCanvas.paintGame(g);
        switch (dialogKind) {
            case 0: 
            case 1: {
                if (dialogTarget == -1) {
                    CraftScreen.drawLayer(g, 1);
                    if (CraftScreen.initialized) {
                        GameCanvas.drawDialogLines(g, 2, -1, dialogBox, -1);
                        if (waitingForKey) {
                            // The page-end marker is drawn, and bounceTimer is zeroed so the
                            // portrait stays at rest.
                            Sprites.drawFrame(g, 4, 9, false);
                            bounceTimer = 0;
                            return;
                        }
                    }
                    break;
                }
                if (dialogVariant == 0) {
                    CraftScreen.drawLayer(g, 1);
                    if (CraftScreen.initialized) {
                        if (popup != null) {
                            // The portrait slides in 10 pixels per frame from 80 pixels right of
                            // its rest position, stopping when bounceTimer reaches zero.
                            if (--bounceTimer < 0) {
                                bounceTimer = 0;
                            }
                            short[] coord = Sprites.slotRect(4, 3);
                            int x = coord[0] + coord[2] / 2 - Sprites.offsetX - 6 + 20 - bounceTimer * 10;
                            int y = coord[1] + coord[3] - Sprites.offsetY + 6;
                            popup.x = x;
                            popup.y = y;
                            GameCanvas.drawPopup(g, popup);
                        }
                        GameCanvas.drawDialogLines(g, 2, -1, dialogBox, -1);
                        if (waitingForKey) {
                            Sprites.drawFrame(g, 4, 9, false);
                            bounceTimer = 0;
                            return;
                        }
                    }
                    break;
                }
                CraftScreen.drawLayer(g, 1);
                if (CraftScreen.initialized) {
                    if (popup != null) {
                        if (--bounceTimer < 0) {
                            bounceTimer = 0;
                        }
                        short[] coord = Sprites.slotRect(4, 3);
                        // The right-side portrait mirrors the left position across the screen
                        // width and is drawn flipped, with flip restored afterwards.
                        int mirroredX = Camera.WIDTH - (coord[0] + coord[2] / 2 - Sprites.offsetX - 6 + 20 - bounceTimer * 10);
                        int popupY = coord[1] + coord[3] - Sprites.offsetY + 6;
                        popup.x = mirroredX;
                        popup.y = popupY;
                        popup.flip = -1;
                        GameCanvas.drawPopup(g, popup);
                        popup.flip = 1;
                    }
                    GameCanvas.drawDialogLines(g, 2, -1, dialogBox, -1);
                    if (waitingForKey) {
                        Sprites.drawFrame(g, 4, 10, false);
                        bounceTimer = 0;
                        return;
                    }
                }
                break;
            }
            case 2: {
                return;
            }
            case 3: {
                CraftScreen.drawLayer(g, 0);
                if (CraftScreen.initialized) {
                    // Kind 3 draws with a white outline and always shows its end marker.
                    GameCanvas.drawDialogLines(g, 2, -1, dialogBox, 0xFFFFFF);
                    Sprites.drawFrame(g, 4, 11, false);
                }
            }
        }
    }

    /**
     * Draws the current dialog page 20 pixels inside the box, with count lines per page. Each call
     * also moves textEnd one character further unless the page is full, which makes the typewriter
     * effect. A page ends at a type-0 sign, at the right edge or after the last character, and
     * sets waitingForKey. Type-1 signs change the speaker's expression.
     */
    public static final void drawDialogLines(Graphics g, int count, int chooseLine, int[] box, int shadowCol) {
        int px = box[1] + 20;
        int py = box[2] + 5;
        int lines = 0;
        // A row highlight is drawn only when chooseLine is above 0, so row 0 cannot be
        // highlighted.
        if (chooseLine > 0) {
            g.setColor(16711680);
            g.fillRect(px, py + chooseLine * Fonts.lineHeight, box[3], Fonts.lineHeight);
        }
        g.setColor(dialogColor);
        g.setFont(Fonts.plain);
        int index = textStart;
        while (index < textEnd) {
            boolean newPage = false;
            int cursor = 0;
            int i = 0;
            // signs are triples: character index, sign type, value
            while (i < dialogSigns.length / 3) {
                if (index != dialogSigns[0 + cursor]) {
                    cursor += 3;
                    ++i;
                    continue;
                }
                switch (dialogSigns[cursor + 1]) {
                    case 0: {
                        newPage = true;
                        break;
                    }
                    case 1: {
                        if (speaker != null) {
                            // The expression value in the text counts from 1, and setExpression
                            // receives it counted from 0.
                            speaker.setExpression(dialogSigns[cursor + 2] - 1);
                        }
                        break;
                    }
                    case 2: {
                        short value = dialogSigns[cursor + 2];
                        g.setColor(GameCanvas.colorFor(value));
                        g.setFont(GameCanvas.fontFor(value));
                        break;
                    }
                    case 3: {
                        g.setColor(GameCanvas.colorFor(0));
                        g.setFont(GameCanvas.fontFor(0));
                        break;
                    }
                    default: {
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[cursor + 1]).toString());
                    }
                }
                break;
            }
            char ch = dialogText.charAt(index);
            if (newPage || px + g.getFont().charWidth(ch) > box[1] + box[3] - 20) {
                ++lines;
                px = box[1] + 20;
                py += Fonts.lineHeight;
                if (lines >= count) {
                    // Same cut as in drawSignedText: textEnd drops to this character and the index
                    // passes it, so the loop ends and the page waits for a key.
                    textEnd = index;
                    waitingForKey = true;
                    ++index;
                    continue;
                }
            }
            GameCanvas.savedColor = g.getColor();
            if (shadowCol >= 0) {
                g.setColor(shadowCol);
                g.drawChar(ch, px + 1, py, 20);
                g.drawChar(ch, px - 1, py, 20);
                g.drawChar(ch, px, py + 1, 20);
                g.drawChar(ch, px, py - 1, 20);
            }
            g.setColor(savedColor);
            g.drawChar(ch, px, py, 20);
            px += g.getFont().charWidth(ch);
            if (index == dialogText.length() - 1) {
                textEnd = dialogText.length();
                waitingForKey = true;
            }
            ++index;
        }
        // Remembered so that the next page starts in the colour this page ended with.
        GameCanvas.savedColor = g.getColor();
        // One more character is revealed per frame while the page is still filling.
        if (!waitingForKey) {
            ++textEnd;
        }
    }

    /**
     * Each textStyles entry is {colour index, font attribute}. Attribute 0 gives plain, 1 bold and
     * 2 large, and any other value falls back to plain.
     */
    public static final Font fontFor(int index) {
        int attr = ItemTable.textStyles[index][1];
        switch (attr) {
            case 0: {
                return Fonts.plain;
            }
            case 1: {
                return Fonts.bold;
            }
            case 2: {
                return Fonts.large;
            }
        }
        return Fonts.plain;
    }

    /**
     * Colour index 0 gives the default dialog colour, the same value setupMessage starts with.
     * Other indexes are looked up in Fonts.colors.
     */
    public static final int colorFor(int index) {
        int color = ItemTable.textStyles[index][0];
        switch (color) {
            case 0: {
                return 6362122;
            }
        }
        return Fonts.colors[color];
    }

    /**
     * Size index 0 gives 20. Other indexes come from Fonts.sizes.
     */
    public static final int sizeFor(int index) {
        switch (index) {
            case 0: {
                return 20;
            }
        }
        return Fonts.sizes[index];
    }

    public static final void drawPopup(Graphics g, CraftDialog dialog) {
        ResourceLoader.bind(ItemTable.animImages);
        if (dialog == null) {
            return;
        }
        dialog.paint(g);
        // Flag 8 marks that the portrait is on frame 0. showPopup reads it.
        if (dialog.frame != 0) {
            dialog.clearFlag(8);
        } else {
            dialog.setFlag(8);
        }
    }

    private static void reloadSprites() {
        ResourceLoader.bind(ItemTable.animImages);
    }

    private static void clearScriptRunning() {
        SaveSlots.running = false;
        KeyInput.clear();
    }

    private static void updateScript() {
        SaveSlots.update();
    }

    private static void paintOverlay(Graphics g) {
        GameCanvas.paintGame(g);
    }

    /**
     * One frame. It is called from run() through repaint and serviceRepaints, so updating and
     * drawing both happen on the paint call. A pause screen, the service screen and the message
     * box each take the whole frame in that order before any scene runs.
     */
    public final void paint(Graphics g) {
        if (!running) {
            return;
        }
        GameCanvas.graphics = g;
        // The Nokia DirectGraphics wrapper is fetched again each frame for the current Graphics.
        directGraphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
        Effects.time = Effects.now();
        if (paused) {
            GameCanvas.updatePause();
            GameCanvas.paintPause(g);
            return;
        }
        if (ServiceScreen.isShowing()) {
            ServiceScreen.paint(g);
            return;
        }
        if (messageVisible) {
            g.setColor(0);
            DrawUtil.fillAlpha(g, 10, 106, 220, 106, 268435456);
            g.setColor(16438810);
            g.drawRect(10, 106, 220, 106);
            g.drawRect(11, 107, 218, 104);
            g.setFont(Fonts.plain);
            g.drawString(messageText, 120, 150, 33);
            // The box closes on any key. The frame then returns without running the scene.
            if (KeyInput.anyPressed()) {
                messageVisible = false;
                messageText = null;
            }
            return;
        }
        g.setFont(Fonts.plain);
        // Each case updates first and draws only if the update kept the same scene. If the update
        // changed scenes, the new scene's enter hook may already have freed what the old draw
        // needs; releaseMenu, for example, nulls chooseImages, which drawMenu reads.
        switch (nextSceneId) {
            case 0: {
                GameCanvas.animateSceneImage();
                if (nextSceneId != 0) break;
                GameCanvas.drawSceneImage(g);
                return;
            }
            case 1: {
                // The intro has no separate update; paintIntro reads keys and changes scene
                // itself.
                if (1 != nextSceneId) break;
                GameCanvas.paintIntro(g);
                return;
            }
            case 2: {
                GameCanvas.updateMainMenu();
                if (nextSceneId != 2) break;
                GameCanvas.drawMenu(g);
                return;
            }
            case 3: {
                GameCanvas.tickLoading();
                if (nextSceneId != 3) break;
                GameCanvas.paintLoading(g);
                return;
            }
            case 4: {
                GameCanvas.updateMainLoop();
                if (nextSceneId != 4) break;
                GameCanvas.paintMap(g);
                return;
            }
            case 5: {
                GameCanvas.updateBackToMenu();
                if (5 != nextSceneId) break;
                GameCanvas.paintBackToMenu(g);
                return;
            }
            case 6: {
                GameCanvas.updateEnding();
                if (6 != nextSceneId) break;
                GameCanvas.paintEnding(g);
                return;
            }
            case 7: {
                GameCanvas.updatePauseMenu();
                if (nextSceneId != 7) break;
                GameCanvas.drawPauseMenu(g);
                return;
            }
            case 8: {
                GameCanvas.updateConfirmPrompt();
                if (nextSceneId != 8) break;
                GameCanvas.drawExitConfirm(g);
                return;
            }
            case 9: {
                GameCanvas.updatePageInput();
                if (nextSceneId != 9) break;
                GameCanvas.drawHelpScreen(g);
                return;
            }
            case 10: {
                GameCanvas.updateScrollPage();
                if (nextSceneId != 10) break;
                GameCanvas.drawScrollPage(g);
                return;
            }
            case 14: {
                GameCanvas.updateQuestInput();
                if (14 != nextSceneId) break;
                GameCanvas.paintQuest(g);
                return;
            }
            case 15: {
                GameCanvas.updateDialogText();
                if (nextSceneId != 15) break;
                GameCanvas.paintDialogBox(g);
                return;
            }
            case 16: {
                GameCanvas.updateScript();
                if (nextSceneId != 16) break;
                GameCanvas.paintOverlay(g);
                return;
            }
            case 17: {
                this.updateScroll();
                if (nextSceneId != 17) break;
                this.paintCurrentScene(g);
                return;
            }
            case 18: {
                GameCanvas.updateChoice();
                if (nextSceneId != 18) break;
                GameCanvas.paintChoice(g);
                return;
            }
            case 19: {
                this.updateMapStep();
                if (nextSceneId != 19) break;
                this.paintMapStep(g);
                return;
            }
            case 20: {
                GameCanvas.updateCraftState();
                if (nextSceneId != 20) break;
                GameCanvas.paintCraftScreen(g);
                return;
            }
            case 21: {
                GameCanvas.updateMusicPrompt();
                if (nextSceneId != 21) break;
                GameCanvas.paintMusicPrompt(g);
                return;
            }
            case 23: {
                GameCanvas.updateContinuePrompt();
                if (nextSceneId != 23) break;
                GameCanvas.paintFade(g);
                return;
            }
            // Scene 24 draws nothing here; Activation is created by openAbout when the scene is
            // entered.
            case 24: {
                if (nextSceneId != 24) break;
            }
        }
    }

    private static void openAbout() {
        new Activation();
    }

    public final void keyPressed(int keyCode) {
        // The service screen gets raw key codes, bypassing inputLocked and the key mask mapping,
        // unless the game is paused.
        if (ServiceScreen.isShowing() && !paused) {
            ServiceScreen.keyPressed(keyCode);
            return;
        }
        if (inputLocked) {
            return;
        }
        int keyMask = KeyInput.toMask(keyCode);
        // Key codes become bit masks that accumulate in KeyInput.state until released.
        GameCanvas.pressKey(keyMask);
    }

    public static final void pressKey(int keyMask) {
        KeyInput.state |= keyMask;
        if (Debug.logKeys) {
            System.out.print("press -----> ");
        }
        KeyInput.update(KeyInput.state);
    }

    public final void keyReleased(int keyCode) {
        if (inputLocked) {
            return;
        }
        int keyMask = KeyInput.toMask(keyCode);
        GameCanvas.releaseKey(keyMask);
    }

    public static final void releaseKey(int keyMask) {
        // Only the released key's bits are cleared, so other held keys stay down.
        KeyInput.state &= ~ keyMask;
        if (Debug.logKeys) {
            System.out.print("release <----- ");
        }
        KeyInput.update(KeyInput.state);
    }

    public final void run() {
        long startTime = 0L;
        long endT = 0L;
        while (running) {
            startTime = System.currentTimeMillis();
            // Frame budget of 50 ms: repaint plus serviceRepaints paints synchronously, then the
            // thread yields until 50 ms after the frame start. A frame that runs longer starts the
            // next one at once.
            endT = startTime + 50;
            KeyInput.poll();
            this.repaint();
            this.serviceRepaints();
            while (endT > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached only after running is cleared, which exits the application from the frame
        // thread.
        if (!running) {
            GameCanvas.exitApp();
        }
    }

    public static final void exitApp() {
        CMIDlet.instance.destroyApp(true);
    }

    public static final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        // The clip is reset first so the fill always covers the whole screen.
        g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        g.fillRect(0, 0, Camera.WIDTH, Camera.HEIGHT);
    }

    /**
     * Draws the "beijing" background image centred; the craft screen paints it under its panels.
     */
    public static final void drawBackground(Graphics g) {
        if (background != null) {
            g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * One loading step per call; the returned counter is the new value. Step 1 releases the world
     * and the previous map's animations, 15 loads the level and tile map, 25 lists the animations
     * this map needs, 59 loads and binds them, and 80 loads the map's item tables and scenes.
     * Steps in between do nothing, so the counter simply counts to 100.
     */
    private static int loadStep() {
        if (loadingProgress == 1) {
            if (loadingProgress == 1) {
                System.out.println("loadingProgress == 1");
                GameCanvas.resetWorld(false);
                if (previousMapId != -1) {
                    // Only the previous map's releasable animations are unloaded, so shared ones
                    // stay loaded for the new map.
                    oldAnimBuffer = ResourceLoader.releasableIds(previousMapId);
                    ResourceLoader.unload(oldAnimBuffer, ItemTable.animations, ItemTable.animImages);
                }
                System.gc();
            }
        } else if (loadingProgress == 15) {
            System.out.println("loadingProgress == 15");
            long freeBefore = Runtime.getRuntime().freeMemory();
            LevelInfo levelInfo = LevelInfo.getInstance();
            levelInfo.load(mapId, "map.bin");
            map = new TileMap(levelInfo);
            // Logs the memory taken by the step as the drop in free memory.
            System.out.println(new StringBuffer().append("Map Mem  :").append((freeBefore - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
            SaveSlots.loadMap(mapId);
        } else if (loadingProgress == 25) {
            System.out.println("loadingProgress == 25");
            animBuffer = ResourceLoader.requiredIds(mapId);
        } else if (loadingProgress == 59) {
            System.out.println("loadingProgress == 59");
            long freeBefore = Runtime.getRuntime().freeMemory();
            ResourceLoader.load("amn.bin", animBuffer, ItemTable.animations, ItemTable.animImages);
            ResourceLoader.bind(ItemTable.animImages);
            System.out.println(new StringBuffer().append("Animation Mem  :").append((freeBefore - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else if (loadingProgress == 80) {
            System.out.println("loadingProgress == 80");
            long freeBefore = Runtime.getRuntime().freeMemory();
            itemTable.loadMap(mapId);
            TileMap.loadScenes(mapId);
            System.out.println(new StringBuffer().append("Scenes+Script Mem  :").append((freeBefore - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        }
        return ++loadingProgress;
    }

    /**
     * True if any bit of mask is set in ItemTable.mapFlags.
     */
    public static final boolean hasFlag(byte mask) {
        if ((ItemTable.mapFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops all per-map tables, region and script data, and the craft dialog. releaseAll is
     * passed to level.release and releaseAssets; with true, releaseAssets also unloads every
     * animation and image. actorSlot and actorMasks are null afterwards, so nothing that indexes
     * them may run until they are allocated again.
     */
    public static final void resetWorld(boolean releaseAll) {
        ItemTable.actorData = null;
        ItemTable.actorOffsets = null;
        actorSlot = null;
        actorMasks = null;
        if (map != null) {
            // Passing releaseAll through lets a map change keep data that a return to the menu
            // discards.
            TileMap.map.release(releaseAll);
        }
        GameCanvas.releaseAssets(releaseAll);
        ItemTable.regionLengths = null;
        ItemTable.regionSizes = null;
        ItemTable.regionActors = null;
        ItemTable.regionData = null;
        // Region and focus markers go back to "none", so no region logic runs on a half-released
        // world.
        regionIndex = -1;
        regionStep = -1;
        focusSlot = -1;
        SaveSlots.scriptData = null;
        SaveSlots.triggerData = null;
        SaveSlots.dialogTexts = null;
        if (CraftScreen.itemIcon != null) {
            CraftScreen.itemIcon.release();
            CraftScreen.itemIcon = null;
        }
        Effects.stopFade();
        System.gc();
    }

    /**
     * With clearMapdata false nothing is released. With true every loaded animation is unloaded
     * and nulled, every image disposed and the level cache dropped.
     */
    public static final void releaseAssets(boolean clearMapdata) {
        if (clearMapdata) {
            int i = 0;
            while (i < ItemTable.animCount) {
                if (ItemTable.animations[i] != null) {
                    ItemTable.animations[i].unload();
                    ItemTable.animations[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i).append("].").toString());
                }
                ++i;
            }
            i = 0;
            while (i < ItemTable.animImages.length) {
                if (ItemTable.animImages[i] != null) {
                    ItemTable.animImages[i].dispose();
                    ItemTable.animImages[i] = null;
                }
                ++i;
            }
            LevelInfo.cache = null;
        }
    }

    /**
     * Returns field 0 of the actor's record in actorData, the template id that prepareActor turns
     * into a class. A negative index gives -1, and an index past the end of actorOffsets gives
     * field 0 of the start of actorData.
     */
    public static final short itemIdAt(int itemIndex) {
        if (itemIndex < 0) {
            return -1;
        }
        if (itemIndex > ItemTable.actorOffsets.length) {
            return ItemTable.actorData[0];
        }
        return ItemTable.actorData[0 + ItemTable.actorOffsets[itemIndex]];
    }

    /**
     * Sets the class used by the next spawnActor call made with a negative actor id.
     */
    public static final void setPendingClass(int actorId) {
        GameCanvas.pendingClass = ItemTable.classIds[GameCanvas.itemIdAt(actorId)];
    }

    /**
     * Takes the head of the free list, builds the right shell for the actor's class, activates it
     * and pushes it onto the front of the active list. Newer actors therefore come first in the
     * list. It returns null, leaving the slot free, when the shell refuses to activate.
     */
    public static final Sprite spawnActor(int actorId, boolean checkId) {
        Debug.check(freeActor >= 0, "No available actor shells!");
        // A non-negative actor id must not already have a slot.
        Debug.check(actorId < 0 || actorSlot[actorId] < 0, new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short slot = (short)freeActor;
        GameCanvas.prepareActor(actorId, slot, checkId);
        if (slot < 0) {
            return null;
        }
        if (!actors[slot].activate(slot, actorId, checkId)) {
            return null;
        }
        // Only table actors are recorded in actorSlot; negative ids are spawned without an entry.
        if (actorId >= 0) {
            actorSlot[actorId] = slot;
        }
        // Unlink the slot from the free list and link it in front of firstActor.
        freeActor = nextActor[slot];
        if (freeActor >= 0) {
            prevActor[freeActor] = -1;
        }
        nextActor[slot] = firstActor;
        if (firstActor >= 0) {
            prevActor[firstActor] = slot;
        }
        firstActor = slot;
        Debug.actorActivated();
        return actors[slot];
    }

    /**
     * Puts a new shell in the slot according to the class of the actor's template. For a negative
     * id the class comes from pendingClass. With checkId false, actors whose table flags have bit
     * 2 set are skipped, and so are negative ids.
     */
    public static final void prepareActor(int actorId, int slot, boolean checkId) {
        if (actorId < 0 && !checkId) {
            return;
        }
        if (slot < 0) {
            return;
        }
        int classId;
        if (actorId >= 0) {
            short flags = ItemTable.actorData[2 + ItemTable.actorOffsets[actorId]];
            if ((flags & 2) != 0 && !checkId) {
                return;
            }
            short templateId = ItemTable.actorData[0 + ItemTable.actorOffsets[actorId]];
            classId = ItemTable.classIds[templateId];
        } else {
            classId = GameCanvas.pendingClass;
        }
        if (classId < 0) {
            Debug.log("ClassID \u4e0d\u5b58\u5728 ");
            return;
        }
        switch (classId) {
            case 0: {
                // Class 0 reuses the one PlayerSprite, so the hero keeps its state across spawns.
                actors[slot] = player;
                break;
            }
            case 1: 
            case 3: 
            case 7: 
            case 108: 
            case 204: 
            case 213: 
            case 705: 
            case 722: 
            case 727: 
            case 1000: 
            case 1002: 
            case 2001: 
            case 2003: 
            case 2005: 
            case 2006: 
            case 2009: 
            case 2010: 
            case 2011: {
                actors[slot] = new EnemyBehavior();
                break;
            }
            case 5: 
            case 998: 
            case 2008: {
                actors[slot] = new Mechanism();
                break;
            }
            case 60: 
            case 61: 
            case 62: {
                actors[slot] = new Companion();
                break;
            }
            case 98: 
            case 100: 
            case 101: 
            case 801: 
            case 802: 
            case 999: 
            case 2002: 
            case 2004: 
            case 2007: 
            case 2012: {
                actors[slot] = new Enemy();
                break;
            }
            default: {
                // Unknown classes get a plain Sprite, except that a slot already holding the
                // player keeps it.
                if (actors[slot] == player) break;
                actors[slot] = new Sprite();
            }
        }
        // Every new shell starts with motion -1.
        actors[slot].motion = -1;
        if (pendingClass >= 0) {
            pendingClass = -1;
        }
    }

    /**
     * Releases the actor in the slot and moves the slot from the active list to the front of the
     * free list. It returns null, changing nothing, when the actor refuses to release.
     */
    public static final Sprite releaseActor(int slot) {
        int id = actors[slot].objectId;
        Debug.check(id < 0 || actorSlot[id] >= 0, new StringBuffer().append("actor ").append(id).append(" has not been activated yet.").toString());
        if (!actors[slot].release()) {
            return null;
        }
        if (id >= 0) {
            actorSlot[id] = -1;
        }
        // A slot without a predecessor is the list head, so firstActor moves to its successor.
        if (prevActor[slot] >= 0) {
            nextActor[prevActor[slot]] = nextActor[slot];
        } else {
            firstActor = nextActor[slot];
        }
        if (nextActor[slot] >= 0) {
            prevActor[nextActor[slot]] = prevActor[slot];
        }
        prevActor[slot] = -1;
        // After this, nextActor[slot] points into the free list, which is why actor walks save the
        // next slot before updating.
        nextActor[slot] = freeActor;
        if (freeActor >= 0) {
            prevActor[freeActor] = (short)slot;
        }
        freeActor = (short)slot;
        Debug.activeCount--;
        if (Debug.enabled) {
            Debug.log(new StringBuffer().append(" -- _active_actors_count ").append(Debug.activeCount).toString());
        }
        return actors[slot];
    }

    /**
     * Returns the actor for a table id, spawning and resetting it first if it is not spawned.
     * actorSlot must be allocated.
     */
    public static final Sprite getActor(int actorId) {
        if (actorSlot[actorId] < 0) {
            Sprite newActor = GameCanvas.spawnActor(actorId, true);
            newActor.reset();
        }
        return actors[actorSlot[actorId]];
    }

    public static final void paintScene(Graphics g) {
        // Draw order: map tiles, background effects, actors by layer, then the stats overlay.
        ResourceLoader.bind(ItemTable.animImages);
        map.paint(g, Camera.x, Camera.y);
        Effects.paintBackground(g);
        GameCanvas.paintActors(g);
        GameCanvas.paintCraftOverlay(g);
    }

    /**
     * Insertion sort on drawNext in ascending layer. An actor goes in front of the first one with
     * an equal or higher layer. The active list runs newest first, so actors on the same layer
     * paint oldest first and newest on top. Actors with a negative layer, or for which
     * hasFlag(0x80000008) is false, are left out.
     */
    public static final void paintActors(Graphics g) {
        // builds a list of visible actors sorted by layer
        int head = -1;
        int actor = firstActor;
        while (actor >= 0) {
            int priority;
            if ((priority = actors[actor].layer) >= 0 && actors[actor].hasFlag(-2147483640)) {
                int prev = -1;
                int cur = head;
                // Stops before the first actor with an equal or higher layer.
                while (cur >= 0 && actors[cur].layer < priority) {
                    prev = cur;
                    cur = drawNext[cur];
                }
                if (prev < 0) {
                    head = actor;
                } else {
                    drawNext[prev] = actor;
                }
                drawNext[actor] = cur;
            }
            actor = nextActor[actor];
        }
        drawCursor = head;
        while (drawCursor >= 0) {
            // In highlight mode only enemies and the player are drawn.
            if (Effects.highlightMode) {
                Sprite sprite = actors[drawCursor];
                if (sprite instanceof Enemy || sprite instanceof PlayerSprite || sprite instanceof EnemyBehavior) {
                    actors[drawCursor].draw(g);
                }
            } else {
                actors[drawCursor].draw(g);
            }
            drawCursor = drawNext[drawCursor];
        }
    }

    /**
     * Runs the actor pass, then moves the camera: a running region drives it, a pan (scene 17)
     * freezes following, and otherwise it follows only while no event timer is running. The map is
     * then updated for the new camera position.
     */
    public static final void updateCamera() {
        GameCanvas.updateActors();
        if (regionIndex >= 0) {
            GameCanvas.stepRegion();
        } else if (nextSceneId == 17) {
            Camera.follow(false);
        } else {
            Camera.follow(SaveSlots.eventTimer <= 0);
        }
        map.update(Camera.x, Camera.y, mapDirty);
        mapDirty = false;
    }

    private static void resetActors() {
        int i = 0;
        while (i < actors.length) {
            // All 80 slots get fresh shells on each map entry, dropping every actor from the
            // previous map.
            actors[i] = new Sprite();
            if (actors[i].effect != null) {
                actors[i].effect.stop();
                actors[i].effect = null;
            }
            ++i;
        }
        if (player == null) {
            player = new PlayerSprite();
        }
        player.effect = null;
        // Slot 0 holds the player, which initActorList puts first on the free list.
        actors[0] = player;
    }

    private static void initActorList() {
        if (Debug.enabled) {
            Debug.activeCount = 0;
        }
        int i = 0;
        // Links all slots into the free list in order 0 to 79. The active list starts empty, so
        // slots are handed out from 0 upward.
        while (i < 80) {
            nextActor[i] = (short)(i + 1);
            prevActor[i] = (short)(i - 1);
            actors[i].motion = -1;
            ++i;
        }
        prevActor[0] = -1;
        nextActor[79] = -1;
        firstActor = -1;
        freeActor = 0;
    }

    /**
     * Two passes. The first spawns or releases each table actor, from the last to the first, by
     * whether it must be on screen. The second updates each spawned actor in the mode that
     * applies: region script, event, cutscene or normal play. Some cases return early and skip the
     * rest of the list for that frame.
     */
    private static void updateActors() {
        long visibleMask = GameCanvas.buildMask(Camera.viewRect);
        int i = ItemTable.actorCount - 1;
        while (i >= 0) {
            short flags = ItemTable.actorData[2 + ItemTable.actorOffsets[i]];
            // Flag bit 4 keeps an actor spawned wherever the camera is.
            boolean staticProperty = (flags & 4) == 4;
            // The cheap cell-mask test comes first, and the exact rectangle test decides.
            boolean overlapsVisible = (actorMasks[i] & visibleMask) != 0L;
            boolean inCamera = DrawUtil.intersects(Camera.viewRect, GameCanvas.copyActorBounds(i, Sprite.tempBounds));
            boolean mustShow = staticProperty || overlapsVisible && inCamera;
            short slot = actorSlot[i];
            if (mustShow) {
                Sprite actor;
                if (slot < 0 && (actor = GameCanvas.spawnActor(i, false)) != null) {
                    actor.reset();
                }
            } else {
                Sprite actor;
                if (slot >= 0 && (actor = GameCanvas.releaseActor(slot)) != null) {
                    actor.onRelease();
                }
                // When an actor leaves view with flag bits 0x40 and 0x02 both set (0x42 is 66),
                // bit 2 is cleared in its table record.
                if ((flags & 0x42) == 66) {
                    Sprite.setParam(i, (short)2, flags & ~2);
                }
            }
            --i;
        }
        boolean regionRunning = regionStep >= 0 && regionIndex >= 0;
        int cur = firstActor;
        while (cur >= 0) {
            drawCursor = nextActor[cur];
            Sprite actor = actors[cur];
            // During a running region only actors with a script index follow their scripts.
            if (regionRunning && actor.scriptIndex >= 0) {
                actor.update();
                actor.runScript();
            } else if (SaveSlots.eventTimer > 0 && actor.inEvent && nextSceneId != 19) {
                actor.update();
                actor.updateEvent();
                // The event ends once no event is running and the current one reports finished;
                // control then returns to the script scene.
                if (!SaveSlots.isEventRunning() && SaveSlots.currentEvent != null && SaveSlots.currentEvent.finished) {
                    GameCanvas.setScene(16);
                    return;
                }
            } else if (SaveSlots.cutsceneTimer > 0 && actor.inCutscene && nextSceneId != 19) {
                actor.updateCutscene();
                if (!SaveSlots.isCutsceneRunning() && SaveSlots.currentEvent != null && SaveSlots.currentEvent.finished) {
                    GameCanvas.setScene(16);
                    return;
                }
            } else {
                // While Enemy.frozen is set, Enemy actors skip update but still move and animate.
                if (!Enemy.frozen || !(actor instanceof Enemy)) {
                    actor.update();
                }
                if (nextSceneId == 17) {
                    actor.move();
                    actor.animate();
                } else {
                    // During a cutscene or event the walk stops at the player, so the player and
                    // actors after it in the list are not moved this frame.
                    if ((SaveSlots.cutsceneTimer > 0 || SaveSlots.eventTimer > 0) && actor == player) {
                        return;
                    }
                    actor.move();
                    actor.animate();
                    // Once an actor has switched to the script scene, the walk ends.
                    if (nextSceneId == 16) {
                        return;
                    }
                    // The camera follows Camera.target when one is set, otherwise the player.
                    if (Camera.target != null) {
                        Camera.target.trackCamera();
                    } else if (player == actor) {
                        player.trackCamera();
                    }
                }
            }
            cur = drawCursor;
        }
    }

    /**
     * Turns a pixel rectangle {left, top, right, bottom} into a mask with one bit per 256-pixel
     * map cell, numbered by row. For example, on a 1024-pixel-wide map (4 columns), a rectangle
     * from x 300 to 600 in row 0 sets bits 1 and 2 (mask 6). Distinct bits exist only while
     * columns times rows is at most 64.
     */
    public static final long buildMask(short[] rectFixed) {
        // one bit per 256-pixel cell of the map
        long result = 0L;
        int mapRight = (TileMap.map.width - 1) >> 8;
        int mapBottom = (TileMap.map.height - 1) >> 8;
        int right = rectFixed[2] >> 8;
        // Cells past the map's right and bottom edges, and before the top and left, are cut off.
        if (right > mapRight) {
            right = mapRight;
        }
        int bottom = rectFixed[3] >> 8;
        if (bottom > mapBottom) {
            bottom = mapBottom;
        }
        int top = rectFixed[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        int left = rectFixed[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        // First bit of the top row: each row is mapRight + 1 bits wide.
        long bitCursor = 1L << (top * (mapRight + 1));
        int row = top;
        while (row <= bottom) {
            int col = left;
            while (col <= right) {
                result |= bitCursor << col;
                ++col;
            }
            bitCursor <<= mapRight + 1;
            ++row;
        }
        return result;
    }

    /**
     * Copies the actor's bounds, fields 10 to 13 of its table record, into out.
     */
    public static final short[] copyActorBounds(int actorId, short[] out) {
        System.arraycopy(ItemTable.actorData, ItemTable.actorOffsets[actorId] + 10, out, 0, 4);
        return out;
    }

    /**
     * Linear search; returns the first region that lists the actor, or -1.
     */
    public static final int findRegion(int actorId) {
        int region = 0;
        while (region < ItemTable.regionCount) {
            int slot = 0;
            while (slot < ItemTable.regionSizes[region]) {
                if (ItemTable.regionActors[region][slot] == actorId) {
                    return region;
                }
                ++slot;
            }
            ++region;
        }
        return -1;
    }

    /**
     * Starts the region in regionIndex. Every active actor loses its script, then each region
     * member is spawned if needed, given its position in the region as script index, and run for
     * its first step. focusActor must be set beforehand.
     */
    public static final void enterRegion() {
        int actor = firstActor;
        while (actor >= 0) {
            actors[actor].scriptIndex = -1;
            actor = nextActor[actor];
        }
        regionStep = 0;
        regionSubStep = 0;
        int slot = 0;
        while (slot < ItemTable.regionSizes[regionIndex]) {
            short actorId = ItemTable.regionActors[regionIndex][slot];
            Sprite sprite = GameCanvas.getActor(actorId);
            sprite.scriptIndex = slot;
            sprite.scriptStep = 0;
            sprite.runScript();
            ++slot;
        }
        // Focus parameter 16399 at 0 or 1 switches the screen bars to mode 0.
        if (focusActor.getParam(16399) == 0 || focusActor.getParam(16399) == 1) {
            Effects.setBars(0);
        }
    }

    /**
     * Ends the region and its slow motion and disables the focus actor if it is spawned. If the
     * player was scripted, it ends the player's script, returns it to action 0 and rewrites its
     * flags: keep 0x300000FF, then add 0x40400000.
     */
    public static final void leaveRegion() {
        regionIndex = -1;
        regionStep = -1;
        regionSubStep = -1;
        // focusSlot holds a table actor id, so its slot is looked up; the actor is disabled only
        // if spawned.
        short slot = actorSlot[focusSlot];
        if (slot >= 0) {
            actors[slot].setEnabled(false);
        }
        focusSlot = -1;
        focusActor = null;
        Effects.setBars(3);
        Effects.slowMotion = false;
        if (player.scriptIndex >= 0) {
            player.endScript();
            player.performAction(0, -1, true);
            player.flags &= 0x300000FF;
            player.setFlag(1077936128);
        }
    }

    /**
     * Skips the rest of a region by running whole camera and actor passes until stepRegion ends
     * it.
     */
    public static final void finishRegion() {
        while (regionIndex >= 0) {
            if (regionStep < 0) {
                return;
            }
            GameCanvas.updateCamera();
        }
    }

    public static final void handleRegionInput(boolean regionActive) {
        // A region can be skipped with key mask 4096 only when the focus actor's parameter 16399
        // is 0.
        if (focusActor != null && focusActor.getParam(16399) == 0 && regionActive && KeyInput.isPressed(4096)) {
            GameCanvas.finishRegion();
        }
    }

    /**
     * Advances the region clock once per frame: one step normally, or one step per three frames in
     * slow motion, so 9 slow frames make 3 steps. The region ends when the step reaches its
     * length. The focus parameter 16399 chooses the camera: 1 and 2 let it follow (1 also tracks
     * the player), any other value aims it at the focus actor.
     */
    public static final void stepRegion() {
        // The first call after a region is chosen only starts it.
        if (regionStep < 0) {
            GameCanvas.enterRegion();
            return;
        }
        if (Effects.slowMotion) {
            if (++regionSubStep % 3 == 0) {
                ++regionStep;
            }
        } else {
            regionSubStep += 3;
            ++regionStep;
        }
        if (regionStep >= ItemTable.regionLengths[regionIndex]) {
            GameCanvas.leaveRegion();
            if (nextSceneId == 19) {
                // A region run from scene 19 returns to the scene that opened it.
                GameCanvas.setScene(sceneId);
            }
        } else if (focusActor.getParam(16399) == 2 || focusActor.getParam(16399) == 1) {
            Camera.follow(true);
            if (focusActor.getParam(16399) == 1) {
                player.trackCamera();
            }
        } else {
            Camera.targetX = focusActor.posX >> 8;
            Camera.targetY = focusActor.posY >> 8;
            // Following is switched on only on the focus actor's first script step.
            if (focusActor.scriptStep == 0) {
                Camera.follow(true);
            } else {
                Camera.follow(false);
            }
        }
    }

    /**
     * Moves to another map. Live actor state goes into the table first, then into actorOverrides,
     * and the new map loads in mode 2 at the given arrival point.
     */
    public static final void beginLoad(int targetMap, int anchorX, int anchorY, int profileId, boolean restoreFlag) {
        startX = anchorX;
        startY = anchorY;
        startIndex = profileId;
        startFlag = restoreFlag;
        loadMode = 2;
        // This order matters: saveActors reads table fields, which saveActorState has just updated
        // from the live sprites.
        GameCanvas.saveActorState();
        GameCanvas.saveActors(mapId);
        GameCanvas.changeMap(targetMap);
    }

    public static final void changeMap(int targetMap) {
        // The old id lets load step 1 unload that map's animations.
        previousMapId = mapId;
        mapId = targetMap;
        GameCanvas.setScene(3);
    }

    public static final void saveActorState() {
        int slot = firstActor;
        while (slot >= 0) {
            Sprite actor = actors[slot];
            // Only actors with the flag bits of 0x80000014 write back flags, position in whole
            // pixels, facing and state.
            if (actor != null && actor.hasFlag(-2147483628)) {
                Sprite.setParam(actor.objectId, (short)2, actor.flags);
                Sprite.setParam(actor.objectId, (short)8, actor.posX >> 8);
                Sprite.setParam(actor.objectId, (short)9, actor.posY >> 8);
                Sprite.setParam(actor.objectId, (short)7, actor.facing);
                Sprite.setParam(actor.objectId, (short)3, actor.currentState);
            }
            slot = nextActor[slot];
        }
    }

    /**
     * For every table actor with both bit 4 and bit 16 set, copies the fields listed in the first
     * list of Sprite.getSavedParams() into an array, then the spawned actor's stats named by the
     * second list. The array is stored under class 0, mapId and the actor id.
     */
    public static final void saveActors(int mapId) {
        int actor = ItemTable.actorCount - 1;
        while (actor >= 0) {
            short flags = ItemTable.actorData[2 + ItemTable.actorOffsets[actor]];
            boolean permanent = (flags & 4) == 4 && (flags & 16) == 16;
            byte[][] paramIds;
            if (permanent && (paramIds = Sprite.getSavedParams()) != null) {
                if (paramIds.length != 2) {
                    System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                } else {
                    int paramLen = paramIds[0] == null ? 0 : paramIds[0].length;
                    int[] saveData = new int[paramLen + (paramIds[1] == null ? 0 : paramIds[1].length)];
                    int idx = 0;
                    if (paramIds[0] != null) {
                        int i = 0;
                        while (i < paramLen) {
                            // Parameter ids are unsigned bytes, used as field offsets inside the
                            // actor's table record.
                            saveData[idx++] = ItemTable.actorData[(paramIds[0][i] & 255) + ItemTable.actorOffsets[actor]];
                            ++i;
                        }
                    }
                    // Live stats are saved only for a spawned actor. Otherwise the tail of the
                    // array stays zero.
                    if (paramIds[1] != null && actorSlot[actor] >= 0) {
                        int i = 0;
                        while (i < paramIds[1].length) {
                            saveData[idx++] = actors[actorSlot[actor]].stats[paramIds[1][i]];
                            ++i;
                        }
                    }
                    GameCanvas.putActorParams(0, mapId, actor, saveData);
                }
            }
            --actor;
        }
    }

    // packs class (2 bits), map (6 bits) and actor id (24 bits) into one key
    public static final int makeActorKey(int cls, int mapId, int actorId) {
        // For example, class 0, map 5 and actor 12 give (5 << 24) | 12 = 83886092. Classes 2 and 3
        // set the sign bit, which the masks in restoreActors still decode.
        return (cls & 3) << 30 | (mapId & 63) << 24 | actorId & 16777215;
    }

    public static final void putActorParams(int cls, int mapId, int actorId, int[] params) {
        // Stored under the decimal string of the key, replacing any earlier entry for the same
        // actor.
        actorOverrides.put(String.valueOf(GameCanvas.makeActorKey(cls, mapId, actorId)), params);
    }

    /**
     * Applies stored values whose key names this map to spawned actors, in the order saveActors
     * used. The first list goes into table fields and the matching live fields. Then, unless the
     * actor now has flags 0x80000080 and is disabled, the second list goes into actor.stats.
     */
    private static final void restoreActors(int mapId) {
        Enumeration keys = actorOverrides.keys();
        while (keys.hasMoreElements()) {
            String sKey = (String)keys.nextElement();
            int key = Integer.parseInt(sKey);
            // Only entries for the map being entered are applied.
            if (mapId != (key >> 24 & 63)) continue;
            int cls = key >> 30 & 3;
            int actorId = key & 16777215;
            int[] values = (int[])actorOverrides.get(sKey);
            switch (cls) {
                case 0: {
                    // A stored actor that is not spawned ends the whole restore, and later keys
                    // are not applied.
                    if (actorSlot[actorId] < 0) {
                        System.out.println(new StringBuffer().append("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = ").append(actorId).toString());
                        return;
                    }
                    Sprite actor;
                    byte[][] paramIds;
                    if ((actor = actors[actorSlot[actorId]]) == null || !actor.hasFlag(-2147483628) || (paramIds = Sprite.getSavedParams()) == null) continue;
                    int index = 0;
                    if (paramIds[0] != null) {
                        int length = paramIds[0].length;
                        int i = 0;
                        while (i < length) {
                            int value = values[index++];
                            Sprite.setParam(actor.objectId, (short)paramIds[0][i], value);
                            // Each field is written to the table and also to the live sprite, so
                            // the sprite matches its record at once.
                            if (paramIds[0][i] == 2) {
                                actor.flags = value;
                            } else if (paramIds[0][i] == 8) {
                                actor.posX = value << 8;
                            } else if (paramIds[0][i] == 9) {
                                actor.posY = value << 8;
                            } else if (paramIds[0][i] == 7) {
                                actor.facing = value;
                                actor.setFacing(actor.facing);
                            } else if (paramIds[0][i] == 3) {
                                // A stored state of 4 comes back as state 0.
                                if (value == 4) {
                                    value = 0;
                                }
                                actor.currentState = value;
                                actor.setState(actor.currentState);
                            }
                            ++i;
                        }
                    }
                    // Actors with the flag bits of 0x80000080 are disabled instead of getting
                    // their stats back.
                    if (actor.hasFlag(-2147483520)) {
                        actor.setEnabled(false);
                        continue;
                    }
                    if (paramIds[1] != null) {
                        int length = paramIds[1].length;
                        int i = 0;
                        while (i < length) {
                            actor.stats[paramIds[1][i]] = values[index++];
                            ++i;
                        }
                    }
                    System.out.println(new StringBuffer().append("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = ").append(actor.objectId).toString());
                    continue;
                }
            }
        }
    }

    /**
     * Loads num1 to num7 into slots 0 to 6, only when slot 0 is empty, plus the background if
     * missing.
     */
    public static final void loadNumberImages() {
        if (background == null) {
            background = DrawUtil.loadImage("beijing");
        }
        if (numberImages == null) {
            numberImages = new Image[7];
        }
        if (numberImages[0] == null) {
            int counter = 1;
            while (counter <= 7) {
                numberImages[counter - 1] = DrawUtil.loadImage(new StringBuffer().append("num").append(counter).toString());
                System.out.println(counter++);
            }
        }
    }

    public static final void paintCraftOverlay(Graphics g) {
        // mapId -1 skips the stats overlay.
        if (mapId == -1) {
            return;
        }
        CraftScreen.paintStats(g);
    }

    /**
     * Starts a new game's world state: all script flags and kill counters cleared, the countdown
     * hidden, flying off, every quest back to status 0 and all saved actor values dropped.
     */
    public static final void resetGame() {
        int i = 0;
        while (i < SaveSlots.flags.length) {
            SaveSlots.flags[i] = 0;
            ++i;
        }
        // Kill counters and a running countdown are world state too: a new game must not inherit
        // them.
        for (i = 0; i < SaveSlots.counts.length; i++) {
            SaveSlots.counts[i] = 0;
        }
        showTimer = false;
        PlayerSprite.flying = false;
        i = 0;
        while (i < ItemRecord.all.length) {
            if (ItemRecord.all[i] != null) {
                ItemRecord.all[i].status = 0;
            }
            ++i;
        }
        actorOverrides.clear();
        // The hero starts with the two equipment items named by InitialData values [1][3] and
        // [1][5].
        SaveStore.equipment[0] = ItemDef.create(2, InitialData.values[1][3]);
        SaveStore.equipment[1] = ItemDef.create(2, InitialData.values[1][5]);
    }

    private static void runGc() {
        System.gc();
    }

    private static void updateCraftState() {
        CraftScreen.updateCurrentState();
    }

    private static void paintCraftScreen(Graphics g) {
        CraftScreen.paint(g);
    }

    public final void showNotify() {
        KeyInput.clear();
        Music.refresh();
    }

    public final void hideNotify() {
        // Losing the screen pauses the game, so it stays paused until a key resumes it.
        GameCanvas.pauseGame();
        Music.refresh();
        KeyInput.clear();
    }

    /**
     * Opens the quest list of group groupIndex, which counts from 1. The info text starts
     * questInfoBox[4] below its box top and scrolls up from there.
     */
    private static void enterQuests() {
        KeyInput.clear();
        // groupIndex counts from 1, hence the -1.
        group = QuestGroup.groups[groupIndex - 1];
        scrollOffset = 0;
        cursorOffset = 0;
        // Two windows are opened: one for the quest info and one for the list.
        Effects.mainWindow = Effects.createWindow(questInfoBox[1], questInfoBox[2], questInfoBox[3], questInfoBox[4], 6, Effects.windowColor, 3);
        infoScroll = questInfoBox[4];
        Effects.listWindow = Effects.createWindow(questListBox[1], questListBox[2], questListBox[3], questListBox[4], 6, Effects.windowColor, 3);
    }

    private static void exitQuests() {
        KeyInput.clear();
        Effects.closeWindow(Effects.mainWindow);
        Effects.closeWindow(Effects.listWindow);
    }

    /**
     * Handles the quest screen. Status 0 asks to accept; accepting sets status 1 and shows the
     * accept text. Status 99 becomes 100, showing the finish text and then the reward list, and
     * closing the list calls completeQuest. Other statuses show a short note. The modal states are
     * handled first, one per frame.
     */
    private static void updateQuestInput() {
        if (rewardDetail) {
            if (KeyInput.isPressed(16384)) {
                rewardDetail = false;
                Effects.closeWindow(Effects.detailWindow);
                Effects.mainWindow = Effects.createWindow(questInfoBox[1], questInfoBox[2], questInfoBox[3], questInfoBox[4], 6, Effects.windowColor, 3);
                Effects.listWindow = Effects.createWindow(questListBox[1], questListBox[2], questListBox[3], questListBox[4], 6, Effects.windowColor, 3);
            }
            return;
        }
        if (rewardPending) {
            if (KeyInput.isPressed(16384)) {
                rewardPending = false;
                rewardList = true;
            }
            return;
        }
        if (rewardList) {
            if (KeyInput.isPressed(16384)) {
                rewardList = false;
                Effects.closeWindow(Effects.detailWindow);
                Effects.mainWindow = Effects.createWindow(questInfoBox[1], questInfoBox[2], questInfoBox[3], questInfoBox[4], 6, Effects.windowColor, 3);
                Effects.listWindow = Effects.createWindow(questListBox[1], questListBox[2], questListBox[3], questListBox[4], 6, Effects.windowColor, 3);
                SaveSlots.completeQuest(group.questIds[scrollOffset + cursorOffset]);
            }
            return;
        }
        if (acceptedShown) {
            if (KeyInput.isPressed(16384)) {
                acceptedShown = false;
            }
            return;
        }
        if (completedShown) {
            if (KeyInput.isPressed(16384)) {
                completedShown = false;
            }
            return;
        }
        if (askAccept) {
            if (KeyInput.isPressed(1)) {
                confirmChoice = 0;
            }
            if (KeyInput.isPressed(2)) {
                confirmChoice = 1;
            }
            if (KeyInput.isPressed(16384)) {
                switch (confirmChoice) {
                    case 0: {
                        // Accepting sets status 1 and swaps the two windows for the detail window.
                        ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].status = 1;
                        askAccept = false;
                        confirmChoice = 0;
                        rewardDetail = true;
                        Effects.closeWindow(Effects.mainWindow);
                        Effects.closeWindow(Effects.listWindow);
                        Effects.detailWindow = Effects.createWindow(detailBox[1], detailBox[2], detailBox[3], detailBox[4], 6, Effects.windowColor, 3);
                        break;
                    }
                    case 1: {
                        askAccept = false;
                        confirmChoice = 0;
                    }
                }
            }
            return;
        }
        if (KeyInput.isPressed(1)) {
            completedShown = false;
            acceptedShown = false;
            // Up moves the highlight within the three rows, scrolling only from the top row.
            if (cursorOffset == 0) {
                if (scrollOffset != 0) {
                    --scrollOffset;
                }
            } else {
                --cursorOffset;
            }
        } else if (KeyInput.isPressed(2)) {
            completedShown = false;
            acceptedShown = false;
            // Down stops at the last quest. With 5 quests the highlight moves through rows 0-2,
            // then the list scrolls twice, ending at quest 2 + 2 = 4.
            if (scrollOffset + cursorOffset + 1 < group.count) {
                if (cursorOffset < 2) {
                    ++cursorOffset;
                } else {
                    ++scrollOffset;
                }
            }
        }
        if (KeyInput.isPressed(16384)) {
            if (ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].status == 0) {
                askAccept = true;
            } else if (ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].status == 99) {
                // Handing in a finished quest (99) marks it 100 before the reward screens show.
                ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].status = 100;
                rewardPending = true;
                Effects.closeWindow(Effects.mainWindow);
                Effects.closeWindow(Effects.listWindow);
                Effects.detailWindow = Effects.createWindow(detailBox[1], detailBox[2], detailBox[3], detailBox[4], 6, Effects.windowColor, 3);
            } else if (ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].status == 100) {
                completedShown = true;
            } else {
                acceptedShown = true;
            }
        }
        if (KeyInput.isPressed(8192)) {
            // Key mask 8192 closes the quest screen and returns to the script.
            GameCanvas.setScene(16);
        }
    }

    private static void paintQuest(Graphics g) {
        GameCanvas.paintGame(g);
        if (!Effects.windowsReady) {
            return;
        }
        if (rewardDetail) {
            g.setColor(16711680);
            GameCanvas.drawWrappedText(g, ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].acceptText, detailBox, 16776960, 16776960, false);
        } else if (rewardPending) {
            g.setColor(16711680);
            GameCanvas.drawWrappedText(g, ItemRecord.all[group.questIds[scrollOffset + cursorOffset]].finishText, detailBox, 16776960, 16776960, false);
        } else if (rewardList) {
            g.setColor(16711680);
            GameCanvas.drawWrappedText(g, new StringBuffer().append("\u83b7\u5f97\u5956\u52b1\uff1a").append(GameCanvas.describeReward(group.questIds[scrollOffset + cursorOffset])).toString(), detailBox, 16776960, 16776960, false);
        } else {
            GameCanvas.drawQuestList(g, questListBox, 0xFFFFFF, 65535);
            GameCanvas.drawQuestInfo(g, questInfoBox, 0xFFFFFF, 65535);
        }
    }

    /**
     * Joins the two stat rewards, the item reward and the equipment reward, separated by commas.
     * Short.MIN_VALUE marks an empty part. Stat reward types other than 1, 3, 4, 5, 14, 19 and 35
     * add no text.
     */
    public static final String describeReward(int questId) {
        String text = "";
        ItemRecord record = ItemRecord.all[questId];
        if (record.rewardType1 != Short.MIN_VALUE) {
            switch (record.rewardType1) {
                case 1: {
                    text = new StringBuffer().append(text).append("\u6700\u5927\u751f\u547d+").append(record.rewardValue1).toString();
                    break;
                }
                case 3: {
                    text = new StringBuffer().append(text).append("\u6700\u5927\u9b54\u6cd5+").append(record.rewardValue1).toString();
                    break;
                }
                case 4: {
                    text = new StringBuffer().append(text).append("\u653b\u51fb\u529b+").append(record.rewardValue1).toString();
                    break;
                }
                case 5: {
                    text = new StringBuffer().append(text).append("\u9632\u5fa1\u529b+").append(record.rewardValue1).toString();
                    break;
                }
                case 14: {
                    text = new StringBuffer().append(text).append("\u91d1\u94b1+").append(record.rewardValue1).toString();
                    break;
                }
                case 19: {
                    text = new StringBuffer().append(text).append("\u7b49\u7ea7+").append(record.rewardValue1).toString();
                    break;
                }
                case 35: {
                    text = new StringBuffer().append(text).append("\u7ecf\u9a8c\u503c+").append(record.rewardValue1).toString();
                }
            }
        }
        if (record.rewardType2 != Short.MIN_VALUE) {
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            switch (record.rewardType2) {
                case 1: {
                    text = new StringBuffer().append(text).append("\u6700\u5927\u751f\u547d+").append(record.rewardValue2).toString();
                    break;
                }
                case 3: {
                    text = new StringBuffer().append(text).append("\u6700\u5927\u9b54\u6cd5+").append(record.rewardValue2).toString();
                    break;
                }
                case 4: {
                    text = new StringBuffer().append(text).append("\u653b\u51fb\u529b+").append(record.rewardValue2).toString();
                    break;
                }
                case 5: {
                    text = new StringBuffer().append(text).append("\u9632\u5fa1\u529b+").append(record.rewardValue2).toString();
                    break;
                }
                case 14: {
                    text = new StringBuffer().append(text).append("\u91d1\u94b1+").append(record.rewardValue2).toString();
                    break;
                }
                case 19: {
                    text = new StringBuffer().append(text).append("\u7b49\u7ea7+").append(record.rewardValue2).toString();
                    break;
                }
                case 35: {
                    text = new StringBuffer().append(text).append("\u7ecf\u9a8c\u503c+").append(record.rewardValue2).toString();
                }
            }
        }
        if (record.itemId != Short.MIN_VALUE) {
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            // Items and equipment are named by building a definition of kind 1 or 0 and asking its
            // name, followed by "X" and the count.
            ItemDef def = ItemDef.create(1, record.itemId);
            text = new StringBuffer().append(text).append(def.getName()).append("X").append(record.itemCount).toString();
        }
        if (record.equipId != Short.MIN_VALUE) {
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            ItemDef def = ItemDef.create(0, record.equipId);
            text = new StringBuffer().append(text).append(def.getName()).append("X").append(record.equipCount).toString();
        }
        return text;
    }

    /**
     * Draws up to three quests from scrollOffset, 20 pixels apart and numbered from 1. The
     * highlighted row uses hilightColor, finished quests (status 100) grey, and the others
     * textColor.
     */
    public static final void drawQuestList(Graphics g, int[] box, int hilightColor, int textColor) {
        int i = 0;
        while (i < 3) {
            if (scrollOffset + i >= group.count) {
                return;
            }
            ItemRecord record = ItemRecord.all[group.questIds[scrollOffset + i]];
            String line = record.type == 0 ? new StringBuffer().append(scrollOffset + i + 1).append(".").append("\u4e3b\u7ebf:").append(record.title).toString() : new StringBuffer().append(scrollOffset + i + 1).append(".").append("\u652f\u7ebf:").append(record.title).toString();
            if (cursorOffset == i) {
                g.setColor(hilightColor);
                g.drawString(line, box[1], box[2] + i * 20, 0);
            } else if (record.status == 100) {
                g.setColor(125, 125, 125);
                g.drawString(line, box[1], box[2] + i * 20, 0);
            } else {
                g.setColor(textColor);
                g.drawString(line, box[1], box[2] + i * 20, 0);
            }
            ++i;
        }
    }

    public static final void drawQuestInfo(Graphics g, int[] box, int hilightColor, int textColor) {
        if (acceptedShown) {
            g.setColor(textColor);
            g.drawString("\u4f60\u5df2\u7ecf\u63a5\u53d7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", box[1], box[2], 0);
            return;
        }
        if (completedShown) {
            g.setColor(textColor);
            g.drawString("\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", box[1], box[2], 0);
            return;
        }
        if (askAccept) {
            g.setColor(textColor);
            g.drawString(acceptPrompt, box[1], box[2], 0);
            switch (confirmChoice) {
                case 0: {
                    g.setColor(hilightColor);
                    g.drawString("\u662f", box[1], box[2] + 20, 0);
                    g.setColor(textColor);
                    g.drawString("\u5426", box[1], box[2] + 40, 0);
                    break;
                }
                case 1: {
                    g.setColor(textColor);
                    g.drawString("\u662f", box[1], box[2] + 20, 0);
                    g.setColor(hilightColor);
                    g.drawString("\u5426", box[1], box[2] + 40, 0);
                }
            }
            return;
        }
        // Status 0, 1, 99 and 100 each add their own label. Other values add none.
        ItemRecord record = ItemRecord.all[group.questIds[scrollOffset + cursorOffset]];
        String info = "";
        switch (record.status) {
            case 0: {
                info = "\u672a\u63a5\u53d7";
                break;
            }
            case 1: {
                info = "\u672a\u5b8c\u6210";
                break;
            }
            case 100: {
                info = "\u5df2\u5b8c\u6210";
                break;
            }
            case 99: {
                info = "\u5df2\u5b8c\u6210,\u672a\u63d0\u4ea4";
            }
        }
        // '|' marks line breaks for drawTextLines.
        info = new StringBuffer().append(record.description).append("|").append("\u4efb\u52a1\u72b6\u6001\uff1a").append(info).toString();
        info = new StringBuffer().append(info).append("|\u4efb\u52a1\u5956\u52b1\uff1a|").append(GameCanvas.describeReward(group.questIds[scrollOffset + cursorOffset])).toString();
        g.setColor(textColor);
        // The text moves up 2 pixels per frame. Once it has scrolled further than its own height,
        // it restarts from the box height.
        int bottom = GameCanvas.drawTextLines(g, info, infoScroll -= 2, box, 20);
        if (-infoScroll > bottom - box[2]) {
            infoScroll = box[4];
        }
    }

    /**
     * Draws text in box, breaking at '|' and wherever the next character would exceed the box
     * width, with lines font height + 2 apart, shifted by scrollY and clipped to the box. It
     * returns the y after the last line, not counting scrollY. Anchor 17 centres each line, anchor
     * 20 left-aligns it, and other anchors draw nothing but still advance.
     */
    public static final int drawTextLines(Graphics g, String info, int scrollY, int[] box, int anchor) {
        String text = null;
        int strWidth = 0;
        int x = box[1];
        int y = box[2];
        int maxWidth = box[3];
        int index = 0;
        int strLen = info.length();
        int lastY = 0;
        for (int i = 0; i < strLen; ++i) {
            strWidth += g.getFont().charWidth(info.charAt(i));
            // The '|' itself is not drawn; the next line starts after it.
            if (info.charAt(i) == '|') {
                text = info.substring(index, i);
                index = i + 1;
                strWidth = 0;
            } else if (strWidth > maxWidth) {
                // The character that overflowed is stepped back, so the loop takes it again as the
                // first one of the next line.
                --i;
                text = info.substring(index, i + 1);
                strWidth = 0;
                index = i + 1;
            } else if (i == strLen - 1) {
                text = info.substring(index, i + 1);
                strWidth = 0;
            }
            if (text == null) continue;
            g.setClip(box[1], box[2], box[3], box[4]);
            switch (anchor) {
                case 17: {
                    x = box[1] + box[3] / 2;
                    g.drawString(text, x, y + scrollY, anchor);
                    break;
                }
                case 20: {
                    g.drawString(text, x, y + scrollY, anchor);
                }
            }
            lastY = y += g.getFont().getHeight() + 2;
            text = null;
            // The clip is restored after every line, so callers get a full-screen clip back.
            g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
        }
        return lastY;
    }

    /**
     * Draws info in the small font, 2 pixels inside the box, breaking at '#' and wherever a line
     * reaches the box width minus 4. The '#' is not drawn. With shadow set each line gets a
     * four-way outline.
     */
    public static final void drawWrappedText(Graphics g, String info, int[] box, int hilightColor, int textColor, boolean shadow) {
        // Face 0, style 0 and size 8 are MIDP's FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        smallFont = Font.getFont(0, 0, 8);
        int height = GameCanvas.smallFont.getHeight();
        int boxX = box[1];
        int lineWidth = box[3];
        int boxY = box[2];
        int textX = boxX + 2;
        int start = 0;
        int end = 0;
        g.setClip(box[1], box[2], box[3], box[4]);
        g.setFont(GameCanvas.smallFont);
        g.setColor(hilightColor);
        boolean done = false;
        boolean foundNewline = false;
        int line = 0;
        while (!done) {
            // grow the line until it is too wide, the text ends or a '#' breaks it
            while (GameCanvas.smallFont.stringWidth(info.substring(start, end)) < lineWidth - 4) {
                ++end;
                if (end > info.length()) {
                    done = true;
                    break;
                }
                if (end < info.length() && info.charAt(end) == '#') {
                    foundNewline = true;
                    break;
                }
            }
            // A width break overshoots by one character, which is stepped back so it starts the
            // next line.
            if (!foundNewline) {
                --end;
            }
            if (shadow) {
                GameCanvas.drawOutlinedText(g, info.substring(start, end), textX, boxY + line * height + 2, hilightColor, textColor, 0);
            } else {
                g.drawString(info.substring(start, end), textX, boxY + line * height + 2, 20);
            }
            // Steps over the '#' so the next line starts after it.
            if (foundNewline) {
                ++end;
            }
            start = end;
            ++line;
            foundNewline = false;
        }
    }

    private static void drawOutlinedText(Graphics g, String info, int x, int y, int shadowColor, int textColor, int anchor) {
        g.setColor(shadowColor);
        g.drawString(info, x - 1, y, anchor);
        g.drawString(info, x + 1, y, anchor);
        g.drawString(info, x, y - 1, anchor);
        g.drawString(info, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(info, x, y, anchor);
    }

    private static boolean canProceed() {
        return true;
    }

    /**
     * Chooses the music track from the scene change and map. Menu scenes play track 0. In map
     * scenes maps 0, 7 and 5 play 1, map 1 plays 2, maps 2-4, 8 and 9 play 3, maps 10-12 play 4,
     * map 13 plays 5 and any other map plays 6. When scene 0 hands over to 21, both the first test
     * and the last branch match, so the map track is the last one requested. The volume is applied
     * last.
     */
    public static final void updateMapMusic() {
        if (sceneId == 0 && nextSceneId == 21) {
            Music.play(0);
        }
        if (nextSceneId == 2) {
            Music.play(0);
        } else if (sceneId == 2 && nextSceneId == 21) {
            Music.play(0);
        } else if (sceneId == 4 || nextSceneId == 4 || nextSceneId == 16 || nextSceneId == 15 || nextSceneId == 17 || nextSceneId == 18 || nextSceneId == 19 || nextSceneId == 3 || nextSceneId == 21) {
            if (mapId == 0 || mapId == 7 || mapId == 5) {
                Music.play(1);
            } else if (mapId == 1) {
                Music.play(2);
            } else if (mapId == 2 || mapId == 3 || mapId == 4 || mapId == 5 || mapId == 8 || mapId == 9) {
                Music.play(3);
            } else if (mapId == 10 || mapId == 11 || mapId == 12) {
                Music.play(4);
            } else if (mapId == 13) {
                Music.play(5);
            } else {
                Music.play(6);
            }
        }
        Music.setVolume(musicVolume);
    }

    private static void enterEnding() {
        endingTick = 0;
        endingLine = 0;
        endingChar = 0;
        endingDone = false;
        pageLines = null;
        endingHold = 0;
        // Ending lines are wrapped to 220 pixels.
        pageLines = DrawUtil.wrapText(endingText, Fonts.plain, 220);
    }

    private static void updateEnding() {
        ++endingTick;
        if (endingTick > 100) {
            endingTick = 0;
        }
        // Key mask 8192 or a finished ending returns to the main menu and stops the fade.
        if (KeyInput.isPressed(8192) || endingDone) {
            GameCanvas.setScene(2);
            Effects.stopFade();
        }
    }

    private static void exitEnding() {
        endingTick = 0;
        endingLine = 0;
        endingChar = 0;
        endingDone = false;
        pageLines = null;
        endingHold = 0;
        Effects.stopFade();
        Effects.clearAll();
    }

    /**
     * Typewriter ending: finished lines are drawn whole, and the current one grows by a character
     * every 4 ticks. On the last line a hold counter starts the fade at frame 60 and ends the
     * scene after frame 90.
     */
    private static void paintEnding(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        if (pageLines != null) {
            int i = 0;
            while (i < endingLine) {
                // Anchor 36 is BOTTOM | LEFT; lines are 25 pixels apart from y 30.
                DrawUtil.drawOutlined(g, pageLines[i], 15, 30 + 25 * i, 36, 0xFFFFFF, 0);
                ++i;
            }
            if (!endingDone) {
                DrawUtil.drawOutlined(g, pageLines[endingLine].substring(0, endingChar), 15, 30 + 25 * endingLine, 36, 0xFFFFFF, 0);
            }
            if (endingTick % 4 == 0 && endingChar < pageLines[endingLine].length()) {
                ++endingChar;
            }
            // A line counts as finished one character before its end. From then it is drawn whole
            // in the loop above.
            if (endingChar == pageLines[endingLine].length() - 1 && endingLine < pageLines.length - 1) {
                ++endingLine;
                endingChar = 0;
            }
            if (endingLine == pageLines.length - 1) {
                ++endingHold;
                if (endingHold == 60) {
                    Effects.fade((byte)1, 0, 1000);
                }
                if (endingHold > 90) {
                    endingDone = true;
                }
            }
        }
        Effects.paintWeather(g);
        Effects.paintForeground(g);
    }

    private static void updateBackToMenu() {
        // Confirm releases everything and returns to the main menu. Cancel opens the craft screen
        // in state 3.
        if (KeyInput.isPressed(20480)) {
            GameCanvas.resetWorld(true);
            GameCanvas.setScene(2);
        }
        if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(20);
            CraftScreen.pushState(3);
        }
    }

    private static void paintBackToMenu(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        DrawUtil.drawOutlined(g, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 120, 160, 33, 0xFFFFFF, -1);
        g.drawString("\u786e\u5b9a", 0, 295, 0);
        g.drawString("\u8fd4\u56de", Camera.WIDTH - "\u8fd4\u56de".length() * Fonts.charWidth, 295, 0);
    }

    public static final void pauseGame() {
        // Keys are cleared so the press that paused is not seen again when play resumes.
        paused = true;
        KeyInput.clear();
    }

    public static final void resumeGame() {
        paused = false;
        if (ServiceScreen.isShowing()) {
            ServiceScreen.setActive(true);
        }
        KeyInput.clear();
    }

    private static void updatePause() {
        // Key masks 16384 and 5 resume. Music is set up again, and flag 8 switches to track 6.
        if (KeyInput.isPressed(16384) || KeyInput.isPressed(5)) {
            GameCanvas.resumeGame();
            if (Music.enabled) {
                Music.setVolume(musicVolume);
                GameCanvas.updateMapMusic();
                if (SaveSlots.flags[8] == 1 && Music.enabled) {
                    Music.play(6);
                }
            }
        }
    }

    private static void paintPause(Graphics g) {
        // Black at alpha 0x99 (153) dims the last frame behind the pause text.
        DrawUtil.fillAlpha(g, 0, 0, Camera.WIDTH, Camera.HEIGHT, -1728053248);
        g.setFont(Fonts.plain);
        g.setColor(65535);
        g.drawString("\u6e38\u620f\u6682\u505c", 120, 140, 33);
        g.drawString("\u8bf7\u6309\u4e2d\u952e\u6216", 120, 180, 33);
        g.drawString("5\u952e\u8fd4\u56de\u6e38\u620f", 120, 200, 33);
    }

    public static final int getLoadingProgress() {
        return loadingProgress;
    }

    /**
     * Called by the loading thread. It performs one loadStep and returns the new counter.
     */
    public static final int advanceLoading() {
        return loadStep();
    }
}
