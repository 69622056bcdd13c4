/*
 * Holds an API error's numeric code, the related parameter and a description; toString prints all
 * three, quoting the two strings.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Http api error.
 *
 */
public class Error {

    public int code;

    public String param;

    public String description;

    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", param='" + param + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
