/*
 * Holds one Via entry: transport, sent-by host and port, and parameters. Create builds one for an
 * outgoing request. Parse reads one entry of a comma-separated Via header and returns the ',' so
 * the caller can go on with the next.
 */
package com.prinelio.sipparser;

/**
 * SIP/2.0/UDP host:port;rport;branch=z9hG4bK...
 */
public class CSipVia extends CSipParameterList
{
    public String m_strTransport;
    public String m_strHost;
    public int m_iPort = 0;

    /**
     * A new branch, and a bare rport so that the server answers with rport= and received=.
     */
    public static CSipVia Create(String strTransport, String strHost, int iPort)
    {
        // The branch is the RFC 3261 magic cookie plus random hex. rport goes in at index 0 so it
        // is written before branch.
        CSipVia clsVia = Create(strTransport, strHost, iPort, "z9hG4bK" + CSipUtility.CreateRandomText());
        if (clsVia != null)
            clsVia.m_clsParamList.add(0, new CSipParameter("rport", null));
        return clsVia;
    }

    public static CSipVia Create(String strTransport, String strHost, int iPort, String strBranch)
    {
        if (strTransport == null || strHost == null)
            return null;
        CSipVia clsVia = new CSipVia();
        clsVia.m_strTransport = strTransport;
        clsVia.m_strHost = strHost;
        clsVia.m_iPort = iPort;
        if (strBranch != null)
            clsVia.AddParameter("branch", strBranch);
        return clsVia;
    }

    /**
     * Returns the position of the ',' that ends the value or the length, or -1.
     */
    public int Parse(String strText, int iPos)
    {
        // The entry ends at the first ',' outside quotes and angle brackets. The ';' search is
        // capped there, so the next entry's parameters are not taken.
        int iEnd = CSipUtility.FindOutside(strText, iPos, ',');
        int iParam = strText.indexOf(';', iPos);
        if (iParam == -1 || iParam > iEnd)
            iParam = iEnd;
        // "SIP/2.0/UDP host:port" splits on the first run of white space. The protocol must have
        // exactly three '/' parts, and only the last one, the transport, is kept.
        String[] arrPart = strText.substring(iPos, iParam).trim().split("\\s+", 2);
        String[] arrProtocol = arrPart[0].split("/");
        if (arrPart.length != 2 || arrProtocol.length != 3)
            return -1;
        m_strTransport = arrProtocol[2];
        // Spaces inside sent-by are removed, so "host : 5060" reads as "host:5060".
        String strHostPort = arrPart[1].replace(" ", "");
        int iColon = strHostPort.lastIndexOf(':');
        // A colon after the last ']' marks a port. In "[::1]" every colon lies before the ']', so
        // the whole text stays the host; plain "host" has neither and keeps port 0.
        if (iColon > strHostPort.lastIndexOf(']'))
        {
            try
            {
                m_iPort = Integer.parseInt(strHostPort.substring(iColon + 1));
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
            strHostPort = strHostPort.substring(0, iColon);
        }
        m_strHost = strHostPort;
        iPos = ParameterListParse(strText, iParam);
        // Only white space may lie between the parameters and the entry's end, else -1.
        if (iPos == -1 || CSipUtility.SkipSpace(strText, iPos) != iEnd)
            return -1;
        return iEnd;
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder();
        // Always writes version 2.0, whatever version was read.
        clsText.append("SIP/2.0/").append(m_strTransport).append(' ').append(m_strHost);
        if (m_iPort > 0)
            clsText.append(':').append(m_iPort);
        ParameterListToString(clsText);
        return clsText.toString();
    }
}
