package com.fenlavan.tiniconvertor;

/**
 * JiBDBException.java
 *
 * This class can be used to hold generic JiBDB database exceptions.
 */
public class JiBDBException extends Exception
{
    /**
     * Most Recent JiBDB Exception description
     */
    String reason;

    /**
     * Default constructor for a JiBDBException setting the exception
     *  to a generic JiBDB exception.
     */
    public JiBDBException()
    {
        /* set the reason to a generic JiBDB Exception */
        reason = new String("Unknown JiB Database Exception.");
    }

    /**
     * Constructor for a JiBDBException by setting the exception
     *  to a user specified JiBDB exception.
     *
     * @param reason        JiBDB exception description messsage
     */
    public JiBDBException(String reason)
    {
        /* set the reason for this JiBDB Exception */
        this.reason = new String(reason);
    }

    /**
     * Returns the description message of this JiBDB Exception
     *
     * @return  String holding JiBDB Exception description message
     */
    public String toString()
    {
        // Returns only the stored reason, without the class name that Throwable.toString would
        // prefix. getMessage is not overridden and stays null, since no message reaches the
        // superclass.
        return(new String(reason));
    }

}
