/*
 * Shows each page of an open PdfRenderer as a full-width image in a RecyclerView. The item count
 * is the renderer's page count. onBindViewHolder renders the page at the bound position into a new
 * bitmap, and onViewAttachedToWindow labels each page with its one-based number for accessibility.
 * This adapter opens and closes pages but does not close the renderer itself.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.dbi.R;

public class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PdfPageViewHolder> {

    private final Context context;
    private final PdfRenderer pdfRenderer;

    public PdfPageAdapter(Context context, PdfRenderer pdfRenderer) {
        this.context = context;
        this.pdfRenderer = pdfRenderer;
    }

    class PdfPageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;

        PdfPageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageview_pdf);
        }
    }

    @Override
    public int getItemCount() {
        return pdfRenderer.getPageCount();
    }

    /**
     * The position is read at attach time, so position 0 is announced as page 1.
     */
    @Override
    public void onViewAttachedToWindow(PdfPageViewHolder holder) {
        // set a description on each PDF page
        holder.imageView.setContentDescription(context.getString(R.string.pdf_itemcontentdescription, holder.getAdapterPosition() + 1));
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(PdfPageViewHolder holder, int position) {
        // A PdfRenderer allows only one open page at a time, so this page is closed at the end of
        // the method before another bind opens the next one.
        PdfRenderer.Page page = pdfRenderer.openPage(position);
        // so the aspect ratio of the PDF page is maintained
        int intrinsicWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The height scales with the screen width to keep the page's aspect ratio: a 612x792 page
        // on a 1080-pixel-wide screen gives 1080*792/612 = 1397 pixels after integer division.
        int intrinsicHeight = intrinsicWidth * page.getHeight() / page.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        // The bitmap starts transparent, so it is filled white before rendering to give the page a
        // paper background.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        holder.imageView.setImageBitmap(bitmap);
        page.close();
    }

    @Override
    public PdfPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PdfPageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pdf, parent, false));
    }

}
