// Stand-in for the host platform (kd.bos): a listener of entry-row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
