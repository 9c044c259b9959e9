/*
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: it
 * holds no purchase until a test's own call to set() gives it some; nothing in the app calls set().
 */
package billing;

public final class Purchases {
	private static int[] bought = {};

	/** The index of the purchase of an item code, -1 when it was not bought. */
	public static int indexOf(int code) {
		for (int i = 0; i < bought.length; i++) {
			if (bought[i] == code) {
				return i;
			}
		}
		return -1;
	}

	/** For tests only: the item codes bought from now on. */
	public static void set(int... codes) {
		bought = codes;
	}
}
