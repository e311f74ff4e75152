/*
 * Parses an Accept-Charset header value into a list of charset names ordered from highest to
 * lowest quality. Each constructor or reset joins its input into one comma-separated string and
 * hands it to parse, which splits the entries, reads each name and q-value, and passes kept
 * entries to insert. The charsets and qualities vectors run in parallel only while parsing; parse
 * then drops qualities, so only the ordered names remain for getCharsets and the getFirst methods.
 * A "*" entry is kept apart in the asterisk fields instead of in the list.
 */
package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AcceptCharset {
    
    /**
     * Charset names, highest quality first; while parse runs, index i here matches index i in
     * qualities.
     */
    private Vector charsets = new Vector();
    private Vector qualities = new Vector();
    /**
     * Set when a "*" entry was seen; asterisk_value holds its q-value, the last one if several
     * appear.
     */
    private boolean asterisk = false;
    private double asterisk_value = 0;

    
    public AcceptCharset(String accept_charset_header) {

	if (accept_charset_header == null) {
	    parse("");
	} else {
	    parse( accept_charset_header );
	}
    }
    
    public AcceptCharset(Enumeration accept_charset_headers) {
	
	if (accept_charset_headers == null) {
	    parse(""); 
	} else {
	    String accept_charset_header = convertEnum(accept_charset_headers);
	    parse(accept_charset_header);
	}
    }
    
    public AcceptCharset(String[] accept_charset_headers) {
	
	if (accept_charset_headers == null) {
	    parse(""); 
	} else {
	    String accept_charset_header = convertArray(accept_charset_headers);
	    parse(accept_charset_header);
	}
    }
    
    /**
     * Joins several header values with commas so parse sees one list, e.g. {"utf-8",
     * "latin1;q=0.5"} becomes "utf-8,latin1;q=0.5"; an empty array gives "", which parses to no
     * entries.
     */
    private String convertArray(String[] args_array) {
	
	boolean first = true;
	StringBuffer header = new StringBuffer();
	
	for (int i=0; i < args_array.length; i++) {
	    if (first) {
		first = false;
	    }
	    else {
		header.append(",");
	    }
	    header.append(args_array[i]);
	}
	
	return header.toString();
    }
    
    private String convertEnum(Enumeration args_enum) {
	boolean first = true;
	StringBuffer header = new StringBuffer();
	
	while (args_enum.hasMoreElements()) {
	    if (first) {
		first = false;
	    }
	    else {
		header.append(",");
	    }
	    header.append((String)args_enum.nextElement());
	}
	
	return header.toString();
    }
    
    
    public boolean exists() {
	// True once at least one charset with q above 0 was kept; a "*" entry alone does not count.
	return (charsets.size() == 0) ? false : true;
    }
    

    /**
     * Returns the text of the charset element if valid or non-empty string
     */
    private String getCharset(String tok) {
	String term = removeQualityFactor(tok);
	if (term.length() == 0) {
	    return "";
	} else {
	    return term;
	}
    }
    

    /** 
     * Returns the charsets as an Enumeration.  Charsets are presented in 
     *  descending order according values!  Therefore the first
     *  charset returned from enumeration is most prefered.
     */
    public Enumeration getCharsets() {
	return charsets.elements();
    }
    
    public String getFirstCharset() {
		// Throws ArrayIndexOutOfBoundsException when the list is empty, so check exists first.
		return (String)(charsets.elementAt(0));
    }

    /**
     * Returns the first charset that differs from exc ignoring case; an empty list returns exc
     * itself, and if every entry matches exc the last entry is returned.
     */
    public String getFirstCharsetExclude(String exc) {
		String result = exc;
		Enumeration e = getCharsets();
		while (e.hasMoreElements()) {
		    result = (String)e.nextElement();
		    if (result.equalsIgnoreCase(exc)) continue;
		    else break;
		}
	return result;
    }
    

    /**
     * If no "q" parameter is present, a simple 1.0 will be returned;
     *  if the value cannot be parsed, 0.0 is returned.
     * Otherwise return the actual quality value
     */
    private double getQVal(String term) {
	double result = 1.0;
	String str;
	
	// Parse the q-value
	int comma_index = term.indexOf(";");

	// A trailing ";" with nothing after it, as in "utf-8;", keeps the default 1.0.
	if (comma_index == (term.length() - 1)) 
	  return result;

	if (comma_index == -1) return result;
	str = term.substring(comma_index+1).trim();

	// Only the first parameter after the first ";" is examined; if it does not start with "q", the
	// entry keeps 1.0.
	if (!str.startsWith("q")) return result;

	comma_index = str.indexOf("=");
	
	if (comma_index == (str.length() - 1)) return result;

	if (comma_index == -1) return result;
	str = str.substring(comma_index+1).trim();
	
	// For "utf-8;q=0.3" this parses "0.3"; text that is not a number gives 0.0, and parse then
	// leaves the entry out.
	try {
	  Double temp = Double.valueOf(str);
	  result = temp.doubleValue();
	} catch (Exception e) { result = 0.0; }
	  
	return result;
    }

    public double getSpecialRangeValue() {
	return asterisk_value;
    }

    private void insert(String charset, double quality) {

	int pos = 0;
	
	// If an earlier entry exists, remove it
	if (charsets.contains(charset)) {
	    // A repeated charset, matched case-sensitively, is replaced: the later entry's quality
	    // wins and it is placed anew.
	    int index = charsets.indexOf(charset);
	    charsets.removeElementAt(index);
	    qualities.removeElementAt(index);
	}

	// Must be in order, with higher quality first
	// if quality is greater than this element, we're done
	for (pos=0; pos<qualities.size(); pos++) {
	    // Inserts before the first entry with strictly lower quality, so ties keep header order:
	    // "a;q=0.5,b,c;q=0.5" yields b, a, c.
	    if (quality > ((Double)qualities.elementAt(pos)).doubleValue()) {
	       break;
	    }
	}
	charsets.insertElementAt(charset, pos);
	qualities.insertElementAt(new Double(quality), pos);
    
    }
    
    public boolean isSpecialRangePresent() {
	return asterisk;
    }


    /********* TEST DRIVER ********/
    public static void main(String[] args) {
    
	AcceptCharset ac;
	Enumeration e;
	String str;
	
	if (args.length != 1) {
	    System.err.println("Usage: AcceptCharset header");
	    return;
	}
	
	ac = new AcceptCharset(args[0]);
	e = ac.getCharsets();
	
	str = null;
	while(e.hasMoreElements()) {
	    str = (String)e.nextElement();
	    System.out.println("charset: " + str);
	}
    
    }
	/**
	 * Because parse ends by nulling qualities, it can run only once per fresh pair of vectors;
	 * reset creates them before calling it again.
	 */
	private void parse(String aer_header) {
		StringTokenizer st;
		String tok, charset;
		double quality = 0.0;
	
		// An empty header, as from a null constructor argument, leaves the list empty.
		if (aer_header.length() > 0) {
			st = new StringTokenizer(aer_header,",");
			while(st.hasMoreTokens()) {
				tok = st.nextToken().trim();
		
				// Get Charset
				charset = getCharset(tok);
		
				// Get Quality value
				quality = getQVal(tok);
		
				// Check for asterisk quality
				if (charset.equals("*")) {
					asterisk = true;
					asterisk_value = quality;
				} else {
					// Entries with q of 0, or with an unparsable q, are left out of the list.
					if (quality > 0.0) {
						insert( charset, quality );
					}
				}
			}
		}
    
		// qualities are only needed for ordering while parsing
		qualities = null;
	}

    
    private String removeQualityFactor(String tok) {
		int index = tok.indexOf(";");
		// Without ";" the token is returned as is; parse has already trimmed it.
		return index!=-1 ? tok.substring(0,index).trim() : tok;
    }
    

    /**
     * Clears all state, including the "*" fields, before parsing the new header.
     */
    public void reset(String charset_header) {
		charsets = new Vector();
		qualities = new Vector();
		asterisk = false;
		asterisk_value = 0;
	
    	parse(charset_header);
	
    }

    public void reset(Enumeration charset_headers) {
		reset(convertEnum(charset_headers));
    }
    
    public void reset(String[] charset_headers) {
		reset(convertArray(charset_headers));
    }
	
	
}
