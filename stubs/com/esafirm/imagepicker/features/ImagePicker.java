// Stand-in for the esafirm image picker (not served by the registry; own code): start() hands on
// to Android's own image-picking intent, getImages() reads the picked image back from the result.
package com.esafirm.imagepicker.features;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private final Fragment fragment;
    private boolean multiple = true;

    private ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(fragment);
    }

    public ImagePicker single() { multiple = false; return this; }
    public ImagePicker folderMode(boolean folderMode) { return this; }
    public ImagePicker toolbarFolderTitle(String title) { return this; }
    public ImagePicker showCamera(boolean show) { return this; }
    public ImagePicker theme(int theme) { return this; }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The picked images: the result's data URI (a file path for file URIs), or its clip items;
     * null when nothing was picked (no result data).
     */
    @Nullable
    public static List<Image> getImages(@Nullable Intent data) {
        if (data == null || (data.getClipData() == null && data.getData() == null)) return null;
        List<Image> images = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) images.add(image(data.getClipData().getItemAt(i).getUri()));
        } else {
            images.add(image(data.getData()));
        }
        return images;
    }

    private static Image image(Uri uri) {
        return new Image("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }
}
