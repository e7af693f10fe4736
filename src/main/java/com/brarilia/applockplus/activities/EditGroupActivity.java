/*
 * Edits an existing group whose name comes in an intent extra. It loads the group from
 * AppGroupManager and hosts a lock fragment that also provides the name field. Leaving goes
 * through onBackPressed, which checks in turn that the name is not empty, not taken and accepted
 * by the fragment. It then renames if needed, saves and returns result code 1009 carrying the
 * group's label.
 */
package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilia.applockplus.AppDataStore;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.ConfigureLockFragment;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.common.dialogs.BrariliaDialog;

public class EditGroupActivity extends BaseEventActivity implements AppDataStore {
    private static final String TAG = EditGroupActivity.class.getSimpleName();

    private GroupLockRule group;
    private ConfigureLockFragment lockConfigFragment;
    private EditText groupNameField;

    private static final int[] CATEGORY_NAME_IDS = new int[]{
            R.string.system_apps,
            R.string.messengers,
            R.string.social_media,
            R.string.camera_gallery,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        String groupName = getIntent().getStringExtra(getString(R.string.entity_id_extra));
        // Without a group name there is nothing to edit, so the screen closes at once.
        if (TextUtils.isEmpty(groupName)) {
            finish();
        } else {
            group = AppGroupManager.getGroup(groupName);

            if (savedInstanceState != null) {
                // After recreation the fragment restored by its tag is reused and re-hosted; it is
                // built anew only if none survived.
                lockConfigFragment = (ConfigureLockFragment) getSupportFragmentManager().findFragmentByTag(ConfigureLockFragment.TAG);
                if (lockConfigFragment == null) {
                    showConfigFragment();
                } else {
                    lockConfigFragment.setHost(this);
                }
            } else {
                showConfigFragment();
            }

            setupToolbar();
        }
    }

    /**
     * The group's own label, in any case, never counts as taken. For example, label "Work" and
     * input "work" gives false, while another stored group's name gives true.
     */
    private boolean isNameTaken(String name) {
        return !name.equalsIgnoreCase(group.getLabel())
                && AppGroupManager.getGroup(name) != null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Relies on onCreate having set up the fragment, since the name field comes from it.
        groupNameField = lockConfigFragment.showGroupNameField();
        groupNameField.setText(group.getLabel());
    }

    @Override
    public void onBackPressed() {
        String newName = groupNameField.getText().toString();
        // This override never calls super, so the screen closes only through the finish after
        // every check passes.
        if (TextUtils.isEmpty(newName)) {
            BrariliaDialog.Builder builder = new BrariliaDialog.Builder(EditGroupActivity.this);
            builder.setTitle(R.string.empty_name_title)
                    .setMessage(getString(R.string.empty_name_desc))
                    .setOkButton().show(getSupportFragmentManager());
        } else if (isNameTaken(newName)) {
            String message = getString(R.string.change_group_name_content, newName);
            BrariliaDialog.Builder builder = new BrariliaDialog.Builder(EditGroupActivity.this);
            builder.setTitle(R.string.change_group_name_title)
                    .setMessage(Html.fromHtml(message)).show(getSupportFragmentManager());
        } else if (lockConfigFragment != null && lockConfigFragment.validateBeforeLeave()) {

            // The old entry is removed by its current label before setPackageName runs; a change
            // in case alone also counts as a rename.
            if (!group.getLabel().equalsIgnoreCase(newName)) {
                AppGroupManager.removeGroupByName(group.getLabel());
                group.setPackageName(newName);
            }

            AppGroupManager.saveGroup(group);

            Intent result = new Intent();
            result.putExtra("edited_group", group.getLabel());
            // Returns the result code 1009, with the label under "edited_group", to the caller.
            setResult(1009, result);

            finish();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        findViewById(R.id.iv_app_icon).setVisibility(View.GONE);
        findViewById(R.id.tv_group_icon).setVisibility(View.GONE);
        TextView mainTitle = (TextView) findViewById(R.id.tv_name);
        mainTitle.setText(R.string.edit_group);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showConfigFragment() {
        if (lockConfigFragment == null)
            lockConfigFragment = new ConfigureLockFragment();

        FragmentManager fm = getSupportFragmentManager();
        // No back-stack entry is added, so back is never taken up by popping this fragment.
        fm.beginTransaction().replace(R.id.fragment_placeholder, lockConfigFragment, ConfigureLockFragment.TAG).commit();
        fm.executePendingTransactions();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Up is routed through the same checks as back.
        return false;
    }

    @Override
    public LockRule getData() {
        return group;
    }

    @Override
    public void save() {
    }

    @Override
    public void refresh() {
        finish();
    }
}
