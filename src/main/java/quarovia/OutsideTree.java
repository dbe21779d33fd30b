/*
 * Works out the ancestors of one foot node once, in the constructor, and then reads every outside
 * feature from them and from the foot's span. The parent and grandparent are the last two
 * ancestors. The span's inclusive start and end decide which words count as outside and how many
 * lie on each side. Features that need an ancestor the foot lacks return "NOTVALID". For the root
 * that is all of them; for the root's child it is those that need a grandparent.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outside tree of a node (the foot): the whole tree with the foot's subtree taken out. Gives
 * the words outside the foot's span and the NAACL outside features, "NOTVALID" where one does not
 * apply.
 */
public class OutsideTree {

	private Tree<String> tree;
	private Tree<String> foot;
	private Tree<String> parent;
	private Tree<String> grandparent;
	private Constituent<String> constituent;
	private List<Tree<String>> spine;	// the nodes from the root down to the foot's parent

	public OutsideTree(Tree<String> tree, Map<Tree<String>, Constituent<String>> constituents, InsideTree inside) {
		this.tree = tree;
		this.foot = inside.getTree();
		// The span comes from the map, so the map must hold an entry for the foot's node, or the
		// span-based methods fail.
		this.constituent = constituents.get(foot);
		this.spine = new ArrayList<Tree<String>>();
		findSpine(tree);
		// For a root foot the spine is empty, so parent and grandparent stay null, and every
		// feature that needs them returns "NOTVALID".
		if (spine.size() >= 1) {
			this.parent = spine.get(spine.size() - 1);
		}
		if (spine.size() >= 2) {
			this.grandparent = spine.get(spine.size() - 2);
		}
	}

	/**
	 * Depth-first search that compares nodes by reference, not by label. It pushes each node
	 * before going into its children and pops it when none of them leads to the foot. On success
	 * the spine holds exactly the foot's ancestors, and never the foot itself.
	 */
	private boolean findSpine(Tree<String> node) {
		if (node == foot) {
			return true;
		}
		spine.add(node);
		for (Tree<String> child : node.getChildren()) {
			if (findSpine(child)) {
				return true;
			}
		}
		spine.remove(spine.size() - 1);
		return false;
	}

	public List<String> getOutsideYield() {
		List<String> yield = tree.getYield();
		List<String> outsideYield = new ArrayList<String>();
		for (int index = 0; index < yield.size(); index++) {
			// Start and end are both inclusive. For "What is the capital of France ?" with the
			// foot spanning 2..3, positions 0, 1, 4, 5 and 6 are kept.
			if (index < constituent.getStart() || index > constituent.getEnd()) {
				outsideYield.add(yield.get(index));
			}
		}
		return outsideYield;
	}

	// mode 1: foot as "*"; mode 2: foot label followed by "*"; mode 3: as 1, with the brother written out
	private String get_treeabove(int mode) {
		if (parent == null) {
			return "NOTVALID";
		}
		StringBuilder treeabove = new StringBuilder(parent.getLabel() + "->");
		List<Tree<String>> children = parent.getChildren();
		for (int index = 0; index < children.size(); index++) {
			Tree<String> child = children.get(index);
			if (index > 0) {
				treeabove.append(",");
			}
			if (child == foot) {
				treeabove.append(mode == 2 ? child.getLabel() + "*" : "*");
			} else if (mode == 3) {
				treeabove.append("(" + get_treestr(child) + ")");
			} else {
				treeabove.append(child.getLabel());
			}
		}
		return treeabove.toString();
	}

	private String get_treestr(Tree<String> node) {
		if (node.isPreTerminal()) {
			// A preterminal brother is written with its word lowercased, as in "NNP->france". Any
			// other brother is written as its one-level rule only.
			return node.getLabel() + "->" + node.getChildren().get(0).getLabel().toLowerCase();
		}
		StringBuilder treestr = new StringBuilder(node.getLabel() + "->");
		List<Tree<String>> children = node.getChildren();
		for (int index = 0; index < children.size(); index++) {
			treestr.append((index > 0 ? "," : "") + children.get(index).getLabel());
		}
		return treestr.toString();
	}

	public String get_outside_treeabove_1() {
		return get_treeabove(1);
	}

	public String get_outside_treeabove_2() {
		return get_treeabove(2);
	}

	public String get_outside_treeabove_3() {
		return get_treeabove(3);
	}

	public String get_outside_foot_parent() {
		if (parent == null) {
			return "NOTVALID";
		}
		return parent.getLabel();
	}

	public String get_outside_foot_parent_grandparent() {
		if (grandparent == null) {
			return "NOTVALID";
		}
		// The parent label comes first, then the grandparent, joined by a comma.
		return parent.getLabel() + "," + grandparent.getLabel();
	}

	public String get_outside_otherheadpos_above() {
		if (grandparent == null) {
			return "NOTVALID";
		}
		AbstractHeadFinder headfinder = new PennTreebankCollinsHeadFinder();
		String footheadpos = headfinder.getHeadPartOfSpeech(foot);
		StringBuilder headposabove = new StringBuilder();
		// The walk starts at the grandparent, not the parent, and moves toward the root. It stops
		// right after the first head tag that differs from the foot's, so only the last entry can
		// differ. For the foot (NN capital): the outer NP^g is headed by NN, so the walk goes on;
		// SQ^g is headed by VBZ, giving "NN,VBZ".
		for (int index = spine.size() - 2; index >= 0; index--) {
			String headpos = headfinder.getHeadPartOfSpeech(spine.get(index));
			headposabove.append((headposabove.length() > 0 ? "," : "") + headpos);
			if (!headpos.equals(footheadpos)) {
				break;
			}
		}
		return headposabove.toString();
	}

	public String get_outside_foot_numwordsleft() {
		return "" + constituent.getStart();
	}

	public String get_outside_foot_numwordsright() {
		// Counts the words after the span. With 7 words and the span ending at 3, this is 7 - 1 -
		// 3 = 3.
		return "" + (tree.getYield().size() - 1 - constituent.getEnd());
	}
}
