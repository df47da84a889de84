// Stands in for the crop library's CropImage activity (com.android.camera, not served here), without its crop UI: it
// takes the centre square of the source image (the intent's data, read through the ContentResolver), scales it to
// outputX x outputY, writes it as JPEG to the save Uri (MediaStore.EXTRA_OUTPUT) and answers RESULT_OK, or
// RESULT_CANCELED when the source can't be read or the result can't be written.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int outputX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
		int outputY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);

		// The outline colour extra is never read, since no crop frame is drawn; the library's
		// cropper uses it to outline the crop area.
		Bitmap source = read(intent.getData());
		if(source == null || saveUri == null || outputX <= 0 || outputY <= 0)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		Bitmap cropped = Bitmap.createScaledBitmap(square, outputX, outputY, true);

		try
		{
			OutputStream out = getContentResolver().openOutputStream(saveUri);
			try
			{
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException | RuntimeException e)
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setResult(RESULT_OK, new Intent().setData(saveUri));
		finish();
	}

	private Bitmap read(Uri uri)
	{
		if(uri == null)
		{
			return null;
		}
		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException | RuntimeException e)
		{
			return null;
		}
	}
}
