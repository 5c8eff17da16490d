/*
 * Checks that SDP text built by CSdp.Create and CSdp.CreateWithSrtp parses back to the same
 * address, port, profile, format list, direction and SRTP data. It also checks that a direction
 * attribute is read at session level and at media level, and that malformed lines make Parse
 * return false. The Parse helper asserts success first, so each test can read the getters
 * directly.
 */
package com.prinelio.sdpparser;

import static org.junit.Assert.*;

import org.junit.Test;

public class CSdpTest
{
	/**
	 * Fails the test at once if Parse returns false, so no assertion runs against a partly filled
	 * object.
	 */
	private static CSdp Parse(String strText)
	{
		CSdp clsSdp = new CSdp();
		assertTrue(clsSdp.Parse(strText));
		return clsSdp;
	}

	@Test
	public void testCreatedOfferParsesBack()
	{
		// Formats 8 and 0 keep the order they were given in. There is no crypto line, so
		// GetSrtpKey is null, and there is no video media line, so GetPort("video") gives 0.
		CSdp clsSdp = Parse(CSdp.Create("10.0.0.5", 4000, "sendonly", new int[] { 8, 0 }).toString());
		assertEquals("10.0.0.5", clsSdp.GetIp());
		assertEquals(4000, clsSdp.GetPort("audio"));
		assertEquals("RTP/AVP", clsSdp.m_clsMediaList.get(0).m_strProtocol);
		assertEquals("[8, 0]", clsSdp.m_clsMediaList.get(0).m_clsFmtList.toString());
		assertEquals("sendonly", clsSdp.GetDirection("audio"));
		assertNull(clsSdp.GetSrtpKey("audio"));
		assertEquals(0, clsSdp.GetPort("video"));

		// A null format array still yields the single format 0. With two suites listed,
		// GetSrtpAlgorithm returns the first one given, and both share the one key.
		clsSdp = Parse(CSdp.CreateWithSrtp("10.0.0.6", 4002, "sendrecv", null,
			new String[] { "ARIA_CM_128_HMAC_SHA1_80", "AES_CM_128_HMAC_SHA1_80" }, "S2V5").toString());
		assertEquals("10.0.0.6", clsSdp.GetIp());
		assertEquals(4002, clsSdp.GetPort("audio"));
		assertEquals("RTP/SAVP", clsSdp.m_clsMediaList.get(0).m_strProtocol);
		assertEquals("[0]", clsSdp.m_clsMediaList.get(0).m_clsFmtList.toString());
		assertEquals("sendrecv", clsSdp.GetDirection("audio"));
		assertEquals("S2V5", clsSdp.GetSrtpKey("audio"));
		assertEquals("ARIA_CM_128_HMAC_SHA1_80", clsSdp.GetSrtpAlgorithm("audio"));
	}

	@Test
	public void testDirectionSessionAndMediaLevel()
	{
		// The session-level a=recvonly applies to the audio media, which has no direction of its
		// own. The c= line under the media line supplies GetIp.
		String strSession = "v=0\no=- 1 1 IN IP4 10.0.0.7\ns=-\nt=0 0\na=recvonly\n";
		CSdp clsSdp = Parse(strSession + "m=audio 5000 RTP/AVP 0\nc=IN IP4 10.0.0.8\n");
		assertEquals("recvonly", clsSdp.GetDirection("audio"));
		assertEquals("10.0.0.8", clsSdp.GetIp());

		// CRLF endings are accepted. The media-level a=inactive wins over the session's recvonly,
		// and the key is the inline value up to the first '|', with the lifetime and MKI fields
		// dropped.
		clsSdp = Parse(strSession + "m=audio 5000 RTP/SAVP 0\r\na=inactive\r\n"
			+ "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:QUJD|2^20|1:32\r\n");
		assertEquals("inactive", clsSdp.GetDirection("audio"));
		assertEquals("QUJD", clsSdp.GetSrtpKey("audio"));
	}

	@Test
	public void testMalformedLinesFail()
	{
		// Three failures: a line without the "x=" form, a media line with no format, and a
		// non-numeric port.
		assertFalse(new CSdp().Parse("v=0\nbogus line\n"));
		assertFalse(new CSdp().Parse("v=0\nm=audio 5000 RTP/AVP\n"));
		assertFalse(new CSdp().Parse("v=0\nm=audio port RTP/AVP 0\n"));
	}
}
