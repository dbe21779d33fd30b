/*
 * Builds, per question line, maps from each parse constituent to the filtered lemma ids it spans
 * and to the lemma ids aligned with those lemmas by a word alignment file. The steps must run in
 * order: extractInfoLemmaVocab fills the filtered vocabulary that getLemmaID reads;
 * extractInfoLemmaCorpus numbers the lines and gives each distinct question its per-position lemma
 * ids and empty aligned sets; extractInfoParaphrases fills those sets; extractConstituentToLemmas
 * combines them bottom-up over each tree. Each step sets the structures it has consumed to null,
 * so no step can be run twice on one instance. writeObject and readObject persist the filtered
 * vocabulary and the three per-question maps.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Constituent;
import edu.berkeley.nlp.syntax.Tree;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParaphraseFeaturesDictionary implements Serializable {

  private static final long serialVersionUID = -1323457345532165096L;

  /**
   * The raw vocabularies hold every lowercased lemma or token with its count; the filtered ones
   * keep only entries at or above the cutoff, plus one "NOTFREQUENT" entry that carries the summed
   * count of all the rest.
   */
  public Alphabet lemmavocab;
  public Alphabet lemmavocabfiltered;
  public Alphabet tokenvocab;
  public Alphabet tokenvocabfiltered;
  
  /**
   * Keys are whole lowercased question lines, so identical lines share one id and one set of
   * per-position maps.
   */
  public Alphabet lemmaofquestions;

  /**
   * Maps 1-based line numbers of the lemma corpus to question ids; several lines can point to the
   * same id.
   */
  public ConcurrentHashMap<Integer, Integer> linetolemmaQ;
  /**
   * Question id, then 0-based word position from a whitespace split, then filtered lemma id.
   */
  public ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Integer>> lemmaQtopositiontolemma;
  /**
   * Question id, then word position, then the filtered ids of every lemma aligned to that
   * position.
   */
  public ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, HashSet<Integer>>> lemmaQtopositiontoalignedlemmas;

  /**
   * Line number, then constituent string, then lemma ids; the second map holds the aligned lemma
   * ids for the same keys.
   */
  public ConcurrentHashMap<Integer, ConcurrentHashMap<String, HashSet<Integer>>> linetoconstituenttolemmas;
  public ConcurrentHashMap<Integer, ConcurrentHashMap<String, HashSet<Integer>>> linetoconstituenttoalignedlemmas;

  public ParaphraseFeaturesDictionary() {
    
    this.lemmavocab = new Alphabet();
    this.lemmavocab.turnOnCounts();
    lemmavocabfiltered = new Alphabet();
    lemmavocabfiltered.turnOnCounts();

    this.tokenvocab = new Alphabet();
    this.tokenvocab.turnOnCounts();
    tokenvocabfiltered = new Alphabet();
    tokenvocabfiltered.turnOnCounts();
    
    this.lemmaofquestions = new Alphabet();
    lemmaofquestions.turnOnCounts();

    this.linetolemmaQ = new ConcurrentHashMap<Integer, Integer>();
    this.lemmaQtopositiontolemma = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Integer>>();
    this.lemmaQtopositiontoalignedlemmas = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, HashSet<Integer>>>();

    this.linetoconstituenttolemmas = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, HashSet<Integer>>>();
    this.linetoconstituenttoalignedlemmas = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, HashSet<Integer>>>();

  }
  
  /**
   * Any lemma that did not pass the cutoff shares the "NOTFREQUENT" id; a -1 result from
   * lookupIndex is taken as "not in the filtered vocabulary".
   */
  public int getLemmaID(String lemma) {
    
    int lemmaid = lemmavocabfiltered.lookupIndex(lemma);    
    if(lemmaid==-1) lemmaid = lemmavocabfiltered.lookupIndex("NOTFREQUENT");    
    return lemmaid;
  }
  
  /**
   * Same fallback as getLemmaID, applied to the filtered token vocabulary.
   */
  public int getTokenID(String token) {
    
    int tokenid =  tokenvocabfiltered.lookupIndex(token);
    if(tokenid==-1) tokenid = tokenvocabfiltered.lookupIndex("NOTFREQUENT");    
    return tokenid;
  } 
  
  /**
   * Builds only the token vocabulary from GlobalParameters.corpusToken; an IOException is printed
   * and not rethrown, so the timer still stops.
   */
  public void extractInfoParaphraseDictionary(){
    
    /*********** Extract token vocabulary **********/
    TickTock trainingClock = new TickTock("Extract Information from Questions Corpus - Token");
    System.err.println("Reading lines (one-by-one) from the file: " + GlobalParameters.corpusToken + ")");
     
    try {
      extractInfoTokenVocab(GlobalParameters.corpusToken);
    }
    catch(IOException e){
      System.err.println("Error with input/output: " + e.getMessage());
    }
    
    trainingClock.tock();
  }
  
  /**
   * Pass one counts every lowercased lemma in the corpus; pass two copies lemmas whose count
   * reaches GlobalParameters.frequencyCutoffLemma and pools the others. For example, with a cutoff
   * of 5, lemmas seen 7, 3 and 2 times give one entry counted 7 and "NOTFREQUENT" counted 5.
   */
  public void extractInfoLemmaVocab(String lemmaquestionsCorpus) throws IOException {
    
    FileInputStream fstream = new FileInputStream(lemmaquestionsCorpus);
    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));   
    
    String strLine;
    
    IterationMonitor filemonitor = new IterationMonitor(GlobalParameters.hugeFileCount);
        
    while((strLine = br.readLine()) != null) {
      
      filemonitor.update();
      
      strLine = strLine.toLowerCase();
      
      String[] lemmas = strLine.split("\\s+");
      
      for(int index=0;index<lemmas.length;index++) lemmavocab.lookupIndex(lemmas[index]);
      
    }
    
    br.close();
    
    // The raw vocabulary is frozen before its keys and counts are read back.
    lemmavocab.stopGrowth();
    
    System.err.println("\nLemma Vocabulary size: " + lemmavocab.size());
    
    System.err.println("Filtering Lemma Vocabulary");
    
    Object[] lemmas_full = lemmavocab.map.keys();
    
    for(int i=0;i<lemmas_full.length;i++) {
      
      String lemma = (String) lemmas_full[i];    
      
      int frequency = lemmavocab.countMap.get(lemma);
      
      if(frequency >= GlobalParameters.frequencyCutoffLemma) {
        
        lemmavocabfiltered.lookupIndex(lemma);
        // The count is written explicitly so the filtered entry keeps the full corpus count
        // instead of whatever one lookupIndex call records.
        lemmavocabfiltered.countMap.put(lemma, frequency);
      }
      else {
        
        // Because every line was lowercased, no corpus lemma can equal the uppercase "NOTFREQUENT"
        // key, so this bucket only ever collects rare lemmas.
        if(lemmavocabfiltered.contains("NOTFREQUENT")) lemmavocabfiltered.countMap.put("NOTFREQUENT", lemmavocabfiltered.countMap.get("NOTFREQUENT")+frequency);
        else {
          
          lemmavocabfiltered.lookupIndex("NOTFREQUENT");
          lemmavocabfiltered.countMap.put("NOTFREQUENT", frequency);
        }
      }
    }
    
    // Freezing the filtered vocabulary makes later lookups of unseen lemmas fail rather than add
    // entries, which is what lets getLemmaID fall back.
    lemmavocabfiltered.stopGrowth();
    
    System.err.println("Filtered Lemma Vocabulary size: " + lemmavocabfiltered.size());
    
    // The raw counts are dropped once filtered; calling this method again would fail on the null
    // vocabulary.
    lemmavocab = null;
    
  }
  
  /**
   * Same two-pass build as extractInfoLemmaVocab, for tokens and using
   * GlobalParameters.frequencyCutoffToken.
   */
  public void extractInfoTokenVocab(String tokenquestionsCorpus) throws IOException {
    
    FileInputStream fstream = new FileInputStream(tokenquestionsCorpus);
    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));   
    
    String strLine;
    
    IterationMonitor filemonitor = new IterationMonitor(GlobalParameters.hugeFileCount);
    
    while((strLine = br.readLine()) != null) {
      
      filemonitor.update();
      
      strLine = strLine.toLowerCase();
      
      String[] tokens = strLine.split("\\s+");
      
      for(int index=0;index<tokens.length;index++) tokenvocab.lookupIndex(tokens[index]);
      
    }
    
    br.close();
    
    tokenvocab.stopGrowth();
    
    System.err.println("\nToken Vocabulary size: " + tokenvocab.size());
    
    System.err.println("Filtering Token Vocabulary");
    
    Object[] tokens_full = tokenvocab.map.keys();
    
    for(int i=0;i<tokens_full.length;i++) {
      
      String token = (String) tokens_full[i];    
      
      int frequency = tokenvocab.countMap.get(token);
      
      if(frequency >= GlobalParameters.frequencyCutoffToken) {
        
        tokenvocabfiltered.lookupIndex(token);
        tokenvocabfiltered.countMap.put(token, frequency);
      }
      else {
        
        if(tokenvocabfiltered.contains("NOTFREQUENT")) tokenvocabfiltered.countMap.put("NOTFREQUENT", tokenvocabfiltered.countMap.get("NOTFREQUENT")+frequency);
        else {
          
          tokenvocabfiltered.lookupIndex("NOTFREQUENT");
          tokenvocabfiltered.countMap.put("NOTFREQUENT", frequency);
        }                
      }
    }
    
    tokenvocabfiltered.stopGrowth();
    
    System.err.println("Filtered Token Vocabulary size: " + tokenvocabfiltered.size());
    
    tokenvocab = null;
  }
  
  /**
   * Requires extractInfoLemmaVocab first, since positions are mapped through getLemmaID. Line
   * numbers start at 1 and must match the order of the parse file used by
   * extractConstituentToLemmas.
   */
  public void extractInfoLemmaCorpus(String lemmaquestionsCorpus) throws IOException {
    
    FileInputStream fstream = new FileInputStream(lemmaquestionsCorpus);
    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));  
    
    String strLine;
    
    IterationMonitor filemonitor = new IterationMonitor(GlobalParameters.hugeFileCount);
    
    int linecount = 0;
    
    while((strLine = br.readLine()) != null) {
      
      filemonitor.update();
      
      linecount += 1;      
      
      strLine = strLine.trim().toLowerCase();
      
      int lemmaQId = lemmaofquestions.lookupIndex(strLine);
      linetolemmaQ.put(linecount, lemmaQId);
      
      String[] lemmas = strLine.split("\\s+");
      
      ConcurrentHashMap<Integer, Integer> positiontolemma;
      ConcurrentHashMap<Integer, HashSet<Integer>> positiontoalignedlemmas;
      
      // A repeated question line reuses the maps built for its first occurrence, so positions are
      // computed once per distinct question.
      if(!lemmaQtopositiontolemma.containsKey(lemmaQId)) {
        
        positiontolemma = new ConcurrentHashMap<Integer, Integer>();
        
        for(int index=0;index<lemmas.length;index++) {
          int lemmaid = getLemmaID(lemmas[index]);
          positiontolemma.put(index, lemmaid);
        }
        
        lemmaQtopositiontolemma.put(lemmaQId, positiontolemma);
      }
      
      if(!lemmaQtopositiontoalignedlemmas.containsKey(lemmaQId)) {
        
        // Every position gets an empty set up front so extractInfoParaphrases can add to it
        // without checking for absence.
        positiontoalignedlemmas = new ConcurrentHashMap<Integer, HashSet<Integer>>();
        
        for(int pos=0;pos<lemmas.length;pos++) {
          HashSet<Integer> alignedlemmas = new HashSet<Integer>();
          positiontoalignedlemmas.put(pos, alignedlemmas);
        }
        
        lemmaQtopositiontoalignedlemmas.put(lemmaQId, positiontoalignedlemmas);
      }
      
    }
    
    br.close();
    
    // Freezing makes extractInfoParaphrases get -1 for alignment lines whose question was never
    // seen here.
    lemmaofquestions.stopGrowth();
    
    System.err.println("\nLemma of Questions size: " + lemmaofquestions.size());
    System.err.println("Total lines: " + linecount);
    
  }
  
  /**
   * Each line holds three tab-separated fields: a question, its aligned sentence, and pairs "i-j"
   * linking question word i to aligned word j. For example, "0-2" adds the filtered lemma id of
   * the third aligned word to position 0 of that question. Lines with a different field count,
   * unknown questions and out-of-range pairs are skipped.
   */
  public void extractInfoParaphrases(String wordalignmentcorpus) throws IOException {
    
    FileInputStream fstream = new FileInputStream(wordalignmentcorpus);
    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));    
    
    String strLine;
    
    IterationMonitor filemonitor = new IterationMonitor(GlobalParameters.wordalignmentCount); 
    
    while((strLine = br.readLine()) != null) {
      
      filemonitor.update();
      
      String[] details = strLine.trim().split("\\t+");
      
      if(details.length == 3) {
        
        String lemmaQ = details[0].trim().toLowerCase();
        int lemmaQId = lemmaofquestions.lookupIndex(lemmaQ);
        
        if(lemmaQId!=-1) {
          
          // The question is split the same way as in extractInfoLemmaCorpus, so positions here
          // index the same sets.
          String[] lemmas = lemmaQ.split("\\s+");         

          String[] lemmamapped = details[1].trim().toLowerCase().split("\\s+");
          
          String[] mapping = details[2].trim().split("\\s+");
          
          for(int mId=0;mId < mapping.length ;mId++) {
            
            String[] mapInfo = mapping[mId].split("-"); 
            
            if(mapInfo.length==2) {
              
              try {
                int lemmapos = Integer.parseInt(mapInfo[0]);
                int lemmamappedpos = Integer.parseInt(mapInfo[1]);
                
                if(lemmapos>=0 && lemmapos< lemmas.length  && lemmamappedpos>=0 && lemmamappedpos < lemmamapped.length) {
                  
                  int lemmamappedId = getLemmaID(lemmamapped[lemmamappedpos]);
                  
                  lemmaQtopositiontoalignedlemmas.get(lemmaQId).get(lemmapos).add(lemmamappedId);                  
                }
              }
              catch(NumberFormatException e) {
                // A malformed pair is reported and skipped; the other pairs on the line are still
                // used.
                System.err.println("Failed to convert to integer: "+ mapping[mId]);
              }
            }            
          }           
        }       
      }     
    }
    
    br.close();   
    // The question-line vocabulary is no longer needed once alignments are attached to question
    // ids.
    lemmaofquestions = null;  
  }
  
  /**
   * Tree n of the parse file is paired with line n of the lemma corpus through linetolemmaQ, so
   * both files must list the questions in the same order.
   */
  public void extractConstituentToLemmas(String parsedquestionsCorpus) {
    
    PTBTreeNormaliser ptbTreeNormaliser = new PTBTreeNormaliser(true);
    FileLineIterator fileLineIterator = new FileLineIterator(parsedquestionsCorpus,ptbTreeNormaliser);
    
    IterationMonitor iterationmonitor = new IterationMonitor(GlobalParameters.hugeFileCount);   
    
    int linecount = 0;
    
    while(fileLineIterator.hasNext()) {
      
      iterationmonitor.update();
      
      linecount+=1;  
      
      ConcurrentHashMap<Integer, Integer> positiontolemma = lemmaQtopositiontolemma.get(linetolemmaQ.get(linecount)); 
      ConcurrentHashMap<Integer, HashSet<Integer>> positiontoalignedlemmas = lemmaQtopositiontoalignedlemmas.get(linetolemmaQ.get(linecount));
      
      ConcurrentHashMap<String, HashSet<Integer>> constituenttolemmas = new ConcurrentHashMap<String, HashSet<Integer>>();
      ConcurrentHashMap<String, HashSet<Integer>> constituenttoalignedlemmas = new ConcurrentHashMap<String, HashSet<Integer>>();
      
      Tree<String> pennTree = fileLineIterator.next();
      
      Map<Tree<String>, Constituent<String>> constituentsMap = pennTree.getConstituents();
      
      // The root constituent spans the whole sentence; if its length differs from the question's
      // word count, every constituent of that tree is still recorded but with empty sets.
      int fullsentencelength = constituentsMap.get(pennTree).getLength();
      
      boolean isValidParaFeatures = false;
      
      if(fullsentencelength == positiontolemma.keySet().size()) isValidParaFeatures = true;        
      
      // Post-order visits children before parents, so a parent can take its children's sets from
      // the maps filled earlier in this loop.
      List<Tree<String>> postordernodetrees = pennTree.getPostOrderTraversal();
      
      for (int nodeidx = 0; nodeidx < postordernodetrees.size(); nodeidx++) {
        Tree<String> nodeTree = postordernodetrees.get(nodeidx);
        
        if(!nodeTree.isLeaf()) {
          
          Constituent<String> constituent = constituentsMap.get(nodeTree);
          
          String nodeconstituent = constituent.toString();          
          
          HashSet<Integer> directlemmas = new HashSet<Integer>();            
          HashSet<Integer> alignedlemmas = new HashSet<Integer>();
          
          if(isValidParaFeatures) {
            
            // A preterminal covers exactly one word, whose position is its constituent's start.
            if(nodeTree.isPreTerminal()) {
              
              int position = constituent.getStart();              
              directlemmas.add(positiontolemma.get(position));
              alignedlemmas.addAll(positiontoalignedlemmas.get(position));
            }
            else {
              
              // Only the first two children are merged, so inner nodes are treated as binary.
              List<Tree<String>> children = nodeTree.getChildren();
              
              Tree<String> leftchild = children.get(0);
              
              String leftstr = constituentsMap.get(leftchild).toString();
              
              directlemmas.addAll(constituenttolemmas.get(leftstr));               
              alignedlemmas.addAll(constituenttoalignedlemmas.get(leftstr));              
              
              Tree<String> rightchild = children.get(1);

              String rightstr = constituentsMap.get(rightchild).toString();

              directlemmas.addAll(constituenttolemmas.get(rightstr));               
              alignedlemmas.addAll(constituenttoalignedlemmas.get(rightstr));
            }
          }
          
          constituenttolemmas.put(nodeconstituent, directlemmas);          
          constituenttoalignedlemmas.put(nodeconstituent, alignedlemmas);
          
        } //end of if                          
      } //end of for
      
      linetoconstituenttolemmas.put(linecount, constituenttolemmas);
      linetoconstituenttoalignedlemmas.put(linecount, constituenttoalignedlemmas);   
      
    } //end of while
    
    // The per-question maps are released after use, so writeObject called after this point writes
    // nulls for them.
    linetolemmaQ = null;
    lemmaQtopositiontolemma = null;
    lemmaQtopositiontoalignedlemmas = null;
  }
  
  /**
   * The write order here must match the read order in readObject.
   */
  public void writeObject(String objectfilename) throws FileNotFoundException, IOException {
      
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(objectfilename));
      
      try {
        objectOutputStream.writeObject(lemmavocabfiltered);      
        objectOutputStream.writeObject(linetolemmaQ);
        objectOutputStream.writeObject(lemmaQtopositiontolemma);
        objectOutputStream.writeObject(lemmaQtopositiontoalignedlemmas);
        
        objectOutputStream.flush();    
      } finally {
        objectOutputStream.close();
      }
  }

  /**
   * Restores only the filtered lemma vocabulary and the per-question maps; token vocabularies and
   * constituent maps are not stored.
   */
  @SuppressWarnings("unchecked")
  public void readObject(String objectfilename) throws FileNotFoundException, IOException, ClassNotFoundException {
    
    ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(objectfilename));     
    
    try {
      lemmavocabfiltered = (Alphabet) objectInputStream.readObject();
      
      linetolemmaQ = (ConcurrentHashMap<Integer, Integer>) objectInputStream.readObject();       
      lemmaQtopositiontolemma = (ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Integer>>) objectInputStream.readObject();      
      lemmaQtopositiontoalignedlemmas = (ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, HashSet<Integer>>>) objectInputStream.readObject();       
    } finally {
      objectInputStream.close();
    }
    
  }
   
}
