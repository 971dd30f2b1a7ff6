/*
 * The base of the debug fragments that show one list (stats, renditions, track selections,
 * downloads): a header with the fragment's title and a Reset button, over a RecyclerView of the
 * entries in data. A subclass fills data, tells the adapter what changed and makes the row holder
 * for its entries; Reset calls clearData, which empties the list and which a subclass extends to
 * reset its own counters.
 */
package com.branovex.sdk.debug.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branovex.sdk.debug.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSingleListFragment<T> extends Fragment {
    protected final List<T> data = new ArrayList<>();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected final RecyclerView.Adapter<DataViewHolder<T>> recyclerViewAdapter = new RecyclerView.Adapter<DataViewHolder<T>>() {
        @NonNull
        @Override
        public DataViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder<T> holder, int position) {
            holder.bind(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    };

    abstract String getTitle();

    @NonNull
    abstract DataViewHolder<T> createHolder(ViewGroup viewGroup, int viewType);

    /** Empties the list; subclasses reset their own state as well. */
    protected void clearData() {
        data.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(inflater.getContext());
        TextView title = new TextView(inflater.getContext());
        title.setText(getTitle());
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button reset = new Button(inflater.getContext());
        reset.setText(R.string.cl_debug_reset);
        reset.setOnClickListener(v -> clearData());
        header.addView(reset);
        root.addView(header);
        recyclerView = new RecyclerView(inflater.getContext());
        layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerViewAdapter);
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /** One row of the list, showing one entry. */
    abstract static class DataViewHolder<T> extends RecyclerView.ViewHolder {
        DataViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract void bind(T data);
    }
}
