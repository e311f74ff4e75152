/*
 * Per-thread stack of ServletFrame objects that also serves as a read-only name space over those
 * frames. pushFrame and popFrame keep the stack and the name table in step, binding each frame
 * under its depth and servlet name. The public bind, rebind and unbind methods always throw, so
 * only push and pop change the names.
 */
package cydarex.jrun.debug;

import cydarex.jrun.Logger;
import cydarex.jrun.NameSpace;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Stack;

public class ServletExecutionStack implements NameSpace {

  public static final String ATTRIBUTE =
    "cydarex.jrun.servlet.ServletExecutionStack";

  Stack stack;

  Logger logger;

  private NameSpace naming = new HashtableNS();

  ServletExecutionStack() {

    logger = logger;
    stack = new Stack();
  }

  public void bindName
    (String absNameString, Object obj) {

    throw new IllegalStateException(RB.getString(this,
      "ServletExecutionStack.NoBinding"));
  }

  public boolean containsName (String absNameString) {
    return naming.containsName(absNameString);
  }

  public synchronized ServletFrame getFrame (int index) {
    // Index 0 is the top of the stack, e.g. with three frames index 0 reads element 2 and index 2
    // reads element 0.
    return (ServletFrame) stack.elementAt(stack.size() - index - 1);
  }

  public synchronized ServletFrame[] getFrames() {
    ServletFrame[] frames = new ServletFrame[stack.size()];

    // Copies in reverse so frames[0] is the most recently pushed frame.
    for(int i = 0; i < frames.length; i++) {
      frames[i] = (ServletFrame)
        stack.elementAt(frames.length - i - 1);
    }
    return frames;
  }

  public int getNameCount() {
    return naming.getNameCount();
  }

  public Enumeration getNames() {
    return naming.getNames();
  }

  public synchronized ServletFrame popFrame() {
    ServletFrame frame = (ServletFrame) stack.pop();
    // After the pop, size equals the depth the frame had when it was pushed, so this rebuilds the
    // name pushFrame bound.
    String nameString = (new Integer(stack.size())).toString() +
      "-" + frame.getServletName();
    naming.unbindName(nameString);

    return frame;
  }

  public synchronized void pushFrame(ServletFrame frame) {

    // Depth is taken before the push, so the first frame for a servlet named foo is bound as
    // "0-foo".
    String nameString = (new Integer(stack.size())).toString() +
      "-" + frame.getServletName();
    stack.push(frame);
    naming.bindName(nameString, frame);
  }

  public void rebindName(String absNameString, Object obj) {

    throw new IllegalStateException(RB.getString(this,
      "ServletExecutionStack.NoRebinding"));
  }

  public Object resolveName(String absNameString) {

    return naming.resolveName(absNameString);
  }

  public void unbindName(String absNameString) {

    throw new IllegalStateException(RB.getString(this,
      "ServletExecutionStack.NoUnbinding"));
  }
}
