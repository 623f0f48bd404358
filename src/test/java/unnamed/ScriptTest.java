/*
 * Drives the game frame by frame to check the scripts on maps 0 and 1, from dialog and choices to
 * timers, the camera and the ending. The helpers chain: talk opens and closes the chief's dialog,
 * choose picks a row, and toMapOne, onMapOne and declineWedding build on them. Each test gets its
 * state by replaying input after Game.newGame instead of setting fields. Progress is read from
 * GameCanvas.nextSceneId, and Game.until takes a scene id and a frame limit. Tests that visit map
 * 1 set Activation.record first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The village chief's script on map 0: dialog, choice, quest board; pickups, shrine, map change, ending. */
public class ScriptTest {
    /** Map 1 is behind the purchase check: tests that go there set the record to paid. */
    @After
    public void unpaid() {
        // The static record outlives the test, so resetting it keeps a paid state from leaking
        // into tests that expect the check.
        Activation.record = null;
    }

    /** Dark red pixels (the dialog text colour) in the lower screen, where the dialog box is. */
    static int ink() {
        // The buffer spans the full 240 px width and rows 220 to 319, matching the getRGB region
        // below.
        int[] px = new int[240 * 100];
        Game.screen.getRGB(px, 0, 240, 0, 220, 240, 100);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            int r = px[i] >> 16 & 255;
            // A pixel counts when red is above 50 and more than twice both green and blue:
            // 0x800000 counts, 0x808080 does not.
            n += r > 50 && r > 2 * (px[i] >> 8 & 255) && r > 2 * (px[i] & 255) ? 1 : 0;
        }
        return n;
    }

    /** Stands by the chief, presses select, reads the greeting to its end and closes it. */
    static void talk() {
        // The chief is within reach from x 200.
        GameCanvas.player.setPosition(200, 288);
        // Two frames pass before select so the move is handled first.
        Game.frames(2);
        Game.tap(Game.FIRE);
        assertTrue("dialog", Game.until(15, 10));
        // Sixty frames are the span over which the first test sees the typed text grow.
        Game.frames(60);
        Game.tap(Game.FIRE);
    }

    /** Picks option n of the open choice. */
    static void choose(int n) {
        // Scene 18 is the choice; it must open within 20 frames.
        assertTrue("choice", Game.until(18, 20));
        Game.frames(10);
        // Each DOWN tap moves one row from the first, so option n is zero-based: choose(4) stores
        // 4 in choiceResults[0].
        for (int i = 0; i < n; i++) {
            Game.tap(Game.DOWN);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void talkingToTheChiefTypesHisTextThenAsks() throws Exception {
        Game.newGame();
        GameCanvas.player.setPosition(200, 288);
        Game.frames(2);
        Game.tap(Game.FIRE);
        // Select beside the chief opens the dialog at once.
        assertEquals(15, GameCanvas.nextSceneId);
        Game.frames(3);
        // The ink count three frames in is the baseline for the typing check.
        int early = ink();
        Game.frames(60);
        // More than 100 extra red pixels after 60 frames shows the text is drawn over time, not at
        // once.
        assertTrue("text typed " + early + " -> " + ink(), ink() > early + 100);
        Game.tap(Game.FIRE);
        assertEquals("choice after the dialog", 18, GameCanvas.nextSceneId);
        Game.frames(10);
        for (int i = 0; i < 5; i++) {
            Game.tap(Game.UP);                      // round to the last of the 5 options and back up
        }
        int[] px = new int[100 * 100];
        // Reads the 100 x 100 block at (140, 120) where the option rows are drawn.
        Game.screen.getRGB(px, 0, 100, 140, 120, 100, 100);  // the option rows
        int selected = 0;
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off, then pure cyan pixels are counted as the highlighted row.
            selected += (px[i] & 0xFFFFFF) == 0x00FFFF ? 1 : 0;
        }
        assertTrue("the selected first row is in view", selected > 0);
        // After the five UP taps the cursor is back on the first row, so four DOWN taps pick the
        // fifth option.
        choose(4);
        assertEquals(4, ItemTable.choiceResults[0]);
        assertTrue(Game.until(4, 10));
    }

    @Test
    public void questIsAcceptedDoneAndHandedInForItsReward() throws Exception {
        Game.newGame();
        ItemRecord q = ItemRecord.all[0];
        talk();
        choose(0);
        // Option 0 opens the quest board, scene 14.
        assertTrue("board", Game.until(14, 10));
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        // Two select taps on the board accept the quest, status 1.
        assertEquals("accepted", 1, q.status);
        Game.tap(Game.FIRE);
        // Soft right leaves the board and play resumes.
        Game.tap(Game.SOFT_RIGHT);
        assertTrue(Game.until(4, 10));
        SaveSlots.counts[1] = 1;                    // the wolf king is dead
        // Index 14 is gold and index 19 the level, recorded before the reward.
        int gold = GameCanvas.player.stats[14], level = GameCanvas.player.stats[19];
        talk();
        choose(0);
        assertTrue(Game.until(14, 10));
        // With the kill count set, opening the board turns the quest to done, 99.
        assertEquals("done", 99, q.status);
        Game.tap(Game.FIRE);
        assertEquals("handed in", 100, q.status);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        // The reward is 100 gold plus two of item 2.
        assertEquals(gold + 100, GameCanvas.player.stats[14]);
        assertEquals(2, ((ItemDef) PlayerSprite.bag.get("2")).data[2]);
        Game.tap(Game.SOFT_RIGHT);
        assertTrue(Game.until(4, 10));
        // The reward's experience raises the level a few frames into play, not on the board.
        Game.frames(3);
        assertTrue("50 exp: level up", GameCanvas.player.stats[19] > level);
    }

    @Test
    public void pickupsShrineAndCheckpoint() throws Exception {
        Game.newGame();
        PlayerSprite p = GameCanvas.player;
        p.setPosition(260, 288);
        Game.frames(30);
        // Thirty frames on the herb's spot put one herb in the bag.
        assertEquals("herb in the bag", 1, ((ItemDef) PlayerSprite.bag.get("1")).data[2]);
        p.setPosition(740, 288);
        Game.frames(3);
        // Passing x 740 stores the checkpoint as 740 << 8.
        assertEquals("checkpoint", 740 << 8, PlayerSprite.savedX);
        // Dropping HP to 1 makes the shrine's heal visible.
        p.stats[0] = 1;
        p.setPosition(1500, 288);
        Game.frames(10);                            // the shrine-visit script runs first
        Game.hold(Game.FIRE, 3);
        Game.frames(40);
        // The shrine heals to the maximum, index 1.
        assertEquals("healed at the shrine", p.stats[1], p.stats[0]);
    }

    /** Walks into the map-0 exit and runs the loading screen to map 1. */
    static void toMapOne() throws Exception {
        Game.newGame();
        // x 1880 is map 0's exit.
        GameCanvas.player.setPosition(1880, 288);
        // Scene 3 is the loading screen; it must start within 10 frames, and loading may run 600.
        assertTrue("loading", Game.until(3, 10));
        assertTrue("map 1", Game.until(4, 600));
        assertEquals(1, GameCanvas.mapId);
    }

    @Test
    public void weddingOnMapOneEndsTheGame() throws Exception {
        Activation.record = Boolean.TRUE;
        toMapOne();
        // Select at x 100 starts the tutorial step.
        GameCanvas.player.setPosition(100, 288);
        Game.frames(3);
        Game.tap(Game.FIRE);
        // Flag 11 reads 4 while the tutorial waits for its key.
        assertEquals("tutorial step", 4, SaveSlots.flags[11]);
        Game.tap(Game.RIGHT);
        assertEquals("other keys wait", 4, SaveSlots.flags[11]);
        Game.tap(Game.LEFT);
        // Only LEFT completes the step, moving flag 11 to 34.
        assertEquals("step done", 34, SaveSlots.flags[11]);
        // The wedding's talk is at x 540.
        GameCanvas.player.setPosition(540, 288);
        Game.frames(2);
        Game.tap(Game.FIRE);
        assertTrue(Game.until(15, 10));
        Game.frames(60);
        Game.tap(Game.FIRE);
        // Option 0 accepts, unlike declineWedding's option 1.
        choose(0);
        assertTrue("pan (17), then the last words", Game.until(15, 200));
        Game.frames(60);
        Game.tap(Game.FIRE);
        // Scene 6 is the ending, then the main menu, scene 2.
        assertTrue("ending", Game.until(6, 10));
        assertTrue("menu after the ending", Game.until(2, 600));
    }

    /** On foot from map 1's start, right held: each message closed with select, the tutorial's
     *  key (left) given; past the foes and the blast of 802's special to the wedding. */
    @Test
    public void walkingFromMapOnesStartReachesTheWeddingsTalk() throws Exception {
        Activation.record = Boolean.TRUE;
        toMapOne();
        PlayerSprite h = GameCanvas.player;
        // Current and maximum HP are raised so foes and the blast cannot stop the walk.
        h.stats[0] = h.stats[1] = 100000;
        GameCanvas.pressKey(Game.RIGHT);
        // Up to 600 frames, ending once the hero reaches x 530 px.
        for (int i = 0; i < 600 && (h.posX >> 8) < 530; i++) {
            Game.frame();
            // A message or any scene other than play stops the walk; RIGHT is released, select
            // closes it and RIGHT is pressed again.
            if (PlayerSprite.messageActive || GameCanvas.nextSceneId != 4) {
                GameCanvas.releaseKey(Game.RIGHT);
                Game.tap(Game.FIRE);
                GameCanvas.pressKey(Game.RIGHT);
                if (SaveSlots.flags[11] == 4) {
                    int x = h.posX;
                    // While flag 11 reads 4 the hero must not move for five frames; LEFT then lets
                    // him go on.
                    Game.frames(5);
                    assertEquals("the tutorial holds him until its key", x, h.posX);
                    Game.tap(Game.LEFT);
                }
            }
        }
        GameCanvas.releaseKey(Game.RIGHT);
        // The failure message carries the x reached, so a stall shows where it happened.
        assertTrue("past the blast at x " + (h.posX >> 8), h.posX >> 8 >= 530);
        Game.tap(Game.FIRE);
        assertTrue("the wedding's talk", Game.until(15, 10));
    }

    /** Map 1 with the purchase unlocked, the player put at x. */
    static void onMapOne(int x) throws Exception {
        toMapOne();
        GameCanvas.player.setPosition(x, 288);
        // Four frames let the triggers at x run before the caller checks.
        Game.frames(4);
    }

    static Sprite actorOfClass(int cls) {
        // Walks the actor list from firstActor through nextActor until a negative index, returning
        // the first actor whose type maps to class cls, or null if none does.
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            if (ItemTable.classIds[GameCanvas.actors[i].typeId] == cls) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    @Test
    public void regionCutsceneWalksTheTravellerInAndEndsInPlay() throws Exception {
        Activation.record = Boolean.TRUE;
        // Standing at x 580 enters the region, which starts cutscene scene 19.
        onMapOne(580);
        assertEquals("cutscene", 19, GameCanvas.nextSceneId);
        // The focus actor is the traveller the cutscene moves.
        Sprite t = GameCanvas.focusActor;
        int x = t.posX;
        Game.frame();
        assertTrue("the region's data slows it", Effects.slowMotion);
        int step = GameCanvas.regionStep;
        Game.frames(6);
        // Six frames advance the region by two steps, one every third frame while slowed.
        assertEquals("a step every third frame", step + 2, GameCanvas.regionStep);
        assertTrue("script goes on", Game.until(16, 100));
        assertFalse("normal speed again", Effects.slowMotion);
        Game.frame();
        // A region index of -1 marks the region as finished.
        assertEquals(-1, GameCanvas.regionIndex);
        // The traveller moved 40 px left, 10240 in fixed point.
        assertEquals("walked 40 px", x - (40 << 8), t.posX);
        assertTrue("traveller gone", t.hasFlag(0x80));
        assertTrue(GameCanvas.messageVisible);
        Game.tap(Game.FIRE);
        // Closing the message returns to play, scene 4.
        assertEquals("back in play", 4, GameCanvas.nextSceneId);
    }

    @Test
    public void countdownShowsAndItsExpiryOpensTheContinuePrompt() throws Exception {
        Activation.record = Boolean.TRUE;
        // Select at x 280 starts the countdown.
        onMapOne(280);
        Game.tap(Game.FIRE);
        int ms = GameCanvas.timerMillis;
        Game.frames(20);
        assertTrue(GameCanvas.showTimer);
        // Twenty frames take 1000 ms off the countdown, 50 ms a frame.
        assertEquals(ms - 1000, GameCanvas.timerMillis);
        // At 50 ms a frame, 300 ms runs out within the 10-frame wait.
        GameCanvas.timerMillis = 300;
        assertTrue("expired", Game.until(23, 10));
        assertFalse(GameCanvas.showTimer);
    }

    @Test
    public void survivalTimerKillsTheHeroAtZero() throws Exception {
        Activation.record = Boolean.TRUE;
        onMapOne(500);
        Game.tap(Game.FIRE);
        Game.frames(10);
        PlayerSprite p = GameCanvas.player;
        // After 10 frames the survival timer is somewhere between 370 and 400.
        assertTrue("counting " + p.effectTimer, p.effectTimer > 370 && p.effectTimer < 400);
        // Three frames left forces the expiry quickly.
        p.effectTimer = 3;
        assertTrue("dead", Game.until(23, 200));
        assertEquals(0, p.stats[0]);
    }

    @Test
    public void leavingTheMistEndsTheSurvivalTimerByTheStandbyEvent() throws Exception {
        Activation.record = Boolean.TRUE;
        onMapOne(500);
        Game.tap(Game.FIRE);
        Game.frames(20);                            // the standby actor's arrival show ends
        PlayerSprite p = GameCanvas.player;
        // x 660 is outside the mist, which triggers the standby event.
        p.setPosition(660, 288);
        Game.frames(5);
        // Flag 5 at -1 means the survival timer has ended.
        assertEquals("survival ended", -1, SaveSlots.flags[5]);
        Sprite standby = actorOfClass(2005);
        assertTrue("standby effect shown", standby.hasFlag(8) && standby.action == 0);
        // The same short timer that killed the hero in the test above now has no effect.
        p.effectTimer = 3;
        Game.frames(20);
        assertEquals("the hero lives on", 4, GameCanvas.nextSceneId);
        assertTrue(p.stats[0] > 0);
    }

    @Test
    public void archersFightHasTheCameraOnHimAndTheHerosStrikesReachHim() throws Exception {
        Activation.record = Boolean.TRUE;
        onMapOne(810);
        Game.frames(10);                            // the camera catches up: the archer is in view
        // The archer is the actor of class 100.
        Sprite archer = actorOfClass(100);
        int hp = archer.stats[0];
        GameCanvas.player.setPosition(770, 288);
        Game.frames(3);
        // Nearing him hands the camera to the archer and turns following on.
        assertSame("camera on the archer", archer, Camera.target);
        assertTrue(Camera.follow);
        GameCanvas.player.setFacing(1);
        // Facing 1, 20 px left of the archer, so an idle strike can reach him.
        GameCanvas.player.setPosition((archer.posX >> 8) - 20, 288);
        Game.frames(10);
        // The view is 240 px wide, so Camera.x + 120 is its centre, which must be within 8 px of
        // the archer.
        assertTrue("view on him", Math.abs(Camera.x + 120 - (archer.posX >> 8)) < 8);
        assertTrue("an idle hero's strike reaches him", archer.stats[0] < hp);
        GameCanvas.player.setPosition(880, 288);
        Game.frames(3);
        // At x 880 the fight's camera lets go and the view returns to the hero.
        assertNull("back to the hero", Camera.target);
        assertFalse(Camera.follow);
    }

    @Test
    public void calledCompanionComesAlongAfterTheNextArrival() throws Exception {
        Activation.record = Boolean.TRUE;
        onMapOne(240);
        // Select at x 240 calls the companion, setting flag 56 to 1.
        Game.tap(Game.FIRE);
        assertEquals(1, SaveSlots.flags[56]);
        // x 940 on map 1 leads back to map 0, and map 0's exit leads to map 1 again.
        GameCanvas.player.setPosition(940, 288);
        assertTrue(Game.until(3, 10));
        assertTrue("map 0", Game.until(4, 600));
        GameCanvas.player.setPosition(1880, 288);
        assertTrue(Game.until(3, 10));
        assertTrue("map 1", Game.until(4, 600));
        PlayerSprite p = GameCanvas.player;
        Sprite c = actorOfClass(60);
        // The companion arrives offset from the hero by 10240 and 20480 in fixed point, 40 px left
        // and 80 px up.
        assertEquals(p.posX - 10240, c.posX);
        assertEquals(p.posY - 20480, c.posY);
    }

    /** Map 1: talks at the wedding and declines; the script then runs the guest's event. */
    static Sprite declineWedding() throws Exception {
        toMapOne();
        GameCanvas.player.setPosition(540, 288);
        Game.frames(2);
        Game.tap(Game.FIRE);
        assertTrue(Game.until(15, 10));
        Game.frames(60);
        Game.tap(Game.FIRE);
        // Option 1 declines, which makes the script run the guest's event.
        choose(1);
        return GameCanvas.getActor(ItemTable.actorCount - 2);   // the guest
    }

    @Test
    public void eventPlaysTheActorsActionThenTheScriptGoesOn() throws Exception {
        Activation.record = Boolean.TRUE;
        Sprite t = declineWedding();
        // The event runs in the actor pass with its timer counting while the scene stays play.
        assertTrue("event in the actor pass", t.inEvent && SaveSlots.eventTimer > 0);
        assertEquals(4, GameCanvas.nextSceneId);
        assertEquals(1, t.action);
        int cam = Camera.viewRect[0];           // without the wall-time hit shake
        // The hero is put in the air at y 200 to see whether the pass moves him.
        GameCanvas.player.setPosition(48, 200);
        Game.frames(3);
        assertEquals("camera held", cam, Camera.viewRect[0]);
        // His y is unchanged after three frames, so he has not fallen during the event.
        assertEquals("hero not moved by the pass", 200 << 8, GameCanvas.player.posY);
        // The script, scene 16, resumes within 30 frames.
        assertTrue("back to the script", Game.until(16, 30));
        assertFalse(t.inEvent);
        Game.frame();
        // One more frame lets the script clear the event timer.
        assertEquals("the script ended the event", 0, SaveSlots.eventTimer);
        assertTrue("script goes on: the cutscene", t.inCutscene);
    }

    @Test
    public void cutsceneRunsItsActorThenPlayIsNormal() throws Exception {
        Activation.record = Boolean.TRUE;
        Sprite t = declineWedding();
        assertTrue(Game.until(16, 30));
        Game.frame();
        // After the event the script starts the cutscene with its own timer.
        assertTrue(t.inCutscene && SaveSlots.cutsceneTimer > 0);
        assertTrue("a cutscene plays", Cutscene.playing);
        assertEquals(2, t.action);
        Game.frames(3);
        t.stop();                                   // the guest leaves before his action ends
        // The script must end and play resume, each within 3 frames, even though the action was
        // cut short.
        assertTrue("script ends in play", Game.until(16, 3) && Game.until(4, 3));
        assertFalse(t.inCutscene || Cutscene.playing);
        assertEquals(0, SaveSlots.cutsceneTimer + SaveSlots.eventTimer);
        GameCanvas.player.setPosition(48, 200);
        // Forty frames let the camera return to the hero near x 48 and let him fall to the floor
        // at y 288.
        Game.frames(40);
        assertTrue("camera follows", Camera.x < 100);
        assertEquals("hero landed", 288 << 8, GameCanvas.player.posY);
    }

    @Test
    public void scriptsBranchOnQuestStatusAndKillCount() throws Exception {
        // Set before newGame to show that starting a game resets it.
        SaveSlots.counts[1] = 1;
        Game.newGame();
        assertEquals("new game clears kills", 0, SaveSlots.counts[1]);
        ItemRecord.all[0].status = 1;
        talk();
        choose(0);
        assertTrue(Game.until(14, 10));
        // Status 1 with no kill stays 1 when the board opens, not done.
        assertEquals("no kill, not done", 1, ItemRecord.all[0].status);
        Game.tap(Game.SOFT_RIGHT);
        assertTrue(Game.until(4, 10));
        GameCanvas.player.setPosition(1500, 288);   // shrine visit with quest 1 not taken
        Game.frames(10);
        // The shrine leaves quest 1 at 0 when it has not been taken.
        assertEquals(0, ItemRecord.all[1].status);
        ItemRecord.all[1].status = 1;
        // Stepping away to x 1300 first lets the shrine trigger again on the return.
        GameCanvas.player.setPosition(1300, 288);
        Game.frames(3);
        GameCanvas.player.setPosition(1500, 288);
        Game.frames(3);
        // With the quest taken the visit marks it done, 99.
        assertEquals("visited", 99, ItemRecord.all[1].status);
        assertTrue("message", GameCanvas.messageVisible);
        Game.tap(Game.FIRE);
    }
}
