/*
 * Flags tokens that appear in a dictionary held in a ContextWordsTrie, reporting each hit at HIGH
 * confidence with its original text redacted using X. Matching goes through checkTok, which
 * consults the trie with the current token and the recent tokens, while checkToken and maybePart
 * always decline. Names take the form DICTIONARY##name, which fromName splits to look up a
 * built-in dictionary.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.BuiltInDictionaries;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWordsTrie;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class DictionaryPattern extends StatelessPatternBase {
	private static final long serialVersionUID = 42L;
	private final String description;
	private final String displayName;
	public static final String DICTIONARY="DICTIONARY";

	private final String name;
	private final ContextWordsTrie cw;
	private final Set<String> tags;

	// creates a pattern without a dictionary trie
	public DictionaryPattern(String name, String displayName, String description, Set<String> tags, String cc) {
		// No trie is built here, and checkTok reads the trie, so only instances from the reader
		// constructor can match tokens.
		super(new ContextWords(), new DummyValidator(), 0, cc);
		this.description = description;
		this.name = name;
		this.displayName = displayName;
		this.cw = null;
		this.tags = tags;
	}

	public DictionaryPattern(String name, String displayName, BufferedReader reader, String description, Set<String> tags, String cc) throws IOException {
		super(new ContextWords(), new DummyValidator(), 0, cc);
		this.description = description;
		this.name = name;
		this.displayName = displayName;
		this.tags = tags;
		this.cw = ContextWordsTrie.forDictionary(reader);
	}

	@Override
	public Set<String> getTags(){
		return tags;
	}

	@Override
	public Set<String> getDefaultContextWords() {
		return new HashSet<>();
	}
	
	@Override
	public boolean willCheckToken() {
		return true;
	}

	@Override
	public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
		// isMatch yields the matched token or null; the returned token goes into the result, while
		// redaction uses the original-case text of tok.
		Token ret = this.cw.isMatch(tok, lastNWords);
		if(ret != null) {
			return new TokenWithConfidence(ret,
					Confidence.HIGH, 
					redact(tok.termWithOriginalCaseAndPunct, 'X'));
		}		
		// Null tells the caller this token did not match.
		return null;
	}

	@Override
	protected Confidence checkToken(String term) {
		// implement checktoken to comply with interface, matching is done in checkTok
		return Confidence.NONE;
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		return false;
	}

	@Override
	public String getName() {
		// E.g. name "emails" gives "DICTIONARY##emails", the form fromName parses back.
		return DICTIONARY + "##" + name;
	}

	public static DictionaryPattern fromName(String name,boolean load) throws ParseException{
		BuiltInDictionaries builtIn = new BuiltInDictionaries();
		// Exactly two parts are required, so a name containing a second "##" is rejected; the text
		// before "##" is not checked.
		String[] dictNameParts = name.split("##");
		if(dictNameParts.length!=2) {
			throw new ParseException("Not enough parts to parse dictoionary from "+name,0);
		}
		String dictName=dictNameParts[1];
		// A built-in name must resolve or ParseException is thrown; names that are not built in
		// return null rather than throwing.
		if(BuiltInDictionaries.isBuiltIn(dictName)) {
			Optional<DictionaryPattern> opt = builtIn.get(dictName, load);
			if(!opt.isPresent()) {
				throw new ParseException("No built in dictionary "+dictName,0);
			}
			return opt.get(); 
		} else {
			return null;
		}
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public SpecialPatternType getSpecialPatternType() {
		return SpecialPatternType.DICTIONARY;
	}
	
	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}
}
