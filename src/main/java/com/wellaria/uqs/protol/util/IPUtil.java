/*
 * Finds an address for the caller. It uses the remote address of the HTTP request behind the
 * current Axis call, or this host's address when no such request is available.
 */
package com.wellaria.uqs.protol.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

public class IPUtil {

    /**
     * The calling client's address for the current Axis request; this host's address otherwise.
     */
    public static String getIp() {
        // getCurrentContext is null when no Axis request is being handled.
        MessageContext context = MessageContext.getCurrentContext();
        if (context != null) {
            HttpServletRequest request = (HttpServletRequest) context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
            if (request != null) {
                return request.getRemoteAddr();
            }
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // When the host name cannot be resolved, the loopback address is used, so a value is
            // always returned.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
