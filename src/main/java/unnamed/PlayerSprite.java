/*
 * Runs the hero's per-tick logic, input handling and drawing, and keeps its inventory. update()
 * runs the base sprite update, applies burn and poison drains and level-ups, then calls
 * updateTick. updateTick picks a branch by phase (stats[37]) and sheet (zone), and then by
 * currentState, choosing actions through performAction and setAction and moving the fixed-point
 * position (256 units to a pixel). A combo machine made of startMove, updateMoveQueue and
 * fireQueuedMove shares the static activeRows, stepIndex, selectedIndex and the pathTimer window
 * to choose attack animations. Equipment lives in the static items table and stackable consumables
 * in bag, both keyed by item key strings. draw advances several timers, so it is expected once per
 * frame.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most movement, combo and flight fields are static, so every PlayerSprite shares them and they
 * keep their values across resetState unless it clears them.
 */
public final class PlayerSprite extends Sprite implements ActionIds
{
	/**
	 * Counted up by updateTimers on each tick outside state 4 and reset to 0 whenever stamina
	 * regenerates.
	 */
	public static int tickCounter;
	/**
	 * Set by setPhase (120 to 300) or by bag item kind 9 (100). While it is above 0, draw shows a
	 * bar whose fill is scaled by energy / 100.
	 */
	public int energy;
	public int pendingAction;
	/**
	 * Set by bag item kind 10 and while the hint bubble plays, and cleared when the hint animation
	 * ends.
	 */
	public boolean showingBubble;
	/**
	 * Countdown that runs while CraftScreen.bonusCount is above 1. When it reaches 0 outside state
	 * 4, health is set to 0.
	 */
	public int effectTimer;
	/**
	 * True while the hero is transformed into a form whose sheet is neither 0 nor 1.
	 */
	public static boolean moving;
	/**
	 * Flight unlocked. learnSkill(1) or SaveSlots.flags[7] == 1 turns it on, and flags[7] == 2
	 * turns it off.
	 */
	public static boolean flying = false;
	/**
	 * Either 0 or 9, added to the base action ids in phase 0 on sheet 1. The value 9 selects the
	 * variant set used on a safe tile.
	 */
	private static int stateOffset;
	/**
	 * While set, shouldSkipFrame counts flashCounter up and clears this flag after 11 calls. It
	 * does not hide any frame.
	 */
	public static boolean flashing = false;
	/**
	 * When set, draw shows frame SaveSlots.flags[11] - 1 of the skill icon strip.
	 */
	private static boolean showSkillIcon = false;
	/**
	 * Tutorial handshake: handleSkillInput advances the step by 30 on the tick after this becomes
	 * true.
	 */
	public static boolean skillReady = false;
	/**
	 * Set once the tutorial step's key was pressed. From then on, ticks with no key are no longer
	 * swallowed.
	 */
	public static boolean pendingSkillUse = false;
	/**
	 * While set, updateTimers drains one point of stamina (stats[2]) per tick.
	 */
	public static boolean hovering;
	/**
	 * Set on entering state 19. updateHover waits for the start animation to finish, then lifts
	 * the hero 16 px.
	 */
	public static boolean landing;
	/**
	 * Set when the hero is hit while hovering. shouldSkipFrame blinks the sprite and then resumes
	 * hover.
	 */
	private static boolean hurtFlash = false;
	private static int flashCounter = 0;
	/**
	 * Direction chosen in updateHover: -1 for none, 0 to 7 for the key that won. It selects which
	 * neighbouring tile gets probed.
	 */
	private static int hoverDirection = -1;
	/**
	 * Scratch tile coordinates shared between methods. Each user writes them before reading,
	 * except state 4 of phase 0 on sheet 1, which reuses the values set earlier in the same tick.
	 */
	private static int tileCol;
	private static int tileRow;
	/**
	 * Fixed-point position restored when the state-4 action ends with health left.
	 */
	public static int savedX = 0;
	public static int savedY = 0;
	/**
	 * Cleared when the actor scan finds an Enemy in range. With it true and vx at 0, walking drops
	 * back to idle.
	 */
	public boolean nearbyEnemy;
	/**
	 * Reference height for the long-fall check in performAction, state 10.
	 */
	public int fallStartY;
	public static byte longFallTiles = 7;
	/**
	 * Combo window in ticks. startMove and fireQueuedMove set it to 12 and updateMoveQueue counts
	 * it down; -1 marks a matched step waiting to fire.
	 */
	public int pathTimer;
	/**
	 * Each row is a three-step key sequence. Every step is key 16384, the same key that starts a
	 * combo.
	 */
	public static final int[][] comboKeys = {{1 << 14, 1 << 14, 1 << 14}, {1 << 14, 1 << 14, 1 << 14}};
	/**
	 * Action ids played per row and step, indexed like comboKeys. For example, row 1, step 2
	 * plays action 24.
	 */
	public static final int[][] animationTable = {{19, 20, 21}, {22, 23, 24}};
	/**
	 * Two rows, so activeRows uses bits 0 and 1.
	 */
	public static final int comboRows = PlayerSprite.comboKeys.length;
	/**
	 * Bitmask of combo rows still in play; bit r stands for row r of comboKeys.
	 */
	public static int activeRows;
	/**
	 * Step reached in the current combo, shared by every row.
	 */
	public static byte stepIndex;
	/**
	 * Row matched by updateMoveQueue and waiting for fireQueuedMove, or -1 when none is waiting.
	 */
	public static int selectedIndex;
	/**
	 * Set when the death animation finishes. Cleared by resetState and by each update in play
	 * scenes.
	 */
	public static boolean gameOver;
	/**
	 * Worked trace for updateMessage: messageTicks goes 0 to 10 without ending the message, and
	 * the 12th call (ticks 11 > 10) clears it. A message therefore lasts 11 painted frames after
	 * showMessage.
	 */
	public static boolean messageActive;
	public static int messageTicks;
	/**
	 * Hint bubble animation (sheet 9, animation 18), rebuilt by paintHint when it is missing.
	 */
	public CraftDialog hintSprite;
	public boolean showingHint = false;
	public CraftDialog secondarySprite;

	// The hero's inventory
	public static Hashtable items = new Hashtable();
	/**
	 * Stackable consumables keyed by key string. The stack count is in data[2] and is capped at
	 * 999.
	 */
	public static Hashtable bag = new Hashtable();
	/**
	 * Pre-incremented by addItemToBag, so the first item added gets id 0.
	 */
	public static int nextItemId = -1;
	public static int itemCount = 0;

	/**
	 * Two starting entries built by clearState. copyStateFrom shares this array between sprites.
	 */
	public ItemDef[] equipment = new ItemDef[2];

	// Sprite sheet of the current form (ItemTable.animations index), set by setPhase
	public int zone;
	// Frame handed to anim.draw, taken from the sheet when the form changes
	public Object palette;
	// Animation that last acted (canAct); 1548 re-arms
	public int lastAnim;
	/**
	 * Ticks spent walking, also used as the jump-hold budget in updateJumpHold. Phase 1–7 walking
	 * counts it the same way.
	 */
	public int waitCount;
	// True from leaving the ground until landing
	public boolean attacking;
	/**
	 * Cleared when the hero drops down through tile 17.
	 */
	public boolean climbing;
	/**
	 * When set, updateStatus keeps the current action on a hit instead of playing the hurt action.
	 * updateStatus clears it each time it handles a hit.
	 */
	public boolean jumpQueued;
	/**
	 * Each base update outside state 4 costs a tenth of max health and forces state 4.
	 */
	public boolean burning;
	public boolean poisoned;
	public int poisonTimer;
	/**
	 * While set, update runs checkFalling every tick after the drains.
	 */
	public boolean menuRequested;
	/**
	 * Result of checkCollision for the platform currently in grabbed, reset to 0 when the platform
	 * is left.
	 */
	public int collisionFlags;
	public int power;
	public boolean powered;
	/**
	 * CraftDialog animations drawn and advanced by drawAt. Each one is removed once its animation
	 * sets flag 4.
	 */
	public Vector effects = new Vector();
	// Effect played at the feet after a landed hit (sheet 9, animations 10 and 11)
	public CraftDialog hitEffect;
	/**
	 * Set by onHit after a landed hit. The paint methods clear it when hitEffect finishes.
	 */
	public boolean showHitEffect;
	// Text shown by showMessage while messageActive runs
	private String message;
	// Learned skill ids as bits
	public static int skills;
	/**
	 * Notices cleared by draw once noticeTimer has counted down to 0.
	 */
	public static boolean firstNotice;
	public static boolean secondNotice;
	public static int noticeTimer;

	/**
	 * Calls the base reset first so the flag and position fields start clean, then adds this
	 * sprite's flag bits and enters idle state 0.
	 */
	public final void resetState()
	{
		super.resetState();
		// 0x1000001 sets bit 0, which setState also manages, and bit 24.
		this.flags |= 0x1000001;
		reset();
		// valid true lets performAction pick the idle action for the current phase and sheet.
		performAction(0, -1, true);
		hitEffect = null;
		Sprite.lockedExit = false;
		PlayerSprite.gameOver = false;

		tickCounter = 0;
		this.energy = 0;

		this.pendingAction = 0;
		this.showingBubble = false;
		this.effectTimer = 0;

		PlayerSprite.moving = false;
	}

	// Clear state on new game
	public final void clearState()
	{
		// Both inventory tables are static, so clearing them empties them for every PlayerSprite.
		items.clear();
		bag.clear();

		nextItemId = -1;
		itemCount = 0;
		equipment = new ItemDef[2];

		// Zeroes all stats first. The assignments below then give the starting values.
		for (int idx = 0; idx < stats.length; idx++)
		{
			stats[idx] = 0;
		}

		// The loop further down overwrites stats[20] to stats[24], including these -1 markers
		// and stats[24] = 2. After clearState all five slot entries are 0.
		stats[41] = 1;

		stats[21] = -1;
		stats[22] = -1;
		stats[20] = -1;
		stats[24] = -1;
		stats[27] = -1;

		stats[31] = 1;
		stats[33] = 1;
		stats[34] = 0;

		// Health and max health both start at 1000.
		stats[1] = 1000;
		stats[0] = 1000;
		// stats[2] is stamina: updateTimers caps it at 100, flight needs the full 100, and drop
		// and dash moves cost 30 each.
		stats[3] = 100;
		stats[2] = 100;
		// stats[4] is the base hit value. applyHitEffectsSelf turns it into 18 ± 18/10, which is
		// 17 to 19, and spawnDrop gives its spawn half, 9.
		stats[4] = 18;
		stats[5] = 2;

		stats[11] = 0;
		stats[6] = 15;
		stats[14] = 0;

		stats[24] = 2;
		setLevel(1);

		this.showHitEffect = false;

		// Clearing stats[37] returns the hero to phase 0.
		this.effects.removeAllElements();
		stats[37] = 0;

		for (int i = 0; i < 5; i++)
		{
			stats[20 + i] = 0;
		}

		// The starting pieces go into the equipment array, not into items, so they add no bonuses
		// and the slot entries stay 0.
		equipment[0] = ItemDef.create(2, InitialData.values[0][3]);
		equipment[1] = ItemDef.create(2, InitialData.values[0][5]);
		// stats[38] is zeroed here and on each transformation in setPhase.
		stats[38] = 0;
		stats[39] = 0;
		tickCounter = 0;
	}

	/**
	 * Builds a new animation from the phase's sheet at the current pixel position, then acts only
	 * when the phase differs from stats[37]. On a change it stores the phase, plays the change
	 * action (or state 4 when hard is true), and sets moving and energy. For example, setPhase(3,
	 * false) from phase 0 selects sheet 45, stores 3, plays state 14 with action 15, and sets
	 * energy 150.
	 */
	public final void setPhase(final int to, final boolean hard) {
		// Maps each phase to a sprite sheet index. Phases 6 and 7 share sheet 4. A `to` outside
		// 0–7 leaves zone unchanged.
		if (to == 0) zone = 0;
		else if (to == 1) zone = 46;
		else if (to == 2) zone = 47;
		else if (to == 3) zone = 45;
		else if (to == 4) zone = 48;
		else if (to == 5) zone = 49;
		else if (to == 6) zone = 4;
		else if (to == 7) zone = 4;

		// The animation is rebuilt on every call, even when `to` equals the current phase, so the
		// palette below is refreshed as well.
		this.anim = new CraftDialog(ItemTable.animations[zone], this.posX >> 8, this.posY >> 8);
		this.palette = this.anim.info.getPalette();

		// valid false only updates the state flags. The action comes from the lines below or from
		// the change branch.
		performAction(0, -1, false);
		if (to == 0) { this.setAction(4); }

		// Repeating the current phase skips everything below, so energy and moving keep their
		// values.
		if (stats[37] != to) {
			stats[37] = (short) to;
			if (hard) { performAction(4, -1, true); }
			else {
				performAction(14, -1, false);
				if (to == 0) { this.setAction(43); }
				else if (to == 1) { this.setAction(15); }
				else if (to == 2) { this.setAction(15); }
				else if (to == 3) { this.setAction(15); }
				else if (to == 4) { this.setAction(15); }
				else if (to == 5) { this.setAction(15); }
				else if (to == 6) { this.setAction(25); }
				else if (to == 7) { this.setAction(25); }
			}

			// Sheets 0 and 1 end the transformation: moving turns off, the energy bar is emptied
			// and hurtTimer is cleared.
			if (zone == 0 || zone == 1)
			{
				PlayerSprite.moving = false;
				this.energy = 0;
				this.hurtTimer = 0;
				return;
			}

			stats[38] = 0;
			PlayerSprite.moving = true;

			// Energy by phase: 120 for phases 1–2, 150 for phase 3, 200 for phases 4–5, 300 for
			// phases 6–7. The final else covers any other phase value.
			if (to == 1) { this.energy = 120; }
			else if (to == 2) { this.energy = 120; }
			else if (to == 3) { this.energy = 150; }
			else if (to == 4) { this.energy = 200; }
			else if (to == 5) { this.energy = 200; }
			else if (to == 6) { this.energy = 300; }
			else if (to == 7) { this.energy = 300; }
			else this.energy = 100;
			this.hurtTimer = 0;
		}
	}

	/**
	 * The assignments share the other sprite's arrays by reference, so later changes through
	 * either sprite show in both.
	 */
	public final void copyStateFrom(final PlayerSprite from)
	{
		this.equipment = from.equipment;
		this.stats = from.stats;
	}

