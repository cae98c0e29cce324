/*
 * Plays whole games through the emulator and checks the five-place ranking table that a won game's
 * time enters, both in the canvas's rankNames and rankScores and in the "cupid" record store.
 * winAndSave takes a game in play through all three levels to the name form and back to the
 * rankings, and each test then compares the table, whose empty places hold "----" and 6000000.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The high scores: the name form after a won game, and the rankings kept across restarts. */
public class HighScoreTest
{
	private Game game;

	/**
	 * Runs before any test starts the emulator, so the file store in the restart test is created
	 * under a new, empty directory.
	 */
	@BeforeClass
	public static void emulatorHome() throws Exception
	{
		// The emulator keeps file record stores under user.home; the tests keep theirs apart.
		System.setProperty("user.home", Files.createTempDirectory("cupid").toString());
	}

	@After
	public void stopGame() throws Exception
	{
		// Both tests assign game before anything can fail, so no null check is needed here.
		game.stop();
	}

	/** Wins all three levels, leaves the result screen and saves the name in the form. */
	private int winAndSave(final String name) throws Exception
	{
		// Each of the first two clears passes through state 11 and back to play at 15, while the
		// third ends the game at 16.
		for (int level = 0; level < 2; level++)
		{
			game.clearLevel();
			game.await(11);
			game.await(15);
		}
		game.clearLevel();
		game.await(16);
		game.key(Game.FIVE);
		// The form appears a moment after the key, so this polls for up to 2 s.
		for (int i = 0; i < 40 && !(Game.display().getCurrent() instanceof Form); i++)
			Thread.sleep(50);
		final Form form = (Form) Game.display().getCurrent();
		// The third item is the name field, and its limit of 4 still fits a name such as ANNA.
		final TextField field = (TextField) form.get(2);
		assertEquals(4, field.getMaxSize());
		field.setString(name);
		final Field save = CupidMidlet.class.getDeclaredField("saveCommand");
		save.setAccessible(true);
		// Fires the midlet's own save command as a press would, which leads on to the rankings at
		// state 9.
		Game.display().commandAction((Command) save.get(game.midlet), form);
		game.await(9);
		Thread.sleep(300);
		assertSame(game.canvas, Game.display().getCurrent());
		return game.num("finalScore");
	}

	@Test
	public void wonGameTimeIsSavedUnderTheNameGiven() throws Exception
	{
		game = Game.play(0);
		final int first = winAndSave("ANNA");
		// Leaves the rankings for the menu, then opens a new game and confirms the side and the
		// difficulty.
		game.key(Game.FIVE, Game.FIVE, Game.FIVE, Game.FIVE);
		game.await(15);
		// An empty name is kept as "----", the same text as an empty place.
		final int second = winAndSave("");

		final String[] names = { "ANNA", "----", "----", "----", "----" };
		final int[] times = { first, second, 6000000, 6000000, 6000000 };
		// The slower time ranks second; if the times are equal, ANNA stays first because a tie
		// sorts below.
		if (second < first)
		{
			names[0] = "----";
			names[1] = "ANNA";
			times[0] = second;
			times[1] = first;
		}
		assertArrayEquals(names, (String[]) game.get("rankNames"));
		assertArrayEquals(times, game.ints("rankScores"));
		final RecordStore store = RecordStore.openRecordStore("cupid", false);
		// Record 1 holds all five places in order, each one a UTF name followed by an int time.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		for (int i = 0; i < 5; i++)
		{
			assertEquals(names[i], in.readUTF());
			assertEquals(times[i], in.readInt());
		}
	}

	@Test
	public void rankingsAreKeptAcrossRestarts() throws Exception
	{
		game = Game.play(0, "--rms", "file");
		final int time = winAndSave("BO");
		game.stop();

		game = Game.title("--rms", "file");
		game.key(Game.FIVE, Game.DOWN, Game.DOWN, Game.FIVE);
		game.await(9);
		assertArrayEquals(new String[] { "BO", "----", "----", "----", "----" }, (String[]) game.get("rankNames"));
		// The time matches the one saved before the restart, so the table was read back from the
		// store.
		assertArrayEquals(new int[] { time, 6000000, 6000000, 6000000, 6000000 }, game.ints("rankScores"));
		game.key(Game.FIVE);
		game.await(3);
	}
}
