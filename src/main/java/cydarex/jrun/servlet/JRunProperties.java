package cydarex.jrun.servlet;

import cydarex.jrun.ServiceConfig;
import cydarex.jrun.util.FlatHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;

/**
 * This class simply wraps the servlet container properties and exposes
 * some information to do with servlets.
 */
public class JRunProperties extends ServiceConfig
{
    /**
     * The path of the properties file this class represents.
     */
    private String propertyPath;
    
    /**
     * Cache for the servlet mapping of webapp.mime-servlet.text/html since
     * it is used often.
     */
    private String[] mimeCache = new String[1];
    /**
     * The flag tells a cached null mapping apart from one not fetched yet. Both arrays are indexed
     * by TEXT_HTML_INDEX.
     */
    private boolean[] mimeCacheUsed = new boolean[1];

    private static final String TEXT_HTML = "text/html";
    private static final int TEXT_HTML_INDEX = 0;
    
    private int bufferSize = -1;
    
    /**
     * Constructs the properties for the servlet container.
     */
    public JRunProperties(ServletConfig cfg)
    {
        super(cfg);
        init();
    }

    public JRunProperties(ServletConfig cfg, InputStream in) throws IOException
    {
        super(cfg, in);
        init();
    }

    private String getMapping(String mimeType)
    {
        // For example, "text/html" reads the parameter "webapp.mime-servlet.text/html".
        return getInitParameter("webapp.mime-servlet.".concat(mimeType));
    }

    public String getMimeMapping(String mimeType)
    {
        // Check for the text/html mime since it is used so often.
        //
        if (TEXT_HTML.equals(mimeType))
        {
            // If we've already fetched the mime mapping, return the cached
            // version.
            //
            if (!mimeCacheUsed[TEXT_HTML_INDEX])
            {
                // Fetched once per instance; later changes to this parameter are not seen for
                // text/html.
                mimeCache[TEXT_HTML_INDEX] = getMapping(mimeType);
                mimeCacheUsed[TEXT_HTML_INDEX] = true;
            }
            return mimeCache[TEXT_HTML_INDEX];
        }
        // Otherwise, let the properties resolve the mapping.
        //
        return getMapping(mimeType);
    }

    public int getOutputBufferSize()
    {
        // -1 means not computed yet. A missing, empty or unparsable "outputbuffersize" gives 4096,
        // and "8192" gives 8192. A configured -1 is parsed again on every call.
        if (bufferSize == -1)
        {
            try
            {
                String sizeString = getInitParameter("outputbuffersize");

                if (sizeString == null
                 || sizeString.length() == 0)
                    bufferSize = 4096;
                else
                    bufferSize = Integer.valueOf(sizeString).intValue();
            }
            catch (Exception nfe)
            {
                bufferSize = 4096;
            }
        }

        return bufferSize;
    }

    public Enumeration getPathTransKeys()
    {
        Hashtable hash = new FlatHashtable();

        int numPaths = 0;
        try
        {
        // A missing or non-numeric "webapp.pathcount" leaves zero paths, so the enumeration is
        // empty.
        numPaths = Integer.parseInt(getInitParameter("webapp.pathcount"));
        }
        catch (Exception e) {}

        for (int i = 0; i < numPaths; i++)
        {
            String key = getInitParameter(("webapp.path" + i) + ".from");

            // Key and value are the same; a duplicate "from" value appears once.
            hash.put(key, key);
        }

        return hash.keys();
    }

    public String getPathTransValue(String key)
    {
        int numPaths = 0;

        try
        {
            numPaths = Integer.parseInt(getInitParameter("webapp.pathcount"));
        }
        catch (Exception e) {}

        for (int i = 0; i < numPaths; i++)
        {
            String fromKey = getInitParameter(("webapp.path" + i) + ".from");
            String toKey = getInitParameter(("webapp.path" + i) + ".to");

            // Case-insensitive, and the first matching index wins. A null key throws
            // NullPointerException.
            if (key.equalsIgnoreCase(fromKey))
                return toKey;
        }

        // Couldn't find from key.
        //
        return null;
    }

    public String getPropertiesPath()
    {
        return propertyPath;
    }

    private void init()
    {
        propertyPath = getInitParameter("jrun.rootdir");
        expandVariables();
    }
}
