/*
 * Drives the game only through emulator key events and screen changes, waiting on screenState and
 * reading the canvas's fields after each step. Each test builds its own Game, and stopGame ends
 * its loop afterwards. Key codes 52, 54 and 56 are MIDP's 4, 6 and 8 number keys, which the game
 * handles like left, right and down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing a player does, but the start and the high scores. */
public class PlayTest
{
	private Game game;

	@After
	public void stopGame() throws Exception
	{
		// exitEndsTheMidlet sets game to null once the midlet has been replaced, which skips the
		// stop.
		if (game != null)
			game.stop();
	}

	@Test
	public void mainMenuWrapsAndOpensTheChosenEntry() throws Exception
	{
		game = Game.title();
		game.key(Game.FIVE);
		game.await(3);
		// Up from entry 0 wraps to the last entry, 4, and 8 wraps back to 0.
		game.key(Game.UP);
		assertEquals(4, game.num("mainMenuSelection"));
		game.key(56);
		assertEquals(0, game.num("mainMenuSelection"));
		// The left soft key opens the highlighted entry, here entry 1, as five does, which leads
		// to state 6.
		game.key(Game.DOWN, Game.LEFT_SOFT);
		game.await(6);
		game.key(Game.FIVE);
		game.await(3);
		game.key(Game.DOWN, Game.FIVE);
		game.await(9);
	}

	@Test
	public void newGamePicksSideAndDifficultyThenLoadsLevelZero() throws Exception
	{
		game = Game.title();
		game.key(Game.FIVE, Game.FIVE);
		game.await(4);
		game.key(Game.RIGHT);
		assertEquals(1, game.num("currentSide"));
		// Either key flips the side between 0 and 1: right gives 1, then 6 gives 0, then left
		// gives 1 again.
		game.key(54);
		assertEquals(0, game.num("currentSide"));
		game.key(Game.LEFT);
		assertEquals(1, game.num("currentSide"));
		game.key(Game.FIVE);
		game.await(5);
		// Difficulty stops at 2 however often right is pressed, and it stops at 0 when 4 is
		// pressed.
		for (int i = 0; i < 3; i++)
			game.key(Game.RIGHT);
		assertEquals(2, game.num("difficulty"));
		for (int i = 0; i < 3; i++)
			game.key(52);
		assertEquals(0, game.num("difficulty"));
		// Backing out with the right soft key returns to the menu, and the difficulty reads 0
		// again rather than the 1 just chosen.
		game.key(Game.RIGHT, Game.RIGHT_SOFT);
		game.await(3);
		assertEquals(0, game.num("difficulty"));
		// From the menu again: new game, side 1, confirm, difficulty 1, confirm, with state 12
		// shown before play.
		game.key(Game.FIVE, Game.RIGHT, Game.FIVE, Game.RIGHT, Game.FIVE);
		game.await(12);
		game.await(15);
		assertTrue("the clock starts with play", ((Long) game.get("elapsedMs")).longValue() < 500);
		assertEquals(0, game.num("levelIndex"));
		assertEquals(1, game.num("difficulty"));
		// At difficulty 1, side 1 starts with 12 shots, whereas at difficulty 0 a side starts with
		// 10.
		assertEquals(12, game.ints("ammo")[1]);
		assertNotNull("the devil starts in hell", game.get("hellBackground"));
	}

