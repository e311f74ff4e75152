/*
 * Each test builds its own server from the secure resources folder, optionally swaps the
 * login-config of its web.xml, compiles Who, and configures a custom authentication with two users
 * and two roles. Basic and form login are driven with the session cookie, and requests are retried
 * while the session has not yet recorded the challenge or the login. The last test runs the server
 * as a separate process under the advanced security manager. It checks that each servlet may write
 * only where its own settings allow.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/** Login to protected resources, and the servlet security manager. */
public class SecurityTest {
    TestServer server;

    TestServer secure(String loginConfig) throws Exception {
        server = new TestServer();
        TestServer.copy(new File("src/test/resources/secure").toPath(), server.app().toPath());
        if (loginConfig != null) {
            File webXml = new File(server.app(), "WEB-INF/web.xml");
            // The pattern has no (?s) flag, so it replaces a login-config only when that element
            // sits on one line.
            Files.write(webXml.toPath(), new String(Files.readAllBytes(webXml.toPath()))
                    .replaceAll("<login-config>.*</login-config>", loginConfig).getBytes());
        }
        TestServer.compile(new File(server.app(), "WEB-INF/classes"), new File(server.app(), "Who.java"));
        // One user holds both roles, and the other holds only employee.
        server.append("webapp.services=scheduler,session,auth\nwebapp.ResourceAuthenticator=auth\n"
                + "auth.class=cydarex.jrun.servlet.ResourceAuthenticator\nauth.service=custom\n"
                + "auth.custom.class=cydarex.jrun.security.CustomAuthentication\n"
                + "auth.custom.users.mickey=mouse\nauth.custom.users.donald=duck\n"
                + "auth.custom.roles.manager=mickey\nauth.custom.roles.employee=mickey,donald\n");
        return server;
    }

    @After
    public void stop() throws Exception {
        // Null when secure was never called, or when the process test has taken over the server's
        // shutdown.
        if (server != null) server.stop();
    }

    /** Asks for the page as a browser does: without credentials, then with them and the session's cookie. */
    String basic(String path, String user, String password) throws Exception {
        String challenge = server.get(path);
        // Takes the jrunsessionid=value pair from the challenge's Set-Cookie header, so the login
        // lands in the same session.
        String cookie = challenge.replaceAll("(?s).*Set-Cookie: (jrunsessionid=[^;\r\n]*).*", "$1");
        // Basic credentials are user:password, Base64-encoded.
        String headers = "Cookie: " + cookie + "\r\nAuthorization: Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()) + "\r\n";
        // The challenge can reach the client a moment before the session records it: ask again while it answers so.
        String answer = server.request("GET", path, headers, null);
        // Retries up to 10 times, 100 ms apart; a wrong login keeps answering 401, so the loop
        // then returns that 401.
        for (int i = 0; i < 10 && answer.startsWith("HTTP/1.0 401"); i++) {
            Thread.sleep(100);
            answer = server.request("GET", path, headers, null);
        }
        return answer;
    }

    @Test
    public void basicLoginAsksForTheRealmAndLetsAUserIn() throws Exception {
        secure(null).start();
        String none = server.get("/private/who");
        // The header is compared in lower case, so its capitalisation does not matter.
        assertTrue(none, none.startsWith("HTTP/1.0 401") && none.toLowerCase().contains("www-authenticate: basic realm=\"staff\""));
        // A known user with the wrong password is refused.
        assertTrue(basic("/private/who", "mickey", "cheese").startsWith("HTTP/1.0 401"));
        // only the users of the settings
        assertTrue(basic("/private/who", "pluto", "dog").startsWith("HTTP/1.0 401"));
        String in = basic("/private/who", "donald", "duck");
        // Who reports the user name and whether the user holds each role.
        assertEquals("user=donald manager=false employee=true", body(in));
    }

    @Test
    public void aRoleConstraintRefusesAUserWithoutTheRole() throws Exception {
        secure(null).start();
        String refused = basic("/boss/who", "donald", "duck");
        // The 40 prefix accepts either 401 or 403 for a user without the required role.
        assertTrue(refused, refused.startsWith("HTTP/1.0 40"));
        assertEquals("user=mickey manager=true employee=true", body(basic("/boss/who", "mickey", "mouse")));
    }

