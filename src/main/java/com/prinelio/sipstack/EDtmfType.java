/*
 * Three DTMF sending modes, each mapped to the integer code getType returns.
 */
package com.prinelio.sipstack;

public enum EDtmfType {
    E_IN_BAND(0),
    E_RFC_2833(1),
    E_INFO(2);

    private final int iType;

    private EDtmfType(int iType) {
        this.iType = iType;
    }

    public int getType() {
        return this.iType;
    }

}
