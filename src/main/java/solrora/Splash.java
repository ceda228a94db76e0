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
	
	private boolean hidden;
	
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
		// A key press, a second key press and the timer's task, which cancel can't stop once it
		// runs, may all get here; only the first leaves the splash.
		synchronized (this) {
			if (hidden) return;
			hidden = true;
		}
		timer.cancel();
		AveaPenalti.instance.determineState();
	}
}
