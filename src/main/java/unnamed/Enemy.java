/*
 * Drives several sprite kinds as per-call state machines. update() returns early when the base
 * update fails or frozen is set, and otherwise records airborne and wallAhead first. Eight of the
 * ten scripts open with a block, guarded by flag 1074266112, that clears the flag and reads level
 * and tuning values through getParam. Later calls switch on currentState, wait for animation flag
 * 4, count elapsed against timers and compare DrawUtil.random picks with percent thresholds to
 * choose the next state and animation. Mode 3 splits this into handleHit, dispatchMode, per-state
 * methods and decideNext, and the spawner scripts act on pending flags a call later.
 */
package unnamed;

/**
 * Enemy runs several behaviour scripts from one class, and update() picks one per call from
 * ItemTable.classIds[typeId]. Positions and velocities are fixed-point with 8 fractional bits:
 * posX 40960 is pixel 160, and pixel / 16 gives the tile column, here 10.
 */
public final class Enemy extends Sprite {

    /**
     * This is static, so setting it stops update() behaviour for every Enemy at once, not only the
     * one that set it. This class only ever sets it to true (runEffect event 5), so something
     * outside must clear it before any Enemy acts again.
     */
    public static boolean frozen;
    /**
     * chanceAttackOne to chanceSpecial are cumulative limits for chooseAttack. One roll is checked
     * against them in declaration order, chanceRally aside, and the first limit at or above the
     * roll wins. Each limit must therefore be greater than the one before it, or its outcome can
     * never be reached. With 20, 40 and 50 for the three attacks, a roll of 35 picks the second
     * attack. Modes 1 and 2 reuse chanceIdle, chanceRetreat and chanceSpecial the same way, in
     * that order, but with strict < comparisons.
     */
    private short chanceAttackOne;
    private short chanceAttackTwo;
    private short chanceAttackThree;
    private short chanceGuard;
    private short chanceRetreat;
    private short chanceJump;
    private short chanceIdle;
    private short chanceSpecial;
    /**
     * chanceRally and rallyChance are separate percents, both read by updateGuarded. rallyChance,
     * together with rallyHealth, leads to state 11, and chanceRally leads to state 8.
     */
    private short chanceRally;
    /**
     * Starts at 40 and is replaced from params by the mode 1, 2 and 3 setup blocks. It is the
     * percent behind the random turnAround calls in those modes.
     */
    private short aggression = 40;
    private short rallyChance;
    /**
     * rallyHealth is an absolute health value compared with stats[0]. It is not a percent of
     * stats[1], as hpHigh to hpLow are.
     */
    private short rallyHealth;
    /**
     * The percent tested by rollSpecial. A success sends a guard straight into state 3.
     */
    private short specialAttackChance;
    /**
     * waitTime, waitAttackTime, approachTime and chaseTime are counted in calls for mode-3 states
     * 1, 9, 2 and 0 (updateWait, updateRecover, updateEngage and updateApproach). recoverTime is
     * compared by updateDelay in state 8. Modes 1 and 2 use approachTime for state 2 and chaseTime
     * for state 0.
     */
    private short waitTime;
    private short waitAttackTime;
    private short approachTime;
    private short chaseTime;
    private short recoverTime;
    /**
     * Decides how a death in mode 1 or 2 ends. Zero removes the sprite; any other value revives it
     * at savedX, savedY with full health in state 12.
     */
    private short retreatFlag;
    /**
     * lastAttack is 0, 1 or 2 and selects stateTable[3][lastAttack] when state 3 is entered.
     * comboStep holds the matching comboOne to comboThree and counts in 25 percent steps inside
     * roll(comboStep, true), so comboStep 2 gives a 50 percent roll.
     */
    private short lastAttack;
    private short comboStep;
    private short comboOne;
    private short comboTwo;
    private short comboThree;
    /**
     * rangeNear and rangeFar are plain percents. rangeNear gates turning toward the hero in
     * decideNext and updateApproach, and both gate the choice of state 9 in decideNext.
     */
    private short rangeNear;
    private short rangeFar;

    // animation ids used by each behaviour state
    public static final int[][] stateTable = {
        {4, 5},
        {6},
        {7},
        {8, 9, 10},
        {21, 23},
        {0, 1, 2, 18, 20},
        {},
        {14},
        {19},
        {6},
        {-1},
        {},
        {24},
        {25}
    };

    /**
     * currentBox is refilled from getBounds(1, ...) in mode 1 states 0 and 2. startBox is filled
     * once, by copyActorBounds during mode 1 setup. isSameSide compares the two.
     */
    public short[] currentBox = new short[4];
    public short[] startBox = new short[4];
    /**
     * Counts the calls that state 12 skips before it reacts. Setup sets it to 0, and revivals set
     * it to 200 in mode 1 and 100 in mode 2.
     */
    private short stunTimer;
    /**
     * savedX and savedY hold the position taken at setup. Modes 1 and 2 revive there, and mode 1
     * state 2 turns back when it moves away from savedX. updateSpawner raises a teleported posY to
     * savedY when it comes out smaller.
     */
    private int savedX;
    private int savedY;
    /**
     * These are static scratch values shared by all instances. dispatchMode and updateDying
     * recompute both right before reading them, so no value carries over between sprites.
     */
    private static int tileX;
    private static int tileY;
    /**
     * Lets rollSpecial roll once. updateGuarded sets it again when anim flag 4 is raised during a
     * guard.
     */
    private boolean firstFrame = true;
    /**
     * Stays 0 and is only passed to setState by the turret setup.
     */
    private int startState = 0;
    /**
     * hpHigh, hpMid and hpLow are percents of stats[1] that split health into bands for state 1 of
     * updateSpawner. With stats[1] 500 and hpHigh 70, the top band starts at 70 * 500 / 100 = 350.
     */
    private int hpHigh;
    private int hpMid;
    private int hpLow;
    /**
     * Object ids that updateSpawnerMinions passes to GameCanvas.getActor when it places its four
     * minions.
     */
    private int spawnIdOne;
    private int spawnIdTwo;
    private int spawnIdThree;
    private int spawnIdFour;
    /**
     * Pending flags: a state sets one, and a later call acts on it near its top, ahead of the
     * cooldown check and the state switch, then clears it.
     */
    private boolean spawnPending = false;
    private boolean projectilePending = false;
    private boolean minionPending = false;
    /**
     * Hold the actors placed by the last minion spawn. Each one is cleared to null once it is
     * found with zero health.
     */
    private Sprite minionOne = null;
    private Sprite minionTwo = null;
    private Sprite minionThree = null;
    private Sprite minionFour = null;
    /**
     * Static, so it is one counter shared by every Enemy. It holds the minion spawner in state 3
     * for up to 100 calls after a spawn.
     */
    private static int minionTimer = 0;
    /**
     * Flipped each time state 5 or state 6 of updateSpawnerMinions finishes.
     */
    private boolean toggle = false;
    /**
     * In updateSpawner it makes the state-2 teleport and the state-7 spawn request happen once,
     * until state 1 clears it again. In updateSpawnerMinions it ends the lock of posY onto
     * Camera.y.
     */
    private boolean attackStarted = false;
    /**
     * Calls left before the spawner's state switch runs again. While it is above zero, the spawner
     * returns right after its pre-switch work.
     */
    private int cooldown;

    public final void resetState() {
        // Only sprites with trait 8 return to their origin, run reset() and get bits 0x1000001
        // ORed into flags. The stats wipe below applies to every Enemy.
        if (hasTrait(8)) {
            restoreOrigin();
            reset();
            flags |= 0x1000001;
        }
        // Every stat slot, health included, is zeroed here before super.resetState() runs.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        // The base reset runs after the local wipe, so any stats it writes are kept.
        super.resetState();
    }

    /**
     * Forwards to the base and always reports false, whereas setState(int, boolean) returns true.
     */
    public final boolean setState(int state) {
        super.setState(state);
        return false;
    }

    public final boolean update() {
        // The base update runs before the frozen check, so a frozen Enemy still gets the base work
        // each call; only its script is skipped.
        if (!super.update()) {
            return false;
        }
        if (frozen) {
            return false;
        }
        // Both values come from this call's ground and wall results before the script runs, so
        // isBlocked, isClearAhead and checkDirection read current data. wallAhead uses
        // blockedRight when facing is positive and blockedLeft otherwise.
        airborne = !onGround;
        wallAhead = getFacing() > 0 ? blockedRight : blockedLeft;
        // Class ids without a case run no script, yet update() still returns true.
        switch (ItemTable.classIds[typeId]) {
            case 98:
                updateMode2();
                break;
            case 100:
                updateMode3();
                break;
            case 101:
                updateChaser();
                break;
            case 801:
                updateSpawnerMinions();
                break;
            case 802:
                updateSpawner();
                break;
            case 999:
                updateTurret();
                break;
            case 2002:
                updateHazard();
                break;
            case 2004:
                updateShot();
                break;
            case 2007:
                updateFollower();
                break;
            case 2012:
                updateMode1();
                break;
            default:
                break;
        }
        actPending = false;
        return true;
    }

    public final void updateShot() {
        // Moves up one whole pixel each call and drops the fraction: posY 41000 is pixel 160,
        // which becomes 159, so posY ends as 40704.
        posY = (posY >> 8) - 1 << 8;
        // messageActive guards the message, so only the first qualifying contact sets it and
        // restarts messageTicks.
        if (visibleTo(GameCanvas.player) && onScreen() && !PlayerSprite.messageActive && GameCanvas.player.takeDamage(50)) {
            PlayerSprite.messageActive = true;
            PlayerSprite.messageTicks = 0;
        }
        // The shot ends when its animation ends, whether it hit or not.
        if (anim.hasFlag(4)) {
            remove(false);
        }
    }

    public final void updateHazard() {
        // Action 0 only restarts itself when its animation ends. Action 1 deals damage on each
        // call the hero is in range and on screen, and restarts animation 1 when it ends.
        if (action == 0) {
            if (anim.hasFlag(4)) {
                setAction(0);
                return;
            }
        } else if (action == 1) {
            // getParam(16399) is the damage passed to hero.takeDamage on each call here; on success the
            // hero is forced into state 0.
            if (visibleTo(GameCanvas.player) && onScreen() && GameCanvas.player.takeDamage(getParam(16399))) {
                GameCanvas.player.setAction(0);
            }
            if (anim.hasFlag(4)) {
                setAction(1);
            }
        }
    }

    /**
     * Makes one roll and returns a state code. It returns 3 for an attack, after setting
     * lastAttack and comboStep, and 1, 2, 9, 0 or 6 for the later limits. It returns -1 when the
     * roll is above chanceSpecial. With limits 10, 20, 30, 45, 60, 70, 85 and 95, a roll of 50
     * first fits chanceRetreat at 60 and returns 2.
     */
    private int chooseAttack() {
        int roll = DrawUtil.random(0, 100);
        if (isAtMost(roll, chanceAttackOne)) {
            lastAttack = 0;
            setComboTarget(lastAttack);
            return 3;
        }
        if (isAtMost(roll, chanceAttackTwo)) {
            lastAttack = 1;
            setComboTarget(lastAttack);
            return 3;
        }
        if (isAtMost(roll, chanceAttackThree)) {
            lastAttack = 2;
            setComboTarget(lastAttack);
            return 3;
        }
        if (isAtMost(roll, chanceGuard)) {
            return 1;
        }
        if (isAtMost(roll, chanceRetreat)) {
            return 2;
        }
        if (isAtMost(roll, chanceJump)) {
            return 9;
        }
        if (isAtMost(roll, chanceIdle)) {
            return 0;
        }
        if (isAtMost(roll, chanceSpecial)) {
            return 6;
        }
        return -1;
    }

