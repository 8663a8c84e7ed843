/*
 * Acts as the MIDlet entry point and the shared hub for loading resources, levels and text and for
 * drawing the tile map. The constructor makes the display current and starts a thread whose run
 * loop acts on the static gameState: logo and preload, menu, loading plus game start, about,
 * instructions and exit. Level loading fills static tables that the renderer and the query helpers
 * read later: tile attributes, map layers, passages, hotspots, triggers and messages. loadMap
 * fixes the order: moon, backdrop, base layer, optional overlay layer, tileset, then the level
 * file. Saved progress and the sound setting go through StringUtil read and store under fixed
 * keys.
 */
package com.veldator.commandos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Animation;
import unnamed.Bitmap;
import unnamed.BitmapFont;
import unnamed.FontTable;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.MenuScreen;
import unnamed.ResourceCache;
import unnamed.ScreenManager;
import unnamed.SoundManager;
import unnamed.StringUtil;
import unnamed.TextInput;
import unnamed.TitleScreen;

/**
 * One instance is both the MIDlet and the Runnable for its own thread. Most state is held in
 * static fields, which the loaders, the tile renderer and the text scroller below all share.
 */
public class Co extends MIDlet implements Runnable {
	public static boolean musicOn = true;
	/**
	 * Pairs of {tile, substitute}. mapTileVariant swaps the first value for the second while
	 * lights are off, so 194 is drawn as 222.
	 */
	public static final int[][] tileOffsets = { {194, 222}, {195, 212}, {201, 228}, {202, 220} };
	/**
	 * Holds seven slots, with -1 marking an unloaded sound. Slot 0 is the menu theme and slots 1
	 * to 6 are filled by loadSoundIds.
	 */
	public static int[] soundIds = new int[7];
	public static char[] textChars;
	public static String text;
	/**
	 * Output of font.wrap. Its length becomes textLength, the wrapped line count used by the
	 * scroller.
	 */
	public static short[][] wrappedLines;
	public static final String[] COUNTRY_NAMES = { "FRANCE", "NORWAY", "RUSSIA" };
	public static int[][] zoneRects = { {40, 86}, {105, 30}, {160, 90}, {140, 70} };
	/**
	 * Indexed by the tile group from decodeTile. This is the same index used by backgroundImages
	 * and backgroundLoaded.
	 */
	public static final String[] TILE_IMAGE_NAMES = { "Noruega_Tile.png", "Rusia_Tile.png", "Francia_Tile.png", "Interior_Tile.png", "Bunker_Tile.png",
			"Exteriores_Tile.png", "Bunker_Tile_Ex.png" };
	/**
	 * Indexed by level in loadBackground.
	 */
	public static final String[] BACK_IMAGE_NAMES = { "Francia_Back.png", "Noruega_Back.png", "Rusia_Back.png" };
	/**
	 * Exclusive upper tile bound for each group, scanned in order. Tile 100 is below 0x85, so it
	 * falls in group 2 as index 100 - 0x5b = 9.
	 */
	public static final int[] tileBounds = { 0x31, 0x5b, 0x85, 0xbd, 0xe7, 0xf3, 0x103 };
	/**
	 * loadBackground reads only the odd entries, at (level << 1) + 1.
	 */
	public static final int[] backgroundColors = { -5387269, -14730204, -9009777, -13946054, -1970179, -7354381 };
	public static final int[] stageCounts = { 0x06, 0x05, 0x05 };
	/**
	 * run() handles the values 1, 2, 4, 6, 7 and 9. The value 100 ends the loop.
	 */
	public static int gameState = 0x01;
	/**
	 * Passed to MenuScreen. In run() the value 0 means a full startGame, while 0x16 and 0x17 are
	 * set by showInstructions and showAbout.
	 */
	public static int screenState = 0x00;
	public static int loadingProgress;
	public Thread gameThread;
	public Display display;
	public static Bitmap screenBuffer;
	public static Bitmap[] tileImages;
	public static Bitmap displayImage;
	public static Bitmap moonImage;
	public static Bitmap briefingPuzzleImage;
	public static Bitmap paperTileImage;
	public static Bitmap missionIconImage;
	public static Bitmap clipImage;
	public static Bitmap missionBookImage;
	public static Bitmap focusImage;
	public static Bitmap gameIconsImage;
	public static Bitmap mapImage;
	public static Bitmap mira3Image;
	public static Bitmap explosionImage;
	public static Bitmap goldStarImage;
	public static Bitmap gbAllImage;
	public static Bitmap sniperAllImage;
	public static Bitmap spyAllImage;
	public static Bitmap soldierAllImage;
	public static Bitmap officialImage;
	public static Bitmap dogAllImage;
	public static Bitmap civilAllImage;
	public static Animation explosionSprite;
	public static Animation goldStarSprite;
	public static Animation gameDisplaySprite;
	public static Animation briefingSprite;
	public static Animation missionIconSprite;
	public static Animation gameIconsSprite;
	public static Animation missionBookSprite;
	public static byte[] spriteData;
	/**
	 * Each sprite array is sized to the number of records loadSpriteSheets reads for that sheet.
	 */
	public static Animation[] gbSprites = new Animation[0xc];
	public static Animation[] sniperSprites = new Animation[0xc];
	public static Animation[] spySprites = new Animation[0xc];
	public static Animation[] soldierSprites = new Animation[0x06];
	public static Animation[] officialSprites = new Animation[0x04];
	public static Animation[] dogSprites = new Animation[0x05];
	public static Animation[] civilSprites = new Animation[0x03];
	public static Graphics screenGraphics;
	/**
	 * Fifteen 22x22 bitmaps that drawTiles fills in order at night. spriteCount is the next free
	 * slot.
	 */
	public static Bitmap[] smallBuffers;
	public static Bitmap currentBackImage;
	public boolean titleLoaded;
	public boolean gameDisplayLoaded;
	public boolean logoShown;
	public boolean logoFinished = false;
	public static MenuScreen currentScreen;
	public boolean flag;
	public static Bitmap backgroundImage;
	public static Bitmap titleImage;
	public Bitmap logoImage;
	public Bitmap lzImage;
	public GameEngine gameLogic;
	public static GameScreen gameScreen;
	public static String infoText;
	public static TextInput DIGITS = new TextInput("0^1^2^3^4^5^6^7^8^9");
	public static short[][] mapTiles;
	public static short[][] overlayTiles;
	/**
	 * Column 0 marks that a tile group is used by the layer just read. Column 1 marks that its
	 * image is currently loaded in backgroundImages.
	 */
	public static boolean[][] backgroundLoaded = new boolean[0x07][0x02];
	public static Bitmap[] backgroundImages = new Bitmap[0x07];
	/**
	 * Columns per tile: 0 is the type, 1 the layer value, 2 the extra attribute, and 3 to 5 are
	 * flags that hold 1 when set and -1 otherwise. Rows 260 and 261 are written at draw time.
	 */
	public static byte[][] tileAttrs = new byte[265][0x06];
	/**
	 * Holds the frame tile per tile id, stored as the file value minus one. resolveTile replaces a
	 * map cell with this value.
	 */
	public static short[] tileFrames = new short[0x109];
	/**
	 * Ids of tiles whose flag bit 0 was set in tileset.bin. Unused slots hold -1.
	 */
	public static short[] tileList = new short[65];
	/**
	 * Rows of [tile, column, row, buffer index]. A -1 in column 0 marks a free row.
	 */
	public static short[][] spawnList = new short[20][0x04];
	/**
	 * Rows of [row index, x, y], stored in pairs. The partner array maps each row to the other row
	 * of its pair.
	 */
	public static byte[][] passageA;
	/**
	 * Rows of [index, x, y], with coordinates already divided by 22 into cell units.
	 */
	public static byte[][] hotspots;
	public static byte[] passageAPartners;
	public static byte[][] passageB;
	public static byte[] passageBPartners;
	/**
	 * Rows of [subKind, x, y, active] filled from kind-0 level events.
	 */
	public static byte[][] actionList = new byte[20][0x04];
	/**
	 * Rows of [kind, x, y, hotspot index, on/off state, event serial].
	 */
	public static int[][] triggers;
	/**
	 * Rows of [code, arg1, arg2, x, y], followed by three zeroed columns.
	 */
	public static int[][] messages;
	/**
	 * Scroll offset in pixels. drawTiles divides it by 22 to get the first visible cell.
	 */
	public static int viewX;
	public static int viewY;
	public boolean buffersReady;
	public static int textPos;
	public static int textLength;
	public static int textScroll;
	public static int textWindow;
	public static int textLines;
	public static int miraWidth;
	public static int miraHeight;
	public static boolean hasOverlay;
	public static int skyColor;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static int moonX;
	public static int moonY;
	public static int scrollX;
	public static int moonDriftX;
	public static int tileGroup;
	public static int tileIndex;
	public static BitmapFont font;
	public static boolean tilesetLoaded;
	public static boolean continueChosen;
	public int savedLevel;
	public static int savedStage;
	public static String recordText;
	public static boolean hotspotFound;
	public static boolean revealed;
	public static int revealX;
	public static int revealY;
	public static boolean dayStage;
	public static boolean drawPass;
	/**
	 * Rows of [x, y, colour choice, size] filled randomly in loadGameDisplay and drawn by
	 * drawNightSky.
	 */
	public static int[][] stars = new int[30][4];
	public static short spriteCount;
	public static boolean spritesLoaded;
	public static boolean textActive;
	public static boolean textDone;
	public static boolean textScrolling;
	public static boolean newGameChosen;
	public static boolean lowMemory;
	public boolean messagesLoaded;
	public long logoStartTime;
	public static int fontSize;
	public static boolean splashFirst = true;
	public static boolean splashDone;
	public static long splashStartTime;

