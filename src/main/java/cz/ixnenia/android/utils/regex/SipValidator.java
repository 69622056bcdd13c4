package cz.ixnenia.android.utils.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipValidator {

    private Pattern pattern;
    private Matcher matcher;

    private static final String USER = "[A-Za-z0-9\\-_.!~*'()&=+$,;?/%]+";
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    private static final String HOST = "(" + LABEL + "\\.)*" + LABEL;
    private static final String PORT =
            "([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])";

    /**
     * A SIP URI sip:user@host with an optional :port, for example sip:101@192.168.1.1:5060. The
     * host is a host name or IPv4 address.
     */
    private static final String PATTERN = "^sip:" + USER + "@" + HOST + "(:" + PORT + ")?$";

    public SipValidator(){
        pattern = Pattern.compile(PATTERN);
    }

    /**
     * Checks that the string is a SIP URI
     * @param text string for validation
     * @return true if the string matches, false otherwise
     */
    public boolean validate(final String text){

        matcher = pattern.matcher(text);
        return matcher.matches();

    }
}
