/*
 * Command-line tool that takes normalised trees from the file given by -normalisedparsetrees and
 * runs each through PTBTreeDenormaliser(true) inside FileLineIterator. It writes each resulting
 * tree as one line to the file given by -denormalisedparsetrees. Argument and I/O errors are
 * printed to standard error rather than rethrown.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Tree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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

public class DenormaliseParseTrees {

	/**
	 * Print the Usage to the Standard Err.
	 * 
	 * @param applicationName: Used for Help Formatter
	 * @param options: Consists of all options to be printed.
	 * @param out: Standard err output stream.
	 */	
	public static void printUsage(String applicationName, Options options,
			OutputStream out) {

		// Closing this writer also closes the wrapped stream, so out cannot be written to after
		// this call.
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
		// Both options take a value, which usePosixParser reads by these exact names.
		posixOptions.addOption(new Option("normalisedparsetrees", true, "Normalised Parse Trees"));
		posixOptions.addOption(new Option("denormalisedparsetrees", true, "Denormalised Parse Trees"));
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
						
			// The option is required in practice: getOptionValue returns null when it is absent,
			// and new File(null) throws NullPointerException.
			File file = new File(commandLine.getOptionValue("denormalisedparsetrees"));		
			// FileWriter creates or truncates the output file before the input file is opened.
			BufferedWriter output = new BufferedWriter(new FileWriter(file));
		       
			PTBTreeDenormaliser ptbTreeDenormaliser = new PTBTreeDenormaliser(true);	
	        // Denormalisation happens inside the iterator, so each tree returned by next() is
	        // already converted.
	        FileLineIterator fileLineIterator = new FileLineIterator (commandLine.getOptionValue("normalisedparsetrees"), ptbTreeDenormaliser); 

			try {
				while (fileLineIterator.hasNext()) {
					
					Tree <String> pennTree = fileLineIterator.next();
					output.write(pennTree.toString());
					// Writes a platform line separator after each tree, keeping one tree per line
					// as in the input.
					output.newLine();	
		        }
			} finally {
				// Closes the output even if reading a tree fails, keeping the lines already
				// written.
				output.close();
			}
			

		} catch (ParseException parseException) { 
			System.err.println("error with command-line arguments:\n" +
					parseException.getMessage());
		} catch (IOException e) {
			System.err.println("error with input/output:\n" +
					e.getMessage());
		}
		
		

		
	}


	public static void main(String[] args) {
		System.out.println("Denormalise Parse Trees to PTB Trees");
		usePosixParser(args);
	}

}
