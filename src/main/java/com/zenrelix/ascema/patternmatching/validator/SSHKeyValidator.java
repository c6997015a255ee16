/*
 * Reports whether the term Base64-decodes to text that contains one of three private-key marker
 * strings. Input that cannot be decoded returns false.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SSHKeyValidator implements IValidator {
	
	@Override
	public boolean validate(String term) {
		boolean result = false;
		
		try {
			// The basic decoder rejects any character outside the Base64 alphabet, including line
			// breaks.
			byte[] decodedBytes = Base64.getDecoder().decode(term);
			String decodedString = new String(decodedBytes, StandardCharsets.US_ASCII);
			if (decodedString.contains("RSAPrivateKey"))
				result = true;
			else if (decodedString.contains("PrivateKeyInfo"))
				result = true;
			else if (decodedString.contains("openssh-key"))
				result = true;
		} catch (IllegalArgumentException e) {
			// Not valid Base64.
		}

		return result;
	}

}
