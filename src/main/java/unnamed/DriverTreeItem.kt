/*
 * Builds an always-expanded tree of the drivers matching a filter. Each driver node gets one child
 * per matching release, plus one child for each vendor that no matching release names.
 */
package unnamed

import javafx.scene.control.TreeItem

class DriverTreeItem : TreeItem<EditableItem?> {

    constructor(filter: String) {
        for (driver in DriverCatalog.find(filter).drivers()) {
            val driverNode = DriverTreeItem(EditableItem(driver, null, null))
            children.add(driverNode)
            // For example, vendors [A, B] and one matching release named [A] give two children:
            // the release node and a vendor node for B.
            val remainingVendors = driver.vendors().map(Vendor::value).toMutableList()
            for (driverRelease in DriverCatalog.find(filter).releases()) {
                if (driver.matches(driverRelease)) {
                    driverNode.children.add(DriverTreeItem(EditableItem(driver, driverRelease, null)))
                    remainingVendors.removeAll(driverRelease.names())
                }
            }
            for (vendor in remainingVendors) {
                driverNode.children.add(DriverTreeItem(EditableItem(driver, null, vendor)))
            }
        }
        isExpanded = true
    }

    constructor(value: EditableItem?) : super(value) {
        isExpanded = true
    }
}
