package com.prinelio.sipparser;

/**
 * False when a response carries Server-Info: disabled, the call server's word that it is out of
 * service.
 */
public class CSipServerInfo
{
    public boolean m_bEnabled = true;
}
