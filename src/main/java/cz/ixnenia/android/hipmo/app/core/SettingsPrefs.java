/*
 * Wraps the app's default SharedPreferences in typed getters and setters and turns preference
 * changes into side effects. The constructor seeds any missing keys, runs the database and
 * settings migrations, and then registers itself both as a preference listener and on the app's
 * event bus. init() is called later to push the stored volume, do-not-disturb state and
 * missed-call count to the rest of the app, and to clear the first-start flag.
 * onSharedPreferenceChanged maps individual keys to actions such as setting call volume,
 * scheduling alarms, reloading SIP registration, deleting stored devices or posting bus events.
 * Several numeric settings are stored as strings and parsed on every read.
 */
package cz.ixnenia.android.hipmo.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.activeandroid.query.Delete;
import com.google.common.collect.Sets;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.database.DatabaseHelper;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.linphone.SipProxySettings;
import cz.ixnenia.android.hipmo.app.otto.CallLogChange;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;
import cz.ixnenia.android.hipmo.app.otto.DND;
import cz.ixnenia.android.hipmo.app.otto.DeveloperModeChange;
import cz.ixnenia.android.hipmo.app.otto.SipProxyChange;
import cz.ixnenia.android.hipmo.app.otto.VideoSettingsChange;
import cz.ixnenia.android.hipmo.app.receiver.AlarmReceiver;
import cz.ixnenia.android.utils.Inet;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.StringUtils;

import java.util.Set;
import java.util.UUID;

/**
 * Every reader goes straight to mSettings, so a value written anywhere through the same
 * preferences is seen at once. Some getters use an in-memory field as their fallback. Those fields
 * only matter while the key is absent.
 */
