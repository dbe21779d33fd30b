/*
 * Generates random trees from an LPCFG grammar with latent states and writes them to a file, one
 * per line. The constructor indexes the grammar's unary and binary rule ids by their left-hand
 * nonterminal. Sampling draws a root nonterminal and latent state from the pi parameters, then
 * expands top-down, picking binary rules with child latent states from the T parameters and
 * preterminal rules from the Q parameters. Each choice gathers candidates with their parameter
 * values in an ItemSampler and keeps the data of the item it returns.
 */
package quarovia;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix1D;

import edu.berkeley.nlp.syntax.Tree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TreeSamplerFromLPCFG {
	public LPCFGGrammar lpcfg = null;
	
	/**
	 * Maps a nonterminal id to the ids of all unary rules whose left side is that nonterminal; the
	 * binary map below does the same for binary rules.
	 */
	public ConcurrentHashMap<Integer, HashSet<Integer>> preterminaltounaryrule;
	public ConcurrentHashMap<Integer, HashSet<Integer>> interminaltobinaryrule;
	
	public TreeSamplerFromLPCFG(LPCFGGrammar lpcfg){
		this.lpcfg = lpcfg;
		System.err.println("Extracting some local information from the grammar ...");
		// Must run before any sampling, since sampleRestOfTree looks up rules only through these
		// two maps.
		this.extractLocalInfoGrammar();
	}
	
	public void extractLocalInfoGrammar(){
		
		// Preterminal -> Unary
		System.err.println("Mapping Preterminals to Unary rules ...");
		this.preterminaltounaryrule = new ConcurrentHashMap<Integer, HashSet<Integer>>();
		Iterator<Integer> i_urule = lpcfg.unaryrules.iterator();
		while(i_urule.hasNext()){
			int unaryRuleId = i_urule.next().intValue();
			CNFRule cnfrule = (CNFRule)lpcfg.rulesAlphabet.reverseMap.get(unaryRuleId);
			// Rules are grouped by a(), their left-hand nonterminal; the HashSet makes a repeated
			// rule id count once.
			int preterminalId = cnfrule.a();
			if(preterminaltounaryrule.containsKey(preterminalId)){
				preterminaltounaryrule.get(preterminalId).add(unaryRuleId);
			}else{
				HashSet<Integer> unaryruleids = new HashSet<Integer>();
				unaryruleids.add(unaryRuleId);
				preterminaltounaryrule.put(preterminalId, unaryruleids);
			}
		}
		
		// Interminal -> Binary
		System.err.println("Mapping Interminals to binary rules ...");
		this.interminaltobinaryrule = new ConcurrentHashMap<Integer, HashSet<Integer>>();
		Iterator<Integer> i_brule = lpcfg.binaryrules.iterator();
		while(i_brule.hasNext()){
			int binaryRuleId = i_brule.next().intValue();
			CNFRule cnfrule = (CNFRule)lpcfg.rulesAlphabet.reverseMap.get(binaryRuleId);
			int interminalId = cnfrule.a();
			if(interminaltobinaryrule.containsKey(interminalId)){
				interminaltobinaryrule.get(interminalId).add(binaryRuleId);
			}else{
				HashSet<Integer> binaryruleids = new HashSet<Integer>();
				binaryruleids.add(binaryRuleId);
				interminaltobinaryrule.put(interminalId, binaryruleids);
			}
		}
		
	}
	
	public void generateSampledTreesFromGrammar(String treefileName, int countSampleTrees) throws IOException{
		
		System.err.println("Start sampling ...");
		File file = new File(treefileName);
		// FileWriter creates the file or truncates an existing one, so earlier contents are lost.
		BufferedWriter output = new BufferedWriter(new FileWriter(file));
		
		IterationMonitor iterationmonitor = new IterationMonitor(countSampleTrees);
		try {
			// A count of zero or less writes an empty file.
			for(int count=0;count<countSampleTrees;count++){
				iterationmonitor.update();
				Tree<String> sampledTree = sampleRootOfTree();
				List<Tree<String>> rootChildren = new ArrayList<Tree<String>>();
				rootChildren.add(sampledTree);
				// Each sampled tree gets an extra TOP node above it before being written.
				Tree<String> finalTree = new Tree<String>("TOP",rootChildren);
				output.write(finalTree.toString()+"\n");
			}
		} finally {
			// Closing in finally flushes and releases the file even if sampling throws midway.
			output.close();
		}
	}
	
	// WITH LATENT STATES
	// samples the root nonterminal and its latent state, then recursively the rest of the tree
	private Tree<String> sampleRootOfTree(){
		ItemSampler rootNodeSampler = new ItemSampler();
		// Only interminals are offered as roots, so a sampled tree never starts at a preterminal.
		Iterator<Integer> interminalsIterator = lpcfg.interminals.iterator();
		while(interminalsIterator.hasNext()){
			int rootElt = interminalsIterator.next();
			
			// Get pi parameters for this nonterminal
			DoubleMatrix1D sampleValues = lpcfg.piParameters.get(rootElt);
			IntArrayList indexList = new IntArrayList(); 
			DoubleArrayList valueList = new DoubleArrayList(); 
			// Only nonzero pi entries become candidates, so a latent state with zero weight is
			// never chosen as root.
			sampleValues.getNonZeros(indexList, valueList);
			for(int i=0;i<indexList.size();i++){
				int latentm = indexList.get(i);
				double value = valueList.get(i);

				NodeTypeItem rootNodeItem = new NodeTypeItem(rootElt, latentm);
				ItemSampler.Item item = rootNodeSampler.createItem(rootNodeItem, value);
				rootNodeSampler.addItemToItems(item);
			}
		}
		NodeTypeItem sampledItem = (NodeTypeItem) rootNodeSampler.sampleItem().data;

		return sampleRestOfTree(sampledItem);
	}	
	
	private Tree<String> sampleRestOfTree(NodeTypeItem rootItem){
		// Labels are the nonterminal name plus the latent state counted from one, so state 0 of NP
		// prints as NP-1.
		Tree<String> rootTree = new Tree<String>(lpcfg.nonterminalsAlphabet.reverseMap.get(rootItem.nonterminalId)+"-"+(rootItem.latentState+1));
		List<Tree<String>> newChildren = new ArrayList<Tree<String>>();

		// Interminals expand with a binary rule; every other nonterminal is treated as a
		// preterminal and emits one terminal.
		if(lpcfg.interminals.contains(rootItem.nonterminalId)){
			
			ItemSampler binaryRuleSampler = new ItemSampler();
			// Every interminal reached must have an entry here, or iterating the null set throws.
			HashSet<Integer> binaryruleids = interminaltobinaryrule.get(rootItem.nonterminalId);
			Iterator<Integer> i_brule = binaryruleids.iterator();
			while(i_brule.hasNext()){
				int binaryRuleId = i_brule.next().intValue();
				CNFRule binRule = (CNFRule) lpcfg.rulesAlphabet.reverseMap.get(binaryRuleId);
				int latentStates_b = lpcfg.ntlatentstates.get(binRule.b());
				int latentStates_c = lpcfg.ntlatentstates.get(binRule.c());
				
				// Get the T subvector concerned by this rootItem
				int index_firstcell = rootItem.latentState*latentStates_b*latentStates_c;
				int width_submatrix = latentStates_b*latentStates_c;
				DoubleMatrix1D sampleValues_submatrix = lpcfg.tParameters.get(binaryRuleId).viewPart(index_firstcell, width_submatrix);

				IntArrayList indexList = new IntArrayList(); 
				DoubleArrayList valueList = new DoubleArrayList(); 
				sampleValues_submatrix.getNonZeros(indexList, valueList);
				for(int i=0;i<indexList.size();i++){
					int index = indexList.get(i);
					double tValue =  valueList.get(i);
					// Decodes a slice offset into child states; with 3 c states, offset 4 gives b
					// state 1 and c state 1.
					int lStateB = index / latentStates_c;
					int lStateC = index % latentStates_c;
									
					NodeTypeItem nodeItemB = new NodeTypeItem(binRule.b(), lStateB);
					NodeTypeItem nodeItemC = new NodeTypeItem(binRule.c(), lStateC);
			
					BinaryRuleTypeItem ruleTypeItem = new BinaryRuleTypeItem(binaryRuleId,rootItem,nodeItemB, nodeItemC);
					ItemSampler.Item item = binaryRuleSampler.createItem(ruleTypeItem, tValue);
					binaryRuleSampler.addItemToItems(item);
				}

			}
			
			BinaryRuleTypeItem sampledItem = (BinaryRuleTypeItem) binaryRuleSampler.sampleItem().data;
			// Recursion ends only at preterminals, so tree depth depends on which rules are drawn.
			Tree<String> leftTree = sampleRestOfTree(sampledItem.b);
			Tree<String> rightTree = sampleRestOfTree(sampledItem.c);
			
			newChildren.add(leftTree);
			newChildren.add(rightTree);
			
		} else{ // preterminal
			
			ItemSampler unaryRuleSampler = new ItemSampler();
			// Every preterminal reached must have unary rules here, or iterating the null set
			// throws.
			HashSet<Integer> unaryruleids = preterminaltounaryrule.get(rootItem.nonterminalId);
			Iterator<Integer> i_urule = unaryruleids.iterator();
			while(i_urule.hasNext()){
				int unaryRuleId = i_urule.next().intValue();
				CNFRule urule= (CNFRule) lpcfg.rulesAlphabet.reverseMap.get(unaryRuleId);
				int terminalId = urule.x();
				
				DoubleMatrix1D sampleValues = lpcfg.qParameters.get(unaryRuleId);
				double qValue = sampleValues.get(rootItem.latentState);

				// A rule with zero Q for this latent state is left out, matching how zeros are
				// skipped for pi and T.
				if(qValue != 0){				
					UnaryRuleTypeItem ruleTypeItem = new UnaryRuleTypeItem(unaryRuleId, rootItem, terminalId);
					ItemSampler.Item item = unaryRuleSampler.createItem(ruleTypeItem, qValue);
					unaryRuleSampler.addItemToItems(item);
				}
			}
			UnaryRuleTypeItem sampledItem = (UnaryRuleTypeItem) unaryRuleSampler.sampleItem().data;
			// The chosen rule's terminal becomes a single leaf, with no latent-state suffix.
			Tree<String> terminalTree = new Tree<String>((String) lpcfg.terminalsAlphabet.reverseMap.get(sampledItem.terminalId));
			newChildren.add(terminalTree);
		}
		
		rootTree.setChildren(newChildren);
		return rootTree;
	}
	
}
