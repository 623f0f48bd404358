/*
 * Runs the per-tick behaviour of many kinds of level object: pickups, hazards, a grab-and-launch
 * pad, moving platforms, a camera lock zone, a rising bombardment scene and a shrine that heals or
 * grants soul. update picks one handler from the class id that ItemTable gives for typeId. Most
 * handlers first see a one-shot setup flag; on that tick they read their getParam values, clear
 * the flag and return. On later ticks they compare hit boxes with GameCanvas.player and change
 * actions, player stats, camera bounds or position. Statics such as phase, globalFlags, pending,
 * active and the spawn timers are shared by every instance across frames, and many handlers
 * advance or remove themselves only once anim.hasFlag(4) is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyBehavior extends Sprite {

	public static boolean ready;
	public static boolean locked;
	/**
	 * Damage queued for the skill object. updateSkill subtracts it from shots, then zeroes it.
	 */
	public static int pending;
	/**
	 * True from a retreat object's setup until its animation ends and it removes itself.
	 */
	public static boolean active;
	/**
	 * For the skill object, mode picks what happens when shots reach zero: 0 plays action 1, 1
	 * plays action 4 and teaches skillId, 2 plays action 5 and leaves a crystal pickup.
	 */
	private short mode, shots, skillId, touchDamage;
	private short rewardLevel;
	/**
	 * Guard timing: cooldown is refilled to cooldownMax while the player is inside and counts down
	 * while the player is away.
	 */
	private short cooldown, cooldownMax;
	/**
	 * While true, the standby object is pinned to the camera centre until its animation ends.
	 */
	private static boolean followingPlayer;
	/**
	 * After bombard setup this is the same array as Camera.defaultBounds, not a copy, so
	 * basePos[1]-- also moves the camera's default bounds.
	 */
	private static short[] basePos;
	public static boolean spawnReady;
	private static short spawnTimer;
	private static int spawnInterval;
	private static boolean rising;
	private boolean triggered;
	/**
	 * Upward launch speed for the aim pad, always zero or negative, in the same 8-bit fixed point
	 * as posY.
	 */
	private int launchSpeedY;
	/**
	 * The animation frame on which updateTarget may clear its flag.
	 */
	private int checkFrame;
	/**
	 * Tick counter for updateApproach. It is reset at setup and only grows on ticks where the
	 * removal test's first half is false.
	 */
	private short idleTicks;

	/**
	 * Single-value rows that map slots 0 to 3 onto actions 0 to 3 for updateMenu: two alternating
	 * idle actions, then the heal action and the soul action.
	 */
	private int[][] actionTable;
	public short[] travelBox;
	public short[] bounds;
	public int savedSpeedX;
	public int savedSpeedY;
	public boolean firstFrame;
	/**
	 * Ticks a patrol platform stays paused after reversing. It is set from params[2] and counted
	 * down at the start of each updatePatrol tick.
	 */
	public int waitFrames;
	/**
	 * Camera lock progress from updateScript: 1 after setup, 2 or 4 while locked, dropping back by
	 * one when the listed enemies are gone.
	 */
	public static int phase;
	private static short[] savedPos = new short[4];
	/**
	 * Set with spawnDelay = 20 when a pickup is touched while the player already holds more than
	 * 12 items.
	 */
	public static boolean spawnBlocked;
	public static int spawnDelay;
	public static boolean summoned;
	public static int counter;
	// Area lock mask written by updateScript: the trigger's animation in bits 24 and up
	public static int globalFlags;
	// Ticks a pickup has lain uncollected
	private int lifeTicks;
	// Pickup kind and id for ItemDef.create, from params 16399 and 16400
	private int itemType, itemId;

	/**
	 * Starts checkFrame at 1 and makes the two four-value boxes for updatePatrol. actionTable is
	 * the identity map used by updateMenu.
	 */
	public EnemyBehavior() {
		this.checkFrame = 1;
		this.travelBox = new short[4];
		this.bounds = new short[4];
		waitFrames = 0;
		actionTable = new int[][]{
				{0},
				{1},
				{2},
				{3},
		};
	}

	@Override
	public final void resetState() {
		// Objects with trait 8 go back to their origin and have flag bits set again before the
		// shared reset. Every object has all its stats zeroed.
		if (hasTrait(8)) {
			restoreOrigin();
			reset();
			this.flags |= 0x1000001;
		}

		// Сброс счётчиков
		for (int i = 0; i < this.stats.length; i++) {
			this.stats[i] = 0;
		}

		super.resetState();
	}

	@Override
	public final boolean update() {
		// 1. Базовое обновление и проверка флага
		if (!super.update()) {
			return false;
		}

		// 2. Получить ID текущего состояния/поведения
		// Unknown behaviour ids do nothing but still report the object as updated.
		switch (ItemTable.classIds[this.typeId]) {
			case 1:
			case 108:
				updateIdle();
				break;
			case 2003:
				updateBombard();
				break;
			case 2001:
				updateMenu();
				break;
			case 2005:
				updateStandby();
				break;
			case 722:
				updateItemUse();
				break;
			case 2006:
				updateSkill();
				break;
			case 204:
				updateDash();
				break;
			case 2009:
				updateRetreat();
				break;
			case 2011:
				updateAim();
				break;
			case 1002:
				updateGuard();
				break;
			case 2010:
				updateApproach();
				break;
			case 727:
				updateTrigger();
				break;
			case 705:
				updateTarget();
				break;
			case 3:
				updateScript();
				break;
			case 7:
				updateCollect();
				break;
			case 213:
				updatePatrol();
				break;
			case 1000:
				updateExit();
				break;
			default:
				break;
		}
		return true;
	}

	public final void updateAim() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			// Param 16399 is turned into fixed point and forced negative. For example, 6 gives
			// -1536.
			this.launchSpeedY = -Math.abs(getParam(16399) << 8);
			setAction(0);
			return;
		}

		// Lets the player register this pad as the thing being stood on. grabbed is then checked
		// to see whether the player rides it.
		GameCanvas.player.isTargetInRange(this);
		if (GameCanvas.player.grabbed != null && GameCanvas.player.grabbed == this) {
			// Keeps the rider on the top edge of the animation box.
			GameCanvas.player.posY = this.posY + (anim.box[1] << 8);
			setAction(1);
			// setAction(1) was just called, so this is true unless setAction refused the change.
			// Each branch below launches the player on this same tick.
			if (this.action == 1) {
				if (KeyInput.isHeld(GameCanvas.player.getFacingKey(false))) {
					GameCanvas.player.turnAround();
				}

				// Holding or pressing the facing key only sets the player's vx to 2048 in the
				// facing direction, without launching.
				if (KeyInput.isHeld(GameCanvas.player.getFacingKey(true)) || KeyInput.isPressed(GameCanvas.player.getFacingKey(true))) {
					GameCanvas.player.vx = GameCanvas.player.getFacing() * 2048;
				} else if (this.stats[37] == 0) {
					if (KeyInput.isHeld(GameCanvas.player.getDiagonalKey(true)) || KeyInput.isPressed(GameCanvas.player.getDiagonalKey(true))) {
						GameCanvas.player.performAction(6, -1, false);
						GameCanvas.player.setAction(ActionIds.actionIds[6][3]);
						GameCanvas.player.vy = this.launchSpeedY;
						setAction(0);
						return;
					}
					if (KeyInput.isHeld(GameCanvas.player.getDiagonalKey(false)) || KeyInput.isPressed(GameCanvas.player.getDiagonalKey(false))) {
						GameCanvas.player.turnAround();
						GameCanvas.player.performAction(6, -1, false);
						GameCanvas.player.setAction(ActionIds.actionIds[6][3]);
						GameCanvas.player.vy = this.launchSpeedY;
						setAction(0);
						return;
					}
				}
				// With no key choice, the player gets action 6 with its final argument true and
				// the stored launch speed.
				GameCanvas.player.performAction(6, -1, true);
				GameCanvas.player.vy = this.launchSpeedY;
				setAction(0);
			}
		}
	}

	public final void updateApproach() {
		if (this.hasFlag(1074266112)) {
			this.idleTicks = 0;
			clearFlag(1074266112);
			// Contact damage is one fifth of the player's stats[1]. For example, 500 gives 100.
			this.stats[4] = GameCanvas.player.stats[1] / 5;
			setAction(0);
		}
		// Switches to action 1 on first overlap, or after idleTicks exceeds 40 even without
		// contact.
		if (this.action == 0 && (overlaps(GameCanvas.player) || this.idleTicks > 40)) {
			setAction(1);
		}
		this.applyGravity();
		// Tile 17 under the feet, or one tile lower, stops the fall and starts action 1.
		if (TileMap.map.tileAt((this.posX >> 8) / TileMap.TILE, ((this.posY >> 8) + 1) / TileMap.TILE) == 17 ||
				TileMap.map.tileAt((this.posX >> 8) / TileMap.TILE, ((this.posY >> 8) + 1) / TileMap.TILE + 1) == 17) {
			this.setAction(1);
			this.vy = 0;
		}
		if (this.touches(GameCanvas.player) && GameCanvas.player.takeDamage(this.stats[4])) {
			GameCanvas.player.setAction(0);
		}
		// The post-increment compares the old value, so without action 1 ending the object is
		// removed once idleTicks has reached 51. When the first half is true, idleTicks is not
		// incremented.
		if (this.action == 1 && anim.hasFlag(4) || this.idleTicks++ > 50) {
			remove(false);
			return;
		}
	}

	public final void updateRetreat() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			stats[4] = getParam(16399);
			setAction(0);
			active = true;
		}
		// While this flag is set, the player is pushed 1280 (5 whole units) away from this
		// object's x every tick, and is damaged on contact.
		if (hasFlag(-2147483640)) {
			if (GameCanvas.player.posX > this.posX) {
				GameCanvas.player.posX += 1280;
			} else {
				GameCanvas.player.posX -= 1280;
			}
			if (touches(GameCanvas.player)) {
				GameCanvas.player.takeDamage(stats[4]);
			}
			if (anim.hasFlag(4)) {
				active = false;
				remove(false);
			}
		}
	}

	public final void updateSkill() {
		// Setup also clears pending, so damage queued before this object existed is dropped.
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.mode = this.getParam(16399);
			this.shots = this.getParam(16400);
			this.skillId = this.getParam(16401);
			this.touchDamage = this.getParam(16402);
			this.action = 0;
			pending = 0;
			return;
		}
		// hitBox comes from the object's placed bounds, and targetBox from the player's box 1.
		GameCanvas.copyActorBounds(this.objectId, Sprite.hitBox);
		GameCanvas.player.getBounds(1, Sprite.targetBox);
		// In mode 1, before action 4, contact hurts the player. At each animation end the object
		// plays action 2 if it is right of the player and action 3 otherwise.
		if (this.mode == 1 && this.action < 4 && DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
			if (this.touches(GameCanvas.player) && GameCanvas.player.takeDamage(this.touchDamage)) {
				GameCanvas.player.setAction(0);
			}
			if (anim.hasFlag(4)) {
				if (this.posX > GameCanvas.player.posX) {
					setAction(2);
				} else {
					setAction(3);
				}
			}
		} else if (this.mode == 1 && this.action < 4 && anim.hasFlag(4)) {
			setAction(0);
		}
		// This flag is consumed once per setting. Each time, pending damage is applied and taken
		// off shots, or the end-of-shots outcome is chosen.
		if (this.hasFlag(1074790400)) {
			if (this.shots > 0) {
				takeDamage(pending);
				this.shots -= pending;
				pending = 0;
				Sprite skillEntity = null;
				if (getParam(16400) >= 0) {
					// The spawn point is the hitBox centre in fixed point: (x0 + x2) << 7 equals
					// ((x0 + x2) / 2) << 8. For example, x 100 to 140 gives 30720, which is 120 <<
					// 8.
					skillEntity = Sprite.spawn(ItemTable.actorData[16 + ItemTable.actorOffsets[0]], Sprite.hitBox[0] + Sprite.hitBox[2] << 7, Sprite.hitBox[3] + Sprite.hitBox[1] << 7, getFacing() == -1);
				}
				if (skillEntity != null) {
					skillEntity.setAction(DrawUtil.random(0, 6));
					skillEntity.anim.layer = 1;
					skillEntity.layer = 100;
				}

			} else {
				pending = 0;
				if (this.mode == 0) {
					setAction(1);
				} else if (this.mode == 1) {
					setAction(4);
					GameCanvas.player.learnSkill(this.skillId);
				} else if (this.mode == 2) {
					setAction(5);
				}
			}

			clearFlag(1074790400);
		}
		// The crystal left by mode 2 adds one to the player's stats[24] on touch, then plays
		// action 7 before removal.
		if (this.action == 6 && overlaps(GameCanvas.player)) {
			GameCanvas.player.stats[24]++;
			GameCanvas.player.showMessage(0, "勇气结晶+1", (byte) 0);
			setAction(7);
		}
		if (this.action == 5 && anim.hasFlag(4)) {
			setAction(6);
		}
		if ((this.action == 1 || this.action == 4 || this.action == 7) && anim.hasFlag(4)) {
			remove(false);
		}
	}

	public final void updateStandby() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			action = 0;
			layer = 100;
			return;
		}
		// Consumes pending event 1 once. It sets the save flag and clears the player's pending
		// action, then pins the object to the camera centre.
		if (Events.pendingEvent == 1 && !this.hasFlag(-2147483640)) {
			setFlag(-2147483640);
			SaveSlots.flags[5] = -1;
			Events.pendingEvent = -1;
			GameCanvas.player.pendingAction = -1;
			setAction(0);
			EnemyBehavior.followingPlayer = true;
		}
		if (EnemyBehavior.followingPlayer) {
			// The camera centre in fixed point. The + is evaluated before <<, so the whole pixel
			// sum is shifted.
			posX = ((Camera.x + Camera.WIDTH / 2 << 8));
			posY = ((Camera.y + Camera.HEIGHT / 2 << 8));
			if (anim.hasFlag(4)) {
				EnemyBehavior.followingPlayer = false;
				clearFlag(-2147483640);
			}
		}
		// While effectTimer is positive, action 1 is held and animate() gives an extra animation
		// step. At exactly zero, action 2 is started once. A negative timer does neither.
		if (GameCanvas.effectTimer > 0) {
			if (!this.hasFlag(-2147483640)) {
				setFlag(-2147483640);
			}
			anim.setFlag(8);
			if (this.action != 1) {
				setAction(1);
			}
			posX = ((Camera.x + Camera.WIDTH / 2 << 8));
			posY = ((Camera.y + Camera.HEIGHT / 2 << 8));
			animate();
			if (anim.hasFlag(4)) {
				clearFlag(-2147483640);
			}
		} else if (GameCanvas.effectTimer == 0) {
			if (!this.hasFlag(-2147483640)) {
				setFlag(-2147483640);
			}
			if (this.action != 2) {
				setAction(2);
				posX = ((Camera.x + Camera.WIDTH / 2 << 8));
				posY = ((Camera.y + Camera.HEIGHT / 2 << 8));

			}
		}
		if (this.action == 0 && anim.hasFlag(4)) {
			clearFlag(-2147483640);
		}
	}

	public final void updateItemUse() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.rewardLevel = this.getParam(16399);
			this.action = 0;
			return;
		}
		if (this.action == 0 && overlaps(GameCanvas.player)) {
			setAction(1);
		}

		if (this.action == 1 && anim.hasFlag(4)) {
			// rewardLevel above 16 gives a crystal. 1 to 16 gives kind-1 item rewardLevel - 1, so
			// 5 gives item 4. Zero or less gives nothing.
			if (this.rewardLevel > 16) {
				GameCanvas.player.stats[24]++;
				GameCanvas.player.showMessage(0, "勇气结晶+1", (byte) 0);
			} else if (this.rewardLevel > 0) {
				ItemDef item = ItemDef.create(1, (short) (this.rewardLevel - 1));
				// A missing item definition removes the object without the setState(0) below.
				if (item == null) {
					this.remove(false);
					return;
				}
				// A refused bag insert only skips the message. The object is still removed.
				if (GameCanvas.player.addToBag(item)) {
					GameCanvas.player.showMessage(0, item.getName() + "+1", (byte) 0);
				}
			}
			setState(0);
			this.remove(false);
		}
	}

	public final void updateGuard() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			clearFlag(-2147483644);
			clearFlag(-2147483616);
			cooldown = 0;
			cooldownMax = this.getParam(16399);
			return;
		}

		// Sampled before any action change so the rest of the tick uses one overlap result.
		final boolean inside = overlaps(GameCanvas.player);
		// Actions cycle 0, 1, 2, 3, 0. Actions 1 and 3 advance on their own at animation end, and
		// % 4 wraps 3 back to 0.
		if ((this.action == 1 || this.action == 3) && anim.hasFlag(4)) {
			setAction((this.action + 1) % 4);
		}

		if (inside) {
			this.cooldown = cooldownMax;
			if (this.action == 0 && anim.hasFlag(4)) {
				setAction(this.action + 1);
			}
			// Records this object's position in PlayerSprite.savedX and savedY for as long as the
			// player stands inside.
			PlayerSprite.savedX = this.posX;
			PlayerSprite.savedY = this.posY;

		}

		// The old value is compared, so with cooldownMax 30 the test first passes on the 31st tick
		// away. It then goes to -1 and the clamp keeps it at 0, so every later away tick passes.
		if (!inside && this.cooldown-- == 0) {
			this.cooldown = 0;
			if (this.action == 2 && anim.hasFlag(4)) {
				setAction(this.action + 1);
			}
		}
	}

	public final void updateIdle() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.action = 0;
			return;
		}
		// Only action 0 reacts, so the 20-point stats[0] loss and player action 5 happen once per
		// object.
		if (this.action == 0 && overlaps(GameCanvas.player)) {
			GameCanvas.player.stats[0] -= 20;
			GameCanvas.player.performAction(5, -1, true);
			setAction(1);
		}

		if (this.action == 1 && anim.hasFlag(4)) {
			setState(0);
			this.remove(false);
		}
	}

	public final void updateBombard() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			// Both bound arrays start equal. Camera.bounds is copied, but basePos is shared.
			EnemyBehavior.basePos = Camera.defaultBounds;
			System.arraycopy(EnemyBehavior.basePos, 0, Camera.bounds, 0, 4);
			EnemyBehavior.spawnReady = false;
			EnemyBehavior.spawnTimer = 0;
			EnemyBehavior.rising = true;
			return;
		}

		PlayerSprite hero = GameCanvas.player;
		spawnTimer++;
		// A zero interval means a new random gap from DrawUtil.random(50, 80). The strict > spawns
		// on the tick after the gap is reached.
		if (EnemyBehavior.spawnInterval == 0) {
			spawnInterval = DrawUtil.random(50, 80);
		}

		if (spawnTimer > EnemyBehavior.spawnInterval) {
			spawnInterval = 0;
			spawnTimer = 0;
			spawnReady = true;
		}

		if (spawnReady) {
			spawnReady = false;
			boolean leftToRight = false;
			if (DrawUtil.chance(50)) {
				leftToRight = true;
			}
			// A row of four is spawned 70 pixels apart from basePos[0] + 15, and 150 pixels above
			// this object. A coin flip chooses whether their actions run 0 to 3 or 3 to 0 across
			// the row.
			for (int i = 0; i < 4; i++) {
				Sprite enemy;
				if ((enemy = Sprite.spawn(this.getParam(16399), EnemyBehavior.basePos[0] + 15 + 70 * i << 8, (this.posY >> 8) - 150 << 8, this.getFacing() == -1)) != null) {
					if (leftToRight) {
						enemy.setAction(i);
					} else {
						enemy.setAction(3 - i);
					}
					// Updating each new sprite at once lets it act on its spawn tick.
					enemy.update();
				}
			}
		}

		// A hero at or below 50 pixels above this object has stats[0] zeroed and gets action 4,
		// unless already in state 4.
		if (hero.posY >> 8 >= (this.posY >> 8) - 50 && hero.currentState != 4) {
			hero.stats[0] = 0;
			hero.performAction(4, -1, true);
			return;
		}

		// While the camera is not at the top and save flag 12 is positive, the object rises one
		// unit per tick. It pushes the hero down 2048 if within 30 pixels of the camera top and
		// drags the camera and its bounds up with it.
		if (Camera.y > 1 && SaveSlots.flags[12] > 0) {
			if (!EnemyBehavior.rising) {
				return;
			}
			if (hero.posY < Camera.y + 30 << 8) {
				hero.posY += 2048;
			}

			posY -= 256;
			basePos[1]--;
			Camera.scrollY = (this.posY >> 8) - 160 - 23;
			Camera.bounded = true;
			Camera.bounds[0] = 0;
			Camera.bounds[1] = (short) (Camera.bounds[1] - 1);
			Camera.bounds[2] = (short) (TileMap.map.width - 1);
			Camera.bounds[3] = (short) (Camera.bounds[3] - 1);
			return;
		}
		// Once the camera reaches the top, rising stays false until the next setup.
		if (Camera.y <= 1) {
			rising = false;
		}
	}

	public final void updateTrigger() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			return;
		}

		GameCanvas.copyActorBounds(this.objectId, Sprite.hitBox);
		GameCanvas.player.getBounds(1, Sprite.targetBox);
		// The flag mirrors, each tick, whether the player's box overlaps this object's placed
		// bounds.
		if (DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
			setFlag(-2147483640);
		} else {
			clearFlag(-2147483640);
		}
	}

	public final void updateDash() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			triggered = false;
			return;
		}

		GameCanvas.copyActorBounds(this.objectId, Sprite.hitBox);
		GameCanvas.player.getBounds(1, Sprite.targetBox);

		// triggered makes the first overlap the only start. After that the object keeps moving
		// with acceleration until action 1 ends.
		if (DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox) && !triggered) {
			setAction(1);
			triggered = true;
		}
		if (this.triggered) {
			posX += vx;
			posY += vy;
			vx += accelX;
			vy += accelY;
		}
		if (triggered && anim.hasFlag(4)) {
			remove(false);
		}
	}

	public final void updateTarget() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			clearFlag(-2147483640);
			return;
		}

		// With no animation there is no frame to test, so the flag keeps its last value.
		if (this.anim == null) {
			return;
		}
		GameCanvas.copyActorBounds(this.objectId, Sprite.hitBox);
		GameCanvas.player.getBounds(1, Sprite.targetBox);

		// The flag is cleared only on frame checkFrame without overlap. Any other frame sets it.
		if (this.anim.frame == this.checkFrame) {
			if (DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
				setFlag(-2147483640);
				return;
			}
			clearFlag(-2147483640);
		} else {
			setFlag(-2147483640);
		}
	}

	public final boolean overlapsBounds() {
		// Returns false only when, on each axis, one rectangle strictly nests inside the other.
		// Equal edges count as reaching the edge. Example: travelBox x 100..200 and bounds x 100..130
		// gives true, so a patrol platform reverses at the end of its range.
		if (this.bounds[0] <= this.travelBox[0] && this.bounds[2] <= this.travelBox[2] ||
				this.bounds[0] >= this.travelBox[0] && this.bounds[2] >= this.travelBox[2] ||
				this.bounds[1] <= this.travelBox[1] && this.bounds[3] <= this.travelBox[3] ||
				this.bounds[1] >= this.travelBox[1] && this.bounds[3] >= this.travelBox[3]) {
			return true;
		}
		return false;
	}

	public final void updatePatrol() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			// params: [0] mode (0 waits for a rider, 1 moves on its own, 2 follows the player),
			// [1] speed in whole units, [2] pause ticks at reversal, [3] start direction 0 to 3
			// (-x, -y, +x, +y), [4] mode 0 return-home switch.
			this.params[0] = this.getParam(16399);
			this.params[1] = this.getParam(16400);
			this.params[2] = this.getParam(16401);
			this.params[3] = this.getParam(16402);
			this.params[4] = this.getParam(16403);

			// travelBox holds this object's placed bounds and serves as the travel range. bounds is
			// refreshed each tick from the current position.
			GameCanvas.copyActorBounds(this.objectId, travelBox);
			setState(0);
			setAction(0);
			firstFrame = true;
			waitFrames = 0;


			setPhysicsMode(1);
			this.savedSpeedX = 0;
			this.savedSpeedY = 0;

			return;
		}

		// Игрок, стоящий на платформе, перемещается вместе с ней
		GameCanvas.player.isTargetInRange(this);
		// While the player rides, they are held on the top edge. platformSpeed passes vx to the
		// rider while moving and 0 while paused.
		if (GameCanvas.player.grabbed != null && GameCanvas.player.grabbed == this) {
			GameCanvas.player.posY = this.posY + (anim.box[1] << 8);

			if (this.waitFrames == this.params[2]) {
				GameCanvas.player.posX += this.vx;
			}
			if (this.waitFrames <= 0) {
				GameCanvas.player.platformSpeed = this.vx;
			} else {
				GameCanvas.player.platformSpeed = 0;
			}
		}

		// elapsed keeps growing, and mode 0 starts once it exceeds params[2] ticks' worth of
		// tickLength.
		elapsed += tickLength();

		// During a pause nothing moves, but the rider carry above still runs.
		if (this.waitFrames > 0) {
			this.waitFrames--;
			return;
		}

		switch (this.params[0]) {
			case 0:
			case 1:
				GameCanvas.player.isTargetInRange(this);
				switch (this.currentState) {
					case 0:
						if (1 == this.params[0]) {
							// Mode 1 sets its speed only on the very first tick. For example,
							// params[1] = 2 with params[3] = 0 gives vx = -512. The speed is kept
							// in savedSpeedX/Y for later restarts.
							if (this.firstFrame) {
								this.firstFrame = false;
								if (this.params[3] == 0)
									this.vx = -(this.params[1] << 8);
								else if (this.params[3] == 1)
									this.vy = -(this.params[1] << 8);
								else if (this.params[3] == 2)
									this.vx = this.params[1] << 8;
								else if (this.params[3] == 3)
									this.vy = this.params[1] << 8;

								this.savedSpeedX = this.vx;
								this.savedSpeedY = this.vy;
							}
							setState(1);
							return;
						} else {
							// Mode 0 sits in action 0 until the player rides it and enough time
							// has accumulated. Then it gets the same speed from params[3] and
							// starts action 1.
							if (GameCanvas.player.grabbed == this) {
								if (this.action != 1) {
									if (this.elapsed > this.params[2] * tickLength()) {
										setState(1);
										setAction(1);
										if (this.params[3] == 0)
											this.vx = -(this.params[1] << 8);
										else if (this.params[3] == 1)
											this.vy = -(this.params[1] << 8);
										else if (this.params[3] == 2)
											this.vx = this.params[1] << 8;
										else if (this.params[3] == 3)
											this.vy = this.params[1] << 8;

										this.savedSpeedX = this.vx;
										this.savedSpeedY = this.vy;
									}
								}
							} else {
								if (this.action != 0) {
									setAction(0);
								}
							}
						}
						break;
					case 1:

						applyVelocity();
						getBounds(1, Sprite.hitBox);
						// A tile hit on any side shifts the position by the hitBox extent and
						// zeroes that speed component.
						checkCollision(Sprite.hitBox, getFacing(), 0);
						if (this.blockedUp) {
							if (this.posY > this.originY) this.posY += Sprite.hitBox[3] - Sprite.hitBox[1];
							else if (this.posY < this.originY) this.posY -= Sprite.hitBox[3] - Sprite.hitBox[1];
							this.vy = 0;
						}
						if (this.blockedDown) {
							if (this.posY > this.originY) this.posY += Sprite.hitBox[3] - Sprite.hitBox[1];
							else if (this.posY < this.originY) this.posY -= Sprite.hitBox[3] - Sprite.hitBox[1];
							this.vy = 0;
						}
						if (this.blockedLeft) {
							if (this.posX > this.originX) this.posX += Sprite.hitBox[2] - Sprite.hitBox[0];
							else if (this.posX < this.originX) this.posX -= Sprite.hitBox[2] - Sprite.hitBox[0];
							this.vx = 0;
						}
						if (this.blockedRight) {
							if (this.posX > this.originX) this.posX += Sprite.hitBox[2] - Sprite.hitBox[0];
							else if (this.posX < this.originX) this.posX -= Sprite.hitBox[2] - Sprite.hitBox[0];
							this.vx = 0;
						}

						if (1 == this.params[0]) {
							getBounds(1, this.bounds);
							// Reaching an edge of travelBox reverses both speed components and
							// pauses for params[2] ticks.
							if (this.overlapsBounds()) {
								waitFrames = this.params[2];
								this.vx = -this.vx;
								this.vy = -this.vy;
							}

							if (GameCanvas.player.grabbed == this) {
								if (this.action != 1) {
									// vx and vy are saved around setAction so that whatever
									// setAction does to them is undone and the platform keeps its
									// motion.
									final int speedX = this.vx, speedY = this.vy;
									setAction(1);

									this.vx = speedX;
									this.vy = speedY;
								}
							} else {
								if (this.action != 0) {
									final int speedX = this.vx, speedY = this.vy;
									setAction(0);

									this.vx = speedX;
									this.vy = speedY;
								}
							}
							if (GameCanvas.player.grabbed != null && GameCanvas.player.grabbed == this) {
								GameCanvas.player.posY = this.posY + (anim.box[1] << 8);
								if (this.waitFrames == this.params[2]) {
									GameCanvas.player.posX -= this.vx;
								}

								if (this.waitFrames <= 0) {
									GameCanvas.player.platformSpeed = this.vx;
								} else {
									GameCanvas.player.platformSpeed = 0;
								}
							}
							return;
						}

						// A ridden mode 0 platform reverses at travelBox edges like mode 1, and
						// restarts with the saved speeds when it switches to action 1.
						if (GameCanvas.player.grabbed == this) {
							getBounds(1, this.bounds);
							if (this.overlapsBounds()) {
								waitFrames = this.params[2];
								this.vx = -this.vx;
								this.vy = -this.vy;
							}
							if (this.action != 1) {
								if (this.elapsed > this.params[2] * tickLength()) {
									setAction(1);

									this.vx = this.savedSpeedX;
									this.vy = this.savedSpeedY;
								}
							}
						} else if (0 == this.params[0]) {
							// Unridden mode 0 with params[4] zero just shows action 0 while it
							// keeps moving. A positive params[4] steers it back toward its origin.
							if (this.params[4] == 0) {
								setAction(0);
							} else if (this.params[4] > 0) {
								if (this.action != 0) {
									setAction(0);
								}
								getBounds(1, this.bounds);
								// The home window uses the box width for both axes. Inside it, the
								// platform returns to state 0 and waits for a rider again.
								if (this.posX < this.originX + this.bounds[2] - this.bounds[0] &&
										this.posX > this.originX - (this.bounds[2] - this.bounds[0]) &&
										this.posY <= this.originY + this.bounds[2] - this.bounds[0] &&
										this.posY >= this.originY - (this.bounds[2] - this.bounds[0])) {
									setState(0);
									setAction(0);
								} else {
									if (this.posX > this.originX + this.bounds[2] - this.bounds[0]) {
										if (this.vx != this.savedSpeedX) {
											this.vx = this.savedSpeedX;
										}
									} else if (this.posX < this.originX - (this.bounds[2] - this.bounds[0])) {
										if (this.vx != this.savedSpeedX) {
											this.vx = this.savedSpeedX;
										}
									}
									// Vertically the platform gets savedSpeedY when below originY
									// and the negated value when above.
									if (this.posY > this.originY) {
										if (this.vy != this.savedSpeedY) {
											this.vy = this.savedSpeedY;
										}
									}
									if (this.posY < this.originY) {
										if (this.vy != -this.savedSpeedY) {
											this.vy = -this.savedSpeedY;
										}
									}
								}
							}
						}
						break;
					default:
						break;
				}
				if (GameCanvas.player.grabbed != null && GameCanvas.player.grabbed == this) {
					GameCanvas.player.posY = this.posY + (anim.box[1] << 8);
					if (this.waitFrames == this.params[2]) {
						GameCanvas.player.posX -= this.vx;
					}

					if (this.waitFrames <= 0) {
						GameCanvas.player.platformSpeed = this.vx;
					} else {
						GameCanvas.player.platformSpeed = 0;
					}
				}
				break;
			case 2:
				GameCanvas.player.isTargetInRange(this);
				switch (this.currentState) {
					case 0:
						setState(1);
						break;
					case 1:

						getBounds(1, Sprite.hitBox);
						checkCollision(Sprite.hitBox, getFacing(), 0);
						getBounds(1, bounds);
						// Mode 2 bounces off tiles by negating the blocked speed component.
						if (blockedUp) {
							this.vy = -this.vy;
						}
						if (blockedDown) {
							this.vy = -this.vy;
						}
						if (blockedLeft) {
							this.vx = -this.vx;
						}
						if (blockedRight) {
							this.vx = -this.vx;
						}

						if (GameCanvas.player.grabbed == null || GameCanvas.player.grabbed != this) {
							setAction(0);
							GameCanvas.player.getBounds(1, Sprite.targetBox);
							// Unridden, the platform stays put if it has passed an edge of travelBox
							// on the side where the player is.
							if (bounds[0] > travelBox[0] && bounds[2] > travelBox[2] && GameCanvas.player.posX > this.posX) {
								return;
							}
							if (bounds[0] < travelBox[0] && bounds[2] < travelBox[2] && GameCanvas.player.posX < this.posX) {
								return;
							}
							if (bounds[1] > travelBox[1] && bounds[3] > travelBox[3] && GameCanvas.player.posY > this.posY) {
								return;
							}
							if (bounds[1] < travelBox[1] && bounds[3] < travelBox[3] && GameCanvas.player.posY < this.posY) {
								return;
							}
							// The player must be inside travelBox and in state 0. The platform
							// holds x within 2560 of the player and y between player.posY - 16384
							// and player.posY - 8192.
							if (DrawUtil.intersects(travelBox, Sprite.targetBox)) {
								if (GameCanvas.player.currentState != 0) {
									return;
								}
								if (this.posX > GameCanvas.player.posX + 2560) {
									this.vx = -(this.params[1] << 8);
								} else if (this.posX < GameCanvas.player.posX - 2560) {
									this.vx = this.params[1] << 8;
								} else {
									this.vx = 0;
								}
								if (this.posY > GameCanvas.player.posY - 8192) {
									this.vy = -(this.params[1] << 8);
								} else if (this.posY < GameCanvas.player.posY - 16384) {
									this.vy = this.params[1] << 8;
								} else {
									this.vy = 0;
								}
							}
						}
						if (GameCanvas.player.grabbed == this) {
							final Sprite rider = GameCanvas.player;
							// While the rider is in state 9, the platform moves toward the rider's
							// x and moves with +y speed until travelBox's far y edge. Otherwise it
							// moves with -y speed only when centred under the rider.
							if (rider.currentState == 9) {
								if (this.posX + 2560 < rider.posX) {
									setAction(3);
									this.vx = this.params[1] << 8;
									if (bounds[2] > travelBox[2]) {
										this.vx = 0;
									}
								} else if (this.posX - 2560 > rider.posX) {
									setAction(4);
									this.vx = -(this.params[1] << 8);
									if (bounds[0] < travelBox[0]) {
										this.vx = 0;
									}
								} else {
									setAction(1);
								}
								this.vy = (this.params[1] << 8);
								if (bounds[3] > travelBox[3]) {
									this.vy = 0;
								}
							} else {
								if (this.posX + 2560 < rider.posX) {
									setAction(3);
									this.vx = (this.params[1] << 8);
									if (bounds[2] > travelBox[2]) {
										this.vx = 0;
									}
								} else if (this.posX - 2560 > rider.posX) {
									setAction(4);
									this.vx = -(this.params[1] << 8);
									if (bounds[0] < travelBox[0]) {
										this.vx = 0;
									}
								} else {
									setAction(1);
									this.vy = -(this.params[1] << 8);
									if (bounds[1] < travelBox[1]) {
										this.vy = 0;
									}
								}
							}
						}
						break;
					default:
						break;
				}
				if (GameCanvas.player.grabbed != null && GameCanvas.player.grabbed == this) {
					// vy is added because applyVelocity runs after this, so the rider stays level
					// with the platform's next position.
					GameCanvas.player.posY = this.posY + this.vy + (anim.box[1] << 8);
				}

				applyVelocity();
				break;
			default:
				break;
		}
	}

	public final void updateScript() {
		if (hasFlag(1074266112)) {
			// params: [0] and [1] enable the lock from the placed bounds, and [2] to [5] hold the
			// objectIds of enemies that must be gone.
			params[0] = (getParam(16399));
			params[1] = (getParam(16400));
			params[2] = (getParam(16401));
			params[3] = (getParam(16402));
			params[4] = (getParam(16403));
			params[5] = (getParam(16404));
			params[6] = (getParam(16405));
			clearFlag(1074266112);
			phase = 1;
		}
		Sprite hero = GameCanvas.player;

		if (params[0] > 0) {
			hero.getBounds(1, Sprite.hitBox);
			GameCanvas.copyActorBounds(objectId, Sprite.targetBox);
			// With params[0] enabled, the player must be inside the zone, or the rest of the tick,
			// params[1] included, is skipped.
			if (!DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
				return;
			}
			// Only the first entry while the camera is free copies the zone into Camera.bounds and
			// savedPos.
			if (!Camera.bounded) {
				System.arraycopy(Sprite.targetBox, 0, Camera.bounds, 0, 4);
				GameCanvas.copyActorBounds(objectId, savedPos);
			}
			phase = 2;
			Camera.bounded = true;
		}
		if (params[1] > 0) {
			hero.getBounds(1, Sprite.hitBox);
			GameCanvas.copyActorBounds(objectId, Sprite.targetBox);
			if (!DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox)) {
				return;
			}
			if (!Camera.bounded) {
				System.arraycopy(Sprite.targetBox, 0, Camera.bounds, 0, 4);
				GameCanvas.copyActorBounds(objectId, savedPos);
			}
			// params[1] raises phase by two, so 1 becomes 3 and 2 becomes 4.
			if (phase == 1 || phase == 2) {
				phase += 2;
			}
			Camera.bounded = true;
		}
		// Only both negative disables the zone. Zero in either lets the enemy check run.
		if (params[0] < 0 && params[1] < 0) {
			return;
		}

		// end stays true only if no listed id above zero matches a live Enemy in the actor list.
		// The break leaves only the inner scan.
		boolean end = true;
		for (int i = 0; i < 4; i++) {
			if (params[2 + i] > 0) {
				Sprite actor = null;
				for (int index = GameCanvas.firstActor; index >= 0; index = GameCanvas.nextActor[index]) {
					actor = GameCanvas.actors[index];
					if (actor instanceof Enemy) {
						if (actor.objectId == params[2 + i]) {
							end = false;
							break;
						}
					}
				}
			}
		}

		if (end) {
			if (phase == 2 || phase == 4) {
				phase--;
			}

			EnemyBehavior.globalFlags = 0;
			// With the enemies gone, globalFlags is cleared, but the camera unlocks only when the
			// player is within 18 pixels of the left or right edge of Camera.bounds.
			if (GameCanvas.player.posX >> 8 <= Camera.bounds[0] + 18) {
				Camera.bounded = false;
				return;
			}
			if (GameCanvas.player.posX >> 8 >= Camera.bounds[2] - 18) {
				Camera.bounded = false;
				return;
			}
			Camera.bounded = true;
			return;
		}
		EnemyBehavior.globalFlags |= action << 24;
	}

	private void updateCollect() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.itemType = getParam(16399);
			this.itemId = getParam(16400);
			return;
		}

		lifeTicks++;
		applyGravity();
		// An uncollected pickup disappears after 100 ticks.
		if (lifeTicks > 100) {
			remove(false);
			return;
		}

		if (blockedDown) {
			vx = 0;
		}

		// Even actions can be collected. A successful pickup moves to the next odd action, which
		// removes the object when its animation ends.
		if (overlaps(GameCanvas.player) && action % 2 == 0) {
			// With more than 12 items held, the pickup stays in place and signals the block
			// instead.
			if (PlayerSprite.items.size() > 12) {
				EnemyBehavior.spawnBlocked = true;
				EnemyBehavior.spawnDelay = 20;
				return;
			}
			ItemDef item = ItemDef.create((short) (itemType), (short) (itemId));
			if (item == null) {
				return;
			}
			// Kind 0 goes through addItemToBag, and kinds 1 and up through addToBag or the
			// power-up. A negative kind does nothing.
			if (this.itemType == 0) {
				if (GameCanvas.player.addItemToBag(item)) {
					setAction(action + 1);
					GameCanvas.player.showMessage(0, item.getName(), (byte) 0);
				}
			} else if (this.itemType >= 1) {
				if (this.itemId >= 16) {
					// itemId 16 gives power level 1, and higher ids give 2. The power-up is
					// withheld while the player is transformed (energy left), in state 15, or
					// while the engine is busy.
					final int powerLevel = (this.itemId == 16 ? 1 : 2);
					if (GameCanvas.player.energy <= 0 && GameCanvas.player.currentState != 15 && !Engine.busy) {
						GameCanvas.player.setPhase(powerLevel, false);
						setAction(action + 1);
					}
				} else if (GameCanvas.player.addToBag(item)) {
					setAction(action + 1);
					GameCanvas.player.showMessage(0, item.getName(), (byte) 0);
				}
			}
		}

		if (this.action % 2 == 1 && anim.hasFlag(4)) {
			remove(false);
		}
	}

	public final void updateMenu() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			return;
		}
		GameCanvas.player.getBounds(1, Sprite.hitBox);
		this.getBounds(1, Sprite.targetBox);
		// Holding key 16384 while overlapping during either idle action marks the shrine as
		// chosen.
		if ((this.action == 0 || this.action == 1) && DrawUtil.intersects(Sprite.hitBox, Sprite.targetBox) && KeyInput.isHeld(16384)) {
			setFlag(1074790400);
			EnemyBehavior.summoned = true;
		}
		// Set once a reward has been given, so the shrine is removed on the following tick.
		if (this.hasFlag(1075838976)) {
			remove(false);
			return;
		}
		// The choice depends on which idle action was showing: action 0 leads to the heal action,
		// and action 1 to the soul action. Either way the player gets action 15.
		if (this.hasFlag(1074790400) && this.action == this.actionTable[0][0]) {
			setState(4);
			setAction(this.actionTable[2][0]);
			clearFlag(1074790400);
			GameCanvas.player.performAction(15, -1, true);
		} else if (this.hasFlag(1074790400) && this.action == this.actionTable[1][0]) {
			setState(4);
			setAction(this.actionTable[3][0]);
			clearFlag(1074790400);
			GameCanvas.player.performAction(15, -1, true);
		} else if (this.action == this.actionTable[2][0] && anim.hasFlag(4)) {
			// Heals 1000 capped at stats[1]. For example, 600 of 1200 becomes 1200, not 1600.
			GameCanvas.player.stats[0] += 1000;
			if (GameCanvas.player.stats[0] > GameCanvas.player.stats[1]) {
				GameCanvas.player.stats[0] = GameCanvas.player.stats[1];
			}
			GameCanvas.player.showMessage(0, "生命已恢复", (byte) 0);
			setFlag(1075838976);
			return;
		} else if (this.action == this.actionTable[3][0] && anim.hasFlag(4)) {
			GameCanvas.player.stats[36] += 80;
			GameCanvas.player.showMessage(0, "魂+" + 80, (byte) 0);
			setFlag(1075838976);
			return;
		}
		// With no choice made, the two idle actions alternate at each animation end.
		if (anim.hasFlag(4)) {
			if (this.action == 0) {
				setAction(this.actionTable[1][0]);
				return;
			}
			if (this.action == 1) {
				setAction(this.actionTable[0][0]);
				return;
			}
		}
	}

	@Override
	public final void draw(final Graphics g) {
		// Особая отрисовка для поведения 2005
		if (ItemTable.classIds[this.typeId] == 2005) {
			// Class 2005 is drawn with ItemTable.altPalettes bound, and the earlier palettes are
			// bound again afterwards so later sprites draw normally.
			final Palette[] saved = ResourceLoader.palettes;
			ResourceLoader.bind(ItemTable.altPalettes);
			super.draw(g);
			ResourceLoader.bind(saved);
		} else {
			super.draw(g);
		}
	}

	public final void updateExit() {
		// Plays its animation once, then removes itself with remove(true), unlike the other
		// handlers, which pass false.
		if (anim.hasFlag(4)) {
			remove(true);
		}
	}
}
