package quarovia;

import edu.berkeley.nlp.ling.CollinsHeadFinder;
import edu.berkeley.nlp.syntax.Tree;

/**
 * Follows head children down to the head word with the Penn Treebank Collins head rules; an
 * intermediate node "@X" of a binarised tree is headed as "X".
 */
public class PennTreebankCollinsHeadFinder extends AbstractHeadFinder {

	private static final CollinsHeadFinder collinsHeadFinder = new CollinsHeadFinder();

	@Override
	public String getHeadPartOfSpeech(Tree<String> tree) {
		Tree<String> node = tree;
		while (!node.isPreTerminal()) {
			String label = node.getLabel();
			if (label.startsWith("@")) {
				node = collinsHeadFinder.determineHead(new Tree<String>(label.substring(1), node.getChildren()));
			} else {
				node = collinsHeadFinder.determineHead(node);
			}
		}
		return node.getLabel();
	}
}
