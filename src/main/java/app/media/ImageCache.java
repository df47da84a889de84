/*
 * Loads images into ImageViews through a static in-memory map from URL to Bitmap, and starts an
 * ImageDownloadTask on a miss. While a task loads, the view shows a TaskDrawable that holds a weak
 * reference to it. A later request for the same view uses that reference to skip a duplicate URL
 * or cancel a different one.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageCache
{
	public static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

	private static boolean shouldStartLoad(String url, ImageView imageView)
	{
		ImageDownloadTask task = getLoadingTask(imageView);

		if(task != null)
		{
			if(task.url != null && task.url.equals(url))
			{
				return false;
			}
			else
			{
				task.cancel(true);
			}
		}

		return true;
	}

	public static void loadImage(String url, ImageView imageView)
	{
		Bitmap bitmap = bitmapCache.get(url);

		if(bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			return;
		}

		ImageDownloadTask task;

		if(shouldStartLoad(url, imageView))
		{
			// Checked only on a miss, so the map is emptied wholesale once it holds more than 50
			// entries, for example at 51.
			if(bitmapCache.size() > 50)
			{
				bitmapCache.clear();
			}

			task = new ImageDownloadTask(url, imageView);
			imageView.setImageDrawable(new TaskDrawable(task, imageView.getContext()));
			task.execute(url);
		}
	}

	private static ImageDownloadTask getLoadingTask(ImageView imageView)
	{
		if(imageView != null)
		{
			Drawable drawable = imageView.getDrawable();

			if(drawable instanceof TaskDrawable)
			{
				return ((TaskDrawable)drawable).getTask();
			}
		}

		return null;
	}

	static class TaskDrawable extends BitmapDrawable
	{
		/**
		 * The reference is weak, so the drawable alone does not keep the task alive; once it is
		 * collected, getTask returns null and a new load may start.
		 */
		private final WeakReference<ImageDownloadTask> taskRef;

		public TaskDrawable(ImageDownloadTask task, Context context)
		{
			taskRef = new WeakReference<>(task);
		}

		public ImageDownloadTask getTask()
		{
			return taskRef.get();
		}
	}
}
