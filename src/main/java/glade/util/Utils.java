/*
 * Small shared helpers: a set-valued map, a one-character string replace, and a writer that
 * rewrites a file with timed inputs through IOUtils.
 */
package glade.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Utils {
	/**
	 * A map from a key to a set of values; get gives an empty set for an absent key, never null.
	 */
	public static class MultivalueMap<K, V> {
		private final Map<K, Set<V>> map = new HashMap<K, Set<V>>();

		public void add(K key, V value) {
			// The set is created on the first add for a key, and duplicate values collapse because
			// values are kept in a set.
			map.computeIfAbsent(key, k -> new HashSet<V>()).add(value);
		}

		public Set<V> get(K key) {
			Set<V> values = map.get(key);
			// A present key returns its live set, but for an absent key the returned set is a new
			// one not stored in the map, so adding to it changes nothing.
			return values == null ? new HashSet<V>() : values;
		}

		public Set<K> keySet() {
			return map.keySet();
		}

		public boolean containsKey(K key) {
			return map.containsKey(key);
		}

		public void clear() {
			map.clear();
		}
	}

	/**
	 * s with c at index i.
	 */
	public static String replace(String s, char c, int i) {
		// i must lie in 0..length-1 or substring throws; for example, replace("abc", 'x', 1) gives
		// "axc".
		return s.substring(0, i) + c + s.substring(i + 1);
	}

	/**
	 * One line an entry: the time, a tab, the input. The file is written anew.
	 */
	public static void saveInputWithTime(File file, Map<String, Double> inputWithTime) {
		// The file is deleted first because appendLineToFile only appends; line order follows the
		// map's iteration order.
		file.delete();
		for (Map.Entry<String, Double> entry : inputWithTime.entrySet()) {
			IOUtils.appendLineToFile(file, entry.getValue() + "\t" + entry.getKey());
		}
	}
}
