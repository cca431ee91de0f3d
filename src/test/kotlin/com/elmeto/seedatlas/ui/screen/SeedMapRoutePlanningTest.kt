package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.mutableStateOf
import com.elmeto.seedatlas.data.SeedAtlasRoutePoint
import com.elmeto.seedatlas.data.SeedAtlasRouteVariant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SeedMapRoutePlanningTest {
    @Test
    fun calculatorRejectsAFieldThatIsNoNumberAndOtherwiseGivesStraightVariants() {
        val fields = listOf("0", "64", "0", "30", " 70 ", "-40").map { mutableStateOf(it) }
        val error = mutableStateOf("")
        val previous = listOf<SeedAtlasRouteVariant>()
        val variants = mutableStateOf(previous)
        fun calculate() = RoutePlannerCalculateAction(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], error, variants)()

        fields[5].value = "-40 blocks"
        calculate()
        assertEquals("Enter valid coordinates.", error.value)
        assertSame(previous, variants.value)

        fields[5].value = "-40"
        calculate()
        assertEquals("", error.value)
        assertEquals(listOf("direct", "practical", "terrain"), variants.value.map { it.id })
        assertEquals(50.0, variants.value[0].horizontalBlocks, 1e-9)
        assertEquals(6.0, variants.value[0].verticalBlocks, 1e-9)
    }

    @Test
    fun fallbackVariantsRunAtHeight64BetweenTheSelectedBlocksForTheChosenModes() {
        val selection = SeedMapRouteSelection(SelectedCoordinate(10, -20, 1), SelectedCoordinate(-30, 40, 7))
        val variants = selection.fallbackVariants(setOf("boat-water"))
        variants.forEach {
            assertEquals(SeedAtlasRoutePoint(10.0, 64.0, -20.0), it.path.first())
            assertEquals(SeedAtlasRoutePoint(-30.0, 64.0, 40.0), it.path.last())
        }
        assertEquals("Prefer waterways", variants[2].englishName)
    }
}
