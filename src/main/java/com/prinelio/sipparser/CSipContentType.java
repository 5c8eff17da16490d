/*
 * Holds a media type and subtype plus the header parameters kept by the inherited
 * CSipParameterList.
 */
package com.prinelio.sipparser;

/**
 * type/subtype;parameters, e.g. message/sipfrag;version=2.0
 */
public class CSipContentType extends CSipParameterList
{
    public String m_strType;
    public String m_strSubType;

    public static CSipContentType Create(String strType, String strSubType)
    {
        if (strType == null || strSubType == null)
            return null;
        CSipContentType clsContentType = new CSipContentType();
        clsContentType.m_strType = strType;
        clsContentType.m_strSubType = strSubType;
        return clsContentType;
    }

    /**
     * Case-insensitive on both parts, so TEXT/Plain equals text/plain.
     */
    public boolean Equal(String strType, String strSubType)
    {
        return m_strType.equalsIgnoreCase(strType) && m_strSubType.equalsIgnoreCase(strSubType);
    }

    public int Parse(String strText, int iPos)
    {
        // The type part runs to the first ';' after iPos, or to the end.
        // "message/sipfrag;version=2.0" gives message and sipfrag, and the parameters are read
        // from the ';' onward. Text with no '/' or with two fails, and the result is that of the
        // parameter parse.
        int iParam = strText.indexOf(';', iPos);
        if (iParam == -1)
            iParam = strText.length();
        String[] arrPart = strText.substring(iPos, iParam).split("/");
        if (arrPart.length != 2)
            return -1;
        m_strType = arrPart[0].trim();
        m_strSubType = arrPart[1].trim();
        return ParameterListParse(strText, iParam);
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder();
        clsText.append(m_strType).append('/').append(m_strSubType);
        ParameterListToString(clsText);
        return clsText.toString();
    }
}
