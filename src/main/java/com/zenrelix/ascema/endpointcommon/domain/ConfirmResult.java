/*
 * Builds a CONFIRM_RESULT for a confirm command. The file path, sub path, search task id and other
 * task ids come from the command, while the pattern match results come from a separate argument
 * rather than from the command's own list.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.List;

public class ConfirmResult extends BaseResult {

    private static final long serialVersionUID = 1L;

    private final List<PatternMatchResult> results;
    private final String searchTaskId;
    private final String[] otherTaskIds;

    /**
     * Sets empty or null fields and implicitly calls the superclass no-argument constructor.
     */
    public ConfirmResult() {
        this.results = null;
        this.searchTaskId = "";
        this.otherTaskIds = null;
    }

    public ConfirmResult(Job job, ConfirmCommand confCommand, String deviceName, List<PatternMatchResult> pats) {
        super(ResultType.CONFIRM_RESULT, job, deviceName, confCommand.getFilePath(), confCommand.getSubPath(), "");
        this.results = pats;
        this.searchTaskId = confCommand.getSearchInstanceId();
        this.otherTaskIds = confCommand.getOtherTaskIds();
    }

    public List<PatternMatchResult> getResults() {
        return results;
    }

    /**
     * Returns the filePath field inherited from the superclass, which the main constructor fills
     * from the command.
     */
    @Override
    public String getFilePath() {
        return filePath;
    }

    public String getSearchTaskId() {
        return searchTaskId;
    }

    public String[] getOtherTaskIds() {
        return otherTaskIds;
    }

}
