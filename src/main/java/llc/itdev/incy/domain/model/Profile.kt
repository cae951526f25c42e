package llc.itdev.incy.domain.model

/** A connection profile: a share link, or a subscription whose content is fetched from [url]. */
data class Profile(
    val id: String,
    val name: String,
    val url: String?,
    /** Null until a subscription was first fetched. */
    val content: String?,
    val updatedAt: Long,
)
