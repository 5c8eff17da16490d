/*
 * Holds a Call-ID split at its first '@' into name and host; Create makes a new one from two
 * random texts, and Equal compares the written forms.
 */
package com.prinelio.sipparser;

public class CSipCallId
{
    public String m_strName;
    public String m_strHost;

    /**
     * Random unique text @ host.
     */
    public static CSipCallId Create(String strHost)
    {
        CSipCallId clsCallId = new CSipCallId();
        clsCallId.m_strName = CSipUtility.CreateRandomText() + CSipUtility.CreateRandomText();
        clsCallId.m_strHost = strHost;
        return clsCallId;
    }

    public int Parse(String strText, int iPos)
    {
        String strValue = strText.substring(iPos).trim();
        if (strValue.length() == 0)
            return -1;
        int iAt = strValue.indexOf('@');
        // "abc@host" splits into abc and host; without '@' the host is null and toString writes
        // the name alone.
        m_strName = iAt == -1 ? strValue : strValue.substring(0, iAt);
        m_strHost = iAt == -1 ? null : strValue.substring(iAt + 1);
        return strText.length();
    }

    public boolean Equal(CSipCallId clsCallId)
    {
        // The comparison is on the whole text and is case-sensitive; null never matches.
        return clsCallId != null && toString().equals(clsCallId.toString());
    }

    public String toString()
    {
        return m_strHost == null ? m_strName : m_strName + "@" + m_strHost;
    }
}
