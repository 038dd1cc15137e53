/*
 * RecyclerView adapter that draws an ordered list of Parada stops as a line diagram. Each row
 * shows the stop's name, image, status text and alert icon, with top and bottom connector segments
 * in the line's color. The list object given to the constructor is kept and refilled in place by
 * setParadas, which also stores the connector color, or emptied by clearParadas; both notify the
 * view. A tap reports the tapped Parada and its layout position to the ResultCallback.
 */
package com.taltaro.cityss.actividades.proximaguagua;

import app.location.ResultCallback;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada;

import java.util.ArrayList;

class ParadaAdapter extends RecyclerView.Adapter {


    private final ResultCallback listener;
    private final ArrayList paradas;
    private final Context context;

    ParadaAdapter(Context context, ResultCallback listener, ArrayList paradas) {

        this.context = context;
        this.listener = listener;
        this.paradas = paradas;
    }

    @Override
    public int getItemViewType(int i) {
        // Every position returns the same value, so all rows share one view type and one layout.
        return -1;
    }

    @Override
    public int getItemCount() {
        return this.paradas.size();
    }

    /**
     * Hex color string set by setParadas and parsed on each bind; if it is null or cannot be
     * parsed, lineColor stays 0, which is fully transparent.
     */
    private String color;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pholder, int i) {


        final ParadaViewHolder holder = (ParadaViewHolder) pholder;

        int lineColor = 0;

        if (paradas.get(i) != null) {
            Parada parada = (Parada) paradas.get(i);
            if (parada != null) {

                try {
                    lineColor = Color.parseColor(this.color);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (parada.imagen != null) {
                    holder.imagen.setImageBitmap(parada.imagen);
                } else {
                    // A reused row does not keep the image of the stop it showed before.
                    holder.imagen.setImageDrawable(null);
                }


                // The first row has no top segment and the last has no bottom one. With three
                // stops, row 0 gets only a bottom segment, row 1 gets both and row 2 gets only a
                // top one; a single-stop list gets neither.
                if (i == 0) {

                    holder.lineaTop.setBackgroundColor(Color.TRANSPARENT);

                    if (i != paradas.size() - 1) {
                        holder.lineaBottom.setBackgroundColor(lineColor);
                    } else {
                        holder.lineaBottom.setBackgroundColor(Color.TRANSPARENT);
                    }

                } else if (i != paradas.size() - 1) {

                    holder.lineaTop.setBackgroundColor(lineColor);
                    holder.lineaBottom.setBackgroundColor(lineColor);

                } else {
                    holder.lineaTop.setBackgroundColor(lineColor);
                    holder.lineaBottom.setBackgroundColor(Color.TRANSPARENT);
                }

                holder.nombre.setText(parada.getNombreParada());

                // Update alert icon
                if (parada.getId_estado() != null && (parada.getId_estado() == 0)) {
                    // The alert icon shows only when the status id is exactly 0; null or any other
                    // value hides it.
                    holder.alertIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.alertIcon.setVisibility(View.GONE);
                }


                if (parada.getEstado() != null) {
                    holder.estado.setText(parada.getEstado());
                } else {
                    holder.estado.setText("");
                }
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The position is read at click time, not from the bound index i, because
                    // holders are reused across positions. A row of a list just replaced has none
                    // until the next layout, and the tap does nothing.
                    listener.onResult(paradas.get(holder.getAdapterPosition()), holder.getLayoutPosition());
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {


        return new ParadaViewHolder(
                LayoutInflater.from(this.context).inflate(R.layout.actividad_parada, viewGroup, false)
        );
    }


    /**
     * Copies the entries into the existing list rather than keeping the argument, so the list
     * given to the constructor stays the backing list; a null argument leaves it empty.
     */
    void setParadas(ArrayList paradas, String color) {


        this.color = color;

        if (this.paradas != null)
            this.paradas.clear();

        if (paradas != null && this.paradas != null)
            this.paradas.addAll(paradas);

        notifyDataSetChanged();
    }

    void clearParadas() {
        if (this.paradas != null) {
            this.paradas.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up each row view once per inflated layout, so binding a reused row needs no further
     * findViewById calls.
     */
    static class ParadaViewHolder extends RecyclerView.ViewHolder {

        final TextView nombre;
        final View lineaTop;
        final View lineaBottom;
        final ImageView imagen;
        final TextView estado;

        final ImageView alertIcon;

        ParadaViewHolder(View itemView) {
            super(itemView);
            this.nombre = (TextView) itemView.findViewById(R.id.nombre_parada);
            this.lineaTop = itemView.findViewById(R.id.linea_parada_top);
            this.lineaBottom = itemView.findViewById(R.id.linea_parada_bottom);
            this.imagen = (ImageView) itemView.findViewById(R.id.imagen_parada);
            this.estado = (TextView) itemView.findViewById(R.id.estado_parada);
            this.alertIcon = itemView.findViewById(R.id.alert_icon);
        }
    }
}
