package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.Serializable

/** The config's "retention_notif" section; nothing reads its fields. */
@Serializable
class RetentionNotif
