/*
 * Ranks catalogue titles for two lists: a top ten drawn from the whole catalogue, and up to twelve
 * titles related to a given one. Both leave out upcoming titles, sort by a computed score in
 * descending order, break score ties by newer numeric year and return a new list. Scores are
 * recomputed inside each comparator call and read raw JSON fields through Catalogue.text.
 */
package watch.yama.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

final class CatalogueDiscovery {
    static List<Catalogue.Title> topTen(Catalogue catalogue) {
        List<Catalogue.Title> ranked = new ArrayList<>();
        // A settings flag can turn the list off; it is shown by default.
        if (!catalogue.settings.optBoolean("showTopTen", true)) return ranked;
        for (Catalogue.Title title : catalogue.titles) if (!title.upcoming) ranked.add(title);
        ranked.sort((left, right) -> { int score = Integer.compare(topScore(right), topScore(left)); return score != 0 ? score : Integer.compare(year(right), year(left)); });
        return new ArrayList<>(ranked.subList(0, Math.min(10, ranked.size())));
    }

    private static int topScore(Catalogue.Title title) {
        // Example: a trending, playable title with a usable image, a description and a duration,
        // but no portrait, feature flag, original flag or episodes, scores 12 + 5 + (5 + 3 + 1 +
        // 1) = 27.
        int artwork = (!title.image.isEmpty() && !title.image.contains("card-rider.") ? 3 : 0) + (!Catalogue.text(title.json, "portraitImage").isEmpty() && !Catalogue.text(title.json, "portraitImage").equals(title.image) ? 1 : 0);
        int completeness = (title.sources.isEmpty() && title.embed.isEmpty() ? 0 : 5) + artwork + (!title.description.isEmpty() ? 1 : 0) + (!title.duration.isEmpty() ? 1 : 0) + (title.featured ? 2 : 0) + Math.min(4, title.episodes.size());
        return (title.trending ? 12 : 0) + (title.featured ? 8 : 0) + (title.playable() ? 5 : 0) + (title.json.optBoolean("original") ? 3 : 0) + completeness;
    }

    static List<Catalogue.Title> related(Catalogue catalogue, Catalogue.Title current) {
        List<Catalogue.Title> result = new ArrayList<>();
        // Only candidates with a positive score qualify, so a title sharing no genre, collection
        // or audio with the current one and differing in series type is left out.
        for (Catalogue.Title title : catalogue.titles) if (!title.id.equals(current.id) && !title.upcoming && relatedScore(current, title) > 0) result.add(title);
        result.sort((left, right) -> { int score = Integer.compare(relatedScore(current, right), relatedScore(current, left)); return score != 0 ? score : Integer.compare(year(right), year(left)); });
        return new ArrayList<>(result.subList(0, Math.min(12, result.size())));
    }

    private static int relatedScore(Catalogue.Title first, Catalogue.Title second) {
        Set<String> firstGenres = genres(first), secondGenres = genres(second); firstGenres.retainAll(secondGenres);
        String firstCollection = Catalogue.text(first.json, "collection"), secondCollection = Catalogue.text(second.json, "collection");
        // Example: a current movie in "Drama" against another movie whose genres include "drama"
        // and whose audio differs scores 4 + 1 = 5.
        return firstGenres.size() * 4 + (!firstCollection.isEmpty() && firstCollection.equals(secondCollection) ? 3 : 0) + (!first.audio.isEmpty() && first.audio.equals(second.audio) ? 1 : 0) + (first.series() == second.series() ? 1 : 0);
    }

    private static Set<String> genres(Catalogue.Title title) { Set<String> result = new HashSet<>(); add(result, title.genre); JSONArray extra = title.json.optJSONArray("secondaryGenres"); if (extra != null) for (int i = 0; i < extra.length(); i++) add(result, extra.optString(i, "")); return result; }
    /**
     * Genres are trimmed and lowercased, so "Drama " and "drama" count as one shared genre.
     */
    private static void add(Set<String> values, String genre) { if (!genre.trim().isEmpty()) values.add(genre.trim().toLowerCase(Locale.ROOT)); }
    /**
     * A year that is not a plain integer sorts as 0, behind every numeric year.
     */
    private static int year(Catalogue.Title title) { try { return Integer.parseInt(title.year); } catch (NumberFormatException ignored) { return 0; } }
}
