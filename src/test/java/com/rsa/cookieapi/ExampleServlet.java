/*
 * Serves plain-text answers from an embedded Jetty server. main binds the server and maps
 * ExampleServlet to every path, and each GET builds a fresh RSACookieAPI from that request. doGet
 * prints the four fixed reads, then the optional tag read, set and delete named by the query
 * parameters. print echoes each value with the last error code, and send turns the set and delete
 * results into Set-Cookie headers.
 */
package com.rsa.cookieapi;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example: embedded Jetty on localhost:8080 runs the library's calls on each GET and answers
 * one line a call, NAME: VALUE (error N).
 */
public class ExampleServlet extends HttpServlet {
	/**
	 * Starts the server with this servlet mapped to /*
	 * @param args Unused
	 * @throws Exception If the server cannot start
	 */
	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new InetSocketAddress("localhost", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ExampleServlet.class, "/*");
		server.setHandler(context);
		server.start();
		// join blocks the main thread until the server stops.
		server.join();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The API is built per request because it is constructed from this request's cookies.
		RSACookieAPI api = new RSACookieAPI(request);
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		print(out, api, "username", api.RSAGetUserName());
		print(out, api, "shell", api.RSAGetShellField());
		print(out, api, "csrftoken", api.RSAGetCSRFToken());
		print(out, api, "webidurl", api.RSAGetWebIDURL());
		String tag = request.getParameter("tag"), set = request.getParameter("set");
		String delete = request.getParameter("delete");
		// A missing instance parameter reads the first occurrence, index 0.
		if(tag != null) print(out, api, tag, api.RSAGetTagField(tag, number(request, "instance")));
		// print returns the new cookie string, and send skips null, so a failed edit adds no
		// header.
		if(set != null) send(response, print(out, api, "set",
			api.RSASetTagField(set, request.getParameter("value"), number(request, "pos"))));
		if(delete != null) send(response, print(out, api, "delete", api.RSADeleteTagField(delete)));
	}

	private static String print(PrintWriter out, RSACookieAPI api, String name, String value)
	{
		// The error code is read right after the call, so each line reports that call's outcome.
		out.println(name + ": " + value + " (error " + api.RSAGetLastError() + ")");
		return value;
	}

	private static void send(HttpServletResponse response, String cookie)
	{
		if(cookie != null) response.addHeader("Set-Cookie", cookie);
	}

	private static int number(HttpServletRequest request, String name)
	{
		String value = request.getParameter(name);
		// An absent parameter gives 0, and a non-numeric one throws NumberFormatException out of
		// doGet.
		return value == null ? 0 : Integer.parseInt(value);
	}
}
