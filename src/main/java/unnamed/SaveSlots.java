package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The script engine (scene 16) and the global game variables. Scripts are lists of commands per
 * map (/bin/s<m>.bin); each command is an opcode byte followed by its arguments (shorts are two
 * bytes, big-endian). Jump targets are command indexes.
 */
public class SaveSlots {
    public static final int END = 0;       // back to scene 4
    public static final int DIALOG = 1;    // kind, slot16, variant, target16, id16 -> scene 15
    public static final int CHOICE = 2;    // group -> scene 18
    public static final int IFCHOICE = 3;  // group, value, pc16: jump if choiceResults[group] == value
    public static final int QUESTS = 4;    // group (from 1) -> scene 14
    public static final int SETFLAG = 5;   // index16, value16
    public static final int IFFLAG = 6;    // index16, value16, pc16: jump if flags[index] == value
    public static final int SETQUEST = 7;  // quest, status
    public static final int IFQUEST = 8;   // quest, status, pc16: jump if the status matches
    public static final int GOTOMAP = 9;   // map, x16, y16 (foot point, px), spawn, startFlag
    public static final int SAVE = 10;
    public static final int JUMP = 11;     // pc16
    public static final int IFCOUNT = 12;  // counter, value16, pc16: jump if counts[counter] >= value
    public static final int ENDING = 13;   // -> scene 6
    public static final int MESSAGE = 14;  // text16: one-line message box from dialogTexts
    public static final int PAN = 15;      // x16, y16 (px): camera pan, scene 17
    public static final int REGION = 16;   // region, focus16 (table actor): region cutscene, scene 19
    public static final int COUNTDOWN = 17; // seconds16: countdown shown top right, 0 = off; expiry -> 23
    public static final int EVENT = 18;    // actor16 (table), action: the actor plays it in scene 4's pass, player held
    public static final int CUTSCENE = 19; // actor16 (table), action: likewise, the actor only moved and animated
    public static final int CAMERA = 20;   // actor16 (table): camera on it, the hero's strikes reach it; -1 = the hero's
    public static final int STANDBY = 21;  // Events.pendingEvent = 1: the standby actor (2005) ends the survival timer

    /** Script variables, see the flag indexes read by PlayerSprite and GameCanvas. */
    public static int[] flags = new int[64];
    /** Type 2 = cleared on every map arrival. */
    public static byte[] flagTypes = new byte[64];
    /** Kill counters, raised by enemies whose param 47 names the counter. */
    public static int[] counts = new int[16];

    public static byte[][][] scriptData;
    public static byte[][][] triggerData;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;

    /** True while update() is executing commands; false = stopped, fetch on the next update. */
    public static boolean running;
    public static int eventTimer;
    public static int cutsceneTimer;
    public static SaveSlots currentEvent;

    public boolean finished;

    private static int script = -1;
    private static int pc;

    /** /bin/quest.bin: flag types, counter count, quests and quest groups. */
    public static void init() {
        DataInputStream in = null;
        try {
            in = ItemTable.open("quest.bin");
            int n = in.readShort();
            flags = new int[n];
            flagTypes = new byte[n];
            for (int i = 0; i < n; i++) {
                flagTypes[i] = in.readByte();
            }
            counts = new int[in.readShort()];
            n = in.readShort();
            ItemRecord.all = new ItemRecord[n];
            for (int i = 0; i < n; i++) {
                ItemRecord r = new ItemRecord();
                r.type = in.readByte();
                r.title = in.readUTF();
                r.description = in.readUTF();
                r.acceptText = in.readUTF();
                r.finishText = in.readUTF();
                r.rewardType1 = in.readShort();
                r.rewardValue1 = in.readShort();
                r.rewardType2 = in.readShort();
                r.rewardValue2 = in.readShort();
                r.itemId = in.readShort();
                r.itemCount = in.readShort();
                r.equipId = in.readShort();
                r.equipCount = in.readShort();
                ItemRecord.all[i] = r;
            }
            n = in.readByte();
            QuestGroup.groups = new QuestGroup[n];
            for (int g = 0; g < n; g++) {
                QuestGroup group = new QuestGroup();
                group.count = in.readByte();
                int k = in.readByte();
                group.questIds = new short[k];
                for (int i = 0; i < k; i++) {
                    group.questIds[i] = in.readShort();
                }
                QuestGroup.groups[g] = group;
            }
        } catch (IOException e) {
            System.out.println("quest.bin: " + e);
        } finally {
            ItemTable.close(in);
        }
    }

