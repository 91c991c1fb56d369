/*
 * Pairs a billing response code with a readable message, composed once in the constructor from
 * IabHelper's description of that code.
 */
package com.ixmelix.util;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String). You can get
 * those by calling {@link #getResponse()} and {@link #getMessage()},
 * respectively. You can also inquire whether the result is a success or a
 * failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult
{
	int m_response;
	String m_message;

    /**
     * A null or blank message gives the description alone; otherwise the message comes first with
     * the description in parentheses, so "Timeout" becomes "Timeout (response: <description>)".
     */
    public IabResult(int response, String message)
    {
    	m_response = response;
        if (message == null || message.trim().length() == 0) 
        {
        	m_message = IabHelper.getResponseDesc(response);
        } 
        else 
        {
        	m_message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse()
    {
        return m_response;
    }

    public String getMessage()
    {
        return m_message;
    }

    /**
     * Only RESPONSE_OK counts as success; every other code, including unknown ones, is a failure.
     */
    public boolean isSuccess()
    {
        return m_response == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString() 
    {
        return "IabResult: " + getMessage();
    }
}
