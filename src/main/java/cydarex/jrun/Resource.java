package cydarex.jrun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Resource interface defines the base functionality for objects obtained from
 * the getResource and getRealPath methods.
 *
 */
public interface Resource
{
  /**
   * Deletes a file or directory from the file system.
   *
   * @exception IOException if the path does not exist or the deletion fails
   */
  public void delete() throws IOException;

  /**
   * Returns true if the file or directory represented by the name currently exists.
   *
   * @return true if file is valid and currently exists
   */
  public boolean exists();

  /**
   * Returns an InputStream for reading the resource's contents.
   *
   * @return InputStream for the resource's contents
   * @exception IOException if the read fails
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Returns the time the resource was last modified,
   * in milliseconds from the epoch.
   *
   * @return time of the last modification of the resource
   */
  public long getLastModified();

  /**
   * Returns the unqualified name of the resource.
   * This does not include any path information for the resource (i.e., just the tail).
   * For "path/to/file/index.cfm", the name is "index.cfm".
   *
   * @return simple name of the resource
   */
  public String getName();

  /**
   * Returns an OutputStream for writing the resource's contents.
   *
   * @return OutputStream for accepting the resource's contents
   * @exception IOException if the write fails
   */
  public OutputStream getOutputStream() throws IOException;

  /**
   * Returns the real path of the resource, or null if the resource is
   * not known to be in some path on the local disk.
   *
   * @return path of the corresponding resource, or null if inaccessible
   */
  public String getRealPath();

  /**
   * Returns the length of this file resource.
   *
   * @return resource size in bytes
   */
  public long getSize();

  /**
   * Returns whether an InputStream can be created for the resource.
   *
   * @return true if the resource can be opened to read data
   */
  public boolean isReadable();

  /**
   * Returns whether an OutputStream can be created for the resource.
   *
   * @return true if the resource can be opened to write data
   */
  public boolean isWritable();

  /**
   * Renames this resource within the same file system. The parent of this resource remains the same.
   *
   * @param name new name of this resource
   */
  public void renameTo(String name) throws IOException;
}
