// Stand-in for the host platform (kd.bos): the fields a write-back plug-in asks for on the target rows.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class PreparePropertysEventArgs {
    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
