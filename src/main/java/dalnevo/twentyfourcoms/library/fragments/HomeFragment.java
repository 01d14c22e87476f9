/*
 * Home screen with an emergency-call button and an IrisController view. The button appears only
 * when the AlarmManager given to newInstance has an alarm number, and its color shows whether the
 * alarm is active. A tap starts the alarm, asking first for the CALL_PHONE permission on API 23
 * and above; a long press sends a stop request. While the fragment is resumed, the local broadcast
 * "dalnevo.24coms.groupadded" makes it refresh the button. The IrisController is configured from
 * string resources once the view exists.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dalnevo.iris.IrisConfig;
import dalnevo.iris.IrisController;
import dalnevo.twentyfourcoms.library.AlarmManager;
import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ToastWrapper;

public class HomeFragment extends Fragment{

    private View mViewCallEmergencyNumber;

    private IrisController mIrisController;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Set only by newInstance; when it is null, updateEmergencyButton leaves the button untouched
     * and attaches no listeners.
     */
    private AlarmManager mAlarmManager;

    public HomeFragment(){

    }

    public static HomeFragment newInstance(AlarmManager theAlarmManager){
        HomeFragment fragment = new HomeFragment();

        fragment.mAlarmManager = theAlarmManager;

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here, registered in onResume and unregistered in onPause, so it only
        // receives broadcasts while the fragment is in the foreground.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateEmergencyButton();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_home, container, false);

        mIrisController= (IrisController)v.findViewById(R.id.irisController);
        mViewCallEmergencyNumber = v.findViewById(R.id.viewCall);

        return  v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateEmergencyButton();
        initIrisController();
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadCastHelper.unregisterLocalBroadCastReceiver(getContext(), mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        BroadCastHelper.registerLocalBroadCastReceiver(getContext(), mBroadcastReceiver, new IntentFilter("dalnevo.24coms.groupadded"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            // 105 is the same code used in the click listener's permission request; if the
            // permission is denied, nothing happens.
            case 105:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    triggerAlarm();
                }
                break;
            default:
                break;
        }
    }

    private void updateEmergencyButton(){
        // Without an alarm number the button keeps its layout visibility and gets no click
        // handlers.
        if(mAlarmManager != null && mAlarmManager.hasAlarmNumber()){
            mViewCallEmergencyNumber.setVisibility(View.VISIBLE);

            if(mAlarmManager.isAlarmActive()){
                mViewCallEmergencyNumber.setBackgroundColor(getResources().getColor(R.color.callEmergencyNumberButtonActive));
            }
            else{
                mViewCallEmergencyNumber.setBackgroundColor(getResources().getColor(R.color.callEmergencyNumberButtonNotActive));
            }

            mViewCallEmergencyNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runtime permission checks apply only from API 23; older versions grant
                    // CALL_PHONE at install time.
                    if (Build.VERSION.SDK_INT >= 23) {

                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Asked through this fragment, so the result comes back to its
                            // onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                    105);
                        } else {
                            triggerAlarm();
                        }
                    }
                    else{
                        triggerAlarm();
                    }
                }
            });

            mViewCallEmergencyNumber.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Sets the inactive color right away, without waiting for the outcome of the
                    // stop request.
                    mAlarmManager.sendStopAlarmRequest();
                    mViewCallEmergencyNumber.setBackgroundColor(getResources().getColor(R.color.callEmergencyNumberButtonNotActive));
                    return  true;
                }
            });
        }
    }

    private void triggerAlarm(){
        // Both an alarm group ID other than -1 and an alarm number are required; otherwise the
        // user sees the no-emergency-group message.
        if(mAlarmManager.getAlarmGroupID() != -1 && mAlarmManager.hasAlarmNumber()) {
            mAlarmManager.startAlarm();

            // The active color is set only when handlesAlarm reports true; otherwise the color
            // stays as it was.
            if(mAlarmManager.handlesAlarm()) {
                mViewCallEmergencyNumber.setBackgroundColor(getResources().getColor(R.color.callEmergencyNumberButtonActive));
            }
        }
        else {
            ToastWrapper.displayMessage(getActivity(), R.string.message_noemergencygroup, Toast.LENGTH_LONG);
        }
    }

    private void initIrisController(){
        IrisConfig config = new IrisConfig();

        config.mAdHeight = -1;
        config.mAdWidth = -1;

        config.mLocationRequired = false;

        config.mAppIdentifier = getString(R.string.irisID);
        config.mLanguage = "nl";

        config.mDisplayLength = 8000L;

        config.mIRISUrl = getString(R.string.pref_irisurl);
        config.mDefaultImageResourceID = R.drawable.iris_defaultimage;

        mIrisController.initIrisController(config);
        // Started only after initIrisController has received the config.
        mIrisController.activateSwitchDisplayThread();
    }
}