	@Test
	public void playMovesFiresAndRunsTheRound() throws Exception
	{
		game = Game.play(0);
		final int y = game.ints("posY")[0];
		game.press(Game.UP);
		Thread.sleep(300);
		game.release(Game.UP);
		final int top = game.ints("posY")[0];
		assertTrue(top < y);
		Thread.sleep(300);
		// Movement lasts only while the key is held.
		assertEquals("release stops", top, game.ints("posY")[0]);
		game.press(Game.DOWN);
		Thread.sleep(300);
		game.release(Game.DOWN);
		assertTrue(game.ints("posY")[0] > top);

		game.key(Game.FIVE);
		// At difficulty 0, side 0 starts with 10 shots, so one shot leaves 9.
		assertEquals(9, game.ints("ammo")[0]);
		game.key(Game.FIVE);
		// The second press comes about 200 ms after the first, inside the cooldown, so it fires
		// nothing.
		assertEquals("one shot per 10 ticks", 9, game.ints("ammo")[0]);
		Thread.sleep(1100);
		game.key(Game.FIVE);
		assertEquals(8, game.ints("ammo")[0]);

		boolean rising = false;
		final int computerY = game.ints("posY")[1];
		// Polls for up to 40 s and stops as soon as a rising heart has been seen, the computer has
		// fired and the computer has moved.
		for (int i = 0; i < 400 && (!rising || game.ints("shotsFired")[1] == 0 || game.ints("posY")[1] == computerY); i++)
		{
			Thread.sleep(100);
			for (int lane = 0; lane < 2; lane++)
				for (int slot = 0; slot < 10; slot++)
					rising |= game.grid("projectileActive")[lane][slot] == 1 && game.grid("projectileY")[lane][slot] < 128;
		}
		assertTrue("hearts rise", rising);
		assertTrue("the computer fires", game.ints("shotsFired")[1] > 0);
		assertTrue("the computer moves", game.ints("posY")[1] != computerY);
		// The sleeps before the polling already add up to about 3 s of play.
		assertTrue("the clock runs", ((Long) game.get("elapsedMs")).longValue() > 2000);
	}

	@Test
	public void clearingALevelLoadsTheNextUntilTheResult() throws Exception
	{
		game = Game.play(0);
		// Each clear passes through state 11 and returns to play at 15 with the next level loaded.
		game.clearLevel();
		game.await(11);
		game.await(15);
		assertEquals(1, game.num("levelIndex"));
		assertNotNull(game.get("forestBackground"));
		// Level 1 loads the forest but not heaven, level 2 loads hell again, and chargeLevel
		// starts again at 0 for each new round.
		assertNull(game.get("heavenBackground"));
		assertEquals("a new round", 0, game.ints("chargeLevel")[1]);
		game.clearLevel();
		game.await(11);
		game.await(15);
		assertEquals(2, game.num("levelIndex"));
		assertNotNull(game.get("hellBackground"));
		game.clearLevel();
		game.await(16);
		assertEquals("side 0 won", 0, game.num("gameResult"));
	}

	@Test
	public void lossShowsTheResultThenTheMenu() throws Exception
	{
		game = Game.play(1);
		// Twenty-one hearts hit by the computer would take minutes of play.
		game.ints("chargeLevel")[1] = 21;
		game.await(16);
		assertEquals("side 1 lost", 3, game.num("gameResult"));
		game.key(Game.FIVE);
		game.await(3);
		// The result screen leads back to the menu on the same canvas.
		assertSame(game.canvas, Game.display().getCurrent());
	}

	@Test
	public void helpHasFivePagesAndReturns() throws Exception
	{
		game = Game.title();
		game.key(Game.FIVE, Game.UP, Game.UP, Game.FIVE);
		game.await(10);
		// Starting from page 0, four presses of 8 reach page 4 and the fifth stays there instead
		// of wrapping; up goes back one page.
		for (int i = 0; i < 5; i++)
			game.key(56);
		assertEquals(4, game.num("helpPage"));
		game.key(Game.UP);
		assertEquals(3, game.num("helpPage"));
		game.key(Game.FIVE);
		game.await(3);
	}

