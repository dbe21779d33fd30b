/*
 * Wraps a Penn tree reader around a file and runs each tree it reads through the given processor
 * before returning it. If the file cannot be opened, the error goes to standard error and the
 * iterator reports no trees.
 */
package quarovia;

import edu.berkeley.nlp.syntax.Tree;
import edu.berkeley.nlp.syntax.Trees;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Iterator;

/**
 * Reads a file of bracketed trees, one per line, and hands each tree out through a
 * PTBTreeProcessor.
 */
public class FileLineIterator implements Iterator<Tree<String>> {

	private Trees.PennTreeReader treeReader;
	private PTBTreeProcessor processor;

	public FileLineIterator(String fileName, PTBTreeProcessor processor) {
		this.processor = processor;
		try {
			this.treeReader = new Trees.PennTreeReader(new BufferedReader(new FileReader(fileName)));
		} catch (FileNotFoundException e) {
			System.err.println("Error with FileNotFound: " + e.getMessage());
		}
	}

	public boolean hasNext() {
		// The null check turns a file that could not be opened into an empty iterator.
		return treeReader != null && treeReader.hasNext();
	}

	public Tree<String> next() {
		return processor.process(treeReader.next());
	}
}
