/*
 * Checks RSACookieAPI's reads, edits and error codes against requests built with Mockito. The api
 * helper fixes the server name and the Cookie header. The shared COOKIE mixes DATATAG with an
 * OLDDATATAG decoy and unrelated cookies, so reads must pick DATATAG's fields alone. The set and
 * delete tests pass the returned cookie string back in, exercising the overloads that edit a given
 * cookie rather than the request's.
 */
package com.rsa.cookieapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;
import org.junit.Test;

/**
 * Runs each job of RSACookieAPI through the native stand-in, from a mocked servlet request.
 */
public class RSACookieAPITest {
	/**
	 * group appears twice, so instance 0 is "a" and instance 1 is "b". The username eve under
	 * OLDDATATAG must not be returned.
	 */
	private static final String COOKIE = "OLDDATATAG=username=eve; JSESSIONID=x; "
		+ "DATATAG=username=alice&shell=/bin/sh&csrftoken=t0k&group=a&group=b; theme=dark";

	private static RSACookieAPI api(String cookie)
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServerName()).thenReturn("localhost");
		when(request.getHeader("Cookie")).thenReturn(cookie);
		return new RSACookieAPI(request);
	}

	@Test
	public void readsUserShellAndTokenAmongOtherCookies()
	{
		RSACookieAPI api = api(COOKIE);
		assertEquals("alice", api.RSAGetUserName());
		assertEquals("/bin/sh", api.RSAGetShellField());
		assertEquals("t0k", api.RSAGetCSRFToken());
	}

	@Test
	public void readsTagFieldByInstance()
	{
		assertEquals("b", api(COOKIE).RSAGetTagField("group", 1));
	}

	@Test
	public void setsTagThenChainsSecondEdit()
	{
		RSACookieAPI api = api("DATATAG=username=alice&group=a");
		// There is one existing group field, so position 1 appends a second one. The chained call
		// at position 0 then replaces the first value, "a", with "b".
		String cookie = api.RSASetTagField("group", "c", 1);
		assertEquals("DATATAG=username=alice&group=a&group=c", cookie);
		assertEquals("DATATAG=username=alice&group=b&group=c", api.RSASetTagField(cookie, "group", "b", 0));
	}

	@Test
	public void deletesTagThenChainsSecondDelete()
	{
		RSACookieAPI api = api(COOKIE);
		// Deleting by name removes both group entries at once.
		String cookie = api.RSADeleteTagField("group");
		assertEquals("DATATAG=username=alice&shell=/bin/sh&csrftoken=t0k", cookie);
		assertEquals("DATATAG=username=alice&shell=/bin/sh", api.RSADeleteTagField(cookie, "csrftoken"));
	}

	@Test
	public void readsWebIDURLForServerName()
	{
		assertEquals("http://localhost:8080/webid", api(COOKIE).RSAGetWebIDURL());
	}

	@Test
	public void reportsNoCookieAndNoSettingsLine()
	{
		// The bare request returns null for both the server name and the Cookie header. Each call
		// therefore fails, and the last-error value changes with each call.
		RSACookieAPI bare = new RSACookieAPI(mock(HttpServletRequest.class));
		assertNull(bare.RSAGetUserName());
		assertEquals(RSACookieAPI.ERROR_VALID_COOKIE_NOT_FOUND, bare.RSAGetLastError());
		assertNull(bare.RSAGetWebIDURL());
		assertEquals(RSACookieAPI.ERROR_CANNOT_ACCESS_SETTINGS, bare.RSAGetLastError());
	}

	@Test
	public void reportsMissingTagsAndBadArguments()
	{
		// DATATAG is present but empty, so field lookups report a missing tag. A negative instance
		// is rejected, and so is position 1 when no group field exists. Position 0 creates the
		// field.
		RSACookieAPI api = api("DATATAG=");
		assertNull(api.RSAGetCSRFToken());
		assertEquals(RSACookieAPI.ERROR_DATA_TAG_NOT_FOUND, api.RSAGetLastError());
		assertNull(api.RSADeleteTagField("group"));
		assertEquals(RSACookieAPI.ERROR_DATA_TAG_NOT_FOUND, api.RSAGetLastError());
		assertNull(api.RSAGetTagField("group", -1));
		assertEquals(RSACookieAPI.ERROR_INVALID_ARGUMENT, api.RSAGetLastError());
		assertNull(api.RSASetTagField("group", "a", 1));
		assertEquals(RSACookieAPI.ERROR_INVALID_ARGUMENT, api.RSAGetLastError());
		assertEquals("DATATAG=group=a", api.RSASetTagField("group", "a", 0));
		assertEquals(RSACookieAPI.NO_ERROR, api.RSAGetLastError());
	}
}
