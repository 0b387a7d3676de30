/*
 * Lists the recording folders under the app's records folder in a RecyclerView, ten per page, with
 * a navigation drawer, paging buttons, toggles for thumbnails, crop and sort order, and dialogs to
 * delete one folder or all of them. onCreate wires the views and stores this instance in static
 * fields and AppShared, and onStart calls ListFolders after 500 ms. ListFolders lists and sorts
 * the subfolders, works out the page, builds FolderData for that page only, updates the paging bar
 * through SetPaging, and posts ListFolderRun, which installs a new FolderListAdapter. Page number,
 * sort mode and toggles live in static fields, so they outlast a recreated activity in the same
 * process, and every button or delete ends by calling ListFolders again.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class AppPlay extends AppCompatActivity {
    /**
     * Set in onCreate to the newest instance; the adapter, the dialogs and the drawer actions use
     * these as their Context and Activity.
     */
    public static Context mContext;
    public static Activity mActivity;

    private static Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private static ActionBar mActionBar;
    private static ImageButton btnNext;
    private static ImageButton btnPrevious;
    private static ImageButton btnToggleThumb;
    private static ImageButton btnImageCrop;
    private static ImageButton btnFileSort;
    private static TextView txtPaging;
    private ProgressDialog mProgress;

    /**
     * Values for mSort; the sort button only ever switches between Sort_DZA and Sort_DAZ, and for
     * any other value the comparator in ListFolders returns 0.
     */
    private static final int Sort_DZA = 0;
    private static final int Sort_DAZ = 1;
    private static final int Sort_AZ = 2;
    private static final int Sort_ZA = 3;
    /**
     * Read by onBindViewHolder: showThumb chooses between a large thumbnail and a small padded
     * icon, and imageCrop chooses between centre-crop and fit-centre for the thumbnail.
     */
    private static boolean showThumb = true;
    private static boolean imageCrop = true;
    /**
     * Pixel paddings from Util.GetDisplayPixel with 56 and 24, set in onCreate and applied only
     * when showThumb is off.
     */
    private static int imagePadding;
    private static int imagePaddingSmall;
    private static int mSort = Sort_DZA;


    /**
     * Both are rebuilt on every ListFolders call, and the screen orientation picks which one the
     * RecyclerView gets.
     */
    LinearLayoutManager layoutManager;
    GridLayoutManager layoutManagerGrid;
    private RecyclerView recyclerView;
    /**
     * Refreshed from contentHeader once the window gains focus and again in onStart, because the
     * value read in onCreate comes before layout.
     */
    private static int headerHeight;
    static RelativeLayout contentHeader;
    private float mActionBarHeight;
    /**
     * Orientation read at the start of each ListFolders call.
     */
    static int screenOrientation;

    private Resources mRes;

    //region private variables and classes
    private class FolderData
    {
        /**
         * Pairs one record folder with its plain files from listFiles(fileFilter); Files is
         * whatever listFiles returned for that folder, and entries are built only for the folders
         * on the current page.
         */
        public File Folder;
        public File[] Files;

        public FolderData(File folder, File[] files)
        {
            Folder = folder;
            Files = files;
        }
    }

    /**
     * Paging state. mCurrentPageNumber is 1-based, and ListFolders keeps mTotalPages at 1 or more.
     * Example: 23 folders at 10 per page give 3 pages, and page 3 holds sorted indices 20 to 22.
     */
    private static int mCurrentPageNumber = 1;
    private static int mTotalPages;
    private static int mFolderCountPerPage = 10;
    private static int mTotalFolderCount;
    /**
     * mRecordFolders holds every subfolder in sorted order, and mFolderDataList holds only the
     * current page, which ListFolderRun hands to the adapter.
     */
    private static File[] mRecordFolders;
    private static File[] mCurrentFolderFiles;
    private static ArrayList<FolderData> mFolderDataList;
    /**
     * Path of the folder being listed, built in onCreate by appending "records" to
     * AppShared.RootFolder.
     */
    private static String mRecordFolder;
    /**
     * Set true when ListFolders starts a listing and false when ListFolderRun finishes it.
     */
    private static boolean folderListedAlready = false;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_play);

        int[] attrs = new int[] { android.R.attr.actionBarSize };
        // Reads the theme's action bar size in pixels, then recycles the TypedArray so it returns
        // to the framework's pool.
        TypedArray ta = getTheme().obtainStyledAttributes(attrs);
        mActionBarHeight = ta.getDimension(0, 0);
        ta.recycle();

        // Publishes this instance, its resources and the default display to statics and AppShared,
        // where Util and other screens look them up.
        mContext = this;
        mActivity = this;
        AppShared.gActivity = this;
        AppShared.gContext =  this;
        AppShared.gResources = getResources();
        mRes = getResources();
        WindowManager wm = (WindowManager)super.getSystemService(Context.WINDOW_SERVICE);
        AppShared.gDisplay = wm.getDefaultDisplay();
        AppShared.display = AppShared.gDisplay;

        // AppShared.RootFolder is read only after these three calls have run.
        Util.LoadPreferenceSetting(mContext);
        Util.CheckAndCreateAppFolders();
        Util.LoadDisplayWidthHeight(this);

        AppShared.gRootFolder = AppShared.RootFolder;
        mRecordFolder = AppShared.RootFolder + "records";

        // The paddings are worked out once here and reused by every bind.
        imagePadding = Util.GetDisplayPixel(mContext, 56);
        imagePaddingSmall = Util.GetDisplayPixel(mContext, 24);


        contentHeader = (RelativeLayout) findViewById(R.id.content_header);
        // Views are not measured yet during onCreate, so this first height is normally 0;
        // onWindowFocusChanged and onStart replace it.
        headerHeight = contentHeader.getHeight();
        txtPaging = (TextView) findViewById(R.id.textViewPaging);

        btnPrevious = (ImageButton) findViewById(R.id.imageButtonPrevious);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            // Steps back one page and clamps at 1, reloading only when the page really changed. On
            // page 1 a press gives 0, which resets to 1 with no reload.
            public void onClick(View v) {
                mCurrentPageNumber -= 1;
                if (mCurrentPageNumber < 1)
                {
                    mCurrentPageNumber = 1;
                }
                else
                {
                    ListFolders(mRecordFolder);
                }
            }
        });

        btnNext = (ImageButton) findViewById(R.id.imageButtonNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirror of Previous: on the last page the number is pulled back to mTotalPages
                // and nothing reloads.
                mCurrentPageNumber += 1;
                if (mCurrentPageNumber > mTotalPages)
                {
                    mCurrentPageNumber = mTotalPages;
                }
                else
                {
                    ListFolders(mRecordFolder);
                }
            }
        });

        btnToggleThumb = (ImageButton) findViewById(R.id.imageButtonToggleThumb);
        btnToggleThumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A toggle rebuilds the whole current page, because the new adapter picks up the
                // flag when it binds.
                showThumb = !showThumb;
                ListFolders(mRecordFolder);
            }
        });

        btnImageCrop = (ImageButton) findViewById(R.id.imageButtonCrop);
        btnImageCrop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageCrop = !imageCrop;
                ListFolders(mRecordFolder);
            }
        });

        btnFileSort = (ImageButton) findViewById(R.id.imageButtonSort);
        btnFileSort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips between newest-first and oldest-first. The page number is kept, so the
                // same page index can now show other folders.
                if (mSort == Sort_DZA) {
                    mSort = Sort_DAZ;
                }
                else
                {
                    mSort = Sort_DZA;
                }
                ListFolders(mRecordFolder);
            }
        });

        if (AppShared.ShowAdView) {
            loadAd();
        }

        // The toolbar must become the support action bar before PrepareDrawerToggle, which hands
        // mToolbar to the toggle.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_play);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_play);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();

        PrepareDrawerToggle();

        mDrawerList = (ListView) findViewById(R.id.navigation_drawer_play);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Order matters because selectItem switches on list position: 2 refreshes, 3 deletes all,
        // 5 opens the file explorer, 6 upgrades, and positions 0, 1 and 4 have no case there.
        myDrawerItems = new ArrayList<>();
        myDrawerItems.add(new MyDrawerItem(R.drawable.btn_square_w1s_up_nb, getString(R.string.app_name_uc)));
        myDrawerItems.add(new MyDrawerItem(getString(R.string.title_drawer_header_my_records)));
        myDrawerItems.add(new MyDrawerItem(getString(R.string.title_drawer_play_record_folders), R.drawable.btn_refresh_up));
        myDrawerItems.add(new MyDrawerItem(getString(R.string.title_drawer_play_delete_all), R.drawable.ic_action_discard));
        myDrawerItems.add(new MyDrawerItem(getString(R.string.title_drawer_header_app_options)));
        myDrawerItems.add(new MyDrawerItem(getString(R.string.title_drawer_play_file_explorer), R.drawable.ic_menu_list));
        myDrawerItems.add(new MyDrawerItem(getString(R.string.title_drawer_play_upgrade_app), R.drawable.ic_action_screen_locked_to_portrait));

        myDrawerAdapter = new MyDrawerAdapter(
                AppShared.gContext,
                R.layout.layout_drawer_app_play_list_item2,
                myDrawerItems);

        mDrawerList.setAdapter(myDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Starts each new instance with no listing pending.
        folderListedAlready = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after any state restore, so the drawer indicator matches whether the drawer is open
        // or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Save the height as here we can be sure it will contain the correct dimensions.
            if (contentHeader != null) {
                if (contentHeader.getHeight() != headerHeight) {
                    headerHeight = contentHeader.getHeight();
                }
            }
        }
    }

    /**
     * Runs each time the activity becomes visible, including on return from AppPlayer2 or another
     * app, so the current page is always reloaded from disk. The Handler is bound to the main
     * looper, and the 500 ms delay lets layout finish first.
     */
    protected void onStart() {
        super.onStart();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (contentHeader != null) {
                    if (contentHeader.getHeight() != headerHeight) {
                        headerHeight = contentHeader.getHeight();
                    }
                }
                ListFolders(mRecordFolder);
            }
        }, 500);
    }

    //region App Action
    private void selectItem(int position) {
        // The drawer closes first so the chosen action, such as a dialog or another screen, is not
        // hidden behind it; positions without a case only close it.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        switch (position) {
            case 2: // record folders
                HandleActionRecords();
                break;
            case 3: // delete all
                HandleActionDeleteAll();
                break;
            case 5: // file explorer
                // The chosen value goes into AppShared.AdAction and is also passed to
                // Util.ProcessUserAction, which decides what to do with it.
                AppShared.AdAction = 6;
                Util.ProcessUserAction(mActivity, mContext, AppShared.AdAction);
                break;
            case 6: // upgrade app
                AppShared.AdAction = 10;
                Util.ProcessUserAction(mActivity, mContext, AppShared.AdAction);
                break;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item goes to Util's shared menu handler first, then to the default handling.
        Util.GlobalMenuItemClickListener(this, this, item);
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region records folder listing
    private static FileFilter directoryFilter = new FileFilter() {
        // Keeps only directories, so loose files in the records folder never show as rows.
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    private static FileFilter fileFilter = new FileFilter() {
        // Keeps only plain files, so subfolders inside a record are not counted or used as its
        // first image.
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    /**
     * Runs on the main thread 500 ms after ListFolders. It reads mFolderDataList when it runs, so
     * a newer listing made within that delay wins, and it swaps in a new adapter instead of
     * notifying the old one. The finally block closes the progress dialog even if setAdapter
     * throws.
     */
    private Runnable ListFolderRun = new Runnable() {
        @Override
        public void run() {
            try {
                recyclerView.setAdapter(new FolderListAdapter(mFolderDataList));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mProgress != null) {
                    try {
                        mProgress.dismiss();
                        mProgress = null;
                    }catch (Exception ex) {}
                }
                folderListedAlready = false;
            }
        }
    };

    /**
     * Lists, sorts and pages the folders, then schedules ListFolderRun to show them. All of this,
     * including listing each folder on the page, runs on the calling main thread, and a progress
     * dialog covers the screen until ListFolderRun dismisses it.
     */
    private void ListFolders(String folderPath) {

        try {
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            screenOrientation = getResources().getConfiguration().orientation;
            // Landscape uses a horizontal grid with one span, giving a single row that scrolls
            // sideways; portrait uses a vertical list.
            layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            layoutManagerGrid = new GridLayoutManager(mContext, 1, GridLayoutManager.HORIZONTAL, false);

            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                recyclerView.setLayoutManager(layoutManagerGrid);
            } else {
                recyclerView.setLayoutManager(layoutManager);
            }

            // Whatever its earlier value, the flag ends up true until ListFolderRun clears it.
            if (folderListedAlready) {
                folderListedAlready = false;
            }

            folderListedAlready = true;
            mProgress = ProgressDialog.show(AppPlay.this, mRes.getString(R.string.str_loading),
                    mRes.getString(R.string.str_please_wait), true);

            File baseFolder = new File(folderPath);
            mRecordFolders = baseFolder.listFiles(directoryFilter);
            // a records folder that cannot be listed shows as empty
            if (mRecordFolders == null) mRecordFolders = new File[0];

            // DAZ puts the oldest folder first (equal times by name) and DZA the newest first, by
            // last-modified time; for any other mode the comparator returns 0.
            Arrays.sort(mRecordFolders, new Comparator<File>()
            {
                @Override
                public int compare(File file, File file2)
                {
                    // Example: with DZA and folders modified at 100 and 200, comparing file2's
                    // time to file's puts 200 first. With DAZ and equal times, folder names
                    // decide, so "a" comes before "b".
                    int i = 0;

                    if (mSort == Sort_DAZ) {
                        i = Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
                        i = (i == 0) ? file.getName().compareTo(file2.getName()) : i;
                    } else if (mSort == Sort_DZA) {
                        i = Long.valueOf(file2.lastModified()).compareTo(file.lastModified());
                    }
                    return i;
                }
            });

            // An empty or unreadable records folder still gives one page, "1 of 1", with no rows.
            mTotalFolderCount = mRecordFolders.length;
            mFolderDataList = new ArrayList<>();

            int folderCount = mTotalFolderCount;
            if (folderCount < 1) {
                mTotalFolderCount = 0;
                mCurrentPageNumber = 1;
                mTotalPages = 1;
            } else {
                // Ceiling division. 23 folders give 2 + 1 = 3 pages, and exactly 20 give 2 + 0 =
                // 2.
                mTotalPages = (folderCount / mFolderCountPerPage) + (folderCount % mFolderCountPerPage > 0 ? 1 : 0);
                // A page emptied by a delete falls back to the new last page.
                if (mCurrentPageNumber > mTotalPages) mCurrentPageNumber = mTotalPages;
                // Example for page 3 of 23 folders: from is 20 and to starts at 29; since 30 >=
                // 23, to becomes 22, so 3 rows. For page 2 of 20, to stays 19.
                int folderIndexFrom = (mCurrentPageNumber - 1) * mFolderCountPerPage;
                int folderIndexTo = folderIndexFrom + mFolderCountPerPage - 1;

                if (folderIndexTo + 1 >= folderCount) {
                    folderIndexTo = folderCount - 1;
                }

                for (int i = folderIndexFrom; i <= folderIndexTo; i++) {
                    // Only the folders on this page are listed for files, so the cost grows with
                    // page size and not with the total number of folders.
                    FolderData folderData = new FolderData(mRecordFolders[i], mRecordFolders[i].listFiles(fileFilter));
                    mFolderDataList.add(folderData);
                }
            }

            // The paging bar updates now, while the progress dialog shows, and the rows follow
            // when ListFolderRun runs.
            SetPaging();

            Handler handler = new Handler();
            handler.postDelayed(ListFolderRun, 500);
        } catch (Exception e) {
            // Errors are only printed, and the list keeps whatever adapter it already had.
            e.printStackTrace();
        }
    }
    //endregion

    private void SetPaging(){
        try{
            txtPaging.setText(String.valueOf(mCurrentPageNumber) + " of " + String.valueOf(mTotalPages));

            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);

            if (mCurrentPageNumber <= mTotalPages){

                if (mCurrentPageNumber > 1){

                    btnPrevious.setVisibility(View.VISIBLE);
                    btnPrevious.setEnabled(true);

                } else {

                    btnPrevious.setVisibility(View.INVISIBLE);
                    btnPrevious.setEnabled(false);
                }

            }else{

                btnPrevious.setVisibility(View.INVISIBLE);
                btnPrevious.setEnabled(false);
            }

            if (mCurrentPageNumber >= mTotalPages){

                btnNext.setVisibility(View.INVISIBLE);
                btnNext.setEnabled(false);

            } else {

                // Reached only when the current page is below the total, and it keeps Next hidden
                // whenever there is one page or fewer.
                if (mTotalPages <= 1){

                    btnNext.setVisibility(View.INVISIBLE);
                    btnNext.setEnabled(false);

                } else {

                    btnNext.setVisibility(View.VISIBLE);
                    btnNext.setEnabled(true);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Recyclerview and adapter
    private class FolderListAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Keeps the list it was given; ListFolderRun builds a new adapter for each listing.
         */
        private ArrayList<FolderData> mData;

        public FolderListAdapter(ArrayList<FolderData> mData) {
            this.mData = mData;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // If inflation fails, null is returned, and onBindViewHolder returns early for a null
            // holder.
            try {
                View v = LayoutInflater.from(mContext)
                        .inflate(R.layout.layout_app_play_list_item, parent, false);
                return new ViewHolder(v);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder == null) {
                return;
            }
            try {
                holder.SetPosition(position);
                FolderData folderData = mData.get(position);
                // The row's FolderData goes on each action icon as a tag, and each click handler
                // reads its folder from the clicked view's tag.
                holder.delete.setTag(folderData);
                holder.fullscreen.setTag(folderData);
                holder.img2Video.setTag(folderData);

                holder.folder.setText(folderData.Folder.getName());
                // Shows the folder's last-modified time in AppShared.formatDate.
                holder.time.setText(AppShared.formatDate.format(
                        new Date(folderData.Folder.lastModified())));
                // Counts plain files only, as filtered by fileFilter.
                if (folderData.Files.length > 0) {
                    holder.filecount.setText(String.valueOf(folderData.Files.length));
                }else{
                    holder.filecount.setText("0");
                }

                holder.img2Video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FolderData fd = (FolderData) v.getTag();
                        // Opens another app named by a package-name string resource; if that app
                        // is not installed, the tap does nothing.
                        if (Util.IsAppInstalled(mContext, getString(R.string.str_images_to_video_package_name))) {
                            Util.LaunchApp(mContext, getString(R.string.str_images_to_video_package_name));
                        }
                    }
                });

                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the folder to ActionDeleteFile, which asks for confirmation before
                        // deleting.
                        FolderData fd = (FolderData) v.getTag();
                        String folder = fd.Folder.getAbsolutePath();
                        File file = new File(folder);
                        ActionDeleteFile(file);
                    }
                });

                holder.fullscreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FolderData fd = (FolderData) v.getTag();
                        // The first entry of Files decides the viewer. An extension not ending in
                        // jpg, png or gif opens a system chooser for that file; "clip.mp4" gives
                        // "mp4" and goes to the chooser, and an empty extension goes there too. An
                        // image, or a folder with no files, opens AppPlayer2 with the folder path
                        // in the "folder" extra.
                        if (fd.Files != null && fd.Files.length >= 1){
                            File file = fd.Files[0];
                            Uri fileUri = Uri.fromFile(file);
                            String filename = file.getAbsolutePath();
                            String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
                            if (!ext.toLowerCase().endsWith("jpg") &&
                                    !ext.toLowerCase().endsWith("png") &&
                                    !ext.toLowerCase().endsWith("gif")){
                                String mimeType = Util.GetFileMimeType2(fileUri.toString());
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(fileUri, mimeType);
                                mContext.startActivity(Intent.createChooser(intent, "Select Viewer"));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("folder", fd.Folder.getAbsolutePath());
                                Intent appPlay = new Intent(getApplicationContext(), AppPlayer2.class);
                                // CLEAR_TOP with SINGLE_TOP reuses an AppPlayer2 already at the
                                // top of the stack instead of stacking another.
                                appPlay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                appPlay.putExtras(bundle);
                                startActivity(appPlay);
                            }

                        }else {
                            Bundle bundle = new Bundle();
                            bundle.putString("folder", fd.Folder.getAbsolutePath());
                            Intent appPlay = new Intent(getApplicationContext(), AppPlayer2.class);
                            appPlay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            appPlay.putExtras(bundle);
                            startActivity(appPlay);
                        }
                    }
                });

                // A picture is loaded only when the row's folder has at least one file, and the
                // first one is used.
                if (mFolderDataList != null && mFolderDataList.size() > 0 &&
                        mFolderDataList.get(position).Files != null &&
                        mFolderDataList.get(position).Files.length > 0){

                    File imageFile = mFolderDataList.get(position).Files[0];
                    // Thumbnail mode loads at twice itemHeight by itemHeight with no padding. Icon
                    // mode passes true, 114 by 114 and the paddings from onCreate.
                    int itemHeight = Util.GetDisplayPixel(AppShared.gContext, 114);
                    if (showThumb) {
                        holder.image.setPadding(0, 0, 0, 0);
                        holder.image.Load(position, false, R.drawable.ic_action_picture,
                                imageFile.getPath(), itemHeight * 2, itemHeight);
                        // with crop off the whole thumbnail is fitted in
                        if (!imageCrop)
                            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        else if (holder.image.getScaleType() != ImageView.ScaleType.CENTER_CROP)
                            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        // Padding order is left, top, right, bottom, so only the left side gets
                        // the smaller value.
                        holder.image.setPadding(imagePaddingSmall, imagePadding, imagePadding, imagePadding);
                        holder.image.Load(position, true, R.drawable.ic_action_picture,
                                imageFile.getPath(), 114, 114);
                        if (holder.image.getScaleType() != ImageView.ScaleType.FIT_START)
                            holder.image.setScaleType(ImageView.ScaleType.FIT_START);
                    }
                } else {
                    // A recycled row must not keep, or still load, an earlier folder's picture.
                    holder.image.Load(position, true, R.drawable.ic_action_picture, null, 114, 114);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows.
            return (mData == null) ? 0 : mData.size();
        }
    }

    /**
     * Looks up each row's views once, when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView folder;
        public TextView time;
        public TextView filecount;
        public TextView totalTime;
        public TextView totalDistance;
        public TextView avgSpeed;
        public ImageView delete;
        public ImageView fullscreen;
        public ImageView img2Video;
        public int Position;
        public MyImageView image;


        public ViewHolder(View itemView) {
            super(itemView);

            folder = (TextView)itemView.findViewById(R.id.textViewFolder);
            time = (TextView)itemView.findViewById(R.id.textViewTime);
            filecount = (TextView)itemView.findViewById(R.id.textViewDetails);
            delete = (ImageView)itemView.findViewById(R.id.imageViewDelete);
            fullscreen = (ImageView)itemView.findViewById(R.id.imageViewFullscreen);
            img2Video = (ImageView)itemView.findViewById(R.id.imageViewImg2Video);

            image = (MyImageView) itemView.findViewById(R.id.imageItem);
            // Fallback for a row layout with no imageItem view: the first child of layoutImage is
            // used, and that child must be a MyImageView or the cast throws.
            if (image == null) {
                LinearLayout container = (LinearLayout)itemView.findViewById(R.id.layoutImage);
                image = (MyImageView) container.getChildAt(0);
            }
        }

        public void SetPosition(int position) {
            this.Position = position;
        }
    }
    //endregion

    //General Control Methods ---------------------------------------------------
    private static Dialog dialogFileDelete = null;

    /**
     * Builds a full-screen translucent confirmation dialog titled with the file name. OK deletes
     * the direct children of a folder, then the folder, then relists, and the clamp in ListFolders
     * moves to the new last page if this page is now empty.
     */
    public void ActionDeleteFile(File file){
        try {
            // The one dialog field is shared with delete-all, so a call while any delete dialog
            // shows only closes it and returns without opening a new one.
            if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
                return;
            }

            dialogFileDelete = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
            Window window = dialogFileDelete.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            // An empty BitmapDrawable replaces the window background, so only the dialog layout's
            // own background shows.
            window.setBackgroundDrawable(new BitmapDrawable());

            dialogFileDelete.setCancelable(true);
            dialogFileDelete.setCanceledOnTouchOutside(true);
            dialogFileDelete.setContentView(R.layout.layout_dialog_file_delete);
            final File deleteFile = file;
            String filename = file.getName();
            String filepath = file.getAbsolutePath();
            TextView textViewTitle = (TextView) dialogFileDelete.findViewById(R.id.textViewTitle);
            textViewTitle.setText(filename);

            final Button btnCancel = (Button) dialogFileDelete.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogFileDelete.cancel();
                    dialogFileDelete.dismiss();
                    dialogFileDelete = null;
                }
            });

            final Button btnOk = (Button) dialogFileDelete.findViewById(R.id.buttonOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Deletion goes one level deep and ignores the results of delete; a folder
                    // that still holds a subfolder would not go, which is why OK is disabled for
                    // it below.
                    if (deleteFile.isDirectory()) {
                        File[] files = deleteFile.listFiles();
                        for (File f : files) {
                            f.delete();
                        }
                    }
                    deleteFile.delete();
                    ListFolders(mRecordFolder);

                    if (dialogFileDelete != null) {
                        dialogFileDelete.cancel();
                        dialogFileDelete.dismiss();
                        dialogFileDelete = null;
                    }
                }
            });

            // The subfolder check runs before the dialog shows: the message goes into the
            // layoutCameraSetting view and OK stays disabled, so only Cancel or a touch outside
            // closes it.
            if (file.isDirectory()) {
                boolean hasSubFolder = false;
                for (File f : file.listFiles()) {
                    if (f.isDirectory()) {
                        hasSubFolder = true;
                        break;
                    }
                }
                if (hasSubFolder) {
                    TextView txtTitle2 = (TextView) dialogFileDelete.findViewById(R.id.layoutCameraSetting);
                    txtTitle2.setText("Folder has sub folder (directory), please delete sub folder(s) and try again.");
                    btnOk.setEnabled(false);
                }
            }

            if (!dialogFileDelete.isShowing()) {
                dialogFileDelete.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (dialogFileDelete != null) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
            }
        }
    }

    //Action Records ---------------------------------------------------
    private void HandleActionRecords()
    {
        try {
            // The drawer's refresh entry always returns to page 1.
            mCurrentPageNumber = 1;
            ListFolders(mRecordFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Delete Folder ---------------------------------------------------
    private void HandleActionDeleteAll()
    {
        try {
            if (dialogFileDelete != null && dialogFileDelete.isShowing()) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
                return;
            }

            dialogFileDelete = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
            Window window = dialogFileDelete.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new BitmapDrawable());

            dialogFileDelete.setCancelable(true);
            dialogFileDelete.setCanceledOnTouchOutside(true);
            dialogFileDelete.setContentView(R.layout.layout_dialog_file_delete_all);

            final Button btnCancel = (Button) dialogFileDelete.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogFileDelete.cancel();
                    dialogFileDelete.dismiss();
                    dialogFileDelete = null;
                }
            });

            final Button btnOk = (Button) dialogFileDelete.findViewById(R.id.buttonOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (dialogFileDelete != null) {
                        dialogFileDelete.cancel();
                        dialogFileDelete.dismiss();
                        dialogFileDelete = null;
                    }
                    DeleteAllRecordFolder();
                }
            });

            if (!dialogFileDelete.isShowing()) {
                dialogFileDelete.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (dialogFileDelete != null) {
                dialogFileDelete.dismiss();
                dialogFileDelete = null;
            }
        }
    }

    /**
     * Runs on the main thread. Each readable folder in the records folder loses its readable plain
     * files and is then deleted, and readable loose files there are deleted too. Failures for a
     * single entry are swallowed, so the rest still go, and the finally block relists, which shows
     * what is left.
     */
    private Runnable deleteAllFolderRun = new Runnable() {
        @Override
        public void run() {
            try {
                File baseFolder = new File(mRecordFolder);
                File[] fList = baseFolder.listFiles();
                for (File file : fList) {
                    if (file.canRead() && file.isDirectory()) {
                        try {
                            File[] fList2 = file.listFiles();
                            for (File file2 : fList2) {
                                if (file2.canRead() && file2.isFile()) {
                                    file2.delete();
                                }
                            }
                            file.delete();
                        } catch (Exception ex) {
                        }
                    }
                    if (file.canRead() && file.isFile()){
                        try {
                            file.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mProgress != null || mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                ListFolders(mRecordFolder);
            }
        }
    };

    /**
     * Shows a "processing" progress dialog, then posts the deletion with no delay, so the click
     * handler returns before the deletion starts.
     */
    private void DeleteAllRecordFolder() {

        mProgress = ProgressDialog.show(AppPlay.this, mRes.getString(R.string.str_processing),
                mRes.getString(R.string.str_please_wait), true);

        Handler handler = new Handler();
        handler.post(deleteAllFolderRun);
    }

    //Mics Menu Functions ---------------------------------------------------
    private void PrepareDrawerToggle() {
        try {
            int sdkInt = Integer.parseInt(Build.VERSION.SDK);
            // Links the toolbar's drawer icon to the drawer; the open and close callbacks are left
            // empty.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                  mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }
            };

            mDrawerToggle.setDrawerIndicatorEnabled(true);
            // Registering the toggle as the drawer listener keeps the icon in step as the drawer
            // slides.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are inflated here, and returning true still lets the options menu be shown.
        return true;
    }

    /**
     * Drawer rows and their adapter, filled in onCreate in the order that selectItem depends on.
     */
    private ArrayList<MyDrawerItem> myDrawerItems;
    private MyDrawerAdapter myDrawerAdapter;

    private void loadAd() {}

    private void loadAd_old() {}

    private void requestFullscreenAd() {}

    //endregion
}
