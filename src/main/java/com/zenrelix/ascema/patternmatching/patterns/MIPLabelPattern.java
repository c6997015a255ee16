/*
 * Detects sensitivity labels held in file metadata rather than in text tokens. It is configured
 * with label ids mapped to label names, or with none at all, which accepts any label. That
 * configuration is encoded into getName and rebuilt by fromName. checkMetadata takes one metadata
 * entry at a time and stores a pending match in instance fields. hasResults reports that match,
 * and getResults hands it out once and clears the flag, so the state belongs to the instance and
 * not to a single call.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.MIPLabelDefaults;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MIPLabelPattern extends StatelessPatternBase implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    /**
     * Marker written after the display name by getName when every label is accepted; fromName
     * compares it ignoring case.
     */
    private static String MIP_ALL = "MIP_ALL";

    /**
     * Metadata keys are recognised by containing this prefix, and the text after it, minus
     * '_Name', is taken as the label id.
     */
    private static String MSIP_PREFIX = "MSIP_Label_";
    /**
     * '##' separates the display name and each id/label pair in an encoded name, and '#' separates
     * an id from its label.
     */
    private static final String PARTS_SEPARATOR = "##";
    private static final String SUB_PARTS_SEPARATOR = "#";

    /**
     * Maps label id to label name; it stays empty, and no lookups are made in it, when allValues
     * is true.
     */
    private final Map<String, String> values;

    private final boolean allValues;

    private String displayName;

    /**
     * Pending-match state written by checkMetadata and read by getResults; valueOK is cleared only
     * in getResults.
     */
    boolean valueOK = false;

    String matchingText;

    String surroundingText;

    public static class MipIdAndLabel {

        public String id;
        public String label;
    }

    public MIPLabelPattern() {
        this(Collections.emptyList(), "");
    }

    public MIPLabelPattern(List<MipIdAndLabel> vals, String displayName) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        // A null or empty list means any label matches. With duplicate ids, HashMap.put keeps the
        // last label given.
        if (vals == null || vals.isEmpty()) {
            values = Collections.emptyMap();
            allValues = true;
        } else {
            values = new HashMap<>();
            allValues = false;
            for (MipIdAndLabel l : vals) {
                values.put(l.id, l.label);
            }
        }
        // A null or empty display name becomes 'MIP Label', so displayName can be empty only after
        // setDisplayName("").
        if (displayName == null || displayName.isEmpty()) {
            this.displayName = "MIP Label";
        } else {
            this.displayName = displayName;
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    /**
     * The metadata label text is reported unchanged, whatever redaction character is passed in.
     */
    @Override
    public String redact(String match, char redactChar) {
        return match;
    }

    @Override
    public boolean willCheckToken() {
        return true;
    }

    @Override
    public String getName() {
        // The name is the MIP_LABEL name, then the display name, then either '##MIP_ALL' or
        // '##id#label' for each entry. Entries come in HashMap order, which may differ from the
        // list given to the constructor.
        if (allValues) {
            return BuiltInPatternNames.MIP_LABEL.toString() + displayName + PARTS_SEPARATOR + MIP_ALL;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(BuiltInPatternNames.MIP_LABEL.toString()).append(displayName);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                builder.append(PARTS_SEPARATOR);
                builder.append(entry.getKey()).append(SUB_PARTS_SEPARATOR).append(entry.getValue());
            }
            return builder.toString();
        }
    }

    public static MIPLabelPattern fromName(String name) {
        // Drops as many characters as the MIP_LABEL prefix has, without checking that the name
        // starts with it. For '<prefix>Secret##a1#Confidential##b2#Public', displayName becomes
        // 'Secret' and both pairs are rebuilt. With fewer than two parts, displayName stays empty,
        // and the constructor turns that into 'MIP Label'.
        String parts = name.substring(BuiltInPatternNames.MIP_LABEL.toString().length());
        String displayName = "";
        String value = "";
        String[] partsArr = parts.split(PARTS_SEPARATOR);
        if (partsArr.length >= 2) {
            displayName = partsArr[0];
            value = partsArr[1];
        }
        if (value.equalsIgnoreCase(MIP_ALL)) {
            // any value allowed
            return new MIPLabelPattern(Collections.emptyList(), displayName);
        } else {
            List<MipIdAndLabel> labels = new ArrayList<>();
            for (String s : partsArr) {
                // Every part, the display-name part included, becomes a pair only when splitting
                // on '#' gives exactly two pieces; all other parts are skipped.
                String[] subparts = s.split(SUB_PARTS_SEPARATOR);
                if (subparts.length == 2) {
                    MipIdAndLabel l = new MipIdAndLabel();
                    l.id = subparts[0];
                    l.label = subparts[1];
                    labels.add(l);
                }
            }
            return new MIPLabelPattern(labels, displayName);
        }
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        if (displayName.isEmpty()) {
            return "Detects Microsoft Information Protection Labels in file metadata";
        } else {
            if (allValues) {
                return "All MIPS Labels";
            } else {
                StringBuilder ret = new StringBuilder();
                ret.append("MIPS Labels:");
                for (String s : values.values()) {
                    ret.append(" ").append(s);
                }
                return ret.toString();
            }
        }
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.MIPS_LABEL;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    /**
     * Both token paths throw; matches arrive only through checkMetadata and getResults.
     */
    @Override
    protected Confidence checkToken(String term) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public void checkMetadata(String name, String value) {
        // Only keys that contain the label prefix and end in '_Name' are considered. The raw value
        // is recorded as matchingText even when its id is not configured.
        if (name.contains(MSIP_PREFIX)) {
            if (name.endsWith("_Name")) {
                matchingText = value;
                if (allValues) {
                    valueOK = true;
                    // In any-label mode every label sets valueOK. A value found in
                    // MIPLabelDefaults.MIPS_MAP is swapped for its mapped text, and that text
                    // appears only in the surrounding text.
                    if (MIPLabelDefaults.MIPS_MAP.containsKey(value)) {
                        value = MIPLabelDefaults.MIPS_MAP.get(value);
                    }
                } else {
                    // For 'MSIP_Label_abc-123_Name' the id is 'abc-123'; replace removes every
                    // '_Name', not only the one at the end.
                    int offset = name.indexOf(MSIP_PREFIX) + MSIP_PREFIX.length();
                    String uid = name.substring(offset);
                    uid = uid.replace("_Name", "");
                    if (values.containsKey(uid)) {
                        valueOK = true;
                        value = values.get(uid);
                    }
                }
                // Built for every '_Name' entry, matched or not, so a later unmatched entry
                // overwrites the text of a pending match while valueOK stays true. With display
                // name 'MIP Label' and label 'Confidential' it reads 'MIP Label (Confidential)'.
                surroundingText = displayName + " (" + value + ")";
            }
        }
    }

    @Override
    public boolean isMetadataPattern() {
        return true;
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return valueOK;
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        // Clearing valueOK before building the result means each match is returned once. The
        // result has position 0 and HIGH's ordinal as its confidence, and the setter argument is
        // never used.
        if (valueOK) {
            valueOK = false;
            PatternMatchResult res = new PatternMatchResult(getName(), displayName, 0, matchingText, Confidence.HIGH.ordinal());
            res.setSurroundingText(surroundingText);
            return Collections.<PatternMatchResult>singletonList(res);
        } else {
            return Collections.<PatternMatchResult>emptyList();
        }
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

}