	@Test
	public void vibrationFollowsTheSetting() throws Exception
	{
		// DeviceControl.startVibra prints its arguments to System.out, so the test captures that
		// stream and restores it in the finally block.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			game = Game.title();
			game.key(Game.FIVE);
			// In the settings, right turns vibration off for this game, and left turns it on for
			// the second game.
			playWithVibration(Game.RIGHT);
			stepStonesDown();
			assertFalse(out.toString().contains("startVibra"));

			// The right soft key asks whether to quit, and down then five leaves play for the main
			// menu.
			game.key(Game.RIGHT_SOFT, Game.DOWN, Game.FIVE);
			game.await(3);
			playWithVibration(Game.LEFT);
			stepStonesDown();
			// With vibration on, a step in the computer's stones makes the game call startVibra
			// with 50 and 200.
			assertTrue(out.toString().contains("startVibra 50 200"));
		}
		finally
		{
			System.setOut(console);
		}
	}

	/** From the main menu: the vibration setting, then a new game as the angel. */
	private void playWithVibration(final int key) throws Exception
	{
		game.key(Game.DOWN, Game.FIVE);
		game.await(6);
		game.key(key, Game.FIVE);
		game.await(3);
		// Back at the menu the selection is still on the settings entry, so up returns to new
		// game, and three presses of five go through the side and difficulty screens into play.
		game.key(Game.UP, Game.FIVE, Game.FIVE, Game.FIVE);
		game.await(15);
	}

	/**
	 * Lowers the computer's stones by one step, as three hits would; hitting them takes far longer
	 * than this test. It waits for a tick with no fireball in flight, so that no hit of the
	 * computer's changes the charge before the game has seen it.
	 */
	private void stepStonesDown() throws Exception
	{
		for (int i = 0; i < 200 && anyFlying(); i++)
			Thread.sleep(20);
		// The running loop picks up the new charge on one of its next ticks; 500 ms gives it time
		// to react and vibrate.
		game.ints("chargeLevel")[1] = 3;
		Thread.sleep(500);
	}

	private boolean anyFlying() throws Exception
	{
		// A state of 1 marks a shot in flight, the same value RulesTest sets before it checks for
		// a hit.
		for (int state : game.grid("arrowState")[1])
			if (state == 1)
				return true;
		return false;
	}

	@Test
	public void inGameMenuStopsTheClockAndReturnsToPlay() throws Exception
	{
		game = Game.play(0);
		// The left soft key opens the in-game menu at state 13; its other entries lead to 7 and 8,
		// and five returns to play from each of them.
		game.key(Game.LEFT_SOFT);
		game.await(13);
		assertClockStands();
		game.key(Game.FIVE);
		game.await(15);
		game.key(Game.LEFT_SOFT, Game.DOWN, Game.FIVE);
		game.await(7);
		assertClockStands();
		game.key(Game.FIVE);
		game.await(15);
		game.key(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIVE);
		game.await(8);
		// In the help opened from play, down turns to page 1.
		game.key(Game.DOWN);
		assertEquals(1, game.num("helpPage"));
		assertClockStands();
		final Object time = game.get("elapsedMs");
		game.key(Game.FIVE);
		game.await(15);
		// After 300 ms back in play, the clock has moved past the value it held in the menu.
		Thread.sleep(300);
		assertTrue(((Long) game.get("elapsedMs")).longValue() > ((Long) time).longValue());
	}

	private void assertClockStands() throws Exception
	{
		// Compares the boxed Long values with equals, so a stopped clock leaves them equal.
		final Object time = game.get("elapsedMs");
		Thread.sleep(500);
		assertEquals(time, game.get("elapsedMs"));
	}

	@Test
	public void quitAsksFirst() throws Exception
	{
		game = Game.play(0);
		// Quitting asks first at state 14, where five returns to play and down then five goes to
		// the menu.
		game.key(Game.RIGHT_SOFT);
		game.await(14);
		game.key(Game.FIVE);
		game.await(15);
		game.key(Game.RIGHT_SOFT);
		game.await(14);
		game.key(Game.DOWN, Game.FIVE);
		game.await(3);
	}

	@Test
	public void hiddenCanvasPausesPlay() throws Exception
	{
		game = Game.play(0);
		// Showing another displayable hides the canvas, and when the canvas comes back the game is
		// paused with its clock stopped.
		Game.display().setCurrent(new Form("call"));
		Thread.sleep(300);
		Game.display().setCurrent(game.canvas);
		Thread.sleep(300);
		assertTrue((Boolean) game.get("inPause"));
		assertClockStands();
		// Five resumes play straight away, at state 15.
		game.key(Game.FIVE);
		assertFalse((Boolean) game.get("inPause"));
		assertEquals(15, game.num("screenState"));

		Game.display().setCurrent(new Form("call"));
		Thread.sleep(300);
		Game.display().setCurrent(game.canvas);
		Thread.sleep(300);
		// From the second pause, down then five goes to the menu and clears the pause flag.
		game.key(Game.DOWN, Game.FIVE);
		game.await(3);
		assertFalse((Boolean) game.get("inPause"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		game = Game.title();
		// Up from entry 0 wraps to the last entry, which is exit.
		game.key(Game.FIVE, Game.UP, Game.FIVE);
		Thread.sleep(500);
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
		assertNotSame(game.canvas, Game.display().getCurrent());
		// The midlet has gone, so stopGame has no loop to stop.
		game = null;
	}
}
