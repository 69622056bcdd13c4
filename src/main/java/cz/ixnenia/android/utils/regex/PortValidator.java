package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortValidator {

    private Pattern pattern;
    private Matcher matcher;

    /**
     * A decimal number 1-65535 without leading zeros.
     */
    private static final String PATTERN =
            "^([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";

    public PortValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string is a port number
     * @param text string for validation
     * @return true if the string matches, false otherwise
     */
    public boolean validate(final String text){

        matcher = pattern.matcher(text);
        return matcher.matches();

    }
}
