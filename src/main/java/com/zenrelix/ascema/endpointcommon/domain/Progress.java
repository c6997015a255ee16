/*
 * Progress is a mutable holder of the counts shown while a job runs: files, total size, a
 * percentage guess used only for display, chunk totals and completions, and elapsed seconds.
 * Values are only stored and returned. Nothing here derives one value from another or checks
 * ranges.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

/**
 * Keep track of files/chunks/etc to display to guess progress.
 */
public class Progress implements Serializable 
{
    private static final long serialVersionUID = 42L;
    
    private long totalFiles; 
    private long totalSize;
    private int percentageCompleteGuess;    // not a real percentage, just for display
    private int totalChunks; 

    // chunk completion progress
    private int chunksComplete;
    /**
     * Counts chunks that finished with an error. It is kept apart from chunksComplete, and nothing
     * here adds the two together.
     */
    private int chunksCompleteWithError;
    
    /**
     * Has no setter, so only the four-argument constructor can set it.
     */
    private long durationSeconds;

    /**
     * Leaves every counter at zero.
     */
    public Progress()
    {
    }

    /**
     * The chunk fields stay at zero here and are filled later through their setters.
     */
    public Progress( long totalFiles, long totalSize, int percentageCompleteGuess, long durationSeconds )
    {
        this.totalFiles = totalFiles;
        this.totalSize  = totalSize;
        this.percentageCompleteGuess = percentageCompleteGuess;
        this.durationSeconds = durationSeconds;
    }

    public long getTotalFiles()
    {
        return totalFiles;
    }
    
    public void setTotalFiles( long totalFiles )
    {
        this.totalFiles = totalFiles;
    }
    
    public long getTotalSize()
    {
        return totalSize;
    }

    public void setTotalSize( long totalSize )
    {
        this.totalSize = totalSize;
    }

    public int getPercentageCompleteGuess()
    {
        return percentageCompleteGuess;
    }

    public void setPercentageCompleteGuess( int percentageCompleteGuess )
    {
        this.percentageCompleteGuess = percentageCompleteGuess;
    }

    public int getChunksComplete()
    {
        return chunksComplete;
    }
    
    public void setChunksComplete( int chunksComplete )
    {
        this.chunksComplete = chunksComplete;
    }

    public int getChunksCompleteWithError()
    {
        return chunksCompleteWithError;
    }
    
    public void setChunksCompleteWithError( int chunksCompleteWithError )
    {
        this.chunksCompleteWithError = chunksCompleteWithError;
    }
    
    public int getTotalChunks()
    {
        return totalChunks;
    }
    
    public void setTotalChunks( int totalChunks )
    {
        this.totalChunks = totalChunks;
    }
    
    public long getDurationSeconds()
    {
        return durationSeconds;
    }
    
    @Override
    public String toString()
    {
        // Omits the chunk counters and durationSeconds.
        return "Progress{" + "totalFiles=" + totalFiles + ", totalSize=" + totalSize + ", percentageCompleteGuess=" + percentageCompleteGuess + '}';
    }
}