    @Test
    public void formLoginLeadsToThePageOrTheErrorPage() throws Exception {
        secure("<login-config><auth-method>FORM</auth-method><form-login-config>"
                + "<form-login-page>/login.html</form-login-page><form-error-page>/error.html</form-error-page>"
                + "</form-login-config></login-config>");
        Files.write(new File(server.app(), "login.html").toPath(), "login page".getBytes());
        Files.write(new File(server.app(), "error.html").toPath(), "error page".getBytes());
        server.start();
        String first = server.get("/private/who");
        assertEquals("login page", body(first));
        // The cookie from the first response ties the later form posts to the session that stored
        // the requested page.
        String cookie = "Cookie: " + first.replaceAll("(?s).*Set-Cookie: (jrunsessionid=[^;\r\n]*).*", "$1") + "\r\n";
        String form = "Content-Type: application/x-www-form-urlencoded\r\n";
        // The login page, too, can reach the client before the session records it: post again while it answers so.
        String bad = server.request("POST", "/private/j_security_check", cookie + form, "j_username=donald&j_password=x");
        for (int i = 0; i < 10 && body(bad).equals("login page"); i++) {
            Thread.sleep(100);
            bad = server.request("POST", "/private/j_security_check", cookie + form, "j_username=donald&j_password=x");
        }
        // Wrong credentials must lead to the form-error-page, not back to the login page.
        assertEquals("error page", body(bad));
        server.get("/private/who");
        String good = server.request("POST", "/private/j_security_check", cookie + form, "j_username=donald&j_password=duck");
        // The redirect can reach the client a moment before the login is recorded in the session.
        String page = body(good);
        // Polls up to 20 times, 100 ms apart, asking for the protected page with the same cookie
        // until Who answers.
        for (int i = 0; i < 20 && !page.contains("user="); i++) {
            Thread.sleep(100);
            page = body(server.request("GET", "/private/who", cookie, null));
        }
        assertEquals("user=donald manager=false employee=true", page);
    }

    @Test
    public void withoutItsAuthenticationServiceAFormLoginLeadsToTheErrorPage() throws Exception {
        secure("<login-config><auth-method>FORM</auth-method><form-login-config>"
                + "<form-login-page>/login.html</form-login-page><form-error-page>/error.html</form-error-page>"
                + "</form-login-config></login-config>");
        // Names a class that does not exist for the custom authentication.
        server.append("auth.custom.class=no.Such\n");
        Files.write(new File(server.app(), "login.html").toPath(), "login page".getBytes());
        Files.write(new File(server.app(), "error.html").toPath(), "error page".getBytes());
        server.start();
        String first = server.get("/private/who");
        String cookie = "Cookie: " + first.replaceAll("(?s).*Set-Cookie: (jrunsessionid=[^;\r\n]*).*", "$1") + "\r\n";
        String form = cookie + "Content-Type: application/x-www-form-urlencoded\r\n";
        String answer = server.request("POST", "/private/j_security_check", form, "j_username=donald&j_password=duck");
        for (int i = 0; i < 10 && body(answer).equals("login page"); i++) {
            Thread.sleep(100);
            answer = server.request("POST", "/private/j_security_check", form, "j_username=donald&j_password=duck");
        }
        // Even correct credentials must give the error page when the authentication class cannot
        // be loaded.
        assertEquals("error page", body(answer));
    }

    @Test
    public void theSecurityManagerLimitsEachServletByItsSettings() throws Exception {
        secure(null);
        File allowedDir = new File(server.root, "allowed"), otherDir = new File(server.root, "other");
        allowedDir.mkdirs();
        otherDir.mkdirs();
        // Servlets without their own settings may write only to otherDir, and the servlet named
        // allowed only to allowedDir.
        server.append("security.default.writefiles=" + otherDir + "\nsecurity.allowed.writefiles=" + allowedDir + "\n");
        // Runs java with the security manager set by system property and with this JVM's class
        // path. The server's output goes to out.log in its root.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.security.manager=cydarex.jrun.security.AdvancedSecurityManager",
                "-cp", System.getProperty("java.class.path"), "unnamed.JRun", "servers/default",
                "license.class=cydarex.jrun.TestLicense").directory(server.root).redirectErrorStream(true)
                .redirectOutput(new File(server.root, "out.log")).start();
        try {
            String index = "";
            // Polls up to 100 times, 200 ms apart, until the process serves /allowed with a 200.
            for (int i = 0; i < 100 && !index.startsWith("HTTP/1.0 200"); i++) {
                Thread.sleep(200);
                try {
                    index = server.get("/allowed?file=" + new File(allowedDir, "a.txt"));
                } catch (java.io.IOException e) {
                    // not listening yet
                }
            }
            assertEquals("wrote", body(index));
            // The /denied servlet falls under the default settings, so it is refused in allowedDir
            // but may write in otherDir.
            assertEquals("denied", body(server.get("/denied?file=" + new File(allowedDir, "d.txt"))));
            assertEquals("wrote", body(server.get("/denied?file=" + new File(otherDir, "d.txt"))));
            assertTrue(server.get("/").startsWith("HTTP/1.0 200"));
        } finally {
            p.destroyForcibly();
            // Clearing the field keeps @After from stopping a server that this JVM never started.
            server = null;
        }
    }
}
