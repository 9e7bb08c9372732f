package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b_2 extends z {
  // length of "file:///android_asset/"
  private static final int a =
      ("file:///android_asset/").length();
  private final Context b;
  private final Object c = new Object();
  private AssetManager d;

  b_2(Context context) {
    this.b = context;
  }

  static String j(x request) {
    return request.e.toString().substring(a);
  }

  @Override public boolean c(x data) {
    Uri uri = data.e;
    // The emptiness check keeps get(0) from throwing on a path with no segments.
    return "file".equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0));
  }

  @Override public z.a f(x request, int networkPolicy) throws IOException {
    // The AssetManager is fetched once, on first load, under lock c.
    if (d == null) {
      synchronized (c) {
        if (d == null) {
          d = b.getAssets();
        }
      }
    }

    l.d0 source = l.q.k(d.open(j(request)));
    return new z.a(source, u.e_2.DISK);
  }
}
