/*
 * Stand-in for the app's web API, the transit portal that pt.dravalor.transporlis2.Services calls
 * (lines, timetables, stops, route planning, cycle lanes, alerts, news, events, fares, users and
 * uploads), and for the place suggestions that the map SDK stand-in's TextAutoSuggestionRequest
 * asks. JDK only (com.sun.net.httpserver), listening on 127.0.0.1. Every answer is computed from
 * the request and the data files in stubs/server/data (system property stubserver.data).
 *
 *   javac -d target/stubserver stubs/server/java/stubserver/*.java
 *   java -cp target/stubserver stubserver.ApiServer PORT      (PORT 0 = a free port, printed)
 *   ApiServer.start(port) from a test; stop it with server.stop(0).
 *
 * Answers are JSON whose keys are the Java field names of the app's model classes. All GET, the
 * Set* calls POST (form parameters). Times "HH:mm" (default now), dates as noted (default today),
 * Europe/Lisbon. Not found: JSON null. Bad parameter: 400. Wrong uid or token: 401.
 *
 * path                       parameters                                answer
 * /GetOperatorLines          codOp (0 all, >0 operator, -1 bus, -2     [Line] by operator and Type; airport lines
 *                            metro, -3 train, -4 boat, 99 airports),   have CodOp 0 and OpName "Ana"
 *                            tipo (for Carris: 1 bus, 2 tram, 0 both)
 * /GetOperatorLinesByName    name, categoria (mode 1-4 or 0), codOp,   [Line] whose name or operator holds name (2+
 *                            tipo, lat, lon (may be empty)             chars), Distance m to lat/lon, nearest first;
 *                                                                      airport lines with CodOp 99
 * /GetLine                   codCarr, codOp (0 = any)                  Line with Segments (stops, no times)
 * /GetTimetable              codOp, codCarr, date dd-MM-yyyy, time, p  Timetable: first trip leaving at or after
 *                                                                      time, PrevDep/NextDep at the first stop
 * /GetTimetableByParTime     codOp, codCarr, date, time, codPar, p     Timetable: the trip passing codPar at or
 *                                                                      after time, PrevDep/NextDep at codPar
 *                            (airport lines: that day's flights from time, one Segment per flight)
 * /GetStopTimetable          codOp, codCarr (0 = all), codPar,         StopTimetable, departures for 2 h
 *                            date yyyy-MM-dd, time                     (StopTimeLines null when none)
 * /GetNearStops              lat, lon, raio (m), hora, nmin, modo      [Paragens] one row per stop and line with
 *                            (0 all, 1-4, 8 bikes)                     its next departure in [hora, hora+nmin],
 *                                                                      bike stations; by Distance, CodPar, Hora
 * /GetNearStopByMode         lat, lon, modo                            [Paragens] the nearest stop of modo
 * /GetFavStops               codPar (comma list), hora, nmin           [Paragens] rows of those stops
 * /GetPesqStops              codPar, hora, nmin                        [Paragens] rows of that stop
 * /GetStops                  text, lat, lon (optional)                 [Paragens] one per stop whose name/code
 *                                                                      holds text, nearest first
 * /GetStreetPois             text, lat, lon                            [GeoPlaces] places, nearest first
 * /GetCalc                   lat1, lon1, lat2, lon2, lang, modos       [Routes] walk - ride (direct or one change)
 *                            (ABCM flags: bus/tram, boat, train,       - walk; sorted by arrival (tipoPercurso 2:
 *                            metro), ops (codOp list, "" all), iOpt    fewest changes first, 4: least walking
 *                            (1 depart at, 0 arrive by), tipoPercurso, first); price from fares.csv, CO2, Extents
 *                            data dd-MM-yyyy, hora, realTime           (depart at after the day's last trips: the
 *                                                                      next day's first)
 * /GetCicloviasGeoJson       lat, lon                                  FeatureCollection: cycle lanes within 5 km
 * /GetBikesGeoJson           lat, lon                                  FeatureCollection: bike stations within 5 km
 * /GetCondicionamentosGeoJson                                          FeatureCollection: road restrictions
 * /GetAlerts                 tipo ("" all, 1 alerts, 2 news, 3 events) [Alert] (Id = news id / event id)
 * /GetAlertDetail            id, tipo (Alert.Tipo)                     [Alert] with one element, or null
 * /GetEventDetail            id                                        Event (logo: its /GetEventLogo URL, if any)
 * /GetEventLogo              id                                        PNG in the event's logo colour
 * /GetNews                                                             [News] newest first
 * /GetNewsDetail             id                                        NewsDetail
 * /GetFaresByConc            concelho                                  [FaresByConc] {Concelho, Tipo, Titulo,
 *                                                                      Descricao, Operador, Zona, Preco, Link}
 * /SetNewUser (POST)         name, email, uid                          User with Token (and the items uploaded)
 * /SetNewFav  (POST)         uid, token, Favoritos fields              OK, or 401
 * /SetNewPar  (POST)         uid, token, Paragens fields               OK, or 401
 * /SetNewPer  (POST)         uid, token, Percursos fields              OK, or 401
 * /places/suggest            q, at=LAT,LON or in=WEST,SOUTH,EAST,NORTH [{title, vicinity, category, lat, lon}]
 * /search/geocode, /search/discover, /search/categories: the map-view library's searches (MapSearch)
 * /maptile/2.1/maptile/newest/SCHEME/ZOOM/COL/ROW/PR/png8: the map-view library's tiles, one solid colour each (Tiles)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiServer {
    static final ZoneId LX = ZoneId.of("Europe/Lisbon");
    static final double WALK_M_MIN = 80, WALK_FACTOR = 1.2, MAX_WALK = 1000, MAX_CHANGE = 400, GEO_RADIUS = 5000;

    static final class Op { int cod; String name, sigla; boolean rt; }

    static final class Stop {
        String cod, codOp, name, conc; int op; double lat, lon;
        final List<Line> lines = new ArrayList<>();
        final List<Stop> near = new ArrayList<>();
    }

    static final class Line {
        int id, op, type; String name, zone, zoneId; boolean air; Line rev;
        final List<Stop> st = new ArrayList<>(); int[] off, wd, we;
        int mode() { return ApiServer.mode(op); }
        int[] deps(LocalDate d) { return d.getDayOfWeek().getValue() >= 6 ? we : wd; }
        String num() { return mode() == 1 && name.contains(" - ") ? name.substring(0, name.indexOf(" - ")) : ""; }
    }

    static final class Flight { int line, dep, arr; String code, airline, from, to, days; double fLat, fLon, tLat, tLon; }
    static final class Place { String name, cat, addr, parish, conc; double lat, lon; }
    static final class Fare { String conc, tipo, title, desc, zone, link; int op; double price; }
    static final class Txt { final String s; Txt(String s) { this.s = s; } }

    static Map<Integer, Op> ops;
    static Map<String, Stop> stops;
    static List<Line> lines;
    static List<Flight> flights;
    static List<Place> places;
    static List<Fare> fares;
    static List<Object> alerts, news, events, bikes, lanes;
    static final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }

    public static HttpServer start(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ApiServer::handle);
        MapSearch.register(server, data);
        Tiles.register(server);
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    // ------------------------------------------------------------------ requests

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object ans;
        try {
            Map<String, String> q = params(ex);
            switch (ex.getRequestURI().getPath().toLowerCase(Locale.ROOT)) {
                case "/getoperatorlines": ans = operatorLines(q); break;
                case "/getoperatorlinesbyname": ans = linesByName(q); break;
                case "/getline": ans = line(q); break;
                case "/gettimetable": ans = timetable(q, false); break;
                case "/gettimetablebypartime": ans = timetable(q, true); break;
                case "/getstoptimetable": ans = stopTimetable(q); break;
                case "/getnearstops": ans = nearStops(q); break;
                case "/getnearstopbymode": ans = nearStopByMode(q); break;
                case "/getfavstops": ans = favStops(q); break;
                case "/getpesqstops": ans = favStops(q); break;
                case "/getstops": ans = stopsByName(q); break;
                case "/getstreetpois": ans = streetPois(q); break;
                case "/getcalc": ans = calc(q); break;
                case "/getcicloviasgeojson": ans = geo(lanes, q); break;
                case "/getbikesgeojson": ans = geo(bikes, q); break;
                case "/getcondicionamentosgeojson": ans = restrictions(); break;
                case "/getalerts": ans = alerts(q); break;
                case "/getalertdetail": ans = alertDetail(q); break;
                case "/geteventdetail": ans = eventDetail(q, "http://" + ex.getRequestHeaders().getFirst("Host") + "/"); break;
                case "/geteventlogo": ans = eventLogo(q); break;
                case "/getnews": ans = newsList(); break;
                case "/getnewsdetail": ans = newsDetail(q); break;
                case "/getfaresbyconc": ans = faresByConc(q); break;
                case "/setnewuser": ans = newUser(q); break;
                case "/setnewfav": ans = upload(q, "Locais", "vFav"); break;
                case "/setnewpar": ans = upload(q, "Paragens", "vPar"); break;
                case "/setnewper": ans = upload(q, "Percursos", "vPer"); break;
                case "/places/suggest": ans = suggest(q); break;
                default: code = 404; ans = new Txt("no such call");
            }
        } catch (SecurityException e) {
            code = 401; ans = new Txt(e.getMessage());
        } catch (RuntimeException e) {
            code = 400; ans = new Txt(String.valueOf(e));
        }
        boolean txt = ans instanceof Txt, png = ans instanceof byte[];
        byte[] b = png ? (byte[]) ans : (txt ? ((Txt) ans).s : json(ans)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", png ? "image/png" : (txt ? "text/plain" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        query(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
            query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    static void query(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
            p.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    static String s(Map<String, String> q, String k) {
        String v = q.get(k);
        return v == null || v.trim().equals("null") ? "" : v.trim();
    }

    static double num(Map<String, String> q, String k, double def) {
        String v = s(q, k);
        if (v.isEmpty()) return def;
        try { return Double.parseDouble(v.replace(',', '.')); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(k + "=" + v); }
    }

    static int time(Map<String, String> q, String k) {
        String v = s(q, k);
        if (v.isEmpty()) { LocalTime t = LocalTime.now(LX); return t.getHour() * 60 + t.getMinute(); }
        try { return hm(v); } catch (RuntimeException e) { throw new IllegalArgumentException(k + "=" + v); }
    }

    static LocalDate date(Map<String, String> q, String k, String pattern) {
        String v = s(q, k);
        if (v.isEmpty()) return LocalDate.now(LX);
        return LocalDate.parse(v, DateTimeFormatter.ofPattern(pattern));
    }

    // ------------------------------------------------------------------ lines and timetables

    static boolean opMatch(Line l, int codOp, int tipo) {
        if (codOp == 0) return true;
        if (codOp == 99) return l.air;
        if (l.air) return false;
        if (codOp > 0) return l.op == codOp && (tipo == 0 || l.op != 1 || l.type == tipo);
        return l.mode() == -codOp && (tipo == 0 || codOp != -1 || (tipo == 2) == (l.type == 2));
    }

    static List<Object> operatorLines(Map<String, String> q) {
        int codOp = (int) num(q, "codOp", 0), tipo = (int) num(q, "tipo", 0);
        List<Object> r = new ArrayList<>();
        for (Line l : lines) if (opMatch(l, codOp, tipo)) r.add(lineJson(l, l.air ? 0 : l.op, 0));
        return r;
    }

    static List<Object> linesByName(Map<String, String> q) {
        String name = norm(s(q, "name"));
        int cat = (int) num(q, "categoria", 0), codOp = (int) num(q, "codOp", 0), tipo = (int) num(q, "tipo", 0);
        double lat = num(q, "lat", 0), lon = num(q, "lon", 0);
        List<Map<String, Object>> r = new ArrayList<>();
        if (name.length() < 2) return new ArrayList<>(r);
        for (Line l : lines) {
            if (!norm(l.name).contains(name) && !norm(ops.get(l.op).name).contains(name)) continue;
            if (cat > 0 && (l.air || l.mode() != cat) || codOp > 0 && !opMatch(l, codOp, tipo)) continue;
            double d = 0;
            if (lat != 0 && !l.air) {
                d = Double.MAX_VALUE;
                for (Stop s : l.st) d = Math.min(d, dist(lat, lon, s.lat, s.lon));
            }
            r.add(lineJson(l, l.air ? 99 : l.op, Math.round(d)));
        }
        r.sort(Comparator.comparingDouble(m -> ((Number) m.get("Distance")).doubleValue()));
        return new ArrayList<>(r);
    }

    static Map<String, Object> lineJson(Line l, int codOp, double distance) {
        return o("Id", l.id, "Name", l.name, "CodOp", codOp, "OpName", ops.get(l.op).sigla, "Type", l.type,
                "Zone", l.zone, "ZoneId", l.zoneId, "Distance", distance);
    }

    static Line lineById(Map<String, String> q) {
        int id = (int) num(q, "codCarr", 0), codOp = (int) num(q, "codOp", 0);
        for (Line l : lines)
            if (l.id == id && (codOp <= 0 || codOp == 99 || l.air || l.op == codOp)) return l;
        return null;
    }

    static Object line(Map<String, String> q) {
        Line l = lineById(q);
        if (l == null) return null;
        if (l.air) return flightsLine(l, LocalDate.now(LX), 0);
        Map<String, Object> m = lineJson(l, l.op, km(l, 0, l.st.size() - 1));
        List<Object> segs = new ArrayList<>();
        for (int k = 0; k + 1 < l.st.size(); k++)
            segs.add(o("n", k + 1, "OpName", ops.get(l.op).sigla, "Name", l.name, "Distance", km(l, k, k + 1),
                    "Begin", stopJson(l.st.get(k), null, 0), "End", stopJson(l.st.get(k + 1), null, 0),
                    "CoordsList", List.of(List.of(coord(l.st.get(k)), coord(l.st.get(k + 1))))));
        m.put("Segments", segs);
        return m;
    }

    static Map<String, Object> stopJson(Stop s, LocalDate d, int min) {
        Map<String, Object> m = o("Id", s.cod, "Name", s.name);
        if (d != null) { m.put("DateTime", wcf(d, min)); m.put("DateTime_str", hm(min)); }
        m.put("Coord", coord(s));
        return m;
    }

    static Object timetable(Map<String, String> q, boolean atStop) {
        Line l = lineById(q);
        if (l == null) return o();
        LocalDate d = date(q, "date", "dd-MM-yyyy");
        int t = time(q, "time");
        if (l.air) return o("Line", flightsLine(l, d, t));
        int k = atStop ? Math.max(0, indexOf(l, stops.get(s(q, "codPar")))) : 0;
        int[] deps = l.deps(d);
        int i = first(deps, l.off[k], t);
        if (i < 0) return o();
        Map<String, Object> m = lineJson(l, l.op, km(l, 0, l.st.size() - 1));
        List<Object> segs = new ArrayList<>();
        for (int x = 0; x + 1 < l.st.size(); x++)
            segs.add(o("n", x + 1, "OpName", ops.get(l.op).sigla, "Name", l.name, "Distance", km(l, x, x + 1),
                    "Begin", stopJson(l.st.get(x), d, deps[i] + l.off[x]),
                    "End", stopJson(l.st.get(x + 1), d, deps[i] + l.off[x + 1]),
                    "CoordsList", List.of(List.of(coord(l.st.get(x)), coord(l.st.get(x + 1))))));
        m.put("Segments", segs);
        return o("Line", m, "PrevDep", i > 0 ? hm(deps[i - 1] + l.off[k]) : null,
                "NextDep", i + 1 < deps.length ? hm(deps[i + 1] + l.off[k]) : null, "NPDepCodPar", l.st.get(k).cod);
    }

    static Map<String, Object> flightsLine(Line l, LocalDate d, int from) {
        List<Flight> fs = new ArrayList<>();
        for (Flight f : flights)
            if (f.line == l.id && f.dep >= from && f.days.contains(String.valueOf(d.getDayOfWeek().getValue()))) fs.add(f);
        fs.sort(Comparator.comparingInt(f -> f.dep));
        List<Object> segs = new ArrayList<>();
        for (Flight f : fs) {
            double km = Math.round(dist(f.fLat, f.fLon, f.tLat, f.tLon) / 100) / 10.0;
            segs.add(o("n", segs.size() + 1, "OpName", f.airline, "Name", f.code + " " + (l.id % 10 == 1 ? f.to : f.from),
                    "Distance", km,
                    "Begin", o("Id", f.code + "-" + f.from, "Name", f.from, "DateTime", wcf(d, f.dep), "DateTime_str", hm(f.dep),
                            "Coord", o("Lon", f.fLon, "Lat", f.fLat)),
                    "End", o("Id", f.code + "-" + f.to, "Name", f.to, "DateTime", wcf(d, f.arr), "DateTime_str", hm(f.arr),
                            "Coord", o("Lon", f.tLon, "Lat", f.tLat)),
                    "CoordsList", List.of(List.of(o("Lon", f.fLon, "Lat", f.fLat), o("Lon", f.tLon, "Lat", f.tLat)))));
        }
        Map<String, Object> m = lineJson(l, 99, 0);
        m.put("Segments", segs);
        return m;
    }

    static Object stopTimetable(Map<String, String> q) {
        Stop s = stops.get(s(q, "codPar"));
        if (s == null) return null;
        int codOp = (int) num(q, "codOp", 0), codCarr = (int) num(q, "codCarr", 0);
        LocalDate d = date(q, "date", "yyyy-MM-dd");
        int t = time(q, "time");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Line l : s.lines) {
            int k = indexOf(l, s);
            if (k == l.st.size() - 1 || codOp > 0 && l.op != codOp || codCarr > 0 && l.id != codCarr) continue;
            for (int dep : l.deps(d)) {
                int m = dep + l.off[k];
                if (m >= t && m <= t + 120)
                    rows.add(o("OpId", l.op, "OpName", ops.get(l.op).sigla, "LineId", l.id, "Name", l.name,
                            "DateTime", d.atStartOfDay().plusMinutes(m).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                            "TR", tr(l, m - t), "min", m));
            }
        }
        rows.sort(Comparator.comparingInt(r -> (Integer) r.get("min")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows.subList(0, Math.min(40, rows.size()))) { r.remove("min"); out.add(r); }
        return o("Id", s.cod, "Name", s.name, "OpId", s.op, "OpName", ops.get(s.op).sigla, "Locality", s.conc,
                "County", s.conc, "Lat", s.lat, "Lon", s.lon, "CodParOp", s.codOp, "StopTimeLines", out.isEmpty() ? null : out);
    }

    // ------------------------------------------------------------------ stops

    static Map<String, Object> par(Stop s, Line l, String hora, int tr, long distance) {
        return o("Id", 0, "CodPar", s.cod, "Cod_Paragem", s.codOp, "Nome_Paragem", s.name, "CodOp", String.valueOf(s.op),
                "CodModo", String.valueOf(mode(s.op)), "CodCarr", l == null ? "" : String.valueOf(l.id),
                "Nome_Carreira", l == null ? "" : l.name, "CarrNum", l == null ? "" : l.num(), "Hora", hora,
                "Operador", ops.get(s.op).sigla, "TR", tr, "Lat", s.lat, "Lon", s.lon, "Distance", distance,
                "Url_Pic_OP", "", "Favorita", false);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> bikeRow(Object feature, long distance) {
        Map<String, Object> p = (Map<String, Object>) ((Map<String, Object>) feature).get("properties");
        List<Object> c = (List<Object>) ((Map<String, Object>) ((Map<String, Object>) feature).get("geometry")).get("coordinates");
        String n = String.valueOf(p.get("num_bicicletas"));
        return o("Id", 0, "CodPar", "B" + p.get("id"), "Cod_Paragem", "", "Nome_Paragem", p.get("desig_comercial"),
                "CodOp", "0", "CodModo", "8", "CodCarr", "0",
                "Nome_Carreira", n + " bicicletas disponíveis / " + p.get("num_docas") + " docas", "CarrNum", n,
                "Hora", "", "Operador", "", "TR", 0, "Lat", c.get(1), "Lon", c.get(0), "Distance", distance,
                "Url_Pic_OP", "", "Favorita", false);
    }

    static List<Map<String, Object>> departures(Stop s, long distance, LocalDate d, int from, int nmin) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Line l : s.lines) {
            int k = indexOf(l, s);
            if (k == l.st.size() - 1) continue;
            int[] deps = l.deps(d);
            int i = first(deps, l.off[k], from);
            if (i >= 0 && deps[i] + l.off[k] <= from + nmin)
                r.add(par(s, l, hm(deps[i] + l.off[k]), tr(l, deps[i] + l.off[k] - from), distance));
        }
        r.sort(Comparator.comparing(m -> (String) m.get("Hora")));
        return r;
    }

    static Object bikeFeature(String cod) {
        for (Object f : bikes) if (("B" + props(f).get("id")).equals(cod)) return f;
        return null;
    }

    static List<Map<String, Object>> nearStops(Map<String, String> q) {
        double lat = num(q, "lat", Double.NaN), lon = num(q, "lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) throw new IllegalArgumentException("lat, lon");
        double raio = num(q, "raio", 300);
        int nmin = (int) num(q, "nmin", 30), modo = (int) num(q, "modo", 0), from = time(q, "hora");
        LocalDate today = LocalDate.now(LX);
        List<Map<String, Object>> r = new ArrayList<>();
        if (modo != 8)
            for (Stop s : stops.values()) {
                long d = Math.round(dist(lat, lon, s.lat, s.lon));
                if (d <= raio && (modo == 0 || mode(s.op) == modo)) r.addAll(departures(s, d, today, from, nmin));
            }
        if (modo == 0 || modo == 8)
            for (Object f : bikes) {
                long d = Math.round(dist(lat, lon, fLat(f), fLon(f)));
                if (d <= raio) r.add(bikeRow(f, d));
            }
        r.sort(Comparator.comparing((Map<String, Object> m) -> (Long) m.get("Distance"))
                .thenComparing(m -> (String) m.get("CodPar")).thenComparing(m -> (String) m.get("Hora")));
        return r;
    }

    static List<Object> nearStopByMode(Map<String, String> q) {
        double lat = num(q, "lat", 0), lon = num(q, "lon", 0);
        int modo = (int) num(q, "modo", 0);
        Map<String, Object> best = null;
        double bd = Double.MAX_VALUE;
        if (modo != 8)
            for (Stop s : stops.values()) {
                double d = dist(lat, lon, s.lat, s.lon);
                if ((modo == 0 || mode(s.op) == modo) && d < bd) {
                    bd = d;
                    best = par(s, s.lines.isEmpty() ? null : s.lines.get(0), "", 0, Math.round(d));
                }
            }
        if (modo == 0 || modo == 8)
            for (Object f : bikes) {
                double d = dist(lat, lon, fLat(f), fLon(f));
                if (d < bd) { bd = d; best = bikeRow(f, Math.round(d)); }
            }
        List<Object> r = new ArrayList<>();
        if (best != null) r.add(best);
        return r;
    }

    static List<Object> favStops(Map<String, String> q) {
        int from = time(q, "hora"), nmin = (int) num(q, "nmin", 30);
        List<Object> r = new ArrayList<>();
        for (String cod : s(q, "codPar").split(",")) {
            Stop s = stops.get(cod.trim());
            if (s != null) r.addAll(departures(s, 0, LocalDate.now(LX), from, nmin));
            else if (bikeFeature(cod.trim()) != null) r.add(bikeRow(bikeFeature(cod.trim()), 0));
        }
        return r;
    }

    static List<Object> stopsByName(Map<String, String> q) {
        String text = norm(s(q, "text"));
        double lat = num(q, "lat", 0), lon = num(q, "lon", 0);
        List<Map<String, Object>> r = new ArrayList<>();
        if (text.length() >= 2) {
            for (Stop s : stops.values())
                if (norm(s.name).contains(text) || norm(s.codOp).equals(text))
                    r.add(par(s, s.lines.isEmpty() ? null : s.lines.get(0), "", 0,
                            lat != 0 ? Math.round(dist(lat, lon, s.lat, s.lon)) : 0));
            for (Object f : bikes)
                if (norm(String.valueOf(props(f).get("desig_comercial"))).contains(text))
                    r.add(bikeRow(f, lat != 0 ? Math.round(dist(lat, lon, fLat(f), fLon(f))) : 0));
        }
        r.sort(Comparator.comparing((Map<String, Object> m) -> (Long) m.get("Distance"))
                .thenComparing(m -> (String) m.get("Nome_Paragem")));
        return new ArrayList<>(r.subList(0, Math.min(25, r.size())));
    }

    // ------------------------------------------------------------------ places

    static List<Place> findPlaces(String text, double lat, double lon, double[] box) {
        String t = norm(text);
        List<Place> r = new ArrayList<>();
        if (t.length() < 2) return r;
        for (Place p : places)
            if ((norm(p.name).contains(t) || norm(p.addr).contains(t) || norm(p.parish).contains(t))
                    && (box == null || p.lon >= box[0] && p.lat >= box[1] && p.lon <= box[2] && p.lat <= box[3])) r.add(p);
        if (lat != 0) r.sort(Comparator.comparingDouble(p -> dist(lat, lon, p.lat, p.lon)));
        return r;
    }

    static List<Object> streetPois(Map<String, String> q) {
        List<Object> r = new ArrayList<>();
        for (Place p : findPlaces(s(q, "text"), num(q, "lat", 0), num(q, "lon", 0), null))
            r.add(o("Concelho", p.conc, "Nome", p.name, "Categoria", p.cat, "SLL", p.lat + "," + p.lon,
                    "Freguesia", p.parish, "Morada", p.addr));
        return r;
    }

    static List<Object> suggest(Map<String, String> q) {
        double[] box = null;
        double lat = 0, lon = 0;
        if (!s(q, "in").isEmpty()) {
            box = Arrays.stream(s(q, "in").split(",")).mapToDouble(Double::parseDouble).toArray();
            lat = (box[1] + box[3]) / 2;
            lon = (box[0] + box[2]) / 2;
        } else if (!s(q, "at").isEmpty()) {
            String[] a = s(q, "at").split(",");
            lat = Double.parseDouble(a[0]);
            lon = Double.parseDouble(a[1]);
        }
        List<Object> r = new ArrayList<>();
        for (Place p : findPlaces(s(q, "q"), lat, lon, box))
            if (r.size() < 10)
                r.add(o("title", p.name, "vicinity", p.addr + "<br/>" + p.parish + ", " + p.conc, "category", p.cat,
                        "lat", p.lat, "lon", p.lon));
        return r;
    }

    // ------------------------------------------------------------------ GeoJSON

    static Map<String, Object> geo(List<Object> features, Map<String, String> q) {
        double lat = num(q, "lat", 0), lon = num(q, "lon", 0);
        List<Object> r = new ArrayList<>();
        for (Object f : features)
            if (lat == 0 || nearCoords(((Map<?, ?>) ((Map<?, ?>) f).get("geometry")).get("coordinates"), lat, lon)) r.add(f);
        return o("type", "FeatureCollection", "features", r);
    }

    static boolean nearCoords(Object c, double lat, double lon) {
        List<?> l = (List<?>) c;
        if (l.get(0) instanceof Number)
            return dist(lat, lon, ((Number) l.get(1)).doubleValue(), ((Number) l.get(0)).doubleValue()) <= GEO_RADIUS;
        for (Object x : l) if (nearCoords(x, lat, lon)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> restrictions() {
        List<Object> r = new ArrayList<>();
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        for (Object x : alerts) {
            Map<String, Object> a = (Map<String, Object>) x;
            if (a.get("geometry") == null || at(a, "to", "end").isBefore(LocalDateTime.now(LX))) continue;
            r.add(o("type", "Feature", "geometry", a.get("geometry"),
                    "properties", o("id", String.valueOf(((Number) a.get("Id")).intValue()), "reason", a.get("Titulo"),
                            "description", a.get("Descricao"), "restriction", a.get("restriction"), "impact", a.get("impact"),
                            "startDate", at(a, "from", "start").format(iso), "endDate", at(a, "to", "end").format(iso))));
        }
        return o("type", "FeatureCollection", "features", r);
    }

    // ------------------------------------------------------------------ alerts, news, events

    static LocalDateTime at(Map<String, Object> m, String day, String hhmm) {
        Object d = m.get(day);
        return LocalDate.now(LX).plusDays(d == null ? 0 : ((Number) d).longValue()).atStartOfDay()
                .plusMinutes(m.get(hhmm) == null ? 0 : hm((String) m.get(hhmm)));
    }

    static String plain(Object html) {
        return html == null ? "" : html.toString().replaceAll("<[^>]*>", "").trim();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> alertList() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"), fd = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        LocalDateTime now = LocalDateTime.now(LX);
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object x : alerts) {
            Map<String, Object> a = (Map<String, Object>) x;
            if (at(a, "to", "end").isBefore(now)) continue;
            r.add(o("Id", ((Number) a.get("Id")).intValue(), "TipoId", 1, "Tipo", a.get("Tipo"), "Titulo", a.get("Titulo"),
                    "Subtitulo", a.get("Subtitulo"), "Descricao", a.get("Descricao"), "Link", "", "ImageUrl", "",
                    "DataIni", at(a, "from", "start").format(f), "DataFim", at(a, "to", "end").format(f),
                    "Lat", a.getOrDefault("Lat", 0), "Lon", a.getOrDefault("Lon", 0), "Fonte", a.get("Fonte")));
        }
        for (Object x : news) {
            Map<String, Object> n = (Map<String, Object>) x;
            String text = plain(n.get("bodyPT"));
            r.add(o("Id", ((Number) n.get("id")).intValue(), "TipoId", 2, "Tipo", "Notícia", "Titulo", n.get("titlePT"),
                    "Subtitulo", text.length() > 90 ? text.substring(0, 87) + "..." : text, "Descricao", text,
                    "Link", n.get("link"), "ImageUrl", "", "DataIni", at(n, "day", "").format(fd), "DataFim", "",
                    "Lat", 0, "Lon", 0, "Fonte", ""));
        }
        for (Object x : events) {
            Map<String, Object> e = (Map<String, Object>) x;
            if (at(e, "to", "end").isBefore(now)) continue;
            r.add(o("Id", ((Number) e.get("id")).intValue(), "TipoId", 3, "Tipo", "Evento", "Titulo", e.get("title"),
                    "Subtitulo", e.get("nameplace"), "Descricao", plain(e.get("descriptionPT")), "Link", e.get("link"),
                    "ImageUrl", "", "DataIni", at(e, "from", "start").format(f), "DataFim", at(e, "to", "end").format(f),
                    "Lat", e.get("lat"), "Lon", e.get("lon"), "Fonte", ""));
        }
        return r;
    }

    static List<Object> alerts(Map<String, String> q) {
        String tipo = s(q, "tipo");
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> a : alertList()) if (tipo.isEmpty() || tipo.equals(String.valueOf(a.get("TipoId")))) r.add(a);
        return r;
    }

    static Object alertDetail(Map<String, String> q) {
        int id = (int) num(q, "id", -1);
        String tipo = norm(s(q, "tipo"));
        for (Map<String, Object> a : alertList())
            if ((Integer) a.get("Id") == id && (tipo.isEmpty() || norm(String.valueOf(a.get("Tipo"))).equals(tipo)))
                return List.of(a);
        return null;
    }

    @SuppressWarnings("unchecked")
    static Object eventDetail(Map<String, String> q, String base) {
        int id = (int) num(q, "id", -1);
        DateTimeFormatter fd = DateTimeFormatter.ofPattern("dd-MM-yyyy"), ft = DateTimeFormatter.ofPattern("HH:mm");
        for (Object x : events) {
            Map<String, Object> e = (Map<String, Object>) x;
            if (((Number) e.get("id")).intValue() != id) continue;
            LocalDateTime a = at(e, "from", "start"), b = at(e, "to", "end");
            String dates = e.get("from").equals(e.get("to")) ? a.format(fd) + " " + a.format(ft) + " - " + b.format(ft)
                    : a.format(fd) + " a " + b.format(fd) + ", " + a.format(ft) + " - " + b.format(ft);
            return o("id", id, "title", e.get("title"), "descriptionPT", e.get("descriptionPT"),
                    "descriptionEN", e.get("descriptionEN"), "eventdate", a.format(fd), "dates", dates,
                    "nameplace", e.get("nameplace"), "link", e.get("link"), "location", o("Lon", e.get("lon"), "Lat", e.get("lat")),
                    "logo", e.get("logo") == null ? null : base + "GetEventLogo?id=" + id);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Object eventLogo(Map<String, String> q) throws IOException {
        int id = (int) num(q, "id", -1);
        for (Object x : events) {
            Map<String, Object> e = (Map<String, Object>) x;
            if (((Number) e.get("id")).intValue() == id && e.get("logo") != null)
                return Tiles.png(96, Integer.parseInt(((String) e.get("logo")).substring(1), 16));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> newsList() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object x : news) r.add((Map<String, Object>) x);
        r.sort(Comparator.comparingDouble(n -> -((Number) n.get("day")).doubleValue()));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : r)
            out.add(o("id", ((Number) n.get("id")).intValue(), "titlePT", n.get("titlePT"), "titleEN", n.get("titleEN")));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object newsDetail(Map<String, String> q) {
        int id = (int) num(q, "id", -1);
        for (Object x : news) {
            Map<String, Object> n = (Map<String, Object>) x;
            if (((Number) n.get("id")).intValue() == id)
                return o("id", id, "titlePT", n.get("titlePT"), "titleEN", n.get("titleEN"), "bodyPT", n.get("bodyPT"),
                        "bodyEN", n.get("bodyEN"), "link", n.get("link"));
        }
        return null;
    }

    // ------------------------------------------------------------------ fares

    static List<Object> faresByConc(Map<String, String> q) {
        String c = s(q, "concelho");
        List<Object> r = new ArrayList<>();
        for (Fare f : fares)
            if (f.conc.equals("*") || norm(f.conc).equals(norm(c)))
                r.add(o("Concelho", f.conc.equals("*") ? c : f.conc, "Tipo", f.tipo, "Titulo", f.title, "Descricao", f.desc,
                        "Operador", f.op == 0 ? "Todos os operadores" : ops.get(f.op).name, "Zona", f.zone,
                        "Preco", String.format(Locale.ROOT, "%.2f €", f.price).replace('.', ','), "Link", f.link));
        return r;
    }

    static double fare(Line l, Stop a, Stop b) {
        double best = -1, any = Double.MAX_VALUE;
        for (Fare f : fares)
            if (f.op == l.op && f.tipo.equals("Bilhete")) {
                any = Math.min(any, f.price);
                if (f.conc.equals(a.conc) || f.conc.equals(b.conc)) best = Math.max(best, f.price);
            }
        return best >= 0 ? best : any == Double.MAX_VALUE ? 0 : any;
    }

    // ------------------------------------------------------------------ users and uploads

    static Map<String, Object> newUser(Map<String, String> q) {
        String uid = s(q, "uid");
        if (uid.isEmpty()) throw new IllegalArgumentException("uid");
        Map<String, Object> u = users.computeIfAbsent(uid, k -> o("Uid", k, "Id", users.size() + 1,
                "Token", UUID.randomUUID().toString(), "vFav", 0, "vPer", 0, "vPar", 0, "vCar", 0,
                "Paragens", new ArrayList<>(), "Percursos", new ArrayList<>(), "Carreiras", new ArrayList<>(), "Locais", new ArrayList<>()));
        synchronized (u) {
            u.put("Name", s(q, "name"));
            u.put("Email", s(q, "email"));
            return new LinkedHashMap<>(u);
        }
    }

    @SuppressWarnings("unchecked")
    static Txt upload(Map<String, String> q, String list, String counter) {
        Map<String, Object> u = users.get(s(q, "uid"));
        if (u == null || !u.get("Token").equals(s(q, "token"))) throw new SecurityException("wrong uid or token");
        Map<String, Object> item = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : q.entrySet())
            if (!e.getKey().equals("uid") && !e.getKey().equals("token"))
                item.put(e.getKey(), e.getValue().equals("true") || e.getValue().equals("false") ? (Object) Boolean.valueOf(e.getValue()) : e.getValue());
        synchronized (u) {
            List<Object> l = (List<Object>) u.get(list);
            l.add(item);
            u.put(counter, l.size());
        }
        return new Txt("OK");
    }

    // ------------------------------------------------------------------ route planning

    static final class Itin {
        Line a, b; int i, x, y, j, ta = -1, tb = -1, start, end, w1, wc, w2; double walk;
        int changes() { return b == null ? 0 : 1; }
    }

    static List<Object> calc(Map<String, String> q) {
        double lat1 = num(q, "lat1", 0), lon1 = num(q, "lon1", 0), lat2 = num(q, "lat2", 0), lon2 = num(q, "lon2", 0);
        boolean pt = s(q, "lang").isEmpty() || s(q, "lang").startsWith("pt"), departAt = !s(q, "iOpt").equals("0");
        boolean realTime = s(q, "realTime").equals("true");
        String modos = (s(q, "modos") + "1111").substring(0, 4);
        Set<Integer> opsSet = new HashSet<>();
        for (String op : s(q, "ops").split("[,;\\s]+")) if (!op.isEmpty()) opsSet.add(Integer.parseInt(op));
        int tipo = (int) num(q, "tipoPercurso", 1), t = time(q, "hora");
        LocalDate d = date(q, "data", "dd-MM-yyyy");
        Map<Stop, Double> near1 = new HashMap<>(), near2 = new HashMap<>();
        for (Stop s : stops.values()) {
            double a = dist(lat1, lon1, s.lat, s.lon) * WALK_FACTOR, b = dist(lat2, lon2, s.lat, s.lon) * WALK_FACTOR;
            if (a <= MAX_WALK) near1.put(s, a);
            if (b <= MAX_WALK) near2.put(s, b);
        }
        Map<String, Itin> best = new HashMap<>();
        // after the last service of the day, a departure plan takes the next day's first trips
        for (int dia = 0; dia < 2 && best.isEmpty() && (dia == 0 || departAt); dia++) {
            if (dia == 1) { d = d.plusDays(1); t = 0; }
            for (Line a : lines) {
                if (!allowed(a, modos, opsSet)) continue;
                for (int i = 0; i < a.st.size() - 1; i++) {
                    if (!near1.containsKey(a.st.get(i))) continue;
                    for (int x = i + 1; x < a.st.size(); x++) {
                        Stop sx = a.st.get(x);
                        if (near2.containsKey(sx)) keep(best, plan(a, i, x, null, 0, 0, near1, near2, d, t, departAt), departAt);
                        for (Stop sy : sx.near)
                            for (Line b : sy.lines) {
                                if (b == a || b == a.rev || !allowed(b, modos, opsSet)) continue;
                                int y = indexOf(b, sy);
                                for (int j = y + 1; j < b.st.size(); j++)
                                    if (near2.containsKey(b.st.get(j)))
                                        keep(best, plan(a, i, x, b, y, j, near1, near2, d, t, departAt), departAt);
                            }
                    }
                }
            }
        }
        List<Itin> found = new ArrayList<>(best.values());
        Comparator<Itin> order = departAt ? Comparator.comparingInt((Itin it) -> it.end).thenComparingInt(it -> -it.start)
                : Comparator.comparingInt((Itin it) -> -it.start).thenComparingInt(it -> it.end);
        order = order.thenComparingInt(Itin::changes).thenComparingDouble(it -> it.walk);
        if (tipo == 2) order = Comparator.comparingInt(Itin::changes).thenComparing(order);
        if (tipo == 4) order = Comparator.comparingDouble((Itin it) -> it.walk).thenComparing(order);
        found.sort(order);
        List<Object> r = new ArrayList<>();
        for (Itin it : found)
            if (r.size() < 5 && (departAt ? it.end <= found.get(0).end + 30 : it.start >= found.get(0).start - 30))
                r.add(route(it, lat1, lon1, lat2, lon2, d, pt, realTime));
        return r;
    }

    static boolean allowed(Line l, String modos, Set<Integer> opsSet) {
        if (l.air || !opsSet.isEmpty() && !opsSet.contains(l.op)) return false;
        int flag = l.mode() == 1 ? 0 : l.mode() == 4 ? 1 : l.mode() == 3 ? 2 : 3;
        return modos.charAt(flag) == '1';
    }

    static void keep(Map<String, Itin> best, Itin it, boolean departAt) {
        if (it == null) return;
        String key = it.a.id + ">" + (it.b == null ? "" : it.b.id);
        Itin old = best.get(key);
        if (old == null || (departAt ? it.end < old.end || it.end == old.end && it.start > old.start
                : it.start > old.start || it.start == old.start && it.end < old.end)) best.put(key, it);
    }

    /** One itinerary on the pattern: line a from stop i to x, then (b non-null) line b from y to j. */
    static Itin plan(Line a, int i, int x, Line b, int y, int j, Map<Stop, Double> near1, Map<Stop, Double> near2,
                     LocalDate d, int t, boolean departAt) {
        Itin it = new Itin();
        it.a = a; it.i = i; it.x = x; it.b = b; it.y = y; it.j = j;
        it.w1 = walkMin(near1.get(a.st.get(i)));
        Stop last = b == null ? a.st.get(x) : b.st.get(j);
        it.w2 = walkMin(near2.get(last));
        double wc = b == null ? 0 : dist(a.st.get(x), b.st.get(y)) * WALK_FACTOR;
        it.wc = walkMin(wc);
        it.walk = near1.get(a.st.get(i)) + near2.get(last) + wc;
        int[] da = a.deps(d);
        if (departAt) return ride(it, first(da, a.off[i], t + it.w1 + 1), d) ? it : null;
        for (int ta = da.length - 1; ta >= 0 && da[ta] + a.off[i] > t - 240; ta--)
            if (ride(it, ta, d) && it.end <= t) return it;
        return null;
    }

    static boolean ride(Itin it, int ta, LocalDate d) {
        if (ta < 0) return false;
        int[] da = it.a.deps(d);
        it.ta = ta;
        it.start = da[ta] + it.a.off[it.i] - it.w1 - 1;
        int arr = da[ta] + it.a.off[it.x];
        if (it.b != null) {
            int[] db = it.b.deps(d);
            it.tb = first(db, it.b.off[it.y], arr + it.wc + 1);
            if (it.tb < 0) return false;
            arr = db[it.tb] + it.b.off[it.j];
        }
        it.end = arr + it.w2;
        return true;
    }

    static Map<String, Object> route(Itin it, double lat1, double lon1, double lat2, double lon2, LocalDate d, boolean pt, boolean realTime) {
        List<Object> secs = new ArrayList<>();
        double[] tot = new double[3];
        Stop s0 = it.a.st.get(it.i), sx = it.a.st.get(it.x);
        int t0 = it.start;
        secs.add(walk(lat1, lon1, s0.lat, s0.lon, t0, t0 + it.w1, s0.name, pt, tot));
        secs.add(leg(it.a, it.i, it.x, it.a.deps(d)[it.ta], t0 + it.w1, null, pt, realTime, tot));
        int arr = it.a.deps(d)[it.ta] + it.a.off[it.x];
        Stop end = sx;
        if (it.b != null) {
            Stop sy = it.b.st.get(it.y);
            if (sy != sx) secs.add(walk(sx.lat, sx.lon, sy.lat, sy.lon, arr, arr + it.wc, sy.name, pt, tot));
            secs.add(leg(it.b, it.y, it.j, it.b.deps(d)[it.tb], arr + (sy != sx ? it.wc : 0), it.a, pt, realTime, tot));
            end = it.b.st.get(it.j);
            arr = it.b.deps(d)[it.tb] + it.b.off[it.j];
        }
        secs.add(walk(end.lat, end.lon, lat2, lon2, arr, it.end, pt ? "destino" : "destination", pt, tot));
        double minLat = Math.min(lat1, lat2), maxLat = Math.max(lat1, lat2), minLon = Math.min(lon1, lon2), maxLon = Math.max(lon1, lon2);
        for (Object sec : secs)
            for (Object line : (List<?>) ((Map<?, ?>) sec).get("CoordsList"))
                for (Object c : (List<?>) line) {
                    double la = (Double) ((Map<?, ?>) c).get("Lat"), lo = (Double) ((Map<?, ?>) c).get("Lon");
                    minLat = Math.min(minLat, la); maxLat = Math.max(maxLat, la); minLon = Math.min(minLon, lo); maxLon = Math.max(maxLon, lo);
                }
        int mins = it.end - it.start;
        boolean rt = false;
        for (Object sec : secs) rt |= "1".equals(((Map<?, ?>) sec).get("TempoReal"));
        return o("BeginDateTime_str", hm(it.start), "EndDateTime_str", hm(it.end),
                "TravelTime_str", mins >= 60 ? String.format("%dh%02dmin", mins / 60, mins % 60) : mins + "min",
                "Distance", Math.round(tot[0]), "Price", Math.round(tot[1] * 100) / 100.0, "CO2", Math.round(tot[2] * 1000) / 1000.0,
                "StopOvers", String.valueOf(it.changes()), "RealTime", rt ? "1" : "0",
                "Extents", o("Coord1", o("Lon", minLon, "Lat", minLat), "Coord2", o("Lon", maxLon, "Lat", maxLat)),
                "RouteSections", secs);
    }

    static Map<String, Object> walk(double la, double lo, double lb, double lob, int from, int to, String target, boolean pt, double[] tot) {
        long m = Math.round(dist(la, lo, lb, lob) * WALK_FACTOR);
        tot[0] += m;
        return o("BeginDateTime_str", hm(from), "EndDateTime_str", hm(to), "TravelMode", "Pedestrian", "TravelModeImg", "",
                "Distance", m, "Price", 0.0, "WaitingTime", "", "TravelTime", hms(to - from),
                "Description", (pt ? "Caminhar " + m + " m até " : "Walk " + m + " m to ") + target,
                "OperatorId", "0", "OperatorName", "Pedestrian", "OperatorRoute", "",
                "BeginShortDescription", (pt ? "Ir até " : "Goto ") + target, "EndShortDescription", "", "TempoReal", "0",
                "CoordsList", List.of(List.of(o("Lon", lo, "Lat", la), o("Lon", lob, "Lat", lb))));
    }

    static Map<String, Object> leg(Line l, int i, int j, int dep0, int atStop, Line prev, boolean pt, boolean realTime, double[] tot) {
        Stop a = l.st.get(i), b = l.st.get(j);
        int dep = dep0 + l.off[i], arr = dep0 + l.off[j];
        double m = km(l, i, j) * 1000, price = prev != null && prev.op == l.op ? 0 : fare(l, a, b);
        double[] co2 = {0, 0.068, 0.03, 0.04, 0.15};
        tot[0] += m; tot[1] += price; tot[2] += m / 1000 * co2[l.mode()];
        String[] kind = l.mode() == 1 ? new String[]{"paragem", "stop"} : l.mode() == 4 ? new String[]{"terminal", "terminal"}
                : new String[]{"estação", "station"};
        List<Object> coords = new ArrayList<>();
        for (int k = i; k <= j; k++) coords.add(coord(l.st.get(k)));
        String mode = l.mode() == 1 ? "Bus" : l.mode() == 2 ? "Underground" : l.mode() == 3 ? "Train" : "Boat";
        return o("BeginDateTime_str", hm(dep), "EndDateTime_str", hm(arr), "TravelMode", mode, "TravelModeImg", "",
                "Distance", Math.round(m), "Price", price, "WaitingTime", String.format("%02d:%02d", (dep - atStop) / 60, (dep - atStop) % 60),
                "TravelTime", hms(arr - dep),
                "Description", l.name + ": " + a.name + " " + hm(dep) + " - " + b.name + " " + hm(arr),
                "OperatorId", String.valueOf(l.op), "OperatorName", ops.get(l.op).sigla, "OperatorRoute", l.name,
                "BeginShortDescription", (pt ? "Ir até " + kind[0] + " " : "Goto " + kind[1] + " ") + a.name,
                "EndShortDescription", (pt ? "Sair na " : "Exit on ") + b.name,
                "TempoReal", realTime && ops.get(l.op).rt ? "1" : "0", "CoordsList", List.of(coords));
    }

    // ------------------------------------------------------------------ helpers

    static int mode(int op) { return op == 99 ? 5 : op % 10; }

    static int tr(Line l, int minutesAhead) { return ops.get(l.op).rt && minutesAhead <= 30 ? 1 : 0; }

    static int indexOf(Line l, Stop s) { return l.st.indexOf(s); }

    static int first(int[] deps, int off, int from) {
        for (int i = 0; i < deps.length; i++) if (deps[i] + off >= from) return i;
        return -1;
    }

    static int walkMin(double m) { return (int) Math.ceil(m / WALK_M_MIN); }

    static double km(Line l, int i, int j) {
        double m = 0;
        for (int k = i; k < j; k++) m += dist(l.st.get(k), l.st.get(k + 1));
        return Math.round(m / 100) / 10.0;
    }

    static double dist(Stop a, Stop b) { return dist(a.lat, a.lon, b.lat, b.lon); }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static int hm(String s) {
        String[] p = s.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static String hm(int m) { return String.format("%02d:%02d", (m / 60) % 24, m % 60); }

    static String hms(int m) { return String.format("%02d:%02d:00", m / 60, m % 60); }

    static String wcf(LocalDate d, int min) {
        return "/Date(" + d.atStartOfDay(LX).plusMinutes(min).toInstant().toEpochMilli() + ")/";
    }

    static Map<String, Object> coord(Stop s) { return o("Lon", s.lon, "Lat", s.lat); }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static Map<?, ?> props(Object feature) { return (Map<?, ?>) ((Map<?, ?>) feature).get("properties"); }

    static double fLat(Object f) { return ((Number) ((List<?>) ((Map<?, ?>) ((Map<?, ?>) f).get("geometry")).get("coordinates")).get(1)).doubleValue(); }

    static double fLon(Object f) { return ((Number) ((List<?>) ((Map<?, ?>) ((Map<?, ?>) f).get("geometry")).get("coordinates")).get(0)).doubleValue(); }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------ data

    static List<String[]> csv(Path dir, String file) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) r.add(l.split(";", -1));
        return r;
    }

    @SuppressWarnings("unchecked")
    static List<Object> jsonFile(Path dir, String file) throws IOException {
        Object v = new Json(Files.readString(dir.resolve(file), StandardCharsets.UTF_8)).value();
        return v instanceof Map ? (List<Object>) ((Map<String, Object>) v).get("features") : (List<Object>) v;
    }

    static synchronized void load(Path dir) throws IOException {
        Map<Integer, Op> om = new HashMap<>();
        for (String[] c : csv(dir, "operators.csv")) {
            Op op = new Op();
            op.cod = Integer.parseInt(c[0]); op.name = c[1]; op.sigla = c[2]; op.rt = c[3].equals("1");
            om.put(op.cod, op);
        }
        ops = om;
        Map<String, Stop> st = new LinkedHashMap<>();
        for (String[] c : csv(dir, "stops.csv")) {
            Stop s = new Stop();
            s.cod = c[0]; s.codOp = c[1]; s.name = c[2]; s.op = Integer.parseInt(c[3]);
            s.lat = Double.parseDouble(c[4]); s.lon = Double.parseDouble(c[5]); s.conc = c[6];
            st.put(s.cod, s);
        }
        stops = st;
        for (Stop a : st.values())
            for (Stop b : st.values()) if (dist(a, b) <= MAX_CHANGE) a.near.add(b);
        List<Line> ls = new ArrayList<>();
        for (String[] c : csv(dir, "lines.csv")) {
            Line a = line(Integer.parseInt(c[0]), c, c[6], false), b = line(Integer.parseInt(c[1]), c, c[7], true);
            a.rev = b; b.rev = a;
            ls.add(a); ls.add(b);
        }
        List<Flight> fl = new ArrayList<>();
        Set<Integer> airLines = new TreeSet<>();
        for (String[] c : csv(dir, "flights.csv")) {
            Flight f = new Flight();
            f.line = Integer.parseInt(c[0]); f.code = c[1]; f.airline = c[2];
            f.from = c[3]; f.fLat = Double.parseDouble(c[4]); f.fLon = Double.parseDouble(c[5]); f.dep = hm(c[6]);
            f.to = c[7]; f.tLat = Double.parseDouble(c[8]); f.tLon = Double.parseDouble(c[9]); f.arr = hm(c[10]); f.days = c[11];
            if (f.arr < f.dep) f.arr += 1440;
            fl.add(f);
            airLines.add(f.line);
        }
        for (int id : airLines) {
            Line l = new Line();
            l.id = id; l.op = 99; l.air = true; l.zone = ""; l.zoneId = "";
            l.name = "Aeroporto de " + (id % 10 == 1 ? fl.stream().filter(f -> f.line == id).findFirst().get().from + " - Partidas"
                    : fl.stream().filter(f -> f.line == id).findFirst().get().to + " - Chegadas");
            ls.add(l);
        }
        ls.sort(Comparator.comparing((Line l) -> l.air).thenComparingInt(l -> l.op).thenComparingInt(l -> l.type));
        lines = ls;
        flights = fl;
        List<Place> pl = new ArrayList<>();
        for (String[] c : csv(dir, "places.csv")) {
            Place p = new Place();
            p.name = c[0]; p.cat = c[1]; p.addr = c[2]; p.parish = c[3]; p.conc = c[4];
            p.lat = Double.parseDouble(c[5]); p.lon = Double.parseDouble(c[6]);
            pl.add(p);
        }
        places = pl;
        List<Fare> fa = new ArrayList<>();
        for (String[] c : csv(dir, "fares.csv")) {
            Fare f = new Fare();
            f.conc = c[0]; f.op = Integer.parseInt(c[1]); f.tipo = c[2]; f.title = c[3]; f.desc = c[4]; f.zone = c[5];
            f.price = Double.parseDouble(c[6]); f.link = c[7];
            fa.add(f);
        }
        fares = fa;
        alerts = jsonFile(dir, "alerts.json");
        news = jsonFile(dir, "news.json");
        events = jsonFile(dir, "events.json");
        bikes = jsonFile(dir, "bikes.geojson");
        lanes = jsonFile(dir, "ciclovias.geojson");
    }

    static Line line(int id, String[] c, String name, boolean rev) {
        Line l = new Line();
        l.id = id; l.op = Integer.parseInt(c[2]); l.type = Integer.parseInt(c[3]); l.zone = c[4]; l.zoneId = c[5]; l.name = name;
        String[] s = c[8].trim().split(" "), m = c[9].trim().split(" ");
        int n = s.length, total = Integer.parseInt(m[n - 1]);
        l.off = new int[n];
        for (int k = 0; k < n; k++) {
            int src = rev ? n - 1 - k : k;
            Stop stop = stops.get(s[src]);
            if (stop == null) throw new IllegalStateException("lines.csv " + id + ": no stop " + s[src]);
            l.st.add(stop);
            stop.lines.add(l);
            l.off[k] = rev ? total - Integer.parseInt(m[src]) : Integer.parseInt(m[src]);
        }
        l.wd = periods(c[10]);
        l.we = periods(c[11]);
        return l;
    }

    static int[] periods(String p) {
        TreeSet<Integer> t = new TreeSet<>();
        for (String x : p.trim().split(" ")) {
            String[] a = x.split("[-/]");
            for (int m = hm(a[0]); m <= hm(a[1]); m += Integer.parseInt(a[2])) t.add(m);
        }
        return t.stream().mapToInt(Integer::intValue).toArray();
    }

    // ------------------------------------------------------------------ JSON

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        json(b, v);
        return b.toString();
    }

    static void json(StringBuilder b, Object v) {
        if (v == null || v instanceof Boolean || v instanceof Integer || v instanceof Long) b.append(v);
        else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d); else b.append(d);
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                str(b, e.getKey().toString());
                b.append(':');
                json(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object x : (Collection<?>) v) { b.append(sep); sep = ","; json(b, x); }
            b.append(']');
        } else str(b, v.toString());
    }

    static void str(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Reads the data files' JSON: objects, arrays, strings, numbers (as Double), true, false, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = string(); ws(); i++; m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int j = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(j, i));
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
