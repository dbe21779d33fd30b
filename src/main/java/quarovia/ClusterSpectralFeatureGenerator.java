/*
 * Builds inside and outside feature vectors for parse-tree nodes by concatenating one block per
 * NAACL feature dictionary, each block sized by that dictionary and holding a single scaled entry.
 * It also keeps, for the current line, the sets of direct and aligned lemma ids covered by each
 * constituent, taken from the paraphrase dictionary. setCurrentLineFeatures must run first for
 * each line: it loads the position maps and resets the per-constituent maps.
 * updateLineFeaturesForNodeTree must then see children before their parent, because an inner node
 * unions the sets already stored for its first two children. The string for each feature comes
 * from InsideTree or OutsideTree; three of the inside getters also receive the paraphrase
 * dictionary.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterSpectralFeatureGenerator extends SpectralFeatureGenerator {

	ParaphraseFeaturesDictionary paraphrasefeaturesdict;
	NAACLFeaturesDictionary naaclfeaturesdict;
	/**
	 * Holds -1 until setCurrentLineFeatures stores the line number.
	 */
	int currentlinecount = -1;
	/**
	 * True only when the parse yield length matches the number of lemma positions for the line.
	 * While it is false, nodes receive empty lemma sets.
	 */
	boolean isValidForParaphraseFeatures = false;

	/**
	 * Token position to lemma id for the current line, reached through the line's lemmaQ key.
	 */
	ConcurrentHashMap<Integer, Integer> positiontolemma = null;
	/**
	 * Token position to the set of aligned lemma ids for the current line, reached the same way.
	 */
	ConcurrentHashMap<Integer, HashSet<Integer>> positiontoalignedlemmas = null;
	/**
	 * Tree node to its constituent, supplied per line. Each node passed to
	 * updateLineFeaturesForNodeTree, and each of its first two children, must have an entry.
	 */
	Map<Tree<String>, Constituent<String>> constituentsMap = null;
	/**
	 * Lemma sets keyed by constituent string, filled bottom-up by updateLineFeaturesForNodeTree
	 * and replaced with an empty map on each new line.
	 */
	ConcurrentHashMap<String, HashSet<Integer>> constituenttolemmas = null;
	ConcurrentHashMap<String, HashSet<Integer>> constituenttoalignedlemmas = null;

	public ClusterSpectralFeatureGenerator(
			ParaphraseFeaturesDictionary paraphrasefeaturesdict, 
			NAACLFeaturesDictionary naaclfeaturesdict) {
		this.paraphrasefeaturesdict = paraphrasefeaturesdict;
		this.naaclfeaturesdict = naaclfeaturesdict;
	}

	@Override
	public void setCurrentLineFeatures(int currentlinecount,
			Map<Tree<String>, Constituent<String>> constituentsmap,
			int parseYieldLength) {
		this.currentlinecount = currentlinecount;
		// Both lookups go through linetolemmaQ for this line. The line must have an entry, since
		// keySet() is called on the result two lines below.
		this.positiontolemma = paraphrasefeaturesdict.lemmaQtopositiontolemma
				.get(paraphrasefeaturesdict.linetolemmaQ.get(currentlinecount));
		this.positiontoalignedlemmas = paraphrasefeaturesdict.lemmaQtopositiontoalignedlemmas
				.get(paraphrasefeaturesdict.linetolemmaQ.get(currentlinecount));
		this.constituentsMap = constituentsmap;
		// Example: a yield of 5 words with 5 lemma positions enables the lemma features; a yield
		// of 6 against 5 positions disables them for the whole line.
		if (parseYieldLength == positiontolemma.keySet().size())
			isValidForParaphraseFeatures = true;
		else
			isValidForParaphraseFeatures = false;
		// Fresh maps per line, so entries keyed by constituent strings from an earlier line cannot
		// be picked up as children of this line's nodes.
		this.constituenttolemmas = new ConcurrentHashMap<String, HashSet<Integer>>();
		this.constituenttoalignedlemmas = new ConcurrentHashMap<String, HashSet<Integer>>();
	};

	@Override
	public int dInsideTree() {
		// Total length of the inside vector: the sum of the eight inside dictionary sizes, the
		// same dictionaries getPhiInsideTree walks.
		int totalfeatures = 0;

		int feature_unary_count = this.naaclfeaturesdict.inside_unary.size();
		int feature_bin_left_count = this.naaclfeaturesdict.inside_bin_left
				.size();
		int feature_bin_right_count = this.naaclfeaturesdict.inside_bin_right
				.size();
		int feature_bin_full_count = this.naaclfeaturesdict.inside_bin_full
				.size();
		int feature_bin_leftplus_count = this.naaclfeaturesdict.inside_bin_leftplus
				.size();
		int feature_bin_rightplus_count = this.naaclfeaturesdict.inside_bin_rightplus
				.size();
		int feature_nt_headpos_count = this.naaclfeaturesdict.inside_nt_headpos
				.size();
		int feature_nt_numwords_count = this.naaclfeaturesdict.inside_nt_numwords
				.size();

		totalfeatures += feature_unary_count + feature_bin_left_count
				+ feature_bin_right_count + feature_bin_full_count
				+ feature_bin_leftplus_count + feature_bin_rightplus_count
				+ feature_nt_headpos_count + feature_nt_numwords_count;

		return totalfeatures;

	};

	@Override
	public int dprimeOutsideTree() {
		// Total length of the outside vector: the sum of the eight outside dictionary sizes,
		// matching the blocks in getPsiOutsideTree.
		int totalfeatures = 0;

		int feature_treeabove_1_count = this.naaclfeaturesdict.outside_treeabove_1
				.size();
		int feature_treeabove_2_count = this.naaclfeaturesdict.outside_treeabove_2
				.size();
		int feature_treeabove_3_count = this.naaclfeaturesdict.outside_treeabove_3
				.size();
		int feature_foot_parent_count = this.naaclfeaturesdict.outside_foot_parent
				.size();
		int feature_foot_parent_grandparent_count = this.naaclfeaturesdict.outside_foot_parent_grandparent
				.size();
		int feature_otherheadpos_above_count = this.naaclfeaturesdict.outside_otherheadpos_above
				.size();
		int feature_foot_numwordsleft_count = this.naaclfeaturesdict.outside_foot_numwordsleft
				.size();
		int feature_foot_numwordsright_count = this.naaclfeaturesdict.outside_foot_numwordsright
				.size();

		totalfeatures += feature_treeabove_1_count + feature_treeabove_2_count
				+ feature_treeabove_3_count + feature_foot_parent_count
				+ feature_foot_parent_grandparent_count
				+ feature_otherheadpos_above_count
				+ feature_foot_numwordsleft_count
				+ feature_foot_numwordsright_count;

		return totalfeatures;
	};

	@Override
	public double[] getPhiInsideTree(InsideTree insideTree) {

		// Each dictionary owns a contiguous block starting at startindex. Exactly one slot per
		// block is set, at startindex plus the feature id, to that feature's scale factor, and
		// every other slot stays 0.0.
		double phi[] = new double[dInsideTree()];

		int startindex = 0;
		int feature_unary_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.inside_unary,
				this.get_inside_unary(insideTree));
		// Worked example: if inside_unary has size 3 and the id is 2, phi[2] is set. The next
		// block starts at 3, so a bin_left id of 1 sets phi[4]. Each id must lie in 0 to size-1 of
		// its own dictionary to stay inside its block.
		phi[startindex + feature_unary_id] = 1.0
				* this.naaclfeaturesdict.inside_unary
						.getScaleFactor(feature_unary_id);
		// Advancing by the block size after every write fixes the layout; reordering these steps
		// changes which slot means which feature.
		startindex += this.naaclfeaturesdict.inside_unary.size();
		int feature_bin_left_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.inside_bin_left,
				this.get_inside_bin_left(insideTree));
		phi[startindex + feature_bin_left_id] = 1.0
				* this.naaclfeaturesdict.inside_bin_left
						.getScaleFactor(feature_bin_left_id);
		startindex += this.naaclfeaturesdict.inside_bin_left.size();
		int feature_bin_right_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.inside_bin_right,
				this.get_inside_bin_right(insideTree));
		phi[startindex + feature_bin_right_id] = 1.0
				* this.naaclfeaturesdict.inside_bin_right
						.getScaleFactor(feature_bin_right_id);
		startindex += this.naaclfeaturesdict.inside_bin_right.size();
		int feature_bin_full_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.inside_bin_full,
				this.get_inside_bin_full(insideTree));
		phi[startindex + feature_bin_full_id] = 1.0
				* this.naaclfeaturesdict.inside_bin_full
						.getScaleFactor(feature_bin_full_id);
		startindex += this.naaclfeaturesdict.inside_bin_full.size();
		int feature_bin_leftplus_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.inside_bin_leftplus,
				this.get_inside_bin_leftplus(insideTree));
		phi[startindex + feature_bin_leftplus_id] = 1.0
				* this.naaclfeaturesdict.inside_bin_leftplus
						.getScaleFactor(feature_bin_leftplus_id);
		startindex += this.naaclfeaturesdict.inside_bin_leftplus.size();
		int feature_bin_rightplus_id = this.naaclfeaturesdict
				.getNAACLFeatureId(this.naaclfeaturesdict.inside_bin_rightplus,
						this.get_inside_bin_rightplus(insideTree));
		phi[startindex + feature_bin_rightplus_id] = 1.0
				* this.naaclfeaturesdict.inside_bin_rightplus
						.getScaleFactor(feature_bin_rightplus_id);
		startindex += this.naaclfeaturesdict.inside_bin_rightplus.size();
		int feature_nt_headpos_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.inside_nt_headpos,
				this.get_inside_nt_headpos(insideTree));
		phi[startindex + feature_nt_headpos_id] = 1.0
				* this.naaclfeaturesdict.inside_nt_headpos
						.getScaleFactor(feature_nt_headpos_id);
		startindex += this.naaclfeaturesdict.inside_nt_headpos.size();
		int feature_nt_numwords_id = this.naaclfeaturesdict
				.getNAACLFeatureId(this.naaclfeaturesdict.inside_nt_numwords,
						this.get_inside_nt_numwords(insideTree));
		phi[startindex + feature_nt_numwords_id] = 1.0
				* this.naaclfeaturesdict.inside_nt_numwords
						.getScaleFactor(feature_nt_numwords_id);
		// startindex ends equal to dInsideTree(), which is phi.length.
		startindex += this.naaclfeaturesdict.inside_nt_numwords.size();

		return phi;

	};

	@Override
	public double[] getPsiOutsideTree(OutsideTree outsideTree) {

		// Same scheme as getPhiInsideTree over the eight outside dictionaries, each contributing
		// one scaled slot in its own block.
		double psi[] = new double[dprimeOutsideTree()];

		int startindex = 0;

		// Worked example: if outside_treeabove_1 has size 4 and the id is 0, psi[0] is set, and
		// the treeabove_2 block starts at index 4.
		int feature_treeabove_1_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.outside_treeabove_1,
				this.get_outside_treeabove_1(outsideTree));
		psi[startindex + feature_treeabove_1_id] = 1.0
				* this.naaclfeaturesdict.outside_treeabove_1
						.getScaleFactor(feature_treeabove_1_id);
		startindex += this.naaclfeaturesdict.outside_treeabove_1.size();
		int feature_treeabove_2_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.outside_treeabove_2,
				this.get_outside_treeabove_2(outsideTree));
		psi[startindex + feature_treeabove_2_id] = 1.0
				* this.naaclfeaturesdict.outside_treeabove_2
						.getScaleFactor(feature_treeabove_2_id);
		startindex += this.naaclfeaturesdict.outside_treeabove_2.size();
		int feature_treeabove_3_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.outside_treeabove_3,
				this.get_outside_treeabove_3(outsideTree));
		psi[startindex + feature_treeabove_3_id] = 1.0
				* this.naaclfeaturesdict.outside_treeabove_3
						.getScaleFactor(feature_treeabove_3_id);
		startindex += this.naaclfeaturesdict.outside_treeabove_3.size();
		int feature_foot_parent_id = this.naaclfeaturesdict.getNAACLFeatureId(
				this.naaclfeaturesdict.outside_foot_parent,
				this.get_outside_foot_parent(outsideTree));
		psi[startindex + feature_foot_parent_id] = 1.0
				* this.naaclfeaturesdict.outside_foot_parent
						.getScaleFactor(feature_foot_parent_id);
		startindex += this.naaclfeaturesdict.outside_foot_parent.size();
		int feature_foot_parent_grandparent_id = this.naaclfeaturesdict
				.getNAACLFeatureId(
						this.naaclfeaturesdict.outside_foot_parent_grandparent,
						this.get_outside_foot_parent_grandparent(outsideTree));
		psi[startindex + feature_foot_parent_grandparent_id] = 1.0
				* this.naaclfeaturesdict.outside_foot_parent_grandparent
						.getScaleFactor(feature_foot_parent_grandparent_id);
		// The grandparent block is sized separately from the foot_parent block, so its ids count
		// from 0 again at this new offset.
		startindex += this.naaclfeaturesdict.outside_foot_parent_grandparent
				.size();
		int feature_otherheadpos_above_id = this.naaclfeaturesdict
				.getNAACLFeatureId(
						this.naaclfeaturesdict.outside_otherheadpos_above,
						this.get_outside_otherheadpos_above(outsideTree));
		psi[startindex + feature_otherheadpos_above_id] = 1.0
				* this.naaclfeaturesdict.outside_otherheadpos_above
						.getScaleFactor(feature_otherheadpos_above_id);
		startindex += this.naaclfeaturesdict.outside_otherheadpos_above.size();
		int feature_foot_numwordsleft_id = this.naaclfeaturesdict
				.getNAACLFeatureId(
						this.naaclfeaturesdict.outside_foot_numwordsleft,
						this.get_outside_foot_numwordsleft(outsideTree));
		psi[startindex + feature_foot_numwordsleft_id] = 1.0
				* this.naaclfeaturesdict.outside_foot_numwordsleft
						.getScaleFactor(feature_foot_numwordsleft_id);
		startindex += this.naaclfeaturesdict.outside_foot_numwordsleft.size();
		int feature_foot_numwordsright_id = this.naaclfeaturesdict
				.getNAACLFeatureId(
						this.naaclfeaturesdict.outside_foot_numwordsright,
						this.get_outside_foot_numwordsright(outsideTree));
		psi[startindex + feature_foot_numwordsright_id] = 1.0
				* this.naaclfeaturesdict.outside_foot_numwordsright
						.getScaleFactor(feature_foot_numwordsright_id);
		// startindex ends equal to dprimeOutsideTree(), which is psi.length.
		startindex += this.naaclfeaturesdict.outside_foot_numwordsright.size();

		return psi;
	};

	// Helper Functions for Corresponding NAACL features
	@Override
	public String get_inside_unary(InsideTree insideTree) {
		// Forwards to InsideTree. Only the unary, leftplus and rightplus getters pass the
		// paraphrase dictionary; the others take no argument.
		return insideTree.get_inside_unary(this.paraphrasefeaturesdict);
	};

	@Override
	public String get_inside_bin_left(InsideTree insideTree) {
		return insideTree.get_inside_bin_left();
	};

	@Override
	public String get_inside_bin_right(InsideTree insideTree) {
		return insideTree.get_inside_bin_right();
	};

	@Override
	public String get_inside_bin_full(InsideTree insideTree) {
		return insideTree.get_inside_bin_full();
	};

	@Override
	public String get_inside_bin_leftplus(InsideTree insideTree) {
		return insideTree.get_inside_bin_leftplus(this.paraphrasefeaturesdict);
	};

	@Override
	public String get_inside_bin_rightplus(InsideTree insideTree) {
		return insideTree.get_inside_bin_rightplus(this.paraphrasefeaturesdict);
	};

	@Override
	public String get_inside_nt_headpos(InsideTree insideTree) {
		return insideTree.get_inside_nt_headpos();
	};

	@Override
	public String get_inside_nt_numwords(InsideTree insideTree) {
		return insideTree.get_inside_nt_numwords();
	};

	@Override
	public String get_outside_treeabove_1(OutsideTree outsideTree) {
		// All outside getters forward to OutsideTree without extra arguments.
		return outsideTree.get_outside_treeabove_1();
	};

	@Override
	public String get_outside_treeabove_2(OutsideTree outsideTree) {
		return outsideTree.get_outside_treeabove_2();
	};

	@Override
	public String get_outside_treeabove_3(OutsideTree outsideTree) {
		return outsideTree.get_outside_treeabove_3();
	};

	@Override
	public String get_outside_foot_parent(OutsideTree outsideTree) {
		return outsideTree.get_outside_foot_parent();
	};

	@Override
	public String get_outside_foot_parent_grandparent(OutsideTree outsideTree) {
		return outsideTree.get_outside_foot_parent_grandparent();
	};

	@Override
	public String get_outside_otherheadpos_above(OutsideTree outsideTree) {
		return outsideTree.get_outside_otherheadpos_above();
	};

	@Override
	public String get_outside_foot_numwordsleft(OutsideTree outsideTree) {
		return outsideTree.get_outside_foot_numwordsleft();
	};

	@Override
	public String get_outside_foot_numwordsright(OutsideTree outsideTree) {
		return outsideTree.get_outside_foot_numwordsright();
	};

	@Override
	public void updateLineFeaturesForNodeTree(Tree<String> nodeTree) {
		// The node must be in constituentsMap; its constituent string becomes the key under which
		// this node's sets are stored.
		Constituent<String> constituent = this.constituentsMap.get(nodeTree);
		String nodeconstituent = constituent.toString();
		// New sets for each node. When the line is not valid they stay empty but are still stored,
		// so a parent can still find entries for its children.
		HashSet<Integer> directlemmas = new HashSet<Integer>();
		HashSet<Integer> alignedlemmas = new HashSet<Integer>();
		if (isValidForParaphraseFeatures) {
			if (nodeTree.isPreTerminal()) {
				// fetch relevant features from the paraphrase features
				// dictionary
				int position = constituent.getStart();
				directlemmas.add(this.positiontolemma.get(position));
				// The position must have an aligned-lemma entry, since addAll is given the
				// looked-up set directly.
				alignedlemmas.addAll(this.positiontoalignedlemmas.get(position));
			} else {
				// reuse the sets already stored for both children
				List<Tree<String>> children = nodeTree.getChildren();
				// Reads exactly children 0 and 1, so an inner node needs at least two children;
				// any further child is ignored.
				Tree<String> leftchild = children.get(0);
				String leftstr = this.constituentsMap.get(leftchild)
						.toString();
				// The parent's sets are the union of its children's. Example: a left child with
				// lemmas {4, 9} and a right child with {9, 2} give the parent {4, 9, 2}. The same
				// union is formed for aligned lemmas.
				directlemmas
						.addAll(this.constituenttolemmas.get(leftstr));
				alignedlemmas
						.addAll(this.constituenttoalignedlemmas.get(leftstr));
				Tree<String> rightchild = children.get(1);
				String rightstr = this.constituentsMap.get(rightchild)
						.toString();
				directlemmas
						.addAll(this.constituenttolemmas.get(rightstr));
				alignedlemmas
						.addAll(this.constituenttoalignedlemmas.get(rightstr));
			}
		}
		// Nodes whose constituents print the same string share one entry, and the later call
		// replaces the earlier sets.
		this.constituenttolemmas.put(nodeconstituent, directlemmas);
		this.constituenttoalignedlemmas.put(nodeconstituent, alignedlemmas);
	};
}
