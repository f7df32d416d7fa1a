/*
 * Checks the high-score flow end to end. Each test resets the saved table, loses a game with a
 * chosen score through Game.gameOverWith, types a name in the NameForm and waits for the menu. The
 * game's score submission is sent through the http.proxy properties to a local port, where either
 * the ScoreServer stub runs as a child process or nothing listens. The last test also checks what
 * loadHighScores reads back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest
{

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		Game.start();
		Game.takeOver();
	}

	@Before
	public void freshSave() throws Exception
	{
		// Every test starts from the default table, so the rankings asserted below are fixed.
		Game.defaultTable();
	}

	static int freePort() throws Exception
	{
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// port can be handed on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Types the name in NameForm and takes OK, then waits for the table to come back. */
	static void enterName(String name) throws Exception
	{
		assertTrue(GameView.startup.display.getCurrent() instanceof NameForm);
		NameForm.nameField.setString(name);
		// The OK command is fired straight at the view, as the form would, and the state is still
		// 6 before the table returns to the menu.
		Game.view.commandAction(NameForm.okCommand, GameView.startup.display.getCurrent());
		assertEquals(6, GameView.gameState);
		Game.stepUntil(() -> GameView.gameState == 1, 5000);
	}

	@Test
	public void topScoreIsSentAndStandsUnderTheNameTheServerGave() throws Exception
	{
		int port = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the stub from source in its own JVM, with errors merged into its output so its log
		// lines can be read.
		Process server = new ProcessBuilder(java, "stubs/ScoreServer.java", Integer.toString(port)).redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
			// Waiting for its first line makes sure the stub listens before the game posts.
			assertTrue(log.readLine().startsWith("score server stand-in"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(port));

			Game.gameOverWith(95);
			enterName("Kim");
			// 95 beats 94 in the default table and lands fourth, index 3, under the name the stub
			// sent back.
			assertEquals("score 95 by Kim (1 kept)", log.readLine());
			assertEquals("Kim", GameView.highScoreNames[3]);
			assertArrayEquals(new int[] {100, 98, 96, 95, 94, 92, 90, 88, 86, 84}, GameView.highScores);
			assertEquals("kaiko", GameView.highScoreNames[4]);
			assertTrue(GameView.timer <= 150); // the table is what shows
		} finally {
			server.destroy();
		}
	}

	@Test
	public void withNoServerTheTypedNameStands() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// A port that was just free has no listener, so the submission fails and the typed name
		// stays.
		System.setProperty("http.proxyPort", Integer.toString(freePort()));
		Game.gameOverWith(300);
		enterName("Lonely");
		assertEquals("Lonely", GameView.highScoreNames[0]);
		assertEquals(300, GameView.highScores[0]);
	}

	@Test
	public void scoreBelowTheTopFiveGoesStraightToTheMenu() throws Exception
	{
		Game.gameOverWith(50);
		// 50 is below fifth place, 92, so no name is asked and the table is unchanged.
		assertEquals(1, GameView.gameState);
		assertArrayEquals(new int[] {100, 98, 96, 94, 92, 90, 88, 86, 84, 82}, GameView.highScores);
	}

	@Test
	public void tableNameAndProgressAreReadBackAtTheNextStart() throws Exception
	{
		System.setProperty("http.proxyPort", Integer.toString(freePort()));
		Game.gameOverWith(120);
		GameView.checkpointStage = 2;
		enterName("Ada");
		// The statics are cleared first, so the asserts can only pass on values read back; the
		// name comes back in lower case.
		GameView.highScores = null;
		GameView.highScoreNames = null;
		GameView.playerName = null;
		GameView.checkpointStage = -1;
		GameView.unlockedLevels = 0;
		GameView.loadHighScores();
		assertEquals(120, GameView.highScores[0]);
		assertEquals("ada", GameView.highScoreNames[0]);
		assertEquals(2, GameView.checkpointStage);
		assertEquals(1, GameView.unlockedLevels);

		Game.gameOverWith(110);
		// The form opens filled with the last name typed.
		assertEquals("Ada", NameForm.nameField.getString());
	}
}
