/*
 * Builds a latent-variable PCFG from a corpus of parse trees in which every nonterminal label ends
 * in "-k", with k a latent state numbered from 1. The calls must run in order. extractBasicInfo
 * reads the corpus first: it registers labels, words and rules, records the largest state per
 * nonterminal and allocates zero-filled parameter vectors. estimateLPCFG reads the same corpus
 * again and adds counts into those vectors. mlEstimation then turns the counts into relative
 * frequencies. All methods share the public alphabets, sets and parameter maps, which can be saved
 * with writeObject/readObject or written as sparse text by writeToFile.
 */
package quarovia;

import cern.colt.function.DoubleFunction;
import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleMatrix1D;

import edu.berkeley.nlp.syntax.Tree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public writeObject(String) and readObject(String) below do not have the private
 * ObjectOutputStream/ObjectInputStream signatures of Java's serialization hooks, so default
 * serialization of this object does not call them.
 */
public class LPCFGGrammar implements Serializable{
	private static final long serialVersionUID = 2331296769837709347L;

	
	/**
	 * Ids of nonterminal labels with the "-k" state suffix removed; interminals and preterminals
	 * draw ids from this one alphabet.
	 */
	public Alphabet nonterminalsAlphabet;
	/**
	 * Union of the two sets below; a label seen both as a binary parent and as a preterminal
	 * appears in both sets but only once here.
	 */
	public HashSet<Integer> nonterminals;//all nonterminals (interminals and preterminals)
    public HashSet<Integer> interminals;//interminals
    public HashSet<Integer> preterminals;//preterminals
    
    /**
     * Holds the largest state number seen for each label, which is used as its state count; state
     * k is stored at vector index k-1, so labels must number states from 1 and have no gaps above
     * the maximum.
     */
    public HashMap<Integer,Integer> ntlatentstates;//for each nt (interminals and preterminals) -> latent states
	
    public Alphabet terminalsAlphabet;
    
    /**
     * Keys are CNFRule objects; binary and unary rule ids come from this shared alphabet, so an id
     * is in at most one of the two sets below.
     */
    public Alphabet rulesAlphabet;
    public HashSet<Integer> binaryrules;
    public HashSet<Integer> unaryrules;
	
    //lpcfg parameters
    public ConcurrentHashMap<Integer,DoubleMatrix1D> piParameters;//id of interminal -> initialiser parameter of dimension (nt latentstates)
    public ConcurrentHashMap<Integer,DoubleMatrix1D> qParameters;//id of unary rule -> q parameter of dimension (preterminal latentstates)
    /**
     * Flattened layout: entry (i, j, k) for parent state i, left state j and right state k is
     * stored at index i*B*C + j*C + k, where B and C are the children's state counts.
     */
    public ConcurrentHashMap<Integer,DoubleMatrix1D> tParameters;//id of binary rule a->bc -> t parameter of dimension (a latentstates * b latentstates * c latentstates)
    /**
     * Counts how often each state of a nonterminal was the parent of any counted rule; this is the
     * denominator for q and t, and it is not written by writeObject.
     */
    public HashMap<Integer,DoubleMatrix1D> normalisingparameters;//id of interminal/preterminal -> normalising parameters of dimension nt latentstates
    
	 
    public LPCFGGrammar(){
    	nonterminalsAlphabet=new Alphabet();
        nonterminalsAlphabet.turnOnCounts();
        nonterminals=new HashSet<Integer>();
        interminals=new HashSet<Integer>();
        preterminals=new HashSet<Integer>();
        
        ntlatentstates=new HashMap<Integer,Integer>();
        
        terminalsAlphabet=new Alphabet();
        terminalsAlphabet.turnOnCounts();
        
        rulesAlphabet= new Alphabet();
        rulesAlphabet.turnOnCounts();
        binaryrules=new HashSet<Integer>();
        unaryrules=new HashSet<Integer>();

        piParameters=new ConcurrentHashMap<Integer,DoubleMatrix1D>();
        qParameters=new ConcurrentHashMap<Integer,DoubleMatrix1D>();
        tParameters=new ConcurrentHashMap<Integer,DoubleMatrix1D>();
        
        normalisingparameters=new HashMap<Integer,DoubleMatrix1D>();//for normalisation of pi, q and t parameters
        
    }
    
