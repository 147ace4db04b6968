/*
 * Wraps an entry's string identifier in a distinct inline type.
 */
package com.alsazo.yukifb.model

@JvmInline
value class EntryId(
    val value: String,
)
