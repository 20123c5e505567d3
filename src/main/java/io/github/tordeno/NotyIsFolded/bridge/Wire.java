/*
 * Defines the shared vocabulary between the hook and the settings side: bundle and JSON keys, a
 * channel-key encoding and the fold-rule format. A channel key is a JSON array of user, package
 * and channel id, and packageOf and channelIdOf parse it back by position. Fold rules map channel
 * keys to FOLD or UNFOLD. SYSTEM is dropped both when reading and when writing, so stored rules
 * hold only overrides, and effectiveFold resolves SYSTEM to the caller's default.
 */
package io.github.tordeno.NotyIsFolded.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Wire {
    public static final String SYSTEM_UI = "com.android.systemui";
    public static final String ERROR = "error";
    public static final String APPS = "apps";
    public static final String CHANNELS = "channels";
    public static final String MINIMUM = "minimum";
    public static final String ENTRIES = "entries";
    public static final String PACKAGE = "package";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String IMPORTANCE = "importance";
    public static final String KEY = "key";
    public static final String REGISTERED_CHANNELS = "registered_channels";
    public static final String OBSERVED_CHANNELS = "observed_channels";
    public static final String SYSTEM_APP = "system_app";
    public static final String FIRST_INSTALL = "first_install";
    public static final String LAST_UPDATE = "last_update";
    public static final String LAST_POSTS = "last_posts";
    public static final String SETTINGS = "fold_settings";
    public static final String RULES = "rules";
    public static final String METHOD_RESULT = "result";
    public static final String METHOD_HEARTBEAT = "heartbeat";
    public static final String METHOD_ICONS = "icons";
    public static final String OP = "op";
    public static final String REQUEST = "request";
    public static final String SESSION = "session";
    public static final String RESTART = "restart";
    public static final String ICON_REQUEST = "icon_request";
    public static final String ICON_SIZE = "icon_size";
    public static final String ICON = "icon";
    /**
     * Upper bound on package names taken from one icon request; handleIconRequest ignores any
     * entries past this count.
     */
    public static final int ICON_BATCH_SIZE = 12;

    private Wire() {}

    /**
     * A JSON array keeps each part intact even if it contains commas or brackets, so the parts
     * parse back exactly; for example channelKey(0, "a.b", "chat") gives [0,"a.b","chat"].
     */
    public static String channelKey(int userId, String packageName, String id) {
        return new JSONArray().put(userId).put(packageName).put(id).toString();
    }

    public static String packageOf(String key) {
        return keySegment(key, 1);
    }

    public static String channelIdOf(String key) {
        return keySegment(key, 2);
    }

    /**
     * Index 1 is the package and index 2 is the channel id. A key that is not a JSON array, or is
     * too short, surfaces as IllegalArgumentException carrying the key text.
     */
    private static String keySegment(String key, int index) {
        try {
            return new JSONArray(key).getString(index);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(key, exception);
        }
    }

    /**
     * SYSTEM means no override: the default fold setting decides.
     */
    public enum Rule {
        SYSTEM,
        FOLD,
        UNFOLD
    }

    /**
     * A null input yields an empty map. An unknown rule name makes valueOf throw
     * IllegalArgumentException, and that is rewrapped together with malformed JSON as "Invalid
     * fold rules", so callers handle one exception type. SYSTEM values are skipped.
     */
    public static Map<String, Rule> readRules(String json) {
        Map<String, Rule> result = new HashMap<>();
        if (json == null) {
            return result;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Rule rule = Rule.valueOf(object.getString(key));
                if (rule != Rule.SYSTEM) {
                    result.put(key, rule);
                }
            }
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid fold rules", exception);
        }
        return result;
    }

    /**
     * Only FOLD and UNFOLD entries are written, so an empty map, or one holding only SYSTEM
     * values, produces "{}". A JSONException from put is rewrapped as IllegalArgumentException.
     */
    public static String writeRules(Map<String, Rule> rules) {
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, Rule> entry : rules.entrySet()) {
                if (entry.getValue() != Rule.SYSTEM) {
                    object.put(entry.getKey(), entry.getValue().name());
                }
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Invalid fold rule", exception);
        }
        return object.toString();
    }

    /**
     * For example, effectiveFold(true, UNFOLD) is false and effectiveFold(false, SYSTEM) is false;
     * only SYSTEM looks at defaultFold.
     */
    public static boolean effectiveFold(boolean defaultFold, Rule rule) {
        return switch (rule) {
            case SYSTEM -> defaultFold;
            case FOLD -> true;
            case UNFOLD -> false;
        };
    }
}