    /*
     * For counting LPCFG rule occurrences in the clustered corpus
     */
    public void estimateLPCFG(){
    	
    	// This is the second pass and needs the vectors allocated by extractBasicInfo; without
    	// them the map lookups in the update methods return null and throw NullPointerException.
    	PTBTreeNormaliser ptbTreeNormaliser=new PTBTreeNormaliser(false);
		FileLineIterator fileLineIterator=new FileLineIterator(GlobalParameters.corpusParseTreesWithClusters,ptbTreeNormaliser);
		IterationMonitor iterationmonitor=new IterationMonitor(GlobalParameters.hugeFileCount);
		while(fileLineIterator.hasNext()){
			iterationmonitor.update();
			Tree<String> pennTree=fileLineIterator.next();
			Iterator<Tree<String>> nodeTrees=pennTree.iterator();
			while (nodeTrees.hasNext()){
				Tree<String> nodeTree=nodeTrees.next();
				// Leaves contribute no counts here; they are reached again through their
				// preterminal parent.
				if (nodeTree.isLeaf()){
					continue;
				}
				// A preterminal node adds one emission count; every other internal node is treated
				// as a binary rule with exactly two children.
				if (nodeTree.isPreTerminal()){
					//unary rules
					updateLPCFGforUnaryRule(nodeTree);
				}
				else{
					//binary rules
					boolean isRoot;
					// Only the whole tree counts as the root, so pi is only updated for sentences
					// whose top node is not a preterminal.
					if (nodeTree.equals(pennTree)){
						isRoot=true;
					}
					else{
						isRoot=false;
					}
					updateLPCFGforBinaryRule(nodeTree,isRoot);
				}
			}
		}
    }
    
    /**
     * Turns the counts into probabilities in place, so it must run only once after a single
     * estimateLPCFG pass; calling it again would divide the values again.
     */
    public void mlEstimation(){
    	System.err.print("pi ...");
		// Grand total of root counts over all interminals; every pi vector is scaled with this
		// same value, not with a per-interminal total.
		double total_pi=0.0;
		Iterator<Integer> interminals_iterator_1=interminals.iterator();
		while (interminals_iterator_1.hasNext()){
			int interminalId=interminals_iterator_1.next();
			DoubleMatrix1D pi_array=piParameters.get(interminalId);
			total_pi+=pi_array.zSum();
		}
		
		// The function is built from the grand total and applied element by element to each pi
		// vector.
		DoubleFunction normfunc_pi=new NormalisationFunctionPi(total_pi);
		
		Iterator<Integer> interminals_iterator_2=interminals.iterator();
		while (interminals_iterator_2.hasNext()){
			int interminalId=interminals_iterator_2.next();
			piParameters.get(interminalId).assign(normfunc_pi);
		}
		
		System.err.print("q ...");
		Iterator<Integer> unaryrules_iterator=unaryrules.iterator();
		while (unaryrules_iterator.hasNext()){
			int unaryruleId=unaryrules_iterator.next();
			CNFRule unaryRule=(CNFRule) rulesAlphabet.reverseMap.get(unaryruleId);
			int preterminal=unaryRule.a();
			
			DoubleMatrix1D q_array=qParameters.get(unaryruleId);
			IntArrayList indexList=new IntArrayList();
			DoubleArrayList valueList=new DoubleArrayList();
			// Only nonzero counts are visited, so zero entries remain zero; the index and value
			// lists are separate copies, so writing back into the same vector during the loop does
			// not disturb the walk.
			q_array.getNonZeros(indexList, valueList);
			for(int i=0;i<indexList.size();i++){
				double preval=valueList.get(i);
				int clusterId=indexList.get(i);
				// Each nonzero q count was added together with the matching normaliser entry, so
				// normparam is at least preval; e.g. a preterminal state seen 8 times, 2 of them
				// over this word, gives 2/8 = 0.25.
				double normparam=normalisingparameters.get(preterminal).getQuick(clusterId);//a normalising parameter for a specific latent state
				double newVal=preval/normparam;
				qParameters.get(unaryruleId).setQuick(clusterId, newVal);
			}
		}
		
		System.err.print("t ...");
		Iterator<Integer> binaryrules_iterator=binaryrules.iterator();
		while (binaryrules_iterator.hasNext()){
			int binaryruleId=binaryrules_iterator.next();
			CNFRule binaryRule=(CNFRule) rulesAlphabet.reverseMap.get(binaryruleId);
			int interminal=binaryRule.a();
			
			// The children's state counts are needed to undo the flattening of the t index.
			int cluster_left_total=ntlatentstates.get(binaryRule.b());
			int cluster_right_total=ntlatentstates.get(binaryRule.c());
			DoubleMatrix1D t_array=tParameters.get(binaryruleId);
			IntArrayList indexList=new IntArrayList();
			DoubleArrayList valueList=new DoubleArrayList();
			t_array.getNonZeros(indexList, valueList);
			for(int i=0;i<indexList.size();i++){
				// For example, with 3 left states and 2 right states, flat index 10 gives parent
				// state index 10/6 = 1, the second state.
				double preval=valueList.get(i);
				//latent state of the parent, recovered from the flattened (parent, left, right) index
				int clusterId=indexList.get(i)/(cluster_left_total*cluster_right_total);
				
				double normparam=normalisingparameters.get(interminal).getQuick(clusterId);//a normalising parameter for a specific latent state
				double newVal=preval/normparam;
				tParameters.get(binaryruleId).setQuick(indexList.get(i),newVal);
				
			}
		}
		System.err.println();
    }
    
    
    
