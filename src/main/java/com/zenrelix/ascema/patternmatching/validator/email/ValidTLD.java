/*
 * Loads top-level domain names from a classpath text file into a set, once per instance, skipping
 * lines that start with '#'. It then answers membership queries.
 */
package com.zenrelix.ascema.patternmatching.validator.email;

import com.zenrelix.ascema.patternmatching.validator.vocalink.Weights;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ValidTLD
{

  String filename = "tlds-alpha-by-domain.txt";
  
  private final Set<String> tlds = new HashSet<>();  
  
  public ValidTLD()
  {
    try (InputStream is = getClass().getClassLoader().getResourceAsStream(filename);
      Scanner scanner = new Scanner(is))
    {
      while (scanner.hasNextLine())
      {
        String line = scanner.nextLine();
        if (!line.startsWith("#"))
        {
          tlds.add(line);
        }
      }
    }
    catch (IOException e)
    {
      Logger.getLogger(Weights.class.getName()).log(Level.SEVERE, null, e);
    }    
  }
  
  public boolean contains(String tld)
  {
    // Only the query is upper-cased. Stored lines are kept as read and untrimmed, so they match
    // only if the file holds them in upper case.
    return tlds.contains(tld.toUpperCase());
  }
}
