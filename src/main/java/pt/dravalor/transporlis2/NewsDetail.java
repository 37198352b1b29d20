/*
 * One news item's titles and bodies in English and Portuguese, and its link.
 */
package pt.dravalor.transporlis2;

public class NewsDetail {
    public int id;
    public String titleEN;
    public String titlePT;
    public String bodyEN;
    public String bodyPT;
    public String link;
}
