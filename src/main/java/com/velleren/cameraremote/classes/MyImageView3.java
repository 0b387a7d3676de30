/*
 * Shows a file from a document tree as an icon, and for images and videos swaps in a thumbnail
 * about 50 ms later. The constructor saves the file's URI and name. It then either shows an
 * unknown-file icon through SetImage (layout editor or missing file), or calls
 * PrepareIconAndCheckImageLoadable; when that reports a loadable type, it posts LoadImage on the
 * main looper. LoadImage looks for a cached thumbnail in the user folder's thumb subfolder and
 * otherwise asks UriUtil to make one. mBitmap and mUseIcon are shared by these methods and decide
 * what SetImage shows again.
 */
package com.velleren.cameraremote.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.R;
import com.velleren.cameraremote.util.UriUtil;

public class MyImageView3 extends ImageView {
    /**
     * Source file; exists() is checked at construction and again when icons are prepared, and
     * LoadImage reads its parent and name.
     */
    private DocumentFile mFile;
    private Uri mImageUri;
    private int mWidth;
    private int mHeight;
    private String mFileName;
    /**
     * Drawable resource id of the type icon, picked from the file extension in
     * PrepareIconAndCheckImageLoadable or set to the unknown icon.
     */
    private int mIcon;
    /**
     * Last bitmap given to the view: the decoded type icon first, then the thumbnail once
     * LoadImage succeeds. SetImage shows it directly when mUseIcon is false.
     */
    private Bitmap mBitmap;
    /**
     * True when the view should stay on an icon (missing file, folder, layout preview); SetImage
     * then decodes mIcon again and centers it.
     */
    private boolean mUseIcon = false;

    /**
     * Bound to the main looper so LoadImage, which calls setImageBitmap, runs on the UI thread
     * after being posted from the constructor.
     */
    public final Handler LoadImageHandler = new Handler(Looper.getMainLooper());
    public final Runnable LoadImageRunnable = new Runnable() {
        @Override
        public void run() {
            LoadImage();
        }
    };

