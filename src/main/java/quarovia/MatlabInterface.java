/*
 * Gives a single entry point for driving the spectral pipeline. It runs the corpus and dictionary
 * extraction steps, timing each with a TickTock, and installs a ClusterSpectralFeatureGenerator
 * into GlobalParameters.featuregenerator. Its feature methods then forward to whatever generator
 * that global holds, so one must be assigned before any of them is called. It also supplies
 * tree-node tests, iterators and empty collections. Its sizing helpers turn a nonterminal's
 * frequency count into a cluster count and an SVD rank, and isNonterminalValidForClustering
 * combines these with the punctuation set.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MatlabInterface{


	public void updateParaphraseDictionary(ParaphraseFeaturesDictionary paradict){
		// The clock is created just before the extraction and tocked right after, so the reported
		// time covers only that call.
		TickTock trainingClock = new TickTock("Update Paraphrase Feature Dictionary");
		paradict.extractInfoParaphraseDictionary();
		trainingClock.tock();

	}
	public void updateNAACLDictionary(NAACLFeaturesDictionary naacldict){
		TickTock trainingClock = new TickTock("Update NAACL Feature Dictionary");
		naacldict.extractInfoNAACLDictionary();
		trainingClock.tock();

	}

	public void updatecorpusDataWithNonterminals(CorpusData corpusData){
		TickTock trainingClock = new TickTock("Extract-Nonterminals-Clock");
		System.err.println("Start updating corpusData with nonterminals ...");
		System.err.println("Reading trees (one-by-one) from the file: " 
				+ GlobalParameters.corpusParseTrees);
		corpusData.extractBasicInfo();			
		trainingClock.tock();
	}
	public void updatecNonterminalsWithClusters(CorpusData corpusData){
		TickTock trainingClock = new TickTock("NT-Clusters-Clock");
		System.err.println("Start updating nonterminals with clusters ...");
		System.err.println("Reading trees (one-by-one) from the file: " 
				+ GlobalParameters.corpusParseTrees + " and\n" 
				+ "writing to the file: " + GlobalParameters.corpusParseTreesWithClusters + "..." );
		try {
			// An IOException is only printed. The clock still tocks and the caller gets no failure
			// signal.
			corpusData.updateNTWithClusters();
		} catch (IOException e) {
			System.err.println("Error with Input/Output: " + e.getMessage());
		}

		trainingClock.tock();
	}

	public String getNonterminalAlphabet(CorpusData corpusData, int ntId){
		// Looks up the label for an id in the reverse map; the cast is needed because the map's
		// values come back untyped.
		return (String) corpusData.nonterminalsAlphabet.reverseMap.get(ntId);
	}
	public int getFrequencyNonterminalAlphabet(CorpusData corpusData, int ntId){
		// Goes from id to label, then from label to its count. If either lookup misses, get
		// returns null and unboxing it to int throws NullPointerException.
		return corpusData.nonterminalsAlphabet.countMap.get(corpusData.nonterminalsAlphabet.reverseMap.get(ntId));
	}

	// Get ClusterBased Feature Generator
	public  ClusterSpectralFeatureGenerator getClusterSpectralFeatureGenerator(ParaphraseFeaturesDictionary paradict,
			NAACLFeaturesDictionary naacldict){
		// Storing the generator in the global lets every forwarding method below use it. The cast
		// back always succeeds because the value was just assigned.
		GlobalParameters.featuregenerator = new ClusterSpectralFeatureGenerator(paradict, naacldict);
		return (ClusterSpectralFeatureGenerator) GlobalParameters.featuregenerator;
	}

	public void setCurrentLineClusterFG(int currentlinecount, Tree<String> rootTree, Map<Tree<String>, Constituent<String>> constituentsMap){
		// The root constituent's length, which is the sentence length, is passed as
		// parseYieldLength. rootTree must be a key in constituentsMap, or getLength is called on
		// null.
		Constituent<String> rootConst  =  constituentsMap.get(rootTree);
		GlobalParameters.featuregenerator.setCurrentLineFeatures(
				currentlinecount,
				constituentsMap,
				rootConst.getLength());
	}



	// Get Feature Generator
	public int dInsideTree(){
		// This and the forwarding methods below delegate to GlobalParameters.featuregenerator,
		// which must already be set.
		return GlobalParameters.featuregenerator.dInsideTree();
	}
	public int dprimeOutsideTree(){
		return GlobalParameters.featuregenerator.dprimeOutsideTree();
	}
	public InsideTree getInsideTreeT1(Tree<String> nodeTree, Map<Tree<String>, Constituent<String>> constituentsMap){
		return GlobalParameters.featuregenerator.getInsideTreeT1(nodeTree, constituentsMap);
	}


	public OutsideTree getOutsideTree(Tree<String> rootTree, Map<Tree<String>, Constituent<String>> constituentsMap, InsideTree insideTreeT1){
		return GlobalParameters.featuregenerator.getOutsideTree(rootTree, constituentsMap, insideTreeT1);
	}

	public double[] getPhiInsideTree(InsideTree insideTree){
		return GlobalParameters.featuregenerator.getPhiInsideTree(insideTree);
	}


	public double[] getPsiOutsideTree(OutsideTree outsideTree){
		return GlobalParameters.featuregenerator.getPsiOutsideTree(outsideTree);
	}

	public void updateLineFeaturesForNodeTree(Tree<String> nodeTree){
		GlobalParameters.featuregenerator.updateLineFeaturesForNodeTree(nodeTree);
	}
	public boolean isNodeTreeNotLeaf(Tree<String> nodeTree){
		if (nodeTree.isLeaf() == false ){
			return true;
		}
		
		return false;
	}
	public boolean isNodeTreeValid(Tree<String> nodeTree, String nonterminal){

		// A leaf is never valid, even if its label equals the nonterminal.
		if (nodeTree.isLeaf() == false){
			if (nodeTree.getLabel().equals(nonterminal)){
				return true;
			}else {return false;}
		}
		
		return false;
	}

	public Iterator<Tree<String>> getPostOrderNodeListIterator(Tree<String> penntree){
		// All nodes of the tree in post-order
		List<Tree<String>> nodelist = penntree.getPostOrderTraversal();
		return nodelist.iterator();

	}
	public FileLineIterator getFileLineIterator(){
		PTBTreeNormaliser ptbTreeNormaliser = new PTBTreeNormaliser(true);
		// The iterator reads trees from the configured parse-tree file, passing each one through
		// the normaliser.
		return new FileLineIterator(GlobalParameters.corpusParseTrees, ptbTreeNormaliser);
	}
	public IterationMonitor getIterationMonitor(){
		return new IterationMonitor(GlobalParameters.hugeFileCount);
	}
	public TickTock getClock(String name){
		return new TickTock(name);
	}
	public Queue<Double> getQueue(){
		return new LinkedList<Double> ();
	}
	public HashMap<String, Integer>  getHashMapStrInt(){
		return new HashMap<String, Integer> ();
	}


	public int getClusterCount(int countInstance){ // Get Cluster_Count for the nonterminal, using frequency count of the nonterminal
		// Returns the smallest i with i*dataPerCluster >= countInstance, capped at maxClusters.
		// For example, with dataPerCluster 1000 and maxClusters 8, a count of 2500 gives 3, 20000
		// gives 8, and 0 gives 1.
		int cluster = GlobalParameters.maxClusters;

		for (int i = 1; i <= GlobalParameters.maxClusters; i++){
			if ((i*GlobalParameters.dataPerCluster) >= countInstance){
				cluster = i;
				break;					
			}				
		}

		return cluster;
	}

	public int getmSVD(int countInstance){ // Get SVD for the nonterminal, using frequency count of the nonterminal
		// Uses the same rule with dataperm and mSVD. For example, with dataperm 500 and mSVD 10, a
		// count of 1200 gives 3.
		int m = GlobalParameters.mSVD;

		for (int i = 1; i <= GlobalParameters.mSVD; i++){
			if ((i*GlobalParameters.dataperm) >= countInstance){
				m = i;
				break;					
			}				
		}

		return m;
	}

	
	
	
	public void populatePunctuationNT(){
		GlobalParameters.populatePunctuationNT();
	}

	public boolean isPunctuationNT(String nonterminal){
		if (GlobalParameters.punctuationNT.contains(nonterminal)) return true;
		else return false;
	}
	
	
	public boolean isNonterminalValidForClustering(String nonterminal,int countInstance){ // Valid if not punctuation and more than one cluster is required

		// The line is printed without a newline; each branch below finishes it with println.
		System.err.print("Checking " + nonterminal +  " - " + countInstance );

		
		if ( isPunctuationNT(nonterminal) == false) {			
			int clustercount = getClusterCount(countInstance);

			// More than one cluster needs maxClusters of at least 2 and a count above
			// dataPerCluster. With dataPerCluster 1000, a count of 1000 is invalid and 1001 gives
			// 2 clusters, so it is valid.
			if (clustercount > 1) { 
				System.err.println(": Cluster required - " + clustercount + " : Valid"
						+ " : m-SVD : " + getmSVD(countInstance));
				return true;
			}else { 
				System.err.println(": Cluster required - " + clustercount + " : Invalid"); 
				return false;
			}

		}
		else {	System.err.println(": Punctuation : Invalid");		return false;
		}

	}


	/**
	 * A null argument throws NullPointerException on toString.
	 */
	public void printObject(Object obj) { System.err.println(obj.toString());}

}
