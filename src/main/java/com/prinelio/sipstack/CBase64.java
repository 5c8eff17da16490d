package com.prinelio.sipstack;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class CBase64
{
    static String Encode(byte[] arrData)
    {
        return Base64.getEncoder().encodeToString(arrData);
    }

    static String EncodeString(String strText)
    {
        return Encode(strText.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] Decode(String strText)
    {
        return Base64.getMimeDecoder().decode(strText);
    }
}
