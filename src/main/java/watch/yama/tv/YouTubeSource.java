/*
 * Pulls an 11-character YouTube video ID out of a link and decides whether a catalogue item should
 * play through that embed. videoId accepts only a fixed set of hosts and URL shapes and returns an
 * empty string for anything else, including null or unparseable input. embedded treats that empty
 * string as "no embed".
 */
package watch.yama.tv;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class YouTubeSource {
    private YouTubeSource() {
    }

    /**
     * Only http or https links pass. Links with user info, or with any explicit port other than
     * 443, are rejected.
     */
    static String videoId(String raw) {
        if (raw == null) {
            return "";
        }
        try {
            URI value = new URI(raw.trim());
            if (!"https".equalsIgnoreCase(value.getScheme())
                    && !"http".equalsIgnoreCase(value.getScheme())) {
                return "";
            }
            if (value.getUserInfo() != null || value.getPort() != -1 && value.getPort() != 443) {
                return "";
            }
            String host = value.getHost();
            if (host == null) {
                return "";
            }
            host = host.toLowerCase(Locale.ROOT);
            String path = value.getPath() == null ? "" : value.getPath();
            String id = "";
            // For short links the ID is the first path segment: "/abcdefghijk/x" yields
            // "abcdefghijk".
            if (host.equals("youtu.be")) {
                id = path.startsWith("/") ? path.substring(1).split("/", 2)[0] : "";
            } else if (host.equals("youtube.com") || host.equals("www.youtube.com")
                    || host.equals("m.youtube.com") || host.equals("music.youtube.com")
                    || host.equals("youtube-nocookie.com") || host.equals("www.youtube-nocookie.com")) {
                // The leading slash makes parts[0] empty, and split drops trailing empty parts, so
                // "/embed/abcdefghijk" and "/embed/abcdefghijk/" both give three parts with the ID
                // last.
                String[] parts = path.split("/");
                if (parts.length == 3 && (parts[1].equals("embed") || parts[1].equals("shorts")
                        || parts[1].equals("live") || parts[1].equals("v"))) {
                    id = parts[2];
                } else if (path.equals("/watch") && value.getRawQuery() != null) {
                    // Takes the first v parameter from the raw query and percent-decodes it; a v
                    // with no "=" is skipped.
                    for (String query : value.getRawQuery().split("&")) {
                        String[] pair = query.split("=", 2);
                        if (pair.length == 2 && pair[0].equals("v")) {
                            id = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
                            break;
                        }
                    }
                }
            }
            // Every route ends in this check, so any extracted value that is not exactly 11 of
            // these characters becomes empty.
            return id.matches("[A-Za-z0-9_-]{11}") ? id : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True only when the media has no direct sources and its embed link yields a valid ID.
     */
    static boolean embedded(Catalogue.Media media) {
        return media.sources.isEmpty() && !videoId(media.embed).isEmpty();
    }
}
