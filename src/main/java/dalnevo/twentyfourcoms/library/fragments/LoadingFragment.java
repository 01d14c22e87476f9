package dalnevo.twentyfourcoms.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalnevo.twentyfourcoms.library.R;

/**
 * Waiting screen shown while the local database is rebuilt. MainActivity pops it when done.
 */
public class LoadingFragment extends Fragment {

    public static LoadingFragment newInstance(){
        return new LoadingFragment();
    }

    //Called to have the fragment instantiate it's user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
