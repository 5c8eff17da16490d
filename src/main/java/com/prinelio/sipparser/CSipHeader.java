/*
 * A header name and raw value kept as text, with no parsing.
 */
package com.prinelio.sipparser;

public class CSipHeader
{
    public String m_strName;
    public String m_strValue;

    public CSipHeader(String strName, String strValue)
    {
        m_strName = strName;
        m_strValue = strValue;
    }
}
