import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host inside the test's JVM. A test may take
 * over the game loop and run its frames one by one, so that what happens in play is repeatable.
 */
final class Game
{

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, STAR = Canvas.KEY_STAR, NUM5 = Canvas.KEY_NUM5;
	static GameView view;

	static void start() throws Exception
	{
		// The system class loader makes the MIDlet share the test's classes, so the tests read and
		// write the same static GameView fields.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Startup"});
		// State 1 is the menu, which is reached once start-up is done.
		waitFor(() -> GameView.gameState == 1, 10000);
		view = GameView.startup.canvas;
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Stops the game thread; from then on a frame runs only when the test steps it. */
	static void takeOver() throws InterruptedException
	{
		GameView.running = false;
		// This gives the game thread time to see the flag and finish the frame it is in.
		Thread.sleep(200);
	}

	static void step(int frames)
	{
		while (--frames >= 0) {
			GameView.frameEnd = System.currentTimeMillis();
			// State 5 is play. Every other state goes through updateState.
			if (GameView.gameState == 5) view.updateGame();
			else view.updateState();
		}
	}

	static void stepUntil(BooleanSupplier condition, int maxFrames) throws InterruptedException
	{
		while (!condition.getAsBoolean()) {
			if (--maxFrames < 0) throw new AssertionError("not reached");
			step(1);
			// The pause lets other threads, such as a score submission, make progress between
			// frames.
			Thread.sleep(2);
		}
	}

	static void tap(int key)
	{
		view.keyPressed(key);
		step(1);
		view.keyReleased(key);
		step(1);
	}

	/** Goes to the menu and picks New game, starting on the given level of world 1. */
	static void newGame(int level)
	{
		GameView.startup.display.setCurrent(view);
		// Releasing FIRE clears a press left latched from an earlier screen.
		view.keyReleased(FIRE);
		// With nothing to continue, the menu opens on New game.
		GameView.continueAvailable = false;
		GameView.enterMenu();
		view.keyPressed(FIRE);
		step(1);
		// The level is set between press and release, so the game starts on it.
		GameView.level = level;
		view.keyReleased(FIRE);
		step(23); // the level is built, then the player's start-up pause runs out
	}

	/** Drops the saved game, so the table is the default one again. */
	static void defaultTable() throws Exception
	{
		try {
			RecordStore store = RecordStore.openRecordStore("yukiyo", false);
			while (true) store.closeRecordStore(); // every handle still open
		} catch (RecordStoreNotOpenException e) {
			RecordStore.deleteRecordStore("yukiyo");
		} catch (RecordStoreNotFoundException e) {
		}
		GameView.loadHighScores();
	}

	static Monster monster(int kind)
	{
		for (int i = 0; i < GameView.monsters.size; i++) {
			Monster m = (Monster) GameView.monsters.get(i);
			if (m.kind == kind) return m;
		}
		return null;
	}

	/** Puts the player where a thing stands, as if walked there. */
	static void moveTo(int x, int y)
	{
		Player.posX = x;
		Player.posY = y;
	}

	/** Plays level 1 with the given score and its last life, and lets its patroller take that life. */
	static void gameOverWith(int score) throws InterruptedException
	{
		newGame(1);
		// The score is split into digits, e.g. 150 gives 0, 0, 0, 1, 5, 0. Anything from 100000 up
		// loses its higher digits.
		GameView.player.addScore(0, score / 10000 % 10, score / 1000 % 10, score / 100 % 10, score / 10 % 10, score % 10);
		GameView.player.lives = 1;
		Monster patroller = monster(4);
		// Putting the patroller on the player takes the last life.
		patroller.x = Player.posX;
		stepUntil(() -> GameView.gameState != 5, 200);
	}
}
