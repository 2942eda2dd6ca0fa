package wsj.exception;

import javax.servlet.http.HttpServletRequest;

import wsj.util.WsjStringUtil;

public class WsjException extends Exception {

	static final long serialVersionUID = -5632044590601196562L;
	private static String pattern; // 차단된 패턴 종류
	private static String url; // 페이지주소
	private static String regex; // 정규식
	private static String input; // 입력값
	private static String inputKey; // 입력값명
	private static String ipaddr; // 접속자 아이피
	private static String matchGroup; // 정규식에 의해 매치된 문자열

	public WsjException() {

	}

	public WsjException(HttpServletRequest request) {
		this.setUrl(request.getRequestURI());
		this.setIpaddr(WsjStringUtil.getRemoteAddr(request));
	}

	public WsjException(String regex) {
		this.setRegex(regex);
	}

	public WsjException(String regex, String matchGrp) {
		this.setRegex(regex);
		this.setMatchGroup(matchGrp);
	}

	public void setPattern(String pattern) {
		WsjException.pattern = pattern;
	}

	public void setUrl(String url) {
		WsjException.url = url;
	}

	public void setRegex(String regex) {
		WsjException.regex = regex;
	}

	public void setInput(String input) {
		WsjException.input = input;
	}

	public void setInputKey(String inputKey) {
		WsjException.inputKey = inputKey;
	}

	public void setIpaddr(String ipaddr) {
		WsjException.ipaddr = ipaddr;
	}

	public void setMatchGroup(String matchGrp) {
		WsjException.matchGroup = matchGrp;
	}

	public String getPattern() {
		return pattern;
	}

	public String getUrl() {
		return url;
	}

	public String getRegex() {
		return regex;
	}

	public String getInput() {
		return input;
	}

	public String getInputKey() {
		return inputKey;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public String getMatchGroup() {
		return matchGroup;
	}
}
