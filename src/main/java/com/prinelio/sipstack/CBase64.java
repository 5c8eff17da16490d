/*
 * Base64 helpers: standard encoding with no line breaks, and MIME decoding, which skips line
 * breaks and other characters outside the alphabet.
 */
package com.prinelio.sipstack;

import java.util.Base64;

class CBase64
{
    static String Encode(byte[] arrData)
    {
        return Base64.getEncoder().encodeToString(arrData);
    }

    static byte[] Decode(String strText)
    {
        return Base64.getMimeDecoder().decode(strText);
    }
}
