/*
 * Shows device contacts that have an email address: users returned by the server come first, then
 * the remaining contacts. GetContactsTask, started in onCreate, reads contacts and their emails
 * off the main thread. It keeps those with a name and a valid email, sorted by name, and collects
 * every valid email. Its onPostExecute sends the emails in pieces of SERVER_MAX_QUERY, one
 * FetchEmailFriendsOnSnipperTask per piece. Once every piece has answered, contacts matching a
 * returned user's email are dropped and the adapter is filled.
 */
package com.zenvevik.snipper.fragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.adapters.UserLinearListAdapter;
import com.zenvevik.snipper.asynctasks.FetchEmailFriendsOnSnipperTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.helpers.EmailValidator;
import com.zenvevik.snipper.models.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RegisterContactsFragment extends Fragment {
  private String TAG = RegisterContactsFragment.class.getSimpleName();
  private UserLinearListAdapter mAdapter;
  private ScrollView mEmptyView;
  private ListView mListView;
  /**
   * Contacts with a name and a valid email, sorted by display name; once all lookups end, those
   * matching a returned user are removed.
   */
  private List<User> mUsersEmailList = new ArrayList<User>();
  /**
   * Users returned by the successful lookups, gathered across all pieces.
   */
  private List<User> mSnipperUsers = new ArrayList<User>();
  private View mProgress;
  private ContentResolver contentResolver;

  private Uri QUERY_URI = ContactsContract.Contacts.CONTENT_URI;
  private String CONTACT_ID = ContactsContract.Contacts._ID;
  private String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

  private Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
  private String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
  private String EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;

  private String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
  private String STARRED_CONTACT = ContactsContract.Contacts.STARRED;
  /**
   * Every valid email found, possibly several per contact, in contact order; this is the list sent
   * to the server.
   */
  private ArrayList<String> mFriendEmailList = new ArrayList<String>();
  /**
   * Largest number of emails sent in one lookup.
   */
  private int SERVER_MAX_QUERY = 299;
  private GetContactsTask getContactsTask;
  /**
   * Running lookups keyed by their email piece; ArrayList equality compares elements, so the keys
   * match by content.
   */
  private final Map<List<String>, FetchEmailFriendsOnSnipperTask> mFetchEmailFriendsTasks = new HashMap<List<String>, FetchEmailFriendsOnSnipperTask>();

  /**
   * Number of pieces answered so far; the list is filled when it equals the piece count.
   */
  private int taskCounter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    contentResolver = getActivity().getContentResolver();

    getContactsTask = new GetContactsTask();
    getContactsTask.execute();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View v = inflater.inflate(R.layout.register_connect_contacts_fragment_layout, null, false);

    mListView = (ListView) v.findViewById(R.id.list);
    mEmptyView = (ScrollView) v.findViewById(R.id.with_no_results);
    mEmptyView.setVisibility(View.VISIBLE);
    mProgress = v.findViewById(R.id.progress);
    mProgress.setVisibility(View.VISIBLE);
    mAdapter = new UserLinearListAdapter(getActivity());
    mListView.setAdapter(mAdapter);
    mListView.setVisibility(View.GONE);
    mEmptyView.setVisibility(View.VISIBLE);
    // the contacts task fills the lists in the background until it has finished
    if (getContactsTask.getStatus() == AsyncTask.Status.FINISHED) {
      updateAdapter();
    }

    return v;
  }

  private void getContacts() {
    final String[] projection = new String[]{CONTACT_ID, DISPLAY_NAME, HAS_PHONE_NUMBER, STARRED_CONTACT};

    final String selection = null;

    final Cursor cursor = contentResolver.query(QUERY_URI, projection, selection, null, null);

    // Each contact costs two more queries, for email and picture, which is why this runs only
    // inside the background task.
    while (cursor.moveToNext()) {
      User contact = getContact(cursor);
      // A contact with no valid email keeps a null mEmail and is skipped, as is one with no name.
      if (!TextUtils.isEmpty(contact.mEmail) && !TextUtils.isEmpty(contact.mDisplayName)) {
        mUsersEmailList.add(contact);
      }
    }

    cursor.close();

    if (mUsersEmailList != null && mUsersEmailList.size() != 0) {
      // compareTo is case-sensitive, so "Zoe" sorts before "adam".
      Collections.sort(mUsersEmailList, new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
          return lhs.getDisplayName().compareTo(rhs.getDisplayName());
        }
      });
    }
  }

  private User getContact(Cursor cursor) {

    final String contactId = cursor.getString(cursor.getColumnIndex(CONTACT_ID));
    final String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));

    final Uri uri = Uri.withAppendedPath(QUERY_URI, String.valueOf(contactId));
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    final String intentUriString = intent.toUri(0);

    Contact contact = new Contact();
    contact.id = Integer.valueOf(contactId);
    contact.name = name;
    contact.uriString = intentUriString;

    // Both lookups query the email rows for this contact id.
    getEmail(contactId, contact);
    getPicture(contactId, contact);

    User user = new User();
    user.mEmail = contact.email;
    user.mDisplayName = contact.name;
    user.mProfilePicUrl = contact.pic;

    return user;
  }

  private void getEmail(final String contactId, Contact contact) {
    final Cursor emailCursor = contentResolver.query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID + " = ?", new String[]{contactId}, null);
    while (emailCursor.moveToNext()) {
      final String email = emailCursor.getString(emailCursor.getColumnIndex(EMAIL_DATA));
      // When a contact has several valid emails, each one is added to mFriendEmailList, but only
      // the last one read stays on the contact.
      if (!TextUtils.isEmpty(email) && EmailValidator.isEmailValid(email)) {
        contact.email = email;
        mFriendEmailList.add(email);
      }
    }
    emailCursor.close();
  }

  private void getPicture(final String contactId, Contact contact) {
    final Cursor emailCursor = contentResolver.query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID + " = ?", new String[]{contactId}, null);
    while (emailCursor.moveToNext()) {
      // The thumbnail is read from the contact columns carried on the email rows; the last
      // non-empty one wins.
      final String pic = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));
      if (!TextUtils.isEmpty(pic)) {
        contact.pic = pic;
      }
    }
    emailCursor.close();
  }

  private void updateAdapter() {

    // Fills only when there is something to show: contacts together with an adapter, or users
    // returned by the lookups. Otherwise the progress and empty views stay as they are.
    if ((mAdapter != null && mUsersEmailList.size() > 0) || mSnipperUsers.size() > 0) {
      mAdapter.clear();

      // Returned users come first, then the remaining contacts, each in its list's order.
      for (User user : mSnipperUsers) {
        mAdapter.add(user);
      }

      for (User user : mUsersEmailList) {
        mAdapter.add(user);
      }

      mListView.setVisibility(View.VISIBLE);
      mProgress.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.GONE);

      mAdapter.notifyDataSetChanged();
    }

  }

  /**
   * We break down the email list into pieces that are reasonable in size for a server query.
   *
   * @param bigList the full list of emails
   * @param n the maximum size of each piece
   * @return List of List of String, each inner list containing, at most, n elements
   */
  private List<List<String>> chopListIntoPieces(ArrayList<String> bigList, int n) {
    List<List<String>> pieces = new ArrayList<List<String>>();

    int size = bigList.size();
    // Example: 650 emails with n of 299 give the ranges 0–299, 299–598 and 598–650, that is pieces
    // of 299, 299 and 52; an empty list gives no pieces.
    for (int i = 0; i < size; i += n) {
      pieces.add(
              new ArrayList<String>(
                      bigList.subList(
                              i,
                              Math.min(size, i + n)
                      )
              )
      );
    }

    return pieces;
  }

  private class GetContactsTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      getContacts();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      if (mFriendEmailList.size() > 0) {
        //chunk out the email lists as we only send a reasonable number of emails per single
        //query

        final List<List<String>> emailPieces = chopListIntoPieces(mFriendEmailList, SERVER_MAX_QUERY);
        // Number of lookups to wait for before the list is shown.
        final int totalTask = emailPieces.size();
        for (List<String> list : emailPieces) {

          final FetchEmailFriendsOnSnipperTask task = new FetchEmailFriendsOnSnipperTask(new HttpOutcomeListener() {
            @Override
            public void onResult(HttpResult result) {
              switch (result) {
                default:
                  Log.w(TAG, "Failed to retrieve user details for user ");
                  // falls through: the piece is answered all the same, with no users found
                case OK:

                  // A piece is counted only while its task is in the map; each task is put there
                  // right after it starts.
                  final FetchEmailFriendsOnSnipperTask listFriendsTask = mFetchEmailFriendsTasks.get(list);
                  if (listFriendsTask != null) {

                    Iterator<Map.Entry<List<String>, FetchEmailFriendsOnSnipperTask>> it = mFetchEmailFriendsTasks.entrySet().iterator();

                    while (it.hasNext()) {
                      final Map.Entry<List<String>, FetchEmailFriendsOnSnipperTask> entry = it.next();
                      if (entry.getValue() == null) {
                        it.remove(); // avoids a ConcurrentModificationException
                      }
                    }

                    // Only a successful piece adds users; a failed one still counts toward the
                    // total.
                    if (result == HttpResult.OK) {
                      mSnipperUsers.addAll(listFriendsTask.getUserList());
                    }
                    taskCounter++;

                    // Runs once, when the last piece answers, whatever order the pieces come back
                    // in.
                    if (taskCounter == totalTask) {
                      if (mSnipperUsers != null && mSnipperUsers.size() > 0) {
                        for (User u : mSnipperUsers) {
                          String email = u.mEmail;
                          // Removing shifts later contacts down, so index steps back to check the
                          // one now in this slot. Example: a removal at 1 sets index to 0, and the
                          // loop's increment then checks the former index 2 at 1.
                          for (int index = 0; index < mUsersEmailList.size(); index++) {
                            if (email.equalsIgnoreCase(mUsersEmailList.get(index).mEmail)) {
                              mUsersEmailList.remove(index);
                              index--;
                            }
                          }
                        }
                      }

                      mProgress.setVisibility(View.GONE);
                      updateAdapter();
                    }
                  }
                  break;
              }

            }
          }, list);
          task.execute();

          mFetchEmailFriendsTasks.put(list, task);
        }

      } else {
        // With no emails no lookups run, so nothing will fill the list; only the progress is
        // hidden, and the empty view stays.
        mProgress.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Holds one contact while it is read; getContact copies its email, name and picture into a User.
   */
  private class Contact {
    public int id;
    public String name;
    public String uriString;
    public String email;
    public String pic;
  }
}
