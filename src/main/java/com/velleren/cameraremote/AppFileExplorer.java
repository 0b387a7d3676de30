package com.velleren.cameraremote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists one folder at a time. Tapping a folder descends into it, tapping a file opens it in a
 * viewer chooser, and tapping the header climbs to the parent. The row icons share, rename or
 * delete an entry.
 */
public class AppFileExplorer extends AppCompatActivity {
    private ProgressDialog mProgress = null;
    private ListView mListView;
    private LinearLayout layoutCurrFolder;
    private TextView txtCurrFolder;
    private TextView txtFolderPath;
    private static ActionBar mActionBar;
    public static Activity mActivity;
    public static Context mContext;
    public static Resources mRes;
    private static Toolbar mToolbar;
    /**
     * Static toggle between thumbnails (true) and plain icons, kept across instances.
     * action_show_thumb flips it and reloads the list.
     */
    private static boolean mViewDetail = true;
    private TextView mViewReport;
    /**
     * Filled on each row tap with the row's screen position. mItemInfo gets the row's width, its
     * height and the name view's left edge.
     */
    private int[] mItemLocation = new int[2];
    private int[] mItemInfo = new int[3];
    /**
     * Holds one of the four Sort_ constants. Because it is static, the chosen order carries into
     * later instances of this activity in the same process. It starts at 0, which is Sort_DZA,
     * newest first.
     */
    private static int mSort;
    private static final int Sort_DAZ = 1;
    private static final int Sort_DZA = 0;
    private static final int Sort_AZ = 2;
    private static final int Sort_ZA = 3;
    private static Dialog dialogFileDelete;
    private static Dialog dialogFileRename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this runs
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_file_explorer);
        // These statics are set before ListFolders because ListFolders reads mRes for the progress
        // text and the adapter reads mContext to size icons. The static click listeners and
        // ActionViewFile also reach the activity only through them.
        AppFileExplorer.mContext = this;
        AppFileExplorer.mActivity = this;
        AppFileExplorer.mRes = getResources();
        AppShared.gActivity = this;
        AppShared.gContext = this;
        AppShared.gResources = getResources();

        Util.CheckAndCreateAppFolders();

        mListView = (ListView) this.findViewById(R.id.lstFileList);
        txtCurrFolder = (TextView) this.findViewById(R.id.txtCurrentFolder);
        txtFolderPath = (TextView) this.findViewById(R.id.txtCurrentFolderPath);
        layoutCurrFolder = (LinearLayout) this.findViewById(R.id.layoutCurrentFolder);
        layoutCurrFolder.setOnClickListener(parentFolderListener);

        // The STARTFOLDER extra wins when it is present and non-empty. Otherwise the last folder
        // kept in AppShared.FvCurrentFolder is reopened.
        Bundle bd = getIntent().getExtras();
        if (bd == null) {
            ListFolders(AppShared.FvCurrentFolder);
        } else {
            String startFolder = bd.getString("STARTFOLDER");
            if (startFolder != null && startFolder.length() > 0) {
                ListFolders(startFolder);
            } else {
                ListFolders(AppShared.FvCurrentFolder);
            }
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar_file_explorer);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        loadAd();
    }

    private void loadAd() {
        try {
            AppShared.ShowAdView = false;

        } catch (Exception e) {
        }
    }

    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // A rename or delete dialog that is still showing is closed and its field cleared, here
        // and in onPause, so the toggle rule in ActionEditFile and ActionDeleteFile starts fresh.
        super.onResume();
        try {
            if (dialogFileRename != null && dialogFileRename.isShowing()) {
                dialogFileRename.dismiss();
                dialogFileRename = null;
            }
            if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (dialogFileRename != null && dialogFileRename.isShowing()) {
                dialogFileRename.dismiss();
                dialogFileRename = null;
            }
            if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_file_explorer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            // Cycles through 0 DZA newest first, 1 DAZ oldest first, 2 AZ name ascending and 3 ZA
            // name descending, then back to 0.
            mSort++;
            if (mSort > Sort_ZA) {
                mSort = Sort_DZA;
            }
            ListFolders(AppShared.FvCurrentFolder);
        } else if (id == R.id.action_show_thumb) {
            mViewDetail = !mViewDetail;
            ListFolders(AppShared.FvCurrentFolder);
        } else if (id == R.id.action_help) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/imagetovideo.aspx"));
            startActivity(browserIntent);
        } else if (id == R.id.action_exit) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener parentFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getParent returns null at the filesystem root, for example for "/", so tapping the
            // header there does nothing.
            AppShared.FvParentFolder = new File(AppShared.FvCurrentFolder).getParent();
            if (AppShared.FvParentFolder != null && AppShared.FvParentFolder.trim().length() >= 1) {
                AppShared.FvCurrentFolder = AppShared.FvParentFolder;
                ListFolders(AppShared.FvCurrentFolder);
            }
        }
    };

    /**
     * Makes the given path the shared current folder, so sorting, the thumbnail toggle and header
     * clicks all refresh from it.
     */
    private void ListFolders(String fileCurrentFolder) {
        AppShared.FvCurrentFolder = fileCurrentFolder;

        File dir = new File(AppShared.FvCurrentFolder);
        txtCurrFolder.setText(dir.getName());
        txtFolderPath.setText(AppShared.FvCurrentFolder);

        // The progress dialog opened here is closed either by listFolderRun, when the folder
        // cannot be listed, or by the finally block in getFolderFileList. The listing is posted to
        // a Handler made on this thread, so it runs in a later pass of the main loop rather than
        // inside the caller.
        mProgress = ProgressDialog.show(this, mRes.getString(R.string.str_loading), mRes.getString(R.string.str_please_wait), true);
        Handler fileHandler = new Handler();
        fileHandler.post(listFolderRun);
    }

    private Runnable listFolderRun = new Runnable() {
        @Override
        public void run() {
            // listFiles returns null when the path is not a readable directory. In that case only
            // the progress dialog is closed, and the list keeps its previous adapter even though
            // the header already shows the new path.
            File[] files = new File(AppShared.FvCurrentFolder).listFiles();
            if (files == null) {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                return;
            }
            // Names are compared lowercased, so letter case does not change the order. Date orders
            // compare lastModified milliseconds.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    int result = 0;
                    if (mSort == Sort_AZ) {
                        result = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                    } else if (mSort == Sort_ZA) {
                        result = file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
                    } else if (mSort == Sort_DAZ) {
                        result = Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                        // equal dates go by name, so the order stays consistent both ways
                        if (result == 0) {
                            result = file1.getName().compareTo(file2.getName());
                        }
                    } else if (mSort == Sort_DZA) {
                        result = Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                    }
                    return result;
                }
            });
            getFolderFileList(files);
        }
    };

    /**
     * Keeps only entries for which canRead is true, so unreadable files never get a row. Returns
     * false if building the list threw. Either way, the finally block closes the progress dialog.
     */
    private boolean getFolderFileList(File[] files) {
        try {
            final List<File> fileList = new ArrayList<File>();
            for (File file : files) {
                if (file.canRead()) {
                    fileList.add(file);
                }
            }

            mListView.setItemsCanFocus(false);
            mListView.setAdapter(new FileListAdapter(getApplicationContext(), R.layout.layout_file_explorer_list_item, R.id.txtFileFolderName, fileList));
            // Returning false leaves long presses unconsumed.
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
                    return false;
                }
            });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    v.getLocationOnScreen(mItemLocation);
                    TextView txtName = (TextView) v.findViewById(R.id.txtFileFolderName);

                    mItemInfo[0] = v.getWidth();
                    mItemInfo[1] = v.getHeight();
                    mItemInfo[2] = txtName.getLeft();

                    // ArrayAdapter reports each row's id as its position, so id indexes fileList
                    // directly. fileList holds only the readable entries in sorted order, which is
                    // the same list the adapter shows.
                    if (fileList.get((int) id).isDirectory()) {
                        AppShared.FvParentFolder = AppShared.FvCurrentFolder;
                        // Same joining rule as for files: exactly one slash goes between the
                        // folder and the child name.
                        if (AppShared.FvCurrentFolder.endsWith("/")) {
                            AppShared.FvCurrentFolder = AppShared.FvCurrentFolder + fileList.get((int) id).getName();
                        } else {
                            AppShared.FvCurrentFolder = AppShared.FvCurrentFolder + "/" + fileList.get((int) id).getName();
                        }
                        ListFolders(AppShared.FvCurrentFolder);
                    } else {
                        // ActionViewFile takes its path from a TextView's text, so a throwaway
                        // view carries it. For example, folder "/sdcard/DCIM" and name "a.jpg"
                        // give "/sdcard/DCIM/a.jpg". A folder already ending in "/" gets no second
                        // slash.
                        mViewReport = new TextView(AppFileExplorer.this);
                        mViewReport.setId(-9);

                        if (AppShared.FvCurrentFolder.endsWith("/")) {
                            mViewReport.setText(AppShared.FvCurrentFolder + fileList.get((int) id).getName());

                        } else {
                            mViewReport.setText(AppShared.FvCurrentFolder + "/" + fileList.get((int) id).getName());
                        }
                        ActionViewFile(mViewReport);
                    }
                }
            });
        } catch (Exception ex) {
            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                    mProgress = null;
                } catch (Exception e) {
                }
            }
            return false;
        } finally {
            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                    mProgress = null;
                } catch (Exception e) {
                }

            }
        }

        return true;
    }

    /**
     * Rows are bound from the File list given to the constructor. Both size fields are computed
     * once per activity from 48 via Util.GetDisplayPixel and are kept as long as they stay above
     * zero.
     */
    private class FileListAdapter extends ArrayAdapter {
        private List files;

        @SuppressWarnings("unchecked")
        public FileListAdapter(Context context, int viewResourceId, int textViewResourceId, List list) {
            super(context, viewResourceId, textViewResourceId, list);
            files = list;
            if (mThumbsize < 1) {
                mThumbsize = Util.GetDisplayPixel(AppFileExplorer.mContext, 48);
            }
            if (mIconsize < 1) {
                mIconsize = Util.GetDisplayPixel(AppFileExplorer.mContext, 48);
            }
        }

        public View getView_old(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getSystemService("layout_inflater");
                v = vi.inflate(R.layout.layout_file_explorer_list_item, null);
            }
            File file = (File) files.get(position);
            long filesize = 0;
            String fileName = file.getName().toLowerCase();
            if (fileName != null) {
                TextView txtName = (TextView) v.findViewById(R.id.txtFileFolderName);
                if (position == 0) {
                    txtName.setText(fileName);
                } else {
                    txtName.setText(fileName);
                }
                TextView txtSize = (TextView) v.findViewById(R.id.txtFileSize);
                TextView txtDate = (TextView) v.findViewById(R.id.txtFileDate);
                ImageView imgFileShare = (ImageView) v.findViewById(R.id.imgFileShare);
                ImageView imgFileEdit = (ImageView) v.findViewById(R.id.imgFileEdit);
                ImageView imgFileDelete = (ImageView) v.findViewById(R.id.imgFileDelete);

                if (file.isFile()) {
                    filesize = file.length();
                    String fileSize = Util.GetFileSizeString(filesize);
                    if (filesize > 512 + 4) {
                        txtSize.setText(fileSize);
                    } else {
                        txtSize.setText(fileSize);
                    }
                    imgFileShare.setVisibility(View.VISIBLE);
                } else if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    txtSize.setText(String.valueOf(files.length) + " file(s)");
                    imgFileShare.setVisibility(View.INVISIBLE);
                }
                long fileDate = file.lastModified();
                Date date = new Date(fileDate);
                txtDate.setText(AppShared.formatDate.format(date));
                imgFileShare.setTag(file);
                imgFileShare.setOnClickListener(FileShareClickListener);
                imgFileEdit.setTag(file);
                imgFileEdit.setOnClickListener(FileEditClickListener);
                imgFileDelete.setTag(file);
                imgFileDelete.setOnClickListener(FileDeleteClickListener);

                ImageView icon = (ImageView) v.findViewById(R.id.imgFileType);
                LinearLayout layoutIcon = (LinearLayout) v.findViewById(R.id.layoutImageIcon);
                layoutIcon.setGravity(Gravity.CENTER);

                RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(mIconsize, mIconsize);
                RelativeLayout.LayoutParams lpThumb = new RelativeLayout.LayoutParams(mThumbsize, mThumbsize);

                if (position < 0) {
                    layoutIcon.setLayoutParams(lpIcon);
                    icon.setImageResource(R.drawable.ic_action_back);
                } else if (file.isFile() && (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".gif"))) {
                    if (mViewDetail) {
                        Bitmap thumbBmp;
                        thumbBmp = Util.GetThumbnailSize(file.getPath(), mThumbsize, mThumbsize);
                        layoutIcon.setLayoutParams(lpThumb);
                        icon.setScaleType(ImageView.ScaleType.FIT_XY);
                        icon.setImageBitmap(thumbBmp);
                    } else {
                        layoutIcon.setLayoutParams(lpIcon);
                        icon.setImageResource(R.drawable.ic_menu_gallery);
                    }
                } else if (file.isFile() && (fileName.endsWith(".mp4") || fileName.endsWith(".mp3") || fileName.endsWith(".mov") || fileName.endsWith(".avi") || fileName.endsWith(".wmv"))) {
                    if (mViewDetail) {

                        Bitmap thumbBmp;
                        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inDither = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            options.inTempStorage = new byte[32 * 1024];
                            thumbBmp = BitmapFactory.decodeResource(mRes, R.drawable.ic_action_video_dark);
                        } else {
                            thumbBmp = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                        }

                        layoutIcon.setLayoutParams(lpThumb);
                        icon.setScaleType(ImageView.ScaleType.FIT_XY);
                        if (thumbBmp == null) {
                            layoutIcon.setLayoutParams(lpIcon);
                            icon.setImageResource(R.drawable.ic_action_video_dark);
                        } else {
                            icon.setImageBitmap(thumbBmp);
                        }
                    } else {
                        layoutIcon.setLayoutParams(lpIcon);
                        icon.setImageResource(R.drawable.ic_action_video_dark);
                    }
                } else if (file.isFile() && (fileName.endsWith(".pdf"))) {
                    layoutIcon.setLayoutParams(lpIcon);
                    icon.setImageResource(R.drawable.ic_menu_list_pdf);
                } else if (file.isFile() && (fileName.endsWith(".zip") || fileName.endsWith(".gz") || fileName.endsWith(".7z") || fileName.endsWith(".rz") || fileName.endsWith(".rar") || fileName.endsWith(".tar"))) {
                    layoutIcon.setLayoutParams(lpIcon);
                    icon.setImageResource(R.drawable.ic_menu_list_zip);
                } else if (file.isFile() && (fileName.endsWith(".xlsx") || fileName.endsWith(".xls"))) {
                    layoutIcon.setLayoutParams(lpIcon);
                    icon.setImageResource(R.drawable.ic_menu_list_xls);
                } else if (file.isFile() && (fileName.endsWith(".apk"))) {
                    if (mViewDetail) {
                        Bitmap thumbBmp;
                        thumbBmp = Util.GetApkIcon(AppFileExplorer.mContext, file.getPath());
                        layoutIcon.setLayoutParams(lpThumb);
                        icon.setScaleType(ImageView.ScaleType.FIT_XY);
                        if (thumbBmp == null) {
                            layoutIcon.setLayoutParams(lpIcon);
                            icon.setImageResource(R.drawable.sym_def_app_icon);
                        } else {
                            icon.setImageBitmap(thumbBmp);
                        }
                    } else {
                        layoutIcon.setLayoutParams(lpIcon);
                        icon.setImageResource(R.drawable.sym_def_app_icon);
                    }
                } else if (file.isFile() && (fileName.endsWith(".txt") || fileName.endsWith(".htm") || fileName.endsWith(".html") || fileName.endsWith(".rtf") || fileName.endsWith(".doc") || fileName.endsWith(".xml") || fileName.endsWith(".csv") || fileName.endsWith(".docx"))) {
                    layoutIcon.setLayoutParams(lpIcon);
                    icon.setImageResource(R.drawable.ic_menu_list_txt);
                } else {
                    layoutIcon.setLayoutParams(lpIcon);
                    if (file.isDirectory()) {
                        icon.setImageResource(R.drawable.ic_menu_archive);
                    } else {
                        icon.setImageResource(R.drawable.ic_menu_list_unknown);
                    }
                }
            }
            return v;
        }

        /**
         * Reuses convertView when the list passes one and inflates a new row otherwise. For files
         * and folders, the text, share icon, tags and listeners are all set again below, so a
         * recycled row shows this position's file.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getSystemService("layout_inflater");
                v = vi.inflate(R.layout.layout_file_explorer_list_item, null);
            }
            File file = (File) files.get(position);
            long filesize = 0;
            // Names are displayed lowercased.
            String fileName = file.getName().toLowerCase();
            if (fileName != null) {
                TextView txtName = (TextView) v.findViewById(R.id.txtFileFolderName);
                if (position == 0) {
                    txtName.setText(fileName);
                } else {
                    txtName.setText(fileName);
                }
                TextView txtSize = (TextView) v.findViewById(R.id.txtFileSize);
                TextView txtDate = (TextView) v.findViewById(R.id.txtFileDate);
                ImageView imgFileShare = (ImageView) v.findViewById(R.id.imgFileShare);
                ImageView imgFileEdit = (ImageView) v.findViewById(R.id.imgFileEdit);
                ImageView imgFileDelete = (ImageView) v.findViewById(R.id.imgFileDelete);

                if (file.isFile()) {
                    filesize = file.length();
                    String fileSize = Util.GetFileSizeString(filesize);
                    if (filesize > 512 + 4) {
                        txtSize.setText(fileSize);
                    } else {
                        txtSize.setText(fileSize);
                    }
                    imgFileShare.setImageResource(R.drawable.ic_action_share_dark);
                    imgFileShare.setVisibility(View.VISIBLE);
                } else if (file.isDirectory()) {
                    // Counts every direct entry listFiles returns, readable or not, so the number
                    // can exceed the rows shown after opening the folder.
                    File[] files = file.listFiles();
                    txtSize.setText(String.valueOf(files.length) + " file(s)");
                    imgFileShare.setImageResource(R.drawable.ic_action_zip);
                    imgFileShare.setVisibility(View.VISIBLE);
                }

                long fileDate = file.lastModified();
                Date date = new Date(fileDate);
                txtDate.setText(AppShared.formatDate.format(date));

                // Each icon carries its File in its tag, and the click listeners read it back from
                // there. Files get the share handler and folders get the zip handler.
                imgFileShare.setTag(file);
                if (file.isFile()) {
                    imgFileShare.setOnClickListener(FileShareClickListener);
                } else {
                    imgFileShare.setOnClickListener(FolderZipClickListener);
                }
                imgFileEdit.setTag(file);
                imgFileEdit.setOnClickListener(FileEditClickListener);
                imgFileDelete.setTag(file);
                imgFileDelete.setOnClickListener(FileDeleteClickListener);

                LinearLayout layoutIcon = (LinearLayout) v.findViewById(R.id.layoutImageIcon);
                // The first child of layoutImageIcon must be a MyImageView, or this cast throws.
                MyImageView imgThumb = (MyImageView) layoutIcon.getChildAt(0);
                layoutIcon.setGravity(Gravity.CENTER);

                RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(mIconsize, mIconsize);
                RelativeLayout.LayoutParams lpThumb = new RelativeLayout.LayoutParams(mThumbsize, mThumbsize);

                if (position < 0) {
                    layoutIcon.setLayoutParams(lpIcon);
                    imgThumb.setImageResource(R.drawable.ic_action_back);
                } else if (mViewDetail) {
                    layoutIcon.setLayoutParams(lpThumb);
                    imgThumb.Load(position, false, R.drawable.ic_action_picture, file.getPath(), mThumbsize, mThumbsize);
                } else {
                    layoutIcon.setLayoutParams(lpIcon);
                    imgThumb.Load(position, true, R.drawable.ic_action_picture, file.getPath(), mIconsize, mIconsize);
                }
                imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);

            }
            return v;
        }
    }

    public int mThumbsize = 0;
    public int mIconsize = 0;

    /**
     * Static, so it reaches the activity only through mContext and mRes. The path is rebuilt from
     * the current folder and the tagged file's name. When no mime type is found, nothing is sent.
     */
    static public View.OnClickListener FileShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File file = (File) v.getTag();
            if (file == null) {
                return;
            }
            if (AppShared.FvCurrentFolder.endsWith("/")) {
                AppShared.SelectedFilePath = AppShared.FvCurrentFolder + file.getName();
            } else {
                AppShared.SelectedFilePath = AppShared.FvCurrentFolder + "/" + file.getName();
            }

            Uri uri = Uri.fromFile(new File(AppShared.SelectedFilePath));
            String mimeType = Util.GetFileMimeType2(uri.toString());

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, mRes.getString(R.string.str_share_file));
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            if (mimeType != null && mimeType.length() > 0) {
                intent.setType(mimeType);
                mContext.startActivity(Intent.createChooser(intent, mRes.getString(R.string.str_send_to)));
            }
        }
    };
    // Folders are shared the same way as files
    static public View.OnClickListener FolderZipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File file = (File) v.getTag();
            if (file == null) {
                return;
            }
            if (AppShared.FvCurrentFolder.endsWith("/")) {
                AppShared.SelectedFilePath = AppShared.FvCurrentFolder + file.getName();
            } else {
                AppShared.SelectedFilePath = AppShared.FvCurrentFolder + "/" + file.getName();
            }

            Uri uri = Uri.fromFile(new File(AppShared.SelectedFilePath));
            String mimeType = Util.GetFileMimeType2(uri.toString());

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, mRes.getString(R.string.str_share_file));
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            if (mimeType != null && mimeType.length() > 0) {
                intent.setType(mimeType);
                mContext.startActivity(Intent.createChooser(intent, mRes.getString(R.string.str_send_to)));
            }
        }
    };
    /**
     * Not static, because ActionEditFile and ActionDeleteFile are instance methods.
     */
    public View.OnClickListener FileEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File file = (File) v.getTag();
            ActionEditFile(file);
        }
    };
    public View.OnClickListener FileDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File file = (File) v.getTag();
            ActionDeleteFile(file);
        }
    };

    /**
     * Opens the path held in the view's text through a viewer chooser. Null or empty text returns
     * at once. Any exception, for example from startActivity, is printed and swallowed.
     */
    static public void ActionViewFile(TextView txtFile) {
        Intent intent;
        Uri uri;
        String ext;
        String strMimeType;
        try {
            if (txtFile == null || txtFile.getText().length() <= 0) {
                return;
            }
            AppShared.SelectedFilePath = txtFile.getText().toString();

            uri = Uri.fromFile(new File(AppShared.SelectedFilePath));
            ext = MimeTypeMap.getFileExtensionFromUrl(AppShared.SelectedFilePath);

            // gps and gpx tracks are mapped to txt so that they resolve to a text mime type.
            if (ext.toLowerCase().endsWith("gps") || ext.toLowerCase().endsWith("gpx")) {
                ext = "txt";
            }
            strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Any path whose lowercase form ends in pdf is sent as application/pdf, whatever the
            // extension lookup returned.
            if (ext != "pdf") {
                if (AppShared.SelectedFilePath.toLowerCase().endsWith("pdf")) {
                    ext = "pdf";
                }
            }
            if (ext == "pdf") {
                strMimeType = "application/pdf";
            }

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, strMimeType);

            mContext.startActivity(Intent.createChooser(intent, "Select Viewer"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }
    }

    public void ActionEditFile(File file) {
        try {
            // If a rename dialog is showing, a second call only closes it and returns, so the user
            // must tap again to open one for this file. One closed by back or an outside touch is
            // replaced.
            if (dialogFileRename != null && dialogFileRename.isShowing()) {
                dialogFileRename.dismiss();
                dialogFileRename = null;
                return;
            }

            // A full-screen translucent dialog owned by the activity held in mContext. Back or a
            // touch outside cancels it.
            dialogFileRename = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
            Window window = dialogFileRename.getWindow();
            window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new BitmapDrawable());
            dialogFileRename.setCancelable(true);
            dialogFileRename.setCanceledOnTouchOutside(true);
            dialogFileRename.setContentView(R.layout.layout_dialog_file_rename);

            String sFile = file.getName();
            String sPath = file.getAbsolutePath();

            TextView textTitle = (TextView) dialogFileRename.findViewById(R.id.textViewTitle);
            textTitle.setText(sFile);

            final EditText txtNewFileName = (EditText) dialogFileRename.findViewById(R.id.editTextNewFileName);
            txtNewFileName.setText(sFile);

            Button buttonCancel = (Button) dialogFileRename.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogFileRename.cancel();
                    dialogFileRename.dismiss();
                    dialogFileRename = null;
                }
            });

            final Button buttonOk = (Button) dialogFileRename.findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The new path is the current folder plus the trimmed text, with one slash
                    // between them. The list is reloaded so the row shows whatever renameTo
                    // achieved.
                    String sNewName = AppShared.FvCurrentFolder;
                    if (AppShared.FvCurrentFolder.endsWith("/")) {
                        sNewName = AppShared.FvCurrentFolder + txtNewFileName.getText().toString().trim();
                    } else {
                        sNewName = AppShared.FvCurrentFolder + "/" + txtNewFileName.getText().toString().trim();
                    }
                    File fileNew = new File(sNewName);

                    if (file.getName() != fileNew.getName()) {
                        boolean bSuccess = file.renameTo(fileNew);
                        ListFolders(AppShared.FvCurrentFolder);
                    }
                    if (dialogFileRename != null) {
                        dialogFileRename.cancel();
                        dialogFileRename.dismiss();
                        dialogFileRename = null;
                    }
                }
            });
            if (!dialogFileRename.isShowing()) {
                dialogFileRename.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (dialogFileRename != null) {
                dialogFileRename.dismiss();
                dialogFileRename = null;
            }
        } finally {
        }
    }

    public void ActionDeleteFile(File file) {
        try {
            // Same toggle rule as rename: a showing delete dialog is closed and the call returns
            // without opening a new one.
            if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
                return;
            }

            dialogFileDelete = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
            Window window = dialogFileDelete.getWindow();
            window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new BitmapDrawable());
            dialogFileDelete.setCancelable(true);
            dialogFileDelete.setCanceledOnTouchOutside(true);
            dialogFileDelete.setContentView(R.layout.layout_dialog_file_delete);

            String sFile = file.getName();
            String sPath = file.getAbsolutePath();

            TextView textTitle = (TextView) dialogFileDelete.findViewById(R.id.textViewTitle);
            textTitle.setText(sFile);

            Button buttonCancel = (Button) dialogFileDelete.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogFileDelete.cancel();
                    dialogFileDelete.dismiss();
                    dialogFileDelete = null;
                }
            });

            Button buttonOk = (Button) dialogFileDelete.findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // File.delete fails on a directory that still has entries, so the direct
                    // children are deleted first. OK is disabled below whenever a child is itself
                    // a directory, so this loop only meets files and never recurses.
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File find : files) {
                            find.delete();
                        }
                    }
                    file.delete();
                    ListFolders(AppShared.FvCurrentFolder);
                    if (dialogFileDelete != null) {
                        dialogFileDelete.cancel();
                        dialogFileDelete.dismiss();
                        dialogFileDelete = null;
                    }
                }
            });
            // A folder holding any subfolder cannot be deleted here. The dialog still opens, but
            // it shows a message and keeps OK disabled.
            if (file.isDirectory()) {
                boolean bFound = false;
                File[] files = file.listFiles();
                for (File find : files) {
                    if (find.isDirectory()) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    TextView txtPreview = (TextView) dialogFileDelete.findViewById(R.id.layoutCameraSetting);
                    txtPreview.setText("Folder has sub folder (directory), please delete sub folder(s) and try again.");
                    buttonOk.setEnabled(false);
                }
            }
            if (!dialogFileDelete.isShowing()) {
                dialogFileDelete.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (dialogFileDelete != null) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
            }
        } finally {
        }
    }
}
