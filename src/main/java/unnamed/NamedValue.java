/*
 * Pairs an integer value with a display label set by the constructor.
 */
package unnamed;

public final class NamedValue {
	public int value = 0;
	public String label = null;
	
	public NamedValue(int val, String name) {
		value = val;
		label = name;
	}
}
