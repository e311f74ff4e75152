package cydarex.jrun.security;

import java.util.Base64;

/**
 * Helpers for the authentication plug-ins.
 */
public class PropertyFileAuthentication
{
	/**
	 * Decodes the Base64 text of a BASIC authorization header, as ISO-8859-1.
	 * Text that is not Base64 gives an empty string.
	 */
	public static String decodeBase64(String encoded)
	{
		try {
			return new String(Base64.getDecoder().decode(encoded.trim()), "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}
}
