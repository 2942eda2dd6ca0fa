package wsj.util;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import wsj.exception.WsjException;
import wsj.log.WsjLogManager;

public class WsjStringUtil {

	/**
	 * @param String variable
	 * @return - String variable
	 */
	public static String null2void(String variable) {
		if (variable == null) {
			variable = "";
		}
		return variable;
	}

	/**
	 * 접속환경정보에서 접속자 IP Address를 찾아 return
	 * 
	 * @param request
	 * @return - String accessIP
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		String requestIPAddr = "";
		if (request.getHeader("X-Forwarded-For") != null) {
			requestIPAddr = request.getHeader("X-Forwarded-For");
			// Keeps only the text after the last comma, trimmed: "a, b, c" gives "c". Without the
			// header the socket address is used.
			while (requestIPAddr.indexOf(",") != -1) {
				requestIPAddr = requestIPAddr.substring(
						requestIPAddr.indexOf(",") + 1).trim();
			}
			return requestIPAddr;
		} else {
			requestIPAddr = request.getRemoteAddr();
			return requestIPAddr;
		}
	}

	/**
	 * 보안위반 체크시 WsjException을 파라미터로 넘기면 차단 사유를 포함한 메시지를 만들어 반환
	 * 
	 * @param WsjException
	 * @return - String 차단 메시지
	 */
	public static String makeBlockMessage(WsjException te) {
		StringBuffer sb = new StringBuffer();
		// Each part is appended only when non-empty; the regex is added only when a pattern name
		// is set.
		if (!"".equals(null2void(te.getPattern()))) {
			sb.append(te.getPattern() + " blocked. ");
		}
		if (!"".equals(null2void(te.getUrl()))) {
			sb.append(" [" + te.getUrl() + "]");
		}
		if (!"".equals(null2void(te.getIpaddr()))) {
			sb.append(" [" + te.getIpaddr() + "]");
		}
		if (!"".equals(null2void(te.getInputKey()))) {
			sb.append(" [" + te.getInputKey() + "=");
		}
		if (!"".equals(null2void(te.getInput()))) {
			sb.append(te.getInput() + "]");
		}
		if (!"".equals(null2void(te.getMatchGroup()))) {
			sb.append(" Block String '" + te.getMatchGroup() + "'");
		}
		if (!"".equals(null2void(te.getPattern()))) {
			sb.append(" by Regex [" + te.getRegex() + "]");
		}
		return sb.toString();
	}

	/**
	 * 프로퍼티에 있는 Pattern List를 loading 처리
	 * 
	 * @param patternName 프로퍼티 키
	 * @return List<Pattern> patternList
	 */
	public static List loadPattern(String patternName) {
		List patternList = new LinkedList();
		// Never throws: on a bad property or regex the error is logged and the patterns compiled
		// so far are returned.
		try {
			// A missing key gives an empty array, so the list is empty rather than null.
			String[] listPattern = WsjPropertyManager.getProperties(patternName);
			for (int i = 0; i < listPattern.length; i++) {
				patternList.add(Pattern.compile(listPattern[i],
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));				
			}
			WsjLogManager.info(patternName +" Load!!");
			return patternList;
		} catch (Exception e) {
			WsjLogManager.error(patternName +" load FAIL!!!", e);
		}
		return patternList;
	}
}
