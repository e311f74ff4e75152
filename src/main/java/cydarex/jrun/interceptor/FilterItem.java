package cydarex.jrun.interceptor;

/**
 * FilterItem is used to match names.
 */
public class FilterItem {

	String			item;

	/** Exact match flag. */
	public static final int MATCH_EXACT			= 1;
	/** Prefix match flag. */
	public static final int MATCH_STARTS_WITH	= 2;

	/** Match all value flag. */
	public static final int MATCH_ALL			= 3;

	int				matchType;

	/** 
	 * Constructor
	 *
	 * @param	item a String
	 */
	public FilterItem(String item) {
		this.item = item;
		matchType = MATCH_EXACT;
		// A lone "*" matches everything. Only a trailing "*" is special: "com.foo.*" becomes the
		// prefix "com.foo.". Anything else is compared exactly, with no trimming.
		if (this.item.equals("*")) {
			matchType = MATCH_ALL;
		} else if (this.item.endsWith("*")) {
			matchType = MATCH_STARTS_WITH;
			this.item = this.item.substring(0, this.item.length()-1);
		}
	}

	/**
	 * Return flag of match type (e.g., MATCH_ALL).
	 */
	public int getMatchType() {
		return matchType;
	}


	/**
	 * Determine if given string matches this filter item.
	 * 
	 * @param	thisName	a String
	 * @return	whether the name matches this filter item
	 */
	public boolean isMatch(String thisName) {
		boolean	isMatch = false;
		// A null name never matches, not even with MATCH_ALL.
		if (thisName != null) {
			switch (matchType) {
				case MATCH_ALL:
					isMatch = true;
					break;
				case MATCH_EXACT:
					isMatch = thisName.equals(item);
					break;
				case MATCH_STARTS_WITH:
					isMatch = thisName.startsWith(item);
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
		String	str = "*";
		if (matchType == MATCH_STARTS_WITH) {
			str = "startsWith('" + item + "')";
		} else if (matchType == MATCH_EXACT) {
			str = "equals('" + item + "')";
		}
		return str;
	}

}
