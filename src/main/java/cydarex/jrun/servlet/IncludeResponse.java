package cydarex.jrun.servlet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The response of an included servlet: its body goes into the including
 * response's body; its status and headers are dropped.
 */
class IncludeResponse extends JRunResponse
{
  private JRunResponse parent;
  private OutputStream body;

  IncludeResponse(JRunResponse parent)
  {
    super(parent);
    this.parent = parent;
  }

  /**
   * Hands the buffered body on to the parent's buffer, which stays open
   * when the include ends.
   */
  OutputStream commit() throws IOException
  {
    if (body == null) {
      body = new FilterOutputStream(parent.bufStream) {
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }
        public void close() {
        }
      };
    }
    return body;
  }
}
