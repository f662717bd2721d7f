/*
 * Checks that case in the server ID does not change the code, and that the code is the last five
 * characters of the HMAC-SHA1 digest of "[" + lower-case server ID + "]" + the second and fourth
 * arguments.
 */
package com.jallanor.activator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HmacCodeGeneratorTest
{
  @Test
  public void codeIsTheLastDigitsOfTheHmacWithTheServerIdInLowerCase() throws Exception
  {
    byte[] key = "secret".getBytes();
    HmacCodeGenerator generator = new HmacCodeGenerator(5);
    String code = generator.sign(key, "20261216", "SERVER-1", "42");
    assertEquals(code, generator.sign(key, "20261216", "server-1", "42"));

    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    StringBuilder digits = new StringBuilder();
    for (byte b : mac.doFinal("[server-1]2026121642".getBytes())) {
      // Each MAC byte adds its unsigned value in decimal, so 0x0A gives "10" and 0xFF gives "255".
      digits.append(b & 0xff);
    }
    assertEquals(5, code.length());
    assertTrue(digits.toString().endsWith(code));
  }
}
