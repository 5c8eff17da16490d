/*
 * Holds a CSeq value, a sequence number and a method, parsed from and written back as "number
 * method".
 */
package com.prinelio.sipparser;

public class CSipCSeq
{
    public int m_iDigit;
    public String m_strMethod;

    public static CSipCSeq Create(int iDigit, String strMethod)
    {
        if (strMethod == null)
            return null;
        CSipCSeq clsCSeq = new CSipCSeq();
        clsCSeq.m_iDigit = iDigit;
        clsCSeq.m_strMethod = strMethod;
        return clsCSeq;
    }

    public int Parse(String strText, int iPos)
    {
        // The text from iPos must hold exactly two whitespace-separated tokens. "1 INVITE" gives 1
        // and INVITE, while "1" or "1 INVITE x" fails; success returns the full length.
        String[] arrPart = strText.substring(iPos).trim().split("\\s+");
        if (arrPart.length != 2)
            return -1;
        try
        {
            m_iDigit = Integer.parseInt(arrPart[0]);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
        m_strMethod = arrPart[1];
        return strText.length();
    }

    public String toString()
    {
        return m_iDigit + " " + m_strMethod;
    }
}
