/*
 * Fills the holder while another view is in front and passes its single back button's click to the
 * host, which onAttach requires to implement SwappedFragmentListener.
 */
package dorlaren.megabus.mobile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dorlaren.megabus.mobile.R;

/**
 * Placeholder left in the fragment holder while the map is in front. Its button brings the
 * swapped out fragment back.
 */
public class SwappedFragment extends Fragment {

    private SwappedFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails here with the activity named, not on the first click.
        try {
            mListener = (SwappedFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SwappedFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swapped, container, false);
        view.findViewById(R.id.swappedBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the click; the host decides how to restore the fragment that was
                // swapped out.
                mListener.fragmentSwappedBackIn();
            }
        });
        return view;
    }
}
