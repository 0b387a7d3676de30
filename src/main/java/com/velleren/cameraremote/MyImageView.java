/*
 * An ImageView that first shows a placeholder icon chosen from a file's extension. For images,
 * videos and apks, it later replaces the icon with a bitmap. Both the path-taking constructor and
 * Load store the path and size bounds, then call PrepareIconAndCheckImageLoadable to show the icon
 * and decide whether loading applies. If it applies, they post LoadImageRunnable to a Handler, and
 * LoadImage builds and sets the bitmap. mResources and mContext are static, so all instances share
 * the values from the most recent Init or single-argument constructor.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

public class MyImageView extends ImageView {
    public Bitmap mBitmap;
    private static Resources mResources;
    private static Context mContext;
    /**
     * Set true only for jpg, png and gif paths. Load resets it to false before classifying; the
     * constructor relies on the field default.
     */
    public boolean mImageRecords = false;
    public File mFile;
    /**
     * The Handler binds to the looper of the thread that builds the view. LoadImage therefore runs
     * later on that same thread, not in the background.
     */
    public final Handler LoadImageHandler = new Handler();
    public final Runnable LoadImageRunnable = new Runnable() {
        @Override
        public void run() {
            LoadImage();
        }
    };

    public String mImagePath;
    public int mIcon;
    public boolean mUseIcon;
    public int mPosition;
    /**
     * These bounds reach Util.GetThumbnailSize for image files only; video and apk bitmaps ignore
     * them.
     */
    public int mMaxWidth;
    public int mMaxHeight;

    public MyImageView(Context context, int iPosition, int icon, String imagePath, int maxWidth, int maxHeight) {
        super(context);

        // When a path is given, the icon argument is not stored: the path's type picks the icon.
        if (!getRootView().isInEditMode() && imagePath != null) {
	    try {
                mUseIcon = false;
                mPosition = iPosition;
                mMaxWidth = maxWidth;
                mMaxHeight = maxHeight;
                mImagePath = imagePath;
                mFile = new File(mImagePath);

                // The icon is shown immediately. The bitmap replaces it only after the posted
                // runnable runs.
                if (PrepareIconAndCheckImageLoadable()) {
                    LoadImageHandler.removeCallbacks(LoadImageRunnable);
                    LoadImageHandler.post(LoadImageRunnable);
                }
	    } catch (Exception ex) {
                ex.printStackTrace();
	    }
            return;
        }

        // no path or edit mode: show an icon instead
        if (icon < 0) {
            mIcon = R.drawable.ic_action_picture;
        } else {
            mIcon = icon;
        }
        mUseIcon = true;
        mPosition = iPosition;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        Init(context);
    }

    /**
     * In the layout editor the default picture is selected. Init then sets resources and shows the
     * default picture either way.
     */
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getRootView().isInEditMode()) {
            mIcon = R.drawable.ic_action_picture;
            mUseIcon = true;
        }
        Init(context);
    }

    /**
     * Only the shared context is stored here. mResources keeps whatever an earlier Init set, and
     * nothing is displayed until Load runs.
     */
    public MyImageView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Rebinds the view to a new position and file, for example when a list recycles it. bUseIcon
     * true keeps just the type icon, with no bitmap load.
     */
    public void Load(int iPosition, boolean bUseIcon, int icon, String imagePath, int maxWidth, int maxHeight) {
	mPosition = iPosition;
	mMaxWidth = maxWidth;
	mMaxHeight = maxHeight;
	mUseIcon = bUseIcon;
	mImageRecords = false;
	
	if (imagePath == null) {
            if (icon < 0) {
            	mIcon = R.drawable.ic_action_picture;
            } else {
            	mIcon = icon;
            }
	    mUseIcon = true;
	}
	try {
            mImagePath = imagePath;
            // An empty path counts as no file. mFile becomes null, so
            // PrepareIconAndCheckImageLoadable shows the unknown-file icon and returns false.
            if ((mImagePath != null) && (mImagePath.length() > 0)) mFile = new File(mImagePath);
            else {
                mFile = null; // invalid file
                mUseIcon = true;
            }

            // The icon check runs first, so the type icon and mImageRecords are set even when no
            // load follows. A load still pending from an earlier binding is dropped either way.
            LoadImageHandler.removeCallbacks(LoadImageRunnable);
            // Example: photo.JPG with bUseIcon false returns true and posts a load. report.pdf
            // returns false, so only the pdf icon is shown.
            if (PrepareIconAndCheckImageLoadable() && !bUseIcon) {
		LoadImageHandler.post(LoadImageRunnable);
	    }
	} catch (Exception ex) {
            ex.printStackTrace();
	}
    }

    /**
     * Besides selecting the default icon, the default picture is decoded into mBitmap. SetImage
     * then has a bitmap to show even when mUseIcon is false.
     */
    public void Init(Context context) {
        try {
            mContext = context;
            mResources = mContext.getResources();
            mIcon = R.drawable.ic_action_picture;
            mBitmap = BitmapFactory.decodeResource(mContext.getResources(), mIcon);
            mUseIcon = true;
            SetImage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void SetImage() {
        try {
            if (mUseIcon) setImageResource(mIcon);
            else setImageBitmap(mBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks a placeholder by extension and shows it. Returns true only for types LoadImage can
     * replace with a bitmap: images, media files and apks. Matching ignores case, so ".JPG" is an
     * image too.
     */
    public boolean PrepareIconAndCheckImageLoadable() {
    	boolean bLoadImage = true;
    	
    	try {
            // A null file comes from a null or empty path. It gets the unknown icon, and nothing
            // is loaded.
            if (mFile == null) {
                mIcon = R.drawable.ic_menu_list_unknown;
                setImageResource(mIcon);
                return false;
            }

            // Extensions are matched lowercased, as cameras often write ".JPG".
            String sPath = mImagePath.toLowerCase();
            // Directories are tested before extensions, so a folder named "x.jpg" gets the
            // collection icon and is not loaded.
            if (mFile.isDirectory()) {
                mIcon = R.drawable.ic_action_collection;
                bLoadImage = false;
            } else if (sPath.endsWith(".jpg") || sPath.endsWith(".png") || sPath.endsWith(".gif")) {
            	mIcon = R.drawable.ic_action_picture;
            	// bLoadImage keeps its initial true here.
            	mImageRecords = true;
            } else if (sPath.endsWith(".mp4") || sPath.endsWith(".mp3") || sPath.endsWith(".mov") || sPath.endsWith(".avi")) {
            	mIcon = R.drawable.ic_action_video;
            	bLoadImage = true;
            } else if (sPath.endsWith(".apk")) {
            	mIcon = R.drawable.sym_def_app_icon;
            	bLoadImage = true;
            } else if (sPath.endsWith(".pdf")) {
            	mIcon = R.drawable.ic_menu_list_pdf;
            	bLoadImage = false;
            } else if (sPath.endsWith(".zip") || sPath.endsWith(".gz") ||
            		   sPath.endsWith(".7z") || sPath.endsWith(".rz")|| sPath.endsWith(".rar") ||
            		   sPath.endsWith(".tar")) {
            	mIcon = R.drawable.ic_menu_list_zip;
            	bLoadImage = false;
            } else if (sPath.endsWith(".xlsx") || sPath.endsWith(".xls")) {
            	mIcon = R.drawable.ic_menu_list_xls;
            	bLoadImage = false;
            } else if (sPath.endsWith(".gpx") || sPath.endsWith(".gpx")) {
            	mIcon = R.drawable.ic_action_place;
            	bLoadImage = false;
            } else if (sPath.endsWith(".txt") || sPath.endsWith(".htm")|| sPath.endsWith(".html") ||
            		   sPath.endsWith(".doc") || sPath.endsWith(".xml") || sPath.endsWith(".csv") ||
            		   sPath.endsWith(".docx") || sPath.endsWith(".rtf")) {
            	mIcon = R.drawable.ic_menu_list_txt;
            	bLoadImage = false;
            } else {
                // Anything unmatched, including a name with no extension, gets the unknown icon
                // and no load.
                mIcon = R.drawable.ic_menu_list_unknown;
                bLoadImage = false;
            }
    	} catch (Exception ex) {
            ex.printStackTrace();
            // A failure while classifying returns before any icon is set, so the previously shown
            // image stays.
            return false;
    	}

    	try {
            // This is kept separate from the classification above, so a failure to show the icon
            // still returns the load decision.
            setImageResource(mIcon);
    	} catch (Exception ex) {
            ex.printStackTrace();
    	}
        return bLoadImage;
    }
    
    /**
     * Runs on the Handler's thread, so decoding blocks that thread while it works. The branches
     * cover the same extensions that PrepareIconAndCheckImageLoadable marks loadable. Any other
     * extension leaves mBitmap as it was and sets it again.
     */
    private void LoadImage() {
        try {
        String sPath = mImagePath.toLowerCase();
        if (sPath.endsWith(".jpg") || (sPath.endsWith(".png") || sPath.endsWith(".gif"))) {
            mBitmap = Util.GetThumbnailSize(mImagePath, mMaxWidth, mMaxHeight);
        } else if (sPath.endsWith(".mp4") || sPath.endsWith(".mp3") || sPath.endsWith(".mov") || sPath.endsWith(".avi")) {
            // Build.VERSION.SDK is the API level as a string. Below level 8, the static video icon
            // is decoded instead of a frame.
            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inDither = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inTempStorage = new byte[32 * 1024];
                mBitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_action_video);
            } else {
                // MICRO_KIND requests a small thumbnail. A null result, for example from an mp3
                // with no video frame, falls back to the video icon.
                mBitmap = ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), Thumbnails.MICRO_KIND);
                if (mBitmap == null) mBitmap = BitmapFactory.decodeResource(mResources, R.drawable.ic_action_video);
            }
        } else if (sPath.endsWith(".apk")) {
            // When Util.GetApkIcon yields null, the default app icon is used instead.
            mBitmap = Util.GetApkIcon(mContext, mFile.getPath());
            if (mBitmap == null) mBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sym_def_app_icon);
        }
        setImageBitmap(mBitmap);
        } catch (Exception ex) {
        ex.printStackTrace();
        }
    }

}
