package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

/**
 * A file changed in a commit: its path, the link its content is fetched from, and that content
 * (null when a binary file could not be fetched).
 */
public class FileInfo {
    private String path;
    private String apiLink;
    /**
     * The getter and setter hand out the same array, so changes on either side show through.
     */
    private byte[] content;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getApiLink() {
        return apiLink;
    }

    public void setApiLink(String apiLink) {
        this.apiLink = apiLink;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
