/*
 * Guards incoming servlet requests by checking them against configured rules and rejecting
 * requests that break them. A singleton, created on the first getInstance call, loads allowed HTTP
 * methods, an IP blocklist and six regex pattern lists from properties into static fields that the
 * checks read. Each public check first asks WsjBlocker whether the request URI is exempt and, if
 * not, delegates to the matching WsjBlocker method. A WsjException from that method is logged and
 * rethrown so the caller can reject the request, while other exceptions are only logged and the
 * request passes.
 */
package wsj;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wsj.exception.WsjException;
import wsj.log.WsjLogManager;
import wsj.util.WsjPropertyManager;
import wsj.util.WsjStringUtil;

/******************************************************************
 * Desc  : WSJ Application Firewall
 *******************************************************************/
public class Jikimi {
	/**
	 * The instance holds no state of its own; creating it runs init, and all settings live in the
	 * static fields.
	 */
	private static Jikimi jikimi;
	private static String propertyPath;
	/**
	 * Allowed HTTP method names; when null, blockBadMethod logs an error and skips the method
	 * check.
	 */
	private static String[] allowMethod;
	private static List listXSSPattern;
	private static List listSqlInjectionPattern;
	private static List listBadUserAgentPattern;
	private static List listBadRefererPattern;
	private static List listBadUriPattern;
	private static List listExceptUrl;
	/**
	 * Client address prefixes to reject; validateIp skips the check when this is null or empty.
	 */
	private static String[] black_ip_list;
	
	/**
	 * Property keys read through WsjPropertyManager; the pattern keys are also the only names
	 * getPattern accepts.
	 */
	public static String PROP_VALIDATEMETHOD = "validateMethod";
	public static String PROP_ALLOW_METHOD = "allow_method";
	public static String PROP_XSS_PATTERN = "XSS_pattern";
	public static String PROP_SQLINJECTION_PATTERN = "SQLINJECTION_pattern";
	public static String PROP_BAD_USERAGENT_PATTERN = "BAD_USERAGENT_pattern";
	public static String PROP_BAD_REFERER_PATTERN = "BAD_REFERER_pattern";
	public static String PROP_BAD_URI_PATTERN = "BAD_URI_pattern";
	public static String PROP_EXCEPT_URL = "EXCEPT_url";
	public static String PROP_BLACK_IP_LIST = "BLACK_IP_LIST";
	public static String PROP_MAX_PARAMVALUES_LENGTH = "MAX_PARAMVALUES_LENGTH";
	public static String PROP_MAX_PARAMVALUE_SIZE = "MAX_PARAMVALUE_SIZE";

	/**
	 * 생성자..
	 */
	private Jikimi(){
		// Loading happens in the constructor, so the static fields stay null until getInstance is
		// first called.
		init();
	}
	
	/**
	 * 환경변수 초기화
	 */
	private static void init(){
		WsjLogManager.info("JIKIMI init..");
		
		// Multi-valued settings come back as arrays, while patterns load as lists whose elements
		// WsjBlocker.patternMatch casts to java.util.regex.Pattern.
		allowMethod = WsjPropertyManager.getProperties(PROP_ALLOW_METHOD);
		black_ip_list = WsjPropertyManager.getProperties(PROP_BLACK_IP_LIST);

		listXSSPattern = WsjStringUtil.loadPattern(PROP_XSS_PATTERN);
		listSqlInjectionPattern = WsjStringUtil.loadPattern(PROP_SQLINJECTION_PATTERN);
		
		listBadUserAgentPattern = WsjStringUtil.loadPattern(PROP_BAD_USERAGENT_PATTERN);
		listBadRefererPattern = WsjStringUtil.loadPattern(PROP_BAD_REFERER_PATTERN);
		listBadUriPattern = WsjStringUtil.loadPattern(PROP_BAD_URI_PATTERN);
		
		// URI patterns that exempt a request from every check, consulted through
		// WsjBlocker.exceptionObject.
		listExceptUrl = WsjStringUtil.loadPattern(PROP_EXCEPT_URL);
	}

	/**
	 * Jikimi를 return...
	 */
	public static Jikimi getInstance() {
		if (jikimi == null)	{
			jikimi = new Jikimi();
		}
		return jikimi;
	}

	/**
	 * 갖고있는 환경변수를 reload..
	 */
	public static void reload() {
		// Clearing the instance makes the next getInstance rerun init against the reloaded
		// properties; until then the static fields keep their previous values.
		jikimi = null;
		WsjPropertyManager.reload();
	}

	/**
	 * property loading path(file name 까지..).
	 */
	public static void setPropertyPath(String path) {
		propertyPath = path;
	}

	public static String getPropertyPath() {
		return propertyPath;
	}
	
	/**
	 * black ip 체크
	 * @throws Exception 
	 */
	public static void validateIp(HttpServletRequest request) throws Exception{
		try{
			// Exempt URIs bypass the blocklist, and returning on a null list also keeps
			// WsjBlocker.blockBadIp from looping over a null array.
			if(WsjBlocker.exceptionObject(request))return;
			if(black_ip_list == null || black_ip_list.length == 0)return;
			
			WsjBlocker.blockBadIp(request);
		}catch(WsjException we){
			WsjLogManager.error("BLACK IP blocked. ["+we.getUrl()+"] ["+we.getIpaddr()+"] ");
			throw we;
		}

	}
	/**
	 * 비정상적인 파라메터 체크
	 * @throws Exception 
	 */	
	public static void validateRequest(HttpServletRequest request) throws Exception{
		// Runs the method, user-agent, referer and parameter checks in that order; the first
		// WsjException stops the sequence and propagates. The IP check is a separate call, and
		// parameter values are already tested against the bad-URI list here through the combined
		// parameter check.
		try{
			//validate..
			Jikimi.blockBadMethod(request);
			Jikimi.blockBadUserAgent(request);
			Jikimi.blockBadReferer(request);
			Jikimi.blockBadParam(request);
			
		}catch(WsjException we){
			throw we;
		}
	}
	
