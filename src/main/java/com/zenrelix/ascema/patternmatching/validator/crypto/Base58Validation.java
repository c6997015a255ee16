/*
 * Validates an address by decoding it with a checksummed Base58 decode and comparing its leading
 * bytes with version bytes registered for a text prefix. Callers first register prefixes with
 * setVersionForPrefix. validate then finds a prefix the address starts with, copies maxPrefixSize
 * decoded bytes, and accepts if any version for that prefix matches them.
 */
package com.zenrelix.ascema.patternmatching.validator.crypto;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

public class Base58Validation
{
  private static final Logger LOG = Logger.getLogger(Base58Validation.class.getName());


  private static final Base58 base58 = new Base58("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray());

  private final Map<String, Set<ByteBuffer>> prefixToVersionMap = new HashMap<>();
  /**
   * Length of the longest registered version, which sets how many decoded bytes validate copies.
   */
  private int maxPrefixSize = 0;

  public void setVersionForPrefix(String prefix, byte... version)
  {
    Set<ByteBuffer> versions = prefixToVersionMap.get(prefix);
    if (versions == null)
    {
      versions = new HashSet<>();
      prefixToVersionMap.put(prefix, versions);
    }
    versions.add(ByteBuffer.wrap(version));
    maxPrefixSize = Integer.max(maxPrefixSize, version.length);
  }

  public boolean validate(String addr)
  {
    try
    {
      Optional<byte[]> opt = getAddressHeader(addr, maxPrefixSize);
      if (!opt.isPresent())
      {
        return false;
      }
      byte[] addressHeader = opt.get();

      // Prefixes are tried in HashMap order, so when several registered prefixes match, which one
      // decides is not fixed.
      for (Map.Entry<String, Set<ByteBuffer>> entry : prefixToVersionMap.entrySet())
      {
        if (addr.startsWith(entry.getKey()))
        {
          for (ByteBuffer validHeaderBuffer : entry.getValue())
          {
            // Only the first limit() bytes are compared. With versions {0x00} and {0x05,0x01}, a
            // two-byte header is read and the one-byte version checks only byte 0.
            ByteBuffer addrHeaderBuff = ByteBuffer.wrap(addressHeader, 0, validHeaderBuffer.limit());

            if (addrHeaderBuff.equals(validHeaderBuffer))
            {
              return true;
            }
          }
          // Only the first matching prefix is checked
          return false;
        }
      }
    }
    catch (Exception e)
    {
      LOG.warning(e.getLocalizedMessage());
    }

    return false;
  }

  public static Optional<byte[]> getAddressHeader(String address, int size)
  {
    Optional<byte[]> opt = base58.decodeChecked(address);
    if (!opt.isPresent())
    {
      return Optional.empty();
    }
    byte[] result = new byte[size];
    // arraycopy throws if the decoded payload is shorter than size. validate catches that and
    // returns false.
    System.arraycopy(opt.get(), 0, result, 0, size);
    return Optional.of(result);
  }
}
