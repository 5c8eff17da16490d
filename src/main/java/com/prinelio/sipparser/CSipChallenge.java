/*
 * Parses and writes the scheme and digest parameters of an authentication challenge, keeping the
 * five named values that CSipCredential needs.
 */
package com.prinelio.sipparser;

import java.util.Vector;

/**
 * WWW-Authenticate / Proxy-Authenticate: Digest realm="..", nonce="..", qop="auth", opaque="..".
 * The fields hold the values without quotes.
 */
public class CSipChallenge
{
    public String m_strType = "Digest";
    public String m_strRealm;
    public String m_strNonce;
    public String m_strOpaque;
    public String m_strQop;
    public String m_strAlgorithm;

    public int Parse(String strText, int iPos)
    {
        Vector<CSipParameter> clsList = new Vector<CSipParameter>();
        // AuthParameterParse returns the scheme and fills the list with the named parameters. A
        // null scheme fails the parse, and any parameter absent from the list leaves its field
        // null.
        m_strType = CSipUtility.AuthParameterParse(clsList, strText.substring(iPos));
        if (m_strType == null)
            return -1;
        m_strRealm = CSipUtility.ParameterSearch(clsList, "realm");
        m_strNonce = CSipUtility.ParameterSearch(clsList, "nonce");
        m_strOpaque = CSipUtility.ParameterSearch(clsList, "opaque");
        m_strQop = CSipUtility.ParameterSearch(clsList, "qop");
        m_strAlgorithm = CSipUtility.ParameterSearch(clsList, "algorithm");
        return strText.length();
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder(m_strType);
        // realm and nonce are always written, quoted. algorithm is written bare, while qop and
        // opaque are quoted, and all three appear only when present.
        clsText.append(" realm=\"").append(m_strRealm).append("\", nonce=\"").append(m_strNonce).append('"');
        if (m_strAlgorithm != null)
            clsText.append(", algorithm=").append(m_strAlgorithm);
        if (m_strQop != null)
            clsText.append(", qop=\"").append(m_strQop).append('"');
        if (m_strOpaque != null)
            clsText.append(", opaque=\"").append(m_strOpaque).append('"');
        return clsText.toString();
    }
}
