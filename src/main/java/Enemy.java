/*
 * Objects updated once per tick, whose type picks one of three behaviours, with update returning
 * false when the object should be removed. Type 8 covers a map tile: when the player moves upward
 * into it, it bounces and spawns random objects of types 0 to 6 until its count runs out, then
 * writes its saved tile back. Type 9 waits for the player to come near and type 7 starts at once;
 * both then hop with shrinking jumps and are removed on touch, raising lives or score. Other types
 * fly out with random speed, settle, and are removed on touch or when ttl expires.
 */
import java.util.Random;

public final class Enemy {

    public int x, y, vx, vy, spriteY, spriteX, jumpSpeed, baseY;
    public byte type, tile;
    public boolean grounded;
    public byte delay;
    public int ttl;

    /**
     * tile is stored only for type 8, which keeps the map tile it covers. rand is read only by the
     * default branch.
     */
    public Enemy(int x, int y, int type, Random rand, int tile) {
        this.type = (byte) type;
        this.x = x;
        this.y = y;
        delay = 1;
        spriteY = 0;
        grounded = false;

        // Types 5 and 6 also run the default branch for random velocity and lifetime; their sprite
        // cells are replaced after the switch.
        switch (this.type) {
            case 8:
                ttl = 6;
                this.tile = (byte) tile;
                baseY = this.y;
                vy = 0;
                break;
            case 9:
                vy = 0;
                vx = 0;
                jumpSpeed = -4;
                ttl = 0;
                spriteX = 80;
                spriteY = 16;
                grounded = true;
                break;
            case 7:
                vy = 0;
                vx = 0;
                jumpSpeed = -6;
                ttl = 0;
                spriteX = 64;
                spriteY = 16;
                break;
            default:
                ttl = 100;
                // (nextInt() << 1 >>> 1) clears the sign bit so the remainder is never negative.
                // This gives vy from -4 to -9 and a speed of 6 to 9 for vx, and about half the
                // draws flip vx to the left.
                vy = -(4 + (rand.nextInt() << 1 >>> 1) % 6);
                vx = 6 + (rand.nextInt() << 1 >>> 1) % 4;
                if ((rand.nextInt() << 1 >>> 1) % 4 < 2) {
                    vx = -vx;
                }
                jumpSpeed = 2;
                // The start point is jittered 0 to 7 pixels upward and -6 to +5 pixels sideways.
                this.y -= (rand.nextInt() << 1 >>> 1) % 8;
                this.x -= 6;
                this.x += (rand.nextInt() << 1 >>> 1) % 12;
                // For the default types, spriteX grows 16 per type, so type 0 gives 32 and type 4
                // gives 96.
                spriteX = 32 + (this.type << 4);
                break;
        }
        if (this.type == 6) {
            spriteX = 96;
            spriteY = 16;
        }
        if (this.type == 5) {
            spriteX = 32;
            spriteY = 16;
        }
    }

    /**
     * The first call only uses up delay. Each later call bounces the block and spawns one object,
     * so ttl 6 gives six objects. The call after that restores the tile and returns false.
     */
    public final boolean shoot(ObjectList enemies, Random rand) {
        if (delay > 0) {
            delay--;
            return true;
        } else {
            delay = 0;
            vy = -4;
            if (ttl <= 0) {
                // baseY is used instead of y because y may still be raised from a bounce.
                GameView.tileMap[((x >> 4) + ((baseY >> 4) << 5))] = tile;
                return false;
            }
            ttl--;
            enemies.add(new Enemy(x, y, (rand.nextInt() << 1 >>> 1) % 7, rand, 0));

        }
        return true;
    }

