/*
 * Parses and writes a SIP-style URI: scheme, optional user, host, optional port, ;parameters in
 * the base list and ?headers in their own list. Parse first finds the scheme colon, the '?' and
 * the first ';' before it. It then searches backward from that ';' for the '@' and the port colon.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/**
 * scheme:user@host:port;parameters?name=value&name=value
 */
public class CSipUri extends CSipParameterList
{
    public String m_strScheme;
    public String m_strUser;
    public String m_strHost;
    /**
     * 0 means no port; toString leaves the port out then.
     */
    public int m_iPort = 0;
    /**
     * Headers after '?', with a null value for a name that has no '='.
     */
    public Vector<CSipParameter> m_clsHeaderList = new Vector<CSipParameter>();

    public static CSipUri Create(String strScheme, String strUser, String strHost)
    {
        if (strScheme == null || strHost == null)
            return null;
        CSipUri clsUri = new CSipUri();
        clsUri.m_strScheme = strScheme;
        clsUri.m_strUser = strUser;
        clsUri.m_strHost = strHost;
        return clsUri;
    }

    public static CSipUri Create(String strScheme, String strHost)
    {
        return Create(strScheme, null, strHost);
    }

    /**
     * The header value is written as given.
     */
    public void AddHeaderParameter(String strName, String strValue)
    {
        m_clsHeaderList.add(new CSipParameter(strName, strValue));
    }

    /**
     * Reads the URI from iPos to the end of strText. Returns the end position, or -1.
     */
    public int Parse(String strText, int iPos)
    {
        int iLen = strText.length();
        int iColon = strText.indexOf(':', iPos);
        // The scheme needs at least one character before its colon, so text with no colon or one
        // starting with ':' fails.
        if (iColon <= iPos)
            return -1;
        m_strScheme = strText.substring(iPos, iColon).trim();
        int iEnd = strText.indexOf('?', iColon);
        if (iEnd == -1)
            iEnd = iLen;
        // Only a ';' before '?' starts the parameters; a ';' inside the header part stays with the
        // headers.
        int iParam = strText.indexOf(';', iColon);
        if (iParam == -1 || iParam > iEnd)
            iParam = iEnd;
        int iHost = iColon + 1;
        // The last '@' before the parameters splits user from host, so "sip:a@b@host" gives user
        // "a@b" and host "host".
        int iAt = strText.lastIndexOf('@', iParam - 1);
        if (iAt >= iHost)
        {
            m_strUser = strText.substring(iHost, iAt);
            iHost = iAt + 1;
        }
        int iPortPos = strText.lastIndexOf(':', iParam - 1);
        // A colon is a port only when it comes after the host start and no ']' follows it. So
        // "[::1]" stays a whole IPv6 host, while "[::1]:5060" gives port 5060.
        if (iPortPos < iHost || strText.lastIndexOf(']', iParam - 1) > iPortPos)
            iPortPos = iParam;
        m_strHost = strText.substring(iHost, iPortPos).trim();
        if (m_strHost.length() == 0)
            return -1;
        if (iPortPos < iParam)
        {
            try
            {
                m_iPort = Integer.parseInt(strText.substring(iPortPos + 1, iParam).trim());
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        // The parameters are read from text cut at '?' and must end exactly there; anything left
        // over fails.
        if (ParameterListParse(strText.substring(0, iEnd), iParam) != iEnd)
            return -1;
        if (iEnd < iLen)
        {
            // Pairs split on '&' and on the first '=' only; names and values are kept undecoded.
            for (String strHeader : strText.substring(iEnd + 1).split("&"))
            {
                int iEqual = strHeader.indexOf('=');
                if (iEqual == -1)
                    AddHeaderParameter(strHeader, null);
                else
                    AddHeaderParameter(strHeader.substring(0, iEqual), strHeader.substring(iEqual + 1));
            }
        }
        // The URI always takes the rest of strText.
        return iLen;
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder();
        clsText.append(m_strScheme).append(':');
        if (m_strUser != null)
            clsText.append(m_strUser).append('@');
        clsText.append(m_strHost);
        // A port of 0 or less is not written.
        if (m_iPort > 0)
            clsText.append(':').append(m_iPort);
        ParameterListToString(clsText);
        for (int i = 0; i < m_clsHeaderList.size(); i++)
        {
            CSipParameter clsHeader = m_clsHeaderList.get(i);
            clsText.append(i == 0 ? '?' : '&').append(clsHeader.m_strName);
            if (clsHeader.m_strValue != null)
                clsText.append('=').append(clsHeader.m_strValue);
        }
        return clsText.toString();
    }
}
