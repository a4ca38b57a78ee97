// Stand-in for the host platform (kd.bos): one row of a data set, values by selected name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
