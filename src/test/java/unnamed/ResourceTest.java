/*
 * Checks the resource packs and the rules the screens depend on. Each test reads the shared static
 * state of Co, Game, StringUtil, Trig and ResourceCache's single instance, and most tests call
 * Game.start or Game.newGame before reading it. The tests cover every file name the game loads,
 * mirroring of sprite frames, tile records, the text table, stored text records, font wrapping and
 * trig signs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldator.commandos.Co;

import org.junit.Test;

/**
 * The resource packs read through ResourceCache and Co's loaders, and the text, font and trig
 * rules the screens rest on.
 */
public class ResourceTest {

    /**
     * Names checked by the first test along with Co's tile and backdrop names; matching is by
     * exact name, so the case of each extension matters.
     */
    private static final String[] NAMES = {"logo.png", "lz.png", "background.png", "titulo.png", "goldStar.png",
        "goldStar.gmapper", "missionBook.png", "missionBook.gmapper", "game_display.png", "gameDisplay.gmapper",
        "gbAll.png", "gbR.ckj", "sniperAll.png", "sniperAll.ckj", "spyAll.png", "spyAll.ckj", "gSoldierAll.png",
        "gSoldierAll.ckj", "gOficial.png", "gOficialAll.ckj", "gDogAll.png", "gDogAll.ckj", "civilAll.png",
        "civilAll.ckj", "mira3A.png", "explosion1.png", "eExplosion.ckj", "moon.png", "briefingPuz.png",
        "briefingpuzzle.ckj", "paper-tile.png", "missionObjetivesIcon.png", "mision_objetives.gmapper", "clip.png",
        "game-icons.png", "gameIcons.ckj", "map.png", "foco2.png", "goldfont.png", "goldfont.gmapper",
        "Mensajes.dat", "tileset.bin", "gun.mid", "explosion.mid", "alarm.mid", "gun_sniper.mid", "Victoria.MID",
        "Derrota.MID", "menuTheme.mid"};

    @Test
    public void everyResourceAndStageTheGameLoadsIsInThePacks() {
        for (int i = 0; i < NAMES.length; i++) {
            assertNotNull(NAMES[i], ResourceCache.getInstance().getBytes(NAMES[i]));
        }
        String[] names = Co.TILE_IMAGE_NAMES;
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], ResourceCache.getInstance().getBytes(names[i]));
        }
        // Each level has one backdrop, and each of its stages has one map and one gmapper file.
        for (int level = 0; level < Co.stageCounts.length; level++) {
            assertNotNull(ResourceCache.getInstance().getBytes(Co.BACK_IMAGE_NAMES[level]));
            for (int stage = 0; stage < Co.stageCounts[level]; stage++) {
                // Names are built from level and stage, so level 1, stage 2 gives m_1_2.BIN and
                // E_1_2.gmapper.
                assertNotNull(ResourceCache.getInstance().getBytes("m_" + level + "_" + stage + ".BIN"));
                assertNotNull(ResourceCache.getInstance().getBytes("E_" + level + "_" + stage + ".gmapper"));
            }
        }
        // An absent name reads as null, which shows the non-null checks above are not trivially
        // true.
        assertNull(ResourceCache.getInstance().getBytes("missing.png"));
    }

    @Test
    public void everyUnitSequenceCanBeMirroredAndBack() {
        Game.start();
        Animation[][] sets = {Co.gbSprites, Co.sniperSprites, Co.spySprites, Co.soldierSprites, Co.officialSprites,
            Co.dogSprites, Co.civilSprites};
        for (int i = 0; i < sets.length; i++) {
            for (int j = 0; j < sets[i].length; j++) {
                Animation sprite = sets[i][j];
                // Only the first frame source is compared after the two shifts below.
                int first = sprite.frameSources[0];
                Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
                // A second shift with the same sheet width must undo the first.
                Co.shiftSpriteCoords(sprite.frameSources, sprite.frameInfo, sprite.sheet.getWidth());
                assertEquals(first, sprite.frameSources[0]);
            }
        }
    }

    @Test
    public void theTilesetGivesEveryTileOfTheStagesARecord() {
        Game.newGame();
        for (int x = 0; x < Co.mapHeight; x++) {
            for (int y = 0; y < Co.mapWidth; y++) {
                short tile = Co.mapTiles[x][y];
                // A tile of -1 has no record; any other tile's first attribute must not be 85.
                assertTrue(tile == -1 || Co.tileAttrs[tile][0] != 85);
            }
        }
        // The tile at row 0, column 6 must be one that isTileInList accepts.
        assertTrue(Co.isTileInList(Co.mapTiles[0][6]));
    }

    @Test
    public void theTextTableHoldsEveryStringTheCodeIndexes() {
        Game.start();
        for (int i = 0; i <= 110; i++) {
            assertNotNull(Co.getStringAt(i));
        }
        // Nine separators give ten fields.
        assertEquals(10, StringUtil.split("0^1^2^3^4^5^6^7^8^9", '^').length);
        // Two adjacent separators keep an empty field between them.
        assertEquals("", StringUtil.split("a^^b", '^')[1]);
    }

    @Test
    public void textRecordsLastAndAMissingOneReadsAsNone() {
        Game.start();
        assertNull(StringUtil.read("NeverStored"));
        StringUtil.store("Kept", "1#2");
        // The second store under the same name replaces the first.
        StringUtil.store("Kept", "3#4");
        assertEquals("3#4", StringUtil.read("Kept"));
    }

    @Test
    public void theFontWrapsAtSpacesAndLineFeeds() {
        Game.start();
        char[] text = "ONE TWO\nTHREE".toCharArray();
        short[][] lines = Co.font.wrap(text, 1000);
        assertEquals(2, lines.length);
        // Each row of the result is a start index and an end index, so the length is end minus
        // start.
        assertEquals("ONE TWO", new String(text, lines[0][0], lines[0][1] - lines[0][0]));
        // At width 30, the first line breaks at the space.
        lines = Co.font.wrap(text, 30);
        assertEquals("ONE", new String(text, lines[0][0], lines[0][1] - lines[0][0]));
        assertEquals("TWO", new String(text, lines[1][0], lines[1][1] - lines[1][0]));
        // A run with no spaces still breaks, giving four lines.
        assertEquals(4, Co.font.wrap("ABCDEFGH".toCharArray(), 12).length);
    }

    @Test
    public void trigTurnsClockwiseFromTwelveAndUpIsNegative() {
        // drawClock: x from cosValue, y from sinValue of seconds * 6 - 90
        assertEquals(0, Trig.cosValue(-90));
        // Values are scaled so that 1024 is one; the sine at -90 is -1024, so up is negative y.
        assertEquals(-1024, Trig.sinValue(-90));
        assertEquals(1024, Trig.cosValue(0));
        // drawParticles: angles from 180 to 360 move the debris up the screen
        assertTrue(Trig.sinValue(270) < 0 && Trig.sinValue(200) < 0);
        // Worked values: (0, 10) gives 0, (10, 0) gives 90, and (-10, -10) gives 225.
        assertEquals(0, Trig.angleOf(0, 10));
        assertEquals(90, Trig.angleOf(10, 0));
        assertEquals(225, Trig.angleOf(-10, -10));
    }
}
