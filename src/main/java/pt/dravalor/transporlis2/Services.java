/*
 * Builds one Volley StringRequest per call of a transit web API; nothing here queues them, so each
 * caller must add the returned request to a RequestQueue. url turns a call name and key/value
 * pairs into an address under base(). request wraps that address with the app header, optional
 * POST form fields and an Answer that reads the body. Every Answer checks which activity ctx is
 * before calling back, so a context it does not expect gets nothing. Network failures and bodies
 * that fail to parse both end in alert.
 */
package pt.dravalor.transporlis2;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the Volley requests to the transit portal's web API. Each answer is parsed with Gson into
 * the model classes and handed to the public callback of the activity that asked (ctx), or to its
 * alert(String) on an error. The API's calls and answers are listed at the top of the stand-in
 * server, stubs/server/java/stubserver/ApiServer.java.
 */
public final class Services {
    /**
     * One Gson with default settings is shared by all answers and by upload, so field names map
     * one-to-one to JSON keys.
     */
    private static final Gson GSON = new Gson();

    private Services() {
    }

    /**
     * The API's base URL, with its trailing slash; tests point it at the local stand-in server.
     */
    private static String base() {
        // Read on every call, so setting the system property changes the host for requests built
        // afterwards; the value must end in "/" because url appends the call name directly.
        return System.getProperty("pt.dravalor.transporlis2.api", "https://www.transit-portal.example/");
    }

    /**
     * Receives the raw body on the main thread; a JSONException or a Gson JsonParseException
     * thrown here is turned into a ParseError by request.
     */
    private interface Answer {
        void on(String body) throws JSONException;
    }

