/*
 * Parses and writes one name-addr value: an optional display name, a URI and header parameters
 * such as tag. Parse finds where the value ends and decides between a quoted name, a bare name,
 * angle brackets or a bare URI. It then parses the URI with CSipUri and passes what follows to
 * ParameterListParse. toString always writes the angle-bracket form, so a bare URI that was read
 * in comes out bracketed.
 */
package com.prinelio.sipparser;

/**
 * A name-addr header value: From, To, Contact, Reply-To, P-Asserted-Identity, Refer-To,
 * Referred-By. The parameter list holds the header parameters (tag, expires).
 */
public class CSipFrom extends CSipParameterList
{
    public String m_strDisplayName;
    public CSipUri m_clsUri;

    public static CSipFrom Create(String strScheme, String strDisplayName, String strUser, String strHost, boolean bNewTag)
    {
        // A true bNewTag adds a random tag; false leaves the tag out.
        return Create(strScheme, strDisplayName, strUser, strHost, bNewTag ? CSipUtility.CreateRandomText() : null);
    }

    /**
     * The tag is written when it is not null.
     */
    public static CSipFrom Create(String strScheme, String strDisplayName, String strUser, String strHost, String strTag)
    {
        CSipFrom clsFrom = new CSipFrom();
        clsFrom.m_clsUri = CSipUri.Create(strScheme, strUser, strHost);
        if (clsFrom.m_clsUri == null)
            return null;
        clsFrom.m_strDisplayName = strDisplayName;
        if (strTag != null)
            clsFrom.AddParameter("tag", strTag);
        return clsFrom;
    }

    public static CSipFrom Create(String strScheme, String strUser, String strHost, boolean bNewTag)
    {
        return Create(strScheme, null, strUser, strHost, bNewTag);
    }

    /**
     * A URI with a port and no tag, as in Contact and Refer-To.
     */
    public static CSipFrom Create(String strScheme, String strUser, String strHost, int iPort)
    {
        CSipFrom clsFrom = Create(strScheme, null, strUser, strHost, false);
        if (clsFrom != null)
            clsFrom.m_clsUri.m_iPort = iPort;
        return clsFrom;
    }

    /**
     * Takes "Name" <uri>;p, Name <uri>;p, <uri>;p and a bare uri;p. Returns the position of the
     * ',' that ends the value or the length, or -1.
     */
    public int Parse(String strText, int iPos)
    {
        int iLen = strText.length();
        iPos = CSipUtility.SkipSpace(strText, iPos);
        // iEnd marks the end of this value, and the later checks require the '<', the URI and the
        // parameters to lie before it.
        int iEnd = CSipUtility.FindOutside(strText, iPos, ',');
        int iOpen = CSipUtility.FindOutside(strText, iPos, '<');
        if (iPos < iLen && strText.charAt(iPos) == '"')
        {
            int iQuoteEnd = CSipUtility.QuoteEnd(strText, iPos);
            if (iQuoteEnd == -1)
                return -1;
            // iQuoteEnd is one past the closing quote, so the quotes are dropped and escaped
            // quotes are restored; a quoted "Bob" before <sip:b@h> gives Bob.
            m_strDisplayName = strText.substring(iPos + 1, iQuoteEnd - 1).replace("\\\"", "\"");
            iOpen = strText.indexOf('<', iQuoteEnd);
            // A quoted name must be followed by '<' within the same value.
            if (iOpen == -1 || iOpen > iEnd)
                return -1;
        }
        else if (iOpen < iEnd)
        {
            // Unquoted text before '<' is the display name, as in Bob <sip:b@h>; spaces alone give
            // no name.
            String strName = strText.substring(iPos, iOpen).trim();
            if (strName.length() > 0)
                m_strDisplayName = strName;
        }
        else
        {
            // With no '<' in this value, the whole value is a bare URI.
            iOpen = -1;
        }
        m_clsUri = new CSipUri();
        int iUriEnd;
        if (iOpen != -1)
        {
            iUriEnd = strText.indexOf('>', iOpen);
            if (iUriEnd == -1 || m_clsUri.Parse(strText.substring(iOpen + 1, iUriEnd), 0) == -1)
                return -1;
            iUriEnd++;
        }
        else
        {
            // A bare URI ends at the first ';', so in sip:a@h;tag=x the tag becomes a header
            // parameter, not a URI parameter.
            iUriEnd = strText.indexOf(';', iPos);
            if (iUriEnd == -1 || iUriEnd > iEnd)
                iUriEnd = iEnd;
            if (m_clsUri.Parse(strText.substring(iPos, iUriEnd).trim(), 0) == -1)
                return -1;
        }
        // Only spaces may follow the parameters before iEnd; anything else fails the parse.
        iPos = ParameterListParse(strText, iUriEnd);
        if (iPos == -1 || CSipUtility.SkipSpace(strText, iPos) != iEnd)
            return -1;
        return iEnd;
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder();
        if (m_strDisplayName != null)
            clsText.append('"').append(m_strDisplayName.replace("\"", "\\\"")).append("\" ");
        clsText.append('<').append(m_clsUri).append('>');
        ParameterListToString(clsText);
        return clsText.toString();
    }
}
