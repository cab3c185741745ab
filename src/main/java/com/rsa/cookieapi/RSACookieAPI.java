package com.rsa.cookieapi;

import javax.servlet.http.HttpServletRequest;

/**
 * Each instance holds the request values read at construction and passes them to the native
 * library on every call. Later changes to the request are never seen.
 */
public class RSACookieAPI {
	/**
	 * Codes reported by RSAGetLastError, with 0 meaning no error.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_CANNOT_ACCESS_SETTINGS = 100;
	public static final int ERROR_VALID_COOKIE_NOT_FOUND = 101;
	public static final int ERROR_DATA_TAG_NOT_FOUND = 102;
	public static final int ERROR_NOT_ENOUGH_MEMORY = 103;
	public static final int ERROR_INVALID_ARGUMENT = 104;
	public static final int ERROR_CIPHERSUITE_ERROR = 105;
	public static final int ERROR_LONGDATALEN_ENCRYPTION = 106;
	public static final int ERROR_TOOMANY_ENCRYPTED_FIELDS = 107;
	
	static {
		// This runs once when the class loads. If the library is not on java.library.path, the
		// class fails to load with UnsatisfiedLinkError and no instance can be built.
		System.loadLibrary("rsacookieapi");
	}
	
	private String _servername;
	private String _cookie;
	private String _user;
	private String _ip;
	private String _agent;
	private String _cookieapidata;


	/**
	 * Constructor for RSACookieAPI class. Gets back servername, cookie, username, ip address, useragent
	 * and cookie api data from HTTPServletRequest object passed as an argument. If the objects are not
	 * available, it defaults all the objects to empty string. 
	 * @param request HttpServletRequest object containing servername, cookie, username, ip address and useragent
	 */
	public RSACookieAPI(HttpServletRequest request) 
	{
		_servername = request.getServerName();
		if(_servername == null) _servername = "";

		// This is the whole Cookie header, holding every cookie the client sent, not one named
		// cookie.
		_cookie = request.getHeader("Cookie");
		if(_cookie == null) _cookie = "";

		_user = request.getRemoteUser();
		if(_user == null) _user = "";

		_ip = request.getRemoteAddr();
		if(_ip == null) _ip = "";

		_agent = request.getHeader("User-Agent");
		if(_agent == null) _agent = "";
		
		// As with the fields above, a missing header becomes an empty string, so the native
		// methods never receive null for request values.
		_cookieapidata = request.getHeader ("rsacookieapidata");
		if(_cookieapidata == null) _cookieapidata = "";

	}
	

	/**
	 * Gets last error
	 * @return Last error
	 */
	public native int RSAGetLastError();

	/**
	 * Gets WebID URL from settings
	 * @return WebID URL from settings
	 */
	public String RSAGetWebIDURL()
	{
		// The settings lookup takes only the server name, not the cookie or client details.
		return RSAGetWebIDURL(_servername);
	}

	/**
	 * Gets CSRF Token
	 * @return CSRF Token
	 */
	public String RSAGetCSRFToken()
	{
		return RSAGetCSRFToken(_servername, _cookie, _user, _ip, _agent, _cookieapidata);
	}

	/**
	 * Gets shell field from datatag
	 * @return Shell field from datatag
	 */
	public String RSAGetShellField(){
		return RSAGetShellField(_servername, _cookie, _user, _ip, _agent, _cookieapidata );
	}

	/**
	 * Gets UserName from datatag
	 * @return UserName from datatag
	 */
	public String RSAGetUserName(){
		return RSAGetUserName(_servername, _cookie, _user, _ip, _agent, _cookieapidata);
	}

	/**
	 * Gets tag field from datatag
	 * @param tagName Tag name
	 * @param instance Dup instance
	 * @return Tag field from datatag
	 */
	public String RSAGetTagField(String tagName, int instance){
		// The instance value is forwarded unchanged, with no range check here.
		return RSAGetTagField(_servername, _cookie, _user, _ip, _agent, tagName, instance, _cookieapidata);
	}

	/**
	 * Sets tag field in datatag
	 * @param tagName Tag name
	 * @param value Tag value
	 * @param pos Dup pos
	 * @return New cookie with tag data
	 */
	public String RSASetTagField(String tagName, String value, int pos)
	{
		// This always starts from the cookie header read at construction, so a second call does
		// not see the first call's result. Use the overload that takes a cookie to chain edits.
		return RSASetTagField(_servername, _cookie, _user, _ip, _agent, tagName, value, pos, _cookieapidata);
	}

