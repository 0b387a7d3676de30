/*
 * Shows the record-folder detail fragment on its own screen, used when the list cannot show detail
 * beside it. It copies the item_id extra from the launching intent into the fragment's arguments
 * and sends the Up button back to RecordFolderListActivity.
 */
package com.velleren.cameraremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class RecordFolderDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordfolder_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adds the fragment only on first creation; on recreation the fragment manager restores it
        // with its arguments, and adding it again would make a duplicate.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            RecordFolderDetailFragment fragment = new RecordFolderDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.recordfolder_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpTo(this, new Intent(this, RecordFolderListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
