/*
 * Creates a REST client for a Helios device over HTTPS, with digest credentials derived from the
 * ICU registration settings. The user is "$ICU$" followed by the registered name. The password
 * hashes that name together with the registration session id and the hashed access key, so
 * changing any of these settings changes the credentials sent.
 */
package cz.ixnenia.android.hipmo.app.net.rest;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.net.rest.utils.DigestAuthenticator;
import cz.ixnenia.android.utils.Auth;
import cz.ixnenia.android.utils.Log;

public class HeliosApiManagerFactory {

    /**
     * If the device is not a HeliosDevice, or if building the client throws, the error is logged
     * and null is returned, so callers must check for null.
     */
    public static HeliosRestApiManager create(Device device){
        HeliosRestApiManager heliosRestApiManager = null;
        try {
            HeliosDevice heliosDevice = (HeliosDevice) device;
            heliosRestApiManager = new HeliosRestApiManager(
                    "https://" + heliosDevice.getIpAddress() + ":" + heliosDevice.httpsPort,
                    true,
                    new DigestAuthenticator(
                            getAuthorizationUser(),
                            getAuthorizationPassword()
                    )
            );
        } catch (Exception e) {
            Log.e("Could not create heliosRestApiManager", e);
        }
        return heliosRestApiManager;
    }

    public static String getAuthorizationUser() {
        // A registered name "phone1" gives the user "$ICU$phone1".
        return  "$" + getModel() + "$" + getIcuName();
    }

    public static String getAuthorizationPassword() {
        return getPassword(getIcuName());
    }

    public static String getModel() {
        return "ICU";
    }

    public static String getIcuName() {
        return App.get().getSettings().getSettingIcuRegName();
    }

    public static String getPassword(String name) {
        // Concatenates the name, the session id and the access key hashed by Auth.getBase64SHA1,
        // in that order, then hashes the whole string again with the same method.
        return Auth.getBase64SHA1(name
                + App.get().getSettings().getIcuRegSessionId()
                + Auth.getBase64SHA1(App.get().getSettings().getHipAccessKey())
        );
    }
}
