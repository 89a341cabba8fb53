/*
 * Reads magnetic stripe cards through MagManager on a dedicated "MAG-CARD" HandlerThread.
 * searchCard opens the reader and queues a read request and an optional timeout. The handler then
 * starts a polling thread that loops until the reader reports a card, splits the returned buffer
 * into up to three tracks, and posts a success or failure message back. On that message the
 * handler stops polling, cancels the timeout and calls the listener on the work thread. stopSearch
 * drops the listener, ends the work thread and closes the reader, so the next searchCard builds a
 * new thread.
 */
package com.selderix.sdk.magcard;

import android.device.MagManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.sdk.magcard.listener.MagCardListener;

public class MagCardReaderImpl {

	private final static String TAG = "SELDERIX_printLogMagCardReaderImpl";
	private MagManager MAGReader;

	public static MagCardReaderImpl mMagCardReader = null;
	private MagCardListener mOnSearchMagCardListener;
	
	private WorkHandlerThread mWorkHandlerThread;
    private WorkHandler mWorkHandler;

	public static MagCardReaderImpl getInstance() {
		if (mMagCardReader == null) {
			mMagCardReader = new MagCardReaderImpl();
		}
		return mMagCardReader;
	}

	/**
	 * 设备开启或关闭
	 * @param enable
	 */
	private void enableCardReader(boolean enable) {
		if (MAGReader == null) {
			MAGReader = new MagManager();
		}
		if (enable){
			MAGReader.open();  
		}else{
			MAGReader.close();
		}
	}

	/**
	 * 刷卡
	 * @param timeout
	 * @throws RemoteException
	 */
	public void searchCard(int timeout, MagCardListener onSearchMagCardListener) throws RemoteException {
		// Replaces any earlier listener; results still queued from a previous search are delivered
		// to this one.
		mOnSearchMagCardListener = onSearchMagCardListener;
		// A null thread means either the first search or one after stopSearch, which clears thread
		// and handler together; otherwise the existing handler is reused.
		if (mWorkHandlerThread == null)
        {
            mWorkHandlerThread = new WorkHandlerThread("MAG-CARD");  
            mWorkHandlerThread.startThread();
        }
        
		enableCardReader(true);
		
		//先取消计时
        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);
        
        // If a poller is already running, cardFeedback ignores this message, so repeated calls do
        // not start a second poller.
        Message msg = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
        mWorkHandler.sendMessage(msg);
        
        Log.d(TAG, "searchCard timeout" + timeout);
        
