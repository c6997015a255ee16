/*
 * PatternConfig holds detection settings for one pattern. The pattern name, confidence, minimum
 * match count and display name are fixed at construction. Context words and classification labels
 * stay mutable through setters. getName supplies the pattern name for IPatternName.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.domainmodelpublic.pattern.IPatternName;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;

import java.io.Serializable;

/**
 * Represents the confidence level for each individual pattern
 */
public class PatternConfig implements IPatternName,Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The internal pattern name, which getName returns; patternDisplayName holds the text for
     * display.
     */
    private final String  patternName;
    private final Confidence confidence;
    /**
     * Stored as given with no range check; the no-argument constructor uses 0.
     */
    private final int         minMatches;
    
    private final String patternDisplayName;      // display name
    /**
     * Not final, so setContextWords can replace it after construction.
     */
    private PatternContextWords contextWords; 
    /**
     * Neither constructor sets this, so it stays null until setClassificationLabels is called.
     * Passing null later has the same effect.
     */
    private ClassificationLabels classificationLabels;    // classification labels for the pattern
    
    public PatternConfig( String patternName, String displayName, Confidence confidence, int minMatches, PatternContextWords ctxWords )
    {
        this.patternName = patternName;
        this.confidence  = confidence;
        this.minMatches  = minMatches;
        patternDisplayName = displayName;
        this.contextWords  = ctxWords;
    }
    
    /**
     * Fills every final field with an empty value, sets the context words to
     * PatternContextWords.empty(), and leaves the classification labels null.
     */
    public PatternConfig()
    {
        patternName = "";
        confidence  = Confidence.NONE;
        minMatches  = 0;
        contextWords = PatternContextWords.empty();
        patternDisplayName = "";
    }

    @Override
    public String getName()
    {
        return patternName;
    }
    
    public Confidence getConfidence()
    {
        return confidence;
    }
    
    public int getMinMatches()
    {
        return minMatches;
    }

    public String getPatternDisplayName()
    {
        return patternDisplayName;
    }

    public PatternContextWords getContextWords()
    {
        return contextWords;
    }

    public void setContextWords( PatternContextWords contextWords )
    {
        this.contextWords = contextWords;
    }
    
    /**
     * Returns the classification labels that are associated with the pattern,
     * or empty labels if none are set.
     */
    public ClassificationLabels getClassificationLabels()
    {
        if ( classificationLabels == null ) 
        {
            return ClassificationLabels.empty();
        }
        
        return classificationLabels;        
    }

    public void setClassificationLabels( ClassificationLabels classificationLabels )
    {
        this.classificationLabels = classificationLabels;
    }
}
