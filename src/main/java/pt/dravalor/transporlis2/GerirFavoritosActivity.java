/*
 * Shows one of two saved lists in a RecyclerView, chosen once from the "tipo" extra. With 4 the
 * rows come from SqlData.getPercursos under PercursosAdapter; with any other value they come from
 * getFavoritos under FavoritosAdapter. Each load opens a SqlData, reads, closes it and installs a
 * fresh adapter whose tap listener starts Route1Activity, then toggles the empty-list text.
 * Deleting one row (apagaPer, apagaFav) or all rows (apagaTodos) writes through SqlData and then
 * loads the list again, which is how the screen refreshes.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Manages the saved lists: tipo 4 the recent routes (PERCURSOS), tipo 3 the favourites
 * (FAVORITOS). A tap plans the route like the main screen does; each row can be deleted, or all at
 * once. lat/lon/morada, when given, are the start for favourite places.
 */
public class GerirFavoritosActivity extends AppCompatActivity {

    private final Context myContext = this;
    /**
     * Reassigned by every load and delete; each use opens and closes its own instance, so nothing
     * stays open between calls.
     */
    protected SqlData sql;
    /**
     * Any value other than 4 selects the favourites list, 3 included.
     */
    int tipo = 3;
    /**
     * Optional start point for favourite places; 0 is read as not given.
     */
    double lat = 0, lon = 0;
    String morada = "";

    RecyclerView rvGerir;
    TextView tvVazio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gerir_favoritos);

        // Without extras the defaults stand: the favourites list and no start point.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tipo = extras.getInt("tipo", 3);
            lat = extras.getDouble("lat", 0);
            lon = extras.getDouble("lon", 0);
            morada = extras.getString("morada", "");
        }

        setTitle(tipo == 4 ? R.string.gerir_percursos : R.string.gerir_favoritos);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvVazio = findViewById(R.id.tvVazio);
        rvGerir = findViewById(R.id.rvGerir);
        rvGerir.setLayoutManager(new LinearLayoutManager(this));
        rvGerir.addItemDecoration(new DividerItemDecoration(myContext, DividerItemDecoration.VERTICAL));

        Button btApagarTodos = findViewById(R.id.btApagarTodos);
        btApagarTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks first; only the positive button deletes, and the negative one just closes
                // the dialog.
                new AlertDialog.Builder(myContext, R.style.AlertDialogTheme)
                        .setMessage(getString(R.string.gerir_confirma_apagar))
                        .setPositiveButton(getString(R.string.fav_apagar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                apagaTodos();
                            }
                        })
                        .setNegativeButton(getString(R.string.gerir_cancelar), null)
                        .show();
            }
        });

        carregaLista();
    }

    private void carregaLista() {
        if (tipo == 4)
            getPercursos();
        else
            getFavoritos();
    }

    /**
     * Reloads recent routes; an exception from SqlData or the adapter is only logged, leaving the
     * previous adapter in place.
     */
    private void getPercursos() {
        try {
            sql = new SqlData(myContext);
            final List<Percursos> percList = sql.getPercursos(this, "");
            sql.close();
            rvGerir.setAdapter(new PercursosAdapter(this, percList, new PercursosAdapter.ItemListener() {
                @Override
                public void onItemClick(Percursos item) {
                    // A recent route carries both ends, so it is always sent as tipo 5 with origin
                    // and destination.
                    Intent intent = new Intent().setClass(myContext, Route1Activity.class);
                    intent.putExtra("tipo", 5);
                    intent.putExtra("lat1", item.Lat1);
                    intent.putExtra("lon1", item.Lon1);
                    intent.putExtra("morada1", item.Nome1);
                    intent.putExtra("lat2", item.Lat2);
                    intent.putExtra("lon2", item.Lon2);
                    intent.putExtra("morada2", item.Nome2);
                    startActivity(intent);
                }
            }));
            mostraVazio(percList.size() == 0);
        } catch (Exception ex) {
            Log.d("Error: ", ex.getMessage());
        }
    }

    private void getFavoritos() {
        try {
            sql = new SqlData(myContext);
            final List<Favoritos> favList = sql.getFavoritos(this, 0);
            sql.close();
            rvGerir.setAdapter(new FavoritosAdapter(this, favList, new FavoritosAdapter.ItemListener() {
                @Override
                public void onItemClick(Favoritos item) {
                    // Tipo 5 (a route) carries its own start; places start from lat/lon.
                    Intent intent = new Intent().setClass(myContext, Route1Activity.class);
                    if (item.Tipo == 5) {
                        intent.putExtra("tipo", 5);
                        intent.putExtra("lat1", item.Lat1);
                        intent.putExtra("lon1", item.Lon1);
                        intent.putExtra("morada1", item.getNome1());
                    } else {
                        intent.putExtra("tipo", 6);
                        // Both must be non-zero: with lat 0 or lon 0, Route1Activity gets no lat1,
                        // lon1 or morada1 extras.
                        if (lat != 0 && lon != 0) {
                            intent.putExtra("lat1", lat);
                            intent.putExtra("lon1", lon);
                            intent.putExtra("morada1", morada);
                        }
                    }
                    // The destination of every favourite is its second point, named by getNome,
                    // which returns Nome2.
                    intent.putExtra("lat2", item.Lat2);
                    intent.putExtra("lon2", item.Lon2);
                    intent.putExtra("morada2", item.getNome());
                    startActivity(intent);
                }
            }));
            mostraVazio(favList.size() == 0);
        } catch (Exception ex) {
            Log.d("Error: ", ex.getMessage());
        }
    }

    /**
     * Only the empty-list text changes; the RecyclerView stays visible either way.
     */
    private void mostraVazio(boolean vazio) {
        tvVazio.setVisibility(vazio ? View.VISIBLE : View.GONE);
    }

    /**
     * Public; reloads only when delPercursos reports success, so a failed delete leaves the rows
     * as they were.
     */
    public void apagaPer(Percursos item) {
        sql = new SqlData(myContext);
        boolean delPer = sql.delPercursos(item.Id);
        sql.close();
        if (delPer)
            getPercursos();
    }

    /**
     * Called from FavoritosAdapter's delete menu when this activity hosts the list; reloads only
     * if delFavorito returns true.
     */
    public void apagaFav(Favoritos item) {
        sql = new SqlData(myContext);
        boolean delFav = sql.delFavorito(item.Id);
        sql.close();
        if (delFav)
            getFavoritos();
    }

    /**
     * Deletes the whole table that tipo selects, then reloads unconditionally, so the empty text
     * appears after a full delete.
     */
    private void apagaTodos() {
        sql = new SqlData(myContext);
        if (tipo == 4)
            sql.delPercursosAll();
        else
            sql.delFavoritoAll();
        sql.close();
        carregaLista();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
