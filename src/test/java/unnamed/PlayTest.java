package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldator.commandos.Co;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Stage 0_0 played through the engine with the keys GameEngine.handleKeys reads.
 */
public class PlayTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private GameEngine engine;

    @Before
    public void setUp() {
        engine = Game.play(Game.newGame());
    }

    @Test
    public void walkingToTheNextPageMovesTheView() {
        Player2 unit = Game.unit(engine, 10, 6, 6);
        Game.hold(engine, -4, 150);
        assertTrue(unit.screenX > 176);
        assertEquals(176, Co.viewX);
    }

    @Test
    public void theLadderIsClimbedUpAndDown() {
        Player2 unit = Game.unit(engine, 12, 6, 6);
        Game.hold(engine, -1, 20);
        int y = unit.screenY;
        assertTrue(unit.exploded && y < 140);
        Game.hold(engine, -2, 20);
        assertTrue(unit.screenY > y);
        Game.press(-1);
        for (int i = 0; i < 300 && unit.exploded; i++) {
            Game.tick(engine, 1);
        }
        Game.release(-1);
        assertEquals(4 * 22 + 20, unit.screenY);
    }

    @Test
    public void theSwitchOpensTheGateAndShowsIt() {
        Game.unit(engine, 12, 2, 4);
        Game.hold(engine, -1, 5);
        assertEquals(9, GameEngine.state);
        assertEquals(1, Co.messages[1][5]);
        assertEquals(102, Co.getTileResolved(14, 5));
        Game.tick(engine, 120);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void thePassagesTakeTheUnitToTheirOtherEnd() {
        Player2 unit = Game.unit(engine, 12, 1, 6);
        Game.hold(engine, -1, 5);
        Game.tick(engine, 60);
        assertEquals(4 * 22 + 20, unit.screenY);
        Game.unit(engine, 12, 4, 4);
        Game.hold(engine, -1, 5);
        Game.tick(engine, 20);
        assertEquals(12, unit.screenX / 22);
        assertEquals(6, unit.screenY / 22);
    }

    @Test
    public void onlyTheSpyPicksTheDoor() {
        Player2 unit = Game.unit(engine, 10, 10, 6);
        Game.hold(engine, -4, 30);
        Game.tick(engine, 40);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 200);
        assertEquals(95, Co.getTileResolved(11, 5));
        unit = Game.unit(engine, 11, 10, 6);
        Game.hold(engine, -4, 30);
        Game.tick(engine, 40);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 10);
        assertEquals(28, unit.state);
        Game.tick(engine, 160);
        assertEquals(96, Co.getTileResolved(11, 5));
    }

    /** The first live guard of a type, moved to stand at a cell on its patrol. */
    private static Enemy guard(int type, int col) {
        for (int i = 0; i < GameEngine.sprites.length; i++) {
            Enemy enemy = GameEngine.sprites[i];
            if (enemy.spawnType != -1 && enemy.isType(type)) {
                enemy.setPosition(col * 22 + 11, 6 * 22 + 20);
                return enemy;
            }
        }
        throw new AssertionError("no guard of type " + type);
    }

    @Test
    public void theExplosiveBlowsTheBarricade() {
        Game.unit(engine, 10, 8, 6);
        Game.hold(engine, -1, 3);
        assertTrue(GameEngine.placing);
        Game.tick(engine, 40);
        Game.unit(engine, 10, 5, 6);
        Game.hold(engine, -1, 3);
        assertTrue(GameEngine.placed);
        assertEquals(9, GameEngine.state);
        assertEquals(0, Co.getTileResolved(9, 5));
    }

    @Test
    public void theGreenBeretStrikesTheGuardInFront() {
        Game.unit(engine, 10, 18, 6);
        Enemy soldier = guard(0, 19);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 20);
        assertTrue(soldier.killed || soldier.remaining <= 0);
    }

    @Test
    public void theSpyKnocksOutAGuardAndTakesItsUniform() {
        Enemy soldier = guard(0, 19);
        Player2 spy = Game.unit(engine, 11, 19, 6);
        spy.setPosition(soldier.screenX - 6, soldier.screenY);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 20);
        assertTrue(soldier.killed);
        spy.setPosition(soldier.screenX, soldier.screenY);
        Game.tick(engine, 60);
        assertTrue(GameEngine.timerRunning);
        assertTrue(GameEngine.countdown > 0);
    }

    @Test
    public void theSniperRaisesTheScopeAndShoots() {
        Player2 sniper = Game.unit(engine, 12, 15, 6);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 60);
        assertTrue(sniper.toggled);
        int x = GameEngine.cursorX;
        Game.hold(engine, -4, 20);
        assertTrue(GameEngine.cursorX > x);
        Game.hold(engine, -5, 2);
        assertEquals(1, GameEngine.dropsLeft);
        Game.hold(engine, '7', 2);
        assertFalse(sniper.toggled);
    }
}
