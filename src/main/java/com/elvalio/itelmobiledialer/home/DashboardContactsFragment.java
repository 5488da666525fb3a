/*
 * Shows contacts as an alphabetical RecyclerView list with letter section headers, a side letter
 * index, search filtering and multi-select deletion. A loader queries DialerDatabase with the
 * current searchQuery. When its cursor arrives, handleLoadedCursor builds sectionPositions (the
 * first row of each letter) for the index fragment and hands the cursor to ContactsAdapter, whose
 * view holders read their row at bind time. Long-pressing a row enters delete mode; deleteMode and
 * selectedKeys are shared by the fragment, the adapter and the menu, and the parent activity is
 * told to switch its GUI and can send DELETE_CONTENT or CANCEL_SELECTION back. A local broadcast
 * rebinds every row when subscriber info or profile pictures change.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.ContactNumbersIndex;
import com.elvalio.itelmobiledialer.data.LastOnlineHelper;
import com.elvalio.itelmobiledialer.data.ProfileImages;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseAccess;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.Refreshable;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.RecyclerViewHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DashboardContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Controllable, Refreshable, ContactAddListener {
	
	private static final String[] PROJECTION = new String[] {
		ContactsContract.Contacts.LOOKUP_KEY,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.PHOTO_URI
	};

    /**
     * onCreateLoader and handleLoadedCursor act only on this id; any other id gets a null loader
     * and its results are ignored.
     */
    final static int CONTACTS_LOADER_ID = 50;
    /**
     * getItemViewType returns this for every position, and onCreateViewHolder inflates a holder
     * only for this type.
     */
    final static int VIEW_TYPE_NORMAL_ITEM = 5000;

	RecyclerView contactsList;
	LinearLayout emptyListHolder;
	ContactsAdapter adapter; 

	Controllable parentController;
	
	/**
	 * Filled by ContactViewHolder.bind for each adapter position, so it covers only rows that have
	 * been bound so far.
	 */
	SparseBooleanArray headerFlags = new SparseBooleanArray();
	SparseArray<String> sectionLetters = new SparseArray<String>();
	/**
	 * Maps an upper-cased first letter to the cursor position of the first row starting with it;
	 * cleared and rebuilt on each load, then passed to the index fragment. Example: Adam, Alice,
	 * Bob gives {A=0, B=2}.
	 */
	Map<String, Integer> sectionPositions = new HashMap<String, Integer>();
	
	RecyclerView.LayoutManager itemLayoutManager;
	
	LinearLayoutManager linearLayoutManager;
	ListView indexListView;
	
	ContactIndexFragment indexFragment = null;
	FrameLayout indexHolder;

	/**
	 * An empty string means no filter; it is read by queryContacts each time the loader runs.
	 */
	String searchQuery = "";
	boolean deleteMode = false;
	/**
	 * Lookup keys of rows checked in delete mode; it is cleared on both entering and leaving
	 * delete mode, so a selection never outlives one delete session.
	 */
	HashSet<String> selectedKeys = new HashSet<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TestRunTracker.TimerTracker.start(TimerType.CONTACTS);
		android.view.View contactsFragmentRootView = inflater.inflate(R.layout.phone_book_layout, container, false);
		// The hosting activity must implement Controllable, or this cast throws
		// ClassCastException.
		parentController = (Controllable) getActivity();
		contactsList = contactsFragmentRootView.findViewById(R.id.rv);

		indexListView = (ListView) contactsFragmentRootView.findViewById(R.id.lvIndex);
		indexHolder = (FrameLayout) contactsFragmentRootView.findViewById(R.id.indexFragmentHolderPhoneBook);
		// Stays hidden until a load returns rows and showList reveals it.
		indexHolder.setVisibility(View.GONE);
		
		setupEmptyState(contactsFragmentRootView);
		
		itemLayoutManager = new LinearLayoutManager(getActivity());
		contactsList.setLayoutManager(itemLayoutManager);
		linearLayoutManager = (LinearLayoutManager) contactsList.getLayoutManager();

		adapter = new ContactsAdapter(getActivity());
		contactsList.setAdapter(adapter);
		// Registers the adapter as the ItemActionListener, whose onDeleteItem asks for
		// confirmation before deleting a single contact.
		RecyclerViewHelper.attachItemActionListener(getActivity(), contactsList, adapter);
		
		// Added before the loader starts, so handleLoadedCursor can normally hand the index
		// fragment its map.
		showIndexFragment();
		
		contactsFragmentRootView.setFocusableInTouchMode(true);
		contactsFragmentRootView.requestFocus();
		
		// The receiver registered here is unregistered in onDestroyView.
		getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);

		IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileChangeReceiver, intentFilter);

		return contactsFragmentRootView;
	}

	private void setupEmptyState(android.view.View contactsFragmentRootView) {
		emptyListHolder = (LinearLayout) contactsFragmentRootView.findViewById(R.id.llEmptyListHolder);
		TextView emptyListDescriptionView = (TextView) contactsFragmentRootView.findViewById(R.id.tvEmptyListDescription);
		ImageView emptyListIconView = (ImageView) contactsFragmentRootView.findViewById(R.id.ivEmptyListIcon);

		// The empty state is shown whenever a load yields no rows or the adapter has no open
		// cursor.
		emptyListDescriptionView.setText(getString(R.string.noContactFound));
		emptyListIconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), 2131231471));
	}

	@Override
	public void onResume() {
		super.onResume();
		// getView is null when no view exists yet or any longer, and then all key setup is
		// skipped.
		if (getView() != null) {
			// Coming back to the fragment always ends delete mode and drops the selection.
			if (deleteMode) {
				exitDeleteMode();
			}

			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			// Back ends delete mode first; only outside delete mode does it ask the parent for the
			// first tab. Only the ACTION_UP of back is consumed; every other event returns false
			// and passes on.
			getView().setOnKeyListener(new android.view.View.OnKeyListener() {
				@Override
				public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
						if(keyCode == KeyEvent.KEYCODE_BACK ) {
							if(deleteMode) {
								exitDeleteMode();
							} else {
								parentController.onControlRequest(ControlRequestType.SWITCH_TO_FIRST_TAB);
							}
							return true;
						}
					}

					return false;
				}
			});
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
		    case CONTACTS_LOADER_ID:
		    	TestRunTracker.recordHit(TestType.ALL_CONTACTS_LOADER);
                // queryContacts reads searchQuery when the load runs, so setting searchQuery and
                // restarting the loader yields filtered rows.
                loader = new ContactCursorLoader(getActivity()) {
                     @Override
					public Cursor queryContacts() {
                        try {
							DialerDatabase dialerDB = DialerDatabase.getInstance(getActivity());
							Cursor cursor = dialerDB.searchContactsByName(searchQuery);
                            // An empty result is closed and turned into null, so
                            // handleLoadedCursor sees either null or a cursor with rows.
                            if (cursor != null && cursor.moveToFirst()) {
                                // Attaches the cursor to subscriberPresenceUri before it is
                                // returned.
                                setCursorNotificationUri(cursor, DialerDatabase.subscriberPresenceUri);
                                return cursor;
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            return null;
                        }
                        catch (SQLiteException e) {
                            app.logging.AppLogger.logException(e);
                            return null;
                        }
                    }
                };
                break;
            default:
                break;
        }
        return loader;
    }


    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadedCursor(loader, cursor);
    }

    private void handleLoadedCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
		    case CONTACTS_LOADER_ID:
		        // Null or empty results clear the adapter and show the empty layout.
		        if(cursor == null || cursor.getCount() == 0) {
					if (adapter != null) {
						adapter.swapCursor(null);
					}

		        	showEmptyState();
		        } else {
		        	showList();
		        	if (cursor.moveToFirst() && cursor.getCount() > 0) {
						buildSectionIndex(cursor);

						if (indexFragment != null) {
							indexHolder.setVisibility(android.view.View.VISIBLE);
							// The index fragment gets the RecyclerView to scroll and the
							// letter-to-position map to scroll by.
							indexFragment.setLayoutManager(contactsList);
							indexFragment.setIndexMap(sectionPositions);
						}
						
						// buildSectionIndex leaves the cursor past the last row, so it is reset
						// before the adapter receives it.
						cursor.moveToFirst();
						
						if (adapter != null) {
							adapter.swapCursor(cursor);
						}
					}

                }

                // Stops the timer started in onCreateView on every contacts load, empty ones and
                // reloads included.
                TestRunTracker.TimerTracker.stop(TimerType.CONTACTS);
                break;
            default:
                break;
        }
    }
	
	/**
	 * Walks every row and compares its upper-cased first character with the previous row's,
	 * recording the position wherever it changes. Trace: Adam(0), alice(1), Bob(2) puts A=0, skips
	 * alice because A equals A, then puts B=2. Unlike ContactInfo, non-letters keep their own key
	 * rather than "#". If a letter reappears after a different one, its later position overwrites
	 * the earlier. An empty name makes substring throw.
	 */
	private void buildSectionIndex(Cursor cursor) {
		sectionPositions.clear();
		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String currentLetter = name.substring(0, 1).toUpperCase();

				if (cursor.getPosition() == 0) {
					sectionPositions
							.put(currentLetter, 0);
				} else {
					// Steps back to read the previous name and forward again, so the loop's
					// moveToNext continues from the current row.
					cursor.moveToPrevious();
					name = cursor.getString(cursor.getColumnIndex("name"));
					cursor.moveToNext();
					String previousLetter = name.toUpperCase()
							.substring(0, 1);

					if (!currentLetter.equals(previousLetter)) {
						sectionPositions.put(currentLetter, cursor.getPosition());
					}
				}
				
			} while (cursor.moveToNext());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's cursor so that rows are no longer read from it.
		if (adapter != null) {
			adapter.swapCursor(null);
		}
    }

	@Override
	public void onDestroyView() {
		// Stops the loader together with the receiver, pairing the setup done in onCreateView.
		getLoaderManager().destroyLoader(CONTACTS_LOADER_ID);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileChangeReceiver);
		super.onDestroyView();
	}

	/**
	 * Adds the index fragment into its holder under a tag; any exception is logged rather than
	 * thrown.
	 */
	private void showIndexFragment() {
		try {
			indexFragment = new ContactIndexFragment();
			getChildFragmentManager().beginTransaction().add(R.id.indexFragmentHolderPhoneBook,
					indexFragment, "IndexFragmentTag").commit();
		} catch (Exception e) {
			app.logging.AppLogger.logException(e);
		}
	}
	
	@Override
	public void onControlRequest(ControlRequestType controllablePurpose) {
		// DELETE_CONTENT opens the confirmation for the selected keys, CANCEL_SELECTION leaves
		// delete mode, and every other request is ignored.
		if (controllablePurpose == ControlRequestType.DELETE_CONTENT) {
			confirmDelete();
		} else if (controllablePurpose == ControlRequestType.CANCEL_SELECTION) {
			exitDeleteMode();
		}
	}

	/**
	 * Snapshot of the cursor's current row: name, number, lookup key, photo and section letter. A
	 * null cursor leaves every field null.
	 */
	final class ContactInfo {
		String name, number;
		String lookupKey;
		String photoUri;
		String sectionLetter = null;

        public ContactInfo(Cursor cursor) {
        	if (cursor == null) {
        		return;
        	}

        	name = cursor.getString(cursor.getColumnIndex("name"));
        	lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
        	number = cursor.getString(cursor.getColumnIndex("number"));

			// A profile image stored for the number takes precedence over the photo_uri column.
			photoUri = ProfileImages.getProfileImagePath(getActivity(), number);
			if (photoUri == null) {
				photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
			}
    		
        	// The first row of a section gets its first character, or "#" when that character
        	// upper-cased falls outside A to Z; other rows get " ". Example: "9Lives" first in its
        	// section gives "#", "bob" gives "b", which bind upper-cases.
        	if (isFirstInSection(cursor)) {
        		String section = name.substring(0, 1);
        		
        		char sectionChar = Character.toUpperCase(section.charAt(0));
        		if (sectionChar < 'A' || sectionChar > 'Z') {
    				sectionLetter = "#";
    			} else {
    				sectionLetter = section;
    			}
        	} else {
				sectionLetter = " ";
    		}
        }

        /**
         * True only for the first row of a section, since other rows hold " ".
         */
        public final boolean hasSectionHeader() {
			return sectionLetter != null && !sectionLetter.equals(" ");
		}

        /**
         * Compares upper-cased first characters with the previous row, moving the cursor back and
         * then forward so the caller's position is restored. Position 0 always starts a section.
         */
        private boolean isFirstInSection(Cursor cursor) {
            if (cursor.getPosition() == 0) {
                return true;
			}

            String name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.moveToPrevious();
            String previousName = cursor.getString(cursor.getColumnIndex("name"));
            cursor.moveToNext();

            String currentSection = name.toUpperCase().substring(0, 1);
            String previousSection = previousName.toUpperCase().substring(0, 1);

            return !currentSection.equals(previousSection);
        }

    }
	
	/**
	 * The index is hidden with the empty state and shown again by showList.
	 */
	private void showEmptyState() {
		emptyListHolder.setVisibility(View.VISIBLE);
		indexHolder.setVisibility(View.GONE);
	}
	
	private void showList() {
		emptyListHolder.setVisibility(View.GONE);
		indexHolder.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisible()) {
			if (!isVisibleToUser) {
				if (deleteMode) {
					exitDeleteMode();
				}
				
				if (!searchQuery.equals("")) {
					searchQuery = "";
					getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
				}
			}
		}
	}

	@Override
	public void applyFilter(String query) {
		searchQuery = query;
		if (isVisible()) {
			getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
		}
	}

	@Override
	public void refresh() {
		try {
			if (isVisible()) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				startActivity(intent);
			}

		} catch (Exception e) {
			app.logging.AppLogger.logException(e);
		}
	}

	/**
	 * Reads rows from the loader's cursor by position, both at bind time and when a listener
	 * fires. swapCursor replaces the cursor without closing the previous one and rebinds
	 * everything.
	 */
	public final class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewHelper.ItemActionListener {
		Context context;
		Cursor cursor = null;

		public ContactsAdapter(Context context) {
			this.context = context;
		}

		protected final void swapCursor(Cursor c) {
			cursor = c;
			notifyDataSetChanged();
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder vh = null;
			if (viewType == VIEW_TYPE_NORMAL_ITEM) {
				android.view.View view = LayoutInflater.from(context).inflate(R.layout.single_phonebook_entry, parent, false);
				vh = new ContactViewHolder(view);
			}
			return vh;
		}

		/**
		 * Each bind installs fresh listeners that capture position and read that row's lookup key
		 * from the shared cursor when they fire.
		 */
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ContactViewHolder viewHolder = (ContactViewHolder) holder;

			// A tap opens ContactDetailsActivity with the row's lookup key; a null key is only
			// logged.
			viewHolder.itemView.findViewById(R.id.mainContent).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					cursor.moveToPosition(position);
					String lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
					if (lookUpKey == null) {
						DebugLog.error("No look up key found");
					} else {
						Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
						DebugLog.debug("lookUpKey"+lookUpKey);
						intent.putExtra("KEY_LOOKUP_KEY", lookUpKey);
						startActivity(intent);
					}
				}
			});

			CheckBox markCheckBox = (CheckBox) viewHolder.itemView.findViewById(R.id.cbMarkIt);
			// bind() sets the box from selectedKeys after this listener is attached, so that call
			// re-adds or removes the same key and leaves the set unchanged.
			markCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					cursor.moveToPosition(position);
					String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
					if (isChecked) {
						selectedKeys.add(lookupKey);
					} else {
						selectedKeys.remove(lookupKey);
					}
				}
			});

			viewHolder.itemView.findViewById(R.id.mainContent).setOnLongClickListener(new android.view.View.OnLongClickListener() {
				@Override
				public boolean onLongClick(android.view.View v) {
					// enterDeleteMode clears the selection first, then selectRow adds the pressed
					// row and rebinds all rows so their checkboxes appear.
					enterDeleteMode();
					selectRow(position);
					return true;
				}
			});

			viewHolder.bind();
		}

		private void selectRow(int position) {
			cursor.moveToPosition(position);
			String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
			selectedKeys.add(lookupKey);

			notifyDataSetChanged();
		}

		/**
		 * Besides counting, this toggles the empty and list layouts each time the RecyclerView
		 * asks. A null or closed cursor counts as zero rows.
		 */
		@Override
		public final int getItemCount() {
			int count = 0;
			if (cursor == null || cursor.isClosed()) {
				showEmptyState();
			} else {
				showList();
				count = cursor.getCount();
			}

			return count;
		}

		final class ContactViewHolder extends RecyclerView.ViewHolder {

			TextView sectionLetterView;
			TextView nameView;
			RoundedImageView photo;
			RelativeLayout headerHolder;
			ImageView borderView;
			android.view.View onlineStatusView;
			CheckBox markCheckBox;

			private ContactViewHolder(android.view.View itemView) {
				super(itemView);

				photo = (RoundedImageView) itemView.findViewById(R.id.ivPhoneContactImage);
				sectionLetterView = (TextView) itemView.findViewById(R.id.tvSectionLetter);
				nameView = (TextView) itemView.findViewById(R.id.tvName);
				headerHolder = (RelativeLayout) itemView.findViewById(R.id.phoneContactHeaderHolder);
				borderView = (ImageView) itemView.findViewById(R.id.ivContactImageCircularBorder);
				markCheckBox = (CheckBox) itemView.findViewById(R.id.cbMarkIt);
				onlineStatusView = itemView.findViewById(R.id.onlineStatus);
			}

			/**
			 * Reads the row at getAdapterPosition and records its header flag and section letter
			 * under that position before filling the views.
			 */
			public final void bind() {
				if (cursor == null) {
					return;
				}
				try {
					int phoneBookEntryPosition = getAdapterPosition();

					cursor.moveToPosition(phoneBookEntryPosition);

					ContactInfo contact = new ContactInfo(cursor);

					headerFlags.put(phoneBookEntryPosition, contact.hasSectionHeader());
					sectionLetters.put(phoneBookEntryPosition, contact.sectionLetter);

					// Rows with " " hide the header, so a letter shows only above the first
					// contact of its section.
					if (contact.sectionLetter.toUpperCase().equals(" ")) {
						headerHolder.setVisibility(View.GONE);
					} else {
						headerHolder.setVisibility(View.VISIBLE);
						sectionLetterView.setText(contact.sectionLetter.toUpperCase());
					}

					nameView.setText(contact.name);

					String imagePath = null;
					boolean isOnline = false;

					// Contacts listed in numbersByLookupKey get a red border; the contact counts
					// as online if any of its numbers is, and the first number with a stored
					// profile image supplies the photo. Example: numbers n1 and n2 with only n2
					// online shows the online dot. Other contacts get a gray border and no dot.
					if (ContactNumbersIndex.numbersByLookupKey.containsKey(contact.lookupKey)) {
						for (String number : ContactNumbersIndex.numbersByLookupKey.get(contact.lookupKey)) {
							isOnline |= LastOnlineHelper.isOnline(number);
							if (imagePath == null) {
								imagePath = ProfileImages.getProfileImagePath(getActivity(), number);
							}
						}
						borderView.setBackgroundResource(R.drawable.circular_border_red);
					} else {
						borderView.setBackgroundResource(R.drawable.circular_border_gray);
					}

					if (isOnline) {
						onlineStatusView.setVisibility(android.view.View.VISIBLE);
					} else {
						onlineStatusView.setVisibility(android.view.View.GONE);
					}

					if (imagePath != null) {
						contact.photoUri = imagePath;
					}

					ImageUtil.loadImage(getActivity(), contact.photoUri, photo, contact.name);

					// The checkbox shows only in delete mode, and its checked state comes from
					// selectedKeys, so recycled views reflect the selection.
					if (deleteMode) {
						markCheckBox.setVisibility(View.VISIBLE);
					} else {
						markCheckBox.setVisibility(android.view.View.GONE);
					}

					if (selectedKeys.contains(contact.lookupKey)) {
						markCheckBox.setChecked(true);
					} else {
						markCheckBox.setChecked(false);
					}
				} catch (SQLException e) {
					app.logging.AppLogger.logException(e);
				}
			}
		}

		@Override
		public final int getItemViewType(int position) {
			return VIEW_TYPE_NORMAL_ITEM;
		}

		@Override
		public void onDeleteItem(int position) {
			cursor.moveToPosition(position);
			final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
			final String name = cursor.getString(cursor.getColumnIndex("name"));

			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Delete Contact");
			alert.setMessage("Are you sure you want to delete contact information of " + name);
			alert.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes removes the contact from the app database and from the system contacts
					// by lookup URI.
					DatabaseAccess.ContactDao.deleteContact(lookupKey);
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
					getActivity().getContentResolver().delete(uri, null, null);
					dialog.dismiss();
				}
			});

			// Never Mind and cancel rebind every row, so the item at this position is redrawn.
			alert.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
					dialog.dismiss();
				}
			});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					adapter.notifyDataSetChanged();
				}
			});

			alert.create().show();
		}
	}

	/**
	 * Does nothing with an empty selection. Yes deletes each selected contact from the system
	 * contacts and the app database; every way of closing the dialog ends delete mode and clears
	 * the selection.
	 */
	private void confirmDelete() {
		if (selectedKeys.size() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Delete Contact");
			alert.setMessage("Are you sure you want to delete " + selectedKeys.size() + " contacts");
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (String key : selectedKeys) {
								Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
								getActivity().getContentResolver().delete(uri, null, null);
								DatabaseAccess.ContactDao.deleteContact(key);
							}

							exitDeleteMode();
							dialog.dismiss();
						}
					});

			alert.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitDeleteMode();
							dialog.dismiss();
						}
					});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							exitDeleteMode();
						}
					});

			alert.create().show();
		}

	}

	/**
	 * deleteMode is set false before the rebind so bind hides every checkbox; the index regains
	 * its standard_32 width and the menu is rebuilt so the add item shows again.
	 */
	private void exitDeleteMode() {
		parentController.onControlRequest(ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
		deleteMode = false;

		ViewGroup.LayoutParams params = indexHolder.getLayoutParams();
		params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.standard_32);
		indexHolder.setLayoutParams(params);
		
		selectedKeys.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * The index holder collapses to zero width while rows show checkboxes; deleteMode is set
	 * before the rebind so bind makes the checkboxes visible.
	 */
	private void enterDeleteMode() {
		parentController.onControlRequest(ControlRequestType.CHANGE_GUI_TO_DELETE_MODE);

		ViewGroup.LayoutParams params = indexHolder.getLayoutParams();
		params.width = 0;
		indexHolder.setLayoutParams(params);

		selectedKeys.clear();
		deleteMode = true;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contacts, menu);

		MenuItem addMenuItem = menu.findItem(R.id.menu_add);

		// The add item is hidden while in delete mode; exitDeleteMode and enterDeleteMode
		// invalidate the menu to reapply this.
		if (deleteMode) {
			addMenuItem.setVisible(false);
		} else {
			addMenuItem.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add:
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				getActivity().startActivity(intent);
				break;
		}

		return false;
	}

	/**
	 * Both signals just rebind all rows, which recomputes online dots and photos in bind; intents
	 * without extras or with other keys are ignored.
	 */
	BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();

			if(b!=null) {
				if(b.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")) {
					adapter.notifyDataSetChanged();
				} else if(b.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
}
