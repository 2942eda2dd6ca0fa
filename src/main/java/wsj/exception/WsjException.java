/*
 * Describes one blocked input: the pattern kind, page URL, regex, input name and value, client IP
 * and matched text. Constructors fill what they have at hand and setters add the rest; every field
 * is a plain String left null until set.
 */
package wsj.exception;

import javax.servlet.http.HttpServletRequest;

import wsj.util.WsjStringUtil;

public class WsjException extends Exception {

	static final long serialVersionUID = -5632044590601196562L;
	private String pattern; // 차단된 패턴 종류
	private String url; // 페이지주소
	private String regex; // 정규식
	private String input; // 입력값
	private String inputKey; // 입력값명
	private String ipaddr; // 접속자 아이피
	private String matchGroup; // 정규식에 의해 매치된 문자열

	public WsjException() {

	}

	/**
	 * The IP comes from WsjStringUtil.getRemoteAddr, which uses the last comma-separated entry of
	 * X-Forwarded-For when that header exists, otherwise the socket's remote address.
	 */
	public WsjException(HttpServletRequest request) {
		this.setUrl(request.getRequestURI());
		this.setIpaddr(WsjStringUtil.getRemoteAddr(request));
	}

	public WsjException(String regex) {
		this.setRegex(regex);
	}

	/**
	 * matchGrp is the text the regex matched in the input.
	 */
	public WsjException(String regex, String matchGrp) {
		this.setRegex(regex);
		this.setMatchGroup(matchGrp);
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setInputKey(String inputKey) {
		this.inputKey = inputKey;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public void setMatchGroup(String matchGrp) {
		this.matchGroup = matchGrp;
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
