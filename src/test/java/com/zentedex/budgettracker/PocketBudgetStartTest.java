package com.zentedex.budgettracker;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zentedex.budgettracker.navigation.NavigationDrawerItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does: builds PocketBudget, prints its title and the drawer's
 * items, and saves a picture of its window to target/pocketbudget.png.
 * Run it with: mvn -B test -Dtest=PocketBudgetStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PocketBudgetStartTest {

	@Test
	public void startsWithDrawer() throws Exception {
		PocketBudget activity = Robolectric.buildActivity(PocketBudget.class).setup().get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			System.out.println("Drawer item: " + ((NavigationDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
		}
		assertTrue(drawer.getAdapter().getCount() > 0);

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "pocketbudget.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