	/**
	 * WSJ Parameter Filter 
	 * @param request
	 * @exception 
	 */
	public static void blockBadParam(HttpServletRequest request) throws Exception {
		try{
			if(WsjBlocker.exceptionObject(request))return;
			WsjBlocker.blockBadParam(request);
		}catch(WsjException we){
			// A rule violation is logged and then rethrown so the caller decides how to refuse the
			// request.
			WsjLogManager.error(WsjStringUtil.makeBlockMessage(we));
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockBadParam Exception. ",e);
		}
	}	
	
	/**
	 * XSS Filter
	 * @param request
	 * @exception 
	 */
	public static void blockXSS(HttpServletRequest request) throws Exception {
		try{
			if(WsjBlocker.exceptionObject(request))return;
			// Tests parameter values against the XSS list alone; validateRequest does not call
			// this, so callers invoke it directly when needed.
			WsjBlocker.blockXSS(request);
		}catch(WsjException we){
			WsjLogManager.error(WsjStringUtil.makeBlockMessage(we));
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockXSS Exception. ",e);
		}
	}	
	
	/**
	 * SqlInjection Filter
	 * @param request
	 * @exception 
	 */	
	public static void blockSqlInjection(HttpServletRequest request) throws Exception {
		try{
			if(WsjBlocker.exceptionObject(request))return;
			// Uses the SQL-injection list alone, with the same exemption, logging and pass-through
			// rules as blockXSS.
			WsjBlocker.blockSqlInjection(request);
		}catch(WsjException we){
			WsjLogManager.error(WsjStringUtil.makeBlockMessage(we));
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockSqlInjection Exception. ",e);
		}
	}	
	
	/**
	 * Allow Method Check
	 */
	public static void blockBadMethod(HttpServletRequest request) throws Exception{
		try{
			if(WsjBlocker.exceptionObject(request))return;
			
			// This guard keeps WsjBlocker.blockBadMethod from looping over a null array when
			// method validation is on and the request has parameters.
			if(allowMethod == null){
				WsjLogManager.error("ALLOW METHOD property is null!");
				return;
			}
			
			WsjBlocker.blockBadMethod(request);
		}catch(WsjException we){
			// The log line reads the method from the request, since that is the value that failed
			// the check.
			WsjLogManager.error("Bad Method blocked. [" +we.getUrl()+"] ["+we.getIpaddr()+"] method=[" + request.getMethod()+"]");
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockBadMethod Exception. ",e);
		}
	}

	/**
	 * UserAgent disable
	 * @throws Exception
	 */
	public static void blockBadUserAgent(HttpServletRequest request) throws Exception {
		try{
			if(WsjBlocker.exceptionObject(request))return;
			// Requests whose user-agent header is missing or empty are never blocked here.
			WsjBlocker.blockBadUserAgent(request);
		}catch(WsjException we){
			WsjLogManager.error(WsjStringUtil.makeBlockMessage(we));
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockBadUserAgent Exception. ",e);
		}
	}
	
	/**
	 * Referer disable
	 * @param request
	 * @exception
	 */
	public static void blockBadReferer(HttpServletRequest request) throws Exception {
		try{
			if(WsjBlocker.exceptionObject(request))return;
			WsjBlocker.blockBadReferer(request);
		}catch(WsjException we){
			WsjLogManager.error(WsjStringUtil.makeBlockMessage(we));
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockBadReferer Exception. ",e);
		}
	}	
	
	/**
	 * Bad Uri
	 */
	public static void blockBadUri(HttpServletRequest request) throws Exception {
		try{
			if(WsjBlocker.exceptionObject(request))return;
			// The bad-URI list is applied to parameter values, not to the request URI itself.
			WsjBlocker.blockBadUri(request);
		}catch(WsjException we){
			WsjLogManager.error(WsjStringUtil.makeBlockMessage(we));
			
			throw we;
		}catch(Exception e){
			WsjLogManager.error("blockBadUri Exception. ",e);
		}
	}	
	
	/**
	 * pattern name으로 List를 리턴..
	 */
	public static List getPattern(String patternName){
		// Names are matched exactly and case-sensitively against the PROP_ constants, so
		// "xss_pattern" falls to the final branch.
		patternName = WsjStringUtil.null2void(patternName);
		if(patternName.equals(PROP_XSS_PATTERN)){
			return listXSSPattern;
		}else if(patternName.equals(PROP_SQLINJECTION_PATTERN)){
			return listSqlInjectionPattern;
		}else if(patternName.equals(PROP_BAD_USERAGENT_PATTERN)){
			return listBadUserAgentPattern;
		}else if(patternName.equals(PROP_BAD_REFERER_PATTERN)){
			return listBadRefererPattern;
		}else if(patternName.equals(PROP_BAD_URI_PATTERN)){
			return listBadUriPattern;
		}else if(patternName.equals(PROP_EXCEPT_URL)){
			return listExceptUrl;
		}else{
			// Unknown names yield null; exceptionObject treats a null exception list as meaning no
			// request is exempt.
			WsjLogManager.error("getPattern : not used Pattern name ["+patternName+"]");
			return null;
		}
	}
	
	/**
	 * allow method를 리턴..
	 */
	public static String[] getAllowMethod(){
		// The stored array itself is returned, so a caller that changes it affects later checks.
		return allowMethod;
	}
	
	public static String[] getBlackIp(){
		return black_ip_list;
	}
	
}
