/*
 * Tests Jikimi's static checks against conf/jikimi.properties, using Mockito mocks for the
 * requests. Jikimi keeps its settings in static state, so setUp restores the default file before
 * each test, and useSettings swaps in a temporary file for the tests that need other settings.
 * blocked calls a check by name through reflection and hands back the WsjException it throws, so
 * assertions can inspect the pattern, input and match recorded in the block.
 */
package wsj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wsj.exception.WsjException;
import wsj.util.WsjStringUtil;

/**
 * Jikimi as a web application calls it, with conf/jikimi.properties.
 */
public class JikimiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// reload is needed so that settings written by an earlier test's useSettings are read
		// again from the default file instead of staying cached.
		Jikimi.setPropertyPath("conf/jikimi.properties");
		Jikimi.reload();
		Jikimi.getInstance();
	}

	/**
	 * params holds name/value pairs, so an odd length throws ArrayIndexOutOfBoundsException, and a
	 * repeated name keeps only its last value. Headers left unstubbed return null, which the
	 * checks must accept.
	 */
	private static HttpServletRequest request(String method, String uri, String remoteAddr, String[] params) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map paramMap = new HashMap();
		for (int i = 0; i < params.length; i += 2) {
			paramMap.put(params[i], new String[] { params[i + 1] });
		}
		when(request.getMethod()).thenReturn(method);
		when(request.getRequestURI()).thenReturn(uri);
		when(request.getRemoteAddr()).thenReturn(remoteAddr);
		when(request.getParameterMap()).thenReturn(paramMap);
		return request;
	}

	private static HttpServletRequest get(String uri, String name, String value) {
		return request("GET", uri, "10.1.2.3", new String[] { name, value });
	}

	private String write(String text) throws Exception {
		File file = tmp.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file.getPath();
	}

	private void useSettings(String text) throws Exception {
		Jikimi.setPropertyPath(write(text));
		// Setting the path alone does not reread the file, as
		// configurationIsReadCompiledAndReloaded shows, so reload must come between the path
		// change and getInstance.
		Jikimi.reload();
		Jikimi.getInstance();
	}

	/** calls the Jikimi check of that name and returns the block it throws */
	private static WsjException blocked(String check, HttpServletRequest request) throws Exception {
		try {
			// The checks are static, hence the null target; whatever they throw arrives wrapped in
			// InvocationTargetException, and a cause other than WsjException fails the cast.
			Jikimi.class.getMethod(check, HttpServletRequest.class).invoke(null, request);
		} catch (InvocationTargetException e) {
			return (WsjException) e.getCause();
		}
		fail(check + " did not block");
		// Unreachable after fail, but required for the method to compile.
		return null;
	}

	@Test
	public void configurationIsReadCompiledAndReloaded() throws Exception {
		assertArrayEquals(new String[] { "GET", "POST" }, Jikimi.getAllowMethod());
		assertArrayEquals(new String[] { "192.0.2.", "198.51.100.66", "203.0.113." }, Jikimi.getBlackIp());
		assertEquals(4, Jikimi.getPattern(Jikimi.PROP_XSS_PATTERN).size());
		assertEquals(2, Jikimi.getPattern(Jikimi.PROP_EXCEPT_URL).size());
		assertNull(Jikimi.getPattern("NO_SUCH_pattern"));

		// Without reload, the new path is ignored and the two methods from the cached settings
		// remain.
		Jikimi.setPropertyPath(write("allow_method = GET\nXSS_pattern = <b>\n"));
		Jikimi.getInstance();
		assertEquals(2, Jikimi.getAllowMethod().length);

		Jikimi.reload();
		Jikimi.getInstance();
		assertArrayEquals(new String[] { "GET" }, Jikimi.getAllowMethod());
		assertEquals(1, Jikimi.getPattern(Jikimi.PROP_XSS_PATTERN).size());
		// A key missing from the file yields an empty array, not null.
		assertEquals(0, Jikimi.getBlackIp().length);

		Jikimi.setPropertyPath(tmp.getRoot() + "/missing.properties");
		Jikimi.reload();
		try {
			Jikimi.getInstance();
			fail("a file that cannot be read was taken as settings");
		} catch (IllegalStateException e) {
		}
		// After the failed load, a readable path loads on getInstance without another reload, so
		// the failure left no settings cached.
		Jikimi.setPropertyPath("conf/jikimi.properties");
		Jikimi.getInstance();
		assertEquals(3, Jikimi.getBlackIp().length);
	}

	@Test
	public void blackIpIsTheLastForwardedEntryElseTheRemoteAddress() throws Exception {
		HttpServletRequest proxied = request("GET", "/a", "10.0.0.1", new String[0]);
		when(proxied.getHeader("X-Forwarded-For")).thenReturn("10.9.9.9, 203.0.113.7");
		WsjException we = blocked("validateIp", proxied);
		assertEquals("203.0.113.7", we.getIpaddr());
		assertEquals("/a", we.getUrl());

		HttpServletRequest firstOnly = request("GET", "/a", "10.0.0.1", new String[0]);
		// Here only the first entry is blacklisted, and the request passes.
		when(firstOnly.getHeader("X-Forwarded-For")).thenReturn("203.0.113.7, 10.9.9.9");
		Jikimi.validateIp(firstOnly);

		blocked("validateIp", request("GET", "/a", "192.0.2.44", new String[0]));
		Jikimi.validateIp(request("GET", "/a", "198.51.100.6", new String[0]));
	}

	@Test
	public void validateRequestThrowsTheFirstBlock() throws Exception {
		HttpServletRequest r = get("/search", "q", "<script>alert(1)</script>");
		// The bad user agent is reported even though the parameter is also XSS, so headers are
		// checked before parameters.
		when(r.getHeader("user-agent")).thenReturn("sqlmap/1.7");
		assertEquals(Jikimi.PROP_BAD_USERAGENT_PATTERN, blocked("validateRequest", r).getPattern());

		assertEquals(Jikimi.PROP_XSS_PATTERN, blocked("validateRequest", get("/search", "q", "<script>")).getPattern());
		Jikimi.validateRequest(get("/search", "q", "jikimi firewall"));
	}

	@Test
	public void parameterChecksUseTheirOwnLists() throws Exception {
		WsjException we = blocked("blockBadParam", get("/s", "q", "a <SCRIPT>x"));
		assertEquals(Jikimi.PROP_XSS_PATTERN, we.getPattern());
		assertEquals("q", we.getInputKey());
		assertEquals("a <SCRIPT>x", we.getInput());
		// The match group holds the matched text in its original case, "<SCRIPT", although the XSS
		// pattern is written in lower case.
		assertEquals("<SCRIPT", we.getMatchGroup());
		assertEquals(Jikimi.PROP_SQLINJECTION_PATTERN, blocked("blockBadParam", get("/s", "id", "1' or 1=1")).getPattern());
		assertEquals(Jikimi.PROP_BAD_URI_PATTERN, blocked("blockBadParam", get("/s", "f", "../../etc/passwd")).getPattern());

		// Each single check uses only its own list: a union select passes the XSS check but is
		// blocked by the SQL injection check.
		Jikimi.blockXSS(get("/s", "id", "1 union select pw from users"));
		blocked("blockSqlInjection", get("/s", "id", "1 union select pw from users"));
		Jikimi.blockSqlInjection(get("/s", "f", "../x"));
		blocked("blockBadUri", get("/s", "f", "..\\windows"));
	}

	@Test
	public void badHeadersAreBlocked() throws Exception {
		HttpServletRequest r = get("/", "q", "x");
		when(r.getHeader("user-agent")).thenReturn("Mozilla/5.0 Nikto/2.5");
		when(r.getHeader("referer")).thenReturn("http://evil.example/x");
		assertEquals("Nikto", blocked("blockBadUserAgent", r).getMatchGroup());
		assertEquals(Jikimi.PROP_BAD_REFERER_PATTERN, blocked("blockBadReferer", r).getPattern());

		HttpServletRequest clean = get("/", "q", "x");
		when(clean.getHeader("user-agent")).thenReturn("Mozilla/5.0");
		when(clean.getHeader("referer")).thenReturn("http://shop.example/");
		Jikimi.blockBadUserAgent(clean);
		Jikimi.blockBadReferer(clean);
	}

	@Test
	public void methodIsCheckedOnlyWithParametersAndWhenValidateMethodIsTrue() throws Exception {
		blocked("blockBadMethod", request("PUT", "/m", "10.1.2.3", new String[] { "a", "1" }));
		// PUT passes when the request has no parameters; POST with parameters is an allowed
		// method.
		Jikimi.blockBadMethod(request("PUT", "/m", "10.1.2.3", new String[0]));
		Jikimi.blockBadMethod(request("POST", "/m", "10.1.2.3", new String[] { "a", "1" }));

		useSettings("validateMethod = false\nallow_method = GET\n");
		// With validateMethod false, even a method missing from allow_method passes.
		Jikimi.blockBadMethod(request("PUT", "/m", "10.1.2.3", new String[] { "a", "1" }));
	}

	@Test
	public void exceptUrlPassesEveryCheck() throws Exception {
		// The URL matches an except pattern, so the blacklisted IP, DELETE, the sqlmap agent and
		// the script parameter all pass.
		HttpServletRequest r = request("DELETE", "/static/app.js", "203.0.113.9", new String[] { "q", "<script>" });
		when(r.getHeader("user-agent")).thenReturn("sqlmap");
		Jikimi.validateIp(r);
		Jikimi.validateRequest(r);
		Jikimi.blockXSS(r);

		// The same path segment further along, /app/static/, is not exempt.
		blocked("blockBadParam", request("GET", "/app/static/", "10.1.2.3", new String[] { "q", "<script>" }));
	}

	@Test
	public void oversizedParametersAreSkippedUnlessNoLimitIsSet() throws Exception {
		// A parameter with 101 values is skipped rather than checked, so its script values pass.
		String[] many = new String[101];
		Arrays.fill(many, "<script>");
		HttpServletRequest r = request("GET", "/o", "10.1.2.3", new String[0]);
		Map paramMap = new HashMap();
		paramMap.put("many", many);
		when(r.getParameterMap()).thenReturn(paramMap);
		Jikimi.blockBadParam(r);

		char[] big = new char[4097];
		Arrays.fill(big, 'a');
		// "<script>" plus 4097 characters gives 4105 characters, which are skipped, while the
		// first 4096 are checked and blocked.
		String bigValue = "<script>" + new String(big);
		Jikimi.blockBadParam(get("/o", "big", bigValue));
		blocked("blockBadParam", get("/o", "big", bigValue.substring(0, 4096)));

		// A settings file that sets no size limit makes the oversized value checked again. The
		// Java literal writes \\s to the file, which Properties reads as the regex \s.
		useSettings("XSS_pattern = <\\\\s*script\n");
		blocked("blockBadParam", get("/o", "big", bigValue));
	}

	@Test
	public void eachBlockIsLoggedAndReportsItselfAlone() throws Exception {
		final List logged = new ArrayList();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { logged.add(record.getLevel() + " " + record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		// The test relies on commons-logging writing through java.util.logging under
		// WsjLogManager's class name.
		Logger logger = Logger.getLogger("wsj.log.WsjLogManager");
		logger.addHandler(handler);
		try {
			WsjException xss = blocked("blockBadParam", get("/board/write", "title", "hi<script>alert(1)"));
			String message = WsjStringUtil.makeBlockMessage(xss);
			assertEquals("XSS_pattern blocked.  [/board/write] [10.1.2.3] [title=hi<script>alert(1)]"
					+ " Block String '<script' by Regex [<\\s*script]", message);
			// Blocks are logged at error level, which java.util.logging reports as SEVERE.
			assertTrue(logged.contains("SEVERE " + message));

			HttpServletRequest r = get("/r", "q", "x");
			when(r.getHeader("referer")).thenReturn("http://evil.example/x");
			WsjException referer = blocked("validateRequest", r);
			WsjException method = blocked("validateRequest", request("PUT", "/put", "10.1.2.4", new String[] { "a", "1" }));
			WsjException ip = blocked("validateIp", request("GET", "/ip", "192.0.2.1", new String[0]));
			// Method and IP blocks carry no pattern part, so their messages are only URL and
			// address once trimmed.
			assertEquals("[/put] [10.1.2.4]", WsjStringUtil.makeBlockMessage(method).trim());
			assertEquals("[/ip] [192.0.2.1]", WsjStringUtil.makeBlockMessage(ip).trim());
			assertTrue(WsjStringUtil.makeBlockMessage(referer).startsWith("BAD_REFERER_pattern blocked.  [/r]"));
			// The log text for an IP block differs from the message makeBlockMessage returns for
			// it.
			assertTrue(logged.contains("SEVERE BLACK IP blocked. [/ip] [192.0.2.1] "));
		} finally {
			// Removing the handler keeps later tests from adding further handlers to the shared
			// logger.
			logger.removeHandler(handler);
		}
	}
}
