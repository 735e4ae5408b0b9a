/*
 * Stand-in for the app store's details pages (https://play.google.com/store/apps/details?id=<package>,
 * which CheckingVersionFromGooglePlayTask posts to and scrapes): for a package published here it
 * answers an HTML page with the published version in an itemprop="softwareVersion" element and
 * each line of the published changes as a class="recent-change" element (all on one line, as the
 * store's page had them); for any other package a 404 page. Kept in memory per JVM.
 *
 * Control paths (tests only):
 *   POST /standin/publish    id, version, changes (lines separated by \n): publishes or replaces
 *   POST /standin/unpublish  id: the package has no page any more
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoreStandIn implements HttpHandler {
    private final Map<String, String[]> mApps = new ConcurrentHashMap<String, String[]>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServer.params(ex);
        String id = String.valueOf(p.get("id"));
        String[] app = mApps.get(id);
        String page;
        if (path.equals("/standin/publish")) {
            mApps.put(id, new String[] {p.get("version"), String.valueOf(p.get("changes"))});
            page = "ok";
        } else if (path.equals("/standin/unpublish")) {
            mApps.remove(id);
            page = "ok";
        } else if (path.equals("/store/apps/details") && app != null) {
            StringBuilder changes = new StringBuilder();
            for (String line : app[1].split("\n")) {
                changes.append("<div class=\"recent-change\">").append(escape(line)).append("</div>");
            }
            // The page holds only the title, the what's-new block and the version block, far less
            // than the store's real page. It is given whatever the request method, and every
            // parameter but id is ignored.
            page = "<!DOCTYPE html>\n<html><head><title>" + escape(id) + "</title></head><body>\n"
                    + "<div class=\"details-section whatsnew\"><h3>What's New</h3>\n"
                    + changes + "\n</div>\n"
                    + "<div class=\"details-section metadata\">\n"
                    + "<div class=\"meta-info\"><div class=\"title\">Current Version</div>"
                    + "<div class=\"content\" itemprop=\"softwareVersion\"> " + escape(app[0]) + " </div></div>\n"
                    + "</div>\n</body></html>\n";
        } else {
            StandInServer.send(ex, 404, "text/html; charset=utf-8",
                    "<!DOCTYPE html>\n<html><body>We're sorry, the requested URL was not found on this server.</body></html>\n"
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
