/*
 * Checked exception that carries nothing but its message.
 */
package com.zenrelix.ascema.parsers.exceptions;

public class ZipUnsupportedException extends Exception
{
    private static final long serialVersionUID = 42L;

    public ZipUnsupportedException(String message)
    {
        super(message);
    }
}
