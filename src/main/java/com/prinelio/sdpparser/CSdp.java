/*
 * Holds an SDP body as session fields, session attributes and a list of media blocks; Parse reads
 * it from text and toString writes it back. Parse walks the lines in order. c= and a= lines belong
 * to the session until the first m= line and to the latest media block after it, while v=, o=, s=
 * and t= are only taken before any m=. The getters look up a media block by its type with
 * SelectMedia and fall back to session-level values. Create and CreateWithSrtp build a new body
 * with one audio stream.
 */
package com.prinelio.sdpparser;

import java.util.Vector;

//
// SDP class: session lines, then the media list
//
public class CSdp
{
	public String m_strVersion;
	public String m_strOrigin;
	public String m_strSessionName;
	public String m_strIp;
	public String m_strTime;
	public Vector<String> m_clsAttributeList = new Vector<String>();
	public Vector<CSdpMedia> m_clsMediaList = new Vector<CSdpMedia>();

	/**
	 * Lines may end in CRLF or LF, and blank lines are skipped. Any other line not shaped letter
	 * '=' fails the whole parse, as does an m= line that CSdpMedia rejects. Results are appended
	 * to the existing lists, so parsing into a used object adds to what is already there.
	 */
	public boolean Parse(String strText)
	{
		CSdpMedia clsMedia = null;
		for (String strLine : strText.split("\r?\n")) {
			if (strLine.length() == 0) {
				continue;
			}
			if (strLine.length() < 2 || !Character.isLetter(strLine.charAt(0)) || strLine.charAt(1) != '=') {
				return false;
			}
			char cType = strLine.charAt(0);
			String strValue = strLine.substring(2);
			if (cType == 'm') {
				clsMedia = new CSdpMedia();
				if (!clsMedia.Parse(strValue)) {
					return false;
				}
				m_clsMediaList.add(clsMedia);
			}
			else if (cType == 'c') {
				// c=IN IP4 address
				String[] arrToken = strValue.trim().split(" +");
				// For "c=IN IP4 host" the tokens are IN, IP4 and host, and host is kept; with
				// fewer than three tokens the address becomes null.
				String strIp = (arrToken.length >= 3) ? arrToken[2] : null;
				if (clsMedia == null) {
					m_strIp = strIp;
				} else {
					clsMedia.m_strIp = strIp;
				}
			}
			else if (cType == 'a') {
				(clsMedia == null ? m_clsAttributeList : clsMedia.m_clsAttributeList).add(strValue);
			}
			else if (clsMedia == null) {
				// v=, o=, s= and t= lines after the first m= line fall through unread, and unknown
				// letters are ignored at either level.
				if (cType == 'v') {
					m_strVersion = strValue;
				} else if (cType == 'o') {
					m_strOrigin = strValue;
				} else if (cType == 's') {
					m_strSessionName = strValue;
				} else if (cType == 't') {
					m_strTime = strValue;
				}
			}
		}
		return true;
	}

	/**
	 * The session c= address wins; otherwise the first media block's own address is returned, and
	 * that may itself be null.
	 */
	public String GetIp()
	{
		if (m_strIp != null) {
			return m_strIp;
		}
		if (m_clsMediaList.size() > 0) {
			return m_clsMediaList.get(0).m_strIp;
		}
		return null;
	}

	public int GetPort(String strMedia)
	{
		CSdpMedia clsMedia = SelectMedia(strMedia);
		// Returns 0 when no media block of that type exists; with several blocks of that type,
		// only the first counts.
		return (clsMedia == null) ? 0 : clsMedia.m_iPort;
	}

	public String GetDirection(String strMedia)
	{
		CSdpMedia clsMedia = SelectMedia(strMedia);
		// Looks for a sendrecv, sendonly, recvonly or inactive attribute in the media block first,
		// then in the session; null when neither has one.
		String strDirection = (clsMedia == null) ? null : SelectDirection(clsMedia.m_clsAttributeList);
		return (strDirection != null) ? strDirection : SelectDirection(m_clsAttributeList);
	}

	// a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEY|2^20|1:32
	public String GetSrtpKey(String strMedia)
	{
		String[] arrToken = SelectCrypto(strMedia);
		if (arrToken == null || arrToken.length < 3 || !arrToken[2].startsWith("inline:")) {
			return null;
		}
		// For the crypto line shown above, the tokens after "crypto:" are 1, the suite and
		// "inline:KEY|2^20|1:32". Dropping "inline:" and cutting at the first '|' leaves KEY, so
		// the lifetime and key index are not returned.
		return arrToken[2].substring(7).split("\\|")[0];
	}

	public String GetSrtpAlgorithm(String strMedia)
	{
		String[] arrToken = SelectCrypto(strMedia);
		// The second token of the block's first crypto line is the suite name.
		return (arrToken == null || arrToken.length < 2) ? null : arrToken[1];
	}

