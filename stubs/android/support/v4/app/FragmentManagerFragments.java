/*
 * Stand-in for FragmentManager.getFragments(), which support-v4 r7 does not have: later releases
 * returned the manager's active fragment list (nulls included), which r7 keeps in the
 * package-private FragmentManagerImpl.mActive; this class sits in the same package to read it.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManagerFragments {

	private FragmentManagerFragments() {
	}

	/**
	 * The manager's active fragments, in index order, with null for freed slots; an empty list
	 * when it has none yet.
	 */
	public static List<Fragment> getFragments(FragmentManager fm) {
		List<Fragment> active = ((FragmentManagerImpl) fm).mActive;
		if (active == null) {
			return new ArrayList<Fragment>();
		}
		return active;
	}
}
