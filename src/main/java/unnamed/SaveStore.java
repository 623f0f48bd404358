/*
 * Saves and restores the game through MIDP record stores. save() first has GameCanvas store its
 * actor state, then builds one byte record for the player and one for the world and writes each to
 * its own store. loadRecord picks the reader by store name. readPlayer builds a fresh PlayerSprite
 * in savedPlayer and replaces the static item tables, while readWorld copies into the existing
 * flag, counter, quest and choice arrays and refills actorOverrides. Each reader must take fields
 * in exactly the order its writer emits them, and every int list is prefixed by a short count.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;

/**
 * The save game in two record stores: "SAII" record 1 holds the player, "SZWW" record 1 the
 * world (map, flags, counters, quests, choices and the stored actor values).
 */
public class SaveStore {
    private static SaveStore instance;

    /** The player read from "SAII"; its stats array is new on every load. */
    public static PlayerSprite savedPlayer;
    /** Starting equipment, set by the new-game reset. */
    public static ItemDef[] equipment = new ItemDef[2];

    public static SaveStore getInstance() {
        if (instance == null) {
            instance = new SaveStore();
        }
        return instance;
    }

    /** True when the player store exists and holds a record. */
    public static boolean hasSave() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SAII", false);
            // Opening with create set to false throws when the store does not exist, and the catch
            // turns that into false.
            return rs.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Accepts null so finally blocks can call it when the open itself failed; close errors are
     * swallowed so they cannot replace the caller's result.
     */
    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Reads record id of store name ("SAII" player, "SZWW" world); false if absent or broken. */
    public static boolean loadRecord(String name, int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Assumes record ids run from 1 without gaps; for example, id 1 in an empty store
            // gives 0 < 1, so it returns false. A read error in a truncated record also ends in
            // false.
            if (rs.getNumRecords() < id) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            // Any name other than "SAII" is parsed as a world record.
            if ("SAII".equals(name)) {
                readPlayer(in);
            } else {
                readWorld(in);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    private static ItemDef readItem(DataInputStream in) throws IOException {
        short kind = in.readShort();
        short id = in.readShort();
        // A negative kind marks an empty slot, matching the -1 that writeItem writes for null.
        return kind < 0 ? null : ItemDef.create(kind, id);
    }

    private static void readPlayer(DataInputStream in) throws IOException {
        PlayerSprite p = new PlayerSprite();
        p.posX = in.readInt();
        p.posY = in.readInt();
        p.stats = readInts(in);
        p.equipment = new ItemDef[2];
        p.equipment[0] = readItem(in);
        p.equipment[1] = readItem(in);
        int nextId = in.readInt();
        int itemCount = in.readInt();
        Hashtable items = new Hashtable();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            ItemDef item = readItem(in);
            short count = in.readShort();
            int uid = in.readInt();
            if (item != null) {
                // data[2] holds the stack count, and uid is the value writeItem's caller stored
                // from data[3]; entries with the same getKey string overwrite each other.
                item.data[2] = count;
                item.setId(uid);
                items.put(String.valueOf(item.getKey()), item);
            }
        }
        Hashtable bag = new Hashtable();
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            ItemDef item = readItem(in);
            short count = in.readShort();
            if (item != null) {
                // Bag entries carry only a count, with no uid.
                item.data[2] = count;
                bag.put(String.valueOf(item.getKey()), item);
            }
        }
        boolean flying = in.readBoolean();
        // Shared state is assigned only after the whole record has parsed, so a record that throws
        // midway leaves the current player tables untouched.
        savedPlayer = p;
        PlayerSprite.items = items;
        PlayerSprite.bag = bag;
        PlayerSprite.nextItemId = nextId;
        PlayerSprite.itemCount = itemCount;
        PlayerSprite.flying = flying;
    }

