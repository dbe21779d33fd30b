package quarovia;

import edu.berkeley.nlp.syntax.Tree;

/**
 * Finds the part of speech (preterminal label) of the head word of a tree.
 */
public abstract class AbstractHeadFinder {

	public abstract String getHeadPartOfSpeech(Tree<String> tree);
}
