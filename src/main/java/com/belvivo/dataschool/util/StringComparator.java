/*
 * Compares with String.compareTo, so the order is case-sensitive, by UTF-16 code units.
 */
package com.belvivo.dataschool.util;

import java.util.Comparator;

public class StringComparator implements Comparator<String> {
	public int compare(String lhs, String rhs) {
		return lhs.compareTo(rhs);
	}
}
