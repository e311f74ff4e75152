package cydarex.jrun.servlet;

import cydarex.jrun.Logger;
import cydarex.jrun.util.MIME2Java;
import cydarex.jrun.util.MultiKeyContainer;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * Cydarex Request.  Also serves as an empty parameter-name enumeration.
 */
public class JRunRequest extends RequestWrapper implements Enumeration
{
    /**
     * Used when no charset can be found in the content type, and when negotiation yields nothing
     * for the reader.
     */
    public static final String DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";

    /**
     * True if we already called getInputStream().
     */
    protected boolean calledGetInputStream;

    /**
     * Reader for the body.
     */
    protected BufferedReader inReader;

    /**
     * List of languages parsed from the Accept-Language HTTP header.
     */
    protected AcceptLanguage lang_list;

    /**
     * List of character sets parsed from the Accept-Charset HTTP header.
     */
    protected AcceptCharset charset_list;

    /**
     * The logger to put errors to.
     */
    protected Logger logger;

    /**
     * Whether the params data should be refreshed from the wrapped
     * request object.
     */
    boolean paramsNew;

    /**
     * The request parameters.
     */
    MultiKeyContainer params;

    /**
     * Cached Content-Length of request.
     */
    protected int contentLength;

    /**
     * Cached content-type of the request.
     */
    protected String contentType;

    /**
     * The page context associated with this request, if any.
     */
    private Object pageContext;

    /**
     * The wrapped HttpServletRequest object.
     */
    private HttpServletRequest wrappedRequest;

    /**
     * Character encoding key.
     */
    static final String CHAR_ENCODING_KEY = "charset=";

    /**
     * Constructor.
     *
     * @param    req 		the wrapped request
     * @param    logger 	the logger to put errors to
     */
    public JRunRequest(HttpServletRequest req, Logger logger)
    {
        super(req);

        wrappedRequest = req;
        init(logger);
    }

    /**
     * Finds the user-specified char encoding from the contentType.
     * If none found then return the default ISO-8859-1.
     */
    static String getCharEncoding(String type)
    {
        // The match on "charset=" is case-sensitive and takes the rest up to the next ';'. For
        // example, "text/html; charset=UTF-8; x=y" gives "UTF-8". Quotes and spaces are kept.
        if (type == null || type.indexOf(CHAR_ENCODING_KEY) == -1)
            return DEFAULT_CHARACTER_ENCODING;

        String encoding = type.substring(type.indexOf(CHAR_ENCODING_KEY)+
            CHAR_ENCODING_KEY.length());
        // Strip off the rest.
        int semicolon = encoding.indexOf(";");
        if (semicolon > -1)
            encoding = encoding.substring(0, semicolon);

        return encoding;
    }

    /**
     * If the content-type header contains its
     * charset info, then just return it.
     * <p/>
     * Otherwise negotiate an encoding from the Accept-Charset and
     * Accept-Language headers.  If the first acceptable charset is
     * ISO-8859-1, look up a charset for the first acceptable
     * <code>Locale</code>.
     * <p/>
     * Returns null if neither header is present, or if only
     * Accept-Language was sent.
     */
    public String getCharacterEncoding()
    {
        // Uses the same key as getCharEncoding, so a charset given in the content type always wins
        // over negotiation.
        if (isCharsetPresent(getContentType()))
        {
            return getCharEncoding(getContentType());
        }
        if (lang_list == null)
        {
            // Parsed lazily and kept until reset(); getLocales() shares the same list.
            lang_list = new AcceptLanguage(getHeaders("Accept-Language"));
        }
        if (charset_list == null)
        {
            charset_list = new AcceptCharset(getHeaders("Accept-Charset"));
        }

        boolean lang_acceptable = lang_list.exists();
        boolean charset_acceptable = charset_list.exists();
        // Punt if neither is acceptable.
        //
        if (!lang_acceptable && !charset_acceptable)
            return null;

        // Return the only acceptable encoding
        //
        if (!lang_acceptable && charset_acceptable)
        {
            return charset_list.getFirstCharsetExclude(
                    JRunRequest.DEFAULT_CHARACTER_ENCODING);
        }
        // Return null if only Accept-Language was sent.
        //
        if (lang_acceptable && !charset_acceptable)
        {
            return null;
        }
        // At this point both were true
        // If the first accept-charset is anything other than iso-8859-1,
        // we can just return it.
        //
        String defaultEnc = DEFAULT_CHARACTER_ENCODING;
        String firstChoice = charset_list.getFirstCharsetExclude(defaultEnc);
        if(!firstChoice.equalsIgnoreCase(defaultEnc))
        {
            return firstChoice;
        }
        // The first accept-charset is iso-8859-1, so we need to
        // look up a charset for the first Locale specified in the
        // Accept-Language header.  Use Locale2Charset.
        //
        return getCharsetFromFirstLocale();
    }

