/*
 * Keeps the app's local SQLite store "mobiledialer.db" behind one shared instance: call history,
 * one-to-one and group messages, groups, subscribers and their contact lookup keys, a mirror of
 * the device contacts, and subscribed packages. Write methods build ContentValues, call the
 * DatabaseHelper's database and then notify content URIs so that observers reload. Read methods
 * either return a live Cursor that the caller must close, or copy rows into lists and model
 * objects and close the cursor themselves. SubscriberInfo and SubscribedPackage objects also carry
 * message rows, with their fields mapped onto message columns in fixed pairs that the save,
 * duplicate-check and lookup methods all rely on. The constructor marks every subscriber with
 * presence state 4, so each new instance starts from that state.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.common.ProviderUris;
import com.elvalio.itelmobiledialer.data.MissedCallCounter;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.home.RecentCallsFragment;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Core database helper containing the crucial methods for subscriber related
 * queries
 */

public class DialerDatabase {
	/**
	 * Owns the connection used by most methods; a few methods instead open their own handle with
	 * openOrCreateDatabase and close it when they finish.
	 */
	DatabaseHelper dbHelper;

	/**
	 * Used only when getInstance is first reached with a null context, so setContext must run
	 * before such a call or the helper is built with a null context.
	 */
	private static Context fallbackContext;


	private static DialerDatabase instance; // Singleton instance

	public static void setContext( Context context ){
		fallbackContext = context;
	}


	/**
	 * Application context taken from the caller's context, so the singleton does not hold an
	 * Activity; it is used for content notifications, services, preferences and contact lookups.
	 */
	private Context applicationContext;

	/**
	 * Building the instance also resets the presence of every subscriber, so any instance created
	 * after close() starts again with all subscribers at state 4.
	 */
	private DialerDatabase( Context context ){
		if ( context != null ) {
			applicationContext = context.getApplicationContext();
		}
		else
			applicationContext = fallbackContext;
		dbHelper = new DatabaseHelper( applicationContext, "mobiledialer.db" );
		resetSubscriberPresence();
	}

