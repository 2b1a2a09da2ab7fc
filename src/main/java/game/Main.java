/*
 * Runs the game as a MIDlet: the constructor gets the Display, creates a GameCanvas and shows it.
 * The platform's start and pause calls go to the canvas's showNotify and hideNotify, and quit
 * clears the static canvas before calling notifyDestroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Main extends MIDlet {

    public static GameCanvas canvas;
    public static Display display;

    public Main() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
    }

    public void startApp() throws MIDletStateChangeException {
        canvas.showNotify();
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
        canvas = null;
        notifyDestroyed();
    }
}
