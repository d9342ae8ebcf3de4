/*
 * Builds one slider page as a centered, vertical stack of two white TextViews: the title in upper
 * case above the body text. The factory writes both strings straight into fields.
 * onSaveInstanceState puts them in the bundle, and onCreate reads them back when the fragment is
 * recreated, before onCreateView uses them.
 */
package com.zenvevik.snipper.slider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SliderFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final String KEY_TITLE = "TestFragment:Title";

    private String mContent;
    private String mTitle;

    /**
     * The values go into fields, not fragment arguments, so they survive recreation only through
     * the saved-state bundle.
     */
    public static SliderFragment newInstance(String content, String title) {
        SliderFragment fragment = new SliderFragment();

        fragment.mContent = content;
        fragment.mTitle = title;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the content key decides whether state is restored, and the title is read along with
        // it, so both must be saved together, as onSaveInstanceState does.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
            mTitle = savedInstanceState.getString(KEY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        TextView titleView = new TextView(getActivity());
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(mTitle.toUpperCase());
        // The size is 9 times the display density, passed as scaled pixels, so on a 2.0-density
        // screen the title gets 18 and the body gets 16.
        titleView.setTextSize(9 * getResources().getDisplayMetrics().density);
        // Padding values are raw pixels and are not scaled by density.
        titleView.setPadding(30, 20, 30 , 10);

        titleView.setTextColor(getResources().getColor(
                android.R.color.white));

        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(mContent);
        textView.setTextSize(8 * getResources().getDisplayMetrics().density);
        textView.setPadding(30, 20, 20, 10);

        textView.setTextColor(getResources().getColor(
                android.R.color.white));

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(titleView);
        layout.addView(textView);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
        outState.putString(KEY_TITLE, mTitle);
    }
}
