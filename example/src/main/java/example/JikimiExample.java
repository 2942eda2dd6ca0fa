/*
 * Starts an embedded Jetty server on port 8080 whose only servlet answers every path with plain
 * text "OK" followed by the request URI. An instance of this class is installed as a filter in
 * front of that servlet and runs Jikimi's IP check and then its request checks on each incoming
 * request. main loads the Jikimi settings before the server starts. A WsjException from any check
 * ends the request with 403 and a block message, and any other exception is rethrown as
 * ServletException.
 */
package example;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import wsj.Jikimi;
import wsj.exception.WsjException;
import wsj.util.WsjStringUtil;

/******************************************************************
 * Desc  : Jikimi example: Jetty on port 8080, every request through a Jikimi filter
 *******************************************************************/
public class JikimiExample implements Filter {

	public static void main(String[] args) throws Exception {
		Jikimi.setPropertyPath(args.length > 0 ? args[0] : "conf/jikimi.properties");
		// Loading here makes an unreadable settings file fail at startup, before the server
		// accepts requests.
		Jikimi.getInstance();

		ServletContextHandler context = new ServletContextHandler();
		// Only REQUEST dispatches are filtered, so forwards and includes inside the app reach the
		// servlet unchecked.
		context.addFilter(new FilterHolder(new JikimiExample()), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("text/plain");
				response.getWriter().println("OK " + request.getRequestURI());
			}
		}), "/*");

		Server server = new Server(8080);
		server.setHandler(context);
		server.start();
		// join blocks the main thread until the server stops.
		server.join();
	}

	/**
	 * black ip, method, header, parameter 체크. 차단되면 403과 차단 메시지.
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		try {
			// The IP check runs first, so a blacklisted client is reported as an IP block even
			// when its request would also fail the request checks.
			Jikimi.validateIp(request);
			Jikimi.validateRequest(request);
		} catch (WsjException we) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.setContentType("text/plain");
			response.getWriter().println(WsjStringUtil.makeBlockMessage(we));
			// Returning without chain.doFilter keeps the blocked request from reaching the
			// servlet.
			return;
		} catch (Exception e) {
			// Failures that are not blocks propagate as server errors instead of being turned into
			// 403s.
			throw new ServletException(e);
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) {
	}

	public void destroy() {
	}
}
