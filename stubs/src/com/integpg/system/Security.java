// Stand-in for the controller's security calls: the message digest is MD5.
package com.integpg.system;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security
{
    public static byte[] messageDigest(byte[] bytes) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("MD5").digest(bytes);
    }
}
