// Stand-in for Google Drive's upload endpoint (Google's server can't be had here), for tests and runs on
// this machine, not part of the app: the JDK's HTTP server on loopback. It refuses a request without a
// bearer token and keeps each upload's bytes with the token it came with.
package googledrive;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DriveUploadServer {
    public static final String PATH = "/upload/drive/v3/files";
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public DriveUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 401;
            if (auth != null && auth.startsWith("Bearer ") && auth.length() > 7) {
                tokens.add(auth.substring(7));
                uploads.add(body);
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH + "?uploadType=media";
    }

    public void stop() {
        server.stop(0);
    }
}
