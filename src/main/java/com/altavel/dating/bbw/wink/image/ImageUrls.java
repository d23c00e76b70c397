/*
 * Builds remote media URLs for user images and voice files under a base taken from the system
 * property "bbwink.media", with a built-in default. buildImageUrl picks a folder by type code and
 * adds ".jpg", "_s.jpg" for thumbnails, or ".amr" for voice. Strings that are already http, https
 * or file URLs come back unchanged. resolveFilePath turns a picked Uri into a path, copying images
 * on shared storage into an app file.
 */
package com.altavel.dating.bbw.wink.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.FileUtils;
import com.altavel.dating.bbw.wink.tool.FileUtils2;
import com.altavel.dating.bbw.wink.tool.FilePathResolver;

import java.io.File;

public class ImageUrls {
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final String MEDIA = System.getProperty("bbwink.media", "https://media.sample-site.example/");

    public static String feedbackImageUrl(String id) {
        return MEDIA + "User/1/feed_back/" + id + ".jpg";
    }

    public static String getImageUrl(String s, int type, String id) {
        return buildImageUrl(s, type, id, false);
    }

    public static String buildImageUrl(String s, int type, String id, boolean isThumb) {
        // Full URLs pass through, so a stored value may be either a bare name or a complete URL.
        if (!AppHelper.isEmptyValue(s) && (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file://"))) {
            return s;
        }
        String ext = "";
        String suffix = ((isThumb == false) ? ".jpg" : "_s.jpg");
        // Type 1 is the "headimg" folder, 4 the "im" folder, 5 voice and 6 moments; an unknown
        // type returns an empty string. Name "abc", type 1 and id "7" give MEDIA +
        // "User/7/headimg/abc.jpg", or "abc_s.jpg" as a thumbnail, while type 5 always ends in
        // ".amr".
        switch (type) {
            case 1:
                ext = MEDIA + "User/" + id + "/headimg/" + s + suffix;
                break;
            case 4:
                ext = MEDIA + "User/" + id + "/im/" + s + suffix;
                break;
            case 5: // voice
                ext = MEDIA + "User/" + id + "/im/" + s + ".amr";
                break;
            case 6: // moments
                ext = MEDIA + "User/" + id + "/moments/" + s + suffix;
                break;
        }
        return ext;
    }

    public static String getHeadImageUrl() {
        return getImageUrl(UserProfileManager.getInstance().getUserInfo().getHeadImage(), 1, UserProfileManager.getInstance().getUserInfo().getId());
    }

    public static String getThumbnailUrl(String s, int type, String id) {
        return buildImageUrl(s, type, id, true);
    }

    public static String resolveFilePath(Context context, Uri uri, String fileName) {
        // Empty paths and paths outside "/storage/" are returned as resolved, and an image that
        // fails to decode keeps its original path too. Otherwise the bitmap is saved to a file
        // named fileName and that file's path is returned.
        String filePath = FilePathResolver.getPath(context, uri);
        if (AppHelper.isEmptyValue(filePath) || !filePath.contains("/storage/")) {
            return filePath;
        }
        Bitmap bitmap = FileUtils.decodeBitmap(context, uri);
        if (bitmap == null) {
            return filePath;
        }
        File file = FileUtils2.getImageFile(fileName, context);
        FileUtils.saveBitmap(bitmap, file);
        return file.getPath();
    }
}
