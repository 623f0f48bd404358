package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyBehavior extends GameObject {

	public static boolean ready;
	public static boolean locked;
	public static int pending;
	public static boolean active;
	private short mode, shots, skillId, range;
	private short rewardLevel;
	private short cooldown, cooldownMax;
	private static boolean followingPlayer;
	private static short[] basePos;
	public static boolean spawnReady;
	private static short spawnTimer;
	private static int spawnInterval;
	private static boolean retreating;
	private boolean triggered;
	private int targetY;
	private int targetType;
	private short idleTicks;

	private int[][] actionTable;
	public short[] hitBox;
	public short[] bounds;
	public int savedSpeedX;
	public int savedSpeedY;
	public boolean firstFrame;
	public int waitFrames;
	public static int phase;
	private static short[] savedPos = new short[4];
	public static boolean spawnBlocked;
	public static int spawnDelay;
	public static boolean summoned;
	public static int counter;

	public EnemyBehavior() {
		this.targetType = 1;
		actionTable = new int[][]{
				{0, 1},
				{1, 1},
				{2, 1},
				{3, 1},
				{4, 1},
				{5, 1},
				{6, 1}
		};
		this.hitBox = new short[4];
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
		if (hasProperty(8)) {
			restoreOrigin();
			resetPhysics();
			this.properties |= 0x1000001;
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
		short currentState;
		// Unknown behaviour ids do nothing but still report the object as updated.
		switch (currentState = GameData.behaviorIds[this.behaviorIndex]) {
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
		int offsetX = 0;
		int offsetY = 0;
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			// The launch velocity is always upward, whatever sign the parameter has.
			this.targetY = -Math.abs(getParam(16399) << 8);
			setAnimation(0);
			return;
		}

		World.player.updatePlatform(this);
		if (World.player.platform != null && World.player.platform == this) {
			World.player.y = this.y + (anim.box[1] << 8);
			setAnimation(1);
			if (this.animation == 1) {
				if (Input.isDown(World.player.directionKey(false))) {
					World.player.turnAround();
				}

				if (Input.isDown(World.player.directionKey(true)) || Input.isPressed(World.player.directionKey(true))) {
					// 2048 is 8 px per tick in 8.8 fixed point.
					World.player.vx = World.player.getFacing() * 2048;
				} else if (this.stats[37] == 0) {
					if (Input.isDown(World.player.diagonalKey(true)) || Input.isPressed(World.player.diagonalKey(true))) {
						World.player.changeState(6, -1, false);
						World.player.setAnimation(PlayerTables.stateParams[6][3]);
						World.player.vy = this.targetY;
						setAnimation(0);
						return;
					}
					if (Input.isDown(World.player.diagonalKey(false)) || Input.isPressed(World.player.diagonalKey(false))) {
						World.player.turnAround();
						World.player.changeState(6, -1, false);
						World.player.setAnimation(PlayerTables.stateParams[6][3]);
						World.player.vy = this.targetY;
						setAnimation(0);
						return;
					}
				}
				World.player.changeState(6, -1, true);
				World.player.vy = this.targetY;
				setAnimation(0);
			}
		} else return;
	}

	public final void updateApproach() {
		int offsetX = 0;
		int offsetY = 0;
		if (this.hasFlag(1074266112)) {
			this.idleTicks = 0;
			clearFlag(1074266112);
			// Damage is one fifth of the player's stats[1]. Example: 500 gives 100.
			this.stats[4] = World.player.stats[1] / 5;
			setAnimation(0);
		}
		if (this.animation == 0 && (isTouchedBy(World.player) || this.idleTicks > 40)) {
			setAnimation(1);
		}
		this.applyGravity();
		// Samples the tile 1 px below the origin and the tile under that, with tiles 16 px wide.
		// Hitting tile value 17 stops the fall.
		if (TileMap.current.tileAt(((this.x >> 8) + 0) / 16, ((this.y >> 8) + 1) / 16) == 17 ||
				TileMap.current.tileAt(((this.x >> 8) + 0) / 16, ((this.y >> 8) + 1) / 16 + 1) == 17) {
			this.setAnimation(1);
			this.vy = 0;
		}
		if (this.canHit(World.player) && World.player.takeDamage(this.stats[4])) {
			World.player.setAnimation(0);
		}
		// Short-circuit evaluation means idleTicks only advances while the first condition is
		// false. The object is removed after about 50 such ticks even if it never lands.
		if (this.animation == 1 && anim.isFlagged(4) || this.idleTicks++ > 50) {
			remove(false);
			return;
		}
	}

	public final void updateRetreat() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			stats[4] = getParam(16399);
			setAnimation(0);
			active = true;
		}
		if (hasFlag(-2147483640)) {
			if (World.player.x > this.x) {
				// While the flag is set, the player is pushed 5 px (1280) away each tick.
				World.player.x -= 1280;
			} else {
				World.player.x += 1280;
			}
			if (canHit(World.player)) {
				World.player.takeDamage(stats[4]);
			}
			if (anim.isFlagged(4)) {
				active = false;
				remove(false);
			}
		}
	}

	public final void updateSkill() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.mode = this.getParam(16399);
			this.shots = this.getParam(16400);
			this.skillId = this.getParam(16401);
			this.range = this.getParam(16402);
			this.animation = 0;
			pending = 0;
			return;
		}
		GameObject.loadBounds(this.objectId, GameObject.tempRectA);
		World.player.getBounds(1, GameObject.tempRectB);
		if (this.mode == 1 && this.animation < 4 && Util.intersects(GameObject.tempRectA, GameObject.tempRectB)) {
			if (this.isHitting(World.player) && World.player.takeDamage(this.range)) {
				World.player.setAnimation(0);
			}
			if (anim.isFlagged(4)) {
				if (this.x > World.player.x) {
					setAnimation(2);
				} else {
					setAnimation(3);
				}
			}
		} else if (this.mode == 1 && this.animation < 4 && anim.isFlagged(4)) {
			setAnimation(0);
		}
		// pending is static and shared by every instance. It is consumed here and reset to 0
		// whether or not shots remain.
		if (this.hasFlag(1074790400)) {
			// shots is reduced by the accumulated pending amount. Once it reaches 0 or below, mode
			// chooses the ending: 0 vanishes, 1 grants skillId, 2 leaves a crystal pickup.
			if (this.shots > 0) {
				takeDamage(pending);
				this.shots -= pending;
				pending = 0;
				GameObject skillEntity = null;
				if (getParam(16400) >= 0) {
					// (left + right) << 7 gives the rectangle centre in 8.8 fixed point. Example:
					// edges 10 and 30 give 40 << 7 = 5120, which is 20 px.
					skillEntity = GameObject.spawn(GameData.spawnIds[16 + GameData.spawnOffsets[0]], GameObject.tempRectA[0] + GameObject.tempRectA[2] << 7, GameObject.tempRectA[3] + GameObject.tempRectA[1] << 7, getFacing() == -1);
				}
				skillEntity.setAnimation(Util.randomRange(0, 6));
				skillEntity.anim.playMode = 1;
				skillEntity.drawPriority = 100;

			} else {
				pending = 0;
				if (this.mode == 0) {
					setAnimation(1);
				} else if (this.mode == 1) {
					setAnimation(4);
					World.player.learnSkill(this.skillId);
				} else if (this.mode == 2) {
					setAnimation(5);
				}
			}

			clearFlag(1074790400);
		}
		if (this.animation == 6 && isTouchedBy(World.player)) {
			World.player.stats[24]++;
			World.player.showMessage(0, "勇气结晶+1", (byte) 0);
			setAnimation(7);
		}
		if (this.animation == 5 && anim.isFlagged(4)) {
			setAnimation(6);
		}
		if ((this.animation == 1 || this.animation == 4 || this.animation == 7) && anim.isFlagged(4)) {
			remove(false);
		}
	}

	public final void updateStandby() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			animation = 0;
			drawPriority = 100;
			return;
		}
		if (Events.pendingEvent == 1 && !this.hasFlag(-2147483640)) {
			setFlag(-2147483640);
			GameState.flags[5] = -1;
			Events.pendingEvent = -1;
			World.player.pendingAction = -1;
			setAnimation(0);
			EnemyBehavior.followingPlayer = true;
		}
		if (EnemyBehavior.followingPlayer) {
			// Addition binds before the shift, so the object is pinned 120 px right and 160 px
			// below the camera origin.
			x = ((Camera.x + 120 << 8));
			y = ((Camera.y + 160 << 8));
			if (anim.isFlagged(4)) {
				EnemyBehavior.followingPlayer = false;
				clearFlag(-2147483640);
			}
		}
		if (World.countdown > 0) {
			if (!this.hasFlag(-2147483640)) {
				setFlag(-2147483640);
			}
			anim.addFlag(8);
			if (this.animation != 1) {
				setAnimation(1);
			}
			x = ((Camera.x + 120 << 8));
			y = ((Camera.y + 160 << 8));
			animate();
			if (anim.isFlagged(4)) {
				clearFlag(-2147483640);
			}
		} else if (World.countdown == 0) {
			if (!this.hasFlag(-2147483640)) {
				setFlag(-2147483640);
			}
			if (this.animation != 2) {
				setAnimation(2);
				x = ((Camera.x + 120 << 8));
				y = ((Camera.y + 160 << 8));

			}
		}
		if (this.animation == 0 && anim.isFlagged(4)) {
			clearFlag(-2147483640);
		}
	}

	public final void updateItemUse() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.rewardLevel = this.getParam(16399);
			this.animation = 0;
			return;
		}
		if (this.animation == 0 && isTouchedBy(World.player)) {
			setAnimation(1);
		}

		if (this.animation == 1 && anim.isFlagged(4)) {
			// rewardLevel above 16 gives a crystal. 1..16 creates item rewardLevel - 1, so 0..15.
			// 0 or less gives nothing, but the object is still removed.
			if (this.rewardLevel > 16) {
				World.player.stats[24]++;
				World.player.showMessage(0, "勇气结晶+1", (byte) 0);
			} else if (this.rewardLevel > 0) {
				Item item = null;
				if ((item = Item.create(1, (short) (this.rewardLevel - 1))) == null) {
					this.remove(false);
					return;
				}
				if (World.player.addItem(item)) {
					World.player.showMessage(0, item.getName() + "+1", (byte) 0);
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

		final boolean inside = isInside(World.player);
		// The cycle is 0→1 on entry, then 1→2 automatically, then 2→3 after the cooldown, then 3→0
		// automatically. The modulo wraps 3 back to 0.
		if ((this.animation == 1 || this.animation == 3) && anim.isFlagged(4)) {
			setAnimation((this.animation + 1) % 4);
		}

		if (inside) {
			this.cooldown = cooldownMax;
			if (this.animation == 0 && anim.isFlagged(4)) {
				setAnimation(this.animation + 1);
			}
			Player.savedX = this.x;
			Player.savedY = this.y;

		}

		// The post-decrement lets the countdown run cooldownMax + 1 ticks after the player leaves.
		// After that cooldown stays at 0, so the branch is true on every later tick.
		if (!inside && this.cooldown-- == 0) {
			this.cooldown = 0;
			if (this.animation == 2 && anim.isFlagged(4)) {
				setAnimation(this.animation + 1);
			}
		}
	}

	public final void updateIdle() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			this.animation = 0;
			return;
		}
		if (this.animation == 0 && isTouchedBy(World.player)) {
			// Animation 1 is set at once, so the 20-point cost is taken only once per touch.
			World.player.stats[0] -= 20;
			World.player.changeState(5, -1, true);
			setAnimation(1);
		}

		if (this.animation == 1 && anim.isFlagged(4)) {
			setState(0);
			this.remove(false);
		}
	}

	public final void updateBombard() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			// basePos shares its array with Camera.defaultBounds, so the basePos[1]-- below also
			// moves Camera.defaultBounds.
			EnemyBehavior.basePos = Camera.defaultBounds;
			System.arraycopy(EnemyBehavior.basePos, 0, Camera.bounds, 0, 4);
			EnemyBehavior.spawnReady = false;
			EnemyBehavior.spawnTimer = 0;
			EnemyBehavior.retreating = true;
			return;
		}

		Player hero = World.player;
		spawnTimer++;
		// An interval of 0 means a new one is due. A new interval is drawn from 50..80 ticks after
		// each wave.
		if (EnemyBehavior.spawnInterval == 0) {
			spawnInterval = Util.randomRange(50, 80);
		}

		if (spawnTimer > EnemyBehavior.spawnInterval) {
			spawnInterval = 0;
			spawnTimer = 0;
			spawnReady = true;
		}

		if (spawnReady) {
			spawnReady = false;
			boolean leftToRight = false;
			if (Util.chance(50)) {
				leftToRight = true;
			}
			for (int i = 0; i < 4; i++) {
				GameObject enemy;
				// Four columns at 15, 85, 155 and 225 px right of basePos[0], 150 px above this
				// object. Addition binds before the shift, so each coordinate is converted to
				// fixed point once.
				if ((enemy = GameObject.spawn(this.getParam(16399), EnemyBehavior.basePos[0] + 15 + 70 * i << 8, (this.y >> 8) - 150 << 8, this.getFacing() == -1)) != null) {
					if (leftToRight) {
						enemy.setAnimation(i);
					} else {
						enemy.setAnimation(3 - i);
					}
					enemy.update();
				}
			}
		}

		// A player at or below the line 50 px above this object is killed at once. The state check
		// stops this from firing again every tick.
		if (hero.y >> 8 >= (this.y >> 8) - 50 && hero.state != 4) {
			hero.stats[0] = 0;
			hero.changeState(4, -1, true);
			return;
		}

		if (Camera.y > 1 && GameState.flags[12] > 0) {
			if (!EnemyBehavior.retreating) {
				return;
			}
			// A player within 30 px of the view top is pushed down 8 px (2048 in 8.8 fixed point),
			// so the rising view does not leave the player behind.
			if (hero.y < Camera.y + 30 << 8) {
				hero.y += 2048;
			}

			// Climbs 1 px per tick, and the camera bounds and scroll follow. scrollY keeps this
			// object 183 px below the view top.
			y -= 256;
			basePos[1]--;
			Camera.scrollY = (this.y >> 8) - 160 - 23;
			Camera.bounded = true;
			Camera.bounds[0] = 0;
			Camera.bounds[1] = (short) (Camera.bounds[1] - 1);
			Camera.bounds[2] = (short) (TileMap.current.width - 1);
			Camera.bounds[3] = (short) (Camera.bounds[3] - 1);
			return;
		}
		if (Camera.y <= 1) {
			retreating = false;
		}
	}

	public final void updateTrigger() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			return;
		}

		GameObject.loadBounds(this.objectId, GameObject.tempRectA);
		World.player.getBounds(1, GameObject.tempRectB);
		if (Util.intersects(GameObject.tempRectA, GameObject.tempRectB)) {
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

		GameObject.loadBounds(this.objectId, GameObject.tempRectA);
		World.player.getBounds(1, GameObject.tempRectB);

		if (Util.intersects(GameObject.tempRectA, GameObject.tempRectB) && !triggered) {
			setAnimation(1);
			triggered = true;
		}
		if (this.triggered) {
			// Position advances with the old velocity, and then acceleration is applied.
			x += vx;
			y += vy;
			vx += accelX;
			vy += accelY;
		}
		if (triggered && anim.isFlagged(4)) {
			remove(false);
		}
	}

	public final void updateTarget() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			clearFlag(-2147483640);
			return;
		}

		if (this.anim == null) {
			return;
		}
		GameObject.loadBounds(this.objectId, GameObject.tempRectA);
		World.player.getBounds(1, GameObject.tempRectB);

		// The flag is cleared only on frame targetType without overlap. Any other frame sets it.
		if (this.anim.frame == this.targetType) {
			if (Util.intersects(GameObject.tempRectA, GameObject.tempRectB)) {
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
		// Equal edges count as reaching the edge. Example: hitBox x 100..200 and bounds x 100..130
		// gives true, so a patrol platform reverses at the end of its range.
		if (this.bounds[0] <= this.hitBox[0] && this.bounds[2] <= this.hitBox[2] ||
				this.bounds[0] >= this.hitBox[0] && this.bounds[2] >= this.hitBox[2] ||
				this.bounds[1] <= this.hitBox[1] && this.bounds[3] <= this.hitBox[3] ||
				this.bounds[1] >= this.hitBox[1] && this.bounds[3] >= this.hitBox[3]) {
			return true;
		}
		return false;
	}

	public final void updatePatrol() {
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			// params: [0] kind (0, 1 or 2), [1] speed in px per tick, [2] wait ticks, [3] start
			// direction (0 -x, 1 -y, 2 +x, 3 +y), [4] return mode for kind 0.
			this.params[0] = this.getParam(16399);
			this.params[1] = this.getParam(16400);
			this.params[2] = this.getParam(16401);
			this.params[3] = this.getParam(16402);
			this.params[4] = this.getParam(16403);

			// hitBox holds this object's placed bounds and serves as the travel range. bounds is
			// refreshed each tick from the current position.
			GameObject.loadBounds(this.objectId, hitBox);
			setState(0);
			setAnimation(0);
			firstFrame = true;
			waitFrames = 0;


			setPhysicsMode(1);
			this.savedSpeedX = 0;
			this.savedSpeedY = 0;

			return;
		}

		// Игрок, стоящий на платформе, перемещается вместе с ней
		World.player.updatePlatform(this);
		if (World.player.platform != null && World.player.platform == this) {
			World.player.y = this.y + (anim.box[1] << 8);

			if (this.waitFrames == this.params[2]) {
				World.player.x += this.vx;
			}
			if (this.waitFrames <= 0) {
				World.player.platformSpeed = this.vx;
			} else {
				World.player.platformSpeed = 0;
			}
		}

		elapsed += tickLength();

		// During a wait only the rider is updated. The movement switch is skipped until waitFrames
		// reaches 0.
		if (this.waitFrames > 0) {
			this.waitFrames--;
			return;
		}

		switch (this.params[0]) {
			case 0:
			case 1:
				World.player.updatePlatform(this);
				switch (this.state) {
					case 0:
						if (1 == this.params[0]) {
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
							if (World.player.platform == this) {
								if (this.animation != 1) {
									// The platform starts only after it has been stood on for
									// params[2] ticks' worth of elapsed time.
									if (this.elapsed > this.params[2] * tickLength()) {
										setState(1);
										setAnimation(1);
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
								if (this.animation != 0) {
									setAnimation(0);
								}
							}
						}
						break;
					case 1:

						applyVelocity();
						getBounds(1, GameObject.tempRectA);
						checkCollision(GameObject.tempRectA, getFacing(), 0);
						if (this.blockedUp) {
							if (this.y > this.originY) this.y += GameObject.tempRectA[3] - GameObject.tempRectA[1];
							else if (this.y < this.originY) this.y -= GameObject.tempRectA[3] - GameObject.tempRectA[1];
							this.vy = 0;
						}
						if (this.blockedDown) {
							if (this.y > this.originY) this.y += GameObject.tempRectA[3] - GameObject.tempRectA[1];
							else if (this.y < this.originY) this.y -= GameObject.tempRectA[3] - GameObject.tempRectA[1];
							this.vy = 0;
						}
						if (this.blockedLeft) {
							if (this.x > this.originX) this.x += GameObject.tempRectA[2] - GameObject.tempRectA[0];
							else if (this.x < this.originX) this.x -= GameObject.tempRectA[2] - GameObject.tempRectA[0];
							this.vx = 0;
						}
						if (this.blockedRight) {
							if (this.x > this.originX) this.x += GameObject.tempRectA[2] - GameObject.tempRectA[0];
							else if (this.x < this.originX) this.x -= GameObject.tempRectA[2] - GameObject.tempRectA[0];
							this.vx = 0;
						}

						if (1 == this.params[0]) {
							getBounds(1, this.bounds);
							if (this.overlapsBounds()) {
								waitFrames = this.params[2];
								this.vx = -this.vx;
								this.vy = -this.vy;
							}

							if (World.player.platform == this) {
								if (this.animation != 1) {
									// The velocity is kept across setAnimation, so the call cannot
									// change it, whatever setAnimation does to vx and vy.
									final int speedX = this.vx, speedY = this.vy;
									setAnimation(1);

									this.vx = speedX;
									this.vy = speedY;
								}
							} else {
								if (this.animation != 0) {
									final int speedX = this.vx, speedY = this.vy;
									setAnimation(0);

									this.vx = speedX;
									this.vy = speedY;
								}
							}
							if (World.player.platform != null && World.player.platform == this) {
								World.player.y = this.y + (anim.box[1] << 8);
								// On the reversal tick the rider is shifted against the new vx. On
								// the next tick the shift at the top of this method moves it by vx
								// again, so the rider does not jump at the turn.
								if (this.waitFrames == this.params[2]) {
									World.player.x -= this.vx;
								}

								// While waiting, platformSpeed is 0, so a stationary platform does
								// not carry the rider.
								if (this.waitFrames <= 0) {
									World.player.platformSpeed = this.vx;
								} else {
									World.player.platformSpeed = 0;
								}
							}
							return;
						}

						if (World.player.platform == this) {
							getBounds(1, this.bounds);
							if (this.overlapsBounds()) {
								waitFrames = this.params[2];
								this.vx = -this.vx;
								this.vy = -this.vy;
							}
							if (this.animation != 1) {
								if (this.elapsed > this.params[2] * tickLength()) {
									setAnimation(1);

									this.vx = this.savedSpeedX;
									this.vy = this.savedSpeedY;
								}
							}
						} else if (0 == this.params[0]) {
							if (this.params[4] == 0) {
								setAnimation(0);
							} else if (this.params[4] > 0) {
								if (this.animation != 0) {
									setAnimation(0);
								}
								getBounds(1, this.bounds);
								// Kind 0 with params[4] > 0 drifts back toward its origin once the
								// rider leaves. It stops, returning to state 0, when inside the
								// window computed from the bounds width.
								if (this.x < this.originX + this.bounds[2] - this.bounds[0] &&
										this.x > this.originX - this.bounds[2] - this.bounds[0] &&
										this.y <= this.originY + this.bounds[2] - this.bounds[0] &&
										this.y >= this.originY - this.bounds[2] - this.bounds[0]) {
									setState(0);
									setAnimation(0);
								} else {
									if (this.x > this.originX + this.bounds[2] - this.bounds[0]) {
										if (this.vx != this.savedSpeedX) {
											this.vx = this.savedSpeedX;
										}
									} else if (this.x < this.originX - this.bounds[2] - this.bounds[0]) {
										if (this.vx != this.savedSpeedX) {
											this.vx = this.savedSpeedX;
										}
									}
									if (this.y > this.originY) {
										if (this.vy != this.savedSpeedY) {
											this.vy = this.savedSpeedY;
										}
									}
									if (this.y < this.originY) {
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
				if (World.player.platform != null && World.player.platform == this) {
					World.player.y = this.y + (anim.box[1] << 8);
					if (this.waitFrames == this.params[2]) {
						World.player.x -= this.vx;
					}

					if (this.waitFrames <= 0) {
						World.player.platformSpeed = this.vx;
					} else {
						World.player.platformSpeed = 0;
					}
				}
				break;
			case 2:
				World.player.updatePlatform(this);
				switch (this.state) {
					case 0:
						setState(1);
						break;
					case 1:

						getBounds(1, GameObject.tempRectA);
						checkCollision(GameObject.tempRectA, getFacing(), 0);
						getBounds(1, bounds);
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

						if (World.player.platform == null || World.player.platform != this) {
							setAnimation(0);
							World.player.getBounds(1, GameObject.tempRectB);
							// Unridden, the platform stays put if it has passed an edge of hitBox
							// on the side where the player is.
							if (bounds[0] > hitBox[0] && bounds[2] > hitBox[2] && World.player.x > this.x) {
								return;
							}
							if (bounds[0] < hitBox[0] && bounds[2] < hitBox[2] && World.player.x < this.x) {
								return;
							}
							if (bounds[1] > hitBox[1] && bounds[3] > hitBox[3] && World.player.y > this.y) {
								return;
							}
							if (bounds[1] < hitBox[1] && bounds[3] < hitBox[3] && World.player.y < this.y) {
								return;
							}
							if (Util.intersects(hitBox, GameObject.tempRectB)) {
								if (World.player.state != 0) {
									return;
								}
								// 2560 is a 10 px dead zone. 8192 and 16384 are 32 px and 64 px.
								// The platform settles with the player between 32 and 64 px below
								// it.
								if (this.x > World.player.x + 2560) {
									this.vx = -(this.params[1] << 8);
								} else if (this.x < World.player.x - 2560) {
									this.vx = this.params[1] << 8;
								} else {
									this.vx = 0;
								}
								if (this.y > World.player.y - 8192) {
									this.vy = -(this.params[1] << 8);
								} else if (this.y < World.player.y - 16384) {
									this.vy = this.params[1] << 8;
								} else {
									this.vy = 0;
								}
							}
						}
						if (World.player.platform == this) {
							final GameObject rider = World.player;
							if (rider.state == 9) {
								if (this.x + 2560 < rider.x) {
									setAnimation(3);
									this.vx = this.params[1] << 8;
									if (bounds[2] > hitBox[2]) {
										this.vx = 0;
									}
								} else if (this.x - 2560 > rider.x) {
									setAnimation(4);
									this.vx = -(this.params[1] << 8);
									if (bounds[0] < hitBox[0]) {
										this.vx = 0;
									}
								} else {
									setAnimation(1);
								}
								this.vy = (this.params[1] << 8);
								if (bounds[3] > hitBox[3]) {
									this.vy = 0;
								}
							} else {
								if (this.x + 2560 < rider.x) {
									setAnimation(3);
									this.vx = (this.params[1] << 8);
									if (bounds[2] > hitBox[2]) {
										this.vx = 0;
									}
								} else if (this.x - 2560 > rider.x) {
									setAnimation(4);
									this.vx = -(this.params[1] << 8);
									if (bounds[0] < hitBox[0]) {
										this.vx = 0;
									}
								} else {
									setAnimation(1);
									this.vy = -(this.params[1] << 8);
									if (bounds[1] < hitBox[1]) {
										this.vy = 0;
									}
								}
							}
						}
						break;
					default:
						break;
				}
				if (World.player.platform != null && World.player.platform == this) {
					// vy is added because applyVelocity runs after this line. The rider lands
					// where the platform will be this tick.
					World.player.y = this.y + this.vy + (anim.box[1] << 8);
				}

				applyVelocity();
				break;
			default:
				break;
		}
	}

	public final void updateScript() {
		if (hasFlag(1074266112)) {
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
		GameObject hero = World.player;

		// The player must overlap the trigger area before the camera is locked to it. Camera
		// bounds are copied only when no lock is already in place.
		if (params[0] > 0) {
			hero.getBounds(1, GameObject.tempRectA);
			GameObject.loadBounds(objectId, GameObject.tempRectB);
			boolean overlapping;
			if (!(overlapping = Util.intersects(GameObject.tempRectA, GameObject.tempRectB))) {
				return;
			}
			if (!Camera.bounded) {
				System.arraycopy(GameObject.tempRectB, 0, Camera.bounds, 0, 4);
				GameObject.loadBounds(objectId, savedPos);
			}
			phase = 2;
			Camera.bounded = true;
		}
		if (params[1] > 0) {
			hero.getBounds(1, GameObject.tempRectA);
			GameObject.loadBounds(objectId, GameObject.tempRectB);
			boolean overlapping;
			if (!(overlapping = Util.intersects(GameObject.tempRectA, GameObject.tempRectB))) {
				return;
			}
			if (!Camera.bounded) {
				System.arraycopy(GameObject.tempRectB, 0, Camera.bounds, 0, 4);
				GameObject.loadBounds(objectId, savedPos);
			}
			// phase: 1 after setup, 2 after the first trigger, plus 2 after the second. The end
			// step lowers 2→1 and 4→3.
			if (phase == 1 || phase == 2) {
				phase += 2;
			}
			Camera.bounded = true;
		}
		if (params[0] < 0 && params[1] < 0) {
			return;
		}

		boolean end = true;
		// params[2..5] hold object ids of enemies. The area stays locked while any Enemy with one
		// of those ids is still in the object list.
		for (int i = 0; i < 4; i++) {
			if (params[2 + i] > 0) {
				GameObject temp = null;
				for (int index = World.firstObject; index >= 0; index = World.nextObject[index]) {
					temp = World.objects[index];
					if (temp instanceof Enemy) {
						if (temp.objectId == params[2 + i]) {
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

			GameObject.globalFlags = 0;
			// With the enemies gone, the lock is released only when the player is within 18 px of
			// the left or right camera bound.
			if (World.player.x >> 8 <= Camera.bounds[0] + 18) {
				Camera.bounded = false;
				return;
			}
			if (World.player.x >> 8 >= Camera.bounds[2] - 18) {
				Camera.bounded = false;
				return;
			}
			Camera.bounded = true;
			return;
		}
		GameObject.globalFlags |= animation << 24;
	}

	private void updateCollect() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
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

		// An even animation means uncollected. Collecting advances it to the odd animation, which
		// plays out and then removes the object.
		if (isTouchedBy(World.player) && animation % 2 == 0) {
			// With 13 or more items held, pickup is refused and spawnBlocked is raised for 20
			// ticks.
			if (Player.items.size() > 12) {
				EnemyBehavior.spawnBlocked = true;
				EnemyBehavior.spawnDelay = 20;
				return;
			}
			Item item = null;
			if ((item = Item.create((short) (itemType), (short) (itemId))) == null) {
				return;
			}
			if (this.itemType == 0) {
				if (World.player.pickUp(item)) {
					setAnimation(animation + 1);
					World.player.showMessage(0, item.getName(), (byte) 0);
				}
			} else if (this.itemType >= 1) {
				if (this.itemId >= 16) {
					// itemId 16 gives power level 1, and higher ids give 2. The power-up is
					// withheld while the player is locked, in state 15, or while the engine is
					// busy.
					final int powerLevel = (this.itemId == 16 ? 1 : 2);
					if (World.player.lockTimer <= 0 && World.player.state != 15 && !Engine.busy) {
						World.player.applyPowerUp(powerLevel, false);
						setAnimation(animation + 1);
					}
				} else if (World.player.addItem(item)) {
					setAnimation(animation + 1);
					World.player.showMessage(0, item.getName(), (byte) 0);
				}
			}
		}

		if (this.animation % 2 == 1 && anim.isFlagged(4)) {
			remove(false);
		}
	}

	public final void updateMenu() {
		int offsetX = 0;
		int offsetY = 0;
		if (this.hasFlag(1074266112)) {
			clearFlag(1074266112);
			return;
		}
		World.player.getBounds(1, GameObject.tempRectA);
		this.getBounds(1, GameObject.tempRectB);
		if ((this.animation == 0 || this.animation == 1) && Util.intersects(GameObject.tempRectA, GameObject.tempRectB) && Input.isDown(16384)) {
			setFlag(1074790400);
			EnemyBehavior.summoned = true;
		}
		// This flag is set when a reward finishes. The removal then happens on the following tick.
		if (this.hasFlag(1075838976)) {
			remove(false);
			return;
		}
		// actionTable[i][0] equals i, so 0 and 1 are the idle pair, 2 plays the heal and 3 plays
		// the soul reward.
		if (this.hasFlag(1074790400) && this.animation == this.actionTable[0][0]) {
			setState(4);
			setAnimation(this.actionTable[2][0]);
			clearFlag(1074790400);
			World.player.changeState(15, -1, true);
		} else if (this.hasFlag(1074790400) && this.animation == this.actionTable[1][0]) {
			setState(4);
			setAnimation(this.actionTable[3][0]);
			clearFlag(1074790400);
			World.player.changeState(15, -1, true);
		} else if (this.animation == this.actionTable[2][0] && anim.isFlagged(4)) {
			// The heal adds 1000 and is clamped to stats[1].
			World.player.stats[0] += 1000;
			if (World.player.stats[0] > World.player.stats[1]) {
				World.player.stats[0] = World.player.stats[1];
			}
			World.player.showMessage(0, "生命已恢复", (byte) 0);
			setFlag(1075838976);
			return;
		} else if (this.animation == this.actionTable[3][0] && anim.isFlagged(4)) {
			World.player.stats[36] += 80;
			World.player.showMessage(0, "魂+" + 80, (byte) 0);
			setFlag(1075838976);
			return;
		}
		if (anim.isFlagged(4)) {
			if (this.animation == 0) {
				setAnimation(this.actionTable[1][0]);
				return;
			}
			if (this.animation == 1) {
				setAnimation(this.actionTable[0][0]);
				return;
			}
		}
	}

	@Override
	public final void draw(final Graphics g) {
		// Особая отрисовка для поведения 2005
		if (GameData.behaviorIds[this.behaviorIndex] == 2005) {
			// The palettes are swapped only for this draw and restored afterwards, so other
			// objects keep the normal set.
			final Palette[] saved = Renderer.getPalettes();
			Renderer.setPalettes(GameData.altPalettes);
			super.draw(g);
			Renderer.setPalettes(saved);
		} else {
			super.draw(g);
		}
	}

	public final void updateExit() {
		if (anim.isFlagged(4)) {
			remove(true);
		}
	}
}
