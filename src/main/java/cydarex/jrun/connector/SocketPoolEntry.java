package cydarex.jrun.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A pooled connection to the engine, with its buffered data streams.
 */
class SocketPoolEntry {
    Socket sock;
    DataInputStream in;
    DataOutputStream out;
    /** Set when the engine said it closes the connection: it is not pooled again. */
    boolean closeWhenDone;

    SocketPoolEntry(Socket sock) throws IOException {
        this.sock = sock;
        in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
    }
}
