package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the catalogue API through ApiManager against the stand-in server (AppConfig points at
 * port 8089); expected values come from its catalogue.json.
 */
@RunWith(RobolectricTestRunner.class)
public class MangaRockApiTest extends WithStandInServer {

    /**
     * Each call takes the API from the ApiManager singleton.
     */
    private CatalogueApi api() {
        return ApiManager.getInstance().getApi();
    }

    @Test
    public void sourcesCarryStatusCategoriesAndHeaders() throws Exception {
        List<MangaSource> sources = api().getMangaSources();
        assertEquals(5, sources.size());
        MangaSource harbor = sources.get(0);
        assertEquals(4, harbor.getId());
        assertEquals("Harbor Scans", harbor.getSourceName());
        assertEquals(MangaSourceStatus.ENABLED, harbor.getStatus());
        assertEquals(5, harbor.getCategories().size());
        assertEquals("HS", harbor.getHeaders().get(0).getValue());
        // A source with REMOVED status is still returned in the list, here at index 2.
        assertEquals(MangaSourceStatus.REMOVED, sources.get(2).getStatus());
    }

    @Test
    public void sourceListLeavesOutRemovedAndBlockedManga() throws Exception {
        ListMangaWrapper list = api().getMangaList(4, "US");
        // The list carries the server's timestamp along with the manga.
        assertEquals(1796817600000L, list.timestamp);
        assertEquals(8, list.mangas.size());
        Manga first = list.mangas.get(0);
        assertEquals("Iron Tide", first.getName());
        // Category ids come as one string with each id wrapped in dots.
        assertEquals(".1..5.", first.getCategoryIds());
    }

    @Test
    public void mangaInfoGivesChaptersOrThePlainTextAnswers() throws Exception {
        MangaInfoWrapper info = api().getMangaInfo(4, 1, 0);
        assertEquals("Iron Tide", info.manga.getName());
        assertEquals(5, info.manga.getChapters().size());
        // Passing the manga's own lastUpdate makes the reply come back as not updated.
        assertTrue(api().getMangaInfo(4, 1, info.manga.getLastUpdate()).isNotUpdated);
        // Ids 9 and 11 get the plain-text answers, which are mapped to the isNotAvailable and
        // isInvalid flags.
        assertTrue(api().getMangaInfo(4, 9, 0).isNotAvailable);
        assertTrue(api().getMangaInfo(4, 11, 0).isInvalid);
    }

    @Test
    public void syncByTimestampGivesChangedAndRemovedManga() throws Exception {
        // Asks for changes since this timestamp; the reply's newer timestamp is the one to send on
        // the next sync.
        MangaSyncResult sync = api().syncManga(1796400000000L, 4, "US");
        assertEquals(1796817600000L, sync.getTimestamp());
        assertEquals(3, sync.getMangas().size());
        Manga removed = sync.getMangas().get(1);
        assertEquals(8, removed.getId());
        // A removed manga is still in the result, with STATUS_REMOVED and its own syncing time.
        assertEquals(Manga.STATUS_REMOVED, removed.getStatus());
        assertEquals(1796472000000L, removed.getSyncingLastUpdate());
    }

    @Test
    public void latestUpdatesAreNewestFirstWithChapterIds() throws Exception {
        List<MangaUpdateInfo> updates = api().getUpdates("US", 4);
        assertEquals(3, updates.size());
        assertEquals(10, updates.get(0).getMangaId());
        // Each update lists the new chapters' ids.
        assertEquals(Arrays.asList(104, 105), updates.get(1).getChapterIds());
        assertEquals(4, updates.get(1).getSourceId());
    }

    @Test
    public void pageListGivesOneUrlPerPage() throws Exception {
        List<String> pages = api().getPageList(101, 4);
        assertEquals(5, pages.size());
        // Page URLs come back absolute, pointing at the server's host and port.
        assertEquals("http://127.0.0.1:8089/pages/4/101/1.png", pages.get(0));
    }

    @Test
    public void crossSearchGroupsHitsBySource() throws Exception {
        // Source ids and country codes are parallel semicolon-separated lists, each ending in a
        // semicolon.
        List<MangaCrossSearchResult> results = api().crossSearchManga("4;3;", "US;US;", "mori");
        assertEquals(2, results.size());
        // The second group is source 3, with two hits.
        MangaCrossSearchResult paperLantern = results.get(1);
        assertEquals(3, paperLantern.getSourceID());
        assertEquals(2, paperLantern.getMangaCount());
        assertEquals("Copper Wings", paperLantern.getManga(0).getTitle());
        assertEquals("Hana Mori", paperLantern.getManga(0).getAuthor());
    }

    @Test
    public void endPointNamedAtRunTimeIsAsked() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", "sources"));
        // The endpoint name exists only at run time. requestApi uses whatever name it is given.
        String endPoint = new StringBuilder("que").append("ry").toString();
        // The sources action gives the same five entries as getMangaSources.
        assertEquals(5, new JSONArray(new ApiClient().requestApi(endPoint, params, HttpMethod.GET, null)).length());
    }

    @Test
    public void connectSendsThePostBodyAndSendReadsLongTextWhole() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
        // 10,000 three-byte characters: reads of 8 KB end inside one.
        String text = new String(new char[10000]).replace('\0', '\u65e5');
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = text.getBytes(StandardCharsets.UTF_8);
            // The reply is sent with a fixed length, so the client reads exactly the encoded
            // bytes.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            new HttpService().connect(url, HttpMethod.POST, new RequestBody("{\"a\":1}", null));
            // poll waits up to 5 s and returns null if the handler never ran, which fails the
            // comparison.
            assertEquals("{\"a\":1}", bodies.poll(5, TimeUnit.SECONDS));
            assertTrue(text.equals(new HttpService().send(url, HttpMethod.GET, null).getContent()));
        } finally {
            // Stops the server without waiting, even when an assertion has failed.
            server.stop(0);
        }
    }
}
