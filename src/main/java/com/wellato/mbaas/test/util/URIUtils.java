/*
 * Builds a flat JSON object string from a map, writing every value as a quoted string.
 */
package com.wellato.mbaas.test.util;

import java.util.Map;

public class URIUtils {
	
	public static String getPostOrPutBody(Map<String, String> map)
	{
		// A null map and an empty map both yield {}.
		if(map == null)
			return "{}";
		else
		{
			StringBuffer jsonbody = new StringBuffer();
			jsonbody.append("{");
			
			for(String key : map.keySet())
			{
				jsonbody.append("\"").append(key).append("\"").append(":").append("\"").append(map.get(key)).append("\"").append(",");
			}
			
			// drop the trailing comma
			if(!map.isEmpty())
				jsonbody = new StringBuffer(jsonbody.toString().substring(0, jsonbody.length() - 1));
			
			jsonbody.append("}");
			return jsonbody.toString();
		}
	}

	
}
