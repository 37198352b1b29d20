/*
 * Holds the data for one event, with two helpers that return the Portuguese or English description
 * as HTML with a "see more" link appended.
 */
package pt.dravalor.transporlis2;

public class Event {
    public int id;
    public String title;
    public String descriptionPT;
    public String descriptionEN;
    public String logo;
    public String eventdate;
    public String dates; // for list
    public String nameplace;
    public String link;
    public Coordinate location;

    public String getEventWithLinkPT() {
        String stringEvent = descriptionPT;
        if (link != null && link.length() > 0) {
            // The link goes in before the last closing paragraph tag. Any text after that tag is
            // dropped and replaced by a small grey bracketed link and a new closing tag. Without a
            // link the description is returned unchanged.
            int ind = stringEvent.lastIndexOf("</p>");
            stringEvent =
                    stringEvent.substring(0, ind) +
                            "<br/><br/><span style=\"color: #807d95;font-size: 12px;\">" +
                            "[<a href=\"" + link +
                            "\" style=\"color: #807d95;font-size: 12px;\">ver mais</a>]</span></p>";

        }
        return stringEvent;
    }

    public String getEventWithLinkEN() {
        String stringEvent = descriptionEN;
        if (link != null && link.length() > 0) {

            int ind = stringEvent.lastIndexOf("</p>");
            stringEvent =
                    stringEvent.substring(0, ind) +
                            "<br/><br/><span style=\"color: #807d95;font-size: 12px;\">" +
                            "[<a href=\"" + link +
                            "\" style=\"color: #807d95;font-size: 12px;\">see more</a>]</span></p>";

        }
        return stringEvent;
    }
}
