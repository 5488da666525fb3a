/*
 * Runs outgoing file transfers one at a time. enqueueFile stores each request as a database row
 * and appends it to an in-memory list. The QueueWorker thread takes the head, sends a transfer
 * invite through the provider, and waits while sending is true. When startFileSending is later
 * called, a FileSender keyed by call ID does the transfer. Its success or failure callback records
 * a status code, removes the entry by ID and calls processNextFile, which clears sending and wakes
 * the worker. This object's monitor guards the list and carries the wait/notify signals.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public final class FileSendQueue
{
	/**
	 * Entries stay here until removed by ID; the head is the transfer in progress.
	 */
	private final ArrayList<SubscriberInfo> queue;
	private HashMap<String, FileSender> senders;
	private volatile boolean sending = false;
	private volatile boolean running = false;
	private String activeCallId = "";
	private SIPProvider provider;
	private QueueWorker worker;
	private DialerDatabase dbHelper;

	public FileSendQueue(SIPProvider provider)
	{
		this.provider = provider;
		this.queue = new ArrayList<SubscriberInfo>();
		this.senders = new HashMap<String, FileSender>();
		this.dbHelper = DialerDatabase.getInstance(provider.getContext());
		running = true;
		worker = new QueueWorker();
		worker.start();
	}

	public final void enqueueFile(String number, String path)
	{
		// The SubscriberInfo row is reused for a transfer: name holds the destination number,
		// imageHash the file path, and presenceNote the generated ID that serves as the call ID.
		SubscriberInfo message = new SubscriberInfo();
		message.imageHash = path;
		message.lastOnlineTime = System.currentTimeMillis();
		message.name = number;
		message.number = "";
		message.subscriberType = 0;
		message.lookupKey = provider.getContext().getString(R.string.sending_a_file);
		message.presenceState = 0;
		// Joining the number, the time, a random value and the path hash keeps IDs distinct when
		// the same file goes to the same number twice.
		message.presenceNote = number + System.currentTimeMillis() + NumberFormatter.nextRandom() + path.hashCode();
		message.maxPresence = -1;

		dbHelper.saveReceivedMessage(message);

		synchronized (this)
		{
			queue.add(message);
		}

		AppLogger.info("file added: " + message.name + " " + message.imageHash + " " + message.presenceNote);

		try
		{
			if (worker == null || !worker.isAlive())
			{
				worker = new QueueWorker();
				worker.start();
			}
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}

		synchronized (this)
		{
			// Wakes the worker if it is waiting on an empty list.
			notify();
		}
	}

	/**
	 * Removes only the first entry whose ID matches; an unknown ID changes nothing.
	 */
	private synchronized void removeFromQueue(String callId)
	{
		AppLogger.info("removeFromFileQueue: " + callId);

		SubscriberInfo message = null;

		for (SubscriberInfo msg : queue)
		{
			if (msg.presenceNote.equals(callId))
			{
				message = msg;
				break;
			}
		}

		if (message != null)
		{
			queue.remove(message);
		}

	}

	public final String getActiveCallId()
	{
		AppLogger.info("activeCallID : " + activeCallId);
		return activeCallId;
	}

	/**
	 * Clearing sending ends the worker's one-second wait loop; the worker then takes whatever is
	 * at the head.
	 */
	public final void processNextFile()
	{
		AppLogger.info("processNextFile : ");
		sending = false;
		activeCallId = "";
		synchronized (this)
		{
			notify();
		}
	}

	public final void updateFileStatus(String number, String callerId)
	{
		dbHelper.updateMessageFailed(callerId, number);
	}

	public final void startFileSending(int port, InetSocketAddress destAddress, String path, final String number, final String callID)
	{
		try
		{
			AppLogger.info("startFileSending : callID: " + callID + " path: " + path);
			// A null address, or a call ID that already has a sender, is ignored, so a repeated
			// call does not start a second transfer.
			if (destAddress != null && senders.get(callID) == null)
			{

				senders.put(callID, (new FileSender(path, port, destAddress, new FileSender.SenderListener()
				{
					@Override
					public void onComplete()
					{
						onFileSent(number, callID);
					}
					@Override
					public void onFailed()
					{
						onFileSendingFailed(number, callID);
					}
				})));
				senders.get(callID).startSending();
				// Status 100 marks the transfer as started; the callbacks later write 200 on
				// success or 404 on failure.
				dbHelper.updateMessageByNumberAndCallerId(number, callID, 100, provider.getContext().getString(R.string.file_sending_started));
			}
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
	}
	
	public final void onFileSent(String toPresenceSpec, String callID)
	{
		AppLogger.info("onFileSent : callID: " + callID);
		try
		{
			sending = false;
			FileSender sender = senders.get(callID);
			if (sender != null)
			{
				sender.stop();
				senders.remove(callID);
			}
			dbHelper.updateMessageByNumberAndCallerId(toPresenceSpec, callID, 200, provider.getContext().getString(R.string.file_sending_completed));
			removeFromQueue(callID);
			processNextFile();
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
	}

	public final void onFileSendingFailed(String toPresenceSpec, String callID)
	{
		AppLogger.error("onFileSendingFailed : callID: " + callID);
		try
		{
			sending = false;
			FileSender sender = senders.get(callID);
			if (sender != null)
			{
				sender.stop();
				senders.remove(callID);
				// The call is ended only when a sender existed for this ID.
				provider.endFileTransferCall(callID);
			}
			dbHelper.updateMessageByNumberAndCallerId(toPresenceSpec, callID, 404, provider.getContext().getString(R.string.sorry_file_sending_failed));
			removeFromQueue(callID);
			processNextFile();
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
	}

	/**
	 * For failures that arrive with an error code, without touching any sender; the code is only
	 * logged.
	 */
	public final void onFileSendingFailedForError(String number, String code, String callID)
	{
		AppLogger.error("onFileSendingFailedForErrorMessage : callID: " + callID + " reason: " + code);
		sending = false;
		removeFromQueue(callID);
		dbHelper.updateMessageByNumberAndCallerId(number, callID, 404, provider.getContext().getString(R.string.sorry_file_sending_failed));
		processNextFile();
	}

	/**
	 * The interrupt wakes the worker from its wait, and with running false it returns at its next
	 * check.
	 */
	public final void stopThread()
	{
		AppLogger.info("stopThread");
		running = false;
		worker.interrupt();
	}

	final class QueueWorker extends Thread
	{
		@Override
		public final void run()
		{
			while (running)
			{
				synchronized (FileSendQueue.this)
				{
					while (running && queue.size() == 0)
					{
						try
						{
							// The 5-second timeout makes the worker recheck running even if no
							// notify arrives.
							FileSendQueue.this.wait(5000);
						}
						catch (Exception e)
						{
							AppLogger.logException(e);
						}
					} // while
				} // sync
				
				if (!running)
				{
					return;
				}
				
				if (queue.size() > 0)
				{
					SubscriberInfo info = queue.get(0);
					
					sending = true;
					activeCallId = info.presenceNote;
					// Building FileInfo hashes the whole file on this thread before the invite
					// goes out.
					provider.sendFileTransferInvite(new ByteArray(info.name), new FileInfo(
							info.imageHash), info.presenceNote);
					
					AppLogger.info("Sending invite message to: " + info.name + " " + info.imageHash + " " + info.presenceNote);
					
					while (sending && running)
					{
						synchronized (FileSendQueue.this)
						{
							try
							{
								FileSendQueue.this.wait(1000);
							}
							catch (InterruptedException e)
							{
								AppLogger.logException(e);
							}
						} // synch
					} // while
				} // if
			} // while top-most
		} // run()
	} // QueueWorker
}
