/*
 * Recognises video page, embed and metadata-endpoint links and extracts their video id, builds a
 * canonical page link from it, and turns the metadata JSON into a Stream holding an HLS and an MP4
 * address. Every failure returns an empty string instead of throwing, except parse, which throws
 * when neither address passes the filter.
 */
package watch.yama.tv;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AparatSource {
    static final class Stream {
        final String hls;
        final String mp4;
        Stream(String hls, String mp4) { this.hls = hls; this.mp4 = mp4; }
    }

    /**
     * Ids are 3 to 32 ASCII letters or digits, with an optional trailing slash.
     */
    private static final Pattern PAGE = Pattern.compile("^/v/([a-zA-Z0-9]{3,32})/?$");
    private static final Pattern EMBED = Pattern.compile(
            "^/(?:embed/|video/video/embed/videohash/)([a-zA-Z0-9]{3,32})(?:/vt/frame)?/?$");
    private static final Pattern METADATA = Pattern.compile(
            "^/api/aparat/([a-zA-Z0-9]{3,32})/?$");

    /**
     * A source counts as dynamic if it is tagged with the format name or its url yields an id.
     */
    static boolean dynamic(Catalogue.Source source) {
        return "aparat".equals(source.format) || !videoId(source.url).isEmpty();
    }

    static boolean contains(Catalogue.Media media) {
        for (Catalogue.Source source : media.sources) if (dynamic(source)) return true;
        return false;
    }

    /**
     * Returns the id or "", never null; a malformed URI lands in the catch.
     */
    static String videoId(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            Matcher metadata = METADATA.matcher(uri.getPath() == null ? "" : uri.getPath());
            // Because && binds tighter than ||, a metadata path is accepted either as a host-less
            // relative path or over https on one of the app's two hosts, with no user info or port
            // in both cases.
            if (metadata.matches() && uri.getUserInfo() == null && uri.getPort() == -1
                    && (!uri.isAbsolute() && host.isEmpty() && value.startsWith("/api/aparat/")
                    || "https".equalsIgnoreCase(uri.getScheme()) && (host.equals("www.tvapp.example")
                    || host.equals("tvapp.example")))) {
                return metadata.group(1);
            }
            // Other links need https on one of three page hosts, with no port or user info.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getPort() != -1
                    || uri.getUserInfo() != null || !(host.equals("aparat.com")
                    || host.equals("www.aparat.com") || host.equals("m.aparat.com"))) return "";
            Matcher video = PAGE.matcher(uri.getPath());
            if (video.matches()) return video.group(1);
            // Embed paths may carry the extra frame segment, e.g. the path "/embed/abc12/vt/frame"
            // gives "abc12".
            Matcher embed = EMBED.matcher(uri.getPath());
            return embed.matches() ? embed.group(1) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    static String canonical(String value) {
        String id = videoId(value);
        return id.isEmpty() ? "" : "https://www.aparat.com/v/" + id;
    }

    /**
     * Either field may come back "", so callers must check each before use.
     */
    static Stream parse(String json) throws Exception {
        JSONObject data = new JSONObject(json);
        String hls = trusted(data.optString("url", ""), ".m3u8");
        String mp4 = trusted(data.optString("mp4Url", ""), ".mp4");
        if (hls.isEmpty() && mp4.isEmpty()) throw new IllegalArgumentException("No supported Aparat stream");
        return new Stream(hls, mp4);
    }

    /**
     * Keeps a value only if it is at most 8192 chars, https with no port or user info, on the bare
     * domain or a subdomain, and its path ends with the suffix in any case; the query is ignored.
     */
    private static String trusted(String value, String suffix) {
        if (value.length() > 8192) return "";
        try {
            URI uri = new URI(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == -1
                    && uri.getUserInfo() == null && (host.equals("aparat.com") || host.endsWith(".aparat.com"))
                    && uri.getPath().toLowerCase(Locale.ROOT).endsWith(suffix)
                    ? uri.toASCIIString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
