/*
 * Keeps only the digits of the term and requires exactly nine. The first eight digits are weighted
 * 2 to 9 and summed. The ninth must equal (11 - sum % 11) % 11.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

public class RGValidator implements IValidator {
	
	@Override
	public boolean validate(String term) {
	    int num = 0;
	    int startNum = 1;
	    int sum = 0;
	    
	    // A null term stays null here and is rejected.
	    String value = getTrimNumbersFromData(term);
	    if (value != null && value.length() == 9) {
	    	int dataCheckNum = Integer.parseInt("" + value.charAt(8));
	        for (int i=1; i<9; i++) {
	        	num = Integer.parseInt("" + value.charAt(i-1));
	            // The weight is startNum + i, which runs from 2 to 9.
	            sum += (num * (startNum + i));       	
	        }
	        // A result of 11 gives 0; 10 (written X) can never match a single parsed digit.
	        int calculatedCheckNum = (11 - (sum % 11)) % 11;
	        
	        return calculatedCheckNum == dataCheckNum;
	    } else 
	    	return false;
	}
	
	private String getTrimNumbersFromData(String term) {
        String regex = "";
        regex = "\\D";
        String value = term;
        if (term != null) {
            value = term.replaceAll(regex, "");
        }
        return value;
	}
}