    /**
     * kv holds key/value pairs; a pair whose value is null is left out, while "" is kept as
     * "key=". Values are form-encoded in UTF-8, so a space becomes "+". E.g. url("GetLine",
     * "codCarr", "12", "codOp", null) gives base() + "GetLine?codCarr=12". An odd count of kv
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String url(String call, String... kv) {
        StringBuilder sb = new StringBuilder(base()).append(call);
        String sep = "?";
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            try {
                sb.append(sep).append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            sep = "&";
        }
        return sb.toString();
    }

    /**
     * params is null for GET; for POST, Volley sends what getParams returns as a form-encoded
     * body. A body the Answer cannot parse becomes a ParseError, and so the unknown_error message.
     */
    private static StringRequest request(final Context ctx, int method, String url, final Map<String, String> params, final Answer answer) {
        return new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                try {
                    answer.on(body);
                } catch (JsonParseException | JSONException e) {
                    alert(ctx, new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(ctx, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Evaluated when Volley sends the request, not when it is built.
                headers.put("app", OpsView.getOpsView(ctx));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
    }

    private static StringRequest get(Context ctx, String url, Answer answer) {
        return request(ctx, Request.Method.GET, url, null, answer);
    }

    /**
     * Gson returns null for an empty body, and this turns that into an empty list, so list
     * callbacks never see null. A JSON array is required: an object body fails and is reported as
     * a parse error.
     */
    private static <T> List<T> list(String body, Type type) {
        List<T> l = GSON.fromJson(body, type);
        return l != null ? l : new ArrayList<T>();
    }

    /**
     * NoConnectionError and TimeoutError give no_internet_connection; every other error,
     * ParseError included, gives unknown_error. The message reaches only the activities listed,
     * and for any other context nothing is shown.
     */
    private static void alert(Context ctx, VolleyError error) {
        String msg = ctx.getString(error instanceof NoConnectionError || error instanceof TimeoutError
                ? R.string.no_internet_connection : R.string.unknown_error);
        if (ctx instanceof AlertsActivity) ((AlertsActivity) ctx).alert(msg);
        else if (ctx instanceof AlertsDetailActivity) ((AlertsDetailActivity) ctx).alert(msg);
        else if (ctx instanceof EventosActivity) ((EventosActivity) ctx).alert(msg);
        else if (ctx instanceof EventosDetailActivity) ((EventosDetailActivity) ctx).alert(msg);
        else if (ctx instanceof HorariosActivity) ((HorariosActivity) ctx).alert(msg);
        else if (ctx instanceof HorariosCarreiraActivity) ((HorariosCarreiraActivity) ctx).alert(msg);
        else if (ctx instanceof HorariosParagemActivity) ((HorariosParagemActivity) ctx).alert(msg);
        else if (ctx instanceof NewsActivity) ((NewsActivity) ctx).alert(msg);
        else if (ctx instanceof NewsDetailActivity) ((NewsDetailActivity) ctx).alert(msg);
        else if (ctx instanceof PercursoCarreiraActivity) ((PercursoCarreiraActivity) ctx).alert(msg);
        else if (ctx instanceof PesquisasActivity) ((PesquisasActivity) ctx).alert(msg);
        else if (ctx instanceof Route1Activity) ((Route1Activity) ctx).alert(msg);
        else if (ctx instanceof Route2Activity) ((Route2Activity) ctx).alert(msg);
        else if (ctx instanceof StopsActivity) ((StopsActivity) ctx).alert(msg);
        else if (ctx instanceof TarifariosActivity) ((TarifariosActivity) ctx).alert(msg);
    }

    // Lines and timetables

    public static StringRequest getAllOperatorLines(final Context ctx, String codOp, String tipo) {
        // Same call and URL as getOperatorLines; only the HorariosActivity callback differs, so
        // the activity can tell the two answers apart.
        return get(ctx, url("GetOperatorLines", "codOp", codOp, "tipo", tipo), new Answer() {
            public void on(String body) {
                List<Line> lines = list(body, new TypeToken<List<Line>>() {}.getType());
                if (ctx instanceof HorariosActivity) ((HorariosActivity) ctx).getAllLinesResultList(lines);
            }
        });
    }

    public static StringRequest getOperatorLines(final Context ctx, String codOp, String tipo) {
        return get(ctx, url("GetOperatorLines", "codOp", codOp, "tipo", tipo), new Answer() {
            public void on(String body) {
                List<Line> lines = list(body, new TypeToken<List<Line>>() {}.getType());
                if (ctx instanceof HorariosActivity) ((HorariosActivity) ctx).getLinesResultList(lines);
            }
        });
    }

    public static StringRequest getOperatorLinesByName(final Context ctx, String name, String categoria, String codOp,
                                                       String tipo, String lat, String lon) {
        // Null arguments are dropped from the query by url, so e.g. a search without lat and lon
        // sends only the other fields.
        return get(ctx, url("GetOperatorLinesByName", "name", name, "categoria", categoria, "codOp", codOp, "tipo", tipo,
                "lat", lat, "lon", lon), new Answer() {
            public void on(String body) {
                List<Line> lines = list(body, new TypeToken<List<Line>>() {}.getType());
                if (ctx instanceof HorariosActivity) ((HorariosActivity) ctx).getLinesByNameResultList(lines);
            }
        });
    }

    public static StringRequest getLine(final Context ctx, String codCarr, String codOp) {
        return get(ctx, url("GetLine", "codCarr", codCarr, "codOp", codOp), new Answer() {
            public void on(String body) {
                // A single object, not a list: an empty body gives null, which is passed on as is.
                Line line = GSON.fromJson(body, Line.class);
                if (ctx instanceof PercursoCarreiraActivity) ((PercursoCarreiraActivity) ctx).getResultList(line);
            }
        });
    }

    /**
     * Shared by both timetable calls; the answer goes to whichever of the two activities made the
     * request.
     */
    private static Answer timetableAnswer(final Context ctx) {
        return new Answer() {
            public void on(String body) {
                Timetable tt = GSON.fromJson(body, Timetable.class);
                if (ctx instanceof HorariosCarreiraActivity) ((HorariosCarreiraActivity) ctx).getTimetableResultList(tt);
                else if (ctx instanceof AlertsDetailActivity) ((AlertsDetailActivity) ctx).getTimetableResultList(tt);
            }
        };
    }

    /**
     * date, time and p pass through unchanged, and a null one is left out of the query.
     */
    public static StringRequest getTimetable(Context ctx, String codOp, String codCarr, String date, String time, String p) {
        return get(ctx, url("GetTimetable", "codOp", codOp, "codCarr", codCarr, "date", date, "time", time, "p", p),
                timetableAnswer(ctx));
    }

    public static StringRequest getTimetableByParTime(Context ctx, String codOp, String codCarr, String date, String time,
                                                      String codPar, String p) {
        // Same as getTimetable plus codPar, and answered by the same timetableAnswer.
        return get(ctx, url("GetTimetableByParTime", "codOp", codOp, "codCarr", codCarr, "date", date, "time", time,
                "codPar", codPar, "p", p), timetableAnswer(ctx));
    }

    public static StringRequest getStopTimetable(final Context ctx, String codOp, String codCarr, String codPar, String date,
                                                 String time) {
        return get(ctx, url("GetStopTimetable", "codOp", codOp, "codCarr", codCarr, "codPar", codPar, "date", date,
                "time", time), new Answer() {
            public void on(String body) {
                // A single object, used only by HorariosParagemActivity.
                StopTimetable st = GSON.fromJson(body, StopTimetable.class);
                if (ctx instanceof HorariosParagemActivity) ((HorariosParagemActivity) ctx).getStopTimetableResultList(st);
            }
        });
    }

    // Stops and places

    private static Answer parsAnswer(final Context ctx, final String call) {
        // call picks the StopsActivity callback: GetNearStopByMode, GetFavStops and GetStops each
        // have their own, and GetNearStops and GetPesqStops both go to getParsResultList.
        // PesquisasActivity is served only for GetStops.
        return new Answer() {
            public void on(String body) {
                List<Paragens> pars = list(body, new TypeToken<List<Paragens>>() {}.getType());
                if (ctx instanceof StopsActivity) {
                    StopsActivity stops = (StopsActivity) ctx;
                    if (call.equals("GetNearStopByMode")) stops.getParsDistResultList(pars);
                    else if (call.equals("GetFavStops")) stops.getFavParsResultList(pars);
                    else if (call.equals("GetStops")) stops.getStopsResultList(pars);
                    else stops.getParsResultList(pars);
                } else if (ctx instanceof PesquisasActivity && call.equals("GetStops")) {
                    ((PesquisasActivity) ctx).getStopsResultList(pars);
                }
            }
        };
    }

    public static StringRequest getNearStops(Context ctx, String lat, String lon, String raio, String hora, String nmin, String modo) {
        // All parameters are strings and are sent as given; in StopsActivity the answer goes to
        // getParsResultList.
        return get(ctx, url("GetNearStops", "lat", lat, "lon", lon, "raio", raio, "hora", hora, "nmin", nmin, "modo", modo),
                parsAnswer(ctx, "GetNearStops"));
    }

    public static StringRequest getNearStopByMode(Context ctx, String lat, String lon, String modo) {
        return get(ctx, url("GetNearStopByMode", "lat", lat, "lon", lon, "modo", modo), parsAnswer(ctx, "GetNearStopByMode"));
    }

    public static StringRequest getFavStops(Context ctx, String codPar, String hora, String nmin) {
        return get(ctx, url("GetFavStops", "codPar", codPar, "hora", hora, "nmin", nmin), parsAnswer(ctx, "GetFavStops"));
    }

    public static StringRequest getPesqStops(Context ctx, String codPar, String hora, String nmin) {
        return get(ctx, url("GetPesqStops", "codPar", codPar, "hora", hora, "nmin", nmin), parsAnswer(ctx, "GetPesqStops"));
    }

    public static StringRequest getStops(Context ctx, String text, String lat, String lon) {
        return get(ctx, url("GetStops", "text", text, "lat", lat, "lon", lon), parsAnswer(ctx, "GetStops"));
    }

    public static StringRequest getStreetPois(final Context ctx, String text, double lat, double lon) {
        // Doubles are sent as String.valueOf gives them, e.g. 38.7 as "38.7".
        return get(ctx, url("GetStreetPois", "text", text, "lat", String.valueOf(lat), "lon", String.valueOf(lon)), new Answer() {
            public void on(String body) {
                List<GeoPlaces> places = list(body, new TypeToken<List<GeoPlaces>>() {}.getType());
                if (ctx instanceof PesquisasActivity) ((PesquisasActivity) ctx).getResultList(places);
            }
        });
    }

    public static StringRequest GetCicloviasGeoJson(final Context ctx, double lat, double lon) {
        return get(ctx, url("GetCicloviasGeoJson", "lat", String.valueOf(lat), "lon", String.valueOf(lon)), new Answer() {
            public void on(String body) throws JSONException {
                // Parsed with org.json rather than Gson; a body that is not a JSON object throws
                // JSONException, which is reported as a parse error.
                JSONObject json = new JSONObject(body);
                if (ctx instanceof StopsActivity) ((StopsActivity) ctx).getCicloviasGeoJsonResult(json);
            }
        });
    }

    public static StringRequest GetBikesGeoJson(final Context ctx, double lat, double lon) {
        // Same handling as GetCicloviasGeoJson, but the result goes to getBikesGeoJsonResult.
        return get(ctx, url("GetBikesGeoJson", "lat", String.valueOf(lat), "lon", String.valueOf(lon)), new Answer() {
            public void on(String body) throws JSONException {
                JSONObject json = new JSONObject(body);
                if (ctx instanceof StopsActivity) ((StopsActivity) ctx).getBikesGeoJsonResult(json);
            }
        });
    }

    // Route planning

    public static StringRequest getCalc(final Context ctx, String lat1, String lon1, String lat2, String lon2, String lang,
                                        String modosABCM, String ops, String iOpt, int tipoPercurso, String dataP,
                                        String horaP, boolean realTime) {
        // Several query names differ from the parameters: modosABCM is sent as modos, dataP as
        // data and horaP as hora. tipoPercurso and realTime go as text, e.g. 2 and "true".
        return get(ctx, url("GetCalc", "lat1", lat1, "lon1", lon1, "lat2", lat2, "lon2", lon2, "lang", lang,
                "modos", modosABCM, "ops", ops, "iOpt", iOpt, "tipoPercurso", String.valueOf(tipoPercurso),
                "data", dataP, "hora", horaP, "realTime", String.valueOf(realTime)), new Answer() {
            public void on(String body) {
                List<Routes> routes = list(body, new TypeToken<List<Routes>>() {}.getType());
                // Only Route1Activity receives routes; an empty body gives an empty list.
                if (ctx instanceof Route1Activity) ((Route1Activity) ctx).getRouteCalc(routes);
            }
        });
    }

    // Alerts, news, events and fares

    public static StringRequest getAlerts(final Context ctx, String tipo) {
        return get(ctx, url("GetAlerts", "tipo", tipo), new Answer() {
            public void on(String body) {
                List<Alert> alerts = list(body, new TypeToken<List<Alert>>() {}.getType());
                // The same answer feeds three screens, and the first matching type takes it.
                if (ctx instanceof MainActivity) ((MainActivity) ctx).getAlertsResultList(alerts);
                else if (ctx instanceof AlertsActivity) ((AlertsActivity) ctx).getAlertsResultList(alerts);
                else if (ctx instanceof EventosActivity) ((EventosActivity) ctx).getAlertsResultList(alerts);
            }
        });
    }

    public static StringRequest GetAlertDetail(final Context ctx, String id, String tipo) {
        return get(ctx, url("GetAlertDetail", "id", id, "tipo", tipo), new Answer() {
            public void on(String body) {
                // Unlike getAlerts, this goes straight to Gson, so an empty body reaches the
                // callback as null rather than an empty list.
                List<Alert> alerts = GSON.fromJson(body, new TypeToken<List<Alert>>() {}.getType());
                if (ctx instanceof AlertsDetailActivity) ((AlertsDetailActivity) ctx).getAlertsResultList(alerts);
            }
        });
    }

    public static StringRequest GetCondicionamentosGeoJson(final Context ctx) {
        // No parameters, so the URL gets no "?".
        return get(ctx, url("GetCondicionamentosGeoJson"), new Answer() {
            public void on(String body) throws JSONException {
                JSONObject json = new JSONObject(body);
                if (ctx instanceof AlertsDetailActivity) ((AlertsDetailActivity) ctx).getCondicionamentosGeoJsonResult(json);
            }
        });
    }

    public static StringRequest GetEventDetail(final Context ctx, String id) {
        return get(ctx, url("GetEventDetail", "id", id), new Answer() {
            public void on(String body) {
                // A single Event; an empty body arrives as null.
                Event event = GSON.fromJson(body, Event.class);
                if (ctx instanceof EventosDetailActivity) ((EventosDetailActivity) ctx).getEventResultList(event);
            }
        });
    }

    public static StringRequest getNews(final Context ctx) {
        return get(ctx, url("GetNews"), new Answer() {
            public void on(String body) {
                List<News> news = list(body, new TypeToken<List<News>>() {}.getType());
                if (ctx instanceof NewsActivity) ((NewsActivity) ctx).getNewsResultList(news);
            }
        });
    }

    public static StringRequest getNewsDetail(final Context ctx, String id) {
        return get(ctx, url("GetNewsDetail", "id", id), new Answer() {
            public void on(String body) {
                NewsDetail item = GSON.fromJson(body, NewsDetail.class);
                if (ctx instanceof NewsDetailActivity) ((NewsDetailActivity) ctx).getNewsResultList(item);
            }
        });
    }

    public static StringRequest getFaresByConc(final Context ctx, String concelho) {
        return get(ctx, url("GetFaresByConc", "concelho", concelho), new Answer() {
            public void on(String body) {
                // concelho is encoded by url, so names with spaces or accents are sent
                // percent-encoded.
                List<FaresByConc> fares = list(body, new TypeToken<List<FaresByConc>>() {}.getType());
                if (ctx instanceof TarifariosActivity) ((TarifariosActivity) ctx).getFaresResultList(fares);
            }
        });
    }

    // Users and uploads

    public static StringRequest setNewUser(final Context ctx, String name, String email, String uid) {
        // Null arguments become "", so all three form fields are always sent.
        Map<String, String> params = new HashMap<>();
        params.put("name", name != null ? name : "");
        params.put("email", email != null ? email : "");
        params.put("uid", uid != null ? uid : "");
        // The only POST whose answer is used; the form fields go in the body, and the URL has no
        // query.
        return request(ctx, Request.Method.POST, url("SetNewUser"), params, new Answer() {
            public void on(String body) {
                // On a non-null reply the user is stored with newUser and then given its token
                // with editUser, on one SqlData opened and closed here.
                User user = GSON.fromJson(body, User.class);
                if (user != null) {
                    SqlData db = new SqlData(ctx);
                    db.newUser(user.Name, user.Email, user.Uid);
                    db.editUser(user.Uid, user.Token);
                    db.close();
                }
            }
        });
    }

    /**
     * The item's own fields, as their Java names, plus the user's uid and token.
     */
    private static Map<String, String> upload(Object item, User user) {
        // Default Gson keeps non-null fields under their Java names, and only primitives (numbers,
        // strings, booleans) are copied, so nested objects and arrays are dropped. E.g. a
        // Favoritos with Id 3 and Lat1 38.7 gives "Id"="3" and "Lat1"="38.7". uid and token are
        // put last and overwrite fields of the same name; user must not be null.
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : GSON.toJsonTree(item).getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
        }
        params.put("uid", user.Uid);
        params.put("token", user.Token);
        return params;
    }

    /**
     * Used for uploads: the body is ignored, but a failed request still reaches alert.
     */
    private static final Answer NOTHING = new Answer() {
        public void on(String body) {
        }
    };

    public static StringRequest setNewFav(Context ctx, Favoritos fav, User user) {
        return request(ctx, Request.Method.POST, url("SetNewFav"), upload(fav, user), NOTHING);
    }

    /**
     * Same upload as setNewFav, with the fields of a Paragens.
     */
    public static StringRequest setNewPar(Context ctx, Paragens par, User user) {
        return request(ctx, Request.Method.POST, url("SetNewPar"), upload(par, user), NOTHING);
    }

    public static StringRequest setNewPer(Context ctx, Percursos per, User user) {
        return request(ctx, Request.Method.POST, url("SetNewPer"), upload(per, user), NOTHING);
    }
}
