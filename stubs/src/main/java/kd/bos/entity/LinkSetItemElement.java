// Stand-in for the host platform (kd.bos): the link of a bill to its source, named by the entry
// whose rows are linked (the write-back's target rows).
package kd.bos.entity;

public class LinkSetItemElement {
    private final String entryKey;

    public LinkSetItemElement(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
