package cydarex.jrun.servlet;

import cydarex.jrun.util.MultiKeyContainer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 *  Utilities to parse cookies from request headers and to write
 *  queued cookies into response headers.
 */
public class JRunCookieUtils {
    // Vector used to queue the cookies being added to the response.
    private Vector cookieList;

    // remember if we have added our cache control yet in this session
    private boolean addedCacheControl;

    /**
     * Creates a new cookie utils object.  Initializes the cookie
     * queue.
     */
    public JRunCookieUtils() {
        cookieList = new Vector();
        addedCacheControl = false;
    }

    /**
     * Creates a new HTTP Attribute/Value Pair for this response.
     * @param sb the buffer to append to
     * @param name property to set
     * @param value value to set for this property
     */
    private StringBuffer AVPair(StringBuffer sb, String name, String value) {
        if (value != null)
            sb.append(';').append(name).append('=').append(value);
        return sb;
    }

    /**
     * Will add the specified cookie to the cookie list for writing to the
     * the HTTP response headers during commit.
     * @param cookie  the cookie to be added.
     */
    public void add(Cookie cookie) {
        cookieList.addElement(cookie);
    }

    /**
     * Writes the Netscape-style header. A negative max age writes no expires, which makes a
     * session cookie. Zero writes a date a year in the past so the client drops the cookie.
     * Example: 3600 writes the current time plus one hour.
     */
    private void addVers0(Cookie cookie, MultiKeyContainer container) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(cookie.getName()).append('=').append(cookie.getValue());
        AVPair(sb, "domain", cookie.getDomain());

