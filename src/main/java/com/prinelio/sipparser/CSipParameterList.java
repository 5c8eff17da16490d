package com.prinelio.sipparser;

import java.util.Vector;

/**
 * Base of the header values that carry a ;name=value parameter list.
 */
public abstract class CSipParameterList
{
    public Vector<CSipParameter> m_clsParamList = new Vector<CSipParameter>();

    /**
     * Reads the value at iPos; returns where it ends, or -1.
     */
    public abstract int Parse(String strText, int iPos);

    /**
     * Case-insensitive. The value, or null when the parameter is absent or bare.
     */
    public String SelectPramemter(String strName)
    {
        return CSipUtility.ParameterSearch(m_clsParamList, strName);
    }

    public void AddParameter(String strName, String strValue)
    {
        m_clsParamList.add(new CSipParameter(strName, strValue));
    }

    /**
     * Reads ;name[=value] entries from iPos and returns the position of the first character that
     * is not part of the list (',' or the end), or -1 on a malformed parameter.
     */
    int ParameterListParse(String strText, int iPos)
    {
        int iLen = strText.length();
        while (iPos < iLen)
        {
            iPos = CSipUtility.SkipSpace(strText, iPos);
            if (iPos >= iLen || strText.charAt(iPos) != ';')
                break;
            iPos = CSipUtility.SkipSpace(strText, iPos + 1);
            int iRead = CSipUtility.ParameterParse(m_clsParamList, strText, iPos);
            if (iRead == -1)
                return -1;
            iPos += iRead;
        }
        return iPos;
    }

    void ParameterListToString(StringBuilder clsText)
    {
        for (CSipParameter clsParameter : m_clsParamList)
        {
            clsText.append(';').append(clsParameter.m_strName);
            if (clsParameter.m_strValue != null)
                clsText.append('=').append(clsParameter.m_strValue);
        }
    }
}
