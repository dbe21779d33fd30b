package quarovia;

import edu.berkeley.nlp.PCFGLA.TreeAnnotations;
import edu.berkeley.nlp.syntax.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * With normalise set, annotates and binarises a tree (GlobalParameters' markovization and
 * binarization), then replaces every node that has a single non-word child by that child, so that
 * every node above the preterminals has exactly two children. Otherwise the tree is left as read.
 */
public class PTBTreeNormaliser extends PTBTreeProcessor {

	private boolean normalise;

	public PTBTreeNormaliser(boolean normalise) {
		this.normalise = normalise;
	}

	@Override
	public Tree<String> process(Tree<String> ptbTree) {
		if (!normalise) {
			return ptbTree;
		}
		Tree<String> binarised = TreeAnnotations.processTree(ptbTree, GlobalParameters.markovizationV,
				GlobalParameters.markovizationH, GlobalParameters.binarization, false);
		return collapseUnaries(binarised);
	}

	private Tree<String> collapseUnaries(Tree<String> tree) {
		if (tree.isLeaf() || tree.isPreTerminal()) {
			return tree;
		}
		if (tree.getChildren().size() == 1) {
			return collapseUnaries(tree.getChildren().get(0));
		}
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		for (Tree<String> child : tree.getChildren()) {
			children.add(collapseUnaries(child));
		}
		tree.setChildren(children);
		return tree;
	}
}
