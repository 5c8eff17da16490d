/*
 * One SDP media block: the m= line fields plus the c= address and a= attributes that CSdp.Parse
 * attaches to it, written back by toString in m=, c=, a= order.
 */
package com.prinelio.sdpparser;

import java.util.Vector;

//
// SDP media class: one m= line with its own c= address and a= lines
//
public class CSdpMedia
{
	public String m_strMedia;
	public int m_iPort;
	public String m_strProtocol;
	public Vector<String> m_clsFmtList = new Vector<String>();
	public String m_strIp;
	public Vector<String> m_clsAttributeList = new Vector<String>();

	// Reads the value of an m= line: media port protocol format...
	boolean Parse(String strValue)
	{
		// For "audio 4000 RTP/AVP 0 8" this gives media audio, port 4000, protocol RTP/AVP and
		// formats 0 and 8. Fewer than four tokens or a non-numeric port fail before any field is
		// set, and formats are appended to the existing list.
		String[] arrToken = strValue.trim().split(" +");
		if (arrToken.length < 4) {
			return false;
		}
		try {
			m_iPort = Integer.parseInt(arrToken[1]);
		}
		catch (NumberFormatException e) {
			return false;
		}
		m_strMedia = arrToken[0];
		m_strProtocol = arrToken[2];
		for (int i = 3; i < arrToken.length; i++) {
			m_clsFmtList.add(arrToken[i]);
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder clsText = new StringBuilder();
		clsText.append("m=").append(m_strMedia).append(" ").append(m_iPort).append(" ").append(m_strProtocol);
		for (String strFmt : m_clsFmtList) {
			clsText.append(" ").append(strFmt);
		}
		clsText.append("\r\n");
		if (m_strIp != null) {
			clsText.append("c=IN IP4 ").append(m_strIp).append("\r\n");
		}
		for (String strAttribute : m_clsAttributeList) {
			clsText.append("a=").append(strAttribute).append("\r\n");
		}
		return clsText.toString();
	}
}
