/*
 * Runs the launch path once and reports what it shows. It prepares the device, switches on the
 * named robots, starts the menu and waits. It then prints the current fragment and each list row's
 * name before encoding the menu's bitmap as a PNG file.
 */
package com.cyvetro.mip;

import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvetro.mip.utils.FragmentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do, here in its host: the splash, then the main menu with the
 * robot selection screen. Robot stand-ins named by the property "robots" (comma separated; one
 * robot, "MiP", by default) are switched on. Prints the screen that shows and the robots it
 * lists, and writes a screenshot to target/screen.png.
 *
 *     mvn -B test -Dtest=StartApp -Drobots="MiP,Bob"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.setUpDevice();
		// Names are split on commas as given, so spaces around a name stay part of it.
		Host.switchOn(System.getProperty("robots", "MiP").split(","));
		MainMenuActivity menu = Host.start();
		// Two seconds of looper time let the selection list fill before its rows are read.
		Host.idle(2000);

		Fragment screen = FragmentHelper.getCurrentFragment();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		ListView list = menu.findViewById(R.id.list_id_select_mip);
		// A ListView holds only the rows it has laid out as children, so a long list prints just
		// the visible robots.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.text_id_mip_avatar_name);
			System.out.println("Robot: " + name.getText());
		}

		Bitmap shot = Host.screenshot(menu);
		File file = new File("target/screen.png");
		// Creates the target directory if it is missing. The PNG format ignores the quality
		// argument of 100.
		file.getParentFile().mkdirs();
		// try-with-resources closes the stream even if compression throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
