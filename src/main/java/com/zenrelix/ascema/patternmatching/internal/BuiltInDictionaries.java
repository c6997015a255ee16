/*
 * Builds DictionaryPattern objects for four built-in dictionaries: three ICD code sets and UK
 * postcodes. isBuiltIn is a static membership test over AVAILABLE, and get dispatches by name to
 * one package-level factory method per dictionary. Each factory method returns a pattern in one of
 * two forms: a descriptor with no entries, or a pattern built from a classpath text resource when
 * load is true. Both forms share the same name, display name and labels. An IOException during
 * loading is logged and returned as an empty Optional rather than thrown.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.patterns.DictionaryPattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold no fields, so a fresh instance per lookup, as PatternCache.createPatternBase
 * creates, behaves the same as a shared one.
 */
public class BuiltInDictionaries {
    private static final Logger LOG = Logger.getLogger(BuiltInDictionaries.class.getName());

    /**
     * Names accepted by isBuiltIn. Keep this in step with the branches of get: a name listed here
     * but not handled there passes isBuiltIn, yet get returns empty for it.
     */
    private static final BuiltInPatternNames [] AVAILABLE = { BuiltInPatternNames.ICD_11,
                                                                BuiltInPatternNames.ICD_10_CM,
                                                                BuiltInPatternNames.ICD_9_CM,
                                                                BuiltInPatternNames.UK_POSTCODE};
    
    
    /**
     * Check if param corresponds to a built in dictionary
     * @param dictName
     * @return true if built in false otherwise
     */
    public static boolean isBuiltIn(String dictName)
    {
        // Matches against each constant's toString, case-sensitively, so dictName must equal that
        // text exactly. A null dictName throws NullPointerException from equals.
        for (BuiltInPatternNames name : AVAILABLE)
        {
            if (dictName.equals(name.toString()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds a dictionary based on the built in pattern name
     * @param name
     * @param load True if you would like the full dictionary with the words from 
     *      the text file included
     * @return (Empty)Optional<DictionaryPattern>
     */
    public Optional<DictionaryPattern> get(String name, boolean load)
    {
        // Uses the same toString comparison as isBuiltIn. Any other name falls through to the
        // empty Optional below, and a null name throws NullPointerException.
        if (name.equals(BuiltInPatternNames.ICD_10_CM.toString()))
        {
            return icd_10_cm(load);
        }
        else if (name.equals(BuiltInPatternNames.ICD_9_CM.toString()))
        {
            return icd_9_cm(load);
        }
        else if (name.equals(BuiltInPatternNames.ICD_11.toString()))
        {
            return icd_11(load);
        }
        else if (name.equals(BuiltInPatternNames.UK_POSTCODE.toString()))
        {
            return uk_postcode(load);
        }        
        return Optional.empty();
    }
    
    Optional<DictionaryPattern> icd_9_cm(boolean load)
    {
        final String displayName = "ICD 9 CM";
        // A new label set is created on every call, so patterns returned by separate calls never
        // share one set instance. HIPAA is the only label on the ICD dictionaries.
        Set<String> labels = new HashSet<>();
        labels.add("HIPAA");
        final String name = BuiltInPatternNames.ICD_9_CM.toString();
        // Without load, the constructor overload that takes no reader is used, so no resource is
        // opened and no IOException can arise.
        if (!load)
        {
            final DictionaryPattern kw = new DictionaryPattern(name,
                    displayName,
                    ("International Classification of "
                        + "Diseases, 9th Revision, "
                        + "Clinical Modification (ICD-9-CM)"),
                     labels,
                     SpecialPatternGroupNames.ICD);
            return Optional.of(kw);  
        }
        try
        {
            // The resource is resolved through this class's class loader. Try-with-resources
            // closes the reader as soon as the constructor returns, so DictionaryPattern must read
            // everything it needs while it is being constructed.
            try (InputStreamReader br = new InputStreamReader(
                    BuiltInDictionaries.class.getClassLoader()
                        .getResourceAsStream("idc-9-cm.txt")))
            {                       
                final DictionaryPattern kw = new DictionaryPattern(name,
                     displayName,
                     new BufferedReader(br),
                     ("International Classification of Diseases, 9th Revision, "
                     + "Clinical Modification (ICD-9-CM)"),
                     labels,
                     SpecialPatternGroupNames.ICD);
                return Optional.of(kw);
            }

        }
        catch (IOException ex)
        {
            // IOException from reading or closing the resource is logged without a message, and
            // the caller sees an empty Optional instead of an exception.
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
    
    Optional<DictionaryPattern> icd_10_cm(boolean load)
    {
        Set<String> labels = new HashSet<>();
        labels.add("HIPAA");
        final String name = BuiltInPatternNames.ICD_10_CM.toString();
        final String displayName = "ICD 10 CM";
        // Same two-way split as icd_9_cm: a descriptor when load is false, otherwise a pattern
        // read from its own resource file.
        if (!load)
        {
            final DictionaryPattern kw = new DictionaryPattern(name,
                    displayName,
                    ("International Classification of "
                            + "Diseases, 10th Revision, "
                            + "Clinical Modification (ICD-10-CM)"),
                     labels,
                     SpecialPatternGroupNames.ICD);
            return Optional.of(kw);  
        }
        try
        {
            try (InputStreamReader br = new InputStreamReader(
                    BuiltInDictionaries.class.getClassLoader()
                        .getResourceAsStream("idc-10-cm.txt")))
            {                       
                final DictionaryPattern kw = new DictionaryPattern(name,
                     displayName,
                     new BufferedReader(br),
                     ("International Classification of Diseases, 10th Revision, "
                     + "Clinical Modification (ICD-10-CM)"),
                     labels,
                     SpecialPatternGroupNames.ICD);
                return Optional.of(kw);
            }
                    
        }
        catch (IOException ex)
        {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
    
    Optional<DictionaryPattern> icd_11(boolean load)
    {
        Set<String> labels = new HashSet<>();
        labels.add("HIPAA");
        final String displayName = "ICD 11";
        final String name = BuiltInPatternNames.ICD_11.toString();
        // Same structure as the other ICD factories; only the name, display name, description and
        // resource file differ.
        if (!load)
        {
            final DictionaryPattern kw = new DictionaryPattern(name,
                    displayName,
                     ("International Classification of "
                             + "Diseases, 11th Revision"),
                     labels,
                     SpecialPatternGroupNames.ICD);
            return Optional.of(kw);            
        }
        
        try
        {
            try (InputStreamReader br = new InputStreamReader(
                    BuiltInDictionaries.class.getClassLoader()
                        .getResourceAsStream("idc-11.txt")))
            {                       
                final DictionaryPattern kw = new DictionaryPattern(name,
                     displayName,
                     new BufferedReader(br),
                     ("International Classification of "
                             + "Diseases, 11th Revision"),
                     labels,
                     SpecialPatternGroupNames.ICD);
                return Optional.of(kw);
            }
                    
        }
        catch (IOException ex)
        {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
    
    Optional<DictionaryPattern> uk_postcode(boolean load)
    {
        Set<String> labels = new HashSet<>();
        // Postcodes carry the PII label rather than HIPAA, and pass "GB" where the ICD patterns
        // pass the ICD special group name.
        labels.add("PII");        
        final String name = BuiltInPatternNames.UK_POSTCODE.toString();
        
        // Unlike the ICD factories, the descriptor form here uses the display name as its
        // description, while the loaded form below has a longer description containing an example
        // postcode.
        if (!load)
        {
            final DictionaryPattern kw = new DictionaryPattern(name,
                    "UK Postcode",
                     "UK Postcode",
                     labels,
                     "GB");
            return Optional.of(kw);              
        }
        
        try
        {
            // Opens a different resource from the ICD factories but closes it the same way once
            // the constructor has returned.
            try (InputStreamReader br = new InputStreamReader(
                    BuiltInDictionaries.class.getClassLoader()
                        .getResourceAsStream("postcodes.txt")))
            {                       
                final DictionaryPattern kw = new DictionaryPattern(name,
                     "UK Postcode",
                     new BufferedReader(br),
                     "UK Postcode with spaces. e,g W1A 1AA",
                     labels,
                     "GB");
                
                    return Optional.of(kw);
            }  
        }
        catch (IOException ex)
        {
            // Logged and mapped to empty, as in the ICD factories.
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
}
