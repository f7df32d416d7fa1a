/**
 * Short-lived visual effect whose kind sets its size, starting frame and motion. tick is called
 * once per update: when timer runs out the frame advances by step and timer resets to 2. Kinds 0
 * to 2 set done and return false once the frame passes their last value. Kinds 3 and 4 set done
 * when their first timer expires but keep returning true and moving. Kind 4 follows a falling arc
 * whose sideways drift fades.
 */
public final class Effect {

    public int x, y, width, height, dx, dy, offset;
    public byte frame, step;
    public boolean done;
    public int kind;
    public byte timer;

    public Effect(int x, int y, byte type) {
        this.x = x;
        this.y = y;
        this.width = 16;
        this.height = 16;
        this.kind = type;
        this.dy = 0;
        this.dx = 0;
        // timer is the number of ticks before the first frame advance.
        this.timer = 3;
        step = 16;
        switch (this.kind) {
case 0:
    frame = 64;
    offset = 0;
    break;
case 1:
    frame = 0;
    offset = 0;
    break;
case 2:
    frame = 80;
    offset = 16;
    break;
case 3:
    width = 15;
    height = 8;
    timer = 10;
    frame = 0;
    offset = 16;
    this.dy = -2;
    step = 0;
    break;
case 4:
    width = 8;
    height = 8;
    timer = 8;
    frame = 16;
    offset = 16;
    this.dy = -4;
    step = 0;
    // The parity of y picks the drift direction: even y starts moving right at 6, odd y starts
    // moving left.
    if (this.y % 2 == 0) {
        this.dx = 6;
    } else {
        this.dx = -6;
    }
    break;
}

        done = false;
    }

    public final boolean tick() {
        timer--;
        // For example, kind 1 shows frames 0, 16, 32 and 48. The next frame is 64, which is past
        // 48, so the effect ends.
        if (timer == 0) {
            timer = 2;
            frame += step;
            switch (kind) {
                case 0:
                    if (frame > 96) {
                        done = true;
                        return false;
                    }
                    break;
                case 1:
                    if (frame > 48) {
                        done = true;
                        return false;
                    }
                    break;
                case 2:
                    if (frame > 96) {
                        done = true;
                        return false;
                    }
                    break;
                case 3:
                    done = true;
                    break;
                case 4:
                    done = true;
                    break;
            }
        }
        if (kind == 4) {
            if (dy < 8) {
                dy++;
            }
            // dy rises by one per tick from -4 up to 8. Whenever dy is even, dx steps one toward
            // 0.
            if (dy % 2 == 0) {
                if (dx > 0) {
                    dx--;
                } else {
                    if (dx < 0) {
                        dx++;
                    }
                }
            }
        }
        x += dx;
        y += dy;
        return true;
    }
}
