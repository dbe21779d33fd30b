package quarovia;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.Serializable;

/**
 * Maps entries (words, labels, rules, feature strings) to indices 0, 1, 2, ... in order of first
 * lookup. With counts turned on, every lookup made while the alphabet grows adds 1 to the entry's
 * count; once growth is stopped, unknown entries get -1 and counts stay as they are.
 */
public class Alphabet implements Serializable {
	private static final long serialVersionUID = 6563722438520441538L;

	public TObjectIntHashMap<Object> map;
	public TIntObjectHashMap<Object> reverseMap;
	public TObjectIntHashMap<Object> countMap;

	private boolean growthStopped;
	private boolean countsOn;
	private double totalCount = -1;	// the sum of all counts, kept once growth has stopped and counts no longer change

	public Alphabet() {
		map = new TObjectIntHashMap<Object>();
		reverseMap = new TIntObjectHashMap<Object>();
		countMap = new TObjectIntHashMap<Object>();
		growthStopped = false;
		countsOn = false;
	}

	public int lookupIndex(Object entry) {
		if (!map.containsKey(entry)) {
			if (growthStopped) {
				return -1;
			}
			int index = map.size();
			map.put(entry, index);
			reverseMap.put(index, entry);
		}
		if (countsOn && !growthStopped) {
			countMap.adjustOrPutValue(entry, 1, 1);
		}
		return map.get(entry);
	}

	public void turnOnCounts() {
		countsOn = true;
	}

	public void stopGrowth() {
		growthStopped = true;
	}

	public int size() {
		return map.size();
	}

	public boolean contains(Object entry) {
		return map.containsKey(entry);
	}

	// sqrt(N / (c + 5)), with c the count of the entry and N the sum of all counts
	public double getScaleFactor(int index) {
		double total = totalCount;
		if (total < 0) {
			total = 0.0;
			for (int count : countMap.values()) {
				total += count;
			}
			if (growthStopped) {
				totalCount = total;
			}
		}
		return Math.sqrt(total / (countMap.get(reverseMap.get(index)) + 5));
	}
}
