package com.prinelio.sipparser;

/**
 * One name[=value] parameter. The value is null for a bare name such as rport or lr.
 */
public class CSipParameter
{
    public String m_strName;
    public String m_strValue;

    public CSipParameter(String strName, String strValue)
    {
        m_strName = strName;
        m_strValue = strValue;
    }
}
