// STAND-IN for the maker's WDDX library, which cannot be had: written from the calls of
// com.cydarex.jrun.cfx.CFServletInvoker alone, after the open WDDX 1.0 packet format.
package com.cydarex.wddx;

import com.cydarex.util.RecordSet;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Writes a value as a WDDX packet: strings, numbers, booleans, dates, structs
 * (Hashtable), arrays (Vector) and record sets.
 */
public class WddxSerializer
{
  static SimpleDateFormat dateFormat()
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  public void serialize(Object value, Writer out) throws IOException
  {
    StringBuffer sb = new StringBuffer("<wddxPacket version='1.0'><header/><data>");
    write(value, sb);
    out.write(sb.append("</data></wddxPacket>").toString());
    out.flush();
  }

  private void write(Object value, StringBuffer sb) throws IOException
  {
    if (value == null) {
      sb.append("<null/>");
    } else if (value instanceof String) {
      sb.append("<string>").append(escape((String) value)).append("</string>");
    } else if (value instanceof Number) {
      sb.append("<number>").append(((Number) value).doubleValue()).append("</number>");
    } else if (value instanceof Boolean) {
      sb.append("<boolean value='").append(value).append("'/>");
    } else if (value instanceof Date) {
      sb.append("<dateTime>").append(dateFormat().format((Date) value)).append("</dateTime>");
    } else if (value instanceof Hashtable) {
      Hashtable h = (Hashtable) value;
      sb.append("<struct>");
      for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
        Object key = e.nextElement();
        sb.append("<var name='").append(escape(String.valueOf(key))).append("'>");
        write(h.get(key), sb);
        sb.append("</var>");
      }
      sb.append("</struct>");
    } else if (value instanceof Vector) {
      Vector v = (Vector) value;
      sb.append("<array length='").append(v.size()).append("'>");
      for (int i = 0; i < v.size(); i++) write(v.elementAt(i), sb);
      sb.append("</array>");
    } else if (value instanceof RecordSet) {
      RecordSet rs = (RecordSet) value;
      String[] names = rs.getColumnNames();
      sb.append("<recordset rowCount='").append(rs.getRowCount()).append("' fieldNames='")
        .append(escape(String.join(",", names))).append("'>");
      try {
        for (int c = 0; c < names.length; c++) {
          sb.append("<field name='").append(escape(names[c])).append("'>");
          for (int r = 0; r < rs.getRowCount(); r++) write(rs.getField(r, c), sb);
          sb.append("</field>");
        }
      } catch (Exception e) {
        throw new IOException(e.getMessage());
      }
      sb.append("</recordset>");
    } else {
      throw new IOException("no WDDX type for " + value.getClass().getName());
    }
  }

  private static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
  }
}
