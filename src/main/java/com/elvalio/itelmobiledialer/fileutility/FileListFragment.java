/*
 * Lists one directory. It reads the path from its arguments, starts a FileListLoader through the
 * LoaderManager and puts the loaded files into a FileListAdapter. The host activity must implement
 * Callbacks, which receives each clicked file; the fragment itself never navigates. The list stays
 * hidden until the first result arrives, and it shows the empty-directory text when that result is
 * empty.
 */
package com.elvalio.itelmobiledialer.fileutility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.airtel.airteltalk.R;

import java.io.File;
import java.util.List;

public class FileListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<File>> {
    private Callbacks callbacks;
    private FileListAdapter adapter;
    private String currentPath;

    @Override
    public final void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        this.onFilesLoaded(data);
    }

    public static FileListFragment newInstance(String path) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A failed cast is rethrown with a message naming the activity, so a wrong host fails at
     * attach time instead of on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.callbacks = (FileListFragment.Callbacks) activity;
        } catch (ClassCastException e) {
            throw (new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new FileListAdapter(this.getActivity());
        String path;
        // Without arguments, the fragment falls back to the external storage root.
        if (this.getArguments() != null) {
            path = this.getArguments().getString("path");
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        this.currentPath = path;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.setEmptyText(this.getString(R.string.empty_directory));
        this.setListAdapter(this.adapter);
        // The list stays hidden until onFilesLoaded reveals it. initLoader with id 0 either calls
        // onCreateLoader, which builds the loader from currentPath, or reconnects to a loader that
        // already exists.
        this.setListShown(false);
        this.getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        // A null adapter ignores the click, so the callback is not called.
        FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
        if (adapter != null) {
            File file = adapter.getFile(position);
            String path = file.getAbsolutePath();
            this.currentPath = path;
            this.callbacks.onFileSelected(file);
        }
    }

    @Override
    public final Loader<List<File>> onCreateLoader(int id, Bundle args) {
        FileListLoader loader = new FileListLoader(this.getActivity(), this.currentPath);
        return loader;
    }

    private void onFilesLoaded(List<File> files) {
        this.adapter.setFiles(files);
        // The list appears with animation only when the fragment is resumed, and without animation
        // otherwise.
        if (this.isResumed()) {
            this.setListShown(true);
        } else {
            this.setListShownNoAnimation(true);
        }

    }

    @Override
    public final void onLoaderReset(Loader<List<File>> loader) {
        // Called when the loader's data is about to become invalid, so the adapter drops it right
        // away.
        this.adapter.clear();
    }

    public interface Callbacks {
        void onFileSelected(File file);
    }
}
