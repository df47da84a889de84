/*
 * Downloads one image over HTTP on a background thread and hands it to an ImageView on the UI
 * thread. It does so only if the view still shows an ImageCache.TaskDrawable that points at this
 * task. doInBackground fetches params[0], while onPostExecute caches under the url field, so the
 * two addresses are kept apart. The view is held weakly, and the response body is decoded through
 * ReliableSkipStream.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private WeakReference<ImageView> imageViewRef;
    /**
     * Key used for ImageCache.bitmapCache; the download itself uses the argument passed to
     * execute.
     */
    public String url;
    
    public ImageDownloadTask(String url, ImageView imageview) {
    	this.url = url;
    	imageViewRef = new WeakReference<ImageView>(imageview);
    }
    
    /**
     * Returns null for a non-200 status, a missing body, a body that does not decode or any
     * exception; each call builds and shuts down its own client.
     */
    static Bitmap downloadBitmap(String url) {
        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
    
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            
            final HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    // The finally below closes the stream and consumes the entity before this
                    // value is returned.
                    return BitmapFactory.decodeStream(new ReliableSkipStream(inputStream));
                } finally {
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    entity.consumeContent();
                }

            }
            
        } catch (Exception e) {
            // Releases the connection after a failure; control then reaches the null return at the
            // end.
            getRequest.abort();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }
    
    private ImageDownloadTask taskFromView(ImageView imageview) {
    	if (imageview != null) {
    		Drawable drawable = imageview.getDrawable();
    		if (drawable instanceof ImageCache.TaskDrawable) {
    			return ((ImageCache.TaskDrawable)drawable).getTask();
    		}
    	}
    	return null;
    }

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadBitmap(params[0]);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled())
			bitmap = null;
		
		if (imageViewRef != null) {
			// If the view was collected, get() gives null, taskFromView returns null and the
			// identity check below skips the view.
			ImageView imageview = imageViewRef.get();
			ImageDownloadTask boundTask = taskFromView(imageview);
			// only the task still bound to the view may set its image
			if (this == boundTask) {
				ImageCache.bitmapCache.put(url, bitmap);
				imageview.setImageBitmap(bitmap);
			}
		}
	}
	
	// skips the full count, reading a byte whenever the wrapped stream skips nothing
	static class ReliableSkipStream extends FilterInputStream {
		
		public ReliableSkipStream(InputStream stream)
		{
			super(stream);
		}
		
		@Override
		public long skip(long n) throws IOException
		{
			// Example: n=100, the inner skip gives 40, then 0, so one byte is read (41), then 59
			// reaches 100; at end of stream read() is -1 and fewer than n is returned; n<=0
			// returns 0.
			long total=0;
			while(total<n)
			{
				long iteration = this.in.skip(n-total);
				if (iteration == 0)
					if (read() >= 0)
						iteration = 1;
					else
						break;
				total += iteration;
				}
			return total;	
			
		}
	} 
	
	
}
