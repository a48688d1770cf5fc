/*
 * Stand-in of the member sign-in service, which is not rebuilt: it answers every sign-in with a
 * refusal, in the reply shape the app's login helper reads.
 * Run: java -cp target/test-classes standin.SignInStandIn <port>
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SignInStandIn {
    public static final String REFUSAL = "Membership could not be verified";
    private final HttpServer iServer;

    public SignInStandIn(int aPort) throws IOException {
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
        iServer.createContext("/", x -> {
            byte[] body = ("{\"response_config\":{\"message\":\"" + REFUSAL + "\",\"roles\":{}}}").getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        iServer.start();
    }

    public static void main(String[] aArgs) throws IOException {
        new SignInStandIn(Integer.parseInt(aArgs[0]));
    }

    public int port() {
        return iServer.getAddress().getPort();
    }

    public void stop() {
        iServer.stop(0);
    }
}
