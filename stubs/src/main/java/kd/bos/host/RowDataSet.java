// Stand-in for the host platform (kd.bos): a data set over rows held in memory (values by
// lower-case selected name), read once from start to end.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

/**
 * A single pass over in-memory rows: the iterator is the data set itself, close only moves the
 * cursor to the end, and groupBy's finish consumes the rows not yet read, so grouping after
 * reading part of the set leaves those rows out.
 */
public class RowDataSet implements DataSet {
    private final List<Map<String, Object>> rows;
    private int next;

    public RowDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(next++));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    // Groups the rows not read yet by the given fields; sums are BigDecimal (a missing value
    // counts as 0).
    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        final List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field.toLowerCase());
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                while (hasNext()) {
                    Map<String, Object> row = rows.get(next++);
                    List<Object> key = new ArrayList<>();
                    for (String f : fields) {
                        key.add(Store.key(row.get(f.toLowerCase())));
                    }
                    Map<String, Object> group = groups.get(key);
                    if (group == null) {
                        group = new LinkedHashMap<>();
                        for (String f : fields) {
                            group.put(f.toLowerCase(), row.get(f.toLowerCase()));
                        }
                        for (String s : sums) {
                            group.put(s, BigDecimal.ZERO);
                        }
                        groups.put(key, group);
                    }
                    for (String s : sums) {
                        BigDecimal v = MapRow.decimal(row.get(s));
                        group.put(s, ((BigDecimal) group.get(s)).add(v == null ? BigDecimal.ZERO : v));
                    }
                }
                return new RowDataSet(new ArrayList<>(groups.values()));
            }
        };
    }

    static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field.toLowerCase());
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null || "".equals(v.toString().trim())) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return decimal(get(field));
        }

        static BigDecimal decimal(Object v) {
            if (v == null || v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            return "".equals(v.toString().trim()) ? null : new BigDecimal(v.toString().trim());
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            return v instanceof Date ? (Date) v : null;
        }
    }
}
