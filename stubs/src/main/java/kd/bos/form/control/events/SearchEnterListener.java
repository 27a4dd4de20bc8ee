// Stand-in of the kd.bos platform: listens to a search box.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    default List<String> getSearchList(SearchEnterEvent evt) {
        return new ArrayList<>();
    }

    default List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return new ArrayList<>();
    }
}
