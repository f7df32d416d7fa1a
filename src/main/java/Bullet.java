/**
 * A projectile. vx is four times the given delta except for kind 0. Construction kind 3 becomes
 * kind 2 with frameRow 16.
 */
public final class Bullet {

    /**
     * Positions and sizes are in pixels and tiles are 16 pixels square, so shifting a coordinate
     * right by 4 gives its tile column or row. bounceVy is set only for kind 0 and holds the
     * upward speed of its next floor bounce.
     */
    public int x, y, vx, vy, xInterval, yInterval, xTimer, yTimer, width, height, owner, animFrame, frameRow, bounceVy;
    public byte kind, life;
    public boolean dead = false;

    /**
     * owner is compared with targetOwner in overlaps, so it decides which side the shot can hit.
     * An unknown kind keeps width and height 0 and the given life.
     */
    public Bullet(int owner, byte kind, int x, int y,
            int xDelta, int yDelta, int xInterval, int yInterval, int initialLife) {
        this.kind = kind;
        this.owner = owner;
        // The initialLife argument is replaced by 35 for every known kind.
        life = (byte) initialLife;
        this.xInterval = xInterval;
        this.xTimer = xInterval;
        this.yInterval = yInterval;
        this.yTimer = yInterval;
        // For example, xDelta 1 gives a move of 4 pixels, and kind 0 below resets it to 1.
        vx = xDelta << 2;
        vy = yDelta;
        this.x = x;
        this.y = y;

        switch (kind) {
            case 0:
                vx = xDelta;
                animFrame = 0;
                frameRow = 0;
                width = 6;
                height = 6;
                life = 35;
                bounceVy = -8;
                break;
            case 1:
                animFrame = 7;
                frameRow = 0;
                width = 9;
                height = 9;
                life = 35;
                break;
            case 2:
                animFrame = 16;
                frameRow = 0;
                width = 16;
                height = 16;
                life = 35;
                vy = -1;
                break;
            case 3:
                animFrame = 16;
                frameRow = 16;
                width = 16;
                height = 16;
                life = 35;
                vy = -1;
                this.kind = 2;
                break;
        }
        // Shifts the start to the side the shot travels: 11 pixels right when vx is positive, and
        // 4 pixels left otherwise, including when vx is 0.
        if (vx > 0) {
            this.x += 11;
        } else {
            this.x -= 4;
        }
    }

    /**
     * The view, screen and list parameters are not read here; each call only moves the bullet,
     * counts down its life, tests the tile under its centre and applies gravity.
     */
    public final void update(int viewX, int viewY, int screenWidth, int screenHeight, ObjectList bullets) {
        // tick delays 
        if (xTimer > 0) {
            xTimer--;
        } else {
            x += vx;
            xTimer = xInterval;
        }
        if (yTimer > 0) {
            yTimer--;
        } else {
            y += vy;
            yTimer = yInterval;
        }

        // life function
        int tileX = ((x + (width >> 1)) >> 4),
                tileY = ((y + (height >> 1)) >> 4);
        // A life that starts at 0 or below is never decremented and never triggers death here.
        if (life > 0) {
            life--;
        }
        if (life == 0) {
            dead = true;
        }
        // out of bound check
        int tilePosition = tileX + (tileY << 5);
        // The map is indexed as row times 32 plus column. This bounds test keeps the lookup inside
        // columns 0 to 21 and rows 0 to 17.
        if (tileX < 0 || tileY < 0 || tileX > 21 || tileY > 17) {
            dead = true;
        } else {
            byte mapTile = GameView.tileMap[tilePosition];
// collision check with walls
            if (mapTile > 8 && mapTile < 22) {
                switch (kind) {
                    case 0:
                        // bounce off floors and walls, ceilings are ignored
                        if (mapTile < 13) {
                            if (vy > 0) {
                                // The bullet is snapped onto the top of the floor tile. Each
                                // bounce is one weaker than the last, -8, then -7, and so on,
                                // until bounceVy reaches 0 and the bounces stop.
                                y = (tileY << 4) - height;
                                vy = bounceVy;
                                if (bounceVy < 0) {
                                    bounceVy++;
                                }
                            }
                        } else if (mapTile > 12) {
                            if (vx < 0) {
                                // The bullet is pushed out of the wall on the side it came from,
                                // then reverses.
                                x = (tileX << 4) + 16;
                            } else {
                                x = (tileX << 4) - width;
                            }
                            vx = -vx;
                        }
                        break;
                    // Kind 1 has no tile handling, so it flies until its life runs out or it
                    // leaves the bounds.
                    case 2:
                        // destroyed when landing on a floor
                        if (mapTile < 13) {
                            if (vy > 0) {
                                dead = true;
                            }
                        }
                        break;
                }
            }
        }
        // Gravity adds 1 to vy per call, up to 8, for kinds 0 and 2 only. Kind 2 also cycles
        // animFrame through 16, 32, 48 and 64.
        switch (kind) {
            case 0:
                if (vy < 8) {
                    vy++;
                }
                break;
            case 2:
                if (vy < 8) {
                    vy++;
                }
                if (animFrame < 64) {
                    animFrame += 16;
                } else {
                    animFrame = 16;
                }
                break;
        }
    }

    /**
     * Returns true only when the owners match and the two boxes touch. Shared edges count as
     * touching because the comparisons are inclusive. A hit also marks the bullet dead.
     */
    public final boolean overlaps(int rectX, int rectY, int rectWidth, int rectHeight, int targetOwner) {
        if (owner != targetOwner) {
            return false;
        }
        int right = x + width;
        int bottom = y + height;
        int rectRight = rectX + rectWidth;
        int rectBottom = rectY + rectHeight;
        if (rectX <= right && rectRight >= x) {
            if (rectY <= bottom && rectBottom >= y) {
                dead = true;
                return true;
            }
        }
        return false;
    }
}