	/**
	 * initDisplay must run first so the canvas is current and the buffers exist before the thread
	 * enters run().
	 */
	public Co() {
		initDisplay();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Every slot is reset to -1 first. If a load throws partway, the slots not yet reached,
	 * including the menu theme loaded last, keep -1.
	 */
	public static void loadSoundIds() {
		for (int i = 0; i < soundIds.length; i++) {
			soundIds[i] = -1;
		}
		try {
			soundIds[0x01] = SoundManager.getInstance().load("gun.mid");
			soundIds[0x02] = SoundManager.getInstance().load("explosion.mid");
			soundIds[0x03] = SoundManager.getInstance().load("alarm.mid");
			soundIds[0x04] = SoundManager.getInstance().load("gun_sniper.mid");
			soundIds[0x05] = SoundManager.getInstance().load("Victoria.MID");
			soundIds[0x06] = SoundManager.getInstance().load("Derrota.MID");
			soundIds[0x00] = SoundManager.getInstance().load("menuTheme.mid");
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * soundIndex is the id that SoundManager returned, not a slot of soundIds.
	 */
	public static void playSound(int soundIndex, boolean loop) {
		SoundManager.getInstance().play(soundIndex, loop, false);
	}

	public static void stopSound() {
		SoundManager.getInstance().stopAll();
	}

	/**
	 * Resets the menu screen id to 0 and loads the title assets before the menu starts.
	 */
	public final void startGame() {
		screenState = 0;
		loadTitle();
		startMenu();
	}

	/**
	 * For each index, replaces the low byte of coordsA[i] with shift minus its bytes 0 and 2, and
	 * byte 1 of coordsB[i] with the negation of its signed byte 1. With shift 22, byte 0 of 5 and
	 * byte 2 of 10, the low byte becomes 7. Both arrays must be at least as long as coordsA.
	 */
	public static void shiftSpriteCoords(int[] coordsA, int[] coordsB, int shift) {
		int length = coordsA.length;
		for (int i = 0; i < length; i++) {
			int lowA = shift - Animation.byteAt(coordsA[i], 0) - Animation.byteAt(coordsA[i], 2);
			coordsA[i] = coordsA[i] & ~0xFF | lowA & 0xFF;
			int highB = Animation.signedByteAt(coordsB[i], 1) * -1 + 0;
			coordsB[i] = coordsB[i] & ~0xFF00 | (highB & 0xFF) << 8;
		}
	}

	public static void drawNightSky() {
		int y;
		// Gives the top-left of an 80-pixel box around the moon, clamped at 0. A moonX of 30
		// therefore places the moon centre at 40.
		if ((y = moonY - 40) < 0) {
			y = 0;
		}
		int x;
		if ((x = moonX - 40) < 0) {
			x = 0;
		}
		setClipFull(screenGraphics);
		if (!GameEngine.isDaytime()) {
			// A star whose column 2 is neither 0 nor 1 keeps whatever colour was set last, which
			// is this one or the previous star's.
			screenGraphics.setColor(-70403);
			setClipFull(screenGraphics);
			for (int i = 0; i < stars.length; i++) {
				Graphics g;
				int color;
				if (stars[i][2] == 0) {
					g = screenGraphics;
					color = -66561;
					g.setColor(color);
				} else if (stars[i][2] == 1) {
					g = screenGraphics;
					color = -8961;
					g.setColor(color);
				}
				// Under MIDP drawRect covers size + 1 pixels per side, so a size of 0 still marks
				// one pixel.
				screenGraphics.drawRect(stars[i][0], stars[i][1], stars[i][3], stars[i][3]);
			}
			// The moon is centred on the clamped position.
			int markX = x + 40 - moonImage.getWidth() / 2;
			int markY = y + 40 - moonImage.getHeight() / 2;
			// The anchor 20 is Graphics.TOP | LEFT.
			screenGraphics.drawImage(moonImage.image, markX, markY, 20);
		}
	}

	public final void initDisplay() {
		display = Display.getDisplay(this);
		// The title screen is installed before the display switches to the shared canvas.
		ScreenManager.setScreen(new TitleScreen());
		display.setCurrent(ScreenManager.canvas);
		gameDisplayLoaded = false;
		titleLoaded = false;
		logoShown = false;
		spritesLoaded = false;
		buffersReady = false;
		continueChosen = false;
		// Also creates the screen buffer. The flags above are reset before it runs.
		initSmallBuffers();
		lowMemory = false;
	}

	public static void createScreenBuffer() {
		// 176x176 is the fixed area that clearScreen and drawScene paint.
		screenBuffer = Bitmap.createBlank(176, 176);
		screenGraphics = screenBuffer.getGraphics();
	}

	public final void initSmallBuffers() {
		// buffersReady makes repeated calls do nothing.
		if (!buffersReady) {
			createScreenBuffer();
			smallBuffers = new Bitmap[15];
			for (int i = 0; i < smallBuffers.length; i++) {
				smallBuffers[i] = Bitmap.createSized(22, 22, 0xff000000);
			}
			buffersReady = true;
		}
	}

	public static void loadSpriteSheets() {
		// The flag is set before loading starts, so a failure partway is not retried.
		if (!spritesLoaded) {
			spritesLoaded = true;
			gbAllImage = ResourceCache.getInstance().getImageData("gbAll.png");
			sniperAllImage = ResourceCache.getInstance().getImageData("sniperAll.png");
			spyAllImage = ResourceCache.getInstance().getImageData("spyAll.png");
			// A .ckj file holds consecutive animation records. Each record starts with a frame
			// count byte followed by 6 bytes per frame, so the next record begins at offset +
			// count * 6 + 1. A count of 4 moves the offset by 25.
			byte[] data = ResourceCache.getInstance().getBytes("gbR.ckj");
			int offset = 0;
			for (int i = 0; i < 12; i++) {
				Animation sprite = new Animation(gbAllImage, data, offset, 120, 0);
				offset += data[offset] * 6 + 1;
				gbSprites[i] = sprite;
			}
			gbSprites[2].looping = false;
			gbSprites[2].setDelay(200);
			gbSprites[4].loadSequence1();
			gbSprites[4].setDelay(130);
			gbSprites[4].looping = false;
			gbSprites[3].setDelay(300);
			gbSprites[6].looping = false;
			gbSprites[6].setDelay(150);
			gbSprites[5].looping = false;
			gbSprites[5].loadSequence2();
			// When setDelay is called more than once on the same sprite, the last call wins, so
			// gbSprites[6] ends at 200 and sniperSprites[1] at 180.
			gbSprites[8].setDelay(300);
			gbSprites[6].setDelay(200);
			gbSprites[7].setDelay(200);
			gbSprites[9].looping = false;
			gbSprites[9].setDelay(200);
			byte[] data1 = ResourceCache.getInstance().getBytes("sniperAll.ckj");
			int offset1 = 0;
			for (int i1 = 0; i1 < 12; i1++) {
				Animation sprite = new Animation(sniperAllImage, data1, offset1, 120, 0);
				offset1 += data1[offset1] * 6 + 1;
				sniperSprites[i1] = sprite;
			}
			sniperSprites[2].looping = false;
			sniperSprites[3].setDelay(800);
			sniperSprites[5].loadSequence2();
			sniperSprites[5].setDelay(200);
			sniperSprites[5].looping = false;
			sniperSprites[4].looping = false;
			sniperSprites[4].setDelay(130);
			sniperSprites[10].loadSequence3();
			sniperSprites[10].setDelay(150);
			sniperSprites[10].looping = false;
			sniperSprites[8].setDelay(200);
			sniperSprites[6].setDelay(200);
			sniperSprites[7].setDelay(200);
			sniperSprites[9].looping = false;
			sniperSprites[1].setDelay(150);
			sniperSprites[0].setDelay(150);
			sniperSprites[1].loadSequence10();
			sniperSprites[1].setDelay(120);
			sniperSprites[1].setDelay(180);
			byte[] data2 = ResourceCache.getInstance().getBytes("spyAll.ckj");
			int offset2 = 0;
			for (int i2 = 0; i2 < 12; i2++) {
				Animation sprite = new Animation(spyAllImage, data2, offset2, 120, 0);
				offset2 += data2[offset2] * 6 + 1;
				spySprites[i2] = sprite;
			}
			spySprites[2].looping = false;
			spySprites[3].setDelay(300);
			spySprites[5].loadSequence2();
			spySprites[5].setDelay(100);
			spySprites[5].looping = false;
			spySprites[11].setDelay(200);
			spySprites[8].setDelay(200);
			spySprites[4].loadSequence1();
			spySprites[4].looping = false;
			spySprites[4].setDelay(100);
			spySprites[6].setDelay(200);
			spySprites[7].setDelay(200);
			spySprites[9].looping = false;
			spySprites[1].loadSequence5();
			spySprites[1].setDelay(160);
			spySprites[0].setDelay(140);
			// The enemy and civilian sheets that follow use the same record layout with fewer
			// records. The officer, dog and civilian sheets use a base delay of 100 instead of
			// 120.
			soldierAllImage = ResourceCache.getInstance().getImageData("gSoldierAll.png");
			byte[] data3 = ResourceCache.getInstance().getBytes("gSoldierAll.ckj");
			int offset3 = 0;
			for (int i3 = 0; i3 < 6; i3++) {
				Animation sprite = new Animation(soldierAllImage, data3, offset3, 120, 0);
				offset3 += data3[offset3] * 6 + 1;
				soldierSprites[i3] = sprite;
			}
			soldierSprites[5].loadSequence7();
			soldierSprites[3].setDelay(200);
			soldierSprites[3].looping = false;
			soldierSprites[1].setDelay(700);
			soldierSprites[0].loadSequence8();
			soldierSprites[0].setDelay(200);
			soldierSprites[2].loadSequence6();
			soldierSprites[2].setDelay(200);
			officialImage = ResourceCache.getInstance().getImageData("gOficial.png");
			byte[] data4 = ResourceCache.getInstance().getBytes("gOficialAll.ckj");
			int offset4 = 0;
			for (int i4 = 0; i4 < 4; i4++) {
				Animation sprite = new Animation(officialImage, data4, offset4, 100, 0);
				offset4 += data4[offset4] * 6 + 1;
				officialSprites[i4] = sprite;
			}
			officialSprites[3].setDelay(300);
			officialSprites[3].looping = false;
			officialSprites[2].setDelay(400);
			officialSprites[1].setDelay(700);
			officialSprites[0].loadSequence9();
			officialSprites[0].setDelay(180);
			dogAllImage = ResourceCache.getInstance().getImageData("gDogAll.png");
			byte[] data5 = ResourceCache.getInstance().getBytes("gDogAll.ckj");
			int offset5 = 0;
			for (int i5 = 0; i5 < 5; i5++) {
				Animation sprite = new Animation(dogAllImage, data5, offset5, 100, 0);
				offset5 += data5[offset5] * 6 + 1;
				dogSprites[i5] = sprite;
			}
			dogSprites[1].setDelay(250);
			dogSprites[0].setDelay(150);
			dogSprites[2].setDelay(300);
			dogSprites[4].setDelay(700);
			dogSprites[3].setDelay(200);
			dogSprites[3].looping = false;
			civilAllImage = ResourceCache.getInstance().getImageData("civilAll.png");
			byte[] data6 = ResourceCache.getInstance().getBytes("civilAll.ckj");
			int offset6 = 0;
			for (int i6 = 0; i6 < 3; i6++) {
				Animation sprite = new Animation(civilAllImage, data6, offset6, 100, 0);
				offset6 += data6[offset6] * 6 + 1;
				civilSprites[i6] = sprite;
			}
			civilSprites[2].setDelay(200);
			civilSprites[0].loadSequence11();
			civilSprites[0].setDelay(200);
			civilSprites[1].setDelay(200);
			civilSprites[2].looping = false;
			civilSprites[1].looping = false;
		}
	}

	/**
	 * The scope image size is cached in miraWidth and miraHeight for other code to read.
	 */
	public static void loadUiImages() {
		mira3Image = ResourceCache.getInstance().getImageData("mira3A.png");
		miraWidth = mira3Image.getWidth();
		miraHeight = mira3Image.getHeight();
		explosionImage = ResourceCache.getInstance().getImageData("explosion1.png");
		moonImage = ResourceCache.getInstance().getImageData("moon.png");
		briefingPuzzleImage = ResourceCache.getInstance().getImageData("briefingPuz.png");
		paperTileImage = ResourceCache.getInstance().getImageData("paper-tile.png");
		missionIconImage = ResourceCache.getInstance().getImageData("missionObjetivesIcon.png");
		clipImage = ResourceCache.getInstance().getImageData("clip.png");
		gameIconsImage = ResourceCache.getInstance().getImageData("game-icons.png");
		mapImage = ResourceCache.getInstance().getImageData("map.png");
		focusImage = ResourceCache.getInstance().getImageData("foco2.png");
	}

	/**
	 * Needs the images from loadUiImages first. spriteData is reused, so only the last file read
	 * stays referenced.
	 */
	public static void loadSpriteData() {
		spriteData = ResourceCache.getInstance().getBytes("eExplosion.ckj");
		explosionSprite = new Animation(explosionImage, spriteData, 0, 15, 0);
		spriteData = ResourceCache.getInstance().getBytes("briefingpuzzle.ckj");
		briefingSprite = new Animation(briefingPuzzleImage, spriteData, 0, 100, 1);
		spriteData = ResourceCache.getInstance().getBytes("mision_objetives.gmapper");
		missionIconSprite = new Animation(missionIconImage, spriteData, 0, 100, 1);
		spriteData = ResourceCache.getInstance().getBytes("gameIcons.ckj");
		gameIconsSprite = new Animation(gameIconsImage, spriteData, 0, 100, 0);
	}

	/**
	 * Zeroes the first three columns of every row. Every row needs at least three entries, and in
	 * actionList column 3 is left untouched.
	 */
	public static void clearTileFlags(byte[][] table) {
		int length = table.length;
		for (int i = 0; i < length; i++) {
			table[i][0] = 0;
			table[i][1] = 0;
			table[i][2] = 0;
		}
	}

	/**
	 * Returns column 2 only for tiles with flag 5 set or for tile 153. Every other tile gives 0.
	 */
	public static int getTileFlag(int tile) {
		byte value = 0;
		if (tileAttrs[tile][5] != -1 || tile == 153) {
			value = tileAttrs[tile][2];
		}
		return value;
	}

	/**
	 * Parses E_<level>_<stage>.gmapper. The fields are read in this order: a day flag, a count,
	 * three start points, the tile-layer counts and entries, spawns, actions, the passage B
	 * pairs, the passage A pairs, hotspots, and finally typed events. Everything is
	 * sequential, so the order of the reads must match the file exactly. Any read error shows the
	 * game screen with progress 300.
	 */
	public static void loadLevelFile(int levelIndex, int stageIndex) {
		// Level 1, stage 2 opens E_1_2.gmapper.
		String fileName = "E_" + levelIndex + "_" + stageIndex + ".gmapper";
		ByteArrayInputStream stream = new ByteArrayInputStream(ResourceCache.getInstance().getBytes(fileName));
		DataInputStream stream1;
		// Both names refer to the same stream, so reads through either one advance the same
		// position.
		DataInputStream stream2 = stream1 = new DataInputStream(stream);
		try {
			int flagByte = stream2.readUnsignedByte();
			dayStage = true;
			if (flagByte == 0) {
				dayStage = false;
			}
			int firstCount = stream1.readUnsignedByte();
			short[][] points = new short[3][2];
			for (int i = 0; i < 3; i++) {
				points[i][0] = (short) (stream1.readShort() * 100000 / 100000);
				points[i][1] = (short) (stream1.readShort() * 100000 / 100000);
			}
			GameEngine.loadLevel(points);
			int secondCount;
			// The second count is the total for two layers. With a first count of 3 and a total of
			// 10, three entries are read as type 0 and seven as type 4. With a first count of 0,
			// all ten are read as type 0.
			int remaining = (secondCount = stream1.readUnsignedByte()) - firstCount;
			if (firstCount > 0) {
				secondCount = firstCount;
			}
			readTileLayer(secondCount, stream1, (byte) 0);
			if (firstCount > 0) {
				readTileLayer(remaining, stream1, (byte) 4);
			}
			readTileLayer(stream1.readUnsignedByte(), stream1, (byte) 1);
			int spawnCount;
			if ((spawnCount = stream1.readUnsignedByte()) > 0) {
				// Each spawn is a kind byte, two cell bytes scaled by 22, and two shorts. Columns
				// 1 and 2 then become short 3 minus and plus those offsets, so cells 2 and 3
				// around 100 give 56 and 166.
				short[][] spawns = new short[spawnCount][6];
				for (int i4 = 0; i4 < spawnCount; i4++) {
					spawns[i4][0] = (short) stream1.readUnsignedByte();
					spawns[i4][1] = (short) (stream1.readUnsignedByte() * 22 * 100000 / 100000);
					spawns[i4][2] = (short) (stream1.readUnsignedByte() * 22 * 100000 / 100000);
					spawns[i4][3] = (short) (stream1.readShort() * 100000 / 100000);
					spawns[i4][4] = (short) (stream1.readShort() * 100000 / 100000);
					spawns[i4][5] = 2;
					spawns[i4][1] = (short) (spawns[i4][3] - spawns[i4][1]);
					spawns[i4][2] = (short) (spawns[i4][3] + spawns[i4][2]);
				}
				GameEngine.spawnSprites(spawns);
			}
			int actionCount;
			// These are tile-layer entries of type 3 handed to spawnEnemies, not rows of
			// actionList.
			if ((actionCount = stream1.readUnsignedByte()) > 0) {
				readTileLayer(actionCount, stream1, (byte) 3);
			}
			int passageBCount;
			if ((passageBCount = stream1.readUnsignedByte()) > 0) {
				// The count is in pairs, so 3 pairs give 6 rows and 6 partner slots.
				passageB = new byte[passageBCount << 1][3];
				passageBPartners = new byte[passageBCount << 1];
				clearTileFlags(passageB);
				readTileTable(stream1, passageB, passageBPartners, passageBCount, true);
			}
			int passageACount;
			if ((passageACount = stream1.readUnsignedByte()) > 0) {
				passageA = new byte[passageACount << 1][3];
				passageAPartners = new byte[passageACount << 1];
				clearTileFlags(passageA);
				readTileTable(stream1, passageA, passageAPartners, passageACount, false);
			}
			int hotspotCount;
			if ((hotspotCount = stream1.readUnsignedByte()) > 0) {
				hotspots = new byte[hotspotCount][3];
				clearTileFlags(hotspots);
				for (int i4 = 0; i4 < hotspotCount; i4++) {
					hotspots[i4][0] = (byte) i4;
					// Converts pixels to cells by integer division, and the result is then cast to
					// byte.
					hotspots[i4][1] = (byte) (stream1.readShort() / 22);
					hotspots[i4][2] = (byte) (stream1.readShort() / 22);
				}
			}
			// actionList is reused across stages. Only columns 0 to 2 are cleared, and column 3 is
			// written by kind-0 events.
			clearTileFlags(actionList);
			int actionIndex = 0;
			int eventCount;
			// Both scratch tables are sized to the full event count because an event's kind is
			// known only once it is read. They are trimmed after the loop.
			int[][] eventsB = new int[eventCount = stream1.readUnsignedByte()][6];
			int triggerIndex = 0;
			int[][] eventsA = new int[eventCount][8];
			int messageIndex = 0;
			int eventSerial = 0;
			for (int e = 0; e < eventCount; e++) {
				// Each event is 8 bytes: kind, subKind, arg1, arg2, then x and y shorts divided
				// into cells.
				int kind = stream1.readUnsignedByte();
				int subKind = stream1.readUnsignedByte();
				int arg1 = stream1.readUnsignedByte();
				int arg2 = stream1.readUnsignedByte();
				short px = (short) (stream1.readShort() / 22);
				short py = (short) (stream1.readShort() / 22);
				switch (kind) {
					case 0:
						actionList[actionIndex][0] = (byte) subKind;
						actionList[actionIndex][1] = (byte) px;
						actionList[actionIndex][2] = (byte) py;
						actionList[actionIndex][3] = 1;
						actionIndex++;
						break;
					case 1:
					case 2:
						// For kind 2, subKind 0 becomes code 4 and subKind 1 becomes code 5, and
						// getMessageText builds its composed texts from these codes. Any other
						// subKind passes through unchanged.
						if (kind == 2) {
							int code;
							if (subKind == 0) {
								code = 4;
								subKind = code;
							} else if (subKind == 1) {
								code = 5;
								subKind = code;
							}
						}
						eventsA[messageIndex][0] = subKind;
						eventsA[messageIndex][1] = arg1;
						eventsA[messageIndex][2] = arg2;
						eventsA[messageIndex][3] = px;
						eventsA[messageIndex][4] = py;
						messageIndex++;
						break;
					case 3:
						eventsB[triggerIndex][0] = subKind;
						eventsB[triggerIndex][1] = px;
						eventsB[triggerIndex][2] = py;
						eventsB[triggerIndex][3] = arg1;
						// The serial is the event's position among all events, including kinds
						// that are ignored.
						eventsB[triggerIndex][5] = eventSerial;
						triggerIndex++;
						break;
				}
				eventSerial++;
			}
			if (messageIndex > 0) {
				messages = new int[messageIndex][8];
				for (int i8 = 0; i8 < messageIndex; i8++) {
					// The message rows are the same arrays as the scratch rows, with the state
					// columns reset to 0.
					messages[i8] = eventsA[i8];
					messages[i8][5] = 0;
					messages[i8][6] = 0;
					messages[i8][7] = 0;
				}
			}
			if (triggerIndex > 0) {
				triggers = new int[triggerIndex][6];
				for (int i9 = 0; i9 < triggerIndex; i9++) {
					triggers[i9] = eventsB[i9];
					// Column 4 is the on/off state that triggerSwitch toggles, and every trigger
					// starts off.
					triggers[i9][4] = 0;
				}
			}
		} catch (Exception e) {
			runLoadStep(300, gameScreen);
		}
	}

	/**
	 * Reads count pairs of 4 bytes each, two cells per pair, into consecutive rows. The partner
	 * array links rows 0 and 1, 2 and 3, and so on. slot and row both start at 0 and step by 2, so
	 * both branches write the same pairs. A read error stops filling, and the remaining rows keep
	 * their cleared values.
	 */
	public static void readTileTable(DataInputStream stream, byte[][] table, byte[] indexes, int count, boolean first) {
		int slot = 0;
		try {
			int row = 0;
			while (row < count << 1) {
				int rowA = row;
				int firstX = stream.readUnsignedByte();
				int firstY = stream.readUnsignedByte();
				table[rowA][0] = (byte) rowA;
				table[rowA][1] = (byte) firstX;
				table[rowA][2] = (byte) firstY;
				int secondX = stream.readUnsignedByte();
				int secondY = stream.readUnsignedByte();
				table[rowA + 1][0] = (byte) (rowA + 1);
				table[rowA + 1][1] = (byte) secondX;
				table[rowA + 1][2] = (byte) secondY;
				byte[] target;
				int idxA;
				int idxB;
				if (first) {
					indexes[rowA] = (byte) (rowA + 1);
					target = indexes;
					idxA = rowA + 1;
					idxB = rowA;
				} else {
					indexes[slot] = (byte) (slot + 1);
					target = indexes;
					idxA = slot + 1;
					idxB = slot;
				}
				target[idxA] = (byte) idxB;
				slot += 2;
				row = rowA + 2;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Multiplies by 100000 and divides back using int arithmetic, then casts the result to short.
	 */
	public static short scale(short value) {
		return (short) (value * 100000 / 100000);
	}

	/**
	 * Each entry is one unsigned byte followed by four shorts, with the type stored in column 5. A
	 * count of 0 reads nothing and makes no engine call.
	 */
	public static void readTileLayer(int count, DataInputStream stream, byte type) {
		if (count != 0) {
			short[][] entries = new short[count][6];
			try {
				for (int i = 0; i < count; i++) {
					entries[i][0] = (short) stream.readUnsignedByte();
					for (int j = 1; j < 5; j++) {
						entries[i][j] = scale(stream.readShort());
					}
					entries[i][5] = type;
				}
				if (type == 3) {
					// copies[i] shares its row with entries[i], so the type column is the same
					// storage. spawnEnemies sees 0 during the first call and 3 during the second.
					short[][] copies = new short[count][6];
					for (int i = 0; i < count; i++) {
						copies[i] = entries[i];
						copies[i][5] = 0;
					}
					GameEngine.spawnEnemies(copies);
					for (int i = 0; i < count; i++) {
						entries[i][5] = 3;
					}
					GameEngine.spawnEnemies(entries);
					return;
				}
				GameEngine.spawnEnemies(entries);
			} catch (Exception e) {
			}
		}
	}

	public static void loadBackground(int index) {
		// Discards only the previous level's backdrop before loading this one.
		if (index > 0) {
			ResourceCache.getInstance().discard(BACK_IMAGE_NAMES[index - 1]);
		}
		currentBackImage = ResourceCache.getInstance().getImageData(BACK_IMAGE_NAMES[index]);
		// Level 1 uses backgroundColors[3].
		skyColor = backgroundColors[(index << 1) + 1];
	}

	public static void loadMap(int levelIndex, int stageIndex) {
		ByteArrayInputStream stream = null;
		mapWidth = 0;
		mapHeight = 0;
		// The order matters: layers must be read before the tileset and the level file, which use
		// the map sizes and arrays.
		GameEngine.placeMoon();
		loadBackground(levelIndex);
		String mapName = "m_" + levelIndex + "_" + stageIndex + ".BIN";
		try {
			stream = openResource(mapName);
			DataInputStream stream1;
			// The header holds width then height, and the array is allocated as [height][width].
			mapWidth = (stream1 = new DataInputStream(stream)).readShort();
			mapHeight = stream1.readShort();
			mapTiles = null;
			mapTiles = new short[mapHeight][mapWidth];
			readMapLayer(mapTiles, stream1, false, true);
		} catch (Exception e) {
			// On failure the base layer stays unread, and the thread pauses for ten seconds before
			// continuing.
			System.out.println("no carga loadMapInfoAndImageResources capa1  " + e.getMessage());
			try {
				Thread.sleep(10000L);
			} catch (InterruptedException ignored) {
			}
		}
		hasOverlay = false;
		String overlayName = "m2_" + levelIndex + "_" + stageIndex + ".BIN";
		// The overlay counts as present only when opening its resource does not throw.
		try {
			stream = openResource(overlayName);
			hasOverlay = true;
		} catch (Exception e) {
			hasOverlay = false;
		}
		if (hasOverlay) {
			DataInputStream stream1;
			DataInputStream stream2 = stream1 = new DataInputStream(stream);
			try {
				// The overlay header overwrites mapWidth and mapHeight.
				mapWidth = stream2.readShort();
				mapHeight = stream1.readShort();
			} catch (Exception e) {
			}
			overlayTiles = null;
			overlayTiles = new short[mapHeight][mapWidth];
			// Passing overlay as true makes updateBackgrounds force mode, which loads the
			// overlay's groups without discarding the groups the base layer loaded.
			readMapLayer(overlayTiles, stream1, true, true);
		}
		loadTileset();
		loadLevelFile(levelIndex, stageIndex);
	}

	public static ByteArrayInputStream openResource(String name) {
		return new ByteArrayInputStream(ResourceCache.getInstance().getBytes(name));
	}

	public static void loadTileset() {
		// Runs once, and the flag is set before reading, so a failed read is not retried.
		if (!tilesetLoaded) {
			tilesetLoaded = true;
			int count = 0;
			try {
				ByteArrayInputStream stream = openResource("tileset.bin");
				DataInputStream stream1 = new DataInputStream(stream);
				for (int i = 0; i < tileAttrs.length; i++) {
					tileAttrs[i][0] = 85;
					tileAttrs[i][2] = 0;
					tileAttrs[i][1] = 0;
					tileAttrs[i][3] = -1;
					tileAttrs[i][4] = -1;
					tileAttrs[i][5] = -1;
					tileFrames[i] = -1;
				}
				for (int i = 0; i < tileList.length; i++) {
					tileList[i] = -1;
				}
				// Each record is 9 bytes: id short, type, flags, frame short, then two attribute
				// bytes. Ids above 244 are lowered by 2 and then made zero-based, so 250 maps to
				// 247 and 1 maps to 0.
				for (int i = 0; i < 265; i++) {
					int tileId;
					if ((tileId = stream1.readShort()) > 244) {
						tileId -= 2;
					}
					int typeByte = stream1.read();
					int flagsByte = stream1.read();
					short frameValue = stream1.readShort();
					// DataInputStream.read returns -1 at the end of the stream instead of
					// throwing, while readShort throws.
					int attrB = stream1.read() * 100000 / 100000;
					int attrC = stream1.read() * 100000 / 100000;
					// Flag bits 3, 2 and 1 set columns 3, 4 and 5 to 1. Bit 0 adds the tile to
					// tileList.
					int bitA = flagsByte >> 3 & 1;
					int bitB = flagsByte >> 2 & 1;
					int bitC = flagsByte >> 1 & 1;
					int bitD = flagsByte & 1;
					tileId--;
					tileAttrs[tileId][0] = (byte) typeByte;
					tileAttrs[tileId][2] = (byte) attrB;
					tileAttrs[tileId][1] = (byte) attrC;
					if (bitA != 0) {
						tileAttrs[tileId][3] = 1;
					}
					if (bitB != 0) {
						tileAttrs[tileId][4] = 1;
					}
					if (bitC != 0) {
						tileAttrs[tileId][5] = 1;
					}
					if (bitD != 0) {
						tileList[count] = (short) tileId;
						count++;
					}
					tileFrames[tileId] = (short) (frameValue - 1);
				}
			} catch (Exception e) {
				// On any read error, a fixed set of attributes and tileList entries is applied on
				// top of the defaults and whatever records were already read.
				tileAttrs[148][0] = 7;
				tileAttrs[148][1] = 21;
				tileList[count] = 148;
				count++;
				tileAttrs[166][0] = 9;
				tileAttrs[173][0] = 9;
				tileAttrs[173][1] = 21;
				tileAttrs[165][0] = 22;
				tileAttrs[172][0] = 22;
				tileAttrs[172][1] = 21;
				tileAttrs[131][0] = 7;
				tileAttrs[131][1] = 21;
				tileList[count] = 222;
				count++;
				tileList[count] = 179;
				tileAttrs[179][1] = 0;
				count++;
				tileList[count] = 131;
			}
		}
	}

	/**
	 * Finds the trigger placed at (x, y) and toggles its on/off state in column 4, then reveals
	 * the hotspot it refers to. Trigger kind 3 switches the lights instead. If no trigger matches,
	 * triggerIndex stays 0 and trigger 0 is acted on anyway, so callers should only pass positions
	 * that hold a trigger. The overlay cell is then set to the switch tile's frame, which requires
	 * an overlay to be present.
	 */
	public static int triggerSwitch(int x, int y) {
		int triggerIndex = 0;
		int sourceIndex = 0;
		boolean turnedOn = false;
		short frame = 0;
		int length = triggers.length;
		// The tile is resolved before the toggle, and both branches take their frame from it.
		short tile = getTileResolved(x, y);
		int i = 0;
		while (i < length) {
			if (triggers[i][1] != x || triggers[i][2] != y) {
				i++;
				continue;
			}
			triggerIndex = i;
			sourceIndex = triggers[i][3];
			if (triggers[i][4] == 0) {
				triggers[i][4] = 1;
				turnedOn = true;
				frame = tileFrames[tile];
			} else {
				triggers[i][4] = 0;
				frame = tileFrames[tile];
			}
			break;
		}
		// Kinds other than 0, 1 and 3 only update the overlay cell and redraw.
		if (triggers[triggerIndex][0] != 1) {
			if (triggers[triggerIndex][0] == 3) {
				GameEngine.lightsOff = !GameEngine.lightsOff;
			} else if (triggers[triggerIndex][0] == 0) {
				// The hotspot row is offset by 1 before the reveal.
				revealTile(hotspots[sourceIndex][1], hotspots[sourceIndex][2] + 1, turnedOn, true);
			}
		} else {
			revealTile(hotspots[sourceIndex][1], hotspots[sourceIndex][2] + 1, turnedOn, true);
		}
		overlayTiles[x][y] = frame;
		renderMap();
		return triggerIndex;
	}

	/**
	 * Replaces the cell with its tileFrames entry. Calling it again steps on to the new tile's
	 * frame.
	 */
	public static void resolveTile(int x, int y) {
		mapTiles[x][y] = tileFrames[mapTiles[x][y]];
	}

	/**
	 * revealed is cleared on every call and set only when markReveal is true. Both branches
	 * resolve the cell and the cell above it, and the cell two above only when hasTile finds
	 * attribute 27 there. Only the on branch notifies the engine.
	 */
	public static void revealTile(int x, int y, boolean on, boolean markReveal) {
		revealed = false;
		if (markReveal) {
			revealed = true;
			revealX = x;
			revealY = y;
		}
		if (on) {
			resolveTile(x, y);
			resolveTile(x, y - 1);
			if (hasTile(x, y - 2)) {
				resolveTile(x, y - 2);
			}
			GameEngine.selectMapEntry(x, y);
		} else {
			resolveTile(x, y);
			resolveTile(x, y - 1);
			if (hasTile(x, y - 2)) {
				resolveTile(x, y - 2);
			}
		}
		renderMap();
	}

	/**
	 * True only when y lies between 0 and mapWidth inclusive and the cell holds exactly the
	 * expected tile.
	 */
	public static boolean checkMapTile(int x, int y, int expected) {
		boolean result = false;
		boolean found;
		if (y >= 0 && y <= mapWidth) {
			if (mapTiles[x][y] != expected) {
				return result;
			}
			found = true;
		} else {
			found = false;
		}
		result = found;
		return result;
	}

	/**
	 * Returns true when there are no hotspots or none sits at (x, y). A hotspot there allows
	 * passage only if no kind 1 or 2 trigger refers to it and tileKind is 11.
	 */
	public static boolean canPass(int x, int y, int tileKind) {
		boolean result = false;
		hotspotFound = false;
		int hotspotIndex = 0;
		int foundIndex = 0;
		if (hotspots == null) {
			return true;
		}
		for (int i = 0; i < hotspots.length; i++) {
			if (hotspots[i][1] == x && hotspots[i][2] == y) {
				hotspotFound = true;
				foundIndex = i;
				break;
			}
		}
		if (hotspotFound && triggers != null) {
			for (int i = 0; i < triggers.length; i++) {
				if ((triggers[i][0] == 1 || triggers[i][0] == 2) && triggers[i][3] == foundIndex) {
					hotspotIndex = 1;
				}
			}
		}
		if (!hotspotFound || hotspotIndex == 0 && tileKind == 11) {
			result = true;
		}
		return result;
	}

	/**
	 * Resolves the cell and the cell above it, plus the cell two above only when it holds tile
	 * 135, then redraws.
	 */
	public static void clearTile(int x, int y) {
		resolveTile(x, y);
		resolveTile(x, y - 1);
		if (checkMapTile(x, y - 2, 135)) {
			resolveTile(x, y - 2);
		}
		renderMap();
	}

	public static void resetSpawns() {
		for (int i = 0; i < spawnList.length; i++) {
			spawnList[i][0] = -1;
			spawnList[i][3] = -1;
		}
	}

	/**
	 * Fills the first free row. When extra is negative, column 3 keeps the -1 from resetSpawns. If
	 * the list is full, the call records nothing.
	 */
	public static void addSpawn(short type, int x, int y, int extra) {
		int length = spawnList.length;
		int i = 0;
		while (i < length) {
			if (spawnList[i][0] != -1) {
				i++;
				continue;
			}
			spawnList[i][0] = type;
			spawnList[i][1] = (short) x;
			spawnList[i][2] = (short) y;
			if (extra >= 0) {
				spawnList[i][3] = (short) extra;
				return;
			}
			break;
		}
	}

	/**
	 * The index is a row from findTileIndex, and the result is the row at the other end of its
	 * pair.
	 */
	public static byte getPassageAPartner(int index) {
		return passageAPartners[index];
	}

	public static byte getPassageBPartner(int index) {
		return passageBPartners[index];
	}

	public static byte getPassageAX(int index) {
		return passageA[index][1];
	}

	public static byte getPassageAY(int index) {
		return passageA[index][2];
	}

	public static byte getPassageBX(int index) {
		return passageB[index][1];
	}

	public static byte getPassageBY(int index) {
		return passageB[index][2];
	}

	/**
	 * Layer 1 searches passageB and any other value searches passageA. Returns the last matching
	 * row, or 0 when no row matches.
	 */
	public static int findTileIndex(int x, int y, byte layer) {
		int result = 0;
		byte[][] table;
		int length = (table = layer == 1 ? passageB : passageA).length;
		for (int i = 0; i < length; i++) {
			if (table[i][1] == x && table[i][2] == y) {
				result = i;
			}
		}
		return result;
	}

	/**
	 * Returns the last matching row of actionList, or -1 when no row matches.
	 */
	public static int findHotspot(int x, int y) {
		int result = -1;
		int length = actionList.length;
		for (int i = 0; 0 == 0 && i < length; i++) {
			if (actionList[i][1] == x && actionList[i][2] == y) {
				result = i;
			}
		}
		return result;
	}

	/**
	 * Column 3 set to 1 by kind-0 events means active.
	 */
	public static boolean isHotspotActive(int index) {
		if (actionList[index][3] == 0) {
			return false;
		}
		return true;
	}

	public static String getText(int index) {
		return StringUtil.strings[index + 0];
	}

	/**
	 * Code 4 gives strings 84, arg1 and 85. Codes 5 and above give strings 82, arg1 and 83. Code 3
	 * gives string 28 followed by string arg1 + 29. Any other code gives string arg2 + 17, so an
	 * arg2 of 2 reads string 19.
	 */
	public static String getMessageText(int index) {
		if (messages[index][0] >= 4) {
			if (messages[index][0] == 4) {
				return StringUtil.strings[84] + " " + messages[index][1] + " " + StringUtil.strings[85];
			}
			return StringUtil.strings[82] + " " + messages[index][1] + " " + StringUtil.strings[83];
		}
		if (messages[index][0] != 3) {
			int textIndex = messages[index][2] + 1 + 16;
			return StringUtil.strings[textIndex];
		}
		return StringUtil.strings[28] + StringUtil.strings[messages[index][1] + 29];
	}

	public static String getStringAt(int index) {
		return StringUtil.strings[index];
	}

	/**
	 * Both ends are inclusive and every string is followed by a newline, so 48 to 76 joins 29
	 * strings.
	 */
	public static String joinText(int from, int to) {
		StringBuffer buffer = new StringBuffer();
		for (int i = from; i <= to; i++) {
			buffer.append(StringUtil.strings[i]);
			buffer.append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Scrolling is enabled only when the wrapped line count exceeds lines, which also serves as
	 * the visible window height in lines.
	 */
	public static void setWrappedText(String source, int lines, int wrapWidth) {
		textPos = 0;
		textScrolling = false;
		textLines = lines;
		textChars = source.toCharArray();
		// Needs font, which loadFont sets up in loadTitle.
		wrappedLines = font.wrap(textChars, wrapWidth);
		textLength = wrappedLines.length;
		textScroll = 0;
		textDone = false;
		textActive = false;
		if (textLength > lines) {
			textActive = true;
			textScrolling = true;
		}
		textWindow = textLines;
	}

	/**
	 * Stores the new offset. If it reaches the end, it is clamped to textLength minus the window
	 * and the text is marked done. With 10 lines and a 4-line window, an offset of 7 becomes 6. An
	 * offset of 0 marks the text active again.
	 */
	public static void advanceText(int textScroll) {
		if (textScrolling) {
			Co.textScroll = textScroll;
			textWindow = textLines;
			if (Co.textScroll + textWindow >= textLength) {
				if (textLength - textWindow >= 0) {
					textPos--;
					Co.textScroll = textPos;
					textPos = Co.textScroll = textLength - textWindow;
				}
				textActive = false;
				textDone = true;
			}
			if (Co.textScroll == 0) {
				textDone = false;
				textActive = true;
			}
		}
	}

	public static boolean isTileInList(int tile) {
		boolean result = false;
		int length = tileList.length;
		// Checked before the scan because unused tileList slots hold -1.
		if (tile == -1) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (tileList[i] == tile) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Column 1. Any out-of-range id gives 0 through the caught exception.
	 */
	public static byte getTileLayer(short tile) {
		try {
			return tileAttrs[tile][1];
		} catch (Exception e) {
			return 0;
		}
	}

	public static byte getTileAttr(short tile) {
		return tileAttrs[tile][2];
	}

	/**
	 * unloadAll drops the references and clears the loaded flags without discarding from the
	 * cache. Otherwise a group not needed, when force is false, is released and discarded. A
	 * needed group not yet loaded is fetched. force only stops the release step.
	 */
	public static void updateBackgrounds(boolean force, boolean unloadAll) {
		for (int i = 0; i < backgroundLoaded.length; i++) {
			if (unloadAll) {
				backgroundLoaded[i][1] = false;
				backgroundImages[i] = null;
			} else {
				boolean[] flags;
				int flagIndex;
				boolean flagValue;
				if (!backgroundLoaded[i][0] && !force) {
					if (!backgroundLoaded[i][1]) {
						continue;
					}
					backgroundImages[i] = null;
					ResourceCache.getInstance().discard(TILE_IMAGE_NAMES[i]);
					flags = backgroundLoaded[i];
					flagIndex = 1;
					flagValue = false;
				} else {
					if (backgroundLoaded[i][1] || !backgroundLoaded[i][0]) {
						continue;
					}
					backgroundImages[i] = ResourceCache.getInstance().getImageData(TILE_IMAGE_NAMES[i]);
					flags = backgroundLoaded[i];
					flagIndex = 1;
					flagValue = true;
				}
				flags[flagIndex] = flagValue;
			}
		}
	}

	/**
	 * Reads one byte per cell, column-major: the outer loop runs over the row length and the inner
	 * loop over the row count, storing at layer[y][x]. A byte of 255 becomes -1 (empty). Every
	 * non-empty cell marks its tile group as needed in backgroundLoaded[group][0]. After the loop,
	 * updateBackgrounds loads the images for marked groups and drops the others. Returns 1 on
	 * success. On a read failure it shows the game screen at progress 300 and returns -2.
	 */
	public static int readMapLayer(short[][] layer, DataInputStream stream, boolean overlay, boolean reveal) {
		// Need flags are reset so that only this layer's tiles mark groups.
		for (int i = 0; i < backgroundLoaded.length; i++) {
			backgroundLoaded[i][0] = false;
		}
		try {
			int width = layer[0].length;
			int height = layer.length;
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					short value;
					if ((value = (short) stream.readUnsignedByte()) == 255) {
						value = -1;
					}
					// Fixed tile replacements in the base layer of level 2, stage 1
					if (GameEngine.levelIndex == 2 && GameEngine.stageIndex == 1 && !overlay) {
						if (y == 28 && x == 9) {
							value = 148;
						}
						if (y == 28 && x == 8) {
							value = 141;
						}
						if (y == 25 && x == 15) {
							value = 141;
						}
					}
					layer[y][x] = value;
					if (value >= 0) {
						decodeTile(value);
						// decodeTile reports through the static tileGroup rather than a return
						// value.
						int group = tileGroup;
						backgroundLoaded[group][0] = true;
					}
				}
			}
			if (reveal) {
				updateBackgrounds(overlay, false);
			} else {
				updateBackgrounds(false, false);
			}
			return 1;
		} catch (Exception e) {
			runLoadStep(300, gameScreen);
			return -2;
		}
	}

	public static void clearScreen(boolean clearSpawns) {
		screenBuffer.getGraphics().setColor(-16777216);
		// Paints the full 176x176 buffer in one colour before each redraw.
		screenBuffer.getGraphics().fillRect(0, 0, 176, 176);
		if (clearSpawns) {
			resetSpawns();
		}
	}

	public static void renderMap() {
		// Spawns are cleared here so that drawTiles rebuilds them for the current view.
		clearScreen(true);
		drawScene(screenGraphics);
		// drawTiles uses spriteCount to index the small buffers, so it restarts at 0 on each
		// redraw.
		spriteCount = 0;
		// At night, with the lights on, tiles with attribute 5 set are drawn first (pass 2), then
		// everything else (pass 0). In every other case a single pass draws all tiles.
		if (!GameEngine.isDaytime() && !GameEngine.lightsOff) {
			drawPass = true;
			drawTiles(mapTiles, screenGraphics, (byte) 0, (byte) 2);
			if (hasOverlay) {
				drawTiles(overlayTiles, screenGraphics, (byte) 1, (byte) 2);
			}
			drawTiles(mapTiles, screenGraphics, (byte) 0, (byte) 0);
			if (hasOverlay) {
				drawTiles(overlayTiles, screenGraphics, (byte) 1, (byte) 0);
			}
		} else {
			drawTiles(mapTiles, screenGraphics, (byte) 0, (byte) 1);
			if (hasOverlay) {
				drawTiles(overlayTiles, screenGraphics, (byte) 1, (byte) 1);
			}
			if (GameEngine.lightsOff) {
				return;
			}
		}
	}

	/**
	 * Clamps to the range 0 to 255, so 300 gives 255 and -4 gives 0.
	 */
	public static int clampColor(int value) {
		int result;
		if (value > 255) {
			result = 255;
		} else {
			if (value >= 0) {
				return value;
			}
			result = 0;
		}
		value = result;
		return value;
	}

	public static void drawFade(Graphics graphics, int steps, boolean daytime) {
		try {
			setClipFull(graphics);
			// Draws 5-pixel bands every 5 rows, starting at y = i - 10. In daytime at i = 21, red
			// is 102, green is 205 and blue is 215. Exceptions are swallowed.
			for (int i = 1; i < steps; i += 5) {
				int red;
				int green;
				int blue;
				if (daytime) {
					red = clampColor(60 + (i << 1));
					green = clampColor(210 - (i >> 2));
					blue = 225 - (i >> 1);
				} else {
					red = clampColor(20 + (i >> 1));
					green = clampColor(80 - (i >> 1));
					blue = 150;
				}
				graphics.setColor(red, green, clampColor(blue));
				graphics.fillRect(0, 0 + i - 10, 176, 5);
			}
		} catch (Exception e) {
		}
	}

	public static void drawScene(Graphics graphics) {
		int backHeight = currentBackImage.getHeight();
		setClipFull(graphics);
		// The backdrop's bottom edge sits on y = 120, so its top is 120 - backHeight and the fade
		// covers that height plus 30.
		drawFade(graphics, 120 - backHeight + 20 + 10, GameEngine.isDaytime());
		// A moon below the backdrop's top is drawn first so the backdrop covers it. Above the top
		// it is drawn afterwards. With a top of 60, a moonY of 40 draws first and a moonY of 20
		// draws last. At exact equality the moon is not drawn.
		if (moonY + 25 > 120 - backHeight) {
			drawNightSky();
		}
		graphics.setColor(skyColor);
		// Fills the 56-pixel ground strip under the horizon.
		graphics.fillRect(0, 120, 176, 56);
		graphics.drawImage(currentBackImage.image, 0, 0 + (120 - backHeight), 20);
		if (moonY + 25 < 120 - backHeight) {
			drawNightSky();
		}
	}

	/**
	 * Returns the substitute from tileOffsets, or the tile unchanged when none matches.
	 */
	public static short mapTileVariant(short tile) {
		for (int i = 0; i < tileOffsets.length; i++) {
			if (tile == tileOffsets[i][0]) {
				return (short) tileOffsets[i][1];
			}
		}
		return tile;
	}

	/**
	 * Draws an 8x8 block of 22-pixel cells starting at the cell under viewX/viewY. The pass value
	 * selects which tiles to draw: pass 2 draws only tiles whose attribute 5 is set, pass 0 skips
	 * tiles whose attribute 5 is 1, and pass 1 draws everything. Tiles whose attribute 4 is set
	 * are recorded through addSpawn. At night, with the lights on, the cell is also copied into the
	 * next small buffer; at most 15 buffers exist, and spriteCount indexes them.
	 */
	public static void drawTiles(short[][] tiles, Graphics graphics, byte layer, byte pass) {
		// The first visible cell comes from the pixel scroll, so viewX of 50 starts at column 2.
		int startCol = viewX / 22;
		int startRow;
		for (int row = startRow = viewY / 22; row < startRow + 8; row++) {
			for (int col = startCol; col < startCol + 8; col++) {
				short tile;
				if ((tile = tiles[col][row]) > 0) {
					if (tile < -2) {
						graphics.drawImage(tileImages[tile].image, col * 22 - viewX, col * 22 - viewY, 20);
					} else {
						if (pass == 2) {
							if (tileAttrs[tile][5] == -1) {
								continue;
							}
							if (layer == 0 && drawPass) {
								drawPass = false;
							}
						} else if (pass == 0 && tileAttrs[tile][5] == 1) {
							continue;
						}
						short variant;
						// With lights off, tiles 137 and 144 become 180 before substitution. With
						// lights on, 180 is drawn as 137.
						if (GameEngine.lightsOff) {
							if (tile == 137 || tile == 144) {
								tile = 180;
							}
							variant = mapTileVariant(tile);
							tile = variant;
						} else if (tile == 180) {
							variant = 137;
							tile = variant;
						}
						if (tile == 182) {
							GameEngine.setClick(col, row);
						}
						// A type-1 tile with a type-25 tile on its left is rewritten in the map as
						// 260 (from 140) or 261 (from 147). The attributes of these ids are set
						// and the tile is recorded as a spawn.
						if (tileAttrs[tile][0] == 1 && col > 0 && getTileAttrByIndex(tiles[col - 1][row]) == 25) {
							short extra;
							if (tile == 140) {
								tile = 260;
								tiles[col][row] = 260;
								tileAttrs[260][0] = 30;
								tileAttrs[260][4] = 1;
								extra = 260;
								addSpawn(extra, (byte) col, (byte) row, -1);
							} else if (tile == 147) {
								tile = 261;
								tiles[col][row] = 261;
								tileAttrs[261][0] = 30;
								tileAttrs[261][4] = 1;
								extra = 261;
								addSpawn(extra, (byte) col, (byte) row, -1);
							}
						}
						decodeTile(tile);
						int group = tileGroup;
						int index = tileIndex;
						graphics.setClip(col * 22 - viewX, row * 22 - viewY, 22, 22);
						// Source position in the group sheet, 7 cells wide by default. Tiles 244
						// to 255 use 6 columns and tiles 232 to 242 use 4. Index 10 gives a source
						// of (66, 22).
						int srcX = index % 7 * 22;
						int srcY = index / 7 * 22;
						int divisor;
						if (tile > 243 && tile < 256) {
							srcX = index % 6 * 22;
							divisor = 6;
							srcY = index / divisor * 22;
						} else if (tile >= 232 && tile < 243) {
							srcX = index % 4 * 22;
							divisor = 4;
							srcY = index / divisor * 22;
						}
						// The whole sheet is drawn offset through a 22x22 clip, so only the chosen
						// cell appears.
						int drawX = col * 22 - viewX - srcX;
						int drawY = row * 22 - viewY - srcY;
						graphics.drawImage(backgroundImages[group].image, drawX, drawY, 20);
						setClipFull(graphics);
						if (tileAttrs[tile][4] != -1) {
							if (!GameEngine.isDaytime() && tileAttrs[tile][5] != -1 || !GameEngine.isDaytime() && GameEngine.lightsOff) {
								int sx = srcX;
								int sy = srcY;
								// Copies the cell's image into the next small buffer, and the
								// spawn row records that buffer's index.
								smallBuffers[spriteCount].getGraphics().drawImage(backgroundImages[group].image, -sx, -sy, 20);
								addSpawn(tile, col, row, spriteCount);
								spriteCount++;
							} else {
								addSpawn(tile, col, row, -1);
							}
						}
					}
				}
			}
		}
	}

	public static void decodeTile(short tile) {
		int group = 0;
		int adjusted;
		// Ids 260 and 261 reuse the sheet cells of 140 and 147.
		if (tile == 260) {
			adjusted = 140;
			tile = (short) adjusted;
		} else if (tile == 261) {
			adjusted = 147;
			tile = (short) adjusted;
		}
		for (int i = 0; i < tileBounds.length; i++) {
			if (tile < tileBounds[i]) {
				group = i;
				break;
			}
		}
		tileGroup = group;
		// Tile 100 gives group 2 and index 9.
		tileIndex = tile - (group == 0 ? 0 : tileBounds[group - 1]);
	}

	public static Bitmap getScreenBuffer() {
		return screenBuffer;
	}

	/**
	 * True only when y is between 0 and mapWidth inclusive and the resolved tile has type 27.
	 */
	public static boolean hasTile(int x, int y) {
		boolean result = false;
		boolean found;
		if (y >= 0 && y <= mapWidth) {
			if (27 != getTileAttrByIndex(getTileResolved(x, y))) {
				return result;
			}
			found = true;
		} else {
			found = false;
		}
		result = found;
		return result;
	}

	public static short getTileRaw(int x, int y) {
		// The first index is bounded by mapHeight and the second by mapWidth, matching the
		// [height][width] arrays. Outside the map and on empty cells, the method returns 0.
		if (x >= 0 && y >= 0 && x <= mapHeight - 1 && y <= mapWidth - 1) {
			if (mapTiles[x][y] == -1) {
				return 0;
			}
			return mapTiles[x][y];
		}
		return 0;
	}

	public static short getTileResolved(int x, int y) {
		if (x >= 0 && y >= 0 && x <= mapHeight - 1 && y <= mapWidth - 1) {
			// A non-empty overlay cell takes precedence over the base layer.
			if (hasOverlay) {
				if (overlayTiles[x][y] == -1) {
					if (mapTiles[x][y] == -1) {
						return 0;
					}
					return mapTiles[x][y];
				}
				return overlayTiles[x][y];
			}
			if (mapTiles[x][y] == -1) {
				return 0;
			}
			return mapTiles[x][y];
		}
		return 0;
	}

	public static byte getTileAttrByIndex(int tile) {
		// Negative ids give type 0 instead of indexing the table.
		if (tile < 0) {
			return 0;
		}
		return tileAttrs[tile][0];
	}

	public static byte getTileAt(int x, int y) {
		// Converts pixel coordinates to cells by dividing by 22.
		return getTileAttrByIndex(getTileResolved(x / 22, y / 22));
	}

	public static void setClipFull(Graphics graphics) {
		graphics.setClip(0, 0, FontTable.screenWidth, FontTable.screenHeight);
	}

	public static void drawSplash(Graphics graphics) {
		// The first call records the start time, and splashDone turns true once 2000 ms have
		// passed.
		if (splashFirst) {
			splashStartTime = System.currentTimeMillis();
			splashFirst = false;
			splashDone = false;
		}
		if (System.currentTimeMillis() - splashStartTime > 2000L && !splashDone) {
			splashDone = true;
		}
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, FontTable.screenWidth, FontTable.screenHeight);
		// The backdrop is skipped on screens 22 and 23, the ids that showInstructions and
		// showAbout set.
		if (MenuScreen.screenId != 23 && MenuScreen.screenId != 22) {
			graphics.drawImage(backgroundImage.image, (FontTable.screenWidth - backgroundImage.image.getWidth()) / 2,
					(FontTable.screenHeight - backgroundImage.image.getHeight()) / 2, 20);
		}
		graphics.drawImage(titleImage.image, 0, 4, 20);
	}

	/**
	 * The progress value is stored even when step is null. Otherwise the screen is shown and the
	 * thread pauses for 60 ms so it can repaint.
	 */
	public static void runLoadStep(int progress, ScreenManager step) {
		try {
			loadingProgress = progress;
			if (step == null) {
				return;
			}
			step.show();
			Thread.sleep(60L);
		} catch (Exception e) {
			System.out.println("e" + e.getMessage());
		}
	}

	public static void runGc() {
		// Pauses for 20 ms after requesting collection.
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
		}
	}

	public final void loadGameDisplay() {
		if (!gameDisplayLoaded) {
			// Runs once. Progress advances through 5, 20, 35, 50 and 60 between the steps, because
			// loadSpriteData needs the images from loadUiImages.
			screenState = -1;
			displayImage = ResourceCache.getInstance().getImageData("game_display.png");
			spriteData = ResourceCache.getInstance().getBytes("gameDisplay.gmapper");
			gameDisplaySprite = new Animation(displayImage, spriteData, 0, 100, 1);
			runLoadStep(5, currentScreen);
			loadSpriteSheets();
			runLoadStep(20, currentScreen);
			loadUiImages();
			runLoadStep(35, currentScreen);
			loadSpriteData();
			runLoadStep(50, currentScreen);
			gameDisplayLoaded = true;
			// The loaded flags are cleared so the next map's updateBackgrounds fetches every
			// needed tile sheet.
			for (int i = 0; i < backgroundLoaded.length; i++) {
				backgroundLoaded[i][1] = false;
			}
			loadSoundIds();
			runLoadStep(60, currentScreen);
			for (int i = 0; i < stars.length; i++) {
				stars[i][0] = StringUtil.randomInt(176);
				stars[i][1] = StringUtil.randomInt(80);
				stars[i][2] = StringUtil.randomInt(3);
				stars[i][3] = StringUtil.randomInt(1);
				// Every third star, where i is divisible by 3, gets size 0.
				if (i % 3 == 0) {
					stars[i][3] = 0;
				}
			}
		}
	}

	public final void loadMessages() {
		// The flag keeps the text from being loaded more than once.
		if (!messagesLoaded) {
			StringUtil.loadText("Mensajes.dat");
		}
		messagesLoaded = true;
	}

	public static void loadFont() {
		font = BitmapFont.parse(ResourceCache.getInstance().getBytes("goldfont.gmapper"));
		fontSize = 12;
	}

	public final void loadTitle() {
		if (!titleLoaded) {
			goldStarImage = ResourceCache.getInstance().getImageData("goldStar.png");
			spriteData = ResourceCache.getInstance().getBytes("goldStar.gmapper");
			goldStarSprite = new Animation(goldStarImage, spriteData, 0, 6, 0);
			goldStarSprite.loadSequence4();
			backgroundImage = ResourceCache.getInstance().getImageData("background.png");
			titleImage = ResourceCache.getInstance().getImageData("titulo.png");
			titleImage = ResourceCache.getInstance().getImageData("titulo.png");
			missionBookImage = ResourceCache.getInstance().getImageData("missionBook.png");
			spriteData = ResourceCache.getInstance().getBytes("missionBook.gmapper");
			missionBookSprite = new Animation(missionBookImage, spriteData, 0, 150, 0);
			logoImage = null;
			lzImage = null;
			loadMessages();
			// Only the menu theme is loaded here, and loadSoundIds fills the remaining slots
			// later.
			int i = 0;
			try {
				for (; i < soundIds.length; i++) {
					soundIds[i] = -1;
				}
				soundIds[0] = SoundManager.getInstance().load("menuTheme.mid");
			} catch (Exception e) {
			}
			loadFont();
			titleLoaded = true;
		}
	}

	public final void loadLogo() {
		// Preloading runs on every call, while the logo setup runs only once.
		ResourceCache.getInstance().preload();
		if (!logoShown) {
			logoImage = ResourceCache.getInstance().getImageData("logo.png");
			lzImage = ResourceCache.getInstance().getImageData("lz.png");
			logoShown = true;
			logoFinished = false;
			logoStartTime = System.currentTimeMillis();
			currentScreen = new MenuScreen(this, -2);
			ScreenManager.setScreen(currentScreen);
			currentScreen.show();
			ScreenManager.canvas.serviceRepaints();
		}
	}

	public static void preloadResources() {
		ResourceCache.getInstance().preload();
	}

	public final void startLoading() {
		loadGameDisplay();
	}

	public final boolean loadRecord() {
		// Both values are zeroed first, so any failure leaves them at 0.
		savedLevel = 0;
		savedStage = 0;
		if (!readRecord("CommandosSF2")) {
			return false;
		}
		try {
			// The record has the form level#stage, so 3#2 gives level 3 and stage 2. Without a '#'
			// the substring call throws and the method returns false.
			int separator = recordText.indexOf("#");
			String first = recordText.substring(0, separator);
			String second = recordText.substring(separator + 1, recordText.length());
			savedLevel = Integer.parseInt(first);
			savedStage = Integer.parseInt(second);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean readRecord(String key) {
		recordText = StringUtil.read(key);
		// An absent record is treated like an empty one, which counts as no save.
		if (recordText == null) {
			recordText = "";
		}
		if (recordText.length() == 0) {
			return false;
		}
		return true;
	}

	public void startApp() {
		if (GameScreen.paused) {
			GameScreen.setPaused(false);
		}
	}

	public void pauseApp() {
		// Opens the in-game menu only when the game is not already paused.
		if (!GameScreen.paused) {
			GameEngine.toggleMenu();
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public final void initGameLogic() {
		// The steps must stay in this order: engine, reset, beginGame, then the game screen. Each
		// step reports progress from 85 to 104.
		gameLogic = new GameEngine(this);
		runLoadStep(85, currentScreen);
		gameLogic.reset();
		runLoadStep(90, currentScreen);
		runLoadStep(95, currentScreen);
		gameLogic.beginGame();
		runLoadStep(100, currentScreen);
		gameScreen = new GameScreen(this);
		runLoadStep(101, currentScreen);
		GameScreen.resetTimers();
		runLoadStep(102, currentScreen);
		ScreenManager.setScreen(gameScreen);
		runLoadStep(103, currentScreen);
		gameScreen.run();
		runLoadStep(104, currentScreen);
	}

	public static void runScreen(ScreenManager screen) {
		// ready is true only while the screen shows and repaints.
		GameEngine.ready = true;
		screen.show();
		ScreenManager.canvas.serviceRepaints();
		GameEngine.ready = false;
	}

	public final void startMenu() {
		// The first call creates the menu screen, and later calls reuse it with the new id.
		if (currentScreen == null) {
			currentScreen = new MenuScreen(this, screenState);
		} else {
			currentScreen.setScreen(screenState);
		}
		ScreenManager.setScreen(currentScreen);
		currentScreen.start();
	}

	public final void showAbout() {
		screenState = 0x17;
		infoText = joinText(48, 76);
		infoText = infoText + StringUtil.strings[110];
		// Appends the MIDlet-Version property from the descriptor.
		infoText = infoText + "\nV:" + getAppProperty("MIDlet-Version");
	}

	public static void showInstructions() {
		screenState = 0x16;
		infoText = joinText(40, 47);
	}

	public final void exitApp() {
		try {
			// notifyDestroyed runs even if destroyApp throws.
			destroyApp(false);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	public static void returnToMenu() {
		// State 2 with screen 0 makes run() call startGame. The menu theme plays without looping.
		gameState = 2;
		screenState = 0;
		stopSound();
		playSound(soundIds[0], false);
	}

	public static void enterScreen(int screen) {
		// A non-zero screen in state 2 makes run() call startMenu instead of startGame.
		screenState = screen;
		gameState = 2;
		MenuScreen.frameCount = 0;
		MenuScreen.finished = false;
	}

	public void run() {
		// Cases 2 and 4 continue without changing gameState, so their calls repeat until other
		// code such as enterScreen or returnToMenu changes it. Unlisted states loop back with no
		// action. State 9 ends the loop through 100.
		while (gameState != 100) {
			int next;
			switch (gameState) {
				case 1:
					loadLogo();
					preloadResources();
					next = 2;
					break;
				case 2:
					if (screenState == 0) {
						startGame();
					} else {
						startMenu();
					}
					continue;
				case 4:
					startLoading();
					initGameLogic();
					continue;
				case 6:
					showAbout();
					next = 2;
					break;
				case 7:
					showInstructions();
					next = 2;
					break;
				case 9:
					next = 100;
					break;
				default:
					continue;
			}
			gameState = next;
		}
		exitApp();
	}

	public static void saveRecord(int first, int second, boolean clear) {
		String value = "";
		if (!clear) {
			// An empty value written on clear is read back by readRecord as no save.
			value = first + "#" + second;
		}
		StringUtil.store("CommandosSF2", value);
	}

	public static void saveSoundSetting() {
		// Stores YE when sound is enabled and NO when it is off, under CSound.
		String value = "YE";
		if (!SoundManager.getInstance().enabled) {
			value = "NO";
		}
		StringUtil.store("CSound", value);
	}

}
