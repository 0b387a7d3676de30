/*
 * Shows the record-folder list and sends each selection to a detail view. If the layout includes
 * the detail container, it runs two-pane and swaps a detail fragment in beside the list; otherwise
 * it opens RecordFolderDetailActivity. In both cases it passes the chosen id as item_id.
 */
package com.velleren.cameraremote;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class RecordFolderListActivity extends FragmentActivity implements RecordFolderListFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordfolder_list);

        // Whether the inflated layout has the detail container decides two-pane mode; clicked list
        // items then stay activated to mark the shown item.
        if (findViewById(R.id.recordfolder_detail_container) != null) {
            mTwoPane = true;
            ((RecordFolderListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.recordfolder_list))
                    .setActivateOnItemClick(true);
        }
    }

    @Override
    public void onItemSelected(String id) {
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", id);
            RecordFolderDetailFragment fragment = new RecordFolderDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.recordfolder_detail_container, fragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, RecordFolderDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
    }

    private boolean mTwoPane;
}
