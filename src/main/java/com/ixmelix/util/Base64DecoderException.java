/*
 * Checked exception signalling that Base64 input could not be decoded; it adds nothing beyond
 * Exception's plain and message constructors.
 */
package com.ixmelix.util;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
public class Base64DecoderException extends Exception 
{
    private static final long serialVersionUID = 6576006821619299958L;

	public Base64DecoderException() 
	{
        super();
    }

    public Base64DecoderException(String s) 
    {
        super(s);
    }
}