    /**
     * super.setState runs first, and the animation switch reads currentState afterwards, so the
     * switch sees whatever state the base call leaves. States 5, 6 and 11 have no case here. Rows
     * 6 and 11 of stateTable are empty, so reading [0] from them would throw.
     */
    public final boolean setState(int state, boolean applyAnim) {
        super.setState(state);
        if (applyAnim) {
            switch (currentState) {
                case 0: {
                    setAction(stateTable[0][0]);
                    break;
                }
                case 1: {
                    setAction(stateTable[1][0]);
                    break;
                }
                case 2: {
                    setAction(stateTable[2][0]);
                    break;
                }
                case 3: {
                    // State 3 takes its animation from lastAttack through setAttackAction, so
                    // chooseAttack has to have run first. A lastAttack outside 0 to 2 leaves the
                    // animation as it is.
                    setAttackAction(lastAttack);
                    break;
                }
                case 4: {
                    setAction(stateTable[4][0]);
                    break;
                }
                case 7: {
                    setAction(stateTable[7][0]);
                    break;
                }
                case 8: {
                    setAction(stateTable[8][0]);
                    break;
                }
                case 9: {
                    setAction(stateTable[9][0]);
                    // Entering state 9 also reverses vx, so the sprite moves the opposite way from
                    // before.
                    vx = -vx;
                    break;
                }
                case 10: {
                    setAction(stateTable[10][0]);
                    break;
                }
                case 12: {
                    setAction(stateTable[12][0]);
                    break;
                }
                case 13: {
                    setAction(stateTable[13][0]);
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Picks the next mode-3 state from chooseAttack and enters it with its animation. Cases 2, 3
     * and 9 call decideNext again when their extra rolls fail, so one call can roll several times
     * before something settles. A -1 pick, or a combo whose second pick is not an attack, leaves
     * the state unchanged. While the action is stateTable[12][0] (24), it only forces state 12 and
     * makes no roll.
     */
    private void decideNext() {
        if (action == stateTable[12][0]) {
            currentState = 12;
            return;
        }
        switch (chooseAttack()) {
            case 0: {
                // This case and the ones below turn toward the hero only when the rangeNear roll
                // passes. A hero at the same x counts as faced, see isFacing.
                if (!isFacing(GameCanvas.player) && roll(rangeNear, false)) {
                    turnAround();
                }
                setState(0, true);
                return;
            }
            case 1: {
                if (!isFacing(GameCanvas.player) && roll(rangeNear, false)) {
                    turnAround();
                }
                // A guard pick becomes state 9 when rangeFar passes, and state 1 otherwise.
                if (roll(rangeFar, false)) {
                    setState(9, true);
                    return;
                }
                setState(1, true);
                return;
            }
            case 2: {
                if (!isFacing(GameCanvas.player) && roll(rangeNear, false)) {
                    turnAround();
                }
                // A retreat tries state 9 on rangeFar, then state 2 on rangeNear, then turns and
                // guards on aggression. If all three fail, the choice starts over with a new pick.
                if (roll(rangeFar, false)) {
                    setState(9, true);
                    return;
                }
                if (roll(rangeNear, false)) {
                    setState(2, true);
                    return;
                }
                if (rollChance(aggression)) {
                    turnAround();
                    setState(1, true);
                    return;
                }
                decideNext();
                return;
            }
            case 3: {
                // comboStep was set by the first pick, so with comboTwo 3 a second-attack pick
                // continues 75 percent of the time. On success, a second chooseAttack must also
                // return 3, and it may change lastAttack; any other second pick leaves the state
                // as it was. On failure, the whole choice is made again.
                if (roll(comboStep, true)) {
                    if (chooseAttack() == 3) {
                        setState(3, true);
                        return;
                    }
                    break;
                }
                decideNext();
                return;
            }
            case 6: {
                // setState has no case for 6, so the special runs only the base setState, with no
                // animation chosen here.
                setState(6, true);
                break;
            }
            case 9: {
                // A jump pick takes state 9 on rangeNear, otherwise turns and guards on
                // aggression, and otherwise picks again.
                if (roll(rangeNear, false)) {
                    setState(9, true);
                    return;
                }
                if (rollChance(aggression)) {
                    turnAround();
                    setState(1, true);
                    return;
                }
                decideNext();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Maps a level to stats[35]. Levels 2 and 3 both give 2, levels 11 and 100 both give 100,
     * level 8 gives 8 and level 9 gives 10. Any level outside 1 to 11 and 100 leaves stats[35]
     * unchanged.
     */
    private void setRange(int level) {
        switch (level) {
            case 1: {
                stats[35] = 1;
                break;
            }
            case 2: {
                stats[35] = 2;
                break;
            }
            case 3: {
                stats[35] = 2;
                break;
            }
            case 4: {
                stats[35] = 3;
                break;
            }
            case 5: {
                stats[35] = 4;
                break;
            }
            case 6: {
                stats[35] = 5;
                break;
            }
            case 7: {
                stats[35] = 6;
                break;
            }
            case 8: {
                stats[35] = 8;
                break;
            }
            case 9: {
                stats[35] = 10;
                break;
            }
            case 10: {
                stats[35] = 20;
                break;
            }
            case 11: {
                stats[35] = 100;
                break;
            }
            case 100: {
                stats[35] = 100;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads only indexes 0 and 2. It is true when both of those edges of currentBox lie at or
     * before the matching edges of startBox, or both lie at or beyond them, so equal boxes count.
     * With startBox 100 to 140, a current box of 90 to 130 gives true, and one of 105 to 135,
     * inside it, gives false.
     */
    public final boolean isSameSide() {
        return currentBox[0] <= startBox[0] && currentBox[2] <= startBox[2] || currentBox[0] >= startBox[0] && currentBox[2] >= startBox[2];
    }

    public final void updateMode1() {
        // Setup feeds the level from param 16399 to setLevel, setRange and loadStats, then reads
        // the tuning values and startBox. The state starts at 12 when the placed animation is 5,
        // and at 0 otherwise. The return means no movement or damage happens on the setup call.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            short level = getParam(16399);
            setLevel(level);
            setRange(level);
            loadStats(level);
            chanceSpecial = getParam(16410);
            chanceRetreat = getParam(16409);
            chanceIdle = getParam(16408);
            aggression = getParam(16412);
            approachTime = getParam(16407);
            chaseTime = getParam(16406);
            delay = getParam(16413);
            retreatFlag = getParam(16411);
            GameCanvas.copyActorBounds(objectId, startBox);
            stunTimer = 0;
            savedX = posX;
            savedY = posY;
            if (action == 5) {
                currentState = 12;
            } else {
                currentState = 0;
            }
            return;
        }
        // A hit turns the sprite to the hero, enters state 5 without an animation change and
        // restarts animation 0. Clearing animation flag 4 keeps the state-5 branch below from
        // ending the reaction on this same call.
        if (hasFlag(1074790400)) {
            clearFlag(1074790400);
            anim.clearFlag(4);
            anim.setFlag(8);
            if (!isFacing(GameCanvas.player)) {
                turnAround();
            }
            setState(5, false);
            setAction(0);
        }
        // Contact damage is skipped in animations 0, 4 and 5, while hero.stats[37] is non-zero, or
        // while PlayerSprite.flashing is set. That flag is shared, so one enemy landing a hit
        // blocks this check for every enemy until it is cleared.
        if (action != 0 && action != 4 && action != 5 && GameCanvas.player.stats[37] == 0 && !PlayerSprite.flashing
                && touches(GameCanvas.player) && GameCanvas.player.takeDamage(stats[4])) {
            GameCanvas.player.setAction(0);
            PlayerSprite.flashing = true;
        }
        getBounds(1, hitBox);
        // A body-box bottom of at least map.height - 1, or below 1, starts death: state 4 with
        // animation 4.
        if ((hitBox[3] >= TileMap.map.height - 1 || hitBox[3] < 1) && currentState != 4) {
            setState(4, false);
            setAction(4);
        }
        // column and row are the tile cell of the position point. Within 4 columns of the left
        // edge, vx becomes 2560 (10 pixels in 8-bit fixed point); within 4 columns of maxCol, it
        // becomes -2560. The right-hand test runs second, so it wins when both hold.
        int column = (posX >> 8) / TileMap.TILE;
        int row = (posY >> 8) / TileMap.TILE;
        if (column - 4 < 0) {
            vx = 2560;
        }
        if (column + 4 > LevelInfo.maxCol) {
            vx = -2560;
        }
        setFlag(1077936128);
        getBounds(1, hitBox);
        // lookAhead is vx times tickLength(), and the box edges then shift by lookAhead times
        // tickLength() again, shifted down 8 bits. For example, vx 256 at rate 2 gives lookAhead
        // 512 and a shift of 4 pixels.
        lookAhead = scaleOf(vx);
        if (lookAhead != 0) {
            hitBox[0] += scaleOf(lookAhead) >> 8;
            hitBox[2] += scaleOf(lookAhead) >> 8;
        }
        // Velocity is applied before the state switch, so the states below see this call's new
        // position.
        applyVelocity();
        switch (currentState) {
            case 0: {
                elapsed += tickLength();
                getBounds(1, currentBox);
                // The sprite moves to state 2 with animation 3 as soon as isSameSide holds, before
                // the chaseTime timer is checked.
                if (isSameSide()) {
                    setState(2, false);
                    setAction(3);
                    return;
                }
                // elapsed grows by tickLength() each call and is compared with chaseTime * tickLength(). With
                // a steady rate, chaseTime therefore counts calls: chaseTime 20 at rate 3 fires
                // when elapsed reaches 60, on the 20th call.
                if (elapsed >= chaseTime * tickLength()) {
                    // A pick at or above chanceSpecial changes nothing, but the return still skips
                    // the rest of the call.
                    int pick = DrawUtil.random(0, 99);
                    if (pick < chanceIdle) {
                        setState(0, false);
                        setAction(1);
                    } else if (pick < chanceRetreat) {
                        setState(2, false);
                        setAction(2);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    } else if (pick < chanceSpecial) {
                        setState(2, false);
                        setAction(3);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    }
                    return;
                }
                break;
            }
            case 2: {
                elapsed += tickLength();
                getBounds(1, currentBox);
                if (isSameSide()) {
                    if (action != 2) {
                        setAction(2);
                    }
                    // While isSameSide holds, the sprite walks with animation 2 and turns when it
                    // is past savedX and still moving away. posX 41216 with savedX 40960 and vx
                    // 256 turns it around.
                    if (posX > savedX && vx > 0) {
                        turnAround();
                        return;
                    }
                    if (posX < savedX && vx < 0) {
                        turnAround();
                        return;
                    }
                    break;
                }
                // Here a low pick only switches to animation 1 and keeps state 2, unlike state 0.
                if (elapsed >= approachTime * tickLength()) {
                    int pick = DrawUtil.random(0, 99);
                    if (pick < chanceIdle) {
                        setAction(1);
                    } else if (pick < chanceRetreat) {
                        setState(2, false);
                        setAction(2);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    } else if (pick < chanceSpecial) {
                        setState(2, false);
                        setAction(3);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    }
                    return;
                }
                break;
            }
            case 4: {
                // Death plays in two steps. When animation 4 ends, animation 5 starts and flag
                // 1075838976 is set. When animation 5 ends, retreatFlag chooses between removal
                // and revival.
                if (anim != null && anim.hasFlag(4)) {
                    if (action == 4) {
                        setAction(5);
                        setFlag(1075838976);
                        return;
                    }
                    if (retreatFlag == 0) {
                        remove(false);
                        return;
                    }
                    // Revival gives 200 calls in state 12 with animation 5, clears flag
                    // -2147483640, restores health to stats[1] and puts the sprite back at its
                    // setup point.
                    stunTimer = 200;
                    setState(12, false);
                    setAction(5);
                    clearFlag(-2147483640);
                    stats[0] = stats[1];
                    posX = savedX;
                    posY = savedY;
                    return;
                }
                break;
            }
            case 5: {
                // When the hit animation ends, a tile of code 13 at the sprite's cell, or zero
                // health, leads to death. Otherwise the sprite walks again in state 0 with
                // animation 1.
                if (anim.hasFlag(4)) {
                    if (TileMap.map.tileAt(column, row) == 13) {
                        if (currentState != 4) {
                            setState(4, false);
                            setAction(4);
                            return;
                        }
                        break;
                    }
                    if (stats[0] <= 0) {
                        setState(4, false);
                        setAction(4);
                        return;
                    }
                    setState(0, false);
                    setAction(1);
                    return;
                }
                break;
            }
            case 12: {
                // State 12 waits out stunTimer, then returns to state 0 on animation flag
                // -2147483646. It moves to state 13 with animation 6 when animation 5 ends while
                // touching the hero's box, or when flag -2147483644 is set. Flag -2147483640 is
                // set on each call that gets past the timer.
                if (stunTimer > 0) {
                    stunTimer--;
                    return;
                }
                waiting = false;
                if (anim.hasFlag(-2147483646)) {
                    setState(0, false);
                    setAction(1);
                }
                if (anim != null && anim.hasFlag(4)) {
                    GameCanvas.player.getBounds(1, hitBox);
                    GameCanvas.copyActorBounds(objectId, targetBox);
                    if (action == 5 && DrawUtil.intersects(hitBox, targetBox) || hasFlag(-2147483644)) {
                        setState(13, false);
                        setAction(6);
                    }
                }
                setFlag(-2147483640);
                return;
            }
            case 13: {
                // State 13 goes back to walking when its animation ends.
                if (anim != null && anim.hasFlag(4)) {
                    setState(0, false);
                    setAction(1);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void updateMode2() {
        // Setup works like mode 1 but calls reset() first and reads each value after the level
        // from a param id one higher than mode 1 uses. It starts in state 12 when the placed
        // animation is 14, and it does not capture startBox.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            reset();
            short level = getParam(16399);
            setLevel(level);
            setRange(level);
            loadStats(level);
            chanceRetreat = getParam(16410);
            chanceIdle = getParam(16409);
            chanceSpecial = getParam(16411);
            aggression = getParam(16413);
            approachTime = getParam(16408);
            chaseTime = getParam(16407);
            delay = getParam(16414);
            retreatFlag = getParam(16412);
            stunTimer = 0;
            savedX = posX;
            savedY = posY;
            if (action == 14) {
                currentState = 12;
            } else {
                currentState = 0;
            }
            return;
        }
        // Unless flag -2147483520 is set, a wall ahead turns the sprite before anything else
        // happens this call.
        if (!hasFlag(-2147483520)) {
            checkDirection();
        }
        // The hit reaction uses setState(5), which chooses no animation and leaves the current one
        // running. A hit during a jump therefore keeps the jump animation, and case 5 reads it
        // when the reaction ends.
        if (hasFlag(1074790400)) {
            if (!isFacing(GameCanvas.player)) {
                turnAround();
            }
            clearFlag(1074790400);
            anim.clearFlag(4);
            anim.setFlag(8);
            setState(5);
        }
        // Contact damage is skipped in animations 0 to 3, 13 and 14, and under the same hero
        // stats[37] and flashing conditions as mode 1.
        if (action != 0 && action != 1 && action != 2 && action != 3 && action != 13 && action != 14
                && GameCanvas.player.stats[37] == 0 && !PlayerSprite.flashing && touches(GameCanvas.player)
                && GameCanvas.player.takeDamage(stats[4])) {
            GameCanvas.player.setAction(0);
            PlayerSprite.flashing = true;
        }
        // Unlike mode 1, zero health starts death at once instead of waiting for the hit animation
        // to end.
        if (stats[0] <= 0 && currentState != 4) {
            setState(4, false);
            setAction(13);
        }
        getBounds(1, hitBox);
        if ((hitBox[3] >= TileMap.map.height - 1 || hitBox[3] < 1) && currentState != 4) {
            setState(4, false);
            setAction(13);
        }
        int column = (posX >> 8) / TileMap.TILE;
        // row is taken one pixel below posY, so a foot exactly on a tile border reads the tile
        // underneath: pixel 159 gives (159 + 1) / 16 = 10 instead of 9.
        int row = ((posY >> 8) + 1) / TileMap.TILE;
        // Tile code 13 at row or row + 1, checked only while row < maxRow, or at row - 1, starts
        // death with animation 13.
        if ((row < LevelInfo.maxRow && (TileMap.map.tileAt(column, row) == 13 || TileMap.map.tileAt(column, row + 1) == 13)
                || TileMap.map.tileAt(column, row - 1) == 13) && currentState != 4) {
            setState(4, false);
            setAction(13);
        }
        // grounded is true when the sprite's own tile is code 10 or 17, or when any side
        // neighbour, level or one row down, is 12, 8 or 9. Otherwise a sprite not already in state
        // 6 or 4 starts falling with vy 2560.
        boolean grounded = false;
        if (TileMap.map.tileAt(column, row) != 10 && TileMap.map.tileAt(column, row) != 17) {
            if (TileMap.map.tileAt(column + 1, row + 1) != 12 && TileMap.map.tileAt(column + 1, row + 1) != 8
                    && TileMap.map.tileAt(column + 1, row + 1) != 9 && TileMap.map.tileAt(column - 1, row + 1) != 12
                    && TileMap.map.tileAt(column - 1, row + 1) != 8 && TileMap.map.tileAt(column - 1, row + 1) != 9
                    && TileMap.map.tileAt(column + 1, row) != 12 && TileMap.map.tileAt(column + 1, row) != 8
                    && TileMap.map.tileAt(column + 1, row) != 9 && TileMap.map.tileAt(column - 1, row) != 12
                    && TileMap.map.tileAt(column - 1, row) != 8 && TileMap.map.tileAt(column - 1, row) != 9) {
                if (currentState != 6 && currentState != 4) {
                    vy = 2560;
                    setState(6, false);
                    setAction(8);
                }
            } else {
                grounded = true;
            }
        } else {
            grounded = true;
        }
        // Near the map edges vx becomes 10 or -10, which is 10/256 of a pixel in 8-bit fixed
        // point; mode 1 uses 2560 here.
        if (column - 4 < 0) {
            vx = 10;
        }
        if (column + 4 > LevelInfo.maxCol) {
            vx = -10;
        }
        switch (currentState) {
            case 0: {
                // Uses the same timer as mode 1 state 0, but the third choice is a jump: state 6
                // with animation 7.
                elapsed += tickLength();
                if (elapsed >= chaseTime * tickLength()) {
                    int pick = DrawUtil.random(0, 99);
                    if (pick < chanceIdle) {
                        setState(0, false);
                        setAction(4);
                    } else if (pick < chanceRetreat) {
                        setState(2, false);
                        setAction(5);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    } else if (pick < chanceSpecial) {
                        setState(6, false);
                        setAction(7);
                    }
                    return;
                }
                break;
            }
            case 2: {
                elapsed += tickLength();
                // Turns around when the two tiles on one side hold neither 10 nor 17, and no tile
                // beside the sprite, level or one row down, holds 12 or 8 on either side or 9 on
                // the right. The side checked for 10 and 17 is the right while flag -2147483647 is
                // clear, and the left while it is set.
                if ((hasFlag(-2147483647) || TileMap.map.tileAt(column + 1, row) != 10 && TileMap.map.tileAt(column + 1, row) != 17
                        && TileMap.map.tileAt(column + 2, row) != 10 && TileMap.map.tileAt(column + 2, row) != 17)
                        && (!hasFlag(-2147483647) || TileMap.map.tileAt(column - 1, row) != 10 && TileMap.map.tileAt(column - 1, row) != 17
                        && TileMap.map.tileAt(column - 2, row) != 10 && TileMap.map.tileAt(column - 2, row) != 17)
                        && (TileMap.map.tileAt(column + 1, row + 1) != 12 && TileMap.map.tileAt(column + 1, row + 1) != 8
                        && TileMap.map.tileAt(column + 1, row + 1) != 9 && TileMap.map.tileAt(column - 1, row + 1) != 12
                        && TileMap.map.tileAt(column - 1, row + 1) != 8 && TileMap.map.tileAt(column + 1, row + 1) != 9
                        && TileMap.map.tileAt(column + 1, row) != 12 && TileMap.map.tileAt(column + 1, row) != 8
                        && TileMap.map.tileAt(column + 1, row) != 9 && TileMap.map.tileAt(column - 1, row) != 12
                        && TileMap.map.tileAt(column - 1, row) != 8 && TileMap.map.tileAt(column + 1, row) != 9)) {
                    turnAround();
                }
                // Animation 6 is a pause inside state 2. Nothing else runs until it ends; then the
                // sprite goes to state 0 with animation 4.
                if (action == 6) {
                    if (anim.hasFlag(4)) {
                        setState(0, false);
                        setAction(4);
                    }
                    return;
                }
                // A low pick here only plays animation 6, and the third choice is state 6 with
                // animation 10.
                if (elapsed >= approachTime * tickLength()) {
                    int pick = DrawUtil.random(0, 99);
                    if (pick < chanceIdle) {
                        setAction(6);
                    } else if (pick < chanceRetreat) {
                        setState(2, false);
                        setAction(5);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    } else if (pick < chanceSpecial) {
                        setState(6, false);
                        setAction(10);
                    }
                    return;
                }
                break;
            }
            case 4: {
                // Death waits for the current animation to end. Revival here uses 100 stun calls
                // and animation 14.
                if (anim != null && anim.hasFlag(4)) {
                    if (retreatFlag == 0) {
                        remove(false);
                        return;
                    }
                    stunTimer = 100;
                    setState(12, false);
                    setAction(14);
                    clearFlag(-2147483640);
                    stats[0] = stats[1];
                    posX = savedX;
                    posY = savedY;
                    return;
                }
                break;
            }
            case 5: {
                // The hit flag is cleared again when the reaction ends, and the tile-13 and
                // zero-health checks from the top of the method are repeated.
                if (anim.hasFlag(4)) {
                    clearFlag(1074790400);
                    if ((row < LevelInfo.maxRow && (TileMap.map.tileAt(column, row) == 13 || TileMap.map.tileAt(column, row + 1) == 13)
                            || TileMap.map.tileAt(column, row - 1) == 13) && currentState != 4) {
                        setState(4, false);
                        setAction(13);
                        return;
                    }
                    if (stats[0] <= 0) {
                        setState(4, false);
                        setAction(13);
                        return;
                    }
                    // Ending a hit while in jump animations 7 to 12 goes back to the falling
                    // animation 8 through setState(6).
                    if (action >= 7 && action <= 12) {
                        setState(6);
                        setAction(8);
                        return;
                    }
                    setState(0, false);
                    setAction(4);
                    return;
                }
                break;
            }
            case 6: {
                // With vy at or below zero and tile 10 two rows above, vertical motion is
                // zeroed.
                if (vy <= 0 && TileMap.map.tileAt(column, row - 2) == 10) {
                    vy = 0;
                }
                // Once vy is zero or positive, flag 1077936128 is set on each call.
                if (vy >= 0) {
                    setFlag(1077936128);
                }
                // There are two jump sequences: animation 7 leads to 8 and then 9 once grounded,
                // and animation 10 leads to 11 and then 12. Each step is a separate if, so one
                // call can switch to the next animation and test it at once. A finished jump that
                // is grounded picks the next state with the usual thresholds.
                if (action == 7 && anim.hasFlag(4)) {
                    if (grounded) {
                        int pick = DrawUtil.random(0, 99);
                        if (pick < chanceIdle) {
                            setState(0, false);
                            setAction(4);
                            return;
                        }
                        if (pick < chanceRetreat) {
                            setState(2, false);
                            setAction(5);
                            if (DrawUtil.chance(aggression)) {
                                turnAround();
                                return;
                            }
                        } else if (pick < chanceSpecial) {
                            setState(6, false);
                            setAction(7);
                        }
                        return;
                    }
                    setAction(8);
                }
                // Falling: vx is nudged by 256 (one pixel) away from a side that has a 10/17
                // tile, or failing that a 12/8 tile. The right side is checked first and wins when
                // both sides match.
                if (action == 8) {
                    if (vy >= 0) {
                        anim.clearFlag(8);
                    }
                    if (grounded) {
                        setAction(9);
                    } else if (TileMap.map.tileAt(column + 1, row) != 10 && TileMap.map.tileAt(column + 1, row) != 17) {
                        if (TileMap.map.tileAt(column - 1, row) != 10 && TileMap.map.tileAt(column - 1, row) != 17) {
                            if (TileMap.map.tileAt(column + 1, row) != 12 && TileMap.map.tileAt(column + 1, row) != 8
                                    && TileMap.map.tileAt(column + 1, row) != 9) {
                                if (TileMap.map.tileAt(column - 1, row) == 12 || TileMap.map.tileAt(column - 1, row) == 8
                                        || TileMap.map.tileAt(column + 1, row) == 9) {
                                    vx += 256;
                                }
                            } else {
                                vx -= 256;
                            }
                        } else {
                            vx += 256;
                        }
                    } else {
                        vx -= 256;
                    }
                }
                // Until animation 9 ends, the state-6 case stops here; when it ends, the usual
                // pick chooses the next state.
                if (action == 9) {
                    if (anim.hasFlag(4)) {
                        int pick = DrawUtil.random(0, 99);
                        if (pick < chanceIdle) {
                            setState(0, false);
                            setAction(4);
                        } else if (pick < chanceRetreat) {
                            setState(2, false);
                            setAction(5);
                            if (DrawUtil.chance(aggression)) {
                                turnAround();
                            }
                        } else if (pick < chanceSpecial) {
                            setState(6, false);
                            setAction(7);
                        }
                        return;
                    }
                    break;
                }
                // Animation 10 ends either in a grounded pick or, while still in the air, in a
                // switch to animation 11.
                if (action == 10) {
                    if (anim.hasFlag(4)) {
                        if (grounded) {
                            int pick = DrawUtil.random(0, 99);
                            if (pick < chanceIdle) {
                                setState(0, false);
                                setAction(4);
                                return;
                            }
                            if (pick < chanceRetreat) {
                                setState(2, false);
                                setAction(5);
                                if (DrawUtil.chance(aggression)) {
                                    turnAround();
                                    return;
                                }
                            } else if (pick < chanceSpecial) {
                                setState(6, false);
                                setAction(10);
                            }
                            return;
                        }
                        setAction(11);
                        return;
                    }
                    break;
                }
                if (action == 11) {
                    if (vy >= 0) {
                        anim.clearFlag(8);
                    }
                    if (grounded) {
                        setAction(12);
                        return;
                    }
                    break;
                }
                if (action == 12 && anim.hasFlag(4)) {
                    int pick = DrawUtil.random(0, 99);
                    if (pick < chanceIdle) {
                        setState(0, false);
                        setAction(4);
                    } else if (pick < chanceRetreat) {
                        setState(2, false);
                        setAction(5);
                        if (DrawUtil.chance(aggression)) {
                            turnAround();
                        }
                    } else if (pick < chanceSpecial) {
                        setState(6, false);
                        setAction(10);
                    }
                    return;
                }
                break;
            }
            case 12: {
                // Mode-2 state 12 clears flag -2147483640 first, so the set at the end only holds
                // on calls that get past stunTimer.
                if (hasFlag(-2147483640)) {
                    clearFlag(-2147483640);
                }
                if (stunTimer > 0) {
                    stunTimer--;
                    return;
                }
                waiting = false;
                if (anim.hasFlag(-2147483646)) {
                    setState(0, false);
                    setAction(4);
                }
                if (anim != null && anim.hasFlag(4)) {
                    GameCanvas.player.getBounds(1, hitBox);
                    GameCanvas.copyActorBounds(objectId, targetBox);
                    // Leaves for state 13 with animation 15 when animation 14 ends while touching
                    // the hero, or when flag -2147483644 is set.
                    if (action == 14 && DrawUtil.intersects(hitBox, targetBox) || hasFlag(-2147483644)) {
                        setState(13, false);
                        setAction(15);
                    }
                }
                setFlag(-2147483640);
                return;
            }
            case 13: {
                if (anim != null && anim.hasFlag(4)) {
                    setState(0, false);
                    setAction(4);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void updateMode3() {
        // Setup reads the level and stats[40] and loads the level stats. It then reads 25 tuning
        // values from params 16408 to 16432 and finally calls decideNext to choose the first
        // state.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            reset();
            short level = getParam(16399);
            // stats[40] is set before loadStats, which writes only indexes 0, 1, 4 and 5, so the
            // value is kept.
            stats[40] = getParam(16407);
            setLevel(level);
            setRange(level);
            loadStats(level);
            chanceAttackOne = getParam(16408);
            chanceAttackTwo = getParam(16409);
            chanceAttackThree = getParam(16410);
            chanceGuard = getParam(16411);
            chanceRetreat = getParam(16412);
            chanceJump = getParam(16413);
            chanceIdle = getParam(16414);
            chanceSpecial = getParam(16415);
            behaviorValue = getParam(16416);
            specialAttackChance = getParam(16417);
            chanceRally = getParam(16418);
            rallyChance = getParam(16419);
            aggression = getParam(16420);
            rallyHealth = getParam(16421);
            waitTime = getParam(16422);
            waitAttackTime = getParam(16423);
            approachTime = getParam(16424);
            chaseTime = getParam(16425);
            rangeNear = getParam(16426);
            comboOne = getParam(16427);
            comboTwo = getParam(16428);
            comboThree = getParam(16429);
            rangeFar = getParam(16430);
            extras[0] = getParam(16432);
            extraId = getParam(16431);
            decideNext();
            return;
        }
        // handleHit handles a pending hit before dispatchMode. A fatal hit has therefore already
        // put the sprite in state 4 when the states are dispatched this call.
        handleHit();
        this.dispatchMode();
        // The wall turn comes after the state methods and is skipped while flag -2147483520 is
        // set.
        if (!hasFlag(-2147483520)) {
            checkDirection();
        }
    }

    private void dispatchMode() {
        // Two death checks come first: a box bottom outside the map, and tile code 13 at the
        // position cell. Both use setState(4, true), which starts animation stateTable[4][0] (21).
        // Each state method below then either waits or hands control back to decideNext.
        this.getBounds(1, hitBox);
        if ((hitBox[3] >= TileMap.map.height - 1 || hitBox[3] < 1) && this.currentState != 4) {
            this.setState(4, true);
        }
        // tileY has no one-pixel offset here, unlike updateDying, so only the tile containing
        // posY is checked for code 13.
        tileX = (this.posX >> 8) / TileMap.TILE;
        tileY = (this.posY >> 8) / TileMap.TILE;
        if (tileY < LevelInfo.maxRow && TileMap.map.tileAt(tileX, tileY) == 13 && this.currentState != 4) {
            this.setState(4, true);
        }
        switch (this.currentState) {
            case 0: {
                this.updateApproach();
                return;
            }
            case 1: {
                this.updateWait();
                return;
            }
            case 2: {
                this.updateEngage();
                return;
            }
            case 3: {
                this.updateOpen();
                return;
            }
            case 4: {
                this.updateDying();
                return;
            }
            case 5: {
                this.updateGuarded();
                return;
            }
            case 7: {
                this.updateRest();
                return;
            }
            case 8: {
                this.updateDelay();
                return;
            }
            case 9: {
                this.updateRecover();
                return;
            }
            case 11: {
                this.updateLook();
                return;
            }
            case 12: {
                this.updateStunned();
                return;
            }
            case 13: {
                this.updateWaking();
                break;
            }
            default:
                break;
        }
    }

    private void updateWaking() {
        // When the state-13 animation (25) ends, the attack is dropped and the sprite returns to
        // state 0.
        if (this.anim != null && this.anim.hasFlag(4)) {
            this.cancelAttack();
            this.setState(0, true);
        }
    }

    private void updateStunned() {
        // Animation flag -2147483646 returns the sprite to state 0. When animation 24 ends while
        // the hero's box overlaps this actor's bounds, state 13 (animation 25) follows.
        if (this.anim.hasFlag(-2147483646)) {
            this.setState(0, true);
        }
        if (this.anim != null && this.anim.hasFlag(4)) {
            GameCanvas.player.getBounds(1, hitBox);
            GameCanvas.copyActorBounds(this.objectId, targetBox);
            if (this.action == 24 && DrawUtil.intersects(hitBox, targetBox)) {
                this.setState(13, true);
            }
        }
    }

    private void updateDying() {
        tileX = (posX >> 8) / TileMap.TILE;
        tileY = ((posY >> 8) + 1) / TileMap.TILE;
        // When tile code 0 fills both cells below, the sprite falls at half of accelY per call,
        // moved directly through vy.
        if (tileY < LevelInfo.maxRow && TileMap.map.tileAt(tileX, tileY) == 0 && TileMap.map.tileAt(tileX, tileY + 1) == 0) {
            vy += accelY >> 1;
            posY += vy;
        }
        // When death animation 21 ends, animation 23 follows with flag 1075838976 set and the kill
        // counter stepped. When param 16433 is positive, Settings.enabled is also turned off. The
        // end of any other animation, such as 23, removes the sprite.
        if (this.anim != null && this.anim.hasFlag(4)) {
            if (this.action == Enemy.stateTable[4][0]) {
                this.setAction(Enemy.stateTable[4][1]);
                this.setFlag(1075838976);
                if (this.extraId > 0) {
                    SaveSlots.counts[this.extraId]++;
                }
                if (this.getParam(16433) > 0) {
                    Settings.enabled = false;
                    return;
                }
            } else {
                this.remove(false);
            }
        }
    }

    /**
     * Mode-3 timers add tickLength() per call and compare against time * tickLength(), so each time value
     * counts calls whatever the rate is.
     */
    private void updateApproach() {
        this.elapsed += this.tickLength();
        // The hero is faced only when the rangeNear roll passes, and that roll is retried on each
        // call.
        if (!this.isFacing(GameCanvas.player) && this.roll(this.rangeNear, false)) {
            this.turnAround();
        }
        if (this.elapsed >= this.chaseTime * this.tickLength()) {
            this.decideNext();
        }
    }

    private void updateWait() {
        this.elapsed += this.tickLength();
        // The sprite turns on every call that isBlocked holds; see isBlocked for the rule.
        if (this.isBlocked()) {
            this.turnAround();
        }
        if (this.elapsed >= this.waitTime * this.tickLength()) {
            this.decideNext();
        }
    }

    private void updateEngage() {
        this.elapsed += this.tickLength();
        // Works the same as updateWait, but the timer is approachTime.
        if (this.isBlocked()) {
            this.turnAround();
        }
        if (this.elapsed >= this.approachTime * this.tickLength()) {
            this.decideNext();
        }
    }

    private void updateRecover() {
        this.elapsed += this.tickLength();
        // Besides the timer, this state ends early when isClearAhead reports true.
        if (this.elapsed >= this.waitAttackTime * this.tickLength() || this.isClearAhead()) {
            this.decideNext();
        }
    }

    /**
     * On event 11 from frameEvent, a shot is fired when param 16434 is zero or more and the sprite
     * is on screen. Any call without that event cancels the attack.
     */
    private void updateOpen() {
        // decideNext runs when the animation ends, and the frame event is still read afterwards in
        // the same call.
        if (this.anim.hasFlag(4)) {
            this.decideNext();
        }
        int event = this.frameEvent();
        if (this.getParam(16434) >= 0 && event == 11) {
            if (this.onScreen()) {
                this.getBounds(2, hitBox);
                // The shot starts at the top-left corner of box 2, in fixed point, and is flipped
                // when facing is -1.
                Sprite shot = Sprite.spawn(this.getParam(16434), hitBox[0] << 8, hitBox[1] << 8, this.getFacing() == -1);
                if (shot != null) {
                    // The shot inherits every stat, damage included, with stats[0] and stats[6]
                    // zeroed. System.arraycopy throws when shot.stats is shorter than this.stats.
                    System.arraycopy(this.stats, 0, shot.stats, 0, this.stats.length);
                    shot.stats[0] = shot.stats[6] = 0;
                }
                return;
            }
        } else {
            this.cancelAttack();
        }
    }

    private void updateGuarded() {
        // While the action is one of the first two guard animations and rollSpecial passes, the
        // guard becomes state 3 with the last chosen attack. Otherwise, each animation end re-arms
        // firstFrame and moves the sequence on: the first two animations return to state 0,
        // animation 2 leads to 20, 20 leads to 18, and 18 ends in state 11, 8 or 0.
        if (this.action != Enemy.stateTable[5][0] && this.action != Enemy.stateTable[5][1] || !this.rollSpecial()) {
            if (this.anim.hasFlag(4)) {
                this.firstFrame = true;
                if (this.action == Enemy.stateTable[5][0] || this.action == Enemy.stateTable[5][1]) {
                    this.setState(0, true);
                    this.anim.clearFlag(8);
                    return;
                }
                if (this.action == Enemy.stateTable[5][2]) {
                    this.setAction(Enemy.stateTable[5][4]);
                    return;
                }
                if (this.action == Enemy.stateTable[5][4]) {
                    this.setAction(Enemy.stateTable[5][3]);
                    return;
                }
                if (this.action == Enemy.stateTable[5][3]) {
                    // With rallyChance 30 and rallyHealth 100, a sprite at 80 health has about a
                    // 30 percent chance of state 11 (updateLook). Failing that, chanceRally
                    // decides state 8 (updateDelay), and otherwise state 0 follows. The roll is
                    // made before the health test, so it happens even when health is too high.
                    if (this.rollChance(this.rallyChance) && this.stats[0] <= this.rallyHealth) {
                        this.setState(11, true);
                        return;
                    }
                    if (this.rollChance(this.chanceRally)) {
                        this.setState(8, true);
                        return;
                    }
                    this.setState(0, true);
                }
            }
            return;
        }
        this.setState(3, true);
    }

    private void updateRest() {
        // State 7, entered on a pending swap in handleHit, lasts until its animation ends.
        if (this.anim.hasFlag(4)) {
            this.decideNext();
        }
    }

    private void updateDelay() {
        // This timer counts plain calls, not tickLength() units like the other state timers.
        ++this.elapsed;
        if (this.elapsed >= this.recoverTime) {
            this.decideNext();
        }
    }

    private void updateLook() {
        // Ends the sprite as soon as its box no longer intersects Camera.viewRect.
        boolean visible = DrawUtil.intersects(Camera.viewRect, GameCanvas.copyActorBounds(this.objectId, hitBox));
        if (!visible) {
            this.remove(false);
        }
    }

    /**
     * Uses <= against a fresh DrawUtil.random(0, 100) pick, the same test as isAtMost, whereas
     * roll() goes through DrawUtil.chance.
     */
    private boolean rollChance(int percent) {
        return DrawUtil.random(0, 100) <= percent;
    }

    private boolean isAtMost(int value, int limit) {
        return value <= limit;
    }

    private boolean isBlocked() {
        // True when ignoreWalls is set, or when the sprite is on the ground and its own tile is
        // not solid. In the air, or on a solid tile, it is false.
        int tile = TileMap.map.tileAt((this.posX >> 8) / TileMap.TILE, (this.posY >> 8) / TileMap.TILE);
        return !(!this.ignoreWalls && (this.airborne || Sprite.isSolid(tile)));
    }

    private boolean isClearAhead() {
        // True when ignoreBlock is set or no wall lies ahead.
        return !(!this.ignoreBlock && this.wallAhead);
    }

    private void setComboTarget(int attack) {
        // An attack number outside 0 to 2 leaves comboStep unchanged.
        if (attack == 0) {
            comboStep = comboOne;
        } else if (attack == 1) {
            comboStep = comboTwo;
        } else if (attack == 2) {
            comboStep = comboThree;
        }
    }

    // rolls the special attack only once per guard phase
    private boolean rollSpecial() {
        // On success, cooldownLeft becomes 10. firstFrame stays false after the first call either
        // way, so later calls return false until updateGuarded re-arms it.
        if (firstFrame) {
            firstFrame = false;
            if (DrawUtil.random(0, 100) <= specialAttackChance) {
                cooldownLeft = 10;
                return true;
            }
        }
        return false;
    }

    private void setAttackAction(int attack) {
        // lastAttack 0, 1 and 2 map to animations 8, 9 and 10; any other value changes nothing.
        if (attack == 0) {
            setAction(stateTable[3][0]);
        } else if (attack == 1) {
            setAction(stateTable[3][1]);
        } else if (attack == 2) {
            setAction(stateTable[3][2]);
        }
    }

    /**
     * Hit reaction for mode 3. Zero health enters state 4 with cooldownLeft 4, a pending swap
     * enters state 7, and anything else plays setState(5).
     */
    private void handleHit() {
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setState(4, true);
                cooldownLeft = 4;
            } else if (pendingSwap) {
                pendingSwap = false;
                setState(7, true);
            } else {
                setState(5);
            }
            // Cleanup follows the state change. Clearing animation flag 4 keeps the new state's
            // method in dispatchMode, which runs next, from treating the old animation's end as
            // its own.
            clearFlag(1074790400);
            anim.clearFlag(4);
            anim.setFlag(8);
            if (!isFacing(GameCanvas.player)) {
                turnAround();
            }
        }
    }

    /**
     * stats[4] comes straight from param 16399 rather than loadStats. It is the value passed to
     * hero.takeDamage on each call while visibleTo(hero) holds.
     */
    public final void updateTurret() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[4] = getParam(16399);
            // startState is 0, so the turret begins in state 0 with animation 0.
            setState(startState);
            setAction(0);
            if (GameCanvas.player != null) {
                GameCanvas.player.getBounds(1, hitBox);
            }
        }
        // Damage is tried on every call while the hero is inside visibleTo's box, with no onScreen
        // test, unlike updateShot.
        if (GameCanvas.player != null && visibleTo(GameCanvas.player) && GameCanvas.player.takeDamage(stats[4])) {
            GameCanvas.player.setAction(0);
        }
        if (anim.hasFlag(4)) {
            remove(false);
        }
    }

    public final void updateFollower() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // The contact damage scales with the hero's stats[1] by integer division: 250 gives
            // 25.
            stats[4] = GameCanvas.player.stats[1] / 10;
            setAction(0);
        }
        // Animation 0 leads to 1, during which the sprite closes in. Animations 2 (touching the
        // hero) and 3 (hit) end with removal.
        if (action == 0 && anim.hasFlag(4)) {
            setAction(1);
        }
        if (action == 1) {
            // vx and vy are only ±1 directions here, shifted into one pixel of movement per axis
            // per call. Equal coordinates give -1, so at the hero's exact x the sprite steps left.
            vx = GameCanvas.player.posX > posX ? 1 : -1;
            vy = GameCanvas.player.posY > posY ? 1 : -1;
            posX += vx << 8;
            posY += vy << 8;
            if (touches(GameCanvas.player)) {
                setAction(2);
            } else if (hasFlag(1074790400)) {
                setAction(3);
                clearFlag(1074790400);
            }
        }
        // Damage is tried on every call in range, in any animation.
        if (visibleTo(GameCanvas.player) && GameCanvas.player.takeDamage(stats[4])) {
            GameCanvas.player.setAction(0);
        }
        if ((action == 3 || action == 2) && anim.hasFlag(4)) {
            remove(false);
        }
    }

    public final void updateSpawner() {
        // Setup loads the level stats, reads the three health bands, starts state 1 with animation
        // 1 and starts the boss intro with full health. cooldown 30 delays the first state
        // decision.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            short level = getParam(16399);
            loadStats(level);
            setRange(level);
            hpHigh = getParam(16402);
            hpMid = getParam(16403);
            hpLow = getParam(16404);
            setFlag(-2147483640);
            setState(1);
            setAction(1);
            Effects.startBossIntro(this.stats[1]);
            cooldown = 30;
            attackStarted = false;
            spawnPending = false;
            projectilePending = false;
            minionPending = false;
            savedX = this.posX;
            savedY = this.posY;
        }
        this.getBounds(2, hitBox);
        GameCanvas.player.getBounds(1, targetBox);
        // Contact with box 2 knocks the hero into state 1 through setState(5).
        if (DrawUtil.intersects(hitBox, targetBox) && GameCanvas.player.takeDamage(this.stats[4])) {
            GameCanvas.player.setState(5);
            GameCanvas.player.setAction(1);
        }
        // Hits count only in state 1. The spawner calls takeDamage with the hero's stats[4], and
        // on success enters state 0 with animation 0 and clears the flag. If takeDamage returns
        // false, the flag stays set and is tried again next call. cooldown is zeroed either way.
        if (this.currentState == 1 && this.hasFlag(1074790400)) {
            if (this.takeDamage(GameCanvas.player.stats[4])) {
                this.setState(0);
                this.setAction(0);
                this.clearFlag(1074790400);
            }
            this.cooldown = 0;
        }
        if (3 == this.currentState && this.anim.hasFlag(4)) {
            this.clearFlag(-2147483640);
        }
        if (this.spawnPending) {
            this.spawnPending = false;
            // The actor from param 16407 is placed 50 pixels (12800) below the spawner and 50
            // pixels out on the side it faces. After the flag changes, its flags are stored back
            // through Sprite.setParam under id 2.
            Sprite effect = GameCanvas.getActor(this.getParam(16407));
            effect.setFlag(-2147483640);
            effect.clearFlag(-2147483646);
            effect.clearFlag(-2147483616);
            Sprite.setParam(effect.objectId, (short) 2, effect.flags);
            effect.posY = this.posY + 12800;
            if (this.getFacing() == 1) {
                effect.posX = this.posX + 12800;
            } else {
                effect.posX = this.posX - 12800;
            }
        }
        if (this.projectilePending) {
            this.projectilePending = false;
            this.getBounds(1, hitBox);
            // The shot starts at the centre of box 1, 8 pixels further in y. A box of 0, 40, 40,
            // 80 gives x 20 << 8 = 5120 and y 68 << 8 = 17408.
            int x = (hitBox[0] + hitBox[2]) / 2 << 8;
            int y = (hitBox[1] + hitBox[3]) / 2 + 8 << 8;
            Sprite shot = Sprite.spawn(this.getParam(16406), x, y, this.getFacing() == -1);
            if (shot != null) {
                // Shot damage is the raw level param 16399, not the spawner's stats[4].
                shot.stats[4] = this.getParam(16399);
                shot.stats[37] = 0;
                if (shot.posX > GameCanvas.player.posX) {
                    // 3840 is 15 pixels per step, horizontally toward the hero and as a positive
                    // vy.
                    shot.vx = -3840;
                } else {
                    shot.vx = 3840;
                }
                shot.vy = 3840;
                shot.lifeTimer = 100;
            }
            // State 6 sets projectilePending on each on-screen call, so the next call fires and
            // moves back to state 1 here, before the cooldown and the switch.
            this.setState(1);
            this.setAction(1);
        }
        if (this.minionPending) {
            this.minionPending = false;
            Sprite effect = GameCanvas.getActor(this.getParam(16405));
            effect.setFlag(-2147483640);
            effect.clearFlag(-2147483646);
            effect.clearFlag(-2147483616);
            Sprite.setParam(effect.objectId, (short) 2, effect.flags);
            // The actor from param 16405 is placed on the hero's position.
            effect.posY = GameCanvas.player.posY;
            effect.posX = GameCanvas.player.posX;
        }
        // Death sets currentState directly rather than through setState. It also zeroes cooldown so
        // that state 4 runs on this same call.
        if (this.stats[0] <= 0 && this.currentState != 4) {
            this.anim.clearFlag(4);
            cooldown = 0;
            this.currentState = 4;
            this.setAction(8);
        }
        if (cooldown > 0) {
            --cooldown;
            return;
        }
        switch (this.currentState) {
            case 0: {
                if (this.anim.hasFlag(4)) {
                    if (DrawUtil.random(0, 100) > 50) {
                        this.setState(1);
                        this.setAction(1);
                        return;
                    }
                    this.setState(6);
                    this.setAction(5);
                    return;
                }
                break;
            }
            case 1: {
                // State 1 sets flag -2147483640 on each call and clears attackStarted, so the next
                // entry to state 2 or 7 acts once more.
                this.setFlag(-2147483640);
                if (this.attackStarted) {
                    this.attackStarted = false;
                }
                if (cooldown > 0) {
                    --cooldown;
                    if (this.anim.hasFlag(4)) {
                        this.setState(1);
                        this.setAction(1);
                    }
                    return;
                }
                if (this.anim.hasFlag(4)) {
                    // Health falls into bands, as percents of stats[1]: at or above hpHigh,
                    // between hpMid and hpHigh, above hpLow up to hpMid, and above zero up to
                    // hpLow. Each band spreads one pick over states 7 (spawnPending), 5
                    // (minionPending), 6 (projectilePending) and 3. With stats[1] 500 and hpHigh
                    // 70, health 400 is in the top band, where a pick over 60 gives state 7.
                    if (this.stats[0] >= this.hpHigh * this.stats[1] / 100) {
                        int pick = DrawUtil.random(0, 100);
                        if (pick > 60) {
                            this.setState(7);
                            this.setAction(6);
                            return;
                        }
                        if (pick > 30) {
                            this.setState(5);
                            this.setAction(4);
                            return;
                        }
                        this.setState(3);
                        this.setAction(2);
                        return;
                    }
                    if (this.stats[0] > this.hpMid * this.stats[1] / 100 && this.stats[0] < this.hpHigh * this.stats[1] / 100) {
                        int pick = DrawUtil.random(0, 100);
                        if (pick > 60) {
                            this.setState(5);
                            this.setAction(4);
                            return;
                        }
                        if (pick <= 30) {
                            this.setState(3);
                            this.setAction(2);
                            return;
                        }
                        this.setState(6);
                        this.setAction(5);
                        return;
                    }
                    if (this.stats[0] > this.hpLow * this.stats[1] / 100 && this.stats[0] <= this.hpMid * this.stats[1] / 100) {
                        int pick = DrawUtil.random(0, 100);
                        if (pick > 60) {
                            this.setState(5);
                            this.setAction(4);
                            return;
                        }
                        if (pick <= 30) {
                            this.setState(3);
                            this.setAction(2);
                            return;
                        }
                        this.setState(7);
                        this.setAction(6);
                        return;
                    }
                    if (this.stats[0] > 0 && this.stats[0] <= this.hpLow * this.stats[1] / 100) {
                        int pick = DrawUtil.random(0, 100);
                        if (pick > 80) {
                            this.setState(5);
                            this.setAction(4);
                        } else if (pick > 60) {
                            this.setState(6);
                            this.setAction(5);
                        } else if (pick > 40) {
                            this.setState(7);
                            this.setAction(6);
                        } else {
                            this.setState(3);
                            this.setAction(2);
                        }
                        return;
                    }
                }
                break;
            }
            case 2: {
                if (!this.attackStarted) {
                    this.setFlag(-2147483640);
                    this.attackStarted = true;
                    // The teleport offsets are halved random values: up to 60 pixels across and 80
                    // in y around Camera.x and Camera.y, with each sum shifted into fixed point.
                    // posY is then raised to savedY when it comes out smaller.
                    int offsetX = DrawUtil.random(-120, 120) >> 1;
                    int offsetY = DrawUtil.random(-160, 160) >> 1;
                    this.posX = Camera.x + offsetX << 8;
                    this.posY = Camera.y + offsetY << 8;
                    if (this.posY < this.savedY) {
                        this.posY = this.savedY;
                    }
                }
                if (this.anim.hasFlag(4)) {
                    if (!this.isFacing(GameCanvas.player)) {
                        this.turnAround();
                    }
                    this.setState(1);
                    this.setAction(1);
                    return;
                }
                break;
            }
            case 3: {
                // When its animation ends, state 3 hands over to the state-2 teleport with
                // animation 3.
                if (this.anim.hasFlag(4)) {
                    this.clearFlag(-2147483640);
                    this.setState(2);
                    this.setAction(3);
                    return;
                }
                break;
            }
            case 4: {
                // Removal takes two calls: the animation end sets flag 1075838976, and the next
                // call removes the sprite.
                if (this.hasFlag(1075838976)) {
                    this.remove(false);
                }
                if (this.anim.hasFlag(4)) {
                    this.clearFlag(-2147483640);
                    this.setFlag(1075838976);
                }
                break;
            }
            case 5: {
                // States 5 and 6 queue their summon on each on-screen call. When their animation
                // ends, they return to state 1 with a cooldown of 30 or 50 calls.
                if (this.onScreen()) {
                    this.minionPending = true;
                }
                if (this.anim.hasFlag(4)) {
                    this.setState(1);
                    this.setAction(1);
                    cooldown = 30;
                    return;
                }
                break;
            }
            case 6: {
                if (this.onScreen()) {
                    this.projectilePending = true;
                }
                if (this.attackStarted) {
                    this.attackStarted = false;
                }
                if (this.anim.hasFlag(4)) {
                    this.setState(1);
                    this.setAction(1);
                    cooldown = 50;
                    return;
                }
                break;
            }
            case 7: {
                if (!this.attackStarted) {
                    this.setFlag(-2147483640);
                    this.attackStarted = true;
                    this.spawnPending = true;
                }
                // State 7 passes each frame event to runEffect and waits while Cutscene.playing
                // holds before moving to state 6 with animation 5.
                this.runEffect(this.frameEvent());
                if (!Cutscene.playing && this.anim.hasFlag(4)) {
                    this.setState(6);
                    this.setAction(5);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles event codes from frameEvent. 2 and 3 do nothing, 5 freezes every Enemy, 6 and 10 turn
     * highlight mode on and off, and 9 toggles the Effects pause.
     */
    private void runEffect(int event) {
        switch (event) {
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                // Event 4 calls Effects.shake(20, 200, 2). Events 7 and 8 set Effects.fading or
                // fadingIn and reset fadeTimer to 0.
                Effects.shake(20, 200, 2);
                return;
            }
            case 5: {
                frozen = true;
                return;
            }
            case 6: {
                Effects.highlightMode = true;
                return;
            }
            case 7: {
                Effects.fading = true;
                Effects.fadeTimer = 0;
                return;
            }
            case 8: {
                Effects.fadingIn = true;
                Effects.fadeTimer = 0;
                return;
            }
            case 9: {
                Effects.setPaused(!Effects.paused);
                return;
            }
            case 10: {
                Effects.highlightMode = false;
                break;
            }
            default:
                break;
        }
    }

    public final void updateSpawnerMinions() {
        // Setup also reads the four minion ids and clears the minion references, toggle and the
        // shared minionTimer.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            short level = getParam(16399);
            loadStats(level);
            setRange(level);
            hpHigh = getParam(16402);
            hpMid = getParam(16403);
            hpLow = getParam(16404);
            spawnIdOne = getParam(16405);
            spawnIdTwo = getParam(16406);
            spawnIdThree = getParam(16407);
            spawnIdFour = getParam(16408);
            setFlag(-2147483640);
            setState(1);
            setAction(1);
            Effects.startBossIntro(this.stats[1]);
            minionOne = null;
            minionTwo = null;
            minionThree = null;
            toggle = false;
            minionFour = null;
            cooldown = 30;
            attackStarted = false;
            spawnPending = false;
            projectilePending = false;
            minionPending = false;
            minionTimer = 0;
        }
        this.getBounds(2, hitBox);
        GameCanvas.player.getBounds(1, targetBox);
        if (DrawUtil.intersects(hitBox, targetBox) && GameCanvas.player.takeDamage(this.stats[4])) {
            GameCanvas.player.setState(5);
            GameCanvas.player.setAction(1);
        }
        if (this.currentState == 1 && this.hasFlag(1074790400)) {
            if (this.takeDamage(GameCanvas.player.stats[4])) {
                this.setState(0);
                this.setAction(0);
                this.clearFlag(1074790400);
            }
            this.cooldown = 0;
        }
        if (3 == this.currentState && this.anim.hasFlag(4)) {
            this.clearFlag(-2147483640);
        }
        if (this.spawnPending) {
            this.spawnPending = false;
            // All four actors are fetched on each spawn, and any that getActor returns as null is
            // skipped. Each one is placed 80 pixels from Camera.x and Camera.y at a diagonal
            // corner, facing 1, with its flags written back, and is reset() when it has trait 8.
            this.minionOne = GameCanvas.getActor(this.spawnIdOne);
            this.minionTwo = GameCanvas.getActor(this.spawnIdTwo);
            this.minionThree = GameCanvas.getActor(this.spawnIdThree);
            this.minionFour = GameCanvas.getActor(this.spawnIdFour);
            if (this.minionOne != null) {
                this.minionOne.setFlag(-2147483640);
                this.minionOne.clearFlag(-2147483646);
                this.minionOne.clearFlag(-2147483616);
                Sprite.setParam(this.minionOne.objectId, (short) 2, this.minionOne.flags);
                this.minionOne.setFacing(1);
                this.minionOne.posX = Camera.x - 80 << 8;
                this.minionOne.posY = Camera.y - 80 << 8;
                if (this.minionOne.hasTrait(8)) {
                    this.minionOne.reset();
                }
                // update() runs once right away, so each minion takes its first step on the spawn
                // call.
                this.minionOne.update();
            }
            if (this.minionTwo != null) {
                this.minionTwo.setFlag(-2147483640);
                this.minionTwo.clearFlag(-2147483646);
                this.minionTwo.clearFlag(-2147483616);
                Sprite.setParam(this.minionTwo.objectId, (short) 2, this.minionTwo.flags);
                this.minionTwo.setFacing(1);
                this.minionTwo.posX = Camera.x - 80 << 8;
                this.minionTwo.posY = Camera.y + 80 << 8;
                if (this.minionTwo.hasTrait(8)) {
                    this.minionTwo.reset();
                }
                this.minionTwo.update();
            }
            if (this.minionThree != null) {
                this.minionThree.setFlag(-2147483640);
                this.minionThree.clearFlag(-2147483646);
                this.minionThree.clearFlag(-2147483616);
                Sprite.setParam(this.minionThree.objectId, (short) 2, this.minionThree.flags);
                this.minionThree.setFacing(1);
                this.minionThree.posX = Camera.x + 80 << 8;
                this.minionThree.posY = Camera.y - 80 << 8;
                if (this.minionThree.hasTrait(8)) {
                    this.minionThree.reset();
                }
                this.minionThree.update();
            }
            if (this.minionFour != null) {
                this.minionFour.setFlag(-2147483640);
                this.minionFour.clearFlag(-2147483646);
                this.minionFour.clearFlag(-2147483616);
                Sprite.setParam(this.minionFour.objectId, (short) 2, this.minionFour.flags);
                this.minionFour.setFacing(1);
                this.minionFour.posX = Camera.x + 80 << 8;
                this.minionFour.posY = Camera.y + 80 << 8;
                if (this.minionFour.hasTrait(8)) {
                    this.minionFour.reset();
                }
                this.minionFour.update();
            }
            minionTimer = 100;
        }
        // Killed minions are released and dropped while state 3 holds.
        if (3 == this.currentState && minionTimer > 0) {
            if (this.minionOne != null && this.minionOne.stats[0] <= 0) {
                this.minionOne.remove(false);
                this.minionOne.onRelease();
                this.minionOne = null;
            }
            if (this.minionTwo != null && this.minionTwo.stats[0] <= 0) {
                this.minionTwo.remove(false);
                this.minionTwo.onRelease();
                this.minionTwo = null;
            }
            if (this.minionThree != null && this.minionThree.stats[0] <= 0) {
                this.minionThree.remove(false);
                this.minionThree.onRelease();
                this.minionThree = null;
            }
            if (this.minionFour != null && this.minionFour.stats[0] <= 0) {
                this.minionFour.remove(false);
                this.minionFour.onRelease();
                this.minionFour = null;
            }
        }
        // When every minion is gone while more than 50 calls remain, the timer drops to 0, so
        // state 3 ends early. With all four killed and 70 calls left, the boss moves to state 2 on
        // this same call.
        if (minionTimer > 50 && this.minionOne == null && this.minionTwo == null && this.minionThree == null && this.minionFour == null) {
            minionTimer = 0;
        }
        if (3 == this.currentState && minionTimer > 0) {
            --minionTimer;
            return;
        }
        // Leaving state 3 puts the boss 50 pixels (12800) to one side of the hero, facing him, in
        // state 2 with animation 3.
        if (3 == this.currentState) {
            this.clearFlag(-2147483640);
            this.setState(2);
            this.setAction(3);
            if (DrawUtil.random(0, 100) > 50) {
                this.setFacing(1);
                this.posX = GameCanvas.player.posX - 12800;
            } else {
                this.setFacing(-1);
                this.posX = GameCanvas.player.posX + 12800;
            }
            this.cooldown = 0;
        }
        if (this.projectilePending) {
            this.projectilePending = false;
            Sprite effect = GameCanvas.getActor(this.getParam(16410));
            effect.setFlag(-2147483640);
            effect.clearFlag(-2147483646);
            effect.clearFlag(-2147483616);
            Sprite.setParam(effect.objectId, (short) 2, effect.flags);
            // The actor from param 16410 starts at posY - 12800, with vx 3840 toward the hero (15
            // pixels) and vy -2560.
            effect.posY = this.posY - 12800;
            effect.posX = this.posX;
            effect.vx = 3840;
            effect.vy = -2560;
            if (effect.posX > GameCanvas.player.posX) {
                effect.vx = -3840;
            }
            this.setState(1);
            this.setAction(1);
        }
        if (this.minionPending) {
            this.minionPending = false;
            Sprite effect = GameCanvas.getActor(this.getParam(16409));
            effect.setFlag(-2147483640);
            effect.clearFlag(-2147483646);
            effect.clearFlag(-2147483616);
            Sprite.setParam(effect.objectId, (short) 2, effect.flags);
            // The actor from param 16409 is placed at the hero's x and at Camera.y + 160 pixels.
            effect.posY = Camera.y + 160 << 8;
            effect.posX = GameCanvas.player.posX;
        }
        if (this.stats[0] <= 0 && this.currentState != 4) {
            this.anim.clearFlag(4);
            cooldown = 0;
            this.currentState = 4;
            this.setAction(8);
        }
        if (cooldown > 0) {
            // While cooling down, the sprite is held vertically: at Camera.y when Camera.y is
            // above 1, otherwise at pixel 160 (40960).
            this.posY = Camera.y > 1 ? Camera.y << 8 : 40960;
            --cooldown;
            return;
        }
        // After the cooldown, posY follows Camera.y until Camera.y is 1 or less. That case sets
        // attackStarted, and from then on posY stays at 40960.
        if (Camera.y > 1 && !this.attackStarted) {
            this.posY = Camera.y << 8;
        } else {
            this.posY = 40960;
            this.attackStarted = true;
        }
        switch (this.currentState) {
            case 0: {
                if (this.anim.hasFlag(4)) {
                    if (DrawUtil.random(0, 100) > 50) {
                        this.setState(1);
                        this.setAction(1);
                        return;
                    }
                    this.setState(7);
                    this.setAction(6);
                    return;
                }
                break;
            }
            case 1: {
                this.setFlag(-2147483640);
                if (cooldown > 0) {
                    --cooldown;
                    if (this.anim.hasFlag(4)) {
                        this.setState(1);
                        this.setAction(1);
                    }
                    return;
                }
                if (this.anim.hasFlag(4)) {
                    // Two separate picks decide here: a first pick over 50 gives state 7,
                    // otherwise a second pick over 40 gives state 5, and otherwise state 3
                    // follows.
                    if (DrawUtil.random(0, 100) > 50) {
                        this.setState(7);
                        this.setAction(6);
                        return;
                    }
                    if (DrawUtil.random(0, 100) > 40) {
                        this.setState(5);
                        this.setAction(4);
                        return;
                    }
                    this.setState(3);
                    this.setAction(2);
                    return;
                }
                break;
            }
            case 2: {
                this.setFlag(-2147483640);
                if (this.anim.hasFlag(4)) {
                    this.setState(1);
                    this.setAction(1);
                    return;
                }
                break;
            }
            case 3: {
                if (this.anim.hasFlag(4)) {
                    this.clearFlag(-2147483640);
                    // State 3 ends in the state-2 position jump, here 40 pixels (10240) from the
                    // hero, with a 30-call cooldown.
                    if (!this.spawnPending) {
                        this.setState(2);
                        this.setAction(3);
                        if (DrawUtil.random(0, 100) > 50) {
                            this.setFacing(1);
                            this.posX = GameCanvas.player.posX - 10240;
                        } else {
                            this.setFacing(-1);
                            this.posX = GameCanvas.player.posX + 10240;
                        }
                        cooldown = 30;
                        return;
                    }
                }
                break;
            }
            case 4: {
                if (this.hasFlag(1075838976)) {
                    this.remove(false);
                }
                if (this.anim.hasFlag(4)) {
                    this.clearFlag(-2147483640);
                    this.setFlag(1075838976);
                }
                break;
            }
            case 5: {
                if (this.onScreen()) {
                    this.minionPending = true;
                }
                if (this.anim.hasFlag(4)) {
                    this.setState(1);
                    this.setAction(1);
                    cooldown = 30;
                    if (this.toggle) {
                        this.toggle = false;
                        return;
                    }
                    this.toggle = true;
                    return;
                }
                break;
            }
            case 6: {
                if (this.onScreen()) {
                    this.projectilePending = true;
                }
                if (this.anim.hasFlag(4)) {
                    this.setState(1);
                    this.setAction(1);
                    cooldown = 50;
                    if (this.toggle) {
                        this.toggle = false;
                        return;
                    }
                    this.toggle = true;
                    return;
                }
                break;
            }
            case 7: {
                // State 7 queues the minion spawn for the next call and moves to state 3, where
                // minionTimer then holds it.
                if (this.anim.hasFlag(4)) {
                    this.spawnPending = true;
                    this.setState(3);
                    this.setAction(2);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Script code 101, a flyer that hovers beside the hero. Animation 6 is its fired form: a
     * straight mover that ends on touching the hero or when nearViewEdge(10, 10) holds.
     */
    public final void updateChaser() {
        // Animation 24 forces state 12 with animation 2 and ends the call.
        if (this.action == Enemy.stateTable[12][0]) {
            this.currentState = 12;
            this.setAction(2);
            return;
        }
        if (this.action == 6) {
            // The fired form only clears the setup flag, skipping the level setup. It moves by its
            // own accelX, accelY and velocity on each call.
            if (this.hasFlag(1074266112)) {
                this.clearFlag(1074266112);
                return;
            }
            this.vx += this.accelX;
            this.vy += this.accelY;
            this.posX += this.vx;
            this.posY += this.vy;
            if (this.touches(GameCanvas.player)) {
                if (GameCanvas.player.takeDamage(this.stats[4])) {
                    GameCanvas.player.setAction(0);
                }
                this.remove(false);
            }
            if (this.nearViewEdge(10, 10)) {
                this.remove(false);
            }
            return;
        }
        if (this.hasFlag(1074266112)) {
            // Health is fixed at 10 after loadStats, so the level still sets stats[4], stats[5]
            // and stats[35] and is passed to setLevel.
            short level = this.getParam(16399);
            this.setLevel(level);
            this.setRange(level);
            this.loadStats(level);
            this.clearFlag(1074266112);
            this.setState(0);
            this.randomizeOffsets();
            this.stats[0] = this.stats[1] = 10;
            this.fallen = true;
            return;
        }
        if (this.hasFlag(1074790400)) {
            if (this.stats[0] <= 0) {
                this.setState(4);
                this.setAction(5);
            } else {
                this.setState(5);
            }
            this.clearFlag(1074790400);
        }
        Sprite target = GameCanvas.player;
        target.getBounds(1, hitBox);
        int centerX = (hitBox[0] + hitBox[2]) / 2 << 8;
        int centerY = (hitBox[1] + hitBox[3]) / 2 << 8;
        int bottom = hitBox[3] << 8;
        // hover beside the target, on the side this sprite is on
        int goalX = centerX + ((this.posX <= centerX ? -this.moveOffsets[2] : this.moveOffsets[2]) << 8);
        // The goal height is two thirds of moveOffsets[3] pixels above the hero's box bottom: with
        // 110, that is 220 / 3 = 73 pixels.
        int goalY = bottom - (this.moveOffsets[3] * 2 / 3 << 8);
        this.setFlag(-2147483392);
        if (this.stats[0] > 0) {
            // While alive, the sprite keeps facing the hero on every call.
            this.faceTarget(target);
        }
        ++this.elapsed;
        // While nearViewEdge(80, 80) holds, both the state logic and the velocity step at the end are
        // skipped, so the sprite does not move on that call.
        if (this.nearViewEdge(80, 80)) {
            return;
        }
        switch (this.currentState) {
            case 0: {
                // The sprite steers toward the goal while the remaining distance exceeds its
                // current speed plus one pixel (256). The new velocity is DrawUtil.cos and sin of
                // the goal angle with 4 as the first argument, shifted into fixed point.
                if (DrawUtil.distance(goalX - this.posX, goalY - this.posY) > DrawUtil.distance(this.vx, this.vy) + 256) {
                    // With the hero at a larger y and moving with negative vy, the sprite stops
                    // completely for this call.
                    if (target.posY > this.posY && target.vy < 0) {
                        this.accelX = 0;
                        this.vx = 0;
                        this.accelY = 0;
                        this.vy = 0;
                        break;
                    }
                    int angle = DrawUtil.angle(goalX - this.posX, goalY - this.posY);
                    this.vx = DrawUtil.cos(4, angle) << 8;
                    this.vy = DrawUtil.sin(4, angle) << 8;
                    break;
                }
                // At the goal, with the hero alive and elapsed at least 20, the sprite stops in
                // state 9. State 9 moves to state 3 with animation 4 once elapsed reaches 15.
                if (target.stats[0] > 0 && this.elapsed >= 20) {
                    this.setState(9);
                    this.vy = 0;
                    this.vx = 0;
                    this.accelY = 0;
                    this.accelX = 0;
                }
                break;
            }
            case 3: {
                this.getBounds(2, hitBox);
                // Each call in state 3 with a non-empty box 2 spawns a shot from that box's
                // corner. The shot is aimed at the hero's centre with cos at 17 and sin at 27 and
                // gets a copy of the spawner's stats. When the animation ends, the sprite returns
                // to state 0 with new offsets.
                if (hitBox[0] != hitBox[2] && hitBox[1] != hitBox[3]) {
                    int angle = DrawUtil.angle(centerX - (hitBox[0] << 8), centerY - (hitBox[1] << 8));
                    Sprite shot = Sprite.spawn(this.getParam(16434), hitBox[0] << 8, hitBox[1] << 8, this.getFacing() == -1);
                    if (shot != null) {
                        shot.vx = DrawUtil.cos(17, angle) << 8;
                        shot.vy = DrawUtil.sin(27, angle) << 8;
                        System.arraycopy(this.stats, 0, shot.stats, 0, this.stats.length);
                        shot.stats[0] = shot.stats[6] = 0;
                        shot.fallen = true;
                        shot.pendingAnim = 1;
                    }
                }
                if (this.anim.hasFlag(4)) {
                    this.setState(0);
                    this.setAction(2);
                    this.randomizeOffsets();
                }
                break;
            }
            case 4: {
                // Death removal takes two calls, through flag 1075838976. A dying sprite within 10
                // pixels of the view edge is removed at once.
                if (this.hasFlag(1075838976)) {
                    this.remove(false);
                    return;
                }
                if (this.anim.hasFlag(4)) {
                    this.setFlag(1075838976);
                    return;
                }
                if (this.nearViewEdge(10, 10)) {
                    this.remove(false);
                    return;
                }
                break;
            }
            case 5: {
                if (this.anim.hasFlag(4)) {
                    this.setState(0);
                    this.setAction(2);
                }
                break;
            }
            case 9: {
                if (this.elapsed >= 15) {
                    this.setState(3);
                    this.setAction(4);
                }
                break;
            }
            default:
                break;
        }
        // Movement is applied after the state logic, so a velocity set in a state takes effect
        // this same call.
        this.vx += this.accelX;
        this.vy += this.accelY;
        this.posX += this.vx;
        this.posY += this.vy;
    }

    public final void randomizeOffsets() {
        // The offsets are 70 and 110 pixels, each shifted by a random amount from DrawUtil.random(-20,
        // 20).
        this.moveOffsets[2] = 70 + DrawUtil.random(-20, 20);
        this.moveOffsets[3] = 110 + DrawUtil.random(-20, 20);
    }

    /**
     * For each other sprite with trait 32, pushForce is added to vx. Overlapping sprites keep
     * that push and trigger collide(), while for the others it is taken back off. Walks the sprite
     * list from GameCanvas.firstActor until nextActor gives -1.
     */
    public final void pushOthers() {
        for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index]) {
            Sprite other;
            if ((other = GameCanvas.actors[index]) != this && other.hasTrait(32)) {
                // For each matching sprite, pushForce is added to vx; without an overlap it is
                // subtracted again, so vx returns to its earlier value. With an overlap, collide()
                // steps posX back by the pushed vx and sets vx to 0, so later sprites in the list
                // start from 0.
                if (this.pushForce != 0) {
                    this.vx += this.pushForce;
                }
                if (other != this && this.overlaps(other)) {
                    this.collide();
                } else {
                    this.vx -= this.pushForce;
                }
            }
        }
    }

    /**
     * Sets full health (stats[0] = stats[1]), stats[4] (later passed to hero.takeDamage on contact)
     * and stats[5] for a level. Unlisted levels leave all three unchanged.
     */
    private void loadStats(int level) {
        // Health rises with level up to 200000 at level 20, and levels 100, 101 and 102 are
        // separate sets. Level 2 has less health (10) than level 1 (30) but more contact damage
        // (20 against 5).
        switch (level) {
            case 1: {
                this.stats[0] = this.stats[1] = 30;
                this.stats[4] = 5;
                this.stats[5] = 0;
                return;
            }
            case 2: {
                this.stats[0] = this.stats[1] = 10;
                this.stats[4] = 20;
                this.stats[5] = 0;
                return;
            }
            case 3: {
                this.stats[0] = this.stats[1] = 50;
                this.stats[4] = 10;
                this.stats[5] = 0;
                return;
            }
            case 4: {
                this.stats[0] = this.stats[1] = 80;
                this.stats[4] = 30;
                this.stats[5] = 5;
                return;
            }
            case 5: {
                this.stats[0] = this.stats[1] = 150;
                this.stats[4] = 50;
                this.stats[5] = 10;
                return;
            }
            case 6: {
                this.stats[0] = this.stats[1] = 200;
                this.stats[4] = 80;
                this.stats[5] = 20;
                return;
            }
            case 7: {
                this.stats[0] = this.stats[1] = 380;
                this.stats[4] = 100;
                this.stats[5] = 15;
                return;
            }
            case 8: {
                this.stats[0] = this.stats[1] = 500;
                this.stats[4] = 150;
                this.stats[5] = 30;
                return;
            }
            case 9: {
                this.stats[0] = this.stats[1] = 800;
                this.stats[4] = 120;
                this.stats[5] = 50;
                return;
            }
            case 10: {
                this.stats[0] = this.stats[1] = 900;
                this.stats[4] = 80;
                this.stats[5] = 20;
                return;
            }
            case 11: {
                this.stats[0] = this.stats[1] = 2000;
                this.stats[4] = 200;
                this.stats[5] = 30;
                return;
            }
            case 12: {
                this.stats[0] = this.stats[1] = 40000;
                this.stats[4] = 200;
                this.stats[5] = 0;
                return;
            }
            case 13: {
                this.stats[0] = this.stats[1] = 50000;
                this.stats[4] = 200;
                this.stats[5] = 0;
                return;
            }
            case 14: {
                this.stats[0] = this.stats[1] = 60000;
                this.stats[4] = 200;
                this.stats[5] = 0;
                return;
            }
            case 15: {
                this.stats[0] = this.stats[1] = 70000;
                this.stats[4] = 200;
                this.stats[5] = 0;
                return;
            }
            case 16: {
                this.stats[0] = this.stats[1] = 80000;
                this.stats[4] = 250;
                this.stats[5] = 0;
                return;
            }
            case 17: {
                this.stats[0] = this.stats[1] = 90000;
                this.stats[4] = 250;
                this.stats[5] = 0;
                return;
            }
            case 18: {
                this.stats[0] = this.stats[1] = 100000;
                this.stats[4] = 300;
                this.stats[5] = 0;
                return;
            }
            case 19: {
                this.stats[0] = this.stats[1] = 150000;
                this.stats[4] = 350;
                this.stats[5] = 0;
                return;
            }
            case 20: {
                this.stats[0] = this.stats[1] = 200000;
                this.stats[4] = 350;
                this.stats[5] = 0;
                return;
            }
            case 100: {
                this.stats[0] = this.stats[1] = 100;
                this.stats[4] = 100;
                this.stats[5] = 99;
                return;
            }
            case 101: {
                this.stats[0] = this.stats[1] = 100;
                this.stats[4] = 100;
                this.stats[5] = 0;
                return;
            }
            case 102: {
                this.stats[0] = this.stats[1] = 500;
                this.stats[4] = 20;
                this.stats[5] = 10;
                break;
            }
            default:
                break;
        }
    }

    /** A behaviour ran this call (cleared at the end of update). */
    private boolean actPending;
    private int delay;
    /** Look-ahead of the box in the walk direction (scaleOf of vx). */
    private int lookAhead;
    private boolean waiting;
    private int behaviorValue;
    private int[] extras = new int[4];
    /** Quest kill counter index, SaveSlots.counts[extraId]++ on death; 0 none. */
    private int extraId;
    /** Not standing on ground after the last step. */
    private boolean airborne;
    /** Blocked by a wall on the facing side in the last step. */
    private boolean wallAhead;
    private boolean ignoreWalls;
    private boolean ignoreBlock;
    /**
     * Set to 10 by a successful rollSpecial and to 4 by a fatal mode-3 hit.
     */
    private int cooldownLeft;
    /**
     * Makes the next mode-3 hit enter state 7 instead of state 5; that hit also clears it.
     */
    private boolean pendingSwap;
    /** Added to vx while another solid (trait 32) sprite is near, see pushOthers. */
    private int pushForce;
    /** [2] horizontal and [3] vertical hover offsets in pixels (randomizeOffsets). */
    private int[] moveOffsets = new int[4];

    /** Percent roll: limit is a percent, or combo steps of 25 % each when combo is set. */
    private boolean roll(short limit, boolean combo) {
        return DrawUtil.chance(combo ? limit * 25 : limit);
    }

    /** True when this sprite faces the target (the target is on its facing side). */
    private boolean isFacing(Sprite target) {
        // Multiplying dx by facing makes the test work for both sides. A target 2 pixels to the
        // left (-512) with facing -1 gives 512, which is true, and an equal x counts as facing.
        return (target.posX - posX) * getFacing() >= 0;
    }

    /** The target is within sight: 160 px across and 64 px up or down. */
    private boolean visibleTo(Sprite target) {
        // Distances are whole pixels between position points, with inclusive bounds, so a target
        // exactly 160 pixels away still counts.
        int dx = (target.posX - posX) >> 8;
        int dy = (target.posY - posY) >> 8;
        return dx >= -160 && dx <= 160 && dy >= -64 && dy <= 64;
    }

    /** The body box is inside the camera view. */
    private boolean onScreen() {
        // getBounds writes into targetBox, so this call overwrites whatever targetBox held.
        return DrawUtil.intersects(Camera.viewRect, getBounds(1, targetBox));
    }

    /**
     * True when the foot point is within mx, my pixels of the view's edge or beyond it, where
     * shots end and followers wait.
     */
    private boolean nearViewEdge(int mx, int my) {
        int x = posX >> 8;
        int y = posY >> 8;
        return x < Camera.viewRect[0] + mx || x > Camera.viewRect[2] - mx || y < Camera.viewRect[1] + my || y > Camera.viewRect[3] - my;
    }

    /** Turns around at a wall on the facing side. */
    private void checkDirection() {
        // Clearing wallAhead makes one wall signal cause one turn. update() sets it again from the
        // blocked flags on the next call.
        if (wallAhead) {
            turnAround();
            wallAhead = false;
        }
    }

    /** Drops the attack in progress: combo restarts and the sprite stops. */
    private void cancelAttack() {
        comboStep = 0;
        attackStarted = false;
        vx = 0;
    }

    /** Distance covered in one tick-length step at speed v. */
    private int scaleOf(int v) {
        return v * tickLength();
    }

    private void faceTarget(Sprite target) {
        // An equal x gives facing 1.
        setFacing(target.posX >= posX ? 1 : -1);
    }

    /** Walked into a solid sprite: undo the step and count it as a wall. */
    private void collide() {
        // Subtracting vx reverts one step only when that step used the current vx. vx is zeroed
        // afterwards, so a second call moves nothing.
        posX -= vx;
        vx = 0;
        wallAhead = true;
    }
}
