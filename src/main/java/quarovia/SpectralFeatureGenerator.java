package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.Map;

public abstract class SpectralFeatureGenerator {

	public abstract double [] getPhiInsideTree(InsideTree inTree);

	public abstract double [] getPsiOutsideTree(OutsideTree outTree);
	
	public abstract int dInsideTree();
	
	public abstract int dprimeOutsideTree();
	
	public abstract void setCurrentLineFeatures(int lineNb, Map<Tree<String>,Constituent<String>> allSubtreesTreeType,
			int parseYieldLength);
	
	public abstract void updateLineFeaturesForNodeTree(
			Tree<String> currOrgNodeTree);
	
	public abstract String get_inside_unary(InsideTree inTree); // nonterminal of root node
	
	public abstract String get_inside_bin_left(InsideTree inTree); // nonterminal of left child, of root node
	
	public abstract String get_inside_bin_right(InsideTree inTree); // nonterminal of right child, of root node
	
	public abstract String get_inside_bin_full(InsideTree inTree); // nonterminal of root node + nonterminal left child, nonterminal rigth child of root node 
	
	public abstract String get_inside_bin_leftplus(InsideTree inTree); // nonterminal of root node + nonterminal left child of root node
	
	public abstract String get_inside_bin_rightplus(InsideTree inTree); // nonterminal of root node + nonterminal right child of root node
	
	public abstract String get_inside_nt_headpos(InsideTree inTree); // nonterminal of root node + Headpos of the root node
	
	public abstract String get_inside_nt_numwords(InsideTree inTree); // nonterminal of root node + # words covered by the root node 
	
	public abstract String get_outside_treeabove_1(OutsideTree outTree); // Nonterminals of direct parent and direct children of Foot Node 
	
	public abstract String get_outside_treeabove_2(OutsideTree outTree); // Nonterminals of direct parent and direct children including itself of Foot Node
	
	public abstract String get_outside_treeabove_3(OutsideTree outTree); // Nonterminals of direct parent and direct children, brothers of Foot Node
	
	public abstract String get_outside_foot_parent(OutsideTree outTree); // Nonterminal of parent of foot node
	
	public abstract String get_outside_foot_parent_grandparent(OutsideTree outTree); // Nonterminal of parent and grandparentof foot node
	
	public abstract String get_outside_otherheadpos_above(OutsideTree outTree); // Headpos of spine nodes above, until divergence with the foot node
																			// Does not include the pos of foot node and foot node parent 
	
	public abstract String get_outside_foot_numwordsleft(OutsideTree outTree); // # words before foot node
	
	public abstract String get_outside_foot_numwordsright(OutsideTree outTree); // # words after foot node
	
	/**
	 * Get InsideTree Object T1 from all possible subtrees of a tree.
	 * @param orgTree
	 * @param allSubtreesTreeType
	 * @return
	 */
	public InsideTree getInsideTreeT1(Tree<String> orgTree, Map<Tree<String>,Constituent<String>> allSubtreesTreeType)
	{
		InsideTree T1 = null;
		if(orgTree.isPreTerminal()){
			T1 = new InsideTree(orgTree, allSubtreesTreeType.get(orgTree), true);
		}else{
			T1 = new InsideTree(orgTree, allSubtreesTreeType.get(orgTree), false);	
		}
		return T1;
	}
	/**
	 * Get OutsideTree Object T2 from all children of T1
	 * @param orgTree
	 * @param allSubtreesTreeType
	 * @param T1
	 * @return
	 */
	public OutsideTree getOutsideTree(Tree<String> orgTree, Map<Tree<String>,Constituent<String>> allSubtreesTreeType, InsideTree T1)
	{
		return new OutsideTree(orgTree, allSubtreesTreeType, T1);
	}
}
