package com.prinelio.sipparser;

import java.security.SecureRandom;
import java.util.Vector;

public class CSipUtility
{
    private static final SecureRandom m_clsRandom = new SecureRandom();

    /**
     * Reads one name[=value] at iStartPos (a quoted value may hold ';' and ','), adds it and
     * returns how many characters it read, or -1. It stops before ';' or ','.
     */
    public static int ParameterParse(Vector<CSipParameter> clsList, String strText, int iStartPos)
    {
        int iLen = strText.length();
        int iPos = iStartPos;
        while (iPos < iLen && "=;,".indexOf(strText.charAt(iPos)) == -1)
            iPos++;
        String strName = strText.substring(iStartPos, iPos).trim();
        if (strName.length() == 0)
            return -1;
        String strValue = null;
        if (iPos < iLen && strText.charAt(iPos) == '=')
        {
            int iValuePos = iPos = SkipSpace(strText, iPos + 1);
            if (iPos < iLen && strText.charAt(iPos) == '"')
            {
                iPos = QuoteEnd(strText, iPos);
                if (iPos == -1)
                    return -1;
            }
            while (iPos < iLen && ";,".indexOf(strText.charAt(iPos)) == -1)
                iPos++;
            strValue = strText.substring(iValuePos, iPos).trim();
        }
        clsList.add(new CSipParameter(strName, strValue));
        return iPos - iStartPos;
    }

    /**
     * Case-insensitive lookup: the value, or null when absent or bare.
     */
    public static String ParameterSearch(Vector<CSipParameter> clsList, String strName)
    {
        for (CSipParameter clsParameter : clsList)
        {
            if (clsParameter.m_strName.equalsIgnoreCase(strName))
                return clsParameter.m_strValue;
        }
        return null;
    }

    public static String GetFromId(CSipMessage clsMessage)
    {
        return GetUser(clsMessage.m_clsFrom);
    }

    public static String GetToId(CSipMessage clsMessage)
    {
        return GetUser(clsMessage.m_clsTo);
    }

    public static String GetFromTag(CSipMessage clsMessage)
    {
        return clsMessage.m_clsFrom == null ? null : clsMessage.m_clsFrom.SelectPramemter("tag");
    }

    public static int GetSeqNum(CSipMessage clsMessage)
    {
        return clsMessage.m_clsCSeq == null ? 0 : clsMessage.m_clsCSeq.m_iDigit;
    }

    /**
     * The user part of the URI in Refer-To, or null when there is none.
     */
    public static String GetReferToId(CSipMessage clsMessage)
    {
        if (clsMessage.m_strReferTo == null)
            return null;
        CSipFrom clsReferTo = new CSipFrom();
        if (clsReferTo.Parse(clsMessage.m_strReferTo, 0) == -1)
            return null;
        return GetUser(clsReferTo);
    }

    private static String GetUser(CSipFrom clsFrom)
    {
        if (clsFrom == null || clsFrom.m_clsUri == null)
            return null;
        return clsFrom.m_clsUri.m_strUser;
    }

    static int SkipSpace(String strText, int iPos)
    {
        while (iPos < strText.length() && (strText.charAt(iPos) == ' ' || strText.charAt(iPos) == '\t'))
            iPos++;
        return iPos;
    }

    /**
     * iPos is at an opening quote; returns the position after the closing one, or -1.
     */
    static int QuoteEnd(String strText, int iPos)
    {
        for (iPos++; iPos < strText.length(); iPos++)
        {
            char cChar = strText.charAt(iPos);
            if (cChar == '\\')
                iPos++;
            else if (cChar == '"')
                return iPos + 1;
        }
        return -1;
    }

    /**
     * The position of cFind at or after iPos outside quotes and angle brackets, or the length.
     */
    static int FindOutside(String strText, int iPos, char cFind)
    {
        boolean bAngle = false;
        for (; iPos < strText.length(); iPos++)
        {
            char cChar = strText.charAt(iPos);
            if (cChar == cFind && !bAngle)
                return iPos;
            if (cChar == '"' && !bAngle)
            {
                iPos = QuoteEnd(strText, iPos);
                if (iPos == -1)
                    return strText.length();
                iPos--;
            }
            else if (cChar == '<')
                bAngle = true;
            else if (cChar == '>')
                bAngle = false;
        }
        return strText.length();
    }

    /**
     * Reads "Scheme name=value, name="value", ..." into clsList with the quotes taken off.
     * Returns the scheme, or null when the text is malformed.
     */
    static String AuthParameterParse(Vector<CSipParameter> clsList, String strText)
    {
        String[] arrPart = strText.trim().split("\\s+", 2);
        if (arrPart.length != 2)
            return null;
        String strList = arrPart[1];
        int iPos = 0;
        while (iPos < strList.length())
        {
            char cChar = strList.charAt(iPos);
            if (cChar == ',' || cChar == ' ' || cChar == '\t')
            {
                iPos++;
                continue;
            }
            int iRead = ParameterParse(clsList, strList, iPos);
            if (iRead == -1)
                return null;
            iPos += iRead;
        }
        for (CSipParameter clsParameter : clsList)
        {
            String strValue = clsParameter.m_strValue;
            if (strValue != null && strValue.length() >= 2 && strValue.startsWith("\"") && strValue.endsWith("\""))
                clsParameter.m_strValue = strValue.substring(1, strValue.length() - 1);
        }
        return arrPart[0];
    }

    /**
     * Random hex text for tags, branches, Call-IDs and cnonces.
     */
    static String CreateRandomText()
    {
        return Long.toHexString(m_clsRandom.nextLong() & Long.MAX_VALUE);
    }
}
