/*
 * Asks whether to migrate old lock data and runs the migration on a background task while a
 * progress bar fills. The host activity must implement MigrationCallback: a "no" reports
 * onMigrationDeclined, and a finished task reports onMigrationFinished. The fragment is retained,
 * so the task's callback reaches whichever activity attached it last.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.utils.AppLockDataMigration;

import java.lang.ref.WeakReference;
import java.util.Random;

public class DataMigrationFragment extends Fragment implements View.OnClickListener {

    public interface MigrationCallback {
        void onMigrationDeclined();
        void onMigrationFinished();
    }

    private MigrationCallback callback;

    private ProgressBar progressBar;
    private View yesButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting in onAttach makes a host that lacks the interface fail on attach, with the
            // class name in the message.
            callback = (MigrationCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement "
                    +MigrationCallback.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across recreation, so a running task reports to the host attached last.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_migration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        yesButton = view.findViewById(R.id.yes_button);
        yesButton.setOnClickListener(this);
        view.findViewById(R.id.no_button).setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.yes_button: {
                // Resets a bar that may still show an earlier value before it becomes visible.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                // The yes button is disabled and loses its listener, so a second tap cannot start
                // a second migration task; the no button loses its listener, so the host hears
                // only the finished callback.
                yesButton.setEnabled(false);
                yesButton.setOnClickListener(null);
                getView().findViewById(R.id.no_button).setOnClickListener(null);

                // start AsyncTask to avoid blocking the UI thread
                new MigrationTask(this, progressBar).execute();
                break;
            }
            case R.id.no_button: {
                callback.onMigrationDeclined();
                break;
            }
        }

    }

    /**
     * Holds the fragment and bar weakly, so an abandoned task neither leaks them nor touches views
     * that are gone.
     */
    private static class MigrationTask extends AsyncTask<Void, Integer, Void> {

        private WeakReference<DataMigrationFragment> fragmentRef;
        private WeakReference<ProgressBar> progressBarRef;

        private Random random = new Random();

        public MigrationTask(DataMigrationFragment fragment, ProgressBar progressBar) {
            fragmentRef = new WeakReference<>(fragment);
            progressBarRef = new WeakReference<>(progressBar);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DataMigrationFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            // The first step is 5 to 12 percent and is shown before migrateData runs, so the bar
            // has moved while the real work blocks this thread.
            int progress = random.nextInt(8) + 5;
            publishProgress(progress);
            if (fragment != null) {
                // The whole migration happens in this one call; the loop below only animates the
                // bar once it returns.
                AppLockDataMigration.migrateData(fragment.getContext());
            }
            // simulated progress in random steps up to 100
            while (progress < 100) {
                // Each step adds 5 to 12 and is clamped to 100, then sleeps 50 to 149 ms. For
                // example, 10, 17, 29 and so on reach exactly 100 within about 8 to 19 steps.
                progress += random.nextInt(8) + 5;
                if (progress > 100) {
                    progress = 100;
                }
                publishProgress(progress);
                try {
                    Thread.sleep(random.nextInt(100) + 50);
                } catch (InterruptedException e) {
                    // interruption is ignored
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ProgressBar progressBar = progressBarRef != null
                    ? progressBarRef.get()
                    : null;
            if (progressBar != null) {
                progressBar.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            DataMigrationFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            if (fragment != null) {
                // Reads callback from the retained fragment, which onAttach refreshed after any
                // recreation.
                fragment.callback.onMigrationFinished();
            }
        }
    }
}
