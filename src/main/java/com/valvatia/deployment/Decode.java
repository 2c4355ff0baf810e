package com.valvatia.deployment;

import com.valvatia.util.SimpleObscureHandler;

import org.apache.tools.ant.Task;

/**
 * this class is used to decode an obscured password
 */
public class Decode extends Task {

public static final String OBSCURED_VALUE_PREFIX = "{obs}";
public static final int OBSCURED_VALUE_PREFIX_LEN = OBSCURED_VALUE_PREFIX.length();

    private String obscurePW = ""; // holder for obscured password

    public Decode()
    {
    }
    
    public void setObscurePW(String strObscurePW) {
    	// A null argument keeps the previous value, which starts as the empty string.
    	if(strObscurePW != null) {
	    	if( strObscurePW.startsWith(OBSCURED_VALUE_PREFIX)) {
	    		// Drops the five-character {obs} marker. A value without the marker is used as is.
	    		strObscurePW = strObscurePW.substring(OBSCURED_VALUE_PREFIX_LEN);
	    	}
	    	obscurePW = strObscurePW;
    	}
    }
    
    /**
     * Decode the password from obscured to the plain text value.
     * The value is stored in the project property "password".
     */
    public void execute()
    {
        SimpleObscureHandler soh = new SimpleObscureHandler();
        String unObscuredPW = "";
        
        try {
        	unObscuredPW = soh.unobscure(obscurePW);
        	if(unObscuredPW != null)
        	{
        		unObscuredPW = unObscuredPW.trim();
        	}
        } catch (Throwable t) {
        	t.printStackTrace();
        	// ignored 
        }
    	
        // setNewProperty leaves an existing password property unchanged. After a decode failure
        // the empty string is stored.
        getProject().setNewProperty("password", unObscuredPW);
    }
    
}
