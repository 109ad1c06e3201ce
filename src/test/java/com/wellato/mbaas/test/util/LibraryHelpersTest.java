/*
 * Checks four static helpers on literal input, each test comparing one helper's answer with the
 * expected text. The helpers merge two JSON objects, turn a payload object into JSON with and
 * without nulls, turn a map into a POST or PUT body, and fill %s placeholders in order.
 */
package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellato.mbaas.test.designer.GsonHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The helpers the library's jobs build their requests with. */
public class LibraryHelpersTest {

    @Test
    public void mergeKeepsTheFirstObjectsKeysAndTheSecondWins() throws Exception {
        // Merging {a:1,b:1} with {b:2} must give a=1 and b=2: a key only in the first object
        // stays, and on a shared key the second object's value wins.
        JSONObject merged = GsonHelper.mergeJSONObjects(new JSONObject("{a:1,b:1}"), new JSONObject("{b:2}"));
        assertEquals("1 2", merged.get("a") + " " + merged.get("b"));
        // An empty object on either side leaves the other's single key as it was, so both merges
        // print {"a":1}.
        assertEquals("an empty object adds nothing", "{\"a\":1} {\"a\":1}", GsonHelper.mergeJSONObjects(new JSONObject("{a:1}"),
                new JSONObject()) + " " + GsonHelper.mergeJSONObjects(new JSONObject(), new JSONObject("{a:1}")));
    }

    /** The portal user of AccountsUtil: its keys in snake case, and nulls only where asked for. */
    @Test
    public void nullsAreLeftOutUnlessSerializedOnRequest() {
        JSONObject user = GsonHelper.toJsonObject(new UserPayload("Ann", "Lee", "ann@example.com", "Secret1", "Member"));
        assertEquals("Ann", user.getString("first_name"));
        assertFalse(user.has("user_guid"));
        // serializedNullsToJson keeps null fields, so the email passed as null comes back as a
        // JSON null rather than being left out.
        assertTrue(new JSONObject(GsonHelper.serializedNullsToJson(new UserPayload("Ann", "Lee", null, null, null)))
                .isNull("email"));
    }

    @Test
    public void aPostBodyIsTheMapAsAJsonObject() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("userid", "ann@example.com");
        map.put("password", "Secret1");
        JSONObject body = new JSONObject(URIUtils.getPostOrPutBody(map));
        assertEquals("ann@example.com Secret1", body.getString("userid") + " " + body.getString("password"));
        // A null map gives the empty object text rather than an exception.
        assertEquals("{}", URIUtils.getPostOrPutBody(null));
    }

    @Test
    public void eachPlaceholderTakesTheNextValue() {
        // Each %s takes the next array element in turn: 7 first, then 9.
        assertEquals("/apps/7/objectsvcs/9", PortalTestUtils.getString("/apps/%s/objectsvcs/%s", new String[] { "7", "9" }));
    }
}
