/*
 * Tests each rule by calling the canvas's private methods directly and setting its fields by
 * reflection. round chooses a side and calls startRound, item puts a projectile in a lane and
 * slot, and shoot puts a shot in flight and asks checkArrowHit whether it hits. Positions are
 * chosen so that a hit or a miss depends only on the rule under test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The rules that play rests on, stepped one call at a time on a game whose loop has been stopped,
 * so that the computer and the spawns don't move anything in between.
 */
public class RulesTest
{
	private Game game;

	@After
	public void stopGame() throws Exception
	{
		game.stop();
	}

	/** A round of the given side at difficulty 0, level 0, with its loop stopped. */
	private void round(final int side) throws Exception
	{
		// The stop follows the constructor at once, before the start screens can move on, and
		// startRound then prepares a round for the chosen side.
		game = new Game();
		game.stop();
		game.set("currentSide", side);
		game.call("startRound");
	}

	private void item(final int lane, final int slot, final int type, final int x, final int y) throws Exception
	{
		// The four grids are indexed by lane and then slot, and an active value of 1 makes the
		// item live for the hit test.
		game.grid("projectileActive")[lane][slot] = 1;
		game.grid("projectileType")[lane][slot] = type;
		game.grid("projectileX")[lane][slot] = x;
		game.grid("projectileY")[lane][slot] = y;
	}

	/** Fires a shot of the side at (x, y) and tests it for a hit, as one tick does. */
	private boolean shoot(final int side, final int x, final int y) throws Exception
	{
		// Every shot uses slot 0 of the side's shots, with state 1 meaning in flight.
		game.grid("arrowState")[side][0] = 1;
		game.grid("arrowX")[side][0] = x;
		game.grid("arrowY")[side][0] = y;
		return (Boolean) game.call("checkArrowHit", side, 0);
	}

	@Test
	public void heartsLowerTheStonesTheirColourNamesAndEveryThirdQueuesABonus() throws Exception
	{
		round(0);
		// A type 1 item raises chargeLevel[0] and a type 0 item raises chargeLevel[1], whichever
		// side fires.
		item(0, 0, 1, 45, 70);
		assertTrue(shoot(0, 40, 64));
		assertEquals(1, game.ints("chargeLevel")[0]);
		assertEquals(0, game.grid("projectileActive")[0][0]);
		assertEquals("the arrow is spent", 2, game.grid("arrowState")[0][0]);
		for (int hit = 1; hit <= 3; hit++)
		{
			// hit / 3 gives 0, 0 and then 1, so the third hit on side 1's stones queues one bonus
			// for side 0.
			item(1, 0, 0, 73, 70);
			assertTrue(shoot(0, 60, 64));
			assertEquals(hit, game.ints("chargeLevel")[1]);
			assertEquals(hit / 3, game.ints("bonusCounter")[0]);
		}
		assertEquals(0, game.ints("bonusCounter")[1]);
		// With the hit hearts gone, a shot at x 0 is far from any item.
		assertFalse("a miss", shoot(0, 0, 64));

		// A countdown of 0 lets spawnProjectiles place an item now; the queued bonus comes out as
		// type 2 in lane 0, slot 0, and the counter drops back to 0.
		game.ints("spawnCountdown")[0] = 0;
		game.call("spawnProjectiles");
		assertEquals("the queued bonus rises next", 2, game.grid("projectileType")[0][0]);
		assertEquals(0, game.ints("bonusCounter")[0]);
	}

	@Test
	public void fireballHitsAHeartWhateverSlotItSitsIn() throws Exception
	{
		round(1);
		// The item in slot 0 sits at y 0, far above the shot, so only the heart in slot 1 can be
		// hit.
		item(1, 0, 1, 73, 0);
		item(1, 1, 0, 73, 70);
		assertTrue(shoot(1, 70, 64));
		assertEquals(0, game.grid("projectileActive")[1][1]);
		assertEquals(1, game.ints("chargeLevel")[1]);
	}

