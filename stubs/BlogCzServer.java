/*
 * A stand-in for the blog.cz web server, which can't be reached from here. It is reached through
 * the JVM's proxy settings (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so requests arrive
 * in proxy form ("GET http://NAME.blog.cz/PATH HTTP/1.1") and are answered with DIR/NAME/PATH.html
 * (the home page is DIR/NAME/index.html), or 404 when there is no such file.
 *
 * Start: java stubs/BlogCzServer.java PORT DIR
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BlogCzServer 
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		File dir = new File(args[1]);
		System.out.println("blog.cz stand-in listening on port " + server.getLocalPort());
		
		while (true) 
		{
			try (Socket socket = server.accept()) 
			{
				String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (request == null)
					continue;
				// "GET http://NAME.blog.cz/PATH HTTP/1.1"
				String url = request.split(" ")[1].replaceFirst("^http://", "");
				int slash = url.indexOf('/') < 0 ? url.length() : url.indexOf('/');
				String path = url.substring(slash).replaceFirst("/$", "");
				File page = new File(new File(dir, url.substring(0, slash).replace(".blog.cz", "")), (path.isEmpty() ? "index" : path) + ".html");
				System.out.println(request + " -> " + page);
				
				byte[] body = page.isFile() ? Files.readAllBytes(page.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
				String head = (page.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\n" +
						"Content-Type: text/html; charset=UTF-8\r\n" +
						"Content-Length: " + body.length + "\r\n" +
						"Connection: close\r\n\r\n";
				OutputStream out = socket.getOutputStream();
				out.write(head.getBytes(StandardCharsets.UTF_8));
				out.write(body);
				out.flush();
			}
		}
	}
}
