/*
 * Checks the normaliser and denormaliser in both settings, and the head finder through an
 * intermediate node. It also checks that a file that cannot be opened gives an empty iterator and
 * a message on standard error. read, normalised and stderrOf are shared with the other test
 * classes.
 */
package quarovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.nlp.syntax.Tree;
import edu.berkeley.nlp.syntax.Trees;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TreeProcessorsTest {

	static final String RAW = "( (SBARQ (WHNP (WP What)) (SQ (VBZ is) (NP (NP (DT the) (NN capital)) (PP (IN of) (NP (NNP France))))) (. ?)))";
	static final String NORMALISED = "(SBARQ^g (@SBARQ^g (WP What) (SQ^g (VBZ is) (NP^g (NP^g (DT the) (NN capital)) (PP^g (IN of) (NNP France))))) (. ?))";

	static Tree<String> read(String tree) {
		return Trees.PennTreeReader.parseEasy(tree);
	}

	static Tree<String> normalised() {
		return new PTBTreeNormaliser(true).process(read(RAW));
	}

	@Test
	public void normaliserBinarisesAndDropsUnaryNodesOnlyWhenAsked() {
		assertEquals(NORMALISED, normalised().toString());
		// Without normalising, the tree is only read, and its empty top label appears as ROOT.
		assertEquals("(ROOT (SBARQ (WHNP (WP What)) (SQ (VBZ is) (NP (NP (DT the) (NN capital)) (PP (IN of) (NP (NNP France))))) (. ?)))",
				new PTBTreeNormaliser(false).process(read(RAW)).toString());
	}

	@Test
	public void denormaliserDropsNumericLatentStatesAndUndoesBinarisation() {
		// "-LRB--1" shows that only the last dash-and-number is stripped. The label's own dashes
		// stay, and it comes back as -LRB-.
		String clustered = "(TOP (SBARQ^g-1 (@SBARQ^g-2 (WP-1 Who) (SQ^g-1 (VBD-1 painted) (NP^g-3 (@NP^g-1 (DT-1 the) (NNP-1 Mona)) (NNP-1 Lisa)))) (-LRB--1 -LRB-)))";
		assertEquals("(TOP (SBARQ (WP Who) (SQ (VBD painted) (NP (DT the) (NNP Mona) (NNP Lisa))) (-LRB- -LRB-)))",
				new PTBTreeDenormaliser(true).process(read(clustered)).toString());
		assertEquals(clustered, new PTBTreeDenormaliser(false).process(read(clustered)).toString());
	}

	@Test
	public void headFinderFollowsHeadChildrenThroughIntermediateNodes() {
		Tree<String> tree = normalised();
		AbstractHeadFinder headfinder = new PennTreebankCollinsHeadFinder();
		// Reaching VBZ from the root means passing through @SBARQ^g, which is headed as if it were
		// labelled SBARQ^g.
		assertEquals("VBZ", headfinder.getHeadPartOfSpeech(tree));
		assertEquals("NN", headfinder.getHeadPartOfSpeech(read("(NP^g (DT the) (NN capital))")));
		assertEquals("DT", headfinder.getHeadPartOfSpeech(read("(DT the)")));
	}

	static String stderrOf(Runnable run) {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured));
		try {
			run.run();
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}

	@Test
	public void unreadableFileYieldsNoTreeAndSaysSo() {
		// The reader was never created, so hasNext is false, and the constructor's message names
		// the path.
		assertTrue(stderrOf(() -> assertFalse(new FileLineIterator("no/such/file.txt", new PTBTreeNormaliser(false)).hasNext()))
				.contains("Error with FileNotFound: no/such/file.txt"));
	}
}
