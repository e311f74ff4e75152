package cydarex.jrun.http;

import cydarex.jrun.Logger;
import cydarex.jrun.util.RB;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * WebInputStream wraps an underlying InputStream, e.g. a Socket input stream,
 * and allows the limiting of reads to input content which is associated with
 * a request.
 */
class WebInputStream extends FilterInputStream
{
    private Logger logger;
    private int left = 0;
    private boolean trackingReads;
    
    /**
     * Creates a new WebInputStream with no underlying stream yet; the
     * logger is used for stream related debug output.
     */
    WebInputStream(Logger logger)
    {
        super(null);
        this.logger = logger;
    }
    
    /**
     * Reads a single byte from the underlying input stream.  If the number of
     * bytes read to satisfy the limit set by setContentLength has been
     * reached, the value -1 is returned to indicate the end of file has
     * been reached for this request's input.
     *
     * @return next byte of data or -1 if the end of file has been reached.
     */
    public int read() throws IOException
    {
        int b = -1;
        
        if (!trackingReads || (left > 0))
        {
            b = super.read();
            if (b != -1)
            {
                left--;
            }
        }
        
        return b;
    }
    
    /**
     * Reads up to len bytes of data from the input stream into an array of
     * bytes.  If the requested number of bytes of input to satisfy the
     * limit set by setContentLength has been met, the value -1 is
     * returned to indicate the end of file has been reached for this
     * request's input.
     *
     * @param buf buffer into which to read data
     * @param offset offset within buf to store data
     * @param len the maximum number of bytes to be read
     */
    public int read(byte[] buf, int offset, int len) throws IOException
    {
        int amt = -1;
        
        if ((!trackingReads) || (left > 0))
        {
            if ((trackingReads) && (len > left))
            {
                len = left;
            }
            
            amt = super.read(buf, offset, len);
            if (amt != -1)
            {
                left -= amt;
            }
        }
        
        return amt;
    }
    
    /**
     * Skips any unread bytes from this request's input.  This method should
     * be called at the conclusion of this request to ensure that
     * subsequent requests do not have bogus data on their input streams.
     */
    public void readRemaining() throws IOException
    {
        int total = 0;
        
        long amt = left;
        int nfails = 10;
        
        if (logger.isDebugEnabled())
        {
            logger.logDebug(
                RB.getString(
                    this,
                    "WebEndpoint.SkippingUnreadInput",
                    String.valueOf(left)
                    )
                );
        }
        
        if ( (trackingReads) && (left > 0) )
        {
            while ( (amt > 0) && (nfails > 0) )
            {
                int n = (int)skip(amt);
                
                amt -= n;
                total += n;
                // only a skip that makes no progress counts as a failure
                if (n <= 0)
                    --nfails;
            }
        }
        
        if (logger.isDebugEnabled())
        {
            logger.logDebug(
                RB.getString(
                    this,
                    "WebEndpoint.SkippedUnreadInput",
                    String.valueOf(total)
                    )
                );
        }
        
        left = 0;
    }
    
    /**
     * Called when the stream is about to be reused by another web request.
     */
    public void reset()
    {
        trackingReads = false;
        left = 0;
    }
    
    public void setContentLength(int contentLength)
    {
        trackingReads = true;
        left += contentLength;
        
        if (logger.isDebugEnabled())
        {
            logger.logDebug(
                RB.getString(
                    this,
                    "WebEndpoint.LimitingInputStreamRead",
                    String.valueOf(left)
                    )
                );
        }        
    }
    
    public void setHeaderLength(int headerLength)
    {
        left += headerLength;
    }
    
    public void setInputStream(InputStream inputStream)
    {
        this.in = inputStream;
    }
    
}
