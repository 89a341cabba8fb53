/*
 * Drives a contactless card reader through a single PiccManager, shared as a static and created on
 * the first getInstance call. searchCard opens the reader and starts one HandlerThread whose
 * WorkHandler launches a polling thread. That thread loops on request until a card answers, reads
 * its UID with antisel, and stores it in cardInfo. It then posts a message so the handler thread
 * reports the card type to the listener. The block and sector authentication methods need that
 * cardInfo, so a search must have found a card first. stopSearch takes the worker thread down
 * again, and halt deactivates and closes the reader.
 */
package com.selderix.sdk.rfcard;

import android.device.PiccManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.Funs;

public class RFCardHandlerImpl{
	private static final String TAG = "SELDERIX_printLogRFCardHandlerImpl";
	
	/**
	 * Shared by all callers. Every public method checks it for null and returns -1, null, an empty
	 * array or false when it is absent.
	 */
	private static PiccManager RFReader = null;
	public static RFCardHandlerImpl reRfCardHandler = null;
	private WorkHandlerThread mWorkHandlerThread;
	private WorkHandler mWorkHandler;
	/**
	 * Set by searchCard and cleared by stopSearch. It is read on the handler thread when a card is
	 * reported.
	 */
	private RFSearchListener mOnPassListener;
	/**
	 * Written by the polling thread on each detection. It is replaced rather than cleared, so it
	 * keeps describing the last card found after stopSearch or halt.
	 */
	private CardInfo cardInfo;
	byte[] atrBcd = new byte[128];
	/**
	 * Reused by every exchangeApdu call, which is why each result is copied into a new array.
	 * Responses are limited to 256 bytes.
	 */
	byte[] dataout = new byte[256];
	byte[] sw = new byte[2];


	/**
	 * Holds what request and antisel returned for the detected card. The length of uid is the
	 * count antisel reported, or 0 when it failed.
	 */
	class CardInfo {
		public byte SAK;
		public byte[] art;
		public byte[] uid;
		public byte ATQA0;
		public byte ATQA1;
	}

	public static RFCardHandlerImpl getInstance() {
		if (reRfCardHandler == null)
			reRfCardHandler = new RFCardHandlerImpl();

		if (RFReader == null) {
			RFReader = new PiccManager();
		}
		return reRfCardHandler;
	}

	/**
	 * The driver name is only checked against the four accepted values and is not passed to the
	 * reader. responseData must hold at least ret bytes, or arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public int activate(String driver, byte[] responseData) throws RemoteException {
		logfile.printLog(TAG + "===activate: driver=" + driver);
		if (driver == null || (!"CPU".equals(driver) && !"PRO".equals(driver) && !"S50".equals(driver) && !"S70".equals(driver))) {
			Log.e(TAG, " activate error driver " + driver);
			return -1;
		}
		if (responseData == null) {
			Log.e(TAG, " activate error responseData ");
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			byte[] atrBcd_temp = new byte[128];
			ret = RFReader.activateEx(atrBcd_temp);
			// ret is the length of the activation answer. Only that many bytes are copied into the
			// caller's array; a negative error code copies nothing and is returned.
			System.arraycopy(atrBcd_temp, 0, responseData, 0, Math.max(ret, 0));
			Log.d(TAG, "activate  ret = " + ret + " " + Funs.bytesToHexString(responseData));
		}
		return ret;
	}

	/**
	 * Returns null for a null or empty APDU, a missing reader or a negative length. For example, 4
	 * response bytes with status 90 00 give a 6-byte array.
	 */
	public byte[] exchangeApdu(byte[] apdu) throws RemoteException {
		logfile.printLog(TAG + "===exchangeApdu\uff0capdu=" + Funs.bytesToHexString(apdu));
		if (apdu == null || apdu.length == 0) {
			Log.e(TAG, "exchangeApdu error apdu ");
			return null;
		}
		int len = -1;
		byte[] dataoutResult = null;
		if (RFReader != null) {
			len = RFReader.apduTransmit(apdu, apdu.length, dataout, sw);
			if (len >= 0) {
				Log.d(TAG, "exchangeApdu sw " + Funs.bytesToHexString(sw));
				Log.d(TAG, "exchangeApdu dataout " + Funs.bytesToHexString(dataout));
				// response data followed by the two status word bytes
				dataoutResult = new byte[len + 2];
				System.arraycopy(dataout, 0, dataoutResult, 0, len);
				System.arraycopy(sw, 0, dataoutResult, len, 2);
			}
		}
		return dataoutResult;
	}

