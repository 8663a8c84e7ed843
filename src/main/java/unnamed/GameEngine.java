package unnamed;

import com.veldator.commandos.Co;

public final class GameEngine {

	public Co core;

	// Units
	public static Player2 leadUnit;
	public static Player2 spy;
	public static Player2 sniper;
	public static Player2 activeUnit; // Currently controlled unit

	public static Enemy[] sprites; // Enemy pool
	public static Player2[] units; // Units in the current level

	// Timed slots: id, next state, unit flag
	public static byte[][] slots = new byte[5][3];
	public static long[][] slotTimes = new long[5][2];
	public static int[][] effects = new int[10][4];

	public static long lastTime;
	public static long startTime;
	public static boolean[] keyHeld = new boolean[8];
	public boolean pressedAny; // A key was pressed in this frame
	public static boolean moved; // The view has to be redrawn
	public static long now;
	public static long frameDelta; // Time elapsed since last update
	public long idleTicks;
	public byte prevAction;
	public byte action;
	public byte[] actionCodes = new byte[6];
	public static byte[] pendingOutcome = new byte[2];

	public static boolean waiting;

	public static byte state;

	public static byte subState;
	public boolean initialized; // True if units are created
	public static boolean spritesReady; // True if enemy arrays are initialized

	public static int slotCount;

	public static int selectedIndex;
	public static boolean effectsActive;
	public static boolean scopeActive;
	public static int cursorX;
	public static int cursorY;
	public static int[] cursorPos = new int[2];

	public static boolean alarmOn;
	public static boolean placing;
	public static boolean placed;
	public static int targetX;
	public static int targetY;
	public static long placedAt;
	public static long alarmStart;
	public static long alarmEnd;
	public static long pauseStart;
	public static boolean targetClear;
	public static boolean timerRunning; // True if countdown is active
	public static long countdown;

	// Map and Level
	public static int spriteCount; // Number of spawned enemies
	public static boolean lightsOff;
	public static int levelIndex; // Current level
	public static int stageIndex; // Current stage of the level
	public static int squadSize;
	public static int unitIndex;

	// Tiles around the active unit
	public static byte groundType;
	public static short groundTile;
	public static short aboveTile;
	public static short frontTile;
	public static byte aboveType;
	public static byte frontType;
	public static int tileX;
	public static int moveX;
	public static int tileY;
	public static int moveY;
	public static int probeX;
	public static int probeY;
	public static int lastTileX;
	public static int bridgeX;
	public static int bridgeY;
	public static int clickX;
	public static int clickY;
	public static boolean bridgeReady;

	public boolean climbing;
	public static int menuIndex;
	public static int timeOfDay;
	public static int throwCount;

	public static boolean showGrid;
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int cursorCellX = 0;
	public static int cursorCellY = 0;

	public static boolean[] slotUsed;
	public static int[][] slotData;
	public long lastCheck;
	public static boolean scrolling;

	public static boolean showObjectives;
	public static int dropsLeft;

	public boolean restarting;

	public static boolean menuOpen;
	public static int menuCursor;
	public static boolean extraFlag;
	public static long lastSeenTime;
	public boolean menuWrapped;
	public static int objectiveCount;
	public static int completedCount;
	public long lastBlinkTime;
	public static int menuSelection;
	public static long lastInputTime;
	public boolean targetIsLight;
	public static int screenX;
	public static int screenY;

	public int targetIndex = 0;
	public int dragStartX;
	public int dragStartY;
	public static long startOffset;
	public static long startClock;
	public boolean clockStarted;

	public static boolean pauseRequested;
	public static boolean alertActive;
	public static boolean waitingForInput;
	public static boolean targetSet;
	public static boolean pendingBonus;
	public static boolean pendingBonusReady;
	public static int killCount;
	public static int score;
	public static int bonusPoints;
	public static boolean blockedAhead;
	public static boolean showHint;
	public static boolean hintVisible;
	public static boolean sprinting;

	public static boolean ready;
	public static boolean tipShown;
	public static boolean objectivesDirty;

	public static long lastKeyPress;
	public static long hintStart;
	public static long cycleStart;
	public static int listIndex;
	public static long pendingAt;
	public static long alarmPendingSince;
	public static Player2 pendingTarget;
	public static boolean hasPending;
	public static boolean alarmPending;
	public static boolean bonusEnabled;
	public static boolean noteShown;
	public static boolean unitsBusy;
	public boolean blockedHere;

	public static long levelStartTime;
	public static final int[] loadingIds = {79, 80, 81, 109};

	public GameEngine(Co midlet) {
		core = midlet;
		initState();
		cursorX = 50;
		cursorY = 50;
		score = 0;
	}

	private void initState() {
		this.initialized = false;
		spritesReady = false;
		stageIndex = 0;
		levelIndex = 0;
		slotUsed = new boolean[6];
		slotData = new int[6][3];
		for (int i = 0; i < slotData.length; i++) {
			slotUsed[i] = false;
			slotData[i][0] = 0;
			slotData[i][1] = 0;
			slotData[i][2] = 1;
		}
	}

	// =========================================================================
	// Lifecycle & Initialization
	// =========================================================================

	public final void reset() {
		stageIndex = 0;
		levelIndex = 0;
		createDefaultUnits();
		initEnemies();
	}

	private static void clearFlags() {
		activeUnit.scopeRaised = false;
		scopeActive = false;
		Co.continueChosen = false;
		blockedAhead = false;
		Co.revealed = false;
	}

	private void resetView() {
		Co.viewX = 0;
		Co.viewY = 0;
		setTimeOfDay(Co.dayStage ? 10 : 15);
		Co.viewX = activeUnit.baseX;
		Co.viewY = activeUnit.baseY;
		Co.renderMap();
	}