    /**
     * First pass over the corpus; it must run before estimateLPCFG because the parameter vectors
     * it allocates are sized from the state maxima collected here.
     */
    public void extractBasicInfo(){
    	
    	//update alphabets and others
    	//for all preterminals and interminals, find the most latent states
		
    	PTBTreeNormaliser ptbTreeNormaliser=new PTBTreeNormaliser(false);
		FileLineIterator fileLineIterator=new FileLineIterator(GlobalParameters.corpusParseTreesWithClusters,ptbTreeNormaliser);
		IterationMonitor iterationmonitor=new IterationMonitor(GlobalParameters.hugeFileCount);
		while(fileLineIterator.hasNext()){
			iterationmonitor.update();
			Tree<String> pennTree=fileLineIterator.next();
			Iterator<Tree<String>> nodeTrees=pennTree.iterator();
			while (nodeTrees.hasNext()){
				Tree<String> nodeTree=nodeTrees.next();
				if (nodeTree.isLeaf()){
					// Every leaf label becomes a terminal id, including words under preterminals,
					// which getUnaryRule looks up again.
					terminalsAlphabet.lookupIndex(nodeTree.getLabel());
				}
				else{
					if (nodeTree.isPreTerminal()){
						//unary rules
						CNFRule unaryCNF=getUnaryRule(nodeTree);
						// Besides returning the rule, getUnaryRule raises this preterminal's
						// maximum state in ntlatentstates.
						int preterminalId=unaryCNF.a();
						preterminals.add(preterminalId);
						nonterminals.add(preterminalId);
						
						// The rule id is kept in unaryrules; the same rule met again yields the id
						// already stored.
						int unaryRuleId = rulesAlphabet.lookupIndex(unaryCNF);
						unaryrules.add(unaryRuleId);
					}
					else{
						//binary rules
						CNFRule binaryCNF=getBinaryCNF(nodeTree);
						// getBinaryCNF also raises the maximum state of the parent and of both
						// children.
						int interminalId=binaryCNF.a();
						interminals.add(interminalId);
						nonterminals.add(interminalId);
						
						int binaryRuleId = rulesAlphabet.lookupIndex(binaryCNF);
						binaryrules.add(binaryRuleId);
					}
				}
				
			}
		}
		
		
		// The counting pass reads the same file and looks up the same labels and rules, so the ids
		// it finds match those registered here.
		terminalsAlphabet.stopGrowth();
		nonterminalsAlphabet.stopGrowth();
		rulesAlphabet.stopGrowth();
		
        System.err.println("\nSize of terminalsAlphabet: "+terminalsAlphabet.size());
        System.err.println("Size of nonterminalsAlphabet: "+nonterminalsAlphabet.size());
        System.err.println("Size of interminals: "+interminals.size());
        System.err.println("Size of preterminals: "+preterminals.size());
        System.err.println("Size of all rules: "+rulesAlphabet.size());
        System.err.println("Size of unary rules: "+unaryrules.size());
        System.err.println("Size of binary rules: "+binaryrules.size());
        
        //initialise lpcfg parameters
        
        
        System.err.print("Initialising parameters ...");
        // Every vector gets the final state count, which is known only now that the whole corpus
        // has been read.
        System.err.print(" pi ...");
        Iterator<Integer> interminals_iterator=interminals.iterator();
        while(interminals_iterator.hasNext()){
        	int interminal=interminals_iterator.next();
        	int latentstates=ntlatentstates.get(interminal);
        	
        	// Colt sparse vector of the given length with every entry starting at 0.
        	DoubleMatrix1D temparray = DoubleFactory1D.sparse.make(latentstates, 0);
        	piParameters.put(interminal,  temparray);
        }
        
        System.err.print(" q ...");
        Iterator<Integer> unaryrules_iterator=unaryrules.iterator();
        while(unaryrules_iterator.hasNext()){
        	int unaryruleId=unaryrules_iterator.next();
        	CNFRule unaryRule=(CNFRule) rulesAlphabet.reverseMap.get(unaryruleId);
        	int preterminal=unaryRule.a();
        	
        	int latentstates=ntlatentstates.get(preterminal);
        	DoubleMatrix1D temparray = DoubleFactory1D.sparse.make(latentstates, 0);
        	qParameters.put(unaryruleId,  temparray);
        }
        
        System.err.print(" t ...");
        Iterator<Integer> binaryrules_iterator=binaryrules.iterator();
        while(binaryrules_iterator.hasNext()){
        	int binaryruleId=binaryrules_iterator.next();
        	CNFRule binaryRule=(CNFRule) rulesAlphabet.reverseMap.get(binaryruleId);
        	int interminal=binaryRule.a();
        	int ntleft=binaryRule.b();
        	int ntright=binaryRule.c();
        	
        	int latentstates_a=ntlatentstates.get(interminal);
        	int latentstates_b=ntlatentstates.get(ntleft);
        	int latentstates_c=ntlatentstates.get(ntright);
        	
        	// One slot per (parent, left, right) state triple; e.g. 4, 3 and 2 states give a
        	// vector of length 24.
        	DoubleMatrix1D temparray = DoubleFactory1D.sparse.make(latentstates_a*latentstates_b*latentstates_c, 0);
        	tParameters.put(binaryruleId,  temparray);
        }
        
        
        System.err.print(" normalising parameter ...");
        Iterator<Integer> nonterminals_iterator=nonterminals.iterator();
        while(nonterminals_iterator.hasNext()){
        	int nonterminal=nonterminals_iterator.next();
        	int latentstates=ntlatentstates.get(nonterminal);
        	
        	// One counter per state, filled by both update methods: binary nodes add to
        	// interminals and preterminal nodes add to preterminals.
        	DoubleMatrix1D temparray = DoubleFactory1D.dense.make(latentstates, 0);
        	normalisingparameters.put(nonterminal,temparray);
        }
        System.err.println();
    }
    
    
    /**
     * Parses the three labels the same way getBinaryCNF does but leaves ntlatentstates untouched
     * and only adds counts, so every state here must be within the maxima found in the first pass;
     * getQuick and setQuick do no range check.
     */
    private void updateLPCFGforBinaryRule(Tree<String> nodeTree, boolean isRoot){//counts a (parent, left, right) latent state triple
		String ntlabelwithcluster=nodeTree.getLabel();
		// The split uses the last dash, so a label such as "NP-SBJ-3" gives label "NP-SBJ" and
		// state 3; a label without a dash makes substring throw, and a suffix that is not a number
		// makes parseInt throw.
		int lastIndexofdash=ntlabelwithcluster.lastIndexOf("-");
		String ntlabel=ntlabelwithcluster.substring(0,lastIndexofdash);
		int interminalId=nonterminalsAlphabet.lookupIndex(ntlabel);
		int cluster=Integer.parseInt(ntlabelwithcluster.substring(lastIndexofdash+1,ntlabelwithcluster.length()));
		
		
		List<Tree<String>> nonterminalChildren=nodeTree.getChildren();
		
		// Requires exactly two children; an internal node with one non-leaf child would fail at
		// get(1).
		Tree<String> leftNonterminal=nonterminalChildren.get(0);
		boolean isleftInterminal=!leftNonterminal.isPreTerminal();
		String leftlabelwithcluster=leftNonterminal.getLabel();
		
		int lastIndexofdash_left=leftlabelwithcluster.lastIndexOf("-");
		String ntlabel_left=leftlabelwithcluster.substring(0,lastIndexofdash_left);
		int leftNonterminalId=nonterminalsAlphabet.lookupIndex(ntlabel_left);
		int cluster_left=Integer.parseInt(leftlabelwithcluster.substring(lastIndexofdash_left+1,leftlabelwithcluster.length()));
		// The children's state counts give the strides of the flattened t index.
		int cluster_left_total=ntlatentstates.get(leftNonterminalId);//total states
		
		
		Tree<String> rightNonterminal=nonterminalChildren.get(1);
		boolean isrightInterminal=!rightNonterminal.isPreTerminal();
		String rightlabelwithcluster=rightNonterminal.getLabel();
		
		int lastIndexofdash_right=rightlabelwithcluster.lastIndexOf("-");
		String ntlabel_right=rightlabelwithcluster.substring(0,lastIndexofdash_right);
		int rightNonterminalId=nonterminalsAlphabet.lookupIndex(ntlabel_right);
		int cluster_right=Integer.parseInt(rightlabelwithcluster.substring(lastIndexofdash_right+1,rightlabelwithcluster.length()));
		int cluster_right_total=ntlatentstates.get(rightNonterminalId);//total states
		
		CNFRule binaryRule=new CNFRule(interminalId,leftNonterminalId,rightNonterminalId,isleftInterminal,isrightInterminal);
		int binaryRuleId=rulesAlphabet.lookupIndex(binaryRule);
		
		
		//update normalising parameters
		double prevVal_norm=normalisingparameters.get(interminalId).getQuick(cluster-1);
		// Every binary node adds to its parent's normaliser, whether or not it is the root, so t
		// rows for a parent state sum to that state's count.
		normalisingparameters.get(interminalId).setQuick(cluster-1, prevVal_norm+1.0d); 
		
		if (isRoot){
			//update pi parameters
			double prevVal_pi=piParameters.get(interminalId).getQuick(cluster-1);//pi for prevVal_pi will increase by 1.0 for cluster-1
			piParameters.get(interminalId).setQuick(cluster-1, prevVal_pi+1.0d);
		}


		//update t parameters
		int tindex=(cluster-1)*cluster_left_total*cluster_right_total + (cluster_left-1)*cluster_right_total + (cluster_right-1);
		// Example: 3 left and 2 right states with labels parent 2, left 3, right 1 give index
		// (1)*6 + (2)*2 + 0 = 10.
		double prevVal_t=tParameters.get(binaryRuleId).getQuick(tindex);//t for prevVal_t of binaryRuleId of [cluster-1, cluster_left-1, cluster_right-1] will increase by 1.0
		tParameters.get(binaryRuleId).setQuick(tindex, prevVal_t+1.0d);
    }
    
    
    /**
     * Builds the rule for a binary node and, as a side effect, raises the recorded state maximum
     * of the parent and both children.
     */
    private CNFRule getBinaryCNF(Tree<String> nodeTree){
		String ntlabelwithcluster=nodeTree.getLabel();
		int lastIndexofdash=ntlabelwithcluster.lastIndexOf("-");
		String ntlabel=ntlabelwithcluster.substring(0,lastIndexofdash);
		int interminalId=nonterminalsAlphabet.lookupIndex(ntlabel);
		int cluster=Integer.parseInt(ntlabelwithcluster.substring(lastIndexofdash+1,ntlabelwithcluster.length()));
		// Keeps the maximum: if an earlier node recorded 3 and this label has state 5, the entry
		// becomes 5; a state of 2 leaves it at 3.
		if (ntlatentstates.containsKey(interminalId)){
			if (ntlatentstates.get(interminalId)<cluster){
				ntlatentstates.put(interminalId, cluster);
			}
		}
		else{
			ntlatentstates.put(interminalId, cluster);
		}
		
		List<Tree<String>> nonterminalChildren=nodeTree.getChildren();
		
		Tree<String> leftNonterminal=nonterminalChildren.get(0);
		boolean isleftInterminal=!leftNonterminal.isPreTerminal();
		String leftlabelwithcluster=leftNonterminal.getLabel();
		int lastIndexofdash_left=leftlabelwithcluster.lastIndexOf("-");
		String ntlabel_left=leftlabelwithcluster.substring(0,lastIndexofdash_left);
		int leftNonterminalId=nonterminalsAlphabet.lookupIndex(ntlabel_left);
		int cluster_left=Integer.parseInt(leftlabelwithcluster.substring(lastIndexofdash_left+1,leftlabelwithcluster.length()));
		if (ntlatentstates.containsKey(leftNonterminalId)){
			if (ntlatentstates.get(leftNonterminalId)<cluster_left){
				ntlatentstates.put(leftNonterminalId, cluster_left);
			}
		}
		else{
			ntlatentstates.put(leftNonterminalId, cluster_left);
		}
		
		Tree<String> rightNonterminal=nonterminalChildren.get(1);
		boolean isrightInterminal=!rightNonterminal.isPreTerminal();
		String rightlabelwithcluster=rightNonterminal.getLabel();
		int lastIndexofdash_right=rightlabelwithcluster.lastIndexOf("-");
		String ntlabel_right=rightlabelwithcluster.substring(0,lastIndexofdash_right);
		int rightNonterminalId=nonterminalsAlphabet.lookupIndex(ntlabel_right);
		int cluster_right=Integer.parseInt(rightlabelwithcluster.substring(lastIndexofdash_right+1,rightlabelwithcluster.length()));
		if (ntlatentstates.containsKey(rightNonterminalId)){
			if (ntlatentstates.get(rightNonterminalId)<cluster_right){
				ntlatentstates.put(rightNonterminalId, cluster_right);
			}
		}
		else{
			ntlatentstates.put(rightNonterminalId, cluster_right);
		}
		return new CNFRule(interminalId,leftNonterminalId,rightNonterminalId,isleftInterminal,isrightInterminal);
    }
    
    
    /**
     * Builds the rule for a preterminal and its word and raises the preterminal's recorded state
     * maximum.
     */
    private CNFRule getUnaryRule(Tree<String> nodeTree){
		
		String ntlabelwithcluster=nodeTree.getLabel();
		int lastIndexofdash=ntlabelwithcluster.lastIndexOf("-");
		String ntlabel=ntlabelwithcluster.substring(0,lastIndexofdash);
		int preterminalId=nonterminalsAlphabet.lookupIndex(ntlabel);
		int cluster=Integer.parseInt(ntlabelwithcluster.substring(lastIndexofdash+1,ntlabelwithcluster.length()));
		if (ntlatentstates.containsKey(preterminalId)){
			if (ntlatentstates.get(preterminalId)<cluster){
				ntlatentstates.put(preterminalId, cluster);
			}
		}
		else{
			ntlatentstates.put(preterminalId, cluster);
		}
		
		
		// A preterminal's first child is taken as the word; any further children are ignored.
		Tree<String> terminalTree=nodeTree.getChildren().get(0);
		int terminalId=terminalsAlphabet.lookupIndex(terminalTree.getLabel());
		
		return new CNFRule(preterminalId,terminalId);
    }
    
