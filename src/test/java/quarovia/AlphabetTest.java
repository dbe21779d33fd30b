/*
 * Checks how Alphabet numbers entries, how its counts grow and then freeze after stopGrowth, and
 * the scale-factor formula.
 */
package quarovia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlphabetTest {

	@Test
	public void indicesGrowInOrderUntilStoppedAndCountsFreezeWithThem() {
		Alphabet alphabet = new Alphabet();
		alphabet.turnOnCounts();
		assertEquals(0, alphabet.lookupIndex("a"));
		assertEquals(1, alphabet.lookupIndex("b"));
		assertEquals(0, alphabet.lookupIndex("a"));
		assertEquals(0, alphabet.lookupIndex("a"));
		assertEquals("b", alphabet.reverseMap.get(1));
		// "a" was looked up three times while counts were on, so its count is 3.
		assertEquals(3, alphabet.countMap.get("a"));

		alphabet.stopGrowth();
		// After stopGrowth, an unknown entry gets -1 and is not added. Known entries keep both
		// their index and their count.
		assertEquals(-1, alphabet.lookupIndex("c"));
		assertEquals(2, alphabet.size());
		assertEquals(0, alphabet.lookupIndex("a"));
		assertEquals(3, alphabet.countMap.get("a"));
		assertEquals(1, alphabet.countMap.get("b"));
	}

	@Test
	public void scaleFactorIsSquareRootOfTotalOverCountPlusFive() {
		Alphabet alphabet = new Alphabet();
		alphabet.turnOnCounts();
		alphabet.lookupIndex("a");
		alphabet.lookupIndex("b");
		alphabet.countMap.put("a", 11);
		alphabet.countMap.put("b", 5);
		// The counts are set directly to 11 and 5, so the total is 16. That gives sqrt(16 / (11 +
		// 5)) = 1 for "a" and sqrt(16 / (5 + 5)) for "b".
		assertEquals(Math.sqrt(16.0 / 16.0), alphabet.getScaleFactor(0), 1e-12);
		assertEquals(Math.sqrt(16.0 / 10.0), alphabet.getScaleFactor(1), 1e-12);
	}
}
