/*
 * Supplies new content to FileContentCapability.replace as a stream opened on demand.
 */
package com.alsazo.yukifb.backend

import java.io.InputStream

interface FileContentSource {
    suspend fun openStream(): InputStream
}
