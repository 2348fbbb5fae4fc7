package unnamed;

/**
 * Static string helpers; identity returns its argument as given, null included.
 */
public final class TextUtil {

	// Returns the given string unchanged
	public static String identity(String str) {
		return str;
	}
}
