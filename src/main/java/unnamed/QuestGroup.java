package unnamed;

/**
 * The quests one quest board offers. questIds holds count entries, padded with two more so the
 * three-row list can read past the end.
 */
public class QuestGroup {
    public static QuestGroup[] groups = new QuestGroup[0];

    public int count;
    public short[] questIds;
}
