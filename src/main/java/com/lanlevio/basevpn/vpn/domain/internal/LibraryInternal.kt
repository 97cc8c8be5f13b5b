package com.lanlevio.basevpn.vpn.domain.internal

/** Marks library-internal domain types. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class LibraryInternal
