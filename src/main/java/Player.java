/**
 * Tracks the player's pixel position, velocity, animation frame, lives, six-digit score and
 * two-digit timer, on a map of 16-pixel tiles. Each update call runs one step. While deathTimer
 * counts down it plays a falling death arc. Otherwise it checks for arrival at the goal once no
 * locks remain, applies gravity, floor and wall checks against GameView.tileMap (32 tiles per
 * row), then moves by the velocity. Position, goal, facing, lock count, pending sound and shot
 * cooldown are static, so all instances and the static throwShot share them.
 */
public final class Player
{

	public static int posX, posY; // position in pixels
	public int spawnX, spawnY;
	public static int goalX, goalY;
	public byte velX, velY;
	public boolean reached;
	public int timer;
	public static byte facing;
	public int frame, animSpeed;
	public int offsetY;
	public byte tick;
	public static int locksLeft;
	public static byte pendingSound;
	public static byte shotCooldown;
	public boolean frozen;
	public int freezeTimer;
	public int halt;
	public byte deathTimer;
	public int[] scoreDigits;
	public int score;
	public byte lives;
	public int[] timeDigits;
	public int timeTotal;
	public boolean onGround, pressed;

	public Player()
	{
		scoreDigits = new int[6];
		timeDigits = new int[2];
	}

	public final void reset()
	{
		deathTimer = 0;
		lives = 3;
		// i runs from 5 down to 0, so all six digits are cleared.
		for (int i = 6; --i >= 0;) scoreDigits[i] = 0;
		timeDigits[0] = 0;
		timeDigits[1] = 0;
		facing = 1;
		setPendingSound(0);
	}

	public final void resetAt(int x, int y) {
		// Tile coordinates become pixels by multiplying by 16, and the sprite is lifted 8 pixels;
		// tile (3,5) gives (48,72).
		posX = x << 4;
		posY = (y << 4) - 8;
		spawnX = x;
		spawnY = y;

		GameView.cameraOffsetX = 0;
		GameView.cameraOffsetY = 0;

		velX = 0;
		velY = 0;
		frame = 0;
		animSpeed = 24;
		tick = 1;
		offsetY = 0;
		onGround = false;
		timer = 0;
		// Starting frozen with halt at 20 keeps the player frozen for 20 update steps, during
		// which loseLife ignores hits.
		frozen = true;

		halt = 20;
		GameView.redraw = true;
		reached = false;
	}

	public final void computeScore()
	{
		// Digits are stored most significant first, so {0,0,1,2,3,4} gives 1234.
		score = scoreDigits[5] + 10 * scoreDigits[4] + 100 * scoreDigits[3] + 1000 * scoreDigits[2] + 10000 * scoreDigits[1] + 100000 * scoreDigits[0];
	}

	public final void addScore(int hundredThousands, int tenThousands, int thousands, int hundreds, int tens, int units)
	{
		scoreDigits[5] += units; // units
		scoreDigits[4] += tens; // tens
		scoreDigits[3] += hundreds; // hundreds
		scoreDigits[2] += thousands; // thousands
		scoreDigits[1] += tenThousands; // tens of thousands
		scoreDigits[0] += hundredThousands; // hundreds of thousands
			
		// digit rollover
		for (int i = 6; --i > 0;)
        {
            // Carries run from units up to index 1 only, so index 0 can exceed 9. Adding 7 units
            // to 5 gives 12, which becomes 2 with one carried into tens.
            while (scoreDigits[i] > 9)
            {
            	scoreDigits[i] -= 10;
                scoreDigits[i - 1]++;
            }
        }
	}

	public final void tickTimer()
	{
		timeDigits[1]++;
		timeTotal++;
		// Tens are at index 0. After 99, both digits and timeTotal wrap to 0.
		if (timeDigits[1] > 9) {
			timeDigits[1] = 0;
			timeDigits[0]++;
			if (timeDigits[0] > 9) {
				timeDigits[1] = 0;
				timeDigits[0] = 0;
				timeTotal = 0;
			}
		}
	}

	public final void loseLife()
	{
		// Only hits while not frozen and not already dying count. velY -4 makes the death fall
		// start upward. The last life uses a longer timer of 64 and fixes the final score.
		if (!frozen && (deathTimer <= 0)) {
			lives--;
			
			deathTimer = 50;
			velY = -4;
			
			if (lives == 0)
            {
                deathTimer = 64;
                computeScore();
            }
		}
	}

	public static final void setPendingSound(int id)
	{
		pendingSound = (byte)id;
	}

	public static final void throwShot(ObjectList bullets)
	{
		// After a throw the cooldown of 2 is lowered once per update step, but only on steps past
		// the death and goal checks.
		if (shotCooldown != 0) return;

		// The bullet starts 14 pixels below posY, moving 3 pixels per step in the facing direction
		// and 4 upward.
		bullets.add(new Bullet(0, (byte)0, posX, posY + 14, facing * 3, -4, 0, 0, 1));
		shotCooldown = 2;
		setPendingSound(pendingSound);
	}

