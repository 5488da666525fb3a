/*
 * Sends one file over UDP to a remote address, using the segment and window state inherited from
 * AbstractTransfer. The file is read in 1024-byte blocks grouped into segments of 32768 blocks,
 * and startSending binds a local port and starts two threads. SegmentSender walks the window's
 * cursor over the current segment and sends one data packet per block. PacketReceiver marks
 * acknowledged sequence IDs, advances currentSegment when the current segment is confirmed, and
 * sets complete after the last one. The threads share currentSegment, window, complete,
 * segmentAcked and lastActivityTime. The listener hears onComplete from the receiver, or onFailed
 * after 30 seconds without any received packet.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public final class FileSender extends AbstractTransfer
{
	public static interface SenderListener
	{
		public void onComplete();
		public void onFailed();
	}
	
	/**
	 * Set by either thread; it ends both thread loops.
	 */
	public volatile boolean complete = false;
	
	/**
	 * Set by the receiver when the current segment is confirmed, so SegmentSender leaves its pass
	 * early; it is reset when the window moves to the next segment.
	 */
	private volatile boolean segmentAcked = false;
	private double ackedCount = 0;
	private int lastPercent = 0;
	private String hashKey;

	private SenderListener listener = null;
	private byte[] buffer = new byte[1400];
	private volatile long lastActivityTime = 0;
	private Thread packet_worker = null;

	public FileSender(String filePath, int port, InetSocketAddress destAddress,
			SenderListener listener) throws FileNotFoundException
	{
		fileName = filePath;
		this.port = port;
		this.remoteAddress = destAddress;
		file = new File(fileName);
		this.listener = listener;
		
		if (!file.exists())
			throw new FileNotFoundException();
		
		segmentSizes = computeSegments(file.length());
		window = new SequenceTracker(currentSegment, segmentSizes[currentSegment]);

		MessageDigest digest = null;
		
		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update("yeah sure data".getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
		
		byte[] rawHash = digest.digest();
		
		AppLogger.debug("filesender bound port " + port + " dest address " + destAddress);
		sendPacket = new DatagramPacket(buffer, buffer.length);
		
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < rawHash.length; i++)
			buff.append(Integer.toString((rawHash[i] & 0xff) + 0x100, 16).substring(1));
		// hashKey is the hex MD5 of a fixed literal rather than of the file, so every sender puts
		// the same value into its data packets.
		hashKey = buff.toString();
	}

	public final void startSending()
	{
		new Thread(new Runnable(){

			@Override
			public void run()
			{
				try
				{
					AppLogger.debug("Creating and connecting socket");
					
					socket = null;
					
					int s = 0;
					// Starts at a random port near 30000 and, after each bind failure, tries the
					// next number until one succeeds.
					int port = 30000 + (NumberFormatter.nextRandom() % 1000);
					
					while (socket == null)
					{
						try
						{
							int p = port + s++;
							socket = new DatagramSocket(p);
						}
						catch (Exception e)
						{
							AppLogger.logException(e);
						}
					}
					
					AppLogger.info("Socket Created at : " + socket.getLocalSocketAddress().toString());
					// The 1-second timeout makes receive return periodically, so the receiver loop
					// can recheck running and complete.
					socket.setSoTimeout(1000);
					
					Thread segmentSenderThread = new Thread(new SegmentSender(file));
					segmentSenderThread.start();
					packet_worker = new Thread(new PacketReceiver());
					packet_worker.start();
				}
				catch(Exception e)
				{
					AppLogger.error("Socket exeption inside start sending function");
					AppLogger.logException(e);
				}
			}}).start();
	}

	public final void updateProgress()
	{
		// For example, 13 of 200 chunks acked gives ceil(6.5) = 7, which is more than 5 above 0,
		// so it logs and stores 7; the next log then needs a value above 12, or exactly 100.
		double percent = Math.ceil((ackedCount / getChunkCount(file.length())) * 100);
		
		if (percent - lastPercent > 5 || percent == 100)
		{
			AppLogger.debug("progress percentage " + percent);
			lastPercent = (int) percent;
		}
	}
	
	private final class PacketReceiver implements Runnable
	{
		@Override
		public final void run()
		{
			byte[] buffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			
			while (running && !complete)
			{
				try
				{
					if (socket != null && !socket.isClosed())
					{
						socket.receive(packet);
						// Any packet counts as activity, which resets SegmentSender's 30-second
						// timeout.
						lastActivityTime = System.currentTimeMillis(); // Latest Activity time
					}
					else
					{
						AppLogger.error("File sender PacketReceiver socket closed");
						break;
					}
				}
				catch (Exception e)
				{
					AppLogger.logException(e);
					AppLogger.error("PacketReceiver ACK - " + e.getMessage());
					continue;
				}
				
				int type = PacketDecoder.getPayloadType(packet.getData());
				int length = PacketDecoder.getPayloadLength(packet.getData());
				
				switch (type)
				{
					case 2: // acknowledged data sequence IDs
						int[] seqIDs = PacketDecoder.parseAckDataPacket(length, packet.getData());
						int seqID;
						
						for (int i = 0; i < seqIDs.length; i++)
						{
							try
							{
								seqID = seqIDs[i];
								
								// IDs already marked are skipped, so repeated acks do not inflate
								// ackedCount.
								if (!window.isReceived(seqID))
								{
									window.markReceived(seqID);
									ackedCount++;
									updateProgress();
								}
							}
							catch (Exception e)
							{
								AppLogger.logException(e);
								AppLogger.error("The culprit acksequenceID " + seqIDs[i]);
							}
						}
						break;
					case 3: // resend request
						PacketDecoder.parseAskPacket(length, packet.getData());
						break;
					case 4:
						break;
					case 5: // segment confirmation
						int seqIndex = PacketDecoder.parseConfirmationPacket(length, packet.getData());
						int confirmationIndex = segmentOf(seqIndex);
						
						AppLogger.debug("Confirmation Segment Index " + confirmationIndex + " mCurrentSegmentIndex " + currentSegment);
						
						// Only a confirmation for the segment being sent advances; every
						// confirmation, matching or not, is still answered below.
						if (confirmationIndex == currentSegment)
						{
							segmentAcked = true;
							currentSegment += 1;
							
							AppLogger.debug("mCurrentSegmentIndex after increment " + currentSegment + " mSegmentSizeArray Length " + segmentSizes.length);
							
							if (currentSegment > segmentSizes.length - 1)
							{
								/*
								 * if this last segment then switch the complete flag and send ack
								 */
								AppLogger.info("File sending complete");
								complete = true;
							}
						}
						
						try
						{
							AppLogger.info("Creating ACK Confirmation");
							
							byte[] ackBuffer = PacketEncoder.buildAckConfirmationPacket(seqIndex);
							packet.setData(ackBuffer);
							packet.setLength(ackBuffer.length);
							packet.setSocketAddress(remoteAddress);
							send(packet);
							
							// The last confirmation is answered four times, 20 ms apart, because
							// complete ends this loop and no later confirmation would be answered.
							if (complete)
							{
								Thread.sleep(20);
								send(packet);
								Thread.sleep(20);
								send(packet);
								Thread.sleep(20);
								send(packet);
								AppLogger.info("Ack Confirmation sent for 4 time");
							}
						}
						catch (Exception e)
						{
							AppLogger.logException(e);
						}
						// Restores the 1024-byte receive buffer, which the ack replaced; otherwise
						// the next receive would write into the ack bytes.
						packet.setData(buffer);
						
						break;
				}
			}
			
			// A loop ended by stop or by a closed socket does not call onComplete.
			if (listener != null && complete)
				listener.onComplete();
			
			AppLogger.info("Packet receiver thread stopped");
		}
	}
	
	private final class SegmentSender implements Runnable
	{
		private RandomAccessFile file;
		private boolean timedOut = false;
		
		public SegmentSender(File file)
		{
			try
			{
				this.file = new RandomAccessFile(file, "r");
			}
			catch (FileNotFoundException e)
			{
				AppLogger.logException(e);
			}
		}
		
		@Override
		public final void run()
		{
			byte[] buffer = new byte[1024];
			int lastsegment = 0;
			// Starting the clock here measures the timeout from the first send, not from
			// construction.
			lastActivityTime = System.currentTimeMillis();
			
			try
			{
				while (!complete && running && currentSegment <= segmentSizes.length - 1)
				{
					if (System.currentTimeMillis() - lastActivityTime > 30000)
					{
						timedOut = true;
						break;
					}
					
					if (window.getPendingCount() == 0 && currentSegment == segmentSizes.length - 1)
					{
						complete = true;
					}
					
					// PacketReceiver advanced currentSegment, so the window is moved to the
					// new segment.
					if (lastsegment < currentSegment) // We are in a new segment. Switch window.
					{
						window.reset(currentSegment, segmentSizes[currentSegment]);
						lastsegment = currentSegment;
						segmentAcked = false;
					}
					
					AppLogger.debug("Segment index " + lastsegment + " segment size " + segmentSizes[lastsegment]);
					
					window.resetCursor();
					int cursor = window.getHead();
					// position is a global block number: segment 1 with cursor 5 gives 32768 + 5 =
					// 32773, read at byte offset 32773 * 1024 = 33,559,552.
					int position = (lastsegment * 32768) + cursor;
					
					do
					{
						try
						{
							file.seek(position * 1024L);
							int readCount = file.read(buffer);
							
							if (readCount > 0)
							{
								try
								{
									byte[] temp = PacketEncoder.buildDataPacket(position, readCount, hashKey, buffer);
									sendPacket.setData(temp);
									sendPacket.setLength(temp.length);
									sendPacket.setSocketAddress(remoteAddress);
									send(sendPacket);
								}
								catch (Exception e)
								{
									AppLogger.logException(e);
								}
							}
							else
								AppLogger.debug("the current position which caused read count negative: " + cursor);
							
							// A 10 ms pause after each block caps the rate near 100 blocks, about
							// 100 KiB, per second.
							Thread.sleep(10L);
						}
						catch (Exception e)
						{
							AppLogger.logException(e);
						}
						
						// nextCursor returns -2 at the end of a pass. A pass also stops once
						// segmentAcked is set, and the outer loop then starts a fresh pass from
						// the head.
						cursor = window.nextCursor();
						position = (lastsegment * 32768) + cursor;
						
						AppLogger.debug("Current position " + cursor);
					} while (cursor != -2 && !segmentAcked);
				}
			}
			catch (Exception e)
			{
				AppLogger.debug("Exception inside while loop of send -" + e.getMessage());
				AppLogger.logException(e);
			}
			finally
			{
				try
				{
					// Only the timeout path reports failure here; success is reported by the
					// receiver.
					if (timedOut && !complete && listener != null)
					{
						listener.onFailed();
					}
					
					if (file != null)
						file.close();
					
					// Joining the receiver after completion lets it finish its final acks before
					// the socket is closed below.
					if (complete && packet_worker != null)
						packet_worker.join();
					
					if (socket != null)
					{
						socket.close();
						socket = null;
					}
					
					AppLogger.info("File sender thread stopped");
				}
				catch (Exception e)
				{
					AppLogger.logException(e);
				}
			}
		}
	}
	
	/**
	 * The receiver does not block indefinitely: its 1-second socket timeout lets it see running go
	 * false.
	 */
	@Override
	public final void stop()
	{
		super.stop();
		running = false;
		
		if (packet_worker != null)
			packet_worker.interrupt();
	}
}
