/*
 * Builds pattern objects for content matching, either directly from arguments or by parsing a
 * pattern's name string back into an object. The name returned by serialisePattern is the stored
 * form, and the two parsers read it back by testing prefixes in a fixed order, where the first
 * match wins. displayPatternFromName returns display objects. deserialisePattern returns checkers
 * and wraps the keyword, keyword-list, dictionary and regex cases in StatefulPatternWrapper. Both
 * share one static PatternCache for keyword lists, dictionaries and built-in patterns. The HIPAA
 * compound and the catalogue of available patterns are assembled here from built-in patterns.
 */
package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCache;
import com.zenrelix.ascema.patternmatching.internal.StatefulPatternWrapper;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.operator.AndOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.OrOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;
import com.zenrelix.ascema.patternmatching.patterns.DictionaryPattern;
import com.zenrelix.ascema.patternmatching.patterns.DummyClassificationPattern;
import com.zenrelix.ascema.patternmatching.patterns.FilenamePattern;
import com.zenrelix.ascema.patternmatching.patterns.Keyword;
import com.zenrelix.ascema.patternmatching.patterns.KeywordList;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern;
import com.zenrelix.ascema.patternmatching.patterns.MetadataPattern;
import com.zenrelix.ascema.patternmatching.patterns.RegexPattern;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.patterns.TruePattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.DisplayCompoundPattern;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarHashCreator;
import com.zenrelix.ascema.patternmatching.patterns.similar.SimilarPattern;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;

public class PatternFactory
{

    /**
     * Shared by every static method, so keyword lists, dictionaries and built-in checkers
     * requested by name all go through this one instance; createPatternBase is called statically
     * on the class instead.
     */
    private static final PatternCache cache = new PatternCache();

    /**
     * Only static factory methods are offered, so instances are not created.
     */
    private PatternFactory()
    {

    }

    /**
     * Returns empty instead of throwing when the glob is rejected; the exception is logged at
     * SEVERE so the cause stays visible.
     */
    public static Optional<IDisplayPattern> createFilenamePattern(String value)
    {
        try
        {
            IDisplayPattern pat = new FilenamePattern(value);
            return (Optional.of(pat));
        }
        catch (FilenamePattern.InvalidGlobException ex)
        {
            Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
            return (Optional.empty());
        }
    }

    /**
     * Same as createFilenamePattern but keeps a display name; note the argument order here is glob
     * first, unlike the keyword and metadata variants, which take the display name first.
     */
    public static Optional<IDisplayPattern> createFilenamePatternWithName(String glob, String displayName)
    {
        try
        {
            IDisplayPattern pat = new FilenamePattern(glob, displayName);
            return (Optional.of(pat));
        }
        catch (FilenamePattern.InvalidGlobException ex)
        {
            Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
            return (Optional.empty());
        }
    }

    public static IDisplayPattern createKeywordPattern(String value)
    {
        return (new Keyword(value));
    }

    public static IDisplayPattern createKeywordPatternWithName(String displayName, String value)
    {
        return (new Keyword(displayName, value));
    }

    public static IDisplayPattern createMetadataPattern(String name, String value)
    {
        return (new MetadataPattern(name, value));
    }

    public static IDisplayPattern createMetadataPatternWithName(String displayName, String name, String value)
    {
        return (new MetadataPattern(displayName, name, value));
    }

    /**
     * The display name is passed last to the MIPLabelPattern constructor, the reverse of this
     * method's parameter order.
     */
    public static IDisplayPattern createMipsLabelPattern(String displayName, List<MIPLabelPattern.MipIdAndLabel> values)
    {
        return (new MIPLabelPattern(values, displayName));
    }