    public final boolean update(Player player, ObjectList enemies, Random rand) {
        int tileX = (x >> 4);
        int tileY = (y >> 4);

        // Objects more than 8 tiles left of the camera, or more than 8 tiles past the visible
        // width, are dropped. A type 8 block writes its tile back first.
        if (tileX < GameView.cameraTileX - 8 || tileX > GameView.cameraTileX + 8 + GameView.visibleTilesX) {

            if (type == 8) {
                GameView.tileMap[(tileX + (tileY << 5))] = tile;
            }
            return false;
        }
        if (type == 8) {
            // After a bounce the block falls back: vy grows by 1 up to 4 and y is clamped at
            // baseY.
            if (vy < 4) {
                vy += 1;
            }
            y += vy;

            if (y > baseY) {
                y = baseY;
                vy = 0;
            }
            // The player counts as near when its position is 24 pixels left or above through 16
            // pixels right or below this object.
            if (player.posX <= x + 16 && player.posX >= x - 24 && player.posY <= y + 16 && player.posY >= y - 24) {
                if (player.velY < 0) {
                    player.velY = 0;
                    if (!shoot(enemies, rand)) {
                        return false;
                    }
                }
            }
        } else if (type == 9 || type == 7) {
            if (player.posX <= x + 16 && player.posX >= x - 24 && player.posY <= y + 16 && player.posY >= y - 24) {
                if (type == 9) {
                    player.lives++;
                } else if (type == 7) {
                    player.addScore(0, 0, 0, 0, 1, 0);
                    player.tickTimer();
                }
                return false;
            }

            // Type 9 starts grounded and holds still until the player is within 48 pixels on both
            // axes.
            if (grounded) {
                if (player.posX <= x + 48 && player.posX >= x - 48 && player.posY <= y + 48 && player.posY >= y - 48) {
                    grounded = false;
                }
            } else {
                if (vy < 6) {
                    vy++;
                }
                if (tileY <= 22) {
                    // The tile below is reduced modulo 41, and a value above 16 counts as ground
                    // and starts the next hop. For type 7, jumpSpeed rises one per landing, so its
                    // hops go -6, -5 and so on until 0.
                    int tileBelow = GameView.tileMap[((tileX + ((tileY + 1) << 5)))] % 41;
                    if (tileBelow > 16) {
                        vy = jumpSpeed;
                        y = (tileY << 4);
                        if (jumpSpeed < 0) {
                            jumpSpeed++;
                        }
                    }
                } else {
                    // Below row 22 no tile is read; the object lands as if on ground.
                    vy = jumpSpeed;
                    y = (tileY << 4);
                    if (jumpSpeed < 0) {
                        jumpSpeed++;
                    }
                }
                y += vy;
            }
        } else {
            if (grounded) {
                if (player.posX <= x + 16 && player.posX >= x - 24 && player.posY <= y + 16 && player.posY >= y - 24) {
                    // Touching a settled object removes it. Type 4 also adds 125 to freezeTimer,
                    // capped at 1024.
                    ttl = 0;
                    switch (type) {
                        case 4:
                            player.freezeTimer += 125;
                            if (player.freezeTimer > 1024) {
                                player.freezeTimer = 1024;
                            }
                            break;
                    }
                    return false;
                }
            }
            if (type == 9) {
                ttl = 0;
            }
            if (vy < 8) {
                if (!grounded) {
                    vy++;
                }
                if (tileY == 0) {
                    grounded = true;
                    vy = vx = 0;
                }
            } else if (tileY > 0) {
                if (!grounded) {
                    vx = 0;
                }
                grounded = true;
                vy = -1;
            } else {
                vy = 0;
            }
            if (grounded && tileY > 0) {
                // A grounded object creeps up 1 pixel on each even GameView.timer until the tile
                // above it, reduced modulo 41, is above 16.
                int tileAboveEnemy = GameView.tileMap[((tileX + ((tileY - 1) << 5)))] % 41;
                if (tileAboveEnemy > 16) {
                    vy = 0;
                }
            }
            if (vx < 0 && !grounded) {
                vx++;
            }
            if (vx > 0 && !grounded) {
                vx--;
            }

            // Type 5 never counts down here, so it leaves only when touched or off screen. Other
            // types return false after 100 updates.
            if (type != 7 && type != 5) {
                ttl--;
            }
            if (ttl == 0) {
                return false;
            }
            x += vx;
            if (!grounded) {
                y += vy;
            } else {
                if (GameView.timer % 2 == 0) {
                    y += vy;
                }
            }
        }
        return true;
    }
}
