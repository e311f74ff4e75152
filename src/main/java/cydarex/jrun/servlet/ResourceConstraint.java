/*
 * Holds one security constraint as built by ResourceAuthenticator.createResourceConstraint: a
 * name, a description, and comma-split URL patterns, HTTP methods and role names, any of which is
 * null when its property was absent; toString joins the arrays back with commas.
 */
package cydarex.jrun.servlet;

class ResourceConstraint {

	public String name;
	public String desc;
	public String[] patterns;
	public String[] methods;
	public String[] roles;

	/**
	 * Null arrays yield null; the ten characters per item only size the buffer.
	 */
	protected String arrayToString(String[] str) {
		if (str!=null) {
			StringBuffer buff=new StringBuffer(str.length*10);
			for (int i=0; i<str.length; i++) {
				if (i>0) buff.append(',');
				buff.append(str[i]);
			}
			return buff.toString();
		} 
		else return(String) null;
	}

	public String toString() {
		StringBuffer result=new StringBuffer("ResourceConstraint ");
		result.append(name).append(" [desc=").append(desc)
			.append("] [patterns=").append(arrayToString(patterns))
			.append("] [methods=").append(arrayToString(methods))
			.append("] [roles=").append(arrayToString(roles))
			.append("]");
		return(result.toString());
	}
}
