/*
 * Reads configuration values that can be overridden at runtime. Each getter looks up the resource
 * id, as a decimal string key, in the lp_runtime_config preferences and falls back to the packaged
 * resource value when no override is stored. clearRuntimeConfig removes every override at once.
 * Separately, buildKeyNameMap reads a raw JSON resource that lists allowed key names. It then maps
 * the resource ids held in a class's public int fields to those names. The getters reach
 * preferences and resources through SdkCore's application context, so it must be set before use.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;

import app.sdk.infra.SdkCore;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;

import com.evdedex.infra.utils.DimensionConverter;
import com.evdedex.infra.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.resources.ResourceIds;

public class RuntimeConfig {
    private static final String TAG = "Configuration";
    /**
     * Overrides are stored under String.valueOf(resId); for example, resource id 2131034112 uses
     * the key "2131034112".
     */
    private static final String PREFS_RUNTIME_CONFIGURATION = "lp_runtime_config";
    private static final String CONFIG_KEYS_JSON_KEY = "runtimeConfigurationKeys";

    public static void clearRuntimeConfig() {
        Context appContext = SdkCore.instance.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_RUNTIME_CONFIGURATION, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but it updates the in-memory preferences at once,
        // so getters called right afterwards already see no overrides.
        sp.edit().clear().apply();
    }

    public static boolean getBooleanValue(int resId) {
        Context appContext = SdkCore.instance.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_RUNTIME_CONFIGURATION, Context.MODE_PRIVATE);
        // The packaged value is evaluated before the lookup, so an unknown resId throws
        // Resources.NotFoundException even when an override is stored.
        return sp.getBoolean(String.valueOf(resId), appContext.getResources().getBoolean(resId));
    }

    /**
     * Collects the names in the runtimeConfigurationKeys array. On a JSON parse error it logs the
     * error and returns the names added before the failure, possibly none.
     */
    private static Set<String> loadConfigurationKeys() {
        Set<String> keySet = new HashSet<>();
        String jsonString = readConfigurationJson();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonConfigKeyArray = jsonObject.getJSONArray(CONFIG_KEYS_JSON_KEY);
            for (int i = 0; i < jsonConfigKeyArray.length(); i++) {
                keySet.add(jsonConfigKeyArray.getString(i));
            }
        } catch (JSONException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000032, "JSONException while parsing configurationKeys JSON.", e);
        }
        return keySet;
    }

    /**
     * Defaults to dp, so callers get the packaged dimension converted from pixels to dp unless an
     * override is stored.
     */
    public static float getDimensionValue(int resId) {
        return getDimensionValueInUnit(resId, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static float getDimensionValueInUnit(int resId, int unitToConvert) {
        float dimension;
        Context appContext = SdkCore.instance.getApplicationContext();
        try {
         SharedPreferences sp = appContext.getSharedPreferences(PREFS_RUNTIME_CONFIGURATION, Context.MODE_PRIVATE);
         switch (unitToConvert) {
             // getDimension already returns device-scaled pixels, so PX needs no conversion, while
             // DIP and SP are converted back through DimensionConverter.
             case TypedValue.COMPLEX_UNIT_PX:
                 dimension = appContext.getResources().getDimension(resId);
                 break;
             case TypedValue.COMPLEX_UNIT_DIP:
                 dimension = DimensionConverter.INSTANCE.pxToDp(appContext.getResources().getDimension(resId), appContext);
                 break;
             case TypedValue.COMPLEX_UNIT_SP:
                 dimension = DimensionConverter.INSTANCE.pxToSp(appContext.getResources().getDimension(resId), appContext);
                 break;
             // Other units log a warning and fall back to 0, which is still replaced by any stored
             // override.
             default:
                 Logger.INSTANCE.warn(TAG, "not supported unit");
                 dimension = 0;
                 break;
         }
         // A stored override is returned without conversion to the requested unit. For example, an
         // override of 16 returns 16 for PX, DIP and SP alike.
         return sp.getFloat(String.valueOf(resId), dimension);
        } catch (Resources.NotFoundException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_0000002F,"getDimension: ", e);
            return -1;
        }
    }

    public static int getIntValue(int resId) {
        Context appContext = SdkCore.instance.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_RUNTIME_CONFIGURATION, Context.MODE_PRIVATE);
        return sp.getInt(String.valueOf(resId), appContext.getResources().getInteger(resId));
    }

    public static int getColor(int resId) {
        Context appContext = SdkCore.instance.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_RUNTIME_CONFIGURATION, Context.MODE_PRIVATE);
        // getColor with a null theme resolves the packaged color without theme attributes. An
        // override must be stored as an int, as with getIntValue.
        return sp.getInt(String.valueOf(resId), appContext.getResources().getColor(resId, null));
    }

    public static String getStringValue(int resId) {
        Context appContext = SdkCore.instance.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_RUNTIME_CONFIGURATION, Context.MODE_PRIVATE);
        return sp.getString(String.valueOf(resId), appContext.getResources().getString(resId));
    }

    /**
     * Reads the raw resource with a single read into a buffer sized by available() and decodes it
     * as UTF-8. On IOException it logs the error and returns null.
     */
    private static String readConfigurationJson() {
        String fileContent;
        try {
            InputStream inputStream = ResourceUtils.getResources().openRawResource(ResourceIds.CONFIGURATION_KEYS_JSON);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            fileContent = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            fileContent = null;
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000033, "IOException while loading configurationKeys from disk.", e);
        }
        return fileContent;
    }

    /**
     * Maps the value of each public field of the given class whose name is a configuration key to that field's name.
     * @param clz class whose public int fields are read
     */
    public static HashMap<Integer, String> buildKeyNameMap(Class<?> clz) {
        HashMap<Integer, String> keyNameMap = new HashMap<>();
        // A null class gives an empty map.
        if (clz == null) {
            return keyNameMap;
        }
        try {
            // getFields lists only public fields, inherited ones included. Each field is read
            // statically with getInt(null), so a non-static or non-int field throws and ends the
            // loop early.
            Field[] configurationObjFields = clz.getFields();
            Set<String> configurationKeys = loadConfigurationKeys();
            for (Field field : configurationObjFields) {
                if (field != null) {
                    int resId = field.getInt(null);
                    String fieldName = field.getName();
                    // Fields whose names are not in the JSON key list are skipped. If two listed
                    // fields hold the same id, the later one overwrites the earlier entry.
                    if (configurationKeys.contains(fieldName)) {
                        keyNameMap.put(resId, field.getName());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the entries collected up to that point are still
            // returned.
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000031, "Failed to generate key-value map.", e);
        }
        return keyNameMap;
    }
}
