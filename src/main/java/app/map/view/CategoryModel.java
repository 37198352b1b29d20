/*
 * Holds one map search category as read from JSON through the Gson field names, and links it to
 * the HERE SDK Category type. The getters pick between alternative keys (id or categoryId, title
 * or name) and pass the result through LanguageValidator.normalize. Conversion in either direction
 * goes through a static Accessor and Converter, which setFactories must install before
 * fromCategory, toCategory or equals with a Category argument are used. fetchCategory and
 * fetchChildren look up live Category objects from the CategoryManager singleton using getId().
 */
package app.map.view;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.android.mpa.search.Category;

import java.util.ArrayList;
import java.util.List;

public final class CategoryModel {
    @SerializedName("id")
    private String id;
    @SerializedName("categoryId")
    private String categoryId;
    @SerializedName("title")
    private String title;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("href")
    private String hrefUrl;
    @SerializedName("system")
    private String system;
    @SerializedName("icon")
    private String iconUrl;
    @SerializedName("within")
    private List<String> within = new ArrayList<String>();

    private static Converter<Category, CategoryModel> converter;
    private static Accessor<Category, CategoryModel> cache;

    /**
     * Replaces both static conversion hooks. Until it is called, both fields hold null and
     * fromCategory or toCategory throw a NullPointerException.
     */
    public static void setFactories(Accessor<Category, CategoryModel> cache,
            Converter<Category, CategoryModel> converter) {
        CategoryModel.cache = cache;
        CategoryModel.converter = converter;
    }

    static {
        // Runs once, when this class is first initialised, and passes Category.class to
        // ClassInitHelper.init.
        ClassInitHelper.init(Category.class);
    }

    public final String getId() {
        // Falls back only when id is null, not when it is empty. For example, id null and
        // categoryId "eat-drink" gives normalize("eat-drink"), while id "" keeps "".
        return LanguageValidator.normalize(id == null ? categoryId : id);
    }

    public final String getIconUrl() {
        return LanguageValidator.normalize(iconUrl);
    }

    public final String getTitle() {
        // Uses the same fallback rule as getId: title if it is non-null, otherwise name.
        return LanguageValidator.normalize(title == null ? name : title);
    }

    /**
     * Returns one entry per Category.Global constant, in enum order, each looked up by the
     * constant's toString() name.
     */
    public static List<Category> getGlobalCategories() {
        List<Category> categories = new ArrayList<Category>();

        for (Category.Global cat: Category.Global.values()) {
            categories.add(CategoryManager.getInstance().getGlobalCategory(cat.toString()));
        }

        return categories;
    }

    /**
     * Any exception from the lookup is printed and swallowed, so callers get null both on failure
     * and when no category matches.
     */
    public Category fetchCategory() {
        Category cat = null;
        try {
            cat = CategoryManager.getInstance().getCategoryById(getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cat;
    }

    /**
     * On an exception the fresh empty list is returned. Otherwise the result is whatever
     * getChildCategories returned.
     */
    public List<Category> fetchChildren() {
        List<Category> cats = new ArrayList<Category>();
        try {
            cats = CategoryManager.getInstance().getChildCategories(getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cats;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        CategoryModel other;
        // Requires an exact class match, so subclasses never compare equal. A Category argument is
        // first converted through fromCategory and then compared field by field.
        if (CategoryModel.class == obj.getClass()) {
            other = (CategoryModel) obj;
        } else if (Category.class == obj.getClass()) {
            other = fromCategory((Category) obj);
        } else {
            return false;
        }

        // Only hrefUrl, iconUrl, id, title and type are compared, using the raw fields rather than
        // the normalised getters. A null field here accepts a null or empty value on the other
        // side; a non-null field needs an exact match.
        if (hrefUrl == null) {
            if (!TextUtils.isEmpty(other.hrefUrl)) {
                return false;
            }
        } else if (!hrefUrl.equals(other.hrefUrl)) {
            return false;
        }

        if (iconUrl == null) {
            if (!TextUtils.isEmpty(other.iconUrl)) {
                return false;
            }
        } else if (!iconUrl.equals(other.iconUrl)) {
            return false;
        }

        if (id == null) {
            if (!TextUtils.isEmpty(other.id)) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }

        if (title == null) {
            if (!TextUtils.isEmpty(other.title)) {
                return false;
            }
        } else if (!title.equals(other.title)) {
            return false;
        }

        if (type == null) {
            if (!TextUtils.isEmpty(other.type)) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the field itself, so changes made by the caller affect this model.
     */
    List<String> getWithin() {
        return within;
    }

    @Override
    public int hashCode() {
        // Hashes the same five raw fields that equals compares, combining them with the usual
        // multiplier of 31 and using 0 for null.
        final int prime = 31;
        int result = 1;
        result = prime * result + (hrefUrl == null ? 0 : hrefUrl.hashCode());
        result = prime * result + (iconUrl == null ? 0 : iconUrl.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (title == null ? 0 : title.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    static CategoryModel fromCategory(Category cat) {
        return cache.get(cat);
    }

    static Category toCategory(CategoryModel model) {
        // A null model maps to null without touching the converter.
        return model != null ? converter.convert(model) : null;
    }

    /**
     * Does the same single lookup that getGlobalCategories performs for each enum value.
     */
    public static Category getCategory(final Category.Global itemToFetch) {
        return CategoryManager.getInstance().getGlobalCategory(itemToFetch.toString());
    }
}
