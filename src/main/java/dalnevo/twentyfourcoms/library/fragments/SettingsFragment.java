/*
 * Shows and edits persisted settings: image compression, local file storage, the LBS switch and
 * the location update interval. Each switch writes straight to SettingsManager when toggled, and
 * the LBS switch and interval spinner also notify the optional listener. onCreateView only binds
 * views and attaches the switch listeners. onViewCreated then loads the stored values, fills the
 * version label, sets up the spinner and installs the toolbar as the activity's action bar.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SettingsManager;

public class SettingsFragment extends Fragment
{
	/**
	 * Optional; both update methods check it for null before calling it.
	 */
	private SettingsFragment.SettingsFragmentListener mListener;
	
	// Views
	private TextView mTextViewLocationInterval;
	private Spinner mSpinnerLocationInterval;
	private Switch mSwitchCompressImages;
	private Switch mSwitchStoreFilesLocally;
	private Switch mSwitchLBS;
	private TextView mTextViewVersion;
	private Toolbar mToolBar;
	
	public static SettingsFragment newInstance(SettingsFragment.SettingsFragmentListener listener, boolean followMeEnabled)
	{
		SettingsFragment newFragment = new SettingsFragment();
		newFragment.mListener = listener;
		
		return newFragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Required so that onOptionsItemSelected receives the toolbar's up button.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		mTextViewLocationInterval = (TextView)v.findViewById(R.id.textViewLocationInterval);
		mSpinnerLocationInterval = (Spinner)v.findViewById(R.id.spinnerLocationInterval);
		mSwitchCompressImages = (Switch)v.findViewById(R.id.switchCompressImages);
		mSwitchStoreFilesLocally = (Switch)v.findViewById(R.id.switchStoreFilesLocally);
		mSwitchLBS = (Switch)v.findViewById(R.id.switchLBS);
		
		mSwitchCompressImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SettingsManager.setCompressImages(getActivity(), isChecked);
			}
		});

		mSwitchStoreFilesLocally.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SettingsManager.setStoreFiles(getActivity(), isChecked);
			}
		});
		
		mSwitchLBS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateLBSSetting(isChecked);
			}
		});
		
		mTextViewVersion = (TextView)v.findViewById(R.id.textViewVersion);
		
		mToolBar = (Toolbar)v.findViewById(R.id.toolbar);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The change listeners are already attached, so setChecked fires them only when the stored
		// value differs from the layout's initial state. For LBS, this also runs updateLBSSetting,
		// which sets the visibility of the interval views and notifies the listener.
		mSwitchCompressImages.setChecked(SettingsManager.getCompressImages(getActivity()));
		mSwitchStoreFilesLocally.setChecked(SettingsManager.getStoreFiles(getActivity()));
		mSwitchLBS.setChecked(SettingsManager.getLBS(getActivity()));
		
		try
		{
			PackageManager packageManager = getActivity().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			// label_version is a format string filled with the version name and version code; on
			// any failure the label keeps its layout text.
			mTextViewVersion.setText(String.format(getString(R.string.label_version), packageInfo.versionName, packageInfo.versionCode));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// List positions 0 to 5 map to 3, 5, 10, 30, 60 and 300 seconds, both in the selection
		// listener and in intervalToPosition.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_locationinterval, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerLocationInterval.setAdapter(adapter);
		mSpinnerLocationInterval.setSelection(intervalToPosition(SettingsManager.getLocationInterval(getActivity())));
		mSpinnerLocationInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// A position outside 0 to 5 matches no case, so nothing is saved.
				switch (position)
				{
					case 0:
						updateLocationInterval(3); // 3 Seconds
						break;
					
					case 1:
						updateLocationInterval(5); // 5 seconds
						break;
					
					case 2:
						updateLocationInterval(10); // 10 seconds
						break;
					
					case 3:
						updateLocationInterval(30); // 30 seconds
						break;
					
					case 4:
						updateLocationInterval(60); // 60 seconds
						break;
					
					case 5:
						updateLocationInterval(300); // 5 minutes
						break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		initToolBar();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// Treats the up button the same as the back button.
			getActivity().onBackPressed();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void initToolBar()
	{
		try
		{
			// The cast throws if the host is not an AppCompatActivity; the catch then leaves the
			// toolbar without an up button.
			AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
			appCompatActivity.setSupportActionBar(mToolBar);
			ActionBar actionBar = appCompatActivity.getSupportActionBar();
			if(actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private int intervalToPosition(int interval)
	{
		// Any unknown stored value falls back to position 2, the 10-second entry; for example, 45
		// gives 2 and 30 gives 3.
		int position = 2;
		
		switch (interval)
		{
			case 3: // 3 Seconds
				position = 0;
				break;
			
			case 5: // 5 seconds
				position = 1;
				break;
			
			case 10: // 10 seconds
				position = 2;
				break;
			
			case 30: // 30 seconds
				position = 3;
				break;
			
			case 60: // 60 seconds
				position = 4;
				break;
			
			case 300: // 5 minutes
				position = 5;
				break;
		}
		
		return  position;
	}
	
	private void updateLocationInterval(int seconds)
	{
		// Update SettingsManager
		SettingsManager.setLocationInterval(getActivity(), seconds);
		
		// The value is saved before the listener is notified, so storage is already current when
		// the listener runs.
		if(mListener != null)
		{
			mListener.locationIntervalSet(seconds);
		}
	}
	
	private void updateLBSSetting(boolean enabled)
	{
		// Update SettingsManager
		SettingsManager.setLBS(getActivity(), enabled);
		
		// The interval label and spinner are hidden while LBS is off and shown when it is on.
		if(!enabled) {
			mSpinnerLocationInterval.setVisibility(View.GONE);
			mTextViewLocationInterval.setVisibility(View.GONE);
		} else {
			mSpinnerLocationInterval.setVisibility(View.VISIBLE);
			mTextViewLocationInterval.setVisibility(View.VISIBLE);
		}
		
		if(mListener != null)
		{
			mListener.LBSSettingChanged();
		}
	}
	
	/**
	 * Implemented by the host to react after a change is saved; LBSSettingChanged carries no
	 * value, so the new state has to be read from SettingsManager.
	 */
	public interface SettingsFragmentListener
	{
		void locationIntervalSet(int interval);
		void LBSSettingChanged();
	}
}
