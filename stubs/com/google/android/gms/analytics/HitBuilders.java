// Stand-in for the Google Analytics HitBuilders: builds a plain map describing an event hit.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public EventBuilder() {
			// Keys are plain words here, unlike the real HitBuilders, which use names like &t and
			// &ec.
			map.put("hitType", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(map);
		}
	}
}
