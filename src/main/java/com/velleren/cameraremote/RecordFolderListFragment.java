/*
 * On creation, reads the subdirectories of RootFolder + "records", sorts their names and shows
 * them as rows. The adapter is backed by the same sorted array, so a row's position indexes
 * mFolders directly. The hosting context must implement Callbacks: onAttach casts it, and onDetach
 * clears it.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The record folders under RootFolder + "records", by name; a tap hands the folder's name to the
 * activity's Callbacks.
 */
public class RecordFolderListFragment extends ListFragment {

	public interface Callbacks {
		void onItemSelected(String id);
	}

	private Callbacks mCallbacks;
	private String[] mFolders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File[] folders = new File(AppShared.RootFolder + "records").listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// A missing or unreadable records folder makes listFiles return null, which becomes an
		// empty list.
		if (folders == null) folders = new File[0];
		mFolders = new String[folders.length];
		for (int i = 0; i < folders.length; i++) {
			mFolders[i] = folders[i].getName();
		}
		// Sorted in place before the adapter gets the array, so adapter positions and mFolders
		// stay aligned.
		Arrays.sort(mFolders);

		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, mFolders));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException when the context does not implement Callbacks.
		mCallbacks = (Callbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Taps arriving after onDetach find no callback and are dropped.
		if (mCallbacks != null) mCallbacks.onItemSelected(mFolders[position]);
	}

	// two-pane mode: the tapped row stays marked
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// getListView needs the fragment's view, so call this only once that view exists.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
