/*
 * Runs an embedded Tomcat on a free port, with an AutoPassValve on the host pipeline and a
 * NonLoginAuthenticator on the root context, then checks over HTTP which user and role a request
 * ends up with. The servlet prints the remote user and whether it holds the viewer role, so each
 * test compares one line of text. The server is shared by all tests and stopped once at the end.
 */
package edu.jalvadex.tomcat.customizations.valves;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.NonLoginAuthenticator;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AutoPassValveTest {

    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the OS pick a free port; get reads the bound port back through getLocalPort.
        tomcat.setPort(0);
        AutoPassValve valve = new AutoPassValve();
        valve.setTrustedIpAddresses("192.0.2.1, 127.0.0.1");
        valve.setRoles("editor, viewer");
        valve.setIpUsername("ipUser");
        valve.setAnonUsername("anonUser");
        // Host valves run before the context pipeline, so this valve sees the request before the
        // authenticator does.
        tomcat.getHost().getPipeline().addValve(valve);
        Context context = tomcat.addContext("", null);
        // What Tomcat gives every webapp without a login-config
        context.getPipeline().addValve(new NonLoginAuthenticator());
        Tomcat.addServlet(context, "user", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // With no principal, getRemoteUser is null and prints as "null false".
                resp.getWriter().print(req.getRemoteUser() + " " + req.isUserInRole("viewer"));
            }
        });
        context.addServletMappingDecoded("/", "user");
        // Creates the default connector before start, so the server has a port to listen on.
        tomcat.getConnector();
        tomcat.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpURLConnection get(String host, String query, String header, String value) throws IOException {
        URL url = new URL("http://" + host + ":" + tomcat.getConnector().getLocalPort() + "/" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if( header != null ) {
            connection.setRequestProperty(header, value);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The servlet writes a single line with no newline, so nextLine returns the whole
            // body.
            return scanner.nextLine();
        }
    }

    @Test
    public void trustedAddressGetsIpUser() throws IOException {
        assertEquals("ipUser true", body(get("127.0.0.1", "", null, null)));
    }

    @Test
    public void otherAddressGetsAnonymousUser() throws IOException {
        assertEquals("anonUser true", body(get("[::1]", "", null, null)));
    }

    @Test
    public void forceLoginOrCredentialsLeaveLoginToTomcat() throws IOException {
        assertEquals("null false", body(get("127.0.0.1", "?forceLogin=1", null, null)));
        assertEquals("null false", body(get("127.0.0.1", "", "Authorization", "Bearer token")));
    }

    @Test
    public void sessionKeepsPrincipal() throws IOException {
        HttpURLConnection first = get("127.0.0.1", "", null, null);
        assertEquals("ipUser true", body(first));
        // Keeps only the name=value part of Set-Cookie, which is what a Cookie header carries.
        String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
        // forceLogin alone yields "null false", so getting ipUser here means the principal came
        // from the session.
        assertEquals("ipUser true", body(get("127.0.0.1", "?forceLogin=1", "Cookie", cookie)));
    }
}
