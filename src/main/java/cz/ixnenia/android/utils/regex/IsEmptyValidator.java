package cz.ixnenia.android.utils.regex;

public class IsEmptyValidator {

    /**
     * Checks whether the string is null or empty
     * @param hex string for validation
     * @return true if the string is null or empty, false otherwise
     */
    public boolean validate(final String hex){

        // Null counts as empty.
        boolean res = true;
        if (hex!=null){
            res = hex.isEmpty();
        }

        return res;

    }
}
