/*
 * Holds a Replaces header value: a Call-ID before the first ';' and the tag parameters after it.
 * toString joins them again in that order.
 */
package com.prinelio.sipparser;

/**
 * Replaces: call-id;to-tag=a;from-tag=b
 */
public class CSipReplaces extends CSipParameterList
{
    public CSipCallId m_clsCallId;

    public int Parse(String strText, int iPos)
    {
        int iParam = strText.indexOf(';', iPos);
        if (iParam == -1)
            iParam = strText.length();
        m_clsCallId = new CSipCallId();
        // The Call-ID parses its own substring from position 0. Its result is only checked for -1,
        // and the parameter list is then read from the ';' in the full text.
        if (m_clsCallId.Parse(strText.substring(iPos, iParam), 0) == -1)
            return -1;
        return ParameterListParse(strText, iParam);
    }

    public String toString()
    {
        StringBuilder clsText = new StringBuilder(m_clsCallId.toString());
        ParameterListToString(clsText);
        return clsText.toString();
    }
}
