package com.jallanor.imageexpo.video;

/**
 * A generic Exception class for common video exceptions
 */
public class VideoException extends Exception {
    /**
     * Constructor
     *
     * @param cause The cause of this exception
     */
    public VideoException(String cause) {
        // The text becomes the exception message; no Throwable cause is attached.
        super(cause); //The cause is delegated to the Exception class
    }
}
