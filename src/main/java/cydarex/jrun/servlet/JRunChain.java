package cydarex.jrun.servlet;

import java.util.Vector;

/**
 * The servlets a request runs through, first in first out: each servlet's
 * output is the next one's input.
 */
class JRunChain
{
  private Vector servlets = new Vector(), added = new Vector();

  /**
   * A servlet runs at most once in a request's chain: a name added before is not added again.
   */
  void addServlet(String name)
  {
    if (added.contains(name)) return;
    added.addElement(name);
    servlets.addElement(name);
  }

  /**
   * Takes the next servlet's name off the chain; null when it is empty.
   */
  String nextServlet()
  {
    if (servlets.isEmpty()) return null;
    String name = (String)servlets.elementAt(0);
    servlets.removeElementAt(0);
    return name;
  }

  boolean isEmpty()
  {
    return servlets.isEmpty();
  }

  /**
   * Makes this chain hold the same servlets as <var>chain</var>.
   */
  void copy(JRunChain chain)
  {
    servlets = (Vector)chain.servlets.clone();
    added = (Vector)chain.added.clone();
  }
}
