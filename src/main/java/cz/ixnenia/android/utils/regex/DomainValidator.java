package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainValidator {

    private Pattern pattern;
    private Matcher matcher;

    /**
     * A host name: one or more dot-separated labels of letters, digits and inner hyphens, each 1-63
     * characters, for example "pbx", "sip.example.com". A dotted IPv4 address such as 192.168.1.1
     * matches as well, since its labels are digits.
     */
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    private static final String PATTERN = "^(" + LABEL + "\\.)*" + LABEL + "$";

    public DomainValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string is a host name, domain or IPv4 address
     * @param text string for validation
     * @return true if the string matches, false otherwise
     */
    public boolean validate(final String text){

        matcher = pattern.matcher(text);
        return matcher.matches();

    }
}
