/*
 * Holds an EMBEDDING_RESULT for one file: link, dates, owner, the job's task template id, a
 * metadata map and a compressed text payload. compress stores text as bytes through
 * CompressionUtils and uncompress reads it back, so the text is kept only in its byte form.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EmbeddingResult extends BaseResult implements Serializable {

    private static final long serialVersionUID = 42;

    private String taskTemplateId;
    private Map<String, String> metadata;
    private byte[] compressed;

    private String link;
    private FileDates fileDates;
    private String owner;

    /**
     * Leaves every field null, including metadata and compressed.
     */
    public EmbeddingResult() {
    }

    public EmbeddingResult(Job job, String deviceName, String filePath, String subPath, String link, FileDates fileDates, String owner) {
        super(ResultType.EMBEDDING_RESULT, job, deviceName, filePath, subPath, "");
        this.link = link;
        this.taskTemplateId = job.getTaskTemplateId();
        this.fileDates = fileDates;
        this.owner = owner;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getLink() {
        return link;
    }

    public FileDates getFileDates() {
        return fileDates;
    }

    public String getTaskTemplateId() {
        return taskTemplateId;
    }

    public String getOwner() {
        return owner;
    }

    public void setMetadata(Map<String, String> metadata) {
        // Copies the map into a new HashMap, so later changes to the caller's map are not seen
        // here; a null map throws NullPointerException.
        this.metadata = new HashMap<>(metadata);
    }

    public byte[] getCompressed() {
        return compressed;
    }

    public void setCompressed(byte[] compressed) {
        this.compressed = compressed;
    }

    public void compress(String in) throws IOException {
        this.compressed = CompressionUtils.compressString(in);
    }

    public String uncompress() {

        // A null or zero-length payload gives an empty string without calling CompressionUtils.
        return (compressed == null || compressed.length == 0)
                ? ""
                : CompressionUtils.decompressToString(compressed);
    }
}
