/*
 * The decoded image lives in the shared static AppShared.MyImageFragmentBitmap, not in the
 * fragment. Every onCreateView replaces whatever an earlier instance stored there. onCreateView
 * calls loadFileProperties first, because that method restores ImageFile and builds the bitmap.
 * The text fields then read the file directly. Any exception along the way is caught, so the view
 * is still returned with whatever was filled in before the failure.
 */
package com.velleren.cameraremote;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Date;

/**
 * Shows one image file with its name, modification time, byte size and pixel dimensions; ImageFile
 * is assigned by newInstance, and kept in the arguments for a fragment the system recreates.
 */
public class MyImageFragment extends Fragment {
    public File ImageFile;

    public static MyImageFragment newInstance(File imageFile) {
        MyImageFragment fragment = new MyImageFragment();
        fragment.ImageFile = imageFile;
        Bundle args = new Bundle();
        args.putSerializable("file", imageFile);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadFileProperties() {
        // ImageFile is null when the system recreates the fragment, because only the arguments
        // survive. The file is read back from the "file" key.
        if (ImageFile == null && getArguments() != null) {
            ImageFile = (File) getArguments().getSerializable("file");
        }
        // With no file at all, the default picture icon is decoded as the displayed bitmap.
        if (ImageFile == null) {
            AppShared.MyImageFragmentBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_picture);
            return;
        }
        AppShared.MyImageFragmentBitmap = null;

        // Half the value Util.GetDisplayPixel gives for the display width is the size handed to
        // GetImageForPlayer. For example, 1080 gives 540. Integer division means 1081 gives 540
        // too.
        int maxWidth = Util.GetDisplayPixel(AppShared.gContext, AppShared.gDisplay.getWidth());

        if (ImageFile != null) {
            AppShared.MyImageFragmentBitmap = Util.GetImageForPlayer(ImageFile.getAbsolutePath(), maxWidth / 2);
        } else {
            AppShared.MyImageFragmentBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_picture);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_image, container, false);
        try {
            loadFileProperties();

            ImageView imgImage = (ImageView)view.findViewById(R.id.imageViewImage);
            ImageView.ScaleType scale = imgImage.getScaleType();
            scale = ImageView.ScaleType.FIT_CENTER;
            imgImage.setImageBitmap(AppShared.MyImageFragmentBitmap);

            TextView txtFileName = (TextView)view.findViewById(R.id.textViewFileName);
            // When ImageFile is null, getName throws here. The catch below then leaves the
            // remaining text fields as the layout defines them.
            txtFileName.setText(ImageFile.getName());
            TextView txtLastModified = (TextView)view.findViewById(R.id.textViewLastModified);
            txtLastModified.setText(AppShared.formatDate.format(new Date(ImageFile.lastModified())));
            TextView txtSize = (TextView)view.findViewById(R.id.textViewFileSize);
            txtSize.setText(Util.GetFileSizeString(ImageFile.length()));
            TextView txtImageSize = (TextView)view.findViewById(R.id.textViewImageSize);
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the dimensions into outWidth and
            // outHeight, with no pixels allocated. Both stay -1 when the file cannot be decoded,
            // which shows as "-1 x -1".
            bfo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ImageFile.getAbsolutePath(), bfo);
            txtImageSize.setText(String.valueOf(bfo.outWidth) + " x " + String.valueOf(bfo.outHeight));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }
}
