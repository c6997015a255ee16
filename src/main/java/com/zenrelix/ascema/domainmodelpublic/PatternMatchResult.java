/*
 * Records one hit of a named pattern in scanned text: start and end offsets, the matched and
 * surrounding text, an optional digest of the match, a confidence kept as a Confidence ordinal,
 * and a status with its reason and change time. Each value constructor sets empty surrounding text
 * and an empty digest and stamps the current time. Two of them also start the result as FOUND with
 * reason NONE and an empty custom reason. setStatus restamps the time. Equality and hashing look
 * only at name, display name and start, while compareTo and isIdenticalApartFromDates compare
 * wider sets of fields.
 */
package com.zenrelix.ascema.domainmodelpublic;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PatternMatchResult implements Serializable, Comparable<PatternMatchResult>, IPatternMatchResult {

    private static final long serialVersionUID = 42L;

    private String name; //or pattern name
    private String displayName;
    // Its not tidy how name and displayname are used
    //Needs refactoring

    private final int location; // start
    /**
     * Final like location: derived from the matched text length or passed in, and 0 in the
     * no-argument constructor.
     */
    private final int locationEnd; // end
    private String matchingText; // the text that was matched
    private HashDigest matchingTextDigest; // a digest of the match text once it has been extracted

    private String surroundingText; // text around the match
    /**
     * Index into Confidence.values(). Constructors store the int unchecked, so a value out of
     * range only fails later, when getConfidence throws ArrayIndexOutOfBoundsException.
     */
    private int confidence; // ordinal of Confidence

    private ResultStatus status;
    private String customStatusReason; // for custom reasons from the user
    private ResultStatusReason resultStatusReason;

    /**
     * Set to the current time by each value constructor and by setStatus; only
     * setStatusFromUnitTest stores a date chosen by the caller.
     */
    private Date lastStatusChange;



    /**
     * Leaves every reference field null and confidence at ordinal 0. Methods that dereference
     * name, such as compareTo and isSamePatternAndLocation, then throw NullPointerException until
     * a name is set, and hasMatchingTextDigest returns false.
     */
    public PatternMatchResult() {
        locationEnd =0;
        location = 0;
    }

    /**
     * The end location is derived from the length of the matching text.
     */

    public PatternMatchResult(String name, String displayName, int location, String matchingText, int conf) {
        this.name = name;
        this.displayName = displayName;
        this.location = location;
        // End is start plus length: location 10 with matchingText "abc" gives locationEnd 13. A
        // null matchingText throws NullPointerException here.
        this.locationEnd = location + matchingText.length();
        this.matchingText = matchingText;
        this.confidence = conf;
        this.surroundingText = "";
        // An empty hash marks that no digest is held yet, so hasMatchingTextDigest reports false
        // for it.
        this.matchingTextDigest = new HashDigest("");
        this.status = ResultStatus.FOUND;
        this.customStatusReason = "";
        this.resultStatusReason = ResultStatusReason.NONE;
        this.lastStatusChange = new Date();
    }

    /**
     * Constructor with an explicit end location.
     */
    public PatternMatchResult(String name, String displayName, int location, int locationEnd, String matchingText, int conf) {
        this.name = name;
        this.displayName = displayName;
        this.location = location;
        // Taken as given, with no check against location or the text length, so it can differ from
        // location plus matchingText.length().
        this.locationEnd = locationEnd;
        this.matchingText = matchingText;
        this.confidence = conf;
        this.surroundingText = "";
        this.matchingTextDigest = new HashDigest("");
        this.status = ResultStatus.FOUND;
        this.customStatusReason = "";
        this.resultStatusReason = ResultStatusReason.NONE;
        this.lastStatusChange = new Date();
    }


    /**
     * Constructor with an explicit status and status reasons.
     */
    public PatternMatchResult(String name, String displayName, int location, String matchingText, int conf, ResultStatus status, ResultStatusReason statusReason, String customReason) {
        this.name = name;
        this.displayName = displayName;
        this.location = location;
        this.locationEnd = location + matchingText.length();
        this.matchingText = matchingText;
        this.confidence = conf;
        this.surroundingText = "";
        this.matchingTextDigest = new HashDigest("");
        // Status and both reasons are stored as passed; a null status or statusReason makes
        // isIdenticalApartFromDates and compareTo throw NullPointerException.
        this.status = status;
        this.resultStatusReason = statusReason;
        this.customStatusReason = customReason;
        this.lastStatusChange = new Date();
    }


    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getLocation() {
        return location;
    }

    public int getLocationEnd() {
        return locationEnd;
    }

    @Override
    public String getMatchingText() {
        return matchingText;
    }

    public void setMatchingText(String matchingText) {
        this.matchingText = matchingText;
    }


    @Override
    public HashDigest getMatchingTextDigest() {
        return matchingTextDigest;
    }

    @Override
    public void setMatchingTextDigest(HashDigest matchingTextDigest) {
        this.matchingTextDigest = matchingTextDigest;
    }


    @Override
    public boolean hasMatchingTextDigest() {
        // Both the empty digest set by the constructors and a null digest count as absent.
        return matchingTextDigest != null && !matchingTextDigest.hash().isEmpty();
    }


    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public Confidence getConfidence() {
        // Maps the stored ordinal back to the enum: ordinal 0 gives the first declared Confidence
        // constant.
        return Confidence.values()[this.confidence];
    }

    public void setConfidence(Confidence confidence) {
        // Stores only the ordinal, so a null argument throws NullPointerException, and reordering
        // the Confidence constants changes what stored values mean.
        this.confidence = confidence.ordinal();
    }


    @Override
    public int getConfidenceOrdinal() {
        return confidence;
    }

    @Override
    public ResultStatus getStatus() {
        return this.status;
    }

    @Override
    public void setStatus(ResultStatus status) {
        this.status = status;
        // default set the date to now
        // but for unit tests and code that is called by unit tests this does not apply
        this.lastStatusChange = new Date();
    }

    /**
     * Sets the status with a change time chosen by the caller instead of the current time that
     * setStatus uses.
     */
    public void setStatusFromUnitTest(ResultStatus status, Date date) {
        this.status = status;
        this.lastStatusChange = date;
    }


    @Override
    public String getCustomStatusReason() {
        return customStatusReason;
    }

    @Override
    public void setCustomStatusReason(String customStatusReason) {
        // Unlike setStatus, changing either reason leaves lastStatusChange untouched.
        this.customStatusReason = customStatusReason;
    }

    @Override
    public ResultStatusReason getResultStatusReason() {
        return resultStatusReason;
    }

    @Override
    public void setResultStatusReason(ResultStatusReason resultStatusReason) {
        this.resultStatusReason = resultStatusReason;
    }

    @Override
    public String getSurroundingText() {
        return surroundingText;
    }

    public void setSurroundingText(String surroundingText) {
        this.surroundingText = surroundingText;
    }

    /**
     * Compares pattern name and start offset only; display name, end and text are ignored, and a
     * null name on this object throws NullPointerException.
     */
    public boolean isSamePatternAndLocation(PatternMatchResult other) {
        return this.name.equals(other.name)
                && this.location== other.location;
    }

    public boolean isIdenticalApartFromDates(PatternMatchResult other) {
        // Adds confidence, status, reason and surrounding text to the name and location check.
        // Display name, matched text, digest, custom reason, end offset and lastStatusChange are
        // not compared.
        return isSamePatternAndLocation(other)
                && this.confidence== other.confidence
                && this.status.equals(other.status)
                && this.resultStatusReason.equals(other.resultStatusReason)
                && this.surroundingText.equals(other.surroundingText)
                ;
    }

    @Override
    public Date getLastStatusChange() {
        return lastStatusChange;
    }


    /**
     * Summarises matches as one tab-terminated entry per distinct pair of display name and
     * confidence, with a count in brackets when the pair repeats. For example, two matches of A at
     * confidence c and one of B give "Patterns: " followed by "A : Confidence c(2)" and B's entry,
     * each ending in a tab. Null or empty input gives an empty string.
     */
    public static String getPatternMatchesAsDisplayString(Collection<PatternMatchResult> patternMatches) {
        if (patternMatches==null || patternMatches.isEmpty())
            return "";

        var count = new HashMap<String, Integer>();
        for (var res : patternMatches) {
            // The key joins the display name with the Confidence string, so the same pattern at
            // two confidence levels gets two entries.
            var display = res.getDisplayName() + " : Confidence " + res.getConfidence();
            var i = count.get(display);
            // The first sighting of a key counts 1, and each later one adds 1.
            if (null==i) {
                i=1;
            }
            else {
                i=i+1;
            }
            count.put(display, i);
        }

        StringBuilder ret;
        // The plural prefix depends on the total number of matches, not on distinct entries, so
        // two identical matches still print "Patterns: ".
        if (patternMatches.size()>1)
            ret = new StringBuilder("Patterns: ");
        else
            ret = new StringBuilder("Pattern: ");


        // Entries come out in HashMap key order, which is unspecified and not the input order.
        for (var s : count.keySet()) {
            ret.append(s);
            var c = count.get(s);
            if (c>1) {
                ret.append("(").append(c).append(")");
            }
            // Every entry, including the last, is followed by a tab.
            ret.append('\t');
        }
        return ret.toString();
    }




    // simple object equality
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal results hash alike; a null
        // name or display name contributes 0 through Objects.hashCode.
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.name);
        hash = 11 * hash + Objects.hashCode(this.displayName);
        hash = 11 * hash + location;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check, so a subclass instance never equals a plain PatternMatchResult.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PatternMatchResult other = (PatternMatchResult) obj;
        if (this.location != other.location) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.displayName, other.displayName)) {
            return false;
        }
        // Two results with the same names and start are equal even if status, confidence or text
        // differ, so a HashSet keeps only one of them.
        return true;
    }

    @Override
    public int compareTo(PatternMatchResult o) {
        // Orders by name first; a null name on either side throws NullPointerException.
        int ret = this.name.compareTo(o.name);
        if (ret!=0)
            return ret;

        // Lower confidence ordinals sort first.
        ret = Integer.valueOf(this.confidence).compareTo(o.confidence);
        if (ret!=0)
            return ret;

        ret = Integer.valueOf(this.location).compareTo(o.location);
        if (ret!=0)
            return ret;

        ret = this.surroundingText.compareTo(o.surroundingText);
        if (ret!=0)
            return ret;

        // Enum order follows declaration, so FOUND sorts before ALERTED and CONFIRMED_RESOLVED
        // sorts last.
        ret = status.compareTo(o.status);
        if (ret!=0)
            return ret;

        ret = resultStatusReason.compareTo(o.resultStatusReason);
        // Display name, matched text, end, digest, custom reason and date can differ while this
        // returns 0, and results that are equal by equals can compare non-zero, so sorted and
        // hashed collections may treat the same pair differently.
        return ret;
    }
}
