package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.List;

/**
 * Interface for pattern checks
 * 
 */
public interface IPatternCheck extends IDisplayPattern {
    
    /**
     * Check the token and get results. 
     * If results is not empty then match found. 
     * @param tok token to check
     * @param textsetter for get surrounding text
     */
    default void check(Token tok, SurroundingTextSetter textsetter)
    {
        
    }
    
    /**
     * Check the full text.
     * If results is not empty then match found.
     * @param fullText
     * @param textsetter for get surrounding text
     */
        default void checkFullText(String fullText, SurroundingTextSetter textsetter)
    {
        
    }
    
    /**
     * Compare hash value 
     * @param otherHash The hash value you would like to compare 
     */
    default void compareHash(String otherHash)
    {
        
    }
    
    /**
     * Check the filename
     * @param filename : to be checked
     */
    default void checkFilename(String filename)
    {
        
    }
    
    /**
     * Called with one metadata key/value pair. The default does nothing.
     */
    default void checkMetadata(String key, String value)
    {
        
    }
    
    /**
     * Defaults to false, so results are not reused across files unless an implementation overrides
     * this.
     */
    default boolean reusableMatches(String filename)
    {
        return false;
    }
    
    /**
     * @return whether this pattern is the result of matching by token or not
     **/
    default boolean isByTokenPattern()
    {
        return false;
    }
    
    /**
     * @return whether this pattern is the result of matching by full text or not
     **/
    default boolean isByFullTextPattern()
    {
        return false;
    }

    /**
     * @return whether this pattern is the result of matching by hash or not
     **/
    default boolean isByHashPattern()
    {
        return false;
    }

    /**
     * Reports whether this pattern matches on file names. Defaults to false.
     */
    default boolean isFilenamePattern()
    {
        return false;
    }
    
    /**
     * @return whether this pattern is the result of matching by metadata or not
    **/
    default boolean isMetadataPattern()
    {
        return false;
    }    
    
    /**
    * Whether this pattern is the result of an external
     * classification engine.
     * @return false by default
     */
    default boolean isClassificationPattern()
    {
        return false;
    }
    
    /**
     * Get results if any and return empty list if not
     * @param textsetter : For getting surrounding text
     * @return A list of the PatternResults found by the check
     */
    List<PatternMatchResult> getResults(SurroundingTextSetter textsetter);
    
    /**
     * 
     * @param textSetter 
     * @return true if is has results false otherwise
     */
    boolean hasResults(SurroundingTextSetter textSetter);

    /**
     * Mask results in the provided text with character
     * @param text
     * @param maskChar
     * @return Masked text
     */
    String redact(String text, char maskChar);
    
    /**
     * Count of tokens which look like the id but do not pass a checkable 
     * validation.
     * 
     * For example, a credit card which fails the luhn check 
     * @return the count
     */
    int getCountTokensPassRegexFailValidation();
}
