/*
 * Robolectric tests for the main screen. The jobs tests drive the main flows: following the
 * position, long-press destinations, favourites and recent routes, sign-in and sign-out, drawer
 * and tab entries, and map tools. The rules tests cover location off, a denied permission,
 * cancelled dialogs, place results, alert counts and lifecycle changes. A shadow Geocoder turns
 * any point into "Rua lat lon" and "Lisboa", so each expected address follows from its
 * coordinates. Tests share the application, an SqlData handle on its database and a server started
 * before each test. tearDown signs out, closes the database and clears the signin.* properties.
 */
package pt.dravalor.transporlis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.LocalSignInActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RuaGeocoder.class)
public class MainActivityTest {
    /**
     * MORADA is the geocoder's two lines for LAT and LON, joined by a space, which is the address
     * form the screen passes on.
     */
    static final double LAT = 38.7139, LON = -9.1394;
    static final String MORADA = "Rua 38.7139 -9.1394 Lisboa";

    /** The device's geocoder: the lines "Rua LAT LON" and "Lisboa" for any point. */
    @Implements(Geocoder.class)
    public static class RuaGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.ROOT);
            // Locale.ROOT keeps "." as the decimal mark. %.4f pads values, so 38.6916, -9.216
            // becomes "Rua 38.6916 -9.2160".
            a.setAddressLine(0, String.format(Locale.ROOT, "Rua %.4f %.4f", lat, lon));
            a.setAddressLine(1, "Lisboa");
            return Collections.singletonList(a);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the application context, so tests can seed favourites and routes that the screen
     * reads and then check what it saved. tearDown closes it.
     */
    private final SqlData db = new SqlData(app);

    @Before
    public void setUp() throws Exception {
        // Also returns the server's base URL, which setNewUser uses.
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AuthUI.getInstance().signOut(app);
        db.close();
        // Clears the sign-in properties that m10 sets, so they do not carry into later tests.
        for (String k : new String[]{"name", "email", "uid", "photo"}) System.clearProperty("signin." + k);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() throws Exception {
        // The launcher intent starts the screen as a normal launch. The wait condition never
        // holds, so main-looper work keeps running for the whole 300 ms allowance.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        AppTestSupport.idleMainUntil(() -> false, 300);
        return a;
    }

    private void fix(double lat, double lon, long t) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(t);
        // Converts t from milliseconds to nanoseconds, so a fix at t + 6000 is 6,000,000,000 ns
        // newer than one at t.
        l.setElapsedRealtimeNanos(t * 1_000_000L);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Launched with location permission at (LAT, LON); the fix and its address have arrived. */
    private MainActivity launchHere() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The first fix exists before the screen starts. The second, six seconds newer, is
        // delivered while the screen is running, and addresses() then resolves its address.
        long t = System.currentTimeMillis();
        fix(LAT, LON, t);
        MainActivity a = launch();
        fix(LAT, LON, t + 6000);
        addresses();
        return a;
    }

    /** Runs the address look-ups the screen started, as the system runs an IntentService. */
    private void addresses() throws Exception {
        Intent s;
        // Drains every started service. Only address look-ups are run, synchronously through
        // handleIntent, and any other service is discarded. The idle below then delivers their
        // results.
        while ((s = shadowOf(app).getNextStartedService()) != null)
            if (s.getComponent().getClassName().equals(FetchAddressIntentService.class.getName()))
                Robolectric.buildIntentService(FetchAddressIntentService.class, s).create().handleIntent();
        idle();
    }

    private static GoogleMap map(MainActivity a) {
        // The one-slot array lets the callback store the map. If the callback has not run after
        // idle, null is returned.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        idle();
        return m[0];
    }

    /** The next screen started by a: its class and the given extras (key, value, ...). */
    static Intent opened(Activity a, Class<?> c, Object... extras) {
        // Each call consumes the next started intent, so repeated calls check launches in order.
        // If nothing was started, i is null and the next line throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        for (int k = 0; k < extras.length; k += 2)
            assertEquals((String) extras[k], extras[k + 1], i.getExtras().get((String) extras[k]));
        return i;
    }

    private static void tapSearch(MainActivity a) {
        // The search field is driven by a touch-up event at (0, 0) rather than a click.
        a.findViewById(R.id.etParaOndeQuerIr).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static View row(Activity a, int list, int pos) {
        idle();
        RecyclerView rv = a.findViewById(list);
        // The list must be measured and laid out (1000 wide, at most 4000 tall) before the layout
        // manager creates row views. Without this, findViewByPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, rv.getMeasuredHeight());
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_ObjNome)).getText().toString();
    }

    static int count(Activity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    /** Opens a row's three-dot menu and picks the item. */
    static void rowMenu(Activity a, View row, int item) {
        row.findViewById(R.id.iv_3dots).performClick();
        idle();
        // The popup menu opens as its own window, so the most recently added window view is
        // searched for its list.
        List<View> w = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ListView lv = find(w.get(w.size() - 1));
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == item) lv.performItemClick(null, i, 0);
        idle();
    }

    private static ListView find(View v) {
        // Depth-first search that returns the first ListView found, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static void assertAt(double lat, double lon, LatLng p) {
        // Compared as text, so both coordinates must match exactly.
        assertEquals(lat + "," + lon, p.latitude + "," + p.longitude);
    }

    private static Menu drawer(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The server's record of a user, with the items uploaded. */
    private static String setNewUser(String uid) {
        // Any failure returns "", so a polling caller keeps waiting instead of throwing.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.startServer() + "SetNewUser?uid=" + uid).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    private static Intent place(int tipo, int id, String nome, String nomeFav) {
        // Builds a place-search result at a fixed point and address with an empty morada0. The
        // type, id and both names vary per test.
        return new Intent().putExtra("lat1", 38.71).putExtra("lon1", -9.137).putExtra("morada1", "Rua Augusta 1")
                .putExtra("morada0", "").putExtra("id", id).putExtra("tipo", tipo).putExtra("nome", nome).putExtra("nomeFav", nomeFav);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void m1FollowsMyPositionAsOriginWithItsAddress() throws Exception {
        // The camera follows the fix, and the favourites entry passes on both the position and its
        // geocoded address.
        MainActivity a = launchHere();
        assertAt(LAT, LON, map(a).getCameraPosition().target);
        drawer(a).performIdentifierAction(R.id.nav_favoritos, 0);
        opened(a, GerirFavoritosActivity.class, "lat", LAT, "lon", LON, "morada", MORADA);
    }

    @Test
    public void m2LongPressPicksTheDestinationAndOpensThePlanner() throws Exception {
        MainActivity a = launchHere();
        // A long press followed by the positive button makes the pressed point the destination,
        // with the current position as origin.
        a.onMapLongClick(new LatLng(38.6916, -9.216));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        opened(a, Route1Activity.class, "lat1", LAT, "lon1", LON, "lat2", 38.6916, "lon2", -9.216, "morada1", MORADA);
        // Runs the look-up for the pressed point; the search still gets MORADA as its origin
        // address.
        addresses();
        tapSearch(a);
        opened(a, PesquisasActivity.class, "morada1", MORADA);
        // With a destination already set, the negative button makes this point the origin and
        // opens the planner straight away, keeping the earlier destination and its address.
        a.onMapLongClick(new LatLng(38.75, -9.12));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        opened(a, Route1Activity.class, "lat1", 38.75, "lat2", 38.6916, "morada2", "Rua 38.6916 -9.2160 Lisboa");
    }

    @Test
    public void m3TappingWhereToOpensThePlaceSearch() throws Exception {
        MainActivity a = launchHere();
        tapSearch(a);
        opened(a, PesquisasActivity.class, "tipo", 6, "lat", LAT, "lon", LON, "morada1", MORADA);
    }

    @Test
    public void m4FavouritesListHomeWorkPlacesAndRoutesAndPlanFromHere() throws Exception {
        db.newFavorito(3, "Praça D. Pedro IV", "Rossio", 0.0, 0.0, 38.714, -9.139);
        db.newFavorito(5, "Cais do Sodré", "Belém", 38.706, -9.144, 38.697, -9.206);
        MainActivity a = launchHere();
        // Two fixed rows (Casa and Trabalho) come before the two seeded favourites, giving 4.
        assertEquals(4, count(a, R.id.lvLocPercFav));
        assertEquals("Casa", name(row(a, R.id.lvLocPercFav, 0)));
        assertEquals("Trabalho", name(row(a, R.id.lvLocPercFav, 1)));
        row(a, R.id.lvLocPercFav, 2).performClick();
        // The type-3 place was seeded with origin 0,0, so it is planned from the current position
        // with tipo 6.
        opened(a, Route1Activity.class, "tipo", 6, "lat1", LAT, "morada1", MORADA, "lat2", 38.714, "morada2", "Rossio");
        row(a, R.id.lvLocPercFav, 3).performClick();
        // A type-5 saved route keeps its own origin and destination.
        opened(a, Route1Activity.class, "tipo", 5, "lat1", 38.706, "morada1", "Cais do Sodré", "lat2", 38.697, "morada2", "Belém");
    }

    @Test
    public void m5HomeIsSetFromThePlaceSearchAndUploadedWhenSignedIn() throws Exception {
        FirebaseAuth.getInstance().signInLocalAccount("Ana", "ana@local.example", "m5-uid");
        MainActivity a = launchHere();
        // Rows are clicked only after the signed-in user has a token.
        AppTestSupport.idleMainUntil(() -> db.isUserLogged().Token != null, 5000);
        row(a, R.id.lvLocPercFav, 0).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PesquisasActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(1, r.intent.getIntExtra("tipo", 0));
        assertEquals(LAT, r.intent.getDoubleExtra("lat", 0), 0);

        // The result names the place "Casa da Ana", which must be stored as type 1 with that name
        // in Nome2 and the address in Nome1.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, place(1, 0, "Rua Augusta", "Casa da Ana"));
        Favoritos casa = db.getFavoritos(null, 1).get(0);
        assertEquals("Casa da Ana|Rua Augusta 1|38.71", casa.Nome2 + "|" + casa.Nome1 + "|" + casa.Lat2);
        View casaRow = row(a, R.id.lvLocPercFav, 0);
        assertEquals("Casa da Ana", name(casaRow));
        assertEquals("Rua Augusta 1", ((TextView) casaRow.findViewById(R.id.tvDefinir)).getText().toString());
        // Polls the server until the user's record holds the new home, then checks it once more.
        AppTestSupport.idleMainUntil(() -> setNewUser("m5-uid").contains("\"Nome2\":\"Casa da Ana\""), 5000);
        assertTrue(setNewUser("m5-uid").contains("\"Nome2\":\"Casa da Ana\""));
    }

    @Test
    public void m6DeletingAFavouriteRemovesItsRow() throws Exception {
        db.newFavorito(3, "Praça D. Pedro IV", "Rossio", 0.0, 0.0, 38.714, -9.139);
        MainActivity a = launch();
        // Two fixed rows plus one seeded favourite gives 3.
        assertEquals(3, count(a, R.id.lvLocPercFav));
        rowMenu(a, row(a, R.id.lvLocPercFav, 2), R.id.apagar);
        assertEquals(2, count(a, R.id.lvLocPercFav));
        assertEquals(0, db.getFavoritos(null, 3).size());
    }

    @Test
    public void m7RecentRoutesPlanAgainAndDeleteOne() throws Exception {
        db.newPercurso("Rossio", "Belém", 38.714, -9.139, 38.697, -9.206, "1111", 1, "", true);
        db.newPercurso("Oriente", "Cais do Sodré", 38.768, -9.099, 38.706, -9.144, "1111", 1, "", true);
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardView2).getVisibility());
        // The route inserted last is listed first.
        assertEquals("Oriente - Cais do Sodré", name(row(a, R.id.lvLocPercRec, 0)));
        row(a, R.id.lvLocPercRec, 1).performClick();
        // A recent route is planned again with its own ends and tipo 5.
        opened(a, Route1Activity.class, "tipo", 5, "lat1", 38.714, "morada1", "Rossio", "lon2", -9.206, "morada2", "Belém");
        rowMenu(a, row(a, R.id.lvLocPercRec, 0), R.id.apagar);
        assertEquals(1, count(a, R.id.lvLocPercRec));
        rowMenu(a, row(a, R.id.lvLocPercRec, 0), R.id.apagar);
        // Deleting the last route hides the whole card.
        assertEquals(View.GONE, a.findViewById(R.id.cardView2).getVisibility());
        assertEquals(0, db.getPercursos(null, "").size());
    }

    @Test
    public void m8AlertsNewsAndEventsFromTheServerShowTheirDrawerEntries() throws Exception {
        MainActivity a = launchHere();
        Menu menu = drawer(a);
        // The events entry appears only after the server's reply, so the test waits for it before
        // checking the others.
        AppTestSupport.idleMainUntil(() -> menu.findItem(R.id.nav_eventos).isVisible(), 10_000);
        assertTrue(menu.findItem(R.id.nav_alertas).isVisible());
        assertTrue(menu.findItem(R.id.nav_news).isVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ibAlertas).getVisibility());
        a.findViewById(R.id.ibAlertas).performClick();
        // tipoId is passed as the string "3", not as a number.
        opened(a, AlertsActivity.class, "tipoId", "3", "lat", LAT, "morada", MORADA);
    }

    @Test
    public void m9DrawerEntriesOpenTheirScreens() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Registers a mail app so the mailto intent has an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        MainActivity a = launchHere();
        Menu m = drawer(a);
        AppTestSupport.idleMainUntil(() -> m.findItem(R.id.nav_eventos).isVisible(), 10_000);
        // Each row gives a drawer id, the screen it must open and its key/value extras. About
        // carries none, so its copied range is empty.
        Object[][] casos = {{R.id.nav_perc_recentes, GerirFavoritosActivity.class, "tipo", 4},
                {R.id.nav_favoritos, GerirFavoritosActivity.class, "tipo", 3}, {R.id.nav_eventos, AlertsActivity.class, "tipoId", "3"},
                {R.id.nav_alertas, AlertsActivity.class, "tipoId", "1"}, {R.id.nav_news, AlertsActivity.class, "tipoId", "2"},
                {R.id.nav_about, AboutActivity.class}};
        for (Object[] c : casos) {
            m.performIdentifierAction((Integer) c[0], 0);
            opened(a, (Class<?>) c[1], java.util.Arrays.copyOfRange(c, 2, c.length));
        }
        m.performIdentifierAction(R.id.nav_feedback, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("contacto@transit-portal.example", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        m.performIdentifierAction(R.id.nav_terms, 0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().startsWith("https://"));
    }

    @Test
    public void m10SignInStoresTheUserGetsATokenAndFillsTheHeader() throws Exception {
        System.setProperty("signin.name", "Ana Lisboa");
        System.setProperty("signin.email", "ana@lisboa.example");
        System.setProperty("signin.uid", "m10-uid");
        // The photo URI points at a bundled drawable, so the header can load a real bitmap for it.
        System.setProperty("signin.photo", "android.resource://" + app.getPackageName() + "/" + R.drawable.chegada);
        MainActivity a = launch();
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        ImageView foto = header.findViewById(R.id.ivNavUserFoto);
        header.findViewById(R.id.tvNavHeader).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The sign-in screen is created from the requested intent, and its result code and intent
        // are fed back as if it had finished.
        Activity signIn = Robolectric.buildActivity(LocalSignInActivity.class, r.intent).create().get();
        shadowOf(a).receiveResult(r.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        // Waits for both the token and a loaded photo. A photo created from R.drawable.user is
        // still the placeholder, so it does not count.
        AppTestSupport.idleMainUntil(() -> db.isUserLogged().Token != null && foto.getDrawable() instanceof BitmapDrawable
                && shadowOf(foto.getDrawable()).getCreatedFromResId() != R.drawable.user, 10_000);
        assertEquals("m10-uid", db.isUserLogged().Uid);
        assertEquals("Ana Lisboa", db.getUserNameByEmail("ana@lisboa.example"));
        assertEquals("Ana Lisboa", ((TextView) header.findViewById(R.id.tvNavHeader)).getText().toString());
        assertTrue(foto.getDrawable() instanceof BitmapDrawable && shadowOf(foto.getDrawable()).getCreatedFromResId() != R.drawable.user);
        assertTrue(drawer(a).findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void m11SignOutResetsTheHeader() throws Exception {
        // Signed in before launch, so the header starts with the user's name.
        FirebaseAuth.getInstance().signInLocalAccount("Rui", "rui@local.example", "m11-uid");
        MainActivity a = launch();
        TextView cab = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvNavHeader);
        assertEquals("Rui", cab.getText().toString());
        drawer(a).performIdentifierAction(R.id.nav_logout, 0);
        idle();
        // After logout the header shows the sign-in prompt, the logout entry is hidden and no user
        // is current.
        assertEquals("Registar / Entrar", cab.getText().toString());
        assertFalse(drawer(a).findItem(R.id.nav_logout).isVisible());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void m12HelpTipsTurnOnShowOnceForTheEventsButtonAndTurnOff() throws Exception {
        MainActivity a = launch();
        ((Switch) drawer(a).findItem(R.id.nav_ajuda).getActionView()).setChecked(true);
        assertTrue(db.getPreference("showHelp"));
        assertTrue(drawer(a).findItem(R.id.nav_ajuda).isChecked());
        MainActivity b = launch();
        View eventos = b.findViewById(R.id.ibAlertas);
        // A second launch shows the events button once alerts arrive, and its tip is then recorded
        // as seen.
        AppTestSupport.idleMainUntil(() -> eventos.getVisibility() == View.VISIBLE, 10_000);
        assertTrue(db.HelpVisto(eventos, "Main"));
        ((Switch) drawer(b).findItem(R.id.nav_ajuda).getActionView()).setChecked(false);
        assertFalse(db.getPreference("showHelp"));
        // Turning help off also resets the seen record.
        assertFalse(db.HelpVisto(eventos, "Main"));
    }

    @Test
    public void m13ModeButtonsOpenTheTimetables() throws Exception {
        MainActivity a = launchHere();
        // Each row gives a button, the expected codOp and the expected tipo. For example, buses
        // give codOp -1 and tipo 1, and airports give codOp 99 and tipo 0.
        int[][] casos = {{R.id.bt_Autocarros, -1, 1}, {R.id.bt_Electricos, 1, 2}, {R.id.bt_Comboios, -3, 0},
                {R.id.bt_Metro, -2, 0}, {R.id.bt_Barcos, -4, 0}, {R.id.bt_Aeroportos, 99, 0}};
        for (int[] c : casos) {
            a.findViewById(c[0]).performClick();
            opened(a, HorariosActivity.class, "codOp", c[1], "tipo", c[2], "lat", LAT, "morada", MORADA);
        }
    }

    @Test
    public void m14BottomNavigationOpensTheOtherTabs() throws Exception {
        MainActivity a = launchHere();
        a.findViewById(R.id.btNavPercursos).performClick();
        // The routes tab is the current screen, so it starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btNavHorarios).performClick();
        opened(a, HorariosActivity.class, "lat", LAT, "morada", MORADA);
        a.findViewById(R.id.btNavParagens).performClick();
        opened(a, StopsActivity.class, "lat1", LAT, "morada1", MORADA);
        a.findViewById(R.id.btNavInfo).performClick();
        opened(a, TarifariosActivity.class, "lat1", LAT);
    }

    @Test
    public void m15MapToolsStreetViewMyPositionAndMapType() throws Exception {
        MainActivity a = launchHere();
        GoogleMap g = map(a);
        // Tapping a marker reveals the Street View button for that marker's position.
        a.onMarkerClick(new Marker(new MarkerOptions().position(new LatLng(38.7, -9.15)), new ArrayList<>()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_streetview).getVisibility());
        a.findViewById(R.id.bt_streetview).performClick();
        Intent sv = opened(a, StreetViewActivity.class, "lat1", 38.7, "lon1", -9.15);
        StreetViewActivity s = Robolectric.buildActivity(StreetViewActivity.class, sv).setup().get();
        assertEquals(MainActivity.class.getName(), s.getSupportParentActivityIntent().getComponent().getClassName());

        // A newer fix arrives and the camera is moved away, so the my-location button must
        // recentre on the latest fix rather than the first one.
        fix(38.72, -9.14, System.currentTimeMillis() + 20000);
        g.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(38.6, -9.0)));
        a.findViewById(R.id.ibMyLocation).performClick();
        assertAt(38.72, -9.14, g.getCameraPosition().target);
        a.findViewById(R.id.bt_modomapa_sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
        a.findViewById(R.id.bt_modomapa_normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, g.getMapType());
        // A plain map tap hides the Street View button again.
        a.onMapClick(new LatLng(38.71, -9.13));
        assertEquals(View.GONE, a.findViewById(R.id.bt_streetview).getVisibility());
    }

    // ------------------------------------------------------------------ rules

    /** Location allowed but switched off on the device. */
    private LocationManager locationOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Permission is granted, but location is turned off and both providers are disabled.
        shadowOf(lm).setLocationEnabled(false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return lm;
    }

    @Test
    public void withLocationOffTheSnackbarAsksToTurnItOnAndThenFollowsMe() throws Exception {
        LocationManager lm = locationOff();
        MainActivity a = launch();
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action launches a settings request, with request code 1, that the test
        // waits for.
        AppTestSupport.idleMainUntil(() -> shadowOf(a).getLastIntentSenderRequest() != null, 2000);
        assertEquals(1, shadowOf(a).getLastIntentSenderRequest().requestCode);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is turned on before result code 1 is returned, so the screen can restart
        // updates and follow the next fix.
        a.onActivityResult(1, Activity.RESULT_OK, null);
        idle();
        fix(LAT, LON, System.currentTimeMillis());
        assertAt(LAT, LON, map(a).getCameraPosition().target);
    }

    @Test
    public void aDeniedLocationPermissionIsStoredAndNotAskedAgain() throws Exception {
        MainActivity a = launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 34 is answered with a denial.
        a.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(db.existPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(db.havePermission(Manifest.permission.ACCESS_FINE_LOCATION));
        // The denial is stored as known but not granted, so the next launch asks for nothing.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void aLongPressedOriginStaysWhenNewFixesArriveAndCancelChangesNothing() throws Exception {
        MainActivity a = launchHere();
        a.onMapLongClick(new LatLng(38.73, -9.15));
        // Cancelling the dialog leaves origin and destination unchanged.
        ShadowDialog.getLatestDialog().cancel();
        a.onMapLongClick(new LatLng(38.75, -9.12));
        // The negative button sets the origin, but with no destination yet nothing opens.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        addresses();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A later fix must not replace the long-pressed origin.
        fix(38.72, -9.14, System.currentTimeMillis() + 20000);
        a.onMapLongClick(new LatLng(38.6916, -9.216));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        opened(a, Route1Activity.class, "lat1", 38.75, "morada1", "Rua 38.7500 -9.1200 Lisboa", "lat2", 38.6916);
    }

    @Test
    public void placeResultsKeepOnlyHomeOrWorkNamesFallBackAndAnIdEdits() throws Exception {
        MainActivity a = launch();
        row(a, R.id.lvLocPercFav, 1).performClick();
        Intent pesq = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled result stores nothing, and an OK result of type 3 stores nothing either.
        shadowOf(a).receiveResult(pesq, Activity.RESULT_CANCELED, place(2, 0, "Rua Augusta", ""));
        shadowOf(a).receiveResult(pesq, Activity.RESULT_OK, place(3, 0, "Rua Augusta", ""));
        assertEquals(0, db.getFavoritos(null, 0).size());
        // With nomeFav empty, the row shows the place name "Rua Augusta".
        shadowOf(a).receiveResult(pesq, Activity.RESULT_OK, place(2, 0, "Rua Augusta", ""));
        int id = db.getFavoritos(null, 2).get(0).Id;
        assertEquals("Rua Augusta", name(row(a, R.id.lvLocPercFav, 1)));

        rowMenu(a, row(a, R.id.lvLocPercFav, 1), R.id.editar);
        Intent ed = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(id, ed.getIntExtra("id", 0));
        // Sending the stored id back edits that row instead of adding a new one. With both names
        // empty, Nome2 takes the morada1 value.
        shadowOf(a).receiveResult(ed, Activity.RESULT_OK, place(2, id, "", "").putExtra("morada1", "Rua do Ouro 5"));
        List<Favoritos> trab = db.getFavoritos(null, 2);
        assertEquals(1, trab.size());
        assertEquals("Rua do Ouro 5", trab.get(0).Nome2);
    }

    @Test
    public void alertCountsShowOnlyTheKindsPresent() throws Exception {
        MainActivity a = launch();
        // Waits for the server's alerts first, so that they cannot arrive later and overwrite the
        // lists set below.
        AppTestSupport.idleMainUntil(() -> drawer(a).findItem(R.id.nav_eventos).isVisible(), 10_000);
        Alert s = new Alert();
        s.TipoId = 1;
        // A single type-1 alert shows only the alerts entry.
        a.getAlertsResultList(Collections.singletonList(s));
        assertTrue(drawer(a).findItem(R.id.nav_alertas).isVisible());
        assertFalse(drawer(a).findItem(R.id.nav_news).isVisible());
        assertFalse(drawer(a).findItem(R.id.nav_eventos).isVisible());
        // An empty list hides the alerts entry again.
        a.getAlertsResultList(new ArrayList<>());
        assertFalse(drawer(a).findItem(R.id.nav_alertas).isVisible());
    }

    @Test
    public void aReturningUserWithoutATokenIsSentToTheServerAndGetsOne() throws Exception {
        // A user signed in before launch with no token must be sent to the server and receive one.
        FirebaseAuth.getInstance().signInLocalAccount("Rui", "rui@local.example", "ret-uid");
        launch();
        AppTestSupport.idleMainUntil(() -> db.isUserLogged().Token != null, 5000);
        assertEquals("ret-uid", db.isUserLogged().Uid);
        assertEquals("Rui", db.getUserNameByEmail("rui@local.example"));
    }

    @Test
    public void recreatedWithUpdatesOnWhileLocationIsOffPausesWithoutACrash() throws Exception {
        locationOff();
        Bundle saved = new Bundle();
        // Restores the screen as if location updates were on while location is off; the snackbar
        // must still appear.
        saved.putBoolean("requesting-location-updates", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertTrue(c.get().findViewById(com.google.android.material.R.id.snackbar_action).isShown());
        c.pause().stop();
        // Destroyed, so its snackbar is dismissed and does not hold back the next screen's one.
        c.destroy();
        // Runs any work left pending after destroy, so a failure there shows up in this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWhileTheAlertsLoadAndReturningShowsThem() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The screen leaves and returns before the alerts reply, and the events button must still
        // appear afterwards.
        c.pause().stop().restart().resume();
        AppTestSupport.idleMainUntil(() -> c.get().findViewById(R.id.ibAlertas).getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.ibAlertas).getVisibility());
    }
}
