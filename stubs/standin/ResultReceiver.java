/*
 * Result receiver stand-in, not production code: plays the requester's SOAP service to which the
 * Tianjin service pushes imported results (the settings serviceUrl and serviceMeathod). It takes
 * the rpc/encoded call, prints the RequestID and the XML packages it got, keeps them, and answers
 * with their count.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.ResultReceiver -Dexec.classpathScope=test [-Dexec.args=PORT]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ResultReceiver {

    /** RequestID to the packages received for it. */
    public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<String, List<String>>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/services/ResultReceiver", exchange -> {
            String answer;
            int status = 200;
            try {
                Document envelope = new SAXBuilder().build(exchange.getRequestBody());
                Element body = envelope.getRootElement().getChildren().get(envelope.getRootElement().getChildren().size() - 1);
                Element call = body.getChildren().get(0);
                List<Element> args = call.getChildren();
                String requestID = resolve(body, args.get(0)).getText();
                List<String> packages = new ArrayList<String>();
                for (Element item : resolve(body, args.get(1)).getChildren()) {
                    packages.add(resolve(body, item).getText());
                }
                RECEIVED.put(requestID, packages);
                System.out.println("ResultReceiver: " + call.getName() + " " + requestID + ", " + packages.size() + " packages");
                for (String xml : packages) {
                    System.out.println(xml);
                }
                answer = envelope(call.getName() + "Response", "<" + call.getName()
                        + "Return xsi:type=\"xsd:string\">received " + packages.size() + "</" + call.getName() + "Return>");
            } catch (Exception e) {
                status = 500;
                answer = envelope("soapenv:Fault", "<faultcode>soapenv:Client</faultcode><faultstring>" + e + "</faultstring>");
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The element that an href (multiRef) points at, or the element itself. */
    private static Element resolve(Element body, Element element) {
        String href = element.getAttributeValue("href");
        for (Element candidate : body.getChildren()) {
            if (href != null && href.equals("#" + candidate.getAttributeValue("id"))) {
                return candidate;
            }
        }
        return element;
    }

    private static String envelope(String element, String content) {
        String name = element.contains(":") ? element : "ns1:" + element;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
                + "<" + name + " xmlns:ns1=\"urn:ResultReceiver\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + content + "</" + name + "></soapenv:Body></soapenv:Envelope>";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        start(port);
        System.out.println("ResultReceiver listening on http://localhost:" + port + "/services/ResultReceiver");
    }
}
