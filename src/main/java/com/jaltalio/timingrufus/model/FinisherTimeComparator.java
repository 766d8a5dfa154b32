/*
 * Orders finishers by ascending time by subtracting the right finisher's time from the left's.
 */
package com.jaltalio.timingrufus.model;

import java.util.Comparator;

public class FinisherTimeComparator implements Comparator<Finisher>{

	@Override
	public int compare(Finisher lhs, Finisher rhs) {
		return (int) (lhs.getTime() - rhs.getTime());
	}

}
