/*
 * Shows community messages in a list that is synced in the background, and loads more messages
 * when the user scrolls to the end. A tap opens a message's link, and a long press offers to
 * report the message. The compose menu item opens a dialog for writing a new message. The list
 * rows and the click handlers both index the static UpdateCommunity.listCommunity, and each
 * background task calls notifyDataSetChanged on the adapter when it finishes. While
 * GetMoreCommunity runs, the isAddingMore flag blocks further load-more requests.
 */
package com.raldebex.marseille.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.ContentActivity;
import com.raldebex.marseille.adapters.CommunityListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Community;
import com.raldebex.marseille.service.UpdateCommunity;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.Date;

public class FragmentCommunity extends MyContentListFragment implements AbsListView.OnScrollListener
{
	private CommunityListAdapter	communityListAdapter;
	private Context					context;
	private AddCommunityDialogFragment addCommunityDialogFragment;
	/**
	 * Set to true in GetMoreCommunity.onPreExecute and back to false in its onPostExecute;
	 * onScroll checks it so only one load-more task runs at a time.
	 */
	private boolean					isAddingMore	= false;
	/**
	 * Time of the last load-more trigger; it is null until the first one. onScroll compares
	 * against it to space triggers more than 4000 ms apart.
	 */
	private Date lastDateAddingMore;
	/**
	 * Item count captured when a load-more is triggered; GetMoreCommunity passes it to
	 * UpdateCommunity.moreCommunity.
	 */
	private int totalItem;
	
	public boolean	lastRefreshState	= false;

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		ActionBar bar = getActivity().getActionBar();
		if(bar != null){
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		setHasOptionsMenu(true);
		getListView().setOnScrollListener(this);
		AnalyticsUtils.getInstance(context).trackPageView("/community");
		
		communityListAdapter = new CommunityListAdapter(context);
		// The stored list is loaded before the adapter is attached; if that fails, the error shows
		// as a toast and the adapter is still attached.
		try{
			UpdateCommunity.getList(context);
		} catch(Exception e){
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		setListAdapter(communityListAdapter);
		
		// A background sync starts here only when needSynchronization says so; the refresh menu
		// item forces one.
		if(UpdateCommunity.needSynchronization(context)){
			synchronize();
		}
		lv = getListView();
		
		// Long press on a message offers to report it as abusive
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id){
				// The message is found by indexing UpdateCommunity.listCommunity with the row
				// position, so that list must keep the same order as the rows shown.
				clickedMessageId = UpdateCommunity.listCommunity.get(position).getId();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.abuse_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.abuse_ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialogInterface = dialog;
						// The dialog is kept in a field so the task can dismiss it only after
						// the report succeeds; on failure it stays open.
						new AddAbuseCommunity().execute();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.abuse_cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning true consumes the long press, so the list does not also handle it as a click.
				return true;
			}
		});				
	}
	/**
	 * Dialog saved from the confirm click, so AddAbuseCommunity can dismiss it once the report
	 * succeeds.
	 */
	private DialogInterface dialogInterface;
	/**
	 * Id of the long-pressed message that AddAbuseCommunity reports.
	 */
	private String clickedMessageId;

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		Community message = UpdateCommunity.listCommunity.get(position);
		try{
			// Messages without a link do nothing on tap.
			if(message.getLink() != null){
				String url = message.getLink();
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The link is opened by sending a PendingIntent for an ACTION_VIEW intent; a
				// cancelled intent is only logged.
				PendingIntent.getActivity(context, 0, in, 0).send();
			}
		} catch(PendingIntent.CanceledException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
	}

	public void back(){
		if(context instanceof ContentActivity){
			((ContentActivity) context).finishActivity();
		}
	}
	
    public void showDialog() {
        addCommunityDialogFragment = AddCommunityDialogFragment.newInstance();
        // setFragment is static, so the dialog gets its reference to this fragment through the
        // class and not through the instance.
        AddCommunityDialogFragment.setFragment(this);
        addCommunityDialogFragment.show(getFragmentManager(), "dialog");
    }
	
	private class GetDataTaskCommunity extends AsyncTaskNetwork<Void, Void, Boolean>{

		@Override
		protected void onPreExecute(){
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void...params){
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try{
				UpdateCommunity.synchronization(context);
			} catch(Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result){
			// On failure only a toast is shown; the adapter is still notified so the rows match
			// whatever listCommunity now holds, and then the refresh indicator is cleared.
			if(!result){
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_community), Toast.LENGTH_SHORT).show();
			}
			if(communityListAdapter != null){
				communityListAdapter.notifyDataSetChanged();
			}
			setRefreshActionItemState(false);
		}
	}

	// Loads more messages when the end of the list is reached, at most every 4 seconds
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		// Example: with 50 items, firstVisibleItem 42 and visibleItemCount 8, 42 + 8 >= 50 and 50
		// > 40, so the end has been reached. If the last trigger was 3 s ago it is skipped; if it
		// was 5 s ago, totalItem becomes 50 and a load starts. Lists of 40 items or fewer never
		// load more.
		if(!lastRefreshState && totalItemCount > 40 && !isAddingMore && (firstVisibleItem + visibleItemCount >= totalItemCount)){
			Date currentDate = new Date();
			if(lastDateAddingMore == null || (currentDate.getTime() - lastDateAddingMore.getTime()) > 4000){
				lastDateAddingMore = currentDate;
				totalItem = totalItemCount;
				Toast.makeText(context, R.string.add_more_community, Toast.LENGTH_SHORT).show();
				try{
					new GetMoreCommunity().execute();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		menu.clear();
		inflater.inflate(R.menu.menu_forum, menu);
		mOptionsMenu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
	}

	/**
	 * Home goes back, compose opens the new-message dialog and refresh forces a sync; handled
	 * items return true and others go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			back();
			break;
		case R.id.menu_compose:
	        addCommunityDialogFragment = AddCommunityDialogFragment.newInstance();
	        AddCommunityDialogFragment.setFragment(this);
	        addCommunityDialogFragment.show(getFragmentManager(), "dialog");
			break;
		case R.id.menu_refresh:
			synchronize();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void synchronize(){
		new GetDataTaskCommunity().execute();
	}

	private class AddAbuseCommunity extends AsyncTask<Void, Void, Boolean>{

		private String error;
		private String deviceId = null;

		@Override
		protected void onPreExecute(){
			try{
				// The device id is read on the UI thread before the background work. Any
				// exception, such as a missing permission, leaves it null, and the report is still
				// sent.
				TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch(Exception e){
				deviceId = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void...params){
			error = UpdateCommunity.addAbuse(context, clickedMessageId, deviceId);
			// addAbuse returns an empty string on success; any other text is the error message
			// shown in the toast.
			if(error.equals("")){
				return true;
			} else{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result){
			if(result){
				dialogInterface.dismiss();
			} else{
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class GetMoreCommunity extends AsyncTask<Void, Void, Boolean>{
		
		@Override
		protected void onPreExecute(){
			setRefreshActionItemState(true);
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void...params){
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try{
				UpdateCommunity.moreCommunity(context, totalItem);
			} catch(Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result){
			if(!result){
				Toast.makeText(context, R.string.add_more_error, Toast.LENGTH_SHORT).show();
			}
			// The adapter is notified even after a failure. isAddingMore is cleared only here, so
			// the next scroll to the end can trigger another load.
			communityListAdapter.notifyDataSetChanged();
			isAddingMore = false;
			setRefreshActionItemState(false);
		}
	}
}
