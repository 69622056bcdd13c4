package cz.ixnenia.android.utils.regex;

public class SpaceValidator {

    public SpaceValidator(){

    }

    /**
     * Checks that the string is not empty and contains no space
     * @param text string for validation
     * @return true if the string is non-empty without spaces, false otherwise
     */
    public boolean validate(final String text){
        boolean res = false;
        // Null and "" both fail; only the space character is checked, not tabs or newlines.
        if (text!=null && text.length()>0){
            if (!text.contains(" ")){
                res = true;
            }
        }

        return res;

    }
}
