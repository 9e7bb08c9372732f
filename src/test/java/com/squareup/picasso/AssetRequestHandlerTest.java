package com.squareup.picasso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class AssetRequestHandlerTest {

  @Test
  public void loadsAppAssetsFromDisk() throws Exception {
    b_2 handler = new b_2(RuntimeEnvironment.getApplication());
    Request asset = new Request.Builder(Uri.parse("file:///android_asset/fonts/Avenir-Heavy.ttf")).build();
    assertTrue(handler.canHandleRequest(asset));
    assertFalse(handler.canHandleRequest(new Request.Builder(Uri.parse("file:///sdcard/a.png")).build()));
    assertFalse(handler.canHandleRequest(new Request.Builder(Uri.parse("file:///")).build()));

    RequestHandler.Result result = handler.load(asset, 0);
    assertEquals(Picasso.LoadedFrom.DISK, result.getLoadedFrom());
    try (InputStream expected = RuntimeEnvironment.getApplication().getAssets().open("fonts/Avenir-Heavy.ttf")) {
      assertArrayEquals(Okio.buffer(Okio.source(expected)).readByteArray(), Okio.buffer(result.getSource()).readByteArray());
    }
  }
}
