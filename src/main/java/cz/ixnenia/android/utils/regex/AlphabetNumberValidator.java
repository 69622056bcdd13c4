package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphabetNumberValidator {

    private Pattern pattern;
    private Matcher matcher;

    /**
     * The star accepts the empty string, so "" is valid.
     */
    private static final String PATTERN = "^[A-Za-z0-9]*$";

    public AlphabetNumberValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string consists only of ASCII letters and digits
     * @param text string for validation
     * @return true if the string matches, false otherwise
     */
    public boolean validate(final String text){

        // matches() needs the whole string to fit; a null input throws.
        matcher = pattern.matcher(text);
        return matcher.matches();

    }
}
