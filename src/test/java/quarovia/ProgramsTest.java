/*
 * Runs the command-line programs end to end on small files in a temporary folder. It covers
 * masking and single-cluster preparation, grammar estimation from clustered trees, sampling from
 * the saved grammar object, denormalisation, and the report of an unknown option. The estimation
 * and sampling tests both start from the same three clustered trees; sampling reads the object
 * file that estimation writes.
 */
package quarovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.nlp.syntax.Tree;
import edu.berkeley.nlp.syntax.Trees;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each label carries its latent state after the last dash, for example S-1 and NN-2.
	 */
	static final List<String> CLUSTERED = Arrays.asList(
			"(S-1 (NP-1 (DT-1 the) (NN-2 dog)) (VB-1 ran))",
			"(S-2 (NP-1 (DT-1 the) (NN-1 cat)) (VB-2 sat))",
			"(S-1 (NP-2 (DT-1 a) (NN-2 dog)) (VB-1 ran))");

	String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	String write(String name, List<String> lines) throws IOException {
		Files.write(new File(folder.getRoot(), name).toPath(), lines);
		return path(name);
	}

	List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(folder.getRoot(), name).toPath());
	}

	@Test
	public void prepareFeaturesMasksRareWordsAndWritesTokensAndOneCluster() throws IOException {
		write("vocab.txt", Arrays.asList("dogs 25", "cats 26", "chase 100"));
		write("parses.txt", Arrays.asList("( (S (NP (NNS dogs)) (VP (VBP chase) (NP (NNS cats) (NNS mice)))))"));
		PrepareFeaturesForCluster.main(new String[] { "-lexvocab", path("vocab.txt"), "-parseofquestions", path("parses.txt"),
				"-parseofquestionsmasked", path("masked.txt"), "-tokenofquestions", path("tokens.txt"),
				"-parseofquestionsmaskednormonecluster", path("onecluster.txt") });
		// "dogs", listed with 25, is replaced by its tag, while "cats", listed with 26, is kept.
		// The top node is written as ROOT.
		assertEquals(Arrays.asList("(ROOT (S (NP (NNS NNS)) (VP (VBP chase) (NP (NNS cats) (NNS mice)))))"), read("masked.txt"));
		assertEquals(Arrays.asList("NNS chase cats mice"), read("tokens.txt"));
		// In the single-cluster output every label ends in "-1". The unary NP over the masked word
		// has collapsed into its NNS child.
		assertEquals(Arrays.asList("(S^g-1 (NNS-1 NNS) (VP^g-1 (VBP-1 chase) (NP^g-1 (NNS-1 cats) (NNS-1 mice))))"), read("onecluster.txt"));
	}

	/**
	 * Returns the entries of the first grammar line that starts with the prefix, as a set split on
	 * spaces. Returns null when no line matches.
	 */
	Set<String> entries(List<String> grammar, String prefix) {
		for (String line : grammar) {
			if (line.startsWith(prefix)) {
				return new HashSet<String>(Arrays.asList(line.substring(prefix.length()).trim().split(" ")));
			}
		}
		return null;
	}

	/**
	 * BigDecimal gives the exact decimal expansion of the double, so a fraction like 2/3 is
	 * compared digit for digit.
	 */
	String plain(double value) {
		return new BigDecimal(value).toPlainString();
	}

	void estimate() {
		EstimateLPCFGGrammar.main(new String[] { "-corpuswithcluster", path("clustered.txt"), "-lpcfgtxt", path("grammar.txt"),
				"-lpcfgobject", path("grammar.obj") });
	}

	@Test
	public void estimateDividesCountsPerLatentState() throws IOException {
		write("clustered.txt", CLUSTERED);
		estimate();
		List<String> grammar = read("grammar.txt");
		// S-1 tops two of the three trees and S-2 one, which gives 2/3 and 1/3.
		assertEquals(new HashSet<String>(Arrays.asList("1:" + plain(2.0 / 3), "2:" + plain(1.0 / 3))), entries(grammar, "root S 2"));
		// DT-1 occurs three times and covers "the" twice, which gives 2/3.
		assertEquals(new HashSet<String>(Arrays.asList("1:" + plain(2.0 / 3))), entries(grammar, "term DT -> the 1"));
		// Both occurrences of NN-2 cover "dog", which gives 1.
		assertEquals(new HashSet<String>(Arrays.asList("2:1")), entries(grammar, "term NN -> dog 2"));
		// Each key holds the parent, left and right states. S-1 has (NP-1, VB-1) once and (NP-2,
		// VB-1) once, so each gets 0.5. S-2 has only (NP-1, VB-2), which gives 1.
		assertEquals(new HashSet<String>(Arrays.asList("1,1,1:0.5", "1,2,1:0.5", "2,1,2:1")), entries(grammar, "binary S -> NP VB 2 2 2"));
		// NP-1 rewrites once to (DT-1, NN-2) and once to (DT-1, NN-1), so each gets 0.5. NP-2 has
		// only (DT-1, NN-2), which gives 1.
		assertEquals(new HashSet<String>(Arrays.asList("1,1,2:0.5", "1,1,1:0.5", "2,1,2:1")), entries(grammar, "binary NP -> DT NN 2 1 2"));
	}

	/**
	 * Collects each non-leaf's rule as "label -> child labels", with latent states kept, so two
	 * rules that differ only in state stay apart.
	 */
	void collectRules(Tree<String> tree, Set<String> rules) {
		if (tree.isLeaf()) {
			return;
		}
		StringBuilder rule = new StringBuilder(tree.getLabel() + " ->");
		for (Tree<String> child : tree.getChildren()) {
			rule.append(" " + child.getLabel());
			collectRules(child, rules);
		}
		rules.add(rule.toString());
	}

	@Test
	public void sampledTreesAreBuiltFromTheGrammarsRules() throws IOException {
		write("clustered.txt", CLUSTERED);
		estimate();
		SampleTreeFromLPCFGGrammar.main(new String[] { "-lpcfgobject", path("grammar.obj"), "-sampledtreescount", "30",
				"-sampledtreestxt", path("sampled.txt") });
		Set<String> grammarRules = new HashSet<String>();
		for (String line : CLUSTERED) {
			collectRules(Trees.PennTreeReader.parseEasy(line), grammarRules);
		}
		List<String> sampled = read("sampled.txt");
		assertEquals(30, sampled.size());
		for (String line : sampled) {
			Tree<String> top = Trees.PennTreeReader.parseEasy(line);
			assertEquals("TOP", top.getLabel());
			Set<String> rules = new HashSet<String>();
			collectRules(top.getChild(0), rules);
			// Every rule under TOP, latent states included, must be one of the rules found in the
			// training trees.
			assertTrue(line, grammarRules.containsAll(rules));
		}
	}

	@Test
	public void denormaliseWritesPlainTreebankTrees() throws IOException {
		write("normalised.txt", Arrays.asList("(TOP (S^g-2 (@S^g-1 (NP^g-1 (DT-1 the) (NN-3 dog)) (VBD-1 ran)) (.-1 .)))"));
		DenormaliseParseTrees.main(new String[] { "-normalisedparsetrees", path("normalised.txt"), "-denormalisedparsetrees",
				path("plain.txt") });
		// The latent states are dropped, the @S^g node is merged back so S has three children, and
		// TOP stays.
		assertEquals(Arrays.asList("(TOP (S (NP (DT the) (NN dog)) (VBD ran) (. .)))"), read("plain.txt"));
	}

	@Test
	public void unknownOptionIsReported() {
		// The option name is misspelled on purpose, so the parser rejects it.
		String err = TreeProcessorsTest.stderrOf(() -> EstimateLPCFGGrammar.main(new String[] { "-corpuswithclustr", path("clustered.txt") }));
		assertTrue(err.contains("error with command-line arguments:\nUnrecognized option: -corpuswithclustr"));
	}
}
