/*
 * Outcome of a training run: a success flag, a message, and files grouped under each
 * classification name. The no-argument form starts as successful with an empty message, and both
 * constructors start with an empty map.
 */
package com.zenrelix.ascema.endpointclassification.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainingResult {

	private boolean isSuccess;
	private String message;
	private Map<String, List<FileHolder>> result;

	public TrainingResult() {
		this.isSuccess = true;
		this.message = "";
		this.result = new HashMap<>();
	}

	public TrainingResult(boolean isSuccess, String message) {
		this.isSuccess = isSuccess;
		this.message = message;
		this.result = new HashMap<>();
	}

	/**
	 * Registers a name with an empty list so it appears in the results even if no file is added;
	 * an existing list is left as it is.
	 */
	public void initEmpty(String classificationName) {
		if (result.get(classificationName) == null) {
			result.put(classificationName, new ArrayList<>());
		}
	}

	/**
	 * Creates the list on first use, so each name's files keep the order in which they were added.
	 */
	public void addResult(String classificationName, FileHolder fileholder) {
		if (result.get(classificationName) == null) {
			result.put(classificationName, new ArrayList<>());
		}
		result.get(classificationName).add(fileholder);
	}

	public boolean isIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, List<FileHolder>> getResult() {
		return result;
	}

	public void setResult(Map<String, List<FileHolder>> result) {
		this.result = result;
	}

	
}
