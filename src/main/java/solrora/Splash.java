package solrora;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Splash extends Canvas {
	private Display display;
	
	private Timer timer= new Timer();
	
	private Image logo;
	
	private Font font= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public Splash(Display display) {
		this.display= display;
		try { 
			logo= Image.createImage("/logo.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Relies on AveaPenalti.instance, which the MIDlet constructor sets before startApp.
	 */
	public void show() {
		display.setCurrent(this);
		AveaPenalti.instance.getCanvas().playGoalSound();
	}
	
	protected void keyPressed(int keyCode) {
		hide();
	}
	
	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(logo, getWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
	}
	
	protected void showNotify() {
		// Leaves the splash after 5000 ms unless a key press leaves it first.
		timer.schedule(new TimerTask(){
			public void run() {
				hide();
			}
		}, 5000L );
	}
	
	private void hide() {
		// Cancelling drops the pending task, so the timer won't call determineState after a key
		// press already did.
		timer.cancel();
		AveaPenalti.instance.determineState();
	}
}
