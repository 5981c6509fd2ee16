/*
 * Shows the fragment_provision_handhold layout and forwards a tap on its provisionButton to the
 * hosting activity through ProvisionFragmentDelegate. onAttach requires the activity to implement
 * that interface and keeps it in mListener, and onDetach clears it, so clicks reach the activity
 * only while the fragment is attached.
 */
package com.jaltarix.passwear.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaltarix.passwear.sdk.R;

/**
 * A simple {@link android.app.Fragment} subclass that asks the user to provision Passwear.
 * Use the {@link com.jaltarix.passwear.sdk.ui.ProvisionHandholdFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProvisionHandholdFragment extends Fragment implements View.OnClickListener {

    public static ProvisionHandholdFragment newInstance() {
        return new ProvisionHandholdFragment();
    }

    /**
     * Kept public and empty because the framework recreates fragments through it.
     */
    public ProvisionHandholdFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_provision_handhold, container, false);
        Button button = (Button) v.findViewById(R.id.provisionButton);
        button.setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, at attach time, with a message naming the
            // activity.
            mListener = (ProvisionFragmentDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProvisionFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // mListener is set only between onAttach and onDetach.
        mListener.onProvisionRequested();
    }

    private ProvisionFragmentDelegate mListener;

    public interface ProvisionFragmentDelegate {
        void onProvisionRequested();
    }
}
