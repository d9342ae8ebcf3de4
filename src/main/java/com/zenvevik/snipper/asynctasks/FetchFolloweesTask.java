/*
 * Pages through the users a given user follows: the paging base class runs the request, and this
 * class supplies only the users/<id>/followees path. The Factory keeps the user id, so a new task
 * can be built from just a listener.
 */
package com.zenvevik.snipper.asynctasks;

public class FetchFolloweesTask extends PagingUserHttpAsyncTask {

    protected final String mUserId;

    public FetchFolloweesTask(final String userId, final HttpOutcomeListener listener) {
        super(listener);
        mUserId = userId;
    }

    @Override
    protected String getUrlPath() {
        return "users/" + mUserId + "/followees";
    }

    public static class Factory extends PagingUserHttpAsyncTaskFactory {
        private final String mUserId;

        public Factory(final String userId) {
            mUserId = userId;
        }

        public FetchFolloweesTask construct(final HttpOutcomeListener httpOutcomeListener) {
            return new FetchFolloweesTask(mUserId, httpOutcomeListener);
        }
    }
}
