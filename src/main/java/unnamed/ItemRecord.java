package unnamed;

/**
 * One quest. status: 0 new, 1 accepted, 99 done but not handed in, 100 completed. type 0 is the
 * main quest. Short.MIN_VALUE marks an empty reward part.
 */
public class ItemRecord {
    public static ItemRecord[] all = new ItemRecord[0];

    public int status;
    public int type;
    public String title;
    public String description;
    public String acceptText;
    public String finishText;
    public short rewardType1;
    public int rewardValue1;
    public short rewardType2;
    public int rewardValue2;
    public short itemId;
    public int itemCount;
    public short equipId;
    public int equipCount;
}
