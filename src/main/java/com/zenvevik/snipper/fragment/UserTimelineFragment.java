/*
 * Shows one user's timeline. Each fetch starts TimelineIntentService with a user TimelineSpec, the
 * page offset and size, and a ResultReceiver that hands the response to fillTimeline. fillTimeline
 * builds the header and adapter on the first result. It then merges each page into the adapter by
 * position and reattaches the base class's scroll listener so paging continues. When the shown
 * user is the logged-in user, a first-run overlay appears until it has been tapped through.
 * Completion of the overlay is kept in private SharedPreferences named after the class.
 */
package com.zenvevik.snipper.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.adapters.TimelineArrayAdatper;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.models.TimelineSpec;
import com.zenvevik.snipper.models.api.TimelineEvent;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.TimelineResponse;
import com.zenvevik.snipper.services.TimelineIntentService;
import com.zenvevik.snipper.views.TimelineHeaderView;

import java.util.ArrayList;
import java.util.Iterator;

public class UserTimelineFragment extends TimelineFragment {

    private static final String TAG = UserTimelineFragment.class.getSimpleName();
    private TimelineArrayAdatper mAdapter;
    private TimelineHeaderView mHeader;
    private String mUserId;
    private static String EXTRA_USER_ID ="user_id";

    private SharedPreferences mSharedPrefs;
    /**
     * Counts calls to toggleFirstRunPage. At 0 it shows the explanation, at 1 the hint image, and
     * any higher count removes the overlay.
     */
    int mFirstRunPageCount = 0;
    private final String RUN_ONCE_COMPLETE = "run_once";

