package com.zenrelix.ascema.endpointclassification.classification;

import com.zenrelix.ascema.endpointclassification.types.ClassificationName;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.tokeniser.ClassificationTokeniser;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A naive Bayes model over the distinct words of a document: per category the number of
 * documents learnt and, per word, the number of those documents that hold it. The static methods
 * train the model of a set of working stores from example files (templates).
 */
public class BayesModel implements Serializable {

	private static final long serialVersionUID = 42L;

	private final Map<String, Integer> documentsPerCategory = new HashMap<>();
	private final Map<String, Map<String, Integer>> featureCounts = new HashMap<>();
	private final Set<String> vocabulary = new HashSet<>();
	private long timestamp;

	public int getCategoriesTotal() {
		return documentsPerCategory.size();
	}

	/**
	 * Epoch seconds of the last change.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * With sign 1 a document's words are added, with -1 removed. Features are a set, so each word
	 * counts once per document. Removing never shrinks the vocabulary.
	 */
	void learn(String category, Set<String> features, int sign) {
		int docs = documentsPerCategory.getOrDefault(category, 0) + sign;
		Map<String, Integer> counts = featureCounts.computeIfAbsent(category, k -> new HashMap<>());
		for (String f : features) {
			counts.merge(f, sign, Integer::sum);
			if (sign > 0) {
				vocabulary.add(f);
			}
		}
		// For example, learning one document and unlearning it again drops the category and its
		// counts altogether.
		if (docs <= 0) {
			documentsPerCategory.remove(category);
			featureCounts.remove(category);
		} else {
			documentsPerCategory.put(category, docs);
		}
		timestamp = Instant.now().getEpochSecond();
	}

	/**
	 * Returns whether the category had documents; its words stay in the vocabulary.
	 */
	boolean forget(String category) {
		featureCounts.remove(category);
		boolean had = documentsPerCategory.remove(category) != null;
		timestamp = Instant.now().getEpochSecond();
		return had;
	}

	/**
	 * The most probable category (Laplace smoothing), or the unknown name without categories.
	 */
	ClassificationName classify(Set<String> features) {
		// totalDocs is 0 only without categories, and then the loop below never runs.
		int totalDocs = documentsPerCategory.values().stream().mapToInt(Integer::intValue).sum();
		String best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (Map.Entry<String, Integer> e : documentsPerCategory.entrySet()) {
			int docs = e.getValue();
			Map<String, Integer> counts = featureCounts.get(e.getKey());
			// The prior is the category's share of documents: 3 of 10 gives log(0.3).
			double score = Math.log((double) docs / totalDocs);
			for (String f : features) {
				// Words never learnt are skipped. A word learnt only under another category counts
				// here with 0.
				if (vocabulary.contains(f)) {
					// Laplace smoothing of presence: a word in 2 of 3 documents gives 3/5, a word
					// in none gives 1/5.
					score += Math.log((counts.getOrDefault(f, 0) + 1.0) / (docs + 2.0));
				}
			}
			// Strictly greater, so a tie keeps whichever category the HashMap iterates first.
			if (score > bestScore) {
				bestScore = score;
				best = e.getKey();
			}
		}
		return best == null ? ClassificationName.createUnknownName() : new ClassificationName(best);
	}

	/**
	 * The distinct lower-case words of a text.
	 */
	static Set<String> features(String text) {
		Set<String> ret = new HashSet<>();
		try (ClassificationTokeniser tok = new ClassificationTokeniser(text)) {
			while (tok.hasMoreTokens()) {
				// Locale.ROOT keeps lower-casing independent of the default locale.
				ret.add(tok.getNextToken().term.toLowerCase(Locale.ROOT));
			}
		}
		return ret;
	}

	private static Set<String> features(FileHolder holder) {
		ParseResult res = ParserFactory.buildFullParser().fullParse(holder.getContentsAsByteBuffer());
		// A file that gives no text has no features and is classified on the priors alone.
		return res == null || res.getText() == null ? Set.of() : features(res.getText());
	}

	public static List<String> getTemplateNames(TemplateStore templates) {
		List<String> ret = new ArrayList<>();
		for (TemplateDetails td : templates.getAllTemplatesExceptUnknown()) {
			ret.add(td.name);
		}
		return ret;
	}

	/**
	 * Updates the owner and examples of an existing template; an unknown name adds nothing.
	 */
	public static TemplateDetails updateTemplateDetails(TemplateStore templates, TemplateDetails details) {
		TemplateDetails existing = templates.get(details.name);
		if (existing == null) {
			// A name without a template is returned as given and nothing is stored.
			return details;
		}
		// A null field keeps the existing value.
		TemplateDetails updated = new TemplateDetails(details.name,
				details.examples != null ? details.examples : existing.examples,
				details.ownerPrincipleName != null ? details.ownerPrincipleName : existing.ownerPrincipleName);
		templates.put(updated);
		return updated;
	}

	public static Optional<TemplateDetails> getTrainingData(TemplateStore templates, String name) {
		return Optional.ofNullable(templates.get(name));
	}

	public static boolean deleteTemplate(StoreManager.WorkingStores stores, String name) {
		boolean had = stores.templates().remove(name);
		// The model is cleared even when no template existed; removing either one counts as
		// deleted.
		return stores.classification().getBayes().forget(name) || had;
	}

	/**
	 * Learns the examples under the name, then reports how each example is now classified.
	 */
	public static TrainingResult addTemplate(StoreManager.WorkingStores stores, String name, List<FileHolder> examples, String owner) {
		BayesModel bayes = stores.classification().getBayes();
		// Each call learns the examples again, so adding the same files twice counts them twice.
		for (FileHolder f : examples) {
			bayes.learn(name, features(f), 1);
		}
		stores.templates().put(new TemplateDetails(name, new ArrayList<>(examples), owner));
		return checkTraining(stores, name, examples);
	}

	/**
	 * Classifies each candidate with the working model and groups the files by the result.
	 */
	public static TrainingResult checkTraining(StoreManager.WorkingStores stores, String name, List<FileHolder> candidates) {
		TrainingResult ret = new TrainingResult();
		ret.initEmpty(name);
		BayesModel bayes = stores.classification().getBayes();
		for (FileHolder f : candidates) {
			ret.addResult(bayes.classify(features(f)).name, f);
		}
		return ret;
	}

	/**
	 * Replaces the old examples of a template by new ones.
	 */
	public static TrainingResult reTrain(StoreManager.WorkingStores stores, String name, List<FileHolder> oldFiles, List<FileHolder> newFiles) {
		BayesModel bayes = stores.classification().getBayes();
		for (FileHolder f : oldFiles) {
			// oldFiles must be the files learnt under this name before, since their words are
			// re-parsed and subtracted. Removing them all drops the category before the new files
			// are learnt.
			bayes.learn(name, features(f), -1);
		}
		TemplateDetails existing = stores.templates().get(name);
		// The owner carries over from the existing template, or is null without one.
		return addTemplate(stores, name, newFiles, existing == null ? null : existing.ownerPrincipleName);
	}
}
