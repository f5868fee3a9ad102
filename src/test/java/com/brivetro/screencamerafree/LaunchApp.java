/*
 * Launches the package's launcher activity through MainActivityTest.launch, prints its content
 * view tree, and writes a PNG picture of the whole window to the given path. Both the printout and
 * the picture use the activity after setup, when its views are already laid out.
 */
package com.brivetro.screencamerafree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher does, prints the screen's views and saves it as
 * target/launch.png. Run it with the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Activity activity = MainActivityTest.launch();
		System.out.println("Started " + activity.getComponentName().flattenToShortString() + " \""
				+ activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		print(activity.findViewById(android.R.id.content), "  ");
		// The bitmap takes the decor view's laid-out size. Drawing the decor view rather than the
		// content view also captures the window's title and frame.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/launch.png");
	}

	private static void print(View v, String indent) {
		// Views with no id print no name. Any other view's id is turned into its resource entry
		// name, so an id missing from the resources would throw here.
		String id = v.getId() == View.NO_ID ? "" : " " + v.getResources().getResourceEntryName(v.getId());
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text
				+ (v.isClickable() ? " (button)" : ""));
		// Each level of nesting adds two spaces, so the printout's indentation follows the view
		// tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
