package com.cydarex.jrun.cfx;

import cydarex.jrun.util.RB;

import com.cydarex.util.DuplicateColumnNameException;
import com.cydarex.util.InvalidColumnIndexException;
import com.cydarex.util.InvalidRowIndexException;
import com.cydarex.util.NegativeRowNumberException;
import com.cydarex.util.RecordSet;
import com.cydarex.util.SimpleRecordSet;
import com.cydarex.wddx.WddxDeserializer;
import com.cydarex.wddx.WddxSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * This servlet mediates between JRun's CFX tag interface
 * and any servlet, so that a servlet can emulate a custom tag.
 * Values are passed in and out as WDDX.
 *
 * <br>The CFX variables are expected to arrive in request attributes
 * whose name starts with the prefix specified in the servlet's init args
 * (default <tt>com.cydarex.cfx.</tt>). Attributes beginning with <tt>java.</tt>
 * or <tt>javax.</tt> are skipped.
 * <br>The target servlet is looked up as a named dispatcher via the
 * JRUN_TARGET header; if it is missing, a 404 is sent.
 * <br><br>This servlet does <b>NOT</b> call the destroy method of the target; it only
 * includes it.
 */
public class CFServletInvoker extends GenericServlet implements SingleThreadModel {

	/**
	 * SingleThreadModel keeps two threads from running service on one instance at the same time,
	 * so this shared deserializer, serializer and prefix are used by one request at a time.
	 */
	WddxDeserializer wddxIn;
	WddxSerializer wddxOut;
	String prefix;

	/**
	 *  Clones the primitive data types found in WDDX
	 */
	public Object cloneAfterCasting(Object original) {
		// Types not listed below give null, which equalsAfterCasting never matches, so such a
		// value is always written back after the include.
		Object returnValue = null;
		if (original instanceof java.lang.Double) {
			returnValue = new Double(((Double) original).doubleValue());		
		} else if (original instanceof java.lang.String) {
			returnValue = new String(((String) original));		
		} else if (original instanceof com.cydarex.util.RecordSet) {
			returnValue = cloneRecordSet(original);
		} else if (original instanceof java.util.Date) {
			long datelong = ((Date) original).getTime();
			returnValue = new Date(datelong);		
		} else if (original instanceof java.util.Hashtable) {
			// Nested values are cloned too, so a change inside them shows in the string form.
			Hashtable copy = new Hashtable();
			for (Enumeration e = ((Hashtable) original).keys(); e.hasMoreElements(); ) {
				Object key = e.nextElement(), value = ((Hashtable) original).get(key), clone = cloneAfterCasting(value);
				copy.put(key, clone == null ? value : clone);
			}
			returnValue = copy;
		} else if (original instanceof java.lang.Boolean) {
			returnValue = new Boolean(((Boolean) original).booleanValue());		
		} else if (original instanceof java.util.Vector) {
			Vector copy = new Vector();
			for (Enumeration e = ((Vector) original).elements(); e.hasMoreElements(); ) {
				Object value = e.nextElement(), clone = cloneAfterCasting(value);
				copy.addElement(clone == null ? value : clone);
			}
			returnValue = copy;
		}  
		return returnValue;
	}

	
	/**
	 * Copies a record set column by column and row by row.
	 * Returns null if the copy fails.
	 */
	public Object cloneRecordSet(Object recordSet) {
		// Stays null if any step throws, so a failed copy is later treated as changed.
		SimpleRecordSet retval = null;
		SimpleRecordSet commonRecordSet = (SimpleRecordSet) recordSet;
		int columnCount = commonRecordSet.getColumnCount();
		int rowCount = commonRecordSet.getRowCount();
		String[] originalColumns = commonRecordSet.getColumnNames();
		SimpleRecordSet cloned = new SimpleRecordSet();
		try {
			for (int k=0; k<columnCount; k++) {
				cloned.addColumn(originalColumns[k]);
			}
			// All rows are created before any field is set, so every setField below has an
			// existing row to write into.
			cloned.addRows(rowCount);
			for (int j=0; j<rowCount; j++) {
				for (int k=0; k<columnCount; k++) {
					cloned.setField(j,k,commonRecordSet.getField(j,k));
				}
			}
			retval = cloned;
		} catch (DuplicateColumnNameException dcne) { 
			getServletContext().log("DuplicateColumnNameException.");
		} catch (NegativeRowNumberException nrne) { 
			getServletContext().log("NegativeRowNumberException");
		} catch (InvalidRowIndexException irie) {
			getServletContext().log("InvalidRowIndexException.");
		} catch (InvalidColumnIndexException icie) {
			getServletContext().log("InvalidColumnIndexException.");
		}
		return retval;
	}


