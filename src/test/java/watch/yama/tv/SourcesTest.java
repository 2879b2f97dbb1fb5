/*
 * Plain JUnit tests, run without Robolectric, of static helpers that turn links into YouTube and
 * Aparat video ids, validate Aparat stream replies, pick Aparat recovery steps and judge playback
 * completion. Id extraction returns an empty string for anything outside the accepted hosts,
 * schemes, ports and id shapes. Stream parsing blanks unacceptable URLs but throws on over-long or
 * credentialed ones.
 */
package watch.yama.tv;

import static org.junit.Assert.*;

import org.junit.Test;

public class SourcesTest {
    @Test public void youTubeIdsComeOnlyFromKnownHostsAndForms() {
        // Accepted forms: surrounding spaces are trimmed, and a segment after a short-link id is
        // ignored. An explicit port 443 on https is allowed. In watch links the v parameter is
        // percent-decoded, and the first v wins.
        assertEquals("aBcDeFgHiJk", YouTubeSource.videoId(" https://youtu.be/aBcDeFgHiJk/x "));
        assertEquals("aBcDeFgHiJk", YouTubeSource.videoId("http://m.youtube.com/shorts/aBcDeFgHiJk"));
        assertEquals("aBcDeFgHiJk", YouTubeSource.videoId("https://www.youtube-nocookie.com:443/embed/aBcDeFgHiJk"));
        assertEquals("a-c_eFgHiJk", YouTubeSource.videoId("https://www.youtube.com/watch?list=x&v=a%2Dc_eFgHiJk&v=zzzzzzzzzzz"));
        // Rejected: a segment after an embed id, port 80 with https, user info, an unlisted
        // subdomain, a non-http scheme, an id of the wrong length, and null.
        assertEquals("", YouTubeSource.videoId("https://www.youtube.com/embed/aBcDeFgHiJk/extra"));
        assertEquals("", YouTubeSource.videoId("https://www.youtube.com:80/embed/aBcDeFgHiJk"));
        assertEquals("", YouTubeSource.videoId("https://user@youtu.be/aBcDeFgHiJk"));
        assertEquals("", YouTubeSource.videoId("https://evil.youtube.com/embed/aBcDeFgHiJk"));
        assertEquals("", YouTubeSource.videoId("ftp://youtu.be/aBcDeFgHiJk"));
        assertEquals("", YouTubeSource.videoId("https://youtu.be/short"));
        assertEquals("", YouTubeSource.videoId(null));
    }

    @Test public void aparatIdsComeFromPagesEmbedsAndTheAppsMetadataPath() throws Exception {
        assertEquals("abc123", AparatSource.videoId("https://m.aparat.com/v/abc123/"));
        assertEquals("abc123", AparatSource.videoId("https://www.aparat.com/embed/abc123"));
        // The relative metadata path is accepted, and so is the same path as an absolute https
        // URL, but only on the expected host.
        assertEquals("abc123", AparatSource.videoId("/api/aparat/abc123"));
        assertEquals("abc123", AparatSource.videoId("https://tvapp.example/api/aparat/abc123"));
        // http, a non-default port, the cdn subdomain and an id of just two characters are all
        // rejected for page links.
        assertEquals("", AparatSource.videoId("https://evil.example/api/aparat/abc123"));
        assertEquals("", AparatSource.videoId("http://www.aparat.com/v/abc123"));
        assertEquals("", AparatSource.videoId("https://www.aparat.com:8443/v/abc123"));
        assertEquals("", AparatSource.videoId("https://cdn.aparat.com/v/abc123"));
        assertEquals("", AparatSource.videoId("https://www.aparat.com/v/ab"));
        assertEquals("", AparatSource.videoId("not a url"));
        assertEquals("https://www.aparat.com/v/abc123", AparatSource.canonical("https://aparat.com/embed/abc123"));
        // dynamic goes by the source's kind, aparat, not by its URL, which is the same in both
        // calls.
        assertTrue(AparatSource.dynamic(new Catalogue.Source("x", "https://cdn.example/a.m3u8", "", "", "aparat")));
        assertFalse(AparatSource.dynamic(new Catalogue.Source("x", "https://cdn.example/a.m3u8", "", "", "hls")));
    }

    @Test public void aparatStreamsMustBeHttpsOnAparatWithTheRightSuffix() throws Exception {
        // The HLS suffix match ignores case, and the MP4 URL may carry a query.
        AparatSource.Stream both = AparatSource.parse("{\"url\":\"https://cdn.aparat.com/a/B.M3U8\",\"mp4Url\":\"https://aparat.com/a.mp4?x=1\"}");
        assertEquals("https://cdn.aparat.com/a/B.M3U8", both.hls);
        assertEquals("https://aparat.com/a.mp4?x=1", both.mp4);
        AparatSource.Stream mp4 = AparatSource.parse("{\"url\":\"http://cdn.aparat.com/a.m3u8\",\"mp4Url\":\"https://cdn.aparat.com/a.mp4\"}");
        assertEquals("", mp4.hls);
        // A host that merely ends in the same letters is refused, so the host check is not a bare
        // suffix match.
        assertEquals("", AparatSource.parse("{\"url\":\"https://notaparat.com/a.m3u8\",\"mp4Url\":\"https://cdn.aparat.com/a.mp4\"}").hls);
        assertEquals("", AparatSource.parse("{\"url\":\"https://cdn.aparat.com/a.mp4\",\"mp4Url\":\"https://cdn.aparat.com/a.mp4\"}").hls);
        String longUrl = "https://cdn.aparat.com/" + "a".repeat(8200) + ".mp4";
        assertThrows(IllegalArgumentException.class, () -> AparatSource.parse("{\"mp4Url\":\"" + longUrl + "\"}"));
        assertThrows(IllegalArgumentException.class, () -> AparatSource.parse("{\"url\":\"https://u:p@cdn.aparat.com/a.m3u8\"}"));
    }

    @Test public void aparatRecoveryRefreshesEachFormatOnceThenFallsBackOrStops() {
        AparatRecovery recovery = new AparatRecovery();
        // The first failure for each value of the first argument refreshes. A repeat falls back if
        // the second argument is true and otherwise stops. reset makes the next failure refresh
        // again.
        assertEquals(AparatRecovery.REFRESH, recovery.next(false, true));
        assertEquals(AparatRecovery.FALLBACK, recovery.next(false, true));
        assertEquals(AparatRecovery.REFRESH, recovery.next(true, false));
        assertEquals(AparatRecovery.STOP, recovery.next(true, false));
        assertEquals(AparatRecovery.STOP, recovery.next(false, false));
        recovery.reset();
        assertEquals(AparatRecovery.REFRESH, recovery.next(false, false));
        assertEquals(AparatRecovery.STOP, recovery.next(false, false));
    }

    @Test public void playbackCompletesInTheLastTenPercentWithinTheClampedTail() {
        assertFalse(PlaybackProgress.completed(100, 0));
        assertFalse(PlaybackProgress.completed(0, 1000));
        // The tail the position must reach is 15,000 ms for one hour, 5,000 ms for 100 seconds and
        // 1,000 ms for ten seconds, so the full tenth applies only to short media.
        assertTrue(PlaybackProgress.completed(3_585_000, 3_600_000));
        assertFalse(PlaybackProgress.completed(3_584_999, 3_600_000));
        assertTrue(PlaybackProgress.completed(9_000, 10_000));
        assertFalse(PlaybackProgress.completed(8_999, 10_000));
        assertTrue(PlaybackProgress.completed(95_000, 100_000));
        assertFalse(PlaybackProgress.completed(94_999, 100_000));
    }
}
