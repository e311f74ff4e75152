/*
 * Lets a cookie value carry key=value sub keys joined by '&', kept both as the raw value and in a
 * Properties map. Constructors and addSubKey write both in step, copying from another Cookie can
 * parse its value into the map and copies its attributes, and setValue with a parse flag rebuilds
 * the map from the new value.
 */
package cydarex.jrun.servlet;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

/**
 * A cookie whose value may hold sub keys of the form key=value separated by '&amp;'.
 */
public class JRunCookie extends Cookie {
    /**
     * Filled only by the three-argument constructor, addSubKey and parseForSubKeys; the inherited
     * one-argument setValue leaves it untouched.
     */
    Properties subKeys = new Properties();

    public JRunCookie(String name, String value) {
        super(name, value);
    } // JRunCookie constructor

    public JRunCookie(String name, String key, String value) {
        super(name, key + "=" + value);
        subKeys.put(key, value);
    } // JRunCookie constructor

    public JRunCookie(Cookie cookie) {
        this(cookie, true);
    }

    public JRunCookie(Cookie cookie, boolean parse) {
        this (cookie.getName(), cookie.getValue());
        if (parse) parseForSubKeys(cookie.getValue());
        if (cookie.getComment() != null)
            setComment(cookie.getComment());
        if(cookie.getDomain() != null)
            setDomain(cookie.getDomain());
        if (cookie.getPath() != null)
            setPath(cookie.getPath());
        // Max age, secure flag and version are copied as they are, while comment, domain and path
        // are copied only when not null.
        setMaxAge(cookie.getMaxAge());
        setSecure(cookie.getSecure());
        setVersion(cookie.getVersion());
    }

    public boolean HasKeys() {
        return !subKeys.isEmpty();
    } // HasKeys()

    /**
     * Example: with no sub keys, addSubKey("a","1") sets the value to "a=1", then
     * addSubKey("b","2") makes it "a=1&b=2"; an unparsed value from the two-argument constructor
     * is replaced, not appended to.
     */
    public void addSubKey(String key, String value) {
        if(!HasKeys())
            super.setValue(key + "=" + value);
        else
            super.setValue(super.getValue() + "&" + key + "=" + value);
        subKeys.put(key, value);
    } // addSubKey()

    public String get() {
        return super.getValue();
    } // get()

    public String get(String key) {
        return subKeys.getProperty(key);
    } // get()

    private void parseForSubKeys(String cookieVal) {
        // make sure value is there to parse
        if (cookieVal == null) return;

        StringTokenizer keyTokens = new StringTokenizer(cookieVal,"&");
        while (keyTokens.hasMoreTokens()) {
            String keyPair = keyTokens.nextToken();
            StringTokenizer pair = new StringTokenizer(keyPair, "=");
            // StringTokenizer drops empty tokens, so "a==b" still counts as a pair, while "flag"
            // or "a=b=c" are skipped.
            if (pair.countTokens() == 2) {
                String key = pair.nextToken();
                String val = pair.nextToken();
                subKeys.put(key,val);
            }
        }
    }

    public void setValue(String newValue, boolean parse) {
        super.setValue(newValue);
        // blow away whatever keys we had before causing whole new value to be parsed
        subKeys = new Properties();
        if (parse) parseForSubKeys(newValue);
    }

    public String toString() {
        return getValue();
    }
} // JRunCookie