	/**
	 * Sets tag field in datatag
	 * @param cookie Cookie in which tag data needs to be stored
	 * @param tagName Tag name
	 * @param value Tag value
	 * @param pos Dup pos
	 * @return New cookie with tag data
	 */
	public String RSASetTagField(String cookie, String tagName, String value, int pos)
	{
		// Only the cookie is replaced. Server name, user, address, agent and api data still come
		// from the original request. For example, pass the string returned by one set call here to
		// add a second tag.
		return RSASetTagField(_servername, cookie, _user, _ip, _agent, tagName, value, pos, _cookieapidata);
	}

	/**
	 * Deletes tag field from datatag
	 * @param tagName Tag name
	 * @return New cookie without tag data
	 */
	public String RSADeleteTagField(String tagName)
	{
		return RSADeleteTagField(_servername, _cookie, _user, _ip, _agent, tagName, _cookieapidata);
	}

	/**
	 * Deletes tag field from datatag
	 * @param cookie Cookie from which tag data needs to be deleted
	 * @param tagName Tag name
	 * @return New cookie without tag data
	 */
	public String RSADeleteTagField(String cookie, String tagName)
	{
		// Pass a cookie returned by an earlier set or delete call to apply changes in sequence.
		return RSADeleteTagField(_servername, cookie, _user, _ip, _agent, tagName, _cookieapidata);
	}
	
	/**
	 * Gets WebID URL from settings for selected server
	 * @param servername Server name
	 * @return WebID URL from settings
	 */
	private native String RSAGetWebIDURL(String servername);

	/**
	 * Gets CSRF Token from cookie
	 * @param servername Server name
	 * @param cookie Cookie from which CSRF Token needs to be retrieved
	 * @param username User name
	 * @param ip IP Address
	 * @param agent User-Agent
	 * @return CSRF Token from cookie
	 */
	private native String RSAGetCSRFToken(String servername, String cookie, String username, String 
	ip, String agent, String cookieapidata);

	/**
	 * Gets Shell field from cookie
	 * @param servername Server name
	 * @param cookie Cookie from which Shell needs to be retrieved
	 * @param username User name
	 * @param ip IP Address
	 * @param agent User-Agent
	 * @return Shell field from cookie
	 */
	private native String RSAGetShellField(String servername, String cookie, String username, 
	String ip, String agent, String cookieapidata);

	/**
	 * Gets UserName from cookie
	 * @param servername Server name
	 * @param cookie Cookie from which UserName needs to be retrieved
	 * @param username User name
	 * @param ip IP Address
	 * @param agent User-Agent
	 * @return UserName from cookie
	 */
	private native String RSAGetUserName(String servername, String cookie, String username, 
	String ip, String agent, String cookieapidata);

	/**
	 * Gets tag field from cookie
	 * @param servername Server name
	 * @param cookie Cookie from which tag needs to be retrieved
	 * @param username User name
	 * @param ip IP Address
	 * @param agent User-Agent
	 * @param tagName Tag name
	 * @param instance Dup pos
	 * @return Tag field from cookie
	 */
	private native String RSAGetTagField(String servername, String cookie, String username, 
	String ip, String agent, String tagName, int instance, String cookieapidata);

	/**
	 * Sets tag field from cookie
	 * @param servername Server name
	 * @param cookie Cookie from which tag needs to be set
	 * @param username User name
	 * @param ip IP Address
	 * @param agent User-Agent
	 * @param tagName Tag name
	 * @param value Tag value
	 * @param pos Dup pos
	 * @return New cookie with tag data
	 */
	private native String RSASetTagField(String servername, String cookie, String username, 
	String ip, String agent, String tagName, String value, int pos, String cookieapidata);

	/**
	 * Deletes tag field from cookie
	 * @param servername Server name
	 * @param cookie Cookie from which tag data needs to be deleted
	 * @param username User name
	 * @param ip IP Address
	 * @param agent User-Agent
	 * @param tagName Tag name
	 * @return New cookie without tag data
	 */
	private native String RSADeleteTagField(String servername, String cookie, String username, 
	String ip, String agent, String tagName, String cookieapidata);
}
