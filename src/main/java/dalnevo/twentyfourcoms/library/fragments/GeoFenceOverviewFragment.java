package dalnevo.twentyfourcoms.library.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import dalnevo.twentyfourcoms.library.GeoFenceAdapter;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.Group;

/**
 * Fragment containing an overview of a group's geo fences
 */
public class GeoFenceOverviewFragment extends Fragment
{
	// <editor-fold defaultstate="collapsed" desc="Constructor & Create"></editor-fold>

	/**
	 * General constructor
	 * @param listener Listener to notify on choices made by users
	 * @param group Group to display the geo fences from
	 * @return Returns a new geo fence overview fragment
	 */
	public static GeoFenceOverviewFragment newInstance(GeoFenceOverviewListener listener, Group group)
	{
		GeoFenceOverviewFragment fragment = new GeoFenceOverviewFragment();
		// The group is held in a field, not in arguments. A fragment rebuilt by the system through
		// the no-argument constructor has a null group and listener, and the null checks below
		// then show nothing.
		fragment.mGroup = group;
		fragment.mListener = listener;
		return fragment;
	}

	/**
	 * Called on creation of the fragment
	 * @param savedInstanceState Saved state of the previous version of the fragment
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if // If there is a group
		(mGroup != null)
		{
			// Check if the user is the owner
			mIsOwner = mGroup.mUserID == SessionManager.getUserID(getContext());

			if // If the user is the owner
			(mIsOwner)
			{
				// Only the owner gets an options menu, so only the owner sees the add button.
				setHasOptionsMenu(true);
			}
		}
	}

	/**
	 * Called when the fragment view is created
	 * @param inflater Layout inflater
	 * @param container View container
	 * @param savedInstanceState Saved state of the previous version of the fragment
	 * @return Returns the view hierarchy
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout
		View v = inflater.inflate(R.layout.fragment_geofenceoverview, container, false);

		// Store reference to view children
		mRecyclerViewGeoFences = (RecyclerView) v.findViewById(R.id.recyclerViewGeoFences);
		// A RecyclerView without a layout manager lays out no items.
		mRecyclerViewGeoFences.setLayoutManager(new LinearLayoutManager(getContext()));

		return v;
	}

	/**
	 * Called after the view is created
	 * @param view View hierarchy
	 * @param savedInstanceState Saved state of the previous version of the fragment
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Without a group no adapter is set, and the list stays empty.
		if // If there is a group
		(mGroup != null)
		{
			// Set the adapter
			mRecyclerViewGeoFences.setAdapter(new GeoFenceAdapter(getContext(), mRecyclerViewGeoFences,
					new GeoFenceAdapter.GeoFenceAdapterListener()
					{
						/**
						 * Called when a user clicks on the body of a geo fence
						 * @param geoFence Geo fence that was clicked
						 */
						@Override
						public void onGeoFenceClick(GeoFence geoFence)
						{
							if // If there is a listener
							(mListener != null)
							{
								// Notify it
								mListener.onGeoFenceClick(geoFence);
							}
						}
					}, mGroup.mGeoFences));
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="OnEvent"></editor-fold>

	/**
	 * Called to initialize menu contents
	 * @param menu Options menu in which you place your items
	 * @param inflater Inflater to inflate the menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// This is checked again because the menu is only offered when mIsOwner was true in
		// onCreate.
		if // If the user is the owner
		(mIsOwner)
		{
			// Inflate the menu
			inflater.inflate(R.menu.menu_geofenceoverview, menu);
		}
	}

	/**
	 * Called when a menu item is pressed
	 * @param item Clicked item
	 * @return Returns the result of the parent method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The group ID comes from mGroup, so the group is required as well as the listener.
		if // If the add button was pressed and there is a listener and a group
		(item.getItemId() == R.id.menu_addgeofence && mListener != null && mGroup != null)
		{
			// Notify it
			mListener.onCreateGeoFenceClick(mGroup.mGroupID);
		}
		return super.onOptionsItemSelected(item);
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Members"></editor-fold>

	private Group mGroup; // Group to display the geo fence for
	/**
	 * This stays false when there is no group.
	 */
	private boolean mIsOwner; // Whether the current user is the group creator

	private GeoFenceOverviewListener mListener; // Handles user events

	private RecyclerView mRecyclerViewGeoFences; // Displays a list of geo fences

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Classes"></editor-fold>

	/**
	 * Handles user events
	 */
	interface GeoFenceOverviewListener
	{
		/**
		 * This is called only while a listener was given at creation.
		 */
		void onGeoFenceClick(GeoFence geoFence);
		void onCreateGeoFenceClick(int groupID);
	}

	// </editor-fold>
}
