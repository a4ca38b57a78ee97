// Replacement for the manufacturing-data module (kd.bd.mpdm): base plug-in of stock-change log lists.
package kd.bd.mpdm.formplugin.stockchange;

import kd.bos.list.plugin.AbstractListPlugin;

public class StockChangeTplList extends AbstractListPlugin {
}
