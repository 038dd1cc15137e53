/*
 * Adapts ItemTouchHelper's swipe handling to the favourites list. Each completed swipe is passed
 * to a FavoritosSwipeListener. For stop and line rows, the default selection, clearing and drawing
 * effects are applied to the row's inner container view instead of the whole row. Holders of any
 * other type get no swipe visuals. Drag and swipe directions are fixed at construction and handed
 * to SimpleCallback.
 */
package com.taltaro.cityss.actividades.favoritos;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class FavoritosSwipeCallback extends ItemTouchHelper.SimpleCallback
{
    private final FavoritosSwipeListener listener;

    /**
     * Implemented by the screen that owns the list. It must remove the row itself, because this
     * callback never notifies the adapter.
     */
    public interface FavoritosSwipeListener
    {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    FavoritosSwipeCallback(int dragDirs, int swipeDirs, FavoritosSwipeListener listener)
    {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    /**
     * Accepts every move without changing any data. This only matters if drag directions are
     * enabled.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        return true;
    }

    /**
     * The super call is skipped, so only the container receives the selected effect. A null holder
     * is ignored.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        if (viewHolder != null)
        {
            // Parada
            if (viewHolder instanceof FavoritosAdapter.StopViewHolder)
            {
                final RelativeLayout container = ((FavoritosAdapter.StopViewHolder) viewHolder).container;
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(container);
            }
            // Linea
            if (viewHolder instanceof FavoritosAdapter.LineViewHolder)
            {
                final RelativeLayout container = ((FavoritosAdapter.LineViewHolder) viewHolder).container;
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(container);
            }
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        // The position is read at the moment of the swipe and passed along with the holder.
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    /**
     * Resets the container's translation once the gesture ends. Without this, a recycled row could
     * keep its swipe offset.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Parada
        if (viewHolder instanceof FavoritosAdapter.StopViewHolder)
        {
            final RelativeLayout container = ((FavoritosAdapter.StopViewHolder) viewHolder).container;
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(container);
        }
        // Linea
        if (viewHolder instanceof FavoritosAdapter.LineViewHolder) {
            final RelativeLayout container = ((FavoritosAdapter.LineViewHolder) viewHolder).container;
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(container);
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection)
    {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * Translates the container by dX instead of the whole item view, so the rest of the row stays
     * in place during the swipe.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        // Parada
        if (viewHolder instanceof FavoritosAdapter.StopViewHolder)
        {
            final RelativeLayout container = ((FavoritosAdapter.StopViewHolder) viewHolder).container;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, container, dX, dY, actionState, isCurrentlyActive);
        }
        // Linea
        if (viewHolder instanceof FavoritosAdapter.LineViewHolder)
        {
            final RelativeLayout container = ((FavoritosAdapter.LineViewHolder) viewHolder).container;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, container, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Applies the same container redirection for the draw-over pass.
     */
    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        // Parada
        if (viewHolder instanceof FavoritosAdapter.StopViewHolder)
        {
            final RelativeLayout container = ((FavoritosAdapter.StopViewHolder) viewHolder).container;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, container, dX, dY, actionState, isCurrentlyActive);
        }
        // Linea
        if (viewHolder instanceof FavoritosAdapter.LineViewHolder)
        {
            final RelativeLayout container = ((FavoritosAdapter.LineViewHolder) viewHolder).container;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, container, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