public class SettingsPrefs implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context mContext;
    /**
     * The shared default preferences of the package. Both getPreferences and getSettings hand this
     * same instance out, so callers can write keys that bypass the typed setters yet still reach
     * onSharedPreferenceChanged.
     */
    private final SharedPreferences mSettings;
    private final AudioManager mAudioManager;

    public static final String DB_VERSION = "db_version";
    public static final String SETTINGS_VERSION = "settings_version";
    public static final String BLUETOOTH_HEADSET_CONNECTED = "bluetoot_headset_connected";

    public static final String DND_START_TIMESTAMP = "dnd_start_timestamp";
    public static final String DND_END_TIMESTAMP = "dnd_end_timestamp";
    public static final String DND_NIGHT_START_TIMESTAMP = "dnd_night_start_timestamp";
    public static final String DND_NIGHT_END_TIMESTAMP = "dnd_night_end_timestamp";

    public static final String SETTING_VOLUME = "setting_volume";
    public static final String SETTING_MIC_VOLUME = "setting_microphone_volume";
    public static final String SETTING_EARLYMEDIA = "setting_earlymedia";
    public static final String SETTING_AUTO_SNAPSHOT = "setting_auto_snapshot";
    public static final String SETTING_PASSWORD = "setting_password";
    public static final String SETTING_FIRST_START = "setting_first_start";
    public static final String SETTING_NIGHT_MODE = "setting_night_mode";
    public static final String SETTING_DND_NIGHT_MODE = "setting_dnd_night_mode";
    public static final String SETTING_DND_TIME = "setting_dnd_time";
    public static final String SETTING_DND_SYSTEM_TIME_START = "setting_dnd_system_time_start";
    public static final String SETTING_DND = "setting_dnd";
    public static final String SETTING_IS_REGISTERED_TO_PROXY = "setting_is_registered_to_proxy";
    public static final String SETTING_LAUNCH_AT_SYSTEM_START = "setting_launch_at_system_start";
    public static final String DEVELOPER_MODE_ENABLED = "settings_dev_menu_show_device_info";

    public static final String SETTING_SIP_PROXY_ENABLE = "setting_sip_proxy_enabled";
    public static final String SETTING_SIP_PROXY = "setting_sip_proxy";
    public static final String SETTING_PROXY_PORT = "setting_proxy_port";
    public static final String SETTING_PROXY_USERNAME = "setting_proxy_username";
    public static final String SETTING_PROXY_PASSWORD = "setting_proxy_password";
    public static final String SETTING_PROXY_DISPLAY_NAME = "setting_proxy_display_name";
    public static final String SETTING_PROXY_TRANSPORT = "setting_proxy_transport";
    public static final String SETTING_PROXY_FIREWALL = "setting_proxy_firewall";

    public static final String SETTING_PREVIOUS_SIP_PROXY = "setting_previous_sip_proxy";
    public static final String SETTING_PREVIOUS_PROXY_PORT = "setting_previous_proxy_port";
    public static final String SETTING_PREVIOUS_PROXY_USERNAME = "setting_previous_proxy_username";
    public static final String SETTING_PREVIOUS_PROXY_PASSWORD = "setting_previous_proxy_password";
    public static final String SETTING_PREVIOUS_PROXY_ADRESS = "setting_previous_proxy_adress";
    public static final String SETTING_PREVIOUS_AUTHORIZATION_NAME = "setting_previous_authorization_name";
    public static final String SETTING_PREVIOUS_PROXY_DISPLAY_NAME = "setting_previous_proxy_display_name";
    public static final String SETTING_PREVIOUS_PROXY_TRANSPORT = "setting_previous_proxy_transport";
    public static final String SETTING_PREVIOUS_PROXY_FIREWALL = "setting_previous_proxy_firewall";

    public static final String SETTING_MY2N_PROXY_USERNAME = "setting_my2n_proxy_username";
    public static final String SETTING_MY2N_PROXY_PASSWORD = "setting_my2n_proxy_password";
    public static final String SETTING_MY2N_PROXY_HASH = "setting_my2n_proxy_hash";
    public static final String SETTING_MY2N_STATE = "setting_my2n_state";

    public static final String SETTING_RINGTONE_URI = "setting_ringtone_uri";
    public static final String SETTING_RINGTONE_IS_DEFAULT = "setting_ringtone_is_default";
    public static final String SETTING_NIGHT_START_TIME = "setting_night_start_time";
    public static final String SETTING_NIGHT_END_TIME = "setting_night_end_time";
    public static final String SETTING_NIGHT_DAYS = "setting_night_days";
    public static final String SETTING_ICU_REGISTRATION_EXPIRE_TIME = "setting_icu_registration_expire_time";
    public static final String SETTING_HELIOS_REGISTRATION_EXPIRE_TIME = "setting_helios_registration_expire_time";
    public static final String SETTING_MISSING_CALL_COUNT = "setting_missing_call_count";
    public static final String DEVICES_WATCH_LIST = "watch_list";

    public static final String SETTING_VIDEO_DEACTIVATION_TIMEOUT = "video_deactivation_timeout";
    public static final String SETTING_VIDEO_MULTICAST_ENABLED = "video_multicast_enabled";

    public static final String SETTING_2N_PROXY_ENABLED = "setting_my2n_video_enabled";

    public static final String SETTING_PUSH_TO_TALK_ENABLED = "setting_push_to_talk_enabled";

    public static final String SETTING_HIP_ACCESS_KEY = "setting_hip_access_key";
    public static final String ICU_REG_SEQUENCE = "icu_reg_sequence";
    public static final String SETTING_ICU_REG_NAME = "setting_icu_reg_name";
    public static final String SETTING_ICU_PREVIOUS_REG_NAME = "setting_icu_previous_reg_name";
    public static final String SETTING_ICU_REG_SESSION_ID = "setting_icu_reg_session_id";

    public static final String CALL_RECORDER_ENABLE = "call_recorder_enabled";
    public static final String CALL_RECORDER_SELECTED_TONE = "call_recorder_selected_tone";
    public static final String CALL_RECORDER_IMPORTED_FILE_PATH_TONE = "call_recorder_imported_file_path_tone";
    public static final String CALL_RECORDER_INIT_TIMEOUT = "call_recorder_init_timeout";

    public static final String SETTING_DOOR_BUTTON_ENABLED = "door_button_enabled";
    public static final String SETTING_DOOR_BUTTON_USED_INPUT = "door_button_used_input";
    public static final String SETTING_DOOR_BUTTON_MIN_TIME = "door_button_min_time";
    public static final String SETTING_DOOR_BUTTON_MAX_TIME = "door_button_max_time";
    public static final String SETTING_DOOR_BUTTON_DND_BYPASS = "door_button_dnd_bypass";
    public static final String SETTING_DOOR_BUTTON_LOGICAL_ONE = "door_button_logical_one";

    public static final String SETTING_EXT_RING_ENABLED = "ext_ring_enabled";
    public static final String SETTING_EXT_RING_USED_INPUT = "ext_ring_used_input";
    public static final String SETTING_EXT_RING_MIN_TIME = "ext_ring_min_time";
    public static final String SETTING_EXT_RING_MAX_TIME = "ext_ring_max_time";
    public static final String SETTING_EXT_RING_DND_BYPASS = "ext_ring_dnd_bypass";
    public static final String SETTING_EXT_RING_LOGICAL_ONE = "ext_ring_logical_one";

    public static final String END_OF_LIFE_DO_NOT_SHOW_AGAIN = "end_of_life_do_not_show_again";


    /**
     * Holds the two keys that carry ICU registration session state: the running sequence number
     * and the session id.
     */
    public static final String[] EXCLUDE_FROM_EXPORT = {ICU_REG_SEQUENCE, SETTING_ICU_REG_SESSION_ID};

    /**
     * Fallbacks returned by getters when their key is missing. setDefaultValue assigns all of them
     * except my2nProxySalt, which getMy2nProxySalt returns unchanged. Only setHipAccessKey updates
     * one of them afterwards.
     */
    private String my2nProxyHash;
    private String icuRegName;
    private int icuRegSequence;
    private String my2nProxySalt = "<MY2N_PROXY_SALT>";
    private String icuRegSessionId;
    private String hipAccessKey;
    private int heliosRegExpireTime;

    /**
     * The order matters. Defaults and migrations run before the listener is registered, so the
     * seeding writes are not routed through onSharedPreferenceChanged. The CallLogChange posted at
     * the end of setDefaultValue also happens before this object is on the bus.
     */
    public SettingsPrefs(Context context) {
        mContext = context;
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        setDefaultValue();
        mSettings.registerOnSharedPreferenceChangeListener(this);
        // Registers this object with the event bus. The finalize override below is the only place
        // it is unregistered.
        App.get().getBusProvider().register(this);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Removes the bus registration when the garbage collector finalizes this object. Until then
     * the bus keeps its reference.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        App.get().getBusProvider().unregister(this);
    }

    /**
     * Seeds a boolean key only if it is absent. The key name doubles as the resource name.
     * getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
     * NotFoundException. The return in the catch still runs the finally block, so the key is
     * always written: with the resource value when found, otherwise with defaultValue.
     */
    private void setDefaultBooleanValueFromResource(String resName, Boolean defaultValue) {
        if (!mSettings.contains(resName)) {
            int id;
            Boolean val = defaultValue;
            try {
                id = mContext.getResources().getIdentifier(resName, "bool",
                        mContext.getPackageName());
                val = mContext.getResources().getBoolean(id);
            } catch (Resources.NotFoundException nfex) {
                return;
            } finally {
                mSettings.edit().putBoolean(resName, val).apply();
            }
        }
    }

    /**
     * Same lookup-then-write pattern for integer resources. A missing resource stores defaultValue
     * through the finally block.
     */
    private void setDefaultIntegerValueFromResource(String resName, int defaultValue) {
        if (!mSettings.contains(resName)) {
            int id;
            int val = defaultValue;
            try {
                id = mContext.getResources().getIdentifier(resName, "integer",
                        mContext.getPackageName());
                val = mContext.getResources().getInteger(id);
            } catch (Resources.NotFoundException nfex) {
                return;
            } finally {
                mSettings.edit().putInt(resName, val).apply();
            }
        }
    }

    /**
     * Looks up a resource of type "long" but reads it with getInteger, so the stored long is an
     * int value widened. As in the other helpers, a missing resource stores defaultValue.
     */
    private void setDefaultLongValueFromResource(String resName, long defaultValue) {
        if (!mSettings.contains(resName)) {
            int id;
            long val = defaultValue;
            try {
                id = mContext.getResources().getIdentifier(resName, "long",
                        mContext.getPackageName());
                //noinspection ResourceType
                val = mContext.getResources().getInteger(id);
            } catch (Resources.NotFoundException nfex) {
                return;
            } finally {
                mSettings.edit().putLong(resName, val).apply();
            }
        }
    }

    private void setDefaultStringValueFromResource(String resName, String defaultValue) {
        if (!mSettings.contains(resName)) {
            int id;
            String val = defaultValue;
            try {
                id = mContext.getResources().getIdentifier(resName, "string",
                        mContext.getPackageName());
                val = mContext.getResources().getString(id);
            } catch (Resources.NotFoundException nfex) {
                return;
            } finally {
                mSettings.edit().putString(resName, val).apply();
            }
        }
    }

    /**
     * Runs once per construction. It fills the in-memory fallbacks, writes each missing key with
     * its default, runs both migrations, and then announces the stored missed-call count. Existing
     * keys are never overwritten, except SETTING_ICU_REG_SESSION_ID on first start and the two
     * version keys.
     */
    private void setDefaultValue() {
        long ip = Inet.IPv4AddressWithoutDot();
        // The registration name is the device_name string followed by the value from
        // Inet.IPv4AddressWithoutDot. If that value is not positive, 12 random characters drawn
        // from the digits 1 to 9 are used instead. The name is stored only if no name exists, so a
        // random suffix is created once per install.
        icuRegName = new StringBuilder()
                .append(mContext.getString(R.string.device_name))
                .append(ip > 0 ? ip : StringUtils.getRandomString(12, "123456789"))
                .toString();
        // The value is in milliseconds, one minute. It is the fallback for both the Helios and the
        // ICU registration expire time.
        heliosRegExpireTime = Settings.SETTING_HELIOS_REGISTRATION_EXPIRE_TIME_IN_MS;
        // A random UUID string cut to its first 20 characters, hyphens included. A new id is
        // generated on every construction. It is persisted only while isFirstStart is true, and
        // otherwise serves only as the getter fallback.
        icuRegSessionId = UUID.randomUUID().toString().substring(0, 20);
        hipAccessKey = "";
        icuRegSequence = 0;
        my2nProxyHash = "";

        setDefaultStringValueFromResource(SETTING_SIP_PROXY, "192.168.1.1");
        setDefaultStringValueFromResource(SETTING_PROXY_USERNAME, "111");
        setDefaultStringValueFromResource(SETTING_PROXY_PASSWORD, "");
        setDefaultStringValueFromResource(SETTING_MY2N_PROXY_USERNAME, "");
        setDefaultStringValueFromResource(SETTING_MY2N_PROXY_PASSWORD, "");

        // SETTING_FIRST_START stays true until init() calls setIsFirstStart. Until then, every
        // construction replaces the stored session id with a new one.
        if (isFirstStart()) {
            mSettings.edit().putString(SETTING_ICU_REG_SESSION_ID, icuRegSessionId).apply();
        }
        if (!mSettings.contains(END_OF_LIFE_DO_NOT_SHOW_AGAIN)) {
            mSettings.edit().putBoolean(END_OF_LIFE_DO_NOT_SHOW_AGAIN, false).apply();
        }
        if (!mSettings.contains(SETTING_ICU_REG_NAME)) {
            mSettings.edit().putString(SETTING_ICU_REG_NAME, icuRegName).apply();
        }
        // On a new install the previous registration name equals the current one. The ICU branch
        // of onSharedPreferenceChanged therefore queues no unregister packet until the name
        // actually differs.
        if (!mSettings.contains(SETTING_ICU_PREVIOUS_REG_NAME)) {
            mSettings.edit().putString(SETTING_ICU_PREVIOUS_REG_NAME, icuRegName).apply();
        }
        // Fixed epoch-millisecond values. getNightModeStartTime and getNightModeEndTime return
        // them, and the night-mode branch of onSharedPreferenceChanged passes them to
        // AlarmReceiver.buildAlarm.
        if (!mSettings.contains(SETTING_NIGHT_START_TIME)) {
            mSettings.edit().putLong(SETTING_NIGHT_START_TIME, 1438113600000L).apply();
        }
        if (!mSettings.contains(SETTING_NIGHT_END_TIME)) {
            mSettings.edit().putLong(SETTING_NIGHT_END_TIME, 1438149600000L).apply();
        }
        if (!mSettings.contains(SETTING_HIP_ACCESS_KEY)) {
            mSettings.edit().putString(SETTING_HIP_ACCESS_KEY, hipAccessKey).apply();
        }
        // Kept as a string because getDndTimeout, isDndModePermanent and isDndEnabled all parse
        // it. A non-numeric value makes the first two throw, and makes isDndEnabled return false.
        // A negative number marks permanent DND.
        if (!mSettings.contains(SETTING_DND_TIME)) {
            mSettings.edit().putString(SETTING_DND_TIME, "15").apply();
        }
        // Only the string "1" enables multicast in isMulticastEnabled. The value must stay an
        // integer string or that parse throws.
        if (!mSettings.contains(SETTING_VIDEO_MULTICAST_ENABLED)) {
            mSettings.edit().putString(SETTING_VIDEO_MULTICAST_ENABLED, "0").apply();
        }
        if (!mSettings.contains(SETTING_EARLYMEDIA)) {
            mSettings.edit().putBoolean(SETTING_EARLYMEDIA, true).apply();
        }
        // Stored as an int, unlike most numeric settings here, and read back with getInt in
        // getSipProxySettings.
        if (!mSettings.contains(SETTING_PROXY_PORT)) {
            mSettings.edit().putInt(SETTING_PROXY_PORT, 5060).apply();
        }
        if (!mSettings.contains(SETTING_PROXY_DISPLAY_NAME)) {
            mSettings.edit().putString(SETTING_PROXY_DISPLAY_NAME, "IndoorTouch").apply();
        }
        if (!mSettings.contains(SETTING_AUTO_SNAPSHOT)) {
            mSettings.edit().putBoolean(SETTING_AUTO_SNAPSHOT, true).apply();
        }
        if (!mSettings.contains(SETTING_MIC_VOLUME)) {
            mSettings.edit().putInt(SETTING_MIC_VOLUME, 100).apply();
        }
        if (!mSettings.contains(SETTING_VOLUME)) {
            mSettings.edit().putInt(SETTING_VOLUME, 100).apply();
        }
        // All values from R.array.dnd_days_value are stored as a set, so night mode starts out
        // covering every listed day.
        if (!mSettings.contains(SETTING_NIGHT_DAYS)) {
            mSettings.edit().putStringSet(SETTING_NIGHT_DAYS,
                    Sets.newHashSet(mContext.getResources().getStringArray(R.array.dnd_days_value))).apply();
        }

        if (!mSettings.contains(SETTING_DOOR_BUTTON_ENABLED)) {
            mSettings.edit().putBoolean(SETTING_DOOR_BUTTON_ENABLED, false).apply();
        }
        // Stored as a string and parsed by getDoorButtonUsedInput. The external-ring input below
        // follows the same string-to-int contract.
        if (!mSettings.contains(SETTING_DOOR_BUTTON_USED_INPUT)) {
            mSettings.edit().putString(SETTING_DOOR_BUTTON_USED_INPUT, "1").apply();
        }
        if (!mSettings.contains(SETTING_DOOR_BUTTON_MIN_TIME)) {
            mSettings.edit().putInt(SETTING_DOOR_BUTTON_MIN_TIME, 3).apply();
        }
        if (!mSettings.contains(SETTING_DOOR_BUTTON_MAX_TIME)) {
            mSettings.edit().putInt(SETTING_DOOR_BUTTON_MAX_TIME, 30).apply();
        }
        if (!mSettings.contains(SETTING_DOOR_BUTTON_DND_BYPASS)) {
            mSettings.edit().putBoolean(SETTING_DOOR_BUTTON_DND_BYPASS, false).apply();
        }

        if (!mSettings.contains(SETTING_EXT_RING_ENABLED)) {
            mSettings.edit().putBoolean(SETTING_EXT_RING_ENABLED, false).apply();
        }
        if (!mSettings.contains(SETTING_EXT_RING_USED_INPUT)) {
            mSettings.edit().putString(SETTING_EXT_RING_USED_INPUT, "64").apply();
        }
        if (!mSettings.contains(SETTING_EXT_RING_MIN_TIME)) {
            mSettings.edit().putInt(SETTING_EXT_RING_MIN_TIME, 3).apply();
        }
        if (!mSettings.contains(SETTING_EXT_RING_MAX_TIME)) {
            mSettings.edit().putInt(SETTING_EXT_RING_MAX_TIME, 30).apply();
        }
        if (!mSettings.contains(SETTING_EXT_RING_DND_BYPASS)) {
            mSettings.edit().putBoolean(SETTING_EXT_RING_DND_BYPASS, false).apply();
        }

        if (!mSettings.contains(CALL_RECORDER_ENABLE)) {
            mSettings.edit().putBoolean(CALL_RECORDER_ENABLE, false).apply();
        }
        // A string of milliseconds, parsed with Integer.parseInt by getCallRecorderInitTimeout.
        if (!mSettings.contains(CALL_RECORDER_INIT_TIMEOUT)) {
            mSettings.edit().putString(CALL_RECORDER_INIT_TIMEOUT, "10000").apply();
        }

        if (!mSettings.contains(DEVELOPER_MODE_ENABLED)) {
            mSettings.edit().putBoolean(DEVELOPER_MODE_ENABLED, false).apply();
        }

        if (!mSettings.contains(SETTING_DOOR_BUTTON_LOGICAL_ONE)) {
            mSettings.edit().putBoolean(SETTING_DOOR_BUTTON_LOGICAL_ONE, true).apply();
        }

        if (!mSettings.contains(SETTING_EXT_RING_LOGICAL_ONE)) {
            mSettings.edit().putBoolean(SETTING_EXT_RING_LOGICAL_ONE, true).apply();
        }

        if (!mSettings.contains(SETTING_RINGTONE_URI)) {
            // The URI and the is-default flag are written together, so a newly seeded ringtone
            // always counts as the system default. With no system default, no URI is stored.
            Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
            mSettings.edit().putString(SETTING_RINGTONE_URI, defaultRingtone == null ? null : defaultRingtone.toString()).apply();
            mSettings.edit().putBoolean(SETTING_RINGTONE_IS_DEFAULT, true).apply();
        }

        if (!mSettings.contains(SETTING_PUSH_TO_TALK_ENABLED)) {
            mSettings.edit().putBoolean(SETTING_PUSH_TO_TALK_ENABLED, false).apply();
        }

        if (!mSettings.contains(BLUETOOTH_HEADSET_CONNECTED)) {
            mSettings.edit().putBoolean(BLUETOOTH_HEADSET_CONNECTED, false).apply();
        }

        if (!mSettings.contains(SETTING_LAUNCH_AT_SYSTEM_START)) {
            mSettings.edit().putBoolean(SETTING_LAUNCH_AT_SYSTEM_START, true).apply();
        }

        // A missing DB_VERSION counts as version 0, so updateDbSchema gets the chance to apply
        // every migration step it knows.
        try {
            int dbVersion = 0;
            if (mSettings.contains(DB_VERSION)) {
                dbVersion = mSettings.getInt(DB_VERSION, 0);
            }
            // The stored version is written only after updateDbSchema returns. If the migration
            // throws, DB_VERSION keeps its old value and the migration runs again on the next
            // construction. Settings.DB_VERSION has to follow the newest schema that
            // updateDbSchema knows.
            DatabaseHelper.updateDbSchema(dbVersion);
            mSettings.edit().putInt(DB_VERSION, Settings.DB_VERSION).apply();
        } catch (Exception e) {
            Log.e("Could not migrate DB", e);
            e.printStackTrace();
        }

        // Follows the same write-after-success rule as the database step, in its own try block. A
        // failed DB migration therefore does not stop the settings migration, and each version key
        // advances independently.
        try {
            int settingsVersion = 0;
            if (mSettings.contains(SETTINGS_VERSION)) {
                settingsVersion = mSettings.getInt(SETTINGS_VERSION, 0);
            }
            final SettingsMigration settingsMigration = SettingsMigration.getInstance();
            settingsMigration.updateConfigSchema(settingsVersion);
            mSettings.edit().putInt(SETTINGS_VERSION, Settings.SETTINGS_VERSION).apply();
        } catch (Exception e) {
            Log.e("Could not migrate Settings", e);
            e.printStackTrace();
        }

        // Reads the persisted missed-call counter directly. Subscribers already on the bus get the
        // current badge value as soon as this object is built.
        App.get().getBusProvider().post(new CallLogChange(mSettings.getInt(SETTING_MISSING_CALL_COUNT, 0)));
    }

    /**
     * Must run after construction, once App can supply the call manager. It applies the stored
     * volume, tells subscribers to re-evaluate DND, and republishes the missed-call count.
     * Clearing the first-start flag comes last, so later constructions stop regenerating the
     * stored session id.
     */
    public void init() {
        App.get().getCallManager().setVolume(getSettingVolume());
        App.get().getBusProvider().post(new DND());
        App.get().getBusProvider().post(new CallLogChange(mSettings.getInt(SETTING_MISSING_CALL_COUNT, 0)));
        setIsFirstStart();
    }

    /**
     * Inverts the do-not-show flag. The true fallback means no dialog if the key were missing.
     * Since setDefaultValue seeds false, the dialog is enabled until
     * setEndOfLifeDoNotShowAgain(true) is called.
     */
    public boolean isEndOfLifeDialogShowEnagled() {
        return !mSettings.getBoolean(END_OF_LIFE_DO_NOT_SHOW_AGAIN, true);
    }

    public void setEndOfLifeDoNotShowAgain(boolean endOfLifeDoNotShowAgain) {
        mSettings.edit().putBoolean(END_OF_LIFE_DO_NOT_SHOW_AGAIN, endOfLifeDoNotShowAgain).apply();
    }

    /**
     * The stored preference alone is not enough. Push-to-talk counts only when Settings.isICU()
     * also returns true.
     */
    public boolean isReallyPushToTalkEnabled() {
        return (isPushToTalkEnabled() && Settings.isICU());
    }

    public boolean isPushToTalkEnabled() {
        return mSettings.getBoolean(SETTING_PUSH_TO_TALK_ENABLED, false);
    }

    public boolean isDefaultRingtoneSelected() {
        return mSettings.getBoolean(SETTING_RINGTONE_IS_DEFAULT, false);
    }

    public void setDefaultRingtoneSelected(boolean bool) {
        mSettings.edit().putBoolean(SETTING_RINGTONE_IS_DEFAULT, bool).apply();
    }

    public String getMy2nProxySalt() {
        return my2nProxySalt;
    }

    /**
     * Falls back to the my2nProxyHash field, which setDefaultValue sets to an empty string. The
     * setter writes only the preference, never the field.
     */
    public String getMy2nProxyHash() {
        return mSettings.getString(SETTING_MY2N_PROXY_HASH, my2nProxyHash);
    }

    public void setMy2nProxyHash(String my2nProxyHash) {
        mSettings.edit().putString(SETTING_MY2N_PROXY_HASH, my2nProxyHash).apply();
    }

    public String getMy2nSipUsername() {
        return mSettings.getString(SETTING_MY2N_PROXY_USERNAME, "");
    }

    public void setMy2nSipUsername(String my2nProxyUsername) {
        mSettings.edit().putString(SETTING_MY2N_PROXY_USERNAME, my2nProxyUsername).apply();
    }

    public String getMy2nSipPassword() {
        return mSettings.getString(SETTING_MY2N_PROXY_PASSWORD, "");
    }

    public void setMy2nSipPassword(String my2nProxyPassword) {
        mSettings.edit().putString(SETTING_MY2N_PROXY_PASSWORD, my2nProxyPassword).apply();
    }

    public String getMy2nState() {
        return mSettings.getString(SETTING_MY2N_STATE, "");
    }

    public void setMy2nState(String state) {
        mSettings.edit().putString(SETTING_MY2N_STATE, state).apply();
    }

    public void setBluetoothHeadsetConnected(boolean bluetoothState) {
        mSettings.edit().putBoolean(BLUETOOTH_HEADSET_CONNECTED, bluetoothState).apply();
    }

    public boolean isBluetoothHeadsetConnected() {
        return mSettings.getBoolean(BLUETOOTH_HEADSET_CONNECTED, false);
    }

    public boolean isDoorButtonEnabled() {
        return mSettings.getBoolean(SETTING_DOOR_BUTTON_ENABLED, true);
    }

    /**
     * Parses the stored string on each call. A non-numeric value throws NumberFormatException to
     * the caller.
     */
    public int getDoorButtonUsedInput() {
        return Integer.parseInt(mSettings.getString(SETTING_DOOR_BUTTON_USED_INPUT, "1"));
    }

    public int getDoorButtonMinTime() {
        return mSettings.getInt(SETTING_DOOR_BUTTON_MIN_TIME, 3);
    }

    /**
     * Converts the stored seconds to milliseconds. For example, the seeded 3 becomes 3000 and the
     * seeded maximum of 30 becomes 30000.
     */
    public int getDoorButtonMinTimeInMs() {
        return getDoorButtonMinTime() * 1000;
    }

    public int getDoorButtonMaxTime() {
        return mSettings.getInt(SETTING_DOOR_BUTTON_MAX_TIME, 30);
    }

    public int getDoorButtonMaxTimeInMs() {
        return getDoorButtonMaxTime() * 1000;
    }

    public boolean isDoorButtonDndBypass() {
        return mSettings.getBoolean(SETTING_DOOR_BUTTON_DND_BYPASS, false);
    }

    public boolean isExtRingEnabled() {
        return mSettings.getBoolean(SETTING_EXT_RING_ENABLED, true);
    }

    public int getExtRingUsedInput() {
        return Integer.parseInt(mSettings.getString(SETTING_EXT_RING_USED_INPUT, "128"));
    }

    public int getExtRingMinTimeInMs() {
        return getExtRingMinTime() * 1000;
    }

    public void setExtRingMinTime(int time) {
        mSettings.edit().putInt(SETTING_EXT_RING_MIN_TIME, time).apply();
    }

    public int getExtRingMinTime() {
        return mSettings.getInt(SETTING_EXT_RING_MIN_TIME, 3);
    }

    public int getExtRingMaxTimeInMs() {
        return getExtRingMaxTime() * 1000;
    }

    public void setExtRingMaxTime(int time) {
        mSettings.edit().putInt(SETTING_EXT_RING_MAX_TIME, time).apply();
    }

    public int getExtRingMaxTime() {
        return mSettings.getInt(SETTING_EXT_RING_MAX_TIME, 30);
    }

    public boolean isExtRingDndBypass() {
        return mSettings.getBoolean(SETTING_EXT_RING_DND_BYPASS, false);
    }

    /**
     * Maps the stored boolean to the integer 1 or 0. The seeded true gives 1. The false fallback
     * applies only while the key is absent.
     */
    public int getExtLogicalOne() {
        return mSettings.getBoolean(SETTING_EXT_RING_LOGICAL_ONE, false) ? 1 : 0;
    }

    public int getDoorButtonLogicalOne() {
        return mSettings.getBoolean(SETTING_DOOR_BUTTON_LOGICAL_ONE, false) ? 1 : 0;
    }

    /**
     * Caps the counter at 30. With 29 stored the result is 30, and further calls leave it at 30.
     * Each real write reaches onSharedPreferenceChanged, which posts a CallLogChange with the new
     * count.
     */
    public void addMissingCallCount() {
        if (getMissingCallCount() < 30) {
            mSettings.edit().putInt(SETTING_MISSING_CALL_COUNT, mSettings.getInt(SETTING_MISSING_CALL_COUNT, 0) + 1).apply();
        }
    }

    /**
     * Stops at zero, so extra decrements never make the count negative.
     */
    public void decrementMissingCallCount() {
        if (getMissingCallCount() > 0) {
            mSettings.edit().putInt(SETTING_MISSING_CALL_COUNT, mSettings.getInt(SETTING_MISSING_CALL_COUNT, 0) - 1).apply();
        }
    }

    public void resetMissingCallCount() {
        mSettings.edit().putInt(SETTING_MISSING_CALL_COUNT, 0).apply();
    }

    public int getMissingCallCount() {
        return mSettings.getInt(SETTING_MISSING_CALL_COUNT, 0);
    }

    public void setDND(boolean dnd) {
        mSettings.edit().putBoolean(SETTING_DND, dnd).apply();
    }

    public boolean isRegisteredToProxy() {
        return mSettings.getBoolean(SETTING_IS_REGISTERED_TO_PROXY, false);
    }

    public void setRegisteredToProxy(boolean registered) {
        mSettings.edit().putBoolean(SETTING_IS_REGISTERED_TO_PROXY, registered).apply();
    }

    public void setDNDNightMode(boolean nightModeEnabled) {
        mSettings.edit().putBoolean(SETTING_DND_NIGHT_MODE, nightModeEnabled).apply();
    }

    /**
     * True until init() runs once, because the fallback is true and only setIsFirstStart writes
     * this key.
     */
    public boolean isFirstStart() {
        return mSettings.getBoolean(SETTING_FIRST_START, true);
    }

    public void setIsFirstStart() {
        mSettings.edit().putBoolean(SETTING_FIRST_START, false).apply();
    }

    public boolean isNightModeDuring() {
        return mSettings.getBoolean(SETTING_NIGHT_MODE, false);
    }

    public void setNightModeDuring(boolean active) {
        mSettings.edit().putBoolean(SETTING_NIGHT_MODE, active).apply();
    }

    public boolean isNightModeEnabled() {
        return mSettings.getBoolean(SETTING_DND_NIGHT_MODE, false);
    }

    public Long getNightModeStartTime() {
        return mSettings.getLong(SETTING_NIGHT_START_TIME, 0);
    }

    public Long getNightModeEndTime() {
        return mSettings.getLong(SETTING_NIGHT_END_TIME, 0);
    }

    /**
     * Can return null if the key was never written. setDefaultValue seeds it, so in practice this
     * is the stored day set.
     */
    public Set<String> getNightModeDays() {
        return mSettings.getStringSet(SETTING_NIGHT_DAYS, null);
    }

    public Uri getRingtoneUri() {
        // The system default ringtone is queried only when SETTING_RINGTONE_URI is absent, and may
        // be null.
        String uri = mSettings.getString(SETTING_RINGTONE_URI, null);
        return uri != null ? Uri.parse(uri) : RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
    }

    public boolean isEarlyMediaEnabled() {
        return mSettings.getBoolean(SETTING_EARLYMEDIA, false);
    }

    /**
     * The fallback is the hipAccessKey field, which is an empty string until setHipAccessKey
     * updates it along with the preference.
     */
    public String getHipAccessKey() {
        return mSettings.getString(SETTING_HIP_ACCESS_KEY, hipAccessKey);
    }

    /**
     * Writing a new key through here reaches the SETTING_HIP_ACCESS_KEY branch of
     * onSharedPreferenceChanged, which deletes every stored Helios and ICU device.
     */
    public void setHipAccessKey(String hipAccessKey) {
        this.hipAccessKey = hipAccessKey;
        mSettings.edit().putString(SETTING_HIP_ACCESS_KEY, hipAccessKey).apply();
    }

    /**
     * If the key is absent, this returns the id generated during this construction, which differs
     * from one construction to the next.
     */
    public String getIcuRegSessionId() {
        return mSettings.getString(SETTING_ICU_REG_SESSION_ID, icuRegSessionId);
    }

    public void setSettingIcuRegName(String icuRegName) {
        mSettings.edit().putString(SETTING_ICU_REG_NAME, icuRegName).apply();
    }

    public String getSettingIcuRegName() {
        return mSettings.getString(SETTING_ICU_REG_NAME, icuRegName);
    }

    public void setSettingIcuPreviousRegName(String icuPreviousRegName) {
        mSettings.edit().putString(SETTING_ICU_PREVIOUS_REG_NAME, icuPreviousRegName).apply();
    }

    /**
     * Unlike getSettingIcuRegName, the fallback here is an empty string, not the generated name.
     */
    public String getSettingIcuPreviousRegName() {
        return mSettings.getString(SETTING_ICU_PREVIOUS_REG_NAME, "");
    }

    public int getSettingHeliosRegExpireTime() {
        return mSettings.getInt(SETTING_HELIOS_REGISTRATION_EXPIRE_TIME, heliosRegExpireTime);
    }

    public int getSettingIcuRegExpireTime() {
        return mSettings.getInt(SETTING_ICU_REGISTRATION_EXPIRE_TIME, heliosRegExpireTime);
    }

    public void setSettingIcuRegExpireTime(int icuRegExpireTime) {
        mSettings.edit().putInt(SETTING_ICU_REGISTRATION_EXPIRE_TIME, icuRegExpireTime).apply();
    }

    /**
     * Not a plain getter. Each call increments the stored counter, persists it and returns the new
     * value. The first call on a fresh install returns 1, because the fallback field is 0.
     */
    public int getIcuRegSequence() {
        int sequence = mSettings.getInt(ICU_REG_SEQUENCE, icuRegSequence);
        sequence++;
        mSettings.edit().putInt(ICU_REG_SEQUENCE, sequence).apply();
        return sequence;
    }

    public boolean isLaunchAfterStart() {
        return mSettings.getBoolean(SETTING_LAUNCH_AT_SYSTEM_START, false);
    }

    public boolean isSipProxyEnabled() {
        return mSettings.getBoolean(SETTING_SIP_PROXY_ENABLE, false);
    }

    /**
     * Plain string equality against the stored password. With no password set, only an empty
     * string matches, and a null argument never matches.
     */
    public boolean isSettingPasswordCorrect(String password) {
        return mSettings.getString(SETTING_PASSWORD, "").equals(password);
    }

    public String getSettingPassword() {
        return mSettings.getString(SETTING_PASSWORD, "");
    }

    public boolean isMulticastEnabled() {
        return Integer.parseInt(mSettings.getString(SETTING_VIDEO_MULTICAST_ENABLED, "0")) == 1;
    }

    /**
     * Uses the same SETTING_DND_TIME string as the DND timeout. Any negative value marks DND as
     * permanent, and the default "0" does not.
     */
    public boolean isDndModePermanent() {
        return Long.parseLong(mSettings.getString(SETTING_DND_TIME, "0")) < 0;
    }

    public int getDndTimeout() {
        return Integer.parseInt(mSettings.getString(SETTING_DND_TIME, "0"));
    }

    /**
     * DND is active either by the manual switch within its time window, or when night mode is both
     * enabled and currently running.
     */
    public boolean isAnyDndEnabled() {
        return isDndEnabled() || (isNightModeDuring() && isNightModeEnabled());
    }

    /**
     * Reads the start time that onSharedPreferenceChanged stamps whenever SETTING_DND or
     * SETTING_DND_TIME changes. With SETTING_DND_TIME "15", DND reads as on until start + 15 ×
     * Settings.MIN_TO_MS has passed, then as off, even though SETTING_DND stays true. A negative
     * time is never timed out.
     */
    public boolean isDndEnabled() {
        boolean result = true;
        try {
            long systemTimeStart = mSettings.getLong(SETTING_DND_SYSTEM_TIME_START, 0L);
            long dndTime = Long.parseLong(mSettings.getString(SETTING_DND_TIME, ""));
            boolean timedOut = ((Settings.MIN_TO_MS * dndTime) + systemTimeStart < System.currentTimeMillis()) && !isDndModePermanent();
            boolean enabled = mSettings.getBoolean(SETTING_DND, false);
            result = enabled && !timedOut;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure reports DND as off. An empty or non-numeric SETTING_DND_TIME makes
            // parseLong throw, for example.
            result = false;
        }
        return result;
    }

    /**
     * The value "0" disables deactivation. Any other integer enables it and also serves as the
     * timeout from the getter below. The default when unset is "2".
     */
    public boolean isSettingVideoDeactivationEnabled() {
        return Integer.parseInt(mSettings.getString(SETTING_VIDEO_DEACTIVATION_TIMEOUT, "2")) != 0;
    }

    public int getSettingVideoDeactivationTimeout() {
        return Integer.parseInt(mSettings.getString(SETTING_VIDEO_DEACTIVATION_TIMEOUT, "2"));
    }

    public String getWatchListIp() {
        return mSettings.getString(DEVICES_WATCH_LIST, null);
    }

    public void setWatchListIp(String watchListIp) {
        mSettings.edit().putString(DEVICES_WATCH_LIST, watchListIp).apply();
    }

    /**
     * The firewall value is stored as a string and parsed here. A non-numeric stored value throws
     * NumberFormatException. A missing transport falls back to "udp" and a missing port to 5060.
     */
    public SipProxySettings getSipProxySettings() {
        String displayName = mSettings.getString(SETTING_PROXY_DISPLAY_NAME, "");
        String username = mSettings.getString(SETTING_PROXY_USERNAME, "");
        String password = mSettings.getString(SETTING_PROXY_PASSWORD, "");
        String sipProxy = mSettings.getString(SETTING_SIP_PROXY, "");
        int port = mSettings.getInt(SETTING_PROXY_PORT, 5060);
        String transport = mSettings.getString(SETTING_PROXY_TRANSPORT, "udp");
        String firewall = mSettings.getString(SETTING_PROXY_FIREWALL, "0");
        return new SipProxySettings(displayName, username, password, sipProxy, port, transport, Integer.parseInt(firewall));
    }

    /**
     * Each field is written with its own apply. None of these keys has a branch in
     * onSharedPreferenceChanged, so saving the set triggers no side effects there.
     */
    public void setSipProxySettings(SipProxySettings proxySettingsObj) {
        mSettings.edit().putString(SETTING_SIP_PROXY, proxySettingsObj.getSipProxy()).apply();
        mSettings.edit().putInt(SETTING_PROXY_PORT, proxySettingsObj.getPort()).apply();
        mSettings.edit().putString(SETTING_PROXY_USERNAME, proxySettingsObj.getUsername()).apply();
        mSettings.edit().putString(SETTING_PROXY_PASSWORD, proxySettingsObj.getPassword()).apply();
        mSettings.edit().putString(SETTING_PROXY_DISPLAY_NAME, proxySettingsObj.getDisplayName()).apply();
        mSettings.edit().putString(SETTING_PROXY_TRANSPORT, proxySettingsObj.getTransport()).apply();
        mSettings.edit().putString(SETTING_PROXY_FIREWALL, String.valueOf(proxySettingsObj.getFirewall())).apply();
    }

    /**
     * Mirrors getSipProxySettings but reads the SETTING_PREVIOUS_* keys. It builds the object from
     * the same seven kinds of values.
     */
    public SipProxySettings getPreviousSipProxySettings() {
        String sipProxy = mSettings.getString(SETTING_PREVIOUS_SIP_PROXY, "");
        int port = mSettings.getInt(SETTING_PREVIOUS_PROXY_PORT, 5060);
        String username = mSettings.getString(SETTING_PREVIOUS_PROXY_USERNAME, "");
        String password = mSettings.getString(SETTING_PREVIOUS_PROXY_PASSWORD, "");
        String adress = mSettings.getString(SETTING_PREVIOUS_PROXY_ADRESS, "");
        String authorizationName = mSettings.getString(SETTING_PREVIOUS_AUTHORIZATION_NAME, "");
        String displayName = mSettings.getString(SETTING_PREVIOUS_PROXY_DISPLAY_NAME, "");
        String transport = mSettings.getString(SETTING_PREVIOUS_PROXY_TRANSPORT, "udp");
        String firewall = mSettings.getString(SETTING_PREVIOUS_PROXY_FIREWALL, "0");
        return new SipProxySettings(displayName, username, password, sipProxy, port, transport, Integer.parseInt(firewall));
    }

    public void setPreviousSipProxySettings(SipProxySettings proxySettingsObj) {
        mSettings.edit().putString(SETTING_PREVIOUS_SIP_PROXY, proxySettingsObj.getSipProxy()).apply();
        mSettings.edit().putInt(SETTING_PREVIOUS_PROXY_PORT, proxySettingsObj.getPort()).apply();
        mSettings.edit().putString(SETTING_PREVIOUS_PROXY_USERNAME, proxySettingsObj.getUsername()).apply();
        mSettings.edit().putString(SETTING_PREVIOUS_PROXY_PASSWORD, proxySettingsObj.getPassword()).apply();
        mSettings.edit().putString(SETTING_PREVIOUS_PROXY_DISPLAY_NAME, proxySettingsObj.getDisplayName()).apply();
        mSettings.edit().putString(SETTING_PREVIOUS_PROXY_TRANSPORT, proxySettingsObj.getTransport()).apply();
        mSettings.edit().putString(SETTING_PREVIOUS_PROXY_FIREWALL, String.valueOf(proxySettingsObj.getFirewall())).apply();
    }

    public boolean isMy2nProxyEnabled() {
        return mSettings.getBoolean(SETTING_2N_PROXY_ENABLED, false);
    }

    /**
     * Posts SipProxyChange directly, because onSharedPreferenceChanged has no branch for this key.
     */
    public void setMy2nProxyEnabled(boolean enabled) {
        mSettings.edit().putBoolean(SETTING_2N_PROXY_ENABLED, enabled).apply();
        App.get().getBusProvider().post(new SipProxyChange(enabled));
    }

    public String getProxyTransport() {
        return mSettings.getString(SETTING_PROXY_TRANSPORT, "udp");
    }

    public boolean isCallRecorderEnabled() {
        return mSettings.getBoolean(CALL_RECORDER_ENABLE, false);
    }

    public void setCallRecorderEnabled(boolean enable) {
        mSettings.edit().putBoolean(CALL_RECORDER_ENABLE, enable).apply();
    }

    /**
     * The tone id is kept as a string and converted both ways. The setter writes Integer.toString
     * and the getter parses it back.
     */
    public int getCallRecorderSelectedTone() {
        return Integer.parseInt(mSettings.getString(CALL_RECORDER_SELECTED_TONE, "0"));
    }

    public void setCallRecorderSelectedTone(int id) {
        mSettings.edit().putString(CALL_RECORDER_SELECTED_TONE, Integer.toString(id)).apply();
    }

    public int getCallRecorderInitTimeout() {
        return Integer.parseInt(mSettings.getString(CALL_RECORDER_INIT_TIMEOUT, "10000"));
    }

    public void setCallRecorderInitTimeout(int timeout) {
        mSettings.edit().putString(CALL_RECORDER_INIT_TIMEOUT, Integer.toString(timeout)).apply();
    }

    public String getCallRecorderImportedFilePath() {
        return mSettings.getString(CALL_RECORDER_IMPORTED_FILE_PATH_TONE, null);
    }

    public void setCallRecorderImportedFilePath(String path) {
        mSettings.edit().putString(CALL_RECORDER_IMPORTED_FILE_PATH_TONE, path).apply();
    }

    /**
     * True only when the key exists and holds a non-empty string. Storing an empty password
     * therefore counts as no password.
     */
    public boolean isSettingPassword() {
        return (mSettings.contains(SETTING_PASSWORD) && !mSettings.getString(
                SettingsPrefs.SETTING_PASSWORD, "").equals(""));
    }

    public void setSettingPassword(String password) {
        mSettings.edit().putString(SettingsPrefs.SETTING_PASSWORD,
                password).apply();
    }

    public int getSettingVolume() {
        return mSettings.getInt(SettingsPrefs.SETTING_VOLUME, 100);
    }

    public void setSettingVolume(int volume) {
        mSettings.edit().putInt(SettingsPrefs.SETTING_VOLUME, volume).apply();
    }

    public int getSettingMicVolume() {
        return mSettings.getInt(SettingsPrefs.SETTING_MIC_VOLUME, 100);
    }

    public void setAutoSnapshotEnabled(boolean state) {
        mSettings
                .edit()
                .putBoolean(SettingsPrefs.SETTING_AUTO_SNAPSHOT, state)
                .apply();
    }

    public boolean isAutoSnapshotEnabled() {
        return mSettings.getBoolean(SettingsPrefs.SETTING_AUTO_SNAPSHOT, true);
    }

    /**
     * When the key is unset, the fallback is the current time. An unset timestamp reads as "now"
     * and changes between calls. The same holds for the three timestamp getters below.
     */
    public Long getDndStartTimestamp() {
        return mSettings.getLong(SettingsPrefs.DND_START_TIMESTAMP, System.currentTimeMillis());
    }

    public void setDndStartTimestamp(Long dndStartTimestamp) {
        mSettings.edit().putLong(SettingsPrefs.DND_START_TIMESTAMP, dndStartTimestamp).apply();
    }

    public Long getDndEndTimestamp() {
        return mSettings.getLong(SettingsPrefs.DND_END_TIMESTAMP, System.currentTimeMillis());
    }

    public void setDndEndTimestamp(Long dndEndTimestamp) {
        mSettings.edit().putLong(SettingsPrefs.DND_END_TIMESTAMP, dndEndTimestamp).apply();
    }

    public Long getDndNightStartTimestamp() {
        return mSettings.getLong(SettingsPrefs.DND_NIGHT_START_TIMESTAMP, System.currentTimeMillis());
    }

    public void setDndNightStartTimestamp(Long dndNightStartTimestamp) {
        mSettings.edit().putLong(SettingsPrefs.DND_NIGHT_START_TIMESTAMP, dndNightStartTimestamp).apply();
    }

    public Long getDndNightEndTimestamp() {
        return mSettings.getLong(SettingsPrefs.DND_NIGHT_END_TIMESTAMP, System.currentTimeMillis());
    }

    public void setDndNightEndTimestamp(Long dndNightEndTimestamp) {
        mSettings.edit().putLong(SettingsPrefs.DND_NIGHT_END_TIMESTAMP, dndNightEndTimestamp).apply();
    }

    public boolean isDeveloperModeEnabled() {
        return mSettings.getBoolean(SettingsPrefs.DEVELOPER_MODE_ENABLED, false);
    }

    /**
     * Returns the same instance as getSettings.
     */
    public SharedPreferences getPreferences() {
        return mSettings;
    }

    // helpers

    public void setSetting(String key, String value) {
        // A null value is ignored and leaves the key unchanged, so this overload cannot clear a
        // setting. The other overloads write unconditionally.
        if (null != value) {
            Log.dc("Set " + key + ": " + value);
            mSettings.edit().putString(key, value).apply();
        }
    }

    public void setSetting(String key, boolean value) {
        Log.dc("Set " + key + ": " + value);
        mSettings.edit().putBoolean(key, value).apply();
    }

    public void setSetting(String key, int value) {
        Log.dc("Set " + key + ": " + value);
        mSettings.edit().putInt(key, value).apply();
    }

    public void setSetting(String key, Set<String> value) {
        Log.dc("Set " + key + ": " + value);
        mSettings.edit().putStringSet(key, value).apply();
    }

    public SharedPreferences getSettings() {
        return mSettings;
    }

    /**
     * Runs after any key in these preferences changes, including writes made through
     * getPreferences or getSettings by other classes. Only the keys handled below cause side
     * effects. All others are just logged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("onSharedPreferenceChanged: " + key);
        if (key.equals(SettingsPrefs.SETTING_VOLUME)) {
            Log.i("SettingsPrefs set vol: " + getSettingVolume());
            App.get().getCallManager().setVolume(getSettingVolume());
        } else if (key.equals(SettingsPrefs.SETTING_MIC_VOLUME)) {
            Log.i("SettingsPrefs set mic vol: " + getSettingMicVolume());
            App.get().getCallManager().setMicVolume(getSettingMicVolume());
        } else if (key.equals(SettingsPrefs.SETTING_DND)
                || key.equals(SettingsPrefs.SETTING_DND_TIME)) {
            // Any change to the switch or the duration restarts the timeout window from now.
            // Writing this start-time key calls back into this method, but no branch handles that
            // key.
            long value = System.currentTimeMillis();
            mSettings.edit().putLong(SettingsPrefs.SETTING_DND_SYSTEM_TIME_START, value).apply();
            // A positive duration schedules an alarm after that many Settings.MIN_TO_MS units.
            // Zero or a negative (permanent) value takes the else branch instead.
            long dndTime = Long.parseLong(mSettings.getString(SettingsPrefs.SETTING_DND_TIME, "0"));
            if (dndTime > 0) {
                AlarmReceiver.buildAlarm(mContext, Settings.MIN_TO_MS * dndTime);
            } else {
                // Schedules the alarm with a fixed, very long delay rather than the DND duration.
                AlarmReceiver.buildAlarm(mContext, 8640000000000L);
            }
            App.get().getBusProvider().post(new DND());
        } else if (key.equals(SettingsPrefs.SETTING_DND_NIGHT_MODE)
                || key.equals(SettingsPrefs.SETTING_NIGHT_START_TIME)
                || key.equals(SettingsPrefs.SETTING_NIGHT_END_TIME)
                || key.equals(SettingsPrefs.SETTING_NIGHT_DAYS)) {
            // The alarm is rebuilt from the stored start, end and day set only while night mode is
            // enabled. The DND event below is posted either way, so subscribers re-check
            // isAnyDndEnabled.
            if (isNightModeEnabled()) {
                AlarmReceiver.buildAlarm(mContext, getNightModeStartTime(),
                        getNightModeEndTime(), getNightModeDays());
            }
            App.get().getBusProvider().post(new DND());
        } else if (key.equals(SettingsPrefs.SETTING_NIGHT_MODE)) {
            App.get().getBusProvider().post(new DND());
        } else if (key.equals(SettingsPrefs.SETTING_MISSING_CALL_COUNT)) {
            App.get().getBusProvider().post(new CallLogChange(mSettings.getInt(SettingsPrefs.SETTING_MISSING_CALL_COUNT, 0)));
        } else if (key.equals(SettingsPrefs.SETTING_VIDEO_DEACTIVATION_TIMEOUT)
                || key.equals(SettingsPrefs.SETTING_VIDEO_MULTICAST_ENABLED)) {
            // Posts all three video values together, whichever of the two keys changed. For
            // example, a timeout of "0" with multicast "1" posts (false, 0, true).
            App.get().getBusProvider().post(new VideoSettingsChange(isSettingVideoDeactivationEnabled(), getSettingVideoDeactivationTimeout(), isMulticastEnabled()));
        } else if (key.equals(SettingsPrefs.SETTING_HIP_ACCESS_KEY)) {   // access key changed: drop stored devices
            // ActiveAndroid deletes every row of both device tables. Devices known under the old
            // access key are gone, and the backup device is cleared before ChangeDevice tells
            // subscribers to refresh.
            new Delete().from(HeliosDevice.class).execute();
            new Delete().from(IcuDevice.class).execute();
            CallVideoFragment.sBackupDevice = null;
            App.get().getBusProvider().post(new ChangeDevice());
        } else if (key.equals(SettingsPrefs.SETTING_EARLYMEDIA)) {
            // Early media and the SIP proxy switch both take effect only through a fresh
            // registration, so both branches trigger reloadRegistration.
            App.get().getCallManager().getSipProxy().reloadRegistration();
        } else if (key.equals(SettingsPrefs.SETTING_ICU_REG_NAME)) {
            App.get().getCallManager().reloadContact();
            // If the new name differs from the previous one, an unregister for the previous name
            // is queued before the register packet below. This branch never updates the previous
            // name, so that stays with whoever calls setSettingIcuPreviousRegName.
            if (!App.get().getSettings().getSettingIcuRegName().equals(App.get().getSettings().getSettingIcuPreviousRegName())) {
                App.get().getIcuPacketQueueManager().addIcuUnregisterPacket(App.get().getSettings().getSettingIcuPreviousRegName(), 0);
            }
            App.get().getIcuPacketQueueManager().addIcuRegisterWatchListPacket();
        } else if (key.equals(SettingsPrefs.SETTING_SIP_PROXY_ENABLE)) {
            App.get().getCallManager().getSipProxy().reloadRegistration();
        } else if (key.equals(DEVELOPER_MODE_ENABLED)) {
            // Posts the current developer-mode flag so subscribers can show or hide developer
            // options without reading the preference themselves.
            App.get().getBusProvider().post(new DeveloperModeChange(App.get().getSettings().isDeveloperModeEnabled()));
        }
    }

}
