/*
 * Entry point of the MIDlet. The constructor builds the canvas on the MIDlet's Display, publishes
 * the instance through getInstance, and hands the display and canvas to the game loop thread.
 * startApp shows the canvas and starts that thread only when it is not alive, because a Thread can
 * be started only once. destroyApp drops both references, clears the screen and reports the MIDlet
 * destroyed.
 */
package PrilaLia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 *       PENGUIN CiRCUS GAME CLASS
 */
public class PrilaLia extends MIDlet {
    
	private Display display;
	private PenguinCanvas gameCanvas = null; //game UI class
	private GameLoopThread engine = null; //game loop

	/**
	 * Set by the constructor, so getInstance returns null until the MIDlet has been constructed.
	 */
	private static PrilaLia instance = null;

	public PrilaLia() {
	
	display = Display.getDisplay(this);
        // Built before the loop thread, because the thread is handed this canvas.
        gameCanvas = new PenguinCanvas(display);
        instance = this; 
        //game loop thread
        engine = new GameLoopThread(display, gameCanvas);
	} //end of constructor.
	
	public void startApp() {
	gameCanvas.showPenguinUI();
        //run thread once; on a restore after pauseApp it is already running and goes on
	if (!engine.isAlive()) engine.start();
	
	} //end of startApp method
	
	
    public static PrilaLia getInstance() {
        return instance;
    }

    /**
     * This only reports the paused state. The loop thread started in startApp keeps running, and
     * the startApp that resumes the MIDlet shows the canvas again without starting it twice.
     */
    public void pauseApp() { notifyPaused(); }
    
	public void destroyApp (boolean unconditional)
	{
	//release references
	gameCanvas = null;
	engine = null;
	display.setCurrent(null);
	notifyDestroyed();
	} //end of destroyApp method

}
