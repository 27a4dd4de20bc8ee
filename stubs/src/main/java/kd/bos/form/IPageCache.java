// Stand-in of the kd.bos platform: the string cache of one page, shared by its view and plug-ins.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();
}
