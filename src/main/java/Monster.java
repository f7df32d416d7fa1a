/**
 * Map-placed actor updated once per tick, whose kind picks its behaviour. Kind 0 and kind 5 vanish
 * when the player touches them. Kind 1 is a platform that carries a player standing on it and
 * travels between marker tiles 39 to 42. Kinds 2 and 3 shoot right or left every 80 timer ticks.
 * Kind 4 patrols, turning at walls, ledges and markers, hurts on touch, and in variant 2 shoots at
 * a player ahead. Kind 7 patrols without ledge checks. hit wears down life, and update also sets
 * onScreen from the camera's tile window.
 */
public final class Monster {

    /**
     * Starting from the spawn tile, tileX and tileY hold the target tile kind 1 moves toward, and
     * dirX and dirY steer its search. A positive cooldown blocks kind 4 from shooting.
     */
    int x, y, vx, vy, dirX, dirY, tileX, tileY, pauseTicks, width, height,
            minFrame, maxFrame, frame, frameStep, facingRow, cooldown, life, variant;
    byte kind, frameTimer;
    boolean dead = false, onScreen;

    /**
     * tx and ty are tile coordinates turned into pixels. Kind 6 gets exactly the kind 4 setup and
     * is then stored as kind 4.
     */
    public Monster(int tx, int ty, byte type, int variant) {
        kind = type;
        this.variant = variant;
        x = (tx << 4);
        y = (ty << 4);
        width = 24;
        height = 24;
        tileX = (x >> 4);
        tileY = (y >> 4);

        dirX = -1;
        dirY = 1;

        vx = 0;
        vy = 0;
        frameTimer = 0;
        pauseTicks = 8;

        switch (kind) {
            case 0:
                life = 999;
                break;
            case 1:
                x += 8;
                minFrame = 0;
                maxFrame = 0;
                frame = 0;
                frameStep = 0;
                life = 999;
                break;
            case 2:
                minFrame = 0;
                frame = 0;
                frameStep = 0;
                life = 999;
                width = 16;
                height = 16;
                break;
            case 3:
                minFrame = 16;
                maxFrame = 16;
                frame = 16;
                frameStep = 0;
                life = 999;
                width = 16;
                height = 16;
                break;
            case 4:
                minFrame = 0;
                maxFrame = 32;
                // Uses the parity of x to start half the walkers at a different animation frame.
                // Since x is a multiple of 16, this is always minFrame here.
                frame = minFrame + ((x % 2) << 4);
                frameStep = 16;
                width = 16;
                height = 16;
                vx = -1;
                // life 2 means three hits: two decrements, then the third hit marks it dead.
                life = 2;
                break;
            case 5:
                minFrame = 0;
                maxFrame = 36;
                // The starting frame is picked at random from 0, 12, 24 and 36.
                frame = minFrame + (((GameView.random.nextInt() << 1 >>> 1) % 4) * 12);
                frameStep = 12;
                width = 12;
                height = 12;
                life = 999;
                break;
            case 6:
                minFrame = 0;
                maxFrame = 32;
                frame = minFrame + ((x % 2) << 4);
                frameStep = 16;
                width = 16;
                height = 16;
                vx = -1;
                life = 2;
                kind = 4;
                break;
            case 7:
                minFrame = 0;
                maxFrame = 32;
                frame = minFrame + ((x % 2) << 4);
                frameStep = 16;
                width = 16;
                height = 10;
                vx = -1;
                life = 999;
                break;
        }
        cooldown = 0;
    }

    public final void hit(byte shotLife) {
        if (life == 9999) {
            return;
        }
        // A hit pushes frame past maxFrame, so the next frame step reverses.
        frame = maxFrame + 16;
        // At life 0 a hit marks the monster dead, so it takes life + 1 hits in all.
        if (life > 0) {
            life--;
        } else {
            dead = true;
        }
    }

    /**
     * dir becomes the bullet's xDelta, so it moves 4 pixels per call. Kind 4 throws a kind 2
     * bullet from 8 pixels higher, which rises, then falls, and blocks the next shot for 60
     * updates.
     */
    public final void fire(int dir, int vy) {

        switch (kind) {
            case 2:
                GameView.bullets.add(new Bullet(1, (byte) 1, x, y + 3, dir, vy, 0, 0, 2));
                break;
            case 3:
                GameView.bullets.add(new Bullet(1, (byte) 1, x, y + 3, dir, vy, 0, 0, 2));
                break;
            case 4:
                GameView.bullets.add(new Bullet(1, (byte) 2, x, y - 8, dir, vy, 0, 0, 2));
                cooldown = 60;
                break;
        }
    }

