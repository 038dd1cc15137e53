/*
 * Shows the user's favourite stops and lines in a list, rebuilt from the shared
 * MyApplication.AppState.favorites manager each time the screen resumes. A tap on a row reaches
 * onResult through FavoritosAdapter. A stop opens ActivityProxGuagua, and a line opens
 * ActivityProxParadaFinal. A left swipe reaches onItemSwiped through FavoritosSwipeCallback, which
 * toggles the favourite in the manager, drops the row and saves. The activity and the adapter
 * share one ArrayList, so every change to items must be followed by an adapter notification. When
 * the list is empty, the RecyclerView is hidden and the empty layout is shown instead.
 */
package com.taltaro.cityss.actividades.favoritos;

import base.BaseActivity;
import app.location.AlertHelper;
import app.location.ResultCallback;
import model.StopInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;
import com.taltaro.cityss.actividades.proximaguagua.ActivityProxGuagua;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaFinal;
import com.taltaro.cityss.lineasjson.favoritos.LineaFavorita;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;

import java.util.ArrayList;

public class ActivityFavoritos extends BaseActivity implements ResultCallback, FavoritosSwipeCallback.FavoritosSwipeListener
{
    private ResultCallback clickListener;
    private FavoritosAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * Backing list shared by reference with FavoritosAdapter. It holds the FavoritoItem objects
     * produced by FavoritosManager.buildItems.
     */
    private final ArrayList items = new ArrayList();

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position)
    {
        // The item is read before removal, and the same adapter position is used below to remove
        // its row.
        FavoritoItem item = (FavoritoItem) items.get(viewHolder.getAdapterPosition());

        if (item.data instanceof ParadaFavorita)
        {
            final ParadaFavorita parada = (ParadaFavorita) item.data;
            // Stops are toggled in their StopInfo form because toggleStop keys by StopInfo.id.
            // Toggling an entry that is already present removes it.
            StopInfo stop = MyApplication.AppState.favorites.toStopInfo(parada);
            if (stop != null) {
                MyApplication.AppState.favorites.toggleStop(stop);
            }
        }

        if (item.data instanceof LineaFavorita)
        {
            LineaFavorita linea = (LineaFavorita) item.data;
            MyApplication.AppState.favorites.toggleLine(linea);
        }

        // This also removes the entry from items, since the adapter holds the same list, so the
        // size check below sees the new count.
        adapter.removeItem(viewHolder.getAdapterPosition());
        MyApplication.AppState.saveFavorites(true);

        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * result is the adapter's view type: 0 for a stop row, 1 for a line row. The instanceof checks
     * ignore a payload that does not match the code.
     */
    @Override
    public void onResult(Object favorito, int result)
    {
        // Parada Favorita
        if (result == 0)
        {
            if (favorito instanceof ParadaFavorita)
            {
                ParadaFavorita paradaFavorita = (ParadaFavorita) favorito;
                final StopInfo data = MyApplication.AppState.favorites.toStopInfo(paradaFavorita);
                // The chosen stop reaches the next screen through shared app state rather than
                // through intent extras.
                MyApplication.AppState.setRoute(data);
                startActivity(new Intent(this, ActivityProxGuagua.class));
            }
        }

        // Linea Favorita
        if (result == 1)
        {
            if (favorito instanceof LineaFavorita)
            {
                LineaFavorita lineaFavorita = (LineaFavorita) favorito;

                // The line screen receives its data as extras under these four keys, so the
                // receiving activity must read the same names.
                Intent intent = new Intent(this, ActivityProxParadaFinal.class);
                intent.putExtra("ComercialCodigo", lineaFavorita.Comercial_Codigo);
                intent.putExtra("ComercialColor", lineaFavorita.Comercial_Color);
                intent.putExtra("LineaCodigo", lineaFavorita.Linea_Codigo);
                intent.putExtra("LineaDescrp", lineaFavorita.Linea_Descripcion);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);

        //setupBottomNavigation
        BottomNavigationHelper.setupBottomNavigation(this, R.id.bottom_navegation_view);

        // The activity itself receives row taps from the adapter.
        clickListener = this;

        // connect view

        // RecyclerView
        recyclerView = findViewById(R.id.rv_favoritos);
        emptyView = findViewById(R.id.layout_vacio);

        //set layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        //line decoration
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        // set item animation to default
        adapter = new FavoritosAdapter(items, clickListener, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter was given this same items list, so refilling it in onResume only needs
        // notifyDataSetChanged.
        recyclerView.setAdapter(adapter);

        // swipe
        FavoritosSwipeCallback simpleCallback = new FavoritosSwipeCallback(0, ItemTouchHelper.LEFT, this);
        // Configured for left swipes only, with no drag directions. Each completed swipe comes
        // back to onItemSwiped.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy()
    {
        clickListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuAction)
    {
        return AlertHelper.getInstance().onOptionsItemSelected(menuAction, this) || super.onOptionsItemSelected(menuAction);
    }

    /**
     * Rebuilds the whole list on every return to this screen, so favourites changed on other
     * screens appear here. The manager is loaded first if it has not been created yet.
     */
    @Override
    public void onResume()
    {
        // Load favorites if needed
        if (MyApplication.AppState.favorites == null) {
            MyApplication.AppState.loadFavorites(this, true);
        }
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // keeps a reference to this exact object.
        items.clear();
        items.addAll(MyApplication.AppState.favorites.buildItems());
        adapter.notifyDataSetChanged();

        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        super.onResume();
    }
}
