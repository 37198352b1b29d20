// Stand-in for the map SDK's search host, as the map-view library (app.map.view) calls it: geocoding, discovery pages
// and categories under /search/, each answer computed from the request and data/map-places.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public final class MapSearch {
    private static final String[][] FIELDS = {{"title", "name", "place"}, {"street", "street", "street"},
            {"district", "district", "district"}, {"city", "city", "city"}};

    private final List<Map<String, Object>> categories;
    private final List<Map<String, Object>> places;

    @SuppressWarnings("unchecked")
    private MapSearch(Map<String, Object> data) {
        categories = (List<Map<String, Object>>) data.get("categories");
        places = (List<Map<String, Object>>) data.get("places");
    }

    /** Adds /search/geocode, /search/discover and /search/categories to the server. */
    @SuppressWarnings("unchecked")
    public static void register(HttpServer server, Path dataDir) {
        MapSearch s;
        try {
            s = new MapSearch((Map<String, Object>) new Json(new String(
                    Files.readAllBytes(dataDir.resolve("map-places.json")), StandardCharsets.UTF_8)).value());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/search/geocode", ex -> s.answer(ex, s::geocode));
        server.createContext("/search/discover", ex -> s.answer(ex, s::discover));
        server.createContext("/search/categories", ex -> s.answer(ex, (e, q) -> s.categories()));
    }

    /** ?q=text, with at=lat,lon[,radius m], bbox=north,west;south,east or location=name as context. */
    private Object geocode(HttpExchange ex, Map<String, String> q) {
        List<String> query = words(q.get("q"));
        if (query.isEmpty()) {
            throw new IllegalArgumentException("q missing");
        }
        double[] at = numbers(q.get("at"));
        double[] box = numbers(q.get("bbox"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> p : places) {
            double lat = (Double) p.get("lat"), lon = (Double) p.get("lon");
            if (box != null && (lat > box[0] || lat < box[2] || lon < box[1] || lon > box[3])
                    || at != null && at.length > 2 && metres(at, p) > at[2]
                    || q.get("location") != null && !text(p.get("district") + " " + p.get("city"))
                    .contains(text(q.get("location")))) {
                continue;
            }
            Map<String, Object> quality = new LinkedHashMap<>();
            Set<String> found = new HashSet<>();
            String level = null;
            for (String[] f : FIELDS) {
                List<String> hits = new ArrayList<>(query);
                hits.retainAll(words((String) p.get(f[0])));
                if (!hits.isEmpty()) {
                    quality.put(f[1], (double) hits.size() / query.size());
                    found.addAll(hits);
                    level = level == null ? f[2] : level;
                }
            }
            if (level == null) {
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("Relevance", (double) found.size() / new HashSet<>(query).size());
            r.put("MatchLevel", level);
            r.put("MatchQuality", quality);
            r.put("location", map("locationId", p.get("id"), "displayPosition", map("latitude", lat, "longitude", lon),
                    "address", map("label", p.get("title") + ", " + p.get("street") + ", " + p.get("city"))));
            r.put("distance", at == null ? null : (int) metres(at, p));
            results.add(r);
        }
        results.sort(Comparator.comparing((Map<String, Object> r) -> -(Double) r.get("Relevance"))
                .thenComparing(r -> r.get("distance") == null ? 0 : (Integer) r.get("distance")));
        results.forEach(r -> r.remove("distance"));
        return map("Result", results);
    }

    /**
     * ?q=text&at=lat,lon&size=n&offset=k: search links for the categories the text names, then the places it names
     * (all places without text), by title. The next and previous URLs carry only the offset.
     */
    private Object discover(HttpExchange ex, Map<String, String> q) {
        List<String> query = words(q.get("q"));
        double[] at = numbers(q.get("at"));
        int size = Integer.parseInt(q.getOrDefault("size", "5"));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> c : categories) {
            if (!query.isEmpty() && named(query, c.get("title") + " " + c.get("id"))) {
                items.add(map("type", "urn:nlp-types:search", "id", c.get("id"), "title", c.get("title")));
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : places) {
            if (query.isEmpty() || named(query, p.get("title") + " " + category(p).get("title"))) {
                found.add(map("type", "urn:nlp-types:place", "id", p.get("id"), "title", p.get("title"),
                        "distance", at == null ? null : (int) metres(at, p)));
            }
        }
        found.sort(Comparator.comparing(i -> (String) i.get("title")));
        items.addAll(found);
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath() + "?offset=";
        Map<String, Object> page = map("offset", offset, "search", map("query", q.get("q"), "at", q.get("at")),
                "items", items.subList(Math.min(offset, items.size()), Math.min(offset + size, items.size())));
        if (offset + size < items.size()) {
            page.put("next", self + (offset + size));
        }
        if (offset > 0) {
            page.put("previous", self + Math.max(0, offset - size));
        }
        return page;
    }

    private Object categories() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : categories) {
            out.add(map("id", c.get("id"), "title", c.get("title"), "type", "urn:nlp-types:category",
                    "within", c.getOrDefault("within", new ArrayList<>())));
        }
        return out;
    }

    private Map<String, Object> category(Map<String, Object> place) {
        for (Map<String, Object> c : categories) {
            if (c.get("id").equals(place.get("category"))) {
                return c;
            }
        }
        return map();
    }

    private static boolean named(List<String> query, String text) {
        List<String> hits = new ArrayList<>(query);
        hits.retainAll(words(text));
        return !hits.isEmpty();
    }

    private static double metres(double[] at, Map<String, Object> p) {
        double la1 = Math.toRadians(at[0]), la2 = Math.toRadians((Double) p.get("lat"));
        double dla = la2 - la1, dlo = Math.toRadians((Double) p.get("lon") - at[1]);
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double[] numbers(String s) {
        return s == null ? null : Arrays.stream(s.split("[,;]")).mapToDouble(Double::parseDouble).toArray();
    }

    /** Lower case, without accents. */
    private static String text(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        if (s != null) {
            for (String t : text(s).split("[^a-z0-9]+")) {
                if (!t.isEmpty()) {
                    w.add(t);
                }
            }
        }
        return w;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    private void answer(HttpExchange ex, BiFunction<HttpExchange, Map<String, String>, Object> f) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        Object body;
        try {
            body = f.apply(ex, q);
        } catch (RuntimeException e) {
            status = 400;
            body = map("error", String.valueOf(e.getMessage()));
        }
        StringBuilder out = new StringBuilder();
        write(out, body);
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof List) {
            String sep = "[";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    /** Reads the data file: objects, arrays, strings, numbers (as Double), true, false and null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (c == '{') {
                            String k = (String) value();
                            space();
                            // The one character after a key is skipped without checking that it is
                            // a colon, where a standard JSON parser rejects anything else in that
                            // place.
                            i++;
                            m.put(k, value());
                        } else {
                            l.add(value());
                        }
                        space();
                    } while (s.charAt(i++) == ',');
                }
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n' || c == 't') {
                            c = c == 'n' ? '\n' : '\t';
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            // Any other bare word goes to Double.valueOf, which also takes forms JSON forbids,
            // such as +1, NaN or Infinity, and turns every number, integers included, into a
            // Double.
            return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w)
                    : (Object) Double.valueOf(w);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
