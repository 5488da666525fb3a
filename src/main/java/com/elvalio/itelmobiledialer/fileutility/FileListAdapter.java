/*
 * Supplies the chooser's ListView with File objects and draws each one as a single TextView
 * holding its name and a folder or document icon. The fragment fills it through setFiles after
 * each load and empties it with clear when the loader resets.
 */
package com.elvalio.itelmobiledialer.fileutility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.airtel.airteltalk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * setFiles keeps the caller's list rather than a copy, so clear() empties that same list
     * object.
     */
    private List<File> files = new ArrayList();

    @Override
    public final Object getItem(int position) {
        return this.getFile(position);
    }

    public FileListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public final void clear() {
        this.files.clear();
        this.notifyDataSetChanged();
    }

    public final File getFile(int position) {
        return this.files.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return (long)position;
    }

    @Override
    public final int getCount() {
        return this.files.size();
    }

    public final void setFiles(List<File> files) {
        this.files = files;
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. The root of R.layout.file must be a TextView for
        // the cast below to work.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.file, parent, false);
        }

        TextView textView = (TextView) convertView;
        File file = this.getFile(position);
        int fileIcon = R.drawable.file_doc;
        // Starts with the folder icon and switches to the document icon for anything isDirectory()
        // rejects, including a path that no longer exists.
        int icon = R.drawable.folder_full;
        textView.setText(file.getName());
        boolean isDirectory = file.isDirectory();
        if(!isDirectory) {
            icon = fileIcon;
        }

        textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return convertView;
    }
}
