package org.brivinia.android.imageuploader.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the bytes of one part. A length of 0 means unknown, and each createInputStream call
 * gives a new stream that the caller must close.
 */
public interface PartSource {
	/**
     * Gets the length of the source. Should return <code>0</code> if the length
     * is unknown.
     *
     * @return the length of the source, or <code>0</code>.
     */
    public long getLength();
    
    /**
     * Gets the name of the source.
     *
     * @return the name of the source
     */
    public String getFileName();
    
    /**
     * Creates a new input stream for reading the part source. All created input 
     * streams must be closed by caller.
     *
     * @return A new input stream.
     *
     * @throws IOException If an IO problem occurs.
     */
    public InputStream createInputStream() throws IOException;
}
