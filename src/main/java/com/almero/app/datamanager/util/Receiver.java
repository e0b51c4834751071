/*
 * Listens for package-restarted and package-removed broadcasts, and when the affected package
 * matches one of two fixed names, starts a thread that waits one second and then runs closeDM.
 * closeDM puts a new USBio in the static mObex, opens a fixed device path, writes a fixed abort
 * packet through writePacket and closes the port. mObex is state shared by these static helpers,
 * so openPort, writePacket and closePort rely on initJNI having set it first.
 */
package com.almero.app.datamanager.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.almero.lib.datamanager.USBio;

public class Receiver extends BroadcastReceiver {
	
	private static USBio mObex = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();

		if (strAction != null) 
		{
 			if ( Intent.ACTION_PACKAGE_RESTARTED.equals(strAction) ) {
 				// The package name is the data URI's scheme-specific part: for example, a URI of
 				// package:x yields x.
 				Uri uri = intent.getData();
 				
				if(uri != null){
					String strPkgName = uri.getSchemeSpecificPart();
					if ("com.almero.app.datamanager.pi2".equals(strPkgName)) {
						util.printLog("DataManager is killed");

						// Sleeping on a new thread lets onReceive return at once. If the sleep is
						// interrupted, the stack trace is printed and closeDM still runs.
						Thread t = new Thread () {
							@Override
							public void run () {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								closeDM();								
							}
						};
						t.start();
						
					}
				}
            	
            } else if( Intent.ACTION_PACKAGE_REMOVED.equals(strAction) ) {
            	Uri uri = intent.getData();

            	if(uri != null){
            		String strPkgName = uri.getSchemeSpecificPart();
    				if ("com.almero.app.notepad".equals(strPkgName)) {
						util.printLog("Notepad is removed");

						Thread t = new Thread () {
							@Override
							public void run () {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								closeDM();								
							}
						};
						t.start();
    				}
            	}
            }
		}
	}

	/**
	 * Steps short-circuit in order, except that closePort runs even when sendAbort fails. A failing
	 * step leaves mObex set. Returns true only when all four succeed. Synchronized on the class, so
	 * one thread's sequence cannot replace mObex in the middle of another's.
	 */
	private synchronized static boolean closeDM() {
		boolean bResult = false;

		if (initJNI() && openPort() && (sendAbort() & closePort()))
		{
			mObex = null;
			bResult = true;
		}

		return bResult;
	}

	// jni interface
	private static boolean initJNI() {
		// Replaces any USBio left behind when an earlier sequence failed; the old instance is not
		// closed here.
		mObex = new USBio();
		return true;
	}
	
	private static boolean openPort() {
		boolean bResult = true;

		if ( mObex == null ) 
		{
			util.printLog("DSPort Open Fail - Obex is null");
			bResult = false;
		} else {
			// The string that open returns is ignored, so openPort's result depends only on mObex
			// being set.
			mObex.open("/dev/obex");
		}

		return bResult;
	}

	private static boolean sendAbort() {
		util.printLog("obex send Abort packet");
		
		byte[] abort = new byte[]{
				(byte)0x55, (byte)0x27, (byte)0x00, (byte)0x14, (byte)0x00, (byte)0x64, (byte)0x61,
				(byte)0x74, (byte)0x61, (byte)0x6D, (byte)0x61, (byte)0x6E, (byte)0x61, (byte)0x67,
				(byte)0x65, (byte)0x72, (byte)0x5F, (byte)0x70, (byte)0x72, (byte)0x6F, (byte)0x74,
				(byte)0x6F, (byte)0x63, (byte)0x6F, (byte)0x6C, (byte)0x53, (byte)0x00, (byte)0x0E,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x02,
				(byte)0x00, (byte)0x00, (byte)0xCB, (byte)0x91
		};

		// True only when writePacket's native write returns 0.
		return writePacket(abort);		
	}

	private synchronized static boolean writePacket(byte[] Packet) {
		boolean bResult = false;
		int nResult = 0;

		if ( mObex == null )
		{
			util.printLog("Obex write Fail - mObex is null");
		} else if (Packet == null) {
			util.printLog("Obex write Fail - packet is null");
		} else {
			nResult = mObex.write(Packet, 0, Packet.length);
			// The native result codes are 0 for success, -1 when the device is not open and -2 for
			// a buffer size error. Any other value also fails, but without a log line.
			if (0 == nResult)
			{
				bResult = true;
				util.printLog("DSPort write Success");
			} else if (-1 == nResult) {
				util.printLog("DSPort write Fail - Device is not opened");
			} else if (-2 == nResult) {
				util.printLog("DSPort write Fail - Buffer size error is occurred");
			}
		}

		return bResult;
	}

	private static boolean closePort() {
		boolean bResult = true;

		if ( mObex == null )
		{
			util.printLog("obex close Fail - DSstream is null");
			bResult = false;
		} else {
			// close reports its outcome only as a logged string, so closePort succeeds whenever
			// mObex is non-null.
			String result = mObex.close();
			util.printLog(result);
		}

		return bResult;
	}
}
