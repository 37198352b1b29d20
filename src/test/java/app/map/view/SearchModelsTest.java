/*
 * Tests the search models against the local search server that Searches.start() points the library
 * at. run() executes a discovery request, idles the main looper until the callback has delivered a
 * page and an error code, and converts the page to a SearchResultPage that must equal the page it
 * was built from. Further tests cover paging by offset, result order, the round trip between each
 * model and its public type, and category lookup by global list, id and children.
 */
package app.map.view;

import com.google.gson.Gson;
import com.here.android.mpa.search.Category;
import com.here.android.mpa.search.DiscoveryRequest;
import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.Ratings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SearchModelsTest {
    private final Gson gson = new Gson();

    @Before
    public void setUp() throws Exception {
        Searches.start();
    }

    private SearchResultPage run(DiscoveryRequest request) throws Exception {
        List<Object> got = new ArrayList<>();
        // execute answers NONE at once; the page and error code arrive later through the callback,
        // and the list holds them in that order.
        assertEquals(ErrorCode.NONE, request.execute((page, error) -> {
            got.add(page);
            got.add(error);
        }));
        Searches.idleUntil(() -> !got.isEmpty());
        assertEquals(ErrorCode.NONE, got.get(1));
        SearchResultPage page = SearchResultPage.fromPage((DiscoveryResultPage) got.get(0));
        assertTrue(page.equals(got.get(0)));
        return page;
    }

    /** Each result as its kind and id, with its distance when it has one. */
    private static List<String> items(SearchResultPage page) throws Exception {
        List<String> out = new ArrayList<>();
        for (DiscoveryResult r : page.toDiscoveryResults()) {
            SearchItem item = Searches.field(r, "impl");
            // Each entry is "place" or "link" with the item's id, plus its distance divided by 100
            // when it has one.
            out.add((r instanceof PlaceLink ? "place " : "link ") + Searches.field(item, "id")
                    + (item.distance != null ? " " + item.distance / 100 : ""));
        }
        return out;
    }

    @Test
    public void pagesComeSortedAndTheirNextRequestFetchesTheNextPage() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("q", "museu estação");
        params.put("at", "38.7139,-9.1394");
        // "size" 3 gives three results a page, so the second page starts at offset 3.
        params.put("size", "3");
        SearchResultPage first = run(DiscoveryRequestFactory.getInstance().createRequest(SearchTask.searchUrl("discover"), params));
        assertEquals(0, first.getOffset());
        assertEquals(List.of("place lx-07 14", "link museum", "link railway-station"), items(first));
        // A first page has no previous page: execute returns BAD_REQUEST at once and never calls
        // the callback.
        assertEquals(ErrorCode.BAD_REQUEST, first.previousPageRequest().execute((page, error) -> fail()));

        SearchResultPage second = run(first.nextPageRequest());
        assertEquals(3, second.getOffset());
        assertEquals(List.of("place lx-06 1", "place lx-04 25", "place lx-05 29"), items(second));
        assertEquals(ErrorCode.BAD_REQUEST, second.nextPageRequest().execute((page, error) -> fail()));
        // The previous page of the second page is equal to the first page.
        assertEquals(first, run(second.previousPageRequest()));
    }

    @Test
    public void modelsConvertToTheirPublicTypesAndBack() throws Exception {
        RatingsModel ratings = gson.fromJson("{\"average\":4.5,\"count\":12}", RatingsModel.class);
        Ratings pub = RatingsModel.toRatings(ratings);
        // The model is recovered from the public Ratings as the very same object.
        assertSame(ratings, RatingsModel.fromRatings(pub));
        assertTrue(new RatingsModel(12, 4.5).equals(pub));
        assertNull(RatingsModel.toRatings(null));

        // The categoryId is trimmed: " museum " becomes "museum".
        CategoryModel cat = gson.fromJson("{\"categoryId\":\" museum \",\"name\":\"Museu\"}", CategoryModel.class);
        assertEquals("museum", cat.getId());
        assertEquals("Museu", cat.getTitle());
        Category category = CategoryModel.toCategory(cat);
        assertSame(cat, CategoryModel.fromCategory(category));
        assertTrue(cat.equals(category));
        // The JSON sets "id" rather than "categoryId", so this model is not equal to the museum
        // category.
        assertFalse(gson.fromJson("{\"id\":\"museum\"}", CategoryModel.class).equals(category));

        GeocodeMatch match = gson.fromJson("{\"Relevance\":0.5,\"MatchLevel\":\"street\"}", GeocodeMatch.class);
        // The public match comes from convert, and the "cache" lookup on GeocodeMatch leads back
        // to the same model.
        assertSame(match, Searches.impl(GeocodeMatch.class, "cache", GeocodeMatch.convert(match)));
        assertNull(GeocodeMatch.convert(null));
    }

    @Test
    public void categoriesAreLookedUpGlobalByIdAndChildren() throws Exception {
        List<String> titles = new ArrayList<>();
        for (Category c : CategoryModel.getGlobalCategories()) {
            titles.add(CategoryModel.fromCategory(c).getTitle());
        }
        assertEquals(List.of("Comer e beber", "Monumentos e museus", "Transportes", "Compras", "Alojamento"), titles);

        CategoryModel transport = CategoryModel.fromCategory(CategoryModel.getCategory(Category.Global.TRANSPORT));
        List<String> children = new ArrayList<>();
        for (Category c : transport.fetchChildren()) {
            CategoryModel child = CategoryModel.fromCategory(c);
            children.add(child.getId());
            // Each child's fetchCategory leads back to a model equal to that child.
            assertEquals(child, CategoryModel.fromCategory(child.fetchCategory()));
        }
        assertEquals(List.of("railway-station", "ferry-terminal"), children);
        // An id with no category fetches null.
        assertNull(gson.fromJson("{\"id\":\"none\"}", CategoryModel.class).fetchCategory());
    }
}