    public MyImageView3(Context context) {
        super(context);
    }
    public MyImageView3(Context context, DocumentFile MyFile, int width, int height) {
        super(context);
        mFile = MyFile;
        // Name and URI are filled only for existing files, so for a missing file mFileName stays
        // null.
        if (mFile.exists()) {
            mImageUri = mFile.getUri();
            mFileName = mFile.getName();
            mUseIcon = false;
        } else {
            mUseIcon = true;
        }
        mWidth = width;
        mHeight = height;

        // In the layout editor the files cannot be read, so the preview and missing files both get
        // the unknown icon without any extension checks.
        if (getRootView().isInEditMode() || !mFile.exists()) {
            mUseIcon = true;
            mIcon = R.drawable.ic_menu_list_unknown;
            SetImage();
        } else {
            boolean imageReady = PrepareIconAndCheckImageLoadable();
            if (imageReady) {
                // load the thumbnail shortly after the icon is shown
                LoadImageHandler.removeCallbacks(LoadImageRunnable);
                // Removing first keeps at most one pending load for this view.
                LoadImageHandler.postDelayed(LoadImageRunnable, 50);
            }
            else
                mUseIcon = true;
        }

    }    public String getmFileName() {
        // Null when the file was missing at construction.
        return mFileName;

    }    public boolean PrepareIconAndCheckImageLoadable() {
        // Returns true only for image names (.jpg, .png, .gif, .dng) and media names (.mp4, .mp3,
        // .mov, .avi), the ones LoadImage makes thumbnails for; folders set mUseIcon, and the
        // chosen icon is decoded and shown at once. On any exception the error is printed and the
        // flag is returned as set so far; a null mFileName, for example, gives false.
        boolean imageLoadable = false;
        try {
            if (mUseIcon || mFile.exists()) {
                // matched lowercased, as cameras write ".JPG" and ".DNG"
                String sName = mFileName.toLowerCase();
                // Checked before the extension, so a folder named like x.jpg still gets the folder
                // icon.
                if (mFile.isDirectory()) {
                    mIcon = R.drawable.ic_folder_white_24dp;
                    mUseIcon = true;
                } else if (sName.endsWith(".jpg") || sName.endsWith(".png") || sName.endsWith(".gif")
                        || sName.endsWith(".dng")) {
                    mIcon = R.drawable.ic_action_picture;
                    imageLoadable = true;
                } else if (sName.endsWith(".mp4") || sName.endsWith(".mp3") || sName.endsWith(".mov") || sName.endsWith(".avi")) {
                    mIcon = R.drawable.ic_action_video;
                    imageLoadable = true;
                } else if (sName.endsWith(".apk")) {
                    mIcon = R.drawable.sym_def_app_icon;
                } else if (sName.endsWith(".gps") || sName.endsWith(".gpx")) {
                    mIcon = R.drawable.ic_action_place;
                } else if (sName.endsWith(".pdf")) {
                    mIcon = R.drawable.ic_menu_list_pdf ;
                } else if (sName.endsWith(".zip") || sName.endsWith(".gz") || sName.endsWith(".7z") ||
                        sName.endsWith(".rz") || sName.endsWith(".rar") || sName.endsWith(".tar")) {
                    mIcon = R.drawable.ic_menu_list_zip;
                } else if (sName.endsWith(".xlsx") || sName.endsWith(".xls")) {
                    mIcon = R.drawable.ic_menu_list_xls ;
                } else if (sName.endsWith(".gps") || sName.endsWith(".gpx")) {
                    mIcon = R.drawable.ic_action_place;
                } else if (sName.endsWith(".txt") || sName.endsWith(".htm") || sName.endsWith(".html") ||
                        sName.endsWith(".doc") || sName.endsWith(".xml") || sName.endsWith(".csv") ||
                        sName.endsWith(".docx") || sName.endsWith(".rtf")) {
                    mIcon = R.drawable.ic_menu_list_txt;
                } else {
                    mIcon = R.drawable.ic_menu_list_unknown;
                }

                // Folder icons are centered unscaled and then halved with setScaleX/Y; other files
                // are stretched to the view bounds with FIT_XY.
                if (mFile.isDirectory()) {
                    if (getScaleType() != ImageView.ScaleType.CENTER) {
                        setScaleType(ImageView.ScaleType.CENTER);
                        setScaleX(0.5f);
                        setScaleY(0.5f);
                    }
                } else {
                    if (getScaleType() != ImageView.ScaleType.FIT_XY) {
                        setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }

                mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
                setImageBitmap(mBitmap);

            } else {
                // Reached only when mUseIcon is false and the file no longer exists: the unknown
                // icon is shown fitted, and false is returned.
                mIcon = R.drawable.ic_menu_list_unknown;
                mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
                setImageBitmap(mBitmap);
                if (getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                    setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageLoadable;

    }
    /**
     * Shows the current state again: with mUseIcon it decodes mIcon again and centers it,
     * otherwise it shows mBitmap (icon or thumbnail) fitted to the view.
     */
    public void SetImage() {
        try {
            if(mUseIcon) {
                mBitmap = BitmapFactory.decodeResource(AppShared.gResources, mIcon);
                setImageBitmap(mBitmap);
                if(getScaleType() != ImageView.ScaleType.CENTER)
                    setScaleType(ImageView.ScaleType.CENTER);
            }
            else {
                setImageBitmap(mBitmap);
                if(getScaleType() != ImageView.ScaleType.FIT_CENTER)
                    setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Runs on the main thread from LoadImageRunnable. A failure, such as findFile finding no thumb
     * folder, is printed and leaves the view as it was.
     */
    public void LoadImage() {
        try {

            Uri ThumbUri = Uri.parse(AppShared.PrefUserFolder);
            DocumentFile UserDocumentFile = DocumentFile.fromTreeUri(AppShared.gContext, ThumbUri);
            DocumentFile ThumbDocumentFile = UserDocumentFile.findFile("thumb");
            // Files that already sit in the thumb folder are their own thumbnails and are decoded
            // directly.
            if (mFile.getParentFile().getName().equalsIgnoreCase(ThumbDocumentFile.getName()))
                mBitmap = UriUtil.getThumbnailFromDocumentUri(mFile.getUri());
            else {
                // Builds the cached thumbnail path by adding an encoded slash (%2F) and the file
                // name to the thumb folder URI, with .dng and .mp4 changed to .jpg; IMG_7.dng, for
                // example, becomes %2FIMG_7.jpg after that URI. The replacements match lowercase
                // extensions only.
                Uri MyUri = Uri.parse(ThumbDocumentFile.getUri() + Uri.encode("/") + mFile.getName()
                        .replace(".dng", ".jpg").replace(".mp4", ".jpg"));
                DocumentFile FileDocument = DocumentFile.fromSingleUri(AppShared.gContext, MyUri);
                // If fromSingleUri gives null, the tree form of the same URI is tried.
                if (FileDocument == null)
                    FileDocument = DocumentFile.fromTreeUri(AppShared.gContext, MyUri);
                // A cached thumbnail is decoded when present; when it is missing or fails to
                // decode, UriUtil makes one from the source file, given the thumb folder.
                if (FileDocument.exists())
                    mBitmap = UriUtil.getThumbnailFromDocumentUri(MyUri);
                // mBitmap still holds the type icon when there is no cached thumbnail yet
                if (!FileDocument.exists() || mBitmap == null)
                    mBitmap = UriUtil.GetThumbBitmapFromDocumentUri(ThumbDocumentFile, mFile);
            }

            setImageBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
