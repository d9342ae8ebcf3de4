/*
 * Empty subclass of the support-library DialogFragment that adds no behavior of its own.
 */
package com.zenvevik.snipper.baseclasses;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment
{
}