	/**
	 * After the base setState, flag bit 0 is on only in states 0, 2 and 18 with no platform
	 * grabbed. Resetting lastAnim to 1548 lets canAct allow one hit in the new state. The method
	 * always returns true.
	 */
	public final boolean setState(final int to)
	{
		super.setState(to);

		if ((to == 0 || to == 2 || to == 18) && this.grabbed == null) { this.flags |= 0x0000001; }
		else { this.flags &= ~0x0000001; }

		this.lastAnim = 1548;

		return true;
	}

	/**
	 * Sets state toId, then picks that state's action by form: fixed ids for phase 0 on sheet 1,
	 * separate ids for phases 1–5 and above 5 in some states, otherwise
	 * ActionIds.actionIds[toId][0]. States not in the switch keep the previous action. A particle
	 * other than -1 sets that flag on the animation. The method always returns true.
	 */
	public final boolean performAction(final int toId, final int particle, final boolean valid)
	{
		this.setState(toId);

		// With valid false, only the flags from setState change. The caller must pick the
		// action itself with setAction, as the phase 1–7 branches do.
		if (!valid) return true;
		if (particle != -1) this.anim.setFlag(particle);

		switch(toId)
		{
			// State 0 on sheet 1 in phase 0 uses action 1. Every other form takes column 0 of row
			// 0.
			case 0: if(stats[37] == 0 && zone == 1) this.setAction(1); else this.setAction(ActionIds.actionIds[0][0]); break;
			case 2:
				if(stats[37] == 0 && zone == 1) this.setAction(2);
				else this.setAction(ActionIds.actionIds[2][0]);
				break;
			// State 4 chooses by form: on sheet 1 it plays 20 while health remains and 21
			// otherwise; phases 1–5 play 13; higher phases play 21.
			case 4:
				if(stats[37] == 0 && zone == 1) {
					if(stats[0] > 0) this.setAction(20);
					else this.setAction(21);
				} else if(stats[37] >= 1 && stats[37] <= 5 ) {
					this.setAction(13);
				} else if(stats[37] > 5) {
					this.setAction(21);
				} else {
					this.setAction(ActionIds.actionIds[4][0]);
				}
				// Every branch of state 4 also sets animation flag 8.
				this.anim.setFlag(8);
				break;
			case 5: if(stats[37] == 0 && zone == 1) this.setAction(0); else this.setAction(ActionIds.actionIds[5][0]); break;
			// The default action for state 6 is column 1 of its row, not column 0.
			case 6: if(stats[37] == 0 && zone == 1) this.setAction(6); else if(stats[37] >= 1 && stats[37] <= 5) this.setAction(7); else if(stats[37] > 5) this.setAction(16); else this.setAction(ActionIds.actionIds[6][1]); break;
			case 9: if(stats[37] == 0 && zone == 1) this.setAction(5); else this.setAction(ActionIds.actionIds[9][0]); break;
			case 10:
				if(stats[37] == 0 && zone == 1) {
					this.setAction(10);
				} else if(stats[37] >= 1 && stats[37] <= 5 ) {
					this.setAction(8);
				} else if(stats[37] > 5) {
					// The right side parses as (16 * longFallTiles) << 8, because * binds tighter
					// than <<. With longFallTiles 7 that is 112 << 8 = 28672, so the long-fall
					// action plays once posY is more than 112 pixels below fallStartY.
					this.setAction(16);
				} else if (this.posY - this.fallStartY > 16 * longFallTiles << 8) {
					// Fallen far enough since the last reference height
					this.setAction(ActionIds.actionIds[10][1]);
				} else {
					this.setAction(ActionIds.actionIds[10][0]);
				}
				break;
			case 15: this.setAction(ActionIds.actionIds[15][0]); break;
			default: break;
		}
		return true;
	}

	/**
	 * The choice is an XOR of forward with flag 0x80000001. With the flag clear, forward true
	 * gives 8 and false gives 4; with the flag set, the two results swap.
	 */
	public final int getFacingKey(boolean forward)
	{
		return(forward ^ this.hasFlag(0x80000001)) ? 8 : 4;
	}

	public final int getDiagonalKey(boolean forward)
	{
		// Same rule for the diagonal keys. forward true gives 64 with the flag clear and 32 with it
		// set.
		return (!(forward == this.hasFlag(0x80000001))) ? 64 : 32;
	}

	/**
	 * One tick of hero logic. A few early exits come first, then checks shared by every form (menu
	 * key, automatic potion, timers, bonus countdown). After that, exactly one form branch runs:
	 * phase 0 on sheet 0 hands off to the per-state update methods, while phase 0 on sheet 1,
	 * phases 1–5 and phases 6–7 run their state logic inline. Each branch returns, so later
	 * branches never run in the same tick.
	 */
	private void updateTick()
	{
		// The summoned flag swallows one whole tick and is cleared here.
		if (EnemyBehavior.summoned)
		{
			EnemyBehavior.summoned = false;
			return;
		}

		// In state 15 all key presses are consumed.
		if (currentState == 15) {
			KeyInput.consume();
		}

		// During the tutorial this can swallow the whole tick until the expected key is pressed;
		// the hero then stands instead of going on at the walk speed of his last tick.
		if (this.handleSkillInput()) { this.vx = 0; return; }

		updateMoveQueue();

		// Key 1024 opens scene 20 with the craft screen pushed to state 2.
		if (KeyInput.isPressed(1024))
		{
			GameCanvas.setScene(20);
			CraftScreen.pushState(2);
		}

		// Use a health potion automatically below 30% health
		int count;
		// Worked example: with max health 1000 the threshold is 300, so health 299 uses a potion
		// and adds 500, capped at 1000. count is read before the potion is used, so count <= 1
		// means the last potion has just been spent, and the two messages differ on that.
		if (stats[0] < stats[1] * 3 / 10 && (count = this.getItemCount(this.findItemOfType(8))) > 0) {
			this.useBagItem(findItemOfType(8));
			if (count <= 1) showMessage(0, "\u751f\u547d\u836f\u5242\u5df2\u7528\u5b8c", (byte) 0);
			else showMessage(0, "\u4f7f\u7528\u4e86\u751f\u547d\u836f\u5242", (byte) 0);
		}

		this.updateTimers();

		// bonusCount follows SaveSlots.flags[5]. When the value changes to one above 1, the
		// countdown restarts from that value.
		if (CraftScreen.bonusCount != SaveSlots.flags[5]) {
			CraftScreen.bonusCount = SaveSlots.flags[5];
			if (CraftScreen.bonusCount > 1) {
				GameCanvas.player.effectTimer = CraftScreen.bonusCount;
			}
		}

		// When the countdown ends, health drops to 0 and the death state starts, unless the hero
		// is already in state 4.
		if (CraftScreen.bonusCount > 1) {
			if (GameCanvas.player.effectTimer > 0) {
				GameCanvas.player.effectTimer--;
			} else if (this.currentState != 4) {
				this.stats[0] = 0;
				performAction(4, -1, true);
			}
		}

		// Phase 0 on sheet 0: flight handling, then dispatch to the per-state methods.
		if (this.stats[37] == 0 && zone == 0) {
			// Key 2048 with flight unlocked starts hovering only from idle state 0 and only with
			// full stamina. Otherwise a message is shown.
			if (KeyInput.isPressed(2048) && flying) {
				if (this.currentState == 0) {
					if (this.stats[2] >= 100) {
						int actionId = ActionIds.actionIds[19][0];
						this.setState(19);
						this.setAction(actionId);
						landing = true;
						hoverDirection = -1;
					} else {
						showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte) 0);
					}
				}
			} else if (KeyInput.isPressed(2048)) {
				showMessage(0, "\u98de\u884c\u5c1a\u672a\u5f00\u542f", (byte) 0);
			}

			// A value of 1 in SaveSlots.flags[7] forces flight on and refills stamina. A value of
			// 2 ends it. Both values are consumed here.
			if (SaveSlots.flags[7] == 1 && this.currentState == 0) {
				flying = true;
				SaveSlots.flags[7] = 0;
				int actionId = ActionIds.actionIds[19][0];
				this.setState(19);
				this.setAction(actionId);
				this.stats[2] = 100;
				landing = true;
				hoverDirection = -1;
			} else if (SaveSlots.flags[7] == 2 && this.currentState == 19) {
				flying = false;
				SaveSlots.flags[7] = 0;
				this.setState(2);
				hovering = false;
			}

			// SaveSlots.flags[9] opens scene 20 with the craft screen in state 1. A value of 1
			// sets isForge, any larger value clears it, and the flag is then consumed.
			if (SaveSlots.flags[9] >= 1) {
				CraftScreen.isForge = SaveSlots.flags[9] == 1;
				GameCanvas.setScene(20);
				CraftScreen.pushState(1);
				SaveSlots.flags[9] = 0;
			}

