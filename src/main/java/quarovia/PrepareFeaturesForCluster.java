/*
 * Command-line tool that derives three corpora from parsed questions. It first writes a masked
 * copy of the parses in which every word with a lexical-vocabulary count of 25 or less is replaced
 * by its preterminal label, then reads that masked file twice: once to write each tree's yield as
 * a token line, and once to write the trees with "-1" appended to every non-leaf label. The last
 * two steps depend on the first having written the masked file. A bad argument or an IOException
 * prints a message and skips the remaining steps.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Tree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class PrepareFeaturesForCluster {

  /**
   * Prints a usage statement for this command-line application
   * to the specified <code>OutputStream</code>.
   */
  public static void printUsage(String applicationName,
          Options options,
          OutputStream out){
    PrintWriter writer = new PrintWriter(out);
    HelpFormatter usageFormatter = new HelpFormatter();
    usageFormatter.printHelp(writer,
            80,
            applicationName,
            "Help:",
            options,
            1,
            1,
            "-------------------------------------------------------------",
            true);
    writer.close();
  }
  

  /**
   * Creates and returns the <code>Options</code> needed to
   * parse the command-line arguments for a POSIX/GNU-style parser.
   */
  public static Options constructPosixOptions() {

    Options posixOptions = new Options();

    // question corpus raw contains only tokens line by line
    posixOptions.addOption(new Option("tokenofquestions", true, "Questions Corpus - token"));
    // The masked and one-cluster options name output files, while parseofquestions and lexvocab
    // name inputs; tokenofquestions is also written, not read.
    posixOptions.addOption(new Option("parseofquestions", true, "Parses of Questions Corpus"));
    posixOptions.addOption(new Option("lexvocab", true, "Lexical vocabulary corpus"));
    posixOptions.addOption(new Option("parseofquestionsmasked", true, "Parses of Questions Corpus"));
    posixOptions.addOption(new Option("parseofquestionsmaskednormonecluster", true, "Parses of Questions Corpus"));
    
    return posixOptions;
  }


  public static void usePosixParser(final String[] commandLineArguments) {

    CommandLineParser cmdLinePosixParser = new PosixParser();
    Options posixOptions = constructPosixOptions();
    CommandLine commandLine;

    System.err.print("Command line arguments: ");
    for (int i = 0; i < commandLineArguments.length; i++) System.err.print(commandLineArguments[i] + " ");
    System.err.println("");

    try {

      commandLine = cmdLinePosixParser.parse(posixOptions, commandLineArguments);    
      
      //Read Lexical Vocab
      
      TickTock trainingClock = new TickTock("Read lexical vocabulary");     
      
      // Each vocabulary line is a word followed by its count; a repeated word keeps the last count
      // read.
      HashMap<String, Integer> lexvocab = new HashMap<String, Integer>();
      
      FileInputStream fstream = new FileInputStream(commandLine.getOptionValue("lexvocab"));
      BufferedReader br = new BufferedReader(new InputStreamReader(fstream));        
      String strLine;      
      IterationMonitor filemonitor = new IterationMonitor(50000);
      
      while((strLine = br.readLine()) != null) {

        filemonitor.update();

        String[] data = strLine.trim().split("\\s+");
        
        lexvocab.put(data[0], Integer.parseInt(data[1]));
      }
      br.close(); 
      
      trainingClock.tock();
      
    //Extract Masked Parse Trees 
      
      TickTock trainingClock1 = new TickTock("Extract Masked Parse Trees");
      
      File file = new File(commandLine.getOptionValue("parseofquestionsmasked"));
      BufferedWriter output = new BufferedWriter(new FileWriter(file));
           
      // The masking pass reads with the normaliser flag false, while the two later passes over the
      // masked file use true.
      PTBTreeNormaliser ptbTreeNormaliser = new PTBTreeNormaliser(false);
      FileLineIterator fileLineIterator = new FileLineIterator(commandLine.getOptionValue("parseofquestions"), ptbTreeNormaliser);

      IterationMonitor iterationmonitor = new IterationMonitor(GlobalParameters.hugeFileCount);     
      
      while (fileLineIterator.hasNext()) {

        iterationmonitor.update();

        Tree<String> pennTree = fileLineIterator.next();
                
        Iterator<Tree<String>> nodeTrees = pennTree.iterator();
        
        while (nodeTrees.hasNext()) {
          
          Tree<String> nodetree = nodeTrees.next();
          
          // Only a preterminal's single child is a word, so masking touches terminals and leaves
          // phrase labels alone.
          if(nodetree.isPreTerminal()) {
            
            List<Tree<String>> children = nodetree.getChildren();    
            
            Tree<String> child = children.get(0);
            
            String terminallabel = child.getLabel()  ;
            
            if(lexvocab.containsKey(terminallabel)) {
              
              int frequency = lexvocab.get(terminallabel);
              // For example, a word counted 25 under an NN preterminal becomes "NN", while one
              // counted 26 keeps its text; words missing from the vocabulary are never masked. The
              // child is relabelled in place, so the tree printed below already shows the mask.
              if(frequency<=25) child.setLabel(nodetree.getLabel());
            }            
          }          
        }
        
        output.write(pennTree.toString());
        output.newLine();        
      }       
      
      output.close();
      
      trainingClock1.tock();
      
      // Extract Token Corpus

      TickTock trainingClock2 = new TickTock("Extract Token Corpus");
      
      // Words are joined by single spaces with one line per tree, so line n of the token file
      // matches tree n of the masked file.
      File file2 = new File(commandLine.getOptionValue("tokenofquestions"));            
      BufferedWriter output1 = new BufferedWriter(new FileWriter(file2));
           
      PTBTreeNormaliser ptbTreeNormaliser1 = new PTBTreeNormaliser(true);
      FileLineIterator fileLineIterator1 = new FileLineIterator(commandLine.getOptionValue("parseofquestionsmasked"), ptbTreeNormaliser1);

      IterationMonitor iterationmonitor1 = new IterationMonitor(GlobalParameters.hugeFileCount);     
      
      while (fileLineIterator1.hasNext()) {

        iterationmonitor1.update();

        Tree<String> pennTree = fileLineIterator1.next();
                
        List<String> yield = pennTree.getYield();
        
        for(int i=0;i<yield.size();i++) {
          
          output1.write(yield.get(i));
          if(i!=yield.size()-1) output1.write(" ");
        }
              
        output1.newLine();        
      }       
      
      output1.close();
      
      trainingClock2.tock();
      
      //Extract Normalised data with one cluster
      
      TickTock trainingClock21 = new TickTock("Extract Normalised data with one cluster");
      
      File file21 = new File(commandLine.getOptionValue("parseofquestionsmaskednormonecluster"));                 
      BufferedWriter output11 = new BufferedWriter(new FileWriter(file21));           
      
      PTBTreeNormaliser ptbTreeNormaliser11 = new PTBTreeNormaliser(true);
      
      FileLineIterator fileLineIterator11 = new FileLineIterator(commandLine.getOptionValue("parseofquestionsmasked"), ptbTreeNormaliser11);

      IterationMonitor iterationmonitor11 = new IterationMonitor(GlobalParameters.hugeFileCount);     
      
      while (fileLineIterator11.hasNext()) {

        iterationmonitor11.update();       

        Tree<String> pennTree = fileLineIterator11.next();        
        
        Iterator<Tree<String>> nodeTrees = pennTree.iterator();     
        
        while (nodeTrees.hasNext()) {
          
          Tree<String> nodetree = nodeTrees.next();
          
          // Every internal node, preterminals and root included, is relabelled; for example NP
          // becomes NP-1 and NN becomes NN-1, while words stay unchanged.
          if(!nodetree.isLeaf())  nodetree.setLabel(nodetree.getLabel() + "-1");
        }
        
        output11.write(pennTree.toString());        
        output11.newLine();        
      }       
      
      output11.close();
      
      trainingClock21.tock();

    }
    catch (ParseException parseException) { // checked exception
      System.err.println("error with command-line arguments:\n" + parseException.getMessage());

    }
    catch(IOException e){
      System.err.println("error with input/output:\n" + e.getMessage());
    }

  }

  /**
   * The banner goes to standard output, while arguments, progress and errors go to standard error.
   */
  public static void main(String[] args) {
    
    System.out.println("Prepare Features for K-Means Clustering");
    
    usePosixParser(args);    
    
  }

}
