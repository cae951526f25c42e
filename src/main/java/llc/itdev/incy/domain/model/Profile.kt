package llc.itdev.incy.domain.model

/** A connection profile: a share link, or a subscription whose content is fetched from [url]. */
data class Profile(
    val id: String,
    val name: String,
    val url: String?,
    val content: String?,
    val updatedAt: Long,
) {
    /** The content, null until a subscription was first fetched. */
    fun P() = content
}