    /** /bin/s<m>.bin: dialog texts with their colour markers, scripts and triggers of a map. */
    public static void loadMap(int mapId) {
        script = -1;
        Camera.target = null;
        Camera.follow = false;
        DataInputStream in = null;
        try {
            in = ItemTable.open("s" + mapId + ".bin");
            int n = in.readShort();
            dialogTexts = new String[n];
            dialogSigns = new short[n][];
            for (int i = 0; i < n; i++) {
                dialogTexts[i] = in.readUTF();
                dialogSigns[i] = new short[in.readShort()];
                for (int j = 0; j < dialogSigns[i].length; j++) {
                    dialogSigns[i][j] = in.readShort();
                }
            }
            scriptData = readLists(in);
            triggerData = readLists(in);
        } catch (IOException e) {
            System.out.println("s" + mapId + ".bin: " + e);
            dialogTexts = new String[0];
            dialogSigns = new short[0][];
            scriptData = new byte[0][][];
            triggerData = new byte[0][][];
        } finally {
            ItemTable.close(in);
        }
    }

    private static byte[][][] readLists(DataInputStream in) throws IOException {
        byte[][][] lists = new byte[in.readShort()][][];
        for (int s = 0; s < lists.length; s++) {
            lists[s] = new byte[in.readShort()][];
            for (int c = 0; c < lists[s].length; c++) {
                lists[s][c] = new byte[in.readUnsignedByte()];
                in.readFully(lists[s][c]);
            }
        }
        return lists;
    }

    /** Starts script s of the current map (class-5 triggers call this). */
    public static void start(int s) {
        script = s;
        pc = 0;
        running = false;
        GameCanvas.setScene(16);
    }

    private static int s16(byte[] c, int i) {
        return (short) ((c[i] << 8) | (c[i + 1] & 255));
    }

    private static void stop(int scene) {
        script = -1;
        running = false;
        GameCanvas.setScene(scene);
    }

    /** The script goes on after an EVENT or CUTSCENE: its timers, which hold the hero, end. */
    public static void resume() {
        eventTimer = 0;
        cutsceneTimer = 0;
        Cutscene.playing = false;
    }

    /**
     * Scene 16: runs commands of the current script until one hands over to another scene (the
     * screen comes back to 16 and the script goes on) or the script ends.
     */
    public static void update() {
        resume();
        if (scriptData == null || script < 0 || script >= scriptData.length) {
            stop(4);
            return;
        }
        running = true;
        int steps = 0;
        while (running && GameCanvas.nextSceneId == 16) {
            byte[][] list = scriptData[script];
            if (pc < 0 || pc >= list.length) {
                stop(4);
                return;
            }
            if (++steps > 200) {
                // A loop without a screen in it: go on next frame.
                running = false;
                return;
            }
            execute(list[pc++]);
        }
    }

