/*
 * Hosts `SuggestedUsersFragment` in a plain container and puts a custom continue button in the
 * action bar that closes the screen. The result code is set at creation, so the caller sees OK
 * whether the user presses continue or leaves another way.
 */
package com.zenvevik.snipper;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.fragment.SuggestedUsersFragment;

public class SuggestedUsersFragmentActivity extends BaseFragmentActivity {
	
	private final String TAG = SuggestedUsersFragmentActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, and nothing later changes it, so both `finish()` from the
		// continue button and a back press deliver it.
		setResult(RESULT_OK); // always return OK
		
		setContentView(R.layout.basic_fragment_container_layout);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		SuggestedUsersFragment frag = new SuggestedUsersFragment();

		// `replace` leaves only this fragment in the container. After recreation, `onCreate` runs
		// again and a fresh fragment replaces the old one.
		ft.replace(R.id.container, frag);

		ft.commit();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final LayoutInflater inflater = LayoutInflater.from(this);

		// Inflated with no parent because the view becomes the menu item's action view.
		View v = inflater.inflate(R.layout.action_bar_continue_button, null);
		View continueButton = v.findViewById(R.id.continue_button);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Empty title: the item shows only its action view.
		MenuItem item = menu.add("");
		item.setActionView(v);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}

}
