/*
 * Accepts a term exactly when the checksummed Base58 decode with a reordered alphabet yields a
 * value; no version byte or payload length is checked.
 */
package com.zenrelix.ascema.patternmatching.validator.crypto;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.util.Optional;

public class RippleAddressValidator implements IValidator
{
  private static final Base58 base58validator = new Base58("rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz".toCharArray());

  @Override
  public boolean validate(String term)
  {
    Optional<byte[]> ret = base58validator.decodeChecked(term);
    return ret.isPresent();
  }
}
