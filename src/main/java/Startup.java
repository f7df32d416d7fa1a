/*
 * MIDlet entry point that builds the GameView, registers itself in GameView.startup, and forwards
 * lifecycle calls. startApp shows the canvas and calls initGame, pauseApp calls resume, and
 * destroyApp calls stop. exit also tells the platform the MIDlet is destroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {

    public Display display;
    public GameView canvas;

    public Startup() {
        try {
            canvas = new GameView();
            GameView.startup = this;
        } catch (IOException e) {
            // startup continues without a game view
        }
    }

    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        canvas.initGame();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    protected final void pauseApp() {
        canvas.resume();
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
