/*
 * Runs the game as a MIDlet that switches the screen between one reusable Form and the
 * PenaltyCanvas. startApp shows the Splash, whose hide calls determineState to choose the first
 * screen. After that, commandAction either updates state or forwards the command to the canvas as
 * a fire key, and refreshCommands rebuilds the form content and the commands of whichever screen
 * the state selects. The static instance lets Splash and exit reach the running MIDlet.
 */
package solrora;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class AveaPenalti extends MIDlet implements CommandListener {
	/**
	 * Set in the constructor and cleared by exit.
	 */
	public static AveaPenalti instance;

	private Splash splash;

	private Display display;

	private PenaltyCanvas canvas;

	private Form form;

	private ChoiceGroup playerChoice;

	private TextField nameField;

	private Command cmdExit, cmdContinue, cmdNew, cmdProceed, cmdRetry,
			cmdSave, cmdList, cmdOk, cmdSquad;
	
	/**
	 * States 1, 2, 4 and 5 show the form; any other value, such as gameState, shows the canvas,
	 * and the canvas's own state then picks the commands.
	 */
	public static byte demoOverState = 1;
	public static byte demoFirstState = 2;
	public static byte gameState = 3;
	public static byte selectState = 4;
	public static byte saveState = 5;

	public byte state;

	/**
	 * Builds every screen and command up front, so startApp only adds the splash; the canvas and
	 * the form both report their commands to this listener.
	 */
	public AveaPenalti() {
		instance = this;
		playerChoice = new ChoiceGroup("Oyuncular", Choice.EXCLUSIVE,
				PenaltyCanvas.PLAYER_NAMES, null);

		nameField = new TextField("Kayit ismi", "", 10, TextField.ANY);

		display = Display.getDisplay(this);

		cmdExit = new Command("Cikis", Command.CANCEL, 1);
		cmdContinue = new Command("Devam", Command.OK, 1);
		cmdNew = new Command("Yeni", Command.OK, 1);
		cmdProceed = new Command("Devam", Command.OK, 1);
		cmdRetry = new Command("Tekrar", Command.OK, 1);
		cmdSave = new Command("Kaydet", Command.OK, 1);
		cmdList = new Command("Liste", Command.OK, 1);
		cmdOk = new Command("Tamam", Command.OK, 1);
		cmdSquad = new Command("Kadro", Command.OK, 1);

		form = new Form("Avea Penalti");

		canvas = new PenaltyCanvas();

		canvas.setCommandListener(this);
		form.setCommandListener(this);
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void startApp() {
		// startApp also runs when the MIDlet resumes from a pause, and each run creates and shows
		// a new Splash.
		splash = new Splash(display);
		splash.show();
	}

	/*
	 * This method is used to identify current state of game path
	 * 
	 */

	public void determineState() {
		// Game over is checked first, so it takes priority over the first-run notice.
		if (canvas.isGameOver()) {
			state = demoOverState;
		} else if (canvas.hasNoRecord() && canvas.gameLimit > 0) {
			state = demoFirstState;
		} else {
			state = selectState;
			// resetMatch ends in refreshCommands. Asking twice for the form makes MicroEmulator
			// send its hideNotify last, and the player list then loses its focus.
			canvas.resetMatch();
			return;
		}
		refreshCommands();
	}
	
	//instance commands  played over PenaltyCanvas
	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cmdExit) {
			canvas.stopGame();
			exit();
		} else if (cmd == cmdContinue || cmd == cmdNew) {
			canvas.handleFireKey(Canvas.FIRE);
		} else if (cmd == cmdProceed) {
			// cmdProceed sits on both screens: on the canvas it acts as the fire key, and on the
			// form its meaning follows state.
			if (disp == canvas)
				canvas.handleFireKey(Canvas.FIRE);
			else if (state == demoFirstState) {
				state = selectState; // to select player after info display
				canvas.resetMatch();
				refreshCommands();
			} else if (state == selectState) {
				// select player cmd pushed
				state = gameState;
				display.setCurrent(canvas);
				// The chosen list index is passed to the canvas as the selected player.
				canvas.setSelectedIndex(playerChoice.getSelectedIndex());
				canvas.repaint();
				refreshCommands();
			}
		} else if (cmd == cmdSquad) {
			state = selectState;
			refreshCommands();
		} else if (cmd == cmdRetry) {
			canvas.beginKick();
			refreshCommands();
		} else if (cmd == cmdSave) {
			// Pressed on the canvas, Save only switches to the name form; pressed on that form, it
			// stores the typed name and returns to the canvas.
			if (disp == form) {
				canvas.saveName(nameField.getString());
				state = gameState;
				display.setCurrent(canvas);
			} else
				state = saveState;
			refreshCommands();
		} else if (cmd == cmdList) {
			canvas.setState(PenaltyCanvas.STATE_TABLE);
			canvas.repaint();
			refreshCommands();
		} else if (cmd == cmdOk) {
			canvas.handleFireKey(Canvas.FIRE);
		}
	}

	public void refreshCommands() {

		// Every command is removed from both screens before the current state's own set is added,
		// so no command from an earlier state remains.
		canvas.removeCommand(cmdExit);
		canvas.removeCommand(cmdContinue);
		canvas.removeCommand(cmdNew);
		canvas.removeCommand(cmdProceed);
		canvas.removeCommand(cmdRetry);
		canvas.removeCommand(cmdSave);
		canvas.removeCommand(cmdList);
		canvas.removeCommand(cmdOk);
		canvas.removeCommand(cmdSquad);
		form.removeCommand(cmdSave);
		form.removeCommand(cmdExit);
		form.removeCommand(cmdProceed);
		if (state == demoOverState || state == demoFirstState
				|| state == selectState || state == saveState) {
			// one of the forms is displaying;
			for (int i = form.size() - 1; i >= 0; i--) {
				form.delete(i);
			}
			if (state == demoOverState) {
				form
						.append("Avea Penalti demo s\u00fcr\u00fcm\u00fcn\u00fcn kullanim hakki bitmistir! Oyunun tam s\u00fcr\u00fcm\u00fcn\u00fc sitemizden indirebilirsiniz.");
				form.addCommand(cmdExit);
			} else if (state == demoFirstState) {
				form
						.append("Avea Penalti demo s\u00fcr\u00fcm\u00fcn\u00fc ilk kez kullanmaktasiniz. Toplam "
								+ canvas.gameLimit
								+ " oyun hakkiniz bulunmaktadir. Oyunun tam s\u00fcr\u00fcm\u00fcn\u00fc sitemizden indirebilirsiniz.");
				form.addCommand(cmdProceed);
			} else if (state == selectState) {
				form.append("Lutfen bir futbolcu seciniz:");
				form.append(playerChoice);
				form.addCommand(cmdProceed);
			} else if (state == saveState) {
				form.append(nameField);
				form.addCommand(cmdSave);
			}
			display.setCurrent(form);
		} else {
			// the canvas is displaying the state of the game
			byte canvasState = canvas.getState();
			// Exit is offered in every canvas state.
			canvas.addCommand(cmdExit);
			if (canvasState == PenaltyCanvas.STATE_READY
					|| canvasState == PenaltyCanvas.STATE_POWER
					|| canvasState == PenaltyCanvas.STATE_HEIGHT
					|| canvasState == PenaltyCanvas.STATE_DIRECTION
					|| canvasState == PenaltyCanvas.STATE_CURVE) {
				// Changing the squad is offered only in STATE_READY.
				if (canvasState == PenaltyCanvas.STATE_READY)
					canvas.addCommand(cmdSquad);
				canvas.addCommand(cmdContinue);
			} else if (canvasState == PenaltyCanvas.STATE_NEXT_SHOT) {
				canvas.addCommand(cmdProceed);
				canvas.addCommand(cmdRetry);
			} else if (canvasState == PenaltyCanvas.STATE_FINISHED) {
				canvas.addCommand(cmdNew);
				canvas.addCommand(cmdRetry);
				canvas.addCommand(cmdList);
				if (canvas.isTopFiveScore())
					canvas.addCommand(cmdSave);
			} else if (canvasState == PenaltyCanvas.STATE_TABLE) {
				canvas.addCommand(cmdOk);
			}
		}

	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * This method sort the scores according to user points
	 * 
	 * @param toSort
	 *            This Vector holds the user scores; it is emptied while
	 *            sorting
	 */
	
	public static RecordManager.Score[] sortScores(Vector toSort) {
		// Selection sort into descending points: each pass finds the highest remaining score,
		// removes it from toSort and appends it, so n scores take n passes; an empty Vector gives
		// a zero-length array.
		RecordManager.Score[] sorted = new RecordManager.Score[toSort.size()];
		if (toSort.size() > 0) {
			int i = 0;
			while (toSort.size() != 0) {
				RecordManager.Score max = (RecordManager.Score) toSort
						.firstElement();
				int maxIndex = 0;
				for (int j = 0; j < toSort.size(); j++) {
					// The strict > keeps the earliest of equal scores, so ties stay in input
					// order; points 3, 7, 7 give the 7 at index 1, then the other 7, then 3.
					if (((RecordManager.Score) toSort.elementAt(j)).points > max.points) {
						max = (RecordManager.Score) toSort.elementAt(j);
						maxIndex = j;
					}
				}
				toSort.removeElementAt(maxIndex);
				sorted[i++] = max;
			}
			return sorted;
		} else
			return sorted;
	}

	public PenaltyCanvas getCanvas() {
		return canvas;
	}

}
