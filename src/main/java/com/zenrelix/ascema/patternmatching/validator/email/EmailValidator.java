/*
 * Rates how likely a token is an email address. The token's text is trimmed of brackets,
 * surrounding punctuation and a mailto:/email: style prefix, and then its '@' and dot positions
 * choose a path. Addresses with a dot after the last '@', IPv6 literals and dotless domains that
 * are listed top-level names are parsed with InternetAddress, and a parse failure gives NONE.
 */
package com.zenrelix.ascema.patternmatching.validator.email;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.tokeniser.Token;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

public class EmailValidator
{
  private static final ValidTLD VALID_TLD = new ValidTLD();

  private static final int INDEX_NOT_FOUND = -1;
  /**
   * The two sets differ: only the start set has ':' and ']', and only the end set has '.' and '"'.
   * So a trailing full stop is removed but a leading one stays.
   */
  private static final String PUNCTUATION_START="',;:-_?[]()<>*#{}\\/";
  private static final String PUNCTUATION_END="\"',;.-_?()[<>*#{}\\/";

  

  public static Confidence validate(Token tok)
  {
    String term = strip(tok.termWithPunct);

    int at = term.lastIndexOf('@');
    int firstdot = term.indexOf('.');
    int lastdot = term.lastIndexOf('.');

    if (at > 0 && firstdot != 0 && lastdot > at)
    {
      if (validateAddr(term))
      {
        return Confidence.HIGH;
      }
      return Confidence.NONE;
    }
    // lastIndexOf returns -1 or an index below the length, so this always holds. With no '@', at
    // is -1 and domain is the whole term.
    if (at < term.length())
    {
      String domain = term.substring(at + 1);

      if (domain.toUpperCase().startsWith("[IPV6:"))
      {
        if (validateAddr(term))
        {
          return Confidence.HIGH;
        }
        return Confidence.NONE;
      }
      // Reached for cases such as "admin@com", which counts only if the whole domain is a listed
      // top-level name.
      if (VALID_TLD.contains(domain))
      {
        if (validateAddr(term))
        {
          return Confidence.MEDIUM;
        }
        return Confidence.NONE;
      }
    }

    return Confidence.NONE;
  }  
  
  private static boolean validateAddr(String email)
  {
    try
    {
    
      InternetAddress emailAddr = new InternetAddress(email);
      emailAddr.validate();
    }
    catch (AddressException e) //NOSONAR
    {
      return false;
    }
    return true;
  }
    
  private static String strip(String str) 
  {
    if (isEmpty(str))
    {
      return str;
    }

    // Angle-bracketed terms are returned whole, with no punctuation or prefix removal.
    if (str.startsWith("<") && str.endsWith(">"))
    {
      return str;
    }

    if (str.startsWith("[") && str.endsWith("]"))
    {
      str = str.substring(1, str.length()-1);
    }
    String startStripped = stripStart(str);
    String bothStripped = stripEnd(startStripped);

    // Prefixes are matched case-sensitively, and at most one is removed.
    if (bothStripped.startsWith("mailto:"))
    {
      return bothStripped.substring("mailto:".length());
    }

    if (bothStripped.startsWith("email:"))
    {
      return bothStripped.substring("email:".length());
    }

    if (bothStripped.startsWith(" e-mail:"))
    {
      return bothStripped.substring(" e-mail:".length());
    }

    return bothStripped;
  }

  /**
   * Removes leading punctuation characters from the given string.
   *
   * @param str The source text.
   * @return A {@code String} with leading punctuation removed.
   */   
  private static String stripStart(final String str) 
  {
    if (str == null || str.isEmpty())
    {
      return str;
    }
    final int strLen = str.length();
    int start = 0;
    while (start != strLen && PUNCTUATION_START.indexOf(str.charAt(start)) != INDEX_NOT_FOUND)
    {
      start++;
    }

    return str.substring(start);
  }

  /**
   * Removes trailing punctuation characters from the given string.
   *
   * @param str The source text.
   * @return A {@code String} with trailing punctuation removed.
   */
  private static String stripEnd(final String str) 
  {
    if (str == null)
    {
      return str;
    }
    int end = str.length();
    if (end == 0)
    {
      return str;
    }
    while (end != 0 && PUNCTUATION_END.indexOf(str.charAt(end - 1)) != INDEX_NOT_FOUND)
    {
      end--;
    }

    return str.substring(0, end);
  }

  private static boolean isEmpty(final CharSequence cs) 
  {
    return cs == null || cs.length() == 0;
  }
}
