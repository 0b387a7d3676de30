/*
 * Sets the activity title to the folder named by the "item_id" argument. It then lists that folder
 * under RootFolder + "records/", sorts the names and shows them in one text view.
 */
package com.velleren.cameraremote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Arrays;

/**
 * The files of the record folder named by the "item_id" argument, one name a line.
 */
public class RecordFolderDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recordfolder_detail, container, false);
		TextView txtFiles = (TextView) view.findViewById(R.id.recordfolder_detail);

		String folder = getArguments().getString("item_id");
		getActivity().setTitle(folder);
		String[] files = new File(AppShared.RootFolder + "records/" + folder).list();
		// list() gives null when the path is not a readable directory, and the text view then
		// keeps its layout text.
		if (files != null) {
			Arrays.sort(files);
			StringBuilder sb = new StringBuilder();
			for (String f : files) {
				sb.append(f).append("\n");
			}
			txtFiles.setText(sb.toString());
		}
		return view;
	}
}
