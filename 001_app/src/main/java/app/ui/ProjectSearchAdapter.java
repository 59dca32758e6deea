/*
 * Lists search results for a DependencySearchView, each a whitespace-separated string holding a
 * name, a detail and a version. Rows are sized from the width of the search view's parent, which
 * is read once after a post. That width, an 8dp right padding and a themed icon go into each new
 * ProjectViewHolder. The holder sets its text widths and forwards clicks, by adapter position, to
 * itemListener.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.io.ToastUtils;
import app.treeview.IconNodeHolder;

import com.zennotor.igneous.CustomRelativeLayout;
import com.zennotor.igneous.DependencySearchView;
import com.zennotor.igneous.R;

import java.util.ArrayList;

public class ProjectSearchAdapter extends RecyclerView.Adapter<ProjectSearchAdapter.ProjectViewHolder> {

    public final ArrayList<String> items = new ArrayList<>();
    public final Drawable icon;
    public final int padding;
    public String[] lastSplitParts;
    public OnItemClickListener itemListener;
    public int width;

    public ProjectSearchAdapter(final DependencySearchView searchView) {
        // Converts 8dp to pixels, rounded to the nearest pixel. Example: density 1.33 gives 10.64
        // + 0.5, truncated to 11.
        padding = (int) ((searchView.getResources().getDisplayMetrics().density * 8.0F) + 0.5F);
        icon = IconNodeHolder.getThemedDrawable(searchView.getContext(), R.attr.jarFileDrawable);
        // Posting defers the width read. A parent not yet laid out reports width 0, and holders
        // created before the runnable runs are given 0.
        searchView.post(() -> updateWidth(searchView));
    }

    private void updateWidth(final DependencySearchView searchView) {
        width = ((View) searchView.getParent()).getWidth();
    }

    @Override
    public void onBindViewHolder(final ProjectViewHolder holder, final int position) {
        // Each item needs at least three whitespace-separated parts: part 0 is the name, part 1
        // the detail and part 2 the version. Fewer parts throw ArrayIndexOutOfBoundsException.
        lastSplitParts = items.get(position).split("\\s");
        holder.nameText.setText(lastSplitParts[0]);
        holder.versionText.setText(lastSplitParts[2]);
        holder.detailText.setText(lastSplitParts[1]);
        // A TextView only runs a marquee while it is selected, so long text can scroll if the
        // layout uses marquee ellipsizing.
        holder.nameText.setSelected(true);
        holder.versionText.setSelected(true);
        holder.detailText.setSelected(true);
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // itemListener and width are copied into the holder here, so they must be set before
        // holders are created. Later changes do not reach existing holders.
        return new ProjectViewHolder((CustomRelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.key_message_project, parent, false), items, itemListener, icon, width, padding);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public OnItemClickListener listener;
        public ImageView typeIcon;
        public TextView nameText;
        public TextView versionText;
        public TextView detailText;

        public ProjectViewHolder(final CustomRelativeLayout itemView, final ArrayList<String> items, final OnItemClickListener itemListener, final Drawable icon, final int width, final int padding) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            typeIcon = itemView.findViewById(R.id.type);
            nameText = itemView.findViewById(R.id.text);
            versionText = itemView.findViewById(R.id.text2);
            detailText = itemView.findViewById(R.id.text1);
            itemView.screenWidth = width;
            // Name and version columns get width / 1.75, so 1080 px gives 617. The detail text
            // gets no right padding and stays on one line.
            itemView.sidebarWidth = (int) (width / 1.75);
            itemView.layoutLocked = true;
            nameText.getLayoutParams().width = itemView.sidebarWidth;
            nameText.setPadding(nameText.getPaddingLeft(), nameText.getPaddingTop(), padding, nameText.getPaddingBottom());
            versionText.getLayoutParams().width = itemView.sidebarWidth;
            versionText.setPadding(versionText.getPaddingLeft(), versionText.getPaddingTop(), padding, versionText.getPaddingBottom());
            detailText.setPadding(detailText.getPaddingLeft(), detailText.getPaddingTop(), 0, detailText.getPaddingBottom());
            detailText.setSingleLine();
            typeIcon.setImageDrawable(icon);
            listener = itemListener;
        }

        @Override
        public void onClick(final View v) {
            final int position = getAdapterPosition();
            // The position is also shown as a short toast before the listener runs.
            ToastUtils.showToast(v.getContext(), Integer.toString(position), Toast.LENGTH_SHORT);
            listener.onItemClick(position);
        }
    }
}
