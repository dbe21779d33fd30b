package quarovia;

import edu.berkeley.nlp.PCFGLA.TreeAnnotations;
import edu.berkeley.nlp.syntax.Tree;

/**
 * With denormalise set, drops the latent state ("-" and a number at the end) from every non-leaf
 * label and undoes the binarisation and annotation of PTBTreeNormaliser. Otherwise the tree is left
 * as read.
 */
public class PTBTreeDenormaliser extends PTBTreeProcessor {

	private boolean denormalise;

	public PTBTreeDenormaliser(boolean denormalise) {
		this.denormalise = denormalise;
	}

	@Override
	public Tree<String> process(Tree<String> ptbTree) {
		if (!denormalise) {
			return ptbTree;
		}
		for (Tree<String> nodeTree : ptbTree.getPreOrderTraversal()) {
			if (!nodeTree.isLeaf()) {
				String label = nodeTree.getLabel();
				int lastIndexofdash = label.lastIndexOf("-");
				if (lastIndexofdash >= 0 && label.substring(lastIndexofdash + 1).matches("\\d+")) {
					nodeTree.setLabel(label.substring(0, lastIndexofdash));
				}
			}
		}
		return TreeAnnotations.unAnnotateTree(ptbTree, false);
	}
}
