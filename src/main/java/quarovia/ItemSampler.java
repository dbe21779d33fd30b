/*
 * Holds weighted items, each a new root, binary-rule or unary-rule record built from the fields of
 * the argument it was given. sampleItem draws one of them by walking their cumulative probability
 * in insertion order.
 */
package quarovia;

import java.util.ArrayList;

public class ItemSampler {

	public class Item {
		Object data;
		double probability;
		
		public Item(NodeTypeItem rootItem, double prob) {
			// Stores a newly constructed record built from the argument's fields rather than the
			// argument itself.
			data = new NodeTypeItem(rootItem.nonterminalId, rootItem.latentState);
			probability = prob;
		}
		
		public Item(BinaryRuleTypeItem ruleItem, double prob) {
			data = new BinaryRuleTypeItem(ruleItem.ruleId, ruleItem.a, ruleItem.b, ruleItem.c);
			probability = prob;
		}
		
		public Item(UnaryRuleTypeItem ruleItem, double prob) {
			data = new UnaryRuleTypeItem(ruleItem.ruleId, ruleItem.a, ruleItem.terminalId);
			probability = prob;
		}
	}
	
	public int getSampleSize() {
		return items.size();
	}
	
	public ArrayList<Item> items = new ArrayList<Item>();
	
	public Item createItem(NodeTypeItem rootItem, double prob) {
		return new Item(rootItem, prob);
	}
	
	public Item createItem( BinaryRuleTypeItem ruleItem, double prob) {
		return new Item(ruleItem, prob);
	}
	
	public Item createItem(UnaryRuleTypeItem ruleItem, double prob) {
		return new Item(ruleItem, prob);
	}
	
	public void addItemToItems(Item item) {
		items.add(item);
	}
	
	public Item sampleItem() {
		
		// Pick the first item whose cumulative probability reaches a uniform random draw
		double p = Math.random();

		double cumulativeProbability = 0.0;
		for (Item item : items) {
			cumulativeProbability += item.probability;
			// With probabilities 0.2, 0.5 and 0.3 and a draw of 0.6, the running sums are 0.2 and
			// then 0.7, so the second item is returned.
			if (p <= cumulativeProbability) {
				return item;
			}
		}
		// Reached when the list is empty or the probabilities sum to less than the draw.
		return null;
	}
	
	
	
	
}
