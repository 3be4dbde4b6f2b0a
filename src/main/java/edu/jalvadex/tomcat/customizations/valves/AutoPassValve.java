/*
 * A Tomcat pipeline valve that gives requests with no credentials an automatic principal, then
 * passes every request to the next valve. A principal is assigned only when the forceLogin
 * parameter is absent, the session holds no principal and the Authorization header is missing or
 * empty. A remote address matching a configured entry selects the IP account; any other address
 * gets the anonymous account. The resulting GenericPrincipal carries the configured roles and is
 * stored in the session, so later requests in that session reuse it.
 */
package edu.jalvadex.tomcat.customizations.valves;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ValveBase;

public class AutoPassValve extends ValveBase {

    /**
     * Stays empty until setTrustedIpAddresses runs, so by default no address is trusted.
     */
    private List<String> trustedIpAddresses = new ArrayList<String>();
    private List<String> roles = new ArrayList<String>();
    private String ipUsername;
    private String ipPassword;
    private String anonUsername;
    private String anonPassword;
    
    private static final Logger logger = Logger.getLogger(AutoPassValve.class.getName());

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        Session session = request.getSessionInternal();
        
        // Assign an automatic principal only when no login is forced, none is stored and no credentials were sent
        boolean assignPrincipal = request.getParameter("forceLogin") == null 
                && session.getPrincipal() == null
                && ( 
                        request.getHeader("Authorization") == null 
                        || request.getHeader("Authorization").isEmpty() 
                );
        
        if( assignPrincipal ) {

            String remoteAddr = request.getRemoteAddr();

            boolean isTrustedIp = trustedIpAddresses.stream().anyMatch(ip -> ip.trim().equals(remoteAddr)); 
            
            String user = anonUsername;
            String password = anonPassword;
            
            if(isTrustedIp) {
                logger.log(Level.INFO, "Remote IP is trusted");
                user = ipUsername;
                password = ipPassword;
            } else {
                logger.log(Level.INFO, "Falling back to anonymous user: " + user);
            }
            
            if( session.getPrincipal() == null ) {
                Principal principal = new GenericPrincipal(user, password, roles);
                session.setPrincipal(principal);
            }
            
            // Setting the principal on the request lets later valves and servlets see it as the
            // authenticated user.
            request.setUserPrincipal(session.getPrincipal());
            
        }
        getNext().invoke(request, response);
    }

    public void setTrustedIpAddresses(String trustedIpAddresses) {
        this.trustedIpAddresses = Arrays.asList(trustedIpAddresses.split(","));
    }

    public void setRoles(String roles) {
        // Splitting absorbs spaces around commas, so "admin , user" gives the roles admin and
        // user.
        this.roles = Arrays.asList(roles.split("\\s*,\\s*"));
    }
    
    public void setIpUsername( String ipUsername ) {
        this.ipUsername = ipUsername;
    }
    
    public void setIpPassword( String ipPassword ) {
        this.ipPassword = ipPassword;
    }
    
    public void setAnonUsername( String anonUsername ) {
        this.anonUsername = anonUsername;
    }
    
    public void setAnonPassword( String anonPassword ) {
        this.anonPassword = anonPassword;
    }
}
