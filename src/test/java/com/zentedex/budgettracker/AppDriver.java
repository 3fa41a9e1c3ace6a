package com.zentedex.budgettracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.navigation.NavigationDrawerItem;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives PocketBudget as a person does: taps views, menu items and drawer entries, then lets the
 * main looper and the loaders' background work run until the screen settles.
 */
public class AppDriver {
	public final ActivityController<PocketBudget> controller;
	public final PocketBudget activity;

	public AppDriver() {
		controller = Robolectric.buildActivity(PocketBudget.class).setup();
		activity = controller.get();
		idle();
	}

	/** Runs the main looper, giving background threads (loaders, AsyncTasks) time to post back. */
	public void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds, failing after five seconds. */
	public void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 250; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not reached");
	}

	public View view(int id) {
		return activity.findViewById(id);
	}

	public void click(int id) {
		View v = view(id);
		if (null == v) {
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		}
		v.performClick();
		idle();
	}

	public void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Chooses an options-menu item, as a tap in the action bar or its overflow does. */
	public void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Chooses a drawer entry. */
	public void drawer(ETopFragments item) {
		ListView list = (ListView) view(R.id.left_drawer_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((NavigationDrawerItem) list.getAdapter().getItem(i)).getId() == item) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer entry " + item);
	}

	/** Taps a row of a list once its loader has delivered it. */
	public void clickRow(final AdapterView<?> list, final int position) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return null != list.getAdapter() && list.getAdapter().getCount() > position;
			}
		});
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Taps a view at a point and returns the arguments of the info dialog that the tap opens. */
	public Bundle tapForInfo(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag("InfoDialog").getArguments();
	}

	/** The fragment shown in the content frame. */
	public Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Creates a budget through the budget editor, opened by the drawer's create button while no
	 * budget exists, or else by the Budgets screen's create action.
	 */
	public void createBudget(String name, String initialBalance) {
		if (View.VISIBLE == view(R.id.createBudgetButton).getVisibility()) {
			click(R.id.createBudgetButton);
		} else {
			drawer(ETopFragments.BUDGETS);
			menu(R.id.action_budget_create);
		}
		type(R.id.titleEditText, name);
		type(R.id.initialBalanceEditText, initialBalance);
		click(R.id.actionbar_done);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
