// Stand-in for the race site https://www.marlin.example, for its GET /races/<race id>[/...]/route.gpx: the GPX 1.1
// track is computed from the positions the race server stand-in holds for the tokens of that race (no canned file).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.List;
import org.json.JSONObject;

public class SiteServer implements HttpHandler {
    private final RaceServer race;

    public SiteServer(RaceServer race) { this.race = race; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/"); // "", "races", id, ..., "route.gpx"
        String gpx = p.length > 3 && p[p.length - 1].equals("route.gpx") ? gpx(p[2]) : null;
        if (gpx == null) RaceServer.reply(ex, 404, "not found\n", "text/plain");
        else RaceServer.reply(ex, 200, gpx, "application/gpx+xml");
    }

    /** The race's track, one trkseg per boat (token), or null for an unknown race. */
    public String gpx(String raceId) {
        List<String> tokens = race.tokens(raceId);
        if (tokens == null) return null;
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"stubs\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>")
                .append(raceId).append("</name>\n");
        for (String token : tokens) {
            s.append("<trkseg>\n");
            for (JSONObject q : race.positions(token)) {
                s.append("<trkpt lat=\"").append(q.optString("lat")).append("\" lon=\"").append(q.optString("lon")).append("\">");
                if (q.has("utc")) s.append("<time>").append(q.optString("utc").replace(' ', 'T')).append("Z</time>");
                s.append("</trkpt>\n");
            }
            s.append("</trkseg>\n");
        }
        return s.append("</trk>\n</gpx>\n").toString();
    }
}
