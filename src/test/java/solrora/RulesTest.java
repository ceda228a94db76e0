/*
 * Checks the static helpers and single rules under the game, using one phone shared by the whole
 * class, started once and moved past the splash. Tests write canvas fields directly through
 * Phone.set. Those values stay for later tests in the class, since the canvas is never reset.
 * Record store checks use stores with names of their own.
 */
package solrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules beneath the jobs: score order, the top-five check, the record store, the trigonometry. */
public class RulesTest {
	static Phone phone;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
		phone.leaveSplash();
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	static RecordManager.Score score(String name, int points) {
		// A recordId of 0 is the value writeScore takes to mean a new record.
		return new RecordManager.Score(name, points, 0);
	}

	@Test
	public void sortScoresPutsTheHighestFirstAndKeepsTiesInOrder() {
		RecordManager.Score low = score("low", 3), first = score("first", 7), second = score("second", 7);
		Vector scores = new Vector();
		scores.addElement(low);
		scores.addElement(first);
		scores.addElement(second);
		// Besides building the array, sortScores takes every element out of the Vector passed in.
		RecordManager.Score[] sorted = AveaPenalti.sortScores(scores);
		assertSame(first, sorted[0]);
		assertSame(second, sorted[1]);
		assertSame(low, sorted[2]);
		assertEquals(0, scores.size());
		assertEquals(0, AveaPenalti.sortScores(new Vector()).length);
	}

	@Test
	public void topFiveNeedsFewerThanFiveStoredOrToBeatTheFifth() {
		RecordManager.Score[] four = { score("a", 40), score("b", 30), score("c", 20), score("d", 10) };
		phone.set("topScores", four);
		phone.set("score", 0);
		// With four scores stored, even 0 makes the table; with five, a score must beat the fifth
		// one's 10, so 10 fails and 11 passes.
		assertTrue(phone.canvas.isTopFiveScore());
		RecordManager.Score[] five = { score("a", 50), score("b", 40), score("c", 30), score("d", 20), score("e", 10) };
		phone.set("topScores", five);
		phone.set("score", 10);
		assertFalse(phone.canvas.isTopFiveScore());
		phone.set("score", 11);
		assertTrue(phone.canvas.isTopFiveScore());
	}

	@Test
	public void recordManagerKeepsOneCountAndReplacesScoresById() {
		RecordManager store = new RecordManager("rules");
		assertEquals(-1, store.readGameCount());
		store.writeGameCount(3);
		// The second write overwrites record 1 instead of adding one, and a new instance reads it
		// back from the store.
		store.writeGameCount(4);
		assertEquals(4, new RecordManager("rules").readGameCount());

		RecordManager table = new RecordManager("rulesTable");
		table.addScore("Ali", 20);
		table.addScore("Veli", 30);
		int veli = -1;
		Vector scores = table.readScores();
		for (int i = 0; i < scores.size(); i++)
			if (((RecordManager.Score) scores.elementAt(i)).name.equals("Veli"))
				veli = ((RecordManager.Score) scores.elementAt(i)).recordId;
		table.replaceScore("Ayse", 50, veli);
		RecordManager.Score[] sorted = AveaPenalti.sortScores(new RecordManager("rulesTable").readScores());
		assertEquals(2, sorted.length);
		assertEquals("Ayse", sorted[0].name);
		assertEquals(50, sorted[0].points);
		// Replacing keeps the record id and the record count: Veli's record now holds Ayse and 50.
		assertEquals(veli, sorted[0].recordId);
		assertEquals("Ali", sorted[1].name);
	}

	@Test
	public void squareRootIsNewtonsApproximation() {
		// It stops once a step moves by at most 1, so the root may be one too high.
		assertEquals(72, Algebra.squareRoot(5100));
		assertEquals(101, Algebra.squareRoot(10000));
		assertEquals(0, Algebra.squareRoot(1));
	}

	@Test
	public void sineAndCosineFoldByNinetyDegrees() {
		assertEquals(50, Algebra.sinScaled(30));
		// Above 45 degrees, the root of 100² less the table's cosine: sqrt(7500) comes out 87.
		assertEquals(87, Algebra.sinScaled(60));
		assertEquals(0, Algebra.sinScaled(90));
		assertEquals(Algebra.sinScaled(10), Algebra.sinScaled(100));
		assertEquals(100, Algebra.cosScaled(0));
		assertEquals(50, Algebra.cosScaled(60));
		assertEquals(87, Algebra.cosScaled(30));
		assertEquals(100, Algebra.cosScaled(180));
	}

	@Test
	public void tanPercentIsSineOverCosine() {
		assertEquals(0, Algebra.tanPercent(0));
		assertEquals(97, Algebra.tanPercent(45));
		// 99 * 100 / 17
		assertEquals(582, Algebra.tanPercent(80));
	}
}
