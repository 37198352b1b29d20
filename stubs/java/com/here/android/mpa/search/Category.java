// Stand-in for the map SDK's search Category (com.here.android.mpa.search): the public face of
// app.map.view.CategoryModel, with the global categories of the search (their ids as the search host gives them).
package com.here.android.mpa.search;

import app.map.view.CategoryModel;

public final class Category {
    public enum Global {
        EAT_DRINK("eat-drink"), SIGHTS_MUSEUMS("sights-museums"), TRANSPORT("transport"), SHOPPING("shopping"),
        ACCOMMODATION("accommodation");

        private final String id;

        Global(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    static {
        CategoryModel.setFactories(c -> c.impl, Category::new);
    }

    private final CategoryModel impl;

    private Category(CategoryModel impl) {
        this.impl = impl;
    }
}
