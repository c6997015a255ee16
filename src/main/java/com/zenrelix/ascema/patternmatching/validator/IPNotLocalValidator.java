/*
 * Accepts a well-formed IPv4 address, optionally with a CIDR suffix, unless it falls in the local
 * or reserved blocks tested here. Once IPv4AddressValidator confirms the form, the first two
 * octets are parsed. Wide first-octet intervals return true at once. Reserved first octets and
 * string prefixes return false, and anything left over is accepted.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

/**
 * <p>
 * Remove local ipv4 adresses, i.e. those beginning with &quot;127.&quot;,
 * &quot;10.&quot;, &quot;192.168&quot; or &quot;172.1&quot;, as well as other
 * reserved ranges.
 * </p>
 */
public class IPNotLocalValidator implements IValidator {

	/* (non-Javadoc)
	 * @see com.zenrelix.ascema.patternmatching.internal.IValidator#validate(java.lang.String)
	 */
	@Override
	public boolean validate(String term) {
		if (!IPv4AddressValidator.isValidInet4Address(term)) {
			return false;
		}

		// A CIDR suffix stays attached to the last part, so only the first two parts are parsed.
		String[] parts = term.split("\\.");
		if (parts.length < 2) {
			return false;
		}

		Integer firstTerm;
		Integer secondTerm;

		try {
			firstTerm = Integer.valueOf(parts[0]);
			secondTerm = Integer.valueOf(parts[1]);
		} catch (NumberFormatException e) {
			return false;
		}

		// Start with easy ones....
		if (firstTerm > 0 && firstTerm < 10) {
			return true;
		}

		if (firstTerm > 10 && firstTerm < 100) {
			return true;
		}

		if (firstTerm > 100 && firstTerm < 127) {
			return true;
		}

		if (firstTerm > 127 && firstTerm < 169) {
			return true;
		}

		if (firstTerm > 172 && firstTerm < 192) {
			return true;
		}

		// Then skip till end....
		if (firstTerm >= 240) {
			return false;
		}

		if (firstTerm == 0) {
			return false;
		}

		if (firstTerm == 10) {
			return false;
		}

		if (term.startsWith("100.64")) {
			return false;
		}

		if (firstTerm == 127) {
			return false;
		}

		if (term.startsWith("169.254")) {
			return false;
		}

		if (firstTerm == 172) {
			return secondTerm < 16 || secondTerm > 31;
		}

		if (firstTerm == 192) {

			if (secondTerm == 168) {
				return false;
			}

			if (term.startsWith("192.0.0.")) {
				return false;
			}

			if (term.startsWith("192.0.2.")) {
				return false;
			}

			if (term.startsWith("192.31.196.")) {
				return false;
			}

			if (term.startsWith("192.52.193.")) {
				return false;
			}

			if (term.startsWith("192.88.99.")) {
				return false;
			}

			if (term.startsWith("192.175.48.")) {
				return false;
			}

			return true;
		}

		if (term.startsWith("198.18.")) {
			return false;
		}

		if (term.startsWith("198.19.")) {
			return false;
		}

		if (term.startsWith("198.51.100")) {
			return false;
		}

		if (term.startsWith("203.0.113")) {
			return false;
		}

		if (firstTerm >= 224 && firstTerm <= 239) {
			return false;
		}

		return true;
	}

}
