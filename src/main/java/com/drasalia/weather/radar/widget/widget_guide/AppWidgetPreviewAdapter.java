/*
 * Shows a grid of widget preview cards, one for each GuideStepData in a list owned by the caller.
 * RecyclerView's untyped callbacks reach createHolder, which inflates item_app_widgets and binds
 * its views with ButterKnife. They also reach ViewHolder.bindPosition, which reads the item, sets
 * its label, loads its two images through Glide and wires a card tap to the PreviewClickListener.
 * The list is kept by reference, not copied, so the owner should fill it before the adapter first
 * counts items.
 */
package com.drasalia.weather.radar.widget.widget_guide;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.base.BaseViewHolder;
import com.utility.DebugLog;

import java.util.List;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * May be null; onCardClicked checks it before use.
     */
    private PreviewClickListener clickListener;
    private List<GuideStepData> items;

    /**
     * The callback carries no position, so the host knows only that some card was tapped.
     */
    public interface PreviewClickListener {
        void onPreviewClicked();
    }

    public AppWidgetPreviewAdapter(Context context, List<GuideStepData> items, PreviewClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    // Untyped adapter callbacks delegate to the typed versions below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns ViewHolder, a BaseViewHolder
        // subclass.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent supplies layout params while RecyclerView attaches
        // the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_widgets, parent, false);
        return new ViewHolder(view);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bindPosition(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner class rather than a static one, so it can read the adapter's items, context and
     * clickListener directly.
     */
    public class ViewHolder extends BaseViewHolder {
        @BindView(R.id.card_view)
        CardView cardView;
        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the four @BindView fields; bindPosition relies on them being non-null.
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void onPositionBound() {
        }

        @Override
        public void bindPosition(int position) {
            super.bindPosition(position);
            // items.get throws for a position outside the list, so getItemCount() must match
            // the list at bind time.
            GuideStepData item = items.get(position);
            tvWidgetName.setText(item.label);

            loadPreviewImage(context, item.widgetPreviewResId, ivWidgetPreview);
            loadPreviewImage(context, item.backgroundPreviewResId, ivBackgroundPreview);

            // A new listener is set on each bind, but it captures no position, so a recycled card
            // still only reports a tap.
            cardView.setOnClickListener(view -> {
                onCardClicked(view);
            });

        }

        private void onCardClicked(View view) {
            if (clickListener != null) {
                clickListener.onPreviewClicked();
            }
        }
    }

    /**
     * Glide loads the drawable by resource id; the same id serves as the placeholder, so the
     * picture shows at once. centerInside scales it to fit without cropping, and IMMEDIATE puts it
     * ahead of other requests. Any exception thrown while building the request is logged, and the
     * view keeps its old content instead of crashing the bind.
     */
    public void loadPreviewImage(Context context, int resId, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(Integer.valueOf(resId))
                    .apply(new com.bumptech.glide.request.RequestOptions().centerInside()
                            .placeholder(resId)
                            .priority(Priority.IMMEDIATE))
                    .into(imageView);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
