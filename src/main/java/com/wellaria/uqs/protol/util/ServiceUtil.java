/*
 * Makes one dynamic Axis SOAP call with a new Service and Call per invocation. The endpoint comes
 * from url and the operation from method, and args are passed in parameter order.
 */
package com.wellaria.uqs.protol.util;

import java.net.URL;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class ServiceUtil {

    /**
     * Calls the operation method of the SOAP service at url (rpc/encoded) and returns its answer.
     */
    public static Object servicesResponse(String url, String method, Object[] args) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(url));
        call.setOperationName(method);
        return call.invoke(args);
    }
}
