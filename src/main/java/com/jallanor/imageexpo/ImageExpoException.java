/*
 * A checked exception that carries only a message, with no cause.
 */
package com.jallanor.imageexpo;

public class ImageExpoException
    extends Exception
{
    public ImageExpoException(String message)
    {
        super(message);
    }
}