	/**
	 * Runs the same activation as activate but returns a copy trimmed to the answer length instead
	 * of filling a caller buffer.
	 */
	public byte[] cardReset() throws RemoteException {
		byte[] cardResetData = new byte[0];
		if (RFReader != null) {
			byte[] atrBcd_temp = new byte[128];
			int length = RFReader.activateEx(atrBcd_temp);
			// A negative result (activation failed) gives an empty array.
			if (length < 0) {
				length = 0;
			}
			cardResetData = new byte[length];
			System.arraycopy(atrBcd_temp, 0, cardResetData, 0, length);
			Log.d(TAG, "cardReset  ret = " + length + " " + Funs.bytesToHexString(cardResetData));
		}
		return cardResetData;
	}

	/**
	 * Closing the reader here is undone on the next searchCard, which calls open again.
	 */
	public void halt() throws RemoteException {
		if (RFReader != null) {
			RFReader.deactivate((byte) 1);
			RFReader.close();
		}
	}

	/**
	 * Block numbers 0 to 255 and key types 1 or 2 are passed through unchanged. The full key
	 * length is sent, so keys longer than 6 bytes are not truncated.
	 */
	public int authBlock(int blockNo, int keyType, byte[] key) throws RemoteException {
		logfile.printLog(TAG + "===authBlock\uff1ablockNo=" + blockNo + "\uff0ckeyType=" + keyType);
		if (blockNo < 0 || blockNo > 0xff) {
			Log.e(TAG, " authBlock error blockNo " + blockNo);
			return -1;
		}
		if (keyType != 1 && keyType != 2) {
			Log.e(TAG, " authBlock error keyType " + keyType);
			return -1;
		}
		if (key == null || key.length < 6) {
			Log.e(TAG, " authBlock error key ");
			return -1;
		}
		if (cardInfo == null) {
			Log.e(TAG, " authBlock no check card ");
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			ret = RFReader.m1_keyAuth(keyType, blockNo, key.length, key, cardInfo.uid.length, cardInfo.uid);
			logfile.printLog(TAG + "===authBlock ret " + ret);
		}

		return ret;
	}

	public int authSector(int sectorNo, int keyType, byte[] key) throws RemoteException {
		logfile.printLog(TAG + "===authSector\uff1asectorNo=" + sectorNo + "\uff0ckeyType=" + keyType);
		if (sectorNo < 0 || sectorNo > 39) {
			Log.e(TAG, " authSector error sectorNo " + sectorNo);
			return -1;
		}
		if (keyType != 1 && keyType != 2) {
			logfile.printLog(TAG + "===authSector error keyType " + keyType);
			return -1;
		}
		if (key == null || key.length < 6) {
			logfile.printLog(TAG + "===authSector error key ");
			return -1;
		}
		if (cardInfo == null) {
			logfile.printLog(TAG + "===authSector no check card ");
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			// authenticate against the first block of the sector (4 blocks per sector, 16 from sector 32 on)
			ret = RFReader.m1_keyAuth(keyType, sectorNo < 32 ? sectorNo * 4 : 128 + (sectorNo - 32) * 16, key.length, key, cardInfo.uid.length, cardInfo.uid);
			logfile.printLog(TAG + "===authSector ret " + ret);
		}
		return ret;
	}

