/*
 * Holds a Reason header value: the protocol token before the first ';' and the ;name=value list
 * after it. toString writes them back in the same form.
 */
package com.prinelio.sipparser;

/**
 * Reason: SIP ;cause=200 ;text="..."
 */
public class CSipReason extends CSipParameterList
{
    public String m_strProtocol;

    public int Parse(String strText, int iPos)
    {
        int iParam = strText.indexOf(';', iPos);
        if (iParam == -1)
            iParam = strText.length();
        // Everything before the first ';' is the protocol, or the whole rest when there is no ';'.
        // An empty protocol fails with -1.
        m_strProtocol = strText.substring(iPos, iParam).trim();
        if (m_strProtocol.length() == 0)
            return -1;
        return ParameterListParse(strText, iParam);
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder(m_strProtocol);
        ParameterListToString(clsText);
        return clsText.toString();
    }
}
