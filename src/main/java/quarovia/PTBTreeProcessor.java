package quarovia;

import edu.berkeley.nlp.syntax.Tree;

/**
 * Base class for a processor that transforms a PTB tree.
 */

public abstract class PTBTreeProcessor
{
    public abstract Tree<String> process(Tree<String> ptbTree);
}
