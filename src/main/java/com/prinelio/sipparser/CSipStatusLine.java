/*
 * Builds or reads a SIP status line. From a code alone it fills a stock reason phrase. From text
 * it checks the version and a three-digit code. toString writes the line back with a CRLF.
 */
package com.prinelio.sipparser;

/**
 * SIP/2.0 200 OK, also the body of a message/sipfrag NOTIFY.
 */
public class CSipStatusLine
{
    public int m_iStatusCode;
    public String m_strReasonPhrase;

    public static CSipStatusLine Create(int iStatusCode)
    {
        CSipStatusLine clsStatusLine = new CSipStatusLine();
        clsStatusLine.m_iStatusCode = iStatusCode;
        clsStatusLine.m_strReasonPhrase = GetReasonPhrase(iStatusCode);
        return clsStatusLine;
    }

    /**
     * Parses "SIP/2.0 200 OK" (a trailing CRLF allowed); null when it is no status line.
     */
    public static CSipStatusLine Create(String strText)
    {
        if (strText == null)
            return null;
        // Splitting into at most three parts keeps a reason phrase with spaces whole: "SIP/2.0 486
        // Busy Here" gives "SIP/2.0", "486" and "Busy Here".
        String[] arrPart = strText.trim().split(" ", 3);
        // The code must be three digits starting with 1 to 6, so the parseInt below cannot throw.
        // "SIP/2.0 99 X" returns null.
        if (arrPart.length < 2 || !arrPart[0].equals("SIP/2.0") || !arrPart[1].matches("[1-6][0-9][0-9]"))
            return null;
        CSipStatusLine clsStatusLine = new CSipStatusLine();
        clsStatusLine.m_iStatusCode = Integer.parseInt(arrPart[1]);
        // A line with no reason phrase, such as "SIP/2.0 200", keeps an empty string, not null.
        clsStatusLine.m_strReasonPhrase = arrPart.length == 3 ? arrPart[2] : "";
        return clsStatusLine;
    }

    /**
     * Any code not listed gives "Unknown", so Create(int) never leaves the phrase null.
     */
    static String GetReasonPhrase(int iStatusCode)
    {
        switch (iStatusCode)
        {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 202: return "Accepted";
            case 302: return "Moved Temporarily";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 500: return "Server Internal Error";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "Unknown";
        }
    }

    public String toString()
    {
        // Always ends with CRLF; Create(String) trims it off again when reading.
        return "SIP/2.0 " + m_iStatusCode + " " + m_strReasonPhrase + "\r\n";
    }
}