	// Jumps to a level/stage, reloads the match state and starts playing from there.
	private void startLevel(int newLevel, int newStage) {
		collectIfLowMemory();

		levelIndex = newLevel;
		stageIndex = newStage;

		spriteCount = 0;
		clockStarted = false;

		// Reset enemy timer flags before loading the level
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].spawnType = -1;
			sprites[i].timerLocked = false;
			sprites[i].killed = false;
		}

		Co.runLoadStep(70, Co.currentScreen);

		if (Co.continueChosen && !restarting) {
			levelIndex = newLevel = core.savedLevel;
			stageIndex = newStage = Co.savedStage;
		} else if (Co.newGameChosen) {
			newLevel = 0;
			levelIndex = 0;

			newStage = 0;
			stageIndex = 0;

			Co.newGameChosen = false;
		}

		System.gc();
		Co.runLoadStep(80, Co.currentScreen);
		Co.loadMap(newLevel, newStage);

		Co.runLoadStep(85, Co.currentScreen);
		restarting = false;

		state = 7;
		subState = 0;

		// Save progress unless this is the first stage of the first level
		if (levelIndex == 0 && stageIndex == 0) {
			state = 8;
		} else {
			Co.saveRecord(levelIndex, stageIndex, false);
		}

		Co.runLoadStep(86, Co.currentScreen);
		lightsOff = false;

		System.gc();
		resetView();
		clearEffects();

		pressedAny = false;
		effectsActive = false;
		placing = false;
		alarmOn = false;
		alarmPending = false;

		action = 1;
		menuIndex = 0;
		frameDelta = 0L;
		alarmStart = 0L;
		alarmEnd = 0L;
		targetClear = true;
		showObjectives = false;
		unitsBusy = false;
		Co.hotspotFound = false;
		alertActive = false;

		clearKeys();
		countdown = 0L;
		Co.runLoadStep(94, Co.currentScreen);

		killCount = 0;
		bonusPoints = 0;
		Co.text = "";
		bonusEnabled = true;
		scrollOffsetY = 0;
		completedCount = 0;

		levelStartTime = now;
		collectIfLowMemory();
	}

	private static void collectIfLowMemory() {
		if (Runtime.getRuntime().freeMemory() < 10000L) Co.runGc();
	}

	public final void beginGame() {
		lastTime = 0L;
		now = 0L;
		startTime = System.currentTimeMillis();

		startLevel(0, 0);
		clearSlots(); // Clear the timed slots at the start of a new game

		score = 0;
	}

	// Creates the three player units once.
	@SuppressWarnings("static-access")
	private void createDefaultUnits() {
		if (!initialized) {
			leadUnit = new Player2(0, 0, 1, (byte) 10);
			leadUnit.setSprite(Co.gbSprites[3]);
			leadUnit.sprites = Co.gbSprites;
			leadUnit.portraitFrame = 6;
			leadUnit.slotFrame = 11;
			leadUnit.itemFrame = 1;
			leadUnit.label = Co.getStringAt(36);

			// Spy
			spy = new Player2(0, 0, 1, (byte) 11);
			spy.setSprite(Co.spySprites[3]);
			spy.sprites = Co.spySprites;
			spy.portraitFrame = 7;
			spy.slotFrame = 9;
			spy.itemFrame = 5;
			spy.label = Co.getStringAt(38);

			// Sniper
			sniper = new Player2(0, 0, 1, (byte) 12);
			sniper.setSprite(Co.sniperSprites[3]);
			sniper.sprites = Co.sniperSprites;
			sniper.portraitFrame = 8;
			sniper.slotFrame = 10;
			sniper.itemFrame = 2;
			sniper.label = Co.getStringAt(37);

			initialized = true;
			activeUnit = leadUnit;
		}
	}

	public static void loadLevel(short[][] spawns) {
		squadSize = 0;
		dropsLeft = -1;

		leadUnit.setPosition(spawns[0][0], spawns[0][1]);
		leadUnit.reset();
		leadUnit.setLives(3);
		leadUnit.setSprite(Co.gbSprites[3]);

		// Sniper
		sniper.setPosition(spawns[1][0], spawns[1][1]);
		sniper.reset();
		sniper.setLives(2);
		sniper.setSprite(Co.sniperSprites[3]);

		sniper.scopeRaised = false;
		sniper.scopePage = 0;

		// Spy
		spy.setPosition(spawns[2][0], spawns[2][1]);
		spy.disguised = false;
		spy.reset();
		spy.setLives(2);
		spy.setSprite(Co.spySprites[3]);

		// Count active units based on spawn point data
		for (int i = 0; i < 3; i++)
			if (spawns[i][0] != 0 && spawns[i][1] != 0) squadSize++;

		units = null;
		units = new Player2[squadSize];
		squadSize = unitIndex = 0;

		// Unit order: lead unit, sniper, spy
		if (!isEmptySlot(leadUnit)) {
			units[squadSize] = leadUnit;
			squadSize++;
		}
		if (!isEmptySlot(sniper)) {
			units[squadSize] = sniper;
			dropsLeft = 2;
			squadSize++;
		}
		if (!isEmptySlot(spy)) {
			units[squadSize] = spy;
			squadSize++;
		}

		activeUnit = units[0];
		for (int i = 0; i < units.length; i++) {
			units[i].arrived = false;
			units[i].triggered = false;
			units[i].atDoor = false;
			units[i].atCover = false;
		}
		Co.viewX = activeUnit.baseX;
		Co.viewY = activeUnit.baseY;
	}

	// Returns true when the unit has no spawn position in this level.
	private static boolean isEmptySlot(Player2 p) {
		if (p.localX != 0 && p.localY != 0) return false;
		return true;
	}

	// Initializes the enemy pool (30 sprites)
	private static void initEnemies() {
		if (!spritesReady) {
			spritesReady = true;
			sprites = new Enemy[30];
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = new Enemy(0, 0, (byte) 0, -1);
		}
	}

	public static void spawnEnemies(short[][] spawns) {
		int count = spawns.length;

		int soldierCount = 0, officialCount = 0, dogCount = 0;
		Animation[] sprites = null;

		for (int i = 0; i < count; i++) {
			GameEngine.sprites[i + spriteCount].setSpawnType(i + spriteCount + 1);
			GameEngine.sprites[i + spriteCount].setPosition(spawns[i][1], spawns[i][2]);

			GameEngine.sprites[i + spriteCount].facingRight = true;
			GameEngine.sprites[i + spriteCount].direction = -1;
			GameEngine.sprites[i + spriteCount].moveDir = -1;

			GameEngine.sprites[i + spriteCount].timerLocked = false;
			GameEngine.sprites[i + spriteCount].setPatrol(spawns[i][1], spawns[i][2], spawns[i][3], spawns[i][4], spawns[i][0]);
			GameEngine.sprites[i + spriteCount].setType(spawns[i][5]);

			if (spawns[i][5] == 0) {
				sprites = Co.soldierSprites;
				GameEngine.sprites[i + spriteCount].counter = soldierCount++;
			} else if (spawns[i][5] == 1) {
				sprites = Co.officialSprites;
				GameEngine.sprites[i + spriteCount].counter = officialCount++;
			} else if (spawns[i][5] == 3) {
				sprites = Co.dogSprites;
				GameEngine.sprites[i + spriteCount].counter = dogCount++;
			} else if (spawns[i][5] == 4) {
				sprites = Co.civilSprites;
			}

			GameEngine.sprites[i + spriteCount].sprites = sprites;
			GameEngine.sprites[i + spriteCount].setSprite(Co.soldierSprites[1]);
		}

		spriteCount += count;
	}

	public static void spawnSprites(short[][] spawns) {
		int count = spawns.length;
		for (int i = 0; i < count; i++) {
			sprites[i + spriteCount].setSpawnType(i + spriteCount + 1);
			sprites[i + spriteCount].setType(spawns[i][5]);
			sprites[i + spriteCount].setPosition(spawns[i][3], spawns[i][4] - 5);
			sprites[i + spriteCount].setPatrol(spawns[i][1], 228, spawns[i][2], 228, spawns[i][0]);
			sprites[i + spriteCount].facingRight = true;
			sprites[i + spriteCount].sprites = Co.soldierSprites;
			sprites[i + spriteCount].setSprite(Co.soldierSprites[1]);
		}

		spriteCount += count;
	}

	// =========================================================================
	// Input helpers and placement
	// =========================================================================

	private static void releaseKey(int idx) {
		keyHeld[idx] = false;
	}

	public static void setClick(int x, int y) {
		clickX = x;
		clickY = y;
	}

	public static boolean beginPlacement(int x, int y) {
		if (placing || placed) return false;

		targetX = x;
		targetY = y;

		placed = false;
		bridgeReady = false;
		leadUnit.state = 21;
		alertActive = true;
		placing = true;

		clearKeys();

		if (tileX - 1 >= 0 && tileY >= 0) {
			byte leftAbove = Co.getTileAttrByIndex(Co.getTileResolved(tileX + 1, tileY - 1));
			byte rightAbove = Co.getTileAttrByIndex(Co.getTileResolved(tileX - 1, tileY - 1));

			if (leftAbove == 12) {
				bridgeReady = true;
				bridgeX = tileX + 1;
				bridgeY = tileY;
				targetX += 10;
			} else if (rightAbove == 12) {
				bridgeReady = true;
				bridgeX = tileX - 1;
				bridgeY = tileY;
			}
		}
		return true;
	}

	public static void finishPlacement() {
		if (!placing || placed) return;

		placed = true;
		placing = false;
		placedAt = now;

		applyBlast();
		if (bridgeReady) Co.clearTile(bridgeX, bridgeY);

		Co.stopSound();
		Co.playSound(Co.soundIds[2], false);

		alarmPending = true;
		alarmPendingSince = now;
		state = 9;
		Co.revealX = targetX / 22;
		Co.revealY = targetY / 22;
		moveCamera((targetX / 176) * 176, (targetY / 176) * 176);
	}

	public static int snapToGrid(int px) {
		return (px / 176) * 176;
	}

	public static int snapToTile(int px) {
		return (px / 176) * 176;
	}

	private static boolean isNear(int a, int b, int threshold) {
		return Math.abs(a - b) < threshold;
	}

	private static void blastEntity(Entity e) {
		if (!isNear(e.screenX, targetX, 30)) return;
		if (!isNear(e.screenY, targetY, 30)) return;

		for (int i = 0; i < 4; i++) e.takeHit();
	}

	private static void applyBlast() {
		int i = 0, l = sprites.length;
		while (i < l) {
			if (sprites[i].spawnType != -1) blastEntity(sprites[i]);
			i++;
		}
		i = 0;
		l = units.length;
		while (i < l) {
			blastEntity(units[i]);
			i++;
		}
	}

	private static boolean isBlockedAt(int screenX, int screenY) {
		short tile;
		boolean result = false;
		if ((tile = Co.getTileAt(screenX, screenY - 1)) == 1 || tile == 12 || tile == 11) result = true;
		return result;
	}

	private void clearEffects() {
		int index = 0;
		int length = effects.length;
		while (index < length) {
			effects[index][0] = 0;
			index++;
		}
		idleTicks = 0L;
	}

	public static void addEffect(int px, int py, boolean bridge, int direction) {
		effectsActive = true;

		boolean placed = false;
		int index = 0;
		int length = effects.length;
		int dir2 = (bridge ? 1 : -1);
		while (!placed && index < length) {
			if (effects[index][0] != 0) {
				index++;
				continue;
			}
			effects[index][0] = 1 * dir2;
			effects[index][1] = px;
			effects[index][2] = py;
			effects[index][3] = direction;
			placed = true;
			index++;
		}
	}

	// Moves the active shots and removes those that hit a wall, a target or leave the screen.
	private void updateEffects(long deltaTick) {
		if (!effectsActive) return;

		int i = 0;
		int l = effects.length;
		while (i < l) {
			if (effects[i][0] == 0) {
				i++;
				continue;
			}

			int d = effects[i][0];

			effects[i][1] = (short) (effects[i][1] + ((deltaTick * 400L) >> 10) * d);

			if (effects[i][1] >= (Co.mapHeight * 22) - 2
					|| effects[i][1] - Co.viewX > 176
					|| effects[i][1] - Co.viewX < 1) {
				effects[i][0] = 0;
				i++;
				continue;
			}

			if (!isBlockedAt(effects[i][1], effects[i][2])) {
				if (effects[i][3] == 0) {
					if (!isEnemyAt(effects[i][1], effects[i][2], false, true)) {
						i++;
						continue;
					}
				} else {
					if (hitUnitAt(effects[i][1], effects[i][2] + 1)) effects[i][0] = 0;

					if (!isEnemyAt(effects[i][1], effects[i][2], true, true)) {
						i++;
						continue;
					}
				}
			}
			effects[i][0] = 0;
			i++;
		}
	}

	private static boolean isEnemyAt(int x, int y, boolean civiliansOnly, boolean hit) {
		boolean result = false;
		int index = 0;
		int size = sprites.length;
		while (index < size) {
			if (sprites[index].spawnType == -1) {
				index++;
				continue;
			}

			if (civiliansOnly && !sprites[index].isType(4)) {
				index++;
				continue;
			}

			if (sprites[index].isType(4)) if (sprites[index].inAttack) {
				index++;
				continue;
			}

			if (!overlaps(sprites[index], x, y)) {
				index++;
				continue;
			}

			if (hit) sprites[index].takeHit();
			result = true;
			break;
		}
		return result;
	}

	private static boolean hitUnitAt(int x, int y) {
		boolean result = false;
		int i = 0;
		int size = units.length;
		while (i < size) {
			if (units[i].atCover && units[i].state == 21) {
				i++;
				continue;
			}

			if (overlaps(units[i], x, y)) {
				units[i].takeHit();
				result = true;
				break;
			}
			i++;
		}
		return result;
	}

	private static boolean overlaps(Entity p, int effectX, int effectY) {
		int effectRange = 2;
		if (p.isType(2)) return isInBounds(effectX, effectY, p.getLeft(), p.screenY - 10, p.frameWidth, p.frameHeight - 16);

		if (p.isType(3)) return isInBounds(effectX, effectY, p.getLeft(), p.screenY, p.frameWidth, p.frameHeight);

		return isInBounds(effectX, effectY, p.getLeft(), p.screenY - effectRange, p.frameWidth, p.frameHeight);
	}

	public static void spyAttack() {
		isEnemyAt(spy.screenX + 8 * spy.direction, spy.screenY + 15, false, true);
	}

	public static void scheduleAlarm(long currentTime) {
		alarmEnd = currentTime + 12000L;
		alarmStart = currentTime;
		if (!alarmOn) {
			Co.stopSound();
			Co.playSound(Co.soundIds[3], false);
		}
		alarmOn = true;
	}

	// --- Trigger alarms when enemies see a unit ---

	private static boolean isCloseY(Entity a, Entity b) {
		if (Math.abs(a.screenY - b.screenY) < 35) return true;
		return false;
	}

	private static boolean isSameRowAndKind(Entity a, Entity b) {
		if (!isCloseY(a, b)) return false;
		if (a.baseX != b.baseX) return false;
		if (a.baseY != b.baseY) return false;
		return true;
	}

	// Returns how far a unit can see in a direction before hitting a wall/cover
	private static int findBlockDistance(int originX, int originY, int dx, int maxDist, Entity observer) {
		int step = maxDist / 22;
		int counter = 0;
		int size = step;
		int cursorX = originX;

		byte tile = 0;
		while (counter < size) {
			int sampleX, sampleY;

			if (observer.atCover) {
				sampleX = cursorX;
				sampleY = originY;
			} else {
				sampleX = cursorX;
				sampleY = originY - 24;
			}

			if ((tile = Co.getTileAt(sampleX, sampleY)) == 1) return counter * 22;

			if (tile == 11) return counter * 22;
			if (tile == 12) return counter * 22;
			if (tile == 3 && observer.state == 21) return counter * 22;

			cursorX += 22 * dx;
			counter++;
		}
		return maxDist;
	}

	// Returns true if enemy and player unit are on the same screen
	private static boolean isSameKind(Enemy s, Entity p) {
		boolean result = false;
		if (s.baseX == p.baseX && s.baseY == p.baseY) result = true;
		return result;
	}

	private void checkSighting(Player2 p) {
		Player2 player = p;
		int index = 0;
		int size = sprites.length;
		int diff = 0;
		while (index < size) {
			if (sprites[index].isType(4)) {
				index++;
				continue;
			}

			if (sprites[index].spawnType == -1) {
				index++;
				continue;
			}

			Enemy enemy = sprites[index];
			if (p.disguised && p.state != 5 && !enemy.isType(3)) {
				index++;
				continue;
			}

			if (enemy.state == 1 && enemy.targetKind != player.type) {
				index++;
				continue;
			}
			enemy.targetKind = -1;

			if (!(enemy.baseX == player.baseX && enemy.baseY == player.baseY)) {
				if (enemy.chasing) enemy.state = 0;

				index++;
				continue;
			}

			if ((enemy.isType(0) || enemy.isType(1) || enemy.isType(3))) {

				if (!isCloseY(enemy, player)) {
					if (enemy.chasing) enemy.state = 0;

					index++;
					continue;
				}

				int rightRange = 176 - enemy.localX + 20;
				int leftRange = enemy.localX;
				int shootRange = enemy.facingRight ? rightRange : leftRange;

				if (lightsOff) {
					if (shootRange > 23) shootRange = 23;
					if (enemy.isType(3)) if (shootRange > 60) shootRange = 60;
				}

				if (p.disguised && enemy.isType(3)) if (shootRange > 60) shootRange = 60;

				diff = findBlockDistance(enemy.screenX, enemy.screenY, enemy.direction, shootRange, p);

				if (enemy.direction != 1) {
					if (player.screenX < enemy.screenX && enemy.screenX - player.screenX < diff) {
						if (player.isType(11) && player.disguised) cancelCountdown();
						startGroupChase(now, enemy, player);
					} else {
						enemy.state = 0;
					}
				} else {
					if (player.screenX > enemy.screenX && player.screenX - enemy.screenX <= diff) {
						if (player.isType(11) && player.disguised) cancelCountdown();
						startGroupChase(now, enemy, player);
					} else {
						if (enemy.chasing) enemy.state = 0;
					}
				}

			} else if (enemy.isType(2)) {
				if (player.screenX > enemy.midX && player.screenX < enemy.midX + 20
						&& (isDaytime() || (!isDaytime() && !lightsOff)))
					startGroupChase(now, enemy, player);
				else
					enemy.state = 0;
			}
			index++;
		}
	}

	private static void startGroupChase(long time, Enemy trigger, Player2 target) {
		trigger.startChase(time, target);

		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].spawnType == -1) continue;
			if (sprites[i].isType(4)) continue;
			if (!isSameRowAndKind(trigger, sprites[i])) continue;
			if (sprites[i].spawnType == trigger.spawnType) continue;

			sprites[i].startChase(time, target);
		}
	}

	private static void triggerAlertFor(long currentTime, Player2 target) {
		int i = 0, l = sprites.length;
		int dist;
		int direction;
		int reach;
		while (i < l) {
			if (sprites[i].spawnType == -1) {
				i++;
				continue;
			}

			if (sprites[i].isType(4)) {
				i++;
				continue;
			}

			if (!isSameRowAndKind(target, sprites[i])) {
				i++;
				continue;
			}

			if (!isCloseY(sprites[i], target)) {
				i++;
				continue;
			}

			dist = Math.abs(sprites[i].screenX - target.screenX) + 20;
			direction = ((sprites[i].screenX <= target.screenX) ? 1 : -1);

			if ((reach = findBlockDistance(sprites[i].screenX, sprites[i].screenY, direction, dist, target)) >= dist
					|| reach >= dist)
				sprites[i].startChase(currentTime, target);
			i++;
		}
	}

	public static void setPendingTarget(Player2 t) {
		pendingAt = now;
		pendingTarget = t;
		hasPending = true;
	}

	private static void clearSlots() {
		int index = 0;
		slotCount = 0;
		while (index < 5) {
			slots[index][0] = 0;
			slots[index][1] = -1;
			index++;
		}
	}

	private static void releaseSlot(byte action) {
		int index = 0;
		while (index < 5) {
			if (slots[index][0] == action) {
				slots[index][0] = 0;
				state = slots[index][1];
			}
			index++;
		}
	}

	// Frees every unit slot except the given one
	private static void releaseOthers(byte a) {
		int index = 0;
		while (index < 5) {
			if (slots[index][2] == 1) if (slots[index][0] != a) slots[index][0] = 0;
			index++;
		}
	}

	private static boolean occupySlot(int ticket, byte requestId, long duration, byte kind) {
		int index = 0;
		while (index < 5) {
			if (slots[index][0] == ticket) return false;

			index++;
			continue;
		}

		int chosenSlot = -1;
		index = 0;

		while (index < 5) {
			if (slots[index][0] == 0) {
				chosenSlot = index;
				break;
			}
			index++;
		}

		slots[chosenSlot][0] = (byte) ticket;
		slots[chosenSlot][1] = requestId;
		slots[chosenSlot][2] = kind;
		slotTimes[chosenSlot][0] = now;
		slotTimes[chosenSlot][1] = duration;
		slotCount++;

		if (kind == 1) waiting = true;
		return true;
	}

	private static void tickSlots() {
		int index = 0;
		pendingOutcome[0] = 0;
		pendingOutcome[1] = 0;
		while (index < 5) {
			if (slots[index][0] == 0) {
				index++;
			} else {
				if (slotTimes[index][0] + slotTimes[index][1] < now) {
					if (slots[index][2] == 1) {
						activeUnit.state = slots[index][1];
						waiting = false;
					} else
						state = slots[index][1];

					slots[index][0] = 0;
					slotCount -= 1;
				} else if (slotTimes[index][0] + slotTimes[index][1] <= now + 20L) {
					if (slots[index][2] == 1)
						pendingOutcome[1] = slots[index][0];
					else
						pendingOutcome[0] = slots[index][0];
				}
				index++;
			}
		}
	}

	private static boolean slotHolds(byte outcome, byte a) {
		boolean result = false;

		if (a == 1 ? (pendingOutcome[1] == outcome) : (pendingOutcome[0] == outcome)) result = true;

		return result;
	}

	public static boolean isPageShown(int x, int y) {
		if (x == Co.viewX && y == Co.viewY) return true;
		return false;
	}

	private static short probeTile(int direction) {
		short type = 1;
		int px = moveX, py = moveY;
		short tile = Co.getTileRaw(tileX, tileY);
		int threshold = 6;

		if (activeUnit.facingRight)
			threshold = 18;
		else if (Co.getTileAttr(tile) != 0) threshold = 2;

		if ((activeUnit.localX % 22 >= threshold && activeUnit.facingRight)
				|| (activeUnit.localX % 22 <= threshold && !activeUnit.facingRight)) {

			switch (direction) {
			case 0:
				py--;
				break;

			case 1:
				py++;
				break;

			case 2:
				px++;
				break;

			case 3:
				px--;
				break;
			}

			if (Co.getTileResolved(px, py) == 0 && Co.getTileResolved(px, py + 1) == 0) {
				return (py % 8 == 0 || (py + 1) % 8 == 0) ? (short) 0 : (short) 47;
			} else {
				lastTileX = px;
				if (px >= 0 && py >= 0 && px < Co.mapHeight && py <= Co.mapWidth) {
					type = Co.getTileResolved(px, py);
				}
			}
		}
		return type;
	}

	private byte chooseAction(int direction) {
		byte rightTile = Co.getTileAttrByIndex(probeTile(direction));
		byte tile = Co.getTileAttrByIndex(Co.getTileResolved(moveX, moveY));

		actionCodes[direction] = 7;
		if (rightTile == 25) actionCodes[direction] = 7;

		if (rightTile == 1 && tile != 25) actionCodes[direction] = rightTile;

		activeUnit.atCover = false;
		activeUnit.atDoor = false;

		if (rightTile == 3) {
			actionCodes[direction] = 1;
			activeUnit.atCover = true;
		}

		if (rightTile == 11) {
			actionCodes[direction] = 1;
			activeUnit.atDoor = true;
		}

		if (rightTile == 31 || rightTile == 12) actionCodes[direction] = 1;

		if (groundType == 3) if (activeUnit.prone) actionCodes[direction] = 23;

		return actionCodes[direction];
	}

	private byte chooseActionRight() {
		return chooseAction(2);
	}

	private byte chooseActionLeft() {
		byte result = chooseAction(3);
		if (Co.getTileAttrByIndex(probeTile(3)) == 1) if (tileX - 2 > 0) if (Co
				.getTileAttrByIndex(Co.getTileResolved(moveX - 2, moveY)) == 25) {
			actionCodes[3] = 7;
			result = 7;
		}
		return result;
	}

	private byte chooseJump() {
		if (activeUnit.state == 7) {
			return 1;
		}

		activeUnit.atCover = false;
		actionCodes[0] = 1;

		byte tile = frontType;
		if (tile == 19) {
			actionCodes[0] = tile;

			if (aboveType == 20 && activeUnit.onLadder) {

				if (activeUnit.screenY % 22 < 5) {
					actionCodes[0] = 1;
					byte layer = Co.getTileLayer(Co.getTileResolved(tileX, tileY));
					activeUnit.setTilePosition(tileX, tileY, 11, layer);
					activeUnit.state = 1;
					activeUnit.onLadder = false;
					releaseKey(0);
					releaseOthers((byte) 0);
					return actionCodes[0];
				}
			} else
				actionCodes[0] = aboveType;
		}

		byte tile2 = aboveType;
		if (tile2 == 18) actionCodes[0] = tile2;

		if (tile2 == 4) actionCodes[0] = tile2;

		if (activeUnit.state != 26) if (tile2 == 22 || tile2 == 9) actionCodes[0] = tile2;

		actionCodes[0] = tile2;
		return actionCodes[0];
	}

	private byte chooseWalk() {
		int yOffset = 3;
		if (activeUnit.facingRight) yOffset = 2;
		byte attr = Co.getTileAttrByIndex(probeTile(yOffset));

		if (activeUnit.state == 7) return 1;

		actionCodes[0] = 21;

		if (activeUnit.state == 21 && activeUnit.atCover) {
			actionCodes[0] = 1;
		} else if (activeUnit.atCover) {
			if (Co.getTileAttrByIndex(Co.getTileResolved(probeX + 1, probeY)) == 3) {
			} else if (Co.getTileAttrByIndex(Co.getTileResolved(probeX - 1, probeY)) == 3) {
			} else if (Co.getTileAttrByIndex(Co.getTileResolved(probeX + 1, probeY - 1))
					== 3) {
			} else
				actionCodes[0] = 15;
		}

		if (attr == 3 && activeUnit.state == 21) {
			actionCodes[0] = 1;
			activeUnit.atCover = true;
		} else if ((attr == 3) || (activeUnit.state == 3)) {
			if (Co.getTileAttrByIndex(Co.getTileResolved(probeX + 1, probeY)) != 3)
				if (Co.getTileAttrByIndex(Co.getTileResolved(probeX - 1, probeY)) != 3)
					actionCodes[0] = 15;
		}

		return actionCodes[0];
	}

	private byte chooseClimb() {
		byte tile = frontType;
		actionCodes[1] = 1;
		if (activeUnit.atCover) actionCodes[1] = 21;

		if (tile == 19 || tile == 20) {
			actionCodes[1] = 19;

			if (groundType != 19 || (Co.isTileInList(groundTile) && activeUnit.localY % 22 >= Co.getTileLayer(groundTile))) actionCodes[1] = 1;
		}

		if (activeUnit.state != 26) if (tile == 22 || tile == 9) actionCodes[1] = tile;

		if (groundType == 3) if (activeUnit.prone) actionCodes[1] = 23;

		return actionCodes[1];
	}

	private byte chooseWait() {
		actionCodes[4] = 5;
		return actionCodes[4];
	}

	private byte chooseSwap() {
		actionCodes[5] = 6;
		return actionCodes[5];
	}

	private static boolean isAtSwitch() {
		boolean result = false;
		if (aboveType == 13) {
			activeUnit.atSwitch = true;
			result = true;
		}
		return result;
	}

	// --- Screen Edge Handling ---

	// Checks if the player walked off any edge of the current screen and triggers a map scroll.
	private static void handleEdges() {
		if (activeUnit.baseY < 0) activeUnit.baseY = 0;

		if (activeUnit.localX + 1 >= 176) {
			if (tileX + 1 == Co.mapHeight) {
				activeUnit.localX = 166;
				activeUnit.updateFixedPos();
			} else {
				activeUnit.localX = 0;
				activeUnit.baseX += 176;
				moved = true;
			}
		}

		if (activeUnit.localX < 0) {
			activeUnit.baseX -= 176;
			activeUnit.localX += 176;

			if (activeUnit.baseX < 0) {
				activeUnit.baseX = 0;
				activeUnit.localX = 2;
			}
			moved = true;
		}

		if ((activeUnit.localY - 10 > 176 && aboveType == 19 && activeUnit.onLadder)
				|| (activeUnit.localY >= 176 && !activeUnit.onLadder && aboveType != 19)) {

			if (tileY + 1 >= Co.mapWidth) {
				activeUnit.localY = 175;
				activeUnit.climbing = false;
				activeUnit.grounded = true;

				if (activeUnit.state == 10 || activeUnit.state == 19) {
					activeUnit.state = 1;
					activeUnit.onLadder = false;
				}
				moved = true;
			} else if (activeUnit.localY > 176) {
				activeUnit.localY = 1;
				activeUnit.baseY += 176;
				moved = true;
			}
		}

		if (activeUnit.localY <= 0) {
			activeUnit.localY = 175;
			activeUnit.baseY -= 176;
			moved = true;
		}

		activeUnit.updateScreenPos();

		if (moved && !scopeActive) {
			activeUnit.updateFixedPos();
			Co.viewY = activeUnit.baseY;
			Co.viewX = activeUnit.baseX;
		}
	}

	// --- Core Scrolling ---

	// Moves the view to the given screen origin
	private static void scrollTo(int x, int y) {
		if (!isPageShown(x, y)) {
			Co.viewX = x;
			Co.viewY = y;
			moved = true;
		}
	}

	private static boolean isCursorBlocked() {
		if (isEnemyAt(cursorPos[0], cursorPos[1] + 32, false, false)) return true;
		return false;
	}

	// Computes the map position of the aiming cursor
	private static void computeScreenPos(int x, int y, int[] out) {
		out[0] = x + activeUnit.baseX + Co.miraWidth / 2 + sniper.scopePage * 176;
		out[1] = y + Co.miraHeight / 2 + activeUnit.baseY;
	}

	// --- Camera and Input Handling ---

	private static void updateSight() {
		int direction = 1;

		if (keyHeld[2])
			direction = 1;
		else if (keyHeld[3]) {
			direction = -1;
		}

		if (keyHeld[0]) {
			cursorY = (int) (cursorY - ((frameDelta * 5L) / 100L));
		} else if (keyHeld[1])
			cursorY = (int) (cursorY + ((frameDelta * 5L) / 100L));
		else if (!keyHeld[2] && !keyHeld[3]) {
			if (keyHeld[4]) {

				computeScreenPos(cursorX, cursorY, cursorPos);
				screenX = cursorPos[0];
				screenY = cursorPos[1];

				if (targetClear && dropsLeft >= 0) {
					Co.stopSound();
					Co.playSound(Co.soundIds[4], false);
					isEnemyAt(screenX, screenY + 32, false, true);
					setPendingTarget(activeUnit);
					--dropsLeft;
				}
				releaseKey(4);
			} else if (keyHeld[5]) {
				activeUnit.scopeRaised = false;
				activeUnit.scopePage = 0;
				activeUnit.state = 1;
				syncCameraToPlayer();
				releaseKey(5);
			}
		} else {
			cursorX = (int) (cursorX + ((frameDelta * 5L) / 100L) * direction);
		}

		if (cursorX + 16 >= 176) {
			if (sniper.scopePage < 1 && (sniper.scopePage + 1) * 176 + sniper.baseX <= (Co.mapHeight - 1) * 22) {
				sniper.scopePage++;
				moveCamera(sniper.baseX + 176 * sniper.scopePage, sniper.baseY);
				flushCamera();
				moved = false;
				cursorX = 2;
			} else {
				cursorX = cursorX - 4;
			}
		} else if (cursorX <= 1) {

			if (Co.viewX == 0) {
				cursorX = 1;

				return;
			}
			if (sniper.scopePage > -1) {
				sniper.scopePage--;
				moveCamera(sniper.baseX + 176 * sniper.scopePage, sniper.baseY);
				flushCamera();
				moved = false;
				cursorX = 156;
			} else {
				cursorX = cursorX + 1;
			}
		}

		if (cursorY <= -10) {
			cursorY = -8;

		} else if (cursorY + 20 >= 176) {
			--cursorY;

		}

		computeScreenPos(cursorX, cursorY, cursorPos);

		if (targetClear) {
			blockedAhead = isCursorBlocked();
		}

		if (cursorPos[0] < sniper.screenX && sniper.facingRight) {
			sniper.turnLeft();

		} else if (cursorPos[0] > sniper.screenX && !sniper.facingRight) {
			sniper.turnRight();

		}
	}

	// Checks if a straight-line shot from the sniper to the cursor is blocked by walls
	private boolean isPathClear() {
		blockedHere = false;

		int cx = cursorX, cy = cursorY;

		int targetX = sniper.screenX + (25 * sniper.direction);
		int targetY = sniper.screenY - 30;

		int dx = ((sniper.baseX + sniper.scopePage * 176) + cx + Co.miraWidth / 2
				- targetX);
		int dy = ((sniper.baseY + cy + Co.miraHeight / 2) - targetY);

		int angle = Trig.angleOf(dy, dx);

		int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 17;

		long stepXF = Trig.cosValue(angle);
		long stepYF = Trig.sinValue(angle);

		for (int i = 0; !blockedHere && i <= steps; i++) {
			short paternDown;
			byte tileType;

			paternDown = Co.getTileResolved(
					(targetX + (int) (i * 17 * stepXF >> 10)) / 22,
					(targetY + (int) (i * 17 * stepYF >> 10)) / 22);

			if ((tileType = Co.getTileAt(targetX + (int) (i * 17 * stepXF >> 10),
					targetY + (int) (i * 17 * stepYF >> 10))) == 1 || tileType == 7 || tileType == 3
					|| tileType == 11 || tileType == 12 || Co.isTileInList(paternDown)) {
				blockedHere = true;
			}
		}

		if (!blockedHere) {
			short paternDown;
			byte tileType;
			paternDown = Co.getTileResolved(
					((sniper.baseX + sniper.scopePage * 176) + cx + Co.miraWidth / 2) / 22,
					(sniper.baseY + cy + Co.miraHeight / 2) / 22);
			if ((tileType = Co.getTileAt((sniper.baseX + sniper.scopePage * 176) + cx + Co.miraWidth / 2,
					sniper.baseY + cy + Co.miraHeight / 2)) == 1 || tileType == 7 || tileType == 3
					|| tileType == 11 || Co.isTileInList(paternDown)) {
				blockedHere = true;
			}
		}
		if (!blockedHere) {
			return true;
		}

		return false;
	}

	private static void clearKeys() {
		for (int i = 0; i < keyHeld.length; i++) {
			releaseKey(i);
		}
	}

	public static boolean isSquadUnit(Entity p) {
		if (p.isType(10) || p.isType(12)) return true;
		if (p.isType(11)) return true;
		return false;
	}

	// Runs the state of the active unit for one frame.
	private void updateActiveUnit() {
		for (int i = 0; i < units.length; i++) {
			if (units[i] == activeUnit) continue;
			if (units[i].state == 1) units[i].nextTime += 20L;
		}

		byte previous;

		scopeActive = activeUnit.scopeRaised;

		if (activeUnit.scopeRaised) {
			targetClear = isPathClear();
			updateSight();
			return;
		}

		activeUnit.stopped = false;

		if (aboveType == 20) {

			if (climbing) {
				climbing = false;
				activeUnit.updateFixedPos();
			}
		}

		previous = activeUnit.state;

		if (activeUnit.active) if (sprinting) if (now - lastKeyPress < 300L) if (activeUnit.state == 7) {
			activeUnit.state = 1;
			activeUnit.active = false;
			sprinting = false;
		}

		if (activeUnit.state == 1) {

			if (activeUnit.facingRight && activeUnit.localX % 22 > 15) {

				if (Co.getTileAt(activeUnit.screenX + 10, activeUnit.screenY) == 11) {
					activeUnit.atDoor = true;
					lastTileX = (activeUnit.screenX + 10) / 22;
				}
			} else if (!activeUnit.facingRight && activeUnit.localX % 22 < 7) {
				if (Co.getTileAt(activeUnit.screenX - 10, activeUnit.screenY) == 11) {
					activeUnit.atDoor = true;
					lastTileX = (activeUnit.screenX - 10) / 22;
				}
			}
		}

		switch (previous) {
		case 1: {
			activeUnit.onLadder = false;
			throwCount = 0;
			waiting = false;

			if (action == 19) {
				activeUnit.setSprite(activeUnit.sprites[3]);
				activeUnit.stopped = true;
				return;
			}

			activeUnit.setSprite(activeUnit.sprites[3]);
			activeUnit.stopped = true;

			if (now - activeUnit.nextTime > 2000L) {
				activeUnit.stopped = false;
				activeUnit.nextTime += 20L;
			}

			if (tileX + 1 * activeUnit.direction < Co.mapHeight) {
				if (Co.getTileAttrByIndex(Co.getTileResolved(tileX + 1 * activeUnit.direction, tileY)) == 3)
					activeUnit.atCover = true;
			}

			break;
		}
		case 2: {
			activeUnit.stopped = true;
			activeUnit.setSprite(activeUnit.sprites[8]);
			break;
		}
		case 4: {
			byte position = Co.getPassageAPartner(Co.findTileIndex(probeX, probeY, (byte) 0));

			activeUnit.setTilePosition(Co.getPassageAX(position), Co.getPassageAY(position) + 1, 11, 21);

			scrollTo(activeUnit.baseX, activeUnit.baseY);
			releaseKey(0);
			activeUnit.state = 1;
			break;
		}
		case 5: {
			if (activeUnit.atDoor) {
				if (Co.canPass(lastTileX, moveY - 1, activeUnit.type)) {
					if (!Co.hotspotFound) {
						Co.revealTile(lastTileX, moveY, true, false);
						activeUnit.state = 1;
						activeUnit.atDoor = false;
					} else {
						activeUnit.state = 28;
						markSlot(0, lastTileX + 1, moveY - 1);
					}

					releaseKey(4);
					break;
				}
				markSlot(0, lastTileX + 1, moveY - 1);
				releaseKey(4);
				activeUnit.state = 1;
				return;
			}

			if (activeUnit.atSwitch) {
				activeUnit.state = 1;
				Co.revealed = false;
				markDoneType1(Co.triggerSwitch(probeX, probeY));
				activeUnit.atSwitch = false;
				releaseKey(4);
				releaseKey(1);
				releaseKey(0);

				if (Co.revealed) state = 9;
				return;
			}

			if (occupySlot(5, (byte) 1, activeUnit.sprites[10].totalDuration * 2L, (byte) 1)) {
				activeUnit.setDirection(activeUnit.facingRight);

				if (activeUnit.isType(10)) {
					Co.stopSound();
					Co.playSound(Co.soundIds[1], false);
				}

				if (!activeUnit.isType(12)) activeUnit.update();
			} else {
				if (slotHolds((byte) 5, (byte) 1) && activeUnit.isType(12)) activeUnit.update();

				releaseKey(4);
			}
			activeUnit.playAnimation(10);
			break;
		}
		case 6: {
			if (occupySlot(6, (byte) 1, activeUnit.sprites[11].totalDuration, (byte) 1)) {
				activeUnit.die();
			} else {
				if (activeUnit.isType(11)) activeUnit.playAnimation(11);
				releaseKey(5);
			}
			break;
		}
		case 7: {
			waiting = true;
			int distance = 21;
			int animation = 0;

			long waitTime = activeUnit.sprites[0].totalDuration;

			dragStartX = activeUnit.screenX;
			dragStartY = activeUnit.screenY;

			if (throwCount > 1) if (!activeUnit.disguised) {
				distance = 50;
				animation = 1;
			}

			if (occupySlot(7, (byte) 1, waitTime + 10L, (byte) 1)) {
				activeUnit.setDirection(activeUnit.facingRight);
				throwCount++;
			} else {
				activeUnit.moveX(frameDelta, distance);
			}

			this.throwAt(distance);
			activeUnit.playAnimation(animation);
			break;
		}
		case 9:
		case 22: {
			if (occupySlot(22, (byte) 26, activeUnit.sprites[7].totalDuration, (byte) 1)) {
				releaseOthers((byte) 22);
				activeUnit.setDirection(activeUnit.facingRight);
				activeUnit.setTilePosition(moveX, moveY, 11, 21);
			} else if (slotHolds((byte) 22, (byte) 1)) {
				byte tile = Co.getPassageBPartner(Co.findTileIndex(probeX, probeY, (byte) 1));

				byte layer = Co.getTileLayer(Co.getTileResolved(Co.getPassageBX(tile), Co.getPassageBY(tile) + 1));

				activeUnit.setTilePosition(Co.getPassageBX(tile), Co.getPassageBY(tile) + 1, 11, layer);

				scrollTo(activeUnit.baseX, activeUnit.baseY);
				activeUnit.state = 26;
				break;
			}
			activeUnit.playAnimation(7);
			releaseKey(0);
			releaseKey(1);
			break;
		}
		case 10: {
			activeUnit.grounded = false;
			activeUnit.localY++;
			activeUnit.updateFixedPos();
			activeUnit.checkSurface();
			break;
		}
		case 15: {
			activeUnit.atCover = false;
			activeUnit.prone = true;
			if (occupySlot(15, (byte) 21, activeUnit.sprites[5].totalDuration + 10L, (byte) 1)) {
				activeUnit.setDirection(activeUnit.facingRight);
				activeUnit.setTilePosition(moveX + 1 * activeUnit.direction, moveY, 11, 0);
			}
			activeUnit.playAnimation(5);
			releaseKey(0);
			break;
		}
		case 19: {
			if (occupySlot(19, (byte) 2, 410L, (byte) 1)) {
				if (!activeUnit.onLadder) {
					activeUnit.setTilePosition(tileX, tileY, 11, 21);
					activeUnit.onLadder = true;
				}
			} else if (keyHeld[0] || keyHeld[1])
				activeUnit.moveY(frameDelta, 35);
			activeUnit.playAnimation(8);
			break;
		}
		case 21: {
			activeUnit.playAnimation(2);
			long waitTime = activeUnit.sprites[2].totalDuration;
			releaseKey(1);
			if (alertActive) {
				if (occupySlot(21, (byte) 1, waitTime, (byte) 1)) {
					activeUnit.sprite.startTime = now;
				} else {
					if (slotHolds((byte) 21, (byte) 1)) alertActive = false;
				}
			}
			break;
		}
		case 23: {
			activeUnit.prone = false;

			long waitTime = activeUnit.sprites[4].totalDuration;

			activeUnit.atCover = false;

			if (occupySlot(23, (byte) 1, waitTime, (byte) 1)) {
				activeUnit.setDirection(activeUnit.facingRight);
				activeUnit.setTilePosition(moveX + 1 * activeUnit.direction, moveY + 1, 11, 21);
				releaseKey(1);
			}
			activeUnit.playAnimation(4);
			break;
		}
		case 26: {
			occupySlot(26, (byte) 1, activeUnit.sprites[6].totalDuration + 10L, (byte) 1);
			activeUnit.playAnimation(6);
		}
			break;
		case 28: {
			if (occupySlot(28, (byte) 1, 3000L, (byte) 1)) {
				lastSeenTime = GameScreen.gameTime;
				activeUnit.playAnimation(11);
			} else {
				if (slotHolds((byte) 28, (byte) 1)) {
					Co.revealTile(tileX + (1 * activeUnit.direction), moveY, true, false);
					activeUnit.state = 1;
					activeUnit.atDoor = false;
				}
			}
			clearKeys();
			break;
		}
		case 29:
			activeUnit.setSprite(activeUnit.sprites[9]);
			activeUnit.nextTime += 20L;
			break;
		}
		// remember the state for the next frame
		action = previous;
	}

	private void throwAt(int frame) {
		if (frontType == 1 || frontType == 11 || frontType == 12) {
			activeUnit.state = 1;
			int offset = throwOffset(frame);
			activeUnit.setPosition(dragStartX - offset * activeUnit.direction, dragStartY);
			syncCameraToPlayer();
			waiting = false;
		} else if (frontType == 3) {
			activeUnit.atCover = true;
			activeUnit.state = 3;
			int offset = throwOffset(frame);
			activeUnit.setPosition(dragStartX - offset * activeUnit.direction, dragStartY);
			syncCameraToPlayer();
			waiting = false;
		}
	}

	private static int throwOffset(int frame) {
		int result = 8;
		activeUnit.setDirection(activeUnit.facingRight);
		if (!activeUnit.facingRight) result = 2;
		if (frame == 50) {
			result = 9;
			if (!activeUnit.facingRight) result = 4;
		}
		return result;
	}

	private boolean tryStandUp() {
		int result = 0;
		if ((unitsBusy && activeUnit.onLadder) || (!activeUnit.grounded && !activeUnit.onLadder)) {
			short tileAt;

			if ((Co.isTileInList((tileAt = Co.getTileRaw(tileX, tileY)))) && tileAt != 131) {
				byte layer = Co.getTileLayer(groundTile);

				if ((tileAt) == 148 && activeUnit.localY % 22 < 21) {
					layer = 20;
					result = 1;
				}

				if ((tileAt) == 43) {
					layer = 20;
					result = 1;
				}

				if (activeUnit.localY % 22 < layer && (tileY != Co.mapWidth - 1 || (tileAt) == 43)) {
					prevAction = 10;
					activeUnit.state = 10;
					return false;
				}
				activeUnit.grounded = true;
				activeUnit.climbing = false;
				activeUnit.state = 1;
				if (result != 0) activeUnit.setTilePosition(moveX, moveY, 11, 22);
				return true;
			}
			activeUnit.state = 10;
			prevAction = 10;
			return false;
		}
		return true;
	}

	private void handleInput() {
		int firstDown = -1;

		byte rightTile = -1;

		if (unitsBusy) return;

		byte tile = groundType;

		for (int i = 0; i < keyHeld.length; i++) {
			if (keyHeld[i]) {
				firstDown = i;
				break;
			}
		}

		if (firstDown == -1) return;

		switch (firstDown) {
		case 0:

			if (((rightTile = chooseWalk()) == 15) || (rightTile == 1)) {
				releaseKey(0);
			} else {
				rightTile = chooseJump();
			}

			if (isAtSwitch()) rightTile = 5;

			break;

		case 1:

			if (activeUnit.state != 21) {
				rightTile = chooseClimb();
			} else {
				releaseKey(1);
			}

			if (isAtSwitch()) rightTile = 5;

			break;

		case 2:
			rightTile = chooseActionRight();
			releaseKey(3);
			break;

		case 3:
			rightTile = chooseActionLeft();
			releaseKey(2);
			break;

		case 4:
			if (tile != 3) {
				rightTile = chooseWait();
			} else {
				releaseKey(4);
			}
			break;

		case 5:
			if (tile != 3) {
				rightTile = chooseSwap();
			} else {
				releaseKey(5);
			}
			break;
		}

		if (activeUnit.onLadder) {

			if ((isKeyHeldLatch(4)) || (isKeyHeldLatch(5))) return;

			if (keyHeld[0]) {
				activeUnit.reversed = true;
			} else if (keyHeld[1]) {
				activeUnit.reversed = false;
			}

			if (keyHeld[3] || keyHeld[2]) {
				activeUnit.state = 2;
				prevAction = 2;
				short topCenter = Co.getTileRaw(tileX + 0, tileY);

				activeUnit.grounded = false;
				activeUnit.onLadder = false;

				if (tileY + 1 == Co.mapWidth) {
					activeUnit.grounded = false;
					activeUnit.state = 1;
					prevAction = 1;
					activeUnit.onLadder = false;

					if (activeUnit.localY % 22 >= 15) {
						activeUnit.setTilePosition(moveX, moveY, 11, Co.getTileLayer(topCenter));
						activeUnit.grounded = false;
						if ((topCenter) == 43) {
							activeUnit.setTilePosition(moveX, moveY + 1, 11, 0);
							activeUnit.grounded = true;
						}
						activeUnit.state = 1;
						prevAction = 1;
						activeUnit.onLadder = false;
					}
				} else if (Co.isTileInList((Co.getTileRaw(tileX + 0, tileY)))) {
					byte alignY = Co.getTileLayer(topCenter);

					if (tileY <= Co.mapWidth - 1) {
						activeUnit.setTilePosition(moveX, tileY, 11, alignY);
					} else
						activeUnit.setTilePosition(moveX, moveY, 11, alignY);

					activeUnit.setTilePosition(moveX, tileY, 11, alignY);

					activeUnit.state = 1;
					prevAction = 1;
					activeUnit.onLadder = false;

					if (Math.abs(((moveX * 22) - Co.getTileLayer(topCenter)) - activeUnit.screenY) < 24) {
						if ((topCenter) != 148) {
							activeUnit.setTilePosition(moveX, moveY, 11, Co.getTileLayer(topCenter));
							activeUnit.state = 1;
							prevAction = 1;
							activeUnit.onLadder = false;
						}

					} else {
						if ((topCenter) != 36) {
							activeUnit.setTilePosition(moveX, moveY + 1, 11, Co.getTileLayer(topCenter));
						}
						activeUnit.state = 1;
						prevAction = 1;
						activeUnit.onLadder = false;
						if ((topCenter) == 148) {
							activeUnit.grounded = true;
							activeUnit.setTilePosition(moveX, moveY, 11, Co.getTileLayer(topCenter));
						}
					}
				} else {
					short below;
					if (Co.isTileInList((below = Co.getTileRaw(tileX + 0, tileY + 1))) && below != 148) {
						activeUnit.onLadder = false;
						activeUnit.grounded = false;
					}
				}
				releaseKey(3);
				releaseKey(2);
				return;
			}
		}

		if (rightTile != -1) {
			if (waiting) {
				if (rightTile == 1) {
					activeUnit.state = rightTile;
					prevAction = rightTile;
				}
				return;
			} else {
				activeUnit.state = rightTile;
				prevAction = rightTile;
			}
		}

		if ((activeUnit.facingRight) && !waiting) {

			if (keyHeld[3]) {
				activeUnit.turnLeft();
				activeUnit.setPosition(activeUnit.screenX + 1 * activeUnit.direction, activeUnit.screenY);

				if (tile != 3) {
					activeUnit.state = 1;
					prevAction = 1;
					activeUnit.active = true;
				} else {
					activeUnit.state = 21;
					prevAction = 21;
				}
			} else if (activeUnit.state == 1) {
				isKeyHeldLatch(2);
			}

		} else if (!waiting) {

			if (keyHeld[2]) {
				activeUnit.turnRight();
				activeUnit.setPosition(activeUnit.screenX + 1 * activeUnit.direction, activeUnit.screenY);

				if (tile != 3) {
					activeUnit.state = 1;
					prevAction = 1;
					activeUnit.active = true;
				} else {
					activeUnit.state = 21;
					prevAction = 21;
				}

			} else if (activeUnit.state == 1) {
				isKeyHeldLatch(3);
			}
		}

		if (activeUnit.onLadder) {

			if (activeUnit.reversed) {

				if (keyHeld[1]) {
					activeUnit.reversed = false;
				} else
					return;
			} else {
				if (!keyHeld[0]) return;
				activeUnit.reversed = true;
			}

			activeUnit.state = 2;
			return;
		}
	}

	private static void checkPickupTiles() {
		int hotspot;

		if ((hotspot = Co.findHotspot(probeX, probeY)) != -1) {

			if (Co.isHotspotActive(hotspot)) {
				selectedIndex = hotspot;
				Co.text = "";
				state = 4;
			}
		}
	}

	// Reads the keys for the active unit and checks pickups and deaths.
	private void updateFrame() {

		action = activeUnit.state;

		if (tryStandUp()) {
			if (!scopeActive && activeUnit.hasLives()) this.handleInput();

			checkPickupTiles();

			checkDeaths();

		}
	}

	// Switches to a dead unit and schedules the game-over screen.
	private static boolean checkDeaths() {
		boolean result = false;
		int i = 0;
		int length = units.length;
		while (i < length) {
			boolean result2;
			if (units[i].remaining <= 0 && units[i].state != 29 && !units[i].onLadder) {
				activeUnit = units[i];
				units[i].state = 29;
				activeUnit.setSprite(activeUnit.sprites[9]);
				activeUnit.sprite.startTime = now;
				releaseSlot((byte) 9);
				occupySlot(15, (byte) 6, 1000L, (byte) 0);
				unitsBusy = true;
				result2 = true;
			} else {
				if (units[i].remaining <= 0 && units[i].onLadder) {
					units[i].grounded = false;
					unitsBusy = true;
					i++;
					continue;
				}
				result2 = false;
			}
			result |= result2;
			i++;
		}
		return result;
	}

	private static void showHints() {
		showHint = true;
		objectivesDirty = true;
		showObjectives = true;
		hintVisible = true;
		hintStart = now;
	}

	private static void completeEvent(int kind, int index) {
		if (Co.messages != null) {
			int i = 0;
			int length = Co.messages.length;
			while (i < length) {
				if (Co.messages[i][0] == 3 && Co.messages[i][5] == 0) if (Co.messages[i][1] == kind) if (Co.messages[i][2] == index) {
					Co.messages[i][5] = 1;
					showHints();
					return;
				}
				i++;
			}
		}
	}

	private static void completeTrigger(int x, int y) {
		int stopped = 1;

		if (Co.messages != null) {

			for (int i = 0; i < Co.messages.length; i++) {

				if (Co.messages[i][0] != 0)
					continue;

				if (Co.messages[i][5] != 0)
					continue;

				if (Co.messages[i][3] != x)
					continue;

				if (Co.messages[i][4] != y)
					continue;

				if (Co.messages[i][1] == 1) {

					activeUnit.arrived = true;

					for (int j = 0; j < units.length; j++) {
						if (!units[j].arrived)
							stopped = 0;
					}

					if (stopped != 0) {
						Co.messages[i][5] = 1;

						showHints();
					}
					return;
				}
				Co.messages[i][5] = 1;

				showHints();
				return;
			}
		}
	}

	public static void selectMapEntry(int x, int y) {
		int index = -1;

		if (Co.hotspots != null) {
			for (int i = 0; i < Co.hotspots.length; i++) {
				Co.hotspots[i][0] = (byte) i;

				if (x != Co.hotspots[i][1]) continue;
				if (y - 1 != Co.hotspots[i][2]) continue;
				index = i;
			}

			if (index != -1) markDone(index, 2);
		}
	}

	private static void markDoneType1(int index) {
		markDone(index, 1);
	}

	private static void markDone(int index, int type) {
		for (int i = 0; i < Co.messages.length; i++) {
			if (Co.messages[i][0] != type) continue;
			if (Co.messages[i][5] != 0) continue;
			if (Co.messages[i][1] != index) continue;

			Co.messages[i][5] = 1;
			showHints();
			break;
		}
	}

	// Returns true if all loaded level objectives have been satisfied by the player.
	private static boolean allObjectivesDone() {
		boolean completed = true;
		if (!objectivesDirty) return false;

		objectivesDirty = false;
		objectiveCount = 0;

		if (Co.messages == null) return false;

		int listLength = Co.messages.length;
		bonusPoints = 0;

		for (int i = 0; i < listLength; i++) {
			if (Co.messages[i][0] < 4) {
				objectiveCount++;
				if (Co.messages[i][5] == 0)
					completed = false;
				else
					bonusPoints += 150;
			}
		}
		return completed;
	}

	private static void checkTimedObjectives() {
		if ((pendingBonusReady || pendingBonus) && bonusEnabled) {
			long elapsed = now - levelStartTime;
			if (Co.messages != null) for (int i = 0; i < Co.messages.length; i++) {
				boolean met = false;
				if (Co.messages[i][0] == 5) {
					if (elapsed < Co.messages[i][1] * 1000) met = true;
				} else if (Co.messages[i][0] == 4) {

					if (killCount < Co.messages[i][1]) met = true;
				}

				if (met) {
					Co.messages[i][5] = 1;
					completedCount++;
					bonusPoints += 100;
					bonusEnabled = false;
				}
			}
		}
	}

	// Moves an enemy according to its type.
	private static void updateUnitAction(Enemy s) {
		int speed = 15;
		int chaseFlag = 0;
		if (s.chasing) {
			speed = 27;
			if (s.isType(3)) chaseFlag = 1;
		}
		switch (s.type) {
		case 0:
		case 1:
		case 3:
			s.updateEnemy(speed, chaseFlag);
			break;

		case 2:
			s.walkPatrol(1);
			return;

		case 4:
			if (alarmOn && s.isType(4)) {
				s.inAttack = true;
				s.setSprite(Co.civilSprites[1]);
				return;
			}
			s.inAttack = false;
			s.updateEnemy(speed, 0);
			break;

		default:
			return;
		}
	}

	private static int findUnit(int kind, int index) {
		int i = 0;
		int length = sprites.length;
		while (i < length) {
			if (sprites[i].isType(kind) && sprites[i].counter == index) return i;
			i++;
		}
		return -1;
	}

	// Drives each enemy for one frame: state, attacks and animation.
	private void updateAllSprites() {
		int length = sprites.length;

		if (alarmOn && now - alarmStart > 12000L) {
			alarmOn = false;
			Co.stopSound();
		}

		for (int i = 0; i < length; i++) {
			Enemy s;
			if ((s = sprites[i]).spawnType != -1 && (!s.pending || state == 7 || s.isType(2))) {

				byte action = s.state;

				if (!alarmOn) if (s.chasing) s.stopChase();

				if (s.actionTime + 3000L < now) s.stopChase();

				switch (action) {
				case 0:
					if (s.chasing && (!s.isType(2) ? isSameKind(s, s.target) && s.canShoot : s.baseX == s.target.baseX))
						s.checkTarget();

					updateUnitAction(s);
					break;

				case 1: // Attack state
					if (!s.isType(0) && !s.isType(1)) {
						if (s.isType(2)) {
							if (s.isFarFromTarget())
								s.setSprite(Co.soldierSprites[5]);
							else
								s.setSprite(Co.soldierSprites[4]);

							if ((now % 1000L) < 10L) s.target.takeHit();
							break;
						}

						if (s.isType(3)) {
							if (Math.abs(s.screenX - s.target.screenX) < 25) {
								s.setSprite(Co.dogSprites[2]);

								if ((now % 800L) == 0L) s.target.takeHit();
							} else if (isSameKind(s, s.target)) {

								if (s.target != null && s.target.remaining >= 0) {

									if (s.target.screenX > s.screenX && !s.facingRight) {
										s.facingRight = true;
										s.turning = false;
										s.moveDir = 1;
										s.direction = 1;
									} else if (s.target.screenX < s.screenX && s.facingRight) {
										s.facingRight = false;
										s.turning = true;
										s.moveDir = -1;
										s.direction = -1;
									}
								}

								updateUnitAction(s);
							}
						}
						break;
					}

					s.setSprite(s.sprites[2]);
					idleTicks += 20L;
					if (idleTicks % 800L < 20L) {
						addEffect(s.screenX, s.screenY, s.facingRight, 1);
						idleTicks = 0L;
					}
					break;
				}

				if (s.collectSpawn() != 0) completeEvent(s.type, s.counter);
			} else if (s.isType(4) && s.killed) {
				s.setSprite(s.sprites[2]);

				occupySlot(15, (byte) 6, 1000L, (byte) 0);
			} else if (s.killed) {
				s.nextTime = now;
				s.clearTrigger();

				if (s.sprites[3].totalDuration >= s.stillTime + 20L && !s.timerLocked) {

					s.setSprite(s.sprites[3]);
					s.stillTime += 20L;

				} else
					s.timerLocked = true;

				int dx = Math.abs(spy.screenX - s.screenX);
				int dy = Math.abs(spy.screenY - s.screenY);

				if (dx < 10) if (dy < 5) if (!s.isType(3)) if (s.timerLocked) {
					startCountdown(s.isType(1) ? 20000 : 12000);

					s.killed = false;
					s.timerLocked = false;
				}

				if (s.stillTime > 8000L) {
					s.killed = false;
					s.timerLocked = false;
				}
			}
		}
	}

	public static void triggerCountdown() {
		if (countdown > 0L) {
			timerRunning = true;
			spy.disguised = true;
			pauseStart = now;
			spy.triggerAction(4);
		}
	}

	private static void startCountdown(int duration) {
		if (countdown <= duration || spy.disguised) {
			long previous = countdown;
			if (timerRunning) {
				previous = countdown - (now - pauseStart);
			}
			if (duration > previous) pauseStart = now;
			if (previous < 0L) previous = countdown;
			timerRunning = true;

			if (duration > previous) countdown = duration;

			spy.state = 21;
			alertActive = true;
		}
	}

	private static void cancelCountdown() {
		spy.disguised = false;
		timerRunning = false;
		countdown = 0L;
		spy.clearTrigger();
	}

	// Ends the disguise and keeps the time that remains.
	public static void resumeCountdown() {
		spy.disguised = false;
		countdown -= now - pauseStart;
		pauseStart = now;
		if (countdown < 0L) timerRunning = false;
		spy.clearTrigger();
	}

	private static void readUnitTiles() {
		groundTile = activeUnit.getTileHere();
		groundType = Co.getTileAttrByIndex(groundTile);

		tileX = activeUnit.cellX;
		tileY = activeUnit.cellY;

		aboveTile = activeUnit.getTileBelow();
		aboveType = Co.getTileAttrByIndex(aboveTile);

		probeX = activeUnit.cellX;
		probeY = activeUnit.cellY;

		frontTile = activeUnit.getTileAbove();
		frontType = Co.getTileAttrByIndex(frontTile);

		moveX = activeUnit.cellX;
		moveY = activeUnit.cellY;
	}

	private static void setTimeOfDay(int value) {
		timeOfDay = value;
	}

	public static boolean isDaytime() {
		boolean result = true;
		if (timeOfDay >= 12) result = false;
		return result;
	}

	public static void placeMoon() {
		if (isDaytime()) {
			Co.moonY = 20;
			Co.moonX = 80;
		} else {
			Co.moonY = 50;
			Co.moonX = 50;
		}
		Co.moonDriftX = -1;
	}

	private static void moveMoon() {
		int stepY = 1;
		int stepX = 2;
		if ((now % 30000L) == 0L) {
			if (!isDaytime()) {
				stepY = 2;
				stepX = 1;
			}
			Co.moonY += stepY;
			Co.moonX += stepX * Co.moonDriftX;
			if (Co.moonY > 125) {
				Co.moonY = 125;
			} else if (Co.moonX < 40) {
				Co.moonX = 40;
			} else if (Co.moonX >= 115) {
				Co.moonX = 115;
			}

			if (Co.moonX < 40) {
				Co.moonX = 40;
			} else if (Co.moonX >= 115) {
				Co.moonX = 115;
			}
			Co.renderMap();
		}
	}

	private void markSlot(int index, int value1, int value2) {
		slotUsed[index] = true;
		slotData[index][0] = value1;
		slotData[index][1] = value2;
		slotData[index][2] = 1;
		if (index == 0) lastCheck = GameScreen.gameTime;
	}

	private void expireSlotZero() {
		if (lastCheck + 2000L < GameScreen.gameTime) slotUsed[0] = false;
	}

	// Central game update: reads input, updates units/enemies, scrolls, and handles all game events.
	@SuppressWarnings("static-access")
	public final void update(long time) {

		lastTime = now;
		now = time;
		frameDelta = now - lastTime;

		this.expireSlotZero();

		tickSlots();
		moveMoon();

		// Handle hint timers
		if (hintVisible) if (hintStart + 1000L < now) {
			hintVisible = false;
			showHint = false;
			showObjectives = false;
		}

		if (tipShown) if (cycleStart + 1000L < now) tipShown = false;

		switch (state) {

		case 0: // Main gameplay state

			subState = 0;

			readUnitTiles();

			if (!clockStarted) {
				startClock = System.currentTimeMillis();
				startClock -= startOffset;
				clockStarted = true;
			}

			completeTrigger(probeX, probeY);
			completeTrigger(tileX, tileY);

			// Check if level objectives are met
			if (allObjectivesDone()) {

				checkTimedObjectives();
				lastInputTime = now;
				waitingForInput = false;

				if (occupySlot(15, (byte) 1, 400L, (byte) 0)) {
					score += bonusPoints;
					Co.stopSound();
					Co.playSound(Co.soundIds[5], false);
				}

				break;
			}

			if (hasPending && pendingAt + 300L < now) {

				triggerAlertFor(now, pendingTarget);
				hasPending = false;
			}

			if (alarmPending && alarmPendingSince + 1200L < now) {
				scheduleAlarm(GameScreen.gameTime);
				alarmPending = false;
			}

			updateAllSprites();

			if (timerRunning && spy.disguised && now - pauseStart > countdown)
				cancelCountdown();

			updateFrame();
			updateActiveUnit();
			handleEdges();
			updateEffects(frameDelta);

			for (int i = 0; i < units.length; i++) {

				// Reset hit cooldown
				if (units[i].hit && units[i].hitTime + 5000L < GameScreen.gameTime)
					units[i].hit = false;

				checkSighting(units[i]);
			}

			flushCamera();
			break;

		case 1:

			clearFlags();

			if (lastInputTime + 2000L > now) {
				waitingForInput = true;
				break;
			}

			if (occupySlot(1, (byte) 7, 300000L, (byte) 0)) {
				waitingForInput = false;
				clearFlags();

			} else if (slotHolds((byte) 1, (byte) 0) || pressedAny) {

				stageIndex++;

				if (levelIndex > 2) levelIndex = 1;

				if (stageIndex >= Co.stageCounts[levelIndex]) {

					stageIndex = 0;
					levelIndex++;

					releaseSlot((byte) 1);
					state = 8;
					showHint = false;

					break;
				}

				if (pressedAny) releaseSlot((byte) 1);

				if (levelIndex < 2) {
					startLevel(levelIndex, stageIndex);
					releaseSlot((byte) 1);
					Co.runScreen(Co.gameScreen);
				}

				showHint = false;
			}
			break;

		case 4: // Note text

			if (occupySlot(4, (byte) 0, 15000L, (byte) 0)) {
				Co.actionList[selectedIndex][3] = 0;
				lastBlinkTime = now;
				listIndex = 0;
				Co.text = Co.getText(Co.actionList[selectedIndex][0]);
				Co.setWrappedText(Co.text, GameScreen.noteTextLines, 130);
				Co.advanceText(listIndex);
				noteShown = true;

			} else {
				if (!handleScroll() && pressedAny && lastBlinkTime + 1000L < now) {
					releaseSlot((byte) 4);
					clearKeys();
					noteShown = false;
					Co.text = null;
				}
			}
			break;

		case 5:

			if (occupySlot(5, (byte) 0, 5000L, (byte) 0)) {

			}
			break;

		case 6: // Game Over / Restart confirmation

			scopeActive = false;
			if (occupySlot(6, (byte) 7, 9900000L, (byte) 0)) {
				menuSelection = 0;
				Co.playSound(Co.soundIds[6], false);
			} else {
				if (slotHolds((byte) 6, (byte) 0)) {
					collectIfLowMemory();
					GameScreen.running = false;
					Co.returnToMenu();
				}

				if (isKeyHeldLatch(1))
					menuSelection++;
				else if (isKeyHeldLatch(0))
					menuSelection--;

				if (menuSelection > 1) menuSelection = 0;

				if (menuSelection < 0) menuSelection = 1;

				if (isKeyHeldLatch(4) || isKeyHeldLatch(6)) {
					if (menuSelection == 0) {
						clearSlots();
						startLevel(levelIndex, stageIndex);
						Co.runScreen(Co.gameScreen);
						scrollOffsetY = 0;
						break;
					}
					if (menuSelection == 1) {
						collectIfLowMemory();
						GameScreen.running = false;
						Co.returnToMenu();
					}
				}
			}
			break;

		case 7: // Objectives overview

			if (subState == 0) {
				if (occupySlot(state, (byte) 0, 2000000L, (byte) 0)) {
					menuIndex = 0;
					Co.stopSound();
					Co.playSound(Co.soundIds[0], false);
					clearKeys();
					break;
				} else if (isKeyHeldLatch(6) || isKeyHeldLatch(4)) {

					Co.runScreen(Co.gameScreen);
					subState = 1;
					cursorCellX = 0;
					cursorCellY = 0;
					menuIndex = 0;
					menuWrapped = false;
					pendingBonus = false;
					pendingBonusReady = false;
					loadMenuEntry();
				} else {
					if (isKeyHeldLatch(7)) {
						Co.runScreen(Co.gameScreen);
						GameScreen.running = false;
						Co.returnToMenu();
					}
				}

				this.advanceMenu();
				pressedAny = false;

			} else if (subState == 1) {

				if (isKeyHeldLatch(7) || menuWrapped || isKeyHeldLatch(4)) {

					Co.runScreen(Co.gameScreen);
					releaseSlot((byte) 7);
					state = 0;

					for (int i = 0; i < sprites.length; i++) {
						if (sprites[i].isType(2) || sprites[i].spawnType == -1) continue;
						sprites[i].setPosition(sprites[i].originX, sprites[i].originY);
						sprites[i].setMoveDirection(sprites[i].turnDir);
					}

					syncCameraToPlayer();
					showGrid = false;
					Co.stopSound();

					for (menuIndex = 0; menuIndex < Co.messages.length; menuIndex++) {
						loadMenuEntry();
						Co.messages[menuIndex][6] = cursorCellX;
						Co.messages[menuIndex][7] = cursorCellY;
					}

					scrollOffsetY = 0;
					targetSet = false;
					menuIndex = 0;
					startTime = now;
					return;
				} else {

					scrolling = true;
					targetSet = false;
					targetIsLight = false;
					loadMenuEntry();
					updateAllSprites();
					moveCamera((cursorCellX / 8) * 176, (cursorCellY / 8) * 176);
					flushCamera();
					scrollOffsetX = ((cursorCellY % 8) < 3 ? 0 : ((cursorCellY % 8) < 5 ? 66 : ((cursorCellY % 8) == 4 ? 88 : 110)));
					scrollOffsetY = (8 - scrollOffsetX - 0);

					if (targetIsLight) {
						scrollOffsetX -= 30;
						scrollOffsetY += 30;
					}

					if (targetSet) {
						cursorCellX = sprites[targetIndex].localX - 10;
						cursorCellY = sprites[targetIndex].localY - 40;
					}

					if (advanceMenu()) loadMenuEntry();
				}
			}
			break;

		case 8: // Level text

			if (occupySlot(8, (byte) 7, 250000L, (byte) 0)) {
				listIndex = 0;
				Co.text = Co.getStringAt(levelIndex == 2 ? loadingIds[levelIndex + 1] : loadingIds[levelIndex]);
				Co.setWrappedText(Co.text, GameScreen.mapTextLines, GameScreen.mapTextWidth);

				if (Co.textScrolling) Co.advanceText(listIndex);

				pressedAny = false;
				clearKeys();
			} else if (!handleScroll()) {
				if (slotHolds((byte) 8, (byte) 0) || pressedAny) {

					if (levelIndex >= 0 && levelIndex < 2) {
						startLevel(levelIndex, stageIndex);
						Co.runScreen(Co.gameScreen);
						releaseSlot((byte) 8);
					} else if (levelIndex >= 2) {
						showHint = false;
						if (levelIndex == 2) {
							state = -1;
							Co.textChars = null;
							Co.saveRecord(0, 0, true);
							collectIfLowMemory();
							GameScreen.running = false;
							Co.returnToMenu();
							return;
						}
					}

					if (pressedAny) releaseSlot((byte) 8);
				}
			}
			break;

		case 9: // Shows the revealed place

			if (occupySlot(9, (byte) 0, 2000L, (byte) 0)) {
				moveCamera((Co.revealX / 8) * 176, (Co.revealY / 8) * 176);
				flushCamera();
			} else {
				if (slotHolds((byte) 9, (byte) 0)) {
					releaseSlot((byte) 9);
					state = 0;
					moveCamera(activeUnit.baseX, activeUnit.baseY);
					moved = true;
					flushCamera();
				}
			}

			clearKeys();

			if (checkDeaths()) {
				updateActiveUnit();
				releaseSlot((byte) 9);
				occupySlot(15, (byte) 6, 1000L, (byte) 0);
				return;
			}
			updateActiveUnit();
			break;
		}

		// Reset pause if machine state is not gameplay
		if (state != 0 && state != 2) if (scopeActive) scopeActive = false;
	}

	private boolean advanceMenu() {
		boolean result = false;
		if (isKeyHeldLatch(3)) {
			menuIndex--;

			if (menuIndex < 0) menuIndex = Co.messages.length - 1;

			result = true;
		} else if (isKeyHeldLatch(2)) {
			menuIndex++;

			if (menuIndex > Co.messages.length - 1) menuIndex = 0;

			result = true;
		} else if (isKeyHeldLatch(6)) {
			menuIndex++;
			if (menuIndex > Co.messages.length - 1) {
				menuIndex--;
				menuWrapped = true;
			}

		}
		return result;
	}

	private void loadMenuEntry() {
		switch (Co.messages[menuIndex][0]) {
		case 0: {
			cursorCellX = Co.messages[menuIndex][3];
			cursorCellY = Co.messages[menuIndex][4];
			return;
		}
		case 1: {
			int index = findAiIndex(Co.messages[menuIndex][1]);
			cursorCellX = Co.triggers[index][1];
			cursorCellY = Co.triggers[index][2];
			return;
		}
		case 2: {
			int index = Co.messages[menuIndex][1];
			cursorCellX = Co.hotspots[index][1];
			cursorCellY = Co.hotspots[index][2];
			return;
		}
		case 3: {
			targetIsLight = false;
			targetSet = true;
			targetIndex = findUnit(Co.messages[menuIndex][1], Co.messages[menuIndex][2]);

			cursorCellX = (sprites[targetIndex].localX + sprites[targetIndex].baseX) / 22;
			cursorCellY = (sprites[targetIndex].localY + sprites[targetIndex].baseY) / 22;

			if (!sprites[targetIndex].isType(2)) {
				cursorCellY--;
			} else
				targetIsLight = true;

			sprites[targetIndex].setAction(5, 200L);
			return;
		}
		case 4:
		case 5:
			cursorCellX = 0;
			cursorCellY = 6;
			scrolling = false;
			if (Co.messages[menuIndex][0] == 4) {
				pendingBonus = true;
				return;
			}
			pendingBonusReady = true;
			break;
		}
	}

	private boolean handleScroll() {
		boolean result = false;
		if (isKeyHeldLatch(0)) {
			pressedAny = false;
			result = true;
			listIndex--;
			if (listIndex < 0) listIndex = 0;

			Co.advanceText(listIndex);
		} else if (isKeyHeldLatch(1)) {
			pressedAny = false;
			listIndex++;
			if (listIndex + Co.textLines > Co.textLength) listIndex--;

			Co.advanceText(listIndex);
		}
		return result;
	}

	private static int findAiIndex(int index) {
		int i = 0;
		int length = Co.triggers.length;
		while (i < length) {
			if (Co.triggers[i][5] == index) return i;
			i++;
		}
		return -1;
	}

	// Redraws the map when the view has moved.
	private static void flushCamera() {
		if (moved) {
			Co.renderMap();
			moved = false;
		}
	}

	private static void syncCameraToPlayer() {
		scrollTo(activeUnit.baseX, activeUnit.baseY);
	}

	private static void moveCamera(int newX, int newY) {
		scrollTo(newX, newY);
	}

	// Switches control to the next unit.
	private static void cycleUnit() {
		if (state != 0 || unitsBusy || waiting || GameScreen.paused) return;

		int unitCount = units.length;

		if (++unitIndex > unitCount - 1) unitIndex = 0;

		activeUnit = units[unitIndex];

		if (activeUnit.scopeRaised) {
			activeUnit.scopeRaised = false;
			activeUnit.scopePage = 0;
		}

		scrollTo(activeUnit.baseX, activeUnit.baseY);
		cycleStart = now;
		tipShown = true;
	}

	public static void toggleMenu() {
		if (state != 0) return;

		GameScreen.paused = !GameScreen.paused;

		GameScreen.setPaused(GameScreen.paused);

		menuCursor = 0;

		if (keyHeld[7]) {
			showObjectives = false;

		} else if (keyHeld[6])
			showObjectives = true;

		releaseKey(7);
		releaseKey(6);
	}

	private static boolean isKeyHeldLatch(int keyCode) {
		if (keyHeld[keyCode]) {
			releaseKey(keyCode);
			return true;
		}
		return false;
	}

	public final void handleKeys() {
		pressedAny = false;
		while (Co.DIGITS.hasData) {

			char keyCode = Co.DIGITS.nextChar();

			switch (Co.DIGITS.currentKey) {

			case 1: // key released
				switch (keyCode) {
				case '\u0002':
					keyCode = 4;
					break;

				case '\u0005':
				case '2':
					keyCode = 0;
					break;

				case '\u0006':
				case '8':
					keyCode = 1;
					break;

				case '\u0003':
				case '4':
					releaseKey(3);
					sprinting = true;
					continue;

				case '\u0004':
				case '6':
					releaseKey(2);
					sprinting = true;
					continue;

				case '\u0001':
					keyCode = 7;
					break;

				case '\u0000':
					keyCode = 6;
					break;

				case '7':
					releaseKey(5);
					sprinting = true;
					continue;

				default:
					continue;
				}

				releaseKey(keyCode);
				break;

			case 0: // key pressed
				pressedAny = true;
				switch (keyCode) {
				case '\u0002':
				case '5':
					keyHeld[4] = true;
					break;

				case '\u0005':
				case '2':
					keyHeld[0] = true;
					break;

				case '\u0006':
				case '8':
					keyHeld[1] = true;
					break;

				case '\u0003':
				case '4':
					keyHeld[3] = true;
					lastKeyPress = now;
					sprinting = false;
					break;

				case '\u0004':
				case '6':
					keyHeld[2] = true;
					lastKeyPress = now;
					sprinting = false;
					break;

				case '\u0001':
					keyHeld[7] = true;
					toggleMenu();
					break;

				case '\u0000':
					keyHeld[6] = true;
					toggleMenu();
					break;

				case '9':
					cycleUnit();
					break;

				case '3':
					if (menuOpen) {
						showGrid = !showGrid;
						pauseRequested = true;
					}
					break;

				case '1':
					if (levelIndex >= 2) {
						Co.textChars = null;
						collectIfLowMemory();
						GameScreen.running = false;
						Co.returnToMenu();
						menuOpen = false;
						return;
					}

					if (!menuOpen || GameScreen.paused) break;

					restarting = true;
					occupySlot(15, (byte) 1, 400L, (byte) 0);
					break;

				case '7':
					keyHeld[5] = true;
					break;
				}

				if (GameScreen.paused && !showObjectives) {

					if (keyHeld[1] || keyHeld[2]) {
						menuCursor++;
						clearKeys();
					}

					if (keyHeld[0] || keyHeld[3]) {
						menuCursor--;
						clearKeys();
					}

					if (menuCursor > 3)
						menuCursor = 0;
					else if (menuCursor < 0) menuCursor = 3;

					if (keyHeld[4]) {
						switch (menuCursor) {
						case 0:
							toggleMenu();
							break;

						case 1: // restart
							toggleMenu();
							Co.runScreen(Co.gameScreen);
							startLevel(levelIndex, stageIndex);
							Co.runScreen(Co.gameScreen);
							clearSlots();
							scrollOffsetY = 0;
							break;

						case 2: // sound on/off
							SoundManager.getInstance().toggleEnabled();
							break;

						case 3: // quit
							GameScreen.running = false;
							Co.returnToMenu();
							break;
						}

						clearKeys();
					}
				}
				break;
			}
		}
	}

	// Returns true if point (x, y) lies inside the rectangle defined by (rx, ry, rw, rh).
	private static boolean isInBounds(int x, int y, int rx, int ry, int rw, int rh) {
		if (x < rx) return false;
		if (x > rx + rw) return false;
		if (y < ry) return false;
		if (y > ry + rh) return false;
		return true;
	}

}
