/*
 * Wraps one tree node together with its constituent span and a caller-supplied preterminal flag,
 * and renders string features that describe the node's inside shape. A preterminal renders as
 * label->word, with the word mapped through the paraphrase dictionary's filtered token vocabulary.
 * Other nodes render from the labels of their first two children, so those methods expect a
 * binarised node with at least two children. A method that does not fit the node's kind returns
 * "NOTVALID".
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.List;

public class InsideTree {

	private Tree <String> tree;
	private Constituent <String> constituent;
	/**
	 * Taken as given from the constructor, not recomputed from the tree, and each feature method
	 * branches on it.
	 */
	private boolean isPreterminal;
	
	public InsideTree(Tree<String> tree, Constituent<String> constituent, boolean isPreterminal) {
		
		super();
		this.tree = tree;
		this.constituent = constituent;
		this.isPreterminal = isPreterminal;
	}
	
	public Tree<String> getTree() {
		return this.tree;
	}
	
	public List<String> getInsideYield() {
		return this.tree.getYield();
	}
	
	public Constituent <String> getConstituent(){
		return this.constituent;
	}
	
	public boolean isPreterminal(){
		return this.isPreterminal;
	}
	
	public String get_inside_unary(ParaphraseFeaturesDictionary paraphrasefeaturesdict){
		
		if (this.isPreterminal) {
			
			// Lowercases the single child word, so (NN Dog) looks up "dog" and yields "NN->"
			// followed by the reverseMap entry for that token id.
			String token = this.tree.getChildren().get(0).getLabel().toLowerCase();
			int tokenid = paraphrasefeaturesdict.getTokenID(token);
			return (this.tree.getLabel()+"->"+paraphrasefeaturesdict.tokenvocabfiltered.reverseMap.get(tokenid));
			
		} else {
			return "NOTVALID";
		}
	}
	
	public String get_inside_bin_left(){
		
		if (!this.isPreterminal) {
			
			List<Tree <String>> children = this.tree.getChildren();
			return (this.tree.getLabel()+"->"+children.get(0).getLabel());
			
		} else {
			return "NOTVALID";
		}
	}
	
	public String get_inside_bin_right(){
		
		if (!this.isPreterminal) {
			 
			List<Tree <String>> children = this.tree.getChildren();
			// Reads the second child, so a non-preterminal with only one child throws
			// IndexOutOfBoundsException.
			return (this.tree.getLabel()+"->"+children.get(1).getLabel());
			
		} else {
			return "NOTVALID";
		}
	}
	
	public String get_inside_bin_full(){
		
		if (!this.isPreterminal) {
			
			List<Tree <String>> children = this.tree.getChildren();   
			// For example, (S (NP ...) (VP ...)) yields "S->NP,VP".
			return (this.tree.getLabel()+"->"+ children.get(0).getLabel()+","+children.get(1).getLabel());
			
		} else {
			return "NOTVALID";
		}
	}
	

	public String get_inside_bin_leftplus(ParaphraseFeaturesDictionary paraphrasefeaturesdict){
		
		if (!this.isPreterminal) {
			
			List<Tree <String>> children = this.tree.getChildren();
			
           	
			Tree <String> left = children.get(0);	
			// Expands the left child one level, so a left NP over DT and NN gives
			// "S->(NP->DT,NN),VP".
			String leftstr = get_treestr(left,paraphrasefeaturesdict);
			
			return this.tree.getLabel()+"->("+leftstr+"),"+children.get(1).getLabel();
			
		} else {
			
			return "NOTVALID";
		}
	}
	
	public String get_inside_bin_rightplus(ParaphraseFeaturesDictionary paraphrasefeaturesdict){
		
		if (!this.isPreterminal) {
			
			List<Tree <String>> children = this.tree.getChildren();
			
			Tree <String> right = children.get(1);	
			String rightstr = get_treestr(right,paraphrasefeaturesdict);
			
			// Mirror of the left case: the right child is expanded one level and wrapped in
			// parentheses after the left label.
			return this.tree.getLabel()+"->"+children.get(0).getLabel()+",("+rightstr+")";
			
		} else {
			
			return "NOTVALID";
		}
	}
	
	
	public String get_inside_nt_headpos(){
		
		// A new head finder is built on every call; the result pairs the node label with the
		// head's part of speech, such as "NP,NN".
		AbstractHeadFinder headfinder = new PennTreebankCollinsHeadFinder();
		String headpos = headfinder.getHeadPartOfSpeech(this.tree);
		return this.tree.getLabel()+","+headpos;
	}
	
	public String get_inside_nt_numwords(){
		
		// Uses the span length rather than the tree yield, so an NP covering three words gives
		// "NP,3".
		return this.tree.getLabel()+","+this.constituent.getLength();
	}
	
	
	private String get_treestr(Tree <String> tree, ParaphraseFeaturesDictionary paraphrasefeaturesdict){
		
		String treestr = null;
		
		// Unlike the public methods, this helper tests the tree itself instead of the stored flag,
		// and treats every non-preterminal as binary.
		if (tree.isPreTerminal()){
			
			String token = tree.getChildren().get(0).getLabel().toLowerCase();
			int tokenid = paraphrasefeaturesdict.getTokenID(token);
			treestr = tree.getLabel() + "->" + paraphrasefeaturesdict.tokenvocabfiltered.reverseMap.get(tokenid); 
			
		} else {
			
			List<Tree <String>> children = tree.getChildren();
			treestr = tree.getLabel() + "->" + children.get(0).getLabel()+","+children.get(1).getLabel();
		}
		
		return treestr;
	}
	
	
	
	
	
}
