// STAND-IN for the maker's WDDX library, which cannot be had: written from the calls of
// com.cydarex.jrun.cfx.CFServletInvoker alone, after the open WDDX 1.0 packet format.
package com.cydarex.wddx;

import com.cydarex.util.SimpleRecordSet;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a WDDX packet back into the values WddxSerializer writes. The XML is
 * read with the JDK's own parser, whatever parser class is named.
 */
public class WddxDeserializer
{
  public WddxDeserializer(String parserClass)
  {
  }

  public Object deserialize(InputSource in) throws Exception
  {
    Element packet = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    Element data = (Element) packet.getElementsByTagName("data").item(0);
    Element value = first(data);
    return value == null ? null : read(value);
  }

  private static Element first(Element e)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) return (Element) n;
    return null;
  }

  private Object read(Element e) throws Exception
  {
    String tag = e.getTagName();
    if (tag.equals("string")) return e.getTextContent();
    if (tag.equals("number")) return Double.valueOf(e.getTextContent().trim());
    if (tag.equals("boolean")) return Boolean.valueOf(e.getAttribute("value"));
    if (tag.equals("dateTime")) return WddxSerializer.dateFormat().parse(e.getTextContent().trim());
    if (tag.equals("null")) return null;
    if (tag.equals("struct")) {
      Hashtable h = new Hashtable();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element)) continue;
        Object v = read(first((Element) n));
        if (v != null) h.put(((Element) n).getAttribute("name"), v);
      }
      return h;
    }
    if (tag.equals("array")) {
      Vector v = new Vector();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) v.addElement(read((Element) n));
      return v;
    }
    if (tag.equals("recordset")) {
      SimpleRecordSet rs = new SimpleRecordSet();
      int rows = Integer.parseInt(e.getAttribute("rowCount"));
      StringTokenizer names = new StringTokenizer(e.getAttribute("fieldNames"), ",");
      while (names.hasMoreTokens()) rs.addColumn(names.nextToken());
      rs.addRows(rows);
      int column = 0;
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element)) continue;
        int row = 0;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          if (c instanceof Element) rs.setField(row++, column, read((Element) c));
        column++;
      }
      return rs;
    }
    throw new IllegalArgumentException("unknown WDDX element " + tag);
  }
}
