/*
 * Drives MenuScreen against the one Co that Game.start builds. Keys are queued in Co.DIGITS before
 * start() runs, and start() reads them until an item sets finished. Picking Sound does not set it,
 * so reading goes on with the next queued key. setUp writes the save with Co.saveRecord(0, 0,
 * true) and turns sound on, so each test starts from the same menu, as the Sound assertion below
 * confirms: the list is 104, 97, 106, 107, 98.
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

public class MenuScreenTest {

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private Co co;
    private MenuScreen menu;

    @Before
    public void setUp() {
        co = Game.start();
        // Keys left over from an earlier test would otherwise be read first by start().
        Co.DIGITS.clearBuffer();
        Co.saveRecord(0, 0, true);
        SoundManager.getInstance().enabled = true;
        Co.saveSoundSetting();
        Co.newGameChosen = false;
        Co.continueChosen = false;
        menu = new MenuScreen(co, 0);
    }

    /** Moves down the main menu and picks; start() returns once an item has set Co's next state. */
    private void pick(int downs) {
        // setScreen resets selected to 0 and rebuilds items from loadRecord, so downs counts from
        // the top of the current list.
        menu.setScreen(0);
        for (int i = 0; i < downs; i++) {
            Game.press(-2);
        }
        Game.press(-5);
        menu.start();
    }

    @Test
    public void theLogoGivesWayToTheMenuWhereNewGameStartsAtTheFirstStage() {
        co.loadLogo();
        assertEquals(-2, MenuScreen.screenId);
        Game.press(-5);
        co.startGame();
        assertTrue(co.logoFinished);
        assertEquals(4, Co.gameState);
        assertTrue(Co.newGameChosen);
        assertEquals(-1, MenuScreen.screenId);
    }

    @Test
    public void continueIsOfferedOnlyWithASavedStageAndResumesThere() {
        // These keys come before the ones pick queues: -2 moves to index 1, Sound, whose -5
        // toggles it without ending start(). pick's own -2 then reaches index 2, item 106, which
        // sets state 7.
        Game.press(-2);
        Game.press(-5);
        pick(1);
        assertFalse("without a save the second item is Sound", SoundManager.getInstance().enabled);
        assertEquals(7, Co.gameState);
        Co.saveRecord(1, 2, false);
        // With the save written, the list gains 105 at index 1, so the same single down now picks
        // Continue.
        pick(1);
        assertEquals(4, Co.gameState);
        assertTrue(Co.continueChosen);
        assertEquals(1, co.savedLevel);
        assertEquals(2, Co.savedStage);
    }

    @Test
    public void theSoundChoiceIsKeptForTheNextRun() {
        Game.press(-2);
        Game.press(-5);
        pick(3);
        assertFalse(SoundManager.getInstance().enabled);
        SoundManager.getInstance().enabled = true;
        // The constructor reads the CSound record and turns sound off when it holds "NO".
        new MenuScreen(co, 0);
        assertFalse(SoundManager.getInstance().enabled);
    }

    @Test
    public void instructionsScrollAndAKeyGoesBack() {
        pick(2);
        assertEquals(7, Co.gameState);
        Co.showInstructions();
        menu.setScreen(Co.screenState);
        assertEquals(22, MenuScreen.screenId);
        Game.press(-2);
        // -2 scrolls the text one line; -5 is neither up nor down, so it leaves the text for the
        // menu.
        Game.press(-5);
        menu.start();
        assertEquals(1, Co.textScroll);
        assertEquals(2, Co.gameState);
        assertEquals(0, Co.screenState);
    }

    @Test
    public void aboutShowsTheAboutTextAndTheVersion() {
        pick(3);
        assertEquals(6, Co.gameState);
        co.showAbout();
        assertEquals(23, Co.screenState);
        assertTrue(Co.infoText.startsWith(Co.getStringAt(48)));
        assertTrue(Co.infoText.indexOf("\nV:" + co.getAppProperty("MIDlet-Version")) > 0);
    }

    @Test
    public void exitEndsTheMidlet() {
        pick(4);
        assertEquals(9, Co.gameState);
    }
}
