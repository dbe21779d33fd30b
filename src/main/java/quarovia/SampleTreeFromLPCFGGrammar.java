/*
 * Command-line entry point that reads an LPCFG grammar object from a file and writes a requested
 * number of trees sampled from it to a text file. main prints a banner and passes the arguments to
 * usePosixParser. That method echoes the arguments to standard error, parses the three options
 * built by constructPosixOptions and sets GlobalParameters from them. It then reads the grammar
 * and runs TreeSamplerFromLPCFG, timing each phase with TickTock. Parse, read and number errors
 * are printed to standard error instead of being thrown.
 */
package quarovia;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class SampleTreeFromLPCFGGrammar {
	
	//-----------------------------------------------------------------------
	//                     PRINT USAGE
	//-----------------------------------------------------------------------
	
	public static void printUsage(String applicationName, Options options,
		      OutputStream out) {
		    // Closing this writer at the end also closes out, so passing System.out or System.err
		    // leaves that stream unusable afterwards.
		    final PrintWriter writer = new PrintWriter(out);
		    final HelpFormatter usageFormatter = new HelpFormatter();

		    // Prints a usage line plus a table of the options, 80 columns wide, with one column of
		    // padding on the left and before each description, and a dashed footer.
		    usageFormatter.printHelp(writer, /* printedRowWidth */
		    80,  applicationName, "Help:", options, 1,1, "-------------------------------------------------------------",true);
		    writer.close();
	}
  
	//-----------------------------------------------------------------------
   		      
	public static Options constructPosixOptions(){
		// Each option takes a value; none is marked required, so a missing option is only noticed
		// when its value is used.
		Options posixOptions = new Options();
		//inputs
		posixOptions.addOption(new Option( "lpcfgobject", true, "LPCFG Grammar Java File" ));
		
		//simulation parameters
		posixOptions.addOption(new Option("sampledtreescount",true,"Number of Sampled Trees"));
		//output
		posixOptions.addOption(new Option( "sampledtreestxt", true, "Output File with Sampled Trees" ));
		
		return posixOptions;
	}
	
	//-----------------------------------------------------------------------
    //                     MAIN HANDLE COMMAND-LINE ARGUMENTS
    //-----------------------------------------------------------------------
    
    
	public static void usePosixParser( String[] commandLineArguments )
	{
		
	    CommandLineParser parser = new PosixParser();

	    Options posixOptions = constructPosixOptions();
	    CommandLine commandLine = null;
	    
	    // print out command line arguments
	    System.err.print("Command line arguments: ");
	    // Echoing the raw arguments first means they appear in the log even when parsing fails.
	    for(int i=0;i<commandLineArguments.length;i++){
	    	System.err.print(commandLineArguments[i]+" ");
	    }
	    System.err.println("");
	    
	    try
	    {
	        // Throws ParseException for unknown options or a missing option value, which skips
	        // straight to the final catch.
	        commandLine = parser.parse( posixOptions, commandLineArguments );
	        
	        /***************** GLOBAL PARAMETERS ***********************/
	        GlobalParameters.setParameters(commandLine);
	      
	        LPCFGGrammar lpcfggrammar = new LPCFGGrammar();
	        
	        /***************** READ LPCFG OBJECT ***********************/
	        TickTock trainingClock1 = new TickTock("LPCFG-Reading");
	        System.err.println("Reading LPCFG Object from the file: "+GlobalParameters.LPCFGGrammarObjectFile);
	        try {
				// Any read failure returns at once, because sampling needs a loaded grammar.
				lpcfggrammar.readObject(GlobalParameters.LPCFGGrammarObjectFile);
			} catch (FileNotFoundException e) {
				System.err.println("Error with FileNotFound: "+e.getMessage());
				return;
			} catch (ClassNotFoundException e) {
				System.err.println("Error with ClassNotFound: "+e.getMessage());
				return;
			} catch (IOException e) {
				System.err.println("Error with Input/Output: "+e.getMessage());
				return;
			}
	        // tock logs the reading time in whole seconds and restarts this clock.
	        trainingClock1.tock();
	        
	        TickTock trainingClock2 = new TickTock("Sample-Trees");
	        /***************** SAMPLE TREES FROM LPCFG GRAMMAR ***********************/
	        System.err.println("Start sampling trees from the grammar ..."); 
	        // The constructor already indexes the grammar's rules, so its time counts toward the
	        // Sample-Trees clock.
	        TreeSamplerFromLPCFG treesampler = new TreeSamplerFromLPCFG(lpcfggrammar);
	        try {
				// The tree count is read straight from the command line; if the option is absent,
				// getOptionValue yields null and parseInt throws NumberFormatException.
				treesampler.generateSampledTreesFromGrammar(GlobalParameters.SampledTreesFile, 
						Integer.parseInt(commandLine.getOptionValue("sampledtreescount")));
			} catch (NumberFormatException e) {
				// Unlike read errors, sampling errors do not return, so the clock below still
				// stops and logs.
				System.err.println("Error with Parsing Integer: "+e.getMessage());
			} catch (IOException e) {
				System.err.println("Error with Input/Output: "+e.getMessage());
			}
	        trainingClock2.tock();
	    }
	    catch(ParseException parseException)  // checked exception
	    {
	        // Only parse errors end up here; GlobalParameters and the grammar are never touched in
	        // that case.
	        System.err.println( "error with command-line arguments:\n" + parseException.getMessage() );
	    }
	}
	
	
	public static void main(String[] args) {
		System.out.println("Sample Trees from a LPCFG Grammar");
		usePosixParser(args);
	}

}
