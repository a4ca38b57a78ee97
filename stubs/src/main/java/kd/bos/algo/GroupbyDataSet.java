// Stand-in for the host platform (kd.bos): the group-by builder of a data set.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
