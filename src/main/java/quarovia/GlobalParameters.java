package quarovia;

import edu.berkeley.nlp.PCFGLA.Binarization;

import java.util.HashSet;

import org.apache.commons.cli.CommandLine;

public class GlobalParameters {
	
	public static String corpusLemma = null;
	public static String corpusToken = null;
	public static String corpusWordAlignment = null;
	public static String corpusParseTrees = null;
	public static String corpusParseTreesWithClusters = null;
	
	public static String outputnonterminals = null;	// Summary of non-terminals
	
	public static String LPCFGGrammarFile = null;	// Output grammar file in text format 
	public static String LPCFGGrammarObjectFile = null;
	public static String SampledTreesFile = null;	// Output Sample PCFG Grammar

	public static int frequencyCutoffLemma = 20;	// Frequency threshold for lemmas
	public static int frequencyCutoffToken = 20;	// Discard the token, which is present less than frequencyCutoffToken times in corpus
	public static int frequencyCutoffNAACL = 3;	// NAACL: Discard the token, which is present less than frequencyCutoffTokenNAACL times in corpus

	public static int hugeFileCount = 40000;		// Expected count used for monitoring iteration over the parse trees
	public static int wordalignmentCount = 35300000;	// Expected count used for monitoring iteration over the word alignment sentences
	
	public static int mSVD = 20;
	public static int dataperm = 500;
	public static int maxClusters = 24;
		
	public static int dataPerCluster = 50;
	
	public static int markovizationH = 0;	// Horizontal Markovization Parameter
	public static int markovizationV = 1;	// Vertical Markovization Parameter
	public static Binarization binarization = Binarization.RIGHT;	// Right Binarization
	
	public static String clusterFeature = "lex";
	
	public static SpectralFeatureGenerator featuregenerator = null;
	
	public static HashSet<String> punctuationNT = new HashSet<String>();

	public static void setParameters(CommandLine commandLine) {
		
		if (commandLine.hasOption("corpus")) 
			corpusParseTrees = commandLine.getOptionValue("corpus");
		
		if (commandLine.hasOption("outputnonterminals")) 
			outputnonterminals = commandLine.getOptionValue("outputnonterminals");
					
		if (commandLine.hasOption("corpuswithcluster")) 
			corpusParseTreesWithClusters = commandLine.getOptionValue("corpuswithcluster");
				
		if (commandLine.hasOption("lpcfgtxt")) 
			LPCFGGrammarFile = commandLine.getOptionValue("lpcfgtxt");
		
		if (commandLine.hasOption("lpcfgobject")) 
			LPCFGGrammarObjectFile = commandLine.getOptionValue("lpcfgobject");
		
		if (commandLine.hasOption("sampledtreestxt")) 
			SampledTreesFile = commandLine.getOptionValue("sampledtreestxt");
		
	}
	
	public static void setFeatureGenerator(CorpusData corpusData){
		
		
		if (clusterFeature.equals("lex")) {
			featuregenerator = new LexicalSpectralFeatureGenerator(corpusData);
			
		} else if (clusterFeature.equals("")) {
			System.err.println("Feature set not specified.");
		} else {
			System.err.println("Unsupported feature set: " + clusterFeature);
		}
		
	}
 
	public static void populatePunctuationNT(){
		
		punctuationNT.add(".");
		punctuationNT.add("-LRB-");
		punctuationNT.add("``");
		punctuationNT.add(",");
		punctuationNT.add(":");
		punctuationNT.add("''");
		punctuationNT.add("$");
		punctuationNT.add("-RRB-");
		
		
	}	
	




}
