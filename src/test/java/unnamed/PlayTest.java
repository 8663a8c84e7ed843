/*
 * Plays stage 0_0 through a fresh GameEngine from setUp, which Game.play has tapped past the
 * opening texts. Each test places a unit with Game.unit, holds or taps key codes, and runs passes
 * of 20 ms of game time before checking the engine's and Co's static fields. Cells are 22 pixels
 * and pages 176, so cell (col, row) puts a unit's x at col * 22 + 11 and its feet at row * 22 +
 * 20. The one Co and its records are shared by every test.
 */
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

    /**
     * The longest tests run several hundred passes, each rendering a frame, and the rule fails a
     * hung test.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private GameEngine engine;

    @Before
    public void setUp() {
        engine = Game.play(Game.newGame());
    }

    @Test
    public void walkingToTheNextPageMovesTheView() {
        // Column 6 puts the unit at x 143 on the first page.
        Player2 unit = Game.unit(engine, 10, 6, 6);
        Game.hold(engine, -4, 150);
        assertTrue(unit.screenX > 176);
        // The unit is past x 176 and the view sits at the second page's left edge, 176.
        assertEquals(176, Co.viewX);
    }

    @Test
    public void theLadderIsClimbedUpAndDown() {
        Player2 unit = Game.unit(engine, 12, 6, 6);
        Game.hold(engine, -1, 150);
        // The foot line of row 4 is 4 * 22 + 20 = 108, two rows above the start at 152.
        assertEquals(4 * 22 + 20, unit.screenY);
        assertEquals(1, unit.state);
        Game.hold(engine, -2, 150);
        assertEquals(6 * 22 + 20, unit.screenY);
    }

    @Test
    public void theSwitchOpensTheGateAndShowsIt() {
        Game.unit(engine, 12, 2, 4);
        Game.hold(engine, -1, 5);
        assertEquals(9, GameEngine.state);
        assertEquals(1, Co.messages[1][5]);
        // Pressing -1 at the switch changes the gate's tile at (14, 5) to 102 while the engine is
        // in state 9.
        assertEquals(102, Co.getTileResolved(14, 5));
        // 120 passes are 2.4 seconds of game time, enough for state 9 to end and play to resume in
        // state 0.
        Game.tick(engine, 120);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void thePassagesTakeTheUnitToTheirOtherEnd() {
        Player2 unit = Game.unit(engine, 12, 1, 6);
        Game.hold(engine, -1, 5);
        Game.tick(engine, 60);
        assertEquals(4 * 22 + 20, unit.screenY);
        // Type 12 is already active, so this returns the same unit and the variable still refers
        // to it.
        Game.unit(engine, 12, 4, 4);
        Game.hold(engine, -1, 5);
        Game.tick(engine, 20);
        // Integer division by 22 gives the cell: x in 264 to 285 is column 12, y 152 is row 6.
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
        // Tile 95 is left as it was after the green beret's try.
        assertEquals(95, Co.getTileResolved(11, 5));
        unit = Game.unit(engine, 11, 10, 6);
        Game.hold(engine, -4, 30);
        Game.tick(engine, 40);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 10);
        // The spy, doing the same, enters state 28 instead, and the door's tile changes to 96.
        assertEquals(28, unit.state);
        Game.tick(engine, 160);
        assertEquals(96, Co.getTileResolved(11, 5));
    }

    /** The first live guard of a type, moved to stand at a cell on its patrol. */
    private static Enemy guard(int type, int col) {
        // spawnType -1 marks a sprite as out of play, so only present guards qualify.
        for (int i = 0; i < GameEngine.sprites.length; i++) {
            Enemy enemy = GameEngine.sprites[i];
            if (enemy.spawnType != -1 && enemy.isType(type)) {
                enemy.setPosition(col * 22 + 11, 6 * 22 + 20);
                return enemy;
            }
        }
        // Fails with the type named when the stage has no such guard.
        throw new AssertionError("no guard of type " + type);
    }

    @Test
    public void theExplosiveBlowsTheBarricade() {
        Game.unit(engine, 10, 8, 6);
        // The first -1 starts placing the charge at column 8.
        Game.hold(engine, -1, 3);
        assertTrue(GameEngine.placing);
        Game.tick(engine, 40);
        Game.unit(engine, 10, 5, 6);
        // The second -1, from column 5, sets placed; the tile at (9, 5) is then 0.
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
        // Either field shows the strike took effect.
        assertTrue(soldier.killed || soldier.remaining <= 0);
    }

    @Test
    public void theSpyKnocksOutAGuardAndTakesItsUniform() {
        Enemy soldier = guard(0, 19);
        Player2 spy = Game.unit(engine, 11, 19, 6);
        // Six pixels behind the guard, as the strike needs.
        spy.setPosition(soldier.screenX - 6, soldier.screenY);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 20);
        assertTrue(soldier.killed);
        // Standing on the knocked-out guard for 60 passes starts the uniform countdown.
        spy.setPosition(soldier.screenX, soldier.screenY);
        Game.tick(engine, 60);
        assertTrue(GameEngine.timerRunning);
        assertTrue(GameEngine.countdown > 0);
    }

    /** Holds 6 until the unit is at most gap pixels behind the guard, then lets it stop. */
    private void walkUpTo(Player2 unit, Enemy guard, int gap) {
        Game.press(-4);
        // Both loops are bounded, so a unit that never arrives fails the assertions instead of
        // hanging.
        for (int i = 0; i < 300 && unit.screenX < guard.screenX - gap; i++) {
            Game.tick(engine, 1);
        }
        Game.release(-4);
        // Waits until the unit is back in state 1 after the key is released.
        for (int i = 0; i < 100 && unit.state != 1; i++) {
            Game.tick(engine, 1);
        }
    }

    @Test
    public void theSpyComesUpBehindTheFirstGuardOfTheLastPageAndGetsAwayInItsUniform() {
        Player2 spy = Game.unit(engine, 11, 15, 6);
        Enemy soldier = GameEngine.sprites[0];
        // 14 pixels is close enough to strike, and the later 8 pixels is close enough to take the
        // uniform.
        walkUpTo(spy, soldier, 14);
        Game.hold(engine, -5, 3);
        assertEquals(-1, soldier.spawnType);
        long knockedOut = GameScreen.gameTime;
        walkUpTo(spy, soldier, 8);
        Game.tick(engine, 40);
        assertTrue(GameEngine.timerRunning);
        // the countdown's bar shows the time left from when the uniform was taken
        assertTrue(GameEngine.pauseStart > knockedOut);
        Game.hold(engine, -3, 60);
        Game.tick(engine, 200);
        // Holding -3 walks the spy back left of 352, the start of the third page.
        assertTrue(spy.screenX < 352);
        assertEquals(2, spy.remaining);
    }

    @Test
    public void theSniperRaisesTheScopeAndShoots() {
        // Column 15 is x 341, on page 1 (176 to 351), so the view moves to page 2 at 352.
        Player2 sniper = Game.unit(engine, 12, 15, 6);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 60);
        assertTrue(sniper.scopeRaised);
        // the sight starts at the page's edge and moves onto the next page
        assertEquals(1, sniper.scopePage);
        assertEquals(2 * 176, Co.viewX);
        int x = GameEngine.cursorX;
        Game.hold(engine, -4, 20);
        assertTrue(GameEngine.cursorX > x);
        Game.hold(engine, -5, 2);
        // One shot used leaves 1; the door test below shows 2 while no shot is fired.
        assertEquals(1, GameEngine.dropsLeft);
        // '7' is the key code of the 7 key, and it lowers the scope.
        Game.hold(engine, '7', 2);
        assertFalse(sniper.scopeRaised);
    }

    @Test
    public void theSightTurnsRedAndDoesNotShootThroughTheDoor() {
        Game.unit(engine, 12, 12, 6);
        Game.hold(engine, -5, 3);
        Game.tick(engine, 60);
        // Holding -3 for 70 passes brings the sight back onto the door.
        Game.hold(engine, -3, 70);
        assertFalse(GameEngine.targetClear);
        Game.hold(engine, -5, 2);
        // No shot was fired, so dropsLeft is unchanged.
        assertEquals(2, GameEngine.dropsLeft);
    }

    @Test
    public void aUnitThatLeavesTheLadderWithNoFloorFallsToOne() {
        Player2 unit = Game.unit(engine, 12, 6, 6);
        Game.hold(engine, -1, 50);
        // Still on the ladder, above y 130, short of the floor at 152.
        assertTrue(unit.screenY < 130);
        Game.hold(engine, -4, 2);
        Game.tick(engine, 60);
        // Stepping off with -4 drops the unit back to the floor line of row 6.
        assertEquals(6 * 22 + 20, unit.screenY);
        assertTrue(unit.grounded);
    }

    @Test
    public void nineSwitchesUnitsAndTheViewFollows() {
        Game.unit(engine, 10, 3, 6);
        Player2 spy = GameEngine.spy;
        // x 264 is on page 1, so choosing the spy moves the view to 176.
        spy.setPosition(12 * 22, 6 * 22 + 20);
        // Two taps of '9' cycle from the green beret to the spy.
        Game.tap(engine, '9');
        Game.tap(engine, '9');
        assertTrue(GameEngine.activeUnit == spy);
        assertEquals(176, Co.viewX);
        assertTrue(GameEngine.tipShown);
    }

    @Test
    public void guardsSeeAUnitOnTheirPageRaiseTheAlarmAndShoot() {
        // Column 17 is x 385, on page 2; the loop stops at 500 passes or the first lost life.
        Player2 unit = Game.unit(engine, 12, 17, 6);
        int lives = unit.remaining;
        for (int i = 0; i < 500 && unit.remaining == lives; i++) {
            Game.tick(engine, 1);
        }
        assertTrue(GameEngine.alarmOn);
        assertTrue(unit.remaining < lives);
    }

    /** The green beret takes a hit with his last life. */
    private Player2 loseTheLastLife() {
        Player2 unit = Game.unit(engine, 10, 3, 6);
        // With one life left, this hit ends it; 80 passes let the death play out.
        unit.remaining = 1;
        unit.takeHit();
        Game.tick(engine, 80);
        return unit;
    }

    @Test
    public void aUnitWithNoLivesDiesAndTheGameOverBoxOffersRetry() {
        Player2 unit = loseTheLastLife();
        assertEquals(29, unit.state);
        // Engine state 6 is the game over box; -5 picks retry, which gives state 8 and the lead
        // unit 3 lives again.
        assertEquals(6, GameEngine.state);
        Game.tap(engine, -5);
        Game.tick(engine, 5);
        assertEquals(8, GameEngine.state);
        assertEquals(3, GameEngine.leadUnit.remaining);
    }

    @Test
    public void quitInTheGameOverBoxEndsTheGame() {
        loseTheLastLife();
        // -2 moves to quit and -5 confirms it, which stops the game loop and sets Co.gameState to
        // 2.
        Game.tap(engine, -2);
        Game.tap(engine, -5);
        assertFalse(GameScreen.running);
        assertEquals(2, Co.gameState);
        assertEquals(0, Co.screenState);
    }

    @Test
    public void aNoteIsPickedUpReadAndClosed() {
        Game.unit(engine, 12, 0, 6);
        // Standing on the note at column 0 puts the engine in state 4 at once.
        assertEquals(4, GameEngine.state);
        Game.tick(engine, 5);
        assertTrue(Co.textScrolling);
        // -2 scrolls the note one line; -5 after 60 passes closes it.
        Game.tap(engine, -2);
        assertEquals(1, Co.textScroll);
        Game.tick(engine, 60);
        Game.tap(engine, -5);
        Game.tick(engine, 2);
        assertEquals(0, GameEngine.state);
        Game.tick(engine, 20);
        // 20 more passes on the same cell leave the engine in state 0.
        assertEquals("a note is read once", 0, GameEngine.state);
    }

    @Test
    public void theRightSoftKeyPausesAndThePauseMenuTogglesSoundAndQuits() {
        Game.unit(engine, 10, 3, 6);
        Game.tap(engine, -7);
        assertTrue(GameScreen.paused);
        boolean sound = SoundManager.getInstance().enabled;
        // Two -2 taps reach sound and -5 toggles it; two -1 taps then reach resume.
        Game.tap(engine, -2);
        Game.tap(engine, -2);
        Game.tap(engine, -5);
        assertEquals(!sound, SoundManager.getInstance().enabled);
        Game.tap(engine, -1);
        Game.tap(engine, -1);
        Game.tap(engine, -5);
        assertFalse(GameScreen.paused);
        Game.tap(engine, -7);
        // From the pause menu's top, -1 wraps to quit.
        Game.tap(engine, -1);
        Game.tap(engine, -5);
        assertFalse(GameScreen.running);
        assertEquals(2, Co.gameState);
        // The sound setting is shared with later tests, so it is restored.
        SoundManager.getInstance().enabled = sound;
    }

    @Test
    public void theLeftSoftKeyShowsTheObjectives() {
        Game.unit(engine, 10, 3, 6);
        // -6 pauses and shows the objectives; a second -6 resumes.
        Game.tap(engine, -6);
        assertTrue(GameScreen.paused && GameEngine.showObjectives);
        Game.tap(engine, -6);
        assertFalse(GameScreen.paused);
    }

    /** Completes the mission: the objectives that need a fight are marked, and every unit reaches the exit. */
    private void completeTheMission(int col) {
        for (int i = 0; i < GameEngine.sprites.length; i++) {
            // Removes every guard, so no fight or alarm stops the walk to the exit.
            GameEngine.sprites[i].spawnType = -1;
        }
        for (int i = 0; i < Co.messages.length; i++) {
            // Objectives of kinds 1 and 3 are marked done at index 5.
            if (Co.messages[i][0] == 1 || Co.messages[i][0] == 3) {
                Co.messages[i][5] = 1;
            }
        }
        // Stops as soon as the engine leaves state 0, once every unit has reached the exit.
        for (int i = 0; i < GameEngine.units.length && GameEngine.state == 0; i++) {
            Game.unit(engine, GameEngine.units[i].type, col, 6);
        }
        Game.tick(engine, 30);
    }

    @Test
    public void reachingTheObjectivesCompletesTheMissionAndSavesTheNextStage() {
        // Column 23, x 517 on page 2, is where the units gather to finish stage 0.
        completeTheMission(23);
        assertEquals(1, GameEngine.state);
        assertTrue(GameEngine.waitingForInput);
        // 120 passes end the wait, leaving the tally at subState 2 with a score.
        Game.tick(engine, 120);
        assertFalse(GameEngine.waitingForInput);
        assertEquals(2, GameEngine.subState);
        assertTrue(GameEngine.score > 0);
        Game.tap(engine, -5);
        assertEquals(1, GameEngine.stageIndex);
        assertEquals(7, GameEngine.state);
        // The save now holds the next stage: level 0, stage 1.
        assertTrue(Game.co.loadRecord());
        assertEquals(0, Game.co.savedLevel);
        assertEquals(1, Co.savedStage);
    }

    @Test
    public void theNightStageHasTheLightSwitch() {
        Co.saveRecord(0, 1, false);
        engine = Game.play(Game.resume());
        assertFalse(GameEngine.isDaytime());
        boolean hard = GameEngine.lightsOff;
        Game.unit(engine, 12, 4, 6);
        Game.hold(engine, -1, 5);
        // The switch at column 4 flips lightsOff whichever way it started.
        assertEquals(!hard, GameEngine.lightsOff);
    }

    @Test
    public void theLastStageOfACountryLeadsToTheNextCountrysText() {
        // Stage 5 is the last stage of country 0, and column 7 is where its units finish.
        Co.saveRecord(0, 5, false);
        engine = Game.play(Game.resume());
        assertEquals(5, GameEngine.stageIndex);
        completeTheMission(7);
        Game.tick(engine, 120);
        Game.tap(engine, -5);
        assertEquals(8, GameEngine.state);
        assertEquals(1, GameEngine.levelIndex);
        // String 80 is the next country's text, shown in state 8 before its first stage starts in
        // state 7.
        assertEquals(Co.getStringAt(80), Co.text);
        Game.tap(engine, -5);
        assertEquals(7, GameEngine.state);
        assertEquals(0, GameEngine.stageIndex);
    }

    @Test
    public void theEndingReturnsToTheMenuAndClearsTheSave() {
        Co.saveRecord(1, 4, false);
        engine = Game.play(Game.resume());
        completeTheMission(7);
        Game.tick(engine, 120);
        Game.tap(engine, -5);
        // String 109 is the ending text, and after it the save is gone.
        assertEquals(Co.getStringAt(109), Co.text);
        Game.tap(engine, -5);
        assertFalse(GameScreen.running);
        assertEquals(2, Co.gameState);
        assertFalse(Game.co.loadRecord());
    }

    @Test
    public void hidingTheGameOpensThePauseMenuAndStartAppResumes() {
        Game.unit(engine, 10, 3, 6);
        // hide and pauseApp both pause, and startApp resumes, so the last call leaves the game
        // unpaused.
        Co.gameScreen.hide();
        assertTrue(GameScreen.paused);
        Game.co.startApp();
        assertFalse(GameScreen.paused);
        Game.co.pauseApp();
        assertTrue(GameScreen.paused);
        Game.co.startApp();
    }
}