	/**
	 * The reader fills blkValue directly. Any positive result becomes 0 and anything else becomes
	 * -1, so the reader's own error code is not returned.
	 */
	public int readBlock(int blkNo, byte[] blkValue) throws RemoteException {
		logfile.printLog(TAG + "===readBlock: blkNo=" + blkNo + "\uff0cblkValue=" + Funs.bytesToHexString(blkValue));
		if (blkNo < 0 || blkNo > 0xff) {
			Log.e(TAG, " readBlock error blockNo " + blkNo);
			return -1;
		}
		if (blkValue == null || blkValue.length == 0) {
			Log.e(TAG, " readBlock error blkValue " + blkNo);
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			ret = RFReader.m1_readBlock(blkNo, blkValue);
			logfile.printLog(TAG + "===readBlock------------ret =>" + ret);
			if (ret > 0) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Unlike readBlock, a negative reader code is returned as is. Any non-negative result maps to
	 * 0.
	 */
	public int writeBlock(int blkNo, byte[] blkValue) throws RemoteException {
		logfile.printLog(TAG + "===writeBlock: blkNo=" + blkNo + "\uff0cblkValue=" + Funs.bytesToHexString(blkValue));
		if (blkNo < 0 || blkNo > 0xff) {
			Log.e(TAG, " writeBlock error blockNo " + blkNo);
			return -1;
		}
		if (blkValue == null || blkValue.length == 0) {
			Log.e(TAG, " writeBlock error blkValue " + blkNo);
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			ret = RFReader.m1_writeBlock(blkNo, blkValue.length, blkValue);
			Log.d(TAG, "writeBlock------------ret =>" + ret);
			if (ret < 0) {
				return ret;
			} else {
				return 0;
			}
		}
		return ret;
	}

	/**
	 * The reader's result is returned unchanged. Negative amounts are refused before the reader is
	 * called.
	 */
	public int increaseValue(int blockNo, int value) throws RemoteException {
		logfile.printLog(TAG + "===increaseValue\uff1ablockNo=" + blockNo + "\uff0cvalue=" + value);
		if (blockNo < 0 || blockNo > 0xff) {
			Log.e(TAG, " blockNo error blockNo " + blockNo);
			return -1;
		}
		if (value < 0) {
			Log.e(TAG, " blockNo error value " + value);
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			ret = RFReader.m1_increment(blockNo, value);
			Log.d(TAG, "increaseValue  ------------ret =>" + ret);
		}
		return ret;
	}

	/**
	 * Mirrors increaseValue, with the same bounds, returning the reader's decrement result
	 * unchanged.
	 */
	public int decreaseValue(int blockNo, int value) throws RemoteException {
		logfile.printLog(TAG + "===decreaseValue\uff1ablockNo=" + blockNo + "\uff0cvalue=" + value);
		if (blockNo < 0 || blockNo > 0xff) {
			logfile.printLog(TAG + "===authBlock error blockNo " + blockNo);
			return -1;
		}
		if (value < 0) {
			logfile.printLog(TAG + "===authBlock error value " + value);
			return -1;
		}
		int ret = -1;
		if (RFReader != null) {
			ret = RFReader.m1_decrement(blockNo, value);
			logfile.printLog(TAG + "===decreaseValue  ------------ret =>" + ret);
		}
		return ret;
	}

	/**
	 * Makes a single request call without anticollision. It never updates cardInfo, so it cannot
	 * substitute for searchCard before authentication.
	 */
	public boolean isExist() throws RemoteException {
		boolean exist = false;
		logfile.printLog(TAG + "\uff1aisExist");
		int ret;
		byte[] cardType = new byte[32];
		byte[]Atq = new byte[32];
		if (RFReader  != null) {
			ret = RFReader.request(cardType, Atq);
			if (ret > 0) {
				exist = true;
			}
		}
		return exist;
	}

	/**
	 * The listener is cleared first, so a card found during teardown is not reported. The stop
	 * message is queued before quitSafely so the looper still delivers it. The pause gives it time
	 * to run before the references are dropped, and the next searchCard builds a new thread.
	 */
	public void stopSearch() throws RemoteException {
		Log.d(TAG, "stopWait ");
		mOnPassListener = null;
		if (mWorkHandlerThread != null) {
			Log.d(TAG, "stopSearch release");
			if (mWorkHandler != null) {
				Message msg = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
				mWorkHandler.sendMessage(msg);
			}
			mWorkHandlerThread.getLooper().quitSafely();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mWorkHandler = null;
			mWorkHandlerThread.interrupt();
			mWorkHandlerThread = null;
			Log.d(TAG, "stopSearch release end");
		}
	}

	/**
	 * Each call replaces the listener and reopens the reader. A worker thread that already exists
	 * is reused, and the call only queues another card-read request.
	 */
	public void searchCard(RFSearchListener callBack) throws RemoteException {
		mOnPassListener = callBack;
		if (RFReader != null) {
			RFReader.open();
		} else {
			if (callBack != null) callBack.onFail(65282, "\u521d\u59cb\u5316\u9a71\u52a8\u5931\u8d25");
			return;
		}
		if (mWorkHandlerThread == null) {
			logfile.printLog(TAG + "\uff1asearchCard mWorkHandlerThread");
			mWorkHandlerThread = new WorkHandlerThread("RFCARD");
			mWorkHandlerThread.startThread();
		}
		// mWorkHandler is only non-null here because startThread ran right after the thread was
		// built.
		mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);
		Message msg = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
		mWorkHandler.sendMessage(msg);
	}

	/**
	 * The constructor starts the thread and then takes its looper. startThread must follow,
	 * because it creates the handler bound to that looper and stores it in the outer field.
	 */
	private class WorkHandlerThread extends HandlerThread {
		private Looper myLooper;
		public void startThread() {
			mWorkHandler = new WorkHandler(myLooper);
		}

		public WorkHandlerThread(String name) {
			super(name);
			start();
			myLooper = getLooper();
		}
	}

	/**
	 * Only codes 1, 2, 3 and 6 have cases. Any other code falls through the switch and does
	 * nothing.
	 */
	private class WorkHandler extends Handler {
		public static final int MESSAGE_CARD_READ			= 1;
		public static final int MESSAGE_STOP_WORK 			= 2;
		public static final int MESSAGE_MSRCARD_DATA_OK	 	= 3;
		public static final int MESSAGE_READ_RFCARD         = 4;
		public static final int MESSAGE_STOP_RFCARD         = 5;
		public static final int MESSAGE_READ_TIMEOUT        = 6;
		public static final int MESSAGE_RFREAD_TIMEOUT 		= 7;
		public static final int MESSAGE_READ_ERROR			= 8;
		/**
		 * Volatile because the handler thread and the polling thread both write it. Clearing it
		 * makes the polling loop exit at its next check.
		 */
		private volatile boolean cardReadNotified = false;
		/**
		 * Lock guarding the creation, start and interruption of CardNotify.
		 */
		private final Object cardReadEvent = new Object();
		/**
		 * Created here but not started until the first card-read message.
		 */
		private CardNotifyThread CardNotify = new CardNotifyThread();
		/**
		 * Filled by request and antisel inside the polling thread and reused on every poll.
		 */
		byte[] cardType = new byte[32];
		byte[] Atq = new byte[32];
		byte[] sak = {0x01};
		byte[] sn = new byte[32];

		public WorkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage Sub Thread ID------------>" + Thread.currentThread().getId() + " pid "+ Binder.getCallingPid() +
					" Uid "+ Binder.getCallingUid() +"--msg----------->" + msg.what);
			switch (msg.what) {
				// Clears the flag and drops the thread, so the next card-read message creates a
				// fresh one.
				case MESSAGE_STOP_WORK:
					if (mWorkHandler != null) {
						mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
					}
					cardReadNotified = false;
					synchronized (cardReadEvent) {
						if (CardNotify != null) {
							CardNotify.interrupt();
							CardNotify = null;
						}
					}
					break;
				// Performs the same teardown as a stop, then delivers the type. Exceptions from
				// the listener are caught so the handler thread keeps processing messages.
				case MESSAGE_MSRCARD_DATA_OK:
					mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
					cardReadNotified = false;
					synchronized (cardReadEvent) {
						if (CardNotify != null) {
							CardNotify.interrupt();
							CardNotify = null;
						}
					}
					// This local shadows the cardType buffer field, so the field is reached
					// elsewhere through WorkHandler.this.
					final int cardType = msg.arg1;
					if (mOnPassListener != null) {
						try {
							mOnPassListener.onCardPass(cardType);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				case MESSAGE_CARD_READ: {
					cardFeedback();
				}
				break;

				case MESSAGE_READ_TIMEOUT:
					cardReadNotified = false;
					synchronized (cardReadEvent) {
						if (CardNotify != null) {
							CardNotify.interrupt();
							CardNotify = null;
						}
					}
					break;
			}
		}

		// starts the polling thread unless one is already running
		private void cardFeedback() {
			synchronized (cardReadEvent) {
				// A polling thread that has already ended cannot be started again.
				if (CardNotify == null || CardNotify.getState() == Thread.State.TERMINATED) {
					CardNotify = new CardNotifyThread();
				} else if (cardReadNotified || CardNotify.isAlive()) {
					Log.d(TAG, "CardNotify is working " + cardReadNotified);
					return;
				}
				if (CardNotify != null) {
					cardReadNotified = true;
					CardNotify.start();
				}
			}
		}

		byte[] atrBcd = new byte[128];

		/**
		 * Calls request back to back with no delay until the flag is cleared.
		 */
		private class CardNotifyThread extends Thread {
			@Override
			public void run() {
				// poll the reader until a card answers or polling is cancelled
				while (cardReadNotified) {
					if (RFReader.request(cardType, Atq) > 0) {
						// The flag is cleared before anticollision, so each search reports at most
						// one card and a new search is needed for the next.
						cardReadNotified = false;
						int snLen = RFReader.antisel(sn, sak);
						if (snLen < 0) {
							snLen = 0;
						}
						cardInfo = new CardInfo();
						cardInfo.SAK = sak[0];
						cardInfo.ATQA0 = Atq[0];
						cardInfo.ATQA1 = Atq[1];
						cardInfo.uid = new byte[snLen];
						System.arraycopy(sn, 0, cardInfo.uid, 0, snLen);
						// Combines SAK and ATQA with the first byte request wrote into the
						// cardType buffer field. The field is named explicitly because the local
						// of the same name shadows it.
						int cardType = RFCardType.getCardType(cardInfo.SAK, cardInfo.ATQA0, cardInfo.ATQA1, WorkHandler.this.cardType[0]);
						logfile.printLog(TAG + "===CardNotifyThread()->cardType " + WorkHandler.this.cardType);
						// stopSearch may clear the field meanwhile, so it is read once.
						WorkHandler handler = mWorkHandler;
						if (handler != null) {
							Message message = handler.obtainMessage(MESSAGE_MSRCARD_DATA_OK);
							message.arg1 = cardType;
							handler.sendMessage(message);
						}
					}
				}
			}
		}
	}
}
