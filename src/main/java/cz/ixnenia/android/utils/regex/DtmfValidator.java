package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DtmfValidator {

    private Pattern pattern;
    private Matcher matcher;

    /**
     * The input must start with at least one digit, so "*1" and "" fail.
     */
    private static final String PATTERN = "[\\d]+[\\d\\*#]*";

    public DtmfValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string is a DTMF sequence starting with a digit
     * @param text string for validation
     * @return true if the string matches, false otherwise
     */
    public boolean validate(final String text){

        // matches() tests the whole string, not just a prefix.
        matcher = pattern.matcher(text);
        return matcher.matches();

    }
}
