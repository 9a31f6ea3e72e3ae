// Stand-in for the app's server, which can't be had here: it answers /calls from the calls it holds.
// Start: java stubs/CallServer.java <port> [callId=Name:mode ...]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class CallServer {
  public final Map<String, String> calls = new ConcurrentHashMap<>();
  public final List<String> log = new CopyOnWriteArrayList<>();
  public final HttpServer http;

  public CallServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/calls", this::handle); http.start();
  }

  public void ring(String call) { String[] p = call.split("[=:]", 3); calls.put(p[0], "{\"name\":\"" + p[1] + "\",\"mode\":\"" + p[2] + "\"}"); }

  // Flat JSON of strings, or callId in the query.
  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> in = new HashMap<>();
    Matcher field = Pattern.compile("\"?(\\w+)\"?[:=]\"?([^\"&]*)").matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + exchange.getRequestURI().getQuery());
    while (field.find()) in.put(field.group(1), field.group(2));
    String action = in.getOrDefault("action", ""), id = in.getOrDefault("callId", ""), reply = "{}";
    int status = 200;
    if (action.isEmpty()) { String call = calls.get(id); if (call != null) reply = "{\"call\":" + call + "}"; }
    else if (action.equals("token")) log.add("token:" + in.get("token"));
    else if (calls.remove(id) == null) status = 404;
    else log.add(action + ":" + id);
    byte[] bytes = reply.getBytes("UTF-8");
    exchange.sendResponseHeaders(status, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
  }

  public static void main(String[] args) throws IOException {
    CallServer server = new CallServer(Integer.parseInt(args[0]));
    for (int i = 1; i < args.length; i++) server.ring(args[i]);
  }
}
