/*
 * RecyclerView holder base. bindPosition stores the position, then calls onPositionBound so a
 * subclass can update its views for that position.
 */
package com.drasalia.weather.radar.widget.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void bindPosition(int position) {
        this.position = position;
        onPositionBound();
    }

    protected abstract void onPositionBound();
}
