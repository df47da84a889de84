/*
 * Supplies two shared InputFilter instances that accept an edit only when the whole inserted text
 * is ASCII letters and digits, or ASCII digits only.
 */
package app.media;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class InputFilters {
	public static InputFilter alphanumericFilter = new InputFilter() {  
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
	    	Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");  
	    	// Returning "" drops the insertion, so pasting "ab-1" inserts nothing while null keeps
	    	// "ab1" as typed; an empty source, as in a deletion, still gives "".
	    	if (!pattern.matcher(source).matches()) {  
	    		return ""; 
	    	}
	    	return null;
	    }  
	}; 
	
	public static InputFilter digitsFilter = new InputFilter() {  
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
	    	Pattern pattern = Pattern.compile("^[0-9]+$");  
	    	if (!pattern.matcher(source).matches()) {  
	    		return ""; 
	    	}
	    	return null;
	    }  
	};
}
