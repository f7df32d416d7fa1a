import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest
{

	@Test
	public void menuShowsTheHighScoresWhenIdleAndExitSaves() throws Exception
	{
		// Without takeOver the game thread runs, so this test waits and sleeps instead of stepping
		// frames.
		Game.start();
		assertEquals("NEW GAME", GameView.strings[7].toString());
		assertEquals(1, GameView.menuIndex); // no game to continue yet

		// left idle, the menu gives way to the high-score table
		Game.waitFor(() -> GameView.timer < 150, 8000);
		assertArrayEquals(new int[] {100, 98, 96, 94, 92, 90, 88, 86, 84, 82}, GameView.highScores);
		assertEquals("[yuki, yoshi, kikoo, kaiko, titia, momo, pix, pix, pix, pix]", Arrays.toString(GameView.highScoreNames));

		// a key brings the menu back
		Game.view.keyPressed(Game.LEFT);
		Game.waitFor(() -> GameView.timer > 150, 1000);
		Game.view.keyReleased(Game.LEFT);

		for (int i = 0; i < 2; i++) {
			Game.view.keyPressed(Game.DOWN);
			// The sleeps let the game thread see each press and release.
			Thread.sleep(100);
			Game.view.keyReleased(Game.DOWN);
			Thread.sleep(100);
		}
		assertEquals(2, GameView.menuIndex);
		Game.view.keyReleased(Game.FIRE); // leaving the table latched FIRE until its release
		Game.view.keyPressed(Game.FIRE);
		// The third entry ends the MIDlet, which saves the store.
		Game.waitFor(() -> !GameView.running, 2000);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("yukiyo"));
	}
}
