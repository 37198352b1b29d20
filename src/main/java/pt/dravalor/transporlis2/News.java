/*
 * One news list entry: its id and its English and Portuguese titles.
 */
package pt.dravalor.transporlis2;

public class News {
    public int id;
    public String titleEN;
    public String titlePT;
}