	/**
	 * Logs each element of the enumeration, preceded by the label.
	 */
	public void debugDumpList(String label, Enumeration names) {
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			getServletContext().log(label+": "+name);
		}
	}


	/**
	 * Compares two WDDX values of the same base type; record sets,
	 * structures and arrays are compared by their string form.
	 */
	public boolean equalsAfterCasting(Object a, Object b) {
		// Values of different base types never match, so a target that replaces a value with
		// another type always gets it written back.
		boolean returnValue = false; 
		if (a instanceof java.lang.Double && b instanceof java.lang.Double) {
			returnValue = ((Double) a).equals((Double) b);		
		} else if (a instanceof java.lang.String && b instanceof java.lang.String) {
			returnValue = ((String) a).equals((String) b);		
		} else if (a instanceof SimpleRecordSet && b instanceof SimpleRecordSet) {
			SimpleRecordSet rsa = (SimpleRecordSet) a;
			SimpleRecordSet rsb = (SimpleRecordSet) b;
			// Two record sets count as equal when their string forms are equal.
			returnValue = rsa.toString().equals(rsb.toString());		// bit hacky, but works	
		} else if (a instanceof java.util.Date && b instanceof java.util.Date) {
			returnValue = ((Date) a).equals((Date) b);		
		} else if (a instanceof java.util.Hashtable && b instanceof java.util.Hashtable) {
			Hashtable ta = (Hashtable) a;
			Hashtable tb = (Hashtable) b;
			returnValue = ta.toString().equals(tb.toString());		// ditto
		} else if (a instanceof java.lang.Boolean && b instanceof java.lang.Boolean) {
			returnValue = ((Boolean) a).equals((Boolean) b);		
		} else if (a instanceof java.util.Vector && b instanceof java.util.Vector) {
			Vector ta = (Vector) a;
			Vector tb = (Vector) b;
			returnValue = ta.toString().equals(tb.toString());		// ditto
		} else {
			returnValue = false;
		}

		return returnValue;
	}



	/**
	 * Init set up wddx
	 */
	public void init() throws ServletException {
		try {
			// Use the default SAX parser class for the deserializer
			String defaultParser = SAXParserFactory.newInstance().newSAXParser().getParser().getClass().getName();
			// Initalize the deserializer
			wddxIn = new WddxDeserializer(defaultParser);
		} catch (Exception e) {
			getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorInWddx"), e);
            // A failure here aborts init, so service never runs without a deserializer.
            throw new ServletException(e);
		}

		try {
			// Initialize the serializer
			wddxOut = new WddxSerializer();
		} catch (Exception e) {
            getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorInWddx"), e);
            throw new ServletException(e);
		}

		// Determine the CFX prefix to use
		prefix = getInitParameter("prefix");
		if (prefix == null) {
			prefix = "com.cydarex.cfx.";
		}

	}

	/**
	 * Service method
	 */
    public void service(ServletRequest request,
                        ServletResponse response)
            throws ServletException, IOException {
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        String targetName = httpRequest.getHeader( "JRUN_TARGET" );
        if( targetName == null ) {
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, RB.getString(this, request.getLocale(), "CFServletInvoker.NoTarget"));
			return; 
		}

		// Create a RequestDispatcher to call the servlet
		RequestDispatcher rd = getServletContext().getNamedDispatcher(targetName);
		if (rd == null)	{
			httpResponse.sendError(
				HttpServletResponse.SC_NOT_FOUND, RB.getString(this, request.getLocale(), "CFServletInvoker.NoDispatcher"));
			return;
		}

		// Find all the CF variables that came in. 
		// Defer WDDX building of them 
		// (we will build them using the deserializer when we discover them, to give the page in question a strongly typed view)
		// List variables found
		Vector foundVariables = new Vector();
		// Names are collected first because the loop below removes and adds request attributes.
		for(Enumeration names=request.getAttributeNames(); names.hasMoreElements();)  {
			String name = (String)names.nextElement();
			// Find all CFX prefixed variables
			if (  name.startsWith(prefix)
				&&  !name.startsWith("java.")
				&&  !name.startsWith("javax.")   ) {
				foundVariables.addElement(name);
			}
		}

		// Deserialize wddx varibles into request attributes
		// all those variables we track below (namely, cloneAfterCasting and equalsAfterCasting)
		Vector deserializedVariables = new Vector();
		Vector originalObjects = new Vector();
		for(Enumeration found=foundVariables.elements(); found.hasMoreElements();) {
			String name = (String)found.nextElement();
			String wddxString = (String)request.getAttribute(name);
			// Remove the variable to allow overwrites
			request.removeAttribute(name);
			// Build the Java data structure
			Object value;
			try {
				value = wddxIn.deserialize(new InputSource(new StringReader(wddxString)));
				// Change the name to the non-prefixed version
				name = name.substring(prefix.length());
				// Send it to the user servlet
				request.setAttribute(name, value);
				// These two vectors are parallel: entry i of each belongs to the same variable, so
				// they are only appended together.
				deserializedVariables.addElement(name);
				originalObjects.addElement(cloneAfterCasting(value));
			} catch (Exception e) {
				getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorDeserializing", name));
			}
		}

		// Call the servlet
		rd.include(request, response);

		// Serialize back all changed request attributes
		for(int i=0, size=deserializedVariables.size(); i<size; i++) {
			String name = (String)deserializedVariables.elementAt(i);
			Object originalValue = originalObjects.elementAt(i);

			// Only do work if a changed object
			Object newValue = request.getAttribute(name); 
			// A variable that the target removed or left equal gets no prefixed attribute back, so
			// afterwards only changed variables carry the prefix.
			if (newValue != null && !equalsAfterCasting(newValue, originalValue)) {
				try {
					StringWriter wddxString = new StringWriter();
					wddxOut.serialize(newValue, wddxString);
					String value = wddxString.toString();
					// Store it back under the prefixed name
					request.setAttribute(prefix+name, value);
				} catch (Exception e) {
					// On failure the variable is only logged and no prefixed value is set.
					getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorSerializing", name));
				}
			}
			// The unprefixed object is always removed, whether or not it was written back.
			request.removeAttribute(name);	// get rid of deserialized object
		}
	}	

}
