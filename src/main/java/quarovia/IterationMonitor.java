/*
 * Prints progress to standard error: a dot about every 0.1% of the expected count, and a
 * percentage and seconds line about every 10%.
 */
package quarovia;

public class IterationMonitor {
	private int maxIter;
	private int curIter;
	private int smallstep;
	private int bigstep;
	private long currentTime;
	private String msg;
	
	public IterationMonitor(int total) {
		reset(total);
		msg = "";
	}
	
	public IterationMonitor(int total, String message) {
		reset(total);
		msg= " " + message;
	}

	public void reset() {
		curIter = 0;
		getMillis();
	}
	
	public void reset(int total) {
		maxIter = total;
		// The +1 keeps both steps at least 1 for small totals, avoiding modulo by zero; a total of
		// 40000 gives 41 and 4001.
		smallstep = total/1000 + 1;
		bigstep = total/10 + 1;
		reset();
	}
	
	public void update() {
		curIter++;
		if (curIter%smallstep==0)
			System.err.print(".");
		// The seconds shown are measured since the previous getMillis call, which means since the
		// last progress line or reset, not since the start.
		if (curIter%bigstep==0 && (double)curIter/maxIter >= 0.1)
			System.err.print("["+curIter*100L/maxIter+"%, "+getMillis()/1000+"s"+msg+"]\n");
	}
	
	// Returns the time elapsed since the last call to getMillis()
	public long getMillis() {
		long elapsed = System.currentTimeMillis() - currentTime;
		currentTime = System.currentTimeMillis();
		return elapsed;
	}
}
