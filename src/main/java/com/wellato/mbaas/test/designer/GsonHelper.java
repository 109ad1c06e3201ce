/*
 * Converts objects to and from JSON through one shared Gson instance whose field naming is set by
 * the nested CustomStrategy, so the payload classes in this package are written and read with the
 * key names the strategy chooses. getGson builds that instance on its first call, and toJson,
 * toJsonObject and both fromJson overloads all go through it. serializedNullsToJson is the one
 * method that skips the strategy. mergeJSONObjects works on org.json objects alone and does not
 * touch Gson.
 */
package com.wellato.mbaas.test.designer;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

public class GsonHelper {
    /**
     * Created on the first call to getGson and reused after that, so every conversion except
     * serializedNullsToJson renames fields the same way.
     */
    private static Gson gson;

    private static final String username = "userName";
    private static final String passWord = "passWord";
    private static final String userName = "UserName";
    private static final String password = "Password";
    /**
     * Any field whose name is in this list is written in lower case with underscores, so
     * httpAuthMode becomes http_auth_mode and isCloud becomes is_cloud. Reading JSON back expects
     * the same underscored keys.
     */
    private static ArrayList<String> translateFields = new ArrayList<String>();

    static {
        translateFields.add("httpAuthMode");
        translateFields.add("useProxy");
        translateFields.add("clientId");
        translateFields.add("clientSecret");
        translateFields.add("integrationServiceIds");
        translateFields.add("orchestrationServiceIds");
        translateFields.add("firstName");
        translateFields.add("lastName");
        translateFields.add("userGuid");
        translateFields.add("userId");
        translateFields.add("allowLoopCountFromClient");
        translateFields.add("maxLoopCountFromClient");
        translateFields.add("accountGuid");
        translateFields.add("envGuid");
        translateFields.add("accountsBaseUrl");
        translateFields.add("workspaceUrl");
        translateFields.add("isCloud");
        translateFields.add("envName");
    }

    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    public static JSONObject toJsonObject(Object object) {
        return new JSONObject(getGson().toJson(object));
    }

    /**
     * Turns the object back into text and parses it as the given class, so the same naming rules
     * apply as for a plain JSON string.
     */
    public static Object fromJson(JSONObject object, Class<?> className) throws ClassNotFoundException {
        return fromJson(object.toString(), className);
    }

    public static <T> T fromJson(String jsonString, Class<T> className) throws ClassNotFoundException {
        return getGson().fromJson(jsonString, className);
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().setFieldNamingStrategy(new CustomStrategy()).create();
        }
        return gson;
    }

    /**
     * Uses a new builder without CustomStrategy, so keys keep the Java field names. Fields holding
     * null are written as JSON null instead of being left out, which is what getGson does.
     */
    public static String serializedNullsToJson(Object object) {
        return new GsonBuilder().serializeNulls().create().toJson(object);
    }

    /**
     * Returns a new object that holds every key of json1, after which each key of json2 is written
     * over it, so json2 wins on a shared key. For example, {a:1,b:2} merged with {b:3} gives
     * {a:1,b:3}, and two empty inputs give an empty object.
     */
    public static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) throws Exception {
        JSONObject mergedJSON = new JSONObject();
        String[] names1 = JSONObject.getNames(json1);
        if (names1 != null) {
            mergedJSON = new JSONObject(json1, names1);
        }
        // getNames returns null for an object with no keys, so an empty json2 (or json1 above)
        // adds nothing.
        String[] names2 = JSONObject.getNames(json2);
        if (names2 != null) {
            for (String value : names2) {
                mergedJSON.put(value, json2.get(value));
            }
        }
        return mergedJSON;
    }

    /**
     * The checks run in order: names in translateFields come first, then the fixed renames below,
     * and any other field keeps its Java name. Gson applies the mapping in both directions, so a
     * JSON key UserName fills a field called userName.
     */
    static class CustomStrategy implements FieldNamingStrategy {
        public String translateName(Field field) {
            if (translateFields.contains(field.getName()))
                return FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(field);
            else if (field.getName().equals(username))
                return userName;
            else if (field.getName().equals(passWord))
                return password;
            else if (field.getName().equals("scheme"))
                return "Scheme";
            else if (field.getName().equals("gatewayAddress"))
                return "Gatewayaddress";
            else if (field.getName().equals("port"))
                return "Port";
            else if (field.getName().equals("callerId"))
                return "CallerId";
            else if (field.getName().equals("callerGroup"))
                return "CallerGroup";
            else if (field.getName().equals("headerPrefix"))
                return "HeaderPrefix";
            else if (field.getName().equals("authServiceUrl"))
                return "authService_url";
            return field.getName();
        }
    }
}
