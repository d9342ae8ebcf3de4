/*
 * Pages through the followers of a given user by giving the paging base class the
 * users/<id>/followers path. The nested Factory holds the user id, so each new task needs only a
 * listener.
 */
package com.zenvevik.snipper.asynctasks;

public class FetchFollowersTask extends PagingUserHttpAsyncTask {

    protected final String mUserId;

    public FetchFollowersTask(final String userId, final HttpOutcomeListener listener) {
        super(listener);
        mUserId = userId;
    }

    @Override
    protected String getUrlPath() {
        return "users/" + mUserId + "/followers";
    }

    public static class Factory extends PagingUserHttpAsyncTaskFactory {
        private final String mUserId;

        public Factory(final String userId) {
            mUserId = userId;
        }

        public FetchFollowersTask construct(final HttpOutcomeListener httpOutcomeListener) {
            return new FetchFollowersTask(mUserId, httpOutcomeListener);
        }
    }
}
