/*
 * Records a chosen unary rule: its id, the node it expands and the terminal it emits.
 */
package quarovia;

public class UnaryRuleTypeItem {
	int ruleId;
	NodeTypeItem a;
	int terminalId;

	
	public UnaryRuleTypeItem(int ruleId, NodeTypeItem nodeItem, int terminalId){
		this.ruleId = ruleId;
		this.a = new NodeTypeItem(nodeItem);
		this.terminalId = terminalId;
	}
	
}
