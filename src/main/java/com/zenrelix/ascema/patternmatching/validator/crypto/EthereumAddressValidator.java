/*
 * Checks the mixed-case checksum of a hex address. After dropping the first two characters, it
 * hashes the lowercased rest with Keccak-256. Each letter must then be upper case exactly where
 * its hash nibble has the high bit set; digits are not checked.
 */
package com.zenrelix.ascema.patternmatching.validator.crypto;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.security.MessageDigest;

import org.bouncycastle.jcajce.provider.digest.Keccak;

public class EthereumAddressValidator implements IValidator
{
  // Single shared digest, access is synchronized
  private static final MessageDigest digest = new Keccak.Digest256();

  /**
   * 0x80 tests the high nibble for even positions and 0x08 the low nibble for odd ones, so
   * position 3 reads keccak[1] & 0x08.
   */
  private static final int[] MASKS =
  {
    0x80, 0x08
  };

  @Override
  public boolean validate(String term)
  {
    term = term.substring(2);

    byte[] keccak = null;

    synchronized (digest)
    {
      digest.reset();
      digest.update(term.toLowerCase().getBytes());
      keccak = digest.digest();
    }

    // A letter must be upper case exactly where the matching hash nibble's high bit is set
    for (int i = 0;
      i < term.length();
      i++)
    {
      char c = term.charAt(i);
      int bit = keccak[i / 2] & MASKS[i % 2];

      if (Character.isLetter(c))
      {
        if (Character.isLowerCase(c))
        {
          if (bit != 0)
          {
            return false;
          }
        }
        else
        {
          if (bit == 0)
          {
            return false;
          }
        }
      }
    }

    return true;
  }
}
