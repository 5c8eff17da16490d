package com.prinelio.sipstack;

public interface ISipRegisterCallBack {
    /**
     * Both outcomes carry bRegistered; success adds the expiry, error the code.
     */
    void RegisterSuccess(boolean bRegistered, int iExpires);
    void RegisterError(boolean bRegistered, int iCode);
}
