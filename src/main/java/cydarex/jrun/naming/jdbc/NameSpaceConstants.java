package cydarex.jrun.naming.jdbc;

/**
 * The commands and statuses of the name space server's protocol: an object
 * stream with the command and its arguments, answered by a status and the
 * result or the error's message.
 */
public interface NameSpaceConstants {
    public static final int PING = 1;
    public static final int COLUMN_INFO = 2;
    public static final int READ = 3;
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
}
