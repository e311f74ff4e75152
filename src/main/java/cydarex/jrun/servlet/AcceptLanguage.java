/*
 * Parses an Accept-Language header value into Locale objects ordered from highest to lowest
 * quality. Constructors and reset join their input into one comma-separated string for parse,
 * which splits each entry into language, country and q-value, builds a Locale with lower-case
 * language and upper-case country, and passes it to insert. Locales and qualities are parallel
 * vectors during parsing; parse nulls qualities afterwards, so the ordered locales are all that
 * getLocales and getFirstLocale read. A "*" entry is recorded in the asterisk fields rather than
 * as a Locale.
 */
package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class AcceptLanguage {
    
    /**
     * Locales, highest quality first; while parse runs, index i here matches index i in qualities.
     */
    private Vector locales = new Vector();
    private Vector qualities = new Vector();
    private boolean asterisk = false;
    private double asterisk_value = 0;

    
    public AcceptLanguage(String language_header) {

	if (language_header == null) {
	    parse("");
	} else {
	    parse( language_header );
	}
    }
    
    public AcceptLanguage(Enumeration language_headers) {
	
	if (language_headers == null) {
	    parse(""); 
	} else {
	    String language_header = convertEnum(language_headers);
	    parse(language_header);
	}
    }
    
    public AcceptLanguage(String[] language_headers) {
	
	if (language_headers == null) {
	    parse(""); 
	} else {
	    String language_header = convertArray(language_headers);
	    parse(language_header);
	}
    }
    
    /**
     * Joins header values with commas, e.g. {"en-US", "fr;q=0.5"} becomes "en-US,fr;q=0.5", so
     * several header lines parse as one list.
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
	return (locales.size() == 0) ? false : true;
    }
    
    
    /**
     * Returns everything after the first "-": "en-US;q=0.8" gives "US" and "zh-Hant-TW" gives
     * "Hant-TW"; no hyphen, or a trailing hyphen, gives "".
     */
    private String getCountry(String tok) {
	String str = removeQualityFactor(tok);
	int index1 = str.indexOf("-");
	if (index1 == (str.length() - 1)) 
	    return "";
	if (index1 == -1)
	    return "";
	return str.substring(index1+1); 
    }
    
    
    public Locale getFirstLocale() {
	// Throws ArrayIndexOutOfBoundsException when no locale was kept; check exists first.
	return (Locale)(locales.elementAt(0));
    }
    
    /**
     * Returns the text before the first "-", or the whole tag when there is none: "en-US" gives
     * "en", "de" gives "de", "-US" gives "".
     */
    private String getLanguage(String tok) {
	String str = removeQualityFactor(tok);
	int index0 = str.indexOf("-");
	if (index0 == 0)
	    return "";
	if (index0 == -1)
	    return str;
	
	return str.substring(0,index0);
    }
    
    
    /** 
     * Returns the locales as an Enumeration.  Locales are presented in 
     *  descending order according values!  Therefore the first 
     *  locale returned from enumeration is most prefered.
     */
    public Enumeration getLocales() {
	return locales.elements();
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

	// A ";" at the very end of the entry leaves the default 1.0.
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
	
	// For "fr;q=0.5" this parses "0.5"; text that is not a number gives 0.0, and parse then leaves
	// the entry out.
	try {
	  Double temp = Double.valueOf(str);
	  result = temp.doubleValue();
	} catch (Exception e) { result = 0.0; }
	  
	return result;
    }

    public double getSpecialRangeValue() {
	return asterisk_value;
    }

    private void insert(Locale locale, double quality) {

	int pos = 0;
	
	// If an earlier entry exists, remove it
	for (int i=0; i<locales.size(); i++) {
	    // Duplicates are found by language and country ignoring case; only the first match is
	    // removed, and the new entry's quality replaces it.
	    Locale temp = (Locale)locales.elementAt(i);
	    if (temp.getLanguage().equalsIgnoreCase(locale.getLanguage()) &&
		    temp.getCountry().equalsIgnoreCase(locale.getCountry())) {
			locales.removeElementAt(i);
			qualities.removeElementAt(i);
			break;
	    }
	}

	// Must be in order.
	// if quality is greater than this element, we're done
	for (pos=0; pos<qualities.size(); pos++) {
	    // Stops at the first strictly lower quality, so ties keep header order:
	    // "en;q=0.8,fr,de;q=0.8" yields fr, en, de.
	    if (quality > ((Double)qualities.elementAt(pos)).doubleValue()) {
	       break;
	    }
	}

	locales.insertElementAt(locale, pos);
	qualities.insertElementAt(new Double(quality), pos);
    
    }
    
    public boolean isSpecialRangePresent() {
	return asterisk;
    }


    /********* TEST DRIVER ********/
    public static void main(String[] args) {
    
	AcceptLanguage al;
	Enumeration e;
	Locale loc;
	
	if (args.length != 1) {
	    System.err.println("Usage: AcceptLanguage header");
	    return;
	}
	
	// Prints each locale in preference order with its codes and its display names in the default
	// locale.
	al = new AcceptLanguage(args[0]);
	e = al.getLocales();
	
	loc = null;
	while(e.hasMoreElements()) {
	    loc = (Locale)e.nextElement();
	    System.out.println("language code: " + loc.getLanguage());
	    System.out.println("country code: " + loc.getCountry());
	    System.out.println("language name: " + loc.getDisplayLanguage());
	    System.out.println("country name: " + loc.getDisplayCountry());
	}
    
    }

    /**
     * StringTokenizer yields no tokens for an empty header, so a null constructor argument leaves
     * the list empty; because parse ends by nulling qualities, it must follow fresh vectors, which
     * reset supplies.
     */
    private void parse(String al_header) {
    StringTokenizer st = new StringTokenizer(al_header, ",");
    String tok, language, country;
    double quality = 0.0;

	while(st.hasMoreTokens()) {
	    tok = st.nextToken().trim();

	    // Get Language Code
	    language = getLanguage(tok);

	    // Get Country Code
	    country = getCountry(tok);

	    // Get Quality value
	    quality = getQVal(tok);

	    // Check for asterisk quality
	    if (language.equals("*")) {
		// A "*" range is tracked apart from the list; if several appear, the last one's q-value is
		// kept.
		asterisk = true;
		asterisk_value = quality;
	    } else {
		// Entries with q of 0, or an unparsable q, are left out.
		if (quality > 0.0) {
		    // Case is normalized here so "EN-us" and "en-US" build the same Locale.
		    Locale temp = new Locale(language.toLowerCase(), 
						country.toUpperCase());
		    insert( temp, quality );
		}
	    }
	}
    
    // qualities are only needed for ordering while parsing
    qualities = null;
    }

    
    private String removeQualityFactor(String tok) {
		int index = tok.indexOf(";");
		// Cuts off parameters, e.g. "en-US;q=0.8" becomes "en-US".
		return index!=-1 ? tok.substring(0,index).trim() : tok;
    }
    

    /**
     * Restores the initial empty state, including the "*" fields, then parses the new header.
     */
    public void reset(String language_header) {
		locales = new Vector();
		qualities = new Vector();
		asterisk = false;
		asterisk_value = 0;
	
    	parse(language_header);
		
    }

    public void reset(Enumeration language_headers) {
		reset(convertEnum(language_headers));
    }
    
    public void reset(String[] language_headers) {
		reset(convertArray(language_headers));
    }
	
	
}
