/*
 * Carries one image request through loading and decoding, and reports each stage to a shared
 * ImageLoader and to the view's optional callback. initializedLoadTask must run first: it captures
 * the view's key and namespace, holds the view only weakly, and creates the DecodeOperation that
 * calls back here. Load results fill mImageBuffer, decode results fill mDecodedImage, and each
 * step passes a numeric state to handleState. recycle detaches the task from both operations and
 * drops its references.
 */
package io.winch.android.util.core;

import android.graphics.Bitmap;

import io.winch.android.LoadElement;
import io.winch.android.Namespace;
import io.winch.android.Winch;
import io.winch.android.WinchError;
import io.winch.android.core.LoadOperation;
import io.winch.android.util.AsyncImageView;
import io.winch.android.util.ImageLoadCallback;
import io.winch.android.util.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageLoadTask implements DecodeOperation.DecodeListener,Winch.LoadListener {
	private DecodeOperation mDecodeOperation;
	private Namespace mNamespace;
	private LoadOperation mLoadOperation = null;
	private WeakReference<AsyncImageView> mImageWeakRef;
	private Bitmap mDecodedImage;
	private ImageLoadCallback mListener = null;
	private String mImageKey;
	private byte [] mImageBuffer;
	
	/**
	 * Static, so the loader passed to the most recent initializedLoadTask serves every task.
	 */
	private static ImageLoader sImageLoader;
	
	public void initializedLoadTask(ImageLoader imageLoader, AsyncImageView imageView) {
		sImageLoader = imageLoader;
		mImageKey = imageView.getImageKey();
		mNamespace = imageView.getNamespace();
		mImageWeakRef = new WeakReference<AsyncImageView>(imageView);
		mDecodeOperation = new DecodeOperation(this);
		mDecodeOperation.addListener(this);
		mListener = imageView.getListener();
	}
	
	/**
	 * Reads the bytes straight from the namespace; on WinchError it returns null, which
	 * DecodeOperation turns into FAILED.
	 */
	public byte[] getByteBuffer() {
		try {
			mImageBuffer = mNamespace.get(mImageKey);
		} catch (WinchError e) {
			mImageBuffer = null;
		}
		return  mImageBuffer;
	}
	
	/**
	 * Only an element matching this task's namespace name and key updates the buffer; if none
	 * match, the previous buffer is kept.
	 */
	private void setImageBuffer(
			ArrayList<LoadElement> elements) {
		
		for(LoadElement e: elements)
		{
			if(e.getName().equals(mNamespace.getName()) && e.getKey().equals(mImageKey))
			{
				try {
				    mImageBuffer = sImageLoader.getNamespace(e.getName()).get(e.getKey());
				} catch (WinchError ex) {
					ex.printStackTrace();
					mImageBuffer = null;
				}
			}
		}
	}
	
	/**
	 * Builds a load for this single key; if creation fails, tells the view's callback and returns
	 * null.
	 */
	public LoadOperation initLoadOperation(Winch winch) {
		try {
			mLoadOperation = new LoadOperation(winch.db);
			LoadElement e = new LoadElement(mNamespace.getName(), mImageKey);
			mLoadOperation.append(e);
			mLoadOperation.addListener(this);
		} catch (WinchError e) {
			mLoadOperation = null;
			if(mListener != null) {
				mListener.onImageLoadFailed();
			}
		}
		return mLoadOperation;
	}
	
	public LoadOperation getLoadOperation() {
		return mLoadOperation;
	}
	
	public DecodeOperation getDecodeOperation() {
		return mDecodeOperation;
	}
	
	/**
	 * Null after recycle or once the view has been garbage-collected.
	 */
	public AsyncImageView getAttachedImageView() {
		return mImageWeakRef != null ? mImageWeakRef.get() : null;
	}
	
	public Bitmap getImage() {
		return mDecodedImage;
	}
	
	public String getImageKey() {
		return mImageKey;
	}
	
	public Namespace getNamespace() {
		return mNamespace;
	}
	
	public void recycle()
	{
		// Unregisters from both operations before dropping them, so neither keeps this task as a
		// listener.
		if(mLoadOperation != null)
		{
			mLoadOperation.removeListener(this);
			mLoadOperation = null;
		}
		
		if(mDecodeOperation != null)
		{
			mDecodeOperation.removeListener(this);
			mDecodeOperation = null;
		}
		
		if(mImageWeakRef != null) {
			mImageWeakRef.clear();
			mImageWeakRef = null;
		}
		
		mImageBuffer = null;
		mDecodedImage = null;
		mListener = null;
	}

	@Override
	public void onLoadStart(ArrayList<LoadElement> elements) {
		sImageLoader.handleState(this, 1);
		if(mListener != null) {
			mListener.onImageLoadStart();
		}
	}

	@Override
	public void onLoadProgress(ArrayList<LoadElement> elements, float progress) {
		
	}

	@Override
	public void onLoadComplete(ArrayList<LoadElement> elements) {
		setImageBuffer(elements);
		sImageLoader.handleState(this, 2);
	}

	@Override
	public void onLoadFailed(ArrayList<LoadElement> elements, WinchError e) {
		// Codes 0 and 15 still try to read the bytes and pass 2 if some were found; other codes
		// pass -1. The view's callback gets onImageLoadFailed in every case.
		switch (e.getErrorCode()) {
		case 0:
		case 15:
			setImageBuffer(elements);
			if(mImageBuffer != null) {
				sImageLoader.handleState(ImageLoadTask.this, 2);
			}
			break;
		default:
			sImageLoader.handleState(ImageLoadTask.this, -1);
			break;
		}
		
		if(mListener != null) {
			mListener.onImageLoadFailed();
		}
	}

	@Override
	public void onDecodeStart() {
		sImageLoader.handleState(ImageLoadTask.this, 3);
	}

	@Override
	public void onDecodeComplete(Bitmap b) {
		// Stored before handleState so the loader can read it through getImage.
		mDecodedImage = b;
		sImageLoader.handleState(this, 5);
		if(mListener != null) {
			mListener.onImageLoadComplete();
		}
	}

	@Override
	public void onDecodeFailed() {
		sImageLoader.handleState(this, 4);
		if(mListener != null) {
			mListener.onImageLoadFailed();
		}
	}
}
