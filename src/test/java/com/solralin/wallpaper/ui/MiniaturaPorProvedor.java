package com.solralin.wallpaper.ui;

import android.content.ContentInterface;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's ImageDecoder (SDK 35, default graphics) cannot decode from a file descriptor, so
 * ContentResolver.loadThumbnail always fails here. This keeps its path through the provider (the
 * "image/*" typed open) and decodes what the provider hands back with BitmapFactory instead.
 */
@Implements(ContentResolver.class)
public class MiniaturaPorProvedor extends ShadowContentResolver {
    @Implementation(minSdk = 29)
    protected static Bitmap loadThumbnail(ContentInterface content, Uri uri, Size size, CancellationSignal signal, int allocator)
            throws IOException {
        try (AssetFileDescriptor afd = content.openTypedAssetFile(uri, "image/*", null, signal);
             InputStream in = afd.createInputStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (android.os.RemoteException e) {
            throw new IOException(e);
        }
    }
}
