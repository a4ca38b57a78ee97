// Stand-in for the host platform (kd.bos): the page cache of an open form (text by key).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
