/*
 * Carries a CONFIRM command: the device, the file with its sub path and confirm path, the named
 * area, the search instance and other task ids, and a list of pattern match results. Every field
 * is final and is set only by a constructor; ConfirmResult reads the file path, sub path, search
 * instance id and other task ids back from it.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.List;

public class ConfirmCommand extends BaseCommand {

    private static final long serialVersionUID = 1L;

    private final String deviceId;
    private final List<PatternMatchResult> results;
    private final String confirmPath;
    private final String filePath;
    private final NamedArea area;
    private final String[] otherTaskIds;
    private final String searchInstanceId;
    private final String subPath;

    /**
     * The searchTaskId parameter is stored as searchInstanceId. The parameter order (filePath,
     * subPath, confirmPath) differs from the field order, so positional arguments must follow this
     * signature.
     */
    public ConfirmCommand(String searchTaskId, String[] otherTaskIds, String deviceId, List<PatternMatchResult> res, String filePath, String subPath, String confirmPath, NamedArea area) {
        super(CommandType.CONFIRM);
        this.searchInstanceId = searchTaskId;
        this.otherTaskIds = otherTaskIds;
        this.deviceId = deviceId;
        this.results = res;
        this.confirmPath = confirmPath;
        this.filePath = filePath;
        this.subPath = subPath;
        this.area = area;
    }

    /**
     * Leaves the strings empty but results, area and otherTaskIds null, so those getters return
     * null for an instance built here.
     */
    public ConfirmCommand() {
        super(CommandType.CONFIRM);
        this.deviceId = "";
        this.results = null;
        this.confirmPath = "";
        this.filePath = "";
        this.area = null;
        this.otherTaskIds = null;
        this.searchInstanceId = "";
        this.subPath = "";
    }

    public String getSearchInstanceId() {
        return searchInstanceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<PatternMatchResult> getResults() {
        return results;
    }

    public String getConfirmPath() {
        return confirmPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String[] getOtherTaskIds() {
        return otherTaskIds;
    }

    public NamedArea getArea() {
        return area;
    }

    public String getSubPath() {
        return subPath;
    }

}
