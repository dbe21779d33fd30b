/*
 * Wall-clock timer that logs to standard error; creating one starts it, and each tock prints whole
 * elapsed seconds and restarts it.
 */
package quarovia;

public class TickTock {
	
	public long startTime;
	public String clockName;
	
	public TickTock(){
		this.clockName = "";
		this.tick();
	}
	public TickTock(String name){
		this.clockName = name;
		this.tick();
	}
	
	public void tick(){
		System.err.println("Starting clock ["+this.clockName+"]");
		this.startTime = System.currentTimeMillis();
	}
	
	public void tock(){
		long stopTime = System.currentTimeMillis();
		// Integer division truncates, so 1999 ms reports 1 second.
		int elapsedTime = (int) ((stopTime - startTime)/1000);
		System.err.println("Stopping clock ["+this.clockName+"]: "+elapsedTime+" seconds");
		this.startTime = System.currentTimeMillis();
	}

}
