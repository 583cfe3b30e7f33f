/*
 * Decodes an image's bytes into a Bitmap and reports the outcome to registered listeners through
 * the Android message queue. run fetches the buffer from its ImageLoadTask, posts START, decodes,
 * then posts SUCCESS with the bitmap or FAILED. handleMessage calls the matching method on each
 * listener. Because this Handler is created without a looper argument, those callbacks run on the
 * thread that constructed it, whichever thread calls run.
 */
package io.winch.android.util.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import io.winch.android.core.Operation;

import java.util.ArrayList;
import java.util.Iterator;

public class DecodeOperation extends Handler implements Operation{
	
	/**
	 * Notified in insertion order; a listener added twice is called twice.
	 */
	private ArrayList<DecodeListener> listeners = null;
	
	private static class MsgCode {
		public static final int START = 0;
		public static final int SUCCESS = 2;
		public static final int FAILED = 3;
	}
	
	public interface DecodeListener {
		abstract void onDecodeStart();
		abstract void onDecodeComplete(Bitmap b);
		abstract void onDecodeFailed();
	}
	
	private ImageLoadTask mImageLoadTask;
	
	public DecodeOperation(ImageLoadTask task)
	{
		listeners = new ArrayList<DecodeListener>();
		mImageLoadTask = task;
	}
	
	public void addListener(DecodeListener l) {
		listeners.add(l);
	}
	
	public void removeListener(DecodeListener l) {
		listeners.remove(l);
	}
	
	@Override
	public void run() {
		
		boolean isSuccess = false;
		Bitmap returnBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		byte [] imageBuffer = mImageLoadTask.getByteBuffer();
		try {
			obtainMessage(MsgCode.START).sendToTarget();

			options.inJustDecodeBounds = false;
			// A null buffer makes this call throw; the finally block still posts FAILED before the
			// exception leaves run.
			returnBitmap = BitmapFactory.decodeByteArray(
					imageBuffer, 0, imageBuffer.length, options);
			isSuccess = returnBitmap != null;
		} finally {
			if (!isSuccess) {
		            obtainMessage(MsgCode.FAILED).sendToTarget();
			} else {
		            obtainMessage(MsgCode.SUCCESS, returnBitmap).sendToTarget();
			}
		}
	}
	
	@Override
	public void cancel() {
		
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// Only SUCCESS carries the bitmap, in msg.obj.
		Iterator<DecodeListener> iter = listeners.iterator();
		
		switch(msg.what)
		{
            case MsgCode.START:
                while(iter.hasNext())
                {
                        iter.next().onDecodeStart();
                }
                break;
                
            case MsgCode.SUCCESS:
                while(iter.hasNext())
                {
                        iter.next().onDecodeComplete((Bitmap)msg.obj);
                }
                break;
                
            case MsgCode.FAILED:
                while(iter.hasNext())
                {
                    iter.next().onDecodeFailed();
                }
                break;
            default:
                break;
		}

	}
}
