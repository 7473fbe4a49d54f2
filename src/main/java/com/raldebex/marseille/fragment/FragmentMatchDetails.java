/*
 * Shows the incidents of the match held in UpdateMatch.currentMatch, with a header of club names
 * and score above the list. If there is no current match, the activity is closed before any view
 * is built. The adapter starts empty, and GetDataTaskDetails loads the incidents for the match ref
 * and hands them to the adapter.
 */
package com.raldebex.marseille.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.adapters.MatchDetailsListAdapter;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.models.Incident;
import com.raldebex.marseille.service.UpdateMatch;
import com.raldebex.marseille.utils.AnalyticsUtils;
import com.raldebex.marseille.utils.AsyncTaskNetwork;

import java.util.ArrayList;
import java.util.List;

public class FragmentMatchDetails extends MyContentListFragment
{
	private MatchDetailsListAdapter	matchDetailsListAdapter;
	private Context					context;
	private ViewGroup				header;
	/**
	 * Match ref copied when the fragment starts, so the background load uses this match even if
	 * currentMatch changes later.
	 */
	private Integer					matchRef	= 0;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		setHasOptionsMenu(true);
		// Without a current match there is nothing to show; returning here stops the header code
		// from running on null.
		if(UpdateMatch.currentMatch == null)
		{
			getActivity().finish();
			return;
		}
		if(UpdateMatch.currentMatch == null)
		{
			getActivity().finish();
		}

		matchRef = UpdateMatch.currentMatch.getRef();

		lv = getListView();

		header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.header_matchdetails, lv, false);
		((TextView)header.findViewById(R.id.item_clubHome)).setText(UpdateMatch.currentMatch.getClubDomicile());
		((TextView)header.findViewById(R.id.item_clubAway)).setText(UpdateMatch.currentMatch.getClubExterieur());
		((TextView)header.findViewById(R.id.item_score)).setText(UpdateMatch.currentMatch.getNbButClubDomicile() + " - " + UpdateMatch.currentMatch.getNbButClubExterieur());

		// The header is not selectable, and it is added before setListAdapter, because older
		// ListView versions reject headers added after an adapter is set.
		lv.addHeaderView(header, null, false);

		AnalyticsUtils.getInstance(context).trackPageView("/matchDetails");
		// The adapter starts with a null list; the task supplies the real list.
		matchDetailsListAdapter = new MatchDetailsListAdapter(context,null);
		setListAdapter(matchDetailsListAdapter);

		new GetDataTaskDetails().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void back()
	{
	}

	private class GetDataTaskDetails extends AsyncTaskNetwork<Void, Void, Boolean>
	{
		private List<Incident> list;

		@Override
		protected void onPreExecute()
		{
			setRefreshActionItemState(true);
			// The empty list set here is what the adapter receives if loadIncidents throws, so a
			// failed load shows no rows.
			list = new ArrayList<Incident>();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				list = UpdateMatch.loadIncidents(context, matchRef);
			} catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(!result)
			{
				Toast.makeText(context, R.string.error_synchronize_calendar, Toast.LENGTH_SHORT).show();
			}
			matchDetailsListAdapter.updateList(list);
			setRefreshActionItemState(false);
		}
	}

	/**
	 * Clears the menu, inflates the sync menu and keeps it in mOptionsMenu from the base class.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;
	}
}
