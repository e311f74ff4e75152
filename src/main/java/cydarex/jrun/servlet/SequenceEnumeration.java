/*
 * Yields every element of a first Enumeration, then of a second, treating a null argument as
 * empty. position indexes the current source; hasMoreElements advances it past exhausted sources,
 * and nextElement relies on that call to pick one.
 */
package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class SequenceEnumeration implements Enumeration {
    /**
     * One non-null source goes in the second slot at position 1, and two nulls start at 2, so
     * hasMoreElements never reads a null slot.
     */
    public SequenceEnumeration(Enumeration first, Enumeration second) {
		if ((first==null) || (second==null)) {
			if (first!=null) {
				enumerations[1]=first;
				position=1;
			} else if (second!=null) {
				enumerations[1]=second;
				position=1;
			} else {
				position=2;
			}
		} else {
			enumerations[0]=first;
			enumerations[1]=second;
			position=0;
		}
    }
    private Enumeration[] enumerations = new Enumeration[2];
    private int position;


    public boolean hasMoreElements() {
        while (position < enumerations.length
                && !enumerations[position].hasMoreElements())
            ++position;

        return (position < enumerations.length);
    }


    public Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        else
            return enumerations[position].nextElement();
    }
}
