/*
 * Declares a Parcelable, index-addressed collection of IImage items that is opened against a
 * ContentResolver and later closed or deactivated, supports lookup by index or Uri, removal by
 * item or position, per-index thumbnail checks that may throw IOException, and a string-to-string
 * bucket id map.
 */
package com.sylevia.firstbase.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    void deactivate();
    void checkThumbnail(int index) throws IOException;
    int getImageIndex(IImage img);
    IImage getImageForUri(Uri uri);
    IImage getImageAt(int index);
    boolean removeImage(IImage img);
    boolean removeImageAt(int index);
    void open(ContentResolver resolver);
    void close();
    int getCount();
    boolean isEmpty();

    HashMap<String, String> getBucketIds();

}
