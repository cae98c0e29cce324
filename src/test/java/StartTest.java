/*
 * Follows a fresh start from state 0 through 1 to the title at 2, checking that the logos exist at
 * once and that all 39 images of the six packs are loaded by the title; up then opens the menu at
 * 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashThenLoadingThenTitleThenMenu() throws Exception
	{
		final Game game = new Game();
		assertEquals(0, game.num("screenState"));
		for (Image logo : (Image[]) game.get("logoImages"))
			assertNotNull(logo);
		game.await(1);
		game.await(2);
		int images = 0;
		for (String pack : new String[] { "uiImages", "angelSprites", "devilSprites", "itemImages", "stoneImages", "digitImages" })
			for (Image image : (Image[]) game.get(pack))
			{
				assertNotNull(pack, image);
				images++;
			}
		assertEquals(39, images);
		game.key(Game.UP);
		game.await(3);
	}
}
