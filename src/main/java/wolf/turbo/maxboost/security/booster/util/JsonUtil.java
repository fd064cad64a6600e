/*
 * Reads a typed value from a JSONObject by key and returns the caller's default when the key is
 * missing, the value has another type, or anything else is thrown. Each of the three getters
 * follows the same try-and-fall-back pattern.
 */
package wolf.turbo.maxboost.security.booster.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static int getInt(JSONObject jsonObject, String name, int defaultVal){
        try{
            // The parameter is overwritten only if getInt succeeds, so a thrown error leaves the
            // caller's default as the result.
            defaultVal = jsonObject.getInt(name);
        }catch (Exception e){

        }catch (Throwable throwable){

        }
        return defaultVal;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String name, JSONObject defaultVal){
        try{
            defaultVal = jsonObject.getJSONObject(name);
        }catch (Exception e){

        }catch (Throwable throwable){

        }
        return defaultVal;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String name, JSONArray defaultVal){
        try{
            defaultVal = jsonObject.getJSONArray(name);
        }catch (Exception e){

        }catch (Throwable throwable){

        }
        return defaultVal;
    }
}
