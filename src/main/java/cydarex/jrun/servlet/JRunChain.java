package cydarex.jrun.servlet;

import java.util.Vector;

/**
 * The servlets a request runs through, first in first out: each servlet's
 * output is the next one's input.
 */
class JRunChain
{
  /** Every servlet added to the chain; those before <var>next</var> have been taken. */
  private Vector servlets = new Vector();
  private int next;

  /**
   * A servlet runs at most once in a request's chain: a name added before is not added again.
   */
  void addServlet(String name)
  {
    if (!servlets.contains(name)) servlets.addElement(name);
  }

  /**
   * Takes the next servlet's name off the chain; null when it is empty.
   */
  String nextServlet()
  {
    if (isEmpty()) return null;
    return (String)servlets.elementAt(next++);
  }

  boolean isEmpty()
  {
    return next >= servlets.size();
  }

  /**
   * Makes this chain hold the same servlets as <var>chain</var>.
   */
  void copy(JRunChain chain)
  {
    servlets = (Vector)chain.servlets.clone();
    next = chain.next;
  }
}
