/*
 * Splits SQL command text into tokens. parseWord cuts one token off the front of a string.
 * parseSQL calls it over and over to build an array of trimmed tokens. getList then collects
 * tokens from that array, skipping commas, until a stop word.
 */
package cydarex.jrun.naming.jdbc;

import java.util.Vector;

public class NameSpaceUtil {

    /**
     * Appends tokens from ix onward to v, skipping "," tokens, and returns the index of the first
     * token equal to stopAt ignoring case, or -1 if the end is reached. For example, {"a", ",",
     * "b", "FROM", "t"} with stopAt "from" adds a and b and returns 3.
     */
    public static int getList (String parsed[], int ix, String stopAt, Vector v) {
	for (;ix < parsed.length; ix++) {
	    if (parsed[ix].equals(","))
		continue;

	    if (null != stopAt && parsed[ix].equalsIgnoreCase(stopAt))
		return ix;
	    else
		v.addElement(parsed[ix]);
	}
	return -1;
    }
    

    public static String[] parseSQL (String cmd) {
	Vector v = new Vector();
	int offset = 0;

	// The offset must grow by the untrimmed length, because parseWord's result includes any
	// leading spaces it passed over. The loop ends when parseWord returns an empty string.
	for (String word = parseWord(cmd); word.length() > 0; word = parseWord(cmd.substring(offset))) {
	    offset += word.length();

	    word = word.trim();
	    if (word.length() > 0)
		v.addElement (word);
	}

	String s[] = new String[v.size()];
	for (int ix = 0; ix < v.size(); ix++) {
	    s[ix] = (String) v.elementAt(ix);
	}

	return s;
    }


    public static String parseWord(String cmd) {
	if (cmd.length () == 0)
	    return "";
	
	boolean lookSingle = false;
	boolean lookDouble = false;
	boolean lookParen = false;
	
	int ix = 0;
	String special = "()*=,? <>";

	// Leading spaces are skipped but stay in the returned prefix. A special character found first
	// becomes a token of its own, so " =x" yields " =".
	for (; ix < cmd.length(); ix++) {
	    if (cmd.charAt(ix) == ' ')
		    continue;

	    char c = cmd.charAt(ix);
	    for (int ixa = 0; ixa < special.length(); ixa++) {
		if (c == special.charAt(ixa)) {
		    ix++;
		    return cmd.substring (0, ix);
		}
	    }

	    // Reads up to the next special character. A quoted run is kept whole, including the
	    // closing quote, so "'a b' x" yields "'a b'".
	    for (; ix < cmd.length(); ix++) {
		c = cmd.charAt(ix);
		
		if (c == '\'' && !lookDouble) {
		    if (lookSingle) {
			ix++;
			break;
		    }
		    lookSingle = true;
		}
		
		if (c == '\"' && !lookSingle) {
		    if (lookDouble) {
			ix++;
			break;
		    }
		    lookDouble = true;
		}

		if (!(lookDouble || lookSingle)) {
		    for (int ixa = 0; ixa < special.length(); ixa++) {
			if (c == special.charAt(ixa)) {
			    lookParen = true;
			    break;
			}
		    }
		    if (lookParen)
			break;
		}
		
	    }

	    return cmd.substring (0, ix);
	}
	
	return "";
    }
}
