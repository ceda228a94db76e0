/*
 * Plays each job of the game in a fresh headless phone, started before every test and stopped
 * after it. Tests act only through Phone, pressing keys and picking commands by label, then check
 * the canvas state, the offered labels, canvas fields read by reflection and pixels painted off
 * screen. Stored scores and canvas limits are put in place before the restart or splash exit that
 * makes the game read them.
 */
package solrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test for each job of the game, played in the headless phone. */
public class JobsTest {
	// The placeholder art's colours, and where the canvas puts the 176 x 144 field.
	static final int LOGO = 0x005AAA, NUMBER = 0x141478, PANEL = 11862312;
	static final int FIELD_TOP = 16;

	Phone phone;

	@Before
	public void start() {
		phone = Phone.start();
	}

	@After
	public void stop() {
		phone.stop();
	}

	/** What the screen shows, painted into an image of its size. */
	static int[] screen(Canvas screen) {
		// Paints into an off-screen image, so the pixels do not depend on when the phone last
		// repainted; any canvas other than Splash or PenaltyCanvas fails the cast.
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		if (screen instanceof Splash)
			((Splash) screen).paint(image.getGraphics());
		else
			((PenaltyCanvas) screen).paint(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static int pixel(Canvas screen, int x, int y) {
		// getRGB fills the array row by row with the width as scan length, hence y * width + x;
		// the mask drops the alpha byte so the value matches the 24-bit colour constants.
		return screen(screen)[y * screen.getWidth() + x] & 0xFFFFFF;
	}

	static HashSet<String> set(String... labels) {
		return new HashSet<String>(Arrays.asList(labels));
	}

	@Test
	public void splashShowsTheLogoAndLeavesAfterFiveSeconds() {
		Splash splash = (Splash) phone.current();
		assertEquals(LOGO, pixel(splash, splash.getWidth() / 2, 10));
		// The clock starts only after Phone has waited for the splash, so less than the full five
		// seconds is left to measure; 4000 ms allows for that.
		long shown = System.currentTimeMillis();
		Phone.waitFor(() -> phone.current() instanceof Form);
		assertTrue(System.currentTimeMillis() - shown > 4000);
		assertTrue(phone.formText().startsWith("Lutfen bir futbolcu seciniz:"));
	}

	@Test
	public void pickedPlayerIsOverlaidOnTheShooter() {
		// Two quick presses leave the splash once; asking twice for the form would leave the
		// player list with no focus, and the keys below would throw.
		phone.key(Canvas.FIRE, Canvas.FIRE);
		Phone.waitFor(() -> phone.current() instanceof Form);
		String text = phone.formText();
		for (int i = 0; i < PenaltyCanvas.PLAYER_NAMES.length; i++)
			assertTrue(text.contains(PenaltyCanvas.PLAYER_NAMES[i]));
		// The player list is item 1 of the form; two DOWN presses and then FIRE select its third
		// entry, index 2.
		ChoiceGroup players = (ChoiceGroup) ((Form) phone.current()).get(1);
		phone.key(Canvas.DOWN);
		phone.key(Canvas.DOWN);
		phone.key(Canvas.FIRE);
		Phone.waitFor(() -> players.getSelectedIndex() == 2);
		phone.command("Devam");
		Phone.waitFor(() -> phone.current() == phone.canvas);
		assertEquals(PenaltyCanvas.STATE_READY, phone.canvas.getState());
		assertEquals(set("Cikis", "Kadro", "Devam"), phone.commands());
		assertEquals(2, phone.get("selectedIndex"));
		// Sheet 0 stands at (34, 59) of the field, its number 2 px left of it and 15 px down.
		assertEquals(NUMBER, pixel(phone.canvas, 35, FIELD_TOP + 76));
	}

	@Test
	public void shotStepsThroughTheGaugesToAScoredResult() {
		phone.toGame();
		// Each FIRE moves one gauge on, in this order, and only Cikis and Devam are offered while
		// a gauge runs.
		byte[] steps = { PenaltyCanvas.STATE_POWER, PenaltyCanvas.STATE_DIRECTION, PenaltyCanvas.STATE_HEIGHT,
				PenaltyCanvas.STATE_CURVE };
		for (int i = 0; i < steps.length; i++) {
			phone.fire();
			assertEquals(steps[i], phone.canvas.getState());
			assertEquals(set("Cikis", "Devam"), phone.commands());
			Phone.pause(200);
		}
		phone.fire();
		assertEquals(set("Cikis"), phone.commands());
		// Result states are numbered above STATE_IN_FLIGHT; this first shot's markers stop
		// wherever they happen to be, so any result is accepted.
		Phone.waitFor(() -> phone.canvas.getState() > PenaltyCanvas.STATE_IN_FLIGHT);
		byte result = phone.canvas.getState();
		assertTrue(Arrays.asList((byte) 4, (byte) 5, (byte) 10, (byte) 11).contains(result));
		Phone.waitFor(() -> phone.canvas.getState() == PenaltyCanvas.STATE_NEXT_SHOT);
		int goals = result == PenaltyCanvas.STATE_GOAL ? 1 : 0;
		// Each goal is worth 10 points: 10 after a goal, 0 after any other result.
		assertEquals(10 * goals, phone.get("score"));
		assertEquals(goals, phone.get("goalCount"));
		assertEquals(1, phone.get("shotsTaken"));
		Phone.pause(150);

		// Aimed right of the keeper: he dives to that side and the ball still goes in.
		phone.command("Devam");
		assertEquals(PenaltyCanvas.STATE_GOAL, phone.shoot(30, 45, 30, 30));
		// keeperShift is the keeper's x at the result less his home x, so a value above 0 means he
		// moved right.
		assertTrue(phone.keeperShift > 0);
		assertEquals(10 * goals + 10, phone.get("score"));
	}

	@Test
	public void nextShotStartsFromHome() {
		phone.toGame();
		assertEquals(PenaltyCanvas.STATE_SAVED, phone.shoot(30, 25, 15, 30));
		assertEquals(set("Cikis", "Devam", "Tekrar"), phone.commands());
		// Devam from a result puts the ball, the keeper and the flight counter back at their home
		// values, which are compared field by field below.
		phone.command("Devam");
		assertEquals(PenaltyCanvas.STATE_READY, phone.canvas.getState());
		assertEquals(phone.get("ballHomeY"), phone.get("startY"));
		assertEquals(phone.get("ballHomeX"), phone.get("ballX"));
		assertEquals(phone.get("keeperHomeX"), phone.get("keeperCenterX"));
		assertEquals(0, phone.get("flightTicks"));
		assertEquals(set("Cikis", "Kadro", "Devam"), phone.commands());
		assertEquals(PenaltyCanvas.STATE_GOAL, phone.goal());
		assertEquals(2, phone.get("shotsTaken"));
	}

	@Test
	public void retryReplaysTheLastShotAndScoresNothing() {
		phone.toGame();
		assertEquals(PenaltyCanvas.STATE_GOAL, phone.goal());
		phone.command("Tekrar");
		// Tekrar goes straight to the kick with the last shot, skipping READY and the gauges.
		assertEquals(PenaltyCanvas.STATE_KICKING, phone.canvas.getState());
		assertTrue(((Boolean) phone.getObject("replaying")).booleanValue());
		Phone.waitFor(() -> phone.canvas.getState() > PenaltyCanvas.STATE_IN_FLIGHT);
		assertEquals(PenaltyCanvas.STATE_GOAL, phone.canvas.getState());
		Phone.waitFor(() -> phone.canvas.getState() == PenaltyCanvas.STATE_NEXT_SHOT);
		// The replayed goal counts for nothing: score, shots and goals keep the values from the
		// first shot.
		assertEquals(10, phone.get("score"));
		assertEquals(1, phone.get("shotsTaken"));
		assertEquals(1, phone.get("goalCount"));
	}

	@Test
	public void matchEndsAfterFiveShotsWithItsTotals() {
		phone.toGame();
		// Each pair is the direction and height markers, with power and curve both at 30:
		// direction 0 misses, height 9 hits the post, and 25 with 15 is saved.
		int[][] aims = { { 30, 30 }, { 30, 9 }, { 25, 15 }, { 0, 30 }, { 30, 30 } };
		byte[] results = { PenaltyCanvas.STATE_GOAL, PenaltyCanvas.STATE_POST, PenaltyCanvas.STATE_SAVED,
				PenaltyCanvas.STATE_MISS, PenaltyCanvas.STATE_GOAL };
		for (int i = 0; i < aims.length; i++) {
			// shoot leaves the canvas at STATE_NEXT_SHOT, so Devam brings it back to READY before
			// every shot after the first.
			if (i > 0)
				phone.command("Devam");
			assertEquals(results[i], phone.shoot(30, aims[i][0], aims[i][1], 30));
		}
		assertEquals(PenaltyCanvas.STATE_FINISHED, phone.canvas.getState());
		assertEquals(set("Cikis", "Yeni", "Tekrar", "Liste", "Kaydet"), phone.commands());
		assertEquals(PANEL, pixel(phone.canvas, 40, FIELD_TOP + 29));
		String[] totals = { "goalCount", "postCount", "saveCount", "score", "shotsTaken" };
		int[] expected = { 2, 1, 1, 20, 5 };
		for (int i = 0; i < totals.length; i++)
			assertEquals(totals[i], expected[i], phone.get(totals[i]));
		phone.command("Yeni");
		assertEquals(PenaltyCanvas.STATE_READY, phone.canvas.getState());
		for (int i = 0; i < totals.length; i++)
			assertEquals(totals[i], 0, phone.get(totals[i]));
	}

	@Test
	public void scoreTableListsTheStoredScoresHighestFirst() {
		// Written before the restart so that the new MIDlet finds them when it builds its table.
		RecordManager scores = new RecordManager("solrora2GS");
		scores.addScore("Ayse", 30);
		scores.addScore("Mehmet Ali", 50);
		scores.addScore("Can", 40);
		phone.restart();
		// Set after the restart, which brings a new canvas; with one shot per match, a single goal
		// ends it.
		phone.canvas.shotsPerGame = 1;
		phone.toGame();
		phone.goal();
		phone.command("Liste");
		assertEquals(PenaltyCanvas.STATE_TABLE, phone.canvas.getState());
		assertEquals(set("Cikis", "Tamam"), phone.commands());
		RecordManager.Score[] table = (RecordManager.Score[]) phone.getObject("topScores");
		assertEquals("Mehmet Ali 50, Can 40, Ayse 30", table[0].name + " " + table[0].points + ", " + table[1].name
				+ " " + table[1].points + ", " + table[2].name + " " + table[2].points);
		// Past 7 characters a name is cut, so what follows them changes nothing on the screen.
		int[] shown = screen(phone.canvas);
		// The canvas paints from the same array that topScores holds, so renaming an entry shows
		// on the next paint: "Mehmet Veli" keeps the first seven characters of "Mehmet Ali", while
		// "Mehmed" differs at the sixth.
		table[0].name = "Mehmet Veli";
		assertArrayEquals(shown, screen(phone.canvas));
		table[0].name = "Mehmed";
		assertFalse(Arrays.equals(shown, screen(phone.canvas)));
		phone.command("Tamam");
		assertEquals(PenaltyCanvas.STATE_FINISHED, phone.canvas.getState());
	}

	@Test
	public void savedScoreReplacesTheLowestAndOutlivesTheMidlet() {
		RecordManager scores = new RecordManager("solrora2GS");
		String[] names = { "A", "B", "C", "D", "E" };
		// The lowest stored score is 0, so one goal's 10 points reach the top five.
		int[] points = { 50, 40, 30, 20, 0 };
		for (int i = 0; i < names.length; i++)
			scores.addScore(names[i], points[i]);
		phone.restart();
		phone.canvas.shotsPerGame = 1;
		phone.toGame();
		phone.goal();
		phone.command("Kaydet");
		Phone.waitFor(() -> phone.current() instanceof Form);
		// Kaydet on the canvas opens a form whose item 0 is the name field; Kaydet on that form
		// returns to the canvas.
		TextField name = (TextField) ((Form) phone.current()).get(0);
		assertEquals("Kayit ismi", name.getLabel());
		name.setString("Deniz");
		phone.command("Kaydet");
		Phone.waitFor(() -> phone.current() == phone.canvas);

		phone.restart();
		// Read again at restart, highest first, so index 4 is the lowest: 10 now sits below 20 and
		// E's 0 is gone.
		RecordManager.Score[] table = (RecordManager.Score[]) phone.getObject("topScores");
		assertEquals(5, table.length);
		assertEquals("Deniz", table[4].name);
		assertEquals(10, table[4].points);
		// Five records, not six: the save overwrote a record instead of adding one.
		assertEquals(5, scores.readScores().size());
	}

	@Test
	public void squadGoesBackToThePlayerForm() {
		phone.toGame();
		phone.command("Kadro");
		Phone.waitFor(() -> phone.current() instanceof Form);
		assertTrue(phone.formText().contains(PenaltyCanvas.PLAYER_NAMES[4]));
		((ChoiceGroup) ((Form) phone.current()).get(1)).setSelectedIndex(4, true);
		// Devam takes the choice that was set on the list directly, not by keys.
		phone.command("Devam");
		Phone.waitFor(() -> phone.current() == phone.canvas);
		assertEquals(4, phone.get("selectedIndex"));
		phone.fire();
		assertFalse(phone.commands().contains("Kadro"));
	}

	@Test
	public void exitEndsTheMidlet() {
		phone.toGame();
		phone.command("Cikis");
		// exit clears the static instance, so the @After stop finds none and does nothing.
		assertNull(AveaPenalti.instance);
	}

	@Test
	public void demoLimitCountsMatchesThenLeavesOnlyExit() {
		RecordManager plays = new RecordManager("solrora1GS");
		// Both limits go on the canvas before the splash is left, because the first form's text
		// already holds the limit.
		phone.canvas.gameLimit = 2;
		phone.canvas.shotsPerGame = 1;
		phone.leaveSplash();
		assertTrue(phone.formText().contains("ilk kez kullanmaktasiniz. Toplam 2 oyun"));
		// Nothing is counted until Devam is picked on that first form; after that, the count is 1.
		assertEquals(-1, plays.readGameCount());
		phone.command("Devam");
		assertTrue(phone.formText().startsWith("Lutfen bir futbolcu seciniz:"));
		assertEquals(1, plays.readGameCount());
		phone.command("Devam");
		Phone.waitFor(() -> phone.current() == phone.canvas);
		phone.goal();
		phone.command("Yeni");
		// Each Yeni counts one more match; once the count is at the limit of 2, the next Yeni
		// shows a form offering only Cikis.
		assertEquals(2, plays.readGameCount());
		phone.goal();
		phone.command("Yeni");
		Phone.waitFor(() -> phone.current() instanceof Form);
		assertTrue(phone.formText().contains("kullanim hakki bitmistir"));
		assertEquals(set("Cikis"), phone.commands());

		phone.restart();
		// Set again because restart makes a new canvas; the stored count of 2 sends the splash
		// straight to the limit form.
		phone.canvas.gameLimit = 2;
		phone.leaveSplash();
		assertTrue(phone.formText().contains("kullanim hakki bitmistir"));
		phone.command("Cikis");
		assertNull(AveaPenalti.instance);
	}

	/**
	 * Counts calls to play without playing anything; the goal-sound test puts it into the canvas's
	 * audio field.
	 */
	static class Recorder extends MultimediaPlayer {
		int asked;

		public void play() {
			asked++;
		}
	}

	@Test
	public void goalSoundIsAskedForOnAGoalOnly() {
		phone.toGame();
		Recorder sound = new Recorder();
		phone.set("audio", sound);
		assertEquals(PenaltyCanvas.STATE_MISS, phone.shoot(30, 0, 30, 30));
		assertEquals(0, sound.asked);
		phone.command("Devam");
		assertEquals(PenaltyCanvas.STATE_GOAL, phone.goal());
		assertEquals(1, sound.asked);
	}
}
