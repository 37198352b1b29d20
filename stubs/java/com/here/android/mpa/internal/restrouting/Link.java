// Stand-in for the map SDK's routing link (com.here.android.mpa.internal.restrouting.Link), read from a routing
// answer with Gson. Its accessors keep the short names RoadElementBuilder calls.
package com.here.android.mpa.internal.restrouting;

import java.util.ArrayList;
import java.util.List;

public class Link {
    private A a;
    private List<String> b = new ArrayList<>();
    private Double c;
    private Double e;
    private Double f;
    private String g;
    private String h;
    private List<Double> i;
    private Double j;

    public A a() {
        return a;
    }

    public List<String> b() {
        return b;
    }

    public Double c() {
        return c;
    }

    public Double e() {
        return e;
    }

    public Double f() {
        return f;
    }

    public String g() {
        return g;
    }

    public String h() {
        return h;
    }

    public List<Double> i() {
        return i;
    }

    public Double j() {
        return j;
    }

    public static class A {
        private int a;

        public int a() {
            return a;
        }
    }
}
