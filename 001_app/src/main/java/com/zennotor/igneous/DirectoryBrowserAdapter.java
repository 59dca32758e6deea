/*
 * Supplies the rows of a directory list to a RecyclerView, one TextView per string in entries.
 * Each holder keeps a reference to the same entries list and to the listener the adapter held when
 * the holder was created. A tap reports the tapped row's string to that listener's onPathSelected.
 */
package com.zennotor.igneous;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.io.LocalizedStrings;
import app.io.SafeRunner;
import app.io.ToastUtils;

import java.util.ArrayList;

public class DirectoryBrowserAdapter extends RecyclerView.Adapter<DirectoryBrowserAdapter.DirectoryItemHolder>
{
    /**
     * Every clear() is followed by a call to notifyDataSetChanged().
     */
    public final ArrayList<String> entries = new ArrayList<String>()
    {
        @Override
        public void clear()
        {
            super.clear();
            notifyDataSetChanged();
        }
    };
    @Override
    public void onBindViewHolder(@NonNull DirectoryItemHolder holder, int position)
    {
        TextView textView = (TextView) holder.itemView;
        String item = entries.get(position);
        // Items containing LocalizedStrings.backslash show only the part after the last '/', so
        // "a/b/c" displays as "c"; with no '/', lastIndexOf gives -1 and the whole string stays.
        if(item.contains(LocalizedStrings.backslash))
        {
            item = item.substring(item.lastIndexOf('/')+1);
        }
        textView.setText(item);
    }

    public DirectoryNavigator.PathListener listener;
    @NonNull
    @Override
    public DirectoryItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.key_directory_browser,parent,false);
        // The holder takes the adapter's listener at this moment, so listener must be set before
        // rows are created.
        return new DirectoryItemHolder(view, entries, listener);
    }

    @Override
    public int getItemCount()
    {
        return entries.size();
    }

    public DirectoryBrowserAdapter(DirectoryBrowserView view)
    {
    }

    public static class DirectoryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public DirectoryNavigator.PathListener listener;
        public ArrayList<String> items;
        @Override
        public void onClick(View view)
        {
            int pos = getLayoutPosition();
            ToastUtils.showToast(view.getContext(),pos+"",Toast.LENGTH_SHORT);
            // After the toast of the position, selectPathAt receives the layout position captured
            // above, while selectCurrentPath, the second argument, reads getAdapterPosition()
            // instead.
            SafeRunner.run(() -> selectPathAt(pos), this::selectCurrentPath);
        }

        public DirectoryItemHolder(TextView view, ArrayList<String> entries, DirectoryNavigator.PathListener listener)
        {
            super(view);
            view.setOnClickListener(this);
            this.listener = listener;
            items = entries;
        }

        private void selectPathAt(int i)
        {
            listener.onPathSelected(items.get(i));
        }

        private void selectCurrentPath()
        {
            listener.onPathSelected(items.get(getAdapterPosition()));
        }
    }

}
