package com.fenlavan.tiniconvertor;

/**
 * JiBDebugDBException.java
 *
 * This class holds exceptions raised by the JiBDebugDB database.
 */
public class JiBDebugDBException extends Exception
{
    /* most recent debug database exception description */
    String reason;

    /* default constructor for class will default to a generic exception */
    JiBDebugDBException()
    {
        /* set the reason to default generic message */
        reason = new String("Unknown JiB Debug Database Exception.");
    }

    /* constructor for class will set the exception to the user specified one */
    JiBDebugDBException(String reason)
    {
        /* set the reason to the user specified message */
        this.reason = new String(reason);
    }

    /* return the most recent exception description */
    public String toString()
    {
        /* return user defined exception */
        return(new String(reason));
    }
}
