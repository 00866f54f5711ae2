// Stand-in for the Google Analytics v3 MapBuilder: builds a plain map describing a timing hit.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createTiming(String category, Long intervalInMillis, String name, String label) {
		MapBuilder b = new MapBuilder();
		// Keys are plain words here, unlike the real MapBuilder, which uses Measurement Protocol
		// names such as &t.
		b.map.put("hitType", "timing");
		b.put("category", category);
		b.put("interval", intervalInMillis == null ? null : String.valueOf(intervalInMillis));
		b.put("name", name);
		b.put("label", label);
		return b;
	}

	private void put(String key, String value) {
		if (value != null) map.put(key, value);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(map);
	}
}
