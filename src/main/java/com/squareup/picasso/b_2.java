package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b_2 extends RequestHandler {
  // length of "file:///android_asset/"
  private static final int a =
      ("file:///android_asset/").length();
  private final Context b;
  private final Object c = new Object();
  private AssetManager d;

  b_2(Context context) {
    this.b = context;
  }

  static String j(Request request) {
    return request.uri.toString().substring(a);
  }

  @Override public boolean canHandleRequest(Request data) {
    Uri uri = data.uri;
    // The emptiness check keeps get(0) from throwing on a path with no segments.
    return "file".equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0));
  }

  @Override public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
    // The AssetManager is fetched once, on first load, under lock c.
    if (d == null) {
      synchronized (c) {
        if (d == null) {
          d = b.getAssets();
        }
      }
    }

    okio.Source source = okio.Okio.source(d.open(j(request)));
    return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
  }
}