	public static CSdp Create(String strIp, int iPort, String strDirection, int[] arrCodec)
	{
		CSdp clsSdp = new CSdp();
		// Seconds since the epoch serve as both session id and version in o=; for example, 1234567
		// ms gives "- 1234 1234 IN IP4 <ip>".
		long iId = System.currentTimeMillis() / 1000;
		clsSdp.m_strVersion = "0";
		clsSdp.m_strOrigin = "- " + iId + " " + iId + " IN IP4 " + strIp;
		clsSdp.m_strSessionName = "-";
		clsSdp.m_strIp = strIp;
		clsSdp.m_strTime = "0 0";

		CSdpMedia clsMedia = new CSdpMedia();
		clsMedia.m_strMedia = "audio";
		clsMedia.m_iPort = iPort;
		clsMedia.m_strProtocol = "RTP/AVP";
		// With no codecs, the stream offers only payload type 0.
		if (arrCodec == null || arrCodec.length == 0) {
			clsMedia.m_clsFmtList.add("0");
		} else {
			for (int iCodec : arrCodec) {
				clsMedia.m_clsFmtList.add(String.valueOf(iCodec));
			}
		}
		// The direction goes in as a bare attribute, so GetDirection finds it only if it is one of
		// the four direction words.
		if (strDirection != null) {
			clsMedia.m_clsAttributeList.add(strDirection);
		}
		clsSdp.m_clsMediaList.add(clsMedia);
		return clsSdp;
	}

	public static CSdp CreateWithSrtp(String strIp, int iPort, String strDirection, int[] arrCodec, String[] arrAlgorithm, String strKey)
	{
		CSdp clsSdp = Create(strIp, iPort, strDirection, arrCodec);
		// Create always adds exactly one media block, so index 0 is the audio stream.
		CSdpMedia clsMedia = clsSdp.m_clsMediaList.get(0);
		clsMedia.m_strProtocol = "RTP/SAVP";
		// Tags count from 1 and every suite carries the same key; for example, two suites give
		// crypto:1 and crypto:2 lines ending in the same inline:key.
		for (int i = 0; i < arrAlgorithm.length; i++) {
			clsMedia.m_clsAttributeList.add("crypto:" + (i + 1) + " " + arrAlgorithm[i] + " inline:" + strKey);
		}
		return clsSdp;
	}

	public static CSdp CreateWithSrtp(String strIp, int iPort, String strDirection, int[] arrCodec, String strAlgorithm, String strKey)
	{
		return CreateWithSrtp(strIp, iPort, strDirection, arrCodec, new String[] { strAlgorithm }, strKey);
	}

	@Override
	public String toString()
	{
		StringBuilder clsText = new StringBuilder();
		AppendLine(clsText, "v=", m_strVersion);
		AppendLine(clsText, "o=", m_strOrigin);
		AppendLine(clsText, "s=", m_strSessionName);
		// c= sits between s= and t=, and like every session line it is left out when its value is
		// null.
		AppendLine(clsText, "c=IN IP4 ", m_strIp);
		AppendLine(clsText, "t=", m_strTime);
		for (String strAttribute : m_clsAttributeList) {
			AppendLine(clsText, "a=", strAttribute);
		}
		for (CSdpMedia clsMedia : m_clsMediaList) {
			clsText.append(clsMedia.toString());
		}
		return clsText.toString();
	}

	private static void AppendLine(StringBuilder clsText, String strName, String strValue)
	{
		if (strValue != null) {
			clsText.append(strName).append(strValue).append("\r\n");
		}
	}

	private CSdpMedia SelectMedia(String strMedia)
	{
		for (CSdpMedia clsMedia : m_clsMediaList) {
			// An exact, case-sensitive match on the media type; a null strMedia matches nothing.
			if (clsMedia.m_strMedia.equals(strMedia)) {
				return clsMedia;
			}
		}
		return null;
	}

	private static String SelectDirection(Vector<String> clsAttributeList)
	{
		for (String strAttribute : clsAttributeList) {
			if (strAttribute.equals("sendrecv") || strAttribute.equals("sendonly")
				|| strAttribute.equals("recvonly") || strAttribute.equals("inactive")) {
				return strAttribute;
			}
		}
		return null;
	}

	// the tokens of that media's first crypto line: tag, suite, key parameters
	private String[] SelectCrypto(String strMedia)
	{
		CSdpMedia clsMedia = SelectMedia(strMedia);
		if (clsMedia != null) {
			for (String strAttribute : clsMedia.m_clsAttributeList) {
				if (strAttribute.startsWith("crypto:")) {
					// Only the first crypto attribute of the block is used; if no block has that
					// media type, the result is null.
					return strAttribute.substring(7).trim().split(" +");
				}
			}
		}
		return null;
	}
}
