/*
 * A search result that also carries a retrieved file's bytes and the location where they were
 * stored. setContent stores the bytes deflate-compressed and getContent inflates them on every
 * read, so the field holds the compressed form whenever it is set through the setter. The copy
 * constructor rebuilds a result for a new task id and a new set of pattern matches.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

public class RetrievalResult extends SearchResult implements IRetrievalResult {
    private static final Logger LOG = Logger.getLogger(RetrievalResult.class.getName());
    private static final long serialVersionUID = 1L;
    private String storedFilename;
    /**
     * Holds the compressed form written by setContent; it is null until setContent is called.
     */
    private byte[] content;
    private String storedPath;
    private boolean isEmail;
    
    public RetrievalResult() {
    }
    
    public RetrievalResult(Job job, 
                           String deviceName, 
                           String filePath, 
                           FileDates fileDates, 
                           String subPath, 
                           String info,
                           NamedArea area, 
                           Set<FilePermission> permissions) {
        super(job, 
                deviceName, 
                filePath, 
                fileDates, 
                subPath, 
                info,
                area, 
                permissions,
                ResultType.RETRIEVAL_RESULT);
        this.isEmail = false;
    }
    
    /**
     * Copies what the SearchResult copy constructor copies, plus the email flag and the stored
     * location, but not content, so the copy starts with null content. It then replaces the job id
     * with taskId and the pattern matches with results.
     */
    public RetrievalResult(RetrievalResult sr,
                           String taskId,
                           Set<PatternMatchResult> results){
        super(sr, ResultType.RETRIEVAL_RESULT);
        this.isEmail = sr.isEmail;
        this.storedFilename = sr.getStoredFilename();
        this.storedPath = sr.getStoredPath();
        this.jobId = taskId;
        // The superclass copy constructor has already added sr's matches, so clearing first leaves
        // exactly the given set.
        this.results.clear();
        this.results.addAll(results);
    }

    /**
     * @return the content
     */
    public byte[] getContent() {
        // Each call inflates the data again and returns a new array, so keep the result when it is
        // needed more than once.
        return decompress(content);
    }

    /**
     * @param content the content to set
     */
    public void setContent(byte[] content) {
        this.content = compress(content);
    }

    /**
     * @return the storedPath
     */
    @Override
    public String getStoredPath() {
        return storedPath;
    }

    /**
     * @param storedPath the storedPath to set
     */
    @Override
    public void setStoredPath(String storedPath) {
        this.storedPath = storedPath;
    }
    
    public boolean isIsEmail() {
        return isEmail;
    }

    public void setIsEmail(boolean isEmail) {
        this.isEmail = isEmail;
    }
    
    /**
     * @return the storedFilename
     */
    @Override
    public String getStoredFilename() {
        return storedFilename;
    }

    /**
     * @param storedFilename the storedFilename to set
     */
    @Override
    public void setStoredFilename(String storedFilename) {
        this.storedFilename = storedFilename;
    }
    
    @Override
    public CloudPlatformAreaType getCloudPlatformAreaType() {
        // Delegates to the named area. The no-arg constructor leaves the area null, so call this
        // only on a result that was built with an area.
        return this.getNamedArea().getCloudAreaType();
    }
    
    /**
     * Deflates the input with default zlib settings. Closing the stream at the end of the
     * try-with-resources finishes the deflate data, which is why out is read only after that
     * block. On IOException it logs and returns the input unchanged.
     */
    private byte[] compress(byte[] in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try(DeflaterOutputStream defl = new DeflaterOutputStream(out)) {
                defl.write(in);
                defl.flush();
            }
            return out.toByteArray();
        }
        catch(IOException e) {
            LOG.warning(e.getLocalizedMessage());
        }
        return in;
    }
    
    /**
     * Inflates zlib data as produced by compress. The close at the end of the try-with-resources
     * completes inflation before out is read. On IOException, which includes malformed data, it
     * logs and returns the input as it is.
     */
    private byte[] decompress(byte[] in)  {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try(InflaterOutputStream infl = new InflaterOutputStream(out)) {
                infl.write(in);
                infl.flush();
            }    
            return out.toByteArray();
        }
        catch(IOException e)  {
            LOG.warning(e.getLocalizedMessage());
        }
        return in;
    }
}
