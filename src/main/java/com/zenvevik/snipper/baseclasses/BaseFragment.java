/*
 * Empty subclass of the support-library Fragment that adds no state or behavior.
 */
package com.zenvevik.snipper.baseclasses;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment
{
}
