/*
 * Builds sixteen frequency-filtered feature dictionaries from a corpus of parse trees. Eight come
 * from the inside tree of each internal node and eight from its outside tree. Each feature kind
 * has a pair of alphabets. Extraction registers every string the global feature generator produces
 * into the temporary alphabet. Filtering then copies the frequent strings into the permanent
 * alphabet and pools the rest under one NOTFREQUENT entry. extractInfoNAACLDictionary runs these
 * two phases in that order, and getNAACLFeatureId later maps a string to its id, falling back to
 * the NOTFREQUENT id when a lookup returns -1.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.util.Iterator;
import java.util.Map;

public class NAACLFeaturesDictionary {

	/**
	 * Fields come in pairs. The temp_ alphabet collects raw feature strings during extraction and
	 * is set to null once it has been filtered. The unprefixed alphabet holds the filtered
	 * dictionary and stops growing after filtering.
	 */
	public Alphabet	temp_inside_unary;
	public Alphabet	inside_unary							= new Alphabet();

	public Alphabet	temp_inside_bin_left;
	public Alphabet	inside_bin_left;

	public Alphabet	temp_inside_bin_right;
	public Alphabet	inside_bin_right;

	public Alphabet	temp_inside_bin_full;
	public Alphabet	inside_bin_full;

	public Alphabet	temp_inside_bin_leftplus;
	public Alphabet	inside_bin_leftplus;

	public Alphabet	temp_inside_bin_rightplus;
	public Alphabet	inside_bin_rightplus;

	public Alphabet	temp_inside_nt_headpos;
	public Alphabet	inside_nt_headpos;

	public Alphabet	temp_inside_nt_numwords;
	public Alphabet	inside_nt_numwords;

	/**
	 * The outside-tree pairs start here. Their strings come from the outside tree built around
	 * each internal node, while the eight pairs above come from that node's inside tree.
	 */
	public Alphabet	temp_outside_treeabove_1;
	public Alphabet	outside_treeabove_1;

	public Alphabet	temp_outside_treeabove_2;
	public Alphabet	outside_treeabove_2;

	public Alphabet	temp_outside_treeabove_3;
	public Alphabet	outside_treeabove_3;

	public Alphabet	temp_outside_foot_parent;
	public Alphabet	outside_foot_parent;

	public Alphabet	temp_outside_foot_parent_grandparent;
	public Alphabet	outside_foot_parent_grandparent;

	public Alphabet	temp_outside_otherheadpos_above;
	public Alphabet	outside_otherheadpos_above;

	public Alphabet	temp_outside_foot_numwordsleft;
	public Alphabet	outside_foot_numwordsleft;

	public Alphabet	temp_outside_foot_numwordsright;
	public Alphabet	outside_foot_numwordsright;

	/**
	 * Creates all thirty-two alphabets and turns on counting for each one. This covers both the
	 * temporary alphabets that extraction fills and the targets whose countMap the filter writes.
	 */
	public NAACLFeaturesDictionary() {
		super();
		// inside_unary is already created at its declaration, so only counting is enabled for it
		// here.
		inside_unary.turnOnCounts();

		temp_inside_unary = new Alphabet();
		temp_inside_unary.turnOnCounts();

		inside_bin_left = new Alphabet();
		inside_bin_left.turnOnCounts();

		temp_inside_bin_left = new Alphabet();
		temp_inside_bin_left.turnOnCounts();

		inside_bin_right = new Alphabet();
		inside_bin_right.turnOnCounts();

		temp_inside_bin_right = new Alphabet();
		temp_inside_bin_right.turnOnCounts();

		inside_bin_full = new Alphabet();
		inside_bin_full.turnOnCounts();

		temp_inside_bin_full = new Alphabet();
		temp_inside_bin_full.turnOnCounts();

		inside_bin_leftplus = new Alphabet();
		inside_bin_leftplus.turnOnCounts();

		temp_inside_bin_leftplus = new Alphabet();
		temp_inside_bin_leftplus.turnOnCounts();

		inside_bin_rightplus = new Alphabet();
		inside_bin_rightplus.turnOnCounts();

		temp_inside_bin_rightplus = new Alphabet();
		temp_inside_bin_rightplus.turnOnCounts();

		inside_nt_headpos = new Alphabet();
		inside_nt_headpos.turnOnCounts();

		temp_inside_nt_headpos = new Alphabet();
		temp_inside_nt_headpos.turnOnCounts();

		inside_nt_numwords = new Alphabet();
		inside_nt_numwords.turnOnCounts();

		temp_inside_nt_numwords = new Alphabet();
		temp_inside_nt_numwords.turnOnCounts();

		outside_treeabove_1 = new Alphabet();
		outside_treeabove_1.turnOnCounts();

		temp_outside_treeabove_1 = new Alphabet();
		temp_outside_treeabove_1.turnOnCounts();

		outside_treeabove_2 = new Alphabet();
		outside_treeabove_2.turnOnCounts();

		temp_outside_treeabove_2 = new Alphabet();
		temp_outside_treeabove_2.turnOnCounts();

		outside_treeabove_3 = new Alphabet();
		outside_treeabove_3.turnOnCounts();

		temp_outside_treeabove_3 = new Alphabet();
		temp_outside_treeabove_3.turnOnCounts();

		outside_foot_parent = new Alphabet();
		outside_foot_parent.turnOnCounts();

		temp_outside_foot_parent = new Alphabet();
		temp_outside_foot_parent.turnOnCounts();

		outside_foot_parent_grandparent = new Alphabet();
		outside_foot_parent_grandparent.turnOnCounts();

		temp_outside_foot_parent_grandparent = new Alphabet();
		temp_outside_foot_parent_grandparent.turnOnCounts();

		outside_otherheadpos_above = new Alphabet();
		outside_otherheadpos_above.turnOnCounts();

		temp_outside_otherheadpos_above = new Alphabet();
		temp_outside_otherheadpos_above.turnOnCounts();

		outside_foot_numwordsleft = new Alphabet();
		outside_foot_numwordsleft.turnOnCounts();

		temp_outside_foot_numwordsleft = new Alphabet();
		temp_outside_foot_numwordsleft.turnOnCounts();

		outside_foot_numwordsright = new Alphabet();
		outside_foot_numwordsright.turnOnCounts();

		temp_outside_foot_numwordsright = new Alphabet();
		temp_outside_foot_numwordsright.turnOnCounts();
	}

	/**
	 * Runs extraction over GlobalParameters.corpusParseTrees, then filtering. The order is
	 * required, because filtering reads the counts that extraction leaves in the temporary
	 * alphabets. A second call throws NullPointerException, since filtering sets every temporary
	 * alphabet to null.
	 */
	public void extractInfoNAACLDictionary() {
		System.err.println("Extract NAACL Features");
		extractNAACLFeatures(GlobalParameters.corpusParseTrees);
		System.err.println("Filter NAACL Features");
		filterNAACLFeatures();
	}

	/**
	 * Each of the sixteen blocks follows the same steps: log the raw size, filter, drop the
	 * temporary alphabet, freeze the target, then log the filtered size. The filtered size is the
	 * number of kept features plus at most one NOTFREQUENT entry.
	 */
	private void filterNAACLFeatures() {
		System.err.println("inside_unary: " + temp_inside_unary.size());
		filter_fromSource_totarget(temp_inside_unary, inside_unary);
		// Dropping the reference frees the temporary alphabet, so the logging above must read its
		// size before this line.
		temp_inside_unary = null;
		// Freezing comes only after the filter, because the filter adds keys to the target through
		// lookupIndex. getNAACLFeatureId treats a -1 lookup result in the frozen alphabet as an
		// unknown string.
		inside_unary.stopGrowth();
		System.err.println("inside_unary [filtered]: " + inside_unary.size());

		System.err.println("inside_bin_left: " + temp_inside_bin_left.size());
		filter_fromSource_totarget(temp_inside_bin_left, inside_bin_left);
		temp_inside_bin_left = null;
		inside_bin_left.stopGrowth();
		System.err.println("inside_bin_left [filtered]: "
				+ inside_bin_left.size());

		System.err.println("inside_bin_right: " + temp_inside_bin_right.size());
		filter_fromSource_totarget(temp_inside_bin_right, inside_bin_right);
		temp_inside_bin_right = null;
		inside_bin_right.stopGrowth();
		System.err.println("inside_bin_right [filtered]: "
				+ inside_bin_right.size());

		System.err.println("inside_bin_full: " + temp_inside_bin_full.size());
		filter_fromSource_totarget(temp_inside_bin_full, inside_bin_full);
		temp_inside_bin_full = null;
		inside_bin_full.stopGrowth();
		System.err.println("inside_bin_full [filtered]: "
				+ inside_bin_full.size());

		System.err.println("inside_bin_leftplus: "
				+ temp_inside_bin_leftplus.size());
		filter_fromSource_totarget(temp_inside_bin_leftplus, inside_bin_leftplus);
		temp_inside_bin_leftplus = null;
		inside_bin_leftplus.stopGrowth();
		System.err.println("inside_bin_leftplus [filtered]: "
				+ inside_bin_leftplus.size());

		System.err.println("inside_bin_rightplus: "
				+ temp_inside_bin_rightplus.size());
		filter_fromSource_totarget(temp_inside_bin_rightplus, inside_bin_rightplus);
		temp_inside_bin_rightplus = null;
		inside_bin_rightplus.stopGrowth();
		System.err.println("inside_bin_rightplus [filtered]: "
				+ inside_bin_rightplus.size());

		System.err
				.println("inside_nt_headpos: " + temp_inside_nt_headpos.size());
		filter_fromSource_totarget(temp_inside_nt_headpos, inside_nt_headpos);
		temp_inside_nt_headpos = null;
		inside_nt_headpos.stopGrowth();
		System.err.println("inside_nt_headpos [filtered]: "
				+ inside_nt_headpos.size());

		System.err.println("inside_nt_numwords: "
				+ temp_inside_nt_numwords.size());
		filter_fromSource_totarget(temp_inside_nt_numwords, inside_nt_numwords);
		temp_inside_nt_numwords = null;
		inside_nt_numwords.stopGrowth();
		System.err.println("inside_nt_numwords [filtered]: "
				+ inside_nt_numwords.size());

		System.err.println("outside_treeabove_1: "
				+ temp_outside_treeabove_1.size());
		filter_fromSource_totarget(temp_outside_treeabove_1, outside_treeabove_1);
		temp_outside_treeabove_1 = null;
		outside_treeabove_1.stopGrowth();
		System.err.println("outside_treeabove_1 [filtered]: "
				+ outside_treeabove_1.size());

		System.err.println("outside_treeabove_2: "
				+ temp_outside_treeabove_2.size());
		filter_fromSource_totarget(temp_outside_treeabove_2, outside_treeabove_2);
		temp_outside_treeabove_2 = null;
		outside_treeabove_2.stopGrowth();
		System.err.println("outside_treeabove_2 [filtered]: "
				+ outside_treeabove_2.size());

		System.err.println("outside_treeabove_3: "
				+ temp_outside_treeabove_3.size());
		filter_fromSource_totarget(temp_outside_treeabove_3, outside_treeabove_3);
		temp_outside_treeabove_3 = null;
		outside_treeabove_3.stopGrowth();
		System.err.println("outside_treeabove_3 [filtered]: "
				+ outside_treeabove_3.size());

		System.err.println("outside_foot_parent: "
				+ temp_outside_foot_parent.size());
		filter_fromSource_totarget(temp_outside_foot_parent, outside_foot_parent);
		temp_outside_foot_parent = null;
		outside_foot_parent.stopGrowth();
		System.err.println("outside_foot_parent [filtered]: "
				+ outside_foot_parent.size());

		System.err.println("outside_foot_parent_grandparent: "
				+ temp_outside_foot_parent_grandparent.size());
		filter_fromSource_totarget(temp_outside_foot_parent_grandparent,
				outside_foot_parent_grandparent);
		temp_outside_foot_parent_grandparent = null;
		outside_foot_parent_grandparent.stopGrowth();
		System.err.println("outside_foot_parent_grandparent [filtered]: "
				+ outside_foot_parent_grandparent.size());

		System.err.println("outside_otherheadpos_above: "
				+ temp_outside_otherheadpos_above.size());
		filter_fromSource_totarget(temp_outside_otherheadpos_above,
				outside_otherheadpos_above);
		temp_outside_otherheadpos_above = null;
		outside_otherheadpos_above.stopGrowth();
		System.err.println("outside_otherheadpos_above [filtered]: "
				+ outside_otherheadpos_above.size());

		System.err.println("outside_foot_numwordsleft: "
				+ temp_outside_foot_numwordsleft.size());
		filter_fromSource_totarget(temp_outside_foot_numwordsleft,
				outside_foot_numwordsleft);
		temp_outside_foot_numwordsleft = null;
		outside_foot_numwordsleft.stopGrowth();
		System.err.println("outside_foot_numwordsleft [filtered]: "
				+ outside_foot_numwordsleft.size());

		System.err.println("outside_foot_numwordsright: "
				+ temp_outside_foot_numwordsright.size());
		filter_fromSource_totarget(temp_outside_foot_numwordsright,
				outside_foot_numwordsright);
		temp_outside_foot_numwordsright = null;
		outside_foot_numwordsright.stopGrowth();
		System.err.println("outside_foot_numwordsright [filtered]: "
				+ outside_foot_numwordsright.size());
	}

	// Copies features seen at least frequencyCutoffNAACL times; rarer ones are pooled under "NOTFREQUENT".
	private void filter_fromSource_totarget(Alphabet source, Alphabet target) {
		// Walks every key of the source alphabet and takes each key's frequency from the source
		// countMap that extraction filled.
		Object[] features = source.map.keys();
		int frequency;
		for (int i = 0; i < features.length; i++) {
				// The cast holds because extraction registers only the String values returned by
				// the feature generator.
				String feature = (String) features[i];
				frequency = source.countMap.get(feature);
				// Example with a cutoff of 3 and source counts {a=5, b=2, c=1}: the target gets a
				// with count 5 and NOTFREQUENT with count 3, which is b's 2 plus c's 1.
				if (frequency >= GlobalParameters.frequencyCutoffNAACL) {
					target.lookupIndex(feature);
					// put overwrites whatever count the preceding lookupIndex recorded, so the
					// target keeps the source frequency exactly.
					target.countMap.put(feature,
							frequency);
				} 
				else {
					// The first rare feature creates NOTFREQUENT with its own frequency, and later
					// rare features add to it. If no feature falls below the cutoff, the target
					// has no NOTFREQUENT entry at all.
					if (target.contains("NOTFREQUENT")) {
						target
								.countMap
								.put(
										"NOTFREQUENT",
										target.countMap
												.get("NOTFREQUENT") + frequency);
					} else {
						target.lookupIndex("NOTFREQUENT");
						target.countMap.put("NOTFREQUENT", frequency);
					}
				}
		}
	}

	/**
	 * Reads trees from the given corpus path through FileLineIterator, normalised by a
	 * PTBTreeNormaliser. For every non-leaf node of every tree, it registers one string per
	 * feature kind in the matching temporary alphabet.
	 */
	private void extractNAACLFeatures(String parsedquestionsCorpus) {
		PTBTreeNormaliser ptbTreeNormaliser = new PTBTreeNormaliser(true);
		FileLineIterator fileLineIterator = new FileLineIterator(
				parsedquestionsCorpus, ptbTreeNormaliser);
		Tree<String> pennTree;
		Iterator<Tree<String>> nodeTrees;
		Tree<String> nodeTree;
		Map<Tree<String>, Constituent<String>> constituentsMap;
		InsideTree insideTree;
		OutsideTree outsideTree;

		// The monitor is updated once for each tree read and is built with
		// GlobalParameters.hugeFileCount.
		IterationMonitor iterationmonitor = new IterationMonitor(
				GlobalParameters.hugeFileCount);

		while (fileLineIterator.hasNext()) {
			iterationmonitor.update();
			pennTree = fileLineIterator.next();
			nodeTrees = pennTree.iterator();
			// The constituent map is built once per tree and shared by the inside and outside tree
			// construction for all of that tree's nodes.
			constituentsMap = pennTree.getConstituents();
			while (nodeTrees.hasNext()) {
				nodeTree = nodeTrees.next();
				// Leaves yield no features. Only internal nodes are processed, which includes
				// preterminals, since they have a leaf child.
				if (!nodeTree.isLeaf()) {
					// The inside tree is built first because the outside tree below takes it as an
					// input.
					insideTree = GlobalParameters.featuregenerator
							.getInsideTreeT1(nodeTree, constituentsMap);

					String inside_unary_object = GlobalParameters.featuregenerator
							.get_inside_unary(insideTree);
					// lookupIndex registers the string in the temporary alphabet. The frequency
					// the filter later reads comes from this alphabet's countMap.
					temp_inside_unary.lookupIndex(inside_unary_object);

					String inside_bin_left_object = GlobalParameters.featuregenerator
							.get_inside_bin_left(insideTree);
					temp_inside_bin_left.lookupIndex(inside_bin_left_object);

					String inside_bin_right_object = GlobalParameters.featuregenerator
							.get_inside_bin_right(insideTree);
					temp_inside_bin_right.lookupIndex(inside_bin_right_object);

					String inside_bin_full_object = GlobalParameters.featuregenerator
							.get_inside_bin_full(insideTree);
					temp_inside_bin_full.lookupIndex(inside_bin_full_object);

					String inside_bin_leftplus_object = GlobalParameters.featuregenerator
							.get_inside_bin_leftplus(insideTree);
					temp_inside_bin_leftplus
							.lookupIndex(inside_bin_leftplus_object);

					String inside_bin_rightplus_object = GlobalParameters.featuregenerator
							.get_inside_bin_rightplus(insideTree);
					temp_inside_bin_rightplus
							.lookupIndex(inside_bin_rightplus_object);

					String inside_nt_headpos_object = GlobalParameters.featuregenerator
							.get_inside_nt_headpos(insideTree);
					temp_inside_nt_headpos
							.lookupIndex(inside_nt_headpos_object);

					String inside_nt_numwords_object = GlobalParameters.featuregenerator
							.get_inside_nt_numwords(insideTree);
					temp_inside_nt_numwords
							.lookupIndex(inside_nt_numwords_object);

					// The outside tree is derived from the whole tree, the constituent map and
					// this node's inside tree, so it must follow getInsideTreeT1.
					outsideTree = GlobalParameters.featuregenerator
							.getOutsideTree(pennTree, constituentsMap,
									insideTree);

					String outside_treeabove_1_object = GlobalParameters.featuregenerator
							.get_outside_treeabove_1(outsideTree);
					temp_outside_treeabove_1
							.lookupIndex(outside_treeabove_1_object);

					String outside_treeabove_2_object = GlobalParameters.featuregenerator
							.get_outside_treeabove_2(outsideTree);
					temp_outside_treeabove_2
							.lookupIndex(outside_treeabove_2_object);

					String outside_treeabove_3_object = GlobalParameters.featuregenerator
							.get_outside_treeabove_3(outsideTree);
					temp_outside_treeabove_3
							.lookupIndex(outside_treeabove_3_object);

					String outside_foot_parent_object = GlobalParameters.featuregenerator
							.get_outside_foot_parent(outsideTree);
					temp_outside_foot_parent
							.lookupIndex(outside_foot_parent_object);

					String outside_foot_parent_grandparent_object = GlobalParameters.featuregenerator
							.get_outside_foot_parent_grandparent(outsideTree);
					temp_outside_foot_parent_grandparent
							.lookupIndex(outside_foot_parent_grandparent_object);

					String outside_otherheadpos_above_object = GlobalParameters.featuregenerator
							.get_outside_otherheadpos_above(outsideTree);
					temp_outside_otherheadpos_above
							.lookupIndex(outside_otherheadpos_above_object);

					String outside_foot_numwordsleft_object = GlobalParameters.featuregenerator
							.get_outside_foot_numwordsleft(outsideTree);
					temp_outside_foot_numwordsleft
							.lookupIndex(outside_foot_numwordsleft_object);

					String outside_foot_numwordsright_object = GlobalParameters.featuregenerator
							.get_outside_foot_numwordsright(outsideTree);
					temp_outside_foot_numwordsright
							.lookupIndex(outside_foot_numwordsright_object);
				}
			}
		}

		// All sixteen temporary alphabets are frozen once the corpus is exhausted, so the set of
		// keys is fixed before filtering copies them out.
		temp_inside_unary.stopGrowth();
		temp_inside_bin_left.stopGrowth();
		temp_inside_bin_right.stopGrowth();
		temp_inside_bin_full.stopGrowth();
		temp_inside_bin_leftplus.stopGrowth();
		temp_inside_bin_rightplus.stopGrowth();

		temp_inside_nt_headpos.stopGrowth();
		temp_inside_nt_numwords.stopGrowth();

		temp_outside_treeabove_1.stopGrowth();
		temp_outside_treeabove_2.stopGrowth();
		temp_outside_treeabove_3.stopGrowth();
		temp_outside_foot_parent.stopGrowth();
		temp_outside_foot_parent_grandparent.stopGrowth();

		temp_outside_otherheadpos_above.stopGrowth();
		temp_outside_foot_numwordsleft.stopGrowth();
		temp_outside_foot_numwordsright.stopGrowth();

	}

	/**
	 * Looks up feature in source. When the lookup returns -1, it retries with NOTFREQUENT, so rare
	 * and unseen strings share a single id.
	 */
	public int getNAACLFeatureId(Alphabet source, String feature) {
		int featureid = source.lookupIndex(feature);
		if (featureid == -1) {
			// If source has no NOTFREQUENT entry, which happens when no feature fell below the
			// cutoff, this second lookup's value is returned unchanged.
			featureid = source.lookupIndex("NOTFREQUENT");
		}
		return featureid;
	}
}