    /**
     * Builds a key from language plus the lowercased country, e.g. French in Canada gives "fr-ca".
     * Returns the first charset listed for it, or null.
     */
    private String getCharsetFromFirstLocale()
    {
        Locale locale;
        String charset = null;
        if(lang_list.exists())
        {
            String lang, country;
            locale = lang_list.getFirstLocale();
            lang = locale.getLanguage();
            country = locale.getCountry();
            if(country != null)
                country = country.toLowerCase();
            if(lang != null)
            {
                if(lang.length() != 0)
                {
                    String key = lang;
                    if(	country != null &&
                        country.length() != 0)
                    {
                        key += "-" + country;
                    }
                    String charsets[] = Locale2Charset.lookup(key);
                    if(charsets != null && charsets.length > 0)
                        charset = charsets[0];
                }
            }
        }
        return charset;
    }

    public int getContentLength()
    {
        // -2 marks a value not yet read
        if (contentLength == -2)
            contentLength = getIntHeader("Content-Length");
        return contentLength;
    }

    /**
     * Caches the value to avoid the repeated decoding by the subclass.
     */
    public String getContentType()
    {
        // A missing header stays null and is looked up again on every call.
        if (contentType == null)
            contentType = getHeader("Content-Type");
        return contentType;
    }

    public Cookie[] getCookies()
    {
        return JRunCookieUtils.getCookies( getHeader("Cookie"));
    }

    public ServletInputStream getInputStream() throws IOException
    {
        // getReader and getInputStream exclude each other; each throws IllegalStateException once
        // the other has been used.
        if (inReader != null)
            throw new IllegalStateException();

        calledGetInputStream = true;
        return wrappedRequest.getInputStream();
    }

    public Locale getLocale()
    {
        Enumeration locales = getLocales();
        if (locales.hasMoreElements())
            return (Locale) locales.nextElement();
        return Locale.getDefault();
    }

    public Enumeration getLocales()
    {
        if (lang_list != null)
        {
            return lang_list.getLocales();
        }
        // Parse the header into the locale list.
        //
        lang_list = new AcceptLanguage(getHeaders("Accept-Language"));
        return lang_list.getLocales();
    }


    /**
     * Gets the page context for this request, if one has been associated
     * using <code>#setPageContext()</code>.
     */
    public Object getPageContext()
    {
        return pageContext;
    }

    public String getParameter(String key)
    {
        if (paramsNew)
        {
            // Cleared before parsing, so the body is parsed at most once per reset, even if
            // parsing fails.
            paramsNew = false;
            getParameters();
        }

        return (String) params.get(key);
    }

    public Enumeration getParameterNames()
    {
        if (paramsNew)
        {
            paramsNew = false;
            getParameters();
        }

        // If there are no parameters, just return "this" which is an
        // empty enum.
        if (params == null || params.size() == 0)
            return this;

        return params.keys();
    }

