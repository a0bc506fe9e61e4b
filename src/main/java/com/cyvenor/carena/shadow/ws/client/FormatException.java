/*
 * Checked exception that carries only a message and is visible only inside this package.
 */
package com.cyvenor.carena.shadow.ws.client;

class FormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FormatException(String message)
    {
        super(message);
    }
}
