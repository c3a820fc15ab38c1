/*
 * Creative kinds; from() matches names case-insensitively, with null or unknown text giving IMAGE.
 */
package com.amazon.device.ads.model

enum class CreativeType {
    IMAGE,
    HTML;

    companion object {
        fun from(value: String?): CreativeType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: IMAGE
    }
}
