package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudioNewsTest {
    @Test public void feedIsFetchedThenConfirmedUnchanged() throws Exception {
        String id = (String) StandIns.call("StudioFeed", "publish", "Nouvelle version", "Le portail affiche vos commandes.");
        StudioNews news = new StudioNews(RuntimeEnvironment.getApplication());
        OkHttpClient http = new OkHttpClient();
        StudioNews.Feed feed;
        try (Response response = http.newCall(StudioNews.request(new StudioNews.Feed(""))).execute()) {
            feed = news.receive(new StudioNews.Feed(""), response);
        }
        assertEquals("Nouvelle version", feed.items.get(id).getString("title"));
        // receive also caches what it parsed, so the item is in news.cached().
        assertTrue(news.cached().items.containsKey(id));
        try (Response response = http.newCall(StudioNews.request(feed)).execute()) {
            assertEquals(304, response.code());
            assertSame(feed, news.receive(feed, response));
        }
    }
}
