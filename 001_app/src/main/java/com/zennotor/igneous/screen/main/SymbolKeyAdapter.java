/*
 * RecyclerView adapter for a row of keyboard keys. Positions 0 to 2 get image keys from one
 * layout, with 1 and 2 shown as undo and redo icons; every later position gets a text key showing
 * its symbol. A tap on any key dispatches the first character of its symbol string through
 * KeyListenerHolder. A long press on a key whose symbol starts with 'r' or 'u' starts a loop on
 * the shared executor. That loop posts a click to the handler every 100 ms until the finger lifts
 * or the adapter leaves its RecyclerView.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.KeyListenerHolder;

import classmodel.TaskRunner;

public class SymbolKeyAdapter extends RecyclerView.Adapter<SymbolKeyAdapter.SymbolViewHolder> {
    public final ThreadPoolExecutor executor;
    public final Handler handler;
    public String[] symbols;
    public final AtomicBoolean attached;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the adapter must
     * be built on the UI thread for repeated clicks to run there; context is not used.
     */
    public SymbolKeyAdapter(String[] symbols, Context context) {
        this.symbols = symbols;
        executor = TaskRunner.createExecutor();
        handler = new Handler();
        attached = new AtomicBoolean(false);
    }
    @Override
    public void onBindViewHolder(SymbolViewHolder holder, int position) {
        // Image keys keep the look set in onCreateViewHolder, so nothing is bound for them; this
        // relies on getItemViewType giving positions below 3 their own view types.
        if(position < 3) {

        }else {
            TextView textView = (TextView) holder.view;
            textView.setText(symbols[position]);
        }
    }
    @Override
    public SymbolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if(viewType == 0 || viewType == 1 || viewType == 2) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            v = li.inflate(R.layout.toolbar_tab_symbol_key, parent, false);
            if(viewType == 1 || viewType == 2){
                ((ImageView)v).setImageResource(viewType == 1 ? R.drawable.ic_undo_unclicked : R.drawable.ic_redo_unclicked);
            }
        }
        else {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            v = li.inflate(R.layout.toolbar_symbol_key, parent, false);
        }
        // Each holder keeps the array reference passed here, so assigning a new symbols array
        // later does not reach holders that already exist.
        return new SymbolViewHolder(v, symbols, executor, handler, attached);
    }
    @Override
    public int getItemCount() {
        return symbols.length;
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // attached is cleared by onAttachedToRecyclerView and set by onDetachedFromRecyclerView.
        // Repeating continues only while it is false.
        attached.set(false);
    }
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached.set(true);
    }
    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 0;
        }else if(position == 1){
            return 1;
        }else if(position == 2){
            return 2;
        }
        return 3;
    }
    public static class SymbolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public View view;
        public String[] symbols;
        public final ThreadPoolExecutor executor;
        public final Handler handler;
        public final AtomicBoolean attached;
        public boolean repeating;

        private void performClick(View v){
            onClick(v);
        }
        /**
         * Runs on an executor thread. Sleeping there keeps the UI thread free while each click is
         * posted back to the handler, giving about ten clicks a second.
         */
        private void repeatClick(View v){
            while(repeating && !attached.get()){
                handler.post(() -> performClick(v));
                try {Thread.sleep(100);}catch (InterruptedException e){}
            }
        }

        public SymbolViewHolder(View view, String[] symbols, ThreadPoolExecutor executor, Handler handler, AtomicBoolean attached) {
            super(view);
            this.view = view;
            this.view.setOnClickListener(this);
            this.view.setOnLongClickListener(this);
            this.view.setOnTouchListener(this);
            this.symbols = symbols;
            this.handler = handler;
            this.executor = executor;
            this.attached = attached;
        }

        @Override
        public void onClick(View view) {
            int index = getLayoutPosition();
            // Symbol strings must be non-empty, since charAt(0) is read for every position,
            // including the image keys.
            KeyListenerHolder.dispatchKey(symbols[index].charAt(0));
        }

        @Override
        public boolean onLongClick(View view) {
            boolean result = false;
            char type = symbols[getLayoutPosition()].charAt(0);
            if(type == 'r' || type == 'u') {
                repeating = true;
                executor.execute(() -> repeatClick(view));
                result = true;
            }
            return result;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                repeating = false;
            }
            // Returning false leaves the event to the view, so its click and long-click handlers
            // still fire; this listener only watches for the release.
            return false;
        }
    }
}
