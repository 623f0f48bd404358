/*
 * Reads the game's static tables from /bin resources into static fields that ItemDef, GameCanvas
 * and the other classes read directly. Each loader opens its file with open(), reads big-endian
 * fields in one fixed order and closes the stream in a finally block. A read error is printed, and
 * the fields keep whatever was assigned before it, except in loadMap, which resets the actor and
 * region counts to 0. The loaders are instance methods reached through getInstance(), but they
 * write only static fields. loadMap also sizes GameCanvas.actorSlot and GameCanvas.actorMasks from
 * actorCount, so those arrays always match the actor table in force.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static game tables: actor templates, the per-map actor table and regions, animation banks,
 * dialog choices and text styles. Loaded from /bin/base.bin, text.bin, item.bin and a<m>.bin.
 */
public class ItemTable {
    /**
     * Created on the first getInstance() call and kept from then on.
     */
    private static ItemTable instance;

    /** Template id to class id (class 0 is the player). */
    public static short[] classIds;
    /** Per template; bit 0 = the player's attack can hit it. */
    public static byte[] typeFlags;

    /** Actor records of the current map, concatenated; record i starts at actorOffsets[i]. */
    public static short[] actorData;
    /**
     * Record i runs from actorOffsets[i] up to the next offset, or up to actorData.length for the
     * last record.
     */
    public static int[] actorOffsets;
    public static int actorCount;
    /**
     * The first field of the map file, read as a 32-bit int.
     */
    public static int mapFlags;

    /**
     * The region arrays below are indexed 0..regionCount-1, and regionSizes[r] is the length of
     * both regionActors[r] and regionData[r].
     */
    public static int regionCount;
    public static short[] regionSizes;
    public static short[][] regionActors;
    public static short[] regionLengths;
    public static byte[][][] regionData;

    /**
     * loadBase only sizes these arrays from animCount and the image count in base.bin, so their
     * entries start as null.
     */
    public static AnimData[] animations;
    public static Palette[] animImages;
    /** Palette set swapped in to draw the class-2005 actor. */
    public static Palette[] altPalettes;
    public static int animCount;
    public static int commonAnim;
    /** Sheet of the dialog portraits and the item icons (bag screen); < 0 = none. */
    public static short portraitAnim;
    /** Per map: the amn.bin sheet ids the map needs. */
    public static short[][] mapAnims;

    public static String[] choicePrompts;
    public static String[][] choiceOptions;
    public static short[][] choiceSigns;
    /**
     * loadStrings only allocates this array, so each result starts at 0.
     */
    public static int[] choiceResults;

    /** [i][0] colour index into Fonts.colors, [i][1] font (0 plain, 1 bold, 2 large). */
    public static short[][] textStyles;

    public static ItemTable getInstance() {
        if (instance == null) {
            instance = new ItemTable();
        }
        return instance;
    }

    /**
     * A missing resource becomes an IOException, so each loader's catch handles a missing file the
     * same way as a failed read.
     */
    static DataInputStream open(String name) throws IOException {
        InputStream in = GameCanvas.class.getResourceAsStream("/bin/" + name);
        if (in == null) {
            throw new IOException("missing /bin/" + name);
        }
        return new DataInputStream(in);
    }

    /**
     * Accepts null because open() may throw before a stream is assigned, and it ignores errors on
     * close.
     */
    static void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** /bin/base.bin: templates, animation bank sizes, text styles, per-map sheet lists. */
    public void loadBase() {
        DataInputStream in = null;
        try {
            in = open("base.bin");
            // Layout: a short template count, then one short class id and one byte of flags per
            // template.
            int n = in.readShort();
            classIds = new short[n];
            typeFlags = new byte[n];
            for (int i = 0; i < n; i++) {
                classIds[i] = in.readShort();
                typeFlags[i] = in.readByte();
            }
            // Four shorts follow: the animation count, the image count, the common sheet and the
            // portrait sheet.
            animCount = in.readShort();
            int imageCount = in.readShort();
            commonAnim = in.readShort();
            portraitAnim = in.readShort();
            animations = new AnimData[animCount];
            animImages = new Palette[imageCount];
            // Both names refer to one array until some other code assigns altPalettes.
            altPalettes = animImages;
            // The style count and each style's two values are signed bytes.
            n = in.readByte();
            textStyles = new short[n][2];
            for (int i = 0; i < n; i++) {
                textStyles[i][0] = in.readByte();
                textStyles[i][1] = in.readByte();
            }
            // Per map: a byte count k, then k shorts of sheet ids.
            n = in.readByte();
            mapAnims = new short[n][];
            for (int m = 0; m < n; m++) {
                int k = in.readByte();
                mapAnims[m] = new short[k];
                for (int i = 0; i < k; i++) {
                    mapAnims[m][i] = in.readShort();
                }
            }
        } catch (IOException e) {
            System.out.println("base.bin: " + e);
        } finally {
            close(in);
        }
    }

