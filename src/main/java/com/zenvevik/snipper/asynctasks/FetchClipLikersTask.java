/*
 * Pages through the users who liked a clip: the paging base class runs the request, and this class
 * supplies only the clips/<id>/likes path. The nested Factory keeps the clip id, so a fresh task
 * can be built from nothing but a listener.
 */
package com.zenvevik.snipper.asynctasks;

public class FetchClipLikersTask extends PagingUserHttpAsyncTask {
    private final String mClipId;

    public FetchClipLikersTask(String clipId, HttpOutcomeListener listener) {
        super(listener);
        mClipId = clipId;
    }

    @Override
    protected String getUrlPath() {
        return "clips/" + mClipId + "/likes";
    }

    public static class Factory extends PagingUserHttpAsyncTaskFactory {
        final String mClipId;

        public Factory(String clipId) {
            mClipId = clipId;
        }

        @Override
        public FetchClipLikersTask construct(HttpOutcomeListener httpOutcomeListener) {
            return new FetchClipLikersTask(mClipId, httpOutcomeListener);
        }
    }


}
