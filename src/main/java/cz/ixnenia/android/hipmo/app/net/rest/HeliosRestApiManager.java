/*
 * Wraps a Retrofit 1 proxy of HeliosRestApiService that the constructor builds once over an
 * AuthHttpClient, and every public method forwards to that one shared proxy. Each endpoint appears
 * twice. The overloads without a Callback create their own anonymous callback and keep the reply
 * inside the method, so the caller gets nothing back. The overloads that take a Callback pass it
 * straight through, so the caller gets the parsed model or the error. Every call is asynchronous:
 * it returns at once and the reply arrives later through the callback. The only order the class
 * needs is that the constructor has run first.
 */
package cz.ixnenia.android.hipmo.app.net.rest;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.OkHttpClient;

import cz.ixnenia.android.hipmo.app.net.AuthHttpClient;
import cz.ixnenia.android.hipmo.app.net.rest.models.CallAnswer;
import cz.ixnenia.android.hipmo.app.net.rest.models.CallDial;
import cz.ixnenia.android.hipmo.app.net.rest.models.CallStatus;
import cz.ixnenia.android.hipmo.app.net.rest.models.CameraCaps;
import cz.ixnenia.android.hipmo.app.net.rest.models.Config;
import cz.ixnenia.android.hipmo.app.net.rest.models.ConfigFaktoryReset;
import cz.ixnenia.android.hipmo.app.net.rest.models.DisplayCaps;
import cz.ixnenia.android.hipmo.app.net.rest.models.DisplayImage;
import cz.ixnenia.android.hipmo.app.net.rest.models.Firmware;
import cz.ixnenia.android.hipmo.app.net.rest.models.FirmwareApply;
import cz.ixnenia.android.hipmo.app.net.rest.models.IoCaps;
import cz.ixnenia.android.hipmo.app.net.rest.models.IoCtrl;
import cz.ixnenia.android.hipmo.app.net.rest.models.IoStatus;
import cz.ixnenia.android.hipmo.app.net.rest.models.PhoneStatus;
import cz.ixnenia.android.hipmo.app.net.rest.models.Restart;
import cz.ixnenia.android.hipmo.app.net.rest.models.Result;
import cz.ixnenia.android.hipmo.app.net.rest.models.ResultBase;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCaps;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCtrl;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchStatus;
import cz.ixnenia.android.hipmo.app.net.rest.models.SystemInfo;
import cz.ixnenia.android.hipmo.app.net.rest.models.SystemStatus;
import cz.ixnenia.android.hipmo.app.net.rest.utils.GsonOrStringConverter;

import org.assertj.core.api.Assertions;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.POST;
import retrofit.http.Part;

public class HeliosRestApiManager {

    /**
     * Retrofit-generated proxy, assigned once in the constructor and shared by every method. All
     * requests therefore go through the same OkHttpClient, endpoint and converter.
     */
    private final HeliosRestApiService mService;

    /**
     * The service paths, each starting with "/api/", are appended to address. Any path already in
     * address therefore ends up in front of them.
     */
    public HeliosRestApiManager(String address, boolean trustCertificate, Authenticator authenticator) {

        // AuthHttpClient receives the certificate flag and the authenticator here, and the
        // RestAdapter below uses this client for every request. Neither choice can change per
        // call; changing it means building a new manager.
        OkHttpClient client = new AuthHttpClient(trustCertificate,authenticator);

        // The endpoint and converter are fixed at build time. GsonOrStringConverter wraps a Gson
        // with default settings, so JSON keys must match the model field names exactly, since no
        // naming policy is set. Retrofit 1 sends every reply type except Response through this
        // converter, so it must also produce the String replies asked for by config() and the
        // snapshot methods.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(address)
                .setConverter(new GsonOrStringConverter(
                        new GsonBuilder()
                                .create())
                )
                .setClient(new OkClient(client));

        // No callback executor is set, so Retrofit 1's Android default applies. Requests run on
        // its background executor, and callbacks are posted back to the main thread.
        RestAdapter restAdapter = builder.build();

        // create() returns a dynamic proxy that turns each interface call into an HTTP request
        // built from that interface method's annotations. For that reason, @Field, @Part and @POST
        // written on this class's own methods and parameters do not change any request.
        mService = restAdapter.create(HeliosRestApiService.class);
    }

