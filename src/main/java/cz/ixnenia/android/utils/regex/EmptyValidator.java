package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmptyValidator {

    private Pattern pattern;
    private Matcher matcher;

    /**
     * The check below does not use this pattern; any non-empty string passes, spaces included.
     */
    private static final String PATTERN = "[A-Za-z0-9]{1,20}";

    public EmptyValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string is neither null nor empty
     * @param text string for validation
     * @return true if the string has content, false otherwise
     */
    public boolean validate(final String text){
        boolean res = false;
        if (text!=null){
            res = text.length()>0;
        }

        return res;

    }
}
