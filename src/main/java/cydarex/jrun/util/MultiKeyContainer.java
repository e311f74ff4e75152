package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This Container like a Hashtable supporting multiple values for the same key.
 *
 *
 */
public
class MultiKeyContainer
        extends HashtableNS
{

    // scratch buffer used for query string parsing
    private char[] sb;

    /**
     * Add the <code>key/value</code> pair.
     *
     * Like a put, but extends the existing values for the given key.
     *
     * @return The previous value of the specified key in this container.
     *
     * @see #put
     */
    public synchronized

    Object
    add(Object key,
        String value) {

        // put replaces first. For a key that already exists, the slot is written a second time
        // with the merged array. For example, "a" and then add "b" leaves {"a","b"}.
        Object o = put(key,
                       value);

        if (o == null)
            return o;

        if (o instanceof String[]) {
            String hold[] = (String[])o;
            // Arrays are copied into one that is one longer, which keeps values in arrival order.
            String newHold[] = new String[hold.length + 1];
            System.arraycopy(hold,
                             0,
                             newHold,
                             0,
                             hold.length);
            newHold[hold.length] = value;
            put(key,
                newHold);
        }
        else {
            put(key,
                new String[]{(String)o, value});
        }
        // Returns the value held before the call, which is a String or the earlier array, not the
        // merged array.
        return o;
    }


    /**
     * Add the content of a Hashtable.
     *
     * @param h The <code>Hashtable</code> from which all <code>String</code> pairs
     * <code>name/value</code> will be added.
     *
     * @see #add
     */
    public
    synchronized void
    add(Hashtable h) {

        Enumeration en = h.keys();
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            Object val = h.get(key);
            // Values that are neither String nor String[] are skipped.
            if (val instanceof String[]) {
                String vals[] = (String[])val;
                for (int i = 0; i < vals.length; i++) {
                    add(key,
                        vals[i]);
                }
            }
            else if (val instanceof String) {
                add(key,
                    (String)val);
            }
        }
    }

    /**
     * Add the http query string to this container.
     *
     * Multiple values for the same key are supported.
     *
     * @param qs The http query string to add to this container.
     *
     * @see #add
     * @see #put
     */
    public
    synchronized void
    addQueryString(String qs) {

        if (qs == null)
            return;

        int len = qs.length();
        // The scratch buffer only grows. unescape decodes into it in place, so its contents are
        // overwritten on every call.
        if (sb == null || sb.length < len)
            sb = new char[len];
        qs.getChars(0,
                    len,
                    sb,
                    0);
        int start = 0;
        while (start < len) {
            int end = start;
            String key = null;
            String val = "";
            // Only the first '=' splits key from value, so "a=b=c" gives key "a" and value "b=c".
            // A pair without '=' gets "" as its value.
            while (end < len && sb[end] != '&') {
                if (sb[end] == '=' && key == null) {
                    key = unescape(start,
                                   end,
                                   sb);
                    start = end + 1;
                }
                end++;
            }
            if (key == null)
                key = unescape(start,
                               end,
                               sb);
            else
                val = unescape(start,
                               end,
                               sb);

            // Empty keys, as produced by "&&" or "=x", are dropped.
            if (key.length() > 0)
                add(key,
                    val);
            start = end + 1;
        }
    }

    /**
     * Get the First value associated with the specified key.
     *
     * @param key The non-null <code>Object</code> to match.
     *
     * @return An <code>String</code> or null, if there is no matching
     * key.
     *
     * @see #getAll
     */
    public

    Object
    get(Object key) {

        // A key with several values returns the first. Use getAll for the rest.
        Object o = super.get(key);
        if (o instanceof String[])
            return ((String[])o)[0];
        return o;
    }

    /**
     * Get All the values associated with the specified key.
     *
     * @param key The non-null <code>Object</code> to match.
     *
     * @return An <code>String[]</code> containing all the values
     * associated with the key or null, if there is no matching key.
     *
     * @see #get
     */
    public

    String[]
    getAll(Object key) {

        Object o = super.get(key);
        if (o instanceof String[])
            return (String[])o;
        if (o != null)
            return new String[]{(String)o};
        return null;
    }

    /*
     * Decodes '+' and %XX / %uXXXX escapes in place and returns the result.
     */
    private

    String
    unescape(int start,
             int end,
             char chars[]) {

        // p is the write position and never passes i, because each escape reads at least as many
        // chars as it writes ("%41" reads three and writes one). Decoding in place therefore never
        // overwrites unread input.
        int i = start;
        int p = i;
        while (i < end) {
            char c = chars[i];
            switch (c) {
                case '+':
                    c = ' ';
                    break;

                case '%':
                    // '%u' is used for encoding Unicode chars
                    if (i + 6 <= end && chars[i+1] == 'u') {
                        c = (char) (((((((Character.digit(chars[i + 2],
                                                          16) << 4) | (Character.digit(chars[i + 3],
                                                                                        16))) << 4) | (Character.digit(chars[i + 4],
                                                                                                                       16))) << 4) | (Character.digit(chars[i + 5],
                                                                                                                                                      16))));
                        i += 5;
                    }
                    else if ((i + 3) <= end) {
                        c = (char) ((Character.digit(chars[i + 1],
                                                     16) << 4) | (Character.digit(chars[i + 2],
                                                                                   16)));
                        i += 2;
                    }
                    break;

                default:
                    break;
            }

            chars[p++] = c;
            i++;
        }

        return String.copyValueOf(chars,
                                  start,
                                  p - start);

    }
}
