package unnamed

import javafx.geometry.BoundingBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PopoverLayoutTest {
    @Test
    fun `the bubble goes below its anchor, above when below overflows, and stays in the container`() {
        assertEquals(PopoverPlacement(20.0, 76.0, 100.0, false), computePlacement(BoundingBox(100.0, 50.0, 40.0, 20.0), 200.0, 100.0, 800.0, 600.0))
        assertEquals(PopoverPlacement(20.0, 444.0, 100.0, true), computePlacement(BoundingBox(100.0, 550.0, 40.0, 20.0), 200.0, 100.0, 800.0, 600.0))
        // Anchor near the left edge: the bubble is clamped to 0 and the arrow kept 20 px in.
        assertEquals(PopoverPlacement(0.0, 76.0, 20.0, false), computePlacement(BoundingBox(0.0, 50.0, 20.0, 20.0), 200.0, 100.0, 800.0, 600.0))
        // Fits neither below nor above: below, clamped to the container's bottom.
        assertEquals(PopoverPlacement(20.0, 50.0, 100.0, false), computePlacement(BoundingBox(100.0, 60.0, 40.0, 20.0), 200.0, 100.0, 800.0, 150.0))
    }
}
