// Stand-in for the host platform (kd.bos): a forward-only set of query rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
