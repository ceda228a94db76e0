/*
 * Runs the MIDlet in MicroEmulator's headless mode and gives tests the player's view of it: key
 * presses, offered command labels and the shown form's text. It also reads and writes
 * PenaltyCanvas's private fields by reflection. midlet and canvas are fetched again on every start
 * and restart, so values set on an old canvas are gone afterwards. Every wait polls every 10 ms
 * and fails with an AssertionError after 15 seconds.
 */
package solrora;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The MIDlet running in MicroEmulator's headless phone, driven as a player drives it: keys go to
 * the shown screen and commands are picked among the ones it offers.
 */
class Phone {
	AveaPenalti midlet;

	PenaltyCanvas canvas;

	/** How far the keeper stood from home when the last shot's result came. */
	int keeperShift;

	/** Starts the MIDlet in a new phone with an empty record store; the splash shows. */
	static Phone start() {
		// Record stores are kept in memory, so a new phone starts with none; the system class
		// loader means the tests and the running MIDlet share one AveaPenalti class and its static
		// instance.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "solrora.AveaPenalti" });
		return new Phone().attach();
	}

	/** Starts the MIDlet again in the same phone, which keeps its record stores. */
	Phone restart() {
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach();
	}

	private Phone attach() {
		midlet = AveaPenalti.instance;
		canvas = midlet.getCanvas();
		// Every start and restart therefore hands tests the splash screen.
		waitFor(() -> current() instanceof Splash);
		return this;
	}

	void stop() {
		if (AveaPenalti.instance != null) {
			// The splash's timer would otherwise leave it later, on whichever MIDlet runs then.
			if (current() instanceof Splash)
				leaveSplash();
			canvas.stopGame();
			AveaPenalti.exit();
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Presses the keys of game actions, one right after another, and waits until the phone has
	 * handled them.
	 */
	void key(int... gameActions) {
		for (int gameAction : gameActions)
			access().keyPressed(canvas.getKeyCode(gameAction));
		AtomicBoolean handled = new AtomicBoolean();
		// This runnable is queued on the display after the presses, so the flag is set once the
		// event thread reaches it.
		Display.getDisplay(midlet).callSerially(() -> handled.set(true));
		waitFor(handled::get);
	}

	/** Presses FIRE and waits until the canvas leaves its state. */
	void fire() {
		byte before = canvas.getState();
		key(Canvas.FIRE);
		// A press that leaves the state unchanged makes this wait fail at the timeout.
		waitFor(() -> canvas.getState() != before);
	}

	/** Leaves the splash with a key press and waits for the form. */
	void leaveSplash() {
		key(Canvas.FIRE);
		waitFor(() -> current() instanceof Form);
	}

	/** Picks the first player, as the form offers, and waits for the game screen. */
	void toGame() {
		leaveSplash();
		command("Devam");
		waitFor(() -> current() == canvas);
	}

	Set<String> commands() {
		Set<String> labels = new HashSet<String>();
		for (Object ui : access().getCurrentUI().getCommandsUI())
			labels.add(((CommandUI) ui).getCommand().getLabel());
		return labels;
	}

	void command(String label) {
		for (Object ui : access().getCurrentUI().getCommandsUI()) {
			Command cmd = ((CommandUI) ui).getCommand();
			if (cmd.getLabel().equals(label)) {
				// The listener is called as the phone would call it for that command, with the
				// shown screen; the first command with that label is taken.
				access().commandAction(cmd, current());
				return;
			}
		}
		throw new AssertionError(label + " is not offered: " + commands());
	}

	/** The shown form's text: its strings, its items' labels and its choices. */
	String formText() {
		Form form = (Form) current();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item.getLabel() != null)
				text.append(item.getLabel()).append('\n');
			if (item instanceof StringItem)
				text.append(((StringItem) item).getText()).append('\n');
			if (item instanceof ChoiceGroup)
				for (int c = 0; c < ((ChoiceGroup) item).size(); c++)
					text.append(((ChoiceGroup) item).getString(c)).append('\n');
		}
		return text.toString();
	}

	/**
	 * Takes a shot from READY with the gauge marker held at each press: the loop is paused while
	 * the four gauges are read, as if the player pressed FIRE when the marker stood there. Returns
	 * the result state once the shot has ended.
	 */
	byte shoot(int power, int direction, int height, int curve) {
		fire();
		// With the loop stopped, each value set below stays put until FIRE reads it; the pause
		// lets the loop thread finish its sleep and end first.
		canvas.stopGame();
		pause(150);
		int[] marks = { power, direction, height, curve };
		for (int i = 0; i < marks.length; i++) {
			set("powerPos", marks[i]);
			fire();
		}
		// Restarting the loop plays the kick and the flight out to a result state.
		canvas.startGame();
		waitFor(() -> canvas.getState() != PenaltyCanvas.STATE_KICKING && canvas.getState() != PenaltyCanvas.STATE_IN_FLIGHT);
		byte result = canvas.getState();
		keeperShift = get("keeperCenterX") - get("keeperHomeX");
		waitFor(() -> canvas.getState() == PenaltyCanvas.STATE_NEXT_SHOT || canvas.getState() == PenaltyCanvas.STATE_FINISHED);
		// Lets the loop thread, which stops after its sleep, end before the next shot starts one.
		pause(150);
		return result;
	}

	byte goal() {
		return shoot(30, 30, 30, 30);
	}

	int get(String name) {
		// Only int fields work here: reflection boxes them as Integer, and a byte field would come
		// back as Byte and fail the cast.
		return ((Integer) getObject(name)).intValue();
	}

	Object getObject(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) {
		try {
			// Only fields declared in PenaltyCanvas itself are found, not inherited ones;
			// setAccessible opens the private ones.
			Field field = PenaltyCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so one that holds at the last poll
			// still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pause(10);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test rather than cutting a wait short.
			throw new AssertionError(e);
		}
	}
}
