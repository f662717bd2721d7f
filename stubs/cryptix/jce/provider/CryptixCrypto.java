/*
 * Stand-in for the Cryptix JCE provider, which is not served: a provider named CryptixCrypto whose
 * HMAC-SHA1 Mac hands on to the JDK's HmacSHA1.
 */
package cryptix.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.spec.SecretKeySpec;

public class CryptixCrypto extends Provider
{
    public CryptixCrypto()
    {
        super("CryptixCrypto", "1.0", "Stand-in provider: HMAC-SHA1 through the JDK");
        // Only the HMAC-SHA1 Mac is registered here. The real Cryptix provider also offers ciphers
        // and digests, and any lookup for those fails against this stub.
        put("Mac.HMAC-SHA1", HmacSha1.class.getName());
    }

    public static class HmacSha1 extends MacSpi
    {
        private final Mac mac;

        public HmacSha1() throws NoSuchAlgorithmException
        {
            mac = Mac.getInstance("HmacSHA1");
        }

        protected int engineGetMacLength()
        {
            return mac.getMacLength();
        }

        protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA1"), params);
        }

        protected void engineUpdate(byte input)
        {
            mac.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len)
        {
            mac.update(input, offset, len);
        }

        protected byte[] engineDoFinal()
        {
            return mac.doFinal();
        }

        protected void engineReset()
        {
            mac.reset();
        }
    }
}