    /**
     * The terminal and rule ids are looked up again rather than stored, so they must come out the
     * same as in extractBasicInfo for qParameters to hold the rule's vector.
     */
    private void updateLPCFGforUnaryRule(Tree<String> nodeTree){//counts a (preterminal latent state, terminal) pair
		String ntlabelwithcluster=nodeTree.getLabel();
		int lastIndexofdash=ntlabelwithcluster.lastIndexOf("-");
		String ntlabel=ntlabelwithcluster.substring(0,lastIndexofdash);
		int preterminalId=nonterminalsAlphabet.lookupIndex(ntlabel);
		int cluster=Integer.parseInt(ntlabelwithcluster.substring(lastIndexofdash+1,ntlabelwithcluster.length()));
		
		Tree<String> terminalTree=nodeTree.getChildren().get(0);
		int terminalId=terminalsAlphabet.lookupIndex(terminalTree.getLabel());
		
		CNFRule unaryRule=new CNFRule(preterminalId,terminalId);
		int unaryRuleId=rulesAlphabet.lookupIndex(unaryRule);
		
		//update normalising parameters
		double prevVal_norm=normalisingparameters.get(preterminalId).getQuick(cluster-1);
		// The normaliser counts every occurrence of this preterminal state, so q values of all
		// rules sharing that preterminal and state sum to 1 after mlEstimation.
		normalisingparameters.get(preterminalId).setQuick(cluster-1, prevVal_norm+1.0d);
		
		//update q parameters
		double prevVal=qParameters.get(unaryRuleId).getQuick(cluster-1);
		qParameters.get(unaryRuleId).setQuick(cluster-1, prevVal+1.0d);
				
    }
    
    
    /**
     * Writes twelve objects in a fixed order that readObject must read back in the same order;
     * normalisingparameters is not among them.
     */
    public void writeObject(String gmobjectfilename) throws FileNotFoundException, IOException{
		
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(gmobjectfilename));
		
