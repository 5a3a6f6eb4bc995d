package unnamed

import javafx.scene.control.TreeItem

class DriverTreeItem : TreeItem<EditableItem?> {

    /**
     * One node per driver; under it one node per matching release, then one per vendor named by no
     * matching release. With vendors A and B and a release naming A, you get that release plus a
     * node for B.
     */
    constructor(filter: String) {
        for (driverDb in DriverCatalog.find(filter).drivers()) {
            val driveNode = DriverTreeItem(EditableItem(driverDb, null, null))
            children.add(driveNode)
            val remainingVendors = driverDb.vendors().map(Vendor::value).toMutableList()
            for (driverRelease in DriverCatalog.find(filter).releases()) {
                if (driverDb.matches(driverRelease)) {
                    driveNode.children.add(DriverTreeItem(EditableItem(driverDb, driverRelease, null)))
                    remainingVendors.removeAll(driverRelease.names())
                }
            }
            for (vendor in remainingVendors) {
                driveNode.children.add(DriverTreeItem(EditableItem(driverDb, null, vendor)))
            }
        }
        isExpanded = true
    }

    constructor(value: EditableItem?) : super(value) {
        isExpanded = true
    }
}
