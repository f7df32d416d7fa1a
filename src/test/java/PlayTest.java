/*
 * Drives the real game frame by frame to check play. One Game.start and Game.takeOver before all
 * tests leave the MIDlet running with its own loop stopped. Each test then builds a level with
 * Game.newGame, presses keys or moves the player and monsters directly, steps frames, and reads
 * the GameView and Player statics. All tests share that one game and its static state, so each
 * sets up what it asserts on rather than relying on what an earlier test left. Monsters are looked
 * up by kind through Game.monster and bullets by owner through shots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// Started once for the class; takeOver stops the game thread so only Game.step advances
		// frames, which keeps every assertion below repeatable.
		Game.start();
		Game.takeOver();
	}

	/**
	 * Counts the bullets in flight that belong to one owner; these tests count the player's shots
	 * as owner 0 and the turret's as owner 1.
	 */
	static int shots(int owner)
	{
		int n = 0;
		for (int i = 0; i < GameView.bullets.size; i++) {
			if (((Bullet) GameView.bullets.get(i)).owner == owner) n++;
		}
		return n;
	}

	@Test
	public void newGameBuildsLevelOneFromTheMap()
	{
		Game.newGame(1);
		assertEquals(5, GameView.gameState);
		assertEquals(32, Player.posX); // the start marker at column 2, standing on row 14
		assertEquals(200, Player.posY);
		assertEquals(4, GameView.monsters.size); // two collectibles, a story trigger, a patroller
		assertEquals(2, Player.locksLeft);
		assertEquals(3, GameView.player.lives);
		// The countdown is held as two digits, tens then units, so this is 60.
		assertArrayEquals(new int[] {6, 0}, GameView.countdown);
		// Six score digits, all zero when a game starts.
		assertArrayEquals(new int[6], GameView.player.scoreDigits);
	}

	@Test
	public void playerMovesJumpsAndThrowsOneShotThatKillsAPatroller() throws Exception
	{
		GameView.checkpointStage = 4; // the story was read before
		Game.newGame(1);
		// Ten frames holding RIGHT must move the player off the start column, four frames of UP
		// must lift them, and stepping until onGround brings them back to 200.
		Game.view.keyPressed(Game.RIGHT);
		Game.step(10);
		Game.view.keyReleased(Game.RIGHT);
		assertTrue(Player.posX > 32);
		Game.view.keyPressed(Game.UP);
		Game.step(4);
		Game.view.keyReleased(Game.UP);
		assertTrue(Player.posY < 200);
		Game.stepUntil(() -> GameView.player.onGround, 40);
		assertEquals(200, Player.posY);

		// Stopping the patroller 40 pixels to the right keeps it in line with each shot; it must
		// survive two hits and be dead after the third.
		Monster patroller = Game.monster(4);
		patroller.vx = 0;
		patroller.x = Player.posX + 40;
		for (int hit = 1; hit <= 3; hit++) {
			assertFalse(patroller.dead);
			// FIRE is pressed twice in a row, yet the second press must not add a second player
			// shot.
			Game.view.keyPressed(Game.FIRE);
			Game.step(1);
			Game.view.keyReleased(Game.FIRE);
			Game.view.keyPressed(Game.FIRE);
			Game.step(1);
			Game.view.keyReleased(Game.FIRE);
			assertEquals(1, shots(0)); // one shot at a time
			// Each shot must be gone before the next one is thrown.
			Game.stepUntil(() -> shots(0) == 0, 40);
		}
		// One more frame lets the dead patroller drop out of the monster list.
		Game.step(1);
		assertNull(Game.monster(4));
		// computeScore turns the digits into the score: 25 for the kill, the two low digits being
		// 2 and 5.
		GameView.player.computeScore();
		assertEquals(25, GameView.player.score);
	}

	@Test
	public void scorePastTheTopDigitKeepsCounting()
	{
		Game.newGame(1);
		// 999999 plus 25 must give 1000024, so the carry out of the top digit is kept and the
		// score grows to seven digits.
		GameView.player.addScore(9, 9, 9, 9, 9, 9);
		GameView.player.addScore(0, 0, 0, 0, 2, 5); // a patroller's worth
		GameView.player.computeScore();
		assertEquals(1000024, GameView.player.score);
	}

	@Test
	public void turretShotsAndPatrollersCostALifeAndThePlayerStartsAgain() throws Exception
	{
		Game.newGame(2);
		// The test waits for the turret's first shot, then stands the player at x 150 on the floor
		// height, where that shot must take a life within 40 frames.
		Game.stepUntil(() -> shots(1) == 1, 100); // the turret on the right fires left
		Game.moveTo(150, 200);
		Game.stepUntil(() -> GameView.player.deathTimer > 0, 40);
		assertEquals(2, GameView.player.lives);
		// Once the death timer runs out, the player is back at the level start, 32 by 200.
		Game.stepUntil(() -> GameView.player.deathTimer == 0, 60);
		assertEquals(32, Player.posX);
		assertEquals(200, Player.posY);

		// 22 frames let the restart pause pass; the patroller is then put on the player and takes
		// another life, 2 down to 1.
		Game.step(22);
		Monster patroller = Game.monster(4);
		patroller.x = Player.posX;
		Game.step(1);
		assertEquals(1, GameView.player.lives);
	}

	@Test
	public void movingPlatformCarriesThePlayer() throws Exception
	{
		Game.newGame(3);
		Monster platform = Game.monster(1);
		// Waits until the level 3 platform moves left, then stands the player 24 pixels above its
		// y.
		Game.stepUntil(() -> platform.vx < 0, 40);
		Game.moveTo(platform.x, platform.y - 24);
		int startX = Player.posX;
		// Over 20 frames the player keeps that height and moves 40 pixels left, 2 per frame, so
		// the platform carries them.
		Game.step(20);
		assertEquals(platform.y - 24, Player.posY);
		assertEquals(-40, Player.posX - startX);
		assertTrue(GameView.player.onGround);
	}

	@Test
	public void platformWithNoWaypointBeforeColumnZeroLeavesToTheLeft()
	{
		Game.newGame(1); // level 1 has no waypoints
		// A platform is created by hand at column 9 on a level without waypoints; after 12 updates
		// its tileX must read -100 while it still moves at -2.
		Monster platform = new Monster(1, 9, (byte) 1, 0);
		for (int i = 0; i < 12; i++) platform.update(GameView.player);
		assertEquals(-100, platform.tileX);
		assertEquals(-2, platform.vx);
	}

	@Test
	public void takingEveryCollectibleOpensTheGoalThatEndsTheLevel() throws Exception
	{
		Game.newGame(1);
		Monster collectible;
		// Each frame spent standing on a collectible removes it, and the loop ends when no kind 5
		// monster is left.
		while ((collectible = Game.monster(5)) != null) {
			assertTrue(Player.locksLeft > 0);
			Game.moveTo(collectible.x, collectible.y - 8);
			Game.step(1);
		}
		assertEquals(0, Player.locksLeft);
		// Standing on the opened goal must lead to state 4 within 40 frames.
		Game.moveTo(Player.goalX, Player.goalY - 8);
		Game.stepUntil(() -> GameView.gameState == 4, 40);
		GameView.player.computeScore();
		int before = GameView.player.score;
		// The bonus is 100 per countdown unit left: with 45 left the score rises by 4500 by the
		// time play returns on level 2.
		int timeLeft = GameView.countdown[0] * 10 + GameView.countdown[1];
		Game.stepUntil(() -> GameView.gameState == 5, 1500);
		assertEquals(2, GameView.level);
		GameView.player.computeScore();
		assertEquals(before + 100 * timeLeft, GameView.player.score);

		// the end of level 4 ends the world and runs the high-score check
		Game.newGame(4);
		Game.monster(4).x = 280; // the ledge's patroller is at the far end
		while ((collectible = Game.monster(5)) != null) {
			Game.moveTo(collectible.x, collectible.y - 8);
			Game.step(1);
		}
		Game.moveTo(Player.goalX, Player.goalY - 8);
		// After level 4 the game must stop in state 6 with the NameForm up, not in play.
		Game.stepUntil(() -> GameView.gameState != 5 && GameView.gameState != 4, 1500);
		assertEquals(6, GameView.gameState);
		assertTrue(GameView.startup.display.getCurrent() instanceof NameForm);
	}

	@Test
	public void storyTriggerOpensItsPartOnce() throws Exception
	{
		// checkpointStage -1 means no story part was read, so the trigger must open state 7.
		GameView.checkpointStage = -1;
		Game.newGame(1);
		Monster trigger = Game.monster(0);
		Game.moveTo(trigger.x, trigger.y - 8);
		Game.step(2);
		assertEquals(7, GameView.gameState);
		int pages = 0;
		// NUM5 taps turn the pages until play returns, capped at 10 so a stuck story cannot hang
		// the test.
		while (GameView.gameState == 7 && pages < 10) {
			Game.tap(Game.NUM5);
			pages++;
		}
		assertTrue(pages > 1);
		assertEquals(5, GameView.gameState);
		// Reading the part moves checkpointStage from -1 to 0.
		assertEquals(0, GameView.checkpointStage);

		// replayed, the part read is not shown again
		Game.newGame(1);
		// With checkpointStage at 0, the same trigger must leave play running and stage at 1.
		trigger = Game.monster(0);
		Game.moveTo(trigger.x, trigger.y - 8);
		Game.step(2);
		assertEquals(5, GameView.gameState);
		assertEquals(1, GameView.stage);
	}

	@Test
	public void losingTheLastLifeShowsGameOverThenChecksTheScoreOnce() throws Exception
	{
		// The default table runs from 100 down to 82 in steps of 2; 150 goes first and pushes 82
		// off the end.
		Game.defaultTable();
		Game.gameOverWith(150);
		assertEquals("GAME OVER", GameView.strings[1].toString());
		assertEquals(6, GameView.gameState);
		assertArrayEquals(new int[] {150, 100, 98, 96, 94, 92, 90, 88, 86, 84}, GameView.highScores);
	}

	@Test
	public void starSoftKeyAndPauseLeadToTheMenuWhereContinueResumes()
	{
		// STAR during play must open the menu with Continue selected, and FIRE must resume the
		// same level and position.
		GameView.checkpointStage = 4; // the story was read before
		Game.newGame(2);
		Game.view.keyPressed(Game.RIGHT);
		Game.step(10);
		Game.view.keyReleased(Game.RIGHT);
		Game.step(10);
		int x = Player.posX;
		Game.tap(Game.STAR);
		assertEquals(1, GameView.gameState);
		assertEquals(0, GameView.menuIndex); // Continue
		Game.tap(Game.FIRE);
		assertEquals(5, GameView.gameState);
		assertEquals(2, GameView.level);
		assertEquals(x, Player.posX);

		// SOFT_LEFT opens the menu on the press alone; after resuming, pauseApp must also leave
		// the game in the menu.
		Game.view.keyPressed(Game.SOFT_LEFT);
		assertEquals(1, GameView.gameState);
		Game.view.keyReleased(Game.SOFT_LEFT);
		Game.tap(Game.FIRE);
		GameView.startup.pauseApp();
		assertEquals(1, GameView.gameState);
	}

	@Test
	public void monsterAboveTheViewIsOffScreen()
	{
		// The camera is set directly, so no level is built; a single update must clear onScreen.
		GameView.cameraTileX = 0;
		GameView.cameraTileY = 2;
		Monster turret = new Monster(3, 0, (byte) 2, 3);
		turret.y = 4; // row 0, above the first visible row but one
		turret.update(GameView.player);
		assertFalse(turret.onScreen);
	}

	@Test
	public void walkerIsHarmless()
	{
		Game.newGame(1);
		// posY >> 4 turns pixels into 16-pixel tiles, so the walker stands one row below the
		// player's tile and must not cost a life.
		Monster walker = new Monster(Player.posX >> 4, (Player.posY >> 4) + 1, (byte) 7, 6);
		walker.update(GameView.player);
		assertEquals(3, GameView.player.lives);
	}

	@Test
	public void spentSpawnerPutsItsTileBackInItsOwnRow()
	{
		Game.newGame(1);
		// Pixel 48,64 is tile column 3, row 4; with ttl 0 the first shoot spends the spawner, the
		// next returns false, and tile 13 is back at 3 + 4 × 32 = 131.
		Enemy spawner = new Enemy(48, 64, 8, new Random(1), 13);
		spawner.ttl = 0;
		spawner.shoot(GameView.enemies, GameView.random);
		assertFalse(spawner.shoot(GameView.enemies, GameView.random));
		assertEquals(13, GameView.tileMap[3 + (4 << 5)]);
	}

	@Test
	public void spawnerIsDrawnWithoutCuttingTheFrameShort()
	{
		Game.newGame(1);
		// A spawner one tile right of the player must still be in the list after updateEnemies.
		GameView.enemies.add(new Enemy(Player.posX + 16, Player.posY, 8, GameView.random, 13));
		GameView.updateEnemies();
		assertEquals(1, GameView.enemies.size);
	}
}
