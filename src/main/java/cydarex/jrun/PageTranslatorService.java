/*
 * Turns a page into the source of an HttpServlet, compiles it with the JDK compiler and leaves the
 * class in WEB-INF/jsp under a name built from the page's path. init must run first, since it sets
 * the output directory and adds WEB-INF/classes to the compiler's classpath. translatePage then
 * reuses a class that is newer than its page. Otherwise it reads the page, has translate build the
 * source, writes that source out and compiles it, and compile errors come back as a logged
 * ServletException.
 */
package cydarex.jrun;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

/**
 * Translates a page into a servlet and compiles it into the web app's
 * WEB-INF/jsp, where the servlet loader finds classes named jrun__...: the
 * page's text is written out as it stands, <code>&lt;% code %&gt;</code>
 * runs, <code>&lt;%= expression %&gt;</code> prints its value, and
 * <code>&lt;%@ page import="..." contentType="..." %&gt;</code> sets the
 * imports and the content type.
 */
public class PageTranslatorService extends ServletService implements PageTranslator
{
  private JavaCompiler compiler = new SystemJavaCompiler();
  private File outputDir;

  public void init() throws Exception
  {
    outputDir = new File(getServletContext().getRealPath("/WEB-INF/jsp"));
    outputDir.mkdirs();
    String classes = getServletContext().getRealPath("/WEB-INF/classes");
    // Appending keeps whatever classpath the compiler already had, and WEB-INF/classes lets code
    // in pages use the web app's own classes.
    compiler.setClasspath(compiler.getClasspath() + File.pathSeparator + classes);
    registerService(this);
  }

  public String getServletInfo()
  {
    return "Page translator";
  }

  /**
   * "jrun__" and the page's path with each character that cannot stand in
   * a Java name made '_': "/hello.jsp" gives "jrun___hello_jsp".
   */
  public String getServletName(String realPath)
  {
    StringBuffer name = new StringBuffer("jrun__");
    for (int i = 0; i < realPath.length(); i++) {
      char c = realPath.charAt(i);
      // Distinct paths can give one name: "/a-b.jsp" and "/a.b.jsp" both give "jrun___a_b_jsp", so
      // they share one source file and one class file.
      name.append(Character.isJavaIdentifierPart(c) ? c : '_');
    }
    return name.toString();
  }

  public void translatePage(String realPath, boolean forceCompile) throws ServletException
  {
    String name = getServletName(realPath);
    File source = new File(outputDir, name + ".java");
    File page = new File(getServletContext().getRealPath(realPath));
    // lastModified is 0 for a missing file, so a page with no class yet always compiles; a class
    // stamped later than its page is reused unless forceCompile is set.
    if (!forceCompile && new File(outputDir, name + ".class").lastModified() > page.lastModified())
      return;
    try {
      InputStream in = getServletContext().getResourceAsStream(realPath);
      if (in == null) throw new ServletException("no page " + realPath);
      String text;
      try {
        // ISO-8859-1 maps each byte to the char of the same value, so any byte sequence reads
        // without error.
        text = new String(in.readAllBytes(), "ISO-8859-1");
      } finally {
        in.close();
      }
      FileWriter out = new FileWriter(source);
      try {
        out.write(translate(name, text));
      } finally {
        out.close();
      }
      compiler.compile(source.getPath(), name);
    } catch (CompilationFailedException e) {
      getLogger().logError(realPath + ": " + e.getMessage());
      throw new ServletException(realPath + ": " + e.getMessage());
    } catch (IOException e) {
      throw new ServletException(e.getMessage());
    }
  }

  /**
   * The source of the servlet class <var>name</var> for the page <var>text</var>.
   */
  static String translate(String name, String text)
  {
    StringBuffer imports = new StringBuffer();
    StringBuffer body = new StringBuffer();
    String contentType = "text/html";
    int pos = 0;
    // The loop alternates literal text and tags: "Hi <%= x %>!" gives out.print("Hi "), then
    // out.print(x) from the trimmed expression, then out.print("!").
    while (pos < text.length()) {
      int start = text.indexOf("<%", pos);
      if (start == -1) start = text.length();
      if (start > pos) body.append("    out.print(\"").append(quote(text.substring(pos, start))).append("\");\n");
      if (start == text.length()) break;
      int end = text.indexOf("%>", start);
      // A tag with no closing "%>" runs to the end of the text; pos then lands past the end and
      // the loop stops.
      if (end == -1) end = text.length();
      String tag = text.substring(start + 2, end);
      if (tag.startsWith("=")) {
        body.append("    out.print(").append(tag.substring(1).trim()).append(");\n");
      } else if (tag.startsWith("@")) {
        String imp = attribute(tag, "import");
        if (imp != null) {
          String[] names = imp.split(",");
          for (int i = 0; i < names.length; i++) imports.append("import ").append(names[i].trim()).append(";\n");
        }
        // A later directive with a contentType replaces an earlier one, while the imports of every
        // directive accumulate, split on commas and trimmed.
        if (attribute(tag, "contentType") != null) contentType = attribute(tag, "contentType");
      } else {
        body.append(tag).append("\n");
      }
      pos = end + 2;
    }
    return "import java.io.*;\nimport javax.servlet.*;\nimport javax.servlet.http.*;\n" + imports
      + "\npublic class " + name + " extends HttpServlet {\n"
      + "  public void service(HttpServletRequest request, HttpServletResponse response)\n"
      + "    throws ServletException, IOException {\n"
      + "    response.setContentType(\"" + quote(contentType) + "\");\n"
      + "    PrintWriter out = response.getWriter();\n"
      + body + "  }\n}\n";
  }

  private static String attribute(String tag, String name)
  {
    int i = tag.indexOf(name + "=\"");
    if (i == -1) return null;
    int start = i + name.length() + 2;
    // The value runs from just after name=" to the next double quote; if none follows, indexOf
    // gives -1 and substring throws StringIndexOutOfBoundsException.
    return tag.substring(start, tag.indexOf('"', start));
  }

  /**
   * The text as the inside of a Java string literal.
   */
  private static String quote(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Quotes and backslashes get a backslash before them, and newline and carriage return become
      // their escapes. Other characters outside printable ASCII, such as é (233), become a
      // backslash-u escape with four hex digits, here 00e9.
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c < ' ' || c > '~') sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.toString();
  }
}
