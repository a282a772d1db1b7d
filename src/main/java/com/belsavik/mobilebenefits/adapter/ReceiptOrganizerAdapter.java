/*
 * Shows a mixed list of section headers and receipt thumbnails in a RecyclerView. items holds
 * HeaderItem and ReceiptItem objects in display order. getItemViewType tells them apart by class,
 * giving 1 for headers and 0 for receipts, and onCreateViewHolder and onBindViewHolder use the
 * same split to inflate and cast. Each receipt thumbnail is loaded with Glide over HTTPS, using
 * headers built from an access token fetched from IdpRegistry, and a tap runs the item's
 * ReceiptAction.
 */
package com.belsavik.mobilebenefits.adapter;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.GlideHeaders;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.preconditions.Preconditions;
import com.belsavik.mobilebenefits.support.IdpRegistry;

import java.util.ArrayList;

public class ReceiptOrganizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The URI is checked at bind time to be non-null and https; used toggles a marker image, and
     * an empty label hides the label view.
     */
    public static class ReceiptItem {

        private Uri uri;
        private ReceiptAction action;
        private boolean used;
        private String label;

        public ReceiptItem(Uri uri, ReceiptAction action, boolean used, String label) {
            this.uri = uri;
            this.action = action;
            this.used = used;
            this.label = label;
        }
    }

    public static class HeaderItem {

        private String title;

        public HeaderItem(String title) {
            this.title = title;
        }
    }

    /**
     * Callback run when its receipt row is tapped.
     */
    public interface ReceiptAction {
        void perform();
    }

    class ReceiptViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailView;
        private ImageView usedView;
        private TextView labelView;

        ReceiptViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.imageview_receiptorganizer_thumbnail);
            usedView = itemView.findViewById(R.id.imageview_receiptorganizer_usedreceipt);
            labelView = itemView.findViewById(R.id.textview_receiptorganizer_label);
        }

        /**
         * Validation runs before any loading, so a null or non-https URI is stopped by
         * Preconditions before it reaches Glide.
         */
        void bind(ReceiptItem item) {
            Preconditions.checkNotNull(item.uri, "Uri\u00a0must\u00a0not\u00a0be\u00a0null");
            Preconditions.checkArgument("https".equals(item.uri.getScheme()), "only https connections are permitted");
            // The token arrives in a callback: when isDefault is true the thumbnail is cleared,
            // otherwise the URL is requested with the token headers from GlideHeaders.
            IdpRegistry.getInstance().fetchAccessToken(itemView.getContext(), (accessToken, isDefault) ->
            {
                if (isDefault) {
                    Glide.with(itemView.getContext()).clear(thumbnailView);
                } else {
                    LazyHeaders.Builder headers = GlideHeaders.createGlideHeaders(itemView.getContext(), accessToken);
                    RequestBuilder<Drawable> imageRequestBuilder = Glide.with(itemView.getContext()).load(new GlideUrl(item.uri.toString(), headers.build()));
                    // DiskCacheStrategy.NONE keeps the image out of Glide's disk cache; the image
                    // is center-cropped into the thumbnail.
                    imageRequestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(thumbnailView);
                }
            });
            // These view settings run right away, without waiting for the token callback.
            usedView.setVisibility(item.used ? View.VISIBLE : View.GONE);
            labelView.setText(item.label);
            labelView.setVisibility(TextUtils.isEmpty(item.label) ? View.GONE : View.VISIBLE);
            // The listener is replaced on every bind, so a recycled row runs the current item's
            // action.
            itemView.setOnClickListener(view -> item.action.perform());
        }
    }

    /**
     * The inflated header layout is itself the TextView, so bind casts itemView directly.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        void bind(HeaderItem item) {
            ThemeColorizer.tintPrimaryText((TextView)itemView);
            ((TextView)itemView).setText(item.title);
        }
    }

    /**
     * Holds only HeaderItem and ReceiptItem instances; any other type would fail the casts in
     * onBindViewHolder.
     */
    private ArrayList<Object> items;

    public ReceiptOrganizerAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Takes Object so that headers and receipts can be interleaved in the order they are added.
     */
    public void addItem(Object item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 1 : 0;
    }

    /**
     * Classifies by runtime class; getItemViewType and onBindViewHolder both rely on it.
     */
    public boolean isHeader(int position) {
        return items.get(position) instanceof HeaderItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts depend on onCreateViewHolder having built the holder for the same view type.
        if (isHeader(position)) {
            ((HeaderViewHolder)holder).bind((HeaderItem)items.get(position));
        } else {
            ((ReceiptViewHolder)holder).bind((ReceiptItem)items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a receipt row, and any other value is a header.
        if (viewType == 0) {
            return new ReceiptViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_receiptorganizer, parent, false));
        } else {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_receiptorganizerheader, parent, false));
        }
    }
}
