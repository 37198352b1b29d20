/*
 * Loads the category list on the first lookup and answers later lookups by id, or by parent id,
 * from that cached list. The fetch runs on the search network pool, but the calling thread blocks
 * until it ends. A single synchronized loader serves every lookup, so concurrent first calls share
 * one fetch. A failed fetch or parse leaves the cache null, so the next lookup tries again.
 */
package app.map.view;

import com.google.gson.Gson;
import com.here.android.mpa.search.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The search's categories, fetched once from the search host on the network pool. Global categories
 * are those within no other.
 */
final class CategoryManager {
    private static final String TAG = "CategoryManager";
    private static CategoryManager instance;

    private List<CategoryModel> categories;

    static synchronized CategoryManager getInstance() {
        if (instance == null) {
            instance = new CategoryManager();
        }
        return instance;
    }

    /** Null when the category is unknown or the categories can't be fetched. */
    Category getGlobalCategory(String id) {
        try {
            for (CategoryModel model : categories()) {
                // A global category is one whose within list is empty.
                if (model.getWithin().isEmpty() && id.equals(model.getId())) {
                    return CategoryModel.toCategory(model);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Couldn't fetch categories", e);
        }
        return null;
    }

    /**
     * Unlike getGlobalCategory, this passes fetch failures to the caller; it returns null when no
     * id matches.
     */
    Category getCategoryById(String id) throws Exception {
        for (CategoryModel model : categories()) {
            if (id.equals(model.getId())) {
                return CategoryModel.toCategory(model);
            }
        }
        return null;
    }

    List<Category> getChildCategories(String id) throws Exception {
        List<Category> children = new ArrayList<>();
        for (CategoryModel model : categories()) {
            // A category listed within several parents is returned as a child of each of them.
            if (model.getWithin().contains(id)) {
                children.add(CategoryModel.toCategory(model));
            }
        }
        return children;
    }

    private synchronized List<CategoryModel> categories() throws Exception {
        if (categories == null) {
            // get() blocks until the pool task finishes and rethrows its failure wrapped in an
            // ExecutionException.
            String body = SearchTask.NETWORK.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return SearchTask.fetch(SearchTask.searchUrl("categories"), Collections.<String, String>emptyMap());
                }
            }).get();
            // Arrays.asList gives a fixed-size list backed by the parsed array.
            categories = Arrays.asList(new Gson().fromJson(body, CategoryModel[].class));
        }
        return categories;
    }
}
