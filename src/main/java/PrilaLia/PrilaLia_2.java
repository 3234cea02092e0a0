package PrilaLia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 *       PENGUIN CiRCUS GAME CLASS
 */
public class PrilaLia_2 extends MIDlet {
    
	private Display display;
	private PenguinCanvas gameCanvas = null; //game UI class
	private GameLoopThread engine = null; //game loop

	/**
	 * Set by the constructor, so getInstance returns null until the MIDlet has been constructed.
	 */
	private static PrilaLia_2 instance = null;

	public PrilaLia_2() {
	
	display = Display.getDisplay(this);
        gameCanvas = new PenguinCanvas(display);
        instance = this; 
        //game loop thread
        engine = new GameLoopThread(display, gameCanvas);
	} //end of constructor.
	
	public void startApp() {
	gameCanvas.showScreen();
        //run thread
	engine.start();
	
	} //end of startApp method
	
	
    public static PrilaLia_2 getInstance() {
        return instance;
    }

    /**
     * This only reports the paused state. The loop thread started in startApp keeps running.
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
