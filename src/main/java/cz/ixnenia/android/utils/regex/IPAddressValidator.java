package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPAddressValidator {

    private Pattern pattern;
    private Matcher matcher;

    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

    /**
     * Four decimal octets 0-255 separated by dots, for example 192.168.1.1.
     */
    private static final String PATTERN = "^" + OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET + "$";

    public IPAddressValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string is a dotted IPv4 address
     * @param text string for validation
     * @return true if the string matches, false otherwise
     */
    public boolean validate(final String text){

        matcher = pattern.matcher(text);
        return matcher.matches();

    }
}
