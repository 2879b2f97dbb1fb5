/*
 * Parses a JSON catalogue document into an ordered list of titles, each with its playback sources,
 * episodes and derived flags. The constructor walks the movies array and builds one Title per
 * usable entry. Title extends Media, whose constructor sorts each video URL into either the
 * sources list or the single embed link. The static helpers text, url and language normalize raw
 * fields for every constructor here and are also used by CatalogueDiscovery.
 */
package watch.yama.tv;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {
    static final String ORIGIN = "https://www.northlight.example";
    /**
     * Filled once by the constructor in first-seen order, with at most one title per id.
     */
    final List<Title> titles = new ArrayList<>();
    /**
     * Never null: an absent or non-object settings value becomes an empty object, so callers can
     * use optX defaults freely.
     */
    final JSONObject settings;

    Catalogue(String source) throws JSONException {
        JSONObject root = new JSONObject(source);
        JSONArray movies = root.optJSONArray("movies");
        // A document without a movies array is rejected outright, whereas bad individual entries
        // are only skipped.
        if (movies == null) throw new JSONException("Missing movies");
        settings = root.optJSONObject("settings") == null ? new JSONObject() : root.optJSONObject("settings");
        LinkedHashMap<String, Title> unique = new LinkedHashMap<>();
        for (int i = 0; i < movies.length(); i++) {
            JSONObject item = movies.optJSONObject(i);
            // Entries that are not objects or have a blank id are dropped before a Title is built.
            if (item == null || text(item, "id").isEmpty()) continue;
            Title title = new Title(item);
            // putIfAbsent keeps the first entry for a repeated id, and the LinkedHashMap keeps the
            // original order, so ids a, b, a give titles a, b built from the first a.
            unique.putIfAbsent(title.id, title);
        }
        titles.addAll(unique.values());
    }

    /**
     * Linear scan that returns null when no title has the id.
     */
    Title find(String id) {
        for (Title title : titles) if (title.id.equals(id)) return title;
        return null;
    }

    /**
     * Returns an empty string for a missing key or a JSON null, otherwise the value as a trimmed
     * string, so callers test isEmpty instead of null.
     */
    static String text(JSONObject item, String key) {
        return item.isNull(key) ? "" : item.optString(key, "").trim();
    }

    /**
     * Resolves relative links against ORIGIN and accepts only absolute https URLs that have a host
     * and no user info; every other input, including a parse error, yields an empty string.
     */
    static String url(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            URI uri = new URI(raw);
            if (!uri.isAbsolute()) uri = URI.create(Catalogue.ORIGIN + "/").resolve(uri);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return "";
            return uri.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Maps several spellings of three languages onto one code each; anything else is returned
     * lowercased and trimmed, so "EN " becomes "en".
     */
    static String language(String value) {
        String lower = value.trim().toLowerCase(Locale.ROOT);
        if (lower.matches("ps|pus|pashto|پښتو")) return "ps";
        if (lower.matches("fa-af|prs|dari|دری|دري")) return "fa-AF";
        if (lower.matches("fa|per|fas|persian|farsi|فارسی|فارسي")) return "fa";
        return lower;
    }

    /**
     * Common playback data for a title or an episode, with every URL already passed through url,
     * so empty means absent or rejected.
     */
    static class Media {
        final String id, title, description, image, provider, embed;
        final int season, episode; final long introEnd, creditsStart;
        final List<Source> sources = new ArrayList<>();
        final JSONObject json;
        final boolean trailer;
        Media(JSONObject item) {
            json = item;
            trailer = "trailer".equals(text(item, "playbackKind"));
            id = text(item, "id"); title = text(item, "title"); description = text(item, "description");
            image = url(text(item, "image")); provider = text(item, "videoProvider");
            season = item.optInt("seasonNumber", 1); episode = item.optInt("episodeNumber", 1);
            // Marker times are given in seconds and stored in milliseconds, so 90 becomes 90000; a
            // missing key gives 0.
            introEnd = item.optLong("introEndSeconds", 0) * 1000;
            creditsStart = item.optLong("creditsStartSeconds", 0) * 1000;
            String primary = url(text(item, "videoUrl")); String iframe = url(text(item, "videoEmbedUrl"));
            // A primary URL that YouTubeSource.videoId recognizes serves as the embed when no
            // explicit embed URL is set, and it is never added as a source.
            if (iframe.isEmpty() && !YouTubeSource.videoId(primary).isEmpty()) iframe = primary;
            // The source format is forced to "aparat" when AparatSource.videoId recognizes the
            // URL; otherwise the item's videoFormat is used.
            if (!primary.isEmpty() && YouTubeSource.videoId(primary).isEmpty()) sources.add(new Source("primary", primary, text(item, "language"), "", AparatSource.videoId(primary).isEmpty() ? text(item, "videoFormat") : "aparat"));
            JSONArray extra = item.optJSONArray("playbackSources");
            if (extra != null) for (int i = 0; i < extra.length(); i++) {
                JSONObject source = extra.optJSONObject(i); if (source == null) continue;
                String candidate = url(text(source, "url"));
                // Only the first recognized candidate becomes the embed, and only when no embed
                // was set earlier.
                if (iframe.isEmpty() && !YouTubeSource.videoId(candidate).isEmpty()) iframe = candidate;
                // Candidates whose URL is already in sources are skipped, so the same link listed
                // twice yields one source.
                if (!candidate.isEmpty() && YouTubeSource.videoId(candidate).isEmpty() && sources.stream().noneMatch(existing -> existing.url.equals(candidate))) {
                    boolean aparat = !AparatSource.videoId(candidate).isEmpty();
                    sources.add(new Source(text(source, "id"), candidate, text(source, "language"), text(source, "quality"), aparat ? "aparat" : text(source, "format")));
                }
            }
            // An embed that AparatSource.videoId recognizes also becomes a canonical source,
            // unless an existing source already satisfies AparatSource.dynamic.
            if (!AparatSource.videoId(iframe).isEmpty() && sources.stream().noneMatch(AparatSource::dynamic)) {
                sources.add(new Source("aparat", AparatSource.canonical(iframe), text(item, "language"), "", "aparat"));
            }
            embed = iframe;
        }
        /**
         * True when anything can be played, either a direct source or an embed.
         */
        boolean available() { return !sources.isEmpty() || !embed.isEmpty(); }
        /**
         * Key built from media and source ids, so media "m1" with source "primary" gives
         * "progress:m1:primary".
         */
        String progressKey(Source source) { return "progress:" + id + ":" + source.id; }
    }

    static final class Title extends Media {
        final String type, genre, rowId, rowTitle, rowSlug, year, duration, audio, hero, search;
        final boolean featured, trending, upcoming;
        final List<Media> episodes = new ArrayList<>();
        Title(JSONObject item) {
            super(item); type = text(item, "contentType"); genre = text(item, "category");
            rowId = text(item, "rowId"); rowTitle = text(item, "rowTitle");
            rowSlug = text(item, "rowSlug"); year = text(item, "year");
            duration = text(item, "duration"); audio = language(text(item, "language"));
            // Falls back to the card image when there is no usable hero image.
            String publicHero = url(text(item, "heroImage")); hero = publicHero.isEmpty() ? image : publicHero;
            featured = item.optBoolean("featured"); trending = item.optBoolean("trending");
            // Any one of four signals marks a title as upcoming: the flag, the status value, a
            // matching row slug, or a row title matching one of several phrasings in different
            // scripts, all matched case-insensitively.
            upcoming = item.optBoolean("upcoming") || "coming-soon".equals(text(item, "status")) || rowSlug.matches("(?i)coming[- ]soon|upcoming") || rowTitle.matches("(?iu)ډ[ېی]ر\\s*ژر|ژر\\s*راځي|راتلونکي.*|به[\u200c\\s]*زودی|به[\u200c\\s]*زودى|coming[- ]soon|upcoming");
            // Search text joins the title fields, and the loop below appends each episode title,
            // then it is lowercased with Locale.ROOT so matching does not depend on the device
            // locale.
            JSONArray extra = item.optJSONArray("episodes"); StringBuilder searchText = new StringBuilder(title + " " + text(item, "originalTitle") + " " + description + " " + genre + " " + rowTitle + " " + text(item, "cast"));
            if (extra != null) for (int i = 0; i < extra.length(); i++) { JSONObject episode = extra.optJSONObject(i); if (episode != null) { Media media = new Media(episode); episodes.add(media); searchText.append(' ').append(media.title); } }
            search = searchText.toString().toLowerCase(Locale.ROOT);
        }
        boolean series() { return "series".equals(type); }
        boolean playable() { return series() ? episodes.stream().anyMatch(Media::available) : available(); }
        /**
         * Expects a normalized code; asking for "fa-AF" also accepts "fa" audio, and source
         * languages are normalized with language before comparing.
         */
        boolean hasLanguage(String language) { if (audio.equals(language) || language.equals("fa-AF") && audio.equals("fa")) return true; for (Source source : sources) if (language(source.language).equals(language)) return true; return false; }
        /**
         * Returns the first available episode after currentId in list order, skipping unavailable
         * ones; null when currentId is absent or nothing after it can play.
         */
        Media nextAvailable(String currentId) { boolean found = false; for (Media episode : episodes) { if (found && episode.available()) return episode; if (episode.id.equals(currentId)) found = true; } return null; }
        List<Media> season(int number) { List<Media> result = new ArrayList<>(); for (Media episode : episodes) if (episode.season == number) result.add(episode); return result; }
    }

    static final class Source {
        final String id, url, language, quality, format;
        Source(String id, String url, String language, String quality, String format) { this.id = id; this.url = url; this.language = language; this.quality = quality; this.format = format; }
        /**
         * Example: language "fa" and quality "720p" give "fa · 720p"; an empty language shows as
         * "Original".
         */
        String label() { return (language.isEmpty() ? "Original" : language) + (quality.isEmpty() ? "" : " · " + quality); }
    }
}
