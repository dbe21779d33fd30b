/*
 * Pairs a nonterminal id with a latent state; the copy constructor duplicates both integer fields.
 */
package quarovia;

public class NodeTypeItem {
	int nonterminalId;
	int latentState;

	public NodeTypeItem(int nonterminalId, int latentState) {
		super();
		this.nonterminalId = nonterminalId;
		this.latentState = latentState;
	}

	public NodeTypeItem(NodeTypeItem n) {
		this(n.nonterminalId, n.latentState);
	}
}
