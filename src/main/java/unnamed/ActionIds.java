package unnamed;

/**
 * Animation ids (0..31 in the player's sheets) used by each player state: row = state,
 * column = the variant the state code picks.
 */
public interface ActionIds {
    int[][] actionIds = {
        {0},
        {0},
        {1, 2},
        {3, 4, 5, 6, 7, 8, 9, 10, 11},
        {12},
        {13},
        {14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25},
        {0},
        {0},
        {26, 27, 28, 29},
        {30, 31},
        {0},
        {0},
        {0},
        {0},
        {26},
        {0},
        {0},
        {0},
        {3, 4, 5, 6, 7, 8, 9}
    };
}
