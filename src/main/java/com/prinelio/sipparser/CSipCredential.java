/*
 * Builds, parses and writes the digest credentials a client sends back after a challenge.
 * CreateFromChallenge copies realm, nonce and opaque from a CSipChallenge and computes the
 * response hash with Md5. Parse reads the same fields from header text, and toString writes them
 * in a fixed order.
 */
package com.prinelio.sipparser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * Authorization / Proxy-Authorization: an RFC 2617 MD5 digest answer to a CSipChallenge.
 */
public class CSipCredential
{
    public String m_strType = "Digest";
    public String m_strUserName;
    public String m_strRealm;
    public String m_strNonce;
    public String m_strUri;
    public String m_strResponse;
    public String m_strAlgorithm;
    public String m_strCnonce;
    public String m_strNonceCount;
    public String m_strQop;
    public String m_strOpaque;

    /**
     * response = MD5(HA1:nonce:HA2), or MD5(HA1:nonce:nc:cnonce:auth:HA2) where the challenge
     * offers qop auth; HA1 = MD5(user:realm:password), HA2 = MD5(method:uri). null without realm,
     * nonce, user or password.
     */
    public static CSipCredential CreateFromChallenge(CSipChallenge clsChallenge, String strUserName, String strUri, String strPassWord, String strMethod)
    {
        // Returning null tells the caller that no answer can be built; uri and method are not
        // checked.
        if (clsChallenge.m_strRealm == null || clsChallenge.m_strNonce == null || strUserName == null || strPassWord == null)
            return null;
        CSipCredential clsCredential = new CSipCredential();
        clsCredential.m_strUserName = strUserName;
        clsCredential.m_strRealm = clsChallenge.m_strRealm;
        clsCredential.m_strNonce = clsChallenge.m_strNonce;
        clsCredential.m_strUri = strUri;
        // MD5 is set whatever algorithm the challenge named, since Md5 is the only hash used here.
        clsCredential.m_strAlgorithm = "MD5";
        clsCredential.m_strOpaque = clsChallenge.m_strOpaque;
        // Example: user 1001 with password secret in realm R gives HA1 = MD5("1001:R:secret"), and
        // an INVITE to uri U gives HA2 = MD5("INVITE:U").
        String strHa1 = Md5(strUserName + ":" + clsChallenge.m_strRealm + ":" + strPassWord);
        String strHa2 = Md5(strMethod + ":" + strUri);
        boolean bQopAuth = false;
        if (clsChallenge.m_strQop != null)
        {
            // qop may list several options. "auth, auth-int" selects auth, but "auth-int" alone
            // does not, and then the form without nc and cnonce is used.
            for (String strQop : clsChallenge.m_strQop.split(","))
                bQopAuth |= strQop.trim().equalsIgnoreCase("auth");
        }
        if (bQopAuth)
        {
            clsCredential.m_strQop = "auth";
            // Each credential made here counts this as the nonce's first use and pairs it with a
            // fresh random cnonce, so the hashed text is HA1:nonce:00000001:cnonce:auth:HA2.
            clsCredential.m_strNonceCount = "00000001";
            clsCredential.m_strCnonce = CSipUtility.CreateRandomText();
            clsCredential.m_strResponse = Md5(strHa1 + ":" + clsChallenge.m_strNonce + ":" + clsCredential.m_strNonceCount
                    + ":" + clsCredential.m_strCnonce + ":auth:" + strHa2);
        }
        else
        {
            clsCredential.m_strResponse = Md5(strHa1 + ":" + clsChallenge.m_strNonce + ":" + strHa2);
        }
        return clsCredential;
    }

    private static String Md5(String strText)
    {
        try
        {
            StringBuilder clsHex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so -1 is written ff and the
            // result is always 32 characters long.
            for (byte cByte : MessageDigest.getInstance("MD5").digest(strText.getBytes(StandardCharsets.UTF_8)))
                clsHex.append(String.format("%02x", cByte));
            return clsHex.toString();
        }
        catch (Exception e)
        {
            // MessageDigest must support MD5 on every Java platform, so this is reached only when
            // the runtime lacks it.
            throw new IllegalStateException(e);
        }
    }

    public int Parse(String strText, int iPos)
    {
        Vector<CSipParameter> clsList = new Vector<CSipParameter>();
        // Fields missing from the header stay null; a null scheme fails the parse.
        m_strType = CSipUtility.AuthParameterParse(clsList, strText.substring(iPos));
        if (m_strType == null)
            return -1;
        m_strUserName = CSipUtility.ParameterSearch(clsList, "username");
        m_strRealm = CSipUtility.ParameterSearch(clsList, "realm");
        m_strNonce = CSipUtility.ParameterSearch(clsList, "nonce");
        m_strUri = CSipUtility.ParameterSearch(clsList, "uri");
        m_strResponse = CSipUtility.ParameterSearch(clsList, "response");
        m_strAlgorithm = CSipUtility.ParameterSearch(clsList, "algorithm");
        m_strCnonce = CSipUtility.ParameterSearch(clsList, "cnonce");
        m_strNonceCount = CSipUtility.ParameterSearch(clsList, "nc");
        m_strQop = CSipUtility.ParameterSearch(clsList, "qop");
        m_strOpaque = CSipUtility.ParameterSearch(clsList, "opaque");
        return strText.length();
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder(m_strType);
        // username, realm, nonce, uri and response are always written and quoted; algorithm is
        // written bare.
        clsText.append(" username=\"").append(m_strUserName).append("\", realm=\"").append(m_strRealm)
            .append("\", nonce=\"").append(m_strNonce).append("\", uri=\"").append(m_strUri)
            .append("\", response=\"").append(m_strResponse).append("\", algorithm=").append(m_strAlgorithm);
        // cnonce and nc are written together, keyed on cnonce alone; qop is written bare.
        if (m_strCnonce != null)
            clsText.append(", cnonce=\"").append(m_strCnonce).append("\", nc=").append(m_strNonceCount);
        if (m_strQop != null)
            clsText.append(", qop=").append(m_strQop);
        if (m_strOpaque != null)
            clsText.append(", opaque=\"").append(m_strOpaque).append('"');
        return clsText.toString();
    }
}