	public final void update(int cameraTileX, int visibleTilesX)
	{
		// onGround is rewritten below, so the previous ground state (or a press) is kept for the
		// animation choices.
		boolean wasOnGround = false;
		if (onGround || pressed) wasOnGround = true;
		pressed = false;

		if (deathTimer > 0) {
			deathTimer--;
			// Gravity adds 1 per step to the fall, and when the timer reaches 0 the player
			// respawns at the stored spawn tile.
			frame = facing > 0 ? 0 : 24;
			offsetY = 48;
			posY += velY;
			posX += velX;
			velY++;
			if (deathTimer == 0) {
				resetAt(spawnX, spawnY);
			}
			return;
		}

		// The goal box is 24 pixels wide and spans 8 above to 16 below goalY. It counts only while
		// standing with no locks left, and the effect is spawned only on first arrival.
		if (posX >= goalX && posX <= (goalX + 24) && (posY >= goalY - 8) && (posY <= goalY + 16) && onGround && (locksLeft == 0)) {
			if (!reached) {
				timer = 0;
				GameView.effects.add(new Effect(posX, posY, (byte) 2));
			}
			reached = true;
		}

		//check collisions and apply map limits:
		//bottom-left pixel tile coordinate
		int coordX = posX >> 4;
		// overlapLeft is 1 when the player reaches more than 3 pixels into the next column; posX
		// 37 gives coordX 2 and coordX2 3.
		int overlapLeft = (posX + 16) % 16 > 3 ? 1 : 0;
		int coordX2 = coordX + overlapLeft;
		//bottom pixel tile coordinate
		int coordY = (posY + 20 + velY) >> 4;
		// The row below is included when the point 20 pixels down is more than 3 pixels into it
		// and posY is under 360.
		int overlapBottom = (posY + 20) % 16 > 3 && posY < 360 ? 1 : 0;
		int coordYbottom = coordY + overlapBottom;

		// The frame changes every second step, by animSpeed while walking on ground, and wraps to
		// 0 past 120.
		if (tick > 0) tick--;
		else {
			tick = 1;
			if (onGround) {
				if (velX != 0) frame += animSpeed;
				if (frame > 120) frame = 0;
			}
		}

		// Once at the goal the player stays grounded and frozen, and all movement is skipped.
		if (reached) {
			onGround = true;
			frozen = true;
			return;
		}

		//-- rising --
		if (velY < 0) {
			if (velY < 13) velY++;
			onGround = false;
			frame = facing > 0 ? 0 : 24;
			offsetY = 48;
		} else {
			// Tiles 9 to 12 in the row below act as floor. The index is x plus row times 32.
			// Landing snaps posY to (coordY+1)*16 - 24.
			if ((coordY >= 0
						&& GameView.tileMap[coordX + (coordY + 1 << 5)] > 8
						&& GameView.tileMap[coordX + (coordY + 1 << 5)] < 13)
					|| (GameView.tileMap[coordX2 + (coordY + 1 << 5)] > 8
					&& GameView.tileMap[coordX2 + (coordY + 1 << 5)] < 13)) {
				if (!wasOnGround) frame = 0;
				onGround = true;
				velY = 0;
				posY = ((coordY + 1) << 4) - 24;
			} else {
				onGround = false;
				frame = facing > 0 ? 0 : 24;
				offsetY = 48;
				// Falling speed grows by 1 per step, capped at 12.
				if (velY < 12) velY++;
			}
		}

		//x_travel
		if (velX < 0) {
			if (!wasOnGround) frame = 24;
			else offsetY = 24;
			facing = -1;
			// Tiles 12 to 21 block leftward motion when within 4 pixels of the tile's left edge.
			// The lower row is also tested while airborne. At the map's left edge posX is clamped
			// to 16.
			if (posX > 16 && coordY >= 0) {
				if (GameView.tileMap[coordX - 1 + (coordY << 5)] > 11
						&& posX % 16 < 4 && GameView.tileMap[coordX - 1 + (coordY << 5)] < 22) {
					velX = 0;
				}
				if (!wasOnGround && GameView.tileMap[coordX2 - 1 + (coordYbottom << 5)] > 11
						&& posX % 16 < 4 && GameView.tileMap[coordX2 - 1 + (coordYbottom << 5)] < 22) {
					velX = 0;
				}
			} else if (posX < 16) {
				posX = 16;
			}
		} else if (velX > 0) {
			if (!wasOnGround) frame = 0;
			else offsetY = 0;
			facing = 1;

			// check walls:
			if (coordY >= 0 && GameView.tileMap[coordX + 1 + (coordY << 5)] > 11
					&& GameView.tileMap[coordX + 1 + (coordY << 5)] < 22) {
				velX = 0;
			}
			// check for corners:
			if (coordYbottom >= 0 && !onGround && GameView.tileMap[coordX2 + (coordYbottom << 5)] > 11
					&& GameView.tileMap[coordX2 + (coordYbottom << 5)] < 22) {
				velX = 0;
			}
		} else if (velX == 0 && wasOnGround) {
			// Standing still on ground shows idle frame 96, with the row offset chosen by facing.
			frame = 96;
			offsetY = facing > 0 ? 0 : 24;
		}

		if (shotCooldown > 0) shotCooldown--;

		posX += velX;
		posY += velY;

		//screen border boundaries:
		if (posX < 0) posX = 0;
		if (posY < 0) posY = 0;

		// Respawn freezes the player until halt counts down; frozen is cleared only after that.
		if (halt > 0) {
			halt--;
			frozen = true;
			return;
		}
		frozen = false;

	}

}
