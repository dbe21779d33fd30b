/*
 * Drives MatlabInterface through the same sequence a caller follows. It builds corpus data from a
 * treebank file in a temporary folder, feeds each line's tree to the interface node by node, and
 * checks the lexical and NAACL feature vectors. It also checks the clustered trees written back,
 * the lemma sets of the paraphrase dictionary, and the cluster-count and validity rules.
 * GlobalParameters is static state shared by every test: each test sets the file paths it uses,
 * and the lemma cutoff one test lowers is put back after every test.
 */
package quarovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatlabInterfaceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MatlabInterface matlabInterface = new MatlabInterface();

	@After
	public void restoreCutoff() {
		// Puts the cutoff back after each test so the value 2 set in the paraphrase test cannot
		// change the results of later tests.
		GlobalParameters.frequencyCutoffLemma = 20;
	}

	String write(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	CorpusData corpusData(String... trees) throws IOException {
		// Both paths go into GlobalParameters before the nonterminals are extracted. The
		// write-back step later in the test writes to the clustered path set here.
		GlobalParameters.corpusParseTrees = write("corpus.txt", trees);
		GlobalParameters.corpusParseTreesWithClusters = new File(folder.getRoot(), "clustered.txt").getPath();
		CorpusData corpusData = new CorpusData();
		matlabInterface.updatecorpusDataWithNonterminals(corpusData);
		return corpusData;
	}

	// as the example script does: set the line, then update every non-leaf node, children first
	Tree<String> setLine(Iterator<Tree<String>> trees, int linecount) {
		Tree<String> tree = trees.next();
		// The line must be set before any of its nodes is updated.
		matlabInterface.setCurrentLineClusterFG(linecount, tree, tree.getConstituents());
		Iterator<Tree<String>> nodes = matlabInterface.getPostOrderNodeListIterator(tree);
		while (nodes.hasNext()) {
			Tree<String> node = nodes.next();
			if (matlabInterface.isNodeTreeNotLeaf(node)) {
				matlabInterface.updateLineFeaturesForNodeTree(node);
			}
		}
		return tree;
	}

	@Test
	public void lexicalFeaturesAndClustersWrittenBack() throws IOException {
		// Normalisation explains the expected counts. The VP over the single VBD "ran" is unary
		// and collapses away, so VP^g is counted once while VBD is counted twice. NP^g appears
		// twice in the first tree and once in the second, giving 3.
		CorpusData corpusData = corpusData("( (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT a) (NN cat)))))",
				"( (S (NP (DT a) (NN cat)) (VP (VBD ran))))");
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (int ntId = 0; ntId < corpusData.nonterminalsAlphabet.size(); ntId++) {
			counts.put(matlabInterface.getNonterminalAlphabet(corpusData, ntId),
					matlabInterface.getFrequencyNonterminalAlphabet(corpusData, ntId));
		}
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("S^g", 2);
		expected.put("NP^g", 3);
		expected.put("DT", 3);
		expected.put("NN", 3);
		expected.put("VP^g", 1);
		expected.put("VBD", 2);
		assertEquals(expected, counts);

		GlobalParameters.setFeatureGenerator(corpusData);
		Tree<String> tree = setLine(matlabInterface.getFileLineIterator(), 1);
		Map<Tree<String>, Constituent<String>> constituents = tree.getConstituents();
		Alphabet words = corpusData.terminalsAlphabet;
		InsideTree vp = matlabInterface.getInsideTreeT1(tree.getChild(1), constituents);
		// The inside vector has one slot per distinct word, six here. It marks the words under the
		// VP: saw, a and cat.
		double[] phi = new double[6];
		for (String word : new String[] { "saw", "a", "cat" }) {
			phi[words.lookupIndex(word)] = 1;
		}
		assertArrayEquals(phi, matlabInterface.getPhiInsideTree(vp), 0);
		// The outside vector is one slot longer than the inside one. For the VP foot it marks the
		// words left outside: the and dog.
		double[] psi = new double[7];
		psi[words.lookupIndex("the")] = 1;
		psi[words.lookupIndex("dog")] = 1;
		assertArrayEquals(psi, matlabInterface.getPsiOutsideTree(matlabInterface.getOutsideTree(tree, constituents, vp)), 0);
		InsideTree root = matlabInterface.getInsideTreeT1(tree, constituents);
		// With no outside words, the root's outside vector is expected to have only its last entry
		// set.
		assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0, 1 },
				matlabInterface.getPsiOutsideTree(matlabInterface.getOutsideTree(tree, constituents, root)), 0);

		Map<String, List<Double>> clusters = new HashMap<String, List<Double>>();
		clusters.put("NP^g", Arrays.asList(2.0, 1.0, 3.0));
		clusters.put("S^g", Arrays.asList(1.0, 2.0));
		for (String nonterminal : expected.keySet()) {
			Queue<Double> queue = matlabInterface.getQueue();
			for (int i = 0; i < expected.get(nonterminal); i++) {
				queue.add(clusters.containsKey(nonterminal) ? clusters.get(nonterminal).get(i) : 1.0);
			}
			corpusData.updateNonterminalsClusterInfo(nonterminal, queue);
		}
		matlabInterface.updatecNonterminalsWithClusters(corpusData);
		// Every label gains "-" and its cluster number. This matches the queue order above:
		// NP^g-2, then NP^g-1, then NP^g-3.
		assertEquals(Arrays.asList("(S^g-1 (NP^g-2 (DT-1 the) (NN-1 dog)) (VP^g-1 (VBD-1 saw) (NP^g-1 (DT-1 a) (NN-1 cat))))",
				"(S^g-2 (NP^g-3 (DT-1 a) (NN-1 cat)) (VBD-1 ran))"),
				Files.readAllLines(new File(GlobalParameters.corpusParseTreesWithClusters).toPath()));
	}

	@Test
	public void naaclFeaturesAreFilteredAndScaled() throws IOException {
		corpusData("( (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT a) (NN cat)))))",
				"( (S (NP (DT a) (NN cat)) (VP (VBD ran))))", "( (S (NP (DT the) (NN dog)) (VP (VBD ran))))");
		// The token file holds the same three sentences, one per line, in the order of the parse
		// trees.
		String tokens = write("tokens.txt", "the dog saw a cat", "a cat ran", "the dog ran");
		GlobalParameters.corpusToken = tokens;
		ParaphraseFeaturesDictionary paradict = new ParaphraseFeaturesDictionary();
		matlabInterface.updateParaphraseDictionary(paradict);
		paradict.extractInfoLemmaVocab(tokens);
		paradict.extractInfoLemmaCorpus(tokens);
		paradict.extractInfoParaphrases(write("alignments.txt", "the dog saw a cat\tthe hound saw a cat\t0-0 1-1"));
		NAACLFeaturesDictionary naacldict = new NAACLFeaturesDictionary();
		matlabInterface.getClusterSpectralFeatureGenerator(paradict, naacldict);
		matlabInterface.updateNAACLDictionary(naacldict);

		// NP^g->DT,NN is seen 4 times; the three binary rules seen once or twice are pooled
		Alphabet binFull = naacldict.inside_bin_full;
		// binFull has only three entries, so the rare binary rules share the pooled entries and
		// get no index of their own.
		assertEquals(3, binFull.size());
		assertEquals(4, binFull.countMap.get("NP^g->DT,NN"));
		assertEquals(11, binFull.countMap.get("NOTVALID"));
		assertEquals(4, binFull.countMap.get("NOTFREQUENT"));

		Iterator<Tree<String>> trees = matlabInterface.getFileLineIterator();
		setLine(trees, 1);
		Tree<String> tree = setLine(trees, 2);
		Map<Tree<String>, Constituent<String>> constituents = tree.getConstituents();
		InsideTree np = matlabInterface.getInsideTreeT1(tree.getChild(0), constituents);
		double[] phi = matlabInterface.getPhiInsideTree(np);
		double[] psi = matlabInterface.getPsiOutsideTree(matlabInterface.getOutsideTree(tree, constituents, np));
		assertEquals(matlabInterface.dInsideTree(), phi.length);
		assertEquals(matlabInterface.dprimeOutsideTree(), psi.length);
		assertEquals(8, Arrays.stream(phi).filter(value -> value != 0).count());
		assertEquals(8, Arrays.stream(psi).filter(value -> value != 0).count());
		// Phi places the unary, left-binary and right-binary blocks before the full-binary block,
		// so the full-binary entries start after the sizes of those three alphabets.
		int binFullStart = naacldict.inside_unary.size() + naacldict.inside_bin_left.size() + naacldict.inside_bin_right.size();
		// The counts of binFull add up to 4 + 11 + 4 = 19, and the rule NP^g->DT,NN was seen 4
		// times. Its scale factor is therefore sqrt(19 / (4 + 5)).
		assertEquals(Math.sqrt(19.0 / 9.0), phi[binFullStart + binFull.lookupIndex("NP^g->DT,NN")], 1e-12);
	}

	@Test
	public void paraphraseDictionaryMapsConstituentsToLemmas() throws IOException, ClassNotFoundException {
		// With the cutoff at 2, "see", which occurs once in the lemma file, maps to NOTFREQUENT,
		// as asserted below.
		GlobalParameters.frequencyCutoffLemma = 2;
		String lemmas = write("lemmas.txt", "the dog see a cat", "a cat run", "the dog run fast");
		ParaphraseFeaturesDictionary paradict = new ParaphraseFeaturesDictionary();
		paradict.extractInfoLemmaVocab(lemmas);
		paradict.extractInfoLemmaCorpus(lemmas);
		// Besides the valid pairs, the alignment field holds an out-of-range pair and a
		// non-numeric pair.
		paradict.extractInfoParaphrases(write("alignments.txt", "the dog see a cat\tthe hound saw a cat\t0-0 1-1 2-2 9-9 x-1"));
		String object = new File(folder.getRoot(), "paradict.obj").getPath();
		// Writing the dictionary out and reading it back must leave these three maps unchanged.
		paradict.writeObject(object);
		ParaphraseFeaturesDictionary read = new ParaphraseFeaturesDictionary();
		read.readObject(object);
		assertEquals(paradict.linetolemmaQ, read.linetolemmaQ);
		assertEquals(paradict.lemmaQtopositiontolemma, read.lemmaQtopositiontolemma);
		assertEquals(paradict.lemmaQtopositiontoalignedlemmas, read.lemmaQtopositiontoalignedlemmas);

		String[] parses = { "( (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT a) (NN cat)))))",
				"( (S (NP (DT a) (NN cat)) (VP (VBD ran))))", "( (S (NP (DT the) (NN dog)) (VP (VBD ran))))" };
		read.extractConstituentToLemmas(write("parses.txt", parses));
		int the = read.getLemmaID("the"), dog = read.getLemmaID("dog"), rare = read.getLemmaID("NOTFREQUENT");
		assertEquals(rare, read.getLemmaID("see"));
		Tree<String> tree = new PTBTreeNormaliser(true).process(TreeProcessorsTest.read(parses[0]));
		Map<Tree<String>, Constituent<String>> constituents = tree.getConstituents();
		// Constituents are keyed by the toString of their span in the normalised tree, and lines
		// are numbered from 1.
		String np = constituents.get(tree.getChild(0)).toString();
		assertEquals(new HashSet<Integer>(Arrays.asList(the, dog)), read.linetoconstituenttolemmas.get(1).get(np));
		// On the aligned side, "the" lines up with "the", and "dog" lines up with "hound". "hound"
		// is missing from the lemma file, so it counts as NOTFREQUENT.
		assertEquals(new HashSet<Integer>(Arrays.asList(the, rare)), read.linetoconstituenttoalignedlemmas.get(1).get(np));
		// The root covers every word of the first question. Its lemma "see" appears only as
		// NOTFREQUENT.
		assertEquals(new HashSet<Integer>(Arrays.asList(the, dog, rare, read.getLemmaID("a"), read.getLemmaID("cat"))),
				read.linetoconstituenttolemmas.get(1).get(constituents.get(tree).toString()));
		// the third question has four lemmas for three words: its constituents get empty sets
		Tree<String> third = new PTBTreeNormaliser(true).process(TreeProcessorsTest.read(parses[2]));
		assertEquals(new HashSet<Integer>(), read.linetoconstituenttolemmas.get(3).get(third.getConstituents().get(third).toString()));
	}

	@Test
	public void clusterCountsAndValidity() {
		// Punctuation labels are set up before the validity checks, which expect "." to be
		// rejected even with a count of 5000.
		matlabInterface.populatePunctuationNT();
		List<Integer> clusters = Arrays.asList(matlabInterface.getClusterCount(50), matlabInterface.getClusterCount(51),
				matlabInterface.getClusterCount(5000));
		// One cluster is expected up to a count of 50 and two from 51, and a count of 5000 gives
		// 24. For mSVD, 500 gives 1, 501 gives 2 and 100000 gives 20.
		assertEquals(Arrays.asList(1, 2, 24), clusters);
		assertEquals(Arrays.asList(1, 2, 20), Arrays.asList(matlabInterface.getmSVD(500), matlabInterface.getmSVD(501),
				matlabInterface.getmSVD(100000)));
		assertFalse(matlabInterface.isNonterminalValidForClustering(".", 5000));
		assertFalse(matlabInterface.isNonterminalValidForClustering("NP", 50));
		// An ordinary nonterminal is valid only once its count passes 50.
		assertTrue(matlabInterface.isNonterminalValidForClustering("NP", 51));
	}
}
