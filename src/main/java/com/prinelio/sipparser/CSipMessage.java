/*
 * Represents one SIP request or response as typed fields and converts it both ways. Parse reads
 * the start line itself and hands the rest to the inherited Parse. SetHeader, which overrides the
 * inherited hook, routes known names, including compact forms, into typed fields and the rest to
 * the inherited AddHeader. toString writes the fields back in a fixed order followed by the body.
 * CreateResponse derives a response from a request by sharing its Via, From, Call-ID and CSeq
 * objects.
 */
package com.prinelio.sipparser;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.Supplier;

/**
 * A SIP request or response. Headers without a field here stay in the header list.
 */
public class CSipMessage extends CSipMessageHeaderType
{
    public String m_strSipMethod;
    public CSipUri m_clsReqUri;
    public String m_strSipVersion;
    public int m_iStatusCode;
    public String m_strReasonPhrase;
    public Vector<CSipVia> m_clsViaList;
    public CSipFrom m_clsFrom;
    public CSipFrom m_clsTo;
    public CSipCallId m_clsCallId;
    public CSipCSeq m_clsCSeq;
    public Vector<CSipFrom> m_clsContactList;
    /**
     * -1 means no Expires header.
     */
    public int m_iExpires = -1;
    /**
     * -1 means no Max-Forwards header.
     */
    public int m_iMaxForwards = -1;
    public String m_strAllow;
    public String m_strReferTo;
    public String m_strReferredBy;
    public CSipReplaces m_clsReplaces;
    public Vector<CSipChallenge> m_clsWwwAuthenticateList;
    public Vector<CSipChallenge> m_clsProxyAuthenticateList;
    public Vector<CSipCredential> m_clsAuthorizationList;
    public Vector<CSipCredential> m_clsProxyAuthorizationList;
    public String m_strStatusInfo;
    /**
     * Always present; a Server-Info header only changes its m_bEnabled flag, and toString never
     * writes it.
     */
    public CSipServerInfo m_clsServerInfo = new CSipServerInfo();
    public String m_strUserAgent;
    public CSipContentType m_clsContentType;
    /**
     * Read from the header but not used to size the body; toString computes its own value.
     */
    public int m_iContentLength = 0;
    /**
     * Null when nothing follows the header block.
     */
    public String m_strBody;

