// Replacement for the manufacturing-data module (kd.bd.mpdm): builds an operation entry's time bean.
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

public class ManuFetchEntryBeanUtils {

    // The earliest actual begin (minRow's repactualbegintime) and the latest actual finish (maxRow's
    // repactualfinishtime) of an operation entry, each falling back to the report date.
    public static ManuFetchEntryBean buildBean(Long oprEntryId, Optional<DynamicObject> minRow,
        Optional<DynamicObject> maxRow, Date reportDate) {
        ManuFetchEntryBean bean = new ManuFetchEntryBean();
        bean.setOprEntry(oprEntryId);
        bean.setMin(minRow.map(r -> r.getDate("repactualbegintime")).orElse(reportDate));
        bean.setMax(maxRow.map(r -> r.getDate("repactualfinishtime")).orElse(reportDate));
        return bean;
    }
}
