/*
 * Orders Contacts by their sort letters in natural string order, but places every "#" entry after
 * all others; two "#" entries compare equal.
 */
package com.solvatro.util;

import com.solvatro.entity.Contacts;

import java.util.Comparator;

/**
 * 按拼音首字母排序，"#"排在最后
 */
public class PinyinComparator implements Comparator<Contacts> {

	@Override
	public int compare(Contacts o1, Contacts o2) {
		String s1 = o1.getSortLetters();
		String s2 = o2.getSortLetters();
		boolean other1 = "#".equals(s1);
		boolean other2 = "#".equals(s2);
		if (other1 && other2) {
			return 0;
		} else if (other1) {
			return 1;
		} else if (other2) {
			return -1;
		}
		// Sort letters other than "#" must not be null here.
		return s1.compareTo(s2);
	}
}
