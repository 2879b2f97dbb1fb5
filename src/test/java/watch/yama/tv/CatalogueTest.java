/*
 * Unit tests that pin down Catalogue's parsing rules through public fields and static helpers.
 * They cover a required movies array, bad or duplicate entries, links normalised to https against
 * the catalogue origin, language names mapped to codes, how playback sources are built, upcoming
 * detection, and title search, language and episode helpers.
 */
package watch.yama.tv;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CatalogueTest {
    /**
     * Wraps the given entries in a feed that has only a movies array.
     */
    private static Catalogue feed(String movies) throws Exception { return new Catalogue("{\"movies\":[" + movies + "]}"); }

    private static Catalogue.Title title(String json) throws Exception { return new Catalogue.Title(new JSONObject(json)); }

    private static List<String> ids(List<? extends Catalogue.Media> items) { return items.stream().map(item -> item.id).collect(Collectors.toList()); }

    /**
     * A feed without movies throws. Non-object entries and null or blank ids are skipped, ids are
     * trimmed so " a " becomes "a", and the first entry of a repeated id wins. An absent settings
     * object reads as empty.
     */
    @Test public void parsingNeedsMoviesSkipsBadEntriesAndKeepsTheFirstOfEachId() throws Exception {
        assertThrows(JSONException.class, () -> new Catalogue("{\"settings\":{}}"));
        assertTrue(new Catalogue("{\"movies\":[]}").titles.isEmpty());
        Catalogue catalogue = feed("1, null, {\"id\":\"  \"}, {\"id\":null}, {\"id\":\" a \",\"title\":\"First\"}, {\"id\":\"b\"}, {\"id\":\"a\",\"title\":\"Second\"}");
        assertEquals(Arrays.asList("a", "b"), ids(catalogue.titles));
        assertEquals("First", catalogue.find("a").title);
        assertNull(catalogue.find("c"));
        assertEquals(0, catalogue.settings.length());
    }

    /**
     * Paths with or without a leading slash resolve against the origin, and protocol-relative
     * links gain https. Plain http, user info, spaces, blanks and null all give an empty string.
     */
    @Test public void linksResolveAgainstTheOriginAndOnlyPlainHttpsPasses() {
        assertEquals("https://www.northlight.example/img/a.jpg", Catalogue.url("/img/a.jpg"));
        assertEquals("https://www.northlight.example/img/a.jpg", Catalogue.url("img/a.jpg"));
        assertEquals("https://cdn.example/a.jpg", Catalogue.url("//cdn.example/a.jpg"));
        assertEquals("", Catalogue.url("http://cdn.example/a.jpg"));
        assertEquals("", Catalogue.url("https://user@cdn.example/a.jpg"));
        assertEquals("", Catalogue.url("https://cdn example/a b"));
        assertEquals("", Catalogue.url("  "));
        assertEquals("", Catalogue.url(null));
    }

    /**
     * Names and codes match ignoring case and surrounding spaces; Dari maps to fa-AF, while Farsi
     * maps to plain fa.
     */
    @Test public void languageNamesBecomeCodes() {
        assertEquals("ps", Catalogue.language(" Pashto "));
        assertEquals("ps", Catalogue.language("پښتو"));
        assertEquals("fa-AF", Catalogue.language("fa-af"));
        assertEquals("fa-AF", Catalogue.language("Dari"));
        assertEquals("fa", Catalogue.language("Farsi"));
        assertEquals("en", Catalogue.language("EN"));
    }

    /**
     * A YouTube videoUrl becomes the embed, and the YouTube entry among playbackSources is
     * dropped, leaving one source. Its label joins language and quality with " · ", and its
     * progress key is "progress:" followed by the media id and the source id.
     */
    @Test public void youTubeLinksFillTheEmbedAndOtherLinksBecomeSources() throws Exception {
        Catalogue.Media youtube = new Catalogue.Media(new JSONObject("{\"id\":\"m\",\"videoUrl\":\"https://youtu.be/aBcDeFgHiJk\","
                + "\"playbackSources\":[{\"url\":\"https://www.youtube.com/embed/Qwertyuiop1\"},{\"id\":\"x\",\"url\":\"https://cdn.example/a.mp4\",\"language\":\"fa\",\"quality\":\"720p\",\"format\":\"mp4\"}]}"));
        assertEquals("https://youtu.be/aBcDeFgHiJk", youtube.embed);
        assertEquals(1, youtube.sources.size());
        assertEquals("fa · 720p", youtube.sources.get(0).label());
        assertEquals("progress:m:x", youtube.progressKey(youtube.sources.get(0)));

        // The relative videoUrl resolves to the same URL as the "same" source, and two sources
        // remain. The first takes the mp4 format and the label Original. The aparat page link gets
        // format aparat despite its hls field, and the embed URL adds no third source.
        Catalogue.Media direct = new Catalogue.Media(new JSONObject("{\"id\":\"d\",\"videoUrl\":\"/v/a.mp4\",\"videoFormat\":\"mp4\","
                + "\"playbackSources\":[{\"id\":\"same\",\"url\":\"https://www.northlight.example/v/a.mp4\"},{\"id\":\"ap\",\"url\":\"https://www.aparat.com/v/abc123\",\"format\":\"hls\"}],"
                + "\"videoEmbedUrl\":\"https://www.aparat.com/embed/zzz999\"}"));
        assertEquals(2, direct.sources.size());
        assertEquals("mp4", direct.sources.get(0).format);
        assertEquals("Original", direct.sources.get(0).label());
        assertEquals("aparat", direct.sources.get(1).format);

        // An embed URL alone yields one source: its page URL is rebuilt as /v/ plus the hash, and
        // its id is "aparat".
        Catalogue.Media embedOnly = new Catalogue.Media(new JSONObject("{\"id\":\"e\",\"language\":\"fa\",\"videoEmbedUrl\":\"https://www.aparat.com/video/video/embed/videohash/zzz999/vt/frame\"}"));
        assertEquals("https://www.aparat.com/v/zzz999", embedOnly.sources.get(0).url);
        assertEquals("aparat", embedOnly.sources.get(0).id);
        // An ftp link is rejected, so the media is not available. season defaults to 1, and
        // introEndSeconds is stored in milliseconds, so 90 becomes 90000.
        Catalogue.Media nothing = new Catalogue.Media(new JSONObject("{\"id\":\"n\",\"videoUrl\":\"ftp://x/a.mp4\"}"));
        assertFalse(nothing.available());
        assertEquals(1, nothing.season);
        assertEquals(90000, new Catalogue.Media(new JSONObject("{\"introEndSeconds\":90}")).introEnd);
    }

    /**
     * Row titles count as upcoming only as whole phrases; "Coming soon to you" does not. Three
     * non-English row titles also count.
     */
    @Test public void upcomingComesFromTheFlagStatusRowSlugOrRowTitle() throws Exception {
        assertTrue(title("{\"upcoming\":true}").upcoming);
        assertTrue(title("{\"status\":\"coming-soon\"}").upcoming);
        assertTrue(title("{\"rowSlug\":\"Coming Soon\"}").upcoming);
        assertTrue(title("{\"rowTitle\":\"ډېر ژر\"}").upcoming);
        assertTrue(title("{\"rowTitle\":\"راتلونکي فلمونه\"}").upcoming);
        assertTrue(title("{\"rowTitle\":\"به\u200cزودی\"}").upcoming);
        assertFalse(title("{\"rowTitle\":\"Coming soon to you\"}").upcoming);
        assertFalse(title("{\"rowSlug\":\"drama\"}").upcoming);
    }

    /**
     * Search text is lowercased and includes episode titles and cast. The http heroImage is
     * rejected, so hero falls back to the resolved image. hasLanguage covers the title language
     * and the playback source languages.
     */
    @Test public void titlesSearchLanguagesEpisodesAndSeasons() throws Exception {
        Catalogue.Title series = title("{\"id\":\"s\",\"title\":\"River\",\"contentType\":\"series\",\"language\":\"Dari\",\"cast\":[\"Omid\"],"
                + "\"heroImage\":\"http://x/h.jpg\",\"image\":\"/i.jpg\",\"playbackSources\":[{\"url\":\"https://cdn.example/a.mp4\",\"language\":\"Pashto\"}],"
                + "\"episodes\":[{\"id\":\"e1\",\"title\":\"Night MARKET\",\"videoUrl\":\"https://cdn.example/1.mp4\"},{\"id\":\"e2\"},"
                + "{\"id\":\"e3\",\"seasonNumber\":2,\"videoUrl\":\"https://cdn.example/3.mp4\"}]}");
        assertTrue(series.search.contains("night market"));
        assertTrue(series.search.contains("omid"));
        assertEquals("https://www.northlight.example/i.jpg", series.hero);
        assertEquals("fa-AF", series.audio);
        assertTrue(series.hasLanguage("fa-AF"));
        assertTrue(series.hasLanguage("ps"));
        assertFalse(series.hasLanguage("en"));
        // Plain fa matches a fa-AF request, but not the other way round.
        assertTrue(title("{\"language\":\"fa\"}").hasLanguage("fa-AF"));
        assertFalse(title("{\"language\":\"fa-AF\"}").hasLanguage("fa"));
        // nextAvailable skips e2, which has no video, and returns null after the last episode or
        // for an unknown id. Episodes without a season number fall in season 1.
        assertEquals("e3", series.nextAvailable("e1").id);
        assertNull(series.nextAvailable("e3"));
        assertNull(series.nextAvailable("missing"));
        assertEquals(Arrays.asList("e1", "e2"), ids(series.season(1)));
        assertTrue(series.playable());
        // A series is playable only through an available episode; its own videoUrl does not count.
        assertFalse(title("{\"contentType\":\"series\",\"videoUrl\":\"https://cdn.example/a.mp4\",\"episodes\":[{\"id\":\"e\"}]}").playable());
    }
}