	/**
	 * Clears the singleton after closing the helper, so the next getInstance call builds a fresh
	 * instance and a new helper.
	 */
	public final void close(){
		dbHelper.close();
		instance = null;
	}

	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both passed the outer test from building two instances.
	 * Only the context passed on the first call is used.
	 */
	public static DialerDatabase getInstance( Context context ){
		if ( instance == null ) {
			synchronized ( DialerDatabase.class ) {
				if ( instance == null ) {
					instance = new DialerDatabase(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Write methods below notify different subsets of these URIs; a screen observing one of them
	 * reloads only after writes that name it.
	 */
	public final static Uri callLogUri = ProviderUris.LOG_URI;
	public final static Uri messagesUri = ProviderUris.SMS_LOG_URI;
	public final static Uri subscriberUri = ProviderUris.SUBSCRIBER_URI;
	public final static Uri messageLogUri = ProviderUris.MESSAGES_URI;
	public final static Uri groupMessagesUri = ProviderUris.MESSAGES_HISTORY_URI;
	public final static Uri packagesUri = ProviderUris.TOPUP_LOG_URI;
	public final static Uri contactsUri = ProviderUris.RECHARGE_TABLE_URI;
	public final static Uri subscriberPresenceUri = ProviderUris.CONTACTS_URI;

	/**
	 * Stores one call-history row; the record's fields go into the log columns in the pairs below,
	 * and a failed write is only logged.
	 */
	public final void insertCallLog( DataRecord log ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", log.name );
			cv.put( "type", Short.valueOf( log.flags ) );
			cv.put( "date", Long.valueOf( log.timestamp ) );
			cv.put( "duration", Long.valueOf( log.startTime ) );
			ActivityTracker.getInstance();
			cv.put( "call_type", Long.valueOf( log.endTime ) );
			cv.put( "is_video_call", log.synced );
			cv.put( "call_rate", log.amount );

			// processed_number uses the same NumberFormatter and precision that reloadContacts
			// uses for contacts.processed_number when the precision is above zero, so
			// searchCallLogs can join a call to a contact even when the raw numbers differ in
			// format.
			int digitPrecision = UserSession.getDigitPrecision();
			cv.put( "processed_number", NumberFormatter.format(log.name, digitPrecision));


			// SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, so the
			// notification and the missed-call count run only when a row was actually written.
			long id = dbHelper.getWritableDatabase().insert("log", null, cv);
			if ( id > 0 ) {
				applicationContext.getContentResolver().notifyChange(callLogUri, null);

				// type 2 is a missed call
				if ( log.flags == 2 && !RecentCallsFragment.isResumed ){
					// The counter grows only while the recent calls screen is not in the resumed
					// state, so calls that arrive while that screen is shown are not added to it.
					MissedCallCounter.incrementMissedCallCount();
				}
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Records an outgoing message row built from a package object: packageId becomes the number,
	 * groupId the callerid and packageName the content. getMessageByCallerId reads the row back
	 * with the same pairing.
	 */
	public final void insertSms( SubscribedPackage pkg ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", pkg.packageId );
			cv.put( "date", Long.valueOf( pkg.activationTime ) );
			cv.put( "callerid", pkg.groupId );
			// Written as read (notification 0) with messagetype 3, so the row adds nothing to the
			// unread sums in the log queries.
			cv.put( "notification", Short.valueOf( (short) 0) );
			cv.put( "messagecontent", pkg.packageName );
			cv.put( "messagetype", Short.valueOf( (short) 3) );
			cv.put( "deliverystatus", Short.valueOf( pkg.status ) );
			cv.put( "received", Long.valueOf( System.currentTimeMillis() ) );
			long id = dbHelper.getWritableDatabase().insert( "messages", null, cv );
			if ( id > 0 ) {
				applicationContext.getContentResolver().notifyChange( messagesUri, null );
				applicationContext.getContentResolver().notifyChange( messageLogUri, null );
				applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Translates a status code into a stored delivery status: 0 gives 200, 1 gives 404, and 2 or
	 * any other value gives 100. Every message row with that callerid is updated.
	 */
	public final void updateMessageStatusByCallerId( String callerId, int status ){
		int deliveryStatus = 100;
		switch ( status ) {
			case 0:
				deliveryStatus = 200;
				break;
			case 1:
				deliveryStatus = 404;
				break;
			case 2:
				deliveryStatus = 100;
				break;
			default:
				break;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Integer.valueOf( deliveryStatus ) );

			int rows = dbHelper.getWritableDatabase().update( "messages", cv, "callerid=?", new String[] { String.valueOf( callerId ) } );
			// Observers are told only when at least one row changed; an unknown callerid updates
			// nothing and sends no notification.
			if ( rows > 0 ) {
				applicationContext.getContentResolver().notifyChange( messagesUri, null );
				applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Attaches a query id to the message with this callerid, which lets
	 * updateMessageStatusByQueryId find the row later when only the query id is known.
	 */
	public final void updateMessageQueryId( String callerId, String queryId ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "query_id", queryId );
			int rows = dbHelper.getWritableDatabase().update( "messages", cv, "callerid=?", new String[]{callerId} );
			if ( rows > 0 ) {
				applicationContext.getContentResolver().notifyChange( messagesUri, null );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * This mapping differs from updateMessageStatusByCallerId: here 0 gives 404, 1 gives 200, and
	 * 2 or any other value gives 100.
	 */
	public final void updateMessageStatusByQueryId( String queryId, int status ){
		int deliveryStatus = 100;
		switch ( status ) {
			case 0:
				deliveryStatus = 404;
				break;
			case 1:
				deliveryStatus = 200;
				break;
			case 2:
				deliveryStatus = 100;
				break;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Integer.valueOf( deliveryStatus ) );

			// The row count is not checked, so observers are notified even when no row carries
			// this query id.
			dbHelper.getWritableDatabase().update( "messages", cv, "query_id=?", new String[]{queryId} );
			applicationContext.getContentResolver().notifyChange( messagesUri, null );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Returns the first messages row for the callerid in a new SubscribedPackage, or null when
	 * there is none or the query fails; the cursor is closed on every path that gets one.
	 */
	public final SubscribedPackage getMessageByCallerId( String callerId ){
		try {
			Cursor cursor = dbHelper.getReadableDatabase().query( "messages", null, "callerid=?", new String[] { String.valueOf( callerId ) },
			 null, null, null );
			if ( cursor != null && cursor.moveToFirst() ) {
				SubscribedPackage pkg = new SubscribedPackage();
				pkg.packageName = cursor.getString( cursor.getColumnIndex( "messagecontent" ) );
				pkg.packageId = cursor.getString( cursor.getColumnIndex( "number" ) );
				pkg.groupId = cursor.getString( cursor.getColumnIndex( "callerid" ) );
				cursor.close();
				return pkg;
			}
			if ( cursor != null ) {
				cursor.close();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return null;
	}

	/**
	 * Saves a one-to-one message from a SubscriberInfo whose fields hold message data: name is the
	 * number, lastOnlineTime the date, subscriberType the unread flag, lookupKey the content,
	 * presenceState the type, presenceNote the callerid and maxPresence the delivery status. A row
	 * that messageExists already finds is skipped.
	 */
	public final void saveMessage( SubscriberInfo msgEntry ){
		if ( messageExists( "messages", msgEntry ) ) {
			return;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", msgEntry.name );
			cv.put( "date", Long.valueOf( msgEntry.lastOnlineTime ) );
			cv.put( "notification", Short.valueOf( msgEntry.subscriberType ) );
			cv.put( "messagecontent", msgEntry.lookupKey );
			cv.put( "messagetype", Short.valueOf( msgEntry.presenceState ) );
			cv.put( "callerid", msgEntry.presenceNote );
			cv.put( "deliverystatus", Short.valueOf( msgEntry.maxPresence ) );
			cv.put( "received", Long.valueOf( System.currentTimeMillis() ) );
			// is_deletable is written only when version is 0 and then holds 0; isDeletableNumber
			// counts exactly these rows, so one such message makes its number report as not
			// deletable.
			if ( msgEntry.version == 0 ) {
				cv.put("is_deletable", msgEntry.version );
			}

			// filepath and broadcast_id are left out when empty or not positive, so the table
			// default applies for those columns.
			if ( !TextUtils.isEmpty( msgEntry.imageHash ) )
				cv.put( "filepath", msgEntry.imageHash );
			if ( msgEntry.subscriberId > 0 )
				cv.put( "broadcast_id", msgEntry.subscriberId );

			// replace inserts, or replaces a row that collides on a unique constraint, so a
			// repeated save of the same key does not fail.
			long id = dbHelper.getWritableDatabase().replace( "messages", null, cv );
			AppLogger.debug( "" + id );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Joins the parts of a multi-part SMS in array order into one body and stores it as a
	 * messagetype 4 row. Sender and timestamp come from the first part, so the array must hold at
	 * least one element.
	 */
	public final void saveIncomingSms( SmsMessage[] messages, int notification ){
		String from = messages[0].getOriginatingAddress();
		long date = messages[0].getTimestampMillis();
		StringBuffer body = new StringBuffer();
		for (SmsMessage message : messages) {
			body.append( message.getDisplayMessageBody() );
		}

		// All "+" characters are removed, e.g. "+15551234" is stored as "15551234". A null
		// address is stored as "Unknown Number". The duplicate check looks for that stored form.
		String number = from != null ? from.replaceAll( "[+]", "" ) : "Unknown Number";
		// A message with the same date, stored number and body is skipped, so delivering the same
		// SMS twice leaves one row.
		if ( smsExists( date, number, body.toString() ) ) {
			return;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", number );
			cv.put( "date", Long.valueOf( date ) );
			// The caller's notification value feeds the unread sums, which add up this column per
			// number.
			cv.put( "notification", Integer.valueOf( notification ) );
			cv.put( "messagecontent", body.toString() );
			// Type 4 marks SMS rows; the log, count and search queries drop them unless the
			// "integratewithsms" preference is true.
			cv.put( "messagetype", Short.valueOf( (short) 4 ) );
			// The callerid joins the raw sender address and the current millisecond count, e.g.
			// "+15551234" at 42 ms gives "+1555123442"; a null sender is written as the text
			// "null" here, because the fallback applies only to the number column.
			cv.put( "callerid", from + System.currentTimeMillis() );
			cv.put( "deliverystatus", Short.valueOf( (short) 200 ) );
			cv.put( "received", Long.valueOf( System.currentTimeMillis() ) );

			long id = dbHelper.getWritableDatabase().replace( "messages", null, cv );
			AppLogger.debug( "" + id );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Returns all subscribers, lowest presence state first and then by name without regard to
	 * case; the caller owns and must close the cursor, and the result is null if the query throws.
	 */
	public final Cursor getSubscribers(){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			crs = db.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC",
					null);

			// getCount forces the cursor to run its query now, so an SQL error is raised inside
			// this try and is logged rather than surfacing later at the caller.
			if ( crs != null ) {
				crs.getCount();
			}
		} catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Matches the text anywhere in the number or the name: "555" becomes "%555%" and is bound
	 * twice, once for each LIKE.
	 */
	public final Cursor searchSubscribers( String query ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String likeArg = "%" + query + "%";
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append( "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber where subscriber.number like ?" ).append( " OR subscriber.name like ?" ).append( " ORDER BY presencestate ASC, name COLLATE NOCASE ASC" );
			crs = db.rawQuery( queryBuilder.toString(), new String[] { likeArg, likeArg } );

			if ( crs != null ) {
				crs.getCount();
			}
		} catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Returns every stored number and lookup-key pair; addSubscriberLookups fills this table and
	 * deleteSubscriber and deleteAllSubscribers empty it.
	 */
	public final Cursor getSubscriberLookups(){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( "SELECT _id,  number,  lookup_key from subscriber_lookup_table", null );

			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Refreshes the contact id, name and lookup key of each subscriber from the device contacts
	 * through updateSubscriberInfo. The name comparison does not affect the flow, so each row is
	 * rewritten and each refresh sends notifications.
	 */
	public final void refreshSubscriberNames(){
		String number = null;

		Cursor dbCrs = getSubscribers();
		if ( dbCrs != null && dbCrs.moveToFirst() ) {
			do {
				number = dbCrs.getString( dbCrs.getColumnIndex( "number" ) );
				String currentName = dbCrs.getString( dbCrs.getColumnIndex( "name" ) );
				String name = ContactHelper.getContactName( applicationContext, number );
				if ( currentName != null && currentName.equalsIgnoreCase( name ) ) {
					// do nothing
				}

				updateSubscriberInfo( number );
			}
			while ( dbCrs.moveToNext() );
		}
		if ( dbCrs != null ) {
			dbCrs.close();
		}
	}

	/**
	 * Copies every subscriber number into a list, reading column 1, which is number in this
	 * select; an empty table or a failed query returns an empty list.
	 */
	public final ArrayList<String> getSubscriberNumbers(){
		Cursor crs = null;
		ArrayList<String> subscribers = new ArrayList<String>();
		try {
			crs = dbHelper.getWritableDatabase().rawQuery( "SELECT _id, number from subscriber", null );
			if ( crs.getCount() > 0 ) {
				if ( crs.moveToFirst() ) {
					do {
						subscribers.add( crs.getString( 1 ) );
					}
					while ( crs.moveToNext() );
				}
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
			AppLogger.error( "getSubsciberNumbers: " + e.getMessage() );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}

		return subscribers;
	}

	/**
	 * Registers a number as a subscriber. Its contact lookup keys are recorded first, even when
	 * the number already exists, then a number that already exists exactly returns false without a
	 * second row.
	 */
	public final boolean addSubscriber( String subscriberNumber ){
		try {
			addSubscriberLookups( subscriberNumber );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}

		if ( subscriberNumberExists( subscriberNumber ) ) {
			return false;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", subscriberNumber );
			// _id takes the device contact id, and the name falls back to "" when the contact has
			// no name, so rows always have a non-null name for sorting.
			cv.put( "_id", ContactHelper.getContactId( applicationContext, subscriberNumber ) );
			String name = ContactHelper.getContactName( applicationContext, subscriberNumber );
			cv.put( "name", name == null ? "" : name );
			cv.put( "presencenote", " " );
			cv.put( "lookup_key", ContactHelper.getLookupKey( applicationContext, subscriberNumber ) );

			long id = dbHelper.getWritableDatabase().insert( "subscriber", null, cv );
			if ( id > 0 ) {
				applicationContext.getContentResolver().notifyChange( subscriberUri, null );
				applicationContext.getContentResolver().notifyChange( subscriberPresenceUri, null );
				// Notifications and the data loader service start only when the insert returned a
				// row id; the method returns true whenever the insert call does not throw,
				// whatever id it returned.
				applicationContext.startService( new Intent( applicationContext, CommonDataLoaderService.class ) );
			}
			AppLogger.info( "subsciber added " + subscriberNumber );
			return true;
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
			AppLogger.error( "createSubscriber: " + e.getMessage() );
			return false;
		}
	}

	/**
	 * Stores one lookup-table row for each contact lookup key found for the normalized number,
	 * keeping the number as given. Keys already in the table are skipped, and each row has its own
	 * try so one failing row does not stop the rest.
	 */
	private void addSubscriberLookups( String subscriberNumber ){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor crs = ContactHelper.queryPhoneLookups( applicationContext,
				normalizeNumber( subscriberNumber ) );

		if ( crs != null && crs.moveToFirst() ) {
			do {
				try {
					String lookupKey = crs.getString( crs.getColumnIndex( "lookup" ) );

					if ( !lookupKeyExists( lookupKey ) ) {
						ContentValues cv = new ContentValues();
						cv.put( "number", subscriberNumber );
						cv.put( "lookup_key", lookupKey );
						db.insert( "subscriber_lookup_table", null, cv );
						applicationContext.getContentResolver().notifyChange(
								subscriberUri, null );
						AppLogger.info( "createSubscriberLookup subsciber added " + subscriberNumber );
					}
				}
				catch ( Exception e ) {
					AppLogger.logException( e );
				}
			}
			while ( crs.moveToNext() );
		}
		if ( crs != null ) {
			crs.close();
		}
	}

	/**
	 * Creates or replaces the group row with membership set to 1; an empty name becomes "Group".
	 * creator_number and group_type are written only when non-empty, so a replace leaves those
	 * columns at their table defaults.
	 */
	public final void createGroup( String groupId, String groupName, String memberNumbers, String creatorNumber, 
			int creator, String groupType ){
		AppLogger.log( "createGroup" );

		if ( groupName.length() == 0 ) {
			groupName = "Group";
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", memberNumbers );
			cv.put( "groupid", groupId );
			cv.put( "groupname", groupName );
			cv.put( "creator", Integer.valueOf( creator ) );
			cv.put( "member", 1 );
			if ( !TextUtils.isEmpty( creatorNumber ) ) {
				cv.put( "creator_number", creatorNumber );
			}
			if ( groupType != null && groupType.length() > 0 ) {
				cv.put( "group_type", groupType );
			}

			dbHelper.getWritableDatabase().replace( "group_table", null, cv );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
			AppLogger.info( "group added " + groupName );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * True when the lookup key is already stored in any lookup-table row, whatever number it
	 * belongs to; a failed query counts as not found.
	 */
	private boolean lookupKeyExists( String lookupKey ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscriber_lookup_table",
					new String[] { "lookup_key" }, // columns
					"lookup_key =?", // where
					new String[] { String.valueOf( lookupKey ) }, // where args
					null, // group by
					null, // having
					null // order by
					);

			return crs != null && crs.getCount() > 0;
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * Rewrites every column of an existing group, including the membership status that deleteGroup
	 * sets to 0 and getGroupMemberCount reads back. A groupId with no row updates nothing.
	 */
	public final void updateGroup( String groupId, String groupName, String memberNumbers, String creatorNumber, 
			int creator, int membershipStatus, String groupType ){
		AppLogger.log( "updateGroup" );

		if ( groupName.length() == 0 ) {
			groupName = "Group";
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", memberNumbers );
			cv.put( "groupid", groupId );
			cv.put( "groupname", groupName );
			cv.put( "creator", Integer.valueOf( creator ) );
			cv.put( "member", Integer.valueOf( membershipStatus ) );

			if ( !TextUtils.isEmpty( creatorNumber ) ) {
				cv.put( "creator_number", creatorNumber );
			}
			if ( groupType != null && groupType.length() > 0 ) {
				cv.put( "group_type", groupType );
			}
			dbHelper.getWritableDatabase().update( "group_table", cv, "groupid=?", new String[] { groupId } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
			AppLogger.info( "group added " + groupName );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Writes a group event through saveGroupMessage with messagetype 2, the text "system" as
	 * number, the event owner's number as content and the event text as callerid.
	 * deleteGroupMessages keeps type 2 rows, and getLastGroupMessageDate reads only them.
	 */
	public final void insertSystemMessage( String message, String groupId, String eventOwnerNumber ){
		SubscriberInfo info = new SubscriberInfo();
		info.name = "system";
		info.number = groupId;
		info.presenceState = 2;
		info.lastOnlineTime = System.currentTimeMillis();
		info.lookupKey = eventOwnerNumber;
		info.presenceNote = message;
		info.subscriberType = 0;
		saveGroupMessage( info );
	}

	/**
	 * Keeps the group row but sets its membership value to 0, which is what getGroupMemberCount
	 * then returns. It uses its own database handle and closes it when done.
	 */
	public final void deleteGroup( String groupId ){
		SQLiteDatabase db = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put( "groupid", groupId );
			cv.put( "member", Integer.valueOf( 0 ) );
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );
			db.update( "group_table", cv, "groupid = ?", new String[] { groupId } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Renames the group through a separately opened handle; the group's other columns stay as they
	 * are.
	 */
	public final void updateGroupName( String groupId, String groupName ){
		SQLiteDatabase db = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put( "groupid", groupId );
			cv.put( "groupname", groupName );
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );
			db.update( "group_table", cv, "groupid = ?", new String[] { groupId } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Sets the group's number column to mobilePhone as given, so the stored member list becomes
	 * exactly that string. It returns the number of group rows updated, which is 0 for an unknown
	 * group or a failure.
	 */
	public final int addGroupMember( String groupId, String mobilePhone ){
		SQLiteDatabase db = null;
		int updated = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put( "groupid", groupId );
			cv.put( "number", mobilePhone );
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );
			updated = db.update( "group_table", cv, "groupid = ?", new String[] { groupId } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}

		return updated;
	}

	/**
	 * Returns the name of the first row for the group, or null when the group has no row.
	 */
	public final String getGroupName( String groupId ){
		Cursor crs = null;
		String name = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( "SELECT groupname FROM group_table where groupid = ?", new String[] { String.valueOf( groupId ) } );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			int count = crs != null ? crs.getCount() : 0;
			crs.moveToFirst();
			if ( count > 0 ) {
				name = crs.getString( 0 );
			}
			crs.close();
		}
		return name;
	}

	/**
	 * Reads the creator flag of the group; when the group has no row, it returns 1.
	 */
	public final int getGroupCreator( String groupId ){
		Cursor crs = null;
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( "SELECT creator FROM group_table where groupid = ?", new String[] { String.valueOf( groupId ) } );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			count = crs != null ? crs.getCount() : 0;
			crs.moveToFirst();
		}
		if ( count == 0 ) {
			crs.close();
			return 1;
		}
		int creator = crs.getInt( 0 );
		crs.close();
		return creator;
	}

	/**
	 * Returns the membership value stored for the group, or 0 when the group has no row.
	 */
	public final int getGroupMemberCount( String groupId ){
		Cursor crs = null;
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( "SELECT member FROM group_table where groupid = ?", new String[] { String.valueOf( groupId ) } );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			count = crs != null ? crs.getCount() : 0;
			crs.moveToFirst();
		}
		if ( count == 0 ) {
			crs.close();
			return 0;
		}
		int member = crs.getInt( 0 );
		crs.close();
		return member;
	}

	/**
	 * Splits the stored number list on ";", e.g. "111;222" gives {"111", "222"}. Returns null when
	 * the group has no row or the query fails.
	 */
	public final String[] getGroupNumbers( String groupId ){
		Cursor crs;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( "SELECT number FROM group_table where groupid = ?", new String[] { String.valueOf( groupId ) } );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
			return null;
		}
		String[] numbers = null;
		if ( crs != null && crs.getCount() > 0 ) {
			crs.moveToFirst();
			numbers = crs.getString( 0 ).split( ";" );
		}
		if ( crs != null ) {
			crs.close();
		}
		return numbers;
	}

	/**
	 * Same field mapping as saveMessage, plus the number field as groupid, and without
	 * is_deletable. A message already found in group_messages by callerid, number and content is
	 * not saved again.
	 */
	public final void saveGroupMessage( SubscriberInfo msgEntry ){
		if ( messageExists( "group_messages", msgEntry ) ) {
			return;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", msgEntry.name );
			cv.put( "date", Long.valueOf( msgEntry.lastOnlineTime ) );
			cv.put( "notification", Short.valueOf( msgEntry.subscriberType ) );
			cv.put( "messagecontent", msgEntry.lookupKey );
			cv.put( "messagetype", Short.valueOf( msgEntry.presenceState ) );
			cv.put( "groupid", msgEntry.number );
			cv.put( "callerid", msgEntry.presenceNote );
			cv.put( "deliverystatus", Short.valueOf( msgEntry.maxPresence ) );
			cv.put( "received", Long.valueOf( System.currentTimeMillis() ) );

			if ( !TextUtils.isEmpty( msgEntry.imageHash ) )
				cv.put( "filepath", msgEntry.imageHash );
			if ( msgEntry.subscriberId > 0 )
				cv.put( "broadcast_id", msgEntry.subscriberId );


			long id = dbHelper.getWritableDatabase().replace( "group_messages", null, cv );
			AppLogger.debug( "" + id );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Builds the conversation list: one row for each one-to-one number from messages and one for
	 * each group from group_messages, newest first. groupid is null on the one-to-one rows, which
	 * tells them apart from group rows. unread_count adds up notification, so rows cleared by
	 * markMessagesRead or markGroupMessagesRead add nothing.
	 */
	public final Cursor getCombinedMessageLogs(){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query;
			// Group messages queries must have a null number value because a
			// group can have multiple numbers

			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append( "SELECT Max(_id) as _id, null as groupid, number, "
					+ "messagecontent, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, "
					+ "COUNT(messagecontent) as message_count FROM messages " );
			// SMS rows (type 4) are left out unless the user has turned on "integratewithsms"; the
			// same preference test appears in each query that reads messages.
			if ( !applicationContext.getSharedPreferences( "MobileDialer", 0 ).getBoolean(
					"integratewithsms", false) ) {
				queryBuilder.append( "where messagetype != 4" );
			}
			queryBuilder.append( " GROUP BY number HAVING messages.date = max(messages.date) UNION SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC" );
			query = queryBuilder.toString();
			AppLogger.debug( "getCombinedMessageLogs: Query: " + query );
			crs = db.rawQuery( query, null );
			if ( crs != null && !crs.isClosed() ) {
				AppLogger.log( "Combined messages count: " + crs.getCount() );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Lists one row per group with the group's full member list as allMembersPhoneNo and its name
	 * as name. The LEFT JOIN keeps groups with messages but no group_table row, with null name and
	 * members.
	 */
	public final Cursor getGroupMessageLogs(){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query;
			query = "SELECT Max(m._id) as _id, m.groupid, m.number,"
					+ "g.number as allMembersPhoneNo, messagecontent, messagetype, Max(date) as date, "
					+ "SUM(notification) as unread_count, COUNT(messagecontent) as message_count, "
					+ "groupname as name, null as photo_uri, null as lookup_key FROM group_messages m "
					+ "LEFT JOIN group_table g ON (m.groupid = g.groupid) "
					+ "GROUP BY m.groupid HAVING m.date = max(m.date) ORDER BY m.date DESC";
			AppLogger.debug( "getCombinedMessageLogs: Query: " + query );
			crs = db.rawQuery( query, null );
			if ( crs != null ) {
				AppLogger.log( "Combined messages count: " + crs.getCount() );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Like the one-to-one half of getCombinedMessageLogs, but each number is joined to the
	 * mirrored contacts on processed_number to add name, photo_uri and lookup_key; numbers without
	 * a contact keep nulls there.
	 */
	public final Cursor getMessageLogsWithContacts(){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query;
			// Group messages queries must have a null number value because a
			// group can have multiple numbers
			StringBuilder queryBuilder = new StringBuilder();

			queryBuilder.append( "SELECT Max(m._id) as _id, null as groupid,"
					+ " m.number, messagecontent, messagetype, Max(date) as date, SUM(notification)"
					+ " as unread_count, COUNT(messagecontent) as message_count,"
					+ "  c.name as name, photo_uri, lookup_key FROM"
					+ " messages m LEFT JOIN contacts c ON (m.number = c.processed_number) " );
			if ( !applicationContext.getSharedPreferences( "MobileDialer", 0 ).getBoolean(
					"integratewithsms", false) ) {
				queryBuilder.append( "where messagetype != 4" );
			}

			queryBuilder.append( " GROUP BY m.number HAVING m.date = max(m.date) ORDER BY date DESC" );
			query = queryBuilder.toString();
			AppLogger.debug( "getCombinedMessageLogs: Query: " + query );
			crs = db.rawQuery( query, null );
			if ( crs != null ) {
				AppLogger.log( "Combined messages count: " + crs.getCount() );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Adds up the notification values of messages (without SMS unless the preference is on) and of
	 * all group messages. UNION ALL keeps equal values from both tables, so each row counts. With
	 * no rows SUM is NULL, so the result is null; it is also null on error.
	 */
	public final String getUnseenMessageCount(){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append( "SELECT SUM(notification) as unseen_message_count "
					+ "FROM( SELECT notification FROM messages " );

			if ( !applicationContext.getSharedPreferences( "MobileDialer", 0 )
					.getBoolean(
					"integratewithsms", false) ) {
				queryBuilder.append( "where messagetype != 4" );
			}

			queryBuilder
					.append( " UNION ALL SELECT notification FROM group_messages)" );
			crs = db.rawQuery( queryBuilder.toString(), null );

			if ( crs != null && crs.moveToFirst() ) {
				return crs.getString( crs.getColumnIndex( "unseen_message_count" ) );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return null;
	}

	/**
	 * Searches one-to-one and group messages by number or content. The same "%text%" pattern fills
	 * all four placeholders, and the result has the same columns as getCombinedMessageLogs but no
	 * ORDER BY.
	 */
	public final Cursor searchImsSmsAndGroupMessages( String searchString ){
		String searchQery = "SELECT Max(_id) as _id, null as groupid, number, "
				+ "messagecontent, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, "
				+ "COUNT(messagecontent) as message_count FROM  messages "
				+ "WHERE (number like ?"
				+ " OR messagecontent like ?)"
				+ (applicationContext.getSharedPreferences( "MobileDialer", 0 ).getBoolean(
				"integratewithsms", false) ? "" : " and messagetype != 4")
				+ " GROUP BY number HAVING messages.date = max(messages.date) "
				+ "UNION SELECT Max(_id) as _id, groupid, number, "
				+ "messagecontent, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, "
				+ "COUNT(messagecontent) as message_count FROM group_messages "
				+ "WHERE (number like ?"
				+ " OR messagecontent like ?) "
				+ "GROUP BY groupid HAVING group_messages.date = max(group_messages.date)";
		String likeArg = "%" + searchString + "%";

		AppLogger.info( "SearchImsSmsAndGroupMessages query: " + searchQery );

		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			crs = db.rawQuery( searchQery, new String[] { likeArg, likeArg, likeArg, likeArg } );

			if ( crs != null ) {
				crs.getCount();
			}

		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Searches group conversations whose name or sender number contains the text, one row per
	 * group, with the group name shown as name.
	 */
	public final Cursor searchGroupMessages( String searchString ){
		String searchQery = "SELECT Max(_id) as _id, m.groupid, m.number,"
				+ " messagecontent, messagetype, Max(date) as date, SUM(notification) as unread_count,"
				+ " COUNT(messagecontent) as message_count, groupname as name, null as photo_uri,"
				+ " null as lookup_key FROM group_messages m LEFT JOIN"
				+ " group_table g ON (m.groupid = g.groupid) WHERE"
				+ " (name like ? OR m.number like ?) GROUP BY m.groupid HAVING"
				+ " m.date = max(m.date)";
		String likeArg = "%" + searchString + "%";

		AppLogger.info( "SearchImsSmsAndGroupMessages query: " + searchQery );

		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( searchQery, new String[] { likeArg, likeArg } );
			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Searches one-to-one conversations by number or by the joined contact name, so a contact's
	 * name finds the conversation even if the number was never typed.
	 */
	public final Cursor searchImsAndSms( String searchString ){
		String searchQery = "SELECT Max(m._id) as _id, null as groupid, m.number,"
				+ " messagecontent, messagetype, Max(date) as date, SUM(notification) as unread_count,"
				+ " COUNT(messagecontent) as message_count, c.name as name, photo_uri,"
				+ " lookup_key FROM  messages m LEFT JOIN contacts c ON (m.number = c.processed_number)"
				+ " WHERE (m.number like ?"
				+ " OR c.name like ?"
				+ ")"
				+ (applicationContext.getSharedPreferences( "MobileDialer", 0 ).getBoolean(
				"integratewithsms", false) ? "" : " and messagetype != 4")
				+ " GROUP BY m.number HAVING m.date = max(m.date)";
		String likeArg = "%" + searchString + "%";

		AppLogger.info( "searchImsAndSms query: " + searchQery );

		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( searchQery, new String[] { likeArg, likeArg } );
			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * The inner query takes the newest limit rows by date, and the outer one orders them by
	 * received ascending. With limit 20 the caller gets the 20 most recent messages, oldest first.
	 * limit is an int, so it goes straight into the SQL text.
	 */
	public final Cursor getGroupMessages( String groupid, int limit ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( "select * from (select * from group_messages where groupid=?"
					+ " order by date desc limit " + limit
					+ ") as t order by received asc", new String[] { String.valueOf( groupid ) } );
			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Returns the number of the most recent call by date, or "" when the log is empty. A query
	 * error is not caught here and reaches the caller.
	 */
	public final String getLastCallNumber(){
		Cursor crs = null;
		try {
			crs = dbHelper.getWritableDatabase().query( "log", new String[]{"number"}, null, null, null, null, "date desc limit 1" );

			if ( crs != null && crs.getCount() > 0 ) {
				if ( crs.moveToFirst() ) {
					return crs.getString( 0 );
				}
			}
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return "";
	}

	/**
	 * Duplicate check shared by the message savers: a row with the same callerid (presenceNote),
	 * number (name) and content (lookupKey) counts as existing. String.valueOf turns a null field
	 * into the text "null" before it is bound.
	 */
	private boolean messageExists( String table, SubscriberInfo msgEntry ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query(table, new String[] { "_id" },
					"callerid =? and number =? and messagecontent =?",
					new String[] { String.valueOf( msgEntry.presenceNote ), String.valueOf( msgEntry.name ),
							String.valueOf( msgEntry.lookupKey ) }, null,
							null, null);

			return crs.getCount() > 0;
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * The date is a long, so it is put into the SQL text directly; the number and body are bound.
	 * A failed query counts as no match, so the SMS is then saved.
	 */
	private boolean smsExists( long date, String from, String body ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("messages", new String[] { "_id" }, "date = " + date
					+ " and number = ? and messagecontent = ?", new String[] { from,
							body }, null, null, null);

			return crs.getCount() > 0;
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * True when a subscriber has the contact lookup key of this number and its stored number ends
	 * with the normalized number. For example, "+4412345" normalizes to "4412345" and matches a
	 * stored "4412345" or "0044412345".
	 */
	public final boolean hasSubscriberLookupKeyMatch( String number ){
		String lookupKey = ContactHelper.getLookupKey(applicationContext,
				normalizeNumber(number));
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscriber", new String[] { "_id" },
					"lookup_key =? and number like ?",
					new String[] { String.valueOf( lookupKey ), "%" + normalizeNumber( number ) },
					null, null, null);

			return crs.getCount() > 0;
		} catch ( Exception e ) {
			AppLogger.logException( e );
		} finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * Suffix match only: "012345" normalizes to "12345", and any subscriber number ending in
	 * "12345" counts, with no lookup key involved.
	 */
	public final boolean hasSubscriber( String number ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscriber", new String[] { "_id" }, "number like ?",
					new String[] { "%" + normalizeNumber(number) }, null, null, null);

			return crs.getCount() > 0;
		} catch ( Exception e ) {
			AppLogger.logException( e );
		} finally {
			if ( crs != null ) {
				crs.close();
			}
		}

		return false;
	}

	/**
	 * Runs the same lookup-key and suffix test as hasSubscriberLookupKeyMatch and returns the same
	 * answer.
	 */
	public final boolean isSubscriberLookupKey( String number ){
		String lookupKey = ContactHelper.getLookupKey(applicationContext,
				normalizeNumber(number));
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscriber", new String[] { "_id" },
					"lookup_key =? and number like ?",
					new String[] { String.valueOf( lookupKey ), "%" + normalizeNumber( number ) },
					null, null, null);

			return crs.getCount() > 0;
		} catch ( Exception e ) {
			AppLogger.logException( e );
		} finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * Exact match on either the number as given or its NumberFormatter form for this precision, so
	 * both raw and formatted stored numbers are found.
	 */
	public final boolean isSubscriberNumber(String number, int digitPrecision){
		String query = "SELECT * FROM subscriber" +
				" WHERE number = ?" +
				" OR number = ?";
		String[] args = new String[] { String.valueOf( number ),
				String.valueOf( NumberFormatter.format(number, digitPrecision) ) };
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.rawQuery( query, args );
			return crs.moveToFirst() && crs.getCount() > 0;
		} catch ( Exception e ) {
			AppLogger.logException( e );
		} finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * Returns the stored subscriber number that shares the contact's lookup key and ends with the
	 * number as given; when none matches, it returns the normalized number, e.g. "+4412345" gives
	 * "4412345".
	 */
	public final String resolveSubscriberNumber( String number ){
		String lookupKey = ContactHelper.getLookupKey(applicationContext,
				normalizeNumber(number));
		String resolvedNumber = null;
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscriber",
					new String[] { "_id", "number" }, "lookup_key =? and number like ?",
					new String[] { String.valueOf( lookupKey ), "%" + number }, null, null,
							null);

			if ( crs != null && crs.moveToFirst() ) {
				resolvedNumber = crs.getString( crs.getColumnIndex("number") );
			}
		} catch ( Exception e ) {
			AppLogger.logException( e );
		} finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		if ( resolvedNumber != null ) {
			return resolvedNumber;
		}
		return normalizeNumber( number );
	}

	/**
	 * True when any group_table row has this id, whatever its membership value.
	 */
	public final boolean hasGroup( String groupId ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("group_table", new String[] { "groupid" },
					"groupid =?", new String[] { String.valueOf( groupId ) }, null, null, null);

			return crs.getCount() > 0;
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}

		return false;
	}

	/**
	 * Exact-match existence test used by addSubscriber to reject duplicates; a failed query counts
	 * as absent, so the insert is then attempted.
	 */
	private boolean subscriberNumberExists( String number ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscriber", new String[] { "_id" }, "number =?",
					new String[] { String.valueOf( number ) }, null, null, null);

			return crs.getCount() > 0;
		} catch ( Exception e ) {
			AppLogger.logException( e );
		} finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return false;
	}

	/**
	 * Records the presence state, note and last-online time for a subscriber number, then notifies
	 * call-log, message and presence observers too, since those lists show presence.
	 */
	public final void updateSubscriberPresence( String number, int presence, String notificationText, Long lastOnlineTime ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "presencestate", Integer.valueOf( presence ) );
			cv.put( "presencenote", notificationText );
			cv.put( "last_online_time", lastOnlineTime );

			dbHelper.getWritableDatabase().update( "subscriber", cv, "number=?", new String[] { String.valueOf( number ) } );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( callLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
			applicationContext.getContentResolver().notifyChange( subscriberPresenceUri, null );

		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Rewrites a subscriber's contact id, name ("" when the contact has none) and lookup key from
	 * the current device contacts.
	 */
	private void updateSubscriberInfo( String number ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "_id", ContactHelper.getContactId( applicationContext, number ) );
			String name = ContactHelper.getContactName( applicationContext, number );
			cv.put( "name", name == null ? "" : name );
			cv.put( "lookup_key", ContactHelper.getLookupKey( applicationContext, number ) );

			dbHelper.getWritableDatabase().update( "subscriber", cv, "number=?", new String[] { String.valueOf( number ) } );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Stores the image hash on a separately opened handle. The same update also resets
	 * presencenote to " " and refreshes _id and lookup_key from the contacts. Notifications are
	 * sent even when no row matched.
	 */
	public final void updateSubscriberImage( String number, String imageHash ){
		SQLiteDatabase db = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", number );
			cv.put( "_id", ContactHelper.getContactId( applicationContext, number ) );
			cv.put( "presencenote", " " );
			cv.put( "lookup_key", ContactHelper.getLookupKey( applicationContext, number ) );
			cv.put( "subscriberimagehash", imageHash );
			db = applicationContext.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			int rows = db.update("subscriber", cv, "number = ?",
					new String[] { number });

			applicationContext.getContentResolver().notifyChange(subscriberUri,
					null);
			applicationContext.getContentResolver().notifyChange(
					groupMessagesUri, null);

			AppLogger.info("subscriber updated " + number + " rows affected "
					+ rows);
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Returns the stored image hash of the first row for the number, or null when there is none or
	 * the query fails.
	 */
	public final String getSubscriberImageHash( String number ){
		Cursor crs;
		String imageHash = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			crs = db.query("subscriber",
					new String[] { "subscriberimagehash" }, "number=?",
					new String[] { String.valueOf( number ) }, null, null, null);
		} catch ( Exception e ) {
			AppLogger.logException( e );
			return imageHash;
		}

		if ( crs != null && crs.getCount() > 0 ) {
			if ( crs.moveToFirst() ) {
				imageHash = crs.getString( crs.getColumnIndex("subscriberimagehash") );
			}
		}
		if ( crs != null ) {
			crs.close();
		}

		return imageHash;
	}

	/**
	 * Sets the stored hash to "" rather than null and notifies only when a row changed.
	 */
	public final void clearSubscriberImageHash( String number ){
		try {
			ContentValues cv = new ContentValues();
			cv.put("number", number);
			cv.put("subscriberimagehash", "");

			int rows = dbHelper.getWritableDatabase().update("subscriber", cv, "number = ?",
					new String[] { number });
			if ( rows > 0 ) {
				applicationContext.getContentResolver().notifyChange(subscriberUri,
						null);
				applicationContext.getContentResolver().notifyChange(
						groupMessagesUri, null);
			}

			AppLogger.info("subscriber updated " + number + " rows affected "
					+ rows);
		} catch ( Exception e ) {
			AppLogger.logException( e );
		}

	}

	/**
	 * Sets presence state 4 on every subscriber row ("1=1" matches all). Ordering by presencestate
	 * ascending puts them after rows with lower states. It is synchronized on the instance, and
	 * the constructor calls it.
	 */
	public final synchronized void resetSubscriberPresence(){
		long st = System.currentTimeMillis();
		AppLogger.info( "in resetSubscriber time:" + System.currentTimeMillis() );

		try {
			ContentValues cv = new ContentValues();
			cv.put( "presencestate", Integer.valueOf( 4 ) );
			int rows = dbHelper.getWritableDatabase().update( "subscriber", cv, "1=1", null );
			AppLogger.info( "resetSubscriber. Updated rows: " + rows + " time: "
					+ (System.currentTimeMillis() - st) );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Removes the number's lookup rows before the subscriber row, and only notifies when a
	 * subscriber row was deleted.
	 */
	public final void deleteSubscriber( String number ){
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			deleteSubscriberLookup( db, number );
			int rows = db.delete( "subscriber", "number = ?", new String[] { String.valueOf( number ) } );
			if ( rows > 0 ) {
				applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Empties both subscriber tables; the lookup table goes first, matching deleteSubscriber.
	 */
	public final void deleteAllSubscribers(){
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete("subscriber_lookup_table", "1=1", null);
			db.delete("subscriber", "1=1", null);

			applicationContext.getContentResolver().notifyChange(subscriberUri,
					null);
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Starts the data loader service before the delete, so the service starts even when the delete
	 * then fails.
	 */
	private void deleteSubscriberLookup( SQLiteDatabase db, String number ){
		applicationContext.startService( new Intent( applicationContext, CommonDataLoaderService.class ) );
		try {
			db.delete( "subscriber_lookup_table", "number = ?", new String[] { String.valueOf( number ) } );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Sets notification to 0 for all of the number's messages, which brings its unread_count in
	 * the log queries to 0.
	 */
	public final void markMessagesRead( String number ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "notification", Short.valueOf( (short) 0) );

			dbHelper.getWritableDatabase().update( "messages", cv, "number=?", new String[] { String.valueOf( number ) } );

			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Inserts one row per package without clearing existing rows; deleteSubscribedPackages empties
	 * the table. An exception stops the loop, leaving the earlier inserts in place.
	 */
	public final void saveSubscribedPackages( ArrayList<ServicePackage> subscribedPackages ){
		AppLogger.debug( "Creating Subscribed Logs" );
		try {
			ServicePackage servicePackage;
			ContentValues cv;
			for (int i = 0; i < subscribedPackages.size(); i++) {
				servicePackage = subscribedPackages.get(i);
				cv = new ContentValues();
				cv.put("package_id", servicePackage.getPackageId());
				cv.put("package_name", servicePackage.getPackageName());
				cv.put("package_value", servicePackage.getTotalPackageValue());
				cv.put("package_activation_time", servicePackage.getActivationDate());
				cv.put("package_deactivation_time", servicePackage.getDeActivationDate());
				cv.put("group_id", servicePackage.getGroupId());
				cv.put("thumbnail", servicePackage.getThumbnail());
				cv.put("valid_till", servicePackage.getValidity());
				cv.put("subtitle", servicePackage.getSubtitle());
				cv.put("unused_balance", servicePackage.getUnUsedBalance());
				cv.put("available_minutes", servicePackage.getPackageMins());
				cv.put("package_type", servicePackage.getPackageType());
				cv.put("unused_minutes", servicePackage.getUnUsedMin());
				AppLogger.debug("Creating Subscribed Logs: unused_minutes: " +
						servicePackage.getUnUsedMin());
				dbHelper.getWritableDatabase().insert( "subscribed_packages", null, cv );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Group counterpart of markMessagesRead: every message of the group gets notification 0.
	 */
	public final void markGroupMessagesRead( String groupid ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "notification", Short.valueOf( (short) 0) );

			dbHelper.getWritableDatabase().update( "group_messages", cv, "groupid=?", new String[] { String.valueOf( groupid ) } );

			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Returns the group's cursor already positioned on its first row, or null when there is no
	 * row.
	 */
	public final Cursor getGroup( String groupId ){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor crs = db.rawQuery( "SELECT * FROM group_table where groupid = ?", new String[] { String.valueOf( groupId ) } );

		if ( crs.moveToFirst() ) {
			return crs;
		}

		return null;
	}

	/**
	 * Returns all group rows with the cursor on the first one, or null when the table is empty.
	 */
	public final Cursor getAllGroups(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor crs = db.rawQuery( "SELECT * FROM group_table", null );

		if ( crs.moveToFirst() ) {
			return crs;
		}

		return null;
	}

	/**
	 * Writes the status value unchanged, without the code mapping that
	 * updateMessageStatusByCallerId applies.
	 */
	public final void updateGroupMessageStatus( String callerId, int status ){
		AppLogger.log( "updateGroupMessageDeliveryStatus" );

		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Integer.valueOf( status ) );
			dbHelper.getWritableDatabase().update( "group_messages", cv, "callerid=?", new String[] { callerId } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Moves group file messages (filepath set) from status -1 to 404; failSentGroupFileMessages
	 * does the same for status 2.
	 */
	public final void failGroupFileMessages(){
		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Short.valueOf((short) 404));
			dbHelper.getWritableDatabase().update("group_messages", cv,
					"filepath not null and deliverystatus = -1", null);
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
		} catch (final Exception e) {
			AppLogger.logException(e);
		}
	}

	public final void failSentGroupFileMessages(){
		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Short.valueOf((short) 404));
			dbHelper.getWritableDatabase().update("group_messages", cv,
					"filepath not null and deliverystatus = 2", null);
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
		} catch (final Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * One-to-one counterpart: messages with a file path and status -1 get 404.
	 */
	public final void failFileMessages(){
		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Short.valueOf((short) 404));
			dbHelper.getWritableDatabase().update("messages", cv,
					"filepath not null and deliverystatus = -1", null);
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
		} catch (final Exception e) {
			AppLogger.logException(e);
		}
	}

	public final void failSentFileMessages(){
		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Short.valueOf((short) 404));
			dbHelper.getWritableDatabase().update("messages", cv,
					"filepath not null and deliverystatus = 2", null);
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
		} catch (final Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Writes the raw status to every one-to-one message with the callerid; only the message log
	 * URI is notified.
	 */
	public final void updateMessageStatus(String callerId, int status){
		AppLogger.log("updateGroupMessageDeliveryStatus");
		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Integer.valueOf(status));
			dbHelper.getWritableDatabase().update("messages", cv,
					"callerid=?", new String[] { callerId });

			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
		} catch (final Exception e) {
			AppLogger.logException(e);
		}

	}

	/**
	 * Lists subscribers that have a mirrored contact whose name or number contains the text. The
	 * NOT NULL tests on contact columns drop subscribers without a contact despite the LEFT JOIN.
	 * An empty or null query becomes "%%", which matches every such contact.
	 */
	public final Cursor searchContacts(String query) {
		Cursor crs = null;
		if (TextUtils.isEmpty(query)) {
			query = "";
		}

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder
					.append("SELECT contacts.name AS name, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri");
			queryBuilder.append(" from subscriber");
			queryBuilder.append(" LEFT JOIN contacts");
			queryBuilder
					.append(" ON subscriber.number = contacts.processed_number");

			queryBuilder.append(" WHERE (contacts.name LIKE ?").append(" OR ");

			queryBuilder.append("contacts.number LIKE ?)");
			queryBuilder.append(" AND contacts.name IS NOT null");
			queryBuilder.append(" AND contacts.lookup_key IS NOT null");
			queryBuilder.append(" GROUP BY subscriber.number");
			queryBuilder
					.append(" ORDER BY contacts.name COLLATE LOCALIZED ASC");

			String sqlQueryString = queryBuilder.toString();
			String likeArg = "%" + query + "%";

			crs = db.rawQuery(sqlQueryString, new String[] { likeArg, likeArg });
		} catch (final Exception e) {
			AppLogger.logException(e);
		}

		return crs;
	}

    /**
     * Same search as searchContacts, minus contacts whose processed_number is in excludingNumbers.
     * For three numbers the builder gives " NOT IN (?,?,?) ": it appends "?," three times and
     * deletes the final comma.
     */
    public final Cursor searchContactsExcluding(String query , String[] excludingNumbers){

        if (TextUtils.isEmpty(query)) {
            query = "";
        }

		String condition = "";
		if (excludingNumbers != null && excludingNumbers.length > 0) {
			StringBuilder valueBuilder = new StringBuilder();
			valueBuilder.append(" NOT IN (");
			for (int i = 0; i < excludingNumbers.length; i++) {
				valueBuilder.append("?,");
			}
			int last = valueBuilder.length() - 1;
			valueBuilder.deleteCharAt(last);
			valueBuilder.append(") ");

			condition = " AND contacts.processed_number"+valueBuilder.toString();
		}

        Cursor crs = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append( "SELECT contacts.name AS name, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri" );
            queryBuilder.append( " from subscriber" );
            queryBuilder.append(" LEFT JOIN contacts");
            queryBuilder.append(" ON subscriber.number = contacts.processed_number");

            queryBuilder.append(" WHERE (contacts.name LIKE ?").append( " OR " );

            queryBuilder.append( "contacts.number LIKE ?)" );
            queryBuilder.append( " AND contacts.name IS NOT null" );
            queryBuilder.append( " AND contacts.lookup_key IS NOT null" );
            queryBuilder.append( condition );
            queryBuilder.append( " GROUP BY subscriber.number" );
            queryBuilder
                    .append(" ORDER BY contacts.name COLLATE LOCALIZED ASC" );

            String sqlQueryString = queryBuilder.toString();
            String likeArg = "%" + query + "%";
            List<String> args = new ArrayList<>();
            args.add( likeArg );
            args.add( likeArg );
            // Argument order must match the SQL: the two LIKE patterns first, then one value for
            // each exclusion placeholder in array order. A null or empty array adds neither
            // placeholders nor values.
            if (excludingNumbers != null) {
                for (String excludingNumber : excludingNumbers) {
                    args.add( String.valueOf( excludingNumber ) );
                }
            }
            crs = db.rawQuery(sqlQueryString, args.toArray( new String[0] ));
        } catch ( final Exception e ) {
            AppLogger.logException( e );
        }
        return crs;
    }

	/**
	 * Mirrored contacts matching the text whose processed_number is absent from subscriber.number.
	 */
	public final Cursor searchContactsNotSubscribed(String query) {
		Cursor crs = null;
		if (TextUtils.isEmpty(query)) {
			query = "";
		}

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder
					.append("SELECT contacts.name AS name, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri");
			queryBuilder.append(" from contacts");

			queryBuilder.append(" WHERE (contacts.name LIKE ?").append(" OR ");

			queryBuilder.append("contacts.number LIKE ?)");
			queryBuilder.append(" AND contacts.name IS NOT null");
			queryBuilder.append(" AND contacts.lookup_key IS NOT null");
			queryBuilder
					.append(" AND processed_number NOT IN ( SELECT number from subscriber)");
			queryBuilder.append(" ORDER BY contacts.name COLLATE LOCALIZED ASC");

			String sqlQueryString = queryBuilder.toString();
			String likeArg = "%" + query + "%";

			crs = db.rawQuery(sqlQueryString, new String[] { likeArg, likeArg });
		} catch (final Exception e) {
			AppLogger.logException(e);
		}

		return crs;
	}

	/** The mirrored contacts' numbers that are not yet known as the app's users. */
	public final Set<String> getContactNumbersNotSubscribed(){
		// Passing "" makes the search match every named contact with a lookup key. The
		// try-with-resources closes the cursor, and the set removes duplicate numbers.
		Set<String> numbers = new HashSet<String>();
		try (Cursor contacts = searchContactsNotSubscribed("")) {
			while (contacts != null && contacts.moveToNext()) {
				numbers.add(contacts.getString(contacts.getColumnIndex("processed_number")));
			}
		}
		return numbers;
	}

	/**
	 * Deletes group messages by callerid through a separately opened handle that is closed
	 * afterwards.
	 */
	public final void deleteGroupMessagesByCallerId(String callerId){
		SQLiteDatabase db = null;
		try {
			db = applicationContext.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.delete("group_messages", "callerid = ?", new String[] { String.valueOf( callerId ) });
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
		} catch (final Exception e) {
			AppLogger.logException(e);
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * @return Frequent Callers Cursor
	 */
	public final Cursor getFrequentCallers(){
		// Returns up to 10 numbers by how often they appear in the call log, most frequent first,
		// with the count as cnt.
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.rawQuery( "SELECT _id,  number, count(number) as cnt from log group by number ORDER BY cnt DESC limit 10",
					null );
			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}


	/**
	 * The subquery joins each call to contacts and subscribers on either the raw or the processed
	 * number, which can produce several rows per call. GROUP BY temp._id keeps one row per call.
	 * subscribed_number is non-null only for subscribers.
	 */
	public final Cursor searchCallLogs( String searchString ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "SELECT * from (SELECT l._id as _id, l.number as number, " +
					"l.type as type, l.call_type as call_type, "
					+ "is_video_call, call_rate, l.date as date, " +
					"l.duration as duration, c.name as name, c.photo_uri as photo_uri, " +
					"s.number as subscribed_number, c.lookup_key as lookup_key "
					+ " FROM log l LEFT JOIN contacts c "+
					"ON (l.number = c.processed_number OR l.processed_number=c.processed_number) "
					+ "LEFT JOIN subscriber s ON s.number = l.number OR s.number = l.processed_number) temp "
					+ "WHERE temp.name LIKE ? OR temp.number LIKE ?"
					+ " GROUP BY temp._id ORDER BY temp.date desc ";
			String likeArg = "%" + searchString + "%";
			crs = db.rawQuery(query, new String[] { likeArg, likeArg });
			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * @param callerId The callerId of the message
	 * @param messageStatus The delivery status to set
	 */
	public final void updateMessageDeliveryStatus( final String callerId, final short messageStatus ){
		// Writes the given status to the one-to-one message with the callerid and notifies
		// subscriber and message-log observers.
		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Short.valueOf( messageStatus ) );
			dbHelper.getWritableDatabase().update( "messages", cv, "callerid=?", new String[] { String.valueOf( callerId ) } );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}
	/**
	 * @param callerId The callerId of the message
	 * @param messageStatus The delivery status to set
	 */
	public final void updateGroupMessageDeliveryStatus( final String callerId, final short messageStatus ){
		// Same as updateMessageDeliveryStatus but for group_messages.
		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Short.valueOf( messageStatus ) );
			dbHelper.getWritableDatabase().update( "group_messages", cv, "callerid=?", new String[] { String.valueOf( callerId ) } );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Gets the subscriber matching the first of the given numbers
	 * @param numbers Phone numbers
	 * @return The subscribers
	 */
	public final Cursor getSubscribersIn( final String[] numbers ){
		// Builds a one-placeholder IN list and binds only numbers[0], so the other array entries
		// are not used; an empty array throws inside the try and the result is null.
		Cursor crs = null;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append("(");
			for (int i = 0; i <= 0; i++) {
				sb.append("?");
			}
			sb.append(")");

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			crs = db.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote,last_online_time from subscriber WHERE number IN " + sb.toString() + " ORDER BY presencestate ASC, name ASC",
					new String[] { String.valueOf(numbers[0]) });

			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Gets subscribers not in the given list of numbers
	 * @param numbers Phone numbers
	 * @return The subscribers as a cursor
	 */
	public final Cursor getSubscribersNotIn( final String[] numbers ){
		Cursor crs = null;
		try {
			StringBuilder sb = new StringBuilder();
			String[] args = new String[numbers.length];

			sb.append("(");
			for (int i = 0; i < numbers.length; i++) {
				args[i] = String.valueOf(numbers[i]);
				if (i == 0) {
					sb.append("?");
				}
				else {
					sb.append(", ?");
				}
			}
			sb.append(")");

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			crs = db.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN " + sb.toString() + " ORDER BY presencestate ASC, name ASC",
								args);

			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Returns the subscriber rows for the given numbers plus a made-up row for each number not
	 * found. These rows have number and lookup_key set to the number, an empty name, presence
	 * state 4 and 1001 in both id columns. For {"1","2"} with only "1" stored, the result is the
	 * stored row followed by one made-up row for "2".
	 */
	public final Cursor getSubscribersOrMissing( final String[] numbers ){
		Cursor crs = null;
		try {
			List<String> reqList = new ArrayList<>();
			StringBuilder sb = new StringBuilder();
			String[] args = new String[numbers.length];

			sb.append("(");
			for (int i = 0; i < numbers.length; i++) {
				reqList.add(numbers[i]);
				args[i] = String.valueOf(numbers[i]);
				if (i == 0) {
					sb.append("?");
				}
				else {
					sb.append(", ?");
				}
			}
			sb.append(")");

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			crs = db.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN " + sb.toString() + " ORDER BY presencestate ASC, name ASC",
								args);

			MatrixCursor matrixCursor = new MatrixCursor(new String[]{"s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"});
			if (crs != null) {
				if (crs.moveToFirst()) {
					do {
						String number = crs.getString(crs.getColumnIndex("number"));
						// Each match removes a single occurrence from the list, so a number passed
						// twice but stored once still gets one made-up row.
						if (reqList.contains(number)) {
							reqList.remove(number);
						}
					}
					while (crs.moveToNext());
				}

				for (String number : reqList) {
					matrixCursor.addRow(new Object[]{1001, 1001, number, "", number, 4, "",});
				}

				// The made-up rows follow the real ones, so the presence and name ordering from
				// the SQL applies only to the stored subscribers.
				Cursor mergeCursor = new MergeCursor(new Cursor[]{crs, matrixCursor});
				crs = mergeCursor;
			}
			else {
				for (String number : reqList) {
					matrixCursor.addRow(new Object[]{1001, 1001, number, "", number, 4, "",});
				}
				crs = new MergeCursor(new Cursor[] { matrixCursor });
			}

			if ( crs != null ) {
				crs.getCount();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
			return null;
		}

		return crs;
	}

	/**
	 * Deletes the whole conversation with a number, SMS rows included, through a separately opened
	 * handle.
	 */
	public final void deleteMessagesByNumber( final String number ){
		SQLiteDatabase db = null;
		try {
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );
			db.delete( "messages", "number = ?", new String[] { String.valueOf( number ) } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Deletes all of a group's messages except type 2 rows, which insertSystemMessage writes. It
	 * returns false only when the delete throws.
	 */
	public final boolean deleteGroupMessages( final String groupId ){
		SQLiteDatabase db = null;
		boolean result;
		try {
			db = dbHelper.getWritableDatabase();
			db.execSQL("DELETE FROM group_messages WHERE groupid = ?"
					+ " AND messagetype <> 2", new Object[] { String.valueOf( groupId ) });
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
			applicationContext.getContentResolver().notifyChange(
					groupMessagesUri, null);
			result = true;
		} catch (final Exception e) {
			AppLogger.logException(e);
			result = false;
		}
		return result;
	}

	/**
	 * Unlike deleteGroupMessages, this removes every message of the group, type 2 included.
	 */
	public final void deleteGroupMessagesByGroupId( final String groupId ){
		SQLiteDatabase db = null;
		try {
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );
			db.delete( "group_messages", "groupid = ?", new String[] { groupId } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Deletes only the row matching both number and callerid, then notifies the subscriber,
	 * message-log and group observers.
	 */
	public final void deleteMessageByNumberAndCallerId( final String number, final String callerId ){
		try {
			dbHelper.getWritableDatabase().delete("messages",
					"number=? and callerid = ?",
					new String[] { String.valueOf( number ), String.valueOf( callerId ) });
			AppLogger.debug("Deleted file entry for failed file for callid:" + callerId);
			applicationContext.getContentResolver().notifyChange(subscriberUri, null);
			applicationContext.getContentResolver().notifyChange(messageLogUri, null);
			applicationContext.getContentResolver().notifyChange(groupMessagesUri, null);
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Deletes every one-to-one message with the callerid, whatever its number.
	 */
	public final void deleteMessagesByCallerId( final String callId ){
		SQLiteDatabase db = null;
		try {
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );
			db.delete( "messages", "callerid = ?", new String[] { String.valueOf( callId ) } );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * The calls with a number, newest first, as the call log details screen lists them: callType
	 * holds the log type (0 out, 1 in, 2 missed).
	 */
	public final ArrayList<TimeEntry> getCallLogEntries( String number ){
		// An error part-way through the read returns the entries read so far; the cursor is closed
		// in every case.
		ArrayList<TimeEntry> entries = new ArrayList<TimeEntry>();
		Cursor crs = null;
		try {
			crs = dbHelper.getReadableDatabase().query( "log", new String[] { "date", "duration", "type" },
					"number = ?", new String[] { String.valueOf( number ) }, null, null, "date desc" );
			while ( crs.moveToNext() ) {
				TimeEntry entry = new TimeEntry();
				entry.date = crs.getLong( 0 );
				entry.duration = crs.getInt( 1 );
				entry.callType = crs.getInt( 2 );
				entries.add( entry );
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}
		return entries;
	}

	/**
	 * Deletes the number's calls one timestamp at a time; a date matches exactly, so an entry
	 * whose date is not stored deletes nothing.
	 */
	public final void deleteCallLogs( String number, ArrayList<TimeEntry> timestamps ){
		SQLiteDatabase db = null;
		try {
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );

			for (int s = 0; s < timestamps.size(); s++) {
				db.delete( "log", "number = ? and date =" + timestamps.get( s ).date, new String[] { String.valueOf( number ) } );
			}

			applicationContext.getContentResolver().notifyChange( callLogUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Takes a comma-separated id list; "3, 7,9" deletes ids 3, 7 and 9 after trimming each piece.
	 * Each id is bound, not put into the SQL text.
	 */
	public final void deleteCallLogsById( String ids ){
		List<String> idL = Arrays.asList( ids.split( "," ) );
		SQLiteDatabase db = null;
		try {
			db = applicationContext.openOrCreateDatabase( "mobiledialer.db", Context.MODE_PRIVATE, null );

			for (int s = 0; s < idL.size(); s++) {
				db.delete( "log", "_id = ?", new String[] { idL.get( s ).trim() } );
			}

			applicationContext.getContentResolver().notifyChange( callLogUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( db != null ) {
				db.close();
			}
		}
	}

	/**
	 * Returns one conversation in arrival order (received), with content and type aliases. The
	 * second query differs only in leaving out SMS rows when the preference is off.
	 */
	public final Cursor getMessagesByNumber( String number ){
		Cursor crs = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query;

			if ( applicationContext.getSharedPreferences( "MobileDialer", 0 ).getBoolean(
					"integratewithsms", false) )
			{
				query = "SELECT _id , callerid, number, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath,"
						+ " broadcast_id"
						+ " FROM messages where number =?"
						+ " ORDER BY received";
			}
			else
			{
				query = "SELECT _id , callerid, number, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath,"
						+" broadcast_id"
						+" FROM messages where number =?"
						+ " and messagetype != 4 ORDER BY received";
			}
			crs = db.rawQuery( query, new String[] { String.valueOf( number ) } );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
			AppLogger.error( e.getMessage() );
		}
		return crs;
	}

	/**
	 * Removes one leading "+", then the first matching prefix of "00", "011" or "0". For example,
	 * "+004412345" gives "4412345", "01144123" gives "44123", "0123" gives "123", and null gives
	 * "". The order matters: "00" is tested before "0", so "0044" does not become "044".
	 */
	private static String normalizeNumber( String numberWithCode ){
		if ( numberWithCode == null ) {
			return "";
		}

		if ( numberWithCode.startsWith( "+" ) ) {
			numberWithCode = numberWithCode.substring( 1 );
		}

		numberWithCode.startsWith( "" );

		if ( numberWithCode.startsWith( "00" ) ) {
			numberWithCode = numberWithCode.substring( 2 );
		}
		else if ( numberWithCode.startsWith( "011" ) ) { // North American international prefix
			numberWithCode = numberWithCode.substring( 3 );
		}
		else if ( numberWithCode.startsWith( "0" ) ) {
			numberWithCode = numberWithCode.substring( 1 );
		}
		return numberWithCode;
	}

	/**
	 * Like saveMessage, but received takes the message's own timestamp instead of the current
	 * time. filepath is written whenever non-null, even when empty, and broadcast_id and
	 * is_deletable are not written.
	 */
	public final void saveReceivedMessage( SubscriberInfo msgEntry ){
		if ( messageExists( "messages", msgEntry ) ) {
			return;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put( "number", msgEntry.name );
			cv.put( "date", Long.valueOf( msgEntry.lastOnlineTime ) );
			cv.put( "notification", Short.valueOf( msgEntry.subscriberType ) );
			cv.put( "messagecontent", msgEntry.lookupKey );
			cv.put( "messagetype", Short.valueOf( msgEntry.presenceState ) );
			cv.put( "callerid", msgEntry.presenceNote );
			cv.put( "deliverystatus", Short.valueOf( msgEntry.maxPresence ) );
			cv.put( "received", Long.valueOf( msgEntry.lastOnlineTime ) );
			if ( msgEntry.imageHash != null ) {
				cv.put( "filepath", msgEntry.imageHash );
			}
			long id = dbHelper.getWritableDatabase().replace( "messages", null, cv );
			AppLogger.debug( "" + id );
			applicationContext.getContentResolver().notifyChange( messageLogUri, null );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * The content column is overwritten with the image hash along with the status; only the row
	 * matching both number and callerid changes.
	 */
	public final void updateMessageByNumberAndCallerId( final String number, final String callId, final int status, final String imageHash ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Integer.valueOf( status ) );
			cv.put( "messagecontent", imageHash );
			dbHelper.getWritableDatabase().update("messages",
					cv,
					"number=? and callerid = ?",
					new String[] { String.valueOf( number ), String.valueOf( callId ) });
			AppLogger.debug("Number: " + number + " CallerID: " + callId + " status: " + status);
			applicationContext.getContentResolver().notifyChange(subscriberUri,
					null);
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
			applicationContext.getContentResolver().notifyChange(groupMessagesUri,
					null);
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Sets status 404 and replaces the content with the image hash for every message with the
	 * callerid.
	 */
	public final void updateMessageFailed( final String callId, final String imageHash ){
		try {
			ContentValues cv = new ContentValues();
			cv.put( "deliverystatus", Integer.valueOf( 404 ) );
			cv.put( "messagecontent", imageHash );
			dbHelper.getWritableDatabase().update("messages",
					cv, "callerid = ?",
					new String[] { String.valueOf( callId ) });
			AppLogger.debug("CallerID: " + callId + " status: 404");
			applicationContext.getContentResolver().notifyChange(subscriberUri,
					null);
			applicationContext.getContentResolver().notifyChange(messageLogUri,
					null);
			applicationContext.getContentResolver().notifyChange(groupMessagesUri,
					null);
		}
		catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * @param number The number the messages are for
	 * @return The Messages Pending files for the number
	 */
	public final Cursor getMessagesPendingFile( final String number ){
		// Incoming-file candidates: type 1 messages with status 200 and no file path yet (null or
		// empty) for the number.
		SQLiteDatabase db = null;
		Cursor crs = null;
		try {
			db = dbHelper.getReadableDatabase();
			String query = "SELECT * from messages WHERE number = ?"
					+ " AND deliverystatus=200 AND "
					+ "messagetype=1 AND (filepath is null OR filepath = '')";
			crs = db.rawQuery(query, new String[] { String.valueOf( number ) });
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return crs;
	}

	/**
	 * Group counterpart of getMessagesPendingFile, filtered by groupid.
	 */
	public final Cursor getGroupMessagesPendingFile( final String groupId ){
		SQLiteDatabase db = null;
		Cursor crs = null;
		try {
			db = dbHelper.getReadableDatabase();
			String query = "SELECT * from group_messages WHERE groupid = ?"
					+ " AND deliverystatus=200 AND "
					+ "messagetype=1 AND (filepath is null OR filepath = '')";
			crs = db.rawQuery(query, new String[] { String.valueOf( groupId ) });
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}

		return crs;
	}

	/**
	 * This flags the message row with the provided message id as seen.
	 * @param msId The msid of the message
	 */
	public final void markMessageSeen( final String msId ){
		// Sets status 3210 and records the current time as seentime on the message with this
		// callerid; observers are notified only when a row changed.
		AppLogger.log("updateMessageSeenStatus");

		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Integer.valueOf(3210));

			cv.put("seentime", Long.valueOf(System.currentTimeMillis()));
			int rows = dbHelper.getWritableDatabase().update("messages", cv,
					"callerid = ?", new String[] { msId });

			if ( rows > 0 ) {
				applicationContext.getContentResolver().notifyChange(
						messageLogUri, null);
			}
			AppLogger.log("updateMessageSeenStatus: " + msId + " has been updated to seen");
		} catch ( final Exception e ) {
			AppLogger.logException( e );
		}

	}

	/**
	 * This flags the message row with the provided message id as seen.
	 * 
	 * @param msId
	 *            The msId of the message
	 */
	public final void markGroupMessageSeen( final String msId ){
		AppLogger.log("updateGroupMessageSeenStatus");

		try {
			ContentValues cv = new ContentValues();
			cv.put("deliverystatus", Integer.valueOf(3210));
			cv.put("seentime", Long.valueOf(System.currentTimeMillis()));
			int rows = dbHelper.getWritableDatabase().update("group_messages",
					cv, "callerid = ?", new String[] { msId });

			if ( rows > 0 ) {
				applicationContext.getContentResolver().notifyChange(
						messageLogUri, null);
			}
			AppLogger.log("updateGroupMessageSeenStatus: " + msId +
					" has been updated to seen");
		} catch ( final Exception e ) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Looks in one-to-one messages first and then in group messages, returning the first row found
	 * with the message fields loaded into the SubscriberInfo slots that saveMessage uses. Returns
	 * null when neither table has the callerid.
	 */
	public final SubscriberInfo getMessageEntry( final String msId ){
		Cursor crs = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			crs = db.query("messages", null, "callerid = ?", new String[] { msId },
					null, null, null);

			if ( crs != null && crs.getCount() > 0 ) {
				if ( crs.moveToFirst() ) {
					SubscriberInfo info = new SubscriberInfo();
					info.presenceNote = msId;
					info.maxPresence = crs.getShort(crs.getColumnIndex("deliverystatus"));
					info.presenceState = crs.getShort(crs.getColumnIndex("messagetype"));
					info.lookupKey = crs.getString(crs.getColumnIndex("messagecontent"));
					info.lastOnlineTime = crs.getLong(crs.getColumnIndex("date"));
					crs.close();
					return info;
				}
			}

			if ( crs != null ) {
				crs.close();
			}
			crs = db.query("group_messages", null, "callerid = ?",
							new String[] { msId }, null, null, null);

			if ( crs != null && crs.getCount() > 0 ) {
				if ( crs.moveToFirst() ) {
					SubscriberInfo info = new SubscriberInfo();
					info.presenceNote = msId;
					info.maxPresence = crs.getShort(crs.getColumnIndex("deliverystatus"));
					info.presenceState = crs.getShort(crs.getColumnIndex("messagetype"));
					info.lookupKey = crs.getString(crs.getColumnIndex("messagecontent"));
					info.lastOnlineTime = crs.getLong(crs.getColumnIndex("date"));
					crs.close();
					return info;
				}
			}
			if ( crs != null ) {
				crs.close();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return null;
	}

	/**
	 * Collects messages with type 0 and status -1 from both tables. favourite is false for
	 * one-to-one rows and true for group rows, and group rows also carry their groupid in number,
	 * which tells the sender which table and target to retry.
	 */
	public final ArrayList<SubscriberInfo> getFailedMessages(){
		ArrayList<SubscriberInfo> failedMessages = new ArrayList<SubscriberInfo>();

		Cursor crs = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			crs = db.query("messages", null, "messagetype = ? and deliverystatus = ?",
					new String[] { "0", "-1" }, null, null, null);

			if ( crs != null && crs.getCount() > 0 ) {
				if ( crs.moveToFirst() ) {
					do {
						SubscriberInfo info = new SubscriberInfo();
						info.presenceNote = crs.getString(crs.getColumnIndex("callerid"));
						info.maxPresence = crs.getShort(crs.getColumnIndex("deliverystatus"));
						info.presenceState = crs.getShort(crs.getColumnIndex("messagetype"));
						info.lookupKey = crs.getString(crs.getColumnIndex("messagecontent"));
						info.lastOnlineTime = crs.getLong(crs.getColumnIndex("date"));
						info.name = crs.getString(crs.getColumnIndex("number"));
						info.id = crs.getInt(crs.getColumnIndex("editcount"));
						info.favourite = false;
						failedMessages.add(info);
					} while (crs.moveToNext());
					crs.close();
				}
			}

			if ( crs != null && !crs.isClosed() ) {
				crs.close();
			}
			crs = db.query("group_messages", null,
					"messagetype = ? and deliverystatus = ?",
					new String[] { "0", "-1" }, null, null, null);

			if ( crs != null && crs.getCount() > 0 ) {
				if ( crs.moveToFirst() ) {
					do {
						SubscriberInfo info = new SubscriberInfo();
						info.presenceNote = crs.getString(crs.getColumnIndex("callerid"));
						info.maxPresence = crs.getShort(crs.getColumnIndex("deliverystatus"));
						info.presenceState = crs.getShort(crs.getColumnIndex("messagetype"));
						info.lookupKey = crs.getString(crs.getColumnIndex("messagecontent"));
						info.lastOnlineTime = crs.getLong(crs.getColumnIndex("date"));
						info.name = crs.getString(crs.getColumnIndex("number"));
						info.id = crs.getInt(crs.getColumnIndex("editcount"));
						info.number = crs.getString(crs.getColumnIndex("groupid"));
						info.favourite = true;
						failedMessages.add(info);
					} while (crs.moveToNext());
					crs.close();
				}
			}
			if ( crs != null && !crs.isClosed() ) {
				crs.close();
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return failedMessages;
	}

	/* Method to save contacts locally. */
	public final int reloadContacts( final Cursor crs ){
		// Rebuilds the contact mirror from the given device contacts cursor inside one
		// transaction: every old row is deleted, then one compiled insert is reused for each row.
		// This method closes the cursor.
		int rows = 0;

		UserSession.init();
		int digitRecision = UserSession.getDigitPrecision();

		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;
		try {

			long startTime = System.currentTimeMillis();

			db = dbHelper.getWritableDatabase();

			db.beginTransaction();

			db.execSQL( "DELETE FROM contacts WHERE 1=1" );

			StringBuilder queryBuilder = new StringBuilder();

			queryBuilder.append("INSERT INTO ");
			queryBuilder.append("contacts");
			queryBuilder.append(" ( ");
			queryBuilder.append("number").append(",");
			queryBuilder.append("name").append(",");
			queryBuilder.append("lookup_key").append(",");
			queryBuilder.append("contact_id").append(",");
			queryBuilder.append("photo_uri").append(",");
			queryBuilder.append("is_favourite").append(",");
			queryBuilder.append("processed_number");
			queryBuilder.append(") VALUES (?, ?, ?, ?, ?, ?, ?)");

			String query = queryBuilder.toString();
			stmt = db.compileStatement(query);

			if ( crs != null && crs.moveToFirst() ) {
				do {
					try {
						String mobilePhone = crs.getString(crs.getColumnIndex("data1"));
						String displayName = crs.getString(crs.getColumnIndex("display_name"));
						String lookupKey = crs.getString(crs.getColumnIndex("lookup"));
						String contactId = crs.getString(crs.getColumnIndex("contact_id"));
						int isFavourite = crs.getInt(crs.getColumnIndex("starred"));
						Uri targetUri = null;

						// Newer platforms give a photo_uri column; older ones give photo_id, from
						// which a data URI is built, so both yield the same kind of column value.
						if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
							String photoUri = crs.getString(crs.getColumnIndex("photo_uri"));
							if (photoUri != null) {
								targetUri = Uri.parse(photoUri);

							}
						}
						else {
							String photoId = crs.getString(crs.getColumnIndex("photo_id"));
							if (photoId != null) {
								long id = Long.parseLong(photoId);
								targetUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
							}
						}

						// SQLiteStatement.bindString throws on null, so a contact row with a null
						// number, name, key or id is skipped by the row's catch; rows still counts
						// it, since it counts rows attempted.
						stmt.bindString(1, mobilePhone);
						stmt.bindString(2, displayName);
						stmt.bindString(3, lookupKey);
						stmt.bindString(4, contactId);
						if (targetUri == null) {
							stmt.bindString(5, "");
						}
						else {
							stmt.bindString(5, targetUri.toString());
						}

		 				stmt.bindLong(6, isFavourite);

		 				// With no precision set, every non-digit is stripped: "+1 (555) 123-4567"
		 				// becomes "15551234567". Other tables join to processed_number, so
		 				// changing this changes which contacts they find.
		 				if(digitRecision > 0){
		 					stmt.bindString(7, NumberFormatter.format(mobilePhone, digitRecision));
		 				}else {
		 					stmt.bindString(7, mobilePhone.replaceAll("\\D", ""));
		 				}

						stmt.execute();
						stmt.clearBindings();
					}
					catch ( Exception e ) {
						AppLogger.logException( e );
					}
					rows++;
				}
				while ( crs.moveToNext() );
			}

			AppLogger.info( "reloadContactTable-> Data insertion time: "
					+ (System.currentTimeMillis() - startTime) );

			startTime = System.currentTimeMillis();
			stmt.close();
			// The rows are committed only after every insert; reading service and observers are
			// started and notified after the commit, so they see the new contacts.
			db.setTransactionSuccessful();
			db.endTransaction();

			AppLogger.info( "reloadContactTable-> DataBase Commit time: " + (System.currentTimeMillis() - startTime) );

			startTime = System.currentTimeMillis();
			Intent i = new Intent( applicationContext, CommonDataLoaderService.class );
			i.putExtra( "RELOAD_COMMON_DATA", true );
			applicationContext.startService( i );
			applicationContext.getContentResolver().notifyChange( subscriberPresenceUri, null );
			applicationContext.getContentResolver().notifyChange( callLogUri, null );
			applicationContext.getContentResolver().notifyChange( groupMessagesUri, null );
			applicationContext.getContentResolver().notifyChange( subscriberUri, null );

			AppLogger.info( "reloadContactTable-> DataBase time to notifyChange: "
					+ (System.currentTimeMillis() - startTime) );
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		finally {
			if ( crs != null ) {
				crs.close();
			}
		}

		return rows;
	}

	/**
	 * Returns mirrored contacts whose processed_number is in the list, one per processed number,
	 * positioned on the first row; returns null when nothing matches or the query fails. Two
	 * numbers give " IN (?,? )".
	 */
	public final Cursor getContactsByNumbers( String[] numbers ){
		SQLiteDatabase db = null;
		try {

			StringBuilder sb = new StringBuilder();
			sb.append(" IN (");
			String[] args = new String[numbers.length];

			for (int i = 0; i < numbers.length; i++) {
				args[i] = String.valueOf(numbers[i]);
				sb.append("?");
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(" )");

			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("SELECT * FROM contacts WHERE ");
			queryBuilder.append("processed_number").append(sb.toString())
					.append(" GROUP BY processed_number");

			db = dbHelper.getReadableDatabase();

			Cursor crs = db.rawQuery(queryBuilder.toString(), args);
			if ( crs.moveToFirst() ) {
				return crs;
			}
		}
		catch ( Exception e ) {
			AppLogger.logException( e );
		}
		return null;
	}

	/**
	 * Matches name or processed number, one row per contact_id, sorted by localized name; returns
	 * null when nothing matches.
	 */
	public final Cursor searchContactsByName( String search ){
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append(" name like ?")
					.append(" OR ");

			queryBuilder.append("processed_number like ? ");

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String likeArg = "%" + search + "%";

			Cursor crs = db.rawQuery("SELECT * FROM " + "contacts" + " where"
					+ queryBuilder.toString()
					+ " group by contact_id "
					+ " ORDER BY contacts.name COLLATE LOCALIZED ASC", new String[] { likeArg, likeArg });
			if (crs.moveToFirst()) {
				return crs;
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return null;
	}

	/**
	 * Returns the date of the group's newest type 2 message, or -1 when there is none or the query
	 * fails.
	 */
	public final long getLastGroupMessageDate(final String groupId) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			StringBuilder queryString = new StringBuilder();
			queryString.append("SELECT date FROM ")
					.append("group_messages")
					.append(" WHERE ")
					.append("groupid")
					.append("=?")
					.append(" AND ")
					.append("messagetype")
					.append(" = ")
					.append(2)
					.append(" ORDER BY ").append("date").append(" DESC LIMIT 1");

			Cursor crs = db.rawQuery(queryString.toString(), new String[] { String.valueOf(groupId) });

			if (crs.moveToFirst() && crs.getCount() > 0) {
				long date = crs.getLong(crs.getColumnIndex("date"));
				crs.close();
				return date;
			}
			crs.close();

		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return -1;
	}

    /**
     * Loads the first stored package with this id into a new ServicePackage, or returns null.
     */
    public final ServicePackage getSubscribedPackage(String packageId)
    {
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor crs = db.query("subscribed_packages", new String[]{
                    "_id", "package_id", "package_name", "package_value", "package_activation_time", "package_deactivation_time",
                    "group_id", "thumbnail", "valid_till", "subtitle", "unused_balance", "available_minutes", "package_type", "unused_minutes"
            }, "package_id=?", new String[] {packageId}, null, null, null);
            if(crs != null && crs.moveToFirst())
            {
                ServicePackage subscribedPackage = new ServicePackage();
                subscribedPackage.setPackageId( crs.getString( crs.getColumnIndex( "package_id" ) ) );
                subscribedPackage.setPackageName( crs.getString( crs.getColumnIndex( "package_name" ) ) );
                subscribedPackage.setTotalPackageValue( crs.getString( crs.getColumnIndex( "package_value" ) ) );
                subscribedPackage.setActivationDate( crs.getString( crs.getColumnIndex( "package_activation_time" ) ) );
                subscribedPackage.setDeActivationDate( crs.getString( crs.getColumnIndex( "package_deactivation_time" ) ) );
                subscribedPackage.setGroupId( crs.getString( crs.getColumnIndex( "group_id" ) ) );
                subscribedPackage.setThumbnail( crs.getString( crs.getColumnIndex( "thumbnail" ) ) );
                subscribedPackage.setValidity( crs.getString( crs.getColumnIndex( "valid_till" ) ) );
                subscribedPackage.setSubtitle( crs.getString( crs.getColumnIndex( "subtitle" ) ) );
                subscribedPackage.setUnUsedBalance( crs.getString( crs.getColumnIndex( "unused_balance" ) ) );
                subscribedPackage.setPackageMins( crs.getString( crs.getColumnIndex( "available_minutes" ) ) );
                subscribedPackage.setPackageType( crs.getString( crs.getColumnIndex( "package_type" ) ) );
                subscribedPackage.setUnUsedMin( crs.getString( crs.getColumnIndex( "unused_minutes" ) ) );
                crs.close();
                return subscribedPackage;
            }
            if ( crs != null ) {
                crs.close();
            }
        }
        catch(Exception e)
        {
            AppLogger.logException( e );
        }
        return null;
    }

	/**
	 * Reads all stored packages into a list, empty when there are none or the query fails; the
	 * cursor is closed once the rows are copied.
	 */
	public final ArrayList<ServicePackage> getSubscribedPackages()
	{
		Cursor crs = null;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			crs = db.query("subscribed_packages", new String[]{
					"_id", "package_id", "package_name", "package_value", "package_activation_time", "package_deactivation_time",
					"group_id", "thumbnail", "valid_till", "subtitle", "unused_balance", "available_minutes", "package_type", "unused_minutes"
			}, "1=1", null, null, null, null);
			if(crs != null)
			{
				crs.getCount();
			}
		}
		catch(Exception e)
		{
			AppLogger.logException( e );
			crs = null;
		}
		ArrayList<ServicePackage> subscribedPackages = new ArrayList<ServicePackage>();
		if(crs == null || crs.getCount() == 0)
		{
			return subscribedPackages;
		}
		if(crs.moveToFirst())
		{
			do
			{
			ServicePackage subscribedPackage = new ServicePackage();
			subscribedPackage.setPackageId( crs.getString( crs.getColumnIndex( "package_id" ) ) );
			subscribedPackage.setPackageName( crs.getString( crs.getColumnIndex( "package_name" ) ) );
			subscribedPackage.setTotalPackageValue( crs.getString( crs.getColumnIndex( "package_value" ) ) );
			subscribedPackage.setActivationDate( crs.getString( crs.getColumnIndex( "package_activation_time" ) ) );
			subscribedPackage.setDeActivationDate( crs.getString( crs.getColumnIndex( "package_deactivation_time" ) ) );
			subscribedPackage.setGroupId( crs.getString( crs.getColumnIndex( "group_id" ) ) );
			subscribedPackage.setThumbnail( crs.getString( crs.getColumnIndex( "thumbnail" ) ) );
			subscribedPackage.setValidity( crs.getString( crs.getColumnIndex( "valid_till" ) ) );
			subscribedPackage.setSubtitle( crs.getString( crs.getColumnIndex( "subtitle" ) ) );
			subscribedPackage.setUnUsedBalance( crs.getString( crs.getColumnIndex( "unused_balance" ) ) );
			subscribedPackage.setPackageMins( crs.getString( crs.getColumnIndex( "available_minutes" ) ) );
			subscribedPackage.setPackageType( crs.getString( crs.getColumnIndex( "package_type" ) ) );
			subscribedPackage.setUnUsedMin( crs.getString( crs.getColumnIndex( "unused_minutes" ) ) );
			subscribedPackages.add(subscribedPackage);
			} while(crs.moveToNext());
		}
		crs.close();
		return subscribedPackages;
	}

	public final void deleteSubscribedPackages() {
		AppLogger.debug( "Deleting Subscribed Logs" );
		try {
			dbHelper.getWritableDatabase().delete( "subscribed_packages", null, null );
		} catch (Exception e) {
			AppLogger.logException( e );
		}
	}

	/**
	 * Passes the readable database handle to DatabaseHelper.clearAllTables; any failure is only
	 * logged.
	 */
	public final void createTables() {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			DatabaseHelper.clearAllTables( db );
		} catch (Exception e) {
			AppLogger.logException( e );
		}
	}

    /**
     * Favourite contacts matching the text, one per contact_id. The cursor is returned whether or
     * not it has rows, so the caller must check the count.
     */
    public final Cursor searchFavouriteContacts(String query){

        Cursor crs = null;
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append( " (name like ?" )
                    .append( " OR processed_number like ? )" );

            String sqlQueryString = "SELECT * FROM " + "contacts" + " where is_favourite=1 AND"
                    + queryBuilder.toString()
                    + " group by contact_id "
                    + " ORDER BY contacts.name COLLATE LOCALIZED ASC";
            String likeArg = "%" + query + "%";

            crs = db.rawQuery(sqlQueryString, new String[] { likeArg, likeArg });
            if ( crs != null && crs.moveToFirst() ) {
                return crs;
            }
        } catch ( Exception e ) {
            AppLogger.logException( e );
        }

        return crs;
    }

    /**
     * True when at least five outgoing calls (type 0) have a duration above 45000; with no such
     * calls the count is 0 and the answer is false.
     */
    public final boolean hasFrequentLongCalls()
    {
        Cursor crs = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            crs = db.rawQuery("SELECT count(*) as cnt from log where duration > 45000 and type = 0", null);
            if(crs != null && crs.moveToFirst())
            {
                int count = crs.getInt(crs.getColumnIndex("cnt"));
                crs.close();
                return count >= 5;
            }
        }
        catch(Exception e)
        {
            AppLogger.logException( e );
        }
        return false;
    }

    /**
     * Exposes the shared helper; closing it through this reference affects every method here.
     */
    public final DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * True when the number has no message saved with is_deletable 0; saveMessage writes that value
     * when the entry's version is 0. A failed query also gives true.
     */
    public final boolean isDeletableNumber( String number ){
        Cursor crs = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            crs = db.rawQuery( "SELECT count(*) as cnt from messages where is_deletable = 0 and number=?", new String[]{number} );
            if ( crs != null && crs.moveToFirst() ) {
                int count = crs.getInt( crs.getColumnIndex( "cnt" ) );
                crs.close();
                return count <= 0;
            }
        } catch ( Exception e ) {
            AppLogger.logException( e );
        }
        return true;
    }
}
