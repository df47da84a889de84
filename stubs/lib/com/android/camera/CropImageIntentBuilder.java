// Stands in for the crop library's CropImageIntentBuilder (com.android.camera, not served here): builds the intent that
// opens CropImage with the source image as data and the output size and save Uri as extras.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder
{
	static final String EXTRA_OUTPUT_X = "outputX";
	static final String EXTRA_OUTPUT_Y = "outputY";
	static final String EXTRA_OUTLINE_COLOR = "outlineColor";

	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private int outlineColor;
	private Uri sourceImage;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri)
	{
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public CropImageIntentBuilder setOutlineColor(int outlineColor)
	{
		this.outlineColor = outlineColor;
		return this;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage)
	{
		this.sourceImage = sourceImage;
		return this;
	}

	public Intent getIntent(Context context)
	{
		Intent intent = new Intent(context, CropImage.class);
		intent.putExtra(EXTRA_OUTPUT_X, outputX);
		intent.putExtra(EXTRA_OUTPUT_Y, outputY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		intent.putExtra(EXTRA_OUTLINE_COLOR, outlineColor);
		if(sourceImage != null)
		{
			intent.setData(sourceImage);
		}
		return intent;
	}
}
