/*
 * Downloads an image on AsyncTask's background thread and shows it in the given ImageView on the
 * UI thread. doInBackground ignores its varargs and uses the URL given to the constructor. It
 * stores the BitmapFactory-decoded response in the result field. On IOException the stack trace is
 * printed, result stays null, and the view is given a null bitmap.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloadTask extends AsyncTask<String, Integer, Bitmap>
{
	private String url;
	private ImageView imageView;
	Bitmap result;

	public BitmapDownloadTask(String url, ImageView imageView)
	{
		this.url       = url;
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... strings)
	{
		try
		{
			URL serverURL = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)serverURL.openConnection();
			connection.setDoInput(true);
			connection.connect();

			InputStream in = connection.getInputStream();
			result = BitmapFactory.decodeStream(in);
			in.close();
			connection.disconnect();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// Reads the result field rather than the argument; both hold what doInBackground returned.
		imageView.setImageBitmap(result);
	}
}
