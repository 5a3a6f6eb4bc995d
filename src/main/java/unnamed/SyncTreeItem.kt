/*
 * A TreeItem that builds its children lazily from its TreeUnit each time the branch is expanded.
 * It keeps two lists: childItems mirrors the unit's children, and the inherited children list
 * shows the visible subset. syncChildren rebuilds the mirror and then calls
 * refreshVisibleChildren. An item is visible when the show-all checkbox is selected, when its unit
 * has a prior name, or when any descendant unit does.
 */
package unnamed

import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.diagram.model.TreeUnit
import javafx.scene.control.TreeItem

class SyncTreeItem(
    private val controller: TreeController,
    unit:TreeUnit) : TreeItem<TreeUnit>(unit) {

    private val childItems: MutableList<SyncTreeItem> = ArrayList()

    init {
        addEventHandler(branchExpandedEvent<TreeUnit>()) { syncChildren() }
    }

    private fun syncChildren(){
        childItems.removeIf { it.value is AbstractUnit && (it.value as AbstractUnit).isMarkedForDeletion }
        val treeUnits: MutableList<TreeUnit>? = this.value!!.children
        var i = 0
        for ( treeUnit in treeUnits!! ){
            if ( i < childItems.size ){
                // An item is inserted when the unit at the same index differs; for example,
                // childItems [A,C] against units [A,B,C] gets B inserted at index 1, and C then
                // matches at index 2.
                if (childItems[i].value !== treeUnit){
                    childItems.add(i, SyncTreeItem(controller, treeUnit));
                }
            }else{
                childItems.add( SyncTreeItem(controller, treeUnit));
            }
            i++;
        }
        // Items left past the unit count are trimmed from the end.
        while ( childItems.size > treeUnits.size  ){
            childItems.removeAt( childItems.size -1 );
        }
        refreshVisibleChildren();
    }

    fun refreshVisibleChildren(){
        // Hidden items are removed, and each newly visible item is inserted at visibleIndex, so
        // children keep childItems' order.
        children.retainAll(childItems);
        var visibleIndex = 0;
        for (childItem in childItems){
            val treeUnit =              childItem.value!!;
            if( isVisibleUnit(treeUnit ) ) {
                if (!children.contains(childItem)) {
                    children.add(visibleIndex, childItem);
                }
                visibleIndex++;
                childItem.refreshVisibleChildren();
            }else{
                children.remove( childItem );
            }
        }
    }

    private fun isVisibleUnit(unit: TreeUnit ): Boolean {
        if (controller.showAllCheckBox.isSelected || hasPriorName(unit)) {
            return true
        }
        // Visibility recurses over the units themselves, so grandchildren without tree items still
        // count.
        for (childUnit in unit.children) {
            if (isVisibleUnit(childUnit)) {
                return true
            }
        }
        return false
    }

    private fun hasPriorName( treeUnit:TreeUnit ): Boolean {
        return if ( treeUnit is AbstractUnit ){
            return treeUnit.priorName != null
        }else{
            false
        }
    }

    /**
     * Based on the unit's children, so the item stays expandable even when every child is hidden.
     */
    override fun isLeaf(): Boolean {
        return value!!.children.isEmpty()
    }
}
