package com.branovex.android.network;

import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for declaring the User Agent to be used by the Player SDK. The default User Agent when this class is not used,
 * has the following form:
 * <p>
 * "branoVexAndroidSDK/4.4.8 (Model/Moto_G Api/19 ExoPlayerLib/2.11.7)"
 * <p>
 * where:
 * "branoVexAndroidSDK/4.4.8" -> the version of the branoVex Android SDK
 * "Model/Moto_G" -> the Device Model,
 * "Api/19" -> the Android API Level
 * "ExoPlayerLib/2.11.7" -> the version of the ExoPlayer library used internally
 *
 * Various fields of this string can be enabled/disabled and additional fields can also be added utilizing
 * the methods provided in this class.
 *
 **/
public class UserAgent {
    private static final String SEPARATOR = " ";
    private static final String EQUAL = "/";

    private static final String API_LEVEL = "Api";

    private static final String MODEL = "Model";

    private static final String DEVICE_ID = "Device";

    private static final String UNAVAILABLE = "UNAVAILABLE";
    private static final String EXO_VERSION = "ExoPlayerLib";

    /**
     * If true, strips out all non-ASCII (0x20 - 0x7E) characters.
     */
    public static boolean STRIP_NON_ASCII_CHARACTERS = true;

    /**
     * Adds the Android Device model to the User Agent
     */
    public static final int FLAG_ENABLE_MODEL = 0x01;

    /**
     * Adds the Android API level to the User Agent
     */
    public static final int FLAG_ENABLE_API_LEVEL = 0x02;

    /**
     * Adds the version of the ExoPlayer library to the User Agent
     */
    public static final int FLAG_ENABLE_EXO_VERSION = 0x04;

    /**
     * Adds the Android Device ID to the User Agent
     * NOTE: If used the caller should ensure that he can use the device ID for the intended  activities
     */
    public static final int FLAG_ENABLE_DEVICE_ID = 0x08;

    private static int enabledFields =
            FLAG_ENABLE_MODEL | FLAG_ENABLE_API_LEVEL| FLAG_ENABLE_EXO_VERSION;

    /**
     * The prefix to the User Agent string (when not explicitly set). If this is set the SDK version part is overwritten
     */
    @Nullable
    private static String prefix = null;

    /**
     * When not null, then all user agents are set to this value
     */
    @Nullable
    private static String overrideValue = null;

    private static final String TAG = "UserAgent";

    private static final Map<String, String> EXTRA_VALUES = new HashMap<>();

    /**
     * Adds/removes an extra key value pair to be added to the SDK User-Agent. Providing a null value will remove the key
     * if it exists.
     */
    public static void register(@NonNull String key, @NonNull String value){
        if(key == null){
            throw new NullPointerException("NULL key can not be registered");
        }
        if(value != null) {
            EXTRA_VALUES.put(key, value);
        }else if(EXTRA_VALUES.containsKey(key)){
            EXTRA_VALUES.remove(key);
        }
    }

    /**
     * Sets the whole User Agent status. Use one or more of the FLAG_* constants of this class.
     */
    public static void setFields(int fields) {
        if((fields & FLAG_ENABLE_DEVICE_ID) != 0){
            Log.i(TAG, "DEVICE_ID is enabled to be reported as part of the SDK User-Agent");
        }
        enabledFields = fields;
    }

    /**
     * Enables the given fields of the User Agent
     */
    public static void enableFields(int fields) {
        setFields(enabledFields | fields);
    }

    /**
     * Disables the given fields of the User Agent
     */
    public static void disableFields(int fields) {
        setFields(enabledFields & (~fields));
    }


    /**
     * @return Returns the enabled fields of the current User Agent
     */
    public static int getEnabledFields() {
        return enabledFields;
    }

    @Override
    public String toString() {
        if (overrideValue != null) {
            return overrideValue;
        }
        return generateUserAgent();
    }

    /**
     * Sets the prefix for the User Agent string. If this is set the SDK version part is overwritten.
     * To completely override the User Agent use {@link #setOverrideValue(String)}
     */
    public static void setPrefix(@Nullable String prefix) {
        UserAgent.prefix = prefix;
    }

    /**
     * Sets the override for the User Agent String
     */
    public static  void setOverrideValue(@Nullable String value) {
        overrideValue = value;
    }

    @NonNull
    private String generateUserAgent() {
        final StringBuilder keyBuilder = new StringBuilder();
        if ((enabledFields & FLAG_ENABLE_MODEL) != 0) {
            keyBuilder.append(model());
        }
        if ((enabledFields & FLAG_ENABLE_API_LEVEL) != 0) {
            keyBuilder.append(apiVersion());
        }
        if ((enabledFields & FLAG_ENABLE_EXO_VERSION) != 0) {
            keyBuilder.append(exoVersion());
        }
        if ((enabledFields & FLAG_ENABLE_DEVICE_ID) != 0) {
            keyBuilder.append(deviceId());
        }
        for (Map.Entry<String, String> entry : EXTRA_VALUES.entrySet()) {
            keyBuilder.append(encode(entry.getKey(), entry.getValue()));
        }
        final String p =  prefix != null ? prefix : versionName();
        String ua = p + "(" + keyBuilder.toString().trim() + ")";
        if(STRIP_NON_ASCII_CHARACTERS){
            ua = ua.replaceAll("[^\\x20-\\x7E]", "");
        }
        return ua;
    }

    private String encode(String key, String value) {
        return key.replaceAll(SEPARATOR, "_") + EQUAL + value.replaceAll(SEPARATOR, "_") + SEPARATOR;
    }

    private String versionName() {
        return encode(BRANOVEX_SDK, "4.4.8");
    }

    private static final String BRANOVEX_SDK = "branoVexAndroidSDK";

    private String exoVersion() {
        return encode(EXO_VERSION, "2.11.7");
    }

    private String deviceId() {
        try {
            String android_id = Settings.Secure.getString(PlayerSDK.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return encode(DEVICE_ID, android_id);
        } catch (Throwable e) {
            return encode(DEVICE_ID, UNAVAILABLE);
        }
    }

    private String model() {
        return encode(MODEL, android.os.Build.MODEL);
    }

    private String apiVersion() {
        return encode(API_LEVEL, Integer.toString(android.os.Build.VERSION.SDK_INT));
    }

    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserAgentFlags {}
}