    private static void execute(byte[] c) {
        switch (c[0]) {
            case END:
                stop(4);
                break;
            case DIALOG:
                GameCanvas.dialogKind = c[1];
                GameCanvas.dialogSlot = (short) s16(c, 2);
                GameCanvas.dialogVariant = c[4];
                GameCanvas.dialogTarget = (short) s16(c, 5);
                GameCanvas.dialogId = (short) s16(c, 7);
                GameCanvas.setScene(15);
                break;
            case CHOICE:
                GameCanvas.choiceGroup = c[1];
                GameCanvas.setScene(18);
                break;
            case IFCHOICE:
                if (ItemTable.choiceResults[c[1]] == c[2]) {
                    pc = s16(c, 3);
                }
                break;
            case QUESTS:
                GameCanvas.groupIndex = c[1];
                GameCanvas.setScene(14);
                break;
            case SETFLAG:
                flags[s16(c, 1)] = s16(c, 3);
                break;
            case IFFLAG:
                if (flags[s16(c, 1)] == s16(c, 3)) {
                    pc = s16(c, 5);
                }
                break;
            case SETQUEST:
                ItemRecord.all[c[1]].status = c[2] & 255;
                break;
            case IFQUEST:
                if (ItemRecord.all[c[1]].status == (c[2] & 255)) {
                    pc = s16(c, 3);
                }
                break;
            case GOTOMAP:
                script = -1;
                running = false;
                GameCanvas.beginLoad(c[1], s16(c, 2), s16(c, 4), c[6], c[7] != 0);
                break;
            case SAVE:
                SaveStore.save();
                break;
            case JUMP:
                pc = s16(c, 1);
                break;
            case IFCOUNT:
                if (counts[c[1]] >= s16(c, 2)) {
                    pc = s16(c, 4);
                }
                break;
            case ENDING:
                stop(6);
                break;
            case MESSAGE:
                GameCanvas.messageText = dialogTexts[s16(c, 1)];
                GameCanvas.messageVisible = true;
                running = false;
                break;
            case PAN:
                GameCanvas.targetX = s16(c, 1) << 8;
                GameCanvas.targetY = s16(c, 3) << 8;
                GameCanvas.setScene(17);
                break;
            case REGION:
                GameCanvas.regionIndex = c[1];
                GameCanvas.regionStep = -1;
                GameCanvas.focusSlot = s16(c, 2);
                GameCanvas.focusActor = GameCanvas.getActor(GameCanvas.focusSlot);
                GameCanvas.setScene(19);
                break;
            case COUNTDOWN:
                GameCanvas.timerMillis = s16(c, 1) * 1000;
                GameCanvas.showTimer = GameCanvas.timerMillis > 0;
                GameCanvas.timerPaused = false;
                break;
            case EVENT:
            case CUTSCENE: {
                // Scene 4's actor pass runs the actor until its animation ends, then sends the
                // screen back to 16, where the script goes on; update() ends the timers there.
                Sprite a = GameCanvas.getActor(s16(c, 1));
                a.setAction(c[3]);
                if (c[0] == EVENT) {
                    a.inEvent = true;
                    eventTimer = 1;
                } else {
                    a.inCutscene = true;
                    cutsceneTimer = 1;
                    Cutscene.playing = true;
                }
                currentEvent = new SaveSlots();
                currentEvent.finished = true;   // the script starts nothing more for it
                GameCanvas.setScene(4);
                break;
            }
            case CAMERA: {
                int id = s16(c, 1);
                Camera.target = id < 0 ? null : GameCanvas.getActor(id);
                Camera.follow = id >= 0;
                break;
            }
            case STANDBY:
                Events.pendingEvent = 1;
                break;
            default:
                System.out.println("script: unknown command " + c[0]);
                break;
        }
    }

    /** Ids of the quests that are accepted (1) or done but not handed in (99). */
    public static int[] activeIds() {
        int n = 0;
        for (int i = 0; i < ItemRecord.all.length; i++) {
            if (ItemRecord.all[i] != null && (ItemRecord.all[i].status == 1 || ItemRecord.all[i].status == 99)) {
                n++;
            }
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < ItemRecord.all.length; i++) {
            if (ItemRecord.all[i] != null && (ItemRecord.all[i].status == 1 || ItemRecord.all[i].status == 99)) {
                ids[n++] = i;
            }
        }
        return ids;
    }

    /** The dialog speaker: table actor id, spawned if needed; -1 = none. */
    public static Sprite findActor(int id) {
        if (id < 0 || id >= ItemTable.actorCount) {
            return null;
        }
        return GameCanvas.getActor(id);
    }

    public static boolean isEventRunning() {
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            if (GameCanvas.actors[i].inEvent) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCutsceneRunning() {
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            if (GameCanvas.actors[i].inCutscene) {
                return true;
            }
        }
        return false;
    }

    /** Hands out the rewards of a quest that was just handed in. */
    public static void completeQuest(int id) {
        ItemRecord r = ItemRecord.all[id];
        PlayerSprite p = GameCanvas.player;
        if (r.rewardType1 != Short.MIN_VALUE) {
            p.stats[r.rewardType1] += r.rewardValue1;
        }
        if (r.rewardType2 != Short.MIN_VALUE) {
            p.stats[r.rewardType2] += r.rewardValue2;
        }
        if (r.itemId != Short.MIN_VALUE) {
            for (int i = 0; i < r.itemCount; i++) {
                ItemDef item = ItemDef.create(1, r.itemId);
                if (item != null) {
                    p.addToBag(item);
                }
            }
        }
        if (r.equipId != Short.MIN_VALUE) {
            for (int i = 0; i < r.equipCount; i++) {
                ItemDef item = ItemDef.create(0, r.equipId);
                if (item != null) {
                    p.addItemToBag(item);
                }
            }
        }
    }
}
