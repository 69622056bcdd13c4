/*
 * Declares each device endpoint as a Retrofit 1 method. HeliosRestApiManager's constructor turns
 * this interface into a proxy, and each call becomes one asynchronous HTTP request whose verb,
 * path and parameters come only from these annotations. Methods marked @FormUrlEncoded put their
 * @Field arguments into a form body, and @Query arguments go into the URL. The adapter's converter
 * turns each reply into the Callback's type, except Callback<Response>, which gets the raw
 * response. Overloaded names share a path and differ only by verb or parameters.
 */
package cz.ixnenia.android.hipmo.app.net.rest;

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
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCaps;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCtrl;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchStatus;
import cz.ixnenia.android.hipmo.app.net.rest.models.SystemInfo;
import cz.ixnenia.android.hipmo.app.net.rest.models.SystemStatus;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;
import retrofit.http.Streaming;

public interface HeliosRestApiService {
    @POST("/api/system/info")
    void systemInfo(Callback<Result<SystemInfo>> callback);

    @POST("/api/system/status")
    void systemStatus(Callback<Result<SystemStatus>> callback);

    /**
     * Like FirmwareApply, Config, ConfigFaktoryReset, SwitchCtrl, IoCtrl, CallAnswer, CameraCaps
     * and DisplayImage, Restart is parsed directly and not inside Result, so the reply JSON must
     * match the model at its top level.
     */
    @POST("/api/system/restart")
    void systemRestart(Callback<Restart> callback);

    /**
     * The byte array is the value of form field blob-fw, sent in the body of a PUT.
     */
    @FormUrlEncoded
    @PUT("/api/firmware")
    void firmware(@Field("blob-fw") byte[] fw, Callback<Result<Firmware>> callback);

    @POST("/api/firmware/apply")
    void firmwareApply(Callback<FirmwareApply> callback);


    @POST("/api/config")
    void config(Callback<String> callback);


    @FormUrlEncoded
    @PUT("/api/config")
    void config(@Field("blob-cfg") byte[] cfg, Callback<Config> callback);

    @POST("/api/config/faktoryreset")
    void configFaktoryReset(Callback<ConfigFaktoryReset> callback);

    /**
     * Integer form fields such as switch, account and session are left out of the body by Retrofit
     * 1 when null.
     */
    @FormUrlEncoded
    @POST("/api/switch/caps")
    void switchCaps(@Field("switch") Integer switchId, Callback<Result<SwitchCaps>> callback);

    @FormUrlEncoded
    @POST("/api/switch/status")
    void switchStatus(@Field("switch") Integer switchId, Callback<Result<SwitchStatus>> callback);

    @FormUrlEncoded
    @POST("/api/switch/ctrl")
    void switchCtrl(@Field("switch") Integer switchId, @Field("action") String action, Callback<SwitchCtrl> callback);

    @FormUrlEncoded
    @POST("/api/io/caps")
    void ioCaps(@Field("port") String port, Callback<Result<IoCaps>> callback);

    @FormUrlEncoded
    @POST("/api/io/status")
    void ioStatus(@Field("port") String port, Callback<Result<IoStatus>> callback);

    @FormUrlEncoded
    @POST("/api/io/ctrl")
    void ioCtrl(@Field("port") String port, @Field("action") String action, Callback<IoCtrl> callback);

    @FormUrlEncoded
    @POST("/api/phone/status")
    void phoneStatus(@Field("account") Integer account, Callback<Result<PhoneStatus>> callback);

    /**
     * The three call methods share the /api/call_terminate/ prefix and differ only in the last
     * path segment and form field.
     */
    @FormUrlEncoded
    @POST("/api/call_terminate/status")
    void callStatus(@Field("session") Integer session, Callback<Result<CallStatus>> callback);

    @FormUrlEncoded
    @POST("/api/call_terminate/dial")
    void callDial(@Field("number") String number, Callback<Result<CallDial>> callback);

    @FormUrlEncoded
    @POST("/api/call_terminate/answer")
    void callAnswer(@Field("session") Integer session, Callback<CallAnswer> callback);

    @POST("/api/camera/caps")
    void cameraCaps(Callback<CameraCaps> callback);


    @Headers("Content-Type: image/jpeg")
    @POST("/api/camera/snapshot")
    void cameraSnapshot(@Query("width") int width, @Query("height") int height, @Query("source") String source, @Query("fps") Integer fps, Callback<String> callback);

    @Streaming
    @POST("/api/camera/snapshot")
    void cameraStream(@Query("width") int width, @Query("height") int height, @Query("source") String source, @Query("fps") Integer fps, Callback<Response> callback);

    @Headers("Content-Type: image/jpeg")
    @POST("/api/camera/snapshot")
    void cameraDefaultSnapshot(@Query("width") int width, @Query("height") int height, @Query("fps") Integer fps, Callback<String> callback);

    @Streaming
    @POST("/api/camera/snapshot")
    void cameraDefaultStream(@Query("width") int width, @Query("height") int height, @Query("fps") Integer fps, Callback<Response> callback);

    @POST("/api/display/caps")
    void displayCaps(Callback<Result<DisplayCaps>> callback);


    @FormUrlEncoded
    @PUT("/api/display/image")
    void displayImage(@Field("display") String display, @Field("blob-image") byte[] blobImage, Callback<DisplayImage> callback);

    /**
     * Retrofit 1 allows form bodies only on methods that have a request body, so this DELETE sends
     * display as a query parameter.
     */
    @DELETE("/api/display/image")
    void displayImage(@Query("display") String display, Callback<DisplayImage> callback);
}
