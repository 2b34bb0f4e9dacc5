/*
 * Wraps the support FragmentManager for the screens. switchFragment replaces a container's
 * fragment and remembers the manager it used, and getCurrentFragment queries that remembered
 * manager. The other methods remove, reload or pop through whichever manager is passed in. Because
 * every change is queued, getCurrentFragment and findFragmentById reflect a change only after the
 * manager has run it.
 */
package com.cyvetro.mip.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvetro.mip.R;

/**
 * Fragment transactions of the screens. Every transaction is committed, not run at once: a
 * screen may switch a fragment in while its own view is being created. They allow state loss,
 * because robot callbacks and the firmware check thread switch screens while the activity may be
 * stopped (robots stay connected for a while in the background, and while a song is chosen).
 */
public class FragmentHelper {
	/**
	 * Set only by switchFragment, including switches made through reloadFragment; it is null until
	 * the first switch.
	 */
	private static FragmentManager fragmentManager;

	/**
	 * The screen the user sees, in the fragment manager that switchFragment last used: the
	 * fragment in view_id_overlay while an overlay is shown, else the one in view_id_content. A
	 * settings tab or a tutorial is part of the screen it sits in. Transactions count once they
	 * have run.
	 */
	public static Fragment getCurrentFragment() {
		if (fragmentManager == null) {
			return null;
		}
		Fragment overlay = fragmentManager.findFragmentById(R.id.view_id_overlay);
		return overlay != null ? overlay : fragmentManager.findFragmentById(R.id.view_id_content);
	}

	/**
	 * Puts the fragment in the container in place of whatever is there.
	 */
	public static void switchFragment(FragmentManager fm, Fragment fragment, int containerId, boolean addToBackStack) {
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerId, fragment);
		if (addToBackStack) {
			// With a null name, the entry can be popped only in order or all at once through
			// clearAllBackStackFragments.
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
		// Stored on every switch, so getCurrentFragment follows the manager used last.
		fragmentManager = fm;
	}

	/**
	 * Removes the fragment the container holds, if any.
	 */
	public static void removeFragment(FragmentManager fm, int containerId) {
		Fragment fragment = fm.findFragmentById(containerId);
		if (fragment != null) {
			fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Shows the fragment in the container again with a new view. The one on screen is detached and
	 * attached in two transactions (in one they would cancel out); another one replaces what is
	 * there.
	 */
	public static void reloadFragment(FragmentManager fm, Fragment fragment, int containerId) {
		// Compared by identity: a different instance of the same class takes the replace path.
		if (fm.findFragmentById(containerId) == fragment) {
			fm.beginTransaction().detach(fragment).commitAllowingStateLoss();
			fm.beginTransaction().attach(fragment).commitAllowingStateLoss();
		} else {
			switchFragment(fm, fragment, containerId, false);
		}
	}

	/**
	 * Pops every entry of the back stack.
	 */
	public static void clearAllBackStackFragments(FragmentManager fm) {
		if (fm.getBackStackEntryCount() > 0) {
			// Popping inclusively from the first entry's id removes that entry and every one above
			// it, which empties the stack; like the other calls, the pop is queued.
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public static void popBackStack(FragmentManager fm) {
		// Queues a pop of the top entry only; an empty stack is left unchanged.
		fm.popBackStack();
	}
}