    /**
     * Use this to create instances, because onCreate reads the user id from the arguments set
     * here.
     */
    public static UserTimelineFragment create(String userId) {
        UserTimelineFragment userTimelineFragment = new UserTimelineFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USER_ID, userId);
        userTimelineFragment.setArguments(bundle);
        return userTimelineFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mUserId = bundle.getString(EXTRA_USER_ID);
        // This preferences file holds only the first-run flag, under RUN_ONCE_COMPLETE.
        mSharedPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    private void showFirstRunOverlayIfNeeded() {
        // check for first run
        if (mSharedPrefs.contains(RUN_ONCE_COMPLETE) == false) {
            ViewStub viewStub = (ViewStub)getContentView().findViewById(R.id.overlay);
            // If no view with the overlay id is found, no overlay is shown.
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.firstrun_my_timeline);
                final View firstRunView = viewStub.inflate();
                // This first call shows page 0. The first tap then shows page 1, and the second
                // tap removes the overlay and stores the flag.
                toggleFirstRunPage(firstRunView);
                firstRunView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFirstRunPage(firstRunView);
                    }
                });
            }
        }
    }

    private void toggleFirstRunPage(View firstRunView) {

        View explanation = firstRunView.findViewById(R.id.explanation);
        View hintImage = firstRunView.findViewById(R.id.record_button_hint);

        switch (mFirstRunPageCount) {
            case 0:
                explanation.setVisibility(View.VISIBLE);
                hintImage.setVisibility(View.GONE);
                break;
            case 1:
                explanation.setVisibility(View.GONE);
                hintImage.setVisibility(View.VISIBLE);
                break;
            default:
                getContentView().removeView(firstRunView);
                // commit writes synchronously, so fragments created later skip the overlay.
                mSharedPrefs.edit().putBoolean(RUN_ONCE_COMPLETE, true).commit();
                break;
        }

        mFirstRunPageCount++;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // These are cleared before super starts the first fetch. A recreated view then gets a new
        // header and adapter on the first result instead of reusing ones attached to the previous
        // list.
        mHeader = null;
        mAdapter = null;
        super.onActivityCreated(savedInstanceState);
    }

    private void fillTimeline(ArrayList<TimelineEvent> timelineItems, User user, int offset) {

        if (mHeader == null) {
            if (!TextUtils.isEmpty(user.getDisplayName())) {
                getActivity().setTitle(user.getDisplayName());
            } else {
                getActivity().setTitle("");
            }

            mHeader = new TimelineHeaderView(getActivity());
            mHeader.setUser(user);
            mHeader.setOnSubscriptionChangeListener(this);
            addHeaderView(mHeader);

            User loggedInUser =
                    SnipperApp.getUserContentController().getLoggedInUser();
            // On the logged-in user's own timeline, the title becomes the my-snipper string and
            // the first-run overlay may appear. Otherwise the title ends up as the display name.
            if (loggedInUser != null && loggedInUser.mId.equals(user.mId)) {
                showFirstRunOverlayIfNeeded();
                getActivity().setTitle(R.string.main__menu_my_snipper);
            } else {
                getActivity().setTitle(user.getDisplayName());
            }
        }


        if (mAdapter==null) {
            mAdapter = new TimelineArrayAdatper(getActivity());
            // Every item is built with the same user, so per-item user pictures are turned off.
            mAdapter.showUserPictures(false);
            setAdapter(mAdapter);
        }

        // a refresh from the start drops the items it no longer holds, such as a deleted clip
        if (offset == 0 && mAdapter.getItems().size() > timelineItems.size()) {
            // For example, 12 held items and 10 returned ones remove positions 10 and 11, and the
            // overwrite below then replaces positions 0 to 9.
            mAdapter.getItems().subList(timelineItems.size(), mAdapter.getItems().size()).clear();
        }

        if (timelineItems.size() > 0) {
            Iterator<TimelineEvent> iterator = timelineItems.iterator();

            // Overwrites held items in place from offset onward, then appends whatever is left.
            // For example, with 10 counted items, a reload at offset 0 with 15 events overwrites
            // positions 0 to 9 and appends 5. A next page at offset 10 skips this loop and appends
            // everything.
            if (offset <= mAdapter.getItemCount() && mAdapter.getItems().size() > 0) {
                for (int i= offset; i < mAdapter.getItemCount();i++) {
                    if (iterator.hasNext()) {
                        TimelineEventDao timelineEventDao = new TimelineEventDao(iterator.next(), user);
                        mAdapter.setItemAt(i, timelineEventDao);
                    }
                }
            }

            while (iterator.hasNext()) {
                    TimelineEventDao timelineEventDao = new TimelineEventDao(iterator.next(), user);
                    mAdapter.add(timelineEventDao);
            }
            mAdapter.notifyDataSetChanged();
            // The base scroll listener detached itself before requesting this page, so it is
            // attached again for the next one.
            setOnScrollListener(mOnScrollListener);
        } else {
            int maxItems = getItemCount();
            // An empty page caps paging at the current count, so the scroll listener's cap check
            // fails and no further pages are requested.
            setMaxItems(maxItems);
            mAdapter.notifyDataSetChanged();
            setOnScrollListener(mOnScrollListener);
        }
    }

    @Override
    protected int getItemCount() {
        // Reports 1 until the first result has created the adapter.
        return mAdapter!=null? mAdapter.getItemCount(): 1;
    }


    @Override
    public void fetchTimelineItems(final int offset, int maxItems) {

        Intent tlIntent = new Intent(getActivity(), TimelineIntentService.class);
        final Bundle extras = new Bundle();
        TimelineSpec spec = new TimelineSpec(TimelineSpec.Type.User, mUserId);
        spec.pack(extras);
        // The Handler binds to the calling thread's looper, so onReceiveResult runs on the thread
        // that called fetchTimelineItems.
        ResultReceiver receiver = new ResultReceiver(new Handler()){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Progress is hidden for every result, failed ones included.
                doneFetching();
                // the screen may have been left meanwhile
                if (resultCode == TimelineIntentService.RESULT_VALUE_OK && resultData != null && isAdded()) {
                    TimelineResponse tlr =
                            (TimelineResponse)resultData.getSerializable("tl_response");
                    if (tlr != null &&
                            tlr.mTimelineItems != null &&
                            tlr.mUser!= null) {
                        fillTimeline(tlr.mTimelineItems, tlr.mUser, offset);
                    }
                }

            }
        };
        extras.putParcelable("result_receiver", receiver);

        // A negative offset or a non-positive size is left out of the extras, so a full reload
        // from onChange sends no max_items.
        if (offset >= 0) {
            extras.putInt("offset", offset);
        }
        if (maxItems > 0) {
            extras.putInt("max_items", maxItems);
        }
        tlIntent.putExtras(extras);
        getActivity().startService(tlIntent);
    }
}