    /** /bin/text.bin: item and craft texts (ItemDef.texts) and the dialog choices. */
    public void loadStrings() {
        DataInputStream in = null;
        try {
            in = open("text.bin");
            // Layout: a short count of text pairs, each made of two UTF strings, then a byte count
            // of choices.
            int n = in.readShort();
            ItemDef.texts = new String[n][2];
            for (int i = 0; i < n; i++) {
                ItemDef.texts[i][0] = in.readUTF();
                ItemDef.texts[i][1] = in.readUTF();
            }
            n = in.readByte();
            choicePrompts = new String[n];
            choiceSigns = new short[n][];
            choiceOptions = new String[n][];
            choiceResults = new int[n];
            for (int i = 0; i < n; i++) {
                choicePrompts[i] = in.readUTF();
                // Each choice holds its prompt, a short count of sign values, then a byte count of
                // option strings.
                int s = in.readShort();
                choiceSigns[i] = new short[s];
                for (int j = 0; j < s; j++) {
                    choiceSigns[i][j] = in.readShort();
                }
                int o = in.readByte();
                choiceOptions[i] = new String[o];
                for (int j = 0; j < o; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
        } catch (IOException e) {
            System.out.println("text.bin: " + e);
        } finally {
            close(in);
        }
    }

    /** /bin/item.bin: craft recipes (ItemDef.recipeMaterials) and item definitions. */
    public void loadTables() {
        DataInputStream in = null;
        try {
            in = open("item.bin");
            // Always exactly 7 recipes of two material ids each, matching ItemDef's rows 0-2 for
            // forging and 3-6 for upgrading.
            ItemDef.recipeMaterials = new short[7][2];
            for (int i = 0; i < 7; i++) {
                ItemDef.recipeMaterials[i][0] = in.readShort();
                ItemDef.recipeMaterials[i][1] = in.readShort();
            }
            int kinds = in.readByte();
            ItemDef.defs = new short[kinds][][];
            for (int k = 0; k < kinds; k++) {
                int n = in.readShort();
                ItemDef.defs[k] = new short[n][];
                for (int i = 0; i < n; i++) {
                    // A negative type byte marks an empty id. Only that byte is read, and
                    // defs[k][i] stays null, so ItemDef.create returns null for it.
                    int type = in.readByte();
                    if (type < 0) {
                        continue;
                    }
                    int slot = in.readByte();
                    int text = in.readShort();
                    int bonusCount = in.readByte();
                    // For example, bonusCount 2 gives length 7: stat indices at 3 and 5, their
                    // values at 4 and 6, the pairs that getBonuses walks.
                    short[] def = new short[3 + bonusCount * 2];
                    def[0] = (short) type;
                    def[1] = (short) slot;
                    def[2] = (short) text;
                    for (int j = 0; j < bonusCount; j++) {
                        def[3 + j * 2] = in.readByte();
                        def[4 + j * 2] = in.readShort();
                    }
                    ItemDef.defs[k][i] = def;
                }
            }
        } catch (IOException e) {
            System.out.println("item.bin: " + e);
        } finally {
            close(in);
        }
    }

    /**
     * /bin/a<m>.bin: map flags, the actor table and the regions. Also sizes GameCanvas.actorSlot
     * (-1 = not spawned) and GameCanvas.actorMasks for the new table.
     */
    public void loadMap(int mapId) {
        DataInputStream in = null;
        try {
            in = open("a" + mapId + ".bin");
            // Layout: an int of flags, a short actor count, then per actor a short length and that
            // many shorts.
            mapFlags = in.readInt();
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            short[][] records = new short[actorCount][];
            int total = 0;
            for (int i = 0; i < actorCount; i++) {
                int len = in.readShort();
                records[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    records[i][j] = in.readShort();
                }
                // The offset is the sum of the earlier lengths: lengths 4, 2 and 6 give offsets 0,
                // 4 and 6, and a total of 12.
                actorOffsets[i] = total;
                total += len;
            }
            // The flat array can only be allocated once every length is known, so the records are
            // buffered first and then copied in.
            actorData = new short[total];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
            }
            regionCount = in.readShort();
            regionLengths = new short[regionCount];
            regionSizes = new short[regionCount];
            regionActors = new short[regionCount][];
            regionData = new byte[regionCount][][];
            for (int r = 0; r < regionCount; r++) {
                // Per region: a short length, a byte entry count, then per entry a short actor id,
                // a short byte length and those bytes.
                regionLengths[r] = in.readShort();
                int n = in.readByte();
                regionSizes[r] = (short) n;
                regionActors[r] = new short[n];
                regionData[r] = new byte[n][];
                for (int i = 0; i < n; i++) {
                    regionActors[r][i] = in.readShort();
                    regionData[r][i] = new byte[in.readShort()];
                    in.readFully(regionData[r][i]);
                }
            }
        } catch (IOException e) {
            System.out.println("a" + mapId + ".bin: " + e);
            // With the counts at 0, the actorSlot and actorMasks arrays built below are empty. The
            // region arrays may still hold a part read before the error.
            actorCount = 0;
            actorData = new short[0];
            actorOffsets = new int[0];
            regionCount = 0;
        } finally {
            close(in);
        }
        // Runs after the try block, so it also runs after a failed read; -1 marks every actor as
        // not yet spawned.
        GameCanvas.actorSlot = new short[actorCount];
        for (int i = 0; i < actorCount; i++) {
            GameCanvas.actorSlot[i] = -1;
        }
        // New arrays start at 0, so no mask bits carry over from the previous map.
        GameCanvas.actorMasks = new long[actorCount];
    }
}
