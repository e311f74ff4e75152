package cydarex.jrun.interceptor;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FilterList is used to match names.
 *
 */
public class FilterList {

	String			stringList;
	Vector			items = new Vector();


	/** 
	 * Constructor
	 *
	 * @param	stringList a String
	 */
	public FilterList(String stringList) {
		this.stringList = stringList;
		// A null list yields no items, so isMatch() is always false. Tokens are split on commas
		// and not trimmed, so "a, b" yields " b", which does not match "b".
		if (stringList != null) {
			StringTokenizer		st = new StringTokenizer(stringList, ",");
			while (st.hasMoreTokens()) {
				String			thisToken = st.nextToken();
				FilterItem		item = new FilterItem(thisToken);
				items.addElement(item);
			}
		}
	}

	/**
	 * Return wether this list contains a "match all" wildcard.
	 *
	 * @return	whether this list has a wildcard (*)
	 */
	public boolean hasMatchAll() {
		boolean	hasMatchAll = false;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			FilterItem item = (FilterItem)items.elementAt(i);
			if (item.getMatchType() == FilterItem.MATCH_ALL) {
				hasMatchAll = true;
				break;
			}
		}
		return hasMatchAll;
	}

	/**
	 * Determine if given string matches any in this list of names.
	 *
	 * @param	thisName	a String
	 * @return	whether the name is one of our filter items
	 */
	public boolean isMatch(String thisName) {
		// By default a "*" item counts as a match.
		return isMatch(thisName, true);
	}

	/**
	 * Determine if given string matches any in this list of names.
	 * 
	 * @param	thisName	a String
	 * @param	matchAll	whether we support a "match all filter"
	 * @return	whether the name is one of our filter items
	 */
	public boolean isMatch(String thisName, boolean matchAll) {
		boolean	isMatch = false;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			FilterItem item = (FilterItem)items.elementAt(i);
			// With matchAll false, "*" items are skipped, so only explicit names or prefixes can
			// match.
			if (!matchAll && (item.getMatchType() == FilterItem.MATCH_ALL))
				continue;
			if (item.isMatch(thisName)) {
				isMatch = true;
				break;
			}
		}
		return isMatch;
	}

	/**
	 * Get a string representation of this object. 
	 *
	 * @return	a String representation
	 */
	public String toString() {
		// Items are joined with " or ", e.g. "equals('a') or *".
		String	str = "";
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				str += " or ";
			str += items.elementAt(i);
		}
		return str;
	}

}