        if (cookie.getSecure())
            sb.append(";Secure");
        int age = cookie.getMaxAge();
        if (age >= 0) {
            // Add expires according to max-age
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            if (age == 0)
                // just 1 yr ago, ie in past
                cal.add(Calendar.YEAR, -1);
            else
                // just set the secs to max age
                cal.add(Calendar.SECOND, age);
            // Format as netscape cookie date
            DateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            // SimpleDateFormat formats in the JVM zone unless told otherwise. Setting GMT here
            // keeps the literal 'GMT' suffix correct.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            AVPair(sb, "expires", sdf.format(cal.getTime()));
        }
        AVPair(sb, "path", cookie.getPath());
        container.add("Set-Cookie", sb.toString());
    }

    /**
     * Max-Age is always written, even when negative, and a negative age also adds discard.
     */
    private void addVers1(Cookie cookie, MultiKeyContainer container) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(cookie.getName()).append('=').append(cookie.getValue());
        AVPair(sb, "version", "1");
        AVPair(sb, "comment", cookie.getComment());
        AVPair(sb, "path", cookie.getPath());
        AVPair(sb, "domain", cookie.getDomain());

        if (cookie.getSecure())
            sb.append("; secure");
        int age = cookie.getMaxAge();
        AVPair(sb, "Max-Age", String.valueOf(age));
        if (age < 0)
            sb.append("; discard");
        container.add("Set-Cookie2", sb.toString());
    }

    /**
     * When the cookies are committed this function will write them into
     * the HTTP response headers.
     */
    public void commit(MultiKeyContainer container) {
        // A version 1 cookie produces both a Set-Cookie2 and a Set-Cookie header. commit does not
        // empty the queue; only init() does, so a second commit writes the same cookies again.
        int count = cookieList.size();
        for (int i = 0; i < count; i++) {
            Cookie cookie = (Cookie) cookieList.elementAt(i);

            // We always write the style 0 cookie
            if (cookie.getVersion() == 1) {
                addVers1(cookie, container);
                addVers0(cookie, container);
            }
            else
                addVers0(cookie, container);

            // Runs only for the first cookie committed since construction or init(). When the
            // queue is empty, no cache headers are added.
            if (!addedCacheControl) {
                addedCacheControl = true;
                boolean found = false;
                String [] controls = container.getAll("Cache-Control");
                if (controls != null) {
                    for (int k = 0; k < controls.length; k++) {
                        if (controls[k].equals("no-cache=\"set-cookie\"")) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // An existing Expires header is never overwritten.
                    container.add("Cache-Control", "no-cache=\"set-cookie,set-cookie2\"");
                    if (!container.containsKey("Expires")) {
                        container.put("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
                    }
                }
            }
        }
    }

    /**
     * Returns the Vector that stores all Cookie objects which have
     * been added but not yet committed.
     * @return a Vector of the cookies object which have not been committed.
     */
    public Vector getCookieList() {
        // Returns the live queue, not a copy.
        return cookieList;
    }

    /**
     * Will retrieve the cookies for the current request.
     * @return  an array of cookies being tranported by the request.
     */
    public static Cookie [] getCookies(MultiKeyContainer container) {
        // Returns null when there is no Cookie header or when nothing parses, and never an empty
        // array.
        Cookie [] cookies = null;
        String [] values = container.getAll("Cookie");
        if (values == null) return null;
        Vector vector = new Vector();
        for (int i = 0; i < values.length; i++) {
            String cookieString = values[i];
            parseCookieString(cookieString, vector);
        }
        if (vector.size() > 0) {
            cookies = new Cookie[vector.size()];
            for (int i = 0; i < vector.size(); i++)
                cookies[i] = (Cookie) vector.elementAt(i);
        }
        return cookies;
    }

    public static Cookie [] getCookies(String cookieString) {
        if (cookieString == null)
            return null;
        Cookie [] cookies = null;
        Vector vector = new Vector();
        parseCookieString(cookieString, vector);
        if (vector.size() > 0) {
            cookies = new Cookie[vector.size()];
            for (int i = 0; i < vector.size(); i++)
                cookies[i] = (Cookie) vector.elementAt(i);
        }
        return cookies;
    }

    /**
     * This method will clear the cookie queue (cookieList).
     */
    public void init() {
        // Empties the vector in place, so a reference obtained from getCookieList stays in use.
        cookieList.setSize(0);
        addedCacheControl = false;
    }

    /**
     * Will parse the given string for cookies.
     * @param line  the string to read and extract cookies from.
     * @param vector the vector used to hold all extracted cookies.
     */
    private static void parseCookieString(String line, Vector vector) {
        // find each set of cookies (seperated by ',')
        int last = 0;
        int next = 0;
        while (next != -1) {
            next = line.indexOf(",", last);
            String cline;
            if (next == -1) cline = line.substring(last);
            else cline = line.substring(last, next);

            // Each cookie is made of key-value pairs
            // separated by '=', this defines a single
            // key/value.  Key-values pairs across the
            // whole cookie are seperated by ';'
            int last2 = 0;
            int next2 = 0;
            Cookie cookie = null;
            int version = 0;
            while (next2 != -1) {
                next2 = cline.indexOf(";", last2);
                String cline2;
                if (next2 == -1) cline2 = cline.substring(last2);
                else cline2 = cline.substring(last2, next2);

                int eq = cline2.indexOf("=");
                String name, value;
                if (eq == -1) {
                    name = cline2.trim();
                    value = null;
                } else {
                    name = cline2.substring(0, eq).trim();
                    value = cline2.substring(eq + 1).trim();
                }

                // Check if this is a version cookie
                if (name.equalsIgnoreCase("$version")) {
                    // Version 1 clients quote the number; a missing or unreadable one stays 0.
                    try {
                        version = Integer.parseInt(value.replace("\"", ""));
                    } catch (RuntimeException e) {
                    }
                    if (cookie != null) cookie.setVersion(version);
                }

                if (!name.startsWith("$")) {
                    // This makes a new cookie
                    try {
                        cookie = new Cookie(name, value);
                        cookie.setVersion(version);
                        vector.addElement(cookie);
                    } catch (IllegalArgumentException iae) {
                        // Clearing the cookie keeps a following $Path or $Domain from attaching to
                        // the previous cookie.
                        cookie = null;
                        System.err.println("Cannot create cookie: " + name + "=" + value);
                    }
                } else {
                    if ((name.equalsIgnoreCase("$path")) && (cookie != null))
                        cookie.setPath(value);
                    else if ((name.equalsIgnoreCase("$domain")) && (cookie != null))
                        cookie.setDomain(value);
                }
                last2 = next2 + 1;
            }

            last = next + 1;
        }
    }

    private static void parseCookieString2(String line, Vector vector) {

        StringTokenizer ct = new StringTokenizer(line,",;");
        while (ct.hasMoreTokens()) {
            String cline = ct.nextToken();

            Cookie cookie = null;
            String oldName = null;
            int version = 0;

            StringTokenizer nameval = new StringTokenizer(cline, "=");
            String name = nameval.nextToken().trim();
            String value = null;

            if (nameval.hasMoreTokens())
                value = nameval.nextToken("").trim();

            // Check if this is a version cookie
            if (name.equalsIgnoreCase("$version")) {
                version = Integer.parseInt(value);
                if (cookie != null) cookie.setVersion(version);
            }

            if (!name.startsWith("$")) {
                // This makes a new cookie
                try {
                    cookie = new Cookie(name, value);
                    cookie.setVersion(version);
                } catch (IllegalArgumentException iae) {
                    cookie = null;
                    System.err.println("Cannot create cookie: " + name + "=" + value);
                    continue;
                }
                vector.addElement(cookie);
            } else {
                if ((name.equalsIgnoreCase("$path")) && (cookie != null))
                    cookie.setPath(value);
                else if ((name.equalsIgnoreCase("$domain")) && (cookie != null))
                    cookie.setDomain(value);
            }
        }
    }

    /**
     * Utility method used to add quotes to a String returned to client
     * code when it contains control, non-ASCII or separator characters.
     * @param s The string to put quotes around
     * @return The string with quotes around it
     */
    private String wrapQuote(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c >= 0x7f ||
                "()<>@,;:\\\"/[]?={} \t".indexOf(c) != -1) {
                return "\"" + s + "\"";
            }
        }
        return s;
    } // wrapQuote()
}
