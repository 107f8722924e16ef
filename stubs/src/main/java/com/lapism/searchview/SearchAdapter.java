// Stand-in for the SearchView library: written for this app from its callers, not the library's
// own code. The suggestion list: the items whose text contains the query (all for an empty query),
// each row is layout/searchview_item with the TextView textView_item_text.
package com.lapism.searchview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<SearchItem> items;
    private final List<SearchItem> results = new ArrayList<>();
    private OnItemClickListener listener;

    public SearchAdapter(Context context, List<SearchItem> items) {
        this.context = context;
        this.items = items;
        filter("");
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    void filter(String query) {
        results.clear();
        String q = query.trim().toLowerCase();
        for (SearchItem item : items)
            if (item.getText().toLowerCase().contains(q)) results.add(item);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.searchview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(results.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        final TextView text;

        Holder(final View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.textView_item_text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }
}
