package unnamed

class EditableItem(
    val item: DriverRecord,
    val release: DriverRelease?,
    val label: String?
) {
    /**
     * True when neither a release nor a label is set.
     */
    val isUnbound get() = release == null && label == null

    /**
     * Renames the release, or for a label alone saves a new edited release with [value] as its version.
     */
    fun edit(value: String) {
        if(this.release != null) {
            this.release.rename(value)
        } else
            if(this.label != null) {
                // An empty value saves nothing, so a label alone never gets a release with a blank
                // version.
                if(value.isNotEmpty()) {
                    val code = item.key()

                    val catalog = DriverCatalog.store.catalogFor(code)

                    // The draft and its single release point at each other before saving to the
                    // driver's catalog; the release is marked edited with license "Edited".
                    val draft = DraftDocument(catalog.dir(), this.label, null, null)
                    draft.addRelease(
                        DriverRelease(
                        document = draft,
                        version = value,
                        supersededIds = null,
                        equivalentIds = null,
                        installedFiles = null,
                        downloadUrl = null,
													 releaseDate = null,
														license = "Edited",
                        licenseLink = null,
														 edited = true))

                    catalog.save(draft)
                }
            }
    }

    override fun toString(): String {
        return item.toString()
    }
}
