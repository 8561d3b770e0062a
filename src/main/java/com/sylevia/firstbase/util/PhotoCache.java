/*
 * Loads images over HTTP on background threads and keeps them in two in-memory LRU caches. On the
 * full-size path, populateImageViewFromUri shows a cached bitmap at once or starts a PhotoThread,
 * which calls getPhoto to fetch, decode and cache the image, then posts it to a PhotoHandler bound
 * to the caller's thread. On the thumbnail path, DisplayImage starts a PhotoToLoad thread that
 * fetches a half-size, optionally rounded bitmap and delivers it through the static bitmapHandler.
 * cachePhoto and cacheThumbPhoto fill the two caches ahead of use.
 */
package com.sylevia.firstbase.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PhotoCache {



	/**
	 * A PhotoHandler is created per request on the calling thread, so handleMessage runs on that
	 * thread's Looper and may touch the views. It hides the loading view, shows the image, and
	 * applies the border resource unless border is -1.
	 */
	private class PhotoHandler extends Handler {
		private ImageView imageView;
		private View loadingView;
		private int border;

		public PhotoHandler(ImageView imageView, View loadingView, int border) {
			super();
			this.imageView = imageView;
			this.loadingView = loadingView;
			this.border = border;
		}

		@Override
		public void handleMessage(Message msg) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			Bitmap bm = (Bitmap) msg.obj;
			// A bitmap recycled while in flight cannot be drawn, so the view is cleared instead.
			if (bm == null || bm.isRecycled()) {
				bm = null;
			}
			imageView.setImageBitmap(bm);
			if (border != -1) {
				imageView.setBackgroundResource(border);
			}
			imageView.setVisibility(View.VISIBLE);
		}

	}

	int cacheSize = 40;
	/**
	 * LruCache counts each entry as size 1 unless sizeOf is overridden, so this cache holds at
	 * most 40 bitmaps and evicts the least recently used beyond that.
	 */
	private final LruCache<String, Bitmap> fullCache = new LruCache<String, Bitmap>(cacheSize);

	/**
	 * Evicts only the full-size cache; thumbCache keeps its entries.
	 */
	public void clear() {
		fullCache.evictAll();
	}

	/**
	 * Runs getPhoto off the caller's thread and hands the result, which may be null, to the
	 * handler as Message.obj with what 0.
	 */
	public class PhotoThread extends Thread {
		private String uriString;
		private boolean canceled = false;
		private Handler handler;

		public PhotoThread(String uriString, Handler handler) {
			super();
			this.uriString = uriString;
			this.handler = handler;
		}
		
		/**
		 * Cancelling only stops delivery: a fetch already under way still finishes, and its bitmap
		 * still goes into fullCache.
		 */
		public void cancel() {
			canceled = true;
		}

		@Override
		public void run() {
			Bitmap bitmap = getPhoto(uriString);
			if (!canceled) {
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		}

	}

	/**
	 * Returns the cached bitmap, or fetches, decodes and stores one. A null URI, a non-http URI, a
	 * failed decode or a caught exception yields null, and then nothing is cached.
	 */
	private Bitmap getPhoto(String uriString) {
		if (uriString == null) {
			return null;
		}
		Bitmap attempt = getBitmapFromFullCache(uriString);
		if (attempt == null) {
			MyLogger.info(getClass().getSimpleName(), "Getting image for URI:" + uriString);
			try {

				InputStream is = getInputStreamFromUri(uriString);
				if (is == null) {
					attempt = null;
				} else {
					try {
						attempt = BitmapFactory.decodeStream(is);
					} catch (OutOfMemoryError e) {
						MyLogger.warn("asdf", e.getMessage(), e);
						System.gc();
						// the first decode used up the stream, so the photo is fetched again
						is.close();
						is = getInputStreamFromUri(uriString);
						attempt = BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
					if (attempt != null && !attempt.isRecycled()) {
						fullCache.put(uriString, attempt);
					}
					MyLogger.info(getClass().getSimpleName(), "Got drawable");
				}
			} catch (MalformedURLException e) {
				attempt = null;
				MyLogger.error(getClass().getSimpleName(), "getPhoto() failed - bad URL: " + uriString, e);
			} catch (Exception e) {
				attempt = null;
				MyLogger.error(getClass().getSimpleName(), "getPhoto() failed - IOException", e);
			}

		}
		return attempt;
	}

	private Bitmap getBitmapFromFullCache(String uriString) {
		Bitmap attempt = null;
		if (fullCache.get(uriString) != null) {
			attempt = fullCache.get(uriString);
		}
		return attempt;
	}
	
	/**
	 * Treats a recycled bitmap as a miss, so DisplayImage fetches the image again.
	 */
	private Bitmap getBitmapFromThumbCache(String uriString) {
		Bitmap attempt = null;
		if (thumbCache.get(uriString) != null) {
			attempt = thumbCache.get(uriString);
		}
		if (attempt != null && attempt.isRecycled() ) {
			return null;
		} else {
			return attempt;
		}
		
	}

	public PhotoThread populateImageViewFromUri(String uriString, ImageView imageView) {
		return populateImageViewFromUri(uriString, imageView, -1);
	}
	
	public PhotoThread populateImageViewFromUri(String uriString, ImageView imageView, int border) {
		return populateImageViewFromUri(uriString, imageView, null, border);
	}

	public PhotoThread populateImageViewFromUri(String uriString, ImageView imageView, View loadingView) {
		return populateImageViewFromUri(uriString, imageView, loadingView, -1);
	}
	
	/**
	 * A usable cache hit is drawn synchronously and the method returns null. A miss shows
	 * loadingView and returns the started PhotoThread, so the caller can cancel delivery. A null
	 * URI does nothing and returns null.
	 */
	public PhotoThread populateImageViewFromUri(String uriString, ImageView imageView, View loadingView, int border) {
		PhotoThread t = null;
		if (uriString == null) {
			MyLogger.info("string is null");
		} else {
			Bitmap attempt = getBitmapFromFullCache(uriString);
			if (attempt != null && !attempt.isRecycled()) {
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				
				MyLogger.info("photocache", "loading from cache : " + attempt);
				imageView.setImageBitmap(attempt);
				imageView.setVisibility(View.VISIBLE);

			} else {
				MyLogger.info("photocache", "loading from uri : " + uriString);
				Handler handler = new PhotoHandler(imageView, loadingView, border);
				if (loadingView != null) {
					loadingView.setVisibility(View.VISIBLE);
				}
				t = new PhotoThread(uriString, handler);
				t.start();
			}
		}
		return t;
	}
	
	/**
	 * Prefetches by running getPhoto on a throwaway thread, only for its effect of filling
	 * fullCache.
	 */
	public void cachePhoto(final String uriString) {
		new Thread() {
			@Override
			public void run() {
				getPhoto(uriString); 
			}
			
		}.start();
	}

	private InputStream getInputStreamFromUri(String uriString) throws MalformedURLException, IOException,
			IllegalStateException {
		
		HttpParams httpParameters = new BasicHttpParams();
		int lbSocketBufferSize = 8192;
		HttpConnectionParams.setSocketBufferSize(httpParameters, lbSocketBufferSize);
		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		if (uriString != null && uriString.startsWith("http://")) {
			HttpGet request = new HttpGet(uriString);
			HttpResponse response = httpClient.execute(request);
			return response.getEntity().getContent();
		}
		return null;
	}
	
	//Thumb photo cache
	
	int thumbCacheSize = 100;
	LruCache<String,Bitmap> thumbCache = new LruCache<String, Bitmap>(thumbCacheSize);

	
	/**
	 * Built with the no-argument Handler constructor during class initialization, so it is bound
	 * to that thread's Looper. PhotoCache must therefore first be loaded on a thread that has a
	 * Looper, normally the main thread.
	 */
	static Handler bitmapHandler = new Handler() {


		public void handleMessage(Message message) {
			Bundle data = message.getData();
			ImageView iv = (ImageView)message.obj;
			// The bitmap travels in the Bundle under "bitmap" and the target ImageView in
			// Message.obj; a null bitmap leaves the view unchanged.
			Bitmap b = data.getParcelable("bitmap");
			if (b != null) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap(b);
				
			}
		}
	
	};
	
	/**
	 * Caches and delivers its result only if the view's tag still equals url, so a view since
	 * bound to another URL is not overwritten. The tag must be a String, because it is cast to
	 * one.
	 */
	private class PhotoToLoad extends Thread {
		 String url;
		 ImageView image;
		 boolean rounded;
		 public PhotoToLoad(String url, ImageView image, boolean rounded){
			 this.url = url;
			 this.image = image;
			 this.rounded = rounded;
		 }
		@Override
		public void run() {
			 Bitmap bmp = getBitmap(url);         
	         Object tag = image.getTag();
	         if (bmp != null && rounded) {
	        	 bmp = getRoundedCornerBitmap(image.getContext(), bmp);
	         }
	         if((tag != null) && ((String)tag).equals(url)) {
	             if(url != null && bmp != null){
	            	 thumbCache.put(url, bmp);
	            	 Message message = bitmapHandler.obtainMessage(0, image);

	            	 Bundle data = new Bundle();
	            	 data.putParcelable("bitmap", bmp);
	            	 
	            	 message.setData(data);
	            	 bitmapHandler.sendMessage(message);
	             }
	         }
		}
	}
	
	/**
	 * Prefetches one thumbnail into thumbCache without touching any view, rounding it when the
	 * fetch succeeds.
	 */
	private class CachePhotoThread extends Thread {
        public String url;
        
		private Context ctx;
        public CachePhotoThread(Context ctx, String url) {
           
            this.ctx = ctx;
            this.url = url;
        }
        
        @Override
        public void run() {
            Bitmap bmp = getBitmap(url);
            if (bmp != null) {
            	bmp = PhotoCache.getRoundedCornerBitmap(ctx, bmp);
            }
            thumbCache.put(url, bmp);
        }
    }
	
	private void queuePhoto(String url, Activity activity, ImageView imageView, boolean rounded) {        
		
	        PhotoToLoad p = new PhotoToLoad(url, imageView, rounded);
	        p.start();
	        
    }
     
    /**
     * Fetches url with a new HttpClient and decodes it through decodeStream. Any exception, such
     * as a bad URL or a network failure, is printed and the method returns null.
     */
    private Bitmap getBitmap(String url) {
        
    	MyLogger.info("ImageLoader", "Getting " + url );
    	Bitmap bitmap = null;
    	try {
    		
    		HttpParams httpParameters = new BasicHttpParams();
		
    		int lbSocketBufferSize = 8192;
    		HttpConnectionParams.setSocketBufferSize(httpParameters, lbSocketBufferSize);
    		
    		HttpClient httpClient = new DefaultHttpClient(httpParameters);
    		HttpGet request = new HttpGet(url);
    		HttpResponse response = httpClient.execute(request);
    		InputStream is = response.getEntity().getContent();
    		
    		bitmap = decodeStream(is);
    		is.close();
    	
    	} catch (Exception ex){
    	   ex.printStackTrace();
    	   bitmap = null;
    	}
    
    	return bitmap;
    }
    
    private Bitmap decodeStream(InputStream stream) {
    	Bitmap bitmap = null;
    	try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Each dimension is halved, so an 800×600 image decodes to 400×300, a quarter of the
			// pixels.
			options.inSampleSize = 2;
			options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} catch (Exception e) {
		}
		return bitmap;
    }

	public void clearAllCache() {
		clearMemoryCache();
	}


	public void clearMemoryCache() {
	}
	


	
	 /**
	  * Draws an opaque mask the size of input: a rounded rectangle with radius 3 dp in pixels
	  * (density 2.0 gives 6 px). It then draws input through the mask with SRC_IN, which keeps
	  * input pixels only where the mask is opaque, so only the mask's shape matters, not its
	  * colour.
	  */
	 private static Bitmap getRoundedCornerBitmap(Context context, Bitmap input) {
		    final int color = 0xff424242;
		    float densityMultiplier = context.getResources().getDisplayMetrics().density;        
		    float roundPx = 3 * densityMultiplier;
		    int w = input.getWidth();
		    int h = input.getHeight();        
		    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		    
		    if (output != null) {
			    Canvas canvas = new Canvas(output);
		 
			    final Paint paint = new Paint();
			    final RectF rectF = new RectF(0,0,w,h);
			    
			    paint.setAntiAlias(true);
			    canvas.drawARGB(0, 0, 0, 0);
			    paint.setColor(color);
			    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		 
			    // Square off every corner but the bottom-left one
			    canvas.drawRect(0,0,(w/2),(h/2), paint);
			    canvas.drawRect((w/2),0,w,(h/2), paint);
			    canvas.drawRect((w/2),(h/2),w,h, paint);
			    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			    canvas.drawBitmap(input, 0,0, paint);
		    }

		    
		    
		    return output;
		}
	

	 
	 
	 /**
	  * Starts a CachePhotoThread and returns at once; the rounding uses ctx's display density.
	  */
	 public void cacheThumbPhoto(Context ctx, String uriString) {
			new CachePhotoThread(ctx, uriString).start();
		}

	 
	 /**
	  * A thumbCache hit is shown at once. On a miss the view is cleared and a PhotoToLoad thread
	  * is started, which fills the view later if its tag still matches url.
	  */
	 public void DisplayImage(String url, Activity activity, ImageView imageView, boolean rounded){
         Bitmap bitmap = getBitmapFromThumbCache(url);
         if (bitmap != null)  {
        	 MyLogger.info("SETTING BITMAP");
            imageView.setImageBitmap(bitmap);
         } 
         else {
        	 queuePhoto(url, activity, imageView, rounded);
        	 imageView.setImageBitmap(null);
         }
     }
	 


	
}
