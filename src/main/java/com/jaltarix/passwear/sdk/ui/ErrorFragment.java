/*
 * Shows an SDK error as a title, message and recovery hint, and reports dismissal back to the
 * hosting activity. newInstance stores the error's enum name in the argument bundle, onCreate
 * turns that name back into the enum, and onCreateView fills three text views from the error's
 * resource ids. onAttach requires the host activity to implement ErrorFragmentDelegate and keeps
 * it as the listener, and the button click is forwarded to that listener's onDismissed.
 */
package com.jaltarix.passwear.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltarix.passwear.sdk.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {@link com.jaltarix.passwear.sdk.ui.ErrorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ErrorFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_ERROR = "ERROR";

    private com.jaltarix.passwear.sdk.Error error;

    private Button button;
    private TextView title, msg, recovery;

    public static ErrorFragment newInstance(final com.jaltarix.passwear.sdk.Error error) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        // Only the enum name is stored, so the argument is a plain string that survives fragment
        // recreation; passing a null error throws a NullPointerException here.
        args.putString(ARG_ERROR, error.name());
        fragment.setArguments(args);
        return fragment;
    }

    public ErrorFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // valueOf needs the exact name written by newInstance; a missing or unknown string
            // makes it throw instead of leaving error null.
            error = com.jaltarix.passwear.sdk.Error.valueOf(getArguments().getString(ARG_ERROR));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_error, container, false);
        button = (Button) v.findViewById(R.id.errorButton);
        button.setOnClickListener(this);

        title = (TextView) v.findViewById(R.id.error);
        msg = (TextView) v.findViewById(R.id.msg);
        recovery = (TextView) v.findViewById(R.id.recovery);

        // Without arguments error stays null, and the views keep whatever text the layout gives
        // them.
        if(error != null) {
            title.setText(error.getErrorType().getResourceId());
            msg.setText(error.getMsgResourceId());
            recovery.setText(error.getRecoveryResourceId());
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the host implements the delegate, and the failure is rethrown
            // with a message naming the activity.
            mListener = (ErrorFragmentDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ErrorFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference releases the activity once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        mListener.onDismissed();
    }

    private ErrorFragmentDelegate mListener;

    public interface ErrorFragmentDelegate {
        void onDismissed();
    }
}
