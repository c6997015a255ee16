/*
 * Rule-based external classifier. Each stored classification carries metadata terms and content
 * substrings. A document gets a classification whose metadata term equals one of its metadata
 * entries or, failing that, one whose content substring occurs in its text. Classifications live
 * in a map keyed by unique name, fetched from the ExternalClassificationStore at construction, and
 * every create, update or delete writes that whole map back through the store. classify builds one
 * alternation regex over all content strings and maps the matched text back to its classification.
 */
package com.zenrelix.ascema.endpointclassification.external;

import com.zenrelix.ascema.endpointclassification.IExternalClassifier;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.ClassifierName;
import com.zenrelix.ascema.endpointclassification.types.ExternalClassification;
import com.zenrelix.ascema.endpointclassification.types.ExternalClassification.SearchTerm;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Classifies by searching for metadata terms and content substrings.
 */
public class BoldenJamesClassifier implements IExternalClassifier {

	/**
	 * Same map instance the store holds for this classifier, because getClassifications returns
	 * its stored map rather than a copy, so edits here also change the store's in-memory state.
	 */
	private final Map<String, ExternalClassification> classifications;
	private final ExternalClassificationStore store;

	public BoldenJamesClassifier(StoreManager mgr) {
		store = mgr.getExternalClassificationStore();
		classifications = store.getClassifications(getClassifierName());
	}

	@Override
	public final ClassifierName getClassifierName() {
		return ClassifierName.BOLDEN_JAMES;
	}
	
	@Override
	public ExternalClassification createOrUpdateClassificationAction(ExternalClassification ec) {

		for (SearchTerm st : ec.getSearchTerms()) {
			if (st.type.equals(SearchTerm.Type.CONTENT) && st.value.contains("|")) {
				Logger.getLogger(BoldenJamesClassifier.class.getName()).log(Level.WARNING, "Content search term {0} contains a '|' symbol this won''t work! Not adding", st.value);
				return null;
			}
		}
		ExternalClassification res = classifications.get(ec.getUniqueName());
		if (res == null) {
			//new
			res = ec;
		} else {
			res.setOwnerPrincipleName(ec.getOwnerPrincipleName());
			res.setSearchTerms(ec.getSearchTerms());
		}
		classifications.put(res.getUniqueName(), res);
		store.setClassifications(getClassifierName(), classifications);
		return res;
	}

	@Override
	public boolean deleteClassification(String uniqueName) {
		boolean ret = null != classifications.remove(uniqueName);
		store.setClassifications(getClassifierName(), classifications);
		return ret;
	}

	@Override
	public Set<ExternalClassification> getAllClassifications() {
		// The values go into a new HashSet, so callers can change the returned set without
		// touching the stored map, though the elements themselves are shared.
		return new HashSet<>(store.getClassifications(getClassifierName()).values());
	}

	/**
	 * Metadata terms are checked first across all classifications and win over any content match.
	 * The first metadata entry equal to a METADATA term returns its classification at once, and
	 * null means nothing matched.
	 */
	@Override
	public ExternalClassification classify(ParseResult parsedparts) {
        for (ExternalClassification ex : getAllClassifications()) {
            for (String md : parsedparts.getMetadata().formatMetadataAsList()) {
				if (ex.containsMetadataSearchTerm(md)) {
					return ex;
				}
            }
        }
		Set<String> searchStrings = new HashSet<>();
		Map<String, Set<String>> searchStringsByClassificationName = new HashMap<>();
		for (ExternalClassification ex : getAllClassifications()) {
			Set<String> ss = ex.getContentSearchStrings();
			searchStrings.addAll(ss);
			searchStringsByClassificationName.put(ex.getUniqueName(), ss);
		}
		// search strings are matched literally
		Set<String> quotedSearchStrings = new HashSet<>();
		for (String s : searchStrings) {
			quotedSearchStrings.add(Pattern.quote(s));
		}
		// Joins the quoted strings as alternatives; for example, {"abc","x.y"} becomes
		// \Qabc\E|\Qx.y\E, so find() reports the match that starts earliest in the text.
		String patternString = String.join("|", quotedSearchStrings);
		Pattern p = Pattern.compile(patternString);
		Matcher m = p.matcher(parsedparts.getText());
		if (m.find()) {
			String found = m.group();
			// Maps the matched text back to a classification; when several classifications share
			// that string, the one reached first in HashMap key order wins.
			for (String uname : searchStringsByClassificationName.keySet()) {
				Set<String> ss = searchStringsByClassificationName.get(uname);
				if (ss.contains(found)) {
					return classifications.get(uname);
				}
			}
			Logger.getLogger(BoldenJamesClassifier.class.getName()).log(Level.SEVERE, "found search string {0} No classification though?", found);
		}
		return null;
	}
}
