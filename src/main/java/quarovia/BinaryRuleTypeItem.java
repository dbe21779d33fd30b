/*
 * Holds a rule id with parent, left and right NodeTypeItem values, each built anew from the
 * argument.
 */
package quarovia;

public class BinaryRuleTypeItem {
	int ruleId;
	NodeTypeItem a;
	NodeTypeItem b;
	NodeTypeItem c;
	
	public BinaryRuleTypeItem(int ruleId, NodeTypeItem parent, NodeTypeItem left, NodeTypeItem right){
		this.ruleId = ruleId;
		this.a = new NodeTypeItem(parent);
		this.b = new NodeTypeItem(left);
		this.c = new NodeTypeItem(right);
	}
}
