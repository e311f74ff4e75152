package cydarex.jrun.util;

import javax.servlet.http.HttpServletResponse;

/**
 * This Container has case independent string keys with static private
 * cached hash key.
 *
 * It is used for mapping HTTP header <b>names to header values</b>.
 *
 */
public
class NoCaseContainer
        extends MultiKeyContainer
{
    /**
     * Lower-case forms of chars 0 to 255, used only for hashing. Matching itself uses
     * equalsIgnoreCase.
     */
    private static byte codes[];

    // initialize static private char conversion.
    static {
        codes = new byte[256];
        for (char chr = 0; chr < 256; chr++)
            codes[chr] = (byte)Character.toLowerCase(chr);
    }

    /**
     * Commit HTTP header data to <var>res</var>.
     *
     * @param res The HTTP response in which this data should be commited.
     */
    public
    synchronized void
    commitTo(HttpServletResponse res) {

        // Walks the raw slots, skipping empty and REMOVED ones. Each value of a multi-valued
        // header becomes its own addHeader call, in stored order.
        final int count = keys.length;
        for (int idx = 0; idx < count; idx++) {
            if (keys[idx] == null)
                continue;
            if (keys[idx].equals(REMOVED))
                continue;
            if (values[idx] instanceof String[]) {
                String s[] = (String[])values[idx];
                for (int jdx = 0; jdx < s.length; jdx++) {
                    if (s[jdx] != null)
                        res.addHeader((String)keys[idx],
                                      s[jdx]);
                }
            }
            else {
                if (values[idx] != null)
                    res.addHeader((String)keys[idx],
                                  (String)values[idx]);
            }
        }
    }


    /**
     * Return the index of <var>key</var> into <code>keys</code> array.
     */
    protected
    synchronized int
    find(Object key) {

        if (key == null)
            throw new NullPointerException();
        String keyName = (String)key;
        int hash = noCaseHashCode(keyName);
        // Masking the sign bit keeps the index non-negative.
        int start = (hash & 0x7fffffff) % keys.length;
        int pos = start;
        int loops = 0;
        // probe with double hashing, mixing in the current position and loop count
        while (loops++ < keys.length) {
            // Stops at the first empty slot or the first case-insensitive match. REMOVED slots are
            // passed over, so keys stored beyond them are still found.
            if (keys[pos] == null ||
                (!keys[pos].equals(REMOVED) &&
                 (keys[pos] == key ||
                  ((String)keys[pos]).equalsIgnoreCase(keyName)))) {
                return pos;
            }
            hash = (pos << 1) ^ loops ^ hash; // generate new hash
            pos = (hash & 0x7fffffff) % keys.length;
        }
        // if we ended up here, the probing found no slot; search linearly
        while (loops-- > 0) {
            if (keys[pos] == null ||
                (!keys[pos].equals(REMOVED) &&
                 (keys[pos] == key ||
                  ((String)keys[pos]).equalsIgnoreCase(keyName)))) {
                return pos;
            }
            // The scan runs keys.length + 1 steps, so every slot is visited.
            pos = (pos + 1) % keys.length;
        }

        // Reached only when every slot holds another key or REMOVED.
        throw new IllegalStateException();
    }

    /**
     * Case independent Hash Code based on cached char table conversion.
     */
    private

    int
    noCaseHashCode(final String key) {

        // Samples chars at 0, len/4, len/2 and 3len/4; "Accept" samples indexes 0, 1, 2 and 3.
        // Keys must be non-empty. Chars above 255 are folded by their low byte, which affects only
        // how keys spread across slots.
        int idx1 = key.length() / 4;
        int idx2 = idx1 + idx1;
        int idx3 = idx1 + idx1 + idx1;
        return (((codes[key.charAt(0) & 0xFF] << 1) ^
                 codes[key.charAt(idx1) & 0xFF]) << 1 ^
                codes[key.charAt(idx2) & 0xFF]) << 1 ^
               codes[key.charAt(idx3) & 0xFF];
    }
}
