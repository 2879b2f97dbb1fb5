/*
 * Unit tests for CatalogueDiscovery's top-ten and related lists and for TvNavigation's index
 * arithmetic, which the D-pad handling uses. In that arithmetic, -1 means no position in rows or
 * grids, or the hero above the rows.
 */
package watch.yama.tv;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class DiscoveryNavigationTest {
    private static List<String> ids(List<Catalogue.Title> titles) { return titles.stream().map(t -> t.id).collect(Collectors.toList()); }

    /**
     * The list holds exactly ten: the trending playable title first, then the two titles with
     * images, then the plain titles newest year first down to p4. The upcoming one is left out,
     * and showTopTen false empties the list.
     */
    @Test public void topTenRanksByScoreThenYearLeavesOutUpcomingAndFollowsTheSetting() throws Exception {
        List<String> movies = new ArrayList<>();
        for (int i = 0; i < 11; i++) movies.add("{\"id\":\"p" + i + "\",\"year\":\"" + (2000 + i) + "\"}");
        movies.add("{\"id\":\"hit\",\"trending\":true,\"videoUrl\":\"https://cdn.example/a.mp4\"}");
        movies.add("{\"id\":\"soon\",\"upcoming\":true,\"trending\":true,\"featured\":true}");
        movies.add("{\"id\":\"art\",\"year\":\"1990\",\"image\":\"/a.jpg\"}");
        movies.add("{\"id\":\"rider\",\"year\":\"2030\",\"image\":\"/card-rider.jpg\"}");
        Catalogue catalogue = new Catalogue("{\"movies\":[" + String.join(",", movies) + "]}");
        List<String> top = ids(CatalogueDiscovery.topTen(catalogue));
        assertEquals(Arrays.asList("hit", "art", "rider", "p10", "p9", "p8", "p7", "p6", "p5", "p4"), top);
        assertTrue(CatalogueDiscovery.topTen(new Catalogue("{\"settings\":{\"showTopTen\":false},\"movies\":[{\"id\":\"a\"}]}")).isEmpty());
    }

    /**
     * The source title, the upcoming title and the series are left out. Shared genres, matched
     * across category and secondary genres ignoring case, rank first; collection and language come
     * next; the rest follow newest year first. Fourteen candidates are cut to twelve.
     */
    @Test public void relatedScoresGenresCollectionLanguageAndKindAndKeepsTwelve() throws Exception {
        List<String> movies = new ArrayList<>();
        movies.add("{\"id\":\"me\",\"category\":\"Drama\",\"secondaryGenres\":[\"Family\"],\"collection\":\"c\",\"language\":\"ps\"}");
        movies.add("{\"id\":\"genres\",\"category\":\"family \",\"secondaryGenres\":[\"DRAMA\"],\"year\":\"1\"}");
        movies.add("{\"id\":\"collection\",\"collection\":\"c\",\"language\":\"ps\"}");
        movies.add("{\"id\":\"soon\",\"category\":\"Drama\",\"upcoming\":true}");
        movies.add("{\"id\":\"series\",\"contentType\":\"series\"}");
        for (int i = 0; i < 12; i++) movies.add("{\"id\":\"k" + i + "\",\"year\":\"" + (2000 + i) + "\"}");
        Catalogue catalogue = new Catalogue("{\"movies\":[" + String.join(",", movies) + "]}");
        List<String> related = ids(CatalogueDiscovery.related(catalogue, catalogue.find("me")));
        assertEquals(12, related.size());
        assertEquals(Arrays.asList("genres", "collection", "k11", "k10"), related.subList(0, 4));
        assertFalse(related.contains("me") || related.contains("soon") || related.contains("series"));
    }

    /**
     * With no rows, the result is -1. Going up from row 0 also gives -1, going down from -1 enters
     * row 0, and going down from the last row stays there.
     */
    @Test public void verticalLeavesUpwardsFromTheFirstRowAndStopsAtTheLast() {
        assertEquals(-1, TvNavigation.vertical(0, 1, 0));
        assertEquals(-1, TvNavigation.vertical(0, -1, 3));
        assertEquals(1, TvNavigation.vertical(2, -1, 3));
        assertEquals(0, TvNavigation.vertical(-1, 1, 3));
        assertEquals(2, TvNavigation.vertical(2, 1, 3));
    }

    /**
     * Arguments are index, direction, columns, grid flag, right-to-left flag and count.
     * Right-to-left reverses the step, the grid flag stops moves across a row edge (3 with 4
     * columns), and the last index or -1 stays put.
     */
    @Test public void horizontalMirrorsForRtlAndNeverWrapsGridRows() {
        assertEquals(3, TvNavigation.horizontal(2, 1, 4, false, false, 10));
        assertEquals(1, TvNavigation.horizontal(2, 1, 4, false, true, 10));
        assertEquals(4, TvNavigation.horizontal(3, 1, 4, false, false, 10));
        assertEquals(3, TvNavigation.horizontal(3, 1, 4, true, false, 10));
        assertEquals(4, TvNavigation.horizontal(4, 1, 4, true, true, 10));
        assertEquals(9, TvNavigation.horizontal(9, 1, 4, false, false, 10));
        assertEquals(-1, TvNavigation.horizontal(-1, 1, 4, false, false, 10));
    }

    /**
     * With 4 columns and 10 items: up from the first row gives -1, and down from 7 clamps to the
     * last item 9. Down from 8, already on the last row, stays at 8, and an out-of-range 12 stays
     * 12. nearest keeps the first index on a tie (50 between 0 and 100) and gives -1 for no
     * centres.
     */
    @Test public void gridRowsAndNearest() {
        assertEquals(-1, TvNavigation.gridVertical(3, -1, 4, 10));
        assertEquals(1, TvNavigation.gridVertical(5, -1, 4, 10));
        assertEquals(9, TvNavigation.gridVertical(5, 1, 4, 10));
        assertEquals(9, TvNavigation.gridVertical(7, 1, 4, 10));
        assertEquals(8, TvNavigation.gridVertical(8, 1, 4, 10));
        assertEquals(12, TvNavigation.gridVertical(12, 1, 4, 10));
        assertTrue(TvNavigation.firstGridRow(3, 4));
        assertFalse(TvNavigation.firstGridRow(4, 4));
        assertFalse(TvNavigation.firstGridRow(-1, 4));
        assertTrue(TvNavigation.lastGridRow(8, 4, 10));
        assertFalse(TvNavigation.lastGridRow(7, 4, 10));
        assertFalse(TvNavigation.lastGridRow(0, 4, 0));
        assertEquals(1, TvNavigation.nearest(new float[]{0, 100, 200}, 140));
        assertEquals(0, TvNavigation.nearest(new float[]{0, 100}, 50));
        assertEquals(-1, TvNavigation.nearest(new float[0], 5));
    }
}
