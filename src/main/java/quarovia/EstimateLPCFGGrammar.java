/*
 * Command-line tool that builds an LPCFG grammar from trees that already carry cluster labels.
 * setParameters copies the option values into GlobalParameters static fields, which supply the
 * input path shown in the log and both output paths. The LPCFGGrammar steps run in a fixed order:
 * extractBasicInfo, then estimateLPCFG, then mlEstimation, then a serialised object write and a
 * text write. Each stage is timed by its own TickTock.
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

public class EstimateLPCFGGrammar {
	
	/**
	 * Print the Usage to the Standard Err.
	 * 
	 * @param applicationName: Used for Help Formatter
	 * @param options: Consists of all options to be printed.
	 * @param out: Standard err output stream.
	 */

	public static void printUsage(String applicationName, Options options,
			OutputStream out) {

		final PrintWriter writer = new PrintWriter(out);
		final HelpFormatter usageFormatter = new HelpFormatter();
		
		usageFormatter.printHelp(writer, 80, applicationName, "Help:", options,
				1, 1, "-------------------------------------------------------------", true);

		writer.close();
	}

	/**
	 * Construct the Posix Options.
	 * 
	 * @return Posix Options
	 */
	public static Options constructPosixOptions() {

		final Options posixOptions = new Options();

		// These option names must match the keys that GlobalParameters.setParameters checks; an
		// option left out leaves its static field null.
		posixOptions.addOption(new Option("corpuswithcluster", true, "Corpus with parse trees with cluster information"));
		posixOptions.addOption(new Option("lpcfgtxt", true, "Output LPCFG Grammar (text)"));
		posixOptions.addOption(new Option("lpcfgobject", true, "Output LPCFG Grammar (Java Object)"));
	
		return posixOptions;
	}

	/**
	 * Using Posix Command-Line Interface Syntax. I use Apache Commons CLI library.
	 * 
	 * @param commandLineArguments
	 */
	public static void usePosixParser(String[] commandLineArguments) {
		
		final CommandLineParser cmdLinePosixParser = new PosixParser();
		final Options posixOptions = constructPosixOptions();
		CommandLine commandLine;

		System.err.print("Command line arguments: ");
		for (int i=0; i<commandLineArguments.length; i++)
			System.err.print(commandLineArguments[i] + " ");
		System.err.println("");
		
		try {
			commandLine = cmdLinePosixParser.parse(posixOptions, commandLineArguments);
			// Must run before the grammar steps below, since they and the output writers use the
			// GlobalParameters paths it sets.
			GlobalParameters.setParameters(commandLine);
			
			// Initialize LPCFGrammar
			LPCFGGrammar lpcfggrammar = new LPCFGGrammar();
			
			TickTock trainingClock1 = new TickTock("LPCFG-Basics");	
			System.err.println("Reading trees (one-by-one) from the file: " + GlobalParameters.corpusParseTreesWithClusters);
			// First of two passes over the same clustered corpus file; estimateLPCFG below reads
			// it again.
			lpcfggrammar.extractBasicInfo();
			trainingClock1.tock();

			
			TickTock trainingClock2 = new TickTock("LPCFG-Estimate");
			System.err.println("Reading trees (one-by-one) from the file: " + GlobalParameters.corpusParseTreesWithClusters);
			lpcfggrammar.estimateLPCFG();
			System.err.print("\nNormalising parameters ...");
			// Called only after estimateLPCFG has gone over the whole corpus, and is logged as the
			// parameter-normalising step.
			lpcfggrammar.mlEstimation();
			trainingClock2.tock();
			
			TickTock trainingClock3 = new TickTock("LPCFG-Writing");
            System.err.println("Writing LPCFG Object to the file: " + GlobalParameters.LPCFGGrammarObjectFile);		
			
			// Write failures are caught here rather than propagated, so the text output below is
			// still attempted if the object write fails.
			try {
				lpcfggrammar.writeObject(GlobalParameters.LPCFGGrammarObjectFile);
			} catch (FileNotFoundException e) {
				System.err.println("Error with FileNotFound: " + e.getMessage());
			} catch (IOException e) {
				System.err.println("Error with Input/Output: " + e.getMessage());
			}
			
            System.err.println("Writing LPCFG to the file: " + GlobalParameters.LPCFGGrammarFile);		
			
			try {
				lpcfggrammar.writeToFile(GlobalParameters.LPCFGGrammarFile);
			} catch (IOException e) {
				System.err.println("Error with Input/Output: " + e.getMessage());
			}
			
			// This clock covers both output writes, including any time spent before an error was
			// reported.
			trainingClock3.tock();
				
		} catch (ParseException parseException) {
			// Only argument-parsing errors reach this handler; output errors are handled inside
			// the block.
			System.err.println("error with command-line arguments:\n" + parseException.getMessage());
		}
	}


	public static void main(String[] args) {
		System.out.println("Estimate LPCFG Grammar");
		usePosixParser(args);
	}

}
