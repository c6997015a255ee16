/*
 * Matches filenames against a glob by translating it into an anchored, case-insensitive regular
 * expression, compiled with RE2/J when possible and with java.util.regex otherwise. checkFilename
 * appends a HIGH-confidence result for each matching name to an instance list that hasResults and
 * getResults read while ignoring their argument, whereas reusableMatches only answers yes or no
 * and records nothing. The no-argument constructor sets an empty glob and compiles no pattern, and
 * getDescription treats that empty glob as the generic form.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;

import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Matches filenames against a glob.
 * 
 * Fast regex matches against filename which may contain one or more wildcards
 * * and ?
 */
public class FilenamePattern implements IPatternCheck {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String displayName;
	/**
	 * generateRegex leaves at most one of fastPattern and pattern set, and both match methods try
	 * fastPattern first.
	 */
	private Pattern fastPattern = null;
	private java.util.regex.Pattern pattern = null;
	private final String glob;
	/**
	 * Excluded from JPA persistence mapping; this list is the only per-instance match state.
	 */
	@Transient
	private final List<PatternMatchResult> results = new ArrayList<>();

	public static class InvalidGlobException extends Exception{

		private static final long serialVersionUID = 42L;

		private InvalidGlobException(String localizedMessage) {
			super(localizedMessage);
		}
	}

	public FilenamePattern() {
		this.name = BuiltInPatternNames.FILENAME.toString();
		this.displayName ="Filename";
		this.glob = ""; 
	}

	public FilenamePattern(String fileGlob) throws InvalidGlobException {
		// The glob is appended to the built-in name, so each glob yields a distinct name, e.g. the
		// FILENAME string followed by *.exe.
		this.name = BuiltInPatternNames.FILENAME.toString() + fileGlob;
		this.displayName = "Files named: "+fileGlob;
		// Compiling before glob is assigned means an invalid glob aborts construction with
		// InvalidGlobException.
		generateRegex(fileGlob);
		this.glob = fileGlob;
	}
	
	// use this constructor to set a custom display name
	public FilenamePattern(String fileGlob, String displayName) throws InvalidGlobException {
		this.name = BuiltInPatternNames.FILENAME.toString() + fileGlob;
		this.displayName = displayName;
		generateRegex(fileGlob);
		this.glob = fileGlob;
	}

	@Override
	public Set<String> getDefaultContextWords() {
		return new HashSet<>();
	}

	@Override
	public Set<String> getTags() {
		return new HashSet<>();
	}

	private void generateRegex(String glob) throws InvalidGlobException {
		String regexString = createRegexFromGlob(glob);
		
		try {
			// RE2/J rejects some syntax that java.util.regex accepts; glob characters other than *
			// ? . and backslash reach the regex unescaped.
			fastPattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
		}catch(PatternSyntaxException ex) {
			// fall back to java regex for syntax re2j does not accept
			try {
				pattern = java.util.regex.Pattern.compile(regexString, java.util.regex.Pattern.CASE_INSENSITIVE);
				fastPattern=null;
			}catch(java.util.regex.PatternSyntaxException ex2) {
				// Only text both engines reject counts as an invalid glob, e.g. a(b becomes ^a(b$,
				// an unclosed group.
				throw new InvalidGlobException(ex2.getLocalizedMessage());
			}
		}
	}

	@Override
	public SpecialPatternType getSpecialPatternType() {
		return SpecialPatternType.FILENAME;
	}


	@Override
	public boolean reusableMatches(String filename) {
		if(fastPattern != null) {		
			Matcher matcher = fastPattern.matcher(filename);
			return matcher.matches();
		}else {		
			java.util.regex.Matcher matcher = pattern.matcher(filename);
			return matcher.matches();
		}
	}

	@Override
	public void checkFilename(String filename) {	
		
		// Null or empty filenames are ignored rather than tested against the pattern.
		if(filename == null || filename.isEmpty()) {
			return;
		}
		if(fastPattern != null) {
			Matcher matcher = fastPattern.matcher(filename);
			if(matcher.matches()) {
				PatternMatchResult res = new PatternMatchResult(this.getName(),
						this.getDisplayName(),
						0,
						filename,
						Confidence.HIGH.ordinal());
				// Results accumulate across calls; each matching filename adds one entry to the
				// list.
				results.add(res);							
			}
		}else {
			java.util.regex.Matcher matcher = pattern.matcher(filename);
			if(matcher.matches()) {
				PatternMatchResult res = new PatternMatchResult(this.getName(),
						this.getDisplayName(),
						0,
						filename,
						Confidence.HIGH.ordinal());
				results.add(res);							
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDescription() {
		if(glob.isEmpty()) {
			return "Returns filenames matching the given string case insensitive, glob characters * and ? are supported (e.g. *.exe or foo?.exe or foo.*) This pattern ignores the selected file extensions filter";
		}
		return "Filenames Matching "+glob;
	}

	@Override
	public String getCountryCode() {
		return "";
	}
	
	@Override
	public boolean hasResults(SurroundingTextSetter examine) {
		return !results.isEmpty();
	}

	@Override
	public List<PatternMatchResult> getResults(SurroundingTextSetter examine) {
		// The live list is returned, not a copy, so callers see later additions.
		return results;
	}

	@Override
	public String redact(String match, char redactChar) {
		return match;
	}

	@Override
	public int getCountTokensPassRegexFailValidation() {
		return 0;
	}
	
	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}
	
	@Override
	public boolean isFilenamePattern() {
		return true;
	}

	private String createRegexFromGlob(String glob)
	{
		StringBuilder out = new StringBuilder("^");
		for(int i = 0; i < glob.length(); ++i)
		{
			final char c = glob.charAt(i);
			switch(c)
			{
			// Worked examples: *.exe becomes ^.*\.exe$ and foo?.txt becomes ^foo.\.txt$; the
			// anchors make a match cover the whole filename.
			case '*': out.append(".*"); break;
			case '?': out.append('.'); break;
			case '.': out.append("\\."); break;
			case '\\': 
			{
				// a backslash in the glob is matched literally
				out.append("\\\\");
				break;
			}
			// Other characters, including regex metacharacters such as ( [ +, are copied unchanged
			// and keep their regex meaning.
			default: out.append(c);
			}
		}
		out.append('$');
		return out.toString();
	}
}
