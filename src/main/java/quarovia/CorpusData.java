/*
 * Reads the parse-tree corpus at GlobalParameters.corpusParseTrees twice, passing each tree
 * through PTBTreeNormaliser(true). extractBasicInfo walks every node: it looks up leaf labels in
 * terminalsAlphabet and other labels in nonterminalsAlphabet, and sorts their ids into preterminal
 * or intermediate sets. updateNTWithClusters walks the same trees in the same order and appends a
 * cluster number to each non-leaf label. It writes the relabelled trees to
 * corpusParseTreesWithClusters. Before that pass, nonterminalsClusterInfo must be filled through
 * updateNonterminalsClusterInfo, with one value per occurrence of each label, in corpus order.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Tree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;

public class CorpusData {
	
	public Alphabet nonterminalsAlphabet;
	public HashSet<Integer> nonterminals; 
	/**
	 * The sets are filled independently, so a label seen as a preterminal in one tree and as a
	 * phrase in another has its id in both interminals and preterminals.
	 */
	public HashSet<Integer> interminals; 			// Intermediate Nonterminal Symbols (i.e. all nonterminals - preterminals)
	public HashSet<Integer> preterminals; 
	
	public Alphabet terminalsAlphabet;
	/**
	 * Maps a nonterminal label to a queue of cluster values that updateNTWithClusters consumes one
	 * per occurrence, in tree-iteration order.
	 */
	public HashMap<String, Queue<Double>> nonterminalsClusterInfo;
	
	public CorpusData(){
		
		nonterminalsAlphabet = new Alphabet();
		nonterminalsAlphabet.turnOnCounts();
		
		nonterminals = new HashSet <Integer>();
		interminals = new HashSet <Integer>();
		preterminals = new HashSet <Integer>();
		
		terminalsAlphabet = new Alphabet();
		terminalsAlphabet.turnOnCounts();
		
		nonterminalsClusterInfo = new HashMap<String, Queue<Double>>();
	}
	
	public void updateNonterminalsClusterInfo(String nonterminal, Queue<Double> clusterQueue){
		// Replaces any queue already stored for this label rather than appending to it.
		this.nonterminalsClusterInfo.put(nonterminal, clusterQueue);
	}
	

	public void extractBasicInfo(){
		
		PTBTreeNormaliser ptbTreeNormaliser = new PTBTreeNormaliser(true);
		
		FileLineIterator fileLineIterator = new FileLineIterator (GlobalParameters.corpusParseTrees, ptbTreeNormaliser); 
		IterationMonitor iterationmonitor = new IterationMonitor(GlobalParameters.hugeFileCount);
		
		while (fileLineIterator.hasNext()) {
			
			iterationmonitor.update();
			
			Tree <String> pennTree = fileLineIterator.next();
			
			Iterator<Tree<String>> nodeTrees = pennTree.iterator();
			while (nodeTrees.hasNext()) {
				Tree <String> nodeTree = nodeTrees.next();
				
				if (nodeTree.isLeaf()) {
					// Only the side effect of the lookup is wanted here, so the returned index is
					// discarded.
					this.terminalsAlphabet.lookupIndex(nodeTree.getLabel());
					
				} else if (nodeTree.isPreTerminal()) {
					
					int preterminalId = this.nonterminalsAlphabet.lookupIndex(nodeTree.getLabel());
					
					this.preterminals.add(preterminalId);
					this.nonterminals.add(preterminalId);
					
				} else {
					
					int interminalId = this.nonterminalsAlphabet.lookupIndex(nodeTree.getLabel());
					
					this.interminals.add(interminalId);
					this.nonterminals.add(interminalId);
				}

			}

		}
		
		this.terminalsAlphabet.stopGrowth();
		this.nonterminalsAlphabet.stopGrowth();
		
		System.err.println("\nSize of terminalsAlphabet: " + terminalsAlphabet.size());
		System.err.println("Size of nonterminalsAlphabet: " + nonterminalsAlphabet.size());
		
	}
	
	public void updateNTWithClusters() throws IOException {
		

		PTBTreeNormaliser ptbTreeNormaliser = new PTBTreeNormaliser(true);
		
		FileLineIterator fileLineIterator = new FileLineIterator (GlobalParameters.corpusParseTrees, ptbTreeNormaliser); 
		IterationMonitor iterationmonitor = new IterationMonitor(GlobalParameters.hugeFileCount);
		
		File file = new File(GlobalParameters.corpusParseTreesWithClusters);
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		Writer w = new BufferedWriter(osw);
		
		
		
		try {
			while (fileLineIterator.hasNext()) {
			
				iterationmonitor.update();
		
			
				Tree <String> pennTree = fileLineIterator.next();
			
				Iterator<Tree<String>> nodeTrees = pennTree.iterator();
		    
				while (nodeTrees.hasNext()) {
				
					Tree <String> nodeTree = nodeTrees.next();
				
					if (nodeTree.isLeaf()) {	// If nodeTree is leaf, do nothing. We do not add cluster information to the words
						continue;
					}
				
					String nonterminal = nodeTree.getLabel();

					// Queue.remove throws NoSuchElementException once a label's queue is
					// exhausted, and a label with no queue gives a NullPointerException. Each
					// queue must therefore hold at least as many values as the label has
					// occurrences.
					double cluster = this.nonterminalsClusterInfo.get(nonterminal).remove();
				
					// The double is truncated to an int, so an NP node whose next value is 3.0
					// becomes "NP-3".
					nodeTree.setLabel(nonterminal + "-" + (int)cluster);
				
				
				}
			
				// Labels were changed in place above, so the serialised tree already carries the
				// cluster suffixes, one tree per line.
				w.write(pennTree.toString() + "\n");
			
				
			}
		
		} finally {
			// Runs even if a lookup fails mid-corpus, so the trees written so far are flushed to
			// disk.
			w.close();
		}
	}
	

	
}
