package cz.ixnenia.android.utils.regex;

public class IsEmptyValidator {

    /**
     * Checks whether the string is null or empty
     * @param text string for validation
     * @return true if the string is null or empty, false otherwise
     */
    public boolean validate(final String text){

        // Null counts as empty.
        boolean res = true;
        if (text!=null){
            res = text.isEmpty();
        }

        return res;

    }
}
