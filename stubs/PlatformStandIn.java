/*
 * Stand-in of the sending platform and the SMS gateway. The real ones are servers that command the
 * carriers' networks and are not rebuilt here; this one answers on this machine, prints one line per
 * request with what it received, and keeps those lines in RECEIVED.
 *   /send               SOAP PushService: sendMessage answers return 1
 *   /sendMmsPc          form taskid, otype (utf-8): 1 when taskid is given, else -1
 *   /sendNoIDInterface  form spId, content, mobiles (gbk): result=1000 when all are given
 *   /send_sms_url       form SpCode, LoginName, Password, MessageContent, UserNumber (utf-8): result=0
 *   /bs_url             billing service, JSON: always unpaid, {"returnCode":"-6"}
 * Start: java stubs/PlatformStandIn.java [port], port 18080 by default, as system.properties names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Every handler adds one line to RECEIVED and prints it before answering: /send records the text
 * of each element named obj in any namespace, the three form paths record their decoded fields
 * through form, and /bs_url records its raw body. Form bodies are read as ISO-8859-1 and then
 * URL-decoded in the charset named in the Content-Type, or the path's default when none is named.
 * A test reads RECEIVED on its own thread while the server's thread adds to it, so the list is
 * synchronized.
 */
public class PlatformStandIn {

    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    private static final String SOAP_NAMESPACE = "http://soap.send.talrolor.com.cn";

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/send", exchange -> {
            try {
                Document doc = parse(exchange.getRequestBody().readAllBytes());
                NodeList objs = doc.getElementsByTagNameNS("*", "obj");
                List<String> values = new ArrayList<String>();
                for (int i = 0; i < objs.getLength(); i++) {
                    values.add(objs.item(i).getTextContent());
                }
                record("send sendMessage " + values);
                String envelope = doc.getDocumentElement().getNamespaceURI();
                answer(exchange, "<soapenv:Envelope xmlns:soapenv=\"" + envelope + "\"><soapenv:Body>"
                        + "<ns:sendMessageResponse xmlns:ns=\"" + SOAP_NAMESPACE + "\"><ns:return>1</ns:return>"
                        + "</ns:sendMessageResponse></soapenv:Body></soapenv:Envelope>", contentType(exchange));
            } catch (Exception e) {
                record("send unreadable: " + e);
                answer(exchange, 500, "", "text/plain");
            }
        });
        server.createContext("/sendMmsPc", exchange -> {
            Map<String, String> form = form(exchange, StandardCharsets.UTF_8);
            answer(exchange, given(form, "taskid") ? "1" : "-1", "text/plain");
        });
        server.createContext("/sendNoIDInterface", exchange -> {
            Map<String, String> form = form(exchange, Charset.forName("gbk"));
            answer(exchange, given(form, "spId", "content", "mobiles") ? "result=1000" : "result=-1", "text/plain");
        });
        server.createContext("/send_sms_url", exchange -> {
            Map<String, String> form = form(exchange, StandardCharsets.UTF_8);
            answer(exchange, given(form, "SpCode", "LoginName", "Password", "MessageContent", "UserNumber")
                    ? "result=0" : "result=-1", "text/plain");
        });
        server.createContext("/bs_url", exchange -> {
            record("bs_url " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "{\"returnCode\":\"-6\"}", "application/json");
        });
        server.start();
        System.out.println("PlatformStandIn listens on 127.0.0.1:" + port);
        return server;
    }

    private static void record(String line) {
        RECEIVED.add(line);
        System.out.println("PlatformStandIn received: " + line);
    }

    /**
     * The form, decoded in the request's charset, or in the path's own when the request names none.
     */
    private static Map<String, String> form(HttpExchange exchange, Charset charset) throws IOException {
        String type = contentType(exchange);
        if (type.contains("charset=")) {
            charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).split(";")[0].trim());
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new TreeMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
        record(exchange.getRequestURI().getPath().substring(1) + " " + form);
        return form;
    }

    private static boolean given(Map<String, String> form, String... names) {
        for (String name : names) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String contentType(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static void answer(HttpExchange exchange, String body, String type) throws IOException {
        answer(exchange, 200, body, type);
    }

    private static void answer(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
