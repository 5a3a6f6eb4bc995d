/*
 * Converts tree items holding TreeUnit values to display text for DiagramTreeCell. Converting back
 * from text is not supported and always yields null.
 */
package unnamed;

import com.alravia.dbschema.diagram.model.TreeUnit;

import javafx.scene.control.TreeItem;
import javafx.util.StringConverter;

public final class UnitStringConverter extends StringConverter {
        UnitStringConverter() {
        }

        public String toDisplayString(final TreeItem item) {
            // Falls back to an empty string when the item, its value, or the value's toString is
            // null, so the cell never gets null text. For example, a null TreeItem returns "".
            if (item != null) {
                // The cast assumes every item's value is a TreeUnit.
                final TreeUnit unit = (TreeUnit) item.getValue();
                if (unit != null) {
                    final String value = unit.toString();
                    if (value != null) {
                        return value;
                    }
                }
            }
            return "";
        }

        public TreeItem parseItem(final String string) {
            return null;
        }

        @Override
        public String toString(Object object) {
            return toDisplayString((TreeItem) object);
        }

        @Override
        public Object fromString(String string) {
            return parseItem(string);
        }
    }
