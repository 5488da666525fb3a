/*
 * Runs a loop that receives UDP datagrams on the current DatagramSocket and passes each one to
 * SIPProvider.onPacketReceived, waiting on its own monitor while it has no open socket.
 * changeSocket, called from another thread, closes the old socket, which ends any blocked receive
 * with an exception. It then installs the new socket and notifies the loop. The loop ends once
 * either its own running flag or SIPProvider.running is false.
 */
package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

//receiver for sip response, interacts with signalling socket, and switches socket as needed
public final class SipReceiver extends Thread {
	private SIPProvider provider;
	volatile DatagramSocket socket = null;	//this socket will be closed when a socket switch occurs
	public int receiverIndex = -1;	//for what socket is this receiver communicating on. a number is assigned from socket manager
	volatile boolean running, receiving, socketMissing;

	/**
	 * A null socket marks the thread socketMissing, so run() waits until changeSocket supplies
	 * one.
	 */
	public SipReceiver(SIPProvider provider, String name, DatagramSocket getSocket) {
		super(name);
		this.provider = provider;

		if(SIPProvider.loggingEnabled) app.logging.AppLogger.verbose(" new SIPRecvThread() : "+name);

		if(getSocket!=null) {
			socket = getSocket;
			try {
				socket.setSoTimeout(MAX_RESPONSE_TIMEOUT);
			}
			catch(Exception e) {app.logging.AppLogger.exception(e);}

			socketMissing = false;
		}
		else socketMissing = true;

		running = true;
	}

	final Object lock = new Object();

	/**
	 * A socket installed here gets a 60000 read timeout, not the 30000 the constructor uses; the
	 * notify under this wakes run() if it is waiting for a socket.
	 */
	public void changeSocket(DatagramSocket newsocket, int callerId) {
		if(SIPProvider.loggingEnabled) app.logging.AppLogger.verbose(getName()+" changeSocket called from : "+callerId);
		if(socket!=null) {
			if(SIPProvider.loggingEnabled) app.logging.AppLogger.info(getName()+" Changing Signaling Socket. New socket is: "+newsocket+" and Old Socket is:"+socket);
			try{socket.close();}
			catch(Exception e){}
			socket = null;
		}

		try{sleep(5);}
		catch(Exception e){app.logging.AppLogger.exception(e);}

		socket = newsocket;
		receiverIndex = callerId;
		try {
			socket.setSoTimeout(60000);
		}
		catch(Exception e) {
			app.logging.AppLogger.exception(e);
		}

		socketMissing = false;
		synchronized (this) {
			notify();
		}
		if(SIPProvider.loggingEnabled) app.logging.AppLogger.verbose("%s notified to resume receiving",getName());
		synchronized (lock) {
			lock.notify();
		}
	}

	private static final int MAX_RESPONSE_TIMEOUT = 30000;

	@Override
	public void run() {
		ByteArray buffer = new ByteArray(2000);
		DatagramPacket packet = new DatagramPacket(buffer.arr, 2000);

		while(SIPProvider.running && running){
			buffer.reset();
			try {
				synchronized (this) {
					if(socketMissing || socket == null || socket.isClosed()) {
						if(SIPProvider.loggingEnabled) app.logging.AppLogger.info("%s Socket closed.. going to wait",getName());
						wait();
					}
				}
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.verbose("%s resumed for receiving", getName());

				packet.setLength(2000);	//restore the full buffer length before each receive
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.info("%s Waiting to receive data",getName());
				// Blocks up to the socket timeout; a timeout is caught below and only restarts the
				// loop, which re-checks both running flags.
				socket.receive(packet);

				// receive shortens the packet length to the datagram size, so copying it into
				// buffer.length limits onPacketReceived to the received bytes; for example, a
				// 312-byte reply sets length 312.
				buffer.length = packet.getLength();
				receiving = true;
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.info(getName()+" SipRecvThread.run socket.receive: "+packet.getLength());
				provider.onPacketReceived(buffer, ((InetSocketAddress)packet.getSocketAddress()));
			}
			catch(SocketTimeoutException ste) {
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.verbose(getName()+" SIPRecvThread->SocketTimeoutException: for Socket: "+socket+" Exception: "+ste);
			}catch(InterruptedException ce){
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.verbose(getName()+" SIPRecvThread->InterruptedException: for Socket: "+socket+" Exception: "+ce);
			}
			catch(SocketException e) {
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.error(getName()+" SIPRecvThread->SocketException: for Socket: "+socket+" Exception: "+e);
			}
			catch(Exception e){
				if(SIPProvider.loggingEnabled) app.logging.AppLogger.error(getName()+" SIPRecvThread->Exception: for Socket: "+socket+" Exception: "+e);
			}
		}//while

		if(SIPProvider.loggingEnabled) app.logging.AppLogger.error("%s Out of while",getName());
	}

}