    public String[] getParameterValues(String key)
    {
        if (paramsNew)
        {
            paramsNew = false;
            getParameters();
        }

        if (params != null)
            return params.getAll(key);

        return null;
    }

    private void getParameters()
    {
        // Parse url-encoded POST/PUT bodies into the parameters, unless
        // the body has already been handed out.
        //
        String method = getMethod();
        String base_type = StringUtils.stripParamsFromHeader(getContentType());
        // The body is parsed only for form-encoded POST or PUT, and only if the caller has not
        // taken the body yet.
        if (("POST".equals(method) || "PUT".equals(method))
            && "application/x-www-form-urlencoded".equalsIgnoreCase(base_type)
            && !calledGetInputStream && inReader == null)
        {
            int length = getContentLength();

            ServletInputStream servletIn = null;
            try
            {
                // Mark the stream so it can be reset after parsing.
                //
                servletIn = wrappedRequest.getInputStream();
                // The mark lets reset() rewind the body after parsing, so a later getInputStream
                // or getReader still sees it. If reset fails, that is only logged at debug level.
                servletIn.mark(length);
                Hashtable ht = HttpUtils.parsePostData(length, servletIn);
                if (ht != null)
                    params.add(ht);
            }
            catch (IOException e)
            {
                // Parse errors are logged, not thrown; params keep whatever they held before.
                logger.logError(RB.getString(this,
                                             "JRunRequest.ErrorParsing"), e);
            }
            
            // Reset the stream to its original position.
            try
            {
                if (servletIn != null)
                    servletIn.reset();
            }
            catch (IOException resetex)
            {
                if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this,
                                                 "JRunRequest.ErrorResetting"),
                                    resetex);
            }
        }
    }

    public BufferedReader getReader() throws IOException
    {
        if (calledGetInputStream)
        {
            throw new IllegalStateException(RB.getString(this,
                                                         "JRunRequest.AlreadyGotInputStream"));
        }
        // Built once per reset; repeated calls return the same reader.
        if (inReader == null)
        {
            String enc = getCharacterEncoding();
            // Assume ISO-8859-1 if none was specified.
            //
            if (enc == null)
                enc = JRunRequest.DEFAULT_CHARACTER_ENCODING;
            try
            {
                inReader = new BufferedReader(new InputStreamReader(
                        wrappedRequest.getInputStream(), enc));
            }
            catch (UnsupportedEncodingException e)
            {
                // Retries with the name MIME2Java.convert gives for enc. A second
                // UnsupportedEncodingException goes to the caller.
                inReader = new BufferedReader(new InputStreamReader(
                        wrappedRequest.getInputStream(),
                        MIME2Java.convert(enc)));
            }
        }
        return inReader;
    }

    public boolean hasMoreElements()
    {
        return false;
    }

    private void init(Logger logger)
    {
        // Must exist before reset(), which clears it.
        params = new MultiKeyContainer();

        this.logger = logger;

        reset();
    }

    /**
     * Looks at the supplied content-type header and returns
     * whether or not it specifies the character encoding.
     */

    static boolean isCharsetPresent(String contentType)
    {
        return (contentType != null &&
                contentType.indexOf(CHAR_ENCODING_KEY) != -1);
    }

    public Object nextElement()
    {
        throw new NoSuchElementException();
    }

    /**
     * Reset request statuses.
     */
    public void reset()
    {
        calledGetInputStream = false;
        // Returns every lazily computed field to its unread state so the object can serve another
        // request. pageContext is not cleared.
        inReader = null;

        params.clear();
        paramsNew = true;

        contentLength = -2;
        contentType = null;

        lang_list = null;
        charset_list = null;
    }


    /**
     * This method is not specified by the Servlet API.
     * <p/>
     * Associates a page context with this request.
     */
    public void setPageContext(Object jrunPageContext)
    {
        this.pageContext = jrunPageContext;
    }
}