	@Test
	public void onlyOnesOwnBonusAddsAmmo() throws Exception
	{
		round(0);
		// A type 3 item gives side 0 nothing, while type 2 adds 8 to its starting 10.
		item(0, 0, 3, 45, 70);
		assertFalse("the devil's torch", shoot(0, 40, 62));
		item(0, 1, 2, 45, 70);
		assertTrue(shoot(0, 40, 62));
		assertEquals(10 + 8, game.ints("ammo")[0]);

		item(1, 0, 2, 73, 70);
		assertFalse("the angel's bucket", shoot(1, 70, 62));
		// Side 0's miss left the type 3 torch active in lane 0, and it is side 1's bonus, so side
		// 1's shot at x 40 collects it.
		assertTrue(shoot(1, 40, 62));
		assertEquals(10 + 8, game.ints("ammo")[1]);
	}

	@Test
	public void refillDropsAfter100TicksWithoutAmmoAndIsPickedUpAtTheBottom() throws Exception
	{
		round(0);
		// Once side 0 has no shots, the first 100 calls only count, and the 101st drops the
		// refill, which sets state 2.
		game.ints("ammo")[0] = 0;
		for (int tick = 0; tick < 100; tick++)
			game.call("updateRefillTimers");
		assertEquals(0, ((short[]) game.get("refillState"))[0]);
		game.call("updateRefillTimers");
		assertEquals(2, ((short[]) game.get("refillState"))[0]);
		assertEquals("side 1 has ammo", 0, ((short[]) game.get("refillState"))[1]);

		// The refill is collected only near the bottom: at the starting height the player gets
		// nothing, while at posY 71 the player gets 8 and the refill clears.
		game.call("checkRefillPickup");
		assertEquals("out of reach", 0, game.ints("ammo")[0]);
		game.ints("posY")[0] = 71;
		game.call("checkRefillPickup");
		assertEquals(8, game.ints("ammo")[0]);
		assertEquals(0, ((short[]) game.get("refillState"))[0]);
	}

	@Test
	public void stonesPastTheLimitEndTheRound() throws Exception
	{
		round(0);
		// Setting the play state lets the test see it change to 11 or 16.
		game.set("screenState", 15);
		game.ints("chargeLevel")[0] = 20;
		game.ints("chargeLevel")[1] = 20;
		game.call("checkStoneLimits");
		// At a charge of 20 the stones stand at y 84 and the round goes on, since 21 is the first
		// value past the limit.
		assertEquals(84, game.ints("stoneY")[0]);
		assertEquals(15, game.num("screenState"));

		game.ints("chargeLevel")[1] = 21;
		game.call("checkStoneLimits");
		assertEquals("the computer's stones: the next level", 11, game.num("screenState"));

		// On levelIndex 2, the last level, the same win goes to the result screen at 16 with
		// gameResult 0.
		game.set("levelIndex", 2);
		game.call("checkStoneLimits");
		assertEquals("the last level won", 16, game.num("screenState"));
		assertEquals(0, game.num("gameResult"));

		game.ints("chargeLevel")[1] = 0;
		game.ints("chargeLevel")[0] = 21;
		game.call("checkStoneLimits");
		// Side 0's own stones past the limit lose with result 2, whereas PlayTest sees 3 when side
		// 1 loses.
		assertEquals("one's own stones: lost", 2, game.num("gameResult"));
	}

	@Test
	public void stonesBoundTheRangeOfMovement() throws Exception
	{
		round(0);
		// A charge of 6 puts side 0's stones at 36, so ten ticks upward (moveDir 0) stop at 48,
		// while side 1, whose charge is 0, reaches the top at 24.
		game.ints("chargeLevel")[0] = 6;
		game.call("checkStoneLimits");
		game.ints("moveDir")[0] = 0;
		game.ints("moveDir")[1] = 0;
		for (int tick = 0; tick < 10; tick++)
			game.call("updatePlayerPosition");
		assertEquals("just under the stones at 36", 48, game.ints("posY")[0]);
		assertEquals("side 1's range is whole", 24, game.ints("posY")[1]);

		game.ints("chargeLevel")[0] = 20;
		game.call("checkStoneLimits");
		game.ints("moveDir")[0] = 1;
		for (int tick = 0; tick < 10; tick++)
			game.call("updatePlayerPosition");
		assertEquals("pinned at the bottom", 96, game.ints("posY")[0]);
	}

