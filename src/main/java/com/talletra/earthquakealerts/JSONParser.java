/*
 * Downloads a URL's body line by line and parses it as a single JSON object, printing the stack
 * trace and returning null on any failure.
 */
package com.talletra.earthquakealerts;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a JSON document with a GET.
 */
public class JSONParser {

	// Returns the body as a JSONObject, or null when the fetch or the parse fails.
	public JSONObject getJSONFromUrl(String url) {
		try {
			InputStream inp = new URL(url).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inp, "UTF-8"));
			StringBuilder str = new StringBuilder();
			String line;
			// readLine drops line breaks. JSON allows no raw newline inside a string, so the
			// joined text still parses the same.
			while ((line = reader.readLine()) != null) {
				str.append(line);
			}
			inp.close();
			return new JSONObject(str.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