    private static void readWorld(DataInputStream in) throws IOException {
        int map = in.readInt();
        // Copies into the live arrays: if the saved list is shorter, the trailing entries keep
        // their current values; if it is longer, the extras are dropped.
        readInts(in, SaveSlots.flags);
        readInts(in, SaveSlots.counts);
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            // A status is one unsigned byte (0 to 255); entries past the current quest table are
            // read to keep the stream aligned, then ignored.
            int v = in.readUnsignedByte();
            if (i < ItemRecord.all.length && ItemRecord.all[i] != null) {
                ItemRecord.all[i].status = v;
            }
        }
        readInts(in, ItemTable.choiceResults);
        // Cleared first so overrides from the session being replaced do not survive the load.
        GameCanvas.actorOverrides.clear();
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            int key = in.readInt();
            // The key is stored as an int and turned back into the decimal string form that the
            // table uses.
            GameCanvas.actorOverrides.put(String.valueOf(key), readInts(in));
        }
        GameCanvas.mapId = map;
    }

    /** An int list as writeInts wrote it: a short count, then the ints. */
    private static int[] readInts(DataInputStream in) throws IOException {
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    /** An int list into a; values past its end are skipped. */
    private static void readInts(DataInputStream in, int[] a) throws IOException {
        int[] v = readInts(in);
        // Example: 70 saved flags into a 64-entry array copies the first 64.
        System.arraycopy(v, 0, a, 0, Math.min(v.length, a.length));
    }

    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    private static void writeItem(DataOutputStream out, ItemDef item) throws IOException {
        // data[0] is the item kind and data[1] its id; both are written as shorts.
        out.writeShort(item == null ? -1 : item.data[0]);
        out.writeShort(item == null ? -1 : item.data[1]);
    }

    private static byte[] playerRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        PlayerSprite p = GameCanvas.player;
        out.writeInt(p.posX);
        out.writeInt(p.posY);
        writeInts(out, p.stats);
        writeItem(out, p.equipment[0]);
        writeItem(out, p.equipment[1]);
        out.writeInt(PlayerSprite.nextItemId);
        out.writeInt(PlayerSprite.itemCount);
        out.writeShort(PlayerSprite.items.size());
        Enumeration e = PlayerSprite.items.elements();
        while (e.hasMoreElements()) {
            ItemDef item = (ItemDef) e.nextElement();
            writeItem(out, item);
            out.writeShort(item.data[2]);
            // data[3] is the uid that readPlayer restores through setId.
            out.writeInt(item.data[3]);
        }
        out.writeShort(PlayerSprite.bag.size());
        e = PlayerSprite.bag.elements();
        while (e.hasMoreElements()) {
            ItemDef item = (ItemDef) e.nextElement();
            writeItem(out, item);
            out.writeShort(item.data[2]);
        }
        out.writeBoolean(PlayerSprite.flying);
        return bytes.toByteArray();
    }

    private static byte[] worldRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(GameCanvas.mapId);
        writeInts(out, SaveSlots.flags);
        writeInts(out, SaveSlots.counts);
        out.writeShort(ItemRecord.all.length);
        for (int i = 0; i < ItemRecord.all.length; i++) {
            out.writeByte(ItemRecord.all[i] == null ? 0 : ItemRecord.all[i].status);
        }
        writeInts(out, ItemTable.choiceResults);
        out.writeShort(GameCanvas.actorOverrides.size());
        Enumeration keys = GameCanvas.actorOverrides.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int[] values = (int[]) GameCanvas.actorOverrides.get(key);
            // Hashtable keys are decimal strings, so parseInt gives back the int that readWorld
            // turns into a string again.
            out.writeInt(Integer.parseInt(key));
            writeInts(out, values);
        }
        return bytes.toByteArray();
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // An empty store gets its first record added; otherwise record 1 is overwritten.
            // Exceptions reach save() only after the store is closed.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(rs);
        }
    }

    /** Saves the player and the world of the current map. */
    public static void save() {
        // Actor state must be pushed into actorOverrides before worldRecord serializes that table.
        GameCanvas.saveActorState();
        GameCanvas.saveActors(GameCanvas.mapId);
        try {
            writeRecord("SAII", playerRecord());
            // The player record is written first, so if the world write fails the player record
            // stays updated and the error is only printed.
            writeRecord("SZWW", worldRecord());
        } catch (Exception e) {
            System.out.println("save: " + e);
        }
    }
}
