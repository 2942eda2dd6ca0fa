/*
 * Performs the request inspection that Jikimi wraps, reading pattern lists and method and IP lists
 * from Jikimi and size limits from WsjPropertyManager. Parameter checks visit every parameter name
 * and value and run regex lists over each value, header checks run one list over one header, and
 * the method and IP checks compare the request against configured lists. A violation is signalled
 * by throwing WsjException, which each layer fills with pattern, input, parameter name, URI and
 * client address before rethrowing. Inside exceptionObject, the same exception only signals a
 * match, meaning the URI is exempt.
 */
package wsj;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import wsj.exception.WsjException;
import wsj.log.WsjLogManager;
import wsj.util.WsjPropertyManager;
import wsj.util.WsjStringUtil;

public class WsjBlocker {
	public static void blockBadIp(HttpServletRequest request) throws Exception {
		String[] black_ip_list = Jikimi.getBlackIp();
		String clientIP = WsjStringUtil.getRemoteAddr(request);
				
		for(int i=0;i<black_ip_list.length;i++){
			if(clientIP.startsWith(black_ip_list[i])){
				throw new WsjException(request);
			}
		}
	}
	
	public static void blockBadParam(HttpServletRequest request) throws Exception {
		// "ALL" selects the combined XSS, SQL-injection and bad-URI check in the two-argument
		// overload.
		blockBadParam(request,"ALL");
	}
	
	/**
	 * XSS Filter..
	 * @param request
	 * @exception 
	 */
	public static void blockXSS(HttpServletRequest request) throws Exception{
		blockBadParam(request,Jikimi.PROP_XSS_PATTERN);
	}	
	
	/**
	 * SqlInjection Filter
	 * @param request
	 * @exception 
	 */
	public static void blockSqlInjection(HttpServletRequest request) throws Exception{
		blockBadParam(request,Jikimi.PROP_SQLINJECTION_PATTERN);
	}	
	
	/**
	 * Bad Uri
	 * @param request
	 * @exception 
	 */
	public static void blockBadUri(HttpServletRequest request) throws Exception{
		blockBadParam(request,Jikimi.PROP_BAD_URI_PATTERN);
	}	

	/**
	 * WSJ Parameter Filter.
	 */
	public static void blockBadParam(HttpServletRequest request,String pattern) throws Exception {
		
		Map paramMap = request.getParameterMap();
		
		if(paramMap != null){
			Iterator it = paramMap.keySet().iterator();
			String paramKey = "";
			while(it.hasNext()){
				paramKey = (String)it.next();
				String[] paramValues = (String[])paramMap.get(paramKey);
				
				// A name sent more often than MAX_PARAMVALUES_LENGTH is skipped rather than
				// blocked; with a limit of 10, twelve values for one name go uninspected.
				if(WsjBlocker.exceptParam(request,paramKey,paramValues)){
					continue;
				}
				
				try{
					// Lists are tried in XSS, SQL-injection and bad-URI order, so a value that
					// matches several lists is reported under the first.
					if(pattern.equals("ALL")){
						blockBadParam(request,paramKey, paramValues, Jikimi.PROP_XSS_PATTERN);
						blockBadParam(request,paramKey, paramValues, Jikimi.PROP_SQLINJECTION_PATTERN);
						blockBadParam(request,paramKey, paramValues, Jikimi.PROP_BAD_URI_PATTERN);
					}else {
						blockBadParam(request,paramKey, paramValues, pattern);
					}
				}catch(WsjException we){
					// The four-argument overload has already set the pattern and input;
					// request-level context is added here before rethrowing.
					we.setInputKey(paramKey);
					we.setUrl(request.getRequestURI());
					we.setIpaddr(WsjStringUtil.getRemoteAddr(request));
					throw we;
				}
				
			}
		}
	}
	
	/**
	 * WSJ Filter.
	 */
	public static void blockBadParam(HttpServletRequest request, String paramKey, String[] paramValues, String pattern) throws Exception {
		if(paramValues == null)	{
			return;
		}
			
		for(int i=0;i<paramValues.length;i++){
			try{
				// Values longer than MAX_PARAMVALUE_SIZE are skipped rather than blocked.
				if(WsjBlocker.exceptParam(request,paramKey,paramValues[i])) continue;
				
				WsjBlocker.patternMatch(Jikimi.getPattern(pattern), paramValues[i]);
				
			}catch(WsjException we){
				we.setPattern(pattern);
				we.setInput(paramValues[i]);

				throw we;
			}
		}
	}
	
