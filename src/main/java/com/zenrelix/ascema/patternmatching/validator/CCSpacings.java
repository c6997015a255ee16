/*
 * Rates how closely a card-number-like term matches the known layouts of card schemes, returning
 * NONE, LOW or HIGH confidence. A single shared instance builds a list of schemes once, each with
 * its issuer prefixes or four-digit ranges and its allowed group lengths. checkTermLengths splits
 * the term on spaces and dash characters; grouped input is matched group by group, while ungrouped
 * input is reduced to digits and matched by total length. In both paths the scheme is chosen by
 * the first list entry whose prefix matches, so entry order decides overlaps.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.domainmodelpublic.Confidence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Credit card codes may have spacings (hyphen, empty space) in certain credit card number lengths.
 * This class verifies one of two conditions:
 *
 * <p>1) Is the term value within a spacings format and therefore all sections in correct lengths
 * 2) If the term is just numbers, are specific prefix lengths correct
 */
public class CCSpacings {
  /**
   * A prefix entry matches by startsWith; a numeric entry, marked by a null prefix, compares the
   * first four characters as an integer within start..end inclusive.
   */
  private class Range {
    private final String prefix;
    private final int start;
    private final int end;

    Range(String prefix) {
      this.prefix = prefix;
      start = -1;
      end = -1;
    }

    Range(int start, int end) {
      this.prefix = null;
      this.start = start;
      this.end = end;
    }

    boolean inRange(String term) {
      if (prefix != null) return term.startsWith(prefix);

      try {
        // Only the first four characters are parsed, so 2300567812345678 becomes 2300 and falls in
        // 2221–2720; a shorter part such as 22 parses as 22 and misses that range, and any
        // non-digit makes the result false.
        if (term.length() > 4) term = term.substring(0, 4);
        int n = Integer.parseInt(term);
        return n >= start && n <= end;
      } catch (NumberFormatException e) {
        return false;
      }
    }
  }

  /**
   * termLengths holds the allowed group lengths for the scheme, and iin holds its matching
   * prefixes or ranges.
   */
  private record TermNode(String name, List<int[]> termLengths, List<Range> iin) {}

  private List<TermNode> roots = new ArrayList<TermNode>();

  /**
   * The holder class is initialised, and the list built, only on the first getInstance call.
   */
  private static class SingletonHolder {
    private static CCSpacings INSTANCE = new CCSpacings();
  }

  public static CCSpacings getInstance() {
    return CCSpacings.SingletonHolder.INSTANCE;
  }