    /**
     * Only the exception message is logged, not the stack trace, and any invalid regex yields an
     * empty Optional.
     */
    public static Optional<IDisplayPattern> createRegexPattern(String displayName, String value)
    {
        try
        {
            IDisplayPattern ret = RegexPattern.getDisplayPattern(displayName, value);
            return (Optional.of(ret));
        }
        catch (RegexPatternInvalidException ex)
        {
            Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, "invalid regex ", ex.getMessage());
        }
        return (Optional.empty());
    }

    /**
     * Returns null, not an empty Optional, when SimilarHashCreator produces no hash for the parsed
     * text, so callers must check for null.
     */
    public static IDisplayPattern createSimilarFilePatternFromParsedText(String filePath, String parsedText)
    {
        Optional<String> hash = SimilarHashCreator.createHash(parsedText);
        if (hash.isPresent())
        {
            return (new SimilarPattern(filePath, hash.get()));
        }
        return (null);
    }

    /**
     * Same as the two-argument form, adding a display name; null again means no hash could be
     * made.
     */
    public static IDisplayPattern createSimilarFilePatternFromParsedText(String filePath, String parsedText, String displayName)
    {
        Optional<String> hash = SimilarHashCreator.createHash(parsedText);
        if (hash.isPresent())
        {
            return (new SimilarPattern(filePath, hash.get(), displayName));
        }
        return (null);
    }

    /**
     * Builds ICD_11 AND (US_SSN OR US_DEA_NUMBER), tagged with country code "US". All three
     * built-ins are created with empty context words, and if any one of them cannot be created the
     * result is empty.
     */
    public static Optional<IDisplayPattern> createDisplayHipaa()
    {
        String displayName = "HIPAA";
        String desc = "U.S. Health Insurance Act. An icd11 code and either a Social Security or DEA number";
        
        String cc = "US";
        Optional<IDisplayPattern> idc11 = createDisplayPattern(BuiltInPatternNames.ICD_11, PatternContextWords.empty());
        // Checked first so the SSN and DEA patterns are not built when the ICD-11 part is already
        // missing.
        if (!idc11.isPresent())
        {
            return (Optional.empty());
        }
        
        Optional<IDisplayPattern> ssn = createDisplayPattern(BuiltInPatternNames.US_SSN, PatternContextWords.empty());
        Optional<IDisplayPattern> dea = createDisplayPattern(BuiltInPatternNames.US_DEA_NUMBER, PatternContextWords.empty());
        if (ssn.isPresent() && dea.isPresent())
        {
            // The OR pair becomes the left operand, so the final AND requires an ICD-11 match plus
            // at least one of the two US identifiers.
            IDisplayPattern lhs = new DisplayCompoundPattern(ssn.get(), dea.get(), new OrOperator());
            IDisplayPattern pat = new DisplayCompoundPattern(lhs, idc11.get(), new AndOperator(), displayName, desc, cc);
            return (Optional.of(pat));
        }
        return (Optional.empty());
    }


    /**
     * Rebuilds both operands from their names instead of using the passed objects, so the given
     * context words apply to them; if either name fails to parse, the result is empty.
     */
    public static Optional<IDisplayPattern> createDisplayCompoundPatternWithSavedName(String displayName, String desc, IDisplayPattern left, IDisplayPattern right, PatternOperator operator, PatternContextWords contextWords)
    {
        Optional<IDisplayPattern> leftOpt = displayPatternFromName(left.getName(), contextWords);
        Optional<IDisplayPattern> rightOpt = displayPatternFromName(right.getName(), contextWords);
        if (leftOpt.isPresent() && rightOpt.isPresent())
        {
            return (Optional.of(new DisplayCompoundPattern(leftOpt.get(), rightOpt.get(), operator, displayName, desc)));
        }
        return (Optional.empty());
    }

    /**
     * Same rebuild-by-name as the saved-name variant but without a display name or description.
     */
    public static Optional<IDisplayPattern> createDisplayCompoundPattern(IDisplayPattern left, IDisplayPattern right, PatternOperator operator, PatternContextWords contextWords)
    {
        Optional<IDisplayPattern> leftOpt = displayPatternFromName(left.getName(), contextWords);
        Optional<IDisplayPattern> rightOpt = displayPatternFromName(right.getName(), contextWords);
        if (leftOpt.isPresent() && rightOpt.isPresent())
        {
            return (Optional.of(new DisplayCompoundPattern(leftOpt.get(), rightOpt.get(), operator)));
        }
        return (Optional.empty());
    }

    /**
     * Converts the null that createPatternBase may return into an empty Optional.
     */
    public static Optional<IDisplayPattern> createDisplayPattern(BuiltInPatternNames name, PatternContextWords contextWords)
    {
        IDisplayPattern pat = PatternCache.createPatternBase(name.toString(), contextWords);
        if (pat == null)
        {
            return (Optional.empty());
        }
        return (Optional.of(pat));
    }

    /**
     * Delegates to the shared cache instance, unlike createDisplayPattern, which uses the static
     * createPatternBase.
     */
    public static Optional<IPatternCheck> getBuiltInPattern(String name, PatternContextWords contextWords)
    {
        return (cache.createBuiltInPattern(name, contextWords));
    }

    /**
     * Lists one blank or default instance per configurable pattern type, then the HIPAA compound,
     * then every built-in the cache can create with empty context words. The call to get() on the
     * HIPAA Optional throws NoSuchElementException if that compound cannot be built.
     */
    public static List<IDisplayPattern> getAllAvailablePatterns()
    {
        List<IDisplayPattern> ret = new ArrayList<>();
        ret.add(new Keyword(""));
        ret.add(new KeywordList("Keyword list from file", new ArrayList<>()));
        ret.add(new SimilarPattern("", ""));
        ret.add(new RegexPattern());
        ret.add(new FilenamePattern());
        ret.add(new MetadataPattern());
        ret.add(new MIPLabelPattern());
        ret.add(createDisplayHipaa().get());
        for (BuiltInPatternNames n : BuiltInPatternNames.values())
        {
            // skip names added above or not offered on their own
            if (n.equals(BuiltInPatternNames.KEYWORD)
                    || n.equals(BuiltInPatternNames.LISTKEYWORD)
                    || n.equals(BuiltInPatternNames.REGEX)
                    || n.equals(BuiltInPatternNames.SIMILAR_FILE)
                    || n.equals(BuiltInPatternNames.FILENAME)
                    || n.equals(BuiltInPatternNames.METADATA)
                    || n.equals(BuiltInPatternNames.MIP_LABEL)
                    || n.equals(BuiltInPatternNames.ICD_11)
                    || n.equals(BuiltInPatternNames.ICD_10_CM)
                    || n.equals(BuiltInPatternNames.ICD_9_CM)
                    || n.equals(BuiltInPatternNames.TRUE_PATTERN)
                    || n.equals(BuiltInPatternNames.CLASSIFICATION)
                    )
            {
                continue;
            }

            // Built-ins the cache cannot create are silently left out of the list.
            Optional<IPatternCheck> opt = getBuiltInPattern(n.toString(), PatternContextWords.empty());
            if (opt.isPresent())
            {
                ret.add(opt.get());
            }
        }
        return (ret);
    }

    /**
     * Parses a serialised name into a display pattern. The first matching prefix wins, so the
     * order of the checks decides the outcome whenever one prefix is itself a prefix of another.
     * Names that match nothing, and names that fail to parse, give an empty Optional.
     */
    public static Optional<IDisplayPattern> displayPatternFromName(String name, PatternContextWords contextWords)
    {
        if (name.startsWith("DICTIONARY"))
        {
            try
            {
                // Unlike deserialisePattern, this parses the dictionary directly with
                // DictionaryPattern.fromName rather than going through the cache.
                return (Optional.of(DictionaryPattern.fromName(name, false)));
            }
            catch (ParseException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        // Tested before KEYWORD, so a keyword-list name is never taken by the plain keyword branch
        // if that prefix also matches it.
        if (name.startsWith(BuiltInPatternNames.LISTKEYWORD.toString()))
        {
            try
            {
                return (Optional.of(cache.getKeywordList(name)));
            }
            catch (ParseException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        if (name.startsWith(BuiltInPatternNames.KEYWORD.toString()))
        {
            // Everything after the prefix is the keyword itself; for example, the KEYWORD text
            // followed by "invoice" yields Keyword("invoice"), and the bare prefix yields an empty
            // keyword.
            String keyword = name.substring(BuiltInPatternNames.KEYWORD.toString().length());
            return (Optional.of(new Keyword(keyword)));
        }
        if (name.startsWith(BuiltInPatternNames.METADATA.toString()))
        {
            return (Optional.of(MetadataPattern.fromName(name)));
        }
        if (name.startsWith(BuiltInPatternNames.MIP_LABEL.toString()))
        {
            return (Optional.of(MIPLabelPattern.fromName(name)));
        }
        if (name.startsWith(BuiltInPatternNames.FILENAME.toString()))
        {
            String keyword = name.substring(BuiltInPatternNames.FILENAME.toString().length());
            try
            {
                return (Optional.of(new FilenamePattern(keyword)));
            }
            catch (FilenamePattern.InvalidGlobException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        if (name.startsWith(BuiltInPatternNames.REGEX.toString()))
        {
            String r = name.substring(BuiltInPatternNames.REGEX.toString().length());
            try
            {
                IDisplayPattern pc = RegexPattern.getPatternCheckFromName(r);
                return (Optional.of(pc));
            }
            catch (RegexPatternInvalidException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        // Uses contains rather than startsWith because the file path comes before the marker, in
        // the form path, marker, hash. String.split treats the marker as a regular expression and
        // drops trailing empty strings. So a missing hash, or a marker that also appears in the
        // path or hash, gives a part count other than 2, and the name falls through to the later
        // checks.
        if (name.contains(BuiltInPatternNames.SIMILAR_FILE.toString()))
        {
            String[] parts = name.split(BuiltInPatternNames.SIMILAR_FILE.toString());
            if (parts.length == 2)
            {
                return (Optional.of(new SimilarPattern(parts[0], parts[1])));
            }
        }
        if (name.startsWith(BuiltInPatternNames.CLASSIFICATION.toString()))
        {
            String r = name.substring(BuiltInPatternNames.CLASSIFICATION.toString().length());
            return (Optional.of(new DummyClassificationPattern(r)));
        }
        if (name.startsWith(BuiltInPatternNames.TRUE_PATTERN.toString()))
        {
            return (Optional.of(new TruePattern()));
        }
        // The "COMPOUND:" prefix is the same one isCompound tests.
        if (name.startsWith("COMPOUND:"))
        {
            Optional<DisplayCompoundPattern> pat = DisplayCompoundPattern.buildFromName(name);
            if (pat.isPresent())
            {
                return (Optional.of(pat.get()));
            }
            return (Optional.empty());
        }
        // Only names equal to an enum constant reach this point; any prefixed form has already
        // been handled above.
        if (EnumUtils.isValidEnum(BuiltInPatternNames.class, name))
        {
            return (Optional.of(PatternCache.createPatternBase(name, contextWords)));
        }
        Logger.getLogger(PatternFactory.class.getName()).log(Level.WARNING, "Failed to deserialise pattern from {0}", name);
        return (Optional.empty());

    }

    /**
     * Like displayPatternFromName, but it returns runnable checkers and accepts null context
     * words, replacing them with empty ones. Keyword, keyword-list, dictionary and regex results
     * are wrapped in StatefulPatternWrapper, while metadata, MIP label, filename, classification,
     * similar-file, true and compound results are returned as built. The similar-file test comes
     * after the classification test here, the reverse of the display parser's order.
     */
    public static Optional<IPatternCheck> deserialisePattern(String name, PatternContextWords contextWords)
    {
        if (contextWords == null)
        {
            contextWords = PatternContextWords.empty();
        }
        if (name.startsWith("DICTIONARY"))
        {
            try
            {
                // Dictionaries come from the shared cache, so repeated names reuse whatever the
                // cache keeps.
                return (Optional.of(new StatefulPatternWrapper(cache.getDictionary(name))));
            }
            catch (ParseException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        if (name.startsWith(BuiltInPatternNames.LISTKEYWORD.toString()))
        {
            try
            {
                return (Optional.of(new StatefulPatternWrapper(cache.getKeywordList(name))));
            }
            catch (ParseException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        if (name.startsWith(BuiltInPatternNames.KEYWORD.toString()))
        {
            // The text after the prefix is the keyword, as in the display parser.
            String keyword = name.substring(BuiltInPatternNames.KEYWORD.toString().length());
            return (Optional.of(new StatefulPatternWrapper(new Keyword(keyword))));
        }
        if (name.startsWith(BuiltInPatternNames.METADATA.toString()))
        {
            return (Optional.of(MetadataPattern.fromName(name)));
        }
        if (name.startsWith(BuiltInPatternNames.MIP_LABEL.toString()))
        {
            return (Optional.of(MIPLabelPattern.fromName(name)));
        }
        if (name.startsWith(BuiltInPatternNames.FILENAME.toString()))
        {
            String keyword = name.substring(BuiltInPatternNames.FILENAME.toString().length());
            try
            {
                return (Optional.of(new FilenamePattern(keyword)));
            }
            catch (FilenamePattern.InvalidGlobException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        if (name.startsWith(BuiltInPatternNames.REGEX.toString()))
        {
            String r = name.substring(BuiltInPatternNames.REGEX.toString().length());
            try
            {
                // The regex string is the remainder of the name after the REGEX prefix; a rejected
                // expression is logged and yields empty.
                StatelessPatternBase pc = RegexPattern.getPatternCheckFromName(r);
                return (Optional.of(new StatefulPatternWrapper(pc)));
            }
            catch (RegexPatternInvalidException ex)
            {
                Logger.getLogger(PatternFactory.class.getName()).log(Level.SEVERE, null, ex);
                return (Optional.empty());
            }
        }
        if (name.startsWith(BuiltInPatternNames.CLASSIFICATION.toString()))
        {
            String r = name.substring(BuiltInPatternNames.CLASSIFICATION.toString().length());
            return (Optional.of(new DummyClassificationPattern(r)));
        }
        if (name.contains(BuiltInPatternNames.SIMILAR_FILE.toString()))
        {

            // Accepts exactly two parts, path and hash, under the same split rules as the display
            // parser.
            String[] parts = name.split(BuiltInPatternNames.SIMILAR_FILE.toString());
            if (parts.length == 2)
            {
                return (Optional.of(new SimilarPattern(parts[0], parts[1])));
            }

        }
        if (name.startsWith(BuiltInPatternNames.TRUE_PATTERN.toString()))
        {
            return (Optional.of(new TruePattern()));
        }
        if (name.startsWith("COMPOUND:"))
        {
            // Compound names are parsed into a CompoundPattern rather than the
            // DisplayCompoundPattern used for display.
            Optional<CompoundPattern> opt = deserialiseCompoundPattern(name);
            if (opt.isPresent())
            {
                return (Optional.of(opt.get()));
            }
            return (Optional.empty());
        }
        if (EnumUtils.isValidEnum(BuiltInPatternNames.class, name))
        {
            // Bare built-in names go to the cache with the context words, which are never null by
            // this point.
            return (cache.createBuiltInPattern(name, contextWords));
        }
        Logger.getLogger(PatternFactory.class.getName()).log(Level.WARNING, "Failed to deserialise pattern from {0}", name);
        return (Optional.empty());
    }

    /**
     * The pattern's name is the whole serialised form, and both parsers above read it back.
     */
    public static String serialisePattern(IDisplayPattern p)
    {
        return p.getName();
    }

    public static Optional<CompoundPattern> deserialiseCompoundPattern(String name)
    {
        return (CompoundPattern.fromName(name));
    }

    /**
     * Uses the same "COMPOUND:" prefix that both parsers use to dispatch to compound parsing.
     */
    public static boolean isCompound(String patternName)
    {
        return (patternName.startsWith("COMPOUND:"));
    }
}