			// The current frame's event is applied before the state update runs.
			this.runEffect(this.frameEvent());
			switch (this.currentState) {
				case 0: this.updateIdle(); break;
				case 2: this.updateWalk(); break;
				case 3: this.updateRecover(); break;
				case 4: this.updateReturn(); break;
				case 5: this.updateHurt(); break;
				case 6: this.updateFight(); break;
				case 9: this.updateRun(); break;
				case 10: this.updateExplore(); break;
				// States 12 and 13 hold hurtTimer at 2 each tick while their actions run.
				case 12: this.hurtTimer = 2; this.spawnDrop(); break;
				case 13: this.hurtTimer = 2; this.updateEquipMenu(); break;
				case 14: this.updateRest(); break;
				case 15: this.updateResult(); break;
				case 19: this.updateHover(); break;
				default: break;
			}
			return;
		}
		// Phase 0 on sheet 1: inline state logic using stateOffset variants.
		if (this.stats[37] == 0 && zone == 1) {
			// On a safe tile, actions 2 to 10 move up 9 to their variants, e.g. 3 becomes 12. Off
			// it, actions 11 to 14 move back down, so 12 returns to 3.
			if (Sprite.isSafeTile(TileMap.map.tileAt((this.posX >> 8) / TileMap.TILE, (this.posY >> 8) / TileMap.TILE))) {
				if (this.action > 1 && this.action <= 10) {
					this.setAction(this.action + 9);
				}
				stateOffset = 9;
			} else if (this.action < 15) {
				if (this.action > 10) {
					this.setAction(this.action - 9);
				}
				stateOffset = 0;
			}
			this.runEffect(this.frameEvent());

			// The row uses the pixel one below the foot point, so a foot standing exactly on a
			// tile boundary reads the tile underneath.
			PlayerSprite.tileCol = (this.posX >> 8) / TileMap.TILE;
			PlayerSprite.tileRow = ((this.posY >> 8) + 1) / TileMap.TILE;
			// Tile 13 costs a fifth of max health, 200 of 1000, and forces state 4. The currentState
			// check keeps this from repeating during state 4.
			if (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow) == 13 && this.currentState != 4) {
				this.stats[0] -= this.stats[1] / 5;
				performAction(4, -1, true);
			}

			switch(this.currentState)
			{
				// State 0 turns into state 2 at once on every tick, so this form never rests in
				// state 0.
				case 0:
					performAction(2, -1, true);
					if (checkFalling()) return;
					if (this.action == 1 && KeyInput.isPressed(getFacingKey(true))) {
						performAction(2, -1, true);
					}
					break;
				case 2: {
					// With stateOffset 9 these three become 11, 12 and 13.
					int swimAction = 2 + stateOffset;
					int rightAction = 3 + stateOffset;
					int leftAction = 4 + stateOffset;
					if (checkFalling()) return;
					if (tryGuard()) return;
					this.nearbyEnemy = true;
					for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index]) {
						Sprite other;
						if ((other = GameCanvas.actors[index]) instanceof Enemy && isTargetInRange(other)) {
							this.nearbyEnemy = false;
							break;
						}
					}
					if (Camera.follow) this.applyHitEffects(Camera.target);
					if (this.action != swimAction && this.action != rightAction && this.action != leftAction) break;
					if (KeyInput.isHeld(8) && this.action != rightAction) { this.setAction(rightAction); break; }
					if (KeyInput.isHeld(4) && this.action != leftAction) { this.setAction(leftAction); break; }
					if (!KeyInput.isHeld(4) && !KeyInput.isHeld(8) && this.action != swimAction) { this.setAction(swimAction); break; }
					// Key 1, pressed or held, starts state 6 unless a direction change above
					// already ended the tick.
					if (!KeyInput.isPressed(1) && !KeyInput.isHeld(1)) break;
					performAction(6, -1, true);
					break;
				}
				// Over tile 0 the hero sinks 10 px per tick while in state 4.
				case 4:
					if (TileMap.map.tileAt(tileCol, tileRow) == 0) { this.posY += 2560; }
					if (this.stats[0] <= 0) {
						if (this.action != 21) this.setAction(21);
						if (this.action == 21 && this.anim.hasFlag(4)) { PlayerSprite.gameOver = true; }
						return;
					}
					// When action 20 finishes, the hero moves 48 px along x and 16 px up, then
					// returns to state 2.
					if (this.action == 20 && this.anim.hasFlag(4)) { this.posX += 12288; this.posY -= 4096; this.performAction(2, -1, true); }
					break;
				case 5:
					this.stopMove();
					if (this.vy > 0) {
						// accelY climbs in steps of 256 and stops at 768: 0, 256, 512, 768. Half of
						// it, at most 384, is added to vy per tick.
						this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
						this.vy += (this.accelY >> 1);
					}
					if (this.vy <= 0 && this.hitCeiling) { this.vy = 0; }
					if (this.anim.hasFlag(4)) {
						if (this.stats[0] > 0) { this.performAction(2, -1, true); break; }
						this.performAction(4, -1, true);
					}
					break;
				// Jump for this form, in four stages selected by the current action: start, rise,
				// land, end.
				case 6: {
					int jumpStartAction = 6 + stateOffset;
					int riseAction = 7 + stateOffset;
					int landAction = 8 + stateOffset;
					int endAction = 9 + stateOffset;
					if (this.action != jumpStartAction && handleLanding()) return;
					if (this.vy > 0) {
						this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
					}
					// During the rise action, vy gains another 256 upward per tick while waitCount
					// is below 4 × the delay.
					if (this.vy <= 0 && this.waitCount < 4 * Settings.getDelay() && this.action == riseAction) {
						this.vy -= 256;
					}
					if (this.vy <= 0 && this.hitCeiling) { this.vy = 0; }
					// A fall faster than 10240 (40 px per tick) unlocks the camera.
					if (this.vy > 10240) { Camera.setLocked(false); }
					if (this.action == jumpStartAction) {
						if (this.anim.hasFlag(4)) { this.attacking = true; this.setAction(riseAction); }
						break;
					}
					if (this.action == riseAction) {
						if (this.vy >= 0) { this.clearFlag(1077936128); this.vy = 0; this.setAction(landAction); }
						break;
					}
					if (this.action == landAction) {
						this.vy = 0;
						if (this.anim.hasFlag(4)) { this.setAction(endAction); }
						break;
					}
					if (this.action == endAction) {
						handleLanding();
						break;
					}
					checkFalling();
					handleLanding();
					break;
				}
				case 9: {
					int idleAction = 5 + stateOffset;
					if (checkFalling()) return;
					if (this.action == idleAction && !KeyInput.isHeld(2)) {
						performAction(2, -1, true);
					}
					break;
				}
				case 10:
					if (checkFalling()) return;
					if (this.anim.hasFlag(4)) { performAction(2, -1, true); }
					break;
				default:
					break;
			}
			return;
		}
		// Phases 1–5 use fixed action ids: 4 idle, 5 walk, 6 stop, 7 jump, 8 fall, 9 land, 10 and
		// 11 diagonal jump, 13 death.
		if (this.stats[37] >= 1 && this.stats[37] <= 5) {
			this.runEffect(this.frameEvent());
			// State 14 is the transformation animation. Nothing else runs until it finishes, then
			// the idle action 4 plays.
			if (this.currentState == 14) { if (this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); } return; }
			// In phases 1–5, a hit either starts the death action (13) with hurtTimer 6 or enters
			// state 5. The same flag is then cleared through clearFlag.
			if (this.hasFlag(1074790400)) {
				if (this.stats[0] <= 0) {
					this.setState(4, false);
					this.setAction(13);
					this.hurtTimer = 6;
				} else {
					this.setState(5);
				}
				if (this.vy <= 0) this.vy = 0;
				this.clearFlag(1074790400);
				this.anim.clearFlag(4);
				this.anim.setFlag(8);
			}
			// Leaving the ground without a platform to stand on switches to state 6 with the fall
			// action 8.
			if (this.currentState != 6 && this.currentState != 5 && this.currentState != 4 && !this.onGround && this.grabbed == null) { this.attacking = true; this.setState(6); this.setAction(8); return; }
			final int tileX = (this.posX >> 8) / TileMap.TILE;
			final int tileY = ((this.posY >> 8) + 1) / TileMap.TILE;
			// Tile 17 underfoot lets key 2 drop the hero 16 px through it.
			if (TileMap.map.tileAt(tileX, tileY) == 17) {
				if (KeyInput.isPressed(2)) { this.climbing = false; this.posY += 4096; this.attacking = true; this.setState(6); this.setAction(8); return; }
			} else if (TileMap.map.tileAt(tileX, tileY) == 13) {
				this.setState(4);
				this.setAction(13);
				this.anim.setFlag(8);
			}
			switch(this.currentState)
			{
				// From idle action 4: the facing key starts walking with action 5, key 1 jumps
				// with action 7, and keys 32 and 64 first turn to the matching side, then jump
				// with action 10.
				case 0:
					this.tryTurn();
					if (this.action == 4) {
						if (KeyInput.isPressed(this.getFacingKey(true))) { this.performAction(2, -1, false); this.setAction(5); }
						if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
							this.performAction(6, -1, false);
							this.setAction(7);
						} else if (KeyInput.isPressed(32) || KeyInput.isHeld(32)) {
							if (!this.hasFlag(0x80000001)) this.turnAround();
							this.performAction(6, -1, false);
							this.setAction(10);
						} else if (KeyInput.isPressed(64) || KeyInput.isHeld(64)) {
							if (this.hasFlag(0x80000001)) this.turnAround();
							this.performAction(6, -1, false);
							this.setAction(10);
						}
					}
					break;
				case 2:
					// waitCount decides how walking stops: after more than 8 ticks of walking,
					// releasing the key plays stop action 6, otherwise idle resumes at once.
					++waitCount;
					for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index])
					{
						Sprite other;
						if ((other = GameCanvas.actors[index]) instanceof Enemy && this.isTargetInRange(other))
						{
							this.nearbyEnemy = false;
							break;
						}
					}
					if (Camera.follow) this.applyHitEffects(Camera.target);
					if (this.action == 5) {
						if (!KeyInput.isHeld(this.getFacingKey(true))) {
							if (waitCount > 8) { waitCount = 0; this.setAction(6); return; }
							this.performAction(0, -1, false);
							this.setAction(4);
							return;
						}
						if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
							this.performAction(6, -1, false);
							this.setAction(7);
						} else if (KeyInput.isPressed(32) || KeyInput.isHeld(32)) {
							if (!this.hasFlag(0x80000001)) this.turnAround();
							this.performAction(6, -1, false);
							this.setAction(10);
						} else if (KeyInput.isPressed(64) || KeyInput.isHeld(64)) {
							if (this.hasFlag(0x80000001)) this.turnAround();
							this.performAction(6, -1, false);
							this.setAction(10);
						}
						break;
					}
					if (this.action == 6 && this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); }
					break;
				// With no health left, death action 13 runs to its end, then gameOver is set and
				// the hero returns to phase 0. With health left, the hero goes back to the saved
				// position.
				case 4:
					if (this.stats[0] <= 0) {
						if (this.action != 13) this.setAction(13);
						if (this.action == 13 && this.anim.hasFlag(4)) { PlayerSprite.gameOver = true; this.setPhase(0, true); }
						return;
					}
					if (this.action == 13) { this.posX = PlayerSprite.savedX; this.posY = PlayerSprite.savedY; this.performAction(0, -1, false); this.setAction(4); }
					break;
				case 5:
					this.stopMove();
					if (this.vy > 0) {
						this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
						this.vy += (this.accelY >> 1);
					}
					if (this.vy <= 0 && this.hitCeiling) { this.vy = 0; }
					if (this.anim.hasFlag(4)) {
						if (this.stats[0] > 0) { this.performAction(0, -1, false); this.setAction(4); break; }
						this.performAction(4, -1, false);
						this.setAction(13);
					}
					break;
				// In the air: falling sets flag 1077936128 and steps accelY up to 768. Touching
				// ground or a platform switches to the land action 9.
				case 6:
					this.tryTurn();
					if (this.vy >= 0) { this.setFlag(1077936128); this.accelY = this.accelY == 768 ? 768 : this.accelY + 256; }
					if (this.action != 9) {
						// Scene 17 skips the landing action and goes straight back to idle.
						if (this.onGround) { this.attacking = false; if (GameCanvas.nextSceneId == 17) { this.performAction(0, -1, false); this.setAction(4); return; } this.setAction(9); return; }
						if (this.grabbed != null) { this.attacking = false; this.setAction(9); return; }
					}
					// vx becomes ±2048 by facing while the forward key is held.
					if (KeyInput.isPressed(this.getFacingKey(true)) || KeyInput.isHeld(this.getFacingKey(true))) { this.vx = this.getFacing() * 2048; }
					if (this.vy <= 0 && this.hitCeiling) { this.vy = 0; }
					if (this.vy > 10240) { Camera.setLocked(false); }
					// The rise actions 7 and 10 switch to 8 and 11 once vy stops being negative.
					if (this.action == 7) {
						if (!this.attacking) { this.attacking = true; this.stopMove(); }
						if (this.vy >= 0) { this.clearFlag(1077936128); this.setAction(8); }
						break;
					}
					if (this.action == 9) {
						if (this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); }
						break;
					}
					if (this.action == 10) {
						if (!this.attacking) { this.attacking = true; this.stopMove(); }
						if (this.vy >= 0) { this.clearFlag(1077936128); this.setAction(11); }
						break;
					}
					if (this.action == 12 && this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); }
					break;
				default:
					break;
			}
			return;
		}
		// Phases 6 and 7 use action 16 to fall, 17 to land, 21 for death and 8 or 9 for attacks.
		if (this.stats[37] == 6 || this.stats[37] == 7) {
			this.runEffect(this.frameEvent());
			if (this.currentState == 14) { if (this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); } return; }
			if (this.hasFlag(1074790400)) {
				if (this.stats[0] <= 0) {
					this.setState(4, false);
					this.setAction(13);
					this.hurtTimer = 6;
				} else {
					this.setState(5);
				}
				if (this.vy <= 0) { this.vy = 0; }
				this.clearFlag(1074790400);
				this.anim.clearFlag(4);
				this.anim.setFlag(8);
			}
			if (this.currentState != 6 && this.currentState != 5 && this.currentState != 4 && !this.onGround && this.grabbed == null) { this.attacking = true; this.setState(6); this.setAction(16); return; }
			final int tileX = (this.posX >> 8) / TileMap.TILE;
			final int tileY = ((this.posY >> 8) + 1) / TileMap.TILE;
			if (TileMap.map.tileAt(tileX, tileY) == 17) {
				if (KeyInput.isPressed(2)) { this.climbing = false; this.posY += 4096; this.attacking = true; this.setState(6); this.setAction(16); return; }
			} else if (TileMap.map.tileAt(tileX, tileY) == 13) {
				this.setState(4);
				this.setAction(21);
			}
			switch(this.currentState)
			{
				case 0:
					this.tryTurn();
					// Key 16384, pressed or held, enters attack state 3 in both idle and walk.
					if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) { this.setState(3); }
					if (this.action == 4 && KeyInput.isPressed(this.getFacingKey(true))) { this.performAction(2, -1, false); this.setAction(6); return; }
					break;
				case 2:
					++waitCount;
					for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index])
					{
						Sprite other;
						if ((other = GameCanvas.actors[index]) instanceof Enemy && this.isTargetInRange(other))
						{
							this.nearbyEnemy = false;
							break;
						}
					}
					if (Camera.follow) this.applyHitEffects(Camera.target);
					if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) { this.setState(3); }
					if (this.nearbyEnemy && this.vx == 0) { this.performAction(0, -1, false); this.setAction(4); }
					if (this.action == 6 && !KeyInput.isHeld(this.getFacingKey(true))) { this.performAction(0, -1, false); this.setAction(4); return; }
					break;
				// One of attack actions 8 and 9 is chosen at random when state 3 begins. The check
				// skips the roll once either is playing.
				case 3:
					if (this.action != 8 && this.action != 9) {
						if (DrawUtil.random(0, 100) < 50) this.setAction(8); else this.setAction(9);
					}
					// Runs each tick, but canAct inside limits it to one hit per action.
					this.applyHitEffectsSelf();
					if (this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); return; }
					break;
				case 4:
					if (this.stats[0] <= 0) {
						if (this.action != 21) this.setAction(21);
						if (this.action == 21 && this.anim.hasFlag(4)) { PlayerSprite.gameOver = true; this.setPhase(0, true); }
						return;
					}
					if (this.action == 21) { this.posX = PlayerSprite.savedX; this.posY = PlayerSprite.savedY; this.performAction(0, -1, false); this.setAction(4); }
					break;
				case 5:
					this.stopMove();
					if (this.vy > 0) {
						this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
						this.vy += (this.accelY >> 1);
					}
					if (this.vy <= 0 && this.hitCeiling) { this.vy = 0; }
					if (this.anim.hasFlag(4)) {
						if (this.stats[0] > 0) { this.performAction(0, -1, false); this.setAction(4); return; }
						this.performAction(4, -1, false);
						this.setAction(21);
						return;
					}
					break;
				case 6:
				case 10:
					this.tryTurn();
					if (this.vy >= 0) { this.setFlag(1077936128); this.accelY = this.accelY == 768 ? 768 : this.accelY + 256; }
					if (this.action != 17) {
						if (this.onGround) { this.attacking = false; if (GameCanvas.nextSceneId == 17) { this.performAction(0, -1, false); this.setAction(4); return; } this.setAction(17); return; }
						if (this.grabbed != null) { this.attacking = false; this.setAction(17); return; }
					}
					if (KeyInput.isPressed(this.getFacingKey(true)) || KeyInput.isHeld(this.getFacingKey(true))) { this.vx = this.getFacing() * 2048; }
					if (this.vy <= 0 && this.hitCeiling) { this.vy = 0; }
					if (this.vy > 10240) { Camera.setLocked(false); }
					// Whenever vy is not negative, action 16 is set again.
					if (this.vy >= 0) { this.clearFlag(1077936128); this.setAction(16); }
					if (this.action == 17 && this.anim.hasFlag(4)) { this.performAction(0, -1, false); this.setAction(4); return; }
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns true to swallow the whole tick. In tutorial mode (loadMode 2) with a step from 1 to
	 * 29, a wrong key is consumed and the tick dropped. The expected key lets the tick run and
	 * marks pendingSkillUse; steps 4 and 6 also set skillReady at once. Other steps wait for an
	 * update method to set skillReady (steps 2, 5 and 9). Example: step 5 expects 16384, the combo
	 * runs, updateRecover sets skillReady, and a later call moves the flag to 35.
	 */
	private boolean handleSkillInput()
	{
		// Tutorial steps live in SaveSlots.flags[11] as 1 to 29. Adding 30 marks a step done.
		if (GameCanvas.loadMode == 2 && SaveSlots.flags[11] > 0 && SaveSlots.flags[11] < 30) {
			PlayerSprite.showSkillIcon = true;

			// Key expected for the current tutorial step
			int target = 0;
			// Steps without a case leave target at 0.
			switch (SaveSlots.flags[11]) {
				case 0: target = 16; break;
				case 1: target = 32; break;
				case 2: target = 1; break;
				case 3: target = 64; break;
				case 4: target = 4; break;
				case 5: target = 16384; break;
				case 6: target = 8; break;
				case 7: target = 256; break;
				case 8: target = 2; break;
				case 9: target = 512; break;
				case 10: target = 16; break;
				case 11: target = 32; break;
				case 12: target = 1; break;
				case 13: target = 64; break;
				default: break;
			}

			if (KeyInput.anyPressed()) {
				if (!KeyInput.isPressed(target)) {
					KeyInput.consume();
					return true;
				}
				if (SaveSlots.flags[11] != 4 && SaveSlots.flags[11] != 6) {
					PlayerSprite.skillReady = false;
					PlayerSprite.pendingSkillUse = true;
				} else {
					PlayerSprite.skillReady = true;
					PlayerSprite.pendingSkillUse = true;
				}
				PlayerSprite.showSkillIcon = false;
			} else if (!PlayerSprite.skillReady) {
				if (PlayerSprite.pendingSkillUse) {
					return false;
				}
				return true;
			}
		}
		if (PlayerSprite.skillReady) {
			PlayerSprite.skillReady = false;
			PlayerSprite.showSkillIcon = false;
			SaveSlots.flags[11] += 30;

			// After adding 30, a value above 40 is undone unless the hero is airborne. Step 12
			// becomes 42 and drops back to 12 on the ground.
			if (SaveSlots.flags[11] > 40 && !this.attacking) {
				SaveSlots.flags[11] -= 30;
			}
		}
		return false;
	}

	/**
	 * Keeps the stamina in stats[2] moving and clamps health at 0. Everything is skipped in state
	 * 4.
	 */
	public final void updateTimers()
	{
		if (this.currentState != 4) {
			++tickCounter;

			// Leaving state 19 by any path ends hovering, so the drain below stops.
			if (this.currentState != 19) hovering = false;
			if (hovering)
			{
				// Hovering costs 1 stamina per tick. At 0 the hero drops to state 2.
				if (--this.stats[2] <= 0) {
					this.stats[2] = 0;
					this.setState(2);
					hovering = false;
				}
			}
			else
			{
				int ms;
				// Worked trace: tickCounter has just been reset and counts to 1, ms is 50, which
				// rounds up to 1 second, and 1 % 60 = 1 >= 1. So while not hovering, stamina
				// regains 1 per tick up to 100.
				if (((ms = tickCounter * 50) / 1000 + (ms % 1000 > 0 ? 1 : 0)) % 60 >= 1)
				{
					tickCounter = 0;
					this.stats[2]++;
					if (this.stats[2] >= 100) {
						this.stats[2] = 100;
					}
				}
			}

			if (this.stats[0] < 0) this.stats[0] = 0;
		}
	}

	/**
	 * State 19 flight. It handles the take-off wait, the end, drop and speed actions, stamina
	 * limits, then picks a direction from the keys and moves the hero by 8 px straight or 6 px
	 * diagonally while no tile 10 blocks the way.
	 */
	private void updateHover()
	{
		int ACTION_HOVER_START = ActionIds.actionIds[19][0];
		int ACTION_HOVER = ActionIds.actionIds[19][1];
		int ACTION_TAKE_OFF = ActionIds.actionIds[19][2];
		int ACTION_FALL = ActionIds.actionIds[19][3];
		int ACTION_SPEED = ActionIds.actionIds[19][4];
		int ACTION_DROP = ActionIds.actionIds[19][6];

		// Until the start animation finishes, nothing else in hover runs.
		if (PlayerSprite.landing && this.action == ACTION_HOVER_START && !this.anim.hasFlag(4)) return;
		// After the start animation the hero rises 16 px and continues with the take-off action.
		if (PlayerSprite.landing && this.action == ACTION_HOVER_START) { this.posY -= 4096; hurtFlash = false; PlayerSprite.landing = false; this.setAction(ACTION_TAKE_OFF); }
		hoverDirection = -1;

		// ACTION_HOVER is the ending action: when it finishes the hero is idle on the ground, and
		// while it plays, input is ignored.
		if (this.action == ACTION_HOVER && this.anim.hasFlag(4)) { this.setState(0); this.setAction(ActionIds.actionIds[0][0]); PlayerSprite.hovering = false; }
		else if (this.action == ACTION_HOVER && !this.anim.hasFlag(4)) { return; }
		// The drop action spawns once (canAct), then flight resumes with take-off when it
		// finishes.
		if (this.action == ACTION_DROP) { this.spawnDrop(); if (!this.anim.hasFlag(4)) return; this.setState(19); this.setAction(ACTION_TAKE_OFF); }
		// Below 20 stamina the take-off action is replaced by the fall action.
		if (this.action == ACTION_TAKE_OFF && this.stats[2] < 20) { this.setAction(ACTION_FALL); }

		if (this.action == ACTION_SPEED)
		{
			this.applyHitEffectsSelf();
			if (this.anim.hasFlag(4)) this.setAction(ACTION_TAKE_OFF);
		}

		// Keys 16 and 16384 start the drop or speed action while any stamina is left, and end this
		// tick.
		if (KeyInput.isPressed(16) && this.stats[2] > 0) { this.setAction(ACTION_DROP); return; }
		if (KeyInput.isPressed(16384) && this.stats[2] > 0) { this.setAction(ACTION_SPEED); return; }
		PlayerSprite.hovering = true;
		if (this.stats[2] < 0) {
			this.stats[2] = 0;
			this.setState(19);
			this.setAction(ACTION_HOVER);
			PlayerSprite.hovering = false;
		} else if (KeyInput.isPressed(2048)) {
			this.setState(19);
			this.setAction(ACTION_HOVER);
			PlayerSprite.hovering = false;
		}
		// Only one direction is taken per tick, in the order 4, 8, 1, 2, 32, 64, 256, 512. The
		// horizontal ones also turn the hero to face that way.
		if (KeyInput.isPressed(4) || KeyInput.isHeld(4)) {
			hoverDirection = 0;
			if (this.getFacing() != -1) this.setFacing(-1);
		} else if (KeyInput.isPressed(8) || KeyInput.isHeld(8)) {
			hoverDirection = 1;
			if (this.getFacing() != 1) this.setFacing(1);
		} else if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
			hoverDirection = 2;
		} else if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
			hoverDirection = 3;
		} else if (KeyInput.isPressed(32) || KeyInput.isHeld(32)) { // up left
			hoverDirection = 4;
			if (this.getFacing() != -1) this.setFacing(-1);
		} else if (KeyInput.isPressed(64) || KeyInput.isHeld(64)) { // up right
			hoverDirection = 5;
			if (this.getFacing() != 1) this.setFacing(1);
		} else if (KeyInput.isPressed(256) || KeyInput.isHeld(256)) { // down left
			hoverDirection = 6;
			if (this.getFacing() != -1) this.setFacing(-1);
		} else if (KeyInput.isPressed(512) || KeyInput.isHeld(512)) { // down right
			hoverDirection = 7;
			if (this.getFacing() != 1) this.setFacing(1);
		}

		// Tile next to the player in the chosen direction
		switch(hoverDirection)
		{
			// The probe point sits one pixel away, so it reads a neighbouring tile only when the
			// foot point lies exactly on a tile edge; otherwise it reads the hero's own tile.
			case -1: PlayerSprite.tileCol = ((this.posX >> 8) + 0) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) + 0) / TileMap.TILE; break; // middle
			case  0: PlayerSprite.tileCol = ((this.posX >> 8) - 1) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) + 0) / TileMap.TILE; break; // left
			case  1: PlayerSprite.tileCol = ((this.posX >> 8) + 1) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) + 0) / TileMap.TILE; break; // right
			case  2: PlayerSprite.tileCol = ((this.posX >> 8) + 0) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) - 1) / TileMap.TILE; break; // up
			case  3: PlayerSprite.tileCol = ((this.posX >> 8) + 0) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) + 1) / TileMap.TILE; break; // down
			case  4: PlayerSprite.tileCol = ((this.posX >> 8) - 1) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) - 1) / TileMap.TILE; break; // up left
			case  5: PlayerSprite.tileCol = ((this.posX >> 8) + 1) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) - 1) / TileMap.TILE; break; // up right
			case  6: PlayerSprite.tileCol = ((this.posX >> 8) - 1) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) + 1) / TileMap.TILE; break; // down left
			case  7: PlayerSprite.tileCol = ((this.posX >> 8) + 1) / TileMap.TILE; PlayerSprite.tileRow = ((this.posY >> 8) + 1) / TileMap.TILE; break; // down right
			default: break;
		}

		if (this.currentState == 19)
		{
			// Horizontal moves need the side column free of tile 10 at rows tileRow, tileRow - 1
			// and tileRow - 2, and stay inside columns 0 to LevelInfo.maxCol.
			if (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow) != 10) {
				switch(hoverDirection) {
					case 0: // left
						if (PlayerSprite.tileCol > 0 && TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow) != 10 && TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow - 1) != 10
								&& TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow - 2) != 10) {
							this.posX -= 2048;
						}
						break;
					case 1: // right
						if (PlayerSprite.tileCol < LevelInfo.maxCol && TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow) != 10 && TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow - 1) != 10
								&& TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow - 2) != 10) {
							this.posX += 2048;
						}
						break;
					case 2: // up
						// Upward moves stop once tileRow reaches 3.
						if (PlayerSprite.tileRow > 3 && TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) != 10) {
							this.posY -= 2048;
						}
						break;
					case 3: // down
						// Moving down is 8 px per tick. If the tile below is anything but 0 or 13,
						// the hero still moves and flight ends with the ending action.
						if (PlayerSprite.tileRow < LevelInfo.maxRow && (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow + 1) == 0 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow + 1) == 13)) {
							this.posY += 2048;
							break;
						}
						this.posY += 2048; this.setState(19); this.setAction(ACTION_HOVER);
						break;
					case 4: // up left
						if (PlayerSprite.tileCol > 0 && TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow) != 10 && TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow - 1) != 10
								&& TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow - 2) != 10) {
							this.posX -= 1536;
						}
						// Diagonal climbs move up 6 px only into tile 0, 13 or 17. Diagonal
						// descents end flight like straight down.
						if (PlayerSprite.tileRow > 3 && (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) == 0 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) == 13 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) == 17)) {
							this.posY -= 1536;
						}
						break;
					case 5: // up right
						if (PlayerSprite.tileCol < LevelInfo.maxCol && TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow) != 10 && TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow - 1) != 10
								&& TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow - 2) != 10) {
							this.posX += 1536;
						}
						if (PlayerSprite.tileRow > 3 && (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) == 0 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) == 13 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow - 1) == 17)) {
							this.posY -= 1536;
						}
						break;
					case 6: // down left
						if (PlayerSprite.tileCol > 0 && TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow) != 10 && TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow - 1) != 10
								&& TileMap.map.tileAt(PlayerSprite.tileCol - 1, PlayerSprite.tileRow - 2) != 10) {
							this.posX -= 1536;
						}
						if (PlayerSprite.tileRow < LevelInfo.maxRow && (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow + 1) == 0 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow + 1) == 13)) {
							this.posY += 1536;
							break;
						}
						this.posY += 1536; this.setState(19); this.setAction(ACTION_HOVER);
						break;
					case 7: // down right
						if (PlayerSprite.tileCol < LevelInfo.maxCol && TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow) != 10 && TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow - 1) != 10
								&& TileMap.map.tileAt(PlayerSprite.tileCol + 1, PlayerSprite.tileRow - 2) != 10) {
							this.posX += 1536;
						}
						if (PlayerSprite.tileRow < LevelInfo.maxRow && (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow + 1) == 0 || TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow + 1) == 13)) {
							this.posY += 1536;
							break;
						}
						this.posY += 1536; this.setState(19); this.setAction(ACTION_HOVER);
						break;
					default:
						break;
				}
				if (Camera.follow) {
					this.applyHitEffects(Camera.target);
					return;
				}
			} else if (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow) == 13) {
				this.setState(4);
				this.setAction(ActionIds.actionIds[4][0]);
				PlayerSprite.hovering = false;
			}
		}
	}

	/**
	 * State 4 outside the transformed forms. With no health, the death action plays and, once it
	 * ends, gameOver is set and the hover flags are cleared. With health left, the hero is moved
	 * back to savedX and savedY and idles.
	 */
	private void updateReturn()
	{
		if (this.stats[0] <= 0) {
			if (this.action == ActionIds.actionIds[4][0]) {
				if (this.anim.hasFlag(4)) {
					PlayerSprite.gameOver = true;
					PlayerSprite.hovering = false;
					PlayerSprite.hurtFlash = false;
					PlayerSprite.landing = false;
					return;
				}
				return;
			}
			this.performAction(4, -1, true);
			return;
		}
		if (this.action == ActionIds.actionIds[4][0]) { this.posX = PlayerSprite.savedX; this.posY = PlayerSprite.savedY; this.performAction(0, -1, true); }
	}

	/**
	 * State 15 lasts only as long as its action and then idles.
	 */
	private void updateResult()
	{
		if (this.action == ActionIds.actionIds[15][0] && this.anim.hasFlag(4))
		{
			this.performAction(0, -1, true);
		}
	}

	/**
	 * Only the facing key starts a walk. The opposite key is left to tryTurn.
	 */
	private boolean tryWalk()
	{
		if (!KeyInput.isHeld(this.getFacingKey(true)) && !KeyInput.isPressed(this.getFacingKey(true))) {
			return false;
		}
		this.performAction(2, -1, true);
		// The animation banks carry no motion, so the walk speed (4 px a tick) is set here.
		this.vx = this.getFacing() * 1024;
		return true;
	}

	/**
	 * The key away from the facing direction flips the hero; a walk needs a later tick or call.
	 */
	private boolean tryTurn()
	{
		if (!KeyInput.isHeld(this.getFacingKey(false)) && !KeyInput.isPressed(this.getFacingKey(false))) {
			return false;
		}
		this.turnAround();
		return true;
	}

	private boolean tryJump()
	{
		// The animation banks carry no motion: take-off speed 4 px a tick up, 8 forward on a
		// diagonal (the speed updateInput keeps in the air).
		if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
			this.performAction(6, -1, true);
			this.vy = -1024; this.accelY = 0; this.waitCount = 0;
			return true;
		}
		// The forward diagonal jumps with column 3's action and 8 px per tick forward. The
		// backward diagonal turns around first, then does the same.
		if (KeyInput.isPressed(this.getDiagonalKey(true)) || KeyInput.isHeld(this.getDiagonalKey(true))) {
			this.performAction(6, -1, false);
			this.setAction(ActionIds.actionIds[6][3]);
			this.vy = -1024; this.accelY = 0; this.waitCount = 0; this.vx = this.getFacing() * 2048;
			return true;
		}
		if (KeyInput.isPressed(this.getDiagonalKey(false)) || KeyInput.isHeld(this.getDiagonalKey(false))) {
			this.turnAround();
			this.performAction(6, -1, false);
			this.setAction(ActionIds.actionIds[6][3]);
			this.vy = -1024; this.accelY = 0; this.waitCount = 0; this.vx = this.getFacing() * 2048;
			return true;
		}
		return false;
	}

	/**
	 * Key 2, pressed or held, enters state 9.
	 */
	private boolean tryGuard()
	{
		if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
			this.performAction(9, -1, true);
			return true;
		}
		return false;
	}

	/**
	 * Airborne with no platform: enters state 6 with the fall action for phase 0 and returns true.
	 * On the ground in state 9, tile 17 with key 2 drops the hero 16 px and returns true, while
	 * tile 13 enters state 4 but returns false, so the caller continues.
	 */
	private boolean checkFalling()
	{
		if (!this.onGround && this.grabbed == null) {
			this.attacking = true;
			this.setState(6);
			if (this.stats[37] == 0 && zone == 1) this.setAction(9);
			else if (this.stats[37] == 0 && zone == 0) this.setAction(ActionIds.actionIds[6][2]);
			return true;
		}
		int tileX = (this.posX >> 8) / TileMap.TILE;
		int tileY = ((this.posY >> 8) + 1) / TileMap.TILE;
		if (this.currentState == 9) {
			if (TileMap.map.tileAt(tileX, tileY) == 17) {
				if (KeyInput.isPressed(2)) {
					this.climbing = false;
					this.posY = this.posY + 4096;
					this.attacking = true;
					this.setState(6);
					this.setAction(ActionIds.actionIds[6][2]);
					return true;
				}
			} else if (TileMap.map.tileAt(tileX, tileY) == 13) {
				this.setState(4);
				this.setAction(ActionIds.actionIds[4][0]);
			}
		}
		return false;
	}

	/**
	 * Returns false, so each guard that calls it lets the code go on.
	 */
	private boolean isBlocked()
	{
		return false;
	}

	/**
	 * Order per tick: exit move, result action, fall check, drop action, key 16, combo, then turn,
	 * guard, jump and walk. Any step that returns ends the tick.
	 */
	private void updateIdle()
	{
		int ACTION_IDLE = ActionIds.actionIds[0][0];
		this.vx = 0;
		// An active exit that is not locked sets posY from Sprite.exitX in pixels and enters state
		// 17.
		if (Sprite.lockedExit == false && Sprite.exitActive == true) {
			this.posY = Sprite.exitX << 8;
			this.performAction(17, -1, true);
		}

		if (this.action == ActionIds.actionIds[15][0]) {
			performAction(0, -1, true);
			return;
		}
		if (this.checkFalling()) return;
		if (this.isBlocked()) return;

		// While the drop action plays, spawnDrop fires once; when it finishes, the hero idles and
		// hurtTimer is cleared.
		if (this.action == ActionIds.actionIds[3][6])
		{
			this.spawnDrop();
			if (this.anim.hasFlag(4)) { this.performAction(0, -1, true); this.hurtTimer = 0; }
		}
		// Key 16 costs 30 stamina: 45 becomes 15. Below 30 only the message shows and the tick
		// ends.
		if (KeyInput.isPressed(16)) {
			if (GameCanvas.player.stats[2] < 30) { GameCanvas.player.showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte) 0); return; }
			GameCanvas.player.stats[2] -= 30;
			this.setAction(ActionIds.actionIds[3][6]);
		}
		if (this.updateCombo()) return;

		// Movement input counts only in the plain idle action. The jump is tried before the walk.
		if (this.action == ACTION_IDLE && !this.tryTurn() && !this.tryGuard())
		{
			this.tryJump();
			this.tryWalk();
		}
	}

	private void updateRest()
	{
		if (this.anim.hasFlag(4)) { this.performAction(0, -1, true); }
	}

	/**
	 * State 2 walking in phase 0 on sheet 0. It uses the same early checks as idle, then sets
	 * speed and decides when to stop.
	 */
	private void updateWalk()
	{
		++waitCount;

		int ACTION_WALK = ActionIds.actionIds[2][0];
		int ACTION_IDLE = ActionIds.actionIds[2][1];
		if (Sprite.lockedExit == false && Sprite.exitActive == true) {
			this.posY = Sprite.exitX << 8;
			this.performAction(17, -1, true);
		}
		if (this.checkFalling()) return;
		if (this.isBlocked()) return;
		// During the drop action the rest of walking is skipped.
		if (this.action == ActionIds.actionIds[3][6]) { this.spawnDrop(); if (this.anim.hasFlag(4)) { this.performAction(0, -1, true); this.hurtTimer = 0; } return; }
		if (KeyInput.isPressed(16)) {
			if (GameCanvas.player.stats[2] < 30) { GameCanvas.player.showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte) 0); return; }
			GameCanvas.player.stats[2] -= 30; this.setAction(ActionIds.actionIds[3][6]); return;
		}
		if (this.updateCombo()) return;
		if (this.tryGuard()) return;

		this.nearbyEnemy = true;
		for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index])
		{
			Sprite other;
			if ((other = GameCanvas.actors[index]) instanceof Enemy && this.isTargetInRange(other))
			{
				this.nearbyEnemy = false;
				break;
			}
		}
		if (Camera.follow) applyHitEffects(Camera.target);
		if (this.nearbyEnemy && this.vx == 0) this.performAction(0, -1, true);
		// Speed is 4 px per tick while the facing key is held and 0 after release.
		if (this.action == ACTION_WALK) this.vx = KeyInput.isHeld(this.getFacingKey(true)) ? this.getFacing() * 1024 : 0;

		if (this.action == ACTION_WALK)
		{
			if (!KeyInput.isHeld(this.getFacingKey(true))) {
				// After more than 8 walking ticks, releasing the key plays the column-1 stop
				// action and resets waitCount. A shorter walk idles at once.
				if (waitCount > 8) { waitCount = 0; this.setAction(ACTION_IDLE); return; }
				this.performAction(0, -1, true);
				return;
			}
			this.tryJump();
			return;
		}
		// The stop action returns to idle when it finishes or when the hero turns.
		if (this.action == ACTION_IDLE)
		{
			if (!this.tryTurn()) {
				if (this.anim.hasFlag(4)) { this.performAction(0, -1, true); return; }
			} else {
				this.performAction(0, -1, true);
			}
		}
	}

	/**
	 * Key 1 in state 9 returns to idle and consumes the press.
	 */
	private boolean tryCollect()
	{
		if (KeyInput.isPressed(1)) {
			this.performAction(0, -1, true);
			KeyInput.consume();
			return true;
		}
		return false;
	}

	/**
	 * State 9. Key 16384 plays ACTION_JUMPIDLE, the key away from the facing side turns, the
	 * facing key returns to idle, and key 16 spends 30 stamina on ACTION_SOMERSAULT.
	 */
	private void updateRun()
	{
		int ACTION_RUN = ActionIds.actionIds[9][0];
		int ACTION_IDLE = ActionIds.actionIds[9][1];
		int ACTION_JUMPIDLE = ActionIds.actionIds[9][2];
		int ACTION_SOMERSAULT = ActionIds.actionIds[9][3];

		if (this.checkFalling()) return;
		if (Sprite.lockedExit == false && Sprite.exitActive == true) {
			this.posY = Sprite.exitX << 8;
			this.performAction(17, -1, true);
		}
		if (this.isBlocked()) return;

		// The somersault spawns once, then returns to ACTION_RUN and clears hurtTimer.
		if (this.action == ACTION_SOMERSAULT)
		{
			this.spawnDrop();
			if (this.anim.hasFlag(4)) { this.setAction(ACTION_RUN); this.hurtTimer = 0; }
		}

		if (this.action == ACTION_RUN)
		{
			if (!tryCollect()) {
				if (KeyInput.isPressed(16384))
				{
					this.setAction(ACTION_JUMPIDLE);
				}
				else if (KeyInput.isPressed(this.getFacingKey(false)))
				{
					this.turnAround();
				}
				else if (KeyInput.isPressed(this.getFacingKey(true)) || KeyInput.isHeld(this.getFacingKey(true)))
				{
					this.performAction(0, -1, true);
				}
			}
			if (KeyInput.isPressed(16) && this.action != ACTION_SOMERSAULT)
			{
				if (GameCanvas.player.stats[2] < 30) { GameCanvas.player.showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte) 0); return; }
				GameCanvas.player.stats[2] -= 30; this.setAction(ACTION_SOMERSAULT); return;
			}
		} else if (this.action == ACTION_IDLE) {
			if (this.anim.hasFlag(4)) { this.setAction(ACTION_RUN); return; }
		} else if (this.action == ACTION_JUMPIDLE || this.action == ACTION_SOMERSAULT) {
			if (this.anim.hasFlag(4)) { this.setAction(ACTION_RUN); }
			this.applyHitEffectsSelf();
		}
	}

	/**
	 * Key 16384 puts the hero in state 3 and runs one combo step. After three steps the chain
	 * resets and a finisher is rolled from rand in 0 to 99 against stats[24]. With stats[24] = 20,
	 * rand 0 to 10 plays [3][7], 11 to 20 plays [3][8], and 21 or more starts a new chain.
	 */
	private boolean updateCombo()
	{
		if (!KeyInput.isPressed(16384) && !KeyInput.isHeld(16384)) return false;

		this.setState(3);
		if (PlayerSprite.stepIndex >= 3) {
			this.pathTimer = -1;
			PlayerSprite.selectedIndex = -1;
			PlayerSprite.activeRows = 0;
			PlayerSprite.stepIndex = 0;

			int rand;
			if ((rand = DrawUtil.random(0, 99)) >= 0 && rand <= GameCanvas.player.stats[24] / 2) {
				this.setAction(ActionIds.actionIds[3][7]);
				return true;
			}
			if (rand > GameCanvas.player.stats[24] / 2 && rand <= GameCanvas.player.stats[24]) {
				this.setAction(ActionIds.actionIds[3][8]);
				return true;
			}
		}

		// When the window has closed (or a step already fired), the chain starts over.
		if (this.pathTimer <= 0)
		{
			PlayerSprite.activeRows = 0;
			PlayerSprite.stepIndex = 0;
		}

		// A fresh chain takes row 0 when rand is below 70 and row 1 from 70 to 99.
		if (PlayerSprite.activeRows == 0) {
			int rand;
			if ((rand = DrawUtil.random(0, 99)) >= 0 && rand < 70) {
				this.startMove(1);
			} else if (rand >= 70 && rand < 100) {
				this.startMove(2);
			}
		}

		// Both calls run every tick while the combo key is down, so matching and firing happen
		// in the same tick.
		this.updateMoveQueue();
		this.fireQueuedMove();
		return true;
	}

	/**
	 * State 3. Airborne, it waits for the action to end and then falls. On the ground it hits once
	 * per action. When the action ends it clears the landed-hit flag, sets the tutorial's
	 * skillReady on step 5, and fires a queued combo step or idles.
	 */
	private void updateRecover()
	{
		if (this.isBlocked()) return;
		if (!this.onGround && this.grabbed == null) {
			if (this.anim.hasFlag(4)) { this.checkFalling(); }
			return;
		}
		if (this.action == ActionIds.actionIds[0][0]) { this.performAction(0, -1, true); }
		this.applyHitEffectsSelf();
		if (this.anim.hasFlag(4)) {
			this.clearFlag(1073807360);

			if (SaveSlots.flags[11] == 5)
			{
				PlayerSprite.skillReady = true;
			}

			// After the recovery animation, a queued combo move takes priority over going idle.
			if (!this.fireQueuedMove())
			{
				this.performAction(0, -1, true);
			}
		}
	}

	/**
	 * State 13: one hit per action, the tutorial's skillReady on step 9, then idle when the action
	 * ends.
	 */
	private void updateEquipMenu()
	{
		if (this.canAct()) { this.applyHitEffectsSelf(); }
		if (this.anim.hasFlag(4)) {
			if (SaveSlots.flags[11] == 9)
			{
				PlayerSprite.skillReady = true;
			}

			this.performAction(0, -1, true);
			this.hurtTimer = 0;
		}
	}

	/**
	 * Once per action (canAct), spawns actor type getParam(16399) 2 px right of and below the
	 * centre of the attack box. The spawn copies the hero's stats, halving stats[4] (18 becomes
	 * 9), takes the hero's facing, and lives for 100 ticks.
	 */
	private void spawnDrop()
	{
		if (this.canAct())
		{
			getBounds(2, Sprite.hitBox);
			Sprite s;
			// The box centre is x0 + (x2 - x0) / 2 in pixels, and << 8 turns it into fixed point.
			if ((s = Sprite.spawn(this.getParam(16399), (Sprite.hitBox[0] + ((Sprite.hitBox[2] - Sprite.hitBox[0]) / 2) + 2) << 8, (Sprite.hitBox[1] + ((Sprite.hitBox[3] - Sprite.hitBox[1]) / 2) + 2) << 8, this.getFacing() == -1)) != null)
			{
				s.setAction(0);
				System.arraycopy(this.stats, 0, s.stats, 0, this.stats.length);
				s.stats[4] = this.stats[4] / 2;
				s.facing = this.computeFacing();
				s.lifeTimer = 100;
				if (s.hasTrait(8)) { s.reset(); }
				s.update();
			}
		}
	}

	/**
	 * State 5. A locked exit enters state 18, being airborne switches to state 10, and otherwise
	 * the hero waits for the hurt action to end.
	 */
	private void updateHurt()
	{
		if (Sprite.lockedExit == false && Sprite.exitActive == true) {
			this.posY = Sprite.exitX << 8;
			this.performAction(17, -1, true);
		}

		if (Sprite.lockedExit)
		{
			this.performAction(18, -1, true);
		}

		this.stopMove();
		if (this.attacking)
		{
			this.performAction(10, -1, true);
			return;
		}

		// A hurt that took the last health (a drain without a hit) ends in state 4, not idle.
		if (this.anim.hasFlag(4) && !this.isDead()) { this.performAction(0, -1, true); }
	}

	/**
	 * Handles the hit flag 1074790400 in phase 0. State 15 only clears it. A living hero switches
	 * to the air hit action, hovers again with hurtFlash, or enters state 5. isDead is called for
	 * its side effect of entering state 4 at 0 health.
	 */
	public final void updateStatus()
	{
		if (!this.hasFlag(1074790400)) { return; }

		if (this.currentState == 15)
		{
			this.clearFlag(1074790400);
			return;
		}

		if (!this.isDead())
		{
			if (this.currentState == 6 || this.currentState == 10) { this.setAction(ActionIds.actionIds[6][11]); }
			else if (this.currentState == 19)
			{
				int actionId = ActionIds.actionIds[19][2];
				this.setState(19);
				this.setAction(actionId);
				PlayerSprite.hurtFlash = true;
			}
			else
			{
				this.setState(5);
				// jumpQueued keeps the current action while the state still becomes 5.
				if (!this.jumpQueued) this.setAction(ActionIds.actionIds[5][0]);
			}
		}

		this.clearFlag(1074790400);
		this.jumpQueued = false;
	}

	/**
	 * Air steering budget for phase 0 jumps. With a delay of 2 the budget is 8 and waitCount grows
	 * by 2 a tick, so four ticks can steer.
	 */
	private void updateJumpHold()
	{
		if (this.vy > 0) this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
		// Input only steers while vy is not positive and waitCount is below 4 ×
		// Settings.getDelay(). Holding the key subtracts 256 per tick; releasing it adds accelY /
		// 2.
		if (this.vy > 0 || waitCount >= 4 * Settings.getDelay()) { return; }
		waitCount += Settings.getDelay();
		if (this.action == ActionIds.actionIds[6][1]) {
			if (KeyInput.isHeld(1)) { this.vy -= 256; }
			else this.vy += (this.accelY >> 1);
		} else if (this.action == ActionIds.actionIds[6][3]) {
			if (KeyInput.isHeld(this.getDiagonalKey(true)) || (KeyInput.isHeld(this.getFacingKey(true)) && KeyInput.isHeld(1))) { this.vy -= 256; }
			else { this.vy += (this.accelY >> 1); }
		}
	}

	/**
	 * In phase 0 only, key 16384 in the air starts the dash-start action unless a dash is already
	 * running.
	 */
	private boolean tryStartAttack()
	{
		int ACTION_DASH_START = ActionIds.actionIds[6][9];
		int ACTION_DASH = ActionIds.actionIds[6][10];

		if (this.stats[37] != 0) return false;
		if (this.action != ACTION_DASH_START && this.action != ACTION_DASH && KeyInput.isPressed(16384))
		{
			this.clearFlag(1077936128);
			this.setAction(ACTION_DASH_START);
			return true;
		}
		return false;
	}

	/**
	 * In the air, the reverse key turns the hero unless the attack start plays, and the facing key
	 * sets 8 px per tick forward.
	 */
	private void updateInput()
	{
		int ACTION_ATTACKING_START = ActionIds.actionIds[6][9];
		if (KeyInput.isPressed(this.getFacingKey(false)) && this.action != ACTION_ATTACKING_START) this.turnAround();
		if (KeyInput.isPressed(this.getFacingKey(true)) || KeyInput.isHeld(this.getFacingKey(true))) { this.vx = this.getFacing() * 2048; }
	}

	/**
	 * State 6 for phase 0. The airborne physics run first and return on landing; then the key-16
	 * dash, the dash spawn, the camera unlock, and the action-specific apex and landing rules
	 * follow.
	 */
	private void updateFight()
	{
		int ACTION_WALKING_START = ActionIds.actionIds[6][1];
		int ACTION_WALKING = ActionIds.actionIds[6][2];
		int ACTION_ATTACKING_START = ActionIds.actionIds[6][9];
		int ACTION_ATTACKING = ActionIds.actionIds[6][3];
		int ACTION_ATTACKING2 = ActionIds.actionIds[6][4];
		int ACTION_DASH = ActionIds.actionIds[6][10];
		int ACTION_FALL = ActionIds.actionIds[6][6];
		int ACTION_JUMP = ActionIds.actionIds[6][5];
		int ACTION_SOMERSAULT = ActionIds.actionIds[6][11];

		if (this.updateAirborne()) return;

		if (this.isBlocked()) return;
		// The dash costs 30 stamina. Below 30 only the message shows.
		if (KeyInput.isPressed(16) && this.action != ACTION_DASH) {
			if (GameCanvas.player.stats[2] < 30) { GameCanvas.player.showMessage(0, "\u4f53\u529b\u4e0d\u8db3", (byte) 0); return; }
			GameCanvas.player.stats[2] -= 30; this.setAction(ACTION_DASH);
		}
		if (this.action == ACTION_DASH)
		{
			this.spawnDrop();
			if (this.anim.hasFlag(4)) { this.setAction(ACTION_WALKING); this.hurtTimer = 0; }
		}
		if (this.vy > 10240) Camera.setLocked(false);
		// Column 1 is the rising jump. Once vy is no longer negative, it switches to column 2.
		if (this.action == ACTION_WALKING_START)
		{
			if (this.action != ActionIds.actionIds[6][0]) this.attacking = true;
			if (this.vy >= 0) { this.clearFlag(1077936128); this.setAction(ACTION_WALKING); return; }
		}
		else if (this.action != ACTION_ATTACKING && this.action != ACTION_FALL && this.action != ACTION_JUMP)
		{
			if (this.action == ACTION_ATTACKING_START)
			{
				if (this.canAct()) this.applyHitEffectsSelf();
				if (this.anim.hasFlag(4)) { this.clearFlag(1077936128); this.setAction(ACTION_WALKING); return; }
			}
			else
			{
				// This is the air hit action set by updateStatus. When it finishes the fall check
				// runs, and landing is checked every tick.
				if (this.action == ACTION_SOMERSAULT)
				{
					if (this.anim.hasFlag(4)) this.checkFalling();
					this.handleLanding();
					return;
				}
				if (this.action == ACTION_WALKING)
				{
					if (this.vy <= 0) this.setFlag(1077936128);
					this.handleLanding();
				}
			}
		}
		else
		{
			// Columns 3, 5 and 6 switch to column 4 at the apex, with animation flag 8 cleared.
			if (this.action != ActionIds.actionIds[6][0]) this.attacking = true;
			if (this.vy >= 0) { this.clearFlag(1077936128); this.anim.clearFlag(8); this.setAction(ACTION_ATTACKING2); return; }
		}
	}

	/**
	 * Returns true once the hero stands on ground or a platform. Scene 17 goes straight to idle.
	 * Otherwise the hero enters landing state 10, except that an active exit on the ground leaves
	 * the state unchanged.
	 */
	private boolean handleLanding() {
		if (this.onGround) {
			this.attacking = false;
			if (GameCanvas.nextSceneId == 17) {
				this.performAction(0, -1, true);
				return true;
			}
			if (!Sprite.exitActive) {
				this.performAction(10, -1, true);
			}
			return true;
		}
		if (this.grabbed != null) {
			this.attacking = false; this.performAction(10, -1, true);
			return true;
		}
		return false;
	}

	/**
	 * Runs only while airborne. It returns true after landing, and otherwise steers and keeps the
	 * ceiling stop.
	 */
	private boolean updateAirborne()
	{
		if (this.attacking) {
			// The engine's gravity: GRAVITY while rising, the accelY that updateJumpHold ramps
			// while falling.
			this.applyGravity();
			if (this.handleLanding()) return true;
			if (!this.tryStartAttack()) {
				this.updateInput();
				this.updateJumpHold();
			}
			if (this.vy <= 0 && this.hitCeiling) this.vy = 0;
		}
		return false;
	}

	/**
	 * State 10. The combo and fall checks run first, tile 13 under the feet enters state 4, then
	 * the hero turns, walks or idles. Tutorial step 2 sets skillReady, and every key is consumed
	 * at the end of the tick.
	 */
	private void updateExplore()
	{
		if (this.updateCombo()) return;
		if (this.checkFalling()) return;
		PlayerSprite.tileCol = (this.posX >> 8) / TileMap.TILE;
		PlayerSprite.tileRow = ((this.posY >> 8) + 1) / TileMap.TILE;
		if (TileMap.map.tileAt(PlayerSprite.tileCol, PlayerSprite.tileRow) == 13) {
			this.performAction(4, -1, true);
			return;
		}
		this.tryTurn();
		if (!this.tryWalk()) {
			this.performAction(0, -1, true);
		}
		if (SaveSlots.flags[11] == 2) {
			PlayerSprite.skillReady = true;
		}
		KeyInput.consume();
	}

	/**
	 * -1 enables every row bit. Any other value is ORed into a mask cleared just before. The
	 * window reopens for 12 ticks at step 0 with nothing selected.
	 */
	public final void startMove(int directions)
	{
		this.pathTimer = 12;
		selectedIndex = -1;
		activeRows = 0;
		if (directions == -1) {
			activeRows = -1;
		} else {
			activeRows |= directions;
		}
		stepIndex = 0;
	}

	// Picks the first enabled row whose next key is pressed and drops the rows that no longer match
	public final void updateMoveQueue()
	{
		// Nothing happens while the window is closed or a match is already waiting (-1).
		if (this.pathTimer <= 0) return;
		this.pathTimer--;
		for (int row = 0; row < comboRows; row++) {
			// Row r takes part only while bit r of activeRows is set. startMove(1) enables
			// row 0, startMove(2) enables row 1, and startMove(-1) enables every bit.
			if ((activeRows & 1 << row) != 0 && KeyInput.isPressed(comboKeys[row][stepIndex])) {
				selectedIndex = row;
				for (int other = 0; other < comboRows; other++) {
					// Other rows are dropped when their key at this step is not pressed or when
					// they are on their last step. At step 0 with both rows on and 16384 pressed,
					// row 0 is selected and row 1 stays; at step 2 row 1 is dropped.
					if (row != other && (activeRows & 1 << other) != 0 && (!KeyInput.isPressed(comboKeys[other][stepIndex]) || stepIndex >= comboKeys[other].length - 1)) {
						activeRows &= ~(1 << other);
					}
				}
				this.pathTimer = -1;
				return;
			}
		}
	}

	/**
	 * Applies the effect of an animation frame event. Events 2 and 3 do nothing here; the hit code
	 * uses event 3 for its own shake.
	 */
	private void runEffect(int event)
	{
		switch (event) {
			case 2:
				return;
			case 3:
				return;
			case 4:
				Effects.shake(20, 200, 2);
				return;
			case 5:
				// Cleared again by each update in play scenes.
				Enemy.frozen = true;
				return;
			case 6:
				Effects.highlightMode = true;
				return;
			case 7:
				Effects.fading = true;
				Effects.fadeTimer = 0;
				return;
			case 8:
				Effects.fadingIn = true;
				Effects.fadeTimer = 0;
				return;
			case 9:
				Effects.setPaused(!Effects.paused);
				return;
			case 10:
				Effects.highlightMode = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Plays the selected row's animation for the current step and reopens the 12-tick window.
	 * Example: row 1 at step 2 plays 24, stepIndex becomes 3, row 1 leaves the mask, and the next
	 * updateCombo resets the chain. Returns false when nothing is selected.
	 */
	public final boolean fireQueuedMove()
	{
		if (selectedIndex < 0) return false;
		this.setAction(animationTable[selectedIndex][stepIndex]);
		this.pathTimer = 12;
		// stepIndex is shared by all rows. When a row reaches the end of its animationTable row,
		// it is removed from the mask. updateCombo resets everything once stepIndex reaches 3,
		// which keeps comboKeys lookups inside its three columns.
		stepIndex++;
		if (stepIndex >= animationTable[selectedIndex].length) {
			activeRows &= ~(1 << selectedIndex);
		}
		selectedIndex = -1;
		return true;
	}

	/**
	 * Uses the attack box (bounds type 2) when it has area and the action has not hit yet
	 * (canAct). Each actor is then tested: class 2006 gets pending damage, classes 2007, 801 and
	 * 802 resolve the hit and spawn sparks, and any hittable type with health also gets hurtTimer
	 * 50.
	 */
	private void applyHitEffectsSelf()
	{
		getBounds(2, Sprite.hitBox);
		if (Sprite.hitBox[0] != Sprite.hitBox[2] && Sprite.hitBox[1] != Sprite.hitBox[3]) {
			if (!this.canAct()) return;
			for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index])
			{
				Sprite other = GameCanvas.actors[index];
				if (ItemTable.classIds[other.typeId] == 2006) {
					if (this.touches(other) && EnemyBehavior.pending == 0 && (other.action == 0 || other.action == 2 || other.action == 3)) {
						// Pending damage is stats[4] ± a tenth of it, 17 to 19 for 18. It is set
						// only while pending is 0, so one hit waits at a time.
						EnemyBehavior.pending = GameCanvas.player.stats[4] + DrawUtil.random(-GameCanvas.player.stats[4] / 10, GameCanvas.player.stats[4] / 10);
						other.setFlag(1074790400);
					}
				} else if (ItemTable.classIds[other.typeId] == 2007) {
					if (this.touches(other) && other.hasFlag(-2147483640)) {
						// Returning here stops the scan, so actors after this one are not checked
						// this time.
						if (other.currentState == 7) return;
						if (this.frameEvent() == 3) Effects.shake(10, 100, 1);
						this.setFlag(1073807360);
						this.onHit();
						boolean hitResult = other.resolveHit(other, this);
						other.getBounds(1, Sprite.hitBox);
						Sprite spark = null;
						// Adding the box edges and shifting by 7 gives the centre in fixed point.
						// Edges 100 and 120 give 220 << 7 = 28160, which is pixel 110.
						if (this.getParam(16400) >= 0) {
							spark = Sprite.spawn(this.getParam(16400), (Sprite.hitBox[0] + Sprite.hitBox[2]) << 7, (Sprite.hitBox[3] + Sprite.hitBox[1]) << 7, this.getFacing() == -1);
						}
						// The two finishers use spark actions 19 and 20, a failed resolveHit picks
						// a random one from 0 to 6, and a successful one spawns an extra spark
						// with action 7.
						if (this.action == ActionIds.actionIds[3][7]) {
							spark.setAction(19);
							spark.anim.layer = 1;
							spark.lifeTimer = 100;
						} else if (this.action == ActionIds.actionIds[3][8]) {
							spark.setAction(20);
							spark.anim.layer = 1;
							spark.lifeTimer = 100;
						} else if (!hitResult) {
							spark.setAction(DrawUtil.random(0, 6));
							spark.anim.layer = 1;
							spark.lifeTimer = 100;
						} else {
							Sprite extra;
							(extra = Sprite.spawn(this.getParam(16400), (Sprite.hitBox[0] + Sprite.hitBox[2]) << 7, (Sprite.hitBox[3] + Sprite.hitBox[1]) << 7, this.getFacing() == -1)).setAction(7);
							extra.anim.layer = 1;
							extra.lifeTimer = 100;
						}
						other.setFlag(1074790400);
					}
				} else if ((ItemTable.classIds[other.typeId] == 801 || ItemTable.classIds[other.typeId] == 802) && this.touches(other) && other.hasFlag(-2147483640)) {
					if (other.currentState == 7 || other.stats[0] <= 0) return;
					if (this.frameEvent() == 3) Effects.shake(10, 100, 1);
					this.setFlag(1073807360);
					this.onHit();
					boolean hitResult = other.resolveHit(other, this);
					other.getBounds(1, Sprite.hitBox);
					Sprite spark = null;
					if (this.getParam(16400) >= 0) {
						spark = Sprite.spawn(this.getParam(16400), (Sprite.hitBox[0] + Sprite.hitBox[2]) << 7, (Sprite.hitBox[3] + Sprite.hitBox[1]) << 7, this.getFacing() == -1);
					}
					if (this.action == ActionIds.actionIds[3][7]) {
						spark.setAction(19);
						spark.anim.layer = 1;
						spark.lifeTimer = 100;
					} else if (this.action == ActionIds.actionIds[3][8]) {
						spark.setAction(20);
						spark.anim.layer = 1;
						spark.lifeTimer = 100;
					} else if (!hitResult) {
						spark.setAction(DrawUtil.random(0, 6));
						spark.anim.layer = 1;
						spark.lifeTimer = 100;
					} else {
						Sprite extra;
						(extra = Sprite.spawn(this.getParam(16400), (Sprite.hitBox[0] + Sprite.hitBox[2]) << 7, (Sprite.hitBox[3] + Sprite.hitBox[1]) << 7, this.getFacing() == -1)).setAction(7);
						extra.anim.layer = 1;
						extra.lifeTimer = 100;
					}
					other.setFlag(1074790400);
				}
				// Targets must have the type flag bit 1, health left, no running hurtTimer, and
				// the hittable flag. Type 98 is immune in actions 14 and 15. A hit sets hurtTimer
				// to 50.
				if ((ItemTable.typeFlags[other.typeId] & 1) != 0 && other.stats[0] > 0 && other.hurtTimer <= 0 && other.hasFlag(-2147483640)
						&& (ItemTable.classIds[other.typeId] != 98 || other.action != 14 && other.action != 15) && this.touches(other)) {
					other.hurtTimer = 50;
					if (this.frameEvent() == 3) Effects.shake(10, 100, 1);
					this.setFlag(1073807360);
					this.onHit();
					other.setFlag(1082130432);
					boolean hitResult = other.resolveHit(other, this);
					other.getBounds(1, Sprite.hitBox);
					Sprite spark = null;
					if (this.getParam(16400) >= 0) {
						spark = Sprite.spawn(this.getParam(16400), (Sprite.hitBox[0] + Sprite.hitBox[2]) << 7, (Sprite.hitBox[3] + Sprite.hitBox[1]) << 7, this.getFacing() == -1);
					}
					if (this.action == ActionIds.actionIds[3][7]) {
						spark.setAction(19);
						spark.anim.layer = 1;
						spark.lifeTimer = 100;
					} else if (this.action == ActionIds.actionIds[3][8]) {
						spark.setAction(20);
						spark.anim.layer = 1;
						spark.lifeTimer = 100;
					} else if (!hitResult) {
						spark.setAction(DrawUtil.random(0, 6));
						spark.anim.layer = 1;
						spark.lifeTimer = 100;
					} else {
						Sprite extra;
						(extra = Sprite.spawn(this.getParam(16400), (Sprite.hitBox[0] + Sprite.hitBox[2]) << 7, (Sprite.hitBox[3] + Sprite.hitBox[1]) << 7, this.getFacing() == -1)).setAction(7);
						extra.anim.layer = 1;
						extra.lifeTimer = 100;
					}
				}
			}
			return;
		}
	}

	/**
	 * Stops horizontal motion at the first Enemy in range that has trait 32. Otherwise nothing
	 * changes.
	 */
	public final void checkEnemyContact()
	{
		for (int index = GameCanvas.firstActor; index != -1; index = GameCanvas.nextActor[index])
		{
			Sprite other;
			if ((other = GameCanvas.actors[index]) instanceof Enemy && this.isTargetInRange(other) && other.hasTrait(32))
			{
				this.halt();
				this.vx = 0;
				return;
			}
		}
	}

	/**
	 * Class 100 is in range when the bodies overlap, except during its stateTable 12 and 13
	 * actions. Classes 213 and 2011 are platforms: landing on one grabs it and returns true, and
	 * leaving its overlap releases it and returns false. While the hero is still on the grabbed
	 * one, the result is false.
	 */
	public final boolean isTargetInRange(Sprite target)
	{
		switch (ItemTable.classIds[target.typeId]) {
			case 100:
				if (ItemTable.classIds[target.typeId] == 100 && (target.action == Enemy.stateTable[12][0] || target.action == Enemy.stateTable[13][0])) {
					return false;
				}
				target.getBounds(1, Sprite.hitBox);
				getBounds(1, Sprite.targetBox);
				if (DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
					return true;
				}
				break;
			case 213:
				{
					if (this.grabbed == target && this.grabbed != null) {
						this.grabbed.getBounds(1, Sprite.hitBox);
						getBounds(1, Sprite.targetBox);
						if (this.grabbed == target && !DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
							this.collisionFlags = 0;
							this.grabbed = null;
							return false;
						}
						break;
					}
					int flags;
					if (((flags = this.checkCollision(target, 2)) & 2) != 0) {
						this.collisionFlags = flags;
						this.grabbed = target;
						return true;
					}
					break;
				}
			case 2011:
				{
					if (this.grabbed == target && this.grabbed != null) {
						this.grabbed.getBounds(1, Sprite.hitBox);
						getBounds(1, Sprite.targetBox);
						if (this.grabbed == target && !DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
							this.collisionFlags = 0;
							this.grabbed = null;
							return false;
						}
						break;
					}
					int flags;
					if (((flags = this.checkCollision(target, 2)) & 2) != 0) {
						this.collisionFlags = flags;
						this.grabbed = target;
						return true;
					}
					break;
				}
			default:
				break;
		}
		return false;
	}

	/**
	 * Returns false only when the tick switched to scene 2 or 23; otherwise true.
	 */
	public final boolean update()
	{
		// Scenes 15 to 18 skip all game logic except stopping and landing checks.
		if (GameCanvas.nextSceneId != 17 && GameCanvas.nextSceneId != 15 && GameCanvas.nextSceneId != 16
				&& GameCanvas.nextSceneId != 18)
		{
			PlayerSprite.gameOver = false;
			TileMap.needsRedraw = true;
			Enemy.frozen = false;
			if (super.update())
			{
				if (this.burning) {
					// Burning costs a tenth of max health, 100 of 1000, and starts state 4. Poison
					// does the same except in phase 0 on sheet 1, and at 0 health it ends.
					if (this.currentState != 4) { this.stats[0] -= (this.stats[1] / 10); this.performAction(4, -1, true); }
				} else if (this.poisoned) {
					if ((this.stats[37] != 0 || zone != 1) && this.currentState != 4) { this.stats[0] -= (this.stats[1] / 10); this.performAction(4, -1, true); }
					if (this.stats[0] <= 0) {
						this.poisonTimer = 0;
						this.poisoned = false;
						if (this.currentState != 4) performAction(4, -1, true);
					}
				} else { this.poisonTimer = 0; }

				if (this.menuRequested)
				{
					this.checkFalling();
				}

				// A pending level-up raises stats[19] by one through setLevel.
				if (this.hasLevelUp())
				{
					Settings.needRefresh = false;
					setLevel(this.stats[19] + 1);
				}

				// Only phase 0 uses updateStatus; the other forms handle the hit flag inside
				// updateTick.
				if (this.stats[37] == 0) { this.updateStatus(); }
				this.stopMove();
				this.updateTick();

				if (GameCanvas.nextSceneId == 2 || GameCanvas.nextSceneId == 23) return false;
				if (Camera.follow) this.applyHitEffects(Camera.target);
			}
			return true;
		}

		// Outside play scenes the hero only stops and lands.
		this.stopMove();
		this.handleLanding();
		return true;
	}

	/**
	 * Returns true when the body should not be drawn this frame.
	 */
	public final boolean shouldSkipFrame()
	{
		if (!flashing && !hurtFlash && flashCounter != 0)
		{
			flashCounter = 0;
		}

		if (flashing)
		{
			// flashing runs for 11 calls: the counter reads 0 to 10, and at 10 the flag clears.
			if (flashCounter++ >= 10)
			{
				flashing = false;
				flashCounter = 0;
			}
		}

		if (hurtFlash) {
			// Blink every other frame
			if (flashCounter++ % 2 == 0) return true;
			// Blinking hides counts 0, 2 and 4, then ends at count 6, resuming hover with the
			// take-off action; in state 4 (dying or returning) it blinks on until that ends.
			if (flashCounter >= 5 && this.currentState != 4) { PlayerSprite.hovering = true; hurtFlash = false; flashCounter = 0; this.setState(19); this.setAction(ActionIds.actionIds[19][2]); }
		}
		return false;
	}

	/**
	 * Counts down the message shown by paintOverlay; called from draw only on frames where the
	 * body is drawn.
	 */
	public final void updateMessage()
	{
		if (messageActive && messageTicks++ > 10)
		{
			messageActive = false;
			messageTicks = 0;
		}
	}

	/**
	 * Plays the hint bubble 20 px above the top of the body box. When it finishes, the hint and
	 * bubble flags and hurtTimer are cleared.
	 */
	public final void paintHint(Graphics w)
	{
		if (showingHint)
		{
			if (!this.showingBubble) { this.showingBubble = true; }
			if (this.hintSprite == null || this.hintSprite.info == null) this.hintSprite = new CraftDialog(ItemTable.animations[9], 0, 0, 18);
			getBounds(1, Sprite.hitBox);
			this.hintSprite.setPosition(this.posX >> 8, Sprite.hitBox[1] - 20);
			this.hintSprite.layer = 1;
			this.hintSprite.draw(w, null);
			this.hintSprite.nextFrame();
			if (this.hintSprite.hasFlag(4)) {
				this.showingBubble = false;
				this.hurtTimer = 0;
				this.hintSprite.clearFlag(4);
				showingHint = false;
				Settings.needRefresh = false;
			}
		}
	}

	/**
	 * Draws the attached effects with the foot point raised 28 px (−48 + 20), then the message and
	 * hint. The body, its attack effects and the message countdown are drawn only on even
	 * hurtTimer values. The energy bar, skill icon and notice and spawn timers follow on every
	 * frame.
	 */
	public final void draw(Graphics w)
	{
		if (this.anim == null) return;
		drawAt(w, (this.posX >> 8) - Camera.x, (this.posY >> 8) - Camera.y - 48 + 20);
		paintOverlay(w);
		paintHint(w);

		// Skip odd frames while the hurt timer runs
		if (this.hurtTimer <= 0 || this.hurtTimer % 2 == 0) {
			paintAttackEffect(w);
			if (this.shouldSkipFrame()) return;
			this.updateMessage();
			this.anim.setPosition(this.posX >> 8, this.posY >> 8);
			this.anim.draw(w, this.palette);
			paintSecondaryEffect(w);
		}
		if (GameCanvas.player.energy > 0) {
			w.setColor(0);
			getBounds(1, Sprite.hitBox);
			w.drawRect(Sprite.hitBox[0] - Camera.x, Sprite.hitBox[1] - Camera.y - 20, Sprite.hitBox[2] - Sprite.hitBox[0], 4);
			w.setColor(0);
			w.fillRect(Sprite.hitBox[0] - Camera.x + 1, Sprite.hitBox[1] - Camera.y - 19, Sprite.hitBox[2] - Sprite.hitBox[0] - 1, 3);
			w.setColor(4713727);
			// The fill is (box width - 3) × energy / 100. A 23 px box at energy 100 fills 20 px.
			int fillWidth = ((Sprite.hitBox[2] - Sprite.hitBox[0] - 3) * GameCanvas.player.energy) / 100;
			w.fillRect(Sprite.hitBox[0] - Camera.x + 1, Sprite.hitBox[1] - Camera.y - 19, fillWidth, 3);
		}
		if (showSkillIcon) Sprites.drawFrame(Sprites.skillIcons, w, SaveSlots.flags[11] - 1, 5, 120, 130, false);
		// noticeTimer counts down once per draw, and the notices clear when it reaches 0.
		if (PlayerSprite.noticeTimer > 0) {
			PlayerSprite.noticeTimer--;
		} else if (PlayerSprite.noticeTimer <= 0 && (PlayerSprite.firstNotice || PlayerSprite.secondNotice)) {
			PlayerSprite.firstNotice = false;
			PlayerSprite.secondNotice = false;
		}
		// While spawnDelay counts down with spawnBlocked set, a prompt is drawn. At 0 the block
		// clears.
		if (EnemyBehavior.spawnDelay > 0) { EnemyBehavior.spawnDelay--; } else if (EnemyBehavior.spawnBlocked) { EnemyBehavior.spawnBlocked = false; }
		if (EnemyBehavior.spawnDelay > 0 && EnemyBehavior.spawnBlocked) { DrawUtil.drawPrompt(w, "背包空间不足", null, null, 0xff00, 0); }
	}

	/**
	 * Builds animations 10 and 11 of sheet 9 when missing and plays them at the feet (hitBox[3]).
	 * When hitEffect ends, showHitEffect clears, and a hero still airborne enters landing state
	 * 10.
	 */
	public final void paintAttackEffect(Graphics g)
	{
		if (showHitEffect) {
			if (hitEffect == null || hitEffect.info == null) {
				hitEffect = new CraftDialog(ItemTable.animations[9], 0, 0, 10);
				secondarySprite = new CraftDialog(ItemTable.animations[9], 0, 0, 11);
			}

			getBounds(1, Sprite.hitBox);
			hitEffect.setPosition(posX >> 8, Sprite.hitBox[3]);
			secondarySprite.setPosition(posX >> 8, Sprite.hitBox[3]);
			hitEffect.layer = 1;
			hitEffect.draw(g, null);
			hitEffect.nextFrame();
			secondarySprite.layer = 1;
			secondarySprite.draw(g, null);
			secondarySprite.nextFrame();

			if (hitEffect.hasFlag(4)) {
				hitEffect.clearFlag(4);
				secondarySprite.clearFlag(4);
				showHitEffect = false;
				Settings.needRefresh = false;
				if (attacking) {
					this.performAction(10, -1, true);
					return;
				}
			}
		}
	}

	/**
	 * secondarySprite is also advanced by paintAttackEffect, so while both run it moves two frames
	 * per draw.
	 */
	public final void paintSecondaryEffect(Graphics g)
	{
		if (showHitEffect) {
			if (hitEffect == null || hitEffect.info == null) {
				secondarySprite = new CraftDialog(ItemTable.animations[9], 0, 0, 11);
			}

			getBounds(1, Sprite.hitBox);
			secondarySprite.setPosition(posX >> 8, Sprite.hitBox[3]);
			secondarySprite.layer = 1;
			secondarySprite.draw(g, null);
			secondarySprite.nextFrame();
			if (hitEffect.hasFlag(4)) {
				secondarySprite.clearFlag(4);
				showHitEffect = false;
				Settings.needRefresh = false;
			}
		}
	}

	public final boolean addPoints(int amount)
	{
		// Adds to stats[36] and always returns true.
		stats[36] += amount;
		return true;
	}

	/**
	 * Add an item to player's bag.
	 */
	public final boolean addItemToBag(ItemDef item)
	{
		// Equipment holds a count of 1. The key is read after setId gives the item the next id.
		item.data[2] = 1;
		item.setId(++nextItemId);
		items.put(String.valueOf(item.getKey()), item);
		itemCount++;
		System.out.println("增加一个装备到背包： " + item.getName());
		System.out.println(item.getName() + "的key： " + String.valueOf(item.getKey()));
		return true;
	}

	public final ItemDef findItemByKey(int pid)
	{
		// Parses each key, so it finds the same entry as items.get(String.valueOf(pid)) for any
		// key stored by addItemToBag.
		for (Enumeration enumeration = items.keys(); enumeration.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			if (Integer.parseInt(s) == pid)
				return (ItemDef) items.get(s);
		}
		return null;
	}

	public final int findKeyByType(int id)
	{
		// Returns the first entry of that type in Hashtable order, which is unspecified, or -1
		// when there is none.
		for (Enumeration enumeration = items.keys(); enumeration.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			ItemDef entry = (ItemDef) items.get(s);
			if (entry.getType() == id)
				return entry.getKey();
		}
		return -1;
	}

	public final boolean removeItem(int pid)
	{
		// Negative keys are rejected. The count drops only when the key was present.
		if (pid < 0)
			return false;
		if (items.get(String.valueOf(pid)) != null) {
			items.remove(String.valueOf(pid));
			itemCount--;
			return true;
		}
		return false;
	}

	/**
	 * Slot 0 to 4 of the item maps to stats[20] to stats[24]. An occupied slot is unequipped
	 * first, then the key is stored and each nonzero bonus is added to the stat with the same
	 * index. A bonus of 5 at index 4 raises 18 to 23.
	 */
	public final boolean equipItem(int pid)
	{
		ItemDef item = (ItemDef) items.get(String.valueOf(pid));
		int slot = -1;

		switch (item.getSlot()) {
			case 0:
				slot = 20;
				break;
			case 1:
				slot = 21;
				break;
			case 2:
				slot = 22;
				break;
			case 3:
				slot = 23;
				break;
			case 4:
				slot = 24;
				break;
			default:
				break;
		}

		if (stats[slot] != -1) {
			unequipItem(stats[slot]);
		}

		stats[slot] = (short) pid;

		int[] mods = item.getBonuses();
		for (int i = 0; i < mods.length; i++) {
			if (mods[i] != 0) {
				stats[i] += mods[i];
			}
		}

		System.out.println("穿上装备：" + item.getName());
		System.out.println("装备key：" + item.getKey());
		return true;
	}

	public final boolean isEquipped(ItemDef item)
	{
		if (item == null)
			return false;
		// Only slots 20, 21 and 24 are checked.
		if (item.getKey() != stats[20] && item.getKey() != stats[21] && item.getKey() != stats[24])
			return false;
		return true;
	}

	/**
	 * Reverses equipItem: clears the slot to -1 and subtracts each nonzero bonus. Returns false
	 * when the key is not in items.
	 */
	public final boolean unequipItem(int pid)
	{
		ItemDef item;
		if ((item = (ItemDef) items.get(String.valueOf(pid))) == null)
			return false;
		int slot = -1;
		switch (item.getSlot()) {
			case 0:
				slot = 20;
				break;
			case 1:
				slot = 21;
				break;
			case 2:
				slot = 22;
				break;
			case 3:
				slot = 23;
				break;
			case 4:
				slot = 24;
				break;
			default:
				break;
		}
		stats[slot] = -1;

		int[] mods = item.getBonuses();
		for (int i = 0; i < mods.length; i++) {
			if (mods[i] != 0) {
				stats[i] -= mods[i];
			}
		}

		System.out.println("脱下装备：" + item.getName());
		System.out.println("装备key：" + item.getKey());
		return true;
	}

	public final boolean unequipIfEquipped(ItemDef item)
	{
		if (item == null)
			return false;
		if (!isEquipped(item))
			return false;
		return unequipItem(item.getKey());
	}

	/**
	 * Add a consumable to the bag, stacking it onto a matching entry when there is one.
	 */
	public final boolean addToBag(ItemDef item)
	{
		Enumeration enumeration = bag.keys();
		while (enumeration.hasMoreElements()) {
			String s = (String) enumeration.nextElement();
			ItemDef entry = (ItemDef) bag.get(s);
			if (ItemDef.sameKind(entry, item)) {
				// Stacks onto the first entry of the same kind, capped at 999.
				entry.data[2]++;
				if (entry.data[2] > 999) {
					entry.data[2] = 999;
				}
				System.out.println("增加一个物品到背包： " + item.getName());
				System.out.println(item.getName() + "的key： " + item.getKey());
				return true;
			}
		}
		// New entries are refused only when the bag holds more than 16, so a 17th kind is still
		// accepted.
		if (bag.size() > 16) {
			GameCanvas.player.showMessage(0, "背包已经满了", (byte) 0);
			System.out.println("背包已经满了： " + item.getName());
			System.out.println(item.getName() + "的key： " + item.getKey());
			return false;
		}
		bag.put(String.valueOf(item.getKey()), item);
		// A new entry's count starts from its own data[2] plus one.
		item.data[2]++;
		System.out.println("增加一个新物品到背包： " + item.getName());
		System.out.println(item.getName() + "的key： " + item.getKey());
		return true;
	}

	public final int getItemCount(int pid)
	{
		ItemDef item;
		if ((item = (ItemDef) bag.get(String.valueOf(pid))) == null)
			return 0;
		else if (item.data[2] > 0)
			return item.data[2];
		else
			return 0;
	}

	public final int findItemOfType(int id)
	{
		// Builds a sample of kind 1 with this id and returns the sample's key when any entry is of
		// the same kind, or 0 when none is.
		ItemDef sample = ItemDef.create(1, (short) id);
		Enumeration enumeration = bag.keys();
		while (enumeration.hasMoreElements()) {
			String s = (String) enumeration.nextElement();
			ItemDef entry = (ItemDef) bag.get(s);
			if (ItemDef.sameKind(entry, sample))
				return sample.getKey();
		}
		return 0;
	}

	public final boolean useBagItem(int pid)
	{
		ItemDef item;
		if ((item = (ItemDef) bag.get(String.valueOf(pid))) == null)
			return false;
		// Uses one item, applies its effect, refreshes the bag lists, and removes the entry once
		// its count reaches 0. Returns false for an absent or empty entry.
		if (item.data[2] > 0) {
			item.data[2]--;
			// Item kinds are counted from 8: 8 heals half of max health (500 of 1000), up to the
			// max, 9 fills energy, 10 shows the bubble, and 11–15 switch to phases 3–7.
			switch (item.data[1] - 8) {
				case 0: GameCanvas.player.stats[0] = Math.min(GameCanvas.player.stats[0] + GameCanvas.player.stats[1] / 2, GameCanvas.player.stats[1]);
				break;
				case 1: energy = 100;
				break;
				case 2: showingBubble = true;
				break;
				case 3: setPhase(3, false);
				break;
				case 4: setPhase(4, false);
				break;
				case 5: setPhase(5, false);
				break;
				case 6: setPhase(6, false);
				break;
				case 7: setPhase(7, false);
				break;
				default:
				break;
			}
			updateInventory();
			if (item.data[2] <= 0)
				bag.remove(String.valueOf(pid));
			return true;
		} else
			return false;
	}

	public final boolean useItem(ItemDef item)
	{
		return useBagItem(item.getKey());
	}

	public final boolean discardItem(int pid, int num)
	{
		ItemDef item;
		if ((item = (ItemDef) bag.get(String.valueOf(pid))) == null) {
			System.out.println("丢弃的物品不存在，id =  " + (pid & 0xfff));
			return false;
		}
		int remaining;
		// A num equal to or above the count removes the entry.
		if ((remaining = item.data[2] - num) > 0) {
			item.data[2] = (short) remaining;
		} else {
			item.data[2] = (short) remaining;
			bag.remove(String.valueOf(pid));
		}
		return true;
	}

	/**
	 * Besides answering, enters state 4 when health is 0 or less and the hero is not already
	 * there.
	 */
	public final boolean isDead()
	{
		if (stats[0] <= 0) {
			if (currentState != 4) {
				performAction(4, -1, true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Shows a short text over the game for the life of messageActive (see updateMessage). kind
	 * and style are 0 at every call: a centred prompt in the default colour.
	 */
	public final void showMessage(int kind, String text, byte style)
	{
		this.message = text;
		messageActive = true;
		messageTicks = 0;
	}

	// Draws the text of showMessage; an expired message is dropped.
	public final void paintOverlay(Graphics g)
	{
		if (!messageActive) { this.message = null; return; }
		if (this.message != null) DrawUtil.drawPrompt(g, this.message, null, null, 0xff00, 0);
	}

	// Rebuilds the two bag lists after a count changed, with the same arguments as the bag screen.
	public final void updateInventory()
	{
		Inventory.LEFT.reset(3);
		Inventory.RIGHT.reset(2);
	}

	// Skill 1 is flight, the only ability the hero code gates (key 2048); every id is kept in skills.
	public final void learnSkill(int id)
	{
		// learnSkill(3) sets bit 8 of skills.
		skills |= 1 << id;
		if (id == 1) flying = true;
	}

	// Places the foot point at pixel (x, y) and leaves any platform.
	public final void setPosition(int x, int y)
	{
		this.posX = x << 8;
		this.posY = y << 8;
		this.grabbed = null;
	}

	// Spawn point `profile` of the map just entered: profile > 0 names an actor record, else -1.
	public final int spawnPoint(int profile)
	{
		// spawnPoint(0) returns -1, so placeAt leaves the hero where he is.
		return profile > 0 && profile < ItemTable.actorCount ? profile : -1;
	}

	// Moves to the foot point (fields 8, 9) and facing (field 7) of actor record id; -1 stays put.
	public final void placeAt(int id)
	{
		if (id < 0) return;
		int off = ItemTable.actorOffsets[id];
		setPosition(ItemTable.actorData[off + 8], ItemTable.actorData[off + 9]);
		// A zero facing field keeps the current facing; otherwise its sign picks -1 or 1.
		if (ItemTable.actorData[off + 7] != 0) setFacing(ItemTable.actorData[off + 7] < 0 ? -1 : 1);
	}

	// An attack hits or shoots once per animation: lastAnim keeps the animation that acted and
	// setState re-arms it with an id no animation has.
	public final boolean canAct()
	{
		if (this.lastAnim == this.action) return false;
		this.lastAnim = this.action;
		return true;
	}

	public final int computeFacing()
	{
		return this.getFacing();
	}

	// Plays the attached effect animations at screen point (x, y) and drops the finished ones.
	public final void drawAt(Graphics g, int x, int y)
	{
		// The loop runs backwards so that removing element i does not skip the next one.
		for (int i = this.effects.size() - 1; i >= 0; i--) {
			CraftDialog e = (CraftDialog) this.effects.elementAt(i);
			e.setPosition(x, y);
			e.paint(g);
			e.nextFrame();
			if (e.hasFlag(4)) this.effects.removeElementAt(i);
		}
	}

	// A landed hit plays the effect at the feet (paintAttackEffect).
	public final void onHit()
	{
		this.showHitEffect = true;
	}

	// Drops the horizontal acceleration; the caller zeroes vx.
	public final void halt()
	{
		this.accelX = 0;
	}

	// Stopping check run before each tick: a solid enemy in the way stops the walk.
	public final void stopMove()
	{
		this.checkEnemyContact();
	}

	/**
	 * Body against body of target. Bit 1: they overlap. Bit 2: not rising and the feet are
	 * within margin pixels (plus this tick's fall) of target's top edge, i.e. landing on it.
	 */
	public final int checkCollision(Sprite target, int margin)
	{
		target.getBounds(1, Sprite.hitBox);
		getBounds(1, Sprite.targetBox);
		// Without horizontal overlap the result is 0 before either bit is tested.
		if (Sprite.targetBox[2] < Sprite.hitBox[0] || Sprite.targetBox[0] > Sprite.hitBox[2]) return 0;
		int result = DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox) ? 1 : 0;
		// Example: margin 2, target top 100, vy 512 (2 px per tick), so bit 2 needs the feet
		// between 98 and 104.
		if (this.vy >= 0 && Sprite.targetBox[3] >= Sprite.hitBox[1] - margin && Sprite.targetBox[3] <= Sprite.hitBox[1] + margin + (this.vy >> 8)) result |= 2;
		return result;
	}

	// Hits one given target with the current attack box, as the plain branch of applyHitEffectsSelf.
	public final void applyHitEffects(Sprite target)
	{
		// There is no canAct gate here. hurtTimer 50 keeps the same target from being hit again
		// until its timer runs down, and no spark is spawned.
		if (target == null || target == this || target.stats[0] <= 0 || target.hurtTimer > 0 || !target.hasFlag(-2147483640) || !this.touches(target)) return;
		target.hurtTimer = 50;
		this.setFlag(1073807360);
		this.onHit();
		target.setFlag(1082130432);
		target.resolveHit(target, this);
	}
}