	/**
	 * Header 필터링..
	 */
	public static void blockBadHeader(HttpServletRequest request, String headerName) throws Exception{
		String pattern = "";
		
		if("user-agent".equals(headerName)){
			pattern = Jikimi.PROP_BAD_USERAGENT_PATTERN;
		}else if("referer".equals(headerName)){
			pattern = Jikimi.PROP_BAD_REFERER_PATTERN;
		}else{
			WsjLogManager.error("blockBadHeader : not support headerName ["+headerName+"]");
		}
		
		String headerValue = request.getHeader(headerName);
		// A missing or empty header is never blocked.
		if(WsjStringUtil.null2void(headerValue).equals("")) return;
		
		try{				
			WsjBlocker.patternMatch(Jikimi.getPattern(pattern), headerValue);
		}catch(WsjException we){
			we.setPattern(pattern);
			we.setInput(headerValue);
			we.setInputKey(headerName);
			we.setUrl(request.getRequestURI());
			we.setIpaddr(WsjStringUtil.getRemoteAddr(request));

			throw we;
		}		
	}
	
	/**
	 * UserAgent disable
	 * @param request
	 * @exception
	 */
	public static void blockBadUserAgent(HttpServletRequest request) throws Exception {
		blockBadHeader(request, "user-agent");
	}

	/**
	 * Referer disable
	 * @param request
	 * @exception
	 */
	public static void blockBadReferer(HttpServletRequest request) throws Exception {
		blockBadHeader(request, "referer");
	}	

	/**
	 * Method Filtering ..
	 */
	public static void blockBadMethod(HttpServletRequest request) throws Exception {
		// 유효성 체크 안함..
		if(!"true".equals(WsjPropertyManager.getProperty(Jikimi.PROP_VALIDATEMETHOD))){
			return;
		}
		
		// Method validation runs only when the property is exactly "true", and the flag is cleared
		// only by an exact, case-sensitive match, so "post" fails against an allowed "POST".
		boolean badMethod = true;
		
		// 파라메터가 없으면 스킵한다..
		Map paramMap = request.getParameterMap();
		if(paramMap.size() > 0){
			String[] allowMethod = Jikimi.getAllowMethod();
			String method = request.getMethod();

			for(int i=0;i<allowMethod.length;i++){
				if(method.equals(allowMethod[i])){
					badMethod = false;
					break;
				}
			}
			
			if(badMethod){
				throw new WsjException(request);
			}else{
				return;
			}
		}
	}
	
	/**
	 * 패턴매칭..
	 */
	public static void patternMatch(List patternList, String input) throws Exception {
		Pattern pattern = null;
		Matcher matcher = null;

		// An empty list matches nothing.
		if(patternList.isEmpty()) return;
		
		Iterator it = patternList.iterator();
		while(it.hasNext()){
			pattern = (Pattern)it.next();

			matcher = pattern.matcher(input);
			// find searches anywhere in the input, so a pattern "<script" matches "a<script>b";
			// the first matching pattern in list order is reported along with the text it matched.
			if(matcher.find()){
				throw new WsjException(pattern.pattern(), matcher.group());
			}
		}
	}
	
	/**
	 * 예외 처리 체크.
	 */
	public static boolean exceptionObject(HttpServletRequest request){
		
		if(Jikimi.getPattern(Jikimi.PROP_EXCEPT_URL) == null){
			return false;
		}
		
		boolean isException = false;
		
		String url = request.getRequestURI();
		
		try{
			// A match surfaces as WsjException, so catching it here marks the URI exempt; any
			// other error is logged and leaves the request subject to the checks.
			WsjBlocker.patternMatch(Jikimi.getPattern(Jikimi.PROP_EXCEPT_URL), url);
		}catch(WsjException we){
			WsjLogManager.info("EXCEPTION URL : "+url);
			
			isException = true;
		}catch(Exception e){
			WsjLogManager.error("exceptionObject error",e);
		}

		return isException;
	}
	
	public static boolean exceptParam(HttpServletRequest request ,String paramKey, String paramValue) {
		// Without the property, values have no size limit.
		if(WsjPropertyManager.getProperty(Jikimi.PROP_MAX_PARAMVALUE_SIZE)==null)
			return false;				
		
		// The limit is parsed on every call; a non-numeric setting throws NumberFormatException to
		// the caller.
		if(paramValue.length() > Integer.parseInt(WsjPropertyManager.getProperty(Jikimi.PROP_MAX_PARAMVALUE_SIZE))){
			WsjLogManager.info("BIG PARAMETER Size!!!! ["+ request.getRequestURI() + "][" + paramKey + "]");
			return true;
		}
		
		return false;
	}
	
	public static boolean exceptParam(HttpServletRequest request ,String paramKey, String[] paramValues) {
		if(WsjPropertyManager.getProperty(Jikimi.PROP_MAX_PARAMVALUES_LENGTH)==null)
			return false;
		
		if(paramValues.length > Integer.parseInt(WsjPropertyManager.getProperty(Jikimi.PROP_MAX_PARAMVALUES_LENGTH))){
			WsjLogManager.info("BIG PARAMETER Length!!!! ["+ request.getRequestURI() + "][" + paramKey + ":" + paramValues.length + "]");
			return true;
		}
		
		return false;
	}
}
