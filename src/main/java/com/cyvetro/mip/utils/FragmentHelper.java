package com.cyvetro.mip.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment transactions of the screens. Every transaction is committed, not run at once: a
 * screen may switch a fragment in while its own view is being created. They allow state loss,
 * because robot callbacks and the firmware check thread switch screens while the activity may be
 * stopped (robots stay connected for a while in the background, and while a song is chosen).
 */
public class FragmentHelper {
	private static Fragment currentFragment;

	/**
	 * The fragment that switchFragment or reloadFragment last put on screen, in any container.
	 * It is set when the transaction is committed, before it runs, and removing or popping does
	 * not change it.
	 */
	public static Fragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Puts the fragment in the container in place of whatever is there.
	 */
	public static void switchFragment(FragmentManager fm, Fragment fragment, int containerId, boolean addToBackStack) {
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerId, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
		currentFragment = fragment;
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
		if (fm.findFragmentById(containerId) == fragment) {
			fm.beginTransaction().detach(fragment).commitAllowingStateLoss();
			fm.beginTransaction().attach(fragment).commitAllowingStateLoss();
			currentFragment = fragment;
		} else {
			switchFragment(fm, fragment, containerId, false);
		}
	}

	/**
	 * Pops every entry of the back stack.
	 */
	public static void clearAllBackStackFragments(FragmentManager fm) {
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public static void popBackStack(FragmentManager fm) {
		fm.popBackStack();
	}
}
