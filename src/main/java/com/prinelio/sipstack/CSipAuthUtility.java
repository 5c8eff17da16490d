/*
 * Adds digest credentials to a request that is being resent after a challenge. Only the first
 * challenge in the response's WWW-Authenticate list and the first in its Proxy-Authenticate list
 * are answered. Each is turned into a credential for the configured auth user, password and
 * request method, using "sip:" plus the server IP as the digest URI. It returns false when a
 * credential cannot be built, and true otherwise, including when the response carries no
 * challenge.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipChallenge;
import com.prinelio.sipparser.CSipCredential;
import com.prinelio.sipparser.CSipMessage;

import java.util.Vector;

//
// SIP password authentication setup class
//
class CSipAuthUtility
{
	static boolean AddAuthorization(CSipStackSetup clsSetup, CSipMessage clsRequest, CSipMessage clsResponse)
	{
		if (clsResponse.m_clsWwwAuthenticateList != null) {
			// get(0) assumes a non-empty list; an empty list throws IndexOutOfBoundsException.
			CSipChallenge clsChallenge = clsResponse.m_clsWwwAuthenticateList.get(0);
			if (clsChallenge != null) {
				String strUri = "sip:" + clsSetup.m_strSipServerIp;
				CSipCredential clsCredential = CSipCredential.CreateFromChallenge(clsChallenge, 
													clsSetup.m_strAuthUserId, strUri, clsSetup.m_strUserPassWord, clsRequest.m_strSipMethod);
				if (clsCredential == null) {
					return false;
				}
				// A new list replaces any credentials the request already carried, so a resend
				// holds only the latest answer.
				if ((clsRequest.m_clsAuthorizationList = new Vector<CSipCredential>()) == null) {
					return false;
				}
				clsRequest.m_clsAuthorizationList.add(clsCredential);
			}
		}
		if (clsResponse.m_clsProxyAuthenticateList != null) {
			CSipChallenge clsChallenge = clsResponse.m_clsProxyAuthenticateList.get(0);
			if (clsChallenge != null) {
				String strUri = "sip:" + clsSetup.m_strSipServerIp;
				CSipCredential clsCredential = CSipCredential.CreateFromChallenge(clsChallenge, 
														clsSetup.m_strAuthUserId, strUri, clsSetup.m_strUserPassWord, clsRequest.m_strSipMethod);
				if (clsCredential == null) {
					return false;
				}
				if ((clsRequest.m_clsProxyAuthorizationList = new Vector<CSipCredential>()) == null) {
					return false;
				}
				clsRequest.m_clsProxyAuthorizationList.add(clsCredential);
			}
		}
		return true;
	}
}
