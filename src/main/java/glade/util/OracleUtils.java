/*
 * Declares the one-method acceptance oracle that synthesis queries with candidate strings.
 */
package glade.util;

public class OracleUtils {
	/**
	 * The subject parser: answers whether it accepts the query.
	 */
	public interface DiscriminativeOracle {
		boolean query(String query);
	}
}