        // timeout is in seconds: 30 posts the timeout message 30000 ms later, and zero or a
        // negative value sets no timeout.
        if (timeout > 0) {
            mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MESSAGE_READ_TIMEOUT, timeout * 1000);
        }
	}

	/**
	 * 停止刷卡
	 * @throws RemoteException
	 */
	public void stopSearch() throws RemoteException {
		Log.d(TAG, "stopSearch");
		// Cleared first so that success, failure or timeout messages still queued find no
		// listener.
		mOnSearchMagCardListener = null;
		if(mWorkHandlerThread != null) {
	        if(mWorkHandler != null) {
	        	Message msg = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
	            mWorkHandler.sendMessage(msg);
	        }
	        
	        //处理完队列中已有的消息后退出工作线程
	        mWorkHandlerThread.getLooper().quitSafely();
	        try {
	        	// Gives the looper a short time to handle STOP_WORK before the handler reference
	        	// is cleared; a poller that finishes later sees a null mWorkHandler and posts
	        	// nothing.
	        	Thread.sleep(100);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
	        mWorkHandler = null;
	        mWorkHandlerThread.interrupt();
	        mWorkHandlerThread = null;
		}
		
		enableCardReader(false);
	}
	
	
	/**
	 * Runs on the MAG-CARD looper, so every listener callback happens on that thread. Stop,
	 * success, failure and timeout all do the same teardown: cancel the timeout, clear
	 * cardReadNotified so the polling loop exits at its next check, and interrupt and drop the
	 * polling thread.
	 */
	private class WorkHandler extends Handler {
        public static final int MESSAGE_CARD_READ = 1;
        public static final int MESSAGE_STOP_WORK = 2;
        public static final int MESSAGE_MSRCARD_DATA_OK = 3;
        public static final int MESSAGE_MSRCARD_DATA_FAIL = 4;
        public static final int MESSAGE_SHOW_READ_CARD = 5;
        public static final int MESSAGE_READ_TIMEOUT = 6;
        
        public final Object cardReadEvent = new Object();
        /**
         * Loop condition of the polling thread; volatile so a clear made by this handler or by the
         * poller itself is seen by the other thread.
         */
        public volatile boolean cardReadNotified = false;
        
        /**
         * Constructed but not started; the first MESSAGE_CARD_READ starts it.
         */
        private CardNotifyThread CardNotify = new CardNotifyThread();
        /**
         * Reused for every read; getAllStripInfo fills it, and all track offsets index into it.
         */
        byte[] strip_info = new byte[1024];
		
		public WorkHandler(Looper myLooper) {
			super(myLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage Sub Thread ID------------>" + Thread.currentThread().getId() + "--msg----------->" + msg.what);
			
			switch (msg.what) {
			case MESSAGE_CARD_READ:
				cardFeedback();
				break;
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
            case MESSAGE_MSRCARD_DATA_OK:
            	/* 刷卡结果反馈 */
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
                Bundle bundle = (Bundle)msg.obj;
                if (mOnSearchMagCardListener != null) {
					try {
						mOnSearchMagCardListener.onSuccess(bundle);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                break;
            case MESSAGE_MSRCARD_DATA_FAIL:
            	/* 刷卡失败回调 */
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
                if (mOnSearchMagCardListener != null) {
                	try {
                		// Failures are reported with the fixed code 90 and an empty message.
                		mOnSearchMagCardListener.onError(90, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                break;
            case MESSAGE_READ_TIMEOUT:
            	/* 刷卡超时回调 */
            	this.cardReadNotified = false;
                 synchronized (cardReadEvent) {
	                if (CardNotify != null) {
	                	CardNotify.interrupt();
	                    CardNotify = null;
	                }
                 }
                 if (mOnSearchMagCardListener != null) {
                	 try {
                		 mOnSearchMagCardListener.onTimeout();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                 break;
			}
		}

		/**
		 * 发送刷卡message
		 */
		private void cardFeedback() {
			synchronized (this.cardReadEvent) {
                // A polling thread that has already ended cannot be started again.
                if (CardNotify == null || CardNotify.getState() == Thread.State.TERMINATED) {
                    CardNotify = new CardNotifyThread();
                } else if (this.cardReadNotified == true || CardNotify.isAlive() == true) {
                    Log.d(TAG, "CardNotify is working " + this.cardReadNotified);
                    return;
                }
                if (CardNotify != null) {
                    this.cardReadNotified = true;
                    CardNotify.start();
                }
            }
		}
		
		//刷卡子线程
		private class CardNotifyThread extends Thread {
            @Override
            public void run() {
            	// Busy-polls: a nonzero checkCard result means no card yet, and the loop tries
            	// again at once without sleeping.
            	while (WorkHandler.this.cardReadNotified) {
            		if (MAGReader.checkCard() != 0) {
            			continue;
            		}

            		int ret = MAGReader.getAllStripInfo(strip_info);
            		
            		if (ret > 0) {
            			int len = 0;
            			String strInfo = "";
            			Bundle bundle = new Bundle();
            			// Byte 1 holds the track 1 length, and track 1 data starts at byte 2.
            			// Bytes are signed, so a length byte of 0x80 or more reads as negative and
            			// fails isValidRange.
            			len = strip_info[1]; 
            			// Checks that track 1 fits and that the track 2 length byte at len1 + 3
            			// lies inside the buffer; for len1 = 10 that byte is index 13.
            			if (!isValidRange(2, len) || !isValidRange(len + 2 + 1, 1)) {
            				failRead();
            				continue;
            			}
            			if (len != 0) {
            				String track_one = "";
            				track_one = new String(strip_info, 2, len);
            				bundle.putString("TRACK1", track_one);
            			}

            			len = strip_info[len + 2 + 1];
            			String track_two = "";
            			// Track 2 data starts at len1 + 4, one past its length byte; for len1 = 10
            			// and a track 2 length of 20 it occupies indexes 14 to 33.
            			if (!isValidRange(strip_info[1] + 1 + 1 + 1 + 1, len)) {
            				failRead();
            				continue;
            			}
            			if(len != 0) {
            				track_two = new String(strip_info,strip_info[1] + 1 + 1 + 1 + 1, len);
            			}
            			// An empty track 2 counts as a failed read even when track 1 was present;
            			// failRead clears the flag, so the loop ends at its next check.
            			if(track_two.equals("")) {
            				failRead();
            			}else{
            				//手动刷卡结果反馈
                    		bundle.putString("TRACK2", track_two.trim());
                    		// search "="
            				int index = track_two.indexOf("=");
            				// Track 2, untrimmed, is split at the first '=': the account comes
            				// before it, then four characters of expiry and three of service code.
            				// For "1234567890=25121010", index is 10, expiry is "2512" and service
            				// code "101". Without '=', none of these keys is set.
            				if(index!=-1){
            					// account
            					String cardNo = track_two.substring(0,index);
            					bundle.putString("PAN", cardNo);
            					// date
            					String validity = track_two.substring(index + 1);
            					if(TextUtils.isEmpty(validity)){
            						bundle.putString("EXPIRED_DATE", "");
            						bundle.putString("SERVICE_CODE", "");
            					}else{
            						// Fewer than four characters after '=' leave both fields
            						// empty; four to six characters leave only the service code
            						// empty.
            						if(track_two.length() < index + 5){
            							bundle.putString("EXPIRED_DATE", "");
            							bundle.putString("SERVICE_CODE", "");
            						}else{
            							validity = track_two.substring(index + 1,index + 5);
            							bundle.putString("EXPIRED_DATE", validity);
            							// service code
            							if(track_two.length() < index + 8){
            								bundle.putString("SERVICE_CODE", "");
            							}else{
            								validity = track_two.substring(index + 5,index + 8);
            								bundle.putString("SERVICE_CODE", validity);
            							}
            						}
            					}
            				}
            				// track 3
            				int track_two_len = len;
            				// Track 3's length byte sits at len1 + 5 + len2, one byte past the end
            				// of track 2, and its data follows at len1 + 6 + len2; with len1 = 10
            				// and len2 = 20 those are indexes 35 and 36.
            				if (!isValidRange(strip_info[1] + 5 + track_two_len, 1)) {
            					failRead();
            					continue;
            				}
            				len = strip_info[strip_info[1] + 5 + track_two_len];
            				if (!isValidRange(strip_info[1] + track_two_len + 6, len)) {
            					failRead();
            					continue;
            				}
            				String track_three = "";
            				if(len != 0) {
            					track_three = new String(strip_info, strip_info[1] + track_two_len + 6, len);
            					bundle.putString("TRACK3", track_three.trim());
            				}

            				// Clearing the flag before posting ends this loop after one successful
            				// read; the handler then drops the thread.
            				WorkHandler.this.cardReadNotified = false;
            				// stopSearch may clear the field meanwhile, so it is read once.
            				WorkHandler handler = mWorkHandler;
            				if (handler != null) {
            					Message msg = handler.obtainMessage(WorkHandler.MESSAGE_MSRCARD_DATA_OK);
            					msg.obj = bundle;
            					handler.sendMessage(msg);
            				}
            			}
					}else {
						failRead();
					}
            	}
            }

            private boolean isValidRange(int offset, int length) {
            	// Rejects negative offsets or lengths and any span past the 1024-byte buffer; for
            	// example, offset 1000 with length 30 is rejected.
            	return offset >= 0 && length >= 0 && offset + length <= strip_info.length;
            }

            private void failRead() {
            	WorkHandler.this.cardReadNotified = false;
            	WorkHandler handler = mWorkHandler;
            	if (handler != null) {
            		handler.sendEmptyMessage(WorkHandler.MESSAGE_MSRCARD_DATA_FAIL);
            	}
            }
		}
	}
	
	/*专门用于刷卡的子线程*/
    private class WorkHandlerThread extends HandlerThread {
        
        private Looper myLooper;
        
        /**
         * getLooper blocks until the started thread has prepared its looper, so myLooper is ready
         * when the constructor returns.
         */
        public WorkHandlerThread(String name) {
            super(name);
            this.start();
            myLooper = this.getLooper();
        }
        
        /**
         * Must run after construction and before any message is sent, because searchCard uses
         * mWorkHandler right after calling it.
         */
        public void startThread() {
            mWorkHandler = new WorkHandler(myLooper);
        }
    };
    
}
