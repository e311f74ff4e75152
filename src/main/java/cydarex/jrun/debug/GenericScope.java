/*
 * Base for debug scopes that keep name-value pairs in a HashtableNS filled lazily. Each lookup
 * method first calls _loadScopeData, which runs the subclass's loadScopeData once; reset clears
 * the table and the flag so the next lookup loads again. getScopeData turns the contents into
 * parallel arrays for display.
 */
package cydarex.jrun.debug;

import cydarex.jrun.NameSpace;
import cydarex.jrun.util.HashtableNS;

import java.util.Enumeration;

abstract class GenericScope implements NameSpace {

  boolean initialized = false;

  HashtableNS _ns = new HashtableNS();

  private void _loadScopeData() {

    if(!initialized) {
      initialized = true;
      loadScopeData();
    }
  }

  /**
   * Does not trigger loading; subclasses call it from loadScopeData to fill the table.
   */
  public void bindName(String nameString, Object obj) {

    // Null values are stored as the string "<null>", so getScopeData can call toString on every
    // value.
    if(obj == null) obj = "<null>";

    _ns.bindName(nameString, obj);
  }

  public boolean containsName (String nameString) {
    _loadScopeData();
    return _ns.containsName(nameString);
  }

  public int getNameCount() {
    _loadScopeData();
    return _ns.getNameCount();
  }

  public Enumeration getNames() {
    _loadScopeData();
    return _ns.getNames();
  }

  public Object[][] getScopeData() {

    _loadScopeData();

    int size = getNameCount();
    Object[] names = new Object[size];
    Object[] values = new Object[size];
    Object[] appearances = new Object[size];

    Enumeration nameEnum = getNames();
    for(int i = 0; i < size; i++) {
      String nextName = (String) nameEnum.nextElement();
      Object nextValue = resolveName(nextName);

      names[i] = nextName;
      values[i] = nextValue;
      appearances[i] = nextValue.toString();
    }
    // Row 0 holds the names, row 1 the values and row 2 their toString forms, all at the same
    // index.
    Object[][] returnValue = new Object[3][];
    returnValue[0] = names;
    returnValue[1] = values;
    returnValue[2] = appearances;
    return returnValue;
  }

  protected abstract void loadScopeData();


  public void reset() {

    initialized = false;
    _ns.clear();
  }

  public Object resolveName (String nameString) {
    _loadScopeData();
    return _ns.resolveName(nameString);
  }

  public void unbindName (String nameString) {
    _loadScopeData();
    _ns.unbindName(nameString);
  }
}
