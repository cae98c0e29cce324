import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a display, delivers keys the way the emulator does,
 * and reads or prepares the canvas's private state by reflection.
 */
class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

	final CupidMidlet midlet;
	final CupidGameCanvas canvas;

	Game(final String... options) throws Exception
	{
		final String[] args = new String[options.length + 3];
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy(options, 0, args, 2, options.length);
		args[args.length - 1] = "CupidMidlet";
		Headless.main(args);
		for (int i = 0; i < 100 && !(display().getCurrent() instanceof CupidGameCanvas); i++)
			Thread.sleep(50);
		canvas = (CupidGameCanvas) display().getCurrent();
		midlet = (CupidMidlet) MIDletBridge.getMIDletAccess().midlet;
	}

	/** The game on its title screen, after the splash and the loading bar. */
	static Game title(final String... options) throws Exception
	{
		final Game game = new Game(options);
		game.await(2);
		return game;
	}

	/** A new game as the player starts it from the title: side, difficulty 0, level 0. */
	static Game play(final int side, final String... options) throws Exception
	{
		final Game game = title(options);
		game.key(FIVE, FIVE);
		if (side == 1)
			game.key(RIGHT);
		game.key(FIVE, FIVE);
		game.await(15);
		return game;
	}

	/** The computer's stones pass the limit on the next tick: the level is won. */
	void clearLevel() throws Exception
	{
		// Twenty-one hearts hit in one round would take minutes of play.
		ints("chargeLevel")[1 - num("currentSide")] = 21;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void press(final int code) throws Exception
	{
		display().keyPressed(code);
		Thread.sleep(100);
	}

	void release(final int code) throws Exception
	{
		display().keyReleased(code);
		Thread.sleep(100);
	}

	/** Presses and releases each key in turn. */
	void key(final int... codes) throws Exception
	{
		for (int code : codes)
		{
			press(code);
			release(code);
		}
	}

	/** Waits up to 20 s for screenState to reach the given state. */
	void await(final int state) throws Exception
	{
		for (int i = 0; i < 400 && num("screenState") != state; i++)
			Thread.sleep(50);
		if (num("screenState") != state)
			throw new AssertionError("screenState " + num("screenState") + ", expected " + state);
	}

	/** Ends the game loop, as the emulator's thread terminator does, so a test can step the rules. */
	void stop() throws Exception
	{
		final Field f = CupidMidlet.class.getDeclaredField("gameThread");
		f.setAccessible(true);
		final Thread t = (Thread) f.get(midlet);
		// An interrupt that lands while the emulator waits for a repaint is swallowed: repeat it.
		for (int i = 0; i < 50 && t.isAlive(); i++)
		{
			t.interrupt();
			t.join(100);
		}
		if (t.isAlive())
			throw new AssertionError("the game loop still runs");
	}

	private static Field field(final String name) throws Exception
	{
		final Field f = CupidGameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(final String name) throws Exception
	{
		return field(name).get(canvas);
	}

	int num(final String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	int[] ints(final String name) throws Exception
	{
		return (int[]) get(name);
	}

	int[][] grid(final String name) throws Exception
	{
		return (int[][]) get(name);
	}

	void set(final String name, final Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	/** Calls one of the canvas's private methods; their names are unique. */
	Object call(final String name, final Object... args) throws Exception
	{
		for (Method m : CupidGameCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		throw new NoSuchMethodException(name);
	}
}