	@Test
	public void aBetterTimeEntersTheTableInOrderAndTheFifthDropsOut() throws Exception
	{
		round(0);
		game.set("rankNames", new String[] { "A", "B", "C", "D", "E" });
		game.set("rankScores", new int[] { 1000, 2000, 3000, 4000, 5000 });
		// A time equal to the fifth place, 5000, does not qualify.
		game.set("elapsedMs", 5000L);
		game.call("submitScore");
		Thread.sleep(300);
		assertFalse("no better than the fifth", Game.display().getCurrent() instanceof Form);

		game.set("elapsedMs", 2000L);
		game.call("submitScore");
		Thread.sleep(300);
		assertTrue(Game.display().getCurrent() instanceof Form);
		// Fills in the name as the form would and inserts the score directly, without the save
		// command.
		game.midlet.playerName = "F";
		game.canvas.insertScore();
		// The time of 2000 ties B and goes after it, and E drops out.
		assertArrayEquals("a tie sorts below", new String[] { "A", "B", "F", "C", "D" }, (String[]) game.get("rankNames"));
		assertArrayEquals(new int[] { 1000, 2000, 2000, 3000, 4000 }, game.ints("rankScores"));
	}

	@Test
	public void timesShowAsMinutesAndSeconds() throws Exception
	{
		game = Game.title();
		game.stop();
		final Recorder g = new Recorder((Image[]) game.get("digitImages"));
		game.ints("ammo")[0] = 12;
		// 83500 ms is 83.5 s, drawn as 01:23 after the ammo count 12; 6000000 ms, 100 minutes, is
		// drawn as 99:59.
		game.set("elapsedMs", 83500L);
		game.call("drawHud", g);
		game.set("elapsedMs", 6000000L);
		game.call("drawElapsedTime", g);
		assertEquals("12 ammo, 01:23, then 99:59 at most", "1 2 0 1 : 2 3 9 9 : 5 9 ", g.text.toString());

		g.text.setLength(0);
		game.set("rankNames", new String[] { "A", "B", "----", "----", "----" });
		// 5999500 ms, just under 100 minutes, is also drawn as 99:59, and 6000000 marks an empty
		// place, drawn as ------.
		game.set("rankScores", new int[] { 83500, 5999500, 6000000, 6000000, 6000000 });
		game.call("drawRankings", g);
		assertEquals("积分榜 1 A 0 1 : 2 3 2 B 9 9 : 5 9 3 ---- ------ 4 ---- ------ 5 ---- ------ ", g.text.toString());
	}

	/** Keeps the strings drawn and the glyph that each window on the digit strip shows. */
	private static class Recorder extends Graphics
	{
		final StringBuffer text = new StringBuffer();
		private final Image strip;
		private int clipX;

		Recorder(final Image[] digits)
		{
			// drawImage compares against this strip by identity, so digit images drawn from other
			// arrays add no text.
			strip = digits[2];
		}

		public void setClip(final int x, final int y, final int width, final int height)
		{
			// Only the left edge of the clip is needed, because it shows which glyph of the strip
			// is visible.
			clipX = x;
		}

		public void drawImage(final Image img, final int x, final int y, final int anchor)
		{
			if (img == strip)
			{
				// The strip is drawn shifted so that the clip covers one 8-pixel glyph: clipX 40
				// over x 0 gives glyph 5, and a window 80 pixels in gives 10, the colon.
				final int glyph = (clipX - x) / 8;
				text.append(glyph == 10 ? ":" : String.valueOf(glyph)).append(' ');
			}
		}

		public void setColor(final int rgb)
		{
		}

		public void fillRect(final int x, final int y, final int width, final int height)
		{
		}

		public void drawString(final String s, final int x, final int y, final int anchor)
		{
			// Strings get a trailing space, like the glyphs, so the test reads a single sequence.
			text.append(s).append(' ');
		}
	}
}
