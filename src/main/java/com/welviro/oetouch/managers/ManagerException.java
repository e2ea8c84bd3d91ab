/*
 * Checked exception that carries only a message string.
 */
package com.welviro.oetouch.managers;

public class ManagerException extends Exception
{
    public ManagerException(String message)
    {
        super(message);
    }
}
