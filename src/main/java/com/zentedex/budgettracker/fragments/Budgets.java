package com.zentedex.budgettracker.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.BudgetCursorAdapter;
import com.zentedex.budgettracker.db.ELoaders;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.provider.util.ProviderCriteria;
import com.zentedex.budgettracker.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * List of budgets backed by a cursor loader. On API 11+ rows can be multi-selected for bulk
 * delete, and a bottom strip hosts the activity's ad view.
 */
public class Budgets
extends ListFragment
implements 	AdapterView.OnItemClickListener,
			LoaderManager.LoaderCallbacks<Cursor>,
			IAdLoadedListener
{
	
	public static final String TAG = "Budgets";
	
	private ICommonFragmentCallback callbackActivity;	// Hosting activity
	
	private LinearLayout mBottomLinearLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This fragment has custom menu entries
		setHasOptionsMenu(true);
	}
	
	
	/** 
	 * Called when a fragment is first attached to its activity.
	 * onCreate(Bundle) will be called after this.
	 * 
	 * @param activity the hosting activity
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		
		// Throws ClassCastException if the hosting activity does not implement
		// ICommonFragmentCallback.
		callbackActivity = (ICommonFragmentCallback) activity;
	}


	/**
	 * Called to have the fragment instantiate its user interface view.
	 * This is optional, and non-graphical fragments can return null 
	 * (which is the default implementation). This will be called between
	 * onCreate(Bundle) and onActivityCreated(Bundle).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, 
								ViewGroup container,
								Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView()");
		
		View layoutMainView = inflater.inflate(R.layout.fragment_budgets_list,
										container,
										false);
		
		// Paired with the unregister in onDestroyView, so the listener lives only as long as this
		// view.
		callbackActivity.registerAdLoadedListener(this);
		
		mBottomLinearLayout = (LinearLayout) layoutMainView.findViewById(R.id.bottomLinearLayout);
		
		return layoutMainView;
	}
	
	
	/** 
	 * Called when the fragment's activity has been created.
	 * 
	 * At this point, the fragment's own view hierarchy has been created.
	 * You can safely access the activity's UI and defined IDs from
	 * here. You can also start managing your own cursor here.
	 * 
	 * Note this is called while the fragment's activity is still being 
	 * created. As such, you can not do or deal with anything that 
	 * depends on the activity having been created (e.g. show a dialog!)
	 * 
	 * @param savedInstanceState Bundle with the last known state or null
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		
		super.onActivityCreated(savedInstanceState);
		
		// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
		BudgetCursorAdapter listAdapter = new BudgetCursorAdapter(getActivity(), null, 0);
		setListAdapter(listAdapter);
		
		// Init (start) cursor loader; the loader callbacks will be received in this fragment
		getActivity().getSupportLoaderManager().initLoader(ELoaders.BUDGETS.getId(),
															null,
															this);
		getListView().setOnItemClickListener(this);
		
		// Below API 11 there is no modal multi-choice, so rows only respond to single clicks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			
			final Budgets self = this;
			getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() 
			{
				// Tracks how many rows are checked, for the action mode title; it is reset when
				// the mode ends.
				private int selectedCount = 0;
				
				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position,
						long id,
						boolean checked) 
				{
					Log.d(TAG, "onItemCheckedStateChanged() position=" + position + " checked=" + (checked?"true":"false"));
					
					if(checked)
					{
						selectedCount++;
						((BudgetCursorAdapter) getListAdapter()).setNewSelection(position, checked);
					}
					else
					{
						selectedCount--;
						((BudgetCursorAdapter) getListAdapter()).removeSelection(position);
					}
					
					// The count is passed twice: once to pick the plural form and once as the
					// format argument.
					mode.setTitle(getResources().getQuantityString(R.plurals.budgets_selected, selectedCount, selectedCount));
				}
				
				@Override
				public boolean onActionItemClicked(final ActionMode mode, MenuItem item) 
				{
					boolean consumed;
					switch (item.getItemId()) 
					{
					case R.id.action_context_budget_delete:
						AlertDialog.Builder bld = new AlertDialog.Builder(self.getActivity());
						// Title and message are sized by the adapter's checked positions, not
						// selectedCount.
						bld.setTitle(self.getResources().getQuantityString(R.plurals.delete_selected_budgets, ((BudgetCursorAdapter) getListAdapter()).getCurrentCheckedPosition().size()));
						bld.setMessage(self.getResources().getQuantityString(R.plurals.budgets_delete_selected_confirmation,
									((BudgetCursorAdapter) getListAdapter()).getCurrentCheckedPosition().size(),
									((BudgetCursorAdapter) getListAdapter()).getCurrentCheckedPosition().size()));
						bld.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Deletion must read the checked positions before mode.finish(),
								// which ends the mode and clears the adapter selection in
								// onDestroyActionMode.
								deleteSelectedBudgets(((BudgetCursorAdapter) getListAdapter()).getCurrentCheckedPosition());
								mode.finish();
							}
						});
						bld.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Cancelling also ends the action mode, so the selection is
								// dropped either way.
								mode.finish();
							}
						});
						bld.create().show();
						
						consumed = true;
						break;
					default:
						consumed = false;
						break;
					}
					
					return consumed;
				}
	
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) 
				{
					mode.getMenuInflater().inflate(R.menu.budget_context, menu);
					
					((PocketBudget) getActivity()).disableDrawer();
					
					return true;
				}
	
				@Override
				public void onDestroyActionMode(ActionMode mode) 
				{
					((BudgetCursorAdapter) getListAdapter()).clearSelection();
					selectedCount = 0;
					
					((PocketBudget) getActivity()).enableDrawer();
				}
	
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
				{
					// The menu never changes after creation, so nothing needs updating.
					return false;
				}
			});
		}
	}
	
	private void deleteSelectedBudgets(final Set<Integer> selectedPositions)
	{
		Log.d(TAG, "deleteSelectedBudgets()");
		
		// Collect the selected (object) ids; deleting records by position id will process in elements
		// not as intended, because the item position will change and intended record for deletion
		// might no longer be at that position
		HashSet<Long> toDelete = new HashSet<Long>();
		// A HashSet collapses duplicate ids. An empty selection deletes nothing but still shows
		// the toast with a count of 0 and reloads.
		for(int selectedPosition : selectedPositions)
		{
			toDelete.add(getListAdapter().getItemId(selectedPosition));
		}
		
		if(toDelete.size() > 0)
		{
			for(long deleteID : toDelete)
			{
				BudgetElement.deleteBudget(getActivity(), deleteID);
			}
		}
		
		Toast.makeText(getActivity(), 
				getResources().getQuantityString(R.plurals.budgets_deleted, toDelete.size()), 
				Toast.LENGTH_SHORT).show();
		
		// Re-query so the list no longer shows the deleted rows; the drawer's budget spinner and
		// the widgets list budgets too.
		restartBudgetLoaders();
		callbackActivity.refreshBudgetsList();
		PocketBudget.updateMyWidgets(getActivity(), false);
	}

	/**
	 * The ad is shown only when the "soundswitcher" preference is false and the activity has a
	 * loaded ad view. Otherwise the strip is hidden.
	 */
	private void showAd()
	{
		Log.d(TAG, "showAd()");
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(!pref.getBoolean("soundswitcher", false)
				&& callbackActivity.getAdView() != null && callbackActivity.isAdLoaded())
		{
			// Clear the strip first so the same ad view is never added twice. Android throws if a
			// view that already has a parent is added again.
			hideAd();
			mBottomLinearLayout.addView(callbackActivity.getAdView());
			mBottomLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mBottomLinearLayout.setVisibility(View.GONE);
		}
	}
	
	private void hideAd()
	{
		Log.d(TAG, "hideAd()");
		
		if(callbackActivity.getAdView() != null)
		{
			// Removes every child, not just the ad view.
			if(mBottomLinearLayout.getChildCount() > 0)
			{
				mBottomLinearLayout.removeAllViews();
			}
		}
	}
	
	@Override
	public void adLoaded()
	{
		Log.d(TAG, "adLoaded()");
		showAd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// Detach and re-attach the ad after a configuration change.
		hideAd();
		showAd();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		Log.d(TAG, "onCreateOptionsMenu()");
		
		inflater.inflate(R.menu.budgets, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) 
	{
        Log.d(TAG, "onPrepareOptionsMenu()");
        
        // The create action is hidden while the navigation drawer is open.
        boolean drawerOpen = ((PocketBudget) getActivity()).isDrawerOpen();
        menu.findItem(R.id.action_budget_create).setVisible(!drawerOpen);
        
        super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed;
		switch (item.getItemId()) 
		{
		case R.id.action_budget_create:
			Log.d(TAG, "action create budget");
			callbackActivity.showBudgetCreate(this);
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		
		super.onDestroyView();
		
		callbackActivity.unregisterAdLoadedListener(this);		
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		// The activity-owned ad view is detached while paused; onResume adds it back.
		hideAd();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		
		// Set the current top-level fragment
		callbackActivity.topFragmentResumed(ETopFragments.BUDGETS);
		
		showAd();
	}

	/** 
	 * Called when a view has been clicked.
	 * 
	 * @param parent the AdapterView where the click happened.
	 * @param v the view that was clicked within the AdapterView
	 * @param position position of the clicked view within the adapter
	 * @param id the row id of the clicked item
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		Log.d(TAG, "onItemClick() position=" + position + " id=" + id);
		
		// The id is the row id from the cursor's ID column, not the list position.
		callbackActivity.showBudgetDetail(this, id);
	}
	
	
	/**
	 * Instantiate and return a new Loader for the given ID.
	 * 
	 * This will always be called from the process's main thread.
	 * 
	 * @param id The ID whose loader is to be created.
	 * @param args Any arguments supplied by the caller.
	 * 
	 * @return Return a new Loader instance that is ready to start loading.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		Log.d(TAG, "onCreateLoader() id=" + id);
		
		CursorLoader cursorLoader = null;
		
		// Loader ids other than BUDGETS get null.
		if (ELoaders.BUDGETS.getId() == id) 
		{
			ProviderCriteria providerCriteria = new ProviderCriteria();
			providerCriteria.addSortOrder(PBContent.Dbbudgets.Columns.NAME, true);
			// The ID column is projected because getItemId, clicks and deletion rely on it; the
			// adapter reads the other three.
			cursorLoader = new CursorLoader(getActivity(),
										PBContent.Dbbudgets.CONTENT_URI,
										new String[] {PBContent.Dbbudgets.Columns.ID.getName(), 
													PBContent.Dbbudgets.Columns.NAME.getName(),
													PBContent.Dbbudgets.Columns.CURRENCY.getName(),
													PBContent.Dbbudgets.Columns.DESCRIPTION.getName()},
										null,
										null,
										providerCriteria.getOrderClause());
		}
		
		return cursorLoader;
	}
	
	
	/**
	 * Called when a previously created loader has finished its load.  
	 * 
	 * Note this is called on the main thread of the process!
	 * 
	 * @param loader The Loader that has finished.
	 * @param cursor The data generated by the Loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		Log.d(TAG, "onLoadFinished() id=" + loader.getId() + " cursorLoader=" + loader + " cursor=" + cursor);
		
		if(ELoaders.BUDGETS.getId() == loader.getId())
		{
			((BudgetCursorAdapter) getListAdapter()).swapCursor(cursor);
		}
	}

	
	/**
	 * Called when a previously created loader is being reset, and thus
	 * making its data unavailable. The application should at this point remove
	 * any references it has to the Loader's data.
	 * 
	 * @param loader The Loader that is being reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		Log.d(TAG, "onLoaderReset() id=" + loader.getId() + " cursorLoader=" + loader);
		
		if (ELoaders.BUDGETS.getId() == loader.getId()) 
		{
			((BudgetCursorAdapter) getListAdapter()).swapCursor(null);
		}
	}

	
	/**
	 * Restart (reload) the budget loader.
	 * 
	 * This should only be invoked when the budget set in the database changes (create/delete elements)
	 */
	private void restartBudgetLoaders()
	{
		// restartLoader discards the existing loader and runs a fresh query. initLoader would
		// reuse the cached result.
		getActivity().getSupportLoaderManager().restartLoader(ELoaders.BUDGETS.getId(), null, this);
	}
}
