/*
 * Browses device folders: it lists the subfolders of the current folder that are both readable and
 * writable, and lets the user open one, go up to the parent, rename or delete a folder, and change
 * the sort order. The current folder lives in the shared AppShared.FvCurrentFolder. ListFolders
 * writes it, shows a progress dialog and posts listFolderRun, which lists and sorts the entries
 * and passes them to getFolderFileList to filter and bind through FileListAdapter. Rename and
 * delete open static dialogs from static icon listeners; these use the static mContext and
 * mActivity set in onCreate and call ListFolders again after acting.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AppFolderSetting extends AppCompatActivity {

	/**
	 * Set in onCreate and read by the static dialog methods, both to build their dialogs and to
	 * call ListFolders, so they refer to the most recently created instance.
	 */
	public static Context mContext;
	public static Resources mRes;
	public static Activity mActivity;
	private ListView mListView;
	private TextView txtCurrFolder;
	private TextView txtFolderPath;
	private LinearLayout layoutCurrFolder;
	private TextView mViewReport;
	private ProgressDialog mProgress = null;
	/**
	 * Screen x and y of the last tapped row, filled by getLocationOnScreen in the item click
	 * handler.
	 */
	private int[] mItemLocation = new int[2];
	/**
	 * Width, height and left edge of the name text of the last tapped row, in that order.
	 */
	private int[] mItemInfo = new int[3];

	/**
	 * The four values 0 to 3 form a cycle: the sort menu item adds one to mSort and wraps past
	 * Sort_ZA back to Sort_DZA, e.g. 3 becomes 0.
	 */
	private final static int Sort_DZA = 0; // Date Desc
	private final static int Sort_DAZ = 1; // Date Asc
	private final static int Sort_AZ = 2;
	private final static int Sort_ZA = 3;
	/**
	 * Starts at 0, which is Sort_DZA, so the first listing is newest first. Being static, the
	 * choice carries over to later instances in the same process.
	 */
	private static int mSort;
	/**
	 * Flipped by the show-thumb menu item, which then lists the folder again.
	 */
	private static boolean mViewDetail = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_folder_setting);
		// Assigned before any listing so the static rename and delete code has a context and an
		// activity to work with.
		mContext = this;
		mActivity = this;
		mRes = getResources();

		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();

		Util.CheckAndCreateAppFolders();


		mListView = (ListView) findViewById(R.id.lstFileList);
		txtCurrFolder = (TextView) findViewById(R.id.txtCurrentFolder);
		txtFolderPath = (TextView) findViewById(R.id.txtCurrentFolderPath);

		layoutCurrFolder = (LinearLayout) findViewById(R.id.layoutCurrentFolder);
		// Tapping the current-folder header moves up one level.
		layoutCurrFolder.setOnClickListener( parentFolderListener );

		Bundle extras = getIntent().getExtras();
		// A non-empty STARTFOLDER extra wins; a missing bundle, a null value or "" falls back to
		// the shared current folder.
		if ( extras == null ) {
			ListFolders(AppShared.FvCurrentFolder);
		} else {
			String dir = extras.getString("STARTFOLDER");
			if ( dir != null && dir.length() > 0 )
				ListFolders( dir );
			else
				ListFolders(AppShared.FvCurrentFolder);
		}

	} // EOF onCreate

	public void onRestart() {
		super.onRestart();
	}

	public void onResume() {
		super.onResume();
		try {
			// Open dialogs are dropped and set to null here and in onPause. A later icon tap then
			// builds a new dialog instead of hitting the toggle branch that only closes one.
			// Errors during the dismiss are ignored.
			if ( (dialogFileRename != null) && dialogFileRename.isShowing() ) {
				dialogFileRename.dismiss();
				dialogFileRename = null;
			}
			if ( (dialogFileDelete != null) && dialogFileDelete.isShowing() ) {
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
			if ( (dialogFileRename != null) && dialogFileRename.isShowing() ) {
				dialogFileRename.dismiss();
				dialogFileRename = null;
			}
			if ( (dialogFileDelete != null) && dialogFileDelete.isShowing() ) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_folder_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}


	////////////////////////////////////////////////////////////////////////////////
	//                M E N U    E V E N T
	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if ( item.getItemId() == R.id.action_sort ) {

			// Example: from Sort_DAZ (1), one tap gives Sort_AZ (2), the next gives Sort_ZA (3),
			// then back to Sort_DZA (0).
			mSort++;
			if ( mSort > Sort_ZA )
				mSort = Sort_DZA;

			// Lists the folder again so the comparator runs with the new mSort.
			ListFolders(AppShared.FvCurrentFolder);

		}  else if ( item.getItemId() == R.id.action_show_thumb ) {

			mViewDetail = !mViewDetail;
			ListFolders(AppShared.FvCurrentFolder);

		} else {
			// Any other item is handled by the shared menu handler.
			Util.GlobalMenuItemClickListener(this, this, item);
		}
		return super.onOptionsItemSelected(item);
	}

	//////////////////////////////////////////////////////////////////////////////////
	private void ListFolders( String szStartFolder ) {
		// The shared current folder is set before anything else, because listFolderRun reads it
		// when it runs, not when it is posted. The progress dialog shown here is closed in
		// getFolderFileList, or in listFolderRun when the folder cannot be listed.
		AppShared.FvCurrentFolder = szStartFolder;

		File fCurrent = new File(AppShared.FvCurrentFolder);
		// The header shows only the last path element; the full path goes on the second line.
		txtCurrFolder.setText(fCurrent.getName());
		txtFolderPath.setText( AppShared.FvCurrentFolder);

		mProgress = ProgressDialog.show(this,
				mRes.getString(R.string.str_loading),
				mRes.getString(R.string.str_please_wait), true);

		// Build the folder list on the next pass of the message loop
		new Handler().post(listFolderRun);
	}

	private View.OnClickListener parentFolderListener = new View.OnClickListener() {
		public void onClick(View v) {
			File fCurrent;
			// getParent gives null at the root, so tapping the header there stops without listing.
			// FvParentFolder is still written first, so at the root it is left null. Example:
			// "/sdcard/DCIM" moves to "/sdcard".
			fCurrent = new File(AppShared.FvCurrentFolder);
			AppShared.FvParentFolder = fCurrent.getParent();
			if (AppShared.FvParentFolder == null)
				return;
			if (AppShared.FvParentFolder.trim().length() < 1)
				return;
			AppShared.FvCurrentFolder = AppShared.FvParentFolder;
			ListFolders(AppShared.FvCurrentFolder);

		}
	};

	private Runnable listFolderRun = new Runnable() {
		public void run() {
			File xFile = new File(AppShared.FvCurrentFolder);
			File[] files;

			// listFiles returns null when the path is not a readable directory. In that case no
			// list is built and only the progress dialog is closed.
			files = xFile.listFiles();
			if ( files == null ) {
				if ( mProgress != null && mProgress.isShowing() ) {
					mProgress.dismiss();
					mProgress = null;
				}
				return;
			}

			// The comparator reads the static mSort at sort time. The name orders compare
			// lower-cased names, so in Sort_AZ "apple" sorts before "Banana".
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File object1, File object2) {
					int rs = 0;

					if (mSort == Sort_AZ) {
						rs = object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
					} else if (mSort == Sort_ZA) {
						rs = object2.getName().toLowerCase().compareTo(object1.getName().toLowerCase());
					} else if (mSort == Sort_DAZ) {
						// Ascending by last-modified time, equal times by name. The descending
						// branch swaps the operands.
						rs = Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
							if (rs == 0)
								rs = object1.getName().compareTo(object2.getName());
					} else if (mSort == Sort_DZA)
						rs = Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());

					return rs;
				}
			});

			//THEN
			getFolderFileList(files);
		}
	};


	private boolean getFolderFileList(File[] fList)
	{
		File tmpFile;

		try
		{
			ArrayList<File> arr = new ArrayList<File>();
			// Only entries that are readable, writable and directories reach arr, so plain files
			// never appear in the list.
			for (int idx = 0; idx < fList.length; idx++)
			{
				tmpFile = fList[idx];
				if (tmpFile.canRead()&&tmpFile.canWrite()) {
					if (tmpFile.isDirectory()) {
						arr.add(tmpFile);
					}
				}
			}

			ArrayAdapter adapter = new FileListAdapter(getApplicationContext(), R.layout.layout_folder_setting_list_item, R.id.txtFileFolderName, arr);
			mListView.setItemsCanFocus(false);
			mListView.setAdapter(adapter);

			// When user long-click on an item
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View v,
											   int position, long id) {

					return false;

				}
			});

			// When user click on an item
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					// The tapped row's position and size are recorded before any navigation
					// replaces the list.
					v.getLocationOnScreen(mItemLocation);
					TextView txtName = (TextView) v.findViewById(R.id.txtFileFolderName);

					mItemInfo[0] = v.getWidth();
					mItemInfo[1] = v.getHeight();
					mItemInfo[2] = txtName.getLeft();

					// ArrayAdapter reports the position as the item id, so id indexes arr
					// directly.
					File item = arr.get((int) id);
					if (item.isDirectory()) {
						// The folder being left becomes the parent.
						AppShared.FvParentFolder = AppShared.FvCurrentFolder;
						// The join avoids a doubled slash: "/" with "DCIM" gives "/DCIM", and
						// "/sdcard" with "DCIM" gives "/sdcard/DCIM".
						if ( AppShared.FvCurrentFolder.endsWith("/") ) {
							AppShared.FvCurrentFolder = AppShared.FvCurrentFolder + item.getName();
						} else {
							AppShared.FvCurrentFolder = AppShared.FvCurrentFolder + "/"+ item.getName();
						}
						ListFolders(AppShared.FvCurrentFolder);
					}
					return;
				}
			});

		}
		catch (Exception e)
		{
			// The finally block repeats this check. Setting mProgress to null after the first
			// dismiss keeps the second block from acting on the same dialog.
			if ( mProgress != null && mProgress.isShowing() )
				try {
					mProgress.dismiss();
					mProgress = null;
				} catch (Exception ex) { }
			return false;
		}
		finally
		{
			// On the success path this is where the progress dialog from ListFolders gets closed.
			if ( mProgress != null && mProgress.isShowing() )
				try {
					mProgress.dismiss();
					mProgress = null;
				} catch (Exception ex) { }
		}
		return true;
	}

	/**
	 * Both are filled on the first adapter construction with Util.GetDisplayPixel for 40. The "<
	 * 1" check is true only while they are still 0, so later adapters reuse the cached values.
	 */
	public int mThumbsize = 0;
	public int mIconsize = 0;

	private class FileListAdapter extends ArrayAdapter {

		private List files;

		public FileListAdapter(Context context, int itemID, int txtID, List objects) {
			super(context, itemID, txtID, objects);
			this.files = objects;

			if ( mThumbsize < 1 )
				mThumbsize = Util.GetDisplayPixel(mContext, 40);

			if ( mIconsize < 1 )
				mIconsize = Util.GetDisplayPixel(mContext, 40);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled row view is reused as is; a new one is inflated only when none is passed
			// in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.layout_folder_setting_list_item, null);
			}

			File file = (File)files.get(position);
			// The name is lower-cased before display, so "DCIM" shows as "dcim".
			final String filename = file.getName().toLowerCase();
			final TextView txtName;

			// Check condition
			if ( filename != null ) {

				// get txtView (displays folder name)
				txtName = (TextView) v.findViewById(R.id.txtFileFolderName);

				if ( position == 0 )
					txtName.setText( filename );
				else
					txtName.setText( filename );

				// Get txtView (File info)
				TextView txtInfo = (TextView) v.findViewById(R.id.txtFileSize);

				// Get File edit button
				ImageView imgFileEdit = (ImageView) v.findViewById(R.id.imgFileEdit);
				ImageView imgFileDelete = (ImageView) v.findViewById(R.id.imgFileDelete);

				// The count covers every entry listFiles returns, files and subfolders alike; a
				// folder with three entries shows "3 file(s)".
				if ( !file.isFile() && file.isDirectory() ) {
					File[] matchingFiles = file.listFiles();
					txtInfo.setText( String.valueOf(matchingFiles.length) + " file(s)");
				}

				// Each icon carries its File as the tag. The shared static listeners read it back,
				// so one listener instance serves every row.
				imgFileEdit.setTag(file);
				imgFileEdit.setOnClickListener(FileEditClickListener);

				imgFileDelete.setTag(file);
				imgFileDelete.setOnClickListener(FileDeleteClickListener);

				ImageView imgThumb = (ImageView) v.findViewById(R.id.imgFileType);
				LinearLayout imgLayout = (LinearLayout)v.findViewById(R.id.layoutImageIcon);

				imgLayout.setGravity(Gravity.CENTER);
				// A square of mIconsize on each side.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mIconsize, mIconsize);

				if (position < 0 ) {
					imgLayout.setLayoutParams(params);
					imgThumb.setImageResource( R.drawable.ic_action_back );
				} else {
					if ( file.isDirectory() ) {
						imgThumb.setImageResource( R.drawable.ic_menu_archive );
					} else {
						imgThumb.setImageResource( R.drawable.ic_menu_list_unknown);
					}
				} // EOF if not folder
			} // EOF name != null

			// Return the view
			return v;
		}

	}

	public static View.OnClickListener FileEditClickListener =
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					File vTag = (File) v.getTag();
					ActionEditFile( vTag );
				}
			};

	public static View.OnClickListener FileDeleteClickListener =
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					File vTag = (File) v.getTag();
					ActionDeleteFile( vTag );
				}
			};

	private static Dialog dialogFileRename;
	/**
	 * Opens a full-screen rename dialog for the given folder. Ok moves it to the trimmed new name
	 * inside the current folder and lists that folder again.
	 */
	public static void ActionEditFile( File vTag ) {

		try {
			// Acts as a toggle. If a rename dialog is already showing, this call only closes it and
			// returns, without opening a new one. One closed by back or an outside touch is
			// replaced.
			if ( dialogFileRename != null && dialogFileRename.isShowing() ) {
				dialogFileRename.dismiss();
				dialogFileRename = null;
				return;
			}
			// Built on mContext, the most recently created AppFolderSetting.
			dialogFileRename = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar); // Full screen
			Window window = dialogFileRename.getWindow();
			window.setLayout(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawable(new BitmapDrawable());
			dialogFileRename.setCancelable(true);
			dialogFileRename.setCanceledOnTouchOutside(true);
			dialogFileRename.setContentView( R.layout.layout_dialog_file_rename);


			String szFilename = vTag.getName();
			String szPath = vTag.getAbsolutePath();

			TextView txt = (TextView) dialogFileRename.findViewById(R.id.textViewTitle);
			txt.setText( szFilename );
			EditText editName = (EditText)dialogFileRename.findViewById(R.id.editTextNewFileName);
			editName.setText(szFilename);

			// Get "Cancel" button
			Button buttonClose = (Button) dialogFileRename.findViewById(R.id.buttonCancel);
			buttonClose.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the field lets the next ActionEditFile call build a fresh dialog.
					dialogFileRename.cancel();
					dialogFileRename.dismiss();
					dialogFileRename = null;
				}
			});


			// Get "Ok" button
			buttonClose = (Button) dialogFileRename.findViewById(R.id.buttonOk);
			// The target path is built from the current folder, not from vTag's parent. Example:
			// current "/sdcard" and typed " Trips " give "/sdcard/Trips". The list is reloaded
			// after the call, whatever renameTo returns.
			buttonClose.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// renamed within the current folder, then the list is read again
					if ( AppShared.FvCurrentFolder.endsWith("/") )
						vTag.renameTo(new File(AppShared.FvCurrentFolder + editName.getText().toString().trim()));
					else
						vTag.renameTo(new File(AppShared.FvCurrentFolder + "/" + editName.getText().toString().trim()));
					((AppFolderSetting) mActivity).ListFolders(AppShared.FvCurrentFolder);
					dialogFileRename.cancel();
					dialogFileRename.dismiss();
					dialogFileRename = null;
				}
			});

			// Show the dialog
			if ( !dialogFileRename.isShowing() ) dialogFileRename.show();

		} catch (Exception ex) {
			// A failure while building the dialog drops it, so the next call starts over.
			ex.printStackTrace();
			if ( dialogFileRename != null ) {
				dialogFileRename.dismiss();
				dialogFileRename = null;
			}
		}
	}

	private static Dialog dialogFileDelete;
	/**
	 * Opens a confirmation dialog for deleting the given folder. Ok removes its direct files and
	 * then the folder itself, and lists the current folder again.
	 */
	public static void ActionDeleteFile( File vTag ) {


		try {
			// Same toggle rule as the rename dialog: a showing delete dialog is closed and nothing
			// new is shown.
			if ( dialogFileDelete != null && dialogFileDelete.isShowing() ) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
				return;
			}
			dialogFileDelete = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar); // Full screen
			Window window = dialogFileDelete.getWindow();
			window.setLayout(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawable(new BitmapDrawable());
			dialogFileDelete.setCancelable(true);
			dialogFileDelete.setCanceledOnTouchOutside(true);
			dialogFileDelete.setContentView( R.layout.layout_dialog_file_delete);


			String szFilename = vTag.getName();
			String szPath = vTag.getAbsolutePath();

			TextView txt = (TextView) dialogFileDelete.findViewById(R.id.textViewTitle);
			txt.setText( szFilename );


			// Get "Cancel" button
			Button buttonClose = (Button) dialogFileDelete.findViewById(R.id.buttonCancel);
			buttonClose.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogFileDelete.cancel();
					dialogFileDelete.dismiss();
					dialogFileDelete = null;
				}
			});


			// Get "Ok" button
			Button buttonOk = (Button) dialogFileDelete.findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the folder's files first: File.delete leaves a folder that has entries
					if ( vTag.isDirectory() ) {
						// Only direct children are deleted here. Folders that hold subfolders have
						// Ok disabled further down.
						for ( File item : vTag.listFiles() ) item.delete();
					}
					vTag.delete();
					((AppFolderSetting) mActivity).ListFolders(AppShared.FvCurrentFolder);
					dialogFileDelete.cancel();
					dialogFileDelete.dismiss();
					dialogFileDelete = null;
				}
			});

			// is Folder
			if ( vTag.isDirectory() ) {
				// Any subfolder disables Ok and shows a message. A folder holding only a.jpg and
				// b.jpg can be deleted; one holding a subfolder x cannot.
				boolean bHasDir = false;
				File[] files = vTag.listFiles();
				for ( File item : files ) {
					if ( item.isDirectory() ) {
						bHasDir = true;
						break;
					}
				}
				if ( bHasDir ) {
					txt = (TextView) dialogFileDelete.findViewById(R.id.layoutCameraSetting);
					txt.setText("Folder has sub folder (directory), please delete sub folder(s) and try again.");
					buttonOk.setEnabled(false);
				}
			}

			// Show the dialog
			if ( !dialogFileDelete.isShowing() ) dialogFileDelete.show();

		} catch (Exception ex) {
			// As with rename, a failure drops the partly built dialog so the next call builds a
			// new one.
			ex.printStackTrace();
			if ( dialogFileDelete != null ) {
				dialogFileDelete.dismiss();
				dialogFileDelete = null;
			}
		}

	}

}
