/*
 * Reads the purchase settings from the application properties and passes them to the purchase form
 * and game canvas through their static fields. It also switches the display between the game
 * canvas and the purchase form. On first start it shows the canvas in scenario 8, which the canvas
 * runs as its logo update.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BlockEliminateScreen;
import unnamed.PurchaseForm;
import unnamed.ScenarioCanvas;
import unnamed.StartScreen;

public class GameEnter extends MIDlet {
	/**
	 * switch screen
	 * 
	 * @param s: 0 to game, any other value to purchase 
	 */
	public final void switchScreen(int s){
		if(s == 0){
			display.setCurrent(canvas);
		}else{
			// Restores the purchase prompt and clears smsSent, so the next confirm sends a new
			// message.
			purchaseForm.resetPrompt();
			display.setCurrent(purchaseForm);
		}
	}
	
	public boolean started = false;
	public ScenarioCanvas canvas;
	public Display display;
	public String phoneNumber, smsContent;
	public int trialTimes;
	public PurchaseForm purchaseForm;
	
	public GameEnter(){
		canvas = new BlockEliminateScreen(this);
		display = Display.getDisplay(this);
		phoneNumber = getAppProperty("num");
		smsContent = getAppProperty("con");
		final String trialTimes = getAppProperty("t");
		PurchaseForm.phoneNumber = phoneNumber;
		PurchaseForm.smsContent = smsContent;
		try {
			this.trialTimes = Integer.parseInt(trialTimes);
		} catch (Exception e) {
			// A missing or non-numeric "t" property falls back to 3.
			this.trialTimes = 3;
		}
		// Must be set before the form is built, because its prompt text reads trialCount when the
		// form is created.
		PurchaseForm.trialCount = this.trialTimes;
		BlockEliminateScreen.saveInterval = this.trialTimes;
		purchaseForm = new PurchaseForm(this);
		new StartScreen(this);
	}
	public final void startApp() {
		// The flag keeps a later resume from sending the canvas back to scenario 8.
		if (!started) {
			canvas.scenario = 8;
			display.setCurrent(canvas);
			started = true;
		}
	}
	public final void pauseApp() {
	}
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
		System.gc();
	}
	public final void requestExit() {
		exitApp();
	}
	/**
	 * Exit this game
	 */
	public final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
