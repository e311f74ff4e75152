/*
 * A Writer that forwards every write, flush and close to a ServletBAOS. Passing the buffer to
 * super makes it the lock object that Writer's own methods synchronize on.
 */
package cydarex.jrun.servlet;

import java.io.IOException;
import java.io.Writer;

class JRunWriter extends Writer {

    protected ServletBAOS bufStream;

    public JRunWriter(ServletBAOS bufStream) {

        super(bufStream);

        this.bufStream = bufStream;
    }

    public void close() throws IOException {
        bufStream.close();
    }

    public void flush() throws IOException {
        bufStream.flush();
    }

    public void write(int b) throws IOException {
        bufStream.write(b);
    }

    public void write(String s, int off, int len) throws IOException {
        bufStream.write(s, off, len);
    }

    public void write(char buf[], int off, int len) throws IOException {
        bufStream.write(buf, off, len);
    }
}
