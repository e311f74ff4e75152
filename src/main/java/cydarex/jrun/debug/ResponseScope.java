/*
 * Binds three facts about the response: its buffer size as an Integer, whether it is committed as
 * a string, and its locale.
 */
package cydarex.jrun.debug;

import javax.servlet.http.HttpServletResponse;

/**
 * What the response tells of itself so far.
 */
class ResponseScope extends GenericScope {
  HttpServletResponse _response;

  void init(HttpServletResponse response) {
    _response = response;
  }

  protected void loadScopeData() {
    bindName("BUFFER_SIZE", new Integer(_response.getBufferSize()));
    bindName("COMMITTED", String.valueOf(_response.isCommitted()));
    bindName("LOCALE", _response.getLocale());
  }
}
