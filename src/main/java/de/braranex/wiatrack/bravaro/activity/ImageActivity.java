package de.braranex.wiatrack.bravaro.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import de.braranex.wiatrack.bravaro.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a message's full image, given by the extra "imageUri".
 */
public class ImageActivity extends Activity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image);
    ImageView imageView = (ImageView) findViewById(R.id.FullImageView);
    String imageUri = getIntent().getStringExtra("imageUri");
    if (imageUri != null)
    {
      try
      {
        InputStream in = getContentResolver().openInputStream(Uri.parse(imageUri));
        try
        {
          imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        }
        finally
        {
          in.close();
        }
      }
      catch (IOException e)
      {
        imageView.setImageResource(android.R.drawable.ic_menu_camera);
      }
    }
  }
}
