/*
 * Accepts loopback connections one at a time and reads each request's head, plus a body of
 * Content-Length characters. It always answers 200 with the body "X".
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the carrier's subscription server, which can't be had here. It is a licence
 * server, so it always refuses: every request gets status 200 and the body "X", never the valid
 * code. Listens on the loopback port it is given: java stubs/SubscriptionServer.java PORT
 */
public class SubscriptionServer {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				int length = 0;
				String line;
				// Reads the request's head, then its form body, before answering.
				while ((line = in.readLine()) != null && line.length() > 0) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				in.read(new char[length], 0, length);
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 1\r\nConnection: close\r\n\r\nX".getBytes());
				out.flush();
			} catch (Exception e) {
			}
			socket.close();
		}
	}
}
