/*
 * Recognises Taiwan national ID card numbers in single tokens. checkToken rejects terms shorter
 * than ten characters, then requires one letter, one of the digits 1, 2, 8 or 9, and eight more
 * digits. build picks either the caller's context words or the built-in Chinese and romanised
 * defaults. The private constructor hands those words to the shared base along with a
 * TWNationalIDValidator and the country code TW.
 */
package com.zenrelix.ascema.patternmatching.patterns.tw;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.TWNationalIDValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TWNationalIDNum extends StatelessPatternBase 
{
    private static final long serialVersionUID = 1L;
	/**
	 * Anchored, so the whole term must fit. "A123456789" matches as letter A, digit 1, then eight
	 * digits, while "A323456789" fails on its second character.
	 */
	private static final Pattern pattern =  Pattern.compile("^[a-zA-Z]{1}[1289]{1}\\d{8}$");

	/**
	 * Default context words. The HashSet stores a word added twice only once.
	 */
	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();
	
	static {
        contextWords.add("pinyin");
        contextWords.add("Guómín Shēnfènzhèng");
        contextWords.add("Pe̍h-ōe-jī");
        contextWords.add("Kok-bîn");
        contextWords.add("Sin-hun-chèng");
		contextWords.add("id");
        contextWords.add("Identification");
        contextWords.add("ID Number");
        contextWords.add("身份證字號");
        contextWords.add("身份證");
        contextWords.add("身份證號碼");
        contextWords.add("身份證號");
        contextWords.add("身分證字號");
        contextWords.add("身分證");
        contextWords.add("身分證號碼");
        contextWords.add("身份證號");
        contextWords.add("身分證統一編號");
        contextWords.add("國民身分證統一編號");
        contextWords.add("簽名");
        contextWords.add("蓋章");
        contextWords.add("簽名或蓋章");
        contextWords.add("簽章");

		classifications.add("PII");
		classifications.add("National Identification Number");
	}
		
	/**
	 * Caller words replace the defaults entirely; they are not merged with them.
	 */
	public static TWNationalIDNum build(PatternContextWords cw) {
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new TWNationalIDNum(context);
	
	}
	private TWNationalIDNum(Set<String> cw)
    {
		super(new ContextWords(cw), new TWNationalIDValidator(), 0,"TW");
    }
	
	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}
	
	protected Confidence checkToken(String term) {
		// Any match is exactly ten characters, so this cheap length test skips the regex for
		// shorter terms.
		if (term.length() < 10) {
            return Confidence.NONE;
        }
		final Matcher matcher = pattern.matcher(term);
		if (matcher.matches())
		{
			// A regex match scores HIGH here, above the MEDIUM that getDefaultConfidenceLevel
			// returns.
			return Confidence.HIGH;
		}
		
		return Confidence.NONE;
	}

    /**
     * Answers false for every term and history, so no token is taken as a piece of an ID spread
     * over several tokens.
     */
    @Override
    protected boolean maybePart(String term, List<String> past) {
    	return false;
    }
    
	@Override
	public String getName() {
        return BuiltInPatternNames.TW_NIDC.toString();
	}

	@Override
	public String getDisplayName() {
		return "Taiwan National Identification Card";
	}

	@Override
	public String getDescription() {
        return "Taiwan National Identification Card .Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}

}
