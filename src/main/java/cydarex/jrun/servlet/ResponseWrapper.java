/*
 * Adapts a standard HttpServletResponse to the ServletConnection type by passing each method
 * declared here unchanged to the wrapped response, which getResponse exposes. The constructor is
 * protected, so instances come from subclasses or code in this package. No method adds buffering,
 * encoding or state of its own, so results and exceptions are those of the wrapped response.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class ResponseWrapper extends ServletConnection {
	/**
	 * Must be non-null: every method dereferences it without a check.
	 */
	private HttpServletResponse res;

	protected ResponseWrapper(HttpServletResponse r) {
		res = r;
	}

    public void addCookie(javax.servlet.http.Cookie cookie) {
		res.addCookie(cookie);
	}

    public void addHeader(java.lang.String name, java.lang.String value) {
		res.addHeader(name,value);
	}

    public boolean containsHeader(java.lang.String name) {
		return res.containsHeader(name);
	}

    public java.lang.String encodeRedirectURL(java.lang.String url) {
		return res.encodeRedirectURL(url);
	}

    public java.lang.String encodeURL(java.lang.String url) {
		return res.encodeURL(url);
	}

    public void flushBuffer() throws IOException {
		res.flushBuffer();
	}

    public int getBufferSize() {
		return res.getBufferSize();
	}

    public java.lang.String getCharacterEncoding() {
		return res.getCharacterEncoding();
	}

    public java.util.Locale getLocale() {
		return res.getLocale();
	}

    public javax.servlet.ServletOutputStream getOutputStream() throws IOException {
		return res.getOutputStream();
	}

	public HttpServletResponse getResponse() {
		return res;
	}

    public PrintWriter getWriter() throws IOException {
		return res.getWriter();
	}

    public boolean isCommitted() {
		return res.isCommitted();
	}

    public void reset() {
		res.reset();
	}

    public void sendError(int status, java.lang.String message) throws IOException {
		res.sendError(status,message);
	}

    public void sendRedirect(java.lang.String location) throws IOException {
		res.sendRedirect(location);
	}

    public void setBufferSize(int size) {
		res.setBufferSize(size);
	}

    public void setContentLength(int length) {
		res.setContentLength(length);
	}

    public void setContentType(java.lang.String type) {
		res.setContentType(type);
	}

    public void setHeader(java.lang.String name, java.lang.String value) {
		res.setHeader(name,value);
	}

    public void setLocale(java.util.Locale locale) {
		res.setLocale(locale);
	}

    /**
     * The deprecated two-argument setStatus of the Servlet API, passed straight through.
     */
    public void setStatus(int status, java.lang.String message) {
		res.setStatus(status,message);
	}
    
}
