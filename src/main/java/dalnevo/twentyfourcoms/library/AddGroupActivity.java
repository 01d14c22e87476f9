package dalnevo.twentyfourcoms.library;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.model.Group;

import org.json.JSONObject;

/**
 * Joins a group by its code, typed in or scanned with ScannerActivity. The group the server
 * answers with is stored locally, and the result carries its ID ("groupID") and the caller's
 * "requestCode" extra, as MainActivity.onActivityResult reads them.
 */
public class AddGroupActivity extends AppCompatActivity
{
    /**
     * Request code for ScannerActivity, which returns it as the result code.
     */
    private static final int SCAN_GROUP_CODE = 156;

    private Toolbar mToolbar;
    private EditText mEditTextGroupCode;
    private Button mButtonJoin;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addgroup);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mEditTextGroupCode = (EditText) findViewById(R.id.editTextGroupCode);
        mButtonJoin = (Button) findViewById(R.id.buttonJoin);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mButtonJoin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                joinGroup(mEditTextGroupCode.getText().toString().trim());
            }
        });
        findViewById(R.id.buttonScan).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchScanner();
            }
        });

        initToolBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // ScannerActivity answers with the request code as result code and the scanned code.
        if (requestCode == SCAN_GROUP_CODE && resultCode == SCAN_GROUP_CODE && data != null)
        {
            String groupCode = data.getStringExtra("groupCode");
            mEditTextGroupCode.setText(groupCode);
            joinGroup(groupCode);
        }
    }

    private void initToolBar()
    {
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Opens the QR scanner. Without the camera permission it is only requested (code 104), as in
     * MainActivity.launchScanner.
     */
    private void launchScanner()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 104);
            return;
        }
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("requestCode", SCAN_GROUP_CODE);
        startActivityForResult(intent, SCAN_GROUP_CODE);
    }

    private void joinGroup(String groupCode)
    {
        if (groupCode == null || groupCode.isEmpty())
        {
            ToastWrapper.displayMessage(this, R.string.message_addgroup_nocode, Toast.LENGTH_SHORT);
            return;
        }
        new addGroup(SessionManager.getAuthKey(this), groupCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the group code to the server (registerSite) and stores the group it answers with.
     * Runs on a background thread; this activity and MainActivity's addGroup task both use it.
     *
     * @return the stored group, or null when the code was refused or the server did not answer
     */
    static Group registerGroup(Context context, String sessionKey, String groupCode)
    {
        Group group = null;
        try
        {
            JSONObject result = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createRegisterGroup(sessionKey, groupCode)).getResponseJSON();
            // A wrong code is answered with success false, no answer gives a null result.
            if (result != null && result.getBoolean("success"))
            {
                group = JSONMessageParser.parseGroup(result.getJSONObject("data"));
                if (group != null)
                {
                    // Stored as MainActivity's getGroups stores a new or changed group.
                    TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(context);
                    if (dataSource.doesGroupExist(group.mGroupID))
                    {
                        dataSource.updateGroup(context, group);
                        group = dataSource.getGroupOnID(group.mGroupID);
                    }
                    else
                    {
                        dataSource.createGroupRecord(context, group);
                        group.mBackgroundColor = BackgroundImageManager.setBackgroundImageColorForGroup(context.getApplicationContext(), group.mGroupID);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(AddGroupActivity.class.getSimpleName(), ex.toString());
            group = null;
        }
        return group;
    }

    /**
     * Joins the group and returns its ID to the caller
     */
    private class addGroup extends AsyncTask<JSONObject, String, Group>
    {
        private String mSessionKey;
        private String mGroupCode;

        addGroup(String sessionKey, String groupCode)
        {
            mSessionKey = sessionKey;
            mGroupCode = groupCode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mButtonJoin.setEnabled(false);
        }

        @Override
        protected Group doInBackground(JSONObject... params)
        {
            return registerGroup(getApplicationContext(), mSessionKey, mGroupCode);
        }

        @Override
        protected void onPostExecute(Group group)
        {
            super.onPostExecute(group);
            mProgressBar.setVisibility(View.GONE);
            mButtonJoin.setEnabled(true);
            if (group == null)
            {
                ToastWrapper.displayMessage(AddGroupActivity.this, R.string.message_addgroup_fail, Toast.LENGTH_LONG);
                return;
            }
            ToastWrapper.displayMessage(AddGroupActivity.this, R.string.message_addgroup_success, Toast.LENGTH_SHORT);
            Intent result = new Intent();
            result.putExtra("requestCode", getIntent().getIntExtra("requestCode", 0));
            result.putExtra("groupID", group.mGroupID);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
