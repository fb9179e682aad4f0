import com.ibm.j9.jsse.J9JSSEProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Connects to an SSL server through the J9JSSE provider, sends an HTTP GET,
 * and prints the first line of the reply and the session's details.
 */
public class SSLClient {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SSLClient host port");
			System.exit(2);
		}
		Security.insertProviderAt(new J9JSSEProvider(), 1);
		SSLContext context = SSLContext.getInstance("SSL", "J9JSSE");
		context.init(null, null, null);
		SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(args[0], Integer.parseInt(args[1]));
		socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		SSLSession session = socket.getSession();
		System.out.println(session.getProtocol() + " " + session.getCipherSuite());
		System.out.println(session.getPeerPrincipal());
		socket.close();
	}
}
