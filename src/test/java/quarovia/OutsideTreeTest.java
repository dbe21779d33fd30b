/*
 * Checks the outside features on the normalised "What is the capital of France ?" tree. The foot
 * is, in turn, an inner NP, a preterminal, the root, and the root's child.
 */
package quarovia;

import static org.junit.Assert.assertEquals;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OutsideTreeTest {

	Tree<String> tree = TreeProcessorsTest.normalised();
	Map<Tree<String>, Constituent<String>> constituents = tree.getConstituents();

	OutsideTree outside(Tree<String> foot) {
		return new OutsideTree(tree, constituents, new InsideTree(foot, constituents.get(foot), foot.isPreTerminal()));
	}

	List<String> features(OutsideTree outside) {
		return Arrays.asList(outside.get_outside_treeabove_1(), outside.get_outside_treeabove_2(),
				outside.get_outside_treeabove_3(), outside.get_outside_foot_parent(),
				outside.get_outside_foot_parent_grandparent(), outside.get_outside_otherheadpos_above(),
				outside.get_outside_foot_numwordsleft(), outside.get_outside_foot_numwordsright());
	}

	@Test
	public void featuresOfAnInnerFoot() {
		// (SBARQ^g (@SBARQ^g (WP What) (SQ^g (VBZ is) (NP^g (NP^g (DT the) (NN capital)) (PP^g ...
		Tree<String> outerNP = tree.getChild(0).getChild(1).getChild(1);
		Tree<String> foot = outerNP.getChild(0);
		OutsideTree outside = outside(foot);
		assertEquals(Arrays.asList("What", "is", "of", "France", "?"), outside.getOutsideYield());
		// The parent is NP^g and the grandparent SQ^g. SQ^g is headed by VBZ, which differs from
		// the foot's NN, so the head walk stops at once. Two words lie to the left (What, is) and
		// three to the right (of, France, ?).
		assertEquals(Arrays.asList("NP^g->*,PP^g", "NP^g->NP^g*,PP^g", "NP^g->*,(PP^g->IN,NNP)", "NP^g", "NP^g,SQ^g", "VBZ", "2", "3"),
				features(outside));

		// the spine keeps going up while heads agree with the foot's, and a preterminal brother is lowercased
		assertEquals("NN,VBZ", outside(foot.getChild(1)).get_outside_otherheadpos_above());
		assertEquals("PP^g->*,(NNP->france)", outside(outerNP.getChild(1).getChild(0)).get_outside_treeabove_3());
	}

	@Test
	public void featuresOfTheRootAndOfItsChild() {
		OutsideTree root = outside(tree);
		assertEquals(Collections.emptyList(), root.getOutsideYield());
		// The root has no parent, so every label feature is NOTVALID, and its span covers all the
		// words, so both counts are 0.
		assertEquals(Arrays.asList("NOTVALID", "NOTVALID", "NOTVALID", "NOTVALID", "NOTVALID", "NOTVALID", "0", "0"),
				features(root));
		// The root's child has a parent but no grandparent, so only the last two label features
		// are NOTVALID. One word, "?", lies to its right.
		assertEquals(Arrays.asList("SBARQ^g->*,.", "SBARQ^g->@SBARQ^g*,.", "SBARQ^g->*,(.->?)", "SBARQ^g", "NOTVALID", "NOTVALID", "0", "1"),
				features(outside(tree.getChild(0))));
	}
}
