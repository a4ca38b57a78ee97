// Stand-in for the host platform (kd.bos): the data model of a form: values by field name, entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByNumber(String key, String number);

    void beginInit();

    void endInit();

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    int insertEntryRow(String entry, int row);

    void deleteEntryRow(String entry, int row);

    void clearNoDataRow();

    void forceClearNoDataRow();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void updateEntryCache(DynamicObjectCollection rows);
}
