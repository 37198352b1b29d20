// Stand-in for the map tile host that the map-view library (app.map.view) asks for base-map tiles:
// /maptile/2.1/maptile/newest/SCHEME/ZOOM/COL/ROW/PIXEL-RATIO/png8?... answers a plain PNG of
// 256 x PIXEL-RATIO pixels square in one colour made from zoom, column and row (no map is drawn).
// A tile outside the grid of its zoom, or a path of another shape, gets 404.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Tiles {
    private Tiles() {
    }

    public static void register(HttpServer server) {
        server.createContext("/maptile/2.1/maptile/newest/", Tiles::handle);
    }

    /** The tile's colour as 0xRRGGBB: neighbours and zoom levels differ. */
    public static int colour(int zoom, int col, int row) {
        int h = zoom * 0x9E3779B1 ^ col * 0x85EBCA77 ^ row * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 13;
        return h & 0xFFFFFF;
    }

    private static void handle(HttpExchange ex) throws IOException {
        // "", maptile, 2.1, maptile, newest, scheme, zoom, col, row, ratio, png8
        String[] p = ex.getRequestURI().getPath().split("/");
        byte[] body = null;
        try {
            int zoom = Integer.parseInt(p[6]), col = Integer.parseInt(p[7]), row = Integer.parseInt(p[8]);
            int ratio = Integer.parseInt(p[9]);
            if (p.length == 11 && p[10].equals("png8") && zoom >= 0 && zoom <= 20 && col >= 0 && row >= 0
                    && col < 1 << zoom && row < 1 << zoom && ratio >= 1 && ratio <= 4) {
                body = png(256 * ratio, colour(zoom, col, row));
            }
        } catch (RuntimeException e) {
            body = null;
        }
        ex.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "image/png");
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** A size x size truecolour PNG in one colour. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] line = new byte[1 + 3 * size];
            for (int i = 0; i < size; i++) {
                line[1 + 3 * i] = (byte) (rgb >> 16);
                line[2 + 3 * i] = (byte) (rgb >> 8);
                line[3 + 3 * i] = (byte) rgb;
            }
            for (int r = 0; r < size; r++) {
                z.write(line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
