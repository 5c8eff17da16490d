package com.prinelio.sipstack;

public interface ISipRegisterCallBack {
    /**
     * Both outcomes carry bRegistered and the status code of the REGISTER response.
     */
    void RegisterSuccess(boolean bRegistered, int iStatusCode);
    void RegisterError(boolean bRegistered, int iCode);
}
