/*
 * Callback that reports the ErrorCodes outcome of a user operation such as CreateUserTask.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.consts.ErrorCodes;

/**
 * Callback interface for user operation tasks.
 */
public interface UserOperationOutcomeListener {
    void onResult(ErrorCodes outcome);
}
