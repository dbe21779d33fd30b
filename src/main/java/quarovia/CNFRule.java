/*
 * Represents one grammar rule over integer symbol ids in one of three shapes: parent to terminal,
 * parent to one child, or parent to two children. Every unused slot holds -1, and the rule with
 * all -1 is EPSILON_RULE. The leftIn and rightIn flags travel with the children, and bPre and cPre
 * report their negation. Equality compares all seven fields. The matching hash is computed once by
 * each constructor and again by readObject, because the custom serialization writes only the
 * fields.
 */
package quarovia;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class CNFRule implements Serializable {
	private static final long serialVersionUID = -1804508638560588966L;
	private int parent, left, right, terminal;
	private boolean isBinary;
	private boolean leftIn, rightIn;
	public static final CNFRule EPSILON_RULE = new CNFRule();
	/**
	 * Cached result of computeHashCode. Anything that assigns the fields must call computeHashCode
	 * afterward, or hashCode will disagree with equals.
	 */
	private int hashcode;

	/**
	 * Creates a new CNF rule of all -1 values.
	 */
	public CNFRule() {
		parent = -1;
		terminal = -1;
		left = -1;
		right = -1;
		leftIn = false;
		rightIn = false;
		isBinary = false;
		computeHashCode();
	}

	/**
	 * New terminal rule
	 * 
	 * @param parent
	 * @param terminal
	 */
	public CNFRule(int parent, int terminal) {
		this.parent = parent;
		this.terminal = terminal;
		left = -1;
		right = -1;
		leftIn = false;
		rightIn = false;
		isBinary = false;
		computeHashCode();
	}

	/**
	 * New unary rule
	 * 
	 * @param parent
	 * @param left
	 * @param leftIn
	 */
	public CNFRule(int parent, int left, boolean leftIn) {
		this.parent = parent;
		this.left = left;
		right = -1;
		terminal = -1;
		this.leftIn = leftIn;
		rightIn = false;
		isBinary = false;
		computeHashCode();
	}

	/**
	 * New binary rule
	 * 
	 * @param parent
	 * @param left
	 * @param right
	 * @param leftIn
	 * @param rightIn
	 */
	public CNFRule(int parent, int left, int right, boolean leftIn,
			boolean rightIn) {
		this.parent = parent;
		this.left = left;
		this.right = right;
		terminal = -1;
		this.leftIn = leftIn;
		this.rightIn = rightIn;
		isBinary = true;
		computeHashCode();
	}

	/**
	 * Checks only the four ids and not the flags, so any rule whose ids are all -1 counts as
	 * epsilon, whatever its flags.
	 */
	public boolean isEpsilon() {
		if (parent == -1 && left == -1 && terminal == -1 && right == -1)
			return true;
		return false;
	}

	public int a() {
		return parent;
	}

	public int b() {
		return left;
	}

	public int c() {
		return right;
	}

	public int x() {
		return terminal;
	}

	public boolean bIn() {
		return leftIn;
	}

	public boolean cIn() {
		return rightIn;
	}

	public boolean bPre() {
		return !leftIn;
	}

	public boolean cPre() {
		return !rightIn;
	}

	public boolean binary() {
		return isBinary;
	}

	/**
	 * A rule made by the unary constructor with a negative left id fails this test, and toString
	 * then prints it as parent -> -1 via the terminal branch.
	 */
	public boolean unary() {
		if (!isBinary && terminal == -1 && left >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Does not look at terminal, so the epsilon rule also counts as lexical.
	 */
	public boolean lexical() {
		if (!isBinary && right == -1 && left == -1)
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	@Override
	public String toString() {
		if (binary()) {
			return parent + " -> " + left + " " + right;
		} else if (unary()) {
			return parent + " -> " + left;
		}
		return parent + " -> " + terminal;
	}

	/**
	 * Same layout as toString(), but each id is replaced by its reverseMap entry: from the
	 * nonterminal alphabet for parent and children, and from the terminal alphabet for the
	 * terminal.
	 */
	public String toString(Alphabet nonterminalsAlphabet,
			Alphabet terminalsAlphabet) {
		if (binary()) {
			return nonterminalsAlphabet.reverseMap.get(parent)
					+ " -> "
					+ nonterminalsAlphabet.reverseMap.get(left)
					+ " "
					+ nonterminalsAlphabet.reverseMap.get(right);
		} else if (unary()) {
			return nonterminalsAlphabet.reverseMap.get(parent)
					+ " -> "
					+ nonterminalsAlphabet.reverseMap.get(left);
		}
		return nonterminalsAlphabet.reverseMap.get(parent)
				+ " -> "
				+ terminalsAlphabet.reverseMap.get(terminal);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CNFRule))
			return false;
		CNFRule r = (CNFRule) o;
		if (r.parent != parent)
			return false;
		if (r.left != left)
			return false;
		if (r.right != right)
			return false;
		if (r.leftIn != leftIn)
			return false;
		if (r.rightIn != rightIn)
			return false;
		if (r.terminal != terminal)
			return false;
		if (r.isBinary != isBinary)
			return false;
		return true;
	}

	/**
	 * Hashes the same seven fields that equals compares, in a fixed order, so equal rules always
	 * share a hash.
	 */
	private void computeHashCode() {
		int[] f = new int[7];
		f[0] = parent;
		f[1] = left;
		f[2] = right;
		f[3] = terminal;
		f[4] = leftIn ? 1 : 0;
		f[5] = rightIn ? 1 : 0;
		f[6] = isBinary ? 1 : 0;

		hashcode = Arrays.hashCode(f);
	}

	/**
	 * Writes the four ids and then the three flags; readObject must read them back in exactly this
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(parent);
		out.writeInt(left);
		out.writeInt(right);
		out.writeInt(terminal);
		out.writeBoolean(isBinary);
		out.writeBoolean(leftIn);
		out.writeBoolean(rightIn);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		parent = in.readInt();
		left = in.readInt();
		right = in.readInt();
		terminal = in.readInt();
		isBinary = in.readBoolean();
		leftIn = in.readBoolean();
		rightIn = in.readBoolean();
		// the cached hash is not serialized
		computeHashCode();
	}
}
