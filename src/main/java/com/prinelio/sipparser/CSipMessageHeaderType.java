package com.prinelio.sipparser;

import java.util.Vector;

/**
 * A list of Name: value headers.
 */
public class CSipMessageHeaderType
{
    public Vector<CSipHeader> m_clsHeaderList = new Vector<CSipHeader>();

    /**
     * Reads Name: value lines (a line that starts with white space continues the previous one) up
     * to an empty line. Returns the position after that empty line or the length, or -1 on a
     * malformed header.
     */
    public int Parse(String strText)
    {
        if (strText == null)
            return -1;
        int iPos = 0;
        String strLine = null;
        while (iPos < strText.length())
        {
            int iEnd = strText.indexOf('\n', iPos);
            if (iEnd == -1)
                iEnd = strText.length();
            String strNext = strText.substring(iPos, iEnd);
            if (strNext.endsWith("\r"))
                strNext = strNext.substring(0, strNext.length() - 1);
            iPos = iEnd + 1;
            if (strLine != null && strNext.length() > 0 && (strNext.charAt(0) == ' ' || strNext.charAt(0) == '\t'))
            {
                strLine += " " + strNext.trim();
                continue;
            }
            if (strLine != null && SetLine(strLine) == false)
                return -1;
            strLine = strNext;
            if (strLine.length() == 0)
                return Math.min(iPos, strText.length());
        }
        if (strLine != null && SetLine(strLine) == false)
            return -1;
        return strText.length();
    }

    private boolean SetLine(String strLine)
    {
        int iColon = strLine.indexOf(':');
        if (iColon <= 0)
            return false;
        return SetHeader(strLine.substring(0, iColon).trim(), strLine.substring(iColon + 1).trim());
    }

    /**
     * Called for each header read by Parse. CSipMessage keeps its own headers in fields.
     */
    boolean SetHeader(String strName, String strValue)
    {
        return AddHeader(strName, strValue);
    }

    /**
     * Case-insensitive; the first match.
     */
    public CSipHeader SelectHeader(String strName)
    {
        for (CSipHeader clsHeader : m_clsHeaderList)
        {
            if (clsHeader.m_strName.equalsIgnoreCase(strName))
                return clsHeader;
        }
        return null;
    }

    public boolean AddHeader(String strName, String strValue)
    {
        if (strName == null || strValue == null)
            return false;
        return m_clsHeaderList.add(new CSipHeader(strName, strValue));
    }
}
