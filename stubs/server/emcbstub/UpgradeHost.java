// UpgradeHost: a stand-in for the device upgrade host that the app's connectivity check probes
// (EIApplication.createUrlProber). It is NOT the real host. It listens on this machine's loopback
// address at port 31314 and answers a HEAD of the firmware path; stubs/hosts points the host's
// name at 127.0.0.1. EmcbServer starts and stops it.
package emcbstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class UpgradeHost {
  static final int PORT = 31314;
  static final String FIRMWARE_PATH = "/upgrades/0c2a69000000.j004.eme";
  private final HttpServer http;

  UpgradeHost() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 10);
    http.createContext("/", exchange -> {
      boolean found = "HEAD".equals(exchange.getRequestMethod())
          && FIRMWARE_PATH.equals(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(found ? 200 : 404, -1);
      exchange.close();
    });
    http.start();
  }

  void stop() { http.stop(0); }
}
