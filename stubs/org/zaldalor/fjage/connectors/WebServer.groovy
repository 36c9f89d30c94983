// Stand-in for the agent framework (org.zaldalor.fjage.connectors): a web server on the JDK's
// HTTP server, a TCP line shell connector, and a plain web socket connector.
package org.zaldalor.fjage.connectors

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class WebServer {
  static final String NOCACHE = 'nocache'
  private static final Map<Integer, WebServer> instances = [:]
  private final HttpServer server

  private WebServer(int port, String ip) {
    server = HttpServer.create(new InetSocketAddress(ip, port), 0)
    server.start()
  }

  static synchronized WebServer getInstance(int port, String ip = '0.0.0.0') {
    if (!instances[port]) instances[port] = new WebServer(port, ip)
    return instances[port]
  }

  static synchronized void stopAll() {
    instances.values()*.server*.stop(0)
    instances.clear()
  }

  int getPort() { server.address.port }

  /** Serves a folder, or a resource path on the class path, under a context path. */
  void add(String path, Object root, Object... options) {
    boolean nocache = NOCACHE in options
    server.createContext(path) { HttpExchange x ->
      String rel = x.requestURI.path.substring(path.length()).replaceAll('^/+', '')
      if (rel.isEmpty()) rel = 'index.html'
      byte[] body = null
      if (!rel.contains('..')) {
        if (root instanceof File) {
          def f = new File(root, rel)
          if (f.isFile()) body = f.bytes
        } else body = getClass().getResourceAsStream(root.toString() + '/' + rel)?.bytes
      }
      if (nocache) x.responseHeaders.add('Cache-Control', 'no-cache')
      if (body == null) {
        x.sendResponseHeaders(404, -1)
      } else {
        x.sendResponseHeaders(200, body.length)
        x.responseBody.write(body)
      }
      x.close()
    }
  }
}

/** Each client of the TCP port gets a shell session of its own. */
class TcpHubConnector {
  final int port
  private final ServerSocket socket

  TcpHubConnector(int port, boolean telnet = false) {
    socket = new ServerSocket(port)
    this.port = socket.localPort
  }

  void serve(Closure session) {
    def t = new Thread({
      while (!socket.closed) {
        Socket s = socket.accept()
        def ct = new Thread({ s.withCloseable { session(it.inputStream, it.outputStream) } } as Runnable)
        ct.daemon = true
        ct.start()
      }
    } as Runnable, 'tcp-' + port)
    t.daemon = true
    t.start()
  }

  void close() { socket.close() }
}

/** Plain stand-in: keeps its settings; no web socket traffic is served. */
class WebSocketConnector {
  final int port
  final String path
  WebSocketConnector(int port, String path, boolean master = false, int maxMsgSize = 0) {
    this.port = port
    this.path = path
  }
  void serve(Closure session) {}
}
