/*
 * A drawer menu entry that holds a search box rather than a plain label: the inflated row has a
 * text field and a button. Either the keyboard's search action or a button tap trims the text and,
 * when it is not empty, opens SearchUsersFragmentActivity with it as the "query" extra. The field
 * is then cleared and loses focus. isEnabled returning false and a null click listener leave the
 * row itself inert, so only its child views respond.
 */
package com.zenvevik.snipper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

class SearchMenuItem implements DrawerMenuItem {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public View getView(final Context context) {
        LayoutInflater factory = LayoutInflater.from(context);

        // Inflated without a parent, so the root's layout attributes are not applied here and the
        // drawer list supplies the row's layout params.
        final View customItem = factory.inflate(R.layout.drawer_menu_search_field, null);

        final EditText searchView = ((EditText) customItem.findViewById(R.id.search_input));
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; any other editor action returns false and
                // gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchView.getText().toString()
                            .trim();

                    // Make sure the query isnt empty
                    if (!TextUtils.isEmpty(query)) {

                        // Run the search in a different activity
                        doSearch(context, query);

                        // Clear text
                        searchView.setText(null);
                        searchView.clearFocus();

                        // True is returned only when a search actually ran; an empty query falls
                        // through to return false.
                        return true;
                    }
                }

                return false;
            }
        });

        final View searchButton = customItem.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String query = searchView.getText().toString().trim();

                // Make sure the query isnt empty
                if (!TextUtils.isEmpty(query)) {

                    // Run the search in a different activity
                    doSearch(context, query);

                    // Clear text
                    searchView.setText(null);
                    searchView.clearFocus();
                }
            }
        });

        return customItem;

    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return null;
    }

    /**
     * Both the editor action and the button route through here, so the target screen and the
     * "query" extra key are set in one place.
     */
    protected void doSearch(Context context, String query) {
        Intent intent = new Intent(context, SearchUsersFragmentActivity.class);
        intent.putExtra("query", query);
        context.startActivity(intent);
    }

}