		objectOutputStream.writeObject(nonterminalsAlphabet);
		objectOutputStream.writeObject(nonterminals);
		objectOutputStream.writeObject(interminals);
		objectOutputStream.writeObject(preterminals);
		objectOutputStream.writeObject(ntlatentstates);
		objectOutputStream.writeObject(terminalsAlphabet);
		objectOutputStream.writeObject(rulesAlphabet);
		objectOutputStream.writeObject(binaryrules);
		objectOutputStream.writeObject(unaryrules);
		
		objectOutputStream.writeObject(piParameters);
		objectOutputStream.writeObject(qParameters);
		objectOutputStream.writeObject(tParameters);

		
		
		objectOutputStream.flush();
		objectOutputStream.close();
		
	}
    
    /**
     * The casts are unchecked and rely on the order used by writeObject; normalisingparameters is
     * not read, so it keeps whatever this instance already held.
     */
    public void readObject(String gmobjectfilename) throws FileNotFoundException, IOException, ClassNotFoundException{
		ObjectInputStream objectInputStream=new ObjectInputStream(new FileInputStream(gmobjectfilename));
		
		nonterminalsAlphabet=(Alphabet) objectInputStream.readObject();
		nonterminals=(HashSet<Integer>) objectInputStream.readObject();
		interminals=(HashSet<Integer>) objectInputStream.readObject();
		preterminals=(HashSet<Integer>) objectInputStream.readObject();
		ntlatentstates=(HashMap<Integer, Integer>) objectInputStream.readObject();
		terminalsAlphabet=(Alphabet) objectInputStream.readObject();
		rulesAlphabet=(Alphabet) objectInputStream.readObject();
		binaryrules=(HashSet<Integer>) objectInputStream.readObject();
		unaryrules=(HashSet<Integer>) objectInputStream.readObject();
		
		piParameters=(ConcurrentHashMap<Integer, DoubleMatrix1D>) objectInputStream.readObject();
		qParameters=(ConcurrentHashMap<Integer, DoubleMatrix1D>) objectInputStream.readObject();
		tParameters=(ConcurrentHashMap<Integer, DoubleMatrix1D>) objectInputStream.readObject();
		
		objectInputStream.close();
	}
    
    
    /**
     * Writes a text model: a "[sparse]" header, the interminal and preterminal label lists, then
     * one line per nonzero pi, q and t vector with states numbered from 1 and only nonzero entries
     * listed.
     */
    public void writeToFile(String gmfileName) throws IOException{
		File file = new File(gmfileName);
        BufferedWriter output = new BufferedWriter(new FileWriter(file));
        output.write("[sparse]");
        output.newLine();
        
        /* output interminals and preterminals */
        output.write("interminals ");
        Iterator<Integer> interminalsIterator=interminals.iterator();
        while(interminalsIterator.hasNext()){
        	int interminalId=interminalsIterator.next();
        	String interminal=(String) nonterminalsAlphabet.reverseMap.get(interminalId);
        	output.write(interminal+" ");
        }
        output.newLine();
        
        output.write("preterminals ");
        Iterator<Integer> preterminalsIterator=preterminals.iterator();
        while(preterminalsIterator.hasNext()){
        	int preterminalId=preterminalsIterator.next();
        	String preterminal=(String) nonterminalsAlphabet.reverseMap.get(preterminalId);
        	output.write(preterminal+" ");
        }
        output.newLine();
        
        /* output initial probabilities*/
        
        Enumeration<Integer> rootNodes=piParameters.keys();
        // Map key order is not specified by ConcurrentHashMap, so line order can differ between
        // runs.
        while(rootNodes.hasMoreElements()){
        	int rootElt=rootNodes.nextElement();
        	String root=(String) nonterminalsAlphabet.reverseMap.get(rootElt);
        	DoubleMatrix1D sampleValues=piParameters.get(rootElt);
        	
        	IntArrayList indexlist = new IntArrayList();
        	DoubleArrayList vallist = new DoubleArrayList();
            sampleValues.getNonZeros(indexlist, vallist);
            
            // A vector with no nonzero entries produces no line at all.
            if (indexlist.size()==0){
            	continue;
            }
            
            // The line has the form "root LABEL n i:value ...", with n the state count and i the
            // state index plus 1.
            output.write("root "+root+" "+sampleValues.size()+" ");
            
            //output sparse format
            for (int i=0;i<indexlist.size();i++){
            	// BigDecimal built from the double prints its exact binary value without exponent
            	// notation, so values can have many digits.
            	BigDecimal value=new BigDecimal(vallist.get(i));
            	output.write((indexlist.get(i)+1)+":"+value.toPlainString()+" ");
            }
            output.newLine();
            
        }
        
        
        /* output unaryrule probabilities*/
        
        Enumeration<Integer> unaryIds=qParameters.keys();
        while(unaryIds.hasMoreElements()){
        	int unaryId=unaryIds.nextElement();
        	CNFRule unaryRule=(CNFRule) rulesAlphabet.reverseMap.get(unaryId);
        	DoubleMatrix1D sampleValues=qParameters.get(unaryId);
            
            //compute nonzero elements
            IntArrayList indexlist = new IntArrayList();
        	DoubleArrayList vallist = new DoubleArrayList();
            sampleValues.getNonZeros(indexlist, vallist);
            
            if (indexlist.size()==0){
            	continue;
            }
        	
            // The rule is printed through CNFRule.toString with both alphabets, followed by the
            // preterminal's state count.
            output.write("term "+unaryRule.toString(nonterminalsAlphabet,terminalsAlphabet)+" "+sampleValues.size()+" ");

            //output sparse format
            for (int i=0;i<indexlist.size();i++){
            	BigDecimal value=new BigDecimal(vallist.get(i));
            	output.write((indexlist.get(i)+1)+":"+value.toPlainString()+" ");
            }
            output.newLine();
        	
            
        }
        
        /* output binaryrule probabilities*/
        
        Enumeration<Integer> binaryIds=tParameters.keys();
        while(binaryIds.hasMoreElements()){
        	int binaryId=binaryIds.nextElement();
        	CNFRule binaryRule=(CNFRule) rulesAlphabet.reverseMap.get(binaryId);
        	DoubleMatrix1D sampleValues=tParameters.get(binaryId);
            
            
            int latentStates_a=ntlatentstates.get(binaryRule.a());
        	int latentStates_b=ntlatentstates.get(binaryRule.b());
        	int latentStates_c=ntlatentstates.get(binaryRule.c());
            
            //compute nonzero elements
        	IntArrayList indexlist = new IntArrayList();
        	DoubleArrayList vallist = new DoubleArrayList();
            sampleValues.getNonZeros(indexlist, vallist);
            
            if (indexlist.size()==0){
            	continue;
            }

        	
            // Binary lines list all three state counts so a reader can rebuild the flat index.
            output.write("binary "+binaryRule.toString(nonterminalsAlphabet,terminalsAlphabet)+" "+latentStates_a+" "+latentStates_b+" "+latentStates_c+" ");
            //output sparse format
            for (int i=0;i<indexlist.size();i++){
            	int index=indexlist.get(i);
            	// Inverse of the flattening: with B=3 and C=2, index 10 gives state_a 10/6=1, rest
            	// 4, state_b 4/2=2, state_c 0, printed as "2,3,1".
            	int state_a=index/(latentStates_b*latentStates_c);
            	int rest=index%(latentStates_b*latentStates_c);
            	int state_b=rest/latentStates_c;
            	int state_c=rest%latentStates_c;
                
            	BigDecimal value=new BigDecimal(vallist.get(i));
            	output.write((state_a+1)+","+(state_b+1)+","+(state_c+1)+":"+value.toPlainString()+" ");
            }
            output.newLine();
            
        	
        }
        // Closing the writer flushes its buffer; if an exception is thrown earlier, the writer is
        // left open.
        output.close();
    }
    
}
