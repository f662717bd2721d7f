/*
 * Computes a short numeric code from an HMAC-SHA1 over a server id, a timestamp and a customer id,
 * using the Cryptix provider that the constructor registers. The constructor must succeed before
 * sign is called, and each sign call re-initialises the one shared Mac with that call's key.
 */
package com.jallanor.activator;

import cryptix.jce.provider.CryptixCrypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacCodeGenerator
{
    private int macLength;
    private Mac mac = null;
    
    public HmacCodeGenerator(int macLength)
	throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so building several generators leaves a single registration.
        Security.addProvider(new CryptixCrypto());
        mac = Mac.getInstance("HMAC-SHA1", "CryptixCrypto");
        this.macLength = macLength;
    }
    
    public String sign(byte[] key, String timestamp, String serverId, String customerId)
	throws InvalidKeyException
    {
        SecretKeySpec keySpec = new SecretKeySpec(key, "HMAC");
        mac.init(keySpec);
        // The server id is lowercased, so ids that differ only in case give the same code; for
        // example "AB", "123" and "c9" sign "[ab]123c9".
        String hmacInput = 
	    "[" + serverId.toLowerCase() + "]" + 
	    timestamp + customerId;
        // getBytes encodes with the platform default charset.
        byte digest[] = mac.doFinal(hmacInput.getBytes());
        StringBuffer hexCode = new StringBuffer();
        for (int i = 0; i < digest.length; ++i)
        {
            // Each byte is taken as its unsigned value and appended in decimal, so bytes 0x0A and
            // 0xFF add "10255"; the 20-byte digest gives 20 to 60 digits.
            int b = digest[i] < 0 ? digest[i]+256 : digest[i];
            hexCode.append(b);
        }
        // Keeps the last macLength digits, so "10255" with macLength 4 gives "0255"; a macLength
        // above the digit count makes substring throw StringIndexOutOfBoundsException.
        return hexCode.toString().substring(hexCode.length()-macLength);
    }
}