    public final void update(Player player) {
        // This is the tile under a point 8 pixels in from the top-left corner, with y taken one
        // step ahead.
        int thisX = (x + 8) >> 4;
        int thisY = (y + vy + 8) >> 4;
        int testX, testY, testTile;
        boolean search = false;
        int playerX = player.posX;
        int playerY = player.posY;

        if (kind == 0) {
            if (x <= playerX + 24 && x + width >= playerX) {
                if (y <= playerY + 24 && y + height >= playerY) {
                    dead = true;
                }
            }
        } else if (kind == 1) {
            // A player within 20 pixels sideways, 12 to 28 pixels above, and not rising is placed
            // 24 pixels above the platform's next y and shifted by vx, so it rides along.
            if (playerX <= x + 20 && playerX + 20 >= x && playerY >= y - 28 && playerY <= y - 12
                    && GameView.player.velY >= 0) {
                player.posY = y - 24 + vy;
                player.posX += vx;
                player.velY = 0;
                player.onGround = true;
            }

        } else {
            if (x <= playerX + 24 && x + width >= playerX) {
                if (y <= playerY + 24 && y + height >= playerY) {
                    if (kind == 5) {
                        dead = true;
                    } else {
                        // Only kinds above 3 hurt on touch, except the harmless walker.
                        if (kind > 3 && kind != 7) {
                            player.loseLife();
                        }
                    }
                }
            }
        }

        // The frame advances every fourth call and swings between minFrame and maxFrame. For kind
        // 4 this gives 0, 16, 32, 16, 0.
        if (frameTimer > 0) {
            frameTimer--;
        } else {
            frameTimer = 3;
            frame += frameStep;
            if (frame >= maxFrame) {
                frameStep = -frameStep;
                frame = maxFrame;
                // The collectible's animation wraps from maxFrame back to 0 instead of reversing.
                if (kind == 5) {
                    // The frames shown are 0, 12 and 24, then 0 again.
                    frame = 0;
                    frameStep = 12;
                }
            } else if (frame <= minFrame) {
                frameStep = -frameStep;
                frame = minFrame;
            }
        }
        switch (kind) {
            case 7:
                // walk back and forth, turning at walls and marker tiles
                if (vx < 0) {
                    // Column 0 and columns past 20 act as walls. Tiles 8 to 21 block, marker 41
                    // turns a walker heading left, and marker 39 turns one heading right.
                    if (thisX == 0) {
                        vx = -vx;
                    } else {
                        byte leftTile = GameView.tileMap[(thisX - 1) + (thisY << 5)];
                        if (leftTile > 7 && leftTile < 22) {
                            vx = -vx;
                        } else {
                            if (leftTile == 41) {
                                vx = -vx;
                            }
                        }
                    }
                } else if (vx > 0) {
                    if (thisX > 20) {
                        vx = -vx;
                    } else {
                        byte rightTile = GameView.tileMap[(thisX + 1) + (thisY << 5)];
                        if (rightTile > 7 && rightTile < 22) {
                            vx = -vx;
                        } else {
                            if (rightTile == 39) {
                                vx = -vx;
                            }
                        }
                    }
                }
                break;
            case 1:// move towards the target tile; once there, wait, then search for the next waypoint tile


                // Moves 2 pixels per axis toward the target tile, and stops on an axis once that
                // axis's tile matches.
                if (tileX > thisX) {
                    vx = 2;
                } else {
                    if (tileX < thisX) {
                        vx = -2;
                    } else {
                        vx = 0;
                    }
                }
                if (tileY > thisY) {
                    vy = 2;
                } else {
                    if (tileY < thisY) {
                        vy = -2;
                    } else {
                        vy = 0;
                    }
                }
                testX = thisX;
                testY = thisY;
                search = false;
                // At the target, the platform holds still for pauseTicks calls before the search
                // runs.
                if (testX == tileX && testY == tileY) {
                    search = true;
                }
                while (search) {
                    if (pauseTicks > 0) {
                        pauseTicks--;
                        search = false;
                        vx = vy = 0;
                        continue;
                    }
                    // The search walks the column by dirY, bounces at rows 0 and 15, and steps one
                    // column by dirX on each bounce. It stops at a marker from 39 to 42, which
                    // becomes the new target with a 64-call pause.
                    testY += dirY;
                    if (testY > 15 || testY < 0) {
                        dirY = -dirY;
                        testY += dirY;
                        testX += dirX;
                    }
                    if ((GameView.tileMap[(testX) + (testY << 5)] > 38) && (GameView.tileMap[(testX) + (testY << 5)] < 43)) {
                        tileX = testX;
                        tileY = testY;
                        search = false;
                        pauseTicks = 64;
                    }
                    // Reaching column 0, or more than 16 columns past the old target, sets an
                    // off-map target of -100 or 256, so the platform keeps heading that way.
                    if (testX == 0) {
                        search = false;
                        tileX = -100;
                    } else if (testX > tileX + 16) {
                        search = false;
                        tileX = 256;
                    }

                    // Markers set the direction of later searches: 42 sets dirY down, 40 sets it
                    // up, 41 sets dirX right, and 39 sets it left.
                    testTile = GameView.tileMap[(testX) + (testY << 5)];
                    if (testTile == 42) {
                        dirY = 1;
                    }
                    if (testTile == 41) {
                        dirX = 1;
                    }
                    if (testTile == 40) {
                        dirY = -1;
                    }
                    if (testTile == 39) {
                        dirX = -1;
                    }
                }
                // the visibility check below uses the last searched tile
                thisX = testX;
                thisY = testY;
                break;
            case 2:
                // Kind 2 shoots right and kind 3 shoots left whenever GameView.timer is a multiple
                // of 80.
                if (GameView.timer % 80 == 0) {
                    fire(1, 0);
                }
                break;
            case 3:
                if (GameView.timer % 80 == 0) {
                    fire(-1, 0);
                }
                break;
            case 4:
                // walk back and forth, turning at walls, ledges and marker tiles
                if (vx < 0) {
                    if (thisX == 0) {
                        vx = -vx;
                    } else {
                        byte leftTile = GameView.tileMap[(thisX - 1) + (thisY << 5)];
                        if (leftTile > 7 && leftTile < 22) {
                            vx = -vx;
                        } else if (GameView.tileMap[(thisX - 1) + ((thisY + 1) << 5)] < 8) {
                            // if the tile to the left of it below is empty, turn around
                            vx = -vx;
                        } else {
                            if (leftTile == 41) {
                                vx = -vx;
                            }
                        }
                    }
                    if (vx > 0) {
                        // facingRow records the facing after a turn: height when moving right, 0
                        // when moving left.
                        facingRow = height;
                    }
                } else if (vx > 0) {
                    if (thisX > 20) {
                        vx = -vx;
                    } else {
                        byte rightTile = GameView.tileMap[(thisX + 1) + (thisY << 5)];
                        if (rightTile > 7 && rightTile < 22) {
                            vx = -vx;
                        } else if (GameView.tileMap[(thisX + 1) + ((thisY + 1) << 5)] < 8) {
                            // if the tile to the right of it below is empty, turn around
                            vx = -vx;
                        } else {
                            if (rightTile == 39) {
                                vx = -vx;
                            }
                        }
                    }
                    if (vx < 0) {
                        facingRow = 0;
                    }
                }
                // A variant 2 walker shoots only with cooldown 0, while the player is in its
                // direction of travel and within 48 pixels on both axes.
                if (variant == 2) {
                    if (cooldown != 0) {
                        break;
                    }
                    if ((vx > 0 && playerX > x) || (vx < 0 && playerX < x)) {
                        if (x <= playerX + 48 && x + 48 >= playerX) {
                            if (y <= playerY + 48 && y + 48 >= playerY) {
                                fire(vx, 0);
                            }
                        }
                    }
                }
                break;
        }

        // fire sets cooldown to 60 and the count already drops once in the same call, so the next
        // shot comes 60 calls later.
        if (cooldown > 0) {
            cooldown--;
        }

        x += vx;
        y += vy;
        // onScreen is true from one tile left of and above the camera through visibleTilesX and
        // visibleTilesY tiles past it. It uses the tile from before this call's move.
        if (thisX < GameView.cameraTileX - 1 || thisX > GameView.cameraTileX + GameView.visibleTilesX
                || thisY < GameView.cameraTileY - 1 || thisY > GameView.cameraTileY + GameView.visibleTilesY) {
            onScreen = false;
        } else {
            onScreen = true;
        }
    }
}