    /**
     * Posts to /api/system/info with no parameters and expects the SystemInfo model wrapped in
     * Result; neither branch hands anything on.
     */
    public void systemInfo() {
        mService.systemInfo(
                new Callback<Result<SystemInfo>>() {
                    @Override
                    public void success(Result<SystemInfo> systemInfoResult, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    public void systemStatus() {
        mService.systemStatus(
                new Callback<Result<SystemStatus>>() {
                    @Override
                    public void success(Result<SystemStatus> systemStatusResult, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    /**
     * The reply is parsed straight into Restart, not into a Result wrapper, and the success branch
     * reads its success field.
     */
    public void systemRestart() {
        mService.systemRestart(
                new Callback<Restart>() {
                    @Override
                    public void success(Restart restart, Response response) {
                        Assertions.assertThat(restart.success);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    /**
     * Sends the bytes with PUT /api/firmware. firmwareApply() is a separate bodiless POST to
     * /api/firmware/apply, and nothing in this class ties the two calls together, so their order
     * is left to the caller.
     */
    public void firmware(byte[] fw) {
        mService.firmware(
                fw,
                new Callback<Result<Firmware>>() {
                    @Override
                    public void success(Result<Firmware> firmwareResult, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }


    public void firmwareApply() {
        mService.firmwareApply(
                new Callback<FirmwareApply>() {
                    @Override
                    public void success(FirmwareApply firmwareApply, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    /**
     * config(byte[]) and config() share the path /api/config but use different verbs. This one
     * PUTs the bytes as form field blob-cfg and parses a Config. The no-argument one POSTs no
     * parameters and takes the reply as a plain String.
     */
    public void config(byte[] cfg) {
        mService.config(
                cfg,
                new Callback<Config>() {
                    @Override
                    public void success(Config configResult, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    public void config() {
        mService.config(
                new Callback<String>() {
                    @Override
                    public void success(String configString, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    /**
     * From here on, most callback-less methods use HeliosRestApiCallback. Its onFailure receives
     * the raw Response and a ResultBase as well as the RetrofitError. It is passed where the
     * service expects a Callback, so it must implement that interface.
     */
    public void configFaktoryReset() {
        mService.configFaktoryReset(
                new HeliosRestApiCallback<ConfigFaktoryReset>() {
                    @Override
                    public void onSuccess(ConfigFaktoryReset configFaktoryReset, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    /**
     * switchId is sent as form field switch. A null Integer makes Retrofit 1 leave the field out
     * of the body instead of sending an empty value.
     */
    public void switchCaps(Integer switchId) {
        mService.switchCaps(
                switchId,
                new HeliosRestApiCallback<Result<SwitchCaps>>() {
                    @Override
                    public void onSuccess(Result<SwitchCaps> switchCapsResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    public void switchStatus(Integer switchId) {
        mService.switchStatus(
                switchId,
                new HeliosRestApiCallback<Result<SwitchStatus>>() {
                    @Override
                    public void onSuccess(Result<SwitchStatus> switchStatusResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    /**
     * Both switchId and action go into one form body, and action is passed on without any check in
     * this class.
     */
    public void switchCtrl(Integer switchId, String action) {
        mService.switchCtrl(
                switchId,
                action,
                new HeliosRestApiCallback<SwitchCtrl>() {
                    @Override
                    public void onSuccess(SwitchCtrl switchCtrl, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    public void ioCaps(@Part("port") String port) {
        mService.ioCaps(
                port,
                new HeliosRestApiCallback<Result<IoCaps>>() {
                    @Override
                    public void onSuccess(Result<IoCaps> ioCapsResult, Response response) {
                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    @POST("/api/io/status")
    public void ioStatus(String port) {
        mService.ioStatus(
                port,
                new HeliosRestApiCallback<Result<IoStatus>>() {
                    @Override
                    public void onSuccess(Result<IoStatus> ioStatusResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    @POST("/api/io/ctrl")
    public void ioCtrl(String port, String action) {
        mService.ioCtrl(
                port,
                action,
                new HeliosRestApiCallback<IoCtrl>() {
                    @Override
                    public void onSuccess(IoCtrl ioCtrl, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    /**
     * The account number is form-encoded as field account; as with the other Integer fields, null
     * drops the field.
     */
    @POST("/api/phone/status")
    public void phoneStatus(@Part("account") Integer account) {
        mService.phoneStatus(
                account,
                new HeliosRestApiCallback<Result<PhoneStatus>>() {
                    @Override
                    public void onSuccess(Result<PhoneStatus> phoneStatusResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    /**
     * The session value is posted to /api/call_terminate/status as form field session, and the
     * reply comes wrapped in Result.
     */
    public void callStatus(Integer session) {
        mService.callStatus(
                session,
                new HeliosRestApiCallback<Result<CallStatus>>() {
                    @Override
                    public void onSuccess(Result<CallStatus> callStatusResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    /**
     * The number is form-encoded without the encoded flag, so reserved characters are
     * percent-escaped. For example, "+123" is sent as number=%2B123.
     */
    public void callDial(String number) {
        mService.callDial(
                number,
                new HeliosRestApiCallback<Result<CallDial>>() {
                    @Override
                    public void onSuccess(Result<CallDial> callDialResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    public void callAnswer(Integer session) {
        mService.callAnswer(
                session,
                new HeliosRestApiCallback<CallAnswer>() {
                    @Override
                    public void onSuccess(CallAnswer callAnswer, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }


    /**
     * CameraCaps is parsed directly, not wrapped in Result, and the plain Retrofit Callback used
     * here has no separate device-error branch.
     */
    public void cameraCaps() {
        mService.cameraCaps(
                new Callback<CameraCaps>() {
                    @Override
                    public void success(CameraCaps cameraCaps, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    /**
     * width and height are ints and always go into the query string, while a null source or fps is
     * left out. For example, (640, 480, null, null) posts
     * /api/camera/snapshot?width=640&height=480.
     */
    public void cameraSnapshot(int width, int height, String source, Integer fps) {
        mService.cameraSnapshot(
                width,
                height,
                source,
                fps,
                new Callback<String>() {
                    @Override
                    public void success(String image, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    /**
     * This is the same request without the source parameter; for example, (320, 240, 5) posts
     * /api/camera/snapshot?width=320&height=240&fps=5.
     */
    public void cameraDefaultSnapshot(int width, int height, Integer fps) {
        mService.cameraDefaultSnapshot(
                width,
                height,
                fps,
                new Callback<String>() {
                    @Override
                    public void success(String image, Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                }
        );
    }

    public void displayCaps() {
        mService.displayCaps(
                new HeliosRestApiCallback<Result<DisplayCaps>>() {
                    @Override
                    public void onSuccess(Result<DisplayCaps> displayCapsResult, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }


    /**
     * This overload uses PUT with a form body carrying the fields display and blob-image.
     */
    public void displayImage(String display, byte[] blobImage) {
        mService.displayImage(
                display,
                blobImage,
                new HeliosRestApiCallback<DisplayImage>() {
                    @Override
                    public void onSuccess(DisplayImage displayImage, Response response) {
                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }


    /**
     * Same path as the overload above, but sent as DELETE with display in the query string and no
     * body.
     */
    public void displayImage(String display) {
        mService.displayImage(
                display,
                new HeliosRestApiCallback<DisplayImage>() {
                    @Override
                    public void onSuccess(DisplayImage displayImage, Response response) {

                    }

                    @Override
                    public void onFailure(Response response, RetrofitError failureRetrofitError, ResultBase heliosError) {

                    }
                }
        );
    }

    /**
     * From here, each overload forwards the caller's Callback unchanged. HTTP error statuses,
     * network errors and conversion errors all reach the caller's failure() as a RetrofitError.
     */
    public void systemInfo(Callback<Result<SystemInfo>> callback) {
        mService.systemInfo(callback);
    }

    public void firmware(@Field("blob-fw") byte[] fw, Callback<Result<Firmware>> callback) {
        mService.firmware(fw, callback);
    }

    public void ioCtrl(@Field("port") String port, @Field("action") String action, Callback<IoCtrl> callback) {
        mService.ioCtrl(port, action, callback);
    }

    public void config(Callback<String> callback) {
        mService.config(callback);
    }

    public void phoneStatus(@Field("account") Integer account, Callback<Result<PhoneStatus>> callback) {
        mService.phoneStatus(account, callback);
    }

    public void ioStatus(@Field("port") String port, Callback<Result<IoStatus>> callback) {
        mService.ioStatus(port, callback);
    }

    public void displayCaps(Callback<Result<DisplayCaps>> callback) {
        mService.displayCaps(callback);
    }

    public void displayImage(@Field("display") String display, @Field("blob-image") byte[] blobImage, Callback<DisplayImage> callback) {
        mService.displayImage(
                display,
                blobImage,
                callback);
    }

    /**
     * The String result is produced by GsonOrStringConverter from the snapshot reply body; a null
     * source or fps is left out of the query.
     */
    public void cameraSnapshot(@Field("width") int width, @Field("height") int height, @Field("source") String source, @Field("fps") Integer fps, Callback<String> callback) {
        mService.cameraSnapshot(width, height, source,fps, callback);
    }

    public void cameraDefaultSnapshot(@Field("width") int width, @Field("height") int height, @Field("fps") Integer fps, Callback<String> callback) {
        mService.cameraDefaultSnapshot(width, height, fps, callback);
    }


    /**
     * Streaming variant: Retrofit 1 hands the Callback the raw Response without buffering or
     * converting the body. The caller reads the bytes from response.getBody().in().
     */
    public void cameraStream(@Field("width") int width, @Field("height") int height, @Field("source") String source, @Field("fps") Integer fps, Callback<Response> callback) {
        mService.cameraStream(width, height, source, fps, callback);
    }

    /**
     * Same as cameraStream but without source, so only width, height and any non-null fps reach
     * the query string.
     */
    public void cameraDefaultStream(@Field("width") int width, @Field("height") int height, @Field("fps") Integer fps, Callback<Response> callback) {
        mService.cameraDefaultStream(width, height, fps, callback);
    }

    public void switchStatus(@Field("switch") Integer switchId, Callback<Result<SwitchStatus>> callback) {
        mService.switchStatus(switchId, callback);
    }

    public void switchCaps(@Field("switch") Integer switchId, Callback<Result<SwitchCaps>> callback) {
        mService.switchCaps(switchId, callback);
    }


    /**
     * Posts to /api/config/faktoryreset with no parameters, and the reply is parsed straight into
     * ConfigFaktoryReset.
     */
    public void configFaktoryReset(Callback<ConfigFaktoryReset> callback) {
        mService.configFaktoryReset(callback);
    }

    public void switchCtrl(@Field("switch") Integer switchId, @Field("action") String action, Callback<SwitchCtrl> callback) {
        mService.switchCtrl(switchId, action, callback);
    }

    public void callAnswer(@Field("session") Integer session, Callback<CallAnswer> callback) {
        mService.callAnswer(session, callback);
    }

    /**
     * Bodiless POST to /api/firmware/apply; any upload must be made beforehand through
     * firmware(byte[], Callback).
     */
    public void firmwareApply(Callback<FirmwareApply> callback) {
        mService.firmwareApply(callback);
    }

    public void callDial(@Field("number") String number, Callback<Result<CallDial>> callback) {
        mService.callDial(number, callback);
    }


    /**
     * Sends DELETE /api/display/image?display=..., which is the counterpart of the PUT overload at
     * displayImage(String, byte[], Callback).
     */
    public void displayImage(@Field("display") String display, Callback<DisplayImage> callback) {
        mService.displayImage(display, callback);
    }

    public void systemStatus(Callback<Result<SystemStatus>> callback) {
        mService.systemStatus(callback);
    }

    public void systemRestart(Callback<Restart> callback) {
        mService.systemRestart(callback);
    }

    /**
     * Sends PUT /api/config with the bytes as field blob-cfg. The reply type is Config, unlike the
     * String reply of config(Callback).
     */
    public void config(@Field("blob-cfg") byte[] cfg, Callback<Config> callback) {
        mService.config(cfg, callback);
    }

    /**
     * The port is sent as form field port, and the reply comes wrapped in Result around IoCaps.
     */
    public void ioCaps(@Field("port") String port, Callback<Result<IoCaps>> callback) {
        mService.ioCaps(port, callback);

    }

    public void cameraCaps(Callback<CameraCaps> callback) {
        mService.cameraCaps(callback);
    }

    /**
     * Posts the session to /api/call_terminate/status; a null session sends the form without that
     * field.
     */
    public void callStatus(@Field("session") Integer session, Callback<Result<CallStatus>> callback) {
        mService.callStatus(session, callback);
    }
}
