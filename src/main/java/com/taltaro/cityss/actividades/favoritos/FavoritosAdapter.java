/*
 * Binds FavoritoItem entries to two row layouts, one for favourite stops and one for favourite
 * lines. Taps are reported to a ResultCallback along with the item's data and the row's view type.
 * View type 0 means a stop and 1 a line, and these numbers double as the result code that the
 * activity's onResult checks. The items list is the one owned by the activity, so removeItem
 * changes that list as well. Route items get view type -1, which falls back to a stop layout that
 * is left unbound and has no click handler.
 */
package com.taltaro.cityss.actividades.favoritos;

import app.location.ColorUtils;
import app.location.ResultCallback;
import app.map.PointRepository;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.favoritos.LineaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;

import java.util.ArrayList;

class FavoritosAdapter extends RecyclerView.Adapter
{

    private final Context context;
    private final ArrayList items;
    private final ResultCallback listener;

    FavoritosAdapter(ArrayList items, ResultCallback listener, Context context)
    {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Ids equal positions, so an item's id changes whenever a row above it is removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Maps the item's category to a view type: Linea gives 1, Parada gives 0, and any other
        // category, such as Ruta, gives -1.
        switch (((FavoritoItem) items.get(position)).type)
        {
            case Linea:
                return 1;
            case Parada:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Starts as null so that unmatched types can be caught by the fallback below.
        RecyclerView.ViewHolder holder = null;

        switch (viewType)
        {
            // Linea
            case 1:
                holder = new LineViewHolder(LayoutInflater.from(context).inflate(R.layout.row_favoritos_linea, parent, false));
                break;

            // Parada
            case 0:
                holder = new StopViewHolder(LayoutInflater.from(context).inflate(R.layout.row_favoritos_parada, parent, false));
                break;
        }

        // Default
        if (holder == null) holder = new StopViewHolder(LayoutInflater.from(context).inflate(R.layout.row_favoritos_parada, parent, false));
        // Because of the fallback, a stop layout is returned for unknown types such as -1, and the
        // method never returns null.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Switching on the holder's own type, rather than the item's, keeps each cast matched to
        // the layout that was actually inflated.
        switch (holder.getItemViewType())
        {
            // Parada
            case 0:
                StopViewHolder stopView = (StopViewHolder) holder;
                // The payload type is checked before casting. A payload of another type leaves the
                // row's views as they were.
                if (((FavoritoItem) items.get(position)).data instanceof ParadaFavorita)
                {
                    ParadaFavorita paradaFavorita = (ParadaFavorita) ((FavoritoItem) items.get(position)).data;
                    stopView.nameText.setText(paradaFavorita.getNombreParada());
                    // The stop icon is chosen by PointRepository from the stop code.
                    PointRepository.setIcon(stopView.logoImage, paradaFavorita.getCodigoParada(), context);
                }
                //listener
                stopView.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is looked up through the holder when clicked rather than
                        // captured at bind time, because rows shift after a swipe removes an item
                        // above them. A row being removed has no position and does nothing.
                        if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) listener.onResult(((FavoritoItem) items.get(holder.getAdapterPosition())).data, holder.getItemViewType());
                     }
                });
                break;
            // Linea
            case 1:
                LineViewHolder lineView = (LineViewHolder) holder;
                if (((FavoritoItem) items.get(position)).data instanceof LineaFavorita)
                {
                    LineaFavorita lineaFavorita = (LineaFavorita) ((FavoritoItem) items.get(position)).data;
                    lineView.descriptionText.setText(lineaFavorita.Linea_Descripcion);
                    lineView.codeText.setText(lineaFavorita.Comercial_Codigo);
                    // Comercial_Color is stored without a leading '#', so for example "FF0000"
                    // becomes "#FF0000" before parsing. The bar and the stripe both get the same
                    // colour.
                    lineView.colorBar.setBackgroundColor(ColorUtils.parseColor("#" + lineaFavorita.Comercial_Color));
                    lineView.colorStripe.setBackgroundColor(ColorUtils.parseColor("#" + lineaFavorita.Comercial_Color));
                }
                //listener
                lineView.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Same lookup as the stop row, but the holder type passed is 1, so the
                        // activity treats the data as a line.
                        if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) listener.onResult(((FavoritoItem) items.get(holder.getAdapterPosition())).data, holder.getItemViewType());
                    }
                });
                break;

        }
    }

    /**
     * Removes the entry from the shared list and animates only that row. The position must be a
     * current adapter position, or the list throws.
     */
    void removeItem(int position)
    {
        items.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Holds a stop row's views. container is the part that FavoritosSwipeCallback moves during a
     * swipe.
     */
    static class StopViewHolder extends RecyclerView.ViewHolder
    {
        final RelativeLayout container;
        final TextView nameText;
        final ImageView logoImage;

        StopViewHolder(View v)
        {
            super(v);

            nameText = v.findViewById(R.id.favoritos_parada_txt);
            logoImage = v.findViewById(R.id.favoritos_parada_img);
            container = v.findViewById(R.id.goriano_favoritos_corazon_index);
        }
    }

    /**
     * Holds a line row's views. colorBar and colorStripe both show the line colour, and container
     * is the part that moves when swiped.
     */
    static class LineViewHolder extends RecyclerView.ViewHolder
    {
        final RelativeLayout container;
        final TextView descriptionText;
        final TextView codeText;
        final RelativeLayout colorBar;
        final RelativeLayout colorStripe;

        LineViewHolder(View v)
        {
            super(v);

            descriptionText = v.findViewById(R.id.favoritos_linea_txt);
            codeText = v.findViewById(R.id.favoritos_linea_cod_txt);
            colorStripe = v.findViewById(R.id.favoritos_linea_color);
            container = v.findViewById(R.id.goriano_favoritos_corazon_index);
            colorBar = v.findViewById(R.id.row_linea_color_bar);
        }
    }

}
