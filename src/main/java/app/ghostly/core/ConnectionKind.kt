package app.ghostly.core

/**
 * An outbound's **functional** configuration: protocol family, transport network, security and flow,
 * plus the whitelist and public-reserve flags. The endpoint host is not part of it, so two servers that
 * differ only in host share the same kind.
 */
internal data class ConnectionKind(
    val protocol: String,
    val network: String,
    val security: String,
    val flow: String,
    val whitelist: Boolean,
    val reserve: Boolean,
)
