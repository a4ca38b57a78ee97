// Stand-in for the host platform (kd.bos): the edit of a field that references a bill (a reference edit too).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class RefBillEdit extends BasedataEdit {
    public RefBillEdit(String key, IFormView view) {
        super(key, view);
    }
}
