/*
 * Stack-wide constants; only the User-Agent string can change, when CSipStackSetup.Check copies
 * one from the setup.
 */
package com.prinelio.sipstack;

class CSipStackDefine
{
    final static String m_strStackVersion = "0.48";
    final static String m_strSipVersion = "SIP/2.0";
    /**
     * Not final, so a setup's user agent set through Check replaces it for the whole process.
     */
    static String m_strUserAgent = "Prinelio" + '-'+m_strStackVersion;
    final static int m_iMaxForward = 70;
    final static int m_iMaxCall = 2;
}
