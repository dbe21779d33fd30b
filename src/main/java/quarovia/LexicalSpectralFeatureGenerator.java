/*
 * Builds binary bag-of-words feature vectors over the corpus terminal alphabet: one for the words
 * inside a tree node and one for the words outside it. Both methods index words through the
 * terminalsAlphabet in the shared corpusData, so that alphabet fixes the vector sizes. The outside
 * vector has one extra slot, which is set only when the outside yield is empty. Every
 * string-feature hook returns null, and the per-line and per-node update hooks do nothing.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.List;
import java.util.Map;

public class LexicalSpectralFeatureGenerator extends SpectralFeatureGenerator {




	/**
	 * Corpus data whose terminalsAlphabet sets both vector lengths and maps each word to its slot.
	 */
	public CorpusData corpusData;

	public LexicalSpectralFeatureGenerator(CorpusData corpusData){
		this.corpusData = corpusData;
	}

	@Override
	public void updateLineFeaturesForNodeTree(Tree<String> nodeTree) {

	}


	@Override
	public int dInsideTree() {
		// One slot per terminal, so a node's words map onto indices of the same alphabet.
		return corpusData.terminalsAlphabet.size();

	}

	// a dummy word to make sure the vector is non-zero when the outside yield is empty
	@Override
	public int dprimeOutsideTree(){
		// The extra slot sits at index size, after the terminal slots.
		return corpusData.terminalsAlphabet.size()+1;
	}

	@Override
	public void setCurrentLineFeatures(int currentlinecount, Map<Tree<String>, Constituent<String>> constituentsMap, int parseYieldLength) {

	}

	@Override
	public double[] getPhiInsideTree(InsideTree insideTree) {
		// Slots are set to 1 rather than incremented, so the vector marks presence, not counts.
		// For example, an inside yield of [a, b, a] gives exactly two ones, at the indices of a
		// and b.
		double[] phi = new double[dInsideTree()];
		List<String> insideYield = insideTree.getInsideYield();
		for (int index=0; index<insideYield.size(); index++){
			int terminalId = corpusData.terminalsAlphabet.lookupIndex(insideYield.get(index));
			phi[terminalId] = 1;
		}
		return phi;
	}

	@Override
	public double[] getPsiOutsideTree(OutsideTree outsideTree) {
		double[] psi = new double[dprimeOutsideTree()];
		List<String> outsideYield = outsideTree.getOutsideYield();
		// With an alphabet of 5 words, a non-empty yield sets slots among the terminal indices. An
		// empty yield returns a length-6 vector with only psi[5] set.
		if (!outsideYield.isEmpty()){
			for (int index=0; index<outsideYield.size(); index++){
				int terminalId = corpusData.terminalsAlphabet.lookupIndex(outsideYield.get(index));
				psi[terminalId] = 1;
			}
			return psi;
		}else{
			// the word not used by anything in the insideYield set
			psi[dprimeOutsideTree()-1] = 1;
		}
		return psi;
	}
	
	@Override
	public String get_inside_unary(InsideTree insideTree) {
		// This hook and all the string-feature hooks below return null, so this generator adds
		// only the phi and psi vectors.
		return null;
	}
	
	@Override
	public String get_inside_bin_left(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_inside_bin_right(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_inside_bin_full(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_inside_bin_leftplus(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_inside_bin_rightplus(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_inside_nt_headpos(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_inside_nt_numwords(InsideTree insideTree) {
		return null;
	}
	
	@Override
	public String get_outside_treeabove_1(OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_treeabove_2(OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_treeabove_3(OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_foot_parent(OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_foot_parent_grandparent(
			OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_otherheadpos_above(OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_foot_numwordsleft(OutsideTree outsideTree) {
		return null;
	}
	
	@Override
	public String get_outside_foot_numwordsright(OutsideTree outsideTree) {
		return null;
	}

}
