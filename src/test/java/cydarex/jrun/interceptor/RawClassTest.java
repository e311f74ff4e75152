/*
 * Checks that RawClass reads class files and writes them back unchanged, byte for byte. It does
 * this for each class in the servlet API jar, for a class just compiled with a lambda and a string
 * concatenation, and for HttpServlet with its method code decoded into instructions. In that last
 * test, the instruction lengths must add up to each method's code length.
 */
package cydarex.jrun.interceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class RawClassTest {

    /** Every class of the servlet API 2.2 jar is read, and written back to the same bytes. */
    @Test
    public void readsAndWritesBackEveryClassOfTheServletApi() throws Exception {
        // Finds the jar on the class path through the code source of the Servlet class.
        File jar = new File(javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        int count = 0;
        try (ZipFile zip = new ZipFile(jar)) {
            for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                RawClass raw = new RawClass();
                raw.read(entry.getName(), bytes);
                // The entry name is the failure message, so a mismatch names its class.
                assertArrayEquals(entry.getName(), bytes, raw.toByteArray());
                // Class names come back in the class file's internal form, with slashes.
                if (entry.getName().equals("javax/servlet/GenericServlet.class")) {
                    assertEquals("javax/servlet/GenericServlet", raw.getThisClassName());
                    assertEquals("java/lang/Object", raw.getSuperClassName());
                }
                count++;
            }
        }
        // Guards against a jar that yielded few or no classes, which would pass the loop
        // trivially.
        assertTrue(count > 20);
    }

    /** A class of this Java, with a lambda and a string concatenation, is read and written back to the same bytes. */
    @Test
    public void readsAClassWithTheNewerConstants() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("raw").toFile(), source = new File(dir, "Newer.java");
        java.nio.file.Files.write(source.toPath(),
                "public class Newer { Runnable r = () -> { }; String f(int x) { return \"a\" + x; } }".getBytes());
        cydarex.jrun.TestServer.compile(dir, source);
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(dir, "Newer.class").toPath());
        RawClass raw = new RawClass();
        raw.read("Newer", bytes);
        assertArrayEquals(bytes, raw.toByteArray());
    }

    /** The parsed code of each method holds instructions whose lengths add up to the code. */
    @Test
    public void decodesEveryInstructionOfAMethod() throws Exception {
        byte[] bytes = javax.servlet.http.HttpServlet.class
                .getResourceAsStream("HttpServlet.class").readAllBytes();
        RawClass raw = new RawClass();
        raw.read("HttpServlet", bytes);
        int methods = 0;
        for (int i = 0; i < raw.getMethods().size(); i++) {
            // Abstract and native methods have no Code attribute and are skipped.
            ClassMethodAttribute code = ((ClassMethod) raw.getMethods().elementAt(i)).getCodeAttribute();
            if (code == null) continue;
            ClassMethodCode c = (ClassMethodCode) code.getAttribute();
            java.util.Vector instructions = c.getInstructions();
            Instruction last = (Instruction) instructions.lastElement();
            // The last instruction's offset plus its length must equal the code's byte count, so
            // decoding used the code exactly.
            assertEquals(c.code_count, last.getInstruction().getOffset() + last.getInstruction().getLength());
            methods++;
        }
        assertTrue(methods > 5);
        // Decoding the instructions must leave the written bytes unchanged.
        assertArrayEquals(bytes, raw.toByteArray());
    }
}
