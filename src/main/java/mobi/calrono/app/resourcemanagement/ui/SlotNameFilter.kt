package mobi.calrono.app.resourcemanagement.ui

import java.util.function.Predicate

import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse.ResourceResult

/** Matches a Resource, giving the exact id it should match to. */
internal class SlotNameFilter(
    private val targetId: String
) : Predicate<ResourceResult> {

    /**
     * Exact, case-sensitive string match on the resource id.
     */
    override fun test(resource: ResourceResult) = resource.id == targetId
}
