package cydarex.jrun.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs of deployment descriptors to local files: the mappings
 * take a public or system id to a file name. Other entities resolve as
 * usual.
 */
public class SAXReader implements EntityResolver
{
  private Properties mappings;

  public SAXReader(Properties mappings)
  {
    this.mappings = mappings;
  }

  public InputSource resolveEntity(String publicId, String systemId) throws IOException
  {
    String file = publicId == null ? null : mappings.getProperty(publicId);
    if (file == null && systemId != null) file = mappings.getProperty(systemId);
    if (file == null) return null;
    InputSource source = new InputSource(new FileInputStream(file));
    source.setSystemId(systemId);
    return source;
  }
}
