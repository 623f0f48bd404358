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
            return rs.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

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
            if (rs.getNumRecords() < id) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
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
        return kind < 0 ? null : ItemDef.create(kind, id);
    }

    private static void readPlayer(DataInputStream in) throws IOException {
        PlayerSprite p = new PlayerSprite();
        p.posX = in.readInt();
        p.posY = in.readInt();
        p.stats = new int[in.readShort()];
        for (int i = 0; i < p.stats.length; i++) {
            p.stats[i] = in.readInt();
        }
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
                item.data[2] = count;
                bag.put(String.valueOf(item.getKey()), item);
            }
        }
        boolean flying = in.readBoolean();
        savedPlayer = p;
        PlayerSprite.items = items;
        PlayerSprite.bag = bag;
        PlayerSprite.nextItemId = nextId;
        PlayerSprite.itemCount = itemCount;
        PlayerSprite.flying = flying;
    }

    private static void readWorld(DataInputStream in) throws IOException {
        int map = in.readInt();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            if (i < SaveSlots.flags.length) {
                SaveSlots.flags[i] = v;
            }
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            if (i < SaveSlots.counts.length) {
                SaveSlots.counts[i] = v;
            }
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readUnsignedByte();
            if (i < ItemRecord.all.length && ItemRecord.all[i] != null) {
                ItemRecord.all[i].status = v;
            }
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            if (i < ItemTable.choiceResults.length) {
                ItemTable.choiceResults[i] = v;
            }
        }
        GameCanvas.actorOverrides.clear();
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            int key = in.readInt();
            int[] values = new int[in.readShort()];
            for (int j = 0; j < values.length; j++) {
                values[j] = in.readInt();
            }
            GameCanvas.actorOverrides.put(String.valueOf(key), values);
        }
        GameCanvas.mapId = map;
    }

    private static void writeItem(DataOutputStream out, ItemDef item) throws IOException {
        out.writeShort(item == null ? -1 : item.data[0]);
        out.writeShort(item == null ? -1 : item.data[1]);
    }

    private static byte[] playerRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        PlayerSprite p = GameCanvas.player;
        out.writeInt(p.posX);
        out.writeInt(p.posY);
        out.writeShort(p.stats.length);
        for (int i = 0; i < p.stats.length; i++) {
            out.writeInt(p.stats[i]);
        }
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
        out.writeShort(SaveSlots.flags.length);
        for (int i = 0; i < SaveSlots.flags.length; i++) {
            out.writeInt(SaveSlots.flags[i]);
        }
        out.writeShort(SaveSlots.counts.length);
        for (int i = 0; i < SaveSlots.counts.length; i++) {
            out.writeInt(SaveSlots.counts[i]);
        }
        out.writeShort(ItemRecord.all.length);
        for (int i = 0; i < ItemRecord.all.length; i++) {
            out.writeByte(ItemRecord.all[i] == null ? 0 : ItemRecord.all[i].status);
        }
        out.writeShort(ItemTable.choiceResults.length);
        for (int i = 0; i < ItemTable.choiceResults.length; i++) {
            out.writeInt(ItemTable.choiceResults[i]);
        }
        out.writeShort(GameCanvas.actorOverrides.size());
        Enumeration keys = GameCanvas.actorOverrides.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int[] values = (int[]) GameCanvas.actorOverrides.get(key);
            out.writeInt(Integer.parseInt(key));
            out.writeShort(values.length);
            for (int j = 0; j < values.length; j++) {
                out.writeInt(values[j]);
            }
        }
        return bytes.toByteArray();
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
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
        GameCanvas.saveActorState();
        GameCanvas.saveActors(GameCanvas.mapId);
        try {
            writeRecord("SAII", playerRecord());
            writeRecord("SZWW", worldRecord());
        } catch (Exception e) {
            System.out.println("save: " + e);
        }
    }
}