    /**
     * Reads the start line, the headers and the body (all after the empty line). Returns the
     * length, or -1 on a malformed start line or header.
     */
    public int Parse(String strText)
    {
        int iLineEnd = strText.indexOf('\n');
        if (iLineEnd == -1)
            return -1;
        // The start line is split into at most three parts at spaces, so "SIP/2.0 180 Session
        // Progress" keeps the whole reason phrase; trim removes the '\r' of a CRLF line end.
        String[] arrPart = strText.substring(0, iLineEnd).trim().split(" ", 3);
        if (arrPart.length < 2)
            return -1;
        // A first part that starts with SIP/ marks a response; a status line with no phrase gets
        // an empty one.
        if (arrPart[0].startsWith("SIP/"))
        {
            m_strSipVersion = arrPart[0];
            try
            {
                m_iStatusCode = Integer.parseInt(arrPart[1]);
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
            m_strReasonPhrase = arrPart.length == 3 ? arrPart[2] : "";
        }
        else
        {
            // A request needs a method, a URI and a version that starts with SIP/, as in "INVITE
            // sip:1002@h SIP/2.0".
            if (arrPart.length != 3 || !arrPart[2].startsWith("SIP/"))
                return -1;
            m_strSipMethod = arrPart[0];
            m_clsReqUri = new CSipUri();
            if (m_clsReqUri.Parse(arrPart[1], 0) == -1)
                return -1;
            m_strSipVersion = arrPart[2];
        }
        // The inherited parse returns the body offset relative to the text after the start line,
        // so iLineEnd + 1 is added back.
        int iBody = super.Parse(strText.substring(iLineEnd + 1));
        if (iBody == -1)
            return -1;
        // The body is everything after that offset; Content-Length does not cut it.
        m_strBody = strText.substring(iLineEnd + 1 + iBody);
        if (m_strBody.length() == 0)
            m_strBody = null;
        return strText.length();
    }

    @Override
    boolean SetHeader(String strName, String strValue)
    {
        // Names are compared lower-cased, so Via, VIA and the compact v all match here.
        // Single-value headers replace any earlier value of the same name, while Via, Contact and
        // the authentication headers accumulate.
        switch (strName.toLowerCase())
        {
            case "v":
            case "via":
                // Returning false marks the header as malformed.
                m_clsViaList = AddList(m_clsViaList, strValue, CSipVia::new);
                return m_clsViaList != null;
            case "m":
            case "contact":
                m_clsContactList = AddList(m_clsContactList, strValue, CSipFrom::new);
                return m_clsContactList != null;
            case "f":
            case "from":
                m_clsFrom = new CSipFrom();
                return m_clsFrom.Parse(strValue, 0) != -1;
            case "t":
            case "to":
                m_clsTo = new CSipFrom();
                return m_clsTo.Parse(strValue, 0) != -1;
            case "i":
            case "call-id":
                m_clsCallId = new CSipCallId();
                return m_clsCallId.Parse(strValue, 0) != -1;
            case "cseq":
                m_clsCSeq = new CSipCSeq();
                return m_clsCSeq.Parse(strValue, 0) != -1;
            case "expires":
                // A value of exactly -1 is also treated as malformed, since -1 is the failure
                // value of ParseNumber.
                m_iExpires = ParseNumber(strValue);
                return m_iExpires != -1;
            case "max-forwards":
                m_iMaxForwards = ParseNumber(strValue);
                return m_iMaxForwards != -1;
            case "l":
            case "content-length":
                m_iContentLength = ParseNumber(strValue);
                return m_iContentLength != -1;
            case "c":
            case "content-type":
                m_clsContentType = new CSipContentType();
                return m_clsContentType.Parse(strValue, 0) != -1;
            case "allow":
                m_strAllow = strValue;
                return true;
            case "r":
            case "refer-to":
                m_strReferTo = strValue;
                return true;
            case "b":
            case "referred-by":
                m_strReferredBy = strValue;
                return true;
            case "replaces":
                m_clsReplaces = new CSipReplaces();
                return m_clsReplaces.Parse(strValue, 0) != -1;
            case "www-authenticate":
            case "proxy-authenticate":
                CSipChallenge clsChallenge = new CSipChallenge();
                if (clsChallenge.Parse(strValue, 0) == -1)
                    return false;
                // Both names share the same parse, and the header's own name picks the list.
                if (strName.equalsIgnoreCase("www-authenticate"))
                    m_clsWwwAuthenticateList = AddValue(m_clsWwwAuthenticateList, clsChallenge);
                else
                    m_clsProxyAuthenticateList = AddValue(m_clsProxyAuthenticateList, clsChallenge);
                return true;
            case "authorization":
            case "proxy-authorization":
                CSipCredential clsCredential = new CSipCredential();
                if (clsCredential.Parse(strValue, 0) == -1)
                    return false;
                if (strName.equalsIgnoreCase("authorization"))
                    m_clsAuthorizationList = AddValue(m_clsAuthorizationList, clsCredential);
                else
                    m_clsProxyAuthorizationList = AddValue(m_clsProxyAuthorizationList, clsCredential);
                return true;
            case "status-info":
                m_strStatusInfo = strValue;
                return true;
            case "server-info":
                // Only the word disabled, in any case, turns it off; any other value turns it on.
                m_clsServerInfo.m_bEnabled = !strValue.equalsIgnoreCase("disabled");
                return true;
            case "user-agent":
                m_strUserAgent = strValue;
                return true;
            default:
                // Names not recognized above are handed to the inherited AddHeader unchanged.
                return AddHeader(strName, strValue);
        }
    }

    private static int ParseNumber(String strValue)
    {
        try
        {
            return Integer.parseInt(strValue);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Adds each comma-separated Via or Contact value; null on a malformed one.
     */
    private static <T extends CSipParameterList> Vector<T> AddList(Vector<T> clsList, String strValue, Supplier<T> clsCreate)
    {
        // Each Parse returns the position of the ',' ending its value, or the text's length, and
        // the loop's ++ steps past the comma. For "<sip:a@h>, <sip:b@h>" the first value ends at 9
        // and parsing resumes at 10. The second value then returns 20, which ends the loop.
        for (int iPos = 0; iPos < strValue.length(); iPos++)
        {
            T clsValue = clsCreate.get();
            iPos = clsValue.Parse(strValue, iPos);
            // A malformed value makes the whole result null, which SetHeader stores and reports as
            // failure.
            if (iPos == -1)
                return null;
            clsList = AddValue(clsList, clsValue);
        }
        return clsList;
    }

    private static <T> Vector<T> AddValue(Vector<T> clsList, T clsValue)
    {
        // The list is created on the first value, so null stays the marker for a header that never
        // appeared.
        if (clsList == null)
            clsList = new Vector<T>();
        clsList.add(clsValue);
        return clsList;
    }

    /**
     * The request's method, or for a response the CSeq method.
     */
    public String GetMethod()
    {
        if (m_strSipMethod != null)
            return m_strSipMethod;
        // For a response carrying "CSeq: 2 BYE" this gives BYE; it gives null when there is no
        // CSeq.
        return m_clsCSeq == null ? null : m_clsCSeq.m_strMethod;
    }

    public boolean IsMethod(String strMethod)
    {
        // strMethod must not be null; a message with no method never matches.
        return strMethod.equals(GetMethod());
    }

    /**
     * The request's Via list, From, Call-ID and CSeq, and its To with strToTag added when the To
     * has no tag yet. The request's own To is left unchanged.
     */
    public CSipMessage CreateResponse(int iStatusCode, String strToTag)
    {
        CSipMessage clsResponse = new CSipMessage();
        clsResponse.m_strSipVersion = "SIP/2.0";
        clsResponse.m_iStatusCode = iStatusCode;
        clsResponse.m_strReasonPhrase = CSipStatusLine.GetReasonPhrase(iStatusCode);
        // Via, From, Call-ID and CSeq are the request's own objects, not copies, so changing them
        // on the response changes the request too. Contact, Expires, Max-Forwards and the body are
        // not carried over.
        clsResponse.m_clsViaList = m_clsViaList;
        clsResponse.m_clsFrom = m_clsFrom;
        clsResponse.m_clsCallId = m_clsCallId;
        clsResponse.m_clsCSeq = m_clsCSeq;
        clsResponse.m_clsTo = m_clsTo;
        // The tag is added only when the request's To has none; a To that already has a tag is
        // shared unchanged.
        if (m_clsTo != null && strToTag != null && m_clsTo.SelectPramemter("tag") == null)
        {
            clsResponse.m_clsTo = new CSipFrom();
            // Re-parsing the written To yields a separate object, so the tag lands only on the
            // response.
            clsResponse.m_clsTo.Parse(m_clsTo.toString(), 0);
            clsResponse.m_clsTo.AddParameter("tag", strToTag);
        }
        return clsResponse;
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder();
        // A method marks a request; otherwise the status line is written.
        if (m_strSipMethod != null)
            clsText.append(m_strSipMethod).append(' ').append(m_clsReqUri).append(' ').append(m_strSipVersion);
        else
            clsText.append(m_strSipVersion).append(' ').append(m_iStatusCode).append(' ').append(m_strReasonPhrase);
        clsText.append("\r\n");
        AppendList(clsText, "Via", m_clsViaList);
        // Max-Forwards and Expires use -1 for absent, so a value of 0 is still written.
        if (m_iMaxForwards >= 0)
            AppendHeader(clsText, "Max-Forwards", m_iMaxForwards);
        AppendHeader(clsText, "From", m_clsFrom);
        AppendHeader(clsText, "To", m_clsTo);
        AppendHeader(clsText, "Call-ID", m_clsCallId);
        AppendHeader(clsText, "CSeq", m_clsCSeq);
        AppendList(clsText, "Contact", m_clsContactList);
        if (m_iExpires >= 0)
            AppendHeader(clsText, "Expires", m_iExpires);
        AppendHeader(clsText, "Allow", m_strAllow);
        AppendHeader(clsText, "Refer-To", m_strReferTo);
        AppendHeader(clsText, "Referred-By", m_strReferredBy);
        AppendHeader(clsText, "Replaces", m_clsReplaces);
        AppendList(clsText, "WWW-Authenticate", m_clsWwwAuthenticateList);
        AppendList(clsText, "Proxy-Authenticate", m_clsProxyAuthenticateList);
        AppendList(clsText, "Authorization", m_clsAuthorizationList);
        AppendList(clsText, "Proxy-Authorization", m_clsProxyAuthorizationList);
        AppendHeader(clsText, "Status-Info", m_strStatusInfo);
        AppendHeader(clsText, "User-Agent", m_strUserAgent);
        // Headers without a field of their own go after User-Agent, in list order, and before
        // Content-Type.
        for (CSipHeader clsHeader : m_clsHeaderList)
            AppendHeader(clsText, clsHeader.m_strName, clsHeader.m_strValue);
        AppendHeader(clsText, "Content-Type", m_clsContentType);
        // Content-Length counts UTF-8 bytes, not characters: a body of "é" gives 2, and no body
        // gives 0.
        AppendHeader(clsText, "Content-Length", m_strBody == null ? 0 : m_strBody.getBytes(StandardCharsets.UTF_8).length);
        clsText.append("\r\n");
        if (m_strBody != null)
            clsText.append(m_strBody);
        return clsText.toString();
    }

    private static void AppendHeader(StringBuilder clsText, String strName, Object clsValue)
    {
        if (clsValue != null)
            clsText.append(strName).append(": ").append(clsValue).append("\r\n");
    }

    private static void AppendList(StringBuilder clsText, String strName, Vector<?> clsList)
    {
        if (clsList != null)
        {
            for (Object clsValue : clsList)
                AppendHeader(clsText, strName, clsValue);
        }
    }
}
