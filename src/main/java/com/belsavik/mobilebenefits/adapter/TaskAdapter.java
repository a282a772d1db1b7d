/*
 * Displays a growing list of task messages, each with an optional alert line, in a RecyclerView.
 * TaskItem holds the alert, the message and an optional click listener. addItem appends an item
 * and notifies one insertion, and onBindViewHolder passes the item at the bound position to its
 * holder's bind, which styles the message by whether it can be tapped.
 */
package com.belsavik.mobilebenefits.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    static class TaskViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView alertView, messageView;

        private TaskViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            alertView = itemView.findViewById(R.id.textview_task_alert);
            messageView = itemView.findViewById(R.id.textview_task_message);
        }

        /**
         * An empty or null alert hides the alert view, so items built with the one-argument
         * constructor show only their message.
         */
        private void bind(TaskItem item) {
            alertView.setText(item.alert);
            ThemeColorizer.tintErrorText(alertView);
            alertView.setVisibility(TextUtils.isEmpty(item.alert) ? View.GONE : View.VISIBLE);
            messageView.setText(item.message);
            // With no listener the message gets the primary text tint; with a listener it gets the
            // tintTextView style.
            if(item.onClickListener == null) {
                ThemeColorizer.tintPrimaryText(messageView);
            } else {
                ThemeColorizer.tintTextView(messageView);
            }
            // Set even when null, so a recycled row drops the previous item's listener.
            itemView.setOnClickListener(item.onClickListener);
        }
    }

    public static class TaskItem {
        private String alert;
        private String message;
        private View.OnClickListener onClickListener;

        /**
         * Shortcut for a message with no alert and no click action.
         */
        public TaskItem(String message) {
            this(null, message, null);
        }

        public TaskItem(String alert, String message, View.OnClickListener onClickListener) {
            this.alert = alert;
            this.message = message;
            this.onClickListener = onClickListener;
        }
    }

    private List<TaskItem> items;

    public TaskAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends at the end and notifies only the new last index.
     */
    public void addItem(TaskItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
    }
}