  // issuer identification number ranges and group lengths per card scheme
  private CCSpacings() {

    List<int[]> visa = new ArrayList<int[]>();
    visa.add(new int[] {4, 4, 4, 4});
    visa.add(new int[] {4, 4, 5});
    visa.add(new int[] {4, 4, 4, 7});
    visa.add(new int[] {4, 4, 4, 4, 3});
    insertSpacing("visa", visa, Collections.singletonList(new Range("4")));

    List<Range> ae = new ArrayList<Range>();
    ae.add(new Range("34"));
    ae.add(new Range("37"));
    List<int[]> aeSp = new ArrayList<int[]>();
    aeSp.add(new int[] {4, 6, 5});
    aeSp.add(new int[] {4, 4, 4, 3});
    insertSpacing("american express", aeSp, ae);

    List<int[]> cu = new ArrayList<int[]>();
    cu.add(new int[] {4, 4, 4, 4});
    cu.add(new int[] {6, 13});
    insertSpacing("china unionpay", cu, Collections.singletonList(new Range("62")));

    List<Range> mc = new ArrayList<Range>();
    mc.add(new Range("51"));
    mc.add(new Range("52"));
    mc.add(new Range("53"));
    mc.add(new Range("54"));
    mc.add(new Range("55"));
    mc.add(new Range(2221, 2720));
    insertSpacing("mastercard", Collections.singletonList(new int[] {4, 4, 4, 4}), mc);

    List<Range> maestro = new ArrayList<Range>();
    List<int[]> maestroSp = new ArrayList<int[]>();
    maestroSp.add(new int[] {4, 4, 4, 1});
    maestroSp.add(new int[] {4, 4, 4, 4});
    maestroSp.add(new int[] {4, 4, 5});
    maestroSp.add(new int[] {4, 6, 5});
    maestroSp.add(new int[] {4, 4, 4, 4, 3});
    maestro.add(new Range(5000, 5099));
    maestro.add(new Range(5600, 5899));
    maestro.add(new Range(6000, 6999));
    insertSpacing("maestro", maestroSp, maestro);

    List<Range> dci = new ArrayList<Range>();
    dci.add(new Range("300"));
    dci.add(new Range("301"));
    dci.add(new Range("302"));
    dci.add(new Range("303"));
    dci.add(new Range("304"));
    dci.add(new Range("305"));
    dci.add(new Range("36"));
    dci.add(new Range("38"));
    dci.add(new Range("39"));
    insertSpacing("diners club international", Collections.singletonList(new int[] {4, 6, 4}), dci);

    List<Range> dcus = new ArrayList<Range>();
    dcus.add((new Range("54")));
    dcus.add((new Range("55")));
    insertSpacing("diners club us", Collections.singletonList(new int[] {4, 4, 4, 4}), dcus);

    List<Range> discover = new ArrayList<Range>();
    discover.add(new Range("6011"));
    discover.add(new Range("644"));
    discover.add(new Range("645"));
    discover.add(new Range("646"));
    discover.add(new Range("647"));
    discover.add(new Range("648"));
    discover.add(new Range("649"));
    discover.add(new Range("65"));
    discover.add(new Range(6221, 6229));
    insertSpacing("discover", Collections.singletonList(new int[] {4, 4, 4, 4}), discover);

    List<Range> jcb = new ArrayList<Range>();
    jcb.add(new Range(3528, 3589));
    insertSpacing("jcb", Collections.singletonList(new int[] {4, 4, 4, 4}), jcb);

    insertSpacing("uatp", Collections.singletonList(new int[] {4, 5, 6}), Collections.singletonList(new Range("1")));

    // other card schemes

    insertSpacing("dankort", Collections.singletonList(new int[] {4, 4, 4, 4}), Collections.singletonList(new Range("5019")));
    insertSpacing("interpayment", Collections.singletonList(new int[] {4, 4, 4, 4}), Collections.singletonList(new Range("636")));
  }

  private void insertSpacing(String name, List<int[]> nums, List<Range> iin) {
    roots.add(new TermNode(name, nums, iin));
  }

  public Confidence checkTermLengths(String term) {
    // Terms under 12 characters, counted before separators are removed, rate NONE.
    if (term.length() < 12) return Confidence.NONE;

    // Splits on space, hyphen, non-breaking hyphen, minus sign, en dash and em dash; with one
    // part, the fallback below strips every non-digit, so 4111.1111.1111.1111 is judged as 16 bare
    // digits.
    String[] parts = term.split("[ \\-\\u2011\\u2212\\u2013\\u2014]");
    if (parts.length > 1) return check(parts);

    // validate prefixes
    String justnums = term.replaceAll("\\D", "");
    return checkPrefixes(justnums);
  }

  /**
   * Returns NONE when the first group has no scheme, HIGH when some format has the same group
   * count and lengths, and otherwise LOW; 4111 1111 1111 1111 matches visa's 4-4-4-4 and rates
   * HIGH.
   */
  private Confidence check(String[] parts) {
    TermNode node = getNodeWithPrefix(parts[0]);
    if (node == null) return Confidence.NONE;

    for (int[] format : node.termLengths) {
      if (format.length != parts.length) continue;

      boolean ok = true;
      for (int i = 0; i < format.length; i++) {
        if (parts[i].length() != format[i]) {
          ok = false;
          break;
        }
      }

      if (ok) return Confidence.HIGH;
    }

    return Confidence.LOW;
  }

  /**
   * Compares the digit count with each format's total length; for visa the totals are 16, 13, 19
   * and 19, so 15 digits starting with 4 rate LOW.
   */
  private Confidence checkPrefixes(String justnums) {
    TermNode t = getNodeWithPrefix(justnums);
    if (t == null) return Confidence.NONE;

    for (int[] format : t.termLengths) {
      int total = 0;
      for (int i : format) {
        total += i;
      }

      if (total == justnums.length()) return Confidence.HIGH;
    }

    return Confidence.LOW;
  }

  /**
   * Scans schemes in insertion order and returns the first with any matching range, or null when
   * none matches.
   */
  private TermNode getNodeWithPrefix(String term) {
    for (TermNode t : roots) {
      for (Range r : t.iin) {
        if (r.inRange(term)) return t;
      }
    }

    return null;
  }
}
