/*
 * Sends every message to one commons-logging Log named after this class, so a logging backend can
 * capture all block logs under the single logger name "wsj.log.WsjLogManager", as the test does
 * with java.util.logging.
 */
package wsj.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/******************************************************************
 * Desc  : WSJ 로그 (commons-logging)
 *******************************************************************/
public class WsjLogManager {

	private static Log log = LogFactory.getLog(WsjLogManager.class);

	public static void info(String message) {
		log.info(message);
	}

	public static void error(String message) {
		log.error(message);
	}

	public static void error(String message, Throwable t) {
		log.error(message, t);
	}
}
